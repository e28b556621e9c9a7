/*
 * Receives WeChat callbacks. It restores the user session before the base setup and hands both
 * launch and new intents to the WeChat API, which calls back onResp. onResp finishes the activity.
 * An errCode of 0 sets shareSucceeded, and a type 1 response is also forwarded to a pending
 * lastActivity as broadcast event 7; any other code shows a failure toast.
 */
package com.tornero.ai.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends GroupsBaseActivity implements IWXAPIEventHandler {
	
	private IWXAPI wxApi;
	/**
	 * Static, so other screens can read it, but onDestroy resets it to false, so it stays true
	 * only until this activity is destroyed.
	 */
	public static boolean shareSucceeded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The session is restored before super.onCreate runs, so the base class setup already sees
		// it.
		UserSession.restoreSession(getApplicationContext());
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.init);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // setIntent keeps getIntent returning the newest intent and not the one that first
	    // launched the activity.
	    setIntent(intent);
	    wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq arg0) {

	}
	@Override
	public void onResp(BaseResp resp) {
		this.finish();
		if (resp.errCode == 0) {
			shareSucceeded = true;
			if(resp.getType() == 1 && lastActivity != null){
				lastActivity.onBroadcastEvent(7, resp);
				// Clearing the reference means a later response is not forwarded to the same
				// screen again.
				lastActivity = null;
			}
		} else {
			CommonUtils.showToast("发送失败", 10);
		}
	}
	@Override
	public void onUserChanged(boolean success) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		shareSucceeded = false;
	}
}
