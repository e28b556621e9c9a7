/*
 * Fragment holding one month grid of dates. The adapter and click listeners are stored first and
 * applied to the GridView when the view is inflated, skipping any left null. Setting them after
 * the view exists does not update the grid already shown.
 */
package com.smart.custom.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tornero.ai.R;

public class DateGridFragment extends Fragment {

	private GridView gridView;
	private DateGridAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	public AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	public void setItemClickListener (AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public AdapterView.OnItemLongClickListener getItemLongClickListener() {
		return itemLongClickListener;
	}

	public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	public DateGridAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(DateGridAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public GridView getGridView() {
		return gridView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		view = inflater.inflate(R.layout.date_grid_fragment,
				container, false);
		// The inflated layout's root is itself the GridView.
		gridView = (GridView) view;
		if (adapter != null) {
			gridView.setAdapter(adapter);
		}
		if (itemClickListener != null) {
			gridView.setOnItemClickListener(itemClickListener);
		}
		if (itemLongClickListener != null) {
			gridView.setOnItemLongClickListener(itemLongClickListener);
		}

		return view;
	}

}
