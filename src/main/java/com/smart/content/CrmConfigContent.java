/*
 * Holds the CRM configuration as a BaseContent result: sale phases, customer sources and customer
 * statuses, grouped in a nested CrmConfig. Each list is null until its setter runs, and the
 * getters return the stored lists themselves, so callers need to check for null.
 */
package com.smart.content;

import java.util.ArrayList;

public class CrmConfigContent extends BaseContent {

	public static class CrmConfig{
		//销售阶段
		private ArrayList<SaleStepContent.SaleStep> phase_config;
		//客户来源
		private ArrayList<String> source_config;
		//客户状态
		private ArrayList<String> customer_status_config;
		
		public ArrayList<String> getSource_config() {
			return source_config;
		}
		public void setSource_config(ArrayList<String> source_config) {
			this.source_config = source_config;
		}
		
		public ArrayList<SaleStepContent.SaleStep> getPhase_config() {
			return phase_config;
		}
		public void setPhase_config(ArrayList<SaleStepContent.SaleStep> phase_config) {
			this.phase_config = phase_config;
		}
		public ArrayList<String> getCustomer_status_config() {
			return customer_status_config;
		}
		public void setCustomer_status_config(
				ArrayList<String> customer_status_config) {
			this.customer_status_config = customer_status_config;
		}
		
		
	}
	
	/**
	 * Stays null until setData is called.
	 */
	private CrmConfig data = null;

	public CrmConfig getData() {
		return data;
	}

	public void setData(CrmConfig data) {
		this.data = data;
	}

	
}
