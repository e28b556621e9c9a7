/*
 * Lists the mail providers. Five entries open the account setup screen with their provider key,
 * while the other-provider entry goes straight to the advanced setup screen in create mode with an
 * empty name and password. When a screen started from here returns RESULT_OK, onActivityResult
 * opens the default account's inbox and closes this list.
 */
package com.smart.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.smart.base.ActivityNavigator;

public class MailChooseProviderActivity extends GroupsBaseActivity {
	
	private TextView titleText;
	private LinearLayout leftBtn;
	
	private RelativeLayout providerQqExmail;
	private RelativeLayout providerQq;
	private RelativeLayout provider163;
	private RelativeLayout provider126;
	private RelativeLayout providerExchange;
	private RelativeLayout providerOther;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_choose_provider);
		initViews();
	}
	
	@Override
	public void onUserChanged(boolean isChanged) {
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置邮箱账号");
		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		providerQqExmail = (RelativeLayout) findViewById(R.id.mail_provider_qq_exmail);
		// The key strings passed here are the same ones
		// MailAdvancedSetupActivity.fillDefaultSettings compares to choose IMAP and SMTP hosts.
		// The other entries follow the same pattern with their own key.
		providerQqExmail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.startMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ_EXMAIL");
			}
		});
		providerQq = (RelativeLayout) findViewById(R.id.mail_provider_qq);
		providerQq.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.startMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ");
			}
		});
		provider163 = (RelativeLayout) findViewById(R.id.mail_provider_163);
		provider163.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.startMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_163");
			}
		});
		provider126 = (RelativeLayout) findViewById(R.id.mail_provider_126);
		provider126.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.startMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_126");
			}
		});
		providerExchange = (RelativeLayout) findViewById(R.id.mail_provider_exchange);
		providerExchange.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityNavigator.startMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_EXCHANGE");
			}
		});
		providerOther = (RelativeLayout) findViewById(R.id.mail_provider_other);
		providerOther.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The trailing true selects create mode. The advanced screen then prefills
				// defaults and deletes the account if a check fails, and the two empty strings
				// leave name and password blank.
				ActivityNavigator.startMailAdvancedSetup(MailChooseProviderActivity.this, "MAIL_PROVIDER_OTHER"
						, "", "", true);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. RESULT_OK comes back after a successful setup, and this
		// screen then opens the inbox of the account from Preferences.getDefaultAccount() and closes itself.
		if(resultCode == RESULT_OK) {
			Account account =	Preferences.getPreferences(this).getDefaultAccount();
			LocalSearch inbox = new LocalSearch(account.getInboxFolderName());
			inbox.addAllowedFolder(account.getInboxFolderName());
			inbox.addAccountUuid(account.getUuid());
			ActivityNavigator.startMailList(this, inbox, true);
			// Closing after starting the mail list removes this chooser from the back stack.
			finish();
		}
	}
}
