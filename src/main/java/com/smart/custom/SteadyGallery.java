/*
 * Gallery that turns each fling into a single D-pad key step and shifts the release point of a
 * drag by 200 px in its direction. It reports touch down and touch release to an optional Handler
 * as empty messages -2 and -3.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 控制gallery手势滑动的处理流程
 */
public class SteadyGallery extends Gallery {

    public SteadyGallery(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        this.setHapticFeedbackEnabled(false);
    }

    Handler touchHandler = null;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        //如果是向右滑动（直观不注意屏幕卷动效果），调整用户界面起始选项数值键码为 KeyEvent.KEYCODE_DPAD_LEFT(21)
        // 否则向左滑动（直观注意屏幕卷动效果），这调整用户界面起始选项数值键码为 KeyEvent.KEYCODE_DPAD_RIGHT（22）

        int keyCode = isFlingForward(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // A fling moves the selection by one item, not by a momentum-based amount. A rightward
        // fling maps to DPAD_LEFT, so it steps to the previous item.
        onKeyDown(keyCode, null);
        return true;
    }

    public void selectNext() {
        int pos = this.getSelectedItemPosition();
        try {
            // Advances the selection by one item, animated.
            this.setSelection(pos + 1, true);
        } catch (Exception e) {
            System.out.println(e);
            this.setSelection(pos + 1, true);
        }
    }

    private boolean isFlingForward(MotionEvent e1, MotionEvent e2) {
        if (e2.getX() > e1.getX()) {
            return true; //right
        } else {
            return false; //left
        }
    }

    private float lastTouchX = 0;

    public void setTouchHandler(Handler handler) {
        touchHandler = handler;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();

                if (this.touchHandler != null) touchHandler.sendEmptyMessage(-2);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float currentX = event.getX();
                float deltaX = currentX - lastTouchX;

                // Moving the release point 200 px further in the drag direction makes the Gallery
                // treat even a short drag as a longer one.
                float offset = (deltaX > 0) ? 200 : -200;
                event.offsetLocation(offset, 0f);
                if (touchHandler != null) touchHandler.sendEmptyMessage(-3);

                break;
            default:
                break;
        }

        boolean isTouched = false;
        try {
            // Any exception thrown by the Gallery's own handling is printed and reported as
            // unhandled.
            isTouched = super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            isTouched = false;
        }
        return isTouched;
    }

}
