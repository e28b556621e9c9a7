package com.solmevia.utility;

import android.graphics.Bitmap;

/**
 * Scales bitmaps, for share thumbnails and size limits.
 */
public class BitmapResizer {

	/** Longest side of a share thumbnail, in pixels. */
	public static final int THUMB_SIZE = 150;

	/** A copy no larger than a share thumbnail, with the same proportions. */
	public static Bitmap resize(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= THUMB_SIZE && height <= THUMB_SIZE) {
			return bitmap;
		}
		float ratio = Math.min(THUMB_SIZE / (float) width, THUMB_SIZE / (float) height);
		return resizeBitmap(bitmap, Math.max(1, (int) (width * ratio)), Math.max(1, (int) (height * ratio)));
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
