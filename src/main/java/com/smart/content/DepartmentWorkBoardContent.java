/*
 * Holds a department work board result: a server time string plus one nested record of a group,
 * its users (each with id, avatar and nickname) and their daily works. The getters for the nested
 * record and its parts hand back a new empty object when the field is null, so callers can chain
 * calls without null checks.
 */
package com.smart.content;

import java.util.ArrayList;

// 部门人员工作圈
public class DepartmentWorkBoardContent extends BaseContent
{

	private String server_time = "";
	private WorkBoardContent data = null;

	public String getServer_time()
	{
		return server_time;
	}

	public void setServer_time(String server_time)
	{
		this.server_time = server_time;
	}

	public WorkBoardContent getData()
	{
		// The fresh object built for a null field is not stored, so anything set on it is lost
		// unless it is passed back through setData.
		return data == null ? new WorkBoardContent() : data;
	}

	public void setData(WorkBoardContent data)
	{
		this.data = data;
	}
	
	public static class WorkBoardContent
	{
		private GroupInfoContent.GroupInfo group = null;
		private ArrayList<UserInfo> users = null;
		private ArrayList<WorksInOneDayContent> works = null;
		public GroupInfoContent.GroupInfo getGroup()
		{
			return group == null ? new GroupInfoContent.GroupInfo() : group;
		}
		public void setGroup(GroupInfoContent.GroupInfo group)
		{
			this.group = group;
		}
		public ArrayList<UserInfo> getUsers()
		{
			// The same rule applies here: an empty list returned for null users is thrown away, so
			// adding to it does not change this record.
			return users == null ? new ArrayList<UserInfo>() : users;
		}
		public void setUsers(ArrayList<UserInfo> users)
		{
			this.users = users;
		}
		public ArrayList<WorksInOneDayContent> getWorks()
		{
			return works == null ? new ArrayList<WorksInOneDayContent>() : works;
		}
		public void setWorks(ArrayList<WorksInOneDayContent> works)
		{
			this.works = works;
		}
		
		public static class UserInfo
		{
			private String user_id = "";
			private String avatar = "";
			private String nickname = "";
			public String getUser_id()
			{
				return user_id;
			}
			public void setUser_id(String user_id)
			{
				this.user_id = user_id;
			}
			public String getAvatar()
			{
				return avatar;
			}
			public void setAvatar(String avatar)
			{
				this.avatar = avatar;
			}
			public String getNickname()
			{
				return nickname;
			}
			public void setNickname(String nickname)
			{
				this.nickname = nickname;
			}
			
		}
	}
}
