/*
 * Shows one task's detail page inside a paging activity and lets the user act on it. LoadTask
 * first draws a cached copy, then replaces it with the server copy, and refreshUi fills the header
 * (dates, content, timer and complete buttons), the subtask list through SubtaskAdapter, and the
 * footer (attachments, group or project, flag, repeat, and the owner or info tab). Each edit runs
 * through a dialog, another activity or an AsyncTask, and on success updates the shared `task`,
 * redraws the affected views, calls activity.onJobSaved and caches the task with saveTask. init
 * must run before the view is created, and `myOwner` is kept at the front of the owner list.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.smart.activity.JobDetaiActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AsyncCancelableTask;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.AsyncConfirmTask;
import com.smart.base.ProfileSaveTask;
import com.smart.base.Router;
import com.smart.base.TaskChatDialog;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobDetailResultContent.SubJobContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.MemberInfoContent;
import com.smart.content.MemberInfoContent.MemberDetailInfo;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.TaskOwnersTimeContent;
import com.smart.content.TaskOwnersTimeContent.TaskOwnerTime;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.FlagSelectDialog;
import com.smart.custom.JobHandleBtnView;
import com.smart.custom.JobLastTimeDialog;
import com.smart.custom.LineView;
import com.smart.custom.LoadingView;
import com.smart.custom.RemindDialog;
import com.smart.custom.StatusUpdater;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.treeview.CustomApplicationFormView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FileUploader;
import com.smart.request.LocationTask;
import com.smart.request.LookupRequest;
import com.smart.request.ProgressCommentRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the listener for the chat panel (onPanelShown, onPanelHidden) and for the
 * completion form (onSubmit, onShow, onHide), so both overlays report back here.
 */
public class JobDetailFragment extends Fragment implements TaskChatDialog.PanelListener,
		CustomApplicationFormView.FormListener {

	/**
	 * Values for currentTab: the footer shows either the owners' time rows or the task info block,
	 * and the two footer buttons switch between them.
	 */
	private static final int TAB_SPEND_TIME = 1;
	private static final int TAB_INFO = 2;

	private static final int MODE_NONE = 0;
	private static final int MODE_LIST = 1;
	private static final int MODE_GRID = 2;
	private static final int MODE_FOOTER = 3;
	private static final int MODE_HEADER = 4;

	private static final int STATE_NONE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_DONE = 2;

	/**
	 * The user's running timing record from ChatDataManager. When its task id equals this task's
	 * id, the timer button shows the stop label. Reloaded in reloadTask and stopTask and cleared
	 * after a successful stop.
	 */
	private WorksInOneDayContent workingTask;

	private RelativeLayout dateRoot;
	private LinearLayout repeatRoot;
	private TextView repeatText;
	private ImageView repeatImg;
	private LinearLayout endDateRoot;
	private JobHandleBtnView subHandleBtn;

	private LinearLayout subEndDateRoot;

	private LinearLayout projectBtn;
	private TextView projectText;
	private ImageView projectImg;
	private RelativeLayout addPeopleRoot;
	private TextView addPeopleBtn;
	private TextView acceptBtn;
	private RelativeLayout footBottomRoot;

	// 子任务
	private RelativeLayout subContentRoot;
	private LinearLayout subParentRoot;
	private TextView parentContent;
	private RelativeLayout subTaskRoot;
	private ImageView subTaskFinishIcon;
	private RelativeLayout subTaskFinishBtn;
	private TextView subTaskContent;
	private TextView subTaskRichContent;

	private JobHandleBtnView handleBtn;

	private LinearLayout subRoot;
	private RelativeLayout subBtn;
	private ImageView offlineHint;
	private String pendingText;

	private LinearLayout picBtn;

	private RelativeLayout spendTimeBtn;
	private RelativeLayout infoBtn;
	private TextView infoNum;

	private RelativeLayout bottomBtn;

	private TextView feedNum;

	private VoiceRecordHelper presenter;

	/**
	 * Set only by init; almost every handler dereferences it, so init must be called before
	 * onCreateView.
	 */
	private JobDetaiActivity activity = null;
	private LayoutInflater layoutInflater = null;
	/**
	 * This fragment's page index in the activity's pager. onResume compares it with the activity's
	 * selected index to decide whether to reload.
	 */
	private int position = 0;
	private LinearLayout filesRoot = null;
	private RelativeLayout initRoot = null;
	private LoadingView waitLoading = null;

	private DynamicListView listView = null;

	private SubtaskAdapter adapter = null;

	/**
	 * Server id of the task, or an id starting with "offline" for a task not yet synced.
	 * replaceTaskId swaps in the online id, which also makes isOffline false.
	 */
	private String taskId = "";
	private UserProfile currentUser = null;
	private JobDetailContent task = null;
	/**
	 * The current user's entry in task owners, or null when the user is not an owner. Every place
	 * that sets it also moves it to index 0 of the owner list, so the user's own row is drawn
	 * first.
	 */
	private GroupUser myOwner = null;
	/**
	 * Image cache for this page; finalize is called on it in onDestroyView.
	 */
	private ImageCache helper = new ImageCache();
	private int currentTab = TAB_SPEND_TIME;

	/**
	 * Non-null only while the task chat panel is open. It blocks a second panel, receives activity
	 * results and the back key, and is cleared in onPanelHidden(false).
	 */
	private TaskChatDialog chatPanel = null;

	/**
	 * Non-null only while the completion form is open. Like chatPanel, it takes activity results
	 * and the back key, and it is cleared in onHide(false).
	 */
	private CustomApplicationFormView treeView = null;

	private RelativeLayout followerRoot = null;
	private TextView followerNames = null;

	private LinearLayout flagBtn = null;
	private TextView flagText = null;
	private ImageView flagImg = null;

	private TextView spendTimeText = null;

	private TextView contentText = null;
	private TextView contentRichText = null;
	private LinearLayout contentRoot = null;

	private LinearLayout attachmentRoot = null;
	private HorizontalScrollView hScrollView = null;

	private LoadingView footLoading = null;
	private ImageView uploadIcon = null;

	private TextView startDateText = null;
	private TextView endDateText = null;
	private TextView dateSeparator = null;
	private TextView subStartDateText = null;
	private TextView subEndDateText = null;
	private TextView subDateSeparator = null;

	private AttachmentListController attachmentHelper = null;

	private LinearLayout ownersList = null;
	private LinearLayout infoList = null;

	/**
	 * Target file of the last camera capture. Set by launchCamera and read when request 15
	 * returns.
	 */
	private String cameraPath = "";

	/**
	 * The detail load in flight, or null. reloadTask and request 50 cancel it before starting a
	 * new one, onPostExecute clears it, and OwnerTimesTask skips caching while it is set.
	 */
	private LoadTask loadTask = null;

	// 定义onTouch监听器
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		private long downTime = 0L;
		private float downX = 0.0F;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Time and x position of the press are kept to judge on release whether the
				// gesture was a tap.
				downTime = System.currentTimeMillis();
				downX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// On release or cancel the pager and list may intercept touches again, undoing
				// what ACTION_MOVE set.
				activity.getPager().requestDisallowInterceptTouchEvent(false);
				listView.requestDisallowInterceptTouchEvent(false);
				float tX = event.getX();
				// a short tap clicks the attachment under the finger, or the content when past the last one
				if (System.currentTimeMillis() - downTime < 400L && Math.abs(tX - downX) < 50.0F) {
					// Tiles are taken as 85dp wide, so the tapped index is scroll offset plus
					// press x, divided by the tile width. At density 3 (255px tiles), scrollX 300
					// and downX 100 give (400)/255 = 1, the second attachment. A tap past the last
					// tile opens the content instead.
					int index = (int) ((hScrollView.getScrollX() + downX) / CommonUtils.dpToPx(85.0F));
					if (index < attachmentRoot.getChildCount()) {
						attachmentRoot.getChildAt(index).performClick();
						break;
					}
					contentRoot.performClick();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// While a finger drags across the strip, the pager and list are told not to
				// intercept, so the horizontal scroll is not taken over by a page swipe or a list
				// scroll.
				activity.getPager().requestDisallowInterceptTouchEvent(true);
				listView.requestDisallowInterceptTouchEvent(true);
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Upload progress dialog shared by uploadAndPost's start callback, its failure callback and
	 * FileUploadTask.onPostExecute. Each closer cancels it and sets it to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Progress picker that is shown now, or null. showPercentDialog opens one only while this is
	 * null, and the dismiss listener resets it.
	 */
	private AlertDialog percentDialog = null;

	public JobDetailContent getTask() {
		return task;
	}

	/**
	 * Must be called before the fragment is attached. The voice helper is bound with no saved
	 * state and no view.
	 */
	public void init(JobDetaiActivity activity, String taskId, int position) {
		this.activity = activity;
		this.position = position;
		this.taskId = taskId;
		this.presenter = new VoiceRecordHelper(activity);
		this.presenter.bindViews((Bundle) null, (View) null);
	}

	public boolean hasChatPanel() {
		return chatPanel != null;
	}

	/**
	 * False while the task is not loaded. Otherwise compares this task's id with the chat
	 * content's task_id.
	 */
	public boolean matchesTask(GroupChatContent content) {
		return task != null && task.getId().equals(content.getTask_id());
	}

	/**
	 * Reloads only when the activity marked this page as the selected one. resetSelectedIndex
	 * makes that a one-time trigger, so other pages that resume alongside it do not reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.presenter.loadUserProfile();

		if (activity.getSelectedIndex() == position) {
			activity.resetSelectedIndex();
			reloadTask();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any voice playback started from this page's attachments.
		this.presenter.cancelPlayback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Accepts only "task_notice" chat items whose identify id resolves to this task's id and whose
	 * message type is a comment, voice or blank. While the chat panel is open, the item goes to
	 * the panel and its match result is returned. Otherwise the item is appended to task feeds and
	 * the badge updated, and false is returned.
	 */
	public boolean handleFeedEvent(Object data) {
		if (data instanceof GroupChatContent) {
			GroupChatContent chatContent = (GroupChatContent) data;

			if (chatContent != null
					&& task != null
					&& task.getId().equals(
							CommonUtils.extractIdFromKey(chatContent.getParams().getIdentify_id()))
					&& chatContent.getType().equals("task_notice")
					&& (chatContent.getParams().getMsg_type().equals("task_comment")
							|| chatContent.getParams().getMsg_type().equals("")
							|| chatContent.getParams().getMsg_type().equals("voice"))) {

				// The item is deep-cloned before its content is rewritten, so the caller's object
				// is left as it was.
				GroupChatContent cloned = (GroupChatContent) chatContent.deepClone();
				if (chatPanel != null) {
					return chatPanel.matchesIdentity(cloned);
				}

				ArrayList<GroupChatContent> feeds = task.getFeeds();
				// Feeds may be null on a freshly loaded task, so a list is created and stored back
				// on the task before the add.
				if (feeds == null) {
					feeds = new ArrayList<GroupChatContent>();
					task.setFeeds(feeds);
				}

				// When the params carry message data, it becomes the feed's displayed content.
				if (!cloned.getParams().getMsg_data().equals("")) {
					cloned.setContent(cloned.getParams().getMsg_data());
				}

				feeds.add(cloned);
				updateFeedCount();
			}
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = layoutInflater.inflate(R.layout.page_job_detai, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the cached tab containers and the follower row, because they belonged to the
		// destroyed footer. refreshTabContent and refreshFollowers then rebuild them in the new
		// view.
		helper.finalize();
		infoList = null;
		ownersList = null;
		followerRoot = null;
	}

	/**
	 * Refreshes the current user and running timer record first, because the refresh methods read
	 * both. With no task loaded yet, any earlier LoadTask is cancelled so that two loads never
	 * race. With a task loaded, this only redraws.
	 */
	public void reloadTask() {
		currentUser = UserSession.getCurrentUser();
		workingTask = ChatDataManager.getInstance().getWorksInOneDay();

		if (task == null) {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}

			loadTask = new LoadTask();
			loadTask.executeOnExecutor(BaseRequest.executor);
		} else {
			refreshUi();
		}
	}

	/**
	 * Called after an offline task has been synced. The map carries "offlineTaskId" and
	 * "onlineTaskId", and only a page whose id equals the offline id adopts the online id, on both
	 * the field and the loaded task. The redraw happens only when this page is the activity's
	 * current fragment.
	 */
	public void replaceTaskId(HashMap<String, String> idPair) {
		String offlineId = idPair.get("offlineTaskId");
		String onlineId = idPair.get("onlineTaskId");

		if (this.taskId.equals(offlineId)) {
			this.taskId = onlineId;

			if (this.task != null) {
				this.task.setId(onlineId);
			}
		}

		if (activity.getCurrentFragment() == this) {
			refreshUi();
		}
	}

	/**
	 * Handles two cases. If this page shows the subtask itself, its own owner entry is set to
	 * "6-not_complete" and true is returned. If the subtask is one of this task's children, that
	 * child's entry for the current user is updated and false is returned. When the ids match but
	 * myOwner is null, nothing changes and false is returned.
	 */
	public boolean markSubtaskIncomplete(String subtaskId) {
		if (this.taskId.equals(subtaskId)) {
			if (myOwner != null) {
				myOwner.setStatu("6-not_complete");
				if (activity.getCurrentFragment() == this) {
					refreshUi();
				}
				this.saveTask();

				return true;
			}
		} else if (task != null && task.getSubtasks() != null) {
			for (JobDetailContent subtask : task.getSubtasks()) {
				if (subtask.getId().equals(subtaskId)) {
					GroupUser owner = subtask.findOwner(currentUser.getId());
					if (owner != null) {
						owner.setStatu("6-not_complete");
					}

					if (activity.getCurrentFragment() == this) {
						refreshUi();
					}

					this.saveTask();
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Null until the task loads or when the server sent no parent.
	 */
	private JobDetailContent getParentTask() {
		return task == null ? null : task.getParent_task();
	}

	/**
	 * A task is a subtask when its parent_id is not empty. With no task loaded, it counts as a
	 * top-level task.
	 */
	private boolean isSubtask() {
		return task != null && !task.getParent_id().equals("");
	}

	/**
	 * Header and footer are added before setAdapter. Older ListView versions reject addHeaderView
	 * after an adapter is set, and the footer also builds attachmentHelper, which refreshContent
	 * needs.
	 */
	private void initViews(View view) {
		activity.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.exitActivity();
			}
		});

		feedNum = (TextView) view.findViewById(R.id.job_detail_bottom_feed_num);

		waitLoading = (LoadingView) view.findViewById(R.id.wait_loading);
		waitLoading.setVisibility(View.VISIBLE);
		waitLoading.setBackgroundColor(Color.TRANSPARENT);

		initRoot = (RelativeLayout) view.findViewById(R.id.page_job_detail_init_root);
		initRoot.setVisibility(View.INVISIBLE);

		listView = (DynamicListView) view.findViewById(R.id.job_detail_list);
		// Drag-reorder callbacks from DynamicListView.
		listView.setDragListener(new DynamicListView.DragListener() {

			@Override
			public Drawable decorateHover(Drawable hoverDrawable) {
				// The dragged row's image is drawn at 178 of 255 alpha, about 70% opacity.
				hoverDrawable.setAlpha(178);
				return hoverDrawable;
			}

			@Override
			public void onDragEnd() {
				// moved is set by swapItems, so the order goes to the server only when at least
				// one swap happened during the drag.
				if (adapter.moved) {
					adapter.moved = false;

					new SubtaskSortTask().executeOnExecutor(BaseRequest.executor);
				}

				adapter.notifyDataSetChanged();
			}
		});

		offlineHint = (ImageView) view.findViewById(R.id.offline_empty_hint);

		addHeaderView(listView);
		addFooterView(listView);

		// The adapter survives view recreation. Its data comes from `task`, so reusing it keeps
		// the list consistent.
		if (adapter == null)
			adapter = new SubtaskAdapter();

		listView.setAdapter(adapter);

		bottomBtn = (RelativeLayout) view.findViewById(R.id.job_detail_bottom);
		bottomBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline tasks have no server-side feed, so the chat panel is not opened for
				// them.
				if (!isOffline()) {
					openChatPanel();
				}
			}
		});
	}

	/**
	 * Opens at most one panel. The reference is cleared by onPanelHidden(false), which allows the
	 * next open.
	 */
	private void openChatPanel() {
		if (chatPanel == null) {
			chatPanel = new TaskChatDialog(activity, activity.getRootView(), task, this);
			chatPanel.show2(true);
		}
	}

	private void openTreeView() {
		if (treeView == null) {
			treeView = new CustomApplicationFormView(activity, activity.getRootView(),
					task.getJobDoneTemplateId(), null, this);
			treeView.show(true);
		}
	}

	/**
	 * Redraws the whole page. The loading views are swapped and the activity's right button is
	 * updated first, even before the task exists. The footer shows the upload icon for offline
	 * tasks and nothing for online ones. Then each section is redrawn from `task`.
	 */
	private void refreshUi() {

		waitLoading.setVisibility(View.INVISIBLE);
		initRoot.setVisibility(View.VISIBLE);

		if (activity.getCurrentFragment() == this) {
			activity.updateRightButton(task);
		}

		if (this.isOffline()) {
			showWaiting();
		} else {
			hideLoading();
		}

		if (task != null) {
			refreshLevel();
			refreshRepeat();
			refreshProject();
			refreshContent();
			updateProjectControls();
			updateDates();
			updateSubtaskList();

			int nowNum = 0;
			if (task.getOwners() != null) {
				nowNum = task.getOwners().size();
			}
			// The spend-time tab label shows the owner count followed by ")", for example "3)"
			// with three owners.
			spendTimeText.setText("" + nowNum + ")");
			updateTabs();

			updateFeedCount();

			refreshTabContent();
			refreshFollowers();
		}
	}

	/**
	 * The badge is capped at 99: 150 feeds show "99", and a missing feed list shows "0".
	 */
	private void updateFeedCount() {
		int num = 0;
		if (task != null && task.getFeeds() != null) {
			num = Math.min(task.getFeeds().size(), 99);
		}
		feedNum.setText("" + num);
	}

	private void updateSubtaskList() {
		// The add-subtask button is offered only on top-level tasks and only to managers or
		// owners. Creating one also needs professional access and an online task.
		if (!isSubtask() && (canManage() || isOwner())) {
			subBtn.setVisibility(View.VISIBLE);
			subBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommonUtils.checkProfessionalAccess((Activity) activity, (String) null) && checkOnline()) {
						createSubtask();
					}
				}
			});
		} else {
			subBtn.setVisibility(View.GONE);
		}

		// subRoot is emptied; subtasks are drawn as list rows by SubtaskAdapter instead.
		subRoot.removeAllViews();

		if (task != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void showSubtaskMenu(final JobDetailContent subtask) {
		ArrayList<String> optionArray = new ArrayList<String>();
		optionArray.add("");

		GroupUser owner = subtask.findOwner(currentUser.getId());
		if (owner != null) {
			if (owner.getStatu().equals("5-complete")) {
				optionArray.add("");
			} else {
				optionArray.add("");
			}
		}

		if (canManage()) {
			optionArray.add("");
		}

		optionArray.add("");

		final CharSequence[] items = optionArray.toArray(new CharSequence[optionArray.size()]);
		DialogUtils2.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence cs = items[which];
				if (cs.equals("")) {
					// Collects every sibling subtask id so the detail activity can page through
					// them, starting at this subtask's index (0 if it is not found).
					ArrayList<String> subtaskIds = new ArrayList<String>();

					for (JobDetailContent jdc : task.getSubtasks()) {
						subtaskIds.add(jdc.getId());
					}

					int index = subtaskIds.indexOf(subtask.getId());
					if (index == -1) {
						index = 0;
					}

					ActivityNavigator.startJobDetail(activity, index, subtaskIds);
				} else if (cs.equals("")) {
					setSubtaskStatus(subtask, false);
				} else if (cs.equals("")) {
					setSubtaskStatus(subtask, true);
				} else if (cs.equals("")) {
					deleteSubtask(subtask);
				}
			}
		}).show();
	}

	/**
	 * For a repeating task, the user first picks the scope in TaskEditChoiceDialog and the chosen
	 * index goes to the server as the method string. Otherwise an empty method is sent. On success
	 * the subtask is removed from the list and the list, activity and cache are updated. On
	 * failure a toast is shown.
	 */
	private void deleteSubtask(final JobDetailContent subtask) {
		if (task.getIs_cycle().equals("1")) {
			TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncCancelableTask(activity, subtask.getId(), "" + which,
							new AsyncCancelableTask.ResultListener() {

								@Override
								public void onResult(String id, boolean isSucceeded) {
									if (isSucceeded) {
										task.getSubtasks().remove(subtask);
										updateSubtaskList();

										activity.onJobSaved(task);
										saveTask();
									} else {
										CommonUtils.showToast("", 10);
									}
								}
							}).executeOnExecutor(BaseRequest.executor);
				}
			}).show3();

		} else {
			new AsyncCancelableTask(activity, subtask.getId(), "", new AsyncCancelableTask.ResultListener() {

				@Override
				public void onResult(String id, boolean isSucceeded) {
					if (isSucceeded) {
						task.getSubtasks().remove(subtask);
						updateSubtaskList();

						activity.onJobSaved(task);
						saveTask();
					} else {
						CommonUtils.showToast("", 10);
					}
				}
			}).executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Sets the current user's status on a subtask to "5-complete" or "6-not_complete". Nothing
	 * happens for an offline task.
	 */
	private void setSubtaskStatus(JobDetailContent subtask, boolean isComplete) {
		if (this.checkOnline()) {
			GroupUser owner = subtask.findOwner(currentUser.getId());
			String statu = isComplete ? "5-complete" : "6-not_complete";

			new AsyncSubmitTask(activity, statu, owner, "", subtask.getId(), "",
					new AsyncSubmitTask.SubmitCallback() {

						@Override
						public void onResult(GroupUser user, boolean isSucceeded) {
							if (isSucceeded) {
								// The reference comparison is true only when the changed entry is
								// this page's own owner entry, that is when this page shows the
								// subtask itself. Only then do the timer and complete buttons need
								// redrawing.
								if (user == myOwner) {
									updateProjectControls();
								}

								activity.onJobSaved(task);
								saveTask();

								if (isSubtask()) {
									refreshContent();
								}

								refreshOwnerCount();
								updateSubtaskList();
								refreshInfoList();
							}
						}

						@Override
						public void onStart() {
						}

					}).executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Sets the visibility and text of the date row. With no dates and no unfinished prerequisite,
	 * only the placeholder start text is shown. Otherwise the main row is used for top-level tasks
	 * and the sub row for subtasks. A pending prerequisite then replaces the start text with a
	 * fixed message. Both rows' click handlers are rebound on every call.
	 */
	private void updateDates() {

		// Both date strings empty and no unfinished prerequisite counts as "no dates".
		if (task.getStart_date().equals("") && task.getEnd_date().equals("")
				&& !task.isHaveUnfinishAdvanceTask()) {
			subEndDateRoot.setVisibility(View.GONE);
			endDateRoot.setVisibility(View.GONE);
			dateRoot.setVisibility(View.GONE);

			if (!isSubtask()) {
				endDateRoot.setVisibility(View.VISIBLE);
				dateRoot.setVisibility(View.VISIBLE);

				startDateText.setText("");
				endDateText.setVisibility(View.GONE);
				dateSeparator.setVisibility(View.GONE);
			} else {
				subEndDateRoot.setVisibility(View.VISIBLE);

				subStartDateText.setText("");
				subEndDateText.setVisibility(View.GONE);
				subDateSeparator.setVisibility(View.GONE);
			}

		} else {
			if (isSubtask()) {
				subEndDateRoot.setVisibility(View.VISIBLE);

				endDateRoot.setVisibility(View.GONE);
				dateRoot.setVisibility(View.GONE);
			} else {
				endDateRoot.setVisibility(View.VISIBLE);
				dateRoot.setVisibility(View.VISIBLE);

				subEndDateRoot.setVisibility(View.GONE);
			}

			// Both rows are filled even though only one is visible, so either can be shown without
			// a second pass.
			if (task.getEnd_date().equals("")) {
				endDateText.setText("");
				endDateText.setTextColor(0xFF999999);
				subEndDateText.setText("");
				subEndDateText.setTextColor(0xFF999999);
			} else {
				endDateText.setText(CommonUtils.toShortDateTimeFromMinute(task.getEnd_date()));
				subEndDateText.setText(CommonUtils.toShortDateTimeFromMinute(task.getEnd_date()));

				// A finished task always stays grey. An unfinished one turns its end date red
				// (0xFFF24F53) once isJobExired reports it overdue.
				if (task.isJobComplete()) {
					endDateText.setTextColor(0xFF999999);
					subEndDateText.setTextColor(0xFF999999);
				} else if (task.isJobExired()) {
					endDateText.setTextColor(0xFFF24F53);
					subEndDateText.setTextColor(0xFFF24F53);
				} else {
					endDateText.setTextColor(0xFF999999);
					subEndDateText.setTextColor(0xFF999999);
				}
			}

			if (task.getStart_date().equals("")) {
				startDateText.setText("");
				startDateText.setTextColor(0xFF999999);

				subStartDateText.setText("");
				subStartDateText.setTextColor(0xFF999999);
			} else {
				startDateText.setText(CommonUtils.toShortDateTimeFromMinute(task.getStart_date()));
				subStartDateText.setText(CommonUtils.toShortDateTimeFromMinute(task.getStart_date()));
				// A finished task stays grey. An unfinished one turns its start date red once
				// isJobStart reports it started.
				if (task.isJobComplete()) {
					startDateText.setTextColor(0xFF999999);
					subStartDateText.setTextColor(0xFF999999);
				} else if (task.isJobStart()) {
					startDateText.setTextColor(0xFFF24F53);
					subStartDateText.setTextColor(0xFFF24F53);
				} else {
					startDateText.setTextColor(0xFF999999);
					subStartDateText.setTextColor(0xFF999999);
				}
			}
		}

		// Runs after the branches above, so a pending prerequisite always wins: the start text
		// shows the fixed message and the separator and end date are hidden in both rows.
		if (task.isHaveUnfinishAdvanceTask()) {
			startDateText.setText("\u524d\u7f6e\u4efb\u52a1\u672a\u5b8c\u6210");
			startDateText.setTextColor(0xFF999999);
			dateSeparator.setVisibility(View.GONE);
			endDateText.setVisibility(View.GONE);

			subStartDateText.setText("\u524d\u7f6e\u4efb\u52a1\u672a\u5b8c\u6210");
			subStartDateText.setTextColor(0xFF999999);
			subEndDateText.setVisibility(View.GONE);
			subDateSeparator.setVisibility(View.GONE);
		}

		endDateRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the time editor needs manage rights and an online task. Any other case
				// shows the no-permission toast.
				if (canManage() && checkOnline()) {
					ActivityNavigator.startSettingJobTime(activity, task.getId(), task.getEnd_date(),
							task.getStart_date(), task.getSchedule_duration(), task.getNotice_set(),
							task.getIs_cycle(), canManage(), isOwner(), task.isHaveUnfinishAdvanceTask());
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		subEndDateRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the subtask row, a blocked task opens its prerequisite link before any rights
				// check.
				if (task.isHaveUnfinishAdvanceTask()) {
					activity.openLink(task.getId());
				} else if (canManage() && checkOnline()) {
					ActivityNavigator.startSettingJobTime(activity, task.getId(), task.getEnd_date(),
							task.getStart_date(), task.getSchedule_duration(), task.getNotice_set(),
							task.getIs_cycle(), canManage(), isOwner(), task.isHaveUnfinishAdvanceTask());
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});
	}

	/**
	 * The info block exists only after the info tab has been opened once, so before then there is
	 * nothing to redraw.
	 */
	private void refreshInfoList() {
		if (infoList != null) {
			fillInfoView((View) infoList);
		}
	}

	/**
	 * Updates the tab label and redraws the owner rows. Unlike refreshUi, it reads the owner list
	 * without a null check, so task owners must be set.
	 */
	private void refreshOwnerCount() {
		spendTimeText.setText("" + task.getOwners().size() + ")");
		if (ownersList != null) {
			fillOwnerViews(ownersList);
		}
	}

	/**
	 * Resolves follower ids through ChatDataManager. Ids that no longer resolve to a group user
	 * are dropped, so the result can be shorter than task followers.
	 */
	private ArrayList<GroupUser> followerUsers() {
		ArrayList<GroupUser> followers = new ArrayList<GroupUser>();
		if (task.getFollowers() != null) {
			for (String uid : task.getFollowers()) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
				if (user != null) {
					followers.add(user);
				}
			}
		}

		return followers;
	}

	/**
	 * Returns a new list holding the task's owners, so the receiver can change it without changing
	 * task owners. A null owner list gives an empty list.
	 */
	private ArrayList<GroupUser> ownerList() {
		ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		if (task.getOwners() != null) {
			owners.addAll(task.getOwners());
		}

		return owners;
	}

	/**
	 * The follower row is inflated once and appended to ownersList, so it appears only after the
	 * spend-time tab container exists. fillOwnerViews counts it as the last child and keeps owner
	 * rows above it.
	 */
	private void refreshFollowers() {
		if (followerRoot == null && ownersList != null) {
			View followerView = layoutInflater.inflate(R.layout.job_detail_follower_listarray, null);
			followerRoot = (RelativeLayout) followerView.findViewById(R.id.job_detail_follower_root);
			followerNames = (TextView) followerView.findViewById(R.id.job_detail_follower_names);

			followerRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Owners may always edit followers. Anyone else needs manage rights and an
					// online task.
					if (!isOwner() && (!canManage() || !checkOnline())) {
						CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
					} else if (!task.getCustomer_id().equals("")) {
						ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, taskId, task.getIs_cycle(), 3,
								task.getCustomer_id(), task.getFollowers());
					} else {
						// 选择关注人
						ActivityNavigator.startSelectGroupUser(activity, 11, task.getFrom_group_id(), task.getId(),
								task.getIs_cycle(), task.getVisible(), "", "", "", "", "", "", "", "",
								followerUsers());
					}
				}
			});
			ownersList.addView(followerView);
		}

		if (task != null) {
			followerNames.setText(followerNamesText());
		}
	}

	/**
	 * Each resolvable follower's nickname is followed by one space, so followers with nicknames
	 * "ab" and "cd" give "ab cd ". Unresolvable ids are skipped.
	 */
	private String followerNamesText() {

		StringBuilder sb = new StringBuilder();
		if (task.getFollowers() != null) {
			for (String uid : task.getFollowers()) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
				if (user != null) {
					sb.append(user.getNickname() + " ");
				}
			}
		}

		if (sb.toString().equals("")) {
			sb.append("");
		}

		return sb.toString();
	}

	/**
	 * Hides the activity's right button and both timer and complete buttons. Callers use it only
	 * for the page that is showing.
	 */
	private void hideHandleButtons() {
		activity.getRightButton().setVisibility(View.INVISIBLE);
		handleBtn.setVisibility(View.INVISIBLE);
		subHandleBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Decides which action controls the user gets. Three early exits hide accept and handle
	 * buttons: a cross-project task where the user has no project role, a group task whose group
	 * does not list the user, and a customer task where the user is not a customer manager (handle
	 * buttons are hidden there only for non-owners). Past the exits, the timer label, the accept
	 * button or the handle buttons, and the attach button are set.
	 */
	private void updateProjectControls() {
		if (task.isCrossProject()
				&& !task.getProject().isOwner(currentUser.getId())
				&& !task.getProject().isMember(currentUser.getId())
				&& !task.getProject().isFollower(currentUser.getId())) {
			acceptBtn.setVisibility(View.GONE);
			if (activity.getCurrentFragment() == this) {
				hideHandleButtons();
			}
			return;
		}

		if (!task.getFrom_group_id().equals("")) {
			GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(task.getFrom_group_id());
			if (groupInfo == null || groupInfo.getUser(currentUser.getId()) == null) {
				acceptBtn.setVisibility(View.GONE);
				if (activity.getCurrentFragment() == this) {
					hideHandleButtons();
				}
				return;
			}
		}

		// 是客户的成员？
		if (!task.getCustomer_id().equals("")) {
			CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(
					task.getCustomer_id());
			if (customerItemContent == null || !customerItemContent.isCustomerManager(currentUser.getId())) {
				acceptBtn.setVisibility(View.GONE);
				if (activity.getCurrentFragment() == this && myOwner == null) {
					hideHandleButtons();
				}
				return;
			}
		}

		// If the running timer belongs to this task, the visible timer button shows the stop
		// label.
		if (workingTask != null && !workingTask.getTask_id().equals("")
				&& workingTask.getTask_id().equals(task.getId())) {
			if (!isSubtask())
				handleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.stopLabel);
			else
				subHandleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.stopLabel);
		}

		// A non-owner gets the accept button instead of the handle buttons, so they can join as an
		// owner.
		if (myOwner == null) {
			if (activity.getCurrentFragment() == this) {
				hideHandleButtons();
			}

			acceptBtn.setVisibility(View.VISIBLE);
			acceptBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ProjectItemContent projectItem = task.getProject();
					if (projectItem != null) {
						// When the task has a project, only its creator, owners or members may
						// join. For repeating tasks the scope index from TaskEditChoiceDialog goes
						// to JoinOwnerTask, and non-repeating tasks send an empty method.
						if (!projectItem.getUser_id().equals(currentUser.getId())
								&& !projectItem.getOwner_uids().contains(currentUser.getId())
								&& !projectItem.getMember_uids().contains(currentUser.getId())) {
							CommonUtils.showToast("\u4f60\u4e0d\u662f\u9879\u76ee\u8d23\u4efb\u4eba\u6216\u6210\u5458", 10);
						} else if (task.getIs_cycle().equals("1")) {
							TaskEditChoiceDialog.create2(activity, true, false, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new JoinOwnerTask("" + which).executeOnExecutor(BaseRequest.executor);
								}
							}).show3();
						} else {
							new JoinOwnerTask("").executeOnExecutor(BaseRequest.executor);
						}
					} else if (task.getIs_cycle().equals("1")) {
						TaskEditChoiceDialog.create2(activity, true, false, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new JoinOwnerTask("" + which).executeOnExecutor(BaseRequest.executor);
							}
						}).show3();
					} else {
						new JoinOwnerTask("").executeOnExecutor(BaseRequest.executor);
					}
				}
			});
		} else {
			acceptBtn.setVisibility(View.GONE);
			if (activity.getCurrentFragment() == this) {
				// A completed owner sees the completed label. Tapping it reaches
				// showUncompleteDialog through the handle button listener.
				if (myOwner.getStatu().equals("5-complete")) {
					activity.getRightButton().setVisibility(View.INVISIBLE);
					if (!isSubtask()) {
						handleBtn.setVisibility(View.VISIBLE);
						subHandleBtn.setVisibility(View.GONE);

						handleBtn.setCompleteBtn(JobHandleBtnView.completedLabel);
					} else {
						subHandleBtn.setCompleteBtn(JobHandleBtnView.completedLabel);

						handleBtn.setVisibility(View.GONE);
						subHandleBtn.setVisibility(View.VISIBLE);
					}

				} else {
					// Only one of the two handle buttons is visible: the main one on top-level
					// tasks and the sub one on subtasks.
					if (!isSubtask()) {
						handleBtn.setVisibility(View.VISIBLE);
						subHandleBtn.setVisibility(View.GONE);
					} else {
						subHandleBtn.setVisibility(View.VISIBLE);
						handleBtn.setVisibility(View.GONE);
					}
					activity.getRightButton().setVisibility(View.INVISIBLE);
					activity.getRightButton().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onCompleteClick();
						}
					});
				}
			}
		}

		// The attach button is hidden from users who neither manage nor own the task.
		if (!canManage() && !isOwner()) {
			picBtn.setVisibility(View.GONE);
		} else {
			picBtn.setVisibility(View.VISIBLE);
			picBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (checkOnline()) {
						showMainMenu((CharSequence) "");
					}
				}
			});
		}
	}

	/**
	 * A task without an end date cannot repeat, so the editor opens only when an end date exists.
	 * Otherwise a toast is shown.
	 */
	public void editCycle() {
		if (task.getEnd_date().equals("")) {
			CommonUtils.showToast("\u65e0\u671f\u9650\u4efb\u52a1\u4e0d\u80fd\u8bbe\u7f6e\u5faa\u73af", 10);
		} else {
			ActivityNavigator.startJobSetRepeat(activity, task.getId(), task.getCycle_type(), task.getCycle_end());
		}
	}

	/**
	 * Completes the task for myOwner with an optional comment from the form. On a subtask, a job
	 * list entry is first created from the task when ChatDataManager has none for this id. On
	 * success the current user's entries in all child subtasks are also marked "5-complete".
	 */
	private void completeTaskWith(String commentText) {
		if (isSubtask() && ChatDataManager.getInstance().findJobById(taskId) == null) {
			ChatDataManager.getInstance().addOrUpdateJob(CommonUtils.convertToJobItem(task));
		}

		new StatusUpdater(activity, taskId, myOwner, commentText, new AsyncSubmitTask.SubmitCallback() {

			@Override
			public void onResult(GroupUser owner, boolean isSucceeded) {
				if (isSucceeded) {
					updateDates();
					// The child subtask entries are updated only when the completed entry is the
					// user's own.
					if (owner == myOwner) {
						if (task.getSubtasks() != null) {
							for (JobDetailContent subtask : task.getSubtasks()) {
								GroupUser subOwner = subtask.findOwner(myOwner.getUser_id());
								if (subOwner != null) {
									subOwner.setStatu("5-complete");
								}
							}
						}
						updateProjectControls();
					}

					activity.onJobSaved(task);
					refreshOwnerCount();
					saveTask();
					refreshInfoList();

					if (isSubtask()) {
						refreshContent();
					}
				} else {
					// On failure the handle buttons are redrawn from unchanged state, which undoes
					// any optimistic button change.
					updateProjectControls();
					CommonUtils.showToast("", 10);
				}
			}

			@Override
			public void onStart() {
				// Completion starts by moving the pager to a neighbouring page.
				activity.moveToAdjacentPage();
			}

		}).completeStatus();
	}

	/**
	 * Tasks that require feedback open the form first. Its onSubmit then calls completeTaskWith
	 * with the entered text. Other tasks complete at once with an empty comment.
	 */
	public void onCompleteClick() {
		if (task.isJobDoneFeedback()) {
			openTreeView();
		} else {
			completeTaskWith("");
		}
	}

	/**
	 * Draws either the top-level content block or the subtask block with its parent line, then
	 * rebuilds the attachment strip. Images (url strings) come first, then group files.
	 */
	private void refreshContent() {

		if (!isSubtask()) {
			subContentRoot.setVisibility(View.GONE);
			contentRoot.setVisibility(View.VISIBLE);

			contentText.setVisibility(View.VISIBLE);
			contentText.setText(task.getContent());

			if (task.getContent_rich().equals("")) {
				contentRichText.setVisibility(View.GONE);
			} else {
				contentRichText.setVisibility(View.VISIBLE);

				// Rich content is converted to plain text and any leftover tags are removed by
				// stripTags before display.
				StringBuffer htmlstr = new StringBuffer(CommonUtils.htmlToPlainText(task.getContent_rich()));
				contentRichText.setText(stripTags(htmlstr));
				CommonUtils.bindLinkifyClick(contentRichText, contentRoot);
			}

			CommonUtils.bindLinkifyClick(contentText, contentRoot);

		} else {
			subContentRoot.setVisibility(View.VISIBLE);
			contentRoot.setVisibility(View.GONE);

			subTaskContent.setText(CommonUtils.getJobDetailDisplayText(task));

			if (!task.getContent_rich().equals("")) {
				StringBuffer htmlstr = new StringBuffer(CommonUtils.htmlToPlainText(task.getContent_rich()));
				subTaskRichContent.setText(stripTags(htmlstr));
				subTaskRichContent.setTextColor(0xFF333333);
				subTaskRichContent.setVisibility(View.VISIBLE);
			} else {
				subTaskRichContent.setVisibility(View.GONE);
			}

			// The finish button is reset to a no-op first, so a listener from an earlier state
			// does not remain once the subtask is complete or not owned.
			subTaskFinishBtn.setOnClickListener(new CommonUtils.NoOpClickListener());

			if (task.isJobComplete()) {
				subTaskFinishIcon.setImageResource(R.drawable.icon_subtask_done);

				int originFlag = subTaskContent.getPaintFlags();
				// Views are reused, so strike-through is OR-ed into the paint flags when done and
				// masked out with ~STRIKE_THRU_TEXT_FLAG otherwise. Without the clearing step, a
				// re-opened subtask would stay struck through.
				subTaskContent.getPaint().setFlags(originFlag | Paint.STRIKE_THRU_TEXT_FLAG);
				subTaskContent.setTextColor(0xFFAAAAAA);

				originFlag = subTaskRichContent.getPaintFlags();
				subTaskRichContent.getPaint().setFlags(originFlag | Paint.STRIKE_THRU_TEXT_FLAG);
				subTaskRichContent.setTextColor(0xFFAAAAAA);
			} else {
				subTaskContent.setTextColor(0xFF333333);
				int originFlag = subTaskContent.getPaintFlags();
				subTaskContent.getPaint().setFlags(originFlag & ~Paint.STRIKE_THRU_TEXT_FLAG);

				originFlag = subTaskRichContent.getPaintFlags();
				subTaskRichContent.getPaint().setFlags(originFlag & ~Paint.STRIKE_THRU_TEXT_FLAG);
				subTaskRichContent.setTextColor(0xFF333333);

				// Only an owner whose entry is not complete gets the active icon and a tap that
				// completes the subtask. Non-owners and finished owners see the inactive icon.
				GroupUser owner = task.findOwner(currentUser.getId());
				if (owner == null) {
					subTaskFinishIcon.setImageResource(R.drawable.icon_subtask_02);
				} else if (owner.getStatu().equals("5-complete")) {
					subTaskFinishIcon.setImageResource(R.drawable.icon_subtask_02);
				} else {
					subTaskFinishIcon.setImageResource(R.drawable.icon_subtask_01);
					subTaskFinishBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setSubtaskStatus(task, true);
						}
					});
				}
			}

			subTaskRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Non-managers open the editor with the final flag false. Managers get it with
					// true, but only on online tasks; offline managers get no editor.
					if (!canManage()) {
						ActivityNavigator.startJobEdit(activity, task.getId(), task.getContent(),
								task.getIs_cycle(), task.getResource(), task.getResource_length(),
								task.getFrom_group_id(), task.getP2p_another_uid(), task.getContent_rich(), false);
					} else if (!isOffline()) {
						ActivityNavigator.startJobEdit(activity, task.getId(), task.getContent(),
								task.getIs_cycle(), task.getResource(), task.getResource_length(),
								task.getFrom_group_id(), task.getP2p_another_uid(), task.getContent_rich(), true);
					}
				}
			});

			if (getParentTask() != null) {
				parentContent.setText(getParentTask().getContent());
				CommonUtils.bindLinkifyClick(parentContent, subParentRoot);
			} else {
				parentContent.setText("");
			}

			CommonUtils.bindLinkifyClick(subTaskContent, subTaskRoot);

			subParentRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getParentTask() != null) {
						ArrayList<String> taskIds = new ArrayList<String>();
						taskIds.add(getParentTask().getId());

						// The parent opens as a one-item id list, starting at index 0.
						ActivityNavigator.startJobDetail(activity, "", 0, taskIds);
					}
				}
			});
		}

		attachmentRoot.removeAllViews();
		// Images and files come from separate lists that can each be null, so they are merged into
		// one list for the attachment controller.
		ArrayList<String> images = task.getResource();
		ArrayList<GroupFileContent> files = task.getFiles();
		attachmentHelper.clear();

		ArrayList<Object> fileItems = new ArrayList<Object>();
		if (images != null)
			fileItems.addAll(images);
		if (files != null)
			fileItems.addAll(files);

		// Deleting attachments is allowed for managers and owners.
		attachmentHelper.setDeletable(canManage() || isOwner());
		attachmentHelper.setItems(fileItems);
	}

	/**
	 * "3-very_important" is shown red and "2-important" green, and both show the flag button. Any
	 * other level gets the blue flag, grey text and a hidden button.
	 */
	private void refreshLevel() {
		flagText.setText(AppConstants.getPriorityLabel(task.getLevel()));
		if (task.getLevel().equals("3-very_important")) {
			flagImg.setImageResource(R.drawable.groups_task_detail_flag_red);
			flagText.setTextColor(0xFFF24F53);
			flagBtn.setVisibility(View.VISIBLE);
		} else if (task.getLevel().equals("2-important")) {
			flagImg.setImageResource(R.drawable.groups_task_detail_flag_green);
			flagText.setTextColor(0xFF84CE3D);
			flagBtn.setVisibility(View.VISIBLE);
		} else {
			flagImg.setImageResource(R.drawable.groups_task_detail_flag_blue);
			flagText.setTextColor(0xFF818181);
			flagBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The context label follows a fixed priority. A customer id wins and opens the customer route.
	 * With no project, it shows the group's name (or private when there is no group or the group
	 * is not cached). With a project, it shows the cached project title, falling back to the title
	 * stored on the task.
	 */
	private void refreshProject() {

		if (!task.getCustomer_id().equals("")) {

			CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(
					task.getCustomer_id());
			if (customerItemContent != null) {
				projectText.setText(customerItemContent.getName());
			} else {
				projectText.setText("");
			}
			projectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Router.getInstance().open("customer/detail/" + task.getCustomer_id());
				}
			});

			projectImg.setImageResource(R.drawable.ic_customer_gray);
		} else if (task.getProject_id().equals("")) {
			if (task.getFrom_group_id().equals("")) {
				projectText.setText("");
				projectImg.setImageResource(R.drawable.ic_private_gray);
			} else {
				GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(task.getFrom_group_id());
				if (groupInfo == null) {
					projectText.setText("");
					projectImg.setImageResource(R.drawable.ic_private_gray);
				} else {
					projectText.setText(groupInfo.getGroup_name());
					projectImg.setImageResource(R.drawable.ic_group_gray);
				}
			}
			projectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping opens the group settings only when the task has a group. Private
					// tasks do nothing.
					if (!task.getFrom_group_id().equals("")) {
						ActivityNavigator.startGroupSetting(activity, task.getFrom_group_id());
					}
				}
			});
		} else {
			ProjectItemContent projectItemContent = ChatDataManager.getInstance().findProjectById(
					task.getProject_id());

			projectImg.setImageResource(R.drawable.ic_project_gray);

			if (projectItemContent != null) {
				projectText.setText(projectItemContent.getTitle());
			} else {
				projectText.setText(task.getProject_title());
			}
			projectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Router.getInstance().open("project/detail/" + task.getProject_id());
				}
			});
		}
	}

	private void refreshRepeat() {

		// Only is_cycle "1" counts as repeating. Any other value hides the repeat row.
		if (task.getIs_cycle().equals("1")) {
			repeatRoot.setVisibility(View.VISIBLE);
			repeatImg.setImageResource(R.drawable.group_task_repeat);

			if (task.getCycle_type().equals("every_day")) {
				repeatText.setText("");
			} else if (task.getCycle_type().equals("every_workday")) {
				repeatText.setText("");
			} else if (task.getCycle_type().equals("")) {
				repeatText.setText("");
			} else if (task.getCycle_type().equals("every_month")) {
				repeatText.setText("");
			} else if (task.getCycle_type().equals("every_year")) {
				repeatText.setText("");
			}
		} else {
			repeatText.setText("");
			repeatImg.setImageResource(R.drawable.group_task_no_repeat);
			repeatRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the header views and sets up both handle buttons with the same dispatch: start timer,
	 * stop timer, complete, or offer to undo completion.
	 */
	private void addHeaderView(ListView mainListView) {
		View headerView = layoutInflater.inflate(R.layout.head_job_detail, null);

		startDateText = (TextView) headerView.findViewById(R.id.head_job_detail_start_date);
		endDateText = (TextView) headerView.findViewById(R.id.head_job_detail_end_date);
		endDateRoot = (LinearLayout) headerView.findViewById(R.id.head_job_detail_end_date_root);
		dateRoot = (RelativeLayout) headerView.findViewById(R.id.date_root);
		dateSeparator = (TextView) headerView.findViewById(R.id.head_job_detail_date_separator);

		subStartDateText = (TextView) headerView.findViewById(R.id.head_sub_detail_start_date);
		subEndDateText = (TextView) headerView.findViewById(R.id.head_sub_detail_end_date);
		subEndDateRoot = (LinearLayout) headerView.findViewById(R.id.head_sub_detail_end_date_root);
		subDateSeparator = (TextView) headerView.findViewById(R.id.head_sub_detail_date_separator);

		contentText = (TextView) headerView.findViewById(R.id.head_job_detail_content);

		contentRichText = (TextView) headerView.findViewById(R.id.head_job_detail_rich_content);
		contentRoot = (LinearLayout) headerView.findViewById(R.id.head_job_detail_content_root);
		contentRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the subtask block: non-managers open the editor with the flag
				// false, and managers get true only on online tasks.
				if (!canManage()) {
					ActivityNavigator.startJobEdit(activity, task.getId(), task.getContent(),
							task.getIs_cycle(), task.getResource(), task.getResource_length(),
							task.getFrom_group_id(), task.getP2p_another_uid(), task.getContent_rich(), false);
				} else if (!isOffline()) {
					ActivityNavigator.startJobEdit(activity, taskId, task.getContent(),
							task.getIs_cycle(), task.getResource(), task.getResource_length(),
							task.getFrom_group_id(), task.getP2p_another_uid(), task.getContent_rich(), true);
				}
			}
		});

		subContentRoot = (RelativeLayout) headerView.findViewById(R.id.head_sub_content_root);
		subParentRoot = (LinearLayout) headerView.findViewById(R.id.head_sub_parent_root);
		parentContent = (TextView) headerView.findViewById(R.id.head_parent_content);
		parentContent.setSingleLine(true);

		subTaskRoot = (RelativeLayout) headerView.findViewById(R.id.sub_task_root);
		subTaskFinishIcon = (ImageView) headerView.findViewById(R.id.sub_task_finish_icon);
		subTaskFinishBtn = (RelativeLayout) headerView.findViewById(R.id.sub_task_finish_btn);
		subTaskContent = (TextView) headerView.findViewById(R.id.sub_task_content);
		subTaskRichContent = (TextView) headerView.findViewById(R.id.sub_task_rich_content);

		handleBtn = (JobHandleBtnView) headerView.findViewById(R.id.job_handle_btn_view);

		handleBtn.setOnclickJobBtnListener(new JobHandleBtnView.OnJobButtonClickListener() {

			@Override
			public void onJobButtonClick(String type, TextView view) {

				if (type.equals(JobHandleBtnView.startLabel)) {
					// 开始计时
					startTask(view);
				} else if (type.equals(JobHandleBtnView.stopLabel)) {
					// 停止计时
					stopTask(view);
				} else if (type.equals(JobHandleBtnView.completeLabel)) {
					// 完成任务
					onCompleteClick();
				} else if (type.equals(JobHandleBtnView.completedLabel)) {
					showUncompleteDialog();
				}
			}
		});

		subHandleBtn = (JobHandleBtnView) headerView.findViewById(R.id.job_handle_btn_view1);

		subHandleBtn.setOnclickJobBtnListener(new JobHandleBtnView.OnJobButtonClickListener() {

			@Override
			public void onJobButtonClick(String type, TextView view) {

				if (type.equals(JobHandleBtnView.startLabel)) {
					// 开始计时
					startTask(view);
				} else if (type.equals(JobHandleBtnView.stopLabel)) {
					// 停止计时
					stopTask(view);
				} else if (type.equals(JobHandleBtnView.completeLabel)) {
					// 完成任务
					onCompleteClick();
				} else if (type.equals(JobHandleBtnView.completedLabel)) {
					showUncompleteDialog();
				}
			}
		});

		// When the task is not loaded yet, isSubtask is false, so the main content shows until
		// refreshContent picks the right block.
		if (!isSubtask()) {
			subContentRoot.setVisibility(View.GONE);
			contentRoot.setVisibility(View.VISIBLE);
		} else {
			subContentRoot.setVisibility(View.VISIBLE);
			contentRoot.setVisibility(View.GONE);
		}

		mainListView.addHeaderView(headerView);
	}

	/**
	 * Gives every owner without a time entry a "0" entry. The list is created only when the first
	 * entry is needed.
	 */
	private void fillOwnerTimes() {
		if (task.getOwners() != null) {
			for (GroupUser owner : task.getOwners()) {
				if (!containsOwner(task.getTask_owner_times(), owner.getUser_id())) {
					if (task.getTask_owner_times() == null) {
						task.setTask_owner_times(new ArrayList<TaskOwnerTime>());
					}

					TaskOwnerTime taskOwnerTime = new TaskOwnerTime();
					taskOwnerTime.setTime("0");
					taskOwnerTime.setUser_id(owner.getUser_id());
					task.getTask_owner_times().add(taskOwnerTime);
				}
			}
		}
	}

	/**
	 * The add-people row shows while no task is loaded and for private tasks. For group tasks it
	 * shows only when the group grants the user a parent role.
	 */
	private void updateAddPeopleVisibility() {
		if (task == null) {
			addPeopleRoot.setVisibility(View.VISIBLE);
		} else if (task.getFrom_group_id().equals("")) {
			addPeopleRoot.setVisibility(View.VISIBLE);
		} else {
			GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(task.getFrom_group_id());
			if (groupInfo != null && groupInfo.getParentUserRole(currentUser.getId(), true) != null) {
				addPeopleRoot.setVisibility(View.VISIBLE);
			} else {
				addPeopleRoot.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The active tab gets a transparent background and dark text, the other one grey (0xFFF3F3F3).
	 * Add-people shows only on the spend-time tab.
	 */
	private void updateTabs() {
		if (isSpendTimeTab()) {
			infoBtn.setBackgroundColor(0xFFF3F3F3);
			spendTimeBtn.setBackgroundColor(Color.TRANSPARENT);
			spendTimeText.setTextColor(0xFF333333);
			infoNum.setTextColor(0xFF999999);
			updateAddPeopleVisibility();
		} else if (isDetailTab()) {
			spendTimeBtn.setBackgroundColor(0xFFF3F3F3);
			infoBtn.setBackgroundColor(Color.TRANSPARENT);
			spendTimeText.setTextColor(0xFF999999);
			infoNum.setTextColor(0xFF333333);
			addPeopleRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Footer indicator states: waiting shows the upload icon (used for offline tasks), loading
	 * shows the spinner, and hideLoading shows neither.
	 */
	public void showWaiting() {
		footLoading.setVisibility(View.INVISIBLE);
		uploadIcon.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		footLoading.setVisibility(View.VISIBLE);
		uploadIcon.setVisibility(View.INVISIBLE);
	}

	public void hideLoading() {
		footLoading.setVisibility(View.INVISIBLE);
		uploadIcon.setVisibility(View.INVISIBLE);
	}

	public void hideFootLoading() {
		footLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * The creator can always manage. For a cross-project task, only a project owner can. Otherwise
	 * the user must be a group admin (role "2"), taken from the group role or, failing that, the
	 * parent role, unless they own the task's project. Example: group role "1" and parent role "2"
	 * give manage rights.
	 */
	public boolean canManage() {
		boolean result = true;
		if (!currentUser.getId().equals(task.getUser_id())) {
			if (task.isCrossProject()) {
				if (!task.getProject().isOwner(currentUser.getId())) {
					result = false;
				}
			} else {
				String role = null;
				GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(task.getFrom_group_id());
				if (groupInfo != null) {
					role = groupInfo.getUserRole(currentUser.getId());
					// A missing or non-admin group role falls back to the parent-group role, so
					// admins of a parent group also manage tasks in child groups.
					if (role == null || !role.equals("2")) {
						role = groupInfo.getParentUserRole(currentUser.getId(), false);
					}
				}
				boolean isGroupAdmin = task != null && role != null && role.equals("2");
				if (!isProjectOwner()) {
					result = isGroupAdmin;
				}
			}
		}
		return result;
	}

	public boolean isOwner() {
		return task != null && task.findOwner(currentUser.getId()) != null;
	}

	public boolean isCreator() {
		return task != null && task.getUser_id().equals(currentUser.getId());
	}

	public boolean isFollower() {
		if (task != null && task.getFollowers() != null) {
			for (String uid : task.getFollowers()) {
				if (uid.equals(currentUser.getId())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Offline tasks are recognised only by the "offline" id prefix. replaceTaskId changes the id
	 * once the task is synced.
	 */
	public boolean isOffline() {
		return taskId.startsWith("offline");
	}

	/**
	 * Shows a toast and returns false for offline tasks, so callers can guard server actions with
	 * a single call.
	 */
	public boolean checkOnline() {
		boolean online;
		if (isOffline()) {
			CommonUtils.showToast("\u79bb\u7ebf\u4efb\u52a1\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c", 10);
			online = false;
		} else {
			online = true;
		}
		return online;
	}

	/**
	 * True for a task with no group that sits in a cross-department project ("true") owned by the
	 * user.
	 */
	private boolean isCrossDepProjectOwner() {
		boolean result = false;
		if (task.getFrom_group_id().equals("") && !task.getProject_id().equals("")) {
			ProjectItemContent project = ChatDataManager.getInstance().findProjectById(task.getProject_id());
			if (project != null && project.getIs_crossdep().equals("true") && project.isOwner(currentUser.getId())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True only for a group task whose project is cached and owned by the user.
	 */
	private boolean isProjectOwner() {
		boolean result = false;
		if (!task.getFrom_group_id().equals("") && !task.getProject_id().equals("")) {
			ProjectItemContent project = ChatDataManager.getInstance().findProjectById(task.getProject_id());
			if (project != null && project.isOwner(currentUser.getId())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Customer tasks open the customer owner picker (mode 2). Plain tasks open the group picker
	 * (mode 5), but only for the creator. Project owners open the customer-style picker (mode 5)
	 * limited to the project's job owners, preloaded with the current owner ids.
	 */
	private void editOwners() {
		if (!task.getCustomer_id().equals("")) {
			ArrayList<String> ownerIds = new ArrayList<String>();
			for (GroupUser owner : task.getOwners()) {
				ownerIds.add(owner.getUser_id());
			}
			ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, taskId, task.getIs_cycle(), 2, task.getCustomer_id(),
					ownerIds);
		} else if (!isCrossDepProjectOwner() && !isProjectOwner()) {
			if (task.getUser_id().equals(UserSession.getUserId())) {
				ActivityNavigator.startSelectGroupUser(activity, 5, task.getFrom_group_id(), taskId, task.getIs_cycle(),
						task.getVisible(), "", "", "", "", "", isCreator() ? "" : "", canManage() ? "" : "",
						task.getProject_id(), task.getOwners());
			} else {
				CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
			}
		} else {
			ProjectItemContent project = ChatDataManager.getInstance().findProjectById(task.getProject_id());
			ArrayList<String> ownerIds = new ArrayList<String>();
			if (task.getOwners() != null && !task.getOwners().isEmpty()) {
				for (GroupUser owner : task.getOwners()) {
					ownerIds.add(owner.getUser_id());
				}
			}
			ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, task.getId(), task.getIs_cycle(), 5,
					project.getJobOwners(), ownerIds);
		}
	}

	/**
	 * Binds the footer views and their click handlers. Tabs start on spend time, and
	 * attachmentHelper is created here, so refreshContent depends on this running first.
	 */
	private void addFooterView(ListView mainListView) {
		View footerView = layoutInflater.inflate(R.layout.foot_job_detail, null);

		footLoading = (LoadingView) footerView.findViewById(R.id.head_job_detail_wait_loading);
		uploadIcon = (ImageView) footerView.findViewById(R.id.head_job_detail_upload);
		filesRoot = (LinearLayout) footerView.findViewById(R.id.head_job_detail_files_root);
		hScrollView = (HorizontalScrollView) footerView.findViewById(R.id.head_job_detail_h_scrollview);
		hScrollView.setOnTouchListener(touchListener);

		projectBtn = (LinearLayout) footerView.findViewById(R.id.head_job_detail_project_btn);
		projectText = (TextView) footerView.findViewById(R.id.head_job_detail_project_text);
		projectImg = (ImageView) footerView.findViewById(R.id.head_job_detail_project_img);

		addPeopleRoot = (RelativeLayout) footerView.findViewById(R.id.head_job_add_people_root);
		addPeopleBtn = (TextView) footerView.findViewById(R.id.head_job_add_people_btn);
		addPeopleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkOnline()) {
					editOwners();
				}
			}
		});

		acceptBtn = (TextView) footerView.findViewById(R.id.head_job_accpet_btn);
		attachmentRoot = (LinearLayout) footerView.findViewById(R.id.head_job_detail_attachment);

		flagImg = (ImageView) footerView.findViewById(R.id.head_job_detail_flag_img);
		flagBtn = (LinearLayout) footerView.findViewById(R.id.head_job_detail_flag_btn);
		flagBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canManage() && checkOnline()) {
					showPriorityDialog();
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		repeatRoot = (LinearLayout) footerView.findViewById(R.id.head_job_detail_repeat_btn);
		repeatRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Subtasks cannot change their repeat setting. Top-level tasks need manage rights
				// and an online task.
				if (isSubtask()) {
					CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
				} else if (canManage() && checkOnline()) {
					editCycle();
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		repeatText = (TextView) footerView.findViewById(R.id.head_job_detail_repeat_text);
		repeatImg = (ImageView) footerView.findViewById(R.id.head_job_detail_repeat_img);

		flagText = (TextView) footerView.findViewById(R.id.head_job_detail_flag_text);
		spendTimeText = (TextView) footerView.findViewById(R.id.head_job_detail_spend_time_text);

		infoBtn = (RelativeLayout) footerView.findViewById(R.id.head_job_detail_info_btn);
		infoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching tabs only changes currentTab and redraws. Each tab's container is
				// built once and then only shown or hidden.
				if (!isDetailTab()) {
					currentTab = TAB_INFO;
					updateTabs();
					refreshTabContent();
				}
			}
		});
		infoNum = (TextView) footerView.findViewById(R.id.head_job_detail_info_num);

		spendTimeBtn = (RelativeLayout) footerView.findViewById(R.id.head_job_detail_spend_time_btn);
		spendTimeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSpendTimeTab()) {
					currentTab = TAB_SPEND_TIME;
					updateTabs();
					refreshTabContent();
				}
			}
		});

		// With no task loaded yet, this first updateTabs shows the add-people row and the
		// spend-time styling.
		currentTab = TAB_SPEND_TIME;
		updateTabs();

		subRoot = (LinearLayout) footerView.findViewById(R.id.head_job_sub_root);
		subBtn = (RelativeLayout) footerView.findViewById(R.id.head_job_sub_btn);
		picBtn = (LinearLayout) footerView.findViewById(R.id.head_job_detail_pic_btn);
		footBottomRoot = (RelativeLayout) footerView.findViewById(R.id.foot_job_bottom_root);

		attachmentHelper = new AttachmentListController(activity, true, hScrollView, attachmentRoot, filesRoot,
				presenter, new AttachmentListController.ActionListener() {

					// Deletions are allowed only online. String items are resource paths sent
					// through the resource route, and GroupFileContent items go through the
					// "files" route.
					@Override
					public void onDelete(Object item) {
						if (checkOnline()) {
							if (item instanceof String) {
								String path = (String) item;
								if (path.endsWith("")) {
									deleteAttachment("voice", path, (GroupFileContent) null);
								} else {
									deleteAttachment("", path, (GroupFileContent) null);
								}
							} else if (item instanceof GroupFileContent) {
								deleteAttachment("files", null, (GroupFileContent) item);
							}
						}
					}

					@Override
					public void onUploadResult(Object item, UploadFileResultContent result, String path) {
					}
				});

		mainListView.addFooterView(footerView);
	}

	private boolean isSpendTimeTab() {
		return currentTab == TAB_SPEND_TIME;
	}

	private boolean isDetailTab() {
		return currentTab == TAB_INFO;
	}

	/**
	 * Builds the chosen tab's container on first use, adds it to footBottomRoot, fills it, and
	 * hides the other tab's container. Nothing happens before the task loads.
	 */
	private void refreshTabContent() {
		if (task != null) {
			if (isSpendTimeTab()) {
				if (ownersList == null) {
					ownersList = new LinearLayout(activity);
					ownersList.setOrientation(LinearLayout.VERTICAL);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					footBottomRoot.addView(ownersList, params);
				}
				fillOwnerViews(ownersList);
				if (infoList != null) {
					infoList.setVisibility(View.GONE);
				}
				ownersList.setVisibility(View.VISIBLE);
			} else {
				if (infoList == null) {
					infoList = (LinearLayout) layoutInflater.inflate(R.layout.job_detail_info_listarray, null);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					footBottomRoot.addView(infoList, params);
				}
				fillInfoView((View) infoList);
				if (ownersList != null) {
					ownersList.setVisibility(View.GONE);
				}
				infoList.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps one row per owner plus one summary row above the follower row. Example: 3 owners need
	 * 4 rows. If the layout holds 2 rows plus the follower row, childCount becomes 2, two rows are
	 * inserted at index 0, and 4 rows are bound.
	 */
	public void fillOwnerViews(LinearLayout layout) {
		int index = 0;
		int rowCount = 1;
		int childCount = layout.getChildCount();
		if (task.getOwners() != null) {
			rowCount = 1 + task.getOwners().size();
		}
		// the follower row stays after the owner rows
		if (followerRoot != null) {
			// The follower row is left out of the count, and rows are added and removed only at
			// the start, so the follower row stays last.
			childCount--;
		}
		if (rowCount > childCount) {
			for (int i = 0; i < rowCount - childCount; i++) {
				layout.addView(layoutInflater.inflate(R.layout.job_detail_comment_listarray, null), 0);
			}
		} else if (rowCount < childCount) {
			layout.removeViews(0, childCount - rowCount);
		}
		int ownerRows = layout.getChildCount();
		if (followerRoot != null) {
			ownerRows--;
		}
		for (; index < ownerRows; index++) {
			bindOwnerView(layout.getChildAt(index), index);
		}
	}

	/**
	 * Row holders are kept in the view tag because rows are reused. The row at index owners.size()
	 * gets a null user and becomes the summary row with the task's overall progress and duration.
	 */
	private void bindOwnerView(View view, int index) {
		ViewHolder holder;
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.commentText = (TextView) view.findViewById(R.id.job_detail_comment_item_text);
			holder.commentRoot = (RelativeLayout) view.findViewById(R.id.job_detail_comment_root);
			holder.spendTimeRoot = (RelativeLayout) view.findViewById(R.id.job_detail_spend_time_root);
			holder.nameText = (TextView) view.findViewById(R.id.job_detail_spend_time_name);
			holder.progressText = (TextView) view.findViewById(R.id.job_detail_progress_text);
			holder.spendTimeText = (TextView) view.findViewById(R.id.job_detail_spend_time_text);
			holder.stateIcon = (ImageView) view.findViewById(R.id.job_detail_spend_state_icon);
			holder.spendTimeTextRoot = (RelativeLayout) view.findViewById(R.id.job_detail_spend_time_text_root);
			holder.progressRoot = (RelativeLayout) view.findViewById(R.id.job_detail_progress_root);
			holder.progressBorder = (RelativeLayout) view.findViewById(R.id.job_detail_progress_border);
			holder.spendTimeBorder = (RelativeLayout) view.findViewById(R.id.job_detail_spend_time_border);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.commentRoot.setVisibility(View.GONE);
		holder.spendTimeRoot.setVisibility(View.VISIBLE);

		GroupUser user = null;
		if (task.getOwners() != null && index < task.getOwners().size()) {
			user = task.getOwners().get(index);
		}
		final GroupUser owner = user;
		holder.spendTimeRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (owner != null) {
					showOwnerMenu(owner);
				}
			}
		});

		// Clickability and borders are reset on every bind. setOnClickListener turns clickability
		// back on only for the current user's own row.
		holder.spendTimeTextRoot.setClickable(false);
		holder.progressRoot.setClickable(false);
		holder.spendTimeBorder.setVisibility(View.GONE);
		holder.progressBorder.setVisibility(View.GONE);

		if (user == null) {
			holder.stateIcon.setVisibility(View.GONE);
			holder.nameText.setTextColor(0xFF333333);
			holder.nameText.setText("");
			holder.progressText.setText(task.getJobProgress() + "%");
			holder.progressText.setTextColor(0xFF333333);
			holder.spendTimeText.setText(task.getJobDuration() + "");
			holder.spendTimeText.setTextColor(0xFF333333);
		} else {
			// On the user's own row, the time opens a minutes picker and, while the entry is not
			// complete, the progress opens the percentage picker.
			if (currentUser != null && user.getUser_id().equals(currentUser.getId())) {
				holder.spendTimeTextRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new JobLastTimeDialog(activity, CommonUtils.parseIntOrDefault(owner.getDuration(), 0),
								new JobLastTimeDialog.OnDurationSelectedListener() {
									@Override
									public void onSelected(int minutes) {
										submitProgress("", "" + minutes, owner.getUser_id());
									}
								}).show();
					}
				});
				holder.spendTimeBorder.setVisibility(View.VISIBLE);

				if (!user.getStatu().equals("5-complete")) {
					holder.progressRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPercentDialog(owner.getUser_id());
						}
					});
					holder.progressBorder.setVisibility(View.VISIBLE);
				} else {
					holder.progressRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
				}
			}

			holder.spendTimeRoot.setEnabled(true);

			// The first name branch is taken when the owner still resolves as a group user, and
			// the other appends a suffix.
			if (ChatDataManager.getInstance().getGroupUser(user.getUser_id()) != null) {
				holder.nameText.setText(user.getNickname());
			} else {
				holder.nameText.setText(user.getNickname() + "");
			}

			// Minutes become hours rounded down to one decimal, with ".0" trimmed. Example: "95"
			// gives 1.583, which becomes "1.5". "120" gives "2.0", shown as "2". A value that does
			// not parse counts as 0.
			double hours = CommonUtils.parseDoubleOrDefault(user.getDuration(), 0.0) / 60.0;
			String formatted = new DecimalFormat("0.0").format(
					new BigDecimal(hours).setScale(1, BigDecimal.ROUND_DOWN).doubleValue());
			String shown = formatted.endsWith(".0") ? formatted.substring(0, formatted.length() - 2) : formatted;
			holder.spendTimeText.setText(shown + "");

			// A completed owner is drawn blue (0xFF3FA9F5) with 100% and a state icon.
			// "4-not_accept" is drawn grey. Anything else shows the stored progress percentage.
			if (user.getStatu().equals("5-complete")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.nameText.setTextColor(0xFF3FA9F5);
				holder.progressText.setTextColor(0xFF3FA9F5);
				holder.progressText.setText("100%");
				holder.spendTimeText.setTextColor(0xFF3FA9F5);
			} else if (user.getStatu().equals("4-not_accept")) {
				holder.stateIcon.setVisibility(View.GONE);
				holder.nameText.setTextColor(0xFF333333);
				holder.progressText.setText("");
				holder.progressText.setTextColor(0xFF999999);
				holder.spendTimeText.setTextColor(0xFF999999);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
				holder.nameText.setTextColor(0xFF333333);
				holder.progressText.setText(user.getProgress() + "%");
				holder.progressText.setTextColor(0xFF333333);
				holder.spendTimeText.setTextColor(0xFF333333);
			}
		}
	}

	/**
	 * The info block is one inflated layout whose holder is cached in its tag. Each call rebinds
	 * all seven sections from the current task.
	 */
	public void fillInfoView(View view) {
		ViewHolder holder;
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.baseText = (TextView) view.findViewById(R.id.job_detail_info_base);
			holder.endText = (TextView) view.findViewById(R.id.job_detail_info_end_text);
			holder.remindText = (TextView) view.findViewById(R.id.job_detail_info_remind_text);
			holder.circleText = (TextView) view.findViewById(R.id.job_detail_info_circle_text);
			holder.importantText = (TextView) view.findViewById(R.id.job_detail_info_important_text);
			holder.groupText = (TextView) view.findViewById(R.id.job_detail_info_group_text);
			holder.groupTitle = (TextView) view.findViewById(R.id.job_detail_info_group_title);
			holder.projectText = (TextView) view.findViewById(R.id.job_detail_info_project_text);
			holder.onlyOwnerSwitch = (ImageView) view.findViewById(R.id.job_detail_info_only_owner_enable);
			holder.advanceTaskText = (TextView) view.findViewById(R.id.job_detail_info_advance_task_text);
			holder.baseRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_base_root);
			holder.endRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_end_root);
			holder.remindRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_remind_root);
			holder.circleRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_circle_root);
			holder.importantRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_important_root);
			holder.groupRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_group_root);
			holder.projectRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_project_root);
			holder.seeRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_see_root);
			holder.advanceTaskRoot = (RelativeLayout) view.findViewById(R.id.job_detail_info_advance_task_root);
			holder.advanceTaskLine = (LineView) view.findViewById(R.id.job_detail_info_advance_task_line);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		bindBaseInfo(holder);
		bindLevelInfo(holder);
		bindDateInfo(holder);
		bindCycleInfo(holder);
		bindGroupInfo(holder);
		bindVisibleInfo(holder);
		bindAdvanceInfo(holder);
	}

	private void bindDateInfo(ViewHolder holder) {
		holder.remindRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only owners may change reminders, and only while the task is online.
				if (isOwner() && checkOnline()) {
					showReminderPicker();
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		holder.endRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canManage() && checkOnline()) {
					ActivityNavigator.startSettingJobTime(activity, task.getId(), task.getEnd_date(),
							task.getStart_date(), task.getSchedule_duration(), task.getNotice_set(),
							task.getIs_cycle(), canManage(), isOwner(), task.isHaveUnfinishAdvanceTask());
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		if (isOwner()) {
			if (task.getNotice_set() != null && !task.getNotice_set().isEmpty()) {
				// A single "0" entry and a single real reminder use different texts. Several
				// entries show a count, so two reminders show 2 in the text.
				if (task.getNotice_set().size() == 1) {
					if (task.getNotice_set().get(0).equals("0")) {
						holder.remindText.setText("");
					} else {
						holder.remindText.setText(CommonUtils.formatReminderText(task.getNotice_set()));
					}
				} else {
					holder.remindText.setText("" + task.getNotice_set().size() + "");
				}
			} else {
				holder.remindText.setText("");
			}
		} else {
			holder.remindText.setText("");
		}

		// && binds tighter than ||, so this reads: the task has prerequisites, or both dates are
		// empty. After that come end-only, start-only and both-date texts.
		if (task.getPrev_tasks_info() != null && !task.getPrev_tasks_info().isEmpty()
				|| task.getEnd_date().equals("") && task.getStart_date().equals("")) {
			holder.endText.setText("");
		} else if (!task.getEnd_date().equals("") && task.getStart_date().equals("")) {
			holder.endText.setText(CommonUtils.toShortDateTimeFromMinute(task.getEnd_date()) + "");
		} else if (task.getEnd_date().equals("") && !task.getStart_date().equals("")) {
			holder.endText.setText(CommonUtils.toShortDateTimeFromMinute(task.getStart_date()) + "");
		} else if (!task.getEnd_date().equals("") && !task.getStart_date().equals("")) {
			holder.endText.setText(CommonUtils.toShortDateTimeFromMinute(task.getStart_date()) + ""
					+ CommonUtils.toShortDateTimeFromMinute(task.getEnd_date()));
		}
	}

	private void bindCycleInfo(ViewHolder holder) {
		if (task.getIs_cycle().equals("1")) {
			if (task.getCycle_type().equals("every_day")) {
				holder.circleText.setText("");
			} else if (task.getCycle_type().equals("every_workday")) {
				holder.circleText.setText("");
			} else if (task.getCycle_type().equals("")) {
				holder.circleText.setText("");
			} else if (task.getCycle_type().equals("every_month")) {
				holder.circleText.setText("");
			} else if (task.getCycle_type().equals("every_year")) {
				holder.circleText.setText("");
			}
		} else {
			holder.circleText.setText("");
		}

		// Same rule as the repeat row in the footer: subtasks are refused, and top-level tasks
		// need manage rights and an online task.
		holder.circleRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSubtask()) {
					CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
				} else if (canManage() && checkOnline()) {
					editCycle();
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});
	}

	private void bindVisibleInfo(ViewHolder holder) {
		// Visibility applies only to group tasks and cross-project tasks, so private tasks hide
		// the row. "group_all" shows the switch as off and any other value as on.
		if (task.getFrom_group_id().equals("") && !task.isCrossProject()) {
			holder.seeRoot.setVisibility(View.GONE);
		} else {
			holder.seeRoot.setVisibility(View.VISIBLE);
			if (task.getVisible().equals("group_all")) {
				holder.onlyOwnerSwitch.setImageResource(R.drawable.android_button_disable);
			} else {
				holder.onlyOwnerSwitch.setImageResource(R.drawable.android_button_enable);
			}

			holder.seeRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSubtask()) {
						CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
					} else {
						String visible;
						if (task.getVisible().equals("group_all")) {
							visible = "";
						} else {
							visible = "";
						}

						if (canManage() && checkOnline()) {
							// For a repeating task the scope index goes to VisibleTask, and a
							// non-repeating task sends an empty method.
							if (task.getIs_cycle().equals("1")) {
								final String newVisible = visible;
								TaskEditChoiceDialog.create2(activity, false, false,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												new VisibleTask(newVisible, "" + which)
														.executeOnExecutor(BaseRequest.executor);
											}
										}).show3();
							} else {
								new VisibleTask(visible, "").executeOnExecutor(BaseRequest.executor);
							}
						} else {
							CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
						}
					}
				}
			});
		}
	}

	private void bindLevelInfo(ViewHolder holder) {
		holder.importantRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canManage() && checkOnline()) {
					showPriorityDialog();
				} else {
					CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
				}
			}
		});

		if (task.getLevel().equals("3-very_important")) {
			holder.importantText.setText("");
		} else if (task.getLevel().equals("2-important")) {
			holder.importantText.setText("");
		} else {
			holder.importantText.setText("");
		}
	}

	private void bindGroupInfo(ViewHolder holder) {
		// Customer tasks show the customer name, hide the project row, and open the customer route
		// on tap. Other tasks show group and project rows.
		if (!task.getCustomer_id().equals("")) {
			CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(
					task.getCustomer_id());
			if (customerItemContent != null) {
				holder.groupText.setText(customerItemContent.getName());
			} else {
				holder.groupText.setText("");
			}
			holder.groupTitle.setText("");
			holder.projectRoot.setVisibility(View.GONE);
			holder.groupRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("customer/detail/" + task.getCustomer_id());
				}
			});
		} else {
			holder.groupTitle.setText("");
			holder.projectRoot.setVisibility(View.VISIBLE);

			if (task.isCrossProject()) {
				holder.groupText.setText("");
			} else if (task.getFrom_group_id().equals("")) {
				holder.groupText.setText("");
			} else {
				GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(task.getFrom_group_id());
				if (groupInfo == null) {
					holder.groupText.setText("");
				} else {
					holder.groupText.setText(groupInfo.getGroup_name());
				}
			}

			if (task.getProject_id().equals("")) {
				holder.projectText.setText("\u4e0d\u5c5e\u4e8e\u4efb\u4f55\u9879\u76ee");
			} else {
				ProjectItemContent project = ChatDataManager.getInstance().findProjectById(task.getProject_id());
				if (project != null) {
					holder.projectText.setText(project.getTitle());
				} else {
					holder.projectText.setText(task.getProject_title());
				}
			}

			holder.groupRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSubtask()) {
						CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
					} else if (isCreator() && checkOnline()) {
						ActivityNavigator.startChooseOrganization(activity, 8, task.getFrom_group_id(), task.getId(),
								task.getIs_cycle(), task.getVisible(), "", "", "", "", "", "", "",
								task.getProject_id(), ownerList());
					} else {
						CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
					}
				}
			});

			holder.projectRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSubtask()) {
						CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
					} else if (canManage() && checkOnline()) {
						ArrayList<GroupUser> owners = task.getOwners();
						boolean crossProject = task.isCrossProject();
						ActivityNavigator.startChooseProject(activity, taskId, task.getFrom_group_id(),
								task.getProject_id(), task.getIs_cycle(), crossProject, owners);
					} else {
						CommonUtils.showToast("\u4f60\u6ca1\u6709\u6743\u9650\u4fee\u6539", 10);
					}
				}
			});
		}
	}

	private void bindBaseInfo(ViewHolder holder) {
		String createdDate = "";
		holder.baseRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The created time is parsed as "yyyy-MM-dd HH:mm" only to print the date part. If parsing
		// fails, the date part keeps its initial value.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date date = format.parse(task.getCreated());
			new GregorianCalendar();
			createdDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The creator text suffix depends on whether the task's creator still resolves as a group
		// user.
		String baseText = task.getFrom_group_name().equals("")
				? ChatDataManager.getInstance().getGroupUser(task.getUser_id()) != null
						? task.getNickname() + "" + createdDate
						: task.getNickname() + "(\u5df2\u79bb\u804c) \u521b\u5efa\u4e8e" + createdDate
				: ChatDataManager.getInstance().getGroupUser(task.getUser_id()) != null
						? task.getNickname() + "" + createdDate
						: task.getNickname() + "(\u5df2\u79bb\u804c) \u521b\u5efa\u4e8e" + createdDate;
		holder.baseText.setText(baseText);
	}

	private void bindAdvanceInfo(ViewHolder holder) {
		// The prerequisite row and its divider show only when the task has prerequisite info, with
		// the count as text. Tapping opens the task's link view.
		if (task.getPrev_tasks_info().isEmpty()) {
			setAdvanceVisible(false, holder);
		} else {
			setAdvanceVisible(true, holder);
			holder.advanceTaskText.setText("" + task.getPrev_tasks_info().size());
			holder.advanceTaskRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openLink(task.getId());
				}
			});
		}
	}

	private void setAdvanceVisible(boolean visible, ViewHolder holder) {
		if (visible) {
			holder.advanceTaskRoot.setVisibility(View.VISIBLE);
			holder.advanceTaskLine.setVisibility(View.VISIBLE);
		} else {
			holder.advanceTaskRoot.setVisibility(View.GONE);
			holder.advanceTaskLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the task locally. Every successful edit in this class calls it, usually right after
	 * activity.onJobSaved.
	 */
	private void saveTask() {
		TaskSyncTask.cacheTask(task);
	}

	/**
	 * Returns the minutes of the first time entry for this owner, parsed with 0 as default. Owners
	 * without an entry, or a task without times, give 0.
	 */
	private int getOwnerTime(GroupUser owner) {
		int time = 0;
		if (task != null && task.getTask_owner_times() != null) {
			for (int i = 0; i < task.getTask_owner_times().size(); i++) {
				if (task.getTask_owner_times().get(i).getUser_id().equals(owner.getUser_id())) {
					return CommonUtils.parseIntOrDefault(task.getTask_owner_times().get(i).getTime(), 0);
				}
			}
			return time;
		}
		return time;
	}

	/**
	 * Sums getOwnerTime over current owners. Entries for users who are no longer owners are
	 * ignored, so times 30 and 45 for two owners give 75.
	 */
	private int getTotalOwnerTime() {
		int total = 0;
		if (task != null && task.getOwners() != null) {
			total = 0;
			for (GroupUser owner : task.getOwners()) {
				total = getOwnerTime(owner) + total;
			}
		}
		return total;
	}

	/**
	 * The name, plus the group in parentheses, is drawn at 14dp in dark grey, and the extra text
	 * after two spaces at 12dp in light grey. Example: name "abc", group "de", extra "f" give
	 * "abc(de)  f", with length 7 splitting the spans at [0,7) and [7,10).
	 */
	private Spannable buildNameSpan(String name, String groupName, String extra) {
		if (!groupName.equals("")) {
			name = name + "(" + groupName + ")";
		}
		int length = name.length();
		if (!extra.equals("")) {
			name = name + "  " + extra;
		}
		Spannable spannable = new SpannableString(name);
		spannable.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(14.0F)), 0, length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(12.0F)), length, name.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(0xFF333333), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(0xFFBBBBBB), length, name.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	public void showOwnerMenu(final GroupUser owner) {
		GroupUser me = task.findOwner(currentUser.getId());
		ArrayList<String> optionArray = new ArrayList<String>();
		if (!owner.getUser_id().equals(JobDetaiActivity.currentUser.getId())) {
			optionArray.add("");
		}

		final GroupUser member = ChatDataManager.getInstance().getGroupUser(owner.getUser_id());
		if (member != null && member.getPhoneno() != null && !member.getPhoneno().equals("")) {
			optionArray.add("" + member.getPhoneno());
		}

		// The status action is offered only to owners and to the creator: undo completion for a
		// completed entry, removal otherwise.
		if (me != null || isCreator()) {
			if (owner.getStatu().equals("5-complete")) {
				optionArray.add("\u672a\u5b8c\u6210\u6b64\u4efb\u52a1");
			} else {
				optionArray.add("\u4ece\u8d23\u4efb\u4eba\u4e2d\u79fb\u9664");
			}
		}

		optionArray.add("");

		final CharSequence[] items = optionArray.toArray(new CharSequence[optionArray.size()]);
		DialogUtils2.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped item is matched by its text, so each option text must be unique in
				// the list.
				dialog.dismiss();
				CharSequence item = items[which];
				String itemText = item.toString();
				if (item.equals("")) {
					if (!owner.getUser_id().equals(currentUser.getId())) {
						ActivityNavigator.startUserChat((Activity) activity, owner.getUser_id(), owner.getNickname(),
								owner.getAvatar(), (GroupFileContent) null, "");
					}
				} else if (item.equals("\u672a\u5b8c\u6210\u6b64\u4efb\u52a1")) {
					if (checkOnline()) {
						// Sets this owner's status to "6-not_complete" on the server. The buttons
						// are redrawn only when the entry is the user's own.
						new AsyncSubmitTask(activity, "6-not_complete", owner, "", taskId, "",
								new AsyncSubmitTask.SubmitCallback() {

									@Override
									public void onResult(GroupUser user, boolean isSucceeded) {
										if (isSucceeded) {
											updateDates();
											if (user == myOwner) {
												updateProjectControls();
											}
											if (isSubtask()) {
												refreshContent();
											}
											activity.onJobSaved(task);
											saveTask();
											refreshOwnerCount();
										}
									}

									@Override
									public void onStart() {
									}
								}).executeOnExecutor(BaseRequest.executor);
					}
				} else if (item.equals("\u4ece\u8d23\u4efb\u4eba\u4e2d\u79fb\u9664")) {
					if (checkOnline()) {
						// Removal runs through AsyncConfirmTask. If the removed entry is the
						// user's own, myOwner is cleared so the accept button comes back and the
						// subtask finish button is disabled.
						new AsyncConfirmTask(activity, owner, taskId, task.getIs_cycle(),
								new AsyncConfirmTask.ResultCallback() {

									@Override
									public void onResult(GroupUser user, boolean isSucceeded) {
										if (isSucceeded) {
											task.getOwners().remove(user);
											updateDates();
											if (user == myOwner) {
												myOwner = null;
												updateProjectControls();
												refreshContent();
											}
											activity.onJobSaved(task);
											saveTask();
											refreshOwnerCount();
										}
									}
								}).start();
					}
				} else if (itemText.contains("")) {
					// The phone call starts only when CommonUtils.checkCallPermission allows it.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + member.getPhoneno()));
					if (CommonUtils.checkCallPermission(activity))
						startActivity(intent);
				}
			}
		}).create().show();
	}

	public void launchCamera() {
		// The photo path is a timestamp under the image folder. Request 15 later turns it into an
		// upload image in onActivityResult.
		cameraPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
		startActivityForResult(intent, 15);
	}

	/**
	 * The selector result comes back as request 17 with a "key_photos" list.
	 */
	public void openAlbum() {
		ActivityNavigator.startPhotoSelector(activity, false, 17);
	}

	public void showMainMenu(CharSequence option) {
		if (option.equals("")) {
			ArrayList<String> optionArray = new ArrayList<String>();
			optionArray.add("");
			optionArray.add("");
			optionArray.add("");
			optionArray.add("");

			final CharSequence[] items = optionArray.toArray(new CharSequence[optionArray.size()]);
			DialogUtils2.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CharSequence item = items[which];
					if (item.equals("")) {
						launchCamera();
					} else if (item.equals("")) {
						openAlbum();
					} else if (item.equals("")) {
						ActivityNavigator.startFileChooser(activity);
					}
				}
			}).setTitle("").create().show();
		} else if (option.equals("")) {
			if (isSubtask()) {
				CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
			} else {
				ArrayList<GroupUser> owners = task.getOwners();
				boolean crossProject = task.isCrossProject();
				ActivityNavigator.startChooseProject(activity, taskId, task.getFrom_group_id(), task.getProject_id(),
						task.getIs_cycle(), crossProject, owners);
			}
		} else if (option.equals("")) {
			ActivityNavigator.startJobEdit(activity, taskId, task.getContent(), task.getIs_cycle(),
					task.getResource(), task.getResource_length(), task.getFrom_group_id(),
					task.getP2p_another_uid(), task.getContent_rich(), true);
		} else if (option.equals("")) {
			editCycle();
		} else if (option.equals("\u8bbe\u5b9a\u91cd\u8981\u7a0b\u5ea6")) {
			showPriorityDialog();
		} else if (option.equals("")) {
			if (isSubtask()) {
				CommonUtils.showToast("\u5b50\u4efb\u52a1\u4e0d\u80fd\u4fee\u6539", 10);
			} else {
				ActivityNavigator.startChooseOrganization(activity, 8, task.getFrom_group_id(), task.getId(),
						task.getIs_cycle(), task.getVisible(), "", "", "", "", "", "", "", task.getProject_id(),
						ownerList());
			}
		} else if (!option.equals("")) {
			if (option.equals("")) {
				if (CommonUtils.checkProfessionalAccess((Activity) activity, "")) {
					ActivityNavigator.startCreateTask(activity, task, true, true);
				}
			} else if (option.equals("")) {
				setFollow(false);
			} else if (option.equals("")) {
				setFollow(true);
			}
		}
	}

	/**
	 * Following or unfollowing needs an online task. Repeating tasks ask for the scope first and
	 * pass its index to FollowTask, and others send an empty method.
	 */
	private void setFollow(final boolean follow) {
		if (checkOnline()) {
			if (task.getIs_cycle().equals("1")) {
				TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new FollowTask(follow, "" + which).executeOnExecutor(BaseRequest.executor);
					}
				}).show3();
			} else {
				new FollowTask(follow, "").executeOnExecutor(BaseRequest.executor);
			}
		}
	}

	public void showPriorityDialog() {
		if (task != null) {
			// The dialog's starting row follows the level: "3-very_important" is 0, "2-important"
			// is 1, anything else 2. A choice of 3 changes nothing.
			int mode = 2;
			if (task.getLevel().equals("3-very_important")) {
				mode = 0;
			} else if (task.getLevel().equals("2-important")) {
				mode = 1;
			}

			new FlagSelectDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which != 3) {
						String level = "";
						if (which == 0) {
							level = "";
						} else if (which == 1) {
							level = "";
						}

						// For a repeating task the scope index goes to LevelTask as the method,
						// and others send an empty method.
						if (task.getIs_cycle().equals("1")) {
							final String newLevel = level;
							TaskEditChoiceDialog.create2(activity, false, false,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface childDialog, int whichChild) {
											new LevelTask(newLevel, "" + whichChild)
													.executeOnExecutor(BaseRequest.executor);
										}
									}).show3();
						} else {
							new LevelTask(level, "").executeOnExecutor(BaseRequest.executor);
						}
					}
				}
			}).showWithLevel(mode);
		}
	}

	/**
	 * True when any time entry belongs to userId. A null list counts as not found.
	 */
	private boolean containsOwner(ArrayList<TaskOwnerTime> ownerTimes, String userId) {
		if (ownerTimes != null) {
			for (TaskOwnerTime taskOwnerTime : ownerTimes) {
				if (taskOwnerTime.getUser_id().equals(userId)) {
					return true;
				}
			}

			return false;
		}

		return false;
	}

	/**
	 * Sends subtask ids as a JSON array in the current list order, for example ["a","b"], or "[]"
	 * when there are none.
	 */
	private String subtaskIdsJson() {
		ArrayList<String> subtaskIds = new ArrayList<String>();
		if (task.getSubtasks() != null) {
			for (JobDetailContent jdc : task.getSubtasks()) {
				subtaskIds.add(jdc.getId());
			}
		}

		return JSON.toJSONString(subtaskIds);
	}

	/**
	 * Open overlays take every result first: the chat panel, then the form view. After that,
	 * branches are tried in order. Result codes 2 and 4 match any request code, so they must stay
	 * ahead of the request-specific branches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (chatPanel != null) {
			chatPanel.onActivityResult(requestCode, resultCode, data);
		} else if (treeView != null) {
			treeView.handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode == 2) {
			// Result 2 carries the new start and end dates, reminders and scheduled duration from
			// the time editor. end_minutes is recomputed from the new end date.
			String endDate = data.getStringExtra("INTENT_JOB_END_TIME_KEY");
			task.setEnd_date(endDate);
			String startDate = data.getStringExtra("INTENT_JOB_START_TIME_KEY");
			task.setStart_date(startDate);
			int minutes = CommonUtils.minutesUntil(endDate);
			task.setEnd_minutes("" + minutes);
			ArrayList<String> noticeSet = data.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");
			task.setNotice_set(noticeSet);
			task.setSchedule_duration(data.getStringExtra("INTENT_JOB_LAST_TIME_KEY"));
			updateDates();
			refreshInfoList();
			activity.onJobSaved(task);
			saveTask();
		} else if (requestCode == 36 && resultCode == 3) {
			ArrayList<GroupUser> owners = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
			if (owners != null) {
				// Returned owners keep their earlier status. New owners start as "4-not_accept",
				// except the current user, who is set to "3-accept". The user's entry is then
				// moved to index 0.
				for (GroupUser owner : owners) {
					GroupUser oldOwner = task.findOwner(owner.getUser_id());
					if (oldOwner != null) {
						owner.setStatu(oldOwner.getStatu());
					} else {
						owner.setStatu("4-not_accept");
					}

					if (owner.getUser_id().equals(currentUser.getId()) && owner.getStatu().equals("4-not_accept")) {
						owner.setStatu("3-accept");
					}
				}

				task.setOwners(owners);
				myOwner = task.findOwner(currentUser.getId());
				if (myOwner != null) {
					task.getOwners().remove(myOwner);
					task.getOwners().add(0, myOwner);
				}
				refreshOwnerCount();
			}

			// A changed visibility is stored only when it differs from the task's current value.
			String visible = data.getStringExtra("INTENT_JOB_VISIBLE_KEY");
			if (visible != null && !visible.equals(task.getVisible())) {
				task.setVisible(visible);
				refreshOwnerCount();
			}
			activity.onJobSaved(task);
			saveTask();
		} else if (requestCode == 36 && resultCode == 48) {
			ArrayList<GroupUser> followers = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			if (followers != null) {
				// The picker returns full user objects, but the task stores only their ids.
				ArrayList<String> followerIds = new ArrayList<String>();
				for (GroupUser follower : followers) {
					followerIds.add(follower.getUser_id());
				}
				task.setFollowers(followerIds);
				refreshFollowers();
				activity.onJobSaved(task);
				saveTask();
			}
		} else if (resultCode == 4) {
			String content = data.getStringExtra("INTENT_JOB_CONTENT_KEY");
			String richContent = data.getStringExtra("INTENT_JOB_RICH_CONTENT_KEY");
			ArrayList<String> resources = data.getStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY");
			ArrayList<String> resourceLengths = data.getStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY");
			task.setResource(resources);
			task.setResource_length(resourceLengths);
			task.setContent(content);
			task.setContent_rich(richContent);
			Calendar calendar = Calendar.getInstance();
			// Result 4 is an edit of the content. The modified time is set locally to now in
			// "yyyy-MM-dd HH:mm" form.
			String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
			task.setModified(modified);
			refreshContent();
			activity.onJobSaved(task);
			saveTask();
		} else if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
			// A camera result is uploaded only when a temp upload image path could be made.
			String path = CommonUtils.createTempUploadImage(cameraPath);
			if (path != null && !path.equals("")) {
				FileItemContent fileItem = new FileItemContent();
				fileItem.setFile_path(path);
				fileItem.setType("1");
				ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
				fileItems.add(fileItem);
				uploadFiles(fileItems);
			}
		} else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
			List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
			ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
			// Each selected photo becomes an image upload item of type "1", and all of them go up
			// as one batch.
			for (String photo : photos) {
				FileItemContent fileItem = new FileItemContent();
				fileItem.setFile_path(photo);
				fileItem.setType("1");
				fileItems.add(fileItem);
			}
			uploadFiles(fileItems);
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {
				// Files chosen from the file picker are uploaded as images (type "1") when they
				// are image files, and otherwise as files (type "3") with their name.
				if (CommonUtils.isImageFile(filePath)) {
					FileItemContent fileItem = new FileItemContent();
					fileItem.setFile_path(filePath);
					fileItem.setType("1");
					ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
					fileItems.add(fileItem);
					uploadFiles(fileItems);
				} else {
					FileItemContent fileItem = new FileItemContent();
					fileItem.setFile_path(filePath);
					fileItem.setType("3");
					fileItem.setFile_name(fileName);
					ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
					fileItems.add(fileItem);
					uploadFiles(fileItems);
				}
			}
		} else if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
			// Group and project are compared and changed separately, so one result can move the
			// task to a new group and a new project.
			String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			if (groupId != null && !groupId.equals(task.getFrom_group_id())) {
				changeGroup(groupId);
				refreshProject();
				refreshOwnerCount();
			}

			String projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
			if (projectId != null && !projectId.equals(task.getProject_id())) {
				changeProject(projectId);
				refreshProject();
				refreshOwnerCount();
			}
			activity.onJobSaved(task);
			saveTask();
		} else if (requestCode == 44 && resultCode == Activity.RESULT_OK) {
			changeProject(data.getStringExtra("INTENT_PROJECT_ID_KEY"));
			activity.onJobSaved(task);
			saveTask();
		} else if (requestCode == 49 && resultCode == Activity.RESULT_OK) {
			// Request 49 appends the new subtask. If the user asked to go on creating, the
			// creation screen opens again.
			JobDetailContent created = (JobDetailContent) data.getSerializableExtra("INTENT_JOB_JSON_KEY");
			if (created != null) {
				if (task.getSubtasks() == null) {
					task.setSubtasks(new ArrayList<JobDetailContent>());
				}
				task.getSubtasks().add(created);
				updateSubtaskList();
				activity.onJobSaved(task);
				saveTask();
			}

			if (data.getBooleanExtra("INTENT_CONTINUE_CREATE_SUBTASK_KEY", false)) {
				createSubtask();
			}
		} else if (requestCode == 50 && (resultCode == 5 || resultCode == 51)) {
			// Request 50 means the task changed elsewhere: the load is restarted. Result 51 also
			// refreshes the pager, and other codes report a save with no task.
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new LoadTask();
			loadTask.executeOnExecutor(BaseRequest.executor);

			if (resultCode == 51) {
				activity.refreshPager();
			} else {
				activity.onJobSaved((JobDetailContent) null);
			}
		} else if (requestCode == 75 && resultCode == Activity.RESULT_OK) {
			task.setCycle_type(data.getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY"));
			task.setCycle_end(data.getStringExtra("INTENT_JOB_CYCLE_END_KEY"));
			// An empty cycle type makes the task non-repeating, and any other value makes is_cycle
			// "1".
			if (task.getCycle_type().equals("")) {
				task.setIs_cycle("");
			} else {
				task.setIs_cycle("1");
			}
			activity.onJobSaved(task);
			saveTask();
			refreshRepeat();
			refreshInfoList();
		}
	}

	/**
	 * The new subtask takes its group, chat partner, project, visibility, dates, owners, customer
	 * and duration from this task, and is never repeating. The activity gets both the parent and
	 * the draft.
	 */
	private void createSubtask() {
		JobDetailContent subtask = new JobDetailContent();
		subtask.setFrom_group_id(task.getFrom_group_id());
		subtask.setP2p_another_uid(task.getP2p_another_uid());
		subtask.setProject_id(task.getProject_id());
		subtask.setVisible(task.getVisible());
		subtask.setCycle_type("");
		subtask.setIs_cycle("");
		subtask.setStart_date(task.getStart_date());
		subtask.setEnd_date(task.getEnd_date());
		subtask.setOwners(task.getOwners());
		subtask.setCustomer_id(task.getCustomer_id());
		subtask.setSchedule_duration(task.getSchedule_duration());
		ActivityNavigator.startCreateSubTask(activity, task, subtask);
	}

	private void changeGroup(String groupId) {
		// A private task moved into a group becomes visible to the whole group ("group_all") by
		// default.
		if (task.getFrom_group_id().equals("")) {
			task.setVisible("group_all");
		}
		task.setFrom_group_id(groupId);
		GroupInfo groupInfo = ChatDataManager.getInstance().getGroupById(groupId);
		if (groupInfo == null) {
			task.setFrom_group_name("");
		} else {
			task.setFrom_group_name(groupInfo.getGroup_name());
		}
		refreshInfoList();
	}

	/**
	 * The project is cleared first and set again only when the id is non-empty and cached. The
	 * task then holds a separate project object with id, creator, title and uid lists.
	 */
	private void changeProject(String projectId) {
		task.setProject_id(projectId);
		task.setProject(null);
		if (!projectId.equals("")) {
			ProjectItemContent project = ChatDataManager.getInstance().findProjectById(projectId);
			if (project != null) {
				ProjectItemContent copy = new ProjectItemContent();
				copy.setId(project.getId());
				copy.setUser_id(project.getUser_id());
				copy.setTitle(project.getTitle());
				copy.setMember_uids(project.getMember_uids());
				copy.setOwner_uids(project.getOwner_uids());
				copy.setFollower_uids(project.getFollower_uids());
				task.setProject(copy);
			}
		}
		refreshProject();
		refreshInfoList();
	}

	private void uploadFiles(final ArrayList<FileItemContent> fileItems) {

		// Repeating tasks pass the chosen scope index. Non-repeating tasks send "0".
		if (task.getIs_cycle().equals("1")) {
			TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichChild) {
					uploadAndPost(fileItems, "" + whichChild);
				}
			}).show3();
		} else {
			uploadAndPost(fileItems, "0");
		}
	}

	/**
	 * Same scope rule as uploads: the chosen index for repeating tasks and "0" otherwise.
	 */
	private void deleteAttachment(final String type, final String path, final GroupFileContent groupFile) {

		if (task.getIs_cycle().equals("1")) {
			TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichChild) {
					new FileDeleteTask(type, path, groupFile, "" + whichChild).executeOnExecutor(BaseRequest.executor);
				}
			}).show3();
		} else {
			new FileDeleteTask(type, path, groupFile, "0").executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Pairs each resource with its stored length, using "0" when the length list is shorter, then
	 * appends origin with "0". Example: resources [a,b] with lengths ["5"] give
	 * (a,5),(b,0),(origin,0).
	 */
	public ArrayList<CreateAndModifyTask.FileContent> buildFileList(String origin) {
		ArrayList<CreateAndModifyTask.FileContent> files = new ArrayList<CreateAndModifyTask.FileContent>();

		if (task.getResource() != null) {
			for (int i = 0; i < task.getResource().size(); i++) {
				String fileSize = task.getResource_length() != null && i < task.getResource_length().size()
						? task.getResource_length().get(i) : "0";

				files.add(new CreateAndModifyTask.FileContent(task.getResource().get(i), fileSize));
			}
		}
		files.add(new CreateAndModifyTask.FileContent(origin, "0"));

		return files;
	}

	/**
	 * Runs in two phases. FileUploader sends the files, then FileUploadTask attaches the results
	 * to the task. The progress dialog opened here is closed either by the failure callback or by
	 * FileUploadTask.
	 */
	public void uploadAndPost(ArrayList<FileItemContent> fileItems, final String whichChild) {
		new FileUploader(fileItems, new FileUploader.UploadListener() {

			@Override
			public void onUploadStart() {
				progressDialog = DialogUtils.createTitledDialog(activity, "");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> uploadedFiles) {
				new FileUploadTask(uploadedFiles, whichChild).executeOnExecutor(BaseRequest.executor);
			}

			@Override
			public void onUploadFailed() {
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}

				CommonUtils.showToast("", 10);
			}
		}).start();
	}

	private void showReminderPicker() {

		new RemindDialog(activity, taskId, task.getIs_cycle(), task.getNotice_set(),
				new RemindDialog.OnRemindSelectedListener() {

					// Saves only when the choice changes the reminders. Several stored entries
					// always save. A single entry saves when it differs. With none stored,
					// anything except NO_REMIND saves.
					@Override
					public void onSelected(String duration) {
						if (task.getNotice_set() != null && !task.getNotice_set().isEmpty()) {
							if (task.getNotice_set().size() > 1
									|| !task.getNotice_set().get(0).equals(duration)) {
								updateRemind(duration);
							}
						} else if (!duration.equals("NO_REMIND")) {
							updateRemind(duration);
						}
					}
				}).show();
	}

	private void updateRemind(String remind) {
		final ArrayList<String> noticeSet = new ArrayList<String>();
		// NO_REMIND becomes an empty reminder list, and any other choice a one-item list.
		if (!remind.equals("NO_REMIND")) {
			noticeSet.add(remind);
		}

		if (task.getIs_cycle() != null && task.getIs_cycle().equals("1")) {
			TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ProfileSaveTask(activity, taskId, null, null, null, noticeSet, "" + which,
							new ProfileSaveTask.OnSaveListener() {

								@Override
								public void onSaveResult(boolean isSuccess, String start_date, String end_date,
										String schedule_duration, ArrayList<String> notice_set) {
									// The task takes the reminder list sent back by the server,
									// not the one sent.
									if (isSuccess) {
										task.setNotice_set(notice_set);
										refreshInfoList();
										activity.onJobSaved(task);
										saveTask();
									} else {
										CommonUtils.showToast("", 10);
									}
								}
							}).executeOnExecutor(BaseRequest.executor);
				}
			}).show3();
		} else {
			new ProfileSaveTask(activity, taskId, null, null, null, noticeSet, "",
					new ProfileSaveTask.OnSaveListener() {

						@Override
						public void onSaveResult(boolean isSuccess, String start_date, String end_date,
								String schedule_duration, ArrayList<String> notice_set) {
							if (isSuccess) {
								task.setNotice_set(notice_set);
								refreshInfoList();
								activity.onJobSaved(task);
								saveTask();
							} else {
								CommonUtils.showToast("", 10);
							}
						}
					}).executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Back closes the chat panel first, then the form view. It returns true only when one of them
	 * took the key.
	 */
	public boolean onKeyBack(int keyCode, KeyEvent event) {
		boolean result = true;
		if (chatPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			chatPanel.hide(true);
		} else if (treeView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			treeView.hide(true);
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public void onPanelHidden(boolean hidden) {
		// false means the panel is gone, so its reference is cleared and the badge is recounted.
		// true means hiding has started, and the content scales back from 0.95 to 1 over 300 ms.
		if (!hidden) {
			chatPanel = null;
			updateFeedCount();
		} else {
			ViewPropertyAnimator.animate(activity.getContentView()).setDuration(300L).scaleX(1.0F).scaleY(1.0F);
		}
	}

	@Override
	public void onPanelShown(boolean success) {
		if (success) {
			ViewPropertyAnimator.animate(activity.getContentView()).setDuration(300L).scaleX(0.95F).scaleY(0.95F);
		}
	}

	/**
	 * Choices run from 0% to 100% in steps of 10 (indexes 0 to 10), plus one trailing item. 100%
	 * starts completion. Indexes below 10 submit which*10, so index 3 sends "30". The trailing
	 * item sends nothing.
	 */
	private void showPercentDialog(final String userId) {

		if (this.percentDialog == null) {
			final ArrayList<String> choices = new ArrayList<String>();

			for (int i = 0; i <= 10; i++)
				choices.add(i * 10 + "%");

			choices.add("");

			final CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);
			percentDialog = DialogUtils2.createTitledDialog(activity, "")
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CharSequence item = items[which];

							if (!item.equals("")) {
								if (item.equals("100%")) {
									onCompleteClick();
								} else if (which < choices.size() - 2) {
									submitProgress("" + which * 10, "", userId);
								}
							}
						}
					}).create();
			percentDialog.show();
			percentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					percentDialog = null;
				}
			});
		}
	}

	/**
	 * Sends either a progress percentage or a duration, with the other left empty. An empty
	 * progress uses execute2 and a progress uses submit. On success only the matching owner's
	 * filled-in values are changed.
	 */
	private void submitProgress(final String progress, final String duration, final String userId) {

		ProgressCommentRequest request = new ProgressCommentRequest(taskId, progress, duration, userId);
		final ProgressDialog dialog = DialogUtils.createTitledDialog(activity, "");
		request.setListener(new RequestCallback() {

			@Override
			public void onStart() {
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			public void onComplete(BaseContent result) {
				dialog.cancel();

				if (CommonUtils.checkResponseSuccess(result, activity, false)) {
					for (GroupUser owner : task.getOwners()) {
						if (!owner.getUser_id().equals(userId)) {
							continue;
						}

						if (duration != null && !duration.equals("")) {
							owner.setDuration(duration);
						}

						if (progress != null && !progress.equals("")) {
							owner.setProgress(progress);
						}

						break;
					}

					if (isSubtask()) {
						refreshContent();
					}
					activity.onJobSaved(task);
					refreshOwnerCount();
					saveTask();
					return;
				}

				CommonUtils.showToast("", 10);
			}
		});

		if (progress.equals("")) {
			request.execute2();
		} else {
			request.submit();
		}
	}

	@Override
	public void onSubmit(String text, Object object) {
		completeTaskWith(text);
	}

	@Override
	public void onHide(boolean success) {
		if (!success) {
			treeView = null;
		}
	}

	@Override
	public void onShow(boolean success) {
	}

	/**
	 * Both patterns are case-insensitive. The first removes every tag except those starting with
	 * "img", and the second removes the img tags. Example: "<p>Hi<IMG src=x></p>" becomes "Hi<IMG
	 * src=x>" and then "Hi".
	 */
	public String stripTags(StringBuffer buffer) {
		String text = buffer.toString();

		String regEx = "<(?!img).*?>";
		Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		String nohtmlString = m.replaceAll(""); // 过滤html标签

		String regEx1 = "<(img).*?>";
		Pattern p1 = Pattern.compile(regEx1, Pattern.CASE_INSENSITIVE);
		Matcher m1 = p1.matcher(nohtmlString);
		String nohtmlString1 = m1.replaceAll(""); // 过滤img标签

		return nohtmlString1;
	}

	private void startTask(TextView view) {

		// A task not yet created on the server cannot be timed, so only a message dialog appears.
		if (task.getId().startsWith("offline")) {
			DialogUtils2.createTitledDialog(activity, "").setMessage("\u4efb\u52a1\u8fd8\u6ca1\u6709\u521b\u5efa")
					.setPositiveButton("", null).show();
		} else {
			// Starting goes through a location request. On success the record's start time is
			// shifted to the server time, stored as the running record, and the visible button
			// switches to stop.
			LocationTask locationTask = new LocationTask(task.getId(), CommonUtils.getJobDetailDisplayText(task));
			locationTask.setListener(new RequestCallback() {

				@Override
				public void onComplete(BaseContent result) {
					activity.dismissProgress();
					if (CommonUtils.checkResponseSuccess(result, activity, false)) {

						CommonUtils.showToast("", 10);

						WorkBoardMyNowContent workBoardMyNowContent = (WorkBoardMyNowContent) result;
						workBoardMyNowContent.getData().refreshStartTime(workBoardMyNowContent.getServer_time());
						ChatDataManager.getInstance().saveWorksInOneDay(workBoardMyNowContent.getData());

						if (!isSubtask()) {
							handleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.stopLabel);
						} else {
							subHandleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.stopLabel);
						}
					}
				}

				@Override
				public void onStart() {
				}

			});
			activity.showSubmitProgress();
			locationTask.requestLocation(activity);
		}
	}

	private void stopTask(TextView view) {

		// The record is read again because another page may have started or stopped the timer.
		// With no record, the button just returns to the start label.
		workingTask = ChatDataManager.getInstance().getWorksInOneDay();

		if (workingTask != null) {
			LookupRequest request = new LookupRequest(workingTask.getId());
			request.setListener(new RequestCallback() {

				@Override
				public void onComplete(BaseContent result) {
					activity.dismissProgress();
					if (CommonUtils.checkResponseSuccess(result, activity, false)) {

						workingTask = null;
						ChatDataManager.getInstance().saveWorksInOneDay((WorksInOneDayContent) null);
						CommonUtils.showToast("", 10);
						if (!isSubtask()) {
							handleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.startLabel);
						} else {
							subHandleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.startLabel);
						}
					}
				}

				@Override
				public void onStart() {
					activity.showSubmitProgress();
				}

			});
			request.execute2();
		} else if (!isSubtask()) {
			handleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.startLabel);
		} else {
			subHandleBtn.setStartBtnOrStopBtnText(JobHandleBtnView.startLabel);
		}
	}

	/**
	 * Asks for confirmation before marking the user's own entry not complete. The negative button
	 * only closes the dialog.
	 */
	private void showUncompleteDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity,
				"\u628a\u8be5\u4efb\u52a1\u6807\u8bb0\u4e3a\u672a\u5b8c\u6210");
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				markUncomplete(myOwner);
			}
		});

		builder.setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

	/**
	 * On success the dates and controls are redrawn, and the visible handle button gets the label
	 * passed to setCompleteBtn.
	 */
	private void markUncomplete(GroupUser owner) {
		if (checkOnline()) {
			new AsyncSubmitTask(activity, "6-not_complete", owner, "", taskId, "",
					new AsyncSubmitTask.SubmitCallback() {

						@Override
						public void onResult(GroupUser user, boolean isSucceeded) {
							if (isSucceeded) {
								updateDates();

								if (user == myOwner) {
									updateProjectControls();
								}

								activity.onJobSaved(task);
								saveTask();

								if (isSubtask()) {
									refreshContent();
								} else {
									refreshContent();
								}

								refreshOwnerCount();
								if (!isSubtask()) {
									handleBtn.setCompleteBtn("");
								} else {
									subHandleBtn.setCompleteBtn("");
								}
							}
						}

						@Override
						public void onStart() {
						}

					}).executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Fetches a member's info in the background with the user's id, token and company id. It is
	 * skipped when there is no signed-in user id.
	 */
	public class MemberInfoTask extends AsyncTask<Void, Void, Void> {
		private MemberInfoContent result;
		private String userId;

		public MemberInfoTask(String userId) {
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null && !"".equals(currentUser.getId())) {
				result = ServerApi.getMemberInfo(currentUser.getId(), currentUser.getToken(),
						currentUser.getCom_info().getId(), userId);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (CommonUtils.checkResponseSuccess(result, null, false) && result.getData() != null) {
				MemberDetailInfo info = result.getData();
				if (info.getPhoneno() != null && !info.getPhoneno().equals("")) {
				}
			}
		}
	}

	/**
	 * Removes one attachment on the server: group files by file id, resources by path. The scope
	 * string from deleteAttachment is passed as the method.
	 */
	public class FileDeleteTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog dialog;
		private String type;
		private String path;
		private String methods;
		private GroupFileContent groupFile;

		public FileDeleteTask(String type, String path, GroupFileContent groupFile, String repeatTaskMethod) {
			this.type = type;
			this.path = path;
			this.methods = repeatTaskMethod;
			this.groupFile = groupFile;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (type.equals("files")) {
				result = ServerApi.modifyTaskFile(currentUser.getId(), currentUser.getToken(), false, task.getId(),
						groupFile.getId(), methods);
			} else {
				result = ServerApi.modifyTaskResource(currentUser.getId(), currentUser.getToken(), false,
						task.getId(), path, "", methods);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				if (type.equals("files")) {
					task.getFiles().remove(groupFile);
				} else {
					// Resources and their lengths are parallel lists, so both lose the entry at
					// the same index.
					int index = task.getResource().indexOf(path);
					task.getResource().remove(index);
					task.getResource_length().remove(index);
				}
				activity.onJobSaved(task);
				refreshContent();
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
		}
	}

	/**
	 * Attaches files that FileUploader has already uploaded. The server request is chosen by the
	 * first item's type, while the local update handles every item by its own type.
	 */
	public class FileUploadTask extends AsyncTask<Void, Void, Void> {
		private String path;
		private BaseContent result;
		private String message = "";
		private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
		private String methods;

		FileUploadTask(ArrayList<FileItemContent> fileItems, String repeatTaskMethod) {
			this.methods = repeatTaskMethod;
			this.fileItems = fileItems;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				CommonUtils.showToast("", 10);
				// Type "3" items become GroupFileContent entries owned by the current user. Type
				// "1" items extend the resource and length lists in step.
				for (FileItemContent fileItem : fileItems) {
					if (fileItem.getType().equals("3")) {
						ArrayList<GroupFileContent> files = task.getFiles();
						if (files == null) {
							files = new ArrayList<GroupFileContent>();
						}
						GroupFileContent groupFile = new GroupFileContent();
						groupFile.setId(fileItem.getFile_id());
						groupFile.setTitle(fileItem.getFile_name());
						groupFile.setType("files");
						groupFile.setUser_id(currentUser.getId());
						groupFile.setAvatar(currentUser.getAvatar());
						groupFile.setFile_url(fileItem.getFile_url());
						files.add(groupFile);
						task.setFiles(files);
						continue;
					}

					if (fileItem.getType().equals("1")) {
						ArrayList<String> resources = task.getResource();
						ArrayList<String> resourceLengths = task.getResource_length();
						if (resources == null) {
							resources = new ArrayList<String>();
						}
						if (resourceLengths == null) {
							resourceLengths = new ArrayList<String>();
						}
						resources.add(fileItem.getFile_url());
						resourceLengths.add("" + fileItem.getSize());
						task.setResource(resources);
						task.setResource_length(resourceLengths);
					}
				}
				activity.onJobSaved(task);
				refreshContent();
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!fileItems.isEmpty()) {
				FileItemContent first = fileItems.get(0);
				// For type "3", only the first item's file id is sent in this request.
				if (first.getType().equals("3")) {
					result = ServerApi.modifyTaskFile(currentUser.getId(), currentUser.getToken(), true,
							task.getId(), first.getFile_id(), methods);
				} else if (first.getType().equals("1")) {
					// multiple images are sent as one request, joined with "|"
					String urls = first.getFile_url();
					// Images go as one request with urls and sizes joined by "|". Example: urls
					// u1,u2 with sizes 10,20 give "u1|u2" and "10|20".
					String sizes = "" + first.getSize();
					for (int i = 1; i < fileItems.size(); i++) {
						FileItemContent fileItem = fileItems.get(i);
						urls = urls + "|" + fileItem.getFile_url();
						sizes = sizes + "|" + fileItem.getSize();
					}
					result = ServerApi.modifyTaskResource(currentUser.getId(), currentUser.getToken(), true,
							task.getId(), urls, sizes, methods);
				}
			}
			return null;
		}
	}

	/**
	 * Follows or unfollows the task for the current user. On success the user's id is added to or
	 * removed from the follower ids, and the follower row is redrawn.
	 */
	public class FollowTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private boolean follow = true;
		private String methods;

		public FollowTask(boolean follow, String repeatTaskMethod) {
			this.follow = follow;
			this.methods = repeatTaskMethod;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.setTaskFollow(currentUser.getId(), currentUser.getToken(), task.getId(), follow,
					methods);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				if (follow) {
					if (task.getFollowers() == null) {
						task.setFollowers(new ArrayList<String>());
					}
					task.getFollowers().add(currentUser.getId());
				} else {
					task.getFollowers().remove(currentUser.getId());
				}
				refreshFollowers();
				activity.onJobSaved(task);
				saveTask();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Adds the current user as an owner on the server. On success a local entry is built with
	 * "3-accept" status and a single "0" reminder, placed first, and made myOwner, and the
	 * dependent sections are redrawn.
	 */
	public class JoinOwnerTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String methods;

		public JoinOwnerTask(String repeatTaskMethod) {
			this.methods = repeatTaskMethod;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.joinTaskOwner(currentUser.getId(), currentUser.getToken(), taskId,
						currentUser.getId(), methods);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				ArrayList<GroupUser> owners = task.getOwners();
				if (owners == null) {
					owners = new ArrayList<GroupUser>();
				}

				GroupUser me = new GroupUser();
				me.setUser_id(currentUser.getId());
				me.setAvatar(currentUser.getAvatar());
				me.setNickname(currentUser.getNickname());
				me.setGroup_nickname("");
				me.setStatu("3-accept");
				ArrayList<String> noticeSet = new ArrayList<String>();
				noticeSet.add("0");
				me.setNotice_set(noticeSet);
				owners.add(0, me);
				task.setOwners(owners);
				myOwner = me;

				updateProjectControls();
				updateDates();
				refreshOwnerCount();
				refreshContent();
				activity.onJobSaved(task);
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Sends the subtask order that swapItems produced. The local cache is updated only when the
	 * server accepts it.
	 */
	public class SubtaskSortTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result = null;
		private ProgressDialog dialog = null;

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.resortSubtasks(currentUser.getId(), currentUser.getToken(), task.getId(),
					subtaskIdsJson());
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				saveTask();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * The operation code picks the call: 0 adds a subtask, 1 and 2 set "2-complete" or "1-normal",
	 * 3 changes the content, 4 deletes. On success the same change is made locally to subJob,
	 * except for adds.
	 */
	public class SubtaskOperationTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String content = "";
		private String methods = "";
		private int operation = 0;
		private SubJobContent subJob;

		public SubtaskOperationTask(int operation, String content, String repeatTaskMethod, SubJobContent subJob) {
			this.operation = operation;
			this.methods = repeatTaskMethod;
			this.content = content;
			this.subJob = subJob;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				if (operation == 0) {
					result = ServerApi.addSubtask(currentUser.getId(), currentUser.getToken(), taskId, content,
							methods);
				} else if (operation == 1) {
					result = ServerApi.updateSubtask(currentUser.getId(), currentUser.getToken(), subJob.getId(),
							"statu", "2-complete", methods);
				} else if (operation == 2) {
					result = ServerApi.updateSubtask(currentUser.getId(), currentUser.getToken(), subJob.getId(),
							"statu", "1-normal", methods);
				} else if (operation == 3) {
					result = ServerApi.updateSubtask(currentUser.getId(), currentUser.getToken(), subJob.getId(),
							"content", content, methods);
				} else if (operation == 4) {
					result = ServerApi.deleteSubtask(currentUser.getId(), currentUser.getToken(), subJob.getId(),
							methods);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				if (operation != 0) {
					if (operation == 1) {
						subJob.setStatu("2-complete");
					} else if (operation == 2) {
						subJob.setStatu("1-normal");
					} else if (operation == 3) {
						subJob.setContent(content);
					} else if (operation == 4) {
						task.getSubtasks().remove(subJob);
					}
				}
				updateSubtaskList();
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Sends a new end date. On success the task stores it, recomputes end_minutes from it, and
	 * redraws the dates and the info block.
	 */
	public class EndDateTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String endDate = "";
		private String methods = "";

		public EndDateTask(String endDate, String repeatTaskMethod) {
			this.endDate = endDate;
			this.methods = repeatTaskMethod;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.updateEndDate(currentUser.getId(), currentUser.getToken(), taskId, endDate,
						methods);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				task.setEnd_date(endDate);
				int minutes = CommonUtils.minutesUntil(endDate);
				task.setEnd_minutes("" + minutes);
				updateDates();
				refreshInfoList();
				activity.onJobSaved(task);
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	public class CycleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String cycleType = "";

		/**
		 * The constructor stores the given cycle type. On success "no_cycle" turns the task
		 * non-repeating with an empty type, and any other type sets is_cycle to "1".
		 */
		public CycleTask(String cycleType) {
			if (cycleType.equals("")) {
				this.cycleType = "";
			} else {
				this.cycleType = cycleType;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.updateCycle(currentUser.getId(), currentUser.getToken(), taskId, cycleType);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				if (cycleType.equals("no_cycle")) {
					cycleType = "";
					task.setIs_cycle("");
				} else {
					task.setIs_cycle("1");
				}
				task.setCycle_type(cycleType);
				activity.onJobSaved(task);
				saveTask();
				refreshRepeat();
				refreshInfoList();
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Sends the new visibility. On success the task stores it and a toast tells whether the task
	 * is now group-visible ("group_all") or owner-only.
	 */
	public class VisibleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String visible = "";
		private String methods = "";

		public VisibleTask(String visible, String repeatTaskMethod) {
			this.visible = visible;
			this.methods = repeatTaskMethod;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.updateVisible(currentUser.getId(), currentUser.getToken(), taskId, visible,
						methods);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				task.setVisible(visible);
				refreshInfoList();
				activity.onJobSaved(task);
				saveTask();
				if (visible.equals("group_all")) {
					CommonUtils.showToast("\u5df2\u8bbe\u7f6e\u4e3a\u90e8\u95e8\u6210\u5458\u53ef\u89c1", 10);
				} else {
					CommonUtils.showToast("\u5df2\u8bbe\u7f6e\u4e3a\u4ec5\u8d23\u4efb\u4eba\u53ef\u89c1", 10);
				}
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Sends the new priority level. On success the task stores it and the flag row and info block
	 * are redrawn.
	 */
	public class LevelTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent result = null;
		private String level = "";
		private String methods = "";

		public LevelTask(String level, String repeatTaskMethod) {
			this.level = level;
			this.methods = repeatTaskMethod;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.updateLevel(currentUser.getId(), currentUser.getToken(), taskId, level, methods);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(activity, "");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			dialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				task.setLevel(level);
				refreshLevel();
				refreshInfoList();
				activity.onJobSaved(task);
				saveTask();
			} else {
				CommonUtils.showToast("", 10);
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Loads per-owner time entries into the task and redraws the owner rows. The task is cached
	 * only while no LoadTask is running.
	 */
	public class OwnerTimesTask extends AsyncTask<Void, Void, Void> {
		private TaskOwnersTimeContent result;

		@Override
		protected Void doInBackground(Void... params) {
			if (currentUser != null) {
				result = ServerApi.getTaskOwnerTimes(currentUser.getId(), currentUser.getToken(), taskId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (CommonUtils.checkResponseSuccess(result, activity, false)) {
				task.setTask_owner_times(result.getData());
				refreshOwnerCount();
				if (loadTask == null) {
					TaskSyncTask.cacheTask(task);
				}
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * onPreExecute runs on the UI thread and draws any cached detail at once, showing the footer
	 * spinner for online tasks. doInBackground takes the activity's result for this id and then,
	 * for online tasks, fetches the server copy. onPostExecute swaps in the fresh task or handles
	 * deleted, offline and missing cases.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void> {
		private JobDetailResultContent result = null;
		private JobDetailResultContent cached = null;

		@Override
		protected Void doInBackground(Void... params) {
			// For offline tasks this activity result is the only source, because the server call
			// below is skipped.
			result = activity.setLabel(taskId);
			if (currentUser != null && !isOffline()) {
				result = ServerApi.getTaskDetail(currentUser.getId(), currentUser.getToken(), taskId, false);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// show the cached copy first while the fresh detail loads
			cached = ServerApi.getTaskDetail(currentUser.getId(), currentUser.getToken(), taskId, true);
			if (CommonUtils.checkResponseSuccess(cached, activity, false) && cached.getData() != null) {
				waitLoading.setVisibility(View.INVISIBLE);
				initRoot.setVisibility(View.VISIBLE);
				offlineHint.setVisibility(View.INVISIBLE);

				task = cached.getData();
				ChatDataManager.getInstance().removeReadMark(taskId);
				// Both the cached and the fresh copy move the user's owner entry to index 0, so
				// the user's own row comes first.
				myOwner = task.findOwner(currentUser.getId());
				if (myOwner != null) {
					task.getOwners().remove(myOwner);
					task.getOwners().add(0, myOwner);
				}
				refreshUi();

				if (!isOffline()) {
					showLoading();
				}

				// A page opened from a feed opens the chat panel right away. The flag is cleared
				// so this happens once.
				if (activity.openFromFeed) {
					activity.openFromFeed = false;
					openChatPanel();
				}
			} else {
				waitLoading.setVisibility(View.VISIBLE);
				initRoot.setVisibility(View.INVISIBLE);
				activity.hideRightButton();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			waitLoading.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
			offlineHint.setVisibility(View.INVISIBLE);
			hideFootLoading();
			loadTask = null;

			if (CommonUtils.checkResponseSuccess(result, activity, false) && result.getData() != null) {
				if (result.getData().getFeeds() != null) {
					// Feeds are reversed to the opposite of the server order, and each gets a mid
					// equal to its modified time in epoch milliseconds for the device time zone.
					Collections.reverse(result.getData().getFeeds());
					for (GroupChatContent feed : result.getData().getFeeds()) {
						feed.setMid("" + new DateTime(feed.getModified()).getMilliseconds(TimeZone.getDefault()));
					}
				}

				task = result.getData();
				myOwner = task.findOwner(currentUser.getId());
				if (myOwner != null) {
					task.getOwners().remove(myOwner);
					task.getOwners().add(0, myOwner);
				}

				activity.putJobDetail(taskId, result);
				ChatDataManager.getInstance().removeReadMark(taskId);
				refreshUi();
				activity.getReadJobs().put(taskId, taskId);

				// The job list entry is refreshed from the new detail, but its subtasks_order is
				// kept from the existing entry.
				JobItemContent jobItem = ChatDataManager.getInstance().findJobById(task.getId());
				if (jobItem != null) {
					JobItemContent converted = CommonUtils.convertToJobItem(task);
					converted.setSubtasks_order(jobItem.getSubtasks_order());
					ChatDataManager.getInstance().addOrUpdateJob(converted);
				}

				if (chatPanel != null) {
					chatPanel.updateContent(task);
				} else if (activity.openFromFeed) {
					activity.openFromFeed = false;
					openChatPanel();
				}
			} else if (result != null && result.getErrorcode().equals("be_deleted")) {
				if (activity.getTaskCount() == 1) {
					IKanApplication.finishActivityDelayed(activity);
					CommonUtils.showToast("\u65e0\u6cd5\u83b7\u53d6\u8be5\u4efb\u52a1", 10);
				} else {
					initRoot.setVisibility(View.INVISIBLE);
				}
			} else if (!CommonUtils.checkResponseSuccess(cached, activity, false) || cached.getData() == null) {
				if (!CommonUtils.isNetworkConnected((Context) activity)) {
					offlineHint.setVisibility(View.VISIBLE);
					initRoot.setVisibility(View.INVISIBLE);
				} else if (activity.getTaskCount() == 1) {
					IKanApplication.finishActivityDelayed(activity);
					CommonUtils.showToast("\u65e0\u6cd5\u83b7\u53d6\u8be5\u4efb\u52a1", 10);
				} else {
					initRoot.setVisibility(View.INVISIBLE);
				}
			}
			super.onPostExecute(v);
		}
	}

	/**
	 * Shared holder type. Owner rows fill only the time and progress fields, the info block fills
	 * only the info fields, and each is stored in its own view's tag.
	 */
	public class ViewHolder {
		RelativeLayout importantRoot;
		RelativeLayout groupRoot;
		RelativeLayout projectRoot;
		RelativeLayout seeRoot;
		RelativeLayout advanceTaskRoot;
		TextView commentText;
		RelativeLayout commentRoot;
		RelativeLayout spendTimeRoot;
		RelativeLayout spendTimeTextRoot;
		RelativeLayout spendTimeBorder;
		RelativeLayout progressRoot;
		RelativeLayout progressBorder;
		TextView nameText;
		TextView progressText;
		TextView spendTimeText;
		ImageView stateIcon;
		TextView baseText;
		TextView endText;
		TextView remindText;
		TextView circleText;
		TextView importantText;
		TextView groupText;
		TextView groupTitle;
		TextView projectText;
		ImageView onlyOwnerSwitch;
		TextView advanceTaskText;
		LineView advanceTaskLine;
		RelativeLayout baseRoot;
		RelativeLayout endRoot;
		RelativeLayout remindRoot;
		RelativeLayout circleRoot;
	}

	/**
	 * Lists the subtasks of `task` and supports drag reordering. swapItems changes task subtasks
	 * in place and sets moved, which onDragEnd uses to send the new order.
	 */
	public class SubtaskAdapter extends BaseAdapter implements DynamicListView.Swappable {
		/**
		 * Set by any swap during a drag and cleared in onDragEnd before the sort request is sent.
		 */
		private boolean moved = false;

		@Override
		public int getCount() {
			// Zero until the task loads or while it has no subtasks.
			return task != null && task.getSubtasks() != null ? task.getSubtasks().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return task.getSubtasks().get(position);
		}

		@Override
		public long getItemId(int position) {
			// the list's header wrapper has already taken the header view off the position
			return position >= 0 && position < getCount() ? getItem(position).hashCode() : 0L;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from subtask hash codes, which DynamicListView uses to follow rows while
			// they are dragged.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubtaskHolder holder;
			if (convertView == null) {
				holder = new SubtaskHolder();
				convertView = layoutInflater.inflate(R.layout.attachment_create_job_subjob_item_new, null);
				holder.content = (TextView) convertView.findViewById(R.id.sub_task_content);
				holder.finishIcon = (ImageView) convertView.findViewById(R.id.sub_task_finish_icon);
				holder.finishBtn = (RelativeLayout) convertView.findViewById(R.id.sub_task_finish_btn);
				holder.root = (RelativeLayout) convertView.findViewById(R.id.sub_task_root);
				holder.bottomDivider = (LinearLayout) convertView.findViewById(R.id.sub_task_bottom_divider);
				holder.moveIcon = (ImageView) convertView.findViewById(R.id.sub_task_move_icon);
				convertView.setTag(holder);
			} else {
				holder = (SubtaskHolder) convertView.getTag();
			}

			final JobDetailContent subtask = (JobDetailContent) getItem(position);

			// Side margins are set on every bind because the layout is shared with other screens.
			RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) holder.root.getLayoutParams();
			rootParams.leftMargin = CommonUtils.dpToPx(10.0F);
			rootParams.rightMargin = CommonUtils.dpToPx(10.0F);
			holder.root.setLayoutParams(rootParams);

			LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) holder.bottomDivider
					.getLayoutParams();
			dividerParams.leftMargin = CommonUtils.dpToPx(10.0F);
			dividerParams.rightMargin = CommonUtils.dpToPx(10.0F);
			holder.bottomDivider.setLayoutParams(dividerParams);

			// Reset to a no-op first, so a reused row does not keep a previous subtask's
			// completion listener.
			holder.finishBtn.setOnClickListener(new CommonUtils.NoOpClickListener());

			if (subtask.isJobComplete()) {
				holder.finishIcon.setImageResource(R.drawable.icon_subtask_done);
				int originFlag = holder.content.getPaintFlags();
				holder.content.getPaint().setFlags(originFlag | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.content.setTextColor(0xFFAAAAAA);
			} else {
				holder.content.setTextColor(0xFF333333);
				int originFlag = holder.content.getPaintFlags();
				holder.content.getPaint().setFlags(originFlag & ~Paint.STRIKE_THRU_TEXT_FLAG);

				// Only an owner whose entry is not complete can tap to complete. The others see
				// the inactive icon.
				GroupUser owner = subtask.findOwner(currentUser.getId());
				if (owner == null) {
					holder.finishIcon.setImageResource(R.drawable.icon_subtask_02);
				} else if (owner.getStatu().equals("5-complete")) {
					holder.finishIcon.setImageResource(R.drawable.icon_subtask_02);
				} else {
					holder.finishIcon.setImageResource(R.drawable.icon_subtask_01);
					holder.finishBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setSubtaskStatus(subtask, true);
						}
					});
				}
			}

			final SubtaskHolder current = holder;
			holder.moveIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressing the move handle makes the row unclickable and starts the drag on
					// the next UI pass. Returning false lets the event continue.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						current.root.setClickable(false);
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.startDrag();
							}
						});
					}
					return false;
				}
			});

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the subtask in the detail pager with all sibling ids, starting at its
					// index, or 0 when it is not found.
					ArrayList<String> subtaskIds = new ArrayList<String>();
					for (JobDetailContent jdc : task.getSubtasks()) {
						subtaskIds.add(jdc.getId());
					}

					int index = subtaskIds.indexOf(subtask.getId());
					if (index == -1) {
						index = 0;
					}

					ActivityNavigator.startJobDetail(activity, index, subtaskIds);
				}
			});

			holder.content.setText(CommonUtils.getJobDetailDisplayText(subtask));
			CommonUtils.bindLinkifyClick(holder.content, holder.root);
			return convertView;
		}

		/**
		 * Positions include the list header, so 1 is subtracted. Example: from 2 to 3 swaps
		 * subtasks 1 and 2. Out-of-range positions change nothing and leave moved unset.
		 */
		@Override
		public void swapItems(int from, int to) {
			int fromIndex = from - 1;
			int toIndex = to - 1;
			if (fromIndex >= 0 && fromIndex < getCount() && toIndex >= 0 && toIndex < getCount()) {
				JobDetailContent moving = task.getSubtasks().get(fromIndex);
				task.getSubtasks().set(fromIndex, task.getSubtasks().get(toIndex));
				task.getSubtasks().set(toIndex, moving);
				moved = true;
			}
		}

		/**
		 * Row views of one subtask item, kept in the row's tag.
		 */
		public class SubtaskHolder {
			TextView content;
			TextView subText;
			ImageView finishIcon;
			ImageView moveIcon;
			RelativeLayout finishBtn;
			RelativeLayout root;
			LinearLayout bottomDivider;
		}
	}
}
