/*
 * Submits a flow application on a background thread and reports progress through a SubmitListener.
 * The application holds a title, department, flow, next user, remark, type, and a JSON description
 * of content and attachments. execute starts a new AsyncTask. The listener gets onStart before the
 * request, then on the UI thread onFinished followed by one of onSuccess or onFailure. Each
 * callback is skipped when the listener is null.
 */
package com.smart.base;

import com.smart.request.BaseRequest;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.smart.content.ApplicationContent;
import com.smart.content.BaseContent;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ApplicationSubmitTask {

	private ArrayList<FileItemContent> attachments = new ArrayList<FileItemContent>();
	/**
	 * These empty defaults are all overwritten by the constructor.
	 */
	private String title = "", deptId = "", flowId = "", nextUserId = "", typeId = "";
	private String remark = "";
	private String content = "";
	
	
	private SubmitListener listener = null; 
	
	public interface SubmitListener{
    	public void onSuccess(); 
    	public void onFailure();
    	public void onStart();
    	public void onFinished();
    }
	
	public ApplicationSubmitTask(String title_, String deptId_, String flowId_, String nextUserId_,String remark_,String content_,String typeId_,ArrayList<FileItemContent> attachments_, SubmitListener listener_){
		
		this.title = title_;
		this.deptId = deptId_;
		this.flowId = flowId_;
		this.nextUserId = nextUserId_;
		this.content = content_;
		this.typeId = typeId_;
		// The caller's list is stored by reference, so changes made to it before the background
		// step runs show up in the JSON that is sent.
		this.attachments = attachments_;
		this.remark = remark_;
		this.listener = listener_; 
	}
	
	/**
	 * Each call creates and starts a new task, so calling twice submits twice.
	 */
	public void execute(){
		(new SubmitTask()).executeOnExecutor(BaseRequest.executor);
	}
	
	 public class SubmitTask extends AsyncTask<Void, Void, Void>{
	    	
	        private UploadFileResultContent uploadResult = null;
	        private BaseContent result;
	       
	    	@Override
			protected Void doInBackground(Void... params) {
				return submitInBackground(params);
			}

			@Override
			protected void onPostExecute(Void  result) {
				onSubmitResult(result);
			}

			protected Void submitInBackground(Void... params){ 
				
		        UserProfile userProfile = UserSession.getCurrentUser();	
				if(userProfile!=null){ 	
					 
					 // buildDescribeJson runs here on the background thread. A null user leaves
					 // result null for checkResponseSuccess to judge.
					 result = ServerApi.submitFlowInfo(userProfile.getId(), userProfile.getToken(), title, buildDescribeJson(), deptId, flowId, nextUserId,remark,typeId);
				}
				
				return null;
			}
			
	    	/**
	    	 * Runs on the UI thread; onFinished always comes before the success or failure
	    	 * callback.
	    	 */
	    	protected void onSubmitResult(Void a){
	    		super.onPostExecute(a);
	    		if(listener != null){
	    			listener.onFinished();
	    		}
	    		
	    		if(CommonUtils.checkResponseSuccess(result,null,false)){
	    			
	    			if(listener != null){
	    				listener.onSuccess();
	    			}
	    		}else{
	    			
	    			if(listener != null){
	    				listener.onFailure();
	    			}
	    		}
	    	}
	    		
	    	 @Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(listener != null){
	    			listener.onStart();
	    		}
			}
	 }
	 
	 /**
	  * Wraps content and attachments in a DescribeContent and serialises it with
	  * CommonUtils.NonEmptyValueFilter applied.
	  */
	 private String buildDescribeJson(){
		 
		 ApplicationContent.DescribeContent describContent = new ApplicationContent.DescribeContent();
		 describContent.setAttachments(attachments);
		 describContent.setContent(content);
		 
		 return  JSON.toJSONString(describContent, new CommonUtils.NonEmptyValueFilter());
	 }
	
	
	
		
		
		
}
