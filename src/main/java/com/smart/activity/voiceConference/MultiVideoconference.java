package com.smart.activity.voiceConference;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.YunTongXunManager;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMeetingManager;
import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-party conference screen. Without a conference id it creates a meeting (six seats, the
 * most buildMeetingParams allows); with one, from an incoming call, it joins that meeting. The
 * members fill the main slot and five small ones in the order the SDK lists them.
 */
public class MultiVideoconference extends GroupsBaseActivity {

	private static final int[] SLOT_IDS = { R.id.localvideo_view_main, R.id.localvideo_view_1,
			R.id.localvideo_view_2, R.id.localvideo_view_3, R.id.localvideo_view_4,
			R.id.localvideo_view_5 };

	private String confId;

	private ECMeetingManager.ECMeetingType meetingType;

	private boolean joined = false;

	private TextView tipsText;

	private Chronometer meetingTimer;

	private TextView[] slots = new TextView[SLOT_IDS.length];

	private List<MultiVideoMember> members = new ArrayList<MultiVideoMember>();

	@Override
	public void onUserChanged(final boolean driverMode) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mulit_video_conference);
		CommonUtils.setTranslucentStatusBar(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		confId = getIntent().getStringExtra("INTENT_CONF_ID_KEY");
		meetingType = getIntent().getBooleanExtra(AppConstants.CALL_IS_VIDEO_KEY, true)
				? ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO
				: ECMeetingManager.ECMeetingType.MEETING_MULTI_VOICE;

		tipsText = (TextView) findViewById(R.id.tip_meeting);
		meetingTimer = (Chronometer) findViewById(R.id.start_meeting_time);
		for (int i = 0; i < SLOT_IDS.length; i++) {
			slots[i] = (TextView) findViewById(SLOT_IDS[i]);
		}
		findViewById(R.id.video_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ECMeetingManager meetingManager = ECDevice.isInitialized() ? ECDevice.getECMeetingManager() : null;
		if (meetingManager == null) {
			CommonUtils.showToast("网络视频出错", 10);
			finish();
			return;
		}

		ECMeetingManager.OnCreateOrJoinMeetingListener listener = new ECMeetingManager.OnCreateOrJoinMeetingListener() {
			@Override
			public void onCreateOrJoinMeeting(ECError error, String meetingNo) {
				if (isFinishing()) {
					if (error.errorCode == 200 && ECDevice.getECMeetingManager() != null) {
						ECDevice.getECMeetingManager().exitMeeting(meetingType);
					}
					return;
				}
				if (error.errorCode == 200) {
					confId = meetingNo;
					onMeetingJoined();
				} else {
					CommonUtils.showToast("加入会议失败", 10);
					finish();
				}
			}
		};
		// A conference id comes only with an incoming call; without one this user starts a meeting.
		if (TextUtils.isEmpty(confId)) {
			tipsText.setText("正在创建会议……");
			meetingManager.createMultiMeetingByType(
					CommonUtils.buildMeetingParams("多人视频", "", true, true, null), meetingType, listener);
		} else {
			tipsText.setText("正在加入会议……");
			meetingManager.joinMeetingByType(confId, "", meetingType, listener);
		}
	}

	private void onMeetingJoined() {
		joined = true;
		tipsText.setText("会议中");
		// Using elapsedRealtime as the base makes the timer read 00:00 on joining.
		meetingTimer.setBase(SystemClock.elapsedRealtime());
		meetingTimer.setVisibility(View.VISIBLE);
		meetingTimer.start();
		queryMembers();
	}

	private void queryMembers() {
		ECDevice.getECMeetingManager().queryMeetingMembersByType(confId, meetingType,
				new ECMeetingManager.OnQueryMeetingMembersListener<ECVideoMeetingMember>() {
					@Override
					public void onQueryMeetingMembers(ECError error, List<ECVideoMeetingMember> list) {
						if (error.errorCode != 200 || list == null || isFinishing()) {
							return;
						}
						members.clear();
						for (ECVideoMeetingMember member : list) {
							MultiVideoMember videoMember = new MultiVideoMember(member);
							videoMember.setSlotIndex(members.size());
							members.add(videoMember);
						}
						showMembers();
					}
				});
	}

	/**
	 * A member past the sixth slot, or a hidden one, is not shown.
	 */
	private void showMembers() {
		for (TextView slot : slots) {
			slot.setVisibility(View.GONE);
		}
		for (MultiVideoMember member : members) {
			int index = member.getSlotIndex();
			if (index >= slots.length || member.isHidden()) {
				continue;
			}
			GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(member.getNumber());
			String name = user != null ? user.getNickname() : member.getNumber();
			slots[index].setText(member.isPublish() ? name : name + "\n未开启视频");
			slots[index].setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		meetingTimer.stop();
		if (joined && ECDevice.getECMeetingManager() != null) {
			ECDevice.getECMeetingManager().exitMeeting(meetingType);
		}
		// VideoCallInActivty set the flag before opening this screen.
		YunTongXunManager.initFlag = false;
		super.onDestroy();
	}
}
