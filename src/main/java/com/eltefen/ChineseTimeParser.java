/*
 * Turns Chinese date and time phrases in free text into a timestamp string. matchWords segments
 * the lowercased text against a dictionary that is loaded once from the dic.txt asset into the
 * static dictionary field. Each match whose word has tag 0 is passed to applyTimeExpression, which
 * shifts or sets fields of one GregorianCalendar that starts at the current time. The static
 * dateFound and timeFound flags are shared by every call and reset at the start of each parse;
 * once a flag is set, later phrases of that kind are ignored. parseDateTime formats the result as
 * yyyy-MM-dd HH:mm:ss, or returns an empty string.
 */
package com.eltefen;

import android.app.Activity;

import com.segment.util.WordSearch.MatchResult;
import com.smart.base.CommonUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChineseTimeParser {

	/**
	 * Built lazily by matchWords on first use and reused by every later call; it stays set even if
	 * reading the asset failed.
	 */
	public static DictionaryIndex dictionary = null;

	/**
	 * While true, applyTimeExpression skips its whole date block, so only the first date phrase
	 * applied takes effect.
	 */
	private static boolean dateFound = false;
	private static boolean timeFound = false;

	public static String parseDateTime(Activity activity, String text) {

		// Cleared first because the flags outlive each call; values left over from an earlier
		// parse would block phrases here.
		dateFound = false;
		timeFound = false;

		ArrayList<MatchResult> result = matchWords(activity, text.toLowerCase());
		MatchResult  matchResult = null;
		GregorianCalendar now = new GregorianCalendar();
		// date and now are the same object here, so each change applyTimeExpression makes to date
		// also shows in now.
		GregorianCalendar date = now;

		// Walks the matches from last to first, so phrases later in the text are applied before
		// earlier ones. Example: if the segmenter yields 明天 then 下午3点, 下午3点 is applied first and
		// sets 15:00 with timeFound, and 明天 then only adds a day, because its hour-8 default is
		// guarded by !timeFound.
		for (int i = result.size() - 1; i >= 0; i--) {
			matchResult = result.get(i);
			// Matches whose word is null are skipped, and only tag-0 words are treated as time
			// expressions; matchWords imports dic.txt with tag 0.
			if (matchResult.word != null) {
				if (matchResult.word.getTag() == 0) {
					date = applyTimeExpression(matchResult, date);
				}

			}

		}
		// A fresh calendar is needed because the old now was changed along with date, and
		// comparing date with itself could never find a past time.
		now = new GregorianCalendar();
		if ((!dateFound && !timeFound) || date.compareTo(now) == -1) // if no date/time
															// info found in
															// input or in the
															// past, return
															// blank
			return "";

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = formatter.format(date.getTime());
		return strDate;
	}

	/**
	 * Resets the shared flags and, unlike parseDateTime, applies tag-0 phrases in text order to a
	 * calendar starting at the current time.
	 */
	public static void parseAll(Activity activity, String text,
			ArrayList<String> output,ArrayList<String> ignoredParts) {

		dateFound = false;
		timeFound = false;

		ArrayList<MatchResult> result = matchWords(activity, text.toLowerCase());

		GregorianCalendar date = new GregorianCalendar();

		for (MatchResult matchResult : result) {
			if (matchResult.word != null) {
				if (matchResult.word.getTag() == 0) {
					date = applyTimeExpression(matchResult, date);
				}

			}

		}
	

		if (!dateFound && !timeFound) {
			

		}

	}

	/**
	 * Applies one matched phrase to date and returns the same calendar, changed in place. The
	 * dictionary word's text, with its $ marks, selects the branch, while the numbers come from
	 * the matched text itself.
	 */
	private static GregorianCalendar applyTimeExpression(
			MatchResult matchResult, GregorianCalendar date) {
		DictWord word = matchResult.word;

		// Numerals become digits for parseIntOrDefault. Longer numerals are replaced before the
		// shorter ones they hold, so 二十一 becomes 21 rather than 201, and 十五 15 rather than 105.
		String str = matchResult.matchText
				.replace("二十一", "21")
				.replace("二十二", "22")
				.replace("二十三", "23")
				.replace("二十四", "24")
				.replace("二十五", "25")
				.replace("二十六", "26")
				.replace("二十七", "27")
				.replace("二十八", "28")
				.replace("二十九", "29")
				.replace("三十一", "31")
				.replace("二十", "20")
				.replace("三十", "30")
				.replace("十一", "11")
				.replace("十二", "12")
				.replace("十三", "13")
				.replace("十四", "14")
				.replace("十五", "15")
				.replace("十六", "16")
				.replace("十七", "17")
				.replace("十八", "18")
				.replace("十九", "19")
				.replace("一", "1")
				.replace("二", "2")
				.replace("两", "2")
				.replace("三", "3")
				.replace("四", "4")
				.replace("五", "5")
				.replace("六", "6")
				.replace("七", "7")
				.replace("八", "8")
				.replace("九", "9")
				.replace("十", "10");

		// calculate date first
		if (!dateFound) {
			// 今天 keeps the current date and, with no time yet, moves an hour ahead; the minute is
			// then zeroed at the end of this block, so 09:40 becomes 10:00.
			if (word.getText().equals("今天")) {
				if (!timeFound)
					date.add(Calendar.HOUR_OF_DAY, 1);

				dateFound = true;
			} else if (word.getText().equals("明天")) {
				// Relative days are added to the day of month, which Calendar carries into the
				// next month; with no time yet the hour defaults to 8 and the minute to 0, giving
				// 08:00.
				date.add(Calendar.DAY_OF_MONTH, 1);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);

				dateFound = true;
			} else if (word.getText().equals("后天")) {
				date.add(Calendar.DAY_OF_MONTH, 2);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);

				dateFound = true;
			} else if (word.getText().equals("大后天")) {
				date.add(Calendar.DAY_OF_MONTH, 3);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);

				dateFound = true;
			} else if (word.getText().equals("$号") || word.getText().equals( "$$号")
					|| word.getText().equals( "$日") || word.getText().equals( "$$日")) {
				// Example: 十五号 becomes 15号, stripping 号 leaves 15, and the day of month is set to
				// 15 in the current month.
				str = str.replace("号", "").replace("日", "");
				int day = CommonUtils.parseIntOrDefault(str, 0);
				date.set(Calendar.DAY_OF_MONTH, day);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);

				dateFound = true;
			} else if (word.getText().equals("$月$号")
					|| word.getText().equals("$月$$号")
					|| word.getText().equals("$$月$号")
					|| word.getText().equals("$$月$$号")
					|| word.getText().equals("$月$日")
					|| word.getText().equals("$月$$日")
					|| word.getText().equals("$$月$日")
					|| word.getText().equals("$$月$$日")) {
				// Example: 三月五号 becomes 3月5号, then 3月5; splitting on 月 gives 3 and 5, and MONTH is
				// set to 2 because Calendar months count from 0.
				str = str.replace("号", "").replace("日", "");
				String []tuple = str.split("月");
				int month = CommonUtils.parseIntOrDefault(tuple[0], 0);
				int day = CommonUtils.parseIntOrDefault(tuple[1], 0);
				date.set(Calendar.MONTH, month - 1);
				date.set(Calendar.DAY_OF_MONTH, day);

				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);

				dateFound = true;
			} else if (word.getText().equals("周$") || word.getText().equals( "星期$") || word.getText().equals( "礼拜$")) {
				// Calendar counts Sunday as 1, so weekday n maps to n+1: 周三 becomes 3 and
				// DAY_OF_WEEK is set to 4, Wednesday of the calendar's current week.
				str = str.replace("周", "").replace("星期","").replace("礼拜","");
				int day = CommonUtils.parseIntOrDefault(str, 0);
				date.set(Calendar.DAY_OF_WEEK, day+1);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);
				
				dateFound = true;
			} else if (word.getText().equals("下周$") || word.getText().equals( "下星期$") || word.getText().equals( "下礼拜$")) {
				str = str.replace("下周", "").replace("下星期","").replace("下礼拜","");
				int day = CommonUtils.parseIntOrDefault(str, 0);
				// Moves one week ahead first, then picks the weekday as above, so 下周一 gives Monday
				// of the next week.
				date.add(Calendar.WEEK_OF_YEAR, 1);
				date.set(Calendar.DAY_OF_WEEK, day+1);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);
				
				dateFound = true;
			} else if (word.getText().equals("周日") || word.getText().equals("星期天") || word.getText().equals("礼拜天") ) {
				// 周日 adds a week before setting DAY_OF_WEEK to 1 (Sunday), so unlike 周$ it is
				// placed in the following week.
				date.add(Calendar.WEEK_OF_YEAR, 1);
				date.set(Calendar.DAY_OF_WEEK, 1);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);
				
				dateFound = true;
			} else if (word.getText().equals("下周日") || word.getText().equals("下礼拜天")) {
				date.add(Calendar.WEEK_OF_YEAR, 2);
				date.set(Calendar.DAY_OF_WEEK, 1);
				if (!timeFound)
					date.set(Calendar.HOUR_OF_DAY, 8);
				
				dateFound = true;
			}else if(word.getText().equals("$天后")||word.getText().equals("$天以后"))
			{
				// Example: 三天后 becomes 3天后, stripping leaves 3, and three days are added. This
				// sets timeFound, not dateFound, so later time phrases are ignored and the current
				// clock time is kept, while another date phrase can still apply.
				str = str.replace("天", "").replace("以","").replace("后","");
				int day = CommonUtils.parseIntOrDefault(str, 0);
				
				date.add(Calendar.DAY_OF_MONTH, day);
				timeFound =true;
			}
			else if(word.getText().equals("$周后")||word.getText().equals("$周以后"))
			{
				str = str.replace("周", "").replace("以","").replace("后","");
				int week = CommonUtils.parseIntOrDefault(str, 0);
				
				date.add(Calendar.WEEK_OF_YEAR, week);
				timeFound =true;
			}

			if (dateFound && !timeFound)
				date.set(Calendar.MINUTE, 0); // if only date found, time part
												// starts from the exact hour
		}

		// calculate time
		if (!timeFound) {
			// Time-of-day words set a fixed hour at minute 0: 早上 8, 中午 12, 下午 14, 晚上 and 夜里 20.
			if (word.getText().equals("早上")) {
			
				date.set(Calendar.HOUR_OF_DAY, 8);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("下午")) {

				date.set(Calendar.HOUR_OF_DAY, 14);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("中午")) {

				date.set(Calendar.HOUR_OF_DAY, 12);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("晚上")) {

				date.set(Calendar.HOUR_OF_DAY, 20);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("夜里")) {

				date.set(Calendar.HOUR_OF_DAY, 20);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("$点") || word.getText().equals( "$$点")) {
				// Example: 十点 becomes 10点, stripping 点 leaves 10, giving 10:00 on a 24-hour clock
				// with no afternoon shift.
				str = str.replace("点", "");
				date.set(Calendar.HOUR_OF_DAY, CommonUtils.parseIntOrDefault(str, 0));
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			}else if(word.getText().equals("$点$分")||word.getText().equals("$点$$分")
					||word.getText().equals("$$点$分")||word.getText().equals("$$点$$分")){
				str = str.replace("分", "");
				
				// Example: 8点30分 loses 分 to become 8点30, and splitting on 点 gives hour 8 and
				// minute 30.
				String []tuple = str.split("点");
				int hour = CommonUtils.parseIntOrDefault(tuple[0], 0);
				int minute = CommonUtils.parseIntOrDefault(tuple[1],0);
				date.set(Calendar.HOUR_OF_DAY,hour);
				date.set(Calendar.MINUTE, minute);
				timeFound = true;				
			}else if (word.getText().equals("$点半")
					|| word.getText().equals("$$点半")) {
				// 点半 fixes the minute at 30, so 三点半 gives 03:30.
				str = str.replace("点半", "");
				date.set(Calendar.HOUR_OF_DAY, CommonUtils.parseIntOrDefault(str, 0));
				date.set(Calendar.MINUTE, 30);
				timeFound = true;
			} else if (word.getText().equals("$分钟后")
					|| word.getText().equals("$$分钟后")
					|| word.getText().equals("$$$分钟后")
					|| word.getText().equals("$分钟以后")
					|| word.getText().equals("$$分钟以后")
					|| word.getText().equals("$$$分钟以后")) {

				// Minutes and hours are added, not set, so Calendar carries the overflow: 90分钟后 at
				// 10:00 gives 11:30.
				str = str.replace("分钟", "").replace("以", "").replace("后", "");
				date.add(Calendar.MINUTE, CommonUtils.parseIntOrDefault(str, 0));
				timeFound = true;

			} else if (word.getText().equals("$小时后")
					|| word.getText().equals("$$小时后")
					|| word.getText().equals("$小时以后")
					|| word.getText().equals("$$小时以后")) {

				str = str.replace("小时", "").replace("以", "").replace("后", "");
				date.add(Calendar.HOUR_OF_DAY, CommonUtils.parseIntOrDefault(str, 0));
				timeFound = true;

			} else if (word.getText().equals("夜里$点")
					|| word.getText().equals("夜里$$点")) {

				str = str.replace("夜里", "").replace("点", "");
				date.set(Calendar.HOUR_OF_DAY,  CommonUtils.parseIntOrDefault(str, 0));
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("晚上$点")
					|| word.getText().equals("晚上$$点")) {

				str = str.replace("晚上", "").replace("点", "");
				int hour = CommonUtils.parseIntOrDefault(str, 0);

				// Hours below 12 are moved to the afternoon: 晚上8点 gives 20, while 晚上12点 stays 12.
				date.set(Calendar.HOUR_OF_DAY,hour<12? hour + 12:hour);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("早上$点")
					|| word.getText().equals("早上$$点")) {

				str = str.replace("早上", "").replace("点", "");
				 // 早上 and 上午 hours are used as written, with no shift.
				 date.set(Calendar.HOUR_OF_DAY,  CommonUtils.parseIntOrDefault(str, 0));
				 date.set(Calendar.MINUTE, 0);
				timeFound = true;
			} else if (word.getText().equals("下午$点")
					|| word.getText().equals("下午$$点")) {

				str = str.replace("下午", "").replace("点", "");
				int hour = CommonUtils.parseIntOrDefault(str, 0);

				// Same shift as for 晚上: 下午3点 gives 15.
				date.set(Calendar.HOUR_OF_DAY,hour<12?hour + 12:hour);
				date.set(Calendar.MINUTE, 0);
				timeFound = true;

			} else if (word.getText().equals("上午$点")
					|| word.getText().equals("上午$$点")) {

				str = str.replace("上午", "").replace("点", "");
				 date.set(Calendar.HOUR_OF_DAY, CommonUtils.parseIntOrDefault(str, 0));
				 date.set(Calendar.MINUTE, 0);
				timeFound = true;
			}

		}

		return date;

	}

	public static ArrayList<MatchResult> matchWords(Activity activity,
			String input) {
		// Loads dic.txt from the activity's assets once, tagging every word 0. If opening the
		// asset throws, the error is only printed, and the empty index is kept and never reloaded.
		if (dictionary == null) {
			dictionary = new DictionaryIndex();

			try {
				dictionary.importFromStream(activity.getAssets().open("dic.txt"), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		DictionaryIndex dic = dictionary;

		// A new segmenter is made on each call over the shared dictionary; the input and the time
		// taken are printed to standard output.
		MaxMatchSegmenter segmenter = new MaxMatchSegmenter();
		int length = input.length();
		long begin = System.currentTimeMillis();
		ArrayList<MatchResult> result = segmenter.segment(input, dic);
		long end = System.currentTimeMillis();
		System.out.println(input);
		System.out.println("用时："+(end-begin)+" 字符数："+length);

		return result;
	}
}
