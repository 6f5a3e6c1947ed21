/*
 * Tests the web-archive screen by building it with Robolectric and driving the WebViewClient, the
 * download listener and the menu and key handlers of its WebView. open() keeps the
 * ActivityController in a field so a test can save its state and open a second instance from that
 * bundle. Loaded pages are checked through the WebView shadow, started intents through the
 * activity shadow, and messages through ShadowToast. The tests cover the start page, restored
 * state, links to other apps and to other sections, web links, refresh, back, downloads and up
 * navigation.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html101803Test {
    /**
     * A NAVIGATION_PAGE extra is resolved against this asset path.
     */
    private static final String ARCHIVE = "file:///android_asset/Html101803";
    private static final String START_PAGE = ARCHIVE + "/index.html";

    private ActivityController<Html101803> controller;

    private Html101803 open(String page, Bundle state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html101803.class);
        if (page != null) {
            intent.putExtra(IntentUtils.NAVIGATION_PAGE, page);
        }
        controller = Robolectric.buildActivity(Html101803.class, intent);
        // setup(state) hands the saved bundle to the restore callbacks; with no state the plain
        // setup is used.
        return state == null ? controller.setup().get() : controller.setup(state).get();
    }

    private static String lastLoaded(Html101803 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(Html101803 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void loadsStartPageOrArchivePageFromExtra() {
        assertEquals(START_PAGE, lastLoaded(open(null, null)));
        assertEquals(ARCHIVE + "/page2.html", lastLoaded(open("/page2.html", null)));
        // A page that climbs out of the archive with ".." falls back to the start page.
        assertEquals(START_PAGE, lastLoaded(open("/../x", null)));
    }

    @Test
    public void restoresSavedStateWhenNoPageIsGiven() {
        Html101803 first = open(null, null);
        // The pushed entry makes page2 the page held in the saved state, and with no page extra
        // the restored screen loads it.
        shadowOf(first.webView).pushEntryToHistory(ARCHIVE + "/page2.html");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        Html101803 restored = open(null, state);
        assertEquals(ARCHIVE + "/page2.html", lastLoaded(restored));
    }

    @Test
    public void handsLinksToOtherAppsWithAToastWhenNoneTakesThem() {
        String[][] links = {
                {"tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100", "No dialer is available"},
                {"sms:555-0100", Intent.ACTION_SENDTO, "sms:555-0100", "No app found to open this link"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email app is set up"},
                {"geo:1.5,2.5", Intent.ACTION_VIEW, "geo:1.5,2.5", "No app found to show this location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"}};
        Html101803 activity = open(null, null);
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }

        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which drives each link down its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            ShadowToast.reset();
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void internalLinkOpensTheNamedSection() {
        Html101803 activity = open(null, null);
        // An internal link naming a section starts that activity from the app's own package, with
        // no page extra.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Audio376407"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Audio376407", started.getComponent().getClassName());
        assertFalse(started.hasExtra(IntentUtils.NAVIGATION_PAGE));

        // A path after the section name is passed on as NAVIGATION_PAGE.
        client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Html101803/page2.html");
        assertEquals("/page2.html", shadowOf(activity).getNextStartedActivity().getStringExtra(IntentUtils.NAVIGATION_PAGE));

        // An unknown name, a name with a suffix, and the form without slashes all fail to open and
        // show a toast that names the link.
        for (String unknown : new String[] {"andromo://Nothing", "andromo://Audio376407_PlaylistManager", "andromo:Audio376407"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, unknown));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Failed to open " + unknown, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webLinksLoadInTheWebViewAndAboutBlankRepeatsTheLastLink() {
        Html101803 activity = open(null, null);
        WebViewClient client = client(activity);
        // Returning false lets the WebView load the web link itself; the link is remembered, so
        // about:blank loads it again.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("https://www.example.com/", lastLoaded(activity));

        // A tel link is remembered too, so the next about:blank repeats the dial intent.
        client.shouldOverrideUrlLoading(activity.webView, "tel:555");
        shadowOf(activity).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A null link leaves no last link: about:blank then has nothing to repeat.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, (String) null));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        Html101803 activity = open(null, null);
        // Selecting refresh reloads the WebView once.
        assertTrue(activity.onOptionsItemSelected(activity.refreshMenuItem));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // The refresh item's action view stays expanded between onPageStarted and onPageFinished,
        // marking a load in progress.
        client(activity).onPageStarted(activity.webView, START_PAGE, null);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client(activity).onPageFinished(activity.webView, START_PAGE);
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
    }

    @Test
    public void backGoesThroughTheHistory() {
        Html101803 activity = open(null, null);
        shadowOf(activity.webView).pushEntryToHistory(START_PAGE);
        shadowOf(activity.webView).pushEntryToHistory(ARCHIVE + "/page2.html");
        // The two history entries allow one step back: the first back key calls goBack.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // The second back key finds no earlier page, so the goBack count stays at 1.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void downloadIsHandedToAViewer() {
        Html101803 activity = open(null, null);
        // The download is handed to an ACTION_VIEW intent that carries the URL as data and the
        // reported MIME type.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://www.example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/a.pdf", started.getDataString());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Html101803 activity = open(null, null);
        // The action bar shows the up arrow; selecting home starts MainActivity and finishes this
        // screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".MainActivity", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
