/*
 * Shows the records of one table app in a scrolling grid with a fixed header row and a fixed left
 * column, loaded from the server in pages of 20. onCreate reads the app id from the intent, builds
 * the views and adapter, then loadApplication copies the app config and derives columnItems.
 * Loading then starts, or waits behind an init-config view. loadPage runs an ExcelTableTask, whose
 * buildContent picks a keyword search or a sorted, filtered list; the callback merges rows into
 * excelItems and redraws through ExcelTableAdapter. Sorting, searching, filtering and results from
 * other screens all go back through restoreConnection, which restarts at page 1.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.InitTableAppView;
import com.smart.base.Router;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleListContent;
import com.smart.content.FilterListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.LoadingView;
import com.smart.custom.tableFixHeaders.TableFixHeaders;
import com.smart.custom.tableFixHeaders.TableFixHeadersAdapter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

/**
 * Also acts as the InitTableListener for the init-config view, so onAppCleared and onInitSaved are
 * called back from it.
 */
public class ExcelTableActivity extends GroupsBaseActivity implements InitTableAppView.InitTableListener {
    /**
     * In dp. getWidth uses it both as the width held back from the screen and as the lower bound
     * of each column.
     */
    private static final int MIN_COLUMN_WIDTH = 80;
    /**
     * These five values match what getItemViewType returns, which is why getViewTypeCount returns
     * 5.
     */
    private static final int TYPE_FIRST_HEADER = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FIRST_BODY = 2;
    private static final int TYPE_BODY = 3;
    private static final int TYPE_ORDER_NUMBER = 4;
    public static final String ACTION_NOTIFY_EXCEL_TABLE = "action.notify.ai.exceltable";


    private String appId = "";
    private LinearLayout headerBar;
    private TextView headerTitle;
    private LinearLayout leftButton;
    private ImageView createButton;
    private LinearLayout bottomDivider;
    private LinearLayout rightButton;
    private ImageView filterButton;
    private TextView titleText;

    private TableFixHeaders tableView;


    /**
     * Rows in display order. Page 1 replaces the list, later pages append to it, and the adapter
     * reads it by row index.
     */
    private ArrayList<ExcelAppModuleContent> excelItems = new ArrayList<ExcelAppModuleContent>();
    private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
    /**
     * Index 0 is an empty-named placeholder for the submitter/time column. When showFirstColumn is
     * false, the adapter adds 1 to every column index to skip it.
     */
    private ArrayList<ShenpiCustomItemContent> columnItems = new ArrayList<ShenpiCustomItemContent>();

    /**
     * Updated only after a successful load, so a failed load-more asks for the same page again
     * next time.
     */
    private int currentPage = 1;
    /**
     * Non-null while a request is in flight. loadPage cancels it before starting a new one, and
     * sortBy refuses to act while it is set.
     */
    private ExcelTableTask loadTask = null;
    private ExcelTableAdapter tableAdapter = null;
    /**
     * An empty value selects the submitter/time column; any other value is a name produced by
     * setLabel.
     */
    private String sortField = "";
    private boolean sortDescending = false;

    /**
     * Non-null only while the init-config view is open. While it is, onActivityResult hands every
     * result to it.
     */
    private InitTableAppView editHelper = null;


    private boolean showFirstColumn = true;


    /**
     * Taken from the intent and sent with every non-search list request.
     */
    private String filterField;
    private String filterValue;

    /**
     * Set from the filter screen's result. Cleared by the clear button, or by buildContent when a
     * keyword search runs.
     */
    private FilterListContent filterContent = null;

    private EditText searchEdit;
    private ImageView cleanButton;

    private LoadingView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_table);
        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        filterField = getIntent().getStringExtra("INTENT_EXCEL_FILTER_FIELD");
        filterValue = getIntent().getStringExtra("INTENT_EXCEL_FILTER_VALUE");
        initViews();

        // loadApplication has already finished the activity when it returns false, so nothing
        // below runs for a missing app.
        if (loadApplication()) {
            if (appConfig.isShowAddBtn()) {
                createButton.setVisibility(View.VISIBLE);
            } else {
                createButton.setVisibility(View.GONE);
            }
            if (appConfig.isHideCreator()) {
                showFirstColumn = false;
            }
            // With config_init present and be_changed equal to "0", the init view is shown first
            // and loading waits for onInitSaved. If show() returns false, loading starts at once.
            if (appConfig != null && appConfig.getConfig_init() != null
                    && appConfig.getConfig_init().getBe_changed().equals("0")) {
                editHelper = new InitTableAppView(this, appId, appConfig.getConfig_init().getName(), this);
                if (!editHelper.show()) {
                    restoreConnection();
                    editHelper = null;
                }
            } else {
                restoreConnection();
            }

        }
    }

    /**
     * Only the newest request may update the table: an earlier task is cancelled before the new
     * one is created.
     */
    private void loadPage(final int page) {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        loadTask = new ExcelTableTask(page);
        loadTask.setListener(new RequestCallback() {

            @Override
            public void onComplete(BaseContent content) {
                // Cleared first so that sortBy accepts clicks again once a response has arrived.
                loadTask = null;
                loadingView.setVisibility(View.GONE);

                ExcelAppModuleListContent response = (ExcelAppModuleListContent) content;
                if (CommonUtils.checkResponseSuccess(response, ExcelTableActivity.this, false)) {
                    // The old rows are dropped only when the response succeeds; on failure page 1
                    // keeps what was shown.
                    if (page == 1) {
                        excelItems.clear();
                    }
                    if (response.getData() != null) {
                        // Only page 1 is reordered. Rows on later pages are appended as returned,
                        // even if they are pinned.
                        if (page == 1) {
                            // Pinned rows come first
                            ArrayList<ExcelAppModuleContent> array = new ArrayList<ExcelAppModuleContent>();
                            ArrayList<ExcelAppModuleContent> ary = new ArrayList<ExcelAppModuleContent>();
                            // Splits the rows into pinned and unpinned by checking the row id
                            // against the app's show_id. Each group keeps the server's order.
                            for (ExcelAppModuleContent item : response.getData()) {
                                if (ChatDataManager.getInstance().hasTableAppId(appConfig.getShow_id(), item.getId())) {
                                    array.add(item);
                                } else {
                                    ary.add(item);
                                }
                            }
                            excelItems.addAll(array);
                            excelItems.addAll(ary);

                            // The total-count toast appears only when a filter from the filter
                            // screen is active.
                            if (filterContent != null && (response != null && response.getData() != null)) {
                                CommonUtils.showToast("筛选到" + ((ExcelAppModuleListContent) content).getTotal_count() + "条数据",
                                        10);
                            }
                        } else {
                            excelItems.addAll(response.getData());

                        }
                    }
                    // A full page means more may follow. For example, 20 rows enable load-more,
                    // while 13 rows or null data finish it.
                    if (response.getData() != null && response.getData().size() == 20) {
                        tableView.enableLoadMore();
                    } else {
                        tableView.finishLoadMore();
                    }
                    currentPage = page;
                    tableAdapter.notifyDataSetChanged();
                } else {
                    tableView.finishLoadMore();

                }
            }

            @Override
            public void onStart() {
                // The first page shows the full-screen loading view; later pages use the table's
                // footer indicator.
                if (page == 1) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    tableView.showLoadingMore();
                }
            }

        });
        loadTask.execute2();
    }

    /**
     * Empties the table and redraws it before requesting page 1, so stale rows are not shown while
     * the new query runs.
     */
    private void restoreConnection() {
        tableView.finishLoadMore();
        excelItems.clear();
        tableAdapter.notifyDataSetChanged();
        loadPage(1);
    }

    private void initViews() {
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        tableView = (TableFixHeaders) findViewById(R.id.excel_table);
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        createButton = (ImageView) findViewById(R.id.create_excel_btn);
        bottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        bottomDivider.setVisibility(View.GONE);
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);
        filterButton = (ImageView) findViewById(R.id.groups_titlebar_right_image2);
        filterButton.setImageResource(R.drawable.com_filter_btn);

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ActivityNavigator.startCreateExcel(ExcelTableActivity.this, appId, null, false);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current config and filter to the filter screen. The branch for result
                // 75 in onActivityResult reads what it returns.
                ActivityNavigator.startExcelFilter(topActivity, appConfig, filterContent);
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        tableView.setListener(new TableFixHeaders.TableListener() {

            @Override
            public void onLoadMore() {
                // Loads the page after the last successful one.
                loadPage(currentPage + 1);
            }

            @Override
            public void onRefresh() {

            }
        });
        // The adapter is created before loadApplication fills columnItems. It reads that list
        // live, so the later fill shows without a new adapter.
        tableAdapter = new ExcelTableAdapter();
        tableView.setAdapter(tableAdapter);
        initSearchView();
    }

    private void initSearchView() {
        searchEdit = (EditText) findViewById(R.id.search_view_edit);
        // Starts unfocused with a hidden cursor. The text watcher and touch handler switch the
        // alignment and cursor later.
        searchEdit.clearFocus();
        searchEdit.setCursorVisible(false);

        cleanButton = (ImageView) findViewById(R.id.clean_btn);

        cleanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the keyword and drops any filter, then reloads the unfiltered list.
                // setText("") also runs the watcher, which hides this button.
                searchEdit.setText("");
                if (filterContent != null) {
                    filterContent = null;
                }
                restoreConnection();
            }
        });

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action reloads, and buildContent reads the field's text at that
                // point. Returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CommonUtils.hideKeyboard(topActivity, searchEdit);
                    restoreConnection();
                }

                return true;
            }
        });

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Blank or whitespace-only text counts as empty: the hint stays centred and the
                // clear button is hidden.
                if (!text.toString().trim().equals("")) {
                    cleanButton.setVisibility(View.VISIBLE);
                    searchEdit.setCursorVisible(true);
                    if (searchEdit.getGravity() != (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {
                        searchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                } else {
                    if (searchEdit.getGravity() != Gravity.CENTER) {
                        searchEdit.setGravity(Gravity.CENTER);
                    }
                    searchEdit.setCursorVisible(false);
                    cleanButton.setVisibility(View.GONE);
                }
            }
        };
        searchEdit.addTextChangedListener(watcher);

        searchEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed, so the keyboard is opened by hand with a delay and the
                // field is left-aligned for typing.
                CommonUtils.showKeyboardDelayed(topActivity, searchEdit);
                searchEdit.setCursorVisible(true);
                searchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                return true;
            }
        });
    }

    @Override
    public void onUserChanged(boolean isLogon) {
    }

    /**
     * Rebuilds the columns from user_list. The placeholder goes first, then, for each user entry,
     * an approver column if the type is "2" and it is visible, then each visible content item. If
     * user_list is null, the list stays empty.
     */
    private void buildColumns() {
        columnItems.clear();
        if (appConfig.getExcel_app().getUser_list() != null) {

            // 制作第一列
            ShenpiCustomItemContent editorColumn = new ShenpiCustomItemContent();
            editorColumn.setName("");
            columnItems.add(editorColumn);
            for (ExcelAppModuleContent.ExcelAppApproverItem item : appConfig.getExcel_app().getUser_list()) {
                if (item != null) {
                    if (item.getExcel_user_type().equals("2")) {
                        if (item.checkIsShowUserTable()) {
                            ShenpiCustomItemContent child = item.buildApproverItem(false);
                            columnItems.add(child);
                        }
                    }
                    if (item.getExcel_content_list() != null) {
                        for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
                            if (subItem.checkIsShowItemTable()) {
                                columnItems.add(subItem);
                                // Columns shown in the grid are marked not editable.
                                subItem.setCan_edit(false);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns a column key into the server sort name. The header arrow and sortBy both go through
     * it, so the highlighted column always matches the sort field sent. Returns "" when there is
     * no config.
     */
    private String setLabel(String dataKey) {
        return appConfig != null && appConfig.getExcel_app() != null ? appConfig.getExcel_app().getSortFiled(dataKey)
                : "";
    }

    /**
     * Looks up the app by id and keeps the deepCopy result. A missing app finishes the activity
     * and returns false. onInitSaved calls this again to pick up the saved config.
     */
    private boolean loadApplication() {
        ApplicationConfigContent.ApplicationConfigItem item = AppSettings.getTableAppById(appId);
        if (item == null) {
            finish();
            CommonUtils.showToast("应用不存在", 10);
            return false;
        }
        appConfig = item.deepCopy();
        titleText.setText(appConfig.getName());
        buildColumns();
        return true;
    }

    private void removeExcelItem(String excelId) {
        for (ExcelAppModuleContent item : excelItems) {
            if (item.getId().equals(excelId)) {
                // Stops right after removing, because continuing an enhanced for loop over a list
                // just changed would throw ConcurrentModificationException. Only the first
                // matching id is removed.
                excelItems.remove(item);
                break;
            }
        }
        tableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int currentRequest, int result, Intent data) {

        super.onActivityResult(currentRequest, result, data);

        // 如果正在修改配置
        if (editHelper != null) {
            // While the init view is open, it receives every result and none of the branches below
            // run.
            editHelper.onActivityResult(currentRequest, result, data);
        } else if (currentRequest == 83 && result == Activity.RESULT_OK) {
            restoreConnection();
        } else if (result == 62) {
            // Result 62 carries the id of a row to take out of the table, without reloading.
            String excelId = data.getStringExtra("INTENT_EXCEL_ID");
            removeExcelItem(excelId);
        } else if (result == 63) {
            // Result 63 carries a full record, which replaces the row with the same id in place,
            // so its position is kept.
            ExcelAppModuleContent excel = (ExcelAppModuleContent) data
                    .getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
            if (excel != null) {
                for (ExcelAppModuleContent item : excelItems) {
                    if (item.getId().equals(excel.getId())) {
                        int index = excelItems.indexOf(item);
                        excelItems.set(index, excel);
                        tableAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else if (result == 75) {
            // Clearing the keyword makes buildContent take the filter branch instead of dropping
            // the new filter. The icon shows whether a filter came back.
            searchEdit.setText("");
            searchEdit.clearFocus();
            filterContent = (FilterListContent) data.getSerializableExtra("INTENT_EXCEL_FILTER_VALUES");
            if (filterContent == null) {
                filterButton.setImageResource(R.drawable.com_filter_btn);
            } else {
                filterButton.setImageResource(R.drawable.com_filter_p_btn);
            }
            restoreConnection();
        }
    }

    @Override
    public void onAppCleared() {
        finish();
    }

    @Override
    public void onInitSaved() {
        // Reloads the config before restarting the list, so the columns reflect what was saved.
        // The helper is set to null afterwards so later results reach the normal branches.
        loadApplication();

        restoreConnection();

        editHelper.dismiss();
        editHelper = null;
    }

    @Override
    public void onBroadcastEvent(int action, Object params) {
        super.onBroadcastEvent(action, params);
        // Action 21 only redraws the cells; no data is reloaded.
        if (action == 21) {
            tableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row -1 is the header row and column -1 is the left number column. getItemViewType maps every
     * other cell to a builder below.
     */
    public class ExcelTableAdapter extends TableFixHeadersAdapter {

        @Override
        public int getRowCount() {
            return excelItems.size();
        }

        @Override
        public int getColumnCount() {
            // For example, with 5 entries in columnItems and the submitter column hidden, 4
            // columns are shown, and column 0 maps to columnItems[1].
            return showFirstColumn ? columnItems.size() : columnItems.size() - 1;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            View view = null;
            switch (getItemViewType(row, column)) {
            case TYPE_FIRST_HEADER: {
                view = buildFirstHeader(row, column, convertView, parent);
                break;
            }
            case TYPE_HEADER: {
                view = buildColumnHeader(row, column, convertView, parent);
                break;
            }
            case TYPE_FIRST_BODY: {
                view = buildFirstBodyCell(row, column, convertView, parent);
                break;
            }
            case TYPE_BODY: {
                view = buildBodyCell(row, column, convertView, parent);
                break;
            }
            case TYPE_ORDER_NUMBER: {
                // This case falls into default, which only breaks, so the view built here is
                // returned.
                view = buildOrderNumber(row, column, convertView, parent);

            }
            default:
                break;
            }
            return view;
        }

        /**
         * Header of the submitter/time column. Its arrow shows when sortField is empty, and the
         * top arrow means descending.
         */
        private View buildFirstHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
            }
            TextView labelText = (TextView) convertView.findViewById(R.id.excel_head_title);
            labelText.setText("提交人\n提交时间");
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            ImageView sortArrow = (ImageView) convertView.findViewById(R.id.excel_sort_arrow);
            if (sortField.equals("")) {
                sortArrow.setVisibility(View.VISIBLE);
                sortArrow.setImageResource(sortDescending ? R.drawable.excel_arrow_top : R.drawable.excel_arrow_down);
            } else {
                sortArrow.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sorting by "" selects this column, or flips the direction if it is already
                    // selected.
                    ExcelTableAdapter.this.sortBy("");
                }

            });
            return convertView;
        }

        /**
         * The corner cell (row -1) is blank with a shadow background. Body rows show a 1-based
         * number, e.g. row 0 shows "1", but a pinned row shows the pin icon instead.
         */
        private View buildOrderNumber(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_order_number, parent, false);
            }
            TextView numberText = (TextView) convertView.findViewById(R.id.excel_order_number);
            RelativeLayout root = (RelativeLayout) convertView.findViewById(R.id.order_number_root);
            ImageView pin = (ImageView) convertView.findViewById(R.id.excel_body_img);
            pin.setVisibility(View.VISIBLE);
            numberText.setVisibility(View.VISIBLE);
            if (row == -1) {
                numberText.setText("");
                numberText.setVisibility(View.VISIBLE);
                root.setBackgroundResource(R.drawable.com_topbar_shadow_btn);
                pin.setVisibility(View.INVISIBLE);
            } else {
                int num = row + 1;
                root.setBackgroundResource(0);
                ExcelAppModuleContent item = excelItems.get(row);
                if (ChatDataManager.getInstance().hasTableAppId(appConfig.getShow_id(), item.getId())) {
                    pin.setVisibility(View.VISIBLE);
                    numberText.setVisibility(View.INVISIBLE);

                } else {
                    pin.setVisibility(View.INVISIBLE);
                    numberText.setVisibility(View.VISIBLE);
                }
                numberText.setText("" + num);
            }
            numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            return convertView;
        }

        /**
         * Ignored while a load is running. Clicking the current column flips the direction.
         * Another column keeps the current direction, e.g. descending on "a", then a click on "b"
         * sorts "b" descending.
         */
        private void sortBy(String dataKey) {
            if (loadTask != null) {
                return;
            }
            if (sortField.equals(dataKey)) {
                sortDescending = !sortDescending;
            } else {
                sortField = dataKey;
            }
            restoreConnection();
        }

        private View buildColumnHeader(int row, int column, View convertView, ViewGroup parent) {
            // Always inflates a new view and never reuses convertView.
            View view = getLayoutInflater().inflate(R.layout.listarray_excel_first_header, parent, false);
            // Shifts past the placeholder when it is hidden, as in getColumnCount.
            if (!showFirstColumn)
                column = column + 1;
            final ShenpiCustomItemContent columnItem = columnItems.get(column);
            TextView label = (TextView) view.findViewById(R.id.excel_head_title);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            label.setText(columnItem.getName());
            label.setMaxLines(2);
            ImageView sortArrow = (ImageView) view.findViewById(R.id.excel_sort_arrow);
            if (sortField.equals(setLabel(columnItem.getKey()))) {
                sortArrow.setVisibility(View.VISIBLE);
                sortArrow.setImageResource(sortDescending ? R.drawable.excel_arrow_top : R.drawable.excel_arrow_down);
            } else {
                sortArrow.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExcelTableAdapter.this.sortBy(setLabel(columnItem.getKey()));
                }

            });
            return view;
        }

        /**
         * Shows the submitter's current group nickname, or the stored nickname plus a marker when
         * the user is no longer in the group. Below it comes the creation date formatted by date4j
         * as MM-DD.
         */
        private View buildFirstBodyCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_first_body, parent, false);
            }

            final ExcelAppModuleContent item = excelItems.get(row);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the record's detail route built from the app id and row id.
                    Router.getInstance().open("table/detail/" + appId + "/" + item.getId());

                }
            });
            TextView authorText = (TextView) convertView.findViewById(R.id.excel_body_content);
            GroupInfoContent.GroupUser member = ChatDataManager.getInstance().getGroupUser(item.getUser_id());
            authorText.setText((member == null ? item.getNickname() + "(已离职)" : member.getNickname()) + "\n"
                    + new DateTime(item.getCreated()).format("MM-DD"));
            authorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            return convertView;
        }

        private View buildBodyCell(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_excel_body, parent, false);
            }
            final ExcelAppModuleContent item = excelItems.get(row);
            if (!showFirstColumn)
                column = column + 1;
            final ShenpiCustomItemContent columnItem = columnItems.get(column);
            // Passed as a one-element array so the lookup can hand back an emptiness flag, which
            // is read in the third text branch below.
            boolean isEmpty[] = { false };
            final ShenpiCustomItemContent cellItem = item.getValueInExcelData(columnItem.getKey(), isEmpty);
            ShenpiCustomItemContent contentItem = null;
            if (cellItem != null) {
                // Finds the config block matching the cell's key; its type decides the table-count
                // and prompt branches.
                contentItem = appConfig.getExcel_app().findSubBlockBySubItemId(cellItem.getKey());
            }

            // Pinned rows open the edit screen, others open the detail route. A listener is set on
            // every bind, so a reused view never keeps the previous row's action.
            if (ChatDataManager.getInstance().hasTableAppId(appConfig.getShow_id(), item.getId())) {
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startCreateExcel(ExcelTableActivity.this, appId, item, false);

                    }
                });

            } else {

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Router.getInstance().open("table/detail/" + appId + "/" + item.getId());
                    }
                });
            }

            TextView contentText = (TextView) convertView.findViewById(R.id.excel_body_content);
            String content = "";
            // The colour is reset on every bind because a reused view may still carry the prompt
            // colour.
            contentText.setTextColor(0xff333333);
            contentText.setMaxLines(2);

            // The first branch that matches decides the text. A non-empty show value wins. Next, a
            // type-"26" block whose extra type is not "100" shows its entry count, e.g. 3 entries
            // give "3项". Last, an empty, non-option field that needs to be shown gets a
            // highlighted prompt. Otherwise the cell stays blank.
            if (cellItem != null && !cellItem.getShowValue().equals("")) {
                content = cellItem.getShowValue();
            } else if (contentItem != null && contentItem.getValue() != null
                    && contentItem.getValue().getType().equals("26")
                    && !contentItem.getValue().getType_extra().equals("100") && cellItem != null
                    && cellItem.getValue().getTable() != null) {
                content = cellItem.getValue().getTable().size() + "项";
            } else if (!columnItem.getIs_option().equals("1") && isEmpty[0] && contentItem != null
                    && contentItem.isNeedToShowItem()) {
                contentText.setTextColor(0xffffce66);
                content = "请填写";
                // The prompt cell replaces the listener set above, so it opens the edit screen
                // even for unpinned rows.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startCreateExcel(ExcelTableActivity.this, appId, item, false);
                    }
                });
            }
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            contentText.setText(content);
            return convertView;
        }

        @Override
        public int getWidth(int column) {
            int value = 0;
            switch (column) {
            case -1: {
                // The number column is a fixed 30dp.
                value = CommonUtils.dpToPx(30);
                break;
            }
            default: {
                int maxWidth = CommonUtils.getScreenWidthMinusDp(ExcelTableActivity.this, 0);
                if (columnItems.size() != 0) {
                    // The width divides by all entries, the placeholder included, even when it is
                    // hidden. For example, if the width is 1080px and 80dp is 240px: 5 columns
                    // give (1080-240)/5=168, raised to 240, while 2 columns give 420.
                    value = (maxWidth - CommonUtils.dpToPx(MIN_COLUMN_WIDTH)) / columnItems.size();
                    if (value < CommonUtils.dpToPx(MIN_COLUMN_WIDTH))
                        value = CommonUtils.dpToPx(MIN_COLUMN_WIDTH);
                }
                break;
            }
            }
            return value;
        }

        @Override
        public int getHeight(int row) {
            // The header row is 40dp and body rows are 45dp.
            return row == -1 ? CommonUtils.dpToPx(40) : CommonUtils.dpToPx(45);
        }

        @Override
        public int getItemViewType(int row, int column) {
            int cellType = 4;
            // With the submitter column shown, column 0 gets the first-header or first-body
            // builder. Otherwise every header cell is a plain header and every body cell a plain
            // body. The corner and left column are always order-number cells.
            if (showFirstColumn) {

                if (row == -1 && column == -1) {
                    cellType = 4;
                } else if (row == -1 && column == 0) {
                    cellType = 0;
                } else if (row == -1 && column != -1) {
                    cellType = 1;
                } else if (row != -1 && column == -1) {
                    cellType = 4;
                } else if (row != -1 && column != -1) {
                    cellType = column == 0 ? TYPE_FIRST_BODY : TYPE_BODY;
                }

            } else {
                if (row == -1 && column == -1) {
                    cellType = 4;
                } else if (row == -1 && column != -1) {
                    cellType = 1;
                } else if (row != -1 && column == -1) {
                    cellType = 4;
                } else if (row != -1 && column != -1) {
                    cellType = 3;
                }
            }
            return cellType;

        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }
    }

    /**
     * Request run by loadPage. It reads this activity's search text, sort, intent filter and
     * filter state each time it builds its query, so the values used are those at request time,
     * not at creation.
     */
    public class ExcelTableTask extends BaseRequest {
        private int page = 1;
        private ExcelAppModuleListContent lastResult;
        private FilterListContent filter;

        @Override
        protected BaseContent buildContent() {
            ExcelAppModuleListContent result = null;
            // Non-blank search text takes priority: the keyword search sends only the app id, the
            // text and the page. Sort and filters are ignored, and any active filter is dropped
            // and its icon reset.
            if (searchEdit != null && !searchEdit.getText().toString().trim().equals("")) {

                // A keyword search clears the active filter
                if (filterContent != null) {
                    filterButton.setImageResource(R.drawable.com_filter_btn);
                    filterContent = null;
                }
                result = ServerApi.searchTableApps(appId, searchEdit.getText().toString().trim(), "", page + "");
            } else {
                // The filter is serialized to JSON through NonEmptyValueFilter, and an empty
                // string is sent when there is none. The sort direction and the intent's
                // field/value pair go along as separate arguments.
                String filter = filterContent == null ? "" : JSON.toJSONString(filterContent,
                        new CommonUtils.NonEmptyValueFilter());
                result = ServerApi.getTableAppDatas("", "", appId, page + "", sortField, sortDescending, filterField,
                        filterValue, filter);
            }
            return result;
        }

        public ExcelTableTask(int page) {
            this.page = page;
        }

    }
}
