/*
 * Carries the list of ShenpiConfigItemContent entries as a response payload; the list is null
 * until set.
 */
package com.smart.content;

import java.util.ArrayList;

public class ShenpiConfigListContent extends BaseContent {
	private ArrayList<ShenpiConfigItemContent> data = null;

	public ArrayList<ShenpiConfigItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<ShenpiConfigItemContent> data) {
		this.data = data;
	}

}
