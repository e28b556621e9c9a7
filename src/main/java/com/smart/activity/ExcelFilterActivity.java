/*
 * Lets the user build filter conditions over a spreadsheet app's fields, keep named common filters
 * on the server, and hand the built filter back to the calling screen. onCreate reads the app
 * config and an optional incoming filter, prepends two built-in fields (submitter and submission
 * time), snapshots the config, starts loading saved filters, then builds the views and rebuilds
 * rows from the incoming filter. Each chosen field becomes a row in filterRoot, tagged with its
 * field item and holding one or more operator/value rows; choosing a field removes it from
 * appConfig so it is not offered twice. suspendConnection reads the views back into a
 * FilterListContent, either returning it or keeping it in currentFilter for saving. Saved filters
 * live in savedFilterData, with savedFilterDataBackup as the snapshot that a failed upload rolls
 * back to.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DebouncedTouchListener;
import com.smart.base.DialogUtils2;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.content.FilterDataContent;
import com.smart.content.FilterDataContent.FilterSaveDataContent;
import com.smart.content.FilterDataContent.FilterSaveDataContent.FilterSaveDataListContent;
import com.smart.content.FilterListContent;
import com.smart.content.FilterListContent.FilterContent;
import com.smart.content.FilterListContent.OptionContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.FilterDialog;
import com.smart.custom.FilterSaveNameDialog;
import com.smart.net.ServerApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Screen state is split between the view tree (rows under filterRoot) and appConfig, whose field
 * lists hold only the fields not yet shown as rows; the two must be changed together.
 */
public class ExcelFilterActivity extends GroupsBaseActivity {
	private LinearLayout leftButton;
	private TextView titleText;
	private ApplicationConfigItem appConfig;
	/**
	 * Incoming filter to pre-populate rows; when absent, applyFilter does nothing and the screen
	 * starts empty.
	 */
	private FilterListContent searchMap;
	private LinearLayout filterRoot;
	private LinearLayout existFilterRoot;
	/**
	 * Maps each operator label shown in the UI to the operator name written into
	 * OptionContent.setType; a label missing from the map yields a null type.
	 */
	private HashMap<String, String> operatorMap;
	private RelativeLayout expandRoot;
	/**
	 * True while every saved filter is listed, false while only the first three are.
	 */
	private boolean expanded;
	private FilterSaveDataContent savedFilterData;
	private ImageView arrowIcon;
	/**
	 * Copy of appConfig taken after the two built-in fields are prepended, so restoring from it
	 * also brings those fields back.
	 */
	private ApplicationConfigItem originalConfig;
	/**
	 * Filled by suspendConnection; stays null when there are no rows, and is not reassigned when
	 * validation stops early.
	 */
	private FilterListContent currentFilter;
	/**
	 * Last copy of savedFilterData known to match the server, refreshed after a load and after
	 * each successful save.
	 */
	private FilterSaveDataContent savedFilterDataBackup;

	@Override
	public void onUserChanged(boolean isLogined) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excel_filter);
		appConfig = (ApplicationConfigItem) getIntent().getSerializableExtra("INTENT_EXCEL_FILTER_KEY");
		searchMap = (FilterListContent) getIntent().getSerializableExtra("INTENT_EXCEL_SEARCH_MAP_KEY");
		if (appConfig == null) {
			finish();
			return;
		}
		// The built-in fields are added only when the first user list has a content list; both are
		// inserted at index 0, so the submitter ends up first and the submission time second, the
		// latter typed "5" so it gets date pickers.
		if (appConfig.getExcel_app() != null && appConfig.getExcel_app().getUser_list() != null && !appConfig.getExcel_app().getUser_list().isEmpty() && appConfig.getExcel_app().getUser_list().get(0).getExcel_content_list() != null) {
			ShenpiCustomItemContent tijiaoTime = new ShenpiCustomItemContent();
			tijiaoTime.setName("提交时间");
			tijiaoTime.setKey("created");
			ShenpiCustomValueContent creatdedTime = new ShenpiCustomValueContent();
			creatdedTime.setType("5");
			tijiaoTime.setValue(creatdedTime);
			appConfig.getExcel_app().getUser_list().get(0).getExcel_content_list().add(0, tijiaoTime);
			ShenpiCustomItemContent tijiao = new ShenpiCustomItemContent();
			tijiao.setName("提交人");
			tijiao.setKey("creator");
			ShenpiCustomValueContent created = new ShenpiCustomValueContent();
			created.setType("");
			tijiao.setValue(created);
			appConfig.getExcel_app().getUser_list().get(0).getExcel_content_list().add(0, tijiao);
		}
		// Must run after the built-in fields are added and before any row removes fields from
		// appConfig.
		originalConfig = appConfig.deepCopy();
		// The load runs in the background; its onPostExecute runs on the main thread after
		// onCreate returns, so the views set up by initViews below exist by then.
		loadSavedFilters();
		initViews();
		// operatorMap is only read by suspendConnection, which runs from user events after
		// onCreate has finished.
		initOperators();
	}

	/**
	 * Replaces the working config with a fresh copy of the snapshot, making every field selectable
	 * again; callers clear or replace the rows so they do not keep fields that are now also listed
	 * as available.
	 */
	private void restoreConnection() {
		appConfig = originalConfig.deepCopy();
	}

	private void loadSavedFilters() {
		new FilterLoadTask().execute();
	}

	private void initOperators() {
		operatorMap = new HashMap<String, String>();
		operatorMap.put("包含", "contain");
		operatorMap.put("不包含", "notContain");
		operatorMap.put("等于", "equalTo");
		operatorMap.put("不等于", "notEqualTo");
		operatorMap.put("大于", "moreThan");
		operatorMap.put("之前", "before");
		operatorMap.put("之后", "after");
		operatorMap.put("介于", "between");
		operatorMap.put("大于或等于", "moreOrEqual");
		operatorMap.put("小于", "lessThan");
		operatorMap.put("小于或等于", "lessOrEqual");
	}

	private void initViews() {
		LinearLayout rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setVisibility(View.GONE);
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back in the title bar commits: the current rows are returned to the caller and
				// the screen finishes.
				suspendConnection(true);
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("筛选器");
		arrowIcon = (ImageView) findViewById(R.id.filter_errow);
		filterRoot = (LinearLayout) findViewById(R.id.filter_root);
		existFilterRoot = (LinearLayout) findViewById(R.id.exist_filter_root);
		expandRoot = (RelativeLayout) findViewById(R.id.expand_root);
		expandRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between showing the first three saved filters and all of them.
				showExistingFilters(savedFilterData, !expanded);
			}
		});
		TextView addFilterButton = (TextView) findViewById(R.id.add_btn);
		addFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreFilters(appConfig.getExcel_app());
			}
		});
		TextView confiredFilterButton = (TextView) findViewById(R.id.confire_btn);
		confiredFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(true);
			}
		});
		TextView resetButton = (TextView) findViewById(R.id.clean_all_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both steps happen together, since clearing the rows without restoring the config
				// would leave their fields unselectable; with no rows there is nothing to reset.
				if (filterRoot != null && filterRoot.getChildCount() > 0) {
					filterRoot.removeAllViews();
					restoreConnection();
				}
			}
		});
		TextView commonButton = (TextView) findViewById(R.id.filter_save_common);
		commonButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared first so that a validation failure inside suspendConnection, which
				// returns without assigning, is still seen as null below and shows the toast
				// asking to fill in conditions.
				currentFilter = null;
				suspendConnection(false);
				if (currentFilter == null) {
					CommonUtils.showToast("请填写筛选条件", 10);
				} else {
					// The naming dialog works on a copy, and that same copy is what gets appended
					// and uploaded when the user confirms.
					final FilterListContent temp = (FilterListContent) currentFilter.deepCopy();
					FilterSaveNameDialog dialog = new FilterSaveNameDialog(topActivity, temp, new FilterSaveNameDialog.SaveNameCallback() {
						
						@Override
						public void onResult(boolean isCommit) {
							if (isCommit) {
								saveFilter(temp);
							}
						}
					});
					dialog.show();
				}
			}
		});
		// Rebuilds rows from the filter passed in by the caller, if any.
		applyFilter(searchMap);
	}

	/**
	 * Creates the row for one field: the field is removed from every user list by key (so each
	 * field has at most one row), and its options, if present, become option rows. Each item's key
	 * is compared with equals, so keys are expected to be non-null.
	 */
	private void addFilterItem(final ShenpiCustomItemContent content) {
		for (ExcelAppApproverItem approver : appConfig.getExcel_app().getUser_list()) {
			if (approver != null && approver.getExcel_content_list() != null && !approver.getExcel_content_list().isEmpty()) {
				Iterator<ShenpiCustomItemContent> iterator = approver.getExcel_content_list().iterator();
				while (iterator.hasNext()) {
					ShenpiCustomItemContent item = iterator.next();
					if (item != null && item.getKey().equals(content.getKey())) {
						iterator.remove();
					}
				}
			}
		}
		final View filterItem = getLayoutInflater().inflate(R.layout.listarray_filter_item, null);
		final LinearLayout filterChildRoot = (LinearLayout) filterItem.findViewById(R.id.filter_child_root);
		// The tag is how suspendConnection later recovers which field a row stands for.
		filterChildRoot.setTag(content);
		final ImageView filterAddBtn = (ImageView) filterItem.findViewById(R.id.filter_add_btn);
		TextView itemName = (TextView) filterItem.findViewById(R.id.item_name);
		TextView deleteBtn = (TextView) filterItem.findViewById(R.id.filter_root_delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterRoot.removeView(filterItem);
				// Deleting a row returns its field to the first user list's content list, making
				// it selectable again.
				appConfig.getExcel_app().getUser_list().get(0).getExcel_content_list().add(content);
			}
		});
		filterAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFilterOption(filterChildRoot, content, null);
			}
		});
		itemName.setText(content.getName());
		filterRoot.addView(filterItem);
		// Options attached by applyFilter are replayed as option rows, one per OptionContent.
		if (content.getValue().getFilter_iptions() != null && !content.getValue().getFilter_iptions().isEmpty()) {
			for (OptionContent option : content.getValue().getFilter_iptions()) {
				addFilterOption(filterChildRoot, content, option);
			}
		}
		// Guarantees at least one empty option row, so a new field always shows an input.
		if (filterChildRoot.getChildCount() == 0) {
			addFilterOption(filterChildRoot, content, null);
		}
	}

	/**
	 * Adds one operator/value row under a field; option is null for a blank row and otherwise
	 * pre-fills the operator label and value(s). The second input (timeText) and its divider stay
	 * hidden unless the operator is between.
	 */
	private void addFilterOption(final LinearLayout filterChildRoot, final ShenpiCustomItemContent content, OptionContent option) {
		final View filterContainItem = getLayoutInflater().inflate(R.layout.listarray_filter_contain_item, null);
		ImageView deleteBtn = (ImageView) filterContainItem.findViewById(R.id.delete_btn);
		final ImageView divideTime = (ImageView) filterContainItem.findViewById(R.id.divide_time);
		final EditText timeText = (EditText) filterContainItem.findViewById(R.id.time_text);
		final EditText valueText = (EditText) filterContainItem.findViewById(R.id.value_text);
		final TextView containText = (TextView) filterContainItem.findViewById(R.id.contain_text);
		divideTime.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		containText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOperatorPicker(content, containText, new OperatorListener() {
					
					@Override
					public void onOperatorSelected(String operator) {
						toggleRangeViews(operator, divideTime, timeText);
					}
				});
			}
		});
		// Default operator depends on the field type: "3" and the date types "5"/"6" start at 等于
		// (equalTo), any other type at 包含 (contain). Only the date types get tap-to-pick date
		// inputs.
		if (content.getValue().getType().equals("3")) {
			containText.setText("等于");
		} else if (content.getValue().getType().equals("5") || content.getValue().getType().equals("6")) {
			valueText.setOnTouchListener(new DebouncedTouchListener(true) {
				
				@Override
				public void onTap() {
					showDatePicker(valueText);
				}
			});
			timeText.setOnTouchListener(new DebouncedTouchListener(true) {
				
				@Override
				public void onTap() {
					showDatePicker(timeText);
				}
			});
			containText.setText("等于");
		} else {
			containText.setText("包含");
		}
		// Two or more contents mean a range: the first goes into the value field, the second into
		// the hidden second field, which is then shown. A single non-empty content fills only the
		// value field. In both cases the saved label overrides the default operator.
		if (option != null && option.getContents() != null && option.getContents().size() > 1) {
			containText.setText(option.getTitle());
			valueText.setText(option.getContents().get(0));
			timeText.setText(option.getContents().get(1));
			divideTime.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);
		} else if (option != null && option.getContent() != null && !option.getContent().equals("")) {
			containText.setText(option.getTitle());
			valueText.setText(option.getContent());
		}
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterChildRoot.removeView(filterContainItem);
			}
		});
		// Focus is cleared and the cursor moved to the end of any pre-filled text before the row
		// is attached.
		timeText.clearFocus();
		valueText.clearFocus();
		valueText.setSelection(valueText.getText().toString().length());
		timeText.setSelection(timeText.getText().toString().length());
		filterChildRoot.addView(filterContainItem);
	}

	/**
	 * Only 介于 (between) needs a second value; choosing any other label hides the second field
	 * again without clearing its text, and suspendConnection then ignores it.
	 */
	private void toggleRangeViews(String operator, ImageView divideTime, EditText timeText) {
		if (operator.equals("介于")) {
			divideTime.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);
		} else {
			divideTime.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the operator labels offered for a field type; each list ends with 取消 (cancel), which
	 * showOperatorPicker treats as dismissing without a change. Type "3" gets eight entries with
	 * ordered comparisons, "5"/"6" get five date entries, and anything else gets the five text
	 * entries.
	 */
	private List<String> setLabel(String type) {
		List<String> label = null;
		String strings[] = { "包含", "不包含", "等于", "不等于", "取消" };
		List<String> image_label = Arrays.asList(strings);
		String strings1[] = { "等于", "不等于", "大于", "大于或等于", "小于", "小于或等于", "介于", "取消" };
		List<String> label1 = Arrays.asList(strings1);
		String strings2[] = { "等于", "之前", "之后", "介于", "取消" };
		List<String> label2 = Arrays.asList(strings2);
		if (type.equals("3")) {
			label = label1;
		} else if (type.equals("5") || type.equals("6")) {
			label = label2;
		} else {
			label = image_label;
		}
		return label;
	}

	/**
	 * Returns the built filter under result code 75; filterList is null when no field rows exist.
	 */
	private void returnResult(FilterListContent filterList) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_EXCEL_FILTER_VALUES", filterList);
		setResult(75, intent);
		finish();
	}

	/**
	 * Collects the fields still available across all user lists; since added fields were removed
	 * from these lists, the dialog only offers fields that have no row yet.
	 */
	public void showMoreFilters(ExcelAppModuleContent appContent) {
		ArrayList<ShenpiCustomItemContent> excels = new ArrayList<ShenpiCustomItemContent>();
		if (appContent.getUser_list() != null && !appContent.getUser_list().isEmpty()) {
			for (ExcelAppApproverItem approver : appContent.getUser_list()) {
				if (approver != null && approver.getExcel_content_list() != null && !approver.getExcel_content_list().isEmpty()) {
					excels.addAll(approver.getExcel_content_list());
				}
			}
		}
		// When every field already has a row, a toast says there are no more filter conditions.
		if (excels != null && !excels.isEmpty()) {
			FilterDialog dialog = new FilterDialog(topActivity, excels);
			dialog.setListener(new FilterDialog.OnFilterSelectedListener() {
				@Override
				public void onItemSelected(ShenpiCustomItemContent item) {
					addFilterItem(item);
				}
			});
			dialog.show();
		} else {
			CommonUtils.showToast("没有更多筛选条件了！", 10);
		}
	}

	/**
	 * Shows the operator list for the field's type; selecting a real operator updates the label
	 * and notifies the listener, which shows or hides the range input.
	 */
	public void showOperatorPicker(final ShenpiCustomItemContent content, final TextView containText, final OperatorListener listener) {
		List<String> label = setLabel(content.getValue().getType());
		final CharSequence items[] = label.toArray(new CharSequence[label.size()]);
		AlertDialog dialog = DialogUtils2.createTitledDialog(topActivity, "").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence containName = items[which];
				if (!containName.equals("取消")) {
					containText.setText(containName);
					if (listener != null) {
						listener.onOperatorSelected(containName.toString());
					}
				}
			}
		}).setTitle("请选择").create();
		dialog.show();
	}

	private interface OperatorListener {
		void onOperatorSelected(String operator);
	}

	/**
	 * The picker is seeded with today's date, its month passed zero-based (the +1 and -1 cancel
	 * out).
	 */
	private void showDatePicker(final TextView textView) {
		final GregorianCalendar aCalendar = new GregorianCalendar();
		int year = aCalendar.get(GregorianCalendar.YEAR);
		/** 月是从0开始的 */
		int month = aCalendar.get(GregorianCalendar.MONTH) + 1;
		int day = aCalendar.get(GregorianCalendar.DAY_OF_MONTH);
		final DateTimePicker dateTimePicker = new DateTimePicker(this);
		dateTimePicker.initDate(year, month - 1, day);
		final AlertDialog addDialog = DialogUtils2.createTitledDialog(this, "选择时间").setView(dateTimePicker.getView()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// One is subtracted from the picker's month before building the calendar, which
				// takes zero-based months; hours and minutes are set to zero, and only the date
				// part is written as yyyy-MM-dd.
				int month = dateTimePicker.getMonth() ;
				int day = dateTimePicker.getDay();
				int year = dateTimePicker.getYear();
				GregorianCalendar aCalendar = new GregorianCalendar(year, month - 1, day, 0, 0);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String timeString = df.format(aCalendar.getTime());
				textView.setText(timeString);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
		// The dialog title follows the picker's current date text as the user scrolls.
		dateTimePicker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				addDialog.setTitle(dateTimePicker.getDateText());
			}
		});
		addDialog.setTitle(dateTimePicker.getDateText());
	}

	/**
	 * Reads the rows back into a FilterListContent: each field row gives a FilterContent (field
	 * path, title, type "date" for types "5"/"6" or the raw type otherwise), and each option row
	 * gives an OptionContent. Every value must be filled; the first empty one stops the whole
	 * method with a toast, leaving currentFilter unchanged and not finishing.
	 */
	public void suspendConnection(boolean isCommit) {
		FilterListContent filterList = null;
		if (filterRoot != null && filterRoot.getChildCount() > 0) {
			filterList = new FilterListContent();
			ArrayList<FilterContent> filters = new ArrayList<FilterContent>();
			for (int i = 0; i < filterRoot.getChildCount(); i++) {
				FilterContent filter = new FilterContent();
				View filterItem = filterRoot.getChildAt(i);
				LinearLayout filterChildRoot = (LinearLayout) filterItem.findViewById(R.id.filter_child_root);
				ShenpiCustomItemContent content = (ShenpiCustomItemContent) filterChildRoot.getTag();
				filter.setField(toFilterField(content.getKey()));
				filter.setTitle(content.getName());
				if (content.getValue().getType().equals("5") || content.getValue().getType().equals("6")) {
					filter.setType("date");
				} else {
					filter.setType(content.getValue().getType());
				}
				// A field row with no option rows (all deleted) is still added, just without
				// options.
				if (filterChildRoot.getChildCount() > 0) {
					ArrayList<OptionContent> options = new ArrayList<OptionContent>();
					for (int j = 0; j < filterChildRoot.getChildCount(); j++) {
						OptionContent option = new OptionContent();
						View optionItem = filterChildRoot.getChildAt(j);
						TextView containText = (TextView) optionItem.findViewById(R.id.contain_text);
						EditText valueText = (EditText) optionItem.findViewById(R.id.value_text);
						EditText timeText = (EditText) optionItem.findViewById(R.id.time_text);
						String containStr = containText.getText().toString();
						option.setTitle(containStr);
						option.setType(operatorMap.get(containStr));
						ArrayList<String> contents = null;
						// A between option stores its two values in contents; every other operator
						// stores one value in content and leaves contents null.
						if (containText.getText().toString().equals("介于")) {
							contents = new ArrayList<String>();
							String start = valueText.getText().toString();
							String end = timeText.getText().toString();
							if (start.equals("") || end.equals("")) {
								// The message names the field and the 1-based option position,
								// e.g. an empty second option under a field reports item 2.
								CommonUtils.showToast("请填写“" + content.getName() + "”中第" + (j + 1) + "项的筛选条件", 10);
								return;
							}
							contents.add(start);
							contents.add(end);
						} else {
							if (valueText.getText().toString().equals("")) {
								CommonUtils.showToast("请填写“" + content.getName() + "”中第" + (j + 1) + "项的筛选条件", 10);
								return;
							}
							option.setContent(valueText.getText().toString());
						}
						option.setContents(contents);
						options.add(option);
					}
					filter.setOptions(options);
				}
				filters.add(filter);
			}
			filterList.setFilters(filters);
		}
		// Null here when there are no rows, in which case committing returns null to the caller.
		currentFilter = filterList;
		if (isCommit) {
			returnResult(filterList);
		}
	}

	/**
	 * The two built-in keys pass through unchanged; any other key is turned into its field path
	 * through the config snapshot, or "" when the snapshot has no app.
	 */
	private String toFilterField(String key) {
		return key.equals("creator") ? "creator" : key.equals("created") ? "created" : (originalConfig == null || originalConfig.getExcel_app() == null) ? "" : originalConfig.getExcel_app().getSortFiledNotEndValue(key);
	}

	/**
	 * Rebuilds the saved-filter list: with more than three saved filters the expander is shown;
	 * collapsed, only entries at indices 0 to 2 are added, expanded, all are. The index limit
	 * counts skipped entries too.
	 */
	private void showExistingFilters(final FilterSaveDataContent filterSaveDataContent, boolean isExpand) {
		if (existFilterRoot != null && existFilterRoot.getChildCount() > 0) {
			existFilterRoot.removeAllViews();
		}
		if (filterSaveDataContent.getContent() != null && filterSaveDataContent.getContent().getCommonFilter() != null && !savedFilterData.getContent().getCommonFilter().isEmpty()) {
			if (filterSaveDataContent.getContent().getCommonFilter().size() > 3) {
				expandRoot.setVisibility(View.VISIBLE);
			} else {
				expandRoot.setVisibility(View.GONE);
			}
			for (int i = 0; i < filterSaveDataContent.getContent().getCommonFilter().size(); i++) {
				final FilterListContent filter = filterSaveDataContent.getContent().getCommonFilter().get(i);
				// Entries whose first condition has an empty field are not listed.
				if (filter != null && filter.getFilters() != null && !filter.getFilters().isEmpty() && filter.getFilters().get(0).getField().equals("")) {
					continue;
				}
				View filterItem = getLayoutInflater().inflate(R.layout.listarray_exist_filter_item, null);
				TextView filterName = (TextView) filterItem.findViewById(R.id.filter_name);
				RelativeLayout filterRootEx = (RelativeLayout) filterItem.findViewById(R.id.exist_filter_root_ex);
				filterRootEx.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Restoring first makes the fields of the current rows available again
						// before the saved filter's rows remove their own fields.
						restoreConnection();
						applyFilter(filter);
					}
				});
				filterName.setText(filter.getName());
				ImageView deleteBtn = (ImageView) filterItem.findViewById(R.id.exsit_filter_delete_btn);
				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteExistingFilter(filter);
					}
				});
				if (isExpand) {
					arrowIcon.setImageResource(R.drawable.com_arrowup_ico);
					existFilterRoot.addView(filterItem);
				} else if (i < 3) {
					arrowIcon.setImageResource(R.drawable.com_arrowdown_ico);
					existFilterRoot.addView(filterItem);
				}
			}
		}
		// Recorded even when nothing was listed, so the next expander tap shows the opposite
		// state.
		expanded = isExpand;
	}

	/**
	 * Removes the entry from the in-memory list and uploads the whole remaining list; the list is
	 * re-rendered only after the upload succeeds.
	 */
	private void deleteExistingFilter(final FilterListContent filterListContent) {
		if (savedFilterData != null && savedFilterData.getContent() != null && savedFilterData.getContent().getCommonFilter() != null) {
			savedFilterData.getContent().getCommonFilter().remove(filterListContent);
			new FilterSaveTask().execute();
		}
	}

	/**
	 * Creates any missing container on first save, stamps the app id when empty, appends the
	 * filter and uploads the full list; getApp_id() is compared with equals, so it is expected to
	 * be non-null.
	 */
	private void saveFilter(final FilterListContent content) {
		if (savedFilterData == null) {
			savedFilterData = new FilterSaveDataContent();
		}
		if (savedFilterData.getContent() == null) {
			savedFilterData.setContent(new FilterSaveDataListContent());
		}
		if (savedFilterData.getContent().getApp_id().equals("")) {
			savedFilterData.getContent().setApp_id(appConfig.getApp_id());
		}
		if (savedFilterData.getContent().getCommonFilter() == null) {
			savedFilterData.getContent().setCommonFilter(new ArrayList<FilterListContent>());
		}
		savedFilterData.getContent().getCommonFilter().add(content);
		new FilterSaveTask().execute();
	}

	/**
	 * Replaces the rows with those described by the filter; it does not restore the config itself,
	 * so callers either start from a fresh config or call restoreConnection first.
	 */
	private void applyFilter(FilterListContent filterListContent) {
		if (filterListContent != null) {
			if (filterRoot != null && filterRoot.getChildCount() > 0) {
				filterRoot.removeAllViews();
			}
			if (filterListContent.getFilters() != null && !filterListContent.getFilters().isEmpty()) {
				for (FilterContent filterContent : filterListContent.getFilters()) {
					ShenpiCustomItemContent content = null;
					// The built-in fields are rebuilt from scratch here, since a field path lookup
					// is used only for the other fields.
					if (filterContent.getField().equals("creator")) {
						content = new ShenpiCustomItemContent();
						content.setName("提交人");
						content.setKey("creator");
						ShenpiCustomValueContent value = new ShenpiCustomValueContent();
						value.setType("");
						content.setValue(value);
						content.getValue().setFilter_iptions(filterContent.getOptions());
					} else if (filterContent.getField().equals("created")) {
						content = new ShenpiCustomItemContent();
						content.setName("提交时间");
						content.setKey("created");
						ShenpiCustomValueContent value = new ShenpiCustomValueContent();
						value.setType("5");
						content.setValue(value);
						content.getValue().setFilter_iptions(filterContent.getOptions());
					} else {
						// Other fields are resolved by block id and item id parsed from the field
						// path; a field that cannot be resolved is skipped without notice.
						ExcelAppApproverItem excelApproverItem = appConfig.getExcel_app().findBlockById(extractItemId(filterContent.getField(), true));
						if (excelApproverItem != null && excelApproverItem.getExcel_content_list() != null) {
							ShenpiCustomItemContent findItem = excelApproverItem.findItem(extractItemId(filterContent.getField(), false));
							if (findItem != null) {
								// A deep copy is made so attaching the saved options does not
								// change the item held in the config.
								content = (ShenpiCustomItemContent) findItem.deepCopy();
								content.getValue().setFilter_iptions(filterContent.getOptions());
							}
						}
					}
					if (content != null) {
						addFilterItem(content);
					}
				}
			}
		}
	}

	// A field has five dot-separated parts: the block id at index 1, the item id at index 3.
	private String extractItemId(String parameters, boolean isBlock) {
		String splits[] = parameters.split("[.]");
		// For example "p.b7.q.i3.r" gives "b7" for a block lookup and "i3" for an item lookup; a
		// path with any other number of parts gives "".
		return splits.length == 5 ? (isBlock ? splits[1] : splits[3]) : "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key commits like the title-bar button and is consumed; other keys go to the
		// default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			suspendConnection(true);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Fetches every saved filter set in the background into a field, then on the main thread picks
	 * the entries matching this app. Each match replaces savedFilterData and redraws the list, so
	 * with several matches the last one wins.
	 */
	private class FilterLoadTask extends AsyncTask {
		private FilterDataContent result;

		@Override
		protected Object doInBackground(Object... params) {
			result = ServerApi.getCustomAppConfig("");
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgress("请稍候...");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object results) {
			dismissProgress();
			if (CommonUtils.checkResponseSuccess(result, topActivity, false)) {
				if (result != null && result.getData() != null && !result.getData().isEmpty()) {
					for (FilterSaveDataContent filterContent : result.getData()) {
						if (filterContent != null && filterContent.getContent() != null && filterContent.getContent().getApp_id().equals(appConfig.getApp_id())) {
							savedFilterData = filterContent;
							// The backup is a separate copy so later edits to savedFilterData do
							// not alter the rollback point.
							savedFilterDataBackup = filterContent.deepCopy();
							showExistingFilters(filterContent, false);
						}
					}
				}
			} else {
				CommonUtils.showToast("获取数据失败,请重试!", 10);
			}
			super.onPostExecute(results);
		}
	}
	
	/**
	 * Uploads the whole content of savedFilterData, serialized with NonEmptyValueFilter, under its
	 * id; it runs after each add or delete of a saved filter.
	 */
	private class FilterSaveTask extends AsyncTask {
		private BaseContent saveResult;
		
		@Override
		protected Object doInBackground(Object... params) {
			saveResult = ServerApi.storeDataByJson(JSON.toJSONString(savedFilterData.getContent(), new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]), savedFilterData.getId(), "customApp_config", "0");
			return null;
		}

		@Override
		protected void onPreExecute() {
			topActivity.showSubmitProgress();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object results) {
			topActivity.dismissProgress();
			if (CommonUtils.checkResponseSuccess(saveResult, topActivity, false)) {
				// The list is redrawn in its current expanded state, and the backup is refreshed
				// so a later failure rolls back to this saved state.
				showExistingFilters(savedFilterData, expanded);
				savedFilterDataBackup = savedFilterData.deepCopy();
				CommonUtils.showToast("提交成功", 10);
			} else {
				// On failure this rolls back to the snapshot taken at load or at the last successful
				// save, dropping the failed add or delete.
				savedFilterData = savedFilterDataBackup == null ? null : savedFilterDataBackup.deepCopy();
				CommonUtils.showToast("提交失败", 10);
			}
			super.onPostExecute(results);
		}
	}

}
