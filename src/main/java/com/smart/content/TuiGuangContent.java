package com.smart.content;

/**
 * The server's answer to ServerApi.getPromoUrl.
 */
public class TuiGuangContent extends BaseContent {
	private String data = "";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
