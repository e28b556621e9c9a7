/*
 * Shows one project's tasks page by page in a CompletedTaskAdapter, with a click-to-load footer
 * for further pages. It reports list scrolling and vertical drags to the host's TabSwitchListener.
 * bindData supplies the project, and onResume calls setEditMode(false) when this tab is selected,
 * which loads page 1 the first time; the footer's click loads the next page. Each PageLoadTask
 * appends its page of up to 20 items to the jobs list and hands that list to the adapter. It also
 * writes the project's total and completed counts back through ChatDataManager.
 */
package com.smart.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.ProjectTaskListActivity;
import com.smart.activity.ProjectTaskListActivity.TabSwitchListener;
import com.smart.base.CommonUtils;
import com.smart.base.CompletedTaskAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.UserProfile;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ProjectPagedTaskFragment extends BaseFragment {
	
	private UITableView taskList;
	private TextView emptyHint;
	private CompletedTaskAdapter adapter;
	/**
	 * Null until the first successful page; the list itself is handed to the adapter, and its size
	 * also sets the next page number.
	 */
	private ArrayList<JobListContent.JobItemContent> jobs = null;
	private ProjectListContent.ProjectItemContent project;
	/**
	 * Set while a page loads; loadPage ignores calls until onPostExecute clears it, so a footer
	 * click during a load does nothing.
	 */
	private PageLoadTask pageLoadTask = null;
	private LoadMoreFooter loadMoreHelper;
	
	private TabSwitchListener scrollCallback = null;
	private int lastTouchY;
	private int scrollThreshold = CommonUtils.dpToPx(50);
	private boolean touching = false;
	/**
	 * Lowest header offset ever reported: a header scrolled 200dp up is reported as -180dp.
	 */
	private int headerHeight = CommonUtils.dpToPx(180);
	private int firstVisibleItem = 0;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int pos, TabFragmentAdapter mAdapter) {
		super.bindFragment(activity, pos, mAdapter);
		project = (ProjectListContent.ProjectItemContent) data;
	}
	
	@Override
	public void setEditMode(boolean isEdit) {
		if (!isEdit) {
			if (jobs == null) {
				loadPage(true);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.page_project_task_list, null);
		adapter = new CompletedTaskAdapter(this.hostActivity, null);
		View head = inflater.inflate(R.layout.head_project_task_empty_header, null);
		taskList = (UITableView) view.findViewById(R.id.project_list);
		taskList.addHeaderView(head);
		// A footer click loads the page after the ones already held.
		loadMoreHelper = new LoadMoreFooter(hostActivity, taskList, 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadPage(false);
					}
				});
		taskList.setAdapter(adapter);
		taskList.setOnScrollListener(new PageScrollListener());
		// Reports vertical drags longer than half the threshold to the tab switcher.
		taskList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!touching) {
						lastTouchY = (int) event.getY();
						touching = true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int currentY = (int) event.getY();
					if (!touching) {
						touching = true;
						lastTouchY = currentY;
					}
					if (touching && scrollCallback != null) {
						// Downward drags reset the reference point every time; upward drags reset
						// it only when the callback returns false.
						if (currentY - lastTouchY > scrollThreshold/2) {
							lastTouchY = (int) event.getY();
							if (!scrollCallback.onTabSwitchScroll(false)) {
								lastTouchY = (int) event.getY();
							}
						} else if (lastTouchY - currentY >= scrollThreshold/2) {
							if (!scrollCallback.onTabSwitchScroll(true)) {
								lastTouchY = (int) event.getY();
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					touching = false;
					break;
				}
				// Returning false lets the list scroll as usual.
				return false;
			}
		});
		emptyHint = (TextView) view.findViewById(R.id.empty_hint);	
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (hostActivity.getSelectedIndex() == position || hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}
	
	public void ensureScrollPosition(int position) {	
		// Steps back two rows from the last visible position before comparing it with the last job
		// index. When the end of the list is visible it jumps to the top; otherwise it reports the
		// header offset or a start signal.
		int lastPos = taskList.getLastVisiblePosition()-2;
		int allSize = jobs != null ? jobs.size() : 0;
		allSize--;
		if (lastPos < allSize) {
			View view = taskList.getChildAt(0);
			if (view != null) {
				if (firstVisibleItem == 0) {
					int top = view.getTop();
					scrollCallback.onTabSwitchPosition(top);
				} else {
					scrollCallback.onTabSwitchStart();
				}
			}
		} else {
			taskList.setSelection(0);
		}
	}
	
	/**
	 * The next page number comes from integer division of the loaded count by the page size of 20:
	 * 40 jobs give page 3. A non-reset call needs jobs to exist already.
	 */
	public void loadPage(boolean isReset) {
		if (pageLoadTask == null) {
			int pageIndex = 1;
			if (!isReset) {
				pageIndex = (jobs.size()/20) + 1;
			} 
			pageLoadTask = new PageLoadTask(pageIndex);
			pageLoadTask.executeOnExecutor(BaseRequest.executor, new Void[] {});
		}
	}
	
	public class PageLoadTask extends AsyncTask<Void, Void, Void> {
		
		private UserProfile user = UserSession.getCurrentUser();
		private JobListContent result;
		private int pageIndex;

		PageLoadTask(int pageIndex) {
			this.pageIndex = pageIndex;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Requests page pageIndex with a page size of 20.
			result = ServerApi.getProjectTasks(user.getId(), user.getToken(), project.getId(), pageIndex, 20, true, false, false);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Later pages show progress in the footer; page 1 shows the tab's loading state.
			if (pageIndex > 1) {
				loadMoreHelper.showLoading();
			} else {
				((ProjectTaskListActivity)hostActivity).showTabLoading(position);
			}
			emptyHint.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Cleared before anything else so a failed page can be retried.
			pageLoadTask = null;
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
				if (jobs == null) {
					jobs = new ArrayList<JobListContent.JobItemContent>();
				}
				// Page 1 replaces the list; later pages append to it.
				if (pageIndex == 1) {
					jobs.clear();
					((ProjectTaskListActivity)hostActivity).hideTabLoading(position);
				} 
				// A page shorter than 20 is taken as the last one, so the footer is hidden; a full
				// page offers another load.
				if (result.getData().size() < 20) {
					loadMoreHelper.hideFooter();
				} else {
					loadMoreHelper.showClickToLoad();
				}
				jobs.addAll(result.getData());
				setItems(jobs);
				// This local project, looked up by id, shadows the field. Its counts are updated
				// from this response and saved through a one-item list.
				ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(ProjectPagedTaskFragment.this.project.getId());
				project.setTotal_count(result.getTotal_count());
				project.setComplete_count(result.getComplete_count());
				
				ArrayList<ProjectListContent.ProjectItemContent> projects = new ArrayList<ProjectListContent.ProjectItemContent>();
				projects.add(project);
				ChatDataManager.getInstance().updateProjects(projects);
			} else {
				// A failed first page shows the tab error; a failed later page restores the footer
				// so the user can try again.
				if (pageIndex == 1) {
					((ProjectTaskListActivity)hostActivity).showTabError(position);
				} else if (pageIndex > 1) {
					loadMoreHelper.showClickToLoad();
				}
			}
		}
		
	}
	
	/**
	 * Leaves the hint untouched before the first load; with tasks present it uses INVISIBLE, which
	 * keeps the hint's layout space.
	 */
	private void updateEmptyHint() {
		if (jobs != null) {
			if (jobs.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setItems(ArrayList<JobListContent.JobItemContent> jobs) {
		adapter.setJobs(jobs);
		updateEmptyHint();
	}
	
	/**
	 * Prefixes offset 0 with 今天 and offset 1 with 明天.
	 */
	public String formatDateLabel(int days){
		String time = "";
		if(days == 0){
			time = "今天 " + CommonUtils.formatDateWithWeekday(days);
		} else if(days == 1){
			time = "明天 " + CommonUtils.formatDateWithWeekday(days);
		} else{
			time = CommonUtils.formatDateWithWeekday(days);
		}
		
		return time;
	}
	
	public void setScrollCallback(TabSwitchListener listener) {
		scrollCallback = listener;
	}
	
	private final class PageScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Stored for ensureScrollPosition.
			ProjectPagedTaskFragment.this.firstVisibleItem = firstVisibleItem;
			// While the header is first, its top offset clamped at -headerHeight is reported;
			// after it scrolls away only a start signal is sent.
			if (firstVisibleItem == 0) {
				View firstView = taskList.getChildAt(0);
				if (firstView != null) {
					int top = Math.max(firstView.getTop(), -headerHeight);
					if (scrollCallback != null) {
						scrollCallback.onTabSwitchPosition(top);
					}
				}
			} else {
				if (scrollCallback != null) {
					scrollCallback.onTabSwitchStart();
				}
			}
		}
	}
}
