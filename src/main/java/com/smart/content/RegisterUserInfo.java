/*
 * Registration response whose getData copies this response's non-empty JWT onto the returned user
 * profile.
 */
package com.smart.content;

public class RegisterUserInfo extends BaseContent {

	private UserProfile data = null;

	public void setData(UserProfile data) {
		this.data = data;
	}

	public UserProfile getData() {
		if (data != null && !getJwt().equals("")) {
			data.setJwt(getJwt());
		}
		return data;
	}
}
