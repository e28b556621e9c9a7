/*
 * Stores and reads app preferences through Android SharedPreferences. Some files are fixed:
 * config, newUser, notification_setting, widget_config, notify_stamp and message_merge. Others
 * depend on the session: one file named by the user id, and one named "userId_companyId" for the
 * current user and company. Most getters return a fixed default ("", true, false or 0) when a key
 * is absent, and writes go through commit(), which blocks until the change is on disk. The second
 * half builds the launcher's app list. It merges the built-in default items, a layout parsed once
 * from the app_order.json asset, the user's saved order JSON and the server app config held by
 * ChatDataManager. resolveAppOrder and placeUngroupedApps then reconcile these into folders and
 * groups.
 */
package com.smart.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.IKanApplication;
import com.smart.content.AppOrderConfigContent;
import com.smart.content.AppOrderConfigContent.AppOrderAndTypeContent;
import com.smart.content.AppOrderConfigContent.AppOrderConfigItem;
import com.smart.content.AppOrderConfigContent.AppOrderTypeContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.ApplicationConfigContent.ApplicationConfigList;
import com.smart.content.GroupChatContent.BotAction;
import com.smart.content.LocalApplicationOrder;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only static members, so every piece of state here (the default app items, the cached asset
 * layout) is shared by the whole process.
 */
public class AppSettings {

	/**
	 * Shared app-wide file. Several per-user flags also live here, with the user id appended to
	 * the key (for example showFloatPhoneCallViewKey + user_id) rather than in a separate file.
	 */
	private static final String configPrefsName = "config";
	/**
	 * Used as a SharedPreferences file name by the custom-tip methods, not as a key inside the
	 * config file.
	 */
	private static final String isShowCustomTipKey = "IS_SHOW_CUSTOM_TIP_KEY";
	private static final String lastLoginDateKey = "LAST_LOGIN_DATE_KEY";

	public static final String reloginNeedKey = "RELOGIN_NEED_KEY";
	public static final String reloginDeviceKey = "RELOGIN_DEVICE_KEY";
	public static final String reloginLastTimeKey = "RELOGIN_LASTTIME_KEY";
	public static final String shareSinaStateTag = "SHARE_SINA_STATE_TAG";  
	public static final String shareTencentStateTag = "SHARE_TENCENT_STATE_TAG"; 
	public static final String shareQqzoneStateTag = "SHARE_QQZONE_STATE_TAG"; 
	public static final String shareWeixinStateTag = "SHARE_WEIXIN_STATE_TAG";
	public static final String firstPublishInfoTag = "FIRST_PUBLISH_INFO_TAG1";
	public static final String guideHomepageKey = "GUIDE_HOMEPAGE_KEY6";
	public static final String guideCreateTaskKey = "GUIDE_CREATETASK_KEY3";
	public static final String guideSendMailKey = "GUIDE_SENDMAIL_KEY";
	public static final String guideSmartCoverKey = "GUIDE_SMART_COVER_KEY";
	public static final String guideSmartCoverApplicationKey = "GUIDE_SMART_COVER_APPLICATION_KEY";
	public static final String themeKey = "THEME_KEY1";
	
	public static final String customerFollowerKey = "CUSTOMER_FOLLOWER_KEY";
	public static final String dayJobNoticeKey = "DAY_JOB_NOTICE_KEY";
	public static final String lastAccountKey = "LAST_ACCOUNT_KEY";
	public static final String accountApplicationIconOrderKey = "ACCOUNT_APPLICATION_ICON_ORDER";
	 
	public static final String keyBoardHeightKey = "KEY_BOARD_HEIGHT_KEY";
	
	public static final String checkInIgnoredTimeKey = "CHECK_IN_IGNORED_TIME_KEY";
	
	/**
	 * The application keys from here to applicationConfigKey are only used with the user-scoped
	 * methods, so each user and company pair keeps its own copy.
	 */
	public static final String applicationOrderKey = "_application_order_V51";
	public static final String applicationNewAlwaysKey = "_application_new_always_V51";
	public static final String applicationNewAlwaysIdKey = "_application_new_always_V51_ID";
	public static final String keyStarId = "KEY_STAR_ID";
	public static final String applicationNewAlwaysWebIdKey = "_application_new_always_web_ID";
	public static final String applicationConfigKey = "_application_config";
	
	public static final String lastCreateTaskGroupIdKey = "LAST_CREATE_TASK_GROUPID";
	public static final String lastCreateTaskProjectIdKey = "LAST_CREATE_TASK_PROJECTID";
	public static final String lastCreateTaskCustomerIdKey = "LAST_CREATE_TASK_CUSTOMERID";
	
	public static final String keyStartApp = "KEY_START_APP";
	public static final String keyStartAppNotNeedDefault = "KEY_START_APP_NOT_NEED_DEFAULT";
	
	/**
	 * File of int counters keyed by caller-supplied strings; clearMessageMerge wipes all of them
	 * at once.
	 */
	public static final String messageMergePrefsName = "message_merge";
	private static final String widgetConfigPrefsName = "widget_config";
	private static final String notifyStampPrefsName = "notify_stamp";
	
	/**
	 * Holds the mute window (duration plus start time), the three sound title/path pairs and the
	 * vibrate flag.
	 */
	public static final String notificationSettingPrefsName = "notification_setting";
	public static final String notificationSoundOffBeginKey = "NOTIFICATION_SOUND_OFF_BEGIN_KEY";
	public static final String notificationSoundOffTimeKey = "NOTIFICATION_SOUND_OFF_TIME_KEY";
	public static final String notificationCommonSoundPathKey = "NOTIFICATION_COMMON_SOUND_PATH_KEY";
	public static final String notificationJobSoundPathKey = "NOTIFICATION_JOB_SOUND_PATH_KEY";
	public static final String notificationTomatoSoundPathKey = "NOTIFICATION_TOMATO_SOUND_PATH_KEY";
	public static final String notificationCommonSoundTitleKey = "NOTIFICATION_COMMON_SOUND_TITLE_KEY";
	public static final String notificationTomatoSoundTitleKey = "NOTIFICATION_TOMATO_SOUND_TITLE_KEY";
	public static final String notificationVibrateKey = "NOTIFICATION_VIBERATE_KEY";
	public static final String notificationJobSoundTitleKey = "NOTIFICATION_JOB_SOUND_TITLE_KEY";
	

	public static String newUserPrefsName = "newUser";
	public static String newUserKey = "newUserKey";
	public static String newThirdAuthorizeKey = "NEW_THIRD_AUTHORIZE_KEY";
	public static String firstLoginKey = "FIRST_LOGIN_KEY";
	public static String showHomeGuideKey = "SHOW_HOME_GUIDE_KEY";
	public static String showTaskSortGuideKey = "SHOW_TASK_SORT_GUIDE_KEY";
	public static String showProjectGuideKey = "SHOW_PROJECT_GUIDE_KEY";
	public static String showNewFunctionVersionKey = "SHOW_NEW_FUNCTION_VERSION_KEY";
	public static String showGroupAppraiseSortDateGuideKey = "SHOW_GROUP_APPRAISE_SORT_DATE_GUIDE_KEY";
	public static String showGroupAppraiseSortTypeGuideKey = "SHOW_GROUP_APPRAISE_SORT_TYPE_GUIDE_KEY";
	public static String showContactExpireNumKey = "SHOW_CONTACT_EXPIRE_NUM_KEY";
	public static String showFloatPhoneCallViewKey = "SHOW_FLOAT_PHONE_CALL_VIEW";
	public static String showChildTaskKey = "SHOW_CHILD_TASK";
	public static String showAnnouncementUrgentKey = "SHOW_ANNOUNCEMENT_ERGENT_KEY";
	public static String showMainPageWorkRecordKey = "SHOW_MAIN_PAGE_WORK_RECORD";
	public static String lastVersionCodeKey = "lastVersionCode";
	/**
	 * While this stays false, isVersionChanged ignores any difference in version code and reports
	 * only the new-user flag.
	 */
	private static boolean versionChangeCheckEnabled = false;
	public static String speakerphoneOnOffKey = "SPEAKERPHONE_ON_OFF";
	public static String flowBallLocationKey = "FLOW_BALL_LOCATION";
	public static String flowDevUrlKey = "FLOW_DEV_URL";
	
	
	
	public static Map<String, String> prefCache = new HashMap<String, String>();
	public static boolean loadedFlag = false;
	
	/**
	 * Reads a "1" marker kept per company and user. Anything else, including a missing key, reads
	 * as not shown, and a null user or company info short-circuits to false.
	 */
	public static boolean isCustomTipShown(final UserProfile user) {
		if (user == null || user.getCom_info() == null) {
			return false;
		}
		// The key is the company id followed directly by the user id, with no separator; company
		// "c1" and user "u9" give "c1u9".
		String key = user.getCom_info().getId() + user.getId();
		String value = IKanApplication.appContext.getSharedPreferences(
				isShowCustomTipKey, Activity.MODE_PRIVATE).getString(key, "");
		if (value.equals("1")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the same "1" marker that isCustomTipShown checks. Nothing here writes any other
	 * value, so once set the tip stays marked for that company and user.
	 */
	public static void setCustomTipShown(final UserProfile user) {
		if (user == null || user.getCom_info() == null) {
			return;
		}
		String key = user.getCom_info().getId() + user.getId();
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				isShowCustomTipKey, Activity.MODE_PRIVATE).edit();
		editor.putString(key, "1");
		editor.commit();
	}

	/**
	 * Returns "" for an absent key, which callers such as isShowFloatPhoneCall treat as "never
	 * set".
	 */
	public static String getConfigString(final String key) {
        return IKanApplication.appContext.getSharedPreferences(configPrefsName, Activity.MODE_PRIVATE)
                .getString(key, "");
	}

    public static void putConfigString(final String key, final String value) {
        final SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(configPrefsName, Activity.MODE_PRIVATE)
                .edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" when there is no session user; the user-file helpers below treat "" as "skip the
     * read or write".
     */
    private static String currentUserId() {
        return UserSession.getCurrentUser() != null ? UserSession.getCurrentUser().getId() : "";
    }

	/**
	 * 以用户为单位存储到SharedPreferences
	 */
	public static String getUserString(final String key) {
		// The file is named by the user id alone, so it is separate from the "userId_companyId"
		// file used by the user-scoped methods.
		String userId = currentUserId();
		if (userId.equals("")) {
			return "";
		}
		return IKanApplication.appContext.getSharedPreferences(userId, Activity.MODE_PRIVATE).getString(
				key,"");
	}

	public static void putUserString(final String key, final String value) {
		String userId = currentUserId();
		if (userId.equals("")) {
			return;
		}
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(userId,
				Activity.MODE_PRIVATE).edit();
		// A null value deletes the key instead of storing anything, so a later getUserString
		// returns "".
		if (value == null) {
            editor.remove(key);
		} else {
            editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * Returns "" both when there is no user or company and when the key is absent, so callers
	 * cannot tell these two cases apart from the result.
	 */
	public static String getUserScopedString(final String key) {
		String scope = userScopedPrefsName();
		if (scope.equals("")) {
			return "";
		}
		return IKanApplication.appContext.getSharedPreferences(scope, Activity.MODE_PRIVATE).getString(key,"");
	}

	/**
	 * Builds the per-user, per-company file name. User "u1" with company "c2" gives "u1_c2"; a
	 * missing user or an empty company id gives "", which every caller treats as "do nothing".
	 */
	private static String userScopedPrefsName() {
		if (UserSession.getCurrentUser() == null) {
			return "";
		}
		String companyId = UserSession.getCompanyId();
		if (companyId.equals("")) {
			return "";
		}
		return UserSession.getCurrentUser().getId() + "_" + companyId;
	}

    /**
     * Wipes every key in the current user and company file at once. This covers the saved app
     * order, the app config JSON, the always-app lists, the start apps and their marker, the star
     * id, the float ball location and the flow dev url.
     */
    public static void clearUserScopedPrefs() {
        String scopeKey = userScopedPrefsName();
        if (scopeKey.equals("")) {
            return;
        }
        SharedPreferences.Editor e = IKanApplication.appContext.getSharedPreferences(scopeKey, Activity.MODE_PRIVATE).edit();
        e.clear();
        e.commit();
    }

	public static void putUserScopedString(final String key,
			final String value) {
		String scopeName = userScopedPrefsName();
		if (scopeName.equals("")) {
			return;
		}
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				scopeName, Activity.MODE_PRIVATE).edit();
		// As in putUserString, a null value removes the key.
		if (value == null) {
            editor.remove(key);
		} else {
            editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * A key that was never written reads as true, so a flag is on until putConfigBoolean stores
	 * false.
	 */
	public static boolean getConfigBoolean(final String key) {
        return IKanApplication.appContext.getSharedPreferences(configPrefsName, Activity.MODE_PRIVATE)
                .getBoolean(key, true);
	}

	public static void putConfigBoolean(final String key, final boolean v) {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				configPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(key, v);
        editor.commit();
	}
	/**
	 * When nothing is stored, falls back to CommonUtils.formatDateMinute of new Date(0), the epoch
	 * instant, so callers always get a formatted date string and never "".
	 */
	public static String getLastLoginDate(){
		String dateString = IKanApplication.appContext.getSharedPreferences(configPrefsName, Activity.MODE_PRIVATE).getString(lastLoginDateKey, "");
		if (dateString.equals("")) {
			dateString =  CommonUtils.formatDateMinute(new Date(0));
		}
		return dateString;
	}
	  
	/**
	 * Guide flags in the newUser file default to true, so a guide shows until its setter stores
	 * false.
	 */
	public static boolean isShowHomeGuide(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showHomeGuideKey, true);
	}

	public static void setShowHomeGuide(Activity activity, boolean show) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showHomeGuideKey, show);
		editor.commit();
	}

	public static String getLastAccount() {
		return IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getString(lastAccountKey, "");
	}

	public static void setLastAccount(String account) {
		Editor editor = IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putString(lastAccountKey, account);
		editor.commit();
	}

	/**
	 * The key depends on the session. With a user and a company id it is
	 * "userId_companyId_GUIDE_SENDMAIL_KEY", for example "u1_c2_GUIDE_SENDMAIL_KEY"; otherwise it
	 * is the plain constant. The user check runs first, so getCompanyId is only called when a user
	 * exists.
	 */
	public static boolean isShowSendMailGuide() {
		String companyId = "";
		if (UserSession.getCurrentUser() != null) {
			companyId = UserSession.getCompanyId();
		}
		if (!companyId.equals("")) {
			return IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).
					getBoolean(UserSession.getCurrentUser().getId()+"_"+companyId+"_"+guideSendMailKey, true);
		}
		return IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).
				getBoolean(guideSendMailKey, true);
	}

	/**
	 * Must build exactly the same key as isShowSendMailGuide, or the guide would keep showing.
	 * Change the two methods together.
	 */
	public static void disableSendMailGuide() {
		String key = "";
		String companyId = "";
		if (UserSession.getCurrentUser() != null) {
			companyId = UserSession.getCompanyId();
		}

		if (!companyId.equals("")) {
			key = UserSession.getCurrentUser().getId()+"_"+companyId+"_"+guideSendMailKey;
		}
		else {
			key = guideSendMailKey;
		}

		Editor editor = IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(key, false);
		editor.commit();
	}

	public static boolean isShowTaskSortGuide(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showTaskSortGuideKey, true);
	}

	public static void setShowTaskSortGuide(Activity activity, boolean show) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showTaskSortGuideKey, show);
		editor.commit();
	}
	//团队绩效，按日期排序引导
	public static boolean isShowGroupAppraiseSortDateGuide(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showGroupAppraiseSortDateGuideKey, true);
	}
	
	public static void setShowGroupAppraiseSortDateGuide(Activity activity, boolean show) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showGroupAppraiseSortDateGuideKey, show);
		editor.commit();
	}
	
	//团队绩效，按类别排序引导
	public static boolean isShowGroupAppraiseSortTypeGuide(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showGroupAppraiseSortTypeGuideKey, true);
	}
	
	public static void setShowGroupAppraiseSortTypeGuide(Activity activity, boolean show) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showGroupAppraiseSortTypeGuideKey, show);
		editor.commit();
	}
	/**
	 * The first read for a user stores "1", so the default is on and is persisted. After that only
	 * "1" means shown; the setter writes "0" for hidden. The key is the constant plus the user id,
	 * for example "SHOW_FLOAT_PHONE_CALL_VIEWu1".
	 */
	public static boolean isShowFloatPhoneCall(String user_id) {
		if (AppSettings.getConfigString(showFloatPhoneCallViewKey +user_id).equals("")) {
			AppSettings.putConfigString(showFloatPhoneCallViewKey +user_id, "1");
		}
		if (AppSettings.getConfigString(showFloatPhoneCallViewKey +user_id).equals("1")) {
			return true;
		}else {
			return false;
		}
		
	}

	public static void setShowFloatPhoneCall(String user_id, boolean show) {
		if (show) {
			AppSettings.putConfigString(showFloatPhoneCallViewKey +user_id, "1");
		} else {
			AppSettings.putConfigString(showFloatPhoneCallViewKey +user_id, "0");
		}
	}
	//是否显示子级任务，默认不显示
	public static boolean isShowChildTask(String user_id) {
		if (AppSettings.getConfigString(showChildTaskKey +user_id).equals("1")) {
			return true;
		}else {
			return false;
		}
		
	}
	
	public static void setShowChildTask(String user_id, boolean show) {
		if (show) {
			AppSettings.putConfigString(showChildTaskKey +user_id, "1");
		} else {
			// Hiding stores "" rather than "0"; the getter treats both the same way.
			AppSettings.putConfigString(showChildTaskKey +user_id, "");
		}
	}
	// 工作台是否显示工作记录，默认 显示
	public static boolean isShowMainPageWorkRecord(String user_id) {
		if (AppSettings.getConfigString(showMainPageWorkRecordKey +user_id).equals("")) {
			AppSettings.putConfigString(showMainPageWorkRecordKey +user_id, "1");
		}
		if (AppSettings.getConfigString(showMainPageWorkRecordKey +user_id).equals("1")) {
			return true;
		}else {
			return false;
		}
		
	}
	
	public static void setShowMainPageWorkRecord(String user_id, boolean show) {
		if (show) {
			AppSettings.putConfigString(showMainPageWorkRecordKey +user_id, "1");
		} else {
			AppSettings.putConfigString(showMainPageWorkRecordKey +user_id, "0");
		}
	}
	//通讯录 切换权限时 展示应小主页权限数量
	public static boolean isShowContactExpireNum(String user_id) {
		if (AppSettings.getConfigString(showContactExpireNumKey +user_id).equals("1")) {
			return true;
		}else {
			return false;
		}
		
	}
	
	public static void setShowContactExpireNum(String user_id, boolean show) {
		if (show) {
			AppSettings.putConfigString(showContactExpireNumKey +user_id, "1");
		} else {
			AppSettings.putConfigString(showContactExpireNumKey +user_id, "");
		}
	}
	/**
	 * Read through the application context rather than an Activity, so it works outside any
	 * screen; the file and default of true match the other guide flags.
	 */
	public static boolean isShowAnnouncementUrgent() {
		return IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showAnnouncementUrgentKey, true);
	}

	public static void setShowAnnouncementUrgent(boolean show) {
		Editor editor = IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showAnnouncementUrgentKey, show);
		editor.commit();
	}

	public static boolean isShowProjectGuide(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(showProjectGuideKey, true);
	}

	public static void setShowProjectGuide(Activity activity, boolean show) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(showProjectGuideKey, show);
		editor.commit();
	}

	/**
	 * Compares the stored code with CommonUtils.getMinSupportedVersionCode. A missing value reads as
	 * 0, so the guide shows until saveNewFunctionVersion records the current code.
	 */
	public static boolean shouldShowNewFunctionGuide(Activity activity) {
		// An absent value reads as 0, so any positive current code makes the guide show.
		int lastVersionCode = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE)
                .getInt(showNewFunctionVersionKey, 0);
		return CommonUtils.getMinSupportedVersionCode(activity) > lastVersionCode;
	}

	public static void saveNewFunctionVersion(Activity activity) {
		Editor editor = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putInt(showNewFunctionVersionKey, CommonUtils.getMinSupportedVersionCode(activity));
		editor.commit();
	}
	
	/**
	 * Defaults to false, unlike the guide flags. setFirstLogin writes the same file through the
	 * application context, so either context sees the value.
	 */
	public static boolean isFirstLogin(Activity activity) {
		return activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).getBoolean(firstLoginKey, false);
	}

	public static void setFirstLogin(boolean show) {
		Editor editor = IKanApplication.appContext.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(firstLoginKey, show);
		editor.commit();
	}
	/**
	 * newUserKey defaults to true, so this returns true on a fresh install until
	 * markVersionChecked runs. A version-code mismatch only counts while versionChangeCheckEnabled
	 * is true.
	 */
	public static boolean isVersionChanged(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE);
		boolean isNewUser = sp.getBoolean(newUserKey, true);
		int lastVersion = sp.getInt(lastVersionCodeKey, 0);
		int currentVersion = CommonUtils.getMinSupportedVersionCode(activity);
		return isNewUser || (versionChangeCheckEnabled && lastVersion != currentVersion);
	}

	/**
	 * Clears the new-user flag and records the current code in one commit, so the two values in
	 * isVersionChanged are always updated together.
	 */
	public static void markVersionChecked(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(newUserPrefsName, Activity.MODE_PRIVATE);
		int currentVersion = CommonUtils.getMinSupportedVersionCode(activity);
		Editor editor = sp.edit();
		editor.putBoolean(newUserKey, false);
		editor.putInt(lastVersionCodeKey, currentVersion);
		editor.commit();
	}

	/**
	 * The same string is used as both the file name and the key. The flag defaults to false and
	 * only markFirstPublishInfoShown sets it.
	 */
	public static boolean isFirstPublishInfoShown() {
		return IKanApplication.appContext.getSharedPreferences(firstPublishInfoTag, Activity.MODE_PRIVATE).getBoolean(firstPublishInfoTag, false);
	}

	public static void markFirstPublishInfoShown() {
		Editor editor = IKanApplication.appContext.getSharedPreferences(firstPublishInfoTag, Activity.MODE_PRIVATE).edit();
		editor.putBoolean(firstPublishInfoTag, true);
		editor.commit();
	}

	/**
	 * Pads each field to two digits when it is below 10. For example (9, 5) gives "09:05" and (14,
	 * 30) gives "14:30"; values of 100 or more are printed in full.
	 */
	public static String formatTime(int hour, int minute) {
		StringBuilder sb = new StringBuilder();
		if (hour<10) {
			sb.append("0");
		}
		sb.append(hour);
		sb.append(":");
		if (minute<10) {
			sb.append("0");
		}
		sb.append(minute);
		return sb.toString();
	}
	
	public static String boolToString(boolean b) {
		return b?"1":"0";
	}
	
	/**
	 * Returns false for null and for exactly "0"; every other string, including "" and "00",
	 * returns true.
	 */
	public static boolean isNonZeroString(String value) {
		return value != null && !value.equals("0");
	}
	
    /**
     * A missing counter reads as 0.
     */
    public static int getMessageMergeCount(final String key) {
        return IKanApplication.appContext.getSharedPreferences(messageMergePrefsName, Activity.MODE_PRIVATE)
                .getInt(key, 0);
    }
    
    public static void removeMessageMerge(String key) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                messageMergePrefsName, Activity.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    public static void clearMessageMerge() {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                messageMergePrefsName, Activity.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public static void putMessageMerge(final String key, final int value) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                messageMergePrefsName, Activity.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Stores the mute duration in hours together with the current time as its start. Passing 0
     * marks muting off, because getNotificationSoundOffRemaining returns 0 whenever the stored
     * hours are 0.
     */
    public static void setNotificationSoundOff(final int hour) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putInt(notificationSoundOffTimeKey, hour);
        editor.putLong(notificationSoundOffBeginKey, System.currentTimeMillis());
        editor.commit();
    }
    
    /**
     * Returns the milliseconds left in the mute window. For example, hours 2 with a start 30
     * minutes ago gives 7,200,000 − 1,800,000 = 5,400,000. The hours-to-ms product is computed in
     * int, which stays exact up to 596 hours.
     */
    public static long getNotificationSoundOffRemaining() {
        SharedPreferences sp = IKanApplication.appContext.getSharedPreferences(notificationSettingPrefsName, Activity.MODE_PRIVATE);
        int hours = sp.getInt(notificationSoundOffTimeKey, 0);
        long begin = sp.getLong(notificationSoundOffBeginKey, 0l);
        // Either value being 0 means muting was never set or was turned off.
        if (hours == 0 || begin == 0) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - begin;
        long remaining = hours * 60 * 60 * 1000 - elapsed;
        // Returns the remainder only while time is left and the clock has not moved behind the
        // stored start; a negative elapsed value would otherwise stretch the window.
        if(!(remaining <= 0 || elapsed < 0)) {
            return remaining;
        }
        // An expired or inconsistent window is reset to 0 hours, so later calls take the fast path
        // above.
        setNotificationSoundOff(0);
        return 0;
    }
    
    /**
     * The title and path are committed together; getCommonSound returns them as {title, path}. The
     * job and tomato setters below follow the same layout with their own keys.
     */
    public static void setCommonSound(String title, final String path) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putString(notificationCommonSoundPathKey, path);
        editor.putString(notificationCommonSoundTitleKey, title);
        editor.commit();
    }

    public static void setJobSound(String title, final String path) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putString(notificationJobSoundPathKey, path);
        editor.putString(notificationJobSoundTitleKey, title);
        editor.commit();
    }

    public static void setTomatoSound(String title, final String path) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putString(notificationTomatoSoundPathKey, path);
        editor.putString(notificationTomatoSoundTitleKey, title);
        editor.commit();
    }
    
    /**
     * 
     * @return String[0] title String[1] path
     */
    public static String[] getCommonSound() {
        // Both entries default to "", so the array always has two non-null elements even when no
        // sound was ever chosen.
        SharedPreferences sp = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE);
        return new String[]{sp.getString(notificationCommonSoundTitleKey, ""), sp.getString(notificationCommonSoundPathKey, "")};
    }

    /**
     * 
     * @return String[0] title String[1] path
     */
    public static String[] getJobSound() {
        SharedPreferences sp = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE);
        return new String[]{sp.getString(notificationJobSoundTitleKey, ""), sp.getString(notificationJobSoundPathKey, "")};
    }

    /**
     * 
     * @return String[0] title String[1] path
     */
    public static String[] getTomatoSound() {
        SharedPreferences sp = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE);
        return new String[]{sp.getString(notificationTomatoSoundTitleKey, ""), sp.getString(notificationTomatoSoundPathKey, "")};
    }
    
    /**
     * Vibration is off until setVibrateEnabled(true) is stored.
     */
    public static boolean isVibrateEnabled() {
        SharedPreferences sp = IKanApplication.appContext.getSharedPreferences(notificationSettingPrefsName, Activity.MODE_PRIVATE);
        return sp.getBoolean(notificationVibrateKey, false);
    }
    
    public static void setVibrateEnabled(boolean v) {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                notificationSettingPrefsName, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(notificationVibrateKey, v);
        editor.commit();
    }
    
    /**
     * Same as setNotificationSoundOff(0): hours become 0 and the start time is refreshed, which
     * the remaining-time check reads as off.
     */
    public static void disableNotificationSoundOff() {
        setNotificationSoundOff(0);
    }

	/**
	 * Keyed by the widget id as a decimal string, for example 42 → "42". A widget with no entry
	 * gets "CONFIG_DOING_TASK".
	 */
	public static String getWidgetConfig(int appWidgetId) {
        return IKanApplication.appContext.getSharedPreferences(widgetConfigPrefsName, Activity.MODE_PRIVATE)
                .getString(String.valueOf(appWidgetId), "CONFIG_DOING_TASK");
	}

	public static void setWidgetConfig(int appWidgetId, String config) {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				widgetConfigPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putString(String.valueOf(appWidgetId), config);
		editor.commit();
	}
	
	/**
	 * Drops only this widget's entry; other widgets keep their settings.
	 */
	public static void removeWidgetConfig(int appWidgetId) {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				widgetConfigPrefsName, Activity.MODE_PRIVATE).edit();
		editor.remove(String.valueOf(appWidgetId));
		editor.commit();
	}
	
	/**
	 * Stores the current minute from CommonUtils.getCurrentMinuteString in a file of its own, so
	 * clearNotifyStamp can clear the whole file.
	 */
	public static void saveNotifyStamp() {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				notifyStampPrefsName, Activity.MODE_PRIVATE).edit();
		editor.putString("notify_stamp", CommonUtils.getCurrentMinuteString());
		editor.commit();
	}
	
	/**
	 * Returns "" when no stamp is stored or after clearNotifyStamp.
	 */
	public static String getNotifyStamp() {
        return IKanApplication.appContext.getSharedPreferences(notifyStampPrefsName, Activity.MODE_PRIVATE)
                .getString("notify_stamp", "");
	}
	
	public static void clearNotifyStamp() {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				notifyStampPrefsName, Activity.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
    /**
     * The file and key share the same name. An empty stored value means no profile, and a parse
     * failure from ServerApi.parseContent also yields null.
     */
    public static UserProfile getSavedUserProfile() {
		SharedPreferences settings = IKanApplication.appContext.getSharedPreferences(newThirdAuthorizeKey, Activity.MODE_PRIVATE);
		UserProfile profile = null;
		String strUserContent = settings.getString(newThirdAuthorizeKey, "");
		if (strUserContent.equals("")) {
			return null;
		}
		profile = ServerApi.parseContent(strUserContent, UserProfile.class);
		if (profile == null) {
			return null;
		}
		return profile;
	}

	/**
	 * A null profile writes "" rather than removing the key, which getSavedUserProfile reads back
	 * as null. Otherwise the profile is serialized with fastjson using
	 * CommonUtils.NonEmptyValueFilter.
	 */
	public static void saveUserProfile(UserProfile profile) {
		SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
				newThirdAuthorizeKey,Activity.MODE_PRIVATE).edit();
		if (profile == null) {
			editor.putString(newThirdAuthorizeKey,"");
		} else {
			String strUserContent = JSON.toJSONString(profile, new CommonUtils.NonEmptyValueFilter());
			editor.putString(newThirdAuthorizeKey, strUserContent);
		}
		editor.commit();
	}

    /**
     * Clears the whole file, which holds only this one key.
     */
    public static void clearSavedUserProfile() {
        SharedPreferences.Editor editor = IKanApplication.appContext.getSharedPreferences(
                newThirdAuthorizeKey,Activity.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Parses the JSON persisted by saveApplicationConfig in the user-scoped file. The lookups
     * below use ChatDataManager's in-memory config instead.
     */
    public static ApplicationConfigContent getApplicationConfig() {
    	String appConfigValue = AppSettings.getUserScopedString(applicationConfigKey);
         if (appConfigValue == null) {
        	 return null;
         } 
         ApplicationConfigContent content = ServerApi.parseContent(appConfigValue, ApplicationConfigContent.class);
         
         return content;
    }
    
    /**
     * This lookup and the other ById/ByShowId/ByModule ones below return null when ChatDataManager
     * has no config; otherwise they delegate the search to ApplicationConfigContent.
     */
    public static ApplicationConfigItem getTableAppById(final String appId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getTableAppById(appId);
    }
    
    public static ApplicationConfigItem getIflowAppById(final String appId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getIflowAppById(appId);
    }
    
    public static ApplicationConfigItem getIflow2AppById(final String appId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getIflow2AppById(appId);
    }
    
    public static ApplicationConfigItem getHybridAppByModule(final String module) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getHybridAppByModule(module);
    }
    
    /**
     * The config is written back and ChatDataManager.cleanAlwaysAppList is called only when
     * removeTableAppById reports that something was removed.
     */
    public static void removeTableAppById(final String appId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
        	 return;
         } 
        if (appConfigValue.removeTableAppById(appId)) {
        	ChatDataManager.getInstance().setApplicationConfig(appConfigValue);
        	ChatDataManager.getInstance().cleanAlwaysAppList();
        }
    }
    
    /**
     * Unlike removal, this always writes the config back and calls cleanAlwaysAppList after
     * adding.
     */
    public static void addTableApp(ApplicationConfigItem app) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
        	 return;
         } 
        appConfigValue.addTableApp(app);
        ChatDataManager.getInstance().setApplicationConfig(appConfigValue);
        ChatDataManager.getInstance().cleanAlwaysAppList();
    }
    
    public static ApplicationConfigItem getTableAppByShowId(final String showId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getTableAppByShowId(showId);
    }
    
    public static ApplicationConfigItem getIflowAppByShowId(final String showId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getIflowAppByShowId(showId);
    }
    
    public static ApplicationConfigItem getIflow2AppByShowId(final String showId) {
    	ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue == null) {
       	 return null;
        } 
        return appConfigValue.getIflow2AppByShowId(showId);
    }
    
    
    /**
     * Returns an empty list, never null, when there is no config or no table list. Entries without
     * an excel app are left out.
     */
    public static ArrayList<ApplicationConfigItem> getTableAppList() {
   	 ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
   	 ArrayList<ApplicationConfigItem> tableApps = new ArrayList<ApplicationConfigItem>();
       if (appConfigValue != null && appConfigValue.getData().getTable_app_list() != null) {
      	 for (ApplicationConfigItem subItem : appConfigValue.getData().getTable_app_list()) {
      		 if (subItem.getExcel_app() != null) {
      			tableApps.add(subItem);
      		 }
			}
       } 
       return tableApps;
   }
    
    /**
     * Filters the iflow list with the same excel-app check as the table list.
     */
    public static ArrayList<ApplicationConfigItem> getIflowAppList() {
   	 ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
   	 ArrayList<ApplicationConfigItem> iflowApps = new ArrayList<ApplicationConfigItem>();
       if (appConfigValue != null && appConfigValue.getData().getIflow_list() != null) {
      	 for (ApplicationConfigItem subItem : appConfigValue.getData().getIflow_list()) {
      		 if (subItem.getExcel_app() != null) {
      			iflowApps.add(subItem);
      		 }
			}
       } 
       return iflowApps;
   }
    
    /**
     * The iflow2 list is filtered on a non-null app id instead of an excel app.
     */
    public static ArrayList<ApplicationConfigItem> getIflow2AppList() {
      	 ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
      	 ArrayList<ApplicationConfigItem> iflowApps = new ArrayList<ApplicationConfigItem>();
          if (appConfigValue != null && appConfigValue.getData().getIflow2_list() != null) {
         	 for (ApplicationConfigItem subItem : appConfigValue.getData().getIflow2_list()) {
         		 if (subItem.getApp_id() != null) {
         			iflowApps.add(subItem);
         		 }
   			}
          } 
          return iflowApps;
      }
    
    /**
     * Keeps only web apps that have both an app id and a non-empty module.
     */
    public static ArrayList<ApplicationConfigItem> getWebAppList() {
     	 ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
     	 ArrayList<ApplicationConfigItem> webApps = new ArrayList<ApplicationConfigItem>();
         if (appConfigValue != null && appConfigValue.getData().getWeb_app_list() != null) {
        	 for (ApplicationConfigItem subItem : appConfigValue.getData().getWeb_app_list()) {
        		 if (subItem.getApp_id() != null && !TextUtils.isEmpty(subItem.getModule())) {
        			 webApps.add(subItem);
        		 }
   			}
         } 
         return webApps;
     }
    
    
    /**
     * 默认的所有应用
     */
	private static ApplicationConfigItem[] defaultAppItems = new ApplicationConfigItem[] {
			new ApplicationConfigItem("客户"), new ApplicationConfigItem("销售团队"),
			new ApplicationConfigItem("销售机会"),
			new ApplicationConfigItem("销售目标"),
			new ApplicationConfigItem("拜访演示"),
			new ApplicationConfigItem("任务"),
			new ApplicationConfigItem("项目"),
			new ApplicationConfigItem("文件"), new ApplicationConfigItem("申请"),
			new ApplicationConfigItem("工作记录"),
			new ApplicationConfigItem("日报"),
			new ApplicationConfigItem("考勤"), 
			new ApplicationConfigItem("公告"),
			new ApplicationConfigItem("执行力"), 
			new ApplicationConfigItem("日历"), new ApplicationConfigItem("邮箱"),
			new ApplicationConfigItem("工作板"),
			new ApplicationConfigItem("工作计划"),
			new ApplicationConfigItem("新手教程"), new ApplicationConfigItem("Dreamix客服")};

	static {
		// The 帮助 group's apps, as InitConfigJsonBuilder lists them; the apps tab groups them by catalog.
		getDefaultAppByName("新手教程").setCatalog("帮助");
		getDefaultAppByName("Dreamix客服").setCatalog("帮助");
	}

	/**
	 * Filled on the first successful load of app_order.json. If loading or parsing fails it stays
	 * null, so the next call reads the asset again.
	 */
	private static AppOrderConfigContent.AppOrderAndTypeContent cachedAppOrder = null;

	/**
	 * Returns the shared instance from defaultAppItems, not a copy, so changes such as setCatalog
	 * show up in every list holding it. An unknown name returns null.
	 */
	private static ApplicationConfigItem getDefaultAppByName(String name) {
		for (int i = 0; i < defaultAppItems.length; i++) {
			if (defaultAppItems[i].getName().equals(name)) {
				return defaultAppItems[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Opens app_order.json from the assets and parses it through ServerApi.parseContent. Any
	 * exception is printed and the current cached value (possibly null) is returned.
	 */
	private static AppOrderConfigContent.AppOrderAndTypeContent loadAppOrderConfig(){
		if(cachedAppOrder != null){
		    return cachedAppOrder;	
		}
		
		AssetManager am = IKanApplication.appContext.getAssets();
		InputStream is;
		try{
			is = am.open("app_order.json"); 
			String json = CommonUtils.readStreamToString(is);
			AppOrderConfigContent content = ServerApi.parseContent(json, AppOrderConfigContent.class);
			if(content != null && content.getData() != null){
				cachedAppOrder = content.getData();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cachedAppOrder;
	}
	
	/**
	 * Turns one layout type into launcher items. A config entry with no app_list becomes the
	 * default app of that name, which is null if the name is unknown. An entry with an app_list
	 * becomes a new folder whose children are looked up by name the same way.
	 */
	private static ArrayList<ApplicationConfigItem> buildAppsForType(AppOrderTypeContent t){
		ArrayList<ApplicationConfigItem> result = new ArrayList<ApplicationConfigItem> ();
		for (AppOrderConfigItem o : t.getData_list()) {
				if(o.getApp_list() == null){
					result.add(getDefaultAppByName(o.getName()));
				}else{
					ApplicationConfigItem folderApp = new ApplicationConfigItem(o.getName());
					folderApp.setFolder_apps(new ArrayList<ApplicationConfigItem>());
					// A new random 10-character id is made on every build, so folder ids differ
					// between rebuilds of the same layout.
					folderApp.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
					result.add(folderApp);
					
					for (AppOrderConfigItem subItem : o.getApp_list()) {
						folderApp.getFolder_apps().add(getDefaultAppByName(subItem.getName()));
					}
				}
		}
		return result;
	}
	
	/**
	 * Returns the default items whose names appear nowhere in apps, checking top-level non-folder
	 * items and one level of folder children. For example, if apps holds 文件 and a folder with 任务,
	 * the other 18 defaults are returned. Null items and null children are skipped.
	 */
	private static ArrayList<ApplicationConfigItem> filterMissingDefaultApps(
            ArrayList<ApplicationConfigItem> apps) {
		ArrayList<ApplicationConfigItem> missingApps = new ArrayList<ApplicationConfigItem> ();
		for (int i = 0; i < defaultAppItems.length; i++) {
			boolean found = false;
			ApplicationConfigItem defaultItem = defaultAppItems[i];
			for (ApplicationConfigItem item : apps) {
				if(item == null){
					continue;
				}
				if(item.getFolder_apps() == null && item.getName().equals(defaultItem.getName())){
					found = true;
					break;
				}
				
				if(item.getFolder_apps() != null){
					for (ApplicationConfigItem subItem : item.getFolder_apps()) {
						if(subItem != null && subItem.getName().equals(defaultItem.getName())){
							found = true;
							break;
						}
					}
					if(found){
						break;
					}
				}
			}
			if(!found){
				missingApps.add(defaultItem);
			}
		}
		return missingApps;
	}
	
	/**
	 * The first team entry picks the layout. If it is in the company type list, only its matching
	 * type is built. If it is in the function type list, the "3-base" apps come first, followed by
	 * the apps for each listed id in appIds order. Anything else builds nothing at this stage.
	 */
	private static ArrayList<ApplicationConfigItem> buildAppsForTypes(ArrayList<String> appIds) {
		AppOrderAndTypeContent orderConfig = AppSettings.loadAppOrderConfig();
		ArrayList<ApplicationConfigItem> result = new ArrayList<ApplicationConfigItem>();
		if (orderConfig.getCompany_type_list().contains(appIds.get(0))) {
			for (AppOrderTypeContent subItem : orderConfig.getType_list()) {
				if (subItem.getType().equals(appIds.get(0))) {
					result.addAll(buildAppsForType(subItem));
					break;
				}
			}
		} else if (orderConfig.getFunction_type_list().contains(appIds.get(0))) {
			for (AppOrderTypeContent subItem : orderConfig.getType_list()) {
				if (subItem.getType().equals("3-base")) {
					result.addAll(buildAppsForType(subItem));
				}
			}
			for (String appId : appIds) {
				for (AppOrderTypeContent subItem : orderConfig.getType_list()) {
					if (subItem.getType().equals(appId)) {
						result.addAll(buildAppsForType(subItem));
					}
				}
			}
		}
		// Every default not placed above is collected into a trailing 更多 folder. So when the first
		// id matches neither list, the result is just that folder holding all defaults, which is
		// non-empty and suppresses the fallback in buildDefaultAppList.
		ArrayList<ApplicationConfigItem> missingApps = filterMissingDefaultApps(result);
		if(!missingApps.isEmpty()){
			ApplicationConfigItem missingFolder = new ApplicationConfigItem("更多");
			missingFolder.setFolder_apps(missingApps);
			missingFolder.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
			result.add(missingFolder);
		}
		// 从配置文件来生成默认的应用列表
		return result;
	}
	
	/**
	 * Uses the team list from the current user's company config_init when it is present and
	 * non-empty. The fixed layout below is used only when that yields nothing.
	 */
	private static ArrayList<ApplicationConfigItem> buildDefaultAppList(){
		ArrayList<ApplicationConfigItem> result = new ArrayList<ApplicationConfigItem>();
		UserProfile profile = UserSession.getCurrentUser();
		if (profile != null && profile.getCom_info() != null && profile.getCom_info().getConfig_init() != null && profile.getCom_info().getConfig_init().getTeam() != null && !profile.getCom_info().getConfig_init().getTeam().isEmpty()) {
			ArrayList<String> appIds = profile.getCom_info().getConfig_init().getTeam();
			result.addAll(buildAppsForTypes(appIds));
		}
		// The fallback places all 20 default items: 文件 and 邮箱 at the top level, then folders of 8
		// (工作协同), 5 (CRM), 3 (办公流程) and 2 (帮助). Each folder gets a new random id.
		if(result.isEmpty()){
			result.add(getDefaultAppByName("文件"));
			result.add(getDefaultAppByName("邮箱"));
			ApplicationConfigItem globalProjectFolder = new ApplicationConfigItem("工作协同");
	    	globalProjectFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("任务"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("项目"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("日报"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("工作计划"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("日历"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("工作记录"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("执行力"));
	    	globalProjectFolder.getFolder_apps().add(getDefaultAppByName("工作板"));
	    	globalProjectFolder.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
	    	result.add(globalProjectFolder);
	    	
	    	ApplicationConfigItem crmFolder = new ApplicationConfigItem("CRM");
	    	crmFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
	    	crmFolder.getFolder_apps().add(getDefaultAppByName("客户"));
	    	crmFolder.getFolder_apps().add(getDefaultAppByName("销售团队"));
	    	crmFolder.getFolder_apps().add(getDefaultAppByName("销售机会"));
	    	crmFolder.getFolder_apps().add(getDefaultAppByName("销售目标"));
	    	crmFolder.getFolder_apps().add(getDefaultAppByName("拜访演示"));
	    	crmFolder.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
	    	result.add(crmFolder);
	    	
	    	ApplicationConfigItem hrFolder = new ApplicationConfigItem("办公流程");
	    	hrFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
	    	hrFolder.getFolder_apps().add(getDefaultAppByName("公告"));
	    	hrFolder.getFolder_apps().add(getDefaultAppByName("考勤"));
	    	hrFolder.getFolder_apps().add(getDefaultAppByName("申请"));
	    	hrFolder.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
	    	result.add(hrFolder);
	    	
	    	ApplicationConfigItem helpFolder = new ApplicationConfigItem("帮助");
	    	helpFolder.setFolder_apps(new ArrayList<ApplicationConfigItem>());
	    	helpFolder.getFolder_apps().add(getDefaultAppByName("新手教程"));
	    	helpFolder.getFolder_apps().add(getDefaultAppByName("Dreamix客服"));
	    	helpFolder.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
	    	result.add(helpFolder);
		 }
		
    	return result;
    }
	
    /**
     * Without server config, returns all 20 defaults. With config, it drops defaults that
     * getDeleteApp reports for their name, then appends the server web, table, iflow and iflow2
     * lists in that order, without the filters used by the get*AppList methods.
     */
    public static ArrayList<ApplicationConfigItem> getAllAppItems() {
        ArrayList<ApplicationConfigItem> all_list = new ArrayList<ApplicationConfigItem>();
        ArrayList<ApplicationConfigItem> wait_check_list = new ArrayList<ApplicationConfigItem>();
        for (int i = 0; i < defaultAppItems.length; i++) {
			wait_check_list.add(defaultAppItems[i]);
		}
        
        //判断是否删除默认应用
        ApplicationConfigContent config = ChatDataManager.getInstance().getApplicationConfig();
        if (config == null || config.getData() == null) {
        	all_list.addAll(wait_check_list);
        } else { 
        	for (ApplicationConfigItem defaultItem : wait_check_list) {
            	ApplicationConfigItem deleteItem = config.getDeleteApp(defaultItem.getName());
        		if (deleteItem == null) {
        			all_list.add(defaultItem);
        		}
    		}
            all_list.addAll(config.getData().getWeb_app_list());
            all_list.addAll(config.getData().getTable_app_list());
            all_list.addAll(config.getData().getIflow_list());
            all_list.addAll(config.getData().getIflow2_list());
        }
        return all_list;
    }
        
	/**
	 * Returns null without a session user. Otherwise it takes the saved order, or builds the
	 * default one and hands it to ChatDataManager.setAlwaysAppList. resolveAppOrder then drops
	 * entries that no longer exist, and placeUngroupedApps adds apps the order does not mention.
	 */
	public static ArrayList<ApplicationConfigItem> getAppOrderList() {
		if (UserSession.getCurrentUser() == null) {
			return null;
		}
		String orderValue = AppSettings.getUserScopedString(applicationOrderKey);
		LocalApplicationOrder order = null;
		if (orderValue != null) {
            order = ServerApi.parseContent(orderValue, LocalApplicationOrder.class);
		}
		ArrayList<ApplicationConfigItem> sourceList = new ArrayList<ApplicationConfigItem>();
		ArrayList<ApplicationConfigItem> allList = new ArrayList<ApplicationConfigItem>();
		allList = getAllAppItems();

		// A missing or unparsable saved order falls back to the default layout. The same list
		// object goes to setAlwaysAppList, and resolveAppOrder may replace the children of its
		// folders.
		if (order == null || order.getData() == null) {
			sourceList.addAll(buildDefaultAppList());
			ChatDataManager.getInstance().setAlwaysAppList(sourceList);
		} else {
			sourceList.addAll(order.getData());
		}
		ArrayList<ApplicationConfigItem> finalResult = resolveAppOrder(sourceList, allList);
		placeUngroupedApps(finalResult, allList);
		return finalResult;
	}
	
    /**
     * Reads the list saved by saveNewAlwaysAppList; returns null when nothing parses.
     */
    private static ArrayList<ApplicationConfigItem> getNewAlwaysAppList() {
        String value = AppSettings.getUserScopedString(applicationNewAlwaysKey);
        LocalApplicationOrder order = null;
        if (value != null) {
            order = ServerApi.parseContent(value, LocalApplicationOrder.class);
        }
        return order != null ? order.getData() : null;
    }
    
    //所有应用重排，按组分割之后的list
    public static LinkedHashMap<String, ArrayList<ApplicationConfigItem>> getAppGroupMap() {
    	// The LinkedHashMap keeps insertion order, so "常用" is always the first group, followed by
    	// the config's group names, or by ApplicationConfigList's defaults when there is no
    	// config.
    	LinkedHashMap<String, ArrayList<ApplicationConfigItem>> appMap = new LinkedHashMap<String, ArrayList<ApplicationConfigItem>>();
    	appMap.put("常用", new ArrayList<ApplicationConfigItem>());
    	
        ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
        if (appConfigValue != null) {
        	for (String groupName : appConfigValue.getData().getApp_groups()) {
        		appMap.put(groupName, new ArrayList<ApplicationConfigItem>());
			}
        } else {
        	ApplicationConfigList defaultList = new ApplicationConfigList();
        	for (String groupName : defaultList.getApp_groups()) {
        		appMap.put(groupName, new ArrayList<ApplicationConfigItem>());
			}
        }

    	//平铺的全部app
    	ArrayList<ApplicationConfigItem> allList = new ArrayList<ApplicationConfigItem>();
    	// Flattens the resolved order by one level: folders contribute their children, and plain
    	// items are added as they are.
    	ArrayList<ApplicationConfigItem> orderList = getAppOrderList();
    	if (orderList != null && orderList.size() > 0) {
        	for (ApplicationConfigItem item :orderList) {
            	if (item != null) {
            		if (item.isFolder()) {
                		allList.addAll(item.getFolder_apps());
                	} else {
                		allList.add(item);
                	}
    			} 
    		}
    	}

    	//常用
    	boolean flag = false;
    	ArrayList<ApplicationConfigItem> alwaysList = getNewAlwaysAppList();
    	ArrayList<ApplicationConfigItem> commonList = appMap.get("常用");
    	// Each saved always-app is matched against every flattened app by app id, then url, then
    	// name, each test used only when the saved value is non-empty. The continue only skips the
    	// later tests for that app, so one saved entry adds every app it matches.
    	if (alwaysList != null && commonList != null) {
    		for (ApplicationConfigItem always : alwaysList) {
    			for (ApplicationConfigItem item : allList) {
    				// Set inside the inner loop, so it only becomes true when allList is non-empty
    				// and a saved entry is named 任务.
    				if (always.getName().equals("任务")) {
    					flag = true;
    				}
    				if (!always.getApp_id().equals("") && always.getApp_id().equals(item.getApp_id())) {
    					commonList.add(item);
    					continue;
    				}
    				if (!always.getApp_url().equals("") && always.getApp_url().equals(item.getApp_url())) {
    					commonList.add(item);
    					continue;
    				}
    				if (!always.getName().equals("") && always.getName().equals(item.getName())){
    					commonList.add(item);
    					continue;
    				}
    			}
    		}
    	}
    	// Ensures a 任务 tile exists in 常用 when no saved always entry named 任务 was seen, adding a
    	// new item that carries only the name.
    	if (!flag) {
    		ApplicationConfigItem itemTask = new ApplicationConfigItem("任务");
    		commonList.add(itemTask);
    	}
    	
    	
    	//分组
    	for (ApplicationConfigItem item : allList) {
    		String appBelongFolder = AppConstants.appBelongFolderMap.get(item.getName());
    		// A non-empty catalog takes priority. The item goes to the group of that name, or is
    		// dropped if the map has no such group.
    		if (!item.getCatalog().equals("")) {
    			ArrayList<ApplicationConfigItem> list = appMap.get(item.getCatalog());
    			if (list != null) {
    				list.add(item);
    			}
            } else if (appBelongFolder != null && item.getApp_id().equals("")) {
		    	if (appBelongFolder.equals("工作协同")) {
		    		ArrayList<ApplicationConfigItem> list = appMap.get("工作协同");
		    		if (list != null) {
		    			list.add(item);
		    		}
		        } else if (appBelongFolder.equals("销售管理")) {
		        	ArrayList<ApplicationConfigItem> list = appMap.get("销售管理");
		        	if (list != null) {
		        		list.add(item);
		        	}
		        } else if (appBelongFolder.equals("办公流程")) {
		        	ArrayList<ApplicationConfigItem> list = appMap.get("办公流程");
		        	if (list != null) {
		        		list.add(item);
		        	}
		        }
    		} else { 
    			ArrayList<ApplicationConfigItem> list = appMap.get("自建应用");
	    		if (list != null) {
	    			list.add(item);
	    		}
		    } 
		}
    	return appMap;
    }
	
	/**
	 * Rebuilds a saved order against the live app list. Each leaf is replaced by the allAppList
	 * item that matchApp accepts, so current data replaces stored copies. For example, saved [A,
	 * Folder{B, X}] with X gone gives [A', Folder{B'}].
	 */
	private static ArrayList<ApplicationConfigItem> resolveAppOrder(ArrayList<ApplicationConfigItem> source,
			ArrayList<ApplicationConfigItem> allAppList) {
		ArrayList<ApplicationConfigItem> result = new ArrayList<ApplicationConfigItem>();
		for (ApplicationConfigItem item : source) {
			if(item == null){
				continue;
			}
			ApplicationConfigItem matchedItem = null;
			// Folders are resolved recursively and kept only if at least one child survives. The
			// folder object is reused and its child list replaced in place.
			if (item.isFolder()) {
				ArrayList<ApplicationConfigItem> matchedFolderApps = resolveAppOrder(item.getFolder_apps(), allAppList);
				if(!matchedFolderApps.isEmpty()){
					item.setFolder_apps(matchedFolderApps);
					matchedItem = item;
				}
			} else {
				for (ApplicationConfigItem allItem : allAppList) {
					matchedItem = matchApp(item, allItem);
					if(matchedItem != null){
						break;
					}
				}
			}
			if(matchedItem != null){
				result.add(matchedItem);
			}
		}
		return result;
	}
    
    /**
     * Adds every app from allItems that the order does not already contain, checking top-level
     * items and one level of folder children. Because order grows during the loop, a folder
     * created for one app can receive later apps.
     */
    private static void placeUngroupedApps(ArrayList<ApplicationConfigItem> order, ArrayList<ApplicationConfigItem> allItems){
    	for (ApplicationConfigItem allItem : allItems) {
    		boolean existed = false;
			for (ApplicationConfigItem orderItem : order) {
				if(orderItem.isFolder()){
					for (ApplicationConfigItem orderSubItem : orderItem.getFolder_apps()) {
						ApplicationConfigItem matchedItem = matchApp(orderSubItem, allItem);
						if(matchedItem != null){
							existed = true;
							break;
						}
					}
				}else{
					ApplicationConfigItem matchedItem = matchApp(orderItem, allItem);
					if(matchedItem != null){
						existed = true;
						break;
					}
				}
			}
			if(!existed){
				// The grouping name is the app's own name when it has a url, otherwise its
				// config_init name. With neither, the app is appended at the top level.
				String groupName = "";
				if(!allItem.getApp_url().equals("")){
					groupName = allItem.getName();
				}else if(allItem.getConfig_init() != null){
					groupName = allItem.getConfig_init().getName();
				}
				if (groupName.equals("")) {
					order.add(allItem);
					continue;
				}
				// getAppBelongFolder from the asset layout chooses the folder. With no folder the
				// app goes to the top level; otherwise it joins the first folder of that name, or
				// a new folder with a random id is appended.
				String appBelongFolder = AppSettings.loadAppOrderConfig().getAppBelongFolder(groupName);
				if(appBelongFolder == null){
					order.add(allItem);
				}else{
					boolean grouped = false;
					for (ApplicationConfigItem orderItem : order) {
						if(orderItem.isFolder() && orderItem.getName().equals(appBelongFolder)){
							orderItem.getFolder_apps().add(allItem);
							grouped = true;
							break;
						}
					}
					if(!grouped){
						ApplicationConfigItem folderApp = new ApplicationConfigItem();
						folderApp.setName(appBelongFolder);
						folderApp.setFolder_apps(new ArrayList<ApplicationConfigItem>());
						folderApp.getFolder_apps().add(allItem);
						folderApp.setFolder_id(CommonUtils.randomLowerAlphanumeric(10));
						order.add(folderApp);
					}
				}
			}
    	}
    }
    
    /**
     * Returns allApp when it matches orderApp, else null. When both types are "3" or both are "6",
     * the app ids must be equal and non-empty. When both are "1", the url and module must both
     * match. Any other pairing, including mixed types, compares names. For example, type "3" with
     * an empty app id never matches.
     */
    public static ApplicationConfigItem matchApp(ApplicationConfigItem orderApp, ApplicationConfigItem allApp) {
		if ((orderApp.getType().equals("3") && allApp.getType().equals("3")
				|| orderApp.getType().equals("6") && allApp.getType().equals("6"))) {
			if (orderApp.getApp_id().equals("") || !orderApp.getApp_id().equals(allApp.getApp_id())) {
				return null;
			}
		} else if (orderApp.getType().equals("1") && allApp.getType().equals("1")) {
			if (!orderApp.getApp_url().equals(allApp.getApp_url()) || !orderApp.getModule().equals(allApp.getModule())) {
				return null;
			}
		} else if (!orderApp.getName().equals(allApp.getName())) {
			return null;
		}
    	return allApp;
    }
    
    /**
     * Wraps the list in LocalApplicationOrder, the same shape that getNewAlwaysAppList parses
     * back.
     */
    public static void saveNewAlwaysAppList(ArrayList<ApplicationConfigItem> list) {
        LocalApplicationOrder order = new LocalApplicationOrder();
        order.setData(list);
        AppSettings.putUserScopedString(applicationNewAlwaysKey, JSON.toJSONString(order));
    }
    
    public static void setNewAlwaysAppId(String app_id) {
    	AppSettings.putUserScopedString(applicationNewAlwaysIdKey,app_id);
    }
    
    /**
     * Returns "" when nothing is stored, never null.
     */
    public static String getNewAlwaysAppId() {
    	String app_ids = AppSettings.getUserScopedString(applicationNewAlwaysIdKey);
    	if (TextUtils.isEmpty(app_ids)) {
    		app_ids = "";
		}
    	return app_ids;
    }
    
    public static void setStarId(String id) {
    	AppSettings.putUserScopedString(keyStarId, id);
    }
    
    /**
     * Returns "" when no star id is stored.
     */
    public static String getStarId() {
    	String starId = AppSettings.getUserScopedString(keyStarId);
    	if (TextUtils.isEmpty(starId)) {
    		starId = "";
		}
    	return starId;
    }
    
    /**
     * Stored as a bare JSON array, unlike the wrapped always list, and read back with
     * JSON.parseArray in getNewAlwaysWebApps.
     */
    public static void saveNewAlwaysWebApps(ArrayList<ApplicationConfigItem> list) {
    	AppSettings.putUserScopedString(applicationNewAlwaysWebIdKey,JSON.toJSONString(list));
    }
    
    /**
     * A null or empty list also sets the not-need-default marker, so a list the user emptied is
     * not refilled with defaults. The list is then stored in either case.
     */
    public static void saveStartApps(ArrayList<BotAction> list) {
    	if(list == null || list.isEmpty()){
    		markStartAppsNotNeedDefault();
    	}
    	AppSettings.putUserScopedString(keyStartApp,JSON.toJSONString(list));
    }
    
    /**
     * Parses the array written by saveStartApps; a parse exception returns null instead of
     * propagating.
     */
    public static ArrayList<BotAction> getStartApps() {
    	String json = AppSettings.getUserScopedString(keyStartApp);
    	if(json != null){
    		try{
    		    return (ArrayList<BotAction>) JSON.parseArray(json, BotAction.class);
    		}catch(Exception x){
    			return null;
    		}
    	}else{
    		return null;
    	}
    }
    
    public static void markStartAppsNotNeedDefault(){
    	AppSettings.putUserScopedString(keyStartAppNotNeedDefault,"1");
    }
    
    /**
     * True unless the marker is exactly "1". No method here clears the marker except
     * clearUserScopedPrefs, which wipes the whole file.
     */
    public static boolean needDefaultStartApps(){
    	String marker = AppSettings.getUserScopedString(keyStartAppNotNeedDefault);
    	return TextUtils.isEmpty(marker) || !marker.equals("1");
    }
    
    /**
     * Any parse exception yields null, the same as getStartApps.
     */
    public static ArrayList<ApplicationConfigItem> getNewAlwaysWebApps() {
    	String json = AppSettings.getUserScopedString(applicationNewAlwaysWebIdKey);
    	if(json != null){
    		try{
    		    return (ArrayList<ApplicationConfigItem>) JSON.parseArray(json, ApplicationConfigItem.class);
    		}catch(Exception x){
    			return null;
    		}
    	}else{
    		return null;
    	}
    }
    
    /**
     * Uses the same wrapped shape and key that getAppOrderList parses.
     */
    public static void saveAppOrder(ArrayList<ApplicationConfigItem> list) {
    	LocalApplicationOrder order = new LocalApplicationOrder();
    	order.setData(list);
    	AppSettings.putUserScopedString(applicationOrderKey, JSON.toJSONString(order));
    }
    
    /**
     * Stores the config in the user-scoped file that getApplicationConfig reads.
     */
    public static void saveApplicationConfig(ApplicationConfigContent config) {
    	AppSettings.putUserScopedString(applicationConfigKey, JSON.toJSONString(config));
    }

	/**
	 * Without any configured shortcuts, returns a fixed list: 8 items when ChatDataManager reports
	 * the user in CRM, 6 otherwise. With a configured list, copies it, leaving out null entries
	 * and entries named 发消息.
	 */
	public static ArrayList<ApplicationConfigItem> getShortcutApps() {
		ArrayList<ApplicationConfigItem> shortcutList = new ArrayList<ApplicationConfigItem>();
		ArrayList<ApplicationConfigItem> apps = null;

		ApplicationConfigContent appConfigValue = ChatDataManager.getInstance().getApplicationConfig();
		if (appConfigValue == null || appConfigValue.getData() == null || appConfigValue.getData().getShortcut_list() == null || appConfigValue.getData().getShortcut_list().isEmpty()) {
			UserProfile user = UserSession.getCurrentUser();
			if (ChatDataManager.getInstance().isUserInCrm(user.getId())) {
				shortcutList.add(new ApplicationConfigItem("新客户"));
				shortcutList.add(new ApplicationConfigItem("签到"));
				shortcutList.add(new ApplicationConfigItem("新任务"));
				shortcutList.add(new ApplicationConfigItem("新工作记录"));
				shortcutList.add(new ApplicationConfigItem("新销售机会"));
				shortcutList.add(new ApplicationConfigItem("新公告"));
				shortcutList.add(new ApplicationConfigItem("新申请"));
				shortcutList.add(new ApplicationConfigItem("打考勤"));
			} else {
				shortcutList.add(new ApplicationConfigItem("新任务"));
				shortcutList.add(new ApplicationConfigItem("新工作记录"));
				shortcutList.add(new ApplicationConfigItem("签到"));
				shortcutList.add(new ApplicationConfigItem("新公告"));
				shortcutList.add(new ApplicationConfigItem("新申请"));
				shortcutList.add(new ApplicationConfigItem("打考勤"));
			}
		} else { 
			apps = new ArrayList<ApplicationConfigItem>();
			apps.addAll(appConfigValue.getData().getShortcut_list());
			
			if (apps != null) {
				for (ApplicationConfigItem item : apps) {
					if (item != null && !item.getName().equals("发消息")) {
						shortcutList.add(item);   
					}
				}
		    }
		}

		return shortcutList;
	}
	
    public static void setFlowBallLocation(String location) {
    	AppSettings.putUserScopedString(flowBallLocationKey,location);
    }
    
    /**
     * Splits the stored value on "-", so "120-340" gives {"120", "340"}. Returns null when nothing
     * is stored.
     */
    public static String[] getFlowBallLocation() {
    	String location = AppSettings.getUserScopedString(flowBallLocationKey);
    	if (TextUtils.isEmpty(location)) {
    		return null;
		}
    	return location.split("-");
    }
    
    public static void setFlowDevUrl(String location) {
    	AppSettings.putUserScopedString(flowDevUrlKey,location);
    }
    
    /**
     * Returns the ServerConfig setting (FLOW_DEV_URL), else "", when nothing is stored.
     */
    public static String getFlowDevUrl() {
    	// A stored empty value counts as unset, so the ServerConfig value is used.
    	String url = AppSettings.getUserScopedString(flowDevUrlKey);
    	if (TextUtils.isEmpty(url)) {
    		return com.smart.net.ServerConfig.get(com.smart.net.ServerConfig.FLOW_DEV_URL, "");
		}
    	return url;
    }
    
    
}
