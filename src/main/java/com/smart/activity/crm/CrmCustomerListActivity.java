/*
 * Shows the CRM customer and company list with a tag column on the left, an all/mine owner switch,
 * a search box and an A–Z side bar, and offers menus to create records or export customers to the
 * phone's contacts. A full load (loadData(false)) rebuilds the tag column from cached config and
 * runs LoadCustomersTask, which copies and sorts the data off the UI thread, works out first
 * letters and per-company owner names, then hands the lists to the UI thread. From there
 * applyFilter or filterBySearch fills displayItems, the single list that CustomerListAdapter draws
 * and scrollToLetter searches. currentTag and ownerFilter are the shared state every filter reads,
 * so change them before calling loadData(true) or filterBySearch.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cardscan.recognition.CardRecognizer.CardField;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CardScanHelper;
import com.smart.base.CommonUtils;
import com.smart.base.ContactsHelper;
import com.smart.base.CrmDisableOverlay;
import com.smart.base.DialogUtils2;
import com.smart.base.PinyinUtil;
import com.smart.base.Router;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.custom.AzSideBar;
import com.smart.custom.CircleAvatar;
import com.smart.custom.EmptyListHintView;
import com.smart.custom.LoadingView;
import com.smart.request.ConfigLoadTask;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CrmCustomerListActivity extends GroupsBaseActivity {

	/**
	 * Values for topTab; setTopTab switches only between TAB_LIST and TAB_SEARCH.
	 */
	private static final int TAB_ALL = 0;
	private static final int TAB_MINE = 1;
	private static final int TAB_LIST = 2;
	private static final int TAB_SEARCH = 3;

	/**
	 * Tag labels; the code compares them by string equality with currentTag, with tagList entries
	 * and with customer status strings, so each must stay distinct from every config-loaded status
	 * name.
	 */
	public static final String TAG_SEARCH = "搜索";
	public static final String TAG_ALL = "全部";
	public static final String TAG_BY_COMPANY = "按公司";

	public static final String TAG_RECENT_CONTACT = "最近联系";
	public static final String TAG_RECENT_BIRTHDAY = "最近生日";
	public static final String TAG_RECENT_PROGRESS = "最近推进";
	public static final String TAG_NO_OWNER = "无负责人";
	public static final String TAG_CUSTOMER_STATUS = "客户状态";

	/**
	 * Static, so the five-minute refresh window in refreshDataIfStale is shared by every instance
	 * of this activity in the process.
	 */
	private static Long lastRefreshTime = 0l;

	private ListView tagListView;
	private ListView customerListView;
	private LinearLayout tagTypeBtnRoot;

	private Button allTagBtn;
	private Button mineTagBtn;
	private RelativeLayout searchRoot;
	private EditText searchEdit;
	private LinearLayout searchClearBtn;
	private LinearLayout exportBtn;
	private AzSideBar sideBar;
	private RelativeLayout headRoot;
	private TextView sideBarSelectText;

	private EmptyListHintView emptyHint;

	/**
	 * Labels shown in the tag column: the fixed tags followed by the config-loaded names, rebuilt
	 * on each full load.
	 */
	private final ArrayList<String> tagList = new ArrayList<String>();
	/**
	 * Starts equal to TAG_ALL; onCreate replaces it with the intent's tag when one is given.
	 */
	private String currentTag = "全部";
	/**
	 * 0 shows every record, 1 keeps only customers the current user manages (or, by company,
	 * companies with such a customer).
	 */
	private int ownerFilter = 0;
	private LoadingView loadingView;
	private int topTab = TAB_LIST;

	/**
	 * Names loaded from config in loadData; isGroupTag uses them to decide whether the side bar is
	 * shown.
	 */
	private ArrayList<String> groupTags = new ArrayList<>();
	private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();
	/**
	 * Mixed list of customer and company items; both adapters and scrollToLetter read it, and only
	 * the UI thread rewrites it.
	 */
	private ArrayList<Object> displayItems = new ArrayList<Object>();
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> companies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	private TagAdapter tagAdapter = null;
	private CustomerListAdapter customerAdapter = null;
	private CrmDisableOverlay disableOverlay;

	/**
	 * Shows the letter bubble for the side bar. A message with what 1 shows the letter and
	 * schedules a what 0 hide one second later; removing pending what 0 messages first keeps the
	 * bubble up while the user keeps dragging across letters.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				sideBarSelectText.setVisibility(View.INVISIBLE);
			} else if (msg.what == 1) {
				handler.removeMessages(0);
				String text = (String) msg.obj;
				sideBarSelectText.setText(text);
				sideBarSelectText.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	private ContactsHelper contactsHelper;
	/**
	 * Company id to that company's customers, filled by LoadCustomersTask and read by
	 * buildOwnerNames.
	 */
	private HashMap<String, ArrayList<CustomerListContent.CustomerItemContent>> customerMap = new HashMap<>();

	@Override
	public void onUserChanged(boolean istoken) {
		// While the search tag is active the shown list comes from the keyword, so it is
		// recomputed against the current user.
		if (TAG_SEARCH.equals(currentTag)) {
			filterBySearch(searchEdit.getText().toString().trim());
		}

		refreshDataIfStale();
	}

	private void refreshDataIfStale() {
		// 300000 ms is five minutes; the timestamp is updated before the request so calls inside
		// the window do nothing.
		if (System.currentTimeMillis() - lastRefreshTime > 300000) {
			lastRefreshTime = System.currentTimeMillis();
			ChatDataManager.getInstance().refreshCustomerData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_list);
		// The intent may name the tag to open on; a missing or empty value falls back to TAG_ALL.
		currentTag = getIntent().getStringExtra(
				"INTENT_CUSTOMER_OPERATE_TYPE_KEY");
		if (currentTag == null || currentTag.equals("")) {
			currentTag = TAG_ALL;
		}
		// initViews must run first because the following calls use the buttons, side bar and
		// header it looks up.
		initViews();
		updateTagButtons();
		updateTagVisibility(currentTag);
		// false means a full load: tags from config plus a background reload of customers and
		// companies.
		loadData(false);
	}

	private void initViews() {
		loadingView = (LoadingView) findViewById(R.id.loading_view);
		tagListView = (ListView) findViewById(R.id.tag_list);
		tagAdapter = new TagAdapter();
		tagListView.setAdapter(tagAdapter);

		customerListView = (ListView) findViewById(R.id.contact_list);
		customerAdapter = new CustomerListAdapter();
		customerListView.setAdapter(customerAdapter);

		tagTypeBtnRoot = (LinearLayout) findViewById(R.id.tag_type_btn_root);
		allTagBtn = (Button) findViewById(R.id.tag_type_all_btn);
		allTagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads only when the filter actually changes; loadData(true) refilters the
				// in-memory lists and scrolls to the top.
				if (ownerFilter != 0) {
					ownerFilter = 0;
					updateTagButtons();
					loadData(true);
				}
			}
		});
		mineTagBtn = (Button) findViewById(R.id.tag_type_mine_btn);
		mineTagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ownerFilter != 1) {
					ownerFilter = 1;
					updateTagButtons();
					loadData(true);
				}
			}
		});

		searchRoot = (RelativeLayout) findViewById(R.id.contact_search_root);
		searchEdit = (EditText) findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The keyword is captured now and filtered 10 ms later on the UI thread, after the
				// edit has finished updating.
				final String keyword = s.toString().trim();
				searchEdit.postDelayed(new Runnable() {
					public void run() {
						filterBySearch(keyword);
					}
				}, 10);

			}
		});
		searchClearBtn = (LinearLayout) findViewById(R.id.contact_search_clear_btn);
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher, which posts its own filter; the direct
				// call updates the list at once.
				searchEdit.setText("");
				filterBySearch("");
			}
		});

		/* 导出到手机通讯录 */
		exportBtn = (LinearLayout) findViewById(R.id.groups_titlebar_export_btn);
		exportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExportMenu();
			}
		});

		LinearLayout back_btn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView left_text = (TextView) findViewById(R.id.groups_titlebar_left_text);
		left_text.setText("客户");

		LinearLayout create_btn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		create_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When CRM access is refused the add menu is not shown.
				if (!CommonUtils.checkCrmAccess(CrmCustomerListActivity.this,
						"")) {
					return;
				}
				showAddMenu();
			}
		});

		TextView right_text = (TextView) findViewById(R.id.groups_titlebar_right_text);
		right_text.setText("新建");

		sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.LetterChangeListener() {
			@Override
			public void onLetterChanged(String letter) {
				scrollToLetter(letter);
			}
		});

		headRoot = (RelativeLayout) findViewById(R.id.contact_head_root);
		sideBarSelectText = (TextView) findViewById(R.id.contact_sidebar_select);
		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);

		// Users outside the CRM get a covering overlay over the list.
		if (!ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
			disableOverlay = new CrmDisableOverlay(this);
			disableOverlay.show();
		}
	}

	private void showAddMenu() {
		final ArrayList<String> operatItems = new ArrayList<String>();
		operatItems.add("手机通讯录导入客户");
		operatItems.add("手动输入客户");
		operatItems.add("新建公司");
		operatItems.add("取消");
		final CharSequence[] items = operatItems
				.toArray(new CharSequence[operatItems.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		// Dispatches by comparing the chosen label with the texts added above; the last entry
		// matches no branch, so picking it only dismisses the dialog.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selItem = items[item];
				if (selItem.equals("手机通讯录导入客户")) {
					Router.getInstance().open("customer/add");
				} else if (selItem.equals("手动输入客户")) {
					Router.getInstance().open("customer/create/0");
				} else if (!selItem.equals("名片扫描")
						&& selItem.equals("新建公司")) {
					Router.getInstance().open("crmcompany/create");
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showExportMenu() {
		// A new helper is made per menu open and stored in the field ExportTask reads, so this
		// method must run before any ExportTask.
		contactsHelper = new ContactsHelper(topActivity);
		final ArrayList<String> operatItems = new ArrayList<String>();
		operatItems.add("将我负责客户导出到手机通讯录");
		operatItems.add("将全部客户导出到手机通讯录");
		final CharSequence[] items = operatItems
				.toArray(new CharSequence[operatItems.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selItem = items[item];
				if (selItem.equals("将全部客户导出到手机通讯录")) {
					// The type string passed here is what doInBackground compares against; any
					// other value takes the "mine" branch.
					new ExportTask("导出全部").execute();
				} else if (selItem.equals("将我负责客户导出到手机通讯录")) {
					new ExportTask("导出我负责").execute();
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows progress, writes customers to the phone's contacts on a background thread, then
	 * dismisses progress and shows a toast.
	 */
	private class ExportTask extends AsyncTask {

		private String exportType;

		public ExportTask(String type) {
			this.exportType = type;
		}

		@Override
		protected void onPreExecute() {
			showSubmitProgress();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Export everything: when the phone's contacts cannot be read (null) each customer is
			// inserted one by one, otherwise the helper syncs the list against the existing
			// contacts. A null customer list ends the task with nothing written.
			if (exportType.equals("导出全部")) {
				List<ContactsHelper.ContactInfo> customers = contactsHelper
						.getAllContacts();
				ArrayList<CustomerListContent.CustomerItemContent> allCustomers = ChatDataManager
						.getInstance().getCustomerList();
				if (allCustomers == null) {
					return null;
				}
				if (customers == null) {
					for (int i = 0; i < allCustomers.size(); i++) {
						contactsHelper.insertContact(allCustomers.get(i));
					}
				} else {
					contactsHelper.syncContacts(customers, allCustomers);
				}
			} else {
				ArrayList<CustomerListContent.CustomerItemContent> allCustomers = ChatDataManager
						.getInstance().getCustomerList();
				if (allCustomers == null) {
					return null;
				}
				// Keeps only customers the current user manages, then inserts or syncs them the
				// same way as the full export.
				ArrayList<CustomerListContent.CustomerItemContent> myCustomers = new ArrayList<>();
				for (CustomerListContent.CustomerItemContent item : allCustomers) {
					if (item.isCustomerManager(GroupsBaseActivity.currentUser
							.getId())) {
						myCustomers.add(item);
					}
				}
				List<ContactsHelper.ContactInfo> customers = contactsHelper
						.getAllContacts();
				if (customers == null) {
					for (int i = 0; i < myCustomers.size(); i++) {
						contactsHelper.insertContact(myCustomers.get(i));

					}
				} else {
					contactsHelper.syncContacts(customers, myCustomers);
				}
			}
			// Every path returns null, so onPostExecute receives no result to inspect.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgress();
			// The toast is shown each time the task completes, after the progress dialog is
			// closed.
			CommonUtils.showToast("导出成功", 10);
			super.onPostExecute(result);
		}

	}

	/**
	 * Turns a photographed business card into a prefilled customer and opens the create screen
	 * with it.
	 */
	private void recognizeCard(String filePath) {
		CardScanHelper cardScanHelper = new CardScanHelper(this);
		cardScanHelper
				.scanImageAsync(
						filePath,
						new CardScanHelper.ScanCallback() {

							@Override
							public void onScanSuccess(String resultPath,
									List<CardField> resultList) {

								CustomerListContent.CustomerItemContent customer = new CustomerListContent.CustomerItemContent();
								// Empty lists are set first so the loop below can append to
								// phones, emails and files.
								customer.setEmails(new ArrayList<String>());
								customer.setPhones(new ArrayList<String>());
								customer.setFiles(new ArrayList<FileItemContent>());
								// Each recognized field is routed by its label; both phone labels
								// go to the phone list, and company and position values are
								// appended, each followed by a space, to the current value.
								for (CardField item : resultList) {
									if (item.getLabel().equals("姓名")) {
										customer.setName(item.getValue());
									} else if (item.getLabel().equals("手机")
											|| item.getLabel().equals("电话")) {
										customer.getPhones().add(item.getValue());
									} else if (item.getLabel().equals("邮件")) {
										customer.getEmails().add(item.getValue());
									} else if (item.getLabel().equals("公司")) {
										customer.setCompany_name(customer
												.getCompany_name()
												+ item.getValue() + " ");
									} else if (item.getLabel().equals("职称")) {
										customer.setPosition(customer
												.getPosition() + item.getValue() + " ");
									}
								}
								// The card image itself is attached to the new customer as a file.
								FileItemContent card = new FileItemContent();
								card.setFile_path(resultPath);
								card.setType("1");
								customer.getFiles().add(card);
								customer.setSource_type("2");
								customer.setIs_top_leaders_visible("on");
								ActivityNavigator.startCrmCreateCustomer(
										CrmCustomerListActivity.this, customer);
							}

							@Override
							public void onScanFailed() {
								CommonUtils.showToast("名片识别失败", 10);
							}
						});
	}

	public void startCardCamera() {
		ActivityNavigator.startCardCamera(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return for request code 62 carries the card image path to recognize.
		if (requestCode == 62
				&& resultCode == Activity.RESULT_OK) {
			String filePath = data
					.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
			recognizeCard(filePath);
		}
	}

	/**
	 * Draws the tag column from tagList, highlighting the row equal to currentTag.
	 */
	public class TagAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tagList.size();
		}

		@Override
		public Object getItem(int position) {
			return tagList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagHolder holder;
			final int pos = position;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater
						.inflate(R.layout.listarray_crm_customer_tag, null);
				holder = new TagHolder();
				holder.root = (RelativeLayout) convertView
						.findViewById(R.id.tag_root);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tag_name);
				holder.leftImg = (ImageView) convertView
						.findViewById(R.id.tag_select_img_left);
				holder.rightImg = (ImageView) convertView
						.findViewById(R.id.tag_select_img_right);
				convertView.setTag(holder);
			} else {
				holder = (TagHolder) convertView.getTag();
			}
			final String tagName = (String) getItem(pos);
			holder.nameView.setText(tagName);
			// The status header is a non-clickable caption with smaller gray text; its listener is
			// cleared because the row view may be recycled from a clickable tag.
			if (tagName.equals(TAG_CUSTOMER_STATUS)) {
				holder.root.setOnClickListener(null);
				holder.leftImg.setVisibility(View.INVISIBLE);
				holder.rightImg.setVisibility(View.INVISIBLE);
				holder.nameView.setTextColor(0xFF6A6E71);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			} else {
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				// The selected tag gets a white background, the left marker and blue text; other
				// tags get a gray background and the right marker.
				if (currentTag.equals(tagName)) {
					holder.root.setBackgroundColor(0xFFFFFFFF);
					holder.leftImg.setVisibility(View.VISIBLE);
					holder.rightImg.setVisibility(View.INVISIBLE);
					holder.nameView.setTextColor(0xFF3FA9F5);
					holder.root.setBackgroundColor(0xFFFFFFFF);
				} else {
					holder.root.setBackgroundColor(0xFFF4F4F4);
					holder.nameView.setTextColor(0xFF3B3C3E);
					holder.leftImg.setVisibility(View.INVISIBLE);
					holder.rightImg.setVisibility(View.VISIBLE);
				}

				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rows capture their own tag name, so a recycled view always selects the
						// tag it currently shows.
						selectTag(tagName);
					}
				});
			}

			return convertView;
		}

		public class TagHolder {
			RelativeLayout root;
			TextView nameView;
			ImageView leftImg;
			ImageView rightImg;
		}
	}

	public void selectTag(String tagName) {
		// Choosing the current tag again does nothing, which also avoids a needless re-sort and
		// refilter.
		if (tagName.equals(currentTag)) {
			return;
		}
		currentTag = tagName;
		if (currentTag.equals(TAG_SEARCH)) {
			tagAdapter.notifyDataSetChanged();
			// The search tab clears the keyword and lists all customers and companies; the side
			// bar is hidden since the results are not grouped by letter.
			setTopTab(TAB_SEARCH);
			sideBar.setVisibility(View.INVISIBLE);
		} else {
			if (currentTag.equals(TAG_NO_OWNER)) {
				// The header row is hidden for the no-owner tag, which also ignores the owner
				// switch in applyFilter.
				headRoot.setVisibility(View.GONE);
			} else {
				headRoot.setVisibility(View.VISIBLE);
			}
			setTopTab(TAB_LIST);
			// Puts the customers in memory in the tag's order, reapplies the filter and scrolls
			// to the top.
			Collections.sort(customers,
					new CustomerListContent.CustomerItemContent.CustomerCompartor(currentTag));
			loadData(true);
			// The side bar is shown only for tags whose lists are in letter order: all, by
			// company, no owner and config-loaded tags.
			if (currentTag.equals(TAG_ALL) || currentTag.equals(TAG_BY_COMPANY)
					|| currentTag.equals(TAG_NO_OWNER) || isGroupTag(currentTag)) {
				sideBar.setVisibility(View.VISIBLE);
			} else {
				sideBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Applies the same header and side-bar visibility rules as selectTag without sorting or
	 * loading; onCreate uses it for the starting tag.
	 */
	private void updateTagVisibility(String tagName) {
		if (tagName.equals(TAG_SEARCH)) {
			sideBar.setVisibility(View.INVISIBLE);
		} else {
			if (tagName.equals(TAG_NO_OWNER)) {
				headRoot.setVisibility(View.GONE);
			} else {
				headRoot.setVisibility(View.VISIBLE);
			}
			if (tagName.equals(TAG_ALL) || tagName.equals(TAG_BY_COMPANY) || tagName.equals(TAG_NO_OWNER)
					|| isGroupTag(tagName)) {
				sideBar.setVisibility(View.VISIBLE);
			} else {
				sideBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Linear scan of groupTags; returns false until a config load has filled it.
	 */
	private boolean isGroupTag(String tagName) {
		for (String tag : groupTags) {
			if (tag.equals(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders displayItems, choosing the row content by item type: customer or company.
	 */
	public class CustomerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return displayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return displayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = CrmCustomerListActivity.this
						.getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.listarray_crm_customer_item, null);
				holder = new ItemHolder();
				holder.root = (RelativeLayout) convertView
						.findViewById(R.id.customer_root);
				holder.avatar = (CircleAvatar) convertView
						.findViewById(R.id.avatar);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.info);
				holder.stateView = (TextView) convertView
						.findViewById(R.id.state);
				holder.birthdayIcon = (ImageView) convertView
						.findViewById(R.id.pic_birthday);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			Object item = getItem(position);

			if (item instanceof CustomerListContent.CustomerItemContent) {
				final CustomerListContent.CustomerItemContent customer = (CustomerListContent.CustomerItemContent) item;
				holder.nameView.setText(customer.getName());
				// The birthday icon is reset first because row views are recycled between
				// customers and companies.
				holder.birthdayIcon.setVisibility(View.GONE);
				if (currentTag.equals(TAG_RECENT_BIRTHDAY)) {
					if (!customer.getBirthday().equals("")) {
						// Example: 0 days shows the today label, 1 the tomorrow label, 3 shows
						// "3天后"; 7 or more hides the icon and shows the month and day.
						int daysBetween = CommonUtils.daysUntilDueDate(customer
								.getBirthday());
						if (daysBetween < 7) {
							holder.birthdayIcon.setVisibility(View.VISIBLE);
							if (daysBetween == 0) {
								holder.infoView.setText("今天");
							} else if (daysBetween == 1) {
								holder.infoView.setText("明天");
							} else {

								holder.infoView.setText(daysBetween + "天后");
							}
						} else {
							holder.birthdayIcon.setVisibility(View.GONE);
							holder.infoView
									.setText(CommonUtils
											.toMonthDayFromDate(customer
													.getBirthday()));
						}
					} else {
						// With no birthday the text is cleared and the icon only made invisible,
						// so the row keeps its layout.
						holder.infoView.setText("");
						holder.birthdayIcon.setVisibility(View.INVISIBLE);
					}
				} else if (currentTag.equals(TAG_RECENT_PROGRESS)) {
					// An empty change time clears the text; otherwise it is formatted relative to
					// today and yesterday.
					if (customer.getStatus_change_time().equals("")) {
						holder.infoView.setText("");
					} else if (customer.getStatus_change_time() != null) {
						String statusUpdateDate = CommonUtils
								.formatTodayYesterday(customer
										.getStatus_change_time());
						holder.infoView.setText(statusUpdateDate);
					}
				} else if (currentTag.equals(TAG_RECENT_CONTACT)) {
					if (customer.getLatest_wr_time().equals("")) {
						holder.infoView.setText("");
					} else if (customer.getLatest_wr_time() != null) {
						String latest = CommonUtils
								.formatTodayYesterday(customer
										.getLatest_wr_time());
						holder.infoView.setText(latest);
					}

				} else {
					// Tags without a date column show the customer's company name instead.
					holder.infoView.setText(customer.getShowCompanyname());
				}
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Router.getInstance().open("customer/detail/" + customer.getId());
					}
				});
				String statusStr = customer.getStatus_str();
				// A null status hides the status label; any other value, including an empty one,
				// keeps it visible.
				if (statusStr == null) {
					holder.stateView.setVisibility(View.GONE);
				} else {
					holder.stateView.setVisibility(View.VISIBLE);
					holder.stateView.setText(statusStr);
				}
			} else if (item instanceof CrmCompanyListContent.CrmCompanyItemContent) {
				final CrmCompanyListContent.CrmCompanyItemContent company = (CrmCompanyListContent.CrmCompanyItemContent) item;
				holder.birthdayIcon.setVisibility(View.GONE);
				holder.stateView.setVisibility(View.GONE);
				holder.nameView.setText(company.getTitle());
				// For companies the info line holds the owner names that LoadCustomersTask filled
				// in.
				holder.infoView.setText(company.respons_customer);
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Router.getInstance().open("crmcompany/detail/" + company.getId());
					}
				});
			}
			return convertView;
		}

		public class ItemHolder {
			RelativeLayout root;
			CircleAvatar avatar;
			TextView nameView;
			TextView stateView;
			TextView infoView;
			ImageView birthdayIcon;
		}
	}

	/**
	 * Finds the first item whose first character equals the letter, jumps the list there and shows
	 * the bubble; if nothing matches the list stays put and no bubble appears.
	 */
	public void scrollToLetter(String letter) {
		for (int i = 0; i < displayItems.size(); i++) {
			Object item = displayItems.get(i);
			// Items of neither type keep the empty string and so never match a letter.
			String l = "";
			if (item instanceof CustomerListContent.CustomerItemContent) {
				l = ((CustomerListContent.CustomerItemContent) item)
						.getFirst_char();
			} else if (item instanceof CrmCompanyListContent.CrmCompanyItemContent) {
				l = ((CrmCompanyListContent.CrmCompanyItemContent) item)
						.getFirst_char();
			}
			if (l.equals(letter)) {
				customerListView.setSelection(i);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = letter;
				handler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * false does a full reload (tags and data), true only refilters the in-memory lists and
	 * scrolls to the top.
	 */
	private void loadData(final boolean isFilter) {
		if (!isFilter) {

			// On success the tag column is rebuilt: the fixed tags in their set order, the status
			// caption, then every name from config, which are also kept in groupTags.
			ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_CUSTOMER_STATUS,
					new ConfigLoadTask.ResultCallback() {
						@Override
						public void onResult(boolean success, Object item) {
							if (success) {
								tagList.clear();
								tagList.add(TAG_SEARCH);
								tagList.add(TAG_ALL);
								tagList.add(TAG_BY_COMPANY);
								tagList.add(TAG_RECENT_CONTACT);
								tagList.add(TAG_RECENT_BIRTHDAY);
								tagList.add(TAG_RECENT_PROGRESS);
								tagList.add(TAG_NO_OWNER);
								tagList.add(TAG_CUSTOMER_STATUS);
								ArrayList<String> groups = (ArrayList<String>) item;
								groupTags.clear();
								groupTags.addAll(groups);
								for (String group : groups) {
									tagList.add(group);
								}
								tagAdapter.notifyDataSetChanged();
							}
						}
					});

			// Any load still running is cancelled so an older result cannot land after a newer
			// one.
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			// isFilter is always false in this branch, so a full reload keeps the current scroll
			// position.
			loadTask = new LoadCustomersTask(isFilter);
			loadTask.execute();

		} else {
			// Refilter path: no background work, customers and companies stay as last loaded.
			applyFilter(isFilter);
		}

	}

	/**
	 * Builds sorted copies of the customer and company lists off the UI thread; onPostExecute
	 * publishes them and refilters.
	 */
	private class LoadCustomersTask extends AsyncTask {
		private boolean scrollToTop;
		private ArrayList<CustomerListContent.CustomerItemContent> loadedCustomers;
		private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> loadedCompanies;

		public LoadCustomersTask(boolean scrollToTop) {
			this.scrollToTop = scrollToTop;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// New lists are filled from the manager's lists so the sorting below reorders these
			// copies only; the items themselves are shared, so the pinyin and owner fields set
			// below change the manager's objects too.
			ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();
			ArrayList<CrmCompanyListContent.CrmCompanyItemContent> companies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
			Log.e("CrmCustomerList", "0");
			if (ChatDataManager.getInstance().getCustomerList() != null) {
				customers.addAll(ChatDataManager.getInstance()
						.getCustomerList());
			}
			companies.addAll(ChatDataManager.getInstance().getCrmCompanies());

			// The customer order depends on currentTag; selectTag sorts again for a new tag.
			Collections.sort(
					customers,
					new CustomerListContent.CustomerItemContent.CustomerCompartor(
							currentTag));
			// Companies are ordered by their own item type used as the comparator.
			Collections.sort(companies,
					new CrmCompanyListContent.CrmCompanyItemContent());

			// Each company gets an upper-case pinyin of its title's first character and an empty
			// customer list in customerMap keyed by its id.
			for (CrmCompanyListContent.CrmCompanyItemContent item : companies) {
				item.setPinyin(PinyinUtil.toPinyin(
						item.getTitle().substring(0, 1)).toUpperCase());
				customerMap.put(item.getId(),
						new ArrayList<CustomerListContent.CustomerItemContent>());
			}
			// Customers get the same pinyin treatment and are added to their company's list;
			// customers whose company id has no entry in customerMap are left out of it.
			for (CustomerListContent.CustomerItemContent customer : customers) {
				customer.setPinyin(PinyinUtil.toPinyin(
						customer.getName().substring(0, 1)).toUpperCase());
				ArrayList<CustomerListContent.CustomerItemContent> customerList = customerMap
						.get(customer.getCustomer_com_id());
				if (customerList != null) {
					customerList.add(customer);
				}
			}

			// Owner names are cleared for every company before any is rebuilt, so no company keeps
			// a value from an earlier load.
			for (CrmCompanyListContent.CrmCompanyItemContent item : companies) {
				item.respons_customer = "";
			}

			for (CrmCompanyListContent.CrmCompanyItemContent item : companies) {
				item.respons_customer = buildOwnerNames(item.getId());
			}

			loadedCustomers = customers;
			loadedCompanies = companies;
			return null;
		}

		@Override
		protected void onPreExecute() {

			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.e("CrmCustomerList", "1");
			// Results are published only here on the UI thread, so the adapters never see a
			// half-built list.
			customers = loadedCustomers;
			companies = loadedCompanies;
			displayItems.clear();
			// In search mode the current keyword is applied again; otherwise the tag and owner
			// filters are.
			if (TAG_SEARCH.equals(currentTag)) {
				filterBySearch(searchEdit.getText().toString().trim());
			} else {
				applyFilter(scrollToTop);
			}
			// Clearing the reference lets the next full load start without cancelling a finished
			// task.
			loadTask = null;
			loadingView.setVisibility(View.GONE);
		}

	}

	private LoadCustomersTask loadTask;

	/**
	 * Rebuilds displayItems from currentTag and ownerFilter, refreshes both adapters (the tag
	 * column shows the selection) and toggles the empty hint.
	 */
	private void applyFilter(boolean scrollToTop) {
		displayItems.clear();
		if (currentTag.equals(TAG_BY_COMPANY)) {
			// With the "mine" filter a company stays when its owner names are non-empty, that is,
			// when the current user manages at least one of its customers.
			if (this.ownerFilter == 0) {
				displayItems.addAll(companies);
			} else {
				for (CrmCompanyListContent.CrmCompanyItemContent company : companies) {
					if (!company.respons_customer.equals("")) {
						displayItems.add(company);
					}
				}
			}
		} else {
			ArrayList<CustomerListContent.CustomerItemContent> filtedItems = filterByTag();
			// The no-owner list ignores the owner switch, since by definition its customers have
			// no manager to match.
			if (currentTag.equals(TAG_NO_OWNER)) {
				displayItems.addAll(filtedItems);
			} else if (this.ownerFilter == 0) {
				displayItems.addAll(filtedItems);
			} else {
				for (CustomerListContent.CustomerItemContent customer : filtedItems) {
					if (customer.isCustomerManager(currentUser.getId())) {
						displayItems.add(customer);
					}
				}
			}
		}
		customerAdapter.notifyDataSetChanged();
		tagAdapter.notifyDataSetChanged();
		if (scrollToTop) {
			customerListView.setSelection(0);
		}
		if (displayItems.isEmpty()) {
			emptyHint.show();
		} else {
			emptyHint.hide();
		}
	}

	/**
	 * Keeps all customers for the all and recent tags, which differ only in sort order and row
	 * text; the no-owner tag keeps customers with a null or empty owner list; any other tag keeps
	 * customers whose status string equals the tag.
	 */
	private ArrayList<CustomerListContent.CustomerItemContent> filterByTag() {
		ArrayList<CustomerListContent.CustomerItemContent> filtedItems = new ArrayList<CustomerListContent.CustomerItemContent>();
		if (currentTag.equals(TAG_ALL) || currentTag.equals(TAG_RECENT_CONTACT)
				|| currentTag.equals(TAG_RECENT_BIRTHDAY) || currentTag.equals(TAG_RECENT_PROGRESS)) {
			filtedItems.addAll(customers);
		} else {
			for (CustomerListContent.CustomerItemContent customer : customers) {
				if (currentTag.equals(TAG_NO_OWNER)) {
					if (customer.getOwner_uids() == null
							|| customer.getOwner_uids().isEmpty()) {
						filtedItems.add(customer);
					}
					continue;
				}
				String userTag = currentTag;
				if (userTag.equals(customer.getStatus_str())) {
					filtedItems.add(customer);
				}
			}
		}
		return filtedItems;
	}

	/**
	 * Switching to the tab already shown returns early, so the search box is not cleared twice.
	 */
	private void setTopTab(int tab) {
		if (tab == topTab) {
			return;
		}
		topTab = tab;

		// The list tab shows the all/mine switch and hides the search box, with the header
		// following the no-owner rule.
		if (topTab == TAB_LIST) {
			tagTypeBtnRoot.setVisibility(View.VISIBLE);
			searchRoot.setVisibility(View.INVISIBLE);
			if (currentTag.equals(TAG_NO_OWNER)) {
				headRoot.setVisibility(View.GONE);
			} else {
				headRoot.setVisibility(View.VISIBLE);
			}
		} else {
			headRoot.setVisibility(View.VISIBLE);
			tagTypeBtnRoot.setVisibility(View.INVISIBLE);
			searchRoot.setVisibility(View.VISIBLE);
			searchEdit.setText("");
			filterBySearch("");
		}
	}

	/**
	 * Styles the two-button owner switch to match ownerFilter; values other than 0 and 1 leave the
	 * buttons unchanged.
	 */
	private void updateTagButtons() {
		if (this.ownerFilter == 0) {
			allTagBtn.setBackgroundResource(R.drawable.bt_left_press);
			allTagBtn.setTextColor(0xFFFFFFFF);
			mineTagBtn.setBackgroundResource(R.drawable.bt_right_nol);
			mineTagBtn.setTextColor(0xFF3B3C3E);
		} else if (this.ownerFilter == 1) {
			allTagBtn.setBackgroundResource(R.drawable.bt_left_nol);
			allTagBtn.setTextColor(0xFF3B3C3E);
			mineTagBtn.setBackgroundResource(R.drawable.bt_right_press);
			mineTagBtn.setTextColor(0xFFFFFFFF);
		}
	}

	/**
	 * Fills displayItems from a keyword using case-insensitive substring matches; it does not
	 * refresh the tag column or scroll.
	 */
	private void filterBySearch(String keyword) {
		displayItems.clear();
		// An empty keyword lists every customer first, then every company.
		if (keyword.equals("")) {
			displayItems.addAll(customers);
			displayItems.addAll(companies);
		} else {
			for (CustomerListContent.CustomerItemContent customer : customers) {
				// A customer matches on name or company name first; only otherwise are its phones
				// and emails checked, and the break adds it at most once. Example: keyword "1380"
				// matches a phone "13800000000".
				if (customer.getName().toLowerCase()
						.contains(keyword.toLowerCase())
						|| customer.getShowCompanyname().toLowerCase()
								.contains(keyword.toLowerCase())) {
					displayItems.add(customer);
					continue;
				}
				ArrayList<String> contacts = new ArrayList<String>();
				if (customer.getPhones() != null) {
					contacts.addAll(customer.getPhones());
				}
				if (customer.getEmails() != null) {
					contacts.addAll(customer.getEmails());
				}
				for (String o : contacts) {
					if (o.toLowerCase().contains(keyword.toLowerCase())) {
						displayItems.add(customer);
						break;
					}
				}
			}

			// Companies match on title or alias and are listed after all matching customers.
			for (CrmCompanyListContent.CrmCompanyItemContent company : companies) {
				if (company.getTitle().toLowerCase()
						.contains(keyword.toLowerCase())
						|| company.getAlias().toLowerCase()
								.contains(keyword.toLowerCase())) {
					displayItems.add(company);
				}
			}
		}
		if (displayItems.isEmpty()) {
			emptyHint.show();
		} else {
			emptyHint.hide();
		}
		customerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBroadcastEvent(int eventId, Object param) {
		super.onBroadcastEvent(eventId, param);
		// Event 12 triggers a full reload of tags and data.
		if (eventId == 12) {
			loadData(false);
		}
	}

	/**
	 * Joins, with commas, the names of the company's customers that the current user manages; for
	 * two such customers "A" and "B" the result is "A,B", and with none it is an empty string.
	 */
	private String buildOwnerNames(String companyId) {
		StringBuilder owners_name = new StringBuilder();
		ArrayList<CustomerListContent.CustomerItemContent> customers = customerMap
				.get(companyId);
		if (customers != null) {
			for (CustomerListContent.CustomerItemContent item : customers) {
				// Null entries and customers whose company id differs from the one asked for are
				// skipped.
				if (item != null
						&& item.getCustomer_com_id().equals(companyId)) {
					if (item.isCustomerManager(currentUser.getId())) {
						owners_name.append(item.getName());
						owners_name.append(",");
					}
				}
			}
		}
		// The last character is always the trailing comma, so removing it leaves a clean list.
		if (owners_name.length() > 0) {
			owners_name.replace(owners_name.length() - 1, owners_name.length(),
					"");
		}
		return owners_name.toString();
	}
}
