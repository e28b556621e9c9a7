/*
 * Sends a task status change for one group member to the server and mirrors a successful change
 * into that GroupUser and the local caches. onPreExecute shows a progress dialog when an activity
 * is given and decides whether the member is the logged-in user. For that user it marks the task
 * in the static submittingTasks map, then calls SubmitCallback.onStart. doInBackground posts the
 * change. onPostExecute clears the mark, applies the new status and progress on success, and calls
 * onResult. isSubmitting lets other code ask whether a self-submission for a task id is still in
 * flight.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solmevia.utility.UmengEvents;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.content.WorksInOneDayContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.HashMap;

public class AsyncSubmitTask extends AsyncTask<Void, Integer, Void>{
	private String status;//提交的状态码
	private String reason;//原因
	private String remark;//备注
	private String taskId;//任务id
	private GroupUser user;//当前提交任务的用户
	private BaseContent result;//返回的结果
	/**
	 * Static and shared by every instance, keyed and valued by task id; an entry exists only
	 * between onPreExecute and onPostExecute of a submission by the logged-in user, and both
	 * writes happen in those main-thread callbacks.
	 */
	public static HashMap<String,String> submittingTasks=new HashMap<String, String>();
	private boolean isSelf;//是否是本身的用户  
	private ProgressDialog progressDialog=null;
	private Activity activity;
    private SubmitCallback callback;
    /**
     * Stays null when the seven-argument constructor is used and is passed to changeOwnerStatus
     * unchanged.
     */
    private String extraInfo;//额外的数据.
	/**
	 * 创建异步提交任务
	 * @param activity 任务所处的界面
	 * @param status 提交的状态码 
	 * @param user 提交状态的用户对象
	 * @param reason 原因
	 * @param taskId 任务id
	 * @param remark 备注信息
	 * @param callback 回调
	 */
	public AsyncSubmitTask(Activity activity,String status, GroupUser user, String reason, final String taskId,String remark,SubmitCallback callback) {
		this.status = status;
		this.user = user;
		this.reason = reason;
		this.remark=remark;
		this.taskId = taskId;
		this.activity=activity;
		this.callback=callback;
	}

	/**
	 * 带有extraInfo的构造方法.
	 * @param activity
	 * @param status
	 * @param user
	 * @param reason
	 * @param taskId
	 * @param remark
	 * @param extraInfo
	 * @param callback
	 */
	public AsyncSubmitTask(Activity activity,String status, GroupUser user, String reason, final String taskId,String remark,String extraInfo,SubmitCallback callback) {
		this.status = status;
		this.user = user;
		this.reason = reason;
		this.remark=remark;
		this.taskId = taskId;
		this.activity=activity;
		this.callback=callback;
		this.extraInfo = extraInfo;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile!=null)
		{
			// The GroupUser given to the constructor must not be null, since its id is read here
			// and in onPreExecute.
			result=ServerApi.changeOwnerStatus(profile.getId(), profile.getToken(), taskId, user.getUser_id(), extraInfo, status,  reason, remark);
		}		
		return null;
	}

	@Override
	protected void onPreExecute() {
		if(activity!=null)
    	{
    		progressDialog=DialogUtils.createTitledDialog(activity,"提交中...");    	 
      	    progressDialog.setCancelable(false);
      	    progressDialog.show();
    	}
		UserProfile user=UserSession.getCurrentUser();		
		// A null current user leaves isSelf false, so no submittingTasks entry is made and none of
		// the self-only cache updates run later.
		if(user!=null&&user.getId().equals(this.user.getUser_id()))	
		{
			isSelf=true;										
		}
		if(isSelf)
		{
			submittingTasks.put(taskId, taskId);;//添加是否提交中map
		}
		if(callback!=null) 
			callback.onStart();
		super.onPreExecute();
	}
	
	public static boolean isSubmitting(String taskId){
		return submittingTasks.containsKey(taskId);
	}
	
	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);				
		if(progressDialog!=null)progressDialog.cancel();		
		if(isSelf)
		{
			// The mark is removed before the response is checked, so isSubmitting turns false
			// whether the change succeeded or failed.
			submittingTasks.remove(taskId);//移除是否提交中的map   
		}
		boolean isSuccess=false;
		if(CommonUtils.checkResponseSuccess(result, activity, false))
		{				
			// The member object is updated only after a confirmed response, so the caller sees the
			// new status through the same GroupUser passed to onResult.
			user.setStatu(status);
			if(status.equals("5-complete")){
				user.setProgress("100");
				UmengEvents.recordEvent(activity, "FINISH_TASK");
				if(isSelf){
					// The one-day work record is cleared only when it belongs to this task; then
					// the job is removed from the cache, the completed counter rises by one, and
					// the toast is built from the removed item.
					if(taskId.equals(ChatDataManager.getInstance().getWorksInOneDay().getTask_id()))
						ChatDataManager.getInstance().saveWorksInOneDay((WorksInOneDayContent) null);
					JobItemContent jobItem = (JobItemContent) ChatDataManager.getInstance().removeJobItem(taskId);
					ChatDataManager.getInstance().incrementJobComplete();
					CommonUtils.showCompletionToast(jobItem, user);
				}				
			}else if(status.equals("6-not_complete")){
				// The counterpart of "5-complete": progress is reset to "0", and for the logged-in
				// user the completed counter drops by one.
				user.setProgress("0");
				if(isSelf)ChatDataManager.getInstance().decrementJobComplete();
			}
			// Any successful status change, not only completion, marks the job list for reload.
			AppConstants.jobsNeedReload=true;
			isSuccess=true;	
		}	
		
		if(callback!=null)
			callback.onResult(user, isSuccess);		
	}
	
	public static interface SubmitCallback{
		void onStart();
		void onResult(GroupUser groupUser,boolean isSuccess);
	}
}
