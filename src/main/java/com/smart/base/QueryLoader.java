package com.smart.base;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

/**
 * Asks for the number of tasks the signed-in user has completed. The answer is a
 * RefreshFileIdResultContent whose data holds the count as text.
 */
public class QueryLoader extends BaseRequest {

	@Override
	protected BaseContent buildContent() {
		return ServerApi.getCompletedTaskCount(profile.getId(), profile.getToken());
	}
}
