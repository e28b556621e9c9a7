/*
 * Tracks which top-level activities are started and which one has focus, using lifecycle calls
 * forwarded by ScreenshotController, and produces screenshots of the current one. takeScreenshot
 * posts message 0 to a Handler and waits on a shared lock. handleMessage then runs
 * processScreenshotRequest on the handler's looper thread. That method picks the focused activity,
 * or else the most recently started one, captures it through a registered BitmapCallback or its
 * decor view's drawing cache, stores the result in lastScreenshot and wakes the waiter. The waiter
 * then draws the first registered showing dialog, if any, over the capture. Activities that have a
 * parent and are not themselves an ActivityGroup are ignored by all four lifecycle methods.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnolio.cloudcc.ScreenshotController.BitmapCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 跟踪Activity的生命周期，并提供截图功能
 * </p>
 */
public class ActivityScreenshotManager implements ScreenshotProvider {

    /**
     * Overlay view that attachView adds to the window of the most recently started activity and
     * detachView removes; both methods do nothing while it is null.
     */
    private FloatingControlView floatingView;

    private Logger2 log = Logger2.getInstance();
    /**
     * 保存当前APP已启动的Activity
     */
    private List<Activity> startedActivities = Collections.synchronizedList(new LinkedList<Activity>());

    /**
     * Activity whose WindowManager currently holds floatingView. It is set only after addView
     * succeeds, so detachView removes the view from the same window it was added to.
     */
    private Activity attachedActivity;
    /**
     * 保存当前获得焦点的Activity
     */
    private Activity resumedActivity;

    /**
     * 保存用户自定义截屏接口
     */
    private Map<Activity, BitmapCallback> callbacks = Collections.synchronizedMap(new HashMap<Activity, BitmapCallback>());

    /**
     * Dialogs whose contents are drawn over activity screenshots, each with an optional callback
     * that supplies the dialog bitmap. Entries whose dialog is null or no longer showing are
     * pruned before each capture.
     */
    private Map<Dialog, BitmapCallback> dialogCallbacks = Collections.synchronizedMap(new HashMap<Dialog, BitmapCallback>());

    /**
     * Written by processScreenshotRequest on the handler thread and read by takeScreenshot under
     * lock. It keeps its old value when no activity qualifies, so a request can return the
     * previous capture or null.
     */
    private Bitmap lastScreenshot;
    /**
     * Guards the handoff between takeScreenshot and processScreenshotRequest. The requester holds
     * it while sending the message, and the handler cannot enter its block until wait releases it,
     * so notifyAll cannot fire before the requester is waiting.
     */
    private Object lock = new Object();

    /**
     * A null activity skips the filtering and clears resumedActivity. Only child activities return
     * early; an ActivityGroup becomes the focused activity even when it has a parent.
     */
    @Override
    public void onResume(Activity activity) {
        if (activity != null) {
            log.logDebug("onResume=>" + activity.toString());
            if (activity instanceof ActivityGroup) {
                log.logDebug("onResume=>This is a activitygroup :" + activity.getClass().getName());
            } else if (activity.getParent() != null) {
                log.logDebug("onResume=>This is a child activity :" + activity.getClass().getName());
                return;
            }

        }
        resumedActivity = activity;
    }

    /**
     * Clears resumedActivity only when the paused activity is the recorded one, so a late pause of
     * an older activity after a newer one resumed leaves the newer one in place.
     */
    @Override
    public void onPause(Activity activity) {
        if (activity != null) {
            log.logDebug("onPaused=>" + activity.toString());
            if (activity instanceof ActivityGroup) {
                log.logDebug("onPaused=>This is a activitygroup :" + activity.getClass().getName());
            } else if (activity.getParent() != null) {
                log.logDebug("onPaused=>This is a child activity :" + activity.getClass().getName());
                return;
            }

        }
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    /**
     * Pushes the activity to the front of startedActivities, so index 0 is the most recently
     * started activity not yet stopped, then moves floatingView to its window. Unlike onResume, a
     * null activity is ignored.
     */
    @Override
    public void onStart(Activity activity) {
        if (activity != null) {
            if (activity instanceof ActivityGroup) {
                log.logDebug("onStart=>This is a activitygroup :" + activity.getClass().getName());
            } else if (activity.getParent() != null) {
                log.logDebug("onStart=>This is a child activity :" + activity.getClass().getName());
                return;
            }
            // The contains check keeps an activity from appearing twice when it starts again
            // without a stop in between; in that case it is not moved to the front.
            if (!startedActivities.contains(activity)) {
                startedActivities.add(0, activity);
            }
            attachView(activity);
        }
    }

    /**
     * Removes the activity from the started list and takes floatingView off its window if it was
     * attached there; the view is not moved to another started activity here.
     */
    @Override
    public void onStop(Activity activity) {
        if (activity != null) {
            log.logDebug("onStop=>" + activity.toString());
            if (activity instanceof ActivityGroup) {
                log.logDebug("onStop=>This is a activitygroup :" + activity.getClass().getName());
            } else if (activity.getParent() != null) {
                log.logDebug("onStop=>This is a child activity :" + activity.getClass().getName());
                return;
            }
            if (startedActivities.contains(activity)) {
                startedActivities.remove(activity);
            }
            detachView(activity);
        }
    }

    /**
     * Built with the default constructor, so messages run on the looper of the thread that
     * constructed this manager; message 0 is the only code handled.
     */
    @SuppressLint("HandlerLeak") private Handler handler = new Handler() {

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    processScreenshotRequest();
                    break;
            }
        }

    };

    /**
     * Replaces any earlier callback for the activity. The callback is asked for a bitmap before
     * the decor view is captured, and the map keeps the activity until removeCallback is called.
     */
    @Override
    public void addCallback(Activity activity, BitmapCallback callback) {
        if (callbacks.containsKey(activity)) {
            callbacks.remove(activity);
        }
        callbacks.put(activity, callback);
    }

    @Override
    public void removeCallback(Activity activity) {
        if (callbacks.containsKey(activity)) {
            callbacks.remove(activity);
        }
    }

    /**
     * Blocks the caller until the handler thread has run processScreenshotRequest, so it must be
     * called from a thread other than the handler's looper thread, where the message could not be
     * delivered while the caller waits. Earlier queued requests are removed before a fresh one is
     * sent.
     */
    @Override
    public Bitmap takeScreenshot() {
        synchronized (lock) {
            handler.removeMessages(0);
            Message msg = Message.obtain(handler, 0);
            msg.sendToTarget();
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            return captureDialogs(lastScreenshot);
        }
    }

    /**
     * True only when a focused activity is recorded, is not being recreated for a configuration
     * change, is not finishing and has window focus. Unlike processScreenshotRequest, it does not
     * fall back to startedActivities.
     */
    @Override
    public boolean isReady() {
        Activity currentUiActivity = resumedActivity != null ? resumedActivity : null;
        if (currentUiActivity != null && !currentUiActivity.isChangingConfigurations() && !currentUiActivity.isFinishing()
                && currentUiActivity.hasWindowFocus()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves floatingView to the activity's window. It returns at once if the view is already
     * there, detaches it from the previous activity first, and records the new owner only after
     * addView succeeds, so a failed add leaves attachedActivity null.
     */
    private void attachView(Activity activity) {
        if (floatingView != null) {
            if (attachedActivity == activity) {
                return;
            }
            if (attachedActivity != null) {
                detachView(attachedActivity);
                attachedActivity = null;
            }

            if (activity != null) {
                WindowManager windowManager = activity.getWindowManager();
                if (windowManager != null) {
                    try {
                        windowManager.addView(floatingView, floatingView.getWindowManagerLayoutParams());
                        attachedActivity = activity;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Acts only for the activity that owns the view. attachedActivity is cleared even if removal
     * throws, so a later attach does not try to remove the view from that window again.
     */
    private void detachView(Activity activity) {
        if (floatingView != null) {
            if (activity == attachedActivity) {
                if (activity != null) {
                    WindowManager windowManager = activity.getWindowManager();
                    if (windowManager != null) {
                        try {
                            windowManager.removeViewImmediate(floatingView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                attachedActivity = null;
            }
        }
    }

    /**
     * Removal goes through the iterator so entries can be dropped while the map is being walked.
     */
    private void removeDismissedDialogs() {
        // 移除已关闭的Dialog
        Iterator<Map.Entry<Dialog, BitmapCallback>> iterator = dialogCallbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Dialog, BitmapCallback> entry = iterator.next();
            Dialog d = entry.getKey();
            if (d == null || !d.isShowing()) {
                iterator.remove();
            }
        }
    }

    /**
     * Draws overlay onto screen in place at (left, top) and returns screen itself. When screen is
     * null or recycled, it returns null and recycles the overlay, which would otherwise be dropped
     * undrawn. An unusable overlay leaves screen unchanged.
     */
    private Bitmap drawOverlay(Bitmap screen, Bitmap overlay, float left, float top) {
        if (screen == null || screen.isRecycled()) {
            if (overlay != null) {
                overlay.recycle();
            }
            return null;
        }

        if (overlay != null && !overlay.isRecycled()) {
            Canvas canvas = new Canvas(screen);
            canvas.save();
            canvas.drawBitmap(overlay, left, top, null);
            canvas.restore();
        }

        return screen;
    }

    /**
     * Only the first key of dialogCallbacks is drawn. A HashMap's key order is unspecified, so
     * when several dialogs are showing, which one appears is not fixed. The overlay is placed at
     * the dialog window's x and y layout attributes.
     */
    private Bitmap captureDialogs(Bitmap screen) {
        // 判断是否存在弹出Dialog
        removeDismissedDialogs();

        if (!dialogCallbacks.isEmpty()) {
            // 当存在时
            Dialog[] dialogs = (Dialog[]) dialogCallbacks.keySet().toArray();
            if (dialogs != null && dialogs.length > 0) {
                Dialog dialog = dialogs[0];
                BitmapCallback callback = dialogCallbacks.get(dialog);
                if (dialog != null) {
                    // Get dialog bitmap
                    Bitmap dialogBitmap = captureDialogWithCallback(dialog, callback);
                    // Draw overlay bitmap
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    screen = drawOverlay(screen, dialogBitmap, params.x, params.y);
                }
            }
        }
        return screen;
    }

    /**
     * A non-null callback result takes priority; a null result, or no callback, falls back to the
     * dialog's decor view.
     */
    private Bitmap captureDialogWithCallback(Dialog dialog, BitmapCallback callback) {
        Bitmap ret = null;
        if (callback != null) {
            ret = callback.getBitmap();
            if (ret == null) {
                ret = captureDialogWindow(dialog);
            }
        } else {
            ret = captureDialogWindow(dialog);
        }
        return ret;
    }

    /**
     * Runs on the handler thread. It prefers the focused activity and otherwise uses index 0 of
     * startedActivities, the most recently started one. notifyAll sits in finally so the waiting
     * takeScreenshot caller is woken even when the lookup throws.
     */
    private void processScreenshotRequest() {
        synchronized (lock) {
            Activity currentUiActivity = resumedActivity != null ? resumedActivity : null;
            try {
                try {
                    if (currentUiActivity == null && !startedActivities.isEmpty()) {
                        // try get the recent
                        currentUiActivity = startedActivities.get(0);
                    }
                } catch (Exception e) {
                    log.logDebug("takeActivityScreenShot:" + e.getMessage());
                }
            } finally {
                if (currentUiActivity != null && currentUiActivity != null && !currentUiActivity.isFinishing()) {
                    lastScreenshot = captureActivityWithCallback(currentUiActivity);
                }
                lock.notifyAll();
            }
        }
    }

    /**
     * Uses the registered callback's bitmap when a callback exists and returns non-null.
     * Otherwise, including when a null callback was registered, it captures the decor view.
     */
    private Bitmap captureActivityWithCallback(Activity activity) {
        Bitmap ret = null;
        if (callbacks.containsKey(activity)) {
            // 判断用户是否设置截屏接口
            BitmapCallback bc = callbacks.get(activity);
            if (bc != null) {
                ret = bc.getBitmap();
                if (ret == null) {
                    ret = captureActivityWindow(activity);
                }
            } else {
                ret = captureActivityWindow(activity);
            }
        } else {
            ret = captureActivityWindow(activity);
        }
        return ret;
    }

    private Bitmap captureActivityWindow(Activity activity) {
        if (activity == null) {
            return null;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return null;
        }
        View view = window.getDecorView();
        if (view == null) {
            return null;
        }

        // The decor view is left deactivated after the capture; its earlier activated state is not
        // restored.
        view.setActivated(false);
        return captureView(view);
    }

    private Bitmap captureDialogWindow(Dialog dialog) {
        if (dialog == null) {
            return null;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        View view = window.getDecorView();
        if (view == null) {
            return null;
        }
        return captureView(view);
    }

    /**
     * Reads the view's drawing cache, turning the cache on only for this call when it was off, and
     * takes a copy with Bitmap.createBitmap before switching it off again, because disabling the
     * cache releases the cached bitmap. Returns null when no cache bitmap is available and logs
     * the elapsed time.
     */
    private Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        long takeShotBegin = System.currentTimeMillis();
        Bitmap bitmap = null;
        Boolean cached = view.isDrawingCacheEnabled();
        if (!cached) {
            view.setDrawingCacheEnabled(true);
        }
        try {
            bitmap = view.getDrawingCache();
        }catch (Exception e){
            e.printStackTrace();
            log.logError("Get Drawing Cache Exception: " + e.getMessage());
        }
        if (bitmap == null || bitmap.isRecycled()) {
            log.logError("failed getViewBitmap(" + view + ")");
        }
        Bitmap newBitmap = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            newBitmap = Bitmap.createBitmap(bitmap);

        }
        if (!cached) {
            view.setDrawingCacheEnabled(false);
        }
        long takeShotEnd = System.currentTimeMillis();
        Log.d("time","screenshot take time :" + (takeShotEnd - takeShotBegin));
        return newBitmap;
    }

    /**
     * Builds a new, independent manager with empty tracking state on every create call.
     */
    public static class DefaultProviderFactory implements ProviderFactory {

        @Override
        public ScreenshotProvider create() {
            return new ActivityScreenshotManager();
        }

    }

}
