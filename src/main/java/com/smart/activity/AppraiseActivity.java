/*
 * Displays a user's appraisal as swipeable pages with dot indicators and a page counter. The
 * UserAnalysis from the intent decides the pages: a total page and a completion page always, and a
 * score page only when the self task count is non-zero. Pages are given to TabFragmentAdapter as
 * fragment classes; its PageProvider binds the analysis into each fragment and, on page change,
 * updates the dots and the title.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.activity.fragment.AppraiseCompleteFragment;
import com.smart.activity.fragment.AppraiseScoreFragment2;
import com.smart.activity.fragment.AppraiseTotalFragment;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.UserAnalysisContent;

import java.util.ArrayList;

public class AppraiseActivity extends GroupsBaseActivity {
	private ViewPager viewPager = null;
	private TextView finishBtn = null;
	private TabFragmentAdapter pagerAdapter = null;
	/**
	 * Holds fragment classes, not instances, passed to the adapter by setItems.
	 */
	private ArrayList<Object> pages = new ArrayList<Object>();
	private static final int PAGE_COUNT = 3;
	private LinearLayout pointRoot = null;
	private TextView pointProgress;
	/**
	 * Fixed at three dot views; at most three pages are ever added, so every page index has a dot.
	 */
	private ImageView pointViews[] = new ImageView[PAGE_COUNT];
	private static final int pointIds[] = { R.id.user_guide_point_1, R.id.user_guide_point_2,
			R.id.user_guide_point_3};
	
	private UserAnalysisContent.UserAnalysis userAnalysis = null;
	private TextView titleText;
    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_appraise);

		Intent intent = getIntent();
		userAnalysis = intent.getParcelableExtra("INTENT_USER_ANALYSIS_KEY");

		resetSelectedIndex();
		this.initViews();
		UmengEvents.recordEvent(this, "TASK_APPRAISE");
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public int getPageCount() {
		return pages.size();
	}

	private void initViews() {
		titleText = (TextView)findViewById(R.id.appraise_title);
		finishBtn = (TextView) findViewById(R.id.appraise_finish_btn);
		finishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});

		viewPager = (ViewPager) findViewById(R.id.appraise_page);
		pointProgress = (TextView) findViewById(R.id.point_progress);
		pointRoot = (LinearLayout) findViewById(R.id.point_root);
		pointRoot.setVisibility(View.INVISIBLE);

		for (int i = 0; i < PAGE_COUNT; i++) {
			pointViews[i] = (ImageView) findViewById(pointIds[i]);
		}

		pages.add(AppraiseTotalFragment.class);
		pages.add(AppraiseCompleteFragment.class);
        // A count parsed as 0 leaves out the score page, so only two pages are shown.
        int taskCount = CommonUtils.parseIntOrDefault(userAnalysis.getSelf_task_count(), 0);
		if (taskCount != 0) {
			pages.add(AppraiseScoreFragment2.class);
		}

		// Dots beyond the page count are hidden; with two pages the third dot is GONE.
		if (pages.size() > 1) {
			pointRoot.setVisibility(View.VISIBLE);

			for (int i = 0; i < PAGE_COUNT; i++) {
				if (i < pages.size())
					pointViews[i].setVisibility(View.VISIBLE);
				else
					pointViews[i].setVisibility(View.GONE);
			}
		}

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			@Override
			public void onPageSelected(int afterPage) {
				// The title is chosen from the fragment now shown: the score page gets a fixed
				// text, while the other two clear it.
				updatePoints(afterPage);

                if(pagerAdapter.getCurrentFragment() != null ) {
                    if (pagerAdapter.getCurrentFragment() instanceof AppraiseTotalFragment) {
                        titleText.setText("");
                    }
                    else if (pagerAdapter.getCurrentFragment() instanceof AppraiseCompleteFragment) {
                        titleText.setText("");
                    } else {
                        titleText.setText("最近七天执行力评估");
                    }
                }
			}

			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				// Every fragment gets the same analysis plus its position and the adapter.
				fragment.bindData(AppraiseActivity.this, userAnalysis,position, pagerAdapter);
			}

		});
		pagerAdapter.setItems(pages);

		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);

	}

	@Override
	public void onUserChanged(boolean userChanged) {

	}

	/**
	 * Lights the dot at position and dims the rest; e.g. position 1 with three pages lights the
	 * second dot and shows "2/3".
	 */
	public void updatePoints(int position) {
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (i == position)
				pointViews[i].setImageResource(R.drawable.appraise_light_point);
			else
				pointViews[i].setImageResource(R.drawable.appraise_normal_point);
		}

		pointProgress.setText((position + 1) + "/" + pages.size());
	}

}
