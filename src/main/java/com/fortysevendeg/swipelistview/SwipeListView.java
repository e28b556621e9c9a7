package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tornero.ai.R;

/**
 * A list whose rows slide sideways. The part of a row that slides is its view with id "front";
 * what lies under it ("back") shows as it moves. The listener follows each swipe: it may mark the
 * row for dismissal when the finger lifts, and it gets taps and long presses on the rows when no
 * item listener is set. A row swiped far enough with the reveal action stays open, showing the
 * back, until the list closes it.
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;
	public static final int SWIPE_ACTION_REVEAL = 0;
	public static final int SWIPE_ACTION_DISMISS = 1;

	/**
	 * What the listener decides when a swipe ends: dismiss marks the row for dismissal,
	 * leaveTowardsSwipe that it leaves towards the side it was swiped to, slideBack that it
	 * slides back into place once the dismissal was reported (the item stays in the list, e.g.
	 * marked done or read).
	 */
	public static class SwipeDecision {
		public boolean dismiss = false;
		public boolean leaveTowardsSwipe = false;
		public boolean slideBack = false;
	}

	private SwipeListViewListener swipeListViewListener;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	private float offsetLeft = 0;
	private float offsetRight = 0;
	private long animationTime = 200;

	private int touchSlop;
	private float downX, downY;
	private float downTranslation;
	private int downPosition = INVALID_POSITION;
	private View downFront;
	private boolean swiping = false;
	private int rowMode;
	private int openedPosition = INVALID_POSITION;
	private View openedFront;
	private boolean closeOnScroll = false;
	private int lastFirstPosition = INVALID_POSITION;
	private int lastFirstTop;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/** Sets the list up; subclasses add their own parts after calling it. */
	protected void init(Context context, AttributeSet attrs) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.swipeListViewListener = listener;
		if (getOnItemLongClickListener() == null) {
			super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					return swipeListViewListener != null && swipeListViewListener.onLongClick(position);
				}
			});
		}
	}

	/** 0 no swiping, 1 both ways, 2 only to the right, 3 only to the left. */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** What a swipe to the left does: 0 reveals the back, 1 dismisses the row, 3 nothing. */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	/** How much of the front stays in view when a row is open to the left, in pixels. */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	/** Closes the row that is open, if any. */
	public void closeOpenedItems() {
		if (openedFront != null) {
			openedFront.animate().translationX(0).setDuration(animationTime);
			int position = openedPosition;
			openedFront = null;
			openedPosition = INVALID_POSITION;
			if (swipeListViewListener != null) {
				swipeListViewListener.onClosed(position, false);
			}
		}
	}

	/**
	 * Puts a row view that is reused for the given adapter position back in place, unless that
	 * position is the row open now.
	 */
	public void recycle(View row, int position) {
		View front = frontOf(row);
		if (front == openedFront && position + getHeaderViewsCount() != openedPosition) {
			openedFront = null;
			openedPosition = INVALID_POSITION;
		}
		if (front != openedFront) {
			front.setTranslationX(0);
		}
	}

	/**
	 * Resets the rows at once, without animation: a swipe in progress ends and every visible row
	 * is back in place, none open. Used before the list is filled anew.
	 */
	public void resetItems() {
		swiping = false;
		downFront = null;
		downPosition = INVALID_POSITION;
		openedFront = null;
		openedPosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View front = frontOf(getChildAt(i));
			front.animate().cancel();
			front.setTranslationX(0);
		}
	}

	/** The list's rows changed: forgets the open row and tells the listener. */
	public void onListChanged() {
		resetItems();
		if (swipeListViewListener != null) {
			swipeListViewListener.onListChanged();
		}
	}

	/** Whether an open row closes when the list is scrolled. */
	public void setCloseOnScroll(boolean closeOnScroll) {
		this.closeOnScroll = closeOnScroll;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// AbsListView calls this with dummy values whenever it reports a scroll, so the first
		// visible row's place tells whether the list really moved.
		View first = getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		int position = getFirstVisiblePosition();
		if (closeOnScroll && openedFront != null && !swiping
				&& (position != lastFirstPosition || top != lastFirstTop)) {
			closeOpenedItems();
		}
		lastFirstPosition = position;
		lastFirstTop = top;
	}

	/** Stops a swipe in progress; the row being swiped goes back into place. */
	public void cancelSwipe() {
		if (swiping && downFront != null) {
			downFront.animate().translationX(0).setDuration(animationTime);
		}
		swiping = false;
	}

	/** Slides the row at the given list position out, then tells the listener it is gone. */
	public void dismiss(int position) {
		dismiss(position, false, false);
	}

	private void dismiss(int position, boolean towardsRight, final boolean slideBack) {
		final int[] dismissed = {position};
		View row = getChildAt(position - getFirstVisiblePosition());
		final View front = row == null ? null : frontOf(row);
		if (front == null) {
			if (swipeListViewListener != null) {
				swipeListViewListener.onDismiss(dismissed);
			}
			return;
		}
		float out = towardsRight ? getWidth() : -getWidth();
		front.animate().translationX(out).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (swipeListViewListener != null) {
					swipeListViewListener.onDismiss(dismissed);
				}
				if (slideBack) {
					front.animate().translationX(0).setDuration(animationTime);
				} else {
					front.setTranslationX(0);
				}
			}
		});
	}

	private static View frontOf(View row) {
		View front = row.findViewById(R.id.front);
		return front != null ? front : row;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (getOnItemClickListener() == null && swipeListViewListener != null) {
			swipeListViewListener.onClickFrontView(position);
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				downPosition = pointToPosition((int) downX, (int) downY);
				downFront = null;
				rowMode = swipeMode;
				if (downPosition != INVALID_POSITION) {
					View row = getChildAt(downPosition - getFirstVisiblePosition());
					if (row != null) {
						downFront = frontOf(row);
					}
					if (swipeListViewListener != null) {
						int changed = swipeListViewListener.onChangeSwipeMode(downPosition);
						if (changed >= 0) {
							rowMode = changed;
						}
						if (!swipeListViewListener.canSwipe(downPosition)) {
							rowMode = SWIPE_MODE_NONE;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (startsSwipe(ev)) {
					// The list takes the gesture from the row: its own touch handling (a subclass's pull) starts where
					// the finger went down, as if it had had the touch from the start.
					MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getDownTime(), MotionEvent.ACTION_DOWN, downX, downY, 0);
					onTouchEvent(down);
					down.recycle();
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startsSwipe(MotionEvent ev) {
		if (swiping || downFront == null || rowMode == SWIPE_MODE_NONE) {
			return swiping;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
				&& (rowMode == SWIPE_MODE_BOTH || (rowMode == SWIPE_MODE_RIGHT && dx > 0)
						|| (rowMode == SWIPE_MODE_LEFT && dx < 0))) {
			swiping = true;
			downTranslation = 0;
			if (openedFront == downFront) {
				downTranslation = downFront.getTranslationX();
				closeOpenedItems();
				downFront.animate().cancel();
			} else if (openedFront != null) {
				closeOpenedItems();
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			if (swipeListViewListener != null) {
				swipeListViewListener.onStartOpen(downPosition, dx > 0 ? swipeActionRight : swipeActionLeft, dx > 0);
			}
		}
		return swiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && !swiping) {
			startsSwipe(ev);
		}
		if (!swiping) {
			if (ev.getAction() == MotionEvent.ACTION_UP && openedFront != null) {
				closeOpenedItems();
				return true;
			}
			return super.onTouchEvent(ev);
		}
		float dx = ev.getX() - downX + downTranslation;
		if (rowMode == SWIPE_MODE_RIGHT) {
			dx = Math.max(0, dx);
		} else if (rowMode == SWIPE_MODE_LEFT) {
			dx = Math.min(0, dx);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				downFront.setTranslationX(dx);
				if (swipeListViewListener != null) {
					swipeListViewListener.onMove(downPosition, dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				swiping = false;
				endSwipe(dx);
				return true;
			default:
				return true;
		}
	}

	private void endSwipe(float dx) {
		SwipeDecision decision = new SwipeDecision();
		if (swipeListViewListener != null) {
			swipeListViewListener.onSwipeEnd(downPosition, dx, decision);
		}
		int action = dx > 0 ? swipeActionRight : swipeActionLeft;
		if (decision.dismiss || (action == SWIPE_ACTION_DISMISS && Math.abs(dx) > getWidth() / 2f)) {
			dismiss(downPosition, decision.leaveTowardsSwipe && dx > 0, decision.slideBack);
		} else if (action == SWIPE_ACTION_REVEAL && Math.abs(dx) > getWidth() / 4f) {
			float open = dx > 0 ? getWidth() - offsetRight : -(getWidth() - offsetLeft);
			downFront.animate().translationX(open).setDuration(animationTime);
			openedFront = downFront;
			openedPosition = downPosition;
			if (swipeListViewListener != null) {
				swipeListViewListener.onOpened(downPosition, dx > 0);
			}
		} else {
			downFront.animate().translationX(0).setDuration(animationTime);
		}
	}
}
