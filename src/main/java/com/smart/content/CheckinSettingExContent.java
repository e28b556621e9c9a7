/*
 * Wraps a single CheckinSettingContent in data, which stays null until setData is called.
 */
package com.smart.content;

public class CheckinSettingExContent extends BaseContent{
	
	private CheckinSettingContent data;

	public CheckinSettingContent getData() {
		return data;
	}

	public void setData(CheckinSettingContent data) {
		this.data = data;
	}


}
