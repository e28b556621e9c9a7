/*
 * Shows the profile page for one group member, given either a parcelable user or a user id in the
 * starting intent. onCreate resolves the user and calls restoreConnection to bind views, click
 * handlers and the initial row list. It then starts two AsyncTasks on BaseRequest.executor that
 * fetch member details and task counts. Their onPostExecute callbacks update views on the UI
 * thread. updateViews re-renders from user and memberDetail and shows or hides rows, keeping
 * visibleViews in step so that updateCardBackgrounds can style the shown rows as one card stack.
 * restoreConnection must run before any updateViews call because it assigns every view field that
 * updateViews writes.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.EmailSender;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupProjectAndTaskCountContent;
import com.smart.content.MemberInfoContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.ImagePreviewDialog;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class UserInfoActivity extends GroupsBaseActivity {
    /**
     * The member being shown: read from the intent or looked up by id, and replaced when the
     * request-39 result returns a user.
     */
    private GroupInfoContent.GroupUser user;
    /**
     * Server-side detail; it stays null until UserDetailTask succeeds or a result returns one, so
     * updateViews skips the position, phone and mail rows while it is null.
     */
    private MemberInfoContent.MemberDetailInfo memberDetail = null;
    private TextView titleText;
    private CircleAvatar avatar;
    private TextView nameHint;
    private TextView positionText;
    private TextView phoneText;
    private TextView mailText;
    private LinearLayout rightTitleButton;
    private LinearLayout leftTitleButton;
    private RelativeLayout userInfoView;

    private RelativeLayout sendMsgRoot;
    private RelativeLayout taskRoot;
    private RelativeLayout fileRoot;
    private RelativeLayout recordRoot;

    private RelativeLayout customerRoot;

    private RelativeLayout phoneRoot;
    private RelativeLayout mailRoot;
    private TextView organizationText;
    private TextView userIdText;

    private TextView taskCountText;
    private TextView customerCountText;

    /**
     * Counts are kept as the strings received, shown in taskCountText and also built into the task
     * list route when the task row is tapped.
     */
    private String taskCount = null;
    private String expireCount = null;
    private String completeCount = null;

    /**
     * Rows currently shown, in display order; each row's tag holds its divider view, which
     * updateCardBackgrounds casts and toggles.
     */
    private ArrayList<View> visibleViews = new ArrayList<View>();

    /**
     * Divider views, each stored as the tag of its row in restoreConnection before the row is
     * registered.
     */
    private View taskRootLine;
    private View customerRootLine;
    private View fileRootLine;
    private View recordRootLine;
    private View sendMsgRootLine;
    private View phoneRootLine;
    private View mailRootLine;
    /**
     * When non-empty, this id takes precedence over the parcelable user through a ChatDataManager
     * lookup.
     */
    private String userId;

    @Override
    public void onUserChanged(boolean isFirstLogin) {
        // Re-renders with the current user and memberDetail whenever the logged-in user changes.
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);

        this.user = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        this.userId = getIntent().getStringExtra("INTENT_USER_ID_KEY");

        if (this.user == null && this.userId == null) {
            finish();
        }else{
            // A non-empty id replaces any parcelable user; if the lookup returns null the activity
            // finishes, even when the intent also carried a user.
            if (!TextUtils.isEmpty(userId)){
                this.user = ChatDataManager.getInstance().getGroupUser(userId);
            }
            if (this.user == null) {
                finish();
            }else {
                // Views must be bound first because both tasks write to them in onPostExecute.
                restoreConnection();

                // Both tasks share one executor, and neither waits for the other; each writes its
                // own fields and views.
                new UserDetailTask().executeOnExecutor(BaseRequest.executor);
                new TaskCountTask().executeOnExecutor(BaseRequest.executor);

                // The group id is the user id with a "p2p_" prefix, for example user id "abc"
                // gives "p2p_abc".
                setGroupId("p2p_" + this.user.getUser_id());
            }
        }
    }

    /**
     * Nested class that performs the user detail loading process
     * in a background thread and handles the loading result.
     */
    public class UserDetailTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the response; it stays null when no logged-in id exists, and onPostExecute then
         * relies on checkResponseSuccess to reject it.
         */
        private MemberInfoContent detail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// Skips the request when there is no logged-in user or its id is empty.
        	if (currentUser != null && !"".equals(currentUser.getId())) {
				this.detail = ServerApi.getCompanyUserInfo(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), user.getUser_id());
			}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Applies the detail only on a successful response with data; otherwise the screen
            // keeps the values taken from the intent user.
            if (CommonUtils.checkResponseSuccess(this.detail, null, false)
                    && this.detail.getData() != null) {

                memberDetail = this.detail.getData();
                updateViews();

                // Writes the server's avatar and nickname back into ChatDataManager only where
                // they differ from the user shown.
                if (!memberDetail.getAvatar().equals(user.getAvatar())){
                    ChatDataManager.getInstance().setUserAvatar(memberDetail.getUser_id(), memberDetail.getAvatar());
                }
                if (!memberDetail.getNickname().equals(user.getNickname())){
                    ChatDataManager.getInstance().setUserNickname(memberDetail.getUser_id(), memberDetail.getNickname());
                }

                userIdText.setText(memberDetail.getTuishiben_id());
            }
        }

    }

    /**
     * Nested class that loads the user's task counts
     * in a background thread and shows them.
     */
    public class TaskCountTask extends AsyncTask<Void, Void, Void> {

        /**
         * Response of the count request; it stays null until doInBackground assigns it.
         */
        GroupProjectAndTaskCountContent taskCountData = null;

        @Override
        protected Void doInBackground(Void... params) {

            taskCountData = ServerApi.getTaskCountByP2PUid(currentUser.getId(), currentUser.getToken(), user.getUser_id());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On a failed response it returns early, so counts and the task label stay unchanged.
            if (!CommonUtils.checkResponseSuccess(taskCountData, UserInfoActivity.this, false)) {
                return;
            }
            if (taskCountData.getData() != null) {
                taskCount = taskCountData.getData().getTask_count();
                completeCount = taskCountData.getData().getComplete_count();
                expireCount = taskCountData.getData().getExpire_count();
                taskCountText.setText("(" + taskCount + ")");

                // A count that is not a valid integer is treated as 0.
                int totalNum = CommonUtils.parseIntOrDefault(taskCount, 0);
                int expireNum = CommonUtils.parseIntOrDefault(expireCount, 0);
                int noExpireNum = totalNum - expireNum;

                // Worked cases: total 5 with 0 expired shows "(5)". Total 5 with 2 expired shows
                // "(2+3)" with the 2 highlighted. Total 2 with 2 expired, or more expired than
                // total, leaves noExpireNum at 0 or below, so the else branch shows only "(2)".
                if (expireNum == 0) {
                    taskCountText.setText("(" + taskCount + ")");
                } else if (noExpireNum > 0) {
                    taskCountText.setText(Html.fromHtml("<font color=#555555>(</font>" +
                            "<font color=#EA6363>" + expireNum + "</font>" +
                            "<font color=#555555>+" + noExpireNum + ")</font>"));
                }else{
                    taskCountText.setText(Html.fromHtml("<font color=#555555>(</font>" +
                            "<font color=#EA6363>"+expireNum+"</font>" +
                            "<font color=#555555>)</font>"));
                }

            }
        }
    }

    /**
     * Offers call, SMS, copy and cancel. The click handler matches on item text, so each label
     * here and in the comparisons must stay identical. Cancel has no branch and only dismisses.
     */
    private void showContactDialog() {
        ArrayList<String> showItems = new ArrayList<String>();
        CharSequence conversationBtn = "拨打电话";
        showItems.add(conversationBtn.toString());

        CharSequence sendMsgBtn = "发送短信";
        showItems.add(sendMsgBtn.toString());

        CharSequence copyBtn = "复制";
        showItems.add(copyBtn.toString());


        CharSequence cancelBtn = "取消";
        showItems.add(cancelBtn.toString());

        final CharSequence[] items = showItems.toArray(new CharSequence[showItems.size()]);
        DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int item) {
                                       dialog.dismiss();
				                       CharSequence click = items[item];
										// memberDetail is non-null here because this dialog is
										// opened only from the phone row listener, which
										// updateViews sets when memberDetail exists.
										if (click.equals("拨打电话")) {
											Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ memberDetail.getPhoneno()));
											// The call starts only when checkCallPermission
											// returns true; otherwise the tap does nothing further
											// here.
											if (CommonUtils.checkCallPermission(UserInfoActivity.this))
												startActivity(dialIntent);
				                       }else if (click.equals("发送短信")){
                                           Uri smsToUri = Uri.parse("smsto:"+ memberDetail.getPhoneno());
                                           Intent mIntent = new Intent( Intent.ACTION_SENDTO, smsToUri);
                                           // Opens the SMS app addressed to the member with an
                                           // empty body.
                                           mIntent.putExtra("sms_body", "");
                                           startActivity(mIntent);
                                       }else if (click.equals("复制")){
                                           // Copies the shown phone text, which updateViews set
                                           // from memberDetail's phone number.
                                           CommonUtils.copyToClipboard(GroupsBaseActivity.topActivity, phoneText.getText().toString(), "号码复制成功");
				                       }
								   }
        }).create().show();


    }

    /**
     * Called after detail arrives, on user change and on activity results, so every branch both
     * shows and hides to undo earlier calls.
     */
    private void updateViews(){

        if (memberDetail != null) {
            positionText.setText(memberDetail.getTitle());
            userIdText.setText(memberDetail.getTuishiben_id());
            // An empty phone number hides the row and drops it from visibleViews so the card
            // shapes skip it; a listener is re-attached on each call.
            if (!memberDetail.getPhoneno().equals("")) {
                phoneText.setText(memberDetail.getPhoneno());
                phoneRoot.setVisibility(View.VISIBLE);
                phoneRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showContactDialog();
                    }
                });
            }else{
                phoneRoot.setVisibility(View.GONE);
                setRowVisible(phoneRoot, false);
            }

            // Same handling as the phone row: an empty email hides and unregisters the row.
            if (!memberDetail.getEmail().equals("")) {
                mailText.setText(memberDetail.getEmail());
                mailRoot.setVisibility(View.VISIBLE);
                mailRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendEmail();
                    }
                });
            }else{
                mailRoot.setVisibility(View.GONE);
                setRowVisible(mailRoot, false);
            }
        }

        //标题初始化
        nameHint.setText(user.getNickname());
        titleText.setText(user.getNickname());

        // The avatar is reloaded here because user may have been replaced by an activity result.
        ImageLoader.getInstance().displayImage(user.getAvatar(), avatar,  DefaultBitmaps.getTransparent(), resourceHolder);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(GroupsBaseActivity.topActivity);
                ArrayList<String> images = new ArrayList<>();
                // The preview gets a one-item list built from the avatar, opened at index 0.
                images.add(CommonUtils.getNormalImageUrl(user.getAvatar()));
                imagePreviewDialog.showUrls(images, 0);
            }
        });

        showBelongGroups(organizationText, user);
        // The customer row is hidden and unregistered on every call, then shown again only when
        // the checks below pass.
        customerRoot.setVisibility(View.GONE);
        setRowVisible(customerRoot, false);

        //客户
        customerCountText.setText("");
        // The count shows only when the viewer is in the CRM and either views their own profile or
        // the shown user is also in the CRM; the count is the size of the list of customers the
        // shown user manages.
        if (ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {

            if (currentUser.getId().equals(user.getUser_id())) {
                //如果查看的是自己
                showCustomerRow();
                customerCountText.setText("("+ ChatDataManager.getInstance().getCustomersManagedBy(user.getUser_id()).size()+")");
            }else{
                if (ChatDataManager.getInstance().isUserInCrm(user.getUser_id())) {
                    showCustomerRow();
                    customerCountText.setText("("+ ChatDataManager.getInstance().getCustomersManagedBy(user.getUser_id()).size()+")");
                }
            }
        }

        // Runs last because the row visibility and visibleViews changed above.
        updateCardBackgrounds();

    }

    /**
     * One visible row gets the single-card background with its divider hidden. With several rows,
     * the first gets a top shape, middle rows a mid shape, and the last a bottom shape with its
     * divider hidden. For three rows that gives top, mid, bottom. An empty list changes nothing.
     * Padding is reset after each background because setting a background can apply the drawable's
     * own padding.
     */
    private void updateCardBackgrounds(){
        if (visibleViews == null) {
            return;
        }
        if (visibleViews.size() == 1) {
            visibleViews.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card);
            visibleViews.get(0).setPadding(0, 0, 0, 0);
            ((View)visibleViews.get(0).getTag()).setVisibility(View.INVISIBLE);
        }else if (visibleViews.size() > 1) {
            visibleViews.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card_top);
            visibleViews.get(0).setPadding(0, 0, 0, 0);
            ((View)visibleViews.get(0).getTag()).setVisibility(View.VISIBLE);

            visibleViews.get(visibleViews.size()-1).setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
            visibleViews.get(visibleViews.size()-1).setPadding(0, 0, 0, 0);
            ((View)visibleViews.get(visibleViews.size()-1).getTag()).setVisibility(View.INVISIBLE);

            for (int i = 1; i < visibleViews.size() -1; i++){
                visibleViews.get(i).setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
                visibleViews.get(i).setPadding(0, 0, 0, 0);
                ((View)visibleViews.get(i).getTag()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reached only from the mail row listener, which updateViews attaches when memberDetail is
     * non-null.
     */
    private void sendEmail(){
        EmailSender sender = new EmailSender(this, memberDetail.getNickname(), memberDetail.getEmail());
        sender.send();
    }

    /**
     * Needs user to be non-null; each row's tag is set before setRowVisible so that
     * updateCardBackgrounds can cast the tags.
     */
    public void restoreConnection() {

        taskRootLine = findViewById(R.id.user_task_root_line);
        customerRootLine = findViewById(R.id.user_customer_root_line);
        fileRootLine = findViewById(R.id.user_file_root_line);
        recordRootLine = findViewById(R.id.user_record_root_line);
        sendMsgRootLine = findViewById(R.id.user_send_msg_root_line);
        phoneRootLine = findViewById(R.id.user_phone_root_line);
        mailRootLine = findViewById(R.id.user_mail_root_line);

        this.userInfoView = (RelativeLayout) findViewById(R.id.user_info_view);

        ImageView rightBtn = (ImageView) findViewById(R.id.rigth_info_btn);

        this.rightTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        this.rightTitleButton.setVisibility(View.GONE);
        // For this one fixed user id the right button is hidden and the info header gets no click
        // handler; for any other user, tapping the header opens the detail screen with the current
        // user and memberDetail, which may still be null.
        if(user.getUser_id().equals("52396ae0f5b787a72000000c")){
            rightBtn.setVisibility(View.GONE);
        }else{
            this.userInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startSettingUserDetail(UserInfoActivity.this, user, memberDetail, false);
                }
            });
        }

        this.leftTitleButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        this.leftTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoActivity.this.finish();
			}
		});
        this.titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(user.getNickname());

        this.nameHint = (TextView) findViewById(R.id.user_name_hint);
        nameHint.setText(user.getNickname());


        this.positionText = (TextView) findViewById(R.id.user_position);
        this.organizationText = (TextView) findViewById(R.id.user_organization);
        this.userIdText = (TextView) findViewById(R.id.user_id);

        this.avatar = (CircleAvatar) findViewById(R.id.user_avatar);

        ImageLoader.getInstance().displayImage(user.getAvatar(), avatar,  DefaultBitmaps.getTransparent(), resourceHolder);

        //发送消息
        sendMsgRoot = (RelativeLayout) findViewById(R.id.user_send_msg_root);
        // Links the row to its divider for updateCardBackgrounds.
        sendMsgRoot.setTag(sendMsgRootLine);
        sendMsgRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ActivityNavigator.startUserChat(UserInfoActivity.this, user.getUser_id(),
                        user.getNickname(),  user.getAvatar(), (GroupFileListContent.GroupFileContent) null, "");
            }
        });
        //个人任务
        taskRoot = (RelativeLayout) findViewById(R.id.user_task_root);
        taskRoot.setTag(taskRootLine);
        taskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example route: user "u1" with counts "5" and "2" opens
                // "job/list/0/0/0/0/u1/5/2".
                Router.getInstance().open("job/list/0/0/0/0/"+user.getUser_id()+"/"+taskCount+"/"+completeCount);
            }
        });
        this.taskCountText = (TextView) findViewById(R.id.setting_groups_task_num);

        //个人文件
        fileRoot = (RelativeLayout) findViewById(R.id.user_file_root);
        fileRoot.setTag(fileRootLine);
        fileRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example route: user "u1" opens "file/list/u1/" followed by the P2P type constant
                // and "/0/".
                Router.getInstance().open("file/list"+"/"+user.getUser_id()+"/"+AppConstants.TYPE_P2P+"/0/");
            }
        });
        //工作记录
        recordRoot = (RelativeLayout) findViewById(R.id.user_record_root);
        recordRoot.setTag(recordRootLine);
        recordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example route: user "u1" opens "workrecord/list/0/0/u1".
                Router.getInstance().open("workrecord/list" + "/" + "0/0/" + user.getUser_id());
            }
        });
        //客户
        customerRoot = (RelativeLayout) findViewById(R.id.user_customer_root);
        customerRoot.setTag(customerRootLine);
        customerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startCrmUserCustomerList(UserInfoActivity.this, user.getUser_id(), 1);
            }
        });


        //手机
        this.phoneText = (TextView) findViewById(R.id.user_phone_text);
        this.phoneRoot = (RelativeLayout) findViewById(R.id.user_phone_root);
        phoneRoot.setTag(phoneRootLine);
        phoneRoot.setVisibility(View.GONE);
        //邮箱
        this.mailText = (TextView) findViewById(R.id.user_mail_text);
        this.mailRoot = (RelativeLayout) findViewById(R.id.user_mail_root);
        mailRoot.setTag(mailRootLine);
        mailRoot.setVisibility(View.GONE);

        this.customerCountText = (TextView) findViewById(R.id.setting_groups_customer_num);

        // Registers the rows in this fixed order, which becomes their order in visibleViews. It
        // also makes each one visible, including phone and mail, until updateViews hides those
        // with empty values.
        setRowVisible(taskRoot, true);
        setRowVisible(customerRoot, true);
        setRowVisible(fileRoot, true);
        setRowVisible(recordRoot, true);
        setRowVisible(sendMsgRoot, true);
        setRowVisible(phoneRoot, true);
        setRowVisible(mailRoot, true);


        // On the viewer's own profile the send-message and file rows are hidden and unregistered.
        if (currentUser.getId().equals(user.getUser_id())) {
            //如果查看的是自己
            setRowVisible(sendMsgRoot, false);
            setRowVisible(fileRoot, false);
            sendMsgRoot.setVisibility(View.GONE);
            fileRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps visibleViews in step with visibility and adds no duplicates. New rows are appended at
     * the end, so a row shown again after being hidden moves to the end of the card order.
     */
    private void setRowVisible(View v, boolean visible){
        if (visible) {
            v.setVisibility(View.VISIBLE);
            if (!visibleViews.contains(v)) {
                visibleViews.add(v);
            }
        }else {
            v.setVisibility(View.GONE);
            if (visibleViews.contains(v)) {
                visibleViews.remove(v);
            }
        }
    }

    /**
     * Inserts the customer row right after the task row to match the layout order; if the task row
     * is not registered, indexOf returns -1 and the row goes to index 0. The caller must run
     * updateCardBackgrounds afterwards.
     */
    private void showCustomerRow() {
        customerRoot.setVisibility(View.VISIBLE);
        if (!visibleViews.contains(customerRoot)) {
            visibleViews.add(visibleViews.indexOf(taskRoot) + 1, customerRoot);
        }
    }


    /**
     * Joins the names of the user's groups with commas, for example "Sales,Design". The text is
     * left unchanged when there is no current group info or the user belongs to no groups.
     */
    public static void showBelongGroups(TextView organizationText, GroupInfoContent.GroupUser user){
        GroupInfoContent.GroupInfo companyInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
        if (companyInfo != null) {
            ArrayList<GroupInfoContent.GroupInfo> groups = companyInfo.getBelongGroups(user.getUser_id());
            if (groups != null && !groups.isEmpty()) {
                StringBuilder groupNamesBuilder = new StringBuilder();
                for(int index = 0; index < groups.size(); index++) {
                    groupNamesBuilder.append(groups.get(index).getGroup_name());
                    if (index != groups.size()-1) {
                        groupNamesBuilder.append(",");
                    }
                }
                organizationText.setText(groupNamesBuilder.toString());
            }
        }

    }

    @Override
    public boolean onCustomEvent(Object e) {
        // Re-checks group membership on each custom event before the base class handles it.
        checkGroupMembership();
        return super.onCustomEvent(e);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Values returned with RESULT_OK replace memberDetail and user only when present, and the
        // views are then refreshed.
        if (requestCode == 39 &&
                resultCode == RESULT_OK) {
            MemberInfoContent.MemberDetailInfo tempMemberDetail = data.getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");
            GroupInfoContent.GroupUser tempUser = data.getParcelableExtra("INTENT_USER_INFO_KEY");
            if (tempMemberDetail != null) {
				memberDetail = tempMemberDetail;
			}

            if(tempUser != null){
                user = tempUser;
            }
            updateViews();
        }else if (requestCode == 46 && resultCode == RESULT_OK){
            if (data!= null) {
                taskCount = data.getStringExtra("INTENT_JOB_COUNT_KEY");
                completeCount = data.getStringExtra("INTENT_JOB_COMPLETE_KEY");
                taskCountText.setText("("+ taskCount+")");
            }
        }
    }

}
