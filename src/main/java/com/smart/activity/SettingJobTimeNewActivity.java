/*
 * Lets the user view and change a task's start time, end time, duration and reminders, then hands
 * the chosen values back to the calling screen. For a server task (isNetJob), JobDetailLoadTask
 * first fetches the details and permissions and only then calls initData; otherwise the values
 * come from the launching Intent. initData snapshots the values into the original* fields, binds
 * the views and renders them through suspendConnection and restoreConnection. Each picker dialog
 * writes the shared startTime, endTime, lastTime or remindList fields and re-renders. The confirm
 * button compares the fields with the snapshot and saves through ProfileSaveTask before
 * finishWithResult returns them.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ProfileSaveTask;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.JobTimeDialog;
import com.smart.custom.LoadingView;
import com.smart.custom.RemindDialog;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.TaskEndDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The time strings use the "yyyy-MM-dd HH:mm" pattern parsed below, and lastTime holds a duration
 * in seconds as a decimal string.
 */
public class SettingJobTimeNewActivity extends GroupsBaseActivity {
	private String jobId = "";
	private LoadingView loadingView;
	private JobDetailResultContent.JobDetailContent jobDetail;
	private String cycleEnabled = "";
	
	private String endTime = "";
	private String startTime = "";
	private String lastTime = "";
	/**
	 * Snapshot taken once in initData; the confirm button compares against these to decide whether
	 * anything needs saving.
	 */
	private String originalEndTime = "";
	private String originalStartTime = "";
	private String originalLastTime = "";
	
	private ArrayList<String> remindList;
	private ArrayList<String> originalRemindList = new ArrayList<String>();
	
	private boolean isOwner = false;
	private boolean isEditable = false;
	private boolean isUnfinished = false;
	private boolean isNetJob = false;
	
	private RelativeLayout startTimeRoot;
	private RelativeLayout lastTimeRoot;
	private RelativeLayout endTimeRoot;
	private RelativeLayout remindRoot;
	private TextView startTimeText;
	private TextView lastTimeText;
	private TextView endTimeText;
	private TextView remindText;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView leftTitleText;
	private TextView rightTitleText;

	@Override
	public void onUserChanged(boolean firstTime) {

	}
	
	/**
	 * Read when the activity object is constructed, so every permission check and the detail
	 * request use that session user.
	 */
	UserProfile user = UserSession.getCurrentUser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_job_time_new);
		// Values from these extras can be null; initData turns null start and end times into "" so
		// later equals calls on them work.
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		isNetJob = getIntent().getBooleanExtra("INTENT_JOB_NET_KEY", false);
		cycleEnabled = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		endTime = getIntent().getStringExtra("INTENT_JOB_END_TIME_KEY");
		startTime = getIntent().getStringExtra("INTENT_JOB_START_TIME_KEY");
		lastTime = getIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY");
		isEditable = getIntent().getBooleanExtra("INTENT_JOB_EDIT_KEY", false);
		isOwner = getIntent().getBooleanExtra("INTENT_JOB_OWNER_KEY", false);
		isUnfinished = getIntent().getBooleanExtra("INTENT_JOB_UNFINISH_KEY", false);
		
		loadingView = (LoadingView) findViewById(R.id.loading_view);	
		
		/*待办设置时间不用获取*/
		if(isNetJob){
			new JobDetailLoadTask().execute();
		}else{
			initData();
		}
	}

	/**
	 * Must run only after startTime, endTime, lastTime and the flags hold their final values,
	 * because it snapshots them and renders the views from them.
	 */
	private void initData() {
		if(endTime == null) {
			endTime = "";
		}
		if(startTime == null) {
			startTime = "";
		}
		if(!isNetJob){
			// For a server task remindList was already filled from the fetched details, so the
			// Intent's list is only used for local tasks.
			remindList = getIntent().getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
		}
		if(remindList == null){
			this.remindList = new ArrayList<String>();
		}
		originalEndTime = endTime;
		originalStartTime = startTime;
		originalLastTime = lastTime;
		originalRemindList.addAll(remindList);
		bindViews();
		applyPermissionState();
		// suspendConnection renders every row, and restoreConnection then overwrites the reminder
		// text with its own wording for empty lists and the single "0" entry.
		suspendConnection(false);
		restoreConnection();
		// Set as the default result so that leaving via the back arrow reports a cancel; only
		// finishWithResult replaces it.
		this.setResult(Activity.RESULT_CANCELED);
	}
	
	/**
	 * Returns the current values under the same keys the Intent arrived with, using result code 2
	 * rather than RESULT_OK.
	 */
	private void finishWithResult(){
		Intent data = new Intent();
		data.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
		data.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
		data.putExtra("INTENT_JOB_LAST_TIME_KEY", lastTime);
		data.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", remindList);
		data.putExtra("INTENT_JOB_ID_KEY", jobId);
		this.setResult(2, data);	
		if(isNetJob){
			// jobDetail is only assigned by JobDetailLoadTask, which runs just for server tasks.
			TaskSyncTask.cacheTask(jobDetail);
		}
		finish();
	}
	
	
	private void bindViews() {	
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SettingJobTimeNewActivity.this.finish();
			}
		});
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("修改时间");
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty jobId skips the server save and only returns the values to the caller.
				if(jobId.equals("")){
					finishWithResult();
				}else{
					boolean modified = false;
					boolean timeModify = false;
					// Fields that did not change are sent with their original values, so the save
					// always carries a full time set.
					String savestartTime = originalStartTime;
					String saveendTime = originalEndTime;
					String savelastTime = originalLastTime;
					// Stays null when the reminders match the snapshot, so the save receives null
					// for the reminder list in that case.
					ArrayList<String> saveRlist = null;
					if(!startTime.equals(originalStartTime)){
						timeModify = true;
						savestartTime = startTime;
					}
					if(!endTime.equals(originalEndTime)){
						timeModify = true;
						saveendTime = endTime;
					}
					if(lastTime != null && !lastTime.equals(originalLastTime)){
						timeModify = true;
						savelastTime = lastTime;
					}
					// Lists of the same size are compared entry by entry in order, so the same
					// reminders in another order count as a change.
					if(remindList.size() == originalRemindList.size()){
						for(int i = 0;i < remindList.size(); i++){
							if(!remindList.get(i).equals(originalRemindList.get(i))){
								modified = true;
								saveRlist = remindList;
								break;
							}
						}
					}else{
						modified = true;
						saveRlist = remindList;
					}

					if(timeModify || modified){
						saveJobTime(savestartTime, saveendTime, savelastTime, saveRlist);
					}else{
						CommonUtils.showToast("时间没有更改", 10);
					}
				}
			}
		});
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("确定");
			
		startTimeRoot = (RelativeLayout) findViewById(R.id.setting_start_time_root);
		lastTimeRoot = (RelativeLayout) findViewById(R.id.setting_last_time_root);
		endTimeRoot = (RelativeLayout) findViewById(R.id.setting_end_time_root);
		remindRoot = (RelativeLayout) findViewById(R.id.setting_remind_root);
		startTimeText = (TextView) findViewById(R.id.setting_start_time_text);
		lastTimeText = (TextView) findViewById(R.id.setting_last_time_text);
		endTimeText = (TextView) findViewById(R.id.setting_end_time_text);
		remindText = (TextView) findViewById(R.id.setting_remind_text);
				
		startTimeRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartTimePicker();
			}
		});
		
		lastTimeRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationPicker();
			}
		});
		
		endTimeRoot.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				showEndTimePicker();
			}
		});
		
		remindRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemindPicker();
			}
		});
	}
	
	//根据权限显示不同的功能列表项
	private void applyPermissionState() {
		// The reminder row is hidden for anyone who is not a task owner, and the three time rows
		// are disabled when the task cannot be edited.
		if(!isOwner) {			
			remindRoot.setVisibility(View.GONE);
		}
		
		if(!isEditable) {
			startTimeRoot.setEnabled(false);
			lastTimeRoot.setEnabled(false);
			endTimeRoot.setEnabled(false);
		}
	}

	/**
	 * Renders the start, end and duration rows from the current fields, and can also change
	 * lastTime. When exactly one of start and end is set, the duration is cleared and the row
	 * tagged -1. When both are set, setLabel(null) recomputes lastTime from their difference.
	 * While a prerequisite task is unfinished, the start and end rows show that status and stop
	 * taking clicks.
	 */
	private void suspendConnection(boolean modifyLast) {
		//前置任务
		if(isUnfinished) {
			startTimeText.setText("前置任务未完成");
			endTimeText.setText("前置任务未完成");
			// Neither end nor start is set, so a stored duration can be shown on its own.
			if (endTime.equals("") && startTime.equals("")) {
				if ((lastTime != null &&!(lastTime.equals("")))) {
					String text = setLabel(lastTime);
					lastTimeText.setText(text);
				}else {
					lastTimeText.setText("未设定");
				}
			}else if (endTime.equals("") || startTime.equals("")) {
				lastTimeText.setText("未设定");
				lastTimeText.setTag(-1);
				lastTime = "";
			}else {
				lastTimeText.setText(setLabel(null));
			}
			
			startTimeRoot.setClickable(false);
			endTimeRoot.setClickable(false);
		}else {
			startTimeRoot.setClickable(true);
			endTimeRoot.setClickable(true);		
			if(startTime != null && !startTime.equals("")) {
				startTimeText.setText(CommonUtils.normalizeMinuteTime(startTime));
			}else {
				startTimeText.setText("未设定");
			}		
			if(endTime != null && !endTime.equals("")) {
				endTimeText.setText(CommonUtils.normalizeMinuteTime(endTime));
			}else {
				endTimeText.setText("未设定");
			}
			if (endTime.equals("") && startTime.equals("")) {
				if (lastTime != null && !(lastTime.equals(""))) {
					String text = setLabel(lastTime);
					lastTimeText.setText(text);
				}else {
					lastTimeText.setText("未设定");
				}
			}else if (endTime.equals("") || startTime.equals("")) {
				lastTimeText.setText("未设定");
				lastTimeText.setTag(-1);
				lastTime = "";
			}else
			{
				lastTimeText.setText(setLabel(null));
			}
			if(remindList != null && !remindList.isEmpty()) {
				remindText.setText(CommonUtils.formatReminderText(remindList));
			}else {
				remindText.setText("未设定");
			}
		}
		
	}

	
	/**
	 * A list holding only "0" is shown with the same no-reminder text as an empty list.
	 */
	public void restoreConnection(){
			if(remindList != null && !remindList.isEmpty()){
				if(remindList.size() == 1){
					if(remindList.get(0).equals("0")){
						remindText.setText("不提醒");
					}else{
						remindText.setText(CommonUtils.formatReminderText(remindList));
					}
				}else{
					remindText.setText(CommonUtils.formatReminderText(remindList));
				}
			}else{
				remindText.setText("不提醒");
			}
	}
	
	
	/**
	 * For a repeating task (cycleEnabled "1") the user first chooses how widely the edit applies,
	 * and the chosen item index is passed to ProfileSaveTask as a string in place of cycleEnabled.
	 * The screen closes only when the save reports success.
	 */
	private void saveJobTime(final String startValue, final String endValue, final String lastValue, final ArrayList<String> remindValues) {
		if(cycleEnabled != null && cycleEnabled.equals("1")) {
			TaskEditChoiceDialog dialog = TaskEditChoiceDialog.create2(this, false, false, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ProfileSaveTask(SettingJobTimeNewActivity.this, jobId, startValue, endValue,lastValue, remindValues, "" + which,
					new ProfileSaveTask.OnSaveListener() {						
						@Override
						public void onSaveResult(boolean result, String tag,
								String jobId, String startTime,
								ArrayList<String> remindList) {						
							if(result) { 
								finishWithResult();							
							}}
					}).executeOnExecutor(BaseRequest.executor);
				}			
			});
			
			dialog.show3();
		}else{
			new ProfileSaveTask(SettingJobTimeNewActivity.this, jobId, startValue, endValue,lastValue, remindValues, cycleEnabled,
			new ProfileSaveTask.OnSaveListener() {						
				@Override
				public void onSaveResult(boolean result, String tag,
						String jobId, String startTime,
						ArrayList<String> remindList) {						
					if(result) { 
						finishWithResult();
					}}
				}).executeOnExecutor(BaseRequest.executor);
		}
	}
	


	

	/**
	 * Turns a duration into a label in minutes, hours, days or weeks. A non-null tag is a duration
	 * in seconds; null means the duration is end minus start, and in that case lastTime is also
	 * overwritten with that difference in seconds. A parse failure returns an empty label.
	 */
	private String setLabel(String tag) {
		String content = "";
		float lt;
		int ltInt, lt1, lt2;
		int dlt = 0;
		try {
			if (tag != null) {
				// Seconds become whole minutes, e.g. "5400" gives 90: ltInt 1, mt 30, ft 0.5,
				// label "1.5小时".
				dlt = CommonUtils.parseIntOrDefault(tag, 0) / 60;
			}else{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				java.util.Date startTm = simpleDateFormat.parse(startTime);
				java.util.Date endTm = simpleDateFormat.parse(endTime);
				long duration = endTm.getTime() - startTm.getTime();
				lastTime = Long.toString(duration/1000L);
				dlt = (int) (duration/(1000L*60L));
			}
			// ltInt counts whole hours, lt1 whole days and lt2 whole weeks, each derived from the
			// previous one by integer division.
			ltInt = dlt/60;
			lt1 = ltInt/24;
			lt2 = lt1/7;
			lt = lt1;
			DecimalFormat df = new DecimalFormat("0.#"); 
			if(dlt < 60){
				content = dlt + "分钟";
			}else if(ltInt < 24){
				int mt = dlt-ltInt*60;
				if(mt != 0 ){
					float ft = mt/60.0f;
					// Fractions under 0.1 of the unit are dropped, e.g. 63 minutes gives ft 0.05
					// and the label "1小时".
					if(ft < 0.1){
						content = ltInt + "小时";
					}else{
						float l = (ft + ltInt);
						content = df.format(l) + "小时";
					}
				}else{
					content = ltInt + "小时";	
				}
			}else if(lt1 < 7){
				// e.g. 60 hours gives lt1 2 and mht 12, so ft is 0.5 and the label reads "2.5天".
				int mht = ltInt - lt1*24;
				if(mht != 0){
					float ft = mht/24.0f;
					if(ft < 0.1){
						content = lt1 + "天";
					}else{
						float l = (ft + lt1);
						content = df.format(l) + "天";
					}
				}else{
					content = lt1 + "天";	
				}
			}else{
				// Weeks are used only for whole-week lengths, e.g. 14 days gives lt2 2 and dft 0,
				// so "2周"; 10 days leaves dft 3 and falls back to "10天".
				int mlt = ltInt - lt1*24;
				float dft = lt - lt2*7;
				if(dft == 0 && mlt/24.0f < 0.1){
					content = lt2 + "周";
				}else{
					float ft = mlt/24.0f;
					if(ft < 0.1){
						content = lt1 + "天";
					}else{
						float l = (ft + lt1);
						content = df.format(l) + "天";
					}
				}
			}
						
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return content;
	}

	/**
	 * The dialog receives the current start and end; a cleared end time also clears the duration
	 * before the rows are re-rendered.
	 */
	private void showEndTimePicker() {
		TaskEndDialog dlg = new TaskEndDialog(SettingJobTimeNewActivity.this, jobId, startTime, endTime, cycleEnabled, new TaskEndDialog.OnEndSetListener() {			
			@Override
			public void onEndTimeSet(boolean result, String newEndDate) {
				if(result) {			
					endTime = newEndDate;
					if(SettingJobTimeNewActivity.this.endTime == null || SettingJobTimeNewActivity.this.endTime.equals("")) {
						lastTime = "";
					}
					suspendConnection(false);
				}
			}
		});
		dlg.show();
	}
	
	private void showStartTimePicker() {
		// This dialog returns both start and end, so it can change the end time as well as the
		// start time.
		JobTimeDialog dlg = new JobTimeDialog(SettingJobTimeNewActivity.this, jobId, startTime, endTime, cycleEnabled, new JobTimeDialog.OnTimeRangeResultListener() {			
			@Override
			public void onResult(boolean result, final String newStartTime, String newEndtime) {
				if(result) {
					startTime = newStartTime;
					endTime = newEndtime;
					if(startTime == null || startTime.equals("")) {
						lastTime = "";
					}
					suspendConnection(false);
				}
			}
		});
		dlg.show();
	}
	
	private void showRemindPicker() {
		RemindDialog dlg = new RemindDialog(SettingJobTimeNewActivity.this, jobId, cycleEnabled, remindList, new RemindDialog.OnRemindSelectedListener() {
			@Override
			public void onSelected(String remindTime) {
				// A selection replaces the whole list with at most one entry; "NO_REMIND" leaves
				// it empty.
				SettingJobTimeNewActivity.this.remindList.clear();
				if(!remindTime.equals("NO_REMIND")) {
					remindList.add(remindTime);
				}
				restoreConnection();
			}
		});
		dlg.show();
	}
	
	/**
	 * Offers fixed duration labels. On confirm it stores the duration in seconds in lastTime and
	 * moves start or end to match. The label and the rows are refreshed only when that move
	 * succeeds.
	 */
	private void showDurationPicker(){
		final DateTimePicker dPicker = new DateTimePicker(SettingJobTimeNewActivity.this);
		dPicker.initWithLabels(3, DateTimePicker.durationLabels);
		DialogUtils2.createTitledDialog(SettingJobTimeNewActivity.this,
				"选择时间")
				.setView(dPicker.getView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String durationValue = DateTimePicker.durationLabels[dPicker.getMonthIndex()];
						int tag = parseDurationMinutes(durationValue);
						// The one-month sentinel is turned into real minutes, e.g. "2天" gives 2880
						// minutes and lastTime "172800".
						lastTime = "" + ((tag == Integer.MAX_VALUE ? oneMonthMinutes() : tag) * 60);
						if(shiftEndTimeByDuration(tag) == true) {
							lastTimeText.setText(durationValue);
							suspendConnection(true);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Minutes from now to the same moment one calendar month later, so it depends on the current
	 * month's length (43200 for a 30-day month).
	 */
	private int oneMonthMinutes() {
		GregorianCalendar calendar = new GregorianCalendar();
		long now = calendar.getTimeInMillis();
		calendar.add(GregorianCalendar.MONTH, 1);
		return (int) ((calendar.getTimeInMillis() - now) / (1000L * 60L));
	}

	/**
	 * Converts a label such as "3小时" to minutes (180). "1个月" yields Integer.MAX_VALUE as a marker
	 * for a calendar month, and an unmatched label yields 0.
	 */
	private int parseDurationMinutes(String durationValue) {
		int tag = 0;
		if(durationValue.contains("分钟")) {
			tag = CommonUtils.parseIntOrDefault(durationValue.replace("分钟", ""), 0);
		}else if(durationValue.contains("小时")) {
			tag = CommonUtils.parseIntOrDefault(durationValue.replace("小时", ""), 0) * 60;
		}else if(durationValue.contains("天")) {
			tag = CommonUtils.parseIntOrDefault(durationValue.replace("天", ""), 0) * 60 * 24;
		}else if(durationValue.contains("周")) {
			tag = CommonUtils.parseIntOrDefault(durationValue.replace("周", ""), 0) * 60 * 24 * 7;
		}else if(durationValue.equals("1个月")) {
			tag = Integer.MAX_VALUE;
		}
		return tag;
	}

	/**
	 * Applies a duration to the existing times. With neither time set it only accepts the
	 * duration. With a start it sets end to start plus duration. With only an end it sets start to
	 * end minus duration, unless that start would be before now, in which case a toast is shown.
	 * It returns false on a parse failure or that rejection.
	 */
	private boolean shiftEndTimeByDuration(int tag) {
		boolean result = false;
		if (startTime.equals("") && endTime.equals("")) {
			result = true;
		}else {
			if(!startTime.equals("")) {
				SimpleDateFormat sfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");					
				try {
					Date dateStart = sfTime.parse(startTime);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(dateStart);
					if(tag == Integer.MAX_VALUE) {
						calendar.add(GregorianCalendar.MONTH, 1);
					}else {
						calendar.add(GregorianCalendar.MINUTE, tag);
					}
					endTime = sfTime.format(calendar.getTime());
					result = true;
				} catch (ParseException e) {
					e.printStackTrace();
				}								
			}else if(!endTime.equals("")) {
				SimpleDateFormat sfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					Date dateEnd = sfTime.parse(endTime);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(dateEnd);
					if(tag == Integer.MAX_VALUE) {
						calendar.add(GregorianCalendar.MONTH, -1);
					}else {
						calendar.add(GregorianCalendar.MINUTE, -tag);
					}
					if(calendar.before(new GregorianCalendar())) {
						CommonUtils.showToast("开始时间不能早于当前时间", 10);
					}else {
						startTime = sfTime.format(calendar.getTime());
						result = true;
					}					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Loads the task details from the server, then copies times, reminders and permissions into
	 * the activity before calling initData. initData runs only when the response passes
	 * checkResponseSuccess, so a failed load leaves the screen unrendered.
	 */
	public class JobDetailLoadTask extends AsyncTask<Void, Void, Void>{
		private JobDetailResultContent jobResult = null;
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// With no user or an ID starting with "offline" no request is made, and jobResult
			// stays null for checkResponseSuccess to judge.
			if (user != null && !jobId.startsWith("offline")){
				jobResult = ServerApi.getTaskDetail(user.getId(), user.getToken(),jobId, false);	
			}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingView.setVisibility(View.GONE);
			if(CommonUtils.checkResponseSuccess(jobResult, SettingJobTimeNewActivity.this, false)) {
				jobDetail = jobResult.getData();
				startTime = jobDetail.getStart_date();
				endTime = jobDetail.getEnd_date();
				lastTime = jobDetail.getSchedule_duration();
				cycleEnabled = jobDetail.getIs_cycle();
				remindList = jobDetail.getNotice_set();
				isEditable = canEdit(jobDetail);
				isOwner = isJobOwner(jobDetail);
				isUnfinished = jobDetail.isHaveUnfinishAdvanceTask();
				initData();
			}
		}			
	}
	
	/**
	 * The task's creator can always edit. For a cross-project task, another user needs to own the
	 * project. Otherwise they need role "2" in the source group or its parent group, or ownership
	 * of the project found by isProjectOwner.
	 */
	public boolean canEdit(JobDetailContent parent) {
		boolean result = false;
		if (!user.getId().equals(parent.getUser_id())) {
			if (parent.isCrossProject()) {
				if(parent.getProject().isOwner(user.getId())) {
					result = true;
				}
			}else {
				String parentUserRole = null;
				GroupInfo ginfo = ChatDataManager.getInstance().findGroupInfo(parent.getFrom_group_id());
				if(ginfo != null) {
					parentUserRole = ginfo.getUserRole(user.getId());
					// The parent-group role is consulted only when the user lacks role "2" in the
					// group itself.
					if(parentUserRole == null || !parentUserRole.equals("2")) {
						parentUserRole = ginfo.getParentUserRole(user.getId(), false);
					}
				}
				if (parent != null && parentUserRole != null && parentUserRole.equals("2")) {
					result = true;
				}
				if(isProjectOwner(parent)) {
					result = true;
				}
			}
		}
		else {
			result = true;		
		}

		return result;
	}
	
	/**
	 * Requires both a group ID and a project ID, then looks the project up in ChatDataManager's
	 * data.
	 */
	private boolean isProjectOwner(JobDetailContent parent) {
		boolean result = false;
		if(parent.getFrom_group_id().equals("") == false && parent.getProject_id().equals("") == false) {
			ProjectItemContent project = ChatDataManager.getInstance().findProjectById(parent.getProject_id());
			if(project!= null && project.isOwner(user.getId())) {
				result = true;
			}
		}
		return result;
	}

	public boolean isJobOwner(JobDetailContent jobDetail) {
		return jobDetail != null && jobDetail.findOwner(user.getId()) != null;
	}

}
