/*
 * Pairs a company's group tree with its company info: the outer object holds one DataWrapper in
 * data, null until setData, and the wrapper holds both parts, each null until its own setter is
 * called. Both classes implement Serializable.
 */
package com.smart.content;

public class OrganizationDetailContent extends BaseContent implements
		java.io.Serializable {

	private static final long serialVersionUID = -2464333692884049002L;

	public static class DataWrapper implements java.io.Serializable {
		private GroupInfoContent.GroupInfo groups_tree;

		private OrganizationInfoContent company_info;
		public DataWrapper() {
			groups_tree = null;
			company_info = null;
		}

		public void setGroups_tree(GroupInfoContent.GroupInfo groups_tree) {
			this.groups_tree = groups_tree;
		}

		public GroupInfoContent.GroupInfo getGroups_tree() {
			return groups_tree;
		}

		public void setCompany_info(OrganizationInfoContent company_info) {
			this.company_info = company_info;
		}

		public OrganizationInfoContent getCompany_info() {
			return company_info;
		}
	}

	private DataWrapper data;

	public OrganizationDetailContent() {
		data = null;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public DataWrapper getData() {
		return data;
	}

}
