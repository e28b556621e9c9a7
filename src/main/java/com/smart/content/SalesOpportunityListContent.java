/*
 * Carries opportunity records as a plain list payload, together with a noauth_count string that
 * reads as "0" when null.
 */
package com.smart.content;

import java.util.ArrayList;

public class SalesOpportunityListContent extends BaseContent{
	private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data = null;
	private String noauth_count = "";
	public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getData() {
		return data;
	}

	public void setData(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data) {
		this.data = data;
	}

	public String getNoauth_count() {
		// Only null maps to "0"; the initial "" is returned unchanged.
		return noauth_count == null ? "0" : noauth_count;
	}

	public void setNoauth_count(String noauth_count) {
		this.noauth_count = noauth_count;
	}

}
