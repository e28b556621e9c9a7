package com.smart.content;

/**
 * The server's answer to ServerApi.getCompletedTaskCount and renewDownloadId.
 */
public class RefreshFileIdResultContent extends BaseContent {
	private String data = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
