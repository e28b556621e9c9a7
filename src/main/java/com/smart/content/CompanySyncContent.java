/*
 * Holds the payload of a company sync: company details, the group tree with its version, the
 * latest message time, conversations, and several pending-item lists. Three of those lists hold
 * TableFeedItemContent. It has no logic beyond getters and setters. Every field starts null, so
 * callers need to check each one before use.
 */
package com.smart.content;

import java.util.ArrayList;

public class CompanySyncContent extends BaseContent {
	// 组织详情
	private OrganizationInfoContent company_info;
	// 组织树
	private GroupInfoContent.GroupInfo groups_tree;
	// 组织树版本
	private String groups_version;
	// 最新的消息时间
	private String msg_latest_time;
	/**
	 * tasks_update, like every list here, is null until set, so an absent list and an empty list
	 * are distinct states.
	 */
	private ArrayList<String> tasks_update = null;
	// 组织树 临时数据存放
	private ArrayList<GroupInfoContent.GroupInfo> groups_temp; 
	// 群聊信息
	private ArrayList<CompanySyncChatContent> msgs = null;
	// 审批列表
	private ArrayList<String> flow_list = null;
	// 杂凑待处理列表
    private ArrayList<String> hybrid_need_handles = null;
    //table待处理列表
    private ArrayList<TableFeedItemContent> tableitem_list = null;
    //迭代神器待处理列表
    private ArrayList<TableFeedItemContent> iflow_list = null;
  //迭代神器抄送列表
    private ArrayList<TableFeedItemContent> iflow2_list = null;
    

	/**
	 * iflow_list, iflow2_list and tableitem_list share the TableFeedItemContent type, so only the
	 * field a list came from tells them apart.
	 */
	public ArrayList<TableFeedItemContent> getIflow_list() {
		return iflow_list;
	}

	public void setIflow_list(ArrayList<TableFeedItemContent> iflow_list) {
		this.iflow_list = iflow_list;
	}

	public ArrayList<TableFeedItemContent> getIflow2_list() {
		return iflow2_list;
	}

	public void setIflow2_list(ArrayList<TableFeedItemContent> iflow2_list) {
		this.iflow2_list = iflow2_list;
	}

	public ArrayList<TableFeedItemContent> getTableitem_list() {
		return tableitem_list;
	}

	public void setTableitem_list(ArrayList<TableFeedItemContent> tableitem_list) {
		this.tableitem_list = tableitem_list;
	}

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

	/**
	 * Returns null, not an empty string, until set. The same holds for getMsg_latest_time, since
	 * neither field has an initialiser.
	 */
	public String getGroups_version() {
		return groups_version;
	}

	public void setGroups_version(String groups_version) {
		this.groups_version = groups_version;
	}
	
	public String getMsg_latest_time() {
		return msg_latest_time;
	}

	public void setMsg_latest_time(String msg_latest_time) {
		this.msg_latest_time = msg_latest_time;
	}
	
	public ArrayList<String> getTasks_update() {
		return tasks_update;
	}

	public void setTasks_update(ArrayList<String> tasks_update) {
		this.tasks_update = tasks_update;
	}
	
	public void setGroups_temp(ArrayList<GroupInfoContent.GroupInfo> groups_temp) {
		this.groups_temp = groups_temp;
	}

	public ArrayList<GroupInfoContent.GroupInfo> getGroups_temp() {
		return groups_temp;
	}
	
	public void setMsgs(ArrayList<CompanySyncChatContent> msgs) {
		this.msgs = msgs;
	}
	
	public ArrayList<CompanySyncChatContent> getMsgs() {
		return msgs;
	}

	public ArrayList<String> getFlow_list() {
		return flow_list;
	}

	public void setFlow_list(ArrayList<String> flow_list) {
		this.flow_list = flow_list;
	}

	public ArrayList<String> getHybrid_need_handles() {
		return hybrid_need_handles;
	}

	public void setHybrid_need_handles(ArrayList<String> hybrid_need_handles) {
		this.hybrid_need_handles = hybrid_need_handles;
	}
	
}
