package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getJoinApplyList.
 */
public class ManageJoinOrganizationList extends BaseContent {
	private ArrayList<ManageJoinOrganizationItem> data = new ArrayList<ManageJoinOrganizationItem>();

	public ArrayList<ManageJoinOrganizationItem> getData() {
		return data;
	}

	public void setData(ArrayList<ManageJoinOrganizationItem> data) {
		this.data = data;
	}

	public static class ManageJoinOrganizationItem implements Serializable {
		private String handler_uid = "";
		private String state = "";
		private String msg = "";
		private String nickname = "";
		private String id = "";

		public String getHandler_uid() {
			return handler_uid;
		}

		public void setHandler_uid(String handler_uid) {
			this.handler_uid = handler_uid;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
