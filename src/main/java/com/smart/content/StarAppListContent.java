package com.smart.content;

import java.util.ArrayList;

public class StarAppListContent extends BaseContent {

	public static class StarAppContent {
		private ArrayList<GroupChatContent.BotAction> data = new ArrayList<GroupChatContent.BotAction>();

		public ArrayList<GroupChatContent.BotAction> getData() {
			return data;
		}

		public void setData(ArrayList<GroupChatContent.BotAction> data) {
			this.data = data;
		}
	}

	public static class StartAppDataContent {
		private ArrayList<GroupChatContent.BotAction> data = new ArrayList<GroupChatContent.BotAction>();
		private String id = "";

		public ArrayList<GroupChatContent.BotAction> getData() {
			return data;
		}

		public void setData(ArrayList<GroupChatContent.BotAction> data) {
			this.data = data;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
