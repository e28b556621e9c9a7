package com.smart.content;

/**
 * The server's answer to ServerApi.approveJoinApply.
 */
public class ApproveJoinContent extends BaseContent {
	private ApproveJoinUserContent data = null;

	public ApproveJoinUserContent getData() {
		return data;
	}

	public void setData(ApproveJoinUserContent data) {
		this.data = data;
	}

	public static class ApproveJoinUserContent extends AddMemberResultContent.AddMemberItemContent {
	}
}
