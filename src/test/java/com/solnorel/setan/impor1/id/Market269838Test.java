/*
 * Tests that Market269838.runIntent opens a store link built from a details query and this
 * package. Under the Google Play store it first starts the market: URI. When activities are
 * checked and only the Play web page resolves, it starts that page instead. Under the Amazon
 * store, with the sublink resource cut down to "details", it starts nothing and shows a toast. The
 * store choice is a static on IntentUtils, shared across tests, so it is reset after each one.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market269838Test {
    /**
     * The path expected after both the market: scheme and the Play web address in the first test.
     */
    private static final String QUERY = "details?id=com.solnorel.setan.impor1.id";

    /**
     * A real activity that has been set up, so shadowOf(launcher) records each activity started
     * from it or from a wrapper around it.
     */
    private final Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void targetGooglePlayAgain() {
        // IntentUtils.store outlives a test, so resetting it here keeps the Amazon test from
        // changing how the next test builds its link.
        IntentUtils.store = IntentUtils.GOOGLE_PLAY;
    }

    @Test
    public void opensTheStoreAppOrElseThePlayWebPage() {
        // Activities are not checked yet, so this start is recorded whether or not anything
        // handles the market URI.
        new Market269838().runIntent(launcher);
        assertEquals("market://" + QUERY, shadowOf(launcher).getNextStartedActivity().getDataString());

        String webPage = "http://play.google.com/store/apps/" + QUERY;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Only the web page intent gets a resolver. With checkActivities(true), the market URI now
        // has no activity, so the second run has to fall back to the page registered here.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        shadowOf(launcher.getApplication()).checkActivities(true);
        new Market269838().runIntent(launcher);
        assertEquals(webPage, shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonStoreWithoutAppIdShowsAToast() {
        IntentUtils.store = IntentUtils.AMAZON;
        Resources base = launcher.getResources();
        // These resources differ from the base only in the sublink string, which becomes "details"
        // with no id query.
        final Resources noAppId = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market269838_sublink ? "details" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that reaches resources through
        // the application context still gets the replaced sublink.
        Context context = new ContextWrapper(launcher) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return noAppId;
            }
        };
        new Market269838().runIntent(context);
        // The wrapper's base is launcher, so any start would show up on launcher's shadow. Here
        // none does.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }
}
