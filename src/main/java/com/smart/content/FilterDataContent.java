package com.smart.content;

import com.alibaba.fastjson.JSON;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getCustomAppConfig.
 */
public class FilterDataContent extends BaseContent {
	private ArrayList<FilterSaveDataContent> data = new ArrayList<FilterSaveDataContent>();

	public ArrayList<FilterSaveDataContent> getData() {
		return data;
	}

	public void setData(ArrayList<FilterSaveDataContent> data) {
		this.data = data;
	}

	public static class FilterSaveDataContent implements Serializable {
		private FilterSaveDataListContent content = null;
		private String id = "";

		public FilterSaveDataListContent getContent() {
			return content;
		}

		public void setContent(FilterSaveDataListContent content) {
			this.content = content;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/** A copy made by a JSON round trip. */
		public FilterSaveDataContent deepCopy() {
			return JSON.parseObject(JSON.toJSONString(this), FilterSaveDataContent.class);
		}

		public static class FilterSaveDataListContent implements Serializable {
			private String app_id = "";
			private ArrayList<FilterListContent> commonFilter = new ArrayList<FilterListContent>();

			public String getApp_id() {
				return app_id;
			}

			public void setApp_id(String app_id) {
				this.app_id = app_id;
			}

			public ArrayList<FilterListContent> getCommonFilter() {
				return commonFilter;
			}

			public void setCommonFilter(ArrayList<FilterListContent> commonFilter) {
				this.commonFilter = commonFilter;
			}
		}
	}
}
