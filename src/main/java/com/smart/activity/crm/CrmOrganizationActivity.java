/*
 * Shows a two-page pager of CRM member and group fragments under a tab strip, with a search bar
 * that can cover it. Each edit in the search box calls setLabel. setLabel reloads users and two
 * group lists from ChatDataManager through restoreConnection. It keeps the entries whose name
 * contains the text, ignoring case, and calls suspendConnection to swap the pager for a result
 * list. OrganizationSearchAdapter shows the three filtered lists as one list: C groups first, then
 * users, then B groups. initViews shows a CrmDisableOverlay when a manager's CRM module is not
 * initialized, or when a non-manager is not in the CRM.
 */
package com.smart.activity.crm;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.crmgroup.CrmGroupFragment;
import com.smart.activity.crmgroup.CrmUserFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CrmDisableOverlay;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CrmOrganizationActivity extends GroupsBaseActivity {

    private static final String TAB_NAME_FIRST = "成员";
    private static final String TAB_NAME_SECOND = "组织架构";
    public static final String TAG = "CrmOrganizationActivity";

    private LinearLayout leftButton;
    private TextView titleView;
    private LinearLayout rightButton;

    private IndicateTabView indicateTabView;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    /**
     * Tab titles in page order; a title's index here is the pager page index, which both the tab
     * listener and onPageSelected rely on.
     */
    private ArrayList<String> tabTitles = new ArrayList<String>();
    /**
     * Fragment classes handed to the pager adapter, kept in the same order as tabTitles so page 0
     * is the member fragment.
     */
    private ArrayList<Object> pagerItemClasses = new ArrayList<Object>();
    private CrmDisableOverlay guidePopup;

    // search layout
    private RelativeLayout searchBar;
    private EditText searchEdit;
    private LinearLayout clearButton;
    private LinearLayout cancelButton;
    /**
     * Holds the latest text from onTextChanged so afterTextChanged can filter on it once per edit.
     */
    private CharSequence searchText = "";
    private ListView searchList;
    private OrganizationSearchAdapter searchAdapter;
    /**
     * The three filtered lists are cleared and rebuilt on every setLabel call and are read
     * directly by the search adapter.
     */
    private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
    private ArrayList<GroupInfo> filteredGroupsC = new ArrayList<GroupInfo>();
    private ArrayList<GroupInfo> filteredGroupsB = new ArrayList<GroupInfo>();

    /**
     * Source lists for filtering, emptied and refilled by restoreConnection before each non-empty
     * search.
     */
    private ArrayList<GroupUser> allUsers = new ArrayList<GroupUser>();
    private ArrayList<GroupInfo> groupListB = new ArrayList<GroupInfo>();
    private ArrayList<GroupInfo> groupListC = new ArrayList<GroupInfo>();

    /**
     * Reloads every user and both group lists from ChatDataManager, so each keystroke filters
     * current data. It also makes sure the user with the fixed id is present, fetching it
     * separately when the full list lacks it.
     */
    public void restoreConnection() {
        allUsers.clear();
        groupListB.clear();
        groupListC.clear();
        allUsers.addAll(ChatDataManager.getInstance().getAllGroupUsers());
        // add the fixed user if the list lacks it
        boolean hasFixedUser = false;
        // Linear scan that stops at the first user with the fixed id.
        for (GroupUser user : allUsers) {
            if (user.getUser_id().equals("52396ae0f5b787a72000000c")) {
                hasFixedUser = true;
                break;
            }
        }
        if (!hasFixedUser) {
            GroupUser user = ChatDataManager.getInstance().getGroupUser("52396ae0f5b787a72000000c");
            allUsers.add(user);
        }

        // groupListC is filled from getAllGroups and groupListB from getCachedGroups; the adapter
        // shows C matches before users and B matches after them.
        groupListC.addAll(ChatDataManager.getInstance().getAllGroups());
        groupListB.addAll(ChatDataManager.getInstance().getCachedGroups());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_organization);
        initViews();
    }

    @Override
    public void onUserChanged(boolean isNew) {
    }

    /**
     * Finds and wires the title bar, tab strip, pager, search bar and result list, then decides
     * whether to show the CRM overlay.
     */
    @SuppressWarnings("deprecation")
    public void initViews() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("销售团队");
        // The divider is null-checked because the layout may not contain it.
        LinearLayout dividerBottom = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (dividerBottom != null) {
            dividerBottom.setVisibility(View.INVISIBLE);
        }
        titleView = (TextView) findViewById(R.id.groups_titlebar_title);
        titleView.setVisibility(View.INVISIBLE);

        // The right title button opens the search bar and focuses the edit box, showing the
        // keyboard after a delay.
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchBar.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                CommonUtils.showKeyboardDelayed(CrmOrganizationActivity.this, searchEdit);
            }
        });

        tabTitles.add(TAB_NAME_FIRST);
        tabTitles.add(TAB_NAME_SECOND);
        indicateTabView = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
        indicateTabView.addTabs(tabTitles);
        // A tapped tab title is mapped back to its page, so tapping the second title selects page
        // 1.
        indicateTabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {

            @Override
            public void onTabChanged(String title) {
                int pageNum = tabTitles.indexOf(title);
                selectTab(pageNum);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.organization_page);
        setupViewPager();
        // search
        searchBar = (RelativeLayout) findViewById(R.id.search_title);
        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit); // input
        // onTextChanged only stores the text; filtering runs in afterTextChanged, once the edit is
        // applied.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setLabel(searchText.toString());
            }
        });
        cancelButton = (LinearLayout) searchBar.findViewById(R.id.search_titlebar_cancel_btn);
        // Cancel empties the box, which already fires the watcher. It then calls setLabel("")
        // directly so the pager is restored, hides the keyboard and removes the search bar from
        // layout.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                setLabel("");
                CommonUtils.hideKeyboard(CrmOrganizationActivity.this, searchEdit);
                searchBar.setVisibility(View.GONE);
            }
        });

        clearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        // Clear empties the box and restores the pager, but leaves the search bar open.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                setLabel("");
            }
        });
        searchList = (ListView) findViewById(R.id.search_list);
        // Any touch on the results hides the keyboard. Returning false lets the list still scroll
        // and handle row clicks.
        searchList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtils.hideKeyboard(CrmOrganizationActivity.this, searchEdit);
                return false;
            }
        });
        searchAdapter = new OrganizationSearchAdapter();
        searchList.setAdapter(searchAdapter);
        // Managers see the overlay only while the CRM module is uninitialized; other users see it
        // when ChatDataManager does not list them in the CRM.
        if (currentUser.isOrganizationManager()) {
            if (!CommonUtils.hasCrmModuleInitialized()) {
                guidePopup = new CrmDisableOverlay(this);
                guidePopup.show();
            }
        } else if (!ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
            guidePopup = new CrmDisableOverlay(this);
            guidePopup.show();
        }
    }

    /**
     * Skips the pager call when the page is already selected, so a tab callback that only echoes
     * the current page does not scroll again.
     */
    public void selectTab(int pageNum) {
        if (pageNum != indicateTabView.getCurSelectTab()) {
            viewPager.setCurrentItem(pageNum, true);
        }
    }

    /**
     * Registers the two fragment classes in tab order and builds the adapter on the pager.
     * onPageSelected moves the tab indicator, and bindFragment passes this activity and the page
     * index to each fragment. Page 0 is selected at the end.
     */
    public void setupViewPager() {
        pagerItemClasses.add(CrmUserFragment.class);
        pagerItemClasses.add(CrmGroupFragment.class);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

            @Override
            public BaseFragment createFragment(int pos) {
                return null;
            }

            @Override
            public void onPageSelected(int pos) {
                String tabTitle = tabTitles.get(pos);
                indicateTabView.selectTab(tabTitle);
            }

            @Override
            public void bindFragment(BaseFragment fragment, int pos) {
                fragment.bindData(CrmOrganizationActivity.this, null, pos, pagerAdapter);
            }
        });
        pagerAdapter.setItems(pagerItemClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectTab(0);
    }

    /**
     * Rebuilds the filtered lists from fresh data. For example, the text "Sa" matches a group
     * named "sales" because both sides are lowercased. Empty text skips filtering, so the lists
     * stay empty and the pager is shown again. The adapter is notified in both cases.
     */
    private void setLabel(String text) {
        filteredUsers.clear();
        filteredGroupsC.clear();
        filteredGroupsB.clear();
        if (!text.equals("")) {
            // Shows the result list before reloading data, so it becomes visible on the first
            // non-empty keystroke.
            suspendConnection(true);
            restoreConnection();
            for (GroupInfo group : groupListC) {
                if (group.getGroup_name().toLowerCase().contains(text.toLowerCase())) {
                    filteredGroupsC.add(group);
                }
            }
            for (GroupUser user : allUsers) {
                if (user.getNickname().toLowerCase().contains(text.toLowerCase())) {
                    filteredUsers.add(user);
                }
            }
            for (GroupInfo group : groupListB) {
                if (group.getGroup_name().toLowerCase().contains(text.toLowerCase())) {
                    filteredGroupsB.add(group);
                }
            }
        } else {
            suspendConnection(false);
        }
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * true shows the result list and hides the tabs and pager; false does the opposite. INVISIBLE
     * keeps the hidden views' layout space.
     */
    private void suspendConnection(boolean flag) {
        if (flag) {
            searchList.setVisibility(View.VISIBLE);
            indicateTabView.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            searchList.setVisibility(View.INVISIBLE);
            indicateTabView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Presents the three filtered lists as one list, with positions counted through C groups, then
     * users, then B groups.
     */
    public class OrganizationSearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredGroupsC.size() + filteredUsers.size() + filteredGroupsB.size();
        }

        /**
         * Subtracts each list's size in turn to find the owning list. With 2 C groups, 3 users and
         * 1 B group, position 4 becomes 2, which is users[2]. Position 5 becomes 0 after both
         * subtractions, which is B[0]. Positions past the end return null.
         */
        @Override
        public Object getItem(int position) {
            Object item = null;
            if (position < filteredGroupsC.size()) {
                item = filteredGroupsC.get(position);
            } else {
                position -= filteredGroupsC.size();
                if (position < filteredUsers.size()) {
                    item = filteredUsers.get(position);
                } else {
                    position -= filteredUsers.size();
                    if (position < filteredGroupsB.size()) {
                        item = filteredGroupsB.get(position);
                    }
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's extra widgets are hidden once, at inflation; binding never shows them
            // again, so a recycled row keeps that state.
            OrganizationViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.organization_listarray, null);
                holder = new OrganizationViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.organization_avatar);
                holder.avatarRoot = (RelativeLayout) convertView.findViewById(R.id.organization_avatar_root);
                holder.adminIcon = (ImageView) convertView.findViewById(R.id.organization_avatar_admin_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.organization_name);
                holder.clickIcon = (RelativeLayout) convertView.findViewById(R.id.organization_click_icon);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.organization_select_icon);
                holder.operateHint = (TextView) convertView.findViewById(R.id.organization_operate_hint);
                holder.collectionRoot = (RelativeLayout) convertView
                        .findViewById(R.id.organization_collection_root);
                holder.collectionImage = (ImageView) convertView.findViewById(R.id.organization_collection_image);
                holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.organization_root);
                holder.treeImage = (ImageView) convertView.findViewById(R.id.treeview_list_item_image);
                holder.operateRoot = (RelativeLayout) convertView.findViewById(R.id.organization_operate_root);
                convertView.setTag(holder);
                holder.adminIcon.setVisibility(View.GONE);
                holder.clickIcon.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);
                holder.operateHint.setVisibility(View.GONE);
                holder.collectionRoot.setVisibility(View.GONE);
                holder.collectionImage.setVisibility(View.GONE);
                holder.collectionRoot.setVisibility(View.GONE);
                holder.treeImage.setVisibility(View.INVISIBLE);
                holder.operateRoot.setVisibility(View.GONE);
                holder.nameView.setMaxWidth(1000);
                holder.itemRoot.setBackgroundResource(R.drawable.groups_item_btn_bg);
            } else {
                holder = (OrganizationViewHolder) convertView.getTag();
            }
            // Click listeners are set again on every bind because rows are recycled. Groups open
            // group settings by id with the default group head as placeholder; users open user
            // info with a transparent placeholder.
            final Object item = getItem(position);
            if (item instanceof GroupInfo) {
                final GroupInfo group = (GroupInfo) item;
                holder.nameView.setText(group.getGroup_name());
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startGroupSetting(CrmOrganizationActivity.this, group.getGroup_id());
                    }
                });
                ImageLoader.getInstance().displayImage(group.getGroup_pic(), holder.imageView,
                        DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
            } else if (item instanceof GroupUser) {
                final GroupUser user = (GroupUser) item;
                holder.nameView.setText(user.getNickname());
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.imageView,
                        DefaultBitmaps.getTransparent(), resourceHolder);
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startUserInfo(CrmOrganizationActivity.this, user);
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        public class OrganizationViewHolder {
            ImageView imageView;
            TextView nameView;
            RelativeLayout avatarRoot;
            RelativeLayout itemRoot;
            ImageView adminIcon;
            ImageView collectionImage;
            RelativeLayout collectionRoot;
            ImageView selectIcon;
            TextView operateHint;
            RelativeLayout operateRoot;
            RelativeLayout clickIcon;
            ImageView treeImage;
        }
    }
}
