package com.smart.content;

public class ApplicaitonPdfContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper {
		private String file_url = "";

		public String getFile_url() {
			return file_url;
		}

		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}
	}
}
