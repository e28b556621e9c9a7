/*
 * Shows one mail folder, or a customer's mail across accounts, as a swipeable list with
 * pull-to-refresh, a load-more footer and an in-place search overlay. Two CursorLoaders read rows
 * from EmailProvider: id 0 fills the main list from localSearch, and id 1 fills the search list
 * from localSearch narrowed by the typed text. Pull-to-refresh and the footer start
 * MessagingController syncs. The controller's listener callbacks post codes to a Handler, which
 * updates the title, footer and the shared syncing and manualSync flags. Swipes on a row delete
 * it, toggle its read state or start a reply.
 */
package com.smart.activity.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.PullToRefreshSwipeListView;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.provider.EmailProvider;
import com.melletix.k9.setup.MessageSender;
import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SqlQueryBuilder;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.adapter.MailListAdapter;
import com.smart.custom.DropDownMenu;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.SwitchMailFolderDialog;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback target for both loaders, whose ids 0 and 1 decide which adapter a cursor
 * goes to, and for the swipe gestures reported by mailAdapter.
 */
public class MailListActivity extends GroupsBaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, MailListAdapter.MailItemSwipeListener {

	public static final String NOTIFY_ACTION = "action.notify.ai.maillist";
	
	private TextView titleText;
	private LinearLayout titleButton;
	private TextView leftText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;

	private RelativeLayout searchButton;
	private RelativeLayout createButton;
	private PullToRefreshSwipeListView mailList;

	private RelativeLayout searchCover;
	private ListView searchList;
	private RelativeLayout searchEmptyHint;
	private EditText searchEdit;
	private LinearLayout searchCancelButton;
	private LinearLayout searchLeftButton;
	private TextView searchCancelText;
	private LinearLayout searchClearButton;

	/**
	 * Set in readIntentExtras; every row-level action maps a row's account uuid back to an Account
	 * through it.
	 */
	private Preferences accountStore;
	/**
	 * Read from the intent. When true, the folder picker in the title is hidden, pull-to-refresh
	 * and the footer are off, new mail is addressed to localSearch's name, and mark-all-read works
	 * on the loaded rows instead of the whole folder.
	 */
	private boolean customerMode = false;
	/**
	 * Stays null unless the search names exactly one account and does not search all accounts.
	 */
	private Account account;
	private LocalSearch localSearch;
	/**
	 * Both strings keep their empty defaults unless readIntentExtras finds a single account and,
	 * for folderName, exactly one folder; accountUuid goes into the provider URI.
	 */
	private String accountUuid = "";
	private String folderName = "";
	private boolean singleAccount;

	/**
	 * Compared with mailAdapter's row count to decide whether the footer offers more. It is set
	 * from ChatDataManager in onUserChanged, replaced when a sync finishes and decremented when an
	 * inbox message is deleted.
	 */
	private int totalMessageCount = 0;

	/**
	 * These three are read by buildSortOrder for the SQL ORDER BY and by buildSortComparator for
	 * the in-memory chain, so both orderings follow the same settings.
	 */
	private Account.SortType sortType = Account.SortType.SORT_DATE;
	private boolean sortAscending = true;
	private boolean dateAscending = false;

	private MailListAdapter mailAdapter = null;
	private MailListAdapter searchAdapter = null;
	private LoadMoreFooter footer;
	private MessagingController messagingController;

	/**
	 * Read from the intent extra; when true, onCreate puts the list into its refreshing state at
	 * start.
	 */
	private boolean refreshOnStart = false;
	/**
	 * True while a sync started here is running, so a second pull or footer click is ignored until
	 * the handler clears it.
	 */
	private boolean syncing = false;
	/**
	 * Marks a load-more request from the footer, so that on finish the handler leaves the
	 * pull-to-refresh indicator alone.
	 */
	private boolean manualSync = false;

	/**
	 * The trimmed text from searchEdit, read by buildSearchCondition when loader 1 is created.
	 */
	private String searchText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_list);
		// Runs before readIntentExtras, so singleAccount still has its initial false here and the
		// global K9 sort settings are the ones read.
		loadSortSettings();
		initViews();
		// Must follow initViews, because it writes to leftText, mailAdapter and searchAdapter. It
		// may call finish() and return early before account and folderName are set; then no
		// loader starts, as it would read the missing localSearch.
		readIntentExtras();
		if (localSearch == null)
			return;

		// Loader 0 drives the main list; its cursor arrives in onLoadFinished and is routed by
		// swapCursor.
		getLoaderManager().initLoader(0, null, this);
		
		NotificationHelper.getInstance().cancelMailNotification();

		if (refreshOnStart)
			mailList.startRefreshing();

		// Outside customer mode the refresh mode is only set when a folder is picked; customer
		// mode turns pull-to-refresh and the footer off at once.
		if (customerMode)
			updateRefreshMode();
		
		ChatDataManager.getInstance().saveWorkRecordData(0);
	}

	@Override
	public void onUserChanged(boolean anybody) {
		// With no result from accountStore.getDefaultAccount() the activity closes, as readIntentExtras also does.
		if (accountStore.getDefaultAccount() == null)
			finish();
		else {
			messagingController
					.addListener(messagingListener);
			// Seeds the total from ChatDataManager so the footer can decide before any sync
			// reports a count.
			totalMessageCount = ChatDataManager.getInstance().getTotalCount();
			updateTitle();
		}
	}

	/**
	 * Looks up every view and wires its listeners. The main list and the search overlay share the
	 * screen, and the search button and cancel button switch between them.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleButton = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
		titleButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showFolderPicker();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("返回");
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						restoreConnection();
					}
				});

		searchButton = (RelativeLayout) findViewById(R.id.mail_list_search_btn);
		searchButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Clearing the text fires afterTextChanged with an empty string, so loader
						// 1 starts or restarts as soon as the overlay opens.
						searchCover.setVisibility(View.VISIBLE);
						mailList.setVisibility(View.GONE);
						searchEdit.setText("");
						searchEdit.requestFocus();
						searchEmptyHint.setVisibility(View.INVISIBLE);
						CommonUtils.showKeyboardDelayed(MailListActivity.this, searchEdit);
					}
				});

		createButton = (RelativeLayout) findViewById(R.id.mail_list_bottom_create);
		createButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In customer mode the compose screen is pre-filled with localSearch's
						// name as the only recipient.
						if (customerMode) {
							ArrayList<String> toContacts = new ArrayList<String>();
							toContacts.add(localSearch.getName());
							ActivityNavigator.startMailCompose(
									MailListActivity.this, toContacts, "", "");
						} else
							ActivityNavigator.startMailCompose(MailListActivity.this);
					}
				});

		mailList = (PullToRefreshSwipeListView) findViewById(R.id.mail_list);

		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);

		searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchCancelButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Restarts loader 0 so the main list is re-queried before it becomes
						// visible again.
						reloadMessages();
						searchCover.setVisibility(View.GONE);
						searchEmptyHint.setVisibility(View.GONE);
						mailList.setVisibility(View.VISIBLE);
						CommonUtils.hideKeyboard(MailListActivity.this, searchEdit);
					}
				});

		searchCancelText = (TextView) findViewById(R.id.search_titlebar_right_text);
		searchCancelText.setText("取消");

		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchEdit.setText("");
					}
				});

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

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
				// Each edit, including one that empties the field, trims the text and re-runs the
				// search loader.
				String text = s.toString().trim();
				setLabel(text);
			}
		});

		searchEmptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);

		// A footer click asks the controller for more messages in the current folder. Both flags
		// go up, and the handler lowers them when the finish or failure code arrives.
		footer = new LoadMoreFooter(this, mailList,
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!syncing) {
							syncing = true;
							manualSync = true;
							footer.showLoading();
							messagingController.loadMoreMessages(account, folderName,
									messagingListener);
						}
					}
				});
		footer.hideFooter();

		// Starts with no cursor; swapCursor fills it when loader 0 delivers.
		mailAdapter = new MailListAdapter(this, mailList, null, 0);
		mailAdapter.setListener(this);
		mailList.setAdapter(mailAdapter);
		mailList.setSwipeListViewListener(mailAdapter);
		// A pull starts a mailbox sync unless one is already running. The footer stays hidden
		// until the handler recomputes it after the sync ends.
		mailList.setOnRefreshListener(new PullToRefreshSwipeListView.RefreshListener() {

			@Override
			public void onRefresh() {
				if (!syncing) {
					syncing = true;
					footer.hideFooter();
					MessagingController.getInstance(MailListActivity.this)
							.synchronizeMailbox(account, folderName, messagingListener);
				}
			}
		});

		searchList = (ListView) this.findViewById(R.id.search_list);
		// The search list gets its own adapter and item-click handling, but no swipe listener.
		searchAdapter = new MailListAdapter(MailListActivity.this, searchList, null, 0);
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(searchAdapter);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapCursor(loader, data);
	}

	/**
	 * In customer mode the title button is hidden. Otherwise the folder is opened and counted: the
	 * inbox shows its unread count and other folders their total. For example, 3 unread in the
	 * inbox gives 收件箱(3). A count of 0, or a MessagingException, drops the brackets. A folder that
	 * is not the inbox, drafts or sent leaves the title unchanged.
	 */
	private void updateTitle() {
		if (customerMode) {
			titleButton.setVisibility(View.GONE);
		} else {
			int count = 0;
			try {
				LocalFolder folder = account.getLocalStore().getFolder(
						folderName);
				folder.open(1);
				if (folderName.equals(account.getInboxFolderName()))
					count = folder.getUnreadMessageCount();
				else
					count = folder.getMessageCount();
			} catch (MessagingException e) {
				e.printStackTrace();
				count = 0;
			}
			String unreadCount = "";
			if (count > 0)
				unreadCount = "(" + count + ")";
			if (folderName.equals(account.getInboxFolderName()))
				titleText.setText("收件箱" + unreadCount);
			else if (folderName.equals(account.getDraftsFolderName()))
				titleText.setText("草稿箱" + unreadCount);
			else if (folderName.equals(account.getSentFolderName()))
				titleText.setText("已发送" + unreadCount);
		}
	}

	/**
	 * Only the inbox allows pull-to-refresh outside customer mode. Any refresh indicator is
	 * stopped first, and a folder that matches none of the three cases keeps its current mode. The
	 * footer is recomputed afterwards.
	 */
	private void updateRefreshMode() {
		if (customerMode) {
			mailList.finishRefreshing();
			mailList.setPullToRefresh(false);
		} else {
			if (folderName.equals(account.getInboxFolderName())) {
				mailList.finishRefreshing();
				mailList.setPullToRefresh(true);
			} else if (folderName.equals(account.getDraftsFolderName())) {
				mailList.finishRefreshing();
				mailList.setPullToRefresh(false);
			} else if (folderName.equals(account.getSentFolderName())) {
				mailList.finishRefreshing();
				mailList.setPullToRefresh(false);
			}
		}
		updateLoadMoreFooter();
	}

	/**
	 * The footer shows only for the inbox outside customer mode when more messages exist than are
	 * loaded. For example, a total of 120 with 50 rows shows click-to-load, 50 of 50 hides it, and
	 * a total of 0 or an empty list hides it.
	 */
	private void updateLoadMoreFooter() {
		if (customerMode) {
			footer.hideFooter();
		} else {
			if (folderName.equals(account.getInboxFolderName())) {
				if (totalMessageCount == 0 || mailAdapter.getCount() == 0) {
					footer.hideFooter();
				} else if (totalMessageCount > mailAdapter.getCount()) {
					footer.showClickToLoad();
				} else {
					footer.hideFooter();
				}
			} else if (folderName.equals(account.getDraftsFolderName())) {
				footer.hideFooter();
			} else if (folderName.equals(account.getSentFolderName())) {
				footer.hideFooter();
			}
		}
	}

	/**
	 * The first search uses initLoader. Later edits need restartLoader, even before the first
	 * load has delivered, because initLoader would return the existing loader and keep the old
	 * searchText.
	 */
	private void setLabel(String searchString) {
		searchText = searchString;
		if (getLoaderManager().getLoader(1) == null)
			getLoaderManager().initLoader(1, null, this);
		else
			getLoaderManager().restartLoader(1, null, this);
	}

	private void reloadMessages() {
		// Same init/restart rule as setLabel, keyed on whether the list's loader already exists.
		if (getLoaderManager().getLoader(0) == null)
			getLoaderManager().initLoader(0, null, this);
		else
			getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Takes the sort type and directions from the single account when there is one, else from the
	 * global K9 settings.
	 */
	private void loadSortSettings() {
		if (singleAccount) {
			sortType = account.getSortType();
			sortAscending = account.isSortAscending(sortType);
			dateAscending = account.isSortAscending(Account.SortType.SORT_DATE);
		} else {
			sortType = K9.getSortType();
			sortAscending = K9.isSortAscending(sortType);
			dateAscending = K9.isSortAscending(Account.SortType.SORT_DATE);
		}
	}

	/**
	 * Resolves which messages to show. Without a search extra, it builds one for the default
	 * account's inbox, or finishes when there is no default account.
	 */
	private void readIntentExtras() {
		accountStore = Preferences.getPreferences(this);
		messagingController = MessagingController.getInstance(this);

		localSearch = getIntent().getParcelableExtra(
				"INTENT_MAIL_SEARCH_CONTENT_KEY");

		if (localSearch == null) {
			if (accountStore == null || accountStore.getDefaultAccount() == null) {
				finish();
				return;
			} else {
				Account defaultAccount = accountStore.getDefaultAccount();
				localSearch = new LocalSearch(defaultAccount.getDescription());
				localSearch.addAllowedFolder(defaultAccount.getInboxFolderName());
				localSearch.addAccountUuid(defaultAccount.getUuid());
			}
		}

		String leftBtnText = getIntent().getStringExtra(
				"INTENT_MAIL_USER_CUSTOMER_NAME_KEY");
		// A non-empty customer name from the intent replaces the default back-button text.
		if (leftBtnText != null && !leftBtnText.equals(""))
			leftText.setText(leftBtnText);

		customerMode = getIntent().getBooleanExtra(
				"INTENT_MAIL_USER_CUSTOMER_KEY", false);
		// Both adapters share the customer-mode selection behaviour.
		mailAdapter.setSelectMode(customerMode);
		searchAdapter.setSelectMode(customerMode);

		String[] accountUuids = localSearch.getAccountUuids();
		singleAccount = false;
		// A single account is assumed only for exactly one uuid and a false localSearch.searchAllAccounts();
		// otherwise account stays null.
		if (accountUuids.length == 1 && !localSearch.searchAllAccounts()) {
			singleAccount = true;
			account = accountStore.getAccount(accountUuids[0]);
			accountUuid = accountUuids[0];
		}

		if (singleAccount && localSearch.getFolderNames().size() == 1)
			folderName = localSearch.getFolderNames().get(0);

		refreshOnStart = getIntent().getBooleanExtra(
				"INTENT_MAIL_REFRESH_KEY", false);
	}

	/**
	 * Opens the menu under the right title button. Mark-all-read is offered only in customer mode
	 * or in the inbox. The chosen item is matched by its text, so each label in the list and its
	 * test in the listener must stay identical.
	 */
	public void restoreConnection() {

		ArrayList<String> menuItems = new ArrayList<String>();
		if (customerMode || folderName.equals(account.getInboxFolderName()))
			menuItems.add("标记全部为已读");
		menuItems.add("设置");

		DropDownMenu funcMenu = new DropDownMenu(this, menuItems,
				new DropDownMenu.OnItemSelectedListener() {

					@Override
					public void onItemSelected(Object item) {

						String selectedItem = (String) item;
						if (selectedItem.equals("标记全部为已读"))
							markAllAsRead();
						else if (selectedItem.equals("设置"))
							ActivityNavigator.startMailSetting(MailListActivity.this);
					}
				});

		funcMenu.show(rightButton);
	}

	/**
	 * Builds the ORDER BY clause: the chosen column and direction, then date as a tiebreaker
	 * unless date or arrival is already primary, then id descending. For example, SORT_SUBJECT
	 * ascending with date descending gives subject COLLATE NOCASE ASC, date DESC, id DESC, and
	 * SORT_DATE descending gives date DESC, id DESC.
	 */
	private String buildSortOrder() {
		String sortColumn = "date";
		switch (sortType) {
		case SORT_ARRIVAL:
			sortColumn = "internal_date";
			break;
		case SORT_ATTACHMENT:
			// The expression is 0 for messages with attachments and 1 otherwise, so ASC puts
			// messages with attachments first; the flagged case below works the same way.
			sortColumn = "(attachment_count < 1)";
			break;
		case SORT_FLAGGED:
			sortColumn = "(flagged != 1)";
			break;
		case SORT_SENDER:
			sortColumn = "sender_list";
			break;
		case SORT_SUBJECT:
			sortColumn = "subject COLLATE NOCASE";
			break;
		case SORT_UNREAD:
			sortColumn = "read";
			break;
		case SORT_DATE:
		default:
			sortColumn = "date";
		}

		String sortOrder = sortColumn + (sortAscending ? " ASC" : " DESC");

		if (sortType == Account.SortType.SORT_DATE
				|| sortType == Account.SortType.SORT_ARRIVAL) {
			sortOrder += ", ";
		} else {
			sortOrder += ", date" + (dateAscending ? " ASC" : " DESC") + ", ";
		}

		return sortOrder + "id DESC";
	}

	/**
	 * Projection for both loaders. Rows are read back by fixed MailListAdapter column indexes
	 * rather than by name, so this order and those indexes must stay in step.
	 */
	private static final String[] MESSAGE_COLUMNS = new String[] { "id", "uid",
			"internal_date", "subject", "date", "sender_list", "to_list",
			"cc_list", "read", "flagged", "answered", "forwarded",
			"attachment_count", "folder_id", "preview", "root",
			"account_uuid", "name" };

	/**
	 * An immutable map from sort type to an in-memory comparator for the five types put below;
	 * buildSortComparator chains entries from it.
	 */
	private static final Map<Account.SortType, Comparator<Cursor>> SORT_COMPARATORS;
	static {
		// fill the mapping at class creation time
		Map<Account.SortType, Comparator<Cursor>> map = new EnumMap<Account.SortType, Comparator<Cursor>>(
				Account.SortType.class);
		map.put(Account.SortType.SORT_ATTACHMENT, new AttachmentComparator());
		map.put(Account.SortType.SORT_DATE, new DateComparator());
		map.put(Account.SortType.SORT_ARRIVAL, new ArrivalComparator());
		map.put(Account.SortType.SORT_FLAGGED, new FlaggedComparator());
		map.put(Account.SortType.SORT_UNREAD, new UnreadComparator());

		// make it immutable to prevent accidental alteration
		SORT_COMPARATORS = Collections.unmodifiableMap(map);
	}

	/**
	 * Maps a row to 0 when it has attachments and to 1 otherwise, then subtracts. For example, 2
	 * attachments against 0 gives 0 - 1 = -1, so the row with attachments sorts first.
	 */
	public static class AttachmentComparator implements Comparator<Cursor> {
		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareAttachment(cursor1, cursor2);
		}

		public int compareAttachment(Cursor cursor1, Cursor cursor2) {
			return (cursor1.getInt(MailListAdapter.ATTACHMENT_COUNT_COLUMN) > 0 ? 0 : 1)
					- (cursor2.getInt(MailListAdapter.ATTACHMENT_COUNT_COLUMN) > 0 ? 0 : 1);
		}
	}

	/**
	 * Compares the date column three ways instead of subtracting, which could overflow on two long
	 * values.
	 */
	public static class DateComparator implements Comparator<Cursor> {
		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareDate(cursor1, cursor2);
		}

		public int compareDate(Cursor cursor1, Cursor cursor2) {
			return cursor1.getLong(MailListAdapter.DATE_COLUMN) < cursor2.getLong(MailListAdapter.DATE_COLUMN) ? -1 : cursor1
					.getLong(MailListAdapter.DATE_COLUMN) == cursor2.getLong(MailListAdapter.DATE_COLUMN) ? 0 : 1;
		}
	}

	/**
	 * Same three-way comparison as DateComparator, on the internal date column.
	 */
	public static class ArrivalComparator implements Comparator<Cursor> {
		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareArrival(cursor1, cursor2);
		}

		public int compareArrival(Cursor cursor1, Cursor cursor2) {
			return cursor1.getLong(MailListAdapter.INTERNAL_DATE_COLUMN) == cursor2.getLong(MailListAdapter.INTERNAL_DATE_COLUMN) ? 0 : cursor1
					.getLong(MailListAdapter.INTERNAL_DATE_COLUMN) < cursor2.getLong(MailListAdapter.INTERNAL_DATE_COLUMN) ? -1 : 1;
		}
	}

	/**
	 * Subtracts the read values; with 0 for unread and 1 for read, unread rows sort first in
	 * ascending order.
	 */
	public static class UnreadComparator implements Comparator<Cursor> {
		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareUnread(cursor1, cursor2);
		}

		public int compareUnread(Cursor cursor1, Cursor cursor2) {
			return cursor1.getInt(MailListAdapter.READ_COLUMN) - cursor2.getInt(MailListAdapter.READ_COLUMN);
		}
	}

	/**
	 * Maps flagged (1) to 0 and every other value to 1, so flagged rows sort first in ascending
	 * order.
	 */
	public static class FlaggedComparator implements Comparator<Cursor> {
		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareFlagged(cursor1, cursor2);
		}

		public int compareFlagged(Cursor cursor1, Cursor cursor2) {
			return (cursor1.getInt(MailListAdapter.FLAGGED_COLUMN) == 1 ? 0 : 1)
					- (cursor2.getInt(MailListAdapter.FLAGGED_COLUMN) == 1 ? 0 : 1);
		}
	}

	/**
	 * Reverses any comparator by swapping its arguments, which buildSortComparator uses for
	 * descending order.
	 */
	public static class ReversedComparator<T> implements Comparator<T> {
		private Comparator<T> mChainedComparator;

		public ReversedComparator(Comparator<T> chainedComparator) {
			mChainedComparator = chainedComparator;
		}

		public int compare(T object1, T object2) {
			return mChainedComparator.compare(object2, object1);
		}
	}

	/**
	 * Orders rows by id, larger first. The column index is looked up once, on the first
	 * comparison, and cached, so every cursor it later sees must have the same column layout.
	 */
	public static class IdComparator implements Comparator<Cursor> {
		private int mLastIdColumn = -1;

		public int compare(Cursor cursor1, Cursor cursor2) {
			return compareId(cursor1, cursor2);
		}

		public int compareId(Cursor cursor1, Cursor cursor2) {
			if (mLastIdColumn == -1) {
				mLastIdColumn = cursor1.getColumnIndex("_id");
			}
			return cursor1.getLong(mLastIdColumn) > cursor2
					.getLong(mLastIdColumn) ? -1 : 1;
		}
	}

	/**
	 * Tries each comparator in order and returns the first non-zero result; an empty list or all
	 * ties gives 0.
	 */
	public static class CompositeComparator<T> implements Comparator<T> {
		private List<Comparator<T>> comparators;

		public CompositeComparator(List<Comparator<T>> comparators) {
			this.comparators = comparators;
		}

		public int compare(T object1, T object2) {
			int result = 0;
			for (Comparator<T> comparator : comparators) {
				result = comparator.compare(object1, object2);
				if (result != 0) {
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Mirrors buildSortOrder in memory. For example, SORT_FLAGGED descending with date ascending
	 * builds [Reversed(Flagged), Date, Id]. The capacity of 3 is the longest chain built here.
	 */
	protected Comparator<Cursor> buildSortComparator() {
		List<Comparator<Cursor>> chain = new ArrayList<Comparator<Cursor>>(3);

		Comparator<Cursor> comparator = SORT_COMPARATORS.get(sortType);
		if (sortAscending) {
			chain.add(comparator);
		} else {
			chain.add(new ReversedComparator<Cursor>(comparator));
		}
		if (sortType != Account.SortType.SORT_DATE
				&& sortType != Account.SortType.SORT_ARRIVAL) {
			comparator = SORT_COMPARATORS.get(Account.SortType.SORT_DATE);
			if (dateAscending) {
				chain.add(comparator);
			} else {
				chain.add(new ReversedComparator<Cursor>(comparator));
			}
		}
		chain.add(new IdComparator());
		return new CompositeComparator<Cursor>(chain);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		System.out.println("onCreateLoader");
		if (id == 1) {
			try {
				LocalSearch newSearch = localSearch.clone();
				newSearch.and(buildSearchCondition());
				Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI,
						"account/" + accountUuid + "/messages");
				String[] projection = MESSAGE_COLUMNS;
				StringBuilder query = new StringBuilder();
				List<String> queryArgs = new ArrayList<String>();
				ConditionsTreeNode conditions = newSearch.getConditions();
				SqlQueryBuilder.buildWhereClause(account, conditions, query,
						queryArgs);
				String selection = query.toString();
				String[] selectionArgs = queryArgs.toArray(new String[] {});
				String sortOrder = buildSortOrder();
				return new CursorLoader(this, uri, projection, selection,
						selectionArgs, sortOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 0) {
			Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/"
					+ accountUuid + "/messages");
			String[] projection = MESSAGE_COLUMNS;
			StringBuilder query = new StringBuilder();
			List<String> queryArgs = new ArrayList<String>();
			ConditionsTreeNode conditions = localSearch.getConditions();
			SqlQueryBuilder.buildWhereClause(account, conditions, query, queryArgs);
			String selection = query.toString();
			String[] selectionArgs = queryArgs.toArray(new String[] {});
			String sortOrder = buildSortOrder();
			return new CursorLoader(this, uri, projection, selection,
					selectionArgs, sortOrder);
		}
		return null;
	}

	/**
	 * Builds an OR of conditions: subject or preview contains the text, CC, sender or TO contains
	 * it, and CC, sender or TO contains any email ChatDataManager finds for the keyword. For
	 * example, two found emails give 2 + 3 + 6 = 11 conditions.
	 */
	private ConditionsTreeNode buildSearchCondition() {
		ConditionsTreeNode conditions = null;
		SearchCondition condition1 = new SearchCondition(
				SearchField.SUBJECT, Attribute.CONTAINS, searchText);
		SearchCondition condition2 = new SearchCondition(
				SearchField.PREVIEW, Attribute.CONTAINS, searchText);
		conditions = new ConditionsTreeNode(condition1).or(condition2);
		
		ArrayList<String> emails = ChatDataManager.getInstance().findEmailsByKeyword(searchText);
		ArrayList<SearchField> addressFields = new ArrayList<SearchField>();
		addressFields.add(SearchField.CC);
		addressFields.add(SearchField.SENDER);
		addressFields.add(SearchField.TO);
		for (SearchField addressField : addressFields) {
			SearchCondition condition = new SearchCondition(
					addressField, Attribute.CONTAINS, searchText);
			conditions = conditions.or(condition);
		}
		for(String email : emails) {
			for (SearchField addressField : addressFields) {
				SearchCondition condition = new SearchCondition(
						addressField, Attribute.CONTAINS, email);
				conditions = conditions.or(condition);
			}
		}
		return conditions;
	}

	/**
	 * Ignores a null cursor. Otherwise it hands the cursor to the adapter matching the loader id
	 * and recomputes the footer from the new row count.
	 */
	public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
		System.out.println("onLoadFinished");
		if (cursor != null) {
			if (loader.getId() == 1) {
				searchAdapter.swapCursor(cursor);
				// Jumps back to the first result so each new query is shown from the top.
				searchList.setSelection(0);
			} else if (loader.getId() == 0) {
				mailAdapter.swapCursor(cursor);
			}
			updateLoadMoreFooter();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		System.out.println("onLoaderReset");
		if (loader.getId() == 1)
			searchAdapter.swapCursor(null);
		else if (loader.getId() == 0)
			mailAdapter.swapCursor(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the messagingController.addListener(messagingListener) call in onUserChanged.
		messagingController
				.removeListener(messagingListener);
	}

	@Override
	public void onSwipeLeft(Cursor cursor) {
		confirmDelete(cursor);
	}

	@Override
	public void onSwipeFarRight(Cursor cursor, boolean isUnread) {
		// The adapter passes the row's current unread state, so a far-right swipe marks an unread
		// row read and a read row unread.
		setFlag(cursor, Flag.SEEN, isUnread);
	}

	@Override
	public void onSwipeRight(Cursor cursor) {
		sendReply(cursor);
	}

	/**
	 * Looks up the account from the row's own uuid, since rows from a search across accounts need
	 * not belong to the account field.
	 */
	private void setFlag(Cursor cursor, final Flag flag, boolean newState) {
		if (cursor != null) {
			String accountUuid = cursor.getString(MailListAdapter.ACCOUNT_UUID_COLUMN);
			Account account = accountStore
					.getAccount(accountUuid);
			long id = cursor.getLong(MailListAdapter.ID_COLUMN);
			messagingController.setFlag(account,
					Collections.singletonList(id), flag, newState);
		}
	}

	/**
	 * Outside customer mode the controller marks the whole folder. In customer mode only the rows
	 * the adapter currently holds are scanned: unread ids are grouped by their row's account, and
	 * one setFlag call is made per account.
	 */
	private void markAllAsRead() {
		if (!customerMode) {
			messagingController.markAllMessagesRead(account, folderName);
		} else {
			Map<Account, List<Long>> unreadMap = new HashMap<Account, List<Long>>();
			Map<Account, List<Long>> readMap = new HashMap<Account, List<Long>>();
			Set<Account> accounts = new HashSet<Account>();
			int count = mailAdapter.getCount();
			for (int i = 0; i < count; i++) {
				Cursor cursor = (Cursor) mailAdapter.getItem(i);
				boolean isRead = cursor.getInt(MailListAdapter.READ_COLUMN) == 1;
				if (!isRead) {
					String accountUuid = cursor.getString(MailListAdapter.ACCOUNT_UUID_COLUMN);
					Account account = accountStore.getAccount(accountUuid);
					accounts.add(account);
					List<Long> unread = unreadMap.get(account);
					if (unread == null) {
						unread = new ArrayList<Long>();
						unreadMap.put(account, unread);
					}
					unread.add(cursor.getLong(MailListAdapter.ID_COLUMN));
				}
			}

			for (Account account : accounts) {
				List<Long> unread = unreadMap.get(account);
				List<Long> read = readMap.get(account);
				if (unread != null && !unread.isEmpty())
					messagingController.setFlag(account, unread,
							Flag.SEEN, true);
				if (read != null && !read.isEmpty())
					messagingController.setFlag(account, read,
							Flag.SEEN, true);
			}
		}
	}

	/**
	 * The positive button deletes the row whose cursor was passed in; the negative button does
	 * nothing beyond closing the dialog.
	 */
	private void confirmDelete(final Cursor cursor) {
		AlertDialog.Builder alert = DialogUtils2
				.createTitledDialog(this, "是否确认删除邮件?");
		alert.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						deleteMessage(cursor);
					}
				});
		alert.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				});
		alert.create().show();
	}

	/**
	 * Non-null while the authentication-failure dialog is on screen, so repeated failures show one
	 * dialog. Its dismiss listener sets it back to null.
	 */
	AlertDialog authFailedDialog = null;

	private void showAuthFailedDialog() {
		if (authFailedDialog == null) {
			AlertDialog.Builder alert_logout = DialogUtils2
					.createTitledDialog(this, "Orbit提示");
			alert_logout
					.setMessage("您的邮箱验证失败，请重新设置")
					.setPositiveButton("设置",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ActivityNavigator.startMailAdvancedSetup(MailListActivity.this, "", "", "", false);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			authFailedDialog = alert_logout
					.show();
			authFailedDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							authFailedDialog = null;
						}
					});
		}
	}

	/**
	 * Picking a different folder replaces localSearch with one for the same account uuid and that
	 * folder, then restarts loader 0 and refreshes the title and refresh mode. Picking the current
	 * folder changes nothing.
	 */
	private void showFolderPicker() {
		SwitchMailFolderDialog daiog = new SwitchMailFolderDialog(this,
				new SwitchMailFolderDialog.OnFolderSelectedListener() {

					@Override
					public void onFolderSelected(String folder) {
						if (!folderName.equals(folder)) {
							folderName = folder;
							localSearch = new LocalSearch(folderName);
							localSearch.addAccountUuid(accountUuid);
							localSearch.addAllowedFolder(folder);
							reloadMessages();
							updateTitle();
							updateRefreshMode();
						}
					}
				});
		daiog.show();
	}

	/**
	 * Finds the row's folder and message by uid and asks the controller to delete it. An inbox
	 * deletion lowers both the local and shared totals, so the footer's total-versus-rows check
	 * stays consistent. A MessagingException is logged and nothing is deleted.
	 */
	private void deleteMessage(Cursor cursor) {
		String sourceUid = cursor.getString(MailListAdapter.UID_COLUMN);
		long sourceFolderId = cursor.getLong(MailListAdapter.FOLDER_ID_COLUMN);
		// The account comes from the row, as in setFlag: a search across accounts has none of its own.
		Account account = accountStore.getAccount(cursor.getString(MailListAdapter.ACCOUNT_UUID_COLUMN));
		LocalFolder folder = findFolder(account, sourceFolderId);
		try {
			String folderName = folder.getName();
			if (folderName.equals(account.getInboxFolderName())) {
				totalMessageCount--;
				ChatDataManager.getInstance().decrementTotalCount();
			}
			LocalMessage message = folder.getMessage(sourceUid);
			messagingController.deleteMessages(
					Collections.singletonList(message), messagingListener);
		} catch (MessagingException me) {
			Log.e("k9",
					"Something went wrong while fetching a message", me);
		}
	}

	/**
	 * Replies to the row's sender list, copies the original TO list as CC and the original CC list
	 * as BCC, and passes the subject and preview text to MessageSender.
	 */
	private void sendReply(Cursor cursor) {
		String to = cursor.getString(MailListAdapter.SENDER_LIST_COLUMN);
		String cc = cursor.getString(MailListAdapter.TO_LIST_COLUMN);
		String bcc = cursor.getString(MailListAdapter.CC_LIST_COLUMN);
		Address[] toAddrs = Address.unpack(to);
		Address[] ccAddrs = Address.unpack(cc);
		Address[] bccAddrs = Address.unpack(bcc);
		String preview = cursor.getString(MailListAdapter.PREVIEW_COLUMN);
		String subject = cursor.getString(MailListAdapter.SUBJECT_COLUMN);
		MessageSender mailSender = new MessageSender(this, toAddrs, ccAddrs,
				bccAddrs, subject, preview);
		mailSender.send();
	}

	/**
	 * Opens the folder with the given id in the account's local store and returns it, or logs and
	 * returns null on any exception.
	 */
	private LocalFolder findFolder(Account account, long folderId) {
		LocalFolder folder = null;
		try {
			folder = account.getLocalStore().getFolderById(
					folderId);
			folder.open(1);
		} catch (Exception e) {
			Log.e("k9", "getFolderNameById() failed.", e);
			folder = null;
		}

		return folder;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the search overlay is visible, Back behaves like the cancel button instead of
		// leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchCover.getVisibility() == View.VISIBLE) {
				searchCancelButton.performClick();
				return true;
			} else
				return super.onKeyDown(keyCode, event);
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from a started activity puts the list into its refreshing state. Result
		// code 61 is passed back to this activity's caller, this screen closes, and the mail
		// provider chooser opens.
		if (resultCode == Activity.RESULT_OK) {
			// refresh the mail list
			mailList.startRefreshing();
		} else if (resultCode == 61) {
			setResult(61);
			finish();
			ActivityNavigator.startMailChooseProvider(this);
		}
	}

	/**
	 * Controller callbacks change no views directly. They only update counters and post codes to
	 * handler, which runs them on the thread that created the activity.
	 */
	private MessagingListener messagingListener = new MessagingListener() {
		@Override
		public void synchronizeMailboxStarted(Account account, String folder) {
			super.synchronizeMailboxStarted(account, folder);
			syncing = true;
			System.out.println("synchronizeMailboxStarted mLastTotalCount"
					);
		}

		@Override
		public void synchronizeMailboxFinished(Account account, String folder,
				int totalMessagesInMailbox, int numNewMessages) {
			super.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox,
					numNewMessages);
			// Takes the mailbox total from every finished sync reported to this listener, before
			// deciding whether to post.
			totalMessageCount = totalMessagesInMailbox;
			// Finish and failure are posted only while a sync started here is in progress, so the
			// handler does not clear flags or indicators for syncs it did not start.
			if (syncing || manualSync)
				handler.sendEmptyMessage(0);
			System.out.println("synchronizeMailboxFinished totalMessagesInMailbox"
					+ totalMessagesInMailbox);
		}

		@Override
		public void synchronizeMailboxFailed(Account account, String folder,
				String message) {
			super.synchronizeMailboxFailed(account, folder, message);
			if (syncing || manualSync)
				handler.sendEmptyMessage(-1);
			System.out.println("synchronizeMailboxFailed ");
		}

		@Override
		public void controllerCommandCompleted(boolean b) {
			super.controllerCommandCompleted(b);
			System.out.println("controllerCommandCompleted ");
			// Posted on every completed command, such as a delete or flag change, so the list is
			// redrawn.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void authenticationFailed() {
			super.authenticationFailed();
			handler.sendEmptyMessage(2);
		}
	};

	/**
	 * The message codes posted by messagingListener and switched on in handler.
	 */
	private static final int MSG_SYNC_FAILED = -1;
	private static final int MSG_SYNC_FINISHED = 0;
	private static final int MSG_COMMAND_DONE = 1;
	private static final int MSG_SYNC_STARTED = 2;

	/**
	 * Every code except 2 refreshes the title and footer first. A failure stops the refresh
	 * indicator and clears both flags. A completed command only redraws the rows. A finished sync
	 * stops the indicator only for a pull-to-refresh (syncing without manualSync), then redraws
	 * and clears both flags, so the next pull or footer click can start.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("handleMessage " + msg.what);
			// Code 2, sent from authenticationFailed(), opens the authentication-failure dialog and touches nothing
			// else.
			if (msg.what == MSG_SYNC_STARTED) {
				showAuthFailedDialog();
			} else {
				updateTitle();
				updateLoadMoreFooter();
				if (msg.what == MSG_SYNC_FAILED) {
					mailList.finishRefreshing();
					syncing = false;
					manualSync = false;
				} else if (msg.what == MSG_COMMAND_DONE) {
					mailAdapter.notifyDataSetChanged();
				} else {
					if (syncing && !manualSync)
						mailList.finishRefreshing();
					mailAdapter.notifyDataSetChanged();
					syncing = false;
					manualSync = false;
				}
			}
		}
	};

}
