/*
 * Paints two stacked bands in onDraw: a title band 17 dp tall and a subtitle band from 15 dp down
 * to the bottom. Both bands are filled with backgroundColor and hold centred grey text. The title
 * is text shortened by truncateTitle until it fits. The subtitle is text with every occurrence of
 * that title removed, shortened by truncateSubtitle and given an ellipsis if it was cut. Both
 * paints are created in onDraw before the truncation methods run, because those methods measure
 * with them.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.smart.base.CommonUtils;

// draws an app name as a title and a subtitle on a background color
public class AppCustomTitleView extends View{
	private int backgroundColor = 0;
	private Paint subtitlePaint;
	private Paint titlePaint;

	private static final int titleCharWidth = CommonUtils.dpToPx(12); //标题每个中文字符的宽度差不多12
	private static final int subtitleCharWidth = CommonUtils.dpToPx(10); //副标题每个中文字符的宽度差不多10
	private static final int  titleMaxWidth = CommonUtils.dpToPx(70)-CommonUtils.dpToPx(8); //减8为了留一个padding宽
	private static final int  subtitleMaxWidth = CommonUtils.dpToPx(70)-CommonUtils.dpToPx(10); //减10为了留一个padding宽
	
	private String text;
	
	boolean truncated = false; //裁划时候标记
	
	public AppCustomTitleView(Context context){
		super(context);
	}
	
	public AppCustomTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppCustomTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * postInvalidate lets callers set the text from off the UI thread.
	 */
	public void setText(String text) {
		this.text = text;
		postInvalidate();
	}
	
	/**
	 * Does not invalidate, so the new colour appears only on the next draw.
	 */
	public void setAppTitleViewackground(int color){
		this.backgroundColor = color;
	}
	
	/**
	 * Strings under 5 characters are returned without measuring. Otherwise the overflow past
	 * titleMaxWidth is divided by the per-character width to estimate how many characters to cut,
	 * at least one, and the shorter string is checked again. Example: with 12 dp at 36 px, 80 px
	 * of overflow cuts 2 characters. A width exactly at the maximum still counts as overflow.
	 */
	private String truncateTitle(String title){
		if(TextUtils.isEmpty(title)){
			title = ""; //防止null
		}else if(title.length()>=5){
			float width = titlePaint.measureText(title);
			width -= titleMaxWidth;
			if(width<0){
				return title;
			}else{ //超过最大宽度
				int cutN = Math.max((int) (width/titleCharWidth), 1);
				return truncateTitle(title.substring(0, title.length()-cutN));
			}			
		}
		return title;
	}
	
	private String truncateSubtitle(String subtitle){
		if(TextUtils.isEmpty(subtitle)){
			subtitle = ""; //防止null
		}else if(subtitle.length()>=5){
			float width = subtitlePaint.measureText(subtitle);
			width -= subtitleMaxWidth;
			if(width<0){
				// truncated is cleared in onDraw before each subtitle pass.
				if(truncated){ //被截取过
					// The ellipsis is added once, on the call that finally fits, if any earlier
					// call in the chain made a cut.
					subtitle+="...";
				}
				return subtitle;
			}else{ //超过最大宽度
				truncated=true;
				int cutN = Math.max((int) (width/subtitleCharWidth), 1);
				return truncateSubtitle(subtitle.substring(0, subtitle.length()-cutN));
			}			
		}
		return subtitle;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Rect rect = null;
		Paint.FontMetricsInt fontMetrics = null;
		int delta;
		
		// draw title
		rect = new Rect(0, 0, getWidth(), CommonUtils.dpToPx(17));
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setStrokeWidth(3);
		titlePaint.setTextSize(CommonUtils.dpToPx(12));
		
		String title = truncateTitle(text);
		
		titlePaint.setColor(backgroundColor);
		canvas.drawRect(rect, titlePaint);
		titlePaint.setColor(0xFF666666);
		fontMetrics = titlePaint.getFontMetricsInt(); //用来确定垂直居中的方法
		// This baseline centres the glyph box vertically. With rect top 0 and bottom 51, and font
		// metrics top -30 and bottom 8, it is (51 - 8 + 30) / 2 = 36.
		delta = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
		titlePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, rect.centerX(), delta, titlePaint);
		
		// draw subtitle
		rect = new Rect(0, CommonUtils.dpToPx(15), getWidth(), getHeight());
		subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtitlePaint.setStrokeWidth(3);
		subtitlePaint.setTextSize(CommonUtils.dpToPx(10));
		truncated = false;
		// replace drops every occurrence of the title, not only the leading one.
		String subtitle = truncateSubtitle(text.replace(title, ""));
		
		subtitlePaint.setColor(backgroundColor);
		canvas.drawRect(rect, subtitlePaint);
		subtitlePaint.setColor(0xFFAAAAAA);
		fontMetrics = subtitlePaint.getFontMetricsInt();
		delta = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
		subtitlePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(subtitle, rect.centerX(), delta, subtitlePaint);
		
	}
}
