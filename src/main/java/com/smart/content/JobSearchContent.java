/*
 * Wraps a task search result: data holds a count string, empty by default, and the matching tasks
 * as JobItemContent, null until set. The class only stores and returns these values; the task
 * rules live in JobItemContent.
 */
package com.smart.content;

import java.util.ArrayList;

public class JobSearchContent extends BaseContent{
	
	private WrapperContent data;

	public WrapperContent getData() {
		return data;
	}

	public void setData(WrapperContent data) {
		this.data = data;
	}

	public static class WrapperContent{
		private String count = "";
		private ArrayList<com.smart.content.JobListContent.JobItemContent> items = null;
		public String getCount() {
			return count;
		}
		public void setCount(String count) {
			this.count = count;
		}
		public ArrayList<com.smart.content.JobListContent.JobItemContent> getItems() {
			return items;
		}
		public void setItems(ArrayList<com.smart.content.JobListContent.JobItemContent> items) {
			this.items = items;
		}
	}

}
