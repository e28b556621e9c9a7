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

/**
 * Opens an existing chat for a set of users or creates a temporary group for them. Creation runs
 * as a task on BaseRequest.executor.
 */
public class GroupChatHelper {
	/**
	 * An unknown group id does nothing. If the current user already belongs to the group, that
	 * group is opened directly. Otherwise the group's users plus the current user are matched
	 * against known groups, and a new group is created only when none matches.
	 */
	public static void forwardFileToGroup(Activity paramActivity, String paramString, GroupFileContent paramGroup)
	{
		ArrayList localArrayList= new ArrayList();
		// The current user is dereferenced without a null check.
		UserProfile localUserProfile = UserSession.getCurrentUser();
		GroupInfo localGroupInfo = ChatDataManager.getInstance().findGroupInfo(paramString);
		if (localGroupInfo != null)
		{
			if (localGroupInfo.getUser(localUserProfile.getId()) == null)
			{
				if (localGroupInfo.getGroup_users() != null)
					localArrayList.addAll(localGroupInfo.getGroup_users());
				GroupUser localGroupUser = ChatDataManager.getInstance().getGroupUser(localUserProfile.getId());
				if (localGroupUser != null)
					localArrayList.add(localGroupUser);
				localGroupInfo = findExistingGroup(localArrayList);
			}
			if (localGroupInfo != null)
			{
				ActivityNavigator.startChat(paramActivity, localGroupInfo.getGroup_id(), localGroupInfo.getGroup_name(), paramGroup,"");
				return;
			}
			new CreateGroupTask(paramActivity,joinUserIds(localArrayList),joinNicknames(localArrayList),paramGroup,"").executeOnExecutor(BaseRequest.executor, new Void[0]);
		}	
		
	}
	/**
	 * Same flow as forwardFileToGroup, but shares text instead of a file.
	 */
	public static void forwardTextToGroup(Activity paramActivity, String paramString1,String text)
	{
		ArrayList localArrayList= new ArrayList();
		UserProfile localUserProfile = UserSession.getCurrentUser();
		GroupInfo localGroupInfo = ChatDataManager.getInstance().findGroupInfo(paramString1);
		if (localGroupInfo != null)
		{
			if (localGroupInfo.getUser(localUserProfile.getId()) == null)
			{
				if (localGroupInfo.getGroup_users() != null)
					localArrayList.addAll(localGroupInfo.getGroup_users());
				GroupUser localGroupUser = ChatDataManager.getInstance().getGroupUser(localUserProfile.getId());
				if (localGroupUser != null)
					localArrayList.add(localGroupUser);
				localGroupInfo = findExistingGroup(localArrayList);
			}
			if (localGroupInfo != null)
			{
				ActivityNavigator.startChat(paramActivity, localGroupInfo.getGroup_id(), localGroupInfo.getGroup_name(),(GroupFileContent)null,text);
				return;
			}
			new CreateGroupTask(paramActivity,joinUserIds(localArrayList),joinNicknames(localArrayList),null,text).executeOnExecutor(BaseRequest.executor, new Void[0]);

		}	
		
	}
	/**
	 * Acts only on exactly two users and opens a private chat with whichever one is not the
	 * current user. If the first entry is not the current user, the first entry is picked. The id
	 * gets the "ssl_" prefix.
	 */
	public static void openPeerChat(Activity paramActivity, ArrayList<GroupUser> paramArrayList)
	{
		UserProfile localUserProfile = UserSession.getCurrentUser();
		if ((paramArrayList != null) && (paramArrayList.size() == 2)){
			GroupUser localGroupUser = (paramArrayList.get(0)).getUser_id().equals(localUserProfile.getId())?paramArrayList.get(1):paramArrayList.get(0);
			ActivityNavigator.startPrivateChat(paramActivity,"ssl_"+localGroupUser.getUser_id()); 			
		}
	}
	/**
	 * Two users open a private chat. Any other count reuses a matching group or creates one. A
	 * null list only finishes the activity. When a task is started, the task finishes the activity
	 * later instead of this method.
	 */
	public static void openChat(Activity paramActivity, ArrayList<GroupUser> paramArrayList)
	{
		ArrayList localArrayList = new ArrayList();
		UserProfile localUserProfile = UserSession.getCurrentUser();
		if (paramArrayList != null)
		 {
		   if (paramArrayList.size() == 2)
		   {
		    GroupUser localGroupUser = paramArrayList.get(0).getUser_id().equals(localUserProfile.getId()) ? paramArrayList.get(1) : paramArrayList.get(0);
		    ActivityNavigator.startUserChat(paramActivity,localGroupUser.getUser_id(), localGroupUser.getNickname(), localGroupUser.getAvatar(),(GroupFileContent)null,"");
		    paramActivity.finish();
		   }
		   else
		   {
			    localArrayList.addAll(paramArrayList);
			    GroupInfo localGroupInfo = findExistingGroup(localArrayList);
			    if (localGroupInfo != null)
			    {
			     ActivityNavigator.startChat(paramActivity, localGroupInfo.getGroup_id(), localGroupInfo.getGroup_name(),(GroupFileContent)null,"");
			     paramActivity.finish();
			    }
			    else
			    {
			     new CreateGroupTask(paramActivity,joinUserIds(localArrayList),joinNicknames(localArrayList),null,"").executeOnExecutor(BaseRequest.executor, new Void[0]);
			    }
		   }
		 }
		 else
		 {
		  paramActivity.finish();
		 }
		
	}
	/**
	 * description is passed on as the group id that AddMembersTask replaces the members of.
	 */
	public static void createGroup(GroupsBaseActivity activity, String description, ArrayList<GroupUser> paramArrayList)
	{
		ArrayList localArrayList = new ArrayList();
		if (paramArrayList != null)
		 {
			if(paramArrayList.size() == 2)
			  {
				UserProfile localUserProfile = UserSession.getCurrentUser();
				GroupUser localGroupUser = (paramArrayList.get(0)).getUser_id().equals(localUserProfile.getId())?paramArrayList.get(1):paramArrayList.get(0);
				ActivityNavigator.startUserChat(activity, localGroupUser.getUser_id(), localGroupUser.getNickname(), localGroupUser.getAvatar(),(GroupFileContent)null,"");  
				activity.finish();
			  }
			  else
			  {
				   localArrayList.addAll(paramArrayList);
				   new AddMembersTask(activity,description,paramArrayList).executeOnExecutor(BaseRequest.executor, new Void[0]);
			  }
			
		 }
		 else
		 {
			 activity.finish();
		 }
		 
	}
	/**
	 * Joins ids with "|", for example "u1|u2|u3". An empty list gives "".
	 */
	private static String joinUserIds(ArrayList<GroupUser> paramArrayList)
	  {
	    StringBuilder localStringBuilder = new StringBuilder();
	    for (int i = 0; i < paramArrayList.size(); i++)
	    {
	      localStringBuilder.append(paramArrayList.get(i).getUser_id());
	      if (i != paramArrayList.size() - 1)
	        localStringBuilder.append("|");
	    }
	    return localStringBuilder.toString();
	  }
	  
	  /**
	   * Joins nicknames with "," and cuts the result to 20 characters. For example, a 25-character
	   * join keeps its first 20.
	   */
	  private static String joinNicknames(ArrayList<GroupUser> paramArrayList)
	  {
	    StringBuilder localStringBuilder = new StringBuilder();
	    for (int i = 0; i < paramArrayList.size(); i++)
	    {
	      localStringBuilder.append(paramArrayList.get(i).getNickname());
	      if (i != paramArrayList.size() - 1)
	        localStringBuilder.append(",");
	    }
	    if (localStringBuilder.length() < 20)
	      return localStringBuilder.toString();
	    return localStringBuilder.substring(0, 20);
	  }
	  
	  // Returns a known group with the same number of members that contains every given user
	  private static GroupInfo findExistingGroup(ArrayList<GroupUser> paramArrayList)
	  {
	    UserProfile localUserProfile = UserSession.getCurrentUser();
	    ArrayList localArrayList = new ArrayList();
	    // Candidates are the current user's groups first, then the cached groups, and the first
	    // match wins. A group present in both lists is checked twice.
	    GroupInfo localGroupInfo1 = ChatDataManager.getInstance().getCurrentGroupInfo();
	    if ((localGroupInfo1 != null) && (localUserProfile != null))
	      localArrayList.addAll(localGroupInfo1.getBelongGroups(localUserProfile.getId()));
	    if (ChatDataManager.getInstance().getCachedGroups() != null)
	      localArrayList.addAll(ChatDataManager.getInstance().getCachedGroups());
	    if (localArrayList != null)
	    {
	      Iterator localIterator2 = localArrayList.iterator();
	      while (localIterator2.hasNext())
	      {
	          GroupInfo localGroupInfo2 = (GroupInfo)localIterator2.next();
	          // Requiring the same size as well as every given user being found means the group
	          // has no extra member, provided the given ids are distinct.
	          if ((localGroupInfo2.getGroup_users() != null) && (localGroupInfo2.getGroup_users().size() == paramArrayList.size()))
	          {
	            boolean allFound = true;
	            Iterator localIterator3 = paramArrayList.iterator();
	            while (localIterator3.hasNext())
	            {
	              if (localGroupInfo2.getUser(((GroupUser)localIterator3.next()).getUser_id()) == null)
	              {
	                allFound = false;
	                break;
	              }
	            }
	            if (allFound)
	              return localGroupInfo2;
	          }
	      }
	    }
	    return null;
	  }	
	/**
	 * Replaces the members of group groupId with the given users, then opens that group's chat on
	 * success.
	 */
	public static class AddMembersTask extends AsyncTask<Void, Void, Void>
	{
	  private GroupsBaseActivity activity;
	  private String groupId;
	  private ArrayList<GroupUser> members;
	  private CreateGroupContent result;
	  private ProgressDialog dialog;
		protected Void submitMembers(Void[] arrayOfVoid)
		{
			UserProfile localUserProfile = UserSession.getCurrentUser();
		    if ((localUserProfile != null) && (members != null) && (members.size() != 0)){
		        String str = "";
		        Iterator localIterator = members.iterator();
		        while (true)
		          if (localIterator.hasNext())
		          {
		            GroupUser localGroupUser = (GroupUser)localIterator.next();
		            str = str + localGroupUser.getUser_id();
		            // indexOf uses equals. With distinct entries, every id except the last gets a
		            // "|" after it.
		            if (members.indexOf(localGroupUser) < members.size() - 1)
		              str = str + "|";
		          }
		          else
		          {
		             // Runs once after the loop. result stays null when there is no user or the
		             // member list is null or empty.
		             result = ServerApi.replaceTempGroupMembers(localUserProfile.getId(), localUserProfile.getToken(), groupId, str);
		             break;
		          }
		    }
			return null;
		}
		AddMembersTask(GroupsBaseActivity activity,String description,ArrayList<GroupUser> members)
		{
			super();
			this.members=members;
			this.activity=activity;
			this.groupId=description;
		}

		protected void onPreExecute()
	    {
		    this.dialog = DialogUtils.createTitledDialog(activity, "提交中...");
		    this.dialog.setCancelable(false);
		    this.dialog.show();
		    super.onPreExecute();
	    }
		protected void onPostExecute(Void paramVoid)
		 {
		    super.onPostExecute(paramVoid);
		    this.dialog.cancel();
		    // The activity is finished before the result is checked, so a failure only shows a
		    // toast.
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
	   * The company info of the user is dereferenced without a null check. result stays null when
	   * there is no current user.
	   */
	  protected Void createGroupInBackground(Void[] arg0)
	  {
	    UserProfile localUserProfile = UserSession.getCurrentUser();
	    if (localUserProfile != null)
	      result = ServerApi.createTempGroup(localUserProfile.getId(), localUserProfile.getToken(), localUserProfile.getCom_info().getId(), nicknames,  userIds);
	    return null;
	  }
	  
	  protected void onPreExecute()
	  {
	    dialog = DialogUtils.createTitledDialog(activity, "提交中...");
	    dialog.setCancelable(false);
	    dialog.show();
	    super.onPreExecute();
	  }
	  
	  protected void onPostExecute(Void paramVoid)
	  {
	    super.onPostExecute(paramVoid);
	    dialog.cancel();
	    activity.finish();
	    // On success, the socket is disconnected before the group is stored and its chat is opened
	    // with the pending file or message.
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
