/*
 * Shows one day of company attendance as a table: one row per visible user, an on-duty and an
 * off-duty column for each duty period, and a corner cell that opens a group picker. Rows come
 * from the members of the viewer's groups, minus the users on the attendance config's
 * no-attendance list. LoadTask fetches check-ins in batches for users near the first visible row
 * and stores them in checkinCache by date and then by user id. dayCheckins exposes the cached
 * entry for selectedDate. Scrolling, picking a group and setDate each start or post a load, and
 * each finished load refreshes CheckInAdapter, which reads visibleUsers, dutyCount and dayCheckins
 * directly. Picking the departed-staff entry switches to a request for the whole date, and its
 * results become the rows themselves.
 */
package com.smart.activity.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.CompanyCheckInActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CompanyCheckinListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.FilterMenu;
import com.smart.custom.LoadingView;
import com.smart.custom.tableFixHeaders.TableFixHeaders;
import com.smart.custom.tableFixHeaders.TableFixHeadersAdapter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class CheckInFragment2 extends BaseFragment {

    /**
     * View types returned by getItemViewType. The table reports header cells with row or column
     * -1, so the corner is (-1,-1), the top header has row -1, the left header has column -1, and
     * every other cell is a body cell.
     */
    private static final int VIEW_CORNER = 0;
    private static final int VIEW_TOP_HEADER = 1;
    private static final int VIEW_LEFT_HEADER = 2;
    private static final int VIEW_BODY = 3;
    /**
     * Minimum body column width in dp; getWidth converts it to pixels and uses it as a floor.
     */
    private static final int MIN_COLUMN_WIDTH = 90;

    private LayoutInflater inflater = null;
    private LoadingView loadingView;
    private TableFixHeaders tableHeaders;
    /**
     * User ids of the most recent per-user batch built by collectUserIdsToLoad.
     */
    private ArrayList<String> pendingUserIds;
    /**
     * Created once in bindViews and shown from the corner cell; its listener rebuilds visibleUsers
     * from the chosen entry.
     */
    private FilterMenu groupPicker = null;
    /**
     * Reassigned each time the corner view is bound. The picker listener reads its text and skips
     * some work while it is still null.
     */
    private TextView organizationText = null;
    /**
     * The in-flight load, if any. A new per-user load cancels it, and onPostExecute sets it back
     * to null.
     */
    private LoadTask loadTask = null;
    private CheckInAdapter adapter = null;
    /**
     * Input to updateDutyCount. It is replaced by the data of each successful response, or rebuilt
     * from the cache in setDate.
     */
    private ArrayList<CompanyCheckinListContent.CompanyCheckinItemContent> companyCheckins = new ArrayList<>();
    /**
     * Duty periods in order. findCheckinAtPosition maps a check-in to a column pair through its
     * index in this list.
     */
    private ArrayList<CheckinSettingContent.DutyContent> dutyRanges = new ArrayList<>();
    /**
     * Outer key is the date formatted as YYYY-MM-DD by date4j, inner key is user id; an entry
     * whose item has no duty list marks a user who was requested but had no data.
     */
    private Map<String, Map<String, CompanyCheckinListContent.CompanyCheckinItemContent>> checkinCache = new HashMap<>();
    /**
     * Sorted union of the visible groups' members without no-attendance users; it is the source
     * for the all-groups choice.
     */
    private ArrayList<GroupInfoContent.GroupUser> allUsers = new ArrayList<>();
    /**
     * The table rows: getRowCount and getUser index this list directly, so changing it needs a
     * refreshAdapter call.
     */
    private ArrayList<GroupInfoContent.GroupUser> visibleUsers = new ArrayList<>();
    /**
     * Cache entry for selectedDate, or null while nothing is cached for that date; body cells and
     * collectUserIdsToLoad read it.
     */
    private Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> dayCheckins = null;

    /**
     * Label shown in the corner cell and also a mode switch: the departed-staff value (已离职员工)
     * makes loadAttendance use a date-wide request.
     */
    private String selectedGroup = "";
    private DateTime selectedDate = null;
    /**
     * Every message reloads selectedDate without the loading overlay. Messages are posted with
     * what 0 after a 100 ms delay, and setDate removes pending ones.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadAttendance(selectedDate.format("YYYY-MM-DD"), false);
        }
    };
    /**
     * Number of duty periods shown; the table has twice as many body columns. It never drops below
     * 1 through updateDutyCount.
     */
    private int dutyCount = 1;

    @Override
    public void bindData(GroupsBaseActivity mainActivity, Object arguments, int number, TabFragmentAdapter adapter) {
        super.bindFragment(mainActivity, number, adapter);
    }

    @Override
    public void setEditMode(boolean updateMode) {
        if (!updateMode) {
            dedupeVisibleUsers();
            refreshAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_check_in_organization, container, false);

        // Duty periods are copied from the company attendance config only when every level down to
        // the duty list exists; otherwise dutyRanges stays empty until onSettingLoaded fills it.
        if (hostActivity.currentUser.getCom_info() != null
                && hostActivity.currentUser.getCom_info().getAtd_config() != null
                && hostActivity.currentUser.getCom_info().getAtd_config().getDuty_list() != null) {
            dutyRanges.addAll(UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list());
        }

        // Order matters: bindViews must run before loadAttendance, because collectUserIdsToLoad
        // asks tableHeaders for its first row.
        bindViews(rootView);
        loadVisibleUsers();
        // selectedDate must be set before any handler message arrives, since the handler formats
        // it.
        selectedDate = CompanyCheckInActivity.today;
        // The first load shows the overlay; dayCheckins is still null, so every user in the
        // scanned window counts as not loaded.
        loadAttendance(selectedDate.format("YYYY-MM-DD"), true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(View rootView) {
        loadingView = (LoadingView) rootView.findViewById(R.id.wait_loading);
        tableHeaders = (TableFixHeaders) rootView.findViewById(R.id.check_in_organization_table);
        // onRefresh posts a delayed reload that targets whatever rows are near the top once it
        // runs; onLoadMore does nothing.
        tableHeaders.setListener(new TableFixHeaders.TableListener() {
            @Override
            public void onLoadMore() {
            }

            @Override
            public void onRefresh() {
                // Load the rows that became visible after scrolling
                refreshHandler.sendEmptyMessageDelayed(0, 100L);
            }
        });

        // Starts at the all-groups label (全部), which is also what the picker's all entry reports.
        selectedGroup = "全部";
        groupPicker = new FilterMenu(hostActivity, new FilterMenu.FilterListener() {
            @Override
            public void onItemSelected(String mNoticeKey, String mUserKey) {
                // Picking all again while the corner already shows it returns early. If
                // organizationText is still null, the rows are reset to allUsers but selectedGroup
                // keeps its value.
                if (mUserKey.equals("全部")) {
                    if (organizationText != null) {
                        if (mUserKey.equals(organizationText.getText().toString())) {
                            return;
                        }
                        selectedGroup = "全部";
                    }

                    visibleUsers.clear();
                    visibleUsers.addAll(allUsers);
                } else if (mUserKey.equals("已离职员工")) {
                    selectedGroup = "已离职员工";
                    visibleUsers.clear();
                } else {
                    // Any other key is looked up as a group. If the group is not found or the
                    // corner view was never bound, the rows stay empty and the label keeps its
                    // previous value.
                    visibleUsers.clear();
                    GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(mUserKey);
                    if (organizationText != null && groupInfo != null) {
                        if (groupInfo.getGroup_users() != null) {
                            ArrayList<GroupInfoContent.GroupUser> groupUserList = new ArrayList<>();

                            for (GroupInfoContent.GroupUser groupUserContent : groupInfo.getGroup_users()) {
                                // Same no-attendance filter as loadVisibleUsers; null members are
                                // skipped.
                                if (groupUserContent != null && !hostActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(groupUserContent.getUser_id())) {
                                    groupUserList.add(groupUserContent);
                                }
                            }

                            visibleUsers.addAll(groupUserList);
                        }

                        selectedGroup = groupInfo.getGroup_name();
                    }
                }

                // The redraw comes first so the delayed reload collects ids from the new row list.
                refreshAdapter();
                refreshHandler.sendEmptyMessageDelayed(0, 100L);
            }

            @Override
            public void onDismissed(String noticeSearchText) {
            }
        });
    }

    /**
     * The first call creates the adapter and attaches it; later calls only ask the existing
     * adapter to redraw.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CheckInAdapter();
            tableHeaders.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the check-in shown in a column: column / 2 is the duty period's rule index, so columns
     * 2 and 3 both look for rule 1. The list is a new list, but its items are the cached objects,
     * so the clamp below also rewrites their rule_index.
     */
    private CheckinListContent.CheckinItemContent findRuleItem(int column, boolean onDuty, ArrayList<CheckinListContent.CheckinItemContent> checkinLists) {
        int index;
        // Clamp rule indices to the rule index of the last entry
        for (index = 0; index < checkinLists.size() - 1; ++index) {
            if (!checkinLists.get(index).getRule_index().equals("") && !checkinLists.get(checkinLists.size() - 1).getRule_index().equals(""))
                if (Integer.parseInt(checkinLists.get(index).getRule_index()) > Integer.parseInt(checkinLists.get(checkinLists.size() - 1).getRule_index())) {
                    checkinLists.get(index).setRule_index(checkinLists.get(checkinLists.size() - 1).getRule_index());
                }
        }

        // On-duty columns take the first on-duty (type 1) entry for the period, scanning from the
        // start.
        if (onDuty) {
            for (index = 0; index < checkinLists.size(); ++index) {
                CheckinListContent.CheckinItemContent checkinItemContent = checkinLists.get(index);

                if (!checkinItemContent.getRule_index().equals("") && Integer.parseInt(checkinItemContent.getRule_index()) == column / 2 && checkinItemContent.getType().equals("1")) {
                    return checkinItemContent;
                }
            }
        } else {
            // Off-duty columns scan from the end, so the last off-duty (type 2) entry of the
            // period wins when there are several. An empty list returns null.
            for (index = checkinLists.size() - 1; index >= 0; --index) {
                CheckinListContent.CheckinItemContent checkinItemContent = checkinLists.get(index);
                if (!checkinItemContent.getRule_index().equals("")) {
                    if (Integer.parseInt(checkinItemContent.getRule_index()) == column / 2 && checkinItemContent.getType().equals("2")) {
                        return checkinItemContent;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Groups the viewer may pick from: empty when ChatDataManager has no current group. Check-in
     * managers get every group; others get what the current group's getBelongAndDownGroups returns
     * for their id.
     */
    public ArrayList<GroupInfoContent.GroupInfo> getVisibleGroups() {
        ArrayList<GroupInfoContent.GroupInfo> imList = new ArrayList<>();
        if (ChatDataManager.getInstance().getCurrentGroupInfo() != null) {
            if (hostActivity.currentUser.isCheckInManageUser(hostActivity.currentUser.getId())) {
                imList.addAll(ChatDataManager.getInstance().getAllGroups());
            } else {
                GroupInfoContent.GroupInfo rootGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
                imList.addAll(rootGroup.getBelongAndDownGroups(hostActivity.currentUser.getId()));
            }
        }

        return imList;
    }

    /**
     * dutyCount becomes the largest rule_duty_num found on the last duty entry of any user, and at
     * least 1. Example: last entries of 2 and 3 give dutyCount 3, so six body columns. An empty
     * list resets it to 1.
     */
    private void updateDutyCount() {
        if (companyCheckins.isEmpty() && dutyCount != 1) {
            dutyCount = 1;
        } else if (!companyCheckins.isEmpty()) {
            int maxCount = 1;
            final Iterator<CompanyCheckinListContent.CompanyCheckinItemContent> it = this.companyCheckins.iterator();

            while (it.hasNext()) {
                CompanyCheckinListContent.CompanyCheckinItemContent companyCheckinItemContent = it.next();
                final ArrayList<CheckinListContent.CheckinItemContent> mDutyList = companyCheckinItemContent.getDuty_list();
                if (mDutyList != null && !mDutyList.isEmpty()) {
                    CheckinListContent.CheckinItemContent mCheckinItemContent = mDutyList.get(mDutyList.size() - 1);
                    if (!mCheckinItemContent.getRule_duty_num().equals("") && Integer.parseInt(mCheckinItemContent.getRule_duty_num()) > maxCount) {
                        maxCount = Integer.parseInt(mCheckinItemContent.getRule_duty_num());
                    }
                }
            }

            dutyCount = maxCount;
        }
    }

    /**
     * Keyed by user id, so a user who appears twice keeps the later entry. Iteration order of the
     * map does not matter because the result is sorted with the users' natural ordering.
     */
    private void dedupeVisibleUsers() {
        ArrayList<GroupInfoContent.GroupUser> groupUserList = new ArrayList<>();
        HashMap<String, GroupInfoContent.GroupUser> groupUserHashMap = new HashMap<>();
        Iterator<GroupInfoContent.GroupUser> it = this.visibleUsers.iterator();

        while (it.hasNext()) {
            GroupInfoContent.GroupUser groupUserContent = it.next();
            groupUserHashMap.put(groupUserContent.getUser_id(), groupUserContent);
        }

        for (Map.Entry<String, GroupInfoContent.GroupUser> entry : groupUserHashMap.entrySet()) {
            // No-attendance users are dropped here as well, so the rows match what
            // loadVisibleUsers would build.
            if (!hostActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(entry.getValue().getUser_id())) {
                groupUserList.add(entry.getValue());
            }
        }

        Collections.sort(groupUserList);
        this.visibleUsers.clear();
        this.visibleUsers.addAll(groupUserList);
    }

    /**
     * Rebuilds both user lists from scratch. Managers read all groups directly, without the
     * current-group check that getVisibleGroups makes.
     */
    private void loadVisibleUsers() {
        allUsers.clear();
        visibleUsers.clear();
        ArrayList<GroupInfoContent.GroupInfo> imGroups = hostActivity.currentUser.isCheckInManageUser(hostActivity.currentUser.getId()) ? ChatDataManager.getInstance().getAllGroups() : getVisibleGroups();
        HashMap<String, GroupInfoContent.GroupUser> groupUserHashMap = new HashMap<>();

        // Members of several groups collapse to one entry per user id.
        for (GroupInfoContent.GroupInfo groupInfo : imGroups) {
            for (GroupInfoContent.GroupUser groupUser : groupInfo.getGroup_users()) {
                groupUserHashMap.put(groupUser.getUser_id(), groupUser);
            }
        }

        Iterator<Map.Entry<String, GroupInfoContent.GroupUser>> it = groupUserHashMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, GroupInfoContent.GroupUser> entry = it.next();
            if (!hostActivity.currentUser.getCom_info().getAtd_config().getNo_atd_uids().contains(entry.getValue().getUser_id())) {
                allUsers.add(entry.getValue());
            }
        }

        Collections.sort(allUsers);
        // The rows start as the full list, which matches the initial all-groups label.
        visibleUsers.addAll(allUsers);
    }

    private CompanyCheckinListContent.CompanyCheckinItemContent findCheckin(String uid, String date) {
        // Looks up the given date in the cache, whatever date is selected.
        Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> dayCheckins = getDayCheckins(date);
        return findCheckinInMap(uid, dayCheckins);
    }

    private CompanyCheckinListContent.CompanyCheckinItemContent findCheckinInMap(String uid, Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> checkinMap) {
        // A null map, such as dayCheckins before any load, gives null instead of throwing.
        return checkinMap != null ? checkinMap.get(uid) : null;
    }

    private Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> getDayCheckins(String date) {
        return checkinCache.get(date);
    }

    // Seconds from the rule time to the check-in time, compared on the same day
    private int secondsBetween(String startTime, String endTime) {
        // Returns 0 when either string fails to parse, which the callers treat like an on-time
        // check.
        int mGap = 0;

        try {
            GregorianCalendar mStartCal = new GregorianCalendar();
            GregorianCalendar mFinishCal = new GregorianCalendar();
            // startTime is parsed as a time of day only, and endTime as a full date and time.
            SimpleDateFormat mStartFormat1 = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat mStartFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mStartCal.setTime(mStartFormat1.parse(startTime));
            mFinishCal.setTime(mStartFormat2.parse(endTime));
            // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; moving endTime onto
            // startTime's date leaves only the two times of day to compare.
            mFinishCal.set(1, mStartCal.get(1));
            mFinishCal.set(2, mStartCal.get(2));
            mFinishCal.set(5, mStartCal.get(5));
            long mStartMills = mStartCal.getTime().getTime();
            long mFinishMills = mFinishCal.getTime().getTime();
            // Example: rule 09:00:00 and a check-in at 09:05:30 give 330000 ms, times 0.001, so
            // 330. A check-in at 08:59:00 gives -60.
            mGap = (int) (long) ((mFinishMills - mStartMills) * 0.001D);
        } catch (ParseException mParseException) {
            mParseException.printStackTrace();
        }

        return mGap;

    }

    private CheckinListContent.CheckinItemContent findCheckinAtPosition(int position, ArrayList<CheckinListContent.CheckinItemContent> checkinItemContents) {
        // Even positions are on-duty columns. The first on-duty check whose time falls in duty
        // period i matches position 2 * i; example: period 1 matches position 2. The match relies
        // on DutyContent equality in indexOf.
        if (position % 2 == 0) {
            final Iterator<CheckinListContent.CheckinItemContent> it = checkinItemContents.iterator();

            while (it.hasNext()) {
                CheckinListContent.CheckinItemContent checkin = it.next();
                if (checkin.getType().equals("1")) {
                    final CheckinSettingContent.DutyContent dutyRange = CheckinSettingContent.getDutyRange(checkin.getTime());

                    int dutyIndex = dutyRanges.indexOf(dutyRange);
                    if (dutyIndex * 2 == position) {
                        return checkin;
                    }
                }
            }
        } else {
            // Odd positions look for the last off-duty check whose period i gives 2 * i + 1;
            // example: period 1 matches position 3.
            for (int i = checkinItemContents.size() - 1; i >= 0; --i) {
                CheckinListContent.CheckinItemContent checkinItemContent = checkinItemContents.get(i);
                if (checkinItemContent.getType().equals("2")) {
                    CheckinSettingContent.DutyContent dutyRange = CheckinSettingContent.getDutyRange(checkinItemContent.getTime());
                    int dutyIndex = dutyRanges.indexOf(dutyRange);
                    if (dutyIndex * 2 + 1 == position) {
                        return checkinItemContent;
                    }
                }
            }
        }

        return null;
    }

    public void setDate(DateTime day) {
        // Drops any pending scroll reload, which would otherwise run for the new date with the old
        // trigger.
        refreshHandler.removeMessages(0);
        selectedDate = day;
        // When the date is cached, its users' data feeds dutyCount right away. When it is not,
        // dayCheckins becomes null and every cell shows the no-data state until the load returns,
        // while companyCheckins keeps the previous date's data.
        dayCheckins = getDayCheckins(selectedDate.format("YYYY-MM-DD"));

        if (dayCheckins != null) {
            companyCheckins.clear();
            Iterator<Map.Entry<String, CompanyCheckinListContent.CompanyCheckinItemContent>> it = dayCheckins.entrySet().iterator();
            while (it.hasNext()) {
                companyCheckins.add(it.next().getValue());
            }

            updateDutyCount();
        }

        refreshAdapter();

        // In departed mode the rows are cleared so the load below fetches the new date's departed
        // users.
        if (selectedGroup.equals("已离职员工")) {
            visibleUsers.clear();
        }

        // Always reloads with the overlay. Users already cached for the date are skipped by
        // collectUserIdsToLoad.
        loadAttendance(selectedDate.format("YYYY-MM-DD"), true);
    }

    private void loadAttendance(String date, boolean progress) {
        // Departed mode only loads while there are no rows, so once the results fill the rows,
        // scroll reloads do not request the date again. The previous task is not cancelled on this
        // path.
        if (selectedGroup.equals("已离职员工")) {
            if (visibleUsers.size() == 0) {
                loadTask = new LoadTask(date, new ArrayList<String>(), true, true);
                loadTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        } else {
            // Outside departed mode, nothing is sent when every user in the window is already
            // cached.
            pendingUserIds = collectUserIdsToLoad();

            if (pendingUserIds.size() > 0) {
                if (loadTask != null) {
                    // A cancelled AsyncTask does not reach onPostExecute, so a stale batch never
                    // overwrites newer state.
                    loadTask.cancel(true);
                }

                loadTask = new LoadTask(date, pendingUserIds, progress, false);
                loadTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        }
    }

    // Up to 50 users around the first visible row whose check-ins are not loaded yet
    private ArrayList<String> collectUserIdsToLoad() {
        ArrayList<String> uids = new ArrayList<>();
        // Example: first visible row 25 scans from row 15. Row 3 scans from 0 after the clamp. The
        // scan stops once 50 users without a cache entry have been collected.
        int pos = tableHeaders.getFirstRow();

        if (visibleUsers.size() > 0) {
            pos -= 10;
            pos = Math.max(0, pos);
            int rowCount = 0;

            for (int i = pos; i < visibleUsers.size() && rowCount < 50; ++i) {
                GroupInfoContent.GroupUser groupUser = visibleUsers.get(i);
                // Users with a placeholder from an earlier load count as loaded and are not
                // requested again.
                if (findCheckinInMap(groupUser.getUser_id(), dayCheckins) == null) {
                    ++rowCount;
                    uids.add(groupUser.getUser_id());
                }
            }
        }

        return uids;
    }

    private void clearState() {
    }

    public void onCheckinLoaded(CheckinListContent checkinListContent) {
        // Merges the viewer's own check-ins for today into today's cache entry, creating the map
        // and the user's item when missing, so the viewer's row updates without a server round
        // trip.
        Map dayContent = getDayCheckins(CompanyCheckInActivity.today.format("YYYY-MM-DD"));
        if (dayContent == null) {
            dayContent = new HashMap();
        }

        CompanyCheckinListContent.CompanyCheckinItemContent checkinItem = findCheckinInMap(hostActivity.currentUser.getId(), dayContent);
        String uid;
        if (checkinItem == null) {
            CompanyCheckinListContent.CompanyCheckinItemContent companyCheckinItemContent = new CompanyCheckinListContent.CompanyCheckinItemContent();
            uid = hostActivity.currentUser.getId();
            companyCheckinItemContent.setUser_id(uid);
            companyCheckinItemContent.getDuty_list().addAll(checkinListContent.getData());
            dayContent.put(companyCheckinItemContent.getUser_id(), companyCheckinItemContent);
        } else {
            // An existing item has its duty list replaced in place, or set to the new data when it
            // had none.
            if (checkinItem.getDuty_list() == null) {
                checkinItem.setDuty_list(checkinListContent.getData());
            } else {
                checkinItem.getDuty_list().clear();
                checkinItem.getDuty_list().addAll(checkinListContent.getData());
            }

            dayContent.put(checkinItem.getUser_id(), checkinItem);
        }

        // The map is stored back because it may be the newly created one.
        checkinCache.put(CompanyCheckInActivity.today.format("YYYY-MM-DD"), dayContent);
        // Redraws only when today is on screen; setDate also reloads any other users near the top.
        if (selectedDate.equals(CompanyCheckInActivity.today)) {
            setDate(CompanyCheckInActivity.today);
        }
    }

    public void onSettingLoaded(CheckinSettingContent checkinSettingContent) {
        // Replaces the duty periods used by findCheckinAtPosition and redraws. adapter is created
        // by the first refreshAdapter, so this needs that call to have happened.
        dutyRanges.clear();
        dutyRanges.addAll(checkinSettingContent.getDuty_list());
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the fragment's fields on every call, so any change to them shows after the next
     * notifyDataSetChanged.
     */
    public class CheckInAdapter extends TableFixHeadersAdapter {
        CheckInAdapter() {
        }

        @Override
        public int getRowCount() {
            return visibleUsers.size();
        }

        @Override
        public int getColumnCount() {
            // Two columns per duty period: on-duty at even indices, off-duty at odd ones.
            return dutyCount * 2;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            View v = null;
            // The case numbers equal the VIEW_ constants returned by getItemViewType.
            switch (this.getItemViewType(row, column)) {
                case 0:
                    v = getCornerView(row, column, convertView, parent);
                    break;
                case 1:
                    v = getTopHeaderView(row, column, convertView, parent);
                    break;
                case 2:
                    v = getLeftHeaderView(row, column, convertView, parent);
                    break;
                case 3:
                    v = getBodyView(row, column, convertView, parent);
            }

            return v;
        }

        private View getCornerView(int row, int column, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listarray_company_check_in_first_header, parent, false);
            }

            final RelativeLayout mShowPopupMenuRoot = (RelativeLayout) convertView.findViewById(R.id.check_in_first_header_root);
            // Rebinds organizationText to the view now on screen, which the picker listener
            // compares against.
            organizationText = (TextView) convertView.findViewById(R.id.check_in_organization_name);
            organizationText.setText(selectedGroup);
            // Labels longer than 5 characters get a smaller font, 10 dp instead of 12 dp.
            if (selectedGroup.length() > 5) {
                organizationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
            } else {
                organizationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            }

            // Picker entries are the visible groups' ids, plus the departed-staff entry for
            // check-in managers. With no visible groups the list is empty, and the departed entry
            // is not added either.
            final ArrayList<String> types = new ArrayList<>();
            final ArrayList<GroupInfoContent.GroupInfo> imList = new ArrayList<>();
            imList.addAll(getVisibleGroups());
            if (!imList.isEmpty()) {
                Iterator<GroupInfoContent.GroupInfo> it = imList.iterator();
                GroupInfoContent.GroupInfo groupInfo;
                while (it.hasNext()) {
                    groupInfo = it.next();
                    types.add(groupInfo.getGroup_id());
                }

                if (UserSession.getCurrentUser().isCheckInManageUser(UserSession.getUserId())) {
                    types.add("已离职员工");
                }
            }

            mShowPopupMenuRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupPicker.show(mShowPopupMenuRoot, types, "TYPE_GROUP_ID");
                }
            });
            return convertView;
        }

        private View getTopHeaderView(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listarray_company_check_in_header, parent, false);
            }

            String mString = "";
            // Example: column 3 shows the off-duty label (下班) of the second duty period; column 2
            // shows its on-duty label (上班).
            if (column % 2 == 0) {
                mString = "上班";
            } else {
                mString = "下班";
            }
            ((TextView) convertView.findViewById(R.id.check_in_on_off_duty_text)).setText(mString);
            return convertView;
        }

        private View getLeftHeaderView(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listarray_company_check_in_body_first, parent, false);
            }

            // Departed-mode rows carry the nickname copied from the load result.
            GroupInfoContent.GroupUser content = getUser(row);
            ((TextView) convertView.findViewById(R.id.check_in_name)).setText(content.getNickname());
            return convertView;
        }

        private View getBodyView(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listarray_company_check_in_body, parent, false);
            }

            // Recycled views may still hold a navigation listener from another cell, so a no-op
            // listener is set first and replaced below only when a check-in exists.
            convertView.setOnClickListener(new CommonUtils.NoOpClickListener());
            GroupInfoContent.GroupUser groupUserContent = getUser(row);
            CompanyCheckinListContent.CompanyCheckinItemContent companyCheckinItemContent = findCheckinInMap(groupUserContent.getUser_id(), dayCheckins);
            ArrayList<CheckinListContent.CheckinItemContent> arrayList = new ArrayList<>();
            new HashMap<>();
            TextView checkTimeText = (TextView) convertView.findViewById(R.id.check_in_state_text);
            TextView checkAllTimeText = (TextView) convertView.findViewById(R.id.check_in_all_text);
            TextView checkWorkTimeText = (TextView) convertView.findViewById(R.id.check_in_time_text);
            ImageView checkInfoImg = (ImageView) convertView.findViewById(R.id.check_in_state_img);
            // The state icon is pushed to the right part of the column through its left padding:
            // column width minus 40 dp with one duty period, minus 20 dp with more.
            int w = getWidth(column);
            int p = CommonUtils.dpToPx(15.0F);
            int rp;
            int lp;
            if (dutyCount == 1) {
                lp = w - CommonUtils.dpToPx(40.0F);
                rp = CommonUtils.dpToPx(23.0F);
            } else {
                lp = w - CommonUtils.dpToPx(20.0F);
                rp = CommonUtils.dpToPx(6.0F);
            }

            checkInfoImg.setPadding(lp, p, rp, p);
            // A user with a non-empty duty list gets time-based cells; an empty placeholder or a
            // missing entry falls through to the no-data branch at the end.
            if (companyCheckinItemContent != null && companyCheckinItemContent.getDuty_list() != null && !companyCheckinItemContent.getDuty_list().isEmpty()) {
                checkAllTimeText.setTextColor(0xff3b3c3e);
                arrayList.addAll(companyCheckinItemContent.getDuty_list());
                CheckinListContent.CheckinItemContent checkinItemContent;
                DateTime mStartTime;
                if (column % 2 == 0) {
                    checkinItemContent = findRuleItem(column, true, arrayList);
                    if (checkinItemContent != null) {
                        checkTimeText.setText((new DateTime(checkinItemContent.getTime())).format("hh:mm"));
                        mStartTime = new DateTime(checkinItemContent.getRule_time());
                        checkAllTimeText.setText("");
                        checkWorkTimeText.setText("(" + mStartTime.format("hh:mm") + ")");
                        checkWorkTimeText.setTextColor(0xff999999);
                        // For on-duty cells a check at or after the rule time (a >= 0) is drawn in
                        // red-orange, an earlier one in green.
                        int a = secondsBetween(checkinItemContent.getRule_time(), checkinItemContent.getTime());
                        if (a >= 0) {
                            checkTimeText.setTextColor(0xfffb5130);
                        } else {
                            checkTimeText.setTextColor(0xff008800);
                        }

                        checkInfoImg.setVisibility(View.VISIBLE);
                        // Icon priority: Wi-Fi name, then photo, then the force flag; a check with
                        // none of these keeps its space with an invisible icon.
                        if (!checkinItemContent.getWifi_name().equals("")) {
                            checkInfoImg.setImageResource(R.drawable.check_in_state_wifi);
                        } else if (checkinItemContent.getFile() != null) {
                            checkInfoImg.setImageResource(R.drawable.check_in_state_photo);
                        } else if (checkinItemContent.isForce()) {
                            checkInfoImg.setImageResource(R.drawable.check_in_location_invalid);
                        } else {
                            checkInfoImg.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        checkTimeText.setText("");
                        checkWorkTimeText.setText("");
                        checkAllTimeText.setText("");
                        checkAllTimeText.setTextColor(0xff999999);
                        checkInfoImg.setVisibility(View.GONE);
                        // A missing on-duty check shows "/" on any day other than today; today the
                        // cell stays blank.
                        if (!selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
                            checkAllTimeText.setText("/");
                        }
                    }
                } else {
                    checkAllTimeText.setTextColor(0xff3b3c3e);
                    checkinItemContent = findRuleItem(column, false, arrayList);
                    if (checkinItemContent != null) {
                        CheckinSettingContent.DutyContent mDutyRange = CheckinSettingContent.getDutyRange(checkinItemContent.getTime());
                        checkTimeText.setText((new DateTime(checkinItemContent.getTime())).format("hh:mm"));
                        mStartTime = new DateTime(checkinItemContent.getRule_time());
                        checkAllTimeText.setText("");
                        checkWorkTimeText.setText("(" + mStartTime.format("hh:mm") + ")");
                        checkWorkTimeText.setTextColor(0xff999999);
                        int a = secondsBetween(checkinItemContent.getRule_time(), checkinItemContent.getTime());
                        // Off-duty colours are the reverse: leaving before the rule time (a < 0)
                        // is red-orange.
                        if (a < 0) {
                            checkTimeText.setTextColor(0xfffb5130);
                        } else {
                            checkTimeText.setTextColor(0xff008800);
                        }

                        checkInfoImg.setVisibility(View.VISIBLE);
                        if (!checkinItemContent.getWifi_name().equals("")) {
                            checkInfoImg.setImageResource(R.drawable.check_in_state_wifi);
                        } else if (checkinItemContent.getFile() != null) {
                            checkInfoImg.setImageResource(R.drawable.check_in_state_photo);
                        } else if (checkinItemContent.isForce()) {
                            checkInfoImg.setImageResource(R.drawable.check_in_location_invalid);
                        } else {
                            checkInfoImg.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // column - 1 falls in the same duty period, so this asks whether the user
                        // checked in for it. If so, today shows 工作中 (working) and other days show
                        // 未下班 (not yet checked out).
                        CheckinListContent.CheckinItemContent mPreviousCheckinItemContent = findRuleItem(column - 1, true, arrayList);
                        checkTimeText.setText("");
                        checkWorkTimeText.setText("");
                        checkAllTimeText.setText("");
                        checkInfoImg.setVisibility(View.GONE);
                        if (mPreviousCheckinItemContent != null) {
                            if (selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
                                checkAllTimeText.setText("工作中");
                                checkAllTimeText.setTextColor(0xff999999);
                            } else {
                                checkAllTimeText.setText("未下班");
                                checkAllTimeText.setTextColor(0xff999999);
                            }
                        }
                    }
                }

                final CheckinListContent.CheckinItemContent mItemContent = checkinItemContent;
                // Click targets follow the same priority as the icon: Wi-Fi screen; for photo
                // checks, the map with the item when coordinates exist, else the photo screen;
                // otherwise the map only when coordinates exist, else the no-op stays.
                if (checkinItemContent != null) {
                    if (!checkinItemContent.getWifi_name().equals("")) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.startCheckWifi(hostActivity, mItemContent.getWifi_name());
                            }
                        });
                    } else if (checkinItemContent.getFile() != null) {
                        if (!checkinItemContent.getLat().equals("") && !checkinItemContent.getLng().equals("")) {
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityNavigator.startUserMap(hostActivity, mItemContent.getUser_id(), mItemContent.getLat(), mItemContent.getLng(), mItemContent);
                                }
                            });
                        } else {
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityNavigator.startCheckInWithPhoto(hostActivity, "", mItemContent, null);
                                }
                            });
                        }
                    } else {
                        if (!checkinItemContent.getLat().equals("") && !checkinItemContent.getLng().equals("")) {
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityNavigator.startUserMap(hostActivity, mItemContent.getUser_id(), mItemContent.getLat(), mItemContent.getLng(), null);
                                }
                            });
                        }
                    }
                }
            } else {
                checkTimeText.setText("");
                checkInfoImg.setVisibility(View.INVISIBLE);
                checkWorkTimeText.setText("");
                checkAllTimeText.setText("");
                checkAllTimeText.setTextColor(0xff999999);
                // With no data at all, only the first on-duty column for today shows 未上班 (not
                // checked in). Other on-duty columns show "/" on past days, and off-duty columns
                // stay blank.
                if (column == 0 && selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
                    checkAllTimeText.setText("未上班");
                } else if (column % 2 == 0) {
                    if (!selectedDate.isSameDayAs(DateTime.today(TimeZone.getDefault()))) {
                        checkAllTimeText.setText("/");
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getWidth(int column) {
            // Column -1 is the left header, fixed at 80 dp. Body columns share the remaining
            // width, with MIN_COLUMN_WIDTH as a floor.
            int w = 0;
            switch (column) {
                case -1:
                    w = CommonUtils.dpToPx(80.0F);
                    break;
                default:
                    // Spread the screen width over the columns, but keep a minimum width
                    int currentWidth = CommonUtils.getScreenWidthMinusDp((Context) hostActivity, 0);
                    if (dutyCount != 0) {
                        // Example: if the reported width is 1080 px and 1 dp is 3 px, the header
                        // takes 240 px. One period gives 840 / 2 = 420 px. Three periods give 140
                        // px, which is raised to 270 px (90 dp).
                        w = (currentWidth - CommonUtils.dpToPx(80.0F)) / (dutyCount * 2);
                        if (w < CommonUtils.dpToPx(MIN_COLUMN_WIDTH)) {
                            w = CommonUtils.dpToPx(MIN_COLUMN_WIDTH);
                        }
                    }
            }

            return w;
        }

        @Override
        public int getHeight(int row) {
            // The top header row (-1) is 40 dp high and each user row is 45 dp.
            return row == -1 ? CommonUtils.dpToPx(40.0F) : CommonUtils.dpToPx(45.0F);
        }

        @Override
        public int getItemViewType(int row, int column) {
            return row == -1 && column == -1 ? VIEW_CORNER : (row == -1 ? VIEW_TOP_HEADER : (column == -1 ? VIEW_LEFT_HEADER : VIEW_BODY));
        }

        private GroupInfoContent.GroupUser getUser(int row) {
            // row must be within visibleUsers, which holds because getRowCount returns its size.
            return visibleUsers.get(row);
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }
    }

    /**
     * Fetches one date's check-ins, either for a list of user ids or, with byDate, the date-wide
     * departed-staff list, whose rows are then rebuilt from the response. The results are merged
     * into checkinCache.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        private String date;
        private boolean showLoading;
        private ArrayList<String> userIds = null;
        private boolean byDate;
        private CompanyCheckinListContent checkinResult;

        public LoadTask(String date, ArrayList<String> userIds, boolean showLoading, boolean byDate) {
            this.date = date;
            this.showLoading = showLoading;
            this.userIds = userIds;
            this.byDate = byDate;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The overlay hides the table only for loads started with showLoading; the delayed
            // scroll reloads run silently.
            if (showLoading) {
                loadingView.setVisibility(View.VISIBLE);
                tableHeaders.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (!byDate) {
                // The per-user request uses the session's id and token together with the task's
                // date and ids.
                checkinResult = ServerApi.getDutyInfoListByUids(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), date, userIds);
            } else {
                // The date-wide request ignores userIds, which is empty on this path.
                checkinResult = ServerApi.getDutyInfoList4Leave(date);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showLoading) {
                loadingView.setVisibility(View.INVISIBLE);
                tableHeaders.setVisibility(View.VISIBLE);
            }

            // Cleared before the result is checked, so a failed load does not block the next one.
            loadTask = null;
            if (CommonUtils.checkResponseSuccess(checkinResult, hostActivity, false) && checkinResult != null) {
                if (checkinResult.getData() != null) {
                    companyCheckins = checkinResult.getData();
                    // dutyCount is recomputed from this batch alone, not from every user cached
                    // for the date.
                    updateDutyCount();
                    // Results go into the task's own date entry, which may no longer be the
                    // selected date.
                    Map<String, CompanyCheckinListContent.CompanyCheckinItemContent> taskCheckins = getDayCheckins(this.date);
                    if (taskCheckins == null) {
                        taskCheckins = new HashMap<>();
                    }

                    // Requested users without a result still get an empty entry
                    for (String uid : userIds) {
                        CompanyCheckinListContent.CompanyCheckinItemContent companyCheckinItemContent = new CompanyCheckinListContent.CompanyCheckinItemContent();
                        companyCheckinItemContent.setUser_id(uid);
                        taskCheckins.put(uid, companyCheckinItemContent);
                    }

                    // Real results are put after the placeholders, so they overwrite them.
                    // Example: request users a, b and c with data returned for a only; b and c
                    // keep empty items and are not requested again.
                    for (CompanyCheckinListContent.CompanyCheckinItemContent companyCheckinItemContent : checkinResult.getData()) {
                        taskCheckins.put(companyCheckinItemContent.getUser_id(), companyCheckinItemContent);
                    }

                    checkinCache.put(this.date, taskCheckins);
                    // dayCheckins is updated only when the task's date is still selected;
                    // otherwise the result only fills the cache.
                    if (this.date.equals(selectedDate.format("YYYY-MM-DD"))) {
                        dayCheckins = taskCheckins;
                    }
                    if (byDate) {
                        // Departed mode: the rows become exactly the users in the response, in
                        // response order, with only id and nickname set.
                        visibleUsers.clear();

                        for (CompanyCheckinListContent.CompanyCheckinItemContent checkinContent : checkinResult.getData()) {
                            GroupInfoContent.GroupUser groupUserContent = new GroupInfoContent.GroupUser();
                            groupUserContent.setUser_id(checkinContent.getUser_id());
                            groupUserContent.setNickname(checkinContent.getNickname());
                            visibleUsers.add(groupUserContent);
                        }
                    }

                    refreshAdapter();
                }
            } else if (checkinCache.isEmpty() && selectedDate.isSameDayAs(CompanyCheckInActivity.today)) {
                hostActivity.finish();
            }

        }
    }
}
