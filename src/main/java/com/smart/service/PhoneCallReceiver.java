/*
 * Shows a floating customer card during phone calls with known customers, then asks for a remark
 * and uploads a call record. Phone-state broadcasts are posted to callStateHandler after 200 ms
 * and handled there, while the outgoing-call broadcast is handled at once. Static fields hold the
 * state for one call across broadcasts: the matched customer, the direction, whether the call
 * connected, and the two overlays. Hang-up leads to finishCall, which either discards the call or
 * shows the remark panel. Confirm, cancel or a two-minute timeout on that panel triggers the
 * upload, and the upload's callback clears the state.
 */
package com.smart.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.tornero.ai.IKanApplication;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.custom.CallRemarkView;
import com.smart.custom.FloatCallView;
import com.smart.request.MultiFieldTask;
import com.smart.request.RequestCallback;

public class PhoneCallReceiver extends BroadcastReceiver {
	private static Context appContext;

	private static final String CALLING_OUT = "CALLING_OUT";
	private static final String CALLING_IN = "CALLING_IN";
	/**
	 * Shared by both overlays; removing either overlay nulls it, so each show method fetches it
	 * again.
	 */
	private static WindowManager windowManager;
	public static FloatCallView callPopup;
	public static CallRemarkView remarkPanel;
	private static String remark = "";
	private static CustomerListContent.CustomerItemContent currentCustomer;
	/**
	 * Set once the call connects; on hang-up it decides between offering the remark panel and
	 * discarding the call.
	 */
	private static boolean answering = false;
	/**
	 * Empty until a call is classified as CALLING_IN or CALLING_OUT; the off-hook handling relies
	 * on it to tell an answered incoming call from an outgoing one.
	 */
	private static String callType = "";
	/**
	 * Non-null while an upload is in flight, which blocks a second upload of the same call.
	 */
	private static MultiFieldTask uploader;
	private static DelayedResetHandler delayedResetHandler = null;

	/**
	 * Handles the delayed state messages from onReceive; msg.what is the TelephonyManager state
	 * and msg.obj is the broadcast intent.
	 */
	private static Handler callStateHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			if (msg.what == TelephonyManager.CALL_STATE_RINGING) {
				String number = intent.getStringExtra("incoming_number");
				Log.v("tm.getCallState", "Call in2:" + number);
				// Ringing without a number cannot be matched to a customer, so it is ignored.
				if (number == null || number.equals("")) {
					return;
				}
				lookupCustomer(number);
				if (currentCustomer != null) {
					callType = CALLING_IN;
					answering = false;
					showCallPopup(IKanApplication.appContext);
				}
			} else if (msg.what == TelephonyManager.CALL_STATE_OFFHOOK) {
				String number = null;
				number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (number != null) {
					Log.v("tm.getCallState", "Call Out2:" + number);
				}

				if (number == null || number.equals("")) {
					if (!callType.equals(CALLING_IN)) {
						return;
					}
				} else {
					if (!callType.equals(CALLING_IN)) {
						lookupCustomer(number);
						if (currentCustomer == null) {
							return;
						}
						callType = CALLING_OUT;
					}
				}

				if (currentCustomer != null) {
					// 接通CallPopup
					answering = true;
					Log.v("tm.getCallState", "Answering2");
				}
			} else if (msg.what == TelephonyManager.CALL_STATE_IDLE) {
				Log.v("tm.getCallState", "Hang up2");
				// No customer matched, so no record is kept; views and state are simply cleared.
				if (currentCustomer == null) {
					dismissViews();
					resetState();
				} else {
					removeCallPopup();
					finishCall();
				}

			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only calls for a signed-in user with floating call display enabled and CRM access are
		// tracked.
		appContext = context;
		if (UserSession.getCurrentUser() != null
				&& AppSettings.isShowFloatPhoneCall(UserSession
						.getCurrentUser().getId())
						&& ChatDataManager.getInstance().isUserInCrm(UserSession.getCurrentUser().getId())) {
			if(UserSession.getCompanyId().equals("")) return; 
			if(!CommonUtils.isCrmValid()) return ;

			Log.v("tm.getCallState", "action: " + intent.getAction());
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				Log.v("tm.getCallState", "Call Out:" + phoneNumber);
				// Outgoing calls are matched at dial time and marked connected at once, so hanging
				// up offers the remark panel even if the callee never answered.
				lookupCustomer(phoneNumber);
				if (currentCustomer != null) {
					showCallPopup(IKanApplication.appContext);
					if (callType == "")
						callType = CALLING_OUT;
					answering = true;
				}
			} else {
				Log.v("else", "");

				// The call state is read from TelephonyManager rather than from the intent.
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				Log.v("tm.getCallState", tm.getCallState() + "  " + intent);
				Message msg = callStateHandler.obtainMessage();
				switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					msg.what = TelephonyManager.CALL_STATE_RINGING;
					msg.obj = intent;
					callStateHandler.sendMessageDelayed(msg, 200);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					msg.what = TelephonyManager.CALL_STATE_OFFHOOK;
					msg.obj = intent;
					// Drops a pending idle message (CALL_STATE_IDLE is 0), so a stale hang-up
					// queued just before going off-hook is not processed afterwards.
					callStateHandler.removeMessages(0);
					callStateHandler.sendMessageDelayed(msg, 200);
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					msg.what = TelephonyManager.CALL_STATE_IDLE;
					msg.obj = intent;
					callStateHandler.sendMessageDelayed(msg, 200);
					break;
				}
			}
		}
	}

	/**
	 * Clears the call state but removes no views, so callers remove the overlays first.
	 */
	private static void resetState() {
		callPopup = null;
		remarkPanel = null;
		windowManager = null;
		currentCustomer = null;
		uploader = null;
		remark = "";
		answering = false;
		callType = "";
	}

	private static void finishCall() {

		// Only a connected call, with CRM access still valid, gets the remark panel; otherwise the
		// call is dropped without an upload.
		if (answering && CommonUtils.isCrmValid()) {
			showRemarkPanel(IKanApplication.appContext);
		} else {
			removeCallPopup();
			resetState();
		}
	}

	/**
	 * Copies the typed text out of the panel before the panel is removed.
	 */
	private static void loadRemark() {
		if (remarkPanel != null) {
			remark = remarkPanel.getRemark();
			Log.v("remark == null ? ", (remark == null) + "");
			Log.v("remark", remark);
		}
	}

	private static void uploadCallRecord(String remark, String type,
			final CustomerListContent.CustomerItemContent customer) {
		// Skipped while an earlier upload is still running or when no customer is set.
		if (uploader == null && customer != null) {
			String uploadContent = "";
			// The content is a fixed prefix for the direction followed by the remark, so an
			// incoming call with remark "x" uploads the incoming prefix plus "x".
			if (type.equals(CALLING_IN)) {
				uploadContent = "接听客户呼叫。";
			} else if (type.equals(CALLING_OUT)) {
				uploadContent = "呼叫客户。";
			}

			if (remark != null && !remark.equals("")) {
				uploadContent += remark;
			}
			Log.v("uploadContent", uploadContent);
			Log.v("type", type);
			uploader = new MultiFieldTask("", customer.getId(), uploadContent,
					"", "", "", "");
			uploader.setListener(new RequestCallback() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(BaseContent result) {
					// Clearing uploader here lets the next call upload again. The other fields are
					// only cleared when no newer call has taken them over.
					if (currentCustomer == customer && callPopup == null && remarkPanel == null) {
						resetState();
					} else {
						uploader = null;
					}
					// After the upload, the customer's latest time is stamped with the current
					// minute and the customer list is saved.
					if (!customer.getId().equals("")) {
						CustomerListContent.CustomerItemContent updateCustomer = ChatDataManager
								.getInstance().getCustomerItem(customer.getId());
						if (updateCustomer != null) {
							updateCustomer.setLatest_wr_time(CommonUtils
									.getCurrentMinuteString());
							ChatDataManager.getInstance().saveCustomerList();
						}
					}
				}
			});
			uploader.execute2();
		}
	}

	private static void showCallPopup(Context context) {
		// Removes any existing overlay first, so only one overlay is shown at a time.
		dismissViews();
		if (callPopup == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			callPopup = new FloatCallView(context, currentCustomer);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Full screen width, 220 dp tall, pinned to the top.
			params.width = CommonUtils.getScreenWidthMinusDp(context, 0);
			params.height = CommonUtils.dpToPx(220);
			params.gravity = Gravity.TOP;
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			params.format = PixelFormat.RGBA_8888;
			// Not focusable and not touch-modal, so keys and touches outside the card go to the
			// app underneath.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;  
			
			callPopup.setParams(params);
			callPopup
					.setOnCloseListener(new FloatCallView.CloseListener() {
						@Override
						public void onClose() {
							// Closing the card removes only the view; the call state stays so that
							// hang-up still runs.
							PhoneCallReceiver.removeCallPopup();
						}
					});
			windowManager.addView(callPopup, params);
		}
	}

	private static void dismissViews() {
		removeRemarkPanel();
		removeCallPopup();
	}

	/**
	 * Replaces the call card with a centred panel 90% of the screen width and 200 dp tall, with
	 * the keyboard visible and the window resized for it.
	 */
	private static void showRemarkPanel(Context context) {
		removeCallPopup();
		if (remarkPanel == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			remarkPanel = new CallRemarkView(context, remark);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = (int) (CommonUtils.getScreenWidthMinusDp(context, 0) * 0.9);
			params.height = CommonUtils.dpToPx(200);
			params.gravity = Gravity.CENTER;
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			params.format = 1;
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

			remarkPanel
					.setListener(new CallRemarkView.RemarkListener() {
						@Override
						public void onConfirm() {
							// Confirm and cancel each stop the timeout first, so the upload does
							// not run twice.
							if (delayedResetHandler != null) {
								delayedResetHandler.removeMessages(0);
							}
							PhoneCallReceiver.loadRemark();
							PhoneCallReceiver.removeRemarkPanel();
							PhoneCallReceiver
									.uploadCallRecord(remark, callType,
											currentCustomer);
						}

						@Override
						public void onCancel() {
							if (delayedResetHandler != null) {
								delayedResetHandler.removeMessages(0);
							}
							// Cancel still uploads the record, just without a remark.
							remark = "";
							PhoneCallReceiver.removeRemarkPanel();
							PhoneCallReceiver
									.uploadCallRecord(remark, callType,
											currentCustomer);
						}
					});
			windowManager.addView(remarkPanel, params);
			showSoftInput(remarkPanel);
			// Any earlier timer is stopped before it is replaced.
			if (delayedResetHandler != null) {
				delayedResetHandler.removeMessages(0);
			}
			// Upload the record without a remark if the panel is left open for two minutes
			delayedResetHandler = new DelayedResetHandler();
			// 1000 × 60 × 2 = 120000 ms, which is two minutes.
			delayedResetHandler.sendEmptyMessageDelayed(0, 1000 * 60 * 2);
		}
	}

	/**
	 * Timeout path: behaves like cancel, removing the panel and uploading with an empty remark.
	 */
	public static class DelayedResetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			remark = "";
			PhoneCallReceiver.removeRemarkPanel();
			PhoneCallReceiver.uploadCallRecord(remark, callType,
					currentCustomer);
		}
	}

	private static void showSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current visibility rather than forcing it open.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Does nothing unless both the window manager and the card are set; it nulls both afterwards.
	 */
	private static void removeCallPopup() {
		if (windowManager != null) {
			if (callPopup != null) {
				windowManager.removeView(callPopup);
				callPopup = null;
				windowManager = null;
			}
		}
	}

	private static void removeRemarkPanel() {
		if (windowManager != null) {
			if (remarkPanel != null) {
				windowManager.removeView(remarkPanel);
				remarkPanel = null;
				windowManager = null;
			}
		}
	}

	/**
	 * Overwrites currentCustomer, which is null when no stored customer has this number.
	 */
	private static void lookupCustomer(String phoneNumber) {
		currentCustomer = ChatDataManager.getInstance()
				.findCustomerByPhone(phoneNumber);
	}
}
