/*
 * Shows one approval flow, fetched by the id passed in the intent, and lets the current user
 * agree, decline, transfer, recall, cancel, export or unfollow it. onCreate starts
 * LoadApplicationTask, whose onPostExecute stores the server data in the shared application and
 * flowType fields and calls refreshViews to fill the header, description, approver list,
 * type-specific fragment, followers and title-bar button. Approval actions pass through a
 * confirmation dialog into SubmitApprovalTask, which calls ServerApi.handleFlow off the main
 * thread and then edits the in-memory application and redraws, without reloading from the server.
 * The comment panel, activity results and incoming chat events update the comment count and
 * follower list in place. Most methods read application without a null check, so they depend on
 * the load having succeeded first.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AttachmentListController;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.FileOpenManager;
import com.smart.base.TaskChatDialog;
import com.smart.base.VoiceRecordHelper;
import com.smart.custom.DropDownMenu;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.NameRequest;
import com.smart.request.PairRequest;
import com.smart.request.RequestCallback;
import com.smart.request.IdDetailTask;
import com.smart.activity.fragment.ApplicationConfigFragment;
import com.smart.activity.fragment.BaseAppraiseFragment;
import com.smart.activity.fragment.LeaveApplicationFragment;
import com.smart.activity.fragment.OutworkApplicationFragment;
import com.smart.activity.fragment.ProcurementDetailFragment;
import com.smart.activity.fragment.ReimbursementDetailFragment;
import com.smart.activity.fragment.TravelDetailFragment;
import com.smart.activity.fragment.WorkDetailFragment;
import com.smart.content.ApplicaitonPdfContent;
import com.smart.content.ApplicationContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.ApplicationSettingItemView;
import com.smart.custom.ApproverDetailView;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Extends GroupsBaseActivity, which supplies the currentUser, resourceHolder, showSubmitProgress
 * and dismissProgress members used throughout this class.
 */
public class ApplicationDetailActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY_AI_APPLICATION = "action.notify.ai.application";
    private RelativeLayout approverBaseInfoRoot;

    private ImageView stateImage;
    private LoadingView loadingView;
    private ScrollView scrollRoot;
    private TextView feedNumText;
    private ApproverDetailView approverView;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private RelativeLayout bottomBar;
    private RelativeLayout detailContent;

    private BaseAppraiseFragment currentFragment;

    private LinearLayout followerRoot;
    private RelativeLayout followerNameRoot;
    private TextView followerCountText;

    private HorizontalScrollView announcementScroll;
    private LinearLayout attachmentContainer;
    private LinearLayout filesRoot;
    private AttachmentListController attachmentController = null;
    private TextView followerText;

    private TextView titleLeftText;
    private ApplicationSettingItemView detailSettingItem;

    /**
     * Null until LoadApplicationTask succeeds; the long-click handler, the follower branch of
     * onActivityResult and onCustomEvent test for null, while the other readers assume the load is
     * done.
     */
    private ApplicationContent.ApplicationWrapper application = null;

    private String applicationId;
    /**
     * Copied from application.getFlow_type() on each successful load; it picks the fragment in
     * loadFragment and the title format in buildTitle, and type "7" gets no fragment at all.
     */
    private String flowType;

    private CircleAvatar avatar;
    private TextView approverTitle;
    private TextView approverTime;

    /**
     * Set from the intent and cleared after the first successful load, so the comment panel opens
     * automatically only once even if the data is loaded again.
     */
    private boolean fromFeed = false;

    /**
     * Non-null only while a comment panel exists; openComments uses null as its "not shown" test,
     * and the non-animated hidden callback resets it to null.
     */
    private TaskChatDialog commentPopup;
    private RelativeLayout topRoot;

    /**
     * Together with pendingComment, this holds the approver and comment from onTransfer until the
     * chosen user comes back in onActivityResult, where both are handed to SubmitApprovalTask.
     */
    private ApplicationContent.ApproverItem pendingApprover;
    private String pendingComment;

    /**
     * Bound to the root view in onCreate and later passed to ApplicationConfigFragment for flow
     * type "8".
     */
    private VoiceRecordHelper titleBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_detail);
        // The flow id read here is the key for every server call in this class and for the "flow_"
        // read mark and contact key cleared after actions.
        applicationId = getIntent().getStringExtra("INTENT_APPLICATION_ID_KEY");
        fromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
        titleBarHelper = new VoiceRecordHelper(this);
        titleBarHelper.bindViews(savedInstanceState, findViewById(R.id.root));
        // Views must be looked up before the load starts, because LoadApplicationTask.onPreExecute
        // immediately changes the visibility of loadingView, scrollRoot and bottomBar.
        initViews();
        new LoadApplicationTask().executeOnExecutor(BaseRequest.executor, new Void[0]);
        // The caller sees RESULT_CANCELED unless a successful action or a child activity later
        // sets the result to 53.
        setResult(RESULT_CANCELED);
    }

    private void initViews() {
        approverView = (ApproverDetailView) findViewById(R.id.approver_view);
        // Agree and decline both go to confirmApproval with action "1" or "2"; transfer instead
        // opens a user picker first and finishes in onActivityResult.
        approverView.setApproverOperateListener(new ApproverDetailView.ApproverOperateListener() {
            @Override
            public void onDecline(ApplicationContent.ApproverItem user, String comment) {
                confirmApproval(user, comment, "2");
            }

            @Override
            public void onTransfer(ApplicationContent.ApproverItem user, String comment) {
                // Saved in fields because the picker result arrives later in a separate callback,
                // after this listener has returned.
                pendingComment = comment;
                pendingApprover = user;
                ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                // The current user, when known to ChatDataManager, is passed to the organization
                // picker as its list argument; if not found the list is empty.
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
                if (groupUser != null) {
                    list.add(groupUser);
                }
                ActivityNavigator.startChooseOrganization(ApplicationDetailActivity.this, 13, "", list);
            }

            @Override
            public void onAgree(ApplicationContent.ApproverItem user, String comment) {
                confirmApproval(user, comment, "1");
            }
        });
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("");

        detailSettingItem = (ApplicationSettingItemView) findViewById(R.id.setting_detail);
        detailSettingItem.setData(1, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        detailSettingItem.setTextMode();

        announcementScroll = (HorizontalScrollView)findViewById(R.id.create_announcement_scrollview);
        announcementScroll.setVisibility(View.GONE);
        attachmentContainer = (LinearLayout)findViewById(R.id.create_announcement_attachment);
        filesRoot = (LinearLayout)findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);
        attachmentController = new AttachmentListController(
                this, false, announcementScroll, attachmentContainer, filesRoot, null, null);

        avatar = (CircleAvatar) findViewById(R.id.approver_avatar);
        approverTitle = (TextView) findViewById(R.id.approver_title);
        approverTime = (TextView) findViewById(R.id.approver_time);

        stateImage = (ImageView) findViewById(R.id.application_state_img);
        stateImage.setVisibility(View.GONE);
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        scrollRoot = (ScrollView) findViewById(R.id.scroll_root);

        approverBaseInfoRoot = (RelativeLayout) findViewById(R.id.approver_base_info_root);
        // A long press copies the flow number to the clipboard, but only once the data is loaded
        // and the number is non-empty.
        approverBaseInfoRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (application != null && !application.getFlow_no().equals("")) {
                    CommonUtils.copyToClipboard(ApplicationDetailActivity.this, application.getFlow_no(), "流水号复制成功");
                }
                return true;
            }
        });

        followerRoot = (LinearLayout) findViewById(R.id.application_follower_root);
        followerNameRoot = (RelativeLayout) findViewById(R.id.application_follower_name_root);
        // The flow starter or any listed approver opens the editable follower picker seeded with
        // the current followers; other users only get the read-only member list, and only when
        // followers exist.
        followerNameRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canOperate()) {
                    ActivityNavigator.startSelectGroupUserWithCaller(ApplicationDetailActivity.this, 28, application.getFlow_id(),
                            loadApprovers(application.getFollower_uids()));
                } else if (application.getFollower_uids() != null && !application.getFollower_uids().isEmpty()) {
                    ActivityNavigator.startMemberList(ApplicationDetailActivity.this, application.getFollower_uids(), "");
                }
            }
        });
        followerCountText = (TextView) findViewById(R.id.application_follower_count_text);
        followerText = (TextView) findViewById(R.id.application_follower);
        bottomBar = (RelativeLayout) findViewById(R.id.application_detail_bottom);
        // Tapping the bottom bar, which shows the comment count, opens the comment panel.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments();
            }
        });
        feedNumText = (TextView) findViewById(R.id.application_detail_bottom_feed_num);
        topRoot = (RelativeLayout) findViewById(R.id.top_root);
        detailContent = (RelativeLayout) findViewById(R.id.application_detail_content);
    }

    /**
     * Asks for confirmation before an approver decision; only the positive button sends anything,
     * and the extra argument is empty because only a transfer needs a target user id.
     */
    public void confirmApproval(final ApplicationContent.ApproverItem approver, final String comment, final String action) {
        String title = "";
        // Only the agree action gets a non-empty dialog title.
        if (action.equals("1")) {
            title = "确定同意申请?";
        } else if (action.equals("2")) {
            title = "";
        }
        AlertDialog dlg = DialogUtils2.createTitledDialog(ApplicationDetailActivity.this, title)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SubmitApprovalTask(approver, action, comment, "").executeOnExecutor(BaseRequest.executor, new Void[0]);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * Reverses the hiding done in LoadApplicationTask.onPreExecute by hiding the loader and
     * showing the scroll content and bottom bar; refreshViews calls it directly for type "7",
     * which loads no fragment.
     */
    public void restoreConnection(){
        loadingView.setVisibility(View.INVISIBLE);
        scrollRoot.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * After confirmation, sends an IdDetailTask for this flow; on success it drops the flow's
     * contact key and "flow_" read mark, sets result 53 and closes, on failure it only shows a
     * toast.
     */
    private void cancelApplication() {
        AlertDialog dlg = DialogUtils2.createTitledDialog(this, "")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IdDetailTask idDetailTask = new IdDetailTask(applicationId);
                        idDetailTask.setListener(new RequestCallback() {
                            @Override
                            public void onStart() {
                                showSubmitProgress();
                            }

                            @Override
                            public void onComplete(BaseContent content) {
                                dismissProgress();
                                if(CommonUtils.checkResponseSuccess(content, ApplicationDetailActivity.this, false)){
                                    ChatDataManager.getInstance().removeContactKey(applicationId);
                                    ChatDataManager.getInstance().removeReadMark("flow_" + applicationId);
                                    CommonUtils.showToast("", 10);
                                    setResult(53);
                                    finish();
                                }else{
                                    CommonUtils.showToast("", 10);
                                }
                            }
                        });
                        idDetailTask.execute2();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * Confirms before unfollow runs; cancelling the dialog changes nothing.
     */
    private void confirmUnfollow() {
        AlertDialog dlg = DialogUtils2.createTitledDialog(this, "是否确认不在关注此申请单?")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unfollow();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * Recalls the flow by submitting action "5" with a fresh empty ApproverItem, since no approver
     * is acting; SubmitApprovalTask still reads getApr_id from that blank item.
     */
    private void recallApplication() {
        AlertDialog dlg = DialogUtils2.createTitledDialog(this, "")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SubmitApprovalTask(new ApplicationContent.ApproverItem(),
                                "5","", "").executeOnExecutor(BaseRequest.executor, new Void[0]);
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dlg.show();
    }

    /**
     * Builds the dropdown options from three checks: the starter gets options by flow status ("2",
     * "5" or "0"), status "1" adds one for anyone, and followers get one more; the selected label
     * is then matched to an action.
     */
    private void showMoreMenu() {
        ArrayList<String> options = new ArrayList<String>();

        // Options depend on whether the current user started the flow and on the flow status
        if(application.getFlow_uid().equals(currentUser.getId())){
            if(application.getFlow_status().equals("2")){
                options.add("");
            }else if(application.getFlow_status().equals("5")){
                options.add("");
                options.add("");
            }else if (application.getFlow_status().equals("0")){
                options.add("");
            }
        }
        // This check is outside the starter block, so any viewer of a flow with status "1" gets
        // this option.
        if(application.getFlow_status().equals("1")){
               options.add("");
        }
        if(isFollower()){
            options.add("");
        }

        DropDownMenu dropDownMenu = new DropDownMenu(this, options, new DropDownMenu.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Object item) {
                String option = (String) item;
                if (option.equals("")) {
                    cancelApplication();
                } else if (option.equals("")) {
                    if (CommonUtils.checkProfessionalAccess(ApplicationDetailActivity.this, "")) {
                        // A flow created from a template is only re-created when that template id
                        // is still in the local config; an empty template id skips the check and
                        // goes straight to the creation screen prefilled with this application.
                        if (!application.getFlow_tid().equals("") && ChatDataManager.getInstance().getShenpiConfigItem(application.getFlow_tid()) == null) {
                            CommonUtils.showToast("模板已被删除", 10);
                        } else {
                            ActivityNavigator.startCreateApplication(ApplicationDetailActivity.this, application.getFlow_type(), application.getFlow_tid(), application.getFlow_tname(), application);
                        }
                    }
                } else if (option.equals("")) {
                    recallApplication();
                } else if (option.equals("")) {
                    // Requests an export for this flow; on success the response is cast to
                    // ApplicaitonPdfContent and its file URL is opened with buildTitle as the
                    // display title.
                    NameRequest nameRequest = new NameRequest(applicationId);
                    nameRequest.setListener(new RequestCallback() {
                        @Override
                        public void onStart() {
                            showSubmitProgress();
                        }

                        @Override
                        public void onComplete(BaseContent content) {
                            dismissProgress();
                            if(CommonUtils.checkResponseSuccess(content, ApplicationDetailActivity.this, false)){
                                CommonUtils.showToast("", 10);
                                ApplicaitonPdfContent applicaitonPdfContent = (ApplicaitonPdfContent) content;
                                FileOpenManager.getInstance().openFile(applicaitonPdfContent.getData().getFile_url(), buildTitle());
                            }else{
                                CommonUtils.showToast("", 10);
                            }
                        }
                    });
                    nameRequest.execute2();
                } else if(option.equals("")){
                    confirmUnfollow();
                }
            }
        });
        dropDownMenu.show(rightButton);
    }

    /**
     * Fills every section from the loaded application; updateRightButton runs after updateHeader
     * so its show-or-hide decision is the final one.
     */
    private void refreshViews() {
        updateContent();
        updateHeader();
        approverView.setData(application.getAprs_info(), application.getCur_apr_uid(), application.getFlow_status());
        // Type "7" has no detail fragment, so the content is shown right away through
        // restoreConnection.
        if(!flowType.equals("7")){
            loadFragment();
        }else{
            restoreConnection();
        }

        updateFollowers();
        updateRightButton();
    }

    /**
     * Shows the menu button for the starter, for a flow with status "1", or for a follower, which
     * are the cases showMoreMenu checks when adding options; otherwise it is hidden.
     */
    private void updateRightButton() {
        if (application.getFlow_uid().equals(currentUser.getId()) || application.getFlow_status().equals("1") || isFollower()) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null follower lists clear both texts; otherwise the count text ends with ")" and
     * the names are joined from the ids by CommonUtils.
     */
    private void updateFollowers() {
        if (application.getFollower_uids() == null || application.getFollower_uids().isEmpty()) {
            followerCountText.setText("");
            followerText.setText("");
        } else {
            followerCountText.setText("" + application.getFollower_uids().size() + ")");
            followerText.setText(CommonUtils.joinUserNamesFromIds(application.getFollower_uids()));
        }
    }

    /**
     * Maps user ids to GroupUser objects from ChatDataManager, dropping ids it doesn't know; a
     * null list gives an empty result, and ["a","b"] with only "a" known gives a one-element list.
     */
    private ArrayList<GroupInfoContent.GroupUser> loadApprovers(ArrayList<String> ids) {
        ArrayList<GroupInfoContent.GroupUser> groupUsers = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
                if (user != null) groupUsers.add(user);
            }
        }
        return groupUsers;
    }

    /**
     * True for the flow starter or for any user who appears in the approver list, whatever that
     * approver's status.
     */
    private boolean canOperate() {
        if (application.getFlow_uid().equals(currentUser.getId())) return true;
        if (application.getAprs_info() != null) {
            for (ApplicationContent.ApproverItem item : application.getAprs_info()) {
                if (item.getUser_id().equals(currentUser.getId())) return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the flow id or the follower list is null, otherwise scans the list for
     * the current user's id.
     */
    private boolean isFollower() {
        if (application.getFlow_id() == null || application.getFollower_uids() == null) return false;
        for (String follower : application.getFollower_uids()) {
            if (follower.equals(currentUser.getId())) return true;
        }
        return false;
    }

    /**
     * Sends the follower list minus the current user, as a JSON array, for this flow; e.g.
     * ["u1","me","u2"] is sent as ["u1","u2"]. The local list is replaced only after the server
     * confirms success.
     */
    private void unfollow() {
        final ArrayList<String> followers = new ArrayList<>();
        followers.addAll(application.getFollower_uids());
        // ArrayList.remove with a String removes only the first matching entry.
        followers.remove(currentUser.getId());
        PairRequest request = new PairRequest(application.getFlow_id(), JSON.toJSONString(followers));
        request.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent result) {
                dismissProgress();
                if (CommonUtils.checkResponseSuccess(result, ApplicationDetailActivity.this, false)) {
                    application.setFollower_uids(followers);
                    updateFollowers();
                    updateRightButton();
                }
            }

            @Override
            public void onStart() {
                showSubmitProgress();
            }
        });
        request.execute2();
    }

    /**
     * A missing comment list counts as zero.
     */
    private void updateCommentCount(){
        int count = application.getComments() != null ? application.getComments().size() : 0;
        feedNumText.setText("" + count);
    }

    /**
     * Creates and shows the panel only if none exists, so taps while it is open do nothing.
     */
    private void openComments() {
        if (commentPopup == null) {
            commentPopup = new TaskChatDialog(this, topRoot, application, new TaskChatDialog.PanelListener() {
                @Override
                public void onPanelShown(boolean animate) {
                    // An animated show shrinks the detail area to 95% over 300 ms; an animated
                    // hide scales it back to 100%.
                    if(animate){
                        com.nineoldandroids.view.ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(0.95F).scaleY(0.95F);
                    }
                }

                @Override
                public void onPanelHidden(boolean animate) {
                    // The non-animated hidden callback is treated as the end of the panel's life:
                    // the reference is dropped so the next tap builds a new panel, and the count
                    // is re-read from application's comments.
                    if(!animate){
                        commentPopup = null;
                        updateCommentCount();
                    }else{
                        com.nineoldandroids.view.ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(1.0F).scaleY(1.0F);
                    }
                }
            });
            commentPopup.show2(true);
        }
    }

    /**
     * Loads the starter's avatar when that user is known locally, sets the title and time line,
     * and chooses the pass, reject or recall stamp for status "1", "2" or "5", hiding it
     * otherwise.
     */
    private void updateHeader() {
        GroupInfoContent.GroupUser userForHead = ChatDataManager.getInstance().getGroupUser(application.getFlow_uid());

        if (userForHead != null) {
            ImageLoader.getInstance().displayImage(userForHead.getAvatar(), avatar, DefaultBitmaps.getTransparent(), resourceHolder);
        }
        approverTitle.setText(buildTitle());
        // The time line is the formatted start time followed directly by the flow number.
        approverTime.setText(CommonUtils.formatDateForDisplay(application.getFlow_stime()) + "" + application.getFlow_no());
        if (application.getFlow_status().equals("1")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.pass);
        } else if (application.getFlow_status().equals("2")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.reject);
        } else if (application.getFlow_status().equals("5")) {
            stateImage.setVisibility(View.VISIBLE);
            stateImage.setImageResource(R.drawable.recall);
        } else {
            stateImage.setVisibility(View.GONE);
        }
        // This only turns the button on; refreshViews calls updateRightButton afterwards, which
        // may hide it again.
        if (application.getFlow_uid().equals(currentUser.getId())) {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The name comes from the local user's nickname, else the flow's stored nickname, else empty;
     * type "7" appends the item title in brackets, "8" the template name, and all other types the
     * leave-type name from CommonUtils.
     */
    private String buildTitle() {
        StringBuilder builder = new StringBuilder();
        String name;
        GroupInfoContent.GroupUser user;
        user = ChatDataManager.getInstance().getGroupUser(application.getFlow_uid());
        if (user != null) {
            name = user.getNickname();
        } else if (!application.getFlow_nickname().equals("")) {
            name = application.getFlow_nickname() + "";
        } else {
            name = "";
        }
        if(flowType.equals("7")){
            builder.append(name + "["+application.getItem().getTitle()+"]");
        }else if(flowType.equals("8")){
            builder.append(name);
            builder.append("");
            builder.append(application.getFlow_tname());
            builder.append("");
        }else{
            builder.append(name);
            builder.append("");
            builder.append(CommonUtils.getLeaveTypeName(flowType));
            builder.append("");
        }

        return builder.toString();
    }

    /**
     * Mirrors a successful transfer locally: the acting approver becomes status "3" with target,
     * comment and time, and a new status "0" entry at the same level is inserted right after it;
     * e.g. [A, B] with A transferring to C becomes [A, C, B] with C current.
     */
    private void insertApprover(ApplicationContent.ApproverItem approver, String user, String comment) {
        ApplicationContent.ApproverItem newApprover = new ApplicationContent.ApproverItem();
        newApprover.setUser_id(user);
        newApprover.setStatus("0");
        newApprover.setLevel(approver.getLevel());
        newApprover.setFrom_user_id(approver.getUser_id());

        approver.setStatus("3");
        approver.setTo_user_id(user);
        approver.setDesc(comment);
        approver.setDtime(CommonUtils.getCurrentDateTime());

        for (int i = 0; i < application.getAprs_info().size(); i++) {
            // The match is by reference, so an approver object not taken from this list is still
            // updated but nothing is inserted and the current approver does not change.
            if (approver == application.getAprs_info().get(i)) {
                application.getAprs_info().add(i + 1, newApprover);
                application.setCur_apr_uid(user);
                approverView.setData(application.getAprs_info(), application.getCur_apr_uid(), application.getFlow_status());
                break;
            }
        }
    }

    /**
     * Hides the description item when its text is empty, and always hands the attachments to the
     * attachment controller.
     */
    private void updateContent() {
        if(application.getDesc().getContent().equals("")){
            detailSettingItem.setVisibility(View.GONE);
        }else{
            detailSettingItem.setTextContent(application.getDesc().getContent());
        }
        attachmentController.setFileItems(application.getDesc().getAttachments());
    }

    /**
     * Picks the detail fragment from flowType ("1" to "6", "8"), binds it to the application, then
     * swaps it into application_root; any exception is printed and the activity stays open.
     */
    public void loadFragment() {
        try {
            if (flowType.equals("1")) {
                currentFragment = new LeaveApplicationFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("4")) {
                currentFragment = new OutworkApplicationFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("6")) {
                currentFragment = new ProcurementDetailFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("5")) {
                currentFragment = new ReimbursementDetailFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("3")){
                currentFragment = new TravelDetailFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("2")){
                currentFragment = new WorkDetailFragment();
                currentFragment.bindData(this, application, 0);
            } else if (flowType.equals("8")){
                // Only the type "8" fragment gets the title-bar helper, through bindWithListener
                // instead of bindData.
                currentFragment = new ApplicationConfigFragment();
                ((ApplicationConfigFragment)currentFragment).bindWithListener(this, application, titleBarHelper, 0);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.application_root, currentFragment);
            // Runs from AsyncTask.onPostExecute, which can come after the activity saved its
            // state; a plain commit would throw IllegalStateException then.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A transfer picker result submits action "3" with the first selected user's id as the
        // extra; an empty selection sends nothing.
        if (requestCode == 36 && resultCode == 52) {
            ArrayList<GroupInfoContent.GroupUser> users = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
            if (!users.isEmpty()) {
                new SubmitApprovalTask(pendingApprover, "3", pendingComment, users.get(0).getUser_id()).executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        } else if (resultCode == 53) {
            setResult(53);
        } else if (requestCode == 36 && resultCode == 58) {
            ArrayList<GroupInfoContent.GroupUser> userArrayList = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ArrayList<String> userIds = new ArrayList<>();

            for (GroupInfoContent.GroupUser user : userArrayList) {
                userIds.add(user.getUser_id());
            }
            if (application != null) {
                application.setFollower_uids(userIds);
                updateFollowers();
                updateRightButton();
            }
        } else {
            // Results not handled above are passed to the comment panel when one exists.
            if(commentPopup != null){
               commentPopup.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onUserChanged(boolean logout) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends one approver action for this flow and, on success, updates the local model to match;
     * the actions used here are "1" agree, "2" decline, "3" transfer with the target user id in
     * extra, and "5" recall.
     */
    public class SubmitApprovalTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        BaseContent result;
        ApplicationContent.ApproverItem approver;
        String action;
        String comment;
        String extra;

        SubmitApprovalTask(ApplicationContent.ApproverItem approver, String action, String comment, String extra){
            this.approver = approver;
            this.action = action;
            this.comment = comment;
            this.extra = extra;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the executor thread; the response is kept in result for onPostExecute on the
            // main thread.
            result = ServerApi.handleFlow(currentUser.getId(), currentUser.getToken(), applicationId, action, extra, comment, approver.getApr_id());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog blocks further taps until the request ends.
            progressDialog = DialogUtils.createTitledDialog(ApplicationDetailActivity.this, "");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(result, ApplicationDetailActivity.this, false)) {
                // Each branch edits only the in-memory application and redraws; no reload is
                // started.
                if (action.equals("3")) {
                    insertApprover(approver, extra, comment);
                } else if (action.equals("2")) {
                    approver.setStatus(action);
                    approver.setDesc(comment);
                    approver.setDtime(CommonUtils.getCurrentDateTime());
                    application.setFlow_status(action);
                    approverView.setData(application.getAprs_info(), application.getCur_apr_uid(), application.getFlow_status());
                    updateHeader();
                } else if (action.equals("1")) {
                    approver.setStatus(action);
                    approver.setDesc(comment);
                    approver.setDtime(CommonUtils.getCurrentDateTime());
                    int size = application.getAprs_info().size();
                    // indexOf finds the approver's position; agreeing at the last position sets
                    // the flow status to "1", otherwise the next entry becomes current, e.g. with
                    // three approvers, index 1 moves to index 2 and index 2 completes the flow.
                    int current = application.getAprs_info().indexOf(approver);
                    if (current == size-1) {
                        application.setFlow_status(action);
                    } else {
                        ApplicationContent.ApproverItem nextApprover = application.getAprs_info().get(current + 1);
                        application.setCur_apr_uid(nextApprover.getUser_id());
                    }
                    approverView.setData(application.getAprs_info(), application.getCur_apr_uid(), application.getFlow_status());
                    updateHeader();
                } else if (action.equals("5")) {
                    application.setFlow_status(action);
                    approverView.setData(application.getAprs_info(), application.getCur_apr_uid(), application.getFlow_status());
                    updateHeader();
                    // Recall also clears this flow's read mark.
                    ChatDataManager.getInstance().removeReadMark("flow_" + applicationId);
                }
                // Every successful action drops the contact key and sets result 53 so the caller
                // can tell the flow changed.
                ChatDataManager.getInstance().removeContactKey(applicationId);
                CommonUtils.showToast("", 10);
                setResult(53);
            } else {
                CommonUtils.showToast("", 10);
            }
        }
    }

    /**
     * Back closes an open comment panel with animation instead of leaving the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(commentPopup != null && keyCode == KeyEvent.KEYCODE_BACK){
            commentPopup.hide(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the flow detail off the main thread and, on success, stores it and redraws
     * everything; on failure it closes the activity.
     */
    public class LoadApplicationTask extends AsyncTask<Void, Void, Void> {
        ApplicationContent response;

        @Override
        protected Void doInBackground(Void... args) {
            response = ServerApi.getFlowDetail(currentUser.getId(), currentUser.getToken(), applicationId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows only the loader while the request runs; restoreConnection or the fragment path
            // makes the content visible again.
            loadingView.setVisibility(View.VISIBLE);
            scrollRoot.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (CommonUtils.checkResponseSuccess(response, ApplicationDetailActivity.this, false)) {
                // A successful load clears this flow's read mark.
                ChatDataManager.getInstance().removeReadMark("flow_" + applicationId);

                application = response.getData();
                flowType = application.getFlow_type();
                refreshViews();
                updateCommentCount();
                // An open panel gets the new data; otherwise a panel is opened once if the
                // activity was started from the feed.
                if(commentPopup != null) {
                    commentPopup.updateContent(application);
                }else if(fromFeed){
                    fromFeed = false;
                    openComments();
                }
            }else{
                finish();
            }
        }
    }

    @Override
    public boolean onCustomEvent(Object eventObj){
        if(eventObj instanceof GroupChatContent){
            GroupChatContent chatMsg = (GroupChatContent) eventObj;
            if(chatMsg != null){
                if(applicationId.equals(CommonUtils.extractIdFromKey(chatMsg.getParams().getIdentify_id())) && chatMsg.getType().equals("flow_notice")){
                    if(chatMsg.getParams().getMsg_type().equals("flow_comment") || chatMsg.getParams().getMsg_type().equals("") || chatMsg.getParams().getMsg_type().equals("voice")){
                        // The message is deep-cloned so that setting its content below does not
                        // change the object other listeners receive.
                        final GroupChatContent msg = (GroupChatContent) chatMsg.deepClone();
                        if(commentPopup != null){
                            return commentPopup.matchesIdentity(msg);
                        }else if(application != null){
                            ArrayList<CustomerCommentsItemContent> comments = application.getComments();
                            // A flow loaded without comments gets a new list so the first incoming
                            // comment can be stored.
                            if(comments == null){
                                comments = new ArrayList<CustomerCommentsItemContent>();
                                application.setComments(comments);
                            }
                            // A non-empty msg_data replaces the message content before conversion.
                            if (!msg.getParams().getMsg_data().equals("")) {
                                msg.setContent(msg.getParams().getMsg_data());
                            }
                            comments.add(TaskChatDialog.toComment(msg));

                            updateCommentCount();
                        }
                    }
                }
            }
        }
        return false;
    }
}
