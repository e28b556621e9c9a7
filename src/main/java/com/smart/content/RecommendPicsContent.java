package com.smart.content;

public class RecommendPicsContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper {
		private String android = "";

		public String getAndroid() {
			return android;
		}

		public void setAndroid(String android) {
			this.android = android;
		}
	}
}
