/*
 * Lists the groups in which the current user holds role "2" or a parent role; tapping a group
 * opens that group's appraisal. A button fetches the user's execution analysis on a background
 * executor and opens the appraise page with the result. When isCrmValid fails and the company has
 * no payment time or isProfessionalValid fails, a non-cancelable dialog blocks the page.
 * Organization managers are offered payment, and other users are offered their managers as
 * contacts. Every button in both dialogs finishes the activity. The adapter reads the activity's
 * groups list, which restoreConnection rebuilds in place and then signals.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserAnalysisContent;
import com.smart.custom.CircleAvatar;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 用户执行力页面
 *
 */
public class UserExecutionActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY = "action.notify.ai.user_execution";

    public static final String TAG = "UserExecutionActivity";

    /**
     * The adapter reads the enclosing activity's groups field directly and reports 0 items while
     * it is null.
     */
    public class GroupListAdapter extends BaseAdapter {

        public class ViewHolder {
            ImageView avatarView;
            TextView nameView;
        }


        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item IDs are the position plus one, so the first row has ID 1.
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.listarray_user_execution_item, null);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.group_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.group_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object object = getItem(position);
            // Items that are not GroupInfo leave the recycled row's previous content and listener
            // in place.
            if (object instanceof GroupInfoContent.GroupInfo) {
                final GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) object;
                holder.nameView.setText(group.getGroup_name());
                ImageLoader.getInstance().displayImage(group.getGroup_pic(),
                        holder.avatarView, DefaultBitmaps.getGroupDefaultHead(),
                        resourceHolder);

                // The click listener is set on every bind so that a recycled row opens the group
                // now shown at that position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startGroupAppraise(UserExecutionActivity.this,
                                group.getGroup_id());
                    }
                });
            }
            return convertView;
        }

    }

    private GroupListAdapter groupAdapter = null;
    private ArrayList<GroupInfoContent.GroupInfo> groups = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_execution);
        // initViews must run before restoreConnection, which calls notifyDataSetChanged on the
        // adapter that initViews creates.
        initViews();
        restoreConnection();
        // The paywall is shown only when isCrmValid fails and either the payment time is empty or
        // isProfessionalValid fails; managers and other users get different dialogs.
        if (!CommonUtils.isCrmValid()) {
            if (currentUser.getCom_info().getPayed_time().equals("") || !CommonUtils.isProfessionalValid()) {
                if (currentUser.isOrganizationManager()) {
                    showPaidDialogForOwner();
                } else {
                    showContactAdminDialog();
                }
            }
        }
    }

    private void showPaidDialogForOwner() {
        AlertDialog.Builder dialogBuilder = null;
        dialogBuilder = DialogUtils2.createTitledDialog(this, null);
        dialogBuilder.setMessage("执行力是付费应用，付费后立刻解锁使用");
        // Because the dialog cannot be cancelled, the back key cannot dismiss it, so the user must
        // pick a button, and every button finishes the page.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("现在付费",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserExecutionActivity.this.finish();
                        ActivityNavigator.startPayment(UserExecutionActivity.this, "");
                    }
                })
                .setNegativeButton("知道了",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserExecutionActivity.this.finish();
                            }
                        }).create().show();
    }

    private void showContactAdminDialog() {
        AlertDialog.Builder dialogBuilder = null;
        dialogBuilder = DialogUtils2.createTitledDialog(this, null);
        dialogBuilder.setMessage("执行力是付费应用，请联系您的企业管理员付费使用");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("联系管理员",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserExecutionActivity.this.finish();
                        // The manager list is copied, and the current user is removed and re-added
                        // so they appear exactly once, at the end. For example, managers [A] with
                        // current user B become [A, B]. Only managers found by ChatDataManager
                        // become contacts, and assignUsers is called only when more than one is
                        // found.
                        ArrayList<String> managers = new ArrayList<String>();
                        if (currentUser.getCom_info().getManagers() != null) {
                            managers.addAll(currentUser.getCom_info().getManagers());
                        }
                        if (managers != null) {
                            managers.remove(currentUser.getId());
                            managers.add(currentUser.getId());
                            if (managers.size() > 1) {
                                ArrayList<GroupInfoContent.GroupUser> contacts = new ArrayList<GroupInfoContent.GroupUser>();
                                GroupInfoContent.GroupUser groupUser = null;
                                for (String manager : managers) {
                                    groupUser = ChatDataManager.getInstance()
                                            .getGroupUser(manager);
                                    if (groupUser != null) {
                                        contacts.add(groupUser);
                                    }
                                }
                                if (contacts.size() > 1) {
                                    CommonUtils.assignUsers(UserExecutionActivity.this, contacts);
                                }
                            }
                        }
                    }
                })
                .setNegativeButton("知道了",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserExecutionActivity.this.finish();
                            }
                        }).create().show();

    }

    /**
     * The same list instance is cleared and refilled rather than replaced, because the adapter
     * reads the groups field on every call.
     */
    private void restoreConnection() {
        if (groups == null) {
            groups = new ArrayList<GroupInfoContent.GroupInfo>();
        } else {
            groups.clear();
        }
        loadGroups();
        groupAdapter.notifyDataSetChanged();
    }


    // 收集当前用户担任管理员或拥有上级角色的群组
    private void loadGroups() {
        ArrayList<GroupInfoContent.GroupInfo> list = ChatDataManager.getInstance().getAllGroups();
        String role;
        // Each group is added at most once: the parent-role check runs only when the user's own
        // role is not "2".
        for (GroupInfoContent.GroupInfo g : list) {
            role = g.getUserRole(currentUser.getId());
            if (role != null && role.equals("2")) {
                groups.add(g);
            } else if(hasParentRole(g)){
                groups.add(g);
            }
        }
    }

    private boolean hasParentRole(GroupInfoContent.GroupInfo g) {
        // A non-null result from getParentUserRole, called with false, is what counts as holding a
        // parent role.
        String parentRole = g.getParentUserRole(currentUser.getId(),false);
        return parentRole != null;
    }


    private LinearLayout backButton;
    private TextView titleView;
    private LinearLayout executionButton;
    private CircleAvatar userAvatar;
    private ListView groupList;

    private void initViews() {
        backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserExecutionActivity.this.finish();
            }
        });
        titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleView.setText(R.string.execution);
        executionButton = (LinearLayout) findViewById(R.id.user_execution_btn);
        executionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analysis request starts only after the professional-access check passes, and
                // it runs on BaseRequest.executor rather than the default AsyncTask executor.
                if (CommonUtils.checkProfessionalAccess(UserExecutionActivity.this, null)) {
                    new AnalysisLoadTask().executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        userAvatar = (CircleAvatar) findViewById(R.id.user_avatar);
        ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
                userAvatar, DefaultBitmaps.getTransparent(), resourceHolder);
        groupList = (ListView) findViewById(R.id.group_list);
        groupAdapter = new GroupListAdapter();
        groupList.setAdapter(groupAdapter);
    }


    private class AnalysisLoadTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private UserAnalysisContent analysis = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is not cancelable, so it blocks the page until onPostExecute
            // dismisses it.
            progressDialog = DialogUtils.createTitledDialog(UserExecutionActivity.this,
                    "请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no current user, the request is skipped and analysis stays null.
            if (currentUser != null) {
                analysis = ServerApi.getUserAnalysisResult(currentUser.getId(),
                        currentUser.getToken());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The appraise page opens only when the response check passes and the data is
            // non-null; any other case shows a failure toast.
            if (CommonUtils.checkResponseSuccess(analysis,
                    UserExecutionActivity.this, false) && analysis.getData() != null) {
                UserAnalysisContent.UserAnalysis analysisData = analysis
                        .getData();
                ActivityNavigator.startAppraise(UserExecutionActivity.this, analysisData);
            } else {
                CommonUtils.showToast("获取数据失败", 10);
            }
        }
    }

    @Override
    public void onUserChanged(boolean primary) {
    }

}
