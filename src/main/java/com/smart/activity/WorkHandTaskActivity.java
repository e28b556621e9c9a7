/*
 * Shows the tasks being handed over for one job item as a pull-to-refresh list, fetched by
 * TaskLoader from the server's work-handover list using the job item id taken from the launching
 * intent. loadTasks runs once from initViews and again on every pull. When each response arrives,
 * it replaces the shared tasks list and installs a fresh TaskAdapter. TaskAdapter picks one of two
 * row layouts for each task, depending on whether the current user has finished it: a
 * struck-through done row, or a normal row with owners, time range and an importance icon. Tapping
 * a row records its index in clickedPosition and opens the job detail screen with every task id.
 * When that screen returns the expected result, onActivityResult copies the edited fields back
 * into that same task and refreshes the list.
 */
package com.smart.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.WorkHandOverContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class WorkHandTaskActivity extends GroupsBaseActivity {
    
    /**
     * View type ids returned by getItemViewType; ListView needs them to run from 0 to
     * VIEW_TYPE_COUNT - 1, so both ids must stay below the count of 2.
     */
    private static int VIEW_TYPE_DONE = 0;
    private static int VIEW_TYPE_NORMAL = 1;
    private static int VIEW_TYPE_COUNT = 2;
    
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private TextView titleLeftText;
    private TextView titleRightText;
    
    /**
     * Job item whose handover tasks are listed, read from the INTENT_JOB_ITEM_ID extra; it is null
     * if the extra is absent, and it is passed unchanged to the server request.
     */
    private String jobItemId;
    private PullToRefreshListView taskListView;
    /**
     * Current rows, shared by the adapter, the click handlers and onActivityResult; it stays null
     * until a successful response arrives, and until then the adapter reports zero rows.
     */
    private ArrayList<JobItemContent> tasks;
    private TaskLoader taskLoader;
    private TaskAdapter adapter;
    /**
     * Index of the row last tapped, set just before the detail screen opens so that
     * onActivityResult knows which task to update.
     */
    private int clickedPosition;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_hand_task);
        
        Intent intent = getIntent();
        jobItemId = intent.getStringExtra("INTENT_JOB_ITEM_ID");
        
        initViews();
    }
    
    /**
     * Each call builds a new TaskLoader, so a refresh never reuses an earlier request object.
     */
    private void loadTasks() {
        taskLoader = new TaskLoader();
        taskLoader.setListener(new RequestCallback() {
            
            @Override
            public void onStart() {
                
            }
            
            @Override
            public void onComplete(BaseContent responseBase) {
                // The refresh indicator is stopped first, on success and failure alike.
                taskListView.finishRefresh();
                WorkHandOverContent response = (WorkHandOverContent) responseBase;
                // Only a successful response with data replaces tasks; otherwise the previous list
                // stays as it was.
                if(CommonUtils.checkResponseSuccess(response, WorkHandTaskActivity.this, false) && response.getData() != null) {
                    
                    response.getData().getProjects();
                    // A fresh list is built, so a response whose task list is null yields an empty
                    // list instead of keeping old rows.
                    tasks = new ArrayList<JobItemContent>();
                    if(response.getData().getTasks() != null) {
                        tasks.addAll(response.getData().getTasks());
                    }
                }

                // The adapter is recreated and reattached after every response, which makes the
                // list re-read tasks and its count.
                adapter = new TaskAdapter();
                taskListView.setAdapter(adapter);
                
            }
        });
        taskLoader.execute2();
    }
    
    private void initViews() {
        this.titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        this.titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        this.titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        this.titleLeftText.setText("交接任务");

        this.titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        this.titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        this.titleRightText.setText("");
        
        this.taskListView = (PullToRefreshListView)findViewById(R.id.work_hand_task_listview);
        // Reloading is driven by this refresh listener. initViews sends the first request itself.
        taskListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTasks();
            }
        });
        this.taskListView.addEmptyHintView();
        // The first load runs only after the list view and its refresh listener are set up,
        // because onComplete calls finishRefresh and setAdapter on that view.
        loadTasks();
    }
    
    @Override
    public void onUserChanged(boolean reblind) {
        
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the reply with result code 5 to request 21 carries an edited task; other results
        // are left to the superclass.
        if(resultCode == 5 
                && requestCode == 21) {
            // The returned detail's fields are copied onto the task at clickedPosition: the
            // detail's end date goes to end_date_normal, which the row reads for display, while
            // its end minutes go to end_date.
            JobDetailContent content = (JobDetailContent)data.getSerializableExtra("PROJECT_ITEM_CONTENT");
            tasks.get(clickedPosition).setStatu(content.getStatu());
            tasks.get(clickedPosition).setOwners(content.getOwners());
            tasks.get(clickedPosition).setEnd_date_normal(content.getEnd_date());
            tasks.get(clickedPosition).setStart_date(content.getStart_date());
            tasks.get(clickedPosition).setEnd_date(content.getEnd_minutes());
            // Rebinding re-runs getItemViewType, so the row follows the updated item into the done
            // or normal layout.
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Caches a normal row's child views in the row's tag so that recycled rows skip findViewById.
     */
    public class NormalItemHolder {
        RelativeLayout root;
        TextView memberText;
        TextView timeText;
        TextView timeTipText;
        TextView contentText;
        ImageView stateIcon;
        LinearLayout contentRoot;
        LinearLayout timeRoot;
    }
    
    /**
     * Child views of a done row, stored as the row's tag in the same way as NormalItemHolder.
     */
    public class DoneItemHolder {
        RelativeLayout root;
        TextView memberText;
        TextView contentText;
    }

    
    /**
     * Binds tasks to the list; it reads the activity's tasks field directly, so a new list only
     * shows after the adapter is notified or replaced.
     */
    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks == null ? 0 : tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id names a slot, not a task, and changes across
            // reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because getViewTypeCount reports two types, the ListView only hands back a
            // convertView built for the same type, which keeps the holder casts in getDoneView and
            // getNormalView consistent.
            int viewType = getItemViewType(position);
            if(viewType == VIEW_TYPE_DONE) {
                return getDoneView(convertView, position);
            } else if(viewType == VIEW_TYPE_NORMAL) {
                return getNormalView(convertView, position);
            }
            return null;
        }
        
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) {
            // The type depends on the logged-in user from UserSession, so the same task can render
            // differently for different users.
            JobItemContent item = (JobItemContent) getItem(position);
            boolean done = item.isUserFinish(UserSession.getUserId());
            if(done) {
                return VIEW_TYPE_DONE;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }
        
        /**
         * Builds or reuses a done row: bindItemHeader supplies the owners and the click handling,
         * and the task text is greyed and struck through.
         */
        public View getDoneView(View convertView, int position) {
            DoneItemHolder holder;
            if(convertView == null) {
                holder = new DoneItemHolder();
                LayoutInflater vi = topActivity.getLayoutInflater();
                convertView = vi.inflate(R.layout.home_task_my_complete_listarray, null);

                holder.root = (RelativeLayout) convertView.findViewById(R.id.task_root);
                holder.memberText = (TextView) convertView.findViewById(R.id.task_member);
                holder.contentText = (TextView) convertView.findViewById(R.id.task_content);

                // Set once at inflation; recycled done rows keep the white background.
                convertView.setBackgroundColor(Color.WHITE);
                convertView.setTag(holder);
            } else {
                holder = (DoneItemHolder) convertView.getTag();
            }
            
            JobItemContent item = (JobItemContent) getItem(position);
            bindItemHeader(holder, item, position);
            int paintFlags = holder.contentText.getPaintFlags();
            // The strike-through flag is OR-ed into the existing paint flags so that other flags
            // on the text stay set.
            holder.contentText.getPaint().setFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.contentText.setTextColor(0xFFAAAAAA);
            holder.contentText.setText(CommonUtils.buildJobTextWithIcons(item, topActivity));
            
            return convertView;
        }
        
        /**
         * Builds or reuses a normal row; every branch below sets visibility, text and margins
         * explicitly, because a recycled row still holds the previous task's state.
         */
        public View getNormalView(View convertView, int position) {
            NormalItemHolder holder;
            if(convertView == null) {

                holder = new NormalItemHolder();
                LayoutInflater vi = topActivity.getLayoutInflater();
                convertView = vi.inflate(R.layout.listarray_group_task_list, null);

                holder.root = (RelativeLayout) convertView.findViewById(R.id.task_root);
                holder.memberText = (TextView) convertView.findViewById(R.id.task_member);
                holder.timeText = (TextView) convertView.findViewById(R.id.task_time);
                holder.contentText = (TextView) convertView.findViewById(R.id.task_content);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.task_state_icon);
                holder.timeTipText = (TextView) convertView.findViewById(R.id.task_time_tip);
                holder.contentRoot = (LinearLayout)convertView.findViewById(R.id.task_content_root);
                holder.timeRoot = (LinearLayout)convertView.findViewById(R.id.task_time_root);
                convertView.setTag(holder);
            } else {
                holder = (NormalItemHolder) convertView.getTag();
            }
            
            final JobItemContent item = (JobItemContent) getItem(position);
            // The position is copied into a final local so the click listener keeps the row's own
            // index.
            final int clicked = position;
            
            holder.memberText.setText(CommonUtils.formatResponsibleUsers(item.getFrom_group_id(), 
                    item.getOwners()));
            // Rows with no owners hide the member line entirely instead of showing an empty
            // string.
            if(item.getOwners()==null || item.getOwners().isEmpty()) {
                holder.memberText.setVisibility(View.GONE);
            } else {
                holder.memberText.setText(CommonUtils.formatResponsibleUsers(item.getFrom_group_id(), 
                    item.getOwners()));
                holder.memberText.setVisibility(View.VISIBLE);
            }
            
            holder.contentText.setText(CommonUtils.buildJobTextWithIcons(item, topActivity));
            holder.root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // clickedPosition must be set before the detail screen opens, since
                    // onActivityResult applies the returned edits at that index.
                    clickedPosition = clicked;
                    openTaskDetail(item.getId());
                }
            });           
            boolean isExipred = item.isJobExired();
            boolean isToday = isDueToday(item);
            // Both dates are compared with equals below, so they must be non-null; an empty string
            // means the date is not set.
            String start = item.getStart_date();
            String end = item.getEnd_date_normal();
            
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)holder.contentRoot.getLayoutParams();
            
            // With no dates, the time column is hidden and the content gets a 10dp left margin in
            // its place; otherwise the margin is cleared and the time column shows.
            if(start.equals("") && end.equals("")) {
                holder.timeRoot.setVisibility(View.GONE);
                contentParams.leftMargin = CommonUtils.dpToPx(10.0F);
            } else {
                contentParams.leftMargin = 0;
                holder.timeRoot.setVisibility(View.VISIBLE);
                holder.timeTipText.setVisibility(View.VISIBLE);
                // An expired task shows only the red expired label and hides the tip line,
                // whatever its dates.
                if(isExipred) {
                    holder.timeText.setText("过期");
                    holder.timeTipText.setVisibility(View.GONE);
                    holder.timeText.setTextColor(0xFFEA6363);
                } else {
                    holder.timeText.setTextColor(0xFF555555);
                    holder.timeTipText.setVisibility(View.VISIBLE);
                    if(!start.equals("")) {
                        // For a task due today that started on another day, the start is shown as
                        // month and day; otherwise only the start's time is shown. A task started
                        // yesterday and due today shows its start date, while one starting and
                        // ending today shows its start time.
                        if(isToday && !item.isJobStartToday()) {
                            holder.timeText.setText(CommonUtils.toMonthDay(start));
                        } else {
                            holder.timeText.setText(CommonUtils.toTimeOnly(start));
                        }
                        // The tip line holds the end: the start label when there is no end, the
                        // end time when start and end fall on the same day, and otherwise the
                        // end's month and day.
                        if(end.equals("")) {
                            holder.timeTipText.setText("开始");
                        } else if(item.isStartEndSameday()) {
                            holder.timeTipText.setText(CommonUtils.toTimeOnly(end));
                        } else {
                            holder.timeTipText.setText(CommonUtils.toMonthDay(end));
                        }
                    } else if(!end.equals("")) {
                        holder.timeTipText.setText("到期");
                        holder.timeText.setText(CommonUtils.toTimeOnly(end));
                    }

                }
            }
            holder.contentRoot.setLayoutParams(contentParams);
            
            LinearLayout.LayoutParams stateIconParams = (LinearLayout.LayoutParams)holder.stateIcon.getLayoutParams();
            // Importance comes from the level string: very important shows a 50dp wide icon,
            // important a 30dp one, and any other level hides it; getLevel must be non-null here.
            if(item.getLevel().equals("3-very_important")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.veryimportant);
                stateIconParams.width = CommonUtils.dpToPx(50.0F);
                holder.stateIcon.setLayoutParams(stateIconParams);
            } else if(item.getLevel().equals("2-important")) {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.drawable.important);
                stateIconParams.width = CommonUtils.dpToPx(30.0F);
                holder.stateIcon.setLayoutParams(stateIconParams);
            } else {
                holder.stateIcon.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * Sets the done row's click handler and owner line; clickedPosition is recorded for the
         * same reason as in normal rows.
         */
        private void bindItemHeader(DoneItemHolder holder, final JobItemContent item, final int position) {
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    openTaskDetail(item.getId());
                }
            });
            holder.memberText.setText(buildOwnerNames(item.getFrom_group_id(),
                    item.getOwners()));
        }
        
        /**
         * True when the text from CommonUtils.formatJobDueDate begins with the today marker
         * string.
         */
        public boolean isDueToday(JobItemContent item) {
            String date = CommonUtils.formatJobDueDate(item);
            return date.startsWith("今天");
        }
        
        /**
         * Build the list of owner names for display, marking users that are no longer known.
         * @param groupId not used.
         * @param owners the list of all owners.
         */
        public String buildOwnerNames(String groupId,
                                      ArrayList<GroupUser> owners) {
            // No owners gives an empty string, which the done row shows as a blank owner line.
            if(owners == null || owners.isEmpty()) {
                return "";
            }
            StringBuilder ownerTextBuilder = new StringBuilder();
            for(int i = 0; i < owners.size(); ++i) {
                
                // An owner whose user id ChatDataManager cannot find gets the suffix marking them
                // as having left, appended after the nickname.
                if(ChatDataManager.getInstance().getGroupUser(owners.get(i).getUser_id()) != null) {
                    ownerTextBuilder.append(owners.get(i).getNickname());
                } else {
                    ownerTextBuilder.append(owners.get(i).getNickname()+ "(已离职)");
                }

                // At most three names are listed: with more than three owners, the third name is
                // followed by the total count phrase and the loop stops. Five owners A to E give
                // A,B,C then the count phrase with 5; two owners give A,B then the responsibility
                // suffix.
                if(i==2 && owners.size() >3) {
                    ownerTextBuilder.append("等"+owners.size()+"人负责");
                    break;
                } else if (i < owners.size() - 1) {
                    ownerTextBuilder.append(",");
                } else {
                    ownerTextBuilder.append("负责");
                }
            }
            return ownerTextBuilder.toString();
        }
        
        /**
         * Opens job detail by position within a list of all task ids, so the detail screen
         * receives every id. If the id appears more than once the last match wins, and an id not
         * in tasks opens nothing.
         */
        public void openTaskDetail(String task) {
            ArrayList<String> keys = new ArrayList<String>();
            int position = -1;
            for(int i = 0; i < tasks.size(); i ++) {
                keys.add(tasks.get(i).getId());
                if(tasks.get(i).getId().equals(task)) {
                    position = i;
                }
            }
            if(position!=-1) {
                ActivityNavigator.startJobDetail(topActivity, "", position, keys);
            }
        }
    }
    
/**
 * Request for this screen's handover data; buildContent passes jobItemId with the task kind, so
 * jobItemId must be set before loadTasks runs, which onCreate does before initViews.
 */
private class TaskLoader extends BaseRequest {
        
        @Override
        protected BaseContent buildContent() {
            return ServerApi.getWorkHandOverList(jobItemId, "task");
        }
    }

}
