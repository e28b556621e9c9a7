package com.smart.content;

import java.util.ArrayList;

public class ApproveJoinContent extends BaseContent {
	private ArrayList<ApproveJoinUserContent> data = new ArrayList<ApproveJoinUserContent>();

	public ArrayList<ApproveJoinUserContent> getData() {
		return data;
	}

	public void setData(ArrayList<ApproveJoinUserContent> data) {
		this.data = data;
	}

	public static class ApproveJoinUserContent {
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
