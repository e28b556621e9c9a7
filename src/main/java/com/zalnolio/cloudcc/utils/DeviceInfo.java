package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 设备信息（静态获取）
 */
public class DeviceInfo {

	public static String getModel() {
		return new DeviceInfoUtils().getModel();
	}

	public static String getBluetoothAddress() {
		return new DeviceInfoUtils().getBluetoothAddress();
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getBuildIncremental() {
		return Build.VERSION.INCREMENTAL;
	}

	/**
	 * 屏幕分辨率（像素）
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = getMetrics(context);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * 屏幕对角线长度（英寸）
	 */
	public static double getScreenDiagonal(Context context) {
		DisplayMetrics metrics = getMetrics(context);
		double width = metrics.widthPixels / (double) metrics.xdpi;
		double height = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}

	private static DisplayMetrics getMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}
}
