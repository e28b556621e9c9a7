/*
 * Prompts a signed-in user to replace their password, or to skip that step or switch accounts.
 * onCreate reads the old password and an organization list from the Intent, wires the controls in
 * restoreConnection, then clears the user's new-user flag and saves it. The next button validates
 * the two inputs and runs PasswordChangeTask. On success the task stores the returned token and
 * jwt, opens organization switching through navigateToMain and closes this screen. The back key
 * exits the app.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UserLoginContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

/**
 * 第一次提示修改密码页面
 * 
 */
public class FirstChangePasswordActivity extends GroupsBaseActivity {
	/**
	 * Minimum length handed to StringValidator; the toast text repeats the 6, so both must change
	 * together.
	 */
	private final int minPasswordLength = 6;
	private Button nextButton;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private TextView changeAccountText;
	private TextView skipStepText;
	private String oldPassword = "";
	private ArrayList<OrganizationInfoContent> organizations = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_change_password);
		// getStringExtra returns null when the extra is absent, which replaces the "" default.
		oldPassword = getIntent().getStringExtra(
				"INTENT_OLD_PASSWORD_KEY");
		organizations = getIntent()
				.getParcelableArrayListExtra(
						"INTENT_CHOOSE_ORGANIZATION_LIST_KEY");
		restoreConnection();
		// The flag is cleared and persisted on arrival, whether the user later changes the
		// password, skips or switches account.
		currentUser.setIs_new_user("0");
		UserSession.refreshSavedUser(this);
	}

	public void restoreConnection() {
		nextButton = (Button) findViewById(R.id.go_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both inputs are trimmed before checking, so " abc123 " is validated and sent as
				// "abc123".
				String newPassword = newPasswordInput.getText().toString()
						.trim();
				String confirmPassword = confirmPasswordInput.getText()
						.toString().trim();
				// Checks run in order (empty, then pattern and minimum length, then match), and
				// only the first failure shows a toast.
				if ("".equals(newPassword)) {
					CommonUtils.showToast("请输入新密码",
							10);
				} else if (!StringValidator.matchesPatternMinLength(
						newPassword, minPasswordLength)) {
					CommonUtils.showToast("请输入至少6位密码，密码只允许英文，数字，不能有空格。",
							10);
				} else if (!newPassword.equals(confirmPassword)) {
					CommonUtils.showToast("两次输入的密码不一致，请重新输入。",
							10);
				} else {
					CommonUtils.hideKeyboard(FirstChangePasswordActivity.this,
							newPasswordInput);
					// Uses the shared BaseRequest.executor; the non-cancelable dialog from
					// onPreExecute covers the screen until the result arrives.
					new PasswordChangeTask(oldPassword, newPassword)
							.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		changeAccountText = (TextView) findViewById(R.id.change_account);
		changeAccountText.setText(Html.fromHtml("<u>切换登录账号</u>"));
		changeAccountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the current user in memory and in saved storage before the logout flow
				// starts, so the next screen sees no session.
				UserSession.setCurrentUser((UserProfile) null, false);
				UserSession.refreshSavedUser(FirstChangePasswordActivity.this);
				ActivityNavigator.startInitForLogout((Context) FirstChangePasswordActivity.this);
				finish();
			}
		});

		newPasswordInput = (EditText) findViewById(R.id.editText1);
		confirmPasswordInput = (EditText) findViewById(R.id.editText2);
		skipStepText = (TextView) findViewById(R.id.pass);
		skipStepText.setText(Html.fromHtml("<u>跳过此步骤</u>"));
		skipStepText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip takes the same route as a successful change, with no server call.
				navigateToMain();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the whole app instead of returning to an earlier screen; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppExitHelper.exitApp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 修改当前用户密码
	 * 
	 */
	private class PasswordChangeTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Written on the background thread in requestPasswordChange and read on the main thread in
		 * handleChangeResult; AsyncTask orders these two steps.
		 */
		private UserLoginContent response;
		private ProgressDialog progressDialog;
		private String oldPasswordValue;
		private String newPasswordValue;

		public PasswordChangeTask(String oldPassword, String newPassword) {
			this.oldPasswordValue = oldPassword;
			this.newPasswordValue = newPassword;
		}

		/**
		 * Sends the current user's id and token with the old and new passwords.
		 */
		protected Void requestPasswordChange(Void... params) {
			response = ServerApi.editPassword(
					currentUser.getId(), currentUser.getToken(),
					oldPasswordValue, newPasswordValue);
			return null;
		}

		protected void handleChangeResult(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(response,
					FirstChangePasswordActivity.this, false)) {
				// A success response without data still counts as success, but the stored token
				// and jwt stay unchanged.
				if (response.getData() != null) {
					currentUser.setToken(response.getData().getToken());
					currentUser.setJwt(response.getData().getJwt());
					UserSession.saveUser(currentUser,
							FirstChangePasswordActivity.this);
				}

				CommonUtils.showToast("修改密码成功",
						10);
				navigateToMain();

				// Closes this screen through the application after the switch screen has been
				// started.
				IKanApplication
						.finishActivityDelayed(FirstChangePasswordActivity.this);
			} else {
				CommonUtils.showToast("修改密码失败",
						10);
			}

		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(
						FirstChangePasswordActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestPasswordChange(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleChangeResult(result);

			super.onPostExecute(result);
		}
	}

	@Override
	public void onUserChanged(boolean isOnline) {

	}

	/**
	 * Shared by skip and success; passes the Intent's organization list, which is null if that
	 * extra was absent.
	 */
	public void navigateToMain() {
		ActivityNavigator.startSwitchOrganization(FirstChangePasswordActivity.this,
				organizations, true, true);
	}
}
