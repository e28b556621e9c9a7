/*
 * Shows a shared hint view next to the list whenever its adapter's data changes to empty, and
 * takes it away when items come back. setAdapter hooks a DataSetObserver onto the new adapter and
 * unhooks the one on the previous adapter. That observer reads the item count and calls the add or
 * remove helper, both of which act on the list's parent layout. Nothing is shown unless
 * setShowEmptyHint(true) was called before a change arrives.
 */
package com.smart.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * 
 * 类说明：自带空显示效果，若列表数据为空则显示空提示
 * 该类ListView需要用到RelativeLayout空提示显示功能
 *
 */
public class BaseListView extends ListView {
	/**
	 * Created once per view in the constructor and reused: it is moved in and out of the parent
	 * rather than rebuilt.
	 */
	private EmptyListHintView emptyHintView;
	private boolean showEmptyHint = false;
	private ListAdapter observedAdapter;
	private DataSetObserver dataSetObserver;
	
	public BaseListView(Context context) {
		super(context);
		createEmptyHintView(context);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createEmptyHintView(context);
	}

	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createEmptyHintView(context);
	}
	
	/**
	 * 设置是否显示空提示
	 */
	public void setShowEmptyHint(boolean showEmptyHint) {
		this.showEmptyHint = showEmptyHint;
	}

	private void createEmptyHintView(Context context) {
		emptyHintView = new EmptyListHintView(context);
	}

	/**
	 * 
	 * 方法说明:将空提示view添到指定布局
	 * 
	 */
	private void addEmptyHintView() {
		if (!showEmptyHint)
			return;
		// A view can have only one parent, so removing it first keeps repeated empty notifications
		// from adding it twice.
		removeEmptyHintView();
		ViewParent parent = getParent();
		// Only RelativeLayout and LinearLayout parents get the hint; in a LinearLayout it is
		// appended after the existing children, so it comes after the list.
		if (parent != null && parent instanceof RelativeLayout) {// 父布局为相对布局
			((RelativeLayout)parent).addView(emptyHintView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else if (parent != null && parent instanceof LinearLayout) {
			((LinearLayout)parent).addView(emptyHintView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
	
	/**
	 * 方法说明:将空提示view从父布局中移除
	 */
	protected void removeEmptyHintView() {
		if (!showEmptyHint)
			return;
		ViewParent parent = getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(emptyHintView);
		}
		
	}

	/**
	 *设置adapter，存在adapter时，检查adapter.getCount(),来决定是否显示空提示
	 *若数据为空，则显示空提示
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
			observedAdapter = null;
		}
		if (adapter != null) {
			// The hint is only updated when the adapter reports a data change, not when the
			// adapter is set, and every call replaces the observer registered by the previous call.
			dataSetObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					ListAdapter adapter = BaseListView.this.getAdapter();
					// ListView wraps the adapter in a HeaderViewListAdapter when headers or
					// footers exist, and that count includes them, so the wrapped adapter's own
					// count is checked.
					if (adapter instanceof HeaderViewListAdapter) {
						adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
					}
					if (adapter == null || adapter.getCount() == 0) {
						addEmptyHintView();
					} else {
						removeEmptyHintView();
					}
				}
			};
			adapter.registerDataSetObserver(dataSetObserver);
			observedAdapter = adapter;
		}

	}
	
}
