/*
 * Draws a single hairline, along the top edge when the view is wider than it is tall and along the
 * left edge otherwise. The color is a fixed light grey unless the two-argument constructor
 * supplies one.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {
    
    private Paint paint = null;
    private int lineColor = 0xffe0e0e0;
    public LineView(Context context) {
        super(context);
    }
    
    public LineView(Context context,int lineColor) {
        super(context);
        this.lineColor=lineColor;
    }
    
    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // The paint is created on the first draw and reused afterwards, so the color is read once.
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // A stroke width of 0 draws a hairline, one pixel wide at any scale.
            paint.setStrokeWidth(0);
            paint.setColor(lineColor);
        }
        
        // A square view gets the vertical line.
        if (getWidth() > getHeight()) {
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        } else {
            canvas.drawLine(0, 0, 0, getHeight(), paint);
        }
        
    }
}
