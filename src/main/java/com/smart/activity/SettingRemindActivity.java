/*
 * Shows and edits the user's reminder preferences: a daily-task reminder switch kept in sync with
 * the server, a daily-task reminder time stored locally, and entries to two sound screens.
 * onCreate binds the views in initViews, then paints the switch and the time through
 * refreshDayJobState. Tapping the switch starts SaveRemindTask, which posts all three notice
 * flags. Only on a successful response does it copy them into currentUser, save the session and
 * repaint. The reminder time lives in the user-scoped string DAY_JOB_NOTICE_KEY; the picker dialog
 * writes it and refreshDayJobState reads it back.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import hirondelle.date4j.DateTime;

public class SettingRemindActivity extends GroupsBaseActivity{
	private LinearLayout titlebarLeftBtn;
	private TextView titlebarLeftText;
	
	private RelativeLayout dayJobTimeRoot;
	private ImageView dayJobImg;
	private TextView dayJobTimeText;
	
	private RelativeLayout soundRoot;
	private RelativeLayout silentRoot;
	private TextView silentText;
	
	/**
	 * 当前用户变更
	 */
	@Override
	public void onUserChanged(boolean resetApp){
		// On a user change only the mute countdown label is recomputed; the switch image and the
		// reminder time are left as they were.
		restoreConnection();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_remind);
		initViews();
		refreshDayJobState();
	}
	
	private void initViews(){
		titlebarLeftBtn=(LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titlebarLeftText=(TextView)findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("提醒设置");
		
		dayJobImg=(ImageView)findViewById(R.id.setting_day_job_img);
		dayJobImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag: "1" becomes "0" and any other value becomes "1". The other two
				// flags are resent unchanged because the server call takes all three. currentUser
				// is not touched until the server accepts the change.
				String todayTodo=currentUser.getNotice_today_todo().equals("1")?"0":"1";
				saveRemindSettings(todayTodo, currentUser.getNotice_write_status(), currentUser.getNotice_watch_analysis());
			}
		});
		
		dayJobTimeRoot=(RelativeLayout)findViewById(R.id.setting_day_job_time_root);
		dayJobTimeRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		
		dayJobTimeText=(TextView)findViewById(R.id.setting_day_job_time_text);
		silentRoot=(RelativeLayout)findViewById(R.id.setting_silent_root);
		silentRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSoundSetting(SettingRemindActivity.this);
			}
		});
		
		silentText=(TextView)findViewById(R.id.setting_silent_text);
		
		soundRoot=(RelativeLayout)findViewById(R.id.setting_sound_root);
		soundRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startNotificationSoundSetting(SettingRemindActivity.this);
			}
		});
		
	}
	public void restoreConnection(){
		//刷新通知音状态
		long duration=AppSettings.getNotificationSoundOffRemaining();
		// Converts the remaining mute time from milliseconds to whole minutes, then to hours and
		// leftover minutes. For example, 5,400,000 ms gives 90 min, so hours 1 and mins 30, and
		// the label reads 已设置静音至1小时30分钟后. A remaining time under one minute (e.g. 59,999 ms) or a
		// non-positive one ends as 0 and 0, which hides the label.
		int totalMin=0;
		int hours=0;
		int mins=0;
		if(duration>0){
			totalMin=(int)((duration/1000)/60);//关闭通知音倒计时分钟数
			hours=totalMin/60;
			mins=totalMin-hours*60;
		}
		if(hours==0&&mins==0){
			silentText.setVisibility(View.GONE);
		}else{
			silentText.setVisibility(View.VISIBLE);
			StringBuilder sb=new StringBuilder();
			sb.append("已设置静音至");
			if(hours>0)
				sb.append(hours+"小时");
			if(mins>0)
				sb.append(mins+"分钟");
			sb.append("后");
			silentText.setText(sb.toString());
		}
	}

	private void saveRemindSettings(String todayTodo,String writeStatus,String watchAnalysis){
		// The toggled values wait inside the task until the response arrives. The non-cancelable
		// dialog from onPreExecute stays up while the request runs.
		SaveRemindTask task=new SaveRemindTask(todayTodo,writeStatus,watchAnalysis);
		task.executeOnExecutor(BaseRequest.executor);
	}
	
	/**
	 * Posts the three notice flags off the main thread and applies them locally only after the
	 * server confirms. The field result carries the raw response from doInBackground to
	 * showResult.
	 */
	public class SaveRemindTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog progressDialog;
		private String todayTodo,writeStatus,watchAnalysis;
		private BaseContent result;
		public SaveRemindTask(String todayTodo,String writeStatus,String watchAnalysis){
			this.todayTodo=todayTodo;
			this.writeStatus=writeStatus;
			this.watchAnalysis=watchAnalysis;
		}
		@Override
		protected Void doInBackground(Void... params) {
			result=ServerApi.submitCommonNoticeSetting(currentUser.getId(),currentUser.getToken(), 
					todayTodo,writeStatus,watchAnalysis);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showResult(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=DialogUtils.createTitledDialog(SettingRemindActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		protected void showResult(Void result){
			progressDialog.cancel();
			// The Void argument carries nothing; success is judged from the BaseContent field
			// this.result set in doInBackground. On failure currentUser keeps its old flags, so
			// the switch image does not change.
			boolean success=CommonUtils.checkResponseSuccess(this.result, SettingRemindActivity.this,false);
			if(success){
				currentUser.setNotice_today_todo(todayTodo);
				currentUser.setNotice_watch_analysis(watchAnalysis);
				currentUser.setNotice_write_status(writeStatus);
				// Saves the updated session user, then repaints the switch image from the new
				// currentUser values.
				UserSession.refreshSavedUser(SettingRemindActivity.this);
				refreshDayJobState();
				CommonUtils.showToast("设置成功", 10);
			}else{
				CommonUtils.showToast("设置失败", 10);
			}
		}
	}
	
	/**
	 * 刷新每日任务状态
	 */
	private void refreshDayJobState(){
		// The switch image follows currentUser, so it changes only after SaveRemindTask succeeds.
		if(currentUser.getNotice_today_todo().equals("1")){
			dayJobImg.setImageResource(R.drawable.android_button_enable);
		}else{
			dayJobImg.setImageResource(R.drawable.android_button_disable);
		}
		// Parses the stored time with date4j DateTime and shows hours and minutes. When the stored
		// string is empty, the label falls back to 08:00.
		String timeString = AppSettings.getUserScopedString("DAY_JOB_NOTICE_KEY");
		if(!timeString.equals("")){
			DateTime dateTime=new DateTime(timeString);
			String timeStr=dateTime.format("hh:mm");
			dayJobTimeText.setText(timeStr);
		}else{
			dayJobTimeText.setText("08:00");
		}
	}
	
	/**
	 * 显示时间选择
	 */
	private void showTimePicker(){
		// Starts the picker at 8:00, matching the label's fallback, unless a time is stored, in
		// which case its hour and minute are used.
		int hour=8;
		int minute=0;
		String timeString = AppSettings.getUserScopedString("DAY_JOB_NOTICE_KEY");
		if(!timeString.equals("")){
			DateTime dateTime=new DateTime(timeString);
			hour=dateTime.getHour();
			minute=dateTime.getMinute();
		}
		final DateTimePicker picker=new DateTimePicker(this);
		picker.initHourMinute(hour, minute);
		DialogUtils2.createTitledDialog(this, "选择时间").setView(picker.getView())   
		.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//保存时间
				int hour,mintue;
				hour=picker.getHour();
				mintue=picker.getSecond();
				// Stores a time-only value formatted hh:mm:ss, which refreshDayJobState and this
				// method both parse back with new DateTime. The label is then repainted from
				// storage, not from the picker.
				DateTime date=DateTime.forTimeOnly(hour, mintue, 0, 0);
				String dateTimeString=date.format("hh:mm:ss");
				AppSettings.putUserScopedString("DAY_JOB_NOTICE_KEY", dateTimeString);
				//刷新状态
				refreshDayJobState();
			}
		})   
		.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})   
		.show();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
