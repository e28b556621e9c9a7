/*
 * Adds an evaluation to a daily log through ServerApi.addDailyLogEvaluation with the id, info and
 * source, sending the star as the string "1" when enabled is true and "0" otherwise.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ToggleRequest extends BaseRequest
{
	private String id = "";
	private String info = "";
	private boolean enabled = false;
	private String source = "";
	
	public ToggleRequest(String source,boolean enabled,String id,String info)
	{
		this.source = source;
		this.enabled = enabled;
		this.id = id;
		this.info = info;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		String starStr = "0";
		if(enabled)
		{
			starStr = "1";
		}
	
		return ServerApi.addDailyLogEvaluation("", "", id, info, source, starStr);
	}


}
