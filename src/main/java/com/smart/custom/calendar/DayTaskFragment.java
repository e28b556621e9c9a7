/*
 * Shows the jobs for one date in a pull-to-refresh list. Job data lives in the
 * CalendarTaskFragment passed to setup; refreshViews either copies that fragment's cached jobs for
 * the date or, when the fragment says the date still needs loading, shows an empty list. Pulling
 * to refresh runs LoadDayTasksTask, which fetches the date's jobs from the server, hands them back
 * to the CalendarTaskFragment and redraws only if this page still shows the same date. setup must
 * come before setDate or onCreateView, since refreshViews reads the task fragment.
 */
package com.smart.custom.calendar;

import com.smart.request.BaseRequest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.fragment.CalendarTaskFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class DayTaskFragment extends Fragment {
	
	public static final String TAG = "DayTaskFragment";
	
	protected Context context;
	protected DateTime date;
	protected Resources resources;
	
	private TextView emptyHint;
	private PullToRefreshListView listView;
	private TaskListAdapter adapter;
	private CalendarTaskFragment taskFragment;
	private LayoutInflater inflater;
	/**
	 * Shared with TaskListAdapter, which reads this list directly; it is cleared and refilled in
	 * place so the adapter keeps the same reference.
	 */
	private ArrayList<JobItemContent> jobs = new ArrayList<>();
	
	public void setup(Context context, CalendarTaskFragment taskFragment) {
		this.taskFragment = taskFragment;
		this.context = context;
		
	}
	
	public void setDate(DateTime date) {
		this.date = date;
		refreshViews();
	}
	
	/**
	 * The running server load, or null; a new pull cancels the old one.
	 */
	private LoadDayTasksTask loadTask;
	
	/**
	 * The adapter is notified in every case, so the list is redrawn even when nothing loaded; view
	 * calls are guarded because the fragment may have no view yet or any longer.
	 */
	public void refreshViews() {
		// Clearing first means a date still waiting for data shows an empty list, not the previous
		// date's jobs.
		jobs.clear();
		if (taskFragment.shouldLoadJobs(date)) {
			if(date.isSameDayAs(taskFragment.getSelectedDate())) {
				if (listView != null) {
					listView.addEmptyHintView();
				}
			}
			// emptyHint and listView are set together in initViews and cleared together in
			// onDestroyView, so a non-null hint means the list exists too.
			if ((emptyHint != null)) {
				emptyHint.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			if (listView != null) {
				listView.finishRefresh();
			}
			ArrayList<JobItemContent> jobsOfDay = taskFragment
					.getJobsForDate(date);
			jobs.addAll(jobsOfDay);
			if ((emptyHint != null)) {
				emptyHint
						.setVisibility((jobs.size() == 0) ? View.VISIBLE : View.INVISIBLE);
				listView.setVisibility((jobs.size() == 0) ? View.INVISIBLE
						: View.VISIBLE);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (emptyHint == null) {
			Log.i(TAG, "refresh no views time ="+date.format("YYYY-MM-DD"));
		} else {
			Log.i(TAG, "refresh has views time ="+date.format("YYYY-MM-DD"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_day_task, container, false);
		initViews(view);
		// The adapter outlives view recreation, so it is built once and reattached to each new
		// list.
		if (adapter == null) {
			adapter = new TaskListAdapter();
		}
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
		refreshViews();
		Log.i(TAG, "onCreateView");
		return view;
	}
	
	private void initViews(View view) {
		listView = (PullToRefreshListView) view
				.findViewById(R.id.page_day_task_list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only one load runs at a time; the new task captures the date shown now.
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new LoadDayTasksTask(date);
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		});
		emptyHint = (TextView) view.findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.INVISIBLE);
	}
	
	public class TaskListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener{
        
		public class TaskViewHolder {
			RelativeLayout root;
			TextView content;
			TextView time;
		}

		@Override
		public int getCount() {
			return (jobs == null) ? 0 : jobs.size();
		}

		@Override
		public Object getItem(int position) {
			return jobs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder;
			if (convertView == null) {
				holder = new TaskViewHolder();
				convertView = inflater.inflate(R.layout.home_task_caldroid_listarray,
						null);
				holder.root = (RelativeLayout) convertView.findViewById(R.id.home_task_my_task_root);
				holder.content = (TextView) convertView
						.findViewById(R.id.task_content);
				holder.time = (TextView) convertView.findViewById(R.id.task_time);
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}
			final JobItemContent job = (JobItemContent) getItem(position);
			holder.content.setText(CommonUtils.getJobDisplayText(job));
			
			// Recycled rows may carry the strike-through from a previous job, so both branches set
			// or clear the flag explicitly.
			if (job.isJobComplete()) {
				int paintFlags = holder.content.getPaintFlags();
				holder.content.getPaint().setFlags(
						paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.content.setTextColor(Color.rgb(170, 170, 170));
				holder.time.setTextColor(Color.rgb(170, 170, 170));
				holder.time.setText(CommonUtils.toTimeOnly(job
						.getEnd_date_normal()));
			} else {
				int paintFlags = holder.content.getPaintFlags();
				holder.content.getPaint().setFlags(
						paintFlags & (~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.content.setTextColor(Color.rgb(51, 51, 51));
				if (job.isJobExired()) {
					holder.time.setTextColor(Color.rgb(234, 99, 99));
					holder.time.setText(CommonUtils.toTimeOnly(job
							.getEnd_date_normal()));
					// The time text shown is the negated minutesUntil value, formatted as a
					// duration and followed by a fixed suffix.
					int expiredMinutes = CommonUtils.minutesUntil(job.getEnd_date_normal());
					holder.time.setText(CommonUtils.formatDuration(-expiredMinutes) + "前");
				} else {
					holder.time.setTextColor(Color.rgb(153, 153, 153));
					holder.time.setText(CommonUtils.toTimeOnly(job
							.getEnd_date_normal()));
				}
			}
			// Row taps are handled here through the root layout, not through onItemClick.
			holder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openJobAtId(job.getId());
				}
			});
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        }

	}
	
	/**
	 * Changes only the local job object: the current user's owner entry gets the complete status,
	 * and nothing happens if that user is not an owner.
	 */
	public void markCompleted(JobItemContent job) {
		GroupUser owner = job.findOwner(UserSession.getCurrentUser().getId());
		if (owner != null) {
			owner.setStatu("5-complete");
		}
	}
	
	/**
	 * Passes the ids of all jobs on this page with the tapped job's index so the detail screen can
	 * move between them; an id not in the list does nothing. The context from setup must be an
	 * Activity.
	 */
	public void openJobAtId(String itemId) {
		ArrayList<String> ids = new ArrayList<String>();
		int index = -1;
		for (int ii = 0; ii < jobs.size(); ++ii) {
    		JobItemContent job = jobs.get(ii);
    		ids.add(job.getId());
    		if (job.getId().equals(itemId)) {
				index = ii;
    		}
		}
		if (index != -1) {
			ActivityNavigator.startJobDetail((Activity)context, UserSession.getCurrentUser().getNickname(), index, ids);
		}
	}
	
	/**
	 * Keeps its own copy of the date so a later setDate on the fragment does not change which day
	 * is fetched.
	 */
	public class LoadDayTasksTask extends AsyncTask<Void, Void, Void> {

		private DateTime date;
		private JobListContent result = null;

		LoadDayTasksTask(DateTime date) {
			this.date = date;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getCurrentUser();
			if (user != null) {
				// Stays null when no user is signed in, which the success check in applyResult
				// then rejects.
				result = ServerApi.getUserCompletedTasksByDate(user.getId(),
						user.getToken(), date.format("YYYY-MM-DD"));
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void v) {
			applyResult(v);
		}

		protected void applyResult(Void v) {
			// the list view is gone when the task finishes after onDestroyView
			if (listView != null) {
				listView.finishRefresh();
			}
			// Clearing the reference lets the next pull start without cancelling a finished task.
			loadTask = null;
			if (CommonUtils.checkResponseSuccess(result, null, false)) {
				// The jobs are stored even when the page has moved to another date, so returning
				// to this day shows them without a reload.
				taskFragment.putJobsForDate(date, result.getData());
				if (date.isSameDayAs(DayTaskFragment.this.date)) {
					refreshViews();
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references lets later refreshViews and task callbacks skip the views
		// that no longer exist.
		emptyHint = null;
		listView = null;
		Log.i(TAG, "onDestroyView");
	}

}
