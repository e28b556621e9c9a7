/*
 * Receives WeChat pay callbacks. It restores the session before the base setup and passes launch
 * and new intents to the WeChat API. onResp finishes the activity and logs the response. A type 5
 * response is forwarded to a pending lastActivity as broadcast event 8, and the reference is then
 * cleared.
 */
package com.tornero.ai.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.UserSession;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends GroupsBaseActivity implements IWXAPIEventHandler {
	
	private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		UserSession.restoreSession(getApplicationContext());
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.init);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    setIntent(intent);
	    wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq arg0) {

	}
	@Override
	public void onResp(BaseResp resp) {
		this.finish();
		Log.i("AlarmService", "onResp  " + resp.toString());
		// errCode is not checked here, so the receiver gets failed responses as well and must
		// inspect resp itself.
		if(resp.getType() == 5 && lastActivity != null){
			lastActivity.onBroadcastEvent(8, resp);
			// Clearing the reference stops a second response from reaching the same screen.
			lastActivity = null;
		}
	}
	@Override
	public void onUserChanged(boolean success) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
