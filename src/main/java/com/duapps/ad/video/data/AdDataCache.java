/*
 * Synchronized singleton cache keyed by the exact JSON text, so identical strings share one
 * VideoAdInfo and its click registration.
 */
package com.duapps.ad.video.data;

import android.text.TextUtils;

import com.duapps.ad.video.model.VideoAdInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses an ad's JSON text once and keeps the result under that text.
 */
public final class AdDataCache {
	private static final AdDataCache INSTANCE = new AdDataCache();
	private final Map<String, VideoAdInfo> cache = new HashMap<String, VideoAdInfo>();

	private AdDataCache() {
	}

	public static AdDataCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Gives null for empty or malformed text.
	 */
	public synchronized VideoAdInfo getAdInfo(String adData) {
		if (TextUtils.isEmpty(adData)) {
			return null;
		}
		// Text that differs only in whitespace is a different key and is parsed separately.
		VideoAdInfo info = cache.get(adData);
		if (info == null) {
			try {
				info = new VideoAdInfo(new JSONObject(adData));
			} catch (JSONException e) {
				// Malformed text is not stored, so it is parsed again, and fails again, on every
				// call.
				return null;
			}
			cache.put(adData, info);
		}
		return info;
	}
}
