/*
 * Draws a horizontal row of 8dp dot images used as a page indicator, with one dot lit and the rest
 * plain. setPointCount rebuilds the dots through refreshPoints, which then reapplies the stored
 * current index through setCurrentPoint. The highlighted position therefore survives a rebuild,
 * clamped into the new range.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.util.ArrayList;

public class IndicatePointView extends LinearLayout {
    
    private Context context;
    /**
     * Number of dots to draw; it stays 0 when fewer than two are requested.
     */
    private int pointCount = 0;
    private int currentPoint = 0;
    /**
     * Dot views in left-to-right order, so a list index equals the position passed to
     * setCurrentPoint.
     */
    private ArrayList<ImageView> points = new ArrayList<>();
    
    public IndicatePointView(Context context) {
        super(context);
        initView(context);
    }
    
    public IndicatePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public IndicatePointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    
    private void initView(Context context) {
        this.context = context;

        setOrientation(HORIZONTAL);
    }

    public void setPointCount(int pointCount) {
        // A count of 0 or 1, or a negative one, becomes 0, so a single page shows no indicator at
        // all.
        this.pointCount = pointCount <= 1 ? 0 : pointCount;
        refreshPoints();
    }

    public void refreshPoints() {
        // Old dots are removed before new ones are added, so repeated calls don't stack extra
        // rows.
        this.removeAllViews();
        points.clear();
        for (int i = 0; i < pointCount; i++) {
            ImageView point = new ImageView(this.context);
            point.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(8.0f), CommonUtils.dpToPx(8.0f));
            layoutParams.leftMargin = CommonUtils.dpToPx(1.0f);
            layoutParams.rightMargin = CommonUtils.dpToPx(1.0f);
            this.addView(point, layoutParams);
            points.add(point);
        }
        setCurrentPoint(currentPoint);
    }
    
    public void setCurrentPoint(int currentPoint) {
        // Clamped into [0, pointCount - 1]. With 4 points, 7 becomes 3 and -2 becomes 0. With 0
        // points the result is max(0, -1) = 0, and the loop below has nothing to paint.
        this.currentPoint = Math.max(0, Math.min(currentPoint, pointCount - 1));

        for (int i = 0; i < points.size(); i++) {
            ImageView point = points.get(i);
            if (i == this.currentPoint) {
                point.setImageResource(R.drawable.appraise_light_point);
            } else {
                point.setImageResource(R.drawable.appraise_normal_point);
            }
        }
    }
}
