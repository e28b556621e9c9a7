package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.smart.base.CommonUtils;

/**
 * An avatar: the picture is cut to the largest circle the view holds, optionally ringed by a
 * border, and a small dot at the lower right marks a member with a role (an administrator).
 */
public class CircleAvatar extends ImageView {

	private static final int ROLE_MARK_COLOR = 0xFFF5A623;

	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth = 0;
	private boolean roleMarkVisible = false;

	public CircleAvatar(Context context) {
		this(context, null);
	}

	public CircleAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		borderPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(ROLE_MARK_COLOR);
	}

	/** Rings the picture with a border of the given colour, width in dp. */
	public void setBorder(int color, int widthDp) {
		borderPaint.setColor(color);
		borderWidth = CommonUtils.dpToPx((float) widthDp);
		borderPaint.setStrokeWidth(borderWidth);
		invalidate();
	}

	public void setRoleMarkVisible(boolean visible) {
		if (roleMarkVisible != visible) {
			roleMarkVisible = visible;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		canvas.save();
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
		if (roleMarkVisible) {
			float markRadius = radius / 5f;
			canvas.drawCircle(cx + radius * 0.7f, cy + radius * 0.7f, markRadius, markPaint);
		}
	}
}
