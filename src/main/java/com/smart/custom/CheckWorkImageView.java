/*
 * Shows the image view's bitmap cut to the shape of a mask image. Each constructor decodes the
 * mask from resources. onDraw stretches both the drawable's bitmap and the mask over the whole
 * view inside an offscreen layer and blends them there. ImageView's own drawing is never called,
 * so scale type and padding have no effect, and drawables that are not bitmaps draw nothing.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tornero.ai.R;

public class CheckWorkImageView extends ImageView {

	private Bitmap maskBitmap;

	public CheckWorkImageView(Context context) {
		super(context);
		loadMaskBitmap();
	}

	public CheckWorkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadMaskBitmap();
	}

	public CheckWorkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadMaskBitmap();
	}

	private void loadMaskBitmap() {
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.places);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		Drawable drawable = getDrawable();
		if (drawable == null || !(drawable instanceof BitmapDrawable)) {
			return;
		}
		Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();
		if (srcBitmap == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		RectF rectf = new RectF(0, 0, getWidth(), getHeight());
		// The separate layer makes DST_IN keep only the image pixels under the mask's opaque areas
		// while leaving what the parent drew beneath untouched; restore composites the result
		// back.
		canvas.saveLayer(rectf, null, Canvas.ALL_SAVE_FLAG);

		// The whole source bitmap is stretched to the view's bounds regardless of aspect ratio,
		// and the mask is stretched the same way so the two line up.
		canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), rectf, null);
		canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), rectf, paint);

		canvas.restore();
	}

}
