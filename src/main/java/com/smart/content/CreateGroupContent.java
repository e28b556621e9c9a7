/*
 * Carries the group info returned by a create-group call, and holds null until setData is called.
 */
package com.smart.content;

//创建群组
public class CreateGroupContent extends BaseContent {
	
	private GroupInfoContent.GroupInfo data = null;

	public GroupInfoContent.GroupInfo getData() {
		return data;
	}

	public void setData(GroupInfoContent.GroupInfo data) {
		this.data = data;
	}
	
}
