/*
 * Shows sale targets in three swipeable tabs, one SaleTargetListFragment page per tab, with each
 * page bound to a role key by its index. onCreate reads the starting page from the intent, and
 * initViews builds the title bar and tabs. If the current user is not in the CRM, initViews shows
 * a disabling overlay; otherwise it builds the pager. Tabs and pager keep each other in step: a
 * tab change moves the pager through selectTab, and a page change highlights the matching tab
 * label. A create result with request code 73 and RESULT_OK refreshes every page already created.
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
import com.smart.activity.crmgroup.SaleTargetListFragment;
import com.smart.base.CommonUtils;
import com.smart.base.CrmDisableOverlay;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 销售目标 列表界面
 *
 * @类名： CrmSaleTargetListActivity
 */
public class CrmSaleTargetListActivity extends GroupsBaseActivity {

    /**
     * Tab labels, added to tabTitles in this order. Position in that list is the page index, which
     * also selects the role key in ROLE_KEYS.
     */
    public static final String TAB_OWNED_LABEL = "我负责的";
    public static final String TAB_ASSIGNED_LABEL = "我分配的";
    public static final String TAB_FOLLOWED_LABEL = "我关注的";

    /**
     * Role key for each page by index: page 0 is "owner", page 1 is "creator", page 2 is
     * "follower". It must have at least as many entries as fragmentClasses, or bindFragment
     * indexes past its end.
     */
    private static final String ROLE_KEYS[] = {"owner", "creator", "follower"};

    /**
     * Page to show first; it is passed to pagerAdapter.selectTab once the pager is built.
     */
    private int projectIndex;
    private TextView titleText;
    private TextView rightTitleText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private IndicateTabView tabView;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    private CrmDisableOverlay loginHelper;
    /**
     * Tab labels in page order; indexOf on a label gives its page index.
     */
    private ArrayList<String> tabTitles = new ArrayList<String>();
    /**
     * One fragment class per page; its size is the page count used when refreshing pages in
     * onActivityResult.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    // ------------------------------ 生命周期方法 Begin-------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_target_list);
        // A missing extra gives 0, so the screen opens on the first tab.
        projectIndex = getIntent().getIntExtra("INTENT_PROJECT_INDEX_KEY", 0);
        initViews();
    }

    // ------------------------------ 生命周期方法 End --------------------------------------------------

    // ------------------------------ 初始化组件 及其他 Begin -------------------------------------------------

    private void initViews() {
        //导航条 底部线隐藏
        LinearLayout groups_titlebar_bottom_divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        // The layout may have no divider view, hence the null check.
        if (null != groups_titlebar_bottom_divider) {
            groups_titlebar_bottom_divider.setVisibility(View.INVISIBLE);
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
                // The create route opens only when checkCrmAccess returns true.
                if (CommonUtils.checkCrmAccess(CrmSaleTargetListActivity.this, "")) {
                    Router.getInstance().open("salegoal/create");
                }
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("销售目标");
        rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightTitleText.setText("新建");
        tabView = (IndicateTabView) findViewById(R.id.target_list_indicate_tab);
        tabTitles.add(TAB_OWNED_LABEL);
        tabTitles.add(TAB_ASSIGNED_LABEL);
        tabTitles.add(TAB_FOLLOWED_LABEL);
        tabView.addTabs(tabTitles);
        tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tabLabel) {
                // Maps the tapped label back to its page index; a label not in tabTitles yields
                // -1.
                int tabIndex = tabTitles.indexOf(tabLabel);
                selectTab(tabIndex);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.target_list_page);

        // Without CRM membership only the overlay is shown, and initPagers is never run, so
        // pagerAdapter and fragmentClasses stay unset.
        if (!ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
            loginHelper = new CrmDisableOverlay(CrmSaleTargetListActivity.this);
            loginHelper.show();
        } else {
            initPagers();
        }
    }

    private void initPagers() {
        // The same class fills all three pages; pages differ only by the role key handed over in
        // bindFragment.
        fragmentClasses.add(SaleTargetListFragment.class);
        fragmentClasses.add(SaleTargetListFragment.class);
        fragmentClasses.add(SaleTargetListFragment.class);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public BaseFragment createFragment(int pageIndex) {
                return null;
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // Keeps the tab strip in step when the user swipes the pager.
                tabView.selectTab(tabTitles.get(pageIndex));
            }

            @Override
            public void bindFragment(BaseFragment fragment, int pageIndex) {
                // Page 1, for example, gets "creator" and its own index, plus the adapter.
                fragment.bindData(CrmSaleTargetListActivity.this, ROLE_KEYS[pageIndex], pageIndex, pagerAdapter);
            }

        });
        // Items must be set before the adapter is attached to the pager. The starting page is
        // chosen only after that.
        pagerAdapter.setItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(projectIndex);
    }

    // ------------------------------ 初始化组件 及其他 End ---------------------------------------------------

    // ------------------------------ 事件方法 Begin ---------------------------------------------------
    public void selectTab(int tab) {
        System.out.println("tab = " + tab);

        // Moves the pager only when the index differs from the tab view's current selection, so
        // selecting the tab already shown causes no scroll.
        if (tab != tabView.getCurSelectTab()) {
            viewPager.setCurrentItem(tab, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each created page is refreshed. getFragment can give null for a page not yet built, and
        // the instanceof test skips those.
        if (requestCode == 73 && resultCode == Activity.RESULT_OK) {
            for (int i = 0; i < fragmentClasses.size(); i++) {
                BaseFragment baseFragment = pagerAdapter.getFragment(i);
                if (null != baseFragment && baseFragment instanceof SaleTargetListFragment) {
                    ((SaleTargetListFragment) baseFragment).refresh();
                }
            }
        }
    }

    /**
     * Nothing is done when the user changes.
     */
    @Override
    public void onUserChanged(boolean isCurrentUser) {

    }

    // ------------------------------ 事件方法 End -----------------------------------------------------
}
