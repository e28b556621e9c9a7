/*
 * Takes a company or organization name, creates it on the server and moves the signed-in user into
 * it. Two launch flags shape the screen. In choose mode the back arrow is hidden, the centred
 * title and a switch-account link show, and the back key exits the app; otherwise only the left
 * title shows. The next button runs CreateOrganizationTask. On success it stores the new company
 * info on the user, saves the session, replaces the cached group tree, resets group users and
 * opens the add-member screen with the bind-hint flag.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.OrganizationDetailContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class CreateOrganizationActivity extends GroupsBaseActivity {
    private TextView titleText;
    private LinearLayout leftButton;
    private TextView leftText;
    private LinearLayout rightButton;
    private EditText orgNameEdit;
    private TextView changeAccountText;
    private Button nextButton;
    /**
     * Read once from the launch intent in onCreate. Defaults to false.
     */
    private boolean chooseMode = false;
    /**
     * Passed on unchanged to the add-member screen after a successful creation.
     */
    private boolean bindHint = false;

    @Override
    public void onUserChanged(boolean isSwitchCompany) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_organization);
        chooseMode = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
        bindHint = getIntent().getBooleanExtra("INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY", false);
        restoreConnection();
    }

    public void restoreConnection() {
        changeAccountText = (TextView) findViewById(R.id.change_account);
        changeAccountText.setText(Html.fromHtml("<u>切换登录账号</u>"));
        changeAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the session user and saves that state, then opens the logout start screen
                // and closes this one.
                UserSession.setCurrentUser((UserProfile)null, false);
                UserSession.refreshSavedUser(CreateOrganizationActivity.this);
                ActivityNavigator.startInitForLogout((Context) CreateOrganizationActivity.this);
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_title);
        titleText.setText("新建公司或组织");
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("新建公司或组织");
        // Choose mode hides the back button and keeps the centred title and account link. Normal
        // mode hides those two and keeps the back button with its left title.
        if (chooseMode) {
            leftButton.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.GONE);
            changeAccountText.setVisibility(View.GONE);
        }
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // INVISIBLE hides the right button but keeps its space in the title bar.
        rightButton.setVisibility(View.INVISIBLE);
        nextButton = (Button) findViewById(R.id.go_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, and an empty one shows a prompt toast. A non-empty name
                // starts the task only if isValidCompanyName accepts it; this listener shows no
                // message of its own on rejection.
                String orgName = orgNameEdit.getText().toString().trim();
                if (!orgName.equals("")) {
                    if (CommonUtils.isValidCompanyName(orgName)) {
                        CommonUtils.hideKeyboard(CreateOrganizationActivity.this, orgNameEdit);
                        new CreateOrganizationTask(orgName).executeOnExecutor(
                                BaseRequest.executor, new Void[0]);
                    }
                } else {
                    CommonUtils.showToast("请输入公司或组织机构名称", 10);
                }
            }
        });
        // Bound after the listener is set. That works because the listener reads this field only
        // on a click.
        orgNameEdit = (EditText) findViewById(R.id.editText1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean intercept = false;
        // In choose mode the back key exits the whole app through AppExitHelper and is consumed.
        // Every other key, and back in normal mode, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && chooseMode) {
            AppExitHelper.exitApp();
            intercept = true;
        } else {
            intercept = super.onKeyDown(keyCode, event);
        }
        return intercept;
    }

    /**
     * One task per submission. It keeps the name and the server response between the background
     * and UI steps.
     */
    public class CreateOrganizationTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;
        private OrganizationDetailContent response;
        String orgName = "";

        CreateOrganizationTask(String orgName) {
            this.orgName = orgName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no current user, no request is sent and response stays null.
            if (currentUser != null) {
                response = ServerApi.createCompany(currentUser.getId(),
                        currentUser.getToken(), orgName);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(CreateOrganizationActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            // Success needs a passing check and non-null data. On failure this method only closes
            // the dialog.
            if (CommonUtils.checkResponseSuccess(response, CreateOrganizationActivity.this, false) && response.getData() != null) {
                // The company info is set on the user before refreshSavedUser saves it. The group
                // tree and group users are then replaced for the new company.
                currentUser.setLoginCom_info(response.getData().getCompany_info());
                UserSession.refreshSavedUser(IKanApplication.appContext);
                ChatDataManager.getInstance().setRootGroup(response.getData().getGroups_tree());
                ChatDataManager.getInstance().resetGroupUsers();
                // finish only schedules the close, so the activity can still serve as the context
                // for the next launch.
                finish();
                ActivityNavigator.startAddMemberToOrganization(CreateOrganizationActivity.this,
                        true,
                        bindHint);
            }
        }

    }
}
