/*
 * Sends edited field values for an owner id and chooses between two server calls. The constructor
 * stores the deepCopy() result of each entry with every value's type_extra cleared; contents must
 * not be null, because it is iterated without a check. buildContent serializes the entries with
 * NonEmptyValueFilter.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ExcelUpdateRequest extends BaseRequest
{
	private String ownerId;
	private ArrayList<ExcelUpdateContent> contents = new ArrayList<ExcelUpdateContent>();
	private String reason = null;
	
	public ExcelUpdateRequest(String ownerId,ArrayList<ExcelUpdateContent> contents,String reason)
	{
		this.ownerId = ownerId;
		// work on copies without type_extra so the originals stay untouched
		for(ExcelUpdateContent content : contents)
		{
			ExcelUpdateContent tempCotent = (ExcelUpdateContent) content.deepCopy();
			this.contents.add(tempCotent);
			if(tempCotent.getExcel_content_list() != null)
			{
				for(ExcelUpateValueContent valueContent : tempCotent.getExcel_content_list())
				{
					if(valueContent.getValue() != null)
					{
						 valueContent.getValue().setType_extra(null);
					}
				}
			}
		}
		this.reason = reason;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		// A non-empty reason selects updateFieldsAndGotoNextBlock and sends the reason along. A
		// null or empty reason selects updateFlowField; for example, reason "" skips this branch
		// and no reason is sent.
		if(reason != null && !reason.equals(""))
		{
			return ServerApi.updateFieldsAndGotoNextBlock("", "", ownerId,
					JSON.toJSONString(contents,new NonEmptyValueFilter()), reason);
		}
		else
		{
			return ServerApi.updateFlowField("", "",ownerId, JSON.toJSONString(contents,new NonEmptyValueFilter()));
		}
	}


}
