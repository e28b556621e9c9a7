/*
 * Shows approval flows in three tabs (started by me, to approve, followed), each a fragment page
 * in a ViewPager. The tab indicator and the pager follow each other: a tab change calls selectTab
 * to move the pager, and a page change selects the tab label. Intent extras and pending counts
 * decide whether the approval tab opens first and whether the create action fires by itself. A
 * result code of 53 refreshes the first two pages, and updateTabBadge shows a count on the
 * approval tab.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.FlowListApprovalFragment;
import com.smart.activity.fragment.FlowListApprovalPlainFragment;
import com.smart.activity.fragment.FlowListPromotionFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.FeedManager;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 审批列表界面
 *
 */
public class FlowListActivity extends GroupsBaseActivity {
    public static final String TAG = "FlowListActivity";
    public static final String TAB_LABEL_FIRST = "我发起的";
    public static final String TAB_LABEL_SECOND = "我审批的";
    public static final String TAB_LABEL_THIRD = "我关注的";
    public static final String ACTION_FLOW_LIST_NOTIFY = "action.notify.ai.flowlist";
    public static final int TAB_INDEX_FIRST = 1;
    public static final int TAB_INDEX_SECOND = 2;

    private TextView titleText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private IndicateTabView tabIndicator;
    private int selectedTabIndex;
    private ViewPager pager;
    private TabFragmentAdapter pagerAdapter;
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    private boolean openOnApprovalTab = false;
    private boolean showDialogOnOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_flowlist);
        // Operator precedence groups this as (count > 0 && pending == 0) || index == 1. The index
        // defaults to 1 when the extra is missing, so an Intent without it always opens the
        // approval tab.
        openOnApprovalTab = getIntent().getBooleanExtra(
                "INTENT_APPLICATION_TAB_KEY", false);
        selectedTabIndex = getIntent().getIntExtra("INTENT_PROJECT_INDEX_KEY", 1);
        ChatDataManager cdm = ChatDataManager.getInstance();
        int needApproveCount = cdm.countContactKeys();
        if (needApproveCount > 0 && FeedManager.getPendingFlowCount() == 0
                || selectedTabIndex == 1) {
            openOnApprovalTab = true;
        }
        // When set, the bottom create button is clicked by itself shortly after setup.
        showDialogOnOpen = getIntent().getBooleanExtra(
                "INTENT_APPLICATION_SHOW_DIALOG", false);

        restoreConnection();
    }

    private void restoreConnection() {
        LinearLayout bottomLine = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (bottomLine != null) {
            bottomLine.setVisibility(View.INVISIBLE);
        }

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startFlowListSetting(FlowListActivity.this);
            }
        });
        // The settings button is shown only to organization managers.
        if(!currentUser.isOrganizationManager()) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(R.string.flow);

        tabIndicator = (IndicateTabView) findViewById(R.id.flow_list_indicate_tab);
        // Label order must match the fragmentClasses order, because a tab's index in tabTitles is
        // used as the page position.
        tabTitles.add(TAB_LABEL_FIRST);
        tabTitles.add(TAB_LABEL_SECOND);
        tabTitles.add(TAB_LABEL_THIRD);
        tabIndicator.addTabs(tabTitles);
        tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tab) {
                // Maps the chosen label to its index, such as "我审批的" to 1.
                selectTab(tabTitles.indexOf(tab));
            }
        });

        pager = (ViewPager) findViewById(R.id.flow_list_page);
        setupPager();

        final RelativeLayout bottomButton = (RelativeLayout) findViewById(R.id.flow_list_bottom);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.checkProfessionalAccess(
                        FlowListActivity.this, "")) {
                    Router.getInstance().open("shenpi/create");
                }
            }
        });

        // The pager has already selected the page in setupPager; this only moves the indicator,
        // with no animation.
        if(openOnApprovalTab)
            tabIndicator.selectTabWithoutAnimation(TAB_LABEL_SECOND);
        if(showDialogOnOpen) {
            // Delay of 300 ms before the click; the click still goes through the
            // professional-access check.
            bottomButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomButton.performClick();
                }
            }, 300);
        }
    }

    /**
     * A count of 0 restores the plain label; for 3 the label reads "我审批的 (3)" with the number in
     * red.
     */
    public void updateTabBadge(int count) {
        if(count == 0) {
            tabIndicator.setTabText(tabTitles.indexOf(TAB_LABEL_SECOND), TAB_LABEL_SECOND);
        } else {
            Spanned text = Html.fromHtml("<font color=#000000>"+TAB_LABEL_SECOND+" (</font>"
                    + "<font color=#F24F53>"
                    + count
                    + "</font>"
                    + "<font color=#000000>)</font>");
            tabIndicator.setTabText(tabTitles.indexOf(TAB_LABEL_SECOND), text);
        }
    }

    private void setupPager() {
        // Pages are given as class objects through setItems; createFragment below returns null.
        fragmentClasses.add(FlowListPromotionFragment.class);
        fragmentClasses.add(FlowListApprovalFragment.class);
        fragmentClasses.add(FlowListApprovalPlainFragment.class);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

            @Override
            public BaseFragment createFragment(int position) {
                return null;
            }

            @Override
            public void bindFragment(BaseFragment fragment, int position) {
                // Every page gets this activity, null data, its position and the adapter.
                fragment.bindData(FlowListActivity.this, null, position, pagerAdapter);
            }

            @Override
            public void onPageSelected(int position) {
                // Page to tab direction of the sync; position indexes tabTitles, so there must be
                // one label per page.
                tabIndicator.selectTab(tabTitles.get(position));
            }
        });
        pagerAdapter.setItems(fragmentClasses);
        pager.setAdapter(pagerAdapter);

        // Position 1 is the approval page, matching the indicator choice made in
        // restoreConnection.
        if(openOnApprovalTab)
            pagerAdapter.selectTab(1);
        else
            pagerAdapter.selectTab(0);
    }

    @Override
    public void onUserChanged(boolean isOnline) {

    }

    public void selectTab(int listTabPosition) {
        System.out.println("tab = " + listTabPosition);
        // Skips the pager move when the indicator already shows that position, such as right after
        // onPageSelected updated it.
        if(listTabPosition != tabIndicator.getCurSelectTab())
            pager.setCurrentItem(listTabPosition, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first two pages are refreshed; instanceof also skips a null or different
        // fragment.
        if(resultCode == 53) {
            BaseFragment fragment1 = pagerAdapter.getFragment(0);
            if(fragment1 instanceof FlowListPromotionFragment)
                ((FlowListPromotionFragment)fragment1).refresh();
            BaseFragment fragment2 = pagerAdapter.getFragment(1);
            if(fragment2 instanceof FlowListApprovalFragment)
                ((FlowListApprovalFragment)fragment2).refresh();
        }
    }
}
