/*
 * Collects a mail address and password for the provider key passed in the launching intent and,
 * for any key other than the other-provider key, checks the IMAP incoming server and then the SMTP
 * outgoing server through AccountChecker. The outgoing check is started from the incoming check's
 * success callback, and it reuses the account that callback returns. When both checks pass, the
 * account gets a signature and folder names, is saved, has its folders listed, and the screen
 * finishes with RESULT_OK. If a check fails, or the provider is the other-provider key, the user
 * goes to advanced setup, and an OK result from there is passed back the same way.
 */
package com.smart.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.setup.AccountChecker;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;

public class MailSetupAccountActivity extends GroupsBaseActivity {

	private TextView leftTitleText;
	private TextView rightTitleText;
	private LinearLayout leftTitleButton;
	private LinearLayout rightTitleButton;
	
	private EditText accountNameEdit;
	private EditText passwordEdit;
	/**
	 * Set only by validateInput once both fields are non-empty. checkServer and the advanced-setup
	 * launch read these values.
	 */
	private String emailAddress;
	private String password;
	private String providerKey;
	
	@Override
	public void onUserChanged(boolean forcedExit) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setup_account);
		
		providerKey = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
		// A missing or empty extra becomes the other-provider key, so the later equals calls never
		// see null and such a launch goes straight to advanced setup.
		if (providerKey == null || providerKey.equals("")) providerKey = "MAIL_PROVIDER_OTHER";
		
		initViews();
	}
	
	private void initViews() {
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("设置邮箱账号");
		
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("下一步");
		
		leftTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rightTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					if (isKnownProvider()) {
						// The chain starts with a null account. The incoming check's success
						// callback supplies the account that is used for the outgoing check.
						checkServer(Account.CheckDirection.INCOMING, null);
					}
					else {
						// 未知域名
						ActivityNavigator.startMailAdvancedSetup(MailSetupAccountActivity.this, providerKey, emailAddress, password, true);
					}
				}
			}
		});
		
		accountNameEdit = (EditText) findViewById(R.id.account_name);
		CommonUtils.showKeyboardDelayed(this, accountNameEdit);
		
		passwordEdit = (EditText) findViewById(R.id.account_passwd);
		
		// This must run after accountNameEdit is bound, because it writes into that field.
		fillDefaultDomain();
	}
	
	// Prefills the account field with the provider's mail domain
	private void fillDefaultDomain() {
		// Keys without a preset domain leave the field empty. For the others the field starts as
		// just the domain suffix, and the user types the local part in front of it.
		if (providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
		}
		else if (providerKey.equals("MAIL_PROVIDER_QQ")) {
			accountNameEdit.setText("@qq.com");
		}
		else if (providerKey.equals("MAIL_PROVIDER_163")) {
			accountNameEdit.setText("@163.com");
		}
		else if (providerKey.equals("MAIL_PROVIDER_126")) {
			accountNameEdit.setText("@126.com");
		}
		else if (providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
		}
		else if (providerKey.equals("MAIL_PROVIDER_OTHER")) {
		}
	}

	private boolean isKnownProvider() {
		// Every key except the other-provider key counts as known, including keys for which
		// checkServer sets no host.
		return !providerKey.equals("MAIL_PROVIDER_OTHER");
	}

	private boolean validateInput() {
		// Checks the account field and then the password field, and shows a toast for the first
		// empty one. Only when both are non-empty are they copied to the fields and true returned.
		// Whitespace alone passes, because only the exact empty string is rejected.
		boolean result = false;
		String name = accountNameEdit.getText().toString();
		if (name.equals("")) {
			CommonUtils.showToast("请输入邮箱账号", 10);
		} else {
			String password = passwordEdit.getText().toString();
			if (password.equals("")) {
				CommonUtils.showToast("请输入密码", 10);
			} else {
				emailAddress = name;
				// The local password shadows the field, so the field must be written through this.
				this.password = password;
				result = true;
			}
		}
		return result;
	}
	
	private void checkServer(final Account.CheckDirection direction, final Account account) {
		// Keys with no preset here keep these defaults: an empty host, port 0 and null security.
		ServerSettings.Type type = null;
		int port = 0;
		String host = "";
		ConnectionSecurity security = null;
		
		if (direction == Account.CheckDirection.INCOMING) {
			// check incoming
			type = ServerSettings.Type.IMAP;
			if (providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
				// 993 is the standard port for IMAP over implicit TLS. The outgoing branch uses
				// 465, the SMTP port for implicit TLS.
				port = 993;
				host = "imap.exmail.qq.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_QQ")) {
				port = 993;
				host = "imap.qq.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_163")) {
				port = 993;
				host = "imap.163.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_126")) {
				port = 993;
				host = "imap.126.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
			}
			else if (providerKey.equals("MAIL_PROVIDER_OTHER")) {
			}
		}
		else {
			// check outgoing
			type = ServerSettings.Type.SMTP;
			if (providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
				port = 465;
				host = "smtp.exmail.qq.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_QQ")) {
				port = 465;
				host = "smtp.qq.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_163")) {
				port = 465;
				host = "smtp.163.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_126")) {
				port = 465;
				host = "smtp.126.com";
				security = ConnectionSecurity.SSL_TLS_REQUIRED;
			}
			else if (providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
			}
			else if (providerKey.equals("MAIL_PROVIDER_OTHER")) {
			}
		}
		
		// One listener serves both directions, so onCheckSucceeded branches on the direction it is
		// handed.
		AccountChecker checker = new AccountChecker(this, account, type, direction, security, emailAddress, password, host, port, new AccountChecker.CheckListener() {
			@Override
			public void onCheckSucceeded(Account account, Account.CheckDirection direction) {
				// Incoming success only moves on to the outgoing check. The account is saved only
				// after the outgoing check passes.
				if (direction == Account.CheckDirection.INCOMING) 
					checkServer(Account.CheckDirection.OUTGOING, account);
				else {
					CommonUtils.showToast("邮箱验证成功", 10);
					
					// The signature is the current user's nickname followed by a fixed suffix.
					account.setSignature(currentUser.getNickname() + " 发送自ExampleApp");
					
					setSpecialFolderNames(account);
					// Saved after the folder names are set, so that they are kept with the account.
					account.save(Preferences.getPreferences(MailSetupAccountActivity.this));
					
					// Starts a folder listing for the new account, with no listener attached.
					MessagingController.getInstance(MailSetupAccountActivity.this).listFolders(account, true, null);
					
					// RESULT_OK tells the launching screen that an account was created.
					MailSetupAccountActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
			
			@Override
			public void onCheckFailed(final Account account, Account.CheckDirection direction) {
				CommonUtils.showToast("自动配置失败，请手动配置邮箱", 10);
				// On a failure in either direction, the account handed back is removed from
				// preferences before the entered address and password go to advanced setup.
				Preferences.getPreferences(MailSetupAccountActivity.this).deleteAccount(account);
				
				ActivityNavigator.startMailAdvancedSetup(MailSetupAccountActivity.this, providerKey, emailAddress, password, true);
			}
		});
		
		checker.startCheck();
	}
	
	private void setSpecialFolderNames(Account account) {
		account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
		account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
		account.setSentFolderName(getString(R.string.special_mailbox_name_sent));
		account.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Advanced setup's OK result is forwarded, so the caller sees success the same way for
		// automatic and manual setup. Any other result keeps this screen open for another try.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
