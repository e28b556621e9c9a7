/*
 * Fetches an app config by id through ServerApi.getStarAppConfig on BaseRequest's background
 * thread.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class QueryRequest extends BaseRequest
{
	private String id;
	
	public QueryRequest(String id)
	{
		this.id = id;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.getStarAppConfig(id);

	}

}
