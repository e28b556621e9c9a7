/*
 * Lets the user pick a start time for a job from preset slots or a date-time picker, and reports
 * start and end strings in the form yyyy-MM-dd HH:mm. The constructor parses any given start and
 * end into calendars and then builds the layout. Each preset button carries its calendar as a view
 * tag, computed once while binding. Choosing a slot sets startCalendar and calls saveAndNotify,
 * which dismisses, derives the end from the previous duration or one hour, and reports. One option
 * clears the start instead, and the picker path refuses times earlier than now.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.custom.DatePick.DateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Serves as the shared click handler for the preset buttons that pick the calendar stored in their
 * tag.
 */
public class JobTimeDialog extends Dialog implements View.OnClickListener
{
	private android.view.Window window = null;
	/**
	 * Twelve preset buttons; the option number passed to bindTimeOption is the array index plus
	 * one.
	 */
	private LinearLayout[] timeButtons = new LinearLayout[12];
	private OnTimeRangeResultListener listener;
	private String title = "";
	private String startTime = "";
	private String lastValue = "";

	/**
	 * A null or blank start or end leaves the matching calendar null, and so does a string that
	 * fails to parse, after its stack trace is printed. The raw strings are kept as given, so
	 * saveAndNotify still sees them.
	 */
	public JobTimeDialog(Activity activity, String title, String startTime, String endTime, String lastValue, OnTimeRangeResultListener listener)
	{
		super(activity, R.style.dialog);

		this.title = title;
		this.startTime = startTime;
		// endTime is declared further down, but its "" initializer runs before this constructor
		// body like every field initializer, so this assignment is not overwritten.
		this.endTime = endTime;
		this.lastValue = lastValue;
		this.listener = listener;

		GregorianCalendar c = null;

		if (this.startTime == null || this.startTime.equals(""))
			startCalendar = null;
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			try
			{
				Date startDate = formatter.parse(this.startTime);
				c = new GregorianCalendar();
				c.setTime(startDate);
				startCalendar = c;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		if (this.endTime == null || this.endTime.equals(""))
			endCalendar = null;
		else
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			try
			{
				Date startDate = formatter.parse(this.endTime);
				c = new GregorianCalendar();
				c.setTime(startDate);
				endCalendar = c;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		setupWindow(activity);
	}

	private String remark = "";
	private Activity activity;

	/**
	 * Start chosen so far; null means no start, which makes saveAndNotify report an empty start.
	 */
	private GregorianCalendar startCalendar;
	private GregorianCalendar endCalendar;
	private LinearLayout timeRoot;
	/**
	 * Slot labels that bindTimeOption appends a weekday name to.
	 */
	private TextView[] dayTexts = new TextView[7];
	private TextView timeText;

	private void setupWindow(Activity activity)
	{
		this.activity = activity;

		setContentView(R.layout.dialog_set_job_start);
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		window.setGravity(Gravity.CENTER);
		int width = CommonUtils.getScreenWidthMinusDp(activity, 0); // 获取屏幕宽度
		params.width = (int) (width * 0.9f);

		window.setAttributes(params);

		bindViews();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private String endTime = "";

	private void bindViews()
	{
		timeRoot = (LinearLayout) findViewById(R.id.set_job_time_root);
		timeRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCustomPicker();
			}
		});

		dayTexts[0] = (TextView) findViewById(R.id.today_text);
		dayTexts[1] = (TextView) findViewById(R.id.tomorrow_morning_text);
		dayTexts[2] = (TextView) findViewById(R.id.tomorrow_afternoon_text);
		dayTexts[3] = (TextView) findViewById(R.id.tomorrow_evening_text);
		dayTexts[4] = (TextView) findViewById(R.id.dayafter_morning_text);
		dayTexts[5] = (TextView) findViewById(R.id.dayafter_afternoon_text);
		dayTexts[6] = (TextView) findViewById(R.id.dayafter_evening_text);

		// dayTexts must be filled before these calls, because bindTimeOption writes weekday names
		// into them.
		timeButtons[0] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
		bindTimeOption(timeButtons[0], 1);

		timeButtons[1] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
		bindTimeOption(timeButtons[1], 2);

		timeButtons[2] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
		bindTimeOption(timeButtons[2], 3);

		timeButtons[3] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
		bindTimeOption(timeButtons[3], 4);

		timeButtons[4] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
		bindTimeOption(timeButtons[4], 5);

		timeButtons[5] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
		bindTimeOption(timeButtons[5], 6);

		timeButtons[6] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
		bindTimeOption(timeButtons[6], 7);

		timeButtons[7] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
		bindTimeOption(timeButtons[7], 8);

		timeButtons[8] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
		bindTimeOption(timeButtons[8], 9);

		timeButtons[9] = (LinearLayout) findViewById(R.id.set_job_time_btn10);
		bindTimeOption(timeButtons[9], 10);

		timeButtons[10] = (LinearLayout) findViewById(R.id.set_job_time_btn11);
		bindTimeOption(timeButtons[10], 11);

		timeButtons[11] = (LinearLayout) findViewById(R.id.set_job_time_btn12);
		bindTimeOption(timeButtons[11], 12);

		timeText = (TextView) findViewById(R.id.set_job_time_text);
	}

	/**
	 * Attaches a click action and a calendar tag to one preset. Tags are computed here, when the
	 * dialog is built, so a dialog left open keeps the times it was built with. Option 3 clears
	 * the start, and most other options route clicks to onClick, which reads the tag.
	 */
	private void bindTimeOption(LinearLayout imageButton, int optionIndex)
	{
		if (optionIndex == 3)
		{
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startCalendar = null;
					saveAndNotify();
				}
			});
		}
		else
		{
			GregorianCalendar c;
			// Set before the switch so that a case can replace it; option 2 does that once its
			// slot has passed.
			imageButton.setOnClickListener(this);

			switch (optionIndex)
			{
				case 2:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					int h = c.get(Calendar.HOUR_OF_DAY);
					// Today at 14:00 while the current hour is before 14; for example, at 10:25
					// the tag becomes today 14:00. From 14:00 on, the button only shows a
					// past-time toast.
					if (h < 14)
					{
						h = 14;
						c.set(Calendar.HOUR_OF_DAY, h);
						imageButton.setTag(c);
						break;
					}
					else
					{
						imageButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								CommonUtils.showToast("不能设置为过去的时间", 10);
							}
						});

					}

					// Reached only in the late branch: it labels dayTexts[0] with today's weekday
					// and tags the current hour with minutes zeroed.
					int field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[0]);
					imageButton.setTag(c);

					break;
				case 4:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					// The day is added before the hour is set, and the add rolls month and year
					// over, so the last day of a month gives the first of the next. Seconds keep
					// their current values, but only minutes reach the formatted output.
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.HOUR_OF_DAY, 9);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[1]);

					break;
				case 5:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.HOUR_OF_DAY, 14);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[2]);

					break;
				case 6:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.HOUR_OF_DAY, 20);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[3]);

					break;
				// Same pattern two days ahead, at 9, 14 and 20 o'clock for options 7 to 9.
				case 7:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 2);
					c.set(Calendar.HOUR_OF_DAY, 9);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[4]);
					break;
				case 8:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 2);
					c.set(Calendar.HOUR_OF_DAY, 14);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[5]);

					break;
				case 9:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.DAY_OF_MONTH, 2);
					c.set(Calendar.HOUR_OF_DAY, 20);
					imageButton.setTag(c);

					field = c.get(Calendar.DAY_OF_WEEK);
					appendWeekday(field, dayTexts[6]);

					break;
				case 10:
				case 11:
				case 12:
					c = new GregorianCalendar();
					c.set(Calendar.MINUTE, 0);
					String day = "";
					String periodName = "";

					TextView tv = null;
					if (optionIndex == 10)
					{
						c.set(Calendar.HOUR_OF_DAY, 9);
						periodName = periodName + "上午";
						tv = (TextView) imageButton.findViewById(R.id.set_job_time_text10);
					}
					else if (optionIndex == 11)
					{
						c.set(Calendar.HOUR_OF_DAY, 14);
						periodName = periodName + "中午";

						tv = (TextView) imageButton.findViewById(R.id.set_job_time_text11);
					}
					else if (optionIndex == 12)
					{
						c.set(Calendar.HOUR_OF_DAY, 20);
						periodName = periodName + "下午";

						tv = (TextView) imageButton.findViewById(R.id.set_job_time_text12);
					}

					// Moves the date by weekday, keeping the hour set above. Monday or Tuesday go
					// to the Friday of the same week, so a Tuesday becomes three days later.
					// Wednesday to Friday add one week and then go to that week's Monday, and
					// Saturday and Sunday add one week and then go to that week's Friday.
					int dayofweek = c.get(Calendar.DAY_OF_WEEK);
					if (dayofweek == Calendar.MONDAY || dayofweek == Calendar.TUESDAY)
					{
						c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
						day = "星期五";
					}
					else if (dayofweek >= Calendar.WEDNESDAY && dayofweek <= Calendar.FRIDAY)
					{
						c.add(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
						c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						day = "下星期一";

					}
					else
					{
						c.add(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
						c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
						day = "下星期五";
					}

					imageButton.setTag(c);

					// tv is assigned in each of the three branches above, so it is non-null for
					// options 10 to 12.
					tv.setText(day);
					break;
				default:
					// any other option is tagged with the current time
					c = new GregorianCalendar();
					// Only option 1 reaches here. Its minutes and seconds are not zeroed, so it
					// carries the time at which the dialog was built.
					imageButton.setTag(c);
					break;
			}
		}
	}

	/**
	 * Appends a space and the weekday name to whatever the label already shows, so each call on
	 * one label adds another name. The cast needs the label's current text to be a plain String.
	 */
	private void appendWeekday(int dayofweek, TextView textView)
	{
		String txt = (String) textView.getText();
		switch (dayofweek)
		{
			case Calendar.SUNDAY:
				textView.setText(txt + " 星期天");
				break;
			case Calendar.MONDAY:
				textView.setText(txt + " 星期一");
				break;
			case Calendar.TUESDAY:
				textView.setText(txt + " 星期二");
				break;
			case Calendar.WEDNESDAY:
				textView.setText(txt + " 星期三");
				break;
			case Calendar.THURSDAY:
				textView.setText(txt + " 星期四");
				break;
			case Calendar.FRIDAY:
				textView.setText(txt + " 星期五");
				break;
			case Calendar.SATURDAY:
				textView.setText(txt + " 星期六");
				break;
		}

	}

	@Override
	public void onClick(View v)
	{
		// Only buttons whose click listener is this dialog arrive here, and a button without a tag
		// is ignored.
		GregorianCalendar t = (GregorianCalendar) v.getTag();
		if (t != null)
		{
			startCalendar = t;
			saveAndNotify();
		}

	}

	/**
	 * Closes the dialog, then updates startTime and endTime and reports them with ok always true.
	 */
	private void saveAndNotify()
	{
		dismiss();

		if (startCalendar != null)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			// One hour is the default duration when either previous string is missing; a 14:00
			// start gets 15:00.
			if (endTime == null || endTime.equals("") || startTime == null || startTime.equals(""))
			{
				GregorianCalendar date1 = new GregorianCalendar();
				date1.setTime(startCalendar.getTime());

				date1.add(Calendar.HOUR, 1);
				endTime = formatter.format(date1.getTime());
			}
			else
			{
				// keep the previous duration for the new start time
				try
				{
					Date d1 = formatter.parse(startTime);
					Date d2 = formatter.parse(endTime);
					long timeDiff = d2.getTime() - d1.getTime();
					// Duration is truncated to whole minutes. For example, an old range of 08:00
					// to 09:30 is 90 minutes, so a new 14:00 start ends at 15:30. A parse failure
					// sets the end to one hour after the start.
					int minutesDiff = (int) (timeDiff / (1000 * 60));

					GregorianCalendar date1 = new GregorianCalendar();
					date1.setTime(startCalendar.getTime());
					date1.add(Calendar.MINUTE, minutesDiff);

					endTime = formatter.format(date1.getTime());
				}
				catch (Exception e)
				{
					GregorianCalendar date1 = new GregorianCalendar();
					date1.setTime(startCalendar.getTime());
					date1.add(Calendar.HOUR, 1);
					endTime = formatter.format(date1.getTime());
				}
			}

			// startTime is overwritten only after the end is derived, because the duration step
			// parses the previous startTime.
			startTime = formatter.format(startCalendar.getTime());
		}
		else
		{
			// Clearing the start leaves endTime as it was, so the listener gets an empty start
			// with the old end.
			startTime = "";
		}

		if (listener != null)
			listener.onResult(true, startTime, endTime);
	}

	private void showCustomPicker()
	{
		int year, month, day, hour, minute;

		// With no start yet, the picker opens one hour from now; 09:40 becomes 10:40, and a time
		// after 23:00 rolls into the next day.
		if (startCalendar == null)
		{
			GregorianCalendar now = new GregorianCalendar();
			now.add(GregorianCalendar.HOUR_OF_DAY, 1);

			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH) + 1;
			day = now.get(Calendar.DAY_OF_MONTH);
			hour = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
		}
		else
		{
			year = startCalendar.get(Calendar.YEAR);
			month = startCalendar.get(Calendar.MONTH) + 1;
			day = startCalendar.get(Calendar.DAY_OF_MONTH);
			hour = startCalendar.get(Calendar.HOUR_OF_DAY);
			minute = startCalendar.get(Calendar.MINUTE);
		}

		final DateTimePicker picker = new DateTimePicker(activity);
		// Calendar months count from zero, so the one-based month is shifted back here; the
		// positive button likewise subtracts one from getMonth.
		picker.initDateTime(year, month - 1, day, hour, minute);

		AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "选择时间").setView(picker.getView()).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				int m = picker.getMonth();
				int d = picker.getDay();
				int h = picker.getHour();
				int s = picker.getSecond();
				int y = picker.getYear();

				GregorianCalendar now = new GregorianCalendar();
				// The value from getSecond fills the minute field, and seconds are zero. A time
				// earlier than now only shows a toast and leaves startCalendar unchanged, while
				// now or later is taken.
				GregorianCalendar selected = new GregorianCalendar(y, m - 1, d, h, s);

				if (selected.compareTo(now) == -1)
				{
					CommonUtils.showToast("不能设置为过去的时间", 10);
				}
				else
				{
					startCalendar = selected;
					saveAndNotify();
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}

		}).show();

		// The title follows the picker: it is set once after show and again on every change. The
		// listener is attached after show, so it only sees later changes.
		picker.setListener(new DateTimePicker.DateChangeListener()
		{
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute)
			{
				dialog.setTitle(picker.getDateTimeText());
			}
		});
		dialog.setTitle(picker.getDateTimeText());
	}

	public interface OnTimeRangeResultListener
	{
		void onResult(boolean ok, String startTime, String endTime);
	}

}
