/*
 * Updates a file folder's info through ServerApi.updateFileFolderInfo, sending the id, the name
 * and two lists flattened into strings.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class JoinedListRequest2 extends BaseRequest {

	private String id;
	private String name;
	private ArrayList<String> idList;
	private ArrayList<String> valueList;
	
	public JoinedListRequest2(String id, String name, ArrayList<String> idList,
			ArrayList<String> valueList) 
	{
		this.id = id;
		this.name = name;
		this.idList = idList;
		this.valueList = valueList;
	}

	@Override
	protected BaseContent buildContent() 
	{
		// both lists are sent joined with "|"
		StringBuilder memberBuilder = new StringBuilder();
		// A "|" goes between entries only, so ["a","b","c"] gives "a|b|c", and a null or empty
		// list gives "". The two lists are joined separately, and their lengths are never
		// compared.
		if(idList != null)
		{
			for(int i = 0; i < idList.size();i++)
			{
				memberBuilder.append(idList.get(i));
				if(i != idList.size() - 1)
				{
					memberBuilder.append("|");
				}
			}
		}
		
		StringBuilder memberRoleBuilder = new StringBuilder();
		if(valueList != null)
		{
			for(int i = 0; i < valueList.size();i++)
			{
				memberRoleBuilder.append(valueList.get(i));
				if(i != valueList.size() - 1)
				{
					memberRoleBuilder.append("|");
				}
			}
		}
		return ServerApi.updateFileFolderInfo(id,name,memberBuilder.toString(),memberRoleBuilder.toString());
	}


}
