/*
 * Drives an expandable work board in which each group is one board. A group's children are the
 * board's works, drawn as cards, followed by one text row listing the board's users when it has
 * any. getChildrenCount, getChild and getChildType apply the same index rule: a child index below
 * the works count is a work, and the index just past it is the users list. Groups with no children
 * consume their own clicks in onGroupClick, so they do not expand. Card rows are filled by
 * bindWorkItem and the static bindLocation, and the users row by bindUserNames.
 */
package com.smart.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.Router;
import com.smart.content.DepartmentWorkBoardContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.ProgressWheel;

import java.util.ArrayList;

public class WorkBoardAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {

    private GroupsBaseActivity activity;
    private ExpandableListView listView;

    private ArrayList<DepartmentWorkBoardContent.WorkBoardContent> workBoards;

    private int childTypeCache;
    /**
     * getChildType returns these values and ExpandableListView uses them as recycler indexes, so
     * they must stay below getChildTypeCount (2).
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_TEXT = 1;
    private final int TYPE_FOOTER = 2;

    /**
     * Returning true marks the click as handled, which stops a group with no children from
     * expanding. false lets the list expand or collapse the group as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {

        if (getChildrenCount(position) == 0) {
            return true;
        }
        return false;
    }

    /**
     * The list is held by reference, not copied; a null list gives zero groups.
     */
    public WorkBoardAdapter(GroupsBaseActivity activity, ExpandableListView listView, ArrayList<DepartmentWorkBoardContent.WorkBoardContent> workBoards) {
        super();
        this.activity = activity;
        this.workBoards = workBoards;
        this.listView = listView;
    }

    /**
     * Only swaps the reference; it does not call notifyDataSetChanged itself.
     */
    public void setWorkBoards(ArrayList<DepartmentWorkBoardContent.WorkBoardContent> workBoards) {
        this.workBoards = workBoards;
    }

    @Override
    public int getGroupCount() {
        return workBoards != null ? workBoards.size() : 0;
    }

    /**
     * Example: 3 works and a non-empty users list give 4 children, with indexes 0–2 as cards and 3
     * as the users row. Null works with users give 1 child, and null works with no users give 0.
     */
    @Override
    public int getChildrenCount(int i) {

        if (workBoards.get(i).getWorks() != null) {
            if (workBoards.get(i).getUsers() != null && !workBoards.get(i).getUsers().isEmpty()) {
                return workBoards.get(i).getWorks().size() + 1;
            } else {
                return workBoards.get(i).getWorks().size();
            }
        } else {
            if (workBoards.get(i).getUsers() != null && !workBoards.get(i).getUsers().isEmpty()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public Object getGroup(int i) {
        return workBoards.get(i);
    }

    /**
     * Any index at or past the works count returns the whole users list, not a single user.
     * Callers cast according to getChildType, which uses the same test.
     */
    @Override
    public Object getChild(int i, int i1) {
        if (workBoards.get(i).getWorks() == null || i1 >= workBoards.get(i).getWorks().size()) {
            return workBoards.get(i).getUsers();
        }
        return workBoards.get(i).getWorks().get(i1);
    }


    @Override
    public long getGroupId(int i) {
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int i, final boolean b, View convertView, ViewGroup viewGroup) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.workboard_group_item, null);
            holder = new GroupHolder();
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.group_arrow);
            holder.divider = (ImageView) convertView.findViewById(R.id.group_divider);
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            holder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.group_layout);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        DepartmentWorkBoardContent.WorkBoardContent workBoard = (DepartmentWorkBoardContent.WorkBoardContent) getGroup(i);

        // The count in the title covers works only, not the users row, so a group with three works
        // reads 'Design(3)'.
        int num = 0;
        if (workBoard.getWorks() == null) {
            num = 0;
        } else {
            num = workBoard.getWorks().size();
        }

        holder.groupName.setText(workBoard.getGroup().getGroup_name() + "(" + num + ")");

        if (b) {
            holder.arrowIcon.setImageResource(R.drawable.icon_workboard_arrow_up);
            holder.divider.setVisibility(View.VISIBLE);
            holder.groupLayout.setBackgroundResource(R.drawable.bg_card_top);
        } else {
            holder.arrowIcon.setImageResource(R.drawable.icon_workboard_arrow_down);
            holder.divider.setVisibility(View.INVISIBLE);
            holder.groupLayout.setBackgroundResource(R.drawable.bg_card_whole);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int j, final int k, boolean b, View convertView, ViewGroup viewGroup) {

        // The type is found before convertView is touched. Because the list recycles views per
        // child type, a recycled view's tag is the holder class that matches this type.
        int type = getChildType(j, k);
        if (convertView == null) {
            switch (type) {
                case TYPE_CARD:
                    convertView = activity.getLayoutInflater().inflate(R.layout.workboard_normal_item, null);
                    WorkItemHolder holder = new WorkItemHolder();

                    holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.taskNameView = (TextView) convertView.findViewById(R.id.task_name);
                    holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.progress_bar);
                    holder.taskRoot = (LinearLayout) convertView.findViewById(R.id.task_root);
                    holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                    holder.divider = (ImageView) convertView.findViewById(R.id.divider);
                    holder.fromRoot = (LinearLayout) convertView.findViewById(R.id.from_root);
                    holder.fromIcon = (ImageView) convertView.findViewById(R.id.from_icon);
                    holder.fromText = (TextView) convertView.findViewById(R.id.from_text);

                    convertView.setTag(holder);
                    bindWorkItem(holder, (WorksInOneDayContent) getChild(j, k), b);
                    break;
                case TYPE_TEXT:
                    convertView = activity.getLayoutInflater().inflate(R.layout.work_board_text, null);
                    UserNamesHolder holder1 = new UserNamesHolder();
                    holder1.userText = (TextView) convertView.findViewById(R.id.user_text);
                    holder1.root = (RelativeLayout) convertView.findViewById(R.id.root);

                    convertView.setTag(holder1);
                    bindUserNames(holder1, (ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>) getChild(j, k));
                    break;
            }
        } else {
            switch (type) {
                case TYPE_CARD:
                    WorkItemHolder holder = (WorkItemHolder) convertView.getTag();
                    bindWorkItem(holder, (WorksInOneDayContent) getChild(j, k), b);
                    break;
                case TYPE_TEXT:
                    UserNamesHolder holder1 = (UserNamesHolder) convertView.getTag();
                    bindUserNames(holder1, (ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>) getChild(j, k));
                    break;
            }
        }


        return convertView;
    }

    /**
     * Uses the same test as getChild, so the row type and the cast item always agree.
     */
    @Override
    public int getChildType(int j, int k) {
        if (workBoards.get(j).getWorks() == null || k >= workBoards.get(j).getWorks().size()) {
            return TYPE_TEXT;
        }
        return TYPE_CARD;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    /**
     * Rows are not selectable; clicks go through the listeners set on avatars, task areas,
     * location lines and the users row.
     */
    @Override
    public boolean isChildSelectable(int i, int i1) {
        // 表示子节点的视图是否可被选中，如果返回true就是可以被选中，如果返回false就是不可被选中
        return false;
    }

    /**
     * Binds one work card: an avatar that opens a chat with its owner, the nickname, progress,
     * task text and task click, a card background by position, and the location or source line.
     */
    private void bindWorkItem(final WorkItemHolder holder, final WorksInOneDayContent work, boolean b) {
        ImageLoader.getInstance().displayImage(work.getAvatar(), holder.avatar, DefaultBitmaps.getTransparent(), activity.resourceHolder);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startUserChat(activity, work.getUser_id(), work.getNickname(), work.getAvatar(), null, "");
            }
        });
        holder.nameView.setText(work.getNickname());
        // The percent is scaled by 3.6 and the int cast truncates any fraction, so 50 becomes 180
        // and 100 becomes 360.
        holder.progressWheel.setProgress((int) (work.getPercent() * 3.6f));
        // can_view is a string and must be non-null. Only the exact value 'false' hides the task:
        // the row then shows '某任务，你无权限查看' (a task you may not view), and its listener is removed
        // so a recycled row cannot open another work's detail.
        if (work.getCan_view().equals("false")) {
            holder.taskNameView.setText("某任务，你无权限查看");
            holder.taskRoot.setOnClickListener(null);
        } else {
            holder.taskNameView.setText(work.getContent());
            holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Router.getInstance().open("job/detail/" + work.getId());
                }
            });
        }

        // The last child closes the card with the bottom background and no divider, while other
        // cards use the middle background with a divider. When a users row follows, the last work
        // card is not the last child.
        if (b) {
            holder.root.setBackgroundResource(R.drawable.bg_card_bottom);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.root.setBackgroundResource(R.drawable.bg_card_mid);
            holder.divider.setVisibility(View.VISIBLE);
        }

        if (!work.getCan_view().equals("false")) {
            holder.taskNameView.setText(work.getContent());
        }

        bindLocation(activity, holder.fromRoot, holder.fromIcon, holder.fromText, work);
    }

    /**
     * A non-empty location wins, showing a phone icon with the location text. Otherwise a
     * non-empty source is shown: 'WEB' gives a computer icon with no text, and any other value a
     * phone icon with the source as text. With neither, the whole line is hidden.
     */
    public static void bindLocation(final Activity activity, LinearLayout fromRoot, ImageView fromIcon, TextView fromText, final WorksInOneDayContent work) {
        if (work.getLocation() != null && !work.getLocation().equals("")) {
            fromRoot.setVisibility(View.VISIBLE);
            fromIcon.setImageResource(R.drawable.ico_phone);
            fromText.setText(work.getLocation());
        } else if (work.getFrom() != null && !work.getFrom().equals("")) {
            fromRoot.setVisibility(View.VISIBLE);
            if (work.getFrom().equals("WEB")) {
                fromIcon.setImageResource(R.drawable.ico_computer);
                fromText.setText("");
            } else if (work.getFrom().equals("")) {
                fromIcon.setImageResource(R.drawable.ico_computer);
                fromText.setText("");
            } else {
                fromIcon.setImageResource(R.drawable.ico_phone);
                fromText.setText(work.getFrom() + "");
            }
        } else {
            fromRoot.setVisibility(View.GONE);
        }

        // The listener is attached in every case, but it opens the user's map at the work's
        // lat/lng only when a location is present.
        fromRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work.getLocation() != null && !work.getLocation().equals("")) {
                    ActivityNavigator.startUserMap(activity, work.getUser_id(), work.getLat(), work.getLng(), null);
                }
            }
        });
    }

    /**
     * Joins the users' nicknames with commas and collects their ids for the member list that opens
     * on tap.
     */
    private void bindUserNames(UserNamesHolder holder, ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> users) {
        final ArrayList<String> userIds = new ArrayList<>();

        if (users != null && !users.isEmpty()) {
            StringBuilder usersNm = new StringBuilder();

            for (DepartmentWorkBoardContent.WorkBoardContent.UserInfo user : users) {
                usersNm.append(user.getNickname() + ",");
                userIds.add(user.getUser_id());
            }
            // Removes the trailing comma: users x and y build 'x,y,' and end as 'x,y'.
            if (usersNm.length() > 0) {
                usersNm.replace(usersNm.length() - 1, usersNm.length(), "");
            }
            holder.userText.setText(usersNm.toString());

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.startMemberList(activity, userIds, "");
                }
            });
        }

    }

    class WorkItemHolder {
        private ImageView avatar;
        private TextView nameView;
        private ProgressWheel progressWheel;
        private TextView taskNameView;
        private LinearLayout taskRoot;
        private RelativeLayout root;
        private ImageView divider;

        private LinearLayout fromRoot;
        private ImageView fromIcon;
        private TextView fromText;
    }

    class UserNamesHolder {
        private TextView userText;
        private RelativeLayout root;
    }

    class GroupHolder {
        private TextView groupName;
        private ImageView arrowIcon;
        private ImageView divider;
        private RelativeLayout groupLayout;
    }

}
