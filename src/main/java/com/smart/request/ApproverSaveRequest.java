/*
 * Saves approver items and a list of approver id strings through ServerApi.storeTableAppData,
 * passing empty strings as its first two arguments. The constructor stores the deepCopy() result
 * of each non-null item, and buildContent serializes both lists to JSON in the background.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ApproverSaveRequest extends BaseRequest
{
	private String name = "";
	ArrayList<ExcelAppApproverItem>  approvers = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
	ArrayList<String> approverIds = new ArrayList<String>();
	
	public ApproverSaveRequest(String name,ArrayList<ExcelAppApproverItem> datas,ArrayList<String> datas2)
	{
		// The id list is kept as the caller's own reference, so whatever it holds when the task
		// runs is what gets sent.
		this.approverIds = datas2;
		
		this.name = name;
		if(datas != null)
		{
			for(ExcelAppApproverItem item : datas)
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
		return ServerApi.storeTableAppData("", "", name, JSON.toJSONString(approvers,new NonEmptyValueFilter()),JSON.toJSONString(approverIds));
	}

}
