/*
 * Result-code strings: "OK" plus numeric codes in the 10000, 30000, 40000, 60000, 100000 and
 * 110000 ranges. They are non-final statics, so any code can reassign them. Being Strings, they
 * must be compared with equals.
 */
package com.smart.base;

public class ResultCodes {
	public static String OK = "OK";
	public static String CODE_10000 = "10000";
	public static String CODE_10001 = "10001";
	public static String CODE_10002 = "10002";
	public static String CODE_10003 = "10003";
	public static String CODE_10004 = "10004";
	public static String CODE_10006 = "10006";
	public static String CODE_10007 = "10007";
	public static String CODE_10008 = "10008";
	public static String CODE_10009 = "10009";
	public static String CODE_10010 = "10010";
	public static String CODE_30001 = "30001";
	public static String CODE_30002 = "30002";
	public static String CODE_30003 = "30003";
	public static String CODE_30004 = "30004";
	public static String CODE_30005 = "30005";
	public static String CODE_40001 = "40001";
	public static String CODE_40002 = "40002";
	public static String CODE_40003 = "40003";
	public static String CODE_40004 = "40004";
	public static String CODE_40005 = "40005";
	public static String CODE_40006 = "40006";
	public static String CODE_60001 = "60001";
	public static String CODE_60002 = "60002";
	public static String CODE_60003 = "60003";
	public static String CODE_60004 = "60004";
	public static String CODE_60005 = "60005";
	public static String CODE_60006 = "60006";
	public static String CODE_60007 = "60007";
	public static String CODE_60008 = "60008";
	public static String CODE_100008 = "100008";
	public static String CODE_100009 = "100009";
	public static String CODE_110000 = "110000";
}
