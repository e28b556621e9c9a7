/*
 * Holds a list of ApplicationConfigItem entries that is null until setData is called; the holder
 * implements Serializable for Java serialization.
 */
package com.smart.content;

import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalApplicationOrder extends BaseContent implements Serializable {

	private static final long serialVersionUID = -1260944497224582460L;
	
	private ArrayList<ApplicationConfigItem> data = null;

	public ArrayList<ApplicationConfigItem> getData() {
		return data;
	}

	public void setData(ArrayList<ApplicationConfigItem> data) {
		this.data = data;
	}
	
}
