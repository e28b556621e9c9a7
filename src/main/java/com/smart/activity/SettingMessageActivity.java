/*
 * Shows one switch for the company's disable_trans message setting and changes it on the server.
 * refreshSwitchState reads the value from the current user's company config and records the on/off
 * state both as an image and as the Boolean tag of enableImg. A tap reads that tag and starts
 * SetMessageTask with the opposite state. The task sends the request off the main thread. Only on
 * a successful response does it write the new value into the user model, save the user and redraw
 * the switch.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class SettingMessageActivity extends GroupsBaseActivity {

    private LinearLayout titleBarLeftBtn;

    private TextView titleText;

    RelativeLayout taskRoot;
    ImageView enableImg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_message);

        restoreConnection();
    }

    @Override
    public void onUserChanged(boolean userInfoChanged) {
        // The switch is drawn only here and after a successful change, so its image and tag follow
        // the base activity's user-change callbacks.
        refreshSwitchState();
    }


    public void restoreConnection() {
        // Title
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("消息功能设置");

        taskRoot = (RelativeLayout) findViewById(R.id.setting_msg_task_root);
        enableImg = (ImageView) findViewById(R.id.setting_msg_task_enable_img);


        taskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag written by refreshSwitchState holds the state currently shown. For
                // example, true (enabled) starts a task with false, which sends "1".
                boolean curBoolValue = (Boolean) enableImg.getTag();

                new SetMessageTask(!curBoolValue).executeOnExecutor(BaseRequest.executor);
            }
        });

    }

    public void refreshSwitchState() {
        if (currentUser != null) {
            // Only the exact value "1" counts as disabled. Missing company info, a missing config,
            // or any other value shows the switch as enabled.
            if (currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null && currentUser.getCom_info().getExt_config().getDisable_trans().equals("1")) {
                enableImg.setImageResource(R.drawable.android_button_disable);
                enableImg.setTag(new Boolean(false));
            } else {
                enableImg.setImageResource(R.drawable.android_button_enable);
                enableImg.setTag(new Boolean(true));
            }
        }
    }

    private class SetMessageTask extends AsyncTask<Void, Void, Void> {

        private String disableTransValue;
        private BaseContent response;
        private ProgressDialog progressDialog;

        public SetMessageTask(boolean enable) {
            // Converts the wanted switch state to the server flag: enabled sends "0" and disabled
            // sends "1", matching the check in refreshSwitchState.
            disableTransValue = enable ? "0" : "1";
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background executor. The response is kept in a field so onPostExecute
            // can read it on the main thread.
            response = ServerApi.changeCompanyDisableTrans(currentUser.getId(),
                    currentUser.getToken(),
                    currentUser.getCom_info().getId(),
                    disableTransValue);
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (null == progressDialog) {
                progressDialog = DialogUtils.createTitledDialog(SettingMessageActivity.this,
                        "提交中...");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(response,
                    SettingMessageActivity.this,false)) {
                // A company without an ext_config gets an empty one so the confirmed value has
                // somewhere to be stored.
                if (currentUser.getCom_info().getExt_config() == null) {
                    OrganizationInfoContent.CompanyConfig companyConfig = new OrganizationInfoContent.CompanyConfig();
                    currentUser.getCom_info().setExt_config(companyConfig);

                }
                currentUser.getCom_info().getExt_config().setDisable_trans(disableTransValue);

                // 保存数据到本地
                UserSession.refreshSavedUser(SettingMessageActivity.this);
                refreshSwitchState();
            } else {
                CommonUtils.showToast("操作失败", 10);
            }

            super.onPostExecute(result);
        }

    }

}
