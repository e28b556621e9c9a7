/*
 * Shows the current user's handled and pending requests to join the organization, and lets an
 * administrator approve or decline them. onCreate binds the views and starts LoadJoinListTask,
 * whose result replaces the shared items list that JoinListAdapter reads. Each row's buttons call
 * submitApply, which runs SubmitApplyTask on the same executor. On success or on a known conflict
 * reply, the task edits that row's item in place and asks the adapter to redraw. Approving also
 * adds the new member to the cached group's no-department entry, so local group data matches
 * without a reload.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.content.ApproveJoinContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ManageJoinOrganizationList;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ManageJoinOrganizationActivity extends GroupsBaseActivity {
    public static final String ACTION_APPLY_JOIN = "action.notify.ai.applyjoin";

    private LinearLayout leftButton;
    private ListView joinList;
    private TextView emptyHint;
    private LoadingView loadingView;
    private TextView titleText;
    private JoinListAdapter adapter;
    /**
     * Null until the list request succeeds. The adapter treats null as an empty list, so the
     * ListView can be drawn before any data arrives.
     */
    private ArrayList<ManageJoinOrganizationList.ManageJoinOrganizationItem> items = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_join_organization);
        // Views must be bound before the task starts, because its onPreExecute touches loadingView
        // and joinList on the UI thread.
        restoreConnection();
        new LoadJoinListTask().executeOnExecutor(BaseRequest.executor);

    }

    @Override
    public void onUserChanged(boolean needLogout) {

    }

    private void restoreConnection() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("加入申请");
        joinList = (ListView) findViewById(R.id.join_list);
        emptyHint = (TextView) findViewById(R.id.empty_hint);
        // Starts hidden. Only LoadJoinListTask shows it, and only after a successful reply with a
        // null or empty list.
        emptyHint.setVisibility(View.INVISIBLE);
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        adapter = new JoinListAdapter();
        joinList.setAdapter(adapter);

    }


    public class JoinListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is zero while items is null, so the ListView asks for no rows before
            // loading finishes.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return (items == null) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
            // once for each inflated row.
            if (result == null) {
                result = getLayoutInflater().inflate(
                        R.layout.listarray_manage_apply_join_organization, null);
                holder = new ViewHolder();
                holder.infoText = (TextView) result.findViewById(R.id.apply_info);
                holder.stateText = (TextView) result.findViewById(R.id.apply_state);
                holder.declineButton = (Button) result.findViewById(R.id.apply_decline_btn);
                holder.approveButton = (Button) result.findViewById(R.id.apply_approve_btn);
                result.setTag(holder);
            } else {
                holder = (ViewHolder) result.getTag();
            }
            final ManageJoinOrganizationList.ManageJoinOrganizationItem item = (ManageJoinOrganizationList.ManageJoinOrganizationItem) getItem(position);

            // Listeners are set on every bind, not only on inflation, because a recycled row must
            // act on the item now shown at this position, which is captured as the final item.
            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitApply(item, false);

                }
            });
            holder.approveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this check returns true, approval is blocked and the member limit
                    // dialog is shown instead. Declining has no such check.
                    if (CommonUtils.isPaidLevelSatisfied()) {
                        CommonUtils.showMemberLimitDialog(ManageJoinOrganizationActivity.this);
                        return;
                    }
                    submitApply(item, true);
                }
            });

            // An empty message shows only the nickname and the request text. Otherwise the message
            // follows after two spaces.
            if (item.getMsg().equals(""))
                holder.infoText.setText((item.getNickname() + "申请加入"));
            else
                holder.infoText.setText(( item.getNickname() + "申请加入" + "  " + item.getMsg()));

            // State: 1 pending, 2 approved, 3 declined, 4 cancelled by the applicant
            if (item.getState().equals("1")) {
                holder.stateText.setVisibility(View.GONE);
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.approveButton.setVisibility(View.VISIBLE);
            } else {
                holder.stateText.setVisibility(View.VISIBLE);
                holder.declineButton.setVisibility(View.GONE);
                holder.approveButton.setVisibility(View.GONE);
                if (item.getState().equals("2")) {
                    // handler_uid tells whether this user or another admin acted, and that choice
                    // selects between the two labels.
                    if (item.getHandler_uid().equals(currentUser.getId())) {
                        holder.stateText.setText("已同意");
                    } else {
                        holder.stateText.setText("其他管理员已同意");
                    }
                } else if (item.getState().equals("3")) {
                    if (item.getHandler_uid().equals(currentUser.getId())) {
                        holder.stateText.setText("已拒绝");
                    } else {
                        holder.stateText.setText("其他管理员已拒绝");
                    }
                } else if (item.getState().equals("4"))
                    holder.stateText.setText("已取消申请");
            }


            return result;
        }


        public class ViewHolder {
            TextView infoText;
            TextView stateText;
            Button declineButton;
            Button approveButton;
        }
    }

    /**
     * Each tap starts a new task. The non-cancelable progress dialog shown in onPreExecute stays
     * up until onApplyResult cancels it.
     */
    public void submitApply(ManageJoinOrganizationList.ManageJoinOrganizationItem item, boolean approve) {
        new SubmitApplyTask(item, approve).executeOnExecutor(BaseRequest.executor);
    }

    public class SubmitApplyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread and read in onApplyResult on the UI thread. It may be null,
         * which onApplyResult checks before reading the error code.
         */
        private ApproveJoinContent response;
        private ProgressDialog progressDialog = null;
        private ManageJoinOrganizationList.ManageJoinOrganizationItem item;
        private boolean approve;

        SubmitApplyTask(ManageJoinOrganizationList.ManageJoinOrganizationItem item, boolean approve) {
            this.item = item;
            this.approve = approve;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return requestApply(params);
        }

        protected Void requestApply(Void... params) {
            // Sends the apply id together with the current user's id and token. The decision goes
            // as "1" for approve and "0" for decline.
            response = ServerApi.approveJoinApply(item.getId(), currentUser.getId(), currentUser.getToken(), approve ? "1" : "0");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onApplyResult(result);

        }

        protected void onApplyResult(Void result) {
            super.onPostExecute(result);
            if (CommonUtils.checkResponseSuccess(response, ManageJoinOrganizationActivity.this, false)) {
                // On success the item is marked as handled by this user, so the redrawn row shows
                // the own-action label rather than the other-admin one.
                item.setHandler_uid(currentUser.getId());
                if (approve) {

                    item.setState("2");
                    // response.getData() carries the approved user's id, nickname and avatar,
                    // which are used to add the user locally.
                    addUserToNoDepartment(response.getData());


                } else {
                    item.setState("3");
                }
                adapter.notifyDataSetChanged();

            } else {
                // 60039/60040: the apply was already handled by another admin
                if (response!=null&&!response.getErrorcode().equals("")) {
                    // Only three codes are matched. Any other nonempty code leaves the row
                    // unchanged and does nothing more in this method. For 60039 and 60040,
                    // handler_uid is not changed here, so the label depends on the value the item
                    // already held.
                    if (response.getErrorcode().equals("60039")) {
                        item.setState("2");
                        adapter.notifyDataSetChanged();
                        CommonUtils.showToast("其他管理员已同意", 10);
                    } else if (response.getErrorcode().equals("60040")) {
                        item.setState("3");
                        adapter.notifyDataSetChanged();
                        CommonUtils.showToast("其他管理员已拒绝", 10);
                    }else if (response.getErrorcode().equals("60042")) {
                        CommonUtils.showMemberLimitDialog(ManageJoinOrganizationActivity.this);
                    }
                }
                else
                {
                    // Reached when the response is null or its error code is empty.
                    CommonUtils.showToast("操作失败",10);

                }
            }
            // Runs on every branch, so the dialog opened in onPreExecute is dismissed whatever the
            // reply was.
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.createTitledDialog(
                    ManageJoinOrganizationActivity.this, "提交中...");
            // Not cancelable, so the user cannot dismiss it with Back. It stays until
            // onApplyResult cancels it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }


    /**
     * Copies the approved user into the no-department subgroup of the cached current group with
     * user role 0. If the group has no such subgroup, nothing is added.
     */
    private  void addUserToNoDepartment(ApproveJoinContent.ApproveJoinUserContent content)
    {
        GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
        GroupInfoContent.GroupInfo noDepartment =groupInfo.getNoDepartment();
        if(noDepartment!=null)
        {
            GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
            user.setUser_id(content.getUser_id());
            user.setNickname(content.getNickname());
            user.setAvatar(content.getAvatar());
            user.setUser_role(0);
            noDepartment.addGroupUser(user);
        }


    }

    public class LoadJoinListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return requestJoinList(params);
        }

        protected Void requestJoinList(Void... params) {

            groupList = ServerApi.getJoinApplyList(
                    currentUser.getId(), currentUser.getToken());
            return null;
        }

        /**
         * Written on the background thread and read in onJoinListResult after the request
         * completes.
         */
        private ManageJoinOrganizationList groupList;

        @Override
        protected void onPostExecute(Void result) {
            onJoinListResult(result);
        }

        protected void onJoinListResult(Void result) {
            loadingView.setVisibility(View.INVISIBLE);
            joinList.setVisibility(View.VISIBLE);
            // On failure the screen closes instead of showing an empty list.
            if (CommonUtils.checkResponseSuccess(groupList, ManageJoinOrganizationActivity.this, false)) {
                // Replaces the shared list reference, so every row is redrawn from the new data.
                items = groupList.getData();
                if (items == null || items.isEmpty()) {
                    emptyHint.setVisibility(View.VISIBLE);
                }else
                {
                    emptyHint.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
            } else {
               finish();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            joinList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

}
