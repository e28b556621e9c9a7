/*
 * Lets the user pick a project, department or customer, either from a list of recent records or by
 * typing a case-insensitive search. The choice goes back to the calling screen as an activity
 * result. onCreate reads the launch extras, builds the views, loads the recent records and the
 * searchable pool, then binds both lists through the same adapter class. Each keystroke rebuilds
 * the filtered list in place from the pool, and tapping a row sets RESULT_OK with that row's id
 * extras and finishes. The personal-job header row and private projects are left out when the
 * company's ext config disables creating private jobs.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ProjectListContent.ProjectItemContent;

import java.util.ArrayList;

public class SearchProjectActivity extends GroupsBaseActivity {

	private String jobId = "";
	private String groupId24 = "";
	private String projectId = "";
	private String jobCycleEnable = "";
	private ArrayList<GroupUser> groupUserList = null;
	private String anotherUserId = "";
	/**
	 * Recent records shown under the header in recordList; loadRecentItems replaces this reference
	 * with the list from ChatDataManager.
	 */
	private ArrayList<Object> recentItems = new ArrayList<Object>();
	/**
	 * Pool that every search runs over: projects first, then departments, then customers, in the
	 * order loadSearchableItems adds them.
	 */
	private ArrayList<Object> searchableItems = new ArrayList<Object>();
	/**
	 * Shared by reference with searchAdapter, so setLabel must clear and refill this same list
	 * rather than assign a new one, or the search list would stop updating.
	 */
	private ArrayList<Object> filteredItems = new ArrayList<Object>();
	private ArrayList<GroupInfo> groupInfos = null;
	private ArrayList<GroupUser> groupUsers = null;
	private ArrayList<ProjectItemContent> projectItems = null;
	private LinearLayout clearButton, cancelButton, personRoot;
	private EditText searchEdit;
	private TextView emptyText, recentText;
	private RelativeLayout searchListRoot;
	private ListView recordList, searchList;
	private SearchAdapter recordAdapter, searchAdapter;
	/**
	 * View-type codes returned by SearchAdapter.getItemViewType; they must stay below its view
	 * type count of 4.
	 */
	private final int TYPE_GROUP = 1;
	private final int TYPE_CUSTOMER = 2;
	private final int TYPE_PROJECT = 3;
	private final int TYPE_OTHER = 4;

	/* (non-Javadoc)
	 * @see com.tornero.ai.GroupsBaseActivity#onUserChanged(boolean)
	 */
	@Override
	public void onUserChanged(boolean sameUser) {

	}

	/**
	 * Order matters: initViews creates recentText, which loadRecentItems uses. loadRecentItems
	 * also swaps the recentItems list, so setupAdapters must run last for recordAdapter to hold
	 * the loaded records.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_project);

		restoreConnection();
		initViews();
		loadRecentItems();
		loadSearchableItems();
		setupAdapters();
	}

	/**
	 * getStringExtra returns null for a key the caller did not set, so these fields can end up
	 * null instead of keeping their empty-string defaults.
	 */
	private void restoreConnection() {
		jobId = getIntent().getStringExtra(
				"INTENT_JOB_ID_KEY");
		groupId24 = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		projectId = getIntent().getStringExtra(
				"INTENT_PROJECT_ID_KEY");
		jobCycleEnable = getIntent().getStringExtra(
				"INTENT_JOB_CYCLE_ENABLE_KEY");
		groupUserList = getIntent().getParcelableArrayListExtra(
				"INTENT_GROUP_USER_LIST_KEY");
		anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");

	}

	private void initViews() {
		emptyText = (TextView) findViewById(R.id.empty_text);
		searchListRoot = (RelativeLayout) findViewById(R.id.search_list_root);
		recordList = (ListView) findViewById(R.id.record_list);
		searchList = (ListView) findViewById(R.id.search_list);
		searchListRoot.setVisibility(View.GONE);

		View headerView = getLayoutInflater().inflate(
				R.layout.record_project_headview, null);
		personRoot = (LinearLayout) headerView.findViewById(R.id.person_root);
		recentText = (TextView) headerView.findViewById(R.id.recent_text);
		recordList.addHeaderView(headerView);
		
		// Hides the personal-job row only when the company has an ext config whose
		// disable-create-private-job flag is "1"; a missing com info or ext config keeps the row
		// shown.
		if(currentUser.getCom_info()==null||currentUser.getCom_info().getExt_config()==null||!(currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1"))){
		}else{
			personRoot.setVisibility(View.GONE);
		}

		// 创建个人工作点击事件
		personRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty group and project ids tell the caller the user chose a personal job rather
				// than any listed item.
				Intent intent = new Intent();
				intent.putExtra("INTENT_GROUP_ID_KEY", "");
				intent.putExtra("INTENT_PROJECT_ID_KEY", "");
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Only afterTextChanged does work, so every edit reruns setLabel with the full current
		// text, including the clear button's setText("").
		TextWatcher watcher = new TextWatcher() {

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
				setLabel(s.toString());

			}
		};
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.addTextChangedListener(watcher);
		searchEdit.setHint("搜索部门，项目或客户");
		cancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchProjectActivity.this.finish();
			}
		});

		clearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setText("") also fires the watcher, so setLabel's empty branch clears and hides
				// the same things as the lines below.
				searchEdit.setText("");
				filteredItems.clear();
				searchListRoot.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
			}
		});

		// Default result, so leaving through the cancel button or the back key reports
		// RESULT_CANCELED; each row click overwrites it with RESULT_OK before finishing.
		setResult(RESULT_CANCELED);

	}

	private void setupAdapters() {
		recordAdapter = new SearchAdapter(recentItems);
		recordList.setAdapter(recordAdapter);

		searchAdapter = new SearchAdapter(filteredItems);
		searchList.setAdapter(searchAdapter);
	}

	/**
	 * The label above the records is shown only when there is at least one recent record.
	 */
	private void loadRecentItems() {
        recentItems = com.smart.service.ChatDataManager
    			.getInstance().getFilteredProjectRecords();
        if(recentItems.isEmpty()){
            recentText.setVisibility(View.GONE);
        }else{
            recentText.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Projects are added only when no job id came in, so with a job id the search offers only
	 * departments and customers.
	 */
	private void loadSearchableItems() {
		searchableItems.clear();
		boolean disable_create = false;
		if(currentUser.getCom_info()==null||currentUser.getCom_info().getExt_config()==null||!(currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1"))){
			disable_create = false;
		}else{
			disable_create = true;
		}
		if (jobId == null || jobId.equals("")) {
			ArrayList<ProjectItemContent> projectList = com.smart.service.ChatDataManager
					.getInstance().getProjectList();
			// load projectItems
			if (projectList != null) {
				// Private projects are kept only while private jobs are allowed; every other
				// project is kept.
				for (ProjectItemContent content : projectList) {
					if(content.checkIsPrivateProject()){
						if(!disable_create){
							searchableItems.add(content);
						}
					}else{
						searchableItems.add(content);
					}
				}
			}
		}

		ArrayList<GroupInfo> tempGroups = new ArrayList<GroupInfo>();
		GroupInfo groupRoot = com.smart.service.ChatDataManager
				.getInstance().getCurrentGroupInfo();
		// Starts at the current group root with no inherited permission, so each branch is first
		// judged by the user's own role.
		collectGroups(groupRoot, tempGroups, false);
		searchableItems.addAll(tempGroups);

		// load customers
		if (com.smart.service.ChatDataManager
				.getInstance().isUserInCrm(currentUser.getId())) {
			ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
			if (anotherUserId == null || anotherUserId.equals("")) { /*
											 * 如果是他人视角则客户列表,只显示和此人有关系的客户
											 */
				if (com.smart.service.ChatDataManager
						.getInstance().getCustomerList() != null) {
					customers.addAll(com.smart.service.ChatDataManager
							.getInstance().getCustomerList());

				}

			} else {
				customers.addAll(com.smart.service.ChatDataManager
						.getInstance().getCustomersOfUser(anotherUserId));

			}
			searchableItems.addAll(customers);
		}

	}

	/**
	 * Depth-first walk that adds a group when an ancestor was taken or getParentUserRole finds a
	 * role for the current user, then passes that flag down to every subgroup. Example: if the
	 * root has no role but its child A does, A and every group under A are added, while A's
	 * sibling B is tested on its own. A null group ends that branch.
	 */
	private void collectGroups(GroupInfo groupInfo, ArrayList<GroupInfo> tempGroups,
			boolean parentIsAllowed) {

		if (groupInfo != null) {
			if (parentIsAllowed
					|| groupInfo.getParentUserRole(currentUser.getId(), true) != null) {

				tempGroups.add(groupInfo);
				
				// once a group is taken, all of its subgroups are taken too
				parentIsAllowed = true;
			} 

			if (groupInfo.getGroup_subs() != null) {
				for (GroupInfo subGroup : groupInfo.getGroup_subs()) {
					collectGroups(subGroup, tempGroups, parentIsAllowed);
				}
			}
		}

	}

	/**
	 * Rebuilds filteredItems from the whole pool on every text change. An empty query hides the
	 * search list and clear button without changing emptyText.
	 */
	private void setLabel(String text) {
		filteredItems.clear();
		if (text.equals("")) {
			searchListRoot.setVisibility(View.GONE);
			clearButton.setVisibility(View.GONE);

		} else {

			clearButton.setVisibility(View.VISIBLE);
			searchListRoot.setVisibility(View.VISIBLE);
			// The query and each label are both lower-cased, so the match is a case-insensitive
			// substring test. Example: the query "ab" matches a project titled "Abc" because its
			// label becomes the project type word followed by "abc".
			text = text.toLowerCase();

			for (Object object : searchableItems) {
				if (object instanceof CustomerItemContent) {
					CustomerItemContent customerItemContent = (CustomerItemContent) object;
					if (customerItemContent != null) {
						// The type word is put before the name, so typing just that word matches
						// every customer; departments and projects below work the same way.
						if (("客户" + customerItemContent.getName())
								.toLowerCase().contains(text)) {
							filteredItems.add(customerItemContent);
						}
					}
				} else if (object instanceof GroupInfo) {
					GroupInfo groupInfo = (GroupInfo) object;
					if (("部门" + groupInfo.getGroup_name()).toLowerCase()
							.contains(text)) {
						filteredItems.add(groupInfo);
					}
				} else if (object instanceof ProjectItemContent) {
					ProjectItemContent projectInfo = (ProjectItemContent) object;
					if (("项目" + projectInfo.getTitle()).toLowerCase().contains(
							text)) {
						filteredItems.add(projectInfo);
					}

				}
			}

			// The empty notice is shown only for a non-empty query with no match.
			if (filteredItems.isEmpty()) {
				emptyText.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.GONE);

			}
			// Needed because filteredItems was changed in place behind the adapter.
			searchAdapter.notifyDataSetChanged();

		}

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 44 is handled. Any result for it, a cancel included, ends this screen
		// with RESULT_OK and the current group and project ids.
		switch (requestCode) {

		case 44:
			if (resultCode == RESULT_OK) {
				// On OK the returned project decides the group: a cross-department project
				// (is_crossdep "true") clears the group id, any other takes the project's source
				// group. An unknown project id leaves the group id as it was.
				projectId = data
						.getStringExtra("INTENT_PROJECT_ID_KEY");
				ProjectItemContent projectItemContent = com.smart.service.ChatDataManager
						.getInstance().findProjectById(projectId);
				if(projectItemContent!=null&&projectItemContent.getIs_crossdep().equals("true")){
					groupId24 = "";
				}
				if(projectItemContent!=null){
					if(projectItemContent.getIs_crossdep().equals("true")){
						groupId24 = "";
					}else{
						groupId24 = projectItemContent.getFrom_group_id();
					}
				}


			} else if (resultCode == RESULT_CANCELED) {
				
				// On a cancel with no job, group or project set and private jobs disabled, the
				// user's own group is filled in so the caller still receives a department.
				if(jobId.equals("")&&groupId24.equals("")&&projectId.equals("")){
					boolean disable_create = false;
					if(currentUser.getCom_info()==null||currentUser.getCom_info().getExt_config()==null||!(currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1"))){
						disable_create = false;
					}else{
						disable_create = true;
					}
					if(disable_create){
						groupId24 = CommonUtils.findGroupIdContainingUser(currentUser.getId());
					}
				}
				

			}

			Intent intent = new Intent();
			intent.putExtra("INTENT_GROUP_ID_KEY", groupId24);
			intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
			setResult(RESULT_OK, intent);
			finish();

			break;

		default:
			break;
		}

	}

	/**
	 * One adapter class renders both lists. It keeps the list reference it is given, so later
	 * changes to that list show after notifyDataSetChanged.
	 */
	class SearchAdapter extends BaseAdapter {
		private ArrayList<Object> items;

		public SearchAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getItemViewType(int position) {
			// The type is chosen by the item's class: GroupInfo, CustomerItemContent and
			// ProjectItemContent map to the three TYPE codes.
			if (getItem(position) instanceof GroupInfo) {
				return TYPE_GROUP;
			} else if (getItem(position) instanceof CustomerItemContent) {
				return TYPE_CUSTOMER;
			} else if (getItem(position) instanceof ProjectItemContent) {
				return TYPE_PROJECT;
			} else {
				return -1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getCount() {

			// A null list counts as empty instead of failing.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			private RelativeLayout rootLayout;
			private TextView titleText;
			private View dividerView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			ViewHolder holder;
			// Inflates a row only when there is no view to recycle and caches its child views in a
			// ViewHolder tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.project_list_item,
						null);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.head_text);
				holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root);
				holder.dividerView = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The divider is hidden on the last row only; because rows are recycled, the else
			// branch must restore it.
			if (position == items.size() - 1) {
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.dividerView.setVisibility(View.VISIBLE);
			}

			switch (type) {

			case TYPE_CUSTOMER:
				final CustomerItemContent item = (CustomerItemContent) getItem(position);
				if (item != null) {
					holder.titleText.setText("[客户]" + item.getName());
					// The listener is set on every bind, because a recycled row would otherwise
					// keep the click target of the item it showed before.
					holder.rootLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									// A customer pick returns only the customer id, with no group
									// or project extras.
									intent.putExtra(
											"INTENT_CUSTOMER_ID_KEY",
											item.getId());
									setResult(RESULT_OK, intent);
									SearchProjectActivity.this.finish();
								}
							});
				}

				break;
			case TYPE_GROUP:
				final GroupInfo groupInfo = (GroupInfo) getItem(position);
				if (groupInfo != null) {
					holder.titleText.setText("[部门]" + groupInfo.getGroup_name());
					holder.rootLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra(
											"INTENT_GROUP_ID_KEY",
											groupInfo.getGroup_id());
									setResult(RESULT_OK, intent);
									SearchProjectActivity.this.finish();
								}
							});

				}

				break;
			case TYPE_PROJECT:
				final ProjectItemContent projectItemContent = (ProjectItemContent) getItem(position);
				if (projectItemContent != null) {
					holder.titleText.setText("[项目]"+projectItemContent.getTitle());
					holder.rootLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// A project pick returns both the project id and its source
									// group id, while department and customer rows each send a
									// single id.
									Intent intent = new Intent();
									intent.putExtra(
											"INTENT_PROJECT_ID_KEY",
											projectItemContent.getId());
									intent.putExtra(
											"INTENT_GROUP_ID_KEY",
											projectItemContent.getFrom_group_id());
									setResult(RESULT_OK, intent);
									SearchProjectActivity.this.finish();
								}
							});

				}

				break;
			}

			return convertView;
		}
	}

}
