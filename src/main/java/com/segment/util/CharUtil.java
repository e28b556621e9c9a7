package com.segment.util;

/**
 * Character classes for sorting names and building index letters.
 */
public class CharUtil {

	/** An ASCII letter, A to Z in either case. */
	public static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** A Chinese character (CJK unified ideograph). */
	public static boolean isChineseChar(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	public static boolean isLetterOrHanzi(char c) {
		return isLetter(c) || isChineseChar(c);
	}
}
