package com.smart.custom.tableFixHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.base.CommonUtils;

import java.util.ArrayList;

/**
 * A table whose header row and header column stay in place while its body scrolls both ways.
 * Only the cells in view are made, and cells that scroll out are reused. Under the last row a
 * footer line says that more rows load, or shows a summary. When a scroll ends the listener is
 * told the rows in view changed, and when the last row comes into view it is asked for more
 * (once, until more rows arrived or loading is enabled again).
 */
public class TableFixHeaders extends ViewGroup {

	public interface TableListener {
		/** The last row is in view and more may be loaded. */
		void onLoadMore();

		/** Scrolling ended; other rows may be in view now. */
		void onRefresh();
	}

	private TableFixHeadersAdapter adapter;
	private TableListener listener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			loadRequested = false;
			removeCells();
			requestLayout();
		}
	};

	private int scrollX, scrollY;
	private float lastX, lastY;
	private boolean dragging = false;
	private final int touchSlop;
	private boolean loadMoreEnabled = false;
	private boolean loadRequested = false;
	private final TextView footer;
	private String summaryText = "";
	private final ArrayList<View> shown = new ArrayList<View>();
	private final ArrayList<Integer> shownTypes = new ArrayList<Integer>();
	private final SparseArray<ArrayList<View>> recycled = new SparseArray<ArrayList<View>>();

	public TableFixHeaders(Context context) {
		this(context, null);
	}

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(0xFF999999);
		footer.setVisibility(View.GONE);
		addView(footer);
	}

	public void setListener(TableListener listener) {
		this.listener = listener;
	}

	public void setAdapter(TableFixHeadersAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		clearTable();
	}

	/** Back to the top left corner, with no cells made yet. */
	public void clearTable() {
		scrollX = 0;
		scrollY = 0;
		removeCells();
		recycled.clear();
		requestLayout();
	}

	/** More rows may follow: reaching the last row asks for them. */
	public void enableLoadMore() {
		loadMoreEnabled = true;
		loadRequested = false;
		footer.setVisibility(View.GONE);
		requestLayout();
	}

	/** No more rows follow. */
	public void finishLoadMore() {
		loadMoreEnabled = false;
		loadRequested = false;
		showFooter(summaryText);
	}

	/** Rows are being loaded. */
	public void showLoadingMore() {
		showFooter("正在加载...");
	}

	/** A line shown under the last row once every row is there. */
	public void setSummaryText(String text) {
		summaryText = text == null ? "" : text;
		if (!loadMoreEnabled) {
			showFooter(summaryText);
		}
	}

	/** A row was tapped: the table stops where it is. */
	public void handleRowClick() {
		dragging = false;
	}

	/** The first body row in view. */
	public int getFirstRow() {
		if (adapter == null) {
			return 0;
		}
		int y = 0;
		for (int row = 0; row < adapter.getRowCount(); row++) {
			y += adapter.getHeight(row);
			if (y > scrollY) {
				return row;
			}
		}
		return Math.max(0, adapter.getRowCount() - 1);
	}

	private void showFooter(String text) {
		footer.setText(text);
		footer.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
		requestLayout();
	}

	private int footerHeight() {
		return footer.getVisibility() == View.VISIBLE ? CommonUtils.dpToPx(40.0f) : 0;
	}

	private int bodyWidth() {
		int width = 0;
		for (int column = 0; column < adapter.getColumnCount(); column++) {
			width += adapter.getWidth(column);
		}
		return width;
	}

	private int bodyHeight() {
		int height = 0;
		for (int row = 0; row < adapter.getRowCount(); row++) {
			height += adapter.getHeight(row);
		}
		return height;
	}

	private void removeCells() {
		for (View view : shown) {
			removeViewInLayout(view);
		}
		shown.clear();
		shownTypes.clear();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < shown.size(); i++) {
			int kind = shownTypes.get(i);
			ArrayList<View> pool = recycled.get(kind);
			if (pool == null) {
				pool = new ArrayList<View>();
				recycled.put(kind, pool);
			}
			pool.add(shown.get(i));
			removeViewInLayout(shown.get(i));
		}
		shown.clear();
		shownTypes.clear();
		if (adapter == null) {
			footer.layout(0, 0, 0, 0);
			return;
		}
		int width = r - l;
		int height = b - t;
		int headerWidth = adapter.getWidth(-1);
		int headerHeight = adapter.getHeight(-1);
		int maxScrollX = Math.max(0, bodyWidth() - (width - headerWidth));
		int maxScrollY = Math.max(0, bodyHeight() + footerHeight() - (height - headerHeight));
		scrollX = Math.max(0, Math.min(scrollX, maxScrollX));
		scrollY = Math.max(0, Math.min(scrollY, maxScrollY));

		// Body cells first, so that the headers are drawn over them.
		int top = headerHeight - scrollY;
		int lastRowBottom = top;
		for (int row = 0; row < adapter.getRowCount(); row++) {
			int rowHeight = adapter.getHeight(row);
			if (top + rowHeight > headerHeight && top < height) {
				int left = headerWidth - scrollX;
				for (int column = 0; column < adapter.getColumnCount(); column++) {
					int columnWidth = adapter.getWidth(column);
					if (left + columnWidth > headerWidth && left < width) {
						place(row, column, left, top, columnWidth, rowHeight);
					}
					left += columnWidth;
				}
				place(row, -1, 0, top, headerWidth, rowHeight);
			}
			top += rowHeight;
			lastRowBottom = top;
		}
		int left = headerWidth - scrollX;
		for (int column = 0; column < adapter.getColumnCount(); column++) {
			int columnWidth = adapter.getWidth(column);
			if (left + columnWidth > headerWidth && left < width) {
				place(-1, column, left, 0, columnWidth, headerHeight);
			}
			left += columnWidth;
		}
		place(-1, -1, 0, 0, headerWidth, headerHeight);

		footer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(footerHeight(), MeasureSpec.EXACTLY));
		footer.layout(0, lastRowBottom, width, lastRowBottom + footerHeight());

		if (loadMoreEnabled && !loadRequested && lastRowBottom <= height && adapter.getRowCount() > 0
				&& listener != null) {
			loadRequested = true;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadMore();
				}
			});
		}
	}

	private void place(int row, int column, int left, int top, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int type = adapter.getItemViewType(row, column);
		ArrayList<View> pool = recycled.get(type);
		View convert = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1) : null;
		View view = adapter.getView(row, column, convert, this);
		if (view == null) {
			return;
		}
		LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(width, height);
		}
		addViewInLayout(view, -1, params, true);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(left, top, left + width, top + height);
		shown.add(view);
		shownTypes.add(type);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollX += (int) (lastX - ev.getX());
				scrollY += (int) (lastY - ev.getY());
				lastX = ev.getX();
				lastY = ev.getY();
				requestLayout();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				if (listener != null) {
					listener.onRefresh();
				}
				return true;
			default:
				return super.onTouchEvent(ev);
		}
	}
}
