package com.smart.custom.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * The day cells of one month, in whole weeks from Monday: days of the neighbouring months are
 * grey, today is blue, the selected day is filled, and a day with tasks is underlined.
 */
public class DateGridAdapter extends BaseAdapter {

	private final Context context;
	private final int month;
	private final ArrayList<DateTime> dates;
	private final Set<String> markedDays = new HashSet<String>();
	private DateTime selectedDate;

	/** month is 1-based. */
	public DateGridAdapter(Context context, int month, int year) {
		this.context = context;
		this.month = month;
		this.dates = CalendarDateUtils.getDatesInMonth(month, year, 2, false);
	}

	public ArrayList<DateTime> getDates() {
		return dates;
	}

	/** Marks the given days (as YYYY-MM-DD) as having tasks. */
	public void setMarkedDays(Set<String> days) {
		markedDays.clear();
		markedDays.addAll(days);
		notifyDataSetChanged();
	}

	public void setSelectedDate(DateTime date) {
		selectedDate = date;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public DateTime getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SquareTextView cell = convertView instanceof SquareTextView ? (SquareTextView) convertView
				: new SquareTextView(context);
		cell.setGravity(Gravity.CENTER);
		DateTime date = dates.get(position);
		DateTime today = DateTime.today(TimeZone.getDefault());
		cell.setText(String.valueOf(date.getDay()));
		int textColor = date.getMonth() == month ? 0xFF333333 : 0xFFBBBBBB;
		if (date.isSameDayAs(today)) {
			textColor = 0xFF4385F5;
		}
		if (selectedDate != null && date.isSameDayAs(selectedDate)) {
			cell.setBackgroundColor(0xFF4385F5);
			textColor = Color.WHITE;
		} else {
			cell.setBackgroundColor(Color.TRANSPARENT);
		}
		cell.setTextColor(textColor);
		cell.getPaint().setUnderlineText(markedDays.contains(date.format("YYYY-MM-DD")));
		return cell;
	}
}
