/*
 * Receives DuVideoView's position ticks on the main thread, every 250 ms.
 */
package com.duapps.ad.video.views;

public interface PositionCallback {
	/**
	 * Called repeatedly while playing, with the position, the buffered percent and the duration.
	 */
	void onPositionChanged(int cur, int bufferedPercent, int total);
}
