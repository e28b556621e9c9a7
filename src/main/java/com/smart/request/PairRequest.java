/*
 * Sends a key and a value to ServerApi.changeFlowFollowers exactly as given, with no checks.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class PairRequest extends BaseRequest
{
	private String key = "";
	private String value =  "";
	
	public PairRequest(String key,String value)
	{
		this.key = key;
		this.value = value;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.changeFlowFollowers(key, value);
	}


}
