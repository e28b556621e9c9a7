/*
 * Wraps the MobclickAgent analytics calls. The event id constants, grouped into task and customer
 * actions, each equal their own name and are passed as eventId to recordEvent. pauseAnalytics and
 * resumeAnalytics bracket the time a screen is visible.
 */
package com.solmevia.utility;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengEvents {

	// task
	public static final String CREATE_TASK = "CREATE_TASK";
	public static final String FINISH_TASK = "FINISH_TASK";
	public static final String SET_TASK_REPEAT = "SET_TASK_REPEAT";
	public static final String SET_TASK_LEVEL = "SET_TASK_LEVEL";
	public static final String TASK_APPRAISE = "TASK_APPRAISE";
	public static final String ADD_TASK_COMMENT = "ADD_TASK_COMMENT";
	public static final String CHANGE_TASK_OWNER = "CHANGE_TASK_OWNER";
	public static final String MINUTE_PLAN = "MINUTE_PLAN";
	
	// cus
	public static final String CARD_SCAN_SUCCESS = "CARD_SCAN_SUCCESS";
	public static final String CARD_SCAN_FAIL = "CARD_SCAN_FAIL";
	public static final String CREATE_CUSTOMER_SUCCESS = "CREATE_CUSTOMER_SUCCESS";
	public static final String CREATE_WORK_RECORD_SUCCESS = "CREATE_WORK_RECORD_SUCCESS";
	public static final String CREATE_CUSTOMER_COMPANY = "CREATE_CUSTOMER_COMPANY";
	public static final String SEND_WORK_RECORD_COMMENT = "SEND_WORK_RECORD_COMMENT";
	public static final String SEND_SALE_CHANCE_COMMENT = "SEND_SALE_CHANCE_COMMENT";
	public static final String SEND_SALE_TARGET_COMMENT = "SEND_SALE_TARGET_COMMENT";
	public static final String SEND_CUSTOMER_COMMENT    = "SEND_CUSTOMER_COMMENT";
	public static final String SEND_DAILY_LOG_COMMENT   = "SEND_DAILY_LOG_COMMENT";
	public static final String CHANGE_CUSTOMER_STATUS   = "CHANGE_CUSTOMER_STATUS";
	public static final String CREATE_SALE_TARGET       = "CREATE_SALE_TARGET";
	public static final String CREATE_SALE_OPPORTUNITY  = "CREATE_SALE_OPPORTUNITY";
	
	/**
	 * Call in pairs with resumeAnalytics from the same screen; the library measures usage time
	 * between the resume call and the pause call.
	 */
	public static void pauseAnalytics(Context context) {
		MobclickAgent.onPause(context);	  // 统计时长
	}

	public static void resumeAnalytics(Context context) {
		MobclickAgent.onResume(context); // 统计时长
	}

	/**
	 * Sends a counted event under eventId with no extra attributes.
	 */
	public static void recordEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}
	
}
