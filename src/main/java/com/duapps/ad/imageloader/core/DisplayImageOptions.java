package com.duapps.ad.imageloader.core;

/**
 * How an image is shown: its placeholder while loading and on failure. The cache flags are taken
 * but not used, since the loader keeps no cache.
 */
public final class DisplayImageOptions {
	public final int imageOnLoading;
	public final int imageOnFail;

	private DisplayImageOptions(Builder builder) {
		imageOnLoading = builder.imageOnLoading;
		imageOnFail = builder.imageOnFail;
	}

	public static class Builder {
		private int imageOnLoading;
		private int imageOnFail;

		/** The image shown while loading. */
		public Builder b(int resId) {
			imageOnLoading = resId;
			return this;
		}

		/** The image shown on failure. */
		public Builder a(int resId) {
			imageOnFail = resId;
			return this;
		}

		/** Cache in memory. */
		public Builder b(boolean cache) {
			return this;
		}

		/** Cache on disk. */
		public Builder a(boolean cache) {
			return this;
		}

		/** Builds the options. */
		public DisplayImageOptions a() {
			return new DisplayImageOptions(this);
		}
	}
}
