package com.smart.content;

import java.io.Serializable;

public class ContactUploadContent implements Serializable {
	private String name = "";
	private String email = "";
	private String phone = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
