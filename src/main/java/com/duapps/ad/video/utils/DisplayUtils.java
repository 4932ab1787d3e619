/*
 * Converts dp to pixels, rounding half up: 2 dp at density 2.75 gives 5.5 + 0.5, so 6.
 */
package com.duapps.ad.video.utils;

import android.content.Context;

public final class DisplayUtils {
	private DisplayUtils() {
	}

	public static int dipToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}
}
