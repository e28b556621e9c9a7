/*
 * Shows a table with one row per group and three count columns: today, yesterday and a day the
 * user picks, which starts as the day before yesterday. Counts come from
 * ServerApi.listDeptDailyLogs and are kept in scoreCache, keyed by a YYYY-MM-DD date string. The
 * adapter reads only that cache, so each redraw shows whatever has been loaded or patched in.
 * Loading goes through sendToList, which runs at most one LogLoadTask at a time. When the task
 * finishes, it calls sendByIntent to relabel the header and refresh the rows. Scores edited on the
 * detail screen come back through onActivityResult and are written into the cache by putScore.
 */
package com.smart.activity.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.WorkLogActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupUserLogScoreListContent;
import com.smart.content.GroupUserLogScoreListContent.GroupUserLogItem;
import com.smart.content.GroupUserLogScoreListContent.GroupUserLogListItem;
import com.smart.content.ScoreListContent.ScoreItem;
import com.smart.content.UserProfile;
import com.smart.custom.LoadingView;
import com.smart.custom.TimeListDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class UserLogFragment extends BaseFragment {

    private ListView listView;
    private UserLogAdapter adapter;
    private LayoutInflater inflater = null;
    /**
     * Position of this fragment in the host's tab adapter; onResume compares it with the host's
     * pending selection.
     */
    private int index = 0;
    /**
     * Set in onResume. LogLoadTask reads its id and token on the background thread, so a load must
     * not start before onResume has run.
     */
    private UserProfile user = null;
    /**
     * These dates are fixed when the fragment is created, in the device's default time zone, and
     * do not roll over while the fragment lives.
     */
    private DateTime today = DateTime.today(TimeZone.getDefault());
    private DateTime yesterday = today.plusDays(-1);
    private DateTime dayBeforeYesterday = today.plusDays(-2);
    /**
     * The day shown in the third column. It changes only through the day-picker dialog.
     */
    private DateTime selectedDay = dayBeforeYesterday;

    private LinearLayout logNameRoot, logScoreRoot1, logScoreRoot2, logScoreRoot3;
    private TextView logScoreTime1, logScoreTime2, logScoreTime3, logScoreTime3Title;
    private LoadingView loadingView;
    private RelativeLayout userLogRoot;

    /**
     * Keyed by the date string from each response item's getDate(), which lookups build as
     * YYYY-MM-DD. A missing key means that day has not been loaded, and sendToList treats it as a
     * reason to fetch.
     */
    private Map<String,GroupUserLogScoreListContent.GroupUserLogListItem> scoreCache = new HashMap<String, GroupUserLogScoreListContent.GroupUserLogListItem>();
    /**
     * Non-null while a request is in flight. sendToList will not start another until onPostExecute
     * clears it.
     */
    LogLoadTask loadTask = null;
    /**
     * Rows of the list. The field is null until bindData runs, and getCount returns 0 until then.
     */
    private ArrayList<GroupInfo> groups = null;

    @Override
    public void bindData(GroupsBaseActivity hostActivity, Object groupId, int index, TabFragmentAdapter adapter) {
        super.bindFragment(hostActivity, index, adapter);
        this.index = index;
        send();
    }

    /**
     * Takes the row groups from the host, which must be a WorkLogActivity or the cast throws
     * ClassCastException.
     */
    private void send() {
        WorkLogActivity activity = (WorkLogActivity)hostActivity;
        groups = activity.getAccessibleGroups();
    }

    @Override
    public void setEditMode(boolean editMode) {
        if (!editMode) {
            sendToList();
        } else {
            sendByIntent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater pageViewInflater, ViewGroup container,
            Bundle savedInstanceState) {
        inflater = pageViewInflater;
        View view = inflater.inflate(R.layout.page_group_log_user_log, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        user = UserSession.getCurrentUser();
        // Only the fragment whose index matches the host's pending selection loads, and the reset
        // makes this happen once. user is assigned first because the load needs it.
        if (hostActivity.getSelectedIndex() == index) {
            hostActivity.resetSelectedIndex();
            setEditMode(false);
        }
        super.onResume();
    }

    /**
     * Shifts the current date by day days (negative means the past) and formats month and day
     * without leading zeros. For example, day = -1 gives yesterday's label.
     */
    public static String dateLabel(int day) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, day);

        SimpleDateFormat sdf = new SimpleDateFormat("M月d日");

        return sdf.format(cal.getTime());
    }

    public void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.user_log_list);
        View footerView = hostActivity.getLayoutInflater().inflate(R.layout.foot_empty,
                null);

        listView.addFooterView(footerView);

        ImageView logImage = (ImageView) view.findViewById(R.id.imageView2);
        logImage.setVisibility(View.GONE);

        loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
        userLogRoot = (RelativeLayout) view.findViewById(R.id.user_log_root);

        logNameRoot = (LinearLayout) view.findViewById(R.id.log_name_root);
        TextView logNameText = (TextView) view.findViewById(R.id.log_name_text);
        logNameText.setText("部门");

        logScoreRoot1 = (LinearLayout) view.findViewById(R.id.log_score_root_1);
        logScoreRoot2 = (LinearLayout) view.findViewById(R.id.log_score_root_2);
        logScoreRoot3 = (LinearLayout) view.findViewById(R.id.log_score_root_3);
        // Only the third header cell is clickable. It opens the day picker; the today and
        // yesterday columns stay fixed.
        logScoreRoot3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSearchResults();
            }
        });

        logScoreTime1 = (TextView) view.findViewById(R.id.log_score_time_1);
        logScoreTime2 = (TextView) view.findViewById(R.id.log_score_time_2);
        logScoreTime3 = (TextView) view.findViewById(R.id.log_score_time_3);
        logScoreTime3Title = (TextView) view.findViewById(R.id.log_score_time_3_tilte);

        // Each of the four columns gets a quarter of the width. getView applies the same widths to
        // every row so rows line up with the header.
        setColumnWidth(logNameRoot, 0.25f);
        setColumnWidth(logScoreRoot1, 0.25f);
        setColumnWidth(logScoreRoot2, 0.25f);
        setColumnWidth(logScoreRoot3, 0.25f);

        adapter = new UserLogAdapter();
        listView.setAdapter(adapter);
        // The third label starts at the day before yesterday, which matches selectedDay's initial
        // value.
        logScoreTime1.setText(today.format("M月D日"));
        logScoreTime2.setText(yesterday.format("M月D日"));
        logScoreTime3.setText(dayBeforeYesterday.format("M月D日"));
    }

    /**
     * Redraws the header and refreshes the rows but never loads. The relative-day title shows only
     * when selectedDay is one of the three fixed days; any other day hides it and leaves just the
     * date.
     */
    private void sendByIntent() {
        logScoreTime1.setText(today.format("M月D日"));
        logScoreTime2.setText(yesterday.format("M月D日"));
        logScoreTime3.setText(selectedDay.format("M月D日"));
        if (selectedDay.isSameDayAs(dayBeforeYesterday)) {
            logScoreTime3Title.setVisibility(View.VISIBLE);
            logScoreTime3Title.setText("前天");
        } else if (selectedDay.isSameDayAs(yesterday)) {
            logScoreTime3Title.setVisibility(View.VISIBLE);
            logScoreTime3Title.setText("昨天");
        } else if (selectedDay.isSameDayAs(today)) {
            logScoreTime3Title.setVisibility(View.VISIBLE);
            logScoreTime3Title.setText("今天");
        } else {
            logScoreTime3Title.setVisibility(View.GONE);
        }
        // Display data
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 500);

    }

    private void sendSearchResults() {
        // The dialog gets the holiday list from CommonUtils and opens on the current selectedDay.
        TimeListDialog timeListDialog = new TimeListDialog(hostActivity,
                CommonUtils.getCompanyHolidays(), selectedDay, false, new TimeListDialog.OnDaySelectedListener() {
                    @Override
                    public void onDaySelected(DateTime day) {
                        // Picking the same day does nothing. A new day updates the header at once,
                        // and a request runs only if that date is not cached yet.
                        if (!day.isSameDayAs(selectedDay)) {
                            selectedDay = day;
                            sendByIntent();
                            GroupUserLogScoreListContent.GroupUserLogListItem listItem = getItemForDate(selectedDay
                                    .format("YYYY-MM-DD"));
                            if (listItem == null) {
                                sendToList();
                            }
                        }

                    }
                });

        // Anchors the dialog at the top right, pushed down by 129 dp converted to pixels.
        timeListDialog.setGravity(Gravity.TOP | Gravity.RIGHT);
        timeListDialog.setYOffset(CommonUtils.dpToPx(129.0f));
        timeListDialog.show();
    }

    /**
     * Builds each row from groups and scoreCache, and shows nothing until bindData has set groups.
     */
    public class UserLogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Recycled rows keep their holder in the view tag, so the lookups and width setup run
            // once per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.listarray_user_log, null);
                holder = new ViewHolder();
                holder.nameRoot = (LinearLayout) view.findViewById(R.id.log_name_root);
                holder.scoreRoot1 = (LinearLayout) view.findViewById(R.id.log_score_root_1);
                holder.scoreRoot2 = (LinearLayout) view.findViewById(R.id.log_score_root_2);
                holder.scoreRoot3 = (LinearLayout) view.findViewById(R.id.log_score_root_3);

                holder.nameText = (TextView) view.findViewById(R.id.log_name_text);
                holder.scoreText1 = (TextView) view.findViewById(R.id.log_score_text_1);
                holder.scoreText2 = (TextView) view.findViewById(R.id.log_score_text_2);
                holder.scoreText3 = (TextView) view.findViewById(R.id.log_score_text_3);

                setColumnWidth(holder.nameRoot, 0.25f);
                setColumnWidth(holder.scoreRoot1, 0.25f);
                setColumnWidth(holder.scoreRoot2, 0.25f);
                setColumnWidth(holder.scoreRoot3, 0.25f);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final GroupInfo group = groups.get(i);
            holder.nameText.setText(group.getGroup_name());

            // getScoreText returns an empty string when the day is not cached or the group is
            // absent, so an unloaded cell is drawn like a zero.
            String scoreText1 = getScoreText(group.getGroup_id(), today.format("YYYY-MM-DD"));
            String scoreText2 = getScoreText(group.getGroup_id(), yesterday.format("YYYY-MM-DD"));
            String scoreText3 = getScoreText(group.getGroup_id(), selectedDay.format("YYYY-MM-DD"));
            // The test compares strings: an empty string or "0" is drawn as a grey 0 on light
            // grey, and any other text, even "00", is shown as is in yellow on white.
            if (scoreText1.equals("") || scoreText1.equals("0")) {
                holder.scoreText1.setText(("0"));
                holder.scoreRoot1.setBackgroundColor(Color.rgb(244, 244, 245));
                holder.scoreText1.setTextColor(Color.rgb(0x72, 0x72, 0x75));
            } else {
                holder.scoreText1.setText(scoreText1);
                holder.scoreRoot1.setBackgroundColor(Color.WHITE);
                holder.scoreText1.setTextColor(Color.rgb(0xff, 0xcd, 0x33));
            }
            if (scoreText2.equals("") || scoreText2.equals("0")) {
                holder.scoreText2.setText(("0"));
                holder.scoreRoot2.setBackgroundColor(Color.rgb(244, 244, 245));
                holder.scoreText2.setTextColor(Color.rgb(0x72, 0x72, 0x75));
            } else {
                holder.scoreText2.setText(scoreText2);
                holder.scoreRoot2.setBackgroundColor(Color.WHITE);
                holder.scoreText2.setTextColor(Color.rgb(0xff, 0xcd, 0x33));
            }
            if (scoreText3.equals("") || scoreText3.equals("0")) {
                holder.scoreText3.setText(("0"));
                holder.scoreRoot3.setBackgroundColor(Color.rgb(244, 244, 245));
                holder.scoreText3.setTextColor(Color.rgb(0x72, 0x72, 0x75));
            } else {
                holder.scoreText3.setText(scoreText3);
                holder.scoreRoot3.setBackgroundColor(Color.WHITE);
                holder.scoreText3.setTextColor(Color.rgb(0xff, 0xcd, 0x33));
            }

            // Listeners are rebound on every call because a recycled row may now show another
            // group. The handlers read today, yesterday and selectedDay from the fragment when
            // clicked, so the third column opens whatever day is selected at that moment.
            holder.scoreRoot1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ActivityNavigator.startGroupLogDetail(hostActivity, group.getGroup_id(), today);
                }
            });
            holder.scoreRoot2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ActivityNavigator.startGroupLogDetail(hostActivity, group.getGroup_id(), yesterday);
                }
            });
            holder.scoreRoot3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startGroupLogDetail(hostActivity, group.getGroup_id(), selectedDay);
                }
            });

            return view;
        }

        public class ViewHolder {
            LinearLayout nameRoot, scoreRoot1, scoreRoot2, scoreRoot3;
            TextView nameText, scoreText1, scoreText2, scoreText3;
        }
    }

    private void setColumnWidth(LinearLayout columnRoot, float percent) {
        // The cast needs the column to sit in a LinearLayout. The width is (screen width from
        // CommonUtils minus 7) times percent, truncated; for example, 1087 gives 1080 × 0.25 = 270
        // px.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) columnRoot.getLayoutParams();
        int screenWidthMinusDp = CommonUtils.getScreenWidthMinusDp(hostActivity, 0) - 7;
        lp.width = (int) (screenWidthMinusDp * percent);
        columnRoot.setLayoutParams(lp);
    }

    /**
     * Returns the wr_count of the first entry whose group_id matches in that day's cached list. It
     * returns an empty string when the day is not cached, has no list, or lacks the group.
     */
    private String getScoreText(String groupId, String dayis) {
        String result = "";
        GroupUserLogListItem listItem = getItemForDate(dayis);
        if (listItem == null) {
            return "";
        }

        if (listItem.getList() == null) {
            return result;
        }

        for (GroupUserLogItem item : listItem.getList()) {
            if (item.getGroup_id().equals(groupId)) {
                result = item.getWr_count();
                break;
            }
        }
        return result;
    }

    private void putScore(String groupId, String dayis, String score) {
        GroupUserLogListItem listItem = getItemForDate(dayis);
        // An edit for a day that is not cached, or that has no list, is dropped. A later load for
        // that day then brings the server's value.
        if (listItem == null || listItem.getList() == null) {
            return;
        }
        boolean exit = false;
        for (GroupUserLogItem item : listItem.getList()) {
            if (item.getGroup_id().equals(groupId)) {
                exit = true;
                item.setWr_count(score);
                break;
            }
        }

        // A group with no entry for that day gets a new item appended to the day's list.
        if (!exit) {
            GroupUserLogItem item = new GroupUserLogItem();
            item.setWr_count(score);
            item.setGroup_id(groupId);
            listItem.getList().add(item);
        }
    }

    private GroupUserLogListItem getItemForDate(String dayis) {
        return scoreCache.get(dayis);
    }

    private void sendToList() {
        // Today and yesterday come first. While either is missing, the request carries no dates
        // and shows the loading overlay, and the selected day is not asked for in that call. Once
        // both are cached, a missing selected day is fetched alone, without the overlay. If a task
        // is running, nothing starts and no retry is queued.
        if (getItemForDate(today.format("YYYY-MM-DD")) == null || getItemForDate(yesterday.format("YYYY-MM-DD")) == null) {
            if (loadTask == null) {
                ArrayList<String> dates = new ArrayList<String>();
                loadTask = new LogLoadTask(dates, true);
                loadTask.executeOnExecutor(BaseRequest.executor);
            }
        } else {
            GroupUserLogListItem listItem = getItemForDate(selectedDay.format("YYYY-MM-DD"));
            if (listItem == null) {
                if (loadTask == null) {
                    ArrayList<String> dates = new ArrayList<String>();
                    dates.add(selectedDay.format("YYYY-MM-DD"));
                    // The header is relabelled before the request so the new day shows while its
                    // counts load.
                    sendByIntent();
                    loadTask = new LogLoadTask(dates, false);
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            } else {
                sendByIntent();
            }
        }
    }

    public class LogLoadTask extends AsyncTask<Void, Void, Void> {

        ArrayList<String> dates;
        String dateParam;
        GroupUserLogScoreListContent response;
        boolean showLoading = true;


        /**
         * Joins the dates with "|", so D1 and D2 become D1|D2 and a single date is sent as is. The
         * separator test uses indexOf, the first position of each date.
         */
        LogLoadTask(ArrayList<String> dates, boolean showLoading) {
            this.dates = dates;
            this.showLoading = showLoading;
            StringBuilder sb = new StringBuilder();
            for (String date : dates) {
                sb.append(date);
                if(dates.indexOf(date) != dates.size()-1  ) {
                    sb.append("|");
                }
            }
            dateParam = sb.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the today-and-yesterday load hides the table behind the loading view.
            if (showLoading) {
                userLogRoot.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the executor thread, and user must already be set by onResume.
            response = ServerApi.listDeptDailyLogs(user.getId(), user.getToken(), dateParam);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The table is shown again whether or not the load succeeded or the overlay was used.
            userLogRoot.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);

            if (CommonUtils.checkResponseSuccess(response, hostActivity, false)) {
                // Each response item replaces the cache entry for its own date, and the cache is
                // filled with whatever dates the response carries.
                for (GroupUserLogScoreListContent.GroupUserLogListItem item : response.getData()) {
                    scoreCache.put(item.getDate(), item);
                }
                sendByIntent();
            }
            // Cleared last so that a later sendToList can start a new request.
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every cached day, including scores applied from the detail screen.
        scoreCache.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Scores edited on the group log detail screen
        if (requestCode == 41
                && resultCode == hostActivity.RESULT_OK) {
            String groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");
            ArrayList<ScoreItem> list = intent.getParcelableArrayListExtra("INTENT_COMMENT_SCORE_KEY");
            applyScores(groupId, list);
        }
    }

    /**
     * Writes each score into the cache for the given group and then refreshes the list once. A
     * null group id or list is ignored, and putScore skips days that are not cached.
     */
    public void applyScores(String gidString, ArrayList<ScoreItem> scoreList) {
        if(scoreList != null && gidString != null) {
            for(ScoreItem scoreItem : scoreList) {
                putScore(gidString, scoreItem.getDayis(), scoreItem.getScore());
            }
            adapter.notifyDataSetChanged();
        }
    }
}
