/*
 * Wraps a list of OrganizationInfoContent entries as a BaseContent subclass; the list is null
 * until set.
 */
package com.smart.content;

import java.util.ArrayList;

public class UserCompayListContent extends BaseContent{
	private ArrayList<OrganizationInfoContent> data = null;

	public void setData(ArrayList<OrganizationInfoContent> data) {
		this.data = data;
	}

	public ArrayList<OrganizationInfoContent> getData() {
		return data;
	}
}
