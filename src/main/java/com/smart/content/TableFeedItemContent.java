package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class TableFeedItemContent implements Serializable {
	private ArrayList<String> ids = new ArrayList<String>();
	private String module = "";

	public ArrayList<String> getIds() {
		return ids;
	}

	public void setIds(ArrayList<String> ids) {
		this.ids = ids;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
