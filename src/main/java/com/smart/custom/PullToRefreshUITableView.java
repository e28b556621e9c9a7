package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.tornero.ai.R;

/**
 * A sectioned table that refreshes when pulled down from its top: the refresh header follows the
 * finger, and letting go once it shows whole asks the listener to reload. The header stays open
 * until finishRefresh or cancelRefresh.
 */
public class PullToRefreshUITableView extends UITableView {

	public interface RefreshListener {
		void onRefresh();
	}

	private final View headerView;
	private final int headerHeight;
	private RefreshListener refreshListener;
	private boolean refreshEnabled = true;
	private boolean refreshing = false;
	private boolean tracking = false;
	private float startY;

	public PullToRefreshUITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		setHeaderPadding(-headerHeight);
		addHeaderView(headerView, null, false);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setEnableRefresh(boolean enabled) {
		this.refreshEnabled = enabled;
	}

	/** Opens the header and asks the listener to reload, as a pull would. */
	public void startRefresh() {
		if (!refreshEnabled || refreshing) {
			return;
		}
		refreshing = true;
		setSelection(0);
		setHeaderPadding(0);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/** The reload is done: the header closes. */
	public void finishRefresh() {
		refreshing = false;
		setHeaderPadding(-headerHeight);
	}

	/** The reload failed: the header closes and the rows shown stay. */
	public void cancelRefresh() {
		finishRefresh();
	}

	/** Drops the cached section titles and redraws the rows from the adapter. */
	public void reloadData() {
		clearCache();
		invalidateViews();
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(0, top, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled && !refreshing) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tracking = getFirstVisiblePosition() == 0;
					startY = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (!tracking && getFirstVisiblePosition() == 0) {
						tracking = true;
						startY = ev.getY();
					}
					if (tracking) {
						int pulled = (int) ((ev.getY() - startY) / 2);
						setHeaderPadding(Math.max(-headerHeight, pulled - headerHeight));
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (tracking && (ev.getY() - startY) / 2 >= headerHeight) {
						tracking = false;
						startRefresh();
					} else {
						tracking = false;
						setHeaderPadding(-headerHeight);
					}
					break;
				default:
					break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
