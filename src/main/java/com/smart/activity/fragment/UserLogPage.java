/*
 * Shows a table with one row per user and three columns of work-log counts: today, yesterday, and
 * a day the user picks, which starts as the day before yesterday. The user rows come from the host
 * activity's accessible groups, with the current user pinned first. A filter menu narrows the rows
 * to one group, restores all users, or switches to departed staff. LoadTask fetches log lists in
 * the background and merges them into normalLogs or departedLogs. updateViews copies the map that
 * matches the filter into logsByDate, which the adapter reads by date key. Only one LoadTask runs
 * at a time, and onPostExecute clears the slot.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.WorkLogActivity;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.GroupUserLogScoreListContent;
import com.smart.content.GroupUserLogScoreListContent.GroupUserLogItem;
import com.smart.content.GroupUserLogScoreListContent.GroupUserLogListItem;
import com.smart.content.ScoreListContent.ScoreItem;
import com.smart.custom.CircleAvatar;
import com.smart.custom.FilterMenu;
import com.smart.custom.FilterMenu.FilterListener;
import com.smart.custom.LoadingView;
import com.smart.custom.TimeListDialog;
import com.smart.custom.TimeListDialog.OnDaySelectedListener;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

public class UserLogPage extends BaseFragment {

	private LayoutInflater inflater = null;
	private ListView listView;
	private TextView logNameText;
	private LogAdapter adapter;
	private LinearLayout logNameRoot;
	private LinearLayout scoreRoot1;
	private LinearLayout scoreRoot2;
	private LinearLayout scoreRoot3;
	private TextView scoreTime1;
	private TextView scoreTime2;
	private TextView scoreTime3;
	private TextView scoreTime3Title;
	private LoadingView loadingView;
	private RelativeLayout rootLayout;
	

	/**
	 * users holds the rows the adapter shows, and filter choices replace its contents; allUsers is
	 * the unfiltered copy that the "全部" filter restores.
	 */
	private ArrayList<GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();


	/**
	 * These are computed once, when the fragment is created, in the default time zone, and nothing
	 * in this class recomputes them.
	 */
	private DateTime today = DateTime.today(TimeZone.getDefault());
	private DateTime yesterday = today.plusDays(-1);
	private DateTime dayBeforeYesterday = today.plusDays(-2);

	private DateTime selectedDay = dayBeforeYesterday;
	/**
	 * The adapter reads logsByDate, keyed by the "YYYY-MM-DD" string the server returns in
	 * getDate(); departedLogs and normalLogs keep accumulating results for each mode across loads.
	 */
	private Map<String, GroupUserLogListItem> logsByDate = new HashMap<String, GroupUserLogListItem>();
	private Map<String, GroupUserLogListItem> departedLogs = new HashMap<String, GroupUserLogListItem>();
	private Map<String, GroupUserLogListItem> normalLogs = new HashMap<String, GroupUserLogListItem>();
	/**
	 * loadTask is non-null while a load is in flight, which stops loadLogs from starting a second
	 * one; onPostExecute sets it back to null.
	 */
	private LoadTask loadTask = null;

	private FilterMenu filterDialog = null;
	/**
	 * Holds "全部", "已离职员工" or a group name; updateViews and loadLogs pick the mode by string
	 * equality.
	 */
	private String selectedFilter = "全部";
	/**
	 * Departed users collected from departed-log responses, keyed by user id, kept across loads.
	 */
	private HashMap<String,GroupUser> userCache = new HashMap<String, GroupUser>();

	@Override
	public void bindData(GroupsBaseActivity activity2,Object extra, int position,
			TabFragmentAdapter tabAdapter) {
		super.bindFragment(activity2,position, tabAdapter);
		// rebuildUserList appends to users without clearing it, so it relies on users being empty
		// here.
		rebuildUserList();
	}
	
	/**
	 * Members of all accessible groups go into a map keyed by user id, so a user in several groups
	 * appears once and the last group wins. The current user is taken out, the rest are sorted by
	 * GroupUser's natural order, and the current user goes back in at index 0. Example: A{u1,u2},
	 * B{u2,u3}, current u2 gives map {u1,u2,u3}, then sorted [u1,u3], then [u2,u1,u3].
	 */
	private void rebuildUserList() {
		ArrayList<GroupInfo> groups = ((WorkLogActivity) hostActivity)
				.getAccessibleGroups();
		
		Map<String, GroupUser> userIds = new HashMap<String, GroupUser>();
		for (GroupInfo g : groups) {
			for (GroupUser u : g.getGroup_users()) {
				userIds.put(u.getUser_id(), u);
			}
		}
		GroupUser current=null;
		// The current user may belong to none of the groups; in that case no row is pinned.
		if(userIds.containsKey(hostActivity.currentUser.getId())){
			current = userIds.remove(hostActivity.currentUser.getId());
		}
		Iterator<Entry<String, GroupUser>> iterator = userIds.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Entry<String, GroupUser> entry = iterator.next();
			users.add(entry.getValue());
		}
		Collections.sort(users);
		
		if (null != current) {
			users.add(0, current);// 添加自己到顶端
		}
		allUsers.clear();
		allUsers.addAll(users);
	}
	
	@Override
	public void setEditMode(boolean isEdit) {
		
		if(!isEdit){
			loadLogs();
		}else{
			updateViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootv = inflater.inflate(R.layout.page_group_log_user_log,
				container, false);
		initViews(rootv);
		return rootv;
	}

	@Override
	public void onResume() {
		// Only the fragment at the host's selected position loads on resume, and the marker is
		// reset before loading.
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
		super.onResume();
	}

	/**
	 * Formats the current date shifted by days, so -1 gives yesterday's month/day label.
	 */
	public static String dayLabel(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
		String result = sdf.format(cal.getTime());
		return result;
	}

	public void initViews(View rootv) {
		listView = (ListView) rootv.findViewById(R.id.user_log_list);
		logNameText = (TextView) rootv.findViewById(R.id.log_name_text);
		logNameText.setText("全部");
		View foot = hostActivity.getLayoutInflater().inflate(
				R.layout.foot_empty, null);
		listView.addFooterView(foot);

		loadingView = (LoadingView) rootv.findViewById(R.id.wait_loading);
		rootLayout = (RelativeLayout) rootv.findViewById(R.id.user_log_root);

		logNameRoot = (LinearLayout) rootv.findViewById(R.id.log_name_root);
		
		// In each branch, picking the label that is already shown returns early, so the list is
		// not rebuilt.
		filterDialog = new FilterMenu(hostActivity, new FilterListener() {
			@Override
			public void onDismissed(String arg1) {
			}
			@Override
			public void onItemSelected(String type, String value) {
				// Restores the full list from allUsers; no fetch is needed, because updateViews
				// switches back to normalLogs.
				if (value.equals("全部")) {
					if(logNameText!=null){
						if (value.equals(logNameText.getText().toString())) {
							return;
						}
						selectedFilter="全部";
					}
					users.clear();
					users.addAll(allUsers);
					
				} else if (value.equals("已离职员工")) {
					if(logNameText!=null){
						if (value.equals(logNameText.getText().toString())) {
							return;
						}
						selectedFilter="已离职员工";
						if (null != loadTask) {
							// After cancel, AsyncTask skips onPostExecute, so a superseded load
							// never writes its results.
							loadTask.cancel(false);
						}
						// Requests departed logs with an empty day list and shows the spinner;
						// users are replaced once the response arrives.
						loadTask = new LoadTask(new ArrayList<String>(), true, true);
						loadTask.executeOnExecutor(BaseRequest.executor);
					}
					
					selectedDay = dayBeforeYesterday;
				} else {
					GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(
							value);
					if(logNameText!=null && groupInfo!=null){
						if(groupInfo.getGroup_users()!=null){
							ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
							members.addAll(groupInfo.getGroup_users());
							Collections.sort(members);
							users.clear();
							users.addAll(members);
						}
						selectedFilter = groupInfo.getGroup_name();
					}
				}
				logNameText.setText(selectedFilter);
				updateViews();
			}
		});
		// groupIds is built once and captured by the click listener. The "已离职员工" entry is added
		// for organization managers only, and only when at least one group is visible.
		ArrayList<String> groupIds = new ArrayList<String>();
		ArrayList<GroupInfo> myGroups = new ArrayList<GroupInfoContent.GroupInfo>();
		myGroups.addAll(getVisibleGroups());
		if (!myGroups.isEmpty()) {
			for (GroupInfo group : myGroups) {
				groupIds.add(group.getGroup_id());
			}
			if(UserSession.getCurrentUser().isOrganizationManager()){
				groupIds.add("已离职员工");
			}
		}
		logNameRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filterDialog.show(logNameRoot, groupIds, "TYPE_GROUP_ID");				
			}
		});

		scoreRoot1 = (LinearLayout) rootv.findViewById(R.id.log_score_root_1);
		scoreRoot2 = (LinearLayout) rootv.findViewById(R.id.log_score_root_2);
		scoreRoot3 = (LinearLayout) rootv.findViewById(R.id.log_score_root_3);

		scoreRoot3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();

			}
		});

		scoreTime1 = (TextView) rootv.findViewById(R.id.log_score_time_1);
		scoreTime2 = (TextView) rootv.findViewById(R.id.log_score_time_2);
		scoreTime3 = (TextView) rootv.findViewById(R.id.log_score_time_3);
		scoreTime3Title = (TextView) rootv.findViewById(R.id.log_score_time_3_tilte);

		// Each of the four header columns gets a quarter of the computed width.
		setColumnWidth(logNameRoot, 0.25f);
		setColumnWidth(scoreRoot1, 0.25f);
		setColumnWidth(scoreRoot2, 0.25f);
		setColumnWidth(scoreRoot3, 0.25f);

		adapter = new LogAdapter();
		listView.setAdapter(adapter);

		// Placeholders until updateViews runs; after that the third column follows selectedDay.
		scoreTime1.setText(today.format("M月D日"));
		scoreTime2.setText(yesterday.format("M月D日"));
		scoreTime3.setText(dayBeforeYesterday.format("M月D日"));
	}

	
	/**
	 * Returns an empty list when there is no current group. Check-in managers get every group;
	 * other users get the current group's belong-and-down groups for their id.
	 */
	public ArrayList<GroupInfo> getVisibleGroups(){
		ArrayList<GroupInfo> visibleGroups = new ArrayList<GroupInfoContent.GroupInfo>();
		if(ChatDataManager.getInstance().getCurrentGroupInfo()!=null){
			if(hostActivity.currentUser.isCheckInManageUser(hostActivity.currentUser.getId())){
				visibleGroups.addAll(ChatDataManager.getInstance().getAllGroups());
			}else{
				GroupInfo gino = ChatDataManager.getInstance().getCurrentGroupInfo();
				visibleGroups.addAll(gino.getBelongAndDownGroups(hostActivity.currentUser.getId()));
			}
		}
		return visibleGroups;
	}
	
	
	/**
	 * Redraws the headers. The third column gets a relative-day title only when selectedDay
	 * matches one of the three fixed days; otherwise the title is hidden. It then swaps logsByDate
	 * to the filter's map and refreshes the list.
	 */
	private void updateViews() {
		scoreTime1.setText(today.format("M月D日"));
		scoreTime2.setText(yesterday.format("M月D日"));
		scoreTime3.setText(selectedDay.format("M月D日"));
		if(selectedDay.isSameDayAs(dayBeforeYesterday)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("前天");
		}else if(selectedDay.isSameDayAs(yesterday)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("昨天");
		}else if(selectedDay.isSameDayAs(today)){
			scoreTime3Title.setVisibility(View.VISIBLE);
			scoreTime3Title.setText("今天");
		}else{
			scoreTime3Title.setVisibility(View.GONE);
		}
		// After the swap, logsByDate holds only the current mode's data, so a day fetched in
		// normal mode misses in departed mode.
		if(selectedFilter.equals("已离职员工")){
			logsByDate.clear();
			logsByDate.putAll(departedLogs);
		}else{
			logsByDate.clear();
			logsByDate.putAll(normalLogs);
		}
		// The refresh is posted to the list's queue 100 ms later rather than run at once.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 100);
	}

	private void showDatePicker() {
		TimeListDialog selectTimeDialog = new TimeListDialog(hostActivity, CommonUtils.getCompanyHolidays(),  selectedDay, false, new OnDaySelectedListener() {
			@Override
			public void onDaySelected(DateTime day) {
				// Picking a new day redraws at once, with zeros if there is no data yet, and
				// fetches only when that day is not cached in the current map.
				if (!day.isSameDayAs(selectedDay)) {
					selectedDay = day;
					updateViews();
					if (null == getLogByDate(selectedDay.format("YYYY-MM-DD"))) {
						loadLogs();
						
					}
				}
			}
		});
		selectTimeDialog.setGravity(Gravity.TOP | Gravity.RIGHT);
		selectTimeDialog.setYOffset(CommonUtils.dpToPx(129.0f));
		selectTimeDialog.show();
	}

	private void setColumnWidth(LinearLayout root, float weight) {
		LayoutParams lp = (LayoutParams) root.getLayoutParams();
		// Width is the screen width minus 0 dp minus 7 px, times weight; for example, 1080 gives
		// (1080-7)*0.25 = 268.25, truncated to 268.
		int w = CommonUtils.getScreenWidthMinusDp(hostActivity, 0) - 7;
		lp.width = (int) (w * weight);
		root.setLayoutParams(lp);
	}

	/**
	 * Returns "" when the day is not loaded or the user has no entry; the adapter draws "" the
	 * same as "0".
	 */
	private String getWrCount(String userId, String day) {
		GroupUserLogListItem logitem = getLogByDate(day);
		if (null == logitem) {
			return "";
		} else if (logitem.getList() != null) {
			for (GroupUserLogItem logInfo : logitem.getList()) {
				if (logInfo == null || logInfo.getUser_id() == null) {
					continue;
				}
				if (logInfo.getUser_id().equals(userId)) {
					return logInfo.getWr_count();
				}
			}
		}
		return "";
	}

	/**
	 * Updates the user's entry or appends a new one. If the day is not loaded in logsByDate, the
	 * score is dropped.
	 */
	private void putWrCount(String userId, String day, String wrCount) {
		GroupUserLogListItem logitem = getLogByDate(day);
		if (null == logitem || null == logitem.getList()) {// no log list for this day
			return;
		}
		for (GroupUserLogItem logInfo : logitem.getList()) {
			if (logInfo.getUser_id().equals(userId)) {
				logInfo.setWr_count(wrCount);
				return;
			}
		}
		// logitem的数组里不包含userId，则新建一个
		GroupUserLogItem logInfo = new GroupUserLogItem();
		logInfo.setWr_count(wrCount);
		logInfo.setUser_id(userId);
		logitem.getList().add(logInfo);
	}

	private GroupUserLogListItem getLogByDate(String day) {
		if (logsByDate.containsKey(day)) {
			return logsByDate.get(day);
		}
		return null;
	}

	/**
	 * Uses a three-way rule. If today or yesterday is missing, it loads with an empty day list and
	 * a spinner, then returns; the selected day is fetched on a later call if it is still missing.
	 * Otherwise, if only the selected day is missing, it fetches that one day without a spinner.
	 * Otherwise it just redraws. While a task runs, nothing starts, and that task's onPostExecute
	 * redraws.
	 */
	private void loadLogs() {
		if (null == this.getLogByDate(today.format("YYYY-MM-DD"))
				|| null == this.getLogByDate(yesterday.format("YYYY-MM-DD"))) {
			if (null == this.loadTask) {
				ArrayList<String> days = new ArrayList<String>();
				// The ternary yields the same boolean as the equals call.
				loadTask = new LoadTask(days, true,selectedFilter.equals("已离职员工")? true : false);
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
			return;
		} else if (null == this.getLogByDate(selectedDay.format("YYYY-MM-DD"))) {
			if (null == this.loadTask) {
				ArrayList<String> days = new ArrayList<String>();
				days.add(selectedDay.format("YYYY-MM-DD"));
				// Redraws before fetching so the third header already shows the new day.
				updateViews();
				loadTask = new LoadTask(days, false,selectedFilter.equals("已离职员工")? true : false);
				loadTask.executeOnExecutor(BaseRequest.executor);
			}
		} else {
			updateViews();
		}

	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only logsByDate is cleared; the per-mode maps and userCache are left as they are.
		this.logsByDate.clear();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on request code 43 with RESULT_OK, reading the user id and the score list from
		// the extras.
		if (requestCode == 43) {
			if (resultCode == Activity.RESULT_OK) {
				String userId = data
						.getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
				ArrayList<ScoreItem> scores = data
						.getParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY");
				applyScores(userId, scores);
			}
		}
	}
	
	/**
	 * Writes each ScoreItem's score under its day for the user, and ignores a null list or user.
	 * putAll copied references, so the edited GroupUserLogListItem objects are the same ones held
	 * in normalLogs or departedLogs, and the change survives filter switches.
	 */
	public void applyScores(String userId, ArrayList<ScoreItem> scoreList) {
		if (null == scoreList || null == userId) {
			return;
		}
		for (ScoreItem score : scoreList) {
			String day = score.getDayis();
			String value = score.getScore();
			putWrCount(userId, day, value);
		}
		adapter.notifyDataSetChanged();
	}


	/**
	 * Joins the days with "|"; for example, days [a, b] give dayPart "a|b", and an empty list
	 * gives "".
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void> {
		GroupUserLogScoreListContent response;
		ArrayList<String> days;
		String dayPart;
		boolean showLoading = true;
		private boolean departed;

		LoadTask(ArrayList<String> days, boolean loading, boolean  loadDeparted) {
			this.days = days;
			this.showLoading = loading;
			this.departed = loadDeparted;
			StringBuilder sb = new StringBuilder();
			for (String d : days) {
				sb.append(d);
				// indexOf finds the first match, so with distinct days the separator goes after
				// every element except the last.
				if (days.indexOf(d) != days.size() - 1) {
					sb.append("|");
				}
			}
			dayPart = sb.toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The departed endpoint takes only dayPart; the normal one also sends the current
			// user's id and token.
			if(departed){
				response = ServerApi.listPersonalDailyLogs4Leave(dayPart);
			}else{
				response = ServerApi.listPersonalDailyLogs(
						hostActivity.currentUser.getId(),
						hostActivity.currentUser.getToken(), dayPart);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showLoading) {
				rootLayout.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Visibility is restored even when the response fails, so the spinner never stays up.
			rootLayout.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			if (CommonUtils.checkResponseSuccess(response, hostActivity, false)) {
				// On success, logsByDate is replaced with this response, keyed by each log's date.
				logsByDate.clear();
				for (GroupUserLogListItem log : response.getData()) {
					logsByDate.put(log.getDate(), log);
				}
				if(this.departed){
					// Departed results merge into departedLogs, and users is rebuilt from
					// userCache only if the filter is still departed.
					departedLogs.putAll(logsByDate);
					boolean showDeparted = selectedFilter.equals("已离职员工");
					if(showDeparted)
						users.clear();
					if(null != response.getData()){
						// Each log item becomes a GroupUser, and a blank nickname becomes "被移除用户".
						// A cache entry is replaced only when it is absent or holds that
						// placeholder, so a real nickname from any day wins over the placeholder.
						for(int i = response.getData().size()-1;i>=0;i--){
							ArrayList<GroupUserLogItem> list = response.getData().get(i).getList();
							if(null != list && !list.isEmpty()){
								for(GroupUserLogItem groupUserLogItem : list){
									GroupUser user = new GroupUser();
									user.setUser_id(groupUserLogItem.getUser_id());
									user.setNickname(groupUserLogItem.getNickname().equals("") ?"被移除用户":groupUserLogItem.getNickname());
									GroupUser groupUser = userCache.get(groupUserLogItem.getUser_id());
									if(groupUser==null || groupUser.getNickname().equals("被移除用户"))
										userCache.put(groupUserLogItem.getUser_id(), user);
								}
							}
						}
					}
					if(showDeparted){
						// Rows come in HashMap iteration order, so departed users are not sorted.
						for(Entry<String, GroupUser> entry : userCache.entrySet()){
							users.add(entry.getValue());
						}
					}
					
				}else{
					// Merges into normalLogs, keeping dates fetched earlier.
					normalLogs.putAll(logsByDate);
				}
				// updateViews copies the current filter's map into logsByDate again. So if a
				// departed load finishes while the filter is "全部", the list still shows
				// normalLogs.
				updateViews();
			}
			// This runs only in onPostExecute, which a cancelled task never reaches.
			loadTask = null;
		}

	}

	/**
	 * Shows one row per entry in users; rows read users by position directly, so getItem and
	 * getItemId are not relied on.
	 */
	public class LogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupUser user;
			ViewHolder holder;
			// Column widths are set only when a row is first inflated; recycled rows reuse their
			// holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_user_log,
						null);
				holder = new ViewHolder();
				holder.nameRoot = (LinearLayout) convertView
						.findViewById(R.id.log_name_root);
				holder.scoreRoot1 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_1);
				holder.scoreRoot2 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_2);
				holder.scoreRoot3 = (LinearLayout) convertView
						.findViewById(R.id.log_score_root_3);

				holder.nameText = (TextView) convertView
						.findViewById(R.id.log_name_text);
				holder.avatar = (CircleAvatar) convertView
						.findViewById(R.id.log_name_avatar);
				holder.scoreText1 = (TextView) convertView
						.findViewById(R.id.log_score_text_1);
				holder.scoreText2 = (TextView) convertView
						.findViewById(R.id.log_score_text_2);
				holder.scoreText3 = (TextView) convertView
						.findViewById(R.id.log_score_text_3);

				setColumnWidth(holder.nameRoot, 0.25f);
				setColumnWidth(holder.scoreRoot1, 0.25f);
				setColumnWidth(holder.scoreRoot2, 0.25f);
				setColumnWidth(holder.scoreRoot3, 0.25f);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			user = users.get(position);
			// The current user's row shows the avatar and "你" instead of the nickname.
			if (user.getUser_id().equals(hostActivity.currentUser.getId())) {
				holder.avatar.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(user.getAvatar(),
						holder.avatar, DefaultBitmaps.getTransparent(),
						hostActivity.resourceHolder);
				holder.nameText.setText("你");
			} else {
				holder.avatar.setVisibility(View.GONE);
				holder.nameText.setText(user.getNickname());
			}

			String wrCount1 = getWrCount(user.getUser_id(),
					today.format("YYYY-MM-DD"));
			String wrCount2 = getWrCount(user.getUser_id(),
					yesterday.format("YYYY-MM-DD"));
			String wrCount3 = getWrCount(user.getUser_id(),
					selectedDay.format("YYYY-MM-DD"));

			// "" and "0" both render a "0" in the dimmed style; any other count renders in the
			// highlighted style.
			if (wrCount1.equals("") || wrCount1.equals("0")) {
				holder.scoreText1.setText("0");
				holder.scoreRoot1.setBackgroundColor(0xfff4f4f5);
				holder.scoreText1.setTextColor(0xff727275);
			} else {
				holder.scoreText1.setText(wrCount1);
				holder.scoreRoot1.setBackgroundColor(0xffffffff);
				holder.scoreText1.setTextColor(0xffffcd33);
			}
			if (wrCount2.equals("") || wrCount2.equals("0")) {
				holder.scoreText2.setText("0");
				holder.scoreRoot2.setBackgroundColor(0xfff4f4f5);
				holder.scoreText2.setTextColor(0xff727275);
			} else {
				holder.scoreText2.setText(wrCount2);
				holder.scoreRoot2.setBackgroundColor(0xffffffff);
				holder.scoreText2.setTextColor(0xffffcd33);
			}
			if (wrCount3.equals("") || wrCount3.equals("0")) {
				holder.scoreText3.setText("0");
				holder.scoreRoot3.setBackgroundColor(0xfff4f4f5);
				holder.scoreText3.setTextColor(0xff727275);
			} else {
				holder.scoreText3.setText(wrCount3);
				holder.scoreRoot3.setBackgroundColor(0xffffffff);
				holder.scoreText3.setTextColor(0xffffcd33);
			}

			// Listeners are reset on each bind so they capture this row's user. The third column
			// reads selectedDay at click time, so it opens the day shown in the header.
			holder.scoreRoot1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("log/detail/"+user.getUser_id()+"/0/"+today.format("YYYY-MM-DD"));
				}
			});
			holder.scoreRoot2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("log/detail/"+user.getUser_id()+"/0/"+yesterday.format("YYYY-MM-DD"));
				}
			});
			holder.scoreRoot3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("log/detail/"+user.getUser_id()+"/0/"+selectedDay.format("YYYY-MM-DD"));
				}
			});
			return convertView;
		}

		public class ViewHolder {
			LinearLayout nameRoot;
			LinearLayout scoreRoot1;
			LinearLayout scoreRoot2;
			LinearLayout scoreRoot3;

			TextView nameText;
			CircleAvatar avatar;
			TextView scoreText1;
			TextView scoreText2;
			TextView scoreText3;
		}
	}
}
