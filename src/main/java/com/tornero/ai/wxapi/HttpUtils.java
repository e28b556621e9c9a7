package com.tornero.ai.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for what is handed to WeChat.
 */
public class HttpUtils {

	/** The bitmap as PNG bytes (a share's thumbnail); with recycle, the bitmap is freed after. */
	public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (recycle) {
			bitmap.recycle();
		}
		return output.toByteArray();
	}
}
