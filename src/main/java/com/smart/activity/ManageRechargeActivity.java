/*
 * Shows the organization's paid plan status to an administrator and routes taps to intro, payment
 * or recharge screens. restoreConnect binds the views and click listeners once.
 * updateRechargeStatus fills the professional and CRM status texts from currentUser's company
 * info, and runs in onCreate and again in every onResume. The activity handles the layout and back
 * button taps itself in onClick. The CRM text gets its own listener, which depends on whether the
 * CRM module has been set up.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;

public class ManageRechargeActivity extends GroupsBaseActivity implements View.OnClickListener {
    private LinearLayout backButton;
    private TextView titleText;

    private TextView professionalDateText;
    private TextView crmDateText;
    private TextView callMeetingDateText;

    private RelativeLayout professionalLayout;
    private RelativeLayout crmLayout;
    private RelativeLayout callMeetingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_recharge);
        // Views must be bound before updateRechargeStatus writes to them.
        restoreConnect();
        // Status is drawn here and redrawn in onResume when the user returns from
        // payment or activation.
        updateRechargeStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRechargeStatus();
    }


    @Override
    public void onUserChanged(boolean b) {

    }


    private void restoreConnect() {
        backButton = (LinearLayout) findViewById(R.id.bill_titlebar_left_btn);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.bill_titlebar_middle_text);
        titleText.setText("企业管理员");

        professionalDateText= (TextView) findViewById(R.id.professional_closing_date);
        crmDateText= (TextView) findViewById(R.id.crm_closing_date);
        callMeetingDateText= (TextView) findViewById(R.id.call_meeting_date);
        professionalLayout= (RelativeLayout) findViewById(R.id.manage_recharge_professional_layout);
        professionalLayout.setOnClickListener(this);
        crmLayout= (RelativeLayout) findViewById(R.id.manage_recharge_crm_layout);
        crmLayout.setOnClickListener(this);
        callMeetingLayout= (RelativeLayout) findViewById(R.id.manage_call_meeting_layout);
        callMeetingLayout.setOnClickListener(this);
    }


    private void updateRechargeStatus() {
        // An empty paid time shows the free-tier text instead of a date. A nonempty value is
        // appended as-is after the validity prefix while the plan is still valid.
        if(currentUser.getCom_info().getPayed_time().equals(""))
        {
            professionalDateText.setText("5人(含5人)以下免费");
            professionalDateText.setTextColor(0xffb7b7b7);
        }
        else
        {
            if(CommonUtils.isProfessionalValid())
            {
             professionalDateText.setText("有效期至"+currentUser.getCom_info().getPayed_time());
             professionalDateText.setTextColor(0xffb7b7b7);
            }
            else
            {
                professionalDateText.setText("已到期");
                // This second color marks an expired plan. The gray one is used for both the free
                // and the valid states.
                professionalDateText.setTextColor(0xfffb5130);
            }

        }
        if(CommonUtils.hasCrmModuleInitialized())
        {
            if(CommonUtils.isCrmValid())
            {
                crmDateText.setText("有效期至"+currentUser.getCom_info().getModule_crm().getPayed_time());
                crmDateText.setTextColor(0xffb7b7b7);
            }
            else
            {
                crmDateText.setText("已到期");
                crmDateText.setTextColor(0xfffb5130);
            }
            // The action suffix is appended after the status text, so both share one TextView and
            // one click target.
            crmDateText.setText(crmDateText.getText() + " 续费");
            // A new listener replaces the previous one on each resume, so the target follows the
            // current module state: payment for an initialized module, the organization chooser
            // otherwise.
            crmDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startPayment(ManageRechargeActivity.this, "crm");
                }
            });
        }
        else
        {
            crmDateText.setText("免费试用14天");
            crmDateText.setTextColor(0xff333333);
            crmDateText.setText(crmDateText.getText() + " 开通");
            crmDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startChooseOrganization(ManageRechargeActivity.this, 15, "", null);
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // The back button and the three layouts share this handler. The CRM text is handled by its
        // own listener, set in updateRechargeStatus.
        switch (view.getId())
        {
            case R.id.manage_recharge_professional_layout:
                ActivityNavigator.startBaseFunctionIntro(this);
                break;
            case R.id.manage_recharge_crm_layout:
                ActivityNavigator.startCrmFunctionIntro(this);
                break;
            case R.id.manage_call_meeting_layout:
                // Call meeting recharge opens its screen with a direct intent rather than through
                // ActivityNavigator.
                startActivity(new Intent(ManageRechargeActivity.this,CallMeetingRechargeActivity.class));
                break;
            case R.id.bill_titlebar_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
