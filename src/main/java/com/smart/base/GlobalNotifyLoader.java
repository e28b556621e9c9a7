package com.smart.base;

import com.alibaba.fastjson.JSON;
import com.smart.content.BaseContent;
import com.smart.content.GloblNotifyListContent;
import com.smart.content.GroupChatContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the global notices sent since the last one seen and hands each to the chat dispatcher,
 * as if it had come over the socket. Created for the start-up task queue, it tells the queue when
 * it is done.
 */
public class GlobalNotifyLoader extends BaseRequest {

	private final boolean queued;

	public GlobalNotifyLoader(boolean queued) {
		this.queued = queued;
		setListener(new RequestCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(BaseContent result) {
				if (GlobalNotifyLoader.this.queued) {
					TaskQueue.getInstance().onTaskFinished(GlobalNotifyLoader.this);
				}
				if (CommonUtils.checkResponseSuccess(result, null, false)) {
					GloblNotifyListContent notices = (GloblNotifyListContent) result;
					if (notices.getData() != null) {
						for (GroupChatContent notice : notices.getData()) {
							try {
								ChatDataManager.getInstance().dispatchMessage(new JSONObject(JSON.toJSONString(notice)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected BaseContent buildContent() {
		return ServerApi.getGlobalNotices(profile.getId(), profile.getToken(),
				ChatDataManager.getInstance().getGlobalTimestamp());
	}
}
