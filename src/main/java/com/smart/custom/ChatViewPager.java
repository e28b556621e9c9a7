/*
 * A ViewPager that never intercepts or consumes touches, so swipes cannot change pages. Children
 * still get their touches, and pages can be changed from code, for example with setCurrentItem.
 */
package com.smart.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 
 * 描述:自定义的ViewPager，屏蔽了滑动切换屏幕的事件<br>
 */

public class ChatViewPager extends ViewPager {

	public ChatViewPager(Context context) {
		super(context);
	}

	public ChatViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 该方法主要是屏蔽手指滑动切换
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
