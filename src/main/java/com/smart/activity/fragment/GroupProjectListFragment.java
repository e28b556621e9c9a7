/*
 * Shows a group's projects in a pull-to-refresh list. Pulling down calls loadProjects, which
 * builds a ProjectListLoader: on its first start it seeds the list from ChatDataManager's cached
 * projects so rows appear before the server replies, and onResult replaces them with the server's
 * items and writes those back to the cache. Both lists are sorted with CreatedTimeComparator.
 * setFilters only stores the late and mine flags that the next load reads.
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
import com.smart.base.ProjectListAdapter;
import com.smart.base.ProjectListLoader;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupProjectListFragment extends BaseFragment {

	private PullToRefreshListView listView;
	private ArrayList<ProjectItemContent> projects = null;
	private ProjectListAdapter projectAdapter = null;
	private TextView emptyHint;
	private String groupId;
	/**
	 * Non-null while a load is pending; onResult clears it.
	 */
	private ProjectListLoader projectLoader = null;

	private boolean showLate = false;
	private boolean showMine = false;

	@Override
	public void bindData(GroupsBaseActivity activity, Object key, int pos,
			TabFragmentAdapter tabAdapter) {
		super.bindFragment(activity, pos, tabAdapter);

		// The key is the group id; an empty id means projects across all groups in loadProjects.
		this.groupId = (String) key;

	}

	@Override
	public void setEditMode(boolean b) {
		// Before the first load, defers to the list view's addEmptyHintView; after it, re-binds
		// the list and updates the hint only when no load is pending.
		if (!b) {
			if (projects == null) {
				listView.addEmptyHintView();
			} else {
				projectAdapter.setProjects(projects);
				if (projectLoader == null) {
					updateEmptyView();
				}
			}
		}
	}

	private void updateEmptyView() {
		// Requires projects to be non-null.
		if (projects.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_group_project_list, null);
		listView = (PullToRefreshListView) v.findViewById(R.id.project_list);
		emptyHint = (TextView) v.findViewById(R.id.empty_hint);
		emptyHint.setText("没有进行中的项目");
		projectAdapter = new ProjectListAdapter(hostActivity, false);
		listView.setAdapter(projectAdapter);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadProjects();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hostActivity.getSelectedIndex() == position
				|| hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	private void loadProjects() {
		if (projectLoader == null) {
			// showall is true only for an empty group id with neither filter set.
			boolean showall = (groupId.equals("") && !showLate && !showMine) ? true
					: false;
			projectLoader = new ProjectListLoader(groupId, 1, false, showall,
					showLate, showMine, new ProjectListLoader.Listener() {
						@Override
						public void onStart() {
							emptyHint.setVisibility(View.INVISIBLE);
							// The cache seed runs only on the first load; later loads keep the
							// shown list until results arrive.
							if (projects == null) {
								projects = new ArrayList<ProjectItemContent>();
								if (showMine) {
									projects.addAll(ChatDataManager
											.getInstance().getFavActiveProjects());
								} else if (showLate) {
									projects.addAll(ChatDataManager
											.getInstance().getVisibleProjects());
								} else if (groupId.equals("")) {
									List<ProjectItemContent> listItems = ChatDataManager
											.getInstance().getGroupProjects(
													groupId);
									// For an empty group id, cached projects whose is_archive is
									// "1" are left out.
									for (ProjectItemContent project : listItems)
										if (!(project.getIs_archive()
												.equals("1")))
											projects.add(project);
								} else {
									projects.addAll(ChatDataManager
											.getInstance().getGroupProjects(
													groupId));
								}
								Collections
										.sort(projects,
												new ProjectListContent.CreatedTimeComparator());
								projectAdapter.setProjects(projects);
							}
						}

						@Override
						public void onResult(boolean success,
								ArrayList<ProjectItemContent> items) {
							// Cleared so the next pull builds a new loader.
							projectLoader = null;
							if (success) {
								listView.finishRefresh();
								// Success discards the seeded rows and shows only the server's
								// items.
								projects.clear();
								projects.addAll(items);
								Collections.sort(projects,
										new ProjectListContent.CreatedTimeComparator());
								projectAdapter.setProjects(projects);
								updateEmptyView();

								ChatDataManager.getInstance().updateProjects(
										items);
							} else {
								// On failure the list keeps whatever it showed before.
								listView.cancelRefresh();
							}
						}
					});
		}
		projectLoader.execute2();
	}

	/**
	 * Inserts at the top without re-sorting, creating the list if nothing has loaded.
	 */
	public void addProject(ProjectItemContent item) {
		if (projects == null) {
			projects = new ArrayList<ProjectListContent.ProjectItemContent>();
		}
		projects.add(0, item);
		projectAdapter.setProjects(projects);
		updateEmptyView();
	}

	public void refresh() {
		listView.addEmptyHintView();
	}

	/**
	 * Stores the flags only; they take effect on the next loadProjects.
	 */
	public void setFilters(boolean isshowcompleted, boolean ismine) {
		showLate = isshowcompleted;
		showMine = ismine;
	}

}
