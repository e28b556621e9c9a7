/*
 * Background service that keeps the app's periodic work running through three Handler loops, each
 * of which continues only by re-posting to itself. startHandler waits for external storage, then
 * initializes session state, starts pollHandler and remindHandler and registers a repeating alarm
 * that restarts the service. pollHandler runs about once a second: it keeps the chat socket
 * connected, retries login with backoff, refreshes widgets after a date change and throttles
 * company message syncs. remindHandler wakes near each minute boundary to show task reminder
 * dialogs and daily, attendance, mail and work board notifications. onDestroy removes queued
 * messages, which ends the loops.
 */
package com.smart.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.CompanyMsgSyncTask;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.ExpireRemindDialog;
import com.smart.custom.ToastManager;
import com.smart.request.BaseRequest;
import com.smart.widget.WidgetBaseProvider;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class AlarmService  extends Service{

	/**
	 * Set by the constructor; showAlert does nothing while it is null.
	 */
	public static AlarmService instance = null;
	private static final int MINUTE_MILLIS = 60*1000;
	/**
	 * Upper bound on remindHandler's delay, so it polls at least every 15 seconds even early in a
	 * minute.
	 */
	private static final int MAX_REMIND_INTERVAL_MS = 15*1000;

	public static final String holidays[] = new String[]{
			"2016-01-01",
			
			"2016-02-07",
			"2016-02-08",
			"2016-02-09",
			"2016-02-10",
			"2016-02-11",
			"2016-02-12",
			"2016-02-13",
			
			"2016-04-04",
			
			"2016-05-01",
			"2016-05-02",
			
			"2016-06-09",
			"2016-06-10",
			"2016-06-11",
			
			"2016-09-15",
			"2016-09-16",
			"2016-09-17",
			
			"2016-10-01",
			"2016-10-02",
			"2016-10-03",
			"2016-10-04",
			"2016-10-05",
			"2016-10-06",
			"2016-10-07",
			
	};
	
	public AlarmService(){
		instance = this;
	}
	/**
	 * Static, so it is shared by every instance; stopPlaySound releases it and sets it to null, so
	 * a second call does nothing.
	 */
	private static MediaPlayer mediaPlayer = null;
	/**
	 * Starts at construction time, so the first login retry waits more than one minute after the
	 * service is created.
	 */
	private long lastRetryTime = System.currentTimeMillis();
	private long lastCompanyMessageTime = 0;
	/**
	 * Backoff factor for login retries: it doubles after each retry up to 10 and resets to 1 once
	 * the socket leaves its failure states or no user is signed in.
	 */
	private int retryMultiplier = 1;

	/**
	 * Open reminder dialogs keyed by job id, so a new reminder for a job replaces the old one; the
	 * dismiss listener removes entries.
	 */
	private HashMap<String, Dialog> remindDialogs = new HashMap<String, Dialog>();


	/**
	 * Runs start-up once external storage is mounted; until then it re-posts itself every second.
	 */
	private Handler startHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(CommonUtils.isExternalStorageMounted()){
				
				ChatDataManager.getInstance();
				ToastManager.init();
				UserSession.restoreSession(AlarmService.this);
				// Each loop's pending messages are removed before posting, so there is one pending
				// tick per loop even when start-up runs again on each onStart.
				pollHandler.removeMessages(0);
				pollHandler.sendEmptyMessageDelayed(0, 500);
				remindHandler.removeMessages(0);
				remindHandler.sendEmptyMessage(0);
				startHandler.removeMessages(0);
				
				// repeating alarm that restarts this service
				Intent intent = new Intent(getApplicationContext(), AlarmService.class);
				final AlarmManager alarmManager = (AlarmManager) AlarmService.this.getSystemService(Context.ALARM_SERVICE);
				// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this service before
				// building the one used by the 10-second inexact alarm.
				PendingIntent pending = PendingIntent.getService(AlarmService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10*1000, pending);
				
			}else{
				
				startHandler.sendEmptyMessageDelayed(0, 1000);
			}
			
		}
		
	};
	
	private String lastDate = "";
	public Handler pollHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ChatDataManager.getInstance().connectSocket();
			
			boolean inGroupsMode = CommonUtils.isInGroupsMode(IKanApplication.appContext);
			if(inGroupsMode){
				if(PhoneCallReceiver.callPopup == null && PhoneCallReceiver.remarkPanel == null){
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			//重连登录
			if((ChatDataManager.socketConnectState.equals("SOCKET_CONNECT_NONE_FAIL") ||
					ChatDataManager.socketConnectState.equals("SOCKET_CONNECT_FIAL"))
					&& UserSession.getCurrentUser() != null){
				long time = System.currentTimeMillis();
				// Backoff example: because the multiplier goes 1, 2, 4, 8, 10 and then stays at
				// 10, retries need gaps of more than 1, 2, 4 and 8 minutes, and after that more
				// than 10 minutes each time.
				if(time - lastRetryTime > MINUTE_MILLIS * retryMultiplier){
					lastRetryTime  =  time;
					retryMultiplier = Math.min(10, retryMultiplier*2);
					ChatDataManager.getInstance().retryConnect(true);
				}
				
			}else{
				retryMultiplier = 1;
			}
			
			// The stamp starts empty and is filled on the first tick, so the day check below
			// always has a value to compare.
			if(lastDate.equals("")){
				
				lastDate = CommonUtils.getCurrentMinuteString();
			}
			if(UserSession.getCurrentUser() != null){
				int dayCount = CommonUtils.daysSinceDate(lastDate);
				// When the helper reports a negative day count, the stamp is renewed before
				// widgets get a refresh broadcast, so later ticks compare against the new value.
				if(dayCount < 0){
					lastDate = CommonUtils.getCurrentMinuteString();
					WidgetBaseProvider.sendRefreshBroadcast();
				}
			}
			
			if(!inGroupsMode){
				if(UserSession.getCurrentUser() != null && UserSession.getCurrentUser().getCom_info() != null){
					
					long time = System.currentTimeMillis();
					// 180000 ms is three minutes, so outside groups mode the company message task
					// starts at most once every three minutes. The time is stamped when the task
					// starts, not when it finishes.
					if(time - lastCompanyMessageTime > 180000){
						CompanyMsgSyncTask getTask = new CompanyMsgSyncTask();
						getTask.executeOnExecutor(BaseRequest.executor);
						
						lastCompanyMessageTime = time;
						
						Log.d("AlarmService", "GetCompanyNewMessageTask execute!!!!");
					}
					
					
				}
				
			}
				
			
			
			
			removeMessages(0);
			sendEmptyMessageDelayed(0, 1000);
		}
		
	};
	
	
	public Handler remindHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// wait until just after the next full minute, at most 15 seconds
			GregorianCalendar gc = new GregorianCalendar();  
			int currentSecond = gc.get(Calendar.SECOND);  
			// At second 50 this gives 11000 ms, which lands one second into the next minute. At
			// second 10 it gives 51000 ms, which is capped to 15000.
			int sleepTime = (60 - currentSecond + 1) * 1000;
			if (sleepTime > MAX_REMIND_INTERVAL_MS) {
				sleepTime = MAX_REMIND_INTERVAL_MS;
			}
			
			
			UserProfile user = UserSession.getCurrentUser();
			// With no signed-in user nothing is checked, but the loop keeps polling so reminders
			// begin after login.
			if(user == null){
				removeMessages(0);
				sendEmptyMessageDelayed(0, sleepTime);
			}else{
				
				String lastRemindTime = AppSettings.getNotifyStamp();
				// The checks run only when no stamp is saved or the helper returns a negative
				// value for it. Saving the stamp first means later ticks for which the helper
				// returns zero skip the checks.
				if(lastRemindTime.equals("") || CommonUtils.minutesSinceMidnightPlus(lastRemindTime, 0) < 0){
					
					AppSettings.saveNotifyStamp();
					
					
					// Fresh lists are used so that appending converted offline tasks does not add
					// them to the lists held by ChatDataManager.
					ArrayList<JobListContent.JobItemContent> totalContent = new ArrayList<JobListContent.JobItemContent>();
					ArrayList<JobDetailResultContent.JobDetailContent> offlineTasks = new ArrayList<JobDetailResultContent.JobDetailContent>();
					totalContent.addAll(ChatDataManager.getInstance().getJobList());
					offlineTasks.addAll(ChatDataManager.getInstance().getOfflineCreateTasks());
					
					if(offlineTasks != null && !offlineTasks.isEmpty()){
						
						for(JobDetailResultContent.JobDetailContent sendFailTask : offlineTasks){
							// Offline-created tasks are converted to job items, so one reminder
							// pass covers both sources.
							JobListContent.JobItemContent jobItem = CommonUtils.convertToJobItem(sendFailTask);
							totalContent.add(jobItem);
						}
					}
					
					Log.i("AlarmService","taskRemindHandler  "+totalContent.size());
					for(JobListContent.JobItemContent job : totalContent){
						// 0 means no reminder; the types 1, 2 and 3 from getRemindType are passed
						// on to the dialog.
						int remindType = getRemindType(job);
						if(remindType != 0){
							showRemindDialog(job,remindType);
						}
					}
					
					
					checkDailyNotice();
					checkAttendanceRemind();
					
					//通知刷新邮件
					checkMailSync();
					checkWorkBoard();
				}else {
					// A positive value re-saves the stamp without running the checks; zero leaves
					// the stamp unchanged.
					if(!lastRemindTime.equals("") && CommonUtils.minutesSinceMidnightPlus(lastRemindTime, 0) > 0){
						AppSettings.saveNotifyStamp();
					}
				}
				
				removeMessages(0);
				sendEmptyMessageDelayed(0, sleepTime);
			}
			
			
		}
		
	};
	
	/**
	 * Clears any group member's tomato_time older than 1500000 ms (25 minutes) in the current
	 * group and its child groups, skipping one-to-one groups. If anything changed, it sends event
	 * 1 to the top activity once.
	 */
	private void resetTomatoTimers() {
		
		if (ChatDataManager.getInstance().getCurrentGroupInfo() != null) {
			ArrayList<GroupInfoContent.GroupInfo> allGroups = ChatDataManager.getInstance().getCurrentGroupInfo().getChildGroups();
			// The current group is put at index 0, so its own users are checked along with the
			// child groups' users.
			allGroups.add(0, ChatDataManager.getInstance().getCurrentGroupInfo());
			long now = System.currentTimeMillis();
			boolean needNotify = false;
			
			for (GroupInfoContent.GroupInfo group : allGroups) {
				if (group.getP2puser() == null && group.getGroup_users() != null) {
					for (GroupInfoContent.GroupUser user : group.getGroup_users()) {
						if (user.getTomato_time() != 0 && (now - user.getTomato_time() > 1500000L)) {
							user.setTomato_time(0);
							needNotify = true;
						}
					}
				}
			}
			
			if (needNotify && GroupsBaseActivity.topActivity != null) {
					GroupsBaseActivity.topActivity.onBroadcastEvent(1, null);
			}
		}
	}
	
	/**
	 * Shows the to-do reminder when the current hour and minute match the user's saved notice
	 * time, or 08:00 when none is saved. Only users with company info and the notice flag "1"
	 * qualify, and the match depends on this running within that exact minute.
	 */
	private void checkDailyNotice(){
		UserProfile user = UserSession.getCurrentUser();
		if(user == null || user.getCom_info() == null || !user.getNotice_today_todo().equals("1")){
			return;
		}
		
		DateTime now = DateTime.now(TimeZone.getDefault());
		Log.i("AlarmService","checkRemind  "+now.format("YYYY-MM-DD hh:mm:ss"));

		int currentHour = 8;
		int currentMinute = 0;
		String dstr = AppSettings.getUserScopedString("DAY_JOB_NOTICE_KEY");
		if(!dstr.equals("")){
			DateTime dt = new DateTime(dstr) ;
			currentHour = dt.getHour();
			currentMinute = dt.getMinute();
			
		}
		if(now.getHour() == currentHour && now.getMinute() == currentMinute){
			
			NotificationHelper.getInstance().showTodoReminder(0);
		}

	}
	
	
	/**
	 * Sends at most one attendance reminder per call. Type 3 comes five minutes before on-duty
	 * time when isAfterOffDuty is true, and type 4 five minutes after off-duty time when
	 * isOffDutyCheckedIn is true. A disabled switch, missing workdays or a holiday skips both.
	 */
	private void checkAttendanceRemind(){
		UserProfile user = UserSession.getCurrentUser();
		if(user == null || user.getCom_info() == null 
				|| user.getCom_info().getAtd_config() == null
				|| user.getCom_info().getAtd_config().getSwitch_value().equals("0")
				|| user.getCom_info().getAtd_config().getWorkdays() == null){
			
			return;
		}
		
		if(CommonUtils.isTodayHoliday()){
			return;
		}
		
		DateTime now = DateTime.now(TimeZone.getDefault());
		String nowDateStr = now.format("YYYY-MM-DD");
		// weekday 1 is Sunday; map to 1 = Monday ... 7 = Sunday
		int dayIndex = now.getWeekDay();
		if(dayIndex == 1){
			dayIndex = 7;
		}else{
			dayIndex -= 1;
		}
		boolean found = false;
		for(String index : user.getCom_info().getAtd_config().getWorkdays()){
			// Workday entries that fail to parse become 0, which matches no day index from 1 to 7.
			if(CommonUtils.parseIntOrDefault(index, 0) == dayIndex){
				found = true;
				break;
			}
		}
		if(found){
			String timeStr = now.format("hh:mm:ss");
			CheckinSettingContent.DutyContent dutyContent = CheckinSettingContent.getDutyRange(timeStr);
			if(dutyContent != null){
				
				try {
					DateTime onDutyDt = new DateTime(nowDateStr+" "+dutyContent.getOnduty_time());
					// An on-duty time of 09:00:00 gives 08:55. Spillover carries the shift into
					// the previous day if needed, and only hour and minute are compared below.
					DateTime subDt = onDutyDt.minus(0, 0, 0, 0, 5, 0, 0, DateTime.DayOverflow.Spillover);
					
					DateTime offDutyDt = new DateTime(nowDateStr+" "+dutyContent.getOffduty_time());
					DateTime addDt = offDutyDt.plus(0, 0, 0, 0, 5, 0, 0, DateTime.DayOverflow.Spillover);
					
					
					boolean shouldNotified = (subDt.getHour() == now.getHour() && subDt.getMinute() == now.getMinute());
					if(shouldNotified){
						
						
						boolean needRemind = ChatDataManager.getInstance().isAfterOffDuty(timeStr);
						if(needRemind){
							
							NotificationHelper.getInstance().showCheckInReminder(3);
							return;
						}
						
					}
					
					shouldNotified = (addDt.getHour() == now.getHour() && addDt.getMinute() == now.getMinute());
					if(shouldNotified){
						
						
						boolean checkIn = ChatDataManager.getInstance().isOffDutyCheckedIn(timeStr);
						if(checkIn){
							NotificationHelper.getInstance().showCheckInReminder(4);
							return;
						}
						
					}
					
				} catch (Exception e) {
					// Reached when a malformed duty time makes DateTime parsing or arithmetic
					// throw; the exception is logged and no reminder is shown.
					e.printStackTrace();
				}
				
			}
			
		}
		
	}

	/**
	 * Cancels any open dialog for the same job id before showing a new one, so each job has at
	 * most one reminder dialog tracked in the map.
	 */
	public void showRemindDialog(final JobListContent.JobItemContent job,int remindType){

		if(remindDialogs.containsKey(job.getId())){
			try{
				Dialog oldDialog = remindDialogs.get(job.getId());
				if(oldDialog != null ){
					oldDialog.cancel();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			remindDialogs.remove(job.getId());
		}
		ExpireRemindDialog dialog = null;
		try {
			Context context = AlarmService.this;
			if(context != null){
				dialog = new ExpireRemindDialog(context,job,remindType);
				Window window = dialog.getWindow();
				// A service has no activity window, so the dialog is given the system alert window
				// type to be shown from this context.
				window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			
			if(dialog != null ){
				dialog.show();
				// Dismissal removes the map entry, so a closed dialog is not looked up or
				// cancelled again for the next reminder.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						remindDialogs.remove(job.getId());
					}
				});
				
				remindDialogs.put(job.getId(), dialog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 for no reminder. It returns 2 at the start time or at the advance reminder before
	 * it, 1 at the advance reminder before the end time when the job has no start date, and 3 when
	 * the job is at its end time. Users who don't own the job, or whose status is 5-complete, get
	 * 0.
	 */
	private int getRemindType(JobListContent.JobItemContent job){

		int remindType = 0;
		UserProfile user = UserSession.getCurrentUser();
		if(user == null){
			//未登陆
			return  remindType;
		}

		//任务不是属于自己的
		GroupInfoContent.GroupUser owner = job.findOwner(user.getId());
		if(owner == null){

			return remindType;
		}
		//任务已完成
		if(owner.getStatu().equals("5-complete")){

			return remindType;
		}


		
		String remindTimeArr = job.getTodayVaildRemindTime();
		if(!remindTimeArr.equals("")){

			if(!job.getStart_date().equals("")){
				// The advance minutes are negated and passed as the offset. For example, a
				// reminder value of 15 checks the start time shifted by -15 minutes, and a zero
				// result means that minute is now.
				if(CommonUtils.minutesSinceMidnightPlus(job.getStart_date(), -CommonUtils.parseIntOrDefault(remindTimeArr, 0)) == 0){
					return 2;
				}
			}else{
				if(CommonUtils.minutesSinceMidnightPlus(job.getEnd_date_normal(), -CommonUtils.parseIntOrDefault(remindTimeArr, 0)) == 0){
					return 1;
				}
			}
			
			
		}
		// At end time type 3 wins over a start-time match, since the plain start check sits in the
		// else branch.
		if(job.isJobAtEndtime()){
			remindType = 3;

		}else{
			//判断开始时间
			String startTime = job.getStart_date();
			if(!startTime.equals("")){
				int diffMinute = CommonUtils.minutesSinceMidnightPlus(startTime, 0);
				if(diffMinute == 0){
					return 2;
				}else{
					return remindType;
				}
			}
		}

		return remindType;
	}
	
	/**
	 * Shows a system-alert dialog with the given text and a confirm button, built on the live
	 * service instance.
	 */
	public static void showAlert(String text){
		if(AlarmService.instance != null){
			AlertDialog.Builder dlgBuilder = DialogUtils2.createTitledDialog(AlarmService.instance, "Worknest提示");
			dlgBuilder.setMessage(text);
			dlgBuilder.setPositiveButton("确定",null);
			AlertDialog dlg = dlgBuilder.create();
			// 这句必须加在create()后面
			dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dlg.show();
		}
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("TcpClient","service onCreate");
		
		this.scheduleStart();
		
	}
	
	/**
	 * Posts start-up 100 ms later and drops any pending post first, so calls from onCreate and
	 * onStart collapse into one run.
	 */
	private void scheduleStart(){
		startHandler.removeMessages(0);
		startHandler.sendEmptyMessageDelayed(0, 100);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("TcpClient","service onStart");
		super.onStart(intent, startId);
		this.scheduleStart();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the alarm
		// registered in startHandler also restarts it.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the queued messages stops all three loops, because each continues only by
		// re-posting to itself.
		startHandler.removeMessages(0);
		pollHandler.removeMessages(0);
		remindHandler.removeMessages(0);
		
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	public static  void stopPlaySound() {
    	if (mediaPlayer != null) {
    		Log.i("AlarmService","AlarmService stopPlaySound");
    		mediaPlayer.stop();
        	mediaPlayer.release();
        	mediaPlayer = null;
    	}
	}
	
   /**
    * Keeps the work record total in step with mail syncs. A started sync saves the current total,
    * a finished sync adds notifyCount to it, and new mail triggers a notification.
    */
   private MessagingListener mailCallback = new MessagingListener(){

		private Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// msg.what carries the new mail count sent from synchronizeMailboxFinished.
				NotificationHelper.getInstance().showNewMailNotification(msg.what);
				CommonUtils.notifyWorkItemsChangedAndRefresh();
	
			}
			
		};
    	
		@Override
		public void synchronizeMailboxStarted(Account account, String folder) {
			super.synchronizeMailboxStarted(account, folder);
			Log.i("AlarmService","AlarmService start");
			
			AllWorkRecordCountContent totalRecord = ChatDataManager.getInstance().getTotalCountContent();
			if(totalRecord == null){
				totalRecord = new AllWorkRecordCountContent();
			}
			int totalNum = CommonUtils.parseIntOrDefault(totalRecord.getData(), 0);
			
			ChatDataManager.getInstance().saveWorkRecordData(totalNum );
		
		}

		@Override
		public void synchronizeMailboxFinished(Account account, String folder, int numNewMessages,
				final int notifyCount) {
			super.synchronizeMailboxFinished(account, folder, numNewMessages, notifyCount);
			Log.i("AlarmService","AlarmService finish "+notifyCount);
			
			AllWorkRecordCountContent totalRecord = ChatDataManager.getInstance().getTotalCountContent();
			if(totalRecord == null){
				totalRecord = new AllWorkRecordCountContent();
			}
			int totalNews = CommonUtils.parseIntOrDefault(totalRecord.getData(), 0) + notifyCount;
			ChatDataManager.getInstance().saveWorkRecordData(totalNews);
			
			
			if(notifyCount>0){
				// The count is posted through the handler so the notification and refresh run on
				// the handler's thread, not the calling one; only a positive count is posted.
				handler.sendEmptyMessage(notifyCount);
			}
			

		}

		@Override
		public void synchronizeMailboxFailed(Account account, String folder, String message) {
			super.synchronizeMailboxFailed(account, folder, message);
			Log.i("AlarmService","AlarmService fail");
		}
		   
    	   
    };
	
	/**
	 * Syncs the default mail account's inbox when no work record exists or the record's time is at
	 * least 10 minutes old.
	 */
	private void checkMailSync(){
		com.melletix.k9.Preferences mailManager = com.melletix.k9.Preferences.getPreferences(this);
		if(mailManager != null && mailManager.getDefaultAccount() != null){
			
			AllWorkRecordCountContent totalRecord = ChatDataManager.getInstance().getTotalCountContent();
			boolean check = false;
			if(totalRecord == null){
				check = true;
			}else{
				DateTime dt = new DateTime(totalRecord.getTime());
				
				// Integer division truncates, so 599 seconds gives 9 minutes and no sync, while
				// 600 seconds gives 10 and a sync.
				long diff = dt.numSecondsFrom(DateTime.now(TimeZone.getDefault())) / 60;
				int diffMinute = (int)(diff);
				if(diffMinute >= 10){
					check = true;
				}
			}
			if(check){
				Account account = mailManager.getDefaultAccount();
				MessagingController.getInstance(this).synchronizeMailbox(account, account.getInboxFolderName(), mailCallback);
			}
			
		}
	}
	
	
	/**
	 * When the day's work data reports it has just finished, shows a notification and saves null,
	 * so the next minute's check does not notify again, then refreshes work items.
	 */
	private void checkWorkBoard(){
		WorksInOneDayContent  dayContent = ChatDataManager.getInstance().getWorksInOneDay();
		
		if(dayContent != null){
			Log.i("AlarmService","checkWorkBoard  "+dayContent.getLastMinute()+" "+dayContent.getTimer());
		}
		
		if(dayContent != null && dayContent.isJustFinish()){
			NotificationHelper.getInstance().showWorkBoardNotification(dayContent);
			ChatDataManager.getInstance().saveWorksInOneDay(null);
			CommonUtils.notifyWorkItemsChangedAndRefresh();
		}
		
	}

	
}
