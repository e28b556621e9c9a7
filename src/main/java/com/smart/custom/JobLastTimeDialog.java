/*
 * Collects a running total of minutes in a centered dialog and hands it to a listener on confirm.
 * The total starts from the constructor value. Each of six preset buttons adds its amount, and the
 * picker opened from the summary row replaces the total outright. Every change goes through
 * updateUsedText, so the summary always shows the current total. Cancel, back and outside taps
 * dismiss without calling the listener.
 */
package com.smart.custom;

import android.app.Activity;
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

public class JobLastTimeDialog extends Dialog
{
	private android.view.Window window = null;
	private OnDurationSelectedListener listener;
	private LinearLayout[] timeButtons = new LinearLayout[6];
	private LinearLayout allRoot;
	private TextView allText;
	private LinearLayout cancelButton;
	private LinearLayout confirmButton;
	private Activity ownerActivity;
	private Activity activity;
	/**
	 * Running total in minutes: presets add to it, the picker overwrites it, and confirm reports
	 * it.
	 */
	private int usedMinutes;

	public JobLastTimeDialog(Activity activity, int usedMinutes, OnDurationSelectedListener listener)
	{
		super(activity, R.style.dialog);

		ownerActivity = activity;
		// Must be set before setupWindow, because bindViews ends by rendering this value.
		this.usedMinutes = usedMinutes;
		this.listener = listener;

		setupWindow(activity);
	}

	private void setupWindow(Activity activity)
	{
		this.activity = activity;

		setContentView(R.layout.dialog_set_job_last_time);
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		window.setGravity(Gravity.CENTER);
		int width = CommonUtils.getScreenWidthMinusDp(activity, 0); // 获取屏幕宽度
		// Width is 90% of the screen width, and the height comes from the layout.
		params.width = (int) (width * 0.9f);

		window.setAttributes(params);

		bindViews();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private void bindViews()
	{
		allRoot = (LinearLayout) findViewById(R.id.set_job_last_all_root);
		allRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTimePicker();
			}
		});
		allText = (TextView) findViewById(R.id.set_job_last_all_text);

		cancelButton = (LinearLayout) findViewById(R.id.set_job_last_cancel_btn);
		confirmButton = (LinearLayout) findViewById(R.id.set_job_last_confirm_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});

		timeButtons[0] = (LinearLayout) findViewById(R.id.set_job_last_10_min);
		timeButtons[1] = (LinearLayout) findViewById(R.id.set_job_last_30_min);
		timeButtons[2] = (LinearLayout) findViewById(R.id.set_job_last_1_hour);
		timeButtons[3] = (LinearLayout) findViewById(R.id.set_job_last_2_hour);
		timeButtons[4] = (LinearLayout) findViewById(R.id.set_job_last_5_hour);
		timeButtons[5] = (LinearLayout) findViewById(R.id.set_job_last_8_hour);

		// Presets accumulate rather than replace, so tapping the 30-minute button twice on a total
		// of 0 gives 60. The index picks the amount, so the order of timeButtons above must match
		// the cases below.
		for (int i = 0; i < timeButtons.length; i++)
		{
			final int pos = i;
			timeButtons[pos].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (pos)
					{
						case 0:
						{
							usedMinutes += 10;
							break;
						}
						case 1:
						{
							usedMinutes += 30;
							break;
						}
						case 2:
						{
							usedMinutes += (1 * 60);
							break;
						}
						case 3:
						{
							usedMinutes += (2 * 60);
							break;
						}
						case 4:
						{
							usedMinutes += (5 * 60);
							break;
						}
						case 5:
						{
							usedMinutes += (8 * 60);
							break;
						}
					}

					updateUsedText();
				}
			});
		}

		// Shows the starting total before any tap.
		updateUsedText();
	}

	private void updateUsedText()
	{
		// Splits the total for display; for example 135 gives 2 hours and 15 minutes.
		int hours = usedMinutes / 60;
		int minutes = usedMinutes - (hours * 60);
		allText.setText("已用时：" + hours + "小时" + minutes + "分");
	}

	private void confirm()
	{
		// Dismisses first, then reports the total; with a null listener, confirm only closes the
		// dialog.
		dismiss();

		if (listener != null)
			listener.onSelected(usedMinutes);
	}

	private void showTimePicker()
	{
		final DateTimePicker picker = new DateTimePicker(ownerActivity);

		// Splits the total the same way as updateUsedText, and totals over 99 hours are clamped
		// below, so 6000 minutes (100 hours) starts the picker at 99:59.
		int hours = usedMinutes / 60;
		int minute = usedMinutes - (hours * 60);
		// the picker shows at most 99:59
		if (hours > 99)
		{
			hours = 99;
			minute = 59;
		}

		picker.initHourDuration(hours, minute);

		DialogUtils2.createTitledDialog(ownerActivity, "选择时长").setView(picker.getView()).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				int hour = picker.getHour();
				int minute = picker.getSecond();

				// Replaces the total with the picker's hour times 60 plus the value read from
				// getSecond; 2 and 15 give 135. Canceling the picker leaves the total unchanged.
				usedMinutes = hour * 60 + minute;

				updateUsedText();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}

		}).show();

	}

	public interface OnDurationSelectedListener
	{
		void onSelected(int minutes);
	}
}
