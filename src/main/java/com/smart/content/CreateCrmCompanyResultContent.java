/*
 * Carries the company detail returned by a create-company call, and data stays null until setData
 * stores it.
 */
package com.smart.content;

public class CreateCrmCompanyResultContent extends BaseContent {

	private CrmCompanyDetailContent data = null;

	public CrmCompanyDetailContent getData() {
		return data;
	}

	public void setData(CrmCompanyDetailContent data) {
		this.data = data;
	}

	
}
