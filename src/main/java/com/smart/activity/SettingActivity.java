/*
 * Builds the personal settings screen: it binds the title bar and setting rows to click handlers,
 * shows the current user's nickname and ID, and copies the ID to the clipboard on a long press.
 * The password row, or an intent flag read at creation, opens a three-field dialog. The dialog
 * checks the input on the UI thread and then starts ChangePasswordTask on the shared request
 * executor. That task sends the old and new password with the user's id and token, and on success
 * stores the returned jwt and token in the current user and saves the session. The
 * changePasswordTask field allows only one request at a time and is cleared when the result is
 * handled. The file also has a single-field profile edit dialog that submits through
 * ProfileEditor, and a logout task.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ProfileEditor;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.UserLoginContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class SettingActivity extends GroupsBaseActivity implements View.OnClickListener {

	private LinearLayout titlebarLeftBtn, titlebarRightBtn;

	private TextView titleText, nicknameText, tuishibenIdText, themeText;
	private RelativeLayout tuishibenIdRoot, profileRoot, pswRoot, themeRoot,
			infoRoot;

	private LogoutTask logoutTask = null;
	/**
	 * Non-null while a password change is in flight. The dialog's confirm button starts a new task
	 * only when this is null, and handleResult sets it back to null.
	 */
	private ChangePasswordTask changePasswordTask = null;

	private String pendingText;
	/**
	 * Used both by the validator and in the error toast text, so changing it keeps the rule and
	 * the message in step.
	 */
	private final int passwordMinLength = 6;

	public final static String TAG = "SettingActivity";

	private boolean openPasswordDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);

		// Must be read before restoreConnection, because that method checks it at its end to
		// decide whether to open the password dialog at once. It defaults to false when the extra
		// is absent.
		openPasswordDialog = getIntent().getBooleanExtra(
				"INTENT_OLD_PASSWORD_KEY", false);

		restoreConnection();
	}

	/**
	 * Relies on the shared currentUser being set, since it reads the nickname and ID from it while
	 * filling the views.
	 */
	public void restoreConnection() {
		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setVisibility(View.GONE);

		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(this);

		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("个人设置");

		nicknameText = (TextView) findViewById(R.id.setting_nickname);
		nicknameText.setText(currentUser.getNickname());

		nicknameText = (TextView) findViewById(R.id.setting_nickname);

		infoRoot = (RelativeLayout) findViewById(R.id.setting_info_root);
		infoRoot.setOnClickListener(this);

		profileRoot = (RelativeLayout) findViewById(R.id.setting_profile_root);
		profileRoot.setOnClickListener(this);

		pswRoot = (RelativeLayout) findViewById(R.id.setting_psw_root);
		pswRoot.setOnClickListener(this);

		themeRoot = (RelativeLayout) findViewById(R.id.setting_theme_root);
		themeRoot.setOnClickListener(this);

		themeText = (TextView) findViewById(R.id.setting_theme);

		tuishibenIdRoot = (RelativeLayout) findViewById(R.id.setting_tuishiben_id_root);
		// Returning true consumes the long press, so no click event follows it.
		tuishibenIdRoot.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				CommonUtils.copyToClipboard(SettingActivity.this, "我的NimblyID: "
						+ currentUser.getTuishiben_id(), "复制成功");
				return true;
			}
		});

		tuishibenIdText = (TextView) findViewById(R.id.setting_tuishiben_id);
		tuishibenIdText.setText(currentUser.getTuishiben_id());

		// Opened only after every view is bound, so the dialog appears over a fully built screen.
		if (openPasswordDialog) {
			// auto open password dialog
			showChangePasswordDialog();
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

	@Override
	public void onUserChanged(boolean isLogin) {
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. The info row looks up the current user's group-user
		// record in ChatDataManager by user id and opens the detail screen with it.
		switch (v.getId()) {
		case R.id.groups_titlebar_left_btn:
			finish();
			break;
		case R.id.groups_titlebar_right_btn:
			break;
		case R.id.setting_info_root:
			ActivityNavigator.startSettingUserDetail(this,
					ChatDataManager.getInstance()
							.getGroupUser(GroupsBaseActivity.currentUser.getId()),
					null, true);
			break;
		case R.id.setting_profile_root:
			ActivityNavigator.startCompleteContact(this, false);
			break;
		case R.id.setting_psw_root:
			showChangePasswordDialog();
			break;

		case R.id.setting_theme_root:
			break;

		case R.id.setting_new_function_root:
			ActivityNavigator.startNewFunction(this);
			break;

		case R.id.setting_notify_sound_root:
			ActivityNavigator.startNotificationSoundSetting(this);
			break;

		case R.id.setting_sound_root:
			ActivityNavigator.startSoundSetting(this);
			break;

		case R.id.setting_about_root:
			Router.getInstance().open("set/about");
			break;
		case R.id.setting_lock_app_root:
			ActivityNavigator.startSettingLockApp(this);
			break;
		case R.id.setting_clear_root:

			break;
		}
	}

	private void showChangePasswordDialog() {

		AlertDialog.Builder en = DialogUtils2.createTitledDialog(this, "修改密码");
		View entryView = DialogUtils2.createThreeTextEntryView(this);
		en.setView(entryView);

		final EditText oldEdit = (EditText) entryView
				.findViewById(R.id.dialog_edit);
		// The class-text and password-variation flags together mask the typed characters. The same
		// pair is applied to all three fields.
		oldEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		oldEdit.setHint("当前密码");

		final EditText newEdit = (EditText) entryView
				.findViewById(R.id.dialog_edit2);
		newEdit.setHint("请输入新密码");
		newEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);

		final EditText confirmEdit = (EditText) entryView
				.findViewById(R.id.dialog_edit3);
		confirmEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		confirmEdit.setHint("请再次输入新密码");

		en.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// All three values are trimmed before validation, so leading and trailing spaces
				// are never checked or sent.
				String oldPass = oldEdit.getText().toString().trim();
				String newPass = newEdit.getText().toString().trim();
				String confirmPass = confirmEdit.getText().toString().trim();

				// Checks run in order and only the first failure shows a toast. For example, old
				// "abc" and new "abc12" pass the empty checks but fail the six-character minimum.
				// The builder's positive button dismisses the dialog in every case, so the user
				// must reopen it to try again.
				if ("".equals(oldPass)) {
					CommonUtils.showToast("请输入当前密码",
							10);
				} else if ("".equals(newPass)) {
					CommonUtils.showToast("请输入新密码", 10);
				} else if (!StringValidator.matchesPatternMinLength(newPass,
						passwordMinLength)) {
					CommonUtils.showToast(
							"请输入至少" + passwordMinLength + "位密码，密码只允许英文，数字，不能有空格。",
							10);
				} else if (!newPass.equals(confirmPass)) {
					CommonUtils.showToast("两次输入的密码不一致，请重新输入。",
							10);
				} else {

					CommonUtils.hideKeyboard(SettingActivity.this, oldEdit);

					if (changePasswordTask == null) {
						changePasswordTask = new ChangePasswordTask(oldPass,
								newPass);
						// Runs on BaseRequest's shared executor, not AsyncTask's default one, so
						// it follows whatever scheduling that executor uses.
						changePasswordTask.executeOnExecutor(
								BaseRequest.executor, new Void[0]);
					}
				}
			}
		});

		en.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				CommonUtils.hideKeyboard(SettingActivity.this, oldEdit);
			}
		});

		en.show();
		// Called after show() so the field is attached when the keyboard is requested.
		CommonUtils.showKeyboardDelayed(this, oldEdit);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a profile key to a display label. An unknown key leaves the label empty, so the title
	 * is just the prefix. value must be non-null, because its length sets the cursor position.
	 */
	private void showEditDialog(String type, String value) {

		String dialogName = "";

		if (type.equals("nickname")) {
			dialogName = "名字";
		} else if (type.equals("phoneno")) {
			dialogName = "电话";
		} else if (type.equals("email")) {
			dialogName = "邮箱";
		} else if (type.equals("title")) {
			dialogName = "职位";
		} else if (type.equals("QQ")) {
			dialogName = "QQ";
		} else if (type.equals("weixin")) {
			dialogName = "微信";
		}

		AlertDialog.Builder en = DialogUtils2.createTitledDialog(this, "修改"
				+ dialogName);
		View entryView = DialogUtils2.createTextEntryView(this);
		en.setView(entryView);
		final EditText editText = (EditText) entryView
				.findViewById(R.id.dialog_edit);
		editText.setText(value);
		editText.setSelection(value.length());
		final String keyName = type;
		final String displayName = dialogName;

		en.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String newInput = editText.getText().toString().trim();

				// An empty input shows a toast. A nickname rejected by isValidCompanyName is
				// silently dropped. Any other input is handed to ProfileEditor with the key, value
				// and user id, and startUpdate begins the request.
				if ("".equals(newInput)) {
					CommonUtils.showToast("请输入新的" + displayName,
							10);
				} else if (keyName.equals("nickname")
						&& !CommonUtils.isValidCompanyName(newInput)) {
					// invalid nickname: nothing is submitted
				} else {
					CommonUtils.hideKeyboard(SettingActivity.this, editText);
					(new ProfileEditor(SettingActivity.this, keyName,
							newInput, currentUser.getId(),
							new ProfileEditor.OnFieldUpdateListener() {
								@Override
								public void onFieldUpdated(String keyName,
										String keyValue) {
									if (keyName.equals("email")) {
									} else if (keyName.equals("nickname")) {
									} else if (keyName.equals("phoneno")) {
									} else if (keyName.equals("QQ")) {
									} else if (keyName.equals("title")) {
									} else if (keyName.equals("weixin")) {
									}
								};

								@Override
								public void onFieldUpdateFailed(String keyName,
										String keyValue) {

								}
							})).startUpdate();
				}
			}
		});

		en.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				CommonUtils.hideKeyboard(SettingActivity.this, editText);
			}
		});

		en.show();
		CommonUtils.showKeyboardDelayed(this, editText);
	}

	/**
	 * Sends the logout request with the user's id and token in the background, then clears
	 * logoutTask on the UI thread.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return requestLogout(arg0);
		}

		@Override
		protected void onPostExecute(Void arg0) {
			handleLogout(arg0);
		}

		protected Void requestLogout(Void... params) {
			ServerApi.logout(currentUser.getId(), currentUser.getToken());

			return null;
		}

		protected void handleLogout(Void unused) {
			logoutTask = null;

			super.onPostExecute(unused);
		}

	}

	/**
	 * Carries both passwords into the background call. result is written in doInBackground and
	 * read in onPostExecute, and AsyncTask runs those two in that order.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		UserLoginContent result;
		private String oldPassword, newPassword;

		public ChangePasswordTask(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			// Shown before the background work starts and cannot be cancelled, so the user cannot
			// interact until handleResult dismisses it.
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(
						SettingActivity.this, "提交中...");

				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return submitPassword(arg0);
		}

		@Override
		protected void onPostExecute(Void arg0) {
			handleResult(arg0);
		}

		protected Void submitPassword(Void... params) {

			result = ServerApi.editPassword(currentUser.getId(),
					currentUser.getToken(), oldPassword, newPassword);

			return null;
		}

		protected void handleResult(Void unused) {
			// Cleared first so a later confirm can start a new task whatever the outcome below.
			changePasswordTask = null;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// On success, a non-null data payload replaces the user's jwt and token, and the user
			// is saved so later requests use the new credentials. The success toast still shows
			// when data is null.
			if (CommonUtils.checkResponseSuccess(result, SettingActivity.this, false)) {

				if (result.getData() != null) {
					currentUser.setJwt(result.getData().getJwt());
					currentUser.setToken(result.getData().getToken());

					UserSession.saveUser(currentUser, SettingActivity.this);
				}
				CommonUtils.showToast("修改密码成功",
						10);
			} else {
				CommonUtils.showToast("修改密码失败",
						10);
			}

			super.onPostExecute(unused);
		}

	}

}
