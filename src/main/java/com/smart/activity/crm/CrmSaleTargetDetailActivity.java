/*
 * Shows one CRM sales target: its title, people, a money progress bar and a time progress bar,
 * plus a comment count that opens a chat panel. onCreate reads the target id from the intent,
 * builds the views, then loads the target with NameOnlyRequest. The loaded SaleTargetContent is
 * held in target and every view is filled from it through refreshViews. The title-bar menu follows
 * or unfollows, edits, deletes or copies the target; the follow and delete calls work on clones
 * and change local state only after the server confirms. Comment events and edit results update
 * target in place and redraw only the affected views.
 */
package com.smart.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TaskChatDialog;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SaleTargetContent;
import com.smart.content.SaleTargetDetailContent;
import com.smart.custom.DropDownMenu;
import com.smart.custom.LoadingView;
import com.smart.request.IdTask;
import com.smart.request.NameOnlyRequest;
import com.smart.request.RequestCallback;
import com.smart.request.SaleTargetTask;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

public class CrmSaleTargetDetailActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY_SALE_TARGET = "action.notify.ai.saleTarget";

    /**
     * Non-null only while the comment panel is open; onCustomEvent, onActivityResult and onKeyDown
     * all send work to the panel first when it is set.
     */
    private TaskChatDialog chatDialog;
    private LinearLayout moneyRoot;
    private LinearLayout moneyFinishRoot;
    private LinearLayout moneyUnfinishRoot;
    private LinearLayout timeFinishRoot;
    private LinearLayout timeUnfinishRoot;

    private TextView estimateMoneyText;
    private TextView moneyFinishText;
    private TextView moneyUnfinishText;
    private TextView estimateTimeText;
    private TextView timeFinishText;
    private TextView timeUnfinishText;

    private TextView followerText;
    private TextView ownerText;
    private TextView creatorText;
    private LoadingView loadingView;
    private RelativeLayout targetRoot;
    private RelativeLayout topRoot;
    private RelativeLayout targetDetailContent;

    private TextView titlebarLeftText;
    private LinearLayout titlebarRightButton;
    private LinearLayout titlebarLeftButton;
    private LinearLayout moneyRatioRoot;
    private TextView moneyRatioText;
    private LinearLayout timeRatioRoot;
    private TextView timeRatioText;

    private TextView titleText;

    /**
     * Stays null until the first successful load, so views that read it are only filled from the
     * load callback or later.
     */
    private SaleTargetContent target = null;
    /**
     * Holds the intent extra and never changes afterward; it is used as the request key, the
     * read-mark suffix, and to match incoming comment events and edit results.
     */
    private String targetId = "";
    /**
     * A one-shot flag: when set, the comment panel opens automatically after the first successful
     * load, and then the flag is cleared.
     */
    private boolean openedFromFeed = false;
    private RelativeLayout jobDetailBottom;
    private TextView feedNumText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_target_detail);

        // If the extra is missing, targetId is null, and later string operations on it would fail.
        targetId = getIntent().getStringExtra("INTENT_CRM_SALE_TARGET_ID_KEY");
        openedFromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
        initViews();
        loadData();
    }


    private void initViews() {
        topRoot = (RelativeLayout) findViewById(R.id.top_root);
        targetDetailContent = (RelativeLayout) findViewById(R.id.target_detail_content);
        titlebarRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titlebarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOperationMenu();
            }
        });
        // Stays hidden until the load succeeds, because showOperationMenu reads target and needs
        // it to be set.
        titlebarRightButton.setVisibility(View.INVISIBLE);
        titlebarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titlebarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titlebarLeftText.setText("销售目标");
        titleText = (TextView) findViewById(R.id.target_title);
        estimateMoneyText = (TextView) findViewById(R.id.target_estimate_money);
        moneyRoot = (LinearLayout) findViewById(R.id.target_money_root);
        moneyRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the opportunity list filtered by this target's id through the router path.
                Router.getInstance().open("opportunity/list/0/"+targetId);
            }
        });
        moneyFinishRoot = (LinearLayout) findViewById(R.id.target_money_finish_root);
        moneyFinishText = (TextView) findViewById(R.id.target_money_finish_text);
        // All four segment labels start hidden; animateProgress shows each one only after its bar
        // has finished growing and is wide enough.
        moneyFinishText.setVisibility(View.GONE);
        moneyUnfinishRoot = (LinearLayout) findViewById(R.id.target_money_unfinish_root);
        moneyUnfinishText = (TextView) findViewById(R.id.target_money_unfinish_text);
        moneyUnfinishText.setVisibility(View.GONE);
        moneyRatioRoot = (LinearLayout) findViewById(R.id.target_money_ratio_root);
        moneyRatioText = (TextView) findViewById(R.id.target_money_ratio_text);
        estimateTimeText = (TextView) findViewById(R.id.target_estimate_time);
        timeFinishRoot = (LinearLayout) findViewById(R.id.target_time_finish_root);
        timeFinishText = (TextView) findViewById(R.id.target_time_finish_text);
        timeFinishText.setVisibility(View.GONE);
        timeUnfinishRoot = (LinearLayout) findViewById(R.id.target_time_unfinish_root);
        timeUnfinishText = (TextView) findViewById(R.id.target_time_unfinish_text);
        timeUnfinishText.setVisibility(View.GONE);
        timeRatioRoot = (LinearLayout) findViewById(R.id.target_time_ratio_root);
        timeRatioText = (TextView) findViewById(R.id.target_time_ratio_text);
        ownerText = (TextView) findViewById(R.id.target_owner_text);
        followerText = (TextView) findViewById(R.id.target_follower_text);
        creatorText = (TextView) findViewById(R.id.target_creator_text);
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        targetRoot = (RelativeLayout) findViewById(R.id.target_root);

        jobDetailBottom = (RelativeLayout) findViewById(R.id.job_detail_bottom);
        jobDetailBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        feedNumText = (TextView) findViewById(R.id.job_detail_bottom_feed_num);

    }

    /**
     * Hides the content and shows the spinner on start. On success it fills the views; on any
     * failure it closes the screen.
     */
    private void loadData(){
        NameOnlyRequest request = new NameOnlyRequest(targetId);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                targetRoot.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(BaseContent content) {
                if(CommonUtils.checkResponseSuccess(content, CrmSaleTargetDetailActivity.this,false)){
                    targetRoot.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    titlebarRightButton.setVisibility(View.VISIBLE);
                    // The cast assumes that a successful response to this request is always a
                    // SaleTargetDetailContent.
                    SaleTargetDetailContent saleTargetDetailContent = (SaleTargetDetailContent)content;
                    target = saleTargetDetailContent.getData();
                    refreshViews();
                    if(openedFromFeed){
                        openedFromFeed = false;
                        showPopup();
                    }
                    // Clears the unread marker keyed "salestarget_" plus the id. The no-authority
                    // and deleted errors below clear the same key before closing, so a target the
                    // user can no longer open does not stay marked unread.
                    ChatDataManager.getInstance().removeReadMark("salestarget_" + targetId);
                }else{
                    if(content != null && content.getErrorcode().equals("ERROR_NO_AUTHORITY")){
                        ChatDataManager.getInstance().removeReadMark("salestarget_" + targetId);
                        finish();
                    }else if(content != null && content.getErrorcode().equals("ERROR_BE_DELETED")){
                        ChatDataManager.getInstance().removeReadMark("salestarget_" + targetId);
                        finish();
                    }else{
                        finish();
                    }
                }
            }
        });

        request.execute2();

    }

    /**
     * Does nothing while a panel already exists, so repeated taps cannot stack dialogs.
     */
    private void showPopup() {
        if (chatDialog == null) {
            chatDialog = new TaskChatDialog(this, topRoot, target,
                    new TaskChatDialog.PanelListener() {

                        @Override
                        public void onPanelShown(boolean shown) {
                            // Shrinks the detail content to 95 percent over 300 ms while the panel
                            // is up.
                            if (shown) {
                                ViewPropertyAnimator.animate(targetDetailContent).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
                            }
                        }

                        @Override
                        public void onPanelHidden(boolean hidden) {
                            // A false flag drops the dialog reference and refreshes the count from
                            // target; a true flag restores the content to full scale.
                            if (!hidden) {
                                chatDialog = null;
                                updateCommentCount();
                            } else {
                                ViewPropertyAnimator.animate(targetDetailContent).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
                            }
                        }
                    });
            chatDialog.show2(true);

        }
    }

    /**
     * Shows the size of target's comment list, or 0 when the list is null.
     */
    private void updateCommentCount() {
        int feedNum = 0;
        if(target.getComments() != null){
            feedNum = target.getComments().size();
        }
        feedNumText.setText(""+feedNum);
    }

    /**
     * Redraws everything that depends on target; it is called after a load and after an edit
     * result that matches this id.
     */
    private void refreshViews() {
        updateUserInfo();
        updateMoneyProgress();
        updateTimeProgress();
        updateCommentCount();
    }

    private void updateUserInfo() {
        titleText.setText(target.getTitle());
        // Hides the follower line when the list is null or empty, so no empty label is shown.
        if(target.getFollower_uids() != null&& !target.getFollower_uids().isEmpty()){
            followerText.setVisibility(View.VISIBLE);
            followerText.setText("关注人:" +CommonUtils.joinUserNamesFromIds(target.getFollower_uids()));
        }else{
            followerText.setVisibility(View.GONE);
        }
        // Group ownership wins: if any group id exists, the first group's name is shown and owner
        // uids are ignored. If the lookup returns null in either branch, ownerText keeps its
        // previous text.
        if(target.getGroup_ids()!=null&& !target.getGroup_ids().isEmpty()){
            GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(target.getGroup_ids().get(0));
            if(groupInfo != null){
                ownerText.setText("执行人:" +groupInfo.getGroup_name());
            }
        }else if(target.getOwner_uids()!=null&& !target.getOwner_uids().isEmpty()){
            GroupInfoContent.GroupUser  ownerUser = ChatDataManager.getInstance().getGroupUser(target.getOwner_uids().get(0));
            if(ownerUser != null){
                ownerText.setText("执行人:" +ownerUser.getNickname());
            }
        }
        GroupInfoContent.GroupUser creatorUser = ChatDataManager.getInstance().getGroupUser(target.getCreator_uid());
        if(creatorUser != null){
            creatorText.setText("创建人:"+creatorUser.getNickname());
        }else{

            if(!target.getCreator_nickname().equals("")){
                creatorText.setText("创建人"+target.getCreator_nickname()+"(已离职)");
            }else{
                creatorText.setText("创建人:被移除成员");
            }

        }
    }

    /**
     * Unparseable amounts count as 0, and the remaining amount is clamped at 0, so overshooting
     * the target never shows a negative amount.
     */
    private void updateMoneyProgress() {
        double sum_target = CommonUtils.parseDoubleOrDefault(target.getSum_target(),0.0);
        double sum_real = CommonUtils.parseDoubleOrDefault(target.getSum_real(),0.0);
        double sum_unreal = sum_target - sum_real ;
        sum_unreal = sum_unreal<0?0:sum_unreal;
        int percent = CommonUtils.parseIntOrDefault(target.getPercent(),0);

        String norFinish = CommonUtils.formatDecimal(sum_real+"",2);


        String finishString = CommonUtils.formatDecimal(sum_target+"",2);
        String unfinishString = CommonUtils.formatDecimal(sum_unreal+"",2);

        // Each amount of 100000 or more is divided by 10000 and gets the 万 suffix. The remaining
        // amount is scaled when either the target or the remainder reaches that threshold.
        // Example: target 120000, real 110000 gives a remainder of 10000, which is still shown as
        // 1.0 with 万 because of the target check.
        if(sum_target >= 100*1000){
            finishString = CommonUtils.formatDecimal(sum_target/10000 +"",2)+"万";
            unfinishString = CommonUtils.formatDecimal(sum_unreal/10000 +"",2)+"万";
        }

        if(sum_real >= 100*1000){
            norFinish = CommonUtils.formatDecimal(sum_real/10000+"",2)+"万";
        }

        if(sum_unreal >= 100*1000){
            unfinishString = CommonUtils.formatDecimal(sum_unreal/10000 +"",2)+"万";
        }

        moneyFinishText.setText(norFinish);
        moneyFinishText.setVisibility(View.GONE);
        moneyUnfinishText.setText(unfinishString);
        moneyUnfinishText.setVisibility(View.GONE);


        estimateMoneyText.setText("目标: " + finishString);

        // The bar uses the server's percent field, not sum_real/sum_target, so the bar and the
        // amounts can disagree.
        animateProgress(percent, moneyFinishRoot, moneyUnfinishRoot, moneyFinishText, moneyUnfinishText, moneyRatioRoot, moneyRatioText);

    }

    /**
     * Measures elapsed days against an inclusive day span. Example: start and end 9 days apart
     * gives period 10; now 4 days after start gives finishDays 4, ratio 40, and 6 days remaining.
     */
    private void updateTimeProgress() {
        int ratio = 0;
        int finishDays = 0 ;
        int period = 0;
        DateTime startTime = new DateTime(target.getDate_start());
        DateTime endTime = new DateTime(target.getDate_end());
        DateTime nowTime = DateTime.now(TimeZone.getDefault());
        period = startTime.numDaysFrom(endTime)+1;
        finishDays = startTime.numDaysFrom(nowTime);
        // Past the end date, finishDays is capped at period, so the remaining count becomes 0 and
        // the ratio becomes 100.
        if(finishDays > period){
            finishDays = period;
        }

        // A one-day target on its own day is measured by hour instead. At hour 18 the ratio is
        // 18*100/24 = 75, with 18 hours done and 6 hours left.
        if(period == 1&&finishDays ==0){
            ratio = nowTime.getHour().intValue()*100/24;
            timeFinishText.setText(nowTime.getHour() + "小时");
            timeUnfinishText.setText((24-nowTime.getHour().intValue())+ "小时");
        }else if((period != 0)){
            timeFinishText.setText(finishDays + "天");
            if(finishDays > 0){
                timeUnfinishText.setText((period-finishDays)+ "天");
                ratio = finishDays*100/period;
            }else{
                timeUnfinishText.setText(period+ "天");
            }
        }
        timeFinishText.setVisibility(View.GONE);
        timeUnfinishText.setVisibility(View.GONE);
        estimateTimeText.setText("时间: " + CommonUtils.toDateOnly(target.getDate_start()) + "~" + CommonUtils.toDateOnly(target.getDate_end()));

        // Clamped to 100 here as well, so a capped finishDays can never make the bar overshoot.
        animateProgress(ratio<=100?ratio:100, timeFinishRoot, timeUnfinishRoot, timeFinishText, timeUnfinishText, timeRatioRoot, timeRatioText);
    }

    /**
     * Grows a bar from 0 to percent, capped at 100, with a Handler created on the calling thread.
     * Each message's what field is the current percent. The finish segment's width is that share
     * of the screen width minus 50dp. The ratio bubble's left margin tracks the segment's end,
     * plus 25dp and minus 16dp.
     */
    private void animateProgress(final int percent, final LinearLayout finishRoot, final LinearLayout unfinishRoot, final TextView finishText, final TextView unfinishText, final LinearLayout ratioRoot, final TextView ratioText) {
        final int fullWidth = CommonUtils.getScreenWidthMinusDp(this, 50);
        final int destProgress = percent>100?100:percent;
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                LinearLayout.LayoutParams finishParams = (LinearLayout.LayoutParams) finishRoot.getLayoutParams();
                finishParams.width = msg.what * fullWidth / 100;
                finishRoot.setLayoutParams(finishParams);

                LinearLayout.LayoutParams moneyRadioParams = (LinearLayout.LayoutParams) ratioRoot.getLayoutParams();
                moneyRadioParams.leftMargin = finishParams.width + CommonUtils.dpToPx(25.0f) - CommonUtils.dpToPx(16.0f);
                ratioRoot.setLayoutParams(moneyRadioParams);

                ratioText.setText(msg.what + "%");
                // Steps by 2 every 20 ms, and by 1 when a gap of exactly one is left, so an odd
                // target is hit exactly: a target of 7 goes 0, 2, 4, 6, 7. A negative percent
                // matches neither branch, so the animation stops at its first frame showing 0%.
                if (msg.what < destProgress) {
                    if (destProgress - msg.what > 1) {
                        sendEmptyMessageDelayed(msg.what + 2, 20L);
                    } else if (destProgress - msg.what == 1) {
                        sendEmptyMessageDelayed(msg.what + 1, 20L);
                    }
                } else if (msg.what == destProgress) {// 动画结束
                    if (destProgress >= 30) {// 已完成的进度
                        finishText.setVisibility(View.VISIBLE);
                    }
                    if (100 - destProgress >= 30) {// 未完成的进度
                        unfinishText.setVisibility(View.VISIBLE);
                    }
                    // The final label shows the raw percent, so a server value above 100 is
                    // printed as is while the bar stays full.
                    ratioText.setText(percent+"%");
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    /**
     * Builds the menu from the user's relation to target: a follow or unfollow entry by
     * membership, edit and delete only for the creator, and copy for everyone. The handler matches
     * the chosen label text, so labels here and below must stay identical.
     */
    private void showOperationMenu() {
        ArrayList<String> menuItemNames = new ArrayList<String>();
        if (target.isFollower(currentUser.getId())) {
            menuItemNames.add("取消关注此目标");
        } else {
            menuItemNames.add("关注此目标");
        }
        if(target.getCreator_uid().equals(currentUser.getId())){
            menuItemNames.add("编辑目标");
            menuItemNames.add("删除");
        }
        menuItemNames.add("复制目标");

        DropDownMenu menu = new DropDownMenu(this, menuItemNames, new DropDownMenu.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Object item) {
                String selectedItem = (String) item;
                if (selectedItem.equals("取消关注此目标")) {
                    suspendConnection(false);
                } else if (selectedItem.equals("关注此目标")) {
                    suspendConnection(true);
                } else  if (selectedItem.equals("编辑目标")) {
                    ActivityNavigator.startCrmCreateSaleTarget(CrmSaleTargetDetailActivity.this,target);
                } else if (selectedItem.equals("删除")) {
                    restoreConnection();
                }else if (selectedItem.equals("复制目标")) {
                    // Copying goes through the CRM access check first; an empty string is passed
                    // as its second argument.
                    if(CommonUtils.checkCrmAccess(CrmSaleTargetDetailActivity.this,"")) {
                        copyTarget();
                    }
                }
            }
        });

        menu.show(titlebarRightButton);
    }

    /**
     * Clones target and clears the id, comments, owners and groups, so the create screen treats it
     * as a new target without those fields.
     */
    private void copyTarget(){
        SaleTargetContent newTarget = (SaleTargetContent) target.clone();
        newTarget.setComments(null);
        newTarget.setId("");
        newTarget.setOwner_uids(null);
        newTarget.setGroup_ids(null);
        ActivityNavigator.startCrmCreateSaleTarget(CrmSaleTargetDetailActivity.this,newTarget);
    }

    /**
     * Only asks for confirmation; deleteTarget runs from the positive button, and the negative
     * button does nothing.
     */
    public void restoreConnection() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTarget();
            }
        };
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogUtils2.createTitledDialog(CrmSaleTargetDetailActivity.this, "确定删除销售目标?").
                setPositiveButton("确定",
                        onClickListener).setNegativeButton("取消",
                onCancelListener).create().show();
    }

    /**
     * Changes the follower list on a clone, so target is untouched if the request fails. Comments
     * are cleared so they are not sent. A null follower list is replaced with an empty one before
     * the add or remove.
     */
    private void suspendConnection(final boolean suspend) {
        final SaleTargetContent updateTarget = (SaleTargetContent) target.clone();
        updateTarget.setComments(null);
        if(updateTarget.getFollower_uids() == null){
            updateTarget.setFollower_uids(new ArrayList<String>());
        }

        if(suspend){
            // Adds the id even if it is already present; the menu only offers follow when
            // isFollower reports false.
            updateTarget.getFollower_uids().add(currentUser.getId());
        }else{
            updateTarget.getFollower_uids().remove(currentUser.getId());
        }
        SaleTargetTask request = new SaleTargetTask(targetId,updateTarget);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent content) {
                dismissProgress();
                if(CommonUtils.checkResponseSuccess(content,CrmSaleTargetDetailActivity.this,false)) {
                    // Only the follower list is copied back to target, and setResult tells the
                    // caller the target changed.
                    target.setFollower_uids(updateTarget.getFollower_uids());
                    updateUserInfo();
                    setResult(RESULT_OK);
                    if (suspend) {
                        CommonUtils.showToast("关注成功", 10);
                    } else {
                        CommonUtils.showToast("取消关注成功", 10);
                        // A successful unfollow also closes the screen; a follow keeps it open.
                        finish();
                    }
                }

            }
        });
        request.execute2();
    }
    /**
     * Deletes by id. On success it clears the unread marker, reports RESULT_OK and closes; on
     * failure the screen stays open after the progress dialog is dismissed.
     */
    private void deleteTarget() {
        IdTask request = new IdTask(targetId);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent content) {
                dismissProgress();
                if(CommonUtils.checkResponseSuccess(content,CrmSaleTargetDetailActivity.this,false)) {
                    ChatDataManager.getInstance().removeReadMark("salestarget_" + targetId);
                    CommonUtils.showToast("删除成功", 10);
                    setResult(RESULT_OK);
                    finish();
                }


            }
        });
        request.execute2();
    }

    @Override
    public void onUserChanged(boolean isStartup) {

    }

    @Override
    public boolean onCustomEvent(Object evt) {
        // Accepts only salestarget_notice events whose identify id resolves to this target, and
        // only the comment, picture and voice message types.
        if (evt instanceof GroupChatContent) {
            GroupChatContent addedContent =  ((GroupChatContent) evt);
            if(addedContent != null && targetId.equals(CommonUtils.extractIdFromKey(addedContent.getParams().getIdentify_id()))&&addedContent.getType().equals("salestarget_notice")
                    &&(addedContent.getParams().getMsg_type().equals("salestarget_comment")||addedContent.getParams().getMsg_type().equals("pic")||addedContent.getParams().getMsg_type().equals("voice"))){

                GroupChatContent comment = (GroupChatContent) addedContent.deepClone();
                // While the panel is open, the event goes to it and its match result is returned.
                // Otherwise the comment is appended to target locally and false is returned.
                if(chatDialog != null){
                    return chatDialog.matchesIdentity(comment);
                }else if(target != null){
                    ArrayList<CustomerCommentsItemContent> comments = target.getComments();
                    if(comments == null){
                        comments = new ArrayList<CustomerCommentsItemContent>();
                        target.setComments(comments);
                    }
                    // A non-empty msg_data replaces the content before conversion to a comment
                    // item.
                    if(!comment.getParams().getMsg_data().equals("")){
                        comment.setContent(comment.getParams().getMsg_data());
                    }
                    comments.add(TaskChatDialog.toComment(comment));
                    updateCommentCount();
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While the chat panel is open it receives every result, so an edit result arriving then
        // is not applied here.
        if (chatDialog != null) {
            chatDialog.onActivityResult(requestCode, resultCode, data);
        }else if(requestCode == 73){
            if(resultCode == RESULT_OK){
                SaleTargetContent newTarget = (SaleTargetContent) data.getSerializableExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY");
                // A returned target replaces the local one only when its id matches, and it keeps
                // the locally held comments. RESULT_OK is still passed on to the caller even when
                // the ids differ.
                if(newTarget != null&& newTarget.getId().equals(targetId)){
                    newTarget.setComments(target.getComments());
                    target = newTarget;
                    refreshViews();
                }
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open chat panel instead of the screen; without a panel, the default key
        // handling applies.
        if (chatDialog != null && keyCode == KeyEvent.KEYCODE_BACK) {
            chatDialog.hide(true);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);

        }
    }
}
