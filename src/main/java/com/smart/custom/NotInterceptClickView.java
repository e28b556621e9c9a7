/*
 * Passes touches through as a plain RelativeLayout would, but watches them first. A press stores
 * its coordinates here and in SmartCoverActivity's static fields, and an upward drag of more than
 * 30 pixels while clickable asks the fragment to close its search.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.smart.activity.SmartCoverActivity;
import com.smart.activity.fragment.DropdownSearchFragment;

public class NotInterceptClickView extends RelativeLayout {

	  float touchDownY;
	  private DropdownSearchFragment fragment;
	  
	public NotInterceptClickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NotInterceptClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotInterceptClickView(Context context) {
		super(context);
	}
	public void setFragment(DropdownSearchFragment fragment) {
		this.fragment = fragment;
	}
	  
	  @Override
	  public boolean onInterceptTouchEvent(MotionEvent ev) {

	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	      touchDownY = ev.getY();
	      SmartCoverActivity.touchStartY = ev.getY();
	      SmartCoverActivity.touchStartX = ev.getX();
	    }
	    // getY grows downward, so a press at 200 that moves to 160 gives 40 and closes the search;
	    // each later move past 30 calls closeSearch again, and setFragment must have run first.
	    if (ev.getAction() == MotionEvent.ACTION_MOVE && isClickable() && touchDownY - ev.getY() > 30) {

	      fragment.closeSearch();
	    }

	    return super.onInterceptTouchEvent(ev);
	  }
	}
