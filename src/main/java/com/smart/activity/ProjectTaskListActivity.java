package com.smart.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.ProjectGroupedTaskFragment;
import com.smart.activity.fragment.ProjectPagedTaskFragment;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ProjectListContent;
import com.smart.service.ChatDataManager;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

import java.util.ArrayList;

/**
 * The tasks of one project (INTENT_PROJECT_ID_KEY) in two tabs: those in progress, grouped, and
 * the completed ones, a page at a time. Each tab shows while its page loads and when loading
 * failed. Scrolling a list up folds the project header away, and scrolling back to the top shows
 * it again.
 */
public class ProjectTaskListActivity extends GroupsBaseActivity {

	/** The pages tell the screen how their list scrolls, so the header can follow. */
	public interface TabSwitchListener {
		/** The list is dragged up (true) or down; returns whether the header changed. */
		boolean onTabSwitchScroll(boolean up);

		/** The list is at its top, its first row at the given offset. */
		void onTabSwitchPosition(int top);

		/** The list has scrolled past its first row. */
		void onTabSwitchStart();
	}

	private static final String[] TAB_TITLES = {"进行中", "已完成"};

	private ProjectListContent.ProjectItemContent project;
	private View headerView;
	private final TextView[] tabTexts = new TextView[2];
	private final ProgressBar[] tabLoadings = new ProgressBar[2];
	private TabFragmentAdapter pagerAdapter;

	private final TabSwitchListener tabSwitchListener = new TabSwitchListener() {
		@Override
		public boolean onTabSwitchScroll(boolean up) {
			int visibility = up ? View.GONE : View.VISIBLE;
			if (headerView.getVisibility() == visibility) {
				return false;
			}
			headerView.setVisibility(visibility);
			return true;
		}

		@Override
		public void onTabSwitchPosition(int top) {
			headerView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTabSwitchStart() {
			headerView.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_task_list);
		project = ChatDataManager.getInstance().findProjectById(getIntent().getStringExtra("INTENT_PROJECT_ID_KEY"));
		if (project == null) {
			finish();
			return;
		}

		LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("项目任务");
		headerView = findViewById(R.id.project_header);
		((TextView) findViewById(R.id.project_name)).setText(project.getTitle());

		final ViewPager pager = (ViewPager) findViewById(R.id.task_pager);
		int[] tabIds = {R.id.tab_doing, R.id.tab_done};
		int[] loadingIds = {R.id.tab_doing_loading, R.id.tab_done_loading};
		for (int i = 0; i < 2; i++) {
			final int index = i;
			tabTexts[i] = (TextView) findViewById(tabIds[i]);
			tabTexts[i].setText(TAB_TITLES[i]);
			tabTexts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(index);
				}
			});
			tabLoadings[i] = (ProgressBar) findViewById(loadingIds[i]);
			tabLoadings[i].setVisibility(View.GONE);
		}

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				fragment.bindData(ProjectTaskListActivity.this, project, position, pagerAdapter);
				if (fragment instanceof ProjectGroupedTaskFragment) {
					((ProjectGroupedTaskFragment) fragment).setScrollCallback(tabSwitchListener);
				} else if (fragment instanceof ProjectPagedTaskFragment) {
					((ProjectPagedTaskFragment) fragment).setScrollCallback(tabSwitchListener);
				}
			}

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabTexts.length; i++) {
					tabTexts[i].setTextColor(i == position ? 0xFF4385F5 : 0xFF999999);
				}
			}
		});
		ArrayList<Class<?>> pages = new ArrayList<Class<?>>();
		pages.add(ProjectGroupedTaskFragment.class);
		pages.add(ProjectPagedTaskFragment.class);
		pagerAdapter.setItems(pages);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
	}

	public void showTabLoading(int position) {
		tabLoadings[position].setVisibility(View.VISIBLE);
		tabTexts[position].setText(TAB_TITLES[position]);
	}

	public void hideTabLoading(int position) {
		tabLoadings[position].setVisibility(View.GONE);
		tabTexts[position].setText(TAB_TITLES[position]);
	}

	public void showTabError(int position) {
		tabLoadings[position].setVisibility(View.GONE);
		tabTexts[position].setText(TAB_TITLES[position] + "(加载失败)");
	}

	@Override
	public void onUserChanged(boolean newUser) {
	}
}
