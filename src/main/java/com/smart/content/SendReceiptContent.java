package com.smart.content;

import java.io.Serializable;

public class SendReceiptContent implements Serializable {
	private String from = "";
	private String nickname = "";
	private String company_id = "";
	private String rid = "";
	private String p2p_another_uid = "";
	private String user_id = "";

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getP2p_another_uid() {
		return p2p_another_uid;
	}

	public void setP2p_another_uid(String p2p_another_uid) {
		this.p2p_another_uid = p2p_another_uid;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
