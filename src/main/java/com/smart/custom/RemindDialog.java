/*
 * Offers nine reminder lead times as buttons and reports the chosen one as a minute string, or
 * NO_REMIND_VALUE when the root view itself is tapped. Each button's tag holds its string from
 * minuteOptions, and its click dismisses the dialog and passes that tag to the listener. After
 * binding, the first entry of the given list is highlighted if it matches an option.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class RemindDialog extends Dialog
{
	/**
	 * Value passed to the listener in place of a minute count.
	 */
	public static final String NO_REMIND_VALUE = "NO_REMIND";

	private android.view.Window window = null;
	private LinearLayout[] timeButtons = new LinearLayout[9];
	private OnRemindSelectedListener listener;
	private String jobId = "";
	private String jobName = "";
	private LinearLayout root;

	public RemindDialog(Activity activity, String jobId, String jobName, ArrayList<String> selectedValues, OnRemindSelectedListener listener)
	{
		super(activity, R.style.dialog);

		this.activity = activity;
		this.jobId = jobId;
		this.jobName = jobName;
		// Stored before setupWindow, which highlights from this list.
		this.selectedValues = selectedValues;
		this.listener = listener;

		setupWindow(activity);
	}

	// 分钟数组
	private String[] minuteOptions = new String[] { "5", "15", "30", "60", "120", "240", "1440", "2880", "4320" };
	private Activity activity;
	private ArrayList<String> selectedValues;

	private void setupWindow(Activity activity)
	{
		this.activity = activity;

		setContentView(R.layout.dialog_set_job_remind);
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		window.setGravity(Gravity.CENTER);
		int width = CommonUtils.getScreenWidthMinusDp(activity, 0); // 获取屏幕宽度
		params.width = (int) (width * 0.9f);

		window.setAttributes(params);

		bindViews();

		// Runs after bindViews because highlighting indexes into timeButtons.
		selectInitial(selectedValues);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	private void bindViews()
	{
		timeButtons[0] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
		bindOption(timeButtons[0], 0);

		timeButtons[1] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
		bindOption(timeButtons[1], 1);

		timeButtons[2] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
		bindOption(timeButtons[2], 2);

		timeButtons[3] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
		bindOption(timeButtons[3], 3);

		timeButtons[4] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
		bindOption(timeButtons[4], 4);

		timeButtons[5] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
		bindOption(timeButtons[5], 5);

		timeButtons[6] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
		bindOption(timeButtons[6], 6);

		timeButtons[7] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
		bindOption(timeButtons[7], 7);

		timeButtons[8] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
		bindOption(timeButtons[8], 8);

		root = (LinearLayout) findViewById(R.id.set_job_time_root);
		root.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissWithResult(NO_REMIND_VALUE);
			}
		});
	}

	/**
	 * Always dismisses first; with a null listener the choice is dropped.
	 */
	private void dismissWithResult(String result)
	{
		dismiss();

		if (listener != null)
			listener.onSelected(result);
	}

	/**
	 * Uses an exact string match, so "60" matches but "060" does not; a null or unknown value
	 * returns -1.
	 */
	private int indexOfOption(String minute)
	{
		int index = -1;
		for (int i = 0; i < this.minuteOptions.length; i++)
		{
			if (minuteOptions[i].equals(minute))
			{
				return i;
			}
		}

		return index;
	}

	// only the first value is highlighted
	private void selectInitial(ArrayList<String> selectedValues2)
	{
		// A null or empty list highlights nothing, and a value that is not among the options is
		// skipped.
		if (selectedValues2 == null)
			return;

		if (selectedValues2.size() == 0)
			return;

		int index = indexOfOption(selectedValues2.get(0));
		if (index != -1)
		{
			highlight(timeButtons[index], true);
		}
	}

	private void bindOption(LinearLayout imageButton, int optionIndex)
	{
		imageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String value = (String) v.getTag();
				dismissWithResult(value);
			}
		});
		// Tags come from minuteOptions by index, so button n gets the n-th entry; index 6 gets
		// 1440, which is one day in minutes.
		imageButton.setTag(minuteOptions[optionIndex]);
	}

	private void highlight(View imageButton, boolean select)
	{
		// selectInitial always passes true; false restores a white background.
		if (select)
		{
			imageButton.setBackgroundResource(R.drawable.groups_cell_select_bg);
		}
		else
		{
			imageButton.setBackgroundColor(Color.WHITE);
		}
	}

	public interface OnRemindSelectedListener
	{
		void onSelected(String minutes);
	}
}
