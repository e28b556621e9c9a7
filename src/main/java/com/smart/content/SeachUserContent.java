/*
 * Wraps a user search result, a count string and a list of GroupInfoContent.GroupUser matches, as
 * the data of a BaseContent response.
 */
package com.smart.content;

import java.util.ArrayList;

public class SeachUserContent extends BaseContent {
	private SeachUserContentWrapper data;

	public void setData(SeachUserContentWrapper data) {
		this.data = data;
	}

	public SeachUserContentWrapper getData() {
		return data;
	}

	public static class SeachUserContentWrapper {
		/**
		 * Neither field has an initial value, so both are null until set.
		 */
		private String count;
		private ArrayList<GroupInfoContent.GroupUser> items;

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

		public ArrayList<GroupInfoContent.GroupUser> getItems() {
			return items;
		}

		public void setItems(ArrayList<GroupInfoContent.GroupUser> items) {
			this.items = items;
		}

	}

}
