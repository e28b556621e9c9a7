/*
 * Shows one user log detail as a sectioned list: project progress rows first, then work-record
 * rows. setData copies both lists and adds a titled section for each one that is not empty.
 * resolveItemViewType chooses the row kind from the item's class, and getChildView uses that kind
 * to pick the row builder. Tapping a row opens the project or work record through the Router.
 */
package com.smart.base.adapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.Router;
import com.smart.base.CommonUtils;
import com.smart.base.SectionedListAdapter;
import com.smart.content.UserLogDetailContent;
import com.smart.custom.AdvanceProcessbarView;

import java.util.ArrayList;

public class ProjectLogAdapter extends SectionedListAdapter {
    private GroupsBaseActivity activity;

    public ProjectLogAdapter(GroupsBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * These values are what resolveItemViewType returns, and getViewTypeCount must stay larger
     * than all of them.
     */
    private static final int VIEW_TYPE_PROJECT = 1;
    private static final int VIEW_TYPE_LOG = 2;
    private static final int VIEW_TYPE_SECTION5 = 3;

    /**
     * The adapter's own copies; sections are given these lists, so they must only be changed
     * through setData.
     */
    private ArrayList<UserLogDetailContent.ProjectStatusContent> projectStatusList = new ArrayList<UserLogDetailContent.ProjectStatusContent>();
    private ArrayList<UserLogDetailContent.LogItemContent> logItemList = new ArrayList<UserLogDetailContent.LogItemContent>();

    public void setData(ArrayList<UserLogDetailContent.ProjectStatusContent> projectStatusList, ArrayList<UserLogDetailContent.LogItemContent> logItemList) {
        // Sections are cleared first, so calling setData again replaces the data instead of adding
        // to it.
        clearSections();

        this.projectStatusList.clear();
        if (projectStatusList != null)
            this.projectStatusList.addAll(projectStatusList);

        this.logItemList.clear();
        if (logItemList != null)
            this.logItemList.addAll(logItemList);

        // An empty or null list adds no section, so no header appears for it.
        if (!this.projectStatusList.isEmpty())
            this.addSection("项目进展", this.projectStatusList, null);

        if (!this.logItemList.isEmpty())
            this.addSection("所有工作记录", this.logItemList, null);

        notifyDataSetChanged();
    }

    @Override
    public int resolveItemViewType(Object item) {
        // Anything that is neither content type falls into a third type, which getChildView gives
        // no row for.
        if (item instanceof UserLogDetailContent.ProjectStatusContent)
            return VIEW_TYPE_PROJECT;
        else if (item instanceof UserLogDetailContent.LogItemContent)
            return VIEW_TYPE_LOG;
        else
            return VIEW_TYPE_SECTION5;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest value returned by resolveItemViewType.
        return 4;
    }

    @Override
    public View getHeaderView(int section, View convertView) {
        Section s = (Section) getItem(section);
        // Inflates a new header on each call, ignoring convertView, and greys the title text.
        View v = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);
        TextView t = (TextView) v.findViewById(R.id.section_text);
        t.setTextColor(0xFF97989A);
        t.setText(s.getTitle());
        return v;
    }

    @Override
    public View getChildView(int position, View convertView) {
        // The row kind comes from the type of the item at this position.
        if (getItemViewType(position) == VIEW_TYPE_PROJECT) {
            return getProjectView(position, convertView);
        } else if (getItemViewType(position) == VIEW_TYPE_LOG) {
            return getLogView(position, convertView);
        }
        return null;
    }

    /**
     * Shared by both row layouts; each layout fills only its own fields, so the project fields are
     * null in log rows and the other way round.
     */
    public class ProjectLogViewHolder {
        LinearLayout container;
        TextView timeText;
        TextView contentText;
        ImageView dividerView;

        TextView processText;
        AdvanceProcessbarView processBar;
        ImageView bottomDivider;
    }

    public View getProjectView(int position, View convertView) {
        ProjectLogAdapter.ProjectLogViewHolder holder;
        if (convertView == null) {
            holder = new ProjectLogAdapter.ProjectLogViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.project_process_listarray, null);

            holder.processText = (TextView) convertView.findViewById(R.id.project_process_text);
            holder.processBar = (AdvanceProcessbarView) convertView.findViewById(R.id.project_process_bar);
            holder.bottomDivider = (ImageView) convertView.findViewById(R.id.project_bottom_divider);
            convertView.setTag(holder);
        } else {
            holder = (ProjectLogAdapter.ProjectLogViewHolder) convertView.getTag();
        }

        final UserLogDetailContent.ProjectStatusContent projectStatus = (UserLogDetailContent.ProjectStatusContent) getItem(position);
        // Values that do not parse are treated as 0. Progress is truncated to a whole percent: 3
        // of 8 gives 0.375 and then 37, and a total of 0 gives 0 instead of dividing by zero.
        holder.processBar.setResources(R.drawable.bg_progress_gray, R.drawable.bg_progress_green);
        int totalCount = CommonUtils.parseIntOrDefault(projectStatus.getTotal_count(), 0);
        int completeCount = CommonUtils.parseIntOrDefault(projectStatus.getComplete_count(), 0);
        float rate = (totalCount > 0 ? (float) completeCount / (float) totalCount : 0);
        int progress = (int) (rate * 100.0f);
        holder.processBar.setProgress(progress);
        holder.processText.setText(projectStatus.getProject_title());

        // Visibility is set in both cases, so a recycled row does not keep an old divider state.
        if (isLastItem(projectStatus, position)) {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.GONE);
        }

        // A new listener on each bind, tied to the project now shown in this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Router.getInstance().open("project/detail/" + projectStatus.getProject_id());
            }
        });

        return convertView;
    }

    public View getLogView(int position, View convertView) {
        ProjectLogAdapter.ProjectLogViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listarray_log_detail_work_record, null);
            holder = new ProjectLogAdapter.ProjectLogViewHolder();
            holder.container = (LinearLayout) convertView.findViewById(R.id.root);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.contentText = (TextView) convertView.findViewById(R.id.content);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
            Log.v("holder", "setTag");
        } else {
            holder = (ProjectLogAdapter.ProjectLogViewHolder) convertView.getTag();
        }
        Log.v("position", "" + position);
        final UserLogDetailContent.LogItemContent item = (UserLogDetailContent.LogItemContent) getItem(position);

        Log.v("holder == null ? ", (holder == null) + "");
        // The created value is shortened to its time part with CommonUtils.toTimeOnly.
        holder.timeText.setText(CommonUtils.toTimeOnly(item.getCreated()));

        // log types "4" and "6" carry task info that is appended to the content
        if ((item.getType().equals("4") || item.getType().equals("6")) && item.getTask_info() != null)
            holder.contentText.setText(item.getContent() + ": " + item.getTask_info().getTask_content());
        else
            holder.contentText.setText(item.getContent());

        // Compares with the count of the whole list, so only the very last row of the adapter
        // hides its divider.
        if (position == this.getCount() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        // The click is set on the inner root layout and opens the work record by its id.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Router.getInstance().open("workrecord/detail/" + item.getId());
            }
        });

        return convertView;
    }

}
