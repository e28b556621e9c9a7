package com.smart.content;

/**
 * The server's answer to ServerApi.updateTableAppOperators.
 */
public class InitTableAppResultContent extends BaseContent {
	private ApplicationConfigContent.ApplicationConfigItem data = null;

	public ApplicationConfigContent.ApplicationConfigItem getData() {
		return data;
	}

	public void setData(ApplicationConfigContent.ApplicationConfigItem data) {
		this.data = data;
	}
}
