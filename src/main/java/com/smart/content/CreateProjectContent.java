/*
 * Carries one project list item as the result of a create-project call, and data starts as null.
 */
package com.smart.content;

public class CreateProjectContent extends BaseContent {
	
	private ProjectListContent.ProjectItemContent data = null;

	public ProjectListContent.ProjectItemContent getData() {
		return data;
	}

	public void setData(ProjectListContent.ProjectItemContent data) {
		this.data = data;
	}
	
}
