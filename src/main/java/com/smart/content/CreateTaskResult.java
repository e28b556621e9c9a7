/*
 * Carries one job list item as the result of a create-task call, and data starts as null.
 */
package com.smart.content;

public class CreateTaskResult extends BaseContent {
	
	private JobListContent.JobItemContent data = null;

	public JobListContent.JobItemContent getData() {
		return data;
	}

	public void setData(JobListContent.JobItemContent data) {
		this.data = data;
	}
	
}
