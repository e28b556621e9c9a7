/*
 * Shows an outwork application as three text-mode rows. The first row shows the item's destination
 * value, and the other two show start and end times in month-day form. bindData stores the host
 * activity and wrapper. onCreateView inflates the page, sizes and sets up the rows, then fillData
 * fills them, so bindData must come first. The first row's width is the screen width minus 188dp.
 * Each date row is fixed at 94dp, and 2 × 94 = 188, so the first row takes the width the two date
 * rows leave.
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
 * Detail page for an outwork application.
 */
public class OutworkApplicationFragment extends BaseAppraiseFragment {

    private ApplicationDetailActivity detailActivity;
    private int position = 0;
    private LayoutInflater inflater = null;
    private ApplicationContent.ApplicationWrapper wrapper = null;
    private ApplicationSettingItemView daysView;
    private ApplicationSettingItemView startDateView;
    private ApplicationSettingItemView endDateView;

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
        View view = this.inflater.inflate(R.layout.page_detail_application_outwork, container, false);
        initViews(view);
        fillData();
        detailActivity.restoreConnection();
        return view;
    }

    private void initViews(View view) {
        daysView = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
        daysView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        daysView.setTextMode();
        // The wider first row may wrap onto a second line.
        daysView.setTextLines(2);
        adjustWidth(daysView, true);

        startDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
        startDateView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        startDateView.setTextMode();
        adjustWidth(startDateView, false);

        endDateView = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
        endDateView.setData(0, "", new ApplicationSettingItemView.ItemClickListener() {
            @Override
            public void onItemClick() {
            }
        });
        endDateView.setTextMode();
        adjustWidth(endDateView, false);

    }

    private void fillData() {
        // The destination string is written as stored, with no formatting.
        daysView.setTextContent(wrapper.getItem().getDstloc());
        // Both time fields go through toMonthDay.
        startDateView.setTextContent(CommonUtils.toMonthDay(wrapper.getItem().getStime()));
        endDateView.setTextContent(CommonUtils.toMonthDay(wrapper.getItem().getEtime()));
    }

    /**
     * isVariable picks the first row's width, which depends on the screen. The date rows get a
     * fixed 94dp.
     */
    private void adjustWidth(View view, boolean isVariable) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (isVariable) {
            layoutParams.width = CommonUtils.getScreenWidthMinusDp(detailActivity, 188);
        } else
            layoutParams.width = CommonUtils.dpToPx(94.0F);
        view.setLayoutParams(layoutParams);
    }

    /**
     * These overrides only delegate to the superclass.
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
