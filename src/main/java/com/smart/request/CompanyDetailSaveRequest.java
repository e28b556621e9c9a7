/*
 * Creates or updates a company through ServerApi.createOrUpdateCrmCompany, sending the company id
 * and the detail object serialized to JSON by fastjson, without the NonEmptyValueFilter that the
 * other requests use.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.content.BaseContent;
import com.smart.content.CrmCompanyDetailContent;
import com.smart.net.ServerApi;

public class CompanyDetailSaveRequest extends BaseRequest
{
	private String companyId = "";
	private CrmCompanyDetailContent companyDetail = null;
	
	public CompanyDetailSaveRequest(String companyId,CrmCompanyDetailContent companyDetail)
	{
		this.companyId = companyId;
		this.companyDetail = companyDetail;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.createOrUpdateCrmCompany("", "", companyId,
				JSON.toJSONString(companyDetail));
	}

}
