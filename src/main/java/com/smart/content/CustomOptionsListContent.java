package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getAppRefDataList and searchKeywordList.
 */
public class CustomOptionsListContent extends BaseContent {
	private ArrayList<CustomOptionContent> data = new ArrayList<CustomOptionContent>();

	public ArrayList<CustomOptionContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomOptionContent> data) {
		this.data = data;
	}

	public static class CustomOptionContent implements Serializable {
		private String title = "";
		private String item_id = "";
		private ShenpiCustomValueContent value = null;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getItem_id() {
			return item_id;
		}

		public void setItem_id(String item_id) {
			this.item_id = item_id;
		}

		public ShenpiCustomValueContent getValue() {
			return value;
		}

		public void setValue(ShenpiCustomValueContent value) {
			this.value = value;
		}
	}
}
