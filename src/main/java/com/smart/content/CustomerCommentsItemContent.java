package com.smart.content;

import java.io.Serializable;

public class CustomerCommentsItemContent implements Serializable {
	private FileItemContent file = null;
	private String user_id = "";
	private String content = "";
	private String created = "";
	private String modified = "";
	private String type = "";

	public FileItemContent getFile() {
		return file;
	}

	public void setFile(FileItemContent file) {
		this.file = file;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
