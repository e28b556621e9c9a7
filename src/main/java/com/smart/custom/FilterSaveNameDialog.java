/*
 * Asks the user for a name, writes it into the given filter content and reports through a callback
 * whether the user confirmed. The window is centred at 90% of the screen width, and the keyboard
 * opens on the input field right away.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.FilterListContent;

public class FilterSaveNameDialog extends Dialog {
	private GroupsBaseActivity activity;
	public interface SaveNameCallback{
		public void onResult(boolean success);
	}
	public FilterSaveNameDialog(GroupsBaseActivity context,FilterListContent content,SaveNameCallback callback) {
		super(context, R.style.dialog);
		activity=context;
		initViews(context,content,callback);
	}
	
	private void initViews(Context context,final FilterListContent content,final SaveNameCallback callback){
		setContentView(R.layout.filter_save_name_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Example: a 1080 px wide screen gives a dialog 972 px wide.
		params.width = (int) (CommonUtils.getScreenWidthMinusDp(activity, 0)*0.9);
		window.setAttributes(params);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		TextView confirm = (TextView) findViewById(R.id.confirm_btn);
		TextView cancle = (TextView) findViewById(R.id.cancle_btn);
		final EditText input=(EditText) findViewById(R.id.input_edit);
		input.requestFocus();
		CommonUtils.showKeyboardDelayed(activity, input);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name=input.getText().toString().trim();
				// Blank or whitespace-only input keeps the dialog open with a toast and does not
				// call the callback.
				if(name.equals("")){
					CommonUtils.showToast("请输入名称", 10);
				}else{
					// The name is set on content before onResult(true), so the callback can
					// already read it.
					content.setName(name);
					CommonUtils.hideKeyboard(activity, input);
					if(callback!=null){
						callback.onResult(true);
					}
					dismiss();
				}
			}
		});
		
		// Cancel reports false after dismissing; closing by back press or an outside tap calls no
		// callback.
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(callback!=null){
					callback.onResult(false);
				}
			}
		});
	}
}
