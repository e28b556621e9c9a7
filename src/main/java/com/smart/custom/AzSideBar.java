/*
 * Vertical A–Z index strip. onDraw splits the height into 26 equal slots and draws one letter per
 * slot, white while a finger is down and grey otherwise, and swaps the background to match.
 * dispatchTouchEvent maps each touch's y to a slot, reports a new letter to the listener and shows
 * it in the optional hint TextView. On lift or cancel it clears the touch state and hides the
 * hint.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class AzSideBar extends View {

    /**
     * Drawing and touch mapping both divide by this array's length, so they stay in step.
     */
    public static String[] LETTERS = new String[]
            {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                    "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private LetterChangeListener listener;
    private TextView hintView;
    private int lastIndex = -1;
    private Paint paint = new Paint();
    private boolean touching = false;

    public AzSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AzSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AzSideBar(Context context) {
        super(context);
    }


    public void setTextView(TextView textview) {
        hintView = textview;
    }

    public interface LetterChangeListener {
        void onLetterChanged(String letter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewHeight = this.getHeight();
        int viewWidth = this.getWidth();
        int singleHeight = viewHeight / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            if (touching) {
                paint.setColor(Color.parseColor("#ffffff"));
            } else {
                paint.setColor(Color.parseColor("#6A6E71"));
            }
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(CommonUtils.dpToPx(14.0F));
            float xPos = viewWidth / 2 - paint.measureText(LETTERS[i]) / 2;
            // The baseline sits at the slot's bottom; with height 520 each slot is 20 px and "C"
            // (i = 2) is drawn at y 60.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // reset clears all paint settings, so color, typeface and size are set again for each
            // letter.
            paint.reset();
        }
        if (touching) {
            this.setBackgroundResource(R.drawable.crm_az_bar_bg);
        } else {
            this.setBackgroundResource(R.drawable.transparent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = lastIndex;
        final LetterChangeListener listener = this.listener;
        // Height 520 and y 130 give 6.5, cut to 6, so "G"; a y at or below the bottom gives 26 or
        // more and fails the range check.
        final int nextIndex = (int) (y / this.getHeight() * LETTERS.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset to -1 so touching the same letter again reports it again.
                lastIndex = -1;
                touching = false;
                invalidate();
                if (hintView != null) {
                    hintView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                touching = true;
                // Only a change of slot reports, so sliding within one letter calls the listener
                // once.
                if (oldIndex != nextIndex) {
                	if(nextIndex >= 0 && nextIndex < LETTERS.length) {
                	  if (listener != null) {
                	      listener.onLetterChanged(LETTERS[nextIndex]);
                	  }
                      if (hintView != null) {
	                     hintView.setText(LETTERS[nextIndex]);
	                     hintView.setVisibility(View .VISIBLE);
                      }
                	  lastIndex = nextIndex;
	                  invalidate();
                	}
                }
                break;
        }
        // Consumes every event, so the strip receives the whole gesture, moves included.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            LetterChangeListener listener) {
        this.listener = listener;
    }
}
