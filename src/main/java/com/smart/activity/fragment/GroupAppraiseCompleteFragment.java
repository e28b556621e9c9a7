/*
 * Shows a table of group members' completion counts for one of five time ranges, with on-time,
 * after-time and total columns that sort when their headers are tapped. LoadCompleteTask fetches
 * each range and keeps it in dataCache at the range's index. Switching ranges reuses a cached
 * entry or starts a new fetch, cancelling any pending one. Sorting reorders the cached list in
 * place with AnalyseSortComparator, and AppraiseAdapter renders the list for the selected
 * timeIndex. bindData must run before onCreateView, because initViews sizes the columns from
 * widths computed there.
 */
package com.smart.activity.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AnalyseSortComparator;
import com.smart.base.AnalyseSortComparator.SORT_DATA_TYPE;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.AnalyseGroupUserContent;
import com.smart.content.AnalyseGroupUserContent.AnalyseGroupUserItem;
import com.smart.content.AnalyseGroupUserContent.AnalyseGroupUserWrapper;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.custom.ChoiceDialog2;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GroupAppraiseCompleteFragment extends BaseFragment
{

	private LayoutInflater inflater = null;
	private UserProfile userProfile = null;
	private AppraiseAdapter adapter;
	private ListView appraiseList;
	private LoadingView loadingView;
	private RelativeLayout tipRoot;
	/**
	 * Sort-direction arrows for the three number columns, indexed like sortTypes.
	 */
	private ImageView[] rankIcons = new ImageView[3];
	/**
	 * Header cells for the same three columns; each one carries its index as its tag.
	 */
	private LinearLayout[] titleColumns = new LinearLayout[3];

	// 当前排序方向
	private static boolean sortAscending = true;

	/**
	 * Header row, hidden while a range is loading.
	 */
	private LinearLayout titleRoot;

	private LinearLayout titleNameRoot;

	/**
	 * Computed in bindData and applied to the header cells in initViews and to each newly inflated
	 * row.
	 */
	private int nameColumnWidth;
	private int columnWidth;

	private RelativeLayout selectTimeRoot;

	private TextView selectTimeText;

	/**
	 * Selected range. It indexes timeRangeLabels, sortKeys and dataCache, each of which has five
	 * entries.
	 */
	private int timeIndex = 0;
	/**
	 * Index into sortTypes, rankIcons and titleColumns; the starting value 2 sorts by total
	 * completion count.
	 */
	private int sortColumn = 2;

	public static final String timeRangeLabels[] = { "", "", "", "",
			"" };
	/**
	 * Per-range key sent to the server; each task sends the entry at its own index.
	 */
	private static final String sortKeys[] = { "", "", "", "", "" };
	/**
	 * Maps a column index to a comparator field: 0 is on-time, 1 is after-time and 2 is total.
	 */
	private static final AnalyseSortComparator.SORT_DATA_TYPE sortTypes[] = {
			SORT_DATA_TYPE.ON_TIME_COUNT, SORT_DATA_TYPE.AFTER_TIME_COUNT,
			SORT_DATA_TYPE.COMPLETE_COUNT };

	/**
	 * One entry per time range, null until that range loads successfully. Only a successful load
	 * writes an entry, so each range is fetched at most once after it succeeds.
	 */
	private AnalyseGroupUserWrapper[] dataCache = new AnalyseGroupUserWrapper[5];

	/**
	 * The latest pending load. onPostExecute clears it, and selectTime cancels it when another
	 * range needs fetching.
	 */
	private LoadCompleteTask loadTask = null;
	private GroupInfoContent.GroupInfo groupInfo = null;

	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int position,
			TabFragmentAdapter tabFragmentAdapter)
	{
		super.bindFragment(activity, position, tabFragmentAdapter);
		groupInfo = (GroupInfo) data;
		// Example: if the call returns 900 pixels, the name column gets 300 and each of the three
		// number columns gets 200, so the four columns add up to 900.
		nameColumnWidth = CommonUtils.getScreenWidthMinusDp(hostActivity, 26) / 3;
		columnWidth = (nameColumnWidth * 2) / 3;
	}

	/**
	 * The view must sit in a LinearLayout, since its layout params are cast to
	 * LinearLayout.LayoutParams.
	 */
	public void setColumnWidth(View view, int width)
	{
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		userProfile = UserSession.getCurrentUser();
		// Only the tab the host marks as selected resets that index and requests its data on
		// resume.
		if (hostActivity.getSelectedIndex() == position)
		{
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	/**
	 * Sorts the given range's cached list in place, so the adapter sees the new order after
	 * notifyDataSetChanged. Callers must ensure dataCache[timeIndex] is non-null. The tip overlay
	 * is re-evaluated even when there is nothing to sort.
	 */
	public void sortByColumn(int timeIndex, int column)
	{
		if (dataCache[timeIndex].getItems() != null
				&& dataCache[timeIndex].getItems().size() > 0)
		{
			AnalyseSortComparator comparator = new AnalyseSortComparator(
					sortAscending, sortTypes[column]);
			Collections.sort(dataCache[timeIndex].getItems(), comparator);
		}
		updateTipVisibility();
	}

	/**
	 * Shows the arrow only on the sorted column: ascending uses the down icon and descending the
	 * up icon.
	 */
	private void updateRankIcon(int column, boolean asc)
	{
		for (int i = 0; i < rankIcons.length; i++)
		{
			if (i == column)
			{
				rankIcons[i].setVisibility(View.VISIBLE);
				if (asc)
				{
					rankIcons[i].setImageResource(R.drawable.icon_down_white);
				}
				else
				{
					rankIcons[i].setImageResource(R.drawable.icon_up_white);
				}
			}
			else
			{
				rankIcons[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.page_group_appraise_complete_table,
				container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void setEditMode(boolean editMode)
	{
		userProfile = UserSession.getCurrentUser();
		// With the current range cached, this re-applies the current sort and scrolls to the top
		// without a request. Otherwise a fetch starts only outside edit mode.
		if (dataCache[timeIndex] != null)
		{
			updateRankIcon(sortColumn, sortAscending);
			sortByColumn(timeIndex, sortColumn);
			adapter.notifyDataSetChanged();
			appraiseList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			appraiseList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			if (!editMode)
			{
				selectTime(timeIndex);
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void initViews(View container)
	{
		selectTimeRoot = (RelativeLayout) container
				.findViewById(R.id.select_time_root);
		selectTimeText = (TextView) container
				.findViewById(R.id.select_time_text);
		selectTimeText.setText(timeRangeLabels[timeIndex]);
		appraiseList = (ListView) container
				.findViewById(R.id.appraise_complete_list);
		loadingView = (LoadingView) container.findViewById(R.id.wait_loading);

		titleRoot = (LinearLayout) container.findViewById(R.id.title_root);
		titleRoot.setVisibility(View.INVISIBLE);
		titleNameRoot = (LinearLayout) container
				.findViewById(R.id.title_name_root);
		titleColumns[0] = (LinearLayout) container
				.findViewById(R.id.title_on_time_root);
		titleColumns[1] = (LinearLayout) container
				.findViewById(R.id.title_expire_root);
		titleColumns[2] = (LinearLayout) container
				.findViewById(R.id.title_total_root);
		setColumnWidth(titleNameRoot, nameColumnWidth);

		// One listener setup serves all three headers; each tap reads its column from the tapped
		// view's tag.
		for (int i = 0; i < titleColumns.length; i++)
		{
			setColumnWidth(titleColumns[i], columnWidth);
			titleColumns[i].setTag(i);
			titleColumns[i].setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Taps are ignored until the current range has data.
					if (dataCache[timeIndex] != null)
					{
						int longclickedColumn = (Integer) v.getTag();
						// Tapping the sorted column flips its direction; tapping another column
						// switches to it and starts ascending.
						if (sortColumn == longclickedColumn)
						{
							sortAscending = !sortAscending;
							updateRankIcon(sortColumn, sortAscending);
							sortByColumn(timeIndex, sortColumn);
							adapter.notifyDataSetChanged();
							appraiseList.setSelection(0);
						}
						else
						{
							sortColumn = longclickedColumn;
							sortAscending = true;
							updateRankIcon(sortColumn, sortAscending);
							sortByColumn(timeIndex, sortColumn);
							adapter.notifyDataSetChanged();
							appraiseList.setSelection(0);
						}
					}
				}
			});
		}

		selectTimeRoot = (RelativeLayout) container
				.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTimeDialog();
			}
		});
		selectTimeText = (TextView) container
				.findViewById(R.id.select_time_text);
		appraiseList = (ListView) container
				.findViewById(R.id.appraise_complete_list);
		// The adapter reads dataCache directly, so the list is empty until a range is cached.
		adapter = new AppraiseAdapter();
		appraiseList.setAdapter(adapter);

		rankIcons[0] = (ImageView) container
				.findViewById(R.id.title_on_time_rank_icon);
		rankIcons[1] = (ImageView) container
				.findViewById(R.id.title_expire_rank_icon);
		rankIcons[2] = (ImageView) container
				.findViewById(R.id.title_total_rank_icon);

		tipRoot = (RelativeLayout) container.findViewById(R.id.tip_root);
		tipRoot.setVisibility(View.INVISIBLE);
		tipRoot.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The first touch turns the guide setting off, so later sorts keep the tip hidden.
				// Returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// 点击后不再显示提示
					AppSettings.setShowGroupAppraiseSortTypeGuide(hostActivity, false);
					tipRoot.setVisibility(View.INVISIBLE);
				}
				return false;
			}
		});
		// Draws the initial arrow for the default column and direction.
		updateRankIcon(sortColumn, sortAscending);
	}

	/**
	 * Called after every sort, so the tip covers the table for as long as the guide setting is on.
	 */
	private void updateTipVisibility()
	{
		if (AppSettings.isShowGroupAppraiseSortTypeGuide(hostActivity))
		{
			tipRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			tipRoot.setVisibility(View.INVISIBLE);
		}

	}

	public void showTimeDialog()
	{
		new ChoiceDialog2(hostActivity, "", new ArrayList<String>(Arrays.asList(timeRangeLabels)),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int position)
					{
						// Choosing the range already shown does nothing; any other choice updates
						// the label and selects that range.
						if (timeIndex != position)
						{
							selectTimeText.setText(timeRangeLabels[position]);
							selectTime(position);
						}
					}
				}).show3();
	}

	public void selectTime(int position)
	{
		// timeIndex changes before any load, so the adapter reads the new range at once and shows
		// an empty list until its data arrives.
		timeIndex = position;
		if (dataCache[position] != null)
		{
			updateRankIcon(sortColumn, sortAscending);
			sortByColumn(position, sortColumn);
			adapter.notifyDataSetChanged();
			appraiseList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			appraiseList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			if (loadTask != null)
			{
				// A cancelled AsyncTask does not get onPostExecute, so only the newest request
				// fills the cache and updates the list.
				loadTask.cancel(true);
			}

			loadTask = new LoadCompleteTask(position);
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	public class AppraiseAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Returns 0 while the selected range has no cached data or no item list, so getItem is
			// only reached for loaded rows.
			if (dataCache != null && dataCache[timeIndex] != null
					&& dataCache[timeIndex].getItems() != null)
			{
				return dataCache[timeIndex].getItems().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int arg0)
		{
			return dataCache[timeIndex].getItems().get(arg0);
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			final ViewHolder holder;
			// Rows are recycled: view lookups and column widths are applied only when a row is
			// inflated, and the holder is kept in the row's tag.
			if (arg1 == null)
			{
				arg1 = inflater.inflate(
						R.layout.group_appraise_complete_table_listarray, null);

				holder = new ViewHolder();
				holder.nameRoot = (LinearLayout) arg1.findViewById(R.id.name_root);
				holder.onTimeRoot = (LinearLayout) arg1
						.findViewById(R.id.on_time_num_root);
				holder.totalRoot = (LinearLayout) arg1
						.findViewById(R.id.total_num_root);
				holder.expireRoot = (LinearLayout) arg1
						.findViewById(R.id.expire_num_root);

				GroupAppraiseCompleteFragment.this.setColumnWidth(
						holder.nameRoot, nameColumnWidth);
				GroupAppraiseCompleteFragment.this.setColumnWidth(
						holder.onTimeRoot, columnWidth);
				GroupAppraiseCompleteFragment.this.setColumnWidth(
						holder.totalRoot, columnWidth);
				GroupAppraiseCompleteFragment.this.setColumnWidth(
						holder.expireRoot, columnWidth);

				holder.nameText = (TextView) arg1.findViewById(R.id.name);
				holder.onTimeText = (TextView) arg1.findViewById(R.id.on_time_num);
				holder.expireText = (TextView) arg1.findViewById(R.id.expire_num);
				holder.totalText = (TextView) arg1.findViewById(R.id.total_num);

				arg1.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) arg1.getTag();
			}
			final AnalyseGroupUserItem item = (AnalyseGroupUserItem) getItem(arg0);
			GroupUser user = ChatDataManager.getInstance().getGroupUser(
					groupInfo.getGroup_id(), item.getUser_id());

			// A user not found in the group's member data gets a blank name.
			if (user != null)
			{
				holder.nameText.setText(user.getNickname());
			}
			else
			{
				holder.nameText.setText("");
			}
			holder.onTimeText.setText(item.getOn_time_count());
			holder.expireText.setText(item.getAfter_time_count());
			holder.totalText.setText(item.getComplete_count());

			// Tapping the name opens the appraisal screen for that one user.
			holder.nameRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityNavigator.startGroupOneUserAppraise(hostActivity,
							item.getUser_id(), groupInfo.getGroup_id());
				}
			});
			return arg1;
		}

		public class ViewHolder
		{
			LinearLayout nameRoot;
			LinearLayout onTimeRoot;
			LinearLayout expireRoot;
			LinearLayout totalRoot;
			TextView nameText;
			TextView onTimeText;
			TextView expireText;
			TextView totalText;
		}

	}

	public class LoadCompleteTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * The range this task loads. It can differ from the fragment's timeIndex if the user
		 * switches to an already cached range while the task runs.
		 */
		private int timeIndex;

		LoadCompleteTask(int timeIndex)
		{
			this.timeIndex = timeIndex;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The metric name and the range key go to the server along with the session id and
			// token, so userProfile must already be set.
			result = ServerApi.getGroupUserAnalysisSort(userProfile.getId(),
					userProfile.getToken(), groupInfo.getGroup_id(),
					"complete_count", sortKeys[timeIndex]);
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			// Hides the table, header and tip while the range loads.
			tipRoot.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			appraiseList.setVisibility(View.INVISIBLE);
			titleRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		AnalyseGroupUserContent result;

		@Override
		protected void onPostExecute(Void v)
		{
			// Cleared before the result is checked, so a failed load can be retried from
			// setEditMode or the time dialog.
			loadTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			appraiseList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false))
			{
				// Stored under the task's own range and sorted at once, so later switches to this
				// range are served from the cache.
				dataCache[timeIndex] = result.getData();
				sortByColumn(timeIndex, sortColumn);
				// The visible list refreshes only if this range is still the selected one.
				if (GroupAppraiseCompleteFragment.this.timeIndex == timeIndex)
				{
					adapter.notifyDataSetChanged();
					appraiseList.setSelection(0);
				}
			}
			super.onPostExecute(v);
		}
	}
}
