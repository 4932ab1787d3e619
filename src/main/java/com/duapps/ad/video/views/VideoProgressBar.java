/*
 * The horizontal look comes from passing progressBarStyleHorizontal as the default style
 * attribute.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A thin horizontal bar; setProgress takes a percent.
 */
public class VideoProgressBar extends ProgressBar {
	public VideoProgressBar(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
}
