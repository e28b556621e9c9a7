/*
 * Wraps an inflated empty-list hint so that callers can show or hide it; each constructor inflates
 * the same layout into this view and keeps a reference to the hint container.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.tornero.ai.R;

public class EmptyListHintView extends RelativeLayout {
	private RelativeLayout hintView;

	public EmptyListHintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public EmptyListHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmptyListHintView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.empty_list_hint_view, this);
		hintView = (RelativeLayout) findViewById(R.id.empty_hint);
	}

	public void show() {
		hintView.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE, so the hidden hint takes no space.
	 */
	public void hide() {
		hintView.setVisibility(View.GONE);
	}
}
