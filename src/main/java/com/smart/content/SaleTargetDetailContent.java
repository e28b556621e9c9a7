/*
 * Response wrapper that carries a single sales target in data, which stays null until set.
 */
package com.smart.content;

public class SaleTargetDetailContent extends BaseContent {

	private SaleTargetContent data = null;
	
	public SaleTargetContent getData() {
		return data;
	}

	public void setData(SaleTargetContent data) {
		this.data = data;
	}
}
