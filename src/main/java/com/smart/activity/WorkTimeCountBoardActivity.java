/*
 * Shows the team work board: a header for the signed-in user's running work and an expandable list
 * of groups with their idle members and running works. onCreate starts LoadWorkBoardTask, which
 * fetches the board and then the hour counts off the main thread. onPostExecute stores both
 * results and calls applyBoardData. applyBoardData splits people into idle users and works, moves
 * the user's own work into the header, and rebuilds the groups through restoreConnection. A
 * Handler redraws the header and list, and MSG_TICK re-posts itself every minute. Picking a task
 * starts work through onActivityResult and LocationTask, and the stop button ends it through
 * LookupRequest.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.adapter.WorkBoardAdapter;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.DepartmentWorkBoardContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorkingCountContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.LoadingView;
import com.smart.custom.ProgressWheel;
import com.smart.net.ServerApi;
import com.smart.request.LocationTask;
import com.smart.request.LookupRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkTimeCountBoardActivity extends GroupsBaseActivity implements
		View.OnClickListener {

	private LinearLayout fromRootLayout;
	private ImageView fromIcon;
	private TextView fromText;
	private ExpandableListView workBoardList;
	private DepartmentWorkBoardContent.WorkBoardContent workBoardContent = null;
	/**
	 * Members who have no work entry once applyBoardData has run; the board is built from this
	 * list and works. Both lists start empty so restoreConnection can run before any data arrives.
	 */
	private ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> users = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
	private ArrayList<WorksInOneDayContent> works = new ArrayList<WorksInOneDayContent>();
	/**
	 * The signed-in user's running work, or null. It is shown only in the header and never in the
	 * group lists.
	 */
	private WorksInOneDayContent currentWork = null;
	private WorkBoardAdapter adapter;
	private ArrayList<GroupInfoContent.GroupInfo> groups = null;
	private ProgressWheel progressWheel;
	private ImageView avatarView;
	private LinearLayout progressTextRoot, taskRoot, stopButtonRoot;
	private TextView progressText, taskNameText, todayText, weekText, monthText,
			titleText;
	private Button stopButton;
	private static final int MSG_REFRESH = 0;
	private static final int MSG_TICK = 1;
	private WorkingCountContent.IndexWorkingCountContent workingCount;
	private String serverTime;
	private View headerView;
	private LoadingView loadingView;
	private LinearLayout titleLeftButton;
	public static final String ACTION_WORK_BOARD = "action.notify.ai.workboard";

	@Override
	public void onUserChanged(boolean success) {
		// Sends a tick at once, which redraws the header and list and schedules the next minute's
		// tick.
		messageHandler.sendEmptyMessage(MSG_TICK);
	}

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REFRESH) {
				updateHeader(true);
			} else if (msg.what == MSG_TICK) {
				updateHeader(true);
				adapter.notifyDataSetChanged();
				// The tick re-posts itself every 60,000 ms so the minute counter and list keep
				// advancing. onPause removes it, and it stays stopped until applyBoardData,
				// onActivityResult, a 19 broadcast or onUserChanged posts it again.
				messageHandler.sendEmptyMessageDelayed(MSG_TICK, 60 * 1000L);
			}
		}
	};

	int positionIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_timecount_board);
		// Index of a group to expand after the first load. The default of -1 means none, and
		// applyBoardData ignores an index past the adapter's group count.
		positionIndex = getIntent().getIntExtra("INTENT_INDEX_POSITION_KEY", -1);
		initViews();
		// Passing true shows the loading view while the task runs and closes the screen if the
		// load fails.
		suspendConnection(true);
	}

	private void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("工作板");
		workBoardList = (ExpandableListView) findViewById(R.id.workboard_list);
		initHeaderViews();
		// At this point users and works are still empty, so the adapter starts with every group
		// present but no members.
		adapter = new WorkBoardAdapter(this, workBoardList,
				restoreConnection());
		workBoardList.setAdapter(adapter);
		workBoardList.setOnGroupClickListener(adapter);
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
	}

	private void initHeaderViews() {
		headerView = getLayoutInflater().inflate(
				R.layout.workboard_onworking_item, null);
		workBoardList.addHeaderView(headerView);
		avatarView = (ImageView) headerView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		progressWheel = (ProgressWheel) headerView
				.findViewById(R.id.progress_bar);
		progressTextRoot = (LinearLayout) headerView
				.findViewById(R.id.progress_text_root);
		progressText = (TextView) headerView.findViewById(R.id.progress_text);
		taskNameText = (TextView) headerView.findViewById(R.id.task_name);
		taskRoot = (LinearLayout) headerView.findViewById(R.id.task_root);
		taskRoot.setOnClickListener(this);
		stopButton = (Button) headerView.findViewById(R.id.stop_btn);
		stopButton.setOnClickListener(this);
		stopButtonRoot = (LinearLayout) headerView
				.findViewById(R.id.stop_btn_root);
		fromRootLayout = (LinearLayout) headerView.findViewById(R.id.from_root);
		fromIcon = (ImageView) headerView.findViewById(R.id.from_icon);
		fromText = (TextView) headerView.findViewById(R.id.from_text);
		todayText = (TextView) headerView.findViewById(R.id.work_today);
		weekText = (TextView) headerView.findViewById(R.id.work_week);
		monthText = (TextView) headerView.findViewById(R.id.work_month);
	}

	@Override
	protected void onPause() {
		super.onPause();
		messageHandler.removeMessages(MSG_REFRESH);
		messageHandler.removeMessages(MSG_TICK);
	}

	@Override
	protected void onDestroy() {
		// Under AsyncTask rules, cancel(false) lets the background work finish but runs
		// onCancelled instead of onPostExecute, so no views are touched after destroy.
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void suspendConnection(boolean bShowPress) {
		// Only one load runs at a time. onPostExecute clears loadTask, which allows the next load
		// to start.
		if (loadTask == null) {
			loadTask = new LoadWorkBoardTask(bShowPress);
			loadTask.execute();
		}
	}

	private LoadWorkBoardTask loadTask = null;

	private class LoadWorkBoardTask extends AsyncTask<Object, Object, Object> {

		private DepartmentWorkBoardContent boardContent = null;
		private WorkingCountContent countContent;
		private boolean showProgress;

		private LoadWorkBoardTask(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected Object doInBackground(Object... params) {
			boardContent = ServerApi.getTeamWorking();
			// The count request is sent only when the board call succeeded, so countContent stays
			// null after a board failure.
			if (CommonUtils.checkResponseSuccess(boardContent, topActivity,
					false)) {
				countContent = ServerApi.getTeamWorkingCount();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loadTask = null;
			loadingView.setVisibility(View.GONE);
			workBoardList.setVisibility(View.VISIBLE);
			// Success is judged by countContent alone, which is set only when the board call also
			// succeeded. workingCount is assigned after applyBoardData, so the new hour totals
			// appear when its 2 s MSG_REFRESH redraws the header.
			if (CommonUtils.checkResponseSuccess(countContent,
					WorkTimeCountBoardActivity.this, false)) {
				workBoardContent = boardContent.getData();
				serverTime = boardContent.getServer_time();
				applyBoardData();
				workingCount = countContent.getData();
			} else {
				// A silent reload that fails keeps the board already shown. A load with the
				// progress view closes the screen instead.
				if (showProgress) {
					finish();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				loadingView.setVisibility(View.VISIBLE);
				workBoardList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns the raw board into screen state, then redraws the header and list and re-arms both
	 * timers. It expects workBoardContent and serverTime to be set first.
	 */
	private void applyBoardData() {
		if (workBoardContent != null) {
			users = workBoardContent.getUsers();
			works = workBoardContent.getWorks();
		}
		if (users == null)
			users = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
		if (works == null)
			works = new ArrayList<WorksInOneDayContent>();
		if (users != null && !users.isEmpty() && works != null
				&& !works.isEmpty()) {
			// Loops backwards so that removing an entry does not shift the indexes still to be
			// visited. Anyone with a work entry leaves users, so each person appears once. For
			// example, users [A,B,C] and works [B] leave users as [A,C].
			for (int i = users.size() - 1; i > -1; i--) {
				boolean bOnWork = false;
				for (WorksInOneDayContent work : works) {
					if (work.getUser_id().equals(users.get(i).getUser_id())) {
						bOnWork = true;
						break;
					}
				}
				if (bOnWork) {
					users.remove(i);
				}
			}
		}
		currentWork = null;
		if (works != null && !works.isEmpty()) {
			// The user's own work is taken out of works so it appears only in the header. Only the
			// last matching entry is removed.
			for (int i = works.size() - 1; i > -1; i--) {
				if (works.get(i).getUser_id().equals(UserSession.getUserId())) {
					currentWork = works.remove(i);
					break;
				}
			}
		}
		if (currentWork != null) {
			// Start time is recomputed against the server_time from the same response.
			currentWork.refreshStartTime(serverTime);
		}
		// Saved even when null, which clears any cached work once the user has none.
		ChatDataManager.getInstance().saveWorksInOneDay(currentWork);
		// With no running work the user would still be in users, so they are removed here. With a
		// running work they already left users in the loop above.
		if (currentWork == null) {
			if (users != null && !users.isEmpty()) {
				for (int i = users.size() - 1; i > -1; i--) {
					if (users.get(i).getUser_id()
							.equals(UserSession.getUserId())) {
						users.remove(i);
						break;
					}
				}
			}
		}
		updateHeader(false);
		adapter.setWorkBoards(restoreConnection());
		adapter.notifyDataSetChanged();
		workBoardList.setSelection(0);
		// The header is first drawn without the counter and switches to it 2 s later. Pending
		// ticks are removed before rescheduling so only one minute loop runs.
		messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2000L);
		messageHandler.removeMessages(MSG_TICK);
		messageHandler.sendEmptyMessageDelayed(MSG_TICK, 60 * 1000L);
		if (positionIndex != -1 && positionIndex < adapter.getGroupCount()) {
			workBoardList.expandGroup(positionIndex);
		}
	}

	/**
	 * bTick chooses between showing the avatar (false) and the remaining minutes plus the location
	 * row (true). The hour totals are rewritten on every call.
	 */
	private void updateHeader(boolean bTick) {
		if (currentWork != null) {
			stopButtonRoot.setVisibility(View.VISIBLE);
			// Scales the percent by 3.6, so 25 becomes 90 and 100 becomes 360.
			progressWheel.setProgress((int) (currentWork.getPercent() * 3.6F));
			if (bTick) {
				avatarView.setVisibility(View.GONE);
				progressTextRoot.setVisibility(View.VISIBLE);
				progressText.setText(currentWork.getLastMinute() + "");
				WorkBoardAdapter.bindLocation(topActivity, fromRootLayout,
						fromIcon, fromText, currentWork);
			} else {
				avatarView.setVisibility(View.VISIBLE);
				progressTextRoot.setVisibility(View.GONE);
			}
			taskNameText.setText(currentWork.getContent());
			taskNameText.setTextColor(0xff333333);
		} else {
			avatarView.setVisibility(View.VISIBLE);
			progressWheel.setProgress(0);
			progressTextRoot.setVisibility(View.GONE);
			stopButtonRoot.setVisibility(View.GONE);
			taskNameText.setText("你现在正在做什么任务?");
			taskNameText.setTextColor(0xff999999);
			fromRootLayout.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
				avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
		// Totals show "0h" until counts have loaded. The month value has no "h" suffix.
		todayText.setText("今日 " + ((workingCount == null) ? "0h" : workingCount
				.getToday() + "h"));
		weekText.setText("本周 "
				+ ((workingCount == null) ? "0h" : workingCount.getThisWeek()
						+ "h"));
		monthText.setText("本月 "
				+ ((workingCount == null) ? "0" : workingCount.getThisMonth()));
	}

	// 在这里合并数据
	public ArrayList<DepartmentWorkBoardContent.WorkBoardContent> restoreConnection() {
		// Each group member is added to gUsers if found in users, otherwise to gworks if found in
		// works. Only the first match counts. Then a group named "全部" is put at index 0. It merges
		// members from every group, deduplicates them by user id through a HashMap, and leaves out
		// currentUser. For example, groups G1{A,B} and G2{B,C} with users [A] and works [B] give
		// G1 users [A] works [B], G2 works [B], and "全部" users [A] works [B]. Because loadGroups
		// never returns null, the "全部" group is always added. Its member order follows HashMap
		// iteration.
		ArrayList<DepartmentWorkBoardContent.WorkBoardContent> workBoards = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent>();
		groups = loadGroups();
		if (groups != null) {
			for (final GroupInfoContent.GroupInfo gInfo : groups) {
				ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> gUsers = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
				ArrayList<WorksInOneDayContent> gworks = new ArrayList<WorksInOneDayContent>();
				// Null entries in the group list are skipped and produce no board.
				if (gInfo != null) {
					for (GroupInfoContent.GroupUser groupUser : gInfo.getGroup_users()) {
						boolean inWork = false;
						for (DepartmentWorkBoardContent.WorkBoardContent.UserInfo userInfo : users) {
							if (groupUser.getUser_id().equals(
									userInfo.getUser_id())) {
								gUsers.add(userInfo);
								inWork = true;
								break;
							}
						}
						if (!inWork) {
							for (WorksInOneDayContent work : works) {
								if (groupUser.getUser_id().equals(
										work.getUser_id())) {
									gworks.add(work);
									break;
								}
							}
						}
					}
					DepartmentWorkBoardContent.WorkBoardContent workboard = new DepartmentWorkBoardContent.WorkBoardContent();
					workboard.setGroup(gInfo);
					workboard.setUsers(gUsers);
					workboard.setWorks(gworks);
					workBoards.add(workboard);
				}
			}
			ArrayList<GroupInfoContent.GroupUser> gUsers = null;
			ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> gUserInfos = null;
			HashMap<String, GroupInfoContent.GroupUser> userIds = null;
			ArrayList<WorksInOneDayContent> gworks = null;
			DepartmentWorkBoardContent.WorkBoardContent workboard = null;
			gUsers = new ArrayList<GroupInfoContent.GroupUser>();
			gUserInfos = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
			userIds = new HashMap<String, GroupInfoContent.GroupUser>();
			gworks = new ArrayList<WorksInOneDayContent>();
			workboard = new DepartmentWorkBoardContent.WorkBoardContent();
			GroupInfoContent.GroupInfo gInfo = new GroupInfoContent.GroupInfo();
			gInfo.setGroup_name("全部");
			workboard.setGroup(gInfo);
			for (GroupInfoContent.GroupInfo group : groups) {
				for (GroupInfoContent.GroupUser gUser : group.getGroup_users()) {
					if (!gUser.getUser_id().equals(currentUser.getId())) {
						userIds.put(gUser.getUser_id(), gUser);
					}
				}
			}
			for (Map.Entry<String, GroupInfoContent.GroupUser> ent : userIds.entrySet()) {
				gUsers.add(ent.getValue());
			}
			for (GroupInfoContent.GroupUser gUser : gUsers) {
				for (WorksInOneDayContent work : works) {
					if (gUser.getUser_id().equals(work.getUser_id())) {
						gworks.add(work);
					}
				}
			}
			for (GroupInfoContent.GroupUser gUser : gUsers) {
				for (DepartmentWorkBoardContent.WorkBoardContent.UserInfo userInfo : users) {
					if (userInfo.getUser_id().equals(gUser.getUser_id())) {
						gUserInfos.add(userInfo);
					}
				}
			}
			workboard.setUsers(gUserInfos);
			workboard.setWorks(gworks);
			workBoards.add(0, workboard);
		}
		return workBoards;
	}

	/**
	 * Returns an empty list when no current group info is cached, and never null.
	 */
	private ArrayList<GroupInfoContent.GroupInfo> loadGroups() {
		ArrayList<GroupInfoContent.GroupInfo> groups = new ArrayList<GroupInfoContent.GroupInfo>();
		if (ChatDataManager.getInstance().getCurrentGroupInfo() != null) {
			groups.addAll(ChatDataManager.getInstance()
					.getCurrentGroupInfo().getBelongAndDownGroups(UserSession.getUserId()));
		}
		return groups;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groups_titlebar_left_btn:
			finish();
			break;
		// Tapping the task row opens the running work's detail route, or the task picker when
		// nothing is running.
		case R.id.task_root:
			if (currentWork != null) {
				Router.getInstance().open("job/detail/" + currentWork.getId());
			} else {
				openTaskPicker();
			}
			break;
		case R.id.stop_btn:
			stopCurrentWork();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when there is no running work. On success it clears currentWork and the cached
	 * work and redraws the empty header, and on failure it changes nothing. The group lists are
	 * not rebuilt here.
	 */
	private void stopCurrentWork() {
		if (currentWork != null) {
			LookupRequest request = new LookupRequest(currentWork.getId());
			request.setListener(new RequestCallback() {
				@Override
				public void onStart() {
					showSubmitProgress();
				}

				@Override
				public void onComplete(BaseContent responseContent) {
					dismissProgress();
					if (CommonUtils.checkResponseSuccess(responseContent,
							WorkTimeCountBoardActivity.this, false)) {
						currentWork = null;
						ChatDataManager.getInstance().saveWorksInOneDay((WorksInOneDayContent) null);
						CommonUtils.showToast("操作成功", 10);
						updateHeader(false);
					}
				}
			});
			request.execute2();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the result of the task picker opened by openTaskPicker. The chosen value and
		// name go to LocationTask, which requests the location first.
		if (requestCode == 79) {
			if (resultCode == RESULT_OK && data != null) {
				ShenpiCustomValueContent dataContent = (ShenpiCustomValueContent) data
						.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
				if (dataContent != null) {
					LocationTask request = new LocationTask(
							dataContent.getValue(), dataContent.getValue_name());
					request.setListener(new RequestCallback() {

						@Override
						public void onStart() {
						}

						// On success the returned work becomes currentWork. The header, both
						// timers and the list position are reset the same way applyBoardData does.
						@Override
						public void onComplete(BaseContent responseContent) {
							dismissProgress();
							if (CommonUtils.checkResponseSuccess(
									responseContent,
									WorkTimeCountBoardActivity.this, false)) {
								CommonUtils.showToast("操作成功", 10);
								WorkBoardMyNowContent content = (WorkBoardMyNowContent) responseContent;
								ChatDataManager.getInstance().saveWorksInOneDay(content.getData());
								content.getData().refreshStartTime(content.getServer_time());
								currentWork = content.getData();
								updateHeader(false);
								messageHandler.sendEmptyMessageDelayed(MSG_REFRESH,
										2000L);
								messageHandler.removeMessages(MSG_TICK);
								messageHandler.sendEmptyMessageDelayed(MSG_TICK,
										60 * 1000L);
								workBoardList.setSelection(0);
							}
						}
					});
					// Progress is shown here because this listener's onStart is empty, and
					// onComplete dismisses it.
					showSubmitProgress();
					request.requestLocation(this);
				}
			}
		}
	}

	/**
	 * The picked task comes back through onActivityResult.
	 */
	private void openTaskPicker() {
		ShenpiCustomValueContent valueContent = new ShenpiCustomValueContent();
		valueContent.setType("13");
		ActivityNavigator.startApplicationChoose(this, valueContent, "");
	}

	@Override
	public void onBroadcastEvent(int what, Object object) {
		super.onBroadcastEvent(what, object);
		if (what == 19) {
			currentWork = (WorksInOneDayContent) object;
			updateHeader(false);
			messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2000L);
			messageHandler.removeMessages(MSG_TICK);
			messageHandler.sendEmptyMessageDelayed(MSG_TICK, 60 * 1000L);
		}
	}

}
