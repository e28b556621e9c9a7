/*
 * Lists a group's projects in a pull-to-refresh list, fetched 20 at a time through
 * ProjectListLoader with the archive and status filters set by setFilters. A pull reloads from
 * page 1 and replaces the list, while the LoadMoreFooter click fetches the next page and appends
 * it. At most one loader runs at a time. Each successful result updates the adapter, the footer
 * and the empty-state text.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.GroupProjectListActivity;
import com.smart.base.ProjectListAdapter;
import com.smart.base.ProjectListLoader;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ProjectListContent;
import com.smart.custom.LoadMoreFooter;

import java.util.ArrayList;

public class ProjectListFragment extends BaseFragment {
	private GroupsBaseActivity groupsActivity;
	private String groupId;
	private PullToRefreshListView projectList;
	private TextView emptyHint;
	/**
	 * Null until the first successful load; setEditMode uses that to choose between
	 * addEmptyHintView and updating the empty hint.
	 */
	private ArrayList<ProjectListContent.ProjectItemContent> projects = null;
	private ProjectListAdapter projectAdapter = null;
	private ProjectListLoader projectLoader = null;
	private LoadMoreFooter pullRefreshHelper;
	/**
	 * Read only when a load starts; changing them through setFilters does not reload by itself.
	 */
	private boolean archiveFilter = false, statusFilter = false;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object obj,
			int position, TabFragmentAdapter adapter) {
		super.bindFragment(activity, position, adapter);
		this.groupsActivity = activity;
		// bindData must run before onCreateView, which builds the adapter and footer from
		// groupsActivity.
		this.groupId = (String) obj;
	}
	
	@Override
	public void setEditMode(boolean onlySetData) {
		if (!onlySetData) {
			if (projects == null) {
				projectList.addEmptyHintView();
			} else {
				updateEmptyHint();
			}
		}
	}
	
	private void updateEmptyHint() {
		if (projects.isEmpty())
			emptyHint.setVisibility(View.VISIBLE);
		else 
			emptyHint.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.page_group_project_list, null);
		projectList = (PullToRefreshListView) baseView.findViewById(R.id.project_list);
		emptyHint = (TextView) baseView.findViewById(R.id.empty_hint);
		emptyHint.setText("没有已归档的项目");
		projectAdapter = new ProjectListAdapter(groupsActivity, true);
		pullRefreshHelper = new LoadMoreFooter(groupsActivity, projectList, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				loadProjects(false);
			}
		});
		projectList.setAdapter(projectAdapter);
		projectList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				loadProjects(true);
			}
		});
		return baseView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads when this tab is either the selected index or the current tab index; resetting the
		// selected index keeps a later resume from repeating it.
		if (groupsActivity.getSelectedIndex() == this.position || groupsActivity.getTabIndex() == this.position) {
			groupsActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	private void loadProjects(final boolean refresh) {
		// While a loader is running, further calls do nothing rather than queue.
		if (projectLoader == null) {
			int page = 1;
			// Next page from the count held: 40 projects gives page 3, and so does 45. This needs
			// projects to be non-null, meaning a prior successful load.
			if (!refresh) 
				page = (projects.size()  / 20) + 1;
			// An empty groupId with both filters off requests the full list.
			final boolean isAllList = groupId.equals("") && !archiveFilter && !statusFilter;
			projectLoader = new ProjectListLoader(groupId, page, true, isAllList, archiveFilter, statusFilter, new ProjectListLoader.Listener(){

				@Override
				public void onStart() {
					if (!refresh) 
						pullRefreshHelper.showLoading();
					emptyHint.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onResult(boolean success, ArrayList<ProjectListContent.ProjectItemContent> items) {
					// Cleared first so a new load can start from any callback path below.
					projectLoader = null;
					projectList.finishRefresh();
					if (success) {
						if (projects == null)
							projects = new ArrayList<ProjectListContent.ProjectItemContent>();
						if (refresh) {
							projects.clear();
						}
						projects.addAll(items);
						// A full page of 20 may mean more exist, so the footer offers another
						// load; a shorter page hides it.
						if (items.size() == 20) 
							pullRefreshHelper.showClickToLoad();
						else 
							pullRefreshHelper.hideFooter();
						// For an empty groupId, a GroupProjectListActivity host is given the total
						// number of projects now held.
						if (groupId.equals("")) {
							if (groupsActivity instanceof GroupProjectListActivity) {
								GroupProjectListActivity activity = (GroupProjectListActivity) groupsActivity;
								activity.updateArchiveCount(projects.size());
							}
						}
						projectAdapter.setProjects(projects);
						updateEmptyHint();
					} else {
						// A failed refresh leaves the held list unchanged; a failed page load
						// re-offers the footer so the user can retry.
						if (!refresh) {
							pullRefreshHelper.showClickToLoad();
						}
					}
				}});
			projectLoader.execute2();
		}
	}
	
	public void refreshList() {
		projectList.addEmptyHintView();
	}
	
	public void setFilters(boolean archive, boolean status) {
		this.archiveFilter = archive;
		this.statusFilter = status;
	}
	
}
