/*
 * Lists the flow records of one configured app in a pager of FlowListPromotionFragment2 pages.
 * FLOW_APP_TYPE_SHOUWEN apps get a single signing_done page with no tabs and no create button.
 * Other apps get two tabs, pending (signing_done) and mine (creator), kept in step with the pager
 * both ways. The pending tab label carries a red count from ChatDataManager, refreshed on
 * broadcast type 22 and on user change. Result code 63 from a child screen calls onHidden on every
 * page.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.FlowListPromotionFragment2;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CustomFlowListActivity extends GroupsBaseActivity{

	public static final String TAG = "IflowListActivity";

	/**
	 * Labels double as keys: indexOf on tabTitles maps a label to its page position.
	 */
	public static final String TAB_PENDING = "待处理/记录";
	public static final String TAB_MINE = "我发起的";

    public static final String ACTION_NOTIFY_CUSTOM_FLOW_LIST = "action.notify.ai.customflowlist";

	private TextView titleText,titleRightText;
	private LinearLayout titleLeftButton,titleRightButton,titleDivider;
    private IndicateTabView indicateTab;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    private String appId = "";
    ApplicationConfigContent.ApplicationConfigItem appConfig = null;

	private ArrayList<String> tabTitles = new ArrayList<String>();
    private ArrayList<Object> tabFragments = new ArrayList<Object>();
    /**
     * Overwritten in onCreate from the intent, defaulting to false; true opens the pager on page
     * 1.
     */
    private boolean startOnSecondTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_flow_list);
        startOnSecondTab = getIntent().getBooleanExtra("INTENT_APPLICATION_TAB_KEY",false);
        appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
        appConfig = AppSettings.getIflowAppById(appId);

        // Without a config the activity stays open, with no views wired up.
        if(appConfig != null){
            initViews();
        }
    }

    private void initViews(){
        LinearLayout lay = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if(lay!=null){
        	lay.setVisibility(View.INVISIBLE);
        }
    	LinearLayout line = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Starts the create screen with no existing record, unlike the detail screen's
				// resubmit, which passes one.
				ActivityNavigator.startCreateCustomFlow((Activity) CustomFlowListActivity.this, appId, (ExcelAppModuleContent) null);
            }
        });
        titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("发起");
        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(appConfig.getName());

        indicateTab = (IndicateTabView) findViewById(R.id.flow_list_indicate_tab);
        if(appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")){
        	line.setVisibility(View.VISIBLE);
        	indicateTab.setVisibility(View.GONE);
        	titleRightButton.setVisibility(View.GONE);
        }else{
        	// For other app types, the create button stays visible only if the config allows the
        	// current user to create.
        	if(!appConfig.isUserCanCreateCustomFlow(currentUser.getId())){
            	titleRightButton.setVisibility(View.GONE);
            }
        	line.setVisibility(View.GONE);
        	tabTitles.add(TAB_PENDING);
            tabTitles.add(TAB_MINE);
            indicateTab.addTabs(tabTitles);
            // Tab clicks drive the pager through selectTab, using the label's index.
            indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
                @Override
                public void onTabChanged(String newTab) {
                    selectTab(tabTitles.indexOf(newTab));
                }
            });
        }
        viewPager = (ViewPager) findViewById(R.id.flow_list_page);

        setupPager();
    }

    /**
     * Runs only when the pending tab exists, that is, for non-SHOUWEN apps. A count of 0 shows the
     * plain label; a count of 4 renders the label followed by " (4)", with the 4 in red and the
     * rest in black.
     */
    public void restoreConnection() {
    	
        // update tab data
        if (tabTitles.contains(TAB_PENDING)) {
            int pending = ChatDataManager.getInstance().countIflowAppIds(appConfig.getShow_id());
            if(pending==0){
            	String str = TAB_PENDING;
            	indicateTab.setTabText(tabTitles.indexOf(TAB_PENDING), str);
            }else{
            	Spanned text = Html
                        .fromHtml("<font color=#000000>" + TAB_PENDING + " (</font><font color=#F24F53>" + pending
                                + "</font><font color=#000000>)</font>");
            	indicateTab.setTabText(tabTitles.indexOf(TAB_PENDING),text);
            }
        }
    }

    @Override
    public void onBroadcastEvent(int type, Object data) {

        super.onBroadcastEvent(type, data);

        // Broadcast type 22 recomputes the pending count.
        if (type == 22) {
            restoreConnection();
        }

    }

    private void setupPager(){
        final ArrayList<Bundle> args = new ArrayList<Bundle>();
        if(appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")){
        	Bundle bundle = new Bundle();
            bundle.putString("INTENT_EXCEL_APP_ID",appId);
            bundle.putString("INTENT_EXCEL_LIST_TYPE","signing_done");
            args.add(bundle);
        }else{
        	Bundle bundleDone = new Bundle();
            bundleDone.putString("INTENT_EXCEL_APP_ID",appId);
            bundleDone.putString("INTENT_EXCEL_LIST_TYPE","signing_done");
            args.add(bundleDone);
            
        	Bundle bundleMine = new Bundle();
            bundleMine.putString("INTENT_EXCEL_APP_ID",appId);
            bundleMine.putString("INTENT_EXCEL_LIST_TYPE","creator");
            args.add(bundleMine);
        }
        // One class entry per Bundle, so pages and argument bundles line up by position.
        for(int i=0; i< args.size(); i++){
        	tabFragments.add(FlowListPromotionFragment2.class);
        }
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(),viewPager );
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public BaseFragment createFragment(int position) {
                // Returns no fragment; each page is set up in bindFragment with the Bundle at its
                // position.
                return null;
            }

            @Override
            public void bindFragment(BaseFragment fragment, int position) {
                // Position indexes args, which the loop above keeps the same length as
                // tabFragments.
                fragment.setArguments(args.get(position));
                fragment.bindData(CustomFlowListActivity.this, null, position, pagerAdapter);
            }

            @Override
            public void onPageSelected(int position) {

                // Pager swipes update the indicator only when there are two tabs; tabTitles is
                // empty for SHOUWEN apps.
                if (tabTitles.size() > 1) {

                	indicateTab.selectTab(tabTitles.get(position));
                }
            }
        });

        pagerAdapter.setItems(tabFragments);
        viewPager.setAdapter(pagerAdapter);
        
        if (startOnSecondTab){
        	// Page 1 exists only for non-SHOUWEN apps, which have two pages.
        	pagerAdapter.selectTab(1);
        } else {
        	pagerAdapter.selectTab(0);
        }
    }

    @Override
    public void onUserChanged(boolean fromServer) {
        restoreConnection();
    }

    /**
     * Compares against the indicator's current selection and returns early on a match. Otherwise
     * it scrolls the pager to the position with animation.
     */
    public void selectTab(final int position) { 
    	System.out.println("tab = "+position);
    	if(position == indicateTab.getCurSelectTab()){
    		return;
    	}
        viewPager.setCurrentItem(position, true);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// 63 is the code CustomFlowDetailActivity passes up after an edit or on result 67. Every
		// page the adapter counts gets onHidden.
		if(resultCode == 63){
			for(int i = 0;i<pagerAdapter.getCount();i++){
                pagerAdapter.getFragment(i).onHidden();
			}
		}
	}


}
