/*
 * Keeps one integer mode, 2 until set; only writes are synchronized.
 */
package com.zalnolio.cloudcc.audio;

public class AudioMode {
	private int mode = 2;

	public AudioMode() {

	}

	public int getMode() {
		return mode;
	}

	public synchronized void setMode(int mode) {
		this.mode = mode;
	}
}
