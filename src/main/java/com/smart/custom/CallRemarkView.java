package com.smart.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.base.CommonUtils;

/**
 * The panel shown after a call with a customer, where the user notes what the call was about.
 * Confirm keeps the text typed; cancel drops it.
 */
public class CallRemarkView extends LinearLayout {

	public interface RemarkListener {
		void onConfirm();

		void onCancel();
	}

	private final EditText remarkEdit;
	private RemarkListener listener;

	public CallRemarkView(Context context, String remark) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFFFFFFF);
		int padding = CommonUtils.dpToPx(12.0f);
		setPadding(padding, padding, padding, padding);
		TextView titleText = new TextView(context);
		titleText.setText("通话备注");
		titleText.setTextColor(0xFF333333);
		addView(titleText);
		remarkEdit = new EditText(context);
		remarkEdit.setText(remark);
		addView(remarkEdit, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.END);
		Button cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		Button confirmButton = new Button(context);
		confirmButton.setText("确定");
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		buttons.addView(cancelButton);
		buttons.addView(confirmButton);
		addView(buttons);
	}

	public void setListener(RemarkListener listener) {
		this.listener = listener;
	}

	public String getRemark() {
		return remarkEdit.getText().toString().trim();
	}
}
