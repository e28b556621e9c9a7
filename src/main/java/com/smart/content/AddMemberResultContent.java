package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.createGroupMembers.
 */
public class AddMemberResultContent extends BaseContent {
	private ArrayList<AddMemberItemContent> data = new ArrayList<AddMemberItemContent>();

	public ArrayList<AddMemberItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<AddMemberItemContent> data) {
		this.data = data;
	}

	public static class AddMemberItemContent implements Serializable {
		private String group_id = "";
		private String user_id = "";
		private String nickname = "";
		private String avatar = "";

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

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
