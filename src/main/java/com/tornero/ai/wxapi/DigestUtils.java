/*
 * A static-only helper that returns the MD5 of a byte array as 32 lowercase hex characters, or
 * null if hashing throws.
 */
package com.tornero.ai.wxapi;

import java.security.MessageDigest;

public class DigestUtils {
	
	private DigestUtils() 
	{
		
	}
	
	public static final String md5Hex(byte[] data) {

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		String md5Data = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte b[] = md.digest();
			int k = 0;
			char digest[] = new char[16 * 2];
			for (int i = 0; i < 16; i++) {
				byte byte0 = b[i];
				// >>> binds tighter than &, so this gives the high nibble even for negative bytes;
				// for example, 0xAB gives 'a' then 'b'.
				digest[k++] = hexDigits[byte0 >>> 4 & 0xf];
				digest[k++] = hexDigits[byte0 & 0xf];
			}

			md5Data = new String(digest);
		} catch (Exception e) {
		}

		return md5Data;
	}
}
