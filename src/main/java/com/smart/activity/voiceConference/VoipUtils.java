/*
 * Collects static helpers for the call screens: pixel conversion, call-duration text, random keys
 * and strings, files and folders under an app directory on external storage, a click-debounce
 * check, camera capability selection and server-address XML. The directory paths and randomKey are
 * computed once, when the class loads. isRapidRepeat keeps its last accepted time in a static
 * field that every caller shares.
 */
package com.smart.activity.voiceConference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.yuntongxun.ecsdk.CameraCapability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public final class VoipUtils {

	public static final String APP_DIR_NAME = "gzcommunitymanager";

	public final static int RANDOM_TYPE = 0x00;
	public final static int CHAR_TYPE = 0x01;
	public final static int NUM_TYPE = 0x02;

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Scales by densityDpi over the 160-dpi baseline and rounds, so 10 dp on a 480-dpi screen
	 * gives 30 px.
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		dp = dp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(dp);
	}

	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat FILE_TIME_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Turns a count of seconds into mm:ss, or into hh:mm:ss once it reaches an hour. For example,
	 * 45 gives 00:45, 125 gives 02:05 and 3725 gives 01:02:05.
	 */
	public static String formatDuration(long i) {
		String h = "00";
		String m = "00";
		String s = "00";
		String time = null;

		if ((i / 60) == 0) {
			s = i < 10 ? ("0" + i) : ("" + i);

			time = m + ":" + s;
		} else {
			if (i / 60 < 10) {
				m = "0" + i / 60;
			} else if (i / 60 > 59) {

				// In the hour branch, minutes are taken modulo 60 so they restart each hour.
				h = i / 3600 < 10 ? ("0" + (i / 3600)) : ("" + (i / 3600));

				m = ((i / 60) % 60) < 10 ? "0" + (i / 60) % 60
						: "" + (i / 60) % 60;
			} else {
				m = "" + i / 60;
			}

			s = (i % 60) < 10 ? "0" + (i % 60) : "" + (i % 60);

			if (h.equals("00")) {
				time = m + ":" + s;
			} else {
				time = h + ":" + m + ":" + s;
			}
		}
		return time;
	}

	/**
	 * Generated once per class load.
	 */
	public static final String randomKey = randomHexString(49);
	static final long startTime = System.currentTimeMillis();

	/**
	 * 生成随机字符串密钥。密钥中的字符都是十六进制的。
	 * 
	 * @param length
	 *            密钥长度
	 * @return 随机密钥
	 */
	public static String randomHexString(int length) {
		byte[] digit = new byte[length];

		for (int i = 0; i < length; i++) {
			// Values 0–9 shift to the ASCII digits '0'–'9' (from 48) and 10–15 shift to 'a'–'f'
			// (from 97), so 11 becomes 'b'.
			int randomNum = randomIndex(16);

			if (randomNum < 10) {
				randomNum = randomNum + 48;
			} else {
				randomNum = randomNum + 87;
			}

			digit[i] = (byte) randomNum;
		}

		return new String(digit);
	}

	/**
	 * 获得0到end之间的随机数，不包括end
	 */
	public static int randomIndex(int end) {
		return Math.abs(new SecureRandom().nextInt()) % end;
	}

	public static boolean hasMultiByteChars(String str) {
		// Compares encoded bytes to chars in the platform charset; true when any character takes
		// more than one byte, as CJK text does under UTF-8.
		return str.getBytes().length != str.length();
	}

	public static int sequenceNumber = 1;
	/**
	 * Fixed at class load from getSdCardPath, so a card mounted later does not change these paths.
	 */
	public static final String chatTempDir = getSdCardPath() + "/"
			+ APP_DIR_NAME + "/.chatTemp";
	public static final String videoTempDir = getSdCardPath() + "/"
			+ APP_DIR_NAME + "/.videoTemp";

	/**
	 * Returns only a path and does not create the file; makes the parent folder if it is missing
	 * and returns null when that fails.
	 */
	public static File createTempImageFile() {
		File tempFile = new File(chatTempDir, currentTimestampString() + ".jpg");
		if (tempFile.getParentFile().exists()) {
			return tempFile;
		}

		boolean create = tempFile.getParentFile().mkdirs();
		return create ? tempFile : null;
	}

	public static String getSdCardPath() {
		return isSdCardMounted() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : null;
	}

	/**
	 * Adding 0.5 before truncating rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public static int dipToPixels(Context context, final float dip) {

		final float multiplier = context.getResources().getDisplayMetrics().density;
		final float px = dip * multiplier + 0.5f;
		return (int) px;
	}

	private static long lastClickTime;

	/**
	 * A call within 1000 ms of the last accepted one returns true and keeps the old reference
	 * time. For example, taps at 0, 500 and 1200 ms give false, true and false.
	 */
	public static boolean isRapidRepeat() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;

		return false;
	}

	public static boolean deleteFile(String imagePath) {
		File file = new File(imagePath);
		// A missing file counts as deleted.
		return file.exists() ? file.delete() : true;
	}

	public static void deleteDirectory(String dirPath) {
		try {
			clearDirectoryContents(dirPath);

			String filePath = dirPath.toString();
			File myFilePath = new File(filePath);
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the files directly inside dirPath and recurses into subfolders, removing them as
	 * well. Returns false for a missing path or a non-directory; otherwise true only if a
	 * subfolder was found.
	 */
	public static boolean clearDirectoryContents(String dirPath) {
		boolean flag = false;
		File dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return flag;
		}
		flag = false;
		String[] filelist = dirFile.list();
		for (int i = 0; i < filelist.length; i++) {
			File clearFile = null;
			if (dirPath.endsWith(File.separator)) {
				clearFile = new File(dirPath + filelist[i]);
			} else {
				clearFile = new File(dirPath + File.separator + filelist[i]);
			}
			if (clearFile.isFile()) {
				// 删除子文件
				clearFile.delete();
			}
			if (clearFile.isDirectory()) {
				// 递归删除子文件夹及其中文件
				clearDirectoryContents(dirPath + "/" + filelist[i]);
				// 删除子文件夹
				deleteDirectory(dirPath + "/" + filelist[i]);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Calendar.MONTH is zero-based and no field is padded, and two calls in the same second give
	 * the same text.
	 */
	public static String currentTimestampString() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
				+ "-" + calendar.get(Calendar.DAY_OF_MONTH) + "-"
				+ calendar.get(Calendar.HOUR_OF_DAY) + "-"
				+ calendar.get(Calendar.MINUTE) + "-"
				+ calendar.get(Calendar.SECOND);
	}

	/**
	 * Keeps the last length characters, so "abcdef" with 2 gives "ef"; empty, null or shorter
	 * input comes back unchanged.
	 */
	public static String tailString(String str, int length) {
		if (TextUtils.isEmpty(str) || str.length() <= length) {
			return str;
		}

		return str.substring(str.length() - length, str.length());
	}

	/**
	 * Returns null when the file is missing; otherwise reads the whole file into memory in
	 * 1024-byte chunks and decodes it.
	 */
	public static BitmapDrawable loadBitmapDrawable(String fileUrl)
			throws IOException {

		File file = new File(fileUrl);
		BitmapDrawable d = null;
		if (!file.exists()) {
			return d;
		}

		ByteArrayOutputStream baos = null;
		InputStream is = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			is = new FileInputStream(file);
			int len = is.read(b);

			while (len != -1) {
				baos.write(b, 0, len);
				len = is.read(b);
			}

			byte[] mbyte = baos.toByteArray();
			Bitmap mbitmap = BitmapFactory.decodeByteArray(mbyte, 0,
					mbyte.length);
			d = new BitmapDrawable(mbitmap);
		} finally {
			if (is != null) {
				is.close();
			}
		}

		return d;
	}

	/**
	 * CHAR_TYPE gives lowercase a–z (from 97, 'a') and NUM_TYPE gives digits 0–9; any other type
	 * picks between them at random for each position, using java.util.Random.
	 */
	public static String randomString(int length, int type) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; i++) {
			String charOrNum = (random.nextInt(2) % 2 == 0) ? "char" : "num";
			if (CHAR_TYPE == type) {
				charOrNum = "char";
			} else if (NUM_TYPE == type) {
				charOrNum = "num";
			}

			if ("char".equalsIgnoreCase(charOrNum)) {
				int choice = 97;
				sb.append((char) (choice + random.nextInt(26)));
			} else if ("num".equalsIgnoreCase(charOrNum)) {
				sb.append(String.valueOf(random.nextInt(10)));
			}
		}

		return sb.toString();
	}

	public static String callsRecordDir = VoipUtils.getSdCardPath() + "/"
			+ APP_DIR_NAME + "/callsRecordTemp";

	public static File createRecordFile(String fileName, String fileExt) {
		File tempFile = new File(callsRecordDir, fileName + "." + fileExt);
		if (tempFile.getParentFile().exists()) {
			return tempFile;
		}

		boolean create = tempFile.getParentFile().mkdirs();
		return create ? tempFile : null;
	}

	/**
	 * "86" is tested before "+86": "+8612345" gives "12345", and any account that begins with 86
	 * loses those two digits.
	 */
	public static String stripCountryCode(String voiceAccount) {
		if (TextUtils.isEmpty(voiceAccount)) {
			return voiceAccount;
		}

		if (voiceAccount.startsWith("86")) {
			voiceAccount = voiceAccount.substring(2);
		} else if (voiceAccount.startsWith("+86")) {
			voiceAccount = voiceAccount.substring(3);
		}

		return voiceAccount;
	}

	/**
	 * Stores each capability's pixel area at that capability's own index, then returns the first
	 * index whose area reaches pixelForSize. It returns 0 when none does or the array is null.
	 * Example: areas 76800, 307200 and 921600 with a request of 300000 give 1.
	 */
	public static int findCapabilityIndex(CameraCapability[] capabilities,
			int pixelForSize) {

		int result = 0;
		if (capabilities == null) {
			return result;
		}

		int[] allSize = new int[capabilities.length];
		int[] sortSize = new int[capabilities.length];
		for (CameraCapability c : capabilities) {
			// Entries whose index falls outside the array leave that slot at area 0.
			if (c.index >= allSize.length) {
				continue;
			}

			allSize[c.index] = c.width * c.height;
		}

		System.arraycopy(allSize, 0, sortSize, 0, capabilities.length);
		Arrays.sort(sortSize);

		for (int i = 0; i < capabilities.length; i++) {
			if (pixelForSize <= allSize[i]) {
				return i;
			}
		}

		return result;
	}

	public static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Appends the values as given, without escaping, into a version-2 ServerAddr document with
	 * Connector, LVS and FileServer sections.
	 */
	public static String buildServerAddressXml(String connectorHost,
			String connectorPort, String lvsHost, String lvsPort,
			String fileServerHost, String fileServerPort) {
		StringBuilder sb = new StringBuilder();
		sb.append(XML_HEADER);
		sb.append("<ServerAddr version=\"2\">");
		sb.append("<Connector><server><host>");
		sb.append(connectorHost).append("</host><port>").append(connectorPort);
		sb.append("</port></server></Connector>");

		sb.append("<LVS><server><host>");
		sb.append(lvsHost).append("</host><port>").append(lvsPort);
		sb.append("</port></server></LVS>");
		sb.append("<FileServer><server><host>");
		sb.append(fileServerHost).append("</host><port>").append(fileServerPort);
		sb.append("</port></server></FileServer></ServerAddr>");

		return sb.toString();
	}

	private static float MAGIC_DENSITY = -1;
}
