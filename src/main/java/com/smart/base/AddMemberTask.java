/*
 * Collects users to add to one group as "userid|nickname|dept_group_id" strings, then sends them
 * in one background request and reports the outcome to a listener. Callers queue entries with
 * addMember and then call submit. The inner AsyncTask shows a non-cancelable progress dialog and
 * posts the JSON array of entries with the current user's id and token. Back on the UI thread it
 * does one of three things: it turns the returned items into GroupUser objects added to their
 * cached groups, it shows the member-limit dialog for error code 60042, or it hands failureItem
 * back to the listener.
 */
package com.smart.base;

import com.smart.request.BaseRequest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.smart.content.AddMemberResultContent;
import com.smart.content.AddMemberResultContent.AddMemberItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class AddMemberTask {

	private Activity activity = null; 
	private String groupId = ""; 
	private ArrayList<String> members = new ArrayList<String>(); // String 的格式为：userid|nickname|dept_group_id
	/**
	 * Opaque value passed back unchanged to onFailure; this class never reads it.
	 */
	private Object failureItem; 
	private AddMemberListener listener = null; 

	public AddMemberTask(Activity activity_, String groupId_, Object failureItem_, AddMemberListener listener_){
		this.activity = activity_; 
		this.groupId = groupId_; 
		this.failureItem = failureItem_; 
		this.listener = listener_; 
	}

	public interface AddMemberListener{
		public void onSuccess(Object result); 
		public void onFailure(Object failureItem); 
	}

	public void addMember(String userId, String nickname, String departmentId){
		// departmentId must not be null. An empty id falls back to the current group's
		// no-department group id; with no current group the empty id is kept, giving for example
		// "u1|Ann|".
		if(departmentId.equals("")){
			GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo(); 
			if(groupInfo!=null){
				departmentId = groupInfo.getNoDepartment().getGroup_id(); 
			}
		}
		// Example: "u1", "Ann", "g7" becomes "u1|Ann|g7".
		String item = userId+"|"+nickname+"|"+departmentId; 
		members.add(item); 
	}

	public void submit(){
		// An empty queue sends nothing, so the listener then receives no callback at all.
		if(!members.isEmpty()){
			(new AddMemberAsyncTask()).executeOnExecutor(BaseRequest.executor);
		}
	}

	public void setListener(AddMemberListener listener) {
		this.listener = listener;
	}

	public AddMemberListener getListener() {
		return listener;
	}
	
	
	/**
	 * Each returned item is added with role 0 to the cached GroupInfo for its group id and
	 * collected into the result. Items whose group is not cached are skipped, and a null list
	 * gives an empty result.
	 */
	public ArrayList<GroupUser> toGroupUsers(ArrayList<AddMemberItemContent> items){
		ArrayList<GroupUser> result = new ArrayList<GroupUser>(); 
		if(items!=null){
			for (AddMemberItemContent addMemberItemContent : items) {
				GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(addMemberItemContent.getGroup_id()); 
				if(groupInfo!=null){
					GroupUser user = new GroupUser(); 
					user.setUser_id(addMemberItemContent.getUser_id());
					user.setNickname(addMemberItemContent.getNickname());
					user.setAvatar(addMemberItemContent.getAvatar());
					user.setUser_role(0);
					groupInfo.addGroupUser(user);
					result.add(user); 
				}
			}
		}
		return result; 
	}

	public class AddMemberAsyncTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog = null;
		/**
		 * Written on the background thread and read in onAddMembersResult; it stays null when no
		 * user is logged in.
		 */
		private AddMemberResultContent result; 

		@Override
		protected Void doInBackground(Void... params) {
			return addMembersInBackground(params);
		}

		@Override
		protected void onPostExecute(Void  result) {
			onAddMembersResult(result);
		}

		protected Void addMembersInBackground(Void... params){ 

			UserProfile userProfile = UserSession.getCurrentUser();	
			if(userProfile!=null){ 	
				 // members is serialised as a JSON array of the pipe-joined strings.
				 result = ServerApi.createGroupMembers(userProfile.getId(), userProfile.getToken(), JSON.toJSONString(members), groupId); 
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(activity, "提交中..."); 
			progressDialog.setCancelable(false);
			progressDialog.show(); 
		}

		protected void onAddMembersResult(Void a){

			super.onPostExecute(a);

			// The dialog is closed before any branch, so it goes away whatever the outcome.
			progressDialog.cancel(); 

			if(CommonUtils.checkResponseSuccess(result,activity,false)){	
				// With no listener, success is silent, including the toast.
				if(listener!=null){
					listener.onSuccess(toGroupUsers(result.getData()));
					CommonUtils.showToast("添加成员成功", 10);
				}
			}else{ 
				
				// Error code 60042 shows the member-limit dialog instead of calling onFailure, so
				// the listener hears nothing in that case.
				if(result!=null && result.getErrorcode().equals("60042")){
					CommonUtils.showMemberLimitDialog(activity);
				}else if(listener!=null){
					listener.onFailure(failureItem); 
					CommonUtils.showToast("添加成员失败", 10);
				}
			}
		}
	}
}
