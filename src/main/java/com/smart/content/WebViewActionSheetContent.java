/*
 * Holds action-sheet options for a web view: a base URL, a flow_id and a list of
 * ActionSheetContent entries. Each entry has string fields such as name, desc and operation_key.
 * Every field starts null and changes only through its setter, and getData returns whatever list
 * reference was stored.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * @describe webview actionsheet选项实体类
 */
public class WebViewActionSheetContent extends BaseContent {
	/**
	 * These fields have no defaults, so their getters return null until set.
	 */
	private String baseUrl;
	
	private String flow_id;

	private ArrayList<ActionSheetContent> data;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String flow_id) {
		this.flow_id = flow_id;
	}

	public ArrayList<ActionSheetContent> getData() {
		return data;
	}

	public void setData(ArrayList<ActionSheetContent> data) {
		this.data = data;
	}

	/**
	 * Inner, non-static class: creating an entry directly needs an enclosing instance, as in
	 * outer.new ActionSheetContent().
	 */
	public class ActionSheetContent {

		private String desc;

		private String handled_number;

		private String mapStr;

		private String name;

		private String operation_key;

		private String showOperate;

		/**
		 * Held as one String despite its name; no splitting into items is done here.
		 */
		private String showStrList;

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getHandled_number() {
			return handled_number;
		}

		public void setHandled_number(String handled_number) {
			this.handled_number = handled_number;
		}

		public String getMapStr() {
			return mapStr;
		}

		public void setMapStr(String mapStr) {
			this.mapStr = mapStr;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getOperation_key() {
			return operation_key;
		}

		public void setOperation_key(String operation_key) {
			this.operation_key = operation_key;
		}

		public String getShowOperate() {
			return showOperate;
		}

		public void setShowOperate(String showOperate) {
			this.showOperate = showOperate;
		}

		public String getShowStrList() {
			return showStrList;
		}

		public void setShowStrList(String showStrList) {
			this.showStrList = showStrList;
		}
	}
}
