/*
 * Carries a single customer item as the result of a customer-detail request, and data starts as
 * null.
 */
package com.smart.content;

public class CustomerDetailContent extends BaseContent {

	private CustomerListContent.CustomerItemContent data = null;

	public CustomerListContent.CustomerItemContent getData() {
		return data;
	}

	public void setData(CustomerListContent.CustomerItemContent data) {
		this.data = data;
	}
	
}
