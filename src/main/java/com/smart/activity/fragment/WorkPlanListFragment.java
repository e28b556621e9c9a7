/*
 * Shows a paged list of work plans for one period label, loaded from ServerApi in pages of 20 by
 * an AsyncTask. Pull-to-refresh loads page 1 and replaces the list, while the load-more footer
 * requests the next page and appends it. The loadTask field doubles as a busy flag: a load starts
 * only when it is null, and the task clears it when finished. Tapping a row opens that plan's
 * tree.
 */
package com.smart.activity.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.WorkPlanContent;
import com.smart.content.WorkPlanListContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class WorkPlanListFragment extends BaseFragment {
	/**
	 * Shared by every row, used both to parse and to reformat the start and end date strings.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	private PullToRefreshListView listView;
	private WorkPlanAdapter adapter;
	private LoadPlansTask loadTask;
	private LoadMoreFooter loadMoreHelper;
	private GregorianCalendar calendar = new GregorianCalendar();
	private TextView hintView;
	/**
	 * Also read by the adapter, so changing this list and then notifying the adapter is how the
	 * rows update.
	 */
	ArrayList<WorkPlanContent> plans = new ArrayList<WorkPlanContent>();
	private String periodLabel = "";

	@Override
	public void setEditMode(boolean mode) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragmnet_work_plan,
				container, false);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.plan_list);
		hintView = (TextView) rootView.findViewById(R.id.hint);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a load is already running.
				if (loadTask == null) {
					loadTask = new LoadPlansTask(1, periodLabel);
					loadTask.execute();
				}
			}
		});
		listView.addEmptyHintView();
		loadMoreHelper = new LoadMoreFooter(hostActivity, listView,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (loadTask == null) {
							// Derives the next page from the rows held: 40 rows give page 3, and
							// 45 rows also give page 3.
							loadTask = new LoadPlansTask(plans.size() / 20 + 1,
									periodLabel);
							loadTask.execute();
						}
					}
				});
		adapter = new WorkPlanAdapter();
		listView.setAdapter(adapter);
		listView.addEmptyHintView();
		return rootView;
	}

	/**
	 * periodLabel is sent as the server filter and reused in the empty-list hint.
	 */
	@Override
	public void bindData(GroupsBaseActivity activity, Object data,
			int index, TabFragmentAdapter tabAdapter) {
		super.bindFragment(activity, index, tabAdapter);
		periodLabel = (String) data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 76 with the delete flag set, and code 100, call addEmptyHintView and stop; code 76
		// without data or without the flag does nothing.
		if (requestCode == 76) {
			if (requestCode == 76) {
				boolean load = false;
				if (data != null) {
					load = data.getBooleanExtra("INTENT_WORK_PLAN_DELETE",
							false);
				}
				if (load) {
					listView.addEmptyHintView();
				}
				return;
			}
		}
		if (requestCode == 100) {
			listView.addEmptyHintView();
			return;
		}
	}

	/**
	 * Keeps the server response in a field so onPostExecute can read it on the UI thread after
	 * doInBackground fills it.
	 */
	private class LoadPlansTask extends AsyncTask<Object, Object, Object> {
		private WorkPlanListContent result;
		private int page;
		private String filterLabel;

		public LoadPlansTask(int page, String filterLabel) {
			this.page = page;
			this.filterLabel = filterLabel;
		}

		@Override
		protected Object doInBackground(Object... params) {
			result = ServerApi.getWorkPlanList(page + "", filterLabel);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 relies on the pull-to-refresh indicator, so only later pages show the
			// footer's loading state.
			if (page > 1) {
				loadMoreHelper.showLoading();
			}
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
				// Page 1 replaces the whole list with the response data; later pages append to it.
				if (page == 1) {
					plans.clear();
					plans = result.getData();
				} else {
					plans.addAll(result.getData());
				}
				// The hint reflects the total rows held, not only this page.
				if (plans.size() == 0) {
					hintView.setText("你当前还没有" + filterLabel + "的工作计划");
					hintView.setVisibility(View.VISIBLE);
				} else {
					hintView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				// A page of exactly 20 may have more behind it, so the footer offers another load;
				// a shorter page hides it.
				if (result.getData().size() == 20) {
					loadMoreHelper.showClickToLoad();
				} else {
					loadMoreHelper.hideFooter();
				}
			} else {
				CommonUtils.showToast("请求失败", 10);
			}
			// Runs on success and failure alike, so the spinner stops and later loads are allowed
			// again.
			listView.finishRefresh();
			loadTask = null;
		}
	}

	private class WorkPlanAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (plans == null ? 0 : plans.size());
		}

		@Override
		public Object getItem(int position) {
			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row's holder to skip repeated findViewById calls.
			PlanViewHolder planViewHolder = null;
			if (convertView == null) {
				convertView = View.inflate(hostActivity,
						R.layout.listarray_plan_itme, null);
				planViewHolder = new PlanViewHolder();
				planViewHolder.itemRoot = (RelativeLayout) convertView
						.findViewById(R.id.item_root);
				planViewHolder.titleView = (TextView) convertView
						.findViewById(R.id.plan_title);
				planViewHolder.statusView = (TextView) convertView
						.findViewById(R.id.plan_status);
				planViewHolder.timeView = (TextView) convertView
						.findViewById(R.id.plan_time);
				convertView.setTag(planViewHolder);
			} else {
				planViewHolder = (PlanViewHolder) convertView.getTag();
			}

			final WorkPlanContent plan = (WorkPlanContent) getItem(position);
			planViewHolder.titleView.setText(plan.getPlan_name());
			planViewHolder.statusView.setText(plan.getStatus_str());
			String startTime = "";
			String endTime = "";
			// If a date fails to parse, strings not yet set stay empty, so a bad end date still
			// shows the start followed by "~".
			try {
				Date date = DATE_FORMAT.parse(plan.getTime().getDate_start());
				calendar.setTime(date);
				startTime = DATE_FORMAT.format(calendar.getTime());
				date = DATE_FORMAT.parse(plan.getTime().getDate_end());
				calendar.setTime(date);
				endTime = DATE_FORMAT.format(calendar.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
			planViewHolder.timeView.setText(startTime + "~" + endTime);
			// Each bind replaces the click listener, so a recycled row opens the plan it currently
			// shows.
			planViewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startPlanTree(hostActivity, plan.getId());
				}
			});
			return convertView;
		}

		class PlanViewHolder {
			RelativeLayout itemRoot;
			TextView titleView;
			TextView statusView;
			TextView timeView;
		}
	}

}
