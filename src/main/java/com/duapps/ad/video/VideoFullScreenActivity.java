/*
 * Plays a cached video ad full screen, with a countdown or skip control, a mute toggle, a
 * call-to-action panel and a blurred backdrop. The backdrop comes from the ad image or from a
 * frame captured from the video. onCreate reads the ad key from saved state or the intent and
 * looks the ad up in AdDataCache, finishing if it is absent. It then binds the layout, builds the
 * image and CTA views in initViews, and lays the video overlay over them in setupVideoView. When
 * the video is prepared it is seeked and started, and progress thresholds are armed. Show time is
 * counted across pause and resume and is kept in saved state; canSkip checks it to decide whether
 * back or hiding the controls may proceed.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.duapps.ad.imageloader.core.DisplayImageOptions;
import com.duapps.ad.imageloader.core.assist.FailReason;
import com.duapps.ad.imageloader.core.listener.ImageLoadingListener;
import com.duapps.ad.video.common.ImageLoaderHelper;
import com.duapps.ad.video.common.LogHelper;
import com.duapps.ad.video.common.SharedPrefsHelper;
import com.duapps.ad.video.data.AdDataCache;
import com.duapps.ad.video.model.VideoAdInfo;
import com.duapps.ad.video.utils.BlurUtils;
import com.duapps.ad.video.utils.DisplayUtils;
import com.duapps.ad.video.utils.StatsReporter;
import com.duapps.ad.video.utils.TaskChain;
import com.duapps.ad.video.utils.VideoFileCache;
import com.duapps.ad.video.utils.VideoLogger;
import com.duapps.ad.video.views.CountdownView;
import com.duapps.ad.video.views.DuVideoView;
import com.duapps.ad.video.views.PositionCallback;
import com.duapps.ad.video.views.RoundImageView;
import com.duapps.ad.video.views.VideoProgressBar;
import com.duapps.ad.video.views.VideoState;
import com.duapps.ad.video.views.VideoStateChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFullScreenActivity extends Activity {

	private static final String TAG = VideoFullScreenActivity.class.getSimpleName();

	/**
	 * Fractions of the duration at which progress is reported. They must stay ascending, because
	 * checkPositionRules only examines the head of the list.
	 */
	private static final float[] PROGRESS_THRESHOLDS = new float[]{0.25F, 0.5F, 0.75F};

	/**
	 * One progress threshold not yet reported. It is Parcelable so the remaining list survives in
	 * the saved-state bundle.
	 */
	private static class PositionRule implements Parcelable {
		public static final Parcelable.Creator<PositionRule> CREATOR = new Creator<PositionRule>() {
			@Override
			public PositionRule createFromParcel(Parcel parcel) {
				return new PositionRule(parcel);
			}

			@Override
			public PositionRule[] newArray(int i) {
				return new PositionRule[i];
			}
		};

		float threshold;

		public PositionRule(float thres) {
			threshold = thres;
		}

		protected PositionRule(Parcel in) {
			threshold = in.readFloat();
		}

		/**
		 * The comparison is strict. With threshold 0.25 and duration 10000, pos 2500 gives 0.25
		 * and is not reached, while 2501 is.
		 */
		public boolean isReached(int pos, int duration) {
			return (1F * pos / duration) > threshold;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeFloat(this.threshold);
		}
	}

	/**
	 * Handlers are consulted by onBackPressed only after canSkip passes. Any handler returning
	 * true keeps the activity open.
	 */
	public interface BackPressHandler {
		/**
		 * Handle pressing the back button
		 *
		 * @return true if the handler fully processed the back press
		 */
		boolean handleBack();
	}

	/**
	 * Only carried from the intent or saved state back into saved state; no code here acts on it.
	 */
	private int predefinedOrientation = -1;
	private ImageView blurBackground;
	private ImageView mainImage;
	private ImageView cornerImage;
	private RelativeLayout controlsLayout;
	private boolean portrait;
	private DuVideoView videoView;
	/**
	 * Starting mute state, copied into muted when the volume button is built.
	 */
	private boolean muteByDefault = true;
	private boolean muted;
	/**
	 * True from onPause until the end of onResume; onSaveInstanceState uses it to avoid counting
	 * show time twice.
	 */
	private boolean paused;
	private Button volumeButton;
	private CountdownView countdownView;
	private FrameLayout mediaLayout;
	private Intent intent;
	private RelativeLayout ctaContainer;
	private LinearLayout landscapeCtaLayout, portraitCtaLayout;
	private String adData;
	private VideoAdInfo adInfo;
	private String uniqueId;
	/**
	 * Default button colors, replaced by Palette swatches once a backdrop bitmap is analysed.
	 */
	private int buttonTextColor = Color.WHITE;
	private int primaryColor = 0xff44db5e;
	private int secondaryColor = 0xff33dd4f;
	/**
	 * Start of the interval not yet added to showTimeMillis. Each caller that keeps counting must
	 * reset it after accumulateShowTime.
	 */
	private long lastTickMillis = SystemClock.elapsedRealtime();
	private long showTimeMillis;
	/**
	 * Show time that must be exceeded before skipping. onCreate sets it to 2000; in forced mode
	 * the first start sets it to the duration plus 500.
	 */
	private int skipAfterMillis;
	private boolean forceWatching;
	/**
	 * Restored from saved state so that a recreated activity does not re-add thresholds it already
	 * reported.
	 */
	private boolean posRulesInited;
	private ArrayList<PositionRule> positionRules = new ArrayList<PositionRule>();

	private boolean isBitmapInvalid(Bitmap bmp) {
		return bmp == null || bmp.isRecycled();
	}

	/**
	 * Keeps only the thresholds above 90% of the start ratio. Resuming at 6000 of 10000 gives
	 * 0.54, so only 0.75 is kept; starting at 1 keeps all three. This runs once per activity
	 * state, on the first prepare.
	 */
	private void initPositionRules(int startPos, int duration) {
		if (!posRulesInited) {
			positionRules.clear();
			float ratio = 0.9F * startPos / duration;
			for (float thres : PROGRESS_THRESHOLDS) {
				if (ratio < thres) {
					positionRules.add(new PositionRule(thres));
				}
			}
			LogHelper.d(TAG, "initPosRules-> size : " + positionRules.size());
			posRulesInited = true;
		}
	}

	/**
	 * Only the head rule is tested, so each callback reports at most one threshold. A jump past
	 * two thresholds reports the second on the next callback.
	 */
	private void checkPositionRules(int cur, int duration) {
		if (positionRules != null && positionRules.size() > 0) {
			PositionRule rule = positionRules.get(0);
			if (rule.isReached(cur, duration)) {
				positionRules.remove(0);
				reportProgress(cur, duration, rule.threshold);
			}
		}
	}

	private void reportProgress(int cur, int duration, float prg) {
		StatsReporter.instance.report(1048563 + adInfo.adType, "PKP",
				new StatsReporter.EventData(muted, portrait, cur, duration, prg, adInfo));
	}

	/**
	 * Saved state takes precedence over the intent, since the intent still holds the launch
	 * values. Only saved state carries show time, the finished flag and the threshold list. The
	 * resume position defaults to 1 ms, so the first prepare seeks to 1. loadAdData at the end may
	 * finish the activity.
	 */
	private void readArguments(Intent data, Bundle savedInstanceState) {
		videoFinished = false;
		if (savedInstanceState != null) {
			predefinedOrientation = savedInstanceState.getInt(EXTRA_KEY_PREDEFINED_ORIENTATION, -1);
			uniqueId = savedInstanceState.getString(EXTRA_KEY_AD_UNIQUE_ID);
			adData = savedInstanceState.getString(EXTRA_KEY_AD_DATA);
			forceWatching = savedInstanceState.getBoolean(EXTRA_KEY_FORCE_WATCHING, false);
			resumePosition = savedInstanceState.getInt(EXTRA_KEY_RESUMED_POS, 1);
			muteByDefault = savedInstanceState.getBoolean(EXTRA_KEY_MUTE_DEFAULT, true);
			showTimeMillis = savedInstanceState.getLong(EXTRA_KEY_SHOW_TIME, 1);
			videoFinished = savedInstanceState.getBoolean(EXTRA_KEY_VIDEO_FINISHED_ONE_TIME);
			posRulesInited = savedInstanceState.getBoolean(EXTRA_KEY_POS_RULES_INITED);
			positionRules = savedInstanceState.getParcelableArrayList(EXTRA_KEY_POS_RULES);
			LogHelper.d(TAG, "bundle oncreate restore：" + resumePosition);
		} else {
			predefinedOrientation = data.getIntExtra(EXTRA_KEY_PREDEFINED_ORIENTATION, -1);
			uniqueId = data.getStringExtra(EXTRA_KEY_AD_UNIQUE_ID);
			forceWatching = data.getBooleanExtra(EXTRA_KEY_FORCE_WATCHING, false);
			muteByDefault = data.getBooleanExtra(EXTRA_KEY_MUTE_DEFAULT, true);
			adData = data.getStringExtra(EXTRA_KEY_AD_DATA);
			resumePosition = data.getIntExtra(EXTRA_KEY_RESUMED_POS, 1);
			LogHelper.d(TAG, "intent oncreate：" + resumePosition);
		}
		loadAdData();
	}

	/**
	 * Written by the background blur task. While it is null, applyBlurredFrame accepts a new
	 * frame.
	 */
	private Bitmap blurredBitmap;
	/**
	 * Set when the video must supply the backdrop frame, either because there is no ad image or
	 * because loading it failed before prepare.
	 */
	private boolean needsFrameCapture;

	/**
	 * Sizes mainImage to the bitmap's aspect ratio within the screen below the status bar. On a
	 * 1080x1920 screen with a 72 px bar, maxRatio is 1080/1848 ≈ 0.584. A 1280x720 image (ratio
	 * 1.78) takes the else branch at 1080x607. A 1000x800 image (ratio 1.25) in portrait gets
	 * height 1080/1.8 = 600. A 720x1280 image (ratio 0.5625) takes the first branch at 1039x1848,
	 * cut to 577 high in portrait. The check reads the field, not the blurred argument; every
	 * caller passes that field.
	 */
	private void showBlurredBackground(Bitmap originBitmap, Bitmap blurred, boolean portrait) {
		if (blurredBitmap == null || blurredBitmap.isRecycled()) {
			cornerImage.setVisibility(View.GONE);
		} else {
			blurBackground.setImageBitmap(blurred);
			mainImage.setImageBitmap(originBitmap);
			cornerImage.setVisibility(View.VISIBLE);
			mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int statusBarHeight = frame.top;
			int maxW = dm.widthPixels;
			int maxH = dm.heightPixels - statusBarHeight;
			float maxRatio = maxW * 1F / maxH;
			float ratio = originBitmap.getWidth() * 1F / originBitmap.getHeight();
			if (maxRatio > ratio) {
				int targetWidth = (int) (maxH * ratio);
				int targetHeight = maxH;
				if (portrait) {
					if (ratio < 1.5F) {
						final float portraitRatio = 1.8F; // iif ratio<1.5
						targetHeight = (int) (targetWidth * 1F / portraitRatio);
					}
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
				mainImage.setLayoutParams(params);
			} else {
				int targetWidth = maxW;
				int targetHeight = (int) (targetWidth / ratio);
				if (portrait) {
					if (ratio < 1.5F) {
						final float portraitRatio = 1.8F;
						// iif ratio<1.5 scale with 1.8F
						targetHeight = (int) (maxW * 1F / portraitRatio);
					}
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
				mainImage.setLayoutParams(params);
			}
			layoutMediaLayout(portrait);
		}
	}

	private FrameLayout rootContainer;
	/**
	 * Fills one CTA layout from adInfo and gives it the app_info id, so that setupCtaView can find
	 * and remove it after an orientation change.
	 */
	private void bindCtaView(View v, RelativeLayout.LayoutParams params) {
		RoundImageView iconImage = (RoundImageView) v.findViewById(R.id.icon);
		TextView callToAction = (TextView) v.findViewById(R.id.button);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView desc = (TextView) v.findViewById(R.id.desc);
		String iconUrl = adInfo.iconUrl;
		if (TextUtils.isEmpty(iconUrl)) {
			iconImage.setVisibility(View.GONE);
		} else {
			iconImage.setBackgroundResource(R.drawable.ad_icon_bg);
			LogHelper.d(TAG, "display icon Image: " + iconUrl);
			ImageLoaderHelper.getInstance().displayImage(iconUrl, iconImage, imageOptions);
		}
		callToAction.setText(adInfo.ctaText);
		callToAction.setTextColor(buttonTextColor);
		callToAction.setBackgroundDrawable(createButtonBackground());
		title.setText(adInfo.title);
		desc.setText(adInfo.description);
		v.setLayoutParams(params);
		v.setId(R.id.app_info);
	}

	/**
	 * Playback position in milliseconds, sought on prepare. It is updated in onPause only while
	 * the controls are visible.
	 */
	private int resumePosition = 1;
	/**
	 * Set after onVideoPrepared returns, so that an image failure arriving later captures a frame
	 * at once instead of deferring.
	 */
	private boolean prepared = false;
	private int blurRadius;

	/**
	 * Start-up work (start, RVS reports, skip time, deferred frame capture) runs only when the
	 * previous state was not STARTED. The seek and the rule setup run on every prepare. In forced
	 * mode a 30000 ms video sets the skip threshold to 30500 ms of show time.
	 */
	private void onVideoPrepared(VideoState prevState) {
		LogHelper.d(TAG, "prepared:" + resumePosition);
		if (resumePosition > 0) {
			videoView.seekTo(resumePosition);
		}
		if (prevState != VideoState.STARTED) {
			videoView.start();
			reportEventWithData("RVS", null);
			reportEvent("RVS");
			if (forceWatching) {
				skipAfterMillis = videoView.getDuration() + 500;
			}
			if (needsFrameCapture) {
				captureFrame();
			}
		}
		initPositionRules(resumePosition, videoView.getDuration());
	}

	/**
	 * Unlike reportEventWithData, this reports regardless of whether the activity is resumed.
	 */
	private void reportEvent(String eventType) {
		StatsReporter.instance.report(65281 + adInfo.adType, eventType, adInfo);
	}

	private void reportEventWithData(String eventType, Object data) {
		// Calls made while not resumed are dropped. onResume sets resumed first, so its RAC goes out.
		if (resumed) {
			StatsReporter.instance.report(1048563 + adInfo.adType, eventType,
					new StatsReporter.EventData(muted, portrait, data, adInfo));
		}
	}

	/**
	 * Shows the icon background while loading and on failure, and caches in memory only.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ad_icon_bg)
			.showImageOnFail(R.drawable.ad_icon_bg).cacheInMemory(true).cacheOnDisk(false).build();

	/**
	 * Portrait pins the media frame 60 dp below the top so that the CTA panel can sit below it.
	 * Landscape centres it with no margin.
	 */
	private void layoutMediaLayout(boolean portrait) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (portrait) {
			int margin = DisplayUtils.dipToPx(this, 60);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(0, margin, 0, 0);
		} else {
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.setMargins(0, 0, 0, 0);
		}
		mediaLayout.setLayoutParams(params);
	}

	/**
	 * Called on every position tick after the countdown ends, so the listener is re-set each time.
	 * A click pauses the video and slides the overlay away.
	 */
	private void showSkipButton() {
		countdownView.setSkip(true);
		countdownView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.pause();
				hideControls();
			}
		});
	}

	/**
	 * Accepts a frame only while no blurred bitmap exists. This can run on a background thread
	 * (from captureFrame) or from the image-loader callback. Palette picks the vibrant swatch,
	 * falling back to the muted one. The secondary color changes only when the matching light
	 * swatch exists. The blur then runs in the background and the result is shown on the main
	 * thread.
	 */
	private void applyBlurredFrame(final Bitmap frameBitmap) {
		if (frameBitmap == null || frameBitmap.isRecycled()) {
			return;
		}
		if (blurredBitmap == null) {
			this.frameBitmap = frameBitmap;
			Palette.from(this.frameBitmap).generate(new Palette.PaletteAsyncListener() {
				@Override
				public void onGenerated(Palette palette) {
					Palette.Swatch swatch = palette.getVibrantSwatch();
					Palette.Swatch litSwatch = palette.getLightVibrantSwatch();
					Palette.Swatch muteSwatch = palette.getMutedSwatch();
					Palette.Swatch lightMuteSwatch = palette.getLightMutedSwatch();
					if (swatch != null) {
						primaryColor = swatch.getRgb();
						buttonTextColor = swatch.getTitleTextColor();
						if (litSwatch != null) {
							secondaryColor = litSwatch.getRgb();
						}
					} else if (muteSwatch != null) {
						primaryColor = muteSwatch.getRgb();
						buttonTextColor = muteSwatch.getTitleTextColor();
						if (lightMuteSwatch != null) {
							secondaryColor = lightMuteSwatch.getRgb();
						}
					}
					// Re-colours the button once the swatches arrive, since the CTA may already
					// have been bound with the default colors.
					TextView button = (TextView) findViewById(R.id.button);
					if (button != null) {
						button.setBackgroundDrawable(createButtonBackground());
						button.setTextColor(buttonTextColor);
					}
				}
			});

			new TaskChain<Bitmap>().runInBackground(new TaskChain.Task<Bitmap>() {
				@Override
				public Bitmap run(Bitmap v) {
					long begin = SystemClock.uptimeMillis();
					blurredBitmap = BlurUtils.blur(frameBitmap, blurRadius);
					LogHelper.d(TAG, "do in back doBlur: consume " + (SystemClock.uptimeMillis() - begin));
					return blurredBitmap;
				}
			}).runOnMainThread(new TaskChain.Task<Bitmap>() {
				@Override
				public Bitmap run(Bitmap v) {
					LogHelper.d(TAG, "do in main updateBigImage");
					showBlurredBackground(VideoFullScreenActivity.this.frameBitmap, v, portrait);
					return null;
				}
			}).start();
		} else {
			LogHelper.d(TAG, "frame image is null");
		}
	}

	/**
	 * Builds the overlay on rootContainer with the video, an optional progress bar, the volume
	 * button and the countdown. If the cached file is missing it finishes, adds nothing and leaves
	 * countdownView null. muted must be set before updateVolumeButton, which reads it and the new
	 * videoView.
	 */
	private void setupVideoView() {
		controlsLayout = new RelativeLayout(this);
		controlsLayout.setBackgroundColor(Color.BLACK);
		controlsLayout.setClipChildren(false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView = new DuVideoView(this);
		final int padding = DisplayUtils.dipToPx(this, 10);
		final int size = DisplayUtils.dipToPx(this, 32);
		volumeButton = new Button(this);
		LayoutParams paramsInVideo = new LayoutParams(size, size);
		paramsInVideo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsInVideo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsInVideo.setMargins(padding, padding, padding, padding);
		muted = muteByDefault;
		updateVolumeButton();
		volumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				muted = !muted;
				updateVolumeButton();
				// The toggle is also written to shared preferences under the same key used by the
				// intent extra.
				SharedPrefsHelper.putBoolean(EXTRA_KEY_MUTE_DEFAULT, muted);
			}
		});
		volumeButton.setLayoutParams(paramsInVideo);
		videoView.setLayoutParams(params);
		File mp4File = VideoFileCache.getInstance().getCachedFile(adInfo.getVideoUrl());
		if (mp4File == null) {
			finish();
		} else {
			Uri videoUri = Uri.fromFile(mp4File);
			String url = videoUri.toString();
			videoView.setup(Uri.parse(url));
			LogHelper.d(TAG, "video uri -> " + url);
			videoView.setVideoStateChangeListener(new VideoStateChangeListener() {
				@Override
				public void onStateChanged(VideoState curState, VideoState prevState) {
					switch (curState) {
						case PREPARED:
							onVideoPrepared(prevState);
							prepared = true;
							break;
						case PLAYBACK_COMPLETED:
							// videoFinished is kept in saved state, so RVE is reported only once
							// even across recreation and replays.
							if (!videoFinished) {
								reportEventWithData("RVE", null);
								reportEvent("RVE");
								videoFinished = true;
							}
							hideControls();
							break;
						default:
							break;
					}
				}

				@Override
				public void onVideoSizeChanged(int width, int height) {

				}
			});
			countdownView = new CountdownView(this);
			LayoutParams countdownParms = new LayoutParams((int) (size * 3F), size);
			countdownParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			countdownParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			countdownParms.setMargins(padding, padding, padding, padding);
			countdownView.setLayoutParams(countdownParms);
			controlsLayout.addView(videoView);
			if (!forceWatching) {
				final VideoProgressBar progressBar = new VideoProgressBar(this);
				LayoutParams progressBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dipToPx(this, 2));
				progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				progressBar.setLayoutParams(progressBarParams);
				controlsLayout.addView(progressBar);
				videoView.setPositionCallback(new PositionCallback() {
					@Override
					public void onPositionChanged(final int cur, int bufferedPercent, final int total) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Counts down three whole seconds. At cur 1500, num is 2 and
								// circleProgress is 33. At cur 3200, num is 0 and progress is 100.
								// From cur 4000, num is -1 and the skip button shows. Replays skip
								// this block.
								final int percent = (int) (cur * 100F / total);
								progressBar.setProgress(percent);
								if (!replaying) {
									final int num = 3 - (cur / 1000);
									final int circleProgress = (int) (100 - (num * 100F / 3));
									if (num < 0) {
										showSkipButton();
									} else {
										VideoLogger.i(TAG, "num is " + num);
										countdownView.update(circleProgress, num);
									}
								}
							}
						});
						// Runs on the callback's thread, outside the posted runnable.
						checkPositionRules(cur, total);
					}
				});
			} else {
				videoView.setPositionCallback(new PositionCallback() {
					@Override
					public void onPositionChanged(final int cur, int bufferedPercent, final int total) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Shows the seconds remaining. With total 30000 and cur 12500 this
								// gives 17, with the circle at 41%.
								int num = (total - cur) / 1000;
								int circleProgress = (int) (cur * 100F / total);
								countdownView.update(circleProgress, num);
							}
						});
						checkPositionRules(cur, total);
					}
				});
			}
			controlsLayout.addView(volumeButton);
			controlsLayout.addView(countdownView);
			videoView.setControlsAnchorView(controlsLayout);
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			rootContainer.addView(controlsLayout, fp);
		}
	}

	/**
	 * Keys shared by the launch intent extras and the saved-state bundle. MUTE_DEFAULT also names
	 * the shared-preferences entry written by the volume button.
	 */
	private static final String EXTRA_KEY_AD_DATA = "adData";

	private static final String EXTRA_KEY_PREDEFINED_ORIENTATION = "predefinedOrientation";

	private static final String EXTRA_KEY_AD_UNIQUE_ID = "uniqueId";

	private static final String EXTRA_KEY_FORCE_WATCHING = "FORCE_WATCHING";

	private static final String EXTRA_KEY_RESUMED_POS = "resumedPos";

	private static final String EXTRA_KEY_MUTE_DEFAULT = "MUTE_DEFAULT";

	private static final String EXTRA_KEY_SHOW_TIME = "SHOW_TIME";

	private static final String EXTRA_KEY_VIDEO_FINISHED_ONE_TIME = "VIDEO_FINISHED_ONE_TIME";

	private static final String EXTRA_KEY_POS_RULES = "POS_RULES";

	private static final String EXTRA_KEY_POS_RULES_INITED = "POS_RULES_INITED";

	private void captureFrame() {
		// The task keeps its own reference, since releaseResources clears the field while the
		// task may still run; a released view gives no frames.
		final DuVideoView videoView = this.videoView;
		new TaskChain<>().runInBackground(new TaskChain.Task<Object>() {
			@Override
			public Object run(Object v) {
				// Clamps the key time into the video. A key of 40000 on a 30000 ms video gives
				// 29000. A key of 5000 on a 500 ms video first gives -500, then 1000.
				int begin = adInfo.keyFrameMillis;
				int duration = videoView.getDuration();
				LogHelper.d(TAG, "keyMillis->" + begin + ",duration->" + duration);
				if (begin > duration) {
					begin = duration - 1000;
				}
				if (begin <= 0) {
					begin = 1000;
				}
				// begin is in milliseconds and is multiplied by 1000 at each call.
				Bitmap frame = videoView.getFrameAtTime(begin * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				// The second try moves 1 s back when begin is above 2000 and otherwise 1 s
				// forward, then asks for the closest frame rather than a sync frame.
				if (isBitmapInvalid(frame) || hasDarkPalette(frame)) {
					LogHelper.d(TAG, "frameBitmap 2nd trial");
					if (begin > 2000) {
						begin -= 1000;
					} else {
						begin += 1000;
					}
					frame = videoView.getFrameAtTime(begin * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
				}
				// The third try checks only for a missing frame, not for a dark one. It shifts 2 s
				// and uses the next sync frame.
				if (isBitmapInvalid(frame)) {
					LogHelper.d(TAG, "frameBitmap 3rd trial");
					if (begin > 3000) {
						begin -= 2000;
					} else {
						begin += 2000;
					}
					frame = videoView.getFrameAtTime(begin * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
				}
				LogHelper.d(TAG, "frameBitmap finally ok? --> " + isBitmapInvalid(frame));
				// An invalid result is passed on too; applyBlurredFrame returns at once for it.
				applyBlurredFrame(frame);
				return null;
			}
		}).start();
	}

	/**
	 * Synchronous palette work, called only from the background capture task. Only exact black or
	 * 0 counts as dark. With no light vibrant swatch the red default is returned, so such a frame
	 * counts as not dark.
	 */
	private boolean hasDarkPalette(final Bitmap frame) {
		int curColor = Palette.generate(frame).getLightVibrantColor(Color.RED);
		return (curColor == Color.BLACK || curColor == 0);
	}

	private Bitmap frameBitmap;

	private void updateVolumeButton() {
		volumeButton.setBackgroundResource(muted ? R.drawable.vol_close : R.drawable.vol_open);
		videoView.setRequestedVolume(muted ? .0F : 1.0F);
	}

	/**
	 * Both gradient stops use one color, so each state is a solid rounded fill. The pressed state
	 * is added first because a StateListDrawable uses the first matching entry, and the empty
	 * state set matches every state.
	 */
	private Drawable createButtonBackground() {
		GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{primaryColor, primaryColor});
		normalDrawable.setCornerRadius(20F);
		GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{secondaryColor, secondaryColor});
		pressedDrawable.setCornerRadius(20F);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		drawable.addState(new int[]{}, normalDrawable);
		return drawable;
	}

	private boolean firstResume = true;
	/**
	 * Saved and restored, so a completed video stays completed after recreation.
	 */
	private boolean videoFinished = false;
	/**
	 * Gates reportEventWithData; false from onPause until onResume sets it.
	 */
	private boolean resumed;
	/**
	 * Set by replay and never cleared, so the countdown stays frozen for the rest of the activity.
	 */
	private boolean replaying = false;

	/**
	 * Does not reset lastTickMillis. A caller that keeps counting must do so, or the same interval
	 * is added again.
	 */
	private void accumulateShowTime() {
		final long curTime = SystemClock.elapsedRealtime();
		showTimeMillis += curTime - lastTickMillis;
	}

	/**
	 * Called from onDestroy only when adInfo exists, since rootContainer is set only past
	 * onCreate's early return. The position callback is detached before release, and views are
	 * removed before their bitmaps are recycled.
	 */
	private void releaseResources() {
		if (videoView != null) {
			videoView.setPositionCallback(null);
			videoView.release();
			videoView = null;
		}
		if (landscapeCtaLayout != null) {
			landscapeCtaLayout.removeAllViews();
		}
		if (adInfo != null) {
			adInfo.destroy();
		}
		landscapeCtaLayout = null;
		if (portraitCtaLayout != null) {
			portraitCtaLayout.removeAllViews();
		}
		portraitCtaLayout = null;
		rootContainer.removeAllViews();
		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
	}

	private void refreshCtaLayout() {
		setupCtaView();
	}

	/**
	 * blurredBitmap non-null implies that frameBitmap was set before the blur started.
	 */
	private void refreshBlurBackground() {
		if (blurredBitmap != null) {
			showBlurredBackground(frameBitmap, blurredBitmap, portrait);
		}
	}

	/**
	 * Skipped when the activity is finishing. The replay control is hidden in forced mode.
	 */
	private void initViews() {
		if (!isFinishing()) {
			blurBackground = (ImageView) findViewById(R.id.blur_bg);
			if (blurBackground != null) {
				blurBackground.setBackgroundDrawable(new BitmapDrawable());
				blurBackground.setImageDrawable(new BitmapDrawable());
			}
			View replay = findViewById(R.id.replay);
			replay.setVisibility(forceWatching ? View.GONE : View.VISIBLE);
			replay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replay();
				}
			});
			mainImage = (ImageView) findViewById(R.id.image);
			loadMainImage();
			setupCtaView();
		}
	}

	/**
	 * Decides where the backdrop comes from. With an image, a load failure captures a frame now if
	 * prepared, or later on prepare. Without an image, the first prepare always captures.
	 */
	private void loadMainImage() {
		if (adInfo.hasImage()) {
			needsFrameCapture = false;
			ImageLoaderHelper.getInstance().loadImage(adInfo.imageUrl, imageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					applyBlurredFrame(loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// If the image fails before the video is prepared, onVideoPrepared captures
					// the frame instead.
					if (prepared) {
						captureFrame();
					} else {
						needsFrameCapture = true;
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		} else {
			needsFrameCapture = true;
		}
	}

	/**
	 * Swaps the CTA panel for the current orientation. Each orientation's layout is inflated and
	 * bound once; on reuse only the button background is rebuilt so it picks up palette colors.
	 * The portrait panel sits below media_layout. The click view is registered again on every
	 * call.
	 */
	private void setupCtaView() {
		boolean show = false;
		LinearLayout ctaBottomLayout;
		View appInfo = findViewById(R.id.app_info);
		if (appInfo != null) {
			ctaContainer.removeView(appInfo);
		}
		mainImage.setBackgroundResource(R.drawable.ad_image_bg);
		if (portrait) {
			if (portraitCtaLayout == null) {
				portraitCtaLayout = (LinearLayout) View.inflate(this, R.layout.reward_cta_bottom_port, null);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.BELOW, R.id.media_layout);
				bindCtaView(portraitCtaLayout, params);
			} else {
				show = true;
			}
			ctaBottomLayout = portraitCtaLayout;
		} else {
			if (landscapeCtaLayout == null) {
				landscapeCtaLayout = (LinearLayout) View.inflate(this, R.layout.reward_cta_bottom_land, null);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.v_screen_land_content_height));
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bindCtaView(landscapeCtaLayout, params);
			} else {
				show = true;
			}
			ctaBottomLayout = landscapeCtaLayout;
		}
		ctaContainer.addView(ctaBottomLayout);
		if (show) {
			ctaBottomLayout.findViewById(R.id.button).setBackgroundDrawable(createButtonBackground());
		}
		adInfo.registerClickView(ctaContainer, new VideoAdInfo.ClickListener() {
			@Override
			public void onClick() {
				reportEvent("RVC");
			}
		});
	}

	/**
	 * Replaces the back handlers so that back pauses and hides the replaying overlay instead of
	 * leaving. The seek to 1 comes after start.
	 */
	private void replay() {
		replaying = true;
		backPressHandlers.clear();
		backPressHandlers.add(new BackPressHandler() {
			@Override
			public boolean handleBack() {
				videoView.pause();
				hideControls();
				return true;
			}
		});
		reportEventWithData("RVR", null);
		controlsLayout.setVisibility(View.VISIBLE);
		videoView.start();
		videoView.seekTo(1);
	}

	/**
	 * In forced mode only a finished video may skip. Otherwise the overlay must be missing or not
	 * visible, or the video finished. Only then is show time brought up to date and compared with
	 * plus added. For example, 1200 plus 2500 exceeds 2000, but 1200 plus 0 does not.
	 */
	private boolean canSkip(int plus) {
		boolean canSkip = false;
		if (forceWatching ? videoFinished
				: (controlsLayout == null || controlsLayout.getVisibility() != View.VISIBLE || videoFinished)) {
			accumulateShowTime();
			lastTickMillis = SystemClock.elapsedRealtime();
			VideoLogger.d(TAG, "showTimeMilli=" + showTimeMillis + ",showTimeMilli + plus=" + (showTimeMillis + plus)
					+ ",skipAfterMillis=" + skipAfterMillis);
			if (showTimeMillis + plus > skipAfterMillis) {
				canSkip = true;
			}
		}
		return canSkip;
	}


	/**
	 * Slides the overlay left by its own width over 250 ms and sets it GONE only when the
	 * animation ends. When canSkip runs here, the overlay is therefore still VISIBLE: in
	 * non-forced mode it returns false unless the video finished, and RVCC is reported.
	 */
	private void hideControls() {
		if (controlsLayout != null && controlsLayout.getVisibility() != View.GONE) {
			backPressHandlers.clear();
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// nothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					controlsLayout.setVisibility(View.GONE);
				}
			});
			anim.setDuration(250);
			anim.setInterpolator(new AccelerateInterpolator());
			controlsLayout.startAnimation(anim);
			boolean canSkip = canSkip(2500);
			if (!canSkip) {
				reportEventWithData("RVCC", null);
			}
		}
	}

	private List<BackPressHandler> backPressHandlers = new ArrayList<BackPressHandler>();

	@Override
	public void onBackPressed() {
		// Until canSkip passes, back presses are ignored entirely. With no handlers registered,
		// the default back behaviour runs.
		if (canSkip(0)) {
			boolean shouldStop = false;
			// A copy is walked, since a handler may clear the list through hideControls.
			for (BackPressHandler handler : new ArrayList<BackPressHandler>(backPressHandlers)) {
				shouldStop |= handler.handleBack();
			}
			if (!shouldStop) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Re-lays out the backdrop and CTA for the new orientation inside the same instance, so
	 * playback and counters carry on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogHelper.d(TAG, "onConfigurationChanged-->" + newConfig);
		portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		refreshBlurBackground();
		refreshCtaLayout();
	}

	/**
	 * readArguments must run first; a missing ad returns before any view is touched. rootContainer
	 * must be assigned before setupVideoView adds the overlay to it. An exception from initViews
	 * is only printed, so the close button and the video are still set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		readArguments(intent, savedInstanceState);
		if (adInfo == null) {
			return;
		}
		final int DEFAULT_REWARD_PLAY_SECONDS = 2;
		skipAfterMillis = DEFAULT_REWARD_PLAY_SECONDS * 1000;
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setContentView(R.layout.video_full_screen);
		mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
		ctaContainer = (RelativeLayout) findViewById(R.id.container);
		cornerImage = (ImageView) findViewById(R.id.ad_corner_image);
		final float radius = 3F;
		blurRadius = DisplayUtils.dipToPx(this, radius);
		rootContainer = (FrameLayout) findViewById(R.id.root_container);
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupVideoView();
	}

	/**
	 * A null adInfo means onCreate returned early, so there is nothing to release or report.
	 */
	@Override
	protected void onDestroy() {
		LogHelper.d(TAG, "onDestroy->");
		if (adInfo != null) {
			releaseResources();
			reportEvent("RAD");
		}
		super.onDestroy();
	}

	/**
	 * The position is saved and the video paused only while the overlay is visible. Show time is
	 * counted up to this point.
	 */
	@Override
	public void onPause() {
		accumulateShowTime();
		resumed = false;
		paused = true;
		if (videoView != null && controlsLayout != null && controlsLayout.getVisibility() == View.VISIBLE) {
			LogHelper.d(TAG, "duVideoView->visible");
			resumePosition = videoView.getCurrentPosition();
			videoView.pause();
		}
		LogHelper.d(TAG, "onPause->" + resumePosition);
		super.onPause();
	}

	/**
	 * The tick restarts before anything else, so the paused interval is excluded. resumed is set
	 * before the RAC reports so that reportEventWithData sends them. Playback restarts only from
	 * PAUSED or IDLE.
	 */
	@Override
	public void onResume() {
		LogHelper.d(TAG, "onResume->");
		lastTickMillis = SystemClock.elapsedRealtime();
		resumed = true;
		if (firstResume) {
			LogHelper.d(TAG, "firstResume-> notify");
			reportEvent("RAC");
			reportEventWithData("RAC", null);
			firstResume = false;
		}
		if (videoView != null && controlsLayout != null && controlsLayout.getVisibility() == View.VISIBLE) {
			LogHelper.d(TAG, "duVideoView-> visible");
			VideoState state = videoView.getState();
			if (state == VideoState.PAUSED || state == VideoState.IDLE) {
				videoView.start();
				LogHelper.d(TAG, "duVideoView-> start");
			}
		}
		super.onResume();
		paused = false;
	}

	/**
	 * muted is saved under the mute-default key, so a recreated activity starts in the current
	 * mute state.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// onPause has already counted the time up to the pause.
		if (!paused) {
			accumulateShowTime();
			lastTickMillis = SystemClock.elapsedRealtime();
		}
		bundle.putLong(EXTRA_KEY_SHOW_TIME, showTimeMillis);
		bundle.putInt(EXTRA_KEY_PREDEFINED_ORIENTATION, predefinedOrientation);
		bundle.putString(EXTRA_KEY_AD_UNIQUE_ID, uniqueId);
		bundle.putBoolean(EXTRA_KEY_FORCE_WATCHING, forceWatching);
		bundle.putString(EXTRA_KEY_AD_DATA, adData);
		bundle.putBoolean(EXTRA_KEY_MUTE_DEFAULT, muted);
		bundle.putInt(EXTRA_KEY_RESUMED_POS, resumePosition);
		bundle.putBoolean(EXTRA_KEY_VIDEO_FINISHED_ONE_TIME, videoFinished);
		bundle.putBoolean(EXTRA_KEY_POS_RULES_INITED, posRulesInited);
		bundle.putParcelableArrayList(EXTRA_KEY_POS_RULES, positionRules);
	}

	/**
	 * Looks the ad up by the adData string.
	 */
	private void loadAdData() {
		adInfo = AdDataCache.getInstance().getAdInfo(adData);
		if (adInfo == null) {
			// onCreate returns right after this, and onDestroy has nothing to release.
			finish();
		}
	}
}
