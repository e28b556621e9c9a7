package com.smart.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.base.CommonUtils;
import com.smart.content.CustomerListContent;

/**
 * The card that floats over the dialer during a call with a known customer: the customer's name,
 * position and company, and a button that closes it. Dragging it up or down moves its window.
 */
public class FloatCallView extends LinearLayout {

	public interface CloseListener {
		void onClose();
	}

	private WindowManager.LayoutParams params;
	private CloseListener closeListener;
	private float lastRawY;

	public FloatCallView(Context context, CustomerListContent.CustomerItemContent customer) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xEE4385F5);
		int padding = CommonUtils.dpToPx(16.0f);
		setPadding(padding, padding, padding, padding);
		TextView nameText = new TextView(context);
		nameText.setTextColor(0xFFFFFFFF);
		nameText.setTextSize(20);
		TextView detailText = new TextView(context);
		detailText.setTextColor(0xFFFFFFFF);
		if (customer != null) {
			nameText.setText(customer.getName());
			detailText.setText(customer.getPosition() + "  " + customer.getCompany_name());
		}
		addView(nameText);
		addView(detailText);
		Button closeButton = new Button(context);
		closeButton.setText("关闭");
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.END;
		addView(closeButton, buttonParams);
	}

	/** The window parameters the card was added with; dragging moves it through them. */
	public void setParams(WindowManager.LayoutParams params) {
		this.params = params;
	}

	public void setOnCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastRawY = event.getRawY();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && params != null && getParent() != null) {
			params.y += (int) (event.getRawY() - lastRawY);
			lastRawY = event.getRawY();
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(this, params);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
