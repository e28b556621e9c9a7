/*
 * Response wrapper that carries a list of group users in data, which stays null until setData is
 * called.
 */
package com.smart.content;

import java.util.ArrayList;

public class ReadedUserListContent extends BaseContent {

	private ArrayList<GroupInfoContent.GroupUser> data = null;
	
	public void setData(ArrayList<GroupInfoContent.GroupUser> data) {
		this.data = data;
	}
	
	public ArrayList<GroupInfoContent.GroupUser> getData() {
		return data;
	}
}
