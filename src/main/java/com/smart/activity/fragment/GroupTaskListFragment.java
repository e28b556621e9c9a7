/*
 * Lists one kind of pending task as dated sections and opens a task's detail when a row is tapped.
 * The prefix of the task type string from bindData decides which server query LoadTasksTask runs
 * and which create-task screen a pull-down opens; pulling down never reloads the list. loadTasks
 * runs while jobs is still null, trying a preliminary query before the background one. Each
 * successful result goes through setJobs, which sorts the list and rebuilds the adapter's
 * sections. The host must be a GroupTaskListActivity, which supplies the work plan id, the bottom
 * view, the task count and the loading state.
 */
package com.smart.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.smart.activity.GroupTaskListActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.SectionedListAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;
import java.util.Collections;

public class GroupTaskListFragment extends BaseFragment {
	private BottomAlignPullToRefreshUISwipeTableView listView;
	private TextView emptyHint;
	private String taskType;
	/**
	 * Null until the first result arrives; setEditMode uses this to load only once.
	 */
	private ArrayList<JobItemContent> jobs = null;
	private TaskListAdapter adapter = null;
	private LoadTasksTask loadTask = null;
	/**
	 * Created only for project tasks, so only the project paths touch sectionRoot and sectionText.
	 */
	private RelativeLayout sectionRoot;
	private TextView sectionText;
	private String groupId;

	@Override
	public void bindData(GroupsBaseActivity activity, Object param, int index, TabFragmentAdapter parent) {
		bindFragment(activity, index, parent);
		taskType = (String) param;
		// Requires the host to be a GroupTaskListActivity; the work plan id is read once, here.
		groupId = ((GroupTaskListActivity)activity).getWorkPlanId();

		Log.v("GroupDoingTask", taskType);
	}

	@Override
	public void setEditMode(boolean mode) {
		if (!mode) {
			// Loads only the first time. Nothing else here sets jobs back to null, so later visits
			// keep the current list.
			if (jobs == null) {
				loadTasks();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_group_task_list, null);
		listView = (BottomAlignPullToRefreshUISwipeTableView) view.findViewById(R.id.task_list);
		listView.setSwipeMode(0);
		listView.setBottomView(((GroupTaskListActivity)hostActivity).getBottomRoot());
		listView.setSectionClass(SectionedListAdapter.Section.class);
		listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
			@Override
			public void onRefresh() {
				// The pull gesture is ended at once because it opens a create-task screen instead
				// of reloading.
				listView.finishRefreshing();
				if (CommonUtils.checkProfessionalAccess(hostActivity, "")) {
					// Checked in this order: customer, work plan, project, then the raw type
					// passed as the group id. For a work plan, the new task gets a start one hour
					// from now and an end two hours from now.
					if (isCustomerTask()) {
						ActivityNavigator.startCreateTask(hostActivity, "", "", getCustomerId(), false);
					} else if (isWorkplanTask()) {
						ActivityNavigator.startCreateTaskForPlan(hostActivity, CommonUtils.getOneHourLater(), CommonUtils.getTwoHoursLater(), groupId);
					} else if (isProjectTask()) {
						ActivityNavigator.startCreateTask(hostActivity, ((GroupTaskListActivity)hostActivity).getGroupId(), getProjectId(), "", false);
					} else {
						ActivityNavigator.startCreateTask(hostActivity, taskType, "", "", false);
					}
				}
			}
		});
		// Project lists get a hidden footer row, which updateSectionFooter later fills with the
		// number of tasks the user cannot see.
		if (isProjectTask()) {
			View footer = inflater.inflate(R.layout.listarray_crm_sale_target_section, null);
			listView.addFooterView(footer);
			sectionRoot = (RelativeLayout) footer.findViewById(R.id.section_root);
			sectionText = (TextView) footer.findViewById(R.id.section_text);
			sectionRoot.setVisibility(View.GONE);
		}
		adapter = new TaskListAdapter();
		listView.setAdapter(adapter);
		emptyHint = (TextView) view.findViewById(R.id.empty_hint);
		emptyHint.setText("没有待处理的任务");
		return view;
	}

	private final static int VIEW_TYPE_ITEM = 1;
	private final static int VIEW_TYPE_SECTION = 2;

	public class TaskListAdapter extends SectionedListAdapter {
		@Override
		public int resolveItemViewType(Object item) {
			// Every data item is VIEW_TYPE_ITEM, while getViewTypeCount reports two types, leaving
			// room for the section rows drawn by getHeaderView.
			return VIEW_TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getHeaderView(int position, View convertView) {
			// Header views are inflated fresh on every call; convertView is not reused.
			convertView = hostActivity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
			SectionedListAdapter.Section section = (SectionedListAdapter.Section)getItem(position);
			TextView sectionText = (TextView) convertView.findViewById(R.id.task_section_text);
			sectionText.setText(section.getTitle());
			convertView.setBackgroundColor(Color.WHITE);
			return convertView;
		}

		@Override
		public View getChildView(int position, View convertView) {
			final TaskViewHolder holder;
			if (convertView == null) {
				holder = new TaskViewHolder();
				convertView = hostActivity.getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				holder.root = (RelativeLayout) convertView.findViewById(R.id.task_root);
				holder.memberText = (TextView) convertView.findViewById(R.id.task_member);
				holder.timeText = (TextView) convertView.findViewById(R.id.task_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView) convertView.findViewById(R.id.task_state_icon);
				holder.timeTipText = (TextView) convertView.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout) convertView.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout) convertView.findViewById(R.id.task_time_root);
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}
			// The row's section title is needed below to tell whether the row sits in the today
			// group.
			SectionedListAdapter.Section section = getSectionForPosition(position);
			final JobItemContent job = (JobItemContent) getItem(position);
			holder.memberText.setText(CommonUtils.formatResponsibleUsers(job.getFrom_group_id(), job.getOwners()));
			// Rows without owners hide the member line entirely.
			if (job.getOwners() == null || job.getOwners().isEmpty()) {
				holder.memberText.setVisibility(View.GONE);
			} else {
				holder.memberText.setText(CommonUtils.formatResponsibleUsers(job.getFrom_group_id(), job.getOwners()));
				holder.memberText.setVisibility(View.VISIBLE);
			}
			holder.contentText.setText(CommonUtils.buildJobTextWithIcons(job, hostActivity));
			
			// 添加点击打开任务
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTask(job.getId());
				}
			});
			
			// 任务过期绘制
			boolean expired = job.isJobExired();
			// True for every row in the today group, which also holds the expired jobs that
			// rebuildSections moves there.
			boolean isToday = CommonUtils.getRelativeDayLabel(0).equals(section.getTitle());
			String startTime = job.getStart_date();
			String endTime = job.getEnd_date_normal();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentRoot.getLayoutParams();
			// With neither a start nor an end date, the time column is hidden and the content gets
			// a 10dp left margin. Otherwise the margin is reset to 0, because a recycled row may
			// carry the previous row's value.
			if (startTime.equals("") && endTime.equals("")) {
				holder.timeRoot.setVisibility(View.GONE);
				layoutParams.leftMargin = CommonUtils.dpToPx(10);
			} else {
				layoutParams.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTipText.setVisibility(View.VISIBLE);
				// Expired jobs show a blank red time and no tip line.
				if (expired) {
					holder.timeText.setText("");
					holder.timeTipText.setVisibility(View.GONE);
					holder.timeText.setTextColor(0xffea6363);
				} else {
					holder.timeText.setTextColor(0xff555555);
					holder.timeTipText.setVisibility(View.VISIBLE);
					if (!startTime.equals("")) {
						// Outside the today group, or for a job that starts today, only the start
						// time is shown. A job listed under today that started earlier shows its
						// month and day instead.
						if (!isToday || job.isJobStartToday()) {
							holder.timeText.setText(CommonUtils.toTimeOnly(startTime));
						} else {
							holder.timeText.setText(CommonUtils.toMonthDay(startTime));
						}
						if (endTime.equals("")) {
							holder.timeTipText.setText("");
						} else {
							// The tip line shows the end as a time when start and end fall on the
							// same day, and as month and day otherwise.
							if (job.isStartEndSameday()) {
								holder.timeTipText.setText(CommonUtils.toTimeOnly(endTime));
							} else {
								holder.timeTipText.setText(CommonUtils.toMonthDay(endTime));
							}
						}
					} else if (!endTime.equals("")) {
						// With only an end date, the end time goes in the main time field and the
						// tip is blank.
						holder.timeTipText.setText("");
						holder.timeText.setText(CommonUtils.toTimeOnly(endTime));
					}
				}
			}
			holder.contentRoot.setLayoutParams(layoutParams);

			// Resize the importance icon
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
			// Very important jobs get a 50dp wide icon and important ones a 30dp icon; any other
			// level hides the icon.
			if (job.getLevel().equals("3-very_important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
				params.width = CommonUtils.dpToPx(50);
				holder.stateIcon.setLayoutParams(params);
			} else if (job.getLevel().equals("2-important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.important);
				params.width = CommonUtils.dpToPx(30);
				holder.stateIcon.setLayoutParams(params);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		public void openTask(String jobId) {
			int index = -1;
			ArrayList<String> jobIds = new ArrayList<String>();
			// Collects every job id in sorted jobs order, including jobs that rebuildSections
			// skipped while they were submitting. The detail screen receives the full list plus
			// the tapped job's index; if an id appears more than once, the last match wins.
			for (int i = 0; i < jobs.size(); i++) {
				jobIds.add(jobs.get(i).getId());
				if (jobs.get(i).getId().equals(jobId)) {
					index = i;
				}
			}
			// An id that is not in jobs opens nothing.
			if (index != -1) {
				ActivityNavigator.startJobDetail(hostActivity, "", index, jobIds);
			}
		}

		public class TaskViewHolder {
			RelativeLayout root;
			TextView memberText;
			TextView timeText;
			TextView contentText;
			ImageView stateIcon;
			TextView timeTipText;
			LinearLayout contentRoot;
			LinearLayout timeRoot;
		}
	}

	public void loadTasks() {
		// Ignored while a load is running; onPostExecute clears loadTask.
		if (loadTask == null) {
			loadTask = new LoadTasksTask();
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hostActivity.getSelectedIndex() == position || hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	/**
	 * The type predicates and the id getters below all work on prefixes of taskType.
	 */
	private boolean isGroupTask() {
		return !taskType.startsWith("") &&
				!taskType.startsWith("project_") &&
				!taskType.startsWith("workplan_");
	}

	private boolean isProjectTask() {
		return taskType.startsWith("project_");
	}

	private boolean isWorkplanTask() {
		return taskType.startsWith("workplan_");
	}

	private boolean isCustomerTask() {
		return taskType.startsWith("customer_");
	}

	private String getRawTaskId() {
		return taskType.replaceFirst("", "");
	}

	private String getProjectId() {
		// Strips the first project_ prefix, so project_42 gives 42.
		return taskType.replaceFirst("project_", "");
	}

	private String getCustomerId() {
		return taskType.replaceFirst("customer_", "");
	}

	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {
		private JobListContent result = null;
		/**
		 * The session user is read when the task is constructed, on the thread that creates it.
		 */
		private UserProfile profile = UserSession.getCurrentUser();

		@Override
		protected Void doInBackground(Void... params) {
			// Each query asks for page 1 with up to 1000 tasks. The type checks run in this order:
			// customer, project, group, work plan, then the raw id.
			if (isCustomerTask()) {
				result = ServerApi.listCustomerTasks(profile.getId(), profile.getToken(), getCustomerId(), "", 1, 1000);
			} else if (isProjectTask()) {
		    	result = ServerApi.getProjectTasks(profile.getId(), profile.getToken(), getProjectId(), 1, 1000, false, true, false);
		    } else {
		    	if (isGroupTask()) {
		    		result = ServerApi.getGroupTasks(profile.getId(), profile.getToken(), taskType, 1, 1000, true, false, true, false);
		    	} else if (isWorkplanTask()) {
		    		result = ServerApi.getTaskForWorkPlan(groupId, "not_complete", "1", "1000", false);
				} else {
		    	result = ServerApi.getGroupTasks(profile.getId(), profile.getToken(), getRawTaskId(), 1, 1000, false, false, true, false);
		    }
		    }
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			((GroupTaskListActivity)hostActivity).showLoading(position);
			emptyHint.setVisibility(View.GONE);
			updateSectionFooter(false);
			// When nothing is loaded yet and the type is not customer, the same query is run here,
			// on the main thread, with its last argument set to true. For group, work plan and raw
			// types, a non-empty successful result is shown at once through setJobs.
			// doInBackground later overwrites result.
			if (jobs == null && !isCustomerTask()) {
				if (isProjectTask()) {
			    	result = ServerApi.getProjectTasks(profile.getId(), profile.getToken(), getProjectId(), 1, 1000, false, true, true);
			    } else {
			    	if (isGroupTask()) {
			    		result = ServerApi.getGroupTasks(profile.getId(), profile.getToken(), taskType, 1, 1000, true, false, true, true);
			    	} else if (isWorkplanTask()) {
						result = ServerApi.getTaskForWorkPlan(groupId, "not_complete", "1", "1000", true);
					} else {
			    		result = ServerApi.getGroupTasks(profile.getId(), profile.getToken(), getRawTaskId(), 1, 1000, false, false, true, true);
			    	}
			    	if (CommonUtils.checkResponseSuccess(result, hostActivity, false) && result.getData() != null && !result.getData().isEmpty()) {
			    		setJobs(result.getData());
			    	}
			    }
			}
			super.onPreExecute();
		}
		
		protected void onPostExecute(java.lang.Void result) {
			loadTask = null;
			// A failure or missing data keeps the current jobs and reports the failure to the
			// host. The empty hint then changes only if jobs was already set.
			if (CommonUtils.checkResponseSuccess(this.result, hostActivity, false) && this.result.getData() != null) {
				((GroupTaskListActivity)hostActivity).hideLoading(position);
				if (jobs == null) {
					jobs = new ArrayList<JobListContent.JobItemContent>();
				}
				// Cleared before setJobs, although setJobs also clears the list when it is given
				// one.
				jobs.clear();
				listView.finishRefreshing();
				setJobs(this.result.getData());
				updateSectionFooter(true);
				((GroupTaskListActivity)hostActivity).showElapsedCount(this.result.getData().size());
			} else {
				((GroupTaskListActivity)hostActivity).showFailure(position);
				updateEmptyHint();
			}
			super.onPostExecute(result);
		}
	}
	
	private void updateEmptyHint() {
		// Nothing changes while jobs is null, so the hint stays hidden until a list exists.
		if (jobs != null) {
			if (jobs.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setJobs(ArrayList<JobItemContent> jobList) {
		if (jobs == null) {
			jobs = new ArrayList<JobListContent.JobItemContent>();
		}
		// A null list keeps the current jobs but still refreshes the hint.
		if (jobList != null) {
			jobs.clear();
			jobs.addAll(jobList);
			// Sorting must come before rebuildSections, which opens a new section only when the
			// day differs from the previous job's.
			Collections.sort(jobs, new JobListContent.NoRemindSortComparator());
			rebuildSections();
		}
		updateEmptyHint();
	}
	
	/**
	 * Groups jobs into adapter sections by their day offset from today. Expired jobs and jobs due
	 * today go to the today group at the top, each other day gets its own titled section in sorted
	 * order, and jobs without a sort time go to an untitled section after the dated ones.
	 */
	private void rebuildSections() {
		adapter.clearSections();
		ArrayList<Object> sectionData = null;
		int currentSection = Integer.MIN_VALUE;
		ArrayList<Object> todaySection = new ArrayList<Object>();
		ArrayList<Object> noneSection = new ArrayList<Object>();
		for (JobItemContent job : jobs) {
			// Jobs that are still being submitted are left out of every section.
			if (AsyncSubmitTask.isSubmitting(job.getId())) {
				continue;
			}
			String sortTime = job.getSortTime(false);
			// 移动过期任务到第一个分组
			if (job.isJobExired()) {
				todaySection.add(job);
				// Resetting to 0 makes the next dated job start a new section, even if it shares
				// the day of the job before it.
				currentSection = 0;
				continue;
			}
			if (sortTime == null || sortTime.equals("")) {
				noneSection.add(job);
			} else {
				int section = CommonUtils.daysFromToday(sortTime);
				if (section == 0) {
					todaySection.add(job);
					currentSection = section;
				} else if (section != currentSection) {
					sectionData = new ArrayList<Object>();
					sectionData.add(job);
					adapter.addSection(CommonUtils.getRelativeDayLabel(section), sectionData, null);
					currentSection = section;
				} else {
					// Reached only when section equals a nonzero currentSection, which is set only
					// after a section was created for that day, so sectionData is never null here.
					sectionData.add(job);
				}
			}
		}
		if (!noneSection.isEmpty()) {
			adapter.addSection("", noneSection, null);
		}
		if (!todaySection.isEmpty()) {
			// Added last but placed at the top, so it comes before the dated and untitled
			// sections.
			adapter.addSectionAtTop(CommonUtils.getRelativeDayLabel(0), todaySection, null, true);
		}

		adapter.notifyDataSetChanged();
		// Scrolls back to the first row after every rebuild.
		listView.setSelection(0);
	}
	
	private void updateSectionFooter(boolean show) {
		if (isProjectTask()) {
			if (show) {
				// The visible count is the jobs plus their subtasks. With a host task count of 12
				// and 8 jobs holding 2 subtasks in total, the footer reports 2 hidden tasks.
				int count = jobs.size();
				for (JobItemContent job : jobs) {
					if (job.getSubtasks_order() != null) {
						count += job.getSubtasks_order().size();
					}
				}
				int taskCount = CommonUtils.parseIntOrDefault(((GroupTaskListActivity)hostActivity).getTaskCount(), 0);
				// An unparsable host count becomes 0. When the host count is not larger, the
				// footer keeps the hidden state set in onPreExecute.
				if (taskCount > count) {
					sectionRoot.setVisibility(View.VISIBLE);
					sectionText.setText((taskCount - count) + "条无权限查看任务");
				}
			} else {
				sectionRoot.setVisibility(View.GONE);
			}
		}
	}
}
