/*
 * Shows the organization in two pager tabs, a member list and a department tree, and adds a search
 * mode that filters groups, users and managed groups by name. The tab strip and the ViewPager are
 * kept in step through each other's callbacks: a tab change moves the pager, and a page change
 * selects the tab and recolours the titles. Search mode starts with an animated slide from the
 * search button that ends in showSearchBar. Each text change then runs setLabel, which reloads
 * data from ChatDataManager, rebuilds the three match lists and shows the result list in place of
 * the tabs. Closing search animates back, and restoreConnection clears the text and hides the bar.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.SmartCoverTabActivity.StateListener;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupMemberManageFragment;
import com.smart.activity.fragment.OrganizationTreeFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.TabFragmentAdapter.PageProvider;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.IndicateTabView;
import com.smart.custom.IndicateTabView.OnTabChangedListener;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OrganizationActivity extends GroupsBaseActivity{

	public static final String TAG = "OrganizationActivity";
	private static final String TAB_TITLE_MEMBERS = "成员";
	private static final String TAB_TITLE_STRUCTURE = "组织架构";
	
	private IndicateTabView tabView;
	private ViewPager pager;
	private TabFragmentAdapter pagerAdapter;

	private View searchButton;
	private ImageView rightImage;
	
	private RelativeLayout rootLayout;
	private LinearLayout leftBackButton;
	private RelativeLayout chatTitle;
	private LinearLayout rightButton;
	private RelativeLayout searchTitle;
	private EditText searchEdit;
	private LinearLayout cancelButton;
	private LinearLayout clearButton;
	
	private ListView searchList;
	private OrganizationListAdapter searchAdapter;
	
	/**
	 * Search results filled by setLabel and read by OrganizationListAdapter in this order: groups,
	 * then users, then managed groups.
	 */
	private ArrayList<GroupUser> matchedUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfo> matchedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfo> matchedManagedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	
	/**
	 * Latest text captured in onTextChanged and read back in afterTextChanged to run the search.
	 */
	private CharSequence searchText = "";
	
	/**
	 * Search sources that loadSearchData clears and refills for every non-empty query.
	 */
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfo> managedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfo> allGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	
	private ArrayList<String> tabTitles = new ArrayList<String>();
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	
	/**
	 * List handed to the members page. bindFragment replaces it with fresh ChatDataManager data
	 * each time page 0 is bound.
	 */
	private ArrayList<GroupUser> memberList = null;
	
	/**
	 * Set in onCreate as the ratio of CommonUtils.getScreenWidthMinusDp for 40 to the same call
	 * for 0, and passed to both slide animations.
	 */
	private float slideRatio = 0;
	/**
	 * Intent flags. The first enables CRM mode and the back button. The second stops the back key
	 * from exiting the app. The third picks the full closing animation over the simple one.
	 */
	private boolean isCrmOrganization = false;
	private boolean isCrmOrganizationActivity = false;
	private boolean showMarginButton = true;

	/**
	 * ARGB colours for the selected and unselected tab titles.
	 */
	private int selectedTabColor = 0xff4385f5;
	private int unselectedTabColor = 0xff333333;
	
	private void initSearchButton() {
		searchButton = findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search bar is shown only once the animation reports onHidden, so focus and
				// the keyboard arrive after the title has slid away.
				CommonUtils.animateTabSwitch(chatTitle.getHeight(), rootLayout, searchButton, slideRatio, true, false, OrganizationActivity.this, new StateListener() {
					@Override
					public void onShown() {
					}
					
					@Override
					public void onHidden() {
						showSearchBar();
					}
				});
			}
		});
	}
	
	/**
	 * Leaves search mode. Clearing the text and calling setLabel("") empties the results and
	 * brings back the tabs and pager before the bar is hidden. Runs when the closing animation
	 * reports onShown.
	 */
	public void restoreConnection() {
		searchEdit.setText("");
		setLabel("");
		CommonUtils.hideKeyboard(OrganizationActivity.this, searchEdit);
		searchTitle.setVisibility(View.GONE);
	}
	
	public void showSearchBar() {
		searchTitle.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
		CommonUtils.showKeyboardDelayed(OrganizationActivity.this, searchEdit);
	}
	
	/**
	 * Reloads every source from ChatDataManager on each call, so each keystroke searches current
	 * data rather than an earlier snapshot.
	 */
	public void loadSearchData() {
		allUsers.clear();
		managedGroups.clear();
		allGroups.clear();
		allUsers.addAll(ChatDataManager.getInstance().getAllGroupUsers());
		// make sure the user with this fixed id is always searchable
		boolean found = false;
		for (GroupInfoContent.GroupUser user : allUsers) {
			if (user.getUser_id().equals("52396ae0f5b787a72000000c")) {
				found = true;
				break;
			}
		}
		// The user is appended only when absent, so it appears at most once. The result of
		// getGroupUser is added exactly as returned.
		if (!found) {
			GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser("52396ae0f5b787a72000000c");
			allUsers.add(user);
		}
		allGroups.addAll(ChatDataManager.getInstance().getAllGroups());
		managedGroups.addAll(ChatDataManager.getInstance().getCachedGroups());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_home_organization);
		isCrmOrganization = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION", false);
		isCrmOrganizationActivity = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", false);
		showMarginButton = getIntent().getBooleanExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", true);
		slideRatio = (float) CommonUtils.getScreenWidthMinusDp(this, 40) / (float) CommonUtils.getScreenWidthMinusDp(this, 0);
		initViews();
	}
	
	private void showAddDialog() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("添加成员");
		list.add("新建部门");
		// A chosen item is matched back by its text, so the labels added above and the strings
		// compared in onClick must stay identical.
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		DialogUtils2.createTitledDialog(this, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int position) {
						dialog.dismiss();
						CharSequence item = items[position];
						if (item.equals("添加成员")) {
							Router.getInstance().open("mate/create/0");
						} else if (item.equals("新建部门")) {
							tryCreateDepartment();
						}
					}
				}).setTitle("请选择").create().show();
	}
	
	/**
	 * Department creation is allowed for an organization manager, or for a user who manages at
	 * least one group in the current group info. Anyone else gets the no-permission dialog.
	 */
	private void tryCreateDepartment() {
		if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
			ActivityNavigator.startCreateDepartment(this, "");
		} else {
			if (ChatDataManager.getInstance().getCurrentGroupInfo().getManagerGroups(GroupsBaseActivity.currentUser.getId()).size() > 0) {
				ActivityNavigator.startCreateDepartment(this, "");
			} else {
				showNoPermissionDialog();
			}
		}
	}
	
	private void showNoPermissionDialog() {
		Resources res = this.getResources();
		DialogUtils2.createTitledDialog(this, "").setPositiveButton(
				res.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
					// The positive button has no action of its own; the dialog only needs
					// acknowledging.
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setTitle(res.getString(R.string.alarm_notification))
				.setMessage(res.getString(R.string.add_new_group_fail_prompt)).create().show();
	}
	
	public void initViews() {
		chatTitle = (RelativeLayout) findViewById(R.id.chat_title);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		
		leftBackButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		((LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider)).setVisibility(View.GONE);
		// The back button is shown only in CRM mode.
		if (isCrmOrganization) {
			leftBackButton.setVisibility(View.VISIBLE);
		} else {
			leftBackButton.setVisibility(View.GONE);
		}
		leftBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		
		tabTitles.add(TAB_TITLE_MEMBERS);
		tabTitles.add(TAB_TITLE_STRUCTURE);
		tabView = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
		tabView.addTabs(tabTitles);
		// Titles are turned back into indexes with indexOf, so the two tab titles must differ for
		// the right page to open.
		tabView.setOnTabChangedListener(new OnTabChangedListener() {
			@Override
			public void onTabChanged(String tabTitle) {
				selectTab(tabTitles.indexOf(tabTitle));
				tabView.setTitleColors(tabTitles.indexOf(tabTitle), selectedTabColor, unselectedTabColor);
			}
		});
		// The tab strip shows its slider on a white background.
		tabView.setSliderVisiable(true);
		tabView.setBackgroudColor(0xffffffff);
		
		pager = (ViewPager) findViewById(R.id.organization_page);
		initPager();
		
		searchTitle = (RelativeLayout) findViewById(R.id.search_title);
		
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is stored here and the search runs in afterTextChanged, so every edit
				// reruns setLabel with the full current text.
				searchText = s;
			}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}		
			@Override
			public void afterTextChanged(Editable s) {
				setLabel(searchText.toString());
			}
		});
		
		cancelButton = (LinearLayout) searchTitle.findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearchBar();
			}
		});
	
		// Clearing through this button empties the field and the results in the same step, which
		// restores the tabs.
		clearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				setLabel("");
			}
		});
		
		searchList = (ListView) findViewById(R.id.search_list);
		searchList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtils.hideKeyboard(OrganizationActivity.this, searchEdit);
				// Returning false lets the list still scroll and take clicks after the keyboard is
				// hidden.
				return false;
			}
		});
		searchAdapter = new OrganizationListAdapter();
		searchList.setAdapter(searchAdapter);
		
		initSearchButton();
		
		rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		rightImage.setImageResource(R.drawable.workmate_add_btn);
	}
	
	/**
	 * showMarginButton chooses the animation variant. Both variants call restoreConnection once
	 * the title is visible again.
	 */
	private void closeSearchBar() {
		if (showMarginButton) {
			CommonUtils.animateTabSwitch(OrganizationActivity.this.chatTitle.getHeight(), OrganizationActivity.this.rootLayout, OrganizationActivity.this.searchButton, slideRatio, false, false, OrganizationActivity.this, new StateListener() {
				@Override
				public void onShown() {
					restoreConnection();
				}
				
				@Override
				public void onHidden() {
				}
			});
		} else {
			CommonUtils.animateTabSwitchSimple(OrganizationActivity.this.chatTitle.getHeight(), OrganizationActivity.this.rootLayout, OrganizationActivity.this.searchButton, slideRatio, false, false, OrganizationActivity.this, new StateListener() {
				@Override
				public void onShown() {
					restoreConnection();
				}
				
				@Override
				public void onHidden() {
				}
			});
		}
	}
	
	/**
	 * Moves the pager only when the requested index differs from the tab view's current selection.
	 */
	public void selectTab(int select) {
		if (select != this.tabView.getCurSelectTab()) {
			this.pager.setCurrentItem(select, true);
		}
	}
	
	/**
	 * Member source when not in CRM mode. The field ends up pointing at the list ChatDataManager
	 * returns.
	 */
	private void loadMembers() {
		if (memberList == null) {
			memberList = new ArrayList<GroupInfoContent.GroupUser>();
		} else {
			memberList.clear();
		}
		memberList = ChatDataManager.getInstance().getAllGroupUsers();
	}
	
	/**
	 * Member source for page 0 in CRM mode: the CRM group users from ChatDataManager.
	 */
	private void loadDepartments() {
		if (memberList == null) {
			memberList = new ArrayList<GroupInfoContent.GroupUser>();
		} else {
			memberList.clear();
		}
		memberList = ChatDataManager.getInstance().getCrmGroupUsers();
	}
	
	public void initPager() {
		// Page order follows tabTitles: index 0 is the member page and index 1 is the organization
		// tree.
		fragmentClasses.add(GroupMemberManageFragment.class);
		fragmentClasses.add(OrganizationTreeFragment.class);
		
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setPageProvider(new PageProvider() {
			@Override
			public void onPageSelected(int position) {
				tabView.selectTab(tabTitles.get(position));
				tabView.setTitleColors(position, selectedTabColor, unselectedTabColor);
			}
			
			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				// Every page receives select mode off and the CRM flag. Only page 0 also receives
				// the member list, which is reloaded on each bind.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(AppConstants.KEY_SELECT_MODE, false);
				if (isCrmOrganization) {
					map.put(AppConstants.KEY_CRM_MODE, true);
				} else {
					map.put(AppConstants.KEY_CRM_MODE, false);
				}
				if (position == 0) {
					if (isCrmOrganization) {
						loadDepartments();
					} else {
						loadMembers();
					}
					map.put(AppConstants.KEY_MEMBER_LIST, memberList);
					fragment.bindData(OrganizationActivity.this, map, position, pagerAdapter);
				} else {
					fragment.bindData(OrganizationActivity.this, map, position, pagerAdapter);
				}
			}
			
			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}
		});
		
		pagerAdapter.setItems(fragmentClasses);
		pager.setAdapter(pagerAdapter);
		// Starts on page 0 and colours its title to match.
		pagerAdapter.selectTab(0);
		tabView.setTitleColorIndex(0);
	}
	
	/**
	 * Runs the search. An empty query restores the tabs. Otherwise the data is reloaded and each
	 * source is matched by case-insensitive substring, so the query "Sal" matches a group named
	 * "sales team". The adapter is notified in both cases, so cleared results disappear.
	 */
	private void setLabel(String searchText) {
		matchedUsers.clear();
		matchedGroups.clear();
		matchedManagedGroups.clear();
		
		if (searchText.equals("")) {
			this.suspendConnection(false);
		} else {
			this.suspendConnection(true);
			
			loadSearchData();
			
			for (GroupInfoContent.GroupInfo group : allGroups) {
				if (group.getGroup_name().toLowerCase().contains(searchText.toLowerCase())) {
					matchedGroups.add(group);
				}
			}
			
			for (GroupInfoContent.GroupUser user : allUsers) {
				if (user.getNickname().toLowerCase().contains(searchText.toLowerCase())) {
					matchedUsers.add(user);
				}
			}
			
			for (GroupInfoContent.GroupInfo group : managedGroups) {
				if (group.getGroup_name().toLowerCase().contains(searchText.toLowerCase())) {
					matchedManagedGroups.add(group);
				}
			}
		}
		
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * true shows the search list over the tabs, and false does the reverse. INVISIBLE keeps the
	 * hidden views' layout space, so nothing shifts when they swap.
	 */
	private void suspendConnection(boolean flag) {
		if (flag) {
			searchList.setVisibility(View.VISIBLE);
			tabView.setVisibility(View.INVISIBLE);
			pager.setVisibility(View.INVISIBLE);
		} else {
			searchList.setVisibility(View.INVISIBLE);
			tabView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search bar. Outside the CRM activity it exits the whole app.
		// In any other case the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchTitle.getVisibility() == View.VISIBLE) {
				closeSearchBar();
				return true;
			}
			if (!isCrmOrganizationActivity) {
				AppExitHelper.exitApp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Positions form three consecutive ranges: matched groups, then matched users, then matched
	 * managed groups.
	 */
	public class OrganizationListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return matchedGroups.size() + matchedUsers.size() + matchedManagedGroups.size();
		}
		
		@Override
		public Object getItem(int position) {
			// For example, with 2 groups, 3 users and 1 managed group, position 4 becomes 2 after
			// the groups are subtracted and returns the third user. Position 5 becomes 0 after the
			// users are subtracted and returns the managed group.
			if (position < matchedGroups.size()) {
				return matchedGroups.get(position);
			} else {
				position -= matchedGroups.size();
				if (position < matchedUsers.size()) {
					return matchedUsers.get(position);
				} else {
					position -= matchedUsers.size();
					if (position < matchedManagedGroups.size()) {
						return matchedManagedGroups.get(position);
					}
				}
			} 
			// Reached only for a position beyond all three lists.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.organization_listarray, null);
				holder = new ViewHolder();
				
				holder.avatar = (ImageView) convertView.findViewById(R.id.organization_avatar);
				holder.avatarRoot = (RelativeLayout) convertView.findViewById(R.id.organization_avatar_root);
				holder.adminIcon = (ImageView) convertView.findViewById(R.id.organization_avatar_admin_icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.organization_name);
				holder.clickIcon = (RelativeLayout) convertView.findViewById(R.id.organization_click_icon);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.organization_select_icon);
				holder.operateHint = (TextView) convertView.findViewById(R.id.organization_operate_hint);
				holder.collectionRoot = (RelativeLayout) convertView.findViewById(R.id.organization_collection_root);
				holder.collectionImage = (ImageView) convertView.findViewById(R.id.organization_collection_image);
				holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.organization_root);
				holder.treeImage = (ImageView) convertView.findViewById(R.id.treeview_list_item_image);
				holder.operateRoot = (RelativeLayout) convertView.findViewById(R.id.organization_operate_root);
				
				convertView.setTag(holder);
				
				// Row parts unused in search are hidden once, when the row is first inflated.
				// Recycled rows keep that state, so only the name, avatar and click handler change
				// per position.
				holder.adminIcon.setVisibility(View.GONE);
				holder.clickIcon.setVisibility(View.GONE);
				holder.selectIcon.setVisibility(View.GONE);
				holder.operateHint.setVisibility(View.GONE);
				holder.collectionRoot.setVisibility(View.GONE);
				holder.collectionImage.setVisibility(View.GONE);
				holder.collectionRoot.setVisibility(View.GONE);
				holder.treeImage.setVisibility(View.INVISIBLE);
				holder.operateRoot.setVisibility(View.GONE);
				
				holder.nameText.setMaxWidth(1000);
				holder.itemRoot.setBackgroundResource(R.drawable.groups_item_btn_bg);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Group rows, whether matched or managed, open group settings, while user rows open
			// the user's profile. The listener is set on every bind so a recycled row acts on its
			// current item.
			Object obj = getItem(position);
			if (obj instanceof GroupInfoContent.GroupInfo) {
				final GroupInfo group = (GroupInfo) obj;
				holder.nameText.setText(group.getGroup_name());
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.startGroupSetting(OrganizationActivity.this, group.getGroup_id());
					}
				});
				// Groups fall back to the default group head and users to a transparent image
				// while the avatar loads.
				ImageLoader.getInstance().displayImage(group.getGroup_pic(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
			} else if (obj instanceof GroupInfoContent.GroupUser) {
				final GroupUser user = (GroupUser) obj;
				holder.nameText.setText(user.getNickname());
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), resourceHolder);
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.startUserInfo(OrganizationActivity.this, user);
					}
				});
			}		
			return convertView;
		}
		
		/**
		 * Row views looked up once per inflated row and cached in its tag.
		 */
		public class ViewHolder {
			ImageView avatar;
			RelativeLayout avatarRoot;
			ImageView adminIcon;
			TextView nameText;
			RelativeLayout clickIcon;
			ImageView selectIcon;
			TextView operateHint;
			RelativeLayout collectionRoot;
			ImageView collectionImage;
			RelativeLayout itemRoot;
			ImageView treeImage;
			RelativeLayout operateRoot;
		}
	}

	@Override
	public void onUserChanged(boolean userLogined) {
	}
}
