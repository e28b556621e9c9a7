/*
 * Runs the screen where a user fills in a custom flow: initiator fields sit in contentRoot and one
 * approver field per approver block sits in approverRoot. onCreate resolves the config from the
 * intent id, builds the module, splits its blocks into ownerItems and approverItems, overlays
 * locally saved values, then hands both lists to CustomItemViewBuilder and FlowApproverLayout to
 * render. The confirm button branches on iflow_blocks: "dynic_append" sends only initiator fields
 * to fetch more approvers and opens a next screen, any other value validates both areas, uploads
 * attachments and posts the whole user list.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.FlowApproverLayout;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomFlowUserListContent;
import com.smart.content.CustomOptionsListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.request.ApproverListRequest;
import com.smart.request.ApproverRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自定义流程创建页：
 * 1. 上半区渲染发起人填写的字段，下半区渲染审批人字段；
 * 2. 动态追加类流程先提交发起人字段获取审批人，再进入下一页；
 * 3. 其他流程校验字段、上传附件后直接创建流程；
 * 4. 可保存到本地的字段在提交时缓存。
 */
public class CreateCustomFlowActivity extends GroupsBaseActivity {
    /** 创建流程通知的 action。 */
    public static final String notifyCreateFlowAction = "action.notify.ai.createflow";
    /** 自定义下拉选项缓存，页面销毁时清空 */
    public static HashMap<String, ArrayList<CustomOptionsListContent.CustomOptionContent>> optionsCache =
            new HashMap<String, ArrayList<CustomOptionsListContent.CustomOptionContent>>();

    private TextView approverTitle;
    private LinearLayout titleBarLeftButton;
    private LinearLayout titleBarRightButton;
    private TextView titleBarLeftText;
    private LinearLayout approverRoot;
    private Button createButton;
    /**
     * Renders ownerItems into contentRoot and receives touch events and activity results for that
     * area.
     */
    private CustomItemViewBuilder rowController;
    /**
     * Created only when the module is not "dynic_append", so it stays null in append mode and
     * every use checks for null.
     */
    private FlowApproverLayout approverController;
    private ScrollView scrollView;
    // 当前流程配置 ID
    private String flowAppId = "";
    /**
     * Looked up from AppSettings by flowAppId; when null the screen finishes in onCreate.
     */
    private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
    // 当前流程配置包含的审批块、审批人和提交校验规则
    private ExcelAppModuleContent appModule = null;
    // 发起人自己的审批块
    private ExcelAppModuleContent.ExcelAppApproverItem ownerApproverItem = null;
    // 上半区发起人填写的字段
    private ArrayList<ShenpiCustomItemContent> ownerItems = new ArrayList<ShenpiCustomItemContent>();
    // 下半区由各审批块生成的审批人字段
    private ArrayList<ShenpiCustomItemContent> approverItems = new ArrayList<ShenpiCustomItemContent>();
    private ArrayList<ShenpiCustomItemContent> unusedItems = new ArrayList<ShenpiCustomItemContent>();
    // 多媒体录入助手，负责上半区文本/语音/附件输入
    private VoiceRecordHelper flowHelper;
    private LinearLayout contentRoot;
    // 从已有流程进入时，需要把创建节点合并回外层审批块数据
    private boolean fromExistingFlow = false;
    /**
     * Keys of the fields to persist between sessions; holds only "item_list" when the config
     * allows local saving and is empty otherwise, which turns saveFieldValues into a no-op.
     */
    private ArrayList<String> localSaveKeys = new ArrayList<String>();

    @Override
    public void onUserChanged(boolean isManualChanged) {
        // Asks the input helper to reload the profile whenever the active user changes.
        flowHelper.loadUserProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_flow);

        flowAppId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        appModule = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        appConfig = AppSettings.getIflowAppById(flowAppId);
        // With no config for this id the screen closes without wiring any view or building any
        // list.
        if(appConfig == null)
        {
            finish();
        }
        else {
            if(appConfig.isCanSaveDataToLocal())
            {
                localSaveKeys.add("item_list");
            }
            // initViews reads appConfig's name for the title and button, so it must stay after the
            // null check.
            initViews();

            // The helper is bound before initFlowController because the row builder is given
            // flowHelper.
            flowHelper = new VoiceRecordHelper(this);
            flowHelper.bindViews(savedInstanceState, findViewById(R.id.root));

            // Must run before initFlowController, which renders the ownerItems and approverItems
            // lists built here.
            loadApproverItems();
            initFlowController();
        }
    }

    /**
     * 加载流程配置和审批人配置。
     *
     * 如果 intent 已带模块内容，用它的第一个审批块替换配置模板中的第一个审批块；
     * 否则从本地配置深拷贝一份模板。
     */
    private void loadApproverItems(){
        // The config's module is deep-copied so that setting user ids and field values below never
        // alters the shared config.
        if(appModule == null){
            appModule = (ExcelAppModuleContent)appConfig.getExcel_app().deepCopy();
        }else{
            // Read on completion to choose result code 67 instead of 63.
            fromExistingFlow = true;
            ExcelAppModuleContent configModule = (ExcelAppModuleContent)appConfig.getExcel_app().deepCopy();
            // The swap happens only when both lists are non-empty; otherwise appModule stays the
            // intent's module as passed. Example: config blocks [A, B, C] with intent blocks [X,
            // ...] become [X, B, C].
            if (configModule.getUser_list() != null && !configModule.getUser_list().isEmpty() && appModule.getUser_list() != null && !appModule.getUser_list().isEmpty()) {
                //把第一个用户换成appModule中的第一个用户
                configModule.getUser_list().remove(0);
                configModule.getUser_list().add(0, appModule.getUser_list().get(0));
                appModule = configModule;
            }
        }

        if(appModule != null && appModule.getUser_list() != null && !appModule.getUser_list().isEmpty())
        {
            for(ExcelAppModuleContent.ExcelAppApproverItem approver : appModule.getUser_list()){
                if(approver == null)
                    continue;
                // 类型为 1 的块是发起人自己的字段
                if(approver.getExcel_user_type().equals("1")){
                    ownerApproverItem = approver;
                    // 发起人块绑定当前用户
                    approver.getExcel_user_ids().clear();
                    approver.getExcel_user_ids().add(currentUser.getId());

                    if(approver.getExcel_content_list() != null){
                        for(ShenpiCustomItemContent value : approver.getExcel_content_list()){
                            ownerItems.add(value);
                            //发起人的流程项都可以修改
                            value.setCan_edit(true);
                            // 分组字段为空且创建者只属于一个组时，自动填入该组
                            if(value.getValue().getType().equals("15") && value.getValue_ref4logic() != null && value.getValue_ref4logic().getLogic().equals("creator.groups.ids") && value.getValue().getValue_name().equals(""))
                            {
                                ArrayList<GroupInfoContent.GroupInfo> groups = ChatDataManager.getInstance().getCurrentGroupInfo().getBelongGroups(currentUser.getId());
                                if(groups != null && groups.size() == 1)
                                {
                                    value.getValue().setValue_name(groups.get(0).getGroup_name());
                                    value.getValue().setValue(groups.get(0).getGroup_id());
                                }
                            }
                        }
                    }
                    //发起人的审批项不可编辑
                    ShenpiCustomItemContent shenpiItem = approver.buildApproverItem(false);
                    approverItems.add(shenpiItem);
                }else{
                    // 其他审批块是否可编辑由流程配置决定
                    ShenpiCustomItemContent shenpiItem = approver.buildApproverItem(appModule.checkCustomeFlowCreateApproverEditable(approver));
                    approverItems.add(shenpiItem);
                }
            }

            // Runs after both lists are complete so a saved value can land in either area; skipped
            // when the module has no blocks.
            mergeSavedValues();
        }
    }

    private void mergeSavedValues() {
        // 用本地保存的字段值回填，key、类型和可编辑状态都一致时才覆盖；上半区未匹配时再找下半区。
        ArrayList<ShenpiCustomItemContent> savedItems = ChatDataManager.getInstance().getShenpiCustomItems(flowAppId);
        // Null means nothing was saved for this flow id, and the configured defaults stay.
        if(savedItems != null)
        {
            for(ShenpiCustomItemContent saved : savedItems)
            {
                boolean matched = false;
                // Every owner field that matches gets the saved value, not just the first one;
                // matched then keeps the approver area from being searched for this key.
                for(ShenpiCustomItemContent value : ownerItems)
                {
                    if(value.getKey().equals(saved.getKey()) && value.getValue().getType().equals(saved.getValue().getType()) && value.isCan_edit() == saved.isCan_edit())
                    {
                        value.setValue(saved.getValue());
                        matched = true;
                    }
                }
                if(!matched)
                {
                    for(ShenpiCustomItemContent value : approverItems)
                    {
                        if(value.getKey().equals(saved.getKey()) && value.getValue().getType().equals(saved.getValue().getType()) && value.isCan_edit() == saved.isCan_edit())
                        {
                            value.setValue(saved.getValue());
                        }
                    }
                }
            }
        }
    }

    private void initViews() {
        contentRoot = (LinearLayout)findViewById(R.id.content_root);
        approverRoot = (LinearLayout)findViewById(R.id.approver_root);
        // The left title button closes the screen without saving anything.
        titleBarLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleBarRightButton.setVisibility(View.GONE);

        createButton = (Button)findViewById(R.id.create_btn);
        // This label is replaced just below with the flow name, and in append mode again by
        // initFlowController.
        createButton.setText("确定");
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit path is chosen at click time from the module's iflow_blocks value.
                if(appModule != null && appModule.getIflow_blocks().equals("dynic_append"))
                {
                    submitAppend();
                }else {
                    submitFlow();
                }
            }
        });
        titleBarLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText(appConfig.getName());
        createButton.setText("确认" + appConfig.getName());

        approverTitle = (TextView)findViewById(R.id.approver_title);
        scrollView = (ScrollView)findViewById(R.id.scroll);
    }

    /**
     * 动态追加类流程：只提交发起人块的字段以获取后续审批人，
     * 成功后把返回的审批人追加到模块副本中并打开下一页。
     */
    private void submitAppend() {
        // Final because the request callback later saves these same fields locally.
        final ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
        ExcelAppModuleContent.ExcelAppApproverItem approverItem;
        ShenpiCustomItemContent shenpiItem;
        // 校验并收集发起人的可编辑字段
        for(int index = 0; index < ownerItems.size(); index++)
        {
            shenpiItem = ownerItems.get(index);
            // Fields that are editable or carry a logic default are checked; the first one that
            // fails validateItem aborts the whole submit.
            if(shenpiItem.isCan_edit() || shenpiItem.isLogicDefaultValue()) {
                if(!CustomItemViewBuilder.validateItem(shenpiItem))
                {
                    return;
                }
                //附件类型和表格类型的字段都不提交
                if(!CustomItemViewBuilder.isAttachmentType(shenpiItem) && !CustomItemViewBuilder.isTableType(shenpiItem))
                {
                    items.add(shenpiItem);
                }
            }
        }
        if(validateOptionGroups(ownerItems)) {
            //复制发起人块，只带上收集到的字段
            approverItem = (ExcelAppModuleContent.ExcelAppApproverItem)ownerApproverItem.deepCopy();
            approverItem.setExcel_content_list(items);
            final ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approverItems = new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>();
            approverItems.add(approverItem);

            // The request carries a single block: the initiator block holding only the collected
            // fields.
            ApproverRequest request = new ApproverRequest(flowAppId, approverItems);
            request.setListener(new RequestCallback() {
                @Override
                public void onStart() {
                    showSubmitProgress();
                }

                @Override
                public void onComplete(BaseContent content) {
                    dismissProgress();
                    CustomFlowUserListContent baseContent = (CustomFlowUserListContent)content;
                    // Proceeds only on a successful response with a module present.
                    if(CommonUtils.checkResponseSuccess(baseContent, CreateCustomFlowActivity.this, false) && appModule != null)
                    {
                        // The returned approvers go onto a clone, so pressing the button again
                        // does not pile them up in this screen's appModule.
                        ExcelAppModuleContent appModuleClone = (ExcelAppModuleContent)appModule.deepCopy();
                        appModuleClone.getUser_list().addAll(baseContent.getData());
                        // The next screen gets the module with the returned blocks appended after
                        // the existing ones; its result code 63 closes this screen through
                        // onActivityResult.
                        ActivityNavigator.startCreateCustomPurchaseFlow(CreateCustomFlowActivity.this, flowAppId, appModuleClone);
                        saveFieldValues(localSaveKeys, items);
                    }
                }
            });
            request.execute2();
        }
    }

    private void saveFieldValues(ArrayList<String> localSaveKeys, final ArrayList<ShenpiCustomItemContent> items) {
        //保存字段
        if(localSaveKeys != null && !localSaveKeys.isEmpty())
        {
            final ArrayList<ShenpiCustomItemContent> saveItems = new ArrayList<ShenpiCustomItemContent>();
            for(ShenpiCustomItemContent value : items)
            {
                // Example: keys ["item_list"] and items keyed "item_list" and "amount" store only
                // the first.
                if(localSaveKeys.contains(value.getKey()))
                {
                    saveItems.add(value);
                }
            }
            // Written even when no key matched, in which case the stored list is empty.
            ChatDataManager.getInstance().saveShenpiCustomItems(flowAppId, saveItems);
        }
    }

    /**
     * 组选项支持多字段互斥提交：只要组内任一字段有值，即可放行；
     * 如果组内均为空，就提示用户从组内字段补一项。
     */
    private boolean validateOptionGroups(ArrayList<ShenpiCustomItemContent> items) {
        ArrayList<String> mutexKeys;
        ArrayList<ShenpiCustomItemContent> mutexItems;
        ShenpiCustomItemContent item;
        for(int index = 0; index < items.size(); index++)
        {
            item = items.get(index);
            // Only editable option fields (is_option "1") that have no value trigger the group
            // check; filled fields pass directly.
            if(appModule != null && item.isCan_edit() && item.getIs_option().equals("1") && !CustomItemViewBuilder.hasValue(item))
            {
                // A null result means the field belongs to no group, so it passes.
                mutexKeys = appModule.findMuxtexBySubItemId(item.getKey());
                if(mutexKeys != null)
                {
                    mutexItems = new ArrayList<ShenpiCustomItemContent>();
                    //找出当前存在的项
                    for(int index2 = 0; index2 < items.size(); index2++)
                    {
                        // Collects group members present in items, in list order, stopping once
                        // every group key has been found.
                        if(mutexKeys.contains(items.get(index2).getKey()))
                        {
                            mutexItems.add(items.get(index2));
                            if(mutexItems.size() == mutexKeys.size())
                            {
                                break;
                            }
                        }
                    }
                    // When no member of the group is present the field passes.
                    if(!mutexItems.isEmpty())
                    {
                        ShenpiCustomItemContent tmpItem;
                        StringBuilder builder = new StringBuilder();
                        int count = 0;
                        // Counting stops at the first member that has a value, which leaves count
                        // below the group size and skips the prompt. Example: group [a, b, c] with
                        // b filled gives count 1, not 3.
                        for(int index2 = 0; index2 < mutexItems.size(); index2++)
                        {
                            tmpItem = mutexItems.get(index2);
                            if(CustomItemViewBuilder.hasValue(tmpItem))
                            {
                                break;
                            }else{
                                count++;
                                builder.append(tmpItem.getName()).append(",");
                            }
                        }
                        //只有组内的每一项都没有值才需要提示
                        if(mutexItems.size() == count)
                        {
                            // Drops the trailing comma, so names "a,b,c," become "a,b,c" in the
                            // toast, which lists field names rather than keys.
                            if(builder.length() > 0)
                            {
                                builder.replace(builder.length() - 1, builder.length(), "");
                            }
                            CommonUtils.showToast("请填写" + builder.toString() + "中至少一项", 10);
                            // The first group with no value at all stops the submit.
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 普通流程提交：校验并收集上半区字段和附件，再校验下半区审批人字段；
     * 有附件时先上传，成功后调用创建流程接口。
     */
    private void submitFlow() {
        //选择的用户和审批人的内容
        final ArrayList<ShenpiCustomItemContent> shenpiItems = new ArrayList<ShenpiCustomItemContent>();
        //待上传的附件
        ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
        ShenpiCustomItemContent shenpiItem;
        ExcelAppModuleContent.ExcelAppApproverItem approverItem;
        // 校验上半区字段，并收集附件（包括表格各行中的附件）
        for(int index = 0; index < contentRoot.getChildCount(); index++)
        {
            View item = contentRoot.getChildAt(index);
            shenpiItem = (ShenpiCustomItemContent)item.getTag();
            if(shenpiItem.isCan_edit() || shenpiItem.isLogicDefaultValue())
            {
                if(!CustomItemViewBuilder.validateItem(shenpiItem))
                {
                    return;
                }

                // Unlike submitAppend, attachment and table fields are sent along with the rest.
                shenpiItems.add(shenpiItem);
                //附件类型
                if(CustomItemViewBuilder.isAttachmentType(shenpiItem) && shenpiItem.getValue().getFiles() != null)
                {
                    fileItems.addAll(shenpiItem.getValue().getFiles());
                }else if(CustomItemViewBuilder.isTableType(shenpiItem))
                {
                    //表格
                    LinearLayout table = (LinearLayout)item.findViewById(R.id.setting_array_root);

                    for(int index2 = 0; index2 < table.getChildCount(); index2++)
                    {
                        approverItem = (ExcelAppModuleContent.ExcelAppApproverItem)table.getChildAt(index2).getTag();
                        if(approverItem != null && approverItem.getExcel_content_list() != null)
                        {
                            for(ShenpiCustomItemContent value : approverItem.getExcel_content_list())
                            {
                                if(CustomItemViewBuilder.isAttachmentType(value) && value.getValue().getFiles() != null)
                                {
                                    fileItems.addAll(value.getValue().getFiles());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The group check runs over ownerItems, the same objects the rendered rows carry as tags.
        if(validateOptionGroups(ownerItems)) {
            for (int index = 0; index < approverItems.size(); index++) {
                shenpiItem = approverItems.get(index);
                // Approver fields are sent when editable or when their save value is "5", after
                // passing validateItem.
                if (shenpiItem.isCan_edit() || shenpiItem.getSave().equals("5")) {
                    if (!CustomItemViewBuilder.validateItem(shenpiItem))
                        return;

                    shenpiItems.add(shenpiItem);
                }
            }
            //有附件时先上传，成功后再创建
            if (!fileItems.isEmpty()) {
                FileUploader uploader = new FileUploader(fileItems, new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                        showSubmitProgress();
                    }

                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> files) {
                        sendCreateRequest(shenpiItems);
                    }

                    @Override
                    public void onUploadFailed() {
                        // On failure the form stays as it is, so pressing the button again retries
                        // the upload.
                        dismissProgress();
                        CommonUtils.showToast("附件上传失败，请重试", 10);
                    }
                });
                uploader.start();
            } else {
                sendCreateRequest(shenpiItems);
            }
        }
    }

    private void sendCreateRequest(final ArrayList<ShenpiCustomItemContent> shenpiItems){
        // With an empty list no request is made and the user sees no message.
        if(shenpiItems != null && !shenpiItems.isEmpty())
        {
            // Fields are saved locally before the server answers, so they persist even if creation
            // fails.
            saveFieldValues(localSaveKeys, shenpiItems);
            // check_hint 为 2 或 3 的字段，把所选用户写回对应的审批块
            for(ShenpiCustomItemContent value : shenpiItems)
            {
                // For check_hint "2" or "3" the field key is a block id, and the user ids chosen
                // in that field replace the block's ids.
                if(value.getCheck_hint() != null && (value.getCheck_hint().equals("2") || value.getCheck_hint().equals("3")))
                {
                    ExcelAppModuleContent.ExcelAppApproverItem approver = appModule.findBlockById(value.getKey());
                    if(approver != null)
                    {
                        approver.getExcel_user_ids().clear();
                        approver.getExcel_user_ids().addAll(value.getValue().getValues());
                    }
                }
            }
            // Sends the whole user list; owner fields edited on screen are the same objects held
            // in the initiator block, so their values travel with it.
            final ApproverListRequest request = new ApproverListRequest(flowAppId, appModule.getUser_list());
            request.setListener(new RequestCallback() {
                @Override
                public void onStart() {
                    showSubmitProgress();
                }

                @Override
                public void onComplete(BaseContent content) {
                    dismissProgress();
                    if(CommonUtils.checkResponseSuccess(content, CreateCustomFlowActivity.this, false)) {
                        CommonUtils.showToast("创建成功", 10);
                        // 67 when the module came from the intent, otherwise 63.
                        if(fromExistingFlow){
                            setResult(67);
                        }else {
                            setResult(63);
                        }
                        finish();
                    }else {
                        CommonUtils.showToast("创建失败", 10);
                    }
                }
            });
            request.execute2();
        }
    }

    /**
     * 把更新结果中的审批人写回模块，并把模块作为结果返回。
     */
    private void finishWithResult(final ArrayList<ExcelUpdateContent> datas)
    {
        for(ExcelUpdateContent value : datas)
        {
            if(!value.getExcel_user_id().equals("")) {
                ExcelAppModuleContent.ExcelAppApproverItem item = appModule.findBlockById(value.getExcel_key());
                if(item != null)
                {
                    item.getExcel_user_ids().clear();
                    item.getExcel_user_ids().addAll(value.getExcel_user_ids());
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appModule);
        setResult(63, intent);
    }

    private void initFlowController(){
        // Owner field changes are forwarded to the approver layout so group-manager approvers
        // follow the chosen group; the null check covers append mode, where no approver layout
        // exists.
        rowController = new CustomItemViewBuilder(this, flowAppId, appModule, ownerItems, flowHelper, contentRoot, scrollView, new CustomItemViewBuilder.ItemChangeListener() {
            @Override
            public void onItemChanged(ShenpiCustomItemContent changedItem) {
                // 上半区字段变化时同步给审批人区域
                if (approverController != null) {
                    approverController.updateGroupManagerApprovers(changedItem);
                }
            }
        }, 0);

        rowController.renderItems();
        // In append mode approverItems are built but never rendered.
        if(!appModule.getIflow_blocks().equals("dynic_append"))
        {
            approverController = new FlowApproverLayout(this, appConfig, appModule, approverItems, approverRoot);
            approverController.renderItems();
        }else {
            //动态追加：不显示审批人区域，按钮改为下一步
            createButton.setText("下一步");
            createButton.setBackgroundResource(R.drawable.btn_round_green);
            approverTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A 63 from the next screen closes this one as well, passing 67 or 63 up; the result is
        // still forwarded to both controllers afterwards.
        if(resultCode == 63){
            if(fromExistingFlow) {
                setResult(67);
            }else{
                setResult(63);
            }
            finish();
        }

        if(rowController != null) {
            rowController.onActivityResult(requestCode, resultCode, data);
        }
        if(approverController != null){
            approverController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true as soon as any rendered initiator field has a value, and false when none do or
     * contentRoot has no children.
     */
    public boolean restoreConnection(){
        boolean hasData = false;
        for(int i = 0; i < contentRoot.getChildCount(); i++){
            ShenpiCustomItemContent shenpiItem = (ShenpiCustomItemContent)contentRoot.getChildAt(i).getTag();
            if(CustomItemViewBuilder.hasValue(shenpiItem)){
                hasData = true;
                break;
            }
        }
        return hasData;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to the row controller for voice input before normal dispatch.
        rowController.onVoiceTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The static cache is replaced with an empty map, so options cached by any screen are
        // dropped when this one is destroyed.
        optionsCache = new HashMap<String, ArrayList<CustomOptionsListContent.CustomOptionContent>>();
    }
}
