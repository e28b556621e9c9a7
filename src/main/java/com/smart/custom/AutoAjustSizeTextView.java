/*
 * Shrinks the font until the whole text, measured as one line, fits the view's inner width,
 * checking again on text and width changes. fitText always starts from currentTextSize and lowers
 * it 1 px per step down to a 14 dp floor, so shorter text grows back to the start size.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.smart.base.CommonUtils;

public class AutoAjustSizeTextView extends TextView {
	private static  float DEFAULT_MIN_SIZE = CommonUtils.dpToPx(14.0F);
	private static  float DEFAULT_MAX_SIZE =  CommonUtils.dpToPx(17.0F);
	private Paint measurePaint;
	private float minTextSize;
	
	private float currentTextSize;

	public AutoAjustSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSize();
	}

	private void initSize() {

		measurePaint = new Paint();

		measurePaint.set(this.getPaint());

		currentTextSize = this.getTextSize();
		// A size at or below the floor is replaced by 17 dp, so fitting always has room to shrink.
		if (currentTextSize <= DEFAULT_MIN_SIZE) {
			currentTextSize = DEFAULT_MAX_SIZE;
		}
		minTextSize = DEFAULT_MIN_SIZE;

	}

	/** 调整字体的大小,刷新 */
	private void fitText(String txt, int w) {
		// A width of 0 means no layout yet, which includes the text set while TextView is
		// constructed, before measurePaint exists; onSizeChanged fits later.
		if (w <= 0) {
			return;
		}
		// For example, width 300 with 10 px padding on each side gives a 280 px target.
		int targetWidth = w - this.getPaddingLeft() - this.getPaddingRight();
		float tempTargetSize = currentTextSize;

		measurePaint.setTextSize(tempTargetSize);

		while ((tempTargetSize > minTextSize)
				&& measurePaint.measureText(txt) > targetWidth) {
			tempTargetSize -= 1.f;
			if (tempTargetSize <= minTextSize) {
				tempTargetSize = minTextSize;
				break;
			}
			measurePaint.setTextSize(tempTargetSize);
		}

		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempTargetSize);
	}

	//当文本发生变化时，调整适合控件的文字大小
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		fitText(text.toString(), this.getWidth());
	}

	//当控制尺寸发生变化时，调整适合文字的尺寸
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitText(this.getText().toString(), w);
		}
	}

}
