/*
 * Holds a region list as a tree. Each CityItemContent has an id, a name and an optional list of
 * children of the same type, nested to any depth.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CityListContent extends BaseContent {
	private ArrayList<CityItemContent> data = null;
	
	public ArrayList<CityItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CityItemContent> data) {
		this.data = data;
	}

	public static class CityItemContent implements Serializable {
		private static final long serialVersionUID = -2480699774492566710L;
		private String id ="";
		private String name ="";
		/**
		 * Null, not empty, when an item has no children, so any walk over the tree must check it
		 * before recursing.
		 */
		private ArrayList<CityItemContent> sub = null;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ArrayList<CityItemContent> getSub() {
			return sub;
		}

		public void setSub(ArrayList<CityItemContent> sub) {
			this.sub = sub;
		}
	}
}
