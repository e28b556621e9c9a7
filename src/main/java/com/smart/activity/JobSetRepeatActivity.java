/*
 * Lets the user choose how a job repeats and when the repetition ends, then either hands the
 * choice back to the caller or saves it to the server first. onCreate reads the job id, cycle type
 * and end timestamp from the launching Intent, wires the two setting rows and the title-bar
 * buttons, then draws the labels. The type and end-date dialogs change cycleType and
 * cycleEndCalendar and redraw the labels. On save, an empty job id returns the result at once;
 * otherwise a CycleRequest is sent and the result is returned only after the server reports
 * success. End values going in and out use the full date-time pattern, while the label shows only
 * the date.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.RepeatSelectDialog;
import com.smart.request.CycleRequest;
import com.smart.request.RequestCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JobSetRepeatActivity  extends GroupsBaseActivity{
	
	private RelativeLayout repeatTypeRoot;
	private TextView repeatTypeText;
	private RelativeLayout repeatEndRoot;
	private TextView repeatEndText;
	
	private String jobId = "";
	private String cycleType = "";
	private String cycleEndText = ""; //格式:yyyy-MM-dd HH:mm:ss
	/**
	 * Null means the job has no end date and repeats forever; it is set from the Intent or the
	 * date picker, and cleared when "forever" is chosen or repetition is turned off.
	 */
	private GregorianCalendar cycleEndCalendar = null;
	
	private SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_set_repeat);
		
		loadIntentExtras();
		
		initViews();
		
		refreshLabels();
	}

	@Override
	public void onUserChanged(boolean changeProfile) {
		
	}

	private void loadIntentExtras() {
		
		jobId = this.getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		if( jobId == null )
			jobId = "";
		
		cycleType = this.getIntent().getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
		if (cycleType == null)
			cycleType = "";
		
		cycleEndText = this.getIntent().getStringExtra("INTENT_JOB_CYCLE_END_KEY");
		if (cycleEndText == null)
			cycleEndText = "";
		
		// Text that does not match the full date-time pattern, such as a date without its time
		// part, leaves the calendar null, so the job is shown and returned as repeating forever.
		if (!cycleEndText.equals("")) {
			try {
				Date date = dateTimeFormat.parse(cycleEndText);
				cycleEndCalendar = new GregorianCalendar();
				cycleEndCalendar.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
				cycleEndCalendar = null;
			}
		}
	}
	
	private void initViews()
	{
		repeatTypeRoot = (RelativeLayout)findViewById(R.id.repeat_type_root);
		repeatTypeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the repeat-type chooser.
				restoreConnection();
			}
		});
		repeatTypeText = (TextView)findViewById(R.id.repeat_type_text);
		
		
		repeatEndRoot = (RelativeLayout)findViewById(R.id.repeat_end_root);
		repeatEndRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndDialog();
			}
		});
		repeatEndText = (TextView)findViewById(R.id.repeat_end_text);
		
		
		LinearLayout backLayout = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		backLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				JobSetRepeatActivity.this.finish();
			}
		});
		
		TextView backText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		backText.setText("循环设置");
		
		LinearLayout saveLayout = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		saveLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without a job id there is nothing to update on the server, so the choice goes
				// straight back to the caller.
				if( jobId.equals("") )
					returnResult();
				else
					saveJob();
			}
		});		
		
		TextView saveText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
		saveText.setText("保存");
		
	}
	
	/**
	 * Always reports RESULT_OK and closes; an absent end date is sent as an empty string rather
	 * than being omitted.
	 */
	private void returnResult()
	{
		Intent intent = new Intent();
		intent.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycleType);
		if( cycleEndCalendar == null )
			intent.putExtra("INTENT_JOB_CYCLE_END_KEY", "");
		else
		{
			String endDate = dateTimeFormat.format(cycleEndCalendar.getTime());
			intent.putExtra("INTENT_JOB_CYCLE_END_KEY", endDate);
		}
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	private void saveJob()
	{
		String cycleEnd;
		if( cycleEndCalendar == null )
			cycleEnd = "";
		else
			cycleEnd = dateTimeFormat.format(cycleEndCalendar.getTime());
		
		CycleRequest request = new CycleRequest(jobId, cycleType, cycleEnd);
		request.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				showSubmitProgress();
			}
			
			@Override
			public void onComplete(BaseContent content) {
				dismissProgress();	
				
				// Only success returns the result; on failure the screen stays open so the user
				// can try saving again.
				if( CommonUtils.checkResponseSuccess(content, JobSetRepeatActivity.this, false) )
				{
					CommonUtils.showToast("修改成功", 10);
					returnResult();
				}
				else
					CommonUtils.showToast("修改失败", 10);
			}
		});
		request.execute2();
	}
	
	/**
	 * An unknown non-empty type matches no branch and leaves the previous type label unchanged.
	 */
	private void refreshLabels()
	{
		String type = cycleType;
		
		// With no repetition the end label is blanked whatever cycleEndCalendar holds.
		if (type.equals(""))
		{
			repeatTypeText.setText("不循环");
			repeatEndText.setText("");
		}
		else
		{
			if( type.equals("every_day") )
				repeatTypeText.setText("每天");
			else if( type.equals("every_workday") )
				repeatTypeText.setText("工作日(周一到周五)");
			else if( type.equals("every_week") )
				repeatTypeText.setText("每周");
			else if( type.equals("every_month") )
				repeatTypeText.setText("每月");
			else if( type.equals("every_year") )
				repeatTypeText.setText("每年");
			
			if( cycleEndCalendar == null )
				repeatEndText.setText("永久循环");
			else
			{
				String dateText = dateFormat.format(cycleEndCalendar.getTime());
				repeatEndText.setText(dateText);
			}
		}
	}
	
	/**
	 * Maps the current type to a dialog index, 0 to 4, with 5 for none or unknown; the click
	 * handler maps the index back with the same table, so both must keep the same order.
	 */
	public void restoreConnection() {		
		String nowType = cycleType;
		int index = 5;
		if (nowType.equals("every_day"))
			index = 0;
		else if (nowType.equals("every_workday"))
			index = 1;
		else if (nowType.equals("every_week"))
			index = 2;
		else if (nowType.equals("every_month"))
			index = 3;
		else if (nowType.equals("every_year"))
			index = 4;
		
		new RepeatSelectDialog(this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newType = "";
				if(which == 0)
					newType = "every_day";
				else if (which == 1)
					newType = "every_workday";
				else if (which == 2)
					newType = "every_week";
				else if (which == 3)
					newType = "every_month";
				else if (which == 4)
					newType = "every_year";
				else if (which == 5)
					newType = "";
				
				// Picking the type already set does nothing, so no redraw happens.
				if( newType.equals(cycleType) )
					return;
				
				cycleType = newType;
				// Turning repetition off drops the end date so a stale date is not returned or
				// saved later.
				if (cycleType.equals(""))
					cycleEndCalendar = null;
				refreshLabels();
			}
		}).showWithRepeat(index);
	}
	
	private void showEndDialog()
	{
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		list.add("永久循环");
		list.add("设置循环截止日期");
		list.add("取消");
		
		// Choices are matched by their text, so the labels here and in the comparisons below must
		// stay identical; the third item matches neither branch and only closes the dialog.
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		
		AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(this, "");
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence str = items[which];
				
				if( str.equals("永久循环") )
				{
					cycleEndCalendar = null;
					repeatEndText.setText("永久循环");
				}
				else if( str.equals("设置循环截止日期") )
				{
					showDatePickDialog();
				}
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showDatePickDialog()
	{
		final DateTimePicker picker = new DateTimePicker(this);
		
		int dateYear;
		int dateMonth;
		int dateDay;
		
		// The picker opens on the current end date, or on today when none is set.
		GregorianCalendar tmpCal = cycleEndCalendar;
		if( tmpCal == null )
		{
			tmpCal = new GregorianCalendar();
			dateYear = tmpCal.get(Calendar.YEAR);
			dateMonth = tmpCal.get(Calendar.MONTH) + 1;
			dateDay = tmpCal.get(Calendar.DAY_OF_MONTH);
			
		}
		else
		{
			dateYear = tmpCal.get(Calendar.YEAR);
			dateMonth = tmpCal.get(Calendar.MONTH) + 1;
			dateDay = tmpCal.get(Calendar.DAY_OF_MONTH);			
		}
		
		// Adding one to Calendar's zero-based month and subtracting it here cancels out, so
		// initDate receives a zero-based month.
		picker.initDate(dateYear, dateMonth - 1, dateDay);
		
		AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(this, "选择时间");
		dialogBuilder.setView(picker.getView()).setPositiveButton("确定",  new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) 
				{
					int year = picker.getYear();
					int month = picker.getMonth();
					int dayOfMonth = picker.getDay();
					
					
					GregorianCalendar now = new GregorianCalendar();
					// Builds midnight at the start of the chosen day; the handler subtracts one
					// from getMonth, treating the picker's month as one-based.
					GregorianCalendar chooseDate = new GregorianCalendar(year, month - 1, dayOfMonth, 0, 0);
					
					
					// Because now carries the current time, today at midnight is already earlier:
					// at 09:30, picking today gives 00:00 < 09:30 and is rejected, so the earliest
					// accepted end date is tomorrow.
					if( chooseDate.compareTo(now) == -1 )
						CommonUtils.showToast("请设置为以后的时间", 10);
					else
					{
						cycleEndCalendar = chooseDate;
						String dateText = dateFormat.format(cycleEndCalendar.getTime());
						repeatEndText.setText(dateText);
					}
				}
		})
		.setNegativeButton("取消",  new DialogInterface.OnClickListener() {					
			// Cancel only closes the dialog, leaving the end date as it was.
			public void onClick(DialogInterface dialog, int which)
			{
			}
		})
		.show();
	}
}
