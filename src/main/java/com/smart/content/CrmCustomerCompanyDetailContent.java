/*
 * Holds the detail of one customer company as a BaseContent result: the company info, the
 * customers linked to it and its sale-opportunity list. These are grouped in a nested wrapper,
 * which is stored in data. Every field, including data, is null until its setter runs.
 */
package com.smart.content;

import java.util.ArrayList;

public class CrmCustomerCompanyDetailContent extends BaseContent {

	private CrmCustomerCompanyDetailWrapper data = null;

	public CrmCustomerCompanyDetailWrapper getData() {
		return data;
	}

	public void setData(CrmCustomerCompanyDetailWrapper data) {
		this.data = data;
	}
	
	public static class CrmCustomerCompanyDetailWrapper{
		//公司信息
		private CrmCompanyDetailContent com_info = null;

		private ArrayList<CustomerListContent.CustomerItemContent> customers = null;
		
		/**
		 * Reuses the sale-opportunity item type from SalesOpportunityDetailContent, and the
		 * customers list reuses the item type from CustomerListContent.
		 */
		private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> sale_chance_list = null;

		public CrmCompanyDetailContent getCom_info() {
			return com_info;
		}

		public void setCom_info(CrmCompanyDetailContent com_info) {
			this.com_info = com_info;
		}

		public ArrayList<CustomerListContent.CustomerItemContent> getCustomers() {
			return customers;
		}

		public void setCustomers(ArrayList<CustomerListContent.CustomerItemContent> customers) {
			this.customers = customers;
		}

		public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getSale_chance_list() {
			return sale_chance_list;
		}

		public void setSale_chance_list(
				ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> sale_chance_list) {
			this.sale_chance_list = sale_chance_list;
		}
		
		
	}
}
