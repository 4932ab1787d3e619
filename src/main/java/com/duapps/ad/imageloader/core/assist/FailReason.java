/*
 * Wraps the throwable behind a failed load; ImageLoaderHelper passes null when decoding yields no
 * bitmap.
 */
package com.duapps.ad.imageloader.core.assist;

/**
 * Why an image failed to load.
 */
public class FailReason {
	public final Throwable cause;

	public FailReason(Throwable cause) {
		this.cause = cause;
	}
}
