package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.submitUserStatu.
 */
public class UpdateStausResultContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String index = "";

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}
	}
}
