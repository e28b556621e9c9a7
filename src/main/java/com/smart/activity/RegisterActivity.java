/*
 * Validates the typed account and then asks the server whether it already exists. In the default
 * mode the account is a phone number, in email mode an address, and in binding mode an ID, phone
 * or email. The INTENT_REGISTER_WITH_THIRD flag takes precedence over INTENT_REGISTER_TYPE, and
 * the chosen mode decides the title, hint, keyboard type and which check validateInput applies.
 * validateInput stores the accepted text in inputAccount, which the next button hands to a single
 * CheckAccountTask. The checkTask field stays set while that request is running, so repeated taps
 * are ignored. The reply sends unregistered accounts to email or phone verification and registered
 * ones to the welcome screen.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.content.RegisterUserPullContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

/**
 * First registration step: takes a phone number, email or TorneroID, asks the server whether it is
 * registered, and routes to verification or welcome.
 */
public class RegisterActivity extends GroupsBaseActivity {

	private EditText usernameEdit;

	private TextView titleText;

	private LinearLayout backLayout;

	private TextView mailLink;

	private Button nextButton;

	/**
	 * True selects email sign-up. It is read from the intent once, in onCreate.
	 */
	private boolean registerTypeFlag = false;

	/**
	 * True selects binding mode, which overrides registerTypeFlag in both the layout set-up and
	 * validation.
	 */
	private boolean withThirdFlag = false;

	/**
	 * Rewritten by every validateInput call: the trimmed entry on success, an empty string on
	 * failure.
	 */
	private String inputAccount;

	@Override
	public void onUserChanged(boolean val) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		registerTypeFlag = getIntent().getBooleanExtra(
				"INTENT_REGISTER_TYPE", false);
		withThirdFlag = getIntent().getBooleanExtra(
				"INTENT_REGISTER_WITH_THIRD", false);

		restoreConnection();
	}

	private void restoreConnection() {

		// 邮箱注册链接
		mailLink = (TextView) findViewById(R.id.register_mail);
		mailLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reopens this same activity in email mode and carries the binding flag along.
				ActivityNavigator.startRegister(RegisterActivity.this, true,
						withThirdFlag);
			}
		});

		// 账号或者邮箱的地方
		usernameEdit = (EditText) findViewById(R.id.register_username);

		nextButton = (Button) findViewById(R.id.register_btn);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					CommonUtils.hideKeyboard(RegisterActivity.this,
							usernameEdit);
					// A non-null checkTask means a request is still running, so tapping again does
					// nothing until onPostExecute clears the field.
					if (checkTask == null) {
						if (!"".equals(inputAccount)) {
							checkTask = new CheckAccountTask(inputAccount);
							checkTask
									.executeOnExecutor(BaseRequest.executor);
						}
					}
				}
			}

		});

		// 返回事件
		backLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("注册");

		// Binding mode comes first. When it is set, registerTypeFlag has no effect on this screen.
		if (withThirdFlag) {
			titleText.setText("绑定账号");
			mailLink.setVisibility(View.GONE);
			usernameEdit.setHint("TorneroID，手机号或Email");
			usernameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			usernameEdit
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		} else {
			// 邮箱注册
			if (registerTypeFlag) {
				mailLink.setVisibility(View.GONE);
				usernameEdit.setHint("输入邮箱注册");
				usernameEdit
						.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			} else {
				// 手机号
				mailLink.setVisibility(View.VISIBLE);
				usernameEdit.setHint("输入手机号注册");
				usernameEdit.setInputType(InputType.TYPE_CLASS_NUMBER); // 纯数字
			}
		}
	}

	/**
	 * Cleared at the start of onPostExecute, so both a failed and a successful check allow a new
	 * attempt.
	 */
	private CheckAccountTask checkTask;

	private class CheckAccountTask extends
			AsyncTask<Void, Void, Void> {

		private String account;

		private ProgressDialog progressDialog;

		private RegisterUserPullContent registerUserData;

		public CheckAccountTask(String account) {
			this.account = account;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. The result is read only in onPostExecute.
			registerUserData = ServerApi.checkVerifyKeyOrPull(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			checkTask = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(registerUserData,
					RegisterActivity.this, false)) {
				RegisterUserPullContent.UserData userData = registerUserData
						.getData();
				if (userData != null) {
					// A value of 0 goes to verification and 1 to the welcome screen. Any other
					// value, or null data, leaves the user on this screen with no message.
					if (userData.getIsRegister() == 0) {

						// 跳转到验证界面
						if (StringValidator.isEmail(account)) {
							ActivityNavigator.startRegisterEmail(
									RegisterActivity.this, account);
						} else if (StringValidator.matchesPattern(account)) {
							ActivityNavigator.startRegisterPhone(
									RegisterActivity.this, account);
						}

					} else if (userData.getIsRegister() == 1) {
						// 跳转登入界面
						String nickName = userData.getNickname();
						ActivityNavigator.startRegisterWelcome(
								RegisterActivity.this, account, nickName);
						CommonUtils.showToast("账号已存在,请直接登录", 10);
					}
				}
			} else {
				// The entry is cleared so the user types the account again.
				CommonUtils.showToast("请重新输入", 10);
				usernameEdit.setText("");
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			CommonUtils.hideKeyboard(RegisterActivity.this,
					RegisterActivity.this.usernameEdit);

			// The dialog is created once per task instance and cannot be cancelled, so the user
			// cannot act until the reply arrives.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(
						RegisterActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	private boolean validateInput() {
		boolean check = false;

		String username = usernameEdit.getText().toString().trim();

		// Each mode gets its own branch. Email mode needs an email, and phone mode needs the phone
		// pattern. Binding mode accepts the entry if any one of the length-range, email or phone
		// checks succeeds.
		if (registerTypeFlag && !StringValidator.isEmail(username)) {
			CommonUtils.showAlert((Context) this, "请输入一个有效的邮箱");
			inputAccount = "";
		} else if (!registerTypeFlag && !withThirdFlag
				&& !StringValidator.matchesPattern(username)) {
			CommonUtils.showAlert((Context) this, "请输入一个有效的手机号码");
			inputAccount = "";
		} else if (withThirdFlag
				&& (!(StringValidator.isLengthInRange(username)
						|| StringValidator.isEmail(username) || StringValidator
							.matchesPattern(username)))) {
			// 对输入的帐号做一个判断
			CommonUtils.showAlert((Context) this, username + "不是一个有效的DreamixID或手机号码或者邮箱，请重新输入");
			inputAccount = "";
		} else {
			inputAccount = username;
			check = true;
		}
		return check;
	}
}
