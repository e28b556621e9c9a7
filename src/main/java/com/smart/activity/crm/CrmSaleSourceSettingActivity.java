/*
 * Edits the ordered list of sale opportunity source names, starting from the cached config that
 * ConfigLoadTask returns. Users add names through a footer dialog that rejects blank or duplicate
 * text. They delete rows through a confirmation dialog that refuses to remove the last one, and
 * reorder rows by dragging a handle. The title bar's right button runs SaveSourcesTask, which
 * sends the whole list to ServerApi.createCrmConfig. On success the task stores the list in
 * ChatDataManager and finishes the activity after a delay.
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

public class CrmSaleSourceSettingActivity extends GroupsBaseActivity {

    private LinearLayout leftButton;
    private TextView titleText;
    private LinearLayout rightButton;
    private TextView rightText;

    private DynamicListView sourceList;
    /**
     * The one list behind the adapter; add, delete and swap all change it in place, and the save
     * task sends it as is.
     */
    private ArrayList<String> sourceNames = new ArrayList<String>();
    private SaleSourceAdapter sourceAdapter;
    /**
     * Non-null while a save is running; onPostExecute sets it back to null.
     */
    private SaveSourcesTask saveTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_source_setting);
        initViews();
    }

    @Override
    public void onUserChanged(boolean isNew) {
    }

    public void initViews() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("销售机会来源");
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps during a running save are ignored, so only one request is in flight at a
                // time.
                if (saveTask == null) {
                    saveTask = new SaveSourcesTask();
                    saveTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("完成");

        sourceList = (DynamicListView) findViewById(R.id.source_list);
        sourceList.setDragListener(new DynamicListView.DragListener() {

            @Override
            public void onDragEnd() {
                // Clears the flag that swapItems sets during a drag.
                if (sourceAdapter.modified) {
                    sourceAdapter.modified = false;
                }
            }

            @Override
            public Drawable decorateHover(final Drawable position) {
                // Alpha runs from 0 to 255, so 178 makes the dragged row's hover image about 70%
                // opaque.
                position.setAlpha(178);
                return position;
            }
        });
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        addFooter(sourceList);
        sourceAdapter = new SaleSourceAdapter();
        sourceList.setAdapter(sourceAdapter);
        // Fills the list from the cached source config; on failure the list stays empty.
        ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_SOURCE, new ConfigLoadTask.ResultCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(boolean success, Object result) {
                if (success) {
                    ArrayList<String> sources = (ArrayList<String>) result;
                    sourceNames.clear();
                    sourceNames.addAll(sources);
                    sourceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Adds a tappable footer row that opens a text-entry dialog for a new source name.
     */
    private void addFooter(ListView listView) {
        View footer = getLayoutInflater().inflate(R.layout.listarray_crm_sale_add_item, null);
        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(CrmSaleSourceSettingActivity.this,
                        "新增销售机会来源");
                View editView = DialogUtils2.createTextEntryView(CrmSaleSourceSettingActivity.this);
                dialog.setView(editView);
                final EditText editText = (EditText) editView.findViewById(R.id.dialog_edit);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed first, so input of only spaces counts as empty. The
                        // duplicate check is an exact, case-sensitive match.
                        String nameText = editText.getText().toString().trim();
                        if ("".equals(nameText)) {
                            CommonUtils.showToast("来源不能为空", 10);
                        } else {
                            if (setLabel(nameText)) {
                                CommonUtils.showToast("该来源已经存在", 10);
                            } else {
                                sourceNames.add(nameText);
                                sourceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
                // The keyboard is requested after show() so the dialog's edit box is on screen to
                // receive it.
                CommonUtils.showKeyboardDelayed(CrmSaleSourceSettingActivity.this, editText);
            }
        });
        listView.addFooterView(footer);
    }

    /**
     * Backs the drag-sortable list. It also implements Swappable so DynamicListView can reorder
     * sourceNames while a row is dragged.
     */
    public class SaleSourceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            DynamicListView.Swappable {

        private boolean modified = false;

        @Override
        public int getCount() {
            return sourceNames.size();
        }

        @Override
        public Object getItem(int position) {
            return sourceNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the name's hashCode, so a row keeps its id when swapped, as
            // hasStableIds promises. Out-of-range positions get 0. Equal names would share an id,
            // and the add dialog refuses duplicates.
            return position >= 0 && position < getCount() ? getItem(position).hashCode() : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SaleSourceViewHolder holder;
            if (convertView == null) {
                holder = new SaleSourceViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_source_setting, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.sale_source_title);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.sale_source_delete_btn);
                holder.moveIcon = (ImageView) convertView.findViewById(R.id.sale_source_move_icon);
                convertView.setTag(holder);
            } else {
                holder = (SaleSourceViewHolder) convertView.getTag();
            }
            final String title = (String) getItem(position);
            holder.titleView.setText(title);
            // The listener is set again on each bind so the captured title matches the row now
            // shown. With one source left, deletion is refused with a toast.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (sourceNames.size() == 1) {
                        CommonUtils.showToast("销售机会来源不能为空", 10);
                    } else {
                        AlertDialog.Builder build = DialogUtils2.createTitledDialog(
                                CrmSaleSourceSettingActivity.this, "确定删除来源\"" + title + "\"?");
                        build.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Removes by value, which deletes the first entry equal to title.
                                sourceNames.remove(title);
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).create().show();
                    }
                }
            });
            holder.moveIcon.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Pressing the handle posts sourceList.startDrag() to run after the current touch
                    // handling. Returning false lets the event continue to other handlers.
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
            return convertView;
        }

        // swaps two entries after a drag
        @Override
        public void swapItems(final int positionOne, final int positionTwo) {
            // Both positions must be in range; otherwise nothing changes. With ["A","B","C"],
            // swapItems(0, 2) gives ["C","B","A"].
            if (positionOne >= 0 && positionOne < getCount() && positionTwo >= 0
                    && positionTwo < getCount()) {
                String temp = sourceNames.get(positionOne);
                sourceNames.set(positionOne, sourceNames.get(positionTwo));
                sourceNames.set(positionTwo, temp);
                modified = true;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        public class SaleSourceViewHolder {
            TextView titleView;
            ImageButton deleteButton;
            ImageView moveIcon;
        }
    }

    /**
     * Returns true when sourceNames already holds a name exactly equal to str; the add dialog uses
     * this to refuse duplicates.
     */
    private boolean setLabel(String str) {
        for (String text : sourceNames) {
            if (text.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits the current source list with a blocking progress dialog, then caches the list and
     * closes the screen if the server accepts it.
     */
    public class SaveSourcesTask extends AsyncTask<Void, Void, Void> {

        private BaseContent result;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... sets) {
            // Runs off the UI thread and sends the user's id, token and the full current list.
            result = ServerApi.createCrmConfig(currentUser.getId(), currentUser.getToken(), sourceNames);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is not cancelable, so the list cannot be edited while the
            // request runs.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(CrmSaleSourceSettingActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // saveTask is cleared before the result check, so a failed save can be retried with
            // the right button.
            saveTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only a successful response updates ChatDataManager and finishes the activity; on
            // failure the screen stays open with the edits kept.
            if (CommonUtils.checkResponseSuccess(this.result, CrmSaleSourceSettingActivity.this, false)) {
                ChatDataManager.getInstance().setSaleSources(sourceNames);
                IKanApplication.finishActivityDelayed(CrmSaleSourceSettingActivity.this);
            }
        }
    }
}
