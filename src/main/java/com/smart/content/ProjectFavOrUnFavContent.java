package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.favOrUnFavProject.
 */
public class ProjectFavOrUnFavContent extends BaseContent {
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}

	public static class DataWrapper implements Serializable {
		private String fav_created = "";

		public String getFav_created() {
			return fav_created;
		}

		public void setFav_created(String fav_created) {
			this.fav_created = fav_created;
		}
	}
}
