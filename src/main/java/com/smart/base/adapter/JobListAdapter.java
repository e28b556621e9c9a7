/*
 * Lists jobs with two row layouts. Jobs whose status equals AppConstants.STATUS_COMPLETED get a
 * struck-through grey row, and every other job gets a task row with time, owners and an importance
 * icon. getView picks the type, creates or reuses the matching holder, and passes binding to
 * bindTaskItem or bindCompleteItem. Both row types open a job detail on click when the job's
 * can_view is "1", through openJobDetail, which passes the ids of all viewable jobs and the
 * clicked job's index among them.
 */
package com.smart.base.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.JobListContent.JobItemContent;

import java.util.ArrayList;

public class JobListAdapter extends BaseAdapter {
    /**
     * Type values returned by getItemViewType; viewTypeDefault also serves as the number of types,
     * 2, and is never returned as a type.
     */
    private static final int viewTypeTask = 0;
    private static final int viewTypeComplete = 1;
    private static final int viewTypeDefault = 2;
    private ArrayList<JobItemContent> jobs = null;
    private Activity activity;

    public JobListAdapter(Activity activity, ArrayList<JobItemContent> jobs) {
        this.activity = activity;
        this.jobs = jobs;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem has no range or null check, so position must be in range and jobs non-null, and
        // getStatu must not return null.
        JobItemContent item = (JobItemContent) getItem(position);
        int viewType = viewTypeTask;
        if (item != null) {
            if (item.getStatu().equals(AppConstants.STATUS_COMPLETED)) {
                viewType = viewTypeComplete;
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, matching types 0 and 1, so the list reuses task rows only for task rows and
        // completed rows only for completed rows.
        return viewTypeDefault;
    }

    @Override
    public int getCount() {
        if (jobs == null || jobs.isEmpty()) {
            return 0;
        }
        return jobs.size();
    }

    @Override
    public Object getItem(int position) {
        return jobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the holder that matches viewType gets set; the other stays null.
        TaskViewHolder taskHolder = null;
        CompleteViewHolder completeHolder = null;

        // The type decides both which layout is inflated and which holder class the tag is cast
        // to; this relies on the list passing back only a convertView of the same type.
        int viewType = getItemViewType(position);

        // create holder object
        if (convertView == null) {
            switch (viewType) {
            case viewTypeTask:
                taskHolder = new TaskViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.listarray_group_task_list, null);
                taskHolder.root = (RelativeLayout) convertView
                        .findViewById(R.id.task_root);
                taskHolder.content = (TextView) convertView
                        .findViewById(R.id.task_content);
                taskHolder.member = (TextView) convertView
                        .findViewById(R.id.task_member);
                taskHolder.stateIcon = (ImageView) convertView
                        .findViewById(R.id.task_state_icon);
                taskHolder.time = (TextView) convertView
                        .findViewById(R.id.task_time);
                taskHolder.timeTip = (TextView) convertView
                        .findViewById(R.id.task_time_tip);
                taskHolder.contentRoot = (LinearLayout) convertView
                        .findViewById(R.id.task_content_root);
                taskHolder.timeRoot = (LinearLayout) convertView
                        .findViewById(R.id.task_time_root);
                convertView.setTag(taskHolder);
                break;
            case viewTypeComplete:
                completeHolder = new CompleteViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.home_task_my_complete_listarray, null);

                completeHolder.member = (TextView) convertView
                        .findViewById(R.id.task_member);

                completeHolder.root = (RelativeLayout) convertView
                        .findViewById(R.id.task_root);

                completeHolder.content = (TextView) convertView
                        .findViewById(R.id.task_content);
                convertView.setTag(completeHolder);
                break;
            default:
                break;
            }
        } else {
            switch (viewType) {
            case viewTypeTask:
                taskHolder = (TaskViewHolder) convertView.getTag();
                break;
            case viewTypeComplete:
                completeHolder = (CompleteViewHolder) convertView.getTag();
                break;
            default:
            }
        }

        final JobItemContent job = (JobItemContent) getItem(position);

        if (job != null) {
            switch (viewType) {
            case viewTypeTask:
                bindTaskItem(job, taskHolder);
                break;
            case viewTypeComplete:
                bindCompleteItem(job, completeHolder);
                break;
            default:
            }

        }

        return convertView;
    }

    private void bindCompleteItem(final JobItemContent job,
            CompleteViewHolder holder) {
        // 已完成的工作加删除线
        int i = holder.content.getPaintFlags();
        i = i | Paint.STRIKE_THRU_TEXT_FLAG;
        holder.content.getPaint().setFlags(i);

        holder.content.setTextColor(0xffaaaaaa);

        holder.content.setText(CommonUtils.buildJobTextWithIcons(job, activity));

        // 设置责任人
        holder.member.setText(CommonUtils.formatResponsibleUsers(
                job.getFrom_group_id(), job.getOwners()));

        holder.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows whose can_view is not "1" ignore clicks.
                if (job.getCan_view().equals("1")) {
                    openJobDetail(job.getId());
                }
            }
        });
    }

    private void bindTaskItem(final JobItemContent job, TaskViewHolder holder) {
        // 设置具体内容
        holder.content.setText(CommonUtils.buildJobTextWithIcons(job, activity));

        // 如果没有开始时间，不显示时间部分
        if (job.getStart_date() == null || job.getStart_date().equals("")) {
            holder.time.setVisibility(View.GONE);
            holder.timeTip.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            holder.timeTip.setVisibility(View.VISIBLE);
            holder.time.setText(job.getStart_date());
        }

        // 如果没有责任人，不显示责任人部分
        if (job.getOwners() == null || job.getOwners().isEmpty()) {
            holder.member.setVisibility(View.GONE);
        } else {
            // 设置责任人
            holder.member.setText(CommonUtils.formatResponsibleUsers(
                    job.getFrom_group_id(), job.getOwners()));
            holder.member.setVisibility(View.VISIBLE);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (job.getCan_view().equals("1")) {
                    openJobDetail(job.getId());
                }
            }
        });

        // The time area is then laid out from the start and end dates; isJobExired takes priority
        // over both and shows only the overdue text in red.
        boolean expired = job.isJobExired();
        String startTime = job.getStart_date() == null ? "" : job.getStart_date();
        String endTime = job.getEnd_date_normal();
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.contentRoot
                .getLayoutParams();
        // With neither date, the time column is hidden and the content gets a 10dp left margin;
        // otherwise the margin is 0.
        if (startTime.equals("") && endTime.equals("")) {
            holder.timeRoot.setVisibility(View.GONE);
            param.leftMargin = CommonUtils.dpToPx(10f);
        } else {
            param.leftMargin = 0;
            holder.timeRoot.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            holder.timeTip.setVisibility(View.VISIBLE);

            if (expired) {
                // 过期
                holder.time.setText("过期");
                holder.timeTip.setVisibility(View.GONE);
                holder.time.setTextColor(0xffea6363);
            } else {
                holder.time.setTextColor(0xff555555);
                holder.timeTip.setVisibility(View.VISIBLE);
                // With a start date, time shows the month-day, or only the time when the job
                // starts today. The tip shows "开始" when there is no end, the end time when start
                // and end fall on the same day, and otherwise the end month-day; e.g. a job
                // starting and ending today shows the start time and the end time.
                if (!startTime.equals("")) {
                    if (!job.isJobStartToday()) {
                        holder.time.setText(CommonUtils.toMonthDay(startTime));
                    } else {
                        holder.time.setText(CommonUtils.toTimeOnly(startTime));
                    }

                    if (endTime.equals("")) {
                        holder.timeTip.setText("开始");
                    } else {
                        if (job.isStartEndSameday()) {
                            // 开始结束在同一天 显示小时即可
                            holder.timeTip
                                    .setText(CommonUtils.toTimeOnly(endTime));
                        } else {
                            // 包含月-日
                            holder.timeTip
                                    .setText(CommonUtils.toMonthDay(endTime));
                        }
                    }
                } else {
                    // 结束时间
                    if (!endTime.equals("")) {
                        // With only an end date, time shows the end's time part and the tip shows
                        // "到期".
                        holder.timeTip.setText("到期");
                        holder.time.setText(CommonUtils.toTimeOnly(endTime));
                    }

                }
            }
        }

        // Applied here for both branches, since param was changed in place above.
        holder.contentRoot.setLayoutParams(param);

        // 处理icon
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
        // The level string selects the icon: very important gets a 50dp-wide icon, important a
        // 30dp one, and any other level hides it.
        if (job.getLevel().equals("3-very_important")) {
            // 非常重要的工作
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.veryimportant);
            param2.width = CommonUtils.dpToPx(50f);
            holder.stateIcon.setLayoutParams(param2);
        } else if (job.getLevel().equals("2-important")) {
            // 重要
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.important);
            param2.width = CommonUtils.dpToPx(30f);
            holder.stateIcon.setLayoutParams(param2);
        } else {
            // 除上面情况外的不显示icon
            holder.stateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Views of the task row layout, found once at inflation and kept in the row's tag.
     */
    static class TaskViewHolder {
        RelativeLayout root;
        TextView content;
        TextView member;
        ImageView stateIcon;
        TextView time;
        TextView timeTip;
        LinearLayout contentRoot;
        LinearLayout timeRoot;
    }

    /**
     * Views of the completed row layout, found once at inflation and kept in the row's tag.
     */
    static class CompleteViewHolder {
        RelativeLayout root;
        TextView content;
        TextView member;
    }

    /**
     * Builds the ids of viewable jobs in list order and finds id's index among them; e.g. jobs
     * A(can_view 1), B(0), C(1) give [A, C], and clicking C passes position 1. If id is not in
     * that list, nothing opens.
     */
    public void openJobDetail(String id) {
        ArrayList<String> jobIds = new ArrayList<String>();
        // 首先将没有权限的去掉
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getCan_view().equals("1")) {
                jobIds.add(jobs.get(i).getId());
            }
        }

        int pos = -1;
        for (int i = 0; i < jobIds.size(); i++) {
            String item = jobIds.get(i);
            if (item.equals(id)) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            ActivityNavigator.startJobDetail(activity, "", pos, jobIds);
        }
    }
}
