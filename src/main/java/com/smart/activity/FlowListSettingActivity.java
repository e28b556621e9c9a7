/*
 * Lists seven kinds of application flow settings under a titled bar. Each row opens
 * ActivityNavigator.startSettingApplication with its own fixed type code, "1" through "7", and the
 * left title button closes the screen.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;

/**
 * 审批流程设置入口
 */
public class FlowListSettingActivity extends GroupsBaseActivity {
	private TextView titleText;
	private LinearLayout leftButton;
	private RelativeLayout leaveRow;
	private RelativeLayout overtimeRow;
	private RelativeLayout outworkRow;
	private RelativeLayout businessTripRow;
	private RelativeLayout reimbursementRow;
	private RelativeLayout procurementRow;
	private RelativeLayout customRow;

	@Override
	public void onUserChanged(boolean isOnline) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flowlist_setting);
		restoreConnection();
	}

	private void restoreConnection() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("申请流程设置");

		// Each row passes a fixed type code string; leave is "1".
		leaveRow = (RelativeLayout) findViewById(R.id.setting_leave_root);
		leaveRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "1");
			}
		});

		overtimeRow = (RelativeLayout) findViewById(R.id.setting_overtime_root);
		overtimeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "2");
			}
		});

		// Outwork sends "4" and business trip below sends "3", so the codes do not follow the row
		// order.
		outworkRow = (RelativeLayout) findViewById(R.id.setting_outwork_root);
		outworkRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "4");
			}
		});

		businessTripRow = (RelativeLayout) findViewById(R.id.setting_business_trip_root);
		businessTripRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "3");
			}
		});

		reimbursementRow = (RelativeLayout) findViewById(R.id.setting_reimbursement_root);
		reimbursementRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "5");
			}
		});

		procurementRow = (RelativeLayout) findViewById(R.id.setting_procurement_root);
		procurementRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "6");
			}
		});
		// Custom flows use code "7".
		customRow = (RelativeLayout) findViewById(R.id.setting_custom_root);
		customRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingApplication(
						FlowListSettingActivity.this, "7");
			}
		});
	}

}
