/*
 * Builds a scrolling date or time picker from one inflated layout that holds four wheels, found by
 * the ids month, day, hour and second. Each init method gives those wheels a role:
 * month/day/hour/minute, year/month/day, year with optional month, year/quarter, year/month/week,
 * hour/minute, an hour/minute duration, or a single wheel of caller labels. The year is kept in
 * the field year rather than read back from a wheel. Wheel listeners update that field and the day
 * or week range, then report through DateChangeListener. An init method must run before any
 * getter, because the wheel fields start out null.
 */
package com.smart.custom.DatePick;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateTimePicker {

	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView secondWheel;
	private List<String> longMonths;
	private List<String> shortMonths;
	/**
	 * Static, so the bounds are shared by every picker and must be set before an init method runs;
	 * the year wheel maps index i to minYear + i, so with 1900 an index of 100 means 2000.
	 */
	private static int minYear = 1900;
	private static int maxYear = 2100;
	/**
	 * Starts at the current year; every init method except initWithLabels, initHourMinute and
	 * initHourDuration overwrites it, and getYear returns it.
	 */
	private int year = CommonUtils.getCurrentYear();

	public interface DateChangeListener {
		public void onDateChanged(int year, int month, int day, int hour, int second);
	}

	private View view = null;
	/**
	 * 日期变化监听
	 */
	private DateChangeListener listener = null;

	/**
	 * Height in pixels of the default display, read once here; every init method derives the wheel
	 * item padding from it.
	 */
	public int screenHeight;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public static int getMinYear() {
		return minYear;
	}

	public static void setMinYear(int minYear) {
		DateTimePicker.minYear = minYear;
	}

	public static int getMaxYear() {
		return maxYear;
	}

	public static void setMaxYear(int maxYear) {
		DateTimePicker.maxYear = maxYear;
	}

	public static final String[] durationLabels = new String[] { "15分钟", "30分钟", "45分钟", "1小时", "2小时", "3小时", "4小时", "5小时", "6小时", "7小时", "8小时", "9小时",
			"10小时", "11小时", "12小时", "1天", "2天", "3天", "4天", "5天", "1周", "2周", "3周", "1个月" };

	public static final String[] weekLabels = new String[] { "第1周", "第2周", "第3周", "第4周", "第5周", "第6周", "第7周", "第8周", "第9周", "第10周", "第11周" };

	public static final String[] quarterLabels = new String[] { "第一季度", "第二季度", "第三季度", "第四季度" };

	/**
	 * 时间选择器
	 */
	public DateTimePicker(Activity activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with no parent, so the caller must attach getView() itself.
		view = inflater.inflate(R.layout.timepicker, null);
		screenHeight = new ScreenInfo(activity).getScreenHeight();
		setView(view);
	}

	/**
	 * Shows only the month-id wheel, filled with the caller's labels; currentItem is a zero-based
	 * index. No listeners are added here, so DateChangeListener is never called in this mode.
	 * getMonthIndex returns the chosen index.
	 */
	public void initWithLabels(int currentItem, String[] items) {

		monthWheel = (WheelView) view.findViewById(R.id.month);
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(items));
		monthWheel.setCyclic(true);
		monthWheel.setCurrentItem(currentItem);

		dayWheel = (WheelView) view.findViewById(R.id.day);
		dayWheel.setVisibility(View.GONE);

		hourWheel = (WheelView) view.findViewById(R.id.hour);
		hourWheel.setVisibility(View.GONE);

		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setVisibility(View.GONE);

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		// The division happens first, so a height of 1920 gives (1920 / 100) * 4 = 19 * 4 = 76
		// pixels.
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;

	}

	/**
	 * 初始化时间设置
	 */
	public void initDateTime(int year, int month, int day, int hour, int minuteItem) {
		// Months are listed by their 1-based number as text; updateDayRange checks membership, and
		// February is in neither list, so it falls through to the leap-year rule.
		String[] longMonth = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] shortMonth = new String[] { "4", "6", "9", "11" };
		longMonths = Arrays.asList(longMonth);
		shortMonths = Arrays.asList(shortMonth);
		this.year = year;

		// month
		monthWheel = (WheelView) view.findViewById(R.id.month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		// month is a zero-based index, so 0 shows 1 and getMonth returns index + 1.
		monthWheel.setCurrentItem(month);

		// day
		dayWheel = (WheelView) view.findViewById(R.id.day);
		dayWheel.setCyclic(true);

		// The day adapter has to exist before the day is selected; day is 1-based, so day 15
		// selects index 14.
		updateDayRange(year, month);
		dayWheel.setLabel("日");
		dayWheel.setCurrentItem(day - 1);

		// hour
		hourWheel = (WheelView) view.findViewById(R.id.hour);
		hourWheel.setCyclic(true);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		hourWheel.setLabel("时");
		hourWheel.setCurrentItem(hour);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setCyclic(true);
		secondWheel.setAdapter(new NumericWheelAdapter(0, 59));
		secondWheel.setLabel("分");
		secondWheel.setCurrentItem(minuteItem);

		// month change listener
		WheelChangeListener monthWheelListener = new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {

				// A cyclic wheel wrapping from index 11 to 0 moves December forward into January
				// of the next year. Wrapping from 0 to 11 moves back a year.
				if (newSelectIndex == 0 && oldSelectIndex == 11) {
					DateTimePicker.this.year++;
				} else if (newSelectIndex == 11 && oldSelectIndex == 0) {
					DateTimePicker.this.year--;
				}
				// Rebuilds the day range for the new month, so February 29 exists only in leap
				// years.
				updateDayRange(DateTimePicker.this.year, newSelectIndex);

				if (listener != null) {
					// Month and day are reported 1-based. The hour and minute wheels start at 0,
					// so their indexes equal the values.
					listener.onDateChanged(getYear(), getMonth(), getDay(), getHour(), getSecond());
				}
			}
		};
		monthWheel.addChangingListener(monthWheelListener);

		// day change listener
		dayWheel.addChangingListener(new WheelChangeListener() {
			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				if (listener != null) {
					listener.onDateChanged(getYear(), getMonth(), getDay(), getHour(), getSecond());
				}
			}
		});

		// hour change listener
		hourWheel.addChangingListener(new WheelChangeListener() {
			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				if (listener != null) {
					listener.onDateChanged(getYear(), getMonth(), getDay(), getHour(), getSecond());
				}
			}
		});

		// minute change listener
		secondWheel.addChangingListener(new WheelChangeListener() {
			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				if (listener != null) {
					listener.onDateChanged(getYear(), getMonth(), getDay(), getHour(), getSecond());
				}
			}
		});

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;
	}

	/**
	 * 初始化时间设置
	 */
	public void initDate(int fromItem, int monthItem, int dayItem) {


		// This mode shifts the roles: the month-id wheel holds years, the day-id wheel months and
		// the hour-id wheel days. fromItem is a full year, turned into an index by subtracting
		// minYear.
		yearWheel = (WheelView) view.findViewById(R.id.month);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		yearWheel.setLabel("年");
		yearWheel.setCurrentItem(fromItem - minYear);

		String[] longMonth = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] shortMonth = new String[] { "4", "6", "9", "11" };
		longMonths = Arrays.asList(longMonth);

		shortMonths = Arrays.asList(shortMonth);
		year = fromItem;

		// month
		monthWheel = (WheelView) view.findViewById(R.id.day);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		monthWheel.setCurrentItem(monthItem);

		// day
		dayWheel = (WheelView) view.findViewById(R.id.hour);
		dayWheel.setCyclic(true);

		updateDayRange(fromItem, monthItem);
		dayWheel.setLabel("日");

		dayWheel.setCurrentItem(dayItem - 1);

		// hour
		hourWheel = (WheelView) view.findViewById(R.id.second);
		// hourWheel and secondWheel both end up as the second-id view, which is hidden just below,
		// so getHour and getSecond read that same wheel.
		hourWheel.setVisibleItems(8);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setVisibility(View.GONE);

		// month change listener
		WheelChangeListener monthWheelListener = new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {

				if (newSelectIndex == 0 && oldSelectIndex == 11) {
					year++;
					// Moves the year wheel along when the month wraps, so it matches the year
					// field.
					yearWheel.setCurrentItem(year - minYear);
				} else if (newSelectIndex == 11 && oldSelectIndex == 0) {
					year--;
					yearWheel.setCurrentItem(year - minYear);
				}
				updateDayRange(year, newSelectIndex);

				if (listener != null) {
					// Hour and minute are reported as 0 because this mode shows no time wheels.
					listener.onDateChanged(getYear(), getMonth(), getDay(), 0, 0);
				}
			}
		};
		monthWheel.addChangingListener(monthWheelListener);

		yearWheel.addChangingListener(new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				// The year comes from the index, so with minYear 1900 an index of 100 gives 2000.
				year = minYear + newSelectIndex;

				// A year change only alters February, from 28 to 29 days or back; the current
				// month index is passed unchanged.
				updateDayRange(year, getMonthIndex());

				if (listener != null) {
					listener.onDateChanged(getYear(), getMonth(), getDay(), 0, 0);
				}

			}
		});

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		yearWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;

	}

	/**
	 * 初始化时间设置
	 */
	public void initDateWithDayToggle(int fromItem, boolean canSelectDay) {

		yearWheel = (WheelView) view.findViewById(R.id.month);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		yearWheel.setCurrentItem(fromItem - minYear);

		String[] longMonth = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] shortMonth = new String[] { "4", "6", "9", "11" };
		longMonths = Arrays.asList(longMonth);
		shortMonths = Arrays.asList(shortMonth);
		year = fromItem;

		// month
		monthWheel = (WheelView) view.findViewById(R.id.day);

		// canSelectDay decides only whether the month-id wheel is visible; the year wheel always
		// shows.
		if (canSelectDay) {
			monthWheel.setVisibility(View.VISIBLE);
		} else {
			monthWheel.setVisibility(View.GONE);
		}

		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		// Index 1 is month 2, so the hidden day range below is built for February of fromItem.
		monthWheel.setCurrentItem(1);

		// day
		dayWheel = (WheelView) view.findViewById(R.id.hour);
		dayWheel.setVisibility(View.GONE);
		dayWheel.setCyclic(true);
		updateDayRange(fromItem, 1);
		dayWheel.setLabel("日");
		dayWheel.setCurrentItem(1);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setVisibility(View.GONE);

		yearWheel.addChangingListener(new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				year = minYear + newSelectIndex;

				updateDayRange(year, 1);

				if (listener != null) {
					// Month and day are always reported as 1, whatever the hidden wheels hold.
					listener.onDateChanged(getYear(), 1, 1, 0, 0);
				}

			}
		});

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		yearWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;

	}


	/**
	 * 初始化时间设置
	 */
	public void initQuarterPicker(int fromItem) {

		yearWheel = (WheelView) view.findViewById(R.id.month);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		yearWheel.setCurrentItem(fromItem - minYear);

		String[] longMonth = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] shortMonth = new String[] { "4", "6", "9", "11" };
		longMonths = Arrays.asList(longMonth);
		shortMonths = Arrays.asList(shortMonth);
		year = fromItem;

		// month
		monthWheel = (WheelView) view.findViewById(R.id.day);

		monthWheel.setVisibility(View.VISIBLE);


		// The day-id wheel now shows the four quarter labels; getQuarterLabel returns the chosen
		// label and getMonthNumber returns 1 to 4.
		monthWheel.setAdapter(new ArrayWheelAdapter<>(quarterLabels));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("");
		monthWheel.setCurrentItem(0);

		// day
		dayWheel = (WheelView) view.findViewById(R.id.hour);
		dayWheel.setVisibility(View.GONE);
		dayWheel.setCyclic(true);
		updateDayRange(fromItem, 1);
		dayWheel.setLabel("日");
		dayWheel.setCurrentItem(1);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setVisibility(View.GONE);

		yearWheel.addChangingListener(new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				// Only the year field is updated here: no day range is rebuilt and no listener is
				// called, so callers read getYear when they need it.
				year = minYear + newSelectIndex;

			}
		});

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		yearWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;

	}

	/**
	 * 更新天数
	 */
	private void updateDayRange(int year, int month) {

		// month is zero-based. Index 1 becomes "2", which is in neither list, so it takes the
		// leap-year branch.
		if (longMonths.contains(String.valueOf(month + 1))) {

			dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (shortMonths.contains(String.valueOf(month + 1))) {

			dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
		} else {

			// Gregorian leap rule: 1900 is divisible by 100 but not by 400, so it gets 28 days,
			// while 2000 is divisible by 400 and gets 29.
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)

				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			else

				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
		}

		int itemCount = dayWheel.getAdapter().getItemsCount();
		// getDay is the position plus 1. If day 31 was chosen (index 30) and the new range has 28
		// days, 31 > 28 selects index 27, the last day.
		int currentItem = getDay();
		if (currentItem > itemCount) {
			dayWheel.setCurrentItem(itemCount - 1);
		}
	}

	/**
	 * Replaces the day-id wheel's items with week labels for the month and clamps the selection
	 * the same way updateDayRange does.
	 */
	private void updateWeekWheel(int year, int month) {
		String[] showingLabels = buildWeekLabels(year, month);
		dayWheel.setAdapter(new ArrayWheelAdapter<>(showingLabels));
		int itemCount = dayWheel.getAdapter().getItemsCount();
		int currentItem = getDay();
		if (currentItem > itemCount) {
			dayWheel.setCurrentItem(itemCount - 1);
		}
	}

	/**
	 * 初始化时间设置
	 */
	public void initHourMinute(int hour, int second) {

		// The month and day wheels are looked up even though they are hidden, because the padding
		// is assigned to them below.
		monthWheel = (WheelView) view.findViewById(R.id.month);
		monthWheel.setVisibility(View.GONE);

		dayWheel = (WheelView) view.findViewById(R.id.day);
		dayWheel.setVisibility(View.GONE);

		// hour
		hourWheel = (WheelView) view.findViewById(R.id.hour);
		hourWheel.setCyclic(true);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		hourWheel.setLabel("时");
		hourWheel.setCurrentItem(hour);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setCyclic(true);
		secondWheel.setAdapter(new NumericWheelAdapter(0, 59));
		secondWheel.setLabel("分");
		secondWheel.setCurrentItem(second);

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;
	}

	/**
	 * 初始化时间间隔
	 */
	public void initHourDuration(int hour, int second) {

		// Same layout as initHourMinute, but hours run from 0 to 99 so the pair can hold a length
		// of time rather than a clock time.
		monthWheel = (WheelView) view.findViewById(R.id.month);
		monthWheel.setVisibility(View.GONE);

		dayWheel = (WheelView) view.findViewById(R.id.day);
		dayWheel.setVisibility(View.GONE);

		// hour
		hourWheel = (WheelView) view.findViewById(R.id.hour);
		hourWheel.setCyclic(true);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 99));
		hourWheel.setLabel("小时");
		hourWheel.setCurrentItem(hour);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setCyclic(true);
		secondWheel.setAdapter(new NumericWheelAdapter(0, 59));
		secondWheel.setLabel("分钟");
		secondWheel.setCurrentItem(second);
		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;
	}

	/**
	 * 年月周
	 */
	public void initYearMonthWeek(int fromItem, int monthItem) {

		// Year, month and week mode. The day-id wheel lists week labels, and getWeekLabel returns
		// the chosen one.
		yearWheel = (WheelView) view.findViewById(R.id.month);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		yearWheel.setLabel("年");
		yearWheel.setCurrentItem(fromItem - minYear);

		String[] longMonth = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] shortMonth = new String[] { "4", "6", "9", "11" };
		longMonths = Arrays.asList(longMonth);
		shortMonths = Arrays.asList(shortMonth);
		year = fromItem;

		// month
		monthWheel = (WheelView) view.findViewById(R.id.day);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		monthWheel.setCurrentItem(monthItem);

		// day
		dayWheel = (WheelView) view.findViewById(R.id.hour);
		dayWheel.setCyclic(true);

		// monthItem is zero-based and is passed to Calendar as is, since Calendar months also
		// start at 0.
		updateWeekWheel(fromItem, monthItem);
		dayWheel.setLabel("");
		dayWheel.setCurrentItem(0);

		// hour
		hourWheel = (WheelView) view.findViewById(R.id.second);
		hourWheel.setVisibleItems(8);

		// min
		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setVisibility(View.GONE);

		// month change listener
		WheelChangeListener monthWheelListener = new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {

				Log.e("skyline", "" + newSelectIndex);
				// Rebuilds the weeks for the month that was just chosen; no DateChangeListener
				// call is made for month changes in this mode.
				updateWeekWheel(year, newSelectIndex);
			}
		};
		monthWheel.addChangingListener(monthWheelListener);

		yearWheel.addChangingListener(new WheelChangeListener() {

			@Override
			public void onChanged(WheelView view, int oldSelectIndex, int newSelectIndex) {
				year = minYear + newSelectIndex;
				updateWeekWheel(year, getMonthIndex());

				if (listener != null) {
					// The day is reported as 1, because the day-id wheel holds week labels here.
					listener.onDateChanged(getYear(), getMonth(), 1, 0, 0);
				}

			}
		});

		// padding scaled to the screen height
		int padding = (screenHeight / 100) * 4;
		dayWheel.itemPadding = padding;
		monthWheel.itemPadding = padding;
		yearWheel.itemPadding = padding;
		hourWheel.itemPadding = padding;
		secondWheel.itemPadding = padding;

	}

	public int getYear() {
		// The subtraction and addition cancel out, so this returns the year field unchanged.
		return year - 1900 + 1900;

	}

	public int getMonth() {
		return monthWheel.getCurrentItem() + 1;
	}

	public int getDay() {
		return dayWheel.getCurrentItem() + 1;
	}

	public String getWeekLabel() {
		// The wheel position is used directly as an index into weekLabels; this matches week mode,
		// where the wheel holds the first entries of that array.
		return weekLabels[dayWheel.getCurrentItem()];
	}

	public int getDayNumber() {
		return dayWheel.getCurrentItem() + 1;
	}

	public String getQuarterLabel() {
		return quarterLabels[monthWheel.getCurrentItem()];
	}

	public int getMonthNumber() {
		return monthWheel.getCurrentItem() + 1;
	}

	public int getHour() {
		return hourWheel.getCurrentItem();
	}

	/**
	 * Returns the position of the wheel labelled 分 with range 0 to 59, which is the minute in
	 * initDateTime and initHourMinute.
	 */
	public int getSecond() {
		return secondWheel.getCurrentItem();
	}

	public int getMonthIndex() {
		return monthWheel.getCurrentItem();
	}

	public String getDateTimeText() {
		// Builds a date4j DateTime from the wheel values, with seconds and nanoseconds set to 0,
		// and formats it as year-month-day hour:minute.
		DateTime dateTime = new DateTime(getYear(), getMonth(), getDay(), getHour(), getSecond(), 0, 0);
		return dateTime.format("YYYY-MM-DD hh:mm");
	}

	public String getDateText() {
		DateTime dateTime = new DateTime(getYear(), getMonth(), getDay(), getHour(), getSecond(), 0, 0);
		return dateTime.format("YYYY-MM-DD");
	}

	public String getYearText() {
		// Only the year comes from the picker; month and day are fixed at 1 to give a complete
		// date to format.
		DateTime dateTime = new DateTime(getYear(), 1, 1, 0, 0, 0, 0);
		return dateTime.format("YYYY");
	}

	public DateChangeListener getListener() {
		return listener;
	}

	/**
	 * May be null; every callback checks for null before calling it.
	 */
	public void setListener(DateChangeListener listener) {
		this.listener = listener;
	}

	private String[] buildWeekLabels(int year, int month) {
		List<String> labels = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// first day, so a short month does not roll over into the next one
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month);

		// The number of weeks depends on the default locale's first day of the week, because
		// Calendar.getInstance() uses that locale. Each week index selects the matching entry of
		// weekLabels.
		int weeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

		for (int i = 0; i < weeks; i++) {
			labels.add(weekLabels[i]);
		}

		return labels.toArray(new String[labels.size()]);
	}

}
