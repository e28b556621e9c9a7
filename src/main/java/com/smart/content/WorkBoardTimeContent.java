/*
 * Holds a list of WorksInMonthContent entries. While data is null, getData returns a fresh empty
 * list without storing it, so additions to that list are lost.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 
 *         用户个人工作时间以月归档的数据
 */
public class WorkBoardTimeContent extends BaseContent {
	private ArrayList<WorksInMonthContent> data = null;

	public ArrayList<WorksInMonthContent> getData() {
		if (null == data)
			return new ArrayList<WorksInMonthContent>();
		return data;
	}

	public void setData(ArrayList<WorksInMonthContent> data) {
		this.data = data;
	}
}
