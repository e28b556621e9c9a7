/*
 * Renders the detail screen of one custom flow record into a single vertical container. The host
 * activity has to call bindData first, which stores the activity, and then setData with an
 * ExcelAppModuleContent. setData looks up the app configuration and gathers form items. initData
 * then clears the container and appends, in order, the form rows, a current-step row, an optional
 * read-progress row and the footer panel. Two of these rows open other screens through
 * ActivityNavigator when tapped, and both row and footer code read the same mData and mActivity
 * fields.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.activity.CustomFlowDetailActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.ApprovalFormBuilder;
import com.smart.base.ApprovalPanel;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.ApplicationCustomerSettingItemView;

import java.util.ArrayList;

public class CustomFlowDetailFragment extends ScrollableAppraiseFragment {

    private LayoutInflater mInflater;

    private CustomFlowDetailActivity mActivity;

    private LinearLayout content_root;

    /**
     * Filled by loadMembers and handed to ApprovalFormBuilder, so the builder sees whatever the
     * latest loadMembers call collected.
     */
    private ArrayList<ShenpiCustomItemContent> mItems = new ArrayList<>();
    private ExcelAppModuleContent mData = null;
    private ApplicationConfigContent.ApplicationConfigItem mAppItem;

    private ApprovalFormBuilder mFlowBlockManager;
    /**
     * Unlike the form builder, which is recreated on every initData, this panel is created once
     * and only rebound to new data.
     */
    private ApprovalPanel mFlowFooterManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because the current-step and read-progress rows are inflated later, outside this
        // callback.
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.fragment_custom_flow_detail,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        content_root = (LinearLayout)view.findViewById(R.id.content_root);
    }

    /**
     * No-op: content changes only through setData.
     */
    @Override
    public void refreshData(boolean loadmore) {
    }

    @Override
    public void setData(Object data) {
        // The cast fails with ClassCastException for any other type, and the following lines
        // dereference mData, so a null argument is not supported.
        mData = (ExcelAppModuleContent)data;
        mAppItem = AppSettings.getIflowAppById(mData.getApp_id());
        // loadMembers has to run before initData because the form builder built there reads
        // mItems.
        loadMembers();
        initData();
    }

    private void initData() {
        // Clearing first keeps repeated setData calls from stacking duplicate rows.
        content_root.removeAllViews();
        // mActivity comes only from bindData, so bindData must already have run or this line
        // throws.
        mFlowBlockManager = new ApprovalFormBuilder(mActivity, mData == null ? "" : mData.getApp_id(), mData, mItems, mActivity.presenter, content_root);
        mFlowBlockManager.renderItems();
        addCurrentBlockItem();
        // The read-progress row is added only for the two named flow types and only when the
        // record status is "7".
        if ((mAppItem.getiFlowType().equals("FLOW_APP_TYPE_FAWEN") || mAppItem.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) && mData.getStatus().equals("7")) addReadProgressItem(mAppItem.getiFlowType());
        // Called last so the footer sits below every row added above.
        initFooterView();
    }

    private void initFooterView() {
        if (mFlowFooterManager == null) {
            // The margin is given in dp and converted to pixels once, when the panel is first
            // created.
            mFlowFooterManager = new ApprovalPanel(mActivity, content_root, CommonUtils.dpToPx(20.0F));
        }
        mFlowFooterManager.bind(mData);
    }

    private void addCurrentBlockItem() {
        // The block at the record's current position drives this row, and no row is added when the
        // lookup returns null.
        ExcelAppModuleContent.ExcelAppApproverItem itemapprover = mData.findBlockById(mData.getCurr_pos());

        if(itemapprover != null){
            View view = mInflater.inflate(R.layout.listarray_config_application_normal_item,null);
            ApplicationCustomerSettingItemView mNormalItem = (ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);
            ImageView mNormalArrow = (ImageView)view.findViewById(R.id.application_arrow);

            content_root.addView(view);

            mNormalArrow.setVisibility(View.GONE);
            mNormalItem.setData(0,"","","1");
            // Only statuses outside the listed codes show the block's title, and each listed code
            // sets its own text.
            if (itemapprover.getStatus().equals("10")) {
                mNormalItem.setTextContent("");
            } else if (itemapprover.getStatus().equals("7")) {
                mNormalItem.setTextContent("");
            } else if (itemapprover.getStatus().equals("1")){
                mNormalItem.setTextContent("");
            } else if (itemapprover.getStatus().equals("2")) {
                mNormalItem.setTextContent("");
            } else if (itemapprover.getStatus().equals("4")) {
                mNormalItem.setTextContent("");
            } else {
                mNormalItem.setTextContent(itemapprover.getTitle());
            }
            // refreshView is called after the text is set so the view shows the new content.
            mNormalItem.refreshView();

            RelativeLayout mNormalSettingRoot = (RelativeLayout)view.findViewById(R.id.setting_root);
            mNormalArrow.setVisibility(View.VISIBLE);
            mNormalSettingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the progress list for the whole record, not just the current block.
                    ActivityNavigator.startCustomFlowProgressList(mActivity, mData);
                }
            });
        }
    }

    private void addReadProgressItem(String flowType)
    {
        ExcelAppModuleContent.ReadInfo readinfo = mData.getRead_info();

        // Without read info there is nothing to count, so no row is added.
        if (readinfo == null) return;
        View view = mInflater.inflate(R.layout.listarray_config_application_normal_item,null);

        ApplicationCustomerSettingItemView mNormalItem = (ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);

        ImageView mNormalArrow = (ImageView)view.findViewById(R.id.application_arrow);
        mNormalArrow.setVisibility(View.GONE);
        mNormalItem.setData(0,"","","1");

        ArrayList<String> signing_uids = readinfo.getSigning_uids();
        // Null lists are replaced by empty ones so their sizes can be summed below.
        if(signing_uids == null)
        {
            signing_uids = new ArrayList<>();
        }
        ArrayList<String> done_uids = readinfo.getDone_uids();
        if(done_uids == null)
        {
            done_uids = new ArrayList<>();
        }
        final ArrayList<String> approverValues = findApproverValues(flowType);
        // Never null, so the click handler can pass it on without a check.
        final ArrayList<String> exist_uids = approverValues == null ? new ArrayList<String>(): approverValues;
        final ArrayList<String> temp_uids = done_uids;

        // For example, 2 signing and 3 done give sum 5, and the row shows "3/5". With a sum of 0,
        // the inflated view is dropped and never added.
        int sum = signing_uids.size() + done_uids.size();
        int complete = done_uids.size();
        if (sum == 0) {
            return;
        } else {
            content_root.addView(view);
            mNormalItem.setTextContent(complete + "/" + sum);
            mNormalItem.refreshView();

            RelativeLayout mNormalSettingRoot = (RelativeLayout) view.findViewById(R.id.setting_root);
            mNormalArrow.setVisibility(View.VISIBLE);
            mNormalSettingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // findMemberValues runs at tap time, so it reads mData as it is then rather
                    // than when the row was built.
                    ActivityNavigator.startMemberList(mActivity, temp_uids,
                            exist_uids, findMemberValues(flowType), "");
                }
            });
        }
    }

    private ArrayList<String> findApproverValues(String flowType){
        String blockKey = "";
        String itemKey = "";

        // Each supported flow type picks its own block key and item key. Any other type leaves
        // both at their initial values.
        if (flowType.equals("FLOW_APP_TYPE_FAWEN"))
        {
            blockKey = "block_132";
            itemKey = "item_396";
        } else if (flowType.equals("FLOW_APP_TYPE_WENJIAN")) {
            blockKey = "";
            itemKey = "item_groups";
        }

        if (mData == null) {
            return null;
        }
        if (mData.getUser_list() == null || mData.getUser_list().isEmpty()) return null;

        // Null approvers are skipped. The first matching item in the first matching block wins,
        // and null is returned when none matches.
        for(ExcelAppModuleContent.ExcelAppApproverItem approver : mData.getUser_list()){
            if(approver == null)
                continue;
            if(approver.getExcel_key().equals(blockKey)){
                for(ShenpiCustomItemContent item : approver.getExcel_content_list()){
                    if(item != null && item.getKey() != null && item.getKey().equals(itemKey) && item.getValue() != null){
                        return item.getValue().getValues();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findApproverValues, but with the member item keys for each flow type. It may
     * return null.
     */
    private ArrayList<String> findMemberValues(String flowType){
        String blockKey = "";
        String itemKey = "";

        if (flowType.equals("FLOW_APP_TYPE_FAWEN"))
        {
            blockKey = "block_132";
            itemKey = "item_398";
        } else if (flowType.equals("FLOW_APP_TYPE_WENJIAN")) {
            blockKey = "";
            itemKey = "item_members";
        }

        if (mData == null) {
            return null;
        }
        if (mData.getUser_list() == null || mData.getUser_list().isEmpty()) return null;

        for(ExcelAppModuleContent.ExcelAppApproverItem approver : mData.getUser_list()){
            if(approver == null)
                continue;
            if(approver.getExcel_key().equals(blockKey)){
                for(ShenpiCustomItemContent item : approver.getExcel_content_list()){
                    if(item != null && item.getKey() != null && item.getKey().equals(itemKey) && item.getValue() != null){
                        return item.getValue().getValues();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onChartReady() {
    }

    @Override
    public void bindData(Activity a, Object data, int extra) {
        // Only the activity is kept; the data and extra arguments are ignored here.
        mActivity = (CustomFlowDetailActivity)a;
    }

    // Collects the content items of the first approver block of user type "1"
    private void loadMembers()
    {
        // Fetched before the loop because the FAWEN extra-item check below needs the current
        // block.
        ExcelAppModuleContent.ExcelAppApproverItem itemapprover = mData.findBlockById(mData.getCurr_pos());
        // Cleared so repeated setData calls do not accumulate items.
        mItems.clear();

        if (mData.getUser_list() == null) return;
        for(ExcelAppModuleContent.ExcelAppApproverItem approver : mData.getUser_list()){
            if(approver == null)
                continue;
            // Only the first block with user type "1" is used. The break below ends the loop even
            // when that block has no content list.
            if(approver.getExcel_user_type().equals("1"))
            {
                if (approver.getExcel_content_list() != null)
                {
                    for(ShenpiCustomItemContent item : approver.getExcel_content_list()){
                        mItems.add(item);
                        // For FAWEN, item_397 from the record's excel data is appended right after
                        // item_381. This happens when item_397 has a non-empty file list, or when
                        // the current block exists and its excel key passes the equality check.
                        if (mAppItem.getiFlowType().equals("FLOW_APP_TYPE_FAWEN") && item.getKey().equals("item_381")){
                            ShenpiCustomItemContent sumItem = mData.getValueInExcelData("item_397", null);
                            if (sumItem != null && (((sumItem.getValue().getFiles() != null) && !sumItem.getValue().getFiles().isEmpty()) || (itemapprover != null && itemapprover.getExcel_key().equals("")))) {
                                mItems.add(sumItem);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void handleTouch(MotionEvent event){
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only forwarded to the superclass; this fragment handles none itself.
        super.onActivityResult(requestCode, resultCode, data);

    }
}
