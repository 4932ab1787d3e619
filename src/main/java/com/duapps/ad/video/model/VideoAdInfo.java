/*
 * Holds one ad's fields, read from JSON with defaults for missing keys, and wires one view at a
 * time to the ad's click behaviour. registerClickView drops any earlier registration through
 * destroy. Its click handler first tells the listener, then opens clickUrl with an ACTION_VIEW
 * intent.
 */
package com.duapps.ad.video.model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

/**
 * A video ad as its JSON gives it: adType, title, description, iconUrl, imageUrl, ctaText,
 * keyFrameMillis, videoUrl and clickUrl, the ad's target.
 */
public class VideoAdInfo {
	public interface ClickListener {
		void onClick();
	}

	public final int adType;
	public final String title;
	public final String description;
	public final String iconUrl;
	public final String imageUrl;
	public final String ctaText;
	public final int keyFrameMillis;
	private final String videoUrl;
	private final String clickUrl;
	private View clickView;

	public VideoAdInfo(JSONObject json) {
		// Missing keys give 0 or the empty string rather than an exception.
		adType = json.optInt("adType");
		title = json.optString("title");
		description = json.optString("description");
		iconUrl = json.optString("iconUrl");
		imageUrl = json.optString("imageUrl");
		ctaText = json.optString("ctaText");
		keyFrameMillis = json.optInt("keyFrameMillis");
		videoUrl = json.optString("videoUrl");
		clickUrl = json.optString("clickUrl");
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(imageUrl);
	}

	/**
	 * A click on the view tells the listener and opens the ad's target.
	 */
	public void registerClickView(View view, final ClickListener listener) {
		// Clears the listener on the previously registered view, so only the newest view reacts to
		// clicks.
		destroy();
		clickView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick();
				// An empty clickUrl still notifies the listener but opens nothing.
				if (!TextUtils.isEmpty(clickUrl)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
					// Needed because the view's context may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						v.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("VideoAdInfo", "no app opens " + clickUrl);
					}
				}
			}
		});
	}

	public void destroy() {
		if (clickView != null) {
			clickView.setOnClickListener(null);
			clickView = null;
		}
	}

	@Override
	public String toString() {
		return "VideoAdInfo{" + adType + ", " + title + "}";
	}
}
