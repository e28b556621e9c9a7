package com.smart.content;

import java.io.Serializable;

public class ContactVersion implements Serializable {
	private String id = "";
	private Integer version = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public ContactVersion() {
	}

	public ContactVersion(String id, Integer version) {
		this.id = id;
		this.version = version;
	}
}
