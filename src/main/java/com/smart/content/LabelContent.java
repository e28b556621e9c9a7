/*
 * Carries a label reply: a type and a message, both empty by default, a list of label strings and
 * a chat. getLabel_list never returns null; an unset list reads as a new empty list, so adding to
 * that result stores nothing.
 */
package com.smart.content;

import java.util.ArrayList;

public class LabelContent extends BaseContent {
	String type = "";
	String msg = "";
	ArrayList<String> labelList;
	GroupChatContent chat;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public ArrayList<String> getLabel_list() {
		return labelList==null?new ArrayList<String>():labelList;
	}
	public void setLabel_list(ArrayList<String> labelList) {
		this.labelList = labelList;
	}
	public GroupChatContent getChat() {
		return chat;
	}
	public void setChat(GroupChatContent chat) {
		this.chat = chat;
	}

}
