/*
 * Holds one frequent-contact entry, which pairs a group id with another user's id, and can be
 * serialized.
 */
package com.smart.content;

import java.io.Serializable;

//常用联系人
public class ContactFavContent extends BaseContent implements Serializable{

	private static final long serialVersionUID = -4083710935763434326L;
	private String group_id = "";
	private String another_uid = "";

	public ContactFavContent(String groupId, String anotherUid) {
		super();
		this.group_id = groupId;
		this.setAnother_uid(anotherUid);
	}
	public ContactFavContent() {
		super();
	}
	/**
	 * Returns "" in place of null, because either setter or the two-argument constructor can store
	 * null.
	 */
	public String getGroup_id() {
		return group_id==null ? "" : group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public void setAnother_uid(String another_uid) {
		this.another_uid = another_uid;
	}
	public String getAnother_uid() {
		return another_uid==null ? "" : another_uid;
	}
}
