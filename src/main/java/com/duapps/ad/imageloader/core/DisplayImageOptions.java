/*
 * Immutable options built through Builder: build copies the two resource ids into final fields, so
 * later builder calls do not change options already built. ImageLoaderHelper reads both ids and
 * treats 0 as none.
 */
package com.duapps.ad.imageloader.core;

/**
 * How an image is shown: its placeholder while loading and on failure. The cache flags are taken
 * but not used, since the loader keeps no cache.
 */
public final class DisplayImageOptions {
	/**
	 * 0, the default, means the view keeps its current image while loading.
	 */
	public final int imageOnLoading;
	public final int imageOnFail;

	private DisplayImageOptions(Builder builder) {
		imageOnLoading = builder.imageOnLoading;
		imageOnFail = builder.imageOnFail;
	}

	public static class Builder {
		private int imageOnLoading;
		private int imageOnFail;

		public Builder showImageOnLoading(int resId) {
			imageOnLoading = resId;
			return this;
		}

		public Builder showImageOnFail(int resId) {
			imageOnFail = resId;
			return this;
		}

		public Builder cacheInMemory(boolean cache) {
			return this;
		}

		public Builder cacheOnDisk(boolean cache) {
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
