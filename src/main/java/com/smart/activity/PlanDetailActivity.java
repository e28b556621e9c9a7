/*
 * Shows one work plan fetched from the server and lets permitted users change its status, summary,
 * action list and tasks, or open its comments panel. Loading starts from onCreate through
 * LoadPlanTask, and showPlan then draws every section and attaches click handlers according to the
 * current user's role. Edits made in other screens return through onActivityResult and are sent to
 * the server by UpdatePlanTask or AddTasksTask, whose results are drawn again through showPlan.
 * The fields plan, updateTask, planChanged and commentsHelper are shared state that these
 * callbacks read and reset. The commentsHelper field decides whether the back key, activity
 * results and chat events go to the comments panel or to this screen.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskChatDialog;
import com.smart.content.BaseContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.WorkPlanContent;
import com.smart.content.WorkPlanDataContent;
import com.smart.custom.DropDownMenu;
import com.smart.custom.FilterDialog;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Screen for one work plan; also receives the comments panel's show and hide callbacks so it can
 * scale the page behind the panel and redraw when the panel closes.
 */
public class PlanDetailActivity extends GroupsBaseActivity implements TaskChatDialog.PanelListener {

    /**
     * Read from the launching intent in onCreate and used by every server call, even before the
     * plan itself has loaded.
     */
    private String planId;
    /**
     * Null until the first successful showPlan; afterwards it is the last plan drawn, and the
     * action, task-count and comment handlers read it.
     */
    private WorkPlanContent plan;
    private AttachmentListController filesManager;
    /**
     * When true, showPlan opens the comments panel as soon as the plan is drawn.
     */
    private boolean fromFeed;
    /**
     * Non-null only while an update started through updatePlan is running; further updatePlan
     * calls are ignored until its onPostExecute clears it.
     */
    private UpdatePlanTask updateTask;
    /**
     * Set once an edit screen (request 79) returns a plan; restoreConnection then reports result
     * code 79 to the caller.
     */
    private boolean planChanged;
    /**
     * Non-null while the comments panel is open; onPanelHidden(false) clears it.
     */
    private TaskChatDialog commentsHelper;

    /* subviews */

    private RelativeLayout rootLayout;
    /**
     * Container the comments panel is attached to.
     */
    private RelativeLayout topRoot;
    private LoadingView loadingView;

    private TextView titleLeftText;
    private LinearLayout titleLeftButton;
    private ImageView titleRightImage;
    private LinearLayout titleRightButton;
    private ImageView rdButton;
    private ImageView titleRightImage2;
    private LinearLayout titleRightButton2;
    private LinearLayout titleDivider;
    private TextView titleText;
    private TextView timeText;
    private TextView statusText;
    private TextView noActionText;

    private RelativeLayout headRoot, addSummaryButton;
    private RelativeLayout basicRoot, taskRoot;
    private TextView ownerText;
    private LinearLayout ownerArrow;
    private RelativeLayout ownerRoot;
    private TextView memberText;
    private LinearLayout memberArrow;
    private RelativeLayout memberRoot;
    private TextView followerText;
    private LinearLayout followerArrow;
    private RelativeLayout followerRoot;
    private TextView groupText;
    private LinearLayout groupArrow;
    private RelativeLayout groupRoot;
    private TextView descText;
    private TextView fileText;
    private LinearLayout attachmentLayout;
    private HorizontalScrollView filesScroll;
    private LinearLayout filesContainer;
    private RelativeLayout fileRoot;
    private LinearLayout actionContainer;
    private ImageView addActionButton;
    private RelativeLayout actionRoot;
    private TextView summaryLabel;
    private TextView summaryText;
    private RelativeLayout summaryRoot;
    private ScrollView scrollView;
    private TextView feedNumText, bottomLabel;
    private RelativeLayout bottomBar;
    private TextView createdText;
    private TextView taskCountText;
    private RelativeLayout addTaskButton;
    /* constants */

    public static final String ACTION_WORKPLAN_DETAIL = "action.notify.ai.workPlanDetail";

    /**
     * These keys double as field names sent to the server and as the edit type returned by the
     * text editor in request 81.
     */
    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SUMMARY = "summary";

    /* business logic */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up any view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);

        // A missing id gives null here, and that null is passed on to every server call.
        planId = getIntent().getStringExtra("INTENT_WORK_PLAN_ID");
        fromFeed = getIntent().getBooleanExtra("INTENT_WORK_PLAN_Feed", false);

        // The views are bound and the load starts inside initViews; there is no saved-state
        // restore.
        initViews();
    }

    private void initViews() {
        // The load task starts before most fields are bound, but onPostExecute runs on the main
        // thread only after onCreate returns, so every view field is set by the time showPlan uses
        // it.
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        topRoot = (RelativeLayout) findViewById(R.id.top_root);
        loadingView = (LoadingView) findViewById(R.id.load_view);
        loadingView.setVisibility(View.VISIBLE);

        // Uses planId, so it has to run after onCreate has read the intent.
        new LoadPlanTask(planId).execute();

        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("");
        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        // The title-bar back button takes the same exit path as the hardware back key when no
        // comments panel is open.
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

             public void onClick(View v) {
                 restoreConnection();
             }
        });

        titleRightImage = (ImageView)findViewById(R.id.groups_titlebar_right_image);
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightImage.setImageResource(R.drawable.com_edit_white_btn);

        titleRightImage2 = (ImageView)findViewById(R.id.groups_titlebar_right_image2);
        rdButton=(ImageView)findViewById(R.id.rd_btn);
        titleRightImage2.setImageResource(R.drawable.com_add_btn_white);
        titleRightButton2 = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn2);

        titleDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
        titleDivider.setVisibility(View.GONE);
        titleText = (TextView)findViewById(R.id.plan_title);
        timeText = (TextView)findViewById(R.id.plan_time);
        statusText = (TextView)findViewById(R.id.plan_status);
        noActionText = (TextView)findViewById(R.id.plan_action_content);
        headRoot = (RelativeLayout) findViewById(R.id.head_root);
        addSummaryButton=(RelativeLayout)findViewById(R.id.add_summ_btn);

        ownerText =(TextView)findViewById(R.id.plan_owner);
        ownerArrow = (LinearLayout)findViewById(R.id.plan_owner_arrow);
        ownerRoot = (RelativeLayout) findViewById(R.id.plan_owner_root);
        memberText =(TextView)findViewById(R.id.plan_member);
        memberArrow = (LinearLayout)findViewById(R.id.plan_member_arrow);
        memberRoot = (RelativeLayout) findViewById(R.id.plan_member_root);
        followerText =(TextView)findViewById(R.id.plan_follower);
        followerArrow = (LinearLayout)findViewById(R.id.plan_follower_arrow);
        followerRoot = (RelativeLayout) findViewById(R.id.plan_follower_root);
        groupText =(TextView)findViewById(R.id.plan_group);
        groupArrow = (LinearLayout)findViewById(R.id.plan_group_arrow);
        groupRoot = (RelativeLayout) findViewById(R.id.plan_group_root);
        descText =(TextView)findViewById(R.id.plan_desc_content);
        fileText = (TextView)findViewById(R.id.plan_file_text);
        attachmentLayout =(LinearLayout)findViewById(R.id.head_job_detail_attachment);
        filesScroll=(HorizontalScrollView)findViewById(R.id.head_job_detail_h_scrollview);
        filesContainer=(LinearLayout)findViewById(R.id.head_job_detail_files_root);
        fileRoot = (RelativeLayout) findViewById(R.id.plan_file_root);
        actionContainer=(LinearLayout)findViewById(R.id.plan_action_child);
        actionRoot =(RelativeLayout) findViewById(R.id.action_root);

        summaryLabel = (TextView)findViewById(R.id.plan_summ_text);
        summaryText =(TextView)findViewById(R.id.plan_summ_content);
        summaryRoot=(RelativeLayout)findViewById(R.id.plan_summ_root);
        basicRoot=(RelativeLayout)findViewById(R.id.basic_root);
        taskRoot=(RelativeLayout)findViewById(R.id.task_root);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);

        feedNumText = (TextView)findViewById(R.id.job_detail_bottom_feed_num);
        bottomLabel = (TextView)findViewById(R.id.textView1);
        createdText=(TextView)findViewById(R.id.create_text);
        bottomBar = (RelativeLayout)findViewById(R.id.job_detail_bottom);
        addActionButton = (ImageView)findViewById(R.id.add_action_btn);

        noFileHint = (TextView)findViewById(R.id.file_no_hint);

        taskCountText=(TextView)findViewById(R.id.plan_task_content);
        addTaskButton = (RelativeLayout)findViewById(R.id.add_task_btn);

        // Created in read-only mode (false) over the horizontal file strip; showPlan later fills
        // it with setFileItems.
        filesManager = new AttachmentListController(this, false, filesScroll, attachmentLayout,
                filesContainer, null, null);
        filesManager.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object item) {
                // Removes the item only from the displayed list; no server call is made here.
                filesManager.remove(item);
            }

            // Files are only displayed on this screen, so upload results need no handling.
            @Override
            public void onUploadResult(Object item, UploadFileResultContent result, String localPath) {
            }
        });

    }

    /**
     * Every exit from the screen goes through here, so the parent learns about edits made in
     * request 79 even when nothing else changed.
     */
    public void restoreConnection() {
        if (planChanged) {
            // An empty intent is enough, because the caller only needs the result code.
            setResult(79, new Intent());
        }
        finish();
    }
    /**
     * Bound in initViews but not used again in this class.
     */
    private TextView noFileHint;

    /**
     * Drop-down anchored under the title-bar edit button; the chosen label is matched against
     * fixed strings to open the plan editor with this plan or to start DeletePlanTask.
     */
    private void showActionMenu(ArrayList<String> choices,final WorkPlanContent content) {
        DropDownMenu menu = new DropDownMenu(this, choices, true,
                new DropDownMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        String choice = (String) item;
                        if (choice.equals("")) {
                            ActivityNavigator.startCreateWorkPlan(topActivity, content, "");
                        } else if (choice.equals("")) {
                            new DeletePlanTask().execute();
                        }
                    }
                });
        menu.show(titleRightButton);
    }

    /**
     * Adds one action row to the end of actionContainer and wires its edit and delete handlers;
     * showActions calls it once per action in list order, and request 81 calls it for a new
     * action.
     */
    public void addActionView(final WorkPlanContent.PlanAction action) {
        final View v = getLayoutInflater().inflate(R.layout.listarray_action_item,null);
        RelativeLayout textRoot =(RelativeLayout)v.findViewById(R.id.item_root);
        TextView actionText = (TextView) v.findViewById(R.id.action_content);
        TextView statusText = (TextView) v.findViewById(R.id.status_text);
        // Captured before the row is added, so it equals the row's position. With three existing
        // rows the new row gets index 3, which the edit screen returns as
        // INTENT_WORK_PLAN_ACTION_INDEX for plan.getActions().set.
        final int index = actionContainer.getChildCount();
        if (action != null) {
            // The status code is stored as the text view's tag, because collectActions later
            // rebuilds each action from the views and has no other way to read its status back.
            if (action.getStatus().equals("0")) {
                actionText.setTag("0");
            } else if (action.getStatus().equals("1")) {
                actionText.setTag("1");
            } else if (action.getStatus().equals("2")) {
                actionText.setTag("2");
            } else if (action.getStatus().equals("3")) {
                actionText.setTag("3");
            }
            actionText.setText(action.getContent());
            statusText.setText(buildStatusText(action.getStatus(), action.getRemark()));
        }

        final ImageView deleteButton = (ImageView) v.findViewById(R.id.action_delete);
        // Only the plan creator or an owner can tap a row to edit it; the delete button below is
        // wired for everyone who sees it.
        if (plan.getUser_id().equals(currentUser.getId()) ||plan.getOwner_uids().contains(currentUser.getId())) {
            textRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityNavigator.startPlanActionEdit(topActivity, action, index);
                }
            });
        }

        // Deleting removes the row first and then sends the whole remaining list, so the server
        // always receives the list exactly as it is now shown.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actionContainer.removeView(v);
                updatePlan(KEY_ACTIONS, collectActions(), null);
            }
        });
        // Needs plan to be non-null, since the permission check above reads it.
        actionContainer.addView(v);
    }
    /**
     * Builds the colored status line for an action from its status code and remark; codes "0" to
     * "3" each get their own font color, and any other code returns null, which leaves the text
     * view empty.
     */
    public static Spanned buildStatusText(String status, String remark) {
        Spanned spanned = null;
        if (status.equals("0")) {
            spanned = Html.fromHtml("<font color=#33bb33>" + (TextUtils.isEmpty(remark) ? "" : "") +
                    "</font>" + remark);
        } else if (status.equals("1")) {
            spanned = Html.fromHtml("<font color=#4488ff>" +(TextUtils.isEmpty(remark) ? "" : "")+
                    "</font>" + remark);
        } else if (status.equals("2")) {
            spanned = Html.fromHtml("<font color=#ff5544>" +(TextUtils.isEmpty(remark) ? "" : "")+
                    "</font>" + remark);
        } else if (status.equals("3")) {
            spanned = Html.fromHtml("<font color=#999999>" +(TextUtils.isEmpty(remark) ? "" : "")+
                    "</font>" + remark);
        }
        return spanned;
    }
    /**
     * Only one update goes through this path at a time. A call made while updateTask is still
     * running is dropped, not queued, so a quick second edit is lost until the first one finishes.
     */
    public void updatePlan(String type, Object value, Object oldValue) {
        if (updateTask == null) {
            updateTask = new UpdatePlanTask(type, value, oldValue);
            updateTask.execute();
        }
    }

    /**
     * Rebuilds the action list from the rows on screen, not from plan, so it includes rows added
     * or removed locally before the server has confirmed them.
     */
    private ArrayList<WorkPlanContent.PlanAction> collectActions() {
        ArrayList<WorkPlanContent.PlanAction> actions = new ArrayList<WorkPlanContent.PlanAction>();
        for (int i = 0; i < actionContainer.getChildCount(); i++) {
            View v = actionContainer.getChildAt(i);
            TextView actionText = (TextView) v.findViewById(R.id.action_content);
            TextView statusText = (TextView) v.findViewById(R.id.status_text);
            WorkPlanContent.PlanAction action = new WorkPlanContent.PlanAction();
            String plainStatus = statusText.getText().toString();
            // The row's tag, set in addActionView, carries the status code.
            if (actionText.getTag().toString().equals("0")) {
                action.setStatus("0");
                plainStatus=plainStatus.replace("","").replace("","");
            } else if (actionText.getTag().toString().equals("1")) {
                action.setStatus("1");
                plainStatus=plainStatus.replace("","").replace("","");
            } else if (actionText.getTag().toString().equals("2")) {
                action.setStatus("2");
                plainStatus=plainStatus.replace("","").replace("","");
            } else if (actionText.getTag().toString().equals("3")) {
                action.setStatus("3");
                plainStatus=plainStatus.replace("","").replace("","");
            }
            action.setContent(actionText.getText().toString());
            // The remark comes from the displayed status text after the replace calls, because the
            // original remark is not kept on the row.
            action.setRemark(plainStatus);
            actions.add(action);
        }
        return actions;
    }

    /**
     * Draws every section of the plan and re-attaches all click handlers; it is called again after
     * each server update, each panel close and each edit result, so anything set here reflects the
     * latest plan passed in. A null content is ignored.
     */
    private void showPlan(final WorkPlanContent content) {
        if (content != null) {
            // Stored first because the handlers attached below and later callbacks read plan
            // rather than content.
            this.plan = content;
            titleText.setText(content.getPlan_name());

            final String str=content.getTime().getType().equals("year") ? "" :
                    content.getTime().getType().equals("month") ? "" :
                            content.getTime().getType().equals("") ? "" :
                                    content.getTime().getType().equals("quarter") ? "" : "";

            // The time line is a type label followed by the formatted range in parentheses.
            timeText.setText(str+"(" + CreateWorkplanActivity.formatTimeRange(content.getTime(), null, null) + ")");
            statusText.setText(content.getStatus_str());
            ownerText.setText(CommonUtils.joinUserNamesFromIds(content.getOwner_uids()));
            // The arrow shows only when there are names to list. An empty owner list hides it, but
            // the row itself stays tappable.
            if (content.getOwner_uids().size() > 0) {
                ownerArrow.setVisibility(View.VISIBLE);
            } else {
                ownerArrow.setVisibility(View.GONE);
            }
            followerText.setText(CommonUtils.joinUserNamesFromIds(content.getFollower_uids()));
            if (content.getFollower_uids().size() > 0) {
                followerArrow.setVisibility(View.VISIBLE);
            } else {
                followerArrow.setVisibility(View.GONE);
            }
            memberText.setText(CommonUtils.joinUserNamesFromIds(content.getMember_uids()));
            if (content.getMember_uids().size() > 0) {
                memberArrow.setVisibility(View.VISIBLE);
            } else {
                memberArrow.setVisibility(View.GONE);
            }
            groupText.setText(CommonUtils.joinGroupNamesByIds(content.getGroup_ids()));
            descText.setText(content.getDesc());
            // The description opens in a full dialog only when it has text.
            if (!TextUtils.isEmpty(content.getDesc())){
                descText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDescDialog(content.getDesc());
                    }
                });
            }
            // The count comes straight from the plan string; AddTasksTask and result code 6
            // overwrite this text later without changing plan.
            taskCountText.setText(content.getTask_count() + "");
            taskCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the number of unfinished tasks. For task_count "10" and complete "4"
                    // that is 6; a value that cannot be parsed counts as 0.
                    int i=CommonUtils.parseIntOrDefault(
                            content.getTask_count(),0)-
                            CommonUtils.parseIntOrDefault(content.getTask_complete_count(),0);
                    ActivityNavigator.startGroupTaskList(topActivity,currentUser.getId() + "",
                            planId, i + "",
                            content.getTask_complete_count());
                }
            });
            // The file row is hidden when the plan has no files, including when the list is null.
            filesManager.setFileItems(content.getFiles());
            if (content.getFiles() == null || content.getFiles().isEmpty()) {
                fileRoot.setVisibility(View.GONE);
            } else {
                fileRoot.setVisibility(View.VISIBLE);
            }
            showActions(content.getActions());

            summaryText.setText(content.getSummary());
            // The badge is capped, so 150 comments show as "99".
            feedNumText.setText(content.getComments().size() > 99 ? "99" : content.getComments().size() + "");

            // Creator nickname followed by creation time.
            createdText.setText(content.getNickname()+""+content.getCreated());

            ownerRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityNavigator.startMemberList(PlanDetailActivity.this, content.getOwner_uids(),"");
                }
            });
            memberRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityNavigator.startMemberList(PlanDetailActivity.this, content.getMember_uids(), "");
                }
            });
            followerRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityNavigator.startMemberList(PlanDetailActivity.this, content.getFollower_uids(), "");
                }
            });

            bottomBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showComments(content);
                }
            });

            titleRightButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startCreateWorkPlan(topActivity, planId, "");
                }
            });


            // The creator gets a menu built from the choices list; an owner who is not the creator
            // goes straight to the plan editor.
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ArrayList<String> choices = new ArrayList<String>();
                    choices.add("");
                    if(content.getUser_id().equals(currentUser.getId())){
                        choices.add("");
                        showActionMenu(choices,content);
                    }else{
                        ActivityNavigator.startCreateWorkPlan(topActivity, content, "");
                    }
                }
            });

            // Editing status, summary and the title-bar menu is limited to the creator and owners;
            // everyone else has these controls hidden.
            if (!content.getUser_id().equals(currentUser.getId()) &&
                    !content.getOwner_uids().contains(currentUser.getId())) {
                titleRightButton.setVisibility(View.GONE);
                rdButton.setVisibility(View.GONE);
                addSummaryButton.setVisibility(View.GONE);
            } else {
                statusText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setLabel(content.getStatus_str());
                    }
                });
                summaryText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ActivityNavigator.startMailSettingSignature(topActivity, KEY_SUMMARY, content.getSummary(), "");
                    }
                });
                // The add-summary button reuses the summary text handler, so both open the same
                // editor with KEY_SUMMARY and return as request 81.
                addSummaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        summaryText.performClick();
                    }
                });
                addSummaryButton.setVisibility(View.VISIBLE);
                titleRightButton.setVisibility(View.VISIBLE);
                rdButton.setVisibility(View.VISIBLE);
            }

            // Adding actions, tasks or sub-plans is open to the creator, owners, members and
            // members of any linked group; anyone outside all four loses these buttons.
            if (!content.getUser_id().equals(currentUser.getId()) &&
                    !content.getOwner_uids().contains(currentUser.getId()) &&
                    !content.getMember_uids().contains(currentUser.getId()) &&
                    !ChatDataManager.getInstance().isUserInGroups(currentUser.getId(), content.getGroup_ids())) {
               addActionButton.setVisibility(View.GONE);
                addTaskButton.setVisibility(View.GONE);
                titleRightButton2.setVisibility(View.GONE);
            } else {
                addTaskButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddTaskDialog();
                    }
                });
                // Opens the text editor with KEY_ACTIONS and an empty initial value; its result
                // arrives as request 81 and becomes a new action with status "0".
                addActionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ActivityNavigator.startMailSettingSignature(topActivity, KEY_ACTIONS, "",
                                "新增行动拆解");
                    }
                });
                addTaskButton.setVisibility(View.VISIBLE);
                titleRightButton2.setVisibility(View.VISIBLE);
                // sub plans may only be nested a limited number of levels deep
                if(content.getParent_ids().size()>3){
                    titleRightButton2.setVisibility(View.GONE);
                }
                addActionButton.setVisibility(View.VISIBLE);

            }
                // Because showPlan runs again after every update, this fires each time, but
                // showComments does nothing while a panel is already open.
                if (fromFeed) {
                showComments(content);
             }
        }
    }

    /**
     * Clears and rebuilds all rows, so row indexes always match list positions; an empty or null
     * list shows the empty-state text instead.
     */
    private void showActions(ArrayList<WorkPlanContent.PlanAction> actions) {
        actionContainer.removeAllViews();
        if (actions != null && !actions.isEmpty()) {
            for (WorkPlanContent.PlanAction action : actions) {
                addActionView(action);
            }
            noActionText.setVisibility(View.GONE);
        } else {
            noActionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves user ids through the chat cache and skips ids it does not know; null input gives an
     * empty list. This method is not called anywhere in this class.
     */
    private ArrayList<GroupInfoContent.GroupUser> loadUsers(ArrayList<String> ids) {
        ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
        if (ids != null) {
            for (String id : ids) {
                GroupInfoContent.GroupUser info = ChatDataManager.getInstance().getGroupUser(id);
                if (info != null) {
                    users.add(info);
                }
            }
        }
        return users;
    }

    /**
     * false means the panel has finished closing, so the helper is released and a new panel can be
     * opened. true restores the page scale and redraws the plan, which may have gained comments.
     */
    @Override
    public void onPanelHidden(boolean panel) {
        if (!panel) {
            commentsHelper = null;
        } else {
            ViewPropertyAnimator.animate(rootLayout).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
            showPlan(plan);
        }
    }

    @Override
    public void onPanelShown(boolean panel) {
        if (panel) {
            // Shrinks the page behind the panel to 95% over 300 ms; onPanelHidden scales it back
            // to 1.0.
            ViewPropertyAnimator.animate(rootLayout).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
        }
    }

    /**
     * Opens at most one panel, and only when the plan carries a comments list.
     */
    private void showComments(WorkPlanContent content) {
        if (commentsHelper == null) {
            if (content.getComments() != null) {
                commentsHelper = new TaskChatDialog(this, topRoot, content, this);
                commentsHelper.show2(true);
            }
        }
    }

    /**
     * Turns a status code into the label put on the refreshed plan after a status update.
     */
    private String getStatusText(String status) {
        return status.equals("") ? "" : (status.equals("1") ? "" : "");
    }

    /**
     * Back first closes an open comments panel and consumes the key; otherwise it exits through
     * restoreConnection.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (commentsHelper != null) {
                commentsHelper.hide(true);
                return true;
            }
            restoreConnection();
        }

        // Reached after restoreConnection has already called finish, so the default handling sees
        // an activity that is finishing.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results are checked in a fixed order. While the comments panel is open it receives every
     * result. Otherwise the branches are tried by request code, and the resultCode 6 check comes
     * before requests 81, 79 and 80, so a result code of 6 on any of those requests only bumps the
     * task count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (commentsHelper != null) {
            commentsHelper.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 98 && data != null) {
            // Request 98 carries the ids of the chosen tasks, and AddTasksTask links them to this
            // plan.
            ArrayList<String> taskIds = data.getStringArrayListExtra("INTENT_WORK_PLAN_TASKS");
            new AddTasksTask("", taskIds).execute();
        } else if (requestCode == 99 && data != null) {
            // Request 99 returns a full plan, which is drawn directly without another server call.
            WorkPlanContent content = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
            if (content != null) {
                showPlan(content);
            }
        }else if(resultCode==6&&data!=null){
            // Adds one to the plan's stored count; plan itself is not updated, so a task count of
            // 5 shows 6 after each such result.
            int num= (CommonUtils.parseIntOrDefault(plan.getTask_count(),0)+1);
            taskCountText.setText(num + "");
        } else if (requestCode == 81 && data != null) {
            String summary = data.getStringExtra("INTENT_EDIT_CONTENT");
            final String type = data.getStringExtra("INTENT_PROJECT_TYPE");

            // A type that is neither key is ignored. A null type ends in an exception here.
            if (type.equals(KEY_ACTIONS)) {
                WorkPlanContent.PlanAction action = new WorkPlanContent.PlanAction();
                action.setContent(summary);
                action.setStatus("0");
                addActionView(action);
                // The new row is added before the list is collected, so the server receives the
                // list including it.
                updatePlan(KEY_ACTIONS, collectActions(), null);
            } else if (type.equals(KEY_SUMMARY)) {
                updatePlan(KEY_SUMMARY, summary, null);
            }
        } else if (requestCode == 79 && data != null) {
            WorkPlanContent content = (WorkPlanContent) data.getSerializableExtra("INTENT_WORK_PLAN_DATA");
            if (content != null) {
                // The returned plan is not drawn; only the flag is set, so the parent screen is
                // told that the plan changed.
                planChanged = true;
            }
        } else if (requestCode == 80 && data != null) {
            WorkPlanContent.PlanAction action = (WorkPlanContent.PlanAction) data.getSerializableExtra("INTENT_WORK_PLAN_ACTION");
            // A missing index defaults to 0, so the first action would be replaced.
            int index = data.getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
            if (action != null) {
                // Collected before the change, so it still holds the actions as they were; it is
                // passed as oldValue, which UpdatePlanTask stores but does not read.
                ArrayList<WorkPlanContent.PlanAction> oldValue = collectActions();
                // Replacing an entry in plan's action list and redrawing at once shows the edit
                // before the server confirms it.
                plan.getActions().set(index, action);
                showPlan(plan);
                updatePlan(KEY_ACTIONS, plan.getActions(), oldValue);
            }
        }
    }

    /**
     * Offers the statuses other than the current one: the label equal to the displayed status is
     * removed from the three choices before the filter dialog opens.
     */
    public void setLabel(String status) {
        ArrayList<ShenpiCustomItemContent> list = new ArrayList<ShenpiCustomItemContent>();
        ShenpiCustomItemContent statusContent = new ShenpiCustomItemContent();
        statusContent.setName("");
        ShenpiCustomItemContent nowContent = new ShenpiCustomItemContent();
        nowContent.setName("");
        ShenpiCustomItemContent okContent = new ShenpiCustomItemContent();
        okContent.setName("");
        list.add(statusContent);
        list.add(nowContent);
        list.add(okContent);
        // An iterator is used so that entries can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<ShenpiCustomItemContent> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().getName().equals(status)) {
                it.remove();
            }
        }
        FilterDialog fiterDialog = new FilterDialog(topActivity, list);
        fiterDialog.setListener(new FilterDialog.OnFilterSelectedListener() {
            public void onItemSelected(ShenpiCustomItemContent item) {
                // Choosing the status already shown sends nothing.
                if (!item.getName().equals(statusText.getText().toString())) {
                    String status = "";
                    if (item.getName().equals("")) {
                        status = "1";
                    } else if (item.getName().equals("")) {
                        status = "";
                    } else if (item.getName().equals("")) {
                        status = "2";
                    }
                    // Started directly rather than through updatePlan, so it runs even while
                    // another update is in flight; its onPostExecute still clears updateTask.
                    new UpdatePlanTask(KEY_STATUS, status, null).execute();
                }
            }
        });
        fiterDialog.show();
    }
    /**
     * Shows the full description in a dialog whose only button just closes it.
     */
    public void showDescDialog(String content) {
        TextView contentView = new TextView(PlanDetailActivity.this);
        contentView.setGravity(Gravity.CENTER);
        // LinkMovementMethod lets any links in the text be tapped.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");

        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The text is set to black only on Honeycomb and later.
        if (DialogUtils2.isHoneycombOrLater()) {
            contentView.setTextColor(Color.BLACK);
        }
        // The padding is given in dp (15, 10, 15, 20) and converted to pixels for the current
        // screen.
        contentView.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(10),
                CommonUtils.dpToPx(15), CommonUtils.dpToPx(20));
        builder.setView(contentView);

        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }
    public void showAddTaskDialog() {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add("");
        items.add("从任务列表中添加");
        items.add("");

        // Kept as an array because setItems takes one, and the click handler indexes it by
        // position.
        final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(
                PlanDetailActivity.this, "");
        AlertDialog dlg = builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence item = choices[which];
                // Creating a new task pre-fills a time window from one hour from now to two hours
                // from now and links the task to this plan.
                if (item.equals("")) {
                    ActivityNavigator.startCreateTaskForPlan(topActivity,CommonUtils.getOneHourLater(),
                            CommonUtils.getTwoHoursLater(),planId);
                } else if (item.equals("从任务列表中添加")) {
                    // Adds existing tasks instead of creating one; the chosen ids come back
                    // through the request 98 branch of onActivityResult.
                    ActivityNavigator.startChooseTaskItems(topActivity);
                }
            }
        }).setTitle("").create();

        dlg.show();
    }
    /**
     * Handles chat events pushed to this screen; only workplan_comment messages whose item id
     * matches this plan are used, and everything else returns false.
     */
    @Override
    public boolean onCustomEvent(Object data) {
        if (data instanceof GroupChatContent) {
            GroupChatContent msgData = (GroupChatContent) data;
            if (msgData != null && plan != null && plan.getId().equals(msgData.getParams().getItem_id()) &&
                    msgData.getParams().getMsg_type().equals("workplan_comment")) {
                // The message is cloned before setContent changes it below, so the shared message
                // object stays unchanged.
                msgData = (GroupChatContent) msgData.deepClone();
                if (commentsHelper != null) {
                    // While the panel is open it decides what to do with the message and its
                    // result is returned.
                    return commentsHelper.matchesIdentity(msgData);
                } else if (plan != null) {
                    // With no panel open, the comment is appended to plan's own list so the badge
                    // and a later panel include it.
                    ArrayList comments = plan.getComments();
                    if (!msgData.getParams().getMsg_data().equals("")){
                        msgData.setContent(msgData.getParams().getMsg_data());
                    }
                    comments.add(TaskChatDialog.toComment(msgData));
                    // Uses the same 99 cap as showPlan.
                    feedNumText.setText(comments.size() > 99 ? "99" : comments.size() + "");
                }
            }
        }
        return false;
    }

    @Override
    public void onUserChanged(boolean added) {
    }

    /**
     * Fetches the plan once. Success draws it; the deleted and no-authority error codes close the
     * screen without a toast, and any other failure, including a null result, shows a toast.
     */
    private class LoadPlanTask extends AsyncTask<Object, Integer, Object> {

        private WorkPlanDataContent result;
        private String planId;

        public LoadPlanTask(String planId) {
            this.planId = planId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Object... params) {
            // Runs off the main thread, so it only stores the result; onPostExecute reads it later
            // on the main thread.
            result = ServerApi.getWorkPlanDetail(planId,"0");
            return null;
        }

        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // The spinner hides whatever the outcome.
            loadingView.setVisibility(View.GONE);
            if (CommonUtils.checkResponseSuccess(result, topActivity,false)) {
                showPlan(result.getData());
            }else if(result!=null&&(result.getErrorcode().equals("ERROR_BE_DELETED"))){
                finish();
            }
            else if(result!=null&& (result.getErrorcode().equals("ERROR_NO_AUTHORITY"))){
                finish();
            }
            else {
                CommonUtils.showToast("", 10);
            }
        }
    }

    /**
     * Sends one field change to the server and, on success, draws the plan the server returns. It
     * is started through updatePlan or directly by setLabel.
     */
    private class UpdatePlanTask extends AsyncTask<Object, Integer, Object> {

        private String type;
        private Object value;
        private Object oldValue;

        private WorkPlanDataContent result;

        public UpdatePlanTask(String type, Object value, Object oldValue) {
            this.type = type;
            this.value = value;
            this.oldValue = oldValue;
        }

        protected Object doInBackground(Object... params) {
            // Action lists are sent as JSON text; every other field value must already be a
            // String, or the cast fails.
            String v = type.equals(KEY_ACTIONS) ? JSON.toJSONString(value) : (String) value;
            result = ServerApi.changeWorkPlanField(planId, type, v);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the submit progress before the background work starts; onPostExecute dismisses
            // it.
            topActivity.showSubmitProgress();
            super.onPreExecute();
        }

        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            topActivity.dismissProgress();
            // On success the action rows are first rebuilt from the sent list, and a status change
            // stores its label on the returned plan, before showPlan redraws everything.
            if (CommonUtils.checkResponseSuccess(result, topActivity,false)) {
                if (type.equals(KEY_ACTIONS)) {
                    showActions((ArrayList<WorkPlanContent.PlanAction>) value);
                } else if (type.equals(KEY_STATUS)) {
                    result.getData().setStatus_str(getStatusText((String) value));
                }
                // The currently shown files are copied onto the returned plan before it is drawn.
                result.getData().setFiles(plan.getFiles());
                showPlan(result.getData());
            } else {
                CommonUtils.showToast("", 10);
            }
            // Cleared on success and failure alike, so a failed update does not block later
            // updatePlan calls.
            updateTask = null;
        }
    }

    /**
     * Links the given task ids to this plan in one request, with the type string passed to the
     * server unchanged, and raises the displayed task count on success.
     */
    private class AddTasksTask extends AsyncTask<Object, Integer, Object> {

        private String type;
        private ArrayList<String> taskIds;
        private BaseContent response;

        public AddTasksTask(String type,ArrayList<String> taskIds) {
            this.taskIds = taskIds;
            this.type=type;
        }

        protected Object doInBackground(Object... params) {
            // The id list is sent as JSON text.
            response = ServerApi.addOrRemoveTasksToWorkPlan(planId,type, JSON.toJSONString(taskIds));
            return null;
        }

        @Override
        protected void onPreExecute() {
            topActivity.showProgress("");
            super.onPreExecute();
        }

        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            topActivity.dismissProgress();
            if (CommonUtils.checkResponseSuccess(response, topActivity,false)) {
                CommonUtils.showToast("", 10);
                // Adds the number of ids to plan's stored count, so adding 3 tasks to a plan with
                // count "5" shows 8; plan itself keeps "5".
                int num=CommonUtils.parseIntOrDefault( plan.getTask_count(),0)+taskIds.size();
                taskCountText.setText(num + "");
            } else {
                CommonUtils.showToast("", 10);
            }
        }
    }

    /**
     * Deletes this plan and, on success, closes the screen with result code 77.
     */
    private class DeletePlanTask extends AsyncTask<Object, Integer, Object> {

        private BaseContent response;

        protected Object doInBackground(Object... params) {
            response = ServerApi.deleteWorkPlanItem(planId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            topActivity.showProgress("");
            super.onPreExecute();
        }

        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            topActivity.dismissProgress();
            if (CommonUtils.checkResponseSuccess(response, topActivity,false)) {
                CommonUtils.showToast("", 10);
                // The INTENT_WORK_PLAN_DELETE extra marks the result as a deletion.
                Intent data = new Intent();
                data.putExtra("INTENT_WORK_PLAN_DELETE", true);
                // Set before finish so the result reaches the caller.
                setResult(77, data);
                finish();
            } else {
                CommonUtils.showToast("", 10);
            }
        }
    }
}
