package com.smart.content;

public class AddMemberContent extends BaseContent {
	private String task_id = "";
	private DataWrapper data = null;

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper {
	}
}
