/*
 * Runs a one-to-one video call screen on the ECDevice VoIP SDK. It either answers an incoming call
 * whose id comes in the intent or places an outgoing one with makeCall. onCreate checks the SDK
 * first, then initViews, setCallEventListener and setupVideoView bind the surfaces, buttons and
 * call-state listener before any call action. onCallConnected moves the screen from the ringing
 * layout to the connected layout. isCallConnected then decides whether hang-up releases or rejects
 * the call. Buttons, the back key, SDK call events, an offline check on the peer and a logout
 * broadcast all lead into the same hang-up handlers, which finish the activity.
 */
package com.smart.activity.voiceConference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.base.YunTongXunManager;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECUserState;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.VoIPCallUserInfo;
import com.yuntongxun.ecsdk.voip.video.ECCaptureView;

public class VideoActivity extends GroupsBaseActivity {

	/**
	 * Account id of the other party, read from the intent in both directions; used for makeCall,
	 * the online check and the profile lookup.
	 */
	private String peerUserId;

	private String peerNickname;

	/**
	 * Defaults to true when the extra is absent, so a bare launch shows the answer layout.
	 */
	private boolean isIncomingCall;

	/**
	 * Id of the call this screen controls; onCallEvents ignores events for any other id, and the
	 * button handlers make no SDK call while it is null.
	 */
	private String callId;

	private ImageView cameraSwitchButton;

	private CircleAvatar avatarView;

	private RelativeLayout cancelButtonLayout;

	private RelativeLayout acceptButtonLayout;

	private RelativeLayout stopButtonLayout;

	private TextView callTipsText;

	private LinearLayout incomingButtonsLayout;

	private LinearLayout avatarLayout;

	private FrameLayout videoLayout;

	private ECVoIPSetupManager voipSetupManager;

	/**
	 * Chooses the hang-up route in the cancel handler: releaseCall once connected, rejectCall
	 * before; set by the accept button and by onCallConnected.
	 */
	private boolean isCallConnected = false;

	private TextView noticeTips;

	private View bottomPaddingView;

	private ECCaptureView localVideoView;

	private SurfaceView remoteVideoView;

	private Chronometer callTimer;

	private String remoteName;

	@Override
	public void onUserChanged(final boolean driverMode) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ec_video_call);
		CommonUtils.setTranslucentStatusBar(this);

		// Without an initialized SDK nothing below can work, so the screen closes before views or
		// receivers are set up; onDestroy relies on voipSetupManager staying null in this case.
		if (!ECDevice.isInitialized()
				|| ECDevice.getECVoIPSetupManager() == null) {
			finish();
			return;
		}

		initViews();
		setCallEventListener();
		isIncomingCall = getIntent().getBooleanExtra(AppConstants.IS_INCOMING_CALL_KEY, true);

		// Needs the surfaces found in initViews, so it must come after it.
		setupVideoView();
		voipSetupManager = ECDevice.getECVoIPSetupManager();
		if (isIncomingCall) {
			incomingButtonsLayout.setVisibility(View.VISIBLE);
			cancelButtonLayout.setVisibility(View.GONE);
			callId = getIntent().getStringExtra("INTENT_CALL_ID_KEY");
			peerUserId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
			noticeTips.setText("邀请您进行视频通话");
		} else {
			peerUserId = getIntent().getStringExtra("INTENT_USER_ID_KEY");
			noticeTips.setText("正在等待对方接听……");
			incomingButtonsLayout.setVisibility(View.GONE);
			cancelButtonLayout.setVisibility(View.VISIBLE);

			// Caller info uses the account id for both nickname and number and is set before
			// makeCall, so it is in place when the call goes out.
			UserProfile userProfile = UserSession.getCurrentUser();
			if (userProfile != null) {
				VoIPCallUserInfo userInfo = new VoIPCallUserInfo();
				userInfo.setNickName(userProfile.getId());
				userInfo.setPhoneNumber(userProfile.getId());
				voipSetupManager.setVoIPCallUserInfo(userInfo);
			}

			callId = ECDevice.getECVoIPCallManager().makeCall(
					ECVoIPCallManager.CallType.VIDEO, peerUserId);

			// makeCall gives null when the call could not be placed.
			if (callId == null) {
				CommonUtils.showToast("呼叫失败", 10);
				finish();
			}
		}
		restoreConnection();
		// Asks the SDK whether the peer is online; when the query reports code 200 and the peer is
		// absent or offline, a hang-up button is clicked in code: stop once connected, cancel
		// while still ringing.
		ECDevice.getUserState(peerUserId,
				new ECDevice.OnGetUserStateListener() {

					@Override
					public void onGetUserState(ECError arg0, ECUserState arg1) {
						if (arg0.errorCode == 200) {
							if (arg1 == null || !arg1.isOnline()) {
								// 用户不在线
								CommonUtils.showToast("用户不在线", 10);

								if (VideoActivity.this.isCallConnected) {
									VideoActivity.this.stopButtonLayout
											.performClick();
								} else {
									VideoActivity.this.cancelButtonLayout
											.performClick();
								}
							}
						}

					}
				});
	}

	/**
	 * Fills the ringing layout with the peer's nickname and avatar from the cached group users, or
	 * the unknown-user label when the peer is not among them; does nothing when no peer id came
	 * in.
	 */
	private void restoreConnection() {
		if (peerUserId != null) {
			avatarView.setBorder(Color.WHITE, 4);

			GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(peerUserId);
			if (groupUser != null) {
				peerNickname = groupUser.getNickname();
				callTipsText.setText(peerNickname);
				ImageLoader.getInstance().displayImage(groupUser.getAvatar(),
						avatarView,DefaultBitmaps.getTransparent(),resourceHolder);
			} else {
				callTipsText.setText("未知用户");
			}

		}
	}

	/**
	 * Tapping the thumbnail surface makes it full screen and shrinks the other; tapping the
	 * surface already centred does nothing. Example: tapping the local preview while the remote is
	 * full screen gives the local one MATCH_PARENT and the remote one 100 x 140 dp at bottom-left,
	 * with 6 dp margins and 2 dp padding.
	 */
	private void swapPreviewSurface(View v) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		if (lp.gravity == Gravity.CENTER) {
			return;
		}

		// small is the surface that was not tapped, inLayout the tapped one.
		SurfaceView small = v == remoteVideoView ? localVideoView
				: remoteVideoView;
		SurfaceView inLayout = v == remoteVideoView ? remoteVideoView
				: localVideoView;

		FrameLayout.LayoutParams smallLp = (FrameLayout.LayoutParams) small
				.getLayoutParams();
		FrameLayout.LayoutParams inLayoutLp = (FrameLayout.LayoutParams) inLayout
				.getLayoutParams();

		inLayoutLp.gravity = Gravity.CENTER;
		inLayoutLp.leftMargin = 0;
		inLayoutLp.bottomMargin = 0;
		inLayoutLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		inLayoutLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
		inLayout.setPadding(0, 0, 0, 0);

		smallLp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		smallLp.leftMargin = CommonUtils.dpToPx(6);
		smallLp.bottomMargin = CommonUtils.dpToPx(6);
		smallLp.width = CommonUtils.dpToPx(100);
		smallLp.height = CommonUtils.dpToPx(140);
		int paddingSize = CommonUtils.dpToPx(2);
		small.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		small.setLayoutParams(smallLp);
		inLayout.setLayoutParams(inLayoutLp);
		// Raising the view and its media overlay order keeps the small surface drawn above the
		// full-screen one, which gives its overlay order up.
		small.bringToFront();
		small.setZOrderMediaOverlay(true);
		inLayout.setZOrderMediaOverlay(false);
	}

	private void initViews() {
		videoLayout = (FrameLayout) findViewById(R.id.Video_layout);
		noticeTips = (TextView) findViewById(R.id.notice_tips);
		callTipsText = (TextView) findViewById(R.id.video_call_tips);
		avatarView = (CircleAvatar) findViewById(R.id.video_avatar);
		avatarLayout = (LinearLayout) findViewById(R.id.avater_layout);
		callTimer = (Chronometer) findViewById(R.id.chronometer);
		bottomPaddingView = findViewById(R.id.padding_bottom_view);

		cameraSwitchButton = (ImageView) findViewById(R.id.camera_switch);
		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraSwitchButton.setEnabled(false);
				if (localVideoView != null) {
					localVideoView.switchCamera();
				}

				cameraSwitchButton.setEnabled(true);
			}
		});

		remoteVideoView = (SurfaceView) findViewById(R.id.video_view);
		remoteVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		remoteVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoActivity.this.swapPreviewSurface(v);
			}
		});
		localVideoView = (ECCaptureView) findViewById(R.id.localvideo_view);
		localVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		localVideoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoActivity.this.swapPreviewSurface(v);
			}
		});
		// The local preview starts layered above the remote surface; swapPreviewSurface later
		// trades this order between the two.
		localVideoView.setZOrderMediaOverlay(true);
		// Starting buffer size for the remote video until onVideoRatioChanged reports the peer's
		// real dimensions.
		remoteVideoView.getHolder().setFixedSize(240, 320);

		cancelButtonLayout = (RelativeLayout) findViewById(R.id.video_botton_cancle);
		// Hang-up: releases an answered call, rejects one not yet connected, then closes; with no
		// call id it only stops the timer.
		cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callTimer.stop();
				if (callId != null) {
					if (isCallConnected) {
						ECDevice.getECVoIPCallManager().releaseCall(callId);
						finish();
					} else {
						ECDevice.getECVoIPCallManager().rejectCall(callId,
								175603);
						finish();
					}

				}
			}
		});

		incomingButtonsLayout = (LinearLayout) findViewById(R.id.video_call_in_ly);
		acceptButtonLayout = (RelativeLayout) findViewById(R.id.video_botton_begin);
		// Accept switches to the connected layout before acceptCall, so the video area is already
		// showing; with no call id it only shows the answer-failed toast.
		acceptButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callId != null) {
					onCallConnected();
					ECDevice.getECVoIPCallManager().acceptCall(callId);
					isCallConnected = true;
					incomingButtonsLayout.setVisibility(View.GONE);
					cancelButtonLayout.setVisibility(View.VISIBLE);
				} else {
					CommonUtils.showToast("接听失败", 10);
				}
			}
		});

		stopButtonLayout = (RelativeLayout) findViewById(R.id.video_stop);
		// Stop goes through rejectCall whatever isCallConnected says, then closes.
		stopButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callTimer.stop();
				if (callId != null) {
					ECDevice.getECVoIPCallManager().rejectCall(callId,
							175603);
					finish();
				}
			}
		});

		// The receiver and loudspeaker switched on here are undone in onDestroy, which does so
		// only when voipSetupManager was set, that is when this method ran.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.smart.yuntongxun.logout.SENDBROADCAST");
		registerReceiver(logoutReceiver, intentFilter);
		ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		acquireWakeLock();
		if (localVideoView != null) {
			localVideoView.onResume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hangs up as the cancel button does, so the call does not go on without this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			cancelButtonLayout.performClick();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Left at once by onCreate when the SDK was not ready: nothing was registered or switched on.
		if (voipSetupManager != null) {
			// 免提模式，默认为听筒模式
			ECDevice.getECVoIPSetupManager().enableLoudSpeaker(false);

			unregisterReceiver(logoutReceiver);
		}
		// Clears the flag that VideoCallInActivty sets before routing a call, so the next incoming
		// call is not dropped there.
		YunTongXunManager.initFlag = false;
	}

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A remote-login notice (msg "exit") ends the call: through the cancel handler when
			// connected, which releases, otherwise through the stop handler, which rejects.
			if (intent.getAction().equals("com.smart.yuntongxun.logout.SENDBROADCAST")) {
				String stringExtra = intent.getStringExtra("msg");
				if (stringExtra != null && stringExtra.equals("exit")) {

					CommonUtils.showToast("该帐号已在其他设备登录", 10);
					if (VideoActivity.this.isCallConnected) {
						VideoActivity.this.cancelButtonLayout.performClick();
					} else {
						VideoActivity.this.stopButtonLayout.performClick();
					}
				}
			}
		}
	};

	/**
	 * Switches from the ringing layout to the video layout and restarts the timer from the current
	 * elapsed time; reached from the accept button and from the ECCALL_ANSWERED event.
	 */
	private void onCallConnected() {
		ECDevice.getECVoIPSetupManager().enableLoudSpeaker(true);
		isCallConnected = true;
		incomingButtonsLayout.setVisibility(View.GONE);
		cancelButtonLayout.setVisibility(View.VISIBLE);
		avatarLayout.setVisibility(View.GONE);
		bottomPaddingView.setVisibility(View.GONE);
		videoLayout.setVisibility(View.VISIBLE);
		cameraSwitchButton.setVisibility(View.VISIBLE);

		callTimer.setBase(SystemClock.elapsedRealtime());
		callTimer.setVisibility(View.VISIBLE);
		callTimer.start();

	}

	/**
	 * Registers one VoIP listener on the SDK call manager; with no manager nothing is registered
	 * and call events are not handled here.
	 */
	private void setCallEventListener() {
		ECVoIPCallManager voipCallManager = ECDevice.getECVoIPCallManager();
		if (null == voipCallManager) {
			return;
		}

		voipCallManager.setOnVoIPCallListener(new ECVoIPCallManager.OnVoIPListener() {

			@Override
			public void onSwitchCallMediaTypeResponse(String arg0,
					ECVoIPCallManager.CallType arg1) {

			}

			@Override
			public void onSwitchCallMediaTypeRequest(String arg0, ECVoIPCallManager.CallType arg1) {

			}

			@Override
			public void onVideoRatioChanged(VideoRatio videoratio) {
				// Resizes the remote surface buffer to the width and height the peer reports.
				if (null != remoteVideoView && videoratio != null) {
					remoteVideoView.getHolder().setFixedSize(
							videoratio.getWidth(), videoratio.getHeight());
				}
			}

			@Override
			public void onDtmfReceived(String arg0, char arg1) {

			}

			@Override
			public void onCallEvents(ECVoIPCallManager.VoIPCall call) {
				// Only events for this screen's callId get through, so events for other calls are
				// ignored.
				if (call == null || call.callId == null
						|| !call.callId.equals(callId)) {
					return;
				}

				ECVoIPCallManager.ECCallState callState = call.callState;
				if (callState == null)
					return;
				// Proceeding and alerting leave the screen as it is; answered switches to video;
				// failed shows the reason and closes; released and any other state close the
				// screen.
				switch (callState) {
				case ECCALL_PROCEEDING:

					break;
				case ECCALL_ALERTING:
					break;
				case ECCALL_ANSWERED:
					onCallConnected();
					break;
				case ECCALL_FAILED:
					showCallFailure(call.reason);
					finish();
					break;
				case ECCALL_RELEASED:
					finish();
					break;
				default:
					finish();
					break;
				}
			}
		});
	}

	/**
	 * Maps the SDK failure reason to a toast: a few known codes get their own messages, two of
	 * them share the busy message, and any other code gets the generic call-failed text.
	 */
	private void showCallFailure(int callerror) {
		if (callerror == 175001) {
			CommonUtils.showToast("网络不给力", 10);
		} else if (callerror == 175486
				|| callerror == 175603) {
			CommonUtils.showToast("您拨叫的用户正忙，请稍后再拨", 10);
		} else if (callerror == 175404) {
			CommonUtils.showToast("对方不在线", 10);
		} else if (callerror == 175408) {
			CommonUtils.showToast("呼叫超时", 10);
		} else if (callerror == 171506) {
			CommonUtils.showToast("该帐号已在其他设备登录", 10);
		} else {
			CommonUtils.showToast("呼叫失败", 10);
		}
	}

	private void setupVideoView() {
		// Keeps the screen on for as long as this window shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		voipSetupManager = ECDevice.getECVoIPSetupManager();
		if (voipSetupManager == null) {
			CommonUtils.showToast("网络视频出错", 10);
			finish();
		} else {
			// Hands both surfaces to the SDK, the remote surface first and the local capture
			// second.
			voipSetupManager.setVideoView(remoteVideoView,
					localVideoView);
		}

	}

}
