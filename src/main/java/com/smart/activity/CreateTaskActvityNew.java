/*
 * Hosts the screen for composing a new task, or a copy of an existing one. It collects title and
 * rich text, attachments, owners, followers, dates, reminders, a repeat rule, a priority level and
 * subtasks, then uploads the task or queues it for later sync. onCreate calls restoreConnection to
 * read the intent (either a copied job as JSON or separate keys) and checks every id against the
 * ChatDataManager caches. applyPrivateJobDefault and loadDefaultOwners then settle the context and
 * owners, and onResume paints the views through refreshAll. Picker screens are opened through
 * ActivityNavigator, and their answers come back in onActivityResult, which rewrites the shared
 * context fields (groupId11, projectId, customerId, owners, subTasks) through the change methods
 * and reloadOwners. getTaskMode derives the task's context from customerId and groupId11, and most
 * branches consult it; submitTask builds a JobDetailContent with buildJobDetail and then runs
 * TaskUploadTask or saveOffline.
 */
package com.smart.activity;

import static hirondelle.date4j.DateTime.DayOverflow.Spillover;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltefen.ChineseTimeParser;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.solmevia.utility.UmengEvents;
import com.smart.base.AppConstants;
import com.smart.base.ActivityNavigator;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.CreateAndModifyTask.FileContent;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskUploadTask;
import com.smart.base.PanelHelper;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.custom.FlagSelectDialog;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.LineView;
import com.smart.custom.VoiceRecordDialog;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * currentUser and resourceHolder are not declared here and come from GroupsBaseActivity;
 * currentUser is also read as its static field in restoreConnection.
 */
public class CreateTaskActvityNew extends GroupsBaseActivity {
	/**
	 * Reports keyboard states to the listener set in bindViews; state -2 shows the owner avatar
	 * strip and state -3 hides it.
	 */
	private KeyboardLayout keyboardLayout = null;
	private TextView moreSettingButton;
	private ImageView addOwnerHintImage;
	private TextView addOwnerNumText;
	/**
	 * Built lazily on the first showMoreSettings call and reused after that, so its listeners and
	 * arrow position are set up only once.
	 */
	private PopupWindow morePopup;
	/**
	 * Comes from the intent and is copied into the built job only when it is non-null.
	 */
	private String workPlanId;
	private LinearLayout fileRoot;
	private HorizontalScrollView peopleScroll;
	private LinearLayout peopleRoot;
	private LineView topDivider;
	private EditText contentEdit;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentRoot;
	private ListView subTaskList;
	/**
	 * The group the task belongs to, with empty meaning no group; the marker PRIVATE_JOB_ID may
	 * pass through restoreConnection and is turned into empty by applyPrivateJobDefault.
	 */
	private String groupId11 = "";
	private String customerId = "";
	/**
	 * Read from the intent and used only in onCreate, where an opener flagged as the router makes
	 * that user the first owner.
	 */
	private String userId = "";

	private LinearLayout endDateButton;
	private LinearLayout addOwnerButton;
	private LinearLayout subTaskButton;
	/**
	 * Dates are held as strings and empty means unset; a non-empty endDate is required before a
	 * repeat rule can be set or a repeating task submitted.
	 */
	private String endDate = "";
	private String startDate = "";
	private String lastTime = "";
	/**
	 * One of "1-normal", "2-important" or "3-very_important"; updateLevelIcon and showLevelDialog
	 * map these to icons and dialog indexes, and any other value is treated as normal.
	 */
	private String level = "1-normal";
	/**
	 * Empty means the task does not repeat; buildJobDetail derives is_cycle from whether this is
	 * empty.
	 */
	private String cycleType = "";
	private String cycleEnd = "";
	private String jobId = "";
	/**
	 * Pending text waiting to be pushed into the edit boxes; refreshAttachments writes it once and
	 * then clears it, and submitTask reads it back from the editors.
	 */
	private String content = "";
	private String contentRich = "";
	private String projectId = "";
	public static final String ACTION_CREATE_JOB = "action.notify.ai.createjob";
	/**
	 * Visibility value sent with the task; buildJobDetail may override it with owner_only, and an
	 * owner-picker result can replace it.
	 */
	private String visible = "";
	private ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
	private ArrayList<GroupUser> followers = null;
	/**
	 * resources and resourceLengths are parallel lists, with entry i of one describing entry i of
	 * the other, so every add and remove touches both at the same index.
	 */
	private ArrayList<String> resources = null;
	private ArrayList<String> resourceLengths = null;
	private ArrayList<String> noticeSet = null; // 时间提醒

	/**
	 * Set from the intent; when true, a given user id becomes an owner and all users of the group
	 * become default owners.
	 */
	private boolean fromRouter;
	/**
	 * Non-image file attachments; images and voice clips go into resources instead.
	 */
	private ArrayList<FileContent> fileContents = new ArrayList<CreateAndModifyTask.FileContent>();
	/**
	 * Subtasks edited here; the context changers and buildJobDetail write the parent's context
	 * into each entry in place.
	 */
	private ArrayList<JobDetailContent> subTasks = null;
	/**
	 * The subtask handed to the subtask editor; a request 49 result replaces it in subTasks if it
	 * is found there and is appended otherwise.
	 */
	private JobDetailContent editingSubTask = null;
	/**
	 * When true, submitTask always takes the offline path, even with a network connection.
	 */
	private boolean fromHome = false;
	/**
	 * True only for a copied job opened with the copy flag; it turns off applyPrivateJobDefault
	 * and turns on date shifting for the copy.
	 */
	private boolean isCopy = false;
	private SubTaskAdapter subTaskAdapter = null;
	private AttachmentListController attachmentAdapter = null;
	private EditText contentRichEdit;
	private TextView projectNameText;
	private VoiceRecordHelper contentHelper;
	private ImageView repeatImage;
	private TextView repeatText;
	private ImageView endDateIcon;
	private TextView endDateText;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private LinearLayout projectRoot;
	private View bottomFlagView;
	private LinearLayout bottomRoot;
	private View taskVisibleRoot;

	/**
	 * Shows the bottom bar again and reopens the keyboard on the title editor 300 ms after a panel
	 * closes, giving the layout time to settle.
	 */
	PanelHelper.OnCloseListener panelCloseListener = new PanelHelper.OnCloseListener() {

		@Override
		public void onClose() {
			bottomRoot.setVisibility(View.VISIBLE);
			contentEdit.postDelayed(new Runnable() {

				@Override
				public void run() {
					CommonUtils.showKeyboardDelayed(CreateTaskActvityNew.this,
							contentEdit);
				}
			}, 300);
		}
	};

	/**
	 * The order of steps matters: restoreConnection can leave fields null (from missing extras or
	 * null job getters), so the null guards must run before applyPrivateJobDefault, which calls
	 * equals on the ids and clear on subTasks; the views must be bound before the voice helper and
	 * the attachment controller, which take those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreConnection();

		if (groupId11 == null) {
			groupId11 = "";
		}
		if (projectId == null) {
			projectId = "";
		}

		if (resources == null) {
			resources = new ArrayList<String>();
		}
		if (resourceLengths == null) {
			resourceLengths = new ArrayList<String>();
		}

		if (content == null) {
			content = "";
		}
		if (contentRich == null) {
			contentRich = "";
		}
		if (endDate == null) {
			endDate = "";
		}
		if (startDate == null) {
			startDate = "";
		}
		if (subTasks == null) {
			subTasks = new ArrayList<JobDetailContent>();
		}
		if (owners == null) {
			owners = new ArrayList<GroupUser>();
		}
		if (followers == null) {
			followers = new ArrayList<GroupUser>();
		}
		if (noticeSet == null) {
			noticeSet = new ArrayList<String>();
		}
		// Runs after the guards so that groupId11, projectId, owners and subTasks are all
		// non-null.
		applyPrivateJobDefault();

		// Opened from the router with a user id: that cached user becomes the first owner and the
		// group is dropped; an unknown user id changes nothing.
		if (!TextUtils.isEmpty(userId)) {

			if (fromRouter) {
				GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
						.getGroupUser(userId);
				if (user != null) {
					owners.add(user);
					groupId11 = "";
				}

			}
		}

		// Defaults are computed only when neither the copy nor the router supplied any owners.
		if (owners.isEmpty()) {
			loadDefaultOwners();
		}

		setContentView(R.layout.activity_create_job_new);
		bindViews();
		contentHelper = new VoiceRecordHelper(this);
		contentHelper.bindViews(null, null);
		// The controller draws resources and fileContents together; onDelete below removes the
		// deleted item from whichever list holds it, and the upload callback does nothing.
		attachmentAdapter = new AttachmentListController(this, true,
				attachmentScroll, attachmentRoot, fileRoot, contentHelper,
				new AttachmentListController.ActionListener() {

					@Override
					public void onUploadResult(
							Object attachment,
							UploadFileResultContent uploadResult,
							String key) {

					}

					@Override
					public void onDelete(Object attachment) {
						// String attachments are resource paths; removing by the same index from
						// both lists keeps the parallel lists aligned.
						if (attachment instanceof String) {
							String url = (String) attachment;
							int index = resources.indexOf(url);
							if (index != -1) {
								resources.remove(index);
								resourceLengths.remove(index);
								refreshAttachments();
							}
						} else if (attachment instanceof FileContent) {

							// indexOf uses FileContent equality, so the item must be the same one
							// (or an equal one) that refreshAttachments handed to the controller.
							int index = fileContents.indexOf(attachment);
							if (index != -1) {
								fileContents.remove(index);
								refreshAttachments();

							}
						}

					}
				});

		// The 300 ms delay lets the window finish its layout before the keyboard is requested.
		contentEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				CommonUtils.showKeyboardDelayed(CreateTaskActvityNew.this,
						contentEdit);

			}
		}, 300);
	}

	/**
	 * Skipped for copies. When the company config flag disable_create_private_job is "1", a task
	 * in another_user mode, or in the empty mode with no project or with a private project, is
	 * moved into a group that contains the current user; owners and subtasks are cleared because
	 * they belonged to the old context. Without that flag, the PRIVATE_JOB_ID marker becomes
	 * empty, and a task with no group, project or customer gets that default group.
	 */
	private void applyPrivateJobDefault() {

		if (!isCopy) {
			if (currentUser.getCom_info() != null
					&& currentUser.getCom_info().getExt_config() != null
					&& currentUser.getCom_info().getExt_config()
							.getDisable_create_private_job().equals("1")) {
				if (getTaskMode().equals("another_user_id")) {
					groupId11 = CommonUtils.findGroupIdContainingUser(currentUser.getId());
					projectId = "";
					owners.clear();
					subTasks.clear();
				} else if (getTaskMode().equals("")) {
					if (projectId.equals("") || isPrivateProject()) {
						groupId11 = CommonUtils.findGroupIdContainingUser(currentUser
								.getId());
						projectId = "";
						owners.clear();
						subTasks.clear();
					}
				}
			} else {

				if (groupId11.equals("PRIVATE_JOB_ID")) {
					groupId11 = "";
				} else if (groupId11.equals("") && projectId.equals("")
						&& customerId.equals("")) {
					groupId11 = CommonUtils.findGroupIdContainingUser(currentUser.getId());
					owners.clear();
					subTasks.clear();
				}
			}

		}
	}

	/**
	 * A manager of the customer gets just themselves as owner; anyone else gets the customer's
	 * owner ids, resolved through the cache with unknown ids skipped. An uncached customer gives
	 * an empty list.
	 */
	private ArrayList<GroupUser> collectCustomerOwners() {
		CustomerItemContent customer = ChatDataManager.getInstance()
				.getCustomerItem(customerId);
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (customer != null) {
			if (customer.isCustomerManager(currentUser.getId())) {
				GroupInfoContent.GroupUser realOwner = new GroupInfoContent.GroupUser();
				realOwner.setUser_id(currentUser.getId());
				realOwner.setNickname(currentUser.getNickname());
				realOwner.setAvatar(currentUser.getAvatar());
				users.add(realOwner);
			} else {
				if (customer.getOwner_uids() != null) {
					for (String uid : customer.getOwner_uids()) {
						GroupUser owner = ChatDataManager.getInstance().getGroupUser(uid);
						if (owner != null) {
							users.add(owner);
						}
					}
				}
			}
		}
		return users;
	}

	/**
	 * A manager gets no default followers, a follower gets only themselves, and anyone else gets
	 * the customer's follower ids that resolve in the cache; an uncached customer gives an empty
	 * list.
	 */
	private ArrayList<GroupUser> collectCustomerFollowers() {
		CustomerItemContent customer = ChatDataManager.getInstance()
				.getCustomerItem(customerId);
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		if (customer != null) {
			if (customer.isCustomerManager(currentUser.getId())) {
				return users;
			} else {
				if (customer.isCustomerFollower(currentUser.getId())) {
					GroupInfoContent.GroupUser realOwner = new GroupInfoContent.GroupUser();
					realOwner.setUser_id(currentUser.getId());
					realOwner.setNickname(currentUser.getNickname());
					realOwner.setAvatar(currentUser.getAvatar());
					users.add(realOwner);
				} else {
					if (customer.getFollower_uids() != null) {
						for (String uid : customer.getFollower_uids()) {
							GroupUser owner = ChatDataManager.getInstance().getGroupUser(uid);
							if (owner != null) {
								users.add(owner);
							}
						}
					}
				}
			}
		}
		return users;
	}

	/**
	 * Clears owners first and rebuilds them for the current mode. The local currentUser comes from
	 * UserSession and hides the base-class field inside this method. A cross-department project
	 * returns early, so the group rules below never apply to it.
	 */
	private void loadDefaultOwners() {

		owners.clear();
		UserProfile currentUser = UserSession.getCurrentUser();
		if (getTaskMode().equals("customer_id")) {
			owners.addAll(collectCustomerOwners());
			// Followers are filled only when empty, so followers taken from a copied job survive.
			if (followers.isEmpty()) {
				followers.addAll(collectCustomerFollowers());
			}
		} else if (getTaskMode().equals("another_user_id")) {
			GroupUser user = new GroupUser();
			user.setUser_id(currentUser.getId());
			user.setNickname(currentUser.getNickname());
			user.setAvatar(currentUser.getAvatar());
			owners.add(user);
		} else {

			if (isCrossDepProject()) {
				ProjectItemContent item = ChatDataManager.getInstance()
						.findProjectById(projectId);
				if (item != null && item.getIs_crossdep().equals("true")) {

					// A project owner or member owns the task; anyone else gets the project's
					// owner ids that resolve in the cache, so the list can end up empty.
					if (item.isOwner(currentUser.getId())
							|| item.isMember(currentUser.getId())) {
						GroupUser user = new GroupUser();
						user.setUser_id(currentUser.getId());
						user.setNickname(currentUser.getNickname());
						user.setAvatar(currentUser.getAvatar());
						owners.add(user);
					} else {
						if (item.getOwner_uids() != null) {
							for (String userId : item.getOwner_uids()) {
								GroupUser u = ChatDataManager.getInstance()
										.getGroupUser(userId);
								if (u != null) {
									owners.add(u);
								}
							}
						}
					}
					return;
				}
			}

			GroupInfo info = ChatDataManager.getInstance().findGroupInfo(
					groupId11);

			// From the router, every user of the group becomes an owner, whatever their role.
			if (fromRouter && info != null) {

				for (GroupUser owner : info.getGroup_users()) {
					owners.add(owner);
				}

			} else {
				// When the group is not cached, info is null and the current user becomes the
				// owner.
				if (info != null && info.getUser(currentUser.getId()) == null) {
					// Not a member of the group: default to the group masters
					for (GroupUser owner : info.getGroup_users()) {
						if (owner.getUser_role() == 2) {
							owners.add(owner);
						}
					}
				} else {
					GroupUser user = new GroupUser();
					user.setUser_id(currentUser.getId());
					user.setNickname(currentUser.getNickname());
					user.setAvatar(currentUser.getAvatar());
					owners.add(user);
				}
			}

		}
	}

	/**
	 * Takes its input from one of two sources. A copied job arriving as JSON under
	 * INTENT_JOB_COPY_KEY fills most fields, and without one each field is read from its own
	 * intent key. After that, any customer, project or group id that the caches do not know is
	 * blanked, so later code can assume a non-empty id resolves.
	 */
	public void restoreConnection() {

		workPlanId = getIntent().getStringExtra(
				"INTENT_WORK_PLAN_ID");

		fromRouter = getIntent().getBooleanExtra(
				"INTENT_FROM_ROUTER_KEY", false);

		JobDetailContent job = ServerApi.parseContent(
				getIntent().getStringExtra("INTENT_JOB_COPY_KEY"),
				JobDetailContent.class);
		if (job != null) {
			groupId11 = job.getFrom_group_id();
			customerId = job.getCustomer_id();
			projectId = job.getProject_id();
			content = job.getContent();
			// Rich content arrives as HTML and is edited as plain text.
			contentRich = CommonUtils.htmlToPlainText(job.getContent_rich());
			resources = job.getResource();
			resourceLengths = job.getResource_length();
			if (job.getFiles() != null) {
				for (GroupFileContent file : job.getFiles()) {
					// Copied files keep their URL and title with an empty length string.
					FileContent content = new FileContent(file.getFile_url(),
							"");
					content.setTitle(file.getTitle());
					fileContents.add(content);
				}
			}

			// Followers are replaced only when the copy has any, and follower ids missing from the
			// cache are dropped.
			if (job.getFollowers() != null && (!job.getFollowers().isEmpty())) {
				followers = new ArrayList<GroupUser>();
				for (String uid : job.getFollowers()) {
					GroupUser user = ChatDataManager.getInstance().getGroupUser(
							uid);
					if (user != null) {
						followers.add(user);
					}
				}
			}
			endDate = job.getEnd_date();
			startDate = job.getStart_date();
			level = job.getLevel();
			cycleType = job.getCycle_type();
			// A repeat type without is_cycle "1" is discarded, so the copy does not repeat.
			if (!job.getIs_cycle().equals("1")) {
				cycleType = "";
			}
			subTasks = job.getSubtasks();
			owners = job.getOwners();
			fromHome = getIntent().getBooleanExtra(
					"INTENT_FROM_HOME_KEY", false);
			isCopy = getIntent().getBooleanExtra(
					"INTENT_JOB_IS_COPY_KEY", false);
			
			// A copied task whose start lies in the past is moved forward, together with its
			// subtasks.
			if (isCopy) {
				shiftDates(0, true);
			}
		} else {
			groupId11 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
			projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
			fromHome = getIntent().getBooleanExtra("INTENT_FROM_HOME_KEY", false);
			endDate = getIntent().getStringExtra("INTENT_JOB_END_TIME_KEY");
			startDate = getIntent().getStringExtra("INTENT_JOB_START_TIME_KEY");
			lastTime = getIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY");
			customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
			userId = getIntent().getStringExtra("INTENT_USER_ID_KEY");

			content = getIntent().getStringExtra("INTENT_TASK_CONTENT_KEY");
		}

		if (customerId == null) {
			customerId = "";
		}

		// Blanking an uncached customer sends getTaskMode to the group or empty branch.
		if ((!customerId.equals("")) && (ChatDataManager.getInstance().getCustomerItem(customerId) == null)) {
			customerId = "";
		}

		if (projectId == null) {
			projectId = "";

		}
		if (!projectId.equals("") && (ChatDataManager.getInstance().findProjectById(projectId) == null)) {
			projectId = "";
		}

		if (groupId11 == null) {
			groupId11 = "";
		}

		// PRIVATE_JOB_ID skips the lookup here and is resolved later by applyPrivateJobDefault.
		if (!groupId11.equals("") && !groupId11.equals("PRIVATE_JOB_ID")) {
			GroupInfo info = ChatDataManager.getInstance().findGroupInfo(groupId11);
			if (info == null) {
				groupId11 = "";
			} else {
				// A null parent role means the current user cannot post in that group, so the task
				// leaves it.
				if (info.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true) == null) {
					groupId11 = "";
				}
			}
		}

	}

	
	/**
	 * Has two modes. With repeat true, when daysSinceDate on startDate returns a negative count
	 * (the case the code treats as a past start), start, end and each subtask's non-empty dates
	 * all move later by that many days; for example -3 becomes 3 and every date moves 3 days on.
	 * With repeat false, only the subtasks move, by the given minutes, because the parent's dates
	 * were already replaced by the time picker.
	 */
	private void shiftDates(int minutes, boolean repeat) {
		if (repeat) {
			if (startDate != null && !startDate.equals("")) {
				int days = CommonUtils.daysSinceDate(startDate);
				if (days < 0) // Start date lies in the past
				{
					days = -days;
					startDate = new DateTime(startDate).plusDays(
							days).format(
									"YYYY-MM-DD hh:mm:ss");
					if (endDate != null && !endDate.equals("")) {
						endDate = new DateTime(endDate).plusDays(days)
								.format("YYYY-MM-DD hh:mm:ss");
					}

					// Update subtasks
					if (subTasks != null && !subTasks.isEmpty()) {

						for (JobDetailContent subJob : subTasks) {
							// Subtasks with an empty date keep it empty rather than failing to
							// parse.
							if (!subJob.getStart_date().equals("")) {
								subJob.setStart_date(new DateTime(subJob
										.getStart_date()).plusDays(days)
												.format(
														"YYYY-MM-DD hh:mm:ss"));
							}
							if (!subJob.getEnd_date().equals("")) {
								subJob.setEnd_date(new DateTime(subJob
										.getEnd_date()).plusDays(days)
												.format(
														"YYYY-MM-DD hh:mm:ss"));
							}
						}
					}
				}

			}

		} else {
			if (minutes != 0) {
				if (subTasks != null && !subTasks.isEmpty()) {

					for (JobDetailContent subJob : subTasks) {
						if (!subJob.getStart_date().equals("")) {
							DateTime startDate = new DateTime(subJob
									.getStart_date());
							// A negative delta is applied through minus with its magnitude, so
							// each call gets a non-negative amount; Spillover carries the extra
							// minutes into hours and days, so 23:30 plus 45 minutes becomes 00:15
							// the next day.
							startDate = minutes < 0 ? startDate.minus(0, 0, 0, 0,
									-minutes, 0, 0, Spillover) : startDate
									.plus(0, 0, 0, 0, minutes, 0, 0, Spillover);
							subJob.setStart_date(startDate.format(
									"YYYY-MM-DD hh:mm:ss"));
						}

						if (!subJob.getEnd_date().equals("")) {
							DateTime endDate = new DateTime(subJob
									.getEnd_date());
							endDate = minutes < 0 ? endDate.minus(0, 0, 0, 0,
									-minutes, 0, 0, Spillover) : endDate
									.plus(0, 0, 0, 0, minutes, 0, 0, Spillover);
							subJob.setEnd_date(endDate.format(
									"YYYY-MM-DD hh:mm:ss"));
						}
					}

				}

			}

		}
	}

 
	/**
	 * Returns true at once when both editors are blank and there are no resources, files or
	 * subtasks. Otherwise it shows a confirmation dialog whose positive button finishes the
	 * activity itself, and it returns false so that callers do not finish right away. Owners,
	 * followers and dates are not counted as edits.
	 */
	private boolean canDiscardEdits() {
		if (contentEdit.getText().toString().trim().equals("")
				&& contentRichEdit.getText().toString().trim().equals("")
				&& (resources == null || resources.isEmpty())
				&& (fileContents == null || fileContents.isEmpty())
				&& (subTasks == null || subTasks.isEmpty())) {
			return true;
		} else {
			AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定放弃已编辑的内容?");
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					finish();

				}
			}).setNegativeButton("", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			builder.create().show();
			return false;
		}

	}

	/**
	 * Results from child screens arrive before onResume, so repainting every view here shows
	 * whatever onActivityResult changed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshAll();
		contentHelper.loadUserProfile();
	}

	/**
	 * Stops any voice clip that is playing when the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		contentHelper.cancelPlayback();
	}

	/**
	 * The header (editors, project row) and footer (files, attachments, date and repeat rows) are
	 * added to subTaskList so everything scrolls as one list; because of the header, list
	 * positions are one higher than subTasks indexes, which SubTaskAdapter's getItemId and
	 * swapItems correct for.
	 */
	private void bindViews() {
		bottomFlagView = findViewById(R.id.create_job_bottom_flag);
		bottomRoot = (LinearLayout) findViewById(R.id.create_job_bottom_root);
		subTaskList = (ListView) findViewById(R.id.create_job_sub_list);
		keyboardLayout = (KeyboardLayout) findViewById(R.id.create_job_root);
		View headView = getLayoutInflater().inflate(R.layout.head_create_job,
				null);
		View footView = getLayoutInflater().inflate(R.layout.foot_create_job,
				null);
		subTaskList.addHeaderView(headView);
		subTaskList.addFooterView(footView);
		topDivider = (LineView) headView
				.findViewById(R.id.create_job_top_divider);

		projectRoot = (LinearLayout) headView
				.findViewById(R.id.chose_project_root);
		projectRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Outside another_user mode the current group limits the project search; in that
				// mode an empty group id is sent.
				String realGroupId = groupId11;
				String fromGroupId = "";
				if (!getTaskMode().equals("another_user_id")) {
					fromGroupId = realGroupId;
				}
				ActivityNavigator
						.startSearchProject(CreateTaskActvityNew.this,
								8, fromGroupId, "",
								"", visible, "", "", "", "", "", "", "",
								projectId, owners, currentUser.getId());
			}
		});
		projectNameText = (TextView) headView.findViewById(R.id.project_name);
		subTaskAdapter = new SubTaskAdapter();
		subTaskList.setAdapter(subTaskAdapter);
		// Posted 100 ms after the keyboard state becomes -2 and removed on -3, so a show that is
		// still pending cannot undo a hide that happened later.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				addOwnerHintImage.setVisibility(View.VISIBLE);

				if (owners == null || owners.size() == 0) {
					peopleScroll.setVisibility(View.GONE);
				} else {
					peopleScroll.setVisibility(View.VISIBLE);
				}
			}

		};
		moreSettingButton = (TextView) findViewById(R.id.create_job_more_setting);
		moreSettingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreSettings();

			}
		});
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				// State -2 schedules the strip to show and closes the more-settings popup; state
				// -3 hides the strip now and once more after 100 ms, cancels any pending show and
				// hides the hint image.
				if (state == -2) {
					peopleScroll.postDelayed(r, 100);
					if (morePopup != null && morePopup.isShowing()) {
						morePopup.dismiss();
					}

				} else if (state == -3) {

					keyboardLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							peopleScroll.setVisibility(View.GONE);

						}
					}, 100);

					peopleScroll.removeCallbacks(r);
					peopleScroll.setVisibility(View.GONE);
					addOwnerHintImage.setVisibility(View.INVISIBLE);
				}
			}
		});
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// On a false result the dialog decides whether to finish, so nothing else happens
				// here.
				if (canDiscardEdits()) {
					finish();
				}

			}
		});
		TextView titleText = ((TextView) findViewById(R.id.groups_titlebar_left_text));
		titleText.setText("");
		TextView rightTitleText = ((TextView) findViewById(R.id.groups_titlebar_right_text));
		rightTitleText.setText("");

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An end date later than the project's end is not blocked: the user confirms it in
				// showOverdueDialog.
				if (isEndDateValid()) {
					submitTask();
				} else {
					showOverdueDialog();
				}

			}
		});
		addOwnerHintImage = (ImageView) findViewById(R.id.create_job_add_owner_hint_img);
		// Hidden until the keyboard listener reports a state.
		addOwnerHintImage.setVisibility(View.INVISIBLE);
		addOwnerNumText = (TextView) findViewById(R.id.create_job_add_owner_num);

		peopleRoot = (LinearLayout) findViewById(R.id.create_job_people_root);
		peopleScroll = (HorizontalScrollView) findViewById(R.id.create_job_people_scroll);
		peopleScroll.setVisibility(View.INVISIBLE);
		fileRoot = (LinearLayout) footView
				.findViewById(R.id.create_job_files_root);

		contentEdit = (EditText) headView.findViewById(R.id.create_job_content);
		// After each edit, the whole title is parsed for a Chinese time expression; a match sets
		// startDate and sets endDate one hour later, so a parsed 09:00 start gives a 10:00 end and
		// a 23:30 start spills to 00:30 the next day.
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String jobContent = s.toString();

				String corectTime = ChineseTimeParser.parseDateTime(
						CreateTaskActvityNew.this, jobContent);
				if (!corectTime.equals("")) {
					startDate = corectTime;
					DateTime date = new DateTime(corectTime);
					date = date.plus(0, 0, 0, 1, 0, 0, 0,
							Spillover);
					endDate = date.format("YYYY-MM-DD hh:mm:ss");
					refreshDateView();
				}

				// setText without the trailing newline fires this watcher again, but the new text
				// does not end with a newline, so the switch does not repeat.
				if (jobContent.endsWith("\n")) {// 按回车切换到富文本编辑器
					contentEdit.setText(jobContent.substring(0,
							jobContent.length() - 1));
					CommonUtils.showKeyboardDelayed(
							CreateTaskActvityNew.this, contentRichEdit);
				}

			}
		});
		contentRichEdit = (EditText) headView
				.findViewById(R.id.create_job_content_rich);
		// Delete pressed in an empty rich editor moves focus back to the title with the cursor at
		// its end; returning true consumes the key so nothing else is deleted.
		contentRichEdit.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& arg1 == KeyEvent.KEYCODE_DEL
						&& contentRichEdit.getText().toString().equals("")) {
					CommonUtils.showKeyboardDelayed(
							CreateTaskActvityNew.this, contentEdit);
					contentEdit.setSelection(contentEdit.getText().toString()
							.length());
					return true;
				}
				return false;
			}
		});
		attachmentScroll = (HorizontalScrollView) footView
				.findViewById(R.id.create_job_h_scrollview);
		attachmentScroll.setVisibility(View.GONE);
		attachmentRoot = (LinearLayout) footView
				.findViewById(R.id.create_job_attachment);

		endDateButton = (LinearLayout) findViewById(R.id.create_job_end_date_btn);
		// Opens the time settings with the current values; the answer comes back in
		// onActivityResult under result code 2.
		endDateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ActivityNavigator.startSettingJobTime(
						CreateTaskActvityNew.this, "", endDate,
						startDate, lastTime, noticeSet, "", true, true, false);

			}
		});

		addOwnerButton = (LinearLayout) findViewById(R.id.create_job_add_owner_btn);
		addOwnerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Customer mode and cross-department projects use the CRM picker: the first passes
				// the customer and the current owner ids, the second passes the project's job
				// owners. Other modes use the group user picker, which receives the owners list.
				if (getTaskMode().equals("customer_id")) {
					ArrayList<String> users = new ArrayList<String>();
					for (GroupUser user : owners) {
						users.add(user.getUser_id());
					}
					
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
							CreateTaskActvityNew.this,
							2, customerId, users);
				} else if (isCrossDepProject()) {

					ProjectItemContent item = ChatDataManager.getInstance()
							.findProjectById(projectId);
					ArrayList<String> users = new ArrayList<String>();
					for (GroupUser user : owners) {
						users.add(user.getUser_id());
					}
					
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
							CreateTaskActvityNew.this,
							5, item.getJobOwners(), users);
				} else {
					String realGroupId = groupId11;
					String fromGroupId = "";
					if (!getTaskMode().equals(
							"another_user_id")) {
						fromGroupId = realGroupId;
					}
					ActivityNavigator.startSelectGroupUser(
							CreateTaskActvityNew.this,
							5, fromGroupId, "", "",
							visible, "", "", "", "", "", "", "", "", owners);
				}

			}
		});

		subTaskButton = (LinearLayout) findViewById(R.id.create_job_sub_task_btn);
		subTaskButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openSubTaskEditor();

			}
		});

		endDateIcon = (ImageView) findViewById(R.id.create_job_end_date_icon);
		endDateText = (TextView) findViewById(R.id.create_job_end_date);

		repeatImage = (ImageView) findViewById(R.id.create_job_repeat_img);
		repeatText = (TextView) findViewById(R.id.create_job_repeat_text);

		LinearLayout footEndDateRoot = (LinearLayout) footView
				.findViewById(R.id.create_job_end_date_root);
		footEndDateRoot.setOnClickListener(new OnClickListener() {// 底部的时间

					@Override
					public void onClick(View arg0) {
						ActivityNavigator
								.startSettingJobTime(CreateTaskActvityNew.this, "",
										endDate, startDate, lastTime,
										noticeSet, "", true, true, false);

					}
				});

		LinearLayout footRepeatRoot = (LinearLayout) footView
				.findViewById(R.id.create_job_repeat_root);// 底部的重复
		footRepeatRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showRepeatDialog();

			}
		});
	}

	/**
	 * Matters only for a task in a cached project that has an end date. The result is false when
	 * the task has no end date or ends strictly after the project; an end equal to the project's
	 * end is valid. A date that fails to parse falls through to true.
	 */
	private boolean isEndDateValid() {
		if (!projectId.equals("")) {
			ProjectItemContent project = ChatDataManager.getInstance()
					.findProjectById(projectId);
			if (project != null && !project.getDate_end().equals("")) {
				if (endDate.equals("")) {
					return false;
				} else {
					try {
						DateTime date = new DateTime(endDate);
						DateTime projectEndDate = new DateTime(
								project.getDate_end());
						return !date.gt(projectEndDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return true;
	}

	/**
	 * Lets the user submit anyway when the task ends after its project; the negative button only
	 * closes the dialog.
	 */
	private void showOverdueDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setMessage("任务截止时间晚于项目截止时间,是否确定创建任务?")
				.setPositiveButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						submitTask();

					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		builder.create().show();

	}

	private String stripCarriageReturns(String str) {
		return str != null ? str.replace("", ">").replace("\r", "") : str;
	}

	/**
	 * CRLF pairs are removed before lone LF and CR, so "a\r\nb\nc" becomes "abc"; buildJobDetail
	 * uses this on the rich content, and a null input comes back as null.
	 */
	private String stripLineBreaks(String str) {
		return str != null ? str.replace("\r\n", "").replace("\n", "").replace(
				"\r", "") : str;
	}

	/**
	 * Checks run in order: a blank title with no resources is refused with a toast, and a
	 * repeating task with no end date is refused. Then the editor text is copied into the fields
	 * that buildJobDetail reads, and the task is uploaded or saved offline.
	 */
	private void submitTask() {

		if (contentEdit.getText().toString().trim().equals("")
				&& (resources == null || resources.isEmpty())) {
			CommonUtils.showToast("任务内容不能为空", 10);
			return;
		}

		if (!cycleType.equals("") && endDate.equals("")) {
			CommonUtils.showToast("循环任务不能无期限", 10);
			return;
		}

		// The editors are the source of truth at submit time; content and contentRich are cleared
		// by refreshAttachments, so they must be read back here before buildJobDetail runs.
		content = contentEdit.getText().toString();
		contentRich = contentRichEdit.getText().toString();

		hideKeyboards();
		ArrayList<FileContent> allResourceContents = new ArrayList<FileContent>();
		for (int i = 0; i < resources.size(); i++) {
			FileContent item = new FileContent(resources.get(i),
					resourceLengths.get(i));
			allResourceContents.add(item);
		}

		allResourceContents.addAll(fileContents);
		ArrayList<String> ownerIds = new ArrayList<String>();
		ArrayList<String> followerIds = new ArrayList<String>();
		for (GroupUser user : owners) {
			ownerIds.add(user.getUser_id());
		}
		for (GroupUser user : followers) {
			followerIds.add(user.getUser_id());
		}

		// The upload runs only with a network connection and when not opened from home; every
		// other case queues the task and closes the screen.
		if (CommonUtils.isNetworkConnected(this) && (!fromHome)) {
			final ProgressDialog progress = DialogUtils.createTitledDialog(
					CreateTaskActvityNew.this, "");
			progress.setCancelable(false);
			// The first post has an empty id because the server assigns one; onJobSaved rebuilds
			// the job with the returned id before caching it.
			JobDetailContent earlyPost = buildJobDetail("");

			new TaskUploadTask(earlyPost, getTaskMode(), new TaskUploadTask.SyncListener() {

				@Override
				public void onStart() {

					if (progress != null) {
						progress.show();
					}
				}

				@Override
				public void onFinish() {
					if (progress != null) {
						progress.cancel();
					}

				}

				@Override
				public void onJobSaved(JobItemContent item) {
					JobDetailContent job = buildJobDetail(item.getId());
					TaskSyncTask.cacheTask(job);
					ChatDataManager.getInstance().addOrUpdateJob(item);
					// Remembers the context just used in AppConstants so that later screens can
					// start from it.
					AppConstants.lastGroupId = groupId11;
					AppConstants.lastProjectId = projectId;
					AppConstants.lastCustomerId = customerId;
					Intent intent = new Intent();

					intent.putExtra("INTENT_JOB_LIST_KEY", (Parcelable) item);

					intent.putExtra("INTENT_GROUP_ID_KEY", groupId11);
					intent.putExtra("INTENT_PROJECT_ID_KEY",
							projectId);
					intent.putExtra("INTENT_CUSTOMER_ID_KEY",
							customerId);
					// Result code 6 carries the saved item and the context ids back to the caller,
					// and the finish is delayed by the application helper.
					setResult(6, intent);
					CommonUtils.showUndoToast(item.getId());
					IKanApplication.finishActivityDelayed(CreateTaskActvityNew.this);
					UmengEvents.recordEvent(CreateTaskActvityNew.this,
							"CREATE_TASK");
				}

				@Override
				public void onFailure() {
					CommonUtils.showToast("", 10);

				}
			}, false).execute();
		} else {

			saveOffline();
			IKanApplication.finishActivityDelayed(this);
		}
	}
 

	/**
	 * Marks the more button as selected, builds the popup on first use and shows it below
	 * bottomFlagView. The arrow's left margin is the value of CommonUtils.getScreenWidthMinusDp
	 * minus half the button width minus 8 dp, so with 1080, a 200 px button and 8 dp equal to 24
	 * px it comes to 1080 - 100 - 24 = 956; this runs only on the first open.
	 */
	private void showMoreSettings() {
		moreSettingButton.setSelected(true);
		if (morePopup == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View popup = inflater.inflate(
					R.layout.dialog_more_setting_popup, null, false);
			morePopup = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			morePopup.setFocusable(true);
			morePopup.setOutsideTouchable(true);
			// A non-null background lets the outside-touch setting dismiss the popup on older
			// platform versions.
			morePopup.setBackgroundDrawable(new BitmapDrawable());
			final ImageView levelImage = (ImageView) popup
					.findViewById(R.id.create_job_level_image);
			final ImageView visibleIcon = (ImageView) popup
					.findViewById(R.id.task_visible_img);
			taskVisibleRoot = popup.findViewById(R.id.task_visible_root);
			updateLevelIcon(levelImage);
			popup.findViewById(R.id.create_job_level_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showLevelDialog(levelImage);

						}
					});
			popup.findViewById(R.id.create_job_file_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showAttachmentMenu();

						}
					});
			popup.findViewById(R.id.create_job_voice_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							openVoiceInput();

						}
					});
			popup.findViewById(R.id.create_job_repeat_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showRepeatDialog();

						}
					});
			popup.findViewById(R.id.create_job_follows_btn)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (getTaskMode().equals("customer_id")) {
								ArrayList<String> users = new ArrayList<String>();
								for (GroupUser user : followers) {
									users.add(user.getUser_id());
								}
								
								ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
										CreateTaskActvityNew.this,
										3,
										customerId, users);
							} else {
								String realGroupId = groupId11;
								String fromGroupId = "";
								if (!getTaskMode().equals(
										"another_user_id")) {
									fromGroupId = realGroupId;
								}
								ActivityNavigator
										.startSelectGroupUser(CreateTaskActvityNew.this,
												11,
												fromGroupId, "", "", visible,
												"", "", "", "", "", "", "",
												"", followers);
							}

						}
					});
			visibleIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (visible.equals("group_all")) {
						visible = "";
					} else {
						visible = "";
					}
					updateVisibleIcon(visibleIcon);
				}
			});

			// Undoes the selected state set when the popup was opened.
			morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					moreSettingButton.setSelected(false);

				}
			});

			View imgView = popup
					.findViewById(R.id.dialog_more_setting_flag);
			int right = CommonUtils.getScreenWidthMinusDp(this, 0)
					- (moreSettingButton.getWidth() / 2);
			LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams) imgView
					.getLayoutParams();
			imgLayoutParams.leftMargin = right - CommonUtils.dpToPx(8);
			imgView.setLayoutParams(imgLayoutParams);

			updateVisibleIcon(visibleIcon);

		}
		// getPopupOffset runs on every show, so the visibility row and the upward shift follow the
		// current context.
		morePopup.showAsDropDown(bottomFlagView, 0, -CommonUtils.dpToPx(getPopupOffset()));
	}
	
	/**
	 * Has a side effect: it also shows or hides the visibility row, which is why the height
	 * differs. The row is shown, giving a 90 dp offset, for a cross-department project or any
	 * group; it is hidden, giving 49 dp, when there is no group. taskVisibleRoot exists only after
	 * showMoreSettings has built the popup, and the other callers check morePopup first.
	 */
	private int getPopupOffset () {
		if (isCrossDepProject()) {
			
			taskVisibleRoot.setVisibility(View.VISIBLE);
			return 90;
		}
		if (groupId11.equals("")) {
			taskVisibleRoot.setVisibility(View.GONE);
			return 49;
		} else {
			taskVisibleRoot.setVisibility(View.VISIBLE);
			return 90;
		}
	}

	/**
	 * "group_all" gets the disabled drawable and every other value gets the enabled one.
	 */
	private void updateVisibleIcon(ImageView icon) {
		if (this.visible.equals("group_all")) {
			icon.setImageResource(R.drawable.android_button_disable);
		} else {
			icon.setImageResource(R.drawable.android_button_enable);
		}
	}

	/**
	 * A customer id takes precedence over a group id, and with neither the empty mode is returned;
	 * callers compare the result with "customer_id", "another_user_id" and "from_group_id".
	 */
	public String getTaskMode() {
		if (customerId != null && (!customerId.equals(""))) {
			return "customer_id";
		}

		if (groupId11 != null && (!groupId11.equals(""))) {
			if (groupId11.startsWith("")) {
				return "another_user_id";
			}
			return "from_group_id";
		}

		return "";
	}
	/**
	 * True only when there is no group and the project is cached with is_crossdep "true".
	 */
	private boolean isCrossDepProject () {
		if (groupId11.equals("") && !projectId.equals("")) {
			ProjectItemContent item = ChatDataManager.getInstance().findProjectById(projectId);
			if (item != null && item.getIs_crossdep().equals("true")) {
				return true;
			}
		}
		return false;
		
		
	}
	/**
	 * Same preconditions as isCrossDepProject, but it asks the project whether it is private.
	 */
	private boolean isPrivateProject () {
		if (groupId11.equals("") && !projectId.equals("")) {
			ProjectItemContent item = ChatDataManager.getInstance().findProjectById(projectId);
			if (item != null && item.checkIsPrivateProject()) {
				return true;
			}
		}
		return false;
		
		
	}

	/**
	 * Copies the current fields into a new JobDetailContent. The id is empty for the first upload,
	 * the server id after a save and an offline-prefixed timestamp for the offline queue. Only one
	 * of group, customer or peer uid is set, chosen by getTaskMode.
	 */
	private JobDetailContent buildJobDetail(String jobId) {

		JobDetailContent job = new JobDetailContent();

		job.setAvatar(currentUser.getAvatar());
		job.setContent(content);
		job.setContent_rich(stripLineBreaks(contentRich));
		job.setCreated("");
		job.setCycle_type(cycleType);
		job.setCycle_end(cycleEnd);
		job.setEnd_date(endDate);
		job.setStart_date(startDate);
		job.setSchedule_duration(lastTime);
		job.setEnd_minutes("");
		job.setFeeds(null);

		job.setProject_id(projectId);
		if (workPlanId != null) {
			job.setWorkplan_id(workPlanId);
		}
		if (getTaskMode().equals("from_group_id")) {
			job.setFrom_group_id(groupId11);
			job.setFrom_group_name("");
		} else if (getTaskMode().equals("customer_id")) {
			job.setCustomer_id(customerId);
		} else {
			job.setP2p_another_uid(getP2pAnotherUid());
		}
		job.setVisible(visible);
		// A task without a group is forced to owner_only unless it belongs to a cross-department
		// project, so a group-less task in an ordinary project ignores the chosen visibility.
		if (job.getFrom_group_id().equals("")) {
			if (job.getProject_id().equals("")) {
				job.setVisible("owner_only");
			} else {
				if (!isCrossDepProject()) {
					job.setVisible("owner_only");
				}

			}
		}

		job.setId(jobId);
		if (cycleType.equals("")) {
			job.setIs_cycle("0");
		} else {
			job.setIs_cycle("1");
		}

		job.setLevel(level);
		job.setModified("");
		job.setNickname(currentUser.getNickname());
		job.setOwners(owners);
		job.setNotice_set(noticeSet);
		job.setProject_id(projectId);
		job.setProject_title("");
		job.setStatu("2-normal");
		job.setUser_id(currentUser.getId());
		ArrayList<String> allFollowerContents = new ArrayList<String>();
		// Followers are sent as user ids only.
		for (GroupUser user : followers) {
			allFollowerContents.add(user.getUser_id());
		}
		job.setFollowers(allFollowerContents);
		ArrayList<GroupFileContent> allFileContents = new ArrayList<GroupFileContent>();
		for (int i = 0; i < fileContents.size(); i++) {
			GroupFileContent item = new GroupFileContent();
			// Files are sent with getUrl2 as the URL and typed "files".
			item.setFile_url(fileContents.get(i).getUrl2());
			item.setTitle(fileContents.get(i).getTitle());
			item.setType("files");
			allFileContents.add(item);
		}
		job.setResource(resources);
		job.setResource_length(resourceLengths);
		job.setFiles(allFileContents);

		// Each subtask takes the parent's customer, group, project and visibility, changing the
		// entries of subTasks in place before they are attached.
		for (JobDetailContent subJob : subTasks) {
			subJob.setCustomer_id(job.getCustomer_id());
			subJob.setFrom_group_id(job.getFrom_group_id());
			subJob.setProject_id(job.getProject_id());
			subJob.setVisible(job.getVisible());
		}
		job.setSubtasks(subTasks);

		return job;
	}
	
	public String getP2pAnotherUid() {
		return groupId11.replaceFirst("", "");
	}

	/**
	 * The offline id is "offline" followed by the current milliseconds; TaskSyncTask queues the
	 * job for later upload. The job lists are flagged for reload only when the screen was not
	 * opened from home. The caller gets result code 6 with the context ids but no job item.
	 */
	private void saveOffline() {
		JobDetailContent post = buildJobDetail("offline"
				+ System.currentTimeMillis());
		TaskSyncTask.addTask(this, post);
		if (!fromHome) {
			AppConstants.jobsNeedReload = true;
		}
		Intent intent = new Intent();

		intent.putExtra("INTENT_GROUP_ID_KEY", groupId11);
		intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
		intent.putExtra("INTENT_CUSTOMER_ID_KEY", customerId);
		setResult(6, intent);
		AppConstants.lastGroupId = groupId11;
		AppConstants.lastProjectId = projectId;
		AppConstants.lastCustomerId = customerId;
	}

	/**
	 * Any level other than the two higher ones shows the normal icon.
	 */
	private void updateLevelIcon(ImageView levelImage) {
		if (level.equals("3-very_important")) {
			levelImage.setImageResource(R.drawable.icon_newtask_veryveryimportant);
		} else if (level.equals("2-important")) {
			levelImage
					.setImageResource(R.drawable.icon_newtask_veryimportant);
		} else {
			levelImage.setImageResource(R.drawable.icon_newtask_important);
		}
	}

	/**
	 * 显示见面中重复的UI
	 */
	private void refreshRepeatView() {
		// Without a repeat type both the repeat icon and its text are hidden; with one, both are
		// shown.
		if (cycleType.equals("")) {
			repeatText.setText("");
			repeatImage.setImageResource(R.drawable.group_task_no_repeat);
			repeatText.setVisibility(View.GONE);
			repeatImage.setVisibility(View.GONE);
		} else {
			repeatImage.setImageResource(R.drawable.group_task_repeat);
			if (cycleType.equals("every_day")) {
				repeatText.setText("");
			} else if (cycleType.equals("every_workday")) {
				repeatText.setText("");
			} else if (cycleType.equals("")) {
				repeatText.setText("");
			} else if (cycleType.equals("every_month")) {
				repeatText.setText("");

			} else if (cycleType.equals("every_year")) {
				repeatText.setText("");

			}

			repeatText.setVisibility(View.VISIBLE);
			repeatImage.setVisibility(View.VISIBLE);

		}
	}
	/**
	 * The label is chosen in priority order customer, project, group; when the chosen customer or
	 * project is not cached, the text is left as it was.
	 */
	private void refreshProjectName () {
		if (!customerId.equals("")) {
			CustomerItemContent	item = ChatDataManager.getInstance().getCustomerItem(customerId);
			if (item != null) {
				projectNameText.setText("" + item.getName());
			}
		} else if (!projectId.equals("")) {
			ProjectItemContent item = ChatDataManager.getInstance().findProjectById(projectId);
			if (item != null) {
				projectNameText.setText("" + item.getTitle());
			}
		} else {
			if (!getTaskMode().equals("from_group_id")) {
				projectNameText.setText("");
			} else {
				GroupInfo info = ChatDataManager.getInstance().findGroupInfo(groupId11);
				if (info == null) {
					projectNameText.setText("");
				} else {
					projectNameText.setText("" + info.getGroup_name());
				}
			}
		}
	}

	/**
	 * Covers four cases: neither date hides the row, only an end or only a start shows that one
	 * date, and both dates show "start - end", each formatted by toShortDateTimeFromMinute.
	 */
	private void refreshDateView() {
		endDateText.setVisibility(View.VISIBLE);
		endDateIcon.setVisibility(View.VISIBLE);
		if (endDate.equals("") && startDate.equals("")) {
			endDateText.setVisibility(View.GONE);
			endDateIcon.setVisibility(View.GONE);
		} else if (!endDate.equals("") && startDate.equals("")) {
			endDateText.setText(""
					+ CommonUtils.toShortDateTimeFromMinute(endDate));

		} else if (endDate.equals("") && !startDate.equals("")) {
			endDateText.setText(CommonUtils
					.toShortDateTimeFromMinute(startDate)
					+ "");

		} else {
			endDateText.setText(CommonUtils
					.toShortDateTimeFromMinute(startDate)
					+ " - "
					+ CommonUtils.toShortDateTimeFromMinute(endDate));
		}

	}

	/**
	 * Maps the level to a dialog index (very important 0, important 1, otherwise 2). A choice of 3
	 * leaves the level unchanged; any other choice resets it to normal and then raises it for 0 or
	 * 1, so choosing 2 gives "1-normal".
	 */
	public void showLevelDialog(final ImageView levelImage) {
		int selected = 2;
		if (level.equals("3-very_important")) {
			selected = 0;
		} else if (level.equals("2-important")) {
			selected = 1;
		}

		FlagSelectDialog dialog = new FlagSelectDialog(this,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int which) {
						if (which != 3) {
							level = "1-normal";
							if (which == 0) {
								level = "3-very_important";

							} else if (which == 1) {
								level = "2-important";

							}

							updateLevelIcon(levelImage);
						}

					}
				});
		dialog.showWithLevel(selected);

	}

	/**
	 * A repeat rule needs an end date, matching the check in submitTask; the chosen rule comes
	 * back under request code 75.
	 */
	public void showRepeatDialog() {
		if (endDate.equals("")) {
			CommonUtils.showToast("无期限任务不能设置循环", 10);
		} else {
			ActivityNavigator.startJobSetRepeat(CreateTaskActvityNew.this,
					"", cycleType, cycleEnd);
		}
	}

	/**
	 * Pushes pending content into the editors only once, then clears it, so later refreshes such
	 * as onResume do not overwrite what the user typed. It then rebuilds the attachment strip from
	 * resources followed by fileContents.
	 */
	private void refreshAttachments() {
		if (content != null && (!content.equals(""))) {
			contentEdit.setText(content);
			contentEdit.setSelection(content.length());
			content = "";

		}
		if (contentRich != null && !contentRich.equals("")) {

			contentRichEdit.setText(contentRich);
			contentRich = "";
		}
		attachmentAdapter.clear();
		ArrayList<Object> all = new ArrayList<Object>();
		if (resources != null) {
			all.addAll(resources);
		}
		if (fileContents != null) {
			all.addAll(fileContents);
		}
		attachmentAdapter.setItems(all);
	}

	/**
	 * Repaints every view and reopens the keyboard when the base class reports a user change.
	 */
	@Override
	public void onUserChanged(boolean userChanged) {
		refreshAll();
		CommonUtils.showKeyboardDelayed(this, contentEdit);

	}

	/**
	 * Set by launchCamera and read when the request 8 result arrives.
	 */
	private String photoPath = "";

	/**
	 * The camera writes its picture to a new file named by the current milliseconds under
	 * IMAGE_DIR; the result is handled under request code 8.
	 */
	public void launchCamera() {
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File dest = new File(photoPath);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest));
		startActivityForResult(cameraIntent, 8);
	}

	public void launchGallery() {
		ActivityNavigator.startPhotoSelector(this, false);
	}

	/**
	 * Shows a confirmation dialog; on the positive button the path is removed from both parallel
	 * lists at the same index, and a path not in resources is ignored.
	 */
	public void setLabel(final String path) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				int index = resources.indexOf(path);
				if (index != -1) {
					resources.remove(index);
					resourceLengths.remove(index);
					refreshAttachments();
				}
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.show();
	}

	/**
	 * Removes the file by equality on the positive button, and a file already gone is ignored.
	 */
	public void confirmDeleteAttachment(final FileContent file) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				int index = fileContents.indexOf(file);
				if (index != -1) {
					fileContents.remove(index);
					refreshAttachments();

				}

			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		builder.show();
	}

	public void showAttachmentMenu() {
		// The keyboards are hidden first so the chooser dialog is not covered.
		hideKeyboards();
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("");
		items.add("");
		items.add("");
		items.add("");

		final CharSequence items2[] = new CharSequence[items.size()];
		items.toArray(items2);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
				CharSequence item = items2[which];
				if (item.equals("")) {
					launchCamera();
				} else if (item.equals("")) {
					launchGallery();
				} else if (item.equals("")) {

					ActivityNavigator.startFileChooser(CreateTaskActvityNew.this);

				}

			}
		}).setTitle("");
		builder.create().show();
	}

	/**
	 * A non-empty transcript is appended to the title and becomes the pending content, and its
	 * audio clips are added to both parallel lists. Only the new text is parsed for a time, using
	 * the same one-hour end rule as the title watcher. An empty transcript adds nothing, not even
	 * the audio.
	 */
	public void openVoiceInput() {
		hideKeyboards();
		VoiceRecordDialog dialog = new VoiceRecordDialog(this, false,
				new VoiceRecordDialog.VoiceResultListener() {

					@Override
					public void onResult(String fullText,
							ArrayList<String> resources,
							ArrayList<String> resourceLengths) {
						if (!fullText.equals("")) {
							String newContent = contentEdit.getText()
									.toString() + fullText;
							contentEdit.setText(newContent);
							contentEdit.setSelection(newContent.length());
							content = newContent;
							CreateTaskActvityNew.this.resources
									.addAll(resources);
							CreateTaskActvityNew.this.resourceLengths
									.addAll(resourceLengths);
							refreshAttachments();
							String corectTime = ChineseTimeParser
									.parseDateTime(
											CreateTaskActvityNew.this,
											fullText);
							if (!corectTime.equals("")) {
								startDate = corectTime;
								DateTime date = new DateTime(
										corectTime);
								date = date
										.plus(0, 0, 0, 1, 0, 0, 0,
												Spillover);
								endDate = date
										.format("YYYY-MM-DD hh:mm:ss");
								refreshDateView();
							}

						}

					}
				});
		dialog.show();
	}

	/**
	 * Rebuilds every avatar from owners. The count text is capped at "99", so 120 owners show "99"
	 * and 5 show "5". The strip is hidden when there are no owners or the keyboard state is -3,
	 * shown for -2, and left alone for any other state.
	 */
	private void refreshOwnerAvatars() {
		peopleRoot.removeAllViews();
		int size = owners.size();
		addOwnerNumText.setText(size > 99 ? "99" : size
				+ "");
		for (int i = 0; i < size; i++) {
			GroupUser user = owners.get(i);
			addOwnerAvatar(peopleRoot, user, i, 0);
		}
		if (size == 0 || keyboardLayout.getKeyboardState() == -3) {
			peopleScroll.setVisibility(View.GONE);
		} else if (keyboardLayout.getKeyboardState() == -2) {
			peopleScroll.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The divider above the subtask list appears only when there are subtasks.
	 */
	private void refreshSubTasks() {
		if (subTasks == null || subTasks.isEmpty()) {
			topDivider.setVisibility(View.GONE);
		} else {
			topDivider.setVisibility(View.VISIBLE);
		}
		subTaskAdapter.notifyDataSetChanged();
	}

	/**
	 * Each owner gets a 50 dp round avatar with 2 dp padding; tapping it opens showOwnerMenu for
	 * that user.
	 */
	private void addOwnerAvatar(ViewGroup parent, final GroupUser user, int index,
			int marginLeft) {

		CircleAvatar img = new CircleAvatar(this);

		int padding = CommonUtils.dpToPx(2);
		img.setPadding(padding, padding, padding, padding);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showOwnerMenu(user);

			}
		});
		ImageLoader.getInstance().displayImage(user.getAvatar(),
				img, DefaultBitmaps.getTransparent(), resourceHolder);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				CommonUtils.dpToPx(50), CommonUtils.dpToPx(50));

		lp.topMargin = 0;
		parent.addView(img, lp);

	}

	public void showSubTaskMenu(final JobDetailContent job) {

		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("");
		items.add("");
		items.add("");
		final CharSequence items2[] = new CharSequence[items.size()];
		items.toArray(items2);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
				CharSequence item = items2[which];
				if (item.equals("")) {
					editingSubTask = job;

					ActivityNavigator.startCreateSubTask(CreateTaskActvityNew.this,
							null, editingSubTask);
				} else if (item.equals("")) {

					subTasks.remove(job);
					refreshSubTasks();
				}

			}
		}).create().show();

	}

	/**
	 * Only the removal entry has an action: it removes the user by GroupUser equality and repaints
	 * the avatars.
	 */
	public void showOwnerMenu(final GroupUser user) {

		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("从责任人中移除");
		items.add("");
		final CharSequence items2[] = new CharSequence[items.size()];
		items.toArray(items2);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
				CharSequence item = items2[which];
				if (item.equals("从责任人中移除")) {
					owners.remove(user);
					refreshOwnerAvatars();
				}

			}
		}).create().show();

	}

	/**
	 * refreshAttachments goes first because it also moves pending content into the editors.
	 */
	private void refreshAll() {
		refreshAttachments();
		refreshOwnerAvatars();
		refreshProjectName();
		refreshDateView();
		refreshRepeatView();
		refreshSubTasks();

	}

	/**
	 * Backs the subtask ListView. Implements DynamicListView.Swappable so that drag reordering
	 * swaps entries in subTasks.
	 */
	public class SubTaskAdapter extends BaseAdapter implements
			DynamicListView.Swappable {

		@Override
		public int getCount() {
			return subTasks.size();
		}

		@Override
		public Object getItem(int arg0) {
			return subTasks.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Treats its argument as a list position that counts the header row, so subtract one;
			// positions outside the list give id 0.
			int location = arg0 - 1; // Offset for the list header
			if (location >= 0 && location < getCount()) {
				// Ids come from the item's hashCode, matching the stable-ids claim below.
				return getItem(location).hashCode();

			}
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses the holder stored as the view's tag, and rebinds the text and the tap handler on
		 * every call, so a recycled row opens the menu for its current job.
		 */
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			SubTaskViewHolder holder = null;
			if (arg1 == null) {
				holder = new SubTaskViewHolder();
				arg1 = getLayoutInflater().inflate(
						R.layout.attachment_create_job_subjob_item_new, null);
				holder.content = (TextView) arg1
						.findViewById(R.id.sub_task_content);
				holder.root = (RelativeLayout) arg1
						.findViewById(R.id.sub_task_root);
				arg1.setTag(holder);
			} else {
				holder = (SubTaskViewHolder) arg1.getTag();
			}
			final JobDetailContent job = (JobDetailContent) getItem(arg0);
			
			holder.content.setText(CommonUtils.getJobDetailDisplayText(job));

			holder.root.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showSubTaskMenu(job);

				}
			});
			CommonUtils.bindLinkifyClick(holder.content, holder.root);
			return arg1;
		}

		/**
		 * List positions include the header, so moving from 1 to 3 swaps subTasks[0] and
		 * subTasks[2]; a position outside the list does nothing.
		 */
		@Override
		public void swapItems(int from, int to) {
			int realFrom = from - 1;
			int realTo = to - 1;
			if (realFrom < 0 || realFrom >= getCount() || realTo < 0
					|| realTo >= getCount()) {
				return;
			}
			JobDetailContent job = subTasks.get(realFrom);
			subTasks.set(realFrom, subTasks.get(realTo));
			subTasks.set(realTo, job);
		}

		public class SubTaskViewHolder {
			RelativeLayout root;
			TextView content;
		}

	}

	/**
	 * Each path is stored with its file size as a string, so the two lists stay the same length.
	 */
	public void addPhotos(List<String> photos) {
		for (String path : photos) {
			resources.add(path);
			resourceLengths.add("" + CommonUtils.getFileSize(path));
		}
		refreshAttachments();
	}

	/**
	 * Result codes 2, 3 and 48 are matched first, whatever the request code; every later branch
	 * needs both its request code and RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == 2) {
			// Keeps the previous start so that a copied task's subtasks can follow a changed start
			// date.
			String oldStartDate = startDate;

			endDate = intent.getStringExtra("INTENT_JOB_END_TIME_KEY");
			noticeSet = intent.getStringArrayListExtra("INTENT_JOB_REMIND_KEY");

			startDate = intent.getStringExtra("INTENT_JOB_START_TIME_KEY");
			lastTime = intent.getStringExtra("INTENT_JOB_LAST_TIME_KEY");
			Log.v("mStartDate", startDate);
			Log.v("mOldDate", oldStartDate);
			// Only for copies where both starts are set and different. The milliseconds difference
			// becomes whole minutes: a 09:00 start moved to 10:30 differs by 5,400,000 ms, which
			// is 5400 s and then 90 min, so every subtask date moves 90 minutes later; leftover
			// seconds are dropped.
			if (oldStartDate != null && !oldStartDate.equals("") && startDate != null && !startDate.equals("") && !oldStartDate.equals(startDate) && isCopy) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				DateTime newStartDate;
				newStartDate = new DateTime(startDate);
				DateTime dateold = new DateTime(oldStartDate);
				long old = newStartDate.getMilliseconds(TimeZone.getDefault());
				long old2 = dateold.getMilliseconds(TimeZone.getDefault());
				int deltaSeconds = (int) (0.001 * (old - old2));
				int deltaMins = deltaSeconds / 60;
				shiftDates(deltaMins, false);
			}
			refreshDateView();

		} else if (resultCode == 3) { //负责人

			// A missing owner list keeps the current owners; a non-empty visibility from the
			// picker replaces visible.
			ArrayList<GroupUser> ownersContent = intent.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");

			if (ownersContent != null) {
				owners = ownersContent;
				refreshOwnerAvatars();
			}
			jobId = intent.getStringExtra("INTENT_JOB_ID_KEY");
			String fixVisible = intent.getStringExtra("INTENT_JOB_VISIBLE_KEY");

			if (fixVisible != null && !fixVisible.equals("")) {
				visible = fixVisible;
			}

		} else if (resultCode == 48) {
			// A missing follower list keeps the current followers.
			ArrayList<GroupUser> followersContent = intent.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			if (followersContent != null) {
				followers = followersContent;
			}
		}

		else if ((requestCode == 8)
				&& resultCode == RESULT_OK) {

			// A null or empty upload copy of the camera photo means nothing is added.
			String imagePath = CommonUtils.createTempUploadImage(photoPath);
			if (imagePath == null || imagePath.equals("")) {
				return;
			}

			ArrayList<String> photos = new ArrayList<String>();
			photos.add(imagePath);
			addPhotos(photos);
		} else if ((requestCode == 11)
				&& resultCode == RESULT_OK) {

			addPhotos((List<String>) intent.getExtras().getSerializable(
					"key_photos")); // a list of paths to photos.
		} else if ((requestCode == 31)
				&& resultCode == RESULT_OK) {
			// Image files picked in the file chooser join resources like photos; any other file
			// goes into fileContents with length "0", type "files" and its chosen name.
			String filePath = intent
					.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = intent
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath == null || filePath.equals("")) {
				return;
			}
			if (CommonUtils.isImageFile(filePath)) {
				ArrayList<String> photos = new ArrayList<String>();
				photos.add(filePath);
				addPhotos(photos);
			} else {
				FileContent file = new FileContent(filePath, "0");
				file.setType("files");
				file.setTitle(fileName);
				fileContents.add(file);
				refreshAttachments();

			}

		} else if (resultCode == RESULT_OK
				&& requestCode == 33) {
			// Choosing a project drops the customer, then reloadOwners keeps only the owners valid
			// for it.
			ProjectItemContent item = (ProjectItemContent) intent
					.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
			projectId = item.getId();
			customerId = "";
			refreshProjectName();
			reloadOwners();

		} else if (resultCode == RESULT_OK
				&& requestCode == 36) {

			String realGroupId = intent
					.getStringExtra("INTENT_GROUP_ID_KEY");
			// changeGroup clears projectId, so changeProject must run after it to restore the
			// project from the result.
			changeGroup(realGroupId);
			String pjId = intent
					.getStringExtra("INTENT_PROJECT_ID_KEY");

			changeProject(pjId);
			reloadOwners();

		} else if (requestCode == 44
				&& resultCode == RESULT_OK) {
			String pjId = intent
					.getStringExtra("INTENT_PROJECT_ID_KEY");

			changeProject(pjId);
			reloadOwners();
		} else if (requestCode == 49
				&& resultCode == RESULT_OK) {

			// Replaces the subtask being edited, or appends a new one; a null result leaves the
			// list as it was. editingSubTask is reset either way, and the continue flag opens the
			// editor again with a fresh subtask.
			JobDetailContent subTask = (JobDetailContent) intent
					.getSerializableExtra("INTENT_JOB_JSON_KEY");
			if (subTask != null) {
				int index = subTasks.indexOf(editingSubTask);
				if (index != -1) {
					subTasks.set(index, subTask);
				} else {
					subTasks.add(subTask);
				}
			}
			editingSubTask = null;
			refreshSubTasks();
			boolean continueCreate = intent.getBooleanExtra(
					"INTENT_CONTINUE_CREATE_SUBTASK_KEY", false);
			if (continueCreate) {
				openSubTaskEditor();
			}
		}

		else if (requestCode == 61
				&& resultCode == RESULT_OK) {

			String fixCustomerId = intent
					.getStringExtra("INTENT_CUSTOMER_ID_KEY");

			changeCustomer(fixCustomerId);
			reloadOwners();
		} else if (requestCode == 75
				&& resultCode == RESULT_OK) {
			// Either value may be null if the result lacks the key.
			cycleType = intent
					.getStringExtra("INTENT_JOB_CYCLE_TYPE_KEY");
			cycleEnd = intent
					.getStringExtra("INTENT_JOB_CYCLE_END_KEY");

			refreshRepeatView();

		} else if (requestCode == 89
				&& resultCode == RESULT_OK) {

			String fixCustomerId = intent
					.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			String realGroupId = intent
					.getStringExtra("INTENT_GROUP_ID_KEY");
			String pjId = intent
					.getStringExtra("INTENT_PROJECT_ID_KEY");

			// Applied in order customer, group, project: with all three present, changeGroup
			// clears the customer and project, then changeProject restores the project and clears
			// the customer again, so only the group and project remain.
			if (fixCustomerId != null) {
				changeCustomer(fixCustomerId);
			}
			if (realGroupId != null) {
				changeGroup(realGroupId);
			} else {
				groupId11 = "";
			}

			if (pjId != null) {
				changeProject(pjId);

			}
			reloadOwners();

		}

	}

	/**
	 * Starts a fresh subtask carrying the parent's context, visibility, dates, duration and
	 * owners, with empty repeat fields; the keyboards are hidden before the editor opens, and its
	 * result arrives under request code 49.
	 */
	private void openSubTaskEditor() {
		editingSubTask = new JobDetailContent();
		if (getTaskMode().equals("customer_id")) {
			editingSubTask.setCustomer_id(customerId);
		} else if (getTaskMode().equals("from_group_id")) {
			editingSubTask.setFrom_group_id(groupId11);
			editingSubTask.setFrom_group_name("");
		} else {

			editingSubTask.setP2p_another_uid(getP2pAnotherUid());
		}

		editingSubTask.setProject_id(projectId);
		editingSubTask.setVisible(visible);
		editingSubTask.setCycle_type("");
		editingSubTask.setIs_cycle("");
		editingSubTask.setStart_date(startDate);
		editingSubTask.setEnd_date(endDate);
		editingSubTask.setSchedule_duration(lastTime);
		editingSubTask.setCustomer_id(customerId);
		editingSubTask.setOwners(owners);
		hideKeyboards();
		ActivityNavigator.startCreateSubTask(CreateTaskActvityNew.this, null,
				editingSubTask);
	}

	private void hideKeyboards() {
		CommonUtils.hideKeyboard(this, contentEdit);
		CommonUtils.hideKeyboard(this, contentRichEdit);
	}

	/**
	 * Clears the customer, moves every subtask to the new project and repaints the label; the
	 * group is left as it is.
	 */
	private void changeProject(String pjId) {
		customerId = "";
		projectId = pjId;
		if (subTasks != null) {
			for (int i = 0; i < subTasks.size(); i++) {
				JobDetailContent job = subTasks.get(i);
				job.setProject_id(projectId);

			}
		}
		
		refreshProjectName();
	}

	private void changeGroup(String realGroupId) {
		// Ignored only when the current mode is another_user_id and the new id is empty. Otherwise
		// the group changes, subtasks move to it with their customer cleared, project and customer
		// reset, and an open popup is shown again so its offset and visibility row fit the new
		// context.
		if (!getTaskMode().equals("another_user_id") || (!realGroupId.equals(""))) {
			groupId11 = realGroupId;
			if (subTasks != null) {
				for (int i = 0; i < subTasks.size(); i++) {
					JobDetailContent job = subTasks.get(i);
					job.setFrom_group_id(realGroupId);
					job.setCustomer_id("");
				}
			}
			projectId = "";
			customerId = "";
			if (morePopup !=null && morePopup.isShowing()) {
				morePopup.dismiss();
				morePopup.showAsDropDown(bottomFlagView, 0, -CommonUtils.dpToPx(getPopupOffset()));
			}
			refreshProjectName();
		}

	}

	/**
	 * Keeps only the previous owners who are valid in the new context: customer managers, members
	 * or owners of a cross-department project, or members of the group; in another_user mode the
	 * current user alone. An uncached customer, project or group keeps nobody, and when nobody is
	 * left loadDefaultOwners supplies the defaults. Each subtask then gets its own new list
	 * holding those owners.
	 */
	private void reloadOwners() {

		ArrayList<GroupUser> oldOwners = new ArrayList<GroupUser>();

		oldOwners.addAll(owners);
		owners.clear();
		UserProfile currentUser = UserSession.getCurrentUser();
		if (getTaskMode().equals("customer_id")) {

			CustomerItemContent customer = ChatDataManager.getInstance()
					.getCustomerItem(customerId);

			if (customer != null) {
				for (GroupUser user : oldOwners) {
					if (customer.isCustomerManager(user.getUser_id())) {
						owners.add(user);
					}

				}

			}

		} else if (getTaskMode().equals("another_user_id")) {

			GroupUser user = new GroupUser();
			user.setUser_id(currentUser.getId());
			user.setNickname(currentUser.getNickname());
			user.setAvatar(currentUser.getAvatar());
			owners.add(user);
		} else if (isCrossDepProject()) {
			ProjectItemContent item = ChatDataManager.getInstance()
					.findProjectById(projectId);
			if (item != null && item.getIs_crossdep().equals("true")) {

				for (GroupUser user : oldOwners) {
					if (item.isMember(user.getUser_id())
							|| item.isOwner(user.getUser_id())) {
						owners.add(user);
					}

				}
			}
		} else {

			GroupInfo info = ChatDataManager.getInstance().findGroupInfo(
					groupId11);

			if (info != null) {

				for (GroupUser user : oldOwners) {
					if (info.getUser(user.getUser_id()) != null) {
						owners.add(user);
					}

				}

			}

		}
		if (owners.isEmpty()) {
			loadDefaultOwners();
		}
		for (JobDetailContent subJob : subTasks) {
			subJob.setOwners(new ArrayList<GroupUser>());
			subJob.getOwners().addAll(owners);
		}

	}

	/**
	 * Clears the group, project, followers and owners and retargets every subtask to the customer;
	 * owners stay empty until the caller's reloadOwners, which then falls back to the customer
	 * defaults.
	 */
	private void changeCustomer(String fixCustomerId) {
		customerId = fixCustomerId;
		groupId11 = "";
		projectId = "";
		followers.clear();
		owners.clear();
		if (subTasks != null) {
			for (int i = 0; i < subTasks.size(); i++) {
				JobDetailContent job = subTasks.get(i);
				job.setFrom_group_id("");
				job.setProject_id("");
				job.setCustomer_id(fixCustomerId);

			}
		}
		if (morePopup !=null && morePopup.isShowing()) {
			morePopup.dismiss();
			morePopup.showAsDropDown(bottomFlagView, 0, -CommonUtils.dpToPx(getPopupOffset()));
		}
		refreshProjectName();
	}

	/**
	 * The back key is consumed while the discard dialog is showing, since that dialog finishes the
	 * screen itself; with nothing to lose, the default handling closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!canDiscardEdits()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
