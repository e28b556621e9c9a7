/*
 * Shows a scrollable grid of member avatars, five to a row, built from the member, selection and
 * group id lists passed in the launching intent. restoreConnection resolves those ids into
 * GroupUser and GroupInfo objects and sets groupMode: if any group exists, each group is one list
 * item titled with its selected/total count; otherwise one list item holds every user.
 * MemberAdapter rebuilds each item's grid container with populateRow, which places cell views by
 * absolute margins. The ListView recycler listener strips cells from scrapped items into
 * recycledViews, and populateRow reuses them before inflating new ones.
 */
package com.smart.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class MemberListActivity extends GroupsBaseActivity {

    /**
     * getRowCount and the cell loop in getView use this to size and fill each grid.
     */
    private static final int COLUMNS_PER_ROW = 5;

    private LinearLayout  titleLeftButton;
    private TextView      titleLeftText;
    private ListView      memberListView;
    /**
     * One entry per id in the member-list extra, in the same order; shown only when groupMode is
     * false.
     */
    private ArrayList<GroupUser>      users  = new ArrayList<GroupInfoContent.GroupUser>();
    /**
     * The synthetic selection group, when present, comes first, followed by each group id that
     * resolved.
     */
    private ArrayList<GroupInfo>      groups = new ArrayList<GroupInfoContent.GroupInfo>();
    private MemberAdapter adapter;
    private String        title;
    /**
     * Decided once in restoreConnection; it picks the layout, holder type and data source. The
     * recycler listener casts tags by it, so it must match the layout that was inflated.
     */
    private boolean       groupMode       = false;
    /**
     * Group counts kept as strings for the title. restoreConnection adds only non-null groups and
     * one count per group, so index i here matches index i in groups.
     */
    private ArrayList<String> selectedCounts  = new ArrayList<String>();
    /**
     * Pool of cell views detached from scrapped list items; populateRow takes from the end.
     */
    private ArrayList<View>   recycledViews    = new ArrayList();
    /**
     * Ids from the member-list extra; the per-group counts and the select icons both test
     * membership against this list.
     */
    private ArrayList<String>       memberIds;

    private int rowBottomMargin = CommonUtils.dpToPx(10.0f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);

        // restoreConnection must run before initViews, because initViews reads title and
        // groupMode, and the adapter set there reads users, groups and selectedCounts.
        restoreConnection();

        initViews();
    }

    @Override
    public void onUserChanged(boolean self) {
    }

    private void restoreConnection() {

        // Falls back to a fixed label when the title extra is missing or empty.
        title = this.getIntent().getStringExtra("INTENT_MEMBER_LIST_TITLE_KEY");
        if (title == null || title.equals("")) {
            title = "返回";
        }
        memberIds = new ArrayList<String>();
        memberIds = this.getIntent().getStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY");
        // An id with no known user still gets an empty GroupUser, so users keeps the same length
        // and order as the id list.
        for (String memberId : memberIds) {
            GroupUser user = ChatDataManager.getInstance().getGroupUser(memberId);
            if (user != null) {
                users.add(user);
            } else {
                GroupUser user2 = new GroupUser();
                users.add(user2);
            }
        }
        ArrayList<String> selectMemberIds = this.getIntent().getStringArrayListExtra("INTENT_MEMBER_SELECT_DATA_KEY");
        // Selected ids become a synthetic group with a fixed name, added before any real group so
        // it is listed first.
        if (selectMemberIds != null && !selectMemberIds.isEmpty()) {
            ArrayList<GroupUser> selectUsers = new ArrayList<GroupUser>();
            for (String stringId : selectMemberIds) {
                GroupUser selectUser = ChatDataManager.getInstance().getGroupUser(stringId);
                if (selectUser != null) {
                    selectUsers.add(selectUser);
                } else {
                    selectUser = new GroupUser();
                    selectUsers.add(selectUser);
                }
            }
            GroupInfo selectGroup = new GroupInfo();
            selectGroup.setGroup_name("指定接收人");
            selectGroup.setGroup_users(selectUsers);
            groups.add(selectGroup);
        }
        // Group ids that findGroupInfo cannot resolve are skipped without notice.
        ArrayList<String> groupIds = new ArrayList<String>();
        groupIds = this.getIntent().getStringArrayListExtra("INTENT_GROUP_LIST_KEY");
        if (groupIds != null && !groupIds.isEmpty()) {
            for (String stringId : groupIds) {
                GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(stringId);
                if (groupInfo != null) {
                    groups.add(groupInfo);
                }
            }
        }
        // Example: a group with users A, B and C and memberIds [A, C] gets count 2, which getView
        // later shows as "name (2/3)".
        if (groups != null && !groups.isEmpty()) {
            groupMode = true;
            for (GroupInfo groupInfo : groups) {
                if (groupInfo != null) {
                    ArrayList<GroupUser> groupUsers = groupInfo.getGroup_users();
                    int count = 0;
                    if (groupUsers != null) {
                        for (GroupUser user : groupUsers) {
                            if (memberIds != null && memberIds.contains(user.getUser_id())) {
                                count++;
                            }
                        }
                    }
                    selectedCounts.add(count + "");
                }
            }
        } else {
            groupMode = false;
        }

    }

    private void initViews() {
        this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        this.titleLeftText.setText(title);
        this.titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MemberListActivity.this.finish();
            }
        });
        memberListView = (ListView) findViewById(R.id.member_list);
        // Group mode uses a grey list background.
        if (groupMode) {
            memberListView.setBackgroundColor(0xffeeeeee);
        }
        adapter = new MemberAdapter();
        memberListView.setAdapter(adapter);
        // A view can have only one parent. Scrapped rows therefore detach their cells and give
        // them to recycledViews, so populateRow can attach them to whichever container is bound
        // next.
        memberListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (groupMode) {
                    MemberAdapter.GroupHolder holder = (MemberAdapter.GroupHolder) view.getTag();
                    if (holder != null && holder.groupRootLayout != null) {
                        for (int i = 0; i < holder.groupRootLayout.getChildCount(); i++) {
                            recycledViews.add(holder.groupRootLayout.getChildAt(i));
                        }
                        holder.groupRootLayout.removeAllViews();
                    }
                } else {
                    MemberAdapter.MemberHolder holder = (MemberAdapter.MemberHolder) view.getTag();
                    if (holder != null && holder.rootLayout != null) {
                        for (int i = 0; i < holder.rootLayout.getChildCount(); i++) {
                            recycledViews.add(holder.rootLayout.getChildAt(i));
                        }
                        holder.rootLayout.removeAllViews();
                    }
                }
            }
        });
    }

    /**
     * In group mode there is one item per group. Otherwise there is a single item holding all
     * users, or no item if users is empty.
     */
    public class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (groupMode) {
                if (groups != null) {
                    count = groups.size();
                }
            } else {
                if (!users.isEmpty()) {
                    count = 1;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // In group mode this returns the group's user list, or an empty list if the list is
            // null, so callers can cast and call size without null checks. Otherwise position is
            // ignored and the whole users list is returned.
            if (groupMode) {
                if (groups.get(position) != null && groups.get(position).getGroup_users() != null) {
                    return groups.get(position).getGroup_users();
                } else {
                    return new ArrayList<GroupUser>();
                }
            } else {
                return users;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GroupHolder groupHolder = null;
            MemberHolder memberHolder = null;
            // Computed before binding so populateRow can size the container to fit every row.
            int rowCount = getRowCount(position);
            if (convertView == null) {
                if (groupMode) {
                    convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
                    groupHolder = new GroupHolder();
                    groupHolder.groupSelectIcon = (ImageView) convertView.findViewById(R.id.group_select_icon);
                    groupHolder.groupSelectIcon.setVisibility(View.GONE);
                    groupHolder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
                    groupHolder.groupRootLayout = (RelativeLayout) convertView.findViewById(R.id.group_root);
                    groupHolder.groupNameRoot = (LinearLayout)convertView.findViewById(R.id.group_name_root);

                    convertView.setTag(groupHolder);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.listarray_organization_members, null);
                    memberHolder = new MemberHolder();
                    memberHolder.nameText = (TextView) convertView.findViewById(R.id.group_name);
                    memberHolder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.group_root);
                    memberHolder.nameRootLayout = (RelativeLayout)convertView.findViewById(R.id.group_name_root);
                    memberHolder.dividerLayout = (RelativeLayout)convertView.findViewById(R.id.group_divider);
                    memberHolder.expandIcon = (ImageView)convertView.findViewById(R.id.expand_icon);
                    convertView.setTag(memberHolder);
                }
            } else {
                if (groupMode) {
                    groupHolder = (GroupHolder) convertView.getTag();
                } else {
                    memberHolder = (MemberHolder) convertView.getTag();
                }
            }
            // populateRow empties and refills the container on every bind, so a reused convertView
            // never keeps cells from its previous position.
            if (groupMode) {
                populateRow(groupHolder.groupRootLayout, rowCount);
                groupHolder.groupRootLayout.setVisibility(View.VISIBLE);
                String groupTitle = groups.get(position).getGroup_name() + " (" + selectedCounts.get(position) + "/"
                        + getUserCount(position) + ")";
                groupHolder.groupNameText.setText(groupTitle);
            } else {
                populateRow(memberHolder.rootLayout, rowCount);
                memberHolder.dividerLayout.setVisibility(View.GONE);
                memberHolder.nameRootLayout.setVisibility(View.GONE);
                memberHolder.rootLayout.setVisibility(View.VISIBLE);
            }
            // Fills all rowCount * 5 cells. Example: 7 users give 2 rows and 10 cells; cells 7 to
            // 9 become INVISIBLE, so they keep their space in the layout.
            for (int i = 0; i < rowCount * COLUMNS_PER_ROW; i++) {
                RelativeLayout rowLayout = null;
                if (groupMode) {
                    rowLayout = (RelativeLayout) groupHolder.groupRootLayout.getChildAt(i);
                } else {
                    rowLayout = (RelativeLayout) memberHolder.rootLayout.getChildAt(i);
                }
                CircleAvatar avatar = (CircleAvatar) rowLayout.findViewById(R.id.member_avatar);
                TextView memberName = (TextView) rowLayout.findViewById(R.id.member_name);
                ImageView selectIcon = (ImageView) rowLayout.findViewById(R.id.member_select_icon);
                final GroupUser user;
                if (i < getUserCount(position)) {
                    user = ((ArrayList<GroupInfoContent.GroupUser>) getItem(position)).get(i);
                    rowLayout.setVisibility(View.VISIBLE);
                    // Users with a non-empty id get an avatar and nickname. In group mode the
                    // select icon shows whether the id is in memberIds.
                    if (user != null && !user.getUser_id().equals("")) {
                        ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, DefaultBitmaps.getTransparent(), resourceHolder);
                        memberName.setText(user.getNickname());
                        if (groupMode) {
                            selectIcon.setVisibility(View.VISIBLE);
                            if (memberIds != null && memberIds.contains(user.getUser_id())) {
                                selectIcon.setImageResource(R.drawable.icon_selection_responsible);
                            } else {
                                selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
                            }
                        } else {
                            selectIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Entries without a usable user get a fixed avatar and a fixed name text.
                        avatar.setImageResource(R.drawable.avatar_null);
                        memberName.setText("已删除用户");
                    }
                    // A fresh listener is set on every bind, which replaces any listener left on a
                    // recycled cell. Only a user with a non-empty id opens the user info screen.
                    avatar.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (user != null && !user.getUser_id().equals("")) {
                                ActivityNavigator.startUserInfo(MemberListActivity.this, user);
                            }
                        }
                    });
                } else {
                    rowLayout.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        private int getRowCount(int position) {
            int count;
            if (groupMode) {
                ArrayList<GroupUser> groupUsers = (ArrayList<GroupUser>) getItem(position);
                count = groupUsers.size();
            } else {
                count = users.size();
            }
            // Ceiling division by the column count: 7 users give 2 rows, 10 give 2, and 0 give 0.
            int rowCount = count % COLUMNS_PER_ROW == 0 ? count / COLUMNS_PER_ROW : count / COLUMNS_PER_ROW + 1;
            return rowCount;
        }

        public class GroupHolder {

            private RelativeLayout groupRootLayout;
            private TextView       groupNameText;
            private ImageView      groupSelectIcon;
            private LinearLayout groupNameRoot;
        }

        public class MemberHolder {

            RelativeLayout rootLayout;
            TextView       nameText;
            ImageView expandIcon;
            RelativeLayout dividerLayout;
            RelativeLayout nameRootLayout;
        }

        private int getUserCount(int groupPosition) {
            if (groupMode) {
                // The same list getItem returns, so this count and the cell loop agree on which
                // indices hold real users.
                return ((ArrayList<GroupUser>) getItem(groupPosition)).size();
            } else {
                return users.size();
            }
        }
        
        /**
         * Cell width is (screen width minus 60dp) / 5, and height is that width plus 30dp. The
         * container gets a height of rowCount * height, so an empty item collapses to zero height
         * plus the bottom margin. The cast requires the container to sit inside a LinearLayout.
         */
        public void populateRow(RelativeLayout rowLayout, int rowCount) {

            int width = CommonUtils.getScreenWidthMinusDp((Context) MemberListActivity.this, 60)/5;
            int height =  width+CommonUtils.dpToPx(30.0f);
            // Clears any children still attached. Views removed here are not returned to
            // recycledViews.
            rowLayout.removeAllViews();

            LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) rowLayout.getLayoutParams();
            rootParams.height = rowCount * height;
            rootParams.bottomMargin = rowBottomMargin;
            rowLayout.setLayoutParams(rootParams);
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < COLUMNS_PER_ROW; column++) {
                    RelativeLayout relativeLayout = null;
                    // Reuses pooled cells before inflating new ones.
                    if (recycledViews.size() != 0) {
                        relativeLayout = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
                    }
                    if (relativeLayout == null) {
                        relativeLayout = (RelativeLayout) getLayoutInflater().inflate(
                                R.layout.listarray_organization_member_item, null, false);
                    }
                    CircleAvatar imageView = (CircleAvatar) relativeLayout.findViewById(R.id.member_avatar);
                    // The avatar is sized square to the cell width.
                    ViewGroup.LayoutParams lp1 = imageView.getLayoutParams();
                    lp1.width = width;
                    lp1.height = width;
                    imageView.setLayoutParams(lp1);
                    
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    // Example at width 120px with 10dp = 20px: column 2 sits at 240 + 60 = 300px.
                    // Each row is offset by width + 30dp, which equals the cell height, so rows
                    // stack without overlap.
                    params.leftMargin = width * column + (column + 1) * CommonUtils.dpToPx(10.0f);
                    params.topMargin = width * row + CommonUtils.dpToPx(30.0f) * row;
                    relativeLayout.setLayoutParams(params);
                    
                    rowLayout.addView(relativeLayout);
                }
            }
        }
    }
}
