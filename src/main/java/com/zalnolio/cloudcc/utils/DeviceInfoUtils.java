package com.zalnolio.cloudcc.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备信息工具类
 */
public class DeviceInfoUtils {
	
	/**
	 * 判断是否是合法ip
	 * 
	 * @param ip
	 *            服务器ip
	 * @return true:是, false:否
	 */
	public boolean isValidIp(String ip) {

		Pattern pattern = Pattern
				.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$");
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
	}

	/**
	 * 获取设备ID（IMEI）
	 * 
	 * @param context
	 *            上下文
	 * @return 设备ID
	 */
	public String getDeviceId(Context context) {

		if (context == null) {
			return "null";
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "null";
			} else {
				if (TextUtils.isEmpty(telephonyManager.getDeviceId())) {
					return "null";
				} else {
					return telephonyManager.getDeviceId();
				}
			}
		}
	}

	/**
	 * 将字符串转换为byte数组
	 * 
	 * @param str
	 *            原始字符串
	 * @param length
	 *            固定byte数组的长度，如果原始字符串的长度不足length，则以'\0'字符填充到length
	 * @return 固定长度(length)的byte数组
	 */
	public byte[] toPaddedBytes(String str, int length) {

		String repair_str = str;
		if (repair_str == null) {
			repair_str = "";
		}
		while (repair_str.getBytes().length < length) {
			repair_str += '\u0000';
		}
		return Arrays.copyOf(repair_str.getBytes(), length);
	}

	/**
	 * 将short类型的整数转换为byte数组
	 * 
	 * @param value
	 *            要转换的short类型的数值
	 * @return byte数组
	 */
	public byte[] shortToBytes(short value) {

		byte[] bytes = new byte[2];
		for (int i = 0; i < bytes.length; i++) {
			int tmp = (bytes.length - 1 - i) * 8;
			bytes[i] = (byte) ((value >>> tmp) & 0xFF);
		}
		return bytes;
	}

	/**
	 * 将int类型的值转换为byte数组，高位在前(big-endian)
	 * 
	 * @param value
	 *            要转换的int类型的数值
	 * @return int类型的byte数组
	 */
	public byte[] intToBytes(int value) {

		byte[] bytes = new byte[4];
		int len = bytes.length;
		for (int i = len - 1; i >= 0; i--) {
			bytes[i] = Integer.valueOf(value & 0xFF).byteValue();
			value = value >> 8;
		}
		return bytes;
	}

	/**
	 * 将double类型的值转换为byte数组
	 * 
	 * @param value
	 *            要转换的double类型的数值
	 * @return double类型的byte数组
	 */
	public byte[] doubleToBytes(double value) {

		byte[] bytes = new byte[8];
		int len = bytes.length;
		long lvalue = Double.doubleToLongBits(value);
		for (int i = 0; i < len; i++) {
			bytes[i] = Long.valueOf(lvalue).byteValue();
			lvalue = lvalue >> 8;
		}
		return bytes;
	}

	/**
	 * 将long类型的数据转成8位的byte数组
	 * 
	 * @param v
	 *            要转换的long类型数据
	 * @return 转换后的byte数组
	 */
	public byte[] longToBytes(long v) {

		byte[] result = new byte[8];
		result[7] = (byte) (v & 0xFF);
		result[6] = (byte) ((v >> 8) & 0xFF);
		result[5] = (byte) ((v >> 16) & 0xFF);
		result[4] = (byte) ((v >> 24) & 0xFF);
		result[3] = (byte) ((v >> 32) & 0xFF);
		result[2] = (byte) ((v >> 40) & 0xFF);
		result[1] = (byte) ((v >> 48) & 0xFF);
		result[0] = (byte) ((v >> 56) & 0xFF);
		return result;
	}

	/**
	 * 将byte数组中的数转换为short整数，高位在前(big-endian)
	 * 
	 * @param b
	 *            数组
	 * @param offset
	 *            起始位置
	 * @return 转换后的short型整数
	 */
	public short bytesToShort(byte[] b, int offset) {

		return (short) (b[0 + offset] << 8 | b[1 + offset] & 0xFF);
	}

	/**
	 * 把byte数组中的数转换为int整数，高位在前（big-endian）
	 * 
	 * @param b
	 *            字节数组
	 * @param offset
	 *            起始位置
	 * @return 转换后的int型整数
	 */
	public int bytesToInt(byte[] b, int offset) {

		int result = 0;
		byte[] data = new byte[4];
		for (int i = data.length - 1, j = offset + 4 - 1; i >= 0; i--, j--) {
			data[i] = j >= offset ? b[j] : 0;
		}

		int x0 = (data[0] & 0xFF) << 24;
		int x1 = (data[1] & 0xFF) << 16;
		int x2 = (data[2] & 0xFF) << 8;
		int x3 = data[3] & 0xFF;
		result = x0 + x1 + x2 + x3;
		return result;
	}

	/**
	 * 将short转成无符号整数
	 * 
	 * @param value
	 *            short类型的数据
	 * @return 整形数据
	 */
	public int unsignedShort(short value) {

		int result = 0xFFFF & value;
		return result;
	}

	/**
	 * 获取应用包名
	 * 
	 * @param context
	 *            上下文
	 * @return 包名
	 */
	public String getPackageName(Context context) {

		String packageName = "null";
		if (context != null) {
			packageName = context.getPackageName();
		}
		return packageName;
	}

	/**
	 * 获取应用名称
	 * 
	 * @param context
	 *            上下文
	 * @return 应用名称
	 */
	public String getAppName(Context context) {

		if (context == null) {
			return "null";
		}

		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = applicationInfo == null ? null : String.valueOf(packageManager.getApplicationLabel(applicationInfo));
		if (applicationName == null) {
			applicationName = "null";
		}
		return applicationName;
	}

	

	/**
	 * 获取手机型号
	 * 
	 * @return 手机型号
	 */
	public String getModel() {

		String model = Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			model = "null";
		}
		return model;
	}

	/**
	 * 获取蓝牙MAC地址
	 * 
	 * @return 蓝牙MAC地址
	 */
	public String getBluetoothAddress() {
		
		 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 

		 String address = adapter == null ? "null" : adapter.getAddress();
		
		return address;
	}

	/**
	 * 计算字符串的MD5值，并转换十六进制
	 * 
	 * @param str
	 *            原始校验字符串 
	 * @return MD5 十六进制字符串
	 */
	public String md5Hex(String str) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		try {

			byte[] strTemp = str.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char buf[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
				buf[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(buf);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 生成签名
	 * 
	 * @param context
	 *            上下文
	 * @param timestamp
	 *            附加在末尾的字符串(可以为null)
	 * @return 签名：设备id+手机型号+蓝牙mac地址+应用包名+"#"+app key(+附加字符串)，计算md5
	 */
	public String buildSignature(Context context, String timestamp) {

		String deviceId = getDeviceId(context);
		String model = getModel();
		String bluetoothAddress = getBluetoothAddress();
		String packageName = getPackageName(context);
		String appKey = getAppKey(context);
		String buildSign = deviceId + model + bluetoothAddress + packageName + "#" + appKey;
		if (!StringUtils.isBlank(timestamp)) {
			buildSign += timestamp;
		}
		return md5Hex(buildSign);

	}

	/**
	 * 获取appkey。
	 * @param context 应用上下文。
	 * @return appkey或"null"。
	 */
	public String getAppKey(Context context) {
		if (context != null) {
			try {
				ApplicationInfo applicationInfo =  context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null && applicationInfo.metaData != null) {
					String appKey = applicationInfo.metaData
							.getString("CCHELPER_APPKEY");
					if (!TextUtils.isEmpty(appKey)) {
						return appKey; 
					}
				}
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}
		}
		return "null";
	}
}
