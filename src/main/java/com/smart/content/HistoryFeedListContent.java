package com.smart.content;

import com.smart.base.CommonUtils;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getContactList and searchContactList.
 */
public class HistoryFeedListContent extends BaseContent {
	private ArrayList<HistoryFeedItem> data = new ArrayList<HistoryFeedItem>();

	public ArrayList<HistoryFeedItem> getData() {
		return data;
	}

	public void setData(ArrayList<HistoryFeedItem> data) {
		this.data = data;
	}

	public static class HistoryFeedItem implements Serializable, Comparable<HistoryFeedItem> {
		private String is_read = "";
		private GroupChatContent.Params params = null;
		private String feed_id = "";
		private String created_normal = "";
		private String created = "";
		private String content = "";
		private String type = "";
		private String module = "";

		public String getIs_read() {
			return is_read;
		}

		public void setIs_read(String is_read) {
			this.is_read = is_read;
		}

		public GroupChatContent.Params getParams() {
			return params;
		}

		public void setParams(GroupChatContent.Params params) {
			this.params = params;
		}

		public String getFeed_id() {
			return feed_id;
		}

		public void setFeed_id(String feed_id) {
			this.feed_id = feed_id;
		}

		public String getCreated_normal() {
			return created_normal;
		}

		public void setCreated_normal(String created_normal) {
			this.created_normal = created_normal;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getModule() {
			return module;
		}

		public void setModule(String module) {
			this.module = module;
		}

		/** Newest feed first. */
		public int compareTo(HistoryFeedItem other) {
			return Long.compare(CommonUtils.parseLongOrDefault(other.created, 0L), CommonUtils.parseLongOrDefault(created, 0L));
		}
	}
}
