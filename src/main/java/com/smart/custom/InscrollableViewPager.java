/*
 * ViewPager whose touch handling is switched by setScroll. While the flag is true, onTouchEvent
 * and onInterceptTouchEvent return false without reaching ViewPager, so the pager neither
 * intercepts nor consumes touches and cannot be swiped. While the flag is false, touches go
 * through normal ViewPager handling. Paging through setCurrentItem works in both states.
 */
package com.smart.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InscrollableViewPager extends ViewPager {
    
    /**
     * Starts true, so a new pager ignores swipes until setScroll(false) is called.
     */
    private boolean swipeEnabled = true;
    
    public InscrollableViewPager(Context context) {
        super(context);
    }
    
    public InscrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setScroll(boolean enabled) {
        swipeEnabled = enabled;
    }
    
    @Override
    public void scrollTo(int x,  int y) {
        super.scrollTo(x, y);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }
    
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
    
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
    
}
