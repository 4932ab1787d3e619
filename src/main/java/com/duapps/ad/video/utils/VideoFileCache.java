/*
 * A singleton whose init sets the folder; before init every lookup gives null. Files are matched
 * by the URL's last path segment alone, so a URL ending in /v/clip.mp4 looks for video/clip.mp4,
 * and two URLs ending in the same name share one file.
 */
package com.duapps.ad.video.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Videos downloaded by the ad service lie in the app's cache folder, under video/, named by the
 * last path segment of their URL.
 */
public final class VideoFileCache {
	private static final VideoFileCache INSTANCE = new VideoFileCache();
	private File dir;

	private VideoFileCache() {
	}

	public static VideoFileCache getInstance() {
		return INSTANCE;
	}

	public static void init(Context context) {
		INSTANCE.dir = new File(context.getCacheDir(), "video");
	}

	/**
	 * Gives null when the video for the URL is not in the cache.
	 */
	public File getCachedFile(String url) {
		String name = url == null ? null : Uri.parse(url).getLastPathSegment();
		if (dir == null || name == null) {
			return null;
		}
		File file = new File(dir, name);
		// A missing path, or a directory of that name, gives null.
		return file.isFile() ? file : null;
	}
}
