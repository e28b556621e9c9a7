package com.smart.base.calendarDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for event duration string.
 * 
 */
public class DurationParser {

    /**
	 * Tries to parse seconds duration
	 * 
	 * @param pDuration
	 * @return the seconds, or -1
	 */
	public static long parseSeconds(String pDuration) {
		// The pattern targets the seconds-only form, such as "P3600S" or "-P3600S".
		Pattern pattern = Pattern.compile("-?P(\\d+)S");
		Matcher match = pattern.matcher(pDuration);
		long seconds = -1;
		if (match.matches()) {
			seconds = Long.parseLong(match.group(1));
		}
		return seconds;
	}
}
