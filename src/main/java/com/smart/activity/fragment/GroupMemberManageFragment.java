/*
 * Shows the members of a group or department as a sectioned, A-to-Z list with a letter side bar, a
 * search box, admin controls and, for each member, the latest work item with vote buttons. The
 * host passes options through bindData. onCreateView then builds the views and adapter in
 * initViews and fills the list through filterMembers, which buckets users by the first pinyin
 * letter of their nickname into userIndex, sectionKeys and the adapter's sections. setEditMode
 * reloads users from ChatDataManager and starts LoadWorkBoardTask, whose results in worksByUserId
 * are read each time a member row is bound. Expanded rows are tracked by each user's expend flag
 * together with selectedUser, expandedLayout and canAnimate, and the three AsyncTasks report back
 * on the main thread by updating this shared state and refreshing the shown rows.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.segment.util.CharUtil;
import com.smart.activity.NewChatActivity;
import com.smart.activity.OrganizationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.PinyinUtil;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.ChatOperateContent;
import com.smart.content.DepartmentWorkBoardContent;
import com.smart.content.DepartmentWorkBoardContent.WorkBoardContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.AzSideBar;
import com.smart.custom.CircleAvatar;
import com.smart.custom.ReplyDialog;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;
import com.tornero.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GroupMemberManageFragment extends BaseFragment {
	/**
	 * When set and the list is not static, filterMembers reloads groupUsers from this group's user
	 * list on every call, and a confirmed deletion removes the user from that list.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;
	/**
	 * Source list for the sections; it may be replaced by bindData, setEditMode and filterMembers.
	 */
	private ArrayList<GroupInfoContent.GroupUser> groupUsers = null;
	/**
	 * Bucket key (A to Z or OTHER_GROUP_KEY) mapped to the members in that bucket. It is rebuilt
	 * from scratch by each filterMembers call, and scrollToSection only jumps to keys present
	 * here.
	 */
	private HashMap<String, ArrayList<GroupInfoContent.GroupUser>> userIndex = new HashMap<String, ArrayList<GroupInfoContent.GroupUser>>();
	/**
	 * Section titles in the same order the sections were added to the adapter, so indexOfSection
	 * can turn a letter into a section index.
	 */
	private ArrayList<String> sectionKeys = new ArrayList<String>();
	private int totalCount = 0;
	/**
	 * Latest text from onTextChanged; afterTextChanged filters with it.
	 */
	private CharSequence searchText = "";
	private boolean showOperate = true;
	private boolean showRoleIcon = true;
	private boolean selectMode = false;
	private HashMap<String, Object> arguments = new HashMap<String, Object>();
	private String groupId;
	/**
	 * True when a fixed user list was passed with no group id, no group info and no select mode.
	 * filterMembers then keeps groupUsers as given, and bindActions hides the admin icons.
	 */
	private boolean staticList = false;
	private boolean departmentMode = false;
	/**
	 * False while an expand or collapse animation runs, so toggleExpand ignores taps until
	 * onAnimationEnd sets it back.
	 */
	private boolean canAnimate = true;
	/**
	 * Latest work item for each user id, filled by LoadWorkBoardTask. memberView looks each row up
	 * here and gets null when the board has no entry for that user or has not loaded yet.
	 */
	private HashMap<String, WorksInOneDayContent> worksByUserId = new HashMap<String, WorksInOneDayContent>();

	/**
	 * Non-null while a work board load runs; setEditMode only starts a load when this is null, and
	 * onPostExecute clears it.
	 */
	private LoadWorkBoardTask loadTask;
	/* layouts */
	private LayoutInflater inflater;
	private RelativeLayout searchRoot; // search block

	private EditText groupNameEdit; // search text block
	private LinearLayout groupNameClearBtn; // search cancel button

	private RelativeLayout groupNameRoot; // group root block
	/**
	 * Expand block most recently handed to an ExpandAnimation, set in its constructor whether it
	 * was opening or closing; toggleExpand uses it to close an open row before opening another.
	 */
	private RelativeLayout expandedLayout = null;
	private UITableView memberListView; // group table list
	private LinearLayout titlebarLeftBtn; // title bar left button
	private TextView titlebarLeftText;
	private LinearLayout titlebarRightBtn;

	private View rootView;
	private View chatTitle;
	private MemberAdapter adapter; // list array adapter
	private AzSideBar sideBar;
	/**
	 * User whose expand state changed last. filterMembers carries its expend flag onto the
	 * matching user by id when the list is rebuilt from new objects.
	 */
	private GroupInfoContent.GroupUser selectedUser;
	/**
	 * First visible list position and one past the last, from onScroll. Both stay -1 until the
	 * first scroll callback.
	 */
	private int firstVisibleItem = -1;
	private int lastVisibleItem = -1;
	private TextView sideBarHint; // side bar drag hint sign
	/**
	 * Action codes shared by showConfirmDialog, which picks the message, and ModifyMemberTask,
	 * which picks the server call.
	 */
	private static final int ACTION_DELETE = 0;
	private static final int ACTION_REMOVE_ADMIN = 1;
	private static final int ACTION_SET_ADMIN = 2;
	/**
	 * Role values compared with getUser_role in bindActions and written back by ModifyMemberTask.
	 */
	private static final int ROLE_MEMBER = 0;
	private static final int ROLE_ADMIN = 1;
	private static final int ROLE_OWNER = 2;

	/**
	 * Bucket key for names whose first converted character is not a letter. It is the last entry
	 * of INDEX_LETTERS, so its section always comes after Z.
	 */
	private static final String OTHER_GROUP_KEY = "其他";
	/**
	 * Fixes the section order. A userIndex key not listed here gets no section.
	 */
	private static String[] INDEX_LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
		"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", OTHER_GROUP_KEY };

	/**
	 * Message 1 shows the touched letter and schedules message 0 one second later to hide it. For
	 * example, letters at 0 s and 0.6 s keep the hint up until 1.6 s.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) { // hidden
				sideBarHint.setVisibility(View.INVISIBLE);
			} else if (msg.what == 1) { // show hint in side bar
				// drop a pending hide so the hint stays visible for a full second
				handler.removeMessages(0);

				String letter = (String) msg.obj;
				sideBarHint.setText(letter);
				sideBarHint.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	/**
	 * Copies options from arg, which must be a HashMap with String keys; each missing key leaves
	 * its field at the default. The casts are unchecked, so a value of the wrong type throws
	 * ClassCastException, and a null Boolean value throws on unboxing. onCreateView reads these
	 * fields to decide whether the list is static.
	 */
	@Override
	public void bindData(final GroupsBaseActivity tact, Object arg, int num, TabFragmentAdapter ta) {
		super.bindFragment(tact, num, ta);

		if (arg != null) {
			arguments = (HashMap<String, Object>) arg;
			if (arguments.containsKey(AppConstants.INTENT_GROUP_ID_KEY)) {
				groupId = (String) arguments.get(AppConstants.INTENT_GROUP_ID_KEY);
			}
			if (arguments.containsKey(AppConstants.INTENT_GROUP_INFO_KEY)) {
				groupInfo = (GroupInfo) arguments.get(AppConstants.INTENT_GROUP_INFO_KEY);

			}
			if (arguments.containsKey("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY")) {
				showOperate = (Boolean) arguments.get("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY");
			}
			if (arguments.containsKey(AppConstants.INTENT_SHOW_ROLE_ICON_KEY)) {
				showRoleIcon = (Boolean) arguments.get(AppConstants.INTENT_SHOW_ROLE_ICON_KEY);
			}
			if (arguments.containsKey("INTENT_GROUP_MEMBER_SELECT_MODE_KEY")) {
				selectMode = (Boolean) arguments.get("INTENT_GROUP_MEMBER_SELECT_MODE_KEY");
			}
			if (arguments.containsKey(AppConstants.INTENT_GROUP_USERS_KEY)) {
				groupUsers = (ArrayList<GroupUser>) arguments.get(AppConstants.INTENT_GROUP_USERS_KEY);
			}
			if (arguments.containsKey(AppConstants.INTENT_DEPARTMENT_MODE_KEY)) {
				departmentMode = (Boolean) arguments.get(AppConstants.INTENT_DEPARTMENT_MODE_KEY);
			}
		}

	}

	/**
	 * The edit flag is not read; each call reloads the users. Department mode takes the CRM group
	 * users. Otherwise users are reloaded only in an organization or new chat host, which also
	 * starts a work board load when none is running. filterMembers needs the adapter from
	 * initViews, so this must run after onCreateView, and it can still replace groupUsers: with
	 * groupInfo's users when groupInfo is set, or with null in an organization host, unless the
	 * list is static.
	 */
	@Override
	public void setEditMode(boolean edit) {
		//刷新人员数据。
		if (departmentMode) {
			groupUsers = ChatDataManager.getInstance().getCrmGroupUsers();
			filterMembers("");
		} else {
			if(hostActivity instanceof OrganizationActivity || hostActivity instanceof NewChatActivity) {
				groupUsers = ChatDataManager.getInstance().getAllGroupUsers();
				filterMembers("");
				if(loadTask == null) {
					loadTask = new LoadWorkBoardTask();
					loadTask.execute();
				}
			}
		}
	}

	/**
	 * Builds the view tree first, because filterMembers and the static-list check below use the
	 * adapter and the title view that initViews creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.activity_group_member_manage, container, false);
		initViews(rootView);

		searchRoot.setVisibility(View.GONE);
		sideBar.setVisibility(View.VISIBLE);

		// 判断是否是一个静态的列表。
		if (groupUsers != null && groupInfo == null && groupId == null && !selectMode) {
			chatTitle.setVisibility(View.GONE);
			staticList = true;
		}
		filterMembers("");

		// Passes the group id on to the host only when bindData supplied one.
		if (groupId != null) {
			hostActivity.setGroupId(groupId);
		}
		return rootView;
	}

	/**
	 * Rebuilds every section for the search key; an empty key keeps every member. All four
	 * structures are cleared first so that nothing survives from the previous key. Each nickname
	 * must be non-null and non-empty: substring(0, 1) and charAt(0) throw otherwise. For example,
	 * with key "an", the nickname "Dan" is kept and "Bob" is skipped, and a kept name whose first
	 * character converts to "d" lands in bucket "D".
	 */
	public void filterMembers(String key) {
		adapter.clearSections();
		memberListView.clearCache();
		userIndex.clear();
		sectionKeys.clear();

		// A static list keeps the users it was given and stops here when it has none. Otherwise
		// the source is groupInfo's users, or null in an organization host.
		if (!staticList) {
			if (groupInfo != null) {
				groupUsers = groupInfo.getGroup_users();
			} else if (hostActivity instanceof OrganizationActivity) {
				groupUsers = null;
			}
		} else if (groupUsers == null) {
			return;
		}

		if (groupUsers != null) {
			for (GroupUser user : groupUsers) {
				// Users are matched by id because a reload can hand back new objects; this carries
				// the open or closed state over and points selectedUser at the new object.
				if (selectedUser != null && user.getUser_id().equals(selectedUser.getUser_id())) {
					user.setExpend(selectedUser.isExpend());
					selectedUser = user;
				}

				String nickname = user.getNickname();

				// Case-insensitive substring match on the nickname only.
				if (!nickname.toLowerCase().contains(key.toLowerCase())) {
					continue;
				}

				// Only the first character is converted and upper-cased, so the bucket depends on
				// that one character.
				String firstChar = PinyinUtil.toPinyin(nickname.substring(0, 1)).toUpperCase();

				if (CharUtil.isLetter(firstChar.charAt(0))) {
					ArrayList<GroupUser> indexUsers = userIndex.get(firstChar);

					if (indexUsers == null) {
						indexUsers = new ArrayList<GroupUser>();
						userIndex.put(firstChar, indexUsers);
					}
					indexUsers.add(user);
				} else {
					ArrayList<GroupUser> indexUsers = userIndex.get(OTHER_GROUP_KEY);

					if (indexUsers == null) {
						indexUsers = new ArrayList<GroupUser>();
						userIndex.put(OTHER_GROUP_KEY, indexUsers);
					}
					indexUsers.add(user);
				}
			}

			// Walking INDEX_LETTERS instead of the HashMap gives a stable A to Z order, with
			// OTHER_GROUP_KEY last. Each section holds the same list object as its userIndex
			// bucket.
			for (int i = 0; i < INDEX_LETTERS.length; i++) {
				if (userIndex.containsKey(INDEX_LETTERS[i])) {
					adapter.addSection(INDEX_LETTERS[i], userIndex.get(INDEX_LETTERS[i]));
					sectionKeys.add(INDEX_LETTERS[i]);
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Looks up every view and wires its listeners. It must run before filterMembers, which uses
	 * memberListView and the adapter created here.
	 */
	public void initViews(View tview) {
		groupNameRoot = (RelativeLayout) tview.findViewById(R.id.group_name_root);
		// Counts from groupInfo when it has users, otherwise from groupUsers; the count stays 0
		// when neither is set.
		if (groupInfo != null && groupInfo.getGroup_users() != null) {
			totalCount = groupInfo.getGroup_users().size();
		} else if (groupUsers != null) {
			totalCount = groupUsers.size();
		}

		chatTitle = tview.findViewById(R.id.chat_title);
		searchRoot = (RelativeLayout) tview.findViewById(R.id.group_search_root);
		memberListView = (UITableView) tview.findViewById(R.id.member_list);
		memberListView.setVerticalScrollBarEnabled(false);

		// set UITableView
		memberListView.setSectionClass(MemberAdapter.SectionItem.class);

		// adapter inner class
		adapter = new MemberAdapter();

		// set adapter to list
		memberListView.setAdapter(adapter);

		// set section class for table
		memberListView.setSectionClass(MemberAdapter.SectionItem.class);
		memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
				Log.e("member_list", "onScroll:firstVisibleItem " + firstVisibleItemIndex);
				GroupMemberManageFragment.this.firstVisibleItem = firstVisibleItemIndex;
				lastVisibleItem = firstVisibleItemIndex + visibleItemCount;
			}
		});

		titlebarLeftBtn = (LinearLayout) tview.findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hostActivity.finish();
			}
		});

		titlebarLeftText = (TextView) tview.findViewById(R.id.groups_titlebar_left_text);
		titlebarRightBtn = (LinearLayout) tview.findViewById(R.id.groups_titlebar_right_btn);

		// search text
		groupNameEdit = (EditText) tview.findViewById(R.id.group_name_edit);
		// Each text change rebuilds all sections from the full user list, filtered by the whole
		// current text.
		groupNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterMembers(searchText.toString());
			}
		});

		// search view cancel button
		groupNameClearBtn = (LinearLayout) tview.findViewById(R.id.group_name_clear_btn);
		groupNameClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clearing only non-empty text avoids a needless refilter, since setText fires the
				// watcher even when the text is already empty.
				if (!groupNameEdit.getText().toString().equals(""))
					groupNameEdit.setText("");
			}
		});

		groupNameRoot.setVisibility(View.VISIBLE);
		if (selectMode) {
			titlebarLeftText.setText("选择成员");
		} else {
			titlebarLeftText.setText("部门成员");
		}

		titlebarRightBtn.setVisibility(View.GONE);

		sideBar = (AzSideBar) tview.findViewById(R.id.member_sidebar);
		// Each letter touched on the side bar jumps the list to that section.
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.LetterChangeListener() {

			@Override
			public void onLetterChanged(String s) {

				scrollToSection(s);
			}
		});
		sideBarHint = (TextView) tview.findViewById(R.id.member_sidebar_select);
	}

	/**
	 * The lower bound is inclusive and the upper exclusive, as lastVisibleItem is one past the
	 * last visible row. With first 3 and count 5, positions 3 to 7 return true. It is always false
	 * until the first scroll callback.
	 */
	public boolean isVisibleItem(int position) {
		return position >= firstVisibleItem && position < lastVisibleItem;
	}

	/**
	 * Does nothing for a null letter, an empty index, or a letter with no members in the current
	 * filter, so no hint is shown in those cases. On a match it jumps the list and posts message 1
	 * to show the letter.
	 */
	private void scrollToSection(String s) {
		if (s == null || userIndex.size() <= 0) {
			return;
		}

		Iterator<String> it = userIndex.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String letter = s;

			if (letter.equals(key)) {
				// get position by section(letter)
				int pos = adapter.indexOfSection(letter);
				memberListView.setSelection(pos);

				// letter hint is visible
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = letter;

				handler.sendMessage(msg);
				break;
			}
		}
	}

	// confirm removing a member or changing the admin role
	public void showConfirmDialog(final int action, final GroupUser user) {
		// An action code other than the three above leaves the message empty.
		String msgContent = "";

		if (action == ACTION_DELETE) {
			msgContent = "确定删除成员" + user.getNickname() + "?";
		} else if (action == ACTION_REMOVE_ADMIN) {
			msgContent = "确定移除" + user.getNickname() + "的管理员身份?";
		} else if (action == ACTION_SET_ADMIN) {
			msgContent = "确定提升" + user.getNickname() + "为管理员?";
		}

		DialogUtils2.createTitledDialog(hostActivity, msgContent).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button starts the change, on the shared BaseRequest executor;
				// the negative button just closes the dialog.
				new ModifyMemberTask(action, user).executeOnExecutor(BaseRequest.executor);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}


	/**
	 * Draws the like, middle and dislike icons from the vote type stored on content, which must be
	 * non-null along with that type. An empty type means no vote yet, so each icon sends its own
	 * vote. Any other type highlights the matching icon and makes all three show the repeat-action
	 * toast instead.
	 */
	private void bindVoteButtons(final MemberAdapter.ViewHolder holder, final WorksInOneDayContent content) {
		if(content.getVote_click_type().equals("")) {
			holder.likeIcon.setImageResource(R.drawable.chat_like_btn_n);
			holder.middleIcon.setImageResource(R.drawable.chat_question_btn_n);
			holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_n);

			holder.likeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A successful VoteTask stores this type on content and calls this method
					// again, which switches the row to the voted state.
					new VoteTask("task_vote_up", content, holder).execute();
				}
			});
			holder.dislikeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new VoteTask("task_vote_down", content, holder).execute();
				}
			});
			holder.middleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new VoteTask("task_vote_middle", content, holder).execute();
				}
			});
		} else {
			// All three icons are reset to unpressed before one is highlighted, because the
			// holder's views may have been reused from another member's row.
			holder.likeIcon.setImageResource(R.drawable.chat_like_btn_n);
			holder.middleIcon.setImageResource(R.drawable.chat_question_btn_n);
			holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_n);
			if(content.getVote_click_type().equals("task_vote_up")) {
				holder.likeIcon.setImageResource(R.drawable.chat_like_btn_p);
			} else if(content.getVote_click_type().equals("task_vote_middle")) {
				holder.middleIcon.setImageResource(R.drawable.chat_question_btn_p);
			} else if(content.getVote_click_type().equals("task_vote_down")) {
				holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_p);
			}

			holder.likeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.showToast("请勿重复操作",10);
				}
			});
			holder.dislikeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.showToast("请勿重复操作",10);
				}
			});
			holder.middleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.showToast("请勿重复操作",10);
				}
			});
		}
	}

	/**
	 * Opens or closes a view by animating its bottom margin between 0 and minus its measured
	 * height. The view's layout params must be LinearLayout.LayoutParams because of the cast. For
	 * a height of 120, an open view goes from 0 to -120 and is set GONE at the end; a closed view
	 * goes from -120 to 0. Halfway through, the margin is -60 in both cases.
	 */
	public class ExpandAnimation extends Animation {
		private static final String TAG = "ExpandAnimation";
		private View mAnimatedView;
		private LinearLayout.LayoutParams mViewLayoutParams;
		private int mMarginStart, mMarginEnd;
		private boolean mIsVisibileAfter = false;
		private boolean finished = false;

		public ExpandAnimation(View view, int duration) {
			setDuration(duration);
			mAnimatedView = view;
			mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

			// decide to show or hide the view
			mIsVisibileAfter = (mViewLayoutParams.bottomMargin == 0);

			mMarginStart = mViewLayoutParams.bottomMargin;

			// Measuring with zero specs, which are UNSPECIFIED, gives the view's natural height
			// even while it is GONE.
			mAnimatedView.measure(0, 0);

			mMarginEnd = (mMarginStart == 0 ? 0 - view.getMeasuredHeight() : 0);

			// The view is made visible up front so that an opening animation can be seen.
			view.setVisibility(View.VISIBLE);

			expandedLayout = (RelativeLayout) view;

		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Frames before the end interpolate the margin. The end state is applied only once,
			// guarded by finished, even if the final frame is delivered again.
			if (interpolatedTime < 1.0f) {
				mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
				Log.i(TAG, "mViewLayoutParams.bottomMargin =" + mViewLayoutParams.bottomMargin);
				mAnimatedView.requestLayout();
			} else {
				if (!finished) {
					mViewLayoutParams.bottomMargin = mMarginEnd;
					mAnimatedView.requestLayout();

					if (mIsVisibileAfter) {
						mAnimatedView.setVisibility(View.GONE);
					}
					finished = true;
				}

			}
		}
	}

	/**
	 * Flattens the sections into one list in which each non-empty section is a header row followed
	 * by its members. For example, A with 2 users and B with 1 give 5 rows: 0 is header A, 1 and 2
	 * are A's users, 3 is header B and 4 is B's user.
	 */
	public class MemberAdapter extends BaseAdapter {
		// keys list
		private ArrayList<SectionItem> sections = new ArrayList<SectionItem>();

		// add a data set to section
		public void addSection(String title, ArrayList<GroupUser> users) {
			sections.add(new SectionItem(title, users));
		}

		// remove all sections
		public void clearSections() {
			sections.clear();
		}

		// remove user from data set
		public void removeUser(GroupUser user) {
			for (SectionItem section : sections) {
				for (GroupUser u : section.getUsers()) {
					if (user.getUser_id().equals(u.getUser_id())) {
						section.getUsers().remove(u);

						if (section.getUsers().size() == 0) {
							sections.remove(section);
						}
						memberListView.clearCache();
						return;
					}
				}
			}
		}

		@Override
		public int getCount() {
			int count = 0;

			if (sections == null || sections.isEmpty()) {
				return count;
			}

			for (SectionItem section : sections) {
				if (section.getUsers() == null || section.getUsers().isEmpty()) {
					continue;
				}
				count += 1 + section.getUsers().size(); // + section row
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;

			if (sections == null || sections.size() == 0) {
				return null;
			}

			int total = 0;

			for (SectionItem section : sections) {
				// reach to position value, return current object
				if (position == total) {
					obj = section;
					break;
				}

				// increase total
				// if section users are not empty, users count + 1
				int val = 0;

				if (section.getUsers() != null && !section.getUsers().isEmpty()) {
					val += 1 + section.getUsers().size();
				}

				if (position < total + val) {
					obj = section.getUsers().get(position - total - 1);
					break;
				}

				total += val;
			}

			return obj;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// section header row; the tag marks a view already created as a section row
		public View sectionView(final int position, View v) {
			// ListView recycles views per type from getItemViewType, so a convertView here was
			// made as a header row; the tag check rebuilds one that lacks the marker.
			if (v == null || v.getTag() == null) {
				v = inflater.inflate(R.layout.listarray_member_section, null);
				v.setTag("title"); // set tag
			}

			// get current section
			SectionItem section = (SectionItem) getItem(position);

			TextView tv = (TextView) v.findViewById(R.id.section_text);
			tv.setText(section.getTitle());
			return v;
		}

		// member row; the tag holds the row's view holder
		public View memberView(final int position, View v) {
			// Binds a member row, creating its ViewHolder on first use. The position must map to a
			// user, because the user's id is read without a null check.
			final ViewHolder holder;

			if (v == null) {
				v = inflater.inflate(R.layout.group_member_listarry_ext, null);
				holder = new ViewHolder();

				holder.nameText = (TextView) v.findViewById(R.id.contact_name);
				holder.avatar = (CircleAvatar) v.findViewById(R.id.contact_avatar);
				holder.roleIcon = (ImageView) v.findViewById(R.id.contact_icon_is_admin);
				holder.removeIcon = (ImageView) v.findViewById(R.id.contact_icon_remove);

				holder.setAdminIcon = (ImageView) v.findViewById(R.id.contact_icon_set_admin);
				holder.selectIcon = (ImageView) v.findViewById(R.id.contact_select_icon);
				holder.selectHint = (TextView) v.findViewById(R.id.contact_select_hint);
				holder.inviteButton = (Button) v.findViewById(R.id.contact_invite_btn);
				holder.iconRoot = (LinearLayout) v.findViewById(R.id.contact_icon_root);
				holder.infoRoot = (RelativeLayout) v.findViewById(R.id.info_root);
				holder.expandRoot = (RelativeLayout) v.findViewById(R.id.expand_root);
				holder.deviceIcon = (ImageView) v.findViewById(R.id.device_from);
				holder.infoButton = (ImageView) v.findViewById(R.id.info_btn);
				holder.workTimeText = (TextView) v.findViewById(R.id.work_time);
				holder.workContentText = (TextView) v.findViewById(R.id.work_content);
				holder.replyButton = (TextView) v.findViewById(R.id.quick_replay_btn);
				holder.likeIcon = (ImageView) v.findViewById(R.id.task_like);
				holder.dislikeIcon = (ImageView) v.findViewById(R.id.task_dislike);
				holder.middleIcon = (ImageView) v.findViewById(R.id.task_middle);
				holder.managerIcon = (ImageView) v.findViewById(R.id.admin_ico);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			final GroupUser user = (GroupUser) getItem(position);
			// Null when the work board has no entry for this user or has not loaded yet; the
			// helpers below handle null.
			final WorksInOneDayContent content = worksByUserId.get(user.getUser_id());

			bindSourceIcon(holder.deviceIcon , content);
			// The manager badge depends on the signed-in user's company manager list, not on the
			// member's role in this group.
			if(UserSession.getCurrentUser().getCom_info().getManagers().contains(user.getUser_id())) {
				holder.managerIcon.setVisibility(View.VISIBLE);
			} else {
				holder.managerIcon.setVisibility(View.GONE);
			}
			holder.selectIcon.setVisibility(View.GONE);
			holder.selectHint.setVisibility(View.GONE);
			holder.inviteButton.setVisibility(View.GONE);
			holder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.startUserChat((Activity) hostActivity, user.getUser_id(), user.getNickname(), user.getAvatar(), (GroupFileListContent.GroupFileContent) null, "");
				}
			});

			// Any role above ROLE_MEMBER, admin or owner, shows the role icon when role icons are
			// enabled.
			if (user.getUser_role() > 0 && showRoleIcon) // set invisible by case
				holder.roleIcon.setVisibility(View.VISIBLE);
			else
				holder.roleIcon.setVisibility(View.INVISIBLE);
			final RelativeLayout expandLayout = holder.expandRoot;
			// The measured height sets the negative margin that hides a closed row, and
			// ExpandAnimation later reads that margin to decide which way to go.
			expandLayout.measure(0, 0);
			// if the user clicked, set margin to bottom
			if (user.isExpend()) {
				LinearLayout.LayoutParams bufLayoutParams = (LinearLayout.LayoutParams) expandLayout.getLayoutParams();
				bufLayoutParams.bottomMargin = 0;
				expandLayout.setVisibility(View.VISIBLE);
				holder.infoButton.setVisibility(View.VISIBLE);
				bindWorkText(holder.workTimeText , holder.workContentText , content, true);
				bindVoteButtons(holder, content);
				holder.infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.startUserInfo(hostActivity, user);
					}
				});
				holder.workContentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Router.getInstance().open("job/detail/"+content.getTask_id());
					}
				});
				holder.replyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ReplyDialog dialog = new ReplyDialog(hostActivity , content);
						dialog.show();
					}
				});
			} else {
				LinearLayout.LayoutParams bufLayoutParams = (LinearLayout.LayoutParams) expandLayout.getLayoutParams();
				bufLayoutParams.bottomMargin = -expandLayout.getMeasuredHeight();
				expandLayout.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				bindWorkText(holder.workTimeText , holder.workContentText , content, false);
			}

			// if the row is clicked, change expend state
			holder.infoRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(content != null) {
						if(content.getCan_view().equals("true")) {
							toggleExpand(expandLayout, holder, user, content, position);
						} else {
							ActivityNavigator.startUserInfo(hostActivity, user);
						}
					} else {
						ActivityNavigator.startUserInfo(hostActivity, user);
					}
				}
			});

			bindActions(holder, user);
			ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
			return v;
		}

		/**
		 * With a viewable item, an open row shows the start time in the time view, while a closed
		 * row shows the content text there as a summary. With can_view "false", the time view
		 * shows the fixed working text. A null item or any other can_view value hides the time
		 * view and leaves the content view unchanged.
		 */
		private void bindWorkText(TextView work_time , TextView work_content , final WorksInOneDayContent content, boolean expeand) {
			if(content != null && content.getCan_view().equals("true")) {
				work_time.setVisibility(View.VISIBLE);
				if(expeand) {
					work_time.setText(content.getStart());
				} else {
					work_time.setText(content.getContent());
				}
				work_content.setText(content.getContent());
			} else if( content != null && content.getCan_view().equals("false")){
				work_time.setVisibility(View.VISIBLE);
				work_time.setText("工作中...");
				work_content.setText(content.getContent());
			} else {
				work_time.setVisibility(View.GONE);
			}
		}

		/**
		 * "WEB" and "PC" both show the computer icon, any other non-empty source shows the phone
		 * icon, and a null or empty source hides the icon.
		 */
		private void bindSourceIcon(ImageView ico , WorksInOneDayContent content) {
			if(content != null && content.getFrom() != null &&  !content.getFrom().equals("")) {
				ico.setVisibility(View.VISIBLE);
				if(content.getFrom().equals("WEB")) {
					ico.setImageResource(R.drawable.workmates_pc_ico);
				} else if(content.getFrom().equals("PC")) {
					ico.setImageResource(R.drawable.workmates_pc_ico);
				} else {
					ico.setImageResource(R.drawable.workmates_phone_ico);
				}
			} else {
				ico.setVisibility(View.GONE);
			}
		}

		// row extend animation
		private void toggleExpand(RelativeLayout layout, final ViewHolder holder , final GroupUser user, final WorksInOneDayContent content, int position) {
			// A tap while another animation runs is ignored.
			if (canAnimate) {
				// if the row is already clicked and now is expending -> close first
				if (isVisibleItem(position) && expandedLayout != null  && expandedLayout != layout && expandedLayout.getVisibility() == View.VISIBLE ) {
					ExpandAnimation ani = new ExpandAnimation(expandedLayout, 500);
					ani.setAnimationListener(new ExpandAnimationListener(selectedUser));
					expandedLayout.startAnimation(ani);
				} else {
					if (!user.isExpend()) {
						// The expanded text is filled before opening so that the start time shows
						// while the row slides open.
						bindWorkText(holder.workTimeText , holder.workContentText ,content, true);
					}
					ExpandAnimation ani = new ExpandAnimation(layout, 500);
					ani.setAnimationListener(new ExpandAnimationListener(user));
					layout.startAnimation(ani);
				}
			}



		}

		/**
		 * Admin icons appear only for an editable list with operations enabled: members get the
		 * set-admin icon, while admins and the owner get the remove-admin icon, and the owner's
		 * name gets a suffix. The click listeners are set in every case; the set-admin tap
		 * promotes a member and demotes anyone else.
		 */
		private void bindActions(final ViewHolder holder, final GroupUser user) {
			holder.nameText.setText(user.getNickname());

			if (!staticList && showOperate) {
				holder.removeIcon.setVisibility(View.GONE);
				holder.setAdminIcon.setVisibility(View.VISIBLE);

				// is admin
				if (user.getUser_role() == ROLE_MEMBER) {
					holder.setAdminIcon.setImageResource(R.drawable.icon_set_admin);
				} else if(user.getUser_role() == ROLE_ADMIN) {
					holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
				} else if(user.getUser_role() == ROLE_OWNER) {
					holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
					holder.nameText.setText(user.getNickname() + "(负责人)");
				}
			} else {
				holder.iconRoot.setVisibility(View.GONE);
			}

			holder.removeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showConfirmDialog(ACTION_DELETE, user);
				}
			});

			holder.setAdminIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (user.getUser_role() == ROLE_MEMBER) {
						showConfirmDialog(ACTION_SET_ADMIN, user);
					} else {
						showConfirmDialog(ACTION_REMOVE_ADMIN, user);
					}
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				return sectionView(position, convertView);
			} else if (viewType == 1) {
				return memberView(position, convertView);
			}
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = 2;

			if (sections == null || sections.size() == 0) {
				return viewType;
			}

			int total = 0;

			for (SectionItem section : sections) {
				// reach to position value, return current object
				if (position == total) {
					viewType = 0; // section
					break;
				}

				// increase total
				// if section users are not empty, users count + 1
				int val = 0;

				if (section.getUsers() != null && !section.getUsers().isEmpty()) {
					val += 1 + section.getUsers().size();
				}

				if (position < total + val) {
					viewType = 1; // member
					break;
				}

				total += val;
			}

			return viewType; // other
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		// list position of the section with the given letter; 0 if not found
		public int indexOfSection(String letter) {
			int pos = 0;
			int sectionIndex = 0;

			for (int i = 0; i < sectionKeys.size(); i++) {
				if (sectionKeys.get(i) != null && sectionKeys.get(i).equals(letter)) {
					sectionIndex = i;
					break;
				}
			}

			if (sections != null && sectionIndex < sections.size()) {
				for (int i = 0; i < sectionIndex; i++) {
					if (sections.get(i).getUsers() != null) {
						pos += sections.get(i).getUsers().size() + 1; // + section row
					}
				}
			}

			return pos;
		}

		// adapter inner class
		// include title and users
		public class SectionItem {
			String title = ""; // section title
			ArrayList<GroupUser> users = null; // section users

			SectionItem(String t, ArrayList<GroupUser> u) {
				title = t;
				users = u;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public ArrayList<GroupUser> getUsers() {
				return users;
			}

			public void setUsers(ArrayList<GroupUser> users) {
				this.users = users;
			}

		}

		// row holder class
		public class ViewHolder {
			CircleAvatar avatar;
			ImageView roleIcon; // role tag
			TextView nameText; // nick name
			ImageView removeIcon; // remove btn
			ImageView setAdminIcon; // set admin btn
			TextView selectText; // select tag
			ImageView selectIcon;
			TextView selectHint;
			Button inviteButton; // invite btn
			LinearLayout iconRoot; // layout of remove and set admin btns
			RelativeLayout infoRoot; // normal row
			RelativeLayout expandRoot; // expandable row
			//additional informations
			ImageView         deviceIcon; // device the work was sent from
			ImageView         infoButton; //visit info btn
			TextView	      workTimeText; //work time
			TextView          workContentText; //last work content
			TextView          replyButton; // reply btn
			ImageView         likeIcon; // good work icon
			ImageView         dislikeIcon; // bad work icon
			ImageView		  middleIcon; // middle work icon
			ImageView  managerIcon; //is admin sign

		}

		/**
		 * Ties an animation to the user whose flag it changes. Starting blocks further taps
		 * through canAnimate, and ending flips the flag and re-enables taps.
		 */
		class ExpandAnimationListener implements Animation.AnimationListener {
			private GroupUser user;

			public ExpandAnimationListener(GroupUser pUser) {
				user = pUser;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				canAnimate = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The flag changes only at the end, so rows bound during the animation still see
				// the old state.
				user.setExpend(!user.isExpend());
				// When a different user is still flagged open, for example because that row had
				// scrolled away, its flag is cleared here and its row is drawn closed at the next
				// bind.
				if(user.isExpend() && selectedUser!= null && !selectedUser.getUser_id().equals(user.getUser_id())) {
					selectedUser.setExpend(false);
				}
				selectedUser = user;
				canAnimate = true;
				// Rebinding lets memberView set each row's final margin and visibility from the
				// flags instead of leaving the animated layout params in place.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends one membership change for targetUser in groupId with the signed-in user's id and
	 * token, behind a progress dialog that cannot be cancelled. Local data changes only after the
	 * server reports success.
	 */
	public class ModifyMemberTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result = null;
		private GroupUser targetUser = null;
		private int actionType;
		private ProgressDialog progressDialog = null;

		ModifyMemberTask(int a, GroupUser t) {
			actionType = a;
			targetUser = t;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// An action code other than the three above sends nothing and leaves result null.
			if (actionType == ACTION_DELETE) {
				result = ServerApi.deleteGroupMember(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), groupId, targetUser.getUser_id());
			} else if (actionType == ACTION_REMOVE_ADMIN) {
				result = ServerApi.removeGroupAdmin(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), groupId, targetUser.getUser_id());
			} else if (actionType == ACTION_SET_ADMIN) {
				result = ServerApi.setGroupAdmin(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), groupId, targetUser.getUser_id());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = DialogUtils.createTitledDialog(hostActivity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			progressDialog.cancel();

			// A deletion needs groupInfo to be set. It removes the user from groupInfo's list,
			// from the department in ChatDataManager and from the adapter. A role change only
			// rewrites targetUser's role, which the next bind reads. Either way, the current group
			// info is then handed back to ChatDataManager as its root group.
			if (CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
				if (actionType == ACTION_DELETE) {
					groupInfo.getGroup_users().remove(targetUser);
					ChatDataManager.getInstance().moveUserOutOfDepartment(targetUser.getUser_id(), groupInfo.getGroup_id());
					adapter.removeUser(targetUser);
				} else if (actionType == ACTION_REMOVE_ADMIN) {
					targetUser.setUser_role(ROLE_MEMBER);
				} else if (actionType == ACTION_SET_ADMIN) {
					// Promotion stores ROLE_ADMIN, which bindActions shows with the remove-admin
					// icon.
					targetUser.setUser_role(ROLE_ADMIN);
				}

				adapter.notifyDataSetChanged();
				ChatDataManager.getInstance().setRootGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
			}
		}
	}

	/**
	 * Fetches the work board off the main thread and indexes its items by user id for memberView.
	 */
	private class LoadWorkBoardTask extends AsyncTask<Object, Object, Object> {
		private DepartmentWorkBoardContent cachedBoard = null;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			cachedBoard = ServerApi.getWorkBoard();
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			// Cleared before the result is checked, so a failed load can be retried by the next
			// setEditMode call.
			loadTask = null;
			if (CommonUtils.checkResponseSuccess(cachedBoard, hostActivity, false)) {
				WorkBoardContent content = cachedBoard.getData();
				if (content != null && content.getWorks() != null && !content.getWorks().isEmpty()) {
					for (WorksInOneDayContent item : content.getWorks()) {
						if (item != null) {
							// When two items share a user id, the later one overwrites the
							// earlier.
							worksByUserId.put(item.getUser_id(), item);
						}
					}
					// Rows are refreshed only when at least one item arrived.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sends one vote on a work item, shown with the host's submit progress. On success with data,
	 * it saves the returned direct message in ChatDataManager, records the vote type on the item
	 * and redraws the holder's buttons.
	 */
	private class VoteTask extends AsyncTask{

		private String voteType;
		private WorksInOneDayContent task;
		private ChatOperateContent result;
		private MemberAdapter.ViewHolder holder;
		public VoteTask(String type, WorksInOneDayContent content,MemberAdapter.ViewHolder buttonHolder) {
			voteType = type;
			task = content;
			holder = buttonHolder;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			result = ServerApi.voteTask(task.getTask_id(), voteType, task.getUser_id());
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			hostActivity.dismissProgress();
			if(CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
				if(result.getData() != null) {
					// The message is stored under "p2p_" followed by its target, and getP2p_msg
					// must be non-null here.
					ChatDataManager.getInstance().saveMessage("p2p_" + result.getData().getP2p_msg().getTarget(), result.getData().getP2p_msg());
					// Recording the type on the shared item makes every later bind of this member
					// show the vote as pressed and block a repeat.
					task.setVote_click_type(voteType);
					bindVoteButtons(holder, task);
				}
				CommonUtils.showToast("提交成功",10);
			} else {
				CommonUtils.showToast("提交失败",10);
			}
			super.onPostExecute(o);
		}

		@Override
		protected void onPreExecute() {
			hostActivity.showSubmitProgress();
			super.onPreExecute();
		}
	}
}
