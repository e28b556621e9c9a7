/*
 * Draggable floating panel with voice, video and stop buttons and a text label, placed in a window
 * through its WindowManager layout parameters. onInterceptTouchEvent records where a gesture
 * starts and takes the gesture from the child buttons once the finger moves beyond touchSlop.
 * onTouchEvent then moves the window on each move event through updatePosition. A gesture that
 * never passes the threshold stays with the children, so taps reach the buttons.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * <p>
 * 媒体通道悬浮窗口
 * </p>
 *
 */
public class FloatingControlView extends LinearLayout {

    /**
     * 悬浮窗口的布局参数
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * 用于更新悬浮窗口位置的WindowManager
     */
    private WindowManager windowManager;

    /**
     * 语音开关按钮
     */
    private ImageButton voiceToggleButton;

    /**
     * 视频开关按钮
     */
    private ImageButton videoToggleButton;

    /**
     * 结束媒体通道按钮
     */
    private ImageButton stopButton;

    /**
     * 视频开关按钮的当前状态
     */
    private boolean videoOn;

    /**
     * 媒体类型文字
     */
    private TextView providerText;

    /**
     * 手指点下时在悬浮框内的坐标
     */
    private float startX;

    /**
     * Y counterpart of startX; both are reset to 0 on ACTION_UP in onTouchEvent.
     */
    private float startY =0.0f;
    /**
     * 拦截事件时手指点下的坐标
     */
    private float downX;

    /**
     * Y counterpart of downX. Both are set only in onInterceptTouchEvent, and onTouchEvent
     * measures its drag threshold from them.
     */
    private float downY= 0.0f;

    /**
     * 移动后的纵坐标（已减去状态栏高度）
     */
    private float rawYOffset;

    /**
     * 移动后的横坐标
     */
    private float rawX;

    /**
     * 判定为拖动的最小移动距离
     */
    private int touchSlop;

    /**
     * 是否已经在移动中
     */
    private boolean dragging;

    /**
     * 获取悬浮窗口的布局参数
     *
     * @return 布局参数
     */
    public WindowManager.LayoutParams getWindowManagerLayoutParams() {
        return layoutParams;
    }

    /**
     * 监听浮动窗的事件，移动超过阈值时拦截事件
     *
     * @param event
     * @return boolean
     *
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // A new gesture resets dragging and records the start point both as the threshold
            // origin and as the grab offset used by updatePosition.
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = x;
                downY = y;
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                final int deltaX = (int) Math.abs(x - downX);
                final int deltaY = (int) Math.abs(y - downY);
                // Passing touchSlop on either axis, for example 12 px horizontally with a slop of
                // 8, makes this return true, so the children receive a cancel and the rest of the
                // gesture goes to onTouchEvent.
                if (deltaX > touchSlop || deltaY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                }
                break;
        }

        return dragging;
    }

    /**
     * 悬浮框触控事件
     */
    @SuppressLint("NewApi") @Override public boolean onTouchEvent(MotionEvent event) {
        //获取到状态栏的高度
        Rect frame = new Rect();
        // frame.top of the visible display frame is taken as the status bar height, so the stored
        // Y is measured from below the status bar.
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        rawX = event.getRawX();
        rawYOffset = event.getRawY() - statusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                Log.i("tag", "startX" + startX + "====startY" + startY);
                break;
            case MotionEvent.ACTION_MOVE:
                // The threshold is checked here too, for gestures that reach onTouchEvent directly
                // because no child took the down event.
                if (!dragging) {
                    final int deltaX = (int) Math.abs(event.getX() - downX);
                    final int deltaY = (int) Math.abs(event.getY() - downY);
                    if (deltaX > touchSlop || deltaY > touchSlop) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    updatePosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updatePosition();
                    dragging = false;
                }
                // Grab offsets are cleared after each gesture.
                startX = startY=0;
                break;
        }
        return true;
    }

    /**
     * 设置视频开关按钮是否可用
     *
     * @param enable
     */
    public void setVideoToggleButtonEnabled(boolean enable) {
        // Enabling shows the video-off image but leaves videoOn as it was;
        // setVideoToggleButtonState updates both.
        if (enable) {
            videoToggleButton.setImageResource(ResourceIds.Drawables.videoOff);
        }
        videoToggleButton.setEnabled(enable);
    }

    /**
     * Keeps videoOn and the icon in step; isVideoToggleOn reports the last state set here.
     */
    public void setVideoToggleButtonState(boolean isVideoStart) {
        videoOn = isVideoStart;
        if (isVideoStart) {
            videoToggleButton.setImageResource(ResourceIds.Drawables.videoOn);
        } else {
            videoToggleButton.setImageResource(ResourceIds.Drawables.videoOff);
        }
    }

    public boolean isVideoToggleOn() {
        return videoOn;
    }

    /**
     * 设置结束按钮的回调函数
     */
    public void setStopOnClickListener(View.OnClickListener listener) {
        stopButton.setOnClickListener(listener);
    }

    public void setVoiceToggleOnClickListener(View.OnClickListener listener) {
        voiceToggleButton.setOnClickListener(listener);
    }

    /**
     * 设置视频切换的回调函数
     *
     * @param listener
     */
    public void setVideoToggleOnClickListener(View.OnClickListener listener) {
        videoToggleButton.setOnClickListener(listener);
    }

    /**
     * 设置媒体类型文字
     */
    public void setProvider(String text) {
        if (providerText != null) {
            providerText.setText(text);
        }
    }

    /**
     * 更新浮动窗口位置参数
     * 偏移量计算规则：当前点击的（rawX,rawYOffset）减去点下时的(startX,startY)
     */
    private void updatePosition() {
        // Keeps the grabbed point under the finger. With the finger at raw (300, 500), a 50 px
        // status bar and a grab offset of (20, 10), x = 300 - 20 = 280 and y = 450 - 10 = 440.
        layoutParams.x = (int) (rawX - startX);
        layoutParams.y = (int) (rawYOffset - startY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    protected FloatingControlView() {
        super(null);
    }
}
