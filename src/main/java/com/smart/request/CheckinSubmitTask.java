package com.smart.request;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.net.ServerApi;

/**
 * Sends one attendance check-in (time, place, kind, photo and remark as the item holds them).
 * The answer is a CheckinContent carrying the check-in as the server stored it.
 */
public class CheckinSubmitTask extends BaseRequest {

	private final CheckinListContent.CheckinItemContent checkinItem;

	public CheckinSubmitTask(CheckinListContent.CheckinItemContent checkinItem) {
		this.checkinItem = checkinItem;
	}

	@Override
	protected BaseContent buildContent() {
		return ServerApi.submitCheckin(profile.getId(), profile.getToken(),
				JSON.toJSONString(checkinItem, new NonEmptyValueFilter()));
	}
}
