/*
 * Carries a list of start entries, each holding a name, a type and a URL string that default to ""
 * and are returned unchanged by their getters.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class StartListContent extends BaseContent implements Serializable{
	/**
	 * No initializer, so getData returns null until setData supplies a list.
	 */
	private ArrayList<StartContent> data;

	public ArrayList<StartContent> getData() {
		return data;
	}

	public void setData(ArrayList<StartContent> data) {
		this.data = data;
	}
	
	public static class StartContent {
		private String start_name = "";
		private String start_type = "";
		private String start_url = "";
		public String getStart_name() {
			return start_name;
		}
		public void setStart_name(String start_name) {
			this.start_name = start_name;
		}
		public String getStart_type() {
			return start_type;
		}
		public void setStart_type(String start_type) {
			this.start_type = start_type;
		}
		public String getStart_url() {
			return start_url;
		}
		public void setStart_url(String start_url) {
			this.start_url = start_url;
		}
	}
}
