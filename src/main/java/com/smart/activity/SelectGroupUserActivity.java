/*
 * Lets the user pick group members or contacts for one of several purposes, chosen by an integer
 * mode from the launching intent. The picks are then either returned as an activity result or sent
 * to the server. The selection lives in selectedUsers, keyed by user id, and is mirrored as tokens
 * in the EditTokenView. Each select or deselect path updates both, then refreshes the group grid
 * adapter and the search contact adapter. Groups appear as rows of avatar cells built in code,
 * with cell views pooled when the ListView scraps a row. A search overlay filters allContacts by
 * nickname, email or phone, and two AsyncTasks push owner or follower changes for an existing
 * task.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.CreateAndModifyTask.FileContent;
import com.smart.base.CreateAndModifyTask.TaskCallback;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.EditTokenView;
import com.smart.custom.EditTokenView.Token;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.PairRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class SelectGroupUserActivity extends GroupsBaseActivity {
	
	/**
	 * Avatar cells per group row. groupRowCount, layoutAvatarRows and the cell loop in
	 * GroupAdapter.getView all divide or multiply by it, so row count, cell width and column
	 * offsets all follow from it.
	 */
	private static final int MEMBERS_PER_ROW = 5;
	private TextView topHint;
	private TextView leftTitle;
	private TextView rightTitle;
	private EditTokenView tokenRoot;
	private LinearLayout topRoot;
	private ListView memberList;
	private GroupAdapter groupAdapter = null;
	private ContactAdapter contactAdapter = null;
	private ComponentName callerComponent;
	/**
	 * Modes handled below are 3, 5, 11, 19, 20, 22, 23, 24, 26, 28, 30 and 32. Each sets the title
	 * text, which contacts load and what the confirm button does. Modes 3, 19 and 32 also lock
	 * some users against removal. When the extra is absent the mode stays 0, and no branch sets a
	 * confirm handler.
	 */
	private int mode = 0;
	private String groupId27 = "";
	//传入的已选用户列表
	private ArrayList<GroupUser> groupUsers = null;
	//会议创建人
	private ArrayList<String> meetingCreateIds = null;
	//编辑搜索
	private RelativeLayout searchCover;
	private LinearLayout searchLeftBtn;
	private LinearLayout searchRightBtn;
	private EditText searchEdit;
	private LinearLayout searchClearBtn;
	private ListView searchList;
	//所有的联系人（除分组）
	private ArrayList<GroupUser> allContacts = new ArrayList<GroupUser>();
	//根据编辑得到过滤后的列表
	private ArrayList<GroupUser> filteredContacts = new ArrayList<GroupUser>();
	/**
	 * When this is "1", modes 5 and 11 first show a choice dialog and pass the picked button index
	 * as the notify flag. Any other value sends "0" at once.
	 */
	private String jobCycleEnable = "";
	/**
	 * A non-empty id means the task already exists. Mode 5 then sends an owner update and mode 11
	 * a follower update to the server, instead of only returning the selection.
	 */
	private String jobId = "";
	private GroupFileListContent.GroupFileContent shareFile = null;
	//已经选中的成员
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
	
	private String jobContent = "";
	/**
	 * In mode 5 a non-empty msgId means a task is created from a message. The value
	 * "TASK_FROM_DISCUSS" routes to createJobFromDiscuss instead of createJob.
	 */
	private String msgId = "";
	private String msgFileUrl = "";
	private String msgFileLength = "";
	private String msgFileId = "";
	private LinearLayout titleLeftBtn;
	private LinearLayout titleRightBtn;
	
	private String jobEditGroup = "";
	private String jobEditProject = "";
	private String projectId = "";
	
	private GroupAdapter spareGroupAdapter = null;
	
	/**
	 * Groups listed by GroupAdapter. loadGroups rebuilds this list and keeps only groups that have
	 * at least one member.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	
	/**
	 * Pool of member cell views taken from scrapped group rows. layoutAvatarRows takes from the
	 * end of this list before inflating new cells.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	
	/**
	 * Bottom margin under each group's avatar block: 10 dp, converted to pixels once when the
	 * activity is constructed.
	 */
	private int rowBottomMargin = CommonUtils.dpToPx(10.0F);
	/**
	 * When false, the next afterTextChanged skips filtering and sets the flag back to true. After
	 * a pick from the search list the text is cleared with the flag off, so filteredContacts keeps
	 * the previous filter results instead of being rebuilt from the empty text.
	 */
	private boolean searchWatcherEnabled = true;
	
	/**
	 * Rebuilds groupInfos when user data changes, then refreshes both lists. Mode 5 is limited to
	 * the groupId27 group; other modes list every non-empty group.
	 */
	@Override
	public void onUserChanged(boolean finish) {
		if(mode == 5){
			loadGroups(groupId27);
		} else {
			loadGroups("");
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads all intent extras and seeds the selection, then wires the views and picks the
	 * behaviour for the mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_group_user);
		
		// Defaults to 0 when the extra is missing; see the mode field for what that leaves unset.
		mode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		callerComponent = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		groupId27 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupUsers = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		meetingCreateIds = getIntent().getStringArrayListExtra("INTENT_MEETING_CREATE_KEY");
		
		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		shareFile = getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		msgFileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		msgFileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		msgFileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");
		
		jobEditGroup = getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
		// Only these three extras are turned into empty strings when missing. The other string
		// extras keep whatever the intent holds, including null.
		if(jobEditGroup == null){
			jobEditGroup = "";
		}
		jobEditProject = getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
		if(jobEditProject == null){
			jobEditProject = "";
		}
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		if(projectId == null){
			projectId = "";
		}
		
		// Preselected users go into selectedUsers keyed by user id, and null entries are skipped.
		// If two entries share an id, the later one wins. Tokens for them are added later by the
		// runnable posted in restoreConnection.
		if(groupUsers != null){
			for(GroupUser user : groupUsers){
				if(user != null){
					selectedUsers.put(user.getUser_id(), user);
				}
			}
		}
		
		// Must run after selectedUsers is seeded, because the runnable posted inside turns that
		// map into tokens.
		restoreConnection();
		
		// Cancelled is the default result. Back or the left title button reports cancel unless a
		// confirm path sets another code first.
		this.setResult(RESULT_CANCELED);
	}
	
	/**
	 * Finds the views and attaches listeners, then sets the title and confirm action for the
	 * current mode. The search views and both adapters are created last; the listeners that use
	 * them only run after this method returns.
	 */
	public void restoreConnection(){
		
		topHint = (TextView) this.findViewById(R.id.top_hint);
		titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SelectGroupUserActivity.this.finish();
			}
		});
		titleRightBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
		leftTitle = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		rightTitle = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
		
		tokenRoot = (EditTokenView)findViewById(R.id.token_root);
		topRoot = (LinearLayout) this.findViewById(R.id.top_root);
		memberList = (ListView) findViewById(R.id.member_list);
		
		// When the ListView scraps a group row, its avatar cells move into recycledViews and are
		// detached from the row. A view can have only one parent, so without removeAllViews the
		// pooled cells could not be added to another row by layoutAvatarRows.
		memberList.setRecyclerListener(new RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				GroupAdapter.GroupViewHolder holder = (GroupAdapter.GroupViewHolder) view.getTag();
				if(holder.avatarRowsLayout != null){
					for(int i=0; i<holder.avatarRowsLayout.getChildCount(); i++){
						recycledViews.add(holder.avatarRowsLayout.getChildAt(i));
					}
					holder.avatarRowsLayout.removeAllViews();
				}
				
			}
		});
		
		// The token view takes no typed text. Tapping it opens the search overlay with an empty
		// filter, and setLabel("") loads every contact into filteredContacts.
		tokenRoot.hideInput();
		tokenRoot.setRootClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				setLabel("");
				searchEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(SelectGroupUserActivity.this, searchEdit);
			}
		});
		
		tokenRoot.setTokenListener(new EditTokenView.TokenListener() {
			
			@Override
			public void onTokenRemoved(Object token) {
				// Removal only asks for confirmation; the dialog's positive button does the actual
				// deselect.
				if(token instanceof GroupUser){
					confirmRemoveUser((GroupUser)token);
					groupAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onTokenClick(Object token) {
				final GroupUser user = (GroupUser) token;
				confirmRemoveUser(user);
			}
			
			@Override
			public void onEmptyClick() {
			}

			@Override
			public void onTextChanged2(String text) {
				
				setLabel(text);
			}
		});
		
		// Posting delays token creation until after onCreate returns on the main thread. It
		// iterates a copy of the selection, so the map itself is not walked while tokens are
		// added.
		tokenRoot.post(new Runnable() {
			
			@Override
			public void run() {
				if(!selectedUsers.isEmpty()){
					for(Object obj : getSelectedUsers()){
						if(obj instanceof GroupUser){
							GroupUser user = (GroupUser)obj;
							addUserToken(user);
						}
					}
				}
			}
		});
		
		// Mode 5 picks task owners from groupId27's group, or from all users when that id is
		// empty, through loadContacts. On confirm it creates a task when msgId is set, updates an
		// existing task's owners when jobId is set, and otherwise returns the list with result
		// code 3.
		if(mode == 5){
			leftTitle.setText("指定任务责任人");
			rightTitle.setText("确定");
			

			loadContacts();
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					if(msgId != null && !"".equals(msgId)){
						ArrayList<String> ids = new ArrayList<String>();
						for(GroupUser user : users){
							ids.add(user.getUser_id());
						}
						if(msgId.equals("TASK_FROM_DISCUSS")){
							createJobFromDiscuss(ids);
						} else {
							createJob(ids);
						}
					} else if(!jobId.equals("")){
						if(jobCycleEnable.equals("1")){
							TaskEditChoiceDialog.create2(SelectGroupUserActivity.this, 
									false, 
									false, 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											// The button index becomes the notify flag string;
											// index 1, for example, sends "1".
											new AddOwnersTask(users, which + "").executeOnExecutor(BaseRequest.executor);
										}
									}).show3();
						} else {
							new AddOwnersTask(users, "0").executeOnExecutor(BaseRequest.executor);
						}
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						intent.putExtra("INTENT_JOB_ID_KEY", jobId);
						SelectGroupUserActivity.this.setResult(3, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		} else if(mode == 3){
			
			// Mode 3 starts a conversation or adds members to a discussion group. The current user
			// is locked and cannot be removed.
			topHint.setText("请输入或选择一个或多个联系人");
			
			rightTitle.setText("确定");
			
			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			if(groupId27.equals("")){
				leftTitle.setText("新建会话");
			} else {
				leftTitle.setText("添加讨论组成员");
			}
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					
					// At least two selected users are needed. The count includes a preselected
					// locked user, such as the current user, who stays in selectedUsers even
					// though no token is shown for them.
					if(users.size() < 2){
						CommonUtils.showToast("请添加成员", 10);
					} else {
						// With no group id the users go to CommonUtils.assignUsers. With a group
						// id they go to notifyUsersAboutGroup together with that id.
						if(groupId27.equals("")){
							CommonUtils.assignUsers(SelectGroupUserActivity.this, users);
						} else {
							CommonUtils.notifyUsersAboutGroup(SelectGroupUserActivity.this, groupId27, users);
						}
					}
				}
			});
		} else if(mode == 32){
			// Mode 32 locks every user whose id is in meetingCreateIds. It needs at least two
			// users and returns them with result code 3.
			leftTitle.setText("指定成员");
			rightTitle.setText("确定");
			topHint.setText("请输入或选择一个或多个联系人");
			rightTitle.setText("确定");
			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ArrayList<GroupUser> users = getSelectedUsers();
					if(users.size() < 2){
						CommonUtils.showToast("请添加成员", 10);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra(
								"INTENT_JOB_OWNERS_KEY", users);
						SelectGroupUserActivity.this.setResult(
								3, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		} else if(mode == 20){
			
			// Mode 20 is single choice, because selectUser clears the selection before each pick.
			// Confirm returns the list with code 3 and does no size check.
			topHint.setText("请输入或选择一个联系人");
			
			rightTitle.setText("确定");
			
			leftTitle.setText("同事");

			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> users = getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(
							"INTENT_JOB_OWNERS_KEY", users);
					SelectGroupUserActivity.this.setResult(
							3, intent);
					SelectGroupUserActivity.this.finish();
				}
			});
		} else if(mode == 30){
			
			// Mode 30 returns like mode 20 but keeps multi-select, since selectUser clears nothing
			// in this mode.
			topHint.setText("请输入或选择一个或多个联系人");
			
			rightTitle.setText("确定");
			
			leftTitle.setText("同事");

			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> users = getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(
							"INTENT_JOB_OWNERS_KEY", users);
					SelectGroupUserActivity.this.setResult(
							3, intent);
					SelectGroupUserActivity.this.finish();
				}
			});
		} else if(mode == 19){
			
			// In mode 19 selectUser resets the selection to the preselected list before each pick,
			// so at most one extra user is added on top of it. A selection that contains the
			// hard-coded id checked below is refused.
			topHint.setText("请输入或选择一个联系人");
			
			rightTitle.setText("确定");
			
			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			leftTitle.setText("新建私密会话");
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					
					if(users.size() < 2){
						CommonUtils.showToast("请添加成员", 10);
					} else {
						//判断成员是否有客服账号
						if(selectedUsers.containsKey("52396ae0f5b787a72000000c")){
							CommonUtils.showToast("客服账号不能发起私密会话", 10);
						} else {
							SelectGroupUserActivity.this.finish();
							CommonUtils.unassignUsers(SelectGroupUserActivity.this, users);
						}
					}
				}
			});
		} else if(mode == 11){
			// Mode 11 picks followers. With no jobId the list is returned with code 48; otherwise
			// AddFollowersTask sends it to the server, and the task sets code 48 itself on
			// success.
			leftTitle.setText("指定关注人");
			titleRightBtn.setVisibility(View.VISIBLE);
			rightTitle.setText("确定");
			
			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					if(jobId.equals("")){
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra(
								"INTENT_JOB_FOLLOWERS_KEY", users);
						SelectGroupUserActivity.this.setResult(
								48, 
								intent);
						SelectGroupUserActivity.this.finish();
					} else {
						if(jobCycleEnable.equals("1")){
							TaskEditChoiceDialog.create2(SelectGroupUserActivity.this, 
									false, 
									false, 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new AddFollowersTask(users, which + "").executeOnExecutor(BaseRequest.executor);
										}
									}).show3();
						} else {
							new AddFollowersTask(users, "0").executeOnExecutor(BaseRequest.executor);
						}
					}
				}
			});
		} else if(mode == 22
				 ||
				 mode == 28
				 ){
			// Modes 22 and 28 return code 58 when no group id is given. With a group id only mode
			// 28 acts: it posts the ids to the server first and returns 58 on success. Mode 22
			// with a group id does nothing on confirm.
			leftTitle.setText("指定关注人");
			titleRightBtn.setVisibility(View.VISIBLE);
			rightTitle.setText("确定");

			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					if(groupId27.equals("")){
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra(
								"INTENT_JOB_FOLLOWERS_KEY", users);
						SelectGroupUserActivity.this.setResult(
								58, 
								intent);
						SelectGroupUserActivity.this.finish();
					} else {
						if(mode == 28){
							ArrayList<String> ids = new ArrayList<String>();
							for(GroupUser user : users){
								ids.add(user.getUser_id());
							}
							// fastjson turns the id list into a JSON array string, for example
							// ["a","b"], which is sent together with the group id.
							PairRequest request = new PairRequest(groupId27, JSON.toJSONString(ids));
							request.setListener(new RequestCallback() {
								
								@Override
								public void onStart() {
									showSubmitProgress();
								}
								
								@Override
								public void onComplete(BaseContent content) {
									dismissProgress();
									if(CommonUtils.checkResponseSuccess(content, SelectGroupUserActivity.this, false)){
										Intent intent = new Intent();
										intent.putParcelableArrayListExtra(
												"INTENT_JOB_FOLLOWERS_KEY", users);
										SelectGroupUserActivity.this.setResult(
												58, 
												intent);
										SelectGroupUserActivity.this.finish();
									}
								}
							});
							request.execute2();
						}
					}
				}
			});
		} else if(mode == 24){
			
			// Mode 24 returns code 60 when no group id is given. When the caller is
			// SettingCheckInActivity, a duplicate check runs first and can stop the confirm.
			leftTitle.setText("指定成员");
			titleRightBtn.setVisibility(View.VISIBLE);
			rightTitle.setText("确定");

			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					if(callerComponent != null 
							&&callerComponent.getClassName().equals("com.smart.activity.SettingCheckInActivity")){
						// An empty string means nothing to report. Any other text is shown in a
						// dialog and the activity stays open.
						String errorMsg = SettingCheckInActivity.findDuplicateUser(users);
						if(!errorMsg.equals("")){
							//说明错误信息
							SettingCheckInActivity.showMessageDialog(topActivity,errorMsg);
							return;
						}
					}
					
					if(groupId27.equals("")){
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						SelectGroupUserActivity.this.setResult(
								60, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		} else if(mode == 23){
			
			// Mode 23 returns the picks with code 59, and only when no group id is given.
			leftTitle.setText("指定负责人");
			titleRightBtn.setVisibility(View.VISIBLE);
			rightTitle.setText("确定");

			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					
					if(groupId27.equals("")){
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra(
								"INTENT_JOB_FOLLOWERS_KEY", users);
						SelectGroupUserActivity.this.setResult(
								59, 
								intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		} else if(mode == 26){
			
			// Mode 26 returns the picks with code 64, and only when no group id is given.
			leftTitle.setText("指定授权用户");
			titleRightBtn.setVisibility(View.VISIBLE);
			rightTitle.setText("确定");
			
			allContacts.addAll(ChatDataManager.getInstance().getAllGroupUsers());
			
			titleRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final ArrayList<GroupUser> users = getSelectedUsers();
					
						if(groupId27.equals("")){
							Intent intent = new Intent();
							intent.putParcelableArrayListExtra(
									"INTENT_JOB_FOLLOWERS_KEY", users);
							SelectGroupUserActivity.this.setResult(
									64, 
									intent);
							SelectGroupUserActivity.this.finish();
						}
				}
			});
		}
		
		//搜索
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		// The search overlay and its left button start hidden. Tapping the token view shows the
		// overlay.
		searchCover.setVisibility(View.GONE);
		searchLeftBtn = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftBtn.setVisibility(View.GONE);
		
		searchLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(SelectGroupUserActivity.this, searchEdit);
			}
		});
		
		searchRightBtn = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(SelectGroupUserActivity.this, searchEdit);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchClearBtn = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				setLabel("");
			}
		});
		searchList = (ListView) findViewById(R.id.search_list);
		
		// Both adapters must exist before any select or deselect path runs, because those paths
		// notify them.
		contactAdapter = new ContactAdapter();
		searchList.setAdapter(contactAdapter);
		
		groupAdapter = new GroupAdapter();
		memberList.setAdapter(groupAdapter);
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// Each edit refilters the list, except the one programmatic clear made right after
				// a pick.
				if(searchWatcherEnabled){
					setLabel(s.toString());
				} else {
					searchWatcherEnabled = true;
				}
			}
		});
	}
	
	/**
	 * Copies the map's values into a new list in HashMap iteration order, which is not the order
	 * of selection. Callers can put the list into intents or tasks without holding the map itself.
	 */
	private ArrayList<GroupUser> getSelectedUsers(){
		
		ArrayList<GroupUser> selectedUsersList = new ArrayList<GroupUser>();
		for(String key : selectedUsers.keySet()){
			selectedUsersList.add(selectedUsers.get(key));
		}
		return selectedUsersList;
	}
	
	/**
	 * Clears first, so repeated calls never duplicate groups. An empty id keeps every group with
	 * at least one member. Otherwise only the named group is kept, and only if it is found and has
	 * members.
	 */
	private void loadGroups(String id){
		
		groupInfos.clear();
		
		if(id.equals("")){
			for(final GroupInfo groupInfo : ChatDataManager.getInstance().getAllGroups()){
				if(groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()){
					groupInfos.add(groupInfo);
				}
			}
		} else {
			GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(id);
			if(groupInfo != null && groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()){
				groupInfos.add(groupInfo);
			}
		}
	}
	
	/**
	 * Matches case-insensitively as a substring, checking nickname, then email, then phone. The
	 * else-if chain adds each user at most once. For example, the label "li" matches the nickname
	 * "ALICE". An empty label copies every contact.
	 */
	public void setLabel(String label){
		filteredContacts.clear();
		if(label.equals("")){
			filteredContacts.addAll(allContacts);
		} else {
			for(GroupUser user : allContacts){
				if(user.getNickname().toLowerCase().contains(label.toLowerCase())){
					filteredContacts.add(user);
				} else if(user.getEmail().toLowerCase().contains(label.toLowerCase())){
					filteredContacts.add(user);
				} else if(user.getPhone().toLowerCase().contains(label.toLowerCase())){
					filteredContacts.add(user);
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Locked users get no dialog at all: the current user in modes 3 and 19, and meeting creators
	 * in mode 32. addUserToken and deselectUser repeat the same rule, and deselectGroupUsers uses
	 * an equal split form, so all four must change together.
	 */
	public void confirmRemoveUser(final GroupUser user){
		
		// the current user (in chat modes) and meeting creators cannot be removed
		if(((mode == 3 
				|| 
			mode == 19) 
				&& user.getUser_id().equals(currentUser.getId()))
				||
			(mode == 32
				&&
			meetingCreateIds != null
				&&
			meetingCreateIds.contains(user.getUser_id())
			)
			){
		} else {
			// The positive button calls deselectUser, which checks the lock again before removing
			// anything.
			DialogUtils2.createTitledDialog(this, "确定移除\"" + user.getNickname() + "\"?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deselectUser(user);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create()
					.show();
		}
	}
	
	/**
	 * Locked users get no token but can still sit in selectedUsers. For example, in mode 3 with
	 * the current user preselected plus one pick, the map holds 2 entries while only 1 token
	 * shows, and confirm still passes.
	 */
	public void addUserToken(GroupUser user){
		
		if(((mode == 3 
				|| 
			mode == 19) 
				&& user.getUser_id().equals(currentUser.getId()))
				||
			(mode == 32
				&&
			meetingCreateIds != null
				&&
			meetingCreateIds.contains(user.getUser_id())
			)
			){
		} else {
			// Tokens are keyed by user id, so adding the same user twice leaves one token.
			if(!tokenRoot.hasToken(user.getUser_id())){
				final Token token = new Token();
				token.setName(user.getNickname());
				token.setTag(user);
				token.setId(user.getUser_id());
				
				tokenRoot.addToken(token);
			}
			
			// The hint is shown only while no token exists.
			if(tokenRoot.getTokenDataSize() > 0){
				topHint.setVisibility(View.GONE);
			} else {
				topHint.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Used by mode 5. With no group id, allContacts is replaced by the list returned from
	 * getAllGroupUsers itself rather than filled by copying. With a group id the list is cleared
	 * and refilled with that group's members, and stays empty if the group is not found.
	 */
	private void loadContacts(){
		if(groupId27.equals("")){
			filteredContacts.clear();
			allContacts = ChatDataManager.getInstance().getAllGroupUsers();
		} else {
			allContacts.clear();
			GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId27);
			if(groupInfo != null){
				allContacts.addAll(groupInfo.getGroup_users());
			}
		}
	}
	
	/**
	 * Creates a task owned by the selected ids, with the current user as sole follower, due one
	 * hour from now. The message file is attached when msgFileUrl is non-null. The non-cancelable
	 * dialog opens in start and closes in onFinish. onJobResult closes this activity with a delay
	 * and shows an undo toast for the returned job id.
	 */
	public void createJob(ArrayList<String> selectedIds){
		
		final ProgressDialog progressDialog = DialogUtils.createTitledDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String key = "";
		// With no group the task is tied to another user through "another_user_id"; otherwise it
		// is tied to groupId27 through "from_group_id".
		if(groupId27.equals("")){
			key = "another_user_id";
		} else {
			key = "from_group_id";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar endCal = new GregorianCalendar();
		// The calendar rolls the date over, so 23:30 becomes 00:30 on the next day. The formatted
		// value then reads like "yyyy-MM-dd 00:30".
		endCal.add(GregorianCalendar.HOUR_OF_DAY, 1);
		
		FileContent fileContent = null;
		if(msgFileUrl != null){
			fileContent = new FileContent(msgFileUrl, msgFileLength);
		}
		
		ArrayList<String> followerIds = new ArrayList<String>();
		followerIds.add(currentUser.getId());
		
		new CreateAndModifyTask("", 
				key, 
				groupId27, 
				msgId, 
				jobContent, 
				df.format(endCal.getTime()), 
				fileContent, 
				msgFileId, 
				selectedIds, 
				followerIds,
				null,
				new TaskCallback() {
					
					@Override
					public void start() {
						if(progressDialog != null){
							progressDialog.show();
						}
					}
					
					@Override
					public void onFinish() {
						if(progressDialog != null){
							progressDialog.cancel();
						}
					}
					
					@Override
					public void onSubmitFailed(
							ArrayList<FileContent> failedFiles) {
						
					}
					
					@Override
					public void onJobResult(JobItemContent failedJob) {
						IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
						CommonUtils.showUndoToast(failedJob.getId());
					}

					@Override
					public void onFileUploaded(String oldUrl, String newUrl) {
						
					}

					@Override
					public void onFileUploadFailed(FileContent fileContent) {
						
					}
			}).start();
	}
	
	/**
	 * Same flow as createJob but with the other CreateAndModifyTask constructor. It passes
	 * groupId27 and projectId, sets no due time, and uses an empty key when no group id is set.
	 */
	public void createJobFromDiscuss(ArrayList<String> selectedIds){
		final ProgressDialog progressDialog = DialogUtils.createTitledDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String key = "";
		if(groupId27.equals("")){
			key = "";
		} else {
			key = "from_group_id";
		}
		
		FileContent fileContent = null;
		if(msgFileUrl != null){
			fileContent = new FileContent(msgFileUrl, msgFileLength);
		}
		ArrayList<String> followerIds = new ArrayList<String>();
		followerIds.add(currentUser.getId());
		new CreateAndModifyTask(
				groupId27, 
				projectId, 
				key, 
				jobContent, 
				fileContent, 
				msgFileId, 
				selectedIds, 
				followerIds,
				new TaskCallback() {
					
					@Override
					public void start() {
						if(progressDialog != null){
							progressDialog.show();
						}
					}
					
					@Override
					public void onFinish() {
						if(progressDialog != null){
							progressDialog.cancel();
						}
					}
					
					@Override
					public void onSubmitFailed(
							ArrayList<FileContent> failedFiles) {
					}
					
					@Override
					public void onJobResult(JobItemContent failedJob) {
						IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
						CommonUtils.showUndoToast(failedJob.getId());
					}

					@Override
					public void onFileUploaded(String oldUrl, String newUrl) {
						
					}

					@Override
					public void onFileUploadFailed(FileContent fileContent) {
						
					}
		}).start();
	}
	
	/**
	 * Joins user ids with "|" and drops the trailing separator, so ids a and b give "a|b". A null
	 * or empty list gives "".
	 */
	private String joinUserIds(ArrayList<GroupUser> users){
		final StringBuilder userIds = new StringBuilder();
		if(users != null && users.size() != 0){
			for(final GroupUser user : users){
				userIds.append(user.getUser_id()).append("|");
			}
			userIds.deleteCharAt(userIds.length() - 1);
		}
		return userIds.toString();
	}
	
	/**
	 * Stops at the first member missing from the selection. A group with no members counts as
	 * fully selected.
	 */
	private boolean isGroupFullySelected(GroupInfo groupInfo){
		boolean fullySelected = true;
		for(GroupUser user : groupInfo.getGroup_users()){
			if(!selectedUsers.containsKey(user.getUser_id())){
				fullySelected = false;
				break;
			}
		}
		return fullySelected;
	}
	
	/**
	 * Adds only members not yet selected, so existing map entries are kept. addUserToken still
	 * skips tokens for locked users.
	 */
	private void selectGroupUsers(GroupInfo groupInfo){
		for(GroupUser user : groupInfo.getGroup_users()){
			if(!selectedUsers.containsKey(user.getUser_id())){
				selectedUsers.put(user.getUser_id(), user);
				
				addUserToken(user);
			}
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the token and the map entry for each selected member, skipping locked users. Because
	 * locked users stay, a group that contains one is no longer fully selected afterwards if it
	 * has other members.
	 */
	private void deselectGroupUsers(GroupInfo groupInfo){
		for(GroupUser user : groupInfo.getGroup_users()){
			
			if(((mode == 3 
					|| 
				mode == 19) 
					&& user.getUser_id().equals(currentUser.getId()))
					){
			} else {
			
				if(mode == 32){
					if(meetingCreateIds != null && meetingCreateIds.contains(user.getUser_id())){
						continue;
					}
				}
				
				if(selectedUsers.containsKey(user.getUser_id())){
					tokenRoot.removeTokenById(user.getUser_id());
					selectedUsers.remove(user.getUser_id());
				}
			}
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Mode 19 resets the selection to the preselected list, with tokens cleared and the
	 * preselected entries put back into the map without tokens. Mode 20 clears everything, so
	 * picking B while A is selected leaves only B. The pick is then added unless it is already
	 * present.
	 */
	private void selectUser(GroupUser user){
		
		if(mode == 19){
			selectedUsers.clear();
			tokenRoot.clearTokens();
			if(groupUsers != null){
				for(GroupUser user2 : groupUsers){
					selectedUsers.put(user2.getUser_id(), user2);
				}
			}
		} else if(mode == 20){
			selectedUsers.clear();
			tokenRoot.clearTokens();
		}
		
		if(!selectedUsers.containsKey(user.getUser_id())){
			selectedUsers.put(user.getUser_id(), user);
			
			addUserToken(user);
		}
		
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing for locked users. Otherwise it removes the token and entry, refreshes both
	 * lists and shows the hint again once no tokens are left.
	 */
	private void deselectUser(GroupUser user){
		
		if(((mode == 3 
				|| 
			mode == 19) 
				&& user.getUser_id().equals(currentUser.getId()))
				||

			(mode == 32
				&&
			meetingCreateIds != null
				&&
			meetingCreateIds.contains(user.getUser_id())
			)
				){
		} else {
			if(selectedUsers.containsKey(user.getUser_id())){
				tokenRoot.removeTokenById(user.getUser_id());
				selectedUsers.remove(user.getUser_id());
			}
			
			groupAdapter.notifyDataSetChanged();
			contactAdapter.notifyDataSetChanged();
			
			if(tokenRoot.getTokenDataSize() > 0){
				topHint.setVisibility(View.GONE);
			} else {
				topHint.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * One list row per group in groupInfos. Each row has a name header with a select-all icon and
	 * a grid of avatar cells, with MEMBERS_PER_ROW cells per row.
	 */
	public class GroupAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return groupInfos == null ? 0 : groupInfos.size();
		}

		@Override
		public Object getItem(int position) {

			return groupInfos.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final GroupInfo item = (GroupInfo)getItem(position);
			int groupRows = groupRowCount(item);
			GroupViewHolder holder = null;
			if(convertView == null){
				
				convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head,
						null);
				
				holder = new GroupViewHolder();
				
				holder.groupNameText = (TextView)convertView.findViewById(R.id.group_name);
				holder.avatarRowsLayout = (RelativeLayout)convertView.findViewById(R.id.group_root);
				holder.groupNameLayout = (LinearLayout)convertView.findViewById(R.id.group_name_root);
				holder.groupSelectIcon = (ImageView)convertView.findViewById(R.id.group_select_icon);
				
				// Cells are rebuilt on every bind, new or recycled, because the row count can
				// differ per group and the recycler listener has already emptied reused rows.
				layoutAvatarRows(holder.avatarRowsLayout, groupRows);
				holder.groupRows = groupRows;
				if(mode == 19 
						|| mode == 20){
					holder.groupSelectIcon.setVisibility(View.GONE);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
				layoutAvatarRows(holder.avatarRowsLayout, groupRows);
			}
			
			// Cells below the member count show users. The cell right after the last member
			// becomes an add button when the current user may invite and administers the group.
			// The rest are hidden. For example, 7 members give 2 rows and 10 cells: cells 0 to 6
			// are users, cell 7 is the add button, cells 8 and 9 are hidden. With exactly 10
			// members there is no cell 10, so no add button appears.
			for(int i=0; i<groupRows * MEMBERS_PER_ROW; i++){
				
				RelativeLayout member = (RelativeLayout) holder.avatarRowsLayout.getChildAt(i);
				final CircleAvatar avatarView = (CircleAvatar) member.findViewById(R.id.member_avatar);
				final TextView nameText = (TextView) member.findViewById(R.id.member_name);
				
				final ImageView selectIcon = (ImageView) member.findViewById(R.id.member_select_icon);
				// Reset on every pass, because the add-button case hides it and cells are reused
				// across groups.
				selectIcon.setVisibility(View.VISIBLE);
				
				
				if(i < item.getGroup_users().size()){
					final GroupUser user = item.getGroup_users().get(i);
					member.setVisibility(View.VISIBLE);
					if(user != null){
						
						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(
								user.getAvatar(),
								avatarView,
								DefaultBitmaps.getTransparent(),
								resourceHolder
								);
						
						
						nameText.setText(user.getNickname());
					
					} else {
						avatarView.setImageResource(R.drawable.avatar_null);
					}
					
					// Tapping an avatar toggles that user between selected and not selected.
					avatarView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(selectedUsers.containsKey(user.getUser_id())){
								deselectUser(user);
							} else {
								selectUser(user);
							}
						}
					});
					
					if(user != null && selectedUsers.containsKey(user.getUser_id())){
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					} else {
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
					
				} else if(i == item.getGroup_users().size() && currentUser.canInviteOutMember() && isGroupAdmin(item)){
					
					//add member
					member.setVisibility(View.VISIBLE);
					// The add cell opens the invite screen for this group and has no select icon.
					avatarView.setImageResource(R.drawable.avatar_new);
					selectIcon.setVisibility(View.INVISIBLE);
					
					avatarView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityNavigator.startInviteContact(SelectGroupUserActivity.this, 
									item.getGroup_id());
						}
					});
					nameText.setText("");
				} else {
					
					//hide members
					member.setVisibility(View.INVISIBLE);
				}
			}
			
			if(item != null){
				holder.groupNameText.setText(item.getGroup_name());
				
				// Mode 19 hides group selection. Other modes store the fully-selected state as a
				// Boolean tag on the header, and the click handler reads it back to choose between
				// selecting and deselecting the whole group.
				if(mode == 19){
					holder.groupSelectIcon.setVisibility(View.GONE);
					holder.groupNameLayout.setOnClickListener(null);
				} else {
					if(isGroupFullySelected(item)){
						holder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
						holder.groupNameLayout.setTag(true);
					} else {
						holder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
						holder.groupNameLayout.setTag(false);
					}
					
					holder.groupNameLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// In mode 20 the header still has a listener, but taps are ignored
							// here, which keeps that mode single-choice.
							if(!(mode == 19
									|| 
									mode == 20
									)){
								boolean selected = (Boolean)v.getTag();
								if(selected){
									deselectGroupUsers(item);
								} else {
									selectGroupUsers(item);
								}
								
								notifyDataSetChanged();
							}
						}
					});
				}
			}
			
			return convertView;
		}
		
		/**
		 * Rounds the division up: 11 members give 3 rows, 10 give 2, and 0 give 0.
		 */
		private int groupRowCount(GroupInfo groupInfo){
			int totalCount = groupInfo.getGroup_users().size();
			int rowCount = (totalCount % MEMBERS_PER_ROW == 0) 
								? totalCount / MEMBERS_PER_ROW : totalCount / MEMBERS_PER_ROW + 1;
			return rowCount;
		}
		
		/**
		 * True for groups whose special value is "no_group" and for organization managers.
		 * Otherwise the current user's role from getParentUserRole must equal "2".
		 */
		private boolean isGroupAdmin(GroupInfo item){
			boolean isAdmin = true;
			if(!item.getGroup_special().equals("no_group")
					&&
					!currentUser.isOrganizationManager()
					){
				String role = item.getParentUserRole(currentUser.getId(), true);
				isAdmin = (role != null && role.equals("2"));
			}
			return isAdmin;
		}
		
		/**
		 * Cell width is the screen width minus 60 dp, divided by MEMBERS_PER_ROW; cell height is
		 * that width plus 30 dp. Column j starts at j*w + (j+1)*10dp and row i at i*w + i*30dp.
		 * For example, with 1000 px available and dpToPx(10) giving 20, w is 200, column 2 starts
		 * at 460 and row 1 at 260.
		 */
		public void layoutAvatarRows(RelativeLayout rowRoot, int rows){
			
			int screenWidth = CommonUtils.getScreenWidthMinusDp(SelectGroupUserActivity.this, 60);
			
			int memberWidth = screenWidth / MEMBERS_PER_ROW;
			int memberHeight = memberWidth + CommonUtils.dpToPx(30.0F);
			
			// Existing children are dropped here, not pooled. Pooling only happens in the recycler
			// listener.
			rowRoot.removeAllViews();
			LinearLayout.LayoutParams memberRowsLayoutParams = 
					(LinearLayout.LayoutParams)rowRoot.getLayoutParams();
			memberRowsLayoutParams.height = rows * memberHeight;
			memberRowsLayoutParams.bottomMargin = rowBottomMargin;
			rowRoot.setLayoutParams(memberRowsLayoutParams);
			
			for(int i=0; i<rows; i++){
				for(int j=0; j<MEMBERS_PER_ROW; j++){
					RelativeLayout memberView = null;
					// Reuses the most recently pooled cell before inflating a new one.
					if(recycledViews.size() != 0){
						memberView = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
					}
					
					if(memberView == null){
						memberView = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, 
								null, false);
					}
					
					CircleAvatar circleAvatar = (CircleAvatar) 
							memberView.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams circleLayoutParams = circleAvatar.getLayoutParams();
					circleLayoutParams.width = memberWidth;
					circleLayoutParams.height = memberWidth;
					circleAvatar.setLayoutParams(circleLayoutParams);
					
					RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(
							memberWidth, 
							memberHeight);
					rowLayoutParams.leftMargin = j * memberWidth + 
							(j + 1) * CommonUtils.dpToPx(10.0F);
					rowLayoutParams.topMargin = i * memberWidth + 
							i * CommonUtils.dpToPx(30.0F);
					
					memberView.setLayoutParams(rowLayoutParams);
					rowRoot.addView(memberView);
				}
			}
		}
		
		public class GroupViewHolder {
			
			TextView groupNameText;
			RelativeLayout avatarRowsLayout;
			LinearLayout groupNameLayout;
			ImageView groupSelectIcon;
			int groupRows;
		}
	}
	
	/**
	 * Lists filteredContacts in the search overlay, with a select icon that reflects membership in
	 * selectedUsers.
	 */
	public class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredContacts == null ? 0 : filteredContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredContacts == null ? null : filteredContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			
			ContactViewHolder holder = null;
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				
				holder = new ContactViewHolder();
				
				holder.avatarView = (ImageView) view.findViewById(R.id.contact_avatar);
				holder.nameText = (TextView) view.findViewById(R.id.contact_name);
				holder.infoText = (TextView) view.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
				holder.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
				holder.selectHintText = (TextView) view.findViewById(R.id.contact_select_hint);
				holder.operateHintText = (TextView) view.findViewById(R.id.contact_operate_hint);
				
				view.setTag(holder);
			} else {
				holder = (ContactViewHolder) view.getTag();
			}
			final GroupUser user = (GroupUser)getItem(position);
			holder.nameText.setText(user.getNickname());
			holder.infoText.setText(user.getGroup_hint());
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(
					user.getAvatar(),
					holder.avatarView,
					DefaultBitmaps.getTransparent(),
					resourceHolder
					);
			
			holder.selectHintText.setVisibility(View.GONE);
			holder.operateHintText.setVisibility(View.GONE);
			
			holder.selectIcon.setVisibility(View.VISIBLE);
			if(selectedUsers.containsKey(user.getUser_id())){
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			} else {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			
			holder.frontLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(selectedUsers.containsKey(user.getUser_id())){
						deselectUser(user);
					} else {
						selectUser(user);
						
						// After a pick the search text is cleared, with the watcher suppressed for
						// that one change; see searchWatcherEnabled.
						searchWatcherEnabled = false;
						searchEdit.setText("");
					}
				}
			});
			
			return view;
		}
		
		public class ContactViewHolder{
		
			ImageView avatarView;
			TextView nameText;
			TextView infoText;
			
			ImageView selectIcon;
			
			RelativeLayout frontLayout;
			
			TextView selectHintText;
			
			TextView operateHintText;
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open search overlay first, and only leaves the activity when the overlay
		// is already hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
			
			searchCover.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result for request 28 adds each returned id that is not yet selected. The user object
		// is looked up by id in ChatDataManager.
		if(requestCode == 28 && resultCode == RESULT_OK){
			ArrayList<String> owners = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if(owners != null && !owners.isEmpty()){
				for(String id : owners){
					if(!selectedUsers.containsKey(id)){
						GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
						selectedUsers.put(id, user);
						addUserToken(user);
					}
				}
			}
		}
	}
	
	/**
	 * Shows a non-cancelable dialog, then calls addTaskFollowers off the main thread with the
	 * pipe-joined ids. On success it returns the users with code 48 and sets
	 * AppConstants.needRefresh; otherwise it shows a failure toast. The response stays null when
	 * there is no current user.
	 */
	public class AddFollowersTask extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog progressDialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> users = null;
		private String notifyFlag;
		
		public AddFollowersTask(ArrayList<GroupUser> selectedUsers, String notify){
			this.users = selectedUsers;
			notifyFlag = notify;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			String ids = joinUserIds(users);
			if(currentUser != null){
				response = ServerApi.addTaskFollowers(currentUser.getId(), 
															currentUser.getToken(), 
															jobId, 
															ids, 
															notifyFlag);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(SelectGroupUserActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.cancel();
			if(CommonUtils.checkResponseSuccess(response, SelectGroupUserActivity.this, false)){
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(
						"INTENT_JOB_FOLLOWERS_KEY", users);
				SelectGroupUserActivity.this.setResult(
						48, 
						intent);
				SelectGroupUserActivity.this.finish();
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				AppConstants.needRefresh = true;
			} else {
				CommonUtils.showToast("操作失败", 10);
			}
			super.onPostExecute(v);
		}
		
		
	}
	
	
	/**
	 * Same flow as AddFollowersTask, but calls updateTaskOwners. On success it returns the owners
	 * and jobId with code 3.
	 */
	public class AddOwnersTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> owners = null;
		private String notifyFlag;
		
		public AddOwnersTask(ArrayList<GroupUser> selectedUsers, String notify){
			this.owners = selectedUsers;
			notifyFlag = notify;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			String ids = joinUserIds(owners);
			if(currentUser != null){
				response = ServerApi.updateTaskOwners(currentUser.getId(), 
															currentUser.getToken(), 
															jobId, 
															ids, 
															notifyFlag);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(SelectGroupUserActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.cancel();
			if(CommonUtils.checkResponseSuccess(response, SelectGroupUserActivity.this, false)){
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(
						"INTENT_JOB_OWNERS_KEY", owners);
				intent.putExtra("INTENT_JOB_ID_KEY", jobId);
				SelectGroupUserActivity.this.setResult(3, intent);
				SelectGroupUserActivity.this.finish();
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				AppConstants.needRefresh = true;
			} else {
				CommonUtils.showToast("操作失败", 10);
			}
			super.onPostExecute(v);
		}
	}
}
