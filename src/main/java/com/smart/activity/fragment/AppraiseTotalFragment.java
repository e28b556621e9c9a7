/*
 * Shows two counts from the user analysis, total completed and today's completed. bindData stores
 * the analysis, onCreateView finds the two text views, and onResume loads the current user; when
 * this page is the selected one, onResume then calls setEditMode(false) to fill the texts.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.UserAnalysisContent.UserAnalysis;
import com.smart.content.UserProfile;

public class AppraiseTotalFragment extends BaseFragment {
	private LayoutInflater inflater = null;

	private TextView totalCompleteText;
	private TextView todayCountText;

	private UserProfile profile = null;
	private UserAnalysis analysis = null;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data,int position,TabFragmentAdapter adapter) {
		super.bindFragment(activity, position,adapter);
		// Must run before onResume reaches setEditMode, which reads analysis.
		analysis = (UserAnalysis) data;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Loaded before the selection check below, because setEditMode fills the texts only when a
		// profile was found.
		profile  =  UserSession.getCurrentUser();
		
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			this.setEditMode(false);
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
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_appraise_total, container, false);
		this.bindViews(view);	
		return view;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void setEditMode(boolean editMode) {
		// The editMode argument is not used; any call fills the texts once a current user exists.
		if (profile != null){
			totalCompleteText.setText(analysis.getTotal_complete_count());
			todayCountText.setText(analysis.getToday_count());
		}
	}
	
	/**
	 * 绑定页面控件
	 * @param view
	 */
	private void bindViews(View view){
		totalCompleteText = (TextView)view.findViewById(R.id.appraise_total_complete_task_num);
		todayCountText = (TextView)view.findViewById(R.id.appraise_today_complete_task_num);
	}
}
