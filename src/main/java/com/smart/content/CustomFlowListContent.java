/*
 * Wraps a list of ExcelAppModuleContent items as a BaseContent result, and the list is null until
 * setData stores one.
 */
package com.smart.content;

import java.util.ArrayList;

public class CustomFlowListContent extends BaseContent {

	private ArrayList<ExcelAppModuleContent> data = null;

	public ArrayList<ExcelAppModuleContent> getData() {
		return data;
	}

	public void setData(ArrayList<ExcelAppModuleContent> data) {
		this.data = data;
	}

}
