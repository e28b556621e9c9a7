/*
 * Singleton that forwards activity lifecycle events, callback registration and screenshot requests
 * to one ScreenshotProvider, built in its constructor from FactoryHolder's helper factory. Each
 * forwarding method except takeScreenshot is synchronized on this controller, so a capture that
 * blocks while waiting does not hold the lock that lifecycle calls need.
 */
package com.zalnolio.cloudcc;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * <p>
 * 截图控制器，将Activity生命周期和截图请求转交给截屏提供者
 * </p>
 *
 */
public class ScreenshotController {

    private ScreenshotProvider provider;

    private static ScreenshotController instance;

    /**
     * Lets an activity or dialog supply its own image; a null result makes
     * ActivityScreenshotManager fall back to capturing the window's decor view.
     */
    public static interface BitmapCallback {
        Bitmap getBitmap();
    }

    public synchronized static ScreenshotController getInstance() {
        if (instance == null) {
            instance = new ScreenshotController();
        }
        return instance;
    }

    private ScreenshotController() {
        init();
    }

    /**
     * 初始化创建Provider
     */
    private void init() {
        if (provider == null) {
            provider = createProvider().create();
        }
    }

    private static synchronized ProviderFactory createProvider() {
        ProviderFactory factory = FactoryHolder.getHelperFactory();
        return factory;
    }

    synchronized void onResume(Activity activity) {
        provider.onResume(activity);
    }

    synchronized void onPause(Activity activity) {
        provider.onPause(activity);
    }

    synchronized void onStart(Activity activity) {
        provider.onStart(activity);
    }

    synchronized void onStop(Activity activity) {
        provider.onStop(activity);
    }

    /**
     * 添加自定义图片截图接口
     *
     * @param activity
     * @param callback
     */
    public synchronized void addCallback(Activity activity, BitmapCallback callback) {
        provider.addCallback(activity, callback);
    }

    /**
     * 移除自定义图片截图接口
     *
     * @param activity
     */
    public synchronized void removeCallback(Activity activity) {
        provider.removeCallback(activity);
    }

    /**
     * 截图工具函数
     *
     * @return 截图
     */
    public Bitmap takeScreenshot() {
        return provider.takeScreenshot();
    }

    public synchronized boolean isReady() {
        return provider.isReady();
    }
}
