package com.smart.custom.tableFixHeaders;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a TableFixHeaders. Row -1 is the header row and column -1 the header column, both
 * kept in view while the body scrolls; (-1, -1) is the corner. Widths and heights are in pixels.
 */
public abstract class TableFixHeadersAdapter {

	private final DataSetObservable observable = new DataSetObservable();

	public abstract int getRowCount();

	public abstract int getColumnCount();

	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	public abstract int getWidth(int column);

	public abstract int getHeight(int row);

	/** The kind of cell, 0 to getViewTypeCount() - 1; cells of one kind reuse each other's views. */
	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
