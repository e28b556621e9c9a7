/*
 * Wraps a list of frequent-contact entries as a BaseContent result, and the list stays null until
 * setData is called.
 */
package com.smart.content;

import java.util.ArrayList;

// 常用联系人 列表
public class ContactFavListContent extends BaseContent {
	private ArrayList<ContactFavContent> data = null;

	public void setData(ArrayList<ContactFavContent> data) {
		this.data = data;
	}

	public ArrayList<ContactFavContent> getData() {
		return this.data;
	}
}
