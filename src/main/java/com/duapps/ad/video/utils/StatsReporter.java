/*
 * Each report becomes one info log line, "type event data", where data is often an EventData whose
 * text starts with {muted.
 */
package com.duapps.ad.video.utils;

import android.util.Log;

import com.duapps.ad.video.model.VideoAdInfo;

/**
 * Logs one line a report under the tag StatsReporter; the stats server is not rebuilt.
 */
public final class StatsReporter {
	public static final StatsReporter instance = new StatsReporter();

	private StatsReporter() {
	}

	public void report(int type, String event, Object data) {
		// String concatenation turns a null data into the text null.
		Log.i("StatsReporter", type + " " + event + " " + data);
	}

	public static class EventData {
		private final boolean muted;
		private final boolean portrait;
		private final Object data;
		private final VideoAdInfo adInfo;

		public EventData(boolean muted, boolean portrait, Object data, VideoAdInfo adInfo) {
			this.muted = muted;
			this.portrait = portrait;
			this.data = data;
			this.adInfo = adInfo;
		}

		public EventData(boolean muted, boolean portrait, int cur, int duration, float progress, VideoAdInfo adInfo) {
			// For example cur 3000, duration 12000 and progress 0.25 give
			// pos=3000,duration=12000,progress=0.25.
			this(muted, portrait, "pos=" + cur + ",duration=" + duration + ",progress=" + progress, adInfo);
		}

		@Override
		public String toString() {
			return "{muted=" + muted + ",portrait=" + portrait + "," + data + "," + adInfo + "}";
		}
	}
}
