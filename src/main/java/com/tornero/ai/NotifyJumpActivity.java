/*
 * Handles a tap on a notification. It reads a wrapped Intent from the INTENT_NOTIFY_JUMP_KEY extra
 * and keeps it only if it resolves to an activity in this app's package. It then clears the
 * notification category that matches the wrapped action and routes the user. With no signed-in
 * user it opens InitActivity bare. If InitActivity is on top it starts the wrapped intent
 * directly. Otherwise it opens InitActivity carrying the wrapped intent. If the intent names a
 * feed id and module it requests that feed, and the activity always finishes itself.
 */
package com.tornero.ai;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.smart.activity.ChatActivity;
import com.smart.activity.LockAppActivity;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.request.OptionalRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

public class NotifyJumpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent origin = this.getIntent();
        Intent extra = (Intent) origin.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY");
        // An intent that resolves to nothing or to another package is treated as absent, so the
        // activity simply finishes.
        if (extra != null && !isOwnActivity(extra)) {
            extra = null;
        }
        if (extra != null) {
            // This masks off both URI grant flags, so re-launching the intent passes on no URI
            // read or write grant.
            extra.setFlags(extra.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            // With the lock screen on top, the whole jump is dropped: no counts are cleared, no
            // navigation happens and no feed is requested.
            if (GroupsBaseActivity.topActivity != null
                    && GroupsBaseActivity.topActivity instanceof LockAppActivity
                    ) {
                this.finish();
                return;
            }

            // 锁定手机时，点击消息提醒不能解除密码

            String dest = extra.getAction();
            // A null action skips all clearing but still reaches the routing below.
            if (dest != null) {
                Log.v("TAG", dest);
                if (dest.equals(ChatActivity.ACTION_NOTIFY_AI_CHAT)
                        || dest.equals("action.notify.ai.smartcovertab.chatlist")) {
                    NotificationHelper.getInstance().clearChatMessages();
                } else if (dest.equals("action.notify.ai.jobdetail")) {
                    NotificationHelper.getInstance().clearTaskNotices();
                } else if (dest.equals("action.notify.ai.flowlist")
                        || dest.equals("action.notify.ai.application")) {
                    NotificationHelper.getInstance().clearApplyFeeds();
                    NotificationHelper.getInstance().clearApplyRequests();
                } else if (dest.equals("action.notify.ai.announcementlist")
                        || dest.equals("action.notify.ai.announcement")) {
                    NotificationHelper.getInstance().clearAnnouncements();
                } else if (dest.equals("action.notify.ai.customerdetail")) {
                    NotificationHelper.getInstance().clearCustomerFeeds();
                } else if (dest.equals("action.notify.ai.workrecord")) {
                    NotificationHelper.getInstance().clearWorkRecordFeeds();
                } else if (dest.equals("action.notify.ai.userlog")
                        || dest.equals("action.notify.ai.grouplog")) {
                    NotificationHelper.getInstance().clearDailyLogFeeds();
                } else if (dest.equals("action.notify.ai.saleOpportunity")) {
                    NotificationHelper.getInstance().clearSaleChanceFeeds();
                } else if (dest.equals("action.notify.ai.saleTarget")) {
                    NotificationHelper.getInstance().clearSaleTargetFeeds();
                } else if (dest.equals("action.notify.ai.projectDetail")) {
                    NotificationHelper.getInstance().clearProjectFeeds();
                } else if (dest.equals("action.notify.ai.exceltable")
                        || dest.equals("action.notify.ai.exceldetail")
                        || dest.equals("action.notify.ai.excelcreate")) {
                	 // Excel actions clear by the app id carried in the wrapped intent rather than
                	 // by a fixed category.
                	 String appId = extra.getStringExtra("INTENT_EXCEL_APP_ID");
                     NotificationHelper.getInstance().removeChatGroup(appId);
                }
            }

            // Without a current user the wrapped intent is not forwarded, so the tapped target is
            // lost and only InitActivity opens.
            if (UserSession.getCurrentUser() == null) {
                Intent main = new Intent(this, InitActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(main);
            } else {
            	if (CommonUtils.isInitActivityTop(this)) {
            		this.startActivity(extra);
            	} else {
                Intent main = new Intent(this, InitActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The wrapped intent rides inside the InitActivity launch under the same key this
                // activity read, marked with INTENT_ALARM_LAUNCH_KEY set to true.
                extra.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
                main.putExtra("INTENT_NOTIFY_JUMP_KEY", extra);
                this.startActivity(main);
            	}
            }
        }
        
        // This runs after routing on every branch except the lock-screen one, which has already
        // returned.
        if (extra != null) {
            String indentifyId = extra.getStringExtra("INTENT_INDETIFY_ID");
            String module = extra.getStringExtra("INTENT_FEED_MODULE_KEY");
            // Both the id and the module must be non-empty; if either is missing, no request is
            // made.
            if (!TextUtils.isEmpty(indentifyId) && !TextUtils.isEmpty(module)) {
            	requestFeed(indentifyId, module);
            }
        }

        this.finish();
    }

	private boolean isOwnActivity(Intent intent) {
		// resolveActivity yields null when no activity can handle the intent, and that case fails
		// the check.
		ComponentName target = intent.resolveActivity(getPackageManager());
		return target != null && getPackageName().equals(target.getPackageName());
	}

	/**
	 * Fires a feed request whose only visible effect is in onStart: removing the read mark for
	 * feedId. The completed result is ignored.
	 */
	private void requestFeed(final String feedId, final String module) {
		OptionalRequest request = new OptionalRequest(feedId, "", module);
		request.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				ChatDataManager.getInstance().removeReadMark(feedId);
			}
			
			@Override
			public void onComplete(BaseContent data) {
			}
		});
		request.execute2();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
