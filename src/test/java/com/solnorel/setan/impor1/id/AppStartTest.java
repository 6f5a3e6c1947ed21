/*
 * Starts the app as a launcher would: it asks the package manager for the package's launch intent,
 * builds that activity and reads the section list from its content view. Each entry is clicked in
 * turn and the intent it starts is read back from the application shadow. An intent with a
 * component is built into an activity; its queued service work is run and the main looper drained,
 * then shown() walks the view tree to collect what the screen displays. An intent without a
 * component has only its data printed. The audio cache service is bound through StartedServices
 * before the launcher is built.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as the README's start command runs it: the launcher that the manifest names
 * lists the sections, and each one opens. Prints what the launcher lists and what each screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsAndOpensEverySection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartedServices.bind(AudioCacheService.class);
        // If the package had no launcher entry, launch would be null and the next statement would
        // throw, so the test follows whatever activity the manifest names rather than a fixed
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The first child of the content view is taken to be the section list; a different root
        // layout fails this cast with ClassCastException.
        ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher " + launcher.getTitle() + " lists " + shown(sections));
        // Adding or removing a section means changing this count of nine.
        assertEquals(9, sections.getCount());

        for (int i = 0; i < sections.getCount(); i++) {
            // The view argument is null and the id equals the position; the list passes these to
            // its OnItemClickListener, which is expected to start something.
            sections.performItemClick(null, i, i);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull(sections.getItemAtPosition(i) + " opens nothing", opened);
            // An intent resolved by action and data has no component and is not built as an
            // activity, so only its data URI is printed.
            if (opened.getComponent() == null) {
                System.out.println(sections.getItemAtPosition(i) + " opens " + opened.getData());
                continue;
            }
            Activity screen = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                    .setup().get();
            // Service work started during the screen's setup is run first; idling the main looper
            // afterwards lets posted callbacks update the views before they are read.
            StartedServices.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shows = shown(screen.findViewById(android.R.id.content));
            System.out.println(sections.getItemAtPosition(i) + " opens " + screen.getTitle() + ", showing " + shows);
            // A screen passes when shown() finds at least one visible text, list entry or loaded
            // page.
            assertTrue(screen.getTitle() + " shows nothing", !shows.isEmpty());
        }
    }

    /** The texts, list entries and web pages that a view and its children show. */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // WebView and AdapterView are both ViewGroups, so they are tested first and their children
        // are never walked; a WebView yields its last loaded URL.
        if (view instanceof WebView) {
            texts.add(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                texts.add(String.valueOf(list.getItemAtPosition(i)));
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
