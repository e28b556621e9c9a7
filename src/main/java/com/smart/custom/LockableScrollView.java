/*
 * ScrollView whose scrolling can be switched off at runtime. When disabled, it never intercepts
 * touches from its children and declines ACTION_DOWN, so it receives no later events of that
 * gesture and does not scroll. When enabled, both calls go through to ScrollView.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
    
    private boolean scrollingEnabled = true;
    
    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    } 

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }
    
    public boolean isScrollingEnabled() {
        return this.scrollingEnabled;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
		
        case MotionEvent.ACTION_DOWN:
            // Returning false for the down event means the rest of that gesture is not delivered
            // to this view.
            return this.scrollingEnabled ? super.onTouchEvent(event) : this.scrollingEnabled;
		
        default:
            return super.onTouchEvent(event);
            
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, children receive every touch unintercepted.
        return this.scrollingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
}
