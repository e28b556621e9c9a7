package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterListContent extends BaseContent {
	private ArrayList<FilterContent> filters = new ArrayList<FilterContent>();
	private String name = "";

	public ArrayList<FilterContent> getFilters() {
		return filters;
	}

	public void setFilters(ArrayList<FilterContent> filters) {
		this.filters = filters;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static class FilterContent implements Serializable {
		private String field = "";
		private String title = "";
		private String type = "";
		private ArrayList<OptionContent> options = new ArrayList<OptionContent>();

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public ArrayList<OptionContent> getOptions() {
			return options;
		}

		public void setOptions(ArrayList<OptionContent> options) {
			this.options = options;
		}
	}

	public static class OptionContent implements Serializable {
		private String title = "";
		private String type = "";
		private String content = "";
		private ArrayList<String> contents = new ArrayList<String>();

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public ArrayList<String> getContents() {
			return contents;
		}

		public void setContents(ArrayList<String> contents) {
			this.contents = contents;
		}
	}
}
