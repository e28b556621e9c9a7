/*
 * Sends a named list of approver items to ServerApi.storeFlowData. The constructor stores the
 * deepCopy() result of each non-null item. buildContent then serializes that stored list with
 * fastjson and NonEmptyValueFilter on the background thread that BaseRequest provides.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ApproverListRequest extends BaseRequest
{
	private String name = "";
	ArrayList<ExcelAppApproverItem>  approvers = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
	
	public ApproverListRequest(String name,ArrayList<ExcelAppApproverItem> datas2)
	{
		this.name = name;
		// A null list leaves approvers empty, which fastjson writes as "[]"; null entries are
		// skipped.
		if(datas2 != null)
		{
			for(ExcelAppApproverItem item : datas2)
			{
				if(item != null)
				{
					ExcelAppApproverItem item2 = (ExcelAppApproverItem) item.deepCopy();
					approvers.add(item2);
				}
			}
		}
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.storeFlowData(name, JSON.toJSONString(approvers,new NonEmptyValueFilter()));
		
	}

}
