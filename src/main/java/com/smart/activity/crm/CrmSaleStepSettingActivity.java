/*
 * Lets the user edit a list of sale stages, each a name paired with a percentage string, and
 * submit the whole list to the server. The list starts from ConfigLoadTask's cached phase config.
 * Stages are added through a footer dialog and renamed or deleted through row dialogs, and every
 * change goes into the shared steps list that StepAdapter renders. Tapping the right title button
 * starts SaveStepsTask, which sends steps in the background and, on success, hands them to
 * ChatDataManager and finishes the activity after a delay. The saveTask field lets only one
 * submission run at a time.
 */
package com.smart.activity.crm;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.request.ConfigLoadTask;
import com.smart.request.BaseRequest;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SaleStepContent.SaleStep;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

public class CrmSaleStepSettingActivity extends GroupsBaseActivity {

    /**
     * Single list shared by the adapter, the add, rename and delete dialogs, the duplicate checks
     * and SaveStepsTask, which reads it from its background thread.
     */
    private ArrayList<SaleStep> steps = new ArrayList<SaleStep>();
    private LinearLayout leftButton, rightButton;
    private ListView stepList;
    private TextView leftText, rightText;
    private StepAdapter adapter;
    /**
     * Non-null only while a submission is in flight; onPostExecute sets it back to null so a later
     * tap can submit again.
     */
    private SaveStepsTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_step_setting);
        initViews();
    }

    public void initViews() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("销售机会阶段");

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap during a running submission does nothing; each new submission needs
                // a new task object because an AsyncTask can be executed only once.
                if (saveTask == null) {
                    saveTask = new SaveStepsTask();
                    saveTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("完成");

        stepList = (ListView) findViewById(R.id.step_list);
        // The footer is added before setAdapter runs, which older Android versions require for
        // ListView footers.
        addFooterButton(stepList);
        adapter = new StepAdapter();
        stepList.setAdapter(adapter);

        // Only cached results are applied; a call with isCache false leaves the list as it is. The
        // result is cast on the assumption that the phase type yields a list of SaleStep.
        ConfigLoadTask.loadCached(ConfigLoadTask.TYPE_PHASE, new ConfigLoadTask.ResultCallback() {

            @Override
            public void onResult(boolean isCache, Object result) {
                if (isCache) {
                    // This local shadows the field, hence the qualified
                    // CrmSaleStepSettingActivity.this.steps on the next lines; contents are copied
                    // into the existing list instead of replacing it.
                    ArrayList<SaleStep> steps = (ArrayList<SaleStep>) result;
                    CrmSaleStepSettingActivity.this.steps.clear();
                    CrmSaleStepSettingActivity.this.steps.addAll(steps);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds the trailing list row that opens the add-stage dialog, so the add action scrolls
     * along after the last stage.
     */
    private void addFooterButton(ListView stepList) {
        View footer = getLayoutInflater().inflate(R.layout.listarray_crm_sale_add_item, null);
        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Builder builder = DialogUtils2.createTitledDialog(CrmSaleStepSettingActivity.this, "新增销售机会阶段");
                View dialogView = DialogUtils2.createTwoTextEntryView(CrmSaleStepSettingActivity.this);
                builder.setView(dialogView);
                final EditText nameEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
                nameEdit.setHint("阶段名称");
                final EditText rateEdit = (EditText) dialogView.findViewById(R.id.dialog_edit2);
                rateEdit.setHint("阶段概率");
                // Restricts the rate field to digits, so the range check below only has to handle
                // numbers outside 0 to 100 and text that does not parse.
                rateEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = nameEdit.getText().toString().trim();
                        String value = rateEdit.getText().toString().trim();
                        if (key.equals("")) {
                            CommonUtils.showToast("阶段名称不能为空", 10);
                            return;
                        }
                        if (value.equals("")) {
                            CommonUtils.showToast("阶段概率不能为空", 10);
                            return;
                        }
                        // Text that parseIntOrDefault cannot parse becomes -1 and is rejected by
                        // the range check two steps later.
                        int rate = CommonUtils.parseIntOrDefault(value, -1);
                        // Compares against the normalised rate string, so typing "050" when a
                        // stage with the same name at "50" exists is caught as a duplicate. Only
                        // an exact name plus rate pair counts; the same name with another rate
                        // passes here.
                        if (containsStep(key, rate + "")) {
                            CommonUtils.showToast("阶段名称和概率不能重复", 10);
                            return;
                        }
                        if (rate < 0 || rate > 100) {
                            CommonUtils.showToast("阶段概率必须为0-100之间", 10);
                            return;
                        }
                        // The rate is stored as the string of the parsed int, so "050" is kept as
                        // "50".
                        SaleStep step = new SaleStep(key, rate + "");
                        steps.add(step);
                        // Re-sorted after every add so the new stage takes its place by
                        // SaleStepValueComparator rather than staying at the end.
                        Collections.sort(steps, new SaleStepContent.SaleStepValueComparator());
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                CommonUtils.showKeyboardDelayed(CrmSaleStepSettingActivity.this, nameEdit);
            }
        });
        stepList.addFooterView(footer);
    }

    /**
     * Renders steps directly by position; getItemId always returns 0, so item ids carry no
     * meaning.
     */
    public class StepAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int position) {
            return steps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches row views only for new rows; recycled rows reuse the ViewHolder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_step_setting, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.sale_step_title);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.sale_step_delete_btn);
                holder.percentView = (TextView) convertView.findViewById(R.id.sale_step_percent);
                holder.infoRoot = (RelativeLayout) convertView.findViewById(R.id.sale_step_info_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Captured as final so the delete and rename listeners act on this row's stage.
            final SaleStep step = (SaleStep) getItem(position);
            holder.titleView.setText(step.getKey());
            holder.percentView.setText(step.getValue() + "%");
            // Listeners are set again on every call because a recycled row would otherwise still
            // hold the stage it showed before.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Refuses to delete the only remaining stage, so this button can never empty
                    // the list.
                    if (steps.size() == 1) {
                        CommonUtils.showToast("销售机会阶段不能为空", 10);
                        return;
                    }
                    Builder builder = DialogUtils2.createTitledDialog(CrmSaleStepSettingActivity.this, "确定删除阶段\"" + step.getKey() + "\"?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by object rather than by position, so it still targets the
                            // right stage if the list was re-sorted after the dialog opened.
                            steps.remove(step);
                            StepAdapter.this.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            // Tapping a row opens a rename dialog with one field; the rate of an existing stage
            // cannot be changed here.
            holder.infoRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Builder builder = DialogUtils2.createTitledDialog(CrmSaleStepSettingActivity.this, "修改销售机会阶段");
                    View dialogView = DialogUtils2.createTextEntryView(CrmSaleStepSettingActivity.this);
                    builder.setView(dialogView);
                    final EditText nameEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
                    nameEdit.setHint("阶段名称");
                    nameEdit.setText(step.getKey());
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = nameEdit.getText().toString().trim();
                            if (text.equals("")) {
                                CommonUtils.showToast("阶段名称不能为空", 10);
                            } else {
                                // The stage's own index is passed so keeping its current name is
                                // not a conflict: renaming the stage at index 2 to its present
                                // name skips i == 2 and finds no match.
                                int index = steps.indexOf(step);
                                // Unlike adding, renaming rejects any name already used by another
                                // stage, whatever its rate.
                                if (!isKeyTakenByOther(index, text)) {
                                    step.setKey(text);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    CommonUtils.showToast("阶段名称不能重复", 10);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    CommonUtils.showKeyboardDelayed(CrmSaleStepSettingActivity.this, nameEdit);
                }
            });
            // Compared as a string, so only a value of exactly "100" hides the delete button;
            // INVISIBLE keeps the row layout unchanged.
            if (step.getValue().equals("100")) {
                // 100%就不显示
                holder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            RelativeLayout infoRoot;
            TextView titleView;
            TextView percentView;
            ImageButton deleteButton;
        }
    }

    /**
     * True only when one stage matches both name and value exactly; used by the add dialog.
     */
    private boolean containsStep(String key, String value) {
        for (SaleStep step : steps) {
            if (step.getKey().equals(key) && step.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the entry at position; a position of -1 checks every stage.
     */
    private boolean isKeyTakenByOther(int position, String key) {
        for (int i = 0; i < steps.size(); i++) {
            if (i == position) {
                continue;
            }
            SaleStep step = steps.get(i);
            if (step.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUserChanged(boolean changed) {
    }

    /**
     * Sends the whole steps list and, on a successful response, publishes it and closes the
     * screen.
     */
    public class SaveStepsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private BaseContent content;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the response is kept in content for onPostExecute to check.
            content = ServerApi.updateSalePhaseConfig(currentUser.getId(), currentUser.getToken(), steps);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user cannot leave the screen through it while
            // the request runs.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(CrmSaleStepSettingActivity.this, "提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the response is checked, so after a failure the user can tap again to
            // resubmit.
            saveTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only on success is the list handed to ChatDataManager and the activity closed; on
            // failure the screen stays open with the edits kept.
            if (CommonUtils.checkResponseSuccess(content, CrmSaleStepSettingActivity.this, false)) {
                ChatDataManager.getInstance().setSaleSteps(steps);
                IKanApplication.finishActivityDelayed(CrmSaleStepSettingActivity.this);
            }
        }
    }

}
