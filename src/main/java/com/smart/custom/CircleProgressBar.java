package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.smart.base.CommonUtils;

/**
 * A ring that shows a percentage with its number in the middle. The ring's colours are set with
 * setColorScheme; the loading callback is told each time the shown value changes.
 */
public class CircleProgressBar extends View {

	public interface LoadingCallback {
		void onLoading(View view);
	}

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int backgroundColor = 0xFFE0E0E0;
	private int progressColor = 0xFF4385F5;
	private int progress = 0;
	private LoadingCallback loadingCallback;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(CommonUtils.dpToPx(6.0f));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(CommonUtils.dpToPx(20.0f));
	}

	public void setColorScheme(int backgroundColor, int progressColor) {
		this.backgroundColor = backgroundColor;
		this.progressColor = progressColor;
		invalidate();
	}

	public void setLoadingCallBack(LoadingCallback callback) {
		this.loadingCallback = callback;
	}

	/** Shows the given percentage, 0 to 100. */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
		if (loadingCallback != null) {
			loadingCallback.onLoading(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = ringPaint.getStrokeWidth() / 2f;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		bounds.set(left + half, top + half, left + size - half, top + size - half);
		ringPaint.setColor(backgroundColor);
		canvas.drawArc(bounds, 0, 360, false, ringPaint);
		ringPaint.setColor(progressColor);
		canvas.drawArc(bounds, -90, 3.6f * progress, false, ringPaint);
		textPaint.setColor(progressColor);
		float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(progress + "%", getWidth() / 2f, baseline, textPaint);
	}
}
