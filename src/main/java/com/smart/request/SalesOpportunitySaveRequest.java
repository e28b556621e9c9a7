/*
 * Saves a sales opportunity in one of several ways, chosen by an action string. buildContent
 * compares type with the constants in order. Create and update-all both call upsertSaleChance with
 * the full field set and the file ids as JSON, and differ only in the "create" or "update"
 * literal. Update-files sends only the file ids and the id, and any other value falls through to
 * updateSaleChancePartial.
 */
package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.content.BaseContent;
import com.smart.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.smart.net.ServerApi;

public class SalesOpportunitySaveRequest extends BaseRequest
{
	public static final String ACTION_CREATE = "TYPE_CREATE";
	public static final String ACTION_UPDATE_ALL = "TYPE_UPDATE_ALL";
	public static final String ACTION_UPDATE_FILES = "TYPE_UPDATE_FILES";
	/**
	 * buildContent never tests for this value by name. It reaches the partial update only by
	 * falling through, as any unknown string does.
	 */
	public static final String ACTION_UPDATE_PHASE = "TYPE_UPDATE_PHASE";
	
	/**
	 * type must not be null, because buildContent calls equals on it. The constructor always
	 * replaces this default with the caller's value, even a null one.
	 */
	String type = ACTION_CREATE;
	SalesOpportunityContent salesOpportunity = null;
	
	public SalesOpportunitySaveRequest(SalesOpportunityContent salesOpportunity,String type)
	{
		this.salesOpportunity = salesOpportunity;
		this.type = type;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		if(type.equals(ACTION_CREATE))
		{
			return ServerApi.upsertSaleChance("", "", "create", salesOpportunity.getIs_miss(), salesOpportunity.getName(), 
					salesOpportunity.getCustomer_id(), salesOpportunity.getCustomer_com_id(), salesOpportunity.getEstimated_deal_date(), 
					salesOpportunity.getEstimated_deal_sum(), salesOpportunity.getReal_deal_sum(), salesOpportunity.getReal_deal_date(), 
					salesOpportunity.getDesc(), JSON.toJSONString(salesOpportunity.getFile_ids()), salesOpportunity.getSale_source(),
					salesOpportunity.getSale_phase_key(), salesOpportunity.getSale_phase_value(), salesOpportunity.getId());
		}
		else if(type.equals(ACTION_UPDATE_ALL))
		{
			return ServerApi.upsertSaleChance("", "", "update", salesOpportunity.getIs_miss(), salesOpportunity.getName(), 
					salesOpportunity.getCustomer_id(), salesOpportunity.getCustomer_com_id(), salesOpportunity.getEstimated_deal_date(), 
					salesOpportunity.getEstimated_deal_sum(), salesOpportunity.getReal_deal_sum(), salesOpportunity.getReal_deal_date(), 
					salesOpportunity.getDesc(), JSON.toJSONString(salesOpportunity.getFile_ids()), salesOpportunity.getSale_source(),
					salesOpportunity.getSale_phase_key(), salesOpportunity.getSale_phase_value(), salesOpportunity.getId());
		}
		else if(type.equals(ACTION_UPDATE_FILES))
		{
			return ServerApi.updateSaleChanceFileIds("", "", "update", JSON.toJSONString(salesOpportunity.getFile_ids()), salesOpportunity.getId());
		}
		
		// Sends only is_miss, the real deal sum and date, the phase key and value, and the id;
		// ACTION_UPDATE_PHASE, for example, ends up here.
		return ServerApi.updateSaleChancePartial("", "", "update", salesOpportunity.getIs_miss(), salesOpportunity.getReal_deal_sum(), 
				salesOpportunity.getReal_deal_date(), salesOpportunity.getSale_phase_key(), salesOpportunity.getSale_phase_value(), salesOpportunity.getId());
	}

}
