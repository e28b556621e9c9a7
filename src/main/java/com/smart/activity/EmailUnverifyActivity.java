/*
 * Screen for a registered account whose email is not yet verified, built from the account,
 * password, nickname and avatar passed as intent extras. The main button runs VerifyEmailTask,
 * which logs in again with the stored credentials. If the server reports the email verified, it
 * saves the user session and moves on to organization switching. The send-email link runs
 * SendVerifyEmailTask to request another verification mail. Logout and the back key both leave
 * through the init flow instead of the previous screen. Both tasks run their network call on
 * BaseRequest.executor and show a progress dialog from onPreExecute until onPostExecute.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class EmailUnverifyActivity extends GroupsBaseActivity {
   private String account;
    private String password;
    private String nickname;
    private String avatarUrl;
    private String inviteHint;
    private CircleAvatar avatar;
    private TextView accountText;
    private TextView welcomeTitle;
    private TextView logoutButton;
    private Button resendButton;
    private TextView sendEmailButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before restoreConnection because it displays account, nickname and
        // avatarUrl.
        Intent intent = getIntent();
        nickname = intent.getStringExtra("REGISTER_PERSON_NICKNAME");
        account = intent.getStringExtra("REGISTER_PHONE_IDENTIFY");
        password = intent.getStringExtra("REGISTER_PERSON_PASSWORD");
        inviteHint = intent.getStringExtra("INTENT_INVITE_HINT_KEY");
        avatarUrl = intent.getStringExtra("REGISTER_PERSON_AVATAR");
        setContentView(R.layout.activity_email_unverify);
        restoreConnection();
    }

    private void restoreConnection(){
        avatar = (CircleAvatar)findViewById(R.id.avatar);
        ImageLoader.getInstance().displayImage(avatarUrl, avatar, DefaultBitmaps.getTransparent(), resourceHolder);

        accountText = (TextView)findViewById(R.id.account);
        accountText.setText(account);

        welcomeTitle = (TextView)findViewById(R.id.groups_email_unverify_welcome_title);
        welcomeTitle.setText("欢迎您，" + nickname);

        resendButton = (Button)findViewById(R.id.groups_email_unverify_btn);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per click because an AsyncTask instance can only be
                // executed once.
                new VerifyEmailTask().executeOnExecutor(BaseRequest.executor,
                        new Void[0]);
            }
        });
        logoutButton = (TextView)findViewById(R.id.groups_email_unverify_logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startInitForLogout(EmailUnverifyActivity.this);
                // Finishing after starting init keeps this screen off the back stack.
                finish();
            }
        });

        sendEmailButton = (TextView)findViewById(R.id.groups_email_unverify_send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendVerifyEmailTask().executeOnExecutor(BaseRequest.executor,
                        new Void[0]);
            }
        });

    }
    /**
     * Checks verification status by repeating the login; the server response carries the
     * verification flag and the user profile.
     */
    private class VerifyEmailTask extends AsyncTask<Void, Void, Void>{
        private RegisterUserInfo response;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the result is kept in a field so onPostExecute can read it
            // on the UI thread.
            response = ServerApi.newLogin(
                    account, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(
                    response, EmailUnverifyActivity.this, false)) {
                String emailVerify = response.getIs_verify();
                // Only the exact string "0" blocks progress; any other value, including null, is
                // treated as verified.
                if ("0".equals(emailVerify)) {
                    CommonUtils.showToast("邮箱验证不通过", 10);
                    return;
                }
                AppSettings.setLastAccount(account);
                // The organization list is read before setCompany(null) clears it on the profile,
                // so the list handed to the organization switch is captured first.
                ArrayList<OrganizationInfoContent> organizationList = response.getData().getCompany();
                UserProfile data = response.getData();
                data.setCompany(null);
                data.setAccount(account);
                // The stored session has no company list but has the login account filled in.
                UserSession.setCurrentUser(data, false);
                ActivityNavigator.startSwitchOrganization(EmailUnverifyActivity.this, organizationList, true, false);
                // The finish is delayed, so this screen stays until organization switching has
                // been started.
                IKanApplication.finishActivityDelayed(EmailUnverifyActivity.this);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(EmailUnverifyActivity.this, "提交中...");
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    @Override
    public void onUserChanged(boolean quited) {

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the init screen and closes this one, so the user cannot return to the
        // previous screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ActivityNavigator.startInit(this);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);    
}

    private class SendVerifyEmailTask extends AsyncTask<Void, Void, Void>{
        private BaseContent result;
        private ProgressDialog progressDialog;           
        
        @Override
        protected Void doInBackground(Void... params) {
            // The response lands in the field result, which onPostExecute must read as
            // this.result.
            result = ServerApi
                    .resendVerifyEmail(account);
           
             return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }            
            // The parameter named result shadows the field, so this.result is needed here; for
            // example, a plain result would be the Void argument, always null.
            if (CommonUtils.checkResponseSuccess(this.result, EmailUnverifyActivity.this, false)) {             
                CommonUtils.showToast("发送验证邮件成功", 10);
            } else {
                CommonUtils.showToast("发送验证邮件失败,请重试", 10);
            }          
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(EmailUnverifyActivity.this, "提交中...");
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

}
