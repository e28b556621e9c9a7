/*
 * Shows the CRM module's status. If the module isn't set up, it shows a trial offer. Otherwise it
 * shows the paid-until date or an expired label, a renew button, the current sales department and
 * its authorized user count. Each run of refreshPayState sets the pay and department buttons
 * again, sending them to the payment screen or to the organization chooser. The chooser gets code
 * 15 and either the department id or an empty id. refreshPayState runs on user change and when a
 * custom event carries a group chat message of type system.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

public class CrmFunctionIntroActivity extends GroupsBaseActivity {

    private RelativeLayout groupRoot;
    private TextView userCountText;
    private Button groupSettingButton;
    private TextView payStateText;
    private Button payButton;
    private TextView groupNameText;

    @Override
    public void onUserChanged(boolean isSwitchCompany) {
        refreshPayState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_function_intro);
        restoreConnection();
    }

    private void restoreConnection() {
        LinearLayout groupsTitleBarLeftBack = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        groupsTitleBarLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView leftTitle = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftTitle.setText("TorneroCRM");

        groupNameText = (TextView) findViewById(R.id.crm_group_name);
        userCountText = (TextView) findViewById(R.id.crm_user_count);
        groupSettingButton = (Button) findViewById(R.id.crm_group_setting_btn);
        payStateText = (TextView) findViewById(R.id.crm_pay_state);
        payButton = (Button) findViewById(R.id.crm_pay_btn);
        // Starts on the payment screen for module key "crm". refreshPayState may replace this
        // listener.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startPayment(
                        CrmFunctionIntroActivity.this,
                        "crm");
            }
        });
        groupRoot = (RelativeLayout) findViewById(R.id.crm_group_root);
    }

    private void refreshPayState() {
        if (CommonUtils.hasCrmModuleInitialized()) {
            // A valid module shows the paid-until time from the user's company info. An expired
            // one shows an expired label in a different text color. Both show the renew button.
            if (CommonUtils.isCrmValid()) {
                payStateText.setText("有效期至: " + currentUser.getCom_info().getModule_crm().getPayed_time());
                payStateText.setTextColor(0xff333333);
            } else {
                payStateText.setText("已到期");
                payStateText.setTextColor(0xfffb5130);
            }
            payButton.setText("续费");
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startPayment(
                            CrmFunctionIntroActivity.this,
                            "crm");
                }
            });
            groupRoot.setVisibility(View.VISIBLE);
            // The sales department is looked up with key "crm". If found, its name and authorized
            // user count show, and settings open the chooser preset to its id. Otherwise
            // placeholders show and the chooser opens with an empty id.
            final GroupInfoContent.GroupInfo info = ChatDataManager.getInstance().getCrmGroup("crm");
            if (info != null) {
                groupNameText.setText("当前销售部门: " + info.getGroup_name());
                userCountText.setText("授权用户: " + ChatDataManager.getInstance().getCrmGroupUsers().size() + "人");
                groupSettingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityNavigator.startChooseOrganization(CrmFunctionIntroActivity.this,
                                15,
                                info.getGroup_id(),
                                null);
                    }
                });
            } else {
                groupNameText.setText("当前销售部门: 无 ");
                userCountText.setText("授权用户:0人");
                groupSettingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityNavigator.startChooseOrganization(CrmFunctionIntroActivity.this,
                                15,
                                "",
                                null);
                    }
                });
            }
        } else {
            // Module not set up: trial text shows, the open button goes to the chooser rather than
            // to payment, and the department block is hidden.
            payStateText.setText("免费试用14天");
            payStateText.setTextColor(0xff333333);
            payButton.setText("开通");
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startChooseOrganization(CrmFunctionIntroActivity.this,
                            15,
                            "",
                            null);
                }
            });
            groupRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCustomEvent(Object params) {
        // Only GroupChatContent events of type system cause a refresh. Every event is still passed
        // to the base class.
        if (params instanceof GroupChatContent) {
            GroupChatContent msg = (GroupChatContent) params;
            if (msg != null && msg.getType().equals("system")) {
                refreshPayState();
            }
        }
        return super.onCustomEvent(params);
    }
}
