/*
 * Adds an evaluation to a work record through ServerApi.addWorkRecordEvaluation, sending a star
 * value of 1 when enabled is true and 0 when it is false.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class StatusRequest extends BaseRequest
{
	private boolean enabled = true;
	private String id;
	
	public StatusRequest(String id,boolean enabled)
	{
		this.id = id;
		this.enabled = enabled;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		int starValue = 1;
		if(!enabled)
			starValue = 0;
		
		return ServerApi.addWorkRecordEvaluation("", "", id, starValue);
	}


}
