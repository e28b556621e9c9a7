/*
 * Bottom-anchored comment box for a task. It opens the keyboard on the edit field, and on send it
 * closes and posts the text as a task comment in the background while the activity shows its
 * progress indicator. The constructor also switches the activity's window to resize for the soft
 * keyboard.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.net.ServerApi;

public class ReplyDialog extends Dialog {
	private GroupsBaseActivity activity;
	public ReplyDialog(GroupsBaseActivity context,final WorksInOneDayContent content) {
		super(context, R.style.dialog);
		activity=context;
		initViews(context,content);
		setSoftInputMode(context,WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * Changes the activity window only when the activity is not finishing and the mode differs,
	 * which skips a redundant setAttributes.
	 */
	public static void setSoftInputMode(Activity activity,int type) {
		if (!activity.isFinishing()) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			if (lp.softInputMode != type) {
				lp.softInputMode = type;
				activity.getWindow().setAttributes(lp);
			}
		}
	}

	private void initViews(Context context,final WorksInOneDayContent content){
		setContentView(R.layout.dialog_reply);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		params.width = CommonUtils.getScreenWidthMinusDp(activity, 0);
		window.setAttributes(params);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		TextView reply = (TextView) findViewById(R.id.chat_reply_btn);
		final TextView replyEdit=(TextView) findViewById(R.id.chat_reply_edit);
		replyEdit.requestFocus();
		CommonUtils.showKeyboardDelayed(activity, replyEdit);
		reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content_text=replyEdit.getText().toString().trim();
				// Blank input keeps the dialog open with a toast; a request is sent only for
				// non-blank text.
				if(content_text.equals("")){
					CommonUtils.showToast("请输入评论内容", 10);
				}else{
					// The dialog closes before the request runs, so the outcome appears through
					// the activity's progress indicator and a toast, not in the dialog.
					dismiss();
					new CommentTask(content, content_text).execute();
				}
				
			}
		});
	}
	
	private class CommentTask extends AsyncTask{
		private WorksInOneDayContent content;
		private String commentText;
		/**
		 * Written on the worker thread and read in onPostExecute, which AsyncTask runs on the main
		 * thread after doInBackground.
		 */
		private BaseContent result=null;
		public CommentTask(WorksInOneDayContent content,String commentText){
			this.content=content;
			this.commentText=commentText;
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// Besides the comment text, the task id and the type string, the remaining arguments
			// are empty strings or null.
			result = ServerApi.addTaskComment("","",commentText,content.getTask_id(), "task_comment","","","","",null);
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			activity.showSubmitProgress();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Object o) {
			activity.dismissProgress();
			// The success toast appears only when the response check passes.
			if(CommonUtils.checkResponseSuccess(result, activity, false)){
				CommonUtils.showToast("发送成功", 10);
			}
			super.onPostExecute(o);
		}
	}
}
