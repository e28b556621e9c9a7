/*
 * Passes four strings to ServerApi.updateTableAppOperators in the order first, second, third,
 * fourth. The constructor assigns fourth before third, which does not change what is sent.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class ModifyRequest extends BaseRequest
{
	private String firstValue = null;
	private String secondValue = null;
	private String thirdValue = null;
	private String fourthValue = null;
	
	public ModifyRequest(String firstValue,String secondValue,String thirdValue,String fourthValue)
	{
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.fourthValue = fourthValue;
		this.thirdValue = thirdValue;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.updateTableAppOperators(firstValue, secondValue,thirdValue,fourthValue);
	}


}
