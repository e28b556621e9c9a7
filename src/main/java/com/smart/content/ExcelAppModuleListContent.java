package com.smart.content;

import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getTableAppDatas and searchTableApps.
 */
public class ExcelAppModuleListContent extends BaseContent {
	private ArrayList<ExcelAppModuleContent> data = new ArrayList<ExcelAppModuleContent>();
	private String total_count = "";

	public ArrayList<ExcelAppModuleContent> getData() {
		return data;
	}

	public void setData(ArrayList<ExcelAppModuleContent> data) {
		this.data = data;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}
}
