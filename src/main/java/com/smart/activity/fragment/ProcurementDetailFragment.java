/*
 * Builds a read-only detail page for a procurement application: a total amount followed by one row
 * per purchase item, each showing a subtype, an estimated sum and a usage. The host must call
 * bindData(Activity, Object, int) first so that the activity and wrapper are set. onCreateView
 * then inflates the layout, looks up and labels the fixed fields in initViews, and fills them and
 * appends item rows in the private bindData. Finally it asks the activity to restore its
 * connection. Every field is put in text mode with a click handler that does nothing, so the page
 * only displays data.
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

public class ProcurementDetailFragment extends BaseAppraiseFragment {

	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationDetailActivity activity;

	private ApplicationContent.ApplicationWrapper wrapper = null;

	private LinearLayout itemRoot;
	private ApplicationSettingItemView totalView;

	@Override
	public void bindData(Activity activity, Object obj, int position) {
		this.activity = (ApplicationDetailActivity) activity;
		// The object must be an ApplicationWrapper; the private bindData reads its amount and
		// items without further checks.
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

		View view = this.inflater.inflate(R.layout.page_detail_application_procurement, container, false);

		initViews(view);
		// Must follow initViews, because it writes into totalView and itemRoot, which are only
		// looked up there.
		bindData();

		activity.restoreConnection();
		return view;
	}

	private void initViews(View view) {
		totalView = (ApplicationSettingItemView) view.findViewById(R.id.setting_total);
		totalView.setData(0, "\u5408\u8ba1\u91d1\u989d", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}

		});
		totalView.setTextMode();

		itemRoot = (LinearLayout) view.findViewById(R.id.setting_item_root);
	}

	private void addItemRow(ApplicationContent.ItemsData data) {
		// The row is inflated without a parent, so its root layout attributes are dropped and the
		// addView call supplies them: full width, with height fitted to content. Rows appear in
		// the order of the item list.
		View view = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ApplicationSettingItemView subtypeView = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		subtypeView.setData(0, "\u5f85\u8d2d\u9879\u76ee", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}

		});
		setHalfWidth(subtypeView);
		subtypeView.setTextMode();

		ApplicationSettingItemView sumView = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		sumView.setNumberDecima(2);
		sumView.setData(0, "\u9884\u8ba1\u91d1\u989d", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}

		});
		setHalfWidth(sumView);
		sumView.setTextMode();

		ApplicationSettingItemView usageView = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
		usageView.setData(0, "\u7528\u9014", new ApplicationSettingItemView.ItemClickListener() {

			@Override
			public void onItemClick() {
			}

		});
		usageView.setTextMode();

		LinearLayout rl3delete = (LinearLayout) view.findViewById(R.id.setting_3_delete);
		// The per-row delete control is hidden; rows on this page are display-only.
		rl3delete.setVisibility(View.GONE);

		subtypeView.setTextContent(data.getSubtype());
		// Parsed with 0.0 passed as the fallback. A zero result is shown as the literal "0.00";
		// any other value reaches formatDecimal as its Double string, e.g. 12.5 becomes "12.5",
		// with two decimals requested.
		Double d = CommonUtils.parseDoubleOrDefault(data.getSum(), 0.0);
		if (d == 0)
			sumView.setTextContent("0.00");
		else
			sumView.setTextContent(CommonUtils.formatDecimal("" + d, 2));
		usageView.setTextContent(data.getUsage());
	}

	private void bindData() {
		// The total uses the same zero-versus-formatted rule as each row's sum.
		Double d = CommonUtils.parseDoubleOrDefault(wrapper.getAmount(), 0.0);
		if (d == 0)
			totalView.setTextContent("0.00");
		else
			totalView.setTextContent(CommonUtils.formatDecimal("" + d, 2));

		// A null item list leaves only the total on the page; an empty list likewise adds no rows.
		if (wrapper.getItems() != null) {
			for (ApplicationContent.ItemsData item : wrapper.getItems()) {
				addItemRow(item);
			}
		}
	}

	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		// Half the screen width reported with a 0dp margin, in integer pixels, e.g. 1081 gives
		// 540. The cast requires the view's parent to be a LinearLayout.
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
	}

}
