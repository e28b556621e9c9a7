/*
 * Builds a read-only detail page for a reimbursement application: a total amount followed by one
 * row per expense item, each showing an expense type name, an amount and a usage. The host must
 * call bindData(Activity, Object, int) before onCreateView so that the activity and wrapper are
 * set. onCreateView inflates the layout, labels the total in initViews, and fills it and appends
 * rows in the private bindData. It then asks the activity to restore its connection. Each row's
 * numeric subtype is turned into a name through typeNames, and every field is display-only, with a
 * click handler that does nothing.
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

public class ReimbursementDetailFragment extends BaseAppraiseFragment {

	/**
	 * Position k-1 holds the name shown for subtype k, so the order of these eight entries decides
	 * which name each stored subtype displays.
	 */
	private static final String[] typeNames = new String[] { 
		"\u5dee\u65c5\u8d39", 
		"\u62db\u5f85\u8d39", 
		"\u91c7\u8d2d", 
		"\u5e02\u5185\u4ea4\u901a", 
		"\u57f9\u8bad\u8d39", 
		"\u8d44\u6599", 
		"\u5176\u4ed6", 
		"\u901a\u8baf\u8d39" 
	};
	
	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationDetailActivity activity;

	private ApplicationContent.ApplicationWrapper wrapper = null;

	private LinearLayout itemRoot;
	private ApplicationSettingItemView totalView;

	@Override
	public void bindData(Activity activity, Object obj, int position) {
		this.activity = (ApplicationDetailActivity) activity;
		// Must be an ApplicationWrapper; its amount and items are read in the private bindData
		// without further checks.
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

		View view = this.inflater.inflate(R.layout.page_detail_application_reimbursement, container, false);

		initViews(view);
		// Depends on initViews having set totalView and itemRoot, so this order must stay.
		bindData();

		activity.restoreConnection();
		// Runs after the page has been filled, each time the view is created.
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
		// Reuses the procurement page's row layout, with its own labels and a type name instead of
		// raw subtype text. The row is inflated without a parent, so addView supplies full-width,
		// wrap-content sizing.
		View view = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ApplicationSettingItemView subtypeView = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		subtypeView.setData(0, "\u7c7b\u578b", new ApplicationSettingItemView.ItemClickListener() {
			@Override
			public void onItemClick() {
			}
		});
		setHalfWidth(subtypeView);
		subtypeView.setTextMode();

		ApplicationSettingItemView sumView = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		sumView.setNumberDecima(2);
		sumView.setData(0, "\u91d1\u989d", new ApplicationSettingItemView.ItemClickListener() {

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
		// The row's delete control is hidden; nothing on this page can be edited.
		rl3delete.setVisibility(View.GONE);

		// subtype is a 1-based index into typeNames
		int t = CommonUtils.parseIntOrDefault(data.getSubtype(), 0);
		// Example: subtype "3" parses to 3 and shows typeNames[2]. "0", "9", or text that does not
		// parse (falling back to 0) is outside 1..8, so no text is set on the subtype field.
		if (t >= 1 && t <= typeNames.length)
			subtypeView.setTextContent(typeNames[t - 1]);
		// The amount is parsed with 0.0 as the fallback. Zero shows the literal "0.00"; otherwise
		// the Double's string form, e.g. "250.0", goes to formatDecimal with two decimals
		// requested.
		Double d = CommonUtils.parseDoubleOrDefault(data.getSum(), 0.0);
		if (d == 0)
			sumView.setTextContent("0.00");
		else
			sumView.setTextContent(CommonUtils.formatDecimal("" + d, 2));
		usageView.setTextContent(data.getUsage());
	}

	private void bindData() {
		Double d = CommonUtils.parseDoubleOrDefault(wrapper.getAmount(), 0.0);
		if (d == 0)
			totalView.setTextContent("0.00");
		else
			totalView.setTextContent(CommonUtils.formatDecimal("" + d, 2));

		// With a null or empty item list, the page shows only the total.
		if (wrapper.getItems() != null) {
			for (ApplicationContent.ItemsData item : wrapper.getItems()) {
				addItemRow(item);
			}
		}
	}

	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		// Integer half of the screen width reported with a 0dp margin, e.g. 720 gives 360. The
		// cast needs the view's parent to be a LinearLayout.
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
