/*
 * Removes one group member from a task's owners on the server and reports the outcome for that
 * GroupUser to a ResultCallback. start() either shows a choice dialog when mode is "1", whose
 * clicked index becomes choice, or executes straight away on the shared request executor.
 * doInBackground also records whether the removed member is the logged-in user. onPostExecute uses
 * that flag to drop the task from the local job cache only in that case.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class AsyncConfirmTask extends AsyncTask<Void, Integer, Void>{
	private GroupUser groupUser;
	private String taskId, mode, choice = "0";
	private BaseContent result;	
	private Activity activity;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground has returned.
	 */
	private boolean isSelf;
	private ProgressDialog progressDialog = null;
	private ResultCallback callback;
	
	public static interface ResultCallback{
		void onResult(GroupUser user, boolean isSuccess);
	}
	
	public AsyncConfirmTask(Activity activity, GroupUser gUser, String taskId, String mode, ResultCallback callback) {
		this.groupUser = gUser;//用户对象
		this.callback = callback;//回调
		this.taskId = taskId;//任务Id
		this.mode = mode;
		this.activity = activity;//界面
	}

	public void start() {
		if(mode.equals("1")){
			TaskEditChoiceDialog dialog2 = TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					choice = "" + which;
					// The request is sent only after a button is clicked, carrying its index as
					// choice.
					executeOnExecutor(BaseRequest.executor);
				}
			});
			dialog2.show3();
		}
		else
			executeOnExecutor(BaseRequest.executor);
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile!=null)
		{
			// Comparing the current user's id with the member's id decides whether the local task
			// list must also lose this task.
			if(profile.getId().equals(groupUser.getUser_id()))
			{
				isSelf=true;										
			}
			result = ServerApi.deleteTaskOwner(profile.getId(), profile.getToken(), taskId, groupUser.getUser_id(), choice);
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
		// Starts true and is set to false only when the response check fails.
		boolean isSucessed = true;
		if(CommonUtils.checkResponseSuccess(result, activity, false))
		{
			AppConstants.jobsNeedReload = true;
			if(isSelf){
				// Another member's removal leaves the local job cache untouched; only the
				// jobsNeedReload flag is raised.
				ChatDataManager.getInstance().removeJobItem(taskId);
			}
		}else
			isSucessed = false;
		if(callback != null) callback.onResult(groupUser, isSucessed);
	}
}
