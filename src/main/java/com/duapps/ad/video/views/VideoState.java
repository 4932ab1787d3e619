/*
 * DuVideoView starts at IDLE and returns to it on release.
 */
package com.duapps.ad.video.views;

public enum VideoState {
	IDLE, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED
}
