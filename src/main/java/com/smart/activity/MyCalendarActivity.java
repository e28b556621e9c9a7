/*
 * Shows the user's jobs in a month calendar above a task list, with both fragments fed the same
 * sorted job list. The fragments are created lazily on the first refreshJobs, which runs when
 * onUserChanged fires or when a job-list request completes. refreshJobs merges stored jobs with
 * tasks created offline and sorts them. Date taps in the calendar drive the task list, and dates
 * selected in the task list move the calendar. Certain result codes from child screens trigger a
 * reload from the server.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.CalendarTaskFragment;
import com.smart.activity.fragment.MonthCalendarFragment;
import com.smart.base.CommonUtils;
import com.smart.base.GroupListLoader;
import com.smart.content.BaseContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.custom.calendar.CalendarListener;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MyCalendarActivity extends GroupsBaseActivity {
	//日历组件
	private MonthCalendarFragment calendarFragment;
	private CalendarTaskFragment taskFragment;
	/**
	 * Time of the last accepted selection, in ms. restoreConnection reads it, and the task
	 * fragment's onDateSelected updates it.
	 */
	private long lastSelectTime = 0;
	
	private ArrayList<JobListContent.JobItemContent> jobItems = new ArrayList<JobListContent.JobItemContent>();
	private GroupListLoader jobListRequest = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_calendar);
		
		initTitleBar();
	}
	
	private void initTitleBar() {
		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("我的日历");		
	}
	
	@Override
	public void onUserChanged(boolean isLogin) {
		if(taskFragment != null){
			// The task fragment's cache is cleared before refreshJobs, so it takes the new list
			// rather than keeping old items.
			taskFragment.clearCachedJobs();
		}
		refreshJobs();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public boolean restoreConnection(){
		long now = System.currentTimeMillis();
		// Accepts a call only when more than 300 ms have passed. After onDateSelected at t=1000, a
		// call at 1200 returns false and leaves the time unchanged. A call at 1400 returns true
		// and sets the time to 1400.
		if (now - lastSelectTime > 300) {
			lastSelectTime = now;
			return true;
		} else {
			return false;
		}
	}
	
	private void refreshJobs(){
		// The fragments are built on first use, so onCreate shows only the title bar until this
		// runs.
		if(calendarFragment == null){
			initCalendarViews();
		}
		
		jobItems.clear();
		jobItems.addAll(ChatDataManager.getInstance().getJobList());
		List<JobDetailResultContent.JobDetailContent> offlineTasks = ChatDataManager.getInstance().getOfflineCreateTasks();
		if(offlineTasks != null){
			for(JobDetailResultContent.JobDetailContent item :offlineTasks){
				// Each offline task is inserted at index 0, so they end up in reverse order at the
				// front. Collections.sort is stable, so among jobs that compare equal, the offline
				// ones stay first.
				jobItems.add(0, CommonUtils.convertToJobItem(item));
			}
		}
		
		Collections.sort(jobItems, new JobListContent.NoRemindSortComparator());
		
		calendarFragment.setJobs(jobItems);
		taskFragment.setJobs(jobItems);		
	}
	
	private void initCalendarViews() {
		calendarFragment = new MonthCalendarFragment();
		calendarFragment.setActivity(this);
		taskFragment = new CalendarTaskFragment();
		taskFragment.setListener(new CalendarTaskFragment.TaskLoadListener() {	
			@Override
			public void onLoadStart() {
			}
			
			@Override
			public void onLoadResult(boolean scrollBack) {
			}
		});
		taskFragment.setActivity(this);
		
		Bundle bundle = new Bundle();
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is 0-based, so 1 is added. January is passed as 1.
		bundle.putInt("month", calendar.get(Calendar.MONTH) + 1);
		bundle.putInt("year", calendar.get(Calendar.YEAR));
		bundle.putBoolean("enableSwipe", true);
		calendarFragment.setArguments(bundle);
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transation = manager.beginTransaction();
		transation.replace(R.id.home_task_calendar, calendarFragment);
		transation.replace(R.id.home_calendar_task, taskFragment);
		// commitAllowingStateLoss lets this run even after the activity state has been saved, for
		// example from a request callback.
		transation.commitAllowingStateLoss();
		
		calendarFragment.setCalendarListener(new CalendarListener() {
			@Override
			public void onDateClicked(DateTime date, View confirmView) {
				taskFragment.setSelectedDate(date);
			}
		});
		
		taskFragment.setCalendarView(new CalendarListener() {			
			@Override
			public void onDateSelected(DateTime date) {
				calendarFragment.moveToDate(date);
				lastSelectTime = System.currentTimeMillis();
			}

			@Override
			public void onDateClicked(DateTime date, View selectedView) {
				
			}
		});
	}
	
	/**
	 * 加载任务列表
	 */
	public void suspendConnection(boolean refresh){
		// One loader is created and reused. A later call runs it again only when it is not
		// loading, so overlapping requests are skipped.
		if(jobListRequest == null){
			jobListRequest = new GroupListLoader();
			jobListRequest.setListener(new RequestCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(BaseContent content) {
					JobListContent listContent = (JobListContent)content;
					if(CommonUtils.checkResponseSuccess(listContent, MyCalendarActivity.this, false)){
						// The server jobs are saved to ChatDataManager before refreshJobs, which
						// reads them back from there.
						if(listContent.getData() != null){
							ChatDataManager.getInstance().saveHomeTasks(listContent.getData());
							if(taskFragment != null){
								taskFragment.clearCachedJobs();
							}
							refreshJobs();
						}
					}

				}
			});
			jobListRequest.execute2();
		}else{
			if(!jobListRequest.isLoading()){
				jobListRequest.execute2();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any of these four result codes reloads the job list. Other codes leave it unchanged.
		if(resultCode == 5 ||		
				resultCode == 3 ||
				resultCode == 6 ||
				resultCode == 51 ){
			suspendConnection(true);
		}
	}
}
