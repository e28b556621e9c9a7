package com.smart.content;

import java.util.ArrayList;

public class AiChatHistroyContent {
	private ArrayList<GroupChatContent> data = new ArrayList<GroupChatContent>();

	public ArrayList<GroupChatContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupChatContent> data) {
		this.data = data;
	}
}
