/*
 * Feeds a swipeable home-screen list from several sources: visible feed items from FeedManager,
 * open tasks and counts from ChatDataManager, and the project list. The rows are laid out as
 * sections of title rows, item rows and footer rows. getCount and getItem compute that layout from
 * feedCount, jobItems, displayProjects and moduleFlags, and getItemViewType picks one of six row
 * builders for getView. notifyDataSetChanged is the single reload point: it refreshes every
 * source, rebuilds the module flags and clears the holder-to-object map that the swipe callbacks
 * use to find a row's views. As the SwipeListView listener, the adapter colors rows during a drag,
 * decides in onSwipeEnd what a released drag means, and finishes dismissals in onDismiss, with
 * server callbacks refreshing the list again.
 */
package com.smart.base.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.melletix.k9.Account;
import com.melletix.k9.search.LocalSearch;
import com.nineoldandroids.view.ViewHelper;
import com.smart.activity.SmartCoverActivity;
import com.smart.activity.fragment.TodayFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.AsyncCancelableTask;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.FeedManager;
import com.smart.base.FeedManager.FeedItem;
import com.smart.base.ImageCache;
import com.smart.base.Router;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ProjectFavOrUnFavContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorkingCountContent.IndexWorkingCountContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.ProgressWheel;
import com.smart.custom.RoundProgressBar;
import com.smart.custom.TaskDelayDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.LocationTask;
import com.smart.request.LookupRequest;
import com.smart.request.ProgressCommentRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FeedAdapter extends BaseAdapter implements com.fortysevendeg.swipelistview.SwipeListViewListener {

	/**
	 * Title strings serve as the row objects that getItem returns for header and footer rows, and
	 * getHeaderView and getFooterView compare against them to choose each row's text and tap
	 * target.
	 */
	private static final String TITLE_FEED = "动态";
	private static final String TITLE_TODAY_TODO = "今日待办";
	private static final String TITLE_PROJECT = "项目";
	private static final String TITLE_ALL_COLLEAGUES = "全部同事";
	private static final String TITLE_TOMORROW_AND_LATER = "明天及以后的任务";

	private static final String TITLE_ALL_PROJECTS = "全部项目";

	/**
	 * getItemViewType returns these values. VIEW_TYPE_UNUSED_C is one past the largest and is what
	 * getViewTypeCount reports, so every type from 0 through 6 is valid for the view recycler.
	 */
	private static final int VIEW_TYPE_FEED = 1, VIEW_TYPE_TASK = 2,
			VIEW_TYPE_HEADER = 3, VIEW_TYPE_PROJECT = 4,
			VIEW_TYPE_WORK_BOARD = 5, VIEW_TYPE_FOOTER = 6, VIEW_TYPE_UNUSED_C = 7;

	/**
	 * Number of visible feed items, refreshed on every getCount call. getItem, getItemViewType,
	 * bindFeedItem and getHeaderView read it, so they see the value from the latest getCount.
	 */
	private int feedCount;
	/**
	 * Text view of the most recently bound work board row, exposed by getTimeCountView; each bind
	 * of a work board row, in either state, overwrites it.
	 */
	private TextView timeCountView;
	public ImageCache imageOptions = new ImageCache();

	/**
	 * loadJobData clears and refills jobItems in place, so the list object never changes.
	 * tomorrowJobs is replaced wholesale and may be null, which the footer shows as 0.
	 */
	private ArrayList<JobItemContent> jobItems = new ArrayList<JobItemContent>(),
			tomorrowJobs;
	private ArrayList<ProjectItemContent> projectItems = new ArrayList<ProjectItemContent>();

	private static final int VIEW_TYPE_UNUSED_A = 1, VIEW_TYPE_UNUSED_B = 2;

	/**
	 * Keys of the modules available to this account, rebuilt in notifyDataSetChanged. It stays
	 * null until the first refresh, and getCount, getItem and the header binders read it without a
	 * null check, so notifyDataSetChanged must run before the list first asks for rows.
	 */
	private HashMap<String, String> moduleFlags;

	private UserProfile currentUser;
	/**
	 * Working-hour counts taken from TodayFragment. This may be null, and the row texts then fall
	 * back to 0.
	 */
	private IndexWorkingCountContent workingCount;

	private SmartCoverActivity activity;
	private ListView listView;
	/**
	 * Maps a header-adjusted position to a pending swipe action. onSwipeEnd writes it and
	 * onDismiss reads and removes it; action 1 completes the task at that position.
	 */
	private HashMap<Integer, Integer> swipeActions = new HashMap<Integer, Integer>();
	/**
	 * Two dp converted to pixels once, used as top and bottom padding on task rows.
	 */
	private int paddingSmall = CommonUtils.dpToPx(2.0F);
	private JobCountListener jobCountListener = null;
	private ItemCountListener itemCountListener = null;
	/**
	 * Receives tasks that need completion feedback. completeJob hands those tasks here instead of
	 * submitting them itself.
	 */
	private TodayFragment.JobItemCallback jobDoneListener = null;

	/**
	 * Maps each bound holder to the object it currently shows. The swipe callbacks and
	 * bindWorkBoard look up a holder by object identity through findKeyByValue. The map is cleared
	 * on every notifyDataSetChanged and refilled as rows bind.
	 */
	public HashMap<Object, Object> viewHolderMap = new HashMap<Object, Object>();

	/**
	 * The activity must be a SmartCoverActivity, and the list must be a SwipeListView because
	 * notifyDataSetChanged casts it to one. No data loads here, so notifyDataSetChanged has to be
	 * called once before the list uses the adapter.
	 */
	public FeedAdapter(GroupsBaseActivity activity, ListView listView,
			TodayFragment.JobItemCallback completeListener) {
		this.activity = (SmartCoverActivity) activity;
		this.listView = listView;

		currentUser = UserSession.getCurrentUser();
		jobDoneListener = completeListener;
	}

	/**
	 * Refills jobItems in place, then replaces tomorrowJobs and workingCount. A null open-job list
	 * leaves jobItems empty.
	 */
	private void loadJobData() {

		jobItems.clear();
		ArrayList<JobItemContent> list = ChatDataManager.getInstance()
				.getOpenJobs();
		if (list != null) {
			jobItems.addAll(list);
		}

		tomorrowJobs = ChatDataManager.getInstance().getDoneJobs();
		workingCount = TodayFragment.getWorkingCount();
	}

	/**
	 * Updates the first task whose id matches, leaving each field alone when its argument is null,
	 * and then refreshes. When no task matches, nothing is redrawn.
	 */
	public void updateJobSchedule(String id, String start, String end,
			ArrayList<String> alarm) {
		if (jobItems != null) {
			for (JobItemContent item : jobItems) {
				if (item.getId().equals(id)) {
					if (start != null) {
						item.setStart_date(start);
					}
					if (end != null) {
						item.setEnd_date_normal(end);
					}
					if (alarm != null) {
						item.setNotice_set(alarm);
					}
					// This is the overriding refresh, which reloads jobItems from ChatDataManager
					// right after these edits.
					notifyDataSetChanged();
					return;
				}

			}

		}
	}

	/**
	 * Swaps an offline id for the server id on the first task that matches.
	 */
	public void replaceJobId(String offline, String serverId) {
		if (jobItems != null) {
			for (JobItemContent item : jobItems) {
				if (item.getId().equals(offline)) {
					item.setId(serverId);
					// Calls the base refresh directly and skips the reload in the override, so the
					// renamed object stays in jobItems and only the views redraw.
					super.notifyDataSetChanged();
					return;
				}

			}
		}

	}

	/**
	 * Day offsets 0 and 1 get a fixed prefix in front of the weekday date. Any other offset,
	 * including a negative one, gets only the CommonUtils.formatDateWithWeekday text.
	 */
	public String formatDateTitle(int dayDiff) {
		if (dayDiff == 0) {
			return "今天 " + CommonUtils.formatDateWithWeekday(0);
		} else if (dayDiff == 1) {
			return "明天 " + CommonUtils.formatDateWithWeekday(1);
		} else {
			return CommonUtils.formatDateWithWeekday(dayDiff);
		}
	}

	/**
	 * Returns true only when the current user is one of the task's owners and that owner's status
	 * is not 5-complete. A task the user does not own returns false.
	 */
	public boolean isOwnerIncomplete(JobItemContent item) {
		GroupUser user = item.findOwner(currentUser.getId());
		if (user != null) {
			if (!user.getStatu().equals("5-complete")) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Does nothing when the current user is not an owner. The status change is made only on the
	 * owner object in memory.
	 */
	public void markOwnerComplete(JobItemContent item) {
		GroupUser user = item.findOwner(currentUser.getId());
		if (user != null) {
			user.setStatu("5-complete");
		}
	}

	/**
	 * Builds a feed row. The holder is mapped to the item before the null check, so even a null
	 * item is recorded, and binding is skipped for a null item.
	 */
	public View getFeedView(int position, View convertView) {

		FeedHolder holder;
		// A fresh inflate looks up only the views a feed row uses; the task-row fields of
		// FeedHolder stay null for this layout.
		if (convertView == null) {
			holder = new FeedHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_smartcover_feed, null);
			holder.v = (TextView) convertView.findViewById(R.id.feed_text);
			holder.w = (RelativeLayout) convertView
					.findViewById(R.id.feed_ignore_btn);
			holder.r = (RelativeLayout) convertView
					.findViewById(R.id.back_left);
			holder.x = (RelativeLayout) convertView
					.findViewById(R.id.feed_root);
			holder.y = (ImageView) convertView.findViewById(R.id.feed_icon);
			holder.z = (TextView) convertView.findViewById(R.id.feed_count);
			holder.a = (RelativeLayout) convertView.findViewById(R.id.front);
			holder.B = (RelativeLayout) convertView
					.findViewById(R.id.divide_line);
			holder.A = (ProgressWheel) convertView
					.findViewById(R.id.feed_progress_bar);
			holder.n = (RelativeLayout) convertView.findViewById(R.id.back);
			holder.q = (TextView) convertView.findViewById(R.id.back_text);
			convertView.setTag(holder);

		} else {
			holder = (FeedHolder) convertView.getTag();
		}

		final FeedItem item = (FeedItem) getItem(position);
		putViewMapping(holder, item);
		if (item != null) {
			bindFeedItem(item, holder, position);
		}

		// Restores the front panel's background on every bind, so a reused row always starts from
		// the same color.
		resetFrontColor(holder);

		return convertView;
	}

	/**
	 * Refreshes the work board row in place, without a full list refresh, by finding the holder
	 * last mapped to the work board feed item. If no bound row shows that item, nothing happens.
	 */
	public void bindWorkBoard() {
		FeedItem feed = FeedManager.findWorkBoardItem();
		if (feed != null) {

			if (findKeyByValue(feed) != null) {
				final WorkBoardHolder holder = (WorkBoardHolder) findKeyByValue(feed);

				final WorksInOneDayContent workBoard = ChatDataManager
						.getInstance().getWorksInOneDay();

				holder.k.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
				
				// An active, unexpired work shows the progress wheel and the stop and finish
				// buttons. Otherwise the row switches to the resting layout, with the user's
				// avatar and a worked-hours line.
				if (workBoard != null && !workBoard.isExpire()) {
					WorkBoardAdapter.bindLocation(activity, holder.q, holder.r,
							holder.s, workBoard);

					holder.a.setVisibility(View.GONE);

					holder.c.setImageResource(R.drawable.btn_stop_n);
					holder.d
							.setImageResource(R.drawable.btn_finished_smart_n);

					holder.c.setVisibility(View.VISIBLE);
					holder.d.setVisibility(View.VISIBLE);
					holder.f.setVisibility(View.VISIBLE);

					// The percent is scaled by 3.6, so 0 to 100 maps onto 0 to 360; for example,
					// 25 percent becomes 90.
					holder.e
							.setProgress((int) (workBoard.getPercent() * 3.6f));
					holder.g.setText(workBoard.getLastMinute() + "");
					holder.v.setVisibility(View.GONE);
					holder.h.setText(workBoard.getContent());
					holder.h.setTextColor(0xff333333);
					
					holder.i.setPadding(CommonUtils.dpToPx(30.0F), 0, 0, 0);
					holder.j.setVisibility(View.VISIBLE);
					holder.t.setVisibility(View.VISIBLE);
					holder.c.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							completeWorkBoard();
						}
					});
					holder.d.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							holder.d.postDelayed(new Runnable() {

								@Override
								public void run() {
									// When the work's task is not in the local store, a minimal
									// JobItemContent is built with the task id and the current
									// user as its only owner. This lets completeJobWithNote find
									// an owner to mark complete.
									JobItemContent job = ChatDataManager
											.getInstance().findJobById(
													workBoard.getTask_id());

									if (job == null) {
										job = new JobItemContent();
										job.setId(workBoard.getTask_id());
										ArrayList<GroupUser> users = new ArrayList<GroupUser>();
										users.add(ChatDataManager.getInstance()
												.getGroupUser(
														currentUser.getId()));

										job.setOwners(users);
									}
									completeJob(job);

								}
							}, 200);
						}
					});

					// Both branches point timeCountView at this row's text view.
					timeCountView = holder.t;
					holder.k.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Router.getInstance().open("job/detail/" + workBoard.getTask_id());
						}
					});

				} else {
					holder.q.setVisibility(View.GONE);
					// Falls back to 0 hours while workingCount has not loaded.
					holder.h.setText("今日已工作" + (workingCount == null ? "0"
							: workingCount.getToday()) + "h,现在休息中");
					holder.h.setTextColor(0xff999999);
					holder.t.setVisibility(View.VISIBLE);
					holder.v.setVisibility(View.VISIBLE);
					holder.j.setVisibility(View.VISIBLE);
					holder.a.setVisibility(View.VISIBLE);
					holder.t.setText("");
					holder.i.setPadding(0, 0, 0, 0);
					holder.b
							.setImageResource(R.drawable.smart_cell_icon_coffee);
					timeCountView = holder.t;
					holder.c.setVisibility(View.GONE);
					holder.d.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage(
							currentUser.getAvatar(), holder.a,
							DefaultBitmaps.getTransparent(), imageOptions);
					holder.e.setProgress(0);
					holder.f.setVisibility(View.GONE);

					holder.k.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openApplicationChooseDefault();
						}
					});
				}

			}

		}
	}

	private void resetFrontColor(FeedHolder holder) {
		holder.a.setBackgroundColor(0xfff5f5f5);
	}

	/**
	 * Sets the row's label, icon and count for the item type, then installs a tap handler that
	 * routes on the same type. In both chains the first matching branch wins. A type that matches
	 * no branch gets an empty label.
	 */
	private void bindFeedItem(final FeedItem item, final FeedHolder holder, int pos) {
		holder.v.setSingleLine(false);
		holder.v.setEllipsize(null);
		String show = "";
		String countDesc;
		// Counts above 99 are capped: 150 shows as 99, while 7 shows as 7.
		if (item.getCount() > 99) {
			countDesc = "99";
		} else {
			countDesc = item.getCount() + "";
		}
		
		// These resets come first because rows are reused. Without them, a row that last showed
		// the check-in item or the last feed row would keep its hidden count or its footer
		// background.
		holder.z.setVisibility(View.VISIBLE);
		holder.A.setVisibility(View.GONE);
		holder.B.setVisibility(View.VISIBLE);
		holder.A.stopSpinning();
		holder.x.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
		// the last feed row closes the card
		if(pos==feedCount){
			holder.x.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);
			holder.B.setVisibility(View.GONE);
		}
		
		if (item.getType().equals("公告")) {
			show = "公告";
			holder.z.setText(countDesc);
			holder.y.setImageResource(R.drawable.ic_announcement_feed);
		} else if (item.getType().equals("TYPE_FEED_TASK")) {
			show = "任务动态";
			holder.z.setText(countDesc);
			holder.y.setImageResource(R.drawable.ic_assignment_feed);
		} else if (item.getType().equals("消息")) {
			// Builds the label from the names of groups that have new messages: at most three
			// distinct names, joined by commas, plus a suffix once a fourth distinct name appears.
			// For groups A, B, A, C, D the label is A,B,C plus the suffix, and the repeated A is
			// skipped. Groups not found locally are ignored. A null id list leaves the label empty
			// and does not set the count.
			ArrayList<String> grouIds = ChatDataManager.getInstance()
					.getGroupIdsWithNewMessages();
			if (grouIds != null) {
				HashMap<String, String> names = new HashMap<String, String>();
				int nameCount = 0;
				for (int i = 0; i < grouIds.size(); i++) {

					GroupInfo group = ChatDataManager.getInstance()
							.findGroupInfo(grouIds.get(i));
					if (group != null) {
						if (!names.containsKey(group.getGroup_name())) {

							if (nameCount == 3) {
								show += "等人";
								break;
							}

							if (!show.equals("")) {
								show += ",";
							}
							show += group.getGroup_name();
							nameCount++;
							names.put(group.getGroup_name(), "");
						}
					}

				}
				holder.z.setText(countDesc);
			} else {
				show = "";
			}

			holder.y.setImageResource(R.drawable.ic_message_feed);
		} else if (item.getType().equals("申请")) {
			show = "[申请审批]动态";
			holder.z.setText(countDesc);
			holder.y.setImageResource(R.drawable.ic_application_feed);
		} else if (item.getType().equals("TYPE_FEED_APPLICATION_HANDLE")) {
			show = "[申请审批]待处理";
			holder.z.setText(countDesc);
			holder.y.setImageResource(R.drawable.ic_application_feed);
		} else if (item.getType().equals("TYPE_FEED_CHECKIN")) {
			// The check-in row shows one of two prompts, chosen by two ChatDataManager time checks
			// on the current time, or an empty label when neither check holds. Its count is made
			// invisible rather than gone, so the space it takes is kept.
			String now = DateTime.now(TimeZone.getDefault())
					.format("hh:mm:ss");
			if (ChatDataManager.getInstance().isAfterOffDuty(now)) {
				show = "上班了,请打卡";
			}else if (ChatDataManager.getInstance().isOffDutyCheckedIn(now)) {
				show = "下班了,请打卡";
			} 
			holder.z.setVisibility(View.INVISIBLE);
			holder.y.setImageResource(R.drawable.icon_clock_chickin);
		} else if (item.getType().equals("TYPE_FEED_CUSTOMER")) {
			show = "客户动态";
			holder.y.setImageResource(R.drawable.ic_customer_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_WORK_RECORD")) {
			show = "工作记录动态";
			holder.y.setImageResource(R.drawable.ic_record_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
			show = "工作交接动态";
			holder.y.setImageResource(R.drawable.smart_cover_handover_ico);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("工作计划")) {
			show = "工作计划动态";
			holder.y.setImageResource(R.drawable.ic_record_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_PAY_EXPIRE")) {
			show = "系统动态";
			holder.y.setImageResource(R.drawable.smart_cover_message_ico);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_JOIN")) {
			show = "申请加入公司";
			holder.y.setImageResource(R.drawable.ic_join_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_BIRTHDAY")) {
			// The birthday row takes its own count from ChatDataManager instead of the item count,
			// and marks the item hidden when that count is zero.
			int count = ChatDataManager.getInstance().getBirthdayCount();
			if (count == 0) {
				item.setHidden(true);
				holder.z.setText("");
			} else {
				holder.z.setText(count + "");
			}
			show = "客户生日提醒";
			holder.y.setImageResource(R.drawable.ic_birthday_feed);
		} else if (item.getType().equals("工作记录")) {
			show = "新工作记录";
			holder.y.setImageResource(R.drawable.ic_record_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("TYPE_FEED_DAILY_LOG")) {
			show = "日报动态";
			holder.y.setImageResource(R.drawable.ic_daily_feed);
			holder.z.setText(countDesc);
		} else if (item.getType()
				.equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
			show = "销售机会动态";
			holder.y.setImageResource(R.drawable.ic_sale_opportunity_feed);
			holder.z.setText(countDesc);
		} else if (item.getType()
				.equals("TYPE_FEED_SALE_TARGET")) {
			show = "销售目标动态";
			holder.y.setImageResource(R.drawable.ic_sale_target_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("项目")) {
			show = "项目动态";
			holder.y.setImageResource(R.drawable.ic_project_feed);
			holder.z.setText(countDesc);
		} else if (item.getType().equals("邮箱")) {
			show = "新邮件";
			holder.y.setImageResource(R.drawable.ic_mail_feed);
			holder.z.setText(countDesc);
		} else if (item.isTableApp()) {
			ApplicationConfigItem app = AppSettings
					.getTableAppByShowId(item.getTableShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 动态";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);

		} else if (item.isTableUpdate()) {
			ApplicationConfigItem app = AppSettings
					.getTableAppByShowId(item.getTableShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 待处理";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		} else if (item.isIflow2App()) {
			ApplicationConfigItem app = AppSettings
					.getIflow2AppByShowId(item.getIflow2ShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 动态";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		} else if (item.isIflow2Update()) {
			ApplicationConfigItem app = AppSettings
					.getIflow2AppByShowId(item.getIflow2ShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 待处理";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		} else if (item.isHybridItem()) {

			ApplicationConfigItem app = AppSettings.getHybridAppByModule(item
					.getItemKey());
			if (app != null) {
				show = "[" + app.getName() + "] 待处理";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);

		} else if (item.isHybridApp()) {
			ApplicationConfigItem app = AppSettings
					.getHybridAppByModule(item.getType());
			if (app != null) {
				show = "[" + app.getName() + "] 动态";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		} else if (item.isIflowApp()) {
			ApplicationConfigItem app = AppSettings.getIflowAppByShowId(item
					.getIflowShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 动态";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		} else if (item.isTaskSystem()) {
			// isTaskSystem is tested before isSystemPrefixed here, while the tap handler tests
			// them in the opposite order. Changing either chain can therefore change which branch
			// a type takes.
			show = "[系统任务] 动态";
			holder.y.setImageResource(R.drawable.ic_record_feed);
			holder.z.setText(countDesc);
		} else if (item.isSystemPrefixed()) {
			show = ChatDataManager.getInstance().getSystemNoticeTitle(
					item.getType());
			holder.y.setImageResource(R.drawable.ic_record_feed);
			holder.z.setText(countDesc);
		} 
		else if (item.isIflowUpdate()) {
			ApplicationConfigItem app = AppSettings
					.getIflowAppByShowId(item.getIflowShowId());
			if (app != null) {
				show = "[" + app.getName() + "] 待处理";
				ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(),
						holder.y, DefaultBitmaps.getAvatarNull(),
						ImageCache.instance);
			}
			holder.z.setText(countDesc);
		}else if (item.getType().equals("TYPE_FEED_FILE")) {
			show = "[拜访演示] 资料更新";
			holder.y.setImageResource(R.drawable.icon_csp);
			holder.z.setText(countDesc);
		}

		// Single-line display with an end ellipsis is applied once the label is known; the
		// multi-line reset runs at the top of every bind.
		holder.v.setSingleLine(true);
		holder.v.setEllipsize(TextUtils.TruncateAt.END);
		holder.v.setText(show);

		holder.x.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Announcements with more than one unread item open the list. With one or none,
				// the first stored key for the type is turned into an id for the detail page, and
				// nothing opens when no key exists.
				if (item.getType().equals("公告")) {
					if (item.getCount() > 1) {
						Router.getInstance().open("annouce/list");
					} else {

						String key = firstFeedTarget(item);
						if (!key.equals("")) {
							String val = CommonUtils.extractIdFromKey(key);
							Router.getInstance().open("annouce/detail/" + val);
						}

					}
				} else if (item.getType().equals("申请")) {
					ActivityNavigator.startHistoryFeed(activity, "flow");
				} else if (item.getType().equals(
						"TYPE_FEED_APPLICATION_HANDLE")) {
					Router.getInstance().open("shenpi/list/0");
				} else if (item.getType().equals("消息")) {
					// message feeds have no target page
				} else if (item.getType().equals("TYPE_FEED_TASK")) {
					ActivityNavigator.startHistoryFeed(activity, "task");
				} else if (item.getType().equals("TYPE_FEED_CHECKIN")) {
					Router.getInstance().open("kaoqin/list/1");
				} else if (item.getType()
						.equals("TYPE_FEED_CUSTOMER")) {
					ActivityNavigator.startHistoryFeed(activity, "customer");
				} else if (item.getType().equals(
						"TYPE_FEED_WORK_RECORD")) {
					ActivityNavigator.startHistoryFeed(activity, "workrecord");
				} else if (item.getType().equals(
						"TYPE_FEED_WORK_HANDOVER")) {

					ActivityNavigator.startHistoryFeed(activity, "workhandover");
				} else if (item.getType().equals("工作计划")) {
					ActivityNavigator.startHistoryFeed(activity, "workplan");
				} else if (item.getType().equals(
						"TYPE_FEED_PAY_EXPIRE")) {

					ActivityNavigator.startHistoryFeed(activity, "tuishiben");
				} else if (item.getType().equals("TYPE_FEED_JOIN")) {
					ActivityNavigator.startManageJoinOrganization(activity);

				} else if (item.getType().equals("TYPE_FEED_BIRTHDAY")) {
					// Opening the birthday list also records today as ignored and sets the count
					// to zero before refreshing, so the row loses its badge.
					Router.getInstance().open("customer/alllist/1");
					ChatDataManager.getInstance().saveBirthdayIgnoreDate(
							CommonUtils.getCurrentDateTime());
					item.setCount(0);
					notifyDataSetChanged();
				} else if (item.getType().equals("工作记录")) {
					Router.getInstance().open("workrecord/list/0/0/0");
				} else if (item.getType()
						.equals("TYPE_FEED_DAILY_LOG")) {
					ActivityNavigator.startHistoryFeed(activity, "dailylog");
				} else if (item.getType().equals(
						"TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
					ActivityNavigator.startHistoryFeed(activity, "salechance");
				} else if (item.getType().equals(
						"TYPE_FEED_SALE_TARGET")) {
					ActivityNavigator.startHistoryFeed(activity, "salestarget");
				} else if (item.getType().equals("项目")) {
					ActivityNavigator.startHistoryFeed(activity, "project");
				} else if (item.getType().equals("邮箱")) {
					// Opens the inbox of the default mail account; nothing happens when there are
					// no preferences or no default account.
					com.melletix.k9.Preferences mailManager = com.melletix.k9.Preferences.getPreferences(activity);
					if (mailManager != null && mailManager.getDefaultAccount() != null) {

						Account account = mailManager.getDefaultAccount();
						LocalSearch search = new LocalSearch(account
								.getInboxFolderName());
						search.addAllowedFolder(account.getInboxFolderName());
						search.addAccountUuid(account.getUuid());
						ActivityNavigator.startMailList(activity, search, false);
					}

				} else if (item.isTableApp()) {
					ApplicationConfigItem app = AppSettings
							.getTableAppByShowId(item.getTableShowId());
					if (app != null) {
						ActivityNavigator.startHistoryFeed(activity, item.getType());
					}
				} else if (item.isTableUpdate()) {
					ApplicationConfigItem app = AppSettings
							.getTableAppByShowId(item.getTableShowId());
					if (app != null) {
						Router.getInstance().open("table/list/" + app.getApp_id());
					}
				} else if (item.isIflow2App()) {
					ApplicationConfigItem app = AppSettings
							.getIflow2AppByShowId(item.getIflow2ShowId());
					if (app != null) {
						ActivityNavigator.startHistoryFeed(activity, item.getType());
					}
				} else if (item.isHybridItem()) {
					String module = item.getItemKey();
					ApplicationConfigItem app = AppSettings
							.getHybridAppByModule(module);

					if (app != null) {
						// The hybrid list page uses the item's key as the module segment of its
						// path.
						String url = "https://web.product.example/mobile/hybrid/"
								+ module + "/list";

						ActivityNavigator.startWebApp(activity, url, app.getName(),
								"hybrid", false);
					}

				} else if (item.isHybridApp()) {
					ApplicationConfigItem app = AppSettings
							.getHybridAppByModule(item.getType());
					if (app != null) {
						ActivityNavigator.startHistoryFeed(activity, item.getType());
					}
				} else if (item.isIflowApp()) {
					ApplicationConfigItem app = AppSettings
							.getIflowAppByShowId(item.getIflowShowId());
					if (app != null) {
						ActivityNavigator.startHistoryFeed(activity, item.getType());
					}
				} else if (item.isSystemPrefixed()) {

					// The page path is the type with SYSTEM_TASK_PREFIX removed.
					String url = "https://www.company.example/systemtask/"
							+ item.getType().replace(
									AppConstants.SYSTEM_TASK_PREFIX, "");
					ActivityNavigator.startWebApp(activity, url, "工作日志");

				} else if (item.isTaskSystem()) {
					ActivityNavigator.startHistoryFeed(activity,
							AppConstants.MODULE_KEY_TASK);
				} else if (item.isIflow2Update()) {
					ApplicationConfigItem app = AppSettings
							.getIflow2AppByShowId(item.getIflow2ShowId());
					if (app != null) {
						// The page address carries the app id, the user id and the session token
						// as path segments.
						String url = "https://web.product.example/mobile/createApp/list/"+app.getApp_id()+"/"+UserSession.getUserId()
								+ "/" + UserSession.getJwt();

						ActivityNavigator.startWebApp(activity, url,
								app.getName(), "7" , app.getApp_id() ,true);
					}
				} else if (item.isIflowUpdate()) {
					ApplicationConfigItem app = AppSettings
							.getIflowAppByShowId(item.getIflowShowId());
					if (app != null) {
						ActivityNavigator.startCustomFlowList(activity, app.getApp_id());
					}
				}else if (item.getType().equals("TYPE_FEED_FILE")) {
					// Before the folder opens, the stored file groups get their last-modified
					// stamp set from the latest file date. The folder opens only if
					// ChatDataManager has one.
					VisitFileGroupListContent csfContnt = ChatDataManager
							.getInstance().getVisitFileGroups();
					if (csfContnt != null) {
						csfContnt.setLast_modified_stamp(csfContnt
								.getLatelyFileModifyDate(false));
						ChatDataManager.getInstance().setVisitFileGroups(csfContnt);
					}
					VisitFileGroupListContent.VisitFileGroupContent group= ChatDataManager.getInstance().getCrmFolder();
					if(group !=null){
						Router.getInstance().open("csp/list/" + group.getId());
					}
				}else if (item.getType().equals("TYPE_FEED_WORK_BORAD")) {
					WorksInOneDayContent content =ChatDataManager.getInstance().getWorksInOneDay();
					if(content!=null && !content.isExpire()){
						ActivityNavigator.startWorkTimeCountBoard(activity, -1);
					}else{
						openApplicationChooseDefault();
					}
					
				}
			}
		});
	}
	
	/**
	 * Shared by the resting work board row and the feed tap handler. It opens the chooser with a
	 * content of type 13 and an empty extra argument.
	 */
	private void openApplicationChooseDefault(){
		ShenpiCustomValueContent content = new ShenpiCustomValueContent();
		content.setType("13");
		ActivityNavigator.startApplicationChoose(activity, content, "");
	}

	/**
	 * Returns the first key ChatDataManager holds under the prefix for the item's type. It returns
	 * an empty string when the type has no prefix or no key exists. The announcement tap is the
	 * only caller here.
	 */
	private String firstFeedTarget(FeedItem item) {

		ArrayList<String> keys = null;
		String key = "";
		if (item.getType().equals("TYPE_FEED_TASK")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("task");
		} else if (item.getType().equals("TYPE_FEED_CUSTOMER")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("customer");
		} else if (item.getType().equals("TYPE_FEED_WORK_RECORD")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("workrecord");
		} else if (item.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("workhandover");
		} else if (item.getType().equals("TYPE_FEED_DAILY_LOG")) {

			keys = ChatDataManager.getInstance().findKeysWithPrefix("dailylog");
		} else if (item.getType().equals("公告")) {

			keys = ChatDataManager.getInstance().findKeysWithPrefix("an");
		}else if (item.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("salechance");
		} else if (item.getType().equals("TYPE_FEED_SALE_TARGET")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("salestarget");
		} else if (item.getType().equals("项目")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("project");
		} else if (item.getType().equals("工作计划")) {
			keys = ChatDataManager.getInstance().findKeysWithPrefix("workplan");
		}

		if (keys != null && !keys.isEmpty()) {
			key = keys.get(0);
		}
		return key;

	}

	/**
	 * Builds a section title row. The row object from getItem is the title string itself, and it
	 * picks the branch below. The extra row and the backgrounds are reset first because header
	 * views are reused across titles.
	 */
	public View getHeaderView(int position, View convertView) {
		HeadHolder holder;
		if (convertView == null) {
			holder = new HeadHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_smart_cover_head, null);
			holder.b = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_head_root);
			holder.d = (TextView) convertView
					.findViewById(R.id.home_cover_head_title);
			holder.e = (TextView) convertView
					.findViewById(R.id.home_cover_head_count);

			holder.a = (RelativeLayout) convertView.findViewById(R.id.root);

			holder.c = (RelativeLayout) convertView
					.findViewById(R.id.new_more_root);
			holder.f = (TextView) convertView.findViewById(R.id.new_more_btn);
			convertView.setTag(holder);
			holder.g = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_check_root);
			holder.h = (TextView) convertView
					.findViewById(R.id.home_cover_check_out);

			holder.j = (RelativeLayout) convertView
					.findViewById(R.id.divide_line1);

			holder.k = (ImageView) convertView
					.findViewById(R.id.new_more_btn_left_img);
			holder.l = (ImageView) convertView
					.findViewById(R.id.index_check_right_img);
			holder.m = (ImageView) convertView.findViewById(R.id.add_more_btn);
			holder.i = convertView.findViewById(R.id.top_margin_view_task);
			convertView.setTag(holder);
		} else {
			holder = (HeadHolder) convertView.getTag();
		}
		String type = (String) (getItem(position));
		bindAttendanceHint(holder, type);

		holder.d.setText(type);
		holder.c.setVisibility(View.GONE);
		holder.b.setBackgroundResource(R.drawable.title_bg);
		holder.c.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);

		if (type.equals(TITLE_FEED)) {

			// With the work board module, the feed title needs more than one visible feed item.
			// Without that module, one item is enough.
			if (moduleFlags.containsKey("工作板")) {
				if (feedCount > 1) {
					holder.b.setVisibility(View.VISIBLE);

					holder.b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							ActivityNavigator.startHistoryFeed(activity, "");
						}
					});

					holder.i.setVisibility(View.VISIBLE);
					holder.j.setVisibility(View.VISIBLE);
					holder.e.setText("");
				} else {

					holder.b.setVisibility(View.GONE);
					holder.i.setVisibility(View.GONE);
					holder.j.setVisibility(View.GONE);
				}

			} else {
				if (feedCount > 0) {
					holder.b.setVisibility(View.VISIBLE);
					holder.i.setVisibility(View.VISIBLE);
					holder.j.setVisibility(View.VISIBLE);
					holder.e.setText("");

					holder.b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityNavigator.startHistoryFeed(activity, "");

						}
					});
				} else {

					holder.b.setVisibility(View.GONE);
					holder.i.setVisibility(View.GONE);
					holder.j.setVisibility(View.GONE);
				}

			}
		} else if (type.equals(TITLE_TODAY_TODO)) {
			holder.b.setVisibility(View.VISIBLE);
			holder.i.setVisibility(View.VISIBLE);
			holder.j.setVisibility(View.VISIBLE);
			// The badge shows the number of open tasks. An empty list instead reveals the extra
			// row, whose tap, like the add button's, starts task creation from one to two hours
			// ahead, after a professional-access check.
			holder.e.setText(jobItems.size() + "");
			holder.b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startTask(activity, 1);
				}
			});
			if (jobItems == null || jobItems.size() == 0) {

				holder.c.setVisibility(View.VISIBLE);
				holder.f.setText("你今天完成了所有任务！");
				holder.k.setImageResource(R.drawable.smart_cell_icon_good);

				holder.c.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CommonUtils.checkProfessionalAccess(activity, "")) {
							ActivityNavigator.startCreateTask(activity, "", "", "",
									CommonUtils.getOneHourLater(),
									CommonUtils.getTwoHoursLater(), true);
						}

					}
				});

				holder.m.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CommonUtils.checkProfessionalAccess(activity, "")) {
							ActivityNavigator.startCreateTask(activity, "", "", "",
									CommonUtils.getOneHourLater(),
									CommonUtils.getTwoHoursLater(), true);
						}

					}
				});
			}

		} else if (type.equals(TITLE_PROJECT)) {
			holder.b.setVisibility(View.VISIBLE);
			holder.i.setVisibility(View.VISIBLE);
			holder.j.setVisibility(View.VISIBLE);
			holder.e.setText("");
			holder.b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("project/alllist/0");
				}
			});
			// With no projects displayed, the extra row and the add button offer project creation
			// through showCreateProjectDialog, again after a professional-access check.
			if (displayProjects.size() == 0 || displayProjects == null) {

				holder.c.setVisibility(View.VISIBLE);
				holder.f.setText("新建项目");
				holder.k.setImageResource(R.drawable.smart_cover_project_index);

				holder.c.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CommonUtils.checkProfessionalAccess(activity, "")) {
							showCreateProjectDialog();
						}

					}
				});

				holder.m.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CommonUtils.checkProfessionalAccess(activity, "")) {
							showCreateProjectDialog();
						}

					}
				});
			}

		}

		return convertView;
	}

	/**
	 * Builds a section footer. The title string from getItem chooses the label, the count in
	 * parentheses and the tap target.
	 */
	public View getFooterView(final int position, View convertView) {

		FooterHolder holder;
		if (convertView == null) {
			holder = new FooterHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_smart_cover_foot, null);
			holder.a = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_foot_root);
			holder.b = (TextView) convertView
					.findViewById(R.id.home_cover_foot_text);

			convertView.setTag(holder);
		} else {
			holder = (FooterHolder) convertView.getTag();
		}
		 holder.a.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);

		String type = (String) (getItem(position));
		if (type.equals(TITLE_ALL_PROJECTS)) {
			// The count covers every loaded project, not only the ones that sortProjects selected
			// for display.
			holder.b.setText(TITLE_ALL_PROJECTS + "(" + projectItems.size()
					+ ")");
			holder.a.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Router.getInstance().open("project/alllist/0");
				}
			});
		} else if (type.equals(TITLE_ALL_COLLEAGUES)) {
			holder.b.setText(TITLE_ALL_COLLEAGUES + "(0)");
			holder.a.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ActivityNavigator.startWorkTimeCountBoard(activity, 0);
				}
			});
		} else if (type.equals(TITLE_TOMORROW_AND_LATER)) {
			// Falls back to 0 when tomorrowJobs is null.
			holder.b.setText(TITLE_TOMORROW_AND_LATER + "("
					+ (tomorrowJobs == null ? 0 : tomorrowJobs.size()) + ")");
			holder.a.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityNavigator.startTask(activity, 2);
				}
			});
		}
		return convertView;
	}

	/**
	 * Builds the work board row: the attendance prompt, a colleagues footer, and either the
	 * current work with progress and stop and finish buttons, or a resting state. The holder is
	 * mapped to the item so that bindWorkBoard can later refresh this row in place.
	 */
	public View getWorkBoardView(final int pos, View convertView) {
		WorkBoardHolder holder;
		if (convertView == null) {
			holder = new WorkBoardHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_smart_cover_work_board, null);
			holder.e = (ProgressWheel) convertView
					.findViewById(R.id.progress_bar);
			holder.g = (TextView) convertView.findViewById(R.id.progress_text);
			holder.f = (LinearLayout) convertView
					.findViewById(R.id.progress_text_root);
			holder.a = (CircleAvatar) convertView.findViewById(R.id.avatar);
			holder.h = (TextView) convertView.findViewById(R.id.task_name);
			holder.i = (LinearLayout) convertView.findViewById(R.id.task_root);
			holder.j = (RelativeLayout) convertView
					.findViewById(R.id.stop_root);
			holder.k = (RelativeLayout) convertView.findViewById(R.id.root);
			holder.c = (ImageView) convertView.findViewById(R.id.stop_name);
			holder.d = (ImageView) convertView.findViewById(R.id.finish_btn);
			holder.m = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_foot_root);
			holder.l = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_head_root);

			holder.n = (TextView) convertView
					.findViewById(R.id.home_cover_foot_text);

			holder.o = (RelativeLayout) convertView
					.findViewById(R.id.home_cover_check_root);
			holder.p = (TextView) convertView
					.findViewById(R.id.home_cover_check_out);
			holder.b = (ImageView) convertView
					.findViewById(R.id.work_board_coffee_img);
			holder.t = (TextView) convertView
					.findViewById(R.id.home_cover_time_count);

			holder.u = (ImageView) convertView
					.findViewById(R.id.index_check_right_img);

			holder.q = (LinearLayout) convertView
					.findViewById(R.id.from_root);
			holder.r = (ImageView) convertView.findViewById(R.id.from_icon);
			holder.s = (TextView) convertView.findViewById(R.id.from_text);

			holder.v = (RelativeLayout) convertView
					.findViewById(R.id.avatar_root);
			convertView.setTag(holder);
		} else {
			holder = (WorkBoardHolder) convertView.getTag();
		}
		final FeedItem item = (FeedItem) getItem(pos);
		putViewMapping(holder, item);
		bindAttendanceRow(holder);
		holder.q.setVisibility(View.GONE);
		holder.l.setBackgroundResource(R.drawable.title_bg);

		holder.l.setOnClickListener(new CommonUtils.NoOpClickListener());
		holder.m.setBackgroundResource(R.drawable.listselect_common_effect_card_foot);
		// The footer counts colleagues currently working, and shows 0 until workingCount loads.
		holder.n.setText(TITLE_ALL_COLLEAGUES
				+ "("
				+ (workingCount == null ? "0" : workingCount
						.getWorking_count()) + ")");
		holder.m.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startWorkTimeCountBoard(activity, 0);
			}
		});

		holder.l.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startWorkTimeCountBoard(activity, 0);
			}
		});

		if (item != null) {
			final WorksInOneDayContent workBoard = ChatDataManager
					.getInstance().getWorksInOneDay();
			
			holder.k.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);

			WorkBoardAdapter.bindLocation(activity, holder.q, holder.r,
					holder.s, workBoard);
			if (workBoard != null && !workBoard.isExpire()) {

				holder.c.setImageResource(R.drawable.btn_stop_n);
				holder.d.setImageResource(R.drawable.btn_finished_smart_n);

				holder.a.setVisibility(View.GONE);
				holder.f.setVisibility(View.VISIBLE);
				holder.v.setVisibility(View.GONE);

				holder.c.setVisibility(View.VISIBLE);
				holder.d.setVisibility(View.VISIBLE);
				holder.i.setPadding(CommonUtils.dpToPx(30.0F), 0, 0, 0);
				// Uses the same scaling as bindWorkBoard, so 40 percent becomes 144.
				holder.e.setProgress((int) (workBoard.getPercent() * 3.6f));
				holder.g.setText(workBoard.getLastMinute() + "");

				holder.h.setText(workBoard.getContent());
				holder.h.setTextColor(0xff333333);
				holder.t.setVisibility(View.VISIBLE);
				timeCountView = holder.t;
				holder.j.setVisibility(View.VISIBLE);

				// A no-op listener on the stop panel keeps taps on it from reaching the row's
				// open-detail listener underneath.
				holder.j.setOnClickListener(new CommonUtils.NoOpClickListener());
				holder.c.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						completeWorkBoard();
					}
				});
				final WorkBoardHolder holderRef = holder;
				holder.d.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						holderRef.d.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Uses the same fallback as bindWorkBoard when the task is not
								// stored locally.
								JobItemContent job = ChatDataManager
										.getInstance().findJobById(
												workBoard.getTask_id());
								
								if(job == null){
									job = new JobItemContent();
									job.setId(workBoard.getTask_id());
									ArrayList<GroupUser> users = new ArrayList<GroupUser>();
									users.add(ChatDataManager.getInstance()
											.getGroupUser(currentUser.getId()));

									job.setOwners(users);
								}
								
								completeJob(job);
							}
						}, 200);
					}
				});
				holder.k.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Router.getInstance().open("job/detail/" + workBoard.getTask_id());
					}
				});

			} else {
				holder.t.setVisibility(View.VISIBLE);
				holder.h.setText("今日已工作"
						+ (workingCount == null ? "0" : workingCount.getToday())
						+ "h,现在休息中");
				holder.h.setTextColor(0xff999999);
				holder.j.setVisibility(View.VISIBLE);
				holder.v.setVisibility(View.VISIBLE);
				holder.b.setImageResource(R.drawable.smart_cell_icon_coffee);
				holder.i.setPadding(0, 0, 0, 0);
				holder.c.setVisibility(View.GONE);
				holder.d.setVisibility(View.GONE);
				holder.t.setText("");
				timeCountView = holder.t;
				holder.a.setVisibility(View.VISIBLE);
				ImageLoader.getInstance()
						.displayImage(currentUser.getAvatar(), holder.a,
								DefaultBitmaps.getTransparent(), imageOptions);
				holder.e.setProgress(0);
				holder.f.setVisibility(View.GONE);
				holder.k.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openApplicationChooseDefault();
					}
				});

				// In the resting state, both the row and the stop panel open the application
				// chooser.
				holder.j.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openApplicationChooseDefault();
					}
				});

			}
		}

		return convertView;
	}

	/**
	 * Builds a task row. taskJobType selects the margins for the row's place in a group, and
	 * getView always passes 0. The method binds text, timing, priority and the finish button, and
	 * maps the holder to the task for the swipe callbacks.
	 */
	public View getTaskView(final int pos, View convertView, int taskJobType) {
		FeedHolder holder;
		if (convertView == null) {
			holder = new FeedHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_smart_cover_task, null);
			holder.b = (RelativeLayout) convertView
					.findViewById(R.id.home_task_my_task_root);
			holder.c = (TextView) convertView.findViewById(R.id.task_content);
			holder.d = (TextView) convertView.findViewById(R.id.task_time);
			holder.g = (RelativeLayout) convertView
					.findViewById(R.id.task_finish_btn);
			holder.h = (ImageView) convertView
					.findViewById(R.id.task_finish_icon);
			holder.k = (ImageView) convertView
					.findViewById(R.id.task_state_icon);
			holder.f = (TextView) convertView.findViewById(R.id.task_owner);

			holder.e = (TextView) convertView.findViewById(R.id.task_time_tip);

			holder.l = (LinearLayout) convertView
					.findViewById(R.id.task_time_root);
			holder.m = (LinearLayout) convertView.findViewById(R.id.task_root);

			holder.n = (RelativeLayout) convertView.findViewById(R.id.back);
			holder.o = (LinearLayout) convertView.findViewById(R.id.back_btn);
			holder.p = (ImageView) convertView.findViewById(R.id.back_image);
			holder.q = (TextView) convertView.findViewById(R.id.back_text);
			holder.r = (RelativeLayout) convertView
					.findViewById(R.id.back_left);
			holder.s = (LinearLayout) convertView.findViewById(R.id.back_left_btn);
			holder.t = (ImageView) convertView.findViewById(R.id.back_left_image);
			holder.u = (TextView) convertView
					.findViewById(R.id.back_left_text);
			holder.a = (RelativeLayout) convertView.findViewById(R.id.front);
			holder.B = (RelativeLayout) convertView.findViewById(R.id.divide_line);

			holder.D = (RelativeLayout) convertView
					.findViewById(R.id.background_layout_task);

			holder.F = convertView.findViewById(R.id.top_margin_view_task);
			convertView.setTag(holder);

		} else {
			holder = (FeedHolder) convertView.getTag();
		}
		// Reused rows get their height reset to wrap content, so every bind measures to its
		// content.
		ViewGroup.LayoutParams p = convertView.getLayoutParams();
		if(p!=null){
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			convertView.setLayoutParams(p);
		}
		
		final JobItemContent content = (JobItemContent) getItem(pos);
		
		putViewMapping(holder, content);

		if (content != null) {
			
			holder.B.setVisibility(View.VISIBLE);
			// A sole task gets 3 and 6 margins on both swipe panels. Type 0 uses 3 and 3, type 1
			// uses 0 and 6 with no divider, and any other value uses 0 on all sides.
			if (jobItems.size() == 1) {

				holder.F.setVisibility(View.GONE);
				holder.b.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
				holder.b.setPadding(0, paddingSmall, 0, paddingSmall);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.r
						.getLayoutParams();
				params.setMargins(0, 3, 0, 6);
				holder.r.setLayoutParams(params);
				RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) holder.n
						.getLayoutParams();
				newParams.setMargins(0, 3, 0, 6);
				holder.n.setLayoutParams(newParams);

				holder.B.setVisibility(View.VISIBLE);
			} else if (taskJobType == 0) {
				holder.F.setVisibility(View.GONE);
				holder.b.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
				holder.b.setPadding(0, paddingSmall, 0, paddingSmall);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.r
						.getLayoutParams();
				params.setMargins(0, 3, 0, 3);
				holder.r.setLayoutParams(params);
				RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) holder.n
						.getLayoutParams();
				newParams.setMargins(0, 3, 0, 3);
				holder.n.setLayoutParams(newParams);
			} else if (taskJobType == 1) {
				holder.F.setVisibility(View.GONE);
				holder.b.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
				holder.b.setPadding(0, paddingSmall, 0, paddingSmall);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.r
						.getLayoutParams();
				params.setMargins(0, 0, 0, 6);
				holder.r.setLayoutParams(params);
				RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) holder.n
						.getLayoutParams();
				newParams.setMargins(0, 0, 0, 6);
				holder.n.setLayoutParams(newParams);
				holder.B.setVisibility(View.GONE);
			} else {
				holder.F.setVisibility(View.GONE);
				holder.b.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
				holder.b.setPadding(0, paddingSmall, 0, paddingSmall);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.r
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				holder.r.setLayoutParams(params);
				RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) holder.n
						.getLayoutParams();
				newParams.setMargins(0, 0, 0, 0);
				holder.n.setLayoutParams(newParams);
			}
			
		}

		holder.c.setText(CommonUtils.buildJobTextWithIcons(content, activity));

		String startRemindTime = content.getTodayVaildRemindTime();
		String startTime = content.getStart_date();
		String end_date_normal = content.getEnd_date_normal();
		// Timing precedence is: expired first, then a reminder together with a start date, then a
		// start date with or without an end, then a reminder alone, and finally the due time.
		if (content.isJobExired()) {
			holder.d.setText("过期");
			holder.d.setTextColor(0xff999999);

			holder.e.setVisibility(View.GONE);
		} else {
			holder.d.setTextColor(0xff555555);
			holder.e.setVisibility(View.VISIBLE);
			if (!startRemindTime.equals("") && !startTime.equals("")) {
				holder.e.setText("提醒");
				// The remind setting is parsed as an int, with 0 as the fallback, and the
				// resulting time is shown as a clock time.
				String timeValue = content
						.getRemindTime(CommonUtils.parseIntOrDefault(
								startRemindTime, 0));
				holder.d.setText(CommonUtils.toTimeOnly(timeValue));
			} else if (!startTime.equals("")) {

				if (end_date_normal.equals("")) {
					holder.e.setText("开始");
					if (content.isJobStartToday()) {
						holder.d.setText(CommonUtils.toTimeOnly(startTime));
					} else {
						holder.d.setText(CommonUtils.toMonthDay(startTime));
					}

				} else {
					// With both dates, the tip shows the end and the main text shows the start.
					// Each appears as a clock time when it falls on today, and as month and day
					// otherwise.
					if (content.isJobEndToday()) {
						holder.e.setText(CommonUtils.toTimeOnly(end_date_normal));
					} else {
						holder.e.setText(CommonUtils.toMonthDay(end_date_normal));
					}

					if (content.isJobStartToday()) {
						holder.d.setText(CommonUtils.toTimeOnly(startTime));
					} else {
						holder.d.setText(CommonUtils.toMonthDay(startTime));
					}

				}

			} else if (!startRemindTime.equals("")) {
				holder.e.setText("提醒");
				String timeValue = content
						.getRemindTime(CommonUtils.parseIntOrDefault(
								startRemindTime, 0));
				holder.d.setText(CommonUtils.toTimeOnly(timeValue));
			} else {
				holder.e.setText("到期");
				holder.d.setText(CommonUtils.toTimeOnly(end_date_normal));
			}

		}

		// Priority icon widths differ by level: 50 dp for 3-very_important and 30 dp for
		// 2-important. For any other level the icon is gone.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.k
				.getLayoutParams();
		if (content.getLevel().equals("3-very_important")) {
			holder.k.setVisibility(View.VISIBLE);
			holder.k.setImageResource(R.drawable.veryimportant);
			params.width = CommonUtils.dpToPx(50.0F);
			holder.k.setLayoutParams(params);
		} else if (content.getLevel().equals("2-important")) {
			holder.k.setVisibility(View.VISIBLE);
			holder.k.setImageResource(R.drawable.important);
			params.width = CommonUtils.dpToPx(30.0F);
			holder.k.setLayoutParams(params);
		} else {
			holder.k.setVisibility(View.GONE);
		}

		final FeedHolder holderRef = holder;
		holder.g.setVisibility(View.VISIBLE);
		// A tap marks the row done at once, with the checked icon, strike-through and gray text,
		// and then completes the task 200 ms later through the text view's handler.
		holder.g.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				holderRef.h
						.setImageResource(R.drawable.ic_select);
				int flags = holderRef.c.getPaintFlags();
				holderRef.c.getPaint().setFlags((flags | Paint.STRIKE_THRU_TEXT_FLAG));
				holderRef.c.setTextColor(0xff777777);
				holderRef.c.postDelayed(new Runnable() {

					@Override
					public void run() {
						completeJob(content);
					}
				}, 200);
			}
		});

		// While a submit for this task is in flight, a rebound row keeps the done look and
		// disables the finish button. Otherwise the strike-through flag is cleared, since a reused
		// row can still carry it from the last task it showed.
		if (AsyncSubmitTask.isSubmitting(content.getId())) {
			holder.h
					.setImageResource(R.drawable.ic_select);
			int flags = holder.c.getPaintFlags();
			holder.c.getPaint().setFlags((flags | Paint.STRIKE_THRU_TEXT_FLAG));
			holder.c.setTextColor(0xff777777);
			holder.g.setEnabled(false);
		} else {
			holder.h.setImageResource(R.drawable.btn_finish_n);
			int flags = holder.c.getPaintFlags();

			holder.c.getPaint().setFlags((flags & (~Paint.STRIKE_THRU_TEXT_FLAG)));
			holder.c.setTextColor(0xff333333);

			holder.g.setEnabled(true);
		}

		// Tapping the card opens the task detail, positioned on this task within the whole open
		// list.
		holder.b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobPicker(content.getId());
			}
		});

		return convertView;
	}

	/**
	 * Joins owner nicknames with commas and ends with a suffix; when there are more than three
	 * owners, it stops after the third and adds the total. [A] gives A plus the suffix, [A,B,C]
	 * gives A,B,C plus the suffix, and five owners give A,B,C followed by the count 5. Null or
	 * empty owners give an empty string.
	 */
	public String buildOwnerNames(String status, ArrayList<GroupUser> owners) {
		String ownerDesc = "";

		if (owners == null || owners.isEmpty()) {
			return ownerDesc;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < owners.size(); i++) {
			sb.append(owners.get(i).getNickname());
			if (i == 2 && owners.size() > 3) {
				sb.append("等" + owners.size() + "人负责");
				break;
			}
			if (i < owners.size() - 1) {
				sb.append(",");
			} else {
				sb.append("负责");
			}
		}
		ownerDesc = sb.toString();

		return ownerDesc;
	}

	/**
	 * Collects every open task id in list order and opens the detail screen at the index of
	 * taskId. An id not in jobItems opens nothing, and a duplicate id resolves to its last
	 * occurrence.
	 */
	public void showJobPicker(String taskId) {

		ArrayList<String> taskIds = new ArrayList<String>();
		int index = -1;
		for (int i = 0; i < jobItems.size(); i++) {
			JobItemContent item = jobItems.get(i);
			taskIds.add(item.getId());
			if (item.getId().equals(taskId)) {
				index = i;
			}
		}

		if (index != -1) {
			ActivityNavigator.startJobDetail(activity,
					currentUser.getNickname(), index, taskIds);
		}

	}

	/**
	 * The single reload point. The job-count listener runs first, so it gets the size of jobItems
	 * from before the reload. Feeds and jobs then reload, opened rows close on the SwipeListView,
	 * the holder map empties, projects reload and sort, and module flags rebuild. Only after that
	 * does the base class redraw and the item-count listener receive the new getCount.
	 */
	@Override
	public void notifyDataSetChanged() {

		if (jobCountListener != null) {
			jobCountListener.onCountChanged(jobItems.size());
		}

		Log.i("smartdebug", "1");
		FeedManager.refreshItems();
		loadJobData();
		((SwipeListView) listView).closeOpenedItems();
		// Emptied so that holder-to-object pairs from the old data can no longer be matched by the
		// swipe callbacks; the row builders refill it as views bind.
		viewHolderMap.clear();

		projectItems = ChatDataManager.getInstance().getProjectList();

		sortProjects();

		// Rebuilt from scratch on every refresh, so a module that becomes unavailable drops out of
		// getCount and getItem at once.
		moduleFlags = new HashMap<String, String>();
		if (ChatDataManager.getInstance().isAppAvailable("项目")) {
			moduleFlags.put(TITLE_PROJECT, TITLE_PROJECT);
		}
		if (ChatDataManager.getInstance().isAppAvailable("考勤")) {
			moduleFlags.put("考勤", "考勤");
		}
		if (ChatDataManager.getInstance().isAppAvailable("工作板")) {
			moduleFlags.put("工作板", "工作板");
		}
		super.notifyDataSetChanged();

		if (itemCountListener != null) {
			itemCountListener.onItemCountChanged(getCount());
		}
	}

	/**
	 * Must exceed every value that getItemViewType returns. That method yields 0 through 6, and
	 * this returns 7.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_UNUSED_C;
	}

	/**
	 * Overwrites the entry of a reused holder, so each holder maps to the object it last bound.
	 */
	public void putViewMapping(Object key, Object value) {
		viewHolderMap.put(key, value);
	}

	public boolean isSameObject(Object a, Object b) {
		return a == b;
	}

	/**
	 * Scans linearly and compares by identity, not equals, returning the first holder found. If
	 * two holders last showed the same object, which one comes back depends on HashMap iteration
	 * order. Returns null when no bound row shows the object.
	 */
	public Object findKeyByValue(Object val) {
		for (Map.Entry<Object, Object> entry : viewHolderMap.entrySet()) {
			if (isSameObject(val, entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public void onOpened(int position, boolean selected) {

	}

	@Override
	public void onClosed(int position, boolean selected) {
	}

	@Override
	public void onListChanged() {
	}

	/**
	 * Maps the drag distance beyond 90 dp onto 0 to 100 over the next 130 dp, rounds down to a
	 * multiple of 10 and caps the result at 100. At 155 dp, 65/130 gives 50. At 180 dp, 69.2
	 * truncates to 69 and then to 60. Past 220 dp the result stays at 100. Callers use it only
	 * past 90 dp, where the result is never negative.
	 */
	public static int percentFromDistance(float moved) {
		float p = (moved - CommonUtils.dpToPx(90.0F)) * 100f
				/ (CommonUtils.dpToPx(220.0F) - CommonUtils.dpToPx(90.0F));
		int q = ((int) p) / 10 * 10;
		q = Math.min(100, q);
		return q;
	}

	/**
	 * Clamps the same 90 to 220 dp span to a fraction t between 0 and 1. Red runs from 150 to 65,
	 * green from 215 to 131 and blue from 87 to 241, always fully opaque. Halfway, at 155 dp, the
	 * color is about 107, 173, 164.
	 */
	public static int colorForDistance(float moved) {
		// blends the swipe background color as the row is dragged further
		float p = Math.max(0.0F, Math.min(1.0F, (moved - CommonUtils.dpToPx(90.0F))
				/ (CommonUtils.dpToPx(220.0F) - CommonUtils.dpToPx(90.0F))));
		float p0 = 1.0F - p;
		int color = (int) (241 * p + 87 * p0) | ((int) (150 * p0 + 65 * p) << 16
				| 0xff000000 | (int) (215 * p0 + 131 * p) << 8);
		return color;
	}

	/**
	 * Recolors the swipe panels while a row is dragged. List positions include the list's header
	 * views, which are subtracted before getItem, and only rows with a bound holder change.
	 */
	@Override
	public void onMove(int position, float moved) {
		if (position >= listView.getHeaderViewsCount()) {
			if (moved > 0) {
				Object obj = getItem(position - listView.getHeaderViewsCount());
				if (obj != null) {
					if (obj instanceof JobItemContent) {

						final JobItemContent content = (JobItemContent) obj;
						if (content != null) {
							FeedHolder holder = (FeedHolder) findKeyByValue(content);
							if (holder != null) {
								// A right drag on a task past 90 dp shows the progress percent on
								// a color that shifts with distance, and moves the label along 80
								// dp behind the finger. Short of 90 dp, the panel turns gray with
								// a fixed prompt.
								if (moved > CommonUtils.dpToPx(90.0F)) {
									int percent = percentFromDistance(moved);
									holder.r.setBackgroundColor(colorForDistance(moved));
									holder.u.setText(percent + "%");
									holder.t.setVisibility(View.GONE);
									ViewHelper.setTranslationX(holder.s, moved
											- CommonUtils.dpToPx(80.0F));
								} else {
									holder.r.setBackgroundColor(0xff999999);
									holder.u.setText("调整进度");
									holder.t.setVisibility(View.GONE);
									ViewHelper.setTranslationX(holder.s, 10.0F);
								}
							}
						}
					} else if (obj instanceof FeedItem) {
						FeedItem item = (FeedItem) obj;
						if (item != null) {
							FeedHolder holder = (FeedHolder) findKeyByValue(item);
							if (holder != null) {
								if (moved > CommonUtils.dpToPx(90.0F)) {
									holder.r.setBackgroundColor(0xffFFBC00);
								} else {
									holder.r.setBackgroundColor(0xff999999);
								}
							}
						}
					}

				}
			} else {

				Object obj = getItem(position - listView.getHeaderViewsCount());
				if (obj != null) {
					if (obj instanceof JobItemContent) {

						final JobItemContent content = (JobItemContent) obj;
						if (content != null) {
							FeedHolder holder = (FeedHolder) findKeyByValue(content);
							if (holder != null) {
								// A left drag on a task past 140 dp shows a red panel with one
								// label, past 80 dp an amber panel with another, and otherwise
								// gray. The label rests at screen width minus 100 dp and moves
								// left by however far the drag exceeds 80 dp; at minus 100 dp it
								// sits 20 dp left of rest.
								if (moved < -CommonUtils.dpToPx(140.0F)) {
									holder.n.setBackgroundColor(0xffdc4437);
									holder.q.setText("推迟");

									holder.p.setVisibility(View.INVISIBLE);
									ViewHelper.setTranslationX(holder.o,
											CommonUtils
													.getScreenWidthMinusDp(
															activity, 100)
													+ (CommonUtils.dpToPx(80.0F) + moved));

								} else if (moved < -CommonUtils.dpToPx(80.0F)) {
									holder.n.setBackgroundColor(0xfff5b400);
									holder.q.setText("开始");

									holder.p.setVisibility(View.INVISIBLE);
									ViewHelper.setTranslationX(holder.o,
											CommonUtils
													.getScreenWidthMinusDp(
															activity, 100)
													+ (CommonUtils.dpToPx(80.0F) + moved));
								} else {
									holder.n.setBackgroundColor(0xff999999);
									holder.q.setText("开始");
									holder.p.setVisibility(View.INVISIBLE);
									ViewHelper.setTranslationX(holder.o, CommonUtils.getScreenWidthMinusDp(activity, 100));
								}

							}
						}
					} else if (obj instanceof FeedItem) {
						FeedItem item = (FeedItem) obj;
						if (item != null) {
							FeedHolder holder = (FeedHolder) findKeyByValue(item);
							if (holder != null) {

								// Only the work board feed item has a left action, and only while
								// a current work with a non-empty id exists. Other feed rows show
								// a blank gray panel.
								if (item.getType().equals(
										"TYPE_FEED_WORK_BORAD")) {
									WorksInOneDayContent content = ChatDataManager
											.getInstance().getWorksInOneDay();
									if (content != null
											&& !content.getId().equals("")) {

										holder.q.setText("停止");
										if (moved < -CommonUtils.dpToPx(80.0F)) {
											holder.n.setBackgroundColor(0xffdc4437);
										} else {
											holder.n.setBackgroundColor(0xff999999);
										}

									} else {
										holder.q.setText("");
										holder.n.setBackgroundColor(0xff999999);
									}

								} else {
									holder.q.setText("");
									holder.n.setBackgroundColor(0xff999999);
								}
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Decides what a released drag does. dismiss and leaveTowardsSwipe are cleared first, so only
	 * a branch that wants the row removed sets them. Those branches rely on onDismiss to carry out
	 * the actual work.
	 */
	@Override
	public void onSwipeEnd(int position, float moved,
			SwipeListView.SwipeDecision swipeActionType) {
		swipeActionType.dismiss = false;
		swipeActionType.leaveTowardsSwipe = false;

		if (position >= listView.getHeaderViewsCount()) {
			int pos = position - listView.getHeaderViewsCount();
			Object obj = getItem(pos);

			if (obj != null) {
				if (obj instanceof JobItemContent) {

					final JobItemContent content = (JobItemContent) obj;
					if (content != null) {
						if (moved > 0) {
							if (moved > CommonUtils.dpToPx(90.0F)) {
								final int progress = percentFromDistance(moved);
								// Dragging to 100 completes the task. If completion feedback is
								// required, completeJob passes the task to the feedback callback
								// at once. Otherwise position pos is stored as action 1 in
								// swipeActions, and onDismiss(int[]) completes it when it receives that
								// position.
								if (progress == 100) {
									if (content.isJobDoneFeedback()) {
										swipeActionType.dismiss = false;
										completeJob(content);
									} else {
										swipeActions.put(pos, 1);
										swipeActionType.dismiss = true;
										swipeActionType.leaveTowardsSwipe = true;
										swipeActionType.slideBack = true;
									}

								} else {
									// Below 100, the progress is sent to the server for the
									// current user. On completion, the local owner's progress is
									// updated and a toast shows, without a list refresh.
									ProgressCommentRequest task1 = new ProgressCommentRequest(
											content.getId(), progress + "", "",
											currentUser.getId());
									task1.setListener(new RequestCallback() {

										@Override
										public void onStart() {
										}

										@Override
										public void onComplete(BaseContent response) {
											GroupUser owner = content
													.findOwner(currentUser
															.getId());
											if (owner != null) {
												owner.setProgress(progress + "");
												CommonUtils.showProgressToast(
														content, owner);
											}

										}
									});
									// dismiss stays false, so the row slides back and stays in the
									// list after a progress update.
									task1.execute2();
									swipeActionType.dismiss = false;
								}

							}
						} else {
							if (moved < -CommonUtils.dpToPx(140.0F)) {
								// Tasks whose id starts with offline get a notice dialog instead
								// of either left action.
								if (content.getId().startsWith("offline")) {
									DialogUtils2.createTitledDialog(activity, "")
											.setMessage("任务还没有创建")
											.setPositiveButton("知道了",
													null).show();
									return;
								}

								// Only tasks the user may edit open the delay dialog, and a
								// successful change refreshes the list. Other tasks get a notice
								// instead.
								if (content.checkEditRight()) {
									new TaskDelayDialog(activity, content,
											new TaskDelayDialog.OnDelaySetListener() {

												@Override
												public void onDelaySet(
														boolean isChanged) {
													if (isChanged) {
														CommonUtils.showToast(
																"操作成功",
																10);
														notifyDataSetChanged();

													} else {
														CommonUtils.showToast(
																"操作失败",
																10);

													}

												}
											}).show();
								} else {
									DialogUtils2.createTitledDialog(activity, "")
											.setMessage(
													"这是别人分配给你的任务，你没有权限修改截止日期。")
											.setPositiveButton("知道了",
													null).show();
								}

							} else if (moved < -CommonUtils.dpToPx(80.0F)) {
								if (content.getId().startsWith("offline")) {
									DialogUtils2.createTitledDialog(activity, "")
											.setMessage("任务还没有创建")
											.setPositiveButton("知道了",
													null).show();
									return;
								}
								// Between 80 and 140 dp, the task starts through a location
								// request. The submit progress shows before the location lookup.
								// On success, the returned work's start time is set from the
								// server time, the work is saved as current, and the list
								// refreshes.
								LocationTask task1 = new LocationTask(
										content.getId(), CommonUtils.getJobDisplayText(content));
								task1.setListener(new RequestCallback() {

									@Override
									public void onComplete(BaseContent response) {
										activity.dismissProgress();
										if (CommonUtils.checkResponseSuccess(
												response, activity, false)) {
											CommonUtils.showToast("操作成功",
													10);
											WorkBoardMyNowContent newContent = (WorkBoardMyNowContent) response;

											newContent.getData()
													.refreshStartTime(
															newContent
																	.getServer_time());

											ChatDataManager.getInstance()
													.saveWorksInOneDay(newContent.getData());
											notifyDataSetChanged();
										}
									}

									@Override
									public void onStart() {
									}
								});
								activity.showSubmitProgress();
								task1.requestLocation(activity);

								swipeActionType.dismiss = false;
							}
						}

					}
				} else if (obj instanceof FeedItem) {
					// Past 90dp, feed rows only set the flags; onDismiss(int[]) then marks the item read.
					if (moved > CommonUtils.dpToPx(90.0F)) {
						swipeActionType.dismiss = true;
						swipeActionType.leaveTowardsSwipe = true;
						swipeActionType.slideBack = true;
					} else if (moved < -CommonUtils.dpToPx(80.0F)) {
						// A left drag past 80 dp on the work board item ends the current work
						// through a LookupRequest and then clears the saved work. Other feed types
						// do nothing on a left drag.
						FeedItem item = (FeedItem) obj;
						if (item
								.getType()
								.equals("TYPE_FEED_WORK_BORAD")) {

							WorksInOneDayContent content = ChatDataManager
									.getInstance().getWorksInOneDay();
							if (content != null && !content.getId().equals("")) {
								LookupRequest request = new LookupRequest(
										content.getId());
								request.setListener(new RequestCallback() {

									@Override
									public void onComplete(BaseContent response) {
										activity.dismissProgress();
										if (CommonUtils.checkResponseSuccess(
												response, activity, false)) {
											CommonUtils.showToast("操作成功",
													10);
											notifyDataSetChanged();

											ChatDataManager
													.getInstance()
													.saveWorksInOneDay(
															(WorksInOneDayContent) null);
										}
									}

									@Override
									public void onStart() {
										activity.showSubmitProgress();
									}
								});
								request.execute2();
							}

							swipeActionType.dismiss = false;
						}
					}
				}
			}

		}

	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean shown) {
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

	/**
	 * Runs the deferred swipe actions. Each list position is converted by removing the header
	 * views, and the loop stops at the first position that has no item. Task rows run their stored
	 * action and drop its entry, and feed rows are marked read.
	 */
	@Override
	public void onDismiss(int[] reverseSortedPositions) {

		for (int i = 0; i < reverseSortedPositions.length; i++) {
			int position = reverseSortedPositions[i]
					- listView.getHeaderViewsCount();
			Object obj = getItem(position);
			if (obj == null) {
				break;
			}
			if (obj instanceof JobItemContent) {
				JobItemContent content = (JobItemContent) obj;
				if (swipeActions.containsKey(position)) {
					int action = swipeActions.get(position);
					if (action == 1) {
						completeJob(content);

					} else if (action == 2) {
						deleteJob(content);
					}
					swipeActions.remove(position);
				}
			} else if (obj instanceof FeedItem) {
				FeedItem item = (FeedItem) obj;
				markFeedRead(item);

			}

		}

	}

	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

	@Override
	public void onVisibilityChanged(int position, boolean shown) {
	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {

	}

	@Override
	public void onFirstListItem() {
	}

	@Override
	public void onLastListItem() {

	}

	/**
	 * Only task rows and feed rows other than the work board can be swiped. The list's header
	 * views, title and footer strings, and project rows cannot.
	 */
	@Override
	public boolean canSwipe(int position) {
		if (position < listView.getHeaderViewsCount()) {
			return false;
		}

		Object obj = getItem(position - listView.getHeaderViewsCount());
		if (obj == null) {
			return false;
		}
		if (obj instanceof JobItemContent) {
			return true;
		}
		if (obj instanceof FeedItem) {
			if (((FeedItem) obj).getType().equals(
					"TYPE_FEED_WORK_BORAD")) {
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Tasks that need completion feedback go to jobDoneListener and are not submitted here. All
	 * others complete at once with an empty note.
	 */
	public void completeJob(JobItemContent content) {
		if (content.isJobDoneFeedback()) {
			jobDoneListener.onJobItemClicked(content);
		} else {

			completeJobWithNote(content, "");
		}

	}

	/**
	 * Marks the current user's owner entry complete before any request, so the row updates right
	 * away. Online tasks with a server id submit through AsyncSubmitTask; otherwise TaskSyncTask
	 * records the completion and the callback reports success at once. A failure sets the status
	 * back to 3-accept and refreshes. Nothing happens when the user is not an owner.
	 */
	public void completeJobWithNote(final JobItemContent content,
			String feedback) {
		final GroupUser owner = content.findOwner(currentUser.getId());

		AsyncSubmitTask.SubmitCallback callback = new AsyncSubmitTask.SubmitCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(GroupUser user, boolean success) {
				if (success) {
					markOwnerComplete(content);
					notifyDataSetChanged();
				} else {
					owner.setStatu("3-accept");
					CommonUtils.showToast("任务完成失败，请重新提交", 10);
					notifyDataSetChanged();
				}
			}
		};

		WorksInOneDayContent currentWork = ChatDataManager.getInstance()
				.getWorksInOneDay();
		if (owner != null) {
			owner.setStatu("5-complete");

			if (CommonUtils.isNetworkConnected(activity)
					&& !content.getId().startsWith("offline")) {
				String usedId = null;
				// When this task is the one on the work board, the current work's id goes along
				// with the submit; otherwise null is sent.
				if (currentWork != null && content.getId().equals(currentWork.getTask_id())) {
					usedId = currentWork.getId();
				}

				AsyncSubmitTask task = new AsyncSubmitTask(null,
						"5-complete", owner, "",
						content.getId(), feedback, usedId,
						callback);

				// Runs on the request executor shared with the other requests.
				task.executeOnExecutor(BaseRequest.executor);
			} else {

				TaskSyncTask.completeTask(activity, content.getId(), "",
						feedback);
				callback.onResult(owner, true);
			}

			// Refreshes immediately with the early status; the callback refreshes again when the
			// result arrives.
			notifyDataSetChanged();
		}

	}

	/**
	 * Removes each id in the subtasks order from ChatDataManager; a null order is skipped.
	 */
	private void deleteSubtasks(JobItemContent content) {
		if (content.getSubtasks_order() != null) {
			for (String childId : content.getSubtasks_order()) {
				ChatDataManager.getInstance().removeJobItem(childId);
			}
		}
	}

	/**
	 * Removes the task from the store before asking, so the trailing refresh hides it while the
	 * dialog is open. Every path that does not delete puts the task back with addOrUpdateJob and
	 * refreshes: the negative button, a dialog cancel, a task cancel and a server failure.
	 */
	public void deleteJob(final JobItemContent content) {
		// save and remove at first
		ChatDataManager.getInstance().removeJobItem(content.getId());
		AlertDialog.Builder deleteDialog = DialogUtils2
				.createTitledDialog(activity, "确定删除任务?");

		deleteDialog.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String cycle = content.getIs_cycle();
						AsyncCancelableTask task = new AsyncCancelableTask(
								activity, content.getId(), cycle,
								new AsyncCancelableTask.ResultListener() {

									@Override
									public void onResult(String json,
											boolean success) {
										if (success) {

											// On success, the task and its subtasks leave the
											// local data before the refresh.
											jobItems.remove(content);
											deleteSubtasks(content);
											notifyDataSetChanged();
										} else {
											ChatDataManager.getInstance()
													.addOrUpdateJob(content);
											notifyDataSetChanged();
											CommonUtils.showToast("删除失败",
													10);
										}

									}
								});

						task.setCancelCallback(new AsyncCancelableTask.CancelCallback() {

							@Override
							public void onCancel2() {
								ChatDataManager.getInstance().addOrUpdateJob(
										content);
								notifyDataSetChanged();
							}
						});

						task.start();
					}
				});

		deleteDialog.setNegativeButton("否",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ChatDataManager.getInstance().addOrUpdateJob(content);
						notifyDataSetChanged();
					}

				});

		deleteDialog.show().setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				ChatDataManager.getInstance().addOrUpdateJob(content);

				notifyDataSetChanged();

			}
		});

		notifyDataSetChanged();

	}

	/**
	 * Hides the item and stores a per-type marker. The work board is ignored in ChatDataManager.
	 * The birthday row stores today's ignore date and sets its count to zero. The check-in row
	 * saves the current time under a key ending in the id from getCom_info(). Other types are only
	 * hidden.
	 */
	public void markFeedRead(FeedItem item) {
		item.setHidden(true);
		if (item.getType().equals("TYPE_FEED_WORK_BORAD")) {
			ChatDataManager.getInstance().ignoreWorksInOneDay();
		} else if (item.getType().equals("TYPE_FEED_BIRTHDAY")) {
			ChatDataManager.getInstance().saveBirthdayIgnoreDate(
					CommonUtils.getCurrentDateTime());
			item.setCount(0);
		} else if (item.getType().equals("TYPE_FEED_CHECKIN")) {
			String userId = UserSession.getCurrentUser().getCom_info().getId();
			DateTime nowValue = DateTime.now(TimeZone.getDefault());
			// No time is saved when that id is null.
			if(userId!=null){
				AppSettings.putConfigString("CHECK_IN_IGNORED_TIME_KEY"
						+ userId, nowValue.format("YYYY-MM-DD hh:mm:ss"));
			}
		
		}
		notifyDataSetChanged();

	}

	public JobCountListener getJobCountListener() {
		return jobCountListener;
	}

	public void setJobCountListener(JobCountListener jobCountListener) {
		this.jobCountListener = jobCountListener;
	}

	/**
	 * Only task rows open to the right; feed rows, including the work board, and every other row
	 * return false. The position is header-adjusted only when listView is set.
	 */
	@Override
	public boolean canOpenToRight(int position) {

		if (listView != null) {
			position = position - listView.getHeaderViewsCount();
		}
		Object obj = getItem(position);
		if (obj != null && obj instanceof JobItemContent) {
			return true;
		}
		if (obj != null && (obj instanceof FeedItem)) {
			if (((FeedItem) obj).getType().equals(
					"TYPE_FEED_WORK_BORAD")) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean canOpenToLeft(int position) {

		return true;
	}

	/**
	 * Receives the open-task count at the start of every notifyDataSetChanged.
	 */
	public interface JobCountListener {
		void onCountChanged(int count);
	}

	/**
	 * Receives the result of getCount at the end of every notifyDataSetChanged.
	 */
	public interface ItemCountListener {
		void onItemCountChanged(int count);
	}

	/**
	 * Counts the rows and, as a side effect, refreshes feedCount and projectCount for getItem and
	 * getItemViewType. The count is the feed title plus the feed items, the tasks, the today title
	 * and the footer after them (the added 2), and, with the project module, a title, the projects
	 * and a footer. For example, 2 feed items, 3 tasks and 2 projects give 3 + 3 + 4 + 2 = 12.
	 */
	@Override
	public int getCount() {
		feedCount = FeedManager.countVisible();
		int count = feedCount + 1;
		count += jobItems.size();
		if (moduleFlags.containsKey(TITLE_PROJECT)) {
			projectCount = displayProjects.size();
			count += projectCount;
			count += 1;
			count += 1;
		}
		count += 2;

		return count;
	}

	// rows: feed section, today's tasks with their footer, then the optional project section
	@Override
	public Object getItem(int position) {

		// Walks the sections in order, subtracting each one's size. With 2 feed items, 3 tasks, 2
		// projects and no work board module, position 0 is the feed title, 1 and 2 are feed items,
		// and 3 is the today title. Positions 4 to 6 are tasks, 7 is the footer, 8 is the project
		// title, 9 and 10 are projects, and 11 is the all-projects footer.
		int actualPos = position;
		if (!moduleFlags.containsKey("工作板")) {
			if (actualPos == 0) {
				return TITLE_FEED;
			}
			if (actualPos - 1 < feedCount) {
				return FeedManager.getVisibleItem(actualPos - 1);
			}
		} else {
			// With the work board module, the first visible feed item comes first and the feed
			// title moves to position 1. Positions 2 through feedCount show items 1 through
			// feedCount minus 1, so the section still spans feedCount plus 1 rows.
			if (actualPos == 0) {
				return FeedManager.getVisibleItem(actualPos);
			}
			if (actualPos == 1) {
				return TITLE_FEED;
			}
			if (actualPos - 1 < feedCount) {
				return FeedManager.getVisibleItem(actualPos - 1);
			}
		}

		actualPos = actualPos - feedCount - 1;
		if (actualPos == 0) {
			return TITLE_TODAY_TODO;
		}

		actualPos -= 1;
		// With no tasks, the footer directly follows the today title.
		if (jobItems.size() != 0) {
			if (actualPos < jobItems.size()) {
				return jobItems.get(actualPos);
			}
			if (actualPos == jobItems.size()) {
				return TITLE_TOMORROW_AND_LATER;
			}
			actualPos -= jobItems.size();
		} else {
			if (actualPos == jobItems.size()) {
				return TITLE_TOMORROW_AND_LATER;
			}
		}

		actualPos -= 1;

		// Without the project module, positions past the footer return null.
		if (moduleFlags.containsKey(TITLE_PROJECT)) {
			if (projectCount != 0) {
				if (actualPos == 0) {
					return TITLE_PROJECT;
				}
				// Every position after the displayed projects returns the all-projects footer;
				// getCount counts only one such row.
				if (actualPos - 1 < projectCount) {
					return displayProjects.get(actualPos - 1);
				} else {
					return TITLE_ALL_PROJECTS;
				}

			} else {
				if (actualPos == 0) {
					return TITLE_PROJECT;
				} else {
					return TITLE_ALL_PROJECTS;
				}
			}
		}

		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	/**
	 * Dispatches on getItemViewType. Task rows always get layout type 0, which uses 3 and 3
	 * margins unless only one task exists.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		View view = null;
		if (type == VIEW_TYPE_TASK) {
			view = getTaskView(position, convertView, 0);
		} else if (type == VIEW_TYPE_FEED) {
			view = getFeedView(position, convertView);
		} else if (type == VIEW_TYPE_HEADER) {
			view = getHeaderView(position, convertView);
		} else if (type == VIEW_TYPE_PROJECT) {
			view = getProjectView(position, convertView);
		} else if (type == VIEW_TYPE_WORK_BOARD) {
			view = getWorkBoardView(position, convertView);
		} else if (type == VIEW_TYPE_FOOTER) {
			view = getFooterView(position, convertView);
		}
		return view;

	}

	/**
	 * Mirrors the layout of getItem but decides by position arithmetic, except in the feed
	 * section, where it inspects the row object: the work board item, a title string or a feed
	 * item. In the 12-row example, 3 is a header, 4 to 6 are tasks, 7 is a footer, 8 is a header,
	 * 9 and 10 are projects, and 11 is a footer. It returns 0 only for positions past the last row
	 * when the project module is off.
	 */
	@Override
	public int getItemViewType(int position) {

		int itemType;
		if (position < feedCount + 1) {
			if (getItem(position) instanceof FeedItem
					&& ((FeedItem) getItem(position)).getType().equals(
							"TYPE_FEED_WORK_BORAD")) {
				itemType = VIEW_TYPE_WORK_BOARD;
			} else if (getItem(position) instanceof String) {
				itemType = VIEW_TYPE_HEADER;
			} else {
				itemType = VIEW_TYPE_FEED;
			}

		} else {
			if (jobItems.size() != 0) {
				if (position - (feedCount + 1) == 0) {
					itemType = VIEW_TYPE_HEADER;
				} else if (position - (feedCount + 2) < jobItems.size()) {
					itemType = VIEW_TYPE_TASK;
				} else if (position - (feedCount + 2) == jobItems.size()) {
					itemType = VIEW_TYPE_FOOTER;
				} else {
					// Removes the feed section, the today title, the footer and the tasks. In the
					// example, position 9 becomes 1, then 0 after the project title, which is
					// below projectCount.
					position = position - (feedCount + 3);
					position = position - jobItems.size();
					if (moduleFlags.containsKey(TITLE_PROJECT)) {
						if (projectCount != 0) {
							if (position == 0) {
								itemType = VIEW_TYPE_HEADER;
							} else {
								position = position - 1;
								if (position < projectCount) {
									itemType = VIEW_TYPE_PROJECT;
								} else {
									itemType = VIEW_TYPE_FOOTER;
								}
							}
						} else {
							if (position == 0) {
								itemType = VIEW_TYPE_HEADER;
							} else {
								itemType = VIEW_TYPE_FOOTER;
							}
						}

					} else {
						itemType = 0;
					}
				}
			} else {
				if (position - (feedCount + 1) == 0) {
					itemType = VIEW_TYPE_HEADER;
				} else if (position - (feedCount + 2) == 0) {

					itemType = VIEW_TYPE_FOOTER;
				} else {
					position = position - (feedCount + 3);
					if (moduleFlags.containsKey(TITLE_PROJECT)) {
						if (projectCount != 0) {
							if (position == 0) {
								itemType = VIEW_TYPE_HEADER;
							} else {
								position = position - 1;
								if (position < projectCount) {
									itemType = VIEW_TYPE_PROJECT;
								} else {
									itemType = VIEW_TYPE_FOOTER;
								}
							}
						} else {
							if (position == 0) {
								itemType = VIEW_TYPE_HEADER;
							} else {
								itemType = VIEW_TYPE_FOOTER;
							}
						}

					} else {
						itemType = 0;
					}

				}

			}
		}
		return itemType;
	}
	
	

	public void setItemCountListener(ItemCountListener itemCountListener) {
		this.itemCountListener = itemCountListener;
	}

	/**
	 * Projects shown in the project section, rebuilt by sortProjects. projectCount is the size of
	 * this list as of the last getCount, and it is set only while the project module is on.
	 */
	private ArrayList<ProjectItemContent> displayProjects = new ArrayList<ProjectItemContent>();
	int projectCount;

	/**
	 * Toggles a project's favorite flag on the server behind a non-cancelable progress dialog. On
	 * success it updates the passed project and the stored copy, saves the project list, re-sorts
	 * and refreshes.
	 */
	public class ProjectFavTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private ProjectFavOrUnFavContent favResult = null;
		private ProjectItemContent project = null;
		private boolean favorite;

		ProjectFavTask(ProjectItemContent project, boolean favorite) {
			this.project = project;
			this.favorite = favorite;
		}

		/**
		 * Runs off the UI thread and keeps the server result in a field for onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			final UserProfile p = UserSession.getCurrentUser();
			final ProjectFavOrUnFavContent result = ServerApi
					.favOrUnFavProject(p.getId(), p.getToken(),
							project.getId(), favorite);
			this.favResult = result;
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(activity,
					"提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			// A failed response leaves both projects unchanged, and the dialog closes either way.
			if (CommonUtils.checkResponseSuccess(favResult, activity, false)) {

				ProjectItemContent updatedProject = ChatDataManager
						.getInstance()
						.findProjectById(
								project.getId());

				if (favorite) {
					project.setIs_fav("1");
					updatedProject.setIs_fav("1");
				} else {
					project.setIs_fav("0");
					updatedProject.setIs_fav("0");
				}

				// The server's favorite-creation time is copied onto the stored project when the
				// response carries data.
				if (favResult.getData() != null) {
					updatedProject.setFav_created(favResult.getData()
							.getFav_created());
				}

				if (updatedProject != null) {
					updatedProject.setIs_fav(project.getIs_fav());
					// The full project list from ChatDataManager is saved back after the stored
					// project is updated.
					ArrayList<ProjectItemContent> list = ChatDataManager
							.getInstance().getProjectList();
					ChatDataManager.getInstance().saveProjects(list);
				}
				sortProjects();
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Builds a project row with the name, progress, completed and total counts, the favorite star
	 * and a status tag. A row at the last position, getCount minus 1, gets the bottom background.
	 */
	public View getProjectView(final int position, View convertView) {
		ProjectHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_group_project_list_index, null);
			holder = new ProjectHolder();
			holder.projectRoot = (RelativeLayout) convertView
					.findViewById(R.id.project_root);
			holder.collectRoot = (LinearLayout) convertView
					.findViewById(R.id.project_collect_root);
			holder.collectIcon = (ImageView) convertView
					.findViewById(R.id.project_collect_icon);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.project_progress_text);
			holder.projectName = (TextView) convertView
					.findViewById(R.id.project_name);
			holder.progressPercent = (TextView) convertView
					.findViewById(R.id.project_progress_percent);
			holder.numText = (TextView) convertView
					.findViewById(R.id.project_num_text);
			holder.groupName = (TextView) convertView
					.findViewById(R.id.group_name);
			holder.progressSector = (RoundProgressBar) convertView
					.findViewById(R.id.project_sector_root);

			convertView.setTag(holder);
		} else {
			holder = (ProjectHolder) convertView.getTag();
		}

		final ProjectItemContent project = (ProjectItemContent) getItem(position);

		holder.projectRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_mid);

		if (position == getCount() - 1) {

			holder.projectRoot.setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);

		}
		holder.projectName.setText(project.getTitle());
		holder.projectRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Router.getInstance().open("project/detail/" + project.getId());
			}
		});

		holder.collectRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the star sends the opposite of the current flag; any value other than 1
				// counts as not a favorite.
				boolean isFav = project.getIs_fav().equals("1") ? true : false;
				ProjectFavTask task = new ProjectFavTask(
						project, !isFav);
				task.executeOnExecutor(BaseRequest.executor);
			}
		});

		if (project.getIs_fav().equals("1")) {
			holder.collectIcon.setImageResource(R.drawable.btn_star_p);
		} else {
			holder.collectIcon.setImageResource(R.drawable.btn_star_n);

		}

		// Progress text that is not a number shows as 0.
		int progress = CommonUtils.parseIntOrDefault(project.getProgress(), 0);
		holder.progressSector.setProgress(progress);
		holder.progressText.setText(progress + "");
		
		holder.numText.setText(project.getComplete_count() + "/"
				+ project.getTotal_count());

		// Only two status texts produce a colored tag; for any other status the tag view is
		// hidden.
		String html = "";
		if (project.getProjectStatusText().equals("延期")) {
			html += "" + "<font color=#999999>延期</font>";
		}
		else if (project.getProjectStatusText().equals("未开始")) {
			html += "" + "<font color=#AAAAAA>未开始</font>";
		}

		if (html.equals("")) {
			holder.groupName.setVisibility(View.GONE);
		} else {
			holder.groupName.setVisibility(View.VISIBLE);
			holder.groupName.setText(Html.fromHtml(html));
		}

		return convertView;
	}

	// favourites first (sorted); without any, at most four of the others
	private void sortProjects() {
		// Examples: with 2 favorites and 6 others, only the 2 favorites show. With no favorites
		// and 6 others, the first 4 others in list order show. With no favorites and 3 others, all
		// 3 show. A null projectItems leaves the section empty.
		displayProjects.clear();

		ArrayList<ProjectItemContent> favProjects = new ArrayList<ProjectItemContent>();
		ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
		if (projectItems != null) {
			for (int i = 0; i < projectItems.size(); i++) {
				if (projectItems.get(i).getIs_fav().equals("1")) {
					favProjects.add(projectItems.get(i));
				} else {
					projects.add(projectItems.get(i));
				}

			}
		}
		Collections
				.sort(favProjects, new ProjectListContent.ProjectCompartor(true));

		if (favProjects.size() != 0) {
			displayProjects.addAll(favProjects);
		} else {
			if (projects.size() > 3) {
				for (int i = 0; i < 4; i++) {
					displayProjects.add(projects.get(i));
				}
			} else {
				displayProjects.addAll(projects);
			}
		}
	}

	/**
	 * Views of a project row, looked up once per inflate in getProjectView and reused through the
	 * view tag.
	 */
	public class ProjectHolder {
		RelativeLayout projectRoot;
		LinearLayout collectRoot;
		ImageView collectIcon;
		TextView progressText;
		TextView numText;
		TextView projectName;
		TextView groupName;
		TextView progressPercent;
		RoundProgressBar progressSector;

	}

	private class FooterHolder {
		RelativeLayout a;
		TextView b;
	}

	private class HeadHolder {
		RelativeLayout a;
		RelativeLayout b;
		RelativeLayout c;
		TextView d;
		TextView e;
		TextView f;

		RelativeLayout g;
		TextView h;
		View i;
		RelativeLayout j;

		ImageView k;
		ImageView l;
		ImageView m;
	}

	/**
	 * Shared by feed rows and task rows. Each layout fills only the fields its builder looks up,
	 * so which fields are non-null depends on which builder created the view. The swipe callbacks
	 * cast holders found in viewHolderMap to this type.
	 */
	public class FeedHolder {
		RelativeLayout a;
		RelativeLayout b;
		TextView c;
		TextView d;
		TextView e;
		TextView f;
		RelativeLayout g;
		ImageView h;
		TextView i;
		ImageView j;
		ImageView k;
		LinearLayout l;
		LinearLayout m;

		RelativeLayout n;
		LinearLayout o;
		ImageView p;
		TextView q;
		RelativeLayout r;
		LinearLayout s;
		ImageView t;
		TextView u;

		TextView v;
		RelativeLayout w;
		RelativeLayout x;
		ImageView y;
		TextView z;
		ProgressWheel A;

		RelativeLayout B;

		RelativeLayout C;
		RelativeLayout D;
		View E, F;
	}

	/**
	 * Views of the work board row, filled in getWorkBoardView and updated again by bindWorkBoard.
	 */
	private class WorkBoardHolder {
		CircleAvatar a;
		ImageView b;
		ImageView c;
		ImageView d;
		ProgressWheel e;
		LinearLayout f;
		TextView g;
		TextView h;
		LinearLayout i;
		RelativeLayout j;
		RelativeLayout k;

		RelativeLayout l;
		RelativeLayout m;
		TextView n;
		RelativeLayout o;
		TextView p;
		LinearLayout q;
		ImageView r;
		TextView s;
		TextView t;
		ImageView u;

		RelativeLayout v;

	}

	private class SimpleHolder {
		RelativeLayout a;
		TextView b;
	}

	private class ExtraHolder {
		RelativeLayout a;
		RelativeLayout b;
		RelativeLayout c;
		TextView d;
		TextView e;
	}

	public TextView getTimeCountView() {
		return timeCountView;
	}

	/**
	 * Ends the current work through a LookupRequest on its id. On success the saved work is
	 * cleared before the refresh, so the row rebinds in its resting state. Nothing is sent when no
	 * current work is stored.
	 */
	private void completeWorkBoard() {
		WorksInOneDayContent content = ChatDataManager.getInstance()
				.getWorksInOneDay();
		if (content != null) {
			LookupRequest request = new LookupRequest(content.getId());
			request.setListener(new RequestCallback() {

				@Override
				public void onComplete(BaseContent response) {
					activity.dismissProgress();
					if (CommonUtils.checkResponseSuccess(response, activity,
							false)) {
						ChatDataManager.getInstance().saveWorksInOneDay(
								(WorksInOneDayContent) null);
						CommonUtils.showToast("操作成功", 10);
						notifyDataSetChanged();
					}
				}

				@Override
				public void onStart() {
					activity.showSubmitProgress();
				}
			});
			request.execute2();
		}
	}

	/**
	 * Offers two kinds of project, and the third entry only dismisses the dialog. The chosen kind
	 * sets the last segment of the create route: 1 for the first entry and 0 for the second.
	 */
	public void showCreateProjectDialog() {
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");

		CharSequence[] arr = new CharSequence[items.size()];
		arr = items.toArray(arr);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(
				activity, "").setItems(arr,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence selectedItem = items.get(which);
						if (selectedItem.equals("部门内项目")) {
							Router.getInstance().open("project/create/0/0");
						} else if (selectedItem.equals("跨部门项目")) {
							Router.getInstance().open("project/create/0/1");
						}

					}

				});

		builder.setTitle("请选择").create().show();
	}

	/**
	 * Builds a fresh check-in FeedItem and lets computeValue supply its count. It reports pending
	 * when that count is positive and the item is still not hidden afterwards.
	 */
	public boolean isCheckInPending() {

		FeedItem item = new FeedItem();
		item.setHidden(false);
		item.setType("TYPE_FEED_CHECKIN");
		item.setCount(item.computeValue());
		return !item.isHidden() && item.getCount() > 0;
	}

	/**
	 * Shows the prompt strip on the work board row only when the attendance module is on, a
	 * check-in is pending, and one of the two time checks holds. The strip and the right-hand icon
	 * both open the attendance list.
	 */
	public void bindAttendanceRow(WorkBoardHolder holder) {
		String now = DateTime.now(TimeZone.getDefault()).format("hh:mm:ss");
		if (ChatDataManager.getInstance().isAfterOffDuty(now) && isCheckInPending()
				&& moduleFlags.containsKey("考勤")) {

			holder.o.setVisibility(View.VISIBLE);
			holder.p.setText("上班了还未打卡，请及时打卡");
		} else if (ChatDataManager.getInstance().isOffDutyCheckedIn(now) && isCheckInPending()
				&& moduleFlags.containsKey("考勤")) {

			holder.o.setVisibility(View.VISIBLE);
			holder.p.setText("下班了还未打卡，请及时打卡");
		} 
		else {
			holder.o.setVisibility(View.GONE);
		}

		holder.o.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Router.getInstance().open("kaoqin/list/1");
			}
		});
		holder.u.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Router.getInstance().open("kaoqin/list/1");

			}
		});
	}

	/**
	 * Header version of the same prompt. With the work board module it is always hidden here,
	 * because getWorkBoardView binds its own strip. Otherwise only the feed title can show it,
	 * under the same three conditions.
	 */
	public void bindAttendanceHint(HeadHolder holder, String type) {
		if (moduleFlags.containsKey("工作板")) {
			holder.g.setVisibility(View.GONE);
		} else if (type.equals("动态")) {
			String now = DateTime.now(TimeZone.getDefault()).format(
					"hh:mm:ss");
			if (ChatDataManager.getInstance().isAfterOffDuty(now) && isCheckInPending()
					&& moduleFlags.containsKey("考勤")) {
				holder.g.setVisibility(View.VISIBLE);
				holder.h.setText("上班了还未打卡，请及时打卡");
			} else if (ChatDataManager.getInstance().isOffDutyCheckedIn(now) && isCheckInPending()
					&& moduleFlags.containsKey("考勤")) {
				holder.g.setVisibility(View.VISIBLE);
				holder.h.setText("下班了还未打卡，请及时打卡");
			} else {
				holder.g.setVisibility(View.GONE);
			}

			holder.g.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Router.getInstance().open("kaoqin/list/1");
				}
			});

			holder.l.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Router.getInstance().open("kaoqin/list/1");

				}
			});
		} else {
			holder.g.setVisibility(View.GONE);
		}
	}

}
