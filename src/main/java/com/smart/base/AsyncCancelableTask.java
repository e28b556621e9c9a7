/*
 * Deletes a task on the server in the background. On success it drops the task from the local job
 * cache and removes its calendar events, including those keyed by its subtask ids. Callers build
 * it with a mode and call start(): mode "1" first shows a choice dialog whose clicked index
 * becomes the request's choice, and any other mode runs at once on the shared request executor.
 * onPreExecute shows a non-cancelable progress dialog, doInBackground stores the server reply in
 * result, and onPostExecute closes the dialog and reports the outcome to the ResultListener.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.tornero.ai.IKanApplication;
import com.smart.content.BaseContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

/**
 * 删除任务（取消任务）。
 */
public class AsyncCancelableTask extends AsyncTask<Void, Integer, Void>{
	private ProgressDialog progressDialog = null;
	private BaseContent result;
	/**
	 * choice stays "0" unless the mode "1" dialog replaces it with the clicked button index; for
	 * example, which = 1 sends "1".
	 */
	private String taskId, mode = "0", choice = "0";
	private Activity activity;
	private ResultListener resultListener = null;
	/**
	 * Consulted only when the mode "1" choice dialog is cancelled without a click, so it must be
	 * set before that can happen.
	 */
	private CancelCallback cancelCallback = null;
	
	public static interface CancelCallback{
		void onCancel2();
	}
	public static interface ResultListener{
		void onResult(String taskId, boolean isSuccess);
	}
	
	public AsyncCancelableTask(Activity activity, String taskId, String mode, ResultListener listener) {
		this.resultListener = listener;
		this.taskId = taskId;
		this.mode = mode;
		this.activity = activity;//界面
	}

	public void start() {
		if(mode.equals("1")){
			TaskEditChoiceDialog dialog2 = TaskEditChoiceDialog.create2(activity, false, true, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					choice = which + "";
					// Execution waits for a click, so if the dialog is dismissed instead, no
					// request is sent and only cancelCallback runs.
					executeOnExecutor(BaseRequest.executor);
				}
			});
			dialog2.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface d) {
					if(cancelCallback != null)  cancelCallback.onCancel2();
				}
			});
			dialog2.show3();
		}else
			executeOnExecutor(BaseRequest.executor);
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile!=null)
		{
			// Without a logged-in user no request is made and result stays null for the response
			// check in onPostExecute.
			result = ServerApi.deleteTask(profile.getId(), profile.getToken(), taskId, choice);
		}		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = DialogUtils.createTitledDialog(activity, "提交中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);				
		progressDialog.cancel();
		boolean isSucessed = false;
		if(CommonUtils.checkResponseSuccess(result, activity, false))
		{
			AppConstants.jobsNeedReload = true;
			isSucessed = true;
			// Calendar cleanup uses the job object returned from the cache; when the cache returns
			// null, no events are removed.
			JobItemContent job = (JobItemContent) ChatDataManager.getInstance().removeJobItem(taskId);
			if(job != null){
				CalendarSync.getInstance().removeEvent(IKanApplication.appContext, job);
				if(job.getSubtasks_order() != null){
					for (String substask_id : job.getSubtasks_order()) {//同时移除子任务
						CalendarSync.getInstance().removeEventByKey(IKanApplication.appContext, substask_id);
					}
				}
			}
		}
		// The listener is told about both outcomes, with isSucessed false unless the response
		// check passed.
		if(resultListener != null) resultListener.onResult(taskId, isSucessed);
	}
	
	public void setCancelCallback(CancelCallback cancelCallback) {
		this.cancelCallback = cancelCallback;
	}
	
}
