/*
 * Hosts a CustomFlowArrayDetailFragment that shows the array item (its detail rows) of a flow
 * application, configured from Intent extras. onCreate reads the extras and checks whether the
 * screen may open. If the check passes, it builds the title bar, then a VoiceRecordHelper bound to
 * the root view, then the fragment. If it fails, the activity finishes without building any of
 * them. After that the fragment is the hub: the title's edit button calls its openEditor, and
 * activity results and every touch event are forwarded to it.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.CustomFlowArrayDetailFragment;
import com.smart.activity.fragment.ScrollableAppraiseFragment;
import com.smart.base.AppSettings;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ShenpiCustomItemContent;

public class CustomFlowArrayDetailActivity extends GroupsBaseActivity {

    /**
     * Created only on the accepted path in onCreate; onUserChanged and onPause use it without a
     * null check.
     */
    public VoiceRecordHelper approverFlow;

    private ExcelAppModuleContent appContent = null;
    private ExcelAppModuleContent.ExcelAppApproverItem approverItem = null;
    private String appId;
    private int     itemIndex;
    private String  itemKey;
    private String  titleText;
    private boolean specialKey;
    private boolean typeKey;

    private LinearLayout  titleLeftButton , titleRightButton;
    private TextView      titleLeftText   , titleRightText;
    private ScrollableAppraiseFragment arrayFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_flow_array_edit);

        appContent = (ExcelAppModuleContent) getIntent().getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
        approverItem = (ExcelAppModuleContent.ExcelAppApproverItem) getIntent().getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
        // The index is -1 when the extra is absent.
        itemIndex = getIntent().getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        itemKey = getIntent().getStringExtra("INTENT_EXCEL_ITEM_KEY");
        titleText =  getIntent().getStringExtra("INTENT_EXCEL_TITLE_KEY");
        // Both flags default to false; the second key has a double underscore, so callers must use
        // that exact string.
        specialKey = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", false);
        typeKey = getIntent().getBooleanExtra("INTENT_EXCEL_TYPE__KEY", false);



        // The screen opens if any of these holds: appId is "申请", appId is non-null and either flag
        // is set, appContent is null, or AppSettings finds an iflow app for appContent's app id.
        // The appContent null test comes before getApp_id, so short-circuiting avoids a
        // NullPointerException. Example: a null appId and an appContent whose app id AppSettings
        // does not know leads to finish.
        if ((appId != null && appId.equals("申请") ) || (appId != null &&  specialKey) || (appId != null &&  typeKey) || appContent == null ||  AppSettings.getIflowAppById(appContent.getApp_id()) != null) {
            restoreConnection();
            approverFlow = new VoiceRecordHelper(this);
            approverFlow.bindViews(savedInstanceState, findViewById(R.id.root));
            showArrayFragment();
        } else {
            finish();
        }
    }

	@Override
	public void onUserChanged(boolean isChanged) {
		approverFlow.loadUserProfile();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any playback when the activity leaves the foreground.
		approverFlow.cancelPlayback();
	}

    private void restoreConnection() {
        titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // Title priority is the explicit title extra, then "申购明细" for the FLOW_APP_TYPE_CAIGOU
        // type, then "明细".
        if(titleText != null && !titleText.equals("")) {
            titleLeftText.setText(titleText);
        } else {
            if (appContent != null && appContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
                titleLeftText.setText("申购明细");
            } else {
                titleLeftText.setText("明细");
            }
        }
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomFlowArrayDetailFragment)arrayFragment).openEditor();
            }
        });
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("编辑");
        // Edit stays hidden unless one of the cases below shows it.
        titleRightButton.setVisibility(View.GONE);

        if(appContent != null) {
            ShenpiCustomItemContent curItem = appContent.getValueInExcelData(itemKey,null);
            // An empty id shows the edit button right away. Otherwise the current user must have
            // to handle the current block, and the item found under itemKey must have editable
            // array entries at the current position.
            if (appContent.getId().equals("")) {
                titleRightButton.setVisibility(View.VISIBLE);
            } else {
                if(appContent.isUserNeedHandleCurBlock(currentUser.getId()) && curItem != null && curItem.isArrayHaveEditable(appContent.getCurr_pos()) ) {
                    titleRightButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * typeKey is not put into the arguments, only specialKey. bindData runs before the transaction
     * is committed. commitAllowingStateLoss lets the replace go through even after the state has
     * been saved, at the cost of that transaction not being restored.
     */
    private void showArrayFragment() {
        arrayFragment   = new CustomFlowArrayDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("INTENT_EXCEL_ITEM_CONTENT", approverItem);
        args.putInt("INTENT_EXCEL_ITEM_INDEX", itemIndex);
        args.putString("INTENT_EXCEL_ITEM_KEY", itemKey);
        args.putString("INTENT_EXCEL_APP_ID", appId);
        args.putBoolean("INTENT_EXCEL_SPECIAL_KEY", specialKey);
        arrayFragment.setArguments(args);
        arrayFragment.bindData(this,appContent,0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_root, arrayFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment handles the result first; then the same resultCode and data become this
        // activity's result, so the caller gets the most recent one.
        arrayFragment.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode,data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees each touch before normal dispatch, and dispatch then continues as
        // usual.
        arrayFragment.handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }
}
