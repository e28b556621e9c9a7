package com.smart.content;

public class UploadFileContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper {
		private String id = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
