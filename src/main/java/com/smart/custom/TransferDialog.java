/*
 * Shows a centered dialog with three choices; each tap reports a fixed text label to the listener
 * and then closes the dialog. The labels are the cancel, remove directly and choose recipient
 * texts, and the cancel button reports its label too. The listener is called without a null check,
 * so it must be supplied.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class TransferDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private Window window;

	public TransferDialog(Activity activity,OnTransferActionListener listener ) {
		super(activity, R.style.dialog);
		init(activity);
		this.listener = listener;
	}
	
	
	private void init(Activity activity) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.transfer_dialog, null);
		// Android requires window features to be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);
		this.activity = activity;
		window = this.getWindow();
		android.view.WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Sets the width to 90% of the width returned for zero dp; the height keeps its value.
		wl.width = (int) (CommonUtils.getScreenWidthMinusDp(this.activity, 0) * 0.9f);
		window.setAttributes(wl);
		bindButtons();
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
	}

	private void bindButtons() {
		LinearLayout button = (LinearLayout) findViewById(R.id.transger_cancel_btn);
		button.setOnClickListener(this);
		button = (LinearLayout) findViewById(R.id.transger_remove_btn);
		button.setOnClickListener(this);
		button = (LinearLayout) findViewById(R.id.transger_other_btn);
		button.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The button ids in bindButtons are the only cases handled, so clicks from any other view
		// do nothing.
		switch (v.getId()) {
		case R.id.transger_cancel_btn:
			listener.onTransferAction("取消");
			dismiss();
			break;
		case R.id.transger_remove_btn:
			listener.onTransferAction("直接移除");
			dismiss();
			break;
		case R.id.transger_other_btn:
			listener.onTransferAction("选择接收人");
			dismiss();
			break;

		}

	}

	public interface OnTransferActionListener {
		public void onTransferAction(String message);
	}


	private OnTransferActionListener listener;
}
