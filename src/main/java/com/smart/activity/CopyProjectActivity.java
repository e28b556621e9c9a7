/*
 * Copies an existing project into a new one. onCreate reads the source project from the
 * ChatDataManager cache by the id in the intent, then fills in the name with a suffix, the
 * description and the dates. The user can pick a target group, or, for cross-department projects,
 * owners, members and followers instead. restoreConnection must bind the views before loadProject
 * and fillProjectFields run, because both write into those views. Four toggle images keep their
 * on/off state in their view tags, and the confirm button reads those tags back. SubmitTask then
 * sends the copy request off the UI thread, puts the new project first in the cached list and
 * opens its detail screen.
 */
package com.smart.activity;

import com.smart.request.BaseRequest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.CreateProjectContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class CopyProjectActivity extends GroupsBaseActivity {

	private EditText nameEdit;
	private EditText descEdit;
	/**
	 * These four toggle images each hold their current state as a Boolean view tag. The
	 * set...Enabled methods write the tag, and the click handlers and confirm button cast it back,
	 * so a tag must exist before any click; loadProject sets all four.
	 */
	private ImageView ownersEnableImg;
	private ImageView endDateEnableImg;
	private ImageView stateEnableImg;
	private ImageView taskEnableImg;
	private TextView endDateHint;
	private TextView ownersEnableHint;
	private TextView stateEnableHint;
	private TextView taskEnableHint;

	private LinearLayout titlebarLeftBtn;
	private TextView titlebarLeftText;
	private LinearLayout titlebarRightBtn;
	private TextView titlebarRightText;

	private TextView groupNameText;

	private RelativeLayout groupRoot;
	private RelativeLayout memberRoot;
	private RelativeLayout followerRoot;
	private RelativeLayout ownerRoot;
	private RelativeLayout startRoot;
	private RelativeLayout endRoot;
	private TextView memberText;
	private TextView followerText;
	private TextView ownerText;
	private TextView startText;
	private TextView endText;
	private RelativeLayout endDateRoot;
	private RelativeLayout ownersEnableRoot;
	private RelativeLayout stateRoot;
	private RelativeLayout taskRoot;

	private String projectId = "";
	/**
	 * Group id received in the intent. currentGroupId starts equal to it and is replaced when the
	 * user picks another group; SubmitTask sends only currentGroupId.
	 */
	private String groupId8 = "";
	private String currentGroupId = "";
	/**
	 * True only when the project's is_crossdep string equals "true". It chooses between the group
	 * picker and the owner/member/follower pickers, and it makes owners and members mandatory on
	 * submit.
	 */
	private boolean crossDep = false;
	/**
	 * A null calendar means no date is set; SubmitTask then sends an empty string for it.
	 */
	private GregorianCalendar startCalendar = null;
	private GregorianCalendar endCalendar = null;
	/**
	 * dateFormat is used only for display; dateTimeFormat parses the project's date strings and
	 * formats the dates sent to the server.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private ProjectListContent.ProjectItemContent project = null;
	/**
	 * After loadProject these fields point at the project's own list objects. Clearing and
	 * refilling them in onActivityResult therefore also changes the cached project item.
	 */
	private ArrayList<String> ownerUids = new ArrayList<String>();
	private ArrayList<String> memberUids = new ArrayList<String>();
	private ArrayList<String> followerUids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_project);
		groupId8 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		currentGroupId = groupId8;
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		// Order matters: views must be bound before loadProject sets toggles and dates, and
		// fillProjectFields needs the loaded project.
		restoreConnection();
		loadProject();
		fillProjectFields();
		// The caller sees a cancelled result unless a later step sets another one.
		setResult(RESULT_CANCELED);
	}

	private void fillProjectFields() {
		// the activity is already finishing when the project was not found
		if (project == null) {
			return;
		}
		// Plain projects keep only the group picker. Cross-department projects hide it and expose
		// the three user pickers instead.
		if (!crossDep) {
			memberRoot.setVisibility(View.GONE);
			ownerRoot.setVisibility(View.GONE);
			followerRoot.setVisibility(View.GONE);
		} else {
			groupRoot.setVisibility(View.GONE);
			// Each picker preselects the current ids converted to cached GroupUser objects. The
			// project's lists are the same objects as memberUids, ownerUids and followerUids, so
			// earlier picks are reflected.
			this.memberRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator
							.startSelectGroupUserWithCaller(
									CopyProjectActivity.this,
									24,
									"",
									toGroupUsers(project.getMember_uids()));

				}
			});
			this.ownerRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator
							.startSelectGroupUserWithCaller(
									CopyProjectActivity.this,
									23,
									"",
									toGroupUsers(project.getOwner_uids()));
				}
			});
			this.followerRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator
							.startSelectGroupUserWithCaller(
									CopyProjectActivity.this,
									22,
									"",
									toGroupUsers(project.getFollower_uids()));
				}
			});

			memberText.setText(CommonUtils.joinUserNamesFromIds(project
					.getMember_uids()));
			ownerText.setText(CommonUtils.joinUserNamesFromIds(project
					.getOwner_uids()));
			followerText.setText(CommonUtils.joinUserNamesFromIds(project
					.getFollower_uids()));
		}
		descEdit.setText(project.getContent());
		// The suggested name is the source title plus a "copy" suffix, which the user can edit.
		nameEdit.setText(project.getTitle() + " 副本");
		// Dates are stored as "yyyy-MM-dd HH:mm:ss" strings, and an empty string means unset. A
		// string that fails to parse leaves the calendar null and the text unchanged.
		if (!project.getDate_start().equals("")) {
			try {
				Date d = dateTimeFormat.parse(project.getDate_start());
				startCalendar = new GregorianCalendar();
				startCalendar.setTime(d);
				startText.setText(dateFormat.format(startCalendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				startCalendar = null;
			}
		}
		if (!project.getDate_end().equals("")) {
			try {
				Date d = dateTimeFormat.parse(project.getDate_end());
				endCalendar = new GregorianCalendar();
				endCalendar.setTime(d);
				endText.setText(dateFormat.format(endCalendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				endCalendar = null;
			}
		}

	}

	private void loadProject() {
		// The project must already be in the local cache. If it is not, the activity finishes, but
		// the toggle defaults below still run so their tags exist.
		project = ChatDataManager.getInstance().findProjectById(projectId);
		if (project == null) {
			finish();
		} else {
			// Any value other than the exact string "true" counts as false.
			crossDep = project.getIs_crossdep().equals("true") ? true : false;
			// Null user lists are replaced with empty ones on the project itself. This lets
			// isEmpty, clear and joinUids work without null checks and keeps the fields aliased to
			// the project.
			if (project.getOwner_uids() == null)
				project.setOwner_uids(new ArrayList<String>());
			ownerUids = project.getOwner_uids();
			if (project.getMember_uids() == null)
				project.setMember_uids(new ArrayList<String>());
			memberUids = project.getMember_uids();
			if (project.getFollower_uids() == null)
				project.setFollower_uids(new ArrayList<String>());
			followerUids = project.getFollower_uids();
			if (!project.getDate_start().equals("")) {
				try {
					Date d = dateTimeFormat.parse(project.getDate_start());
					startCalendar = new GregorianCalendar();
					startCalendar.setTime(d);
					startText.setText(dateFormat.format(startCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
					startCalendar = null;
				}
			}
			if (!project.getDate_end().equals("")) {
				try {
					Date d = dateTimeFormat.parse(project.getDate_end());
					endCalendar = new GregorianCalendar();
					endCalendar.setTime(d);
					endText.setText(dateFormat.format(endCalendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
					endCalendar = null;
				}
			}
		}
		// Defaults: copy tasks, keep task stages, do not keep end dates (they shift relative to
		// the new start), and keep task owners.
		setTaskEnabled(true);
		setStateEnabled(true);
		setEndDateEnabled(false);
		setOwnersEnabled(true);
	}

	@Override
	public void onUserChanged(boolean isHuoLi) {
	}

	public void restoreConnection() {
		titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("复制项目");

		titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titlebarRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty name, display width over 20, required
				// cross-department users, then date order. The first failure shows a toast and
				// stops.
				String name = nameEdit.getText().toString().trim();
				String desc = descEdit.getText().toString().trim();
				if (name.equals("")) {
					CommonUtils.showToast("请输入项目名称",
							10);
				} else if (CommonUtils.getStringDisplayWidth(name) > 20) {
					CommonUtils
							.showToast(
									"项目名称过长,请不要超过20个汉字或40个英文字符",
									10);
				} else {
					// For cross-department projects an owner is checked before members, so an
					// empty owner list is reported first.
					if (crossDep) {
						if (ownerUids.isEmpty()) {
							CommonUtils.showToast("请指定项目负责人",
									10);
							return;
						} else if (memberUids.isEmpty()) {
							CommonUtils.showToast("请选择项目成员",
									10);
							return;
						}
					}
					// The date order is checked only when both dates are set; either one missing
					// passes.
					if (startCalendar != null && endCalendar != null
							&& endCalendar.before(startCalendar)) {
						CommonUtils.showToast("截止时间不能早于启动时间",
								10);
					} else {
						CommonUtils.hideKeyboard(CopyProjectActivity.this,
								nameEdit);
						CommonUtils.hideKeyboard(CopyProjectActivity.this,
								descEdit);
						boolean ownerEnabled = (Boolean) ownersEnableImg
								.getTag();
						boolean endDateEnabled = (Boolean) endDateEnableImg
								.getTag();
						boolean taskEnabled = (Boolean) taskEnableImg.getTag();
						boolean stateEnabled = (Boolean) stateEnableImg.getTag();
						// With task copying off, the other three options are forced false whatever
						// their tags say, matching the rows setTaskEnabled hides.
						if (!taskEnabled) {
							ownerEnabled = false;
							endDateEnabled = false;
							stateEnabled = false;
						}
						// The task runs on the shared BaseRequest.executor rather than AsyncTask's
						// default serial executor.
						new SubmitTask(name, desc, currentGroupId,
								ownerEnabled, endDateEnabled, taskEnabled, stateEnabled)
								.executeOnExecutor(BaseRequest.executor);
					}
				}
			}
		});
		groupRoot = (RelativeLayout) findViewById(R.id.copy_project_group_root);
		// Opens the organization chooser. Its picked group id comes back through onActivityResult
		// and replaces currentGroupId.
		groupRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startChooseOrganization(
						CopyProjectActivity.this,
						9, "", null);

			}
		});

		titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titlebarRightText.setText("确定");
		descEdit = (EditText) findViewById(R.id.project_desc_edit);
		descEdit.addTextChangedListener(new TextWatcher() {

			// Holds the sequence passed to beforeTextChanged, which afterTextChanged uses for its
			// length check.
			private CharSequence text;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				text = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text over 1000 characters is cut to 1000, written back, and the caret placed at
				// the end. Writing it back fires the watcher again, but the length is then 1000,
				// so it does not trim twice.
				if (text.length() > 1000) {
					CommonUtils.showToast(
							"项目说明不能超过1000个字", 10);
					s.delete(1000, s.length());
					int tempSelection = s.length();
					descEdit.setText(s);
					descEdit.setSelection(tempSelection);
				}
			}
		});

		nameEdit = (EditText) findViewById(R.id.project_name_edit);
		groupNameText = (TextView) findViewById(R.id.copy_project_group_name);
		loadGroupName();
		// The keyboard request is posted with a 200 ms delay instead of being made during
		// onCreate.
		nameEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				CommonUtils.showKeyboardDelayed(
						CopyProjectActivity.this, nameEdit);
			}
		}, 200);

		ownersEnableImg = (ImageView) findViewById(R.id.copy_project_owners_enable_img);
		// Each toggle click reads its tag and calls the matching setter with the opposite value,
		// which updates the icon, the tag and the hint together.
		ownersEnableImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean enabled = (Boolean) ownersEnableImg.getTag();
				setOwnersEnabled(!enabled);
			}
		});

		endDateEnableImg = (ImageView) findViewById(R.id.copy_project_end_date_enable_img);
		endDateEnableImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean enabled = (Boolean) endDateEnableImg.getTag();
				setEndDateEnabled(!enabled);
			}
		});
		stateEnableImg = (ImageView) findViewById(R.id.copy_project_state_enable_img);
		stateEnableImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean enabled = (Boolean) stateEnableImg.getTag();
				setStateEnabled(!enabled);
			}
		});
		taskEnableImg = (ImageView) findViewById(R.id.copy_project_task_enable_img);
		taskEnableImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean enabled = (Boolean) taskEnableImg.getTag();
				setTaskEnabled(!enabled);
			}
		});

		endDateHint = (TextView) findViewById(R.id.copy_project_end_date_hint);
		ownersEnableHint = (TextView) findViewById(R.id.copy_project_owners_enable_hint);
		stateEnableHint = (TextView) findViewById(R.id.copy_project_state_enable_hint);
		taskEnableHint = (TextView) findViewById(R.id.copy_project_task_enable_hint);

		this.memberRoot = (RelativeLayout) findViewById(R.id.create_project_member_root);
		this.ownerRoot = (RelativeLayout) findViewById(R.id.create_project_owner_root);
		this.followerRoot = (RelativeLayout) findViewById(R.id.create_project_follower_root);
		this.memberText = (TextView) findViewById(R.id.create_project_member_text);
		this.ownerText = (TextView) findViewById(R.id.create_project_owner_text);
		this.followerText = (TextView) findViewById(R.id.create_project_follower_text);

		this.startRoot = (RelativeLayout) findViewById(R.id.create_project_start_root);
		this.startRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		this.endRoot = (RelativeLayout) findViewById(R.id.create_project_end_root);
		this.endRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(false);
			}
		});
		startText = (TextView) findViewById(R.id.create_project_start_text);
		endText = (TextView) findViewById(R.id.create_project_end_text);
		taskRoot = (RelativeLayout) findViewById(R.id.copy_project_task_root);
		stateRoot = (RelativeLayout) findViewById(R.id.copy_project_state_root);
		endDateRoot = (RelativeLayout) findViewById(R.id.copy_project_end_date_root);
		ownersEnableRoot = (RelativeLayout) findViewById(R.id.copy_project_owners_enable_root);

		taskRoot = (RelativeLayout) findViewById(R.id.copy_project_task_root);
		stateRoot = (RelativeLayout) findViewById(R.id.copy_project_state_root);
	}

	private void showDatePicker(final boolean isStart) {
		final DateTimePicker picker = new DateTimePicker(this);
		int year, month, day;
		// Starts from the already chosen date, or today when none is set.
		GregorianCalendar dt = isStart ? startCalendar : endCalendar;
		if (dt == null) {
			GregorianCalendar t = new GregorianCalendar();
			year = t.get(GregorianCalendar.YEAR);
			// Calendar months are zero-based; month is made one-based and then lowered again for
			// initDate. For March, MONTH is 2, month becomes 3, and initDate receives 2.
			month = t.get(GregorianCalendar.MONTH) + 1;
			day = t.get(GregorianCalendar.DAY_OF_MONTH);
		} else {
			year = dt.get(GregorianCalendar.YEAR);
			month = dt.get(GregorianCalendar.MONTH) + 1;
			day = dt.get(GregorianCalendar.DAY_OF_MONTH);
		}
		picker.initDate(year, month - 1, day);
		DialogUtils2.createTitledDialog(this, "选择时间")
				.setView(picker.getView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int y = picker.getYear();
						int m = picker.getMonth();
						int d = picker.getDay();
						if (isStart) {
							// The confirm handler treats picker.getMonth as one-based, so it
							// subtracts 1. The stored calendar is set to midnight of the chosen
							// day.
							startCalendar = new GregorianCalendar(y, m - 1, d, 0, 0);
							startText.setText(dateFormat.format(startCalendar
									.getTime()));
						} else {
							endCalendar = new GregorianCalendar(y, m - 1, d, 0, 0);
							endText.setText(dateFormat.format(endCalendar
									.getTime()));
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * Ids the cache cannot resolve are dropped, so the result may be shorter than the input. A
	 * null list gives an empty result.
	 */
	private ArrayList<GroupInfoContent.GroupUser> toGroupUsers(ArrayList<String> userIds) {
		ArrayList<GroupInfoContent.GroupUser> results = new ArrayList<GroupInfoContent.GroupUser>();
		if (userIds != null) {
			for (String userId : userIds) {
				GroupInfoContent.GroupUser u = ChatDataManager.getInstance()
						.getGroupUser(userId);
				if (u != null)
					results.add(u);
			}
		}
		return results;
	}

	/**
	 * Turning task copying off also hides the stage, end-date and owner rows. Their tags keep
	 * their old values, but submit overrides them with false.
	 */
	private void setTaskEnabled(boolean enabled) {
		if (!enabled) {
			taskEnableImg
					.setImageResource(R.drawable.android_button_disable);
			taskEnableImg.setTag(false);
			taskEnableHint.setText("仅复制项目阶段信息,忽略任务");
			stateRoot.setVisibility(View.GONE);
			endDateRoot.setVisibility(View.GONE);
			ownersEnableRoot.setVisibility(View.GONE);
		} else {
			taskEnableImg
					.setImageResource(R.drawable.android_button_enable);
			taskEnableImg.setTag(true);
			taskEnableHint.setText("复制项目阶段和所有任务");
			stateRoot.setVisibility(View.VISIBLE);
			endDateRoot.setVisibility(View.VISIBLE);
			ownersEnableRoot.setVisibility(View.VISIBLE);
		}

	}

	private void setStateEnabled(boolean enabled) {
		if (!enabled) {
			stateEnableImg
					.setImageResource(R.drawable.android_button_disable);
			stateEnableImg.setTag(false);
			// Off resets every copied task to the default stage; on keeps each task's stage.
			stateEnableHint.setText("重置所有任务至默认阶段");
		} else {
			stateEnableImg
					.setImageResource(R.drawable.android_button_enable);
			stateEnableImg.setTag(true);
			stateEnableHint.setText("保持任务所在阶段");
		}
	}

	private void setOwnersEnabled(boolean enabled) {
		if (!enabled) {
			ownersEnableImg
					.setImageResource(R.drawable.android_button_disable);
			ownersEnableImg.setTag(false);
			// Off clears every task owner; on keeps the original owners.
			ownersEnableHint.setText("重置所有任务责任人");
		} else {
			ownersEnableImg
					.setImageResource(R.drawable.android_button_enable);
			ownersEnableImg.setTag(true);
			ownersEnableHint.setText("保持原任务责任人不变");
		}
	}

	private void setEndDateEnabled(boolean enabled) {
		if (!enabled) {
			endDateEnableImg
					.setImageResource(R.drawable.android_button_disable);
			endDateEnableImg.setTag(false);
			// Off shifts task deadlines relative to the new project's start time; on keeps the
			// original deadlines.
			endDateHint.setText("以新项目开始时间为基准,调整任务相对时间");
		} else {
			endDateEnableImg
					.setImageResource(R.drawable.android_button_enable);
			endDateEnableImg.setTag(true);
			endDateHint.setText("保持原任务截止时间不变");
		}
	}

	private void loadGroupName() {
		GroupInfoContent.GroupInfo g = ChatDataManager.getInstance()
				.getGroupById(currentGroupId);
		// A group id not found in the cache, including an empty one, is shown as the personal
		// label.
		if (g == null) {
			groupNameText.setText("个人");
		} else {
			groupNameText.setText(g.getGroup_name());
		}
	}

	/**
	 * Joins ids with "|" and no trailing separator, so ["a","b","c"] gives "a|b|c" and an empty
	 * list gives "".
	 */
	private String joinUids(ArrayList<String> uids) {
		StringBuilder retval = new StringBuilder();
		for (String uid : uids) {
			if (retval.length() > 0) {
				retval.append("|");
			}
			retval.append(uid);
		}
		return retval.toString();
	}

	/**
	 * Members are shown as a count, while owners and followers are shown as joined user names.
	 */
	private void refreshUserCounts() {
		if (memberUids == null) {
			this.memberText.setText("0");
		} else {
			this.memberText.setText("" + memberUids.size());
		}
		this.ownerText.setText(CommonUtils.joinUserNamesFromIds(ownerUids));
		this.followerText.setText(CommonUtils.joinUserNamesFromIds(followerUids));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 32 and 36 with RESULT_OK both carry a new group id, which replaces
		// currentGroupId and refreshes its label.
		if (requestCode == 32
				&& resultCode == RESULT_OK) {
			String retval = data
					.getStringExtra("INTENT_GROUP_ID_KEY");
			currentGroupId = retval;
			loadGroupName();
		} else if (requestCode == 36
				&& resultCode == RESULT_OK) {
			String retval = data
					.getStringExtra("INTENT_GROUP_ID_KEY");
			currentGroupId = retval;
			loadGroupName();
		}  else if (requestCode == 36
				&& resultCode == 58) {
			// Result codes 58, 59 and 60 under request 36 replace the followers, owners and
			// members respectively. Each reads the user list from the same extra key and clears
			// the list in place, so the cached project's list changes too.
			ArrayList<GroupInfoContent.GroupUser> users = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			followerUids.clear();
			for (GroupInfoContent.GroupUser u : users) {
				followerUids.add(u.getUser_id());
			}
			refreshUserCounts();
		} else if (requestCode == 36
				&& resultCode == 59) {
			ArrayList<GroupInfoContent.GroupUser> users = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			ownerUids.clear();
			for (GroupInfoContent.GroupUser u : users) {
				ownerUids.add(u.getUser_id());
			}
			refreshUserCounts();
		} else if (requestCode == 36
				&& resultCode == 60) {
			ArrayList<GroupInfoContent.GroupUser> users = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			memberUids.clear();
			for (GroupInfoContent.GroupUser u : users) {
				memberUids.add(u.getUser_id());
			}
			refreshUserCounts();
		}
	}

	/**
	 * Takes its form values as constructor arguments captured on the UI thread. The dates and user
	 * lists are read from the activity when doInBackground runs.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void> {
		private CreateProjectContent response;
		private String name, desc, groupId;
		private boolean ownersEnabled, endDateEnabled, taskEnabled, stateEnabled;
		private ProgressDialog progressDialog = null;

		public SubmitTask(String name, String desc, String groupId,
						  boolean ownersEnabled, boolean endDateEnabled, boolean taskEnabled, boolean stateEnabled) {
			super();
			this.name = name;
			this.desc = desc;
			this.groupId = groupId;
			this.ownersEnabled = ownersEnabled;
			this.endDateEnabled = endDateEnabled;
			this.taskEnabled = taskEnabled;
			this.stateEnabled = stateEnabled;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Unset dates go to the server as empty strings; set ones use the full date-time
			// pattern, with the time always midnight after a picker change.
			String startTime = startCalendar == null ? "" : dateTimeFormat
					.format(startCalendar.getTime());
			String endTime = endCalendar == null ? "" : dateTimeFormat
					.format(endCalendar.getTime());
			// currentUser comes from the base activity and supplies the id and token. The three
			// user lists are sent pipe-joined.
			response = ServerApi.copyProject(
					currentUser.getId(), currentUser.getToken(), groupId, name,
					desc, projectId, endDateEnabled, ownersEnabled, taskEnabled, stateEnabled, startTime,
					endTime, joinUids(ownerUids), joinUids(memberUids),
					joinUids(followerUids));
			return null;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度对话框
			progressDialog = DialogUtils.createTitledDialog(
					CopyProjectActivity.this, "提交中...");
			// The dialog cannot be dismissed, which keeps the user from resubmitting while the
			// request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.cancel();
			boolean checkResponseSuccess = CommonUtils.checkResponseSuccess(
					response, CopyProjectActivity.this, false);
			// On success the new project is inserted first in the cached list, saved, and its
			// detail screen opened. This activity then finishes after a delay.
			if (checkResponseSuccess) {
				ArrayList<ProjectListContent.ProjectItemContent> projects = ChatDataManager
						.getInstance().getProjectList();
				projects.add(0, response.getData());
				ChatDataManager.getInstance().saveProjects(projects);
				ActivityNavigator.startProjectDetailNewTask(
						CopyProjectActivity.this, response.getData().getId());
				CommonUtils.showToast("提交成功，项目正在复制中...",
						10);
				IKanApplication.finishActivityDelayed(CopyProjectActivity.this);
			} else {
				// On failure the activity stays open with all inputs intact so the user can retry.
				CommonUtils.showToast("复制项目失败!", 10);
			}
			super.onPostExecute(result);
		}
	}
}
