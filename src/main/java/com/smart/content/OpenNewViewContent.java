package com.smart.content;

import java.io.Serializable;

public class OpenNewViewContent implements Serializable {
	private String baseUrl = "";
	private String flow_id = "";
	private String operation_key = "";
	private String name = "";

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String flow_id) {
		this.flow_id = flow_id;
	}

	public String getOperation_key() {
		return operation_key;
	}

	public void setOperation_key(String operation_key) {
		this.operation_key = operation_key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
