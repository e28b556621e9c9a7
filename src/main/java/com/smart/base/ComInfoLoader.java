package com.smart.base;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

/**
 * Loads the signed-in user's own member record in the current company (a MemberInfoContent).
 */
public class ComInfoLoader extends BaseRequest {

	@Override
	protected BaseContent buildContent() {
		return ServerApi.getCompanyUserInfo(profile.getId(), profile.getToken(),
				profile.getCom_info().getId(), profile.getId());
	}
}
