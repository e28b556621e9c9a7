package com.solmevia.utility;

import android.util.Base64;

import com.tornero.ai.wxapi.DigestUtils;

import java.nio.charset.StandardCharsets;

/**
 * Digests and encodings for check tokens, the lock pattern and stored flags.
 */
public class CryptoUtils {

	/** The MD5 of the text (UTF-8) as 32 lowercase hex characters. */
	public static String hash(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The text (UTF-8) in Base-64, on one line. */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
