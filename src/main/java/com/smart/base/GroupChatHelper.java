/*
 * Routes users into chats by forwarding a file or text to a group, opening a one-to-one chat, or
 * reusing or creating a temporary group. Most entry points first look for a known group whose
 * members match exactly through findExistingGroup, and start CreateGroupTask on
 * BaseRequest.executor only when none matches; createGroup uses AddMembersTask instead. Both tasks
 * show a non-cancelable progress dialog and call ServerApi in the background. Back on the UI
 * thread they close the dialog, finish the calling activity, store the returned group in
 * ChatDataManager and open its chat. Member lists travel to the server as user ids joined by a
 * pipe.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.content.CreateGroupContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupChatHelper {
	/**
	 * If the current user already belongs to the group, its chat opens directly. Otherwise the
	 * group's members plus the current user form the wanted set: a cached group with exactly that
	 * set is opened, or a new group is created carrying the file. Nothing happens when the group
	 * id is not found in ChatDataManager.
	 */
	public static void forwardFileToGroup(Activity activity, String groupId, GroupFileContent file)
	{
		ArrayList members= new ArrayList();
		UserProfile currentUser = UserSession.getCurrentUser();
		GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId);
		if (group != null)
		{
			if (group.getUser(currentUser.getId()) == null)
			{
				if (group.getGroup_users() != null)
					members.addAll(group.getGroup_users());
				GroupUser user = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
				if (user != null)
					members.add(user);
				group = findExistingGroup(members);
			}
			if (group != null)
			{
				ActivityNavigator.startChat(activity, group.getGroup_id(), group.getGroup_name(), file,"");
				return;
			}
			new CreateGroupTask(activity,joinUserIds(members),joinNicknames(members),file,"").executeOnExecutor(BaseRequest.executor, new Void[0]);
		}	
		
	}
	/**
	 * Follows the same flow as forwardFileToGroup, passing text to the opened chat or new group
	 * instead of a file.
	 */
	public static void forwardTextToGroup(Activity activity, String groupId,String text)
	{
		ArrayList members= new ArrayList();
		UserProfile currentUser = UserSession.getCurrentUser();
		GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId);
		if (group != null)
		{
			if (group.getUser(currentUser.getId()) == null)
			{
				if (group.getGroup_users() != null)
					members.addAll(group.getGroup_users());
				GroupUser user = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
				if (user != null)
					members.add(user);
				group = findExistingGroup(members);
			}
			if (group != null)
			{
				ActivityNavigator.startChat(activity, group.getGroup_id(), group.getGroup_name(),(GroupFileContent)null,text);
				return;
			}
			new CreateGroupTask(activity,joinUserIds(members),joinNicknames(members),null,text).executeOnExecutor(BaseRequest.executor, new Void[0]);

		}	
		
	}
	/**
	 * Acts only on a list of exactly two users. The entry that is not the current user is the
	 * peer, and the private chat id is ssl_ followed by that user's id; for example, users [A, me]
	 * open ssl_A. Lists of any other size do nothing.
	 */
	public static void openPeerChat(Activity activity, ArrayList<GroupUser> users)
	{
		UserProfile currentUser = UserSession.getCurrentUser();
		if ((users != null) && (users.size() == 2)){
			GroupUser user = (users.get(0)).getUser_id().equals(currentUser.getId())?users.get(1):users.get(0);
			ActivityNavigator.startPrivateChat(activity,"ssl_"+user.getUser_id()); 			
		}
	}
	/**
	 * Two users open a direct chat with the other one. Any other size reuses a group with exactly
	 * these members or creates one. A null list only finishes the activity. When a group must be
	 * created, the activity is finished by CreateGroupTask after the server answers, not here.
	 */
	public static void openChat(Activity activity, ArrayList<GroupUser> users)
	{
		ArrayList members = new ArrayList();
		UserProfile currentUser = UserSession.getCurrentUser();
		if (users != null)
		 {
		   if (users.size() == 2)
		   {
		    GroupUser user = users.get(0).getUser_id().equals(currentUser.getId()) ? users.get(1) : users.get(0);
		    ActivityNavigator.startUserChat(activity,user.getUser_id(), user.getNickname(), user.getAvatar(),(GroupFileContent)null,"");
		    activity.finish();
		   }
		   else
		   {
			    members.addAll(users);
			    GroupInfo group = findExistingGroup(members);
			    if (group != null)
			    {
			     ActivityNavigator.startChat(activity, group.getGroup_id(), group.getGroup_name(),(GroupFileContent)null,"");
			     activity.finish();
			    }
			    else
			    {
			     new CreateGroupTask(activity,joinUserIds(members),joinNicknames(members),null,"").executeOnExecutor(BaseRequest.executor, new Void[0]);
			    }
		   }
		 }
		 else
		 {
		  activity.finish();
		 }
		
	}
	/**
	 * With two users a direct chat opens as in openChat. Otherwise AddMembersTask replaces the
	 * members of the group whose id arrives in description. A null list only finishes the
	 * activity.
	 */
	public static void createGroup(GroupsBaseActivity activity, String description, ArrayList<GroupUser> users)
	{
		ArrayList members = new ArrayList();
		if (users != null)
		 {
			if(users.size() == 2)
			  {
				UserProfile currentUser = UserSession.getCurrentUser();
				GroupUser user = (users.get(0)).getUser_id().equals(currentUser.getId())?users.get(1):users.get(0);
				ActivityNavigator.startUserChat(activity, user.getUser_id(), user.getNickname(), user.getAvatar(),(GroupFileContent)null,"");  
				activity.finish();
			  }
			  else
			  {
				   members.addAll(users);
				   new AddMembersTask(activity,description,users).executeOnExecutor(BaseRequest.executor, new Void[0]);
			  }
			
		 }
		 else
		 {
			 activity.finish();
		 }
		 
	}
	/**
	 * Joins ids with a pipe and no trailing separator; for example, ids 3, 7 and 9 give 3|7|9. An
	 * empty list gives an empty string.
	 */
	private static String joinUserIds(ArrayList<GroupUser> users)
	  {
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < users.size(); i++)
	    {
	      builder.append(users.get(i).getUser_id());
	      if (i != users.size() - 1)
	        builder.append("|");
	    }
	    return builder.toString();
	  }
	  
	  /**
	   * Builds the comma-joined nicknames used as the new group's name, cut to at most 20
	   * characters. For example, three 8-character nicknames give 26 characters, and only the
	   * first 20 are kept.
	   */
	  private static String joinNicknames(ArrayList<GroupUser> users)
	  {
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < users.size(); i++)
	    {
	      builder.append(users.get(i).getNickname());
	      if (i != users.size() - 1)
	        builder.append(",");
	    }
	    if (builder.length() < 20)
	      return builder.toString();
	    return builder.substring(0, 20);
	  }
	  
	  // Returns a known group with the same number of members that contains every given user
	  private static GroupInfo findExistingGroup(ArrayList<GroupUser> users)
	  {
	    UserProfile currentUser = UserSession.getCurrentUser();
	    // Candidates are the groups the current group reports for the current user, followed by
	    // the cached groups; the first match found is returned.
	    ArrayList groups = new ArrayList();
	    GroupInfo currentGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
	    if ((currentGroup != null) && (currentUser != null))
	      groups.addAll(currentGroup.getBelongGroups(currentUser.getId()));
	    if (ChatDataManager.getInstance().getCachedGroups() != null)
	      groups.addAll(ChatDataManager.getInstance().getCachedGroups());
	    if (groups != null)
	    {
	      Iterator groupIterator = groups.iterator();
	      while (groupIterator.hasNext())
	      {
	          GroupInfo group = (GroupInfo)groupIterator.next();
	          // Equal sizes plus every wanted user present means the two member sets are the same
	          // when neither list repeats a user id. Groups with extra or missing members are
	          // skipped.
	          if ((group.getGroup_users() != null) && (group.getGroup_users().size() == users.size()))
	          {
	            boolean allFound = true;
	            Iterator userIterator = users.iterator();
	            while (userIterator.hasNext())
	            {
	              if (group.getUser(((GroupUser)userIterator.next()).getUser_id()) == null)
	              {
	                allFound = false;
	                break;
	              }
	            }
	            if (allFound)
	              return group;
	          }
	      }
	    }
	    return null;
	  }	
	/**
	 * Replaces the member list of an existing temporary group on the server, then opens that
	 * group's chat when the reply carries group data.
	 */
	public static class AddMembersTask extends AsyncTask<Void, Void, Void>
	{
	  private GroupsBaseActivity activity;
	  private String groupId;
	  private ArrayList<GroupUser> members;
	  private CreateGroupContent result;
	  private ProgressDialog dialog;
		/**
		 * Runs on the worker thread. It builds the pipe-joined id string as joinUserIds does,
		 * using indexOf to spot the last entry, and keeps the server reply in result for
		 * onPostExecute. With no logged-in user or an empty list the call is skipped and result
		 * stays null.
		 */
		protected Void submitMembers(Void[] arrayOfVoid)
		{
			UserProfile currentUser = UserSession.getCurrentUser();
		    if ((currentUser != null) && (members != null) && (members.size() != 0)){
		        String str = "";
		        Iterator iterator = members.iterator();
		        while (true)
		          if (iterator.hasNext())
		          {
		            GroupUser user = (GroupUser)iterator.next();
		            str = str + user.getUser_id();
		            if (members.indexOf(user) < members.size() - 1)
		              str = str + "|";
		          }
		          else
		          {
		             result = ServerApi.replaceTempGroupMembers(currentUser.getId(), currentUser.getToken(), groupId, str);
		             break;
		          }
		    }
			return null;
		}
		/**
		 * description is stored as groupId, the id of the group whose members are replaced.
		 */
		AddMembersTask(GroupsBaseActivity activity,String description,ArrayList<GroupUser> members)
		{
			super();
			this.members=members;
			this.activity=activity;
			this.groupId=description;
		}

		/**
		 * The non-cancelable dialog holds the user on this screen until the reply arrives.
		 */
		protected void onPreExecute()
	    {
		    this.dialog = DialogUtils.createTitledDialog(activity, "提交中...");
		    this.dialog.setCancelable(false);
		    this.dialog.show();
		    super.onPreExecute();
	    }
		/**
		 * The dialog is closed and the activity finished before the reply is checked, so a failure
		 * only shows a toast. On success the group is stored in ChatDataManager before its chat
		 * starts.
		 */
		protected void onPostExecute(Void unused)
		 {
		    super.onPostExecute(unused);
		    this.dialog.cancel();
		    this.activity.finish();
		    if ((!CommonUtils.checkResponseSuccess(this.result, this.activity, false)) || (this.result.getData() == null))
		    {
		      CommonUtils.showToast("操作失败", 10);
		      return;
		    }
		    ChatDataManager.getInstance().updateGroup(this.result.getData());
		    ActivityNavigator.startChat(activity, this.result.getData().getGroup_id(),this.result.getData().getGroup_name(),(GroupFileContent)null,"");
		 }

		protected Void doInBackground(Void[] arg0) {
			return submitMembers(arg0);
		}
	}
	/**
	 * Creates a temporary group on the server from the joined ids and nicknames, then opens it
	 * carrying any file or text being forwarded.
	 */
	public static class CreateGroupTask extends AsyncTask<Void, Void, Void>
	{
	  private Activity activity;
	  private CreateGroupContent result;
	  private String userIds;
	  private String nicknames;
	  private ProgressDialog dialog;
	  private GroupFileContent groupFile;
	  private String message;
	  CreateGroupTask(Activity activity,String ids,String nicknames,GroupFileContent file,String message)
	  {
		  super();
		  this.userIds = ids;
		  this.nicknames = nicknames;
		  this.activity = activity;
		  this.groupFile = file;
		  this.message=message;
	  }
	  /**
	   * Sends the current user's id, token and company id together with the group name and member
	   * ids. result stays null when nobody is logged in.
	   */
	  protected Void createGroupInBackground(Void[] arg0)
	  {
	    UserProfile currentUser = UserSession.getCurrentUser();
	    if (currentUser != null)
	      result = ServerApi.createTempGroup(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), nicknames,  userIds);
	    return null;
	  }
	  
	  protected void onPreExecute()
	  {
	    dialog = DialogUtils.createTitledDialog(activity, "提交中...");
	    dialog.setCancelable(false);
	    dialog.show();
	    super.onPreExecute();
	  }
	  
	  /**
	   * On success the chat socket is disconnected before the new group is stored and its chat is
	   * started with the pending file and message. On failure nothing else happens, because the
	   * activity is already finished.
	   */
	  protected void onPostExecute(Void unused)
	  {
	    super.onPostExecute(unused);
	    dialog.cancel();
	    activity.finish();
	    if (CommonUtils.checkResponseSuccess(result, activity, false))
	    {
	      CommonUtils.showToast("创建成功", 10);
	      ChatDataManager.getInstance().disconnectSocket();
	      ChatDataManager.getInstance().updateGroup(result.getData());
	      ActivityNavigator.startChat(activity, result.getData().getGroup_id(), result.getData().getGroup_name(),groupFile,message);	   
	    }
	  }

	@Override
	protected Void doInBackground(Void[] arg0) {
		return createGroupInBackground(arg0);
	}
	}
}
