/*
 * Lets the user reorder the shortcut list by dragging and open any shortcut by tapping it.
 * shortcutItems holds the order and is shared by the drag listener, the adapter and the save step.
 * When there are more than six shortcuts, a divider object sits at index MAX_VISIBLE_ITEMS. The
 * adapter swaps entries as a drag passes over rows and flags the change, and onDragEnd then moves
 * the divider back to its slot. onPause writes the order, without the divider, into the
 * application config, and the screen also handles results from a card-scan camera and a group
 * picker.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cardscan.recognition.CardRecognizer.CardField;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CardScanHelper;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷方式调整顺序
 */
public class SmartCoverButtonSettingActivity extends GroupsBaseActivity {

	/**
	 * Number of shortcuts shown above the divider, and also the index where the divider is kept.
	 */
	private static final int MAX_VISIBLE_ITEMS = 6;

	private DynamicListView sourceList;
	private ShortcutAdapter shortcutAdapter;
	private LinearLayout leftButtonLayout, rightButtonLayout;
	private TextView leftTitleText, rightTitleText, hintText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_cover_button_setting);
		// Wires the title bar, the drag list and the hint text; it runs once from onCreate after
		// the layout is set, because every lookup here needs the inflated views.
		restoreConnection();
	}

	public void restoreConnection() {
		leftButtonLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("调整顺序");

		rightButtonLayout = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButtonLayout.setVisibility(View.GONE);
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("完成");

		sourceList = (DynamicListView) findViewById(R.id.source_list);
		sourceList.setDragListener(new DynamicListView.DragListener() {

			@Override
			public void onDragEnd() {
				// 排序变化后，把分隔项放回第七位
				if (shortcutAdapter.dragChanged) {
					shortcutAdapter.dragChanged = false;
					// The contains check covers lists of six or fewer shortcuts, which never got a
					// divider; when the divider is present the list has at least seven entries, so
					// index 6 exists.
					if (shortcutItems.contains(dividerItem) && shortcutItems.get(MAX_VISIBLE_ITEMS) != dividerItem) {
						shortcutItems.remove(dividerItem);
						shortcutItems.add(MAX_VISIBLE_ITEMS, dividerItem);
						shortcutAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public Drawable decorateHover(Drawable drawable) {
				// 拖动时候的背景
				drawable.setAlpha(0xb2);
				return drawable;
			}
		});

		// The divider is added only when there are more than six shortcuts; with six or fewer the
		// list holds shortcuts only.
		shortcutItems.addAll(AppSettings.getShortcutApps());
		if (shortcutItems.size() > MAX_VISIBLE_ITEMS) {
			shortcutItems.add(MAX_VISIBLE_ITEMS, dividerItem);
		}

		shortcutAdapter = new ShortcutAdapter();
		sourceList.setAdapter(shortcutAdapter);
		sourceList.setOnItemClickListener(shortcutAdapter);

		hintText = (TextView) findViewById(R.id.hint);
		hintText.setText("拖动右侧可以排序,\"+\"中会显示前六个功能");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the order whenever the user leaves, whether through finish()
		// or by switching away.
		saveShortcutOrder();
	}

	private void saveShortcutOrder() {
		// If no config is stored, a new config and a new data list are created, so the shortcut
		// order can always be written.
		ApplicationConfigContent applicaitonConfigContent = ChatDataManager.getInstance().getApplicationConfig();
		if (applicaitonConfigContent == null) {
			applicaitonConfigContent = new ApplicationConfigContent();
		}
		if (applicaitonConfigContent.getData() == null) {
			applicaitonConfigContent.setData(new ApplicationConfigContent.ApplicationConfigList());
		}
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> shortcutItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		// Works on a copy, so the divider can be dropped from what is saved without changing the
		// list the adapter is showing.
		shortcutItems.addAll(this.shortcutItems);
		shortcutItems.remove(dividerItem);
		applicaitonConfigContent.getData().setShortcut_list(shortcutItems);
		ChatDataManager.getInstance().setApplicationConfig(applicaitonConfigContent);
	}

	private boolean setLabel(String appName) {

		for (ApplicationConfigContent.ApplicationConfigItem item : shortcutItems) {
			if (item.getName().equals(appName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shortcuts in display order, plus the divider at index 6 when there are more than six; the
	 * adapter, the drag listener and saveShortcutOrder all read and change this list.
	 */
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> shortcutItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

	// 列表中的分隔项，位于前六个功能之后
	private ApplicationConfigContent.ApplicationConfigItem dividerItem = new ApplicationConfigContent.ApplicationConfigItem();

	/**
	 * Serves shortcutItems to the drag list, opens a shortcut on tap, and applies drag swaps to
	 * the list in place.
	 */
	public class ShortcutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DynamicListView.Swappable {

		private static final int VIEW_TYPE_ITEM = 0;
		private static final int VIEW_TYPE_DIVIDER = 1;
		private static final int VIEW_TYPE_COUNT = 2;

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Compares by identity, so only the single divider object gets the divider row type.
			return getItem(position) == dividerItem ? VIEW_TYPE_DIVIDER : VIEW_TYPE_ITEM;
		}

		@Override
		public int getCount() {
			return shortcutItems.size();
		}

		@Override
		public Object getItem(int position) {
			return shortcutItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the item rather than its position, so an entry keeps its id after a
			// swap; out-of-range positions give 0.
			return position >= 0 && position < getCount() ? getItem(position).hashCode() : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == VIEW_TYPE_DIVIDER) {
				// A divider row is inflated fresh on each call, and convertView is not reused for
				// it.
				return convertView = getLayoutInflater().inflate(R.layout.listarray_smart_cover_divider, null);

			} else {
				ShortcutViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ShortcutViewHolder();
					convertView = getLayoutInflater().inflate(R.layout.listarray_smart_cover_btn_setting, null);
					viewHolder.titleView = (TextView) convertView.findViewById(R.id.shortcut_title);
					viewHolder.moveIconView = (ImageView) convertView.findViewById(R.id.shortcut_move_icon);
					viewHolder.iconView = (ImageView) convertView.findViewById(R.id.shortcut_icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ShortcutViewHolder) convertView.getTag();
				}

				ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigContent.ApplicationConfigItem) getItem(position);
				viewHolder.titleView.setText(item.getName());

				// Pressing the move handle starts a drag. startDrag is posted so it runs after
				// this touch event has been dispatched, and returning false leaves the event
				// unconsumed for the list.
				viewHolder.moveIconView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							sourceList.post(new Runnable() {
								@Override
								public void run() {
									sourceList.startDrag();
								}
							});
						}
						return false;
					}
				});
				// Icon choice: types 3 and 6 look up the app by id and load its icon URL. Type 1
				// loads the item's own icon URL. Any other item with an app URL gets the default
				// image, and the rest match a built-in drawable by name, falling back to the
				// default image.
				if (item.getType().equals("3")) {
					ApplicationConfigContent.ApplicationConfigItem configItem = AppSettings.getTableAppById(item.getApp_id());
					if (configItem != null) {
						ImageLoader.getInstance().displayImage(configItem.getAddNewIconUrl(), viewHolder.iconView, DefaultBitmaps.getAvatarNull(),
								resourceHolder);
					} else {
						viewHolder.iconView.setImageBitmap(DefaultBitmaps.getAvatarNull());
					}
				} else if (item.getType().equals("6")) {
					ApplicationConfigContent.ApplicationConfigItem configItem = AppSettings.getIflowAppById(item.getApp_id());
					if (configItem != null) {
						ImageLoader.getInstance().displayImage(configItem.getAddNewIconUrl(), viewHolder.iconView, DefaultBitmaps.getAvatarNull(),
								resourceHolder);
					} else {
						viewHolder.iconView.setImageBitmap(DefaultBitmaps.getAvatarNull());
					}
				} else if (item.getType().equals("1")) {
					ImageLoader.getInstance().displayImage(item.getIcon_url(), viewHolder.iconView, DefaultBitmaps.getAvatarNull(), resourceHolder);
				} else if (!item.getApp_url().equals("")) {
					viewHolder.iconView.setImageBitmap(DefaultBitmaps.getAvatarNull());
				} else if (item.getName().equals("签到")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_register);
				} else if (item.getName().equals("新工作记录")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_notes);
				} else if (item.getName().equals("新任务")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_assignment);
				} else if (item.getName().equals("发消息")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_messages);
				} else if (item.getName().equals("新客户")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_custom);
				} else if (item.getName().equals("新销售机会")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_create_sale);
				} else if (item.getName().equals("新公告")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_create_announcement);
				} else if (item.getName().equals("新申请")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_create_application);
				} else if (item.getName().equals("打考勤")) {
					viewHolder.iconView.setImageResource(R.drawable.smart_cover_create_checkin);
				} else {
					viewHolder.iconView.setImageBitmap(DefaultBitmaps.getAvatarNull());
				}
				return convertView;

			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps on the divider row are ignored.
			if (position < getCount() && getItemViewType(position) == VIEW_TYPE_ITEM) {
				ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigContent.ApplicationConfigItem) getItem(position);
				String appName = item.getName();

				// Each type opens its own screen. Types 3 and 6 start a create form for the app
				// id, and 7 opens a web page built from the app id, user id and session token.
				// Type 1 opens a hybrid create page for its module, or else the item's jump URL,
				// and any other type is handled by name in SmartCoverActivity.
				if (item.getType().equals("3")) { // 自定义表单Excel_App
					ActivityNavigator.startCreateExcel(SmartCoverButtonSettingActivity.this, item.getApp_id(), (ExcelAppModuleContent) null, true);
				} else if (item.getType().equals("6")) {
					ActivityNavigator.startCreateCustomFlow(SmartCoverButtonSettingActivity.this, item.getApp_id(), (ExcelAppModuleContent) null);
				} else if (item.getType().equals("7")) {
					String url = "https://web.corp.example/mobile/createApp/list/" + item.getApp_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
					ActivityNavigator.startWebApp(SmartCoverButtonSettingActivity.this, url, item.getName(), "7", item.getApp_id(), true);
				} else if (item.getType().equals("1")) { // 做H5功能快捷方式
					if (!TextUtils.isEmpty(item.getModule())) {
						String url = "https://web.corp.example/mobile/hybrid/" + item.getModule() + "/create";
						ActivityNavigator.startWebApp(SmartCoverButtonSettingActivity.this, url, item.getName());
					} else {
						ActivityNavigator.startWebApp(SmartCoverButtonSettingActivity.this, item.getAppJumpUrl(), appName);
					}
				} else {
					SmartCoverActivity.handleQuickAction(SmartCoverButtonSettingActivity.this, appName);
				}
			}
		}

		@Override
		public void swapItems(int origPosition, int newPosition) {
			// Out-of-range positions are ignored. A successful swap sets dragChanged so onDragEnd
			// puts the divider back in place.
			if (origPosition >= 0 && origPosition < getCount() && newPosition >= 0 && newPosition < getCount()) {
				ApplicationConfigContent.ApplicationConfigItem index = shortcutItems.get(origPosition);
				shortcutItems.set(origPosition, shortcutItems.get(newPosition));
				shortcutItems.set(newPosition, index);
				dragChanged = true;
			}
		}

		/**
		 * Set by swapItems and cleared by onDragEnd once it has checked the divider.
		 */
		private boolean dragChanged = false;

		public class ShortcutViewHolder {
			TextView titleView;
			ImageView moveIconView;
			ImageView iconView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A successful result carries the captured image path, which is passed to handleCardScan
		// for recognition.
		case 62:
			if (resultCode == Activity.RESULT_OK) {
				String filePath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
				handleCardScan(filePath);
			}
			break;

		case 22:
			// Only result code 6 is handled. The chosen group, project and customer ids are stored
			// on SmartCoverActivity and saved there, and an empty group id is replaced by
			// PRIVATE_JOB_ID.
			if (resultCode == 6) {
				SmartCoverActivity.currentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				if (SmartCoverActivity.currentGroupId.equals("")) {
					SmartCoverActivity.currentGroupId = "PRIVATE_JOB_ID";
				}
				SmartCoverActivity.currentProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				SmartCoverActivity.currentCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");

				SmartCoverActivity.saveLastCreateTask();
			}
			break;
		}
	}

	private void handleCardScan(String filePath) {
		// Recognition runs in the background. On success the recognised fields fill a new
		// customer, which opens in the create-customer screen; on failure a toast is shown.
		CardScanHelper cardScanHelper = new CardScanHelper(SmartCoverButtonSettingActivity.this);
		cardScanHelper.scanImageAsync(filePath, new CardScanHelper.ScanCallback() {
			@Override
			public void onScanSuccess(String filePath, List<CardField> extractedResults) {
				CustomerListContent.CustomerItemContent customerItem = new CustomerListContent.CustomerItemContent();
				// The lists start empty so that repeated phone and email fields can be appended in
				// order.
				customerItem.setEmails(new ArrayList<String>());
				customerItem.setPhones(new ArrayList<String>());
				customerItem.setFiles(new ArrayList<FileItemContent>());

				// Fields with any other label are skipped. Company and title values are appended
				// with a trailing space, so several such fields build one string.
				for (CardField resultItem : extractedResults) {
					if (resultItem.getLabel().equals("姓名")) {
						customerItem.setName(resultItem.getValue());
					} else if (resultItem.getLabel().equals("手机") || resultItem.getLabel().equals("电话")) {
						customerItem.getPhones().add(resultItem.getValue());
					} else if (resultItem.getLabel().equals("邮件")) {
						customerItem.getEmails().add(resultItem.getValue());
					} else if (resultItem.getLabel().equals("公司")) {
						customerItem.setCompany_name(customerItem.getCompany_name() + resultItem.getValue() + " ");
					} else if (resultItem.getLabel().equals("职称")) {
						customerItem.setPosition(customerItem.getPosition() + resultItem.getValue() + " ");
					}
				}

				// The scanned image is attached to the customer as a file of type 1.
				FileItemContent fileItem = new FileItemContent();
				fileItem.setFile_path(filePath);
				fileItem.setType("1");
				customerItem.getFiles().add(fileItem);

				// 设置默认值
				customerItem.setSource_type("2"); // 名片扫描
				customerItem.setIs_top_leaders_visible("on");

				ActivityNavigator.startCrmCreateCustomer(SmartCoverButtonSettingActivity.this, customerItem);
			}

			@Override
			public void onScanFailed() {
				CommonUtils.showToast("名片识别失败", 10);
			}
		});
	}

	@Override
	public void onUserChanged(boolean isLogOut) {
	}
}
