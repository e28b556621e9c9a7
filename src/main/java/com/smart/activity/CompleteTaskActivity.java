/*
 * Lists completed tasks, either for a group or one-to-one chat or for the home screen, loaded 20
 * per page into a pull-to-refresh list with a load-more footer. A single JobListLoadTask handles
 * the initial load, refresh and paging. Because loadTask is cleared only after its result is
 * handled, refresh and load-more taps are ignored while one is running. The adapter picks a text,
 * voice or picture row from each task's content and first resource. Every row opens task details
 * on tap and an action menu on long press. Menu actions run submit, cancel or confirm tasks and
 * drop the task from the local list when they succeed.
 */
package com.smart.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.AsyncCancelableTask;
import com.smart.base.AsyncConfirmTask;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 已完成的任务列表
 * */
public class CompleteTaskActivity extends GroupsBaseActivity{

    private TextView titleText;

    private LinearLayout leftButton;

    private LinearLayout rightButton;

    private PullToRefreshListView taskList;

    private LoadingView loadingView;

    private LoadMoreFooter loadMoreFooter = null;

    private JobListAdapter taskAdapter;

    /**
     * Backing list for the adapter. Pages are appended in order, so its size also gives the next
     * page number for load-more.
     */
    private ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();

    /**
     * Non-null while a load is running. Refresh and load-more start a new task only when this is
     * null, and onResult sets it back to null.
     */
    private JobListLoadTask loadTask = null;

    /**
     * Load modes: LOAD_INIT shows the full-screen loading view, LOAD_REFRESH replaces the list,
     * and LOAD_MORE appends to it.
     */
    private static final int LOAD_INIT = 0;

    private static final int LOAD_REFRESH = 1;

    private static final int LOAD_MORE = 2;

    /**
     * A null or empty value loads home tasks. A value starting with p2p_ is treated as a
     * one-to-one chat; any other value is treated as a group.
     */
    private String groupId = null;

    /**
     * Row view types; ListView recycling requires each value to stay in the range 0 to
     * VIEW_TYPE_COUNT - 1.
     */
    private static final int VIEW_TYPE_TEXT = 0;

    private static final int VIEW_TYPE_VOICE = 1;

    private static final int VIEW_TYPE_PICTURE = 2;

    private static final int VIEW_TYPE_COUNT = 3;

    @Override
    public void onUserChanged(boolean isLogin) {
        // Redraws every row after the user changes.
        taskAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_task);
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY"); //获取群id
        initViews();

        // The first page uses LOAD_INIT, which hides the list behind the loading view until
        // results arrive.
        loadTask = new JobListLoadTask(1, LOAD_INIT);
        loadTask.executeOnExecutor(BaseRequest.executor);
    }

    public void initViews() {
        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("已完成");
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() { // 左边返回按钮
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.INVISIBLE); // 右边按钮不要显示了

        taskList = (PullToRefreshListView) findViewById(R.id.complete_task_list);
        // 增加footer
        loadMoreFooter = new LoadMoreFooter(this, taskList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadTask == null) {
                    // Pages hold 20 items and integer division is used, so 40 or 45 loaded jobs
                    // both give page 3.
                    int page = jobs.size() / 20 + 1;
                    loadTask = new JobListLoadTask(page, LOAD_MORE);
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        // 列表下拉刷新
        taskList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask == null) {
                    // Refresh always asks for page 1; its result replaces the whole list in
                    // onResult.
                    loadTask = new JobListLoadTask(1, LOAD_REFRESH);
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        taskAdapter = new JobListAdapter();
        taskList.setAdapter(taskAdapter);
    }

    /**
     * 打开任务详情
     * */
    public void setLabel(String taskId) {
        // Collects the ids of all loaded jobs in list order and records the tapped one's position,
        // so the detail screen can page through the whole list starting there. If the id is not
        // found, nothing opens; if an id repeats, the last match is used.
        ArrayList<String> labelJobList = new ArrayList<String>();
        int labelIndex = -1;
        for (int i = 0; i < jobs.size(); ++i) {
            labelJobList.add(jobs.get(i).getId());
            if (jobs.get(i).getId().equals(taskId)) {
                labelIndex = i;
            }
        }
        if (labelIndex != -1) {
            ActivityNavigator.startJobDetail(this, currentUser.getNickname(),
                    labelIndex, labelJobList);
        }
    }

    /**
     * 显示长按菜单
     */
    private void showTaskMenu(final JobListContent.JobItemContent job) {
        ArrayList<String> optionsList = new ArrayList<String>();
        // Non-null only when the current user is among the job's owners. Only an owner or the
        // job's creator gets a menu at all.
        final GroupInfoContent.GroupUser owner = job.findOwner(currentUser.getId());
        // 责任人或任务创建者才能对任务进行操作。
        if (owner != null || currentUser.getId().equals(job.getUser_id())) {
            // Status options are offered only to an owner. A job already at "5-complete" offers
            // marking it not complete; any other status offers completing it or removing oneself.
            if (owner != null) {
                if (owner.getStatu().equals("5-complete")) {
                    optionsList.add("标记为未完成");
                } else {
                    optionsList.addAll(Arrays.asList(new String[] { "已完成", "把自己从责任人中移除" }));
                }
            }
            // Delete is offered to an owner whose user_role is not 0, or to the job's creator.
            if ((owner != null && owner.getUser_role() != 0) || (currentUser.getId().equals(job.getUser_id())))
                optionsList.add("删除此任务");
            // Cancel matches none of the branches below, so picking it only closes the dialog.
            optionsList.add("取消"); // 永远保留
            // The listener indexes this array with which, so the array must keep the same order as
            // the items shown.
            final CharSequence[] options = optionsList
                    .toArray(new CharSequence[optionsList.size()]);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The choice is matched by label text, so the labels added above and the
                    // strings compared below must stay identical.
                    CharSequence option = options[which];
                    if (option.equals("标记为未完成")) {
                        // Sends status "6-not_complete" for this owner. On success the job is
                        // removed from the local list and redrawn; on failure the list is left
                        // unchanged. The other actions below follow the same pattern.
                        AsyncSubmitTask task = new AsyncSubmitTask(CompleteTaskActivity.this, "6-not_complete", owner, "", job.getId(), "", new AsyncSubmitTask.SubmitCallback() {

                            @Override
                            public void onResult(GroupInfoContent.GroupUser result,
                                                 boolean isSuccess) {
                                if (isSuccess) {
                                    jobs.remove(job);
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onStart() {
                            }
                        });
                        task.executeOnExecutor(BaseRequest.executor);
                    }
                    else if (option.equals("删除此任务")) { // 删除
                        // Deletion passes the job's cycle flag along with its id.
                        AsyncCancelableTask task = new AsyncCancelableTask(CompleteTaskActivity.this, job.getId(), job.getIs_cycle(), new AsyncCancelableTask.ResultListener() {
                            @Override
                            public void onResult(String result, boolean isSuccess) {
                                if (isSuccess) {
                                    jobs.remove(job);
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        task.executeOnExecutor(BaseRequest.executor);
                    } else if (option.equals("已完成")) {
                        // Sends status "5-complete" for this owner, the same call as above with
                        // the other status.
                        AsyncSubmitTask task = new AsyncSubmitTask(CompleteTaskActivity.this, "5-complete", owner, "", job.getId(), "", new AsyncSubmitTask.SubmitCallback() {

                            @Override
                            public void onResult(GroupInfoContent.GroupUser result,
                                                 boolean isSuccess) {
                                if (isSuccess) {
                                    jobs.remove(job);
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onStart() {
                            }
                        });
                        task.executeOnExecutor(BaseRequest.executor);
                    } else if (option.equals("把自己从责任人中移除")) {
                        // Removes the current user from the job's owners; on success the job
                        // leaves this list.
                        AsyncConfirmTask asyncTask = new AsyncConfirmTask(CompleteTaskActivity.this, owner, job.getId(), job.getIs_cycle(), new AsyncConfirmTask.ResultCallback() {

                            @Override
                            public void onResult(GroupInfoContent.GroupUser result,
                                                 boolean isSuccess) {
                                if (isSuccess) {
                                    jobs.remove(job);
                                    taskAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        asyncTask.executeOnExecutor(BaseRequest.executor);
                    }
                }
            };
            // The dialog has an empty title and shows the options as a plain item list.
            Dialog dialog = DialogUtils2.createTitledDialog(CompleteTaskActivity.this, "")
                    .setItems(options, listener).create();
            dialog.show();
        }
    }

    /**
     * 异步载入Job的Task
     */
    public class JobListLoadTask extends AsyncTask<Void, Void, Void> {
        private JobListContent response = null;
        private int page = 1;

        private int loadMode = LOAD_INIT;

        JobListLoadTask(int page, int loadMode) {
            this.page = page;
            this.loadMode = loadMode;
        }

        protected Void doInBackground(Void... params) {
            // 如果在群组中
            if (groupId != null && !groupId.equals("")) {
                // Group and one-to-one chats both use getGroupTasks. restoreConnection() strips
                // the p2p_ prefix from the id, and isGroupChat() says which kind of chat it is.
                // The page size of 20 must match the page math in the footer listener.
                response = ServerApi.getGroupTasks(
                        currentUser.getId(),
                        currentUser.getToken(),
                        restoreConnection(),
                        page,
                        20,
                        isGroupChat(),
                        false, false, false);
            } else { // 如果在主界面
                // Home tasks come from getHomeTasks, which takes the page size before the page
                // number.
                response = ServerApi.getHomeTasks(currentUser.getId(),
                        currentUser.getToken(), 20, page, true, false, false);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Only the initial load hides the list. Load-more shows the footer spinner, and
            // refresh relies on the list's own pull indicator.
            if (loadMode == LOAD_INIT) {
                loadingView.setVisibility(View.VISIBLE);
                taskList.setVisibility(View.INVISIBLE);
            } else if (loadMode == LOAD_MORE) {
                loadMoreFooter.showLoading();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected void onResult(Void result) {
            // The loading view is removed whether the request succeeds or not.
            if (loadMode == LOAD_INIT) {
                loadingView.setVisibility(View.INVISIBLE);
                taskList.setVisibility(View.VISIBLE);
            }
            if (CommonUtils.checkResponseSuccess(response, CompleteTaskActivity.this, false)
                    && response.getData() != null) {
                // Refresh clears before adding so page 1 replaces old rows; the initial load
                // starts from an empty list.
                if (loadMode == LOAD_REFRESH) {
                    jobs.clear();
                }
                // The pull indicator is finished for both init and refresh, but load-more never
                // uses it.
                if (loadMode != LOAD_MORE) {
                    taskList.finishRefresh();
                }
                jobs.addAll(response.getData());
                taskAdapter.notifyDataSetChanged();
                // 是否显示加载更多的按钮
                if (response.getData().size() < 20) {
                    // A page shorter than 20 means there is no more data, so the footer is hidden.
                    // A full page shows the tap-to-load footer, even if the next page turns out
                    // empty.
                    loadMoreFooter.hideFooter();
                } else {
                    loadMoreFooter.showClickToLoad();
                }
            } else {
                // On failure, a refresh stops its pull indicator and load-more re-enables its tap
                // target; the initial load just shows the now-visible list as it is.
                if (loadMode == LOAD_REFRESH) {
                    taskList.cancelRefresh();
                } else if (loadMode == LOAD_MORE) {
                    loadMoreFooter.showClickToLoad();
                }
            }
            super.onPostExecute(result);
            // Cleared last so that a new refresh or load-more can start only after this result is
            // applied.
            loadTask = null;
        }
    }

    /**
     * 显示列表的ListView的Adapter
     */
    public class JobListAdapter extends KeyedBaseAdapter {
        @Override
        public int getCount() {
            return (jobs == null) ? 0 : jobs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the list is empty; otherwise the position must be within jobs.
            return (jobs == null || jobs.isEmpty()) ?
                    null : jobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Chooses the row builder from the view type. The fallback null is not reached,
            // because getItemViewType only returns the three known types.
            int type = getItemViewType(position);
            if (type == VIEW_TYPE_TEXT) {
                return getTextView(position, convertView);
            } else if (type == VIEW_TYPE_VOICE) {
                return getVoiceView(position, convertView);
            } else if (type == VIEW_TYPE_PICTURE) {
                return getPicView(position, convertView);
            } else {
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Non-empty content always gives a text row. Otherwise the first resource decides: an
            // AMR file gives voice, anything else gives picture. No content and no resource falls
            // back to text. For example, content "" with resources [a.amr] gives a voice row.
            JobListContent.JobItemContent item =
                    (JobListContent.JobItemContent)getItem(position);
            if (!item.getContent().equals("")) {
                return VIEW_TYPE_TEXT;
            } else if (item.getResource() != null &&
                    !item.getResource().isEmpty()) {
                if (CommonUtils.isAmrFile(item.getResource().get(0))) {
                    return VIEW_TYPE_VOICE;
                } else {
                    return VIEW_TYPE_PICTURE;
                }
            } else {
                return VIEW_TYPE_TEXT;
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        public View getTextView(int position, View convertView) {
            // A recycled convertView comes from a row of the same view type, so its tag holds a
            // ViewHolder with that type's extra views already found.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.task_text_listarry, null);
                findCommonViews(holder, convertView);
                holder.contentText = (TextView) convertView.findViewById(R.id.task_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JobListContent.JobItemContent job =
                    (JobListContent.JobItemContent)getItem(position);
            put(holder, job);
            bindCommonViews(holder, job);

            holder.contentText.setText(job.getContent());
            return convertView;
        }

        public View getVoiceView(int position, View convertView) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.task_voice_listarray, null);
                findCommonViews(holder, convertView);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.task_voice_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JobListContent.JobItemContent job =
                    (JobListContent.JobItemContent)getItem(position);
            put(holder, job);
            bindCommonViews(holder, job);
            return convertView;
        }

        public View getPicView(int position, View convertView) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.task_pic_listarray, null);
                findCommonViews(holder, convertView);
                holder.picView = (ImageView) convertView.findViewById(R.id.task_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JobListContent.JobItemContent job =
                    (JobListContent.JobItemContent)getItem(position);
            put(holder, job);
            bindCommonViews(holder, job);

            // Picture rows exist only when the resource list is non-empty, so index 0 is present
            // here.
            String resUrl = job.getResource().get(0);
            ImageLoader.getInstance().displayImage(resUrl, holder.picView,
                    DefaultBitmaps.getTransparent(), resourceHolder);
            return convertView;
        }

        private void bindCommonViews(ViewHolder holder, final JobListContent.JobItemContent job) {
            // Completed tasks never show the finish button, so it is hidden on every bind.
            holder.finishButton.setVisibility(View.GONE);
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLabel(job.getId());
                }
            });
            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTaskMenu(job);
                    // Returning true consumes the long press, so the tap listener does not also
                    // open details.
                    return true;
                }
            });

            holder.priorityIcon.setImageResource(
                    CommonUtils.getPriorityIconRes(job.getLevel()));
            holder.timeText.setText(job.getEnd_date_normal());
            if (job.isJobExired()) {
                // Expired tasks show their time in red (0xFFF24F53); all others show it in light
                // grey.
                holder.timeText.setTextColor(0xFFF24F53);
            } else {
                holder.timeText.setTextColor(0xFFCDCDCD);
            }
            holder.memberText.setText(formatOwners(job.getFrom_group_id(), job.getOwners()));
            // 如果时间和责任人全为空
            if (holder.timeText.getText().toString().equals("") &&
                    holder.memberText.getText().toString().equals("") ) {
                // INVISIBLE rather than GONE keeps the info row's space when both time and owners
                // are empty.
                holder.infoLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.infoLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Joins owner nicknames with commas and appends 负责 after the last one, so [A, B] gives
         * "A,B负责". A null or empty list gives "".
         */
        public String formatOwners(String groupId, ArrayList<GroupInfoContent.GroupUser> owners) {
            String ownerString = "";
            if (owners != null && !owners.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < owners.size(); ++i) {
                    sb.append(owners.get(i).getNickname());
                    if (i < owners.size() - 1) {
                        sb.append(",");
                    } else {
                        sb.append("负责");
                    }
                }
                ownerString = sb.toString();
            }
            return ownerString;
        }

        public void findCommonViews(ViewHolder holder,
                                              View contentView) {
            // These ids must exist in all three row layouts, because each builder calls this
            // before finding its own extra view.
            holder.rootLayout = (RelativeLayout) contentView.findViewById(R.id.task_root);
            holder.priorityIcon = (ImageView) contentView.findViewById(R.id.task_priority_icon);
            holder.timeText = (TextView) contentView.findViewById(R.id.task_time);
            holder.memberText = (TextView) contentView.findViewById(R.id.task_member);
            holder.finishButton = (RelativeLayout) contentView.findViewById(R.id.task_finish_btn);
            holder.infoLayout = (RelativeLayout) contentView.findViewById(R.id.task_info_root);
        }

    }

    /**
     * 通用ViewHolder
     * */
    public class ViewHolder {

        /**
         * Views shared by every row type. Only one of contentText, picView and voiceIcon is set,
         * matching the row's layout.
         */
        RelativeLayout  rootLayout ;

        RelativeLayout  finishButton;

        RelativeLayout  infoLayout;

        ImageView priorityIcon;

        TextView timeText;

        TextView memberText;

        TextView contentText;

        ImageView picView;

        ImageView voiceIcon;
    }

    public boolean isGroupChat() {
        // Called only from the group branch of the load task, where groupId is already known to be
        // non-empty.
        return !groupId.startsWith("p2p_");
    }

    public String restoreConnection() {
        // Removes only the first "p2p_", so "p2p_123" gives "123". replaceFirst treats the
        // argument as a regex, which has no special characters here.
        return groupId.replaceFirst("p2p_", "");
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // For request code 21, each id in the returned list marks the matching loaded job as read.
        // The inner loop breaks at the first match for each id.
        if (reqCode == 21) {
            ArrayList<String> doneList = data.
                    getStringArrayListExtra("INTENT_READ_JOB_DETAIL_LIST_KEY");
            for (int i = 0; i < doneList.size(); ++i) {
                String taskId = doneList.get(i);
                for (int j = 0; j < jobs.size(); ++j) {
                    JobListContent.JobItemContent item = jobs.get(j);
                    if (taskId.equals(item.getId())) {
                        item.setIs_read("1");
                        break;
                    }
                }
            }
        }
    }
}
