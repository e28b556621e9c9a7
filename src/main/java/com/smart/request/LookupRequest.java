/*
 * Calls ServerApi.checkOutWork with the record id passed to the constructor, on BaseRequest's
 * background thread.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class LookupRequest extends BaseRequest
{
	private String recordId;
	
	public LookupRequest(String recordId)
	{
		this.recordId = recordId;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.checkOutWork(recordId);
	}


}
