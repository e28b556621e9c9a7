/*
 * Returns the result of a customer update as a wrapper holding one customer_com_id string, which
 * defaults to "". The wrapper itself is null until set.
 */
package com.smart.content;

public class UpdateCustomerResultContent extends BaseContent{
	private UpdateCustomerResultWrapper data = null;

	public UpdateCustomerResultWrapper getData() {
		return data;
	}

	public void setData(UpdateCustomerResultWrapper data) {
		this.data = data;
	}
	
	public static class UpdateCustomerResultWrapper{
		private String customer_com_id = "";

		public String getCustomer_com_id() {
			return customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}
	}
}
