/*
 * Shows the bank transfer screen. Its only logic binds the title bar's back button and two contact
 * rows: one opens the support chat and the other dials the service number.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.GroupFileListContent;

public class PaymentBankActivity extends GroupsBaseActivity {
	
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_payment_bank);
		
		restoreConnection();
	}
	
	/**
	 * Called from onCreate after setContentView, since every lookup here needs the inflated
	 * layout.
	 */
	public void restoreConnection(){
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("银行转账");
		LinearLayout moreServiceRoot = (LinearLayout)findViewById(R.id.more_service_root);
		moreServiceRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chat opens only when the current user is not the fixed support account
				// itself.
				if(!currentUser.getId().equals("52396ae0f5b787a72000000c")){
					ActivityNavigator.startUserChat((Activity) PaymentBankActivity.this, "52396ae0f5b787a72000000c", "客服小安", "https://images.example/avatars/support.jpg", (GroupFileListContent.GroupFileContent) null, "");
				}
			}
		});
		LinearLayout more400Root = (LinearLayout)findViewById(R.id.more_400_root);
		more400Root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				// The dial intent is started only when the call permission check passes.
				if (CommonUtils.checkCallPermission(PaymentBankActivity.this))
					startActivity(intent);
			}
		});
	}

	@Override
	public void onUserChanged(boolean userChanged) {
		
	}
}
