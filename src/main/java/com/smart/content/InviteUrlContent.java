package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.getInviteUrl.
 */
public class InviteUrlContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String invite_url = "";

		public String getInvite_url() {
			return invite_url;
		}

		public void setInvite_url(String invite_url) {
			this.invite_url = invite_url;
		}
	}
}
