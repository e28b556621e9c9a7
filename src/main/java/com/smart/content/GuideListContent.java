package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getDemoList.
 */
public class GuideListContent extends BaseContent {
	private ArrayList<GuideContent> data = new ArrayList<GuideContent>();

	public ArrayList<GuideContent> getData() {
		return data;
	}

	public void setData(ArrayList<GuideContent> data) {
		this.data = data;
	}

	public static class GuideContent implements Serializable {
		private String title = "";
		private String android = "";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAndroid() {
			return android;
		}

		public void setAndroid(String android) {
			this.android = android;
		}
	}
}
