package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.checkVerifyKeyOrPull.
 */
public class RegisterUserPullContent extends BaseContent {
	private UserData data = null;

	public UserData getData() {
		return data;
	}

	public void setData(UserData data) {
		this.data = data;
	}

	public static class UserData implements Serializable {
		private int isRegister = 0;
		private String nickname = "";

		public int getIsRegister() {
			return isRegister;
		}

		public void setIsRegister(int isRegister) {
			this.isRegister = isRegister;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
	}
}
