/*
 * Hosts the daily report screen as two swipeable pages, a UserLogPage and a UserLogFragment,
 * behind a two-tab indicator. Tab taps move the ViewPager through selectTab, and page changes move
 * the indicator through the adapter's onPageSelected, so both stay on the same index. The starting
 * page comes from the INTENT_PROJECT_INDEX_KEY extra, and results delivered to the activity are
 * passed on to whichever page is current. getAccessibleGroups lists the groups where the current
 * user holds a role directly or through a parent group.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.UserLogFragment;
import com.smart.activity.fragment.UserLogPage;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.ScoreListContent.ScoreItem;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkLogActivity extends GroupsBaseActivity {

    private TabFragmentAdapter pagerAdapter = null;
    private ViewPager viewPager;
    /**
     * Page classes in tab order; index i here matches index i of tabTitles.
     */
    private ArrayList<Object> pageClasses = new ArrayList<Object> ();
    private IndicateTabView tabIndicator;
    public static final String TAB_FIRST = "个人";
    public static final String TAB_SECOND = "部门";

    private int initialTabIndex;
    private LinearLayout titleLeftButton;
    private TextView titleText;

    private DateTime selectedFromDate = null;
    private HashMap<String, ScoreItem> selectedScoreItems = new HashMap<String, ScoreItem>();
    private ArrayList<String> tabTitles = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_log);
        resetSelectedIndex();

        Intent intent = getIntent();
        // Defaults to the first tab when the extra is missing; it is read before restoreConnection
        // because setupPager selects it.
        initialTabIndex = intent.getIntExtra("INTENT_PROJECT_INDEX_KEY", 0);

        restoreConnection();
        // Result code 0 is Activity.RESULT_CANCELED, so the caller sees a cancel unless a later
        // call changes it.
        setResult(0);
    }
    public void restoreConnection(){
        LinearLayout groupsTitlebarBottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);


        if(groupsTitlebarBottomDivider != null) {
            groupsTitlebarBottomDivider.setVisibility(View.INVISIBLE);
        }

        this.titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("日报");

        this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabTitles.add(TAB_FIRST);
        tabTitles.add(TAB_SECOND);
        tabIndicator = (IndicateTabView) findViewById(R.id.log_indicate_tab);
        tabIndicator.addTabs(tabTitles);
        tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {

            @Override
            public void onTabChanged(String tabName) {
                // Tab names map back to page indexes through tabTitles, so titles must be unique
                // and in page order.
                int tabIndex = tabTitles.indexOf(tabName);
                selectTab(tabIndex);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.log_page);
        setupPager();
    }
    private void setupPager() {
        pageClasses.add(UserLogPage.class);
        pageClasses.add(UserLogFragment.class);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

            @Override
            public void onPageSelected(int position) {
                tabIndicator.selectTab(tabTitles.get(position));
            }

            @Override
            public BaseFragment createFragment(int position) {
                return null;
            }

            @Override
            public void bindFragment(BaseFragment f, int index) {
                // Every page receives the activity, its index and the adapter; no title is passed.
                f.bindData(WorkLogActivity.this, null, index, pagerAdapter);
            }
        });
        pagerAdapter.setItems(pageClasses);
        viewPager.setAdapter(pagerAdapter);
        // Selected after the adapter is attached, so the pager has pages to move to.
        pagerAdapter.selectTab(initialTabIndex);
    }

    @Override
    public void onUserChanged(boolean reblind) {

    }

    /**
     * Get groups the current user has access to.
     */
    public ArrayList<GroupInfo> getAccessibleGroups() {
        ArrayList<GroupInfo> allGroups
            = ChatDataManager.getInstance().getAllGroups();
        ArrayList<GroupInfo> accessibleGroups
            = new ArrayList<GroupInfo>();
        // Groups with a direct role are added first; the parent check only runs otherwise, so each
        // group is added at most once.
        for(GroupInfo group : allGroups) {
            // Include the group if the user has a role in it.
            if(group.getUserRole(GroupsBaseActivity.currentUser.getId()) != null) {
                accessibleGroups.add(group);
            } else if(hasParentRole(group)) {
                // ..or a role in a parent group.
                accessibleGroups.add(group);
            }
        }
        return accessibleGroups;
    }

    private boolean hasParentRole(GroupInfo group) {
        return group.getParentUserRole(GroupsBaseActivity.currentUser.getId(), false) != null;
    }

    public void selectTab(int index){
        // Skipping the current index stops a tab that is already showing from moving the pager
        // again.
        if(index != tabIndicator.getCurSelectTab()){
            viewPager.setCurrentItem(index, true);
        }
    }
    public DateTime getSelectedDate(){
        return selectedFromDate;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the visible page gets the result; other pages never see it.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if(currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
