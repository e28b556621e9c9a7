package com.zalnolio.cloudcc.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU信息，读取自/proc和/sys；读不到时返回空串或0
 */
public class CpuInfo {

	public static String getCpuHardware() {
		String line;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Hardware") || line.startsWith("model name")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(reader);
		}
		return "";
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * 最小频率（KHz）
	 */
	public static int getCpuMinFreq() {
		return readInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
	}

	/**
	 * 最大频率（KHz）
	 */
	public static int getCpuMaxFreq() {
		return readInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	}

	private static int readInt(String path) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String line = reader.readLine();
			return line == null ? 0 : Integer.parseInt(line.trim());
		} catch (IOException | NumberFormatException e) {
			return 0;
		} finally {
			close(reader);
		}
	}

	private static void close(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
