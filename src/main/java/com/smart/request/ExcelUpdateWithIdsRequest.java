/*
 * Sends edited field values for an owner id, together with a list of id strings, through
 * ServerApi.updateTableAppField. Each entry is replaced by its deepCopy() result with type_extra
 * cleared on each value. contents must not be null, because it is iterated without a check.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class ExcelUpdateWithIdsRequest extends BaseRequest
{
	private String ownerId;
	private ArrayList<ExcelUpdateContent> contents = new ArrayList<ExcelUpdateContent>();
	private ArrayList<String> ids = null;
	
	public ExcelUpdateWithIdsRequest(String ownerId,ArrayList<ExcelUpdateContent> contents,ArrayList<String> ids)
	{
		this.ownerId = ownerId;
		// ids is kept by reference and serialized by fastjson in buildContent, so its contents are
		// read only when the background task runs.
		this.ids = ids;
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
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.updateTableAppField("", "",ownerId, JSON.toJSONString(contents,new NonEmptyValueFilter()),JSON.toJSONString(ids));
	}


}
