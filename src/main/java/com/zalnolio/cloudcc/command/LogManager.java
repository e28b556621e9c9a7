/*
 * Appends log bytes to a current LogFile and rotates it, zipping and queuing the old file.
 * Rotation happens on the first write, on any write 2000 ms or more after the last rotation, and
 * after a failed write, whose data is dropped.
 */
package com.zalnolio.cloudcc.command;

import java.io.IOException;

public class LogManager {
	private static LogManager instance = null;

	private LogFile current;
	private long rotateTime = -1;

	private LogManager() {

	}

	public static LogManager getInstance() {
		if (instance == null) {
			instance = new LogManager();
		}
		return instance;
	}

	public void write(byte[] data, int len) {
		if (current == null) {
			current = new LogFile();
		}
		try {
			current.write(data, len);
		} catch (IOException e) {
			e.printStackTrace();
			rotate();
			return;
		}

		if (rotateTime == -1
				|| (System.currentTimeMillis() - rotateTime >= 2000)) {
			rotate();
			rotateTime = System.currentTimeMillis();
		}
	}

	public void rotate() {
		if (current != null) {
			current.finishAndZip();
		}
		current = new LogFile();
	}
}
