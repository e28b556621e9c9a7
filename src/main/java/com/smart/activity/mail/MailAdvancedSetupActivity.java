/*
 * Lets the user enter or edit the IMAP and SMTP settings of a mail account, and saves them only
 * after AccountChecker accepts both directions. In create mode (isCreate from the intent), the
 * form is prefilled from the intent and a provider key. Otherwise it is loaded from the default
 * account, with the address and usernames locked. The right title button starts the incoming
 * check, and the CheckListener callbacks chain the outgoing check after it; the outgoing success
 * saves the account. The SSL and same-as-incoming toggles keep their state as Boolean tags on
 * their ImageViews, and startAccountCheck reads those tags back.
 */
package com.smart.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.Account.CheckDirection;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.ServerSettings.Type;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.UnavailableStorageException;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.setup.AccountChecker;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

/**
 * 高级设置：需要填写详细的收发邮件服务器，邮箱账号和密码等。
 */
public class MailAdvancedSetupActivity extends GroupsBaseActivity implements AccountChecker.CheckListener {

	private TextView titleLeftText;
	private TextView titleRightText;
	private LinearLayout titleLeftBtn;
	private LinearLayout titleRightBtn;
	private EditText addressEdit;
	private RelativeLayout serverTypeRoot;
	private TextView serverTypeText;
	private EditText incomingServerEdit;
	private EditText incomingAccountEdit;
	private EditText incomingPasswordEdit;
	private EditText incomingPortEdit;
	private RelativeLayout incomingSslRoot;
	/**
	 * The Boolean tag on this image is the incoming SSL switch: true maps to SSL_TLS_REQUIRED and
	 * false to NONE in startAccountCheck.
	 */
	private ImageView incomingSslImg;
	private EditText outgoingServerEdit;
	private EditText outgoingAccountEdit;
	private EditText outgoingPasswordEdit;
	private EditText outgoingPortEdit;
	private RelativeLayout outgoingSslRoot;
	private ImageView outgoingSslImg;
	private RelativeLayout sameAsIncomingRoot;
	/**
	 * The Boolean tag on this image is the same-as-incoming switch. When it is true, the outgoing
	 * account section is hidden and the incoming name and password are used for SMTP.
	 */
	private ImageView sameAsIncomingImg;
	private LinearLayout outgoingAccountRoot;
	private TextView askForHelpText;//只在创建账号时显示。

	private RelativeLayout resetAccountBtn;//只在修改账号设置时显示
	
	/**
	 * Provider key from the intent; null or empty becomes MAIL_PROVIDER_OTHER. Only
	 * fillDefaultSettings reads it, to choose the server host names.
	 */
	private String provider;
	//账号名和密码预先填写好的
	private String accountName;
	private String accountPassword;
	
	private boolean isCreate = false;//当从选择邮箱厂商列表界面时，该值才为true
	
	/**
	 * Assigned only by loadAccountSettings in edit mode. It is the Account handed to the first
	 * AccountChecker.
	 */
	private Account account;//当前的账号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setup_advanced);
		
		// Later code calls equals, setText and trim on these values, so the defaults below make
		// sure none of them stays null.
		provider = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
		accountName = getIntent().getStringExtra("INTENT_MAIL_ACCOUNT_NAME_KEY");
		accountPassword = getIntent().getStringExtra("INTENT_MAIL_ACCOUNT_PASSWORD_KEY");
		isCreate = getIntent().getBooleanExtra("INTENT_MAIL_IS_CREATE_KEY", false);
		
		if(provider == null || provider.equals("")) {
			provider = "MAIL_PROVIDER_OTHER";
		}
		
		if(accountName == null) {
			accountName = "";
		}
		
		if(accountPassword == null) {
			accountPassword = "";
		}
		
		// Runs after the extras are normalised, because initViews branches on isCreate and fills
		// fields from these values.
		initViews();
	}

	@Override
	public void onUserChanged(boolean isChanged) {
		
	}

	/**
	 * Finds the views and wires the listeners, then switches both SSL toggles and the
	 * same-as-incoming toggle on. The mode-specific fill runs last, so loadAccountSettings can
	 * override those defaults.
	 */
	private void initViews() {
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("设置邮箱账号");
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("下一步");
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// In create mode the account field is still null here. It is only assigned in
		// loadAccountSettings. The incoming check always runs first, and the outgoing check is
		// started from onCheckSucceeded(...) once the incoming direction reports back.
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startAccountCheck(CheckDirection.INCOMING, account);
			}
		});
		
		addressEdit = (EditText) findViewById(R.id.setup_mail_address);
		serverTypeRoot = (RelativeLayout) findViewById(R.id.setup_mail_server_type_root);
		serverTypeText = (TextView) findViewById(R.id.setup_mail_server_type_text);
		
		incomingServerEdit = (EditText) findViewById(R.id.setup_mail_incoming_server); 
		incomingAccountEdit = (EditText) findViewById(R.id.setup_mail_incoming_account_name); 
		incomingPasswordEdit = (EditText) findViewById(R.id.setup_mail_incoming_account_passwd); 
		incomingPortEdit = (EditText) findViewById(R.id.setup_mail_incoming_port);
		incomingSslRoot = (RelativeLayout) findViewById(R.id.setup_mail_incoming_ssl_switch_root);
		// The listener reads incomingSslImg only when clicked, so assigning that field a few steps
		// later is early enough; the same holds for the other two toggles.
		incomingSslRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSsl = (Boolean) incomingSslImg.getTag();
				setIncomingSslEnabled(!isSsl);
			}
		});
		incomingSslImg = (ImageView) findViewById(R.id.setup_mail_incoming_ssl_switch_img);
		
		outgoingServerEdit = (EditText) findViewById(R.id.setup_mail_outgoing_server);
		outgoingAccountEdit = (EditText) findViewById(R.id.setup_mail_outgoing_account_name);
		outgoingPasswordEdit = (EditText) findViewById(R.id.setup_mail_outgoing_account_passwd);
		outgoingPortEdit = (EditText) findViewById(R.id.setup_mail_outgoing_port);
		outgoingAccountRoot = (LinearLayout) findViewById(R.id.setup_mail_outgoing_account_root);
		outgoingSslRoot = (RelativeLayout) findViewById(R.id.setup_mail_outgoing_ssl_switch_root);
		outgoingSslRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isSsl = (Boolean) outgoingSslImg.getTag();
				setOutgoingSslEnabled(!isSsl);
			}
			
		});
		outgoingSslImg = (ImageView) findViewById(R.id.setup_mail_outgoing_ssl_switch_img);
		
		// These calls put the first Boolean tag on each image. The click listeners and
		// startAccountCheck cast getTag() to Boolean, so the tag has to exist before any click.
		setIncomingSslEnabled(true);
		setOutgoingSslEnabled(true);
		
		sameAsIncomingRoot = (RelativeLayout) findViewById(R.id.setup_outgoing_account_same_as_incoming_root);
		sameAsIncomingRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = (Boolean) sameAsIncomingImg.getTag();
				setSameAsIncoming(!isChecked);
			}
		});
		sameAsIncomingImg = (ImageView) findViewById(R.id.setup_outgoing_account_same_as_incoming_img);
		setSameAsIncoming(true);
		
		askForHelpText = (TextView) findViewById(R.id.setup_mail_ask_for_help);
		resetAccountBtn = (RelativeLayout) findViewById(R.id.setup_reset_account_btn);
		resetAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmResetAccount();
			}
		});
		
		if(isCreate) {
			fillDefaultSettings();
			askForHelpText.setVisibility(View.VISIBLE);
			resetAccountBtn.setVisibility(View.GONE);
			titleRightText.setText("下一步");
		} else {
			loadAccountSettings();
			askForHelpText.setVisibility(View.GONE);
			resetAccountBtn.setVisibility(View.VISIBLE);
			titleRightText.setText("保存");
		}
	}

	/**
	 * Decodes the default account's store and transport URIs into ServerSettings and copies host,
	 * port, username and password into the form. Address and usernames are disabled, so only
	 * servers, ports, passwords and SSL can change here.
	 */
	private void loadAccountSettings() {
		account = Preferences.getPreferences(this).getDefaultAccount();
		incomingAccountEdit.setEnabled(false);
		outgoingAccountEdit.setEnabled(false);
		addressEdit.setEnabled(false);
		ServerSettings incoming = RemoteStore.decodeStoreUri(account.getStoreUri());
        ServerSettings outgoing = Transport.decodeTransportUri(account.getTransportUri());
        
        addressEdit.setText(account.getEmail());
        
        incomingAccountEdit.setText(incoming.username);
        outgoingAccountEdit.setText(outgoing.username);
        incomingPortEdit.setText("" + incoming.port);
        outgoingPortEdit.setText("" + outgoing.port);
        incomingServerEdit.setText(incoming.host);
        outgoingServerEdit.setText(outgoing.host);
        incomingPasswordEdit.setText(incoming.password);
        outgoingPasswordEdit.setText(outgoing.password);
        
        // Only SSL_TLS_REQUIRED shows a toggle as on. Any other stored security value shows as
        // off, and the next check then sends NONE.
        setIncomingSslEnabled(incoming.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED);
        setOutgoingSslEnabled(outgoing.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED);
        boolean sameAsIncoming = true;
        // Example: the same username and password on both sides gives true, and the outgoing
        // fields are hidden. A different SMTP password gives false, and they are shown.
        if(!incoming.password.equals(outgoing.password) || !incoming.username.equals(outgoing.username)) {
        	sameAsIncoming = false;
        } else {
        	sameAsIncoming = true;
        }
        setSameAsIncoming(sameAsIncoming);
	}

	/**
	 * Ports default to 993 and 465, the standard implicit-TLS ports for IMAP and SMTP, which match
	 * the SSL toggles that initViews switched on.
	 */
	private void fillDefaultSettings() {
		addressEdit.setText(accountName);
		// The watcher is added after the address prefill, so that setText does not fire it. From
		// then on, each edit of the address overwrites both account-name fields, including text
		// the user typed there.
		addressEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				incomingAccountEdit.setText(s.toString());
				outgoingAccountEdit.setText(s.toString());
			}
			
		});
		incomingAccountEdit.setText(accountName);
		incomingPasswordEdit.setText(accountPassword);
		outgoingAccountEdit.setText(accountName);
		outgoingPasswordEdit.setText(accountPassword);
		incomingPortEdit.setText("993");
		outgoingPortEdit.setText("465");
		
		// Only four provider keys get host names. The Exchange and other keys leave both server
		// fields empty, so the user must type them or the check stops at the empty-field toast.
		if(provider.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
			incomingServerEdit.setText("imap.exmail.qq.com");
			outgoingServerEdit.setText("smtp.exmail.qq.com");
		} else if(provider.equals("MAIL_PROVIDER_QQ")) {
			incomingServerEdit.setText("imap.qq.com");
			outgoingServerEdit.setText("smtp.qq.com");
		} else if(provider.equals("MAIL_PROVIDER_163")) {
			incomingServerEdit.setText("imap.163.com");
			outgoingServerEdit.setText("smtp.163.com");
		} else if(provider.equals("MAIL_PROVIDER_126")) {
			incomingServerEdit.setText("imap.126.com");
			outgoingServerEdit.setText("smtp.126.com");
		} else if(provider.equals("MAIL_PROVIDER_EXCHANGE")) {
		} else if(provider.equals("MAIL_PROVIDER_OTHER")) {
			
		}
	}
	
	/**
	 * Reads and trims every field, builds the settings for one direction and starts an
	 * AccountChecker, which reports back to onCheckSucceeded or onCheckFailed on this activity.
	 * Both directions are validated on every call, so the outgoing fields must be complete even
	 * for the incoming check.
	 */
	private void startAccountCheck(CheckDirection direction, Account account) {
		boolean isChecked = (Boolean) sameAsIncomingImg.getTag();
		String inAccount = incomingAccountEdit.getText().toString().trim();
		String outAccount = null;
		// With same-as-incoming on, the hidden outgoing fields are ignored even if they hold text.
		if(isChecked) {
			outAccount = incomingAccountEdit.getText().toString().trim();
		} else {
			outAccount = outgoingAccountEdit.getText().toString().trim();
		}
		
		String inPassword = incomingPasswordEdit.getText().toString().trim();
		String outPassword = null;
		if(isChecked) {
			outPassword = incomingPasswordEdit.getText().toString().trim();
		} else {
			outPassword = outgoingPasswordEdit.getText().toString().trim();
		}
		
		String inServer = incomingServerEdit.getText().toString().trim();
		String outServer = outgoingServerEdit.getText().toString().trim();
		String inPort = incomingPortEdit.getText().toString().trim();
		String outPort = outgoingPortEdit.getText().toString().trim();
		
		// -1 is passed as the fallback and is treated as a missing port by the check below.
		int port_in = CommonUtils.parseIntOrDefault(inPort, -1);
		int port_out = CommonUtils.parseIntOrDefault(outPort, -1);
		
		boolean isInSsl = (Boolean) incomingSslImg.getTag();
		boolean isOutSsl = (Boolean) outgoingSslImg.getTag();
		
		// The toggle offers only two modes: on means SSL_TLS_REQUIRED and off means NONE.
		ConnectionSecurity security_in = ConnectionSecurity.NONE;
		if(isInSsl) {
			security_in = ConnectionSecurity.SSL_TLS_REQUIRED;
		}
		ConnectionSecurity security_out = ConnectionSecurity.NONE;
		if(isOutSsl) {
			security_out = ConnectionSecurity.SSL_TLS_REQUIRED;
		}
		
		// Any empty value or -1 port stops here with a toast, and no checker is created.
		if(inAccount.equals("") || inPassword.equals("") || outAccount.equals("")
				|| outPassword.equals("") || inServer.equals("") || outServer.equals("")
				|| port_in == -1 
				|| port_out == -1) {
			CommonUtils.showToast("请填写邮箱账号信息", 10);
			return;
		}
		
		// Incoming is always checked as IMAP and outgoing as SMTP, each with its own security,
		// credentials, host and port.
		if(direction == CheckDirection.INCOMING) {
			AccountChecker checker = new AccountChecker(this, account, Type.IMAP, CheckDirection.INCOMING
					, security_in, inAccount, inPassword, inServer, port_in, this);
			checker.startCheck();
		} else {
			AccountChecker checker = new AccountChecker(this, account, Type.SMTP, CheckDirection.OUTGOING
					, security_out, outAccount, outPassword, outServer, port_out, this);
			checker.startCheck();
		}
	}
	
	/**
	 * Icon, tag and outgoing section visibility change together, so the tag read elsewhere always
	 * matches what is shown.
	 */
	private void setSameAsIncoming(boolean isChecked) {
		if(!isChecked) {
			sameAsIncomingImg.setImageResource(R.drawable.android_button_disable);
			sameAsIncomingImg.setTag(false);
			outgoingAccountRoot.setVisibility(View.VISIBLE);
		} else {
			sameAsIncomingImg.setImageResource(R.drawable.android_button_enable);
			sameAsIncomingImg.setTag(true);
			outgoingAccountRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Icon and tag change together, and the tag is the value that the click listener and
	 * startAccountCheck read back.
	 */
	private void setIncomingSslEnabled(boolean isEnabled) {
		if(!isEnabled) {
			incomingSslImg.setImageResource(R.drawable.android_button_disable);
			incomingSslImg.setTag(false);
		} else {
			incomingSslImg.setImageResource(R.drawable.android_button_enable);
			incomingSslImg.setTag(true);
		}
	}
	
	private void setOutgoingSslEnabled(boolean isEnabled) {
		if(!isEnabled) {
			outgoingSslImg.setImageResource(R.drawable.android_button_disable);
			outgoingSslImg.setTag(false);
		} else {
			outgoingSslImg.setImageResource(R.drawable.android_button_enable);
			outgoingSslImg.setTag(true);
		}
	}

	@Override
	public void onCheckSucceeded(Account account, CheckDirection direction) {
		if(direction == CheckDirection.INCOMING) {
			startAccountCheck(CheckDirection.OUTGOING, account);
		} else { //OUTGOING
			CommonUtils.showToast("邮箱验证成功", 10);
			// New accounts get a default signature built from the current user's nickname, and
			// localized special folder names, before their first save.
			if(isCreate) {
				account.setSignature(currentUser.getNickname() + " 发送自Corvana");
				setFolderNames(account);
			}
			// After saving, listFolders is asked to fetch the account's folder list, with a null
			// listener.
			account.save(Preferences.getPreferences(this));
			MessagingController.getInstance(this).listFolders(account, true, null);
			
			// Edit mode opens the default account's inbox itself. Create mode only returns
			// RESULT_OK and leaves the next screen to the caller.
			if(!isCreate) {
				// When editing, the account is fetched again as the default account rather than taken
				// from the callback argument.
				account =	Preferences.getPreferences(this).getDefaultAccount();
				LocalSearch inbox = new LocalSearch(account.getInboxFolderName());
				inbox.addAllowedFolder(account.getInboxFolderName());
				inbox.addAccountUuid(account.getUuid());
				ActivityNavigator.startMailList(this, inbox, true);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			//关闭通知消息
			NotificationHelper.getInstance().cancelMailNotification();
		}
	}

	@Override
	public void onCheckFailed(Account account, CheckDirection direction) {
		if(isCreate) {
			//验证失败以后就将之前创建的账号删除。
			Preferences.getPreferences(this).deleteAccount(account);
		}
		
		if(direction == CheckDirection.INCOMING) {
			CommonUtils.showToast("账号验证失败，请重新输入", 10);
		} else if(direction == CheckDirection.OUTGOING) {
			CommonUtils.showToast("账号验证失败，请重新输入", 10);
		}
	}
	
	/**
	 * Set special folder names from the localized resource strings.
	 */
	private void setFolderNames(Account account) {
		account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
		account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
		account.setSentFolderName(getString(R.string.special_mailbox_name_sent));
		account.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));
	}
	
	/**
	 * On confirm, deletes the default account's local store first and then the account itself.
	 * Cancel does nothing.
	 */
	private void confirmResetAccount() {
		DialogUtils2.createTitledDialog(this, "确定重置邮箱账号?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Account account = Preferences.getPreferences(MailAdvancedSetupActivity.this).getDefaultAccount();
					//删除账号
					account.getLocalStore().delete();
					Preferences.getPreferences(MailAdvancedSetupActivity.this).deleteAccount(account);
					// Result code 61 is passed up by MailSettingActivity.onActivityResult. If
					// either call above throws, a failure toast is shown, the screen stays
					// open and 61 is not sent.
					setResult(61);
					finish();
					//关闭通知消息
					NotificationHelper.getInstance().cancelMailNotification();
					// These run after finish() has been requested: the mail notification is
					// cancelled and ChatDataManager's email-check state is cleared.
					ChatDataManager.getInstance().clearEmailCheck();
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
					CommonUtils.showToast("重置邮箱账号失败，请稍后重试", 10);
				} catch (MessagingException e) {
					e.printStackTrace();
					CommonUtils.showToast("重置邮箱账号失败，请稍后重试", 10);
				}
			}
			
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
			
		})
		.create().show();
	}
}
