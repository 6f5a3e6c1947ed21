/*
 * Shows an HTML archive in a WebView inside a toolbar activity. The page comes from the launching
 * intent if it stays inside the archive assets, otherwise from the saved WebView state, otherwise
 * from a default URL in resources. ArchiveWebViewClient checks each navigation: internal links and
 * tel, sms, mailto, geo, market and vnd.youtube URIs go to other apps through intents, while other
 * URLs load in place. Its currentUrl field remembers the last target so an about:blank navigation
 * can repeat it. ArchiveChromeClient answers geolocation prompts and keeps the callback and origin
 * in activity fields until onRequestPermissionsResult delivers the answer. Page start and finish
 * flags drive a refresh animation on a menu item, which may be created before or after loading
 * starts.
 */
package com.solnorel.setan.impor1.id;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


public class Html101803 extends AndromoActivity
{
    /**
     * Assigned from the layout in onCreate; onKeyDown and onSaveInstanceState use it directly, so
     * they rely on onCreate having run first.
     */
    WebView webView;
	// -1 until resolved in onCreate
	int toolbarStyle = -1;


    /**
     * Index 0 (fine) and index 1 (coarse) are checked one at a time in the chrome client, but the
     * whole array is requested together.
     */
    private static String locationPermissions[] = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Matched in onRequestPermissionsResult to recognise the geolocation request; any other
     * request code is passed to the superclass.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 1;

    private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int pendingRequestCode = -1;

    /**
     * When true, any URI that is not internal, not one of the listed schemes and not a web URI is
     * converted to an intent URI and opened outside. When false, sms and smsto go to an external
     * app instead. In both cases the later about:blank branch is skipped when this is true.
     */
    private boolean handleAppLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can still
     * start the animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every
     * origin's prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with pendingGeoOrigin when location permission must be asked for;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Null until onCreateOptionsMenu runs; each use checks for null, because page callbacks can
     * fire before the menu exists.
     */
    MenuItem refreshMenuItem;


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected final boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected final boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}


	@Override
	public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final boolean isDetailActivity() {
		return false;
	}


    /** Invokes a no-argument WebView method by name when available */
    private void invokeWebViewMethod(String name)
    {
        // Looks up a public no-argument WebView method by name and calls it. If the method is
        // missing or the call throws, nothing happens, so callers get no sign of failure.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name, new Class[]{});
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignored
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }


    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            // Expanding the item shows its action view as the loading indicator; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html101803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }


	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// Resolved only once, while the field still holds -1.
		if (toolbarStyle == -1) {
			toolbarStyle = ThemeResolver.getToolbarStyle(this);
		}
		setToolbarTitle(R.string.Html101803_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
            
        // Fetch webview from content
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ArchiveChromeClient());

        // Enable geolocation
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Enable mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, compatibility mode lets secure pages load some insecure content,
            // and third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Set web view client to handle links that open other apps
        webView.setWebViewClient(new ArchiveWebViewClient()); 

        // Enable javascript in webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // Enable database support in webview
        webView.getSettings().setDatabaseEnabled(true);
        // Points the web database storage at the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Enable plugins in webview if possible
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin state is set only above ECLAIR_MR1, which is API level 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        

        // Set builtin zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false); // Disable on-screen controls
        
        // Enable wide viewport and overview mode
        webView.getSettings().setSupportZoom(zoomEnabled);
        // These layout modes also follow zoomEnabled, so turning zoom off also turns off overview
        // mode and the wide viewport.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Register download listener that uses VIEW intents to open download URLs
        webView.setDownloadListener(new DownloadListener() {
            // Each download becomes a VIEW intent carrying both the URL and its MIME type. If no
            // activity handles that pair, the URL alone goes to IntentUtils.openUrl.
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        
        // Load content
        String startPage = "";
        Intent srcIntent = getIntent();
        if (srcIntent != null) {
            // getStringExtra returns null when the extra is absent, which is why the next check
            // tests for null first.
            startPage = srcIntent.getStringExtra("com.solnorel.setan.impor1.id.NAVIGATION_PAGE");
        }

        // A valid start page wins over saved state. For example, the extra "/a/b.html" loads the
        // archive's a/b.html asset. The saved state is restored only when there is no valid page,
        // and the resource URL is used only on a fresh start.
        if (startPage != null && !startPage.equals("") && isArchivePage(startPage)) {
	        webView.loadUrl("file:///android_asset/Html101803" + startPage);
        }
        else if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
        }
        else {
	        webView.loadUrl(getString(R.string.Html101803_webview_content));
        }

        // The content ad is loaded here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}


	/** Checks that a navigation page resolves to a location inside the archive assets */
	private static boolean isArchivePage(String page)
	{
		// Prefixes the page with the archive root and parses it. A missing path, a path that
		// escapes the root prefix, or any backslash is rejected.
		String path = Uri.parse("file:///android_asset/Html101803" + page).getPath();
		if (path == null || !path.startsWith("/android_asset/Html101803") || path.indexOf('\\') >= 0) {
			return false;
		}
		// Rejects any ".." segment. For example, "/../x.html" gives the path
		// "/android_asset/Html101803/../x.html" and returns false, while "/a/b.html" passes.
		for (String segment : path.split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


    protected void onPause()
    {
        // Pauses the WebView through reflection and stops cookie syncing until onResume starts it
        // again.
        super.onPause();

        // Call pause on webview when pausing activity
        invokeWebViewMethod("onPause");
        
        // Stop cookie syncing while paused
        CookieSyncManager.getInstance().stopSync();
    }


    protected void onResume()
    {
        // Mirrors onPause: the WebView resumes and cookie syncing restarts.
        super.onResume();

        // Call resume on webview when resuming activity
        invokeWebViewMethod("onResume");

        // Start cookie syncing
        CookieSyncManager.getInstance().startSync();
    }


	protected void onDestroy()
	{
        super.onDestroy();
	}


    /**
     * The Back key first steps back through WebView history; only when there is no history left
     * does the activity handle the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back button history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    

	public boolean onCreateOptionsMenu(Menu menu)
    {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can expand and collapse the refresh item.
		refreshMenuItem = menu.findItem(R.id.refresh);

        // Start animation if already loading
        if (loading) {
            // A page may have started loading before the menu existed, so the animation is started
            // here to catch up.
            startRefreshAnimation();
        }

		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {
    	        
    		case R.id.refresh:
    		    // Refresh is reported as handled even when there is no WebView to reload.
    		    if (webView != null) {
    		        webView.reload();
    		    }
				return true;
    	}

		return super.onOptionsItemSelected(item);
	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Acts only on the location request code while both a callback and an origin are pending;
        // anything else goes to the superclass.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Check if permission to access location was granted
            boolean allPermissionsGranted = false;
            // An empty grantResults array, as when the request is cancelled, counts as denied. For
            // example, [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) { allPermissionsGranted = true;
                for (int val : grantResults) {
                    if (val != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false; break;
                    }
                }
            }

            // Notify pending callback
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
            // Cleared after use so that a later result cannot invoke the same callback a second
            // time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /** Saves the web view state */
    public void onSaveInstanceState(Bundle outState)
    {
        // The WebView writes its history into outState; onCreate restores it only when no valid
        // start page was passed in.
        webView.saveState(outState);
    }
	
	
	protected void onStart()
	{
        super.onStart();
	}
	
	
	protected void onStop()
	{
        super.onStop();
	}


	protected void setContentView() {
        // This layout must supply webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
	}


	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

	}


    /** WebViewClient class */
    private final class ArchiveWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or let load; the about:blank branch uses it to repeat
         * that navigation.
         */
        String currentUrl = "";


        /**
         * Records the URI as currentUrl even when the launch fails. Any exception shows the given
         * message unless its id is 0. The callers here ignore the returned result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId)
        {
            currentUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


        /**
         * Builds the intent with IntentUtils.createIntent from the URI and its scheme; any failure
         * shows a generic no-app message.
         */
        private boolean openInExternalApp(Uri uri, String protocol)
        {
            currentUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, protocol));
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returns true when the navigation has been handled and the WebView should stay where it
         * is, and false when the WebView should load the URL itself. The checks run in order:
         * internal links, fixed schemes, the handleAppLinks branch, the webkit asset URL,
         * about:blank, and finally the default.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri)
        {
            final String protocol = uri.getScheme();
            final String strUri = uri.toString();

            // Internal links are always reported as handled, even when opening them fails and a
            // message is shown.
            if (UriUtils.isInternalLink(uri)) {
                // Open internal link
                if (!com.solnorel.setan.impor1.id.IntentUtils.openUri(Html101803.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(protocol)) {
                // The tel URI is turned into a dial URI and then passed through
                // UriIntentFactory.convertUri before ACTION_DIAL is started.
                startIntentWithFallback(Intent.ACTION_DIAL,
                        com.solnorel.setan.impor1.id.UriIntentFactory.convertUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleAppLinks && ("sms".equals(protocol) || "smsto".equals(protocol))) {
                // Reached only when handleAppLinks is false; otherwise sms and smsto fall through
                // to the handleAppLinks branch.
                openInExternalApp(UriIntentFactory.convertUri(uri, 5432), protocol);
                return true;
            }
            else if ("mailto".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        com.solnorel.setan.impor1.id.UriIntentFactory.convertUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        com.solnorel.setan.impor1.id.UriIntentFactory.convertUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        com.solnorel.setan.impor1.id.UriIntentFactory.convertUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        com.solnorel.setan.impor1.id.UriIntentFactory.convertUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleAppLinks) {
                Uri intentUri = null;
                String strIntentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Let the web view load the link itself
                        currentUrl = strUri;
                        return false;
                    }

                    // Navigate to link with android intent uri scheme
                    intentUri = UriIntentFactory.toIntentUri(uri);
                    strIntentUri = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), strIntentUri);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = strIntentUri;
                    return true;
                }
                catch (Exception e) {
                    // Handled below
                }

                // Notify user at error
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = strIntentUri;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = strUri;
                return true;
            }

            else if ("file:///android_asset/webkit/".equals(strUri)) {
                // Let WebView load response
                return false;
            }

            // On "about:blank", handle the last tracked URL again or reload it
            else if ("about:blank".equalsIgnoreCase(strUri)) {
                // If the last tracked URL had one of the listed schemes, it is dispatched again.
                // Otherwise the WebView reloads it.
                Uri url = currentUrl != null ? Uri.parse(currentUrl) : null;
                // Repeated dispatch covers only the listed schemes, so the recursive call lands in
                // one of the scheme branches rather than in this branch again.
                boolean dispatchAgain = false;
                if (url != null) {
                    String scheme = url.getScheme();
                    dispatchAgain = "andromo".equals(scheme) || "tel".equals(scheme)
                            || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (dispatchAgain) {
                    // The result of the recursive call is ignored; the blank navigation is always
                    // reported as handled.
                    handleUrlOverride(view, url);
                    return true;
                }
                else {
                    view.loadUrl(currentUrl);
                    return true;
                }
            }

            // Track current url
            currentUrl = strUri;
            // Any other URL is recorded and left for the WebView to load.
            return false;
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload is used from API level 24 on; both overloads route
            // through handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is reported as handled without loading anything, and that value
            // is still stored in currentUrl.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }

            currentUrl = url;
            return true;
        }


        public void onLoadResource (WebView view, String url)
        {
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the animation starts, so onCreateOptionsMenu sees it if the
            // menu is built during this load.
            loading = true;
            startRefreshAnimation();
        }


        public void onPageFinished (WebView view, String url)
        {
            // Ends the loading state and stops the indicator, then syncs cookies so that those set
            // by the page are kept.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Sync cookies
            CookieSyncManager.getInstance().sync();
        }


        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }


    private final class ArchiveChromeClient extends WebChromeClient
    {
        /**
         * Grants twice the estimated size whatever the current quota is; for example, an estimate
         * of 5 MB gives a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String requestUrl, String databaseId, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size as quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already granted, the origin is allowed at once. Otherwise
            // the request is stored as pending and either a rationale dialog or the system request
            // is shown. The answer then arrives through the dialog listeners or through
            // onRequestPermissionsResult.
            if (geolocationEnabled) {
                // Check if location permissions have been granted already
                int checkSelfPermission = ContextCompat.checkSelfPermission(Html101803.this, locationPermissions[0]);
                if ((checkSelfPermission == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html101803.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Keep track of pending action
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale dialog appears if either permission calls for one.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html101803.this, locationPermissions[0]) || (ActivityCompat.shouldShowRequestPermissionRationale(Html101803.this, locationPermissions[1]))) {
                        final String msg = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html101803.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSIONS);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin without asking the system for
                                        // permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with Back or a touch outside it also
                                // denies the origin.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html101803.this);
                        builder.setMessage(msg)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html101803.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSIONS);
                    }
                }
            }
            else {
                // With geolocation disabled, every origin is denied, and the false retain flag
                // means the answer is not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
