package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonAppListContent extends BaseContent {

	/**
	 * The server's answer to ServerApi.getCommonAppConfig.
	 */
	public static class CommonAppDataContent extends BaseContent {
		private DataWrapper data = null;
		private String id = "";

		public DataWrapper getData() {
			return data;
		}

		public void setData(DataWrapper data) {
			this.data = data;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public static class DataWrapper implements Serializable {
			private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

			public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData() {
				return data;
			}

			public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data) {
				this.data = data;
			}
		}
	}
}
