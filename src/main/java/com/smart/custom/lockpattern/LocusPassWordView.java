package com.smart.custom.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A gesture password pad: nine points in a 3 x 3 grid, joined by dragging over them. When the
 * finger lifts, the listener gets the points touched, in order, as digits 0 to 8 (at least two
 * points make a pattern).
 */
public class LocusPassWordView extends View {

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private static final int POINT_COLOR = 0xFFCCCCCC;
	private static final int SELECTED_COLOR = 0xFF4385F5;

	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Integer> selected = new ArrayList<Integer>();
	private OnCompleteListener listener;
	private float fingerX, fingerY;
	private boolean drawing = false;

	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			selected.clear();
			invalidate();
		}
	};

	public LocusPassWordView(Context context) {
		this(context, null);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(SELECTED_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** Takes the drawn pattern off the pad after the given delay in milliseconds. */
	public void clearPassword(long delay) {
		removeCallbacks(clearTask);
		postDelayed(clearTask, delay);
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int point) {
		return (getWidth() - cellSize() * 3) / 2f + cellSize() * (point % 3 + 0.5f);
	}

	private float centerY(int point) {
		return (getHeight() - cellSize() * 3) / 2f + cellSize() * (point / 3 + 0.5f);
	}

	/** The point under (x, y), within a third of a cell from its centre, or -1. */
	private int pointAt(float x, float y) {
		float radius = cellSize() / 3f;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cellSize() / 6f;
		linePaint.setStrokeWidth(radius / 3f);
		for (int i = 1; i < selected.size(); i++) {
			canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
					centerX(selected.get(i)), centerY(selected.get(i)), linePaint);
		}
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			pointPaint.setColor(selected.contains(i) ? SELECTED_COLOR : POINT_COLOR);
			canvas.drawCircle(centerX(i), centerY(i), radius, pointPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(clearTask);
				selected.clear();
				drawing = true;
				addPointAt(fingerX, fingerY);
				break;
			case MotionEvent.ACTION_MOVE:
				addPointAt(fingerX, fingerY);
				break;
			case MotionEvent.ACTION_CANCEL:
				drawing = false;
				selected.clear();
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;
				if (selected.size() >= 2 && listener != null) {
					StringBuilder password = new StringBuilder();
					for (int point : selected) {
						password.append(point);
					}
					listener.onComplete(password.toString());
				} else {
					selected.clear();
				}
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	private void addPointAt(float x, float y) {
		int point = pointAt(x, y);
		if (point >= 0 && !selected.contains(point)) {
			selected.add(point);
		}
	}
}
