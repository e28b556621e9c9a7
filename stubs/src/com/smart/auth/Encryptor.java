package com.smart.auth;

/**
 * Stand-in for the QQ sign-in service, which cannot be reached here: it gives the page
 * where the user would authorise the app. The page is on a stand-in host, so signing in with
 * QQ does not complete.
 */
public class Encryptor {

	/** The page where the user authorises the app; it redirects back with the answer. */
	public static String getAuthUrl() {
		return "https://api.authsite.example/oauth2.0/authorize?response_type=token&redirect_uri=https://api.authsite.example/";
	}
}
