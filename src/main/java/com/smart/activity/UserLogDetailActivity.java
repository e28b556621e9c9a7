/*
 * Shows one user's daily work log for a chosen day: a header with avatar, name and a summary
 * sentence drawn over ruled lines, a list of records, a footer with the names of users who liked
 * it and a count of hidden records, plus a bottom bar for liking and commenting. loadDate is the
 * entry point. It serves the day from a soft-reference cache keyed by YYYY-MM-DD, or fetches it
 * through setLabel, whose callback caches the result and shows it only if that day is still
 * selected. showWrapper sets detailWrapper, the shared state that every update method reads, then
 * refreshes each part of the screen. Comments go through a TaskChatDialog that exists only while
 * its panel is open; pushed comments, the back key and unmatched activity results go to that panel
 * when it exists, and otherwise change detailWrapper directly.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.TripleRequest;
import com.smart.request.ToggleRequest;
import com.smart.request.RequestCallback;
import com.smart.base.adapter.LogListAdapter;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.TaskChatDialog;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserLogDetailContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LineView;
import com.smart.custom.LoadingView;
import com.smart.custom.TimeListDialog;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Reads the viewed user's id, a flag to open comments at once and a starting day from the
 * launching intent; all other state is rebuilt for each day by showWrapper.
 */
public class UserLogDetailActivity extends GroupsBaseActivity {
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;

    private LoadingView loadingView;

    private RelativeLayout dayDateRoot;

    private TextView titleDateText;

    /**
     * The day request in flight; setLabel cancels it before starting another, so at most one is
     * pending.
     */
    private TripleRequest loadRequest;

    private ListView logListView;

    private LogListAdapter logAdapter;


    // dynamic created

    private CircleAvatar avatarView;

    private TextView nameText;

    private TextView headCommentText;

    private RelativeLayout headCommentRoot;

    private TextView footerContentText;

    private TextView invisibleCountText;

    private RelativeLayout invisibleRoot;

    /**
     * Id of the user whose log is shown. It is sent with every request, filters pushed events, and
     * is compared with currentUser's id to decide whether the header text can be edited.
     */
    private String anotherUserId;


    // comments
    private LinearLayout zanButton;

    private ImageView zanImage;

    private LinearLayout commentButton;

    private TextView commentCountText;


    /**
     * Data for the day on screen. Only showWrapper sets it, it stays null until the first load
     * finishes, and like toggles, pushed comments and activity results change it in place.
     */
    private UserLogDetailContent.UserLogDetailWrapper detailWrapper;


    /**
     * Non-null only while the comment panel is open; onPanelHidden clears it once the panel closes
     * with no soft keyboard shown.
     */
    private TaskChatDialog commentsPopup;

    /**
     * The selected day, never null after loadDate. Its YYYY-MM-DD form is the cache key and the
     * date sent in requests.
     */
    private DateTime currentDate;


    /**
     * Soft references let the garbage collector drop cached days under memory pressure, so a
     * lookup must check both the reference and its referent.
     */
    private HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>> wrapperCache
            = new HashMap<String, SoftReference<UserLogDetailContent.UserLogDetailWrapper>>();

    /**
     * One-shot flag: showWrapper clears it the first time it opens the comment panel
     * automatically.
     */
    private boolean openCommentsOnLoad = false;

    private TimeListDialog datePickerDialog;


    public static final String ACTION_USER_LOG_NOTIFY = "action.notify.ai.userlog";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_or_group_log_detail);

        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        openCommentsOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);

        // May be null; loadDate then falls back to today in the default time zone.
        DateTime date = (DateTime) getIntent().getSerializableExtra("INTENT_DATETIME_KEY");

        // Views must be bound before loadDate, which writes the title text straight away.
        restoreConnection();

        loadDate(date);
    }


    // ui
    private void restoreConnection() {
        rootLayout = (RelativeLayout) findViewById(R.id.user_log_detail_root);
        contentLayout = (RelativeLayout) findViewById(R.id.user_log_detail_content);

        ((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.groups_titlebar_center_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        dayDateRoot = (RelativeLayout) findViewById(R.id.user_day_date_root);
        titleDateText = (TextView) findViewById(R.id.groups_titlebar_center_text);

        logListView = (ListView) findViewById(R.id.log_list);

        // Header and footer are added before setAdapter, which older ListView versions require.
        View listHeader = getLayoutInflater().inflate(R.layout.head_user_log_detail, null);

        avatarView = (CircleAvatar) listHeader.findViewById(R.id.avatar);
        nameText = (TextView) listHeader.findViewById(R.id.name);

        headCommentText = (TextView) listHeader.findViewById(R.id.head_user_comment);
        headCommentRoot = (RelativeLayout) listHeader.findViewById(R.id.head_user_comment_root);

        logListView.addHeaderView(listHeader);

        View listFooter = getLayoutInflater().inflate(R.layout.foot_log_detail, null);

        footerContentText = (TextView) listFooter.findViewById(R.id.content);
        invisibleCountText = (TextView) listFooter.findViewById(R.id.invisible_count);
        invisibleRoot = (RelativeLayout) listFooter.findViewById(R.id.invisible_root);

        logListView.addFooterView(listFooter);

        logAdapter = new LogListAdapter(this);
        logListView.setAdapter(logAdapter);

        // comments
        zanImage = (ImageView) findViewById(R.id.record_zan_img);

        zanButton = (LinearLayout) findViewById(R.id.record_zan_btn);

        commentCountText = (TextView) findViewById(R.id.record_comment_num_text);
        commentButton = (LinearLayout) findViewById(R.id.record_comment_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCommentEditor();
            }
        });
    }

    /**
     * Prefers the group member cached in ChatDataManager for avatar and name. If the user is not
     * found there, it uses the nickname in the wrapper, then a fixed fallback text; in both
     * fallback cases the avatar is left as it was.
     */
    private void updateUserInfo(UserLogDetailContent.UserLogDetailWrapper wrapper) {
        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(anotherUserId);

        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView,
                    DefaultBitmaps.getTransparent(), resourceHolder);
            nameText.setText(user.getNickname());
        } else {
            if (wrapper != null && !TextUtils.isEmpty(wrapper.getNickname())) {
                nameText.setText(wrapper.getNickname());
            } else {
                nameText.setText("已删除用户");
            }
        }
    }


    private String contentString = "";

    /**
     * Uses the stored content when it is non-empty. Otherwise it builds the default sentence from
     * wr_sum, so wr_sum "3" puts 3 into that template. The content is also stored in
     * contentString.
     */
    private String getDisplayContent() {
        contentString = detailWrapper.getContent();
        // 显示{{我}}今天有{{3个}}条工作记录
        String displayContent = !contentString.equals("") ? contentString :
                "我今天有" + (detailWrapper != null ? detailWrapper.getWr_sum() : "0") + "条工作记录";

        return displayContent;
    }


    /**
     * One ruled line per text line under the header comment, in top-to-bottom order.
     */
    ArrayList<View> lineViews = new ArrayList<View>();

    /**
     * Keeps at least three lines. Each line's top margin is (index + 1) * lineHeight - 6dp. With a
     * 48px line height and 6dp equal to 12px, the first three lines sit at 36, 84 and 132px.
     */
    private void updateLineViews(int lineCount) {
        int lineHeight = headCommentText.getLineHeight();

        int oldLineCount = lineViews.size();

        if (lineCount <= 3) {
            lineCount = 3;
        }

        // Adds only the missing lines; margins continue from the current list size, so existing
        // lines keep their positions.
        if (oldLineCount < lineCount) { // add line views
            for (int i = 0; i < lineCount - oldLineCount; i++) {
                LineView lineView = new LineView(this, 0xffeeeeee);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(1));
                layoutParams.topMargin = (lineViews.size() + 1) * lineHeight - CommonUtils.dpToPx(6);
                headCommentRoot.addView(lineView, layoutParams);
                lineViews.add(lineView);
            }
        } else if (oldLineCount > lineCount) { // delete line views
            // Removes oldLineCount - lineCount children of headCommentRoot, starting at child
            // index lineCount + 1. It then drops the same number of entries from the end of
            // lineViews, walking backward so the remaining indexes stay valid.
            headCommentRoot.removeViews(lineCount + 1, oldLineCount - lineCount);
            for (int i = oldLineCount - 1; i > lineCount - 1; i--) {
                lineViews.remove(i);
            }
        }
    }


    /**
     * 点赞名字显示及点赞按钮状态
     */
    private void updateZanState() {
        // Joins the names of every user id in evaluations for the footer; a null or empty list
        // clears the footer.
        if (detailWrapper.getEvaluations() != null && !detailWrapper.getEvaluations().isEmpty()) {
            String nameString = CommonUtils.joinUserNamesFromIds(detailWrapper.getEvaluations());

            // 名字1、名字2点了赞
            footerContentText.setText(nameString + "点了赞");
        } else {
            footerContentText.setText("");
        }

        // The listener is replaced on every call so that one tap toggles: if the current user has
        // already liked, it sends an unlike (false), otherwise a like (true).
        if (detailWrapper.isEvaluate(currentUser.getId())) {
            zanImage.setImageResource(R.drawable.ic_good_press);

            zanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    suspendConnection(false);
                }
            });
        } else {
            zanImage.setImageResource(R.drawable.ic_good);

            zanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    suspendConnection(true);
                }
            });
        }
    }

    /**
     * Sends the toggle for the current day and viewed user. On success it updates the local
     * evaluations list instead of reloading, creating the list if it is null, and redraws. A
     * failed response leaves the state unchanged.
     */
    private void suspendConnection(final boolean evaluate) {
        ToggleRequest request = new ToggleRequest(currentDate.format("YYYY-MM-DD"), evaluate, anotherUserId, "");
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent response) {
                dismissProgress();

                if (CommonUtils.checkResponseSuccess(response, UserLogDetailActivity.this, false)) {
                    if (detailWrapper.getEvaluations() == null) {
                        detailWrapper.setEvaluations(new ArrayList<String>());
                    }
                    
                    if (evaluate) {
                        detailWrapper.getEvaluations().add(currentUser.getId());
                    } else {
                        detailWrapper.getEvaluations().remove(currentUser.getId());
                    }

                    updateZanState();
                }
            }
        });
        request.execute2();
    }

    /**
     * Writes the names of the groups under the current group that contain the user, separated by
     * commas with none after the last, so A, B and C give "A,B,C". The text is left untouched when
     * there is no current group or no matching group.
     */
    public static void showBelongGroups(TextView textView, GroupInfoContent.GroupUser user) {
        GroupInfoContent.GroupInfo ownerAdminGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
        if (ownerAdminGroup != null) {
            ArrayList<GroupInfoContent.GroupInfo> belongGroups = ownerAdminGroup.getBelongGroups(user.getUser_id());
            if (belongGroups != null && !belongGroups.isEmpty()) {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < belongGroups.size(); i++) {
                    GroupInfoContent.GroupInfo belongGroup = belongGroups.get(i);
                    text.append(belongGroup.getGroup_name());
                    if (i != belongGroups.size() - 1) {
                        text.append(",");
                    }
                }
                textView.setText(text.toString());
            }
        }
    }

    /**
     * Acts only on events whose identify id maps to the viewed user and to the same day as
     * currentDate. For comment, picture and voice messages it either hands the event to the open
     * panel and returns its answer, or appends the event as a comment to detailWrapper and
     * refreshes the count. All other paths return false.
     */
    @Override
    public boolean onCustomEvent(Object data) {
        if (data instanceof GroupChatContent) {
            GroupChatContent chatContent = (GroupChatContent) data;

            if (chatContent != null && anotherUserId.equals(CommonUtils.extractIdFromKey(chatContent.getParams().getIdentify_id()))) {
                DateTime date = CommonUtils.parseKeyDateTime(chatContent.getParams().getIdentify_id());

                if (!currentDate.isSameDayAs(date)) {
                    return false;
                }

                if (chatContent.getType().equals("dailylog_notice")) { // daily log
                    if (chatContent.getParams().getMsg_type().equals("dailylog_comment")
                            || chatContent.getParams().getMsg_type().equals("pic")
                            || chatContent.getParams().getMsg_type().equals("voice")) { // push comments
                        // Works on a deep clone, so setting content below leaves the received
                        // event object unchanged.
                        final GroupChatContent chatContentDeek = (GroupChatContent) chatContent.deepClone();

                        if (commentsPopup != null) {
                            return commentsPopup.matchesIdentity(chatContentDeek);
                        } else {
                            if (detailWrapper != null) {
                                if (detailWrapper.getComments() == null) {
                                    detailWrapper.setComments(new ArrayList<CustomerCommentsItemContent>());
                                }

                                // A non-empty msg_data replaces the content before the event is
                                // turned into a comment.
                                if (!chatContentDeek.getParams().getMsg_data().equals("")) {
                                    chatContentDeek.setContent(chatContentDeek.getParams().getMsg_data());
                                }

                                detailWrapper.getComments().add(TaskChatDialog.toComment(chatContentDeek));
                                updateCommentCount();
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Month and day are not zero-padded, so March 5 shows "3-5", then two spaces and the weekday
     * name.
     */
    private void updateTitleDate() {
        titleDateText.setText(currentDate.getMonth() + "-" + currentDate.getDay()
                + "  " + CommonUtils.getChineseWeekday(currentDate.getWeekDay()));
    }

    /**
     * Picking a day calls loadDate. The dismiss listener clears the field so a stale dialog is not
     * kept.
     */
    private void showDatePicker() {
        datePickerDialog = new TimeListDialog(this, CommonUtils.getCompanyHolidays(),
                currentDate, true, new TimeListDialog.OnDaySelectedListener() {
            @Override
            public void onDaySelected(DateTime lastSelection) {
                loadDate(lastSelection);
            }
        });
        datePickerDialog.setYOffset(CommonUtils.dpToPx(50));
        datePickerDialog.show();
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                datePickerDialog = null;
            }
        });
    }


    /**
     * A cache hit shows the day at once with no network call; a miss goes to setLabel. The title
     * is updated in both cases, so it shows the new day while the data is still loading.
     */
    private void loadDate(DateTime date) {
        currentDate = date == null ? DateTime.today(TimeZone.getDefault()) : date;

        String label = currentDate.format("YYYY-MM-DD");
        SoftReference<UserLogDetailContent.UserLogDetailWrapper> ref = wrapperCache.get(label);
        if (ref != null && ref.get() != null) {
            showWrapper(ref.get());
        } else {
            setLabel(label);
        }

        updateTitleDate();
    }

    // popup
    private void openCommentEditor() {
        // Guard so only one panel is open at a time.
        if (commentsPopup == null) {
            if (detailWrapper != null) {
                // Stamps the user and day onto the wrapper so the panel knows which log it is
                // commenting on; if nothing has loaded yet, the panel gets null.
                detailWrapper.setUser_id(anotherUserId);
                detailWrapper.setDate(currentDate.format("YYYY-MM-DD"));
            }
            commentsPopup = new TaskChatDialog(this, rootLayout, detailWrapper,
                    new TaskChatDialog.PanelListener() {
                        @Override
                        public void onPanelShown(boolean softShown) {
                            if (softShown) {
                                ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
                            }
                        }

                        @Override
                        public void onPanelHidden(boolean softShown) {
                            if (!softShown) {
                                commentsPopup = null;

                                updateCommentCount();
                            } else { // animation
                                ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1.0f).scaleY(1.0f);
                            }
                        }
                    });
            commentsPopup.show2(true);
        }
    }

    private void updateCommentCount() {
        int countInt = 0;

        if (detailWrapper != null && detailWrapper.getComments() != null) {
            // Capped at 99, so 150 comments show "99". The count is 0 when there is no wrapper or
            // no comment list.
            countInt = Math.min(detailWrapper.getComments().size(), 99);
        }

        commentCountText.setText(countInt + "");
    }

    /**
     * Cancels any pending request first. While loading, the spinner shows and the date area is
     * hidden. On success, user info is always updated, but the wrapper is shown only if the label
     * still matches currentDate, because the user may have picked another day meanwhile. The
     * result is cached either way, and the read mark "dailylog_user_<id>_<date>" is removed. On
     * failure only the visibility is restored.
     */
    private void setLabel(final String label) { // YYYY-MM-DD
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }

        loadRequest = new TripleRequest(anotherUserId, "", label);
        loadRequest.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
                dayDateRoot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(BaseContent response) {
                loadingView.setVisibility(View.INVISIBLE);
                dayDateRoot.setVisibility(View.VISIBLE);

                if (CommonUtils.checkResponseSuccess(response, UserLogDetailActivity.this, false)) {

                    UserLogDetailContent.UserLogDetailWrapper wrapper
                            = ((UserLogDetailContent) response).getData();

                    updateUserInfo(wrapper);

                    // check if user change date
                    if (currentDate.format("YYYY-MM-DD").equals(label)) {
                        showWrapper(wrapper);
                    }

                    // cache
                    wrapperCache.put(label, new SoftReference<UserLogDetailContent.UserLogDetailWrapper>(wrapper));

                    ChatDataManager.getInstance().removeReadMark("dailylog_user_" + anotherUserId + "_" + label);
                }
            }
        });
        loadRequest.execute2();
    }


    /**
     * Hidden records are wr_sum (0 if it cannot be parsed) minus the visible list size: a sum of 5
     * with 3 listed shows 2. Zero or a negative result hides the row with GONE.
     */
    private void updateInvisibleCount(UserLogDetailContent.UserLogDetailWrapper wrapper) {
        int sum = CommonUtils.parseIntOrDefault(wrapper.getWr_sum(), 0);
        int visible = wrapper.getWr_list().size();
        int invisible = sum - visible;

        if (invisible > 0) {
            invisibleRoot.setVisibility(View.VISIBLE);

            invisibleCountText.setText(invisible + "条无权限查看工作记录");
        } else {
            invisibleRoot.setVisibility(View.GONE);
        }
    }


    private void updateContentView() {
        // 按文字行数更新横线
        headCommentText.post(new Runnable() {
            @Override
            public void run() {
                updateLineViews(headCommentText.getLineCount());
            }
        });

        // 头部内容：我今天有3条工作记录（点击修改）
        final String displayContent = getDisplayContent();

        // On the user's own log a grey hint is appended, and a tap opens the edit screen with the
        // day, current text and followers. For other users a no-op listener replaces any earlier
        // one.
        if (anotherUserId.equals(currentUser.getId())) { // current user
            Spanned string = Html.fromHtml("<font color=#333333>" + displayContent
                    + "</font>"
                    + "<font color=#B7B7B7>(点击修改)</font>");
            headCommentText.setText(string);
            headCommentRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startAppraiseEdit(UserLogDetailActivity.this, currentDate,
                            displayContent, detailWrapper.getFollowers());
                }
            });
        } else { // other user
            headCommentText.setText(displayContent);
            headCommentRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
        }
    }

    private void showWrapper(UserLogDetailContent.UserLogDetailWrapper wrapper) {
        // Must be assigned first, because every update method below reads detailWrapper rather
        // than the parameter.
        detailWrapper = wrapper;

        // 点赞显示
        updateZanState();
        updateInvisibleCount(wrapper);
        detailWrapper.setUser_id(anotherUserId);
        detailWrapper.setDate(currentDate.format("YYYY-MM-DD"));

        // 评论数量
        updateCommentCount();

        // 顶部内容
        updateContentView();

        // An open panel gets the fresh data. Otherwise the panel is opened once if the launching
        // intent asked for it.
        if (commentsPopup != null) {
            commentsPopup.updateContent(detailWrapper);
        } else {
            if (openCommentsOnLoad) {
                openCommentsOnLoad = false;
                openCommentEditor();
            }
        }

        // Replaces the list contents and scrolls back to the top for the new day.
        logAdapter.setLogs(detailWrapper.getWr_list());
        logListView.setSelection(0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Removes the first record whose id matches the returned one, decrements wr_sum and
        // redraws, so "4" becomes "3". If no id matches, nothing changes.
        if (resultCode == 57) { // delete
            String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");

            if (detailWrapper != null && detailWrapper.getWr_list() != null) {
                boolean found = false;

                for (int i = 0; i < detailWrapper.getWr_list().size(); i++) {
                    if (detailWrapper.getWr_list().get(i).getId().equals(recordId)) {
                        detailWrapper.getWr_list().remove(i);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    int wr_sum = CommonUtils.parseIntOrDefault(detailWrapper.getWr_sum(), 0);
                    detailWrapper.setWr_sum(wr_sum - 1 + "");

                    showWrapper(detailWrapper);
                }
            }
        } else if (requestCode == 40 && resultCode == Activity.RESULT_OK) { // 提交成功
            // Stores the edited summary text and followers, then redraws only the header.
            String content = data.getStringExtra("INTENT_COMMENT_CONTENT_KEY");
            ArrayList<String> noticeUsers = (ArrayList<String>) data.getSerializableExtra("INTENT_FOLLWER_UIDS_KEY");

            detailWrapper.setContent(content);
            detailWrapper.setFollowers(noticeUsers);

            updateContentView();
        } else {
            // Any other result goes to the open comment panel, if there is one.
            if (commentsPopup != null) {
                commentsPopup.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the comment panel instead of finishing the activity.
        if (commentsPopup != null && keyCode == KeyEvent.KEYCODE_BACK) {
            commentsPopup.hide(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onUserChanged(boolean isSelf) {

    }
}
