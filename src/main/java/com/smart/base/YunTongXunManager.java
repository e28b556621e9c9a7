/*
 * Wraps the ECDevice SDK in a lazily created singleton. initAndLogin applies notification options
 * first. If the SDK is not yet initialized, it initializes it and, in the callback, configures
 * VoIP and then logs in; if it is already initialized, it logs in directly. doLogin registers the
 * connection and chat listeners before calling login. The connection listener stores the account
 * as userId on success and broadcasts LOGOUT_ACTION for error 175004. logout signs out and
 * uninitializes the SDK in its callback, so the next initAndLogin goes through initialization
 * again.
 */
package com.smart.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.smart.activity.voiceConference.VideoCallInActivty;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECNotifyOptions;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public class YunTongXunManager {
    /**
     * Broadcast action, sent with the extra msg=exit, when the connection fails with error code
     * 175004.
     */
    public static final String LOGOUT_ACTION = "com.smart.yuntongxun.logout.SENDBROADCAST";
    /**
     * showMessage shows a toast only while this is true; otherwise every status message is silent.
     */
    private static boolean DEBUG_ENABLED = false;
    private static YunTongXunManager instance = null;
    public static boolean initFlag = false;
    /**
     * Set on each initAndLogin call and later read by the connection listener to send the logout
     * broadcast.
     */
    private Context context;
    private String userId = "";

    private YunTongXunManager() {

    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static YunTongXunManager getInstance() {
        if(instance == null) {
            instance = new YunTongXunManager();
        }
        return instance;
    }

    public void initAndLogin(final String account, final Context context) {
        // A null or empty account returns before any context is stored or option applied.
        if(account == null || account.equals("")) {
            return;
        }
        this.context = context;
        // Runs before the initialization check, so both the init path and the direct-login path
        // get the same notification options.
        setNotifyOptions();
        if(!ECDevice.isInitialized()) {
            // 初始化SDK
            final ECDevice.InitListener initListener = new ECDevice.InitListener() {
                @Override
                public void onInitialized() {
                    onSdkInitialized(account, context);
                }

                @Override
                public void onError(Exception exception) {
                    showMessage("云通信SDK初始化失败");
                }
            };
            ECDevice.initial(context, initListener);
        } else {
            loginUser(account);
        }
    }

    public void logout() {
        ECDevice.logout(ECDevice.NotifyMode.NOT_NOTIFY, new ECDevice.OnLogoutListener() {
            @Override
            public void onLogout() {
                userId = "";
                // Uninitializing inside the logout callback makes isInitialized false again, so a
                // later initAndLogin re-runs setupVoIP.
                ECDevice.unInitial();
                showMessage("云通信SDK注销成功");
            }
        });
    }

    private void onSdkInitialized(String account, Context context) {
        showMessage("云通信SDK已经初始化");
        setupVoIP(context);
        loginUser(account);
    }

    private void loginUser(String userName) {
        String yunTongXunName = userName;
        doLogin(yunTongXunName);
    }

    private void setNotifyOptions() {
        ECNotifyOptions options = null;
        if (options == null) {
            options = new ECNotifyOptions();
        }
        // Turns off the SDK's new-message notification; a failure below is only logged, so login
        // still proceeds.
        options.setNewMsgNotify(false);

        try {
            ECDevice.setNotifyOptions(options);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("YunTongXun", "SetNotifyOptionsError");
        }
    }
    /**
     * Called only on the fresh-initialization path. The call-in PendingIntent uses request code 0
     * with FLAG_UPDATE_CURRENT, so repeated setup updates the same intent rather than creating
     * another.
     */
    private void setupVoIP(Context context) {
        ECVoIPSetupManager ecVoIPSetupManager = ECDevice.getECVoIPSetupManager();
        if(ecVoIPSetupManager != null) {
            // Ring tone failures are swallowed so that echo cancellation and the PendingIntent are
            // still configured.
            try {
                ecVoIPSetupManager.setInComingRingUrl(true, "assets://phonering.mp3");
                ecVoIPSetupManager.setOutGoingRingUrl(true, "assets://phonering.mp3");
                ecVoIPSetupManager.setBusyRingTone(true, "assets://played.mp3");
            } catch(Exception e) {

            }
            ecVoIPSetupManager.setAudioConfigEnabled(ECVoIPSetupManager.AudioType.AUDIO_EC, true, ECVoIPSetupManager.AudioMode.EC_Aec);
        }
        // 设置拨打语音呼叫的界面
        ECDevice.setPendingIntent(PendingIntent.getActivity(context, 0, new Intent(context, VideoCallInActivty.class),
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void doLogin(final String myAccount) {
        ECInitParams params = ECInitParams.createParams();
        params.setUserid(myAccount);
        String appId = "YOUR_APP_KEY";
        params.setAppKey(appId);
        String token = "YOUR_APP_TOKEN";
        params.setToken(token);
        params.setAuthType(ECInitParams.LoginAuthType.NORMAL_AUTH);
        // Uses forced login with normal authentication; validate() below decides whether login is
        // attempted at all.
        params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
        // 开始登陆
        ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {

            @Override
            public void onDisconnect(ECError error) {
            }

            @Override
            public void onConnect() {
            }

            @Override
            public void onConnectState(ECDevice.ECConnectState state, ECError error) {
                // Only CONNECT_FAILED and CONNECT_SUCCESS are handled, and other states are
                // ignored. Code 175004 returns after the broadcast, so the generic failure message
                // is not shown.
                if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
                    if (error.errorCode == 175004) {
                        showMessage("账号异地登陆");
                        Intent intent = new Intent();
                        intent.setAction(LOGOUT_ACTION);
                        intent.putExtra("msg", "exit");
                        context.sendBroadcast(intent);
                        return;
                    }
                    showMessage("云通信登录失败");
                } else if (state == ECDevice.ECConnectState.CONNECT_SUCCESS) {
                    showMessage("云通信登录成功");
                    // userId is set only here, on a confirmed connection, and it is cleared in
                    // logout.
                    userId = myAccount;
                }
            }
        });
        // Every chat callback is empty, so received, offline and notice messages are not processed
        // by this class.
        ECDevice.setOnChatReceiveListener(new OnChatReceiveListener() {
            @Override
            public void OnReceivedMessage(ECMessage msg) {
            }

            @Override
            public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage arg0) {
            }

            @Override
            public void onOfflineMessageCount(int arg0) {
            }

            @Override
            public int onGetOfflineMessage() {
                return 0;
            }

            @Override
            public void onReceiveOfflineMessage(List<ECMessage> arg0) {
            }

            @Override
            public void onReceiveOfflineMessageCompletion() {

            }

            @Override
            public void onServicePersonVersion(int arg0) {
            }

            @Override
            public void onReceiveDeskMessage(ECMessage arg0) {

            }

            @Override
            public void onSoftVersion(String arg0, int arg1) {
            }

            @Override
            public void onReceiveMessageNotify(ECMessageNotify arg0) {
            }
        });
        // When validation fails, login is skipped without any message, and the listeners
        // registered above stay in place.
        if (params.validate()) {
            ECDevice.login(params);
        }
    }
    private void showMessage(String message) {
        if(DEBUG_ENABLED) {
            CommonUtils.showToast(message, 10);
        }
    }
}
