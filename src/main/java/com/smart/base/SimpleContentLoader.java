package com.smart.base;

import com.smart.content.BaseContent;
import com.smart.content.JobListContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.Iterator;

/**
 * Loads the tasks the signed-in user follows, all in one page; the answer is a JobListContent. The user's tasks come
 * from getHomeTasks, of which only those the user follows are kept.
 */
public class SimpleContentLoader extends BaseRequest {

	@Override
	protected BaseContent buildContent() {
		JobListContent tasks = ServerApi.getHomeTasks(profile.getId(), profile.getToken(), 1000, 1, false, true, false);
		if (tasks != null && tasks.getData() != null) {
			Iterator<JobListContent.JobItemContent> it = tasks.getData().iterator();
			while (it.hasNext()) {
				if (!CommonUtils.isFollowedByCurrentUser(it.next())) {
					it.remove();
				}
			}
		}
		return tasks;
	}
}
