package com.smart.content;

public class InitTableAppResultContent extends BaseContent {
	private ApplicationConfigContent.ApplicationConfigItem data = null;

	public ApplicationConfigContent.ApplicationConfigItem getData() {
		return data;
	}

	public void setData(ApplicationConfigContent.ApplicationConfigItem data) {
		this.data = data;
	}
}
