/*
 * Reports device memory in bytes: available memory comes from the activity manager's memory
 * snapshot and total memory from the first line of /proc/meminfo. Both methods return 0 for a null
 * context.
 */
package com.zalnolio.cloudcc.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 内存工具类
 */
public class MemoryUtils {
	/**
	 * 获取可用内存
	 * 
	 * @param context
	 *            上下文
	 * @return 可用内存（byte）
	 */
	public static long getAvailableMemory(Context context) {

		if (context == null) {
			return 0;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills the passed object in place, and availMem is already in bytes.
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * 获取总内存
	 * 
	 * @param context
	 *            上下文
	 * @return 总内存（byte）
	 */
	public static long getTotalMemory(Context context) {

		if (context == null) {
			return 0;
		}
		long result = 0;
		String path = "/proc/meminfo";
		String firstLine = null;
		long totalRam = 0;
		BufferedReader br = null;
		try {
			FileReader fileReader = new FileReader(path);
			br = new BufferedReader(fileReader, 8192);
			firstLine = br.readLine();
			if (firstLine != null) {
				// The first line has the form "MemTotal: <n> kB", so whitespace split index 1 is
				// the number; e.g. 2048 kB becomes 2048 * 1024 = 2097152 bytes. Only IOException
				// is caught, so a non-numeric field propagates to the caller.
				totalRam = Long.valueOf(firstLine.split("\\s+")[1]);
				result = totalRam * 1024L;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the reader whether or not the read succeeded.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
