package com.tornero.ai.wxapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tornero.ai.GroupsBaseActivity;

/**
 * Stand-in for paying through WeChat, whose payment service cannot be reached here: every payment
 * it is asked for ends unpaid, and the callback is told so, as is the paying screen, which hears
 * WeChat's payment answer as broadcast event 8 (what WXPayEntryActivity passes on).
 */
public class WechatPayHelper {

	public interface PayCallback {
		void onPayResult(boolean isSuc, String errMsg);
	}

	private final Activity activity;
	private final PayCallback callback;

	/** The activity would host WeChat's payment screen. */
	public WechatPayHelper(Activity activity, PayCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Asks to pay the order; the payment does not happen. */
	public void startWxPay(String title, String description, String price, String orderId) {
		if (callback != null) {
			callback.onPayResult(false, "微信支付不可用");
		}
		if (activity instanceof GroupsBaseActivity) {
			// WeChat's answer to a payment (type 5), unpaid: its general error, -1.
			final BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return 5;
				}
			};
			resp.errCode = -1;
			resp.errStr = "微信支付不可用";
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					((GroupsBaseActivity) activity).onBroadcastEvent(8, resp);
				}
			});
		}
	}
}
