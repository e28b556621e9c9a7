/*
 * Shows the loading1 drawable in a 60dp GifImageView centered in this layout. In the layout
 * editor's preview nothing is added.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import pl.droidsonroids.gif.GifImageView;

/**
 * 通用载入动画View，在中间展示GIF动画
 */
public class LoadingView extends RelativeLayout {
    
    private GifImageView gifView;

  private AnimationDrawable animation;
    
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public LoadingView(Context context) {
        super(context);
        initView(context);
    }
    
    public void initView(Context context) {

        // In edit mode gifView stays null.
        if (isInEditMode()) {
            return;
        }

        gifView = new GifImageView(context);

        addView(gifView);
        // addView without params gives the child the parent's default RelativeLayout.LayoutParams,
        // so this cast holds and the centering rule can be added.
        RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
        vParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        vParams.width = CommonUtils.dpToPx(60.0f);
        vParams.height = CommonUtils.dpToPx(60.0f);
        gifView.setLayoutParams(vParams);

        gifView.setImageResource(R.drawable.loading1);
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
    
}
