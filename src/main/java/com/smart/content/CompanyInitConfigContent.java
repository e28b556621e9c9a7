package com.smart.content;

import com.alibaba.fastjson.JSON;
import java.io.Serializable;
import java.util.ArrayList;

public class CompanyInitConfigContent implements Serializable {
	private ArrayList<CompanyLevelContent> data = new ArrayList<CompanyLevelContent>();

	public ArrayList<CompanyLevelContent> getData() {
		return data;
	}

	public void setData(ArrayList<CompanyLevelContent> data) {
		this.data = data;
	}

	public static class CompanyLevelContent implements Serializable {
		private String name = "";
		private String level = "";
		private CompanyTypeContent level_content = null;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public CompanyTypeContent getLevel_content() {
			return level_content;
		}

		public void setLevel_content(CompanyTypeContent level_content) {
			this.level_content = level_content;
		}
	}

	public static class CompanyTypeContent implements Serializable {
		private String name = "";
		private String mutiple_select = "";
		private ArrayList<CompanyTypeItemContent> items = new ArrayList<CompanyTypeItemContent>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getMutiple_select() {
			return mutiple_select;
		}

		public void setMutiple_select(String mutiple_select) {
			this.mutiple_select = mutiple_select;
		}

		public ArrayList<CompanyTypeItemContent> getItems() {
			return items;
		}

		public void setItems(ArrayList<CompanyTypeItemContent> items) {
			this.items = items;
		}
	}

	public static class CompanyTypeItemContent implements Serializable {
		private String type = "";
		private ArrayList<String> content = new ArrayList<String>();
		private String name = "";
		private String hint = "";
		private CompanyTypeContent sub_items = null;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public ArrayList<String> getContent() {
			return content;
		}

		public void setContent(ArrayList<String> content) {
			this.content = content;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getHint() {
			return hint;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		public CompanyTypeContent getSub_items() {
			return sub_items;
		}

		public void setSub_items(CompanyTypeContent sub_items) {
			this.sub_items = sub_items;
		}

		/** A copy made by a JSON round trip. */
		public CompanyTypeItemContent deepCopy() {
			return JSON.parseObject(JSON.toJSONString(this), CompanyTypeItemContent.class);
		}
	}
}
