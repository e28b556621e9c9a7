package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.base.CommonUtils;

/**
 * A message with an action button and a cancel button, set up in a chain:
 * getInstance(activity).setOptionText(..).setPositiveButton(..).setCancelButton(..).show().
 * Either button closes the dialog before its listener runs.
 */
public class OperateDialog extends Dialog {

	private final TextView optionText;
	private final Button positiveButton;
	private final Button cancelButton;

	private OperateDialog(Activity activity) {
		super(activity);
		int padding = CommonUtils.dpToPx(16.0f);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		optionText = new TextView(activity);
		optionText.setTextColor(0xFF333333);
		root.addView(optionText);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.END);
		cancelButton = new Button(activity);
		positiveButton = new Button(activity);
		buttons.addView(cancelButton);
		buttons.addView(positiveButton);
		root.addView(buttons);
		cancelButton.setVisibility(View.GONE);
		positiveButton.setVisibility(View.GONE);
		setContentView(root);
	}

	public static OperateDialog getInstance(Activity activity) {
		return new OperateDialog(activity);
	}

	public OperateDialog setOptionText(String text) {
		optionText.setText(text);
		return this;
	}

	public OperateDialog setPositiveButton(String label, View.OnClickListener listener) {
		bind(positiveButton, label, listener);
		return this;
	}

	public OperateDialog setCancelButton(String label, View.OnClickListener listener) {
		bind(cancelButton, label, listener);
		return this;
	}

	private void bind(Button button, String label, final View.OnClickListener listener) {
		button.setText(label);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
