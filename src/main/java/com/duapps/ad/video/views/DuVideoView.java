/*
 * Wraps one MediaPlayer at a time and tracks its life in a VideoState, with every change passing
 * through setState. setup releases any previous player, then prepares the new one asynchronously.
 * The prepared callback moves to PREPARED, and from then on start, seekTo and the position getters
 * act. While the state is STARTED, a ticker posted on the view's handler reports the position
 * every 250 ms and the controls anchor keeps the screen on. release returns to IDLE, and the
 * surface callbacks attach or detach the display.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * A video player view on MediaPlayer. A call before setup or after release does nothing.
 */
public class DuVideoView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "DuVideoView";
	private static final int POSITION_INTERVAL_MILLIS = 250;
	private MediaPlayer player;
	private Uri uri;
	private VideoState state = VideoState.IDLE;
	private VideoStateChangeListener stateListener;
	private PositionCallback positionCallback;
	private View controlsAnchor;
	private float volume = 1F;
	/**
	 * The last percent from the buffering callback; setup does not reset it, so it carries over
	 * between players.
	 */
	private int bufferedPercent;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself once the state leaves STARTED or the player is released.
			if (player != null && state == VideoState.STARTED) {
				if (positionCallback != null) {
					positionCallback.onPositionChanged(player.getCurrentPosition(), bufferedPercent, player.getDuration());
				}
				postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	public DuVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setup(Uri uri) {
		// Dropping the old player first reports IDLE to the listener, if there was a player.
		release();
		this.uri = uri;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				setState(VideoState.PREPARED);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setState(VideoState.PLAYBACK_COMPLETED);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				bufferedPercent = percent;
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				if (stateListener != null) {
					stateListener.onVideoSizeChanged(width, height);
				}
			}
		});
		player.setVolume(volume, volume);
		try {
			player.setDataSource(getContext(), uri);
			// Asynchronous, so the state stays IDLE until onPrepared moves it to PREPARED; a
			// failed data source leaves it IDLE, and the other methods then do nothing.
			player.prepareAsync();
		} catch (IOException e) {
			Log.w(TAG, "cannot play " + uri, e);
		}
	}

	private void setState(VideoState newState) {
		// The state is updated before the listener runs, so a listener calling getState sees the
		// new state.
		VideoState prevState = state;
		state = newState;
		if (controlsAnchor != null) {
			controlsAnchor.setKeepScreenOn(newState == VideoState.STARTED);
		}
		// Removing first keeps at most one ticker queued, even when STARTED is set twice.
		removeCallbacks(positionTicker);
		if (newState == VideoState.STARTED) {
			post(positionTicker);
		}
		if (stateListener != null) {
			stateListener.onStateChanged(newState, prevState);
		}
	}

	public void setVideoStateChangeListener(VideoStateChangeListener listener) {
		stateListener = listener;
	}

	public void setPositionCallback(PositionCallback callback) {
		positionCallback = callback;
	}

	/**
	 * The layer holding the controls, kept on screen while the video plays.
	 */
	public void setControlsAnchorView(View view) {
		controlsAnchor = view;
	}

	public void start() {
		// Allowed from PREPARED, PAUSED and PLAYBACK_COMPLETED, so it also works after completion.
		if (player != null && state != VideoState.IDLE) {
			player.start();
			setState(VideoState.STARTED);
		}
	}

	public void pause() {
		if (player != null && state == VideoState.STARTED) {
			player.pause();
			setState(VideoState.PAUSED);
		}
	}

	public void seekTo(int millis) {
		// Does not change the state, so a running ticker keeps going.
		if (player != null && state != VideoState.IDLE) {
			player.seekTo(millis);
		}
	}

	public int getDuration() {
		return player != null && state != VideoState.IDLE ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return player != null && state != VideoState.IDLE ? player.getCurrentPosition() : 0;
	}

	public VideoState getState() {
		return state;
	}

	/**
	 * Applied now, or when the player is set up.
	 */
	public void setRequestedVolume(float volume) {
		this.volume = volume;
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	public Bitmap getFrameAtTime(long timeUs, int option) {
		if (uri == null) {
			return null;
		}
		// Uses its own retriever on the same uri, separate from the player, and releases it in
		// finally whether or not a frame is found.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(getContext(), uri);
			return retriever.getFrameAtTime(timeUs, option);
		} catch (RuntimeException e) {
			// A bad source and a failed capture both end here, and the caller gets null either
			// way.
			Log.w(TAG, "no frame at " + timeUs, e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "release", e);
			}
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
			uri = null;
			// Only when a player existed, so calling release on a released view reports nothing.
			setState(VideoState.IDLE);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without a player, the new surface is not used.
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(null);
		}
	}
}
