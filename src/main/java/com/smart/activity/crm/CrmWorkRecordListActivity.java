/*
 * Shows a pull-to-refresh, paged list of work records, loaded by ModeRequest for the current
 * listType and listId pair. A refresh calls setLabel with an empty keyword, which replaces the
 * adapter's records. The load-more footer calls it with the last record's time, which appends
 * them. The department and member pickers return through onActivityResult, which rewrites
 * listType, listId and the filter labels, clears the list and calls startRefresh so later requests
 * use the new pair. The title bar's right button opens the create route, prefilling group and
 * customer ids that depend on listType.
 */
package com.smart.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.SmartCoverActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.base.SectionedListAdapter;
import com.smart.base.adapter.WorkRecordAdapter;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.WorkRecordListContent;
import com.smart.content.WorkRecordListContent.WorkRecordItemContent;
import com.smart.custom.FilterMenu;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.PullToRefreshUITableView;
import com.smart.request.ModeRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CrmWorkRecordListActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private LinearLayout titleRightBtn;
	private TextView titleRightText;
	private RelativeLayout filterRoot;
	private RelativeLayout departmentFilterBtn;
	private TextView departmentFilterText;
	private ImageView departmentFilterImg;
	
	private RelativeLayout memberFilterBtn;
	private TextView memberFilterText;
	private ImageView memberFilterImg;
	
	private PullToRefreshUITableView recordList;
	
	/**
	 * At most one request is held here; setLabel cancels and drops the previous one before
	 * building the next.
	 */
	private ModeRequest recordRequest = null;
	private WorkRecordAdapter recordAdapter;
	private LoadMoreFooter loadMoreHelper;
	
	private FilterMenu filterPanel;
	
	/**
	 * userIds and groupIds are filled once by loadMemberAndGroupIds; selectedUsers is passed to
	 * the member picker and, after a picker result, holds zero or one user.
	 */
	private ArrayList<String> userIds = new ArrayList<String>();
	private ArrayList<String> groupIds = new ArrayList<String>();
	private ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList<GroupInfoContent.GroupUser>();
	
	/**
	 * Values the code gives meaning to: 0 means listId is a customer id, 2 a group id, 1 a user id
	 * set by the member filter, and 3 the all-records view with the filter bar, where listId
	 * becomes "" after a filter is cleared.
	 */
	private int listType;
	private String listId;
	private String departmentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to 0, the customer case, when the extra is missing.
		listType = getIntent().getIntExtra("INTENT_RECORD_LIST_TYPE_KEY", 0);
		listId = getIntent().getStringExtra("INTENT_RECORD_LIST_ID_KEY");
		
		setContentView(R.layout.activity_crm_work_record_list);
		// Must run after setContentView, because it looks up views and starts the first load.
		restoreConnection();
	}
	
	private void restoreConnection() {
		recordList = (PullToRefreshUITableView) findViewById(R.id.record_list);
		recordList.setOnRefreshListener(new PullToRefreshUITableView.RefreshListener() {
			@Override
			public void onRefresh() {
				// An empty keyword means "first page", so onComplete replaces the records instead
				// of appending them.
				setLabel("");
			}
		});
		loadMoreHelper = new LoadMoreFooter(this, recordList,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Load-more passes the last shown record's created time as the keyword, so
						// the next page continues after it.
						setLabel(recordAdapter.getLastRecordTime());
					}
				});
		recordAdapter = new WorkRecordAdapter(this);
		recordList.setAdapter(recordAdapter);
		recordList
				.setSectionClass(SectionedListAdapter.Section.class);
		
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("工作记录");
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新建");
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops here when the access check fails, so no route is opened.
				if (!CommonUtils.checkProfessionalOrCrmAccess(CrmWorkRecordListActivity.this, "")) {
					return;
				}
				
				String customerId = "";
				String groupId = "";
				// The customer id is prefilled only when the current user manages that customer,
				// and the group id only when the user is in that group. Other types take them from
				// SmartCoverActivity.pendingTitle and pendingSubtitle. For example, groupId "g1"
				// with an empty customerId opens "workrecord/create/g1/".
				if (listType == 0) {
					CustomerItemContent ci = ChatDataManager.getInstance().getCustomerItem(listId);
					if (ci != null && ci.isCustomerManager(currentUser.getId())) {
						customerId = listId;
					}
				} else if (listType == 2) {
					GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(listId);
					if (groupInfo != null && groupInfo.isUserInGroup(currentUser.getId())) {
						groupId = listId;
					}
				} else {
					groupId = SmartCoverActivity.pendingTitle;
					customerId = SmartCoverActivity.pendingSubtitle;
				}
				Router.getInstance().open(
						"workrecord/create/" + groupId + "/"
								+ customerId);
			}
		});
		
		// Starts the initial load before the filter views are wired.
		recordList.startRefresh();
		recordList.setEnableRefresh(true);

		departmentFilterBtn = (RelativeLayout) findViewById(R.id.filter_department_btn);
		departmentFilterText = (TextView) findViewById(R.id.filter_department_text);
		departmentFilterImg = (ImageView) findViewById(R.id.filter_department_img);
		
		memberFilterBtn = (RelativeLayout) findViewById(R.id.filter_member_btn);
		memberFilterText = (TextView) findViewById(R.id.filter_member_text);
		memberFilterImg = (ImageView) findViewById(R.id.filter_member_img);
	
		filterRoot = (RelativeLayout)findViewById(R.id.work_record_filter_root);
		// The department and member filter bar is shown only in the all-records view (type 3).
		if (listType == 3) {
			filterRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			filterRoot.setVisibility(View.GONE);
		}
		
		initFilters();
	}
	
	private void initFilters() {
		
		loadMemberAndGroupIds();
		
		filterPanel = new FilterMenu(this, new FilterMenu.FilterListener() {
			
			@Override
			public void onItemSelected(String category, String value) {
				if (category.equals("TYPE_GROUP_ID")) {
				}
				else if (category.equals("TYPE_USER_ID")) {
				}
			}

			@Override
			public void onDismissed(String category) {
			}
		});

		departmentFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the organisation chooser with request code 21 and the current
				// departmentId; the member button below passes the current selectedUsers with
				// request code 20.
				ActivityNavigator.startChooseOrganization(CrmWorkRecordListActivity.this, 21, departmentId, null);
			}
		});
		
		memberFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSelectGroupUser(CrmWorkRecordListActivity.this, 20, "", selectedUsers);
			}
		});

	}
	
	/**
	 * Builds and runs one page request for the current listType and listId. An empty keyword is a
	 * refresh; any other keyword is a load-more cursor. Both the start and completion callbacks
	 * branch on this to pick between the pull header and the footer.
	 */
	private void setLabel(final String keyword) {
		if (recordRequest != null) {
			recordRequest.cancel();
			recordRequest = null;
		}
		recordRequest = new ModeRequest(listType, listId, keyword);
		recordRequest.setListener(new RequestCallback() {
			@Override
			public void onComplete(BaseContent content) {
				if (CommonUtils.checkResponseSuccess(content, CrmWorkRecordListActivity.this,
						false)) {
					WorkRecordListContent mc = (WorkRecordListContent) content;
					// On a first page of the all-records view that has rows, saves a record count
					// of "0" stamped with the first record's created time.
					if (listType == 3 && keyword.equals("") && !mc.getData().isEmpty()) {
						AllWorkRecordCountContent count = new AllWorkRecordCountContent();
						count.setData("0");
						count.setTime(mc.getData().get(0).getCreated());
						ChatDataManager.getInstance().saveWorkRecordCount(count);
					}
					if (keyword.equals("")) {
						recordList.finishRefresh();
						recordAdapter.setRecords(mc.getData());
					} else {
						recordAdapter.appendRecords(mc.getData());
					}
					// Pages are read as 20 rows: a page of exactly 20 shows the click-to-load
					// footer, and 7 rows, for example, hides it as the end of the list.
					if (mc.getData().size() < 20) {
						loadMoreHelper.hideFooter();
					} else {
						loadMoreHelper.showClickToLoad();
					}
				} else {
					// On failure a refresh only closes the pull header and keeps the old rows,
					// while a failed load-more shows the footer again so it can be retried.
					if (keyword.equals("")) {
						recordList.cancelRefresh();
					} else {
						loadMoreHelper.showClickToLoad();
					}
				}
			}

			@Override
			public void onStart() {
				if (!keyword.equals("")) {
					loadMoreHelper.showClickToLoad();
				} else {
					loadMoreHelper.hideFooter();
				}
			}
		});
		recordRequest.execute2();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 57 removes the record by id whatever the request code was.
		if (resultCode == 57) {
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			recordAdapter.removeRecord(recordId);
		}
		else if (requestCode == 63 && data != null) {
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			String commentCount = data.getStringExtra("INTENT_RECORD_COMMENT_COUNT_KEY");
			ArrayList<String> evaluateInfo = data.getStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY");
			recordAdapter.updateEvaluations(recordId, evaluateInfo, commentCount);
		}
		else if (requestCode == 36 && resultCode == 3) {
			@SuppressWarnings("unchecked")
			ArrayList<GroupUser> selected = (ArrayList<GroupUser>) data
					.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			selectedUsers.clear();
			if (selected != null && !selected.isEmpty()) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(selected
						.get(0).getUser_id());
				if (user != null) {
					memberFilterText.setText(user.getNickname());
					listType = 1;
					listId = user.getUser_id();
					
					departmentId = "";
					departmentFilterText.setText("全部部门");
					
					selectedUsers.add(user);
				}
			} else {
				listType = 3;
				listId = "";
				memberFilterText.setText("全部成员");
			}
			// Clears the rows first so the previous filter's records are not shown while the new
			// request loads.
			recordAdapter.setRecords(new ArrayList<WorkRecordItemContent>());
			recordList.startRefresh();
		}
		else if (requestCode == 36 && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfo> selected = (ArrayList<GroupInfo>) data
					.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			selectedUsers.clear();
			if (selected != null && !selected.isEmpty()) {
				GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(
						selected.get(0).getGroup_id());
				if (groupInfo != null) {
					departmentFilterText.setText(groupInfo.getGroup_name());
					listType = 2;
					listId = groupInfo.getGroup_id();
					
					memberFilterText.setText("全部成员");
				}
			} else {
				listType = 3;
				listId = "";
				departmentFilterText.setText("全部部门");
			}
			
			// departmentId mirrors listId, a group id or "", and is handed back to the chooser the
			// next time it opens.
			departmentId = listId;
			recordAdapter.setRecords(new ArrayList<WorkRecordItemContent>());
			recordList.startRefresh();
		}
	}
	
	private void onFilterChanged(String value) {
		
	}
	
	/**
	 * Merges the users of all groups into one map keyed by user id, so someone in several groups
	 * appears once, with the last group seen winning. Group ids keep the order that getAllGroups
	 * returned.
	 */
	private void loadMemberAndGroupIds() {
		HashMap<String, GroupUser> userContentMap = new HashMap<String, GroupUser>();
		ArrayList<GroupInfo> groupLists = ChatDataManager.getInstance()
				.getAllGroups();
		ArrayList<GroupUser> userLists = new ArrayList<GroupUser>();
		for (GroupInfo cg : groupLists) {
			for (GroupUser u : cg.getGroup_users()) {
				userContentMap.put(u.getUser_id(), u);
			}
		}

		// the current user comes first, the others follow in sorted order
		if (userContentMap.containsKey(currentUser.getId())) {
			userLists.add(userContentMap.remove(currentUser.getId()));
		}
		for (Map.Entry<String, GroupUser> e : userContentMap.entrySet()) {
			userLists.add(e.getValue());
		}
		// The sort uses GroupUser's natural ordering over the whole list.
		Collections.sort(userLists);
		for (GroupUser u : userLists) {
			userIds.add(u.getUser_id());
		}
		for (GroupInfo g : groupLists) {
			groupIds.add(g.getGroup_id());
		}
	}
	
	@Override
	public void onUserChanged(boolean userChanged) {
	}
}
