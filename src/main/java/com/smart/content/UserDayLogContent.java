/*
 * Holds one user's day log as a BaseContent subclass. Its DayLogDataWrapper combines a list of
 * UserStatuListContent.UserStatus entries, a list of JobListContent.JobItemContent tasks, and
 * three string figures: today_complete, avg_score and no_right_count.
 */
package com.smart.content;

import java.util.ArrayList;

public class UserDayLogContent extends BaseContent{
	private DayLogDataWrapper data;

	public DayLogDataWrapper getData() {
		return data;
	}

	public void setData(DayLogDataWrapper data) {
		this.data = data;
	}
	
	public static class DayLogDataWrapper{
		/**
		 * No field in the wrapper has an initializer, so every getter returns null, not "" or an
		 * empty list, until its setter runs.
		 */
		private ArrayList<UserStatuListContent.UserStatus> status;
		private ArrayList<JobListContent.JobItemContent> tasks;
		private String today_complete;
		private String avg_score;
		private String no_right_count;
		
		
		public ArrayList<UserStatuListContent.UserStatus> getStatus() {
			return status;
		}
		public void setStatus(ArrayList<UserStatuListContent.UserStatus> status) {
			this.status = status;
		}
		public ArrayList<JobListContent.JobItemContent> getTasks() {
			return tasks;
		}
		public void setTasks(ArrayList<JobListContent.JobItemContent> tasks) {
			this.tasks = tasks;
		}
		public String getToday_complete() {
			return today_complete;
		}
		public void setToday_complete(String today_complete) {
			this.today_complete = today_complete;
		}
		public String getAvg_score() {
			return avg_score;
		}
		public void setAvg_score(String avg_score) {
			this.avg_score = avg_score;
		}
		public String getNo_right_count() {
			return no_right_count;
		}
		public void setNo_right_count(String no_right_count) {
			this.no_right_count = no_right_count;
		}
	}
}
