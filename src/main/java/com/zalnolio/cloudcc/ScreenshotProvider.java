/*
 * Contract for a screenshot source that receives activity lifecycle events, per-activity bitmap
 * callbacks and capture requests, as ActivityScreenshotManager implements it.
 */
package com.zalnolio.cloudcc;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * <p>
 * 截屏提供者接口
 * </p>
 *
 */
public interface ScreenshotProvider {

    void onResume(Activity act);

    void onPause(Activity act);

    void onStart(Activity act);

    void onStop(Activity act);

    void addCallback(Activity activity, ScreenshotController.BitmapCallback callback);

    void removeCallback(Activity activity);

    Bitmap takeScreenshot();

    boolean isReady();
}
