package com.smart.custom.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows one picture for viewing: fitted whole into the view, or at its own size in the middle.
 */
public class ScanImageView extends ImageView {

	public ScanImageView(Context context) {
		super(context);
	}

	public ScanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap, boolean fit) {
		setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.CENTER);
		setImageBitmap(bitmap);
	}
}
