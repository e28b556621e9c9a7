/*
 * Holds a list of birthday strings and an ignore date as a serializable BaseContent result.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerBirthdayContent extends BaseContent implements Serializable {

	private static final long serialVersionUID = -6186293529393329791L;

	private String ignore_date = "";

	/**
	 * Starts as an empty list, but setBirthday_list can replace it with null.
	 */
	private ArrayList<String> birthday_list = new ArrayList<String>();

	public ArrayList<String> getBirthday_list() {
		return birthday_list;
	}

	public void setBirthday_list(ArrayList<String> birthday_list) {
		this.birthday_list = birthday_list;
	}

	public String getIgnore_date() {
		return ignore_date;
	}

	public void setIgnore_date(String ignore_date) {
		this.ignore_date = ignore_date;
	}

}
