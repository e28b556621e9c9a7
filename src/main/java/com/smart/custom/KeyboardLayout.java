/*
 * RelativeLayout that infers whether the soft keyboard is open from changes in its own bottom
 * edge. Construction and each configuration change call resetState, which marks the view
 * uninitialized; 400ms later it sets initialized and reports STATE_INIT. While uninitialized,
 * onLayout only records the bottom as the full height. Afterwards, a bottom smaller than the
 * largest one seen counts as shown, and a return to that maximum counts as hidden. Listener calls
 * are posted through a Handler, so they run on a later message-loop pass rather than inside
 * layout.
 */
package com.smart.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardLayout extends RelativeLayout {
    
    /**
     * State codes are negative bytes; the listener receives them widened to int.
     */
    public static final byte STATE_INIT = -1;
    public static final byte STATE_HIDDEN = -2;
    public static final byte STATE_SHOWN = -3;
    
    public interface OnKeyboardStateListener {
        public void onKeyboardStateChanged(int state);
    }
    
    private OnKeyboardStateListener stateListener;

    /**
     * Declared HIDDEN, but every constructor sets it to STATE_INIT through resetState.
     */
    public byte keyboardState = STATE_HIDDEN;
    private boolean keyboardOpen;
    private boolean initialized = false;
    private int maxLayoutHeight;// 记录布局的最大高度，小于它即视为软键盘弹起
    /**
     * Last bottom handled, so repeated layouts with the same bottom report nothing.
     */
    private int lastHeight = Integer.MIN_VALUE;
    private Handler handler = new Handler();

    public KeyboardLayout(Context context) {
        super(context);
        resetState();
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetState();
    }
    
    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        resetState();
    }

    private void resetState() {
        initialized = false;
        // -1 is STATE_INIT.
        keyboardState = -1;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (stateListener != null) {
                    stateListener.onKeyboardStateChanged(STATE_INIT);
                }
            }
        }, 400);
    }

    public void setOnkbdStateListener(OnKeyboardStateListener listener) {
        stateListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!initialized) {
            // Each layout before the timer fires overwrites the maximum, so the last bottom seen
            // then becomes the baseline.
            maxLayoutHeight = b;
            return;
        }
        if (b != lastHeight) {
            lastHeight = b;
            // With a maximum of 1800, a bottom of 1100 reports shown, and a return to 1800 reports
            // hidden.
            maxLayoutHeight = maxLayoutHeight < b ? b : maxLayoutHeight;
            if (initialized && maxLayoutHeight > b) {
                keyboardOpen = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null) {
                            stateListener.onKeyboardStateChanged(STATE_SHOWN);
                        }
                    }
                }, 1);
                keyboardState = STATE_SHOWN;
            }
            // Hidden is reported only after shown, and only when the bottom equals the maximum
            // exactly. A bottom that changes to another smaller value, such as 1100 then 1500,
            // reports shown again.
            if (initialized && keyboardOpen && maxLayoutHeight == b) {
                keyboardOpen = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null) {
                            stateListener.onKeyboardStateChanged(STATE_HIDDEN);
                        }
                    }
                }, 1);
                keyboardState = STATE_HIDDEN;
            }
        }
    }
    
    public byte getKeyboardState() {
        return keyboardState;
    }
}
