/*
 * Shows four counters for one group member: total and today's completed tasks from the "score"
 * analysis result, and total and today's tomato counts from the signed-in user's profile. An
 * AnalyseDetailTask loads the analysis once and it is kept in scoreDetail; later refreshes only
 * redraw the counters from it. onResume re-reads the profile and refreshes only when the host's
 * selected index equals this page's position, resetting that index afterwards.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.UserCompanyAppraiseActivity;
import com.smart.base.AnalyseDetailTask;
import com.smart.base.UserSession;
import com.smart.content.AnalyseDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.custom.LoadingView;
import com.smart.request.BaseRequest;

public class UserCompanyTotalFragment extends BaseAppraiseFragment {
	private UserCompanyAppraiseActivity activity = null;
	private LayoutInflater inflater = null;
	private int position = 0;
	private TextView totalTasksView;
	private TextView todayTasksView;
	private TextView totalTomatoView;
	private TextView todayTomatoView;
	/**
	 * The group member whose counts are loaded; its group and user ids are passed to the task.
	 */
	private GroupInfoContent.GroupUser host;
	private LoadingView loadingView;
	private UserProfile profile = null;
	private LinearLayout chartRoot;
	private AnalyseDetailContent.AnalyseDetailContentWrapper scoreDetail = null;
	private AnalyseDetailTask loader=null;
	
	@Override
	public void bindData(Activity host, Object data, int position) {
		this.activity = (UserCompanyAppraiseActivity)host;
		this.position = position;
		this.host = (GroupInfoContent.GroupUser)data;
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		// The profile is read on each resume, so refreshCounts must not run before the first
		// onResume.
		this.profile = UserSession.getCurrentUser();
		if(activity.getSelectedIndex()==position){
			activity.resetSelectedIndex();
			refreshData(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_user_company_total, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void refreshData(boolean useCache) {
		if(!useCache){
			// A task starts only when nothing is cached and no task is running; every other path
			// redraws from whatever is cached.
			if(scoreDetail==null && loader==null){
				loader = new AnalyseDetailTask(activity, host.getGroup_id(), "score", "", host.getUser_id(), 1, new AnalyseDetailTask.AnalyseDetailCallback() {
					
					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						chartRoot.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result) {
						loadingView.setVisibility(View.INVISIBLE);
						chartRoot.setVisibility(View.VISIBLE);
						// The reference is cleared even on a null result, so the next refresh can
						// retry.
						loader = null;
						if(result!=null){
							scoreDetail = result;
							refreshCounts();
						}
					}
				});
				loader.executeOnExecutor(BaseRequest.executor,new Void[]{});
			}else{
				refreshCounts();
			}
		}else{
			refreshCounts();
		}
	}
	
	public void refreshCounts(){
		// With no result yet nothing changes; the tomato counts come from profile, not from the
		// task result.
		if(scoreDetail!=null){
			totalTasksView.setText(scoreDetail.getTotal_complete_count());
			todayTasksView.setText(scoreDetail.getToday_count());
			totalTomatoView.setText(profile.getTomato_total());
			todayTomatoView.setText(profile.getTomato_today());
			
			chartRoot.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	private void bindViews(View view) {
		totalTasksView = (TextView) view.findViewById(R.id.appraise_total_complete_task_num);
		todayTasksView = (TextView) view.findViewById(R.id.appraise_today_complete_task_num);
		totalTomatoView = (TextView) view.findViewById(R.id.appraise_total_tomato_num);
		todayTomatoView = (TextView) view.findViewById(R.id.appraise_today_tomato_num);
		chartRoot = (LinearLayout) view.findViewById(R.id.chart_root);
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
	}

}
