package com.smart.content;

import java.util.ArrayList;

public class CommonAppListContent extends BaseContent {

	public static class CommonAppDataContent {
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		private String id = "";

		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData() {
			return data;
		}

		public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data) {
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
