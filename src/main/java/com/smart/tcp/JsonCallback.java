package com.smart.tcp;

import org.json.JSONObject;

/**
 * 实现该接口的类都要处理接收到的数据，并把数据放到本接口的方法中来进一步处理
 */
public interface JsonCallback {
	/**
	 * 接收到数据后进行处理
	 * @param json 需要处理的数据
	 */
	void onJsonReceived(JSONObject json); 
}
