package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.batchCreateFiles.
 */
public class UploadServerFileContent extends BaseContent {
	private ArrayList<UploadServerFileResultContent> data = new ArrayList<UploadServerFileResultContent>();

	public ArrayList<UploadServerFileResultContent> getData() {
		return data;
	}

	public void setData(ArrayList<UploadServerFileResultContent> data) {
		this.data = data;
	}

	public static class UploadServerFileResultContent implements Serializable {
		private String file_url = "";
		private String file_id = "";

		public String getFile_url() {
			return file_url;
		}

		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}

		public String getFile_id() {
			return file_id;
		}

		public void setFile_id(String file_id) {
			this.file_id = file_id;
		}
	}
}
