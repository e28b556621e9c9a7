/*
 * Changes a task's cycle for a user through ServerApi.changeTaskCycleDate, passing userId, cycle
 * and extra. cycle must not be null, because the constructor calls equals on it.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class CycleRequest extends BaseRequest
{
	private String userId="";
	private String cycle = "";
	private String extra = "";
	
	public CycleRequest(String userId,String cycle,String extra)
	{
		this.userId = userId;
		// an empty cycle is sent as "no_cycle"
		if(cycle.equals(""))
			this.cycle = "no_cycle";
		else
			this.cycle = cycle;
		this.extra = extra;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.changeTaskCycleDate("", "", userId, cycle,extra);
	}

}
