/*
 * Shows a list of choices in a popup under an anchor view and passes the tapped item to a
 * callback. Callers pass either their own adapter or a list of strings, which the inner adapter
 * draws as text rows with a divider between them. Each constructor stores its fields and then
 * builds the popup once, so the adapter and background flag must be set before setupPopup runs.
 * The popup's height is fixed from the item count at that moment, and show displays the popup that
 * was built.
 */
package com.smart.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class DropDownMenu {
	
	public interface OnItemSelectedListener {
		void onItemSelected(Object item);
	}

	private Activity activity;
	private ArrayList<String> items;
	private BaseAdapter adapter;
	private OnItemSelectedListener listener;
	private PopupWindow popupWindow;
	/**
	 * Number of 50 dp rows that fit in the screen height minus 60 dp; it caps the list height so
	 * longer lists scroll inside the popup.
	 */
	private int maxVisibleCount;
	private static final int MAX_ITEMS = 9;
	private boolean useAltBackground = false;

	public DropDownMenu(Activity activity, BaseAdapter adapter, OnItemSelectedListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.adapter = adapter;
		setupPopup();
	}

	public DropDownMenu(Activity activity, ArrayList<String> items, OnItemSelectedListener listener) {
		this.activity = activity;
		this.items = items;
		this.listener = listener;
		adapter = new MenuAdapter(); 
		setupPopup();
	}
	
	public DropDownMenu(Activity activity, ArrayList<String> items, boolean useAltBackground, OnItemSelectedListener listener) {
		this.activity = activity;
		this.items = items;
		this.listener = listener;
		adapter = new MenuAdapter(); 
		// Set before setupPopup, which reads the flag only once to pick the popup background.
		this.useAltBackground = useAltBackground;
		setupPopup();
	}
	
	private void setupPopup() {
		int maxHeightPX = CommonUtils.getScreenHeightMinusDp(activity, 60);
		// Integer division: if 1500 px are available and 50 dp is 150 px, ten rows fit.
		maxVisibleCount = maxHeightPX / CommonUtils.dpToPx(50);

		if (popupWindow == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// 主菜单的布局view
			View menuLayout = inflater.inflate(
					R.layout.popupwindow_drop_down_menu, null);
			// Example: 12 items with room for 10 rows give a list 10 rows tall, and the rest
			// scroll; an empty adapter gives a list of height zero.
			int count = adapter.getCount();
			if (count > maxVisibleCount)
				count = maxVisibleCount;

			ListView listView = (ListView) menuLayout.findViewById(R.id.listView);
			LinearLayout root = (LinearLayout) menuLayout.findViewById(R.id.root);
			if (useAltBackground)
				root.setBackgroundResource(R.drawable.add_chat_pop_bg_test);
			else
				root.setBackgroundResource(R.drawable.add_chat_pop_bg);
			
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					Object item = adapter.getItem(index);
					if (listener != null) {
						listener.onItemSelected(item);
					}
					// The popup closes after every tap, whether or not a listener is set.
					popupWindow.dismiss();	
				}
			});
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
			// The list is the row count times 50 dp tall, and the popup adds 15 dp to that height
			// and is 180 dp wide.
			lp.height = CommonUtils.dpToPx(50 * count);
			listView.setLayoutParams(lp);
			popupWindow = new PopupWindow(menuLayout, CommonUtils.dpToPx(180),
					CommonUtils.dpToPx(50 * count) + CommonUtils.dpToPx(15));
			popupWindow.setContentView(menuLayout);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable is set so the outside-touch setting can close the popup.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
	}

	public void show(View anchor) {
		// Relies on the constructor having built popupWindow; the -12 px offset pulls the popup up
		// over the anchor's bottom edge.
		popupWindow.showAsDropDown(anchor, 0, -12);
	}

	/**
	 * Used only with the string-list constructors; getItem returns the String at the position, and
	 * that String is what the listener receives.
	 */
	public class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; the click handler looks items up by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.popupwindow_drop_down_menu_listarray, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.menu_item_text);
				holder.divider = (ImageView) convertView
						.findViewById(R.id.menu_item_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String item = (String) getItem(position);

			holder.text.setText(item);
			// Only the last row hides its divider, and recycled views are set back to visible
			// otherwise.
			if (position == getCount() - 1) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	public class ViewHolder {
		TextView text;
		ImageView divider;
	}

}
