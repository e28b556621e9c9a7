/*
 * Shows the members of one group as a single GroupMemberFragment page inside a ViewPager. onCreate
 * reads the group id, an operate flag, a select-mode flag and an optional user-id list from the
 * intent. It resolves the group through the current group info and then builds the pager in
 * restoreConnection. When the page is bound, these values are packed into a map for the fragment,
 * and a de-duplicated user list is added when ids were supplied.
 */
package com.smart.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupMemberFragment;
import com.smart.base.AppConstants;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMemberManageActivity extends GroupsBaseActivity {
	private String groupId;
	private GroupInfoContent.GroupInfo group = null;
	private TabFragmentAdapter pagerAdapter;
	private ViewPager memberPager;
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private boolean showOperate = true;
	private boolean selectMode = false;
	private GroupMemberFragment memberFragment;
	private ArrayList<String> userIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupmember_manage_root);

		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		// The group is looked up as a department of the current group info, using the id from the
		// intent.
		group = ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(groupId);
		showOperate = getIntent().getBooleanExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", true);
		selectMode = getIntent().getBooleanExtra("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", false);
		userIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");

		memberPager = (ViewPager) findViewById(R.id.member_page);
		restoreConnection();
	}

	public void restoreConnection() {
		// Only one page class is registered, so the pager has exactly one tab at index 0.
		fragmentClasses.add(GroupMemberFragment.class);

		pagerAdapter = new TabFragmentAdapter(this.getSupportFragmentManager(),
				memberPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

					@Override
					public void onPageSelected(int index) {

					}

					@Override
					public void bindFragment(BaseFragment page, int index) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(AppConstants.INTENT_GROUP_ID_KEY, groupId);
						map.put(AppConstants.INTENT_GROUP_INFO_KEY, group);
						map.put("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", showOperate);
						map.put("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", selectMode);
						// In select mode the admin badge is switched off for the fragment.
						if(selectMode) {
							map.put(AppConstants.INTENT_SHOW_ADMIN_BADGE_KEY, false);
						}
						map.put("INTENT_GROUP_USER_LIST_KEY", userIds);
						// Users are keyed by id, so repeated ids collapse, and ids that
						// ChatDataManager cannot resolve are dropped. For example [a, b, a] with b
						// unknown gives one user. The resulting order follows the HashMap, not the
						// input, while the raw id list is still passed under its own key.
						if(userIds != null && !userIds.isEmpty())
						{
							// 除去重复用户
							HashMap<String, GroupInfoContent.GroupUser> tmpUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
							for(String id : userIds)
							{
								GroupInfoContent.GroupUser tmpUser = ChatDataManager.getInstance().getGroupUser(id);
								if(tmpUser != null)
								{
									tmpUserMap.put(id, tmpUser);
								}
							}
							map.put(AppConstants.INTENT_GROUP_USERS_KEY, new ArrayList<GroupInfoContent.GroupUser>(tmpUserMap.values()));
						}
						page.bindData(GroupMemberManageActivity.this, map,
								index, pagerAdapter);
					}

					@Override
					public BaseFragment createFragment(int index) {
						return null;
					}
				});
		pagerAdapter.setItems(fragmentClasses);
		memberPager.setAdapter(pagerAdapter);
		pagerAdapter.selectTab(0);
	}

	@Override
	public void onUserChanged(boolean isCacheObselete) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
