/*
 * Builds an approval-flow edit form inside a scrollable fragment and submits it. bindData must run
 * before onCreateView. It casts the host activity and data, reads the action type from the
 * arguments, gathers editable approver items with deep-copied backups, and adds picker items for
 * action types 8, 9 or 12. onCreateView binds the views, renders all items through
 * ShenpiItemViewBuilder and labels up to three buttons from the current block's actions. A click
 * either sends the action at once with SixArgRequest, or first validates changed fields, uploads
 * attachments and sends an ExcelUpdateRequest before the action. On success the activity gets
 * result code 63 with the returned data and finishes.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.R;
import com.smart.activity.CustomFlowEditActivity;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.ShenpiItemViewBuilder;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelDetailContent;
import com.smart.content.ExcelUpdateContent;
import com.smart.content.FileItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.request.ExcelUpdateRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.request.SixArgRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for its own three action buttons; each button's tag holds the action
 * code that onClick dispatches on.
 */
public class CustomFlowEditFragment extends ScrollableAppraiseFragment implements View.OnClickListener{
    private CustomFlowEditActivity flowActivity;
    private ExcelAppModuleContent appModule = null;
    private String actionType; //当前操作类型 9-选择领导, 8-承办人
    private ApplicationConfigContent.ApplicationConfigItem appConfig = null;

    private ArrayList<ShenpiCustomItemContent> approverItems = new ArrayList<>(); //审批人编辑项列表
    /**
     * Deep copies of approverItems, in the same order, taken once after loading; hasItemChanged
     * finds a backup by matching key.
     */
    private ArrayList<ShenpiCustomItemContent> originalItems = new ArrayList<>(); //审批人编辑项原始值列表
    /**
     * onClick reads this list by position: index 0 is the leader, handler or department picker,
     * and index 1 is the receiver picker that only action type 12 adds.
     */
    private ArrayList<ShenpiCustomItemContent> extraItems = new ArrayList<>();//承办人，领导，接收部门等项列表

    private LinearLayout contentRoot;
    private ScrollView scrollView;
    private LinearLayout buttonRoot;
    /**
     * Created only in renderForm, so handleTouch and onActivityResult need the view to have been
     * created first.
     */
    private ShenpiItemViewBuilder formRenderer;


    /**
     * List order is btn_1, btn_2, btn_3, and updateActionButtons maps the action at index i to the
     * button at index i.
     */
    private ArrayList<Button> actionButtons = new ArrayList<>();
    private EditText inputEdit;
    private LinearLayout inputRoot;

    @Override
    public void setData(Object data) {

    }

    @Override
    public void bindData(Activity activity, Object data, int position) {
        this.flowActivity = (CustomFlowEditActivity) activity;
        this.appModule = (ExcelAppModuleContent) data;
        // If the argument is missing, actionType is null and buildExtraItems then throws on
        // equals.
        this.actionType = getArguments().getString("INTENT_EXCEL_ACTION");
        loadApproverItems();
        buildExtraItems();
    }

    @Override
    public void onChartReady() {

    }

    @Override
    public void refreshData(boolean isNext) {

    }


    @Override
    public void handleTouch(MotionEvent event) {
        formRenderer.handleVoiceTouch(event);
    }

    //载入审批人编辑项列表
    private void loadApproverItems(){
        // The app config found here is only passed on to the form renderer.
        appConfig = AppSettings.getIflowAppById(appModule.getApp_id());
        if(appModule.getUser_list() != null) {
            for(ExcelAppModuleContent.ExcelAppApproverItem item : appModule.getUser_list()){
                if(null != item) {
                    //审批人列表项
                    if(item.getExcel_user_type().equals("2") || item.getExcel_user_type().equals("3")) {
                        boolean canEdit = appModule.checkCustomeFlowUpdateApproverEditable(item);
                        if(canEdit) {
                            ShenpiCustomItemContent shenpiCustomItemContent = item.buildApproverItem(canEdit);
                            approverItems.add(shenpiCustomItemContent);
                        }
                    }
                    if(item.getExcel_content_list() != null) {
                        // needCheck becomes false only when this row is the current position and
                        // the current user is one of its approvers. Every non-array item is then
                        // editable; otherwise each item's isEditable for the current position
                        // decides.
                        boolean needCheck = true;
                        if(appModule.getCurr_pos().equals(item.getExcel_key())){//当前审批人，可以编辑所有项
                            needCheck = !item.isCurApprover(CustomFlowEditActivity.currentUser.getId());//自己是审批人
                        }
                        for (ShenpiCustomItemContent shenpiCustomItemContent : item.getExcel_content_list()) {
                            // Array-type items are skipped here, so they never enter approverItems
                            // or the backups.
                            if(ShenpiItemViewBuilder.isArrayType(shenpiCustomItemContent))//子项
                                continue;
                            boolean canEdit = !needCheck || shenpiCustomItemContent.isEditable(appModule.getCurr_pos());
                            if(canEdit) {
                                approverItems.add(shenpiCustomItemContent);
                                // The can_edit flag is set on the shared item object, and
                                // validateRequired and submitWithFiles filter on it.
                                shenpiCustomItemContent.setCan_edit(canEdit);
                            }
                        }
                    }
                }

            }
        }
        //备份一份原始值
        for(ShenpiCustomItemContent approverItem : approverItems){
            // Deep copies keep the backups unchanged while the renderer edits the live items.
            originalItems.add((ShenpiCustomItemContent) approverItem.deepCopy());
        }
    }

    //构造承办人，领导，接收部门等项列表
    private void buildExtraItems(){
        // Types 8 and 9 add one user picker at index 0. Type 12 adds a department picker at 0 and
        // a user picker at 1. Any other type adds none, and onClick would then fail on index 0 for
        // tags 8, 9 or 12.
        if(actionType.equals("8") || actionType.equals("9")) {
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setCan_edit(true);
            item.setValue(new ShenpiCustomValueContent());
            if(actionType.equals("9")){
                item.setName("选择领导");
                item.setHint("请选择领导");
                ExcelAppModuleContent.ApproverReferenceContent ref = appModule.findCurBlock().getActionLogic("9");
                // When the current block defines no logic for the action, a default reference is
                // built with select_num "1" and a fixed logic string.
                if(null == ref) {
                    ref = new ExcelAppModuleContent.ApproverReferenceContent();
                    ref.setSelect_num("1");
                    ref.setLogic("uids.from.uids_opts");
                }
                item.setValue_ref4logic(ref);
                item.getValue().setType("24");
            }else if(actionType.equals("8")){
                item.setName("选择承办人");
                item.setHint("请选择承办人");
                ExcelAppModuleContent.ApproverReferenceContent ref = appModule.findCurBlock().getActionLogic("8");
                if(null == ref) {
                    ref = new ExcelAppModuleContent.ApproverReferenceContent();
                    ref.setSelect_num("1");
                    ref.setLogic("uids.from.uids_opts");
                }
                item.setValue_ref4logic(ref);
                item.getValue().setType("24");
            }
            // The single picker gets is_option "0", while both type-12 items get "1"; onClick
            // checks these pickers itself, because validateRequired is only run on approverItems.
            item.setIs_option("0");
            item.setKey("");
            extraItems.add(item);
        }else if(actionType.equals("12")){
            //选择接收部门
            ShenpiCustomItemContent item = new ShenpiCustomItemContent();
            item.setCan_edit(true);
            item.setName("接收部门");
            item.setHint("请选择要送达部门");
            item.setIs_option("1");
            item.setKey("");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("25");
            extraItems.add(item);
            //选择接收人
            item = new ShenpiCustomItemContent();
            item.setCan_edit(true);
            item.setName("接收人");
            item.setHint("请选择接收人(接收人和接收部门不能同时为空)");
            item.setIs_option("1");
            item.setKey("");
            item.setValue(new ShenpiCustomValueContent());
            item.getValue().setType("24");
            extraItems.add(item);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View fragmentView = inflater.inflate(R.layout.fragment_custom_flow_edit_common,
                container, false);
        bindViews(fragmentView);
        // Rendering needs the views bound just above.
        this.renderForm();
        return fragmentView;
    }
    private void bindViews(View view) {
        contentRoot = (LinearLayout)view.findViewById(R.id.content_root);
        scrollView = (ScrollView)view.findViewById(R.id.scroll);
        // The order of adding the buttons fixes which button shows which action.
        actionButtons.add((Button)view.findViewById(R.id.btn_1));
        actionButtons.add((Button)view.findViewById(R.id.btn_2));
        actionButtons.add((Button)view.findViewById(R.id.btn_3));
        for (Button btn : actionButtons){
            btn.setOnClickListener(this);
        }
        buttonRoot = (LinearLayout)view.findViewById(R.id.btn_root);
        inputEdit = (EditText)view.findViewById(R.id.edit);
        inputRoot = (LinearLayout)view.findViewById(R.id.edit_root);
    }

    //编辑样式绘制
    public void renderForm(){
        // Clearing first keeps a repeat render from duplicating rows. Approver items come before
        // extra items, and submitWithFiles later casts each child's tag back to its item.
        contentRoot.removeAllViews();
        ArrayList<ShenpiCustomItemContent> allItems = new ArrayList<>();
        allItems.addAll(approverItems);
        allItems.addAll(extraItems);
        formRenderer = new ShenpiItemViewBuilder(flowActivity, appConfig, allItems, flowActivity.presenter, contentRoot, scrollView);
        formRenderer.renderItems();
        updateActionButtons();
    }


    public void updateActionButtons(){
        // The block for the current position must exist, or the next call throws.
        ExcelAppModuleContent.ExcelAppApproverItem blockItem = appModule.findBlockById(appModule.getCurr_pos());
        ArrayList<String> actions = blockItem.getShowShenpiActionWithOperation(actionType);
        // Only the first three actions get buttons; the tag set here is what onClick reads.
        for(int idx = 0; idx < actions.size() && idx < 3; idx++){
            String action = actions.get(idx);
            actionButtons.get(idx).setVisibility(View.VISIBLE);
            actionButtons.get(idx).setTag(action);
            actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_blue);
            if(action.equals("1")){
                // Action 1 reads "approve" when the block also offers action 2 (reject). Otherwise
                // it reads "instruct", with two purchase-flow positions relabelled.
                if(blockItem.containAction("2")){
                    actionButtons.get(idx).setText("通过");
                }else{
                    actionButtons.get(idx).setText("批示");
                    if(appModule.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")){
                        if(appModule.getCurr_pos().equals("block_cgz")){
                            actionButtons.get(idx).setText("确认下单");
                        }else if(appModule.getCurr_pos().equals("block_apcg")){
                            actionButtons.get(idx).setText("确定");
                        }
                    }
                }
            }else if(action.equals("2")){
                actionButtons.get(idx).setText("驳回");
                actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_red);
            }else if(action.equals("6")){
                actionButtons.get(idx).setText("提交");
                // Action 6 hides the message input area.
                inputRoot.setVisibility(View.GONE);
            }else if(action.equals("7")){
                actionButtons.get(idx).setText("确认发布");
            }else if(action.equals("9")){
                actionButtons.get(idx).setText("转领导批示");
                actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_orange);
            }else if(action.equals("10")){
                actionButtons.get(idx).setText("归档");
                actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_red);
            }else if(action.equals("8")){
                actionButtons.get(idx).setText("转承办人");
                actionButtons.get(idx).setBackgroundResource(R.drawable.btn_round_orange);
            }else if(action.equals("12")){
                actionButtons.get(idx).setText("转发文");
            }else if(action.equals("4")){
                actionButtons.get(idx).setText("确定");
            }else {
                actionButtons.get(idx).setText("请处理");
            }
        }
        //隐藏无action的按钮
        for(int idx = actions.size(); idx < 3; idx++){
            actionButtons.get(idx).setVisibility(View.GONE);
        }
        // The weight sum follows the action count.
        buttonRoot.setWeightSum(actions.size());
    }

    //按钮点击事件，根据action tag 处理
    @Override
    public void onClick(View v) {
        // Only visible buttons, which have a tag from updateActionButtons, can be clicked, so the
        // tag is a non-null action code here.
        String tag = (String)v.getTag();
        String message = inputEdit.getText().toString().trim();
        // Actions 1, 2 and 4 go straight to the action request when nothing is editable; otherwise
        // changed fields are saved first, with the action sent after.
        if(tag.equals("1") || tag.equals("2")
                || tag.equals("4")){
            if(approverItems.isEmpty()) {
                submitForm(tag, message, "", "");
            }else{
                submitWithFiles(tag, message, "", "", true);
            }
        } else if((tag.equals("8") || tag.equals("9"))){ //转承办人、领导批示
            // The picker at index 0 needs at least one selection; otherwise a toast is shown and
            // nothing is sent.
            if(extraItems.get(0).getValue().getValues() == null || extraItems.get(0).getValue().getValues().isEmpty()) {
                if(tag.equals("9")){
                    CommonUtils.showToast("请选择领导", 10);
                }else if(tag.equals("8")){
                    CommonUtils.showToast("请选择承办人", 10);
                }
                return;
            }
            ArrayList<String> zhubanIds = extraItems.get(0).getValue().getValues();
            if(approverItems.isEmpty()) {
                // The selected ids are sent as a JSON array string, e.g. ids u1 and u2 become
                // ["u1","u2"].
                submitForm(tag, message, JSON.toJSONString(zhubanIds), "");
            }else{
                submitWithFiles(tag, message, JSON.toJSONString(zhubanIds), "", true);
            }
        } else if(tag.equals("12")){
            // Passes when either the department picker or the user picker has at least one value.
            if((extraItems.get(0).getValue().getValues() != null && !extraItems.get(0).getValue().getValues().isEmpty())
                    || (extraItems.get(1).getValue().getValues() != null && !extraItems.get(1).getValue().getValues().isEmpty())){

                ArrayList<String> deptids = extraItems.get(0).getValue().getValues();
                ArrayList<String> ids = extraItems.get(1).getValue().getValues();
                // A null list becomes an empty string. The user-picker ids go in the zhuban
                // argument and the department ids in the leader argument.
                String jsonIds = (deptids == null) ? "" : JSON.toJSONString(deptids);
                String jsonDeptIds = (ids == null) ? "" : JSON.toJSONString(ids);
                if(approverItems.isEmpty()) {
                    submitForm(tag, message,  jsonDeptIds, jsonIds);
                }else{
                    submitWithFiles(tag, message, jsonDeptIds, jsonIds, true);
                }
            } else{
                CommonUtils.showToast("请填写接收部门和接收人中至少一项", 10);
            }
        } else if(tag.equals("7") || tag.equals("10")) {
            submitForm(tag, message, "", "");
        }else if(tag.equals("6")){//提交编辑
            // Action 6 saves field edits only; withAction false makes submitUpdate finish instead
            // of sending an action.
            submitWithFiles(tag, message, "", "", false);
        }
    }

    private void submitForm(final String action, final String message, final String zhuban, String leader){
        // The request carries the module id, current position, action code, trimmed message and
        // the two id strings.
        SixArgRequest req = new SixArgRequest(appModule.getId(), appModule.getCurr_pos(), action, message, zhuban,leader);
        req.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent resp) {
                flowActivity.dismissProgress();
                ExcelDetailContent rspContent = (ExcelDetailContent)resp;
                // On a failed response only the progress is dismissed, and the screen stays open.
                if(CommonUtils.checkResponseSuccess(rspContent, flowActivity, false)){
                    CommonUtils.showToast("处理成功", 10);
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_EXCEL_APP_CONTENT", rspContent.getData());
                    // Result code 63 hands the updated module data back to the caller before the
                    // activity closes.
                    flowActivity.setResult(63, intent);
                    flowActivity.finish();
                }
            }

            @Override
            public void onStart() {
                flowActivity.showSubmitProgress();
            }
        });
        req.execute2();
    }


    //判断当前数据是否有修改
    public boolean hasItemChanged(ShenpiCustomItemContent item){
        // Returns the result of CustomItemViewBuilder.isSameValue for the first backup with the
        // same key, or false when no backup shares the key. A backup with a null key would throw
        // here.
        boolean hasChanged = false;
        for(ShenpiCustomItemContent o : originalItems) {
            if (o.getKey().equals(item.getKey())) {
                hasChanged = CustomItemViewBuilder.isSameValue(item, o);
                break;
            }
        }
        return hasChanged;
    }



    //验证必填项
    private boolean validateRequired(ArrayList<ShenpiCustomItemContent> items){
        // An editable item with is_option "1" must have a value. If it is empty, it only fails
        // when every item in its mutual-exclusion group is empty too.
        for(ShenpiCustomItemContent item : items){
            if(item.isCan_edit() && item.getIs_option().equals("1")){
                boolean ret = CustomItemViewBuilder.hasValue(item);
                if(!ret){//val为空,须检查互斥项
                    // A null result means no group, so an empty required item with no group does
                    // not fail this check.
                    ArrayList<String> mutexIds = appModule.findMuxtexBySubItemId(item.getKey());
                    if(mutexIds != null){
                        ArrayList<ShenpiCustomItemContent> mutexItems = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++){
                            if(mutexIds.contains(items.get(i).getKey())){
                                mutexItems.add(items.get(i));
                                // Stops scanning once every key of the group has been matched.
                                if(mutexItems.size() == mutexIds.size())
                                    break;
                            }
                        }
                        if(!mutexItems.isEmpty()){
                            int packedCount = 0;//无值的个数
                            StringBuilder builder = new StringBuilder();
                            // Counts empty group members until the first one with a value. For
                            // example, in a group of three whose second item has a value, the
                            // count stops at 1, which is not 3, so validation passes.
                            for(ShenpiCustomItemContent it : mutexItems){
                                boolean notEmptyValue = CustomItemViewBuilder.hasValue(it);
                                if(notEmptyValue){
                                    break;
                                }else{
                                    packedCount++;
                                    builder.append(it.getName());
                                    builder.append(",");
                                }
                            }
                            if(mutexItems.size() == packedCount){//都没有值
                                if(builder.length() > 0){
                                    // Drops the trailing comma, so "A,B," becomes "A,B" in the
                                    // toast.
                                    builder.replace(builder.length()-1, builder.length(), "");
                                }
                                CommonUtils.showToast("请填写" + builder.toString() + "中至少一项", 10);
                                return false;
                            }
                        }

                    }
                }
            }
        }

        return true;
    }

    private void submitWithFiles(final String action, final String message, final String zhuban, final String leader,
                                 final boolean withAction){
        final ArrayList<ShenpiCustomItemContent> valueItems = new ArrayList<>();
        final ArrayList<FileItemContent> uploads = new ArrayList<>();
        for(int i = 0; i < contentRoot.getChildCount(); i++){
            View child = contentRoot.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent)child.getTag();
            // Only editable or logic-default rows are considered. The first row that fails
            // validateItem aborts the whole submit with no request sent.
            if(item.isCan_edit() || item.isLogicDefaultValue()){
                if(CustomItemViewBuilder.validateItem(item)){
                    if(hasItemChanged(item)) {
                        valueItems.add(item);
                        // Attachment files of a changed item are queued for upload. For an array
                        // item, every sub-row's child views are walked and their attachment files
                        // are queued as well.
                        if(ShenpiItemViewBuilder.isAttachmentType(item) && item.getValue().getFiles() != null){
                            uploads.addAll(item.getValue().getFiles());
                        }else if(ShenpiItemViewBuilder.isArrayType(item)){
                            LinearLayout subRoot = (LinearLayout)child.findViewById(R.id.setting_array_root);
                            for(int row = 0; row < subRoot.getChildCount(); row++){
                                LinearLayout rowRoot = (LinearLayout)subRoot.getChildAt(row).findViewById(R.id.setting_array_child_root);
                                for (int idx = 0; idx < rowRoot.getChildCount(); idx++){
                                    ShenpiCustomItemContent subItem = (ShenpiCustomItemContent)rowRoot.getChildAt(idx).getTag();
                                    if(ShenpiItemViewBuilder.isAttachmentType(subItem) && subItem.getValue().getFiles() != null){
                                        uploads.addAll(subItem.getValue().getFiles());
                                    }
                                }
                            }
                        }
                    }
                }else{
                    return;//验证失败，退出
                }
            }
        }
        // With no changed items and an action to send, the update step is skipped. With withAction
        // false, an update is still sent even when the list is empty.
        if(valueItems.isEmpty() && withAction){//只做提交动作
            submitForm(action, message, zhuban, leader);
        }else{
            // Required fields are checked only on this path, after the changes have been
            // collected.
            if(!validateRequired(approverItems)){//全部非只读数据需验证必填项
                return;//验证失败，退出
            }
            //提交更新数据前先上传文件
            if(!uploads.isEmpty()){
                // Files upload before the field update. A failed upload dismisses the progress and
                // sends nothing, so the user can press the button again.
                FileUploader uploader = new FileUploader(uploads, new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                        flowActivity.showSubmitProgress();
                    }

                    @Override
                    public void onUploadSuccess(ArrayList<FileItemContent> files) {
                        submitUpdate(valueItems, action, message, zhuban, leader, withAction);
                    }

                    @Override
                    public void onUploadFailed() {
                        flowActivity.dismissProgress();
                        CommonUtils.showToast("附件上传失败，请重试", 10);
                    }
                });
                uploader.start();
            }else{
                submitUpdate(valueItems, action, message, zhuban, leader, withAction);
            }
        }
    }

    private void submitUpdate(final ArrayList<ShenpiCustomItemContent> items,final String action,final String message,
                              final String zhuban, final String leader, final boolean withAction){
        // Groups the updates by block key, so each block gets one ExcelUpdateContent however many
        // of its items changed.
        HashMap<String, ExcelUpdateContent> excelReq = new HashMap<>();
        for (ShenpiCustomItemContent item : items){
            // Items with check hint "2" or "3" carry approver lists. Their block is found by the
            // item's own key, and its user ids are replaced, so a later item for the same block
            // overwrites an earlier one.
            if(item.getCheck_hint() != null && (item.getCheck_hint().equals("2") ||
                    item.getCheck_hint().equals("3")))
            {//特殊项 审批人列表
                ExcelAppModuleContent.ExcelAppApproverItem approver = appModule.findBlockById(item.getKey());
                ExcelUpdateContent updateContent;
                if(excelReq.containsKey(approver.getExcel_key())){
                    updateContent = excelReq.get(approver.getExcel_key());
                }else{
                    updateContent = new ExcelUpdateContent();
                    updateContent.setExcel_key(approver.getExcel_key());
                    excelReq.put(updateContent.getExcel_key(), updateContent);
                }
                updateContent.getExcel_user_ids().clear();
                updateContent.getExcel_user_ids().addAll(item.getValue().getValues());
            }else {
                // Other items are matched to their block by sub-item key and appended as key/value
                // pairs; the block must be found, or the next line throws.
                ExcelAppModuleContent.ExcelAppApproverItem approver = appModule.findBlockBySubItemId(item.getKey());
                ExcelUpdateContent updateContent;
                if (excelReq.containsKey(approver.getExcel_key())) {
                    updateContent = excelReq.get(approver.getExcel_key());
                } else {
                    updateContent = new ExcelUpdateContent();
                    updateContent.setExcel_key(approver.getExcel_key());
                    excelReq.put(updateContent.getExcel_key(), updateContent);

                }
                if (null == updateContent.getExcel_content_list()) {
                    updateContent.setExcel_content_list(new ArrayList<ExcelUpdateContent.ExcelUpateValueContent>());
                }
                ExcelUpdateContent.ExcelUpateValueContent contentVal = new ExcelUpdateContent.ExcelUpateValueContent();
                contentVal.setKey(item.getKey());
                contentVal.setValue(item.getValue());
                updateContent.getExcel_content_list().add(contentVal);
            }
        }
        // A null key goes with withAction; otherwise the current position is sent.
        String key = null;
        if(!withAction) {
            key = appModule.getCurr_pos();//不执行提交操作
        }

        ArrayList<ExcelUpdateContent> updates = new ArrayList<>();
        // HashMap iteration order is unspecified, so the block order in the request is not fixed.
        for(Map.Entry<String, ExcelUpdateContent> tmp : excelReq.entrySet()){
            updates.add(tmp.getValue());
        }

        ExcelUpdateRequest excelRequest = new ExcelUpdateRequest(appModule.getId(), updates, key);

        excelRequest.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent resp) {
                flowActivity.dismissProgress();
                if(CommonUtils.checkResponseSuccess(resp, flowActivity, false)){
                    ExcelDetailContent excelDetailContent = (ExcelDetailContent)resp;
                    // When an action is pending, it is sent only after the update succeeds, so a
                    // failed update never triggers the action.
                    if(withAction) {
                        submitForm(action, message, zhuban, leader);
                    }else{
                        CommonUtils.showToast("处理成功", 10);
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_EXCEL_APP_CONTENT", excelDetailContent.getData());
                        flowActivity.setResult(63, intent);
                        flowActivity.finish();
                    }
                }else{
                    CommonUtils.showToast("处理失败", 10);
                }
            }

            @Override
            public void onStart() {
                flowActivity.showSubmitProgress();
            }
        });
        excelRequest.execute2();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the renderer, which must already exist, so it needs
        // onCreateView to have run.
        formRenderer.onActivityResult(requestCode, resultCode, data);
    }
}
