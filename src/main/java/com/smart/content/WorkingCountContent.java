package com.smart.content;

/**
 * @describe 首页summary展示的数据内容
 */
public class WorkingCountContent extends BaseContent {
	private IndexWorkingCountContent data;

	public IndexWorkingCountContent getData() {
		return data;
	}

	public void setData(IndexWorkingCountContent data) {
		this.data = data;
	}

	/**
	 * This is a non-static inner class, so each instance needs an enclosing WorkingCountContent.
	 */
	public class IndexWorkingCountContent {
		private String working_count = "";

		private String today = "";

		private String thisWeek = "";

		private String thisMonth = "";

		private String min_hour = "";

		public String getMin_hour() {
			return min_hour;
		}

		public void setMin_hour(String min_hour) {
			this.min_hour = min_hour;
		}

		/**
		 * An empty value reads as "0". This getter has no null check, so storing null through the
		 * setter makes it throw NullPointerException. getToday behaves the same way.
		 */
		public String getWorking_count() {
			return working_count.equals("") ? "0" : working_count;
		}

		public void setWorking_count(String working_count) {
			this.working_count = working_count;
		}

		public String getToday() {
			return today.equals("") ? "0" : today;
		}

		public void setToday(String today) {
			this.today = today;
		}

		/**
		 * Both null and empty read as "0". getThisMonth does the same.
		 */
		public String getThisWeek() {
			if (thisWeek == null || thisWeek.equals("")) {
				return "0";
			}
			return thisWeek;
		}

		public void setThisWeek(String thisWeek) {
			this.thisWeek = thisWeek;
		}

		public String getThisMonth() {
			if (thisMonth == null || thisMonth.equals("")) {
				return "0";
			}
			return thisMonth;
		}

		public void setThisMonth(String thisMonth) {
			this.thisMonth = thisMonth;
		}

	}
}
