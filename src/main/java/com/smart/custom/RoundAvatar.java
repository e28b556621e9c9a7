package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture (a user's or a group's) drawn with rounded corners, a fifth of its shorter side.
 */
public class RoundAvatar extends ImageView {

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();

	public RoundAvatar(Context context) {
		this(context, null);
	}

	public RoundAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float corner = Math.min(getWidth(), getHeight()) / 5f;
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(bounds, corner, corner, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
