package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.searchCompanies.
 */
public class SearchOrganizationContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private ArrayList<OrganizationInfoContent> items = new ArrayList<OrganizationInfoContent>();

		public ArrayList<OrganizationInfoContent> getItems() {
			return items;
		}

		public void setItems(ArrayList<OrganizationInfoContent> items) {
			this.items = items;
		}
	}
}
