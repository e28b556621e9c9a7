package com.smart.content;

import java.io.Serializable;

public class CallMeetingTotalBillContent implements Serializable {
	private String launcherId = "";
	private String launchDate = "";
	private String desc = "";
	private String fee = "";
	private String duration = "";
	private String member_count = "";

	public String getLauncherId() {
		return launcherId;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
	}

	public String getLaunchDate() {
		return launchDate;
	}

	public void setLaunchDate(String launchDate) {
		this.launchDate = launchDate;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getMember_count() {
		return member_count;
	}

	public void setMember_count(String member_count) {
		this.member_count = member_count;
	}

	/** The text of column index: description, fee, duration, member count. */
	public String getIndex(int index) {
		switch (index) {
		case 0:
			return desc;
		case 1:
			return fee;
		case 2:
			return duration;
		default:
			return member_count;
		}
	}
}
