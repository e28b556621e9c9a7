/*
 * Shows one group member's contribution on three fragment pages in a ViewPager, with dot
 * indicators and an "n/3" counter. onCreate resolves the member from the group and user ids in the
 * intent. If the member is missing, it shows a toast and finishes without building any views.
 * initViews sets the avatar and name, registers the three page classes and builds an adapter that
 * binds each page to the member. Page changes then drive updateGuidePoints.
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
import com.tornero.image.ImageLoader;
import com.solmevia.utility.UmengEvents;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupAppraiseChartFragment2;
import com.smart.activity.fragment.PercentAppraiseFragment;
import com.smart.activity.fragment.ScoreAppraiseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class GroupOneUserAppraiseActivity extends GroupsBaseActivity {
	/**
	 * Must equal the length of GUIDE_POINT_IDS and of guidePoints, since both are indexed from 0
	 * to PAGE_COUNT - 1.
	 */
	private static final int PAGE_COUNT = 3;
	private static final int[] GUIDE_POINT_IDS = new int[] {
			R.id.user_guide_point_1, R.id.user_guide_point_2,
			R.id.user_guide_point_3 };
	private ViewPager appraisePager;
	private TabFragmentAdapter pagerAdapter = null;
	private ArrayList<Object> pageClasses = new ArrayList<Object>();
	private ImageView[] guidePoints = new ImageView[PAGE_COUNT];
	private CircleAvatar avatar = null;
	private TextView nameText = null;
	private TextView finishButton;
	private LinearLayout pointRoot;
	private TextView pointProgress;
	private String userId;
	private String groupId;
	private GroupInfoContent.GroupUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_user_appraise);

		userId = getIntent().getStringExtra(
				"INTENT_ANOTHER_USER_ID_KEY");
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		user = ChatDataManager.getInstance()
				.getGroupUser(groupId, userId);
		if (user == null) {
			// initViews is skipped on this path, so the view fields and the pager stay null.
			CommonUtils.showToast("该成员不存在", 10);
			this.finish();
		} else {
			resetSelectedIndex();
			initViews();

			UmengEvents.recordEvent(this, "TASK_APPRAISE");
		}
	}

	/**
	 * Returns the pager, which is null until initViews has run.
	 */
	public ViewPager restoreConnection() {
		return this.appraisePager;
	}

	/**
	 * Returns 0 before initViews and 3 after it.
	 */
	public int getPageCount() {
		return pageClasses.size();
	}

	private void initViews() {
		avatar = (CircleAvatar) findViewById(R.id.user_avatar);
		ImageLoader.getInstance().displayImage(user.getAvatar(), avatar,
				DefaultBitmaps.getTransparent(), this.resourceHolder);

		nameText = (TextView) findViewById(R.id.user_name);
		nameText.setText(user.getNickname() + "的贡献");

		finishButton = (TextView) findViewById(R.id.appraise_finish_btn);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupOneUserAppraiseActivity.this.finish();
			}
		});

		pointProgress = (TextView) findViewById(R.id.point_progress);
		appraisePager = (ViewPager) findViewById(R.id.appraise_page);
		pointRoot = (LinearLayout) findViewById(R.id.point_root);
		// The dots stay hidden unless there is more than one page. Dots beyond the page count are
		// set to GONE.
		pointRoot.setVisibility(View.INVISIBLE);
		for (int i = 0; i < PAGE_COUNT; i++) {
			guidePoints[i] = (ImageView) findViewById(GUIDE_POINT_IDS[i]);
		}
		pageClasses.add(GroupAppraiseChartFragment2.class);
		pageClasses.add(PercentAppraiseFragment.class);
		pageClasses.add(ScoreAppraiseFragment.class);

		if (pageClasses.size() > 1) {
			pointRoot.setVisibility(View.VISIBLE);
			for (int i = 0; i < PAGE_COUNT; i++) {
				if (i < pageClasses.size()) {
					guidePoints[i].setVisibility(View.VISIBLE);
				} else {
					guidePoints[i].setVisibility(View.GONE);
				}
			}
		}
		pagerAdapter = new TabFragmentAdapter(this.getSupportFragmentManager(),
				appraisePager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			@Override
			public void onPageSelected(int index) {
				updateGuidePoints(index);
			}

			@Override
			public void bindFragment(BaseFragment page, int index) {
				page.bindData(GroupOneUserAppraiseActivity.this, user,
						index, pagerAdapter);
			}

			@Override
			public BaseFragment createFragment(int index) {
				return null;
			}
		});
		pagerAdapter.setItems(pageClasses);
		appraisePager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
	}

	@Override
	public void onUserChanged(boolean isCacheObselete) {

	}

	// 更新指导点和文本内容
	public void updateGuidePoints(int index) {
		// Highlights the dot at the given index and dims the others. The counter uses PAGE_COUNT
		// as its denominator, for example index 1 shows "2/3".
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (i == index) {
				guidePoints[i].setImageResource(R.drawable.appraise_light_point);
			} else {
				guidePoints[i]
						.setImageResource(R.drawable.appraise_normal_point);
			}
		}
		pointProgress.setText((index + 1) + "/" + PAGE_COUNT);
	}

	public String getGroupId() {
		return groupId;
	}
}
