/*
 * Stacks two centred single-line TextViews vertically, 14 dp and 12 dp tall, and splits an app
 * name between them. The title line gets a prefix of the name that fits the width, and the
 * subtitle line gets the remainder.
 */
package com.smart.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.base.CommonUtils;

// shows an app name as a title line and a subtitle line
public class AppCustomView extends LinearLayout {
	private static final int charWidth = CommonUtils.dpToPx(12); //每个中文字符的宽度差不多12
	private static final int maxWidth = CommonUtils.dpToPx(70)-CommonUtils.dpToPx(8); //减8为了留一个padding宽
	
	private TextView titleView;
	private TextView subtitleView;
	
	public AppCustomView(Context context) {
		super(context);
		initViews(context);
	}
	
	public AppCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AppCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context) {
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		
		subtitleView = new TextView(context);
		subtitleView.setGravity(Gravity.CENTER);
		subtitleView.setSingleLine(true);
		
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams params;
		
		params = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, CommonUtils.dpToPx(14));
		addView(titleView, params);
		
		params = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, CommonUtils.dpToPx(12));
		addView(subtitleView, params);
	}
	
	public void setContent(String app, int appType) {
		// The size is set before truncateText runs, because the measurement uses this view's
		// paint.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		titleView.setTextColor(0xFF666666);
		String title = truncateText(app, appType);
		titleView.setText(title);
		// Every occurrence of the title is removed, so a name that fits whole leaves the subtitle
		// empty.
		String subtitle = app.replace(title, "");
		subtitleView.setText(subtitle);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		subtitleView.setTextColor(0xFFAAAAAA);
	}
	
	/**
	 * Names under 5 characters are kept as they are. Otherwise the overflow past maxWidth divided
	 * by charWidth gives the number of characters to cut, at least one, and the result is measured
	 * again. A null or empty name yields an empty string.
	 */
	private String truncateText(String text, int widgetType){
		if(TextUtils.isEmpty(text)){
			text = ""; //防止null
		}else if(text.length()>=5){
			float width = titleView.getPaint().measureText(text);
			width -= maxWidth;
			if(width<0){
				return text;
			}else{ //超过最大宽度
				int cutN = Math.max((int) (width/charWidth), 1);
				return truncateText(text.substring(0, text.length()-cutN), widgetType);
			}			
		}
		return text;
	}
	
}
