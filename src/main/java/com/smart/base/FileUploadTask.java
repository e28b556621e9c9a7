/*
 * Posts an announcement on a background thread and reports progress through an UploadListener. The
 * announcement holds a title, content, recipient ids, a public flag and a file list. execute
 * starts a new AsyncTask. The listener gets onStart, then on the UI thread onFinished followed by
 * one of onSuccess or onFailure, with every callback skipped when the listener is null.
 */
package com.smart.base;

import com.smart.request.BaseRequest;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.smart.content.BaseContent;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class FileUploadTask {

	private boolean isPublic = false; 
	private String title = "", content = "";
	private ArrayList<String> userIds = new ArrayList<String>();
	
	private ArrayList<CreateAndModifyTask.FileContent> fileContents = new ArrayList<CreateAndModifyTask.FileContent>();
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>(); 
	
	private UploadListener listener = null; 

	
	public FileUploadTask(String title_, String content_,ArrayList<String> userIds_, boolean isPublic_, ArrayList<FileItemContent> files_, UploadListener listener_){
		
		this.content = content_;
		this.title = title_;
		// The recipient list is kept only when it is shorter than the cached group count;
		// otherwise userIds stays empty and "[]" is sent. Example: 3 ids with 5 groups are kept, 5
		// ids with 5 groups are dropped. userIds_ must not be null.
		if(userIds_.size()<ChatDataManager.getInstance().getAllGroups().size()){
			this.userIds = userIds_;
		}
		this.isPublic = isPublic_; 
		// Stored by reference; buildFilesJson reads it later on the background thread.
		this.files = files_; 
		this.listener = listener_; 
	}
	
	 public interface UploadListener{
	    
	    	public void onStart(); 
	    	public void onFinished(); 
	    	public void onSuccess(); 
	    	public void onFailure();
	    	
	    }
	
	public void execute(){
		(new UploadTask()).executeOnExecutor(BaseRequest.executor);
	}
	
	 public class UploadTask extends AsyncTask<Void, Void, Void>{
	    	
	        private UploadFileResultContent uploadResult = null;
	        private BaseContent result;
	       
	    	@Override
			protected Void doInBackground(Void... params) {
				return uploadInBackground(params);
			}

			@Override
			protected void onPostExecute(Void  result) {
				onUploadResult(result);
			}

			protected Void uploadInBackground(Void... params){ 
				
		        UserProfile userProfile = UserSession.getCurrentUser();	
				if(userProfile!=null){ 	
					
					 // isPublic is sent as "1" or "0". The file JSON is built here on the
					 // background thread, and a null user leaves result null.
					 result = ServerApi.submitAnnouncement(userProfile.getId(), userProfile.getToken(), JSON.toJSONString(userIds), content, title, isPublic?"1":"0",buildFilesJson());
				}
				
				return null;
			}
			
	    	/**
	    	 * Runs on the UI thread; onFinished always comes before the success or failure
	    	 * callback.
	    	 */
	    	protected void onUploadResult(Void a){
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
	 * Copies only url, length, name and type from each file into a fresh FileItemContent. The type
	 * is taken from getShowType rather than the source's own type. The list is serialised with
	 * NonEmptyValueFilter, and an empty files list gives "[]".
	 */
	private String buildFilesJson(){
		
	
		ArrayList<FileItemContent> fileContents = new ArrayList<FileItemContent>();
		
		for(int i=0; i < files.size(); i++){
			 FileItemContent	contents = new FileItemContent();
			 contents.setFile_url(files.get(i).getFile_url());
			 contents.setLength(files.get(i).getLength());
			 contents.setType(files.get(i).getShowType());
			 contents.setFile_name(files.get(i).getFile_name());
			 fileContents.add(contents);
		}
		
		 return  JSON.toJSONString(fileContents,new CommonUtils.NonEmptyValueFilter());
	}
	
	
		
		
		
}
