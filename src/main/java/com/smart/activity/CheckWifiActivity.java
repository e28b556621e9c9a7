/*
 * Displays the Wi-Fi name passed in the intent under a title bar whose back button finishes the
 * activity; a missing name shows as empty text.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;

public class CheckWifiActivity extends GroupsBaseActivity {
    private LinearLayout titleBarLeftBtn;
    private TextView titleText;
    private TextView wifiNameText;
    private String wifiName;

    /**
     * Nothing here depends on user data, so a user change needs no refresh.
     */
    @Override
    public void onUserChanged(boolean isInTransaction) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_wifi);
        wifiName = getIntent().getStringExtra("INTENT_WIFI_NAME_KEY");

        restoreConnection();
    }

    public void restoreConnection() {
        titleBarLeftBtn = (LinearLayout) findViewById(
                R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("返回");

        wifiNameText = (TextView) findViewById(R.id.check_wifi_name);
        wifiNameText.setText(wifiName == null ? "" : wifiName);

    }
}
