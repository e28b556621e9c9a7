package com.solmevia.utility;

import com.tornero.ai.wxapi.DigestUtils;

import java.nio.charset.StandardCharsets;

/**
 * The digest behind check tokens and the stored lock pattern.
 */
public class CryptoUtils {

	/** The MD5 of the text (UTF-8) as 32 lowercase hex characters. */
	public static String hash(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
