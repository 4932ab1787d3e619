/*
 * Thin static wrapper that passes debug messages to android.util.Log unchanged.
 */
package com.duapps.ad.video.common;

import android.util.Log;

public final class LogHelper {
	private LogHelper() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
