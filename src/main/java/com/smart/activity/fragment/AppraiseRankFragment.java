/*
 * Shows a group's members ranked by score for one of several time ranges, fetching each range once
 * from ServerApi and caching it in rankData by option index. Tapping the range label opens a
 * ChoiceDialog2 listing timeOptions, and picking a new entry calls loadRank. loadRank either
 * re-sorts the cached wrapper or starts a RankLoadTask on BaseRequest.executor. The task toggles
 * the loading view, stores the result and refreshes RankAdapter only if its index is still
 * selected. RankAdapter reads rankData[selectedIndex], so changing selectedIndex and notifying is
 * what switches the visible list, while tapping the rank header flips a static sort direction.
 */
package com.smart.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.AnalyseGroupUserContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.custom.ChoiceDialog2;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AppraiseRankFragment extends BaseFragment {
	/**
	 * Labels for the time ranges; an index into this array is also the index into rankData and
	 * rankKeys, so the three must keep the same length.
	 */
	public static final String[] timeOptions = {"", "", "", "", ""};
	/**
	 * Value sent as the last argument of getGroupUserAnalysisSort for the timeOptions entry at the
	 * same index.
	 */
	private static final String[] rankKeys = {"", "", "", "", ""};
	/**
	 * Static, so the direction is shared by every instance and survives fragment recreation; it is
	 * passed as the first argument of AnalyseSortComparator.
	 */
	private static boolean sortDescending = true;
	
	private GroupInfoContent.GroupInfo group = null;
	private UserProfile user = null;
	/**
	 * Set in bindData and used when views are bound, so bindData must run before onCreateView.
	 */
	private int columnWidth;
	private int selectedIndex = 0;
	private LayoutInflater inflater = null;
	/**
	 * One cached result per time range; a null slot means not loaded, which is what makes loadRank
	 * and setEditMode request data instead of re-sorting.
	 */
	private AnalyseGroupUserContent.AnalyseGroupUserWrapper[] rankData = new AnalyseGroupUserContent.AnalyseGroupUserWrapper[timeOptions.length];
	private ImageView rankIcon;
	private RankAdapter rankAdapter;
	private ListView rankList;
	private LoadingView loadingView;
	private RelativeLayout selectTimeRoot;
	private TextView selectTimeText;
	/**
	 * The running request or null, kept so a newer range choice can cancel it.
	 */
	private RankLoadTask loadTask = null;
	private LinearLayout titleNameRoot;
	private LinearLayout titleRankRoot;
	private LinearLayout titleRoot;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object obj, int position, TabFragmentAdapter adapter) {
		super.bindFragment(activity, position, adapter);
		group = (GroupInfoContent.GroupInfo) obj;
		// Half of the value getScreenWidthMinusDp returns for 22, so the name and score columns
		// split that width evenly in the header and in every row.
		columnWidth = CommonUtils.getScreenWidthMinusDp((Context) hostActivity, 22) / 2;
	}
	
	/**
	 * The params are cast to LinearLayout.LayoutParams, so the view must be a child of a
	 * LinearLayout or a ClassCastException is thrown.
	 */
	public void applyItemWidth(View layout) {
		LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		nameParams.width = columnWidth;
		layout.setLayoutParams(nameParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume because RankLoadTask reads this user's id and token on its
		// background thread.
		this.user = UserSession.getCurrentUser();
		// Only the tab the host marked as selected loads here; resetting the index first stops a
		// later resume from triggering it again.
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View baseView = this.inflater.inflate(R.layout.page_group_appraise_rank, container, false);
		bindViews(baseView);
		return baseView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * With cached data for the current range, the list is re-sorted with the current direction and
	 * shown from the top; otherwise a request starts unless onlySetData is true.
	 */
	@Override
	public void setEditMode(boolean onlySetData) {
		user = UserSession.getCurrentUser();
		if (rankData[selectedIndex] != null) {
			sortRankItems(selectedIndex); // 重新排序显示
			rankAdapter.notifyDataSetChanged();
			rankList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortDescending);
		} else if(!onlySetData) {
			loadRank(selectedIndex);
		}
	}
	
	private void updateSortIcon(boolean desc) {
		if (desc)
			rankIcon.setImageResource(R.drawable.icon_down_white);
		else 
			rankIcon.setImageResource(R.drawable.icon_up_white);
	}
	
	private void bindViews(View parentView) {
		titleNameRoot = (LinearLayout) parentView.findViewById(R.id.title_name_root);
		titleRankRoot = (LinearLayout) parentView.findViewById(R.id.title_rank_root);
		titleRankRoot.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignored until the current range has data, so the icon never shows a direction
				// that was not applied to a list.
				if (rankData[selectedIndex] != null)  {
					sortDescending = !sortDescending;
					updateSortIcon(sortDescending);
					sortRankItems(selectedIndex); // 重新排序显示
					rankAdapter.notifyDataSetChanged();
					rankList.setSelection(0);
				}
			}
			
		});
		loadingView = (LoadingView) parentView.findViewById(R.id.wait_loading);
		titleRoot = (LinearLayout) parentView.findViewById(R.id.title_root);
		titleRoot.setVisibility(View.INVISIBLE);
		rankIcon = (ImageView) parentView.findViewById(R.id.rank_icon);
		updateSortIcon(sortDescending);
		applyItemWidth(titleNameRoot);
		applyItemWidth(titleRankRoot);
		
		selectTimeRoot = (RelativeLayout) parentView.findViewById(R.id.select_time_root);
		selectTimeRoot.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showTimePicker();
			}
			
		});
		selectTimeText = (TextView) parentView.findViewById(R.id.select_time_text);
		selectTimeText.setText(timeOptions[selectedIndex]);
		
		rankList = (ListView) parentView.findViewById(R.id.appraise_rank_list);
		rankAdapter = new RankAdapter();
		rankList.setAdapter(rankAdapter);
	}
	
	public void showTimePicker() {
		// The dialog's which is used as a timeOptions index; choosing the range already shown does
		// nothing and no reload happens.
		new ChoiceDialog2(hostActivity, "", new ArrayList<String>(Arrays.asList(timeOptions)),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (selectedIndex != which) {
					selectTimeText.setText(timeOptions[which]);
					loadRank(which);
				}
			}

		}).show3();
	}
	
	public void loadRank(int index) {
		// Set first so the adapter reads the new range at once; with no cache, the old rows stay
		// visible until RankLoadTask.onPreExecute hides the list.
		selectedIndex = index;
		if (rankData[index] != null) {
			sortRankItems(index); // 重新排序显示
			rankAdapter.notifyDataSetChanged();
			rankList.setSelection(0);
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			updateSortIcon(sortDescending);
		} else {
			updateSortIcon(sortDescending);
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the superseded
			// range's slot stays null and is requested again when chosen.
			if (loadTask != null) 
				loadTask.cancel(true);
			loadTask = new RankLoadTask(index);
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Sorts the cached list in place; a null or empty list is left alone, so this is harmless
	 * right after any load.
	 */
	public void sortRankItems(int index) {
		if (rankData[index].getItems() != null && rankData[index].getItems().size() > 0) {
			AnalyseSortComparator comp = new AnalyseSortComparator(sortDescending, AnalyseSortComparator.SORT_DATA_TYPE.SCORE);
			Collections.sort(rankData[index].getItems(), comp);
		}
	}
	
	public class RankLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes.
		 */
		AnalyseGroupUserContent result;
		private int rankIndex;
		
		RankLoadTask(int index) {
			this.rankIndex = index;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.getGroupUserAnalysisSort(user.getId(), user.getToken(), group.getGroup_id(), "score", rankKeys[rankIndex]);
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			rankList.setVisibility(View.INVISIBLE);
			titleRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
	    }
		
		@Override
		protected void onPostExecute(Void nothing) {
			loadingView.setVisibility(View.INVISIBLE);
			rankList.setVisibility(View.VISIBLE);
			titleRoot.setVisibility(View.VISIBLE);
			loadTask = null;
			// A failed response leaves the slot null, so the next loadRank or setEditMode for that
			// range asks the server again.
			if (CommonUtils.checkResponseSuccess(result, hostActivity,  false)) {
				// Cached even if the user has moved on: start range 1, then switch to an already
				// cached range 2, and range 1 is stored while the list keeps showing range 2.
				rankData[rankIndex] = result.getData();
				sortRankItems(rankIndex);
				if (selectedIndex == rankIndex) {
					rankAdapter.notifyDataSetChanged();
					rankList.setSelection(0);
				}
			}
			super.onPostExecute(nothing);
		}
	}
	
	public class RankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int size = 0;
			if (rankData != null && rankData[selectedIndex] != null && rankData[selectedIndex].getItems()!= null) 
				size = rankData[selectedIndex].getItems().size();
			return size;
		}

		@Override
		public Object getItem(int position) {
			return rankData[selectedIndex].getItems().get(position);
		} 
 
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated once and recycled through the ViewHolder tag; column widths are
			// applied only on inflation because recycled rows keep them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_appraise_rank_listarray, null);
				viewHolder = new ViewHolder();

				viewHolder.nameRoot = (LinearLayout) convertView.findViewById(R.id.name_root);
				viewHolder.rankNumRoot = (LinearLayout) convertView.findViewById(R.id.rank_num_root);
				applyItemWidth(viewHolder.nameRoot);
				applyItemWidth(viewHolder.rankNumRoot);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.rankNumView = (TextView) convertView.findViewById(R.id.rank_num);
				viewHolder.rankIconView = (ImageView) convertView.findViewById(R.id.rank_icon);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final AnalyseGroupUserContent.AnalyseGroupUserItem item = (AnalyseGroupUserContent.AnalyseGroupUserItem) getItem(position);
			// The name comes from ChatDataManager's member data for this group; an unknown user
			// gets an empty name so a recycled row never shows the previous person.
			GroupInfoContent.GroupUser memberInfo = ChatDataManager.getInstance().getGroupUser(group.getGroup_id(), item.getUser_id());
			if (memberInfo != null) {
				viewHolder.nameView.setText(memberInfo.getNickname());
			} else {
				viewHolder.nameView.setText("");
			}
			viewHolder.rankNumView.setText(item.getScore());
			// Replaced on every bind so a recycled row opens the appraisal page for the item it
			// now displays.
			viewHolder.nameRoot.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ActivityNavigator.startGroupOneUserAppraise(hostActivity, item.getUser_id(), group.getGroup_id());
				}
			});
			
			if (item.getIcon().equals("")) {
				viewHolder.rankIconView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.rankIconView.setVisibility(View.VISIBLE); 
				if (item.getIcon().equals("")) {
					viewHolder.rankIconView.setImageResource(R.drawable.icon_up_gray);
				} 
				else 
					viewHolder.rankIconView.setImageResource(R.drawable.icon_down_gray);
			}
			
			
			return convertView;
		}
		
		public class ViewHolder {
			LinearLayout nameRoot;
			LinearLayout rankNumRoot;
			TextView nameView;
			TextView rankNumView;
			ImageView rankIconView;
		}
	}
	
}
