package com.smart.content;

import com.smart.base.CommonUtils;
import com.smart.service.ChatDataManager;
import java.io.Serializable;

public class HistoryChatListContentEx implements Serializable, Comparable<HistoryChatListContentEx> {
	private int new_message_count = 0;
	private SslChatListContent.SslItemContent ssl_chat = null;
	private GroupChatContent last_chat = null;
	private boolean is_new_chat = false;
	private String groupId = "";
	private GroupChatContent last_ssl_chat = null;

	public int getNew_message_count() {
		return new_message_count;
	}

	public void setNew_message_count(int new_message_count) {
		this.new_message_count = new_message_count;
	}

	public SslChatListContent.SslItemContent getSsl_chat() {
		return ssl_chat;
	}

	public void setSsl_chat(SslChatListContent.SslItemContent ssl_chat) {
		this.ssl_chat = ssl_chat;
	}

	/** The row's group as the chat store knows it now (the peer for a "p2p_" or "ssl_" row); null once it is gone. */
	public GroupInfoContent.GroupInfo getGroup_info() {
		return ChatDataManager.getInstance().findGroupInfo(groupId);
	}

	public GroupChatContent getLast_chat() {
		return last_chat;
	}

	public void setLast_chat(GroupChatContent last_chat) {
		this.last_chat = last_chat;
	}

	public boolean isIs_new_chat() {
		return is_new_chat;
	}

	public void setIs_new_chat(boolean is_new_chat) {
		this.is_new_chat = is_new_chat;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public GroupChatContent getLast_ssl_chat() {
		return last_ssl_chat;
	}

	public void setLast_ssl_chat(GroupChatContent last_ssl_chat) {
		this.last_ssl_chat = last_ssl_chat;
	}

	private long lastTime() {
		GroupChatContent last = last_chat != null ? last_chat : last_ssl_chat;
		return last == null ? 0L : CommonUtils.parseLongOrDefault(last.getTime(), 0L);
	}

	/** Newest conversation first. */
	public int compareTo(HistoryChatListContentEx other) {
		return Long.compare(other.lastTime(), lastTime());
	}
}
