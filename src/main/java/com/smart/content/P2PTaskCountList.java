/*
 * Holds a list of per-user items, each pairing a user id with an expire count kept as a string.
 * The list is null until setData is called, so callers must check getData before iterating.
 */
package com.smart.content;

import java.util.ArrayList;

public class P2PTaskCountList extends BaseContent {
	public static class P2PTaskCountItem {
		private String expire_count;
		private String user_id;

		public String getExpire_count() {
			return expire_count;
		}

		public void setExpire_count(String expire_count) {
			this.expire_count = expire_count;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public P2PTaskCountItem() {
			expire_count = "";
			user_id = "";
		}
	}

	public P2PTaskCountList() {
		data = null;
	}

	private ArrayList<P2PTaskCountItem> data;

	public ArrayList<P2PTaskCountItem> getData() {
		return data;
	}

	public void setData(ArrayList<P2PTaskCountItem> data) {
		this.data = data;
	}
}
