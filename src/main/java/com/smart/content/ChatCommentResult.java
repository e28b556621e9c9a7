package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.sendChatComment.
 */
public class ChatCommentResult extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String mid = "";

		public String getMid() {
			return mid;
		}

		public void setMid(String mid) {
			this.mid = mid;
		}
	}
}
