/*
 * Draws a thin one-color arc whose length follows a progress value, starting at the left (180°)
 * and going clockwise over the top. setProgress turns progress into sweepAngle at 3.6° per unit.
 * It either sets the angle at once or grows it through a Runnable that reposts itself and redraws
 * after each step. onDraw only reads sweepAngle and color.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcView extends View {

    private Paint paint = new Paint();
    private float progress = 100;
    private int sweepAngle = 180;
    /**
     * Degrees added per 30 ms step, so progress 50 (180°) takes 60 steps, about 1.8 s.
     */
    private static final int ANIM_STEP = 3;
    private int color = Color.BLUE;
    /**
     * Inset in px on each side, larger than half the stroke width of 4, so the stroke is not cut
     * at the view edges.
     */
    private static final int RING_INSET = 5;
    // The running animation's step, removed when a new progress is set.
    private Runnable animationStep;

    public interface AnimationListener {
        void onFinished(boolean isFinished);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public ArcView(Context context) {
        super(context);
        initPaint();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        // Starts the arc empty rather than at the field's 100.
        setProgress(0, false, null);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final RectF rectf = new RectF();
        rectf.set(RING_INSET, RING_INSET, getWidth() - RING_INSET, getHeight() - RING_INSET);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        if (isInEditMode()) {
            // The layout editor preview shows a fixed half circle.
            canvas.drawArc(rectf, 180, 360 - 180, false, paint);
        } else {
            canvas.drawArc(rectf, 180, sweepAngle, false, paint);
        }

    }

    public float getProcess() {
        return progress;
    }

    public void setProgress(float progress, boolean animation, final AnimationListener listener) {
        this.progress = progress;
        // Stops the step of an earlier animated call so two animations never grow the same angle.
        removeCallbacks(animationStep);

        if (animation) {
            sweepAngle = 0;
            final int destAngle = (int) (this.progress * 3.6);
            animationStep = new Runnable() {
                @Override
                public void run() {
                    sweepAngle += ANIM_STEP;
                    // The last step is clamped, so a target of 0, or one that is not a multiple of
                    // 3, ends exactly on it. The listener then gets true, while the non-animated
                    // path reports false.
                    if (sweepAngle >= destAngle) {
                        sweepAngle = destAngle;
                        if (listener != null) {
                            listener.onFinished(true);
                        }
                    } else {
                        postDelayed(this, 30);
                    }
                    invalidate();
                }
            };
            postDelayed (animationStep, 30);
        } else {
            sweepAngle = (int) (this.progress * 3.6);
            if (listener != null) {
                listener.onFinished(false);
            }
        }

        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
