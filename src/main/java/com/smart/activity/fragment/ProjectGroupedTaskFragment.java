/*
 * Shows one project's tasks grouped under due-date headings, in a list that starts with a header
 * row. It also reports list scrolling and vertical drags to the host's TabSwitchListener so the
 * tab bar can follow. bindData supplies the project, and onResume calls setEditMode(false) when
 * this tab is the selected one, which starts a ProjectLoadTask the first time. The loaded items
 * pass through setItems into regroupItems, which rebuilds the TaskSectionAdapter's sections. The
 * jobs list is shared by regrouping, the empty hint and task clicks. lastTouchY, touching and
 * firstVisibleItem are shared by the touch handler, the scroll listener and ensureScrollPosition.
 */
package com.smart.activity.fragment;

import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.ProjectTaskListActivity;
import com.smart.activity.ProjectTaskListActivity.TabSwitchListener;
import com.smart.base.ActivityNavigator;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.SectionedListAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.UserProfile;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class ProjectGroupedTaskFragment extends BaseFragment {
	
	private UITableView taskList;
	private TextView emptyHint;
	private TaskSectionAdapter adapter = null;
	/**
	 * Null until the first load or setItems call, and setEditMode uses null to mean not loaded
	 * yet; an empty list instead makes the empty hint appear.
	 */
	private ArrayList<JobListContent.JobItemContent> jobs = null;
	private ProjectListContent.ProjectItemContent project;
	/**
	 * Non-null only while a load runs; loadData starts nothing while it is set and onPostExecute
	 * clears it, so at most one load is in flight.
	 */
	private ProjectLoadTask pageLoadTask = null;
	
	private TabSwitchListener scrollCallback = null;
	private int lastTouchY;
	/**
	 * Drag distance in pixels; the touch handler acts once a drag passes half of it, 25dp.
	 */
	private int scrollThreshold = CommonUtils.dpToPx(50);
	private boolean touching = false;
	/**
	 * Lowest header offset ever reported: a header scrolled 200dp up is reported as -180dp.
	 */
	private int headerHeight = CommonUtils.dpToPx(180);
	/**
	 * Last first-visible position from the scroll listener, read by ensureScrollPosition; 0 means
	 * the header row is still at least partly on screen.
	 */
	private int firstVisibleItem = 0;
	
	private static final int TYPE_SECTION = 1;
	private static final int TYPE_ITEM = 2;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int pos, TabFragmentAdapter mAdapter) {
		super.bindFragment(activity, pos, mAdapter);
		project = (ProjectListContent.ProjectItemContent) data;
	}
	
	@Override
	public void setEditMode(boolean isEdit) {
		if (!isEdit) {
			if (jobs == null) {
				loadData();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.page_project_task_list, null);
		adapter = new TaskSectionAdapter();
		View head = inflater.inflate(R.layout.head_project_task_empty_header, null);
		taskList = (UITableView) view.findViewById(R.id.project_list);
		taskList.addHeaderView(head);
		taskList.setAdapter(adapter);
		taskList.setOnScrollListener(new GroupScrollListener());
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
						// it only when the callback returns false, so an accepted upward drag
						// keeps measuring from the same start.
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
				// Returning false leaves the event to the list, so it still scrolls normally.
				return false;
			}
		});
		emptyHint = (TextView) view.findViewById(R.id.empty_hint);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when this fragment's position is the host's selected or current tab, and
		// clears the selected index so that selection is acted on once.
		if (hostActivity.getSelectedIndex() == position || hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}
	
	public void loadData() {
		// Calls made while a load is running are ignored.
		if (pageLoadTask == null) {	
			pageLoadTask = new ProjectLoadTask();
			pageLoadTask.executeOnExecutor(BaseRequest.executor, new Void[] {});
		}
	}
	
	public class ProjectLoadTask extends AsyncTask<Void, Void, Void> {
		
		private UserProfile user = UserSession.getCurrentUser();
		private JobListContent result;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Fetches page 1 with a page size of 1000, so the whole project arrives in one
			// response.
			result = ServerApi.getProjectTasks(user.getId(), user.getToken(), project.getId(), 1, 1000, false, true, false);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyHint.setVisibility(View.GONE);
			((ProjectTaskListActivity)hostActivity).showTabLoading(position);
			// On the first load only, a request with different flag arguments fills the list
			// before the background request runs; onPostExecute later replaces that content with
			// the background result.
			if (jobs == null) {
				result = ServerApi.getProjectTasks(user.getId(), user.getToken(), project.getId(), 1, 1000, false, false, true);
				if (CommonUtils.checkResponseSuccess(result, hostActivity, false) && result != null) {
					setItems(result.getData());
				}
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Cleared before anything else so a failed load can be retried by a later loadData
			// call.
			pageLoadTask = null;
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
				((ProjectTaskListActivity)hostActivity).hideTabLoading(position);
				// Starts the list afresh so the background result replaces whatever the first
				// request put there.
				if (jobs == null) {
					jobs = new ArrayList<JobListContent.JobItemContent>();
				} else {
					jobs.clear();
				}
				setItems(result.getData());
			} else {
				((ProjectTaskListActivity)hostActivity).showTabError(position);
			}
		}
		
	}
	
	/**
	 * Does nothing before the first load, so the hint stays hidden while loading; INVISIBLE keeps
	 * the hint's layout space, unlike the GONE set when a load starts.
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
		// Copies the given items into the fragment's own list and regroups them; a null argument
		// keeps the current contents and sections and only refreshes the hint.
		if (this.jobs == null) {
			this.jobs = new ArrayList<JobListContent.JobItemContent>();
		}
		if (jobs != null) {
			this.jobs.clear();
			this.jobs.addAll(jobs);
			regroupItems();
		}
		updateEmptyHint();
	}
	
	// Groups the tasks into sections by due date; expired tasks and tasks due today share one section.
	private void regroupItems() {				
		adapter.clearSections();
		// Sections follow input order, and a new one starts whenever the day count differs from
		// the previous dated item. For days 2, 2, 0, 2, 3 the result is a section of two items for
		// day 2, then a second day-2 section for the fourth item (because the today item reset
		// lastDate), then one for day 3, with the today section placed on top.
		int lastDate = Integer.MIN_VALUE;
		int curDate;
		ArrayList<JobListContent.JobItemContent> jobList = null;
		ArrayList<JobListContent.JobItemContent> emptyJobs = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> expJobs = new ArrayList<JobListContent.JobItemContent>();
		for (int i=0;i<jobs.size();i++) {
			JobListContent.JobItemContent item = jobs.get(i);
			// Tasks still being submitted are left out of every section until a later regroup.
			if (AsyncSubmitTask.isSubmitting(item.getId())) {
				continue;
			}
			String endTime = item.getEnd_date_normal();
			if (item.isJobExired()) {
				expJobs.add(item);
				// Setting lastDate to 0 makes the next dated item open a new section instead of
				// joining the one before.
				lastDate = 0;
				continue;
			}
			if (endTime != null && !endTime.equals("")) {
				curDate = CommonUtils.daysFromToday(endTime);
				if(curDate == 0){
					expJobs.add(item);
					lastDate = curDate;
				} else {
					if (curDate != lastDate) {
						jobList = new ArrayList<JobListContent.JobItemContent>();
						jobList.add(item);
						String dateText = formatDateLabel(curDate);
						adapter.addSection(dateText, jobList, null);
						lastDate = curDate;
					} else {
						jobList.add(item);
					}
				}
			} else {
				emptyJobs.add(item);
			}
		}
		// Undated tasks go after all dated sections under a fixed label; expired and today's tasks
		// are then inserted at the very top under today's label.
		if (!emptyJobs.isEmpty()){
			adapter.addSection("无截止日期", emptyJobs, null);
		}
		if (!expJobs.isEmpty()){
			adapter.addSectionAtTop(formatDateLabel(0), expJobs, null, true);
		}
		adapter.notifyDataSetChanged();
		// Scrolls back to the top after every regroup.
		taskList.setSelection(0);
	}
	
	/**
	 * Prefixes offset 0 with 今天 and offset 1 with 明天. getChildView compares section titles with
	 * the offset-0 label to find the section holding today's and expired tasks.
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
	
	/**
	 * Needs a scroll callback set once the list has children. While the last visible row, less one
	 * for the header row, is before the last job index, it reports the header's offset, or a start
	 * signal once the header has scrolled away. When the end is visible it jumps back to the top.
	 */
	public void ensureScrollPosition(int position) {	
		int lastPos = taskList.getLastVisiblePosition()-1;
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
	
	public void setScrollCallback(TabSwitchListener listener) {
		scrollCallback = listener;
	}
	
	public class TaskSectionAdapter extends SectionedListAdapter {

		@Override
		public int resolveItemViewType(Object obj) {
			return TYPE_SECTION;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_ITEM;
		}
		
		@Override
		public View getHeaderView(int sectionIndex, View view) {
			// Inflates a new header on each call and shows the section title on a white
			// background.
			view = hostActivity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
			Section section = (Section)getItem(sectionIndex);
			TextView label;
			label = (TextView) view.findViewById(R.id.task_section_text);
			label.setText(section.getTitle());
			int bgcolor = Color.WHITE;
			view.setBackgroundColor(bgcolor);
			return view;
		}
		
		public class TaskViewHolder {
			RelativeLayout root;
			TextView memberText;
			TextView timeText, timeTipText;
			TextView contentText;
			ImageView stateIcon;
			LinearLayout contentRoot;
			LinearLayout timeRoot;
		}

		@Override
		public View getChildView(int index, View view) {
			TaskViewHolder holder;
			if (view == null) {
				holder = new TaskViewHolder();
				view = hostActivity.getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				holder.root = (RelativeLayout) view.findViewById(R.id.task_root);
				holder.memberText = (TextView) view.findViewById(R.id.task_member);
				holder.timeText = (TextView) view.findViewById(R.id.task_time);
				holder.contentText = (TextView) view.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView) view.findViewById(R.id.task_state_icon);
				holder.timeTipText = (TextView) view.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout) view.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout) view.findViewById(R.id.task_time_root);
				view.setTag(holder);
			} else {
				holder = (TaskViewHolder) view.getTag();
			}
			final JobListContent.JobItemContent jobItem = (JobListContent.JobItemContent) getItem(index);
			// Rows are recycled, so every branch below sets visibility, text and layout again
			// rather than relying on the inflated defaults.
			if (jobItem.getOwners() == null || jobItem.getOwners().isEmpty()) {
				holder.memberText.setVisibility(View.GONE);
			} else {
				holder.memberText.setText(formatOwners(jobItem.getFrom_group_id(), jobItem.getOwners()));
				holder.memberText.setVisibility(View.VISIBLE);
			}
			holder.contentText.setText(CommonUtils.buildJobTextWithIcons(jobItem, hostActivity));
			Section section = getSectionForPosition(index);
			boolean expire = jobItem.isJobExired();
			// True only for rows in the section whose title equals today's label, which is the top
			// section built by regroupItems.
			boolean isToday = formatDateLabel(0).equals(section.getTitle());
			String startTime = jobItem.getStart_date();
			String endTime = jobItem.getEnd_date_normal();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contentRoot.getLayoutParams();
			// Expects both dates non-null; when both are empty the time block is hidden and the
			// content is indented 10dp instead.
			if (startTime.equals("") && endTime.equals("")) {
				holder.timeRoot.setVisibility(View.GONE);
				params.leftMargin = CommonUtils.dpToPx(10);
			} else {
				params.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTipText.setVisibility(View.VISIBLE);
				// Expired tasks show the expired label in red and no second line.
				if (expire) {	
					holder.timeText.setText("过期"); 
					holder.timeTipText.setVisibility(View.GONE);
					holder.timeText.setTextColor(0xffea6363);
				} else {
					holder.timeText.setTextColor(0xff555555);
					holder.timeTipText.setVisibility(View.VISIBLE);
					if (!startTime.equals("")) {
						// In the today section, a task that started on another day shows its start
						// month and day; otherwise only the start time is shown. The second line
						// shows 开始 when there is no end, the end time when start and end share a
						// day, or else the end month and day.
						if (isToday && !jobItem.isJobStartToday()) {
							holder.timeText.setText(CommonUtils.toMonthDay(startTime));
						} else {
							holder.timeText.setText(CommonUtils.toTimeOnly(startTime));
						}
						if (endTime.equals("")) {
							holder.timeTipText.setText("开始");
						} else {
							if (jobItem.isStartEndSameday()) {
								holder.timeTipText.setText(CommonUtils.toTimeOnly(endTime));
							} else {
								holder.timeTipText.setText(CommonUtils.toMonthDay(endTime));
							}
						}
					} else if (!endTime.equals("")) {
						holder.timeTipText.setText("到期");
						holder.timeText.setText(CommonUtils.toTimeOnly(endTime));
					}
				}
			}
			holder.contentRoot.setLayoutParams(params);
			holder.root.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onTaskClick(jobItem.getId());						
				}				
			});
			LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
			// Priority is matched by exact level strings: the very-important icon is 50dp wide,
			// the important one 30dp, and any other level hides the icon.
			if (jobItem.getLevel().equals("3-very_important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
				iconParams.width = CommonUtils.dpToPx(50);
				holder.stateIcon.setLayoutParams(iconParams);
			} else if (jobItem.getLevel().equals("2-important")){
				holder.stateIcon.setVisibility(View.VISIBLE);
	            holder.stateIcon.setImageResource(R.drawable.important);
	            iconParams.width = CommonUtils.dpToPx(30);
				holder.stateIcon.setLayoutParams(iconParams);
			} else {
			    holder.stateIcon.setVisibility(View.GONE);		
			}
			return view;
		}
		  
		/**
		 * Joins nicknames with commas and ends with 负责. With more than three owners it stops after
		 * the third and adds the total, so A, B, C, D gives "A,B,C等4人负责" and A, B gives "A,B负责".
		 */
		public String formatOwners(String groupId, ArrayList<GroupInfoContent.GroupUser> users) {
			if (users == null || users.isEmpty()) {
				return "";
			}
			StringBuilder pdict = new StringBuilder();
			for (int i=0;i<users.size();i++) {
				pdict.append(users.get(i).getNickname());
				if (i == 2 && users.size() > 3) {
					pdict.append("等"+users.size()+"人负责");
					break;
				} else if (i < users.size()-1) {
					pdict.append(",");
				} else {
					pdict.append("负责");
				}
			}
			return pdict.toString();
		}
		
		/**
		 * Passes the ids of all jobs in the fragment's list order, not section order, along with
		 * the clicked job's index in that list. If the id is not found nothing opens; with
		 * duplicate ids the last match is used.
		 */
		public void onTaskClick(String jobId) {
			ArrayList<String> jobIds = new ArrayList<String>();
			int targetIndex = -1;
			for (int i=0;i<ProjectGroupedTaskFragment.this.jobs.size();i++) {
				jobIds.add(ProjectGroupedTaskFragment.this.jobs.get(i).getId());
				if (ProjectGroupedTaskFragment.this.jobs.get(i).getId().equals(jobId)) {
					targetIndex = i;
				}
			}
			if (targetIndex != -1) {
				ActivityNavigator.startJobDetail(hostActivity, "", targetIndex, jobIds);
			}
		}
	}
	
	private final class GroupScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Stored for ensureScrollPosition.
			ProjectGroupedTaskFragment.this.firstVisibleItem = firstVisibleItem;
			if (firstVisibleItem == 0) {
				View firstView = taskList.getChildAt(0);
				if (firstView != null) {
					// While the header row is first, its clamped top offset lets the tab bar
					// follow the list; once the header scrolls out of view only a start signal is
					// sent.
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
