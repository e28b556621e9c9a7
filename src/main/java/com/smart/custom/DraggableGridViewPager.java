package com.smart.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A grid of 3 x 3 cells a page, whose pages are swiped sideways. A tap reports the item; a long
 * press lifts it, it follows the finger, and letting go tells where it moved from and to (the
 * same index when it was dropped where it started).
 */
public class DraggableGridViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int page, float offset, int offsetPixels);

		void onPageSelected(int page);

		void onPageScrollStateChanged(int state);
	}

	public interface OnDragListener {
		void onDragStart(int position, View view);
	}

	public interface OnRearrangeListener {
		void onRearrange(int beforeIndex, int afterIndex);
	}

	private static final int COLUMNS = 3;
	private static final int ROWS = 3;
	private static final int PAGE_SIZE = COLUMNS * ROWS;
	private static final int LONG_PRESS_MS = 500;

	private ListAdapter adapter;
	private OnPageChangeListener pageChangeListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private OnDragListener dragListener;
	private OnRearrangeListener rearrangeListener;

	private final int touchSlop;
	private int currentPage = 0;
	private float downX, downY, lastX;
	private boolean swiping = false;
	private int dragPosition = -1;
	private boolean pressing = false;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			int position = positionAt(downX, downY);
			if (pressing && position >= 0) {
				dragPosition = position;
				View view = getChildAt(position);
				if (dragListener != null) {
					dragListener.onDragStart(position, view);
				}
			}
		}
	};

	public DraggableGridViewPager(Context context) {
		this(context, null);
	}

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		currentPage = 0;
		scrollTo(0, 0);
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				addView(adapter.getView(i, null, this));
			}
		}
		requestLayout();
	}

	public View getItemView(int position) {
		return position >= 0 && position < getChildCount() ? getChildAt(position) : null;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnDragListener(OnDragListener listener) {
		this.dragListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		this.rearrangeListener = listener;
	}

	private int pageCount() {
		return Math.max(1, (getChildCount() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int cellWidth = MeasureSpec.makeMeasureSpec(width / COLUMNS, MeasureSpec.EXACTLY);
		int cellHeight = MeasureSpec.makeMeasureSpec(height / ROWS, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellWidth, cellHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int cellWidth = width / COLUMNS;
		int cellHeight = (b - t) / ROWS;
		for (int i = 0; i < getChildCount(); i++) {
			int page = i / PAGE_SIZE;
			int index = i % PAGE_SIZE;
			int left = page * width + (index % COLUMNS) * cellWidth;
			int top = (index / COLUMNS) * cellHeight;
			getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
		}
	}

	/** The index of the item under a point of the view, or -1. */
	private int positionAt(float x, float y) {
		if (getWidth() == 0 || getHeight() == 0) {
			return -1;
		}
		int col = (int) (x / (getWidth() / COLUMNS));
		int row = (int) (y / (getHeight() / ROWS));
		if (col < 0 || col >= COLUMNS || row < 0 || row >= ROWS) {
			return -1;
		}
		int position = currentPage * PAGE_SIZE + row * COLUMNS + col;
		return position < getChildCount() ? position : -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				swiping = false;
				pressing = true;
				dragPosition = -1;
				postDelayed(longPress, LONG_PRESS_MS);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragPosition >= 0) {
					View view = getChildAt(dragPosition);
					view.setTranslationX(ev.getX() - downX);
					view.setTranslationY(ev.getY() - downY);
				} else {
					if (!swiping && Math.abs(ev.getX() - downX) > touchSlop) {
						swiping = true;
						pressing = false;
						removeCallbacks(longPress);
						notifyScrollState(1);
					}
					if (swiping) {
						int x = (int) (getScrollX() + lastX - ev.getX());
						scrollTo(Math.max(0, Math.min(x, (pageCount() - 1) * getWidth())), 0);
						if (pageChangeListener != null && getWidth() > 0) {
							int page = getScrollX() / getWidth();
							int offsetPixels = getScrollX() - page * getWidth();
							pageChangeListener.onPageScrolled(page, (float) offsetPixels / getWidth(), offsetPixels);
						}
					}
				}
				lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPress);
				boolean tap = pressing && !swiping && dragPosition < 0
						&& ev.getAction() == MotionEvent.ACTION_UP;
				pressing = false;
				if (dragPosition >= 0) {
					View view = getChildAt(dragPosition);
					view.setTranslationX(0);
					view.setTranslationY(0);
					int before = dragPosition;
					dragPosition = -1;
					int after = positionAt(ev.getX(), ev.getY());
					if (after < 0) {
						after = before;
					}
					if (rearrangeListener != null) {
						rearrangeListener.onRearrange(before, after);
					}
					requestLayout();
				} else if (swiping) {
					swiping = false;
					int page = getWidth() == 0 ? 0 : Math.round((float) getScrollX() / getWidth());
					scrollTo(page * getWidth(), 0);
					notifyScrollState(0);
					if (page != currentPage) {
						currentPage = page;
						if (pageChangeListener != null) {
							pageChangeListener.onPageSelected(page);
						}
					}
				} else if (tap) {
					int position = positionAt(ev.getX(), ev.getY());
					if (position >= 0 && itemClickListener != null) {
						itemClickListener.onItemClick(null, getChildAt(position), position,
								adapter.getItemId(position));
					}
				}
				return true;
			default:
				return super.onTouchEvent(ev);
		}
	}

	private void notifyScrollState(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
