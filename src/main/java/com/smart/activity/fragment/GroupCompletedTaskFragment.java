/*
 * Shows a paged list of completed tasks for one tab of a group task screen, fetching 20 items per
 * page in the background. The tab key given to bindData chooses the query: customer, project or
 * workplan prefixes each have their own server call, and any other key goes to the group query.
 * loadData starts a LoadTasksTask at a page worked out from how many items are already held, and
 * onPostExecute merges the page and updates the footer, the empty hint and, for project tabs, a
 * row counting tasks the user cannot see. bindData must run before onCreateView, which reads the
 * host activity.
 */
package com.smart.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.smart.activity.GroupTaskListActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CompletedTaskAdapter;
import com.smart.base.SectionedListAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class GroupCompletedTaskFragment extends BaseFragment {

	// List of tasks.
	private ArrayList<JobItemContent> jobItems = null;
	/**
	 * Non-null while a fetch is running; loadData ignores new requests until onPostExecute clears
	 * it.
	 */
	private LoadTasksTask loadingTask = null;

	private BottomAlignPullToRefreshUISwipeTableView swipeTableView;
	private LoadMoreFooter loadMoreHelper = null;
	private CompletedTaskAdapter taskAdapter = null;

	private TextView emptyHint;

	// Tab key, e.g. prefixed with project_, customer_ or workplan_.
	private String tabKey;
	/**
	 * Created only for project tabs in onCreateView and null otherwise, which is why
	 * updateSectionVisibility checks isProjectKey first.
	 */
	private RelativeLayout sectionRoot;
	private TextView sectionText;

	/**
	 * Work plan id taken from the host, used by the workplan query and by plan task creation.
	 */
	private String groupId;

	@Override
	public void bindData(GroupsBaseActivity activity, Object key, int pos,
			TabFragmentAdapter tabAdapter) {
		super.bindFragment(activity, pos, tabAdapter);

		this.tabKey = (String) key;
		// The cast throws ClassCastException if the fragment is bound to any other activity type.
		hostActivity = (GroupTaskListActivity) activity;
		groupId = ((GroupTaskListActivity) activity).getWorkPlanId();
		Log.v("GroupCompleteTask", tabKey);
	}

	@Override
	public void setEditMode(boolean b) {
		// Only leaving edit mode while nothing has been loaded yet starts the first page, so later
		// resumes keep the list already shown.
		if (!b) {
			if (jobItems == null) {
				loadData(true);
			}
		}
	}

	private boolean isPlainTaskKey() {
		return !this.tabKey.startsWith("")
				&& !this.tabKey.startsWith("project_");

	}

	private boolean isProjectKey() {
		return this.tabKey.startsWith("project_");
	}

	private String getProjectId() {
		// For example "project_42" gives "42"; replaceFirst treats its first argument as a regex,
		// but this prefix has no special characters.
		return this.tabKey.replaceFirst("project_", "");
	}

	private boolean isCustomerKey() {
		return this.tabKey.startsWith("customer_");
	}

	private boolean isWorkplanKey() {
		return this.tabKey.startsWith("workplan_");
	}

	private String getRawKey() {
		return this.tabKey.replaceFirst("", "");
	}

	private String getCustomerId() {
		return this.tabKey.replaceFirst("customer_", "");
	}

	private void updateEmptyHint() {
		// Before the first successful load the hint is left as onPreExecute set it.
		if (jobItems != null) {
			if (jobItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches one page; result is written on the background thread and read in onPostExecute on
	 * the UI thread.
	 */
	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {
		private JobListContent result = null;

		private int page = 1;

		LoadTasksTask(int page) {
			super();
			this.page = page;
		}

		protected Void doInBackground(Void... params) {
			UserProfile profile = UserSession.getCurrentUser();
			// Prefixes are tested in this order, and a key matching none of them falls through to
			// the group query.
			if (isCustomerKey()) {
				result = ServerApi.listCustomerTasks(profile.getId(),
						profile.getToken(), getCustomerId(),
						"", page, 20);
			} else if (isProjectKey()) {
				result = ServerApi.getProjectTasks(profile.getId(),
						profile.getToken(), getProjectId(), page,
						20, true, false, false);
			} else if (isWorkplanKey()) {
			// Uses groupId and passes page and size as strings, without the session user's id or
			// token.
			result = ServerApi.getTaskForWorkPlan(groupId,"completed","" + page,"20");
			} else {
				result = ServerApi.getGroupTasks(profile.getId(),
						profile.getToken(), getRawKey(), page, 20,
						isPlainTaskKey(), true, false,
						false);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Later pages show the footer spinner; page 1 shows the host's tab loading state and
			// hides the section row until results arrive.
			if (page > 1) {
				loadMoreHelper.showLoading();
			} else {
				((GroupTaskListActivity) hostActivity).showLoading(position);
				updateSectionVisibility(false);
			}
			emptyHint.setVisibility(View.GONE);
			super.onPreExecute();
		}

		protected void onPostExecute(final Void unused) {
			// Cleared first so loadData can start another fetch from the footer or a resume.
			loadingTask = null;
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false)
					&& result.getData() != null) {
				if (jobItems == null) {
					jobItems = new ArrayList<JobItemContent>();
				}
				// Page 1 replaces the list rather than appending, and scrolls back to the top.
				if (page == 1) {
					jobItems.clear();
					((GroupTaskListActivity) hostActivity).hideLoading(position);
					swipeTableView.setSelection(0);
				}

				jobItems.addAll(result.getData());
				taskAdapter.setJobs(jobItems);
				int pageSize = result.getData().size();
				// A short page marks the end: with 45 tasks the pages hold 20, 20 and 5, so on
				// page 3 the footer is hidden and the host receives this page's count of 5.
				if (pageSize < 20) {
					((GroupTaskListActivity) hostActivity).setCompleteCount(pageSize);
					loadMoreHelper.hideFooter();
					updateSectionVisibility(true);
				} else {
					loadMoreHelper.showClickToLoad();
				}
				updateEmptyHint();
			} else {
				// A failed first page shows the host's failure state; a failed later page restores
				// the click-to-load footer so the user can try again.
				if (page == 1) {
					((GroupTaskListActivity) hostActivity).showFailure(position);
				} else {
					loadMoreHelper.showClickToLoad();
				}
			}
			super.onPostExecute(unused);
		}

	}

	public void loadData(boolean clear) {
		if (loadingTask == null) {
			// Integer division picks the next page: 40 items give 40/20+1 = 3, and 45 items also
			// give 3. With clear false, jobItems must already be non-null.
			int page = clear ? 1 : (jobItems.size() / 20 + 1);
			loadingTask = new LoadTasksTask(page);
			loadingTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when this fragment's tab is the host's selected or current tab.
		if (hostActivity.getSelectedIndex() == position
				|| hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.page_group_task_list, null);

		swipeTableView = (BottomAlignPullToRefreshUISwipeTableView) v
				.findViewById(R.id.task_list);
		swipeTableView.setSwipeMode(0);
		swipeTableView.setBottomView(((GroupTaskListActivity) hostActivity)
				.getBottomRoot());
		swipeTableView
				.setSectionClass(SectionedListAdapter.Section.class);

		// Pulling down does not reload; it opens task creation for the tab's context when the
		// access check passes, then ends the refresh animation in every case.
		swipeTableView
				.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
					@Override
					public void onRefresh() {
						if (CommonUtils.checkProfessionalAccess(hostActivity, "")) {
							if (isCustomerKey()) {
								ActivityNavigator.startCreateTask(
										hostActivity, "",
										"", getCustomerId(), false);

							} else if (isWorkplanKey()) {
								ActivityNavigator.startCreateTaskForPlan(hostActivity, CommonUtils.getOneHourLater(), CommonUtils.getTwoHoursLater(), groupId);

							} else if (isProjectKey()) {
								// Project tabs pass the host's group id together with the project
								// id.
								ActivityNavigator.startCreateTask(
										hostActivity,
										((GroupTaskListActivity) hostActivity)
												.getGroupId(),
										getProjectId(), "", false);
							} else {
								// Plain tabs pass the whole tab key as the group argument.
								ActivityNavigator.startCreateTask(hostActivity,
										tabKey, "", "", false);
							}
						}
						swipeTableView.finishRefreshing();
					}
				});

		loadMoreHelper = new LoadMoreFooter(hostActivity, swipeTableView,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData(false);
					}
				});
		// Starts with no data; rows arrive through setJobs in onPostExecute.
		taskAdapter = new CompletedTaskAdapter(hostActivity, null);
		if (isProjectKey()) {
			// Project tabs get an extra footer row, hidden until updateSectionVisibility(true)
			// finds unseen tasks.
			View sectionHeader = inflater.inflate(
					R.layout.listarray_crm_sale_target_section, null);
			swipeTableView.addFooterView(sectionHeader);
			sectionRoot = (RelativeLayout) sectionHeader
					.findViewById(R.id.section_root);
			sectionText = (TextView) sectionHeader
					.findViewById(R.id.section_text);
			sectionRoot.setVisibility(View.GONE);
		}
		swipeTableView.setAdapter(taskAdapter);
		emptyHint = (TextView) v.findViewById(R.id.empty_hint);
		// Empty-state text shown by updateEmptyHint when the loaded list is empty.
		emptyHint.setText("没有已完成的任务");
		return v;
	}

	private void updateSectionVisibility(boolean b) {
		if (isProjectKey()) {
			if (b) {
				int curCount = jobItems.size();
				// The host's count is parsed with 0 as default; with a count of "30" and 25
				// loaded, the row shows 5. When the count is not larger, the row keeps its current
				// visibility.
				int totalCount = CommonUtils.parseIntOrDefault(
						((GroupTaskListActivity) hostActivity).getCompleteCount(),
						0);
				if (totalCount > curCount) {
					sectionRoot.setVisibility(View.VISIBLE);
					sectionText.setText(totalCount - curCount + "条无权限查看任务");
				}
			} else {
				sectionRoot.setVisibility(View.GONE);
			}
		}
	}

}
