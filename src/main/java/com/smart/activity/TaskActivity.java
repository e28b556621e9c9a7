/*
 * Shows the user's tasks in five tabs: today, later, completed, assigned to others and following.
 * Each tab has an animated count display and its own list setup. Selecting a tab recolors the
 * labels, slides the indicator and rebuilds the list wiring in setupTabAdapter. refreshContent
 * then either redraws the JobListAdapter2 or, for the completed tab, pages jobs from the server
 * through LoadJobsTask into the jobs list. Counts come from the ChatDataManager singleton, which
 * the loaders refill before the list and counters are re-read. While a CustomApplicationFormView
 * is open in treeView, it takes over the back key and activity results.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltefen.ChineseTimeParser;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CompletedTaskAdapter;
import com.smart.base.FeedManager;
import com.smart.base.GroupListLoader;
import com.smart.base.JobListAdapter2;
import com.smart.base.QueryLoader;
import com.smart.base.SectionedListAdapter;
import com.smart.base.SimpleContentLoader;
import com.smart.content.BaseContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.RefreshFileIdResultContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.VoiceRecordDialog;
import com.smart.custom.treeview.CustomApplicationFormView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements FormListener so the job detail form opened by showJobDetail reports submit, hide and
 * show back to this activity.
 */
public class TaskActivity extends GroupsBaseActivity implements CustomApplicationFormView.FormListener
{
	/**
	 * Tab type codes equal the 1-based tab position, so selectTab(type) and the arrays indexed
	 * with type - 1 rely on them staying 1 to 5.
	 */
	public static final int TYPE_TODAY = 1;
	public static final int TYPE_LATER = 2;
	public static final int TYPE_DONE = 3;
	public static final int TYPE_ASSIGNED = 4;
	public static final int TYPE_FOLLOWING = 5;

	public static final String ACTION_TASK_LIST = "action.notify.ai.task_list";

	/**
	 * Adapter for the completed tab only; it is recreated each time setupTabAdapter enters
	 * TYPE_DONE and is fed from jobs.
	 */
	private CompletedTaskAdapter taskAdapter = null;
	/**
	 * Passed to every JobListAdapter2, so tapping a job in any non-completed tab opens its detail
	 * form.
	 */
	private OnJobItemClickListener itemClickListener = new OnJobItemClickListener()
	{
		@Override
		public void onJobItemClick(JobListContent.JobItemContent content)
		{
			showJobDetail(content);
		}
	};
	/**
	 * Currently shown tab type; it is read from the intent in onCreate and set again by selectTab,
	 * and several callbacks branch on it.
	 */
	private int currentType = 1;
	/**
	 * Non-null while a completed-jobs page request is running; loadJobPage starts nothing new
	 * until onPostExecute clears it.
	 */
	private LoadJobsTask loadTask = null;
	/**
	 * Completed jobs loaded so far, in pages of 20; created on first entry to TYPE_DONE and kept
	 * across tab switches.
	 */
	private ArrayList<JobListContent.JobItemContent> jobs = null;
	/**
	 * Shared by suspendConnection and loadJobsOnline: whichever creates it first installs its
	 * listener, and later calls from either method re-run that same loader and listener.
	 */
	private GroupListLoader refreshJobTask = null;
	/**
	 * Created on first use by refreshWithRotate and reused for every later refresh of the
	 * following tab.
	 */
	private SimpleContentLoader refreshTask = null;

	//UI Components start.
	private LinearLayout titleLeftBtn;
	private RelativeLayout titleRightBtn;
	private TextView titleText;
	private ImageView failImage, rotateImage;
	private LinearLayout createBtn;
	private LinearLayout voiceBtn;
	private RelativeLayout alarmBtn;
	//Tab UI
	private LinearLayout tabLayout1, tabLayout2, tabLayout3, tabLayout4, tabLayout5;
	/**
	 * 0 means no tab selected yet; setTabColors and slideIndicator treat that as the first
	 * selection, with nothing to dim or animate from.
	 */
	private int currentTab = 0;
	private TextView tabTexts[] = new TextView[5];
	private int[] tabTextIds = new int[] {
			R.id.type_text_1, R.id.type_text_2, R.id.type_text_3, R.id.type_text_4, R.id.type_text_5,
	};
	/**
	 * Two views per tab, at indices 2i and 2i+1, take turns as the visible number of a flip
	 * counter; a Boolean tag marks the visible one.
	 */
	private TextView tabCountTexts[] = new TextView[10];
	private int[] flipperTextIds = new int[]{
			R.id.flipper_text_1, R.id.flipper_text_2, R.id.flipper_text_3, R.id.flipper_text_4, R.id.flipper_text_5,
			R.id.flipper_text_6, R.id.flipper_text_7, R.id.flipper_text_8, R.id.flipper_text_9, R.id.flipper_text_10
	};
	private RelativeLayout tabLayouts[] = new RelativeLayout[5];
	private int[] numTextIds = new int[] {
			R.id.num_text_1, R.id.num_text_2, R.id.num_text_3, R.id.num_text_4, R.id.num_text_5
	};
	private TextView feedNumText;
	private RelativeLayout indicateTab;
	private LinearLayout indicateSlider;
	/**
	 * Rebuilt by updateTabLabels as count, newline and tab name for each of the five tabs, in tab
	 * order.
	 */
	private ArrayList<String> tabLabels = new ArrayList<String>();
	private RelativeLayout rootView;

	//List
	private BottomAlignPullToRefreshUISwipeTableView listView;
	private RelativeLayout bottomRoot;
	private JobListAdapter2 adapter;
	private LoadMoreFooter sectionView;
	//UI Components end.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		// Falls back to the today tab when the intent carries no type.
		currentType = getIntent().getIntExtra("INTENT_TYPE_KEY", TYPE_TODAY);
		initViews();
		// initViews has already selected the tab and refreshed through selectTab, so this is a
		// second refresh; it needs the adapter or jobs list that setup created.
		refreshContent();
	}

	private void initViews() {
		//Hide title bar divider.
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		if (bottomBar != null) {
			bottomBar.setVisibility(View.INVISIBLE);
		}

		//Title bar.
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		titleRightBtn = (RelativeLayout) findViewById(R.id.groups_titlebar_right_btn);
		alarmBtn = (RelativeLayout) findViewById(R.id.groups_titlebar_alarm_btn);
		alarmBtn.setVisibility(View.GONE);
		feedNumText = (TextView) findViewById(R.id.task_feed_num);
		rootView = (RelativeLayout) findViewById(R.id.task_root);

		//Tab
		indicateSlider = (LinearLayout) findViewById(R.id.task_indicate_slider);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicateSlider.getLayoutParams();
		// One fifth of the screen width, so the indicator spans exactly one tab; slideIndicator
		// reads this width back to place and move it.
		layoutParams.width = CommonUtils.getScreenWidthMinusDp((Context) this, 0) / 5;
		indicateSlider.setLayoutParams(layoutParams);
		indicateTab = (RelativeLayout) findViewById(R.id.task_indicate_tab);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("任务");

		tabLayout1 = (LinearLayout) findViewById(R.id.click_root_1);
		tabLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(1);
			}
		});
		tabLayout2 = (LinearLayout) findViewById(R.id.click_root_2);
		tabLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(2);
			}
		});
		tabLayout3 = (LinearLayout) findViewById(R.id.click_root_3);
		tabLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(3);
			}
		});
		tabLayout4 = (LinearLayout) findViewById(R.id.click_root_4);
		tabLayout4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(4);
			}
		});
		tabLayout5 = (LinearLayout) findViewById(R.id.click_root_5);
		tabLayout5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(5);
			}
		});
		for (int i = 0; i < tabLayouts.length; i++) {
			tabLayouts[i] = (RelativeLayout) findViewById(numTextIds[i]);
		}
		for (int i = 0; i < tabCountTexts.length; i++) {
			tabCountTexts[i] = (TextView) findViewById(flipperTextIds[i]);
		}
		for (int i = 0; i < tabTexts.length; i++) {
			tabTexts[i] = (TextView) findViewById(tabTextIds[i]);
		}
		// Every call passes size 20, so all counters start at 0 in the muted color; only size 46
		// would choose the highlight color.
		setTabValue(0, 20, 0);
		setTabValue(1, 20, 0);
		setTabValue(2, 20, 0);
		setTabValue(3, 20, 0);
		setTabValue(4, 20, 0);
		// Schedules the first animated counts 500 ms later from the values held in
		// ChatDataManager.
		updateCounts();

		//Rotate image.
		failImage = (ImageView) findViewById(R.id.groups_titlebar_right_fail_image);
		failImage.setVisibility(View.INVISIBLE);
		rotateImage = (ImageView) findViewById(R.id.groups_titlebar_right_rotate_image);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);

		//No sub text.
		TextView subText = (TextView) findViewById(R.id.groups_titlebar_left_sub_text);
		subText.setVisibility(TextView.GONE);

		//Body.
		listView = (BottomAlignPullToRefreshUISwipeTableView) findViewById(R.id.task_list);
		bottomRoot = (RelativeLayout) findViewById(R.id.bottom_root);
		createBtn = (LinearLayout) findViewById(R.id.bottom_create);
		voiceBtn = (LinearLayout) findViewById(R.id.bottom_voice);
		voiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The voice button opens the recording dialog only after the access check passes.
				if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
					showCreateJobDialog();
				}
			}
		});
		bottomRoot.setVisibility(View.VISIBLE);
		listView.setBottomView(bottomRoot);

		//List.
		selectTab(currentType);
		setupTabAdapter();
	}

	/**
	 * Order matters: the colors and indicator use the old currentTab before it is overwritten, and
	 * the list is rebuilt before refreshContent reads the new adapter or jobs.
	 */
	protected void selectTab(int type) {
		setTabColors(currentTab, type);
		slideIndicator(currentTab, type);
		currentTab = type;
		currentType = type;
		setupTabAdapter();
		refreshContent();
	}

	private void setTabColors(int oldTab, int newTab) {
		// currentTab equals oldTab at every call in this file, so this branch is the first
		// selection, when there is no previous tab to dim.
		if (currentTab == 0) {
			tabTexts[newTab - 1].setTextColor(0xff3ba9ff);
			// The count views for tab n sit at indices 2(n-1) and 2(n-1)+1; for example, tab 3
			// uses 4 and 5.
			tabCountTexts[(newTab - 1) * 2].setTextColor(0xff3ba9ff);
			tabCountTexts[(newTab - 1) * 2 + 1].setTextColor(0xff3ba9ff);
		} else {
			tabTexts[oldTab - 1].setTextColor(0xff9d9d9d);
			tabCountTexts[(oldTab - 1) * 2].setTextColor(0xff000000);
			tabCountTexts[(oldTab - 1) * 2 + 1].setTextColor(0xff000000);

			tabTexts[newTab - 1].setTextColor(0xff3ba9ff);
			tabCountTexts[(newTab - 1) * 2].setTextColor(0xff3ba9ff);
			tabCountTexts[(newTab - 1) * 2 + 1].setTextColor(0xff3ba9ff);
		}
	}

	private void slideIndicator(int oldTab, int newTab) {
		// On the first selection the slider is only placed, with no animation.
		if (oldTab == 0) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicateSlider.getLayoutParams();
			int sliderWidth = layoutParams.width;
			layoutParams.width = sliderWidth;
			layoutParams.leftMargin = (newTab - 1) * sliderWidth;
			int dx = sliderWidth * (newTab - oldTab);
			indicateSlider.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicateSlider.getLayoutParams();
			int sliderWidth = layoutParams.width;
			layoutParams.width = sliderWidth;
			// Sets the final margin first; the animation then starts dx to the left, so the slider
			// appears to glide from the old tab. Example: width 216, tab 1 to 3 gives margin 432
			// and dx 432, starting at 0 and ending at 432. Tab 3 to 1 gives dx -432, starting 432
			// to the right of margin 0.
			layoutParams.leftMargin = (newTab - 1) * sliderWidth;
			indicateSlider.setLayoutParams(layoutParams);
			int dx = sliderWidth * (newTab - oldTab);
			TranslateAnimation ani = new TranslateAnimation(-dx, 0, 0, 0);
			ani.setDuration(300);
			indicateSlider.startAnimation(ani);
		}
	}

	/**
	 * Restores the defaults each tab builds on, so the completed tab's white background, swipe
	 * mode 0 and hidden bottom bar do not carry over to the next tab.
	 */
	private void resetListView() {
		if (sectionView != null) {
			sectionView.hideFooter();
		}
		listView.setSwipeMode(1);
		listView.setPullToRefresh(true);
		bottomRoot.setVisibility(View.VISIBLE);
		listView.setBackgroundColor(0xffeeeeee);
	}

	/**
	 * Rebuilds the list for currentType: each case decides what the title refresh button, the
	 * create button and pull-to-refresh do, and installs a fresh adapter.
	 */
	private void setupTabAdapter() {
		//Reset the list view to default.
		resetListView();

		switch (currentType) {
		case TYPE_TODAY:
			// Only today's create button and pull-to-refresh prefill start and end at one and two
			// hours from now; the other tabs pass empty times.
			listView.resetItems();
			titleRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					suspendConnection(true);
				}
			});
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								CommonUtils.getOneHourLater(),
								CommonUtils.getTwoHoursLater(), true);
					}
				}
			});
			adapter = new JobListAdapter2(TaskActivity.this, currentType, listView, itemClickListener);
			// Any count change reported by the adapter re-runs the delayed counter animation.
			adapter.setCountListener(new JobListAdapter2.OnCountChangedListener() {
				@Override
				public void onCountChanged(int i) {
					updateCounts();
				}
			});
			listView.setAdapter(adapter);
			listView.setSectionClass(SectionedListAdapter.Section.class);
			listView.setSwipeListViewListener(adapter);
			// Pull-to-refresh here does not reload; it closes the refresh indicator at once and
			// opens task creation instead.
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								CommonUtils.getOneHourLater(),
								CommonUtils.getTwoHoursLater(), true);
					}
				}
			});
			break;
		case TYPE_LATER:
			listView.resetItems();
			titleRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					suspendConnection(true);
				}
			});
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			adapter = new JobListAdapter2(TaskActivity.this, currentType, listView, itemClickListener);
			adapter.setCountListener(new JobListAdapter2.OnCountChangedListener() {
				@Override
				public void onCountChanged(int i) {
					updateCounts();
				}
			});
			listView.setAdapter(adapter);
			// Later keeps swipe mode 1 with the adapter as swipe listener, as today does, but sets
			// no section class.
			listView.setSwipeListViewListener(adapter);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			break;
		case TYPE_DONE:
			// Completed tab setup: white background, a click-to-load footer, no swiping, and the
			// bottom bar hidden.
			listView.setBackgroundResource(R.color.white);
			listView.resetItems();
			if (sectionView == null) {
				sectionView = new LoadMoreFooter(this, listView, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						loadJobPage(false);
					}
				});
			}
			// Here the title button reloads page 1 of completed jobs from the server instead of
			// running a list loader.
			titleRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadJobPage(true);
				}
			});
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});

			//Show section view and setup taskAdapter.
			sectionView = new LoadMoreFooter(this, listView, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadJobPage(false);
				}
			});

			// jobs survives tab switches, so returning to this tab shows the pages already loaded.
			if (jobs == null) {
				jobs = new ArrayList<JobListContent.JobItemContent>();
			}
			// Tapping a completed task removes it from the local list and rebinds the adapter; no
			// server call is made here.
			taskAdapter = new CompletedTaskAdapter(this, new CompletedTaskAdapter.OnTaskClickListener() {
				@Override
				public void onTaskClick(JobListContent.JobItemContent content) {
					jobs.remove(content);
					taskAdapter.setJobs(jobs);
				}
			});
			taskAdapter.setJobs(jobs);
			listView.setAdapter(taskAdapter);
			listView.setSectionClass(SectionedListAdapter.Section.class);
			listView.setSwipeMode(0);
			listView.onListChanged();
			bottomRoot.setVisibility(View.GONE);
			break;
		case TYPE_ASSIGNED:
			listView.resetItems();
			titleRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					suspendConnection(true);
				}
			});
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			adapter = new JobListAdapter2(TaskActivity.this, currentType, listView, itemClickListener);
			adapter.setCountListener(new JobListAdapter2.OnCountChangedListener() {
				@Override
				public void onCountChanged(int i) {
					updateCounts();
				}
			});
			listView.setAdapter(adapter);
			// Assigned and following use swipe mode 0 and install no swipe listener.
			listView.setSwipeMode(0);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			break;
		case TYPE_FOLLOWING:
			listView.resetItems();
			titleRightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The following tab refreshes through its own loader, whose results are stored
					// as pending tasks.
					refreshWithRotate(true);
				}
			});
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			adapter = new JobListAdapter2(TaskActivity.this, currentType, listView, itemClickListener);
			adapter.setCountListener(new JobListAdapter2.OnCountChangedListener() {
				@Override
				public void onCountChanged(int i) {
					updateCounts();
				}
			});
			listView.setAdapter(adapter);
			listView.setSwipeMode(0);
			listView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.RefreshListener() {
				@Override
				public void onRefresh() {
					listView.finishRefreshing();
					if (CommonUtils.checkProfessionalAccess((Activity) TaskActivity.this, (String) null)) {
						ActivityNavigator.startCreateTask(TaskActivity.this,
								SmartCoverActivity.currentGroupId,
								SmartCoverActivity.currentProjectId,
								SmartCoverActivity.currentCustomerId,
								"", "", true);
					}
				}
			});
			break;
		}
	}

	/**
	 * Pages hold 20 jobs. A refresh asks for page 1; otherwise the next page comes from the count
	 * loaded, so 40 jobs gives page 3, and 45 also gives page 3 through integer division. jobs
	 * must already exist, which entering the completed tab ensures.
	 */
	private void loadJobPage(boolean isRefresh) {
		if (loadTask == null) {
			int item = 1;
			if (!isRefresh) {
				item = (jobs.size() / 20) + 1;
			}
			loadTask = new LoadJobsTask(item, isRefresh);
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Runs the following-tab loader and ignores calls made while it is loading; manual adds the
	 * spinning icon and the result toasts.
	 */
	private void refreshWithRotate(final boolean manual) {
		// The listener is installed only once, so the manual value from the first call decides the
		// spinner and toasts on every later run.
		if (refreshTask == null) {
			refreshTask = new SimpleContentLoader();
			refreshTask.setListener(new RequestCallback() {
				@Override
				public void onStart() {
					if (manual) {
						startRotateAni(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onComplete(BaseContent content) {
					rotateImage.clearAnimation();
					JobListContent listContent = (JobListContent) content;
					// Success needs a good response and non-null data; the data goes into
					// ChatDataManager before refreshContent re-reads it.
					if (CommonUtils.checkResponseSuccess(content, TaskActivity.this, false) && listContent.getData() != null) {
						if (manual) {
							CommonUtils.showToast("刷新成功", 10);
						}
						//Save result.
						ChatDataManager.getInstance().savePendingTasks(listContent.getData());
						refreshContent();
					} else {
						if (manual) {
							failImage.setVisibility(View.VISIBLE);
							CommonUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			refreshTask.execute2();
		} else if (!refreshTask.isLoading()) {
			refreshTask.execute2();
		}
	}

	/**
	 * Same pattern as refreshWithRotate, but it uses the shared refreshJobTask and stores results
	 * as home tasks.
	 */
	public void suspendConnection(final boolean manual) {
		if (refreshJobTask == null) {
			refreshJobTask = new GroupListLoader();
			refreshJobTask.setListener(new RequestCallback() {
				@Override
				public void onStart() {
					if (manual) {
						startRotateAni(rotateImage);
						failImage.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onComplete(BaseContent content) {
					JobListContent listContent = (JobListContent) content;
					rotateImage.clearAnimation();
					if (CommonUtils.checkResponseSuccess(content, TaskActivity.this, false) && listContent.getData() != null) {
						if (manual) {
							CommonUtils.showToast("刷新成功", 10);
						}
						//Save result.
						ChatDataManager.getInstance().saveHomeTasks(listContent.getData());
						refreshContent();
					} else {
						if (manual) {
							failImage.setVisibility(View.VISIBLE);
							CommonUtils.showToast("刷新失败，请检查网络或重试", 10);
						}
					}
				}
			});
			refreshJobTask.execute2();
		} else if (!refreshJobTask.isLoading()) {
			refreshJobTask.execute2();
		}
	}

	/**
	 * Tab order matches the TYPE constants; the completed tab shows the stored complete count
	 * rather than a list size.
	 */
	private void updateTabLabels() {
		tabLabels.clear();
		tabLabels.add(ChatDataManager.getInstance().getOpenJobs().size() + "\n今日待办");
		tabLabels.add(ChatDataManager.getInstance().getDoneJobs().size() + "\n以后");
		tabLabels.add(ChatDataManager.getInstance().getJobCompleteCount() + "\n已完成");
		tabLabels.add(ChatDataManager.getInstance().getProcessingJobs().size() + "\n分给别人");
		tabLabels.add(ChatDataManager.getInstance().getCompletedJobs().size() + "\n关注");
	}

	/**
	 * For completed, an empty list triggers a page-1 load, and a size that is a multiple of 20
	 * (such as 40) may have more pages, so click-to-load is shown; other tabs just redraw from the
	 * adapter.
	 */
	public void refreshContent() {
		if (currentType == TYPE_DONE) {
			if (jobs.isEmpty()) {
				loadJobPage(true);
			} else if (jobs.size() % 20 == 0) {
				sectionView.showClickToLoad();
			}
		} else {
			adapter.notifyDataSetChanged();
		}
		updateTabLabels();
	}

	/**
	 * Spins the view counterclockwise around its center, one turn per second, until a loader
	 * callback calls clearAnimation.
	 */
	public void startRotateAni(View img) {
		RotateAnimation anim = new RotateAnimation(0f, -360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		img.startAnimation(anim);
	}

	public void showCreateJobDialog() {
		VoiceRecordDialog dialog = new VoiceRecordDialog(TaskActivity.this, false, new VoiceRecordDialog.VoiceResultListener() {
			@Override
			public void onResult(String voiceText, ArrayList<String> filePath, ArrayList<String> voiceLength) {
				// Empty recognized text creates no task.
				if (!voiceText.equals("")) {
					// The recorded paths and lengths are copied into new lists before being stored
					// on the task.
					ArrayList<String> paths = new ArrayList<String>();
					paths.addAll(filePath);
					ArrayList<String> lengths = new ArrayList<String>();
					lengths.addAll(voiceLength);

					// An empty result means no time was recognized in the text.
					String remindTime = ChineseTimeParser.parseDateTime(TaskActivity.this, voiceText);
					JobDetailResultContent.JobDetailContent content = new JobDetailResultContent.JobDetailContent();
					content.setContent(voiceText);
					content.setResource(paths);
					content.setResource_length(lengths);
					content.setFrom_group_id(SmartCoverActivity.currentGroupId);
					content.setProject_id(SmartCoverActivity.currentProjectId);
					content.setCustomer_id(SmartCoverActivity.currentCustomerId);

					if (!remindTime.equals("")) {
						content.setStart_date(remindTime);
						// The end is one hour after the start, so 14:20 ends at 15:20; Spillover
						// lets a result past the last day of a month roll into the next month.
						DateTime end = new DateTime(remindTime).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
						content.setEnd_date(end.format("YYYY-MM-DD hh:mm:ss"));
					} else {
						// Without a spoken time, only the today tab gets default times; other tabs
						// leave both dates unset.
						if (currentType == TYPE_TODAY) {
							content.setEnd_date(CommonUtils.getTwoHoursLater());
							content.setStart_date(CommonUtils.getOneHourLater());
						}
					}
					ActivityNavigator.startCreateTask(TaskActivity.this, content, true);
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// While the detail form is open it receives every result, and none of the handling below
		// runs.
		if (treeView != null) {
			treeView.handleActivityResult(requestCode, resultCode, data);
		} else {
			// Updates the shared current group, project and customer on SmartCoverActivity and
			// saves them; an empty group id is replaced by the private-job marker.
			if (requestCode == 22 && resultCode == 6) {
				SmartCoverActivity.currentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				if (SmartCoverActivity.currentGroupId.equals("")) {
					SmartCoverActivity.currentGroupId = "PRIVATE_JOB_ID";
				}
				SmartCoverActivity.currentProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				SmartCoverActivity.currentCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				SmartCoverActivity.saveLastCreateTask();
			}

			// These codes only redraw. Code 51 also reloads from the server with the loader that
			// fits the current tab, with no spinner or toasts.
			if (resultCode == 5 || resultCode == 3 || resultCode == 6) {
				refreshContent();
			} else if (resultCode == 51) {
				refreshContent();
				if (currentType == TYPE_DONE) {
					loadJobPage(false);
				} else if (currentType == TYPE_FOLLOWING) {
					refreshWithRotate(false);
				} else {
					suspendConnection(false);
				}
			} else if (resultCode == 2) {
				String endTime = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
				String startTime = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
				ArrayList<String> remind = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
				String jobId = data.getStringExtra("INTENT_JOB_ID_KEY");
				if (adapter != null) {
					adapter.updateJob(jobId, startTime, endTime, remind);
				}
			}
		}
	}

	@Override
	public void onBroadcastEvent(int eventType, Object data) {
		super.onBroadcastEvent(eventType, data);
		// Event 0 replaces a task's offline id with its server id in the adapter; events 6 and 9
		// refresh the list and the feed badge.
		if (eventType == 0 && data instanceof HashMap) {
			HashMap<String, String> datas = (HashMap<String, String>) data;
			String offlineId = datas.get("offlineTaskId");
			String remoteId = datas.get("onlineTaskId");
			if (adapter != null) {
				adapter.updateJobId(offlineId, remoteId);
			}
		} else if (eventType == 6) {
			refreshContent();
		} else if (eventType == 9) {
			updateFeedBadge();
		}
	}

	/**
	 * Puts newNumber in both views of a tab's counter, marks the first as visible, and parks the
	 * second one height above so animateTabValue can later slide it in.
	 */
	private void setTabValue(int position, int newSize, int newNumber) {
		TextView primaryText = tabCountTexts[position * 2];
		primaryText.setText("" + newNumber);
		primaryText.setTag(true);
		primaryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
		TextView secondaryText = tabCountTexts[position * 2 + 1];
		secondaryText.setTag(false);
		secondaryText.setText("" + newNumber);
		secondaryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
		if (newSize == 46) {
			primaryText.setTextColor(0xFF3BA9FF);
			secondaryText.setTextColor(0xFF3BA9FF);
		} else {
			primaryText.setTextColor(0xFF3D3D3D);
			secondaryText.setTextColor(0xFF3D3D3D);
		}

		//Reset secondary text.
		com.nineoldandroids.view.ViewHelper.setTranslationY(secondaryText, -secondaryText.getHeight());
	}

	/**
	 * Flip counter: writes newValue into the hidden view, slides it in while the visible one
	 * slides out, and swaps the tags so the next call knows which is shown. Values above 9999 show
	 * as 9999.
	 */
	private void animateTabValue(int i, int newValue) {
		if (newValue > 9999) {
			newValue = 9999;
		}
		TextView primaryText = tabCountTexts[i * 2];
		TextView secondaryText = tabCountTexts[i * 2 + 1];

		int oldValue;
		// Swapping the locals makes primaryText always the view currently on screen, whichever
		// array slot it is.
		if ((Boolean) primaryText.getTag()) {
			oldValue = CommonUtils.parseIntOrDefault(primaryText.getText().toString(), 0);
		} else {
			oldValue = CommonUtils.parseIntOrDefault(secondaryText.getText().toString(), 0);
			TextView temp = primaryText;
			primaryText = secondaryText;
			secondaryText = temp;
		}

		// Equal values do nothing, so refreshes with unchanged counts do not animate.
		if (oldValue != newValue) {
			primaryText.setTag(false);
			secondaryText.setTag(true);
			secondaryText.setText(newValue + "");
			// A decrease drops the new number in from above and pushes the old one down; an
			// increase brings it up from below. For example, 3 to 5 starts the new view one height
			// below and moves the old view to minus its height.
			if (newValue < oldValue) {
				//Drop down animation.
				com.nineoldandroids.view.ViewHelper.setTranslationY(secondaryText, -secondaryText.getHeight());
				com.nineoldandroids.view.ViewPropertyAnimator.animate(secondaryText).translationY(0).setDuration(300).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
					}
				});
				com.nineoldandroids.view.ViewPropertyAnimator.animate(primaryText).translationY(primaryText.getHeight()).setDuration(300);
			} else {
				//Drop up animation.
				com.nineoldandroids.view.ViewHelper.setTranslationY(secondaryText, secondaryText.getHeight());
				com.nineoldandroids.view.ViewPropertyAnimator.animate(secondaryText).translationY(0).setDuration(300).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
					}
				});
				com.nineoldandroids.view.ViewPropertyAnimator.animate(primaryText).translationY(-primaryText.getHeight()).setDuration(300);
			}
		}
	}

	/**
	 * Reads the counts 500 ms later on the UI thread, posted through the tab view; today is capped
	 * at 99, while the other tabs hit animateTabValue's 9999 cap.
	 */
	private void updateCounts() {
		indicateTab.postDelayed(new Runnable() {
			@Override
			public void run() {
				int todaySize = ChatDataManager.getInstance().getOpenJobs().size();
				if (todaySize >= 100) {
					todaySize = 99;
				}
				animateTabValue(0, todaySize);
				animateTabValue(1, ChatDataManager.getInstance().getDoneJobs().size());
				animateTabValue(2, ChatDataManager.getInstance().getJobCompleteCount());
				animateTabValue(3, ChatDataManager.getInstance().getProcessingJobs().size());
				animateTabValue(4, ChatDataManager.getInstance().getCompletedJobs().size());
			}
		}, 500);
	}

	/**
	 * Zero or fewer hides the badge, and more than 99 shows 99+.
	 */
	public void updateFeedBadge() {
		int num = FeedManager.getUnreadCount("TYPE_FEED_TASK");
		if (num > 0) {
			feedNumText.setVisibility(View.VISIBLE);
		} else {
			feedNumText.setVisibility(View.INVISIBLE);
		}
		if (num > 99) {
			feedNumText.setText("99+");
		} else {
			feedNumText.setText(num + "");
		}
	}

	//Show job detail form.
	private CustomApplicationFormView treeView = null;

	/**
	 * Opens the detail form for a job with its done-template id, but only when no form is open;
	 * treeView stays set until onHide clears it.
	 */
	private void showJobDetail(JobListContent.JobItemContent content) {
		if (treeView == null) {
			treeView = new CustomApplicationFormView(this, rootView, content.getJobDoneTemplateId(), content, this);
			treeView.show(true);
		}
	}

	@Override
	public void onSubmit(String title, Object object) {
		// The form returns the job it was opened with, and the adapter marks that job complete
		// with the submitted title.
		JobListContent.JobItemContent oldJob = (JobListContent.JobItemContent) object;
		adapter.completeJob(oldJob, title);
	}

	@Override
	public void onHide(boolean hidden) {
		// Only a false flag frees treeView for the next job and redraws the list.
		if (!hidden) {
			treeView = null;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onShow(boolean hidden) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open detail form and consumes the key; otherwise the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (treeView != null) {
				treeView.hide(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public interface OnJobItemClickListener {
		void onJobItemClick(JobListContent.JobItemContent content);
	}

	/**
	 * Loads one page of 20 completed jobs off the UI thread and merges it into jobs on the UI
	 * thread.
	 */
	public class LoadJobsTask extends AsyncTask<Void, Void, Void> {
		private JobListContent jobList = null;
		private int page = 1;
		/**
		 * True only for page-1 refreshes, which are the only loads allowed to overwrite the stored
		 * complete count.
		 */
		private boolean fromRemote = false;

		@Override
		protected Void doInBackground(Void... voids) {
			// The server call runs in the background, and its result is only read in
			// onPostExecute.
			jobList = ServerApi.getHomeTasks(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), 20, page, true, false, false);
			return null;
		}

		LoadJobsTask(int item, boolean fromRemote) {
			page = item;
			this.fromRemote = fromRemote;
		}

		@Override
		protected void onPreExecute() {
			//Show loading section.
			if (page == 1) {
				// Page 1 spins the title icon; later pages show loading in the footer instead.
				startRotateAni(rotateImage);
				failImage.setVisibility(View.INVISIBLE);
			} else if (page > 1) {
				sectionView.showLoading();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Cleared first, so loadJobPage can start a new request whatever the outcome below.
			loadTask = null;
			rotateImage.clearAnimation();

			if (CommonUtils.checkResponseSuccess(jobList, TaskActivity.this, false) && jobList.getData() != null) {
				if (page == 1) {
					// Page 1 replaces the list; the success toast only appears when jobs were
					// already shown, so the first load is silent.
					if (!jobs.isEmpty()) {
						CommonUtils.showToast("刷新成功", 10);
					}
					jobs.clear();
				}
				if (currentType == TYPE_DONE) {
					// Fewer than 20 means this is the last page. After a page-1 refresh that page
					// is the whole list, so its size becomes the stored complete count and the
					// third counter; 7 jobs gives 7.
					if (jobList.getData().size() < 20) {
						if (fromRemote) {
							ChatDataManager.getInstance().saveJobCompleteCount(jobList.getData().size());
							animateTabValue(2, jobList.getData().size());
						}
						sectionView.hideFooter();
					} else {
						sectionView.showClickToLoad();
					}
				}
				// Appends after the page-1 clear, so a refresh replaces the list and a later page
				// extends it.
				jobs.addAll(jobList.getData());
				taskAdapter.setJobs(jobs);
			} else if (currentType == TYPE_DONE) {
				if (page == 1) {
					failImage.setVisibility(View.VISIBLE);
					CommonUtils.showToast("刷新失败，请检查网络或重试", 10);
				} else if (page > 1) {
					sectionView.showClickToLoad();
				}
			}
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * On a user change, it refreshes the following tab and the counters, and reloads job data when
	 * jobsNeedReload is set.
	 */
	@Override
	public void onUserChanged(boolean manually) {
		if (currentType == TYPE_FOLLOWING) {
			refreshWithRotate(false);
		}

		updateFeedBadge();
		updateCounts();

		//Connect to refresh user's job data.
		if (AppConstants.jobsNeedReload) {
			// The flag is cleared before the loads start, so later calls skip them unless it is
			// set again.
			AppConstants.jobsNeedReload = false;
			loadJobsOnline();
			restoreConnection();
			loadJobCount();
		}
	}

	/**
	 * Fetches the complete count as a string, parses it with 0 as the fallback, stores it and
	 * animates the third counter.
	 */
	public void restoreConnection() {
		QueryLoader qloader = new QueryLoader();
		qloader.setListener(new RequestCallback() {
			@Override
			public void onStart() {}

			@Override
			public void onComplete(BaseContent content) {
				RefreshFileIdResultContent counter = (RefreshFileIdResultContent) content;
				if (CommonUtils.checkResponseSuccess(counter, null, false)) {
					int complete = CommonUtils.parseIntOrDefault(counter.getData(), 0);
					ChatDataManager.getInstance().saveJobCompleteCount(complete);
					animateTabValue(2, complete);
				}
			}
		});
		qloader.execute2();
	}

	/**
	 * Fetches the pending-task list, stores it and animates the fifth counter with its size.
	 */
	private void loadJobCount() {
		SimpleContentLoader qloader = new SimpleContentLoader();
		qloader.setListener(new RequestCallback() {
			@Override
			public void onStart() {}

			@Override
			public void onComplete(BaseContent content) {
				JobListContent jobs = (JobListContent) content;
				if (CommonUtils.checkResponseSuccess(content, null, false) && jobs.getData() != null) {
					ChatDataManager.getInstance().savePendingTasks(jobs.getData());
					animateTabValue(4, jobs.getData().size());
				}
			}
		});
		qloader.execute2();
	}

	/**
	 * A silent variant of suspendConnection on the same shared loader; on success it stores home
	 * tasks and updates the counters without redrawing the list.
	 */
	public void loadJobsOnline() {
		if (refreshJobTask == null) {
			refreshJobTask = new GroupListLoader();
			refreshJobTask.setListener(new RequestCallback() {
				@Override
				public void onStart() {}

				@Override
				public void onComplete(BaseContent content) {
					JobListContent listContent = (JobListContent) content;
					if (CommonUtils.checkResponseSuccess(content, TaskActivity.this, false)) {
						if (listContent.getData() != null) {
							//Save result.
							ChatDataManager.getInstance().saveHomeTasks(listContent.getData());
							updateCounts();
						}
					}
				}
			});
			refreshJobTask.execute2();
		} else if (!refreshJobTask.isLoading()) {
			refreshJobTask.execute2();
		}
	}

}
