/*
 * Lets a user signed in with a test account turn it into a full account by entering a name and a
 * password twice. submit checks the inputs in order and, if they pass, runs
 * RegisterTestAccountTask on BaseRequest.executor, which calls ServerApi.register off the main
 * thread. On success the task saves the account as the last one used, strips organization and test
 * data from the returned profile, makes it the session user and starts the post-registration setup
 * screen. Leaving by the title button or the back key re-shows the presentation dialog, and
 * onUserChanged hides it.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.custom.PresentationDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.LogoutRequest;

public class RegisterFromTestAccountActivity extends GroupsBaseActivity {
	
	private LinearLayout titleLeftButton;
	private TextView titleText;
	/**用户账号*/
	private TextView accountText;
	/**用户姓名*/
	private EditText nameEdit;
	/**密码*/
	private EditText passwordEdit;
	/**确认密码*/
	private EditText confirmPasswordEdit;
	/**下一步按钮*/
	private Button nextButton;
	/**最小密码长度*/
	private final int minPasswordLength = 6;

	@Override
	public void onUserChanged(boolean kickedOff) {
		PresentationDialog.hide();
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_register_from_test_account);
		
		// Must run after setContentView, because every findViewById call in it reads the layout
		// that was just inflated.
		restoreConnection();
	}
	
	 /**
     * 初始化界面组件
     */
	private void restoreConnection() {
		// 顶部左侧的按钮
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RegisterFromTestAccountActivity.this.finish();
				// Same as the back-key path in onKeyDown, so either way of leaving brings the
				// presentation dialog back.
				PresentationDialog.show(false);
			}
		});
		
		// 头部显示文本
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设定组织");
		
		// 账号
		accountText = (TextView) findViewById(R.id.account);
		// If there is no current user the account label keeps its layout text, and submit will
		// later return without sending anything.
		if (currentUser != null) {
			accountText.setText(currentUser.getAccount());
		}
		
		// 用户姓名编辑框
		nameEdit = (EditText) findViewById(R.id.name);
		
		// 密码编辑框
		passwordEdit = (EditText) findViewById(R.id.password_1);
		
		// 确认密码编辑框
		confirmPasswordEdit = (EditText) findViewById(R.id.password_2);
		
		// 下一步按钮，提交修改
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
		
	}
	
	/**
	 * 验证数据是否合法，提交数据
	 */
	private void submit() {
		
		// 从界面中获取输入数据
		// 新输入密码
		String newPwd = passwordEdit.getText().toString().trim();
		// 确认密码
		String newPwdConfirm = confirmPasswordEdit.getText().toString().trim();
		// 姓名
		String name = nameEdit.getText().toString().trim();
		// 用户账号
		if (currentUser == null) {
			// With no session user there is no account to register, so the click does nothing and
			// shows no alert.
			return;
		}
		String account = currentUser.getAccount();

		// 开始逐个验证各项填写的内容。
		
		if (name.equals("")) {
			CommonUtils.showAlert((Context) this,"请输入姓名");
		} else if ("".equals(newPwd)) {
			CommonUtils.showAlert((Context) this,"请输入密码");
		} else if (StringValidator.matchesPatternMinLength(newPwd,
				minPasswordLength) == false) {
			CommonUtils.showAlert((Context) this,
							"请输入至少" + minPasswordLength + "位密码，密码只允许英文，数字，不能有空格。");
		} else {
			// A mismatch clears only the confirmation field, so the user keeps the first password
			// and retypes the second.
			if (newPwd.equals(newPwdConfirm)) {
				RegisterTestAccountTask registerTask = new RegisterTestAccountTask(account, name, newPwd);
				registerTask.executeOnExecutor(BaseRequest.executor);
			} else {
				CommonUtils.showAlert((Context) this,
						"两次输入的密码不一致，请重新输入。");
				confirmPasswordEdit.setText("");
			}
		}
	}
	
	/**
	 * 使用当前用户的id、token和组织id发送请求
	 */
	private void syncAccountToken() {
		// Reads currentUser without a null check, so it needs a session user to exist when called.
		new LogoutRequest(currentUser.getId(), currentUser.getToken(), UserSession.getCompanyId()).execute2();
	}
	
	/**
	 * 注册测试账号
	 */
	private class RegisterTestAccountTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog progressDialog;
		private RegisterUserInfo response;
		private String account;
		private String name;
		private String password;
		/**
		 * Every registration from this screen sends this fixed avatar URL.
		 */
		private String avatarUrl = "https://avatars.example/2014/06/39af656c.png";
		
		public RegisterTestAccountTask(String account, String name, String password) {
			this.account = account;
			this.name = name;
			this.password = password;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return registerInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
		
		protected Void registerInBackground(Void... params) {
			
			// The last argument is an empty string, where the head-name screen passes either a
			// local photo path or null.
			response = ServerApi.register(account, name, password, avatarUrl, "");
			
			return null;
		}
		
		protected void handleResult(Void result) {
			// The dialog is created in onPreExecute, so it must be dismissed here whether or not
			// the request succeeded.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (CommonUtils.checkResponseSuccess(response,
					RegisterFromTestAccountActivity.this, false)) {
				
				PresentationDialog.remove();
				
				RegisterFromTestAccountActivity.this.finish();
				
				AppSettings.setLastAccount(account);
				
				//更新账号
				UserProfile currentUser = response.getData();
				currentUser.setCompany(null);
				currentUser.setAccount(account);
				currentUser.setLoginCom_info(null);
				currentUser.setIs_test_company("");
				UserSession.setCurrentUser(currentUser, false);
				
				//关闭该页面
				RegisterFromTestAccountActivity.this.finish();
				
				// finish does not stop this method, so the setup screen still starts after the
				// activity has been marked to close.
				ActivityNavigator.startInitForRegister(RegisterFromTestAccountActivity.this);
				
			} else {
				CommonUtils.showAlert((Context) RegisterFromTestAccountActivity.this, "提交失败，请重新提交。");
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// The null check keeps the same task from creating a second progress dialog.
			if (progressDialog == null) {
				progressDialog = DialogUtils
						.createTitledDialog(RegisterFromTestAccountActivity.this,
								"提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Re-shows the presentation dialog, then lets the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PresentationDialog.show(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
