package com.smart.auth;

/**
 * Stand-in for the Google sign-in service, which cannot be reached here: it gives the page
 * where the user would authorise the app. The page is on a stand-in host, so signing in with
 * Google does not complete.
 */
public class GoogleAuth {

	/** The page where the user authorises the app; it redirects back with the answer. */
	public static String getAuthUrl() {
		return "https://accounts.authsite.example/o/oauth2/auth?response_type=code&redirect_uri=https://www.callback.example/oauth2callback";
	}
}
