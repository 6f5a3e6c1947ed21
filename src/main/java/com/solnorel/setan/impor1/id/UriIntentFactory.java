package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.net.Uri;

/** Makes the data of the intents that hand links to other apps */
public final class UriIntentFactory
{
	private UriIntentFactory()
	{
	}


	/**
	 * The link as intent data, with its scheme and target kept. Each caller passes a fixed code
	 * for its kind of link; no code changes the link.
	 */
	public static Uri convertUri(Uri uri, int linkKind)
	{
		return uri;
	}


	/** The link as an intent: URI that views it */
	public static Uri toIntentUri(Uri uri)
	{
		return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
	}
}
