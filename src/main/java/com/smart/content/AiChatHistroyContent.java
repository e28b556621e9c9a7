package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AiChatHistroyContent implements Serializable {
	private ArrayList<String> data = new ArrayList<String>();

	public ArrayList<String> getData() {
		return data;
	}

	public void setData(ArrayList<String> data) {
		this.data = data;
	}
}
