/*
 * Shows a one-page guide to new features in a gallery and records through AppSettings that it has
 * been seen. The single page is inflated into pageViews before the gallery is set up, then sized
 * to the full screen. Both the close button and the page's button finish the activity.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.custom.SteadyGallery;

/** 
 * 新功能介绍
 */
public class NewFucntionActivity extends GroupsBaseActivity {
	
	private static final int pageCount = 1;
	
	private SteadyGallery guideGallery;

	/**
	 * Filled by initGuidePage. The adapter returns these prebuilt views rather than inflating
	 * rows.
	 */
	private View[] pageViews = new View[pageCount];

	public class GuidePagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return NewFucntionActivity.pageCount;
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
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			// Always returns the same prebuilt view, ignoring convertView, so the page keeps its
			// listeners and size.
			return pageViews[position];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_function);
		
		restoreConnection();
		// Called after the views are built, so the version is saved even if the user closes at
		// once.
		AppSettings.saveNewFunctionVersion(this);
	}
	
	/**
	 * 初始化界面控件
	 */
	public void restoreConnection(){
		TextView titleCancelButton = (TextView) findViewById(R.id.btn_close);
		titleCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must run before pageViews[0] is read just below, otherwise that slot is still null.
		initGuidePage();	
		guideGallery = (SteadyGallery) findViewById(R.id.user_guide_gallery);
		LinearLayout new_layout01 = (LinearLayout) pageViews[0].findViewById(R.id.user_guide_root);
		// The cast requires the page root's layout params to be RelativeLayout.LayoutParams. Both
		// offsets are 0 dp, so the page fills the whole screen.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) new_layout01.getLayoutParams();
		params.width = CommonUtils.getScreenWidthMinusDp(this, 0);
		params.height = CommonUtils.getScreenHeightMinusDp(this, 0);
		new_layout01.setLayoutParams(params);
		GuidePagerAdapter adapter = new GuidePagerAdapter();
		
		// Zero spacing keeps no gap around the full-screen page.
		guideGallery.setSpacing(0);
		guideGallery.setAdapter(adapter);

		guideGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void initGuidePage(){
		LayoutInflater inflater = this.getLayoutInflater();
		pageViews[0] = inflater.inflate(R.layout.new_function_view, null);
		
		Button button = (Button)pageViews[0].findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
	public void onUserChanged(boolean isLogin) {
		
	}
}
