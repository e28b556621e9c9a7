package com.smart.content;

public class UploadFileResultContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper {
		private String url = "";
		private String size = "";
		private String width = "";
		private String height = "";
		private String comment = "";
		private String task_id = "";
		private String task_content = "";
		private String customer_id = "";
		private String project_id = "";
		private String project_title = "";
		private String group_id = "";
		private String sale_phase_key = "";
		private String sale_phase_value = "";
		private String sale_chance_id = "";
		private String sale_chance_name = "";

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public String getWidth() {
			return width;
		}

		public void setWidth(String width) {
			this.width = width;
		}

		public String getHeight() {
			return height;
		}

		public void setHeight(String height) {
			this.height = height;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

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

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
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

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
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
	}
}
