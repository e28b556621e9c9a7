/*
 * Reads network and telephony state from system services and maps it to plain codes or strings.
 * Each method returns early for a null context, but the fallbacks differ: 0, null, or the text
 * "null".
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 电话状态工具类
 */
@SuppressLint("NewApi")
public class TelephonyUtils {

	/**
	 * 获取网络类型
	 * 
	 * @param context
	 *            上下文
	 * @return 0:无网络, 1:移动网络（无法识别类型）, 2:wifi, 4:2g, 5:3g, 3:其他
	 */
	public static int getNetworkType(Context context) {

		if (context == null) {
			return 0;
		}
		// Starting at 1 means a mobile subtype not listed in the inner switch stays 1, the
		// unrecognised-mobile code.
		int type = 1;
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			int typeTmp = activeNetwork.getType();
			// Examples: Wi-Fi gives 2, mobile on EDGE gives 4, mobile on HSPA gives 5, a mobile
			// subtype such as LTE gives 1, and any other connection type gives 3.
			switch (typeTmp) {
			case ConnectivityManager.TYPE_WIFI: {
				type = 2;
				break;
			}
			case ConnectivityManager.TYPE_MOBILE: {
				int subType = activeNetwork.getSubtype();
				switch (subType) {
				// 2G
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT: {
					type = 4;
					break;
				}
				// 3G
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B: {
					type = 5;
					break;
				}

				}
				// This break keeps the mobile case from falling into default and being overwritten
				// with 3.
				break;
			}
			default:
				type = 3;
				break;
			}

		} else {
			// No active network, or one that is not connected, yields 0.
			type = 0;
		}
		return type;

	}

	/**
	 * 获取手机制式
	 * 
	 * @param context
	 *            上下文
	 * @return 0:UNDEFINED 1:GSM 2:CDMA 3:SIP
	 */
	public static int getPhoneType(Context context) {

		if (context == null) {
			return 0;
		}
		int phoneType = 0;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Returns the manager's PHONE_TYPE code unchanged; the result stays 0 when no manager
			// is available.
			phoneType = telephonyManager.getPhoneType();
		}
		return phoneType;
	}

	/**
	 * 获取设备号
	 * 
	 * @param context
	 *            上下文
	 * @return 设备号
	 */
	public static String getImei(Context context) {

		if (context == null) {
			return null;
		}
		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// A null id becomes the text "null", but an empty string is returned unchanged; a null
			// context or manager returns actual null.
			imei = telephonyManager.getDeviceId();
			if (imei == null) {
				imei = "null";
			}
		}
		return imei;
	}

	/**
	 * 获取手机号码
	 * 
	 * @param context
	 *            上下文
	 * @return 手机号码
	 */
	public static String getPhoneNumber(Context context) {

		if (context == null) {
			return null;
		}
		String phoneNum = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// getLine1Number may give null or an empty string, and either is returned as is.
			phoneNum = telephonyManager.getLine1Number();
		}

		return phoneNum;

	}

	/**
	 * 获取运营商名称
	 * 
	 * @param context
	 *            上下文
	 * @return 运营商名称，SIM卡未就绪时为null
	 */
	public static String getSimOperator(Context context) {

		if (context == null) {
			return "null";
		}
		String operatorName = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			operatorName = "null";
		} else {
			// When the SIM is not ready, the result stays actual null rather than the text "null"
			// used on the other paths; otherwise the SIM operator name is tried first and then the
			// network operator name.
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				operatorName = telephonyManager.getSimOperatorName();
				if (TextUtils.isEmpty(operatorName)) {
					operatorName = telephonyManager.getNetworkOperatorName();
				}
				if (TextUtils.isEmpty(operatorName)) {
					operatorName = "null";
				}
			}
		}

		return operatorName;
	}

}
