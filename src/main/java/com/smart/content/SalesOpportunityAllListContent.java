/*
 * Wraps one SalesOpportunityListItemContent page as the payload of a BaseContent response. The
 * page holds the opportunity records along with two counts kept as strings, count and
 * noauth_count.
 */
package com.smart.content;

import java.util.ArrayList;

public class SalesOpportunityAllListContent extends BaseContent{
	private SalesOpportunityListItemContent data = null;
	
	public SalesOpportunityListItemContent getData() {
		return data;
	}
	public void setData(SalesOpportunityListItemContent data) {
		this.data = data;
	}
	public static class SalesOpportunityListItemContent{
		/**
		 * Null until set, so callers must check before iterating.
		 */
		private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> list = null;
		private String count = "";
		private String noauth_count = "";
		public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getList() {
			return list;
		}
		public void setList(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> list) {
			this.list = list;
		}
		public String getCount() {
			return count;
		}
		public void setCount(String count) {
			this.count = count;
		}
		public String getNoauth_count() {
			// A null noauth_count reads as "0", but the initial empty string is returned as it is,
			// and count gets no such default.
			return noauth_count == null ? "0" : noauth_count;
		}
		public void setNoauth_count(String noauth_count) {
			this.noauth_count = noauth_count;
		}
		
	}
}
