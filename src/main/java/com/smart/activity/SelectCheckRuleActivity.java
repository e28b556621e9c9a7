/*
 * Shows the company's attendance rules fetched from the server, up to three attendance-admin
 * slots, and the list of users excluded from attendance. onCreate builds the views and starts
 * LoadRuleTask, which fetches the rule list in the background. On success the task stores the
 * result in ruleListContent and checkinSettings, which RuleAdapter and refreshAdminViews both
 * read. Edits to admins (added from a chooser result, removed through a confirm dialog) and to the
 * excluded users change ruleListContent's data in place. That data is then sent with
 * CheckinSettingTask, and the config the server returns is stored on the session user. Results
 * from the screens this one starts come back through onActivityResult and are told apart by
 * request and result code.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.base.DialogUtils2;
import com.smart.base.CheckinSettingTask;
import com.smart.base.UserSession;
import com.smart.base.ActivityNavigator;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CheckinSettingContent.DutyContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.SelectCheckRuleListContent;
import com.smart.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Implements OnClickListener itself for the add and delete admin slots, which initViews registers
 * with this.
 */
public class SelectCheckRuleActivity extends GroupsBaseActivity implements OnClickListener {
    /**
     * The four id arrays are parallel: index i in each names a view of admin slot i, matching the
     * three-element view arrays and the loops fixed at three.
     */
    private static final int[] rootIds = {R.id.organization_manager_root_1, R.id.organization_manager_root_2,
            R.id.organization_manager_root_3};
    private static final int[] nameIds = {R.id.organization_manager_name_1, R.id.organization_manager_name_2,
            R.id.organization_manager_name_3};
    private static final int[] avatarIds = {R.id.organization_manager_avatar_1, R.id.organization_manager_avatar_2,
            R.id.organization_manager_avatar_3};
    private static final int[] deleteIconIds = {R.id.organization_manager_delete_icon_1, R.id.organization_manager_delete_icon_2,
            R.id.organization_manager_delete_icon_3};
    /**
     * Display options passed to ImageLoader for every admin avatar.
     */
    public ImageCache displayOptions = new ImageCache();
    private RuleAdapter adapter;
    private LinearLayout titlebarLeftBtn;
    private TextView titlebarLeftText;
    private LinearLayout titlebarRightBtn;
    /**
     * Stays null until LoadRuleTask succeeds; the click handlers and result handling that read
     * getData() rely on the load having finished.
     */
    private SelectCheckRuleListContent ruleListContent;
    /**
     * Backing list of RuleAdapter; it is rebound to ruleListContent.getData().getAtd_configs()
     * each time that data is replaced.
     */
    private ArrayList<CheckinSettingContent> checkinSettings;
    private LinearLayout showRoot;
    private TextView noCheckPeopleText;
    private RelativeLayout addRoot;
    private RelativeLayout delRoot;
    private LoadingView loadingView;
    private ListView ruleList;
    /**
     * Views of the three admin slots, filled in initViews from the id arrays above.
     */
    private ImageView[] avatarDeleteIcons = new ImageView[3];
    private RelativeLayout[] itemRoots = new RelativeLayout[3];
    private TextView[] nameViews = new TextView[3];
    private CircleAvatar[] avatars = new CircleAvatar[3];
    /**
     * Set in loadRules only when the current user has company info.
     */
    private CheckinSettingContent checkinSetting = null;
    private UserProfile userProfile;

    @Override
    public void onUserChanged(boolean isLocal) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_check_rule);

        // Must be set before loadRules, which reads the user's company info.
        userProfile = UserSession.getCurrentUser();
        // init ui
        initViews();
        // load content
        loadRules();
        // ruleListContent is still null here, since onPostExecute runs on the main thread only
        // after onCreate returns; so only the adapter is notified and the list shows nothing.
        refreshRules();
    }

    /**
     * Redraws the admin slots only once rule data exists; the adapter is always notified so the
     * list follows checkinSettings.
     */
    private void refreshRules() {
        if (ruleListContent != null && ruleListContent.getData() != null) {
            refreshAdminViews();
        }
        adapter.notifyDataSetChanged();
    }

    private void loadRules() {
        // Copies the config only when company info is present; the rule list load starts either
        // way.
        if (userProfile.getCom_info() != null) {
            this.checkinSetting = (CheckinSettingContent) userProfile.getCom_info().getAtd_config().deepCopy();
        }
        new LoadRuleTask().execute();
    }

    private void initViews() {
        LinearLayout noCheckPeopleRoot = (LinearLayout) findViewById(R.id.not_need_check_root);
        noCheckPeopleText = (TextView) this.findViewById(R.id.not_need_check_people);
        // Resolves the currently excluded ids to users and opens the user picker with them
        // preselected; the picker's answer is handled in onActivityResult.
        noCheckPeopleRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
                if (ruleListContent.getData().getNo_atd_uids() != null) {
                    for (String id : ruleListContent.getData()
                            .getNo_atd_uids()) {
                        selectedUsers.add(ChatDataManager.getInstance().getGroupUser(id));
                    }
                }
                ActivityNavigator.startSelectGroupUserWithCaller(
                        SelectCheckRuleActivity.this, 24,
                        "", selectedUsers);
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        showRoot = (LinearLayout) findViewById(R.id.show_root);
        titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        // Title-bar back reports RESULT_OK whether or not anything was changed.
        titlebarLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titlebarLeftText.setText("考勤规则列表");
        ((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("新增");
        titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titlebarRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps before the rule list has loaded. Unlike a row tap in RuleAdapter,
                // it passes a null setting and position -1 to the setting screen, which marks a
                // new rule rather than an edit.
                if (ruleListContent == null) {
                    return;
                }
                ActivityNavigator.startSettingCheckIn(SelectCheckRuleActivity.this, null,
                        ruleListContent.getData(), -1);
            }
        });
        addRoot = (RelativeLayout) findViewById(R.id.organization_manager_add);
        addRoot.setOnClickListener(this);
        delRoot = (RelativeLayout) findViewById(R.id.organization_manager_del);
        delRoot.setOnClickListener(this);
        // Binds slot i's views from the matching entries of the id arrays.
        for (int i = 0; i < 3; i++) {
            itemRoots[i] = (RelativeLayout) findViewById(rootIds[i]);
            nameViews[i] = (TextView) findViewById(nameIds[i]);
            avatars[i] = (CircleAvatar) findViewById(avatarIds[i]);
            avatarDeleteIcons[i] = (ImageView) findViewById(deleteIconIds[i]);
        }
        ruleList = (ListView) findViewById(R.id.rule_list);
        adapter = new RuleAdapter();
        ruleList.setAdapter(adapter);
    }

    /**
     * Toggled by the delete slot. While true, tapping a resolved admin clears it and asks to
     * remove that admin instead of opening their profile.
     */
    boolean deleteMode = false;

    /**
     * Makes sure the admin id list is non-null, storing the new list back so later adds and
     * removes work on it, then fills slots in list order. Example: two admins give visible slots 0
     * and 1, slot 2 hidden, delete slot shown and add slot shown; with three admins the add slot
     * is hidden. Delete icons are hidden on every redraw, but deleteMode itself is not reset here.
     */
    private void refreshAdminViews() {
        ArrayList<String> admins = ruleListContent.getData().getAtd_admin_uids();
        if (admins == null) {
            admins = new ArrayList<String>();
            ruleListContent.getData().setAtd_admin_uids(admins);
        }
        for (int i = 0; i < 3; i++) {
            avatarDeleteIcons[i].setVisibility(View.GONE);
            // Slots past the end of the list are hidden, and the no-op listener replaces any
            // listener a previous redraw attached.
            if (i >= admins.size()) {
                itemRoots[i].setVisibility(View.GONE);
                itemRoots[i].setOnClickListener(new CommonUtils.NoOpClickListener());
            } else {
                // An id with no matching group user falls to the else branch below and is shown
                // with a placeholder name.
                final GroupUser user = ChatDataManager.getInstance().getGroupUser(admins.get(i));
                itemRoots[i].setVisibility(View.VISIBLE);
                if (user != null) {
                    itemRoots[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the mode before the dialog means the next tap opens a
                            // profile again unless delete is toggled back on.
                            if (deleteMode) {
                                deleteMode = false;
                                confirmRemoveAdmin(user, null);
                            } else {
                                ActivityNavigator.startUserInfo(SelectCheckRuleActivity.this, user);
                            }
                        }
                    });
                    nameViews[i].setText(user.getNickname());
                    ImageLoader.getInstance().displayImage(user.getAvatar(), avatars[i],
                            DefaultBitmaps.getTransparent(), displayOptions);
                } else {
                    // A slot for an unresolved id can only be removed by its raw uid; outside
                    // delete mode a tap does nothing, and here deleteMode is not cleared.
                    final String uid = admins.get(i);
                    nameViews[i].setText("已删除用户");
                    itemRoots[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteMode) {
                                confirmRemoveAdmin(null, uid);
                            }
                        }
                    });
                }
            }
        }
        // The delete slot needs at least one admin; the add slot shows only while fewer than three
        // exist, matching the three slots.
        if (admins.size() >= 1) {
            delRoot.setVisibility(View.VISIBLE);
        } else {
            delRoot.setVisibility(View.GONE);
        }

        if (admins.size() < 3) {
            addRoot.setVisibility(View.VISIBLE);
        } else {
            addRoot.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.organization_manager_add:
                // Already-chosen admins are passed to the chooser as fixed users; ids with no
                // matching group user are left out.
                ArrayList<Parcelable> fixUsers = new ArrayList<Parcelable>();
                if (ruleListContent != null && ruleListContent.getData() != null && ruleListContent.getData().getAtd_admin_uids() != null && ruleListContent.getData()
                        .getAtd_admin_uids().size() != 0) {
                    for (String uid : ruleListContent.getData().getAtd_admin_uids()) {
                        GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
                        if (user != null) {
                            fixUsers.add(user);
                        }
                    }
                }
                ActivityNavigator.startChooseOrganization(SelectCheckRuleActivity.this,
                        27, "", fixUsers);

                break;
            case R.id.organization_manager_del:
                // Switches delete mode and shows or hides all three delete icons, including those
                // in hidden slots, which stay invisible because their slot is GONE.
                if (deleteMode) {
                    deleteMode = false;
                    for (int j = 0; j < 3; j++) {
                        avatarDeleteIcons[j].setVisibility(View.GONE);
                    }
                } else {
                    deleteMode = true;

                    for (int j = 0; j < 3; j++) {
                        avatarDeleteIcons[j].setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * One of user and userId is non-null: the user's own id is used when present, otherwise the
     * raw uid of an unresolved entry. On confirm the id is removed from the list in place
     * (ArrayList.remove(Object) drops the first equal entry), the slots are redrawn and the whole
     * data is sent by restoreConnection. Cancel changes nothing.
     */
    private void confirmRemoveAdmin(final GroupUser user, final String userId) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "")
                .setMessage(user != null ? "确定移除\"" + user.getNickname() + "\"考勤管理员权限?" : "确定移除\"已删除用户\"考勤管理员权限?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user != null) {
                            ruleListContent.getData().getAtd_admin_uids().remove(user.getUser_id());
                        } else {
                            ruleListContent.getData().getAtd_admin_uids().remove(userId);
                        }
                        refreshAdminViews();
                        restoreConnection();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This result code is handled whatever the request code. Chosen users are appended after
        // the existing admin ids, and refreshAdminViews shows only the first three of them.
        if (resultCode == 66) {
            ArrayList<GroupUser> checkMangers = data.getParcelableArrayListExtra("INTENT_CHECK_MANAGER_KEY");

            if (ruleListContent.getData().getAtd_admin_uids() == null) {
                ruleListContent.getData().setAtd_admin_uids(new ArrayList<String>());
            }
            for (GroupUser user : checkMangers) {
                ruleListContent.getData().getAtd_admin_uids().add(user.getUser_id());
            }

            refreshAdminViews();
            restoreConnection();
        } else if (requestCode == 78 && resultCode == 73) {
            data.getIntExtra("INTENT_CHECK_SELECT_POSITION_KEY", -1);
            SelectCheckRuleContent selectedCheckinSetting = (SelectCheckRuleContent) data.getSerializableExtra("INTENT_CHECK_SELECT_INFO_KEY");
            ruleListContent.setData(selectedCheckinSetting);
            checkinSettings = ruleListContent.getData().getAtd_configs();
            adapter.notifyDataSetChanged();
        } else if (requestCode == 36 && resultCode == 60) {
            ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            if (ruleListContent.getData().getNo_atd_uids() == null) {
                ruleListContent.getData().setNo_atd_uids(new ArrayList<String>());
            }
            ruleListContent.getData().getNo_atd_uids().clear();
            if (users != null) {
                final ArrayList<String> userIds = new ArrayList<String>();
                for (GroupUser user : users) {
                    userIds.add(user.getUser_id());
                }
                ruleListContent.getData().setNo_atd_uids(userIds);
                new CheckinSettingTask(SelectCheckRuleActivity.this, ruleListContent.getData(), new CheckinSettingTask.OnResultListener() {
                    @Override
                    public void onResult(boolean isOk, CheckinSettingContent checkinSetting) {
                        if (isOk) {
                            // Puts the chosen ids on the returned config before it becomes the
                            // session user's config and is persisted.
                            checkinSetting.setNo_atd_uids(userIds);
                            setNoCheckText(userIds);
                            UserSession.getCurrentUser().getCom_info().setAtd_config(checkinSetting);
                            UserSession.refreshSavedUser(SelectCheckRuleActivity.this);
                            CommonUtils.showToast("修改成功!", 10);
                            setResult(RESULT_OK);
                        } else {
                            CommonUtils.showToast("修改失败!", 10);
                        }
                    }
                }).executeOnExecutor(BaseRequest.executor);
            }
        }
    }

    /**
     * A null list leaves the current text untouched; otherwise the text shows user names joined
     * from the ids.
     */
    private void setNoCheckText(ArrayList<String> noCheckUids) {
        if (noCheckUids != null) {
            noCheckPeopleText.setText(CommonUtils.joinUserNamesFromIds(noCheckUids));
        }
    }

    /**
     * Sends ruleListContent's current data on BaseRequest.executor. On success it stores the
     * returned config on the session user, persists it and marks the result OK. On failure nothing
     * is shown, and the local edits stay in ruleListContent.
     */
    public void restoreConnection() {
        new CheckinSettingTask(SelectCheckRuleActivity.this, ruleListContent.getData(), new CheckinSettingTask.OnResultListener() {
            @Override
            public void onResult(boolean isOk, CheckinSettingContent checkinSetting) {
                if (isOk) {
                    CommonUtils.showToast("修改成功", 10);
                    UserSession.getCurrentUser().getCom_info().setAtd_config(checkinSetting);
                    SelectCheckRuleActivity.this.setResult(RESULT_OK);
                    UserSession.refreshSavedUser(SelectCheckRuleActivity.this);
                }
            }
        }).executeOnExecutor(BaseRequest.executor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key reports RESULT_OK before finishing, like the title-bar back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onPreExecute shows the loading view and hides the content. doInBackground fetches the rules
     * off the main thread into ruleListResult. onPostExecute, on the main thread, swaps in the
     * content only if the response passes the check and has a non-null config list; otherwise the
     * loading view stays and ruleListContent stays null.
     */
    private class LoadRuleTask extends AsyncTask {
        private SelectCheckRuleListContent ruleListResult;

        @Override
        protected Object doInBackground(Object[] params) {
            ruleListResult = ServerApi.getCompanyAtdRules();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (CommonUtils.checkResponseSuccess(ruleListResult, SelectCheckRuleActivity.this,
                    false)) {
                if (ruleListResult != null && ruleListResult.getData() != null &&
                        ruleListResult.getData().getAtd_configs() != null) {
                    loadingView.setVisibility(View.GONE);
                    showRoot.setVisibility(View.VISIBLE);
                    ruleListContent = ruleListResult;
                    checkinSettings = ruleListContent.getData().getAtd_configs();
                    refreshRules();
                    // Fills the excluded-users text from the freshly loaded ids.
                    setNoCheckText(ruleListContent.getData().getNo_atd_uids());
                }
            }

        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            showRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the rules in the activity's checkinSettings and reuses row views through a ViewHolder
     * kept in the view tag.
     */
    private class RuleAdapter extends BaseAdapter {
        class ViewHolder {
            RelativeLayout rootView;
            TextView nameView;
            TextView timeView;
            TextView matchView;
        }

        @Override
        public int getCount() {
            // Zero until the rules load, so the list can be notified before any data exists.
            return checkinSettings == null ? 0 : checkinSettings.size();
        }

        @Override
        public Object getItem(int position) {
            return checkinSettings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated and its subviews cached in a holder; a recycled row gets its
            // holder back from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(topActivity,
                        R.layout.select_check_rule_item, null);
                holder = new ViewHolder();
                holder.rootView = (RelativeLayout) convertView.findViewById(R.id.item_root);
                holder.nameView = (TextView) convertView.findViewById(R.id.rule_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.rule_time);
                holder.matchView = (TextView) convertView.findViewById(R.id.rule_match);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final CheckinSettingContent setting = (CheckinSettingContent) getItem(position);
            // An empty name shows blank, as does a null setting.
            if (setting != null && !setting.getAtd_name().equals("")) {
                holder.nameView.setText(setting.getAtd_name());
            } else {
                holder.nameView.setText("");
            }
            if (setting != null && setting.getDuty_list() != null) {
                holder.timeView.setText("考勤时段:" + formatDutyTimes(setting.getDuty_list()));
            } else {
                holder.timeView.setText("");
            }
            // Builds the scope text from group names followed by user names. Example: groups "A"
            // and users "B" give "适用范围:A、B"; with neither, the scope reads "全部". The "、" separator
            // is added only when the group text is longer than one character.
            StringBuilder builder = new StringBuilder();
            if (setting != null && setting.getAtd_gids() != null && !setting.getAtd_gids().isEmpty()) {
                builder.append(CommonUtils.joinGroupNamesByIds(setting.getAtd_gids()));
            }
            if (setting != null && setting.getAtd_uids() != null && !setting.getAtd_uids().isEmpty()) {
                if (builder.length() > 1) {
                    builder.append("、" + CommonUtils.joinUserNamesFromIds(setting.getAtd_uids()));
                } else {
                    builder.append(CommonUtils.joinUserNamesFromIds(setting.getAtd_uids()));
                }
            }
            if (builder.length() == 0) {
                holder.matchView.setText("适用范围:全部");
            } else {
                holder.matchView.setText("适用范围:" + builder.toString());
            }
            // The listener is rebuilt on each bind, so a recycled row opens the rule now shown at
            // that position and passes its index to the editor.
            holder.rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startSettingCheckIn(SelectCheckRuleActivity.this, setting,
                            ruleListContent.getData(), position);
                }
            });
            return convertView;
        }

        /**
         * Joins each duty's on and off times as "on-off", separated by "、". Example: 09:00:00 to
         * 12:00:00 and 13:30:00 to 18:00:00 give "09:00-12:00、13:30-18:00"; an empty list gives
         * "".
         */
        private String formatDutyTimes(ArrayList<DutyContent> list) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(formatTime(list.get(i).getOnduty_time()));
                sb.append("-");
                sb.append(formatTime(list.get(i).getOffduty_time()));
                if (i < list.size() - 1) {
                    sb.append("、");
                }
            }
            return sb.toString();
        }

        // keeps only hours and minutes of an "HH:mm:ss" time
        private String formatTime(String time) {
            // The time must contain at least one colon, or sp[1] does not exist; "08:30:00" and
            // "08:30" both give "08:30".
            String[] sp = time.split("[:]");
            return sp[0] + ":" + sp[1];
        }

    }
}
