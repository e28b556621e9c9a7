package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.base.ActivityNavigator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

/**
 * Shown once a new company has been created: names the company and leads either into the app or
 * straight to inviting colleagues.
 */
public class CompanyFunctionFinishActivity extends GroupsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_function_option_finish);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setVisibility(View.INVISIBLE);
		TextView titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("创建成功");

		TextView companyText = (TextView) findViewById(R.id.company_name);
		if (currentUser != null && currentUser.getCom_info() != null) {
			companyText.setText(currentUser.getCom_info().getCompany_name());
		}

		Button startButton = (Button) findViewById(R.id.start_btn);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSmartCoverTab(CompanyFunctionFinishActivity.this);
				finish();
			}
		});
		Button inviteButton = (Button) findViewById(R.id.invite_btn);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSmartCoverSecondTab(CompanyFunctionFinishActivity.this, true);
				finish();
			}
		});
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
