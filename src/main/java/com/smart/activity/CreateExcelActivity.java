/*
 * Shows a form for filling in a new record, or editing a saved one, of a configurable table app
 * whose configuration is looked up by the app id from the launching intent. loadConfig deep-copies
 * that configuration, takes its excel app as workingExcelApp and flattens the content items of its
 * blocks (user_list) into itemList; in edit mode fillFromSavedRecord first merges the saved
 * record's values into those items. renderAllItems then adds one view per item to contentRoot and
 * tags each view with its item, so save, refresh and result handlers find items by scanning those
 * tags. Pickers and editors are launched for currentItem (and attachmentHelper for attachments),
 * and onActivityResult writes the returned value back into that item and refreshes its view. The
 * title-bar save validates the rendered items, uploads any attached files, and then sends either
 * the whole block list (create) or only the changed values grouped by block (edit) together with
 * the follower ids.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.AttachmentListController;
import com.smart.base.AutoComputeManager;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.InitTableAppView;
import com.smart.base.Router;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationContent;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelDetailContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.LoadingView;
import com.smart.request.ApproverSaveRequest;
import com.smart.request.ExcelUpdateWithIdsRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that also acts as the InitTableAppView listener: while an init view is showing,
 * rendering waits for onInitSaved and activity results are forwarded to that view.
 */
public class CreateExcelActivity extends GroupsBaseActivity implements InitTableAppView.InitTableListener {

    /**
     * Holds one child view per rendered item, and every add* method tags its child with the
     * ShenpiCustomItemContent it shows; the save loops cast each child's tag to that type, so any
     * view added here must carry such a tag.
     */
    private LinearLayout contentRoot;
    private TextView appNameText;
    private LinearLayout titleLeftButton;
    private TextView titleLeftText;
    private LinearLayout titleRightButton;
    private TextView titleRightText;
    private ScrollView contentScroll;
    private LinearLayout scrollContentRoot;
    private RelativeLayout followerRoot;
    private TextView followerText;
    private TextView creatorNameText;

    /**
     * Table app id read from the intent and turned into a non-null value; it selects the
     * configuration in loadConfig and is passed on to the array editors.
     */
    private String appId = "";
    /**
     * Saved record handed in through the intent for editing; null means a new record, and that
     * choice decides the save path, the creator label and how array rows open when read-only.
     */
    private ExcelAppModuleContent sourceExcelApp = null;
    /**
     * Excel app taken from the copied configuration; in both modes the content items placed in
     * itemList are the same objects held inside its blocks, so editing an item edits this
     * structure, and submitCreateRequest sends its block list as is.
     */
    private ExcelAppModuleContent workingExcelApp = null;
    /**
     * Deep copy of the configuration entry for appId; stays null when no configuration was found,
     * which makes renderAllItems do nothing.
     */
    private ApplicationConfigContent.ApplicationConfigItem configItem = null;
    /**
     * Attachment controller of the file or voice row the user last acted on; attachPhotos,
     * attachFile and attachVoice add to it, so it has to be set by showFileSourceDialog or by the
     * voice button before a result arrives.
     */
    private AttachmentListController attachmentHelper = null;
    /**
     * Flat, ordered list of every item to show, including synthetic approver items and separators;
     * its positions are the indexes exchanged with the single-value array editor.
     */
    private ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<>();
    /**
     * Deep copies of itemList taken right after a saved record is merged in; isItemValueChanged
     * compares against it by key, and it stays empty for a new record.
     */
    private ArrayList<ShenpiCustomItemContent> originalItemList = new ArrayList<>();
    /**
     * Distance in pixels (80dp converted) the finger must move above the voice start point before
     * releasing cancels the recording.
     */
    private static final int CANCEL_VOICE_DISTANCE = CommonUtils.dpToPx(80.0F);
    private static int TITLE_BG_COLOR = 0xffeeeeee;
    private static int READ_ONLY_BG_COLOR = 0xfff7f7f7;
    private static int READ_ONLY_TEXT_COLOR = 0xff999999;
    /**
     * True when the configuration names the current user as a data manager; such a user may edit
     * every item and approver block, and an edit save skips validation for them.
     */
    private boolean dataManager = false;
    private VoiceRecordHelper voiceHelper;
    private LoadingView loadingView;
    /**
     * Allows a single configuration reload when no configuration is cached; it is cleared before
     * the reload so that a second miss finishes the activity.
     */
    private boolean createFromNotice = false;
    /**
     * Position in itemList of the special item whose editor was opened last.
     */
    private int pendingItemIndex;

    @Override
    public void onUserChanged(boolean isFromUserCenter) {
        // Reloads the voice helper's user profile whenever the signed-in user changes.
        voiceHelper.loadUserProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice attachment that is playing when the screen loses focus.
        voiceHelper.cancelPlayback();
    }

    public static final String ACTION_NOTIFY_EXCEL_CREATE = "action.notify.ai.excelcreate";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before bindViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_excel);

        // Starts each form with an empty shared options cache; onDestroy resets it again so
        // options from this form do not leak into the next one.
        CreateCustomFlowActivity.optionsCache = new HashMap<>();

        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        createFromNotice = getIntent().getBooleanExtra("INTENT_CREATE_FROM_NOTICE", false);
        // A missing extra becomes an empty id, so the later configuration lookup never receives
        // null.
        if(this.appId==null)
            this.appId="";
        this.sourceExcelApp = (ExcelAppModuleContent)getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        if(this.sourceExcelApp!=null) {
            if(this.sourceExcelApp.getFollower_uids()!=null) {
                // The record's own follower list becomes the baseline for isFollowersChanged;
                // restoreConnection later copies the same ids into followerUids, which is the list
                // that gets edited.
                this.originalFollowerUids = this.sourceExcelApp.getFollower_uids();
            }
        }

        // Views are bound before loadConfig because loadConfig writes the app name and may show
        // the loading view.
        this.bindViews();

        // The voice helper is created and bound to the root view before any voice row is rendered,
        // because addVoiceItem passes it to each voice attachment controller.
        voiceHelper = new VoiceRecordHelper(this);
        voiceHelper.bindViews(savedInstanceState, findViewById(R.id.root));

        // Fills itemList; if no configuration is cached this may start an async reload or finish
        // the activity, leaving configItem null.
        this.loadConfig();

        // When the configuration has an init section whose be_changed is "0", an InitTableAppView
        // is shown first; if show() returns false the form renders at once and the loader is
        // dropped, otherwise rendering waits for onInitSaved. A null configItem (reload pending)
        // takes the else branch, where renderAllItems does nothing.
        if(this.configItem!=null && this.configItem.getConfig_init()!=null && this.configItem.getConfig_init().getBe_changed().equals("0")) {
            // 该模块显示初始化界面
            this.configLoader = new InitTableAppView(this, this.appId, this.configItem.getConfig_init().getName(), this);
            if(this.configLoader.show()==false) {
                this.renderAllItems();
                this.configLoader = null;
            }
        } else {
            // 正常显示列表
            this.renderAllItems();
        }
    }

    /**
     * Merges the saved record into the template blocks (matched by block key, then item key) and
     * flattens the result into itemList, adding approver items and separators between blocks.
     */
    private void fillFromSavedRecord() {
        // 从保存的记录中把附加信息都复制上
        this.workingExcelApp.setUser_id(this.sourceExcelApp.getUser_id());
        this.workingExcelApp.setId(this.sourceExcelApp.getId());
        this.workingExcelApp.setCreated(this.sourceExcelApp.getCreated());
        if(this.workingExcelApp.getUser_list()!=null) {
            for(ExcelAppModuleContent.ExcelAppApproverItem f : this.workingExcelApp.getUser_list()) {
                if(f!=null) {
                    // Template blocks with no counterpart in the saved record keep their template
                    // values, but their items are still listed in the second pass below.
                    ExcelAppModuleContent.ExcelAppApproverItem sf = this.sourceExcelApp.findBlockById(f.getExcel_key());
                    if(sf!=null) {

                        // The block owner from the saved record decides later whether the current
                        // user may edit this block's items.
                        f.setExcel_user_id(sf.getExcel_user_id());

                        if(f.getExcel_content_list()!=null) {
                            for( ShenpiCustomItemContent content : f.getExcel_content_list() ) {
                                // Items are matched inside the block by key; template items
                                // missing from the saved block keep their defaults.
                                ShenpiCustomItemContent sc = sf.findItem(content.getKey());
                                if(sc!=null) {
                                    // 有些数据是特殊模块里面的值，主要是array类型
                                    // 因为需要使用定义的模块而不是之前已有的，所以需要修改之前已存在的值
                                    if(content.getValue()!=null && content.isSpecial() && content.getValue().getTable_tpl()!=null && content.getValue().getTable_tpl().getExcel_content_list()!=null && !content.getValue().getTable_tpl().getExcel_content_list().isEmpty() &&
                                            sc.getValue().getTable()!=null && !sc.getValue().getTable().isEmpty() && sc.getValue().getTable().get(0).getExcel_content_list()!=null && !sc.getValue().getTable().get(0).getExcel_content_list().isEmpty())
                                    {
                                        content.getValue().setTable(sc.getValue().getTable());
                                        for(ShenpiCustomItemContent stscf : content.getValue().getTable_tpl().getExcel_content_list()) {
                                            for(ShenpiCustomItemContent scf : sc.getValue().getTable().get(0).getExcel_content_list()) {
                                                if(stscf.getKey().equals(scf.getKey())) {
                                                    stscf.getValue().setValue(scf.getValue().getValue());
                                                    stscf.getValue().setValue_name(scf.getValue().getValue_name());
                                                    stscf.getValue().setValue_names(scf.getValue().getValue_names());
                                                    stscf.getValue().setValues(scf.getValue().getValues());
                                                }
                                            }
                                        }
                                    }
                                    // 这两个array相对一致，应该也继承其显示选项、是否单独计算统计的属性
                                    else if(sc.getValue()!=null && sc.getValue().getTable()!=null && !sc.getValue().getTable().isEmpty() && content.getValue()!=null && content.getValue().getTable_tpl()!=null && content.getValue().getTable_tpl().getExcel_content_list()!=null) {
                                        ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> newTableList = new ArrayList<>();
                                        for (ExcelAppModuleContent.ExcelAppApproverItem array : sc.getValue().getTable()) {
                                            if(array!=null && array.getExcel_content_list()!=null) {
                                                for(ShenpiCustomItemContent tpl : content.getValue().getTable_tpl().getExcel_content_list()) {
                                                    if(tpl!=null) {
                                                        ShenpiCustomItemContent target = array.findItem(tpl.getKey());
                                                        if(target!=null){
                                                            target.setName(tpl.getName());
                                                            target.getValue().setOptions(tpl.getValue().getOptions());
                                                            target.getValue().setOptions_ratio(tpl.getValue().getOptions_ratio());
                                                        }
                                                    }
                                                }
                                                // Null rows, or rows without a content list, are
                                                // left out of the rebuilt table.
                                                newTableList.add(array);
                                            }
                                            // The same growing list is set on each pass, so once
                                            // the loop ends the item holds every kept row in the
                                            // saved order.
                                            content.getValue().setTable(newTableList);
                                        }
                                    }

                                    // 该内容应该已被保存过，直接复制
                                    if(sc.getValue()!=null) {
                                        content.getValue().setValue(sc.getValue().getValue());
                                        content.getValue().setFiles(sc.getValue().getFiles());
                                        content.getValue().setValue_name(sc.getValue().getValue_name());
                                        content.getValue().setValues(sc.getValue().getValues());
                                        content.getValue().setValue_names(sc.getValue().getValue_names());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 显示数据
        if(this.workingExcelApp.getUser_list()!=null) {
            for(ExcelAppModuleContent.ExcelAppApproverItem f : this.workingExcelApp.getUser_list()) {
                if(f!=null) {
                    // 审批人
                    if(f.getExcel_user_type().equals("2")) {
                        // The approver item is built fresh, so its chosen user reaches the request
                        // only through the check_hint "2" handling in the submit methods.
                        ShenpiCustomItemContent item = f.buildApproverItem( this.dataManager || this.workingExcelApp.CheckApproverEditable(f) ); // 管理员的话也可以修改节点人员
                        this.itemList.add(item);
                    }
                    // 显示所有数据，不论是谁填写的
                    if(f.getExcel_content_list()!=null) {
                        for(ShenpiCustomItemContent c : f.getExcel_content_list()) {
                            this.itemList.add(c);
                            // 只有自己或管理员才能修改数据
                            if( this.dataManager || f.getExcel_user_id().equals(currentUser.getId()) ) {
                                c.setCan_edit(true);
                            } else {
                                c.setCan_edit(false);
                            }
                        }
                    }

                    // Compares this block's position with the last index, so separators go only
                    // between blocks. Example: with 3 blocks the separators follow blocks 0 and 1.
                    if( this.workingExcelApp.getUser_list().size()-1 > this.workingExcelApp.getUser_list().indexOf(f)) {
                        ShenpiCustomItemContent sep = new ShenpiCustomItemContent();
                        sep.setValue(new ShenpiCustomValueContent());
                        // Type "17" is drawn by addSeparator, passes validation, and never counts
                        // as filled.
                        sep.getValue().setType("17");
                        sep.setCan_edit(false);
                        this.itemList.add(sep);
                    }
                }
            }
        }
    }

    /**
     * Resolves the configuration for appId and rebuilds itemList and the baseline; it can run
     * again from onInitSaved and from the reload callback, which is why both lists are cleared
     * first.
     */
    private void loadConfig() {
        ApplicationConfigContent.ApplicationConfigItem appConfig = AppSettings.getTableAppById(this.appId);
        this.itemList.clear();
        this.originalItemList.clear(); // 原始数据
        if (appConfig == null) {
            if(this.createFromNotice) {
                this.createFromNotice = false;
                // 重新加载配置
                this.loadingView.setVisibility(View.VISIBLE);
                // Async reload of all app configurations; the callback hides the spinner and runs
                // loadConfig and renderAllItems again, this time with createFromNotice already
                // false.
                ChatDataManager.getInstance().loadAppConfig(new ChatDataManager.AppConfigCallback() {
                    @Override
                    public void onConfigLoaded(ApplicationConfigContent config) {
                        CreateExcelActivity.this.loadingView.setVisibility(View.GONE);
                        loadConfig();
                        renderAllItems();
                    }
                }).execute2();
            } else {
                // With no configuration and no reload allowed, the form cannot be built, so the
                // activity closes.
                finish();
            }
        } else {
            // All edits below work on the deep copy rather than the object AppSettings returned.
            configItem = appConfig.deepCopy();
            this.dataManager = configItem.isDataManager(currentUser.getId());
            appNameText.setText(configItem.getName());
            // The items added to itemList below come out of this object's blocks, so filling them
            // fills workingExcelApp.
            this.workingExcelApp = this.configItem.getExcel_app();
            if (this.sourceExcelApp == null) {
                // 如果新建的状态下要初始化一些数据
                if(this.workingExcelApp.getUser_list()!=null && !this.workingExcelApp.getUser_list().isEmpty()) {
                    for(ExcelAppModuleContent.ExcelAppApproverItem f : workingExcelApp.getUser_list()) {
                        if(f!=null) {
                            // 第一个是自己，需要特殊处理
                            if(f.getExcel_user_type().equals("1")) {
                                f.setExcel_user_id(currentUser.getId());
                                // 该流动模块内需要自己填写的内容
                                if(f.getExcel_content_list()!=null) {
                                    for( ShenpiCustomItemContent content : f.getExcel_content_list() ) {
                                        this.itemList.add(content);
                                        // 只能自己填写自己的
                                        content.setCan_edit( true );
                                    }
                                }
                            } else {
                                // 审批人
                                if( this.workingExcelApp.CheckApproverEditable(f)) {
                                    ShenpiCustomItemContent item = f.buildApproverItem( true );
                                    this.itemList.add(item);
                                }
                            }
                        }
                    }
                }
            } else {
                // Edit mode: after merging, each displayed item is deep-copied so later edits to
                // itemList do not change the baseline that isItemValueChanged reads.
                this.fillFromSavedRecord();
                for(ShenpiCustomItemContent c : this.itemList) {
                    this.originalItemList.add((ShenpiCustomItemContent) c.deepCopy());
                }
            }
        }
    }

    /**
     * Appends the saved record's followers to followerUids and shows their names; it runs from
     * renderAllItems, so each render call appends the record's ids again.
     */
    public void restoreConnection() {
        if(this.sourceExcelApp!=null) {
            if(this.sourceExcelApp.getFollower_uids()!=null) {
                this.followerUids.addAll(this.sourceExcelApp.getFollower_uids());
            }
        }
        // Ids are turned into a readable name string for the follower row.
        this.followerText.setText( CommonUtils.joinUserNamesFromIds(this.followerUids) );
    }

    /**
     * Builds four fixed items, with keys 888, 999, 777 and 6666, that renderAllItems would show as
     * a voice row (type 18), a location reference with type_extra "1" so the map opens without
     * position mode, an image row (type 19) whose type_extra "3" makes validateItem require at
     * least 3 once any image is present, and a phone text field (type 23).
     */
    private void addPlaceholderItems() {
        {
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setKey("888");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("18");
            item.setName("");
            item.setHint("\u53ed\u53ed\u53ed");
            item.setCan_edit(true);
            this.itemList.add(item);
        }
        {
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setKey("999");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("20");
            item.getValue().setType_extra("1");
            item.setName("");
            item.setHint("");
            item.setCan_edit(true);
            this.itemList.add(item);
        }
        {
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setKey("777");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("19");
            item.getValue().setType_extra("3");
            item.setName("");
            item.setHint("");
            item.setCan_edit(true);
            this.itemList.add(item);
        }
        {
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setKey("6666");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("23");
            item.setName("");
            item.setHint("");
            item.setCan_edit(true);
            this.itemList.add(item);
        }
    }

    /**
     * Looks up the views and wires the title bar and follower row; it runs before loadConfig, so
     * sourceExcelApp is already known but configuration-dependent text is set later.
     */
    private void bindViews() {
        this.loadingView = (LoadingView)findViewById(R.id.wait_loading);
        this.appNameText = (TextView)findViewById(R.id.app_name);
        this.creatorNameText = (TextView)findViewById(R.id.creator_name);
        this.contentRoot = (LinearLayout)findViewById(R.id.content_root);

        this.titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        this.titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the form without saving or setting a result.
                finish();
            }
        });
        this.titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        this.titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 保存数据
                if( sourceExcelApp==null ) {
                    // A new record is validated in full and created; an existing one only sends
                    // the items that changed.
                    saveNewValues();
                } else {
                    saveEditedValues();
                }
            }
        });
        this.titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        if( sourceExcelApp==null ) {
            this.titleLeftText.setText("");
        } else {
            this.titleLeftText.setText("");
        }
        this.titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        this.titleRightText.setText("");

        contentScroll = (ScrollView)findViewById(R.id.scroll);
        scrollContentRoot = (LinearLayout)findViewById(R.id.scroll_content_root);

        // Follower
        this.followerRoot = (RelativeLayout)findViewById(R.id.application_follower_root);
        this.followerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens user selection with caller code 28 and the current followers converted to
                // user objects.
                ActivityNavigator.startSelectGroupUserWithCaller( CreateExcelActivity.this, 28, "", toGroupUserList(followerUids));
            }
        });
        this.followerText = (TextView)findViewById(R.id.application_follower);
    }

    /**
     * Converts user ids to user objects through ChatDataManager; ids it cannot resolve are
     * skipped, and a null list gives an empty result.
     */
    private ArrayList<GroupInfoContent.GroupUser> toGroupUserList(ArrayList<String> ids) {
        ArrayList<GroupInfoContent.GroupUser> result = new ArrayList<>();
        if(ids!=null) {
            for(String id: ids) {
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser( id );
                if(user!=null) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Checks one item and shows a toast on failure; the type-specific rules come before the
     * generic is_option "1" (optional) branch, so image, phone, landline, email and special items
     * keep their format rules even when optional.
     */
    private boolean validateItem(ShenpiCustomItemContent customItem) {
        boolean result = true;

        if (customItem.getValue().getType().equals("19")) {
            // 必须有图片
            int minCount = CommonUtils.parseIntOrDefault(customItem.getValue().getType_extra(), 0);
            int actualCount = customItem.getValue().getFiles() == null ? 0 : customItem.getValue().getFiles().size();
            if (actualCount > 0 && actualCount < minCount) {
                CommonUtils.showToast("\"" + customItem.getName() + "\"数量不能少于" + minCount + "", 10);
                result = false;
            } else if (!customItem.getIs_option().equals("1") && actualCount == 0) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        }
        else if(customItem.getValue().getType().equals("23")) {
            // 手机号
            if (!customItem.getIs_option().equals("1")) {
                if (!StringValidator.matchesPattern(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的手机号码", 10);
                    result = false;
                }
            } else {
                if (!customItem.getValue().getValue().equals("") && !StringValidator.matchesPattern(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的手机号码", 10);
                    result = false;
                }
            }
        }
        else if(customItem.getValue().getType().equals("22")) {
            // 座机
            if (!customItem.getIs_option().equals("1")) {
                if (!StringValidator.isDigitsOnly(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的电话号码", 10);
                    result = false;
                }
            } else {
                if (!customItem.getValue().getValue().equals("") && !StringValidator.isDigitsOnly(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的电话号码", 10);
                    result = false;
                }
            }
        }
        else if(customItem.getValue().getType().equals("21")) {
            // 邮件
            if (!customItem.getIs_option().equals("1")) {
                if (!StringValidator.isEmail(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的邮箱", 10);
                    result = false;
                }
            } else {
                if (!customItem.getValue().getValue().equals("") && !StringValidator.isEmail(customItem.getValue().getValue())) {
                    CommonUtils.showToast("\"" + customItem.getName() + "\"不是个有效的邮箱", 10);
                    result = false;
                }
            }
        }
        else if(customItem.isSpecial()) {
            if (customItem.getValue().getValue().equals("")) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        } else if (customItem.getValue().getType().equals("17")) {

        }
        else if (customItem.getIs_option().equals("1")) {

        } else if (this.isTextType(customItem)) {
            // Required text types need a non-empty value; types 21 to 23 never reach here because
            // they are handled above.
            if (customItem.getValue().getValue().equals("")) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        } else if (this.isMultiSelectType(customItem) || this.isGroupSelectType(customItem)) {
            // Required multi-select and user or department selections need at least one entry in
            // values.
            if (customItem.getValue().getValues() == null || customItem.getValue().getValues().isEmpty()) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        } else if (this.isReferenceType(customItem) || this.isDateType(customItem)) {
            if (customItem.getValue().getValue().equals("")) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        } else if (this.isFileType(customItem)) {
            if (customItem.getValue().getFiles() == null || customItem.getValue().getFiles().isEmpty()) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        } else if (this.isTableType(customItem)) {
            // A required table needs at least one row.
            if (customItem.getValue().getTable() == null || customItem.getValue().getTable().isEmpty()) {
                CommonUtils.showToast("" + customItem.getName() + "\"", 10);
                result = false;
            }
        }

        return result;
    }

    /**
     * Finds the baseline item with the same key and compares by kind; it returns at the first key
     * match, and an item with no baseline counterpart (every item when creating) counts as
     * unchanged.
     */
    public boolean isItemValueChanged(ShenpiCustomItemContent newItem) {
        for(ShenpiCustomItemContent oldItem : this.originalItemList) {
            if(!oldItem.getKey().equals(newItem.getKey())) {
                continue;
            }

            // Table rows can come from other modules, so instead of comparing rows the method
            // returns the valueChanged flag set by row deletions and editor results.
            if(this.isTableType(newItem)) {
                // 如果是数组类型，因为可能带进来的是其他模块的值，所以无法判断值是否改变，
                // 用户动作里面设置了，如果增加删除改变了，就会变动valueChanged
                return valueChanged;
            }

            // Special items also count as changed when their plain value differs; this is the
            // result when the type-specific checks below find no difference.
            boolean specialChanged = newItem.isSpecial() && !newItem.getValue().getValue().equals(oldItem.getValue().getValue());

            if (this.isMultiSelectType(newItem) || this.isGroupSelectType(newItem)) {
                ArrayList<String> newValues = new ArrayList<>();
                ArrayList<String> oldValues = new ArrayList<>();
                if (newItem.getValue().getValues() != null) {
                    newValues = newItem.getValue().getValues();
                }
                if (oldItem.getValue().getValues() != null) {
                    oldValues = oldItem.getValue().getValues();
                }

                // Order does not matter for selections. Example: old [a, b] and new [b, a] have
                // equal size and every new entry is found, so they count as unchanged.
                if (newValues.size() != oldValues.size()) {
                    return true;
                }
                for (String nv : newValues) {
                    // 找不到表明有值改变
                    if (!oldValues.contains(nv)) {
                        return true;
                    }
                }
            } else if (this.isTextType(newItem) || this.isReferenceType(newItem) || this.isDateType(newItem)) {
                if (!newItem.getValue().getValue().equals(oldItem.getValue().getValue())) {
                    return true;
                }
            } else if (this.isFileType(newItem)) {
                ArrayList<FileItemContent> newValues = new ArrayList<>();
                ArrayList<FileItemContent> oldValues = new ArrayList<>();
                if (newItem.getValue().getFiles() != null) {
                    newValues = newItem.getValue().getFiles();
                }
                if (oldItem.getValue().getFiles() != null) {
                    oldValues = oldItem.getValue().getFiles();
                }

                // 如果包含有新的文件
                for (FileItemContent nf : newValues) {
                    // A file whose id is empty has no saved counterpart, so its presence alone
                    // counts as a change before the sizes are compared.
                    if (nf.getFile_id().equals("")) {
                        return true;
                    }
                }

                if (newValues.size() != oldValues.size()) {
                    return true;
                }
                // Every remaining new file id must appear among the old ones; equal sizes with one
                // id swapped count as changed.
                for (FileItemContent nf : newValues) {
                    boolean nfound = false;
                    for (FileItemContent ov : oldValues) {
                        if (nf.getFile_id().equals(ov.getFile_id())) {
                            nfound = true;
                            break;
                        }
                    }
                    // 表明有值改变
                    if (nfound == false) {
                        return true;
                    }
                }
            }

            return specialChanged;
        }

        return false;
    }

    /**
     * Reports whether an item holds user input, for hasFilledItem; separators, tables and special
     * items of other types never count as filled.
     */
    private boolean isItemFilled(ShenpiCustomItemContent item) {
        boolean result = false;

        if (item.getValue().getType().equals("17")) {

        } else if (this.isTextType(item)) {
            if (item.getValue().getValue().equals("") == false) {
                result = true;
            }
        } else if (this.isMultiSelectType(item) || this.isGroupSelectType(item)) {
            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                result = true;
            }
        } else if (this.isReferenceType(item) || this.isDateType(item)) {
            if (item.getValue().getValue().equals("") == false) {
                result = true;
            }
        } else if (this.isFileType(item)) {
            if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Edit save: walks the rendered views in order, collects the items that changed, uploads their
     * files, and then sends the update.
     */
    private void saveEditedValues() {
        final ArrayList<ShenpiCustomItemContent> newValues = new ArrayList<>();
        ArrayList<FileItemContent> fileItems = new ArrayList<>();

        for (int i = 0; i < this.contentRoot.getChildCount(); ++i) {
            // Only rendered items are saved, so items hidden by isNeedToShowItem are never sent.
            ShenpiCustomItemContent customItem = (ShenpiCustomItemContent) this.contentRoot.getChildAt(i).getTag();

            // 只有可编辑、特殊或自动计算的项才保存
            if (customItem.isCan_edit() || customItem.isSpecial() || customItem.isAutoComputeValue() )
            {
                // 管理员不做数据检查
                if(this.dataManager || this.validateItem(customItem)) {
                    // 判断该值是否变动了
                    if(this.isItemValueChanged(customItem)) {
                        newValues.add(customItem);
                        if (this.isFileType(customItem) && customItem.getValue().getFiles() != null) {
                            // The file objects themselves are collected, so the uploader works on
                            // the same objects the items hold.
                            fileItems.addAll(customItem.getValue().getFiles());
                        }
                    }
                } else {
                    return;
                }
            }
        }

        if(fileItems.isEmpty()==false) {
            FileUploader uploader = new FileUploader( fileItems, new FileUploader.UploadListener(){
                @Override
                public void onUploadStart() {
                    showSubmitProgress();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> newFiles) {
                    // The uploader's returned list is not used; the request is built from the same
                    // item objects gathered above.
                    submitUpdateRequest(newValues);
                }

                @Override
                public void onUploadFailed() {
                    dismissProgress();
                    CommonUtils.showToast("", 10);
                }
            } );
            uploader.start();
        } else {
            // With no files, the update goes out at once; an empty change list is handled inside
            // submitUpdateRequest.
            submitUpdateRequest(newValues);
        }
    }

    /**
     * Create save: every rendered editable or special item must pass validation, with no change
     * detection and no data-manager exemption.
     */
    private void saveNewValues() {
        final ArrayList<ShenpiCustomItemContent> newValues = new ArrayList<>();
        ArrayList<FileItemContent> fileItems = new ArrayList<>();
        for (int i = 0; i < this.contentRoot.getChildCount(); ++i) {
            ShenpiCustomItemContent customItem = (ShenpiCustomItemContent) this.contentRoot.getChildAt(i).getTag();
            // 只有可编辑或特殊的项才保存
            if (customItem.isCan_edit() || customItem.isSpecial())
            {
                if (this.validateItem(customItem)) {
                    newValues.add(customItem);
                    if (this.isFileType(customItem) && customItem.getValue().getFiles() != null) {
                        fileItems.addAll(customItem.getValue().getFiles());
                    }
                } else {
                    return;
                }
            }
        }

        if(fileItems.isEmpty()==false) {
            FileUploader uploader = new FileUploader( fileItems, new FileUploader.UploadListener(){
                @Override
                public void onUploadStart() {
                    showSubmitProgress();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> newFiles) {
                    // After the files upload, the record is created from the same item objects.
                    submitCreateRequest(newValues);
                }

                @Override
                public void onUploadFailed() {
                    dismissProgress();
                    CommonUtils.showToast("", 10);
                }
            } );
            uploader.start();
        } else {
            submitCreateRequest(newValues);
        }
    }

    /**
     * Creates the record by sending workingExcelApp's whole block list with the followers; content
     * values are already inside those blocks because the items are shared, so only approver
     * choices need copying. An empty list sends nothing.
     */
    private void submitCreateRequest(ArrayList<ShenpiCustomItemContent> newValues) {
        if (newValues != null && newValues.isEmpty() == false) {
            // 更新进workingData里面
            for (ShenpiCustomItemContent c : newValues) {
                // Approver items (check_hint "2") are built separately from their blocks, so the
                // chosen user id is written back into the block with the item's key.
                if (c.getCheck_hint() != null && c.getCheck_hint().equals("2") && c.isCan_edit()) {
                    ExcelAppModuleContent.ExcelAppApproverItem item = this.workingExcelApp.findBlockById(c.getKey());
                    if (item != null) {
                        item.setExcel_user_id(c.getValue().getValue());
                    }
                }
            }

            ApproverSaveRequest request = new ApproverSaveRequest(this.appId, this.workingExcelApp.getUser_list(), this.followerUids);
            request.setListener(new RequestCallback() {
                @Override
                public void onComplete(BaseContent data) {
                    dismissProgress();
                    if (CommonUtils.checkResponseSuccess(data, CreateExcelActivity.this, false)) {
                        CommonUtils.showToast("", 10);
                        // RESULT_OK tells the caller a record was created; no record data is
                        // returned.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        if(data!=null && data.getErrorcode().equals("")) {
                            CommonUtils.showToast("已存在相同数据，请勿重复提交！", 10);
                        } else {
                            CommonUtils.showToast("", 10);
                        }
                    }
                }

                @Override
                public void onStart() {
                    showSubmitProgress();
                }
            });
            request.execute2();
        }
    }

    /**
     * Per-block update payloads from the last edit submit, kept as a field and passed to the
     * request.
     */
    private ArrayList<ExcelUpdateContent> updateList;

    /**
     * Followers count as changed when the sizes differ or when an original id is missing from the
     * new list; order is ignored. Example: [u1, u2] against [u2, u1] gives false.
     */
    public boolean isFollowersChanged(ArrayList<String> newFollowers) {
        // 判断是否follower改变了
        if(this.originalFollowerUids.size()==newFollowers.size()) {
            for(String f : this.originalFollowerUids) {
                if(!newFollowers.contains(f)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Edit submit: groups the changed items by their block into ExcelUpdateContent entries and
     * sends them with the follower ids; it also proceeds when only the followers changed, and
     * otherwise shows a toast.
     */
    private void submitUpdateRequest(ArrayList<ShenpiCustomItemContent> newValues) {

        if (newValues != null && !newValues.isEmpty() || this.isFollowersChanged(this.followerUids)) {
            HashMap<String, ExcelUpdateContent> uplist = new HashMap<>();

            for(ShenpiCustomItemContent c : newValues) {
                // An approver item's key is the block key itself, so its chosen user sets that
                // block's excel_user_id.
                if(c.getCheck_hint()!=null && c.getCheck_hint().equals("2")) {
                    ExcelAppModuleContent.ExcelAppApproverItem item = this.workingExcelApp.findBlockById(c.getKey());

                    ExcelUpdateContent updateContent;
                    if (uplist.containsKey(item.getExcel_key())) {
                        updateContent = uplist.get(item.getExcel_key());
                    } else {
                        updateContent = new ExcelUpdateContent();
                        updateContent.setExcel_key(item.getExcel_key());
                        uplist.put(updateContent.getExcel_key(), updateContent);
                    }

                    updateContent.setExcel_user_id(c.getValue().getValue());
                }
                else {
                    // Content items are located by the block containing their key, and each
                    // becomes a key/value entry in that block's payload.
                    ExcelAppModuleContent.ExcelAppApproverItem item = this.workingExcelApp.findBlockBySubItemId(c.getKey()); // 添加进block_key里面

                    ExcelUpdateContent updateContent;
                    // Several changes in one block share a payload. Example: items k1 and k2 in
                    // block B plus an approver change for block C produce two payloads, B with two
                    // values and C with a user id.
                    if (uplist.containsKey(item.getExcel_key())) {
                        updateContent = uplist.get(item.getExcel_key());
                    } else {
                        updateContent = new ExcelUpdateContent();
                        updateContent.setExcel_key(item.getExcel_key());
                        uplist.put(updateContent.getExcel_key(), updateContent);
                    }

                    if(updateContent.getExcel_content_list()==null) {
                        updateContent.setExcel_content_list(new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>());
                    }

                    ExcelUpdateContent.ExcelUpateValueContent valueContent = new ExcelUpdateContent.ExcelUpateValueContent();
                    valueContent.setKey(c.getKey());
                    valueContent.setValue( c.getValue() );
                    updateContent.getExcel_content_list().add(valueContent);
                }
            }

            // The HashMap is flattened into a list, so block order in the request follows the map,
            // not the form.
            this.updateList = new ArrayList<>();
            for (Map.Entry<String, ExcelUpdateContent> entry : uplist.entrySet()) {
                this.updateList.add(entry.getValue());
            }

            ExcelUpdateWithIdsRequest request = new ExcelUpdateWithIdsRequest(this.sourceExcelApp.getId(), this.updateList, this.followerUids);
            request.setListener(new RequestCallback() {
                @Override
                public void onComplete(BaseContent data) {
                    dismissProgress();
                    if (CommonUtils.checkResponseSuccess(data, CreateExcelActivity.this, false)) {
                        CommonUtils.showToast("", 10);

                        // Users who are not data managers also have this record's id removed from
                        // the table app's entry in ChatDataManager.
                        if(configItem.isDataManager(currentUser.getId())==false) {
                            // 如果是管理员（数据操作人员）的话，不发通知
                            ChatDataManager.getInstance().removeTableAppId(configItem.getShow_id(), sourceExcelApp.getId());
                        }

                        // 返回响应结果传进来的Excel记录(包括流动id的id和数据)
                        ExcelDetailContent detail = (ExcelDetailContent) data;
                        putResultData(detail.getData().getUser_list(), followerUids);
                        finish();
                    } else {
                        CommonUtils.showToast("", 10);
                    }

                }

                @Override
                public void onStart() {
                    showSubmitProgress();
                }
            });
            request.execute2();
        } else {
            CommonUtils.showToast("", 10);
        }
    }

    /**
     * Puts the server's block list and the current followers into workingExcelApp and returns it
     * to the caller with result code 63.
     */
    private void putResultData(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> userList, ArrayList<String> followerUids) {
        this.workingExcelApp.setFollower_uids(followerUids);
        this.workingExcelApp.setUser_list(userList);
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", this.workingExcelApp);
        setResult(63, intent);
    }

    /**
     * Date-and-time picker opened at the current moment; the picked time is stored as both value
     * and value_name in "yyyy-MM-dd HH:mm".
     */
    private void showDateTimePicker(final ShenpiCustomItemContent customItem, final ApplicationCustomerSettingItemView textView) {
        GregorianCalendar currentDate = new GregorianCalendar();
        int year = currentDate.get(GregorianCalendar.YEAR);
        // The calendar month is 0-based; it is made 1-based here and reduced by one again for the
        // picker.
        int month = currentDate.get(GregorianCalendar.MONTH) + 1;
        int date = currentDate.get(GregorianCalendar.DATE);
        int hour = currentDate.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = currentDate.get(GregorianCalendar.MINUTE);

        final DateTimePicker picker = new DateTimePicker(this);
        picker.initDateTime(year, month - 1, date, hour, minute);

        final AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
                .setView(picker.getView())
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int month = picker.getMonth();
                        int date = picker.getDay();
                        int hour = picker.getHour();
                        int minute = picker.getSecond();
                        int year = picker.getYear();
                        // The picker's month is treated as 1-based, so 3 becomes index 2 for
                        // GregorianCalendar.
                        GregorianCalendar selectedDate = new GregorianCalendar(year, month - 1, date, hour, minute);
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(selectedDate.getTime());
                        customItem.getValue().setValue(time);
                        customItem.getValue().setValue_name(time);
                        textView.setTextContent(time);
                        textView.refreshView();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

        // The dialog title tracks the picker so the user sees the pending choice before
        // confirming.
        picker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int second) {
                dialog.setTitle(picker.getDateTimeText());
            }
        });
        dialog.setTitle(picker.getDateTimeText());
    }

    /**
     * Date-only picker; the stored value keeps a "HH:mm" part fixed at 00:00, while the shown text
     * and value_name hold the date alone.
     */
    private void showDatePicker(final ShenpiCustomItemContent customItem, final ApplicationCustomerSettingItemView textView) {
        GregorianCalendar currentDate = new GregorianCalendar();
        int year = currentDate.get(GregorianCalendar.YEAR);
        int month = currentDate.get(GregorianCalendar.MONTH) + 1;
        int date = currentDate.get(GregorianCalendar.DATE);

        final DateTimePicker picker = new DateTimePicker(this);
        picker.initDate(year, month - 1, date);

        final AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
                .setView(picker.getView())
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int month = picker.getMonth();
                        int date = picker.getDay();
                        int year = picker.getYear();
                        GregorianCalendar selectedDate = new GregorianCalendar(year, month - 1, date, 0, 0);
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String timeText = sf.format(selectedDate.getTime());
                        customItem.getValue().setValue(sf2.format(selectedDate.getTime()));
                        customItem.getValue().setValue_name(timeText);
                        textView.setTextContent(timeText);
                        textView.refreshView();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

        picker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int second) {
                dialog.setTitle(picker.getDateText());
            }
        });
        dialog.setTitle(picker.getDateText());
    }

    /**
     * Year-only picker; value_name and the shown text are the bare year, while the stored value is
     * a full timestamp in "yyyy-MM-dd HH:mm:ss" built from the picker's fields.
     */
    private void showYearPicker(final ShenpiCustomItemContent customItem, final ApplicationCustomerSettingItemView textView) {
        GregorianCalendar currentDate = new GregorianCalendar();
        int year = currentDate.get(GregorianCalendar.YEAR);

        final DateTimePicker picker = new DateTimePicker(this);
        picker.initDateWithDayToggle(year, false);

        final AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
                .setView(picker.getView())
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int month = picker.getMonth();
                        int date = picker.getDay();
                        int year = picker.getYear();
                        GregorianCalendar selectedDate = new GregorianCalendar(year, month - 2, date - 1, 0, 0);
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        customItem.getValue().setValue(sf.format(selectedDate.getTime()));
                        customItem.getValue().setValue_name("" + year);
                        textView.setTextContent("" + year);
                        textView.refreshView();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

        picker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int second) {
                dialog.setTitle("");
            }
        });
        dialog.setTitle("");
    }

    /**
     * Draws a separator as a 20dp strip and still tags it with its item, because the save loops
     * cast every child's tag.
     */
    private void addSeparator(ShenpiCustomItemContent customItem) {
        LinearLayout separator = new LinearLayout(this);
        separator.setBackgroundColor(TITLE_BG_COLOR);
        separator.setTag(customItem);
        this.contentRoot.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
    }

    /**
     * Adds an image or file row backed by its own attachment controller; the row's status text
     * shows the hint while the item has no files.
     */
    private void addFileItem(final ShenpiCustomItemContent customItem) {
        View fileView = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
        final TextView titleText = (TextView) fileView.findViewById(R.id.setting_title);
        final TextView settingText = (TextView) fileView.findViewById(R.id.setting_text);
        ImageView dividerView = (ImageView) fileView.findViewById(R.id.divider);
        ImageView optionView = (ImageView) fileView.findViewById(R.id.setting_option_img);
        titleText.setText(customItem.getName());

        LinearLayout rootView = (LinearLayout) fileView.findViewById(R.id.root);

        HorizontalScrollView scrollView = (HorizontalScrollView) fileView.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentView = (LinearLayout) fileView.findViewById(R.id.create_announcement_attachment);
        LinearLayout attachmentRoot = (LinearLayout) fileView.findViewById(R.id.create_announcement_files_root);

        // One controller per row, so deleting in this row only touches this item's files.
        final AttachmentListController attachmentHelper = new AttachmentListController(this, customItem.isCan_edit(), scrollView, attachmentView, attachmentRoot, null, null);
        attachmentHelper.setListener( new AttachmentListController.ActionListener() {
            @Override
            public void onDelete( Object obj) {
                // A deletion removes the file from both the controller and the item's list, then
                // restores the hint when nothing is left.
                attachmentHelper.remove(obj);
                customItem.getValue().getFiles().remove(obj);
                if (customItem.getValue().getFiles() == null || customItem.getValue().getFiles().isEmpty()) {
                    settingText.setText(getHintText(customItem));
                } else {
                    settingText.setText("");
                }
            }

            @Override
            public void onUploadResult(Object obj, UploadFileResultContent uploadResult, String filePath) {

            }
        });

        LinearLayout addFileButton = (LinearLayout) fileView.findViewById(R.id.setting_add_file_btn);
        if (customItem.isCan_edit()) {
            addFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The source dialog records this controller and item, so the photo or file
                    // result is added to this row.
                    showFileSourceDialog(attachmentHelper, customItem);
                }
            });
            rootView.setBackgroundColor(Color.WHITE);
        } else {
            addFileButton.setVisibility(View.GONE);
            rootView.setBackgroundColor(READ_ONLY_BG_COLOR);
            titleText.setTextColor(READ_ONLY_TEXT_COLOR);
            settingText.setTextColor(READ_ONLY_TEXT_COLOR);
        }

        if (customItem.getValue().getFiles() == null || customItem.getValue().getFiles().isEmpty()) {
            settingText.setText(getHintText(customItem));
        } else {
            settingText.setText("");
        }

        boolean showDivider;
        // The setting_option_img marker is shown only for editable items that are not marked
        // optional.
        if (customItem.isCan_edit() && !customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        if (showDivider) {
            optionView.setVisibility(View.VISIBLE);
        } else {
            optionView.setVisibility(View.GONE);
        }

        // The controller shows the item's current files, which in edit mode come from the saved
        // record.
        attachmentHelper.setFileItems(customItem.getValue().getFiles());
        this.contentRoot.addView(fileView);
        fileView.setTag(customItem);
    }

    /**
     * Adds a voice row whose controller uses the voice helper; recording starts on touch down here
     * and ends in dispatchTouchEvent.
     */
    private void addVoiceItem(final ShenpiCustomItemContent customItem) {
        final View mFilesView = getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
        final TextView titleText = (TextView) mFilesView.findViewById(R.id.setting_title);
        final TextView settingText = (TextView) mFilesView.findViewById(R.id.setting_text);
        final TextView addFileBtnText = (TextView) mFilesView.findViewById(R.id.setting_add_file_btn_text);
        ImageView dividerView = (ImageView) mFilesView.findViewById(R.id.divider);
        ImageView optionView = (ImageView) mFilesView.findViewById(R.id.setting_option_img);
        titleText.setText(customItem.getName());

        LinearLayout rootView = (LinearLayout) mFilesView.findViewById(R.id.root);

        HorizontalScrollView scrollView = (HorizontalScrollView) mFilesView.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentView = (LinearLayout) mFilesView.findViewById(R.id.create_announcement_attachment);
        LinearLayout attachmentRoot = (LinearLayout) mFilesView.findViewById(R.id.create_announcement_files_root);

        final AttachmentListController attachmentHelper = new AttachmentListController(this, customItem.isCan_edit(), scrollView, attachmentView, attachmentRoot, this.voiceHelper, null);
        attachmentHelper.setListener( new AttachmentListController.ActionListener() {
            @Override
            public void onDelete( Object obj) {
                attachmentHelper.remove(obj);
                customItem.getValue().getFiles().remove(obj);
                if (customItem.getValue().getFiles() == null || customItem.getValue().getFiles().isEmpty()) {
                    settingText.setText(getHintText(customItem));
                } else {
                    settingText.setText("");
                }
            }

            @Override
            public void onUploadResult(Object obj, UploadFileResultContent uploadResult, String filePath) {
                // An uploaded recording is added as a voice file, using its URL and size, to
                // currentItem through the controller recorded when the recording began.
                attachVoice( uploadResult.getData().getUrl(), uploadResult.getData().getSize() );
            }
        });

        final LinearLayout addFileButton = (LinearLayout) mFilesView.findViewById(R.id.setting_add_file_btn);
        if (customItem.isCan_edit()) {
            addFileButton.setVisibility(View.VISIBLE);
            addFileButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        // 开始录音
                        contentScroll.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // 不能滑动
                                return true;
                            }
                        });

                        voiceRecording = true;
                        // These targets must be set before recording, because the upload result
                        // and dispatchTouchEvent act on them.
                        CreateExcelActivity.this.attachmentHelper = attachmentHelper;
                        currentItem = customItem;
                        voiceHintText = addFileBtnText;
                        voiceButton = addFileButton;
                        // Start point in touch coordinates: bottom of this row plus 50dp minus the
                        // scroll offset. Example: row at y 400 and height 120, 50dp as 150px,
                        // scroll 100, giving 570.
                        voiceStartY = mFilesView.getY() + mFilesView.getHeight() + CommonUtils.dpToPx(50.0F) - contentScroll.getScrollY();

                        voiceHelper.startRecordingLocal(0);

                        addFileBtnText.setText("");
                        addFileButton.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
                        voiceCancelled = false;

                        System.out.println("onTouch y="+voiceStartY);
                    }

                    // Returning true keeps the rest of the gesture coming to this view; release
                    // and move are handled at activity level.
                    return true;
                }
            });
            rootView.setBackgroundColor(Color.WHITE);
        } else {
            addFileButton.setVisibility(View.GONE);
            rootView.setBackgroundColor(READ_ONLY_BG_COLOR);
            titleText.setTextColor(READ_ONLY_TEXT_COLOR);
            settingText.setTextColor(READ_ONLY_TEXT_COLOR);
        }

        if (customItem.getValue().getFiles() == null || customItem.getValue().getFiles().isEmpty()) {
            settingText.setText(getHintText(customItem));
        } else {
            settingText.setText("");
        }

        boolean showDivider;
        if (customItem.isCan_edit() && !customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        if (showDivider) {
            optionView.setVisibility(View.VISIBLE);
        } else {
            optionView.setVisibility(View.GONE);
        }

        attachmentHelper.setFileItems(customItem.getValue().getFiles());
        this.contentRoot.addView(mFilesView);
        mFilesView.setTag(customItem);
    }

    //  正在录音
    private boolean voiceRecording = false;
    // 是否取消
    private boolean voiceCancelled = false;
    private float voiceStartY = 0;
    private TextView voiceHintText = null;
    private LinearLayout voiceButton = null;
    /**
     * Path the camera writes the photo to; it is set by takePhoto and read when requestCode 8
     * returns.
     */
    private String capturePath = "";

    /**
     * While recording, watches every touch at activity level so release and slide work anywhere on
     * screen; the event is still passed on in all cases.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(this.voiceRecording==true) {
            if(ev.getAction()==MotionEvent.ACTION_UP) {
                this.voiceRecording = false;
                // The replacement listener returns false, which lets the scroll view handle
                // touches again.
                this.contentScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                if(this.voiceCancelled==true) {
                    // 取消录音
                    this.voiceHelper.cancelRecording();
                } else {
                    this.voiceHelper.finishRecording();
                }

                this.voiceHintText.setText("");
                this.voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);
                // Clearing the button references ends this recording's UI; the next touch down
                // sets them again.
                this.voiceHintText = null;
                this.voiceButton = null;
            } else if(ev.getAction()==MotionEvent.ACTION_MOVE) {
                // 移动录音
                if(ev.getY()-this.voiceStartY<-CANCEL_VOICE_DISTANCE && this.voiceCancelled==false) {
                    this.voiceCancelled = true;
                    this.voiceHelper.showReleaseToCancel();
                } else if(ev.getY()-this.voiceStartY>-CANCEL_VOICE_DISTANCE && this.voiceCancelled==true) {
                    this.voiceCancelled = false;
                    this.voiceHelper.showSlideToCancel();
                }
                System.out.println(""+ev.getY());
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Records the controller and item that incoming photo or file results will be added to, then
     * offers the sources; type "4" rows get one more entry, and the tapped label is compared with
     * the list to choose camera, album or file chooser.
     */
    public void showFileSourceDialog(AttachmentListController attachmentHelper, ShenpiCustomItemContent customItem) {
        this.attachmentHelper = attachmentHelper;
        this.currentItem = customItem;

        ArrayList<String> optionsList = new ArrayList<>();

        optionsList.add("");
        optionsList.add("");

        if (customItem.getValue().getType().equals("4")) {
            optionsList.add("");
        }

        optionsList.add("");

        final CharSequence[] items = optionsList.toArray(new CharSequence[optionsList.size()]);

        AlertDialog dialog = DialogUtils2.createTitledDialog(this, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CharSequence selectedItem = items[which];
                        if (selectedItem.equals("")) {
                            takePhoto();
                        } else if (selectedItem.equals("")) {
                            openAlbum();
                        } else if (selectedItem.equals("")) {
                            ActivityNavigator.startFileChooser(CreateExcelActivity.this);
                        }
                    }
                }).setTitle("")
                .create();

        dialog.show();
    }

    public void takePhoto() {
        // A fresh timestamped path per capture; the result branch for requestCode 8 turns this
        // file into an upload image.
        capturePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        // Request code 8 is what onActivityResult checks for a camera result.
        startActivityForResult(intent, 8); // 启动照相
    }

    public void openAlbum() {
        ActivityNavigator.startPhotoSelector(this, false);
    }

    private String getHintText(ShenpiCustomItemContent customItem) {
        return customItem.getHint();
    }

    /**
     * Item that the next picker or editor result applies to; click handlers set it before
     * launching, and onActivityResult writes into it.
     */
    private ShenpiCustomItemContent currentItem;

    /**
     * Adds a row for reference, text and date items, wiring a picker, an inline editor or a
     * read-only detail link by type; the row is tagged and refreshed at the end so it shows the
     * current value_name.
     */
    private void addNormalItem(final ShenpiCustomItemContent customItem) {
        View fileView = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);

        final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) fileView.findViewById(R.id.application_item);
        ImageView dividerView = (ImageView) fileView.findViewById(R.id.divider);
        ImageView arrowView = (ImageView) fileView.findViewById(R.id.application_arrow);
        RelativeLayout rootView = (RelativeLayout) fileView.findViewById(R.id.setting_root);

        this.contentRoot.addView(fileView);

        // 该ITEM可以长按，强制保存该数据
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.submit();
                return true;
            }
        });

        final boolean showDivider;
        if (customItem.isCan_edit() && !customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        // Reference types and reference items show an arrow; reference items always open the item
        // chooser, even when not editable.
        if (isReferenceType(customItem) || customItem.isReferenceItem()) {
            arrowView.setVisibility(View.VISIBLE);
            itemView.setData(0, customItem.getName(), getHintText(customItem), showDivider ? "" : "");
            if( customItem.isReferenceItem() ) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = customItem;
                        ActivityNavigator.startApplicationChooseItem( CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic() );
                    }
                });
            } else {
                if (customItem.isCan_edit()) {
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentItem = customItem;
                            // User fields (type 12) pick from one of three sources: members of a
                            // group chosen in another item, the app's approvers for approver
                            // items, or the general user selector.
                            if (currentItem.getValue().getType().equals("12")) {
                                if(customItem.getValue_ref4logic()!=null && customItem.getValue_ref4logic().getLogic().equals("group.member.uids")) {
                                    // The group comes from the item named by value_ref4logic's
                                    // block_key and item_key; an empty group value only shows a
                                    // toast, and an unknown group gives an empty member list.
                                    ExcelAppModuleContent.ExcelAppApproverItem block = workingExcelApp.findBlockById(customItem.getValue_ref4logic().getBlock_key());
                                    if (block != null) {
                                        ShenpiCustomItemContent groupItem = block.findItem(customItem.getValue_ref4logic().getItem_key());
                                        if (groupItem != null) {
                                            String groupId = groupItem.getValue().getValue();
                                            if (groupId.equals("")) {
                                                CommonUtils.showToast("" + groupItem.getName() + "'", 10);
                                            } else {
                                                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);

                                                ArrayList<String> groupMemberIds = new ArrayList<>();
                                                ArrayList<String> selectedOwnerIds = new ArrayList<>();
                                                if(!customItem.getValue().getValue().equals("")) {
                                                    selectedOwnerIds.add(customItem.getValue().getValue());
                                                }

                                                if (groupInfo != null) {
                                                    ArrayList<GroupInfoContent.GroupUser> groupUsers = groupInfo.getGroup_users();

                                                    if (groupUsers != null && !groupUsers.isEmpty()) {
                                                        for (GroupInfoContent.GroupUser gu : groupUsers) {
                                                            if (gu != null) {
                                                                groupMemberIds.add(gu.getUser_id());
                                                            }
                                                        }
                                                    }
                                                }
                                                // select_num limits the selection, parsed with a
                                                // default of 0.
                                                ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(topActivity, 6, groupMemberIds, selectedOwnerIds, CommonUtils.parseIntOrDefault(customItem.getValue_ref4logic().getSelect_num(), 0));
                                            }
                                        }
                                    }
                                }
                                else if(customItem.getCheck_hint()!=null && customItem.getCheck_hint().equals("2")){
                                    ArrayList<String> userIdList = new ArrayList<>();
                                    ArrayList<GroupInfoContent.GroupUser> groupUsers = new ArrayList<>();
                                    if(!currentItem.getValue().getValue().equals("")) {
                                        userIdList.add(currentItem.getValue().getValue());
                                    }
                                    // Approvers are limited to the configured list unless every
                                    // member may operate data, in which case an empty list is
                                    // passed.
                                    if( configItem.isAllMemberDataOperator()==false ) {
                                        groupUsers = configItem.buildAllApproverList();
                                    }
                                    ActivityNavigator.startCrmAddCustomerOwnerOrWatcherWithOwners(CreateExcelActivity.this, 6, groupUsers, userIdList);
                                } else {
                                    ArrayList<GroupInfoContent.GroupUser> userList = new ArrayList<>();
                                    if (currentItem.getValue().getValue().equals("") == false) {
                                        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(currentItem.getValue().getValue());
                                        if (user != null) {
                                            userList.add(user);
                                        }
                                    }
                                    // Caller code 20, with the current user preselected when it
                                    // can be resolved.
                                    ActivityNavigator.startSelectGroupUser(CreateExcelActivity.this, 20, "", userList);
                                }
                            } else if (currentItem.getValue().getType().equals("15")) {
                                ActivityNavigator.startChooseOrganization(CreateExcelActivity.this, 21, currentItem.getValue().getValue(), null, currentItem.getValue_ref4logic());
                            } else if (currentItem.getValue().getType().equals("9")) {
                                ActivityNavigator.startCrmUserCustomerList(CreateExcelActivity.this, currentUser.getId(), 1);
                            }
                            // 定位
                            else if(customItem.getValue().getType().equals("20")) {
                                boolean isPosition = false;
                                // type_extra "0" opens the map in position mode; any other value,
                                // such as "1", does not.
                                if(customItem.getValue().getType_extra().equals("0")) {
                                    isPosition = true;
                                }
                                ActivityNavigator.startSearchMapForExcel(CreateExcelActivity.this, isPosition);
                            }
                            else {
                                // Any other reference type uses the generic chooser for the item's
                                // value and options_ref.
                                ActivityNavigator.startApplicationChoose(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), "");
                            }
                        }
                    });
                }
                // 只读状态系
                else {
                    final boolean canClick;
                    // Read-only rows become clickable only when they hold a value, and then open
                    // the detail screen for their type.
                    if (customItem.getValue().getValue().equals("")) {
                        canClick = false;
                    } else {
                        canClick = true;
                    }
                    if (canClick) {
                        if (customItem.getValue().getType().equals("9")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Router.getInstance().open("customer/detail/" + customItem.getValue().getValue());
                                }
                            });
                        } else if (customItem.getValue().getType().equals("10")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Router.getInstance().open("opportunity/detail/" + customItem.getValue().getValue());
                                }
                            });
                        } else if (customItem.getValue().getType().equals("11")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Router.getInstance().open("project/detail/" + customItem.getValue().getValue());
                                }
                            });
                        } else if (customItem.getValue().getType().equals("14")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Router.getInstance().open("salegoal/detail/" + customItem.getValue().getValue());
                                }
                            });
                        } else if (customItem.getValue().getType().equals("13")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Router.getInstance().open("job/detail/" + customItem.getValue().getValue());
                                }
                            });
                        } else if (customItem.getValue().getType().equals("12")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(customItem.getValue().getValue());
                                    if (user != null) {
                                        ActivityNavigator.startUserInfo(CreateExcelActivity.this, user);
                                    } else {
                                        CommonUtils.showToast("该用户已被移除公司", 10);
                                    }
                                }
                            });
                        } else if (customItem.getValue().getType().equals("15")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityNavigator.startGroupSetting(CreateExcelActivity.this, customItem.getValue().getValue());
                                }
                            });
                        }
                        else if (customItem.getValue().getType().equals("20")) {
                            arrowView.setVisibility(View.VISIBLE);
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Location values are stored as [longitude, latitude], so
                                    // index 1 is passed before index 0; lists of any other size do
                                    // nothing.
                                    if(customItem.getValue().getValues()!=null && customItem.getValue().getValues().size()==2) {
                                        workingExcelApp.findBlockBySubItemId(customItem.getKey());
                                        ActivityNavigator.startUserMap((Activity) CreateExcelActivity.this, "", customItem.getValue().getValues().get(1), customItem.getValue().getValues().get(0), (CheckinListContent.CheckinItemContent) null);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else if (isTextType(customItem)) {
            rootView.setBackgroundResource(R.drawable.transparent);
            arrowView.setVisibility(View.GONE);

            // Editable text items use the inline editor (mode 1); read-only ones use the display
            // mode (0).
            if (customItem.isCan_edit()) {
                itemView.setData(1, customItem.getName(), getHintText(customItem), showDivider ? "" : "");
                // Type "3" is single-line with 2 decimal places, and its changes start a recompute
                // of dependent values.
                if (customItem.getValue().getType().equals("3")) {
                    itemView.setTextLines(1);
                    itemView.setNumberDecima(2);
                }
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemView.setNumericInput();
                    }
                });
                itemView.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        // 先判断是否改变了？
                        if (customItem.getValue().getValue().equals(newValue) == false) {
                            customItem.getValue().setValue(newValue);
                            customItem.getValue().setValue_name(newValue);

                            // 改变后重新计算所有依赖该值的值
                            if (customItem.getValue().getType().equals("3")) {
                                recomputeDependents(customItem);
                            }
                        }
                    }
                });
            } else {
                itemView.setData(0, customItem.getName(), getHintText(customItem), showDivider ? "" : "");
            }
        } else if (isDateType(customItem)) {
            arrowView.setVisibility(View.VISIBLE);
            itemView.setData(0, customItem.getName(), getHintText(customItem), showDivider ? "" : "");
            if (customItem.isCan_edit()) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isChooseYear takes precedence over the type, so a year item uses the
                        // year picker whether it is type 5 or 6.
                        if(customItem.isChooseYear()) {
                            showYearPicker(customItem, itemView);
                        }
                        else if (customItem.getValue().getType().equals("5")) {
                            showDatePicker(customItem, itemView);
                        } else if (customItem.getValue().getType().equals("6")) {
                            showDateTimePicker(customItem, itemView);
                        }
                    }
                });
            } else {
                arrowView.setVisibility(View.GONE);
            }
        }
        else if (isGroupSelectType(customItem)) {
            arrowView.setVisibility(View.VISIBLE);
            itemView.setData(0, customItem.getName(), getHintText(customItem), showDivider ? "" : "");
            if (customItem.isCan_edit()) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = customItem;
                        // Type "24" opens user selection with caller code 30 and the resolvable
                        // current users preselected; type "25" opens organization selection with
                        // code 31 and the known current groups.
                        if (currentItem.getValue().getType().equals("24")) {
                            ArrayList<GroupInfoContent.GroupUser> userList = new ArrayList<>();
                            if (currentItem.getValue().getValues() != null && currentItem.getValue().getValues().isEmpty() == false) {
                                for (String userId : currentItem.getValue().getValues()) {
                                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(userId);
                                    if (user != null) {
                                        userList.add(user);
                                    }
                                }
                            }

                            ActivityNavigator.startSelectGroupUser(CreateExcelActivity.this, 30, "", userList);
                        } else if (currentItem.getValue().getType().equals("25")) {
                            ArrayList<Parcelable> groupList = new ArrayList<>();

                            if (currentItem.getValue().getValues() != null && currentItem.getValue().getValues().isEmpty() == false) {
                                for (String groupId : currentItem.getValue().getValues()) {
                                    GroupInfoContent.GroupInfo gi = ChatDataManager.getInstance().findGroupInfo(groupId);
                                    if (gi != null) {
                                        groupList.add(gi);
                                    }
                                }
                            }

                            ActivityNavigator.startChooseOrganization(CreateExcelActivity.this, 31, groupList);
                        }
                    }
                });
            } else {
                if (customItem.getValue().getValues() != null && !customItem.getValue().getValues().isEmpty()) {
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (customItem.getValue().getType().equals("24")) {
                                // Read-only selections open a single user or group directly and a
                                // list screen when there are several; an empty selection has no
                                // click handler.
                                if (customItem.getValue().getValues().size() == 1) {
                                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(customItem.getValue().getValues().get(0));
                                    if (user != null) {
                                        ActivityNavigator.startUserInfo(CreateExcelActivity.this, user);
                                    } else {
                                        CommonUtils.showToast("该用户已被移除公司", 10);
                                    }
                                } else {
                                    ActivityNavigator.startMemberList(CreateExcelActivity.this, customItem.getValue().getValues(), "");
                                }
                            } else if (customItem.getValue().getType().equals("25")) {
                                if (customItem.getValue().getValues().size() == 1) {
                                    ActivityNavigator.startGroupSetting(CreateExcelActivity.this, customItem.getValue().getValues().get(0));
                                } else {
                                    ActivityNavigator.startDepartmentList(CreateExcelActivity.this, customItem.getValue().getValues());
                                }
                            }
                        }
                    });
                }
            }
        }

        // Read-only rows are greyed after wiring so the colours override those set by setData.
        if (!customItem.isCan_edit()) {
            rootView.setBackgroundColor(READ_ONLY_BG_COLOR);
            itemView.setTextColor(READ_ONLY_TEXT_COLOR);
            itemView.setTextHintColor(READ_ONLY_TEXT_COLOR);
            itemView.setTitleColor(READ_ONLY_TEXT_COLOR);
        }

        fileView.setTag(customItem);
        // Needs the tag set just above, because refreshItemView finds the row by its tag.
        this.refreshItemView(customItem);
    }

    /**
     * Adds a selection row listing one line per chosen value; the hint line added first is
     * replaced when refreshMultiSelectValues rebuilds the list.
     */
    private void addMultipleItem(final ShenpiCustomItemContent customItem) {
        View fileView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        this.contentRoot.addView(fileView);
        ImageView arrowView = (ImageView) fileView.findViewById(R.id.application_arrow);
        ImageView optionView = (ImageView) fileView.findViewById(R.id.setting_option_img);
        TextView titleText = (TextView) fileView.findViewById(R.id.setting_title);
        titleText.setText(customItem.getName());

        LinearLayout contentRoot = (LinearLayout) fileView.findViewById(R.id.setting_mutiple_root);
        RelativeLayout rootView = (RelativeLayout) fileView.findViewById(R.id.setting_root);

        final boolean canEdit = customItem.isCan_edit();

        // Reference items open the item chooser even when read-only; editable items open the
        // option chooser.
        if (customItem.isReferenceItem()) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = customItem;
                    ActivityNavigator.startApplicationChooseItem(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName(), currentItem.getApp_ref4logic());
                }
            });
        } else if (canEdit) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = customItem;
                    ActivityNavigator.startApplicationChoose(CreateExcelActivity.this, currentItem.getValue(), currentItem.getOptions_ref(), currentItem.getName());
                }
            });
        } else if (!customItem.getValue().getType().equals("8")) {
            // Read-only selections other than type 8 link to the table record of the first value,
            // but only when options_ref is set and that value is not empty.
            if (customItem.getOptions_ref() != null && customItem.getValue().getValues() != null && !customItem.getValue().getValues().isEmpty() && !customItem.getValue().getValues().get(0).equals("")) {
                arrowView.setVisibility(View.VISIBLE);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("table/detail/" + customItem.getOptions_ref().getApp_id() + "/" + customItem.getValue().getValues().get(0));
                    }
                });
            } else {
                arrowView.setVisibility(View.GONE);
            }
        } else if (customItem.getValue().getType().equals("8")) {
            arrowView.setVisibility(View.GONE);
        }

        this.addSelectOption(getHintText(customItem), "", true, false, contentRoot, canEdit, null);

        // The tag must be set before refreshMultiSelectValues, which finds the row by it.
        fileView.setTag(customItem);

        if (!canEdit) {
            rootView.setBackgroundColor(READ_ONLY_BG_COLOR);
            titleText.setTextColor(READ_ONLY_TEXT_COLOR);
        }

        boolean showDivider;
        if (customItem.isCan_edit() && !customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        if (showDivider) {
            optionView.setVisibility(View.VISIBLE);
        } else {
            optionView.setVisibility(View.GONE);
        }

        this.refreshMultiSelectValues(customItem, canEdit);
    }

    /**
     * Adds a row for special items whose text is their value_name; tapping opens the array editor
     * for the item's table template.
     */
    private void addOneTextItem(ShenpiCustomItemContent customItem) {
        View rootView = getLayoutInflater().inflate(R.layout.listarray_config_application_onetext_item, null);
        contentRoot.addView(rootView);
        ImageView optionView = (ImageView) rootView.findViewById(R.id.setting_option_img);

        TextView mTitleText = (TextView) rootView.findViewById(R.id.setting_title);
        mTitleText.setText(customItem.getName());
        rootView.setTag(customItem);

        boolean showDivider;
        // Unlike the other rows, the marker depends only on the optional flag, not on editability.
        if (!customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        if (showDivider) {
            optionView.setVisibility(View.VISIBLE);
        } else {
            optionView.setVisibility(View.GONE);
        }

        this.refreshOneTextItem(customItem);
    }

    /**
     * Finds the row by its tag, sets its text and rebinds the click handler.
     */
    private void refreshOneTextItem(final ShenpiCustomItemContent customItem) {
        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == customItem) {
                RelativeLayout settingRoot = (RelativeLayout) rootView.findViewById(R.id.setting_root);

                TextView mTitleText = (TextView) rootView.findViewById(R.id.setting_mutiple_root);
                mTitleText.setText(customItem.getValue().getValue_name());

                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The itemList position is passed to the editor, and the requestCode 96
                        // branch indexes itemList with the index it gets back, so itemList must
                        // keep its order while the editor is open.
                        pendingItemIndex = itemList.indexOf(customItem);
                        ActivityNavigator.startCustomFlowArrayEditWithExtra(GroupsBaseActivity.topActivity, appId, workingExcelApp, customItem.getValue().getTable_tpl(), pendingItemIndex, customItem.getKey(), customItem.getName(), customItem.isSpecial());
                    }
                });
                break;
            }
        }
    }

    /**
     * Rebuilds the value lines of a selection row: the hint when empty, only the first value for
     * type "7", otherwise one line per value with the name at the same index of
     * getShowValue_names.
     */
    private void refreshMultiSelectValues(ShenpiCustomItemContent customItem, boolean canEdit) {
        boolean isTag = customItem.getValue().getType().equals("8");

        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == customItem) {
                // This local container shadows the contentRoot field and holds only this row's
                // value lines.
                LinearLayout contentRoot = (LinearLayout) rootView.findViewById(R.id.setting_mutiple_root);
                contentRoot.removeAllViews();

                if (customItem.getValue().getValues() == null || customItem.getValue().getValues().isEmpty()) {
                    this.addSelectOption(getHintText(customItem), "", true, isTag, contentRoot, canEdit, null);
                } else {
                    if (customItem.getValue().getType().equals("7")) {
                        this.addMultiSelectOption(customItem.getValue().getShowValue_names().get(0), customItem.getValue().getValues().get(0), false, contentRoot, canEdit, customItem.getOptions_ref());
                    } else {
                        for (int m = 0; m < customItem.getValue().getValues().size(); ++m) {
                            // values and getShowValue_names are read as parallel lists of the same
                            // length.
                            this.addSelectOption(customItem.getValue().getShowValue_names().get(m), customItem.getValue().getValues().get(m), false, isTag, contentRoot, canEdit, customItem.getOptions_ref());
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds a view for every visible item in itemList, then fills the follower and creator rows; it
     * does nothing while configItem is null.
     */
    private void renderAllItems()
    {
        if(this.configItem!=null) {
            for (ShenpiCustomItemContent c : this.itemList) {
                if (c.isNeedToShowItem()) {
                    // Order of the tests matters: reference, text and date types are handled
                    // first, so a special item of those types renders as a normal row; the
                    // isSpecial branch only sees other types. Items matching no branch get no view
                    // and are therefore never saved.
                    if (this.isReferenceType(c) || this.isTextType(c) || this.isDateType(c)) {
                        this.addNormalItem(c);
                    }
                    // 选择框
                    else if (isMultiSelectType(c)) {
                        this.addMultipleItem(c);
                    }
                    // 图片或者文件
                    else if (c.getValue().getType().equals("4") || c.getValue().getType().equals("19")) {
                        this.addFileItem(c);
                    }
                    else if (c.getValue().getType().equals("18")) {
                        this.addVoiceItem(c);
                    }
                    else if (c.getValue().getType().equals("17")) {
                        this.addSeparator(c);
                    }
                    // 特殊字段
                    else if (c.isSpecial()) {
                        this.addOneTextItem(c);
                    } else if (this.isTableType(c)) {
                        this.addArrayItem(c);
                    }
                }
            }
            this.restoreConnection();
            if(this.sourceExcelApp==null) {
                this.creatorNameText.setVisibility(View.GONE);
            } else {
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(this.sourceExcelApp.getUser_id());
                if(user!=null) {
                    // The creator's nickname is shown with the creation time; when the creator
                    // cannot be resolved, only the time is shown.
                    this.creatorNameText.setText(user.getNickname()+" "+CommonUtils.normalizeMinuteTime(this.sourceExcelApp.getCreated()));
                } else {
                    this.creatorNameText.setText(""+CommonUtils.normalizeMinuteTime(this.sourceExcelApp.getCreated()));
                }
            }
        }
    }

    /**
     * Adds a table row group with an add button and one child per existing row.
     */
    private void addArrayItem(final ShenpiCustomItemContent customItem) {
        View fileView = topActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
        this.contentRoot.addView(fileView);
        ImageView dividerView = (ImageView) fileView.findViewById(R.id.divider);
        ImageView optionView = (ImageView) fileView.findViewById(R.id.setting_option_img);
        TextView titleText = (TextView) fileView.findViewById(R.id.setting_title);
        titleText.setText(customItem.getName());

        LinearLayout arrayRoot = (LinearLayout) fileView.findViewById(R.id.setting_array_root);

        LinearLayout mSettingRoot = (LinearLayout) fileView.findViewById(R.id.setting_root);

        LinearLayout mTitleRoot = (LinearLayout) fileView.findViewById(R.id.setting_title_root);
        mTitleRoot.setBackgroundColor(TITLE_BG_COLOR);

        boolean canEdit = customItem.isCan_edit();

        LinearLayout arrayAdd = (LinearLayout) fileView.findViewById(R.id.setting_array_add);

        arrayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New rows start from a deep copy of table_tpl, and index -1 tells updateArrayItem
                // to append rather than replace.
                ExcelAppModuleContent.ExcelAppApproverItem tableClone = (ExcelAppModuleContent.ExcelAppApproverItem) customItem.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.startCustomFlowArrayEditWithType(GroupsBaseActivity.topActivity, appId, workingExcelApp, tableClone, -1, customItem.getKey(), "", true);
            }
        });

        if (!canEdit) {
            titleText.setTextColor(READ_ONLY_TEXT_COLOR);
            arrayAdd.setVisibility(View.GONE);
        } else {
            arrayAdd.setVisibility(View.VISIBLE);
        }

        fileView.setTag(customItem);

        boolean showDivider;
        if (customItem.isCan_edit() && !customItem.getIs_option().equals("1")) {
            showDivider = true;
        } else {
            showDivider = false;
        }

        if (showDivider) {
            optionView.setVisibility(View.VISIBLE);
        } else {
            optionView.setVisibility(View.GONE);
        }

        // 实际数据
        renderArrayRows(customItem, arrayRoot, canEdit);
    }

    /**
     * Clears and redraws all rows, then recalculates the sums only when at least one row exists.
     */
    private void renderArrayRows(ShenpiCustomItemContent customItem, LinearLayout arrayRoot, boolean canEdit) {
        arrayRoot.removeAllViews();

        if (customItem.getValue().getTable() != null && !customItem.getValue().getTable().isEmpty()) {
            for (ExcelAppModuleContent.ExcelAppApproverItem ai : customItem.getValue().getTable()) {
                this.addArrayRow(customItem, ai, arrayRoot, canEdit);
            }

            recomputeSums();
        }
    }

    /**
     * Called after the init view is saved; it builds and renders the form that onCreate held back,
     * and clearing configLoader lets onActivityResult handle results itself again.
     */
    @Override
    public void onInitSaved()
    {
        this.loadConfig();
        this.renderAllItems();
        this.configLoader.dismiss();
        this.configLoader = null;
    }

    /**
     * Recalculates every auto-computed item whose logic contains "sum.table.items" and then the
     * items that depend on it; it runs after every row is added, edited or removed.
     */
    private void recomputeSums()
    {
        for( ShenpiCustomItemContent c : this.itemList ) {
            if(c.isAutoComputeValue() && c.getValue_ref4logic().getLogic().contains("sum.table.items")) {
                AutoComputeManager autoComputeManager = new AutoComputeManager();
                autoComputeManager.setListener(new AutoComputeManager.ComputeCallback() {
                    @Override
                    public void onComputed(AutoComputeManager action, ShenpiCustomItemContent item) {
                        refreshComputedView(item);
                    }
                });
                autoComputeManager.computeAutoValue(c, this.itemList);
                this.recomputeDependents(c);
            }
        }
    }

    /**
     * Inflates a row view, binds it, and appends it so view order matches table order.
     */
    private void addArrayRow(final ShenpiCustomItemContent customItem, final ExcelAppModuleContent.ExcelAppApproverItem ai, final ViewGroup arrayRoot, boolean canEdit) {
        View itemRow = topActivity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);

        this.bindArrayRow(customItem, ai, arrayRoot, canEdit, itemRow);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        arrayRoot.addView(itemRow, params);
    }

    /**
     * Binds a table row view to one row block; it serves both new views and existing ones reused
     * by updateArrayItem.
     */
    private void bindArrayRow(final ShenpiCustomItemContent customItem, final ExcelAppModuleContent.ExcelAppApproverItem ai, final ViewGroup arrayRoot, boolean canEdit, final View itemRow) {
        LinearLayout mArrayRemove = (LinearLayout) itemRow.findViewById(R.id.setting_array_delete);
        RelativeLayout mArrayChild = (RelativeLayout) itemRow.findViewById(R.id.setting_array_child_root);
        TextView titleText = (TextView) itemRow.findViewById(R.id.setting_title);
        TextView valueText = (TextView) itemRow.findViewById(R.id.setting_text);

        ImageView arrowView = (ImageView) itemRow.findViewById(R.id.arrow_img);

        itemRow.setTag(ai);
        mArrayRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a row also removes it from the table, recalculates sums, and sets
                // valueChanged so an edit save sends this table.
                arrayRoot.removeView(itemRow);
                customItem.getValue().getTable().remove(ai);
                recomputeSums();

                valueChanged = true;
            }
        });

        if (canEdit) {
            mArrayRemove.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.GONE);

            mArrayChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time so earlier deletions are taken into
                    // account. Example: rows A, B, C, delete A, then tapping C passes 1.
                    int index = customItem.getValue().getTable() == null ? -1 : customItem.getValue().getTable().indexOf(ai);
                    ActivityNavigator.startCustomFlowArrayEditWithType(GroupsBaseActivity.topActivity, appId, workingExcelApp, ai, index, customItem.getKey(), "", true);
                }
            });
        } else {
            titleText.setTextColor(READ_ONLY_TEXT_COLOR);
            itemRow.setBackgroundColor(READ_ONLY_BG_COLOR);
            mArrayRemove.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);

            mArrayChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = customItem.getValue().getTable() == null ? -1 : customItem.getValue().getTable().indexOf(ai);
                    // Read-only rows open the detail screen with the saved record instead of
                    // workingExcelApp.
                    ActivityNavigator.startCustomFlowArrayDetailWithType(GroupsBaseActivity.topActivity, appId, sourceExcelApp, ai, index, customItem.getKey(), "", true);
                }
            });
        }

        // For the flow type FLOW_APP_TYPE_CAIGOU, the row shows the names of the fields keyed
        // item_448 and item_456; other flows use the row's own title and value.
        if(this.sourceExcelApp!=null && this.sourceExcelApp.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
            ShenpiCustomItemContent customer = ai.findItem("item_448");
            if(customer!=null) {
                titleText.setText(customer.getValue().getValue_name());
            }
            ShenpiCustomItemContent product = ai.findItem("item_456");
            if(product!=null) {
                valueText.setText(product.getValue().getValue_name());
            }
        } else {
            titleText.setText(ai.getArraySubItemTitle());
            valueText.setText(ai.getArraySubItemValue());
        }
    }

    /**
     * Applies an editor result to the table row group whose item has itemKey: index -1 appends a
     * row, any other index replaces the row and rebinds the view at that position, which relies on
     * views and table staying in the same order.
     */
    private void updateArrayItem(ExcelAppModuleContent.ExcelAppApproverItem ai, String itemKey, int index) {
        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent c = ((ShenpiCustomItemContent) rootView.getTag());
            if (c != null && c.getKey().equals(itemKey)) {
                LinearLayout arrayRoot = (LinearLayout) rootView.findViewById(R.id.setting_array_root);
                if (index == -1) {
                    // 新增
                    if(c.getValue().getTable()==null) {
                        c.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
                    }
                    c.getValue().getTable().add(ai);
                    addArrayRow(c, ai, arrayRoot, true);
                } else {
                    c.getValue().getTable().set(index, ai);
                    View itemRow = arrayRoot.getChildAt(index);
                    bindArrayRow(c, ai, arrayRoot, true, itemRow);
                }
            }
        }
    }

    /**
     * Shows the item's value_name in its row; only rows built by addNormalItem contain the
     * application_item view.
     */
    private void refreshItemView(ShenpiCustomItemContent customItem) {
        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == customItem) {
                ApplicationCustomerSettingItemView normalItem = (ApplicationCustomerSettingItemView) rootView.findViewById(R.id.application_item);
                normalItem.setTextContent(customItem.getValue().getValue_name());
                normalItem.refreshView();
                break;
            }
        }
    }

    /**
     * Adds one line to a selection row: hints are grey and have no icon, type 8 values show an
     * icon and, when read-only with a value and options_ref, link to the referenced table record.
     */
    private void addSelectOption(String selectedItem, final String itemValue, boolean isHint, boolean isTag, LinearLayout contentRoot, boolean canEdit, final ShenpiCustomItemContent.OptionRefContent ref) {
        View mutipleView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView iconView = (ImageView) mutipleView.findViewById(R.id.mutiple_icon);
        final TextView mutipleText = (TextView) mutipleView.findViewById(R.id.mutiple_text);

        RelativeLayout mutipleRoot = (RelativeLayout) mutipleView.findViewById(R.id.mutiple_root);

        mutipleText.setText(selectedItem);

        contentRoot.addView(mutipleView);

        if (isHint) {
            mutipleText.setTextColor(0xffaaaaaa);
            iconView.setVisibility(View.GONE);
        } else {
            mutipleText.setTextColor(0xff333333);
            if (isTag) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        if (!canEdit) {
            mutipleText.setTextColor(READ_ONLY_TEXT_COLOR);
            if (isTag) {

                if (!itemValue.equals("") && ref != null) {
                    mutipleRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("table/detail/" + ref.getApp_id() + "/" + itemValue);
                        }
                    });
                }
            }
        }
    }

    /**
     * Line for single selections (type 7): never shows an icon and links to the referenced record
     * when read-only, with a value and a reference.
     */
    private void addMultiSelectOption(String selectedItem, final String itemValue, boolean isHint, LinearLayout contentRoot, boolean canEdit, final ShenpiCustomItemContent.OptionRefContent ref) {
        View mutipleView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView iconView = (ImageView) mutipleView.findViewById(R.id.mutiple_icon);
        final TextView mutipleText = (TextView) mutipleView.findViewById(R.id.mutiple_text);

        RelativeLayout mutipleRoot = (RelativeLayout) mutipleView.findViewById(R.id.mutiple_root);

        mutipleText.setText(selectedItem);

        contentRoot.addView(mutipleView);

        iconView.setVisibility(View.GONE);

        if (!canEdit) {
            mutipleText.setTextColor(READ_ONLY_TEXT_COLOR);

            if (!itemValue.equals("") && ref != null) {
                mutipleRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("table/detail/" + ref.getApp_id() + "/" + itemValue);
                    }
                });
            }
        } else {
            mutipleText.setTextColor(0xff333333);
        }
    }

    // 是否是选择类的
    private boolean isMultiSelectType(ShenpiCustomItemContent customItem) {
        // Types 7, 8 and 16 use the option chooser and multi-line rows.
        return customItem.getValue().getType().equals("7") || customItem.getValue().getType().equals("8") || customItem.getValue().getType().equals("16");
    }

    // 是否是人员或部门多选
    private boolean isGroupSelectType(ShenpiCustomItemContent customItem) {
        // Types 24 (users) and 25 (departments) store their picks in values.
        return customItem.getValue().getType().equals("25") || customItem.getValue().getType().equals("24");
    }

    /**
     * Types 9 to 15 and 20 (location) open a picker or a detail screen; 12 is a single user and 15
     * a single organization.
     */
    private boolean isReferenceType(ShenpiCustomItemContent customItem) {
        return customItem.getValue().getType().equals("9") || customItem.getValue().getType().equals("10") || customItem.getValue().getType().equals("11")
                || customItem.getValue().getType().equals("12") || customItem.getValue().getType().equals("13") || customItem.getValue().getType().equals("14")
                || customItem.getValue().getType().equals("15") || customItem.getValue().getType().equals("20");
    }

    /**
     * Type 26 holds table rows.
     */
    private boolean isTableType(ShenpiCustomItemContent customItem) {
        return customItem.getValue().getType().equals("26");
    }

    private boolean isDateType(ShenpiCustomItemContent customItem) {
        return customItem.getValue().getType().equals("5") || customItem.getValue().getType().equals("6");
    }

    /**
     * Types 4, 19 and 18 keep their content in files; 18 is the voice row.
     */
    private boolean isFileType(ShenpiCustomItemContent customItem) {
        return customItem.getValue().getType().equals("4") || customItem.getValue().getType().equals("19") || customItem.getValue().getType().equals("18");
    }

    /**
     * Types 1, 2, 3 and 21 to 23 are edited inline; 3 is numeric, 21 to 23 also get format checks
     * in validateItem.
     */
    private boolean isTextType(ShenpiCustomItemContent customItem) {
        return customItem.getValue().getType().equals("1") || customItem.getValue().getType().equals("2") || customItem.getValue().getType().equals("3") || customItem.getValue().getType().equals("21") || customItem.getValue().getType().equals("23") || customItem.getValue().getType().equals("22");
    }

    /**
     * Adds each photo path as a type "1" file to the recorded controller and to currentItem's
     * files, creating the list when missing, then clears the row's status text; it depends on
     * showFileSourceDialog having set both targets.
     */
    private void attachPhotos(List<String> photos) {
        for (String photo : photos) {
            FileItemContent mPhoto = new FileItemContent();
            mPhoto.setFile_path(photo);
            mPhoto.setType("1");
            this.attachmentHelper.add(mPhoto);

            if (this.currentItem.getValue().getFiles() == null) {
                this.currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
            }
            this.currentItem.getValue().getFiles().add(mPhoto);
        }

        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == this.currentItem) {
                TextView settingText = (TextView) rootView.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    /**
     * Adds a chosen non-image file as type "3" with its name to the same targets as attachPhotos.
     */
    private void attachFile(String file, String filename) {
        FileItemContent mFile = new FileItemContent();
        mFile.setFile_path(file);
        mFile.setType("3");
        mFile.setFile_name(filename);
        this.attachmentHelper.add(mFile);

        if (this.currentItem.getValue().getFiles() == null) {
            this.currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        this.currentItem.getValue().getFiles().add(mFile);

        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == this.currentItem) {
                TextView settingText = (TextView) rootView.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    /**
     * Adds an uploaded recording as type "2" with its length to the controller and item recorded
     * when the voice button was pressed.
     */
    private void attachVoice(String filePath, String length) {
        FileItemContent mFile = new FileItemContent();
        mFile.setFile_path(filePath);
        mFile.setType("2");
        mFile.setLength(length);
        this.attachmentHelper.add(mFile);

        if (this.currentItem.getValue().getFiles() == null) {
            this.currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        this.currentItem.getValue().getFiles().add(mFile);

        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == this.currentItem) {
                TextView settingText = (TextView) rootView.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    /**
     * Non-null while the init view is showing; onActivityResult then forwards every result to it.
     */
    private InitTableAppView configLoader = null;
    /**
     * Follower ids being edited; both save requests send this list.
     */
    private ArrayList<String> followerUids = new ArrayList<>();
    private ApplicationContent.ApplicationWrapper appWrapper = null;
    /**
     * Follower ids of the saved record when the form opened, compared by isFollowersChanged.
     */
    private ArrayList<String> originalFollowerUids = new ArrayList<>();

    /**
     * Routes picker and editor results to currentItem or to the array rows according to request
     * and result codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // While the init view is showing, it gets every result and none of the branches below run.
        if(this.configLoader!=null) {
            this.configLoader.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 8 && resultCode == RESULT_OK )
        {//拍照

            // The captured file is converted for upload; a null or empty result attaches nothing.
            String captureFile = CommonUtils.createTempUploadImage(this.capturePath);

            if (captureFile != null && !captureFile.equals(""))
            {
                List<String> photos = new ArrayList<>();
                photos.add(captureFile);
                this.attachPhotos(photos);
            }
        }
        else if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            // Selected photo paths arrive under "key_photos".
            Bundle bundle = data.getExtras();
            List<String> photos = (List<String>) bundle.getSerializable("key_photos");

            this.attachPhotos(photos);
        }
        else if (requestCode == 31 && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                // Images chosen as files go through the photo path; other files are attached as
                // documents with their names.
                if (CommonUtils.isImageFile(filePath)) {
                    // 如果图片文件
                    List<String> photos = new ArrayList<>();
                    photos.add(filePath);
                    this.attachPhotos(photos);
                } else {
                    this.attachFile(filePath, fileName);
                }
            }
        } else if (requestCode == 79 && resultCode == RESULT_OK && data != null) {
            ShenpiCustomValueContent valueContent = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
            if (this.currentItem == null || valueContent == null) {
                return;
            }
            // The chooser returns a whole value object, which replaces the item's value rather
            // than being merged into it.
            this.currentItem.setValue(valueContent);

            if (this.isMultiSelectType(this.currentItem)) {
                this.refreshMultiSelectValues(this.currentItem, true);
            } else if (this.isReferenceType(this.currentItem) || this.isTextType(this.currentItem) || this.isDateType(this.currentItem)) {
                this.refreshItemView(this.currentItem);
            }
        } else if (requestCode == 36 && resultCode == 3 && data != null) {
            ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
            if (this.currentItem == null || this.currentItem.getValue() == null) {
                return;
            }
            // An empty user selection clears value for type 12 and values otherwise, and always
            // clears value_name.
            if (users == null || users.isEmpty()) {
                if (this.currentItem.getValue().getType().equals("12")) {
                    this.currentItem.getValue().setValue("");
                } else {
                    this.currentItem.getValue().setValues(new ArrayList<String>());
                }
                this.currentItem.getValue().setValue_name("");
                this.refreshItemView(this.currentItem);
            } else {
                if (this.currentItem.getValue().getType().equals("12")) {
                    // Only the first user is used for type 12, and an unresolvable user leaves the
                    // value as it was.
                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(users.get(0).getUser_id());
                    if(user!=null) {
                        this.currentItem.getValue().setValue(user.getUser_id());
                        this.currentItem.getValue().setValue_name(user.getNickname());
                    }
                } else if(this.currentItem.getValue().getType().equals("24")) {
                    ArrayList<String> list = new ArrayList<>();
                    for(GroupInfoContent.GroupUser u : users) {
                        list.add(u.getUser_id());
                    }
                    this.currentItem.getValue().setValues(list);
                    this.currentItem.getValue().setValue_name(CommonUtils.joinUserNames(users));
                }
                this.refreshItemView(this.currentItem);
            }
        } else if (requestCode == 36 && resultCode == RESULT_OK && data != null) {
            ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
            if (groups == null || groups.isEmpty()) {
                if (this.currentItem.getValue().getType().equals("15")) {
                    this.currentItem.getValue().setValue("");
                } else if (this.currentItem.getValue().getType().equals("25")) {
                    this.currentItem.getValue().setValues(new ArrayList<String>());
                }
                this.currentItem.getValue().setValue_name("");
                this.refreshItemView(this.currentItem);
            } else {
                if (this.currentItem.getValue().getType().equals("15")) {
                    // The previous group id decides whether dependent member fields must be
                    // cleared.
                    String originalValue = this.currentItem.getValue().getValue();
                    this.currentItem.getValue().setValue(groups.get(0).getGroup_id());
                    this.currentItem.getValue().setValue_name(groups.get(0).getGroup_name());


                    if (originalValue.equals("")) {
                        // 之前未设置这个值，不用修改其他项
                    } else {
                        // 原来就有值，只有改变了才改变其他项
                        if (!originalValue.equals(groups.get(0).getGroup_id())) {
                            // 改变了，就要把依赖该组成员的那一项清空
                            for (ExcelAppModuleContent.ExcelAppApproverItem block : this.workingExcelApp.getUser_list()) {
                                if(block!=null && block.getExcel_content_list()!=null) {
                                    for (ShenpiCustomItemContent c : block.getExcel_content_list()) {
                                        if (c.getValue_ref4logic() != null && c.getValue_ref4logic().getLogic().equals("group.member.uids") && c.getValue_ref4logic().getItem_key().equals(this.currentItem.getKey())) {
                                            // 必须是同一个流动的
                                            if (block.getExcel_key().equals(c.getValue_ref4logic().getBlock_key())) {
                                                c.getValue().setValue("");
                                                c.getValue().setValue_name("");
                                                refreshItemView(c);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(this.currentItem.getValue().getType().equals("25")) {
                    ArrayList<String> list = new ArrayList<>();
                    for(GroupInfoContent.GroupInfo u : groups) {
                        list.add(u.getGroup_id());
                    }
                    this.currentItem.getValue().setValues(list);
                    this.currentItem.getValue().setValue_name(CommonUtils.joinGroupNames(groups));
                }
                this.refreshItemView(this.currentItem);
            }
        } else if (requestCode == 61 && resultCode == RESULT_OK && data != null) {
            String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
            // An unknown customer id clears the field instead of keeping the old customer.
            CustomerListContent.CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(customerId);
            if (customer != null) {
                this.currentItem.getValue().setValue_name(customer.getName());
                this.currentItem.getValue().setValue(customer.getId());
            } else {
                this.currentItem.getValue().setValue("");
                this.currentItem.getValue().setValue_name("");
            }
            this.refreshItemView(this.currentItem);
        }
        else if (requestCode == 53 && resultCode == RESULT_OK && data != null)
        {
            String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
            String lng = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
            String name = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
            // The location name is stored as both value and name, and values becomes [longitude,
            // latitude], the order the read-only map link reads.
            if(this.currentItem !=null) {
                this.currentItem.getValue().setValue_name(name);
                this.currentItem.getValue().setValue(name);
                this.currentItem.getValue().setValues(new ArrayList<String>());
                this.currentItem.getValue().getValues().add(lng);
                this.currentItem.getValue().getValues().add(lat);
                refreshItemView(this.currentItem);
            }
        }
        else if(requestCode==36 && resultCode==58) {
            ArrayList<GroupInfoContent.GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

            // The follower list is replaced in place, so its object stays the one passed to later
            // save requests.
            this.followerUids.clear();
            for (GroupInfoContent.GroupUser u : users) {
                this.followerUids.add(u.getUser_id());
            }
            this.workingExcelApp.setFollower_uids(this.followerUids);
            this.followerText.setText(CommonUtils.joinUserNamesFromIds(this.followerUids));
        } else if(requestCode== 96 && resultCode== GroupsBaseActivity.topActivity.RESULT_OK) {
            int index = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", 0);
            ExcelAppModuleContent.ExcelAppApproverItem newItem = (ExcelAppModuleContent.ExcelAppApproverItem)data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");

            ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> newItemList = new ArrayList<>();
            newItemList.add(newItem);
            // The returned index points into itemList; the item's table becomes exactly the one
            // returned row, which also becomes its template.
            ShenpiCustomItemContent item = this.itemList.get(index);
            item.getValue().setTable(newItemList);
            item.getValue().setTable_tpl(newItem);

            this.recomputeAutoValue(item);
        } else if(requestCode== 87 && resultCode== GroupsBaseActivity.topActivity.RESULT_OK) {
            int index = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
            boolean isCreate = data.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false);
            // The change flag is OR-ed in, so a later unchanged edit cannot clear an earlier
            // change.
            this.valueChanged |= data.getBooleanExtra("INTENT_EXCEL_ITEM_CHANGED_KEY", false);
            String itemKey = data.getStringExtra("INTENT_EXCEL_ITEM_KEY");
            ExcelAppModuleContent.ExcelAppApproverItem newItem = (ExcelAppModuleContent.ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
            this.updateArrayItem(newItem, itemKey, index);
            this.recomputeSums();
            // After a new row is saved, the editor opens again for another new row.
            if(isCreate==true) {
                this.setLabel(itemKey);
            }
        }
    }

    /**
     * Opens the row editor for a new row (index -1) on a fresh copy of the template of every table
     * group whose key matches.
     */
    private void setLabel( String itemKey )
    {
        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent c = ((ShenpiCustomItemContent) rootView.getTag());
            if (c != null && c.getKey().equals(itemKey)) {
                ExcelAppModuleContent.ExcelAppApproverItem tableClone = (ExcelAppModuleContent.ExcelAppApproverItem) c.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.startCustomFlowArrayEditWithType(this, appId, this.workingExcelApp, tableClone, -1, c.getKey(), "", true);
            }
        }
    }

    /**
     * Set by row deletions and by row editor results and never reset; isItemValueChanged uses it
     * to decide whether a table was edited.
     */
    private boolean valueChanged = false;

    /**
     * Recalculates an auto-computed special item from the fields of its own table template, then
     * refreshes its text row and its dependents through the listener.
     */
    public void recomputeAutoValue( ShenpiCustomItemContent customItem ) {
        // 重新计算数组值
        if(customItem.getValue().getTable_tpl()!=null && customItem.getValue().getTable_tpl().getExcel_content_list()!=null) {
            ExcelAppModuleContent.ExcelAppApproverItem approverItem = customItem.getValue().getTable_tpl();
            if (customItem.isAutoComputeValue() && customItem.isSpecial() )
            {
                AutoComputeManager autoComputeManager = new AutoComputeManager();
                autoComputeManager.computeAutoValue(customItem, approverItem.getExcel_content_list());
                autoComputeManager.setListener(new AutoComputeManager.ComputeCallback() {
                    @Override
                    public void onComputed(AutoComputeManager action, ShenpiCustomItemContent item) {
                        if (item != null) {
                            refreshOneTextItem(item);
                            recomputeDependents(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Recalculates every non-special auto item whose logic contains the changed item's key; this
     * is a plain substring test, so a logic mentioning item_12 also counts as depending on item_1.
     */
    private void recomputeDependents( ShenpiCustomItemContent newItem )
    {
        AutoComputeManager autoComputeManager = new AutoComputeManager();
        autoComputeManager.setListener(new AutoComputeManager.ComputeCallback() {
            @Override
            public void onComputed(AutoComputeManager action, ShenpiCustomItemContent item) {
                refreshComputedView( item );
            }
        });
        for(ShenpiCustomItemContent computeItem : this.itemList) {
            if(computeItem.isAutoComputeValue() && computeItem.isSpecial()==false && computeItem.getValue_ref4logic().getLogic().contains(newItem.getKey())) {
                autoComputeManager.computeAutoValue( computeItem, this.itemList );
            }
        }
    }

    /**
     * Shows a recalculated value_name in its normal row; items without such a row are skipped.
     */
    private void refreshComputedView(ShenpiCustomItemContent customItem) {
        for (int i = 0; i < contentRoot.getChildCount(); ++i) {
            View rootView = contentRoot.getChildAt(i);
            if (rootView.getTag() == customItem) {
                ApplicationCustomerSettingItemView itemText = (ApplicationCustomerSettingItemView) rootView.findViewById(R.id.application_item);
                itemText.setTextContent(customItem.getValue().getValue_name());
                itemText.refreshView();
                break;
            }
        }
    }

    /**
     * Reports whether any rendered item is filled, according to isItemFilled.
     */
    public boolean hasFilledItem() {
        boolean isFilled = false;
        for (int i = 0; i < this.contentRoot.getChildCount(); ++i) {
            ShenpiCustomItemContent customItem = (ShenpiCustomItemContent) this.contentRoot.getChildAt(i).getTag();
            if (this.isItemFilled(customItem)) {
                isFilled = true;
                break;
            }
        }
        return isFilled;
    }

    @Override
    public void onAppCleared() {
        // Closes the form when the app data is cleared, since its configuration is then gone.
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the shared options cache so the next form starts empty, matching onCreate.
        CreateCustomFlowActivity.optionsCache = new HashMap<>();
    }
}
