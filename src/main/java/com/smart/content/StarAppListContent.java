package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class StarAppListContent extends BaseContent {

	public static class StarAppContent implements Serializable {
		private ArrayList<GroupChatContent.BotAction> data = new ArrayList<GroupChatContent.BotAction>();

		public ArrayList<GroupChatContent.BotAction> getData() {
			return data;
		}

		public void setData(ArrayList<GroupChatContent.BotAction> data) {
			this.data = data;
		}
	}

	/**
	 * The server's answer to ServerApi.getStarAppConfig.
	 */
	public static class StartAppDataContent extends BaseContent {
		private StarAppContent data = null;
		private String id = "";

		public StarAppContent getData() {
			return data;
		}

		public void setData(StarAppContent data) {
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
