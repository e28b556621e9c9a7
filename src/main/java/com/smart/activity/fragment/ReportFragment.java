/*
 * Fills a report detail screen from an ExcelAppModuleContent. setData stores the content and
 * gathers the first approver's items. If the content is non-null, fillDetails writes the title,
 * the creation line, the "item_2" text and the "item_3" attachments, then builds the progress row
 * and the approval panel. onCreateView must bind the views before setData passes non-null content,
 * because fillDetails writes into them. A voice attachment gets a player row on its first tap;
 * bindState draws that row's state, and playback goes through the host activity's presenter.
 * handleTouch, refreshData and onChartReady have empty bodies.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.CustomFlowDetailActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.ApprovalPanel;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.FileIntentHelper;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.ImagePreviewDialog;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Shows one report (a custom flow of the report type): title, creation line, detail text,
 * attachment list, current progress step and the approval panel. Content arrives through
 * setData; views are bound in onCreateView.
 */
public class ReportFragment extends ScrollableAppraiseFragment {
    /**
     * Set by bindData, and needed for file taps, inflating attachment rows, the preview dialog and
     * the approval panel.
     */
    private CustomFlowDetailActivity activity;
    private TextView titleView;
    private TextView timeView;
    private TextView detailView;
    private LinearLayout filesLayout;
    private LayoutInflater inflater;
    private ExcelAppModuleContent content = null;
    private ArrayList<ShenpiCustomItemContent> items = new ArrayList<>();
    /**
     * URLs of "pic" attachments in list order, handed to the preview dialog. A tapped picture's
     * index is found by its URL. The list is cleared on each fill.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private LinearLayout progressLayout;
    private LinearLayout operateLayout;
    /**
     * Created on the first fill and reused; only its binding changes on later fills.
     */
    private ApprovalPanel approvalPanel;

    @Override
    public void handleTouch(MotionEvent e) {
    }

    @Override
    public void bindData(Activity activity, Object data, int flag) {
        // Any host other than CustomFlowDetailActivity makes this cast throw ClassCastException.
        this.activity = (CustomFlowDetailActivity) activity;

    }

    @Override
    public void refreshData(boolean attachments) {
    }


    @Override
    public void setData(Object data) {
        // Null content is accepted: the items are cleared and nothing is drawn.
        this.content = (ExcelAppModuleContent) data;
        this.collectItems();
        if (this.content != null) {
            fillDetails();
        }
    }

    @Override
    public void onChartReady() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.report_detail_custon_fragment, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.custom_flow_title);
        timeView = (TextView) view.findViewById(R.id.custom_flow_time);
        detailView = (TextView) view.findViewById(R.id.custom_flow_deatail);
        filesLayout = (LinearLayout) view.findViewById(R.id.custom_flow_file_name_layout);
        progressLayout = (LinearLayout) view.findViewById(R.id.custom_flow_progress_layout);
        operateLayout = (LinearLayout) view.findViewById(R.id.operate_root) ;

    }

    /**
     * Shows one row for the block whose id equals getCurr_pos(), and nothing if no such block
     * exists. The layout is cleared first so repeated fills don't stack rows.
     */
    private void buildProgress() {
        progressLayout.removeAllViews();
        ExcelAppModuleContent.ExcelAppApproverItem excelAppApproverItem = content.findBlockById(content.getCurr_pos());
        if(excelAppApproverItem != null) {
            View root = inflater.inflate(R.layout.listarray_config_application_normal_item, null);
            ApplicationCustomerSettingItemView applicationCustomerSettingItemView = (ApplicationCustomerSettingItemView) root.findViewById(R.id.application_item);
            ImageView imageView = (ImageView) root.findViewById(R.id.application_arrow);
            progressLayout.addView(root);
            imageView.setVisibility(View.GONE);
            applicationCustomerSettingItemView.setData(0,"当前进度","","1");
            // Status "10" shows a fixed label instead of the block's title.
            if(excelAppApproverItem.getStatus().equals("10")){
                applicationCustomerSettingItemView.setTextContent("已归档");
            }else {
                applicationCustomerSettingItemView.setTextContent(excelAppApproverItem.getTitle());
            }
            applicationCustomerSettingItemView.refreshView();
            RelativeLayout settingRoot = (RelativeLayout) root.findViewById(R.id.setting_root);
            imageView.setVisibility(View.VISIBLE);
            // A tap opens the progress list for the whole content, not just the current block.
            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startCustomFlowProgressList(activity, content);
                }
            });
        }
    }

    private void fillDetails() {
        // Both lists are reset, so calling this again rebuilds the attachments rather than
        // appending to them.
        filesLayout.removeAllViews();
        imageUrls.clear();
        if (content.getTitle() != null) {
            titleView.setText(content.getTitle());
        }
        // The creation line is "short date · nickname". The date part is left out when there is no
        // creation time, and a fixed label replaces the nickname when the user can't be found.
        String created="";
        if (content.getCreated() != null) {
            created = CommonUtils.toShortDateTime(content.getCreated()) + " · ";
        }

        GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(content.getUser_id());
        if (groupUser != null) {
            created += groupUser.getNickname();
        } else {
            created += "已删除用户";
        }
        if (created != null) {
            timeView.setText(created);
        }
        // The "item_2" field gives the detail text. If it is missing, the text is cleared.
        ShenpiCustomItemContent shenpiCustomItem = content.getValueInExcelData("item_2", null);
        if (shenpiCustomItem != null)
            detailView.setText(shenpiCustomItem.getValue().getValue());
        else
            detailView.setText("");
        // One preview dialog per fill, shared by every picture tap in this fill.
        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog(activity);
        // With no user list, attachments are skipped and control falls through to the progress and
        // panel build at the end. Every non-null content therefore gets both built.
        if (content.getUser_list() != null) {
            ShenpiCustomItemContent fileItem = content.getValueInExcelData("item_3", null);
            // without an attachment item only the progress and approval panel are built
            if (fileItem == null || fileItem.getValue() == null) {
                buildProgress();
                buildApprovalPanel();
                return;
            }
            if (fileItem.getValue().getFiles() != null && !fileItem.getValue().getFiles().isEmpty()) {
                // Each file gets a name row, appended in order. Picture URLs are collected in this
                // loop, so imageUrls is complete before any tap.
                for (final FileItemContent file : fileItem.getValue().getFiles()) {
                    View custom_flow_file_name_layout = activity.getLayoutInflater().inflate(R.layout.custom_flow_file_name_tv, null);
                    TextView file_name = (TextView) custom_flow_file_name_layout.findViewById(R.id.custom_flow_file_name);
                    if (file.getFile_name() != null){
                        file_name.setText(file.getFile_name());
                    }
                    if(file.getShowType().equals("pic")){
                        if(file.getFile_url() != null)
                            imageUrls.add(file.getFile_url());
                    }
                    file_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are routed by showType. An http "files" URL opens the host's
                            // file menu, and any other "files" URL is opened with an intent if one
                            // can be created. An http "pic" URL opens the preview at its index;
                            // indexOf finds the first match, so duplicate URLs open at their first
                            // position. "voice" builds the player row.
                            if (file.getFile_url() != null) {
                                if(file.getShowType().equals("files")){
                                    if (CommonUtils.isHttpUrl(file.getFile_url())){
                                        activity.showFileMenu(file.getFile_url(),file.getFile_name(),file.getFile_id());
                                    }else {
                                        Intent intent = FileIntentHelper.createOpenIntent(file.getFile_url());
                                        if (intent != null){
                                            activity.startActivity(intent);
                                        }
                                    }
                                } else if(file.getShowType().equals("pic")){
                                    if (CommonUtils.isHttpUrl(file.getFile_url())){
                                        imagePreviewDialog.showUrls(imageUrls,imageUrls.indexOf(file.getFile_url()));
                                    }
                                }else if(file.getShowType().equals("voice")){
                                    // The voice item is built once, on the first tap, under the file name row.
                                    if (custom_flow_file_name_layout.getTag() != null) {
                                        return;
                                    }
                                    // The holder starts in state 0 (stopped). It is tagged on the
                                    // player view, where voiceClickListener reads it, and on the
                                    // name row, where it guards against a second build.
                                    AttachmentListController.ViewHolder holder = new AttachmentListController.ViewHolder();
                                    View attach = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
                                    holder.view = attach;
                                    holder.icon = (ImageView) attach.findViewById(R.id.attachment_voice_icon);
                                    holder.playingIcon = (ImageView) attach.findViewById(R.id.attachment_voice_playing_icon);
                                    holder.loadingIcon = (ProgressBar) attach.findViewById(R.id.attachment_voice_loading);
                                    holder.path = file.getFile_url();
                                    holder.state = 0;
                                    attach.setTag(holder);
                                    custom_flow_file_name_layout.setTag(holder);
                                    bindState(holder);
                                    // The index is looked up at tap time, so the player lands
                                    // right under its own name row even after other voice rows
                                    // were inserted above.
                                    filesLayout.addView(attach, filesLayout.indexOfChild(custom_flow_file_name_layout) + 1);
                                }
                            }
                        }
                    });
                    filesLayout.addView(custom_flow_file_name_layout);
                }
            }
        }

        buildProgress();
        buildApprovalPanel();
    }

    private void buildApprovalPanel() {
        // The operate layout is emptied before the panel binds again.
        operateLayout.removeAllViews();
        if(approvalPanel == null){
            approvalPanel = new ApprovalPanel(activity,operateLayout, CommonUtils.dpToPx(10.0F));
        }
        approvalPanel.bind(content);
    }

    // state 1: loading, 2: playing, otherwise stopped
    private void bindState(AttachmentListController.ViewHolder holder) {
        // In loading and playing states the click listener is removed, so a tap can't start
        // playback twice. Only a stopped holder routes taps to voiceClickListener.
        if (holder.state == 1) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.INVISIBLE);
            holder.loadingIcon.setVisibility(View.VISIBLE);
            holder.view.setOnClickListener(null);
        } else {
            if (holder.state == 2) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.loadingIcon.setVisibility(View.INVISIBLE);
                holder.view.setOnClickListener(null);
                // The playing icon's drawable must be an AnimationDrawable. It is started only if
                // not running, and stopped only if running.
                AnimationDrawable anim = (AnimationDrawable) holder.playingIcon.getDrawable();
                if (!anim.isRunning()) {
                    anim.start();
                }
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.playingIcon.setVisibility(View.INVISIBLE);
                holder.loadingIcon.setVisibility(View.INVISIBLE);
                holder.view.setOnClickListener(voiceClickListener);
                AnimationDrawable anim = (AnimationDrawable) holder.playingIcon.getDrawable();
                if (anim.isRunning()) {
                    anim.stop();
                }
            }
        }
    }

    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder comes from the tag set when the player row was built, and is passed on
            // with the path so the presenter can act on that row.
            AttachmentListController.ViewHolder holder = (AttachmentListController.ViewHolder) v.getTag();
            activity.presenter.downloadAndPlay(holder.path, holder);
        }
    };

    // only the first non-null approver item is collected
    private void collectItems() {
        // Cleared first, so a null content or a null user list leaves items empty.
        items.clear();
        if (content != null && content.getUser_list() != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem appApproverItem : content.getUser_list()) {
                if (appApproverItem == null) {
                    continue;
                } else {
                    if (appApproverItem.getExcel_content_list() != null) {
                        for (ShenpiCustomItemContent item : appApproverItem.getExcel_content_list()) {
                            items.add(item);
                        }
                    }
                    // The loop stops at the first non-null approver even when its content list is
                    // null, in which case items stays empty and later approvers are not consulted.
                    break;
                }
            }
        }
    }
}
