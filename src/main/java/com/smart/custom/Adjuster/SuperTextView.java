package com.smart.custom.Adjuster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.smart.base.CommonUtils;

/**
 * A text drawn on a rounded, outlined label shape.
 */
public class SuperTextView extends TextView {

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private final float corner;

	public SuperTextView(Context context) {
		this(context, null);
	}

	public SuperTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		corner = CommonUtils.dpToPx(4.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(CommonUtils.dpToPx(1.0f));
		strokePaint.setColor(0xFFDDDDDD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = strokePaint.getStrokeWidth() / 2f;
		bounds.set(half, half, getWidth() - half, getHeight() - half);
		canvas.drawRoundRect(bounds, corner, corner, strokePaint);
		super.onDraw(canvas);
	}
}
