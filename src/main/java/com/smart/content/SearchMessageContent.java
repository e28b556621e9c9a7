/*
 * Groups three search-result holders under one BaseContent type; the outer class adds no fields of
 * its own. Each holder pairs a GroupChatContent with the subject it belongs to. That subject is a
 * user in PersonMessageContent, a group in GroupMessageContent and a HistoryChatListContentEx
 * record in ChatRecordMessageContent. Every field starts null and is filled only through the
 * setters.
 */
package com.smart.content;

public class SearchMessageContent extends BaseContent {
	public static class PersonMessageContent {
		private GroupInfoContent.GroupUser user = null;
		private GroupChatContent chatContent = null;

		public GroupInfoContent.GroupUser getUser() {
			return user;
		}

		public void setUser(GroupInfoContent.GroupUser user) {
			this.user = user;
		}

		public GroupChatContent getChatContent() {
			return chatContent;
		}

		public void setChatContent(GroupChatContent chatContent) {
			this.chatContent = chatContent;
		}

	}

	public static class GroupMessageContent {
		private GroupInfoContent.GroupInfo group = null;
		private GroupChatContent chatContent = null;

		public GroupInfoContent.GroupInfo getGroup() {
			return group;
		}

		public void setGroup(GroupInfoContent.GroupInfo group) {
			this.group = group;
		}

		public GroupChatContent getChatContent() {
			return chatContent;
		}

		public void setChatContent(GroupChatContent chatContent) {
			this.chatContent = chatContent;
		}

	}

	public static class ChatRecordMessageContent {
		/**
		 * Has no private modifier, so other classes in com.smart.content can read and write it
		 * directly as well as through the accessors.
		 */
		HistoryChatListContentEx chat = null;
		private GroupChatContent chatContent = null;

		public HistoryChatListContentEx getChat() {
			return chat;
		}

		public void setChat(HistoryChatListContentEx chat) {
			this.chat = chat;
		}

		public GroupChatContent getChatContent() {
			return chatContent;
		}

		public void setChatContent(GroupChatContent chatContent) {
			this.chatContent = chatContent;
		}

	}

}
