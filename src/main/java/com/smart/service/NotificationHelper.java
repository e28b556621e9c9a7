/*
 * Turns incoming chat and module messages into Android status-bar notifications, and for a few
 * message kinds shows an in-app dialog or starts an activity instead. One shared instance keeps a
 * list of shown messages for each kind and a map of per-app buckets, so each new message of a kind
 * replaces the previous notification under one id and the title carries a running count; the clear
 * and remove methods reset that state. Messages enter through handleBatch or dispatchNotice, which
 * route each one by its type string to a show method. Most show methods build a Notification with
 * the same light, vibration and sound rules, wrap the real target intent inside an intent to
 * NotifyJumpActivity, and post it through postNotification. A separate Handler loop redraws a
 * work-board progress notification once a minute until its timer runs out.
 */
package com.smart.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.NotifyJumpActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.activity.ChatActivity;
import com.smart.activity.PrivateChatActivity;
import com.smart.activity.WebAppActivity;
import com.smart.content.AnnouncementDetailContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UserProfile;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.AnnouncementDetailDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The lists and maps are plain ArrayList and HashMap fields with no locking. The dialogs in
 * showOrganizationNotice, the AsyncTask callback and the Handler from initProgressHandler all need
 * a thread with a Looper, which in practice means the main thread.
 */
public class NotificationHelper {
	// 通知类型
	private final static int CHAT_NOTIFICATION_ID = 10001;// 聊天
	private final static int FLOW_NOTIFICATION_ID = 10002;// 申请
	private final static int TASK_NOTIFICATION_ID = 10003;// 任务
	private final static int SIMPLE_NOTIFICATION_ID = 10004;// 个人提醒消息
	private final static int ANNOUNCEMENT_NOTIFICATION_ID = 10005;// 公告
	private final static int CUSTOMER_NOTIFICATION_ID = 10006;// 客户
	private final static int WORK_RECORD_NOTIFICATION_ID = 10007;// 工作记录
	private final static int DAILY_LOG_NOTIFICATION_ID = 10008;// 日报
	private final static int SALE_CHANCE_NOTIFICATION_ID = 10009;// 销售机会
	private final static int SALE_TARGET_NOTIFICATION_ID = 10010;// 销售目标
	private final static int PROJECT_NOTIFICATION_ID = 10011;// 项目管理
	private final static int MAIL_NOTIFICATION_ID = 10012;// 邮件
	private final static int WORK_BOARD_NOTIFICATION_ID = 10013;// 工作板
	private final static int APPLY_NOTIFICATION_ID = 10014;// 审批
	private final static int WORK_HANDOVER_NOTIFICATION_ID = 10015;// 工作交接
	private final static int SYSTEM_FEED_NOTIFICATION_ID = 10016;// 系统动态
	private final static int WORK_PLAN_NOTIFICATION_ID = 10017;// 工作计划

	public static final int KIND_NONE = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;

	/**
	 * Static, but assigned in the instance constructor, so it stays null until getInstance has run
	 * once. postNotification, clearAll and the cancel methods check it for null. The work-board
	 * methods call it directly, so an instance must exist before they run.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Created lazily by getInstance; every per-kind list and map below lives on this one object.
	 */
	private static NotificationHelper instance = null;
	/**
	 * Chat messages collected since the last clearChatMessages or cancelChatNotification.
	 * showChatMessage appends to it and then reads it to count senders and messages and to decide
	 * whether they all belong to one conversation.
	 */
	private ArrayList<GroupChatContent> chatMessages = new ArrayList<GroupChatContent>();
	/**
	 * Holds at most one entry per task id, because showTaskNotification adds a message only when
	 * isNewTask finds no entry with the same task id. The count in the task title therefore counts
	 * tasks, not events.
	 */
	private ArrayList<GroupChatContent> taskNotices = new ArrayList<GroupChatContent>();
	/**
	 * Each list from here down to workPlanFeeds backs one module's notification. Its show method
	 * adds a message only when no stored entry has the same identify_id. With a size of one, a tap
	 * opens that item; with more, it opens a history or list screen.
	 */
	private ArrayList<GroupChatContent> applyFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> applyRequests = new ArrayList<GroupChatContent>();
	/**
	 * Unlike its neighbours, this list has no duplicate check. Every non-urgent announcement is
	 * appended, so its size counts arrivals and a repeated announcement raises the count again.
	 */
	private ArrayList<GroupChatContent> announcements = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> customerFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workRecordFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> dailyLogFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> saleChanceFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> saleTargetFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workHandoverFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> projectFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> systemFeeds = new ArrayList<GroupChatContent>();
	private ArrayList<GroupChatContent> workPlanFeeds = new ArrayList<GroupChatContent>();
	/**
	 * showSystemTaskDynamicNotification appends to this list with no duplicate check. Only
	 * clearAll empties it.
	 */
	private ArrayList<GroupChatContent> systemTaskFeeds = new ArrayList<GroupChatContent>();

	/**
	 * Buckets keyed by the id that CommonUtils.getTableAppId extracts from identify_id. Each
	 * bucket holds distinct table-app notices for one app, and its size becomes the count shown by
	 * showTableAppNotification.
	 */
	private HashMap<String, ArrayList<GroupChatContent>> chatGroupMap = new HashMap<String, ArrayList<GroupChatContent>>();
	/**
	 * Buckets keyed by CommonUtils.getIflowAppId. countIflowEntries fills them, and
	 * showIflowNotification reads their sizes.
	 */
	private HashMap<String, ArrayList<GroupChatContent>> iflowGroupMap = new HashMap<String, ArrayList<GroupChatContent>>();
	/**
	 * Buckets keyed by CommonUtils.getIflowAppIdAlt. showIflow2Notification looks up its app and
	 * builds its notification id from smartapp_id instead.
	 */
	private HashMap<String, ArrayList<GroupChatContent>> iflow2GroupMap = new HashMap<String, ArrayList<GroupChatContent>>();
	/**
	 * Buckets keyed by CommonUtils.stripUnderscoreSuffix. That value is also used as the hybrid
	 * module for the app lookup and the notification id.
	 */
	private HashMap<String, ArrayList<GroupChatContent>> hybridGroupMap = new HashMap<String, ArrayList<GroupChatContent>>();
	/**
	 * Created once by initProgressHandler. It is tied to the Looper of whichever thread makes that
	 * first call, and it keeps re-sending its own message every minute.
	 */
	private static Handler progressHandler = null;
	private static String pendingTitle = null;
	/**
	 * Replaced by each showWorkBoardNotification call. The handler's progress branch reads it, so
	 * showWorkBoardNotification must have run before the first tick that has not yet reached 100
	 * percent.
	 */
	private static NotificationCompat.Builder progressBuilder = null;

	/**
	 * Looks up the system NotificationManager through the application context and stores it in the
	 * static field. Any later instance overwrites the field with the same service.
	 */
	public NotificationHelper() {
		notificationManager = (NotificationManager) IKanApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Lazy creation with no locking. The first call fixes the instance that holds all notification
	 * state for the process.
	 */
	public static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}

	/**
	 * Each clear method only empties its list and leaves any posted notification on screen. The
	 * next message of that kind then restarts the count at one, and a tap opens that single item
	 * again.
	 */
	public void clearChatMessages() {
		chatMessages.clear();
	}

	public void clearTaskNotices() {
		taskNotices.clear();
	}

	public void clearApplyFeeds() {
		applyFeeds.clear();
	}

	public void clearApplyRequests() {
		applyRequests.clear();
	}

	public void clearAnnouncements() {
		announcements.clear();
	}

	public void clearCustomerFeeds() {
		customerFeeds.clear();
	}

	public void clearWorkRecordFeeds() {
		workRecordFeeds.clear();
	}
	
	public void clearWorkHandoverFeeds(){
		workHandoverFeeds.clear();
	}

	public void clearDailyLogFeeds() {
		dailyLogFeeds.clear();

	}

	public void clearSystemFeeds() {
		systemFeeds.clear();

	}
	public void clearWorkPlanFeeds() {
		workPlanFeeds.clear();

	}

	public void clearSaleChanceFeeds() {
		saleChanceFeeds.clear();
	}

	public void clearSaleTargetFeeds() {
		saleTargetFeeds.clear();
	}

	public void clearProjectFeeds() {
		projectFeeds.clear();
	}

	/**
	 * Dropping a bucket restarts the count for that app at one. The notification already posted
	 * under the app's id stays on screen.
	 */
	public void removeChatGroup(String groupKey) {
		chatGroupMap.remove(groupKey);
	}

	public void removeIflowGroup(String groupKey) {
		iflowGroupMap.remove(groupKey);
	}

	public void removeIflow2Group(String groupKey) {
		iflow2GroupMap.remove(groupKey);
	}

	public void removeHybridGroup(String groupKey) {
		hybridGroupMap.remove(groupKey);
	}

	/**
	 * Cancels every notification this app has posted, the work-board one included, then empties
	 * every list and bucket map so all counts restart. Messages already queued on progressHandler
	 * are not removed by this method.
	 */
	public void clearAll() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		clearChatMessages();
		clearTaskNotices();
		clearApplyRequests();
		clearApplyFeeds();
		clearAnnouncements();
		clearCustomerFeeds();
		clearWorkRecordFeeds();
		clearDailyLogFeeds();
		clearSaleChanceFeeds();
		clearSaleTargetFeeds();
		clearProjectFeeds();
		clearWorkPlanFeeds();
		clearSystemFeeds();
		clearWorkHandoverFeeds();
		// systemTaskFeeds has no clear method of its own, so this line is the only place it is
		// emptied.
		systemTaskFeeds.clear();
		chatGroupMap.clear();
		iflowGroupMap.clear();
		iflow2GroupMap.clear();
		hybridGroupMap.clear();
	}

	/**
	 * Cancels the chat notification and empties the list together. The next chat message then
	 * counts as the only one and opens its own conversation.
	 */
	public void cancelChatNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(CHAT_NOTIFICATION_ID);
		}
		clearChatMessages();
	}

	/**
	 * No list backs mail, because showNewMailNotification receives its count from the caller.
	 */
	public void cancelMailNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(MAIL_NOTIFICATION_ID);
		}
	}

	/**
	 * Posts one notification per completed task. The id comes from the task id hash, so a second
	 * completion of the same task replaces the first, while different tasks stack.
	 */
	public void showTaskCompletedNotification(GroupChatContent content) {
		String groupid = "";
		// Flags such as the P2P marker are strings compared with "true". In P2P mode the group key
		// is "p2p_" plus the sender id; otherwise it is the room id.
		if (content.getIsSendByP2P().equals("true")) {
			groupid = "p2p_" + content.getFrom();
		} else {
			groupid = content.getRid();
		}
		GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(
				groupid);
		String groupName = "";
		if (groupInfo != null) {
			groupName = groupInfo.getGroup_name();
		}
		// Math.abs keeps most ids non-negative. Integer.MIN_VALUE is the one hash value that stays
		// negative.
		int notificationID = Math.abs(content.getTask_id().hashCode());
		String message = content.getContent();
		// This is the pre-builder Notification API. The constructor sets the icon, ticker text and
		// timestamp, and setLatestEventInfo later fills the expanded title, text and tap intent.
		Notification notification = new Notification(
				R.drawable.icon_transparent, "完成任务",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped. SHOW_LIGHTS and
		// DEFAULT_LIGHTS are always set; vibration is added only when the setting allows it.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Sound is added only when getNotificationSoundOffRemaining returns 0. Index 1 of the
		// getCommonSound array holds a sound URI string. If that string is empty or the file
		// behind it is missing, the system default sound is used; otherwise the custom URI is
		// used. The same rule is repeated in every show method below.
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		// A one-element job list with index 0, so the detail screen opens on this task.
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(content.getTask_id());
		Intent intent = new Intent();
		intent.setAction("action.notify.ai.jobdetail");
		intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
		intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
		intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY",
				arrayList);
		// isFeedMessage is true only for the content, files and add_owner types. Every other task
		// type adds INTENT_JOB_TO_FEED_KEY to the target intent.
		if (!isFeedMessage(content)) {
			intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
		}
		// The real target travels as a Parcelable extra on an explicit intent to
		// NotifyJumpActivity, and that outer intent is what the PendingIntent starts. NEW_TASK is
		// needed because the start comes from the application context, not from an activity.
		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code equals the notification id, so each task gets its own PendingIntent.
		// FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code, so the new
		// extras take effect; extras alone do not make two intents differ.
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, "完成任务",
				message, contentIntent);

		postNotification(notificationID, notification);
	}

	/**
	 * Routes one non-chat notice or chat message. The first matching branch wins, so the order of
	 * the checks matters.
	 */
	public void dispatchNotice(GroupChatContent content) {
		String currentGroup = "";
		// currentGroup stays "" unless a ChatActivity is the top activity. The chat branch at the
		// end depends on this value.
		if (GroupsBaseActivity.topActivity != null
				&& GroupsBaseActivity.topActivity instanceof ChatActivity) {
			ChatActivity chatActivity = (ChatActivity) GroupsBaseActivity.topActivity;
			currentGroup = chatActivity.getGroupId();
		}
		String groupId = "";
		// SSL is checked before P2P, so a message flagged as both is keyed by its SSL chat id.
		if (content.getSsl().equals("true")) {
			groupId = content.getSSLChatID();
		} else if (content.getIsSendByP2P().equals("true")) {
			groupId = content.getP2pChatID();
		} else {
			groupId = content.getRid();
		}
		if (content.getType().equals("global")) {
			// A "global" message goes to showOrganizationNotice, which can show either a status
			// notification or a dialog.
			showOrganizationNotice(content);
		} else if (content.getType().equals("ai_notice")) {// 申请加入
			showJoinApplicationNotification(content);
		} else if (content.getType().equals("customer_notice")) {
			showCustomerNotification(content);
			// After each module notification is posted, its identify_id is handed to
			// ChatDataManager.markRead.
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("dailylog_notice")) {
			showDailyLogNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("workrecord_notice")) {
			showWorkRecordNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("salechance_notice")) {
			showSaleChanceNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("salestarget_notice")) {
			showSaleTargetNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("project_notice")) {
			showProjectNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		}else if (content.getType().equals("workplan_notice")) {
			showWorkPlanNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		}else if (content.getType().equals("workhandover_notice")) {
			showWorkHandoverNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("tuishiben_notice")) {
			showSystemFeedNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("flow_notice")) {
			showApplyFeedNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("task_notice")) {
			// A deleted task posts nothing. The condition at the end of this branch skips it, and
			// the job list is flagged for reload after the read mark is removed.
			if (isDelTaskMessage(content)) {
				ChatDataManager.getInstance().removeReadMark(
						content.getTask_id());
				AppConstants.jobsNeedReload = true;
			} else if (isTaskUpdateMessage(content)) {
				// isTaskUpdateMessage is evaluated only when the message is not a delete. Besides
				// returning true, it may set AppConstants.jobsNeedReload.
				ChatDataManager.getInstance().markRead(content.getTask_id());
			} else if (isTomatoClockMessage(content)) {
				// For tomato-clock messages, the sender is resolved to a group user in the room,
				// and that user's id is compared with the logged-in user's id.
				GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance()
						.getGroupUser(content.getRid(),
								content.getParams().getMsg_from_user());
				UserProfile currentUser = UserSession.getCurrentUser();
				if (groupUser != null && currentUser != null
						&& groupUser.getUser_id().equals(currentUser.getId())) {
					// When the current user's own clock ends in failure or success, the top
					// activity receives broadcast event 1 and any alarm sound from AlarmService is
					// stopped.
					if (content.getParams().getMsg_type()
							.equals("tomato_clock_failed")
							|| content
									.getParams()
									.getMsg_type()
									.equals("tomato_clock_success")) {
						if (GroupsBaseActivity.topActivity != null) {
							GroupsBaseActivity.topActivity.onBroadcastEvent(1,
									null);
						}
						AlarmService.stopPlaySound();
					}

				}
			}
			// Every task notice except a delete reaches showTaskNotification. That method applies
			// its own tomato-clock and completion filters.
			if (!isDelTaskMessage(content)) {
				showTaskNotification(content);
			}
		} else if (content.getType().startsWith("tableapp")) {
			// startsWith("tableapp") is checked before the iflow and hybrid patterns, so a
			// tableapp type is never tested against them.
			showTableAppNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (CommonUtils.matchesRegex("iflow\\d*?_notice",
				content.getType())
				&& !content.getParams().getSmartapp_id().equals("")) {
			// An iflow notice whose smartapp_id is "" fails this branch. It then falls through to
			// the startsWith("iflow") branch further down and goes to showIflowNotification.
			showIflow2Notification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (CommonUtils.matchesRegex("hybrid(.)*_notice",
				content.getType())) {
			// Hybrid types are matched by CommonUtils.matchesRegex against "hybrid(.)*_notice".
			showHybridNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().equals("new_feed")
				|| content.getType().equals("new_comment")) {
			// new_feed and new_comment both go to the system-task feed notification.
			showSystemTaskDynamicNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else if (content.getType().startsWith("iflow")) {
			// This branch catches iflow types not taken above, for example an iflow notice with an
			// empty smartapp_id.
			showIflowNotification(content);
			ChatDataManager.getInstance().markRead(
					content.getParams().getIdentify_id());
		} else {
			// 其余消息按聊天消息提醒
			if (CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
				// In groups mode, every remaining message is shown as chat.
				showChatMessage(content);
			} else
			{
				// Outside groups mode, a chat message is shown only while a ChatActivity for
				// another group is on top. Example: the open chat is g1 and the message is for g2,
				// so it is shown. If the message is for g1, or no chat is open (currentGroup ""),
				// nothing is shown.
				if (!groupId.equals(currentGroup) && !currentGroup.equals("")) {
					showChatMessage(content);
				}
			}
		}
	}

	/**
	 * Compares the raw msg_from_user with the logged-in user id; dispatchNotice instead goes
	 * through the group user. getCurrentUser() is dereferenced directly, so a user must be logged
	 * in.
	 */
	public boolean isSelfTomatoClock(GroupChatContent group) {
		if (isTomatoClockMessage(group)
				&& group.getParams().getMsg_from_user()
						.equals(UserSession.getCurrentUser().getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Shows a whole batch of chat messages as a single notification, then dispatches each notice
	 * separately.
	 */
	public void handleBatch(ArrayList<GroupChatContent> groupMessages,
			ArrayList<GroupChatContent> groupNotices) {
		if (!groupMessages.isEmpty()) {
			// Picks the message with the largest numeric mid. A mid that does not parse counts as
			// 0, and a tie keeps the earlier message because only a strictly larger id replaces
			// it. Example: mids 5, 9, 7 select 9.
			GroupChatContent lastMessage = groupMessages.get(0);
			for (GroupChatContent message : groupMessages) {
				Long messageId = CommonUtils.parseLongOrDefault(message.getMid(), 0L);
				Long lastId = CommonUtils.parseLongOrDefault(lastMessage.getMid(), 0L);

				if (messageId > lastId) {
					lastMessage = message;
				}
			}
			// Removes the first element equal to the selected message from the caller's list,
			// which mutates that list.
			groupMessages.remove(lastMessage);
			// The remaining messages join chatMessages without going through dispatchNotice's
			// open-chat filter. In the example above, 5 and 7 go in here and 9 goes in through
			// showChatMessage, so the count reads 3.
			chatMessages.addAll(groupMessages);
			// showChatMessage adds the selected message itself, so it is counted exactly once.
			showChatMessage(lastMessage);
		}
		// 显示任务等消息
		if (!groupNotices.isEmpty()) {
			// Each notice is routed individually, so one batch can post notifications of several
			// kinds.
			for (GroupChatContent notice : groupNotices) {
				dispatchNotice(notice);
			}
		}
	}

	/**
	 * Always uses the fixed SIMPLE id, so each call replaces the previous message. It ignores the
	 * vibration setting and the custom sound, and only ever adds the default sound.
	 */
	public void showSimpleNotification(String message) {
		Notification notification = new Notification(
				R.drawable.icon_transparent, message,
				System.currentTimeMillis());

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(IKanApplication.appContext, "");
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, SIMPLE_NOTIFICATION_ID,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext,
				"Orbitask提示", message, contentIntent);
		postNotification(SIMPLE_NOTIFICATION_ID, notification);
	}

	/**
	 * Adds the message to chatMessages, then posts or refreshes the single chat notification. The
	 * notification either opens one conversation or the chat list, depending on what has been
	 * collected.
	 */
	@SuppressLint("NewApi")
	public void showChatMessage(GroupChatContent content) {
		// The message is added before the checks below. A message from the current user or from an
		// unknown group therefore posts nothing but still counts toward the next posted chat
		// notification.
		chatMessages.add(content);
		String title = "";
		String message = "";

		String gid = "";
		boolean isSingle = false;
		boolean isPrivate = false;
		// Messages sent by the logged-in user never post a notification.
		if (!content.getFrom().equals(UserSession.getCurrentUser().getId())) {

			// The group key is "ssl_" plus the sender for SSL messages, "p2p_" plus the sender for
			// P2P messages, and the room id otherwise. Nothing is posted when findGroupInfo
			// returns null for that key.
			if (content.getSsl().equals("true")) {
				gid = "ssl_" + content.getFrom();
			} else if (content.getIsSendByP2P().equals("true")) {
				gid = "p2p_" + content.getFrom();
			} else {
				gid = content.getRid();
			}
			GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(
					gid);

			if (groupInfo != null) {
				String gname = groupInfo.getGroup_name();
				GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(gid,
						content.getFrom());
				String userName = "";
				if (groupUser != null) {
					userName = groupUser.getNickname();
				}
				// Builds the preview text. SSL messages get a private placeholder; file, text and
				// task-comment messages use their content; pictures get a sticker or image
				// placeholder depending on face_type; voice gets a voice placeholder. Any other
				// msg_type leaves the preview "".
				if (content.getSsl().equals("true")) {
					message = "[私密消息]";
				} else if (content.getType().equals("upload_file")
						|| content.getType().equals("share_file")) {
					message = content.getContent();
				} else if (content.getParams().getMsg_type()
						.equals("text")
						|| content.getParams().getMsg_type()
								.equals("task_comment")) {
					message = content.getContent();
				} else if (content.getParams().getMsg_type()
						.equals("pic")) {
					if (!content.getParams().getFace_type().equals("")) {
						message = "[表情]";
					} else {
						message = "[图片]";
					}
				} else if (content.getParams().getMsg_type()
						.equals("voice")) {
					message = "[语音]";
				}
				// title holds "sender:preview" and serves as the ticker. It is also reused as the
				// body when several people are counted.
				title = userName + ":" + message;

				// Examples: three messages from two senders set the heading to "2个成员发来3条消息" (two
				// members sent three messages) and the body to the latest "sender:preview". Three
				// messages from one sender give "name (3条消息)".
				if (chatMessages.size() == 1) {
					isSingle = true;
				} else {
					// The list has at least two entries here, which isSameConversation needs.
					isSingle = isSameConversation();
					int personCount = countSenders();
					int messageCount = chatMessages.size();
					if (personCount > 1) {
						userName = personCount + "个成员发来" + messageCount
								+ "条消息";
						message = title;
					} else if (messageCount > 1) {
						userName = userName + " (" + messageCount + "条消息)";
					}

				}

				// Only a single conversation can open a private chat. isPrivateConversation looks
				// at the first collected message.
				if (isSingle) {
					isPrivate = isPrivateConversation();
				}
				Notification notification = new Notification(
						R.drawable.icon_transparent, title,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;

				if (AppSettings.isVibrateEnabled()) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}

				notification.defaults |= Notification.DEFAULT_LIGHTS;
				if (AppSettings.getNotificationSoundOffRemaining() == 0) {
					String common[] = AppSettings.getCommonSound();
					if (common[1].equals("")
							|| !CommonUtils.isUriFileExists(common[1])) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					} else {
						notification.sound = Uri.parse(common[1]);
					}
				}

				Intent notifyIntent;
				// A single conversation opens that chat, passing its key and group name. Several
				// conversations open the chat-list tab with INTENT_CHOSE_TAB_KEY set to 1.
				if (isSingle) {
					notifyIntent = new Intent();
					// The SSL chat action is used when the first collected message was SSL;
					// otherwise the normal chat action is used.
					if (isPrivate) {
						notifyIntent.setAction(PrivateChatActivity.SSL_CHAT_ACTION);
					} else {
						notifyIntent.setAction(ChatActivity.ACTION_NOTIFY_AI_CHAT);
					}
					notifyIntent.putExtra("INTENT_GROUP_ID_KEY",
							gid);
					notifyIntent.putExtra("INTENT_GROUP_NAME_KEY",
							gname);
					notifyIntent.putExtra("INTENT_FROM_NOFITY_KEY",
							true);
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					notifyIntent = new Intent();
					notifyIntent.setAction("action.notify.ai.smartcovertab.chatlist");
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyIntent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
				}
				Intent pendingIntent = new Intent(IKanApplication.appContext,
						NotifyJumpActivity.class);
				pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY",
						notifyIntent);
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The fixed CHAT id, used both as the request code and as the notification id,
				// keeps one chat notification at a time. FLAG_CANCEL_CURRENT swaps in the new
				// target intent.
				PendingIntent contentIntent = PendingIntent.getActivity(
						IKanApplication.appContext, CHAT_NOTIFICATION_ID,
						pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				notification.setLatestEventInfo(IKanApplication.appContext,
						userName, message, contentIntent);
				postNotification(CHAT_NOTIFICATION_ID, notification);
			}
		}
	}

	/**
	 * The common posting step for every id-based notification. It does nothing until the manager
	 * has been set by the constructor.
	 */
	private void postNotification(int notificationId, Notification notification) {
		try {
			if (notificationManager != null) {
				// Cancelling first makes the same id come back as a new notification rather than
				// an in-place update, so the ticker and sound fire again.
				notificationManager.cancel(notificationId);
				notificationManager.notify(notificationId, notification);
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so a failed post never stops message handling.
			e.printStackTrace();
		}
	}

	/**
	 * Counts distinct sender user ids across chatMessages. Messages whose sender has no group user
	 * are skipped.
	 */
	public int countSenders() {
		ArrayList<String> senderIDs = new ArrayList<String>();
		for (GroupChatContent content : chatMessages) {
			String gid = "";
			if (content.getSsl().equals("true")) {
				gid = "ssl_" + content.getFrom();
			} else if (content.getIsSendByP2P().equals("true")) {
				gid = "p2p_" + content.getFrom();
			} else {
				gid = content.getRid();
			}
			GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(gid,
					content.getFrom());
			if (groupUser != null) {
				// Seeds the list from the message at index 0. indexOf uses equals, so this is the
				// first element equal to the current one.
				if (chatMessages.indexOf(content) == 0) {
					senderIDs.add(groupUser.getUser_id());
				}
				// A new id is added only when the scan reaches the last stored id without a match.
				// Example: senders A, B, A give [A], then [A,B], then a match on A, so the result
				// is 2.
				for (int i = 0; i < senderIDs.size(); i++) {
					if (senderIDs.get(i).equals(groupUser.getUser_id())) {
						break;
					} else {
						if (i == senderIDs.size() - 1) {
							senderIDs.add(groupUser.getUser_id());
						}
					}
				}
			}
		}
		// Returns the number of distinct senders collected, not the number of messages.
		return senderIDs.size();
	}

	/**
	 * Compares every message with the first one; pre never advances. All must share the first
	 * message's rid and its ssl flag. Example: g1 plain, g1 plain gives true, and g1 plain, g1 SSL
	 * gives false. The list must not be empty.
	 */
	public boolean isSameConversation() {
		boolean result = true;
		GroupChatContent pre = chatMessages.get(0);
		for (int i = 1; i < chatMessages.size(); i++) {
			GroupChatContent content = chatMessages.get(i);
			if (!pre.getRid().equals(content.getRid())) {
				result = false;
				break;
			} else {
				if (pre.getRid().equals(content.getRid())
						&& !pre.getSsl().equals(content.getSsl())) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * True only when the first collected message is SSL. An empty list returns false.
	 */
	public boolean isPrivateConversation() {
		return !chatMessages.isEmpty()
				&& chatMessages.get(0).getSsl().equals("true");
	}

	/**
	 * A null show_notice_uids list means no one is listed, so the answer is false. The current
	 * user must be logged in.
	 */
	private boolean isUserInNoticeList(GroupChatContent group) {
		if (group.getParams().getShow_notice_uids() != null) {
			String currentUserId = UserSession.getCurrentUser().getId();
			for (String uid : group.getParams().getShow_notice_uids()) {
				if (uid.equals(currentUserId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Posts the task notification under one id, with a count of distinct tasks and a target that
	 * depends on that count.
	 */
	private void showTaskNotification(GroupChatContent content) {
		// Your own tomato-clock events are always suppressed. Other users' tomato-clock events are
		// shown only to users named in show_notice_uids. Example: someone else's
		// tomato_clock_start with you listed passes this check.
		if (isSelfTomatoClock(content)
				|| (isTomatoClockMessage(content) && !isUserInNoticeList(content))) {
			return;
		}
		// Completion of a task, owner_statu with value 5-complete, gets its own per-task
		// notification, and only listed users see it. No other user gets a task notification for
		// it.
		if (content.getParams().getMsg_type()
				.equals("owner_statu")
				&& content.getParams().getValue().equals("5-complete")) {
			if (isUserInNoticeList(content)) {
				showTaskCompletedNotification(content);
			}
			return;
		} else if (content.getParams().getMsg_type()
				.equals("tomato_clock_failed")) {
			// A failed tomato clock that passed the first check still posts nothing.
			return;
		}
		// Deduplicated by task id. The detail target below is built from identify_id instead.
		if (isNewTask(content)) {
			taskNotices.add(content);
		}

		String groupid = "";
		if (content.getIsSendByP2P().equals("true")) {
			groupid = "p2p_" + content.getFrom();
		} else {
			groupid = content.getRid();
		}
		GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(
				groupid);
		String groupName = "";
		if (groupInfo != null) {
			groupName = groupInfo.getGroup_name();
		}
		String countString = "";
		// The suffix appears only from the second distinct task, for example "新的任务动态 (2)" (new
		// task activity, 2).
		if (taskNotices.size() > 1) {
			countString = " (" + taskNotices.size() + ")";
		}
		// identify_id supplies the id that the single-task detail screen opens.
		String taskID = content.getParams().getIdentify_id();
		String title = "新的任务动态" + countString;
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的任务动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// With one task the tap opens its detail. With more it opens the task history feed, module
		// "task".
		if (taskNotices.size() <= 1) {
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add(taskID);
			intent = new Intent();
			intent.setAction("action.notify.ai.jobdetail");
			intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
			intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
			intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY",
					arrayList);

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"task");
		}
		// Applied in both cases above, so even the history feed intent can carry
		// INTENT_JOB_TO_FEED_KEY.
		if (!isFeedMessage(content)) {
			intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
		}
		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, TASK_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(TASK_NOTIFICATION_ID, notification);
	}

	/**
	 * Linear scan over taskNotices by task id. It logs each comparison at verbose level.
	 */
	private boolean isNewTask(GroupChatContent content) {
		Log.v("TAG", "curContent" + content.getTask_id());
		for (GroupChatContent item : taskNotices) {
			Log.v("TAG", "content" + item.getTask_id());
			if (content.getTask_id().equals(item.getTask_id())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Urgent announcements, is_urgent "1", are fetched and shown as a dialog activity. All others
	 * join the announcement notification.
	 */
	public void showAnnouncementNotification(GroupChatContent content) {
		// extractIdFromKey yields the bare id used for the fetch, the read-mark key and the detail
		// intent.
		final String announcementId = CommonUtils.extractIdFromKey(content.getParams()
				.getIdentify_id());
		// Urgent announcements post no notification and do not touch the announcements list.
		if (content.getParams().getIs_urgent().equals("1")) {
			// 紧急公告：拉取详情后直接弹出公告对话框
			new AsyncTask<Void, Void, AnnouncementDetailContent>() {

				// Runs on BaseRequest.executor off the main thread. It needs a logged-in user,
				// whose id and token authorize the detail request.
				@Override
				protected AnnouncementDetailContent doInBackground(Void... params) {
					UserProfile profile = UserSession.getCurrentUser();
					return ServerApi.getAnnouncementDetail(profile.getId(),
							profile.getToken(), UserSession.getCompanyId(),
							announcementId);
				}

				@Override
				protected void onPostExecute(AnnouncementDetailContent result) {
					super.onPostExecute(result);
					// Counts as success when result is TRUE or OK, or save is OK. Any other
					// response, or a null result, shows nothing.
					if (result != null
							&& (result.getResult().equals("TRUE")
									|| result.getResult().equals("OK") || result
									.getSave().equals("OK"))) {
						// The "ann_" prefix on the id forms the read-mark key that is removed
						// here.
						ChatDataManager.getInstance().removeReadMark(
								"ann_" + announcementId);
						// Starts the dialog activity from the AlarmService instance, so that
						// service must be running. MULTIPLE_TASK together with NEW_TASK lets the
						// dialog open in its own task even over other apps.
						Intent dialogIntent = new Intent(AlarmService.instance,
								AnnouncementDetailDialog.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						dialogIntent.putExtra("data", result.getData());
						// The fetched data travels to the dialog as the "data" extra.
						AlarmService.instance.startActivity(dialogIntent);
					}
				}
			}.executeOnExecutor(BaseRequest.executor);
		} else {// 非强制公告，加入公告列表统一处理
			// Non-urgent announcements accumulate under the ANNOUNCEMENT id, so a new one replaces
			// the old notification.
			announcements.add(content);
			String countString = "";
			if (announcements.size() > 1) {
				countString = " (" + announcements.size() + ")";
			}
			String title = "新的公告" + countString;
			String message = content.getContent();
			Notification notification = new Notification(
					R.drawable.icon_transparent, "新的公告",
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}
			Intent intent = new Intent();
			// The first announcement opens its detail by id. Two or more open the announcement
			// list, and the single id is dropped.
			if (announcements.size() <= 1) {
				intent.setAction("action.notify.ai.announcement");
				intent.putExtra("INTENT_ANNOUNCEMENT_KEY",
						announcementId);
			} else {
				intent.setAction("action.notify.ai.announcementlist");

			}
			// The notification-origin flag is set for both targets.
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, ANNOUNCEMENT_NOTIFICATION_ID,
					pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, title,
					message, contentIntent);
			postNotification(ANNOUNCEMENT_NOTIFICATION_ID, notification);
		}

	}

	/**
	 * Pending-application notice, deduplicated by identify_id. It shows the count of distinct
	 * requests.
	 */
	public void showApplyRequestNotification(GroupChatContent content) {
		if (isNewApplyRequest(content)) {
			applyRequests.add(content);
		}
		// Used only when exactly one request is pending.
		String requestID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		Log.v("TAG", content.getParams().getMsg_type());
		String countString = "";
		if (applyRequests.size() > 1) {
			countString = " (" + applyRequests.size() + ")";
		}
		String title = "新的待处理申请" + countString;
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的待处理申请",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// One request opens its application detail. Several open the flow list with the
		// application tab flag set.
		if (applyRequests.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.application");
			intent.putExtra("INTENT_APPLICATION_ID_KEY", requestID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
		} else {

			intent = new Intent();
			intent.setAction("action.notify.ai.flowlist");
			intent.putExtra("INTENT_APPLICATION_TAB_KEY", true);

		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, APPLY_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		// Posted under APPLY id 10014, separate from the FLOW id used by apply feeds, so both can
		// be visible at once.
		postNotification(APPLY_NOTIFICATION_ID, notification);
	}

	/**
	 * Application activity feed, deduplicated by identify_id and posted under the FLOW id.
	 */
	public void showApplyFeedNotification(GroupChatContent content) {
		if (isNewApplyFeed(content)) {
			applyFeeds.add(content);
		}
		String feedID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		Log.v("TAG", content.getParams().getMsg_type());
		String title = "新的申请动态";
		// Example: a third distinct application gives the title "新的申请动态 (3)" (new application
		// activity, 3).
		if (applyFeeds.size() > 1) {
			title += " (" + applyFeeds.size() + ")";
		}

		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的申请动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// One item opens the application detail. Several open the history feed with module "flow".
		if (applyFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.application");
			intent.putExtra("INTENT_APPLICATION_ID_KEY", feedID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			// A comment, picture or voice event also sets INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY.
			// The same extra key is reused by the customer, work-record, sale, project and
			// daily-log methods.
			if (content.getParams().getMsg_type()
					.equals("flow_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}
		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"flow");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, FLOW_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(FLOW_NOTIFICATION_ID, notification);

	}

	/**
	 * Customer activity follows the same pattern as apply feeds, under the CUSTOMER id. It has its
	 * own detail action and the "customer" history module.
	 */
	public void showCustomerNotification(GroupChatContent content) {
		if (isNewCustomer(content)) {
			customerFeeds.add(content);
		}
		String customerId = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的客户动态";
		if (customerFeeds.size() > 1) {
			title += " (" + customerFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的客户动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// Only a single distinct customer leads to the detail screen, which receives the customer
		// id.
		if (customerFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.customerdetail");
			intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			// The module's comment type is customer_comment; pic and voice are treated the same
			// way.
			if (content.getParams().getMsg_type()
					.equals("customer_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}
		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"customer");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, CUSTOMER_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(CUSTOMER_NOTIFICATION_ID, notification);

	}

	/**
	 * Work-record activity, under the WORK_RECORD id, with the "workrecord" history module when
	 * more than one record is pending.
	 */
	public void showWorkRecordNotification(GroupChatContent content) {
		if (isNewWorkRecord(content)) {
			workRecordFeeds.add(content);
		}
		String recordID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的工作记录动态";
		if (workRecordFeeds.size() > 1) {
			title += " (" + workRecordFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的工作记录动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// The single-record target carries the record id and, for workrecord_comment, pic or
		// voice, the feed flag.
		if (workRecordFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.workrecord");
			intent.putExtra("INTENT_RECORD_ID_KEY", recordID);

			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			if (content.getParams().getMsg_type()
					.equals("workrecord_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"workrecord");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, WORK_RECORD_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(WORK_RECORD_NOTIFICATION_ID, notification);

	}

	/**
	 * Sales-opportunity activity, under the SALE_CHANCE id, with the "salechance" history module
	 * for several items.
	 */
	public void showSaleChanceNotification(GroupChatContent content) {
		if (isNewSaleChance(content)) {
			saleChanceFeeds.add(content);
		}
		String oppID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的销售机会动态";
		if (saleChanceFeeds.size() > 1) {
			title += " (" + saleChanceFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的销售机会动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// The single-item target carries the opportunity id and the feed flag for
		// salechance_comment, pic or voice.
		if (saleChanceFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.saleOpportunity");
			intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", oppID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			if (content.getParams().getMsg_type()
					.equals("salechance_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"salechance");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, SALE_CHANCE_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(SALE_CHANCE_NOTIFICATION_ID, notification);

	}

	/**
	 * Sales-target activity, under the SALE_TARGET id, with the "salestarget" history module for
	 * several items.
	 */
	public void showSaleTargetNotification(GroupChatContent content) {
		if (isNewSaleTarget(content)) {
			saleTargetFeeds.add(content);
		}
		String targetID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的销售目标动态";
		if (saleTargetFeeds.size() > 1) {
			title += " (" + saleTargetFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的销售目标动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// The single-item target carries the target id and the feed flag for salestarget_comment,
		// pic or voice.
		if (saleTargetFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.saleTarget");
			intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", targetID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			if (content.getParams().getMsg_type()
					.equals("salestarget_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"salestarget");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, SALE_TARGET_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(SALE_TARGET_NOTIFICATION_ID, notification);

	}

	/**
	 * Work-handover activity. The count still grows with each distinct identify_id.
	 */
	public void showWorkHandoverNotification(GroupChatContent content) {
		if (isNewWorkHandover(content)) {
			workHandoverFeeds.add(content);
		}
		String targetId = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的工作交接动态";
		if (workHandoverFeeds.size() > 1) {
			title += " (" + workHandoverFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的工作交接动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		// Unlike most modules, even a single handover opens the "workhandover" history feed rather
		// than a detail screen.
		Intent intent;
		intent = new Intent();
		intent.setAction("action.notify.ai.historyfeed");
		intent.putExtra("INTENT_FEED_MODULE_KEY",
				"workhandover");

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, WORK_HANDOVER_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(WORK_HANDOVER_NOTIFICATION_ID, notification);

	}

	/**
	 * System activity feed, deduplicated by identify_id. It always opens the "tuishiben" history
	 * feed, whatever the count.
	 */
	public void showSystemFeedNotification(GroupChatContent content) {
		if (isNewSystemFeed(content)) {
			systemFeeds.add(content);
		}
		String title = "新的系统动态";
		if (systemFeeds.size() > 1) {
			title += " (" + systemFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的系统动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		// There is no single-item branch here, so no id is extracted from identify_id.
		Intent intent;
		intent = new Intent();
		intent.setAction("action.notify.ai.historyfeed");
		intent.putExtra("INTENT_FEED_MODULE_KEY",
				"tuishiben");

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, SYSTEM_FEED_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(SYSTEM_FEED_NOTIFICATION_ID, notification);

	}

	/**
	 * Work-plan activity, under the WORK_PLAN id, with the "workplan" history module for several
	 * items.
	 */
	public void showWorkPlanNotification(GroupChatContent content) {
		if (isNewWorkPlan(content)) {
			workPlanFeeds.add(content);
		}
		String targetID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的工作计划动态";
		if (workPlanFeeds.size() > 1) {
			title += " (" + workPlanFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的工作计划动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// The single-plan target uses its own extra names, INTENT_WORK_PLAN_ID and
		// INTENT_WORK_PLAN_Feed, instead of the shared feed key.
		if (workPlanFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.workPlanDetail");
			intent.putExtra("INTENT_WORK_PLAN_ID", targetID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			if (content.getParams().getMsg_type()
					.equals("workplan_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				// Set for workplan_comment, pic or voice, the same trigger types the other modules
				// use.
				intent.putExtra("INTENT_WORK_PLAN_Feed",
						true);
			}

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"workplan");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, WORK_PLAN_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(WORK_PLAN_NOTIFICATION_ID, notification);

	}
	
	/**
	 * Project activity, under the PROJECT id, with the "project" history module for several items.
	 */
	public void showProjectNotification(GroupChatContent content) {
		if (isNewProject(content)) {
			projectFeeds.add(content);
		}
		String projectID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的项目动态";
		if (projectFeeds.size() > 1) {
			title += " (" + projectFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的项目动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		// The single-project target carries the project id and, for project_comment, pic or voice,
		// the shared feed flag.
		if (projectFeeds.size() <= 1) {
			intent = new Intent();
			intent.setAction("action.notify.ai.projectDetail");
			intent.putExtra("INTENT_PROJECT_ID_KEY", projectID);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);
			if (content.getParams().getMsg_type()
					.equals("project_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}

		} else {
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"project");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, PROJECT_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(PROJECT_NOTIFICATION_ID, notification);

	}


	/**
	 * Daily-log activity, under the DAILY_LOG id. For a single item the target depends on whether
	 * the log belongs to a user or a group.
	 */
	public void showDailyLogNotification(GroupChatContent content) {
		if (isNewDailyLog(content)) {
			dailyLogFeeds.add(content);
		}
		String logID = CommonUtils.extractIdFromKey(content.getParams().getIdentify_id());
		String title = "新的日报动态";
		if (dailyLogFeeds.size() > 1) {
			title += " (" + dailyLogFeeds.size() + ")";
		}
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的日报动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent;
		if (dailyLogFeeds.size() <= 1) {
			// The log date and the owner kind are both parsed out of the same identify_id.
			DateTime dateTime = CommonUtils.parseKeyDateTime(content
							.getParams().getIdentify_id());
			String type = CommonUtils.extractKeySegment(content.getParams()
					.getIdentify_id());
			intent = new Intent();
			// "user" opens a user log, with the extracted id as the other user. "group" opens a
			// group log, with it as the group id. No other segment value sets an action.
			if (type.equals("user")) {
				intent.setAction("action.notify.ai.userlog");
				intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", logID);
			} else if (type.equals("group")) {
				intent.setAction("action.notify.ai.grouplog");
				intent.putExtra("INTENT_GROUP_ID_KEY", logID);
			}
			// The parsed DateTime is passed in both cases, so the log screen opens on that day.
			intent.putExtra("INTENT_DATETIME_KEY", dateTime);
			intent.putExtra("INTENT_FROM_NOFITY_KEY", true);

			if (content.getParams().getMsg_type()
					.equals("dailylog_comment")
					|| content.getParams().getMsg_type()
							.equals("pic")
					|| content.getParams().getMsg_type()
							.equals("voice")) {
				intent.putExtra(
						"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
						true);
			}

		} else {
			// Several distinct logs open the "dailylog" history feed.
			intent = new Intent();
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					"dailylog");

		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, DAILY_LOG_NOTIFICATION_ID,
				pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(DAILY_LOG_NOTIFICATION_ID, notification);

	}

	/**
	 * Each isNew helper scans its list for an entry with the same identify_id. The cost is linear
	 * in the list size, and the lists grow until their clear method runs.
	 */
	private boolean isNewApplyFeed(GroupChatContent content) {
		for (GroupChatContent item : applyFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewApplyRequest(GroupChatContent content) {
		for (GroupChatContent item : applyRequests) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewWorkRecord(GroupChatContent content) {
		for (GroupChatContent item : workRecordFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewDailyLog(GroupChatContent content) {
		for (GroupChatContent item : dailyLogFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewCustomer(GroupChatContent content) {
		for (GroupChatContent item : customerFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewSaleChance(GroupChatContent content) {
		for (GroupChatContent item : saleChanceFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewSaleTarget(GroupChatContent content) {
		for (GroupChatContent item : saleTargetFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewWorkHandover(GroupChatContent content) {
		for (GroupChatContent item : workHandoverFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	private boolean isNewSystemFeed(GroupChatContent content) {
		for (GroupChatContent item : systemFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}
	private boolean isNewProject(GroupChatContent content) {
		for (GroupChatContent item : projectFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}
	private boolean isNewWorkPlan(GroupChatContent content) {
		for (GroupChatContent item : workPlanFeeds) {
			if (item.getParams().getIdentify_id()
					.equals(content.getParams().getIdentify_id())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles organization join results and invitations, either as a status notification or, when
	 * an activity is available, as a dialog.
	 */
	public void showOrganizationNotice(final GroupChatContent content) {
		UserProfile currentUser = UserSession
				.getCurrentUser();
		// A logged-in user is required; otherwise the method does nothing.
		if (currentUser != null) {
			// Notices from the company the user is already in are ignored. The method continues
			// only when the user has no company info or a different company id than
			// from_company_id.
			if (currentUser == null || currentUser.getCom_info() == null
					|| !currentUser.getCom_info().getId()
							.equals(content.getParams().getFrom_company_id())) {
				// In groups mode, or with no activity on top, a status notification is posted
				// because there is no activity to host a dialog.
				if (CommonUtils.isInGroupsMode(null)
						|| GroupsBaseActivity.topActivity == null) {
					// A fresh random id per notice means these stack instead of replacing each
					// other. This class can remove them only through clearAll.
					int notificationID = Math.abs(new Random().nextInt());
					String message = content.getContent();
					Notification notification = new Notification(
							R.drawable.icon_transparent, "申请加入组织",
							System.currentTimeMillis());
					// 设置通知消息
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;

					if (AppSettings.isVibrateEnabled()) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}

					notification.defaults |= Notification.DEFAULT_LIGHTS;
					if (AppSettings.getNotificationSoundOffRemaining() == 0) {
						String common[] = AppSettings.getCommonSound();
						if (common[1].equals("")
								|| !CommonUtils.isUriFileExists(common[1])) {
							notification.defaults |= Notification.DEFAULT_SOUND;
						} else {
							notification.sound = Uri.parse(common[1]);
						}
					}

					Intent intent = new Intent();
					intent.setAction("");

					PendingIntent contentIntent = PendingIntent.getActivity(
							IKanApplication.appContext, notificationID,
							intent, PendingIntent.FLAG_CANCEL_CURRENT);
					notification.setLatestEventInfo(
							IKanApplication.appContext, "申请加入组织", message,
							contentIntent);

					// The same random id is used as the PendingIntent request code, so each notice
					// keeps its own intent.
					postNotification(notificationID, notification);
				} else {
					// With an activity on top, apply_reject shows an info dialog with one
					// acknowledge button. apply_pass and be_invited offer to switch company. Any
					// other msg_type shows nothing.
					if (content.getParams().getMsg_type()
							.equals("apply_reject")) {
						final AlertDialog dialog = DialogUtils2
								.createTitledDialog(
										GroupsBaseActivity.topActivity,
										"Orbitask提示")
								.setPositiveButton("知道了",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).setMessage(content.getContent())
								.create();
						// A touch outside does not close the dialog, so the user has to answer it
						// with a button or the back key.
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					} else if (content.getParams().getMsg_type()
							.equals("apply_pass")
							|| content.getParams().getMsg_type()
									.equals("be_invited")) {
						final AlertDialog dialog = DialogUtils2
								.createTitledDialog(
										GroupsBaseActivity.topActivity,
										"Orbitask提示")
								.setPositiveButton("立即进入",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Builds the company entry from the notice's company
												// id, name and initial config.
												OrganizationInfoContent organizationInfo = new OrganizationInfoContent();
												organizationInfo
														.setId(content
																.getParams()
																.getFrom_company_id());
												organizationInfo
														.setCompany_name(content
																.getParams()
																.getFrom_company_name());
												organizationInfo
														.setConfig_init(content
																.getParams()
																.getCompany_config_init());

												// The order matters: the user's login company is
												// switched first and then persisted, the company id
												// is removed from ChatDataManager, and only then
												// does the app return to the main tab.
												UserProfile profile = UserSession
														.getCurrentUser();
												profile.setLoginCom_info(null);
												profile.setLoginCom_info(organizationInfo);
												UserSession
														.refreshSavedUser(GroupsBaseActivity.topActivity);
												ChatDataManager
														.getInstance()
														.removeCompanyId(
																organizationInfo
																		.getId());
												ActivityNavigator.backToSmartCoverTab(GroupsBaseActivity.topActivity);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											// Cancel does nothing, and the user stays in the
											// current company.
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).setMessage(content.getContent())
								.create();

						dialog.setCanceledOnTouchOutside(false);
						dialog.show();

					}

				}
			}
		}
	}

	/**
	 * Posts a mail count supplied by the caller under the fixed MAIL id. Example: count 3 gives
	 * "收到3封新邮件" (3 new mails received). Nothing is shown without a logged-in user.
	 */
	public void showNewMailNotification(int count) {
		if (UserSession.getCurrentUser() != null) {
			String message = "收到" + count + "封新邮件";
			Notification notification = new Notification(
					R.drawable.icon_transparent, "新的邮件",
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			Intent intent = new Intent();
			intent.setAction("action.notify.ai.maillist");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, MAIL_NOTIFICATION_ID,
					pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(IKanApplication.appContext, "新的邮件",
					message, contentIntent);
			// The id is fixed, so a later count replaces the earlier one. cancelMailNotification
			// removes it.
			postNotification(MAIL_NOTIFICATION_ID, notification);

		}
	}

	/**
	 * Posts one notification per join request, with a random id, that opens the join-application
	 * screen.
	 */
	private void showJoinApplicationNotification(GroupChatContent content) {
		int notificationID = Math.abs(new Random().nextInt());
		String message = content.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的加入申请",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(content.getTask_id());
		// The target intent carries no extras, only the action.
		Intent intent = new Intent();
		intent.setAction("action.notify.ai.applyjoin");
		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, "新的加入申请",
				message, contentIntent);
		postNotification(notificationID, notification);
	}

	/**
	 * True for tomato_clock_start, tomato_clock_success and tomato_clock_failed. Null params give
	 * false.
	 */
	public boolean isTomatoClockMessage(GroupChatContent group) {
		boolean result = false;
		if (group.getParams() != null) {
			if (group.getParams().getMsg_type()
					.equals("tomato_clock_start")) {
				result = true;
			} else if (group
					.getParams()
					.getMsg_type()
					.equals("tomato_clock_success")) {
				result = true;
			} else if (group.getParams().getMsg_type()
					.equals("tomato_clock_failed")) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * True for task notices that should be marked read. Types that change assignees, dates,
	 * placement, visibility or status also set AppConstants.jobsNeedReload. Only task_notice
	 * types with params count. Any type not listed gives false.
	 */
	private boolean isTaskUpdateMessage(GroupChatContent group) {
		boolean result = false;
		if (group.getType().equals("task_notice")) {
			if (group.getParams() != null) {
				if (group.getParams().getMsg_type()
						.equals("add_owner")) {
					AppConstants.jobsNeedReload = true;
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("add_follower")) {
					AppConstants.jobsNeedReload = true;
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("end_date")) {
					AppConstants.jobsNeedReload = true;
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("from_group_id")
						|| group.getParams().getMsg_type()
								.equals("project_id")
						|| group.getParams().getMsg_type()
								.equals("visible")) {
					AppConstants.jobsNeedReload = true;
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("task_comment")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("pic")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("voice")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("level")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("owner_statu")) {
					AppConstants.jobsNeedReload = true;
					if (group.getParams().getStatu().equals("6-not_complete")) {
						result = true;
					} else if (group.getParams().getStatu()
							.equals("5-complete")) {
						if (isUserInNoticeList(group)) {
							result = true;
						}
					}

				} else if (group.getParams().getMsg_type()
						.equals("content")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("task_vote_up")
						|| group.getParams().getMsg_type()
								.equals("task_vote_down")
						|| group.getParams().getMsg_type()
								.equals("task_vote_middle")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("files")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("start_date")) {
					result = true;
				} else if (group.getParams().getMsg_type()
						.equals("start_end_date")) {
					result = true;
				}
			}
		}

		return result;
	}
	/**
	 * Returns true only for the content, files and add_owner types. Callers use a false result to
	 * add INTENT_JOB_TO_FEED_KEY.
	 */
	private boolean isFeedMessage(GroupChatContent group) {
		boolean result = false;
		if (group.getParams() != null) {
			if (group.getParams().getMsg_type().equals("content")) {
				result = true;
			} else if (group.getParams().getMsg_type()
					.equals("files")) {
				result = true;
			} else if (group.getParams().getMsg_type()
					.equals("add_owner")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Only del_task counts. Null params give false.
	 */
	public boolean isDelTaskMessage(GroupChatContent group) {
		boolean result = false;
		if (group.getParams() != null) {
			if (group.getParams().getMsg_type()
					.equals("del_task")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Only task_will_end counts. Null params give false.
	 */
	public boolean isTaskWillEndMessage(GroupChatContent group) {
		boolean result = false;
		if (group.getParams() != null) {
			if (group.getParams().getMsg_type()
					.equals("task_will_end")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Posts a to-do reminder with a random id, so reminders stack. Nothing is shown without a
	 * logged-in user.
	 */
	public void showTodoReminder(int type) {
		if (UserSession.getCurrentUser() != null) {
			String message = "";
			String title = "";
			Intent intent = new Intent();
			// Only type 0 sets the text, the task-list action and INTENT_JOB_LIST_TYPE_KEY 1.
			if (type == 0) {
				title = "看看今天的待办事项吧";
				intent.setAction("action.notify.ai.task_list");
				intent.putExtra("INTENT_JOB_LIST_TYPE_KEY", 1);
				message = "看看今天的待办事项吧";
			}
			Notification notification = new Notification(
					R.drawable.icon_transparent, message,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			// The random id doubles as the request code, so each reminder keeps its own
			// PendingIntent.
			int notificationID = Math.abs(new Random().nextInt());

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// The heading is a fixed reminder label, and the reminder text goes in the body.
			notification.setLatestEventInfo(IKanApplication.appContext, "Orbitask提醒",
					title, contentIntent);
			postNotification(notificationID, notification);
		}
	}

	/**
	 * Posts a check-in reminder with a random id, opening the check-in screen with the type passed
	 * through.
	 */
	public void showCheckInReminder(int type) {
		if (UserSession.getCurrentUser() != null) {
			String message = "";
			String title = "";
			Intent intent = new Intent();
			intent.setAction("action.notify.ai.checkin");
			// The type value reaches the check-in screen unchanged as
			// INTENT_COMPANY_CHECKIN_DIALOG.
			intent.putExtra("INTENT_COMPANY_CHECKIN_DIALOG", type);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// SINGLE_TOP lets an already-open check-in screen be reused. NEW_TASK comes from the
			// outer NotifyJumpActivity intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Type 3 prompts the user to clock in and type 4 to clock out. Other types leave both
			// texts empty.
			if (type == 3) {
				title = "上班了,请打卡";
				message = "上班了,请打卡";
			} else if (type == 4) {
				title = "下班了,请打卡";
				message = "下班了,请打卡";
			}
			Notification notification = new Notification(
					R.drawable.icon_transparent, message,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			int notificationID = Math.abs(new Random().nextInt());

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, "Orbitask提醒",
					title, contentIntent);
			postNotification(notificationID, notification);

		}
	}

	/**
	 * Returns the size of the table-app bucket after adding this notice, or 1 when no app id can
	 * be extracted.
	 */
	private int countChatEntries(GroupChatContent group) {
		int count = 1;

		String appID = CommonUtils.getTableAppId(group.getParams()
				.getIdentify_id());
		// With no app id nothing is stored, so the notice always counts as one.
		if (appID == null || appID.equals("")) {
			return count;
		}
		// The bucket is created on first use and kept until removeChatGroup or clearAll.
		ArrayList<GroupChatContent> group_array = chatGroupMap.get(appID);
		if (group_array == null) {
			group_array = new ArrayList<GroupChatContent>();
			this.chatGroupMap.put(appID, group_array);
		}

		// isNew ends true when the bucket already holds this identify_id, and only then is the
		// notice left out. Example: a bucket holding x1 and x2 returns 2 for x2 and 3 for x3.
		boolean isNew = false;
		for (GroupChatContent item : group_array) {
			if (group.getParams().getIdentify_id()
					.equals(item.getParams().getIdentify_id())) {
				isNew = true;
				break;
			}
		}
		if (!isNew) {
			group_array.add(group);
		}

		// The count includes the current notice, which is in the bucket either way.
		count = group_array.size();
		return count;
	}

	/**
	 * Same counting as countChatEntries, but the bucket key comes from getIflowAppId.
	 */
	private int countIflowEntries(GroupChatContent group) {
		int count = 1;

		String appID = CommonUtils.getIflowAppId(group.getParams()
				.getIdentify_id());
		if (appID == null || appID.equals("")) {
			return count;
		}
		ArrayList<GroupChatContent> group_array = iflowGroupMap.get(appID);
		if (group_array == null) {
			group_array = new ArrayList<GroupChatContent>();
			this.iflowGroupMap.put(appID, group_array);
		}

		boolean isNew = false;
		for (GroupChatContent item : group_array) {
			if (group.getParams().getIdentify_id()
					.equals(item.getParams().getIdentify_id())) {
				isNew = true;
				break;
			}
		}
		if (!isNew) {
			group_array.add(group);
		}

		count = group_array.size();
		return count;
	}

	/**
	 * Same counting again, keyed by getIflowAppIdAlt.
	 */
	private int countIflow2Entries(GroupChatContent group) {
		int count = 1;

		String appID = CommonUtils.getIflowAppIdAlt(group.getParams().getIdentify_id());
		if (appID == null || appID.equals("")) {
			return count;
		}
		ArrayList<GroupChatContent> group_array = iflow2GroupMap.get(appID);
		if (group_array == null) {
			group_array = new ArrayList<GroupChatContent>();
			this.iflow2GroupMap.put(appID, group_array);
		}

		boolean isNew = false;
		for (GroupChatContent item : group_array) {
			if (group.getParams().getIdentify_id()
					.equals(item.getParams().getIdentify_id())) {
				isNew = true;
				break;
			}
		}
		if (!isNew) {
			group_array.add(group);
		}

		count = group_array.size();
		return count;
	}

	/**
	 * Same counting, keyed by stripUnderscoreSuffix. There is no null or empty check here, and
	 * HashMap accepts a null key, so such notices share one bucket.
	 */
	private int countHybridEntries(GroupChatContent group) {
		int count = 1;

		String appID = CommonUtils.stripUnderscoreSuffix(group.getParams()
				.getIdentify_id());
		ArrayList<GroupChatContent> group_array = hybridGroupMap.get(appID);
		if (group_array == null) {
			group_array = new ArrayList<GroupChatContent>();
			this.hybridGroupMap.put(appID, group_array);
		}

		boolean isNew = false;
		for (GroupChatContent item : group_array) {
			if (group.getParams().getIdentify_id()
					.equals(item.getParams().getIdentify_id())) {
				isNew = true;
				break;
			}
		}
		if (!isNew) {
			group_array.add(group);
		}

		count = group_array.size();
		return count;
	}

	/**
	 * Posts a pending-item notification for a hybrid app and opens the app's list page in
	 * WebAppActivity.
	 */
	public void showHybridListNotification(GroupChatContent group) {
		// The stripped identify_id is both the hybrid module looked up in AppSettings and the
		// source of the notification id.
		String appID = CommonUtils.stripUnderscoreSuffix(group.getParams()
				.getIdentify_id());
		String itemId = group.getParams().getItem_id();
		ApplicationConfigContent.ApplicationConfigItem hybridApp = AppSettings
				.getHybridAppByModule(appID);
		// An unknown module posts nothing.
		if (hybridApp != null) {

			String groupName = hybridApp.getName();
			String title = "新的待处理" + "[" + groupName + "]";
			String message = "[" + groupName + "]";
			Notification notification = new Notification(
					R.drawable.icon_transparent, title,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			Intent intent = new Intent();
			// The web URL is assembled from the module and the item id.
			intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
			intent.putExtra("INTENT_WEB_URL_KEY",
					"https://web.workspace.example/mobile/hybrid/"+appID+"/list"+itemId);

			// The id is hashed from the module, so each hybrid app keeps one notification of this
			// kind and a newer one replaces it.
			final int notificationID = appID.hashCode();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, "新的待处理",
					message, contentIntent);
			postNotification(notificationID, notification);
		}

	}

	/**
	 * Posts a pending-item notification for an iflow2 app found by smartapp_id, opening a web
	 * detail list.
	 */
	public void showSmartAppNotification(GroupChatContent group) {
		String appID = group.getParams()
				.getSmartapp_id();
		// stripIflowId turns identify_id into the data id that the URL uses.
		String dataId = CommonUtils.stripIflowId(group.getParams().getIdentify_id());
		// An unknown app id posts nothing.
		ApplicationConfigContent.ApplicationConfigItem iFlowApp = AppSettings
				.getIflow2AppById(appID);
		if (iFlowApp != null) {

			String groupName = iFlowApp.getName();
			String title = "新的待处理" + "[" + groupName + "]";
			String message = "[" + groupName + "]";
			Notification notification = new Notification(
					R.drawable.icon_transparent, title,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			Intent intent = new Intent();
			intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
			// The URL embeds the data id together with the session's user id and token from
			// UserSession.
			intent.putExtra("INTENT_WEB_URL_KEY","https://web.workspace.example/mobile/createApp/detailsList/"+dataId+"/"+UserSession.getUserId()+"/"+UserSession.getJwt());
			intent.putExtra("INTENT_WEB_TYPE_KEY","7");

			// The id is hashed from the app id plus the app's update module, so repeated items for
			// one app replace each other.
			final int notificationID = (appID+iFlowApp.getIflowItemUpdateModule()).hashCode();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, "新的待处理",
					message, contentIntent);
			postNotification(notificationID, notification);
		}

	}


	/**
	 * Posts a pending-item notification for a custom flow app found by app_id, opening its native
	 * detail screen.
	 */
	public void showCustomFlowNotification(GroupChatContent group) {
		String appID = group.getParams()
				.getApp_id();
		String dataId = group.getParams().getItem_id();
		ApplicationConfigContent.ApplicationConfigItem iFlowApp = AppSettings
				.getIflowAppById(appID);
		if (iFlowApp != null) {

			String groupName = iFlowApp.getName();
			String title = "新的待处理" + "[" + groupName + "]";
			String message = "[" + groupName + "]";
			Notification notification = new Notification(
					R.drawable.icon_transparent, title,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			Intent intent = new Intent();
			// The detail screen receives the app id and the item id as its two extras.
			intent.setAction("action.notify.ai.customflowdetail");
			intent.putExtra("INTENT_EXCEL_APP_ID", appID);
			intent.putExtra("INTENT_EXCEL_ID", dataId);

			// Same id scheme as showSmartAppNotification: app id plus update module, hashed.
			final int notificationID = (appID+iFlowApp.getIflowItemUpdateModule()).hashCode();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, "新的待处理",
					message, contentIntent);
			postNotification(notificationID, notification);
		}

	}

	/**
	 * Posts a pending-item notification for a table app found by app_id, opening that app's table
	 * screen.
	 */
	public void showExcelTableNotification(GroupChatContent group) {

		String dataID = group.getParams().getItem_id();
		String appID = group.getParams()
				.getApp_id();

		ApplicationConfigContent.ApplicationConfigItem tableApp = AppSettings.getTableAppById(appID);
		if (tableApp != null) {

			String groupName = tableApp.getName();
			String title = "新的待处理" + "[" + groupName + "]";
			String message = "[" + groupName + "]";
			Notification notification = new Notification(
					R.drawable.icon_transparent, title,
					System.currentTimeMillis());
			// 设置通知消息
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			if (AppSettings.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("")
						|| !CommonUtils.isUriFileExists(common[1])) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse(common[1]);
				}
			}

			Intent intent = new Intent();
			intent.setAction("action.notify.ai.exceltable");
			intent.putExtra("INTENT_EXCEL_APP_ID", appID);

			// Hashed from the app id plus the table update module, so a newer item replaces the
			// older one.
			final int notificationID = (appID+tableApp.getTableItemUpdateModule()).hashCode();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, notificationID, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(IKanApplication.appContext, "新的待处理",
					message, contentIntent);
			postNotification(notificationID, notification);
		}

	}

	/**
	 * Posts one notification per system task; the id is the identify_id hash, so a task's next
	 * notice replaces its last.
	 */
	public void showSystemTaskNotification(GroupChatContent group) {

		String message = group.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "新的系统任务待处理",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
		// String.replace removes every occurrence of SYSTEM_TASK_PREFIX, and what remains becomes
		// the task path of the web URL.
		intent.putExtra("INTENT_WEB_URL_KEY","https://www.portal.example/systemtask/"+group.getParams().getIdentify_id().replace(AppConstants.SYSTEM_TASK_PREFIX, ""));

		final int notificationID = group.getParams().getIdentify_id().hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, "新的系统任务待处理",
				message, contentIntent);
		postNotification(notificationID, notification);
	}

	/**
	 * Table-app activity, counted per app in chatGroupMap. It uses one notification per app, with
	 * a target chosen from the count and the message type.
	 */
	public void showTableAppNotification(GroupChatContent group) {

		String dataID = CommonUtils.extractIdFromKey(group
				.getParams().getIdentify_id());
		String appID = CommonUtils.getTableAppId(group.getParams()
				.getIdentify_id());
		// The count is taken before the config lookup, so the notice stays in the bucket even when
		// this method later returns without posting.
		int count = countChatEntries(group);
		String countString = "";
		if (count > 1) {
			countString = " (" + count + ")";
		}
		String ticker = "";
		String message = "";
		String title = "";
		// The app config comes from ChatDataManager here, not from AppSettings as in
		// showExcelTableNotification.
		ApplicationConfigContent developToolCfg = ChatDataManager
				.getInstance().getApplicationConfig();
		ApplicationConfigContent.ApplicationConfigItem tableApp;
		if (developToolCfg != null) {
			tableApp = developToolCfg.getTableAppById(appID);

			if (tableApp == null) {
				if (group.getParams() != null) {
					// An app missing from the config is shown only for msg_type ending in
					// "_notice2post". Its content becomes the ticker and title, and app_id
					// replaces the extracted app id. Any other missing-app notice returns.
					if (group.getParams().getMsg_type().endsWith("_notice2post")) {
						ticker = group.getContent();
						title = group.getContent();
						appID = group.getParams().getApp_id();
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				// For a known app, the ticker and title name the app, the title adds the count,
				// and the body is the message content.
				ticker = "新的" + "[" + tableApp.getName() + "]" + "动态";
				title = "新的" + "[" + tableApp.getName() + "]" + "动态"
						+ countString;
				message = group.getContent();

			}
		} else {
			// With no config at all, every text stays "" but the notification is still posted, and
			// the null-app create target below applies.
			tableApp = null;
		}

		Notification notification = new Notification(
				R.drawable.icon_transparent, ticker,
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		if (count <= 1) {
			// Without an app entry, the create screen gets app_id, identify_id and a module equal
			// to the part of identify_id before the first underscore. Example: "abc_123" gives
			// "abc".
			if (tableApp == null) {
				intent.setAction("action.notify.ai.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID",
						group.getParams().getApp_id());
				intent.putExtra("INTENT_INDETIFY_ID",
						group.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", group
						.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			} else {
				// The app's own comment type, or pic or voice, opens the record detail with the
				// feed flag set.
				if (group.getParams().getMsg_type()
						.equals(tableApp.getTableAppCommentType())
						|| group.getParams().getMsg_type()
								.equals("pic")
						|| group.getParams().getMsg_type()
								.equals("voice")) {
					intent.setAction("action.notify.ai.exceldetail");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
					intent.putExtra("INTENT_EXCEL_ID", dataID);
					intent.putExtra(
							"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
							true);
				} else if (group.getParams().getMsg_type()
						.equals(tableApp.getTableAppUpdateType())
						|| group.getParams().getMsg_type()
								.equals(tableApp.getTableAppNewType())) {
					// The update and new types open the record detail without the feed flag.
					intent.setAction("action.notify.ai.exceldetail");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
					intent.putExtra("INTENT_EXCEL_ID", dataID);
				} else if (group.getParams().getMsg_type()
						.equals(tableApp.getTableAppDeleteType())) {
					// The delete type opens the table list, since the record no longer exists.
					intent.setAction("action.notify.ai.exceltable");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
				} else if (group.getParams().getMsg_type()
						.equals(tableApp.getTableAppCreateType())) {
					// The create type opens the create screen with the app's module. A msg_type
					// matching none of these leaves the intent without an action.
					intent.setAction("action.notify.ai.excelcreate");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
					intent.putExtra("INTENT_INDETIFY_ID",
							group.getParams().getIdentify_id());
					intent.putExtra("INTENT_FEED_MODULE_KEY",
							tableApp.getTableAppModule());
					intent.putExtra("INTENT_CREATE_FROM_NOTICE",
							true);
				}
			}

		} else {
			// Several items open the history feed, using the app module, or the identify_id prefix
			// when the app is unknown.
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					tableApp != null ? tableApp.getTableAppModule() : group
							.getParams().getIdentify_id().split("_")[0]);

		}
		// Hashed from appID, which in the _notice2post case is the params app_id. That keeps one
		// notification per app.
		final int notificationID = appID.hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(notificationID, notification);

	}

	/**
	 * Iflow activity, counted per app in iflowGroupMap. An app missing from a non-null config
	 * posts nothing.
	 */
	public void showIflowNotification(GroupChatContent group) {

		String dataID = CommonUtils.extractIdFromKey(group
				.getParams().getIdentify_id());
		String appID = CommonUtils.getIflowAppId(group.getParams()
				.getIdentify_id());
		// As in the table-app method, the bucket grows before the config lookup and keeps the
		// notice even when this method returns early.
		int count = countIflowEntries(group);
		String countString = "";
		if (count > 1) {
			countString = " (" + count + ")";
		}
		String ticker = "";
		String message = "";
		String title = "";
		ApplicationConfigContent developToolCfg = ChatDataManager
				.getInstance().getApplicationConfig();
		ApplicationConfigContent.ApplicationConfigItem iFlowApp;
		if (developToolCfg != null) {
			iFlowApp = developToolCfg.getIflowAppById(appID);

			if (iFlowApp == null) {
				return;
			} else {
				ticker = "新的" + "[" + iFlowApp.getName() + "]" + "动态";
				title = "新的" + "[" + iFlowApp.getName() + "]" + "动态"
						+ countString;
				message = group.getContent();

			}
		} else {
			// iFlowApp is null only when the config is null. In that case the texts stay "" and a
			// single item uses the create target.
			iFlowApp = null;
		}

		Notification notification = new Notification(
				R.drawable.icon_transparent, ticker,
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		if (count <= 1) {
			if (iFlowApp == null) {
				intent.setAction("action.notify.ai.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID",
						group.getParams().getApp_id());
				intent.putExtra("INTENT_INDETIFY_ID",
						group.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", group
						.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			} else {
				// The comment type, pic or voice opens the flow detail with the feed flag set.
				if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppCommentType())
						|| group.getParams().getMsg_type()
								.equals("pic")
						|| group.getParams().getMsg_type()
								.equals("voice")) {
					intent.setAction("action.notify.ai.customflowdetail");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
					intent.putExtra("INTENT_EXCEL_ID", dataID);
					intent.putExtra(
							"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
							true);
				} else if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppUpdateType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppNewType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppNeedHandleType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppHandledType())) {
					// Update, new, need-handle and handled types all open the flow detail without
					// the flag.
					intent.setAction("action.notify.ai.customflowdetail");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
					intent.putExtra("INTENT_EXCEL_ID", dataID);

				} else if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppDeleteType())) {
					// The delete type opens the flow list for the app. Other types leave the
					// intent without an action.
					intent.setAction("action.notify.ai.customflowlist");
					intent.putExtra("INTENT_EXCEL_APP_ID", appID);
				}
			}

		} else {
			// Several items open the history feed under the app's iflow module.
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					iFlowApp.getIflowAppModule());

		}
		// Keyed by the extracted app id, so each iflow app has one notification.
		final int notificationID = appID.hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(notificationID, notification);

	}

	/**
	 * Iflow2 activity, counted in iflow2GroupMap, with targets that are WebAppActivity pages.
	 */
	public void showIflow2Notification(GroupChatContent group) {

		String dataID = CommonUtils.extractIdFromKey(group
				.getParams().getIdentify_id());
		// smartapp_id drives the app lookup, the delete-list URL and the notification id. The
		// bucket key comes from getIflowAppIdAlt instead.
		String appID = group.getParams().getSmartapp_id();
		int count = countIflow2Entries(group);
		String countString = "";
		if (count > 1) {
			countString = " (" + count + ")";
		}
		String ticker = "";
		String message = "";
		String title = "";
		ApplicationConfigContent developToolCfg = ChatDataManager
				.getInstance().getApplicationConfig();
		ApplicationConfigContent.ApplicationConfigItem iFlowApp;
		if (developToolCfg != null) {
			// An app missing from a non-null config posts nothing, even though the bucket already
			// counts the notice.
			iFlowApp = developToolCfg.getIflow2AppById(appID);

			if (iFlowApp == null) {
				return;
			} else {
				ticker = "新的" + "[" + iFlowApp.getName() + "]" + "动态";
				title = "新的" + "[" + iFlowApp.getName() + "]" + "动态"
						+ countString;
				message = group.getContent();

			}
		} else {
			iFlowApp = null;
		}

		Notification notification = new Notification(
				R.drawable.icon_transparent, ticker,
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		if (count <= 1) {
			if (iFlowApp == null) {
				intent.setAction("action.notify.ai.excelcreate");
				intent.putExtra("INTENT_EXCEL_APP_ID",
						group.getParams().getSmartapp_id());
				intent.putExtra("INTENT_INDETIFY_ID",
						group.getParams().getIdentify_id());
				intent.putExtra("INTENT_FEED_MODULE_KEY", group
						.getParams().getIdentify_id().split("_")[0]);
				intent.putExtra("INTENT_CREATE_FROM_NOTICE", true);
			} else {
				if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppCommentType())
						|| group.getParams().getMsg_type()
								.equals("pic")
						|| group.getParams().getMsg_type()
								.equals("voice")) {
					// Comment, pic and voice open the web detail with INTENT_WEB_CHAT_KEY set. The
					// URL carries the data id, user id and token.
					intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
					intent.putExtra("INTENT_WEB_CHAT_KEY",true);
					intent.putExtra("INTENT_WEB_URL_KEY","https://web.workspace.example/mobile/createApp/detailsList/"+dataID+"/"+UserSession.getUserId()+"/"+UserSession.getJwt());
					
				} else if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppUpdateType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppNewType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppNeedHandleType())
						|| group.getParams().getMsg_type()
								.equals(iFlowApp.getIflowAppHandledType())) {
					// Update, new, need-handle and handled open the same web detail without the
					// chat flag.
					intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
					intent.putExtra("INTENT_WEB_URL_KEY","https://web.workspace.example/mobile/createApp/detailsList/"+dataID+"/"+UserSession.getUserId()+"/"+UserSession.getJwt());

				} else if (group.getParams().getMsg_type()
						.equals(iFlowApp.getIflowAppDeleteType())) {
					// Delete opens the web list for the whole app, keyed by the app id.
					intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
					intent.putExtra("INTENT_WEB_URL_KEY","https://web.workspace.example/mobile/createApp/list/"+appID+"/"+UserSession.getUserId()+"/"+UserSession.getJwt());
					
				}
			}

		} else {
			// Several items open the history feed under the app's iflow2 module.
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					iFlowApp.getIflow2AppModule());

		}
		// Hashed from smartapp_id, so each iflow2 app has one notification.
		final int notificationID = appID.hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(notificationID, notification);

	}

	
	/**
	 * Hybrid notices. The value from stripUnderscoreSuffix keys the app lookup, the bucket and
	 * the notification id. The case id from extractIdFromKey goes into the detail link.
	 */
	public void showHybridNotification(GroupChatContent group) {

		// The stripped value is the hybrid module; see the method comment above.
		String dataID = CommonUtils.stripUnderscoreSuffix(group
				.getParams().getIdentify_id());
		String caseID = CommonUtils.extractIdFromKey(group.getParams().getIdentify_id());
		// The bucket grows before the config check, so a notice that returns below stays counted.
		int count = countHybridEntries(group);
		String countString = "";
		if (count > 1) {
			countString = " (" + count + ")";
		}
		String ticker = "";
		String message = "";
		String title = "";
		ApplicationConfigContent developToolCfg = ChatDataManager
				.getInstance().getApplicationConfig();
		ApplicationConfigContent.ApplicationConfigItem hybridApp;
		if (developToolCfg != null) {
			// The lookup goes through the ChatDataManager config; showHybridListNotification asks
			// AppSettings instead.
			hybridApp = developToolCfg.getHybridAppByModule(dataID);

			if (hybridApp == null) {
				return;
			} else {
				ticker = "新的" + "[" + hybridApp.getName() + "]" + "动态";
				title = "新的" + "[" + hybridApp.getName() + "]" + "动态"
						+ countString;
				message = group.getContent();

			}
		} else {
			hybridApp = null;
		}

		Notification notification = new Notification(
				R.drawable.icon_transparent, ticker,
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		if (count <= 1) {
			if (hybridApp == null) {
				// Reached with hybridApp null only when the config itself is null, so such notices
				// post nothing.
				return;
			} else {
				// Comment, pic and voice open the case detail with the chat flag set. The URL is
				// built from the module and the case id.
				if (group.getParams().getMsg_type()
						.equals(hybridApp.getIflowAppCommentType())
						|| group.getParams().getMsg_type()
								.equals("pic")
						|| group.getParams().getMsg_type()
								.equals("voice")) {
					intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
					intent.putExtra("INTENT_WEB_CHAT_KEY",true);
					intent.putExtra("INTENT_WEB_URL_KEY","https://web.workspace.example/mobile/hybrid/"+dataID+"/detail/"+caseID);
				} else if (group.getParams().getMsg_type()
						.equals(hybridApp.getHybridUpdateType())
						|| group.getParams().getMsg_type()
								.equals(hybridApp.getHyBridAppNewType())
						|| group.getParams().getMsg_type()
								.equals(hybridApp.getHybridNeedHandleType())
						|| group.getParams().getMsg_type()
								.equals(hybridApp.getHyBridHandledType())
						|| group.getParams().getMsg_type()
						.equals(hybridApp.getHyBridCreateType())
						) {
					// Update, new, need-handle, handled and create types open the same case detail
					// without the chat flag.
					intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
					intent.putExtra("INTENT_WEB_URL_KEY", "https://web.workspace.example/mobile/hybrid/"+dataID+"/detail/"+caseID);

				} 

			}

		} else {
			// Several cases open the history feed under the hybrid app's module.
			intent.setAction("action.notify.ai.historyfeed");
			intent.putExtra("INTENT_FEED_MODULE_KEY",
					hybridApp.getModule());

		}
		final int notificationID = dataID.hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(notificationID, notification);

	}
	/**
	 * System-task activity. Every call is appended, and the count covers all tasks, but each task
	 * has its own notification id.
	 */
	public void showSystemTaskDynamicNotification(GroupChatContent group) {

		// No duplicate check, so a repeated event for one task still raises the count.
		systemTaskFeeds.add(group);
		int count = systemTaskFeeds.size();
		String countString = "";
		if (count > 1) {
			countString = " (" + count + ")";
		}
		// Example: two events on task T1 and one on T2 leave two notifications, and the one posted
		// last shows "(3)".
		String title = "系统任务动态动态" + countString;
		String message = group.getContent();
		Notification notification = new Notification(
				R.drawable.icon_transparent, "系统任务动态",
				System.currentTimeMillis());
		// 设置通知消息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (AppSettings.isVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (AppSettings.getNotificationSoundOffRemaining() == 0) {
			String common[] = AppSettings.getCommonSound();
			if (common[1].equals("")
					|| !CommonUtils.isUriFileExists(common[1])) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(common[1]);
			}
		}

		Intent intent = new Intent();
		intent.setAction(WebAppActivity.ACTION_WEBAPP_DETAIL);
		intent.putExtra("INTENT_WEB_URL_KEY","https://www.portal.example/systemtask/"+group.getParams().getIdentify_id().replace(AppConstants.SYSTEM_TASK_PREFIX, ""));

		// Keyed by identify_id, so events on the same task replace each other while different
		// tasks stack.
		final int notificationID = group.getParams().getIdentify_id().hashCode();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent pendingIntent = new Intent(IKanApplication.appContext,
				NotifyJumpActivity.class);
		pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				IKanApplication.appContext, notificationID, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(IKanApplication.appContext, title,
				message, contentIntent);
		postNotification(notificationID, notification);

	}
	

	  /**
	   * Creates the shared work-board progress handler once. Later calls keep the first one.
	   */
	  private void initProgressHandler(){
			if(progressHandler==null){
				// The no-argument Handler binds to the calling thread's Looper, so the first call
				// must come from a thread that has one.
				progressHandler = new Handler() { 
					 
			        @Override 
			        public void handleMessage(Message msg) { 
			            super.handleMessage(msg); 
			            // Each message must carry a WorksInOneDayContent in obj; the handler
			            // reuses that object on every tick.
			            WorksInOneDayContent curContent = (WorksInOneDayContent) msg.obj;
						// start_time is multiplied by 1000, so it is read as seconds. The negated
						// minutesUntil result is what the next line treats as elapsed minutes.
						final int minutes = - CommonUtils.minutesUntil(CommonUtils.formatMillisToMinute(CommonUtils.parseLongOrDefault(curContent.getStart_time(), 0L)*1000L));
						// The percentage is the elapsed minutes over the timer, with 1 used when
						// the timer does not parse. Example: 15 minutes elapsed on a 60 timer
						// gives 25.
						final int position = minutes*100 / CommonUtils.parseIntOrDefault(curContent.getTimer(),1);
			            // At 100 percent or more, pending messages with what 0 are dropped and the
			            // expiry notification replaces the progress bar.
			            if (position >= 100) { 
			                progressHandler.removeMessages(0);
			                showWorkBoardNotification(curContent);	
			            } else { 
			            	// Redraws the progress bar on the current progressBuilder under the
			            	// WORK_BOARD id.
			            	progressBuilder.setProgress(100, position, false);
			        		notificationManager.notify(WORK_BOARD_NOTIFICATION_ID, progressBuilder.build());
			            	
			                // 延时一分钟,持续循环 
			                Message newMsg = obtainMessage(); 
			                // The same content and what are copied, so the next tick computes
			                // again from the same start time.
			                newMsg.obj = msg.obj; 
			                newMsg.what = msg.what; 
			                // Schedules the next tick 60000 ms later, giving one update per minute
			                // until the timer expires.
			                progressHandler.sendMessageDelayed(newMsg, 1000*60); 
			            } 		        	
			        } 
			    }; 
			}
	  }
		
	    /**
	     * Builds the work-board expiry notification and also replaces progressBuilder, which later
	     * handler ticks redraw.
	     */
	    public void showWorkBoardNotification(WorksInOneDayContent curContent) {
			// A fresh builder each time, so no progress value or setting carries over from a
			// previous run.
			progressBuilder = new NotificationCompat.Builder(IKanApplication.appContext);
	        progressBuilder.setContentTitle(curContent.getContent())
	                   .setContentText("工作板时间到期")
	                   .setSmallIcon(R.drawable.icon_workboard_notify);
	        // The ticker and the body both read "工作板时间到期" (work board time expired), and the title
	        // is the item content.
	        progressBuilder.setTicker("工作板时间到期");
			progressBuilder.setContentTitle(curContent.getContent());
			progressBuilder.setAutoCancel(true);
			// Same sound rule as the other notifications. No vibration or light defaults are set
			// here.
			if (AppSettings.getNotificationSoundOffRemaining() == 0) {
				String common[] = AppSettings.getCommonSound();
				if (common[1].equals("") || !CommonUtils.isUriFileExists(common[1])) {
					progressBuilder.setDefaults(Notification.DEFAULT_SOUND);
				} else {
					progressBuilder.setSound(Uri.parse(common[1]));
				}
			}
	        
	        Intent intent = new Intent();
			intent.setAction("action.notify.ai.workboard");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent pendingIntent = new Intent(IKanApplication.appContext,
					NotifyJumpActivity.class);
			pendingIntent.putExtra("INTENT_NOTIFY_JUMP_KEY", intent);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 is fixed, so FLAG_CANCEL_CURRENT replaces the previous work-board
			// PendingIntent each time.
			PendingIntent contentIntent = PendingIntent.getActivity(
					IKanApplication.appContext, 0, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
	        progressBuilder.setContentIntent(contentIntent);
	        // Posts directly through the manager rather than postNotification, so there is no
	        // cancel-first step and no exception guard. The manager must already be set.
	        notificationManager.notify(WORK_BOARD_NOTIFICATION_ID, progressBuilder.build());
	    }

}
