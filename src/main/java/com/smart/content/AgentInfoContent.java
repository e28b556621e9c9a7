package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.getAgentInfo.
 */
public class AgentInfoContent extends BaseContent {
	private AgentInfo data = null;

	public AgentInfo getData() {
		return data;
	}

	public void setData(AgentInfo data) {
		this.data = data;
	}

	public static class AgentInfo implements Serializable {
		private String code = "";
		private String title = "";
		private String contact_name = "";
		private String phoneno = "";
		private String email = "";

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContact_name() {
			return contact_name;
		}

		public void setContact_name(String contact_name) {
			this.contact_name = contact_name;
		}

		public String getPhoneno() {
			return phoneno;
		}

		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}
}
