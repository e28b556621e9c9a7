package com.smart.content;

/**
 * The server's answer to ServerApi.shareTaskToWeixin.
 */
public class AddMemberContent extends BaseContent {
	private String task_id = "";
	private GroupInfoContent.GroupUser data = null;

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public GroupInfoContent.GroupUser getData() {
		return data;
	}

	public void setData(GroupInfoContent.GroupUser data) {
		this.data = data;
	}
}
