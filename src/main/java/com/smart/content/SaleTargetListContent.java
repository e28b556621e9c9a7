/*
 * Carries a list of SaleTargetContent records as the payload of a BaseContent response; the list
 * stays null until setData is called.
 */
package com.smart.content;

import java.util.ArrayList;

public class SaleTargetListContent extends BaseContent{
	private ArrayList<SaleTargetContent> data = null;

	public ArrayList<SaleTargetContent> getData() {
		return data;
	}

	public void setData(ArrayList<SaleTargetContent> data) {
		this.data = data;
	}
	
}
