package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging. a() lifts the row last pressed: a picture of it
 * follows the finger, and each time its middle passes a neighbour the adapter swaps the two.
 * Letting go puts the row down and tells the listener.
 */
public class DynamicListView extends ListView {

	/** Dresses the lifted row's picture, and is told when a drag ends. */
	public interface DragListener {
		Drawable decorateHover(Drawable hoverDrawable);

		void onDragEnd();
	}

	/** The adapter side: swaps the items at two adapter positions. */
	public interface Swappable {
		void swapItems(int from, int to);
	}

	private DragListener listener;
	private float lastDownY;
	private int dragPosition = INVALID_POSITION;
	private View dragView;
	private Drawable hoverDrawable;
	private int hoverTop;
	private float dragStartY;
	private int dragStartTop;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	/** Starts dragging the row under the last press. */
	public void startDrag() {
		int position = pointToPosition(getWidth() / 2, (int) lastDownY);
		if (position == INVALID_POSITION || position < getHeaderViewsCount()
				|| position >= getCount() - getFooterViewsCount()) {
			return;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		if (listener != null) {
			drawable = listener.decorateHover(drawable);
		}
		hoverDrawable = drawable;
		dragPosition = position;
		dragView = row;
		dragStartY = lastDownY;
		dragStartTop = row.getTop();
		hoverTop = dragStartTop;
		hoverDrawable.setBounds(row.getLeft(), hoverTop, row.getRight(), hoverTop + row.getHeight());
		row.setVisibility(View.INVISIBLE);
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	/** The caller's adapter, without the header and footer wrapper. */
	private ListAdapter innerAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastDownY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				hoverTop = dragStartTop + (int) (ev.getY() - dragStartY);
				hoverDrawable.setBounds(dragView.getLeft(), hoverTop, dragView.getRight(),
						hoverTop + dragView.getHeight());
				swapWithNeighbour();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				return true;
			default:
				return true;
		}
	}

	private void swapWithNeighbour() {
		int middle = hoverTop + dragView.getHeight() / 2;
		int target = pointToPosition(getWidth() / 2, middle);
		if (target == INVALID_POSITION || target == dragPosition || target < getHeaderViewsCount()
				|| target >= getCount() - getFooterViewsCount()) {
			return;
		}
		ListAdapter inner = innerAdapter();
		if (!(inner instanceof Swappable)) {
			return;
		}
		Swappable adapter = (Swappable) inner;
		int step = target > dragPosition ? 1 : -1;
		while (dragPosition != target) {
			int next = dragPosition + step;
			adapter.swapItems(dragPosition - getHeaderViewsCount(), next - getHeaderViewsCount());
			dragPosition = next;
		}
		dragView.setVisibility(View.VISIBLE);
		if (inner instanceof BaseAdapter) {
			((BaseAdapter) inner).notifyDataSetChanged();
		}
		layoutChildren();
		View row = getChildAt(dragPosition - getFirstVisiblePosition());
		if (row != null) {
			dragView = row;
			dragView.setVisibility(View.INVISIBLE);
		}
	}

	private void endDrag() {
		if (dragView != null) {
			dragView.setVisibility(View.VISIBLE);
		}
		dragPosition = INVALID_POSITION;
		dragView = null;
		hoverDrawable = null;
		invalidate();
		if (listener != null) {
			listener.onDragEnd();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverDrawable != null) {
			hoverDrawable.draw(canvas);
		}
	}
}
