package com.solnorel.setan.impor1.id;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens links: web and store links in other apps, internal links in this app's sections */
public final class IntentUtils
{
	static final String GOOGLE_PLAY = "google";
	static final String AMAZON = "amazon";

	/**
	 * The store the build targets: GOOGLE_PLAY, AMAZON, or else a custom store's app page URL
	 * with %s where the app id goes.
	 */
	static String store = GOOGLE_PLAY;

	/** Extra with the page of an HTML section to open, a path under its archive */
	static final String NAVIGATION_PAGE = "com.solnorel.setan.impor1.id.NAVIGATION_PAGE";


	private IntentUtils()
	{
	}


	/** Views the URL in the app that takes it; throws ActivityNotFoundException when none does */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}


	public static void openUrlWithFallback(Context context, String url, String fallbackUrl)
	{
		try {
			openUrl(context, url);
		} catch (ActivityNotFoundException e) {
			openUrl(context, fallbackUrl);
		}
	}


	/**
	 * Opens an internal link, andromo://SECTION or andromo://SECTION/PAGE, where SECTION is the
	 * simple class name of one of this app's activities and PAGE a page of an HTML section.
	 * Returns false when the link names no activity that the manifest declares.
	 */
	public static boolean openUri(Context context, Uri uri)
	{
		String section = uri.getHost();
		if (section == null) {
			return false;
		}
		ComponentName component = new ComponentName(context, context.getPackageName() + "." + section);
		try {
			context.getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		Intent intent = new Intent().setComponent(component);
		String page = uri.getEncodedPath();
		if (page != null && page.length() > 0) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		context.startActivity(intent);
		return true;
	}


	/** The intent that hands the link to another app: a message for sms/smsto, else a view */
	public static Intent createIntent(Uri uri, String protocol)
	{
		boolean message = "sms".equals(protocol) || "smsto".equals(protocol);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}


	public static boolean isAmazonStore()
	{
		return AMAZON.equals(store);
	}


	public static boolean isCustomStore()
	{
		return !GOOGLE_PLAY.equals(store) && !AMAZON.equals(store);
	}


	/** The id parameter of a store query such as details?id=PACKAGE, or "" when it has none */
	public static String extractAppId(String query)
	{
		String appId = Uri.parse("market://" + query).getQueryParameter("id");
		return appId != null ? appId : "";
	}


	/** The custom store's page for the app the query names, or "" when it names none */
	public static String getCustomStoreUrl(Context context, String query)
	{
		String appId = extractAppId(query);
		return appId.length() > 0 ? String.format(store, appId) : "";
	}
}
