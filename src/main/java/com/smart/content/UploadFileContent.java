package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.addFile, addFileRecord, addToGroupOrP2P and others.
 */
public class UploadFileContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String id = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
