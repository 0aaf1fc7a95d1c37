/*
 * Two static helpers that read the current resources' configuration and display metrics, and the
 * class keeps no state.
 */
package com.Elnebex.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils
{
	static boolean isLargeScreen(Context context)
	{
		// Masking keeps only the size bits, so large and extra-large screens count and small and
		// normal ones do not.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels when held upright, that is its shorter side.
	 */
	static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
