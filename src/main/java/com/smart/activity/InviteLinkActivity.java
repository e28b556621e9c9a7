/*
 * Shows a group invite link received in the intent, lets the user copy it, and lets them replace
 * it with a new one from the server. restoreConnection wires the buttons, chooses the organization
 * or department wording, and hides the reset section for role-0 members of a department.
 * Confirming a reset runs ResetLinkTask, which fetches a new link, shows it and sets it as the
 * activity result.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.BaseRequest;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.InviteUrlContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

//显示加入公司的连接
public class InviteLinkActivity extends GroupsBaseActivity{

    private LinearLayout leftButton;
    private TextView titleText;
    private TextView linkText = null;
    private RelativeLayout copyLinkButton;
    private TextView contentText;
    /**
     * Records that the link reached the clipboard, so a later reset can clear the old link from
     * it.
     */
    private boolean linkCopied = false;
    private String groupId;
    /**
     * Link shown on screen; it is null when the intent has no such extra.
     */
    private String inviteUrl;
    private LinearLayout resetRootLayout;
    private RelativeLayout resetLinkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_link);

        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

        if (groupId == null)
            groupId = "";

        inviteUrl = getIntent().getStringExtra("INTENT_INVITE_URL_KEY");

        restoreConnection();
    }

    //建立按钮链接
    public void restoreConnection() {
        //复制到剪贴板
        copyLinkButton = (RelativeLayout) findViewById(R.id.copy_invite_link_btn);
        copyLinkButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Copies whatever is displayed, which after a reset is the new link.
                CommonUtils.copyToClipboard(InviteLinkActivity.this, linkText.getText().toString(), "已复制到粘贴板");
                linkCopied = true;
            }
        });

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("通过链接邀请");

        resetLinkButton = (RelativeLayout) findViewById(R.id.reset_invite_link_btn);
        resetLinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showResetConfirm();
            }
        });

        linkText = (TextView) findViewById(R.id.invite_link_text);
        linkText.setText(inviteUrl);

        contentText = (TextView) findViewById(R.id.invite_link_content);

        // An empty group id means the link is for the whole organization; otherwise it is for one
        // department.
        if (groupId.equals("")) {
            contentText.setText("复制下面的链接,通过微信,QQ,email,短信等任何形式发给你的朋友,通过此链接注册或登录即可成为该组织成员");
        } else {
            contentText.setText("复制下面的链接,通过微信,QQ,email,短信等任何形式发给你的朋友,通过此链接注册或登录即可成为该部门成员");
        }

        resetRootLayout = (LinearLayout) findViewById(R.id.reset_root);

        // The reset section is hidden only when the department is found, the current user is in it
        // and that user has role 0; in every other case it stays visible.
        if (groupId.equals("") == false) {
            GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
            if (groupInfo != null) {
                GroupUser user = groupInfo.getUser(currentUser.getId());
                if (user != null && user.getUser_role() == 0) {
                    resetRootLayout.setVisibility(View.GONE);
                }
            }
        }
    }

	//显示重置确认框
	public void showResetConfirm(){
	    // A reset runs only from the positive button; the negative button just closes the dialog.
	    DialogUtils2.createTitledDialog(this, "确定重置链接?")
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					new ResetLinkTask().executeOnExecutor(BaseRequest.executor);
	            }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
	}

    //重置邀请链接
	public class ResetLinkTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
        private InviteUrlContent result = null;
        /**
         * Takes the activity's group id when the task is built; the constructor replaces an empty
         * id with the current group's no-department group id.
         */
        private String targetGroupId = groupId;

        public ResetLinkTask(){
            if (groupId == null || groupId.equals("")) {
                GroupInfo groupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
                targetGroupId = groupInfo.getNoDepartment().getGroup_id();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.createTitledDialog(InviteLinkActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            result = ServerApi.getInviteUrl(currentUser.getId(), currentUser.getToken(), targetGroupId, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The field holding the server reply shares its name with this method's parameter,
            // which is why it is read here as this.result.
            if (CommonUtils.checkResponseSuccess(this.result, InviteLinkActivity.this, false))
            // 成功返回，更新成功的数据
            {
                CommonUtils.showToast("重置成功", 10);

                if (linkCopied) {
                    // When the old link was copied, the clipboard is overwritten with an empty
                    // string, so the old link is not pasted later.
                    CommonUtils.copyToClipboard(InviteLinkActivity.this, "", null);
                }

                inviteUrl = this.result.getData().getInvite_url();

                linkText.setText(inviteUrl);

                Intent intent = new Intent();
                intent.putExtra("INTENT_INVITE_URL_KEY", inviteUrl);
                // Only a successful reset sets a result, carrying the new link under the same key
                // used for input; otherwise the caller gets the default result.
                setResult(Activity.RESULT_OK, intent);
            } else {
                CommonUtils.showToast("重置失败", 10);
            }
        }
    }

    @Override
    public void onUserChanged(boolean removeUserListeners) {

    }
}
