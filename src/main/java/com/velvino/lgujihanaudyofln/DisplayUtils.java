package com.velvino.lgujihanaudyofln;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** What ColumnGridLayoutManager needs to know of the display. */
final class DisplayUtils {
	private DisplayUtils() {
	}

	/** The display's narrower side in pixels, which is its width in portrait. */
	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** True in landscape, where a grid gets more columns than its minimum. */
	static boolean shouldAdjustColumns(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
