/*
 * A draggable button that floats in its own overlay window, holding a robot icon and an alternate
 * dot image, with one of the two visible at a time. While touch is allowed the container takes
 * every gesture. A drag moves the window with the finger. On release a Scroller animates the
 * window sideways to the left or right edge, driven by a runnable that reposts itself each frame
 * and then saves the final x-y position in settings. A release within 10 pixels of the press
 * counts as a tap, which opens the AI screen or finishes it when it is already the top activity.
 * attachToWindow reloads the saved position before adding the window.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.activity.AiActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;

public class FloatingBotView extends RelativeLayout {
    private WindowManager windowManager;
    /**
     * Because gravity is LEFT|TOP, x and y are pixel offsets of the window's top-left corner;
     * every move writes them here before calling updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;

    private Context context;
    private BotIconView botIcon;
    private ImageView dotImage;

    /**
     * Kept in a static field, so once getmInstance creates it the same view is reused for the life
     * of the process.
     */
    private static FloatingBotView instance;
    /**
     * Returned by onInterceptTouchEvent, so while true the children never see touches and this
     * container's onTouchEvent handles the whole gesture.
     */
    private boolean allowTouch = true;
    private int iconWidth, statusBarHeight, screenWidth, screenHeight, rightEdge;
    private OnFloatClickListener clickListener;
    /**
     * downX/downY hold the window position implied by the press, using the same formula as
     * ACTION_MOVE, so they can be compared directly with layoutParams and with upX/upY to tell a
     * drag from a tap.
     */
    private float downX, downY, upX, upY;
    /**
     * Becomes true once a move passes the 10 pixel threshold, so later small moves keep following
     * the finger; ACTION_UP resets it.
     */
    private boolean moved;
    private Scroller scroller;
    /**
     * Length in milliseconds of the edge-snap animation.
     */
    private int scrollDuration = 300;

    /**
     * Runs one frame of the snap animation. computeScrollOffset advances the Scroller; while it
     * reports more frames the interpolated position is applied and the runnable reposts itself on
     * this view's queue.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int currX = scroller.getCurrX();
                int currY = scroller.getCurrY();
                updateLayoutPosition(currX, currY);
                // 再次请求动画下一帧
                post(this);
            } else {
                // Saves the resting position as "x-y"; for example x=0, y=960 gives "0-960", which
                // updatePosition reads back through getFlowBallLocation.
                AppSettings.setFlowBallLocation(layoutParams.x +"-"+layoutParams.y);
                removeCallbacks(this);
            }
        }
    };


    public FloatingBotView(Context context) {
        super(context);
        this.context = context;
        init();
    }


    /**
     * Created with the application context rather than an activity.
     */
    public static FloatingBotView getmInstance() {
        if (instance == null) {
            instance = new FloatingBotView(IKanApplication.appContext);
        }
        return instance;
    }

    /**
     * loadScreenMetrics must run before updatePosition, because the fallback position is computed
     * from screenWidth and screenHeight.
     */
    private void init() {

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE puts the view in a system overlay window; FLAG_NOT_FOCUSABLE leaves key input
        // with the windows behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        loadScreenMetrics();
        updatePosition();
        botIcon = new BotIconView(context);

        botIcon.setBotToThink(false);
        botIcon.setSolid(false);
        botIcon.setbDrawBGRound(true);

        dotImage = new ImageView(context);
        dotImage.setImageResource(R.drawable.ai_dot2_btn);


        // Starts with the robot icon shown and the dot hidden.
        setViewChange(false);

        // Both children get the same 50dp square and no placement rules, so they stack at the same
        // spot; setViewChange decides which one is seen.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(50.0F), CommonUtils.dpToPx(50.0F));


        addView(botIcon, param);
        addView(dotImage, param);

        iconWidth = botIcon.getMeasuredWidth();
        scroller = new Scroller(getContext());
    }

    /**
     * Only sets layoutParams and does not push them to the window manager; the position takes
     * effect at the next addView or updateViewLayout. Unparseable saved parts fall back to 0. With
     * nothing saved on a 1080x1920 screen, the result is x=1080, y=960: the right edge at half
     * height.
     */
    public void updatePosition() {
        String[] location = AppSettings.getFlowBallLocation();
        int x = 0;
        int y = 0;
        if (location!=null) {
            x = CommonUtils.parseIntOrDefault(location[0],0);
            y = CommonUtils.parseIntOrDefault(location[1],0);
        }else {
            x = screenWidth;
            y = screenHeight/2;
            Log.e("moving","x:"+x +"   Y:"+y);
        }
        layoutParams.x = x; // 初始X坐标
        layoutParams.y = y; // 初始Y坐标
    }

    /**
     * true shows the dot and hides the icon; false does the reverse. GONE means the hidden child
     * takes no space.
     */
    public void setViewChange(boolean isdot) {
        if (isdot) {
            dotImage.setVisibility(VISIBLE);
            botIcon.setVisibility(GONE);
        } else {
            dotImage.setVisibility(GONE);
            botIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Status bar height and screen height are read from the current top activity, and the width
     * from this view's own context.
     */
    private void loadScreenMetrics() {
        statusBarHeight = CommonUtils.getStatusBarHeight(GroupsBaseActivity.topActivity);
        screenWidth = CommonUtils.getScreenWidthMinusDp(context,0);
        screenHeight = CommonUtils.getScreenHeightMinusDp(GroupsBaseActivity.topActivity, 0);
    }

    /**
     * Applies the position at once through updateViewLayout, so it is meant for a view already
     * added to the window manager.
     */
    public void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);
    }


    public void setFloatViewClickListener(OnFloatClickListener listener) {
        this.clickListener = listener;
    }


    /**
     * Returns true when the view was added. On API 19 and later it returns false when the view is
     * already attached or addView throws. Below 19 it checks getParent instead and also returns
     * true when the view is already attached.
     */
    public boolean attachToWindow() {
        boolean success = true;
        updatePosition();
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//android4.4
                try {
                    if (!isAttachedToWindow()) {
                        windowManager.addView(this, layoutParams);
                        return success;
                    }
                } catch (Exception e) {
                    Log.e("FloatingBotView", "addView failed", e);
                }
                // already attached or failed to add
                success = false;
            } else {
                try {
                    if (getParent() == null) {
                        windowManager.addView(this, layoutParams);
                    }
                    success = true;
                } catch (Exception e) {
                    success = false;
                }

            }
        } else {
            success = false;
        }
        return success;
    }

    public void setIsAllowTouch(boolean allow) {
        this.allowTouch = allow;
    }

    /**
     * Mirrors attachToWindow. On API 19 and later it returns false when the view is not attached;
     * below 19 it returns true whenever no exception occurs.
     */
    public boolean detachFromWindow() {
        boolean success = true;
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    if (isAttachedToWindow()) {
                        windowManager.removeViewImmediate(this);
                        return success;
                    }
                } catch (Exception e) {
                }
                // not attached or failed to remove
                success = false;
            } else {
                try {
                    if (getParent() != null) {
                        windowManager.removeViewImmediate(this);
                    }
                    success = true;
                } catch (Exception e) {
                    success = false;

                }

            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * While this returns true, taps are handled here and not by BotIconView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return allowTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX() - getMeasuredWidth() / 2;
                downY = (int) event.getRawY() - getMeasuredHeight() / 2 - statusBarHeight;
                // A press on the visible icon cancels a running snap, so the finger takes over
                // from the animation.
                if (isTouchOnIcon(event)) {
                    // 停止动画并清除任何已有的回调
                    removeCallbacks(scrollRunnable);
                    scroller.forceFinished(true);
                }
                b = true;
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams.x = (int) event.getRawX() - getMeasuredWidth() / 2;
                layoutParams.y = (int) event.getRawY() - getMeasuredHeight() / 2 - statusBarHeight;
                // For example, after a press at downX=500, a move to x=507 leaves the window
                // still; a move to x=512 sets moved, and from then on every move updates the
                // window, even back within 10 pixels.
                if (Math.abs(layoutParams.y - downY) > 10 || Math.abs(layoutParams.x - downX) > 10 || moved) {
                    moved = true;
                    windowManager.updateViewLayout(this, layoutParams);
                }
                b = true;
                break;

            case MotionEvent.ACTION_UP:
                moved = false;
                upY = (int) event.getRawY() - getMeasuredHeight() / 2 - statusBarHeight;
                upX = (int) event.getRawX() - getMeasuredWidth() / 2;
                // The same 10 pixel test decides the outcome: a release 4 pixels from the press is
                // a tap, while 30 pixels starts the edge snap.
                if (Math.abs(upY - downY) > 10 || Math.abs(upX - downX) > 10) {
                    snapToEdge(); // 启动边缘对齐

                } else {
                    onIconClicked();
                }
                b = true;
                break;
            default:
                // Any other action, such as ACTION_CANCEL, is reported as not handled.
                b = false;
                break;
        }
        return b;
    }

    /**
     * Toggles the AI screen: it starts it from the current top activity, or finishes the top
     * activity when that is already an AiActivity.
     */
    private void onIconClicked() {
        // 处理图标点击事件
        if (!(GroupsBaseActivity.topActivity instanceof AiActivity)) {
            ActivityNavigator.startAi(GroupsBaseActivity.topActivity);
        } else {
            GroupsBaseActivity.topActivity.finish();
        }
    }


    private void snapToEdge() {
        requestLayout();
        int[] endPosition = computeSnapPosition();
        animateTo(endPosition[0], endPosition[1], scrollDuration);
    }


    /**
     * The Scroller only interpolates numbers from the current layoutParams; the window actually
     * moves when scrollRunnable applies each frame, and posting it here starts that frame loop.
     */
    public void animateTo(int finalX, int finalY, int duration) {
        int startX = layoutParams.x;
        int startY = layoutParams.y;
        int dx = finalX - startX;
        int dy = finalY - startY;
        scroller.startScroll(startX, startY, dx, dy, duration);
        post(scrollRunnable);
    }


    /**
     * Returns true only while the robot icon is visible, so in dot mode a press never cancels an
     * animation.
     */
    private boolean isTouchOnIcon(MotionEvent event) {
        if (botIcon != null && botIcon.getVisibility() == VISIBLE) {
            Rect botIconRect = new Rect();
            botIcon.getGlobalVisibleRect(botIconRect);
            return botIconRect.contains((int) event.getX(), (int) event.getY());
        }
        return false;
    }


    private void updateLayoutPosition(int x, int y) {

        if (windowManager != null && layoutParams != null) {
            layoutParams.x = x;
            layoutParams.y = y;
            windowManager.updateViewLayout(this, layoutParams);
        }

    }

    /**
     * Keeps y and picks the x edge. With a 1080 wide screen and both iconWidth and the icon width
     * at 150: x=500 gives 500+150+75=725 > 540, so it snaps to 1080-150-150=780; x=200 gives 425,
     * so it snaps to -150. When the guard fails the result stays {0,0}.
     */
    private int[] computeSnapPosition() {
        int[] position = new int[2]; // 创建一个数组用来存储x和y坐标

        if (layoutParams != null && windowManager != null) {
            int x = layoutParams.x;
            int y = layoutParams.y;
            int iconRightX = x + iconWidth;

            rightEdge = screenWidth - botIcon.getWidth();
            int targetX = iconRightX + botIcon.getWidth() / 2 > screenWidth / 2 ?
                    rightEdge - iconWidth : 0 - iconWidth;

            int[] location = new int[2];
            botIcon.getLocationOnScreen(location);


            // 填充数组，x和y坐标
            position[0] = targetX;
            position[1] = y;
        }

        return position;
    }


    /**
     * Callback type stored by setFloatViewClickListener.
     */
    public interface OnFloatClickListener {
        void onFloatClick(View v);
    }
}
