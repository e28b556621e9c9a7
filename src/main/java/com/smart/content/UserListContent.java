/*
 * Wraps a list of GroupInfoContent.GroupUser entries as a BaseContent subclass; the list is null
 * until set.
 */
package com.smart.content;

import java.util.ArrayList;

public class UserListContent extends BaseContent{
	private ArrayList<GroupInfoContent.GroupUser> data = null;

	public void setData(ArrayList<GroupInfoContent.GroupUser> data) {
		this.data = data;
	}

	public ArrayList<GroupInfoContent.GroupUser> getData() {
		return data;
	}
}
