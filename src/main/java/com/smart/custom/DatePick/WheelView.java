package com.smart.custom.DatePick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.smart.base.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the items of its adapter are drawn one above the other, the selected
 * one in the middle between two lines, with the label beside it. Dragging turns the wheel one
 * item for each item height moved; a cyclic wheel runs on past its ends. Each change of the
 * selection is told to the change listeners.
 */
public class WheelView extends View {

	private static final int ITEM_COLOR = 0xFF999999;
	private static final int SELECTED_COLOR = 0xFF333333;
	private static final int LINE_COLOR = 0xFFCCCCCC;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private String label = "";
	private final List<WheelChangeListener> changingListeners = new ArrayList<WheelChangeListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/** Space added to the text height of each item, in pixels; the picker sets it by screen size. */
	public int itemPadding;
	private float lastTouchY;
	private float scrollOffset = 0;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemPaint.setTextSize(CommonUtils.dpToPx(18.0f));
		itemPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(LINE_COLOR);
		itemPadding = CommonUtils.dpToPx(16.0f);
	}

	private int itemHeight() {
		return (int) (itemPaint.descent() - itemPaint.ascent()) + itemPadding;
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (WheelChangeListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(WheelChangeListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 2);
		int width = (int) (itemPaint.measureText("0") * (maxLength + 2) + itemPaint.measureText(label));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight() * visibleItems, heightMeasureSpec));
	}

	/** The text of the item at index, running round on a cyclic wheel; null when there is none. */
	private String itemText(int index) {
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic || count == 0) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = itemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (adapter == null) {
			return;
		}
		float textOffset = -(itemPaint.descent() + itemPaint.ascent()) / 2f;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = itemText(currentItem + i);
			if (text == null) {
				continue;
			}
			itemPaint.setColor(i == 0 ? SELECTED_COLOR : ITEM_COLOR);
			canvas.drawText(text, centerX, centerY + i * itemHeight + scrollOffset + textOffset, itemPaint);
		}
		if (label.length() > 0) {
			String selected = itemText(currentItem);
			float textWidth = selected == null ? 0 : itemPaint.measureText(selected);
			itemPaint.setColor(SELECTED_COLOR);
			itemPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, centerX + textWidth / 2f + CommonUtils.dpToPx(4.0f), centerY + textOffset, itemPaint);
			itemPaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				int itemHeight = itemHeight();
				scrollOffset += event.getY() - lastTouchY;
				lastTouchY = event.getY();
				// Dragging down shows the earlier items.
				while (scrollOffset > itemHeight / 2f && canMove(-1)) {
					scrollOffset -= itemHeight;
					setCurrentItem(currentItem - 1);
				}
				while (scrollOffset < -itemHeight / 2f && canMove(1)) {
					scrollOffset += itemHeight;
					setCurrentItem(currentItem + 1);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrollOffset = 0;
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private boolean canMove(int step) {
		int next = currentItem + step;
		return cyclic || (next >= 0 && next < adapter.getItemsCount());
	}
}
