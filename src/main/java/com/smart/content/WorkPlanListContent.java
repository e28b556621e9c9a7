/*
 * Wraps a list of WorkPlanContent as response data. The package-private list is null until set,
 * and getData returns it unchanged.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 工作计划 对象列表封装类
 */
public class WorkPlanListContent extends BaseContent implements Serializable {

	ArrayList<WorkPlanContent> data;

	public ArrayList<WorkPlanContent> getData() {
		return data;
	}

	public void setData(ArrayList<WorkPlanContent> data) {
		this.data = data;
	}

}
