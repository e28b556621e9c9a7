package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

/**
 * Tells the server that the user signs out, which ends the session of the token given. Sent in
 * the background; nobody waits for the answer. The token already names the company session, so
 * the company id the callers hand in is not sent.
 */
public class LogoutRequest extends BaseRequest {

	private final String userId;
	private final String token;

	public LogoutRequest(String userId, String token, String companyId) {
		this.userId = userId;
		this.token = token;
	}

	@Override
	protected BaseContent buildContent() {
		ServerApi.logout(userId, token);
		return null;
	}
}
