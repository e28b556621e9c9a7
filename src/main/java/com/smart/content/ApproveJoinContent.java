package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.approveJoinApply.
 */
public class ApproveJoinContent extends BaseContent {
	private ApproveJoinUserContent data = null;

	public ApproveJoinUserContent getData() {
		return data;
	}

	public void setData(ApproveJoinUserContent data) {
		this.data = data;
	}

	public static class ApproveJoinUserContent implements Serializable {
		private String user_id = "";
		private String nickname = "";
		private String avatar = "";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
	}
}
