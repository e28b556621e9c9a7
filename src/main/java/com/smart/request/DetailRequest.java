/*
 * Fetches one flow type by id through ServerApi.getFlowTypeById on BaseRequest's background
 * thread.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class DetailRequest extends BaseRequest
{
	private String id = "";
	
	public DetailRequest(String id)
	{
		this.id = id;
	}

	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.getFlowTypeById(id);
	}


}
