package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small pie that shows a project's progress in percent: a pale disc with a sector filled
 * clockwise from the top.
 */
public class RoundProgressBar extends View {

	private static final int ROUND_COLOR = 0xFFE3EBF8;
	private static final int PROGRESS_COLOR = 0xFF4385F5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private static final int max = 100;
	private int progress = 0;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		bounds.set(left, top, left + size, top + size);
		paint.setColor(ROUND_COLOR);
		canvas.drawOval(bounds, paint);
		paint.setColor(PROGRESS_COLOR);
		canvas.drawArc(bounds, -90, 360f * progress / max, true, paint);
	}
}
