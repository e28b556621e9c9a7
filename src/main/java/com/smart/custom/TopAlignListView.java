/*
 * A ListView that moves a pinned top view and a bottom view along with the user's finger while
 * dragging. After release, it waits for scrolling to settle and then reports a position to a
 * PositionListener. While the finger is down and the same item stays first, onScroll turns the
 * change in the first child's top into dy. It adds dy to the pinned view's top margin, clamped to
 * [-titleBarHeight, 0], and adds three times dy to the bottom view's bottom margin, clamped to
 * [-210 dp, 0]. Each scroll also starts PinnedScrollHandler, which polls every 100 ms. Once a
 * release has been seen and the first position and top stay the same across one poll, it picks the
 * first-visible or next item and hands it to messageHandler, which delivers it one second later.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.smart.base.CommonUtils;

public class TopAlignListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * 50 dp; this is also the farthest the pinned view can be pushed up.
	 */
	private int titleBarHeight = CommonUtils.dpToPx(50.0F); // 标题栏的高度
	/**
	 * Together with lastFirstVisible, this holds the previous onScroll values from which the next
	 * dy is derived.
	 */
	private int lastChildTop = 0; // 顶部第一个View的Top位置
	private int lastFirstVisible = 0; // 顶部第一个可见Item位置
	private View pinnedView = null; // 跟随的View
	private View bottomView = null; // 底部跟随的View
	private PositionListener listener = null; // 接受位置变化的监听器
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP; scroll deltas move the views only while it is
	 * set.
	 */
	private boolean touching = false; // 是否在Touch状态
	private PinnedScrollHandler scrollHandler = new PinnedScrollHandler(); // 滚动
																			// Handler
	private boolean scrolling = false; // 是否正在滚动

	public interface PositionListener {
		public void onPositionChanged(int position);
	};

	public TopAlignListView(Context context) {
		super(context);
		init();
	}

	public TopAlignListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setListener(PositionListener listener) {
		this.listener = listener;
	}

	public void setPinnedView(View pinnedView) {
		this.pinnedView = pinnedView;
	}

	public void setBottomView(View bottomView) {
		this.bottomView = bottomView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A release only requests the report; the poll delivers it once movement has stopped.
			scrollHandler.setSnapRequested(true);
			touching = false;
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		}

		return super.dispatchTouchEvent(ev);
	}

	private void init() {
		setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View v = getChildAt(0);
		if (v != null) {
			// A different first child's top is not comparable with lastChildTop, so offsets only
			// apply while the same item stays first. Example: top going from -20 to -35 gives dy =
			// -15, so the pinned margin drops 15 px and the bottom margin drops 45 px.
			if (lastFirstVisible == firstVisibleItem && touching) {
				offsetViews(v.getTop() - lastChildTop);
			}

			lastChildTop = v.getTop();
			lastFirstVisible = firstVisibleItem;
			// Starts a poll cycle only if none is already running.
			scrollHandler.scheduleCheck();
		}
	}

	private void postPosition(int position) {
		Message msg = messageHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = position;
		// The listener gets the position one second after the pick, on this handler's thread.
		messageHandler.sendMessageDelayed(msg, 1000);
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scrolling = false;
			if (listener != null) {
				listener.onPositionChanged(msg.arg1);
			}
			super.handleMessage(msg);
		}
	};

	public int getTitleBarHeight() {
		if (pinnedView != null) {
			// The pinned view's layout params must be MarginLayoutParams, or the cast fails.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pinnedView.getLayoutParams();
			// Returns the part of the bar still showing. Example: a 150 px bar with topMargin -20
			// gives 130. Without a pinned view it returns 0.
			return titleBarHeight + lp.topMargin;
		} else {
			return 0;
		}
	}

	private void offsetViews(int dy) {
		if (pinnedView != null) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pinnedView.getLayoutParams();
			lp.topMargin += dy;
			// Keeps the pinned view between fully shown (0) and fully hidden above
			// (-titleBarHeight).
			if (lp.topMargin > 0) {
				lp.topMargin = 0;
			} else if (lp.topMargin < -titleBarHeight) {
				lp.topMargin = -titleBarHeight;
			}
			pinnedView.setLayoutParams(lp);
		}

		if (bottomView != null) {
			// bottomView must sit in a RelativeLayout, or the cast fails.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
			// The bottom view moves three times as fast. Example: dy = -10 takes bottomMargin down
			// by 30, and it is fully hidden at -210 dp.
			lp.bottomMargin += dy * 3;
			if (lp.bottomMargin > 0) {
				lp.bottomMargin = 0;
			} else if (lp.bottomMargin < -CommonUtils.dpToPx(210.0F)) {
				lp.bottomMargin = -CommonUtils.dpToPx(210.0F);
			}
			bottomView.setLayoutParams(lp);
		}

	}

	/**
	 * 检查是否需要滚回顶部的Handler
	 */
	private class PinnedScrollHandler extends Handler {
		/**
		 * Marks the first poll after a scroll, which only records a baseline.
		 */
		boolean scrollPending = false;
		/**
		 * True while a poll cycle is running; scheduleCheck starts a new cycle only while it is
		 * false.
		 */
		boolean childVisible = false;
		boolean snapRequested = false;
		int lastPosition = 0;
		int lastTop = 0;

		public void setSnapRequested(boolean snapRequested) {
			this.snapRequested = snapRequested;
		}

		public boolean getSnapRequested() {
			return snapRequested;
		}

		@Override
		public void handleMessage(Message msg) {
			// An empty list ends the cycle and drops any pending release.
			if (getChildAt(0) == null) {
				childVisible = false;
				snapRequested = false;
				return;
			}

			int curPosition = getFirstVisiblePosition();
			int curTop = getChildAt(0).getTop();

			childVisible = true;
			if (scrollPending) {
				scrollPending = false;
				lastPosition = curPosition;
				lastTop = curTop;
				scrollHandler.sendEmptyMessageDelayed(0, 100);
			} else if (lastPosition == curPosition && lastTop == curTop && snapRequested) {
				childVisible = false;
				snapRequested = false;
				snapToItem();
			} else {
				lastPosition = curPosition;
				lastTop = curTop;
				scrollHandler.sendEmptyMessageDelayed(0, 100);
			}
		}

		public void scheduleCheck() {
			if (!childVisible) {
				scrollPending = true;
				// Drops any queued poll so only one cycle runs at a time.
				scrollHandler.removeMessages(0);
				scrollHandler.sendEmptyMessage(0);
			}
		}

		public void reset() {
			scrollHandler.removeMessages(0);
			childVisible = false;
			snapRequested = false;
		}

		public void snapToItem() {
			View nListViewCell = getChildAt(0);
			int top = nListViewCell.getTop();
			int position = getFirstVisiblePosition();
			// The index into the wrapped adapter, with header rows removed.
			int offset = position - getHeaderViewsCount();

			scrolling = true;
			// At the very top, 0 is reported without measuring.
			if (position == 0) {
				postPosition(0);
				return;
			}

			ListAdapter adapter = getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}

			int nBarHeight = nListViewCell.getHeight();
			// Example: a 120 px cell with top -50 gives 50 < 60, so offset is reported. A top of
			// -70 reports offset + 1 instead, unless offset is already the last item of the
			// wrapped adapter.
			if (Math.abs(top) < nBarHeight / 2) {
				postPosition(offset);
			} else {
				if (adapter.getCount() > offset + 1) {
					postPosition(offset + 1);
				} else {
					postPosition(offset);
				}
			}
		}
	};
}
