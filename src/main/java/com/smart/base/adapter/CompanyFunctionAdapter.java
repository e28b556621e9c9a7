/*
 * Shows company types as an expandable list. Each group is a CompanyTypeItemContent whose content
 * strings become child rows, and a group without children cannot expand. Each group row has a
 * selection icon; tapping it runs handleSelection, which updates selectedTypes and the icons. When
 * singleSelect is false it also records one selected group's position and sub items. getGroupView
 * rebuilds every icon from selectedTypes, so that list is the shared state that keeps selection
 * right when rows are recycled, and callers read the outcome through getSelectedTypes and
 * getSelectedSubItems.
 */
package com.smart.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.CompanyInitConfigContent.CompanyTypeContent;
import com.smart.content.CompanyInitConfigContent.CompanyTypeItemContent;
import com.smart.custom.JustifyTextView;

import java.util.ArrayList;

public class CompanyFunctionAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnGroupClickListener {
    private GroupsBaseActivity activity;
    private ArrayList<CompanyTypeItemContent> groups;
    /**
     * Type strings of the selected groups; getGroupView checks it to pick each row's icon, and
     * getSelectedTypes filters it against the current groups.
     */
    private ArrayList<String> selectedTypes = new ArrayList<String>();
    /**
     * When true, handleSelection toggles each group on its own; when false, choosing a group
     * clears all others.
     */
    private boolean singleSelect;
    /**
     * Every icon view that getGroupView has bound, so that handleSelection can reset all of them
     * at once when singleSelect is false.
     */
    private ArrayList<ImageView> radioIcons = new ArrayList<ImageView>();
    /**
     * Position of the group chosen while singleSelect is false; -1 means none is chosen.
     */
    private int selectedGroupPos = -1;
    /**
     * Sub items of the group at selectedGroupPos, or null when no group is chosen.
     */
    CompanyTypeContent selectedSubItems;

    public CompanyFunctionAdapter(GroupsBaseActivity activity,
            ArrayList<CompanyTypeItemContent> groups, boolean isSingleSelect) {
        this.activity = activity;
        this.groups = groups;
        singleSelect = isSingleSelect;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        final int count = getChildrenCount(groupPosition);
        // Returning true consumes the click, so a group with no children never expands; returning
        // false lets the list expand or collapse the group.
        if (count == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the groups and the mode but leaves selectedTypes, selectedGroupPos and
     * selectedSubItems as they were, and does not notify the list.
     */
    public void setData(ArrayList<CompanyTypeItemContent> groups,
            boolean singleOrMultiple) {
        this.groups = groups;
        singleSelect = singleOrMultiple;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Null content and empty content both count as zero children; this expects groups to be
        // non-null and groupPosition to be in range.
        if (groups.get(groupPosition).getContent() == null
                || groups.get(groupPosition).getContent().isEmpty()) {
            // 没有二级
            return 0;
        } else {
            return groups.get(groupPosition).getContent().size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        CompanyTypeItemContent content = (CompanyTypeItemContent) getGroup(groupPosition);
        if (content == null || content.getContent() == null
                || content.getContent().isEmpty()) {
            // Returns an empty string rather than null for a group with no content, because
            // getChildView casts the result to String.
            return "";
        } else {
            return content.getContent().get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // 一级
        GroupViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.company_function_item, null);
            holder = new GroupViewHolder();

            holder.contentTitleRoot = (RelativeLayout) convertView
                    .findViewById(R.id.content_title_root);
            holder.title = (TextView) convertView.findViewById(R.id.title_name);
            holder.leftImg = (ImageView) convertView.findViewById(R.id.left_img);
            holder.contentTitle = (TextView) convertView
                    .findViewById(R.id.content_title);
            holder.line = convertView.findViewById(R.id.line_1);
            holder.rightImgRoot = (RelativeLayout) convertView
                    .findViewById(R.id.right_img_root);
            holder.rightImg = (ImageView) convertView.findViewById(R.id.right_img);
            holder.hint = (JustifyTextView) convertView.findViewById(R.id.title_hint);
            holder.titleRoot = (RelativeLayout) convertView
                    .findViewById(R.id.title_root);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        final CompanyTypeItemContent item = (CompanyTypeItemContent) getGroup(groupPosition);
        // Reset to unselected first, because a recycled view may still show the selection of the
        // group it showed before.
        holder.rightImg.setImageResource(R.drawable.groups_radio_disactive);
        if (selectedTypes != null) {
            for (int i = 0; i < selectedTypes.size(); i++) {
                if (selectedTypes.get(i).equals(item.getType())) {
                    holder.rightImg.setImageResource(R.drawable.ic_select);
                    break;
                }
            }
        }

        // 将icon加入到icon数组中
        radioIcons.add(holder.rightImg);

        // A final copy for the click listener below, which needs the holder bound at this
        // position.
        final GroupViewHolder clickHolder = holder;
        if (item != null) {
            holder.title.setText(item.getName());

            // A childless group shows its hint under the title and uses a whole-card background. A
            // group with children gets a fixed 60dp header and shows the hint as a content title
            // only while expanded.
            if (getChildrenCount(groupPosition) == 0) {
                // 没有二级，调整布局
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.titleRoot
                        .getLayoutParams();
                param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.titleRoot.setLayoutParams(param);

                holder.hint.setVisibility(View.VISIBLE);
                holder.hint.setText(item.getHint());
                holder.leftImg.setVisibility(View.GONE);
                holder.line.setVisibility(View.INVISIBLE);
                holder.contentTitle.setVisibility(View.GONE);
                holder.contentTitleRoot.setVisibility(View.INVISIBLE);
                holder.titleRoot.setBackgroundResource(R.drawable.bg_card_whole);
            } else {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.titleRoot
                        .getLayoutParams();
                param.height = CommonUtils.dpToPx(60f);
                holder.titleRoot.setLayoutParams(param);

                holder.contentTitle.setText(item.getHint());
                holder.leftImg.setVisibility(View.VISIBLE);
                holder.hint.setVisibility(View.GONE);

                if (isExpanded) {
                    // 展开
                    holder.leftImg
                            .setImageResource(R.drawable.icon_workboard_arrow_up);
                    holder.line.setVisibility(View.VISIBLE);
                    holder.contentTitle.setVisibility(View.VISIBLE);

                    holder.contentTitleRoot.setVisibility(View.VISIBLE);

                    // Top-card background when expanded, so that the child rows, with mid and
                    // bottom backgrounds, join it into one card.
                    holder.titleRoot.setBackgroundResource(R.drawable.bg_card_top);
                } else {
                    holder.leftImg
                            .setImageResource(R.drawable.icon_workboard_arrow_down);
                    holder.line.setVisibility(View.INVISIBLE);
                    holder.contentTitle.setVisibility(View.GONE);

                    holder.contentTitleRoot.setVisibility(View.INVISIBLE);
                    holder.titleRoot.setBackgroundResource(R.drawable.bg_card_whole);
                }
            }

            // The listener is replaced on every bind, so it always refers to the item and position
            // from the latest bind of this view.
            holder.rightImgRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleSelection(item, clickHolder, singleSelect, groupPosition);

                }
            });
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // 二级
        SubItemViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.company_function_sub_item, null);
            holder = new SubItemViewHolder();
            holder.content = (JustifyTextView) convertView
                    .findViewById(R.id.content);
            holder.root = (RelativeLayout) convertView
                    .findViewById(R.id.sub_content_root);
            convertView.setTag(holder);
        } else {
            holder = (SubItemViewHolder) convertView.getTag();
        }

        // getChild returns "" for a childless group, so the null check only matters for a null
        // entry inside content.
        String item = (String) getChild(groupPosition, childPosition);
        if (item != null) {
            holder.content.setText(item);
        }

        // 根据二级个数设置背景
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            // 最后一个
            holder.root.setBackgroundResource(R.drawable.bg_card_bottom);
        } else {
            holder.root.setBackgroundResource(R.drawable.bg_card_mid);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are for display only and never take selection.
        return false;
    }

    class GroupViewHolder {
        private RelativeLayout titleRoot;
        private TextView title;
        private JustifyTextView hint;
        private ImageView leftImg;
        private RelativeLayout contentTitleRoot;
        private TextView contentTitle;
        private View line;
        private RelativeLayout rightImgRoot;
        private ImageView rightImg;
    }

    class SubItemViewHolder {
        private RelativeLayout root;
        private JustifyTextView content;
    }

    private void handleSelection(CompanyTypeItemContent item,
            GroupViewHolder holder, boolean isSingleSelect, int groupPos) {
        // With the flag true, a tap toggles this group's type: if it is already in selectedTypes
        // it is removed and the icon is cleared, otherwise it is added, so several groups can be
        // selected together.
        if (isSingleSelect) {
            if (selectedTypes == null) {
                selectedTypes = new ArrayList<String>();
            }

            boolean found = false;
            for (int i = 0; i < selectedTypes.size(); i++) {
                if (selectedTypes.get(i).equals(item.getType())) {
                    // 已经选择，取消选择
                    holder.rightImg
                            .setImageResource(R.drawable.groups_radio_disactive);
                    found = true;
                    selectedTypes.remove(i);
                    break;
                }
            }

            if (!found) {
                holder.rightImg.setImageResource(R.drawable.ic_select);
                selectedTypes.add(item.getType());
            }
        } else {
            // 单选
            if (selectedTypes == null) {
                selectedTypes = new ArrayList<String>();
            }

            // With the flag false, at most one type is kept: the list is cleared and every
            // collected icon is reset before the tapped group is handled.
            selectedTypes.clear();

            // 遍历所有radiobutton，设置为未选中
            for (ImageView icon : radioIcons) {
                icon.setImageResource(R.drawable.groups_radio_disactive);
            }

            // Tapping a different group selects it; tapping the group already at selectedGroupPos
            // leaves nothing selected, e.g. tapping group 2 twice ends with selectedGroupPos -1
            // and selectedTypes empty.
            if (groupPos != selectedGroupPos) {
                holder.rightImg.setImageResource(R.drawable.ic_select);
                selectedSubItems = item.getSub_items();
                selectedGroupPos = groupPos;
                selectedTypes.add(item.getType());
            } else {
                holder.rightImg
                        .setImageResource(R.drawable.groups_radio_disactive);
                selectedSubItems = null;
                selectedGroupPos = -1;
            }
        }
    }

    public CompanyTypeContent getSelectedSubItems() {
        return selectedSubItems;
    }

    /**
     * Returns a new list in group order that keeps only selected types still present in groups; a
     * type chosen before setData replaced the groups is dropped if no new group has it.
     */
    public ArrayList<String> getSelectedTypes() {
        ArrayList<String> types = new ArrayList<String>();

        if (groups != null) {
            for (CompanyTypeItemContent item : groups) {
                if (item.getType() != null && selectedTypes.contains(item.getType())) {
                    types.add(item.getType());
                }
            }
        }

        return types;
    }
}
