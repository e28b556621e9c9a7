package com.smart.content;

import java.util.ArrayList;

public class CustomOptionsListContent extends BaseContent {
	private ArrayList<CustomOptionContent> data = new ArrayList<CustomOptionContent>();

	public ArrayList<CustomOptionContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomOptionContent> data) {
		this.data = data;
	}

	public static class CustomOptionContent {
		private String title = "";
		private String item_id = "";
		private String value = "";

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

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
