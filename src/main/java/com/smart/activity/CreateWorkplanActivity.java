/*
 * Presents a form for creating or editing a work plan: onCreate takes an optional WorkPlanContent
 * from the intent, or starts an empty one, then binds the views and copies the plan's users, type,
 * time range, description, attachments, actions and summary into them. The single workPlan field
 * is the shared state. Picker results write user and group ids into it in onActivityResult, and
 * the plan-type dialog and the time picker write its time fields. Attachment adds and deletes keep
 * its file id list in step with the attachment list. On confirm, submitPlan validates the time and
 * title and copies the remaining inputs into workPlan. It uploads new attachments through
 * FileUploader when needed, then SaveWorkplanTask sends a JSON copy to the server and finishes
 * with result code 76.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.WorkPlanContent;
import com.smart.content.WorkPlanDataContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.FilterDialog;
import com.smart.net.ServerApi;
import com.smart.request.FileUploader;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * 新建/编辑工作计划页面。
 */
public class CreateWorkplanActivity extends GroupsBaseActivity {
    /**
     * Display labels for the five plan types. fillFormFromPlan and the plan-type picker map
     * between these labels and the TYPE_* keys, and submitPlan compares the visible type text
     * against PLAN_TYPE_CUSTOM, so the label and the key must stay paired.
     */
    private static final String PLAN_TYPE_YEAR        = "\u5E74\u8BA1\u5212";
    private static final String PLAN_TYPE_QUARTER     = "\u5B63\u8BA1\u5212";
    private static final String PLAN_TYPE_MONTH       = "\u6708\u8BA1\u5212";
    private static final String PLAN_TYPE_WEEK        = "\u5468\u8BA1\u5212";
    private static final String PLAN_TYPE_CUSTOM      = "\u81EA\u5B9A\u4E49";
    /**
     * Texts for the time picker dialog, its buttons, the time field hints and the title bar.
     */
    private static final String PICKER_TITLE_SELECT_TIME = "\u9009\u62E9\u65F6\u95F4";
    private static final String BUTTON_CONFIRM        = "\u786E\u5B9A";
    private static final String BUTTON_CANCEL         = "\u53D6\u6D88";
    private static final String LABEL_FROM            = "\u5F00\u59CB";
    private static final String LABEL_TO              = "\u7ED3\u675F";
    private static final String LABEL_TIME            = "\u65F6\u95F4";
    private static final String LABEL_TIME_SELECT     = "\u9009\u62E9\u65F6\u95F4";
    private static final String TITLE_NEW_PLAN        = "\u65B0\u589E\u8BA1\u5212";
    /**
     * Toast texts shown by submitPlan when validation fails or an upload fails.
     */
    private static final String TOAST_UPLOAD_FAILED   = "\u9644\u4EF6\u4E0A\u4F20\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5";
    private static final String TOAST_SELECT_END_TIME = "\u8BF7\u9009\u62E9\u7ED3\u675F\u65F6\u95F4";
    private static final String TOAST_SELECT_TIME     = "\u8BF7\u9009\u62E9\u65F6\u95F4";
    private static final String TOAST_INPUT_PLAN_NAME = "\u8BF7\u586B\u5199\u8BA1\u5212\u6807\u9898";
    /**
     * Unit suffixes appended to numbers when building time labels and generated titles, for
     * example a picked year followed by LABEL_YEAR_SUFFIX.
     */
    private static final String LABEL_YEAR_SUFFIX     = "\u5E74";
    private static final String LABEL_MONTH_SUFFIX    = "\u6708";
    private static final String LABEL_WEEK_SUFFIX     = "\u5468";
    private static final String LABEL_QUARTER_SUFFIX  = "\u5B63\u5EA6";
    private static final String LABEL_PLAN_SUFFIX     = "\u8BA1\u5212";

    /**
     * Type keys stored in the plan's time object. showTimePicker, fillFormFromPlan and
     * formatTimeRange branch on them, and the first two treat any value other than the first four
     * as custom.
     */
    public static final String TYPE_YEAR    = "year";
    public static final String TYPE_QUARTER = "quarter";
    public static final String TYPE_MONTH   = "month";
    public static final String TYPE_WEEK    = "week";
    public static final String TYPE_CUSTOM  = "custom";
    /**
     * DATE_TIME_FORMAT is the stored form of date_start and date_end, and DATE_FORMAT is the
     * on-screen form. SimpleDateFormat keeps mutable state, so these shared static instances
     * should be used from one thread at a time; inside this class every use runs on the UI thread.
     */
    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Year-month-day pattern with literal unit characters, used only to build the generated title
     * of a custom-range plan.
     */
    private static SimpleDateFormat CHINESE_DATE_FORMAT = new SimpleDateFormat("yyyy\u5E74MM\u6708dd\u65E5");
    public static SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    /**
     * Shared calendar that formatTimeRange's custom branch uses to turn a parsed Date back into a
     * DATE_FORMAT string.
     */
    public static GregorianCalendar CALENDAR = new GregorianCalendar();
    // 顶部栏
    private TextView     titleBarTitleText;
    private LinearLayout titleBarLeftButton;
    private TextView     titleBarRightText;
    private LinearLayout titleBarRightButton;

    // 标题
    private TextView       titleHint;
    private EditText       titleEdit;
    private RelativeLayout titleRoot;
    // 说明
    private TextView       descriptionHint;
    private EditText       descriptionEdit;
    private RelativeLayout descriptionRoot;

    private TextView       ownerHint;
    private TextView       ownerText;
    private LinearLayout   ownerLayer;
    private RelativeLayout ownerRoot;
    private TextView       memberHint;
    private TextView       memberText;
    private LinearLayout   memberLayer;
    private RelativeLayout memberRoot;
    private TextView       groupHint;
    private TextView       groupText;
    private LinearLayout   groupLayer;
    private RelativeLayout groupRoot;
    private TextView       followerHint;
    private TextView       followerText;
    private LinearLayout   followerLayer;
    private RelativeLayout followerRoot;

    private TextView       settingTitle;
    private ImageView      settingOptionImage;
    private LinearLayout   settingTitleRoot;
    private TextView       settingText;
    private ImageView      settingImageView;
    private LinearLayout   addFileButton;
    private RelativeLayout settingRoot;

    private LinearLayout         attachmentLayout;
    private HorizontalScrollView attachmentScrollView;
    private LinearLayout         attachmentFilesRoot;
    private AttachmentListController attachmentManager;

    private ImageView      divider;
    private LinearLayout   rootLayout;
    private RelativeLayout fileRoot;
    private TextView       actionHint;
    private LinearLayout   actionContainer;
    private RelativeLayout actionRoot;
    private TextView       summaryHint;
    private EditText       summaryEdit;
    private RelativeLayout summaryRoot;

    private RelativeLayout planTypeRoot;
    private TextView       planTypeText;
    private LinearLayout   timeRoot;
    private TextView       divide1Text;
    private TextView       timeStartText;
    private TextView       timeEndText;

    /**
     * Set to true by the member row and to false by the owner row before each picker opens. The
     * request-97 branch of onActivityResult reads it to decide whether the returned users become
     * member_uids or owner_uids.
     */
    private boolean       selectingMembers;
    /**
     * Plan being edited. It is non-null after onCreate, pickers and dialogs change it in place,
     * and SaveWorkplanTask serializes a deep copy of it.
     */
    private WorkPlanContent workPlan;
    /**
     * Optional title bar text from the intent. When it is empty, TITLE_NEW_PLAN is shown.
     */
    private String          intentTitle;
    /**
     * When non-null, submitPlan stores it as the plan's parent id. SaveWorkplanTask also checks it
     * to decide whether the saved data is returned for a new plan.
     */
    private String          parentId;
    /**
     * Year-and-month pattern, used only for the generated title of a month plan.
     */
    private SimpleDateFormat chineseYearMonthFormat = new SimpleDateFormat("yyyy\u5E74MM\u6708");
    /**
     * File the camera writes into. takePhoto sets it before launching the capture, and the
     * request-8 branch of onActivityResult reads it afterwards, so nothing may overwrite it
     * between those two calls.
     */
    private String          photoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the extras must be read before initViews, which uses intentTitle.
        // initViews must then run before refreshUserLabels and fillFormFromPlan, because those two
        // write into the bound views.
        super.onCreate(savedInstanceState);
        parentId    = getIntent().getStringExtra(
                "INTENT_WORK_PLAN_PARENT_ID");
        intentTitle = getIntent().getStringExtra(
                "INTENT_WORK_PLAN_TITLE");
        workPlan = (WorkPlanContent) getIntent().getSerializableExtra(
                "INTENT_WORK_PLAN_DATA");
        // A missing extra means a new plan. Later code calls workPlan.getTime().getType() and
        // workPlan.getFile_ids() without null checks, so a fresh WorkPlanContent must supply a
        // time object with a type and a file id list.
        if (workPlan == null) {
            workPlan = new WorkPlanContent();
        }
        setContentView(R.layout.activity_create_workplan);
        initViews();
        refreshUserLabels();
        fillFormFromPlan();
    }

    @Override
    public void onUserChanged(boolean userChanged) {
    }

    /**
     * Binds every view and installs the click listeners. It loads no plan data; fillFormFromPlan
     * does that afterwards.
     */
    private void initViews() {
        // 标题栏
        titleBarTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // A title passed in the intent takes precedence over the default new-plan title.
        if (!TextUtils.isEmpty(intentTitle)) {
            titleBarTitleText.setText(intentTitle);
        } else {
            titleBarTitleText.setText(TITLE_NEW_PLAN);
        }

        titleBarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleBarRightText.setText(BUTTON_CONFIRM);

        titleBarRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // The right title-bar button is the form's confirm action, and it starts validation and
        // saving.
        titleBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPlan();
            }
        });

        titleHint = (TextView) findViewById(R.id.title_hint);
        titleEdit = (EditText) findViewById(R.id.title_text);
        titleRoot = (RelativeLayout) findViewById(R.id.plan_title_root);

        descriptionHint = (TextView) findViewById(R.id.description_hint);
        descriptionEdit = (EditText) findViewById(R.id.description_text);
        descriptionRoot = (RelativeLayout) findViewById(R.id.description_root);

        ownerHint  = (TextView) findViewById(R.id.owner_hint);
        ownerText  = (TextView) findViewById(R.id.owner_text);
        ownerLayer = (LinearLayout) findViewById(R.id.owner_layer);
        ownerRoot  = (RelativeLayout) findViewById(R.id.owner_root);
        // Opens the owner picker with request code 6 and the current owner ids as the
        // preselection. Clearing selectingMembers sends a request-97 result to owner_uids.
        ownerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startCrmAddCustomerOwnerOrWatcherForUsers(
                        GroupsBaseActivity.topActivity, 6,
                        null, workPlan.getOwner_uids(), -1);
                selectingMembers = false;
            }
        });

        memberHint  = (TextView) findViewById(R.id.member_hint);
        memberText  = (TextView) findViewById(R.id.member_text);
        memberLayer = (LinearLayout) findViewById(R.id.member_layer);
        memberRoot  = (RelativeLayout) findViewById(R.id.member_root);
        memberRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the member picker with request code 24. Current member ids are turned into
                // GroupUser objects first, and toGroupUserList drops ids that ChatDataManager
                // cannot resolve, so those members are not preselected.
                ActivityNavigator.startSelectGroupUserWithCaller(
                        GroupsBaseActivity.topActivity, 24, "",
                        toGroupUserList(workPlan.getMember_uids()));
                selectingMembers = true;
            }
        });

        groupHint  = (TextView) findViewById(R.id.group_hint);
        groupText  = (TextView) findViewById(R.id.group_text);
        groupLayer = (LinearLayout) findViewById(R.id.group_layer);
        groupRoot  = (RelativeLayout) findViewById(R.id.group_root);
        groupRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the preselected groups from the plan's group ids. Ids that findGroupInfo
                // cannot resolve are skipped, and a null id list gives an empty preselection.
                ArrayList<Parcelable> selected = new ArrayList<Parcelable>();
                if (workPlan.getGroup_ids() != null) {
                    for (String gid : workPlan.getGroup_ids()) {
                        GroupInfoContent.GroupInfo g =
                                ChatDataManager.getInstance().findGroupInfo(gid);
                        if (g != null) {
                            selected.add(g);
                        }
                    }
                }
                // Starts the organization chooser with request code 31.
                ActivityNavigator.startChooseOrganization(
                        GroupsBaseActivity.topActivity, 31, selected);
            }
        });

        followerHint  = (TextView) findViewById(R.id.follower_hint);
        followerText  = (TextView) findViewById(R.id.follower_text);
        followerLayer = (LinearLayout) findViewById(R.id.follower_layer);
        followerRoot  = (RelativeLayout) findViewById(R.id.follower_root);
        followerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the follower picker with request code 22, preselecting the current
                // followers resolved through toGroupUserList.
                ActivityNavigator.startSelectGroupUserWithCaller(
                        GroupsBaseActivity.topActivity, 22, "",
                        toGroupUserList(workPlan.getFollower_uids()));
            }
        });

        settingTitle       = (TextView) findViewById(R.id.setting_title);
        settingOptionImage = (ImageView) findViewById(R.id.setting_option_img);
        settingTitleRoot   = (LinearLayout) findViewById(R.id.setting_title_root);
        settingText        = (TextView) findViewById(R.id.setting_text);
        settingImageView   = (ImageView) findViewById(R.id.imageView1);
        addFileButton      = (LinearLayout) findViewById(R.id.setting_add_file_btn);
        settingRoot        = (RelativeLayout) findViewById(R.id.setting_root);

        attachmentLayout     = (LinearLayout) findViewById(R.id.create_announcement_attachment);
        attachmentScrollView = (HorizontalScrollView) findViewById(R.id.create_announcement_scrollview);
        attachmentFilesRoot  = (LinearLayout) findViewById(R.id.create_announcement_files_root);
        planTypeRoot    = (RelativeLayout) findViewById(R.id.plan_type_root);
        timeRoot = (LinearLayout) findViewById(R.id.time_ll_root);

        // The controller renders attachments inside the three attachment views. Its listener below
        // keeps workPlan's file data in step with what is displayed.
        attachmentManager = new AttachmentListController(this, true,
                attachmentScrollView, attachmentLayout, attachmentFilesRoot, null, null);
        attachmentManager.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object item) {
                // Deletion clears the item in three places: the displayed list, the plan's
                // file_ids and the plan's files list, matched by file id. This keeps
                // hasChangedFiles and the saved JSON consistent with the screen. The explicit
                // Iterator lets entries be removed during the loop without a
                // ConcurrentModificationException.
                FileItemContent fileItem = (FileItemContent) item;
                attachmentManager.remove(item);
                workPlan.getFile_ids().remove(fileItem.getFile_id());
                if (workPlan.getFiles() != null && !workPlan.getFiles().isEmpty()) {
                    Iterator iterator = workPlan.getFiles().iterator();
                    while (iterator.hasNext()) {
                        FileItemContent file = (FileItemContent) iterator.next();
                        if (file.getFile_id().equals(fileItem.getFile_id())) {
                            iterator.remove();
                        }
                    }
                }
            }

            // Per-item upload results are ignored here. Uploading happens in submitPlan through
            // FileUploader.
            @Override
            public void onUploadResult(Object item, UploadFileResultContent result,
                                       String localPath) {
            }
        });
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog that chooses between camera, album and file attachments.
                restoreConnection();
            }
        });

        divider   = (ImageView) findViewById(R.id.divider);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        fileRoot   = (RelativeLayout) findViewById(R.id.file_root);
        actionHint      = (TextView) findViewById(R.id.aciton_hint);
        actionContainer = (LinearLayout) findViewById(R.id.action_child);
        actionRoot      = (RelativeLayout) findViewById(R.id.action_root);
        summaryHint  = (TextView) findViewById(R.id.summ_hint);
        summaryEdit  = (EditText) findViewById(R.id.summ_text);
        summaryRoot  = (RelativeLayout) findViewById(R.id.summ_root);

        planTypeText = (TextView) findViewById(R.id.plan_type);
        // Tapping the type row opens the five-option plan-type dialog.
        planTypeRoot .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlanTypePicker();
            }
        });

        divide1Text   = (TextView) findViewById(R.id.divide1_text);
        timeStartText = (TextView) findViewById(R.id.time_text);
        // The picker mode comes from the plan type at click time, so after a type change the next
        // tap uses the new mode.
        timeStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(workPlan.getTime().getType(), timeStartText);
            }
        });
        // The end field matters only for custom plans. setLabel hides it for every other type.
        timeEndText = (TextView) findViewById(R.id.time_end);
        timeEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(workPlan.getTime().getType(), timeEndText);
            }
        });

        TextView addActionText = (TextView) findViewById(R.id.add_action);
        addActionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty action row for the user to fill in.
                addActionRow(null);
            }
        });
    }

    /**
     * Inflates one editable action row and appends it to actionContainer. The row shows only the
     * content text, so status and remark travel in view tags, and submitPlan reads them back from
     * the tags. With a null source the row starts with status "0" and an empty remark.
     */
    public void addActionRow(WorkPlanContent.PlanAction source) {
        View actionView = getLayoutInflater().inflate(
                R.layout.listarray_action_item_edit, null);
        final ImageView statusView  = (ImageView)
                actionView.findViewById(R.id.action_status);
        final TextView  contentView = (TextView)
                actionView.findViewById(R.id.action_content);
        // Defaults are set before the source is applied, so a new row never has a null tag when
        // submitPlan calls getTag().toString().
        statusView.setTag("0");
        contentView.setTag("");
        if (source != null) {
            statusView.setTag(source.getStatus());
            contentView.setText(source.getContent());
            contentView.setTag(source.getRemark());
        }
        // The status image is drawn as a delete button, and tapping it removes the whole row from
        // actionContainer.
        statusView.setBackgroundResource(R.drawable.com_delete_btn);
        ImageView deleteView = (ImageView)
                actionView.findViewById(R.id.action_delete);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A removed row is simply not collected at the next submit, because submitPlan
                // rebuilds the action list from the rows still in the container.
                actionContainer.removeView(actionView);
            }
        });
        // Rows are appended, so their on-screen order is the order in which the actions are saved.
        actionContainer.addView(actionView);
    }

    /**
     * Shows a four-option chooser for the attachment source. The choice is dispatched by comparing
     * the tapped label with the same literals used to build the list, so the two must match. The
     * last option matches no branch and only dismisses the dialog.
     */
    public void restoreConnection() {
        ArrayList<String> optionList = new ArrayList<String>();
        optionList.add("\u76F8\u673A");
        optionList.add("\u4ECE\u76F8\u518C\u9009\u62E9");
        optionList.add("\u9644\u4EF6");
        optionList.add("\u53D6\u6D88");
        final CharSequence[] items = optionList.toArray(
                new CharSequence[optionList.size()]);
        DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes the same array shown in the dialog, so it always maps to
                        // one of the four labels.
                        CharSequence option = items[which];
                        if (option.equals("\u76F8\u673A")) {
                            takePhoto();
                        } else if (option.equals("\u4ECE\u76F8\u518C\u9009\u62E9")) {
                            pickPhotoFromAlbum();
                        } else if (option.equals("\u9644\u4EF6")) {
                            ActivityNavigator.startFileChooser(CreateWorkplanActivity.this);
                        }
                    }
                })
                .setTitle("\u8BF7\u9009\u62E9")
                .create()
                .show();
    }

    public void pickPhotoFromAlbum() {
        ActivityNavigator.startPhotoSelector(this, false);
    }

    /**
     * Captures a full-size photo into a new file.
     */
    public void takePhoto() {
        // The file name is IMAGE_DIR followed by the current millisecond count, with no extension,
        // so each capture gets a new path.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the image to photoPath instead of returning a
        // thumbnail. The request-8 branch of onActivityResult then reads that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 8);
    }

    /**
     * Validates, gathers the inputs into workPlan, then saves, uploading first if needed. Only the
     * first failing check shows a toast, in this order: a custom plan without an end, then a
     * missing start, then an empty title. For example, a custom plan with a start and a title but
     * no end shows only TOAST_SELECT_END_TIME.
     */
    public void submitPlan() {
        String start = timeStartText.getText().toString();
        String end   = timeEndText.getText().toString();
        // The visible type label is checked, not workPlan's type key. setLabel and the type picker
        // keep the two in step.
        if (planTypeText.getText().toString().equals(PLAN_TYPE_CUSTOM)
                && TextUtils.isEmpty(end)) {
            CommonUtils.showToast(TOAST_SELECT_END_TIME, 10);
        } else if (TextUtils.isEmpty(start)) {
            CommonUtils.showToast(TOAST_SELECT_TIME, 10);
        } else if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            CommonUtils.showToast(TOAST_INPUT_PLAN_NAME, 10);
        } else {
            workPlan.setPlan_name(titleEdit.getText().toString());
            // An empty description field is not written, so an existing description stays in
            // workPlan when the field is cleared.
            if (!TextUtils.isEmpty(descriptionEdit.getText().toString())) {
                workPlan.setDesc(descriptionEdit.getText().toString());
            }
            if (parentId != null) {
                workPlan.setParent_id(parentId);
            }
            // Actions are rebuilt from the rows on every submit, in container order. A row with
            // empty content is skipped, so a row of three with the middle one blank saves two
            // actions.
            if (actionContainer.getChildCount() > 0) {
                ArrayList<WorkPlanContent.PlanAction> actions =
                        new ArrayList<WorkPlanContent.PlanAction>();
                for (int i = 0; i < actionContainer.getChildCount(); i++) {
                    View actionView = actionContainer.getChildAt(i);
                    ImageView statusImage = (ImageView)
                            actionView.findViewById(R.id.action_status);
                    TextView  contentText = (TextView)
                            actionView.findViewById(R.id.action_content);
                    WorkPlanContent.PlanAction action = new WorkPlanContent.PlanAction();
                    if (!TextUtils.isEmpty(contentText.getText().toString())) {
                        action.setContent(contentText.getText().toString());
                        action.setStatus(statusImage.getTag().toString());
                        action.setRemark(contentText.getTag().toString());
                        actions.add(action);
                    }
                }
                workPlan.setActions(actions);
            } else {
                // With no rows, an empty list is stored instead of null, so the saved JSON carries
                // an empty action list.
                workPlan.setActions(new ArrayList<WorkPlanContent.PlanAction>());
            }
            // The summary is always overwritten, including with an empty string.
            workPlan.setSummary(summaryEdit.getText().toString());

            ArrayList<FileItemContent> fileItems = attachmentManager.getFileItems();
            if (hasChangedFiles(fileItems)) {
                // Upload path: onUploadStart shows progress. onUploadSuccess replaces file_ids
                // with the uploaded ids and then saves. onUploadFailed hides progress and shows a
                // toast without saving, so the form stays open for a retry.
                new FileUploader(fileItems, new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                        showSubmitProgress();
                    }

                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> uploadedFiles) {
                        ArrayList<String> fileIds = new ArrayList<String>();
                        if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
                            for (FileItemContent item : uploadedFiles) {
                                fileIds.add(item.getFile_id());
                            }
                            // When the uploader reports no files, file_ids is left as it was
                            // rather than cleared.
                            workPlan.setFile_ids(fileIds);
                        }
                        // Saving starts only after the upload finishes, so the JSON carries the
                        // server file ids.
                        new SaveWorkplanTask().execute();
                    }

                    @Override
                    public void onUploadFailed() {
                        dismissProgress();
                        CommonUtils.showToast(TOAST_UPLOAD_FAILED, 10);
                    }
                }).start();
            } else {
                // Nothing to upload, so the plan is saved directly.
                new SaveWorkplanTask().execute();
            }
        }
    }

    /**
     * Decides whether an upload is needed. Any item with an empty file id returns true at once.
     * Otherwise the result is whether the item count differs from file_ids, so two items against
     * three ids gives true. An empty list returns false, whatever file_ids holds.
     */
    private boolean hasChangedFiles(ArrayList<FileItemContent> fileItems) {
        if (!fileItems.isEmpty()) {
            Iterator iterator = fileItems.iterator();
            while (iterator.hasNext()) {
                FileItemContent item = (FileItemContent) iterator.next();
                if (item.getFile_id().equals("")) {
                    return true;
                }
            }
            // Reached only when every item has a file id. A size mismatch is treated as a change.
            return fileItems.size() != workPlan.getFile_ids().size();
        }
        return false;
    }

    /**
     * Copies the plan into the form. A type key matching none of the four fixed types shows the
     * custom label.
     */
    private void fillFormFromPlan() {
        if (!TextUtils.isEmpty(workPlan.getPlan_name())) {
            titleEdit.setText(workPlan.getPlan_name());
        }
        if (workPlan.getTime().getType().equals(TYPE_YEAR)) {
            planTypeText.setText(PLAN_TYPE_YEAR);
        } else if (workPlan.getTime().getType().equals(TYPE_MONTH)) {
            planTypeText.setText(PLAN_TYPE_MONTH);
        } else if (workPlan.getTime().getType().equals(TYPE_WEEK)) {
            planTypeText.setText(PLAN_TYPE_WEEK);
        } else if (workPlan.getTime().getType().equals(TYPE_QUARTER)) {
            planTypeText.setText(PLAN_TYPE_QUARTER);
        } else {
            planTypeText.setText(PLAN_TYPE_CUSTOM);
        }

        // setLabel clears both time fields, so formatTimeRange must run after it, or the stored
        // time would be wiped from the screen.
        setLabel(planTypeText.getText().toString());
        formatTimeRange(workPlan.getTime(), timeStartText, timeEndText);

        descriptionEdit.setText(workPlan.getDesc());
        // Attachments are shown only when the plan has a files list.
        if (workPlan.getFiles() != null) {
            attachmentManager.setFileItems(workPlan.getFiles());
        }
        // Each stored action becomes an editable row, carrying its status and remark in the row's
        // tags.
        if (workPlan.getActions() != null && !workPlan.getActions().isEmpty()) {
            for (WorkPlanContent.PlanAction action : workPlan.getActions()) {
                addActionRow(action);
            }
        }
        summaryEdit.setText(workPlan.getSummary());
    }

    /**
     * Rebuilds the four name labels from the id lists. onActivityResult calls it after every
     * result so the labels follow picker changes.
     */
    private void refreshUserLabels() {
        ownerText.setText(CommonUtils.joinUserNamesFromIds(workPlan.getOwner_uids()));
        memberText.setText(CommonUtils.joinUserNamesFromIds(workPlan.getMember_uids()));
        followerText.setText(CommonUtils.joinUserNamesFromIds(workPlan.getFollower_uids()));
        groupText.setText(CommonUtils.joinGroupNamesByIds(workPlan.getGroup_ids()));
    }

    /**
     * Resolves user ids to GroupUser objects for picker preselection. A null list gives an empty
     * result, and ids that ChatDataManager cannot resolve are left out.
     */
    private ArrayList<GroupInfoContent.GroupUser> toGroupUserList(ArrayList<String> uids) {
        ArrayList<GroupInfoContent.GroupUser> result =
                new ArrayList<GroupInfoContent.GroupUser>();
        if (uids != null) {
            for (String uid : uids) {
                GroupInfoContent.GroupUser user =
                        ChatDataManager.getInstance().getGroupUser(uid);
                if (user != null) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Routes each result by its request and result codes and writes the returned data into
     * workPlan or the attachment list. refreshUserLabels runs at the end for every branch, except
     * the early return in the request-97 branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Group picker result. Null entries are skipped, and a null or empty list sets group_ids
        // to an empty list, which clears the groups.
        if (requestCode == 36 && resultCode == RESULT_OK) {
            ArrayList<GroupInfoContent.GroupInfo> groups =
                    (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra(
                            "INTENT_GROUP_LIST_KEY");
            ArrayList<String> groupIds = new ArrayList<String>();
            if (groups != null && !groups.isEmpty()) {
                for (GroupInfoContent.GroupInfo group : groups) {
                    if (group != null) {
                        groupIds.add(group.getGroup_id());
                    }
                }
            }
            workPlan.setGroup_ids(groupIds);
        } else if (requestCode == 36 && resultCode == 58) {
            ArrayList<GroupInfoContent.GroupUser> users =
                    data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ArrayList<String> ids = new ArrayList<String>();
            for (GroupInfoContent.GroupUser user : users) {
                ids.add(user.getUser_id());
            }
            workPlan.setFollower_uids(ids);
        } else if (requestCode == 36 && resultCode == 59) {
            ArrayList<GroupInfoContent.GroupUser> users =
                    data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ArrayList<String> ids = new ArrayList<String>();
            for (GroupInfoContent.GroupUser user : users) {
                ids.add(user.getUser_id());
            }
            workPlan.setOwner_uids(ids);
        } else if (requestCode == 36 && resultCode == 60) {
            ArrayList<GroupInfoContent.GroupUser> users =
                    data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
            ArrayList<String> ids = new ArrayList<String>();
            for (GroupInfoContent.GroupUser user : users) {
                ids.add(user.getUser_id());
            }
            workPlan.setMember_uids(ids);
        } else if (requestCode == 97 && resultCode == 3) {
            ArrayList<GroupInfoContent.GroupUser> users =
                    (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra(
                            "INTENT_JOB_OWNERS_KEY");
            if (users == null) {
                return;
            }
            if (selectingMembers) {
                ArrayList<String> ids = new ArrayList<String>();
                for (GroupInfoContent.GroupUser user : users) {
                    ids.add(user.getUser_id());
                }
                workPlan.setMember_uids(ids);
            } else {
                ArrayList<String> ids = new ArrayList<String>();
                for (GroupInfoContent.GroupUser user : users) {
                    ids.add(user.getUser_id());
                }
                workPlan.setOwner_uids(ids);
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            String imagePath = CommonUtils.createTempUploadImage(photoPath);
            if (imagePath != null && !imagePath.equals("")) {
                List<String> paths = new ArrayList<String>();
                paths.add(imagePath);
                addPhotoFiles(paths);
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            List<String> selectedPaths =
                    (List<String>) data.getExtras().getSerializable("key_photos");
            addPhotoFiles(selectedPaths);
        } else if (requestCode == 31 && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                if (CommonUtils.isImageFile(filePath)) {
                    List<String> paths = new ArrayList<String>();
                    paths.add(filePath);
                    addPhotoFiles(paths);
                } else {
                    addFileWithName(filePath, fileName);
                }
            }
        }
        refreshUserLabels();
    }

    /**
     * Adds each path as a type "1" attachment. Each new item's get_id value is also appended to
     * file_ids, so the list grows by one per path.
     */
    private void addPhotoFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            FileItemContent fileItem = new FileItemContent();
            fileItem.setFile_path(filePath);
            fileItem.setType("1");
            attachmentManager.add(fileItem);
            workPlan.getFile_ids().add(fileItem.get_id());
        }
    }

    /**
     * Same as addPhotoFiles, but for a single file of type "3" that also carries a file name.
     */
    private void addFileWithName(String filePath, String fileName) {
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(filePath);
        fileItem.setType("3");
        fileItem.setFile_name(fileName);
        attachmentManager.add(fileItem);
        workPlan.getFile_ids().add(fileItem.get_id());
    }

    /**
     * Offers the five plan types in this fixed order. On selection the label is mapped back to its
     * type key, and anything unmatched becomes custom. setLabel then clears both time fields, but
     * the time values already stored in workPlan stay unchanged here.
     */
    public void showPlanTypePicker() {
        ArrayList<ShenpiCustomItemContent> items =
                new ArrayList<ShenpiCustomItemContent>();
        ShenpiCustomItemContent yearItem = new ShenpiCustomItemContent();
        yearItem.setName(PLAN_TYPE_YEAR);
        ShenpiCustomItemContent quarterItem = new ShenpiCustomItemContent();
        quarterItem.setName(PLAN_TYPE_QUARTER);
        ShenpiCustomItemContent monthItem = new ShenpiCustomItemContent();
        monthItem.setName(PLAN_TYPE_MONTH);
        ShenpiCustomItemContent weekItem = new ShenpiCustomItemContent();
        weekItem.setName(PLAN_TYPE_WEEK);
        ShenpiCustomItemContent customItem = new ShenpiCustomItemContent();
        customItem.setName(PLAN_TYPE_CUSTOM);
        items.add(yearItem);
        items.add(quarterItem);
        items.add(monthItem);
        items.add(weekItem);
        items.add(customItem);

        FilterDialog dialog = new FilterDialog(GroupsBaseActivity.topActivity, items);
        dialog.setListener(new FilterDialog.OnFilterSelectedListener() {
            @Override
            public void onItemSelected(ShenpiCustomItemContent item) {
                if (item.getName().equals(PLAN_TYPE_YEAR)) {
                    workPlan.getTime().setType(TYPE_YEAR);
                } else if (item.getName().equals(PLAN_TYPE_MONTH)) {
                    workPlan.getTime().setType(TYPE_MONTH);
                } else if (item.getName().equals(PLAN_TYPE_WEEK)) {
                    workPlan.getTime().setType(TYPE_WEEK);
                } else if (item.getName().equals(PLAN_TYPE_QUARTER)) {
                    workPlan.getTime().setType(TYPE_QUARTER);
                } else {
                    workPlan.getTime().setType(TYPE_CUSTOM);
                }
                setLabel(item.getName());
            }
        });
        dialog.show();
    }

    /**
     * Reconfigures the time row for a type label. Custom shows the separator and the end field
     * with start and end hints. A no-op listener on the row means that only the two fields open
     * pickers. Every other type hides the end field, and tapping anywhere on the row opens the
     * start picker. Both time texts are always cleared, and the label is set last.
     */
    private void setLabel(String label) {
        if (label.equals(PLAN_TYPE_CUSTOM)) {
            divide1Text.setVisibility(View.VISIBLE);
            timeEndText.setVisibility(View.VISIBLE);
            timeStartText.setHint(LABEL_FROM + LABEL_TIME);
            timeEndText.setHint(LABEL_TO + LABEL_TIME);
            timeRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
        } else {
            divide1Text.setVisibility(View.GONE);
            timeEndText.setVisibility(View.GONE);
            timeStartText.setHint(LABEL_TIME_SELECT);
            timeRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(workPlan.getTime().getType(), timeStartText);
                }
            });
        }
        timeStartText.setText("");
        timeEndText.setText("");
        planTypeText.setText(label);
    }

    /**
     * Builds a picker for the given type and shows it in a dialog. On confirm, the result is
     * written to the target view, to workPlan's time and to a generated title.
     */
    private void showTimePicker(String type, TextView target) {
        final DateTimePicker picker = new DateTimePicker(this);
        GregorianCalendar calendar = new GregorianCalendar();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, so
        // March reads as 2.
        int year  = calendar.get(1);
        int month = calendar.get(2);
        int day   = calendar.get(5);
        // Year and month modes share one initializer, and the boolean chooses between them. Week
        // mode starts from the current year and month, and custom mode starts from today.
        if (type.equals(TYPE_YEAR)) {
            picker.initDateWithDayToggle(year, false);
        } else if (type.equals(TYPE_MONTH)) {
            picker.initDateWithDayToggle(year, true);
        } else if (type.equals(TYPE_QUARTER)) {
            picker.initQuarterPicker(year);
        } else if (type.equals(TYPE_WEEK)) {
            picker.initYearMonthWeek(year, month);
        } else {
            picker.initDate(year, month, day);
        }

        final TextView  targetView = target;
        final String   pickerType = type;
        DialogUtils2.createTitledDialog(this, PICKER_TITLE_SELECT_TIME)
                .setView(picker.getView())
                .setPositiveButton(BUTTON_CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each branch overwrites the title field with a generated title, so a
                        // title typed before picking a time is replaced.
                        int selectedYear = picker.getYear();
                        if (pickerType.equals(TYPE_YEAR)) {
                            // Year plan: the stored show value is just the year digits, which
                            // formatTimeRange turns back into year plus LABEL_YEAR_SUFFIX.
                            targetView.setText(selectedYear + LABEL_YEAR_SUFFIX);
                            workPlan.getTime().setShow(selectedYear + "");
                            setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                    + "\u7684" + selectedYear + "\u5E74\u5EA6"
                                    + LABEL_PLAN_SUFFIX);
                        } else if (pickerType.equals(TYPE_MONTH)) {
                            // The picker's month is treated as one-based and shifted down for
                            // GregorianCalendar. Picker month 3 gives calendar month 2, which is
                            // stored as "yyyy-03".
                            int selectedMonth = picker.getMonth();
                            int selectedDay = picker.getDay();
                            GregorianCalendar cal = new GregorianCalendar(
                                    selectedYear, selectedMonth - 1, selectedDay, 0, 0, 0);
                            targetView.setText(YEAR_MONTH_FORMAT.format(cal.getTime()));
                            workPlan.getTime().setShow(YEAR_MONTH_FORMAT.format(cal.getTime()));
                            setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                    + "\u7684" + chineseYearMonthFormat.format(cal.getTime())
                                    + LABEL_PLAN_SUFFIX);
                        } else if (pickerType.equals(TYPE_WEEK)) {
                            // Week plan: show is stored as year-month-dayNumber. formatTimeRange
                            // reads the third part back as the week index passed to weekName.
                            String weekLabel = picker.getWeekLabel();
                            int selectedDayNumber = picker.getDayNumber();
                            int selectedMonth = picker.getMonth();
                            targetView.setText(selectedYear + LABEL_YEAR_SUFFIX
                                    + selectedMonth + LABEL_MONTH_SUFFIX + weekLabel);
                            workPlan.getTime().setShow(selectedYear + "-" + selectedMonth
                                    + "-" + selectedDayNumber);
                            setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                    + "\u7684" + selectedYear + LABEL_YEAR_SUFFIX
                                    + selectedMonth + LABEL_MONTH_SUFFIX
                                    + "\u7B2C" + selectedDayNumber + LABEL_WEEK_SUFFIX + "\u8BA1\u5212");
                        } else if (pickerType.equals(TYPE_QUARTER)) {
                            // Quarter plan: show is stored as year-monthNumber. formatTimeRange
                            // passes the part after the dash to quarterName.
                            String quarterLabel = picker.getQuarterLabel();
                            int startMonth = picker.getMonthNumber();
                            targetView.setText(selectedYear + LABEL_YEAR_SUFFIX + quarterLabel);
                            workPlan.getTime().setShow(selectedYear + "-" + startMonth);
                            setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                    + "\u7684" + selectedYear + LABEL_YEAR_SUFFIX
                                    + quarterLabel + LABEL_PLAN_SUFFIX);
                        } else {
                            // Custom range: the start is stored at 00:00:00 and the end at
                            // 23:59:59, so the end day is included in full. --selectedMonth
                            // converts the picker's one-based month to zero-based before the
                            // calendar is built.
                            int selectedDay = picker.getDay();
                            int selectedMonth = picker.getMonth();
                            GregorianCalendar cal;
                            if (targetView == timeStartText) {
                                cal = new GregorianCalendar(selectedYear, --selectedMonth, selectedDay, 0, 0, 0);
                                targetView.setText(DATE_FORMAT.format(cal.getTime()));
                                workPlan.getTime().setDate_start(
                                        DATE_TIME_FORMAT.format(cal.getTime()));
                                String formatted = CHINESE_DATE_FORMAT.format(cal.getTime());
                                SimpleDateFormat parseFormat =
                                        new SimpleDateFormat("yyyy\u5E74MM\u6708dd\u65E5");
                                String endStr;
                                // The title also shows the other end of the range. If that stored
                                // value cannot be parsed, the catch puts the literal text "null"
                                // in its place.
                                try {
                                    endStr = parseFormat.format(DATE_TIME_FORMAT.parse(
                                            workPlan.getTime().getDate_end()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    endStr = "null";
                                }
                                setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                        + "\u7684\u5DE5\u4F5C\u8BA1\u5212\uFF08" + formatted + "-" + endStr + ")");
                            } else {
                                cal = new GregorianCalendar(selectedYear, --selectedMonth, selectedDay, 23, 59, 59);
                                targetView.setText(DATE_FORMAT.format(cal.getTime()));
                                workPlan.getTime().setDate_end(
                                        DATE_TIME_FORMAT.format(cal.getTime()));
                                String formatted = CHINESE_DATE_FORMAT.format(cal.getTime());
                                SimpleDateFormat parseFormat =
                                        new SimpleDateFormat("yyyy\u5E74MM\u6708dd\u65E5");
                                String startStr;
                                // Mirror of the start branch. The stored start date is reformatted
                                // for the title, and "null" is used when it cannot be parsed.
                                try {
                                    startStr = parseFormat.format(DATE_TIME_FORMAT.parse(
                                            workPlan.getTime().getDate_start()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    startStr = "null";
                                }
                                setTitleInput(GroupsBaseActivity.currentUser.getNickname()
                                        + "\u7684\u5DE5\u4F5C\u8BA1\u5212\uFF08" + startStr + "-" + formatted + ")");
                            }
                        }
                    }
                })
                .setNegativeButton(BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Replaces the title text and moves the cursor to its end, so further typing appends.
     */
    private void setTitleInput(String title) {
        titleEdit.setText(title);
        titleEdit.setSelection(title.length());
    }

    /**
     * Turns a stored plan time into display text, writes it into any non-null view passed in, and
     * returns it. A null time returns "". Nothing is formatted unless the type is custom or show
     * is non-empty, so an unpicked non-custom time yields "" and leaves the views untouched.
     */
    public static String formatTimeRange(WorkPlanContent.PlanTime planTime,
                                         TextView fromView, TextView toView) {
        String startLabel = "";
        String endLabel   = "";
        String result     = "";
        if (planTime == null) {
            return "";
        }
        if (planTime.getType().equals(TYPE_CUSTOM)
                || !TextUtils.isEmpty(planTime.getShow())) {
            if (planTime.getType().equals(TYPE_YEAR)) {
                result = planTime.getShow() + LABEL_YEAR_SUFFIX;
                if (fromView != null) {
                    fromView.setText(result);
                }
            } else if (planTime.getType().equals(TYPE_QUARTER)) {
                // Quarter show "Y-2" splits into the year and "2". The second part goes through
                // parseIntOrDefault, falling back to 1, and then through quarterName.
                String[] parts = planTime.getShow().split("-");
                result = parts[0] + LABEL_YEAR_SUFFIX + quarterName(
                        CommonUtils.parseIntOrDefault(parts[1], 1));
                if (fromView != null) {
                    fromView.setText(result);
                }
            } else if (planTime.getType().equals(TYPE_MONTH)) {
                // Month show "Y-05" becomes year, LABEL_YEAR_SUFFIX, "05", LABEL_MONTH_SUFFIX. The
                // month keeps its leading zero because the parts are not parsed.
                String[] parts = planTime.getShow().split("-");
                result = parts[0] + LABEL_YEAR_SUFFIX + parts[1] + LABEL_MONTH_SUFFIX;
                if (fromView != null) {
                    fromView.setText(result);
                }
            } else if (planTime.getType().equals(TYPE_WEEK)) {
                // Week show "Y-3-2" becomes the year and month labels followed by weekName(2). A
                // non-numeric third part falls back to week 1.
                String[] parts = planTime.getShow().split("-");
                result = parts[0] + LABEL_YEAR_SUFFIX + parts[1] + LABEL_MONTH_SUFFIX
                        + weekName(CommonUtils.parseIntOrDefault(parts[2], 1));
                if (fromView != null) {
                    fromView.setText(result);
                }
            } else if (planTime.getType().equals(TYPE_CUSTOM)) {
                try {
                    // DATE_FORMAT.parse reads only the leading yyyy-MM-dd part, so a stored
                    // "yyyy-MM-dd HH:mm:ss" value parses and is reformatted without the time. If a
                    // parse fails, the labels parsed so far stay empty.
                    Date startDate = DATE_FORMAT.parse(planTime.getDate_start());
                    CALENDAR.setTime(startDate);
                    startLabel = DATE_FORMAT.format(CALENDAR.getTime());
                    Date endDate = DATE_FORMAT.parse(planTime.getDate_end());
                    CALENDAR.setTime(endDate);
                    endLabel = DATE_FORMAT.format(CALENDAR.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (fromView != null) {
                    fromView.setText(startLabel);
                }
                if (toView != null) {
                    toView.setText(endLabel);
                }
                // The returned range joins the two dates with "~", while the views get each date
                // separately.
                result = startLabel + "~" + endLabel;
            }
        }
        return result;
    }

    /**
     * Maps 1 to 3 to their quarter label. Every other value, including 0 or 5, gets the
     * fourth-quarter label.
     */
    public static String quarterName(int quarter) {
        if (quarter == 1) {
            return "\u7B2C1" + LABEL_QUARTER_SUFFIX;
        } else if (quarter == 2) {
            return "\u7B2C2" + LABEL_QUARTER_SUFFIX;
        } else if (quarter == 3) {
            return "\u7B2C3" + LABEL_QUARTER_SUFFIX;
        } else {
            return "\u7B2C4" + LABEL_QUARTER_SUFFIX;
        }
    }

    /**
     * Maps 1 to 5 to their week label. Every other value, including 0, gets the sixth-week label.
     */
    public static String weekName(int week) {
        if (week == 1) {
            return "\u7B2C1" + LABEL_WEEK_SUFFIX;
        } else if (week == 2) {
            return "\u7B2C2" + LABEL_WEEK_SUFFIX;
        } else if (week == 3) {
            return "\u7B2C3" + LABEL_WEEK_SUFFIX;
        } else if (week == 4) {
            return "\u7B2C4" + LABEL_WEEK_SUFFIX;
        } else if (week == 5) {
            return "\u7B2C5" + LABEL_WEEK_SUFFIX;
        } else {
            return "\u7B2C6" + LABEL_WEEK_SUFFIX;
        }
    }

    /**
     * Saves workPlan on a background thread. Progress is shown before the request and hidden after
     * it, on the current top activity.
     */
    class SaveWorkplanTask extends AsyncTask {
        private WorkPlanDataContent workPlanData;

        protected Object doInBackground(Object[] args) {
            // Comments are removed from a deep copy, so they are not sent while the plan on screen
            // keeps them. The plan's id is passed with the JSON.
            WorkPlanContent planCopy = (WorkPlanContent) workPlan.deepCopy();
            planCopy.setComments(null);
            workPlanData = ServerApi.upsertWorkPlan(
                    JSON.toJSONString(planCopy), planCopy.getId());
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            GroupsBaseActivity.topActivity.showSubmitProgress();
        }

        /**
         * On success, the activity returns result code 76 and finishes with a delay. An existing
         * plan returns the server copy with its local comments restored, because they were not
         * sent. A new plan with a parent returns the server copy. A new top-level plan returns an
         * intent with no plan data.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            GroupsBaseActivity.topActivity.dismissProgress();
            if (CommonUtils.checkResponseSuccess(
                    workPlanData, GroupsBaseActivity.topActivity, false)) {
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(workPlan.getId())) {
                    workPlanData.getData().setComments(workPlan.getComments());
                    intent.putExtra("INTENT_WORK_PLAN_DATA", workPlanData.getData());
                } else if (!TextUtils.isEmpty(parentId)) {
                    WorkPlanContent parentPlan = new WorkPlanContent();
                    parentPlan.setId(workPlanData.getData().getId());
                    parentPlan.setPlan_name(workPlanData.getData().getPlan_name());
                    intent.putExtra("INTENT_WORK_PLAN_DATA", workPlanData.getData());
                }
                CreateWorkplanActivity.this.setResult(76, intent);
                // Finishing is delayed through the application rather than calling finish
                // directly.
                IKanApplication.finishActivityDelayed(CreateWorkplanActivity.this);
            } else if (workPlanData != null
                    && workPlanData.getErrorcode().equals("ERROR_TOO_MANY_LEVEL")) {
                CommonUtils.showToast("\u5DE5\u4F5C\u8BA1\u5212\u6700\u591A\u53EA\u80FD\u5EFA5\u5C42", 10);
            } else {
                CommonUtils.showToast("\u63D0\u4EA4\u5931\u8D25", 10);
            }
        }
    }
}
