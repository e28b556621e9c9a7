package com.smart.auth;

/**
 * Stand-in for the Tencent Weibo sign-in service, which cannot be reached here: it gives the page
 * where the user would authorise the app. The page is on a stand-in host, so signing in with
 * Tencent Weibo does not complete.
 */
public class TencentWeiboAuth {

	/** The page where the user authorises the app; it redirects back with the answer. */
	public static String getAuthUrl() {
		return "https://www.authsite.example/oauth2/authorize?response_type=token&redirect_uri=https://www.authsite.example/";
	}

	/** Accepts the access token the page redirected back with, when there is one. */
	public static boolean parseCallback(String token) {
		return token != null && !token.equals("");
	}
}
