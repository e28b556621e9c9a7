/*
 * Uploads a task's local attachments and then creates it on the server, either as a top-level task
 * or as a subtask of groupId. Construction collects every attachment of the job and its direct
 * subtasks into fileContents. syncInBackground uploads each local file, rewrites its URL in the
 * job, and drops any file that fails. It calls createTask or createSubtask only if every upload
 * succeeded. finishSync then reports to the listener, updates the cached subtask order and flags
 * job lists for reload. execute runs these steps through an AsyncTask, while executeSync runs the
 * same steps in order on the calling thread.
 */
package com.smart.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.smart.content.CreateTaskResult;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.SubTaskLiteContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class TaskUploadTask {

    private UserProfile userProfile=null;

    private String sourceType;
    
    private JobDetailContent jobDetail=null;
    
    /**
     * Holds the job's own GroupFileContent objects, not copies, plus new objects wrapping resource
     * URLs. setId and setFile_url on entries therefore also change the job's file lists, which
     * joinFileIds and createTask later read.
     */
    private ArrayList<GroupFileContent> fileContents=new ArrayList<GroupFileContent>();
    
    /**
     * Starts true and is cleared by any failed upload or file registration. Once false, no task is
     * created.
     */
    private boolean uploadSucceeded=true;
    
    /**
     * onStart runs before any work. onFinish runs after the sync whatever the outcome, and is then
     * followed by exactly one of onJobSaved or onFailure.
     */
    public interface SyncListener 
    {
        public void onStart();
        public void onJobSaved(JobItemContent jobDetail);
        public void onFinish();
        public void onFailure();
    }
    
    private SyncListener listener=null;
    
    /**
     * Empty means a top-level task is created. Otherwise it is the parent job's id, sent as
     * objectId to createSubtask and looked up in finishSync.
     */
    private String groupId="";
    
    private String parentTaskId="";
    
    private boolean silentMode=false;
    
    public TaskUploadTask(JobDetailContent job,String fromGroupId,String parentTaskId,String type,SyncListener listener){
        this.jobDetail=job;
        this.listener=listener;
        this.parentTaskId=parentTaskId;
      	this.groupId=fromGroupId;
      	this.sourceType=type;

      	// The user is captured once. If it is null, syncInBackground does nothing, so no creation
      	// result exists.
      	userProfile=UserSession.getCurrentUser();

      	initFileContents();
    }
    
    /**
     * groupId stays empty, so a top-level task is created. silentTask keeps the sync from setting
     * AppConstants.jobsNeedReload.
     */
    public TaskUploadTask(JobDetailContent job,String parentType,SyncListener listener,boolean silentTask){
        this.jobDetail=job;
        this.sourceType=parentType;
        this.listener=listener;

      	userProfile=UserSession.getCurrentUser();
      	this.silentMode=silentTask;
      	
      	initFileContents();
    }
    
    /**
     * Called directly rather than through a Handler, so listener callbacks run on the thread
     * calling finishSync.
     */
    public void handleMessage(Message msg) {
        if(msg.what==MSG_SUCCESS){
            JobItemContent job=(JobItemContent) msg.obj;
            if (this.listener != null) {
                this.listener.onJobSaved(job);
            }
        }
        else if(msg.what==MSG_FAILURE){
            if (this.listener != null) {
                this.listener.onFailure();
            }
        }
    }
    
    /**
     * Tags attached documents as "files" and wraps each resource URL as "voice" when it is an AMR
     * file, otherwise as "pic". The type later picks the storage path and decides whether the file
     * is registered with addFile. Only one level of subtasks is scanned.
     */
    private void initFileContents()
    {
        if(this.jobDetail.getFiles()!=null)
        {
            for(GroupFileContent file:jobDetail.getFiles())
            {
                file.setType("files");
            }
            this.fileContents.addAll(this.jobDetail.getFiles());
        }
        if(this.jobDetail.getResource()!=null)
        {
            for(String fileUrl:jobDetail.getResource())
            {
                GroupFileContent file=new GroupFileContent();
                file.setFile_url(fileUrl);
                if(CommonUtils.isAmrFile(file.getFile_url())){
                    file.setType("voice");
                }
                else {
                    file.setType("pic");
                }
                this.fileContents.add(file);
            }
        }
        if(this.jobDetail.getSubtasks()!=null)
        {
            for(JobDetailContent job:this.jobDetail.getSubtasks())
            {
                if(job.getFiles()!=null)
                {
                    for(GroupFileContent file:job.getFiles())
                    {
                        file.setType("files");
                    }
                    this.fileContents.addAll(job.getFiles());
                }
                if(job.getResource()!=null)
                {
                    for(String fileUrl:job.getResource())
                    {
                        GroupFileContent file=new GroupFileContent();
                        file.setFile_url(fileUrl);
                        if(CommonUtils.isAmrFile(file.getFile_url())){
                            file.setType("voice");
                        }
                        else {
                            file.setType("pic");
                        }
                        this.fileContents.add(file);
                    }
                }
            }
           
        }
       
    }

    /**
     * onStart and finishSync run on the main thread through AsyncTask, and the uploads run on the
     * shared request executor.
     */
    public void execute(){
    	SyncWorker worker=new SyncWorker();
      	worker.executeOnExecutor(BaseRequest.executor);
    }

    /**
     * Calls the same lifecycle steps directly, so network calls and listener callbacks all happen
     * on the caller's thread.
     */
    public void executeSync(){
      	SyncWorker worker=new SyncWorker();
      	worker.onPreExecute();
      	worker.syncInBackground();
      	worker.finishSync(null);
    }

    public class SyncWorker extends AsyncTask<Void, Void, Void> {

        private UploadFileResultContent uploadResult=null;
	    private CreateTaskResult createResult=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
        	return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
        	finishSync(result);
	  	}

        protected Void syncInBackground(Void... params){
        	if(userProfile==null)
        	{
        	    return null;
        	}
          String fileUrl="";
          for(GroupFileContent file:fileContents)
          {
             // Entries that are already http URLs are on the server and are skipped. Only local
             // paths are uploaded.
             if(!CommonUtils.isHttpUrl(file.getFile_url()))
             {
                uploadResult=ServerApi.uploadFile(file.getType(), file.getFile_url(), (Handler) null);
                // An upload counts as successful only with result "TRUE" and a data payload.
                if(uploadResult!=null && uploadResult.getResult().equals("TRUE") && uploadResult.getData()!=null)
                {
                  // The old path must be captured first, because replaceFileUrl rewrites this same
                  // entry's URL, and saveFileByType still needs the local path.
                  fileUrl=file.getFile_url();
                  replaceFileUrl(fileUrl,uploadResult.getData().getUrl());
                	
                	saveFileByType(file.getType(),fileUrl,uploadResult.getData().getUrl());
	                
                	// Voice uploads are not registered through addFile. Only pictures and
                	// documents are.
                	if(file.getType().equals("pic") || file.getType().equals("files")){
                		UploadFileContent addFileResult=null;
                		// For source "from_group_id" the file is registered with an empty group
                		// id. Otherwise the job's from_group_id is sent.
                		if(sourceType.equals("from_group_id")){
        			    	addFileResult=ServerApi.addFile(userProfile.getId(),userProfile.getToken(), uploadResult.getData().getUrl(),
            						uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(),
            						false, "",true,file.getType(),file.getTitle());
                		}
                		else
                		{
    			    	   	    addFileResult=ServerApi.addFile(userProfile.getId(),userProfile.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(),
                                    uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, jobDetail.getFrom_group_id(),true, file.getType(),file.getTitle());
                		}
	              		//如果是文件，就需要添加文件id
	              		if(file.getType().equals("files")){
	              			// Documents need the server file id, which joinFileIds sends with the
	              			// task. Without it the document is removed from the job and the sync
	              			// is marked failed.
	              			if(CommonUtils.checkResponseSuccess(addFileResult,null,false)){
	              				file.setId(addFileResult.getData().getId());
	              			}
	              			else
	              			{
	              				// The entry's URL was already replaced, and the job holds the same
	              				// object, so removeFile matches it by the new URL.
	              				removeFile(file);
	              				uploadSucceeded=false;
	              			}
	              		} 
                	}
                }
                else
                {
                  removeFile(file);
                  uploadSucceeded=false;
                }
              }
          }
          
          // An empty file list leaves uploadSucceeded true, so creation depends only on every
          // upload succeeding.
          if(fileContents.isEmpty() || uploadSucceeded){
            // This local groupId shadows the field, and the field is read through
            // TaskUploadTask.this.
            String groupId="";
            String objectId="";
            if(TaskUploadTask.this.groupId.equals("")){
              groupId=jobDetail.getFrom_group_id();
              // For customer-sourced tasks, the customer id is sent in the group slot.
              if(sourceType.equals("customer_id")){
                groupId=jobDetail.getCustomer_id();
              }
              objectId="";
              // Top-level creation sends the subtasks inline as JSON, with an empty objectId.
              createResult=ServerApi.createTask(userProfile.getId(),userProfile.getToken(), objectId, jobDetail.getContent(),
              	  jobDetail.getContent_rich(), joinResources(jobDetail), joinResourceLengths(jobDetail),
                joinFileIds(jobDetail),sourceType,groupId,"",
                joinUserIds(jobDetail.getOwners()),joinFollowerIds(jobDetail.getFollowers()),
                jobDetail.getEnd_date(),jobDetail.getStart_date(),jobDetail.getSchedule_duration(),jobDetail.getLevel(),
                  jobDetail.getProject_id(),jobDetail.getVisible(),jobDetail.getNotice_set(),jobDetail.getCycle_type(),
                jobDetail.getCycle_end(),toSubtaskJson(),jobDetail.getWorkplan_id());
            }
            else
            {
              // Subtask creation uses the parent job id as objectId and also sends parentTaskId.
              objectId=TaskUploadTask.this.groupId;
              createResult=ServerApi.createSubtask(userProfile.getId(),userProfile.getToken(), objectId, jobDetail.getContent(),
                  jobDetail.getContent_rich(), joinResources(jobDetail), joinResourceLengths(jobDetail),joinFileIds(jobDetail),jobDetail.getFrom_group_id(),
                   joinUserIds(jobDetail.getOwners()),joinFollowerIds(jobDetail.getFollowers()),
                  jobDetail.getEnd_date(),jobDetail.getStart_date(),jobDetail.getSchedule_duration(),jobDetail.getLevel(),
                  jobDetail.getNotice_set(),parentTaskId,jobDetail.getVisible());
            }
            
          }
	          return null;
      		}

        /**
         * onFinish fires before the outcome is dispatched, so listeners should not expect the
         * saved job when it runs.
         */
        protected void finishSync(Void result){
        	super.onPostExecute(result);
            if (listener != null) {
                listener.onFinish();
            }
		 		if(CommonUtils.checkResponseSuccess(createResult,null,false)){
              // finishSync has no local shadow, so this is the field. For a new top-level task,
              // the returned subtasks' ids become its subtask order, for example [s1, s2].
              if(groupId.equals("")) {
                  if(createResult.getData().getSubtasks()!=null && !createResult.getData().getSubtasks().isEmpty()) {
                      ArrayList<String> orderIds = new ArrayList<String>();
                      for (JobDetailContent sub : createResult.getData().getSubtasks()) {
                          orderIds.add(sub.getId());
                      }
                      createResult.getData().setSubtasks_order(orderIds);
                  }
              }
              else{
                // For a subtask, the new id is appended to the cached parent's order and saved
                // back. If the parent is not cached, nothing is updated.
                JobItemContent jobItemContent=ChatDataManager.getInstance().findJobById(groupId);
                if(jobItemContent!=null){
                  if(jobItemContent.getSubtasks_order()==null){
                    jobItemContent.setSubtasks_order(new ArrayList<String>());
                  }
                  jobItemContent.getSubtasks_order().add(createResult.getData().getId());
                  ChatDataManager.getInstance().addOrUpdateJob(jobItemContent);
                }
              }

          	  Message msg = new Message();
          	  msg.obj =this.createResult.getData();
          	  msg.what = MSG_SUCCESS;
          	  handleMessage(msg);
          	  if(!silentMode){
          	  	  // Silent syncs skip the global reload flag. Only the listener learns of the new
          	  	  // job.
          	  	  AppConstants.jobsNeedReload=true;
			      }
		 		}else{
		     		Message msg = new Message();
		   			msg.what = MSG_FAILURE;
		     		handleMessage(msg);
		 		}
		 		
	  	}
    }

    /**
     * Joins with "|", adding a separator only once the builder is non-empty. ["a", "b"] gives
     * "a|b", and null gives "".
     */
    private String joinResources(JobDetailContent job){
        if(job.getResource()==null){
            return "";
        }
        StringBuilder userResult = new StringBuilder();
        for (String resource : job.getResource()) {
            if (!userResult.toString().equals(""))
                userResult.append("|");
            userResult.append(resource);
        }
        return userResult.toString();
    }

    /**
     * Joins the server ids set during upload, so it must run after syncInBackground has uploaded
     * documents.
     */
    private String joinFileIds(JobDetailContent job){
      StringBuilder userResult=new StringBuilder("");
      if(job.getFiles()!=null){
        for (GroupFileContent file : job.getFiles()) {
          if (!userResult.toString().equals(""))
            userResult.append("|");
          userResult.append(file.getId());
        }
      }
      return userResult.toString();
    }

    private String joinResourceLengths(JobDetailContent job){
      if(job.getResource_length()==null){
          return "";
      }
      StringBuilder userResult = new StringBuilder();
      for (String result : job.getResource_length()) {
          if (!userResult.toString().equals(""))
              userResult.append("|");
          userResult.append(result);
      }
      return userResult.toString();
    }

	/**
	 * Places a "|" after each item whose first index is not the last position. [u1, u2] gives
	 * "u1|u2".
	 */
	private String joinUserIds(ArrayList<GroupUser> users) {
		if (users == null || users.isEmpty())
			return "";
		StringBuilder userResult = new StringBuilder();
		for (GroupUser user : users) {
			userResult.append(user.getUser_id());
			if (users.indexOf(user) < users.size() - 1) {
				userResult.append("|");
			}
		}
		return userResult.toString();
	}

	/**
	 * Used only for subtasks. The top-level notice set is passed to createTask unchanged.
	 */
	private String joinNoticeSet(ArrayList<String> sets) {
		if (sets == null || sets.isEmpty())
			return "";
		StringBuilder userResult = new StringBuilder();
		for (String set : sets) {
			userResult.append(set);
			if (sets.indexOf(set) < sets.size() - 1) {
				userResult.append("|");
			}
		}
		return userResult.toString();
	}

    private String joinFollowerIds(ArrayList<String> followers) {
        if (followers == null || followers.isEmpty())
            return "";
        StringBuilder userResult = new StringBuilder();
        for (String follower : followers) {
            userResult.append(follower);
            if (followers.indexOf(follower) < followers.size() - 1) {
                userResult.append("|");
            }
        }
        return userResult.toString();
    }

  /**
   * Flattens each direct subtask into a lite object with pipe-joined lists and serializes them
   * with fastjson. No subtasks gives "[]".
   */
  private String toSubtaskJson(){
    ArrayList<SubTaskLiteContent> subtasks=new ArrayList<>();
    if(jobDetail.getSubtasks()!=null) {
      for (JobDetailContent job : jobDetail.getSubtasks()) {
        SubTaskLiteContent subtask=new SubTaskLiteContent();
        subtask.setEnd_date(job.getEnd_date());
        subtask.setStart_date(job.getStart_date());
        subtask.setContent(job.getContent());
        subtask.setContent_rich(job.getContent_rich());
        subtask.setFile_id(joinFileIds(job));
        subtask.setOwner_user_ids(joinUserIds(job.getOwners()));
        subtask.setFollower_user_ids(joinFollowerIds(job.getFollowers()));
        subtask.setResource(joinResources(job));
        subtask.setLevel(job.getLevel());
        subtask.setResource_length(joinResourceLengths(job));
        subtask.setNotice_set(joinNoticeSet(job.getNotice_set()));
        subtask.setCustomer_id(job.getCustomer_id());
        subtasks.add(subtask);
      }
    }
    return JSON.toJSONString(subtasks);
  }

  /**
   * Matches by URL and removes at most one entry per list. The break right after each remove ends
   * the for-each before the changed list is iterated again.
   */
  private void removeFile(GroupFileContent file)
  {
      if(this.jobDetail.getFiles()!=null)
      {
          for(GroupFileContent groupFile:this.jobDetail.getFiles())
          {
              if(groupFile.getFile_url().equals(file.getFile_url()))
              {
                  this.jobDetail.getFiles().remove(groupFile);
                  break;
              }
          }
      }
      if(this.jobDetail.getResource()!=null)
      {
          for(String fileUrl:this.jobDetail.getResource())
          {
              if(fileUrl.equals(file.getFile_url()))
              {
                  this.jobDetail.getResource().remove(fileUrl);
                  break;
              }
          }
      }
      if(this.jobDetail.getSubtasks()!=null)
      {
          for(JobDetailContent job:this.jobDetail.getSubtasks())
          {
              if(job.getFiles()!=null)
              {
                  for(GroupFileContent groupFile:job.getFiles())
                  {
                      if(groupFile.getFile_url().equals(file.getFile_url()))
                      {
                          job.getFiles().remove(groupFile);
                          break;
                      }
                  }
              }
              if(job.getResource()!=null)
              {
                  for(String fileUrl:job.getResource())
                  {
                      if(fileUrl.equals(file.getFile_url()))
                      {
                          job.getResource().remove(fileUrl);
                          break;
                      }
                  }
              }
          }
         
      }
  }
  
  /**
   * set() replaces elements without changing the list size, so iterating while replacing is
   * allowed. Document entries need no list walk, because fileContents shares their objects.
   */
  private void replaceFileUrl(String oldUrl,String newUrl)
  {
    for(GroupFileContent groupFile:fileContents)
    {
        if(groupFile.getFile_url().equals(oldUrl))
        {
        	groupFile.setFile_url(newUrl);
        }
    }
    if(this.jobDetail.getResource()!=null)
    {
        for(String fileUrl:this.jobDetail.getResource())
        {
            if(fileUrl.equals(oldUrl))
            {
                int index=this.jobDetail.getResource().indexOf(fileUrl);
                this.jobDetail.getResource().set(index,newUrl);
            }
        }
    }
    if(this.jobDetail.getSubtasks()!=null)
    {
        for(JobDetailContent job:this.jobDetail.getSubtasks())
        {
            if(job.getResource()!=null)
            {
                for(String fileUrl:job.getResource())
                {
                    if(fileUrl.equals(oldUrl))
                    {
                        int index=job.getResource().indexOf(fileUrl);
                        job.getResource().set(index,newUrl);
                    }
                }
            }
        }
       
    }
  }
  
  /**
   * Pictures and voice clips are moved to the cache path derived from their new URL. Documents are
   * copied, so the user's original stays in place.
   */
  private void saveFileByType(String fileType,String oldUrl,String newUrl)
  {
      if(fileType.equals("pic")){
          CommonUtils.renameFile(oldUrl, CommonUtils.toRelativeLinkPath(newUrl));
      }
      else if(fileType.equals("voice"))
      {
          CommonUtils.renameFile(oldUrl, CommonUtils.buildDownloadPath(newUrl));
      }
      else if(fileType.equals("files"))
      {
          CommonUtils.copyFile(oldUrl, CommonUtils.buildFallbackCachePath(newUrl));
      }
  }
    
	/**
	 * The message codes that handleMessage maps to onJobSaved or onFailure.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAILURE = 0;
}
