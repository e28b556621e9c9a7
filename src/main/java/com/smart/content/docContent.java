/*
 * Holds a title string and a type string, both set by the constructor and readable or replaceable
 * through plain getters and setters.
 */
package com.smart.content;

public class docContent extends BaseContent {
	String title = "";
	String type = "";
	public docContent(String title, String type) {
		this.title = title;
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
