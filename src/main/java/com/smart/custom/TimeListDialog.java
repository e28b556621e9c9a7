/*
 * Shows a small popup list of days; tapping a day reports it to a listener and closes the popup.
 * The caller supplies the days and the currently selected day. Construction sizes and positions
 * the window, attaches the adapter and scrolls to the selected day. setScores can fill a
 * day-to-score map later, and the adapter shows each day's score when the dialog was built with
 * showScores.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.ScoreListContent;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeListDialog extends Dialog {
	private Context context;
	private Window window = null;
	private ArrayList<DateTime> days;
	private DateTime selectedDay;
	private ListView listView;
	/**
	 * Maps a day string in the form the adapter looks up (four-digit year, two-digit month and
	 * day, hyphen separated) to its score text.
	 */
	private HashMap<String, String> scores = new HashMap<String, String>();
	private DayAdapter adapter = null;
	/**
	 * Fixed at construction; it decides both the window width and whether the score column takes
	 * any space.
	 */
	private boolean showScores = false;
	
	OnDaySelectedListener listener;

	public TimeListDialog(Context context,
			ArrayList<DateTime> days, DateTime selectedDay, boolean showScores, OnDaySelectedListener listener) {
		super(context, R.style.transparent_bg_dialog);
		this.days = days;
		this.selectedDay = selectedDay;
		this.listener = listener;
		this.showScores = showScores;
		init();
	}

	/**
	 * Replaces all scores; passing null clears the map, so every score cell is then hidden.
	 */
	public void setScores(ScoreListContent scoreResult) {
		scores.clear();
		if(scoreResult != null) {
			for(ScoreListContent.ScoreItem item : scoreResult.getData()) {
				// Scores of exactly "0" are left out of the map, so those days show no score.
				if(!item.getScore().equals("0")) {
					scores.put(item.getDayis(), item.getScore());
				}
			}
		}
		// The adapter exists once init has run, so this redraws visible rows with the new map.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void init() {
		this.setContentView(R.layout.dialog_time_list);
		listView = (ListView)findViewById(R.id.time_list);
		adapter = new DayAdapter();
		listView.setAdapter(adapter);
		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// The wider window makes room for the score column.
		if(showScores) {
			wl.width = CommonUtils.dpToPx(180.0F);
		} else {
			wl.width = CommonUtils.dpToPx(160.0F);
		}
		wl.y = CommonUtils.dpToPx(150.0F);
		// at most 7 rows are shown; without a day list the full height is used
		int rows = days != null && days.size() < 7 ? days.size() : 7;
		// Each row is 40dp plus 8dp of padding; for example, 3 days give 3 × 40 + 8 = 128dp, and
		// 10 days are capped at 7 × 40 + 8 = 288dp.
		wl.height = rows * CommonUtils.dpToPx(40.0F) + CommonUtils.dpToPx(8.0F);
		// Top gravity makes the y value above an offset from the top of the screen.
		wl.gravity = Gravity.TOP;
		window.setAttributes(wl);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		selectCurrentDay();
	}
	
	/**
	 * Overrides the top gravity set in init; window is assigned in init, so this works only after
	 * construction.
	 */
	public void setGravity(int gravity) {
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = gravity;
		window.setAttributes(wl);
	}
	
	/**
	 * Replaces the 150dp offset set in init.
	 */
	public void setYOffset(int yOffset) {
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.y = yOffset;
		window.setAttributes(wl);
	}
	
	/**
	 * Scrolls the list to the first day equal to selectedDay; when nothing matches, the list stays
	 * at the top.
	 */
	private void selectCurrentDay() {
		if(days == null || selectedDay == null) {
			return;
		}
		for(int i = 0; i < days.size(); i++) {
			DateTime day = days.get(i);
			if(selectedDay.equals(day)) {
				listView.setSelection(i);
				break;
			}
		}
	}
	
	public interface OnDaySelectedListener {
		public void onDaySelected(DateTime day);
	}
	
	public class DayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return days == null ? 0 : days.size();
		}

		@Override
		public Object getItem(int position) {
			return days == null ? null : days.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; ids are not used to tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DayViewHolder holder = null;
			// Rows are recycled: a new row stores its views in a holder tag, and a reused row
			// reads them back from it.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_time_list, null);
				holder = new DayViewHolder();
				holder.dayText = (TextView)convertView.findViewById(R.id.time_day);
				holder.weekText = (TextView)convertView.findViewById(R.id.time_week);
				holder.scoreText = (TextView)convertView.findViewById(R.id.time_score);
				holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.time_root);
				convertView.setTag(holder);
			} else {
				holder = (DayViewHolder)convertView.getTag();
			}
			// Captured as final so that the click listener below reports this row's day even after
			// the row view is reused.
			final DateTime date = (DateTime)getItem(position);
			
			// Shows the month and day numbers with Chinese month and day characters, for example 3
			// and 8 become "3月8日".
			holder.dayText.setText(date.getMonth() + "月" + date.getDay() + "日");
			holder.weekText.setText(CommonUtils.getChineseWeekday(date.getWeekDay().intValue()));
			
			// A listener is set again on every bind because a recycled row would otherwise still
			// report its previous day.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener fires only when no day was selected or a different day was
					// tapped; tapping the selected day just closes the popup.
					if(selectedDay == null) {
						if(listener != null) {
							listener.onDaySelected(date);
						}
					} else {
						if(!selectedDay.equals(date)) {
							if(listener != null) {
								listener.onDaySelected(date);
							}
						}
					}
					dismiss();
				}
			});
			
			// Formats the date into the same key form that setScores stores.
			String score = scores.get(date.format("YYYY-MM-DD"));
			if(showScores) {
				if(score != null) {
					holder.scoreText.setText(score);
					holder.scoreText.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the column's space so rows with and without a score stay
					// aligned; GONE below removes the column entirely.
					holder.scoreText.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.scoreText.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		public class DayViewHolder {
			TextView dayText;
			TextView weekText;
			TextView scoreText;
			LinearLayout rootLayout;
		}
	}
}
