/*
 * Builds and converts calendar dates for the month grids and the day lists. getDatesInMonth turns
 * a month and a first weekday into a flat list of whole weeks, padding the start and end with days
 * from the neighbouring months. getDatesSince lists every day from today back to a start date. The
 * remaining methods convert between java.util.Date and date4j DateTime at day precision, parse
 * strings through a shared or per-call SimpleDateFormat, and format DateTime lists as
 * year-month-day strings.
 */
package com.smart.custom.calendar;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarDateUtils {

	/**
	 * Shared parser used by parseDate when no pattern is passed; the English locale keeps the
	 * parse the same whatever the device language.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * Abbreviated month name in the device's default locale.
	 */
	public static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat(
			"MMM", Locale.getDefault());
	
	/**
	 * Weekday numbers follow date4j (1 is Sunday through 7 is Saturday), both for getWeekDay and
	 * for firstDayOfWeek; the result is in ascending order and its size is always a multiple of
	 * seven.
	 */
	public static ArrayList<DateTime> getDatesInMonth(int month, int year,
			int firstDayOfWeek, boolean sixWeeksInCalendar) {
		ArrayList<DateTime> dateArray = new ArrayList<DateTime>();
		DateTime firstDateOfMonth = new DateTime(year, month, 1, 0, 0, 0, 0);
		DateTime lastDateOfMonth = firstDateOfMonth
				.plusDays(firstDateOfMonth.getNumDaysInMonth() - 1);
		int weekday = firstDateOfMonth.getWeekDay();
		// Shifting by a week keeps the leading padding in 0 to 6 days: a month starting on Sunday
		// (1) with Monday (2) as first day gives 8, so six days are taken from the previous month.
		if (weekday < firstDayOfWeek) {
			weekday += 7;
		}
		// Counts down so the padding is added oldest first; with a Wednesday start (4) and a
		// Sunday week start (1) it adds the three days before the first, then reaches an offset of
		// zero and stops.
		for (; weekday > 0; weekday--) {
			DateTime previousDays = null;
			previousDays = firstDateOfMonth.minusDays(weekday
					- firstDayOfWeek);
			if (previousDays.lt(firstDateOfMonth)) {
				dateArray.add(previousDays);
			} else {
				break;
			}
		}

		for (int i = 0; i < lastDateOfMonth.getDay(); i++) {
			DateTime days = null;
			days = firstDateOfMonth.plusDays(i);
			dateArray.add(days);
		}
		// The day before firstDayOfWeek closes each row; 0 wraps to Saturday (7) when weeks start
		// on Sunday.
		int nextLastDay = firstDayOfWeek - 1;
		if (nextLastDay == 0) {
			nextLastDay = 7;
		}
		if (lastDateOfMonth.getWeekDay() != nextLastDay) {
			int countOfDayPlus = 0;
			while (true) {
				DateTime nextDateOfMonth = lastDateOfMonth.plusDays(++countOfDayPlus);
				dateArray.add(nextDateOfMonth);
				if (nextDateOfMonth.getWeekDay() == nextLastDay) {
					break;
				}
			}
		}
		// Pads a 4- or 5-row month to 42 cells by adding whole weeks after the last date, so every
		// month has the same height; a 35-day list gets 7 more days.
		if (sixWeeksInCalendar) {
			int dateTimesSize = dateArray.size();
			int numLines = dateTimesSize / 7;
			int plusLines = 6 - numLines;
			int plusDayCount = plusLines * 7;
			DateTime endDateTime = dateArray.get(dateTimesSize - 1);
				for (int i = 1; i <= plusDayCount; i++) {
					DateTime nextDateTime = endDateTime.plusDays(i);
					dateArray.add(nextDateTime);
				}
		}
		return dateArray;
	}
	
	/**
	 * Returns the dates newest first, today included even when startDate is after today.
	 */
	public static ArrayList<DateTime> getDatesSince(DateTime startDate) {
		ArrayList<DateTime> dates = new ArrayList<>();
		DateTime today = DateTime.today(TimeZone.getDefault());
		dates.add(today);
		
		DateTime yesterday = today.minusDays(1);
		while(yesterday.gteq(startDate)) {			
			dates.add(yesterday);			
			yesterday = yesterday.minusDays(1);
		}
		
		return dates;
			
	}

	/**
	 * Keeps only the calendar day as read in the default time zone; Calendar months start at 0,
	 * hence the +1.
	 */
	public static DateTime toDateTime(Date date) {
		Calendar cl = Calendar.getInstance();
		cl.clear();
		cl.setTime(date);
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);
		DateTime dateTime = new DateTime(year, month + 1, day, 0, 0, 0, 0);
		return dateTime;
	}

	/**
	 * Gives midnight local time of that day; clear() stops the current time of day from leaking
	 * into the result.
	 */
	public static Date toDate(DateTime dateTime) {
		int year = dateTime.getYear();
		int month = dateTime.getMonth();
		int day = dateTime.getDay();
		Calendar cl = Calendar.getInstance();
		cl.clear();
		cl.set(year, month - 1, day);
		return cl.getTime();
	}

	/**
	 * A null pattern falls back to DATE_FORMAT (yyyy-MM-dd); any other pattern gets a new
	 * English-locale formatter.
	 */
	public static Date parseDate(String date, String pattern)
			throws ParseException {
		SimpleDateFormat formatter = DATE_FORMAT;
		if (pattern != null) {
			formatter = new SimpleDateFormat(pattern,
					Locale.ENGLISH);
		}
		return formatter.parse(date);
	}

	/**
	 * Returns null instead of throwing when the string cannot be parsed, so callers must check for
	 * null.
	 */
	public static DateTime parseDateTime(String date, String pattern) {
		DateTime datetime = null;
		try {
			Date parsedDate = parseDate(date, pattern);
			datetime = toDateTime(parsedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return datetime;
	}

	/**
	 * Uses date4j format tokens, so each entry is a four-digit year, two-digit month and two-digit
	 * day joined by dashes.
	 */
	public static ArrayList<String> formatDates(ArrayList<DateTime> dates) {
		ArrayList<String> string = new ArrayList<String>();
		for (DateTime datetime : dates) {
		    string.add(datetime.format("YYYY-MM-DD"));
		}
		return string;
	}
	
}
