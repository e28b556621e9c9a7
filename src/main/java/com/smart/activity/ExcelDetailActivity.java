/*
 * Shows one record of a table app as a read-only form. onCreate reads the app and record ids from
 * the intent, keeps a deep copy of the app's configuration and starts loadDetail. When the load
 * succeeds, refreshHeader works out the current user's roles and has buildItemList merge the
 * record's values into the copied template blocks; refreshItems then draws each merged field into
 * contentRoot according to its value type. A comment panel is created only when it is opened and
 * is kept in commentPanel; chat events for this record go to the panel if it is open and otherwise
 * raise the stored comment count. The title bar's right button opens a menu whose entries depend
 * on the user's role; its actions open the record for editing or run a background delete, and
 * results go back to the caller through setResult.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.Router;
import com.smart.base.TaskChatDialog;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelDetailContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.DropDownMenu;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.request.SingleKeyRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Uses currentUser and the static topActivity from the GroupsBaseActivity side. Every view builder
 * below tags its row with the item it shows, which bindOneTextClick relies on to find a row again.
 */
public class ExcelDetailActivity extends GroupsBaseActivity{
    public static final String NOTIFY_ACTION = "action.notify.ai.exceldetail";
    private LoadingView loadingView;
    private RelativeLayout excelContentRoot;
    private TextView titleLeftText;
    private LinearLayout titleLeftBtn;
    private LinearLayout titleRightBtn;
    /**
     * Both ids start as empty strings and are replaced by intent extras in onCreate. excelId keys
     * the detail request, the read mark and the matching of incoming chat events.
     */
    private String appId = "";
    private String excelId = "";
    /**
     * Null until the first successful load. It is replaced in onActivityResult after an edit.
     * updateCommentCount, refreshItems and the panel code read it without a null check, so they
     * must only run after a load.
     */
    private ExcelAppModuleContent excelContent = null;
    /**
     * Holds the result of item.deepCopy() from onCreate. buildItemList writes the loaded record's
     * values into its blocks, so it also serves as the model that refreshItems draws from.
     */
    private ApplicationConfigContent.ApplicationConfigItem appConfigItem = null;
    private LinearLayout contentRoot;
    /**
     * A flat, ordered list that buildItemList rebuilds. refreshItems draws it in order, and
     * bindOneTextClick passes an item's position in this list to the detail screen.
     */
    private ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();
    /**
     * The three role flags are set only in refreshHeader and only when currentUser is non-null.
     * They choose the menu entries in showOptionsMenu and whether refreshItems shows the right
     * title button.
     */
    private boolean isDataManager = false;
    private boolean isCreator = false;
    private boolean isApprover = false;

    /**
     * Non-null only while a panel exists. openCommentPanel creates it and onPanelHidden clears it
     * on a non-animated hide. Whether it is null changes how loadDetail, onActivityResult,
     * onCustomEvent and onKeyDown behave.
     */
    private TaskChatDialog commentPanel;
    private RelativeLayout bottomLayout;
    private TextView feedNumText;

    /**
     * Created in onCreate after the views are bound. Voice playback is cancelled through it in
     * onPause, the user profile is reloaded through it in onUserChanged, and it is passed to every
     * attachment controller.
     */
    private VoiceRecordHelper detailPresenter;

    private RelativeLayout topRoot;
    private RelativeLayout contentLayout;
    private TextView creatorNameText;
    private TextView appNameText;

    private LinearLayout followerArrow;
    private TextView followerText;
    /**
     * A one-shot flag from the intent. It opens the comment panel after the first successful load
     * and is then cleared, so later reloads do not reopen the panel.
     */
    private boolean fromWorkRecord;

    private static int BG_COLOR = 0xfff7f7f7;
    private static int TEXT_COLOR = 0xff999999;

    /**
     * When the signed-in user changes, the presenter reloads that user's profile.
     */
    @Override
    public void onUserChanged(boolean existed) {
        detailPresenter.loadUserProfile();
    }

    /**
     * Cancels any voice playback started from attachments, so audio does not keep playing after
     * the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        detailPresenter.cancelPlayback();
    }

    /**
     * The order matters. The extras are read first, and the activity shows a toast and finishes
     * when the app is no longer in AppSettings. Only then are the copy, the views and the
     * presenter set up. loadDetail comes last because its callbacks write to views that initViews
     * binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_detail);

        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        excelId = getIntent().getStringExtra("INTENT_EXCEL_ID");
        fromWorkRecord = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY",
                false);

        appConfigItem = AppSettings.getTableAppById(appId);
        ApplicationConfigContent.ApplicationConfigItem item = AppSettings.getTableAppById(appId);
        // A null lookup means the app is no longer configured. The return skips all view setup, so
        // none of the fields below are initialised in that case.
        if (item == null) {
            // 应用已被移除
            CommonUtils.showToast("此应用已被移除", 10);
            finish();
            return;
        }

        // Every later write goes to this copy of the configuration, including the record values
        // merged by buildItemList.
        appConfigItem = item.deepCopy();
        initViews();
        detailPresenter = new VoiceRecordHelper(this);
        detailPresenter.bindViews(null, null);
        loadDetail();
    }

    /**
     * Binds the title bar, the bottom comment bar and the body containers. The right button stays
     * hidden until refreshItems decides from the user's roles, and the follower arrow stays hidden
     * because followers are only displayed here.
     */
    private void initViews(){
        contentRoot = (LinearLayout)findViewById(R.id.content_root);
        titleLeftBtn =(LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExcelDetailActivity.this.showOptionsMenu();
            }
        });
        titleRightBtn.setVisibility(View.GONE);
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("");

        feedNumText = (TextView)findViewById(R.id.excel_detail_bottom_feed_num);
        bottomLayout = (RelativeLayout)findViewById(R.id.excel_detail_bottom);
        // Tapping the bottom bar opens the comment panel. openCommentPanel ignores taps before the
        // record has loaded and while a panel is already open.
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCommentPanel();
            }
        });

        topRoot = (RelativeLayout)findViewById(R.id.top_root);
        contentLayout = (RelativeLayout)findViewById(R.id.excel_detail_content);
        loadingView = (LoadingView)findViewById(R.id.wait_loading);
        excelContentRoot = (RelativeLayout)findViewById(R.id.excel_content_root);
        creatorNameText = (TextView)findViewById(R.id.creator_name);
        appNameText = (TextView)findViewById(R.id.app_name);
        followerText = (TextView)findViewById(R.id.application_follower);
        followerArrow = (LinearLayout)findViewById(R.id.application_follower_arrow);
        followerArrow.setVisibility(View.GONE);
    }

    /**
     * Requests the record by excelId. onStart swaps the body for the loading view. On success
     * onComplete stores the record, rebuilds the header and the items, syncs or opens the panel
     * and clears the read mark. On failure it finishes the activity.
     */
    private void loadDetail(){
        SingleKeyRequest request = new SingleKeyRequest(excelId);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
                excelContentRoot.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(BaseContent content) {
                if(CommonUtils.checkResponseSuccess(content, ExcelDetailActivity.this, false)){
                    loadingView.setVisibility(View.GONE);
                    excelContentRoot.setVisibility(View.VISIBLE);

                    // The cast assumes that a successful response for this request is an
                    // ExcelDetailContent.
                    ExcelDetailContent detailContent = (ExcelDetailContent)content;
                    excelContent = detailContent.getData();
                    // refreshHeader must run first, because it sets the role flags and rebuilds
                    // itemList, and refreshItems reads both.
                    refreshHeader();
                    refreshItems();

                    // On a reload with the panel already open, the panel is given the new record
                    // instead of a second panel being created. Otherwise a launch from a work
                    // record opens the panel once; the flag is cleared before the panel opens.
                    if(commentPanel != null){
                        commentPanel.updateContent(excelContent);
                    } else if(fromWorkRecord) {
                        fromWorkRecord = false;

                        openCommentPanel();
                    }

                    // The read-mark key joins the app's table module and the record id with an
                    // underscore. For example, module "m" and id "42" give "m_42".
                    ChatDataManager.getInstance().removeReadMark(appConfigItem.getTableAppModule() + "_" + excelId);
                } else {
                    finish();
                }
            }
        });
        request.execute2();
    }

    /**
     * Runs in two passes. The first pass walks the template blocks of the copied configuration,
     * finds the record's block with the same excel_key and copies the user, the nickname and the
     * values of each field matched by key, with special handling for sub-tables. The second pass
     * flattens the blocks into itemList in order: an approver row for blocks of user type "2",
     * then the block's fields, then a type "17" divider between neighbouring blocks.
     */
    private void buildItemList(){
        // Cleared first so that a reload or an edit does not append a second copy of every field.
        itemList.clear();
        if(appConfigItem.getExcel_app().getUser_list() != null){
            for(ExcelAppModuleContent.ExcelAppApproverItem blockItem: appConfigItem.getExcel_app().getUser_list()){
                if(blockItem != null){
                    // A template block with no matching block in the record is left as it is. It
                    // keeps the template values or whatever an earlier merge wrote into it.
                    ExcelAppModuleContent.ExcelAppApproverItem blockInstanceItem = excelContent.findBlockById(blockItem.getExcel_key());
                    if(blockInstanceItem != null){
                        blockItem.setExcel_user_id(blockInstanceItem.getExcel_user_id());
                        blockItem.setExcel_nickname(blockInstanceItem.getExcel_nickname().equals("") ? "" : blockInstanceItem.getExcel_nickname());
                        if(blockItem.getExcel_content_list() != null){
                            for(ShenpiCustomItemContent blockItemItem: blockItem.getExcel_content_list()){
                                ShenpiCustomItemContent blockInstanceItemItem = blockInstanceItem.findItem(blockItemItem.getKey());
                                if(blockInstanceItemItem != null){
                                    // This case applies only when the template field is special
                                    // and has a non-empty table template, and the record field has
                                    // at least one table row whose content list is non-empty. The
                                    // chain of checks makes the get(0) reads below safe.
                                    boolean isTableTemplate =
                                            blockItemItem.getValue() != null && blockItemItem.isSpecial()
                                            && blockItemItem.getValue().getTable_tpl() != null
                                            && blockItemItem.getValue().getTable_tpl().getExcel_content_list() != null
                                            && !blockItemItem.getValue().getTable_tpl().getExcel_content_list().isEmpty()
                                            && blockInstanceItemItem.getValue() != null
                                            && blockInstanceItemItem.getValue().getTable() != null
                                            && !blockInstanceItemItem.getValue().getTable().isEmpty()
                                            && blockInstanceItemItem.getValue().getTable().get(0).getExcel_content_list() != null
                                            && !blockInstanceItemItem.getValue().getTable().get(0).getExcel_content_list().isEmpty();
                                    if(isTableTemplate) {
                                        // The record's table replaces the template's table. Each
                                        // template sub-field then takes its values from the first
                                        // row's entry with the same key. A sub-field with no match
                                        // keeps its old values, and if a key repeats in the row,
                                        // the last match wins.
                                        blockItemItem.getValue().setTable(blockInstanceItemItem.getValue().getTable());
                                        for (ShenpiCustomItemContent item : blockItemItem.getValue().getTable_tpl().getExcel_content_list()) {
                                            for (ShenpiCustomItemContent subitem : blockInstanceItemItem.getValue().getTable().get(0).getExcel_content_list()) {
                                                if (item.getKey().equals(subitem.getKey())) {
                                                    item.getValue().setValue(subitem.getValue().getValue());
                                                    item.getValue().setValue_name(subitem.getValue().getValue_name());
                                                    item.getValue().setValue_names(subitem.getValue().getValue_names());
                                                    item.getValue().setValues(subitem.getValue().getValues());
                                                }
                                            }
                                        }
                                    } else if(blockInstanceItemItem.getValue() != null && blockInstanceItemItem.getValue().getTable() != null && !blockInstanceItemItem.getValue().getTable().isEmpty() && blockItemItem.getValue() != null && blockItemItem.getValue().getTable_tpl() != null && blockItemItem.getValue().getTable_tpl().getExcel_content_list() != null){
                                        // 子表

                                        ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
                                        // For a plain sub-table, each row gets the name, options
                                        // and options ratio of the template field with the same
                                        // key. Rows that are null or have no content list are left
                                        // out of the new table.
                                        for(ExcelAppModuleContent.ExcelAppApproverItem blockInstanceRow: blockInstanceItemItem.getValue().getTable()){
                                            if(blockInstanceRow != null && blockInstanceRow.getExcel_content_list() != null) {
                                                for (ShenpiCustomItemContent blockItemInstanceItem : blockItemItem.getValue().getTable_tpl().getExcel_content_list()) {
                                                    if(blockItemInstanceItem != null) {
                                                        ShenpiCustomItemContent blockInstanceRowItem = blockInstanceRow.findItem(blockItemInstanceItem.getKey());
                                                        if (blockInstanceRowItem != null) {
                                                            blockInstanceRowItem.setName(blockItemInstanceItem.getName());
                                                            blockInstanceRowItem.getValue().setOptions(blockItemInstanceItem.getValue().getOptions());
                                                            blockInstanceRowItem.getValue().setOptions_ratio(blockItemInstanceItem.getValue().getOptions_ratio());
                                                        }
                                                    }
                                                }
                                                table.add(blockInstanceRow);
                                            }
                                            // This runs on every pass of the row loop, so the
                                            // field points at the list being built. A table whose
                                            // rows are all null or empty ends up as an empty list
                                            // rather than the record's original table.
                                            blockItemItem.getValue().setTable(table);
                                        }
                                    }
                                    // Scalar values, files and selections are copied for every
                                    // matched field, after any table handling.
                                    if (blockInstanceItemItem.getValue() != null) {
                                        blockItemItem.getValue().setValue(blockInstanceItemItem.getValue().getValue());
                                        blockItemItem.getValue().setFiles(blockInstanceItemItem.getValue().getFiles());
                                        blockItemItem.getValue().setValue_name(blockInstanceItemItem.getValue().getValue_name());
                                        blockItemItem.getValue().setValues(blockInstanceItemItem.getValue().getValues());
                                        blockItemItem.getValue().setValue_names(blockInstanceItemItem.getValue().getValue_names());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The second pass reads the merged blocks in user_list order to build the flat list that
        // is drawn.
        if(appConfigItem.getExcel_app().getUser_list() != null){
            for(ExcelAppModuleContent.ExcelAppApproverItem blockItem: appConfigItem.getExcel_app().getUser_list()){
                if(blockItem != null){
                    // Blocks of user type "2" are preceded by an approver row built from the block
                    // with buildApproverItem(false).
                    if(blockItem.getExcel_user_type().equals("2")){
                        ShenpiCustomItemContent approverItem = blockItem.buildApproverItem(false);
                        itemList.add(approverItem);
                    }
                    if(blockItem.getExcel_content_list() != null){
                        for(ShenpiCustomItemContent item: blockItem.getExcel_content_list()){
                            itemList.add(item);
                        }
                    }

                    // A divider follows every block except the last by index. With three blocks,
                    // the blocks at positions 0 and 1 get one and the block at position 2 does
                    // not. indexOf uses the first occurrence of a block.
                    if(appConfigItem.getExcel_app().getUser_list().size() - 1 > appConfigItem.getExcel_app().getUser_list().indexOf(blockItem)){
                        ShenpiCustomItemContent blockItemSubItem = new ShenpiCustomItemContent();
                        // The divider has no name, only a value of type "17". refreshItems sends
                        // that type to addDividerView.
                        blockItemSubItem.setValue(new ShenpiCustomValueContent());
                        blockItemSubItem.getValue().setType("17");
                        itemList.add(blockItemSubItem);
                    }
                }
            }
        }
    }

    /**
     * Sets the app name. The roles and itemList are refreshed only when currentUser is non-null.
     * Otherwise itemList keeps its previous contents, which is an empty list on the first load.
     */
    private void refreshHeader(){
        appNameText.setText(appConfigItem.getName());
        if(currentUser != null) {
            isDataManager = appConfigItem.isDataManager(currentUser.getId());
            isCreator = excelContent.checkIsCreator(currentUser.getId());
            isApprover = excelContent.checkIsApprover(currentUser.getId());

            buildItemList();
        }
    }

    /**
     * Creators and data managers get two entries. Otherwise approvers get one, and so does any
     * user whose group role is not 1 in an app whose disable_add is "4". When the list is empty,
     * no menu is shown.
     */
    private void showOptionsMenu(){
        ArrayList<String> dataList = new ArrayList<String>();

        if(isCreator || isDataManager){
            dataList.add("");
            dataList.add("");
        } else if(isApprover || (appConfigItem.getDisable_add().equals("4") && ChatDataManager.getInstance().getUserGroupRole() != 1)){
            dataList.add("");
        }

        if(!dataList.isEmpty()) {
            // The menu is anchored under the right title button, and each selection is handled in
            // onItemSelected.
            DropDownMenu addMenu = new DropDownMenu(this, dataList, new DropDownMenu.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Object item) {
                    String option = (String)item;
                    if(option.equals("")){
                        // Opens the create-or-edit screen with the current record and false as the
                        // last argument.
                        ActivityNavigator.startCreateExcel(ExcelDetailActivity.this, appId, excelContent, false);
                    } else if(option.equals("")){
                        restoreConnection();
                    }
                }
            });
            addMenu.show(titleRightBtn);
        }
    }

    /**
     * Asks for confirmation before deleting. Only the positive button starts DeleteExcelTask,
     * which runs on BaseRequest.executor instead of the default AsyncTask executor.
     */
    public void restoreConnection() {
        DialogUtils2.createTitledDialog(this, "")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 确认删除，向服务器发出请求
                        new DeleteExcelTask().executeOnExecutor(BaseRequest.executor);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    // The negative button has an empty listener, so it only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    /**
     * Adds a 20dp light-grey strip to separate two blocks. It is tagged with its item like every
     * other row.
     */
    private void addDividerView(ShenpiCustomItemContent item){
        LinearLayout divider = new LinearLayout(this);
        divider.setBackgroundColor(0xffeeeeee);
        divider.setTag(item);
        contentRoot.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
    }

    /**
     * Builds an attachment row with the add button hidden. The controller shows the item's files.
     * A delete removes the attachment from both the controller and the item's file list, then
     * updates the text.
     */
    private void addFileItemView(final ShenpiCustomItemContent item){
        View settingNormalItem = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
        TextView settingTitle = (TextView)settingNormalItem.findViewById(R.id.setting_title);
        final TextView settingText = (TextView)settingNormalItem.findViewById(R.id.setting_text);

        settingTitle.setText(item.getName());
        LinearLayout root = (LinearLayout)settingNormalItem.findViewById(R.id.root);
        root.setBackgroundColor(0xffffffff);

        HorizontalScrollView attachmentScroll = (HorizontalScrollView)settingNormalItem.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentRoot = (LinearLayout)settingNormalItem.findViewById(R.id.create_announcement_attachment);
        LinearLayout attachmentFilesRoot = (LinearLayout)settingNormalItem.findViewById(R.id.create_announcement_files_root);
        final AttachmentListController attachmentListController = new AttachmentListController(this, false, attachmentScroll, attachmentRoot, attachmentFilesRoot, detailPresenter, null);
        attachmentListController.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object attachmentParam) {
                attachmentListController.remove(attachmentParam);
                // The item's own file list is kept in step with the controller. The text below
                // shows the hint once no files remain and is blank otherwise.
                item.getValue().getFiles().remove(attachmentParam);
                if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
                    settingText.setText(getHintText(item));
                else
                    settingText.setText("");
            }

            // Upload results are ignored on this screen.
            @Override
            public void onUploadResult(Object attachmentParam,
                                       UploadFileResultContent uploadFileResultContent, String fileKey) {
            }
        });
        LinearLayout btnAddFile = (LinearLayout)settingNormalItem.findViewById(R.id.setting_add_file_btn);
        btnAddFile.setVisibility(View.GONE);
        // The same rule as after a delete: show the hint when there are no files and leave the
        // text blank when there are some.
        if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
            settingText.setText(getHintText(item));
        else
            settingText.setText("");

        attachmentListController.setFileItems(item.getValue().getFiles());

        contentRoot.addView(settingNormalItem);
        settingNormalItem.setTag(item);
    }

    /**
     * Every "empty value" label on this screen comes from the item's hint through this method.
     */
    private String getHintText(ShenpiCustomItemContent item){
        return item.getHint();
    }

    /**
     * Builds a row with a title, a hint and value_name. The arrow stays hidden unless the item's
     * type has a tap action. A long press calls submit on the item view. When value is empty, only
     * types "24" and "25" with a non-empty values list get an action. Otherwise the type selects
     * one of the single-value actions below.
     */
    private void addNormalItemView(final ShenpiCustomItemContent item){
        View settingNormalItem = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView)settingNormalItem.findViewById(R.id.application_item);
        ImageView imgArrow = (ImageView)settingNormalItem.findViewById(R.id.application_arrow);

        contentRoot.addView(settingNormalItem);

        imgArrow.setVisibility(View.GONE);

        itemView.setData(0, item.getName(), getHintText(item), "");
        itemView.setTextContent(item.getValue().getValue_name());
        itemView.refreshView();

        RelativeLayout btnSettingRoot = (RelativeLayout)settingNormalItem.findViewById(R.id.setting_root);
        settingNormalItem.setTag(item);
        btnSettingRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemView.submit();
                return true;
            }
        });

        // An empty value with no values list leaves the row with no tap action and no arrow.
        if(item.getValue().getValue().equals("")){
            if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){

            } else if(item.getValue().getType().equals("24")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With one id, the tap opens that user's profile if the group still has
                        // the user and shows a toast if not. With several ids, it opens a member
                        // list of all of them.
                        if(item.getValue().getValues().size() == 1){
                            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValues().get(0));
                            if(user != null)
                                ActivityNavigator.startUserInfo(ExcelDetailActivity.this, user);
                            else
                                CommonUtils.showToast("该用户已被移除公司", 10);
                        } else
                            ActivityNavigator.startMemberList(ExcelDetailActivity.this, item.getValue().getValues(), "");
                    }
                });
            } else if(item.getValue().getType().equals("25")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With one id, the tap opens that group's settings. With several, it opens
                        // a department list of all the ids.
                        if(item.getValue().getValues().size() == 1){
                            ActivityNavigator.startGroupSetting(ExcelDetailActivity.this, item.getValue().getValues().get(0));
                        } else
                            ActivityNavigator.startDepartmentList(ExcelDetailActivity.this, item.getValue().getValues());
                    }
                });
            }
        } else {
            // Types "9", "10", "11", "14" and "13" open a Router path made of a prefix plus
            // "/detail/" plus the value. For example, type "9" with value "7" opens
            // "customer/detail/7".
            if(item.getValue().getType().equals("9")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 打开客户界面
                        Router.getInstance().open("customer/detail/" + item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("10")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 打开商机界面
                        Router.getInstance().open("opportunity/detail/" + item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("11")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 打开项目界面
                        Router.getInstance().open("project/detail/" + item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("14")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 打开销售目标界面
                        Router.getInstance().open("salegoal/detail/" + item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("13")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 打开岗位
                        Router.getInstance().open("job/detail/" + item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("12")){
                // 点击进入用户信息界面
                imgArrow.setVisibility(View.VISIBLE);
                // Looks up the user when the row is tapped. If the user is found, their profile
                // opens and the row's text is updated to their current nickname.
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());
                        if (user != null) {
                            ActivityNavigator.startUserInfo(ExcelDetailActivity.this, user);
                            itemView.setTextContent(user.getNickname());
                        } else
                            CommonUtils.showToast("该用户已被移除公司", 10);
                    }
                });
            } else if(item.getValue().getType().equals("15")){
                imgArrow.setVisibility(View.VISIBLE);
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityNavigator.startGroupSetting(ExcelDetailActivity.this, item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("20")){
                // 点击显示地址
                imgArrow.setVisibility(View.VISIBLE);
                // Acts only when exactly two values are present. It passes the value at index 1
                // and then the value at index 0 to startUserMap; any other count makes the tap do
                // nothing.
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
                            ActivityNavigator.startUserMap((Activity) ExcelDetailActivity.this, "",
                                    item.getValue().getValues().get(1),
                                    item.getValue().getValues().get(0),
                                    (CheckinListContent.CheckinItemContent) null);
                        }
                    }
                });
            } else if(item.getValue().getType().equals("22") || item.getValue().getType().equals("23")){
                // 点击拨打电话与发送短信
                imgArrow.setVisibility(View.VISIBLE);
                // Types "22" and "23" both open the setLabel chooser for the value.
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setLabel(item.getValue().getValue());
                    }
                });
            } else if(item.getValue().getType().equals("21")){
                // 打开Email相关界面
                imgArrow.setVisibility(View.VISIBLE);
                // Gives the value to a new EmailSender and sends it right away.
                btnSettingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EmailSender sender = new EmailSender(ExcelDetailActivity.this, "", item.getValue().getValue());
                        sender.send();
                    }
                });
            }
        }
    }

    /**
     * Builds a title with one sub-row for each selected value. For types other than "8" that have
     * options_ref and a non-empty first value, tapping the whole row opens
     * "table/detail/<app_id>/<first value>". Type "8" instead gets links on each sub-row through
     * addSelectItemView.
     */
    private void addMultipleItemView(final ShenpiCustomItemContent item){
        View settingMutipleItem = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        contentRoot.addView(settingMutipleItem);

        ImageView imgArrow = (ImageView)settingMutipleItem.findViewById(R.id.application_arrow);
        imgArrow.setVisibility(View.GONE);

        TextView settingTitle = (TextView)settingMutipleItem.findViewById(R.id.setting_title);
        settingTitle.setText(item.getName());
        LinearLayout treeContainer = (LinearLayout)settingMutipleItem.findViewById(R.id.setting_mutiple_root);
        RelativeLayout settingRoot = (RelativeLayout)settingMutipleItem.findViewById(R.id.setting_root);
        addSubItems(item, treeContainer);
        settingMutipleItem.setTag(item);

        if(!item.getValue().getType().equals("8") && item.getOptions_ref() != null) {
            if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty() && !item.getValue().getValues().get(0).equals("")) {
                imgArrow.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //打开 Table 详情
                        Router.getInstance().open("table/detail/" + item.getOptions_ref().getApp_id() + "/" + item.getValue().getValues().get(0));
                    }
                });
            }
        }
    }

    /**
     * Each selected row is enabled, and only type "8" shows arrows. The loop stops at the shorter
     * of the two lists: three values with two display names give two rows. A null or empty values
     * list gives one disabled hint row with no link.
     */
    private void addSubItems(final ShenpiCustomItemContent item, LinearLayout container){
        boolean folderRequest = false;
        boolean showArrow = item.getValue().getType().equals("8");
        container.removeAllViews();
        if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
            for(int i=0;i<item.getValue().getValues().size() && i<item.getValue().getShowValue_names().size();i++){
                addSelectItemView(item.getValue().getShowValue_names().get(i), item.getValue().getValues().get(i), folderRequest, showArrow, container, item.getOptions_ref());
            }
        } else {
            addSelectItemView(getHintText(item), "", true, showArrow, container, null);
        }
    }

    /**
     * A disabled row is grey and has no arrow. An enabled row has dark text and shows the arrow
     * only when arrowVisible is true. A link is added only when the arrow is requested, content is
     * non-empty and optionRef is present.
     */
    private void addSelectItemView(String title, final String content, boolean disabled, boolean arrowVisible, LinearLayout container, final ShenpiCustomItemContent.OptionRefContent optionRef){
        View multipleSelectItem = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView imgListArrow = (ImageView)multipleSelectItem.findViewById(R.id.mutiple_icon);
        TextView multipleText = (TextView)multipleSelectItem.findViewById(R.id.mutiple_text);
        RelativeLayout btnMutipleRoot = (RelativeLayout)multipleSelectItem.findViewById(R.id.mutiple_root);

        multipleText.setText(title);
        container.addView(multipleSelectItem);
        if(disabled){
            imgListArrow.setVisibility(View.GONE);
            multipleText.setTextColor(0xffaaaaaa);
        } else {
            multipleText.setTextColor(0xff333333);
            if(arrowVisible){
                imgListArrow.setVisibility(View.VISIBLE);
            } else {
                imgListArrow.setVisibility(View.GONE);
            }
        }

        if(arrowVisible && !content.equals("") && optionRef != null) {
            btnMutipleRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //查看Table内容
                    Router.getInstance().open("table/detail/" + optionRef.getApp_id() + "/" + content);
                }
            });
        }
    }

    /**
     * Offers a three-entry chooser for the value. The call path starts ACTION_CALL only when
     * CommonUtils.checkCallPermission returns true, and otherwise the tap does nothing. The
     * message path opens ACTION_SENDTO with a smsto: URI built from the value.
     */
    private void setLabel(final String value) {
        final ArrayList<String> lables = new ArrayList<String>();
        lables.add("");
        lables.add("");
        lables.add("");
        final CharSequence[] items = lables
                .toArray(new CharSequence[lables.size()]);

        DialogUtils2.createTitledDialog(
                ExcelDetailActivity.this, "").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chooser is dismissed before any intent is started.
                dialog.dismiss();
                CharSequence item = items[which];
                if (item.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(""
                            + value));
                    if (CommonUtils.checkCallPermission(ExcelDetailActivity.this))
                        ExcelDetailActivity.this.startActivity(intent);
                } else if (item.equals("")) {
                    Uri uri = Uri.parse("smsto:" + value);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", "");
                    ExcelDetailActivity.this.startActivity(intent);
                }
            }
        }).create().show();
    }


    /**
     * Draws the followers, then clears contentRoot and draws itemList in order. The type checks
     * come first: attachments ("4", "19", "18"), dividers ("17"), multi-select fields ("8", "7",
     * "16") and normal fields. Special items come next, then type "26" arrays. Any other item is
     * skipped without a message. The creator line, the right button and the comment count come
     * last.
     */
    private void refreshItems(){

        if(excelContent.getFollower_uids() != null){
            String names = CommonUtils.joinUserNamesFromIds(excelContent.getFollower_uids());
            followerText.setText(names);
        }

        // Clearing first lets this method run again after a reload or an edit without drawing any
        // row twice.
        contentRoot.removeAllViews();
        for(ShenpiCustomItemContent item: itemList){
            // Because the type checks come before isSpecial, a special item whose type is listed
            // above is drawn by its type and not as a one-text row.
            if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19") || item.getValue().getType().equals("18")){
                // 附件
                addFileItemView(item);
            } else if(item.getValue().getType().equals("17")){
                // 分隔栏
                addDividerView(item);
            } else if(item.getValue().getType().equals("8") || item.getValue().getType().equals("7") || item.getValue().getType().equals("16")){
                addMultipleItemView(item);
            } else if(isFieldTypeSupported(item)) {
                addNormalItemView(item);
            } else if(item.isSpecial()) {
                addOneTextItemView(item);
            } else if(isTypeTwentySix(item)) {
                // 流程表格
                addArrayItemView(item);
            }
        }

        // Uses the creator's current nickname from the group directory with a space before the
        // time. If the group no longer has the user, it falls back to the nickname stored on the
        // record.
        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(excelContent.getUser_id());
        if (user != null)
            creatorNameText.setText(user.getNickname() + " " + CommonUtils.normalizeMinuteTime(excelContent.getCreated()));
        else
            creatorNameText.setText(excelContent.getNickname() + "" + CommonUtils.normalizeMinuteTime(excelContent.getCreated()));


        // In an app that cannot be edited, anyone who is neither a data manager nor an approver
        // loses the button. Approvers always see it. Creators and data managers see it only if the
        // app shows an edit button. For example, a creator who is not a data manager in a
        // cannot-edit app gets no button.
        if(appConfigItem.isCantEdit() && (!isDataManager && !isApprover))
            titleRightBtn.setVisibility(View.GONE);
        else if(isApprover){
            titleRightBtn.setVisibility(View.VISIBLE);
        }
        else if(isCreator || isDataManager) {
            if(appConfigItem.isShowEidtBtn()) {
                // 允许编辑
                titleRightBtn.setVisibility(View.VISIBLE);
            } else {
                titleRightBtn.setVisibility(View.GONE);
            }
        } else
            titleRightBtn.setVisibility(View.GONE);

        // The count is read from the record's comment list, which onCustomEvent may have added to.
        updateCommentCount();
    }

    //创建数组类型Item
    private void addArrayItemView(final ShenpiCustomItemContent item){
        // 创建一个listarray_config_application_array_item
        View settingarrayItem = topActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
        // Inflated through topActivity's inflater and added before it is filled. The add-row
        // control is hidden, so no rows can be added here.
        contentRoot.addView(settingarrayItem);

        ImageView ivUnderline = (ImageView) settingarrayItem
                .findViewById(R.id.divider);

        ImageView imgOption = (ImageView) settingarrayItem
                .findViewById(R.id.setting_option_img);

        TextView itemTextTitle = (TextView) settingarrayItem
                .findViewById(R.id.setting_title);

        itemTextTitle.setText(item.getName());

        final LinearLayout itemArrayContainer = (LinearLayout) settingarrayItem
                .findViewById(R.id.setting_array_root);

        LinearLayout itemArrayAdd = (LinearLayout) settingarrayItem
                .findViewById(R.id.setting_array_add);

        itemArrayAdd.setVisibility(View.GONE);


        settingarrayItem.setTag(item);
        // The option icon shows only when the item can be edited and is_option is not "1".
        String isEnable = "0";
        if (item.isCan_edit() && !item.getIs_option().equals("1"))
            isEnable = "1";

        if(isEnable.equals("1")) {
            imgOption.setVisibility(View.VISIBLE);
        } else {
            imgOption.setVisibility(View.GONE);
        }

        // 根据所给的item数据填充数据
        fillArrayItems(item, itemArrayContainer);
    }

    /**
     * Clears the container and adds one flow row per table entry. A null table leaves the
     * container empty.
     */
    private void fillArrayItems(ShenpiCustomItemContent item, LinearLayout container){
        container.removeAllViews();

        if(item.getValue().getTable() != null){
            for(ExcelAppModuleContent.ExcelAppApproverItem instance: item.getValue().getTable()){
                addFlowItemView(item, instance, container);
            }
        }

    }

    //添加流程表格子项
    private void addFlowItemView(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem instance, final ViewGroup viewGroup){
        // 初始化界面
        final View settingarrayItem = topActivity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);

        LinearLayout itemArrayIsDelete = (LinearLayout) settingarrayItem
                .findViewById(R.id.setting_array_delete);

        TextView itemTextTitle = (TextView) settingarrayItem
                .findViewById(R.id.setting_title);

        TextView itemTextOption = (TextView) settingarrayItem
                .findViewById(R.id.setting_text);

        ImageView ivImgNext = (ImageView)settingarrayItem.findViewById(R.id.arrow_img);

        // Removing a row would also take its instance out of the item's options list. The delete
        // control is hidden below, so this cannot be reached on this screen.
        itemArrayIsDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewGroup.removeView(settingarrayItem);

                item.getValue().getOptions().remove(instance);
            }
        });

        viewGroup.addView(settingarrayItem, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        itemArrayIsDelete.setVisibility(View.GONE);
        ivImgNext.setVisibility(View.VISIBLE);

        // For the FLOW_APP_TYPE_CAIGOU flow type, the title and the side text come from the
        // value_name of the row's fields keyed "item_448" and "item_456". A missing field leaves
        // that text as it was inflated. Other flows use the instance's own title and value
        // methods.
        if(this.excelContent != null && this.excelContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")){
            ShenpiCustomItemContent content = instance.findItem("item_448");
            if(content != null){
                String applications = content.getValue().getValue_name();
                itemTextTitle.setText(applications);
            }

            content = instance.findItem("item_456");
            if(content != null){
                String count = content.getValue().getValue_name();
                itemTextOption.setText(count);
            }
        } else {
            itemTextTitle.setText(instance.getArraySubItemTitle());
            itemTextOption.setText(instance.getArraySubItemValue());
        }


        // 设置数组点击的事件
        settingarrayItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动新的Activity
                int listIndex = -1;
                // The index is -1 when the table is null or the instance is not found in it.
                if(item.getValue().getTable() != null)
                    listIndex = item.getValue().getTable().indexOf(instance);
                // Opens the row's detail screen with the record, the instance, its index and the
                // parent field's key, using topActivity as the context.
                ActivityNavigator.startCustomFlowArrayDetailWithType(GroupsBaseActivity.topActivity, appId, excelContent, instance, listIndex, item.getKey(), "", true);
            }
        });

    }

    /**
     * The row is added to contentRoot and tagged before bindOneTextClick is called, because that
     * method finds the row by its tag.
     */
    private void addOneTextItemView(final ShenpiCustomItemContent item) {
        View itemView = getLayoutInflater().inflate(R.layout.listarray_config_application_onetext_item, null);

        ImageView imgOption = (ImageView) itemView.findViewById(R.id.setting_option_img);

        TextView itemTextTitle = (TextView) itemView.findViewById(R.id.setting_title);
        itemTextTitle.setText(item.getName());

        contentRoot.addView(itemView);
        itemView.setTag(item);

        String isEnable = "0";
        if (item.isCan_edit() && !item.getIs_option().equals("1"))
            isEnable = "1";

        if(isEnable.equals("1")) {
            imgOption.setVisibility(View.VISIBLE);
        } else {
            imgOption.setVisibility(View.GONE);
        }

        bindOneTextClick(item);
    }

    /**
     * Scans contentRoot for the child whose tag is this exact item object (compared with ==) and
     * fills its value text. The text shows value, or value_name when value is empty. A tap opens
     * the flow array detail screen with the table template and the item's position in itemList.
     * Only the first match is bound.
     */
    private void bindOneTextClick(final ShenpiCustomItemContent item){
        for(int i=0;i<contentRoot.getChildCount();i++){
            final View child = contentRoot.getChildAt(i);
            if(child.getTag() == item){
                RelativeLayout childItemRoot = (RelativeLayout) child
                        .findViewById(R.id.setting_root);

                TextView tvValue = (TextView) child
                        .findViewById(R.id.setting_mutiple_root);
                // 为Item显示内容赋值
                tvValue.setText(item.getValue().getValue().equals("") ? item.getValue().getValue_name()
                        : item.getValue().getValue());

                // 设置数组点击的事件
                childItemRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 启动新的Activity
                        int listIndex = itemList.indexOf(item);
                        ActivityNavigator.startCustomFlowArrayDetailWithExtra(GroupsBaseActivity.topActivity, appId, excelContent, item.getValue().getTable_tpl(), listIndex, item.getKey(), item.getName(), item.isSpecial());
                    }
                });
                break;
            }
        }
    }

    /**
     * Type "26" items are drawn as flow arrays by addArrayItemView.
     */
    private boolean isTypeTwentySix(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("26");
    }

    /**
     * Lists the types that addNormalItemView draws. Types "1", "2", "3", "5" and "6" get no tap
     * action there; the others are handled by its branches.
     */
    private boolean isFieldTypeSupported(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("1") || item.getValue().getType().equals("2") || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("5") || item.getValue().getType().equals("6") || item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10") || item.getValue().getType().equals("11") || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13") || item.getValue().getType().equals("14") || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20") || item.getValue().getType().equals("21") || item.getValue().getType().equals("22")
                || item.getValue().getType().equals("23") || item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
    }

    /**
     * Result code 63 with an INTENT_EXCEL_APP_CONTENT extra replaces the record, redraws
     * everything and passes 63 with the same data on to this activity's caller. Every other result
     * is handed to the comment panel, if one is open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == 63){
            ExcelAppModuleContent value = (ExcelAppModuleContent)data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
            if(value != null && excelContent != null){
                // The comments held here are carried over to the new record, so the count and the
                // comment list survive the replacement.
                value.setComments(excelContent.getComments());
                excelContent = value;
                refreshHeader();
                refreshItems();

                setResult(63, data);
            }
        } else {
            // 评论
            if(commentPanel != null)
                commentPanel.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles a GroupChatContent when the id taken from its identify_id equals excelId and its
     * type is the app's notice type. Its message type must also be the app's comment type, blank
     * or "voice". If the panel is open, the result comes from matchesIdentity. Otherwise the event
     * is added to the record's comments and the count is updated. Every other case returns false.
     */
    @Override
    public boolean onCustomEvent(Object value){
        if(value instanceof GroupChatContent){
            GroupChatContent chatContent = (GroupChatContent)value;
            if(chatContent != null) {
                if (excelId.equals(CommonUtils.extractIdFromKey(chatContent.getParams().getIdentify_id()))
                        && chatContent.getType().equals(appConfigItem.getTableAppNoticeType())) {
                    if (chatContent.getParams().getMsg_type().equals(appConfigItem.getTableAppCommentType()) || chatContent.getParams().getMsg_type().equals("") || chatContent.getParams().getMsg_type().equals("voice")) {
                        // Works on a deep clone, so the setContent call below does not change the
                        // event object that other receivers may get.
                        final GroupChatContent content = (GroupChatContent)chatContent.deepClone();
                        if(commentPanel != null) {
                            return commentPanel.matchesIdentity(content);
                        } else {
                            // 更新板块中的评论数
                            if (excelContent != null) {
                                ArrayList<CustomerCommentsItemContent> comments = excelContent.getComments();
                                // Creates the comment list the first time one is needed and
                                // attaches it to the record, so later events add to the same list.
                                if (comments == null) {
                                    comments = new ArrayList<CustomerCommentsItemContent>();
                                    excelContent.setComments(comments);
                                }
                                // When the event carries msg_data, it replaces the content before
                                // the event is turned into a comment.
                                if (!content.getParams().getMsg_data().equals("")) {
                                    content.setContent(content.getParams().getMsg_data());
                                }

                                comments.add(TaskChatDialog.toComment(content));
                                updateCommentCount();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A missing comment list counts as zero. excelContent itself must already be loaded.
     */
    private void updateCommentCount(){
        int number = excelContent.getComments() != null ? excelContent.getComments().size() : 0;
        feedNumText.setText("" + number);
    }

    /**
     * Does nothing before the record has loaded or while a panel exists. The panel is laid over
     * topRoot. An animated show shrinks the content to 95% over 300ms, and an animated hide
     * restores it. A non-animated hide drops the reference and refreshes the count.
     */
    private void openCommentPanel(){
        if(commentPanel == null && excelContent != null) {
            commentPanel = new TaskChatDialog(this, topRoot, excelContent, new TaskChatDialog.PanelListener() {
                @Override
                public void onPanelShown(boolean animated) {
                    if (animated) {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(0.95F).scaleY(0.95F);
                    }
                }

                @Override
                public void onPanelHidden(boolean animated) {
                    if (animated) {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300L).scaleX(1.0F).scaleY(1.0F);
                    } else {
                        commentPanel = null;
                        updateCommentCount();
                    }
                }
            });
            commentPanel.show2(true);
        }
    }

    /**
     * While the panel is open, Back closes it with animation and consumes the key instead of
     * leaving the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK){
            commentPanel.hide(true);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes the shown record on a background thread. On success it shows a toast, removes the
     * record's id from ChatDataManager under the app's show_id, returns the id to the caller with
     * result code 62 and finishes the activity after a delay. On failure it only shows a toast and
     * the screen stays open.
     */
    public class DeleteExcelTask extends AsyncTask<Void, Void, Void> {
        // 结果
        private BaseContent result;

        /**
         * The server response is kept in the result field because the task's result type is Void.
         * onPostExecute reads it as this.result, since its parameter of the same name hides the
         * field.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // 进行删除操作
            result = ServerApi.deleteTableAppItem(currentUser.getId(), currentUser.getToken(),
                    excelContent.getId());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator stays up until onPostExecute dismisses it, whatever the
            // outcome.
            showSubmitProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            // 根据操作返回的状态，显示成功与否的信息
            if (CommonUtils.checkResponseSuccess(this.result, ExcelDetailActivity.this, false)) {
                //删除成功
                CommonUtils.showToast("", 10);
                // Removes the deleted id from the locally held list of this app's records.
                ChatDataManager.getInstance().removeTableAppId(appConfigItem.getShow_id(), excelContent.getId());

                // 将被删除记录的id传回调用方
                Intent intent = new Intent();
                // The caller gets the deleted record's id under the same INTENT_EXCEL_ID key that
                // onCreate reads.
                intent.putExtra("INTENT_EXCEL_ID", excelContent.getId());
                setResult(62, intent);
                // 删除成功后关闭Activity
                IKanApplication.finishActivityDelayed(ExcelDetailActivity.this);
            } else {
                CommonUtils.showToast("", 10);
            }
        }
    }

}
