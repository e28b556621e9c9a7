/*
 * Lets the user pick a colour by touching an image. setBitmap stores the image and the screen
 * size, and onMeasure sizes the view. On the first draw, getGradual builds a cached copy of the
 * image stretched over the view, which onDraw paints under a pointer. Down and move events only
 * clamp the pointer position; on lift, the pixel under the finger is read from the cache and
 * reported to the listener as hex strings.
 */
package com.smart.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tornero.ai.R;

public class ColorPickerView extends View {

	int pickedColor;
	String redHex;
	String greenHex;
	String blueHex;
	/**
	 * Screen size recorded by setBitmap. onMeasure falls back to it for any dimension not given
	 * exactly, so before setBitmap both values are 0.
	 */
	int width;
	int height;
	private Bitmap sourceBitmap;
	private Bitmap gradientBitmap;
	private int[] gradientColors;
	private Paint fillPaint;
	private PointF touchPoint;
	private Paint circlePaint;
	private Paint bitmapPaint;
	private Bitmap pointerBitmap;
	private Bitmap pointerDotBitmap;
	private int gradientWidth;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Half the pointer image width, by integer division: a 45 px wide image gives 22.
	 */
	private float pointerOffset;
	private boolean touching = false;
	String hexColor;
	OnColorPickerListener listener;
	private Bitmap unusedBitmap;
	private Context context;

	/**
	 * Both constructors run initialize().
	 */
	public ColorPickerView(Context context) {
		super(context, null);
		this.context = context;
		initialize();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public void setBitmap(Bitmap bitmap) {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		this.sourceBitmap = bitmap;
		this.width = width;
		this.height = height;

		postInvalidate();
	}

	/**
	 * Reads resources through the stored context, so each constructor sets context before calling
	 * this.
	 */
	private void initialize() {
		fillPaint = new Paint();

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);

		gradientColors = new int[3];
		gradientColors[0] = 0xffffffff;
		gradientColors[2] = 0xff000000;

		bitmapPaint = new Paint();
		circlePaint = new Paint();
		pointerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_draw);
		pointerDotBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_draw_point);
		pointerOffset = pointerBitmap.getWidth() / 2;
		touchPoint = new PointF(0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			clampTouchPoint(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touching = true;
			clampTouchPoint(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The lift uses the raw finger position because pickColorAt does its own clamping. The
			// listener gets all four calls on each lift, in this order.
			hexColor = pickColorAt(x, y);
			listener.onHexColor(hexColor);
			listener.onRedHex(redHex);
			listener.onGreenHex(greenHex);
			listener.onBlueHex(blueHex);
			touching = false;
			invalidate();
			break;
		}
		// Returning true for every event keeps the view receiving move and up events after a down.
		return true;
	}
	
	

	public void setOnColorPickerListener(OnColorPickerListener l) {
		listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			viewWidth = widthSize;
		} else {
			viewWidth = width;
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			viewHeight = heightSize;
		} else {
			viewHeight = height;
		}
		gradientWidth = viewWidth;
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(getGradual(), null, new Rect(0, 0, gradientWidth, viewHeight), this.bitmapPaint);

		// Until the first lift pickedColor is 0, which is fully transparent, so the colour dot is
		// invisible. The pointer's left edge sits pointerOffset left of the touch x, and its top
		// sits 2 × pointerOffset above the touch y.
		if (!touching) {
			try {
				circlePaint.setColor(pickedColor);
				// The dot is centred one pointerOffset above the touch point, with a radius of
				// half the dot image width plus 5 px.
				canvas.drawCircle(this.touchPoint.x, this.touchPoint.y - pointerOffset, pointerDotBitmap.getWidth() / 2 + 5, circlePaint);
				canvas.drawBitmap(pointerBitmap, this.touchPoint.x - pointerOffset, this.touchPoint.y - pointerOffset - pointerOffset - pointerOffset * 0, this.bitmapPaint);
			} catch (Exception e) {
				//没关系！
			}
		} else {
			canvas.drawBitmap(pointerBitmap, this.touchPoint.x - pointerOffset, this.touchPoint.y - pointerOffset - pointerOffset - pointerOffset * 0, this.bitmapPaint);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching recycles these bitmaps, so a reattached view decodes them again before
		// drawing.
		if (pointerBitmap == null || pointerBitmap.isRecycled())
			pointerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_draw);
		if (pointerDotBitmap == null || pointerDotBitmap.isRecycled())
			pointerDotBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_draw_point);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (gradientBitmap != null && !gradientBitmap.isRecycled())
			gradientBitmap.recycle();
		// Nulling the cache makes getGradual rebuild it on the next draw; this is the only place
		// the cache is cleared.
		gradientBitmap = null;
		if (pointerBitmap != null && !pointerBitmap.isRecycled())
			pointerBitmap.recycle();
		if (pointerDotBitmap != null && !pointerDotBitmap.isRecycled())
			pointerDotBitmap.recycle();
		super.onDetachedFromWindow();
	}
	
	// Get color point
	private String pickColorAt(float x, float y) {
		Bitmap bitmap = getGradual();
		int xClamped = (int) x;
		int yClamped = (int) y;
		// Clamps into the cached bitmap: on a 720 px wide cache, x = -5 becomes 0 and x = 720
		// becomes 719.
		if (xClamped < 0) {
			xClamped = 0;
		}
		if (yClamped < 0) {
			yClamped = 0;
		}
		if (xClamped >= bitmap.getWidth()) {
			xClamped = bitmap.getWidth() - 1;
		}
		if (yClamped >= bitmap.getHeight()) {
			yClamped = bitmap.getHeight() - 1;
		}
		System.out.println("color=" + bitmap.getPixel(xClamped, yClamped));
		int color = bitmap.getPixel(xClamped, yClamped);
		pickedColor = color;
		// Channel strings are not zero-padded, so a red of 5 gives "5", not "05". The returned
		// string is the ARGB int in hex; for example, opaque pure red gives "#ffff0000".
		redHex=Integer.toHexString(Color.red(pickedColor));
		greenHex=Integer.toHexString(Color.green(pickedColor));
		blueHex=Integer.toHexString(Color.blue(pickedColor));
		return "#" + Integer.toHexString(bitmap.getPixel(xClamped, yClamped));

	}

	private Bitmap getGradual() {
		if (this.gradientBitmap == null) {
			Paint paint = new Paint();
			paint.setStrokeWidth(1.0F);
			// draw the source image onto a white background
			gradientBitmap = Bitmap.createBitmap(gradientWidth, viewHeight, Bitmap.Config.RGB_565);
			gradientBitmap.eraseColor(0xffffffff);
			Canvas tempCanvas = new Canvas(gradientBitmap);
			// The source image is stretched to the view's size regardless of aspect ratio, and
			// sourceBitmap must be set by setBitmap before the first draw.
			tempCanvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, gradientWidth, viewHeight), bitmapPaint);
		}
		return this.gradientBitmap;
	}

	private void clampTouchPoint(float x, float y) {
		if (x < 0) {
			touchPoint.x = 0;
		} else if (x > gradientWidth) {
			touchPoint.x = gradientWidth;
		} else {
			touchPoint.x = x;
		}
		if (y < 0) {
			touchPoint.y = 0;
		} else if (y > viewHeight + 0) {
			touchPoint.y = viewHeight + 0;
		} else {
			touchPoint.y = y;
		}
	}

	/** color picker listeners */
	public interface OnColorPickerListener {
		public void onHexColor(String hexColor);
		public void onRedHex(String redHex);
		public void onGreenHex(String greenHex);
		public void onBlueHex(String blueHex);
		
	}
}
