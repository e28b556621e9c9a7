/*
 * Holds the logged-in user as static state and keeps it in step with a JSON copy in private
 * SharedPreferences. setCurrentUser is the switching point: a null user clears app-wide state and
 * logs out, while a new user restores per-user task ids and activateSession saves the profile and
 * starts the messaging login. The profile mutators edit currentUser in place and then call
 * refreshSavedUser to rewrite the stored copy. restoreSession rebuilds currentUser from that copy.
 * getUserId, getToken, getCompanyId and similar getters return an empty string when no user is
 * set.
 */
package com.smart.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.IKanApplication;
import com.solmevia.utility.CryptoUtils;
import com.smart.activity.SmartCoverActivity;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.CrmModuleContent;
import com.smart.content.UserProfile;
import com.smart.custom.SuperToast;
import com.smart.net.ServerApi;
import com.smart.service.AlarmService;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;
import com.smart.widget.WidgetBaseProvider;

import java.util.ArrayList;

public class UserSession {
	private static final String PREFS_NAME = "current";
	private static final String USER_INFO_PREF_KEY = "USER_INFO_KEY";
	private static final String NO_MONEY_PREF_KEY = "NO_MONEY_KEY";
	private static UserProfile currentUser=null;
    /**
     * Only stored and returned by setPendingUser and getPendingUser; nothing here saves it or
     * moves it into currentUser.
     */
    private static UserProfile pendingUser=null;
    public static final String KEY_PREFIX = "examplesoft#";
	/**
	 * Needs currentUser and its company info to be non-null; setCurrentUser calls it only when
	 * company info exists. It points ChatDataManager at the user and company, then reloads the
	 * last group, customer and project used for task creation.
	 */
	public static void restoreLastTaskIds() {
		ChatDataManager.getInstance().switchAccount(
        		currentUser.getId(), 
        		currentUser.getCom_info().getId(), false);
		SmartCoverActivity.currentGroupId = AppSettings.getUserScopedString("LAST_CREATE_TASK_GROUPID");
		SmartCoverActivity.currentCustomerId =  AppSettings.getUserScopedString("LAST_CREATE_TASK_CUSTOMERID");
		SmartCoverActivity.currentProjectId =  AppSettings.getUserScopedString("LAST_CREATE_TASK_PROJECTID");
	}
	
	public static void setCurrentUser(UserProfile userProfile, boolean notLogin) {
		//相同账号不切换
		if(userProfile != currentUser) {
			 //clear previous state
			if(userProfile == null) {
				// currentUser is already null while clearSession and logout run, so anything they
				// read sees no user.
				currentUser = userProfile;
				clearSession();
				logout();
			}else {
				//切换账号
				currentUser = userProfile;
				if(currentUser.getCom_info() != null) {
					restoreLastTaskIds();
				}
				// notLogin becomes activateSession's startApp flag, which picks the AlarmService
				// instance instead of the application context for the messaging login.
				activateSession(notLogin);
			}
		}
	}
	
	/**
	 * Resets app-wide state left by the outgoing user: toasts, the chat account, notifications,
	 * the notify stamp, widgets, web cookies, the cover activity's pending ids and titles, and
	 * synced calendar events. The saved profile is not touched here; logout clears it.
	 */
	public static void clearSession() {
		SuperToast.cancelAll();
		ChatDataManager.getInstance().switchAccount(null, null, false);
        NotificationHelper.getInstance().clearAll();
        AppSettings.clearNotifyStamp();
        WidgetBaseProvider.sendRefreshBroadcast();
        CommonUtils.clearWebCookies();
        
        SmartCoverActivity.currentGroupId = null;
        SmartCoverActivity.currentProjectId = null;
        SmartCoverActivity.currentCustomerId = null;
        SmartCoverActivity.pendingTitle="";
        SmartCoverActivity.pendingSubtitle = "";
        CalendarSync.getInstance().clearEvents(IKanApplication.appContext);
	}
	
	public static UserProfile getCurrentUser() {   
		return currentUser;
	}
	
	public static String getThemeName() {   
        String theme = AppSettings.getUserString("THEME_KEY1");
        
        // A missing or empty stored theme falls back to a fixed default name.
        return  (theme == null || theme.equals("")) ? "\u65b0\u6625" : theme;
    }
    
    public static void setThemeName(String theme) {
        AppSettings.putUserString("THEME_KEY1", theme);
    }
	
	public static boolean isTestCompany() { 
        return (currentUser != null && currentUser.getIs_test_company().equals("1"));
    }
	
	public static final String getCacheKeyPrefix() {
		// User id "12" in company "7" gives "12_7_". With no company info the result is "12__",
		// and with no user it is "".
		return  currentUser != null ?  (currentUser.getId() + "_" + getCompanyId() + "_") : "";
	}
	
	public static boolean isTransEnabled() {
		// Transfer stays enabled unless company info and its ext config both exist and
		// disable_trans is "1". currentUser is read without a null check, so a user must be set.
		return currentUser.getCom_info() == null || 
				currentUser.getCom_info().getExt_config() == null || 
				!currentUser.getCom_info().getExt_config().getDisable_trans().equals("1");
	}
	
	public static String getCompanyId() {
		return  (currentUser != null && currentUser.getCom_info() != null) ? 
				currentUser.getCom_info().getId() : "";
	}
	
	public static String getJwt() {
		return  (currentUser != null && !currentUser.getJwt().equals("")) ? 
				currentUser.getJwt() : "";
	}
	
	public static String getUserId() {
		return  currentUser != null ? currentUser.getId() : "";
	}
	
	public static String getToken() {
		return  currentUser != null ? currentUser.getToken() : "";
	}
	
	public static String getCrmGroupId() {
		return  (currentUser != null && currentUser.getCom_info() != null &&
				currentUser.getCom_info().getModule_crm() != null) ? 
				currentUser.getCom_info().getModule_crm().getGroup_id() : "";
	}
	
	public static void setCrmModule(CrmModuleContent module) {
		if(currentUser != null && currentUser.getCom_info() != null) {
			currentUser.getCom_info().setModule_crm(module);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	public static void setPendingUser(UserProfile user) {
        pendingUser = user;
    }

    public static UserProfile getPendingUser() {
        return pendingUser;
    }
	
	/**
	 * Replaces any existing entries with one entry for this email, stores the checked state as "1"
	 * or "0", then persists the profile.
	 */
	public static void setEmailCheck(String email, boolean check) {
		if(currentUser != null) {
			if(currentUser.getEmails_check() == null){
				ArrayList<UserProfile.EmailCheck> emails_check = new ArrayList<UserProfile.EmailCheck>();
				currentUser.setEmails_check(emails_check);
			}
			//只保存一个
			currentUser.getEmails_check().clear();
			UserProfile.EmailCheck emailCheck = new UserProfile.EmailCheck();
			emailCheck.setEmail(email);
			if(check) {
				emailCheck.setChecked("1");
			}else {
				emailCheck.setChecked("0");
			}
			currentUser.getEmails_check().add(emailCheck);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	public static void incrementTomato() {
		if(currentUser != null) {
			// Both counters are parsed with a default of 0, raised by one and written back as
			// strings before the profile is persisted.
			int total = CommonUtils.parseIntOrDefault(currentUser.getTomato_total(), 0);
			total++;
			int today = CommonUtils.parseIntOrDefault(currentUser.getTomato_today(), 0);
			today++;
			currentUser.setTomato_today(today + "");
			currentUser.setTomato_total(total + "");
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	

	public static void removeEmailCheck(String email) {
		if(currentUser != null && currentUser.getEmails_check() != null) {
			// Only the first entry with a matching email is removed, and the loop breaks right
			// after changing the list.
			for (UserProfile.EmailCheck emailCheck : currentUser.getEmails_check()) {
				if(emailCheck.getEmail().equals(email)) {
					currentUser.getEmails_check().remove(emailCheck);
					UserSession.refreshSavedUser(IKanApplication.appContext);
					break;
				}
			}
		}
	}
	
	public static void setTuiguangLink(String link) {
		if(currentUser != null) {
			currentUser.setTuiguang_link(link);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	public static String getTuiguangLink() {
		return currentUser != null ? currentUser.getTuiguang_link() : "";
	}
	
	/**
	 * Like setEmailCheck, this keeps a single phone: the list is created if absent, emptied, and
	 * given this number.
	 */
	public static void setPhone(String phone) {
		if(currentUser != null) {
			if(currentUser.getPhones() == null){
				ArrayList<String> phones = new ArrayList<String>();
				currentUser.setPhones(phones);
			}
			//只保存一个
			currentUser.getPhones().clear();
			currentUser.getPhones().add(phone);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	public static void removePhone(String phone) {
		if(currentUser != null && currentUser.getPhones() != null) {
			for (String phoneFer : currentUser.getPhones()) {
				if(phoneFer.equals(phone)) {
					currentUser.getPhones().remove(phone);
					UserSession.refreshSavedUser(IKanApplication.appContext);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets RELOGIN_NEED_KEY to "0", empties the stored profile, clears the company new-message
	 * flag and logs out of YunTongXunManager.
	 */
	public static void logout() {
        AppSettings.putConfigString("RELOGIN_NEED_KEY", "0");
        UserSession.clearSavedUser(IKanApplication.appContext);
        //clear company new msg flag
        ChatDataManager.getInstance().setCompanyNewMsg((CompanyNewMsgContent)null);
        YunTongXunManager.getInstance().logout();
	}
	
	public static void activateSession(boolean startApp) {
        // Persists currentUser first; saveUser also assigns currentUser, here to the same object.
        UserSession.saveUser(currentUser, IKanApplication.appContext);
        
        AppSettings.clearSavedUserProfile();
        // A user without company info is switched into ChatDataManager by id alone, because
        // setCurrentUser runs restoreLastTaskIds only when company info exists.
        if(currentUser != null && currentUser.getCom_info() == null){
            ChatDataManager.getInstance().switchAccount(currentUser.getId(),null, startApp);
        }
        // currentUser.getId() is called without a null check, so a user must already be set.
        if(startApp){
        	  YunTongXunManager.getInstance().initAndLogin(currentUser.getId(), AlarmService.instance);	
        }else {
        	  YunTongXunManager.getInstance().initAndLogin(currentUser.getId(), IKanApplication.appContext);
        }
    }
	
	public static boolean restoreSession(Context context) {
		 // The returned flag stays false on every path. The AlarmService test in the call below is
		 // what reaches setCurrentUser.
		 boolean notLogin = false;
		 
		  if (!UserSession.hasSavedUser(context)) {
			  setCurrentUser(null, notLogin);
			  Log.d("appdev", "LoginFormDataBase null");
		 }else {
			 // An in-memory user is kept as is. The saved copy is loaded only when no user is set,
			 // and it is treated as a background start when the context is the AlarmService.
			 if (UserSession.getCurrentUser() == null) { 
				 Log.i("TcpClient", "LoginFormDataBase setuser");
				 setCurrentUser(UserSession.loadSavedUser(context), (context != null && (context instanceof  AlarmService)));
			 }
		}
		return notLogin;
	}
	
	public static void saveUser(UserProfile user, Context context) {
        // Sets the in-memory user as well as the stored copy. saveUser(null, ...) both clears
        // currentUser and stores an empty string, which hasSavedUser reads as no saved user.
        currentUser = user;
        //user ==null 时候要清空
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();;
        //save user info
        if(user == null){
            editor.putString(USER_INFO_PREF_KEY, "");
        }else {
        	editor.putString(USER_INFO_PREF_KEY, JSON.toJSONString(user, new CommonUtils.NonEmptyValueFilter()));
        }
        //save
        editor.commit();
    }
	
	public static UserProfile loadSavedUser(Context context) {
        UserProfile user = null;
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        //load user info
        String userInfo = setting.getString(USER_INFO_PREF_KEY, "");
        if(!userInfo.equals("")){
        	// A parsed profile with an empty id is discarded, so the result is null just as when
        	// nothing is stored.
        	user = ServerApi.parseContent(userInfo, UserProfile.class);
            if(user != null && user.getId().equals(""))
                user = null;
        }
        return user;
    }
	
	public static void clearSavedUser(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        //clear user info
        editor.putString(USER_INFO_PREF_KEY, "");
        //save
        editor.commit();
    }
	
	/**
	 * Only the empty string counts as absent; clearSavedUser and saveUser(null, ...) both write
	 * that value.
	 */
	public static boolean hasSavedUser(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        //load user info
        String userInfo = setting.getString(USER_INFO_PREF_KEY, "");
        if(userInfo.equals(""))
            return false;
        
        return true;
    }
	
	public static void clearQuitFlag(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        //clear quit flag
        editor.putBoolean("QUIT", false);
        //save
        editor.commit();
    }
	
	public static void refreshSavedUser(Context context) {
        UserProfile user = UserSession.getCurrentUser();
        // Users with an empty id are not saved, in line with loadSavedUser, which would discard
        // such a profile.
        if(user != null && !user.getId().equals(""))
            UserSession.saveUser(user, context);
    }
	
	public static String getNoMoneyKey() { 
        SharedPreferences setting = IKanApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return setting.getString(NO_MONEY_PREF_KEY, "");
	}
	
	public static void setNoMoneyKey(String value) {
        SharedPreferences setting = IKanApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        // The value is stored hashed with KEY_PREFIX in front, and getNoMoneyKey returns that
        // hash.
        editor.putString(NO_MONEY_PREF_KEY, CryptoUtils.hash(KEY_PREFIX + value));           
        editor.commit();
    }
	
	/**
	 * Writes the same empty string that getNoMoneyKey returns when nothing was ever stored.
	 */
	public static void clearNoMoneyKey() {
        SharedPreferences setting = IKanApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(NO_MONEY_PREF_KEY, "");           
        editor.commit();
    }

}
