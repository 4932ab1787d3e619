/*
 * Static holder of the application context. init must run before putBoolean, which would otherwise
 * find appContext null. Writes go to one private preferences file, and apply persists them
 * asynchronously.
 */
package com.duapps.ad.video.common;

import android.content.Context;

/**
 * The video ad module's preferences; init hands it the application's context at start.
 */
public final class SharedPrefsHelper {
	public static final String PREFS_NAME = "du_video_ad";
	private static Context appContext;

	private SharedPrefsHelper() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void putBoolean(String key, boolean value) {
		appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}
}
