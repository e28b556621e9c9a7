package com.smart.content;

/**
 * The server's answer to ServerApi.getAllCanViewWorkRecordsCount.
 */
public class AllWorkRecordCountContent extends BaseContent {
	private String data = "";
	private String time = "";
	private String total_count = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}
}
