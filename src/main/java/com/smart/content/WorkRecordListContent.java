package com.smart.content;

import java.util.ArrayList;

public class WorkRecordListContent extends BaseContent {
	private ArrayList<WorkRecordItemContent> data = new ArrayList<WorkRecordItemContent>();

	public ArrayList<WorkRecordItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<WorkRecordItemContent> data) {
		this.data = data;
	}

	public static class WorkRecordItemContent {
		private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();
		private ArrayList<String> evaluations = new ArrayList<String>();
		private String comments_count = "";
		private String id = "";
		private String group_id = "";
		private String created = "";
		private boolean evaluate = false;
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
		private String files = "";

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

		public boolean getEvaluate() {
			return evaluate;
		}

		public void setEvaluate(boolean evaluate) {
			this.evaluate = evaluate;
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

		public String getFiles() {
			return files;
		}

		public void setFiles(String files) {
			this.files = files;
		}

		public static class SaleChanceInfo {
		}

		public static class TaskInfo {
		}
	}
}
