/*
 * Updates one customer through ServerApi.updateCustomer, sending the record id and a caller-built
 * list of name/value pairs, with empty strings as the first two arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

import java.util.List;

import org.apache.http.NameValuePair;

public class CustomerSaveRequest extends BaseRequest
{
	/**
	 * Key strings for customer fields such as name, emails and ext_info. buildContent sends only
	 * the pairs the caller supplies, so a key takes effect only when the caller puts it in the
	 * list.
	 */
	public static String nameKey = "name";
	public static String avatarFileIdKey = "avatar_file_id";
	public static String companyNameKey = "company_name";
	public static String customerComIdKey = "customer_com_id";
	public static String emailsKey = "emails";
	public static String phonesKey = "phones";
	public static String positionKey = "position";
	public static String remarkKey = "remark";
	public static String birthdayKey = "birthday";
	public static String followerUidsKey = "follower_uids";
	public static String ownerUidsKey = "owner_uids";
	public static String fileIdsKey = "file_ids";
	public static String statusStrKey = "status_str";
	public static String statusRemarkKey = "status_remark";
	public static String isTopLeadersVisibleKey = "is_top_leaders_visible";
	public static String extInfoKey = "ext_info";

	
	private String recordId;
	private List<NameValuePair> params ;
	
	public CustomerSaveRequest(String id,List<NameValuePair> paraList)
	{
		// Stores the caller's list itself, so any edits made to it before the task runs are sent.
		this.params = paraList;
		this.recordId = id;
	}

	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.updateCustomer("", "",recordId, params);
	}


}
