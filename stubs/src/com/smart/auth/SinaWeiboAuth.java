package com.smart.auth;

/**
 * Stand-in for the Sina Weibo sign-in service, which cannot be reached here: it gives the page
 * where the user would authorise the app. The page is on a stand-in host, so signing in with
 * Sina Weibo does not complete.
 */
public class SinaWeiboAuth {

	/** The page where the user authorises the app; it redirects back with the answer. */
	public static String getAuthUrl() {
		return "https://api.authsite.example/oauth2/authorize?response_type=code&redirect_uri=https://api.authsite.example/";
	}
}
