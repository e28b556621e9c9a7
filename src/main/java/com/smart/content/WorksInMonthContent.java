/*
 * Groups WorksInOneDayContent entries under a date and a total_time string. It reports whether any
 * entry has is_sync equal to "0".
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 
 *         用户工作时间按天或按月的数据封装类
 */
public class WorksInMonthContent extends BaseContent {
	private String date = "";

	private String total_time;

	private ArrayList<WorksInOneDayContent> works = null;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTotal_time() {
		return total_time;
	}

	public void setTotal_time(String total_time) {
		this.total_time = total_time;
	}

	public ArrayList<WorksInOneDayContent> getWorks() {
		return works == null ? new ArrayList<WorksInOneDayContent>() : works;
	}

	public void setWorks(ArrayList<WorksInOneDayContent> works) {
		this.works = works;
	}

	/**
	 * Returns true at the first non-null entry whose getIs_sync() equals "0". It returns false
	 * when works is null or empty, since getWorks then yields an empty list. An entry whose
	 * getIs_sync() returns null makes the equals call throw.
	 */
	public boolean isOnWorking() {
		for (WorksInOneDayContent content : getWorks()) {
			if (null != content && content.getIs_sync().equals("0"))
				return true;
		}

		return false;
	}
}
