/*
 * Encrypts and decrypts strings with an RC4-style stream cipher keyed from hex digests of a
 * passphrase. encrypt splits the key digest into two halves to derive a cipher key and a check
 * key. It adds a fresh four-character salt and prefixes the plaintext with ten zeros and a
 * 16-character check digest. It then ciphers the result and outputs the salt followed by the
 * encoded bytes. decrypt rebuilds the keys from the salt at the front of its input, deciphers the
 * rest, and accepts the text only when the check digest matches. Failures come back as marker
 * strings instead of exceptions.
 */
package com.smart.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Rc4Codec {

	/**
	 * 取字串中的部分字串
	 * 
	 * @param src
	 *            原字串
	 * @param f
	 *            起點,起點以0為准
	 * @param t
	 *            長度; 負值時表示自f往前取之長度
	 * @return 傳回取得字串
	 */
	private static String safeSubstring(String src, int f, int t) {
		// Clamps bounds instead of throwing. A negative t takes |t| characters ending just before
		// f: f=5, t=-3 gives indices 2 to 4, and f=2, t=-5 clamps to 0 to 1. A negative f shortens
		// a count taken from the start: f=-2, t=5 gives the first 3 characters. A count running
		// past the end returns whatever remains.
		int begin, len;
		if (f >= 0) {
			if (t < 0) {
				// 假如t為負值
				int mt = t * -1; // 變為正值
				if ((f - mt) < 0) {
					begin = 0;
					len = f;
				} else {
					begin = f - mt;
					len = mt;
				}
			} else {
				begin = f;
				len = t;
			}
			// f當起點
			if (begin > src.length()) {
				return "";
			}
		} else {
			if (t < 0) {
				return "";
			}
			if ((t + f) <= 0) {
				return "";
			}
			len = t + f;
			begin = 0;
		}
		int clen = src.length() - begin;
		if (clen < len) {
			return src.substring(begin);
		}
		return src.substring(begin, begin + len);
	}

	/**
	 * 取字串中自指定起點至結尾之字串
	 * 
	 * @param src
	 *            原字串
	 * @param f
	 *            起點,起點以0為准
	 * @return 傳回取得字串
	 */
	private static String substringFrom(String src, int f) {
		// Passing the full length as the count always reaches the end, because safeSubstring cuts
		// the count to what remains.
		return safeSubstring(src, f, src.length());
	}

	/**
	 * 用指定的n值,初始化S-BOX
	 * 
	 * @param aryNum
	 *            金鑰位元組
	 * @return 經排列過的s-box
	 */
	private static byte[] initSBox(byte[] aryNum, int n) {
		// Key schedule: starts from the identity permutation, then swaps each S[i] with S[j],
		// where j accumulates S[i] read as unsigned plus the cycling key byte, all modulo n.
		byte[] S = new byte[n];
		for (int i = 0; i < S.length; i++)
			S[i] = (byte) i;
		int i = 0, j = 0;
		byte tmp = 0;
		for (i = 0; i < n; i++) {
			j = (j + (S[i] + 256) % 256 + aryNum[i % aryNum.length]) % n;
			tmp = S[i];
			S[i] = S[j]; // 交換 s[i] 和 s[j]
			S[j] = tmp;
		}
		return S;
	}

	/**
	 * 產生亂數字串
	 * 
	 * @param lens
	 *            亂數字串大小
	 * @return 產生之亂數字串
	 */
	private static String randomString(int lens) {
		// 35 symbols: lowercase letters without 'i', plus digits; SecureRandom.nextInt already
		// returns a non-negative index.
		char[] sChar = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
				'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
				'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		int schar_len = sChar.length;
		String key = "";
		SecureRandom rand = new SecureRandom();
		for (int i = 0; i < lens; i++) {
			int c_index = rand.nextInt(schar_len);
			key += sChar[Math.abs(c_index)];
		}
		return key;
	}

	/**
	 * 用MD5將一字串編碼後，用RC4加密演算法編碼
	 * 
	 * @param src
	 *            原字串
	 * @param key
	 *            金鑰字串
	 * @return 傳回編碼後字串; return "" 即Exception有誤
	 */
	public static String encrypt(String src, String key) {
		String sOut = "";
		try {
			if (src == null || key == null)
				return "";
			// 將src進行編碼,取得KEY
			String MD5enc = md5Hex(key);
			String MD5keyA = md5Hex(safeSubstring(MD5enc, 0, 16));
			String MD5keyB = md5Hex(safeSubstring(MD5enc, 16, 16));
			// Fresh salt on every call, so encrypting the same text twice gives different output;
			// it travels unencrypted as the first four output characters.
			String keyC = randomString(4);
			String keyABC = MD5keyA + md5Hex(MD5keyA + keyC);
			// 將字串進行編碼
			src = safeSubstring(md5Hex(src + MD5keyB), 0, 16) + src;
			// Ten filler characters; decrypt skips them, checks characters 10 to 25 and returns
			// everything from 26 on.
			src = "0000000000" + src;
			sOut = keyC + BaseCodec.encode(rc4Crypt(src.getBytes(""), keyABC));
		} catch (Exception ex) {
			sOut = "";
		}
		return sOut;
	}

	/**
	 * 用RC4演算法解出以encrypt編碼之字串
	 * 
	 * @param src
	 *            編碼後字串
	 * @param key
	 *            金鑰字串
	 * @return 傳回解碼後字串; return "" 即 Exception有誤, "2" 即驗算未通過
	 */
	public static String decrypt(String src, String key) {
		String strRet = "";
		try {
			String keyA, keyB, keyC, keyABC;
			if (src == null || key == null)
				return "";
			String keyMd5 = md5Hex(key);
			keyA = md5Hex(safeSubstring(keyMd5, 0, 16));
			keyB = md5Hex(safeSubstring(keyMd5, 16, 16));
			// The salt is read from the first four characters; an input shorter than four yields a
			// shorter salt, and verification then fails.
			keyC = substringFrom(src, 0);
			keyC = safeSubstring(keyC, 0, 4);
			// 取得ABC總和KEY
			keyABC = keyA + md5Hex(keyA + keyC);
			byte[] binSrc;
			String strOut;
			// 嘗試解Base-64 w/o =,如解出前導碼對就跳過下面嘗試
			binSrc = BaseCodec.decode(substringFrom(src, 4));
			strOut = new String(rc4Crypt(binSrc, keyABC));
			// 驗算MD5前導碼
			if (safeSubstring(strOut, 10, 16).equals(
					safeSubstring(md5Hex(substringFrom(strOut, 26) + keyB), 0,
							16))) {
				// 驗算通過回傳值
				return substringFrom(strOut, 26);
			} // 否則就嘗試解出Base-64時再補 = 或 ==
			// 嘗試解 Base-64 w/ =
			binSrc = BaseCodec.decode(substringFrom(src + "=", 4));
			strOut = new String(rc4Crypt(binSrc, keyABC));
			if (safeSubstring(strOut, 10, 16).equals(
					safeSubstring(md5Hex(substringFrom(strOut, 26) + keyB), 0,
							16))) {
				return substringFrom(strOut, 26);
			}
			binSrc = BaseCodec.decode(substringFrom(src + "==", 4));
			strOut = new String(rc4Crypt(binSrc, keyABC));
			if (safeSubstring(strOut, 10, 16).equals(
					safeSubstring(md5Hex(substringFrom(strOut, 26) + keyB), 0,
							16))) {
				return substringFrom(strOut, 26);
			}
			// 無法正確解出文本,回傳 "2"
			strRet = "2";
		} catch (Exception ex) {
			strRet = "";
		}
		return strRet;
	}

	/**
	 * Generates the keystream with the RC4 output loop and XORs it into a new array, so the same
	 * call both encrypts and decrypts; it returns null if either argument is null. The box is
	 * rebuilt from key on each call, so no state carries over.
	 */
	private static byte[] rc4Crypt(byte[] src, String key) {
		int i = 0, j = 0, t = 0;
		byte[] res = null;
		if (src != null && key != null) {
			res = new byte[src.length];
			// RC4的演算法
			int kLen, sBoxLen;
			byte[] sBox;
			byte tmp;
			sBox = initSBox(key.getBytes(), 256);
			sBoxLen = sBox.length;
			kLen = src.length;
			i = 0;
			j = 0;
			t = 0;
			for (int z = 0; z < kLen; z++) {
				i = (i + 1) % sBoxLen;
				j = (j + (sBox[i] + 256) % 256) % sBoxLen;
				tmp = sBox[i];
				sBox[i] = sBox[j];
				sBox[j] = tmp;
				t = (unsignedByte(sBox[i]) + unsignedByte(sBox[j])) % sBoxLen;
				res[z] = (byte) (src[z] ^ unsignedByte(sBox[t]));
			}
		}
		return res;
	}

	/**
	 * Hex-encodes the digest two lowercase characters per byte, zero-padding values below 16 (0x0a
	 * becomes 0a); if getInstance throws, the result is an empty string.
	 */
	private static String md5Hex(String src) {
		StringBuffer hexValue = new StringBuffer();
		try {
			MessageDigest md5 = MessageDigest.getInstance("");
			byte[] md5Byte = md5.digest(src.getBytes());
			for (int i = 0; i < md5Byte.length; i++) {
				final int val = md5Byte[i] & 0xff;
				if (val < 16) {
					hexValue.append("0" + Integer.toHexString(val));
				} else {
					hexValue.append(Integer.toHexString(val));
				}
			}
		} catch (NoSuchAlgorithmException ex) {
		}
		return hexValue.toString();
	}

	/**
	 * Maps a signed byte into 0 to 255, e.g. -1 becomes 255.
	 */
	private static int unsignedByte(byte b) {
		return (b + 256) % 256;
	}
}
