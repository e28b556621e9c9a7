/*
 * Lets the user name a new department under a parent department and creates it on the server.
 * onCreate reads the parent id from the launching intent, binds the views and sets a cancelled
 * result. Tapping the parent row opens the organization chooser, and its result replaces
 * parentGroupId and updates the row's label. The confirm button checks the name and parent, then
 * runs CreateDepartmentTask, which sends the create call in the background. On success the task
 * adds the new department to the cached group tree, returns its id as the result and opens its
 * member list.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.content.CreateGroupContent;
import com.smart.content.GroupInfoContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

public class CreateDepartmentActivity extends GroupsBaseActivity {
    private LinearLayout leftButton;
    private TextView titleText;
    private LinearLayout rightButton;
    private TextView rightText;
    private EditText departmentNameEdit;
    private RelativeLayout parentRoot;
    private TextView parentNameText;
    /**
     * Parent department id. Null or empty means none is chosen, which shows the placeholder label
     * and blocks submission. It starts from the launch intent and is replaced by the chooser
     * result.
     */
    private String parentGroupId;

    @Override
    public void onUserChanged(boolean isSwitchCompany) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_department);
        parentGroupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        restoreConnection();
        // The default result is cancelled, so leaving through back or the left button reports no
        // creation. Only a successful task replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    public void restoreConnection() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("新建部门");
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so input of only spaces counts as empty. The checks run in
                // order: empty name, a CommonUtils display width above 20, then no parent. The
                // task starts only when all three pass.
                String dep_name = departmentNameEdit.getText().toString().trim();
                if (dep_name.equals("")) {
                    CommonUtils.showToast("部门名称不能为空", 10);
                } else if (CommonUtils.getStringDisplayWidth(dep_name) > 20) {
                    CommonUtils.showToast("部门名称过长,请不要超过20个汉字或40个英文字符", 10);
                } else if (parentGroupId == null || parentGroupId.equals("")) {
                    CommonUtils.showToast("请选择上级部门", 10);
                } else {
                    CommonUtils.hideKeyboard(CreateDepartmentActivity.this, departmentNameEdit);
                    // Runs on the shared BaseRequest.executor. Each tap that passes the checks
                    // starts a new task.
                    new CreateDepartmentTask(dep_name).executeOnExecutor(
                            BaseRequest.executor, new Void[0]);

                }
            }
        });
        parentRoot = (RelativeLayout) findViewById(R.id.create_department_parent_root);
        parentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startChooseOrganization(CreateDepartmentActivity.this,
                        1,
                        "",
                        null);
            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("确定");
        parentNameText = (TextView) findViewById(R.id.create_department_parent_name);
        departmentNameEdit = (EditText) findViewById(R.id.department_name_edit);
        // Posting with a 200 ms delay runs the keyboard request on the view's queue after onCreate
        // has returned.
        departmentNameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboardDelayed(CreateDepartmentActivity.this, departmentNameEdit);
            }
        }, 200);
        // This must come after parentNameText is bound above, because it writes to that view.
        refreshParentName();
    }

    private void refreshParentName() {
        if (parentGroupId == null || parentGroupId.equals("")) {
            parentNameText.setText("请选择");
        } else {
            // Looks up the parent in the currently cached group tree and shows its name.
            GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(parentGroupId);
            parentNameText.setText(groupInfo.getGroup_name());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 36 with RESULT_OK changes the parent. A cancelled chooser keeps the
        // earlier choice.
        if (requestCode == 36 && resultCode == RESULT_OK) {
            parentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
            refreshParentName();
        }
    }

    /**
     * One task per submission. It keeps the name and the server response between the background
     * and UI steps, and reads parentGroupId and currentUser from the activity when it runs.
     */
    public class CreateDepartmentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;
        private String name;
        private CreateGroupContent response;

        public CreateDepartmentTask(String name) {
            super();
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread with the current user's id and token. parentGroupId is read
            // when the task runs, not when it was created.
            response = ServerApi.createGroup(currentUser.getId(),
                    currentUser.getToken(),
                    parentGroupId,
                    name);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(CreateDepartmentActivity.this, "提交中...");
            // The dialog can't be dismissed by the user and stays up until onPostExecute cancels
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.cancel();
            // Success needs both a passing response check and non-null data. Otherwise a failure
            // toast shows and the screen stays open.
            if (CommonUtils.checkResponseSuccess(response, CreateDepartmentActivity.this, false) && response.getData() != null) {
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
                GroupInfoContent.GroupInfo parent = groupInfo.getDepartment(parentGroupId);
                // The new department is attached to the parent's node in the cached tree. The tree
                // is then stored again through setRootGroup.
                parent.addSubDep(response.getData());

                ChatDataManager.getInstance().setRootGroup(groupInfo);
                Intent intent = new Intent();
                intent.putExtra("INTENT_GROUP_ID_KEY", response.getData().getGroup_id());
                // Returns the new group id to the caller under INTENT_GROUP_ID_KEY.
                setResult(RESULT_OK, intent);
                ActivityNavigator.startMemberList(CreateDepartmentActivity.this,
                        response.getData().getGroup_id());
                // The member list is launched first, and this screen then closes through the
                // application's delayed finish.
                IKanApplication.finishActivityDelayed(CreateDepartmentActivity.this);
            } else {
                CommonUtils.showToast("创建部门失败!", 10);
            }
            super.onPostExecute(result);
        }
    }
}
