/*
 * Callbacks for one image load: ImageLoaderHelper calls onLoadingStarted on the calling thread,
 * then either onLoadingComplete or onLoadingFailed on the main thread.
 */
package com.duapps.ad.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.duapps.ad.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {
	void onLoadingStarted(String imageUri, View view);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingCancelled(String imageUri, View view);
}
