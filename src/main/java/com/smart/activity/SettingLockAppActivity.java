/*
 * Shows whether the gesture password is on and lets the user switch it. refreshPasswordState reads
 * the stored key and records the state in the toggle image's tag; the toggle's click handler reads
 * that tag back. Turning it off clears the key, while turning it on or tapping the settings row
 * opens the detail screen. refreshPasswordState needs the views bound by restoreConnection in
 * onCreate.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;

public class SettingLockAppActivity extends GroupsBaseActivity {
	ImageView passwordEnableImage;
	RelativeLayout passwordRoot;
	private LinearLayout leftButton;
	private TextView leftTitleText;
	
	@Override
	public void onUserChanged(boolean firstTime) {
		refreshPasswordState();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_setting_lock_app);
		restoreConnection();
	}
	
	public void restoreConnection(){
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SettingLockAppActivity.this.finish();
			}
		});
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("手势密码");
		
		passwordEnableImage = (ImageView) findViewById(R.id.setting_psw_enable_img);
		passwordEnableImage.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				// Reads the state that refreshPasswordState stored in the tag.
				boolean isEnabled = (Boolean) v.getTag();
				if(isEnabled) {
					// The row is then hidden by the refresh, since the key is cleared.
					UserSession.clearNoMoneyKey();
					refreshPasswordState();
				}
				else {
					ActivityNavigator.startSettingLockAppDetail(SettingLockAppActivity.this);					
				}
			}
		});
		
		passwordRoot = (RelativeLayout) findViewById(R.id.setting_psw_root);
		passwordRoot.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingLockAppDetail(SettingLockAppActivity.this);
			}
		});
	}
	
	public void refreshPasswordState() {
		// 手势密码
		String nkey = UserSession.getNoMoneyKey();
		// An empty stored key means no gesture password, so the toggle shows off and the settings
		// row is hidden.
		if (nkey.equals("")) {
			passwordEnableImage.setImageResource(R.drawable.android_button_disable);
			passwordEnableImage.setTag(false);
			passwordRoot.setVisibility(View.GONE);
		}else{
			passwordEnableImage.setImageResource(R.drawable.android_button_enable);
			passwordEnableImage.setTag(true);
			passwordRoot.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
		
}
