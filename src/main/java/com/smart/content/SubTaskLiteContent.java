/*
 * Holds the input for a light subtask as plain string fields that default to "". They cover text
 * and rich-text content, start and end dates, owner and follower user id strings, an attached
 * resource with its length and file id, a level, a notice setting and a customer id. No field is
 * parsed or validated here, and getters return exactly what was set, including null if a setter
 * received null.
 */
package com.smart.content;

public class SubTaskLiteContent extends BaseContent{
	private String content = "";
	private String content_rich = "";
	private String end_date = "";
	private String start_date = "";
	/**
	 * Several users may be held in this one string, as in follower_user_ids; this class neither
	 * splits nor checks its format.
	 */
	private String owner_user_ids = "";
	private String resource = "";
	/**
	 * Kept as a string next to resource rather than as a number, so any conversion is left to the
	 * caller.
	 */
	private String resource_length = "";
	private String file_id = "";
	private String follower_user_ids = "";
	private String level = "";
	private String notice_set = "";
	private String customer_id = "";
	public String getContent_rich() {
		return content_rich;
	}

	public void setContent_rich(String content_rich) {
		this.content_rich = content_rich;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getEnd_date() {
		return end_date;
	}
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
	public String getOwner_user_ids() {
		return owner_user_ids;
	}
	public void setOwner_user_ids(String owner_user_ids) {
		this.owner_user_ids = owner_user_ids;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getResource_length() {
		return resource_length;
	}
	public void setResource_length(String resource_length) {
		this.resource_length = resource_length;
	}
	public String getFile_id() {
		return file_id;
	}
	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}
	public String getStart_date() {
		return start_date;
	}
	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}
	public String getFollower_user_ids() {
		return follower_user_ids;
	}
	public void setFollower_user_ids(String follower_user_ids) {
		this.follower_user_ids = follower_user_ids;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getNotice_set() {
		return notice_set;
	}
	public void setNotice_set(String notice_set) {
		this.notice_set = notice_set;
	}
	public String getCustomer_id() {
		return customer_id;
	}
	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
	}
}
