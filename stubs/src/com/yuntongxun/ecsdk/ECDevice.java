// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served. The SDK starts locally, but its cloud can't be reached
// from this host: sign-in reports CONNECT_FAILED with ECError.NO_SERVICE, user states and
// invitations answer NO_SERVICE, and no call is ever placed or received. Callbacks come on the
// main thread.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ECDevice {

    public enum NotifyMode {
        NOT_NOTIFY, IN_NOTIFY
    }

    public enum ECConnectState {
        CONNECTING, CONNECT_SUCCESS, CONNECT_FAILED
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnGetUserStateListener {
        void onGetUserState(ECError error, ECUserState state);
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static boolean initialized;
    private static ECVoIPSetupManager setupManager;
    private static ECVoIPCallManager callManager;
    private static ECMeetingManager meetingManager;
    private static ECNotifyOptions notifyOptions;
    private static PendingIntent pendingIntent;
    private static OnECDeviceConnectListener connectListener;
    private static OnChatReceiveListener chatListener;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initial(Context context, final InitListener listener) {
        initialized = true;
        setupManager = new ECVoIPSetupManager(context.getApplicationContext());
        callManager = new ECVoIPCallManager();
        meetingManager = new ECMeetingManager();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    public static synchronized void unInitial() {
        initialized = false;
        setupManager = null;
        callManager = null;
        meetingManager = null;
    }

    public static synchronized void login(ECInitParams params) {
        final OnECDeviceConnectListener listener = connectListener;
        if (listener == null) {
            return;
        }
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectState(ECConnectState.CONNECT_FAILED, ECError.noService());
            }
        });
    }

    public static void logout(NotifyMode mode, final OnLogoutListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    public static synchronized void setNotifyOptions(ECNotifyOptions options) {
        notifyOptions = options;
    }

    public static synchronized void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    public static synchronized void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    public static synchronized void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatListener = listener;
    }

    public static void getUserState(String userId, final OnGetUserStateListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetUserState(ECError.noService(), null);
            }
        });
    }

    /** Null until the SDK is initialized. */
    public static synchronized ECVoIPSetupManager getECVoIPSetupManager() {
        return setupManager;
    }

    /** Null until the SDK is initialized. */
    public static synchronized ECVoIPCallManager getECVoIPCallManager() {
        return callManager;
    }

    /** Null until the SDK is initialized. */
    public static synchronized ECMeetingManager getECMeetingManager() {
        return meetingManager;
    }
}
