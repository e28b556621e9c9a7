package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class JSCompanySyncContent implements Serializable {
	private OrganizationInfoContent company_info = null;
	private GroupInfoContent.GroupInfo groups_tree = null;
	private ArrayList<GroupInfoContent.GroupInfo> groups_temp = new ArrayList<GroupInfoContent.GroupInfo>();

	public OrganizationInfoContent getCompany_info() {
		return company_info;
	}

	public void setCompany_info(OrganizationInfoContent company_info) {
		this.company_info = company_info;
	}

	public GroupInfoContent.GroupInfo getGroups_tree() {
		return groups_tree;
	}

	public void setGroups_tree(GroupInfoContent.GroupInfo groups_tree) {
		this.groups_tree = groups_tree;
	}

	public ArrayList<GroupInfoContent.GroupInfo> getGroups_temp() {
		return groups_temp;
	}

	public void setGroups_temp(ArrayList<GroupInfoContent.GroupInfo> groups_temp) {
		this.groups_temp = groups_temp;
	}
}
