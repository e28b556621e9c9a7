/*
 * Hosts a screen for creating one approval application, putting a type-specific form fragment in
 * the page alongside shared approver and follower pickers. onCreate either builds the page at once
 * from intent extras or first fetches a template by id and then builds it from the response; both
 * paths end in setupContent, which binds views, installs the fragment and fills approvers and
 * followers. The fragment is given the activity through bindData, and the activity offers getters,
 * setRightButtonListener and submitApplication. submitApplication uploads any attachments before
 * createApplication sends the application. canLeave checks the fragment's unsaved state for both
 * the title-bar back button and the hardware back key.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseAppraiseFragment;
import com.smart.activity.fragment.CreateApplicationFragment;
import com.smart.activity.fragment.CreateApplicationWorkFragment;
import com.smart.activity.fragment.CreateReimbursementFragment;
import com.smart.activity.fragment.CreateTravelPage;
import com.smart.activity.fragment.LeaveFragment;
import com.smart.activity.fragment.ManagerApprovalFragment;
import com.smart.activity.fragment.OutworkApplicationFragment2;
import com.smart.activity.fragment.ProcurementFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.ApplicationSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationContent;
import com.smart.content.ApplicationDataContent;
import com.smart.content.BaseContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.ShenpiConfigItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.AddApproverView;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.LoadingView;
import com.smart.request.DetailRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class CreateApplicationActivity extends GroupsBaseActivity {
    /**
     * Overwritten in onCreate by the intent extra, which may be null; null is the signal that only
     * a template id was passed.
     */
    private String applicationType = "1";
    /**
     * Existing application data used to prefill the form, approvers and followers; replaced by the
     * template's value when loadTemplate succeeds.
     */
    private ApplicationContent.ApplicationWrapper applicationData = null;
    private String templateId = "";
    /**
     * Overwritten in onCreate and again by loadTemplate; only type "8" uses it, as the title text.
     */
    private String templateName = "申请";
    private LoadingView loadingView;

    private TextView askManagerView;
    private AddApproverView approverView;
    private RelativeLayout followerLayout;
    private TextView followerText;

    private KeyboardLayout keyboardLayout;
    private ScrollView scrollView;

    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private TextView titleLeftText;
    private TextView titleRightText;
    private TextView tipHint;
    private VoiceRecordHelper pageHelper;


    ArrayList<ShenpiCustomItemContent> customApprovers = new ArrayList<ShenpiCustomItemContent>();

    /**
     * Follower user ids shown in followerText; set in restoreConnection and refilled from the
     * follower picker result in onActivityResult.
     */
    private ArrayList<String> followerIds;

    /**
     * Form fragment for the current type; chosen in showFlowFragment and cast back to its concrete
     * class in canLeave, so both methods must map each type code to the same class.
     */
    private BaseAppraiseFragment flowFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_application);

        applicationType = getIntent().getStringExtra("INTENT_APPLICATION_TYPE_KEY");
        applicationData = (ApplicationContent.ApplicationWrapper) getIntent().getSerializableExtra("INTENT_APPLICATION_DATA_KEY");
        templateId = getIntent().getStringExtra("INTENT_APPLICATION_TEMPLATE_ID_KEY");
        templateName = getIntent().getStringExtra("INTENT_APPLICATION_TEMPLATE_NAME_KEY");

        pageHelper = new VoiceRecordHelper(this);
        pageHelper.bindViews(savedInstanceState, findViewById(R.id.root));

        loadingView = (LoadingView) findViewById(R.id.loading_view);

        // Only a template id given: load the template before building the page
        if (applicationType == null && applicationData == null && templateId != null) {
            loadTemplate();
        } else {
            setupContent();
        }
    }

    /**
     * Order matters here: bindViews must come first because showFlowFragment writes titleLeftText
     * and passes scrollView, and restoreConnection writes approverView and followerText.
     */
    private void setupContent() {
        bindViews();
        showFlowFragment();

        restoreConnection();

        // A type "8" application whose data reports a manager setting hides the manual approver
        // picker and shows the tip text instead; every other case shows the picker.
        if (applicationType.equals("8") && applicationData != null && applicationData.ApprIsManagerSetting()) {
            approverView.setVisibility(View.GONE);
            tipHint.setVisibility(View.VISIBLE);
        } else {
            approverView.setVisibility(View.VISIBLE);
            tipHint.setVisibility(View.GONE);
        }

        // Default result until a successful submit replaces it with 53 in createApplication.
        setResult(Activity.RESULT_CANCELED);
    }

    private void bindViews() {
        approverView = (AddApproverView) findViewById(R.id.setting_add_approver);
        approverView.setApproverListener(new AddApproverView.ApproverListener() {

            @Override
            public void onApproverClick(GroupInfoContent.GroupUser user) {
                // Copies the current approvers and finds the tapped one by reference identity; if
                // it is not found the index stays 0, and the index is passed to the chooser as a
                // string.
                ArrayList<GroupInfoContent.GroupUser> _approvers = approverView.getApproverList();

                ArrayList<Parcelable> _users = new ArrayList<Parcelable>();
                int toChooseIndex = 0;
                for (int i = 0; i < _approvers.size(); i++) {
                    _users.add(_approvers.get(i));
                    if (user == _approvers.get(i)) {
                        toChooseIndex = i;
                    }
                }
                ActivityNavigator.startChooseOrganization(CreateApplicationActivity.this, 13, toChooseIndex + "", _users);
            }

            @Override
            public void onAddClick() {
                ArrayList<GroupInfoContent.GroupUser> _approvers = approverView.getApproverList();

                ArrayList<Parcelable> _users = new ArrayList<Parcelable>();
                for (int j = 0; j < _approvers.size(); j++) {
                    _users.add(_approvers.get(j));
                }
                ActivityNavigator.startChooseOrganization(CreateApplicationActivity.this, 13, "", _users);
            }

            @Override
            public void onApproverRemoved() {
                refreshScroll();
            }

            @Override
            public void onAddAboveClick() {
                ArrayList<GroupInfoContent.GroupUser> _approvers = approverView.getApproverList();

                ArrayList<Parcelable> _users = new ArrayList<Parcelable>();
                for (int j = 0; j < _approvers.size(); j++) {
                    _users.add(_approvers.get(j));
                }
                ActivityNavigator.startChooseOrganization(CreateApplicationActivity.this, 13, "", _users);
            }
        });

        tipHint = (TextView) findViewById(R.id.tip_hint);

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // canLeave either returns true or shows a confirmation dialog whose positive
                // button finishes the activity, so finish is only called here when nothing needs
                // confirming.
                if (canLeave()) {
                    finish();
                }
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("确定");
        keyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);

        askManagerView = (TextView) findViewById(R.id.setting_ask_manager);
        askManagerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the company managers, then removes the current user's id and appends it,
                // so the current user is always last and listed once; e.g. managers [a, me, b]
                // become [a, b, me].
                ArrayList<String> userList = new ArrayList<String>();
                if (currentUser.getCom_info().getManagers() != null) {
                    userList.addAll(currentUser.getCom_info().getManagers());
                }
                if (userList != null) {
                    // Move the current user to the end of the list
                    userList.remove(currentUser.getId());
                    userList.add(currentUser.getId());
                    // The assignment needs at least two ids, and then at least two users that
                    // ChatDataManager can resolve; ids with no cached user are dropped.
                    if (userList.size() > 1) {
                        ArrayList<GroupInfoContent.GroupUser> _users = new ArrayList<GroupInfoContent.GroupUser>();
                        for (String uid : userList) {
                            GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(uid);
                            if (groupUser != null) {
                                _users.add(groupUser);
                            }
                        }
                        if (_users.size() > 1) {
                            CommonUtils.assignUsers(CreateApplicationActivity.this, _users);
                        }
                    }
                }
            }
        });
        scrollView = (ScrollView) findViewById(R.id.scroll);

        followerLayout = (RelativeLayout) findViewById(R.id.application_follower_root);
        followerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user chooser with the current followers preselected.
                ArrayList<GroupInfoContent.GroupUser> users = toGroupUsers(followerIds);
                ActivityNavigator.startSelectGroupUserWithCaller(CreateApplicationActivity.this, 28, "", users);
            }
        });
        followerText = (TextView) findViewById(R.id.application_follower);
    }

    /**
     * Resolves each id through ChatDataManager and skips ids with no known user, so the result can
     * be shorter than the input; a null list gives an empty list.
     */
    private ArrayList<GroupInfoContent.GroupUser> toGroupUsers(ArrayList<String> ids) {
        ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
        if (ids != null) {
            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                String uid = it.next();
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * Restores followers and approvers from applicationData, falling back to an empty follower
     * list and the configured approvers for the type.
     */
    public void restoreConnection() {
        if (applicationData != null && applicationData.getFollower_uids() != null) {
            followerIds = applicationData.getFollower_uids();
        } else {
            followerIds = new ArrayList<String>();
        }
        followerText.setText(CommonUtils.joinUserNamesFromIds(followerIds));

        if (applicationData != null && applicationData.getAprs_info() != null) {
            // Only the first approver of each higher level is added: levels 1, 1, 2 give the first
            // level-1 user and the level-2 user, and levels 2, 1 give only the level-2 user. A
            // level that does not parse becomes 0 and is never added.
            int maxLevel = 0;
            for (ApplicationContent.ApproverItem item : applicationData.getAprs_info()) {
                int level = CommonUtils.parseIntOrDefault(item.getLevel(), 0);
                if (level > maxLevel) {
                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getUser_id());
                    if (user != null) {
                        approverView.addApprover(user);
                    }
                    // The level counts as taken even if its user could not be resolved, so later
                    // users at that level are still skipped.
                    maxLevel = level;
                }
            }
        } else if (applicationData != null && applicationData.getCustom_shen_pi_ren() != null) {
            fillApprovers(applicationData.getCustom_shen_pi_ren());
        } else {
            fillApprovers(ChatDataManager.getInstance().getApproverItems(applicationType));
        }
    }

    /**
     * Turns configured approver entries into users. An entry with a user id is resolved and
     * skipped if unknown; an entry with an empty id but a hint becomes a placeholder user named by
     * the hint; an entry with both empty is dropped.
     */
    private void fillApprovers(ArrayList<SettingApplicationListContent.ApproverItemContent> approverItems) {
        if (approverItems == null) {
            return;
        }
        ArrayList<GroupInfoContent.GroupUser> approvers = new ArrayList<GroupInfoContent.GroupUser>();
        for (int i = 0; i < approverItems.size(); i++) {
            if (!approverItems.get(i).getUser_id().equals("")) {
                Log.v("getUser_id", approverItems.get(i).getUser_id());
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(approverItems.get(i).getUser_id());
                if (user != null) {
                    approvers.add(user);
                }
            } else if (!approverItems.get(i).getHint().equals("")) {
                // No user set: show the hint as a placeholder approver
                GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
                user.setNickname(approverItems.get(i).getHint());
                approvers.add(user);
            }
        }
        // The number of preset approvers is given to approverView before they are appended;
        // nothing is marked as set when the list ends up empty.
        if (!approvers.isEmpty()) {
            approverView.setSettedNum(approvers.size());
            approverView.setSetted(true);
            approverView.showAddAboveButton();
            for (GroupInfoContent.GroupUser u : approvers) {
                approverView.appendApprover(u);
            }
        }
    }

    /**
     * postInvalidate only schedules a redraw, so it can be called from any thread.
     */
    public void refreshScroll() {
        scrollView.postInvalidate();
    }

    public ArrayList<String> getApproverIds() {
        return approverView.getApproverIdList();
    }

    public ArrayList<String> getFollowerIds() {
        return followerIds;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        titleRightButton.setOnClickListener(listener);
    }

    public void setKeyboardStateListener(KeyboardLayout.OnKeyboardStateListener listener) {
        keyboardLayout.setOnkbdStateListener(listener);
    }

    public void showFlowFragment() {
        // Each type code selects a fragment and a title; "8" also gives the fragment the voice
        // helper and the scroll view through its own bindData overload, and takes its title from
        // templateName.
        if (applicationType.equals("1")) {
            titleLeftText.setText("请假");
            flowFragment = new LeaveFragment();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("4")) {
            titleLeftText.setText("外勤");
            flowFragment = new OutworkApplicationFragment2();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("6")) {
            titleLeftText.setText("采购");
            flowFragment = new ProcurementFragment();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("5")) {
            titleLeftText.setText("报销");
            flowFragment = new CreateReimbursementFragment();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("3")) {
            titleLeftText.setText("出差");
            flowFragment = new CreateTravelPage();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("2")) {
            titleLeftText.setText("加班");
            flowFragment = new CreateApplicationWorkFragment();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("7")) {
            titleLeftText.setText("自定义");
            flowFragment = new CreateApplicationFragment();
            flowFragment.bindData(this, applicationData, 0);
        } else if (applicationType.equals("8")) {
            titleLeftText.setText(templateName);
            flowFragment = new ManagerApprovalFragment();
            ((ManagerApprovalFragment) flowFragment).bindData(this, applicationData, pageHelper, scrollView, 0);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.application_root, flowFragment);
        // Allowing state loss lets the commit go through even when setupContent runs from the
        // asynchronous template callback after the activity's state has been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows a titled list dialog; picking an item passes its text to onItemChosen, and any
     * dismissal calls onDismissed. A null listener is allowed and ignores both events.
     */
    public void showChoiceDialog(final String[] items, final ItemChoiceListener listener) {
        Dialog dialog = DialogUtils2.createTitledDialog(this, "请选择类型")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onItemChosen(items[which]);
                        }
                    }
                })
                .create();
        dialog.show();
        // The dismiss listener is attached after show, and it fires on every dismissal, whether or
        // not an item was picked.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    public static interface ItemChoiceListener {
        public void onItemChosen(String type);

        public void onDismissed();
    }

    @Override
    public void onUserChanged(boolean success) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Approver edit result: if old users came back, the first old user is replaced by the
        // first new user unless that new user's hint status is "1"; if no old users came back, the
        // first new user is added.
        if (requestCode == 36 && resultCode == 52) {
            ArrayList<GroupInfoContent.GroupUser> newUserList = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
            ArrayList<GroupInfoContent.GroupUser> oldUserList = data.getParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY");
            if (newUserList != null && !newUserList.isEmpty()) {
                if (oldUserList != null && !oldUserList.isEmpty()) {
                    if (oldUserList != null && !oldUserList.isEmpty()) {
                        if (newUserList.get(0).getApproverHintStatus().equals("1")) {
                        } else {
                            approverView.replaceApprover(oldUserList.get(0), newUserList.get(0));
                        }
                    }
                } else {
                    if (newUserList != null && !newUserList.isEmpty()) {
                        approverView.addApprover(newUserList.get(0));
                    }
                }
            }
        } else if (requestCode == 36 && resultCode == 58)
        {
            // Follower result: followerIds is cleared and refilled with the returned users' ids in
            // order, then the names label is rebuilt.
            ArrayList<GroupInfoContent.GroupUser> newUserList = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            followerIds.clear();
            for (GroupInfoContent.GroupUser item : newUserList) {
                followerIds.add(item.getUser_id());
            }
            followerText.setText(CommonUtils.joinUserNamesFromIds(followerIds));
        } else {
            // Any other result goes to the form fragment, for example results of pickers it
            // started itself.
            if (flowFragment != null) {
                flowFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns true when the form has nothing to lose. Otherwise it shows a discard dialog and
     * returns false, and that dialog's confirm button finishes the activity.
     */
    private boolean canLeave() {
        boolean canLeave = true;
        // applicationType is still null while a template loads, before any fragment exists, so
        // leaving is allowed without checking.
        if (applicationType == null) {
            return true;
        }
        if (applicationType.equals("1")) {
            // Each branch casts flowFragment to the class showFlowFragment created for the same
            // code and negates that fragment's unsaved-content check.
            canLeave = !((LeaveFragment) flowFragment).hasContent();

        } else if (applicationType.equals("4")) {
            canLeave = !((OutworkApplicationFragment2) flowFragment).hasUnsavedData();

        } else if (applicationType.equals("6")) {
            canLeave = !((ProcurementFragment) flowFragment).hasData();

        } else if (applicationType.equals("5")) {
            canLeave = !((CreateReimbursementFragment) flowFragment).hasContent();

        } else if (applicationType.equals("3")) {
            canLeave = !((CreateTravelPage) flowFragment).hasContent();

        } else if (applicationType.equals("2")) {
            canLeave = !((CreateApplicationWorkFragment) flowFragment).hasContent();

        } else if (applicationType.equals("7")) {
            canLeave = !((CreateApplicationFragment) flowFragment).hasContent();

        } else if (applicationType.equals("8")) {
            canLeave = !((ManagerApprovalFragment) flowFragment).hasContent();
        }
        if (canLeave) {
            return true;
        } else {
            Dialog dialog = DialogUtils2.createTitledDialog(CreateApplicationActivity.this, "确定放弃已编辑的内容?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key stops the default finish while the discard dialog is shown.
            if (!canLeave()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * fileItems must not be null, since its emptiness decides the path. With attachments, the
     * upload starts and shows progress, and a failure hides progress and shows a toast; a
     * successful upload then calls createApplication with the same arguments.
     */
    public void submitApplication(final String flowId, final ApplicationContent.ItemData dataMap, final ArrayList<ApplicationContent.ItemsData> items,
                                  final ArrayList<String> approverIds, final ArrayList<String> followerIds,
                                  final String extraJsonData, final String demandContent, final ArrayList<FileItemContent> fileItems) {
        // Attachments are uploaded first, then the application is created
        if (!fileItems.isEmpty()) {
            FileUploader uploader = new FileUploader(fileItems, new FileUploader.UploadListener() {
                @Override
                public void onUploadStart() {
                    showSubmitProgress();
                }

                @Override
                public void onUploadFailed() {
                    dismissProgress();
                    CommonUtils.showToast("附件上传失败，请重试", 10);
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> targetList) {
                    // The same fileItems list given to submitApplication is forwarded, not the
                    // list passed to this callback.
                    createApplication(flowId, dataMap, items,
                            approverIds, followerIds,
                            extraJsonData, demandContent, fileItems);
                }
            });
            uploader.start();
        } else {
            createApplication(flowId, dataMap, items,
                    approverIds, followerIds,
                    extraJsonData, demandContent, fileItems);
        }
    }

    /**
     * Serializes the form into strings and runs ApplicationSubmitTask. The task shows progress on
     * start and hides it when finished; on success it sets result 53 and closes the screen, and on
     * failure the user stays on the form.
     */
    public void createApplication(final String flowId, final ApplicationContent.ItemData dataMap, final ArrayList<ApplicationContent.ItemsData> items,
                                  final ArrayList<String> approverIds, final ArrayList<String> followerIds,
                                  final String extraJsonData, final String demandContent, final ArrayList<FileItemContent> fileItems) {

        // A null dataMap or items sends an empty string; otherwise each is serialized through
        // CommonUtils.NonEmptyValueFilter. The approver and follower id lists are serialized
        // without that filter.
        String dataString = "";
        if (dataMap != null)
            dataString = JSON.toJSONString(dataMap, new CommonUtils.NonEmptyValueFilter());

        String itemString = "";
        if (items != null) {
            itemString = JSON.toJSONString(items, new CommonUtils.NonEmptyValueFilter());
        }
        ApplicationSubmitTask task = new ApplicationSubmitTask(flowId,
                dataString, itemString,
                JSON.toJSONString(approverIds), JSON.toJSONString(followerIds), extraJsonData, demandContent, fileItems,
                new ApplicationSubmitTask.SubmitListener() {

                    public void onSuccess() {
                        CommonUtils.showToast("创建成功", 10);
                        setResult(53);
                        finish();
                    }

                    public void onFailure() {
                        CommonUtils.showToast("创建失败", 10);
                    }

                    public void onStart() {
                        showSubmitProgress();
                    }

                    public void onFinished() {
                        dismissProgress();
                    }
                });
        task.execute();
    }

    /**
     * Fetches the template by templateId and builds the page from it. The loading view is shown
     * while the request runs and hidden when it completes.
     */
    private void loadTemplate() {
        DetailRequest request = new DetailRequest(templateId);
        request.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent ret) {
                loadingView.setVisibility(View.GONE);
                // A null response or a failed response check closes the screen, so setupContent
                // never runs without a type.
                if (ret == null) {
                    finish();
                } else {
                    ApplicationDataContent data = (ApplicationDataContent) ret;
                    ShenpiConfigItemContent item = data.getData();
                    if (CommonUtils.checkResponseSuccess(data, topActivity, false) && item != null) {
                        // These three fields must be set before setupContent, which reads the
                        // type, data and title.
                        applicationData = item.getValue();
                        applicationType = item.getFlow_type();
                        templateName = item.getName();
                        setupContent();
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
        request.execute2();
    }
}
