package com.smart.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

/**
 * A toast-like view that is shown through the {@link ToastManager}. A
 * {@link SuperToast} can be canceled or re-shown.
 */
public abstract class SuperToast {


    // Exposed static objects
    /**
     * Durations of the {@link SuperToast} time on screen.
     */
    public static class Durations {
        /**
         * Approximately 1.5 seconds.
         */
        public static final int VERY_SHORT = 1500;

        /**
         * Approximately 2 seconds.
         */
        public static final int SHORT = 2000;

        /**
         * Approximately 2.75 seconds.
         */
        public static final int MEDIUM = 2750;

        /**
         * Approximately 3.5 seconds.
         */
        public static final int LONG = 3500;

        /**
         * Approximately 10 seconds.
         */
        public static final int VERY_LONG = 10000;
    }

    /**
     * Values for the constructor's type argument; each one makes only the create, complete or
     * progress root visible. Any other value leaves visibility and background as inflated.
     */
    public static final int TYPE_CREATE = 0;
    public static final int TYPE_COMPLETE = 1;
    public static final int TYPE_PROGRESS = 2;

    /**
     * A collection of text sizes.
     */
    public static class TextSizes {
        /**
         * Approximately 12sp.
         */
        public static final int SMALL = 12;

        /**
         * Approximately 14sp.
         */
        public static final int NORMAL = 14;

        /**
         * Approximately 16sp.
         */
        public static final int LARGE = 16;

        /**
         * Approximately 18sp.
         */
        public static final int EXTRA_LARGE = 18;
    }

    public static enum IconPosition {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    public static enum Type {
        STANDARD,
        PROGRESS,
        PROGRESS_HORIZONTAL,
        BUTTON
    }

    // Enum animations
    public static enum Animations {
        FADE,

        FLYIN,

        SCALE,

        POPUP
    }

    /**
     * Callback that receives a placed {@link View}.
     */
    public static interface ViewCallback {
        public void onViewPlaced(View placedView);
    }

    /**
     * Callback that receives a placed {@link View} together with saved values.
     */
    public static interface ViewParcelCallback {
        public void onViewRestored(View placedView, Parcelable savedValues);
    }

    private static final String TAG = "SuperToast";
    private static final String NULL_CONTEXT_MESSAGE = " - You cannot use a null context.";
    private static final String LONG_DURATION_MESSAGE = " - You should NEVER specify a duration greater than four and a half seconds for a SuperToast.";

    // Instance variables
    protected Context context;
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Animations animation = Animations.FADE;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int duration = Durations.SHORT;
    private ViewCallback callback;
    private int type = 0;

    private RelativeLayout rootLayout, completeRoot;
    private LinearLayout createRoot;
    private TextView messageText, actionButton, editTimeButton;


    /**
     * The text that appears in the {@link SuperToast}.
     * 
     * @param text The text to set.
     */
    public void setText(CharSequence text) {
        messageText.setText(text);
    }

    private LinearLayout progressRoot;
    private TextView progressText, progressHint;

    public void setMainClickListener(View.OnClickListener ocl) {
        view.setOnClickListener(ocl);
    }

    public void setEditClickListener(View.OnClickListener ocl) {
        if (editTimeButton != null) {
            editTimeButton.setOnClickListener(ocl);
        }
    }

    public void setCancelClickListener(View.OnClickListener ocl) {
        if (actionButton != null) {
            actionButton.setOnClickListener(ocl);
        }
    }

    /**
     * createView runs inside this constructor, before a subclass's field initialisers and
     * constructor body, so it must not depend on them. Its view must contain root_layout and the
     * create, complete and progress roots, which are used without null checks for the three known
     * types. setText also needs complelte_textview. The two buttons are optional because their
     * setters check for null.
     */
    public SuperToast(Context context, int type) {
        if (context == null) {
            throw new IllegalArgumentException(TAG + NULL_CONTEXT_MESSAGE);
        }
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.type = type;
        view = createView(layoutInflater);

        actionButton = (TextView) view.findViewById(R.id.complelte_cancel_btn);
        messageText = (TextView) view.findViewById(R.id.complelte_textview);

        completeRoot = (RelativeLayout) view.findViewById(R.id.complelte_root);
        createRoot = (LinearLayout) view.findViewById(R.id.create_root);

        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        editTimeButton = (TextView) view.findViewById(R.id.complelte_edit_time_btn);

        progressRoot = (LinearLayout) view.findViewById(R.id.progress_root);

        progressHint = (TextView) view.findViewById(R.id.progress_hint);
        progressText = (TextView) view.findViewById(R.id.progress_text);

        // 根据不同的type选用不同的view
        if (this.type == TYPE_CREATE) {
            rootLayout.setBackgroundColor(0xff4383f1);
            createRoot.setVisibility(View.VISIBLE);
            completeRoot.setVisibility(View.GONE);
            progressRoot.setVisibility(View.GONE);
        } else if (this.type == TYPE_COMPLETE) {
            rootLayout.setBackgroundColor(0xff4383f1);
            createRoot.setVisibility(View.GONE);
            completeRoot.setVisibility(View.VISIBLE);
            progressRoot.setVisibility(View.GONE);
        } else if (this.type == TYPE_PROGRESS) {
            rootLayout.setBackgroundColor(0xff74cf2c);
            progressRoot.setVisibility(View.VISIBLE);
            createRoot.setVisibility(View.GONE);
            completeRoot.setVisibility(View.GONE);
        }

        windowManager = (WindowManager) view.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * itemName must not be null. Names longer than five characters are cut to their first five
     * followed by "...", so a seven-character name shows five and "...". progress gets a percent
     * sign, so "40" becomes "40%".
     */
    public void updateProgress(String itemName, String progress) {
        if (itemName.length() > 5)
            progressHint.setText("修改任务“" + itemName.substring(0, 5) + "...”进度为 ");
        else
            progressHint.setText("修改任务“" + itemName + "”进度为 ");
        progressText.setText(progress + "%");
    }

    /**
     * Customize your {@link SuperToast} view on a base level.
     * 
     * @param layoutInflater The {@link LayoutInflater} that can turn a XML
     *            layout into a {@link View}.
     * @return The {@link View} to use as the {@link SuperToast}.
     */
    protected abstract View createView(LayoutInflater layoutInflater);


    /**
     * Shows a {@link SuperToast} based on the values set.
     */
    public void show4() {
        // New params are built on every call: 50dp high, full screen width, and not focusable, so
        // key input stays with the windows behind. TYPE_PHONE is a system window type, which
        // Android only lets an app add with overlay permission.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = CommonUtils.dpToPx(50);
        layoutParams.width = CommonUtils.getScreenWidthMinusDp(context, 0);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.gravity = gravity;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // This line wins over the stored gravity, so the toast is always top-centre whatever
        // setGravity received.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; // 头部
        // Only hands the toast to ToastManager's queue.
        ToastManager.getInstance().enqueue(this);
    }

    /**
     * Set the duration you want the {@link SuperToast} to last for. Durations
     * greater than {@link Durations#VERY_LONG} are capped to it.
     * 
     * @see Durations
     * @param duration The duration of the {@link SuperToast}.
     */
    public void setDuration(int duration) {
        // Values above VERY_LONG are logged and clamped, so 12000 becomes 10000. Zero and negative
        // values are stored unchanged.
        if (duration > Durations.VERY_LONG) {
            Log.e(TAG, TAG + LONG_DURATION_MESSAGE);
            this.duration = Durations.VERY_LONG;
        } else {
            this.duration = duration;
        }
    }

    /**
     * Get the duration that the {@link SuperToast} is set to last for.
     * 
     * @return The duration of the {@link SuperToast}.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets the gravity. The offsets are ignored.
     * 
     * @param gravity The {@link Gravity} that the {@link SuperToast} should
     *            appear in.
     * @param xOffset Unused.
     * @param yOffset Unused.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        // show4 copies this value into the params and then overrides it with top-centre.
        this.gravity = gravity;
    }

    /**
     * Set the animation to be used for the {@link SuperToast}.
     * 
     * @param animation The {@link Animations} to use for the
     *            {@link SuperToast}.
     */
    public void setAnimation(Animations animation) {
        this.animation = animation;
    }

    /**
     * Retrieve the current animation being used for the {@link SuperToast}.
     * 
     * @return The {@link Animations} being used for the {@link SuperToast}.
     */
    public Animations getAnimation() {
        return animation;
    }

    /**
     * Set a {@link ViewCallback}.
     * 
     * @param callback The {@link ViewCallback} to set.
     */
    public void setCallback(ViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Get the current {@link ViewCallback}.
     * 
     * @return The {@link ViewCallback}. Null if it was never set.
     */
    public ViewCallback getCallback() {
        return callback;
    }

    /**
     * Hide the {@link SuperToast} manually.
     */
    public void hide() {
        ToastManager.getInstance().hideToast(this, false);
    }

    /**
     * Returns the variable {@link View} of this {@link SuperToast}. There is no way to ever set this which means you don't need to perform any null checks.
     *
     * @return The variable {@link View} of this {@link SuperToast}.
     */
    public View getView() {
        return view;
    }

    /**
     * Determines if the {@link SuperToast} is showing or not.
     * 
     * @return True if the {@link SuperToast} if showing or false if it is not.
     */
    public boolean isShowing() {
        // False before the view is attached to a window, or while it or any parent is not visible.
        return view != null && view.isShown();
    }

    /**
     * Returns the variable {@link WindowManager} of this {@link SuperToast}. There is no way to ever set this which means you don't need to perform any null checks.
     * 
     * @return The variable {@link WindowManager} of this {@link SuperToast}.
     */
    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Allows you to temporarily pause a {@link SuperToast}. To get it back you
     * must call {@link #refresh()}.
     * 
     * @see ToastManager#pauseToast(SuperToast)
     */
    public void cancel() {
        ToastManager.getInstance().pauseToast(this);
    }

    /**
     * Allows you to get a {@link SuperToast} back from
     * {@link SuperToast#cancel()}.
     * 
     * @see ToastManager#resumeToast(SuperToast)
     */
    public void refresh() {
        ToastManager.getInstance().resumeToast(this);
    }

    /**
     * Returns the {@link WindowManager.LayoutParams} of this {@link SuperToast}. Null until {@link #show4()} was called.
     * 
     * @return The {@link WindowManager.LayoutParams} of this {@link SuperToast}.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Gets the window animation style for the current {@link Animations}.
     *
     * @return the animation style resource.
     */
    private int onStart() {
        // FADE, and any value not listed, falls back to the framework toast style.
        int startAnimation = 0;
        if (animation == Animations.FLYIN) {
            startAnimation = android.R.style.Animation_Translucent;
        } else if (animation == Animations.SCALE) {
            startAnimation = android.R.style.Animation_Dialog;
        } else if (animation == Animations.POPUP) {
            startAnimation = android.R.style.Animation_InputMethod;
        } else {
            startAnimation = android.R.style.Animation_Toast;
        }
        return startAnimation;
    }

    /**
     * Cancels every {@link SuperToast}.
     * @see ToastManager#clearAll()
     */
    public static void cancelAll() {
        ToastManager.getInstance().clearAll();
    }
}
