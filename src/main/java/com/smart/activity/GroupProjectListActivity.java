/*
 * Shows projects in two tabs, active and archived, using a ViewPager whose pages are
 * GroupProjectListFragment and ProjectListFragment. Counts passed in through the intent label the
 * tabs at first. ProjectCountTask then fetches fresh counts in the background, stores them,
 * relabels the tabs and puts them in the activity result for the caller. The tab indicator and the
 * pager follow each other: a tab tap moves the pager through selectTab, and a page change moves
 * the indicator through onPageSelected. The title bar's right button opens a chooser that routes
 * to project creation.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupProjectListFragment;
import com.smart.activity.fragment.ProjectListFragment;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupProjectAndTaskCountContent;
import com.smart.content.ProjectListContent;
import com.smart.custom.IndicateTabView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class GroupProjectListActivity extends GroupsBaseActivity {
	private static final String TAB_ACTIVE = "进行中";
	private static final String TAB_ARCHIVED = "已归档";

	private LinearLayout leftButton;
	private TextView leftText;
	private LinearLayout rightButton;
	private TextView rightText;
	private IndicateTabView tabIndicator;
	private ViewPager	  pager;

	private ArrayList<String> tabTitles     = new ArrayList<String>();
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private TabFragmentAdapter pagerAdapter;
	private String groupId;
	private boolean crossGroupFlag = false;
	private boolean favoriteFlag   = false;
	/**
	 * Null means no count is known, so refreshTabTitles shows that tab's bare title.
	 */
	private String projectCount    = null;
	private String archiveCount    = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_project_list);

		// An empty groupId makes ProjectCountTask fetch the all-projects count instead of one
		// group's.
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		crossGroupFlag = getIntent().getBooleanExtra(
				"INTENT_PROJECT_TRANS_GROUP_KEY", false);
		favoriteFlag = getIntent().getBooleanExtra(
				"INTENT_PROJECT_FAV_KEY", false);
		projectCount = getIntent().getStringExtra(
				"INTENT_PROJECT_COUNT_KEY");
		archiveCount = getIntent().getStringExtra(
				"INTENT_PROJECT_ARCHIVE_KEY");

		// initViews must come first: initPager and its callbacks use pager and tabIndicator, which
		// initViews assigns.
		initViews();
		initPager();
		new ProjectCountTask().executeOnExecutor(BaseRequest.executor);
		// Stays the result until ProjectCountTask succeeds and sendResultCounts replaces it with
		// RESULT_OK and the counts.
		setResult(RESULT_CANCELED);
	}

	private void initViews() {
		LinearLayout bottomDivider = (LinearLayout) findViewById(
				R.id.groups_titlebar_bottom_divider);
		if (bottomDivider != null) {
			bottomDivider.setVisibility(View.INVISIBLE);
		}

		tabTitles.add(TAB_ACTIVE);
		tabTitles.add(TAB_ARCHIVED);
		tabIndicator = (IndicateTabView) findViewById(R.id.project_indicate_tab);
		tabIndicator.addTabs(tabTitles);
		tabIndicator.setOnTabChangedListener(
				new IndicateTabView.OnTabChangedListener() {
					@Override
					public void onTabChanged(String tabTitle) {
						// Labels can carry a count suffix, for example TAB_ACTIVE + " (3)", so
						// contains rather than equals maps the label back to its index; the first
						// match wins.
						for (int i = 0; i < tabTitles.size(); i++) {
							if (tabTitle.contains(tabTitles.get(i))) {
								selectTab(i);
								break;
							}
						}
					}
				});
		pager = (ViewPager) findViewById(R.id.project_page);

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("项目");
		rightButton = (LinearLayout) findViewById(
				R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chooser opens only when checkProfessionalAccess returns true.
				if (CommonUtils.checkProfessionalAccess(
						GroupProjectListActivity.this, null)) {
					restoreConnection();
				}
			}
		});
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("新建项目");

		refreshTabTitles();
	}

	/**
	 * Offers three labels and compares the chosen one back against the same literals. The cancel
	 * label matches neither branch, so it only dismisses. The in-group route embeds groupId
	 * followed by 0, and the cross-group route uses the fixed path segments 0 and 1.
	 */
	public void restoreConnection() {
		ArrayList<CharSequence> titleList = new ArrayList<CharSequence>();
		titleList.add("跨部门项目");
		titleList.add("部门内项目");
		titleList.add("取消");

		final CharSequence[] items =
				titleList.toArray(new CharSequence[titleList.size()]);
		DialogUtils2.createTitledDialog(this, "").setItems(items,
				new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence chosen = items[which];

						if (chosen.equals("部门内项目")) {
							Router.getInstance().open("project/create/" + groupId + "/0");
						} else if (chosen.equals("跨部门项目")) {
							Router.getInstance().open("project/create/0/1");
						}
					}
				}).setTitle("请选择").create().show();
	}

	/**
	 * Each tab is labelled on its own, so one count can show while the other is null. For example,
	 * projectCount "5" gives TAB_ACTIVE + " (5)". Positions come from indexOf, so the order of
	 * tabTitles decides which tab is updated.
	 */
	private void refreshTabTitles() {
		if (projectCount == null) {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_ACTIVE), TAB_ACTIVE);
		} else {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_ACTIVE),
					TAB_ACTIVE + " (" + projectCount + ")");
		}
		if (archiveCount == null) {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_ARCHIVED), TAB_ARCHIVED);
		} else {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_ARCHIVED),
					TAB_ARCHIVED + " (" + archiveCount + ")");
		}
	}

	/**
	 * Lets other code push an archive count as an int. A later successful ProjectCountTask
	 * overwrites it with the server value.
	 */
	public void updateArchiveCount(int count) {
		archiveCount = "" + count;
		refreshTabTitles();
	}

	/**
	 * Moves the pager only when the indicator is not already on that index. This ends the round
	 * trip when onPageSelected hands the selection back to the indicator.
	 */
	public void selectTab(int index) {
		if (index != tabIndicator.getCurSelectTab()) {
			pager.setCurrentItem(index, true);
		}
	}

	/**
	 * Page order must match tabTitles: index 0, the active tab, is GroupProjectListFragment, and
	 * index 1, the archived tab, is ProjectListFragment.
	 */
	public void initPager() {
		fragmentClasses.add(GroupProjectListFragment.class);
		fragmentClasses.add(ProjectListFragment.class);

		pagerAdapter = new TabFragmentAdapter(
				getSupportFragmentManager(), pager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			@Override
			public void onPageSelected(int pos) {
				tabIndicator.selectTab(tabTitles.get(pos));
			}

			@Override
			public void bindFragment(BaseFragment fragment, int pos) {
				// Every page gets the activity, groupId, its position and the adapter. The two
				// filter flags are then passed to whichever of the two fragment types it is.
				fragment.bindData(GroupProjectListActivity.this,
						groupId, pos, pagerAdapter);
				if (fragment instanceof GroupProjectListFragment) {
					((GroupProjectListFragment) fragment).setFilters(
							crossGroupFlag, favoriteFlag);
				} else if (fragment instanceof ProjectListFragment) {
					((ProjectListFragment) fragment).setFilters(
							crossGroupFlag, favoriteFlag);
				}
			}

			@Override
			public BaseFragment createFragment(int pos) {
				return null;
			}
		});
		pagerAdapter.setItems(fragmentClasses);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
	}

	@Override
	public void onUserChanged(boolean resumeChatService) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The instanceof checks also skip a page that getFragment returns as null, so an unbuilt
		// page is simply not refreshed.
		if (requestCode == 34
				&& resultCode == RESULT_OK) {
			new ProjectCountTask().executeOnExecutor(BaseRequest.executor);
			BaseFragment baseFragment = pagerAdapter.getFragment(
					tabTitles.indexOf(TAB_ACTIVE));
			if (baseFragment instanceof GroupProjectListFragment) {
				((GroupProjectListFragment) baseFragment).refresh();
			}
			baseFragment = pagerAdapter.getFragment(tabTitles.indexOf(TAB_ARCHIVED));
			if (baseFragment instanceof ProjectListFragment) {
				((ProjectListFragment) baseFragment).refreshList();
			}
		} else if (requestCode == 33
				&& resultCode == RESULT_OK) {
			new ProjectCountTask().executeOnExecutor(BaseRequest.executor);
			ProjectListContent.ProjectItemContent item = data.getParcelableExtra(
					"INTENT_PROJECT_DETAIL_KEY");
			BaseFragment baseFragment = pagerAdapter.getFragment(
					tabTitles.indexOf(TAB_ACTIVE));
			if (baseFragment instanceof GroupProjectListFragment && item != null) {
				((GroupProjectListFragment) baseFragment).refresh();
			}
		}
	}

	/**
	 * Either extra may be null if that count was never known.
	 */
	private void sendResultCounts() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_PROJECT_COUNT_KEY", projectCount);
		intent.putExtra("INTENT_PROJECT_ARCHIVE_KEY", archiveCount);
		setResult(RESULT_OK, intent);
	}

	/**
	 * doInBackground picks one endpoint in this order of precedence: favorites, then cross-group,
	 * then all projects when groupId is empty, else the single group. The response is kept in the
	 * result field and read back in onPostExecute on the UI thread. Counts, labels and the
	 * activity result change only when the response passes checkResponseSuccess and has data.
	 * Otherwise the earlier labels stay.
	 */
	public class ProjectCountTask extends AsyncTask<Void, Void, Void> {
		GroupProjectAndTaskCountContent result = null;

		@Override
		protected Void doInBackground(Void... params) {
			if (favoriteFlag) {
				result = ServerApi.getFavoriteProjectCount();
			} else if (crossGroupFlag) {
				result = ServerApi.getCrossGroupProjectCount(currentUser.getId(), currentUser.getToken());
			} else if (groupId.equals("")) {
				result = ServerApi.getAllProjectCount(currentUser.getId(), currentUser.getToken());
			} else {
				result = ServerApi.getGroupCount(currentUser.getId(), currentUser.getToken(), groupId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			if (CommonUtils.checkResponseSuccess(result, GroupProjectListActivity.this, false) &&
					result.getData() != null) {
				projectCount = result.getData().getProject_count();
				archiveCount = result.getData().getArchive_count();
				sendResultCounts();
				refreshTabTitles();
			}
		}
	}
}
