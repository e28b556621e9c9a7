/*
 * Shows on/off switches for the current user's habits: calendar sync, the contact expire number,
 * child tasks, the floating phone call, the main-page work record and the speakerphone. Tapping a
 * row flips the stored value and sets the enable or disable image to match. Calendar sync is
 * stored in CalendarSync and drawn by refreshSyncCalendarSwitch. The other five are stored per
 * user in AppSettings and redrawn together by restoreConnection, which runs on user change and on
 * system chat messages, so initViews must bind every image before restoreConnection runs.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CalendarSync;
import com.smart.content.GroupChatContent;
import com.smart.service.ChatDataManager;

public class SettingUserHabitActivity extends GroupsBaseActivity {

    private RelativeLayout syncCalendarRoot;
    private ImageView syncCalendarImg;

    private RelativeLayout contactAvatarNumberRoot;
    private ImageView contactAvatarNumberImg;

    private RelativeLayout showChildTaskRoot;
    private ImageView showChildTaskImg;

    private RelativeLayout floatPhoneCallRoot;
    private ImageView floatPhoneCallImg;

    private RelativeLayout showWorkRecordRoot;
    private ImageView showWorkRecordImg;

    private RelativeLayout speakerPhoneRoot;
    private ImageView showSpeakerPhoneImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_habit);

        // Binds views and listeners. Only the calendar image gets its state here; the other images
        // get theirs from restoreConnection.
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.groups_titlebar_left_text);
        title.setText("使用习惯");

        findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingUserHabitActivity.this.finish();
            }
        });

        syncCalendarRoot = (RelativeLayout) findViewById(R.id.setting_sync_calendar_root);
        syncCalendarImg = (ImageView) findViewById(R.id.setting_sync_calendar_enable_img);
        syncCalendarRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current state from CalendarSync and writes its inverse with this
                // activity as context. It then redraws from CalendarSync instead of the local
                // value, so the image shows what CalendarSync reports after the change.
                boolean isEnabled = !CalendarSync.getInstance().isSyncEnabled();
                CalendarSync.getInstance().setSyncEnabled(SettingUserHabitActivity.this, isEnabled);
                refreshSyncCalendarSwitch();
            }
        });
        refreshSyncCalendarSwitch();

        contactAvatarNumberRoot = (RelativeLayout) findViewById(R.id.setting_contact_avatar_number_root);
        contactAvatarNumberRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the toggle pattern for the AppSettings rows: read the user's stored
                // flag, store its inverse, then set the image from the new value.
                boolean enable = !AppSettings.isShowContactExpireNum(currentUser.getId());
                AppSettings.setShowContactExpireNum(currentUser.getId(), enable);
                if (enable) {
                    contactAvatarNumberImg.setImageResource(R.drawable.android_button_enable);
                } else {
                    contactAvatarNumberImg.setImageResource(R.drawable.android_button_disable);
                }
            }
        });
        // This field is assigned after the listener is attached, but the listener reads it only on
        // click, and by then it is set.
        contactAvatarNumberImg = (ImageView) findViewById(R.id.setting_contact_avatar_number_enable_img);

        showChildTaskRoot = (RelativeLayout) findViewById(R.id.setting_show_child_task_root);
        showChildTaskImg = (ImageView) findViewById(R.id.setting_show_child_task_img);
        showChildTaskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = !AppSettings.isShowChildTask(currentUser.getId());
                AppSettings.setShowChildTask(currentUser.getId(), enable);

                if (enable) {
                    showChildTaskImg.setImageResource(R.drawable.android_button_enable);
                } else {
                    showChildTaskImg.setImageResource(R.drawable.android_button_disable);
                }

                // Raises a shared flag so that code reading AppConstants.jobsNeedReload can tell
                // this setting changed.
                AppConstants.jobsNeedReload = true;
            }
        });

        floatPhoneCallRoot = (RelativeLayout) findViewById(R.id.setting_float_phone_call_root);
        floatPhoneCallRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = !AppSettings.isShowFloatPhoneCall(currentUser.getId());
                AppSettings.setShowFloatPhoneCall(currentUser.getId(), enable);

                if (enable) {
                    floatPhoneCallImg.setImageResource(R.drawable.android_button_enable);
                } else {
                   floatPhoneCallImg.setImageResource(R.drawable.android_button_disable);
                }
            }
        });
        // The floating phone-call row is visible only when ChatDataManager reports the user in
        // CRM; its stored flag is still kept and redrawn when the row is hidden.
        if (ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
            floatPhoneCallRoot.setVisibility(View.VISIBLE);
        } else {
            floatPhoneCallRoot.setVisibility(View.GONE);
        }
        floatPhoneCallImg = (ImageView) findViewById(R.id.setting_float_phone_call_enable_img);

        showWorkRecordRoot = (RelativeLayout) findViewById(R.id.setting_show_work_record_root);
        showWorkRecordImg = (ImageView) findViewById(R.id.setting_show_work_record_img);
        showWorkRecordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = !AppSettings.isShowMainPageWorkRecord(currentUser.getId());
                AppSettings.setShowMainPageWorkRecord(currentUser.getId(), enable);

                if (enable) {
                    showWorkRecordImg.setImageResource(R.drawable.android_button_enable);
                } else {
                    showWorkRecordImg.setImageResource(R.drawable.android_button_disable);
                }
            }
        });

        speakerPhoneRoot = (RelativeLayout) findViewById(R.id.setSpeakerphone_root);
        showSpeakerPhoneImg = (ImageView) findViewById(R.id.setting_show_speaker_phone_img);
        speakerPhoneRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The speakerphone setting is a user-scoped string in which empty counts as off. A
                // tap while it is empty stores "earphone" and shows enable; any other value is
                // cleared to empty and shows disable.
                boolean onOff = AppSettings.getUserScopedString(AppSettings.speakerphoneOnOffKey).equals("")
                        ? true
                        : false;

                if (onOff) {
                    AppSettings.putUserScopedString(AppSettings.speakerphoneOnOffKey, "earphone");
                    showSpeakerPhoneImg.setImageResource(R.drawable.android_button_enable);
                } else {
                    AppSettings.putUserScopedString(AppSettings.speakerphoneOnOffKey, "");
                    showSpeakerPhoneImg.setImageResource(R.drawable.android_button_disable);
                }
            }
        });
    }

    /**
     * Draws the calendar image from CalendarSync's current state; restoreConnection does not
     * handle this switch.
     */
    private void refreshSyncCalendarSwitch() {
        if (CalendarSync.getInstance().isSyncEnabled()) {
            syncCalendarImg.setImageResource(R.drawable.android_button_enable);
        } else {
            syncCalendarImg.setImageResource(R.drawable.android_button_disable);
        }
    }

    @Override
    public boolean onCustomEvent(Object obj) {
        // Only a GroupChatContent whose type is "system" redraws the switches. Every other event
        // goes straight to the base class, and the base result is returned in all cases.
        if (obj instanceof GroupChatContent) {
            GroupChatContent groupChatContent = (GroupChatContent) obj;
            if (groupChatContent == null || !groupChatContent.getType().equals("system")) {
                return super.onCustomEvent(obj);
            }
            // 收到系统消息时刷新各开关状态
            restoreConnection();
        }
        return super.onCustomEvent(obj);
    }

    @Override
    public void onUserChanged(boolean fake) {
        // The switch states are stored per user, so a user change redraws them from the new user's
        // values.
        restoreConnection();
    }

    /**
     * Sets each of the five AppSettings images from its stored value without changing any setting.
     * Because it uses all five image fields, initViews must have run first.
     */
    public void restoreConnection() {
        if (AppSettings.isShowContactExpireNum(currentUser.getId())) {
            contactAvatarNumberImg.setImageResource(R.drawable.android_button_enable);
        } else {
            contactAvatarNumberImg.setImageResource(R.drawable.android_button_disable);
        }

        if (AppSettings.isShowChildTask(currentUser.getId())) {
            showChildTaskImg.setImageResource(R.drawable.android_button_enable);
        } else {
            showChildTaskImg.setImageResource(R.drawable.android_button_disable);
        }

        if (AppSettings.isShowFloatPhoneCall(currentUser.getId())) {
            floatPhoneCallImg.setImageResource(R.drawable.android_button_enable);
        } else {
            floatPhoneCallImg.setImageResource(R.drawable.android_button_disable);
        }

        if (AppSettings.isShowMainPageWorkRecord(currentUser.getId())) {
            showWorkRecordImg.setImageResource(R.drawable.android_button_enable);
        } else {
            showWorkRecordImg.setImageResource(R.drawable.android_button_disable);
        }

        // Follows the same rule as the speakerphone toggle: an empty stored string shows disable,
        // and any other value shows enable.
        if (AppSettings.getUserScopedString(AppSettings.speakerphoneOnOffKey).equals("")) {
            showSpeakerPhoneImg.setImageResource(R.drawable.android_button_disable);
        } else {
            showSpeakerPhoneImg.setImageResource(R.drawable.android_button_enable);
        }
    }
}
