package com.smart.base;

import java.util.Locale;

/**
 * Formats the time a piece of work has been running.
 */
public class TimeFormatter {

	/** Milliseconds as hours, minutes and seconds, e.g. 3725000 gives "01:02:05". */
	public static String formatElapsed(long millis) {
		long seconds = Math.max(0, millis / 1000);
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
