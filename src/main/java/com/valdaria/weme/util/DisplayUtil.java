/*
 * Converts dp to pixels by scaling with the screen's dpi over the 160 dpi baseline.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	private DisplayUtil() {
	}

	public static float convertDpToPixel(float dp, Context context) {
		// For example, 10 dp at 480 dpi gives 10 × 480 / 160 = 30 px.
		return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}
}
