/*
 * Lets the user pick people from grids of group members or from a search overlay, for a role
 * chosen by the INTENT_CHOOSE_ORGANIZATION_KEY extra: customer, job or sale-target owner or
 * follower, group member, conference member or data manager. onCreate reads the extras and
 * preselects users, restoreConnection wires the views and a confirm button for that role, and
 * loadGroupData fills groupInfos and the search pool before GroupAdapter redraws. Every selection
 * path edits selectedUsers, keyed by user id, and keeps the EditTokenView tokens and both adapters
 * in step. On confirm the choice is either returned to the caller under a role-specific result
 * code, or first submitted with a request when a customer or job id was passed.
 */
package com.smart.activity.crm;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.request.CustomerSaveRequest;
import com.smart.request.JoinedListRequest;
import com.smart.request.PipeListRequest;
import com.smart.request.RequestCallback;
import com.smart.request.BaseRequest;
import com.smart.activity.WebAppActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.ConferrenceMemberContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.CircleAvatar;
import com.smart.custom.EditTokenView;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Relies on currentUser, resourceHolder, showSubmitProgress and dismissProgress from
 * GroupsBaseActivity; the two inner adapters read and change the selection fields of this activity
 * directly.
 */
public class CrmAddCustomerOwnerOrWatcherActivity extends GroupsBaseActivity {
	
	/** 每行显示的成员数 */
	private static final int COLUMN_COUNT = 5;
	/**
	 * Values for the INTENT_CHOOSE_ORGANIZATION_KEY extra, held in chooseType; each one sets the
	 * title text, which users loadGroupData offers, and what the confirm button returns or
	 * submits.
	 */
	public static final int TYPE_CUSTOMER_OWNER = 0;
	public static final int TYPE_CUSTOMER_FOLLOWER = 1;
	public static final int TYPE_JOB_OWNER = 2;
	public static final int TYPE_JOB_FOLLOWER = 3;
	public static final int TYPE_SALE_TARGET_FOLLOWER = 4;
	public static final int TYPE_JOB_OWNER_LIST = 5;
    public static final int TYPE_GROUP_MEMBER = 6;
    public static final int TYPE_CONFERENCE_MEMBER = 7;
    public static final int TYPE_DATA_MANAGER = 8;
	
	private LinearLayout topRoot;

	/** 标题栏左边按钮 */
	private LinearLayout titleLeftButton;
	/** 标题栏右边按钮 */
	private LinearLayout titleRightButton;
	/** 标题栏左边按钮上的文字 */
	private TextView titleLeftText;
	/** 标题栏右边按钮上的文字 */
	private TextView titleRightText;
	private EditTokenView tokenView;
	private ListView memberList;

	private RelativeLayout searchCover;
	private LinearLayout searchLeftButton;
	private LinearLayout searchRightButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private ListView searchList;
	
	/**
	 * An empty id means a customer owner or follower choice is handed back through the result
	 * intent instead of being saved with CustomerSaveRequest.
	 */
	private String customerId = "";
	/**
	 * Ids to show as already selected; ids that ChatDataManager cannot resolve are dropped in
	 * onCreate.
	 */
	private ArrayList<String> groupUserIds = null;
	/**
	 * For TYPE_GROUP_MEMBER and TYPE_JOB_OWNER_LIST, these ids, when given, limit the offered
	 * users to this list.
	 */
	private ArrayList<String> jobOwnerIds = null;
	/**
	 * Pool searched by setLabel; loadGroupData either replaces it with all group users or appends
	 * resolved users to it.
	 */
	private ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
	/**
	 * Current search results shown by MemberAdapter; setLabel clears and refills it in place.
	 */
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
	/**
	 * One grid row per entry in memberList; groups without users are skipped when loading.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	/**
	 * The single source of truth for the selection; keying by user id means a user picked from
	 * both the grid and the search list is held only once.
	 */
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
	private GroupAdapter groupAdapter = null;
	private MemberAdapter memberAdapter = null;
	private int chooseType;
	private String jobId;
	/**
	 * Pool of member cells freed by the list's recycler listener and taken back by
	 * layoutMemberRows, so scrolling reuses cells instead of inflating new ones.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	
	/**
	 * 1 makes TYPE_GROUP_MEMBER picks replace each other, any other positive value caps that
	 * type's selection, and -1 turns on the tap-to-select-all group header.
	 */
	private int maxSelectCount = 1;
    /**
     * Bottom margin under each group's member grid, set in layoutMemberRows.
     */
    private int memberMargin = CommonUtils.dpToPx(10.0F);
    /**
     * Starting component; when it is WebAppActivity the job-owner title changes, and
     * TYPE_JOB_OWNER_LIST with no owner ids then offers every group user.
     */
    private ComponentName callerComponent;
    /**
     * When this is "1", job submits first ask through TaskEditChoiceDialog which action to apply.
     */
    private String jobCycleEnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_add_customer_owner_or_watcher);
		
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		
		jobOwnerIds = getIntent().getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
		
		groupUserIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		
		chooseType = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", TYPE_CUSTOMER_OWNER);
		
		maxSelectCount = getIntent().getIntExtra("INTENT_GROUP_USER_COUNT_KEY", 1);
		
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		
		callerComponent = (ComponentName) getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		
		// Normalised to "" so the confirm handlers can call jobId.equals without a null check.
		if(jobId==null){
			jobId = "";
		}

		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		
		// Preselected users go into the map here, but their tokens are only added later by the
		// posted runnable in restoreConnection.
		if(groupUserIds != null){
			for(String userId : groupUserIds){
				GroupUser gu = ChatDataManager.getInstance().getGroupUser(userId);
				if(gu != null){
					selectedUsers.put(userId, gu);
				}
			}
		}
		
		// restoreConnection must run first: it creates groupAdapter, which loadGroupData notifies
		// at its end.
		restoreConnection();
		loadGroupData();
		// 0 is RESULT_CANCELED, so leaving with the back or title-left button returns no
		// selection; each confirm path replaces this result.
		setResult(0);
	}
	
	@Override
	public void onUserChanged(boolean b) {
	}

	/**
	 * Binds the views, sets the listeners, picks the title and confirm behaviour for chooseType,
	 * and creates both adapters.
	 */
	public void restoreConnection() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		tokenView = (EditTokenView) findViewById(R.id.token_root);
		topRoot = (LinearLayout) findViewById(R.id.top_root);
		memberList = (ListView) findViewById(R.id.member_list);
		
		tokenView.hideInput();
		// Tapping the token area opens the search overlay with an empty query; setLabel("") fills
		// the results with the whole groupUsers pool.
		tokenView.setRootClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				setLabel("");
				searchEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		// Both a removed token and a tapped token go through the same confirmation dialog; only
		// its OK button deselects the user.
		tokenView.setTokenListener(new EditTokenView.TokenListener() {
			
			@Override
			public void onTokenRemoved(Object s) {
				if (s instanceof GroupUser) {
					confirmRemoveUser((GroupUser) s);
					groupAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onTokenClick(Object s) {
				final GroupUser user = (GroupUser) s;
				confirmRemoveUser(user);
			}

			@Override
			public void onTextChanged2(String value) {
				setLabel(value);
			}

			@Override
			public void onEmptyClick() {
			}
		});
		
		// Deferred with post so the preselected users from onCreate get tokens once the token view
		// is attached, after this setup has finished.
		tokenView.post(new Runnable() {
			
			@Override
			public void run() {
				if (!selectedUsers.isEmpty()) {
					for (Object object : getSelectedUsers()) {
						if (object instanceof GroupUser) {
							GroupUser user = (GroupUser) object;
							addTokenForUser(user);
						}
					}
				}
			}
		});
		

		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		// The search overlay starts hidden; its left button is hidden too, so the right button or
		// Back closes it.
		searchCover.setVisibility(View.GONE);
		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		searchRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		
		// Only one branch runs; a chooseType with no matching branch leaves the confirm button
		// without a click listener.
		if(chooseType == TYPE_CUSTOMER_OWNER){
			titleLeftText.setText("指定责任人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}
					// With no customer id the ids are returned under result code 54; otherwise
					// they are saved and the activity finishes only once the save succeeds.
					if(customerId.equals("")){
						Intent intent = new Intent();
						intent.putStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY", ids);
						setResult(54, intent);
						finish();
					}else{
						submitCustomerOwners(ids);
					}
				}
			});
		}else if(chooseType == TYPE_CUSTOMER_FOLLOWER){
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}
					if(customerId.equals("")){
						Intent intent = new Intent();
						intent.putStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY", ids);
						setResult(55, intent);
						finish();
					}else{
						submitCustomerOwners(ids);
					}
				}
			});
		}else if(chooseType == TYPE_JOB_FOLLOWER){
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					// With a job id the members are submitted first; without one the GroupUser
					// objects themselves go back as parcelables under result code 48.
					if(!jobId.equals("")){
						ArrayList<String> userIds = new ArrayList<String>();
						for(GroupUser user : users){
							userIds.add(user.getUser_id());
						}
						confirmJobOwnersThenSubmit(userIds);
					}else{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(48, intent);
						finish();
					}
				}
			});
		} else if (chooseType == TYPE_JOB_OWNER || chooseType == TYPE_JOB_OWNER_LIST) {
			titleLeftText.setText("指定任务责任人");
            // Same owner picker, relabelled when WebAppActivity started it.
            if (callerComponent != null && callerComponent.getClassName().equals("com.smart.activity.WebAppActivity")) {
                titleLeftText.setText("选择审阅人");
            }
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					if(!jobId.equals("")){
						ArrayList<String> userIds = new ArrayList<String>();
						for(GroupUser user : users){
							userIds.add(user.getUser_id());
						}
						confirmJobOwnersThenSubmit(userIds);
					}else{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, intent);
						finish();
					}
				}
			});
		}else if(chooseType == TYPE_SALE_TARGET_FOLLOWER){
			titleLeftText.setText("指定目标关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : users) {
						ids.add(user.getUser_id());
					}
					Intent intent = new Intent();
					intent.putStringArrayListExtra("INTENT_SALE_TARGET_FOLLOWERS_KEY", ids);
					setResult(56, intent);
					finish();
				}
			});
		} else if (chooseType == TYPE_GROUP_MEMBER) {
			titleLeftText.setText("指定成员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					if(!jobId.equals("")){
						ArrayList<String> userIds = new ArrayList<String>();
						for(GroupUser user : users){
							userIds.add(user.getUser_id());
						}
						confirmJobOwnersThenSubmit(userIds);
					}else{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, intent);
						finish();
					}
				}
			});
		} else if (chooseType == TYPE_CONFERENCE_MEMBER) {
			titleLeftText.setText("指定会议参与人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = getSelectedUsers();
					// Each selected user becomes a conference member with id, nickname and phone
					// number, member type always "0", returned under result code 65.
					ArrayList<ConferrenceMemberContent> userIds = new ArrayList<ConferrenceMemberContent>();
					for (GroupUser user : users) {
						ConferrenceMemberContent cmc = new ConferrenceMemberContent();
						cmc.setMember_id(user.getUser_id());
						cmc.setMember_name(user.getNickname());
						cmc.setMember_phone(user.getPhoneno());
						cmc.setMember_type("0");
						userIds.add(cmc);
					}
					Intent intent = new Intent();
					intent.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", userIds);

					setResult(65, intent);
					finish();
				}
			});
		} else if (chooseType == TYPE_DATA_MANAGER) {
			titleLeftText.setText("指定数据管理员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Data managers are always returned locally, under the same key and result
					// code 3 as job owners.
					ArrayList<GroupUser> users = getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
					setResult(3, intent);
					finish();
				}
			});
		}
		
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				setLabel("");
			}
		});
		searchList = (ListView) findViewById(R.id.search_list);
		memberAdapter = new MemberAdapter();
		searchList.setAdapter(memberAdapter);
		
		groupAdapter = new GroupAdapter();
		memberList.setAdapter(groupAdapter);
		// When a group row scrolls off, its member cells are moved to recycledViews so
		// layoutMemberRows can reuse them in another row.
		memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
			
			@Override
			public void onMovedToScrapHeap(View view) {
				// 回收成员格子以便复用
				final GroupAdapter.GroupHolder holder = (GroupAdapter.GroupHolder) view.getTag();
				if (holder.memberRoot != null) {
					for (int i = 0; i < holder.memberRoot.getChildCount(); i++) {
						recycledViews.add(holder.memberRoot.getChildAt(i));
					}
					// Detaching the cells is needed because a view that still has a parent cannot
					// be added to another group row.
					holder.memberRoot.removeAllViews();
				}
			}
		});
		
		// Filtering runs after every edit of the search box, so the result list always matches the
		// current text.
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				setLabel(text);
			}
		});
	}

	/**
	 * Saves the owner or follower list of customerId, then updates the cached customer and
	 * finishes; on failure the screen stays open so the user can retry.
	 */
	private void submitCustomerOwners(final ArrayList<String> userIds) {
		// The ids go out as one JSON array string under the owner or follower key; for any other
		// chooseType params stays empty.
		List params = new ArrayList();
		if (chooseType == TYPE_CUSTOMER_OWNER) {
			// 负责人
			params.add(new BasicNameValuePair(CustomerSaveRequest.ownerUidsKey, JSON.toJSONString(userIds)));
		} else if (chooseType == TYPE_CUSTOMER_FOLLOWER) {
			// 关注人
			params.add(new BasicNameValuePair(CustomerSaveRequest.followerUidsKey, JSON.toJSONString(userIds)));
		}
		
		CustomerSaveRequest request = new CustomerSaveRequest(customerId, params);
		request.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				showSubmitProgress();
			}
			
			@Override
			public void onComplete(BaseContent content) {
				dismissProgress();
				if (CommonUtils.checkResponseSuccess(content, CrmAddCustomerOwnerOrWatcherActivity.this, false)) {
					CustomerItemContent customerItemContent = ChatDataManager.getInstance().getCustomerItem(customerId);
					// The cached customer is kept if the current user still owns or follows it, or
					// is CRM admin and the customer has no owners; otherwise it is removed from
					// the local customer list.
					if (customerItemContent != null) {
						if (chooseType == TYPE_CUSTOMER_OWNER) {
							// 负责人
							customerItemContent.setOwner_uids(userIds);
						} else if (chooseType == TYPE_CUSTOMER_FOLLOWER) {
							// 关注人
							customerItemContent.setFollower_uids(userIds);
						}
						// 查看当前所选择对象是否跟自己还有关系
						if (customerItemContent.isCustomerManager(currentUser.getId()) ||
								customerItemContent.isCustomerFollower(currentUser.getId())) {
							// 通知刷新
							ChatDataManager.getInstance().refreshCustomerData();
						} else if (ChatDataManager.getInstance().isCrmAdmin(currentUser.getId())
								&& (customerItemContent.getOwner_uids() == null || customerItemContent.getOwner_uids().isEmpty())) {
							// 客户主管且负责人为空时不删除
						} else {
							// 从当前list删除
							ChatDataManager.getInstance().removeCustomer(customerItemContent.getId());
						}
					}
					// The toast and finish run on success even when the customer was not in the
					// cache.
					CommonUtils.showToast("修改成功", 10);
					finish();
				} else {
					CommonUtils.showToast("修改失败", 10);
				}
			}
		});
		request.execute2();
	}
	
	/**同时处理任务责任人和任务关注人*/
	private void confirmJobOwnersThenSubmit(final ArrayList<String> userIds){
		// With the cycle flag set, the index of the option chosen in the dialog becomes the action
		// string, for example "1" for the second option; otherwise the action is "0".
		if(jobCycleEnable.equals("1")){
			TaskEditChoiceDialog.create2(this, false, false, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitJobMembers(userIds, ""+which);
				}
			}).show3();
		}else{
			submitJobMembers(userIds, "0");
		}
	}
	
	/**
	 * Sends the member ids for jobId with PipeListRequest for followers or JoinedListRequest for
	 * owner types, and on success hands the users back to the caller.
	 */
	private void submitJobMembers(final ArrayList<String> userIds, String action){
		BaseRequest request = null;
		// Only the follower, owner, owner-list and group-member types reach here, through the
		// confirm handlers that call confirmJobOwnersThenSubmit.
		if(chooseType == TYPE_JOB_FOLLOWER){
			request = new PipeListRequest(jobId,action,userIds);
		}else if(chooseType == TYPE_JOB_OWNER || chooseType == TYPE_JOB_OWNER_LIST || chooseType == TYPE_GROUP_MEMBER){
			request = new JoinedListRequest(jobId,action,userIds);
		}
		request.setListener(new RequestCallback() {
			
			@Override
			public void onStart() {
				showSubmitProgress();
			}
			
			@Override
			public void onComplete(BaseContent content) {
				dismissProgress();
				if(CommonUtils.checkResponseSuccess(content, CrmAddCustomerOwnerOrWatcherActivity.this,false)){
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					// Ids are resolved again from ChatDataManager; ids it does not know are left
					// out of the returned list.
					for(String userId : userIds){
						GroupUser user = ChatDataManager.getInstance().getGroupUser(userId);
						if(user!=null){
							users.add(user);
						}
					}
					Intent intent = new Intent();
					if(chooseType == TYPE_JOB_FOLLOWER){
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
						setResult(48, intent);
					}else if(chooseType == TYPE_JOB_OWNER || chooseType == TYPE_JOB_OWNER_LIST || chooseType == TYPE_GROUP_MEMBER){
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
						setResult(3, intent);
					}
					finish();
					// Besides finishing, the activity is handed to IKanApplication for a delayed
					// finish, and the job list is flagged for reload.
					IKanApplication.finishActivityDelayed(CrmAddCustomerOwnerOrWatcherActivity.this);
					AppConstants.jobsNeedReload = true;
				}
			}
		});
		request.execute2();
	}

	/**
	 * Builds groupInfos for the grid and groupUsers for search according to chooseType, then
	 * redraws the grid.
	 */
	private void loadGroupData() {
		// These types show only the user's own groups but let search cover every known group user.
		if (chooseType == TYPE_JOB_FOLLOWER || chooseType == TYPE_CONFERENCE_MEMBER || chooseType == TYPE_DATA_MANAGER) {
            for (GroupInfo groupInfo : ChatDataManager.getInstance().getMyGroups()) {
                if (groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()) {
                    groupInfos.add(groupInfo);
                }
            }
            
            groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
		} else if (chooseType == TYPE_JOB_OWNER) {
			CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(customerId);
			ArrayList<String> userIds = new ArrayList<String>();
			if(customer!=null && customer.getOwner_uids()!=null){
				userIds.addAll(customer.getOwner_uids());
			}
			for (String id : userIds) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
				if(user!=null){
					groupUsers.add(user);
				}
			}
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.setGroup_users(groupUsers);
			groupInfos.add(groupInfo);
		} else if (chooseType == TYPE_GROUP_MEMBER) {
            if (jobOwnerIds != null && !jobOwnerIds.isEmpty()) {
                if (jobOwnerIds != null) {
                    for (String id : jobOwnerIds) {
                        GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
                        if (user != null) {
                            groupUsers.add(user);
                        }
                    }
                }
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setGroup_users(groupUsers);
                groupInfos.add(groupInfo);
            } else {
                for (GroupInfo groupInfo : ChatDataManager.getInstance().getMyGroups()) {
                    if (groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()) {
                        groupInfos.add(groupInfo);
                    }
                }
                groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
            }
		} else if (chooseType == TYPE_JOB_OWNER_LIST) {
		    if (callerComponent != null && callerComponent.getClassName().equals(WebAppActivity.class.getName()) && (jobOwnerIds == null || jobOwnerIds.isEmpty())) {
		        groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
		    } else if (jobOwnerIds != null) {
                for (String id : jobOwnerIds) {
                    GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
                    if (user != null) {
                        groupUsers.add(user);
                    }
                }
            }
		    GroupInfo groupInfo = new GroupInfo();
            groupInfo.setGroup_users(groupUsers);
            groupInfos.add(groupInfo);
		} else {
            for (GroupInfo groupInfo : ChatDataManager.getInstance().getAllGroups()) {
                if (groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()) {
                    groupInfos.add(groupInfo);
                }
            }
            
            groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
		}
		
		// Only the grid is notified; the search list is filled when setLabel runs on opening the
		// overlay.
		groupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Skips users that already have a token, so the posted preselection, grid clicks and returned
	 * results never show one user twice.
	 */
	public void addTokenForUser(GroupUser user) {
		if (!tokenView.hasToken(user.getUser_id())) {
			EditTokenView.Token token = new EditTokenView.Token();
			token.setName(user.getNickname());
			token.setTag(user);
			token.setId(user.getUser_id());
			tokenView.addToken(token);
		}
	}
	
	/**
	 * Built from a HashMap, so the order of the returned users does not follow the order in which
	 * they were picked.
	 */
	private ArrayList<GroupUser> getSelectedUsers() {
		ArrayList<GroupUser> list = new ArrayList<GroupUser>();
		for (String id: selectedUsers.keySet()) {
			list.add(selectedUsers.get(id));
		}
		return list;
	}
	
	
	
	/**
	 * Backs the search result list, one row per user in filteredUsers, with a tick that shows and
	 * toggles selection.
	 */
	public class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredUsers == null ? 0 : filteredUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredUsers == null ? null : filteredUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			final MemberHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new MemberHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
				holder.infoView = (TextView) convertView.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.front);
				holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
				holder.operateHint = (TextView) convertView.findViewById(R.id.contact_operate_hint);
				convertView.setTag(holder);
			} else {
				holder = (MemberHolder) convertView.getTag();
			}
			
			// Rows are rebound on every call, so a recycled row always shows the current user and
			// selection state.
			final GroupUser user = (GroupUser) getItem(position);
			holder.nameView.setText(user.getNickname());
			holder.infoView.setText(user.getGroup_hint());

			ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			
			if (selectedUsers.containsKey(user.getUser_id())) {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			} else {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			// A fresh listener captures this position's user, replacing the one left from the
			// row's earlier use.
			holder.frontLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (selectedUsers.containsKey(user.getUser_id())) {
						deselectUser(user);
					} else {
						selectUser(user);
					}
				}
			});
			
			return convertView;
		}
		public class MemberHolder {
			ImageView avatarView;
			TextView nameView;
			TextView infoView;
			ImageView selectIcon;
			RelativeLayout frontLayout;
			TextView selectHint;
			TextView operateHint;
		}
		
	}
	
	/**
	 * Backs memberList: each row shows a group name header with a select-all icon and a grid of up
	 * to COLUMN_COUNT member cells per line.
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
			
			final GroupInfo groupInfo = (GroupInfo) getItem(position);
			// For 7 members, 7 % 5 is 2, so rowCount is 7 / 5 + 1 = 2 rows, giving 10 cells.
			int rowCount = countMemberRows(groupInfo);
			GroupHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				holder = new GroupHolder();
				holder.groupNameView = (TextView) convertView.findViewById(R.id.group_name);
				holder.memberRoot = (RelativeLayout) convertView.findViewById(R.id.group_root);
				holder.groupNameRoot = (LinearLayout) convertView.findViewById(R.id.group_name_root);
				holder.groupSelectIcon = (ImageView) convertView.findViewById(R.id.group_select_icon);
				// Cells are rebuilt on every bind, because a recycled row may have held a group
				// with a different number of rows.
				layoutMemberRows(holder.memberRoot, rowCount);
				holder.rowCount = rowCount;
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
				layoutMemberRows(holder.memberRoot, rowCount);
			}
			
			// Cell i shows member i; in the 7-member example cells 0 to 6 show members, cell 7 can
			// be the invite cell and cells 8 and 9 stay invisible.
			for (int i=0; i< rowCount * COLUMN_COUNT; i++) {
				final RelativeLayout layout = (RelativeLayout) holder.memberRoot.getChildAt(i);
				CircleAvatar avatarView = (CircleAvatar) layout.findViewById(R.id.member_avatar);
				TextView nameView = (TextView) layout.findViewById(R.id.member_name);
				ImageView selectIcon = (ImageView) layout.findViewById(R.id.member_select_icon);
				selectIcon.setVisibility(View.VISIBLE);
				if (i < groupInfo.getGroup_users().size()) {
					final GroupUser user = groupInfo.getGroup_users().get(i);
					layout.setVisibility(View.VISIBLE);
					if (user != null) {
						ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
						nameView.setText(user.getNickname());
					} else {
						avatarView.setImageResource(R.drawable.avatar_null);
					}
					avatarView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (selectedUsers.containsKey(user.getUser_id())) {
								deselectUser(user);
							} else {
								selectUser(user);
							}
						}
					});
					if (selectedUsers.containsKey(user.getUser_id())) {
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					} else {
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
				} else if (i == groupInfo.getGroup_users().size() && (chooseType == TYPE_CUSTOMER_OWNER || chooseType == TYPE_CUSTOMER_FOLLOWER) 
						&& isGroupAllSelectable(groupInfo)) {
					// Only for customer owner or follower, and only when isGroupAllSelectable
					// allows it, the first free cell becomes an invite button for this group.
					layout.setVisibility(View.VISIBLE);
					avatarView.setImageResource(R.drawable.avatar_new);
					selectIcon.setVisibility(View.INVISIBLE);
					avatarView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityNavigator.startInviteContact(CrmAddCustomerOwnerOrWatcherActivity.this, groupInfo.getGroup_id());
						}
					});
					nameView.setText("");
				} else {
					layout.setVisibility(View.INVISIBLE);
				}
			}
			
			// A lone group with an empty id, as with an unnamed group from loadGroupData, shows no
			// name header.
			if ((groupInfos.size() == 1)
					&& (groupInfos.get(0).getGroup_id().equals(""))) {
				holder.groupNameRoot.setVisibility(View.GONE);
			} else {
				holder.groupNameRoot.setVisibility(View.VISIBLE);
			}
			
			if (groupInfo != null) {
				holder.groupNameView.setText(groupInfo.getGroup_name());
				// The header tag records whether every member is selected, so its click handler
				// knows whether to clear or fill the group.
				if (isGroupFullySelected(groupInfo)) {
					holder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
					holder.groupNameRoot.setTag(true);
				} else {
					holder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
					holder.groupNameRoot.setTag(false);
				}

				// The select-all toggle is wired only for unlimited selection, since
				// selectGroupUsers does not check maxSelectCount.
				if (maxSelectCount == -1) {
					holder.groupNameRoot.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if ((Boolean) v.getTag()) {
								deselectGroupUsers(groupInfo);
							} else {
								selectGroupUsers(groupInfo);
							}
							notifyDataSetChanged();
						}
					});
				}
			}
			
			return convertView;
		}
		
		/**
		 * True when the group is special "no_group", or the current user is an organization
		 * manager; otherwise true only when the user's parent role in the group is "2".
		 */
		private boolean isGroupAllSelectable(GroupInfo groupInfo) {
            boolean isManager = false;
            if(!groupInfo.getGroup_special().equals("no_group") && !currentUser.isOrganizationManager()){
                String role = groupInfo.getParentUserRole(currentUser.getId(), true);
                if(role != null && role.equals("2")){
                    isManager = true;
                }
            }else{
                isManager = true;
            }
            return isManager;
        }

		/**
		 * Integer ceiling of members over COLUMN_COUNT; zero members give zero rows, and that
		 * group's grid has no cells.
		 */
		private int countMemberRows(GroupInfo groupInfo) {
			int memberCount = groupInfo.getGroup_users().size();
			int rowCount = (memberCount % COLUMN_COUNT == 0) ? (memberCount / COLUMN_COUNT) : (memberCount / COLUMN_COUNT + 1);
			return rowCount;
		}

		/**
		 * Clears memberRoot and fills it with rowCount times COLUMN_COUNT cells, taking pooled
		 * ones first, each placed at absolute margins inside the RelativeLayout.
		 */
		public void layoutMemberRows(RelativeLayout memberRoot, int rowCount) {
			// w is a fifth of the width returned for 60 dp, and h adds 30 dp of room under the
			// avatar for the name.
			int w = CommonUtils.getScreenWidthMinusDp(CrmAddCustomerOwnerOrWatcherActivity.this, 60) / COLUMN_COUNT;
			int h = w + CommonUtils.dpToPx(30.0F);
			memberRoot.removeAllViews();
			// This cast requires memberRoot's parent in the row layout to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) memberRoot.getLayoutParams();
			params.height = rowCount * h;
			params.bottomMargin = memberMargin;
			memberRoot.setLayoutParams(params);
			for (int up=0; up<rowCount; up++) {
				for (int col=0; col<COLUMN_COUNT; col++) {
					RelativeLayout memberItemLayout = null;
					// Pops the most recently pooled cell; it is inflated only when the pool is
					// empty.
					if (recycledViews.size() != 0) {
						memberItemLayout = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
					}
					if (memberItemLayout == null) {
						memberItemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar avatarView = (CircleAvatar) memberItemLayout.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams params2 = avatarView.getLayoutParams();
					params2.width = w;
					params2.height = w;
					avatarView.setLayoutParams(params2);
					RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(w, h);
					// With w = 180 px and 10 dp = 30 px, column 2 starts at 2*180 + 3*30 = 450 px;
					// the top margin is row * (w + 30 dp), which is one row height h.
					itemParams.leftMargin = col * w + (col + 1) * CommonUtils.dpToPx(10.0F);
					itemParams.topMargin = up * w + up * CommonUtils.dpToPx(30.0F);
					memberItemLayout.setLayoutParams(itemParams);
					memberRoot.addView(memberItemLayout);
				}
			}
		}
		
		public class GroupHolder {
			TextView groupNameView;
			RelativeLayout memberRoot;
			LinearLayout groupNameRoot;
			ImageView groupSelectIcon;
			
			int rowCount;
		}
		
	}
	
	/**
	 * Asks before deselecting; cancelling leaves both the selection and the token unchanged.
	 */
	public void confirmRemoveUser(final GroupUser user) {
		DialogUtils2.createTitledDialog(this, "确定移除\"" + user.getNickname() + "\"?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deselectUser(user);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	/**
	 * Fills filteredUsers with users whose nickname, email or phone contains value, ignoring case;
	 * the else-if chain adds each user at most once, and "" keeps all of groupUsers.
	 */
	public void setLabel(String value) {
		filteredUsers.clear();
		if (value.equals("")) {
			filteredUsers.addAll(groupUsers);
		} else {
			for (GroupUser user: groupUsers) {
				if (user.getNickname().toLowerCase().contains(value.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getEmail().toLowerCase().contains(value.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getPhone().toLowerCase().contains(value.toLowerCase())) {
					filteredUsers.add(user);
				}
			}
		}
		memberAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * The selection limit applies only to TYPE_GROUP_MEMBER: with 1 a new pick replaces the old
	 * one, and with 3 a fourth pick is refused with a toast.
	 */
	private void selectUser(GroupUser user) {
		if (chooseType == TYPE_GROUP_MEMBER) {
			if (maxSelectCount == 1) {
				selectedUsers.clear();
				tokenView.clearTokens();
			} else if (maxSelectCount == selectedUsers.size()) {
				CommonUtils.showToast("最多能选择" + maxSelectCount + "位成员", 10);
				return;
			}
		}
		if (!selectedUsers.containsKey(user.getUser_id())) {
			// Conference members must have a phone number, since it is copied into the result.
			if (chooseType == TYPE_CONFERENCE_MEMBER && TextUtils.isEmpty(user.getPhoneno())) {
				CommonUtils.showToast("该联系人无可用电话号码", 10);
				return;
			}
			selectedUsers.put(user.getUser_id(), user);
			addTokenForUser(user);
		}
		groupAdapter.notifyDataSetChanged();
		memberAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the token and the map entry together so both stay in step, then redraws both lists.
	 */
	private void deselectUser(GroupUser user) {
		if (selectedUsers.containsKey(user.getUser_id())) {
			tokenView.removeTokenById(user.getUser_id());
			selectedUsers.remove(user.getUser_id());
		}
		groupAdapter.notifyDataSetChanged();
		memberAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty member list returns true, so an empty group shows the all-selected icon.
	 */
	private boolean isGroupFullySelected(GroupInfo groupInfo) {
		for (GroupUser user: groupInfo.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Adds every unselected member with a token; for conferences, members without a phone number
	 * are skipped and named together in one toast after the redraw.
	 */
	private void selectGroupUsers(GroupInfo groupInfo) {
		ArrayList<GroupUser> noPhoneUsers = null;
		for (GroupUser user: groupInfo.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				if(chooseType == TYPE_CONFERENCE_MEMBER && TextUtils.isEmpty(user.getPhoneno())){
					if (noPhoneUsers == null) {
						noPhoneUsers = new ArrayList<>();
					}
					noPhoneUsers.add(user);
				}else{
					selectedUsers.put(user.getUser_id(), user);
					addTokenForUser(user);
				}
			}
		}
		groupAdapter.notifyDataSetChanged();
		memberAdapter.notifyDataSetChanged();
		if(chooseType == TYPE_CONFERENCE_MEMBER && noPhoneUsers != null){
			CommonUtils.showToast(CommonUtils.joinUserNames(noPhoneUsers) + "无可用电话号码", 10);
		}
	}
	
	/**
	 * Clears only this group's members from the selection and tokens; users selected from other
	 * groups stay selected.
	 */
	private void deselectGroupUsers(GroupInfo groupInfo) {
		for (GroupUser user: groupInfo.getGroup_users()) {
			if (selectedUsers.containsKey(user.getUser_id())) {
				tokenView.removeTokenById(user.getUser_id());
				selectedUsers.remove(user.getUser_id());
			}
		}
		groupAdapter.notifyDataSetChanged();
		memberAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Back first closes an open search overlay and consumes the key; only a second Back reaches
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
			searchCover.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For request code 28, merges the returned user ids into the selection and adds their tokens,
	 * skipping ids already selected or unknown to ChatDataManager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 28 && resultCode == RESULT_OK) {
			ArrayList<String> userIds = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if (userIds != null && !userIds.isEmpty()) {
				for (String userId : userIds) {
					if (!selectedUsers.containsKey(userId)) {
						GroupUser user = ChatDataManager.getInstance().getGroupUser(userId);
						if (user != null) {
							selectedUsers.put(userId, user);
							addTokenForUser(user);
						}
					}
				}
			}
		}
	}
	
}
