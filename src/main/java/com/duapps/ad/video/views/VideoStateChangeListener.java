/*
 * DuVideoView calls these on every state change and on each video size change.
 */
package com.duapps.ad.video.views;

public interface VideoStateChangeListener {
	void onStateChanged(VideoState curState, VideoState prevState);

	void onVideoSizeChanged(int width, int height);
}
