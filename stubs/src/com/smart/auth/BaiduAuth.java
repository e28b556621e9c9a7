package com.smart.auth;

/**
 * Stand-in for the Baidu sign-in service, which cannot be reached here: it gives the page
 * where the user would authorise the app. The page is on a stand-in host, so signing in with
 * Baidu does not complete.
 */
public class BaiduAuth {

	/** The page where the user authorises the app; it redirects back with the answer. */
	public static String getAuthUrl() {
		return "https://www.authsite.example/oauth/2.0/authorize?response_type=token&redirect_uri=https://www.authsite.example/";
	}
}
