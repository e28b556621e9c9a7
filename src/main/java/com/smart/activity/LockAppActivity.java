/*
 * Shows a gesture-pattern lock screen and closes it when the hash of the drawn pattern, after a
 * prefix is added, equals the stored key. Three wrong patterns, or confirming the forgot-password
 * dialog, clear the session and the stored key and start the login flow. The static unlocked flag
 * goes false on every resume and true when the screen closes through either path. The back key is
 * swallowed, so those two paths are the only ways out.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.CryptoUtils;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.custom.lockpattern.LocusPassWordView;
import com.smart.request.AdvertisementTask;

public class LockAppActivity extends GroupsBaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_app);

        restoreConnection();
    }

    private LocusPassWordView patternView;
    private TextView forgetPasswordText;

    private TextView toastText;

    /**
     * Counts down on each wrong pattern and is kept per instance, so a new lock screen starts
     * again at three.
     */
    private int remainingTries = 3;

    /**
     * Looks up the views and attaches the listeners; called once from onCreate, and toastText is
     * assigned before any pattern can be completed.
     */
    public void restoreConnection() {
        patternView = (LocusPassWordView) findViewById(R.id.pass_word_view);
        patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

            @Override
            public void onComplete(String password) {
                patternView.clearPassword(0L);
                // The pattern string gets UserSession.KEY_PREFIX in front before hashing.
                String saltedPassword = UserSession.KEY_PREFIX + password;

                // compare the salted hash with the stored gesture password
                String hashedPassword = CryptoUtils.hash(saltedPassword);
                String secretKey = UserSession.getNoMoneyKey();
                if (hashedPassword.equals(secretKey)) {
                    unlocked = true;
                    finish();

                    AdvertisementTask.fetchAdvertisement();
                } else {
                    remainingTries--;
                    // First miss leaves 2 and shows "2" in the message, second leaves 1, third
                    // reaches 0 and forces re-login.
                    if (remainingTries == 0) {
                        reLogin();
                    } else {
                        toastText.setText("手势密码不正确，请重新绘制(还可以再尝试" + remainingTries + "次)");

                        toastText.setTextColor(0xfff24f53);
                    }
                }
            }
        });

        forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
        forgetPasswordText.setText(Html.fromHtml("<u>忘记软件密码</u>"));

        toastText = (TextView) findViewById(R.id.login_toast);
    }

    /**
     * Account and nickname are read before setCurrentUser(null) replaces the session user; an
     * empty account takes the logout flow, otherwise login starts with that account and nickname.
     */
    public void reLogin() {
        CommonUtils.showToast("请重新登录", 10);

        String account = GroupsBaseActivity.currentUser.getAccount();
        String nickName = GroupsBaseActivity.currentUser.getNickname();

        UserSession.setCurrentUser((UserProfile) null, false);
        UserSession.refreshSavedUser(this);
        UserSession.clearNoMoneyKey();

        if (account.equals("")) {
            ActivityNavigator.startInitForLogout((Context) this);
        } else {
            ActivityNavigator.startInitForRelogin(this, account, nickName);
        }

        // Marks the screen as passed before closing, as a correct pattern does.
        unlocked = true;

        finish();
    }

    private void showForgotPasswordDialog() {

        AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(this, "忘记密码");
        dialogBuilder.setMessage("请重新登录，登录之后，如果仍然需要手势密码，可在个人设置中重新设定");
        dialogBuilder.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reLogin();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Public and static so other code can see whether the lock was passed; false while this screen
     * is in the foreground.
     */
    public static boolean unlocked = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground resets the flag, so it needs passing again.
        unlocked = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onUserChanged(boolean changeProfile) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back leaves only a correct pattern or re-login as ways to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
