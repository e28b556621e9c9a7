/*
 * Shows one group's daily log for a chosen date and lets the current user toggle an evaluation and
 * open a comment panel on it. onCreate reads the group id, a from-feed flag and a date from the
 * intent, wires the views, fills the group header and then calls loadDate. loadDate serves a day
 * from a soft-reference cache, or fetches it through setLabel, and each shown result goes through
 * showLogDetail into the evaluation row, the comment count, the comment panel and the list
 * adapter. While commentPanel is non-null, incoming chat events, the back key and activity results
 * are routed to it. Evaluation clicks go through suspendConnection, which patches logDetail
 * locally once the server accepts the change.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TaskChatDialog;
import com.smart.base.adapter.ProjectLogAdapter;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserLogDetailContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.custom.TimeListDialog;
import com.smart.request.RequestCallback;
import com.smart.request.ToggleRequest;
import com.smart.request.TripleRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class GroupLogDetailActivity extends GroupsBaseActivity {
	public static final String ACTION_GROUP_LOG_NOTIFY = "action.notify.ai.grouplog";

	private String groupId;
	/**
	 * Log for the day currently on screen. It stays null until the first load for a day completes,
	 * so the code that reads it checks for null first.
	 */
	private UserLogDetailContent.UserLogDetailWrapper logDetail;
	private TextView titleText, contentText, nameText, groupText;
	private ListView logList;
	private ProjectLogAdapter adapter;

	private RelativeLayout rootLayout, contentLayout, dayDateRoot;
	private LoadingView loadingView;
	private CircleAvatar avatar;
	private ImageView zanImage;
	private LinearLayout zanButton;
	private TextView commentCountText;
	private LinearLayout commentButton;
	/**
	 * Set by loadDate before any fetch. Its YYYY-MM-DD form is the cache key, and it is compared
	 * against the requested day when a response arrives.
	 */
	private DateTime selectedDate;
	/**
	 * Keyed by YYYY-MM-DD. Soft references let the garbage collector drop old days, and loadDate
	 * treats a cleared reference as a cache miss.
	 */
	private HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>> logCache = new HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>>();
	/**
	 * The latest day fetch. setLabel cancels the previous one before starting another, so only one
	 * is kept.
	 */
	private TripleRequest detailRequest;
	/**
	 * Non-null only while the comment panel is open. It is reset to null when the panel reports a
	 * hide without animation.
	 */
	private TaskChatDialog commentPanel = null;
	/**
	 * When true, the comment panel opens automatically once, after the first log is shown, and the
	 * flag is then cleared.
	 */
	private boolean fromFeed = false;
	/**
	 * Cleared by the dismiss listener so a closed picker is not kept.
	 */
	private TimeListDialog datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_or_group_log_detail);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		fromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		DateTime dateTime = (DateTime) getIntent().getSerializableExtra("INTENT_DATETIME_KEY");
		// Views must be bound before loadGroupInfo and loadDate write into them. A null date from
		// the intent makes loadDate fall back to today.
		restoreConnection();
		loadGroupInfo();
		loadDate(dateTime);
	}

	private void restoreConnection() {
		rootLayout = (RelativeLayout) findViewById(R.id.user_log_detail_root);
		contentLayout = (RelativeLayout) findViewById(R.id.user_log_detail_content);

		LinearLayout titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GroupLogDetailActivity.this.finish();
					}
				});

		LinearLayout dateButton = (LinearLayout) findViewById(R.id.groups_titlebar_center_btn);
		dateButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDatePicker();
					}
				});

		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		dayDateRoot = (RelativeLayout) findViewById(R.id.user_day_date_root);
		titleText = (TextView) findViewById(R.id.groups_titlebar_center_text);

		logList = (ListView) findViewById(R.id.log_list);
		// The header and footer become part of the list, so they scroll with the log rows. The
		// header holds the group avatar and name, and the footer holds the evaluation summary
		// text.
		View headView = getLayoutInflater().inflate(R.layout.head_log_detail, null);
		avatar = (CircleAvatar) headView.findViewById(R.id.avatar);
		nameText = (TextView) headView.findViewById(R.id.name);
		groupText = (TextView) headView.findViewById(R.id.group);
		logList.addHeaderView(headView);
		View footView = getLayoutInflater().inflate(R.layout.foot_log_detail, null);
		contentText = (TextView) footView.findViewById(R.id.content);
		logList.addFooterView(footView);
		adapter = new ProjectLogAdapter(this);
		logList.setAdapter(adapter);

		zanImage = (ImageView) findViewById(R.id.record_zan_img);
		zanButton = (LinearLayout) findViewById(R.id.record_zan_btn);
		commentCountText = (TextView) findViewById(R.id.record_comment_num_text);
		commentButton = (LinearLayout) findViewById(R.id.record_comment_btn);
		commentButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showCommentPanel();
					}
				});
	}

	/**
	 * If ChatDataManager does not know the group, the header keeps its layout defaults. Otherwise
	 * it shows the group picture and name and hides the secondary group line.
	 */
	private void loadGroupInfo() {
		GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance()
				.findGroupInfo(groupId);
		if (groupInfo == null) {
			return;
		}
		ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(), avatar,
				DefaultBitmaps.getGroupDefaultHead(), this.resourceHolder);
		nameText.setText(groupInfo.getGroup_name());
		groupText.setVisibility(View.GONE);
	}

	/**
	 * Accepts only a GroupChatContent whose identify id names this group and falls on the same day
	 * as selectedDate, with type dailylog_notice and msg_type dailylog_comment, pic or voice.
	 * Every path returns false except the open-panel case, which returns the panel's
	 * matchesIdentity result.
	 */
	@Override
	public boolean onCustomEvent(Object content) {
		if (content instanceof GroupChatContent) {
			GroupChatContent chatContent = (GroupChatContent) content;
			if (chatContent == null) {
				return false;
			}
			String targetID = CommonUtils.extractIdFromKey(chatContent.getParams().getIdentify_id());
			if (!this.groupId.equals(targetID)) {
				return false;
			}
			DateTime dateTime = CommonUtils.parseKeyDateTime(chatContent.getParams().getIdentify_id());
			if (!selectedDate.isSameDayAs(dateTime)) {
				return false;
			}
			if(chatContent.getType().equals("dailylog_notice") && 
					(chatContent.getParams().getMsg_type().equals("dailylog_comment") ||
					chatContent.getParams().getMsg_type().equals("pic") ||
					chatContent.getParams().getMsg_type().equals("voice"))) {
				// The setContent call below is applied to the deepClone result, not to the
				// received event object.
				GroupChatContent deepClone = (GroupChatContent) chatContent
						.deepClone();
				// With the panel open, the panel receives the event. Otherwise the comment is
				// appended to logDetail so the count updates, and the event is dropped if no log
				// is loaded yet.
				if (commentPanel != null) {
					return commentPanel.matchesIdentity(deepClone);
				} else {
					if (logDetail != null) {
						CustomerCommentsItemContent newComment = null;
						ArrayList<CustomerCommentsItemContent> comments = logDetail.getComments();
						if (comments == null) {
							comments = new ArrayList<CustomerCommentsItemContent>();
							logDetail.setComments(comments);
						}
						// A non-empty msg_data replaces the content before the event is turned
						// into a comment.
						if(!deepClone.getParams().getMsg_data().equals(""))
						{
							deepClone.setContent(deepClone.getParams().getMsg_data());
						}
						newComment = TaskChatDialog.toComment(deepClone);
						comments.add(newComment);
						updateCommentCount();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Requires a loaded logDetail. The summary lists the evaluating users' names with a fixed
	 * suffix, or is emptied when nobody has evaluated. The button listener is rebound on every
	 * call so a click always sends the opposite of the current state.
	 */
	private void refreshEvaluation() {
		String evaluateString = "";
		if (logDetail.getEvaluations() != null
				&& !logDetail.getEvaluations().isEmpty()) {
			evaluateString = CommonUtils.joinUserNamesFromIds(logDetail
					.getEvaluations()) + "点了赞";
		}
		contentText.setText(evaluateString);

		if (logDetail.isEvaluate((currentUser.getId()))) {
			zanImage.setImageResource(R.drawable.ic_good_press);
			zanButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					suspendConnection(false);
				}
			});
		} else {
			zanImage.setImageResource(R.drawable.ic_good);
			zanButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					suspendConnection(true);
				}
			});
		}
	}

	/**
	 * Posts a ToggleRequest for the selected date and group. Only on a successful response is the
	 * current user's id added to or removed from logDetail's evaluations, followed by a redraw
	 * through refreshEvaluation. A failed request leaves the local state unchanged.
	 */
	private void suspendConnection(final boolean evaluate) {
		ToggleRequest updateRequest = new ToggleRequest(
				selectedDate.format("YYYY-MM-DD"), evaluate, "", groupId);
		updateRequest.setListener(new RequestCallback() {

					@Override
					public void onStart() {
						showSubmitProgress();
					}

					@Override
					public void onComplete(BaseContent result) {
						dismissProgress();
						if (CommonUtils.checkResponseSuccess(result,
								GroupLogDetailActivity.this, false)) {
							// 更新点赞结果
							if (logDetail.getEvaluations() == null) {
								logDetail.setEvaluations(new ArrayList<String>());
							}
							if (evaluate) {
								logDetail.getEvaluations().add(currentUser.getId());
							} else {
								logDetail.getEvaluations().remove(
										currentUser.getId());
							}
							refreshEvaluation();
						}
					}

				});
		updateRequest.execute2();
	}

	/**
	 * Joins the names of the groups that the user belongs to with commas, for example groups A and
	 * B give "A,B". The text view is left untouched when there is no current group info or the
	 * user belongs to no group.
	 */
	public static void showBelongGroups(TextView textView, GroupInfoContent.GroupUser groupUser) {
		GroupInfoContent.GroupInfo currentGroupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
		if (currentGroupInfo != null) {
			ArrayList<GroupInfoContent.GroupInfo> belongArray = currentGroupInfo.getBelongGroups(groupUser.getUser_id());
			if(belongArray != null && !belongArray.isEmpty())
			{
				StringBuilder belongBuilder = new StringBuilder();
				for (int i = 0; i < belongArray.size(); i++) {
					GroupInfoContent.GroupInfo groupInfo = belongArray.get(i);
					belongBuilder.append(groupInfo.getGroup_name());
					if (i != belongArray.size() - 1) {
						belongBuilder.append(",");
					}
				}
				textView.setText(belongBuilder.toString());
			}
		}
	}

	private void updateTitleDate() {
		// Month and day are not zero-padded, for example 5 March gives "3-5" followed by two
		// spaces and the weekday.
		titleText.setText(selectedDate.getMonth() + "-" + selectedDate.getDay()
				+ "  " + CommonUtils.getChineseWeekday(selectedDate.getWeekDay()));
	}

	/**
	 * The picker opens 50dp below the top. The chosen day goes through loadDate, so it can be
	 * served from the cache or fetched.
	 */
	private void showDatePicker() {
		datePicker = new TimeListDialog(
				this,
				CommonUtils.getCompanyHolidays(),
				selectedDate,
				true,
				new TimeListDialog.OnDaySelectedListener() {

					@Override
					public void onDaySelected(DateTime selectedDay) {
						loadDate(selectedDay);
					}
				});
		datePicker.setYOffset(CommonUtils.dpToPx(50.0F));
		datePicker.show();
		datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						datePicker = null;
					}
				});
	}

	/**
	 * A cache hit shows the log right away with no request. A miss, or a collected soft reference,
	 * starts a fetch through setLabel. The title date is updated in both cases.
	 */
	private void loadDate(DateTime dateTime) {
		selectedDate = (dateTime == null) ? DateTime
				.today(TimeZone.getDefault()) : dateTime;
		String day = selectedDate.format("YYYY-MM-DD");
		SoftReference<UserLogDetailContent.UserLogDetailWrapper> dayLog = logCache.get(day);
		if (dayLog != null && dayLog.get() != null) {
			this.showLogDetail(dayLog.get());
		} else {
			setLabel(day);
		}
		updateTitleDate();
	}

	/**
	 * Does nothing while a panel is already open. It stamps the group id and date onto logDetail,
	 * which may still be null, before handing it to the panel. An animated show scales the content
	 * to 95% and an animated hide restores it. A hide without animation marks the panel closed and
	 * recounts comments, since comments may have been added while it was open.
	 */
	private void showCommentPanel() {
		if (commentPanel == null) {
			if (logDetail != null) {
				logDetail.setGroup_id(groupId);
				logDetail.setDate(selectedDate.format("YYYY-MM-DD"));
			}

			commentPanel = new TaskChatDialog(GroupLogDetailActivity.this,
					rootLayout, logDetail, new TaskChatDialog.PanelListener() {

						@Override
						public void onPanelShown(boolean animate) {
							if (animate) {
								ViewPropertyAnimator
										.animate(contentLayout).setDuration(300L)
										.scaleX(0.95F).scaleY(0.95F);
							}
						}

						@Override
						public void onPanelHidden(boolean animate) {
							if (!animate) {
								commentPanel = null;
								updateCommentCount();
							} else {
								ViewPropertyAnimator
										.animate(contentLayout).setDuration(300L)
										.scaleX(1.0F).scaleY(1.0F);
							}
						}
					});
			commentPanel.show2(true);
		}
	}

	private void updateCommentCount() {
		int commentcount = 0;
		if(logDetail != null && logDetail.getComments() != null)
		{
			// The display is capped at 99, for example 150 comments show "99".
			commentcount = Math.min(logDetail.getComments().size(),99);
		}
		commentCountText.setText("" + commentcount);
	}

	/**
	 * Starts the fetch for one day and shows the spinner while it runs. On success the result is
	 * always cached, but it is displayed only if selectedDate still equals the requested day,
	 * since the user may have picked another date meanwhile. The read mark keyed
	 * "dailylog_group_<groupId>_<day>" is then removed.
	 */
	private void setLabel(final String day) {
		if (detailRequest != null) {
			detailRequest.cancel();
			detailRequest = null;
		}
		detailRequest = new TripleRequest("",
				groupId,
				day);
		detailRequest.setListener(new RequestCallback() {

					@Override
					public void onStart() {
						loadingView.setVisibility(View.VISIBLE);
						dayDateRoot.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onComplete(BaseContent result) {
						loadingView.setVisibility(View.INVISIBLE);
						dayDateRoot.setVisibility(View.VISIBLE);
						if (CommonUtils.checkResponseSuccess(result,
								GroupLogDetailActivity.this, false)) {
							UserLogDetailContent content = (UserLogDetailContent) result;
							UserLogDetailContent.UserLogDetailWrapper response = content.getData();
							if (selectedDate.format("YYYY-MM-DD").equals(day)) {
								showLogDetail(response);
							}
							logCache.put(day, new SoftReference<UserLogDetailContent.UserLogDetailWrapper>(response));
							ChatDataManager.getInstance().removeReadMark("dailylog_group_" + groupId + "_" + day);
						}
					}

				});
		detailRequest.execute2();
	}

	/**
	 * Becomes the current log. An open panel gets the new content. Otherwise the panel is opened
	 * once when the activity came from the feed. The adapter is then refilled and the list scrolls
	 * back to the top.
	 */
	private void showLogDetail(UserLogDetailContent.UserLogDetailWrapper response) {
		logDetail = response;
		refreshEvaluation();
		logDetail.setGroup_id(groupId);
		logDetail.setDate(selectedDate.format("YYYY-MM-DD"));
		updateCommentCount();
		if (commentPanel != null) {
			commentPanel.updateContent(this.logDetail);
		} else {
			if (fromFeed) {
				fromFeed = false;
				showCommentPanel();
			}
		}
		this.adapter.setData(logDetail.getProject_info(), logDetail.getWr_list());
		logList.setSelection(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 57 carries a work record id. The first record with that id is removed and
		// wr_sum is decremented. An unparsable sum counts as 0 and becomes "-1". Any other result
		// goes to the comment panel if it is open.
		if (resultCode == 57) {
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			if (logDetail == null || logDetail.getWr_list() == null) {
				return;
			}
			for (int i = 0; i < logDetail.getWr_list().size(); i++) {
				UserLogDetailContent.LogItemContent item = logDetail.getWr_list().get(i);
				if (item.getId().equals(recordId)) {
					logDetail.getWr_list().remove(i);
					int wrSum = CommonUtils.parseIntOrDefault(logDetail.getWr_sum(), 0);
					wrSum--;
					logDetail.setWr_sum("" + wrSum);
					showLogDetail(logDetail);
					break;
				}
			}
		} else {
			if (commentPanel != null) {
				commentPanel.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the panel open, Back hides it with animation instead of leaving the activity.
		if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.hide(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserChanged(boolean isCacheObselete) {

	}
}
