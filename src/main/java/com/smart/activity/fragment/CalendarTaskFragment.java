/*
 * Shows the task list for one selected calendar day, combining jobs passed in through setJobs with
 * completed tasks fetched from the server for each day. TaskAdapter.refresh rebuilds the rows from
 * getJobsForDate. For today or an earlier day not yet cached, it also starts a LoadTasksTask,
 * whose result is filtered by shouldShowJob, cached in dateTaskMap, and followed by another
 * refresh. A header row above the list opens task creation and is expanded only for today and
 * later days. setActivity must be called before onCreateView, because both the header and the rows
 * are inflated through that activity. setSelectedDate needs the view to exist, because it resizes
 * taskRoot.
 */
package com.smart.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.calendar.CalendarListener;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class CalendarTaskFragment extends Fragment {
	public String tag = "HomeCaldroidTaskFragment";
	private TextView emptyHint;
	private ListView taskListView;
	private TaskAdapter taskAdapter;
	private Activity activity;
	private CalendarListener calendarView;
	private LoadTasksTask loadTask;
	private DateTime selectedDate = null;
	/**
	 * Server results cached per day, keyed by date4j's "YYYY-MM-DD" text (four-digit year,
	 * two-digit month and day). A day with a key present, even an empty list, is not fetched again
	 * until clearCachedJobs removes it.
	 */
	private HashMap<String, ArrayList<JobItemContent>> dateTaskMap = new HashMap<String, ArrayList<JobItemContent>>();
	public TaskLoadListener listener = null;
	/**
	 * Jobs supplied by setJobs; getJobsForDate reads them only for today and later days.
	 */
	private ArrayList<JobItemContent> allJobs = new ArrayList<JobItemContent>();
	RelativeLayout taskRoot;

	public void setListener(TaskLoadListener l) {
		listener = l;
	}

	public interface TaskLoadListener {
		public void onLoadStart();

		public void onLoadResult(boolean isOK);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	public CalendarListener getCalendarView() {
		return calendarView;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setCalendarView(CalendarListener calendarView) {
		this.calendarView = calendarView;
	}

	/**
	 * Always returns an empty bundle, so saveBundle stores nothing of the selected date or the
	 * cache.
	 */
	public Bundle createBundle(){
		Bundle b = new Bundle();
		return b;
	}
	
	public DateTime getSelectedDate() {
		return selectedDate;
	}

	public void saveBundle(Bundle outState, String tag){
		outState.putBundle(tag, createBundle());
	}
	
	public void setJobs(ArrayList<JobItemContent> jobs) {
		// The caller's elements are copied into allJobs, so later changes to the caller's list are
		// not seen; null just empties it.
		allJobs.clear();
		if (jobs != null) {
			allJobs.addAll(jobs);
		}
		if (taskAdapter != null) {
			taskAdapter.refresh();
		}
	}
	public void putJobsForDate(DateTime date, ArrayList<JobItemContent> jobs) {
		// A null list is ignored, which leaves the day uncached so the next refresh fetches it
		// again.
		if (jobs != null) {
			dateTaskMap.put(date.format("YYYY-MM-DD"), jobs);
		}
	}

	/**
	 * Only the selected day's entry is dropped, so the next refresh for that day reloads it from
	 * the server.
	 */
	public void clearCachedJobs() {
		if (selectedDate != null) {
			String dateKey = selectedDate.format("YYYY-MM-DD");
			dateTaskMap.remove(dateKey);
		}
	}

	public boolean shouldLoadJobs(DateTime d) {
		// Future days never hit the server, because they have no completed tasks to fetch.
		return d.lteq(DateTime.today(TimeZone.getDefault()))
				&& dateTaskMap.get(d.format("YYYY-MM-DD")) == null;
	}
	
	/** Jobs shown for the given day:
	 *  for today, the jobs whose reminder is due; for a later day, the other jobs whose sort time
	 *  falls on that day, both sorted. For today and earlier days the jobs loaded from the server follow.
	 * */
	public ArrayList<JobItemContent> getJobsForDate(DateTime date) {
		ArrayList<JobItemContent> jobs = new ArrayList<JobItemContent>();
		DateTime today = DateTime.today(TimeZone.getDefault());
		if (date.isSameDayAs(today)) {
			for(int i = 0; i < allJobs.size(); ++i) {
				JobItemContent job = allJobs.get(i);
				if (CommonUtils.isJobReminderDue(job, false)) {
					jobs.add(job);
				}
			}
			Collections.sort(jobs, new JobListContent.NoRemindSortComparator());
		}
		else if (date.gt(today)) {
			for(int i = 0; i < allJobs.size(); ++i) {
				JobItemContent job = allJobs.get(i);
				if (!CommonUtils.isJobReminderDue(job, false)) {
					String sortTime = job.getSortTime(false);
					// Jobs with no sort time have no day to match, so they never appear on a
					// future day.
					if (!sortTime.equals("")) {
						DateTime sortTimeDt = new DateTime(sortTime);
						if (date.isSameDayAs(sortTimeDt)) {
							jobs.add(job);
						}
					}
				}
			}
			Collections.sort(jobs, new JobListContent.NoRemindSortComparator());
		}

		// A past day gets only the cached server jobs, because both branches above skip it. For
		// today, the due local jobs come first, sorted, and the server jobs are appended in their
		// own order.
		if (date.lteq(today)) {
			ArrayList<JobItemContent> serverJobs = dateTaskMap.get(date.format("YYYY-MM-DD"));
			if (serverJobs != null) {
				jobs.addAll(serverJobs);
			}
		}

		return jobs;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.calendar_task_view, container,
				false);
		initViews(root);
		if(taskAdapter == null){
			taskAdapter = new TaskAdapter();	
		}
		
		// The header reuses the task row layout, with its text replaced by a grey "+ new task"
		// label.
		View headerRoot = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray,null);
		taskRoot = (RelativeLayout) headerRoot.findViewById(R.id.home_task_my_task_root);
		taskRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (CommonUtils.checkProfessionalAccess(activity, null)) {
					DateTime today = DateTime.today(TimeZone.getDefault());
					// Past days do nothing on click. Their header is also collapsed to zero height
					// by setSelectedDate.
					if (getSelectedDate().isSameDayAs(today)) {
						ActivityNavigator.startCreateTask(activity,
								CommonUtils.getOneHourLater(), CommonUtils.getTwoHoursLater(), false);
					}
					else if (getSelectedDate().gt(today)) {
						Calendar cal = Calendar.getInstance();
						// date4j months run from 1 to 12 and Calendar months from 0, hence the
						// minus 1 (month 3 becomes index 2). The new task defaults to 08:00–09:00
						// on that day.
						cal.set(getSelectedDate().getYear(),
								getSelectedDate().getMonth()-1,
								getSelectedDate().getDay(),
								8,0);

						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String datetime = format.format(cal.getTime());
						cal.add(Calendar.HOUR_OF_DAY, 1);
						String datetime2 = format.format(cal.getTime());
						ActivityNavigator.startCreateTask(activity,
								datetime, datetime2, false);
					}
				}
			}
		});
		TextView currentDateTxt = (TextView) headerRoot.findViewById(R.id.task_content);
		currentDateTxt.setText("+新建任务");
		currentDateTxt.setTextColor(0xff999999);
		
		expandTaskHeader();
		
		// The header is added before setAdapter, which older ListView versions require.
		taskListView.addHeaderView(headerRoot);
		taskListView.setAdapter(taskAdapter);
		taskAdapter.refresh();
		return root;
	}

	private void collapseTaskHeader() {
		LayoutParams params=(LayoutParams)taskRoot.getLayoutParams();
		// A zero height hides the header while keeping it in the list.
		params.height = 0;
		taskRoot.setLayoutParams(params);
	}
	private void expandTaskHeader() {
		LayoutParams params=(LayoutParams)taskRoot.getLayoutParams();
		params.height = CommonUtils.dpToPx(50);
		taskRoot.setLayoutParams(params);
	}

	private void initViews(View root) {
		// Each new view starts at today, whatever date was selected before.
		selectedDate = DateTime.today(TimeZone.getDefault());
		taskListView = (ListView) root.findViewById(R.id.page_day_task_list);
		emptyHint = (TextView) root.findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.INVISIBLE);
	}

	public void loadJobs() {
		if (loadTask != null) {
			// Cancelling the previous task means at most one load is pending. AsyncTask skips
			// onPostExecute for a cancelled task, so a superseded day does not write its result.
			loadTask.cancel(true);
		}

		loadTask = new LoadTasksTask(selectedDate);
		loadTask.executeOnExecutor(BaseRequest.executor);
	}

	public void setSelectedDate(DateTime date) {
		// The time part is dropped, so comparisons against today (also date-only) are by day
		// alone.
		selectedDate = DateTime.forDateOnly(date.getYear(), date.getMonth(), date.getDay());
		DateTime today = DateTime.today(TimeZone.getDefault());

		// the new-task header is only shown for today and later days
		if (selectedDate.gteq(today)) {
			expandTaskHeader();
		} else {
			collapseTaskHeader();
		}

		if (taskAdapter != null) {
			taskAdapter.refresh();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the support library's private mChildFragmentManager field by reflection after
		// detaching. If the field is missing or cannot be written, the app fails with a
		// RuntimeException.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {
		private JobListContent result = null;

		/**
		 * The day this load was started for. The user may have selected another day before it
		 * finishes.
		 */
		private DateTime date;

		LoadTasksTask(DateTime date) {
			this.date = date;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			UserProfile user = UserSession.getCurrentUser();
			// With no signed-in user, result stays null and the load is reported as failed.
			if (user != null) {
				result = ServerApi.getUserCompletedTasksByDate(user.getId(),
						user.getToken(), date.format("YYYY-MM-DD"));
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.onLoadStart();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			// Clearing loadTask before refresh lets the refresh below start a new load if one is
			// needed.
			loadTask = null;
			if (CommonUtils.checkResponseSuccess(result, null, false)) {
				ArrayList<JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();

				for(JobItemContent job : result.getData()) {
					if (shouldShowJob(job)) {
						jobs.add(job);
					}
				}
				// The day is now cached, so the refresh below sees shouldLoadJobs as false and
				// does not start the load again.
				putJobsForDate(date, jobs);
				// Rows are redrawn only if the loaded day is still selected; otherwise the result
				// just waits in the cache.
				if (date.isSameDayAs(selectedDate)) {
					taskAdapter.refresh();	
				}		

				if (listener != null) {
					listener.onLoadResult(true);
				}
			} else {
				if (listener != null) {
					listener.onLoadResult(false);
				}
			}
		}
	}
	
	/**
	 * A job counts as done when it is complete, or when the current user's owner entry
	 * is marked complete on a job that the current user neither created nor added as owner.
	 * @param job
	 * @return
	 */
	public boolean shouldShowJob(JobItemContent job) {
		boolean show = true;

		if (!job.isJobComplete()) {
			GroupInfoContent.GroupUser owner = job.findOwner(UserSession.getCurrentUser().getId());
			// Example: an unfinished job created by someone else, where the current user's owner
			// entry has status "5-complete" and the user did not add themselves as owner, returns
			// true. If the user created that job, it returns false.
			boolean completedByAsso = owner != null && owner.getStatu().equals("5-complete");

			if (!completedByAsso || job.isMyAddOwnerJob()
					|| job.getUser_id().equals(UserSession.getCurrentUser().getId())) {
				show = false;
			}
		}

		return show;
	}
	
	public boolean isSelectedDay(String dateStr) {
		// The string is parsed by date4j and compared by day only, ignoring its time.
		DateTime targetDate = new DateTime(dateStr);
		return targetDate.isSameDayAs(getSelectedDate());
	}

	public class TaskAdapter extends BaseAdapter{
		private ArrayList<JobItemContent> jobs;
		public TaskAdapter(){
			jobs = new ArrayList<JobItemContent>();
		}
		/**
		 * Rebuilds rows from the current caches. While a load is pending, the local and cached
		 * jobs show at once, and the server results arrive through a second refresh from
		 * onPostExecute.
		 */
		public void refresh() {
			jobs.clear();

			if (shouldLoadJobs(selectedDate)) {
				loadJobs();
				
				// While loading, the list is shown and the empty hint kept hidden.
				emptyHint.setVisibility(View.INVISIBLE);
				taskListView.setVisibility(View.VISIBLE);
				
				ArrayList<JobItemContent> jobsForSelectedDate = getJobsForDate(selectedDate);
				jobs.addAll(jobsForSelectedDate);
			} else {
				ArrayList<JobItemContent> jobsForSelectedDate = getJobsForDate(selectedDate);
				jobs.addAll(jobsForSelectedDate);

				taskListView.setVisibility(View.VISIBLE);
			}
			
			if (taskAdapter != null) {
				taskAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return jobs == null ? 0 : jobs.size();
		}

		@Override
		public Object getItem(int arg0) {
			return jobs.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public class ViewHolder {
			RelativeLayout root;
			TextView contentView;
			TextView timeView;
			TextView tipView;
		}

		/**
		 * Rows are recycled, so each branch below resets strike-through, colours, tip visibility
		 * and both texts. Otherwise a reused row would keep the look of the job it last showed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.home_task_caldroid_listarray, null);
				holder.root = (RelativeLayout) convertView.findViewById(R.id.home_task_my_task_root);
				holder.contentView = (TextView) convertView.findViewById(R.id.task_content);
				holder.timeView = (TextView) convertView.findViewById(R.id.task_time);
				holder.tipView = (TextView) convertView.findViewById(R.id.task_time_tip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JobItemContent item = (JobItemContent) getItem(position);

			holder.contentView.setText(CommonUtils.buildJobTextWithIcons(item, activity));

			// A true result marks a done job: its text is struck through and greyed, and it shows
			// the completion time.
			if (shouldShowJob(item)) {
				int flags = holder.contentView.getPaintFlags();
				holder.contentView.getPaint().setFlags( flags |Paint.STRIKE_THRU_TEXT_FLAG);
				holder.contentView.setTextColor(0xffaaaaaa);

				holder.timeView.setTextColor(0xffaaaaaa);

				holder.timeView.setText(CommonUtils.toTimeOnly(item.getComplete_date()));

				holder.tipView.setVisibility(View.GONE);
			} else {
				int flags = holder.contentView.getPaintFlags();
				holder.contentView.getPaint().setFlags( flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
				holder.contentView.setTextColor(0xff333333);
				
				String startDate = item.getStart_date();
				String endDateNormal = item.getEnd_date_normal();

				// Expired open jobs show a red fixed label in place of any time, and no tip.
				if (item.isJobExired()) {
					holder.timeView.setText("过期");
					holder.timeView.setTextColor(0xffea6363);
					holder.tipView.setVisibility(View.GONE);
				} else {
					holder.timeView.setTextColor(0xff555555);
					holder.tipView.setVisibility(View.VISIBLE);

					// With only an end date, the tip reads a "due" label and the row shows the end
					// time. With neither date, both are blank.
					if (startDate.equals("")) {
						if (!endDateNormal.equals("")) {
							holder.tipView.setText("到期");
							holder.timeView.setText(CommonUtils.toTimeOnly(endDateNormal));
						} else {
							holder.tipView.setText("");
							holder.timeView.setText("");
						}
					} else {
						// With only a start date, the tip reads a "start" label. The start is
						// shown as a time if it falls on the selected day, or as a month and day
						// otherwise.
						if (endDateNormal.equals("")) {
							holder.tipView.setText("开始");
							if (isSelectedDay(item.getStart_date())) {
								holder.timeView.setText(CommonUtils.toTimeOnly(startDate));
							} else {
								holder.timeView.setText(CommonUtils.toMonthDay(startDate));
							}
						} else {
							// With both dates, the tip shows the end and the time view shows the
							// start, each as a time on the selected day or as a month and day
							// otherwise.
							if (isSelectedDay(item.getEnd_date_normal())) {
								holder.tipView.setText(CommonUtils.toTimeOnly(endDateNormal));
							} else {
								holder.tipView.setText(CommonUtils.toMonthDay(endDateNormal));
							}

							if (isSelectedDay(item.getStart_date())) {
								holder.timeView.setText(CommonUtils.toTimeOnly(startDate));
							} else {
								holder.timeView.setText(CommonUtils.toMonthDay(startDate));
							}
						}
					}
				}
			}

			// The listener is set on every bind, so a recycled row opens the job it currently
			// shows, not the one it was built for.
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openJobDetail(item.getId());
				}
			});

			return convertView;
		}
		
		public void completeJob(JobItemContent item) {
			// Changes only the in-memory owner status that shouldShowJob reads. Nothing is sent or
			// redrawn here.
			GroupInfoContent.GroupUser owner = item.findOwner(UserSession.getCurrentUser().getId());
			if (owner != null) {
				owner.setStatu("5-complete");
			}
		}
		
		public void openJobDetail(String jobID) {
			ArrayList<String> jobIDs = new ArrayList<String>();
			int selection = -1;
			// The detail screen gets every job ID in the current rows, plus the clicked job's
			// index. If an ID appears twice, the last match wins.
			for(int i = 0; i < jobs.size(); ++i) {
				JobItemContent job = jobs.get(i);
				jobIDs.add(job.getId());
				if (job.getId().equals(jobID)) {
					selection = i;
				}
			}

			// If the job is no longer in the rows, nothing is opened.
			if (selection != -1) {
				ActivityNavigator.startJobDetail(activity, UserSession.getCurrentUser().getNickname(),
						selection, jobIDs);
			}
		}
	}
}
