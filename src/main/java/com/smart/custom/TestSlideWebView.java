/*
 * WebView that forwards each scroll change, after the base class handles it, to an optional
 * listener set through setOnCustomScroolChangeListener.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TestSlideWebView extends WebView{
	CustomScrollListener listener;
	public TestSlideWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TestSlideWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
	public TestSlideWebView(Context context) {
		super(context);
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// Receives the new and previous horizontal and vertical scroll origins, in that order.
			listener.onScroll(l, t, oldl, oldt);
		}
	}
	
	public void setOnCustomScroolChangeListener(CustomScrollListener l){
		listener = l;
	}
	
	public interface CustomScrollListener{
		public abstract void onScroll(int l, int t, int oldl, int oldt);
	}
}
