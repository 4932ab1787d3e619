/*
 * A process-wide singleton whose load method fetches and decodes an image on a two-thread pool,
 * then reports the outcome through an ImageLoadingListener on the main looper. displayImage wraps
 * load with its own listener, which sets the placeholder, the decoded bitmap or the failure image
 * on an ImageView. loadImage hands the caller's listener straight to load. Nothing is cached, so
 * each call opens the URL again.
 */
package com.duapps.ad.video.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.duapps.ad.imageloader.core.DisplayImageOptions;
import com.duapps.ad.imageloader.core.assist.FailReason;
import com.duapps.ad.imageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Decodes the image at a URL (file:, http or https) off the main thread and hands it over on the
 * main thread.
 */
public final class ImageLoaderHelper {
	private static final ImageLoaderHelper INSTANCE = new ImageLoaderHelper();
	/**
	 * A fixed pool, so at most two loads run at once and later ones wait in its queue.
	 */
	private final Executor executor = Executors.newFixedThreadPool(2);

	private ImageLoaderHelper() {
	}

	public static ImageLoaderHelper getInstance() {
		return INSTANCE;
	}

	public void displayImage(String url, final ImageView imageView, final DisplayImageOptions options) {
		// Set on the calling thread before the load is queued, so displayImage belongs on the main
		// thread, where views may be touched.
		if (options.imageOnLoading != 0) {
			imageView.setImageResource(options.imageOnLoading);
		}
		load(url, imageView, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (options.imageOnFail != 0) {
					imageView.setImageResource(options.imageOnFail);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	public void loadImage(String url, DisplayImageOptions options, ImageLoadingListener listener) {
		load(url, null, listener);
	}

	private void load(final String url, final View view, final ImageLoadingListener listener) {
		// Runs synchronously on the caller's thread, before any background work starts.
		listener.onLoadingStarted(url, view);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable cause = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						// decodeStream gives null for data it cannot decode, which leaves cause
						// null too, so the failure path gets a FailReason with no throwable.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					cause = e;
				}
				final Bitmap result = bitmap;
				final FailReason failReason = new FailReason(cause);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							listener.onLoadingFailed(url, view, failReason);
						} else {
							listener.onLoadingComplete(url, view, result);
						}
					}
				});
			}
		});
	}
}
