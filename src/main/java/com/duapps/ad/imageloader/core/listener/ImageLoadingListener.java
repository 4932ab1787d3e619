package com.duapps.ad.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.duapps.ad.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {
	/** Loading started. */
	void a(String imageUri, View view);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	/** Loading cancelled. */
	void b(String imageUri, View view);
}
