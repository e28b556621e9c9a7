/*
 * Routes an incoming SDK call to the matching call screen and then closes itself. It reads the
 * call id and a list of key=value strings from the intent and picks out the nickname and confid
 * values. YunTongXunManager.initFlag makes it drop a call while another is being handled. A
 * non-empty confid with an initialized SDK opens the multi-party video conference; otherwise the
 * one-to-one video call opens.
 */
package com.smart.activity.voiceConference;

import android.os.Bundle;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.YunTongXunManager;
import com.yuntongxun.ecsdk.ECDevice;

public class VideoCallInActivty extends GroupsBaseActivity{

	private String callId = null;

	private String nickname = "";

	private String confId = "";
	
	@Override
	public void onUserChanged(final boolean driverMode) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callId = getIntent().getStringExtra("com.ccp.phone.callId");

		String[] parms = (String[]) getIntent().getSerializableExtra("com.ccp.phone.remote");
		if (parms != null) {
			for (int i = 0; i < parms.length; i++) {
				if (parms[i] != null) {
					if (parms[i].contains("nickname=")) {
						// replace strips the key, so "nickname=abc" gives "abc".
						nickname = parms[i].replace("nickname=", "");
					}
					
					if (parms[i].contains("confid=")) {
						confId = parms[i].replace("confid=", "");
					}
				}
			}
		}
		
		// A call with no id, or one arriving while the flag is set, is dropped without opening any
		// screen.
		if (YunTongXunManager.initFlag || callId == null) {
			finish();
			return;
		}
		YunTongXunManager.initFlag = true;
		
		if((confId != null) && (!confId.equals("")) && (ECDevice.isInitialized())){
			ActivityNavigator.startMultiVideoConference(this, callId,confId, true);
		}else{
			ActivityNavigator.startVideoCall(this, callId,nickname, true);
		}
		finish();
	}
}
