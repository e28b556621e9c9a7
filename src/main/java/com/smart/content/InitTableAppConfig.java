package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class InitTableAppConfig implements Serializable {
	private ArrayList<InitTableAppConfig.InitTableAppWrapper> data = new ArrayList<InitTableAppConfig.InitTableAppWrapper>();

	public ArrayList<InitTableAppConfig.InitTableAppWrapper> getData() {
		return data;
	}

	public void setData(ArrayList<InitTableAppConfig.InitTableAppWrapper> data) {
		this.data = data;
	}

	public static class InitTableAppConfigItem implements Serializable {
		private String hint = "";
		private String name = "";
		private String type = "";

		public String getHint() {
			return hint;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	public static class InitTableAppWrapper implements Serializable {
		private String name = "";
		private ArrayList<InitTableAppConfigItem> config_list = new ArrayList<InitTableAppConfigItem>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ArrayList<InitTableAppConfigItem> getConfig_list() {
			return config_list;
		}

		public void setConfig_list(ArrayList<InitTableAppConfigItem> config_list) {
			this.config_list = config_list;
		}
	}
}
