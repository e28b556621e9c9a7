package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.getRecommendPics.
 */
public class RecommendPicsContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String android = "";

		public String getAndroid() {
			return android;
		}

		public void setAndroid(String android) {
			this.android = android;
		}
	}
}
