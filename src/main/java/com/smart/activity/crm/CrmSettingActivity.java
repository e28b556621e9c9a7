/*
 * Shows the CRM settings menu: a back button, a title, and three rows that each open a separate
 * settings screen through ActivityNavigator, one each for sale sources, sale steps and customer
 * status. onCreate sets the content view before calling restoreConnection, which must happen in
 * that order because restoreConnection looks up every view in the layout. This screen holds no
 * data of its own and returns no result.
 */
package com.smart.activity.crm;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;

public class CrmSettingActivity extends GroupsBaseActivity {
	private LinearLayout backButton;
	private TextView titleText;
	private RelativeLayout sourceRoot;
	private RelativeLayout stepRoot;
	private RelativeLayout customerStatusRoot;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_setting);
		
		restoreConnection();
	}
	
	@Override
	public void onUserChanged(boolean available) {
	}
	
	/**
	 * Binds each row's click to its settings screen; if the layout lacks one of these ids, the
	 * lookup gives null and setting the listener fails.
	 */
	public void restoreConnection() {
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {			
    		@Override
    		public void onClick(View v) {
    			CrmSettingActivity.this.finish();
    		}
    	});
        
        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("CRM功能设置");
        
        sourceRoot = (RelativeLayout)findViewById(R.id.crm_setting_source_root);
        sourceRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmSaleSourceSetting(CrmSettingActivity.this);
			}
		});
        
        stepRoot = (RelativeLayout)findViewById(R.id.crm_setting_step_root);
        stepRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmSaleStepSetting(CrmSettingActivity.this);
			}
		});
        
        customerStatusRoot = (RelativeLayout)findViewById(R.id.crm_setting_customer_status_root);
        customerStatusRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmCustomerStatusSetting(CrmSettingActivity.this);
			}
		});
	}
}
