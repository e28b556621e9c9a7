package com.smart.content;

/**
 * The server's answer to ServerApi.getGoogleAccessToken and getWeiboAccessToken.
 */
public class GoogleAccessTokenContent extends BaseContent {
	private String access_token = "";
	private String uid = "";
	private String id_token = "";

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getId_token() {
		return id_token;
	}

	public void setId_token(String id_token) {
		this.id_token = id_token;
	}
}
