package com.tornero.ai.wxapi;

import android.app.Activity;

/**
 * Stand-in for paying through WeChat, whose payment service cannot be reached here: every payment
 * it is asked for ends unpaid, and the callback is told so.
 */
public class WechatPayHelper {

	public interface PayCallback {
		void onPayResult(boolean isSuc, String errMsg);
	}

	private final PayCallback callback;

	/** The activity would host WeChat's payment screen. */
	public WechatPayHelper(Activity activity, PayCallback callback) {
		this.callback = callback;
	}

	/** Asks to pay the order; the payment does not happen. */
	public void startWxPay(String title, String description, String price, String orderId) {
		if (callback != null) {
			callback.onPayResult(false, "微信支付不可用");
		}
	}
}
