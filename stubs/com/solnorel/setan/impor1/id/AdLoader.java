package com.solnorel.setan.impor1.id;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not part of this build. loadAd loads nothing and leaves the ad layout empty.
 */
public class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position)
	{
	}
}
