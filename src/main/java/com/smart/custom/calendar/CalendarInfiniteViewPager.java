/*
 * Month pager that sizes itself to the rows of the month it shows. The caller supplies the month's
 * date list; the first measure with a wrap-content height measures the first page to learn one
 * row's height and caches it. Every measure then forces an exact height of that row height times
 * the row count, or times six when all months are shown with six rows. Changing the six-week mode
 * clears the cache so the next measure learns it again.
 */
package com.smart.custom.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class CalendarInfiniteViewPager extends InfiniteViewPager {

	private boolean sixWeeksInCalendar = false;

	/**
	 * Height of one week row in pixels; 0 means not yet measured.
	 */
	private int cellHeight = 0;

	private ArrayList<DateTime> datesInMonth;

	public CalendarInfiniteViewPager(Context context) {
		super(context);
	}

	public CalendarInfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isSixWeeksInCalendar() {
		return sixWeeksInCalendar;
	}

	public ArrayList<DateTime> getDatesInMonth() {
		return datesInMonth;
	}

	public void setDatesInMonth(ArrayList<DateTime> datesInMonth) {
		this.datesInMonth = datesInMonth;
	}

	/**
	 * Resetting cellHeight makes the next onMeasure remeasure a page with the new row count.
	 */
	public void setSixWeeksInCalendar(boolean sixWeeksInCalendar) {
		this.sixWeeksInCalendar = sixWeeksInCalendar;
		this.cellHeight = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (datesInMonth == null) {
			return;
		}
		
		// The date list always holds whole weeks, so this is the row count, for example 35 dates
		// give 5 rows.
		int lines = datesInMonth.size() / 7;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		boolean wrapheight = heightMode == MeasureSpec.AT_MOST ? true : false;
		int newheight = getMeasuredHeight();
		// Only measured once while the parent allows wrap content; with another height mode and no
		// cached value the pager ends up 3 pixels tall.
		if (wrapheight && cellHeight == 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
					MeasureSpec.EXACTLY);
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				child.measure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(newheight, MeasureSpec.AT_MOST));
				int childHeight = child.getMeasuredHeight();
				// For example a 500-pixel page over 5 rows gives 100 pixels per row, so six-week
				// mode yields 603 after the padding below.
				cellHeight = childHeight / (lines);
			}
		}
		int realHeight = 0;
		if (sixWeeksInCalendar) {
			realHeight = cellHeight * 6;
		} else {
			realHeight = cellHeight * lines;
		}
		realHeight += 3;
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
	}
	
}
