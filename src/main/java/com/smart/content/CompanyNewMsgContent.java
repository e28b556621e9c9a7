/*
 * Wraps a payload holding a list of company ids and a flag about clearing push devices.
 */
package com.smart.content;

import java.util.ArrayList;

public class CompanyNewMsgContent extends BaseContent{
	private DataWrapper data;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}
	
	public static class DataWrapper {
		// 组织列表
		private ArrayList<String> company_ids = null;
		// 清除推送设备
		private boolean clean_device = false;
		/**
		 * Null until set, while clean_device defaults to false.
		 */
		public ArrayList<String> getCompany_ids() {
			return company_ids;
		}
		public void setCompany_ids(ArrayList<String> company_ids) {
			this.company_ids = company_ids;
		}
		public boolean isClean_device() {
			return clean_device;
		}
		public void setClean_device(boolean clean_device) {
			this.clean_device = clean_device;
		}
	}
}
