package com.smart.content;

public class CallMeetingTotalBillContent {
	private String launcherId = "";
	private String launchDate = "";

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
}
