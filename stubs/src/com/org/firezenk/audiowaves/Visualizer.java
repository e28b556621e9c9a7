// Stand-in for the audio-waves view library (com.org.firezenk.audiowaves): a view of the given
// size that draws a row of bars whose height follows the last volume it was given.
package com.org.firezenk.audiowaves;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Visualizer extends View {

    /** Volumes reported by the recognizers run from 0 to 30. */
    private static final int MAX_VOLUME = 30;
    private static final int BARS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    private int volume;

    public Visualizer(Context context) {
        this(context, null);
    }

    public Visualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x2E, 0x8B, 0xE6));
    }

    /** Sets the size of the view in pixels. */
    public void a(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    /** Shows a new volume. */
    public void a(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float slot = (float) w / BARS;
        float mid = h / 2f;
        for (int i = 0; i < BARS; i++) {
            // bars rise towards the middle of the row
            float shape = 1f - Math.abs(i - (BARS - 1) / 2f) / BARS;
            float half = Math.max(1f, mid * shape * volume / MAX_VOLUME);
            canvas.drawRect(i * slot + slot / 4, mid - half, (i + 1) * slot - slot / 4, mid + half, paint);
        }
    }
}
