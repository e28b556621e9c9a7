/*
 * Wraps one WorksInOneDayContent item with a server_time string. The item is null and the string
 * empty until their setters are called.
 */
package com.smart.content;

/**
 * 
 *         用户正在操作的工作文件
 */
public class WorkBoardMyNowContent extends BaseContent {
	private WorksInOneDayContent data = null;

	private String server_time = "";

	public String getServer_time() {
		return server_time;
	}

	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}

	public WorksInOneDayContent getData() {
		return data;
	}

	public void setData(WorksInOneDayContent data) {
		this.data = data;
	}
}
