/*
 * Extends the SDK WebView so that each scroll-position change, after the base class has handled
 * it, is also passed to at most one registered listener; with no listener set, scrolling behaves
 * as in the base class.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class CustomTencentWebView extends WebView {
    
    public CustomTencentWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTencentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTencentWebView(Context context) {
        super(context);
    }

    public interface ScrollListener {
        void onScroll(int x, int l, int t, int u);
    }
    /**
     * The four values reach the listener in the order they arrive, so onScroll's x, l, t, u
     * receive l, t, u, v.
     */
    @Override
    protected void onScrollChanged(int l, int t, int u, int v) {
        super.onScrollChanged(l, t, u, v);
        if (listener != null) {
            listener.onScroll(l, t, u, v);
        }

    }
    
    /**
     * Package-private; each call to the setter replaces it, and setting null stops the callbacks.
     */
    ScrollListener listener;
    public void setOnCustomScroolChangeListener(ScrollListener listener) {
        this.listener = listener;
    }
}
