/*
 * Shows one project's details: it looks up a cached project by the id passed in the launching
 * Intent, binds every panel in restoreConnection, then fetches the server copy through
 * loadProject. A copy of the fetched item, with its comment list emptied, replaces projectItem and
 * goes into ChatDataManager, while the object returned by the server is kept in remoteProjectItem
 * to feed the comment panel and the comment counter. refreshViews redraws everything from
 * projectItem and runs again after each fetch, favorite toggle or child-screen result. While a
 * TaskChatDialog is open it receives back-key presses, matching push events and otherwise
 * unhandled activity results.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TaskChatDialog;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.CreateProjectContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.ProjectFavOrUnFavContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.custom.CircleProgressBar;
import com.smart.custom.LoadingView;
import com.smart.request.FlagRequest;
import com.smart.request.ProjectStatusRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 项目详情界面
 * 
 */
public class ProjectDetailActivity extends GroupsBaseActivity {

	public static final String PROJECT_DETAIL_ACTION = "action.notify.ai.projectDetail";

	private LoadingView loadingView;
	private RelativeLayout scrollRoot;

	private RelativeLayout detailRoot;
	private RelativeLayout contentRoot;
	private LinearLayout leftBtn;
	private LinearLayout rightBtn; // 右上角设置按钮
	private TextView leftText;
	private TextView ownerText; // 项目所有者名称
	private TextView explainText;
	private LinearLayout explainRoot;
	private TextView nameText;
	private TextView doingTaskNumText;
	private TextView feedNumText;

	private TextView fileNumText; // 文件数量
	private RelativeLayout fileRoot; // 文件
	private RelativeLayout doingTaskRoot; // 正在进行中
	private RelativeLayout addTaskRoot; // 添加任务
	private RelativeLayout progressRoot; // 进度
	private RelativeLayout bottomRoot;
	private RelativeLayout timeRoot; // 时间
	private CircleProgressBar progressBar;
	private TextView progressText;
	private TextView timeStartText;
	private TextView timeEndText;
	private TextView spendTimeText; // 已用时
	private ImageView favImg;

	private TaskChatDialog chatDialog = null;

	/**
	 * Set from the launching Intent in onCreate and used as the key for the cache lookup, the
	 * fetch, the read mark, the file route, the progress web page and push-event matching.
	 */
	private String projectId = "";
	// 是否是工作记录详情跳转过来
	private boolean toFeedFromWorkRecord = false;
	// 本地内容
	private ProjectListContent.ProjectItemContent projectItem = null;
	// 远程最新内容
	private ProjectListContent.ProjectItemContent remoteProjectItem = null;
	/**
	 * Non-null only while a fetch is pending, because onComplete resets it to null; onUserChanged
	 * relies on this to tell whether remote data can still arrive.
	 */
	private FlagRequest projectLoader = null;
	/**
	 * Ring animation state: targetProgress is the project's progress value, currentProgress the
	 * value drawn so far, and lastProgress the target last animated, so the ring replays only when
	 * the value changes.
	 */
	private int targetProgress;
	private int lastProgress;
	private int currentProgress;
	private RelativeLayout bindConfigAppRoot; // 绑定应用
	private TextView configAppNumText;

	@Override
	public void onUserChanged(boolean isReLogin) {
		// After an account change the cached copy is read again; the screen closes only when
		// nothing is cached and no fetch is pending.
		projectItem = ChatDataManager.getInstance().findProjectById(projectId);
		refreshViews();
		if ((projectLoader == null) && (projectItem == null)) {
			// 远程查找和本地查找都不到该文档时，关闭该activity
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_detail);

		projectId = getIntent().getStringExtra(
				"INTENT_PROJECT_ID_KEY");
		toFeedFromWorkRecord = getIntent().getBooleanExtra(
				"INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// May be null when the project is not cached yet; loadProject then shows the loading view
		// until the fetch completes.
		projectItem = ChatDataManager.getInstance().findProjectById(projectId);

		// Must follow setContentView, since it looks up views and its final step starts the fetch
		// whose callbacks touch those views.
		restoreConnection();
	}
	/**
	 * Each message draws currentProgress and, while it is below the target, adds 2 (clamped to the
	 * target) and reposts after 10 ms. Example: target 7 draws 0, 2, 4, 6, 7 and then stops
	 * because 7 is not below 7.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setProgress(currentProgress);
			if (currentProgress < targetProgress) {
				currentProgress += 2;
				if (currentProgress > targetProgress) {
					currentProgress = targetProgress;
				}
				this.sendEmptyMessageDelayed(0, 10);
			}
		}
	};
	private void restoreConnection() {
		favImg = (ImageView) findViewById(R.id.project_fav_img);
		favImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleFavorite();

			}
		});
		detailRoot = (RelativeLayout) findViewById(R.id.project_detail_root);
		contentRoot = (RelativeLayout) findViewById(R.id.project_detail_content);

		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("项目");
		leftBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				// The title-bar button and the back key both end here, so the caller always
				// receives the current item.
				returnToCaller();
			}
		});

		rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				ActivityNavigator
						.startSettingProject(ProjectDetailActivity.this, projectId);

			}
		});

		scrollRoot = (RelativeLayout) findViewById(R.id.scroll_root);
		explainRoot = (LinearLayout) findViewById(R.id.project_detail_explain_root);
		explainRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// setLabel opens a dialog only when the project description is non-empty.
				setLabel(projectItem.getContent());
			}
		});
		nameText = (TextView) findViewById(R.id.project_detail_name_text);
		ownerText = (TextView) findViewById(R.id.project_detail_owner_text);
		explainText = (TextView) findViewById(R.id.project_detail_explain_text);
		doingTaskNumText = (TextView) findViewById(R.id.project_detail_doing_task_num);

		bindConfigAppRoot = (RelativeLayout) findViewById(R.id.project_detail_bind_config_app_root);
		configAppNumText = (TextView) findViewById(R.id.config_app_num);

		bottomRoot = (RelativeLayout) findViewById(R.id.project_detail_bottom);
		feedNumText = (TextView) findViewById(R.id.project_detail_bottom_feed_num);
		doingTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_doing_task_root);
		fileNumText = (TextView) findViewById(R.id.project_detail_file_num);
		fileRoot = (RelativeLayout) findViewById(R.id.project_detail_file_root);

		fileRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The folder object only supplies values for the route path
				// "file/list/<id>/<special>/0/<title>"; for id 12 and title Plan it gives
				// "file/list/12/<FOLDER_SPECIAL_PROJECT>/0/Plan".
				VisitFileGroupListContent.VisitFileGroupContent content = new VisitFileGroupListContent.VisitFileGroupContent();
				content.setFolder_name(projectItem.getTitle());
				content.setFolder_special(AppConstants.FOLDER_SPECIAL_PROJECT);
				content.setId(projectId);
				Router.getInstance().open(
						"file/list/" + content.getId() + "/"
								+ content.getFolder_special() + "/" + 0 + "/"
								+ content.getFolder_name());
			}
		});

		doingTaskRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The task list is keyed "project_" plus the id, the same prefix used for the read
				// mark cleared after each fetch.
				ActivityNavigator.startGroupTaskList(
						ProjectDetailActivity.this,
						projectItem.getFrom_group_id(), "project_"
								+ projectItem.getId(),
						projectItem.getDoingCount(),
						projectItem.getComplete_count(), false);
			}
		});

		bindConfigAppRoot = (RelativeLayout) findViewById(R.id.project_detail_bind_config_app_root);
		bindConfigAppRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The edit right is passed so the child screen can restrict editing;
				// onActivityResult replaces the table apps when request 92 returns result 69 with
				// PROJECT_CONFIG_RESULT_TO_DETAIL.
				ActivityNavigator.startAddConfigApp(ProjectDetailActivity.this,
						projectItem.getTable_apps(), projectId, false,
						projectItem.checkEditRight(), AddConfigAppActivity.TYPE_PROJECT);
			}
		});

		addTaskRoot = (RelativeLayout) findViewById(R.id.project_detail_add_task_root);
		addTaskRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A task can be created only once a project is known and
				// CommonUtils.checkProfessionalAccess returns true.
				if (projectItem != null
						&& CommonUtils.checkProfessionalAccess(
								ProjectDetailActivity.this, null)) {
					ActivityNavigator.startCreateTask(
							ProjectDetailActivity.this,
							projectItem.getFrom_group_id(),
							projectItem.getId(), "", false);

				}
			}
		});
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		progressRoot = (RelativeLayout) findViewById(R.id.project_detail_progress_root);
		progressRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress page address is built from the user id, token, company id and
				// project id as path segments; nothing opens when no user is signed in.
				UserProfile self = UserSession.getCurrentUser();
				if (self != null) {
					String url = "https://web.portal.example/webapp/gantt" + "/" + self.getId()
							+ "/" + self.getToken() + "/"
							+ UserSession.getCompanyId() + "/" + projectId;
					ActivityNavigator.startWebApp(ProjectDetailActivity.this,
							url, "项目进度");
				}
			}
		});
		bottomRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				showFeedPanel();
			}
		});
		timeRoot = (RelativeLayout) findViewById(R.id.project_detail_time_root);
		progressBar = (CircleProgressBar) findViewById(R.id.project_detail_progress_bar);
		progressText = (TextView) findViewById(R.id.project_detail_progress_text);
		timeStartText = (TextView) findViewById(R.id.project_detail_time_start);
		timeEndText = (TextView) findViewById(R.id.project_detail_time_end);
		spendTimeText = (TextView) findViewById(R.id.project_detail_spend_time_text);
		progressBar.setColorScheme(-8964609, -14757377);
		
		progressBar.setLoadingCallBack(new CircleProgressBar.LoadingCallback() {
			
			@Override
			public void onLoading(View view) {
				
			}
		});
		

		// Before the fetch remoteProjectItem is null, so this shows 0 until comments arrive.
		updateCommentCount();

		loadProject();
	}

	private void returnToCaller() {
		// Hands back projectItem, which may be null, under result code 72 before closing.
		Intent data = new Intent();
		// 将数据带回去
		data.putExtra("INTENT_PROJECT_WORKHAND_KEY",
				(Serializable) projectItem);
		setResult(72, data);
		finish();
	}

	// 更新项目
	private void refreshViews() {
		// Everything but the comment counter is skipped when no project is known, so the layout
		// keeps its defaults until data arrives.
		if (projectItem != null) {
			// A value of "1" means favorited, the same convention toggleFavorite writes back.
			if (projectItem.getIs_fav().equals("1")) {
				favImg.setBackgroundResource(R.drawable.icon_has_collect);
			} else {
				favImg.setBackgroundResource(R.drawable.icon_not_collect);
			}
			// An empty description shows "无" centered at 20dip, and real text uses 14dip.
			if (projectItem.getContent().equals("")) {
				explainText.setText("无");
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				explainText.setGravity(Gravity.CENTER);
			} else {
				explainText.setText(projectItem.getContent());
				explainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				CommonUtils.measureTextWidth(projectItem.getContent(), 14);
			}
			int progress = (int) (CommonUtils.parseIntOrDefault(
					projectItem.getComplete_count(), 0)
					* 100.0F
					/ CommonUtils.parseIntOrDefault(projectItem.getTotal_count(), 0));
			int doingCount = CommonUtils
					.parseIntOrDefault(projectItem.getDoingCount(), 0);
			int finishCount = CommonUtils.parseIntOrDefault(
					projectItem.getComplete_count(), 0);
			// Shows finished over total, where total is doing plus finished: 3 doing and 2
			// finished gives "2/5".
			doingTaskNumText.setText(finishCount + "/"
					+ (doingCount + finishCount));
			if(projectItem!=null&&projectItem.getTable_apps()!=null){
				configAppNumText.setText(""+projectItem.getTable_apps().size());
			}
			nameText.setText(projectItem.getTitle());
			// A cross-department project shows its owner string; otherwise an empty group id means
			// a personal project ("个人") and any other id shows the group name.
			if (projectItem.getIs_crossdep().equals("true")) {// 跨部门
				ownerText.setText(projectItem.getProjectOwnerString());
			} else {// 个人项目
				if (projectItem.getFrom_group_id().equals("")) {
					ownerText.setText("个人");
				} else {
					ownerText.setText(projectItem.getFrom_group_name());
				}
			}
			// 设置进度
			targetProgress = CommonUtils.parseIntOrDefault(projectItem.getProgress(),
					0);
			// The number is shown at once, while the ring below animates separately.
			progressText.setText("" + targetProgress);
			// 设置环形进度
			if (remoteProjectItem != null) {
				// The ring animates only after server data arrived, for a non-zero target that
				// differs from the last animated one, restarting from 0. Example: lastProgress 40
				// and a new target 55 animate 0 to 55; another refresh at 55 does nothing.
				if (targetProgress != 0) {
					if(lastProgress!=targetProgress){
						lastProgress = targetProgress;
						currentProgress = 0;
						progressHandler.sendEmptyMessage(0);
					}
				}
			}

			// Total time is divided by 60 and shown as hours with one decimal, and a trailing ".0"
			// is dropped: 90 gives "1.5", 120 gives "2".
			double timeDouble = CommonUtils.parseDoubleOrDefault(
					projectItem.getTotal_time(), 0.0) / 60.0;
			DecimalFormat df = new DecimalFormat("0.0");
			String timeString = df.format(timeDouble);
			if (timeString.endsWith(".0")) {
				timeString = timeString.substring(0,
						timeString.length() - 2);
			}
			spendTimeText.setText("已用时：" + timeString + "小时");

			// If both dates are empty the whole time row is hidden; a single empty date hides only
			// its own text, and a date that fails to parse or format is shown blank.
			if (projectItem.getDate_start().equals("")
					&& projectItem.getDate_end().equals("")) {
				timeRoot.setVisibility(View.INVISIBLE);
			} else {
				// 设置时间
				if (!projectItem.getDate_start().equals("")) {
					try {
						// date4j parses the stored string and the pattern uses date4j tokens for a
						// four-digit year, month and day.
						DateTime dateTime = new DateTime(
								projectItem.getDate_start());
						timeStartText
								.setText(dateTime.format("YYYY-MM-DD"));
					} catch (Exception e) {
						timeStartText.setText("");
					}
				} else {
					timeStartText.setVisibility(View.INVISIBLE);
				}
				if (!projectItem.getDate_end().equals("")) {
					try {
						DateTime dateTime = new DateTime(
								projectItem.getDate_end());
						timeEndText.setText(dateTime.format("YYYY-MM-DD"));
					} catch (Exception e) {
						timeEndText.setText("");
					}
				} else {
					timeEndText.setVisibility(View.INVISIBLE);
				}
			}
			// 设置一共有几个文件
			if(projectItem.getFile_count().equals("")){
				fileNumText.setText("0");
			}else{
				fileNumText.setText(projectItem.getFile_count());
			}
		}

		updateCommentCount();
	}

	// 显示进度条 加载项目详情
	private void loadProject() {
		// A pending request is cancelled and the same object, with its listener, is executed
		// again; otherwise a new request for projectId is built.
		if (projectLoader != null) {
			projectLoader.cancel();
		} else {
			projectLoader = new FlagRequest(projectId, false);
			projectLoader.setListener(new RequestCallback() {
				@Override
				public void onStart() {
					// The spinner replaces the content only when nothing is cached; cached details
					// stay visible while they refresh.
					if (projectItem == null) {
						loadingView.setVisibility(View.VISIBLE);
						scrollRoot.setVisibility(View.GONE);
					}
				}

				@Override
				public void onComplete(BaseContent bc) {
					// Cleared first so onUserChanged and later reloads see no pending request,
					// whether or not the response succeeded.
					projectLoader = null;

					if (CommonUtils.checkResponseSuccess(bc,
							ProjectDetailActivity.this, false)
							&& ((CreateProjectContent) bc).getData() != null) {
						loadingView.setVisibility(View.GONE);
						scrollRoot.setVisibility(View.VISIBLE);
						ProjectItemContent remoteItem = ((CreateProjectContent) bc)
								.getData();
						// The copy with its comments emptied goes to the shared cache, while
						// remoteProjectItem keeps the server object with its comments for the
						// panel and the counter.
						projectItem = (ProjectItemContent) remoteItem
								.deepClone();
						if (projectItem.getComments() != null) {
							projectItem.getComments().clear();
						}
						ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
						projects.add(projectItem);
						ChatDataManager.getInstance().updateProjects(
								projects);
						// Opening the project and fetching it clears its unread mark under the
						// "project_" key.
						ChatDataManager.getInstance().removeReadMark(
								"project_" + projectId);

						remoteProjectItem = ((CreateProjectContent) bc)
								.getData();

						refreshViews();
						// An open panel gets the fresh content; otherwise a launch from a work
						// record opens the feed once, and the flag is cleared so later reloads do
						// not reopen it.
						if (chatDialog != null) {
							chatDialog.updateContent(remoteProjectItem);
						} else if (toFeedFromWorkRecord) {
							toFeedFromWorkRecord = false;
							showFeedPanel();
						}
					} else {
						// On failure the screen stays if a cached copy exists and otherwise closes
						// after a delay.
						if (projectItem == null) {
							IKanApplication
									.finishActivityDelayed(ProjectDetailActivity.this);
						}

					}
				}
			});
		}

		projectLoader.execute2();
	}

	/**
	 * 显示项目动态已经评论双状态的回复频道
	 */
	private void showFeedPanel() {
		// Only one panel exists at a time; a tap while it is open does nothing.
		if (chatDialog == null) {
			chatDialog = new TaskChatDialog(this, detailRoot,
					remoteProjectItem,
					new TaskChatDialog.PanelListener() {
						@Override
						public void onPanelShown(boolean animated) {
							// While the panel is shown, the content behind it shrinks to 95% over
							// 300 ms, and an animated hide scales it back to 100%.
							if (animated) {
								ViewPropertyAnimator
										.animate(contentRoot)
										.setDuration(300L)
										.scaleX(0.95F)
										.scaleY(0.95F);
							}
						}

						@Override
						public void onPanelHidden(boolean animated) {
							// A hide reported without animation drops the dialog reference, so the
							// back key and push events return to this activity, and the counter is
							// recomputed.
							if (!animated) {
								chatDialog = null;

								updateCommentCount();
							} else {
								ViewPropertyAnimator
										.animate(contentRoot)
										.setDuration(300L)
										.scaleX(1.0F)
										.scaleY(1.0F);
							}
						}
					});

			chatDialog.show2(true);
		}
	}

	private void updateCommentCount() {
		int feedNum = 0;
		if (remoteProjectItem != null
				&& remoteProjectItem.getComments() != null) {
			// The counter is capped at 99, so 150 comments show "99".
			feedNum = Math.min(remoteProjectItem.getComments().size(), 99);
		}
		feedNumText.setText("" + feedNum);
	}

	@Override
	public boolean onCustomEvent(Object eventObj) {
		// Only project_notice events for this project with msg_type project_comment, pic or voice
		// are handled; everything else falls through and returns false.
		if (eventObj instanceof GroupChatContent) {
			GroupChatContent converted = (GroupChatContent) eventObj;

			if (converted != null
					&& this.projectId.equals(CommonUtils
							.extractIdFromKey(converted.getParams()
									.getIdentify_id()))) {
				if (converted.getType().equals("project_notice")) {
					if (converted.getParams().getMsg_type()
							.equals("project_comment")
							|| converted.getParams().getMsg_type()
									.equals("pic")
							|| converted.getParams().getMsg_type()
									.equals("voice")) {
						// Later edits act on a clone of the event, not on the object passed in.
						GroupChatContent notice = (GroupChatContent) converted
								.deepClone();
						if (chatDialog != null) {
							// With the panel open, the event is handed to the panel and its match
							// result is returned.
							return chatDialog.matchesIdentity(notice);
						} else if (remoteProjectItem != null) {
							// Without the panel, the notice becomes a comment appended to the
							// server item; before the first fetch, when remoteProjectItem is null,
							// the notice is dropped.
							ArrayList<CustomerCommentsItemContent> feeds = remoteProjectItem
									.getComments();
							if (feeds == null) {
								feeds = new ArrayList<CustomerCommentsItemContent>();
								remoteProjectItem.setComments(feeds);
							}
							// A non-empty msg_data replaces the notice content before it is
							// converted to a comment.
							if (!notice.getParams().getMsg_data().equals("")) {
								notice.setContent(notice.getParams()
										.getMsg_data());
							}
							CustomerCommentsItemContent feed = TaskChatDialog
									.toComment(notice);
							feeds.add(feed);
							updateCommentCount();
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 51 from any child closes this screen as well, reporting RESULT_OK to the caller.
		if (resultCode == 51) {
			setResult(RESULT_OK);
			finish();
		}
		else if ((requestCode == 34)
				|| (requestCode == 46)
				|| requestCode == 22) {
			// For requests 34, 46 or 22, results 5, 6, 3 or RESULT_OK redraw, reload, mark the
			// project changed for the caller and call SmartCoverActivity.saveLastCreateTask.
			if ((resultCode == 5)
					|| (resultCode == 6)
					|| (resultCode == 3)
					|| (resultCode == RESULT_OK)) {
				if (projectLoader != null) {
					projectLoader.cancel();
				}
				refreshViews();
				loadProject(); // 立即刷新项目
				setResult(RESULT_OK);// 通知上级Activity，此项目有变化
				SmartCoverActivity.saveLastCreateTask();
			}
		} else {

			// 对话框显示状态由对话框自己处理
			if (chatDialog != null) {
				// The panel gets first claim on every other result, so the settings and config-app
				// branches run only while it is closed.
				chatDialog.onActivityResult(requestCode, resultCode, data);
			} else if (requestCode == AppConstants.SETTING_PROJECT_RESULT
					&& resultCode == AppConstants.RESULT_REFRESH_PROJECT) {
				if (projectLoader != null) {
					projectLoader.cancel();
				}
				refreshViews();
				loadProject(); // 立即刷新项目
				setResult(RESULT_OK);// 提血上级Activity，此项目有变化
			}else if(resultCode==69&&requestCode==92){
				// The returned config-app list replaces the project's table apps, and the redraw
				// updates their count.
				ArrayList configApps=	(ArrayList)data.getSerializableExtra("PROJECT_CONFIG_RESULT_TO_DETAIL");
				if(projectItem!=null){
					projectItem.getTable_apps().clear();
					projectItem.setTable_apps(configApps);
					refreshViews();	
				}
				
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = true;
		// Back with the panel open hides it with animation and consumes the key; otherwise back
		// first sets the result through returnToCaller and then gets the default handling.
		if ((chatDialog != null) && keyCode == KeyEvent.KEYCODE_BACK) {
			chatDialog.hide(true);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				returnToCaller();
			}

			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	// 显示项目说明
	public void setLabel(String label) {
		// Emptiness is checked on the project description, while the shown text is the label
		// argument.
		if (!projectItem.getContent().equals("")) {
			TextView tv = new TextView(this);
			// LinkMovementMethod makes links in the description clickable.
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			AlertDialog.Builder mAlertDialog = DialogUtils2
					.createTitledDialog(this, "项目说明");
			tv.setText(label);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			if (DialogUtils2.isHoneycombOrLater()) {
				// On Honeycomb or later the text color is set explicitly to opaque black.
				tv.setTextColor(0xff000000);
			}

			// Padding is 15, 10, 15 and 20 dp for left, top, right and bottom.
			tv.setPadding(CommonUtils.dpToPx(15.0F), CommonUtils.dpToPx(10.0F),
					CommonUtils.dpToPx(15.0F), CommonUtils.dpToPx(20.0F));
			mAlertDialog.setView(tv);
			// The empty listener relies on AlertDialog closing itself when a button is pressed.
			mAlertDialog.setNeutralButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			mAlertDialog.show();
		}
	}

	// 收藏
	private void toggleFavorite() {
		if (projectItem != null) {
			// The request asks for the opposite of the current state: a favorited project is
			// unfavorited and the reverse.
			final boolean a = projectItem.getIs_fav()
					.equals("1");

			ProjectStatusRequest request = new ProjectStatusRequest(projectItem,
					(a == true) ? false : true);

			request.setListener(new RequestCallback() {

				@Override
				public void onStart() {
					// A progress dialog is shown while the request runs and dismissed first thing
					// on completion.
					showSubmitProgress();
				}

				@Override
				public void onComplete(BaseContent bc) {

					dismissProgress();

					if (CommonUtils
							.checkResponseSuccess(bc, ProjectDetailActivity.this,
									false)) {
						// On success both this screen's item and the cached list entry, when
						// present, get the new flag and icon; on failure nothing changes.
						ProjectItemContent groupProjectItem = ChatDataManager
								.getInstance().findProjectById(
										projectItem.getId());
						setResult(RESULT_OK);
						if (!a) {
							projectItem.setIs_fav("1");
							if (groupProjectItem != null) {
								groupProjectItem.setIs_fav("1");// 修改项目收藏标记为收藏
							}
							favImg.setBackgroundResource(R.drawable.icon_has_collect);
						} else {
							projectItem.setIs_fav("0");
							if (groupProjectItem != null) {
								groupProjectItem.setIs_fav("0");// 修改项目收藏标记为未收藏
							}
							favImg.setBackgroundResource(R.drawable.icon_not_collect);
						}

						ProjectFavOrUnFavContent favOrUnFavContent = (ProjectFavOrUnFavContent) bc;

						if (favOrUnFavContent.getData() != null
								&& groupProjectItem != null) {
							// The favorite creation time from the response is copied only to the
							// cached entry.
							groupProjectItem.setFav_created(favOrUnFavContent
									.getData().getFav_created());

						}
						// The whole cached project list is saved again so the new favorite state
						// is kept.
						if (groupProjectItem != null) {
							groupProjectItem.setIs_fav(projectItem.getIs_fav());
							ArrayList<ProjectItemContent> projects = ChatDataManager
									.getInstance().getProjectList();
							ChatDataManager.getInstance().saveProjects(
									projects);
						}
					}
				}
			});

			request.execute2();
		}
	}
}
