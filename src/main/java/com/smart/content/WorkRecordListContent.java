package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to
 * ServerApi.filterByKeywordInCategory, listByCategory, queryByKeywordInCategory and searchByKeywordInCategory.
 */
public class WorkRecordListContent extends BaseContent {
	private ArrayList<WorkRecordItemContent> data = new ArrayList<WorkRecordItemContent>();

	public ArrayList<WorkRecordItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<WorkRecordItemContent> data) {
		this.data = data;
	}

	public static class WorkRecordItemContent implements Serializable {
		private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();
		private ArrayList<String> evaluations = new ArrayList<String>();
		private String comments_count = "";
		private String id = "";
		private String group_id = "";
		private String created = "";
		private String user_id = "";
		private String nickname = "";
		private String content = "";
		private String type = "";
		private String customer_status_str = "";
		private TaskInfo task_info = null;
		private SaleChanceInfo sale_chance_info = null;
		private String customer_id = "";
		private String customer_name = "";
		private String loc_name = "";
		private ArrayList<String> location = new ArrayList<String>();
		private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		public ArrayList<String> getEvaluations() {
			return evaluations;
		}

		public void setEvaluations(ArrayList<String> evaluations) {
			this.evaluations = evaluations;
		}

		public String getComments_count() {
			return comments_count;
		}

		public void setComments_count(String comments_count) {
			this.comments_count = comments_count;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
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

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getCustomer_status_str() {
			return customer_status_str;
		}

		public void setCustomer_status_str(String customer_status_str) {
			this.customer_status_str = customer_status_str;
		}

		public TaskInfo getTask_info() {
			return task_info;
		}

		public void setTask_info(TaskInfo task_info) {
			this.task_info = task_info;
		}

		public SaleChanceInfo getSale_chance_info() {
			return sale_chance_info;
		}

		public void setSale_chance_info(SaleChanceInfo sale_chance_info) {
			this.sale_chance_info = sale_chance_info;
		}

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getCustomer_name() {
			return customer_name;
		}

		public void setCustomer_name(String customer_name) {
			this.customer_name = customer_name;
		}

		public String getLoc_name() {
			return loc_name;
		}

		public void setLoc_name(String loc_name) {
			this.loc_name = loc_name;
		}

		public ArrayList<String> getLocation() {
			return location;
		}

		public void setLocation(ArrayList<String> location) {
			this.location = location;
		}

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		/** Whether this user has evaluated it. */
		public boolean isEvaluate(String userId) {
			return evaluations != null && evaluations.contains(userId);
		}

		public void addEvaluation(String userId) {
			if (evaluations == null)
				evaluations = new ArrayList<String>();
			if (!evaluations.contains(userId))
				evaluations.add(userId);
		}

		public void removeEvaluation(String userId) {
			if (evaluations != null)
				evaluations.remove(userId);
		}

		public static class SaleChanceInfo implements Serializable {
			private String sale_chance_id = "";
			private String sale_chance_name = "";
			private String sale_phase_key = "";
			private String sale_phase_value = "";

			public String getSale_chance_id() {
				return sale_chance_id;
			}

			public void setSale_chance_id(String sale_chance_id) {
				this.sale_chance_id = sale_chance_id;
			}

			public String getSale_chance_name() {
				return sale_chance_name;
			}

			public void setSale_chance_name(String sale_chance_name) {
				this.sale_chance_name = sale_chance_name;
			}

			public String getSale_phase_key() {
				return sale_phase_key;
			}

			public void setSale_phase_key(String sale_phase_key) {
				this.sale_phase_key = sale_phase_key;
			}

			public String getSale_phase_value() {
				return sale_phase_value;
			}

			public void setSale_phase_value(String sale_phase_value) {
				this.sale_phase_value = sale_phase_value;
			}
		}

		public static class TaskInfo implements Serializable {
			private String task_id = "";
			private String task_content = "";
			private String project_id = "";
			private String project_title = "";
			private String customer_id = "";
			private String group_id = "";
			private String comment = "";

			public String getTask_id() {
				return task_id;
			}

			public void setTask_id(String task_id) {
				this.task_id = task_id;
			}

			public String getTask_content() {
				return task_content;
			}

			public void setTask_content(String task_content) {
				this.task_content = task_content;
			}

			public String getProject_id() {
				return project_id;
			}

			public void setProject_id(String project_id) {
				this.project_id = project_id;
			}

			public String getProject_title() {
				return project_title;
			}

			public void setProject_title(String project_title) {
				this.project_title = project_title;
			}

			public String getCustomer_id() {
				return customer_id;
			}

			public void setCustomer_id(String customer_id) {
				this.customer_id = customer_id;
			}

			public String getGroup_id() {
				return group_id;
			}

			public void setGroup_id(String group_id) {
				this.group_id = group_id;
			}

			public String getComment() {
				return comment;
			}

			public void setComment(String comment) {
				this.comment = comment;
			}
		}
	}
}
