/*
 * Lets the user set a gesture unlock pattern, verifying the existing one first when a stored key
 * is present. onCreate reads the stored key into oldPattern, and restoreConnection wires up the
 * title bar and pattern view. Every completed drawing goes through one listener with three stages:
 * verify the old pattern, record a first drawing, then confirm it with a second. A matching
 * confirmation stores the pattern and closes the screen. Three wrong attempts at the old pattern
 * call forceRelogin, which clears the session user and the stored key before starting login.
 */
package com.smart.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.CryptoUtils;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;
import com.smart.custom.lockpattern.LocusPassWordView;

public class SettingLockAppDetailActivity extends GroupsBaseActivity {

    private LinearLayout titleBarLeftBtn;
    private LocusPassWordView lockPatternView;
    private TextView titleText;
    private TextView tipText;

    // 第一次输入的值
    private String firstPattern = "";
    /**
     * Stored key read in onCreate. It is set to empty once the old pattern is verified, so an
     * empty value means the next drawings define a new pattern.
     */
    private String oldPattern;

    /**
     * Attempts left to verify the old pattern. It drops by one on each mismatch and is never reset
     * while this screen is open.
     */
    private int remainingTries = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_lock_app_detail);

        oldPattern = UserSession.getNoMoneyKey();

        restoreConnection();
    }

    @Override
    public void onUserChanged(boolean userInfoChanged) {
    }

    public void restoreConnection() {

        // Title
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("手势密码");

        lockPatternView = (LocusPassWordView) findViewById(R.id.pass_word_view);
        lockPatternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

            @Override
            public void onComplete(String mPassword) {
                /**
                 * 保存最新的解锁密码, 清除上次密码
                 */

                lockPatternView.clearPassword(300L);
                // An empty oldPattern means either no key was stored or the old pattern was just
                // verified. firstPattern then tells whether this is the first drawing or the
                // confirming one.
                if (oldPattern.equals("")) {
                    if (firstPattern.equals("")) {
                        firstPattern = mPassword;

                        tipText.setText("请重复绘制");

                    } else if (firstPattern.equals(mPassword)) {
                        // 俩次密码一致
                        // 存储密码
                        UserSession.setNoMoneyKey(firstPattern);
                        CommonUtils.showToast("设置密码成功", 10);
                        finish();
                    } else {
                        // 俩次密码不一致
                        CommonUtils.showToast("两次设置密码不同,请重新绘制", 10);
                        firstPattern = "";
                        tipText.setText("请绘制新的手势密码");
                    }

                } else {
                    // 判断密码是否正确
                    if (oldPattern.equals(CryptoUtils.hash(UserSession.KEY_PREFIX + mPassword))) {
                        // 手势密码正确,验证成功
                        oldPattern = "";

                        // Reached when the hash of KEY_PREFIX plus the drawing equals the stored
                        // key. Clearing oldPattern above moves the next drawing into the set-new
                        // stage, and the tip colour goes back to dark grey from the error red.
                        tipText.setText("请绘制新的手势密码");
                        tipText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                    } else {
                        // 手势密码不正确
                        remainingTries--;
                        // Starting from 3, wrong drawings leave 2 and then 1 shown in the red tip.
                        // The third wrong drawing reaches 0 and forces re-login instead.
                        if (remainingTries == 0) {
                            forceRelogin();
                        } else {
                            tipText.setText("手势密码不正确，请重新绘制(还可以再尝试" + remainingTries + "次)");
                            tipText.setTextColor(Color.rgb(0xF2, 0x4F, 0x53));
                        }
                    }

                }
            }
        });

        // 设置提示文字
        tipText = (TextView) findViewById(R.id.login_toast);
        // The listener above reads tipText only when a drawing completes, which is after this
        // assignment. The first prompt asks for the old pattern only when a key is stored.
        if (oldPattern.equals("")) {
            tipText.setText("请绘制手势密码");
        } else {
            tipText.setText("请绘制旧手势密码");
        }

    }

    public void forceRelogin() {
        CommonUtils.showToast("请重新登录", 10);
        // Account and nickname are read before the session user is cleared. An empty account
        // starts the logout flow; otherwise both are passed to the relogin start.
        String lastAccount = currentUser.getAccount();
        String lastNickname = currentUser.getNickname();
        UserSession.setCurrentUser((UserProfile) null, false);
        UserSession.refreshSavedUser(this);
        UserSession.clearNoMoneyKey();

        if (lastAccount.equals("")) {
            ActivityNavigator.startInitForLogout((Context) this);
        } else {
            ActivityNavigator.startInitForRelogin(this, lastAccount, lastNickname);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

}
