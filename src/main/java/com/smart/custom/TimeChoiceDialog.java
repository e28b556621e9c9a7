package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.smart.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price;

import java.util.ArrayList;

/**
 * Lets the user pick how long to pay for, among the prices of one level (days and price shown);
 * the price already chosen is marked.
 */
public class TimeChoiceDialog extends Dialog {

	public interface PriceSelectListener {
		void onPriceSelected(Price price);
	}

	public TimeChoiceDialog(Context context, final PriceSelectListener listener,
			final ArrayList<Price> prices, Price selected) {
		super(context);
		setTitle("购买时长");
		ArrayList<String> labels = new ArrayList<String>();
		int checked = -1;
		for (int i = 0; i < prices.size(); i++) {
			Price price = prices.get(i);
			labels.add(price.getDays() + "天  " + price.getDisplay_price());
			if (selected != null && price.getDays() != null && price.getDays().equals(selected.getDays())) {
				checked = i;
			}
		}
		ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, labels));
		if (checked >= 0) {
			listView.setItemChecked(checked, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onPriceSelected(prices.get(position));
				}
			}
		});
		setContentView(listView);
	}
}
