package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.UserSession;
import com.smart.content.ApplicationContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Vertical list of approvers grouped under per-level headers, with agree, decline and transfer
 * controls on at most one pending row. Needs a GroupsBaseActivity context for inflation and avatar
 * loading.
 */
public class ApproverDetailView extends LinearLayout {
    private Context context;


    private ArrayList<ApplicationContent.ApproverItem> approverItems = new ArrayList<>();

    public interface ApproverOperateListener {

        void onDecline(ApplicationContent.ApproverItem item, String opinion);

        void onTransfer(ApplicationContent.ApproverItem item, String opinion);


        void onAgree(ApplicationContent.ApproverItem item, String opinion);
    }

    private UserProfile currentUser = null;
    private String applicantId = "";
    private String applicationStatus = "";
    private ApproverOperateListener approverOperateListener = null;
    /**
     * Latches once an operate panel has been shown, so later pending rows in the same setData pass
     * keep theirs hidden. setData resets it.
     */
    private boolean actionTaken = false;

    public ApproverDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApproverDetailView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        if (!isInEditMode()) {
            this.context = context;
            this.setOrientation(VERTICAL);
            currentUser = UserSession.getCurrentUser();
        }
    }

    /**
     * Items are copied, so later changes to the caller's list don't alter the view, and null
     * counts as empty. All rows are rebuilt from scratch on each call.
     */
    public void setData(ArrayList<ApplicationContent.ApproverItem> items, String applicantId, String applicationStatus) {
        approverItems.clear();
        actionTaken = false;
        if (items != null) {
            approverItems.addAll(items);
        }
        this.applicantId = applicantId;
        this.applicationStatus = applicationStatus;
        this.removeAllViews();

        if (approverItems != null && !approverItems.isEmpty()) {
            int level = 0;
            View levelView = null;
            View approverItemView = null;

            for (final ApplicationContent.ApproverItem approverItem : approverItems) {
                // Items must arrive sorted by ascending level. A header is added only when the
                // level rises, and an item with an equal or lower level joins the last header. A
                // missing or unparsable level counts as 1. Levels below 1 leave the first item
                // without a header, because levelView stays null.
                int currentLevel = CommonUtils.parseIntOrDefault(approverItem.getLevel(), 1);
                if (currentLevel > level) {
                    level = currentLevel;
                    levelView = ((Activity) context).getLayoutInflater().inflate(R.layout.listarray_approver_detail_level, null);
                    addView(levelView, -1, -2);
                    TextView levelText = (TextView) levelView.findViewById(R.id.approver_level_text);
                    levelText.setText("第" + CommonUtils.toChineseNumeral(level) + "审批人");
                }
                approverItemView = createItemView(null, approverItem);
                LinearLayout level_root = (LinearLayout) (levelView.findViewById(R.id.approver_root));
                level_root.addView(approverItemView, -1, -2);
            }
        }
    }


    /**
     * Builds or refills one approver row. setData always passes null, so a fresh row is inflated
     * each time.
     */
    private View createItemView(View itemView, final ApplicationContent.ApproverItem approverItem) {

        if (itemView == null) {
            itemView = ((Activity) context).getLayoutInflater().inflate(R.layout.listarray_approver_detail_item, null);
        }

        CircleAvatar approverAvatar = (CircleAvatar) itemView.findViewById(R.id.approver_avatar);
        TextView approverResult = (TextView) itemView.findViewById(R.id.approver_result);
        TextView approverTime = (TextView) itemView.findViewById(R.id.approver_time);
        TextView approverDescribe = (TextView) itemView.findViewById(R.id.approver_describe);

        LinearLayout operateRoot = (LinearLayout) itemView.findViewById(R.id.approver_operate_root);
        final EditText operateEdit = (EditText) itemView.findViewById(R.id.approver_operate_edit);
        ImageView operateAgree = (ImageView) itemView.findViewById(R.id.approver_operate_agree);
        ImageView operateDecline = (ImageView) itemView.findViewById(R.id.approver_operate_decline);
        ImageView operateAuthority = (ImageView) itemView.findViewById(R.id.approver_operate_authority);

        // A user not found keeps the placeholder name, and no avatar is loaded.
        GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(approverItem.getUser_id());
        String nickName;
        if (groupUser != null) {
            ImageLoader.getInstance().displayImage(groupUser.getAvatar(), approverAvatar,DefaultBitmaps.getTransparent(),
                    ((GroupsBaseActivity) context).resourceHolder);
            nickName = groupUser.getNickname();
        } else {
            nickName = "被移除用户";
        }
        // Status "0" is pending. "1", "2" and "3" are finished results, each with its own label
        // and colour. status and desc must be non-null, as must applicantId and applicationStatus
        // for pending rows.
        if (approverItem.getStatus().equals("0")) {
            approverResult.setText(nickName);
            approverResult.setTextColor(0xff333333);
            approverTime.setVisibility(View.GONE);
            approverDescribe.setVisibility(View.GONE);
            // Application status "5" hides the operate panel on every pending row.
            if (applicationStatus.equals("5")) {
                operateRoot.setVisibility(View.GONE);
                approverTime.setVisibility(View.GONE);
            } else if (actionTaken || !applicationStatus.equals("0") || !applicantId.equals(approverItem.getUser_id()) || !currentUser.getId().equals(approverItem.getUser_id())) {
                operateRoot.setVisibility(View.GONE);
                if(applicantId.equals(approverItem.getUser_id())) {
                    approverTime.setVisibility(View.VISIBLE);
                    approverTime.setText("等待处理");
                    approverTime.setTextColor(0xffffbc00);
                } else {
                    approverTime.setVisibility(View.GONE);
                }
            } else {
                actionTaken = true;
                operateRoot.setVisibility(View.VISIBLE);
                approverTime.setVisibility(View.GONE);
            }

            // Listeners are set even on rows whose panel is hidden; a GONE panel takes no clicks.
            operateAgree.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = operateEdit.getText().toString().trim();
                    if (approverOperateListener != null) {
                        approverOperateListener.onAgree(approverItem, text);
                    }
                }
            });

            operateDecline.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = operateEdit.getText().toString().trim();
                    if (approverOperateListener != null) {
                        approverOperateListener.onDecline(approverItem, text);
                    }
                }
            });

            // Transfer demands a non-empty opinion, while agree and decline accept an empty one.
            operateAuthority.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = operateEdit.getText().toString().trim();
                    if (text.equals("")) {
                        CommonUtils.showToast("请输入审批意见", 10);
                    } else {
                        if (approverOperateListener != null) {
                            approverOperateListener.onTransfer(approverItem, text);
                        }
                    }
                }
            });
        } else {
            if (approverItem.getStatus().equals("1")) {
                approverResult.setText(nickName + "同意");
                approverResult.setTextColor(0xff8acf44);
            } else if (approverItem.getStatus().equals("2")) {
                approverResult.setText(nickName + "驳回");
                approverResult.setTextColor(0xfff24f53);
            } else if (approverItem.getStatus().equals("3")) {
                GroupInfoContent.GroupUser toGroupUser = ChatDataManager.getInstance().getGroupUser(approverItem.getTo_user_id());
                approverResult.setTextColor(0xffffbc00);
                if(toGroupUser != null) {
                    approverResult.setText(nickName + "转给" + toGroupUser.getNickname() + "处理");
                } else {
                    approverResult.setText(nickName + "转给他人处理");
                }
            }

            if (approverItem.getDesc().equals("")) {
                approverDescribe.setVisibility(View.GONE);
            } else {
                approverDescribe.setText(approverItem.getDesc());
                approverDescribe.setVisibility(View.VISIBLE);
            }
            // Finished rows show the action time in grey instead of the waiting label.
            approverTime.setText(CommonUtils.formatDateForDisplay(approverItem.getDtime()));
            approverTime.setTextColor(0xffaaaaaa);
            operateRoot.setVisibility(View.GONE);
        }
        return itemView;
    }

    public ApproverOperateListener getApproverOperateListener() {
        return approverOperateListener;
    }

    public void setApproverOperateListener(ApproverOperateListener approverOperateListener) {
        this.approverOperateListener = approverOperateListener;
    }
}
