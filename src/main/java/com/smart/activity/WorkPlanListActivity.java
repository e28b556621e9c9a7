/*
 * Shows work plans in four tabs, each page a WorkPlanListFragment told which tab it is by the
 * title passed to bindData. The tab indicator and ViewPager are kept in sync both ways, and each
 * page change also recolours the tab titles. A button opens the plan creation screen through the
 * Router. Activity results are forwarded to the current page.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.WorkPlanListFragment;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.custom.IndicateTabView;

import java.util.ArrayList;

public class WorkPlanListActivity extends GroupsBaseActivity {

    private static final String TAB_TITLE_FIRST = "进行中";
    private static final String TAB_TITLE_SECOND = "已完成";
    private static final String TAB_TITLE_THIRD = "未完成";
    private static final String TAB_TITLE_FOURTH = "关注";
    
    private TabFragmentAdapter pagerAdapter;
    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout titleDivider;
    private ImageView createPlanButton;
    private IndicateTabView tabIndicator;
    private ArrayList<Object> pageClasses = new ArrayList<Object>();
    private ViewPager viewPager;
    private ArrayList<String> tabTitles = new ArrayList<String>();
    /**
     * ARGB colours for the selected title and the other titles, applied on every page change.
     */
    private int selectedTabColor = 0xFF4488FF;
    private int unselectedTabColor = 0xFF999999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_plan_list);

        // Titles are added before initViews because addTabs, onTabChanged and bindFragment all
        // index into this list.
        tabTitles.add(TAB_TITLE_FIRST);
        tabTitles.add(TAB_TITLE_SECOND);
        tabTitles.add(TAB_TITLE_THIRD);
        tabTitles.add(TAB_TITLE_FOURTH);

        initViews();
    }
    
    private void initViews() {
        this.titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        this.titleText.setText("工作计划列表");
        this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        this.createPlanButton = (ImageView) findViewById(R.id.create_plan_btn);
        this.createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plan creation is opened through the Router by path, not by an Intent built here.
                Router.getInstance().open("workplan/create");
            }
        });

        this.titleDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        this.titleDivider.setVisibility(View.GONE); 
        
        this.tabIndicator = (IndicateTabView) findViewById(R.id.plan_indicate_tab);
        this.tabIndicator.addTabs(tabTitles);
        this.tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tab) {
                int tabIndex = tabTitles.indexOf(tab);
                selectTab(tabIndex);
            }
        });
        // With the slider off, the selected tab is shown through the title colours set in
        // onPageSelected.
        this.tabIndicator.setSliderVisiable(false);
        this.viewPager = (ViewPager) findViewById(R.id.plan_page);
        // Called last, since the adapter needs viewPager and the indicator to be set already.
        restoreConnection();
    }
    
    public void selectTab(int index){
        if(index != tabIndicator.getCurSelectTab()){
            viewPager.setCurrentItem(index, true);
        }
    }
    
    public void restoreConnection() {
        // The same fragment class fills all four slots; bindFragment tells them apart by tab title
        // and position.
        pageClasses.add(WorkPlanListFragment.class);
        pageClasses.add(WorkPlanListFragment.class);
        pageClasses.add(WorkPlanListFragment.class);
        pageClasses.add(WorkPlanListFragment.class);
        
        this.pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
        this.pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public void onPageSelected(int position) {
                tabIndicator.selectTab(tabTitles.get(position));
                tabIndicator.setTitleColors(position, selectedTabColor, unselectedTabColor);
            }
            @Override
            public BaseFragment createFragment(int position) {
                return null;
            }
            @Override
            public void bindFragment(BaseFragment f, int position) {
                f.bindData(WorkPlanListActivity.this, tabTitles.get(position), position, pagerAdapter);
            }
        });
        this.pagerAdapter.setItems(pageClasses);
        this.viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every other page alive, so switching tabs never
        // destroys a page.
        this.viewPager.setOffscreenPageLimit(3);
        this.pagerAdapter.selectTab(0);
        // Colours the first title to match the initially selected page.
        this.tabIndicator.setTitleColorIndex(0);
    }
    
    @Override
    public void onUserChanged(boolean reblind) {

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if(currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
}
