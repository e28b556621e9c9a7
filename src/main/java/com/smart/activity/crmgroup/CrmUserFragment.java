/*
 * Lists the "crm" group and all its descendant groups, each as a collapsible row whose expanded
 * body is a grid of member avatars, ROW_SIZE to a row. loadGroups flattens the tree into groups
 * and GroupAdapter renders that list. expandedGroupIds is the state shared between getView, which
 * reads it, and the name-row click, which toggles it. fillRows places the avatar cells inside a
 * RelativeLayout by margins. Cells detached from scrapped rows are pooled in recycledViews for
 * reuse. onCreateView must run before setEditMode, which onResume calls when this tab is the
 * active one.
 */
package com.smart.activity.crmgroup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashSet;

public class CrmUserFragment extends BaseFragment {

    /**
     * Also the threshold for the first load: if fewer groups than this come back, they all start
     * expanded.
     */
    private static final int ROW_SIZE = 5;// members shown per row
    private LayoutInflater inflater = null;
    private ListView memberList = null;
    private GroupAdapter adapter = null;
    /**
     * Flattened tree, with each parent before its subtree. It is null until the first loadGroups,
     * and getCount returns 0 while it is null.
     */
    private ArrayList<GroupInfo> groups = null;
    /**
     * Id of the crm root, passed to the organization chooser. It stays "" if the root was never
     * found.
     */
    private String groupId = "";
    /**
     * Ids of the expanded groups. They survive reloads, so a group keeps its open or closed state
     * across refreshes as long as its id is unchanged.
     */
    private HashSet<String> expandedGroupIds = new HashSet<String>();
    /**
     * Avatar cells taken from scrapped rows. fillRows takes cells from the end of this list before
     * it inflates new ones.
     */
    private ArrayList<View> recycledViews = new ArrayList<>();
    /**
     * Bottom margin of an expanded member grid, in pixels.
     */
    private int memberMargin = CommonUtils.dpToPx(10.0F);
    private Button settingButton;

    @Override
    public void bindData(GroupsBaseActivity activity, Object data, int position, TabFragmentAdapter tabAdapter) {
        super.bindFragment(activity, position, tabAdapter);
    }

    @Override
    public void setEditMode(boolean refresh) {
        loadGroups();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the first call creates the list and may auto-expand groups. Later calls clear the same
     * list in place, so the adapter keeps reading one list object.
     */
    private void loadGroups() {
        boolean update = false;
        if (groups == null) {
            groups = new ArrayList<GroupInfo>();
            update = true;
        } else {
            groups.clear();
        }
        GroupInfo info = ChatDataManager.getInstance().getCrmGroup("crm");

        if(info != null){
            // When the root is missing, groupId keeps its previous value and the list stays empty.
            groupId = info.getGroup_id();
        }
        this.addGroupTree(info);

        // Example: a root with three child groups yields 4 groups, fewer than 5, so all four start
        // expanded. With 5 or more groups, all start collapsed.
        if (update && groups.size() < ROW_SIZE) {
            for (GroupInfo g : groups) {
                expandedGroupIds.add(g.getGroup_id());
            }
        }
    }

    // adds the group and its descendants, skipping groups already listed
    private void addGroupTree(GroupInfo group) {
        if(group != null){
            // A repeated id returns before recursing, so a group reachable twice, or one that
            // contains itself, is listed once and the recursion still ends.
            for (GroupInfo g : groups){
                if(g.getGroup_id().equals(group.getGroup_id())){
                    return;
                }
            }
            groups.add(group);

            // Depth-first: each group is followed by its whole subtree before its next sibling.
            for (GroupInfo g : group.getChildGroups()){
                addGroupTree(g);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.page_crm_group_member, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        memberList = (ListView) view.findViewById(R.id.member_list);
        addFooter();
        adapter = new GroupAdapter();
        memberList.setAdapter(adapter);
        // When the list scraps a row, its avatar cells are moved into the pool and the row's
        // member layout is emptied. A reused row therefore arrives empty, and getView rebuilds its
        // cells only if the group is expanded.
        memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                GroupAdapter.GroupViewHolder holder = (GroupAdapter.GroupViewHolder) view.getTag();
                if (holder.membersRow != null) {
                    for (int i = 0; i < holder.membersRow.getChildCount(); ++i) {
                        recycledViews.add(holder.membersRow.getChildAt(i));
                    }
                    holder.membersRow.removeAllViews();
                }
            }
        });
        settingButton = (Button) view.findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the organization chooser with request code 15 and the crm root id.
                ActivityNavigator.startChooseOrganization(hostActivity, 15, groupId,null);
            }
        });

        if (hostActivity.currentUser.isOrganizationManager()) {
            settingButton.setVisibility(View.GONE);
        } else {
            settingButton.setVisibility(View.GONE);
        }
    }

    private void addFooter() {
        View view = inflater.inflate(R.layout.listarray_organization_add_new_group_item, null, false);
        ((TextView) view.findViewById(R.id.add_new_group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddGroupClick();
            }
        });
        memberList.addFooterView(view);
    }

    /**
     * Organization managers create the new department under the crm root, or with an empty parent
     * id if the root is missing. Other users must manage at least one group of the current group
     * info. The last group that getManagerGroups returns becomes the parent, and with none a
     * failure dialog is shown instead.
     */
    private void onAddGroupClick() {
        if (hostActivity.currentUser.isOrganizationManager()) {
            String parentGroupId = "";
            GroupInfo crmInfo = ChatDataManager.getInstance().getCrmGroup("crm");
            if(crmInfo != null){
                parentGroupId = crmInfo.getGroup_id();
            }
            ActivityNavigator.startCreateDepartment(hostActivity, parentGroupId);
        } else {
            GroupInfo crmInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
            ArrayList<GroupInfo> managerGroups = crmInfo.getManagerGroups(hostActivity.currentUser.getId());
            if (managerGroups.size() <= 0) {
                showAddGroupFail();
            } else {
                GroupInfo managerGroup = managerGroups.get(managerGroups.size() - 1);
                ActivityNavigator.startCreateDepartment(hostActivity, managerGroup.getGroup_id());
            }
        }
    }

    private void showAddGroupFail() {
        Resources res = hostActivity.getResources();
        // The title is passed empty here and set by setTitle below. The positive button's listener
        // has an empty body.
        DialogUtils2.createTitledDialog(hostActivity, "")
                .setPositiveButton(res.getString(R.string.user_has_known),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setTitle(res.getString(R.string.alarm_notification))
                .setMessage(res.getString(R.string.add_new_group_fail_prompt))
                .create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same gate as the other tab fragments: refresh only when this tab is the selected or
        // current one, and clear the selection first.
        if (hostActivity.getSelectedIndex() == position || hostActivity.getTabIndex() == position) {
            hostActivity.resetSelectedIndex();
            setEditMode(false);
        }
    }

    /**
     * Renders one row per entry in groups: a header with name and user count, and, when expanded,
     * a grid of member cells.
     */
    public class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GroupInfo groupInfo = (GroupInfo) this.getItem(position);
            int rowCount = this.rowCount(groupInfo);
            final GroupViewHolder vh;

            // New rows get a holder with their views looked up once. Reused rows bring their
            // holder back through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listarray_organization_members, null);

                vh = new GroupViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.group_name);
                vh.membersRow = (RelativeLayout) convertView.findViewById(R.id.group_root);
                vh.nameRoot = (RelativeLayout) convertView.findViewById(R.id.group_name_root);
                vh.expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
                vh.expandIcon.setVisibility(View.VISIBLE);
                vh.rowCount = rowCount;

                convertView.setTag(vh);
            } else {
                vh = (GroupViewHolder) convertView.getTag();
            }
            if (expandedGroupIds.contains(groupInfo.getGroup_id())) {
                // Cells are built only into an empty layout, which is the case for a new row or
                // one emptied by the recycler listener; a row that stayed on screen keeps the
                // cells it already has.
                if (vh.membersRow.getChildCount() == 0) {
                    fillRows(vh.membersRow, rowCount);
                }
                vh.expandIcon.setImageResource(R.drawable.ic_more_press);
            } else {
                vh.expandIcon.setImageResource(R.drawable.ic_more_nol);
            }
            // The listener is replaced on every bind, so it captures this position's group and
            // holder. Toggling updates the shared id set, and notifyDataSetChanged makes getView
            // redraw every row with the new state.
            vh.nameRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedGroupIds.contains(groupInfo.getGroup_id())) {
                        expandedGroupIds.remove(groupInfo.getGroup_id());
                        vh.expandIcon.setImageResource(R.drawable.ic_more_nol);
                    } else {
                        expandedGroupIds.add(groupInfo.getGroup_id());
                        vh.expandIcon.setImageResource(R.drawable.ic_more_press);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // A group with no users and no add cell has rowCount 0 and is drawn collapsed even
            // when its id is in the set.
            if (expandedGroupIds.contains(groupInfo.getGroup_id()) && rowCount != 0) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.membersRow.getLayoutParams();
                lp.bottomMargin = memberMargin;
                vh.membersRow.setLayoutParams(lp);
                vh.membersRow.setVisibility(View.VISIBLE);

                // Each of the rowCount × ROW_SIZE cells becomes a user, the add cell, or an
                // invisible filler that keeps the grid shape. Example: 7 users with adding allowed
                // give 2 rows and 10 cells. Cells 0–6 are users, cell 7 is the add cell, and cells
                // 8–9 are invisible.
                for (int i = 0; i < rowCount * ROW_SIZE; i++) {
                    RelativeLayout memberRow = (RelativeLayout) vh.membersRow.getChildAt(i);
                    CircleAvatar avatar = (CircleAvatar) memberRow.findViewById(R.id.member_avatar);
                    TextView memberName = (TextView) memberRow.findViewById(R.id.member_name);
                    TextView memberTaskCount = (TextView) memberRow.findViewById(R.id.member_task_count);

                    if (i < groupInfo.getGroup_users().size()) {
                        final GroupUser user = groupInfo.getGroup_users().get(i);
                        memberRow.setVisibility(View.VISIBLE);
                        // A null entry still takes its cell, drawn with the empty avatar and a
                        // blank name.
                        if (null != user) {
                            ImageLoader.getInstance().displayImage(user.getAvatar(), avatar,
                                    DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
                            memberName.setText(user.getNickname());
                        } else {
                            avatar.setImageResource(R.drawable.avatar_null);
                            memberName.setText("");
                        }

                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.startUserInfo(hostActivity, user);
                            }
                        });

                        // INVISIBLE rather than GONE keeps the task-count view's space, so the
                        // cell layout stays the same.
                        memberTaskCount.setVisibility(View.INVISIBLE);
                    } else if (i == groupInfo.getGroup_users().size() && canAddMember(groupInfo)) {
                        memberRow.setVisibility(View.VISIBLE);
                        memberTaskCount.setVisibility(View.INVISIBLE);
                        avatar.setImageResource(R.drawable.avatar_new);
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Router.getInstance().open("mate/create/" + groupInfo.getGroup_id());
                            }
                        });
                        memberName.setText("");
                    } else {
                        memberRow.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                vh.membersRow.setVisibility(View.GONE);
            }

            if (groupInfo != null) {
                // The header count is the number of users only; the add cell is not counted.
                // Example: "name (7)".
                String nameText = groupInfo.getGroup_name() + " (" + groupInfo.getGroup_users().size() + ")";
                vh.nameView.setText(nameText);
            }
            return convertView;
        }

        //得到几行
        private int rowCount(GroupInfo groupInfo) {
            // Ceiling division of users, plus one add cell, by ROW_SIZE. 9 users plus the add cell
            // make 10 and 2 rows. 10 users plus the add cell make 11 and 3 rows. 0 users without
            // the add cell make 0 rows.
            int count = groupInfo.getGroup_users().size();
            if (canAddMember(groupInfo)) {
                count += 1;
            }
            int rowCount = 0;
            if (count % ROW_SIZE == 0) {
                rowCount = count / ROW_SIZE;
            } else {
                rowCount = count / ROW_SIZE + 1;
            }
            return rowCount;
        }

        private boolean canAddMember(GroupInfo groupInfo) {
            // Adding is allowed for groups whose special marker is "no_group" and for organization
            // managers. Anyone else needs getParentUserRole to return "2" for the current user,
            // and a null role denies.
            if (groupInfo.getGroup_special().equals("no_group")) {
                return true;
            } else {
                if (hostActivity.currentUser.isOrganizationManager()) {
                    return true;
                } else {
                    String role = groupInfo.getParentUserRole(hostActivity.currentUser.getId(), true);
                    return role != null && role.equals("2");
                }
            }
        }

        public void fillRows(RelativeLayout group, int rowCount) {
            // Cell width is the value getScreenWidthMinusDp gives for 60dp, split into ROW_SIZE
            // parts. Each cell is a square avatar plus 30dp for the name. Example: 1000 px split
            // by 5 gives 200 px avatars.
            int paddingX = CommonUtils.getScreenWidthMinusDp((Context) hostActivity, 60);
            int memberSize = paddingX / ROW_SIZE;

            int rowHeight = memberSize + CommonUtils.dpToPx(30.0F);

            // Children already present are dropped without going into the pool. The container
            // height is then fixed to exactly rowCount rows.
            group.removeAllViews();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) group.getLayoutParams();
            lp.height = rowCount * rowHeight;
            group.setLayoutParams(lp);
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < ROW_SIZE; j++) {
                    RelativeLayout memberRow;
                    // A pooled cell is reused when one is available; otherwise a new one is
                    // inflated. Either way its avatar size and position are reset below.
                    if (recycledViews.size() != 0) {
                        memberRow = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
                    } else {
                        memberRow = null;
                    }
                    if (memberRow == null) {
                        memberRow = (RelativeLayout) inflater.inflate(R.layout.listarray_organization_member_item, null, false);
                    }
                    CircleAvatar avatar = (CircleAvatar) memberRow.findViewById(R.id.member_avatar);
                    ViewGroup.LayoutParams avatarLp = avatar.getLayoutParams();
                    avatarLp.width = memberSize;
                    avatarLp.height = memberSize;
                    avatar.setLayoutParams(avatarLp);

                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(memberSize, rowHeight);
                    // The left margin covers j cells plus j+1 gaps of 10dp; for j=2 that is
                    // 2·memberSize plus 3 gaps. The top margin is i·(memberSize+30dp), which is
                    // i·rowHeight, so rows stack with no gap between them.
                    lp1.leftMargin = memberSize * j + (j + 1) * CommonUtils.dpToPx(10.0F);
                    lp1.topMargin = memberSize * i + CommonUtils.dpToPx(30.0F) * i;
                    memberRow.setLayoutParams(lp1);
                    group.addView(memberRow);
                }
            }

        }

        /**
         * Views of one group row, cached in the row's tag.
         */
        public class GroupViewHolder {
            RelativeLayout membersRow;
            TextView nameView;
            RelativeLayout nameRoot;
            ImageView expandIcon;
            int rowCount;
        }
    }
}
