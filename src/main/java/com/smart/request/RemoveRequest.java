/*
 * Fetches a common app config for the given id through ServerApi.getCommonAppConfig on the
 * background thread.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class RemoveRequest extends BaseRequest
{
	private String id;
	
	public RemoveRequest(String id)
	{
		this.id = id;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.getCommonAppConfig(id);
	}
	
}
