/*
 * Shows a target's tasks in two tabs, pending and done, using a ViewPager holding
 * GroupTaskListFragment and GroupCompletedTaskFragment. The prefix of targetId (project_,
 * customer_, workplan_, p2p_, or none for a group) decides how new tasks are prefilled and where
 * the tab counts come from. Project counts come from a FlagRequest, customer counts are pushed in
 * through showElapsedCount and setCompleteCount, and other targets use TaskCountTask. Each tab has
 * its own title-bar refresh button, and only the current page's button is visible. showLoading,
 * hideLoading and showFailure drive that button's spinner and failure icon by tab index. The
 * bottom bar creates a task directly or from a voice recording.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltefen.ChineseTimeParser;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupCompletedTaskFragment;
import com.smart.activity.fragment.GroupTaskListFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.BaseContent;
import com.smart.content.CreateProjectContent;
import com.smart.content.GroupProjectAndTaskCountContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.ProjectListContent;
import com.smart.custom.IndicateTabView;
import com.smart.custom.VoiceRecordDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FlagRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class GroupTaskListActivity extends GroupsBaseActivity {
	public static final String TAB_PENDING = "待处理";
	public static final String TAB_DONE    = "已完成";

	private LinearLayout leftButton;
	private TextView		leftText;
	private RelativeLayout rightButton;
	private RelativeLayout rightButton2;
	private ImageView rightFailImage;
	private ImageView rightFailImage2;
	private ImageView rightRotateImage;
	private ImageView rightRotateImage2;
	private RelativeLayout bottomRoot;
	private LinearLayout bottomCreate;
	private LinearLayout bottomVoice;

	private IndicateTabView tabIndicator;
	private ViewPager 	  taskPager;
	private ArrayList<String> tabTitles     = new ArrayList<String>();
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private TabFragmentAdapter pagerAdapter;
	private String 		  targetId;
	private String		  workPlanId;
	/**
	 * The initializer is replaced in onCreate by the intent extra, which is null when that extra
	 * is absent.
	 */
	private String		  groupId = "";

	private String taskCount = null;
	private String completeCount = null;
	/**
	 * When true, the activity opens on TAB_DONE; both initViews (indicator) and initPager (page)
	 * read it.
	 */
	private boolean initialTabFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_task_list);

		targetId = getIntent().getStringExtra(
				"INTENT_JOB_TARGET_KEY");
		workPlanId = getIntent().getStringExtra(
				"INTENT_WORK_PLAN_ID");
		initialTabFlag = getIntent().getBooleanExtra(
				"INTENT_JOB_TAB_KEY", false);
		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		taskCount = getIntent().getStringExtra(
				"INTENT_JOB_COUNT_KEY");
		completeCount = getIntent().getStringExtra(
				"INTENT_JOB_COMPLETE_KEY");

		// initViews assigns tabIndicator, taskPager and the refresh buttons that initPager's
		// callbacks use. refreshCounts runs last, so its title update finds the indicator ready.
		initViews();
		initPager();
		refreshCounts();
		// The project branch of refreshCounts replaces this with result code 5 after a successful
		// count fetch.
		setResult(RESULT_CANCELED);
	}

	private void initViews() {
		LinearLayout bottomDivider = (LinearLayout) findViewById(
				R.id.groups_titlebar_bottom_divider);
		if (bottomDivider != null) {
			bottomDivider.setVisibility(View.INVISIBLE);
		}

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupTaskListActivity.this.finish();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("任务");

		TextView leftSubText = (TextView) findViewById(
				R.id.groups_titlebar_left_sub_text);
		leftSubText.setVisibility(View.GONE);

		rightButton = (RelativeLayout) findViewById(
				R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refreshes only when the current page is the pending list. rightButton2 does the
				// same for the done list, and onPageSelected shows one of the two buttons at a
				// time.
				BaseFragment baseFragment = pagerAdapter.getCurrentFragment();
				if (baseFragment instanceof GroupTaskListFragment) {
					refreshCounts();
					((GroupTaskListFragment) baseFragment).loadTasks();
				}
			}
		});
		rightFailImage = (ImageView) findViewById(
				R.id.groups_titlebar_right_fail_image);
		rightFailImage.setVisibility(View.INVISIBLE);
		rightRotateImage = (ImageView) findViewById(
				R.id.groups_titlebar_right_rotate_image);
		rightButton2 = (RelativeLayout) findViewById(
				R.id.groups_titlebar_right_btn2);
		rightButton2.setVisibility(View.INVISIBLE);
		rightButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseFragment baseFragment = pagerAdapter.getCurrentFragment();
				if (baseFragment instanceof GroupCompletedTaskFragment) {
					refreshCounts();
					((GroupCompletedTaskFragment) baseFragment).loadData(true);
				}
			}
		});
		rightFailImage2 = (ImageView) findViewById(
				R.id.groups_titlebar_right_fail_image2);
		rightFailImage2.setVisibility(View.INVISIBLE);
		rightRotateImage2 = (ImageView) findViewById(
				R.id.groups_titlebar_right_rotate_image2);

		tabTitles.add(TAB_PENDING);
		tabTitles.add(TAB_DONE);
		tabIndicator = (IndicateTabView) findViewById(R.id.task_indicate_tab);
		tabIndicator.addTabs(tabTitles);
		tabIndicator.setOnTabChangedListener(
				new IndicateTabView.OnTabChangedListener() {
					@Override
					public void onTabChanged(String tabTitle) {
						for (int i = 0; i < tabTitles.size(); i++) {
							// contains lets a label with a count suffix, such as TAB_PENDING + "
							// (4)", still map to its index.
							if (tabTitle.contains(tabTitles.get(i))) {
								selectTab(i);
								break;
							}
						}
					}
				});
		taskPager = (ViewPager) findViewById(R.id.task_page);

		bottomRoot = (RelativeLayout) findViewById(R.id.bottom_root);
		bottomCreate = (LinearLayout) findViewById(R.id.bottom_create);
		bottomCreate.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (CommonUtils.checkProfessionalAccess(
								GroupTaskListActivity.this, null)) {
							// The prefixes are tested in this order. A customer target passes only
							// the customer id, and a project target passes groupId plus the
							// project id. A work plan opens plan-based creation with a window from
							// one hour to two hours from now. Any other target is passed as the
							// group.
							if (isCustomerTarget()) {
								ActivityNavigator.startCreateTask(
										GroupTaskListActivity.this,
										"", "", customerId(), false);
							} else if (isProjectTarget()) {
								ActivityNavigator.startCreateTask(
										GroupTaskListActivity.this,
										groupId, projectId(), "", false);
							} else if (isWorkPlanTarget()) {
								ActivityNavigator.startCreateTaskForPlan(
										topActivity, CommonUtils.getOneHourLater(),
										CommonUtils.getTwoHoursLater(),
										workPlanId);
							} else {
								ActivityNavigator.startCreateTask(
										GroupTaskListActivity.this,
										targetId, "", "", false);
							}
						}
					}
				});
		bottomVoice = (LinearLayout) findViewById(R.id.bottom_voice);
		bottomVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CommonUtils.checkProfessionalAccess(
						GroupTaskListActivity.this, null)) {
					restoreConnection();
				}
			}
		});

		updateTabTitles();
		// Jumps straight to the done tab without animation; initPager moves the pager to the
		// matching page.
		if (initialTabFlag) {
			tabIndicator.selectTabWithoutAnimation(TAB_DONE);
		}
	}

	/**
	 * Prefix checks on targetId. projectId and customerId strip only the first occurrence, so
	 * "project_42" gives "42".
	 */
	private boolean isProjectTarget() {
		return targetId.startsWith("project_");
	}

	private boolean isWorkPlanTarget() {
		return targetId.startsWith("workplan_");
	}

	private boolean isCustomerTarget() {
		return targetId.startsWith("customer_");
	}

	private String projectId() {
		return targetId.replaceFirst("project_", "");
	}

	private String customerId() {
		return targetId.replaceFirst("customer_", "");
	}

	/**
	 * Opens a voice-recording dialog and, when the transcribed content is not empty, opens task
	 * creation prefilled from it. The recording paths and lengths are copied into new lists. A
	 * customer target sets the customer id, a project target sets groupId and the project id, and
	 * every other target, work plans included, sets targetId as the source group. The start time
	 * is set only when the parser finds a time, signalled by a non-empty string.
	 */
	public void restoreConnection() {
		VoiceRecordDialog dialog = new VoiceRecordDialog(
				GroupTaskListActivity.this, false, new VoiceRecordDialog.VoiceResultListener() {
			@Override
			public void onResult(String content, ArrayList<String> oggPaths, ArrayList<String> timeArray) {
				if (!content.equals("")) {
					ArrayList<String> resourceList = new ArrayList<String>();
					resourceList.addAll(oggPaths);
					ArrayList<String> lengthList = new ArrayList<String>();
					lengthList.addAll(timeArray);

					// 提取内容里的时间
					String timeStr = ChineseTimeParser.parseDateTime(GroupTaskListActivity.this, content);

					JobDetailResultContent.JobDetailContent baseJobDetail = new JobDetailResultContent.JobDetailContent();
					if (isCustomerTarget()) {
						baseJobDetail.setCustomer_id(customerId());
					} else if (isProjectTarget()) {
						baseJobDetail.setFrom_group_id(groupId);
						baseJobDetail.setProject_id(projectId());
					} else {
						baseJobDetail.setFrom_group_id(targetId);
					}
					baseJobDetail.setContent(content);
					baseJobDetail.setResource(resourceList);
					baseJobDetail.setResource_length(lengthList);
					if (!timeStr.equals("")) {
						baseJobDetail.setStart_date(timeStr);
						// The end time is one hour after the start; Spillover carries overflow
						// into the next day, so a 23:30 start ends at 00:30. In date4j, hh is the
						// 24-hour hour.
						DateTime endTime = new DateTime(timeStr).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
						baseJobDetail.setEnd_date(endTime.format("YYYY-MM-DD hh:mm:ss"));
					}
					ActivityNavigator.startCreateTask(
							GroupTaskListActivity.this, baseJobDetail, false);
				}
			}});

		dialog.show();
	}

	/**
	 * Both counts must be known before either label shows a number; if one is null, both tabs show
	 * bare titles. For example, taskCount "4" and completeCount "7" give TAB_PENDING + " (4)" and
	 * TAB_DONE + " (7)".
	 */
	public void updateTabTitles() {
		if (taskCount == null || completeCount == null) {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_DONE), TAB_DONE);
			tabIndicator.setTabText(tabTitles.indexOf(TAB_PENDING), TAB_PENDING);
		} else {
			tabIndicator.setTabText(tabTitles.indexOf(TAB_DONE),
					TAB_DONE + " (" + completeCount + ")");
			tabIndicator.setTabText(tabTitles.indexOf(TAB_PENDING),
					TAB_PENDING + " (" + taskCount + ")");
		}
	}

	/**
	 * The pending tab's index drives the first button's images, and any other index drives the
	 * second button's. A spin starts only when no animation is attached, so repeated calls don't
	 * restart it.
	 */
	public void showLoading(int tabIndx) {
		if (tabIndx == tabTitles.indexOf(TAB_PENDING)) {
			rightFailImage.setVisibility(View.INVISIBLE);
			if (rightRotateImage.getAnimation() == null) {
				startRotateAni(rightRotateImage);
			}
		} else {
			rightFailImage2.setVisibility(View.INVISIBLE);
			if (rightRotateImage2.getAnimation() == null) {
				startRotateAni(rightRotateImage2);
			}
		}
	}

	/**
	 * Stops the spin and keeps the failure icon hidden for that tab's button.
	 */
	public void hideLoading(int tabIndx) {
		if (tabIndx == tabTitles.indexOf(TAB_PENDING)) {
			rightFailImage.setVisibility(View.INVISIBLE);
			rightRotateImage.clearAnimation();
		} else {
			rightFailImage2.setVisibility(View.INVISIBLE);
			rightRotateImage2.clearAnimation();
		}
	}

	/**
	 * Shows that tab's failure icon and stops its spin.
	 */
	public void showFailure(int tabIndx) {
		if (tabIndx == tabTitles.indexOf(TAB_PENDING)) {
			rightFailImage.setVisibility(View.VISIBLE);
			rightRotateImage.clearAnimation();
		} else {
			rightFailImage2.setVisibility(View.VISIBLE);
			rightRotateImage2.clearAnimation();
		}
	}

	/**
	 * Turns the view counter-clockwise about its centre, one turn per second at constant speed,
	 * repeating until clearAnimation is called.
	 */
	public void startRotateAni(View target) {
		RotateAnimation anim = new RotateAnimation(0, -360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		target.startAnimation(anim);
	}

	public void selectTab(int index) {
		if (index != tabIndicator.getCurSelectTab()) {
			taskPager.setCurrentItem(index, true);
		}
	}

	public void initPager() {
		fragmentClasses.add(GroupTaskListFragment.class);
		fragmentClasses.add(GroupCompletedTaskFragment.class);

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), taskPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			// Besides syncing the indicator, shows only the refresh button that belongs to the new
			// page.
			@Override
			public void onPageSelected(int pos) {
				tabIndicator.selectTab(tabTitles.get(pos));
				if (pagerAdapter.getCurrentPosition() == tabTitles.indexOf(TAB_PENDING)) {
					rightButton.setVisibility(View.VISIBLE);
					rightButton2.setVisibility(View.INVISIBLE);
				} else {
					rightButton.setVisibility(View.INVISIBLE);
					rightButton2.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void bindFragment(BaseFragment fragment, int pos) {
				// Pages are bound with targetId, prefix included, rather than groupId.
				fragment.bindData(GroupTaskListActivity.this, targetId, pos, pagerAdapter);
			}

			@Override
			public BaseFragment createFragment(int pos) {
				return null;
			}
		});
		pagerAdapter.setItems(fragmentClasses);
		taskPager.setAdapter(pagerAdapter);
		// Starts on the page that initViews selected in the indicator.
		if (initialTabFlag) {
			pagerAdapter.selectTab(1);
		} else {
			pagerAdapter.selectTab(0);
		}
	}

	@Override
	public void onUserChanged(boolean resumeChatService) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public RelativeLayout getBottomRoot() {
		return bottomRoot;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with one of these result codes triggers a count refresh and a reload of
		// both lists. Pages that getFragment returns as null fail the instanceof check and are
		// skipped.
		if (resultCode == 5 ||
				resultCode == 6 ||
				resultCode == 3 ||
				resultCode == 51) {
			refreshCounts();
			BaseFragment baseFragment = pagerAdapter.getFragment(tabTitles.indexOf(TAB_PENDING));
			if (baseFragment instanceof GroupTaskListFragment) {
				((GroupTaskListFragment) baseFragment).loadTasks();
			}
			baseFragment = pagerAdapter.getFragment(tabTitles.indexOf(TAB_DONE));
			if (baseFragment instanceof GroupCompletedTaskFragment) {
				((GroupCompletedTaskFragment) baseFragment).loadData(true);
			}
		}
	}

	/**
	 * A project target fetches its counts with a FlagRequest, taking the doing count as pending
	 * and the complete count as done. It also writes the complete and total counts into the cached
	 * project item in ChatDataManager, if that item is present. A customer target fetches nothing,
	 * because fragments push its counts. Every other target runs TaskCountTask.
	 */
	public void refreshCounts() {
		if (isProjectTarget()) {
			FlagRequest req = new FlagRequest(projectId(), true);
			req.setListener(new RequestCallback() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(BaseContent rep) {
					if (CommonUtils.checkResponseSuccess(
							rep, GroupTaskListActivity.this, false)) {
						CreateProjectContent projectRep = ((CreateProjectContent)rep);
						taskCount = projectRep.getData().getDoingCount();
						completeCount = projectRep.getData().getComplete_count();

						ProjectListContent.ProjectItemContent item = ChatDataManager.getInstance().findProjectById(projectId());
						if (item != null) {
							item.setComplete_count(projectRep.getData().getComplete_count());
							item.setTotal_count(projectRep.getData().getTotal_count());
							ArrayList<ProjectListContent.ProjectItemContent> items =
									new ArrayList<ProjectListContent.ProjectItemContent>();
							items.add(item);
							ChatDataManager.getInstance().updateProjects(items);
						}

						updateTabTitles();
						// Result code 5 replaces RESULT_CANCELED after the project counts load.
						setResult(5);
					}
				}

			});
			req.execute2();
		} else if (!isCustomerTarget()) {
			new TaskCountTask().executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Only customer targets take counts from here; other targets ignore the call, because their
	 * counts come from the server.
	 */
	public void showElapsedCount(int count) {
		if (isCustomerTarget()) {
			taskCount = "" + count;
			updateTabTitles();
		}
	}

	public void setCompleteCount(int count) {
		if (isCustomerTarget()) {
			completeCount = "" + count;
			updateTabTitles();
		}
	}

	/**
	 * p2p targets send targetId without its prefix, work plans send workPlanId, and anything else
	 * is treated as a group id. Counts and labels change only on a successful response that has
	 * data.
	 */
	public class TaskCountTask extends AsyncTask<Void, Void, Void> {
		GroupProjectAndTaskCountContent result = null;

		@Override
		protected Void doInBackground(Void... params) {
			if (targetId.startsWith("p2p_")) {
				result = ServerApi.getP2pTaskCount(currentUser.getId(), currentUser.getToken(),
						targetId.replaceFirst("p2p_", ""));
			} else if (targetId.startsWith("workplan_")) {
				result = ServerApi.getWorkPlanTaskCount(workPlanId);
			} else {
				result = ServerApi.getGroupCount(currentUser.getId(), currentUser.getToken(), targetId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			if (CommonUtils.checkResponseSuccess(result, GroupTaskListActivity.this, false) &&
					result.getData() != null) {
				taskCount = result.getData().getTask_count();
				completeCount = result.getData().getComplete_count();
				// 工作计划的待处理数 = 总数 - 已完成数
				if (targetId.startsWith("workplan_")) {
					// For example, a task_count of "10" and a complete_count of "4" give a pending
					// count of "6".
					taskCount = "" + (CommonUtils.parseIntOrDefault(taskCount, 0) -
							CommonUtils.parseIntOrDefault(completeCount, 0));
				}
				updateTabTitles();
			}
		}
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * These return null until a count is known; the counts are kept as strings just as they are
	 * shown.
	 */
	public String getTaskCount() {
		return taskCount;
	}

	public String getCompleteCount() {
		return completeCount;
	}

	public String getWorkPlanId() {
		return workPlanId;
	}
}
