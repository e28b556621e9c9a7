/*
 * Wraps a list of approver items. getData and setData read and write the package-private approvers
 * field, which stays null until it is set.
 */
package com.smart.content;

import java.util.ArrayList;

public class CustomFlowUserListContent extends BaseContent {

	ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approvers = null;

	public ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> getData() {
		return approvers;
	}

	public void setData(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> data) {
		this.approvers = data;
	}

}
