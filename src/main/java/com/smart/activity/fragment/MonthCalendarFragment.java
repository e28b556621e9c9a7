package com.smart.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.base.CommonUtils;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.custom.calendar.CalendarInfiniteViewPager;
import com.smart.custom.calendar.CalendarListener;
import com.smart.custom.calendar.DateGridAdapter;
import com.smart.custom.calendar.InfiniteViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * The month calendar above the task list of the calendar screen. Its arguments give the month
 * and year it opens on (month 1-based) and whether months are swiped. The title names the month
 * shown; days with tasks are marked; tapping a day selects it and tells the listener.
 */
public class MonthCalendarFragment extends Fragment {

	private static final String[] WEEK_DAYS = {"一", "二", "三", "四", "五", "六", "日"};

	private Activity activity;
	private CalendarListener calendarListener;
	private final ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
	private final Set<String> markedDays = new HashSet<String>();
	private final ArrayList<DateGridAdapter> shownAdapters = new ArrayList<DateGridAdapter>();

	private int startMonth;
	private int startYear;
	private DateTime selectedDate;
	private TextView titleText;
	private CalendarInfiniteViewPager pager;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setCalendarListener(CalendarListener listener) {
		this.calendarListener = listener;
	}

	/** Marks the days on which the given tasks fall. */
	public void setJobs(ArrayList<JobItemContent> jobItems) {
		jobs.clear();
		if (jobItems != null) {
			jobs.addAll(jobItems);
		}
		markedDays.clear();
		for (JobItemContent job : jobs) {
			String sortTime = job.getSortTime(false);
			if (sortTime != null && !sortTime.equals("")) {
				markedDays.add(new DateTime(sortTime).format("YYYY-MM-DD"));
			}
		}
		for (DateGridAdapter adapter : shownAdapters) {
			adapter.setMarkedDays(markedDays);
		}
	}

	/** Shows the month of the given date with that date selected. */
	public void moveToDate(DateTime date) {
		selectedDate = DateTime.forDateOnly(date.getYear(), date.getMonth(), date.getDay());
		if (pager != null) {
			int offset = (date.getYear() - startYear) * 12 + (date.getMonth() - startMonth);
			pager.setCurrentItem(InfiniteViewPager.INITIAL_PAGE + offset, false);
		}
		for (DateGridAdapter adapter : shownAdapters) {
			adapter.setSelectedDate(selectedDate);
		}
	}

	/** The first day of the month shown on the given page. */
	private DateTime monthOfPage(int page) {
		DateTime start = DateTime.forDateOnly(startYear, startMonth, 1);
		int offset = page - InfiniteViewPager.INITIAL_PAGE;
		return offset >= 0 ? start.plus(0, offset, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay)
				: start.minus(0, -offset, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DateTime today = DateTime.today(TimeZone.getDefault());
		Bundle args = getArguments();
		startMonth = args != null ? args.getInt("month", today.getMonth()) : today.getMonth();
		startYear = args != null ? args.getInt("year", today.getYear()) : today.getYear();
		boolean enableSwipe = args == null || args.getBoolean("enableSwipe", true);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		titleText = new TextView(getActivity());
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextSize(16);
		titleText.setTextColor(0xFF333333);
		int padding = CommonUtils.dpToPx(8.0f);
		titleText.setPadding(padding, padding, padding, padding);
		root.addView(titleText);

		LinearLayout weekRow = new LinearLayout(getActivity());
		for (String day : WEEK_DAYS) {
			TextView dayText = new TextView(getActivity());
			dayText.setText(day);
			dayText.setGravity(Gravity.CENTER);
			dayText.setTextColor(0xFF999999);
			weekRow.addView(dayText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(weekRow);

		pager = new CalendarInfiniteViewPager(getActivity());
		pager.setId(View.generateViewId());
		pager.setEnabled(enableSwipe);
		pager.setAdapter(new MonthPagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				DateTime month = monthOfPage(page);
				showTitle(month);
				if (calendarListener != null) {
					calendarListener.onMonthChanged(month.getYear(), month.getMonth());
				}
			}
		});
		root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		showTitle(monthOfPage(InfiniteViewPager.INITIAL_PAGE));
		return root;
	}

	private void showTitle(DateTime month) {
		titleText.setText(month.getYear() + "年" + month.getMonth() + "月");
		pager.setDatesInMonth(new DateGridAdapter(getActivity(), month.getMonth(), month.getYear()).getDates());
	}

	/** One page a month, counted from the month the fragment opened on. */
	private class MonthPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return InfiniteViewPager.INITIAL_PAGE * 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DateTime month = monthOfPage(position);
			final DateGridAdapter adapter = new DateGridAdapter(getActivity(), month.getMonth(), month.getYear());
			adapter.setMarkedDays(markedDays);
			adapter.setSelectedDate(selectedDate);
			GridView grid = new GridView(getActivity());
			grid.setNumColumns(7);
			grid.setAdapter(adapter);
			grid.setTag(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DateTime date = adapter.getItem(position);
					selectedDate = date;
					for (DateGridAdapter shown : shownAdapters) {
						shown.setSelectedDate(date);
					}
					if (calendarListener != null) {
						calendarListener.onDateClicked(date, view);
					}
				}
			});
			shownAdapters.add(adapter);
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View grid = (View) object;
			shownAdapters.remove(grid.getTag());
			container.removeView(grid);
		}
	}
}
