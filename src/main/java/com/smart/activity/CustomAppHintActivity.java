/*
 * Shows an information screen about custom applications, with one of two hint panels chosen by
 * whether the current user is an organization manager. onCreate inflates the layout and wires
 * every view through restoreConnection. The panel choice is made only in onUserChanged through
 * updateHintVisibility, so both panels keep their layout-default visibility until a user is
 * reported. The contact buttons either open the list of managers or start a chat with one fixed
 * account id.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CrmDisableOverlay;
import com.smart.content.GroupFileListContent;

public class CustomAppHintActivity extends GroupsBaseActivity implements View.OnClickListener {

    private LinearLayout titleLeftButton;
    private TextView titleLeftText;

    private LinearLayout normalHintRoot, managerHintRoot;
    private TextView managerHintText , normalHintText;
    private Button    normalContactCustomer , normalContactManager;
    private Button    managerContactCustomer;
    private RelativeLayout imgRoot;

    @Override
    public void onUserChanged(boolean isChanged) {
        updateHintVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_app_hint);
        restoreConnection();
    }

    /**
     * This must run before updateHintVisibility, because it assigns normalHintRoot and
     * managerHintRoot; a call to onUserChanged before this point would throw a
     * NullPointerException.
     */
    public void restoreConnection() {

        imgRoot = (RelativeLayout) findViewById(R.id.custom_app_hint_img_root);
        // The cast needs imgRoot's parent in the layout to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams imgLp = (LinearLayout.LayoutParams) imgRoot.getLayoutParams();
        // The width is the screen width minus 0 dp, which is the full width, and the height is 90%
        // of that: a 1080 px wide screen gives 972 px.
        imgLp.width = CommonUtils.getScreenWidthMinusDp((Context) this, 0) ;
        imgLp.height = (int) (imgLp.width * 0.90f);
        imgRoot.setLayoutParams(imgLp);

        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("更多自定义应用");


        normalHintRoot = (LinearLayout) findViewById(R.id.normal_hint_root);
        managerHintRoot = (LinearLayout) findViewById(R.id.manager_hint_root);

        managerHintText = (TextView) findViewById(R.id.manager_hint_text);
        // Html.fromHtml turns the br tags into line breaks and the anchor into a link span; the
        // setMovementMethod call after it is what makes the tel link react to taps.
        managerHintText.setText(Html.fromHtml("DemoApp5.0加入自定义应用功能，可以按企业实际需求配置适合的应用。可以应用于数据管理和简单的流程管控。<br/><br/>您可以使用Web版本来配置一个新的应用。 Web版地址:web.example<br/><br/>欢迎您与我们联系获取实时的帮助。<a href='tel:4000000000'>400-000-0000</a>"));
        managerHintText.setMovementMethod(LinkMovementMethod.getInstance());
        normalHintText = (TextView) findViewById(R.id.normal_hint_text);
        normalHintText.setText(Html.fromHtml("DemoApp5.0加入自定义应用功能，可以按企业实际需求配置适合的应用。可以应用于数据管理和简单的流程管控。<br/><br/>您可以让企业管理员使用Web版DemoApp自助配置自定义应用；也可以联系客服助手获取更多帮助。<a href='tel:4000000000'>400-000-0000</a>"));
        normalHintText.setMovementMethod(LinkMovementMethod.getInstance());


        normalContactCustomer = (Button) findViewById(R.id.normal_contact_customer);
        normalContactCustomer.setOnClickListener(this);
        normalContactManager = (Button) findViewById(R.id.normal_contact_manager);
        normalContactManager.setOnClickListener(this);
        managerContactCustomer = (Button) findViewById(R.id.manager_contact_customer);
        managerContactCustomer.setOnClickListener(this);
    }

    /**
     * With a null currentUser nothing changes, so the layout defaults stay; otherwise exactly one
     * panel ends up visible and the other is GONE.
     */
    private void updateHintVisibility() {
        if(currentUser != null ) {
            if(currentUser.isOrganizationManager()) {
                normalHintRoot.setVisibility(View.GONE);
                managerHintRoot.setVisibility(View.VISIBLE);
            } else {
                managerHintRoot.setVisibility(View.GONE);
                normalHintRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The customer buttons on both panels share one branch, while the manager button on the
        // normal panel opens the manager list.
        switch (view.getId()) {
            case R.id.normal_contact_manager:
                CrmDisableOverlay.showManagerList(this);
                break;
            case R.id.normal_contact_customer:
            case R.id.manager_contact_customer:
                if(currentUser == null || !currentUser.getId().equals("52396ae0f5b787a72000000c")) { // skip when the current user is the service account itself
                    // The chat gets the fixed id, a display name and an avatar URL, with no
                    // attached file content and an empty last argument.
                    ActivityNavigator.startUserChat((Activity)this, "52396ae0f5b787a72000000c", "客服助手", "https://images.example/service_avatar.jpg", (GroupFileListContent.GroupFileContent) null, "");
                }
                break;
        }
    }
}
