/*
 * Uploads task changes made while offline, with at most one background sync run at a time, held in
 * the static instance. onlineTasks is the queue of locally created tasks and offlineTasks the
 * queue of completions; both start from lists persisted in ChatDataManager. addTask and
 * completeTask either append to the running instance under the class lock, or append to the
 * persisted lists and start a run when the network is up. A run makes at least three passes over
 * copies of both queues, creations first, writes what is left back to storage and then clears
 * instance; successful uploads refresh the cached task detail and notify the top activity.
 */
package com.smart.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.smart.base.CreateAndModifyTask.FileContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TaskSyncTask extends AsyncTask{

	public static TaskSyncTask instance = null;

	/**
	 * Set when any upload succeeds; decides whether onSyncFinished broadcasts.
	 */
	private boolean dirty = false;
	private boolean delayStart = false;
	/**
	 * Set under the class lock once the queues are written back; after that, addTask stops feeding
	 * this instance.
	 */
	private boolean finished = false;

	/**
	 * Set by addTask during a run so the loop makes another pass for the new entry.
	 */
	protected boolean needsRerun = false;
	
	protected List<JobDetailContent> onlineTasks = null;
	
	protected List<JobDetailContent> offlineTasks = null;
	
	/**
	 * Built without a looper argument, so it posts to the thread that constructed this instance.
	 * It forwards each upload result to the top activity, and for a task that was created but not
	 * completed it shows an undo toast with the server id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(GroupsBaseActivity.topActivity != null){
				GroupsBaseActivity.topActivity.onBroadcastEvent(0, msg.obj);
			}
			
			if(msg.obj instanceof HashMap)
			{
				HashMap<String,String> map = (HashMap<String,String>)msg.obj;
				String bComplete = map.get("bComplete");
				String onlineTaskId = map.get("onlineTaskId");
				if(bComplete.equals("0"))
					CommonUtils.showUndoToast(onlineTaskId);
				
			}

		}
	};


	private TaskSyncTask(boolean delay) {
		super();
		// onlineTasks starts as the persisted creations and offlineTasks as the persisted
		// completions.
		onlineTasks = ChatDataManager.getInstance().getOfflineCreateTasks();
		offlineTasks = ChatDataManager.getInstance().getOfflineCompleteTasks();
		
		delayStart = delay;
	}

	/**
	 * Caches the task detail first, so it can be read before upload. Under the lock, a live
	 * unfinished run takes the task and is flagged to rerun; otherwise the task goes into the
	 * persisted creation list. If an instance still exists but has finished, startSync has no
	 * effect, so the task waits in storage for the next run.
	 */
	public static void addTask(Context ctx, JobDetailContent task) {
		//先缓存到本地
		cacheTask(task);
		
		synchronized (TaskSyncTask.class) {
		if (instance != null && !instance.finished) {
			instance.onlineTasks.add(task);
			// 如果正在同步(最后的修改可能抓取不到),开始下一轮
			instance.needsRerun = true;
		}
		else
		{
			List<JobDetailContent> temp_jobs = ChatDataManager.getInstance().getOfflineCreateTasks();
			temp_jobs.add(task);
			ChatDataManager.getInstance().setOfflineCreateTasks(temp_jobs);//先放到offline里面，保存到本地，如果上传成功，再从对应的地方摘下，上传失败，至少本地有了
			
			if (CommonUtils.isNetworkConnected(ctx))
				startSync(false);
		}
		}
	}


	/**
	 * Removes and returns the first entry with the given id, or null. Removing through the list is
	 * allowed here only because the loop breaks at once, before the iterator is used again.
	 */
	private static JobDetailContent removeById(List<JobDetailContent> jobsList, String id)
	{
		JobDetailContent content = null;
		if (jobsList != null)
		{
			Iterator<JobDetailContent> it = jobsList.iterator();
			while (it.hasNext()) {
				JobDetailContent detailContent = it.next();
				if (detailContent.getId().equals(id)) {
					content = detailContent;
					jobsList.remove(detailContent);
					break;
				}
			}
		}
		return content;
	}

	/**
	 * Ids starting with "offline" belong to tasks created locally and not yet uploaded; their
	 * completion must carry the full task so the run can create it first.
	 */
	public static void completeTask(Context ctx, String taskId, String desc, String templet)
	{	
		UserProfile user = UserSession.getCurrentUser();
		if (user != null)
		{
			JobDetailContent job = new JobDetailContent();
			job.setId(taskId);
			job.setComplete_desc(desc);
			job.setComplete_templet_info(templet);
			
			//优先写入同步队列
			if (instance != null) 
			{
				// With a run live, an offline-created task moves from the creation queue into the
				// completion queue with its description; any other task enters as an id-only
				// completion record.
				synchronized (TaskSyncTask.class) {
				if (taskId.startsWith("offline"))//针对离线新建的标签直接完成做的特殊处理，先放到offlineTasks里面，等待主动上传时，再替换对应的字段
					instance.updateOfflineDesc(taskId, desc);
				else//在线标签，直接放到offlineTasks里面
					instance.offlineTasks.add(job);
				}
				
				ChatDataManager.getInstance().removeJobItem(taskId);
			}
		    else
		    {
		    	List<JobDetailContent> temp_jobs = ChatDataManager.getInstance().getOfflineCompleteTasks();
		    	
		    	// 用于异常情况下缓存离线修改
		    	JobDetailContent jobContent = null;
				// Without a run, the full offline task is taken from ChatDataManager and dropped
				// from the persisted creation list, so it is uploaded once, as a create followed
				// by a complete.
				if (taskId.startsWith("offline")) {
					jobContent = (JobDetailContent) ChatDataManager.getInstance().removeJobItem(taskId);
					List<JobDetailContent> createJobs = ChatDataManager.getInstance().getOfflineCreateTasks();
					removeById(createJobs, taskId);
					ChatDataManager.getInstance().setOfflineCreateTasks(createJobs);
				}
				else
					ChatDataManager.getInstance().removeJobItem(taskId);
		    	
		    	// When no stored job came back, the id-only record is queued instead.
		    	if (jobContent != null) {
		    		jobContent.setComplete_desc(desc);
		    		temp_jobs.add(jobContent);
		    	}
		    	else
		    		temp_jobs.add(job);
		    	
		    	ChatDataManager.getInstance().setOfflineCompleteTasks(temp_jobs);// 先放到offline里面，保存到本地，如果上传成功，再从对应的地方摘下，上传失败，至少本地有了
		    	
		    	if (CommonUtils.isNetworkConnected(ctx))
		    		startSync(false);
		    }

			// 离线完成先修改本地缓存
			String jsonCache = ChatDataManager.getInstance().getCacheValue(buildTaskUrl(taskId));
			if(jsonCache != null){
				JobDetailResultContent cache = ServerApi.parseContent(jsonCache, JobDetailResultContent.class);
				JobDetailContent job2 = cache.getData();
				if(job2 != null){
					GroupUser owner = job2.findOwner(user.getId());
					if(owner != null){
						owner.setStatu("5-complete");
					}
					cacheTask(job2);
				}
			}
		}
	}
	
	/**
	 * Stores the task wrapped as a successful detail result, serialized with
	 * CommonUtils.NonEmptyValueFilter, under the key buildTaskUrl gives; without a signed-in user
	 * nothing is stored.
	 */
	public static void cacheTask(JobDetailContent what){
		UserProfile user = UserSession.getCurrentUser();
		if(user != null){
			JobDetailResultContent result = new JobDetailResultContent();
			result.setData(what);
			result.setResult("TRUE");
			
			ChatDataManager.getInstance().saveCacheValue(buildTaskUrl(what.getId()), 
					JSON.toJSONString(result, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]));
		}
	}

	/**
	 * Returns an empty string when no user is signed in.
	 */
	public static String buildTaskUrl(String taskId){
		UserProfile user = UserSession.getCurrentUser();
		StringBuilder builder = new StringBuilder();
		if(user != null){
			// Full URL, the key under which HttpClientUtil keeps the fetched detail.
			builder.append(ServerApi.getEncryptGroupsUrl()).append("services/rest/task/newGetTaskByTaskId/jsongzip?");
			builder.append("user_id=").append(ServerApi.getUserId());
			//token
			builder.append("&token=").append(ServerApi.getToken());
			builder.append("&task_id=").append(taskId);
		}
		return builder.toString();
		
	}
	
	/**
	 * Starts a run only when none is held; otherwise the call has no effect.
	 */
	public static void startSync(boolean delay) {
		if (instance == null) {
			instance = new TaskSyncTask(delay);
			//封装的线程池跑底层异步任务
			instance.executeOnExecutor(BaseRequest.executor, new Void[0]);
		}
	}

	/**
	 * Called under the class lock from completeTask; a task not found in the creation queue leaves
	 * both queues unchanged.
	 */
	protected void updateOfflineDesc(String taskId, String desc){
		JobDetailContent content = removeById(onlineTasks, taskId);
		if (content != null) {
			content.setComplete_desc(desc);
			offlineTasks.add(content);
		}
	}

	/**
	 * With delayStart set, the run waits 3s before the first pass. Each pass iterates over copies,
	 * so addTask and completeTask can append to the live queues meanwhile; successful uploads
	 * remove entries from the live queues, not from the copies.
	 */
	protected Void syncPending(Void... params) {
		
		//如果是离线新建,在发出同步(离线编辑,完成)消息之后3s再启动
		if(delayStart){
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// counter gives at least three passes: 3, 2, 1, then out at 0. A pass that ends with
		// needsRerun true adds another.
		int counter = 3;
		do {
			List<JobDetailContent> onlineTasksTemp = new ArrayList<JobDetailContent>(onlineTasks);
			Iterator<JobDetailContent> it = onlineTasksTemp.iterator();
			while (it.hasNext()) {
                // Losing the network ends this queue's pass; the remaining entries stay queued for
                // later passes or for storage.
                if (!CommonUtils.isNetworkConnected(IKanApplication.appContext))
					break;
				JobDetailContent task = it.next();
				boolean finish = false;			
				uploadTask(task, it, finish);
			}
			// Cleared after the creation pass, so a task added during that pass relies on the
			// remaining counted passes; only one added later forces an extra pass.
			needsRerun = false;
			//对于离线完成的任务请求队列
			List<JobDetailContent> offlineTasksTemp;
			synchronized (TaskSyncTask.class) {
				offlineTasksTemp = new ArrayList<JobDetailContent>(offlineTasks);
			}
			Iterator<JobDetailContent> offline_complete_task = offlineTasksTemp.iterator();
			while (offline_complete_task.hasNext()) {
                if (!CommonUtils.isNetworkConnected(IKanApplication.appContext))
					break;
				JobDetailContent task = offline_complete_task.next();
				
				// A completion for a task never uploaded is sent as a create with bComplete true;
				// the completion then follows inside its save callback.
				if (task.getId().startsWith("offline"))//offline场景下，新建之后直接完成的任务先上传新建再完成
					uploadTask(task, offline_complete_task, true);
				else//online场景调用下面的完成任务接口
					uploadCompletion(task.getId(), task.getComplete_desc(), task.getComplete_templet_info(), offline_complete_task);
			}
			
			counter--;
		} while (needsRerun || counter > 0);
		
		// 遍历结束之后覆盖一次缓存
		synchronized (TaskSyncTask.class) {
			ChatDataManager.getInstance().setOfflineCreateTasks(onlineTasks);
			ChatDataManager.getInstance().setOfflineCompleteTasks(offlineTasks);
			finished = true;
		}

		return null;
	}


	//上传完成标签
	private void uploadCompletion(final String taskId, final String desc, final String templet, final Iterator it) {
		UserProfile user = UserSession.getCurrentUser();
		if (user != null)
		{
			GroupUser groupUser = new GroupUser();
			groupUser.setUser_id(user.getId());
			groupUser.setAvatar(user.getAvatar());
			groupUser.setNickname(user.getNickname());

			AsyncSubmitTask submit = new AsyncSubmitTask(null,
						"5-complete", 
						groupUser, 
						desc, 
						taskId,
						templet,
						new AsyncSubmitTask.SubmitCallback() {
							@Override
							public void onStart() {
							}
		
							@Override
							public void onResult(GroupUser result, boolean valid) {
								if (valid) {
									synchronized (TaskSyncTask.class) {
										removeById(offlineTasks, taskId);//成功的时候从队列中删除
									}
									dirty = true;//成功的时候修改状态变量，最终回调上层UI变更部分管理
								}
							}
						});
			submit.onPreExecute();
			submit.doInBackground();
			submit.onPostExecute(null);
		}
	}


	//上传新建标签
	private void uploadTask(final JobDetailContent task, final Iterator it, final boolean bComplete) {
		UserProfile user = UserSession.getCurrentUser();
		if (user != null) {
			String sourceType = "";
			String sid = "";
			if(!task.getFrom_group_id().equals("")){
				sid = task.getFrom_group_id();
				sourceType = "from_group_id";
			}
			else if(!task.getP2p_another_uid().equals("")){
				sid = task.getP2p_another_uid();
				sourceType = "another_user_id";
			}
			else if(!task.getCustomer_id().equals("")){
				sid = task.getCustomer_id();
				sourceType = "customer_id";
			}

			List<String> existingSubTask = new ArrayList<String>();
			if(task.getSubtasks() != null){
				for(int i = 0;i < task.getSubtasks().size();++i)
					existingSubTask.add(task.getSubtasks().get(i).getContent());
			}

			
			List<String> ownerList = new ArrayList<String>();
			if(task.getOwners() != null){
				for(GroupUser u:task.getOwners()){
					ownerList.add(u.getUser_id());
				}
			}

			List<FileContent> filesList = new ArrayList<CreateAndModifyTask.FileContent>();
			if(task.getResource() != null){
				for(int i = 0;i < task.getResource().size();++i)
					filesList.add(new FileContent(task.getResource().get(i), task.getResource_length().get(i)));
			}


			if(task.getFiles() != null){
				for(GroupFileContent file:task.getFiles()){
					FileContent temp = new FileContent(file.getFile_url(), "0");
					temp.setType(file.getType());
					temp.setTitle(file.getTitle());
					filesList.add(temp);
				}
					
			}

			new TaskUploadTask(task, sourceType, new TaskUploadTask.SyncListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onFinish() {
				}
				
				@Override
				public void onJobSaved(JobItemContent remoteJob) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("offlineTaskId", task.getId());
					map.put("onlineTaskId", remoteJob.getId());
					task.setId(remoteJob.getId());
					// For a create-then-complete, the completion goes out now with the server id.
					// Otherwise the task leaves the creation queue and the server copy is stored
					// in ChatDataManager.
					if (bComplete) {
						// 新标签同步完成，掉完成接口
						uploadCompletion(task.getId(), task.getComplete_desc(), task.getComplete_templet_info(), it);
						map.put("bComplete", "1");
					} else {
						Log.i("AlarmService", "onModifySuccess " + map.get("offlineTaskId") + " "
								+ map.get("onlineTaskId") + " " + task.getContent());
						removeById(onlineTasks, task.getId());
						ChatDataManager.getInstance().addOrUpdateJob(remoteJob);
						map.put("bComplete", "0");
					}

					//处理成功后修改本地缓存
					cacheTask(task);
					
					dirty = true;
					// The result map goes through the handler, so the activity call and the toast
					// run on the handler's thread rather than this worker.
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = map;
					handler.sendMessage(msg);
				}

				@Override
				public void onFailure() {
					
				}
			}, true).executeSync();
			
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		return syncPending((Void[])params);
	}


	@Override
	protected void onPostExecute(Object result) {
		
		onSyncFinished((Void)result);
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}


	/**
	 * Clearing instance lets the next startSync create a new run. Only when something was uploaded
	 * does it set AppConstants.syncCompleted and send the top activity a null event.
	 */
	protected void onSyncFinished(Void result) {
		instance = null;
		super.onPostExecute(result);
		
		if (dirty) {
			AppConstants.syncCompleted = true;//底层同步结束,通知上层处理
			
			//不用msg.obj包装参数
			if(GroupsBaseActivity.topActivity != null){
				GroupsBaseActivity.topActivity.onBroadcastEvent(0, null);
			}
		}
	}
}
