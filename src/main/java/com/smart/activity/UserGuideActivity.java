/*
 * Shows a three-page guide in a SteadyGallery with one dot per page, highlighting the dot of the
 * selected page. onCreate builds every page view up front, then clears the home-guide setting
 * through AppSettings. The back key is consumed, and tapping the last page is the only way the
 * code here finishes the activity.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.custom.SteadyGallery;

public class UserGuideActivity extends GroupsBaseActivity {

	@Override
	public void onUserChanged(boolean result) {
	}

	private static final int PAGE_COUNT = 3;
	private SteadyGallery guideGallery;
	/**
	 * Both arrays, POINT_IDS and PAGE_LAYOUT_IDS must hold PAGE_COUNT entries, because the loops
	 * index them from 0 to PAGE_COUNT - 1.
	 */
	private ImageView[] pointViews = new ImageView[3];
	private View[] pageViews = new View[3];

	private static final int[] POINT_IDS = { R.id.user_guide_point_1, R.id.user_guide_point_2, R.id.user_guide_point_3 };
	private static final int[] PAGE_LAYOUT_IDS = { R.layout.new_function_view_1, R.layout.new_function_view_2, R.layout.new_function_view_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		restoreConnection();
		AppSettings.setShowHomeGuide(this, false);
	}

	public void restoreConnection() {
		guideGallery = (SteadyGallery) findViewById(R.id.user_guide_gallery);
		// Each page is inflated once without a parent. Its root's params are cast to
		// RelativeLayout.LayoutParams, so user_guide_root must sit directly in a RelativeLayout.
		// The width and height come from the screen helpers with 0 passed.
		for (int i = 0; i < PAGE_COUNT; i++) {
			pointViews[i] = (ImageView) findViewById(POINT_IDS[i]);
			pageViews[i] = getLayoutInflater().inflate(PAGE_LAYOUT_IDS[i], null);
			final LinearLayout guideRoot = (LinearLayout)pageViews[i].findViewById(R.id.user_guide_root);
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideRoot.getLayoutParams();
			lp.width = CommonUtils.getScreenWidthMinusDp(this, 0);
			lp.height = CommonUtils.getScreenHeightMinusDp(this, 0);
			guideRoot.setLayoutParams(lp);
		}
		// Index 2 is the last page; a tap on it finishes the guide.
		pageViews[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		GuideAdapter adapter = new GuideAdapter();
		guideGallery.setSpacing(0);
		guideGallery.setAdapter(adapter);
		guideGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updatePoints(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The first dot is highlighted here so the indicator is right before any selection
		// callback arrives.
		updatePoints(0);
	}

	public void updatePoints(int curIndex) {
		for (int i = 0; i < PAGE_COUNT; i++) {
			// Exactly one dot gets the focus drawable. An index outside 0 to 2 leaves all three
			// unfocused.
			if (i == curIndex) {
				pointViews[i].setImageResource(R.drawable.icon_point_focus);
			} else {
				pointViews[i].setImageResource(R.drawable.icon_point_not_focus);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true swallows Back, so the guide cannot be dismissed that way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public class GuideAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored. The adapter hands back the page built in restoreConnection,
			// so each position always maps to the same view.
			View res = pageViews[position];
			return res;
		}
	}
}
