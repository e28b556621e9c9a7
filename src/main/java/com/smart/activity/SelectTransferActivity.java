/*
 * Shows a screen for picking one or more receivers, either from a grid of candidate members
 * (memberList with GroupAdapter) or from a filtered search list (UserAdapter over filteredUsers).
 * Intent extras supply the candidate ids, two label strings, a choose mode and a selection limit.
 * Selection state lives in the selectedUsers map keyed by user id, and tokenView shows it as
 * tokens; the select and unselect methods update both and then refresh both adapters. The right
 * title button returns the selected ids to the caller. onCreate must bind views and create the
 * adapters in restoreConnection before initData fills and refreshes them.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.CircleAvatar;
import com.smart.custom.EditTokenView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectTransferActivity extends GroupsBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: every extra is read before restoreConnection, because it uses
		// groupUserName and groupArrayName for the header label.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_transfer);
		jobOwnerIds = getIntent().getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
		groupUserIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		// groupUserName must be present, since restoreConnection and initData both use its length
		// to bound a colour span.
		groupUserName = getIntent().getStringExtra("INTENT_GROUP_USER_NAME");
		groupArrayName = getIntent().getStringExtra("INTENT_GROUP_ARRARY_NAME");
		// chooseMode decides the limit and phone checks in selectUser and whether the grid offers
		// an add-member cell.
		chooseMode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", MODE_DEFAULT);
		// With the default of 1 in MODE_SINGLE, each new pick replaces the previous one;
		// NO_LIMITED_USER_COUNT turns on whole-group toggling from the group header.
		groupUserCount = getIntent().getIntExtra("INTENT_GROUP_USER_COUNT_KEY", 1);
		// restoreConnection creates memberList and both adapters, which initData then needs for
		// addFooterView and notifyDataSetChanged.
		restoreConnection();
		initData();
	}
	
	/**
	 * MODE_DEFAULT and MODE_ORGANIZATION allow the add-member cell in the grid, MODE_SINGLE
	 * applies groupUserCount as a limit, and MODE_PHONE_REQUIRED refuses users without a phone
	 * number.
	 */
	public static final int MODE_DEFAULT = 0;
    public static final int MODE_ORGANIZATION = 1;
    public static final int MODE_SINGLE = 6;
    public static final int MODE_PHONE_REQUIRED = 7;    // 强制要求有电话

	/**
	 * Resolves each job owner id through ChatDataManager and skips ids it cannot find; the users
	 * found become groupUsers, which is also the source for search. With no ids, the grid stays
	 * empty and a footer explains why.
	 */
	private void initData() {
		if(jobOwnerIds != null && !jobOwnerIds.isEmpty()){
			if(jobOwnerIds != null){
				for (String jobOwnerId : jobOwnerIds) {
					GroupUser jobOwner = ChatDataManager.getInstance().getGroupUser(jobOwnerId);
					if(jobOwner != null){
						groupUsers.add(jobOwner);
					}
				}
			}
			// The candidates are wrapped in one GroupInfo so that GroupAdapter can show them as a
			// single grid row group.
			GroupInfoContent.GroupInfo group = new GroupInfoContent.GroupInfo();
			group.setGroup_users(groupUsers);
			groupInfos.add(group);
		}else{
			// topActivity comes from the base class; the footer is added only on this branch, so
			// it never appears next to real candidates.
			final View footView = View.inflate(topActivity, R.layout.transfer_foot_view, null);
			memberList.addFooterView(footView);
			final TextView footOption = (TextView)footView.findViewById(R.id.transfer_footview_option);
			String str = "很抱歉，当前并未在组织架构中找到与"+groupUserName+"具有相同部门的成员，请到“同事”中将承接人添加到以上部门";
			SpannableString style = new SpannableString(str);
			// 17 is the number of characters in the message before groupUserName, so the span from
			// 17 to 17 plus the name length colours exactly the name.
			style.setSpan(new ForegroundColorSpan(Color.BLUE), 17, 17+groupUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			footOption.setText(style);
		}
		
		// filteredUsers is still empty here; the search list fills only when setLabel runs, for
		// example when the search cover opens.
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds every view, wires the title, token and search listeners, and creates both adapters; it
	 * does not depend on selection state.
	 */
	public void restoreConnection() {
		memberInfoView = (TextView)findViewById(R.id.member_info_show);
		SpannableString style = new SpannableString(groupUserName+groupArrayName);
		// Only the leading groupUserName part of the combined label is coloured blue.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), 0, groupUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		memberInfoView.setText(style);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectTransferActivity.this.finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ids are collected from a HashMap key set, so their order follows the map and not
				// the order in which users were picked; result code 71 carries them back.
				ArrayList<GroupUser> users = getSelectedUsers();
				ArrayList<String> userIds = new ArrayList<String>();
				for (GroupUser groupUser : users) {
					userIds.add(groupUser.getUser_id());
				}
				Intent intent=new Intent();
				intent.putStringArrayListExtra("INTENT_TRANFER_USER_ID_KEY", userIds);
	            setResult(71,intent);
				SelectTransferActivity.this.finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("选择接收人");
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		
		tokenView = (EditTokenView) findViewById(R.id.token_root);
		topRoot = (LinearLayout) findViewById(R.id.top_root);
		memberList = (ListView) findViewById(R.id.member_list);
		
		// Typing is not done in tokenView; tapping its root opens the search cover instead.
		tokenView.hideInput();
		tokenView.setRootClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the cover clears the query, and setLabel("") refills filteredUsers with
				// every candidate before the keyboard shows.
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				setLabel("");
				searchEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(SelectTransferActivity.this, searchEdit);
			}
		});
		// Clicking or removing a token asks for confirmation through confirmRemoveUser before the
		// user leaves selectedUsers; the tag is the GroupUser stored by addToken.
		tokenView.setTokenListener(new EditTokenView.TokenListener() {
			@Override
			public void onTokenClick(Object tag) {
				confirmRemoveUser((GroupUser) tag);
			}
			@Override
			public void onTextChanged2(String text) {
				setLabel(text);
			}
			@Override
			public void onTokenRemoved(Object tag) {
				if (tag instanceof GroupUser) {
					confirmRemoveUser((GroupUser) tag);
					groupAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onEmptyClick() {}
		});
		// Runs after tokenView is laid out and adds a token for each user already selected;
		// addToken skips ids that already have one.
		tokenView.post(new Runnable() {
			@Override
			public void run() {
				if (!selectedUsers.isEmpty()) {
					for (Object user : getSelectedUsers()) {
						if (user instanceof GroupUser) {
							GroupUser groupUser = (GroupUser)user;
							addToken(groupUser);
						}
					}
				}
			}
		});
		
		searchCover = (RelativeLayout)findViewById(R.id.search_cover);
		// The search cover starts hidden and is shown only by the token root click.
		searchCover.setVisibility(View.GONE);
		searchLeftButton = (LinearLayout)findViewById(R.id.search_titlebar_left_btn);
		// The left search button is hidden, so the right button and the title back press are the
		// ways out of search.
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(SelectTransferActivity.this, searchEdit);
			}
		});
		searchRightButton = (LinearLayout)findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				CommonUtils.hideKeyboard(SelectTransferActivity.this, searchEdit);
			}
		});
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchClearButton = (LinearLayout)findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				setLabel("");
			}
		});
		searchList = (ListView)findViewById(R.id.search_list);
		// The adapters are created here and not in field initialisers, because they are inner
		// classes bound to this activity's state.
		userAdapter = new UserAdapter();
		searchList.setAdapter(userAdapter);
		
		groupAdapter = new GroupAdapter();
		memberList.setAdapter(groupAdapter);
		// Scrapped rows hand their member cells back to the pool for reuse
		memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// Every row view made by GroupAdapter carries a GroupViewHolder tag, which this
				// cast relies on.
				SelectTransferActivity.GroupAdapter.GroupViewHolder holder = (GroupAdapter.GroupViewHolder)view.getTag();
				if (holder.rowLayout != null) {
					for (int i = 0; i < holder.rowLayout.getChildCount(); i++) {
						// Each member cell goes into recycledRows, and layoutRows takes from that
						// list; removeAllViews detaches the cells so they can be added to another
						// row layout.
						recycledRows.add(holder.rowLayout.getChildAt(i));
					}
					holder.rowLayout.removeAllViews();
				}
			}
		});
		
		
		// The filter runs on every edit, after the text has changed.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				setLabel(s.toString());
			}
		});
		
	}
	
	/**
	 * Only the positive button changes state; cancelling leaves the user in selectedUsers.
	 */
	public void confirmRemoveUser(final GroupUser user) {
		DialogUtils2.createTitledDialog(SelectTransferActivity.this, "确定移除\"" + user.getNickname() + "\"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unselectUser(user);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	
	/**
	 * Lists search results from filteredUsers; rows show each user's selection state and toggle it
	 * on tap.
	 */
	public class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (filteredUsers == null) {
				return 0;
			}
			return filteredUsers.size();
		}
		@Override
		public Object getItem(int position) {
			if (filteredUsers == null) {
				return null;
			}
			return filteredUsers.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the adapter does not declare stable ids.
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			UserViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new UserViewHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.contact_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.contact_name);
				holder.infoView = (TextView) view.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
				holder.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
				holder.selectHint = (TextView) view.findViewById(R.id.contact_select_hint);
				holder.operateHint = (TextView) view.findViewById(R.id.contact_operate_hint);
				view.setTag(holder);
			} else {
				holder = (UserViewHolder) view.getTag();
 			}
			// Icon and click handler are set again on each bind because recycled views may have
			// shown a different user.
			final GroupUser user = (GroupUser) getItem(position);
			holder.nameView.setText(user.getNickname());
			holder.infoView.setText(user.getGroup_hint());
			ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView, DefaultBitmaps.getTransparent(), imageListener);
			
			// Both hint texts are hidden on every row; this screen only uses the select icon.
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			
			if(selectedUsers.containsKey(user.getUser_id())){
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			}else{
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			// Toggling goes through selectUser or unselectUser, which refresh both adapters so the
			// icon here and in the grid update together.
			holder.frontLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if(selectedUsers.containsKey(user.getUser_id())){
						unselectUser(user);
					}else{
						selectUser(user);
					}
				}
			});
			return view;
		}
		
		public class UserViewHolder {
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
	 * Shows one list row per GroupInfo: a header that can select the whole group, above a grid of
	 * member cells, ITEMS_PER_ROW to a line, placed by margins inside a RelativeLayout.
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
		public View getView(final int position, View view, ViewGroup parent) {
			final GroupInfo item = (GroupInfo)getItem(position);
			// rowCount is the number of grid lines needed, the ceiling of the member count divided
			// by ITEMS_PER_ROW.
			int rowCount = getRowCount(item);
			
			GroupViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				holder = new GroupViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.group_name);
				holder.rowLayout = (RelativeLayout)view.findViewById(R.id.group_root);
				holder.nameRoot = (LinearLayout)view.findViewById(R.id.group_name_root);
				holder.selectIcon = (ImageView)view.findViewById(R.id.group_select_icon);
				
				// Cells are rebuilt on every bind, even for reused views, because the recycler
				// listener has already emptied rowLayout when the row was scrapped.
				layoutRows(holder.rowLayout, rowCount);
				holder.rowCount = rowCount;
				view.setTag(holder);
			} else {
				holder = (GroupViewHolder)view.getTag();
				layoutRows(holder.rowLayout, rowCount);
			}
			// Walks every cell in the grid: for example 7 members give 2 lines and 10 cells, where
			// cells 0 to 6 show members, cell 7 may be the add-member cell, and cells 8 and 9 are
			// hidden.
			for (int i = 0; i < rowCount*ITEMS_PER_ROW; i++) {
				RelativeLayout child = (RelativeLayout)holder.rowLayout.getChildAt(i);
				CircleAvatar avatarView = (CircleAvatar)child.findViewById(R.id.member_avatar);
				TextView nameView = (TextView)child.findViewById(R.id.member_name);
				ImageView selectIcon = (ImageView)child.findViewById(R.id.member_select_icon);
				// Pooled cells may have a hidden icon from an earlier add-member cell, so it is
				// shown again here.
				selectIcon.setVisibility(View.VISIBLE);
				
				if (i < item.getGroup_users().size()) {
					final GroupUser user = item.getGroup_users().get(i);
					child.setVisibility(View.VISIBLE);
					// A null entry still occupies a cell but shows the empty-avatar image and
					// keeps the previous name text.
					if (user != null) {
						ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView, DefaultBitmaps.getTransparent(), imageListener);
						nameView.setText(user.getNickname());
					}else {
						avatarView.setImageResource(R.drawable.avatar_null);
					}
					avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(selectedUsers.containsKey(user.getUser_id())){
								unselectUser(user);
							}else{
								selectUser(user);
							}
						}
					});
					if(selectedUsers.containsKey(user.getUser_id())){
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					}else{
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
				} else if (i == item.getGroup_users().size() && (chooseMode == MODE_DEFAULT ||chooseMode == MODE_ORGANIZATION) && canAddMember(item)) {
					child.setVisibility(View.VISIBLE);
					avatarView.setImageResource(R.drawable.avatar_new);
					selectIcon.setVisibility(View.INVISIBLE);
					avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the invite screen for this row's group id.
							ActivityNavigator.startInviteContact(SelectTransferActivity.this, item.getGroup_id());
						}
					});
					nameView.setText("");
				} else {
					child.setVisibility(View.INVISIBLE);
				}
			}
			// With a single group whose id is empty, the header row is hidden.
			if(groupInfos.size() == 1 && groupInfos.get(0).getGroup_id().equals("")){
				holder.nameRoot.setVisibility(View.GONE);
			}else{
				holder.nameRoot.setVisibility(View.VISIBLE);
			}
			if (item != null) {
				holder.nameView.setText(item.getGroup_name());
				// The header icon and its tag both say whether every member is selected; the click
				// listener reads the tag to decide whether to select or unselect the group.
				if(isGroupAllSelected(item)){
					holder.selectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
					holder.nameRoot.setTag(true);
				}else{
					holder.selectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
					holder.nameRoot.setTag(false);
				}
				// Whole-group toggling is wired only when the count is unlimited, so a limited
				// selection can only grow one user at a time.
				if (groupUserCount == NO_LIMITED_USER_COUNT) {
					holder.nameRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if((Boolean)v.getTag() == true){
								unselectGroup(item);
							}else{
								selectGroup(item);
							}
							notifyDataSetChanged();
						}
					});
				} 
			}
			return view;
		}
		
		/**
		 * Allows adding members when the group special value is "no_group" or the current user is
		 * an organization manager; otherwise the user's role in the group, looked up through
		 * getParentUserRole, must equal "2".
		 */
		private boolean canAddMember(GroupInfo group) {
			boolean result = true;
			if (!group.getGroup_special().equals("no_group") 
					&& !currentUser.isOrganizationManager()) {
				String roleInGroup = group.getParentUserRole(currentUser.getId(), true);
				if (roleInGroup == null || !roleInGroup.equals("2")) {
					result = false;
				}
			}
			return result;
		}
		
		/**
		 * Ceiling division by ITEMS_PER_ROW: 0 members give 0 lines, 5 give 1, 12 give 3.
		 */
		private int getRowCount(GroupInfo group) {
			int size = group.getGroup_users().size();
			int rowCount;
			if (size % ITEMS_PER_ROW == 0) {
				rowCount = size / ITEMS_PER_ROW;
			} else {
				rowCount = size / ITEMS_PER_ROW + 1;
			}
			return rowCount;
		}
		
		/**
		 * Cell size is the screen width minus 60dp, divided by ITEMS_PER_ROW, and cell height adds
		 * 30dp for the name; with 5 cells the 60dp covers six 10dp gaps, one before each cell and
		 * one after the last.
		 */
		public void layoutRows(RelativeLayout rowLayout, int rowCount) {
			int rowSize = (CommonUtils.getScreenWidthMinusDp(SelectTransferActivity.this, 60)) / ITEMS_PER_ROW;
			int rowHeight = rowSize + CommonUtils.dpToPx(30.0F);
			
			// After this, the children are exactly rowCount times ITEMS_PER_ROW cells in line
			// order, which getView indexes by position.
			rowLayout.removeAllViews();
			// The cast requires rowLayout's parent to be a LinearLayout; the height grows with the
			// line count so the list row fits the grid.
			LinearLayout.LayoutParams rowLayoutParams = (LinearLayout.LayoutParams)rowLayout.getLayoutParams();
			rowLayoutParams.height = rowCount * rowHeight;
			rowLayoutParams.bottomMargin = rowSpacing;
			rowLayout.setLayoutParams(rowLayoutParams);
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < ITEMS_PER_ROW; col++) {
					RelativeLayout child = null;
					if (recycledRows.size()!=0){
						// Takes pooled cells from the end of the list and inflates a new cell only
						// when the pool is empty.
						child = (RelativeLayout)recycledRows.remove(recycledRows.size()-1);
					}
					if (child == null) {
						child = (RelativeLayout)getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}
					final CircleAvatar avatarView = (CircleAvatar) child.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams params = avatarView.getLayoutParams();
					params.width = rowSize;
					params.height = rowSize;
					avatarView.setLayoutParams(params);
					RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(rowSize, rowHeight);
					// Each column is shifted by the widths of the cells before it plus one 10dp
					// gap per column so far; for example column 2 sits at 2 cell widths plus 30dp.
					childLayoutParams.leftMargin = (col * rowSize) + ((col + 1) * CommonUtils.dpToPx(10.0F));
					// Lines are stacked one cell height plus 30dp apart, which equals rowHeight,
					// so the name area of one line is directly above the next line's avatar.
					childLayoutParams.topMargin = (row * rowSize) + (row * CommonUtils.dpToPx(30.0F));
					child.setLayoutParams(childLayoutParams);
					rowLayout.addView(child);
				}
			}
		}
		
		public class GroupViewHolder {
			int rowCount;
			TextView nameView;
			LinearLayout nameRoot;
			RelativeLayout rowLayout;
			ImageView selectIcon;
		}
	}
	
	/**
	 * Contact changes reported by the base class are ignored; the candidate list is fixed when the
	 * screen opens.
	 */
	@Override
	public void onUserChanged(boolean isContactsChanged) {}
	
	public class LegacyGroupViewHolder {
		int rowCount;
		TextView nameView;
		LinearLayout nameRoot;
		RelativeLayout rowLayout;
		ImageView selectIcon;
	}
	
	/**
	 * Adds at most one token per user id; the token tag holds the GroupUser that the token
	 * listener casts back.
	 */
	public void addToken(GroupUser user) {
		if (!tokenView.hasToken(user.getUser_id())) {
			EditTokenView.Token token = new EditTokenView.Token();
			token.setName(user.getNickname());
			token.setTag(user);
			token.setId(user.getUser_id());
			tokenView.addToken(token);
		}
	}
	
	/**
	 * Rebuilds filteredUsers from groupUsers: empty text keeps every candidate, otherwise a
	 * case-insensitive substring match on nickname, then email, then phone, where the else-if
	 * chain adds each user at most once.
	 */
	public void setLabel(String text) {
		filteredUsers.clear();
		if (text.equals("")) {
			filteredUsers.addAll(groupUsers);
		} else {
			for (GroupUser user : groupUsers) {
				if (user.getNickname().toLowerCase().contains(text.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getEmail().toLowerCase().contains(text.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getPhone().toLowerCase().contains(text.toLowerCase())) {
					filteredUsers.add(user);
				}
			}
		}
		userAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The token and the map entry are removed together so they stay in step; both adapters refresh
	 * even when the user was not selected.
	 */
	private void unselectUser(GroupUser user) {
		if (selectedUsers.containsKey(user.getUser_id())) {
			tokenView.removeTokenById(user.getUser_id());
			selectedUsers.remove(user.getUser_id());
		}
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
	}
	/**
	 * Selects every member not yet selected; in MODE_PHONE_REQUIRED, members without a phone
	 * number are skipped and named together in one toast after the lists refresh.
	 */
	private void selectGroup(GroupInfo group) {
		ArrayList<GroupUser> warnningUsers = null;
		for (GroupUser user : group.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				if (chooseMode == MODE_PHONE_REQUIRED && TextUtils.isEmpty(user.getPhoneno())) {
					if (warnningUsers == null) {
						warnningUsers = new ArrayList<GroupUser>();
					}
					warnningUsers.add(user);
				} else {
					selectedUsers.put(user.getUser_id(), user);
					addToken(user);
				}
			}
		}
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
		if (chooseMode == MODE_PHONE_REQUIRED && warnningUsers != null) {
			CommonUtils.showToast(CommonUtils.joinUserNames(warnningUsers) + "无可用电话号码", 10);
		}
	}
	
	/**
	 * Returns true for a group with no members, so an empty group's header shows the all-selected
	 * icon.
	 */
	private boolean isGroupAllSelected(GroupInfo group) {
		boolean result = true;
		for (GroupUser user : group.getGroup_users()) {
			if (!selectedUsers.containsKey(user.getUser_id())) {
				result = false;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Copies the map values into a new list in key-set order; changes to the list do not touch
	 * selectedUsers.
	 */
	private ArrayList<GroupUser> getSelectedUsers() {
		ArrayList<GroupUser> userArrayList = new ArrayList<GroupUser>();
		Iterator<String> iterator = selectedUsers.keySet().iterator();
		while (iterator.hasNext()) {
			userArrayList.add(selectedUsers.get(iterator.next()));
		}
		return userArrayList;
	}
	/**
	 * Removes each selected member's token and map entry, then refreshes both lists once.
	 */
	private void unselectGroup(GroupInfo group) {
		for (GroupUser user : group.getGroup_users()) {
			if (selectedUsers.containsKey(user.getUser_id())) {
				tokenView.removeTokenById(user.getUser_id());
				selectedUsers.remove(user.getUser_id());
			}
		}
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
	}

	/**
	 * In MODE_SINGLE with a limit of 1, a new pick clears the map and the tokens first; with a
	 * larger limit, for example 3 with 3 already selected, it shows a toast and returns without
	 * changes. Other modes have no limit here.
	 */
	private void selectUser(GroupUser user) {
		if(chooseMode == MODE_SINGLE){
			if( groupUserCount == 1 ){
				selectedUsers.clear();
				tokenView.clearTokens();
			}else if( groupUserCount == selectedUsers.size() ){
				CommonUtils.showToast("最多能选择" + groupUserCount + "位成员", 10);
				return;
			}
				
		}
		if (!selectedUsers.containsKey(user.getUser_id())) {
			// The phone check applies only to users not yet selected, and it uses getPhoneno while
			// the search filter uses getPhone.
			if (chooseMode == MODE_PHONE_REQUIRED && TextUtils.isEmpty(user.getPhoneno())) {
				CommonUtils.showToast("该联系人无可用电话号码", 10);
				return;
			}
			selectedUsers.put(user.getUser_id(), user);
			addToken(user);
		}
		groupAdapter.notifyDataSetChanged();
		userAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sets both the number of grid columns and the divisor in the line count and cell width.
	 */
	private static final int ITEMS_PER_ROW = 5;
	
	/**
	 * Holds the groups shown by GroupAdapter; initData adds at most one.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	/**
	 * Keyed by user id, so a user shared by several groups is selected once; tokenView mirrors
	 * these entries.
	 */
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupUser>();
	
	private ListView searchList;
	private ListView memberList;
	private RelativeLayout searchCover;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	private LinearLayout topRoot;
	private EditTokenView tokenView;
	
	private LinearLayout searchLeftButton;
	private LinearLayout searchRightButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	
	/**
	 * The candidates resolved in initData and the source for every search.
	 */
	private ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
	/**
	 * Rebuilt by setLabel and read only by UserAdapter.
	 */
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
	
	private GroupAdapter groupAdapter = null;
	private UserAdapter userAdapter = null;
	
	/**
	 * Member cells handed back by the recycler listener and reused by layoutRows, shared by every
	 * group row.
	 */
	private ArrayList<View> recycledRows = new ArrayList<View>();
	
	private int rowSpacing = CommonUtils.dpToPx(10.0F);
	/**
	 * Passed as the listener to each avatar displayImage call in both adapters.
	 */
	public ImageCache imageListener = new ImageCache();
	
	private ArrayList<String> groupUserIds = null;
	private ArrayList<String> jobOwnerIds = null;
	
	private String groupUserName;
	private String groupArrayName;
	private TextView memberInfoView;
	private int chooseMode;
	
	/**
	 * A groupUserCount equal to -1 means no limit and enables the group header toggle.
	 */
	private static final int NO_LIMITED_USER_COUNT = -1;
	private int groupUserCount = 1;
	
}
