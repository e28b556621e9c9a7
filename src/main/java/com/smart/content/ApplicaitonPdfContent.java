package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.generateFlowPdf.
 */
public class ApplicaitonPdfContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String file_url = "";

		public String getFile_url() {
			return file_url;
		}

		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}
	}
}
