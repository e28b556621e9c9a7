/*
 * Exception for a failed HTTP request that can carry the response status code; constructors given
 * no code leave it at -1, so callers can tell a missing code from a real one.
 */
package com.smart.net;

/**用于捕捉http请求的返回值*/
public class HttpStatusException extends Exception {
	private int statusCode = -1 ;
	
	public HttpStatusException(Exception cause) {
		super(cause);
	}
	
	public HttpStatusException(String detailMessage) {
		super(detailMessage);
	}
	
	public HttpStatusException(String detailMessage, int code) {
		super(detailMessage);
		statusCode = code;
	}
	
	public HttpStatusException(String detailMessage, Exception cause) {
		super(detailMessage, cause);
	}
	
	public HttpStatusException(String detailMessage, Exception cause, int code) {
		super(detailMessage, cause);
		statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
