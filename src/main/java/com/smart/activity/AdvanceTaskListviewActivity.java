/*
 * Shows the jobs that JobListLoader returns for the job id passed in the intent, titled "前置任务".
 * The shared listener shows the loading view when loading starts and hides it when loading ends.
 * It fills the list only when loading succeeded with a non-null list.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.JobListLoader;
import com.smart.base.adapter.JobListAdapter;
import com.smart.content.JobListContent;
import com.smart.custom.LoadingView;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class AdvanceTaskListviewActivity extends GroupsBaseActivity {
	private LoadingView loadingView;
	private String jobId;
	private ListView taskList;
	
	@Override
	public void onUserChanged(boolean newLogin) {
	}

	/**
	 * Created with the activity, before onCreate; the null checks cover callbacks that fire before
	 * the views are bound.
	 */
	JobListLoader.Listener taskCallback = new JobListLoader.Listener(){
		@Override
		public void onStart() {
			if(loadingView!=null){
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onJobsLoaded(boolean success,ArrayList<JobListContent.JobItemContent> jobList) {
			if(loadingView!=null){
				loadingView.setVisibility(View.GONE);
			}
			// On failure the list keeps whatever visibility the layout gives it, and only the
			// loading view is hidden.
			if(success && jobList!=null){
				if(taskList !=null){
					JobListAdapter adapter = new JobListAdapter(AdvanceTaskListviewActivity.this,jobList);
					taskList.setAdapter(adapter);
					taskList.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.advance_task_list);
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		restoreConnection();
	}
	
	/**
	 * Views are bound before the loader starts, so its callbacks find loadingView and taskList in
	 * place.
	 */
	private void restoreConnection() {
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		taskList = (ListView)findViewById(R.id.advance_task_list);
		TextView title = (TextView)findViewById(R.id.groups_titlebar_left_text);
		title.setText("前置任务");

		LinearLayout backBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvanceTaskListviewActivity.this.finish();
			}
		});
		
		// jobId may be null if the intent lacked the extra; it is passed to the loader unchanged.
		new JobListLoader(jobId, taskCallback).executeOnExecutor(BaseRequest.executor);
	}
	
}
