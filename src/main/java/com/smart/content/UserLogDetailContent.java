package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;
import com.smart.content.WorkRecordListContent.WorkRecordItemContent.SaleChanceInfo;
import com.smart.content.WorkRecordListContent.WorkRecordItemContent.TaskInfo;

/**
 * The server's answer to ServerApi.saveRecord.
 */
public class UserLogDetailContent extends BaseContent {
	private UserLogDetailContent.UserLogDetailWrapper data = null;

	public UserLogDetailContent.UserLogDetailWrapper getData() {
		return data;
	}

	public void setData(UserLogDetailContent.UserLogDetailWrapper data) {
		this.data = data;
	}

	public static class LogItemContent implements Serializable {
		private String id = "";
		private String created = "";
		private String type = "";
		private TaskInfo task_info = null;
		private String content = "";
		private String customer_status = "";
		private SaleChanceInfo sale_chance_info = null;
		private String customer_id = "";
		private String customer_name = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public TaskInfo getTask_info() {
			return task_info;
		}

		public void setTask_info(TaskInfo task_info) {
			this.task_info = task_info;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getCustomer_status() {
			return customer_status;
		}

		public void setCustomer_status(String customer_status) {
			this.customer_status = customer_status;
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
	}

	public static class ProjectStatusContent implements Serializable {
		private String total_count = "";
		private String complete_count = "";
		private String project_title = "";
		private String project_id = "";

		public String getTotal_count() {
			return total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}

		public String getComplete_count() {
			return complete_count;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public String getProject_title() {
			return project_title;
		}

		public void setProject_title(String project_title) {
			this.project_title = project_title;
		}

		public String getProject_id() {
			return project_id;
		}

		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}
	}

	public static class UserLogDetailWrapper implements Serializable {
		private ArrayList<CustomerCommentsItemContent> comments = new ArrayList<CustomerCommentsItemContent>();
		private ArrayList<String> evaluations = new ArrayList<String>();
		private String group_id = "";
		private String date = "";
		private String wr_sum = "";
		private String user_id = "";
		private String content = "";
		private ArrayList<String> followers = new ArrayList<String>();
		private ArrayList<ProjectStatusContent> project_info = new ArrayList<ProjectStatusContent>();
		private ArrayList<LogItemContent> wr_list = new ArrayList<LogItemContent>();
		private String nickname = "";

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

		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getWr_sum() {
			return wr_sum;
		}

		public void setWr_sum(String wr_sum) {
			this.wr_sum = wr_sum;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public ArrayList<String> getFollowers() {
			return followers;
		}

		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}

		public ArrayList<ProjectStatusContent> getProject_info() {
			return project_info;
		}

		public void setProject_info(ArrayList<ProjectStatusContent> project_info) {
			this.project_info = project_info;
		}

		public ArrayList<LogItemContent> getWr_list() {
			return wr_list;
		}

		public void setWr_list(ArrayList<LogItemContent> wr_list) {
			this.wr_list = wr_list;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		/** Whether this user has evaluated it. */
		public boolean isEvaluate(String userId) {
			return evaluations != null && evaluations.contains(userId);
		}
	}
}
