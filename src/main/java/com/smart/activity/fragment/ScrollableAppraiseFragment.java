/*
 * Adds methods subclasses must supply for touch events, a chart-ready callback and direct data
 * setting.
 */
package com.smart.activity.fragment;

import android.view.MotionEvent;

public abstract class ScrollableAppraiseFragment extends BaseAppraiseFragment {

	public abstract void handleTouch(MotionEvent e);

	public abstract void onChartReady();
	public abstract void setData(Object data);

}
