package com.solnorel.setan.impor1.id;

import android.content.Context;
import android.util.TypedValue;

/** Reads style values from the current theme */
public final class ThemeResolver
{
	private ThemeResolver()
	{
	}


	/** The toolbar style of the context's theme, or 0 when the theme sets none */
	public static int getToolbarStyle(Context context)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.toolbarStyle, value, true)) {
			return value.resourceId;
		}
		return 0;
	}
}
