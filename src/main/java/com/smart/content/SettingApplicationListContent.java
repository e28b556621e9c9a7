package com.smart.content;

import java.util.ArrayList;

public class SettingApplicationListContent extends BaseContent {
	private ArrayList<SettingApplicationListItemContent> data = new ArrayList<SettingApplicationListItemContent>();

	public ArrayList<SettingApplicationListItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<SettingApplicationListItemContent> data) {
		this.data = data;
	}

	public static class ApplicationApproverListContent {
		private ArrayList<ApproverListContent> data = new ArrayList<ApproverListContent>();

		public ArrayList<ApproverListContent> getData() {
			return data;
		}

		public void setData(ArrayList<ApproverListContent> data) {
			this.data = data;
		}
	}

	public static class ApproverItemContent {
		private String hint = "";
		private String user_id = "";

		public String getHint() {
			return hint;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
	}

	public static class ApproverListContent {
		private String type = "";
		private String list = "";

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getList() {
			return list;
		}

		public void setList(String list) {
			this.list = list;
		}
	}

	public static class CustomerTemplateListContent {
		private String ext_info = "";

		public String getExt_info() {
			return ext_info;
		}

		public void setExt_info(String ext_info) {
			this.ext_info = ext_info;
		}
	}

	public static class SettingApplicationListItemContent {
		private String id = "";
		private String content = "";
		private ArrayList<SettingApplicationListContent.ApproverListContent> data = new ArrayList<SettingApplicationListContent.ApproverListContent>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public ArrayList<SettingApplicationListContent.ApproverListContent> getData() {
			return data;
		}

		public void setData(ArrayList<SettingApplicationListContent.ApproverListContent> data) {
			this.data = data;
		}
	}
}
