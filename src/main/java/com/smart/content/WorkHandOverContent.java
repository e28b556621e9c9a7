/*
 * Carries handed-over work as one WorkHandOverListContent. That object holds separate project and
 * task lists, both null until set.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *         任务交接 对象封装类
 */
public class WorkHandOverContent extends BaseContent implements Serializable {
	private WorkHandOverListContent data;

	public WorkHandOverListContent getData() {
		return data;
	}

	public void setData(WorkHandOverListContent data) {
		this.data = data;
	}

	/**
	 * Inner, non-static Serializable class. Java serialization of it also writes the enclosing
	 * WorkHandOverContent, which is itself Serializable.
	 */
	public class WorkHandOverListContent implements Serializable {
		private ArrayList<ProjectListContent.ProjectItemContent> projects = null;

		private ArrayList<JobListContent.JobItemContent> tasks = null;

		public ArrayList<JobListContent.JobItemContent> getTasks() {
			return tasks;
		}

		public void setTasks(ArrayList<JobListContent.JobItemContent> tasks) {
			this.tasks = tasks;
		}

		public ArrayList<ProjectListContent.ProjectItemContent> getProjects() {
			return projects;
		}

		public void setProjects(ArrayList<ProjectListContent.ProjectItemContent> projects) {
			this.projects = projects;
		}
	}
}
