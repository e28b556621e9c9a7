/*
 * Models a JSON message returned from a web view. It has the strings type, url, function_name,
 * value and result_data, plus nested show-more, comment, custom, detail and file items and the
 * lists data and file_items. The scalar strings default to empty, while the nested objects and
 * data start null. Only getFile_items creates and stores an empty list on first read, so callers
 * can add files to it directly.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * @describe webview 返回的json数据接口格式
 */
public class WebViewMobileContent extends BaseContent {
	private String type = "";

	private String url = "";

	private String function_name = "";

	private String value = "";

	private String result_data = "";

	/**
	 * Nested items stay null until set, and their getters return them unchanged, so callers must
	 * null-check them.
	 */
	private MoreContent show_more;

	private CommonCommentListContent comment_item;

	private ShenpiCustomItemContent cus_item;

	private WebGotoClinetContent detail_item;

	private FileItemContent file_item;

	public MoreContent getShow_more() {
		return show_more;
	}

	public void setShow_more(MoreContent show_more) {
		this.show_more = show_more;
	}

	public String getResult_data() {
		return result_data;
	}

	public void setResult_data(String result_data) {
		this.result_data = result_data;
	}

	/**
	 * Has no default, so getData can return null.
	 */
	private ArrayList<webCommonContent> data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFunction_name() {
		return function_name;
	}

	public void setFunction_name(String function_name) {
		this.function_name = function_name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ShenpiCustomItemContent getCus_item() {
		return cus_item;
	}

	public void setCus_item(ShenpiCustomItemContent cus_item) {
		this.cus_item = cus_item;
	}

	public WebGotoClinetContent getDetail_item() {
		return detail_item;
	}

	public void setDetail_item(WebGotoClinetContent detail_item) {
		this.detail_item = detail_item;
	}

	public FileItemContent getFile_item() {
		return file_item;
	}

	public void setFile_item(FileItemContent file_item) {
		this.file_item = file_item;
	}

	public CommonCommentListContent getComment_item() {
		return comment_item;
	}

	public void setComment_item(CommonCommentListContent comment_item) {
		this.comment_item = comment_item;
	}

	public ArrayList<webCommonContent> getData() {
		return data;
	}

	public void setData(ArrayList<webCommonContent> data) {
		this.data = data;
	}

	private ArrayList<FileItemContent> file_items;

	/**
	 * Creates and keeps an empty list on first read, so later calls return the same instance and
	 * additions to it persist.
	 */
	public ArrayList<FileItemContent> getFile_items() {
		if (null == file_items)
			file_items = new ArrayList<FileItemContent>();
		return file_items;
	}

	public void setFile_items(ArrayList<FileItemContent> file_items) {
		this.file_items = file_items;
	}

	/**
	 * Static nested entry type for the data list; title, desc and content all default to empty
	 * strings.
	 */
	public static class webCommonContent extends BaseContent {
		private String title = "";

		private String desc = "";

		private String content = "";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}

	/**
	 * Static nested holder for show_more; its package-private title defaults to empty.
	 */
	public static class MoreContent extends BaseContent {
		String title = "";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
