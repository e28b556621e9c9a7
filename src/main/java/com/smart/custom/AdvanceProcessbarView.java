/*
 * Draws a horizontal bar from two bitmaps: a frame stretched over the whole view and a fill
 * stretched over progress percent of the width. Each bitmap is drawn in three slices, with
 * edgeWidth-pixel caps at both ends kept at their own width and only the middle stretched, so the
 * ends keep their shape. The bitmaps come from resource ids set through setResources or setParams.
 * A failed decode leaves that bitmap null, and its layer is skipped. The view size is cached in
 * onSizeChanged for onDraw to use.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AdvanceProcessbarView extends View {
	
	private int progress = 0;
	private int progressResId = 0;
	private int frameResId = 0;
	/**
	 * Cap width in pixels, applied to both the source bitmap and the destination rectangle.
	 */
	public int edgeWidth = 4;
	int viewWidth, viewHeight;
	
	Paint paint = new Paint();
	Bitmap frameBitmap = null;
	Bitmap progressBitmap = null;
	
	/**
	 * Both ids are still 0 here, so loadBitmaps decodes nothing until setResources supplies them.
	 */
	public AdvanceProcessbarView(Context context) {
		super(context);
		loadBitmaps();
	}

	public AdvanceProcessbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	public void setResources(int frameResId,int progressResId) {
		this.frameResId = frameResId;
		this.progressResId = progressResId;
		loadBitmaps();
	}

	/**
	 * Replaces only the fill bitmap; an id of 0 keeps the previous bitmap.
	 */
	public void setParams( int progressResId) {
		this.progressResId = progressResId;
		if (this.progressResId != 0) {
			try {
				progressBitmap = BitmapFactory.decodeResource(getResources(), this.progressResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				progressBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				progressBitmap = null;
			}
		}

		
		invalidate();
	}
	
	/**
	 * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, then redraws.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > 100) {
			this.progress = 100;
		} else {
			this.progress = progress;
		}
		
		invalidate();
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void loadBitmaps() {
		if (progressResId != 0) {
			try {
				progressBitmap = BitmapFactory.decodeResource(getResources(),progressResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				progressBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				progressBitmap = null;
			}
		}
		
		if (frameResId != 0) {
			try {
				frameBitmap = BitmapFactory.decodeResource(getResources(),frameResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				frameBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				frameBitmap = null;
			}
		}
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float ratio = 0;
		int viewRight = 0;
		ratio = (float)progress/100;// 进度条监视
		//边框绘制
		canvas.drawColor(Color.TRANSPARENT);
		// The frame is drawn first so the fill paints over it.
		if (frameBitmap != null) {
			int bitmapWidth = frameBitmap.getWidth();
			int bitmapHeight = frameBitmap.getHeight();
			Rect srcRect = new Rect(0, 0, edgeWidth, bitmapHeight);
			Rect dstRect = new Rect(0, 0, edgeWidth, viewHeight);
			canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
			srcRect = new Rect(edgeWidth, 0, bitmapWidth-edgeWidth, bitmapHeight);
			dstRect = new Rect(edgeWidth, 0, viewWidth-edgeWidth, viewHeight);
			canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
			srcRect = new Rect(bitmapWidth-edgeWidth, 0, bitmapWidth, bitmapHeight);
			dstRect = new Rect(viewWidth-edgeWidth, 0, viewWidth, viewHeight);
			canvas.drawBitmap(frameBitmap, srcRect, dstRect, paint);
		}
		// At 0 percent no fill is drawn, leaving only the frame.
		if (progressBitmap != null && progress != 0) {
			int bitmapWidth = progressBitmap.getWidth();
			int bitmapHeight = progressBitmap.getHeight();
			viewRight = (int)(ratio * viewWidth);
			// Keeps the fill at least two caps wide so its slices never overlap. For a 200 px view
			// at 1 percent, 2 px is raised to 8 with the default edgeWidth of 4. At 50 percent of
			// 300 px, the fill ends at 150 and its middle spans 4 to 146.
			if (viewRight < edgeWidth*2) viewRight = edgeWidth*2;
			Rect srcRect = new Rect(0, 0, edgeWidth, bitmapHeight);
			Rect dstRect = new Rect(0, 0, edgeWidth, viewHeight);
			canvas.drawBitmap(progressBitmap, srcRect, dstRect, paint);
			srcRect = new Rect(edgeWidth, 0, bitmapWidth-edgeWidth, bitmapHeight);
			dstRect = new Rect(edgeWidth, 0, viewRight-edgeWidth, viewHeight);
			canvas.drawBitmap(progressBitmap, srcRect, dstRect, paint);
			srcRect = new Rect(bitmapWidth-edgeWidth, 0, bitmapWidth, bitmapHeight);
			dstRect = new Rect(viewRight-edgeWidth, 0, viewRight, viewHeight);
			canvas.drawBitmap(progressBitmap, srcRect, dstRect, paint);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached because onDraw sizes every destination rectangle from these values.
		viewWidth = w;
		viewHeight = h;
		
		invalidate();
	}

}
