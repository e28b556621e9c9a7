/*
 * Keeps a few app settings in one private SharedPreferences file. Each setter and getter takes a
 * Context, opens the file named by prefsName, and does nothing or returns a default when the
 * context is null.
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置信息缓存类
 */

public class PreferenceStore {
	/**
	 * These fields hold the file name and key strings, not the stored values, so renaming one
	 * orphans data already saved under the old key.
	 */
	private String prefsName = "CloudCCApp_Info";
	private String serverIp = "server_ip";
	private String brokerIp = "broker_ip";
	private String providers = "providers";
	private String provider = "provider";
	private String screenshotScheme = "screenshot_scheme";
	private String companyId = "company_id";
	private String providerOsType = "provider_os_type";
	private String remoteIMSupport = "remote_im_support";
	private String graphicScalSupport = "graphic_scale_support";
	private String autoRegister = "auto_register";

	/**
	 * @param context
	 *            上下文
	 * @param type
	 *            截屏方案
	 */
	public void setScreenshotScheme(Context context, int type) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (preferences != null) {
				// commit() writes synchronously on the calling thread, and its success result is
				// ignored.
				preferences.edit().putInt(screenshotScheme, type).commit();
			}
		}

	}

	/**
	 * @param context
	 *            上下文
	 * @param type
	 *            服务器os类型
	 */
	public void setProviderOsType(Context context, int type) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (preferences != null) {
				preferences.edit().putInt(providerOsType, type).commit();
			}
		}
	}

	/**
	 * @param context
	 *            上下文
	 * @param flag
	 *            true：自动注册
	 */
	public void setAutoRegister(Context context, boolean flag) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (preferences != null) {
				preferences.edit().putBoolean(autoRegister, flag).commit();
			}

		}
	}

	/**
	 * @param context
	 *            上下文
	 * @return true：自动注册
	 */
	public boolean isAutoRegister(Context context) {
		// The defaults differ: a null context yields true, while a context with no stored value
		// yields false from getBoolean.
		boolean ret = true;
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (preferences != null) {
				ret = preferences.getBoolean(autoRegister, false);
			}

		}
		return ret;
	}

}
