/*
 * Shows the organizations the current user has joined or applied to, and lets the user switch into
 * one, cancel a pending application, or register or search for another. onCreate reads two intent
 * flags, wires the views in restoreConnection, then starts LoadCompaniesTask, whose result fills
 * the shared organizations list that OrganizationAdapter renders. CancelApplyTask,
 * handleGroupMessage and onActivityResult also change that list, and each calls refreshList
 * afterwards so the rows and the empty hint match it. In choose mode the screen acts as a gate:
 * the left button logs out and Back exits the app.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupChatContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UserCompayListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.AdvertisementTask;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Uses the inherited currentUser and resourceHolder throughout; every method here assumes
 * restoreConnection has already bound the view fields.
 */
public class SwitchOrganizationActivity extends GroupsBaseActivity {
    private TextView titleText; // 标题
    private LinearLayout leftButton; // 左侧按钮
    private TextView leftText; // 左侧文字
    private LinearLayout rightButton; // 右侧按钮
    private ImageView rightImage; // 右侧小图标

    private PullToRefreshListView listView; // 列表View

    private OrganizationAdapter listAdapter; // 组织列表adapter

    private TextView emptyHint; // 空白列表显示文字
    private RelativeLayout footerLayout;
    private RelativeLayout emptyLayout;

    private boolean chooseMode = false; // 当前是否进入选择组织的状态
    private boolean newUser = false; // 是否是新注册用户

    /**
     * Shared by the adapter and every writer below; each writer calls refreshList after changing
     * it so the ListView picks up the change.
     */
    private ArrayList<OrganizationInfoContent> organizations = new ArrayList<OrganizationInfoContent>(); // 组织列表数据

    /**
     * Non-null while a load is running; loadCompanies checks it so repeated pull-to-refresh
     * gestures start at most one request, and onCompaniesLoaded clears it.
     */
    private LoadCompaniesTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_organization);
        // The flags are read before restoreConnection because it branches on chooseMode to set up
        // the left button and title.
        chooseMode = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
        newUser = getIntent().getBooleanExtra("INTENT_NEW_USER_KEY", false);
        restoreConnection();
        // listView is only assigned inside restoreConnection, so this call has to come after it.
        listView.addEmptyHintView();
        loadCompanies();
    }

    @Override
    public void onUserChanged(boolean isLogoutAction) {

    }

    /**
     * Inflates a footer holding a register-organization button and attaches it below the rows;
     * called once from restoreConnection after listView is found.
     */
    private void initFooterView() {
        View registerView = getLayoutInflater().inflate(R.layout.listarray_switch_organization_footview, null);
        Button registerBtn = (Button) registerView.findViewById(R.id.company_btn);
        listView.addFooterView(registerView);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startRegisterCompany(SwitchOrganizationActivity.this);
            }
        });
    }

    private void loadCompanies() {
        // A pull made while a request is running is ignored here; that running task's
        // onCompaniesLoaded ends the refresh state.
        if (loadTask == null) {
            loadTask = new LoadCompaniesTask();
            loadTask.executeOnExecutor(BaseRequest.executor);
        }
    }

    /**
     * Binds every view field and its listeners and creates the adapter, so it must run before any
     * load result or event can call refreshList.
     */
    public void restoreConnection() {
        titleText = (TextView) findViewById(R.id.groups_titlebar_title);
        titleText.setText("选择要进入的组织");

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startSearchOrganization(SwitchOrganizationActivity.this);
            }
        });
        rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
        rightImage.setImageResource(R.drawable.btn_search);

        emptyHint = (TextView) findViewById(R.id.empty_hint);
        emptyHint.setVisibility(View.GONE);

        listView = (PullToRefreshListView) findViewById(R.id.organization_list);

        initFooterView();

        // Logging out clears the session user and saves that state before starting the logout
        // flow, then closes this screen.
        if (chooseMode) { // 选择进入组织的状态
            leftText.setText("退出");
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserSession.setCurrentUser((UserProfile) null,false);
                    UserSession.refreshSavedUser(SwitchOrganizationActivity.this);
                    ActivityNavigator.startInitForLogout(SwitchOrganizationActivity.this);
                    finish();
                }
            });
        } else { // 从其他页面进入选择组织页面
            // Here the left text doubles as the title, so the centred title is hidden and the
            // button only closes the screen.
            leftText.setText("选择要进入的组织");
            titleText.setVisibility(View.GONE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        listAdapter = new OrganizationAdapter();
        listView.setAdapter(listAdapter);

        // Pulling the list reloads it through loadCompanies, which drops the pull if a load is
        // already in flight.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCompanies();
            }
        });
    }

    /**
     * Asks before cancelling a pending application; only the positive button starts
     * CancelApplyTask, and the negative one just dismisses the dialog.
     */
    private void showCancelApplyDialog(final OrganizationInfoContent organization) {
        DialogUtils2.createTitledDialog(SwitchOrganizationActivity.this, "Brightwave提示")
                .setMessage("正在等待\"" + organization.getCompany_name() + "\"的企业管理员审核，是否取消申请?").setPositiveButton("取消申请", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new CancelApplyTask(organization).executeOnExecutor(BaseRequest.executor);
                    }
                }).setNegativeButton("返回", null).create().show();
    }

    /**
     * Sends the cancel request for one pending organization behind a modal progress dialog, and
     * removes that organization from the list on success.
     */
    public class CancelApplyTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;
        private OrganizationInfoContent organization = null;
        private BaseContent result;

        CancelApplyTask(OrganizationInfoContent organization) {
            this.organization = organization;
        }

        protected Void requestCancel(Void... paramsX) {
            // Runs on the executor thread; the response is kept in result so onCancelResult can
            // check it on the main thread.
            this.result = ServerApi.cancelApply(currentUser.getId(), currentUser.getToken(), this.organization.getId());
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return requestCancel(params);
        }

        protected void onCancelResult(Void resultX) {
            super.onPostExecute(resultX);

            // The dialog is closed before the response check, so it goes away on success and on
            // failure alike.
            progressDialog.cancel();

            if (CommonUtils.checkResponseSuccess(this.result, SwitchOrganizationActivity.this, false)) {
                // Removes the instance the row was bound to; if the list was reloaded in between,
                // whether anything matches depends on OrganizationInfoContent.equals.
                SwitchOrganizationActivity.this.organizations.remove(this.organization);
                SwitchOrganizationActivity.this.refreshList();
                CommonUtils.showToast("已取消申请", 10);
            } else {
                CommonUtils.showToast("取消申请失败，请重试", 10);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onCancelResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.createTitledDialog(SwitchOrganizationActivity.this, "提交中...");
            // Not cancelable, so the user cannot dismiss it while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the user's organizations and rebuilds the list; when currentUser is null no request
     * is made and companies stays null.
     */
    public class LoadCompaniesTask extends AsyncTask<Void, Void, Void> {
        private UserCompayListContent companies;

        protected Void fetchCompanies(Void... paramsX) {
            if (currentUser != null) {
                companies = ServerApi.getUserCompanies(currentUser.getId(), currentUser.getToken());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchCompanies(params);
        }

        protected void onCompaniesLoaded(Void resultX) {
            super.onPostExecute(resultX);

            // The refresh state and loadTask are reset before the response check, so a failed load
            // still lets the next pull start a new request.
            listView.finishRefresh();
            listView.setSelection(0);
            loadTask = null;

            // On a failed response or null data the previous list is left unchanged.
            if (CommonUtils.checkResponseSuccess(companies, SwitchOrganizationActivity.this, false)) {
                if (companies.getData() != null) {
                    // Keeps only joined organizations (is_member "1") and those awaiting review
                    // (is_apply "1"); for example is_member "0" with is_apply "3" is dropped, so
                    // rejected or cancelled rows appear only when added by another path such as
                    // onActivityResult.
                    organizations.clear();
                    for (OrganizationInfoContent organization : companies.getData()) {
                        if (organization.getIs_member().equals("1")) {
                            organizations.add(organization);
                        } else if (organization.getIs_apply().equals("1")) { // 正在等待企业管理员审核
                            organizations.add(organization);
                        }
                    }

                    refreshList();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onCompaniesLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Only GroupChatContent events are handled here; every event is still passed to the
     * superclass, and its return value is used.
     */
    @Override
    public boolean onCustomEvent(Object data) {
        if (data != null) {
            if (data instanceof GroupChatContent) {
                GroupChatContent chatData = (GroupChatContent) data;
                handleGroupMessage(chatData);
            }
        }

        return super.onCustomEvent(data);
    }

    /**
     * Applies review results pushed through chat, matched by organization id against
     * from_company_id: apply_reject removes the organization, apply_pass and be_invited mark it
     * joined and copy its company config. If no id matches, nothing changes.
     */
    private void handleGroupMessage(GroupChatContent chatData) {
        if (chatData.getParams().getMsg_type().equals("apply_reject")) {
            String rejectId = chatData.getParams().getFrom_company_id();
            for (OrganizationInfoContent organizationInfoContent : organizations) {
                if (organizationInfoContent.getId().equals(rejectId)) {
                    // The loop breaks right after the removal, since continuing a for-each over an
                    // ArrayList after remove could throw ConcurrentModificationException.
                    organizations.remove(organizationInfoContent);
                    refreshList();
                    break;
                }
            }
        } else if (chatData.getParams().getMsg_type().equals("apply_pass") || chatData.getParams().getMsg_type().equals("be_invited")) {
            String passId = chatData.getParams().getFrom_company_id();
            for (OrganizationInfoContent organizationInfoContent : organizations) {
                if (organizationInfoContent.getId().equals(passId)) {
                    organizationInfoContent.setIs_member("1");
                    organizationInfoContent.setConfig_init(chatData.getParams().getCompany_config_init());
                    refreshList();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In choose mode Back exits the whole app instead of going to the previous screen;
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && chooseMode) {
            AppExitHelper.exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 45 with RESULT_OK is handled; the returned organization goes first in
        // the list without the filter LoadCompaniesTask applies, and the list scrolls to it.
        if (requestCode == 45 && resultCode == RESULT_OK) {// 返回的组织加到列表顶部
            OrganizationInfoContent newcompany = data.getParcelableExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY");
            if (newcompany != null) {
                organizations.add(0, newcompany);
                refreshList();
                listView.setSelection(0);
                emptyHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Notifies the adapter and shows the empty hint exactly when the list has no entries; call it
     * after every change to organizations.
     */
    public void refreshList() {
        listAdapter.notifyDataSetChanged();
        if (organizations.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.GONE);
        }
    }

    /**
     * Renders one row per entry straight from the activity's organizations list, so changes show
     * only after notifyDataSetChanged.
     */
    public class OrganizationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return organizations == null ? 0 : organizations.size();
        }

        @Override
        public Object getItem(int position) {
            return organizations == null ? null : organizations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView and the ViewHolder tag, so each bind below
            // sets visibility and the click listener again rather than relying on the recycled
            // row's state.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_switch_organization, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.company_avatar);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.company_select_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.company_name);
                holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.company_root);
                holder.newMessageTip = (LinearLayout) convertView.findViewById(R.id.company_new_message_tip);
                holder.applyStateText = (TextView) convertView.findViewById(R.id.company_apply_state);
                holder.infoText = (TextView) convertView.findViewById(R.id.company_info);
                holder.creatorText = (TextView) convertView.findViewById(R.id.creator_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OrganizationInfoContent organization = (OrganizationInfoContent) getItem(position);

            ImageLoader.getInstance().displayImage(organization.getCompany_logo(), holder.avatar, DefaultBitmaps.getCompanyIcon(), resourceHolder);
            holder.nameText.setText(organization.getCompany_name());
            holder.creatorText.setText(organization.getCreator_nickname() + "创建");
            holder.infoText.setText("ID:" + organization.getShow_id());

            // Reset first so a row recycled from a pending or rejected entry does not keep its
            // state label.
            holder.applyStateText.setVisibility(View.GONE);
            if (organization.getIs_member().equals("1")) { // 是已经加入的组织
                holder.applyStateText.setVisibility(View.GONE);

                // The organization the user is already in; tapping it just closes this screen.
                if (currentUser.getCom_info() != null && (organization.getId().equals(currentUser.getCom_info().getId()))) { // 是已经选中的组织
                    holder.newMessageTip.setVisibility(View.GONE);
                    holder.applyStateText.setVisibility(View.GONE);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SwitchOrganizationActivity.this.finish();
                        }
                    });
                } else {
                    holder.selectIcon.setVisibility(View.GONE);

                    // Tapping another joined organization makes it the login organization, saves
                    // the session, clears its unread marker in ChatDataManager, returns to the
                    // main tab and refetches advertisements.
                    holder.leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentUser.setLoginCom_info(null);
                            currentUser.setLoginCom_info(organization);

                            UserSession.refreshSavedUser(SwitchOrganizationActivity.this);

                            ChatDataManager.getInstance().removeCompanyId(organization.getId());
                            ActivityNavigator.backToSmartCoverTab(SwitchOrganizationActivity.this);

                            AdvertisementTask.fetchAdvertisement();
                        }
                    });

                    // The new-message tip shows while ChatDataManager still holds this id, which
                    // the tap handler above removes.
                    if (ChatDataManager.getInstance().hasCompanyId(organization.getId())) { //需要显示新消息提示
                        holder.newMessageTip.setVisibility(View.VISIBLE);
                        holder.applyStateText.setVisibility(View.GONE);
                    } else {
                        holder.newMessageTip.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.newMessageTip.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);

                // Pending review: shows a waiting label, and tapping offers to cancel the
                // application.
                if (organization.getIs_apply().equals("1")) { // 正在等待企业管理员审核
                    holder.applyStateText.setText("等待审核");
                    holder.applyStateText.setVisibility(View.VISIBLE);
                    holder.leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCancelApplyDialog(organization);
                        }
                    });
                } else if (organization.getIs_apply().equals("3")) {// 3:审核不通过
                    // These end states only show a label; the no-op listener replaces whatever
                    // listener the recycled row still carried.
                    holder.applyStateText.setVisibility(View.VISIBLE);
                    holder.applyStateText.setText("未通过审核");

                    holder.leftLayout.setOnClickListener(new CommonUtils.NoOpClickListener());
                } else if (organization.getIs_apply().equals("4")) {// 4：已经取消申请
                    holder.applyStateText.setVisibility(View.VISIBLE);
                    holder.applyStateText.setText("已取消申请");

                    holder.leftLayout.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            }

            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        public class ViewHolder {
            ImageView avatar;
            ImageView selectIcon;
            TextView nameText;
            LinearLayout newMessageTip;//新消息显示
            TextView applyStateText;//申请状态
            TextView infoText;//ID信息
            TextView creatorText;//创建人信息
            RelativeLayout leftLayout;
        }
    }
}
