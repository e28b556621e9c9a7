/*
 * Lists sales opportunities in three status tabs, one SalesOpportunityListFragment page per tab,
 * and binds each page with its tab label. onCreate reads the starting page from the intent and
 * calls restoreConnection, which builds the title bar and tabs. If the user is not in the CRM it
 * shows a disabling overlay; otherwise it builds the pager through initPagers. Tab changes move
 * the pager via selectTab, and pager changes highlight the matching label. onActivityResult passes
 * some results to the current page's fragment and marks every page as failed to load for others.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.crmgroup.SalesOpportunityListFragment;
import com.smart.base.CommonUtils;
import com.smart.base.CrmDisableOverlay;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.SaleStepContent;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CrmSalesOpportunityAllListActivity extends GroupsBaseActivity {

    /**
     * Status labels, added to tabTitles in this order. The label itself is also handed to the
     * page's fragment in bindFragment, so changing the text changes what each page is bound with.
     */
    public static final String STATUS_IN_PROGRESS_LABEL = "进行中";
    public static final String STATUS_COMPLETED_LABEL = "已完成";
    public static final String STATUS_LOST_LABEL = "已流失";

    private int projectIndex;
    private TextView titleText;
    private TextView rightTitleText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private IndicateTabView tabView;
    private CrmDisableOverlay loginHelper;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    private String targetId = "";
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    // ------------------------------ 生命周期方法 Begin-------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_all_list);
        targetId = getIntent().getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        // Defaults to 0, the first tab.
        projectIndex = getIntent().getIntExtra("INTENT_PROJECT_INDEX_KEY", 0);
        // Builds the views and, depending on CRM membership, either the overlay or the pager.
        restoreConnection();
    }

    // ------------------------------ 生命周期方法 End --------------------------------------------------

    // ------------------------------ 初始化方法 Begin -------------------------------------------------
    private void restoreConnection() {
        //导航条 底部线隐藏
        LinearLayout groups_titlebar_bottom_divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        // The divider may be absent from the layout, hence the null check.
        if (null != groups_titlebar_bottom_divider) {
            groups_titlebar_bottom_divider.setVisibility(View.INVISIBLE);
        }
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("销售机会");
        rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightTitleText.setText("新建");
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrmSalesOpportunityAllListActivity.this.finish();
            }
        });
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The create route opens only if checkCrmAccess returns true; "0" is the fixed
                // path segment here.
                if (CommonUtils.checkCrmAccess(CrmSalesOpportunityAllListActivity.this, "")) {
                    Router.getInstance().open("opportunity/create/0");
                }
            }
        });
        tabView = (IndicateTabView) findViewById(R.id.sales_opportunity_indicate_tab);
        // Order of these adds fixes each label's page index.
        tabTitles.add(STATUS_IN_PROGRESS_LABEL);
        tabTitles.add(STATUS_COMPLETED_LABEL);
        tabTitles.add(STATUS_LOST_LABEL);
        tabView.addTabs(tabTitles);
        tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tabLabel) {
                // A label not in tabTitles gives -1.
                int tabIndex = tabTitles.indexOf(tabLabel);
                selectTab(tabIndex);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.sales_opportunity_list_page);

        // Without CRM membership only the overlay is shown, and pagerAdapter and fragmentClasses
        // stay unset.
        if (!ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
            loginHelper = new CrmDisableOverlay(CrmSalesOpportunityAllListActivity.this);
            loginHelper.show();
        } else {
            initPagers();
        }
    }

    /**
     * Skips the scroll when the index already matches the tab view's current selection.
     */
    protected void selectTab(int tabIndex) {
        if (tabIndex != tabView.getCurSelectTab()) {
            viewPager.setCurrentItem(tabIndex, true);
        }
    }

    // ------------------------------ 初始化方法 End ---------------------------------------------------

    // ------------------------------ 事件方法 Begin ---------------------------------------------------
    private void initPagers() {
        // All three pages use the same fragment class and differ only by the label passed in
        // bindFragment.
        fragmentClasses.add(SalesOpportunityListFragment.class);
        fragmentClasses.add(SalesOpportunityListFragment.class);
        fragmentClasses.add(SalesOpportunityListFragment.class);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public BaseFragment createFragment(int pageIndex) {
                return null;
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // Highlights the label of the page the user swiped to.
                tabView.selectTab(tabTitles.get(pageIndex));
            }

            @Override
            public void bindFragment(BaseFragment fragment, int pageIndex) {
                // Page 2, for example, receives "已流失" along with index 2 and the adapter.
                fragment.bindData(CrmSalesOpportunityAllListActivity.this, tabTitles.get(pageIndex), pageIndex, pagerAdapter);
            }

        });
        // Items must be set before the adapter is attached; the starting page is selected
        // afterwards.
        pagerAdapter.setItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(projectIndex);
        // With three pages, a limit of 3 means no page lies farther than the limit from the
        // current one, so the pager keeps all of them.
        viewPager.setOffscreenPageLimit(3);

    }
    // ------------------------------ 事件方法 End -----------------------------------------------------

    /**
     * @param requestCode the request code of the launched activity
     * @param resultCode  the result code returned by the launched activity, RESULT_OK
     *                    indicates normal return
     * @param data        the data returned by the launched activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 68, 67 and 65 with RESULT_OK, and code 36 with result 54, go to the fragment of
        // the page now shown.
        if (requestCode == 68 && resultCode == Activity.RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            SaleStepContent.SaleStep saleStep = (SaleStepContent.SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
        } else if (requestCode == 71 && resultCode == Activity.RESULT_OK) {
            // Codes 71 and 72 mark every page's fragment with setLoadFailed(true). The cast relies
            // on fragmentClasses holding only SalesOpportunityListFragment.
            for (int i = 0; i < fragmentClasses.size(); i++) {
                SalesOpportunityListFragment baseFragment = (SalesOpportunityListFragment) pagerAdapter.getFragment(i);
                baseFragment.setLoadFailed(true);
            }
        } else if (requestCode == 72 && resultCode == Activity.RESULT_OK) {
            for (int i = 0; i < fragmentClasses.size(); i++) {
                SalesOpportunityListFragment baseFragment = (SalesOpportunityListFragment) pagerAdapter.getFragment(i);
                baseFragment.setLoadFailed(true);
            }
        } else if (requestCode == 36 && resultCode == 54) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 67 && resultCode == Activity.RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 65 && resultCode == Activity.RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nothing is done when the user changes.
     */
    @Override
    public void onUserChanged(boolean isCurrentUser) {

    }
}
