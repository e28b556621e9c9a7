package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getDutyTodayRank.
 */
public class IndexCheckListContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private ArrayList<CheckinListContent.CheckinItemContent> user_list = new ArrayList<CheckinListContent.CheckinItemContent>();
		private String total_count = "";

		public ArrayList<CheckinListContent.CheckinItemContent> getUser_list() {
			return user_list;
		}

		public void setUser_list(ArrayList<CheckinListContent.CheckinItemContent> user_list) {
			this.user_list = user_list;
		}

		public String getTotal_count() {
			return total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
	}
}
