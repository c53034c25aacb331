/*
 * Gives the grid the display's orientation and its shorter side in pixels.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * what the grid needs to know of the display.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * the width in pixels that portrait gives: the shorter side of the display.
	 */
	static int getPortraitWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 by 1920 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
