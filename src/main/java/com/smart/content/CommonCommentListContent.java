package com.smart.content;

public class CommonCommentListContent extends FlowCommentListContent {
	private String id = "";
	private String module = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
