/*
 * Builds a read-only detail page for a travel application: departure time and place, return time
 * and place, then one row per destination with its arrival date and name. bindData(Activity,
 * Object, int) must run first to set the activity and the wrapper. onCreateView then inflates the
 * layout, looks up and labels the fixed fields in initViews, fills them from the wrapper's item
 * and appends destination rows in the private bindData, and asks the activity to restore its
 * connection. Dates go through toDateOnly, and every field is in text mode with a click handler
 * that does nothing.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.activity.ApplicationDetailActivity;
import com.smart.base.CommonUtils;
import com.smart.content.ApplicationContent;
import com.smart.custom.ApplicationSettingItemView;

public class TravelDetailFragment extends BaseAppraiseFragment {

	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationDetailActivity activity;

	private ApplicationContent.ApplicationWrapper wrapper = null;
	/**
	 * These four fields are set in initViews and filled in the private bindData, so they are only
	 * valid once onCreateView has run.
	 */
	private ApplicationSettingItemView startTime;
	private ApplicationSettingItemView startLocation;
	private ApplicationSettingItemView returnTime;
	private ApplicationSettingItemView returnLocation;
	private LinearLayout placeRoot;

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

		View view = this.inflater.inflate(R.layout.page_detail_application_travel, container, false);

		initViews(view);
		// Needs the fields from initViews and the wrapper from the earlier bindData call, so both
		// must come first.
		bindData();

		activity.restoreConnection();
		return view;
	}

	private void initViews(View view) {
		LinearLayout startRoot = (LinearLayout) view.findViewById(R.id.setting_travel_start);

		// The start and end blocks reuse the ids setting_1 and setting_2, so each lookup is scoped
		// to its block's root; a lookup on the whole view could return the wrong block's field.
		startTime = (ApplicationSettingItemView) startRoot.findViewById(R.id.setting_1);
		startTime.setData(0, "\u51fa\u53d1\u65f6\u95f4", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		// The time field is sized directly, while each location field is sized through its
		// RelativeLayout container below.
		setHalfWidth(startTime);
		startTime.setTextMode();

		startLocation = (ApplicationSettingItemView) startRoot.findViewById(R.id.setting_2);
		startLocation.setData(0, "\u51fa\u53d1\u5730\u70b9", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		startLocation.setTextMode();
		// The id must name a RelativeLayout whose parent is a LinearLayout, or one of the two
		// casts fails.
		setHalfWidth((RelativeLayout) startRoot.findViewById(R.id.setting_2_root));

		LinearLayout endRoot = (LinearLayout) view.findViewById(R.id.setting_travel_end);
		returnTime = (ApplicationSettingItemView) endRoot.findViewById(R.id.setting_1);
		returnTime.setData(0, "\u8fd4\u56de\u65f6\u95f4", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(returnTime);
		returnTime.setTextMode();

		returnLocation = (ApplicationSettingItemView) endRoot.findViewById(R.id.setting_2);
		returnLocation.setData(0, "\u8fd4\u56de\u5730\u70b9", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		returnLocation.setTextMode();
		setHalfWidth((RelativeLayout) endRoot.findViewById(R.id.setting_2_root));

		placeRoot = (LinearLayout) view.findViewById(R.id.setting_travel_place_root);
	}

	private void addDestination(ApplicationContent.DestinationItem dest) {
		// Inflated without a parent, so addView supplies the full-width, wrap-content sizing. Rows
		// follow the order of the destination list.
		View row = inflater.inflate(R.layout.listarray_application_travel, null);
		placeRoot.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ApplicationSettingItemView arriveTime = (ApplicationSettingItemView) row.findViewById(R.id.setting_1);
		arriveTime.setData(0, "\u62b5\u8fbe\u65f6\u95f4", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(arriveTime);
		arriveTime.setTextMode();

		arriveTime.setTextContent(CommonUtils.toDateOnly(dest.getArrdate()));

		ApplicationSettingItemView dstLocation = (ApplicationSettingItemView) row.findViewById(R.id.setting_2);
		// getChildCount is read after the row was added, so in a placeRoot that starts empty the
		// first destination is numbered 1, the second 2, and so on. Any child already in placeRoot
		// would shift these numbers.
		dstLocation.setData(0, "\u7b2c" + CommonUtils.toChineseNumeral(placeRoot.getChildCount()) + "\u76ee\u7684\u5730",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
					}
				});
		dstLocation.setTextMode();

		dstLocation.setTextContent(dest.getName());

		setHalfWidth((RelativeLayout) row.findViewById(R.id.setting_2_root));

		LinearLayout rl2delete = (LinearLayout) row.findViewById(R.id.setting_2_delete);
		// The delete control is hidden because the destinations here are display-only.
		rl2delete.setVisibility(View.GONE);

	}

	private void bindData() {
		// wrapper.getItem() must be non-null; it is fetched again for each field.
		startTime.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getStime()));
		startLocation.setTextContent(wrapper.getItem().getStartloc());

		returnTime.setTextContent(CommonUtils.toDateOnly(wrapper.getItem().getEtime()));
		returnLocation.setTextContent(wrapper.getItem().getBackloc());

		// A null or empty destination list leaves only the start and return fields on the page.
		if (wrapper.getItem().getDsts() != null) {
			for (ApplicationContent.DestinationItem dest : wrapper.getItem().getDsts()) {
				addDestination(dest);
			}
		}
	}

	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		// Integer half of the screen width reported with a 0dp margin, e.g. 1080 gives 540. The
		// cast requires the view's parent to be a LinearLayout.
		lp.width = CommonUtils.getScreenWidthMinusDp(activity, 0) / 2;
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
