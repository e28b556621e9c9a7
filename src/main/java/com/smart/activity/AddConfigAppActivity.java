/*
 * Shows a list of linked applications for a project or customer, taken from the intent, and works
 * in one of two modes chosen by an intent flag. In browse mode, tapping a row opens that app's
 * table if the user's own configuration lists the same app id, and leaving returns the current
 * list with result code 69. In select mode, pull-to-refresh loads every app from the server, each
 * row's add or remove button sends a server request and then flips the row in selectedItems, and
 * leaving returns the selected items with result code 70. The adapter reads jobConfigApps and
 * selectedItems directly, so any change to them must be followed by a notify call.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.content.AddConfigContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddConfigAppActivity extends GroupsBaseActivity {

    // 当前界面类型 项目和客户共用
    public static int TYPE_PROJECT = 0;
    public static int TYPE_CUSTOMER = 1;

    private PullToRefreshListView listView;
    private LinearLayout contentLayout;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private TextView titleText;
    private TextView titleView;
    /**
     * Rows shown by the adapter; may be null when the intent has no such extra, which getCount
     * treats as an empty list.
     */
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> jobConfigApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    /**
     * Items that start out selected; LoadConfigAppTask copies them into selectedItems once and
     * then sets this to null.
     */
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> hasSelectedApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    /**
     * The current user's app configuration, used only to decide whether a row may be opened in
     * browse mode.
     */
    private ApplicationConfigContent configContent;
    private ConfigAppAdapter adapter;
    private boolean isRootUpdate;
    private boolean isSelectMode;
    private String projectId;
    private int type;
    /**
     * Current selection keyed by app id, so the same app can appear at most once; iteration order
     * is the HashMap's, not the list's.
     */
    private HashMap<String, ApplicationConfigContent.ApplicationConfigItem> selectedItems = new HashMap<String, ApplicationConfigContent.ApplicationConfigItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_config_app);
        // All extras are read before initViews because initViews branches on isSelectMode and
        // isRootUpdate.
        jobConfigApps = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) getIntent()
                .getSerializableExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY");
        hasSelectedApps = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) getIntent()
                .getSerializableExtra("INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY");
        isSelectMode = getIntent().getBooleanExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", false);
        isRootUpdate = getIntent().getBooleanExtra("INTENT_PROJECT_CONFIG_APP_ISROOTUPDATE_KEY", false);
        projectId = getIntent().getStringExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY");
        // Stays -1 when the extra is absent, which matches neither TYPE_PROJECT nor TYPE_CUSTOMER.
        type = getIntent().getIntExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", -1);
        initViews();
        initAdapter();
    }

    @Override
    public void onUserChanged(boolean userChanged) {
    }

    private void initAdapter() {
        listView.addEmptyHintView();
        // Taken once at creation; later changes to the user's configuration are not seen until the
        // activity is recreated.
        configContent = ChatDataManager.getInstance().getApplicationConfig();
        adapter = new ConfigAppAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.config_app_listview);
        // Browse mode turns pull-to-refresh off; only select mode reloads from the server.
        if (!isSelectMode) {
            listView.setEnableRefresh(false);
        } else {
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Checked again at refresh time, although the listener is only installed in
                    // select mode.
                    if (isSelectMode) {
                        new LoadConfigAppTask().execute();
                    }
                }
            });
        }
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same exit path as the back key, so both ways out set a result before finishing.
                if (isSelectMode) {
                    finishWithSelectedItems();
                } else {
                    restoreConnection();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("关联应用");
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);
        View footview = View.inflate(topActivity, R.layout.listarray_config_app_footview, null);
        listView.addFooterView(footview);
        // The two checks combine so the footer is visible only when isRootUpdate is true and
        // isSelectMode is false; for example, root update in select mode first shows it, then
        // hides it again.
        if (isRootUpdate || isSelectMode) {
            footview.setVisibility(View.VISIBLE);
        } else {
            footview.setVisibility(View.GONE);
        }
        if (isSelectMode) {
            footview.setVisibility(View.GONE);// 选择模式下不显示配置入口
        } else {
            footview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the current list on so the launched screen can start from it; a
                    // result with request code 92 and result code 70 then replaces the list in
                    // onActivityResult.
                    ActivityNavigator.startAddConfigApp(topActivity, null, jobConfigApps, projectId, true, type);
                }
            });
        }
    }

    /**
     * 将当前关联的应用列表返回到上一界面
     */
    public void restoreConnection() {
        Intent intent = new Intent();
        intent.putExtra("PROJECT_CONFIG_RESULT_TO_DETAIL", jobConfigApps);
        // The caller tells this browse-mode result apart from the select-mode result by code 69
        // versus 70.
        setResult(69, intent);
        finish();
    }

    /**
     * 将选中应用返回到原界面
     */
    public void finishWithSelectedItems() {
        ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
        // Copies the map's values into a list because the result extra must be a serializable
        // list; order follows the HashMap, not the rows.
        for (Map.Entry<String, ApplicationConfigContent.ApplicationConfigItem> entry : selectedItems.entrySet()) {
            data.add(entry.getValue());
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_CHOOSE_CONFIG_APP_KEY", data);
        setResult(70, intent);
        finish();
    }

    /**
     * 根据ApplicationConfigItem找到配置Item，如果找不到返回null
     */
    private ApplicationConfigItem findConfigItem(ApplicationConfigItem applicationConfigItem) {
        // Linear scan by app id; the first match wins, and a missing data section or app list
        // counts as no match. Items must have a non-null app id.
        if (configContent.getData() != null && configContent.getData().getTable_app_list() != null) {
            for (ApplicationConfigItem item : configContent.getData().getTable_app_list()) {
                if (item.getApp_id().equals(applicationConfigItem.getApp_id())) {
                    return item;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 判断是否含有权限查看该应用，如果返回true表示可以查看，如果返回false表示没有查看权限
     */
    private boolean containsConfigItem(ApplicationConfigItem applicationConfigItem) {
        // Same scan as findConfigItem, returning only whether a match exists.
        if (configContent.getData() != null && configContent.getData().getTable_app_list() != null) {
            for (ApplicationConfigItem item : configContent.getData().getTable_app_list()) {
                if (item.getApp_id().equals(applicationConfigItem.getApp_id())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 执行添加或移除请求，完成后切换该项的选择状态
     */
    private void executeRequest(AddOrDeleteTask request, final ApplicationConfigItem item) {
        // The selection is flipped only once the request reports completion, so the row's button
        // label changes after the server call rather than on the tap.
        request.setListener(new RequestCallback() {

            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent content) {
                dismissProgress();
                toggleSelection(item);
            }
        });
        request.execute2();
    }

    /**
     * 列表选择的切换
     */
    private void toggleSelection(ApplicationConfigItem item) {
        // Keyed by app id, so adding an item that is already present removes it. For example,
        // tapping "添加" on app A puts A in the map, and a later "移除" on A takes it out again.
        if (selectedItems.containsKey(item.getApp_id())) {
            selectedItems.remove(item.getApp_id());
        } else {
            selectedItems.put(item.getApp_id(), item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the select-mode result (code 70) for request 92 is handled; other results are
        // ignored.
        if (resultCode == 70 && requestCode == 92) {
            ArrayList<ApplicationConfigContent.ApplicationConfigItem> project_select_config_list = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) data
                    .getSerializableExtra("INTENT_PROJECT_CHOOSE_CONFIG_APP_KEY");
            if (null == jobConfigApps) {
                jobConfigApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
            }
            if (null != project_select_config_list) {
                // The list is refilled in place rather than replaced, so the adapter, which reads
                // the field on each call, sees the new rows after the notify calls.
                jobConfigApps.clear();
                jobConfigApps.addAll(project_select_config_list);
                adapter.notifyDataSetInvalidated();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the same result-setting exits as the left title
        // button. Returning true stops the default handling, which would otherwise finish without
        // a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelectMode) {
                finishWithSelectedItems();
            } else {
                restoreConnection();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关联应用列表adapter
     */
    private class ConfigAppAdapter extends BaseAdapter {
        public ConfigAppAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // A null list gives zero rows; getItem assumes getCount has already guarded positions.
            return jobConfigApps == null ? 0 : jobConfigApps.size();
        }

        @Override
        public Object getItem(int position) {
            return jobConfigApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View contentView, final ViewGroup parent) {
            // Rows are recycled through the view holder stored in the tag, so every visible state
            // (button visibility, text, colours, click listener) is reset on each bind.
            ConfigAppViewHolder viewHolder = null;
            if (contentView == null) {
                contentView = View.inflate(topActivity, R.layout.activity_config_app_item, null);
                viewHolder = new ConfigAppViewHolder();
                viewHolder.icon = (ImageView) contentView.findViewById(R.id.config_app_icon);
                viewHolder.nameView = (TextView) contentView.findViewById(R.id.config_app_name);
                viewHolder.handleView = (TextView) contentView.findViewById(R.id.config_app_handle);
                viewHolder.root = (RelativeLayout) contentView.findViewById(R.id.config_app_root);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ConfigAppViewHolder) contentView.getTag();
            }
            final ApplicationConfigItem item = (ApplicationConfigItem) getItem(position);
            viewHolder.nameView.setText(item.getName());
            ImageLoader.getInstance().displayImage(item.getIcon_url(), viewHolder.icon, DefaultBitmaps.getAvatarNull(), topActivity.resourceHolder);
            // Hidden by default; only select mode can show it again below.
            viewHolder.handleView.setVisibility(View.GONE);
            // The button is shown in select mode unless the item is selected and its is_common
            // value is "1". For example, selected with "0" shows a grey "移除", not selected shows a
            // blue "添加", and selected with "1" shows nothing.
            if (isSelectMode
                    && (!selectedItems.containsKey(item.getApp_id()) || !selectedItems.get(item.getApp_id()).getIs_common()
                            .equals("1"))) {// 若该应用在公共配置下为选择状态点击后也不处理
                viewHolder.handleView.setVisibility(View.VISIBLE);
                if (selectedItems.containsKey(item.getApp_id())) {
                    viewHolder.handleView.setText("移除");
                    viewHolder.handleView.setBackgroundResource(R.drawable.com_round_btn_cancle);
                    viewHolder.handleView.setTextColor(0xff999999);
                } else {
                    viewHolder.handleView.setText("添加");
                    viewHolder.handleView.setTextColor(0xff4385f5);
                    viewHolder.handleView.setBackgroundResource(R.drawable.com_round_btn_n);
                }
            }
            if (isSelectMode) {
                // This repeats the button test so that a hidden button also means the row ignores
                // clicks. A listener is always set, because a recycled row would otherwise keep an
                // old one.
                if (selectedItems.containsKey(item.getApp_id())
                        && selectedItems.get(item.getApp_id()).getIs_common().equals("1")) {
                    // 若发现选中项在公共配置下则不允许
                    viewHolder.root.setOnClickListener(new CommonUtils.NoOpClickListener());
                } else {
                    // The listener reads the button's current label to choose between add and
                    // delete.
                    viewHolder.root.setOnClickListener(new ConfigAppClickListener(viewHolder, item, item.getHas_fields()));
                }
            } else {
                // 判断是否可以查看该项
                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows not listed in the user's own configuration only show a toast.
                        boolean can = containsConfigItem(item);
                        if (can) {
                            String currentType = "";
                            // The type string comes from the matching configuration entry when one
                            // exists, otherwise from the row item itself. The second argument
                            // depends on whether this screen serves a project or a customer.
                            ApplicationConfigItem findItem = findConfigItem(item);
                            // 如果匹配不到统一使用传回来的默认的
                            if (type == TYPE_PROJECT) {
                                currentType = findItem == null ? item.getItemTypeString(item, "11") : item.getItemTypeString(
                                        findItem, "11");
                            } else if (type == TYPE_CUSTOMER) {
                                currentType = findItem == null ? item.getItemTypeString(item, "9") : item.getItemTypeString(findItem,
                                        "9");
                            }
                            // If type is neither constant, currentType stays the empty string.
                            ActivityNavigator.startExcelTable(topActivity, item.getApp_id(), currentType, projectId);
                        } else {
                            CommonUtils.showToast("你无权限查看", 10);
                        }
                    }
                });
            }
            return contentView;
        }
    }

    /**
     * 添加或移除关联应用请求
     */
    private class AddOrDeleteTask extends BaseRequest {
        /**
         * These fields shadow the activity's own projectId and type; buildContent uses the values
         * given to the constructor.
         */
        private String projectId;
        private String itemId;
        private String operation;
        private int type;

        public AddOrDeleteTask(String projectId, String itemId, String operation, int type) {
            this.projectId = projectId;
            this.itemId = itemId;
            this.operation = operation;
            this.type = type;
        }

        @Override
        protected BaseContent buildContent() {
            // Dispatches on the operation string; any value other than "add" or "delete" builds no
            // request content and returns null.
            if (operation.equals("add")) {
                return ServerApi.addTableApp(projectId, itemId, type);
            } else if (operation.equals("delete")) {
                return ServerApi.deleteTableApp(projectId, itemId, type);
            } else {
                return null;
            }
        }
    };

    private class ConfigAppViewHolder {
        ImageView icon;
        TextView nameView;
        TextView handleView;
        RelativeLayout root;
    }

    /**
     * Captures the holder, the bound item and its fields list when the row is bound.
     */
    private class ConfigAppClickListener implements View.OnClickListener {
        private ConfigAppViewHolder holder;
        private ApplicationConfigItem item;
        private ArrayList<String> fields;

        public ConfigAppClickListener(ConfigAppViewHolder holder, ApplicationConfigItem item, ArrayList<String> fields) {
            this.holder = holder;
            this.item = item;
            this.fields = fields;
        }

        @Override
        public void onClick(View v) {
            // A one-element array lets the dialog's anonymous listener assign the request, since
            // captured locals must be effectively final.
            final AddOrDeleteTask[] request = new AddOrDeleteTask[1];
            // The decision rests on the label set in getView: "添加" means the item is not selected,
            // anything else means delete.
            if (holder.handleView.getText().toString().equals("添加")) {
                // Adds straight away if the item's fields list names the current screen's kind
                // ("project" or "customer"); otherwise asks for confirmation first.
                if ((type == TYPE_PROJECT) ? fields.contains("project") : fields.contains("customer")) {
                    request[0] = new AddOrDeleteTask(projectId, item.getApp_id(), "add", type);
                    executeRequest(request[0], item);
                } else {
                    AlertDialog.Builder builder = DialogUtils2.createTitledDialog(topActivity, "该应用没有可以关联的字段，确定是否关联?");
                    // Cancelling only closes the dialog; nothing is sent and the selection stays
                    // as it was.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request[0] = new AddOrDeleteTask(projectId, item.getApp_id(), "add", type);
                            executeRequest(request[0], item);
                        }
                    });
                    builder.create().show();
                }
            } else {
                request[0] = new AddOrDeleteTask(projectId, item.getApp_id(), "delete", type);
                executeRequest(request[0], item);
            }
        }
    }

    /**
     * Raw AsyncTask: the server call runs in the background and the list is updated on the UI
     * thread in onPostExecute.
     */
    private class LoadConfigAppTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchConfigs(params);
        }

        protected AddConfigContent fetchConfigs(Object[] params) {
            // Returns the full app list from the server; the result is cast back in onPostExecute.
            return ServerApi.getSimpleAllTableApps();
        }

        @Override
        protected void onPostExecute(Object result) {
            AddConfigContent content = (AddConfigContent) result;
            if (jobConfigApps == null) {
                jobConfigApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
            }
            // The list is cleared before the response is checked, so a failed or empty load leaves
            // no rows.
            jobConfigApps.clear();
            // The response check runs with false as its third argument. Data is copied only when
            // the check passes and the content carries data.
            if (CommonUtils.checkResponseSuccess(content, AddConfigAppActivity.this, false)) {
                if (content != null && content.getData() != null) {
                    jobConfigApps.addAll(content.getData());
                }
            }
            // The map is seeded from hasSelectedApps only on the first load that returns apps;
            // later refreshes keep the current selection. When the load returns no apps, nothing is seeded.
            if (hasSelectedApps != null && !jobConfigApps.isEmpty()) {
                for (ApplicationConfigItem item : hasSelectedApps) {
                    selectedItems.put(item.getApp_id(), item);
                }
                hasSelectedApps = null;
            }
            // The adapter is refreshed and the pull indicator closed on every outcome, success or
            // failure.
            adapter.notifyDataSetChanged();
            listView.finishRefresh();
            super.onPostExecute(result);
        }
    }
}
