package com.solnorel.setan.impor1.id;

import android.net.Uri;

/** Tells kinds of links apart and words them for messages */
public final class UriUtils
{
	private static final int MAX_DISPLAY_LENGTH = 60;


	private UriUtils()
	{
	}


	/** A link to a section of this app (IntentUtils.openUri) */
	public static boolean isInternalLink(Uri uri)
	{
		return "andromo".equals(uri.getScheme());
	}


	public static boolean isWebUri(Uri uri)
	{
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}


	/** The tel link in the form a dialer takes: tel://NUMBER becomes tel:NUMBER */
	public static Uri toDialUri(Uri uri)
	{
		String number = uri.getEncodedSchemeSpecificPart();
		return Uri.parse("tel:" + (number.startsWith("//") ? number.substring(2) : number));
	}


	/** The link as a reader sees it, with escapes turned back into characters */
	public static String getDisplayString(Uri uri)
	{
		return Uri.decode(uri.toString());
	}


	/** Shortens a long text for a message */
	public static String formatForDisplay(String text)
	{
		return text.length() > MAX_DISPLAY_LENGTH ? text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026" : text;
	}
}
