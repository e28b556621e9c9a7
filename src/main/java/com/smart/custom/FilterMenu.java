package com.smart.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.smart.base.CommonUtils;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * A pop-up list of filter values under an anchor view. A list of group ids (category
 * TYPE_GROUP_ID) is headed by "全部" (all) and shows each group by its name; other values are
 * shown as they are. The listener gets the category and the value picked, and is told when the
 * list closes.
 */
public class FilterMenu {

	public interface FilterListener {
		void onItemSelected(String category, String value);

		void onDismissed(String category);
	}

	public static final String TYPE_GROUP_ID = "TYPE_GROUP_ID";
	public static final String ALL = "全部";

	private final Context context;
	private final FilterListener listener;

	public FilterMenu(Context context, FilterListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show(View anchor, ArrayList<String> values, final String category) {
		final ArrayList<String> items = new ArrayList<String>();
		if (TYPE_GROUP_ID.equals(category)) {
			items.add(ALL);
		}
		items.addAll(values);
		ArrayList<String> labels = new ArrayList<String>();
		for (String value : items) {
			labels.add(labelOf(value, category));
		}

		ListView listView = new ListView(context);
		listView.setBackgroundColor(0xFFFFFFFF);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		final PopupWindow popup = new PopupWindow(listView, CommonUtils.dpToPx(180.0f),
				CommonUtils.dpToPx(48.0f) * Math.min(items.size(), 8));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (listener != null) {
					listener.onDismissed(category);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				if (listener != null) {
					listener.onItemSelected(category, items.get(position));
				}
			}
		});
		popup.showAsDropDown(anchor);
	}

	private String labelOf(String value, String category) {
		if (TYPE_GROUP_ID.equals(category)) {
			GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(value);
			if (group != null) {
				return group.getGroup_name();
			}
		}
		return value;
	}
}
