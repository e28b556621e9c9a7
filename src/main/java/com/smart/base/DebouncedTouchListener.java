/*
 * Turns touch events into tap callbacks: onTap fires on a press only when more than 300 ms have
 * passed since the last tap it fired. The constructor flag sets the value onTouch returns for
 * every event.
 */
package com.smart.base;

import android.view.MotionEvent;
import android.view.View;

public abstract class DebouncedTouchListener implements View.OnTouchListener {
    private static final long CLICK_INTERVAL_MS = 300;
    private long lastClickTime = 0;
    boolean consumeTouch = false;
    public DebouncedTouchListener() {

    }
    
    public DebouncedTouchListener(boolean ischanged){
       consumeTouch = ischanged;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long now = System.currentTimeMillis();
        long diff = now - lastClickTime;
        // Only ACTION_DOWN counts, and lastClickTime moves only when a tap fires. Presses at 0,
        // 200 and 350 ms therefore fire at 0 and 350.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                diff > CLICK_INTERVAL_MS) {
            onTap();
            lastClickTime = now;
        }
        return consumeTouch;
    }
    
    public abstract void onTap();
}
