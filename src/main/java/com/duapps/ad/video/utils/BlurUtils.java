/*
 * Blurs the ARGB pixel array in two separable passes, rows first and then columns, each averaging
 * a window of 2 × radius + 1 pixels that is clipped at the edges.
 */
package com.duapps.ad.video.utils;

import android.graphics.Bitmap;

public final class BlurUtils {
	private BlurUtils() {
	}

	/**
	 * Gives a new bitmap: a box blur of the given radius, across then down.
	 */
	public static Bitmap blur(Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = boxBlur(pixels, w, h, 1, w, radius);
		pixels = boxBlur(pixels, h, w, w, 1, radius);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages each pixel with its neighbours within the radius along lines of the given length;
	 * step is the distance between neighbours, lineStep between lines.
	 */
	private static int[] boxBlur(int[] in, int length, int lines, int step, int lineStep, int radius) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window shrinks at the borders, and n counts the pixels actually summed, so
				// it is never zero; radius 1 on a channel row 0, 30, 60 gives 15, 30, 45.
				for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++, n++) {
					int c = in[base + j * step];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				// Integer division rounds each channel down.
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
