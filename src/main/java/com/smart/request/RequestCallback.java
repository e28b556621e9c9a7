/*
 * Receives BaseRequest's events: onStart before the call and onComplete with its result, both on
 * the main thread.
 */
package com.smart.request;

import com.smart.content.BaseContent;

public interface RequestCallback 
{
	void onStart();
	void onComplete(BaseContent result);
}
