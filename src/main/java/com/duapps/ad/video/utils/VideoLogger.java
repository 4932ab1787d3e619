/*
 * Static wrappers passing debug and info messages unchanged to android.util.Log.
 */
package com.duapps.ad.video.utils;

import android.util.Log;

public final class VideoLogger {
	private VideoLogger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
