/*
 * Builds a read-only detail page for a work application, with three equal-width fields: a duration
 * in hours, a start and an end. bindData(Activity, Object, int) must run before onCreateView to
 * set the activity and wrapper. onCreateView then inflates the layout, labels and sizes the fields
 * in initViews, fills them from the wrapper's item in the private bindData, and asks the activity
 * to restore its connection. All fields use text mode with click handlers that do nothing.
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

public class WorkDetailFragment extends BaseAppraiseFragment {

	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationDetailActivity activity;

	private ApplicationContent.ApplicationWrapper wrapper = null;
	private ApplicationSettingItemView days;
	private ApplicationSettingItemView startDate;
	private ApplicationSettingItemView endDate;

	@Override
	public void bindData(Activity activity, Object obj, int position) {
		this.activity = (ApplicationDetailActivity) activity;

		wrapper = (ApplicationContent.ApplicationWrapper) obj;
		this.position = position;
	}

	// do nothing
	@Override
	public void refreshData(boolean updateNew) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		View view = this.inflater.inflate(R.layout.page_detail_application_work, container, false);

		initViews(view);
		// Writes into the fields set up by initViews, so it must run after it.
		bindData();

		activity.restoreConnection();
		return view;
	}

	private void initViews(View view) {
		days = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
		days.setData(0, "\u65f6\u957f(\u5c0f\u65f6)", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		// Keeps the duration on one line inside its narrow, one-third-width field.
		days.setSingleLine(true);
		days.setTextMode();
		setThirdWidth(days);

		startDate = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
		startDate.setData(0, "\u5f00\u59cb", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setThirdWidth(startDate);
		startDate.setTextMode();

		endDate = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
		endDate.setData(0, "\u7ed3\u675f", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setThirdWidth(endDate);
		endDate.setTextMode();
	}

	private void bindData() {
		// Parsed with 0.0 as the fallback. Zero shows the literal "0.0"; otherwise the Double's
		// string form, e.g. "7.5", goes to formatDecimal with one decimal requested.
		Double d = CommonUtils.parseDoubleOrDefault(wrapper.getItem().getDuration(), 0.0);
		if (d == 0)
			days.setTextContent("0.0");
		else
			days.setTextContent(CommonUtils.formatDecimal("" + d, 1));
		// wrapper.getItem() must be non-null. Start and end each go through toDateAndTimeLines
		// rather than the date-only form the travel page uses.
		startDate.setTextContent(CommonUtils.toDateAndTimeLines(wrapper.getItem().getStime()));
		endDate.setTextContent(CommonUtils.toDateAndTimeLines(wrapper.getItem().getEtime()));
	}

	private void setThirdWidth(View v) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		// One third of the screen width reported with a 0dp margin, in integer pixels, e.g. 1080
		// gives 360 per field; for 1081 the leftover pixel is dropped. The cast requires each
		// field's parent to be a LinearLayout.
		lp.width = CommonUtils.getScreenWidthMinusDp(activity, 0) / 3;
		v.setLayoutParams(lp);
	}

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
