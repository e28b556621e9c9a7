/*
 * Carries the nicknames of four bound third-party accounts as strings. Each starts as "" and is
 * returned without null handling, so a null passed to a setter comes back as null.
 */
package com.smart.content;

public class ThirdAccountBindContent extends BaseContent{
	private String sina_nickname = "";
	private String tencent_nickname = "";
	private String renren_nickname = "";
	private String qq_nickname = "";
	public String getSina_nickname() {
		return sina_nickname;
	}
	public void setSina_nickname(String sina_nickname) {
		this.sina_nickname = sina_nickname;
	}
	public String getTencent_nickname() {
		return tencent_nickname;
	}
	public void setTencent_nickname(String tencent_nickname) {
		this.tencent_nickname = tencent_nickname;
	}
	public String getRenren_nickname() {
		return renren_nickname;
	}
	public void setRenren_nickname(String renren_nickname) {
		this.renren_nickname = renren_nickname;
	}
	public String getQq_nickname() {
		return qq_nickname;
	}
	public void setQq_nickname(String qq_nickname) {
		this.qq_nickname = qq_nickname;
	}
}
