package com.smart.base;

import android.util.Base64;

/**
 * Base-64 as Rc4Codec exchanges it: written without the trailing "=" padding; read with whatever
 * padding the caller adds.
 */
public class BaseCodec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
