package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getTaskOwnerTimes.
 */
public class TaskOwnersTimeContent extends BaseContent {
	private ArrayList<TaskOwnerTime> data = new ArrayList<TaskOwnerTime>();

	public ArrayList<TaskOwnerTime> getData() {
		return data;
	}

	public void setData(ArrayList<TaskOwnerTime> data) {
		this.data = data;
	}

	public static class TaskOwnerTime implements Serializable {
		private String time = "";
		private String user_id = "";

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
	}
}
