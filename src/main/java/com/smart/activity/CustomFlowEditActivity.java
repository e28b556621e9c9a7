/*
 * Hosts the edit form for one flow record, passed in as a serialized object together with an
 * action string. If the record's app is no longer configured, it finishes at once. Otherwise it
 * sets up the title bar, a VoiceRecordHelper bound to the root view with the saved state, and a
 * CustomFlowEditFragment that gets both the record and the action. Activity results and every
 * touch event are forwarded to that fragment.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.CustomFlowEditFragment;
import com.smart.activity.fragment.ScrollableAppraiseFragment;
import com.smart.base.AppSettings;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ExcelAppModuleContent;

public class CustomFlowEditActivity extends GroupsBaseActivity {
    // views
    private LinearLayout titleLeftButton;
    private TextView titleText;

    private ScrollableAppraiseFragment editFragment;
    private String action;
    private ExcelAppModuleContent excelContent = null;

    public VoiceRecordHelper presenter;

    @Override
    public void onUserChanged(boolean fromServer) {
        presenter.loadUserProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.cancelPlayback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_flow_edit);
        // The record has to be present, since its app id is read just below.
        excelContent = (ExcelAppModuleContent) getIntent().getSerializableExtra(
                "INTENT_EXCEL_APP_CONTENT");
        action = getIntent().getStringExtra("INTENT_EXCEL_ACTION");

        if (AppSettings
                .getIflowAppById(excelContent.getApp_id()) == null) {
            finish();
        } else {
            restoreConnection();
            presenter = new VoiceRecordHelper(this);
            presenter.bindViews(savedInstanceState, findViewById(R.id.root));
            initFragment();
        }
    }

    /**
     * The title is that of the block at the record's current position, or the default back label
     * when no block matches that position.
     */
    private void restoreConnection() {

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);

        String title = "返回";

        if (excelContent.findBlockById(excelContent.getCurr_pos()) != null) {
            title = excelContent.findBlockById(excelContent.getCurr_pos()).getTitle();
        }
        titleText.setText(title);
    }

    private void initFragment() {

        editFragment = new CustomFlowEditFragment();
        Bundle args = new Bundle();
        // The action travels as a fragment argument, while the record is handed over through
        // bindData.
        args.putString("INTENT_EXCEL_ACTION", action);
        editFragment.setArguments(args);

        editFragment.bindData(this, excelContent, 0);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        fragmentTransaction.replace(R.id.fragment_root,
                editFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        editFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees each touch before normal dispatch, including touches that child views
        // go on to consume.
        editFragment.handleTouch(ev);

        return super.dispatchTouchEvent(ev);
    }
}
