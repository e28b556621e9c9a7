/*
 * Second screen of the append flow: shows the module received from the intent as approver fields
 * and creates the flow. onCreate wires the title bar and button, builds one approver field per
 * block, renders them with FlowApproverLayout, then feeds each field of the first initiator block
 * to that layout so group-manager approvers reflect choices made on the previous screen.
 * Submitting gathers attachments from the block at index 0, including table rows, validates
 * approver fields, uploads files if any, writes chosen users back into their blocks and posts the
 * full user list.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.FlowApproverLayout;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.request.ApproverListRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

/**
 * 自定义流程的审批人配置页。
 *
 * 展示各审批块生成的审批人字段，提交前上传发起人块中的附件，再创建流程。
 */
public class CreateCustomPurchaseFlowActivity extends GroupsBaseActivity {
    private LinearLayout titleBarLeftButton;
    private TextView titleBarLeftText;
    private Button nextButton;
    private LinearLayout approverRoot;
    private FlowApproverLayout purchaseController;
    private ArrayList<ShenpiCustomItemContent> ownerItems = new ArrayList<ShenpiCustomItemContent>();
    private ArrayList<ShenpiCustomItemContent> approverItems = new ArrayList<ShenpiCustomItemContent>();
    private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
    private String flowAppId = "";
    private ExcelAppModuleContent appModule = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_purchase_activity);

        flowAppId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        appModule = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        appConfig = AppSettings.getIflowAppById(flowAppId);

        // Order matters: views first, then the approver fields, then the layout that renders them,
        // and last the prefill, which needs purchaseController.
        restoreConnection();
        loadApproverItems();
        initController();
        prefillOwnerFields();
    }

    /**
     * Only finds views and sets listeners, taking the flow name from appConfig for the title and
     * the button label.
     */
    private void restoreConnection() {
        approverRoot = (LinearLayout)findViewById(R.id.approver_root);
        titleBarLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText(appConfig.getName());

        nextButton = (Button)findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        nextButton.setText("确认" + appConfig.getName());
    }

    /**
     * 根据模块中的审批块构建审批人字段，发起人块的审批项不可编辑。
     */
    private void loadApproverItems(){
        // Cleared first so that building again does not duplicate rows.
        approverItems.clear();
        // Without a module in the intent, a deep copy of the configured one is used so the config
        // itself is never edited.
        if(appModule == null){
            appModule = (ExcelAppModuleContent)appConfig.getExcel_app().deepCopy();
        }

        ExcelAppModuleContent.ExcelAppApproverItem approver;
        ShenpiCustomItemContent shenpiItem;
        if(appModule.getUser_list() != null && !appModule.getUser_list().isEmpty())
        {
            for(int index = 0; index < appModule.getUser_list().size(); index++){
                approver = appModule.getUser_list().get(index);
                if(approver == null)
                    continue;
                // Blocks of type "1" get a read-only row; the rest follow the module's editability
                // rule.
                if(approver.getExcel_user_type().equals("1")){
                    shenpiItem = approver.buildApproverItem(false);
                    approverItems.add(shenpiItem);
                }else{
                    shenpiItem = approver.buildApproverItem(appModule.checkCustomeFlowCreateApproverEditable(approver));
                    approverItems.add(shenpiItem);
                }
            }
        }
    }

    private void initController(){
        purchaseController = new FlowApproverLayout(this, appConfig, appModule, approverItems, approverRoot);
        purchaseController.renderItems();
    }

    /**
     * Pushes the fields already filled on the previous screen to the layout so dependent approvers
     * are resolved on entry.
     */
    private void prefillOwnerFields() {
        //把第一个发起人块中已填写的字段同步给审批人区域
        if (appModule.getUser_list() != null && !appModule.getUser_list().isEmpty()) {
            for (ExcelAppModuleContent.ExcelAppApproverItem approver : appModule.getUser_list()) {
                if (approver == null)
                    continue;
                if (approver.getExcel_user_type().equals("1")) {
                    if (approver.getExcel_content_list() != null) {
                        for (ShenpiCustomItemContent value : approver.getExcel_content_list()) {
                            purchaseController.updateGroupManagerApprovers(value);
                        }
                    }

                    // Only the first block of type "1" is used.
                    break;
                }
            }
        }
    }

    @Override
    public void onUserChanged(boolean isManualChanged) {}

    /**
     * 提交：收集发起人块中（包括表格内）的附件，校验审批人字段；
     * 有附件时先上传，成功后再创建流程。
     */
    private void submit(){
        final ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
        // Attachments are read from the block at index 0 of the user list, whatever its type.
        ExcelAppModuleContent.ExcelAppApproverItem approverItem = appModule.getUser_list().get(0);
        //待上传的附件
        ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
        ShenpiCustomItemContent shenpiItem;
        for(int index = 0; index < approverItem.getExcel_content_list().size(); index++)
        {
            shenpiItem = approverItem.getExcel_content_list().get(index);
            if(CustomItemViewBuilder.isAttachmentType(shenpiItem) && shenpiItem.getValue().getFiles() != null)
            {
                fileItems.addAll(shenpiItem.getValue().getFiles());
            }else if(CustomItemViewBuilder.isTableType(shenpiItem) && shenpiItem.getValue().getTable() != null) {
                //找表格里面的附件
                for(int index2 = 0; index2 < shenpiItem.getValue().getTable().size(); index2++)
                {
                    if(shenpiItem.getValue().getTable().get(index2).getExcel_content_list() != null)
                    {
                        for(int index3 = 0; index3 < shenpiItem.getValue().getTable().get(index2).getExcel_content_list().size(); index3++)
                        {
                            ShenpiCustomItemContent cellItem = shenpiItem.getValue().getTable().get(index2).getExcel_content_list().get(index3);
                            if(CustomItemViewBuilder.isAttachmentType(cellItem) && cellItem.getValue().getFiles() != null){
                                fileItems.addAll(cellItem.getValue().getFiles());
                            }
                        }
                    }
                }
            }
        }

        for(int index = 0; index  < approverItems.size(); index++)
        {
            shenpiItem = approverItems.get(index);
            // Editable fields and those whose save value is "5" must pass validateItem; the first
            // failure aborts the submit.
            if(shenpiItem.isCan_edit() || shenpiItem.getSave().equals("5")) {
                if(!CustomItemViewBuilder.validateItem(shenpiItem))
                    return;

                items.add(shenpiItem);
            }
        }
        // Creation waits for a successful upload; on failure the screen stays open for another
        // try.
        if(!fileItems.isEmpty())
        {
            FileUploader uploader = new FileUploader(fileItems, new FileUploader.UploadListener() {
                @Override
                public void onUploadStart() {
                    showSubmitProgress();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> files) {
                    createFlow(items);
                }

                @Override
                public void onUploadFailed() {
                    dismissProgress();
                    CommonUtils.showToast("附件上传失败，请重试", 10);
                }
            });
            uploader.start();
        }else{
            createFlow(items);
        }
    }

    private void createFlow(final ArrayList<ShenpiCustomItemContent> values) {
        //更新用户
        for(ShenpiCustomItemContent value : values)
        {
            // Unlike the first screen, a chosen user list is written back only when the field is
            // also editable.
            if(value.getCheck_hint() != null && (value.getCheck_hint().equals("2") || value.getCheck_hint().equals("3")) && value.isCan_edit())
            {
                ExcelAppModuleContent.ExcelAppApproverItem approver = appModule.findBlockById(value.getKey());
                if(approver != null) {
                    approver.getExcel_user_ids().clear();
                    approver.getExcel_user_ids().addAll(value.getValue().getValues());
                }
            }
        }
        // The whole user list, including the blocks appended by the previous screen, is posted.
        ApproverListRequest request = new ApproverListRequest(flowAppId, appModule.getUser_list());
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent content) {
                dismissProgress();
                if(CommonUtils.checkResponseSuccess(content, CreateCustomPurchaseFlowActivity.this, false)) {
                    CommonUtils.showToast("创建成功", 10);
                    // Always 63, which also makes the previous screen finish through its
                    // onActivityResult.
                    setResult(63);
                    finish();
                }else {
                    CommonUtils.showToast("创建失败", 10);
                }
            }
        });
        request.execute2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A 63 from a screen opened here closes this one too; the result is then still passed to
        // the layout.
        if(resultCode == 63){
            setResult(63);
            finish();
        }
        if(purchaseController != null){
            purchaseController.onActivityResult(requestCode, resultCode, data);
        }
    }
}
