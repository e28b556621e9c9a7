/*
 * ViewPager that opens on a high page number so the user can swipe both back and forward, and
 * whose swiping can be switched off. The enabled flag is kept here instead of in the view's own
 * enabled state; when it is off, both touch handling and touch interception return false so no
 * page change starts.
 */
package com.smart.custom.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InfiniteViewPager extends ViewPager {

	/**
	 * setCurrentItem is limited by the adapter's count, so the adapter needs more than 1000 pages
	 * for this start page to be reached.
	 */
	public static final int INITIAL_PAGE = 1000;
	private boolean pagingEnabled = true;
	
	public InfiniteViewPager(Context context) {
		super(context);
	}
	
	public InfiniteViewPager(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	@Override
	public boolean isEnabled() {
		return pagingEnabled;
	}
	
	/**
	 * Does not call super, so the view's own enabled state is unchanged; only swiping is turned on
	 * or off.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		setCurrentItem(INITIAL_PAGE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(pagingEnabled) {
			return super.onTouchEvent(ev);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(pagingEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		else {
			return false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
}
