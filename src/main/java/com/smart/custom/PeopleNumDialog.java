package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.smart.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo;

import java.util.ArrayList;

/**
 * Lets the user pick the company size (a price level, by its number of people); the level
 * already chosen is marked.
 */
public class PeopleNumDialog extends Dialog {

	public interface LevelSelectListener {
		void onLevelSelected(PayLevelInfoAndMemo level);
	}

	public PeopleNumDialog(Context context, final LevelSelectListener listener,
			final ArrayList<PayLevelInfoAndMemo> levels, PayLevelInfoAndMemo selected) {
		super(context);
		setTitle("公司规模");
		ArrayList<String> labels = new ArrayList<String>();
		for (PayLevelInfoAndMemo level : levels) {
			labels.add(level.getLevel() + "人");
		}
		ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, labels));
		int index = levels.indexOf(selected);
		if (index >= 0) {
			listView.setItemChecked(index, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onLevelSelected(levels.get(position));
				}
			}
		});
		setContentView(listView);
	}
}
