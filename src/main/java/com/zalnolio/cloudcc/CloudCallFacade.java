package com.zalnolio.cloudcc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * <p>
 * 远程协助的入口：绑定应用上下文，发起和结束连接
 * </p>
 * The connection runs in CCHelperService; its states reach the ConnectListener set on
 * CallUiController. Activity lifecycle events are handed to ScreenshotController, which knows
 * from them which screen to capture.
 */
public class CloudCallFacade {
    private static final String VERSION = "1.0.0";

    private static CloudCallFacade instance;

    private Context context;

    private Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ScreenshotController.getInstance().onStart(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ScreenshotController.getInstance().onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ScreenshotController.getInstance().onPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ScreenshotController.getInstance().onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public synchronized static CloudCallFacade getInstance() {
        if (instance == null) {
            instance = new CloudCallFacade();
        }
        return instance;
    }

    private CloudCallFacade() {
    }

    /**
     * Must run on the main thread before startConnect. A new application context replaces the one
     * bound before.
     */
    public void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == this.context) {
            return;
        }
        release();
        this.context = appContext;
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(lifecycle);
        }
        CallUiController.getInstance().attach(this.context);
    }

    /**
     * 发起远程协助：查询broker后依次登录broker和服务器
     *
     * @param userId 用户ID，可为null
     */
    public void startConnect(String userId) {
        CallUiController.getInstance().sendLoginInfo(userId);
    }

    /**
     * 结束远程协助
     */
    public void stop() {
        CallUiController.getInstance().stop();
    }

    public void release() {
        if (context == null) {
            return;
        }
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lifecycle);
        }
        CallUiController.getInstance().release();
        context = null;
    }

    /**
     * 客户端版本
     */
    public String getSessionId() {
        return VERSION;
    }
}
