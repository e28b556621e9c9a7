/*
 * Broadcast receiver that, when a Wi-Fi or mobile network is active, asks the chat data manager to
 * retry its socket connection, but only while the socket is in one of its two failure states.
 */
package com.smart.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.smart.service.ChatDataManager;

public class NetWorkReceiver extends BroadcastReceiver {

	protected Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check below
		// skips any retry while offline.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null
				&& (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo
						.getType() == ConnectivityManager.TYPE_MOBILE)) {
			if(ChatDataManager.socketConnectState.equals("SOCKET_CONNECT_FIAL")
				||ChatDataManager.socketConnectState.equals("SOCKET_CONNECT_NONE_FAIL")){
				Log.i("NetWorkReceiver","net is change and retry connect");
				ChatDataManager.getInstance().retryConnect(false);
				
			}
		}
		
	}

}
