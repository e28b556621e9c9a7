package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getDutyInfoList4Leave and getDutyInfoListByUids.
 */
public class CompanyCheckinListContent extends BaseContent {
	private ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent> data = new ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent>();

	public ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent> data) {
		this.data = data;
	}

	public static class CompanyCheckinItemContent implements Serializable {
		private String user_id = "";
		private ArrayList<CheckinListContent.CheckinItemContent> duty_list = new ArrayList<CheckinListContent.CheckinItemContent>();
		private String nickname = "";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public ArrayList<CheckinListContent.CheckinItemContent> getDuty_list() {
			return duty_list;
		}

		public void setDuty_list(ArrayList<CheckinListContent.CheckinItemContent> duty_list) {
			this.duty_list = duty_list;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
	}
}
