package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getApproverTemplate.
 */
public class SettingApplicationListContent extends BaseContent {
	private ArrayList<SettingApplicationListItemContent> data = new ArrayList<SettingApplicationListItemContent>();

	public ArrayList<SettingApplicationListItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<SettingApplicationListItemContent> data) {
		this.data = data;
	}

	public static class ApplicationApproverListContent implements Serializable {
		private ArrayList<ApproverListContent> data = new ArrayList<ApproverListContent>();

		public ArrayList<ApproverListContent> getData() {
			return data;
		}

		public void setData(ArrayList<ApproverListContent> data) {
			this.data = data;
		}
	}

	public static class ApproverItemContent implements Serializable {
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

	public static class ApproverListContent implements Serializable {
		private String type = "";
		private ArrayList<ApproverItemContent> list = new ArrayList<ApproverItemContent>();

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public ArrayList<ApproverItemContent> getList() {
			return list;
		}

		public void setList(ArrayList<ApproverItemContent> list) {
			this.list = list;
		}
	}

	/**
	 * The server's answer to ServerApi.getCustomerTemplates, getMetaList and getProjectTemplateList.
	 */
	public static class CustomerTemplateListContent extends BaseContent {
		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();

		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}
	}

	public static class SettingApplicationListItemContent implements Serializable {
		private String id = "";
		private String content = "";
		private ApplicationApproverListContent data = null;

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

		public ApplicationApproverListContent getData() {
			return data;
		}

		public void setData(ApplicationApproverListContent data) {
			this.data = data;
		}
	}
}
