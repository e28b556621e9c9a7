/*
 * Shows a leave application as four text-mode rows for type, day count, start date and end date.
 * bindData stores the host activity and wrapper. onCreateView inflates the page, sets up the rows
 * with empty tap handlers at half the screen width each, then fillData writes the wrapper item's
 * values into them. bindData must come first, since fillData reads the wrapper without a null
 * check.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.activity.ApplicationDetailActivity;
import com.smart.base.CommonUtils;
import com.smart.content.ApplicationContent;
import com.smart.custom.ApplicationSettingItemView;

/**
 * Detail page for a leave application.
 */
public class LeaveApplicationFragment extends BaseAppraiseFragment {

    /**
     * Indexed by subtype minus one, so subtypes 1 to 8 map to its eight entries.
     */
    private static final String[] leaveTypeNames = {"", "", "", "",
            "", "", "", ""};
    private ApplicationDetailActivity detailActivity;

    private int position = 0;
    private LayoutInflater inflater = null;

    private ApplicationSettingItemView typeView;
    private ApplicationSettingItemView daysView;
    private ApplicationSettingItemView startDateView;
    private ApplicationSettingItemView endDateView;

    private ApplicationContent.ApplicationWrapper wrapper = null;

    @Override
    public void bindData(Activity detailActivity, Object pageData, int position) {
        this.detailActivity = (ApplicationDetailActivity) detailActivity;
        this.wrapper = (ApplicationContent.ApplicationWrapper) pageData;
        this.position = position;
    }

    @Override
    public void refreshData(boolean isBackFromOthers) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.page_detail_application_leave, container, false);
        initViews(view);
        fillData();
        detailActivity.restoreConnection();
        return view;
    }

    private void initViews(View view) {
        typeView = (ApplicationSettingItemView) view.findViewById(R.id.setting_type);
        // Empty tap handlers leave these rows display-only.
        typeView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        adjustWidth(typeView);
        typeView.setTextMode();

        daysView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
        daysView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        daysView.setSingleLine(true);
        daysView.setTextMode();
        adjustWidth(daysView);

        startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
        startDateView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        adjustWidth(startDateView);
        startDateView.setTextMode();

        endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
        endDateView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        adjustWidth(endDateView);
        endDateView.setTextMode();
    }

    private void fillData() {
        // The duration string is parsed with 0.0 passed as the fallback value.
        Double duration = CommonUtils.parseDoubleOrDefault(wrapper.getItem().getDuration(), 0.0);
        // Zero is written as the literal "0.0". Any other value, such as 2.5, is passed as the
        // string "2.5" to formatDecimal with 1.
        if (duration == 0) {
            daysView.setTextContent("0.0");
        } else
            daysView.setTextContent(CommonUtils.formatDecimal("" + duration, 1));
        int subtype = CommonUtils.parseIntOrDefault(wrapper.getItem().getSubtype(), 0);
        // The range check keeps the array index valid: subtype 0, a negative value, or 9 and above
        // all give an empty type text.
        typeView.setTextContent(subtype >= 1 && subtype <= leaveTypeNames.length ? leaveTypeNames[subtype - 1] : "");
        startDateView.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getStime()));
        endDateView.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getEtime()));
    }

    private void adjustWidth(View view) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The helper's result for 0 dp is halved with integer division. For example, 1080 gives
        // 540 and 1081 also gives 540.
        layoutParams.width = CommonUtils.getScreenWidthMinusDp(detailActivity, 0) / 2;
        view.setLayoutParams(layoutParams);
    }

    /**
     * These lifecycle and result overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
