/*
 * Holds a list of CRM company items and the ordering used to sort them. Each item keeps an id, a
 * title, an alias, a pinyin key and a responsible-person field. The item class is also its own
 * Comparator, so any instance can be passed to a sort. It orders items by a first-character key,
 * taken from the stored pinyin or, when that is empty, from the title's first character. The list
 * field stays null until setData is called.
 */
package com.smart.content;

import android.text.TextUtils;

import com.segment.util.CharUtil;
import com.smart.base.CommonUtils;
import com.smart.base.PinyinUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class CrmCompanyListContent extends BaseContent {
	private ArrayList<CrmCompanyItemContent> data = null;

	public ArrayList<CrmCompanyItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CrmCompanyItemContent> data) {
		this.data = data;
	}

	public static class CrmCompanyItemContent implements Serializable,
			Comparator<CrmCompanyItemContent> {

		private static final long serialVersionUID = 5982670782138163515L;
		private String id = "";
		private String title = "";
		private String alias = "";

		public String respons_customer = ""; // 负责人，（保留•）

		/**
		 * This field is public, and compare reads it first as the sort key; when it is empty,
		 * compare builds the key from the title instead.
		 */
		public String pinyin = "";

		public String getPinyin() {
			return pinyin;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		// 比较按照拼音，以数字开头的排在后面
		@Override
		public int compare(CrmCompanyItemContent o1, CrmCompanyItemContent o2) {
			// Empty titles go after non-empty ones and two empty titles tie, so substring(0, 1)
			// below never runs on an empty title.
			if (o1.getTitle().equals("")) {
				return o2.getTitle().equals("") ? 0 : 1;
			} else if (o2.getTitle().equals("")) {
				return -1;
			} else {
				
				String o1firstc = o1.getPinyin();
				if(TextUtils.isEmpty(o1firstc)){
					o1firstc = PinyinUtil.toPinyin(
							o1.getTitle().substring(0, 1)).toUpperCase();
				}
				String o2firstc = o2.getPinyin();
				if(TextUtils.isEmpty(o2firstc)){
					o2firstc = PinyinUtil.toPinyin(
							o2.getTitle().substring(0, 1)).toUpperCase();
				}
				
				// Two numeric keys compare by parsed value, with 0 passed as the fallback, so "3"
				// against "12" gives -1. A key that is numeric on only one side sorts after the
				// non-numeric key.
				if (CommonUtils.isNumeric(o1firstc)
						&& CommonUtils.isNumeric(o2firstc)) {
					int wzno1 = CommonUtils.parseIntOrDefault(o1firstc, 0);
					int wzno2 = CommonUtils.parseIntOrDefault(o2firstc, 0);
					if (wzno1 == wzno2) {
						return 0;
					} else if (wzno1 > wzno2) {
						return 1;
					} else {
						return -1;
					}
				} else if (CommonUtils.isNumeric(o1firstc)) {
					return 1;
				} else if (CommonUtils.isNumeric(o2firstc)) {
					return -1;
				} else {
					// 如果有一个是中文，则取中文比较
					if (CharUtil.isChineseChar(o1firstc.charAt(0))
							|| CharUtil.isChineseChar(o2firstc.charAt(0))) {
						// Keys starting with a Chinese character sort before other keys. Two
						// non-numeric keys with no Chinese start compare by their text.
						if (!CharUtil.isChineseChar(o1firstc.charAt(0))) {
							return 1;
						} else if (!CharUtil.isChineseChar(o2firstc.charAt(0))) {
							return -1;
						} else {
							return o1firstc.compareTo(o2firstc);
						}
					} else {
						return o1firstc.compareTo(o2firstc);
					}
				}
			}
		}

		/**
		 * Builds the upper-cased pinyin of the title's first character on every call and does not
		 * read the stored pinyin field.
		 */
		public String getFirst_char() {
			String vl = PinyinUtil.toPinyin(getTitle().substring(0, 1))
					.toUpperCase();
			return vl;
		}

	}
}
