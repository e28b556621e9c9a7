/*
 * Shows the organisation's professional-plan status and offers a button that opens the payment
 * screen. updatePayState fills in the payment state from the current user's company pay time and
 * CommonUtils.isProfessionalValid, together with the organisation's user count. It runs whenever
 * onUserChanged fires and whenever onCustomEvent receives a GroupChatContent of type "system", so
 * the screen follows account and system changes.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.GroupChatContent;
import com.smart.service.ChatDataManager;

public class BaseFunctionIntroActivity extends GroupsBaseActivity {

	private TextView userCountText;
	private TextView payStateText;
	private Button payButton;
	
	@Override
	public void onUserChanged(boolean isCurrentUserChanged) {
		updatePayState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_base_function_intro);
		
		initViews();
	}
	
	private void initViews() 
	{
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView backText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		backText.setText("Acme专业版");
		
		this.userCountText = (TextView) findViewById(R.id.base_user_count);
		this.payStateText = (TextView) findViewById(R.id.base_pay_state);
		this.payButton = (Button) findViewById(R.id.base_pay_btn);
		this.payButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				ActivityNavigator.startPayment(BaseFunctionIntroActivity.this, "");
			}
		});
	}
	
	private void updatePayState()
	{
		// An empty pay time means the plan was never paid, so the free-tier text is shown in the
		// normal colour. Otherwise the text shows the expiry date while the plan is valid, or an
		// expired notice in the highlight colour 0xFFFB5130.
		if (currentUser.getCom_info().getPayed_time().equals(""))
		{
			this.payStateText.setText("5人(含5人)以下免费");
			this.payStateText.setTextColor(0xFF333333);
		}
		else
		{
			if (CommonUtils.isProfessionalValid())
			{
				this.payStateText.setText("有效期至: " + currentUser.getCom_info().getPayed_time());
				this.payStateText.setTextColor(0xFF333333);
			}
			else
			{
				this.payStateText.setText("已到期");
				this.payStateText.setTextColor(0xFFFB5130);
			}
		}
		
		// The user count is recounted from ChatDataManager on every update rather than cached.
		this.userCountText.setText("当前组织用户数: " + ChatDataManager.getInstance().countAllGroupUsers());
	}
	
	@Override
	public boolean onCustomEvent(Object obj)
	{
		if (obj instanceof GroupChatContent)
		{
			GroupChatContent cb = (GroupChatContent) obj;
			if (cb != null)
			{
				if (cb.getType().equals("system"))
				{
					this.updatePayState();
				}
			}
		}
		
		// Always forwards to the superclass, so its handling still runs and its return value is
		// passed back.
		return super.onCustomEvent(obj);
	}
}
