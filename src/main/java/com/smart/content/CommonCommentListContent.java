package com.smart.content;

import java.util.ArrayList;

public class CommonCommentListContent extends BaseContent {
	private String id = "";
	private String module = "";
	private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();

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

	public ArrayList<CustomerCommentsItemContent> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
		this.comments = comments;
	}
}
