/*
 * Shows the user's chat history as a swipeable list of group, one-to-one and ssl conversations,
 * with a search mode, a network-status header and server-backed deletion of rows. onCreate calls
 * restoreConnection, which builds every view and listener once. After that, onResume reloads
 * chatHistory and starts a self-reposting Handler loop that polls
 * ChatDataManager.socketConnectState, and onPause stops that loop. Opening search (setLabel)
 * animates the list away and shows an input whose every edit runs searchAll; searchAll rebuilds
 * four match lists from ChatDataManager and hands them to a SearchResultAdapter. Deleting a row
 * goes through quitGroup, either directly or after a GroupQuitTask server call, and ends in the
 * adapter's onDismiss, which removes the entry from ChatDataManager.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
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
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.SectionedListAdapter;
import com.smart.base.UserSession;
import com.smart.base.adapter.SearchResultAdapter;
import com.smart.content.BaseContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.SearchMessageContent;
import com.smart.content.UserProfile;
import com.smart.custom.UITableView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Hosted as a child of a SmartCoverTabActivity, since several handlers cast getParent() to that
 * type; chatHistory is the shared state behind the list adapter, the search and both mark-read
 * paths.
 */
public class GroupListActivity extends GroupsBaseActivity  {
	public static final String TAG = "GroupListActivity";
	public static final String ACTION_NOTIFY_CHAT_LIST = "action.notify.ai.chatlist";

	private EditText searchEdit;
	private LinearLayout searchCancelBtn;
	private LinearLayout searchClearBtn;
	private RelativeLayout searchTitle;
	private RelativeLayout noSearchResultView;
	private RelativeLayout chatListRoot;
	private LinearLayout searchListRoot;
	private UITableView searchListView;
	private LinearLayout netRoot;
	private View searchButton;
	
	/**
	 * Latest text captured by the watcher's onTextChanged; afterTextChanged reads it, and
	 * searchAll passes it to the result adapter.
	 */
	private CharSequence searchKeyword = "";
	/**
	 * Snapshots that loadContacts clears and refills on every call: users from getAllGroupUsers,
	 * cachedGroups from getAllGroups and otherGroups from getCachedGroups.
	 */
	private ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfoContent.GroupInfo> otherGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<GroupInfoContent.GroupInfo> cachedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
	/**
	 * Rows behind GroupListAdapter; refreshChatList replaces this reference rather than filling
	 * it, so the adapter always reads whichever list was assigned last.
	 */
	private ArrayList<HistoryChatListContentEx> chatHistory = new ArrayList<HistoryChatListContentEx>();
	/**
	 * Scratch field that searchAll overwrites for each group, user or history lookup; it only
	 * holds the list most recently fetched.
	 */
	private ArrayList<GroupChatContent> currentChats;
	
	/**
	 * Result buckets, all cleared at the start of searchAll: groupMatches comes from cachedGroups,
	 * groupMatchesEx from otherGroups, personMatches from users and chatRecordMatches from message
	 * text.
	 */
	private ArrayList<SearchMessageContent.PersonMessageContent> personMatches = new ArrayList<SearchMessageContent.PersonMessageContent>();
	private ArrayList<SearchMessageContent.GroupMessageContent> groupMatches = new ArrayList<SearchMessageContent.GroupMessageContent>();
	private ArrayList<SearchMessageContent.GroupMessageContent> groupMatchesEx = new ArrayList<SearchMessageContent.GroupMessageContent>();
	private ArrayList<SearchMessageContent.ChatRecordMessageContent> chatRecordMatches = new ArrayList<SearchMessageContent.ChatRecordMessageContent>();

	private RelativeLayout titleBar;
	private LinearLayout titleLeftBtn;
	private LinearLayout titleRightBtn2;
	private LinearLayout newChatBtn;
	private LinearLayout newSslBtn;
	private TextView titleName;
	private ImageView titleLeftImg;
	private ImageView titleRightImg;
	private SwipeListView groupListView;
	private TextView netErrorText;
	private ImageView emptyHint;
	private GroupListAdapter groupAdapter;
	private SearchResultAdapter searchAdapter;
	private RelativeLayout netErrorRoot;
	private RelativeLayout netErrorRetryRoot;
	private RelativeLayout netErrorRetryingRoot;
	private ImageView netErrorLoadingImg;

	/**
	 * Ratio computed in onCreate as getScreenWidthMinusDp(40) divided by getScreenWidthMinusDp(0);
	 * if those return 320 and 360, scale is about 0.89. It is passed to every animateTabSwitch
	 * call.
	 */
	private float scale = 0.0f;
	/**
	 * Set by openMenu so that the next back press hides the parent's dialog fragment instead of
	 * exiting the app.
	 */
	private boolean backPending = false;

	private String socketState = "";
	// Polls the socket state every 500 ms and updates the network error header
	private Handler socketStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ChatDataManager.getInstance();
			String st = ChatDataManager.socketConnectState;
			GroupListActivity.this.socketState = st;
			// Three outcomes: either failure state expands the header in red with white text;
			// START while syncing collapses the header in retrying mode and shows the title-bar
			// spinner; any other state collapses the header in grey.
			if (st.equals("SOCKET_CONNECT_FIAL") || st.equals("SOCKET_CONNECT_NONE_FAIL")) {
				netErrorText.setTextColor(0xffffffff);
				netErrorRoot.setBackgroundColor(0xffd64b4b);
				GroupListActivity.this.setNetErrorVisible(true);
				netRoot.setVisibility(View.GONE);
			} else if (st.equals("SOCKET_CONNECT_START") && ChatDataManager.getInstance().isSyncing()) {
				GroupListActivity.this.setNetErrorVisible(false);
				GroupListActivity.this.setRetrying(true);
				netRoot.setVisibility(View.VISIBLE);
			} else {
				netErrorText.setTextColor(0xff000000);
				netErrorRoot.setBackgroundColor(0xffefefef);
				GroupListActivity.this.setNetErrorVisible(false);
				netRoot.setVisibility(View.GONE);
			}
			// Reposting with what 0 keeps the poll alive; stopRefresh and scheduleRefresh end or
			// restart the loop by removing what-0 messages.
			GroupListActivity.this.socketStatusHandler.sendEmptyMessageDelayed(0, 500);
		}
	};
	/**
	 * Read from the intent in onCreate before restoreConnection runs, because restoreConnection
	 * uses it to decide whether to add the new-chat header.
	 */
	private boolean needNewButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		needNewButton = getIntent().getBooleanExtra("INTENT_GROUP_LIST_NEED_NEW_BUTTON", false);
		getIntent().getBooleanExtra("INTENT_FROM_NOFITY_KEY", false);
		
		// When this extra is non-empty, search opens at once, prefilled with the INTENT_SEARCH_KEY
		// value.
		String key = getIntent().getStringExtra("INTENT_SEARCH_KIND");
		scale = CommonUtils.getScreenWidthMinusDp((Context) this, 40);
		scale /= CommonUtils.getScreenWidthMinusDp((Context) this, 0);
		// Has to run before setLabel, which reads titleBar, chatListRoot and searchButton, all
		// assigned here.
		restoreConnection();
		
		String searchString = getIntent().getStringExtra("INTENT_SEARCH_KEY");
		if(key != null && !key.equals("")) {
			setLabel(searchString);
		}
	}
	
	/**
	 * The header search button opens search with an empty label, so no text is prefilled and no
	 * search runs until the user types.
	 */
	private void initSearchButton() {
		searchButton = findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setLabel("");
			}
		});
	}
	
	/**
	 * Animates the chat list out; once it is hidden, the search input is shown. A non-empty label
	 * is then written into the field 50 ms later and searched. Writing it also fires the text
	 * watcher, which calls searchAll with the same text.
	 */
	private void setLabel(final String label) {
		CommonUtils.animateTabSwitch(titleBar.getHeight(), chatListRoot, searchButton, scale, true, false, this, new SmartCoverTabActivity.StateListener(){
			@Override
			public void onShown() {}

			@Override
			public void onHidden() {
				GroupListActivity.this.showSearchInput();
				if(label != null && !label.equals("")) {
					searchEdit.postDelayed(new Runnable() {
						public void run() {
							searchEdit.setText(label);
							searchAll(label);
					    }
					}, 50);
				}
			}
		});
	}

	/**
	 * Despite the name, this builds all title-bar, list, header and search views and wires their
	 * listeners; onCreate calls it once.
	 */
	public void restoreConnection() {
		// Create title bar buttons
		titleBar = (RelativeLayout) findViewById(R.id.title);
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		// Mark-read button: it zeroes unread counts only for entries without an ssl chat, then
		// persists the history, redraws the list, clears chat notifications, refreshes the parent
		// tab's badge and shows a toast.
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (HistoryChatListContentEx entry : chatHistory) {
					if(entry.getSsl_chat() == null) {
						entry.setNew_message_count(0);
					}
				}
				ChatDataManager.getInstance().saveChatHistory();
				groupAdapter.notifyDataSetChanged();
				CommonUtils.notifyWorkItemsChanged();
				NotificationHelper.getInstance().clearChatMessages();
				((SmartCoverTabActivity) getParent()).updateMsgCount();
				CommonUtils.showToast("已全部标为已读", 10);
			}
		});
		titleLeftImg = (ImageView) findViewById(R.id.groups_titlebar_left_img);
		titleLeftImg.setImageResource(R.drawable.chat_read_btn);
		titleName = (TextView) findViewById(R.id.groups_titlebar_name);
		titleName.setText("");
		titleRightImg = (ImageView) findViewById(R.id.groups_titlebar_right_img);
		titleRightImg.setImageResource(R.drawable.chat_add_btn);
		netRoot = (LinearLayout) findViewById(R.id.groups_titlebar_net_root);
		titleRightBtn2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		LinearLayout divide = (LinearLayout) findViewById(R.id.divide1);
		divide.setVisibility(View.GONE);
		titleRightBtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GroupListActivity.this.openMenu();
			}
		});
		
		// The adapter is also the swipe listener, so taps, long presses and dismissals arrive in
		// GroupListAdapter.
		groupAdapter = new GroupListAdapter();
		groupListView = (SwipeListView) findViewById(R.id.group_list);
		groupListView.setSwipeListViewListener(groupAdapter);
		// The network header is added first and the optional new-chat header second, and both are
		// added before setAdapter. Header positions shift every row index by
		// getHeaderViewsCount(), which the click, long-click and dismiss handlers subtract.
		addNetErrorHeader(groupListView);
		initSearchButton();
		
		if (needNewButton) {
			addNewButtonHeader(groupListView);
		}
		groupListView.setAdapter(groupAdapter);
		groupListView.setSwipeMode(3);

		groupListView.setSwipeActionLeft(0);
		groupListView.setSwipeActionRight(3);

		// Left offset is the screen width minus 80 dp, as returned by getScreenWidthMinusDp.
		groupListView.setOffsetLeft(CommonUtils.getScreenWidthMinusDp((Context) this, 80));
		groupListView.setOffsetRight(0f);
		groupListView.setAnimationTime(0);

		emptyHint = (ImageView) findViewById(R.id.group_empty_hint);

		searchTitle = (RelativeLayout) findViewById(R.id.search_title);
		searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		searchClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		searchClearBtn.setVisibility(View.INVISIBLE);
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchListView = (UITableView) findViewById(R.id.search_list);
		searchListView.setSectionClass(SectionedListAdapter.Section.class);

		noSearchResultView = (RelativeLayout) findViewById(R.id.no_search_result);

		searchListRoot = (LinearLayout) findViewById(R.id.search_list_root);
		// The IME search action only hides the keyboard, because searching already happens on
		// every text change.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					CommonUtils.hideKeyboard(GroupListActivity.this, searchEdit);
					handled = true;
				}
				return handled;
			}
		});

		// Every edit reruns the whole search. Whitespace-only text hides the clear button, but
		// searchAll still gets the untrimmed text: typing two spaces searches for "  ".
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				GroupListActivity.this.searchKeyword = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// On a null sequence the watcher only hides the clear button and skips the search.
				if (GroupListActivity.this.searchKeyword == null){
					GroupListActivity.this.searchClearBtn.setVisibility(View.INVISIBLE);
				} else {
					searchAll(searchKeyword.toString());
					if (searchKeyword.toString().trim().equals("")) {
						GroupListActivity.this.searchClearBtn.setVisibility(View.INVISIBLE);
					} else {
						GroupListActivity.this.searchClearBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		searchCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeSearch();
			}
		});
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires the watcher with an empty keyword, and searchAll("")
				// restores the chat list.
				searchEdit.setText("");
			}
		});
		chatListRoot = (RelativeLayout) findViewById(R.id.chat_list_root);
	}
	
	/**
	 * Runs the reverse animation. resetSearch is deferred to onShown, so the search views stay
	 * visible until the chat list is back.
	 */
	private void closeSearch() {
		CommonUtils.animateTabSwitch(titleBar.getHeight(), chatListRoot, searchButton, scale, false, false, GroupListActivity.this, new SmartCoverTabActivity.StateListener(){
			@Override
			public void onShown() {
				resetSearch();
			}

			@Override
			public void onHidden() {}
		});
	}
	
	/**
	 * setText("") already triggers searchAll("") through the watcher; the explicit call repeats it
	 * before the keyboard is closed and the search views are hidden.
	 */
	private void resetSearch() {
		searchEdit.setText("");
		searchAll("");
		CommonUtils.hideKeyboard(this, searchEdit);
		searchTitle.setVisibility(View.GONE);
		searchListRoot.setVisibility(View.GONE);
	}
	
	/**
	 * Called each time search opens, so the contact snapshot and the SearchResultAdapter are
	 * rebuilt on every opening.
	 */
	private void showSearchInput() {
		searchTitle.setVisibility(View.VISIBLE);
		searchEdit.setFocusable(true);
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();
		CommonUtils.showKeyboardDelayed(this, searchEdit);
		setupSearchAdapter();
	}
	
	
	/**
	 * Adds a header holding two buttons and hides the title bar's menu button, which
	 * restoreConnection assigned just before calling this. Both buttons open user selection with
	 * the current user preselected and differ only in the mode code passed to
	 * startSelectGroupUser.
	 */
	private void addNewButtonHeader(ListView listView) {
		View view = getLayoutInflater().inflate(R.layout.head_new_button, null);
		if(titleRightBtn2 != null) {
			titleRightBtn2.setVisibility(View.GONE);
		}
		newChatBtn = (LinearLayout) view.findViewById(R.id.new_chat_btn);
		newChatBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<GroupInfoContent.GroupUser> selectUsers = new ArrayList<GroupInfoContent.GroupUser>();
				// If ChatDataManager has no group user for the current id, the selection starts
				// empty.
				GroupInfoContent.GroupUser me = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
				if (me != null) {
					selectUsers.add(me);
				}
				
				ActivityNavigator.startSelectGroupUser(GroupListActivity.this, 3, "", selectUsers);
			}
		});
		
		newSslBtn = (LinearLayout) view.findViewById(R.id.new_ssl_btn);
		newSslBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<GroupInfoContent.GroupUser> selectUsers = new ArrayList<GroupInfoContent.GroupUser>();
				GroupInfoContent.GroupUser me = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
				if (me != null) {
					selectUsers.add(me);
				}
				
				ActivityNavigator.startSelectGroupUser(GroupListActivity.this, 19, "", selectUsers);
			}
		});
		listView.addHeaderView(view);
	}
	
	@Override
	protected void onResume() {
		// Reloads the rows and polls socket state immediately rather than waiting 500 ms.
		refreshChatList();
		scheduleRefresh(true);
		super.onResume();
	}
	
	private void setupSearchAdapter() {
		loadContacts();
		searchAdapter = new SearchResultAdapter(this, resourceHolder);
		searchListView.setAdapter(searchAdapter);
	}

	/**
	 * Refreshes the three contact snapshots from ChatDataManager, removes the current user from
	 * users, and makes sure users holds an entry with an empty user id.
	 */
	public void loadContacts() {
		users.clear();
		otherGroups.clear();
		cachedGroups.clear();
		
		users.addAll(ChatDataManager.getInstance().getAllGroupUsers());
		UserProfile user = UserSession.getCurrentUser();
		if (user != null) {
			for (int i = 0; i < users.size() - 1; i ++) {
				if (users.get(i).getUser_id().equals(user.getId())) {
					users.remove(i);
					// Only one entry is removed, and breaking out also stops the index loop from
					// running over the shifted list.
					break;
				}
			}
		}
		
		boolean findOffice = false;
		for (GroupInfoContent.GroupUser groupUser : users) {
			if (groupUser.getUser_id().equals("")) {
				findOffice = true;
				break;
			}
		}
		// When no user has an empty id, the entry returned by getGroupUser("") is appended.
		if (!findOffice) {
			GroupInfoContent.GroupUser officeUser = ChatDataManager.getInstance().getGroupUser("");
			users.add(officeUser);
		}
		
		cachedGroups.addAll(ChatDataManager.getInstance().getAllGroups());
		otherGroups.addAll(ChatDataManager.getInstance().getCachedGroups());
	}
	
	/**
	 * An empty keyword just switches back to the chat list. Otherwise contacts are reloaded and
	 * names are matched as case-insensitive substrings: "Ab" matches a group named "Lab". Each
	 * group or person match carries the last element of that conversation's message list.
	 */
	private void searchAll(String keyword) {
		personMatches.clear();
		groupMatches.clear();
		groupMatchesEx.clear();
		chatRecordMatches.clear();
		if(keyword.equals("")) {
			suspendConnection(false);
		} else {
			suspendConnection(true);
			
			loadContacts();

			for (GroupInfoContent.GroupInfo group : cachedGroups) {
				if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
					currentChats = ChatDataManager.getInstance().getGroupMessages(group.getGroup_id());
					SearchMessageContent.GroupMessageContent gm = new SearchMessageContent.GroupMessageContent();
					gm.setGroup(group);
					if(currentChats != null && !currentChats.isEmpty()) {
						gm.setChatContent(currentChats.get(currentChats.size()-1));
					}
					groupMatches.add(gm);
				}
			}
			for (GroupInfoContent.GroupUser user : users) {
				if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
					// User ids are turned into strings so that one-to-one conversations can be
					// looked up through the same getGroupMessages call as groups.
					currentChats = ChatDataManager.getInstance().getGroupMessages("" + user.getUser_id());
					SearchMessageContent.PersonMessageContent pm = new SearchMessageContent.PersonMessageContent();
					pm.setUser(user);
					if(currentChats != null && !currentChats.isEmpty()) {
						pm.setChatContent(currentChats.get(currentChats.size()-1));
					}
					personMatches.add(pm);
				}
			}
			for (GroupInfoContent.GroupInfo group : otherGroups) {
				if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
					currentChats = ChatDataManager.getInstance().getGroupMessages(group.getGroup_id());
					SearchMessageContent.GroupMessageContent gm = new SearchMessageContent.GroupMessageContent();
					gm.setGroup(group);
					if(currentChats != null && !currentChats.isEmpty()) {
						gm.setChatContent(currentChats.get(currentChats.size()-1));
					}
					groupMatchesEx.add(gm);
				}
			}
			
			for (HistoryChatListContentEx chatex : chatHistory) {
				// Only history entries without an ssl chat and with a group id are scanned for
				// message text.
				if(chatex.getSsl_chat() == null && chatex.getGroupId() != null) {
					currentChats = ChatDataManager.getInstance().getGroupMessages(chatex.getGroupId());
					if(currentChats != null && !currentChats.isEmpty()) {
						SearchMessageContent.ChatRecordMessageContent cm = null;
						// cm is replaced on every hit, so each conversation contributes at most
						// one record: the last matching message in list order.
						for (GroupChatContent chat : currentChats) {
							if(chat.getContent() == null) continue;
							if(chat.getContent().toLowerCase().contains(keyword.toLowerCase())) {
								cm = new SearchMessageContent.ChatRecordMessageContent();
								cm.setChat(chatex);
								cm.setChatContent(chat);
							}
						}
						if(cm != null) {
							chatRecordMatches.add(cm);
						}
					}
				}
			}
			
			// With no match in any bucket, the empty-result view is shown and the adapter is not
			// given new results.
			if (groupMatches.isEmpty() && personMatches.isEmpty() && groupMatchesEx.isEmpty() && chatRecordMatches.isEmpty()) {
				if(!keyword.equals("")) {
					noSearchResultView.setVisibility(View.VISIBLE);
				}
			} else {
				searchAdapter.setResults(groupMatches, personMatches, groupMatchesEx, chatRecordMatches, searchKeyword.toString());
			}
		}
	}
	
	/**
	 * Switches between the chat list and the search list. Both branches first hide the
	 * empty-result view, so searchAll can show it again only when nothing matches.
	 */
	private void suspendConnection(boolean suspend) {
		noSearchResultView.setVisibility(View.GONE);
		if(suspend) {
			groupListView.setVisibility(View.INVISIBLE);
			searchListView.setVisibility(View.VISIBLE);
			searchListRoot.setVisibility(View.VISIBLE);
		}else {
			groupListView.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.INVISIBLE);
			searchListRoot.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sorting uses the natural ordering of HistoryChatListContentEx. The empty hint is shown for a
	 * null or empty history, and in both cases the adapter is told to redraw.
	 */
	public void refreshChatList() {
		chatHistory = ChatDataManager.getInstance().getValidChatHistory();
		if (chatHistory == null || chatHistory.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			emptyHint.setVisibility(View.INVISIBLE);
			Collections.sort(chatHistory);
		}
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUserChanged(boolean otherUser) {
		NotificationHelper.getInstance().cancelChatNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the socket poll while the activity is not in the foreground.
		stopRefresh();
	}

	@Override
	public boolean onCustomEvent(Object event) {
		refreshChatList();
		((SmartCoverTabActivity) getParent()).updateMsgCount();
		return super.onCustomEvent(event);
	}

	/**
	 * Clears pending what-0 polls, then posts a message either at once (what 200) or after 500 ms
	 * (what 0). handleMessage ignores msg.what, so both run the same poll, and the poll then
	 * reposts itself as what 0.
	 */
	private void scheduleRefresh(boolean now) {
		socketStatusHandler.removeMessages(0);
		if (now) {
			socketStatusHandler.sendEmptyMessage(200);
		} else {
			socketStatusHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

	private void stopRefresh() {
		socketStatusHandler.removeMessages(0);
	}

	/**
	 * Inflates the network-status header, starts it grey and collapsed, and keeps references to
	 * its parts for the poller.
	 */
	private void addNetErrorHeader(ListView listView) {
		View view = getLayoutInflater().inflate(R.layout.head_net_error, null);
		netErrorRoot = (RelativeLayout) view.findViewById(R.id.head_net_error_root);
		netErrorRetryRoot = (RelativeLayout) view.findViewById(R.id.head_net_error_retry_root);
		netErrorRetryingRoot = (RelativeLayout) view.findViewById(R.id.head_net_error_retrying_root);
		netErrorLoadingImg = (ImageView) view.findViewById(R.id.head_net_error_loading_img);
		netErrorText = (TextView) view.findViewById(R.id.head_net_error_loading_text);
		netErrorText.setTextColor(0xff000000);
		netErrorRoot.setBackgroundColor(0xffefefef);
		listView.addHeaderView(view);
		setNetErrorVisible(false);
	}

	/**
	 * Shows or hides the header by setting its height to 45 dp or 0 rather than changing its
	 * visibility, so the header row stays in the list. setLayoutParams is only called when the
	 * height actually changes, which avoids a relayout on each 500 ms poll. Showing the header
	 * also switches it to retry mode.
	 */
	private void setNetErrorVisible(boolean visible) {
		if (visible) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) netErrorRoot.getLayoutParams();
			int netErrorHeight = CommonUtils.dpToPx(45.0f);
			if (param.height != netErrorHeight) {
				param.height = netErrorHeight;
				netErrorRoot.setLayoutParams(param);
			}
			setRetrying(false);
		} else {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) netErrorRoot.getLayoutParams();
			int zeroHeight = 0;
			if (param.height != zeroHeight) {
				param.height = zeroHeight;
				netErrorRoot.setLayoutParams(param);
			}
		}
	}

	/**
	 * Retrying mode shows the spinner row and starts the rotate animation. Otherwise the retry row
	 * appears; tapping it restarts ChatDataManager's global notify and polls at once. The click
	 * listener is attached again on every call.
	 */
	private void setRetrying(boolean retrying) {
		if (retrying) {
			netErrorRetryRoot.setVisibility(View.INVISIBLE);
			netErrorRetryingRoot.setVisibility(View.VISIBLE);
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
			netErrorLoadingImg.startAnimation(rotate);
		} else {
			netErrorRetryRoot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ChatDataManager.getInstance().startGlobalNotify(false);
					scheduleRefresh(true);
				}
			});
			netErrorRetryRoot.setVisibility(View.VISIBLE);
			netErrorRetryingRoot.setVisibility(View.INVISIBLE);
			netErrorLoadingImg.clearAnimation();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored, so the extras that onCreate read keep driving this
		// activity.
		super.onNewIntent(intent);
	}

	/**
	 * Long-press menu for one row, with two items. The chosen item's label is compared with a
	 * fixed string to decide whether to call quitGroup with the same entry and data index.
	 */
	private void showItemMenu(final HistoryChatListContentEx chatex, final int index) {
		ArrayList<String> stringList = new ArrayList<String>();
		stringList.add("");
		stringList.add("");
		final CharSequence[] items = stringList.toArray(new CharSequence[stringList.size()]);
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				if (items[item].equals("")) {
					quitGroup(chatex, index);
				}
			}
		}).setTitle("").create().show();
	}

	/**
	 * index is a data index, so the header count is added back before dismissing. Ssl entries are
	 * dismissed locally at once. Other entries are deleted on the server first, on
	 * BaseRequest.executor, and dismissed only if that succeeds. Dismissal ends in the adapter's
	 * onDismiss.
	 */
	private void quitGroup(HistoryChatListContentEx chatex, int index) {
		if(chatex.getSsl_chat() != null) {
			groupListView.closeOpenedItems();
			groupListView.dismiss(groupListView.getHeaderViewsCount()+index);
		} else {
			String groupId = chatex.getGroup_info().getGroup_id();
			new GroupQuitTask(groupId, index).executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * A cancelable progress dialog covers the request. Cancelling it calls cancel(true), and
	 * AsyncTask then skips onPostExecute, so the row stays in place.
	 */
	public class GroupQuitTask extends AsyncTask<Void, Void, Void> {
		private String groupId = "";
		private ProgressDialog progressDialog = null;
		private BaseContent result;
		private int position;

		public GroupQuitTask(String groupId, int position) {
			this.groupId = groupId;
			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(groupId.startsWith("")) {
				result = ServerApi.delChatListItem(currentUser.getId(), currentUser.getToken(), groupId.replaceFirst("", ""), false);
			} else {
				result = ServerApi.delChatListItem(currentUser.getId(), currentUser.getToken(), groupId, true);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(GroupListActivity.this, "");
			progressDialog.setCancelable(true);
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void param) {
			// The row is dismissed only when checkResponseSuccess accepts the server response;
			// otherwise the list is left unchanged.
			progressDialog.cancel();
			if (CommonUtils.checkResponseSuccess(result, GroupListActivity.this, false)) {
				groupListView.closeOpenedItems();
				groupListView.dismiss(position+groupListView.getHeaderViewsCount());
			}
			super.onPostExecute(param);
		}
	}

	/**
	 * Binds chatHistory rows and receives SwipeListView events. Only front-view clicks, long
	 * clicks and dismissals act; the capability methods allow every row to swipe and open only to
	 * the right.
	 */
	public class GroupListAdapter extends BaseAdapter implements SwipeListViewListener {
		public class ViewHolder {
			ImageView avatarView;
			TextView nameView;
			TextView timeView;
			TextView lastMessageView;
			LinearLayout tipLayout;
			TextView unreadCountView;
			RelativeLayout deleteButton;
			ImageView sslIcon;
		}

		@Override
		public int getCount() {
			return chatHistory.size();
		}

		@Override
		public Object getItem(int position) {
			return chatHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int index, View view, ViewGroup group) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.group_listarray, null);
				viewHolder.avatarView = (ImageView) view.findViewById(R.id.group_avatar);
				viewHolder.nameView = (TextView) view.findViewById(R.id.group_name);
				viewHolder.timeView = (TextView) view.findViewById(R.id.group_time);
				viewHolder.lastMessageView = (TextView) view.findViewById(R.id.group_last_chat);
				viewHolder.tipLayout = (LinearLayout) view.findViewById(R.id.group_message_tip);
				viewHolder.unreadCountView = (TextView) view.findViewById(R.id.group_message_num);
				viewHolder.deleteButton = (RelativeLayout) view.findViewById(R.id.group_del_btn);
				viewHolder.sslIcon = (ImageView) view.findViewById(R.id.group_ssl_icon);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			((SwipeListView) group).recycle(view, index);

			final HistoryChatListContentEx chatex = (HistoryChatListContentEx) getItem(index);
			// The delete button's listener is bound again on each call because a recycled view now
			// stands for a different entry and index.
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupListActivity.this.quitGroup(chatex, index);
				}
			});

			GroupChatContent chat = chatex.getLast_chat();
			String ago = "";
			if (chat != null) {
				// A mid that parses to a positive long is formatted as the time label. Zero or an
				// unparseable mid (parseLongOrDefault returns 0) gets the fixed "just now" text
				// instead.
				if(CommonUtils.parseLongOrDefault(chat.getMid(), 0L) > 0L) {
					ago = CommonUtils.formatSendStatus(chat.getMid());
					viewHolder.timeView.setText(ago);
				} else {
					ago = "刚刚";
					viewHolder.timeView.setText(ago);
				}
				viewHolder.lastMessageView.setText(buildLastMessage(chatex));
			} else {
				viewHolder.timeView.setText("");
				viewHolder.lastMessageView.setText("");
			}

			// Three display cases: ssl entries show the shown icon and the p2p user from
			// ChatDataManager in grey; groups without a p2p user show the group name and picture;
			// other entries show the p2p user's nickname and avatar.
			viewHolder.sslIcon.setVisibility(View.GONE);
			if(chatex.getSsl_chat() != null) {
				viewHolder.sslIcon.setVisibility(View.VISIBLE);
				GroupInfoContent.GroupUser p2p = ChatDataManager.getInstance().getGroupUser(chatex.getSsl_chat().getP2puser().getUser_id());
				if(p2p != null) {
					viewHolder.nameView.setText(p2p.getNickname());
					viewHolder.nameView.setTextColor(0xff666666);
					ImageLoader.getInstance().displayImage(p2p.getAvatar(), viewHolder.avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
				}
			} else if(chatex.getGroup_info().getP2puser() == null) {
				viewHolder.nameView.setText(chatex.getGroup_info().getGroup_name());
				viewHolder.nameView.setTextColor(0xff000000);
				ImageLoader.getInstance().displayImage( chatex.getGroup_info().getGroup_pic(), viewHolder.avatarView, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
			} else {
				viewHolder.nameView.setText(chatex.getGroup_info().getP2puser().getNickname());
				viewHolder.nameView.setTextColor(0xff000000);
				ImageLoader.getInstance().displayImage(chatex.getGroup_info().getP2puser().getAvatar(), viewHolder.avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
			}

			int newCount = chatex.getNew_message_count();
			// Counts from 1 to 99 are shown as they are and any larger count is shown as "99": 150
			// displays "99". Zero or negative hides the badge.
			if (newCount > 0) {
				viewHolder.tipLayout.setVisibility(View.VISIBLE);
				if (newCount < 100) {
					viewHolder.unreadCountView.setText(newCount+"");
				} else {
					viewHolder.unreadCountView.setText("99");
				}
			} else {
				viewHolder.tipLayout.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		@Override
		public void onOpened(int position, boolean toRight) {
		}

		@Override
		public void onMove(int position, float x) {
		}

		@Override
		public void onStartOpen(int position, int action, boolean right) {
		}

		@Override
		public void onStartClose(int position, boolean right) {
		}

		@Override
		public void onClosed(int position, boolean toRight) {
		}

		// Opens the chat for the tapped row; position 0 is the header
		@Override
		public void onClickFrontView(int position) {
			if (position != 0) {
				// The same three cases as getView pick the target: ssl entries open a private chat
				// with "ssl_" plus the user id, groups open by group id and name, and p2p entries
				// open by user id and nickname.
				HistoryChatListContentEx chatex = (HistoryChatListContentEx) getItem(position-GroupListActivity.this.groupListView.getHeaderViewsCount());
				if(chatex.getSsl_chat() != null) {
					ActivityNavigator.startPrivateChat(GroupListActivity.this, "ssl_"+chatex.getSsl_chat().getP2puser().getUser_id());
				} else if(chatex.getGroup_info().getP2puser() == null) {
					ActivityNavigator.startChat((Activity) GroupListActivity.this, chatex.getGroup_info().getGroup_id(), chatex.getGroup_info().getGroup_name(), (GroupFileListContent.GroupFileContent) null, "");
				} else {
					ActivityNavigator.startChat((Activity) GroupListActivity.this, chatex.getGroup_info().getP2puser().getUser_id()+"", chatex.getGroup_info().getP2puser().getNickname(), (GroupFileListContent.GroupFileContent) null, "");
				}
			}
		}

		@Override
		public boolean onLongClick(int position) {
			// Position 0 is a header and is not consumed. Other rows are mapped to a data index,
			// open the item menu, and return true so the long press is consumed.
			if (position == 0) {
				return false;
			}

			position -= GroupListActivity.this.groupListView.getHeaderViewsCount();
			final int index = position;
			final HistoryChatListContentEx entry = (HistoryChatListContentEx) getItem(position);
			GroupListActivity.this.showItemMenu(entry, index);
			return true;
		}

		@Override
		public void onChoiceStarted() {
		}

		@Override
		public void onChoiceEnded() {
		}

		@Override
		public void onFirstListItem() {
		}

		@Override
		public void onLastListItem() {
		}

		@Override
		public void onClickBackView(int position) {
		}

		@Override
		public boolean canSwipe(int position) {
			return true;
		}

		@Override
		public void onSwipeEnd(int position, float x, SwipeListView.SwipeDecision state) {
		}

		@Override
		public boolean canOpenToRight(int position) {
			return true;
		}

		@Override
		public boolean canOpenToLeft(int position) {
			return false;
		}

		@Override
		public void onListChanged() {
		}

		@Override
		public void onVisibilityChanged(final int position, final boolean isRightOrBottom) {
		}

		@Override
		public int onChangeSwipeMode(int position) {
			return -1;
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			for (int i = 0; i < reverseSortedPositions.length; i ++) {
				int index = reverseSortedPositions[i] - GroupListActivity.this.groupListView.getHeaderViewsCount();
				HistoryChatListContentEx chatex = (HistoryChatListContentEx) GroupListActivity.this.groupAdapter.getItem(index);
				String toId = chatex.getGroupId();
				ChatDataManager.getInstance().removeChatHistory(toId);
			}
			GroupListActivity.this.groupAdapter.notifyDataSetChanged();
		}
		
		/**
		 * System and task_notice messages return their raw content. Other messages get a
		 * "nickname:" prefix when the sender is someone else and known to ChatDataManager, then
		 * text or task_comment content, or a fixed string for the other message kinds. A missing
		 * last chat yields "".
		 */
		public String buildLastMessage(HistoryChatListContentEx chatex) {
			StringBuilder sb = new StringBuilder();
			if (chatex.getLast_chat() != null) {
				if (chatex.getLast_chat().getType().equals("system") || chatex.getLast_chat().getType().equals("task_notice")) {
					return chatex.getLast_chat().getContent();
				}
				if (chatex.getLast_chat().getFrom().equals(currentUser.getId())) {
					sb.append("");
				} else {
					GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(chatex.getLast_chat().getFrom());
					if(user != null) {
						sb.append(user.getNickname()+":");
					}
				}
				GroupChatContent.Params params = chatex.getLast_chat().getParams();
				if (chatex.getSsl_chat() != null) {
					sb.append("");
				} else if (params != null) {
					if ((!params.getMsg_type().equals("")) &
							chatex.getLast_chat().getType().equals("upload_file")) {
						sb.append("");
					} else if (chatex.getLast_chat().getType().equals("share_file")) {
						sb.append("");
					} else if (params.getMsg_type().equals("text") || params.getMsg_type().equals("task_comment")) {
						sb.append(chatex.getLast_chat().getContent());
					} else if (params.getMsg_type().equals("")) {
						if (!params.getFace_type().equals("")) {
							sb.append("");
						} else {
							sb.append("");
						}
					} else if (params.getMsg_type().equals("voice")) {
						sb.append("");
					}
				}
			}
			return sb.toString();
		}

	}
	
	/**
	 * Unlike the title-bar button, this zeroes every entry including ssl ones, and it neither
	 * clears notifications nor updates the parent's badge.
	 */
	public void markAllRead() {
		for (HistoryChatListContentEx entry : chatHistory) {
			entry.setNew_message_count(0);
		}
		ChatDataManager.getInstance().saveChatHistory();
		groupAdapter.notifyDataSetChanged();
		CommonUtils.notifyWorkItemsChanged();
	}

	public void openMenu() {
		// Flags that the parent's dialog fragment is open, so back closes it first.
		backPending = true;
		((SmartCoverTabActivity) getParent()).showDialogFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(searchTitle.getVisibility() == View.VISIBLE) {
				closeSearch();
				handled = true;
			} else {
				if (backPending) {
					backPending = false;
					((SmartCoverTabActivity) getParent()).hideDialogFragment();
					handled = true;
				} else {
					AppExitHelper.exitApp();
					handled = true;
				}
			}
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	
}
