/*
 * Takes no input and fetches the system notice list through ServerApi.getSystemNoticeList.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class EmptyRequest extends BaseRequest {

	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.getSystemNoticeList();
	}

}
