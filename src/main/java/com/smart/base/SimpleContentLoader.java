package com.smart.base;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

/**
 * Loads the tasks the signed-in user follows, all in one page; the answer is a JobListContent.
 */
public class SimpleContentLoader extends BaseRequest {

	@Override
	protected BaseContent buildContent() {
		return ServerApi.getHomeTasks(profile.getId(), profile.getToken(), 1000, 1, false, true, false);
	}
}
