/*
 * Lets the user edit the ordered list of customer status labels and send it to the server. The
 * list starts from the cached customer-status config and is shown in a DynamicListView whose rows
 * can be dragged to reorder or deleted, with a footer row for adding new labels. All edits change
 * the shared statuses list in memory only. The title bar's done button runs SubmitStatusTask,
 * which uploads that list in its current order; on success it stores the list in ChatDataManager
 * and closes the screen.
 */
package com.smart.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.ConfigLoadTask;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Screen holding the editable status list; the adapter, the dialogs and the submit task all read
 * and write the one statuses field.
 */
public class CrmCustomerStatusSettingActivity extends GroupsBaseActivity {
    private LinearLayout leftButton;
    private TextView titleText;
    private LinearLayout rightButton;
    private TextView rightText;
    private DynamicListView statusList;

    /**
     * Single source of truth for the rows, in display order; the upload sends this order, so a
     * drag reorder changes what the server stores.
     */
    private ArrayList<String> statuses = new ArrayList<String>();
    private StatusAdapter adapter;
    /**
     * Non-null while an upload is running; onPostExecute sets it back to null.
     */
    private SubmitStatusTask submitTask = null;

    @Override
    public void onUserChanged(boolean login) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm_customer_status_setting);

        // Sets up the title bar, list and footer, then fills the list from the cached config.
        restoreConnection();
    }

    private void restoreConnection() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("客户状态");
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap starting a second upload while the first is still
                // running.
                if (submitTask == null) {
                    submitTask = new SubmitStatusTask();
                    submitTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("完成");

        statusList = (DynamicListView) findViewById(R.id.status_list);
        statusList.setDragListener(new DynamicListView.DragListener() {
            @Override
            public Drawable decorateHover(Drawable d) {
                // setAlpha takes 0 to 255, so 178 gives 178/255 ≈ 0.698 opacity for the dragged
                // row.
                d.setAlpha(178); // 70%
                return d;
            }

            @Override
            public void onDragEnd() {
                // Clears the flag that swapItems(int, int) sets after a swap.
                if (adapter.modified) {
                    adapter.modified = false;
                }
            }
        });
        // The footer is added before setAdapter because on platform versions before API 19
        // addFooterView throws once an adapter is set.
        addFooterAddButton(statusList);
        adapter = new StatusAdapter();
        statusList.setAdapter(adapter);

        // The list is filled only on success; on failure it stays empty. Using clear and addAll
        // keeps the list object the adapter and task already use.
        ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_CUSTOMER_STATUS, new ConfigLoadTask.ResultCallback() {

            @Override
            public void onResult(boolean success, Object result) {
                if (success) {
                    // Unchecked cast that relies on TYPE_CUSTOMER_STATUS results being a list of
                    // strings.
                    ArrayList<String> objects = (ArrayList<String>) result;
                    statuses.clear();
                    statuses.addAll(objects);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void addFooterAddButton(ListView listView) {
        View addView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_add_item, null);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(CrmCustomerStatusSettingActivity.this, "新增客户状态");
                View editView = DialogUtils2.createTextEntryView(CrmCustomerStatusSettingActivity.this);
                dialog.setView(editView);
                final EditText input = (EditText) editView.findViewById(R.id.dialog_edit);
                input.setHint("状态名称");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text is trimmed, so "  Lead " is stored as "Lead" and input of only
                        // spaces counts as empty.
                        String sale = input.getText().toString().trim();
                        if (sale.equals("")) {
                            CommonUtils.showToast("状态名称不能为空", 10);
                        } else if (setLabel(sale)) {
                            CommonUtils.showToast("该状态已经存在", 10);
                        } else {
                            // The new label goes to the end of the list and reaches the server
                            // only when done is tapped.
                            statuses.add(sale);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.show();
                // Called after show() so the dialog's input field exists on screen when the
                // keyboard opens.
                CommonUtils.showKeyboardDelayed(CrmCustomerStatusSettingActivity.this, input);
            }
        });

        listView.addFooterView(addView);
    }

    /**
     * Linear scan returning true when an exact equals() match is already in statuses; add uses it
     * to reject duplicates.
     */
    private boolean  setLabel(String label){
        for(String status : statuses){
            if(status.equals(label)){
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads statuses with a blocking progress dialog and closes the screen when the server
     * accepts it.
     */
    public class SubmitStatusTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private BaseContent result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each tap creates a new task, so the dialog is always null here and is built on every
            // upload.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(CrmCustomerStatusSettingActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            // Runs off the UI thread and sends the whole list in its current order with the
            // current user's id and token.
            result = ServerApi.updateCustomerStatusConfig(currentUser.getId(), currentUser.getToken(), statuses);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Cleared before the result is checked, so after a failed upload the user can tap done
            // again.
            submitTask = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On failure the screen stays open with the edits intact; on success the local copy is
            // updated before the activity is finished with a delay.
            if (CommonUtils.checkResponseSuccess(result, CrmCustomerStatusSettingActivity.this, false)) {
                ChatDataManager.getInstance().setCustomerStatuses(statuses);
                IKanApplication.finishActivityDelayed(CrmCustomerStatusSettingActivity.this);
            }
        }
    }

    /**
     * Binds statuses to rows and performs the list's drag swaps in place.
     */
    public class StatusAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DynamicListView.Swappable {

        private boolean modified = false;

        @Override
        public int getCount() {
            return statuses.size();
        }

        @Override
        public Object getItem(int position) {
            return statuses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the label's hash rather than its position, so a row keeps its id
            // as it moves during a drag; out-of-range positions return 0.
            return position >= 0 && position < getCount() ? getItem(position).hashCode() : 0;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let DynamicListView follow the dragged row across swaps.
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are recycled, so the views are looked up once and cached in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_status_setting, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.customer_status_title);
                viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.customer_status_delete_btn);
                viewHolder.moveIcon = (ImageView) convertView.findViewById(R.id.customer_status_move_icon);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The label is captured per bind; the listeners below are set again on every bind
            // because a recycled view still holds the previous row's handlers.
            final String label = (String) getItem(position);
            viewHolder.titleView.setText(label);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Keeps at least one status: deleting the last remaining one is refused with a
                    // toast.
                    if (statuses.size() == 1) {
                        CommonUtils.showToast("客户状态不能为空", 10);
                        return;
                    }
                    AlertDialog.Builder builder = DialogUtils2.createTitledDialog(CrmCustomerStatusSettingActivity.this,
                            "确定删除状态\"" + label + "\"?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by value, deleting the first element equal to the label, not
                            // the element at position.
                            statuses.remove(label);
                            notifyDataSetChanged();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            });
            // Only a touch on the move icon starts a drag; touching the rest of the row does not.
            viewHolder.moveIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press, statusList.startDrag() is posted to run after the current touch dispatch.
                    // Returning false leaves the event unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        statusList.post(new Runnable() {
                            @Override
                            public void run() {
                                statusList.startDrag();
                            }
                        });
                    }
                    return false;
                }
            });
            return convertView;
        }

        @Override
        public void swapItems(int from, int to) {
            // Swaps with an index outside the list are ignored, e.g. swapItems(2, 3) on a
            // three-item list does nothing.
            if (from >= 0 && from < getCount() && to >= 0 && to < getCount()) {
                String temp;
                temp = statuses.get(from);
                // Example: with [A, B, C], swapItems(0, 2) leaves [C, B, A].
                statuses.set(from, statuses.get(to));
                statuses.set(to, temp);
                modified = true;
            }
        }

        /**
         * Caches a row's child views so getView avoids repeated findViewById calls.
         */
        public class ViewHolder {
            TextView titleView;
            ImageButton deleteButton;
            ImageView moveIcon;
        }
    }
}
