package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getSystemNoticeList.
 */
public class SystemNoticeListContent extends BaseContent {
	private ArrayList<SystemNoticeListContent.SystemNoticeContent> data = new ArrayList<SystemNoticeListContent.SystemNoticeContent>();

	public ArrayList<SystemNoticeListContent.SystemNoticeContent> getData() {
		return data;
	}

	public void setData(ArrayList<SystemNoticeListContent.SystemNoticeContent> data) {
		this.data = data;
	}

	public static class SystemNoticeContent implements Serializable {
		private String id = "";
		private String title = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
