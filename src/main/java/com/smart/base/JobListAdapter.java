/*
 * Feeds a sectioned task list. setJobs copies the given jobs, and regroupJobs filters them
 * (through isVisibleToMe when showOwnerName is set) and splits them into sections by days until
 * due, with undated jobs collected into a final section. Each row is a text, voice or picture view
 * chosen by resolveItemViewType and filled by bindItem, which also lays out a grid of owner
 * avatars plus add-owner and comment buttons. Long-press and avatar menus run background tasks
 * whose success callbacks change the shared job objects or allJobs and then call regroupJobs,
 * which rebuilds visibleJobs and calls notifyDataSetChanged.
 */
package com.smart.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.UmengEvents;
import com.smart.content.BaseContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.StatusUpdater;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 任务列表适配器，按截止日期分段显示任务。
 */
public class JobListAdapter extends SectionedListAdapter
        implements AdapterView.OnItemLongClickListener {

    /**
     * Row view type ids returned by resolveItemViewType and dispatched on in getChildView.
     */
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_VOICE = 2;
    private static final int TYPE_PIC = 3;
    private static final int TYPE_HEADER = 4;
    private static final int TYPE_RESERVED = 5;
    /**
     * Used to inflate every layout, to own the dialogs and to supply the resource holder passed to
     * ImageLoader.
     */
    private GroupsBaseActivity activity;
    /**
     * Full copy of the list last given to setJobs; the delete action removes from it, and
     * regroupJobs always rebuilds from it.
     */
    private ArrayList<JobItemContent> allJobs = new ArrayList<JobItemContent>();
    /**
     * Jobs that passed the filter, in input order; undated jobs are added at their input position
     * even though their section is shown last. The detail screen receives this order as an id
     * list.
     */
    private ArrayList<JobItemContent> visibleJobs = new ArrayList<JobItemContent>();
    /**
     * Set from the constructor's showIcon flag; when true, regroupJobs filters with isVisibleToMe
     * and the detail screen title is the current user's nickname.
     */
    private boolean showOwnerName = true;
    private UserProfile currentUser;
    private OnTaskRemovedListener listener;

    public JobListAdapter(GroupsBaseActivity activity, boolean showIcon, OnTaskRemovedListener listener) {
        this.activity = activity;
        // Captured once here and used for every identity and permission check in the adapter.
        currentUser = UserSession.getCurrentUser();
        this.listener = listener;
        showOwnerName = showIcon;
    }

    /**
     * A null list is ignored and the old content stays. Only references are copied, so later
     * add/remove on the caller's list does not touch allJobs, but the job objects are shared and
     * changed by the menu actions.
     */
    public void setJobs(ArrayList<JobItemContent> jobs) {
        if (jobs != null) {
            allJobs.clear();
            allJobs.addAll(jobs);
            regroupJobs();
        }
    }

    /**
     * A new section starts whenever a job's day offset differs from the previous dated job's, so
     * input must be sorted by due date to get one section per date. Example: offsets 0, 0, 1, 0
     * give three sections labelled today, tomorrow and today again.
     */
    private void regroupJobs() {
        clearSections();
        visibleJobs.clear();
        // Starting at the lowest int makes the first job reaching the comparison open a section,
        // so jobs is assigned before the else branch uses it.
        int lastDueDays = Integer.MIN_VALUE;
        ArrayList<JobItemContent> jobs = null;
        ArrayList<JobItemContent> noDueDateJobs = new ArrayList<JobItemContent>();
        for (JobItemContent job : allJobs) {
            if (showOwnerName && !isVisibleToMe(job))
                continue;
            int daysFromToday = 0;
            // Expired jobs skip the date lookup and keep offset 0, so they are grouped under
            // today's label.
            if (!job.isJobExired()) {
                String day = job.getEnd_date_normal();
                // A null or empty end date goes to the undated bucket, and continue skips the
                // section comparison, so an undated job between two jobs due on the same day does
                // not split them: offsets 1, undated, 1 give one section with two jobs.
                if (day == null || day.equals("")) {
                    noDueDateJobs.add(job);
                    visibleJobs.add(job);
                    continue;//no due date
                } else
                    daysFromToday = CommonUtils.daysFromToday(day);
            }
            if (daysFromToday != lastDueDays) {
                jobs = new ArrayList<JobItemContent>();
                jobs.add(job);
                visibleJobs.add(job);
                // The label comes from dateLabel, e.g. offset 1 gives the tomorrow prefix plus the
                // formatted date.
                addSection(dateLabel(daysFromToday), jobs, null);
                lastDueDays = daysFromToday;
            } else {
                jobs.add(job);
                visibleJobs.add(job);
            }
        }
        // Added after the loop so the undated section is always last, and only when it has jobs.
        if (!noDueDateJobs.isEmpty())
            addSection("无截止日期", noDueDateJobs, null);
        // Rebuilding sections changes every position, so the list must re-query all rows.
        notifyDataSetChanged();
    }

    /**
     * 是否有责任人且所有责任人都已完成。
     */
    private boolean allOwnersComplete(JobItemContent jobi) {
        // A job with no owners is not treated as completed here, so it is not hidden by this
        // check.
        if(jobi.getOwners() == null || jobi.getOwners().isEmpty()) return false;
        for (GroupUser groupUser : jobi.getOwners()) {
            // Calls getStatu() on every owner, so each owner needs a non-null status.
            if(!groupUser.getStatu().equals("5-complete")) return false;//其中之一没完成，就不是所有人都完成了。
        }
        return true;
    }

    /**
     * 判断此任务是否显示给当前用户。
     */
    public boolean isVisibleToMe(JobItemContent jobi) {
        // A job whose owners have all completed is hidden whoever the current user is.
        if(allOwnersComplete(jobi))
            return false;
        if (jobi.getUser_id().equals(currentUser.getId())) {
            //我是发起人
            GroupUser ownerUser = jobi.findOwner(currentUser.getId());
            if (ownerUser == null || ownerUser.getStatu().equals("5-complete")) {
                return true;//explicitly not my job, or I've done it
            }
        } else {
            //我不是发起人
            if (jobi.getOwners() != null) {
                GroupUser ownerUser = jobi.findOwner(currentUser.getId());
                if (ownerUser == null || ownerUser.getStatu().equals("5-complete")) {
                    if (jobi.isMyAddOwnerJob()) {
                        return true;//责任人中没有我或我已完成，且是我增加责任人的任务。
                    }
                }
            }
        }
        // Every other case, including a non-creator job with null owners, is hidden.
        return false;
    }

    /**
     * 将当前用户在此任务中的责任状态标记为已完成。
     */
    public void markOwnerComplete(JobItemContent itemContent) {
        // Changes only the local owner entry and makes no server call; callers call regroupJobs
        // afterwards. Does nothing when the current user is not an owner.
        GroupUser ownerUser = itemContent.findOwner(currentUser.getId());
        if(ownerUser != null) {//完成任务
            ownerUser.setStatu("5-complete");
        }
    }

    /**
     * Offsets 0 and 1 get a word prefix for today and tomorrow; any other value, including a
     * negative one, shows only the formatted date.
     */
    public String dateLabel(int daysFromToday) {
        if(daysFromToday == 0)
            return "今天 " + CommonUtils.formatDateWithWeekday(0);
        else if(daysFromToday == 1)
            return "明天 " + CommonUtils.formatDateWithWeekday(1);
        else
            return CommonUtils.formatDateWithWeekday(daysFromToday);
    }

    @Override
    public View getChildView(int position, View convertView) {
        // Header positions are drawn by getHeaderView; any type without a branch here yields null.
        int type = getItemViewType(position);
        JobItemContent itemContent = (JobItemContent)getItem(position);
        if (type == TYPE_TEXT) {
            return getTextItemView(itemContent, convertView, position);
        } else if (type == TYPE_VOICE) {
            return getVoiceItemView(itemContent, convertView, position);
        } else if (type == TYPE_PIC) {
            return getPicItemView(itemContent, convertView, position);
        }
        return null;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        // Inflated anew on every call and convertView is ignored; the item at a header position is
        // the Section itself.
        View headerView = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
        Section sec = (Section) getItem(position);
        TextView section_text = (TextView) headerView.findViewById(R.id.task_section_text);
        section_text.setText(sec.getTitle());
        return headerView;
    }
    /**
     * Reuses convertView through its TaskViewHolder tag, so a recycled view must have come from
     * this same method, since contentView is only looked up here.
     */
    public View getTextItemView(JobItemContent data, View convertView, int position) {
        TaskViewHolder holder = null;
        if (convertView == null) {
            holder = new TaskViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.task_text_with_owner_listarray, null);
            bindViews(holder, convertView);
            holder.contentView = (TextView) convertView.findViewById(R.id.task_content);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        bindItem(holder, data, position);
        // Jobs with empty content and no resources are also routed here, so they get the
        // attachment placeholder; content must be non-null.
        if(data.getContent().equals(""))
            holder.contentView.setText("[附件]");
        else
            holder.contentView.setText(data.getContent());
        return convertView;
    }

    /**
     * Same holder pattern as the text row; voiceIcon is only looked up, and nothing beyond the
     * shared fields is set per bind.
     */
    public View getVoiceItemView(JobItemContent data, View convertView, int position) {
        TaskViewHolder holder = null;
        if (convertView == null) {
            holder = new TaskViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.task_voice_with_owner_listarray, null);
            bindViews(holder, convertView);
            holder.voiceIcon = (ImageView)convertView.findViewById(R.id.task_voice_icon);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        bindItem(holder, data, position);
        return convertView;
    }

    public View getPicItemView(JobItemContent data, View convertView, int position) {
        TaskViewHolder holder = null;
        if (convertView == null) {
            holder = new TaskViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.task_pic_with_owner_listarray, null);
            bindViews(holder, convertView);
            holder.picView = (ImageView)convertView.findViewById(R.id.task_pic);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        bindItem(holder, data, position);
        // resolveItemViewType sends a job here only when its content is empty, its resource list
        // is non-empty and the first entry is not an AMR file, so get(0) exists and is the image
        // URL.
        String pic = data.getResource().get(0);
        ImageLoader.getInstance().displayImage(pic, holder.picView, DefaultBitmaps.getTransparent(), this.activity.resourceHolder);
        return convertView;
    }

    private void bindOwners(TaskViewHolder holder, final JobItemContent jobi) {
        ArrayList<GroupUser> groupUsers = jobi.getOwners();
        int peopleCount = groupUsers.size();
        // Columns per row is the screen width minus 40dp, divided by the 70dp cell width; the
        // width left must be at least 70dp, or this is 0 and the later divisions throw. The owner
        // list must be non-null.
        int itemPerRow = CommonUtils.getScreenWidthMinusDp(activity, 40)
                / CommonUtils.dpToPx(70);// 每行个数
        // 行数包括增加责任人和评论两个按钮
        int rowCount = (peopleCount + 2) / itemPerRow;
        // Ceiling of (owners + 2 buttons) / columns; e.g. 4 columns and 5 owners give 7 cells, 7 /
        // 4 = 1 with remainder 3, so 2 rows and a 180dp height.
        if ((peopleCount + 2) % itemPerRow != 0)
            rowCount++;
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.peopleRoot.getLayoutParams();
        rl.height = rowCount * CommonUtils.dpToPx(90);// 每行高度为90dp
        holder.peopleRoot.setLayoutParams(rl);

        // 移除holder.peopleRoot中多余的view，已有的人员view会被复用
        int viewCount = holder.peopleRoot.getChildCount();
        // Children are the previous owner views followed by the two buttons. Example: 4 children
        // (2 owners + buttons) and now 1 owner: 3 > 1, so 3 views from index 1 go and one owner
        // view is reused. With 3 owners the else branch drops only the two buttons.
        if ((viewCount - 1) > peopleCount)// 多余
        {
            holder.peopleRoot.removeViews(peopleCount, (viewCount - peopleCount));
        } else if (viewCount > 0) {
            // 移除最后的两个按钮，下面重新添加
            holder.peopleRoot.removeViews(viewCount - 2, 2);
        }

        // Owners take child indices 0 to n-1 so addOwnerView reuses the child at the same index;
        // owner i sits at column i % columns, row i / columns.
        for (int i = 0; i < peopleCount; i++) {
            GroupUser groupUser = groupUsers.get(i);
            addOwnerView(holder.peopleRoot, groupUser, jobi, i, i % itemPerRow, i / itemPerRow);
        }

        // Both buttons are always freshly inflated and appended after the owners, which keeps them
        // the last two children for the next bind. With 4 columns and 5 owners they land at column
        // 1 and column 2 of row 1.
        addAddOwnerButton(holder.peopleRoot, peopleCount % itemPerRow, peopleCount / itemPerRow, jobi);
        addCommentButton(holder.peopleRoot, (peopleCount + 1) % itemPerRow, (peopleCount + 1) / itemPerRow, jobi);
    }

    /**
     * Reuses the child at index when present, otherwise inflates one. The click listener is set on
     * every bind so a recycled view acts on the current job and user.
     */
    private void addOwnerView(ViewGroup peopleRoot, final GroupUser groupUser,
            final JobItemContent jobi, int index, int i, int j) {
        View view;
        boolean newView;
        if (peopleRoot.getChildAt(index) != null) {
            newView = false;
            view = peopleRoot.getChildAt(index);
        } else {
            newView = true;
            view = activity.getLayoutInflater().inflate(
                    R.layout.job_detail_person_item, null);
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPersonMenu(jobi, groupUser);
            }
        });

        ImageView userImage = (ImageView) view
                .findViewById(R.id.job_detail_person_image);
        RelativeLayout userMask = (RelativeLayout) view
                .findViewById(R.id.job_detail_person_mask);
        ImageView stateImage = (ImageView) view
                .findViewById(R.id.job_detail_person_state_image);
        TextView usernameText = (TextView) view
                .findViewById(R.id.job_detail_person_name);

        ImageLoader.getInstance().displayImage(groupUser.getAvatar(),
                userImage, DefaultBitmaps.getTransparent(), activity.resourceHolder);
        usernameText.setText(groupUser.getNickname());

        // "5-complete" shows the completed icon, "4-not_accept" shows the mask with no state icon,
        // and any other status shows the processing icon.
        if (groupUser.getStatu().equals("5-complete")) {
            userMask.setVisibility(View.INVISIBLE);
            stateImage.setVisibility(View.VISIBLE);
            stateImage
                    .setImageResource(R.drawable.groups_job_completed_icon);
        } else if (groupUser.getStatu().equals("4-not_accept")) {
            userMask.setVisibility(View.VISIBLE);
            stateImage.setVisibility(View.GONE);
        } else {
            userMask.setVisibility(View.INVISIBLE);
            stateImage.setVisibility(View.VISIBLE);
            stateImage
                    .setImageResource(R.drawable.groups_job_processing_icon);
        }
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        // Each column takes 70dp plus a 4dp gap before it, counting the first; column 2 starts at
        // 140dp + 12dp = 152dp. Each row is 90dp down.
        rl.leftMargin = CommonUtils.dpToPx(70) * i + CommonUtils.dpToPx(4)
                * (i + 1);
        rl.topMargin = CommonUtils.dpToPx(90) * j;
        // A reused view keeps the params it was added with; these match, since i and j follow only
        // from index and the column count.
        if (newView) {
            peopleRoot.addView(view, rl);
        }
    }

    /**
     * Always inflates a new view; its click opens the organization chooser with the job's group,
     * id, cycle and visibility settings, owner and edit-right flags as "1"/"0", and the current
     * owners.
     */
    private void addAddOwnerButton(ViewGroup peopleRoot, int i, int j,
            final JobItemContent jobi) {
        View view = activity.getLayoutInflater().inflate(
                R.layout.job_detail_person_add_item, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(jobi.getContent().equals("") && jobi.getResource() != null && jobi.getResource().size() != 0
                        && !CommonUtils.isAmrFile(jobi.getResource().get(0))) {
                }
                ActivityNavigator.startChooseOrganization(activity,
                        5, jobi.getFrom_group_id(), jobi.getId(),
                        jobi.getIs_cycle(), jobi.getVisible(), "", "", "", "", "", jobi.checkIsOwner() ? "1" : "0", jobi.checkEditRight() ? "1" : "0", "", jobi.getOwners());
            }
        });
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        rl.leftMargin = CommonUtils.dpToPx(70) * i + CommonUtils.dpToPx(4)
                * (i + 1);
        rl.topMargin = CommonUtils.dpToPx(90) * j;
        peopleRoot.addView(view, rl);
    }

    /**
     * Always inflates a new view; its click opens the comment dialog for this job's id.
     */
    private void addCommentButton(ViewGroup peopleRoot, int i, int j,
            final JobItemContent jobi) {
        View view = activity.getLayoutInflater().inflate(
                R.layout.job_detail_comment_add_item, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCommentDialog(jobi.getId());
            }
        });
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        rl.leftMargin = CommonUtils.dpToPx(70) * i + CommonUtils.dpToPx(4)
                * (i + 1);
        rl.topMargin = CommonUtils.dpToPx(90) * j;
        peopleRoot.addView(view, rl);
    }

    private void bindItem(TaskViewHolder holder, final JobItemContent job, final int position) {
        holder.rootLayout
        .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id list is built at click time, so it reflects the latest regroupJobs rather
                // than the state when the row was bound.
                ArrayList<String> visibleJobIds = new ArrayList<>();
                for (JobItemContent jobItemContent : visibleJobs)
                    visibleJobIds.add(jobItemContent.getId());
                String title = showOwnerName ? currentUser.getNickname() : "";
                // The index comes from indexOfJob and is 0 when the job is no longer in
                // visibleJobs.
                ActivityNavigator.startJobDetail(activity, title, indexOfJob(job), visibleJobIds);
            }
        });
        holder.rootLayout
        .setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showItemMenu(job);
                // Returning true marks the long press as handled by this view.
                return true;
            }
        });
        holder.priorityIcon.setImageResource(CommonUtils.getPriorityIconRes(job.getLevel()));

        holder.timeView.setText(CommonUtils.formatJobDueDate(job));
        // Jobs with "1-expire" status get a distinct time text color; all other statuses use the
        // default one.
        if(job.getStatu().equals("1-expire")) {
            holder.timeView.setTextColor(0xFFEAAD9B);
        } else
            holder.timeView.setTextColor(0xFFCDCDCD);
        // Checked after the formatted text is set, so an empty due date shows the no-due-date
        // label instead.
        if(holder.timeView.getText().toString().equals(""))
            holder.timeView.setText("无截止日期");
        bindOwners(holder, job);
    }

    /**
     * Fills only the views shared by the three row layouts; each caller then looks up its own
     * type-specific view.
     */
    public void bindViews(TaskViewHolder holder, View convertView) {
        holder.rootLayout = (RelativeLayout) convertView
                .findViewById(R.id.task_root);
        holder.priorityIcon = (ImageView) convertView
                .findViewById(R.id.task_priority_icon);
        holder.timeView = (TextView) convertView.findViewById(R.id.task_time);
        holder.infoRoot = (RelativeLayout) convertView
                .findViewById(R.id.task_info_root);
        holder.peopleRoot = (RelativeLayout) convertView
                .findViewById(R.id.task_people_root);
    }

    @Override
    public int resolveItemViewType(Object data) {
        // Integer data marks a header row.
        if(data instanceof Integer)
            return TYPE_HEADER;
        JobItemContent item = (JobItemContent)data;
        // Checks run in this order: non-empty content is text even with attachments; empty content
        // with no resources is text; a first resource that is an AMR file is voice; anything else
        // is picture. Example: empty content with one .amr resource gives voice.
        if (!item.getContent().equals("")) {
            return TYPE_TEXT;
        } else if(item.getResource() == null || item.getResource().isEmpty()) {
            return TYPE_TEXT;//附件，直接显示文字内容
        } else if (CommonUtils.isAmrFile(item.getResource().get(0))) {
            return TYPE_VOICE;
        } else {
            return TYPE_PIC;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Number of view types reported to the list for recycling rows.
        return 5;
    }

    /**
     * Compares by identity (==), so only the same instance is found; returns 0 when it is absent.
     */
    private int indexOfJob(JobItemContent job) {
        for (int i = 0; i < visibleJobs.size(); i++) {
            if(visibleJobs.get(i) == job)
                return i;
        }
        return 0;
    }

    /**
     * Runs only when the current user is an owner. On server success the local status is marked
     * complete and the list regrouped, which can hide the job; e.g. when every owner is now
     * complete, isVisibleToMe returns false.
     */
    public void confirmCompletion(final JobItemContent job) {
        GroupUser ownerUser = job.findOwner(currentUser.getId());
        if(ownerUser != null) {//完成任务
            new StatusUpdater(activity, job.getId(), ownerUser, "",
                    new AsyncSubmitTask.SubmitCallback() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(GroupUser user,
                                boolean success) {
                            if(success) {
                                markOwnerComplete(job);
                                regroupJobs();
                            }
                        }
                    }).completeStatus();
        }
    }
    //是否所有责任人都已完成，没有任务或没有责任人时也视为完成
    private boolean allOwnersDone(JobItemContent job) {
        // Unlike allOwnersComplete, an empty owner list returns true here, since the loop never
        // finds an incomplete owner.
        if(job == null || job.getOwners() == null)
            return true;
        for (GroupUser groupUser : job.getOwners()) {
            if(!groupUser.getStatu().equals("5-complete"))
                return false;
        }
        return true;
    }
    /**
     * True only when userId belongs to an owner whose status is not "5-complete"; a non-owner
     * gives false.
     */
    public boolean isOwnerIncomplete(JobItemContent job, String userId) {
        GroupUser ownerUser = job.findOwner(userId);
        if(ownerUser != null && !ownerUser.getStatu().equals("5-complete"))
            return true;
        return false;
    }
    /**
     * Linear scan returning the first user whose id equals id; returns null for a null or empty
     * list or no match.
     */
    public GroupUser findUserById(String id, ArrayList<GroupUser> users) {
        if(users == null || users.isEmpty())
            return null;
        for (int i = 0; i < users.size(); i++) {
            if(users.get(i).getUser_id().equals(id))
                return users.get(i);
        }
        return null;
    }
    @SuppressLint("NewApi")
    private void showItemMenu(final JobItemContent job) {
        ArrayList<String> opts = new ArrayList<>();
        final CharSequence[] options;
        final GroupUser ownerUser = job.findOwner(currentUser.getId());
        GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(
                job.getFrom_group_id(), currentUser.getId());
        // Role 0 counts as a plain member; a user who is neither owner, creator nor a
        // non-zero-role member gets no dialog at all.
        if(ownerUser == null && !currentUser.getId().equals(job.getUser_id())
                && (groupUser == null || groupUser.getUser_role() == 0)) {//既不是责任人、发起人，也不是管理员
            //无可用操作
            return;
        }
        // An owner can mark their part as incomplete once it is complete, or complete it or remove
        // themselves while it is not.
        if (ownerUser != null) {// 我是责任人
            if (ownerUser.getStatu().equals("5-complete")) {
                opts.add("标记为未完成");
            } else {
                opts.add("已完成");
                opts.add("把自己从责任人中移除");//责任人可以自己移除自己责任。
            }
        }
        //权限：只有管理员和发起人可以删除任务
        if((groupUser != null && groupUser.getUser_role() != 0) || currentUser.getId().equals(job.getUser_id())) {
            opts.add("删除此任务");
        }
        opts.add("取消");
        // Kept final so the click handler can map the chosen index back to its label.
        options = opts.toArray(new CharSequence[opts.size()]);
        DialogUtils2.createTitledDialog(activity, "")
                .setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int index) {
                        d.dismiss();
                        CharSequence item = options[index];
                        if (item.equals("标记为未完成")) {
                            // Sends "6-not_complete" for the current user's owner entry; on
                            // success the list is regrouped and the job is stored through
                            // ChatDataManager.addOrUpdateJob.
                            new AsyncSubmitTask(activity, "6-not_complete", ownerUser, "",
                                    job.getId(), "", new AsyncSubmitTask.SubmitCallback() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResult(GroupUser user, boolean success) {
                                    if (success) {
                                        regroupJobs();
                                        ChatDataManager.getInstance().addOrUpdateJob(job);
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor);
                        } else if(item.equals("删除此任务")) {
                            // On success the job leaves allJobs, so it will not come back on later
                            // regroups, and the listener, which may be null, is told.
                            new AsyncCancelableTask(activity, job.getId(),
                                    job.getIs_cycle(), new AsyncCancelableTask.ResultListener()
                                    {

                                @Override
                                public void onResult(String jobId, boolean result) {
                                    if (result) {
                                        allJobs.remove(job);
                                        regroupJobs();
                                        if(listener != null)
                                            listener.onTaskRemoved(job);
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor);
                        } else if (item.equals("已完成")) {
                            // Completion goes through confirmCompletion, which updates local
                            // status only after the server reports success.
                            confirmCompletion(job);
                        } else if (item.equals("把自己从责任人中移除")) {
                            // On success the user returned by the task is removed from the shared
                            // owner list with List.remove, then the list is regrouped.
                            new AsyncConfirmTask(activity, ownerUser, job.getId(),
                                    job.getIs_cycle(), new AsyncConfirmTask.ResultCallback() {

                                @Override
                                public void onResult(GroupUser user, boolean result) {
                                    if (result) {
                                        job.getOwners().remove(user);
                                        regroupJobs();
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    /**
     * Message and view-tasks options appear only for other users. Status options need a non-null
     * job and an owner or creator as current user; addPersonView passes a null job, so only the
     * first two can appear there.
     */
    public void showPersonMenu(final JobItemContent job, final GroupUser groupUser) {
        ArrayList<String> opts = new ArrayList<>();
        final CharSequence[] options;
        if (!currentUser.getId().equals(groupUser.getUser_id())) {
            opts.add("发私信");
            opts.add("查看TA的任务");
        }
        if(job != null) {
            GroupUser ownerUser = job.findOwner(currentUser.getId());
            if(ownerUser != null || currentUser.getId().equals(job.getUser_id())) {// 只有责任人或发起人可以操作
                // The choice depends on the tapped user's status, not the current user's.
                if (groupUser.getStatu().equals("5-complete")) {
                    opts.add("未完成此任务");
                } else {
                    opts.add("从责任人中移除");
                }
            }
        }
        opts.add("取消");
        options = opts.toArray(new CharSequence[opts.size()]);
        DialogUtils2.createTitledDialog(activity, "")
                .setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int index) {
                        d.dismiss();
                        CharSequence item = options[index];
                        if (item.equals("发私信")) {
                            // Checks again that the target is another user before starting the
                            // chat.
                            if (!groupUser.getUser_id().equals(currentUser.getId()))
                                ActivityNavigator.startUserChat(activity,
                                        groupUser.getUser_id(), groupUser.getNickname(),
                                        groupUser.getAvatar(), (GroupFileListContent.GroupFileContent) null, "");
                        } else if (item.equals("查看TA的任务")) {
                            if (!groupUser.getUser_id().equals(currentUser.getId()))
                                ActivityNavigator.startUserJobChat(activity, groupUser.getUser_id(),
                                        groupUser.getNickname(), groupUser.getAvatar());
                        } else if (item.equals("未完成此任务")) {
                            new AsyncSubmitTask(activity, "6-not_complete",
                                    groupUser, "", job.getId(), "", new AsyncSubmitTask.SubmitCallback() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResult(GroupUser user, boolean success) {
                                    if (success) {
                                        // Sets the job's own status rather than groupUser's, then
                                        // regroups.
                                        job.setStatu("6-not_complete");
                                        regroupJobs();
                                        if(groupUser.getUser_id().equals(currentUser.getId())) {
                                            //是自己的责任改为未完成，同步更新本地任务数据。
                                            ChatDataManager.getInstance().addOrUpdateJob(job);
                                        }
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor);
                        } else if (item.equals("从责任人中移除")) {
                            // On success the returned user is removed from the job's shared owner
                            // list and the list is regrouped.
                            new AsyncConfirmTask(activity, groupUser, job.getId(),
                                    job.getIs_cycle(), new AsyncConfirmTask.ResultCallback() {

                                @Override
                                public void onResult(GroupUser user, boolean result) {
                                    if (result) {
                                        job.getOwners().remove(user);
                                        regroupJobs();
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }).create().show();
    }

    /**
     * Same reuse and placement rules as addOwnerView, but with no status icon or mask, and the
     * menu opens without a job.
     */
    private void addPersonView(ViewGroup peopleRoot, final GroupUser groupUser,
            int index, int i, int j) {
        View view;
        boolean newView;
        if (peopleRoot.getChildAt(index) != null) {
            newView = false;
            view = peopleRoot.getChildAt(index);
        } else {
            newView = true;
            view = activity.getLayoutInflater().inflate(
                    R.layout.job_detail_person_item, null);
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPersonMenu(null, groupUser);
            }
        });

        ImageView userImage = (ImageView) view
                .findViewById(R.id.job_detail_person_image);
        RelativeLayout userMask = (RelativeLayout) view
                .findViewById(R.id.job_detail_person_mask);
        ImageView stateImage = (ImageView) view
                .findViewById(R.id.job_detail_person_state_image);
        TextView usernameText = (TextView) view
                .findViewById(R.id.job_detail_person_name);

        ImageLoader.getInstance().displayImage(groupUser.getAvatar(),
                userImage, DefaultBitmaps.getTransparent(), activity.resourceHolder);
        usernameText.setText(groupUser.getNickname());

        userMask.setVisibility(View.INVISIBLE);
        stateImage.setVisibility(View.GONE);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
        rl.leftMargin = CommonUtils.dpToPx(70) * i + CommonUtils.dpToPx(4)
                * (i + 1);
        rl.topMargin = CommonUtils.dpToPx(90) * j;
        if (newView) {
            peopleRoot.addView(view, rl);
        }
    }

    /**
     * 显示评论编辑框。
     * @param jobId
     */
    public void showCommentDialog(final String jobId) {
        // The comment is trimmed; an empty one only shows a toast, otherwise CommentTask runs on
        // the shared request executor and an analytics event is recorded.
        View dialogView = DialogUtils2.createTextEntryView(activity);
        final EditText edit = (EditText) dialogView
                .findViewById(R.id.dialog_edit);
        DialogUtils2.createTitledDialog(activity,
                "请输入评论").setView(dialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.hideKeyboard(activity, edit);
                        String comment = edit.getText().toString().trim();
                        if (!comment.equals("")) {
                            new CommentTask(comment, jobId)
                                    .executeOnExecutor(BaseRequest.executor);
                            UmengEvents.recordEvent(activity, "ADD_TASK_COMMENT");
                        } else
                            CommonUtils.showToast("评论内容不能为空", 10);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyboard is hidden on both buttons, since it is shown after the
                        // dialog opens.
                        CommonUtils.hideKeyboard(activity, edit);
                    }
                }).create().show();
        CommonUtils.showKeyboardDelayed(activity, edit);
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog; doInBackground posts the comment, type
     * "task_comment", with the user's id and token; onPostExecute closes the dialog and shows a
     * success toast when checkResponseSuccess accepts the stored result.
     */
    public class CommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd = null;
        /**
         * Written on the background thread by submitComment and read in onCommentSubmitted; stays
         * null when currentUser is null.
         */
        private BaseContent result = null;
        private String comment = "";
        private String jobId = "";

        CommentTask(String comment, String jobId) {
            this.comment = comment;
            this.jobId = jobId;
        }

        protected Void submitComment(Void... bytes) {
            if (currentUser != null) {
                result = ServerApi
                        .addTaskComment(currentUser.getId(),
                                currentUser.getToken(),
                                comment,
                                jobId,
                                "task_comment",
                                "", "", "", "", null);
            }
            return null;
        };

        @Override
        protected void onPreExecute() {
            pd = DialogUtils.createTitledDialog(activity, "提交中...");
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return submitComment(params);
        }

        protected void onCommentSubmitted(Void result) {
            pd.cancel();
            if (CommonUtils.checkResponseSuccess(this.result, activity, false)) {
                CommonUtils.showToast("评论成功", 10);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCommentSubmitted(result);
        }
    }

    /**
     * Called after a successful delete, once the job has left allJobs and the list has been
     * regrouped.
     */
    public interface OnTaskRemovedListener {
        public void onTaskRemoved(JobItemContent task);
    };

    public class SectionViewHolder {
        RelativeLayout headerRoot;
        TextView titleView;
        LinearLayout headerContainer;
    }

    /**
     * Shared fields are filled by bindViews; contentView, voiceIcon and picView are set only by
     * the matching row type and stay null in the others.
     */
    public class TaskViewHolder {
        RelativeLayout rootLayout;
        ImageView priorityIcon;
        TextView timeView;
        RelativeLayout infoRoot;
        RelativeLayout peopleRoot;
        TextView contentView;//任务内容
        ImageView voiceIcon;
        ImageView picView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows hold a Section, not a job, so they get no menu.
        Object data = getItem(position);
        if(data instanceof JobItemContent) {
            JobItemContent jobItemContent = (JobItemContent)data;
            showItemMenu(jobItemContent);
        }
        // Returns false, leaving the long click unconsumed.
        return false;
    }
}
