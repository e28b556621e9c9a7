package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to
 * ServerApi.listDeptDailyLogs, listPersonalDailyLogs and listPersonalDailyLogs4Leave.
 */
public class GroupUserLogScoreListContent extends BaseContent {
	private ArrayList<GroupUserLogScoreListContent.GroupUserLogListItem> data = new ArrayList<GroupUserLogScoreListContent.GroupUserLogListItem>();

	public ArrayList<GroupUserLogScoreListContent.GroupUserLogListItem> getData() {
		return data;
	}

	public void setData(ArrayList<GroupUserLogScoreListContent.GroupUserLogListItem> data) {
		this.data = data;
	}

	public static class GroupUserLogItem implements Serializable {
		private String wr_count = "";
		private String group_id = "";
		private String user_id = "";
		private String nickname = "";

		public String getWr_count() {
			return wr_count;
		}

		public void setWr_count(String wr_count) {
			this.wr_count = wr_count;
		}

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
	}

	public static class GroupUserLogListItem implements Serializable {
		private ArrayList<GroupUserLogItem> list = new ArrayList<GroupUserLogItem>();
		private String date = "";

		public ArrayList<GroupUserLogItem> getList() {
			return list;
		}

		public void setList(ArrayList<GroupUserLogItem> list) {
			this.list = list;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}
	}
}
