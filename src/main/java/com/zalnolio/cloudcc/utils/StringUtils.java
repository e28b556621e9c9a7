/*
 * Treats null, whitespace-only text and the literal text "null" after trimming as blank, matching
 * the "null" placeholders other helpers return.
 */
package com.zalnolio.cloudcc.utils;

/**
 * 字符串工具类
 */
public class StringUtils {
	/**
	 * 判断字符串是否为空，包括null、空白串和"null"
	 * 
	 * @param str
	 *            待判断字符串
	 * @return true：为空，false：非空
	 */
	public static boolean isBlank(String str) {

		if (str == null) {
			return true;
		}

		else {
			String trimStr = str.trim();
			return trimStr.length() == 0 || trimStr.equals("null");
		}
	}

}
