/*
 * Sends a batch of customers to ServerApi.batchCreateCustomers as one JSON array built with
 * fastjson and NonEmptyValueFilter. The constructor prepares the deepCopy() result of each
 * customer, with comments and several ext_info fields set to null, before anything is serialized.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class CustomerListSaveRequest extends BaseRequest
{
	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
	
	public CustomerListSaveRequest(ArrayList<CustomerItemContent> allCusotmers)
	{
		// copy each customer and strip the fields that are not sent
		if(allCusotmers != null)
		{
			// Entries are not null-checked here, so allCusotmers must contain no null elements.
			for(CustomerItemContent content : allCusotmers)
			{
				CustomerItemContent customer = (CustomerItemContent) content.deepCopy();
				// fastjson leaves null fields out of its output by default, so each field set to
				// null here is absent from the request.
				customer.setComments(null);
				customers.add(customer);
				if(customer.getExt_info() != null)
				{
					for(ShenpiCustomItemContent itemContent : customer.getExt_info())
					{
						itemContent.setHint(null);
						itemContent.setIs_option(null);
						itemContent.setShow_type(null);
						itemContent.setName(null);
						
						if(itemContent.getValue() != null)
						{
							itemContent.getValue().setOptions(null);
							itemContent.getValue().setType_extra(null);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.batchCreateCustomers("", "", JSON.toJSONString(customers,new NonEmptyValueFilter()));
	}


}
