/*
 * Shows appraisal pages for one group in a ViewPager, with five dot indicators and an "n/5"
 * counter. onCreate looks up the group by the Intent's id and closes with a toast if it is
 * missing; otherwise initViews builds the five pages, binds each to the group and selects the
 * first. Page changes call updatePointIndicator, which highlights the matching dot.
 */
package com.smart.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.activity.fragment.AppraiseRankFragment;
import com.smart.activity.fragment.AppraiseScoreFragment;
import com.smart.activity.fragment.AppraiseTopFragment;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupAppraiseChartFragment;
import com.smart.activity.fragment.GroupAppraiseCompleteFragment;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class GroupAppraiseActivity extends GroupsBaseActivity {

	private ViewPager pager;
	private TabFragmentAdapter pagerAdapter = null;
	private GroupInfoContent.GroupInfo group;
	private String groupId12;
	private TextView doneButton;
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private LinearLayout pointRoot;
	private TextView pointProgress;
	/**
	 * Dot views in page order; the array length must equal POINT_COUNT, or the lookup loop in
	 * initViews goes out of range.
	 */
	private static final int[] pointIndicatorIds = {
		R.id.user_guide_point_1,
		R.id.user_guide_point_2,
		R.id.user_guide_point_3,
		R.id.user_guide_point_4,
		R.id.user_guide_point_5,
	};
	private static final int POINT_COUNT = 5;
	/**
	 * Filled in initViews, one ImageView per dot id.
	 */
	private ImageView[] pointImages = new ImageView[POINT_COUNT];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_appraise);

		groupId12 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		ChatDataManager chatDataManager = ChatDataManager.getInstance();
		group = chatDataManager.findGroupInfo(groupId12);
		// Returning here skips initViews, so pager and the dots stay null for this closing
		// instance.
		if (group == null) {
			CommonUtils.showToast("该群组不存在",
					10);
			finish();
			return;
		}

		resetSelectedIndex();
		initViews();
		UmengEvents.recordEvent(this, "TASK_APPRAISE");
	}

	/**
	 * Returns null until initViews has run.
	 */
	public ViewPager restoreConnection() {
		return pager;
	}

	public int getFragmentCount() {
		return fragmentClasses.size();
	}

	private void initViews() {
		doneButton = (TextView) findViewById(R.id.appraise_finish_btn);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		pager = (ViewPager) findViewById(R.id.appraise_page);
		pointRoot = (LinearLayout)findViewById(R.id.point_root);
		pointRoot.setVisibility(View.INVISIBLE);
		pointProgress = (TextView)findViewById(R.id.point_progress);
		for(int i = 0; i < POINT_COUNT; i++)
			pointImages[i] = (ImageView) findViewById(pointIndicatorIds[i]);

		fragmentClasses.add(GroupAppraiseChartFragment.class);
		fragmentClasses.add(AppraiseScoreFragment.class);
		fragmentClasses.add(AppraiseTopFragment.class);
		fragmentClasses.add(GroupAppraiseCompleteFragment.class);
		fragmentClasses.add(AppraiseRankFragment.class);

		// Dots appear only with more than one page; dots beyond the page count are hidden, and
		// with five pages all five show.
		if(fragmentClasses.size() > 1) {
			pointRoot.setVisibility(View.VISIBLE);
			for(int i = 0; i < POINT_COUNT; i++) {
				if(i < fragmentClasses.size())
					pointImages[i].setVisibility(View.VISIBLE);
				else
					pointImages[i].setVisibility(View.GONE);
			}
		}
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				// Every page is bound to the same group, its position and the adapter.
				fragment.bindData(GroupAppraiseActivity.this, group, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				updatePointIndicator(position);
			}
		});
		pagerAdapter.setItems(fragmentClasses);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
	}

	@Override
	public void onUserChanged(boolean isOnline) {

	}

	public void updatePointIndicator(int position) {
		// Highlights only the dot at position; a position of 5 or more leaves every dot unlit.
		for(int i = 0; i < POINT_COUNT; i++) {
			if(i == position)
				pointImages[i].setImageResource(R.drawable.appraise_light_point);
			else
				pointImages[i].setImageResource(R.drawable.appraise_normal_point);
		}
		// The total is written as a fixed 5 rather than taken from getFragmentCount; position 2
		// shows "3/5".
		pointProgress.setText((position+1)+"/5");
	}
}
