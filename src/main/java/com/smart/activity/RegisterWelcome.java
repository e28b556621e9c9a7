/*
 * Lets a returning user sign in with a password on a welcome screen that shows the nickname and
 * login name from the intent extras, and offers a password-reset dialog. restoreConnection finds
 * the views and wires the buttons. The next button starts a LoginTask, and submitTask keeps it to
 * one at a time. LoginTask either routes an unverified account to the email-unverify screen or
 * stores the user in UserSession and goes on to the first password change or to organization
 * switching. The reset dialog checks the account locally and runs a RequestPasswordTask, which
 * reports the outcome by toast or alert.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class RegisterWelcome extends GroupsBaseActivity {
    private TextView titleBarLeftText;
    private LinearLayout titleBarLeftBtn;

    private String nickname;
    private TextView titleText;
    private String loginName;
    private TextView nameText;
    private EditText passwordInput;
    private Button nextButton;
    private TextView resetPasswordText;

    /**
     * Non-null while a login request runs. The next button ignores taps until LoginTask sets it
     * back to null.
     */
    private LoginTask submitTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_register_welcome);
        Intent intent = getIntent();
        nickname = intent.getStringExtra("REGISTER_PERSON_NICKNAME");
        loginName = intent.getStringExtra("REGISTER_LOGINNAME_NAME");
        restoreConnection();
    }

    /**
     * Binds the views, fills in the name and greeting, focuses the password field and sets the
     * click handlers. onCreate must read nickname and loginName before calling it, because it uses
     * both.
     */
    private void restoreConnection() {
        nameText = (TextView) findViewById(R.id.groups_register_name);
        nameText.setText(loginName);

        titleText = (TextView) findViewById(R.id.groups_register_welcome_title);
        titleText.setText("欢迎您,"+nickname);

        nextButton = (Button) findViewById(R.id.groups_register_welcome_next);
        passwordInput = (EditText) findViewById(R.id.groups_register_welcome_edt_psw);
        passwordInput.requestFocus();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString().trim();
                // Only an empty password is rejected locally. The keyboard is hidden before the
                // request starts.
                if (("".equals(password))) {
                    CommonUtils.showAlert((Context) RegisterWelcome.this, "请输入密码。");
                } else {
                	if (submitTask == null) {
	                    CommonUtils.hideKeyboard(RegisterWelcome.this, passwordInput);
	                    submitTask = new LoginTask(loginName, password);
	                    submitTask.executeOnExecutor ( BaseRequest.executor );
                	}
                }
            }
        });

        resetPasswordText = (TextView) findViewById(R.id.reset_password);
        resetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordDialog();
            }
        });
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText("登录");
    }

	@Override
	public void onUserChanged(boolean isLogout) {
	}

    /**
     * Builds the reset-password prompt, filled in with loginName and with the cursor placed after
     * it. OK rejects an entry that is empty, or that is neither an email nor a match for
     * StringValidator.matchesPattern; it shows a toast and sends nothing. Otherwise, OK starts
     * RequestPasswordTask.
     */
    private void showResetPasswordDialog() {
        View layout = DialogUtils2.createTextEntryView(this);
        final EditText accountInput = (EditText) layout.findViewById(R.id.dialog_edit);
        accountInput.setHint("请输入注册时的手机号码或邮箱");
        accountInput.setText(loginName);
        accountInput.setSelection(loginName.length());
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "找回密码");
        builder.setView(layout);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.hideKeyboard(RegisterWelcome.this, accountInput);
                String account = accountInput.getText().toString();
                if (account.equals("") || (!StringValidator.isEmail(account) && !StringValidator.matchesPattern(account))) {
                    CommonUtils.showToast("请输入手机号码或邮箱", 10);
                    return;
                }
                new RequestPasswordTask(account).executeOnExecutor(BaseRequest.executor);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.hideKeyboard(RegisterWelcome.this, accountInput);
            }
        });
        builder.create().show();
        CommonUtils.showKeyboardDelayed(this, accountInput);

    }

    /**
     * Asks the server to send the password for the given account. onPreExecute always creates the
     * progress dialog that onPostExecute dismisses.
     */
    private class RequestPasswordTask extends AsyncTask<Void, Void, Void> {
        private BaseContent baseContent;
        private ProgressDialog progressDialog;
        private String account;

        public RequestPasswordTask(String account) {
            this.account = account;
        }

        @Override
        protected Void doInBackground(Void... params) {
            baseContent = ServerApi.resetPwd(account);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // On success, the toast wording depends on whether the account is an email or a phone
            // number. On failure, an alert appears only for error codes 300002 and 60002; other
            // codes and a null response show nothing.
            if (CommonUtils.checkResponseSuccess(baseContent, RegisterWelcome.this, false)) {
                if (StringValidator.isEmail(account)) {
                    CommonUtils.showToast("你的密码已经发送到你的邮箱中,请注意查收", 10);
                } else {
                    CommonUtils.showToast("你的密码已经发送到你的手机上,请注意查收", 10);
                }
            } else {
                if (baseContent != null) {
                    if (baseContent.getErrorcode().equals("300002")) {
                        CommonUtils.showAlert((Context) RegisterWelcome.this, "你尝试找回的次数太多," + "请发邮件到support@company.example," + "我们将及时为你解决。(同一个终端,限制每天最多3次)");
                    } else if (baseContent.getErrorcode().equals("60002")) {
                        CommonUtils.showAlert((Context) RegisterWelcome.this, "你输入的账号未注册");
                    }
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(RegisterWelcome.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Logs in with the given account and password. onPostExecute resets the shared submitTask
     * field at its end, except in the unverified branch, which finishes the activity and returns
     * early.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private RegisterUserInfo userInfo;
        private ProgressDialog progressDialog;
        private String password;
        private String account;

        public LoginTask(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            userInfo = ServerApi.newLogin(account, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(userInfo, RegisterWelcome.this, false)) {
                // success
                RegisterWelcome.this.finish();
                // An is_verify of 0 sends the user to the email-unverify screen with the check
                // hint and the avatar. The avatar stays empty when the response has no data.
                if ("0".equals(userInfo.getIs_verify())) {
                    String avatar = "";
                    if (userInfo.getData() != null)
                        avatar = userInfo.getData().getAvatar();
                    ActivityNavigator.startEmailUnverify(RegisterWelcome.this, nickname, loginName, password, userInfo.getCheck_hint(), avatar
                    );
                    return;
                } else {
                    AppSettings.setLastAccount(account);
                    // The company list is taken out before the profile is stored. The profile kept
                    // in UserSession has its company set to null and the login account filled in,
                    // and the list goes to the next screen instead.
                    ArrayList<OrganizationInfoContent> companys = userInfo.getData().getCompany();

                    UserProfile userInfo_data = userInfo.getData();
                    userInfo_data.setCompany(null);
                    userInfo_data.setAccount(account);
                    UserSession.setCurrentUser(userInfo_data, false);

                    // A new user goes to first-change-password, which is given the company list;
                    // others go straight to the organization switch.
                    if (userInfo_data.getIs_new_user().equals("1")) {
                        ActivityNavigator.startFirstChangePassword(RegisterWelcome.this, password, companys);
                    } else {
                        ActivityNavigator.startSwitchOrganization(RegisterWelcome.this, companys, true, false);
                    }
                }
            } else {
                // errorCode stays empty when the response is null, so that case falls through to
                // the generic failure alert. Codes 60011 and 60002 share one message.
                String errorCode = "";
                if (userInfo != null) {
                    errorCode = userInfo.getErrorcode();
                }
                if (errorCode.equals("LOGIN_TOO_MUCH")) {
                    CommonUtils.showAlert((Context) RegisterWelcome.this, "今天登陆次数过多，请发邮件到support@company.example，我们将及时为你解决。");
                } else if (errorCode.equals("60011") || errorCode.equals("60002")) {
                    CommonUtils.showAlert((Context) RegisterWelcome.this, "用户不存在，请重新输入");
                } else if (errorCode.equals("60003")) {
                    CommonUtils.showAlert((Context) RegisterWelcome.this, "密码错误，请重新输入");
                } else {
                    CommonUtils.showAlert((Context) RegisterWelcome.this, "验证失败，请重试。");
                }

            }
            submitTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(RegisterWelcome.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

}
