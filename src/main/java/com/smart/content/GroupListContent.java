/*
 * Carries a list of group records plus a tasks_update string list on top of BaseContent; both
 * lists start null and the getters return them as stored, so callers must check for null.
 */
package com.smart.content;

import java.util.ArrayList;

public class GroupListContent extends BaseContent {

    private ArrayList<GroupInfoContent.GroupInfo> data = null;
    private ArrayList<String> tasks_update = null;
  
	public void setData(ArrayList<GroupInfoContent.GroupInfo> data)
	{
		this.data = data;
	}

	public ArrayList<GroupInfoContent.GroupInfo> getData()
	{
		return data;
	}

	public void setTasks_update(ArrayList<String> tasks_update)
	{
		this.tasks_update = tasks_update;
	}

	public ArrayList<String> getTasks_update()
	{
		return tasks_update;
	}
}
