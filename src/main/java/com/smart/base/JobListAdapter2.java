/*
 * Shows one user's tasks as a sectioned, swipeable list whose contents depend on a fixed mode.
 * Each call to notifyDataSetChanged copies the task list for that mode out of ChatDataManager into
 * jobs, regroups it into titled day sections, reports the new count and redraws. The row view
 * shows time hints, an importance icon, owners and a finish button. Swipe callbacks from the list
 * turn the drag distance into progress updates, completion, start or postpone actions. Swipe
 * completion that waits for the dismiss animation is stored in swipeStates and carried out in
 * onDismiss.
 */
package com.smart.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.smart.activity.TaskActivity;
import com.smart.base.adapter.FeedAdapter;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.custom.TaskDelayDialog;
import com.smart.request.BaseRequest;
import com.smart.request.LocationTask;
import com.smart.request.ProgressCommentRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Positions given to getItem index the flattened sections and items of SectionedListAdapter. Swipe
 * callbacks get ListView positions that still count the list's header views, so each one first
 * subtracts getHeaderViewsCount.
 */
public class JobListAdapter2 extends SectionedListAdapter implements com.fortysevendeg.swipelistview.SwipeListViewListener {

    /**
     * The modes are consecutive ints from 1 to 5. The mode picks the data source in loadJobs, the
     * grouping in groupJobs and which time, finish and owner widgets getTaskView shows.
     */
    public static final int MODE_TODAY = 1;
    public static final int MODE_TOMORROW = MODE_TODAY + 1;
    public static final int MODE_OTHER = MODE_TOMORROW + 1;
    public static final int MODE_OVERDUE = MODE_OTHER + 1;
    public static final int MODE_DONE = MODE_OVERDUE + 1;
    /**
     * resolveItemViewType returns the TYPE_ constants, while getChildView compares getItemViewType
     * with the VIEW_TYPE_ constants. Both pairs share the values 1 and 2, and the two code paths
     * agree only while they do.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER  = 2;
    private static final int VIEW_TYPE_ITEM= 1;
    private static final int VIEW_TYPE_HEADER = 2;

    private TaskActivity activity;
    /**
     * Read once in the constructor; every owner lookup, progress request and job-detail launch
     * uses this profile.
     */
    private UserProfile userProfile;

    //数据源
    private ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<>();

    //key是位置，值是松手后要执行的操作（1完成 2删除）
    private HashMap<Integer, Integer> swipeStates = new HashMap<>();

    /**
     * Set only in the constructor, so every row this adapter draws uses the same mode. Margins
     * changed per mode in getTaskView therefore never need undoing.
     */
    private int mode;
    /**
     * Used only for getHeaderViewsCount, to turn ListView positions into adapter positions.
     */
    private BottomAlignPullToRefreshUISwipeTableView listView;

    /**
     * No data is loaded here; jobs stays empty until the first notifyDataSetChanged.
     */
    public JobListAdapter2(TaskActivity c, int mode, BottomAlignPullToRefreshUISwipeTableView tableView, TaskActivity.OnJobItemClickListener jobDoneCallback) {
        this.activity = c;
        this.mode = mode;
        this.listView = tableView;
        this.userProfile = UserSession.getCurrentUser();
        this.jobDoneCallback = jobDoneCallback;
    }

    //根据模式加载不同的任务列表
    private void loadJobs() {
    	// MODE_OTHER matches no branch, so list stays null and jobs keeps its previous contents.
    	ArrayList<JobListContent.JobItemContent> list = null;
        if (mode == MODE_TODAY) {
            list = ChatDataManager.getInstance().getOpenJobs();
        } else if (mode == MODE_TOMORROW) {
            list = ChatDataManager.getInstance().getDoneJobs();
        } else if (mode == MODE_OVERDUE) {
            list = ChatDataManager.getInstance().getProcessingJobs();
        } else if (mode == MODE_DONE) {
            list = ChatDataManager.getInstance().getCompletedJobs();
        }
        // The existing jobs list is refilled in place, so the same object stays in use for
        // updateJob, updateJobId and deleteJob.
        if (list != null) {
            jobs.clear();
            jobs.addAll(list);
        }
    }

    //将上面加载好的数据按日期分组
    private void groupJobs() {
        // Runs on every notifyDataSetChanged, so the old sections must be dropped before they are
        // rebuilt.
        clearSections();
        if (mode == MODE_TODAY) {
            // One untitled section holds all jobs in source order; getHeaderView shows a
            // transparent header without a title for this mode.
            addSection("", jobs, null);
        } else {
            ArrayList<Object> todayList = new ArrayList<>();
            // Last day offset that got a section. Integer.MIN_VALUE makes sure the first dated job
            // that is not due today always opens a new section.
            int day = Integer.MIN_VALUE;

            ArrayList<Object> laterList = new ArrayList<>();
            // Section list for the current run of jobs with the same day offset. A new section
            // opens only when diffDay changes, so the source order decides the grouping. Offsets
            // 2,2,5 give two sections, but 2,5,2 give three, with "+2" appearing twice.
            ArrayList<Object> otherList = null;
            
            for (JobListContent.JobItemContent thiz : jobs) {
    		    // In MODE_OVERDUE the expired check comes before the sort-time check, so an
    		    // expired job with no sort time still lands under today rather than "无截止日期".
    		    if (mode == MODE_OVERDUE && thiz.isJobExired()) {
    				todayList.add(thiz);
    				// Resetting day to 0 means the next job opens a new section even if its offset
    				// equals that of the job before the expired one.
    				day = 0;
    				continue;
    			}

    			String time = thiz.getSortTime(false);
    			// Jobs with a null or empty sort time are held back and added as the last section,
    			// after every dated section.
    			if (time == null || time.equals("")) {
    				laterList.add(thiz);
    				continue;
    			}

    			//已过期的任务放到今天下面
            	if (thiz.isJobExired()) {
    				todayList.add(thiz);
    				day = 0;
    				continue;
    			}

            	// 计算离今天还有多少天
                int diffDay = CommonUtils.daysFromToday(time);
                if (diffDay == 0) {//直接加到今天的后面
    				todayList.add(thiz);
    				day = diffDay;
                } else {
    				if (diffDay != day) {
                        otherList = new ArrayList<>();
                        otherList.add(thiz);
    					// The section is registered the first time its day appears; later jobs
    					// with the same offset are appended to otherList.
    					addSection(getDayTitle(diffDay), otherList, null);
    					day = diffDay;
    				} else {
    					otherList.add(thiz);
    				}
                }
            }

    		if (!todayList.isEmpty()) {
    			// Built last, but placed above the dated sections that addSection already added.
    			addSectionAtTop(getDayTitle(0), todayList, null, true);
    		}
            if (!laterList.isEmpty()) {
                addSection("无截止日期", laterList, null);
            }
        }
    }

    /**
     * Null arguments leave that field unchanged, and only the first job with a matching id is
     * edited. notifyDataSetChanged then reruns loadJobs, which refills jobs from ChatDataManager.
     */
    public void updateJob(String jobId, String beginTime, String endTime,ArrayList<String> remindTime) {
        if (jobs == null) return;
        for (JobListContent.JobItemContent thiz : jobs) {
            if (thiz.getId().equals(jobId)) {
                if (beginTime != null) {
                    thiz.setStart_date(beginTime);
                }
                if (endTime != null) {
                    thiz.setEnd_date_normal(endTime);
                }
                if (remindTime != null) {
                    thiz.setNotice_set(remindTime);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Calls super.notifyDataSetChanged, which skips this class's override. So jobs is not
     * reloaded, sections are not regrouped and the count listener is not told.
     */
    public void updateJobId(String oldId, String newId) {
        if (jobs == null) return;
        for (JobListContent.JobItemContent thiz : jobs) {
            if (thiz.getId().equals(oldId)) {
                thiz.setId(newId);
                super.notifyDataSetChanged();
                break;
            }
        }
    }
   //生成日期分组标题
    public String getDayTitle(int diffDay) {
        // Offsets 0 and 1 get a "今天 " or "明天 " prefix. Any other offset, including negative ones,
        // shows only the date with its weekday.
        if (diffDay == 0) {
            return "今天 " + CommonUtils.formatDateWithWeekday(0);
        } else if (diffDay == 1) {
            return "明天 " + CommonUtils.formatDateWithWeekday(1);
        } else {
            return CommonUtils.formatDateWithWeekday(diffDay);
        }
    }

    //判断任务是否未完成
    public boolean isOwnerNotComplete(JobListContent.JobItemContent jobItemContent) {
    	// Returns false both when the current user is not an owner and when their status is
    	// "5-complete"; any other status counts as not complete.
    	GroupUser owner = jobItemContent.findOwner(userProfile.getId());// 找出当前用户的owner
    	if (owner != null && !owner.getStatu().equals("5-complete")) {
    		return true;
    	}
    	return false;
    }

    //将当前用户标记为已完成
    public void markOwnerComplete(JobListContent.JobItemContent thiz) {
    	// Does nothing if the current user is not an owner. The list is not refreshed here.
    	GroupUser owner = thiz.findOwner(userProfile.getId());
    	if (owner != null) {
    		owner.setStatu("5-complete");
    	}
    }

    @Override
    public int resolveItemViewType(Object item) {
        // Anything that is not a task, such as a Section, is treated as a header.
        return item instanceof JobListContent.JobItemContent ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public View getHeaderView(int position, View view) {
        // The passed view is never reused; a new header is inflated on every call.
        if (mode == MODE_TODAY) {
            view = activity.getLayoutInflater().inflate(R.layout.home_task_transparent_header, null);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);

            // At a header position, getItem returns the Section itself, which supplies the title.
            SectionedListAdapter.Section section = (SectionedListAdapter.Section) getItem(position);
            TextView text = (TextView) view.findViewById(R.id.task_section_text);
            text.setText(section.getTitle());
        }
        return view;
    }

    @Override
    public View getChildView(int position, View header) {
        // Only task rows are built here; for any other view type null is returned.
        int i = getItemViewType(position);
        switch (i) {
            case VIEW_TYPE_ITEM:
                return getTaskView(position, header);
        }
        return null;
    }

    /**
     * Holds the row's view references and is stored as the row's tag. The back* fields belong to
     * the panel shown on a left swipe and the backLeft* fields to the one shown on a right swipe;
     * onMove updates both.
     */
    public class TaskViewHolder {
        RelativeLayout root;
        TextView content;
        TextView time;
        TextView timeTip;
        TextView owner;
        RelativeLayout finishButton;
        ImageView finishIcon;
        TextView extraText;
        ImageView extraIcon;
        ImageView stateIcon;//重要紧急
        LinearLayout bottomDivider;
        LinearLayout timeRoot;
        LinearLayout taskRoot;

        RelativeLayout backRoot;
        LinearLayout backButton;
        ImageView backImage;
        TextView backText;

        RelativeLayout backLeftRoot;
        LinearLayout backLeftButton;
        ImageView backLeftImage;
        TextView backLeftText;
    }

    //根据标志生成个人任务view
    public View getTaskView(int position, View header) {
        final TaskViewHolder holder;
        if (header == null) {
            holder = new TaskViewHolder();
            header = activity.getLayoutInflater().inflate(R.layout.home_task_my_task_listarray, null);
            holder.root = (RelativeLayout) header.findViewById(R.id.home_task_my_task_root);
            holder.content = (TextView) header.findViewById(R.id.task_content);
            holder.time = (TextView) header.findViewById(R.id.task_time);
            holder.finishButton = (RelativeLayout) header.findViewById(R.id.task_finish_btn);
            holder.finishIcon = (ImageView) header.findViewById(R.id.task_finish_icon);
            holder.stateIcon = (ImageView) header.findViewById(R.id.task_state_icon);
            holder.bottomDivider = (LinearLayout) header.findViewById(R.id.task_bottom_divider);
            holder.owner = (TextView) header.findViewById(R.id.task_owner);
            holder.timeTip = (TextView) header.findViewById(R.id.task_time_tip);
            holder.timeRoot = (LinearLayout) header.findViewById(R.id.task_time_root);
            holder.taskRoot = (LinearLayout) header.findViewById(R.id.task_root);

            holder.backRoot = (RelativeLayout) header.findViewById(R.id.back);
            holder.backButton = (LinearLayout) header.findViewById(R.id.back_btn);
            holder.backImage = (ImageView) header.findViewById(R.id.back_image);
            holder.backText = (TextView) header.findViewById(R.id.back_text);

            holder.backLeftRoot = (RelativeLayout) header.findViewById(R.id.back_left);
            holder.backLeftButton = (LinearLayout) header.findViewById(R.id.back_left_btn);
            holder.backLeftImage = (ImageView) header.findViewById(R.id.back_left_image);
            holder.backLeftText = (TextView) header.findViewById(R.id.back_left_text);
            header.setTag(holder);
        } else {
            holder = (TaskViewHolder) header.getTag();
        }
        // Height is forced back to WRAP_CONTENT on each bind, so a recycled row does not keep a
        // height it was left with.
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            header.setLayoutParams(layoutParams);
        }
        final JobListContent.JobItemContent thiz = (JobListContent.JobItemContent) getItem(position);
        // Records this holder against the job; onMove later finds the holder again with
        // findKeyByValue(job).
        put(holder, thiz);
        SpannableString content = CommonUtils.buildJobTextWithIcons(thiz, activity);
        holder.content.setText(content);

        // Reset on every bind because the expired branches turn the text pink, and a recycled row
        // would otherwise keep that color.
        holder.time.setTextColor(0xff555555);//灰色
        // The reminder string is parsed as an int index for getRemindTime, with 0 when it doesn't
        // parse. These checks call equals on the strings, so the getters must return "" rather
        // than null.
        String todayRemind = thiz.getTodayVaildRemindTime();//返回空String说明今天没有提醒
        String start_date = thiz.getStart_date();
        String normal = thiz.getEnd_date_normal();
        boolean exired = thiz.isJobExired();  //过期？

        // Priority in today mode: expired, then reminder with a start date, then start date alone
        // or with an end date, then reminder alone, then end date. A job starting today with its
        // end on a later day shows the start as a time in time and the end as a month-day in
        // timeTip.
        if (mode == MODE_TODAY) {
            if (exired) {//过期
                holder.time.setText("过期");
                holder.time.setTextColor(0xffea6363);//粉色
                holder.timeTip.setVisibility(View.GONE);
            } else {
                holder.timeTip.setVisibility(View.VISIBLE);

                if (!todayRemind.equals("") && !start_date.equals("")) {//今天有提醒且有开始时间
                    holder.timeTip.setText("提醒");
                    int rt = CommonUtils.parseIntOrDefault(todayRemind, 0);
                    String remindTime = thiz.getRemindTime(rt);
                    holder.time.setText(CommonUtils.toTimeOnly(remindTime));
                } else if (!start_date.equals("")) {
                    if (normal.equals("")) {//没有结束时间
                        holder.timeTip.setText("开始");
                        if (thiz.isJobStartToday()) {//今天开始只显示时间
                            holder.time.setText(CommonUtils.toTimeOnly(start_date));
                        } else {
                            holder.time.setText(CommonUtils.toMonthDay(start_date));
                        }
                    } else {//有结束时间
                    	if (thiz.isJobEndToday()) {//结束时间是今天
                            holder.timeTip.setText(CommonUtils.toTimeOnly(normal));
                        } else {//结束时间不是今天
                            holder.timeTip.setText(CommonUtils.toMonthDay(normal));
                        }
                        if (thiz.isJobStartToday()) {
                            holder.time.setText(CommonUtils.toTimeOnly(start_date));
                        } else {
                            holder.time.setText(CommonUtils.toMonthDay(start_date));
                        }
                    }
                } else if (!todayRemind.equals("")) {//今天有提醒
                    holder.timeTip.setText("提醒");
                    int rt = CommonUtils.parseIntOrDefault(todayRemind, 0);
                    String remindTime = thiz.getRemindTime(rt);
                    holder.time.setText(CommonUtils.toTimeOnly(remindTime));
                } else {//只有结束时间
                    holder.timeTip.setText("到期");
                    holder.time.setText(CommonUtils.toTimeOnly(normal));
                }
            }
        } else {//开始和结束时间都为空时隐藏时间区域
            // In the other modes the text column gets a 10dp left margin when the whole time
            // column is hidden, and 0 otherwise.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.taskRoot.getLayoutParams();
            if (start_date.equals("") && normal.equals("")) {
                holder.timeRoot.setVisibility(View.GONE);
                params.leftMargin = CommonUtils.dpToPx(10.0F);
            } else {
                params.leftMargin = 0;
                holder.timeRoot.setVisibility(View.VISIBLE);
                if (exired) {
                    holder.time.setText("过期");
                    holder.time.setTextColor(0xffea6363);//粉色
                    holder.timeTip.setVisibility(View.GONE);
                } else if (!start_date.equals("") && !normal.equals("")) {
                    holder.time.setText(CommonUtils.toTimeOnly(start_date));
                    holder.timeTip.setVisibility(View.VISIBLE);
                    //开始时间和结束时间为同一天,则结束只显示时间
                    if (thiz.isStartEndSameday()) {
                        holder.timeTip.setText(CommonUtils.toTimeOnly(normal));
                    } else {//开始时间和结束时间不是同一天,则结束只显示日期
                        holder.timeTip.setText(CommonUtils.toMonthDay(normal));
                    }
                } else if (!start_date.equals("") && normal.equals("")) {
                    holder.timeTip.setText("开始");
                    holder.timeTip.setVisibility(View.VISIBLE);
                    holder.time.setText(CommonUtils.toTimeOnly(start_date));
                } else if (!normal.equals("")) {//不会有else的情况
                    holder.timeTip.setText("到期");
                    holder.timeTip.setVisibility(View.VISIBLE);
                    holder.time.setText(CommonUtils.toTimeOnly(normal));
                }
            }

            holder.taskRoot.setLayoutParams(params);
        }

        // Very important tasks get a 50dp-wide icon and important ones a 30dp-wide icon; any other
        // level hides the icon.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
        if (thiz.getLevel().equals("3-very_important")) {
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.veryimportant);
            params.width = CommonUtils.dpToPx(50.0F);
            holder.stateIcon.setLayoutParams(params);
        } else if (thiz.getLevel().equals("2-important")) {
        	holder.stateIcon.setVisibility(View.VISIBLE);
            holder.stateIcon.setImageResource(R.drawable.important);
            params.width = CommonUtils.dpToPx(30.0F);
            holder.stateIcon.setLayoutParams(params);
        } else {
        	holder.stateIcon.setVisibility(View.GONE);
        }

        // Only today and tomorrow modes can finish a task from the row. The other modes hide the
        // button and give the text a 10dp right margin in its place.
        if (mode == MODE_TODAY || mode == MODE_TOMORROW) {
            holder.finishButton.setVisibility(View.VISIBLE);
        } else {
            holder.finishButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.taskRoot.getLayoutParams();
            params2.rightMargin = (CommonUtils.dpToPx(10.0F));
            holder.taskRoot.setLayoutParams(params2);
        }
        
        // Owner names are filled in only in overdue and done modes; the other modes leave the
        // owner view untouched.
        if (mode == MODE_OVERDUE || mode == MODE_DONE) {
            if (thiz.getOwners() == null || thiz.getOwners().isEmpty()) {
            	holder.owner.setVisibility(View.GONE);
			} else {
				holder.owner.setText(joinOwnerNames(thiz.getFrom_group_id(), thiz.getOwners()));
				holder.owner.setVisibility(View.VISIBLE);
			}
        }

        final TaskViewHolder finalHolder = holder;
        // The check mark and strike-through are drawn at once. handleComplete runs 200 ms later,
        // so the change is visible before completeJob's notifyDataSetChanged rebuilds the list.
        holder.finishButton.setOnClickListener(new View.OnClickListener() {//手动完成
            @Override
            public void onClick(View view) {
                finalHolder.finishIcon.setImageResource(R.drawable.ic_select);

                int flags = finalHolder.content.getPaintFlags();
                finalHolder.content.getPaint().setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
                finalHolder.content.setTextColor(0xff777777);

                finalHolder.content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleComplete(thiz);
                    }
                }, 200L);
            }
        });

        // While a submit for this id is still running, the row stays checked and the button is
        // disabled against a second submit. Otherwise the strike-through flag is cleared, because
        // a recycled TextView keeps its paint flags.
        if (AsyncSubmitTask.isSubmitting(thiz.getId())) {
            holder.finishIcon.setImageResource(R.drawable.ic_select);

            int flags = holder.content.getPaintFlags();
            holder.content.getPaint().setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.content.setTextColor(0xff777777);

            holder.finishButton.setEnabled(false);
        } else {
            holder.finishIcon.setImageResource(R.drawable.btn_finish_n);

            int flags = holder.content.getPaintFlags();
            holder.content.getPaint().setFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.content.setTextColor(0xff333333);

            holder.finishButton.setEnabled(true);
        }

        // Tapping the row opens the detail pager over every task in the list, starting at this
        // one.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTaskPager(thiz.getId());
            }
        });

        return header;
    }

    /**
     * Names missing from the group get "(已离职)". With users A, B, C, D the result is "A,B,C等4人负责";
     * with A, B it is "A,B负责"; three users are all listed before "负责".
     */
    public String joinOwnerNames(String groupId, ArrayList<GroupUser> users) {
    	if (users == null || users.isEmpty()) {
    		return "";
    	}
    	
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
    		String name = users.get(i).getNickname();
    		if (ChatDataManager.getInstance().getGroupUser(users.get(i).getUser_id()) == null) {
    			name += "(已离职)";
    		}
    		
    		builder.append(name);
    		
    		if (i == 2 && users.size() > 3) {
    			builder.append("等" + users.size() + "人负责");
    			break;
    		} else if (i < users.size() - 1) {
    			builder.append(",");
    		} else {
    			builder.append("负责");
    		}
    	}
		
		return builder.toString();
	}
    
	/**
	 * Uses indexOf, so for an object present more than once, only its first occurrence is tested.
	 */
	public boolean isLastInSection(int position, Object o) {
        Section section = getSectionForPosition(position);
        if (section == null) return false;
        if (section.getItems() == null) return false;

        int count = section.getItems().size();
        int index = section.getItems().indexOf(o);
        return index == count - 1;
    }

    /**
     * Every item from getAllItems is cast to a task, so that list must hold tasks only. position
     * ends as the index of the last matching id, and nothing opens when no id matches.
     */
    public void openTaskPager(String jobId) {
        ArrayList<String> jobIds = new ArrayList<>();
        ArrayList<Object> list = getAllItems();
        int position = -1;
        for (int i = 0; i < list.size(); ++i) {
            JobListContent.JobItemContent thiz = (JobListContent.JobItemContent) list.get(i);
            jobIds.add(thiz.getId());
            if (thiz.getId().equals(jobId)) {
                position = i;
            }
        }
        if (position != -1) {
            ActivityNavigator.startJobDetail(activity, userProfile.getNickname(), position, jobIds);
        }
    }

    /**
     * The order matters: reload from ChatDataManager, regroup, count the regrouped items for the
     * listener, then let the base class redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        loadJobs();
        groupJobs();
        if (this.countListener != null) {
            int count = getAllItems().size();
            this.countListener.onCountChanged(count);
        }
        super.notifyDataSetChanged();
    }
    
    @Override
	public int getViewTypeCount() {
		return 2;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////// 滑动监听接口 ///////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public interface OnCountChangedListener {
        void onCountChanged(int count);
    }

	private OnCountChangedListener countListener = null;
	private TaskActivity.OnJobItemClickListener jobDoneCallback = null;

	public OnCountChangedListener getCountListener() {
		return countListener;
	}

	public void setCountListener(OnCountChangedListener countListener) {
		this.countListener = countListener;
	}

    /**
     * Left swipe distances in dp: past 80 the release action is "开始", past 140 it is "推迟". The
     * right-swipe threshold of 90dp is written inline.
     */
    private final static int LEFT_COMPLETE_DP = 140; // 左滑超过140dp：推迟
    private final static int LEFT_STATE_DP = 80; // 左滑超过80dp：开始

	@Override
	public void onMove(int position, float offset) {
		// Positions below the header count belong to the ListView's own header views, which have
		// no task.
		if (position < listView.getHeaderViewsCount()) {
			// 说明点中的是ListView的HeaderView
			return;
		}
		
		Object obj = getItem(position - listView.getHeaderViewsCount());
		if (obj == null) return;
		JobListContent.JobItemContent job = (JobListContent.JobItemContent) obj;
		
		TaskViewHolder holder = (TaskViewHolder) findKeyByValue(job);
		if (offset > 0) {//向右滑
			if (offset > CommonUtils.dpToPx(90.0F)) {
				int percent = FeedAdapter.percentFromDistance(offset);
				holder.backLeftRoot.setBackgroundColor(FeedAdapter.colorForDistance(offset));
				holder.backLeftText.setText(percent + "%");
				holder.backLeftImage.setVisibility(View.GONE);

				ViewHelper.setTranslationX(holder.backLeftButton, offset - CommonUtils.dpToPx(90.0F));
			} else {
				holder.backLeftRoot.setBackgroundColor(0xff999999);
				holder.backLeftText.setText("调整进度");
				holder.backLeftImage.setVisibility(View.GONE);

				ViewHelper.setTranslationX(holder.backLeftButton, 0.0F);
			}
		} else {//向左滑
			if (offset < -CommonUtils.dpToPx(LEFT_COMPLETE_DP)) {
				holder.backRoot.setBackgroundColor(0xffdc4437);
				holder.backText.setText("推迟");
				holder.backImage.setVisibility(View.INVISIBLE);

				ViewHelper.setTranslationX(holder.backButton, CommonUtils.getScreenWidthMinusDp(activity, 68)
							+ (CommonUtils.dpToPx(LEFT_STATE_DP) + offset));
			} else if (offset < -CommonUtils.dpToPx(LEFT_STATE_DP)) {
				holder.backRoot.setBackgroundColor(0xfff5b400);
				holder.backText.setText("开始");
				holder.backImage.setVisibility(View.INVISIBLE);

				ViewHelper.setTranslationX(holder.backButton, CommonUtils.getScreenWidthMinusDp(activity, 68)
							+ (CommonUtils.dpToPx(LEFT_STATE_DP) + offset));
			} else {
				holder.backRoot.setBackgroundColor(0xff999999);
				holder.backText.setText("开始");
				holder.backImage.setVisibility(View.INVISIBLE);

				ViewHelper.setTranslationX(holder.backButton, CommonUtils.getScreenWidthMinusDp(activity, 68));
			}
		}
	}

	/**
	 * 松手时根据滑动距离执行对应的操作：
	 * 向右滑调整进度（100%时完成），向左滑依次为开始、推迟
	 */
	@Override
	public void onSwipeEnd(int position, float offset, SwipeListView.SwipeDecision leftOption) {

		leftOption.dismiss = false;
		leftOption.leaveTowardsSwipe = false;
		
		if (position < listView.getHeaderViewsCount()) {
			// 说明点中的是ListView的HeaderView
			return;
		}
		int x = position - listView.getHeaderViewsCount();
		Object obj = getItem(x);
		if (obj == null) return;
		
		final JobListContent.JobItemContent job = (JobListContent.JobItemContent) obj;
		
		if (offset > 0) {//向右滑
			if (offset > CommonUtils.dpToPx(90.0F)) {
				final int percent = FeedAdapter.percentFromDistance(offset);
				// At 100%, a job that needs done-feedback is handed to handleComplete at once. Any
				// other job is completed only after the dismiss animation, through swipeStates and
				// onDismiss.
				if (percent == 100) {
					if (job.isJobDoneFeedback()) {
						leftOption.dismiss = false;
						handleComplete(job);
					} else {
						// Completion is deferred: the state is keyed by adapter index (header
						// views already subtracted) and carried out later when that position is
						// reported through onDismiss(int[]).
						swipeStates.put(x, 1);
						leftOption.dismiss = true;
						leftOption.leaveTowardsSwipe = true;
						leftOption.slideBack = true;
					}
				} else {
					// Below 100% only a progress comment is sent. On success the owner's progress
					// is updated locally and a toast is shown, but the list is not reloaded.
					ProgressCommentRequest request = new ProgressCommentRequest(job.getId(), percent + "", "", userProfile.getId());
					request.setListener(new RequestCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(BaseContent response) {
							if (!CommonUtils.checkResponseSuccess(response, activity, false)) {
								return;
							}
							GroupUser owner = job.findOwner(userProfile
									.getId());
							if (owner != null) {
								owner.setProgress(percent + "");
								
								CommonUtils.showProgressToast(job, owner);
							}
						}
					});
					request.submit();

					leftOption.dismiss = false;
				}
			}

		} else {//向左滑
			if (offset < -CommonUtils.dpToPx(LEFT_COMPLETE_DP)) {
				// Ids starting with "offline" are local tasks not yet created on the server, so
				// delay and start are refused with a notice.
				if (job.getId().startsWith("offline")) {
					DialogUtils2.createTitledDialog(activity, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("知道了", null)
							.show();

					leftOption.dismiss = false;
					return; // 本地离线任务，先不处理
				}

				// Only users with edit rights can postpone. A successful delay reloads the list;
				// any other user gets a notice instead.
				if (job.checkEditRight()) {
					new TaskDelayDialog(activity, job, new TaskDelayDialog.OnDelaySetListener() {
						@Override
						public void onDelaySet(boolean success) {
							if (success) {
								CommonUtils.showToast("操作成功", 10);
								notifyDataSetChanged();
							} else {
								CommonUtils.showToast("操作失败", 10);
							}
						}
					}).show();
				} else {
					DialogUtils2.createTitledDialog(activity, "")
							.setMessage("这是别人分配给你的任务，你没有权限修改截止日期。")
							.setPositiveButton("知道了", null)
							.show();
				}

				leftOption.dismiss = false;
			} else if (offset < -CommonUtils.dpToPx(LEFT_STATE_DP)) {

				// 判断当前任务是没有创建成功的，则弹出提示框
				if (job.getId().startsWith("offline")) {
					DialogUtils2.createTitledDialog(activity, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("知道了", null)
							.show();

				} else {
					// Progress is shown before requestLocation and dismissed in onComplete
					// whatever the outcome. On success the response is cast to
					// WorkBoardMyNowContent, its start time is refreshed from the server time and
					// it is saved to ChatDataManager, without reloading this list.
					LocationTask request = new LocationTask(job.getId(), CommonUtils.getJobDisplayText(job));
					request.setListener(new RequestCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(BaseContent content) {
							activity.dismissProgress();
							if (CommonUtils.checkResponseSuccess(content, activity, false)) {
								CommonUtils.showToast("操作成功", 10);
								WorkBoardMyNowContent workBoardMyNowContent = (WorkBoardMyNowContent) content;
								workBoardMyNowContent.getData().refreshStartTime(workBoardMyNowContent.getServer_time());
								ChatDataManager.getInstance().saveWorksInOneDay(workBoardMyNowContent.getData());
							}
						}
					});
					activity.showSubmitProgress();
					request.requestLocation(activity);
				}

				leftOption.dismiss = false;
			}
		}
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {

	}

	@Override
	public void onOpened(int position, boolean toRight) {

	}

	@Override
	public void onClosed(int position, boolean toRight) {

	}

	/**
	 * Both directions are always allowed here; canSwipe decides which rows can move at all.
	 */
	@Override
	public boolean canOpenToRight(int position) {

		return true;
	}

	@Override
	public boolean canOpenToLeft(int position) {

		return true;
	}

	@Override
	public void onListChanged() {

	}

	@Override
	public boolean canSwipe(int position) {
		// Only task rows swipe; the ListView's header views and section headers do not.
		if (position < listView.getHeaderViewsCount()) {
			// 说明点中的是ListView的HeaderView
			return false;
		}

		Object obj = getItem(position - listView.getHeaderViewsCount());
		return obj instanceof JobListContent.JobItemContent;// 只有任务可以滑动
	}

	@Override
	public void onDismiss(int[] positions) {
		for (int i = 0; i < positions.length; ++i) {
            int positionLeft = positions[i] - listView.getHeaderViewsCount();
            JobListContent.JobItemContent thiz = (JobListContent.JobItemContent) getItem(positionLeft);
			if (!swipeStates.containsKey(positionLeft)) continue;
			
			int state = swipeStates.get(positionLeft);
			if (state == 1) {
				handleComplete(thiz);
			} else if (state == 2) {
				deleteJob(thiz);
			}
			swipeStates.remove(positionLeft);
		}
	}
	
	/**
	 * Jobs that need done-feedback go to the activity's callback; all others are completed with an
	 * empty remark.
	 */
	public void handleComplete(JobListContent.JobItemContent thiz) {

		if (thiz.isJobDoneFeedback()) {
			jobDoneCallback.onJobItemClick(thiz);
		} else {
			completeJob(thiz, "");
		}
	}

	/**
	 * The update is optimistic: the owner is set to "5-complete" and the list reloads before the
	 * result arrives. When offline, or for an "offline" id, completion is queued with TaskSyncTask
	 * and reported as a success at once. Online, a failure sets the owner back to "3-accept",
	 * shows a toast and reloads. Nothing happens when the current user is not an owner.
	 */
	public void completeJob(final JobListContent.JobItemContent thiz, String remark) {
        final GroupUser owner = thiz.findOwner(userProfile.getId());
        AsyncSubmitTask.SubmitCallback callback = new AsyncSubmitTask.SubmitCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(GroupUser user, boolean success) {
                if (success) {
                    markOwnerComplete(thiz);
                } else {
                    // owner is non-null here, because the callback is only used inside the owner
                    // != null branch.
                    owner.setStatu("3-accept");
                    CommonUtils.showToast("任务完成失败，请重新提交", 10);
                    notifyDataSetChanged();
                }
            }
        };
        if (owner != null) {
            owner.setStatu("5-complete");

            if (!CommonUtils.isNetworkConnected(activity) || thiz.getId().startsWith("offline")) {//离线模式
            	TaskSyncTask.completeTask(activity, thiz.getId(), "", remark);
            	callback.onResult(owner, true);
            } else {
            	AsyncSubmitTask submitTask = new AsyncSubmitTask(null, "5-complete", owner, "", thiz.getId(), remark, callback);
            	submitTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
            // Runs right after the submit starts; while it is running, isSubmitting keeps the row
            // drawn as checked.
            notifyDataSetChanged();
        }
    }
	
	/**
	 * Removes every subtask id from ChatDataManager; a null order means there is nothing to
	 * remove.
	 */
	private void deleteSubtasks(JobListContent.JobItemContent thiz) {
		if (thiz.getSubtasks_order() == null) {
			return;
		}
		
		for (String id : thiz.getSubtasks_order()) {
			ChatDataManager.getInstance().removeJobItem(id);
		}
	}

    public void deleteJob(final JobListContent.JobItemContent thiz) {
    	// The job is removed from ChatDataManager before the user confirms. Every path except a
    	// successful delete, namely failure, task cancel, "否" or cancelling the dialog, puts it
    	// back with addOrUpdateJob and refreshes the activity.
    	ChatDataManager.getInstance().removeJobItem(thiz.getId());

        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "确定删除任务?");
        builder.setPositiveButton("是",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                    	String type = thiz.getIs_cycle();
                        AsyncCancelableTask task = new AsyncCancelableTask(activity, thiz.getId(), type, new AsyncCancelableTask.ResultListener() {
                            @Override
                            public void onResult(String s, boolean success) {
                                if (success) {
                                    if(jobs.contains(thiz)){
										jobs.remove(thiz);
									}
									// Subtasks are removed only after the server delete succeeds.
									deleteSubtasks(thiz);
                                    notifyDataSetChanged();
                                } else {
                                	ChatDataManager.getInstance().addOrUpdateJob(thiz);
                                    activity.refreshContent();
                                    CommonUtils.showToast("删除失败", 10);
                                }
                            }
                        });
                        task.setCancelCallback(new AsyncCancelableTask.CancelCallback() {
                            @Override
                            public void onCancel2() {
                            	ChatDataManager.getInstance().addOrUpdateJob(thiz);
                                activity.refreshContent();
                            }
                        });
                        task.start();
                    }
                });
        builder.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChatDataManager.getInstance().addOrUpdateJob(thiz);
                        activity.refreshContent();
                    }
                });
        AlertDialog dialog = builder.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	ChatDataManager.getInstance().addOrUpdateJob(thiz);
                activity.refreshContent();
            }
        });
        
        // Runs right after the dialog appears, while the job is already out of ChatDataManager, so
        // the row disappears during the confirmation.
        activity.refreshContent();
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////未处理相关接口 ///////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onChoiceStarted() {

	}

	@Override
	public void onChoiceEnded() {

	}

	@Override
	public boolean onLongClick(int position) {
		return false;
	}

	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onLastListItem() {

	}

	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

	@Override
	public void onStartClose(int position, boolean fromRight) {

	}

	@Override
	public void onVisibilityChanged(int position, boolean swiping) {

	}

	@Override
	public void onFirstListItem() {

	}
}
