/*
 * Draws one day's work schedule as a vertical timeline of rows, marks each row with the matching
 * check-in record, and places a check-in indicator beside the current time. The host must call
 * setLayoutInflater first, since it supplies the activity and inflater that the other methods use;
 * then it calls setDutyData, then setCheckinData. setCheckinData rebuilds the rows through
 * buildTimeline, fills them through bindCheckinItems and, for today, positions the indicator
 * through refreshCheckinState, moveIndicator and updateTimelineItem. Row k shows the time span
 * that ends at its label: even rows are on-duty points, odd rows are off-duty points, and the
 * bottom row runs from the last off-duty point to midnight.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.CompanyCheckInActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.CheckinListContent.CheckinItemContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CheckinSettingContent.DutyContent;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Row layout for n duty shifts is 2n+1 rows: row 0 is the first on-duty point, row 2i+1 is the
 * off-duty point of shift i, row 2i (i>0) is the on-duty point of shift i, and row 2n is the
 * bottom row.
 */
public class MyCheckInView extends RelativeLayout {
    /**
     * Called from the button's click handler after the loading animation has started, so the host
     * can run the check-in and later call hideLoading.
     */
    public static interface CheckInListener {

        void onCheckIn();
    }

    /**
     * The six state values are written into checkinState by moveIndicator; they decide which duty
     * point the indicator is measured from, which way it is offset inside its row, and which rows
     * are coloured; getCheckinState collapses them to "on" or "off".
     */
    public static final String stateCheckInOk = "STATE_PUNCH_IN_OK";
    public static final String stateCheckInAfterOnDuty = "STATE_PUNCH_IN_AFTER_ON_DUTY_TIME";
    public static final String stateCheckInAfterOffDuty = "STATE_PUNCH_IN_AFTER_OFF_DUTY_TIME";
    public static final String stateCheckOutOk = "STATE_PUNCH_OUT_OK";
    public static final String stateCheckOutBeforeOnDuty = "STATE_PUNCH_OUT_BEFORE_ON_DUTY_TIME";
    public static final String stateCheckOutBeforeOffDuty = "STATE_PUNCH_OUT_BEFORE_OFF_DUTY_TIME";
    /**
     * Height in dp of the top and bottom rows, and also the minimum height of every middle row.
     */
    private static final int endRowHeight = 80;
    /**
     * Subtracted from a row's height on every row except the bottom one when the indicator and the
     * coloured bars are placed.
     */
    private static final int dotOffset = 6; //dp
    /**
     * Half a dp, subtracted from the coloured-bar margins in updateTimelineItem.
     */
    private static final float halfPixel = 0.5f;
    /**
     * 签到按钮点击事件监听器
     */
    private CheckInListener listener = null;

    /**
     * 时间轴整体
     */
    private LinearLayout timelineRoot;

    /**
     * 签到指示框根
     */
    private RelativeLayout indicateRoot;

    /**
     * 签到指示中间一列
     */
    private LinearLayout indicateHorizontal;


    /**
     * 签到按钮根
     */
    private RelativeLayout checkInButton;

    /**
     * 签到按钮内容
     */
    private ImageView checkInButtonImg;


    /**
     * 签到正迟文字
     */
    private TextView hintText;

    /**
     * 签到反馈的根容器
     */
    private RelativeLayout loadingRoot;

    /**
     * 签到反馈圆环和背景圆
     */
    private ImageView loadingImg;

    /**
     * 此view所在的activity
     */
    private GroupsBaseActivity activity;

    /**
     * Set only by setLayoutInflater; buildTimeline dereferences it, so rows cannot be built before
     * that call.
     */
    private LayoutInflater inflater;

    /**
     * 时间轴上的每一行的组件们
     */
    private ArrayList<View> itemViews = new ArrayList<>();
    /**
     * 每行除了首行和底行以外的高度
     */
    private int itemHeight = 0;
    /**
     * 作息班次数据
     */
    private ArrayList<DutyContent> dutyList = new ArrayList<>();
    /**
     * 当前签到信息
     */
    private ArrayList<CheckinItemContent> checkinList = new ArrayList<>();
    /**
     * 最后一次打签到的班点数据类
     */
    private CheckinItemContent lastCheckin = null;
    /**
     * 最后一次打签到的对应作息时间设置项
     */
    private DutyContent lastCheckinDuty = null;

    /**
     * 当前时间所对应的作息时间设置项
     */
    private DutyContent todayDuty = null;

    /**
     * 签到圆点和横线所指示的时间点已有的标志状态
     */
    private String checkinState = "";

    private SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setListener(CheckInListener listener) {
        this.listener = listener;
    }

    public MyCheckInView(Context context) {
        super(context);
        // Each constructor delegates here, so the view tree and click wiring are the same however
        // the view is created.
        initView(context);
    }

    public MyCheckInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyCheckInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 加载view
     *
     * @param context
     */
    public void initView(Context context) {
        // Inflates the layout with this view as the parent, so the following findViewById calls
        // resolve inside this view.
        inflate(context, R.layout.custom_my_check_in, this);
        this.timelineRoot = (LinearLayout) findViewById(R.id.check_in_timeline_root);
        this.indicateRoot = (RelativeLayout) findViewById(R.id.check_in_indicate_root);
        this.checkInButton = (RelativeLayout) findViewById(R.id.check_in_button);
        this.indicateHorizontal = (LinearLayout) findViewById(R.id.check_in_indicate_horizontal);
        this.loadingImg = (ImageView) findViewById(R.id.check_in_loading_img);
        this.checkInButtonImg = (ImageView) findViewById(R.id.check_in_button_img);
        this.hintText = (TextView) findViewById(R.id.check_in_hint_text);
        this.checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner starts before the listener runs, so the host is responsible for
                // calling hideLoading when its work finishes.
                showLoading();
                if (listener != null) {
                    listener.onCheckIn();
                }
            }
        });
        this.loadingRoot = (RelativeLayout) findViewById(R.id.check_in_loading_root);
    }

    public void clickCheckIn() {
        // Goes through the same click handler, so the loading animation starts and the listener
        // fires exactly as on a real tap.
        checkInButton.performClick();
    }

    /**
     * 显示签到加载动画
     */
    public void showLoading() {
        loadingImg.setVisibility(View.VISIBLE);

        // Uses the activity as the Context, so setLayoutInflater must have been called before the
        // button can be clicked.
        Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);

        rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        loadingRoot.startAnimation(rotateAnim);
    }

    /**
     * 隐藏签到加载动画
     */
    public void hideLoading() {
        // Clearing the animation on the root stops the rotation started in showLoading; hiding the
        // image alone would not stop it.
        loadingImg.setVisibility(View.INVISIBLE);
        loadingRoot.clearAnimation();
    }

    /**
     * 设置得到此view所在的activity里的layoutinflater
     *
     * @param activity
     */
    public void setLayoutInflater(GroupsBaseActivity activity) {
        // Must run before setDutyData, setCheckinData and showLoading, all of which use the
        // activity or the inflater.
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
    }

    /**
     * 设置得到此view所对应的作息设置数据，数据为空时关闭所在的activity
     *
     * @param dutyList
     */
    public void setDutyData(ArrayList<DutyContent> dutyList) {
        // The list is copied into the field after clearing it, so later changes to the caller's
        // list do not alter the timeline.
        if (dutyList != null && !dutyList.isEmpty()) {
            this.dutyList.clear();
            this.dutyList.addAll(dutyList);
            Log.v("setDutyData", this.dutyList.size() + "");
        } else {
            // With no schedule there is nothing to draw, so the hosting activity is closed
            // instead.
            activity.finish();
        }
    }

    /**
     * 处理传过来的打签到数据
     * 绘制时间轴
     * 设置指示框到正确位置
     *
     * @param data
     */
    public void setCheckinData(ArrayList<CheckinItemContent> data, boolean refresh) {
        // Expects setDutyData to have run; with an empty duty list buildTimeline hides the
        // indicator and adds no rows.
        Log.v("setCheckinData", this.dutyList.size() + "");

        //删除旧view们
        timelineRoot.removeAllViews();

        //根据作息时间绘制时间轴
        buildTimeline();

        // The previous records and last-check-in state are reset on every call, so an empty or
        // null list leaves lastCheckin null and the view treats the day as not yet checked in.
        checkinList.clear();
        lastCheckin = null;
        lastCheckinDuty = null;
        if (data != null && !data.isEmpty()) {
            this.checkinList.addAll(data);
            // The last element of the list is taken as the latest check-in, so the list order
            // decides which record drives the check-out logic.
            lastCheckin = checkinList.get(checkinList.size() - 1);
            Log.v("mLastCheckinData.getTime()", this.lastCheckin.getTime());
            lastCheckinDuty = CheckinSettingContent.getDutyRange(this.lastCheckin.getTime());
        }

        // Rows are bound only after buildTimeline has filled itemViews, since binding walks that
        // list.
        bindCheckinItems();

        // The current time is formatted with date4j tokens (hh is the 24-hour field there) and
        // mapped to the shift that contains it; refreshCheckinState relies on this value.
        todayDuty = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));

        // The indicator is shown only when the selected date is today and this is not a refresh;
        // past dates and refreshes keep it hidden.
        if (CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today) && !refresh) {
            indicateRoot.setVisibility(VISIBLE);
            //设置指示框位置
            refreshCheckinState();
        } else {
            indicateRoot.setVisibility(INVISIBLE);
        }
    }

    /**
     * 根据作息时间设置数据绘制时间轴
     * 首行置顶，末行置底
     */
    public void buildTimeline() {
        // Rows are appended to itemViews in display order, so an itemViews index always equals the
        // row position used by the other methods.
        itemViews.clear();

        if (dutyList != null && !dutyList.isEmpty()) {
            RelativeLayout item;

            //第一个 班上头
            item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
            // The first row always gets the fixed end height and the first shift's on-duty label,
            // whatever the number of shifts.
            timelineRoot.addView(item, LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(endRowHeight));
            ((TextView) item.findViewById(R.id.check_in_time)).setText(dutyList.get(0).onDutyDate().format("hh:mm") + "上班");
            itemViews.add(item);

            //计算每行高度
            int itemMaxHeight = CommonUtils.getScreenHeightMinusDp((Context) activity, 0) - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dpToPx(88)
                    - CommonUtils.dpToPx(endRowHeight) * 2;
            //上班1，下班1，上班2，下班2
            if ((itemMaxHeight / (dutyList.size() * 2 - 1)) < CommonUtils.dpToPx(endRowHeight)) {
                itemHeight = CommonUtils.dpToPx(endRowHeight);
            } else {
                itemHeight = itemMaxHeight / (dutyList.size() * 2 - 1);
            }

            if (dutyList.size() == 0) {
                item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
                timelineRoot.addView(item, LayoutParams.MATCH_PARENT, itemHeight);
            } else {
                // Shift 0 adds only its off-duty row because its on-duty row is the top row added
                // above; every later shift adds an on-duty row and then an off-duty row.
                for (int i = 0; i < dutyList.size(); i++) {
                    //如果不是第一班， 则添加两个rowitem 一个上班一个下班
                    if (i != 0) {
                        //第i班的 上班
                        item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
                        timelineRoot.addView(item, LayoutParams.MATCH_PARENT, itemHeight);
                        ((TextView) item.findViewById(R.id.check_in_time)).setText(dutyList.get(i).onDutyDate().format("hh:mm") + "上班");
                        ((RelativeLayout) item.findViewById(R.id.timeline_center_point)).setVisibility(View.VISIBLE);
                        itemViews.add(item);
                    }

                    //第i班的 下班
                    item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in, null, false);
                    timelineRoot.addView(item, LayoutParams.MATCH_PARENT, itemHeight);
                    ((TextView) item.findViewById(R.id.check_in_time)).setText(dutyList.get(i).offDutyDate().format("hh:mm") + "下班");
                    itemViews.add(item);
                }
            }

            //末尾
            item = (RelativeLayout) inflater.inflate(R.layout.listarray_my_check_in_bottom, null, false);
            // The bottom row uses a separate layout and the fixed end height, and it represents
            // the span from the last off-duty point to the end of the day.
            timelineRoot.addView(item, LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(endRowHeight));
            itemViews.add(item);
        } else {
            // Without duty data there is no row to point at, so the indicator is hidden.
            indicateRoot.setVisibility(INVISIBLE);
        }
    }

    /**
     * Chooses the late or on-time look and the row for the indicator. If the latest record belongs
     * to the current shift, it treats the user as checked in and measures against the off-duty
     * time; otherwise it measures against the on-duty time.
     */
    private void refreshCheckinState() {
        // Row positions are derived from this index; -1 when the current shift is not in the list.
        int index = dutyList.indexOf(todayDuty);

        if(lastCheckin != null && todayDuty.equals(lastCheckinDuty)){//今日有打卡记录
            // Zero or more means the off-duty minute has been reached, so the indicator goes to
            // the row after this shift's off-duty point (the next on-duty row or the bottom row).
            int segmentMinutes = minutesSince(todayDuty.getOffduty_time());
            if(segmentMinutes >= 0){
                //隐藏签到提示文字  背景颜色是成功的  平移指示图标到结尾
                setButtonState(false, "");

                moveIndicator(2 + index * 2, stateCheckOutOk);
            }else {
                //显示签到提示  背景颜色是失败的  指示图案移动到本天的下班点或者该天的上班点之前
                setButtonState(true, "早退" + (-segmentMinutes) + "分钟");

                // Picks the middle row of the shift when the on-duty point has passed, otherwise
                // the row that leads up to the on-duty point.
                if(minutesSince(todayDuty.getOnduty_time()) > 0){//已过上班点，未到下班点
                    moveIndicator(1 + index * 2, stateCheckOutBeforeOffDuty);
                }else {//尚未到上班点
                    moveIndicator(0 + index * 2, stateCheckOutBeforeOnDuty);
                }

            }
        }else {
            // Below 1 means the on-duty minute has not passed yet (0 is the on-duty minute
            // itself), which counts as on time and uses the row leading up to that point.
            int segmentMinutes = minutesSince(todayDuty.getOnduty_time());
            if(segmentMinutes < 1){
                //隐藏签到提示文字 背景颜色是成功的  平移指示图标到时间点上
                setButtonState(false, "");
                moveIndicator(0 + index * 2, stateCheckInOk);
            }else {
                //显示签到文字为迟到文字  背景颜色为失败 平移指示框到该天上班点之后
                setButtonState(true, "迟到" + segmentMinutes + "分钟");

                if(minutesSince(todayDuty.getOffduty_time()) > 0){//已过下班点
                    // With index -1 the plain formula would give row 0, so -1 is passed to make
                    // moveIndicator skip positioning; the other branches already give negative
                    // rows in that case.
                    moveIndicator(index < 0 ? -1 : 2 + index * 2, stateCheckInAfterOffDuty);
                }else {//已过上班点，未到下班点
                    moveIndicator(1 + index * 2, stateCheckInAfterOnDuty);
                }
            }
        }
    }

    /**
     * Stores the state even when the position is negative, so getCheckinState reflects the last
     * decision even if nothing moved.
     */
    private void moveIndicator(int itemPosition, String state) {
        checkinState = state;
        if (itemPosition >= 0) {
            double pointMargin;
            // Minutes spanned by the target row; the ratio of elapsed to span gives how far along
            // the row the indicator sits.
            double totalMinutes = getSegmentMinutes(itemPosition);

            if (state.equals(stateCheckInOk) || state.equals(stateCheckInAfterOnDuty) ||
                    state.equals(stateCheckOutBeforeOnDuty)) {
                // These states measure from the on-duty point and the rest from the off-duty
                // point; the absolute value is used because the direction is handled below.
                pointMargin = minutesSince(todayDuty.getOnduty_time());
            } else {
                pointMargin = minutesSince(todayDuty.getOffduty_time());
            }
            pointMargin = pointMargin < 0 ? -pointMargin : pointMargin;

            if (totalMinutes == 0) {
                // A zero-minute row, such as two shifts that touch, would divide by zero, so the
                // span is forced to one minute.
                totalMinutes = 1;
            }
            double pointMarginPercent = pointMargin / totalMinutes;

            RelativeLayout.LayoutParams indicateFrameLayoutParams = (RelativeLayout.LayoutParams) indicateRoot.getLayoutParams();
            int marginTopToRow;
            //移动签到指示框（最上边）的位置
            if (itemPosition == itemViews.size() - 1) {
                // The bottom row uses its full height, other rows leave room for the dot.
                marginTopToRow = (int) ((double) getItemHeight(itemPosition) * pointMarginPercent);
                Log.v("mItemList.get(itemPosition).getHeight()", getItemHeight(itemPosition) + "");
            } else {
                // Example: on row 0 at 80 dp = 240 px, dot offset 18 px, on-duty 09:00 and now
                // 08:00, the ratio is 60/540, so (240-18)*0.111 gives 24 px.
                marginTopToRow = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * pointMarginPercent);
            }
            // These states approach their point from above, so the offset is measured upward from
            // the bottom of the row: 240-18-24 = 198 px in the example.
            if (state.equals(stateCheckInOk) || state.equals(stateCheckOutBeforeOnDuty) ||
                    state.equals(stateCheckOutBeforeOffDuty)) {
                //从上往下移动
                marginTopToRow = getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset) - marginTopToRow;
            } else {
                //从下往上移动
                if (itemPosition == itemViews.size() - 1 && marginTopToRow > CommonUtils.dpToPx(50)) {
                    marginTopToRow = CommonUtils.dpToPx(50);
                }
            }
            // Adding the heights of all earlier rows turns the in-row offset into an offset from
            // the top of the timeline.
            for (int i = 0; i < itemPosition; i++) {
                marginTopToRow += getItemHeight(i);
            }
            //让报警框和指示器跟打卡时间点对齐
            marginTopToRow = marginTopToRow < CommonUtils.dpToPx(30) ? 0 : (marginTopToRow - CommonUtils.dpToPx(30));
            indicateFrameLayoutParams.topMargin = marginTopToRow;

            // The params must be set back on the view for the new top margin to trigger a layout
            // pass.
            indicateRoot.setLayoutParams(indicateFrameLayoutParams);

            //更新timeline颜色和圆点颜色
            updateTimelineItem(itemPosition, state, pointMarginPercent);
        }
    }

    /**
     * Applies the late or on-time look to the button, the indicator line, the hint and the
     * spinner; the hint text is set in both cases but only shown when late.
     */
    private void setButtonState(boolean isLate, String hintTextStr) {
        if (isLate) {
            checkInButtonImg.setImageResource(R.drawable.check_in_late_button);
            indicateHorizontal.setBackgroundColor(0xfffb5130);
            hintText.setText(hintTextStr);
            hintText.setVisibility(View.VISIBLE);
            loadingImg.setImageResource(R.drawable.check_in_rotate_late);
        } else {
            checkInButtonImg.setImageResource(R.drawable.check_in_ok_button);
            indicateHorizontal.setBackgroundColor(0xff74cf2d);
            hintText.setText(hintTextStr);
            hintText.setVisibility(View.GONE);
            loadingImg.setImageResource(R.drawable.check_in_rotate_ok);
        }
    }

    /**
     * Colours the part of the timeline that has elapsed and sets the status dots. The bar margin
     * uses the same row height, dot offset and ratio as moveIndicator, so the bar ends where the
     * indicator points. Some states also touch earlier or later rows: AfterOnDuty and CheckOutOk
     * need a previous row, AfterOffDuty needs two, and CheckOutBeforeOnDuty needs a following row.
     */
    private void updateTimelineItem(int itemPosition, String state, double pointMarginPercent) {
        if (state.equals(stateCheckInOk)) {
            View item = itemViews.get(itemPosition);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            // A top margin leaves the upper part of the row uncoloured, so the coloured bar grows
            // from the bottom of the row up to the indicator.
            beforeParam.topMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_green)).setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_ok_point);
        } else if (state.equals(stateCheckInAfterOnDuty)) {
            View item = itemViews.get(itemPosition);
            View lastItem = itemViews.get(itemPosition - 1);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            // A bottom margin colours from the top of the row down to the current time, and the
            // previous row, which is the missed on-duty point, gets the late dot.
            beforeParam.bottomMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
            lastItem.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);
            ((ImageView) lastItem.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);
        } else if (state.equals(stateCheckInAfterOffDuty)) {
            View item = itemViews.get(itemPosition);
            View lastItem = itemViews.get(itemPosition - 1);
            View lastlastItem = itemViews.get(itemPosition - 2);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            // The bottom row has no dot offset, matching the height used for it in moveIndicator.
            if (itemPosition == itemViews.size() - 1) {
                beforeParam.bottomMargin = (int) ((double) (getItemHeight(itemPosition)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            } else {
                beforeParam.bottomMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            }
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
            lastItem.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);
            lastItem.findViewById(R.id.timeline_before_red).setVisibility(View.VISIBLE);
            // The whole shift is coloured late: the lower half of the on-duty row, the full middle
            // row and the top of the current row, and the on-duty dot turns late.
            lastlastItem.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);
            ((ImageView) lastlastItem.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);
        } else if (state.equals(stateCheckOutOk)) {
            View item = itemViews.get(itemPosition);
            View lastItem = itemViews.get(itemPosition - 1);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            if (itemPosition == itemViews.size() - 1) {
                beforeParam.bottomMargin = (int) ((double) (getItemHeight(itemPosition)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            } else {
                beforeParam.bottomMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            }
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_green)).setVisibility(View.VISIBLE);
            // After a full shift the previous row, which is the off-duty point, gets the on-time
            // dot and its lower bar is coloured.
            lastItem.findViewById(R.id.timeline_behind_green).setVisibility(View.VISIBLE);
            ((ImageView) lastItem.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_ok_point);
        } else if (state.equals(stateCheckOutBeforeOnDuty)) {
            View item = itemViews.get(itemPosition);
            View nextItem = itemViews.get(itemPosition + 1);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            beforeParam.topMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
            item.findViewById(R.id.timeline_behind_red).setVisibility(View.VISIBLE);
            // Leaving before the on-duty point colours this row and the next one late, and the
            // next row, which is the on-duty point, gets the late dot.
            nextItem.findViewById(R.id.timeline_before_red).setVisibility(View.VISIBLE);
            ((ImageView) nextItem.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);
        } else if (state.equals(stateCheckOutBeforeOffDuty)) {
            View item = itemViews.get(itemPosition);
            RelativeLayout beforeColor = (RelativeLayout) item.findViewById(R.id.timeline_before_color_root);
            RelativeLayout.LayoutParams beforeParam = (RelativeLayout.LayoutParams) beforeColor.getLayoutParams();
            beforeParam.topMargin = (int) ((double) (getItemHeight(itemPosition) - CommonUtils.dpToPx(dotOffset)) * (1 - pointMarginPercent) - CommonUtils.dpToPx(halfPixel));
            beforeColor.setLayoutParams(beforeParam);
            ((RelativeLayout) item.findViewById(R.id.timeline_before_red)).setVisibility(View.VISIBLE);
            ((ImageView) item.findViewById(R.id.timeline_state_img)).setImageResource(R.drawable.timeline_late_point);
        }
    }

    /**
     * 根据真实打卡数据 设置时间点数据
     * 并绘制指示图标
     */
    private void bindCheckinItems() {
        // Every row except the bottom one is an on-duty or off-duty slot; the bottom row has no
        // slot to bind.
        for (int i = 0; i < itemViews.size() - 1; i++) {
            final CheckinItemContent checkinItem = findCheckinForSlot(i);
            View item = itemViews.get(i);
            TextView checkInTimeText = (TextView) item.findViewById(R.id.check_in_time_real);
            ImageView checkInStateImg = (ImageView) item.findViewById(R.id.check_in_state_img);
            LinearLayout checkInRealRoot = (LinearLayout) item.findViewById(R.id.check_in_real_root);

            ImageView timelineStateImg = (ImageView) item.findViewById(R.id.timeline_state_img);
            if (checkinItem != null) {
                DutyContent slotDuty;
                // The scheduled point comes from the shift that contains the record's own time,
                // not from the row's position.
                slotDuty = CheckinSettingContent.getDutyRange(checkinItem.getTime());
                String slotCheckinTimeStr;
                if (i % 2 == 0) {
                    slotCheckinTimeStr = slotDuty.getOnduty_time();
                } else {
                    slotCheckinTimeStr = slotDuty.getOffduty_time();
                }

                checkInTimeText.setText(CommonUtils.toTimeOnly(checkinItem.getTime()));

                //判断迟到、正常
                int lateMinutes = minutesBetween((new DateTime(checkinItem.getTime())).format("hh:mm:ss"), slotCheckinTimeStr);
                // An on-duty record (type "1") at or after the scheduled minute, or an off-duty
                // record (type "2") before it, gets the late colour. For example, an on-duty
                // record at 09:00:30 against 09:00:00 gives 0, so it is late.
                if ((lateMinutes <= 0 && checkinItem.getType().equals("1")) ||
                        (lateMinutes > 0 && checkinItem.getType().equals("2"))) {
                    checkInTimeText.setTextColor(0xfffb5130);
                    timelineStateImg.setImageResource(R.drawable.timeline_late_point);
                } else {
                    checkInTimeText.setTextColor(0xff74cf2d);
                    timelineStateImg.setImageResource(R.drawable.timeline_ok_point);
                }

                //显示打卡时间和状态图标
                checkInTimeText.setVisibility(VISIBLE);
                checkInStateImg.setVisibility(VISIBLE);
                // The icon and click target follow a fixed priority: a Wi-Fi name first, then a
                // photo file, then only location and force data.
                if (!checkinItem.getWifi_name().equals("")) {
                    checkInStateImg.setImageResource(R.drawable.check_in_state_wifi);
                    checkInRealRoot.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityNavigator.startCheckWifi(activity, checkinItem.getWifi_name());
                        }
                    });
                } else if (checkinItem.getFile() != null) {
                    checkInStateImg.setImageResource(R.drawable.check_in_state_photo);
                    // Photo records with coordinates open the map with the record attached;
                    // without coordinates they open the photo view.
                    if (!checkinItem.getLat().equals("") && !checkinItem.getLng().equals("")) {
                        checkInRealRoot.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.startUserMap(activity, checkinItem.getUser_id(), checkinItem.getLat(), checkinItem.getLng(), checkinItem);
                            }
                        });
                    } else {
                        checkInRealRoot.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.startCheckInWithPhoto(activity, "", checkinItem, null);
                            }
                        });
                    }
                } else {
                    // Forced records show the invalid-location icon; otherwise plain records show
                    // no icon.
                    if (checkinItem.isForce()) {
                        checkInStateImg.setImageResource(R.drawable.check_in_location_invalid);
                    } else {
                        checkInStateImg.setVisibility(GONE);
                    }
                    if (!checkinItem.getLat().equals("") && !checkinItem.getLng().equals("")) {
                        checkInRealRoot.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityNavigator.startUserMap((Activity) activity, checkinItem.getUser_id(), checkinItem.getLat(), checkinItem.getLng(), (CheckinItemContent) null);
                            }
                        });
                    }
                }
            } else {
                if (CompanyCheckInActivity.selectedDate.isSameDayAs(CompanyCheckInActivity.today)) {
                    // 当前时间所在班次的上班点晚于该行所在班次的下班点时，才显示未打卡
                    DutyContent slotDuty = dutyList.get(i / 2);
                    DutyContent currentDuty = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
                    // On today's view, "未打卡" appears only once the current shift starts after this
                    // row's shift has ended; rows for the current or later shifts stay blank.
                    if (minutesBetween(slotDuty.getOffduty_time(), currentDuty.getOnduty_time()) > 0) {
                        checkInTimeText.setText("未打卡");
                        checkInTimeText.setTextColor(0xff3b3c3e);
                    } else {
                        checkInTimeText.setVisibility(INVISIBLE);
                    }
                } else {
                    // On any other date every empty slot is shown as "未打卡".
                    checkInTimeText.setText("未打卡");
                    checkInTimeText.setTextColor(0xff3b3c3e);
                }

                // Empty slots never show a state icon, whatever the date.
                checkInStateImg.setVisibility(GONE);
            }
        }
    }

    /**
     * 返回今天的指定时间到现在的分钟数
     * @param fullTimeString   hh:mm:ss
     * @return 分钟差，不足一分钟的负差返回-1
     */
    public static int minutesSince(String fullTimeString) {
        // Stays 0 when the string cannot be parsed, so bad input reads as "exactly now".
        int minutes = 0;
        try {
            GregorianCalendar currentGD = new GregorianCalendar();
            GregorianCalendar tempGD = new GregorianCalendar();
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The parsed time lands on the epoch date, so year, month and day are copied from now
            // to compare both on today's date.
            tempGD.setTime(sdfTime.parse(fullTimeString));
            //替换成指定的年月日
            tempGD.set(Calendar.YEAR, currentGD.get(Calendar.YEAR));
            tempGD.set(Calendar.MONTH, currentGD.get(Calendar.MONTH));
            tempGD.set(Calendar.DATE, currentGD.get(Calendar.DATE));
            //将秒毫秒的差别去掉
            currentGD.set(Calendar.SECOND, 0);
            currentGD.set(Calendar.MILLISECOND, 0);
            //算分钟差
            long l = ((currentGD.getTime().getTime() - tempGD.getTime().getTime()));

            // The compound assignment converts milliseconds to whole seconds and truncates toward
            // zero, and the division to minutes truncates the same way.
            l *= 0.001;
            minutes = (int) (l / 60);

            // A gap of less than a minute before the target would give 0, the same as the target
            // minute itself; forcing -1 keeps "not yet reached" negative. Example: target
            // 09:00:30, now 09:00:10 becomes 09:00:00, which is -30 s, so -1.
            if (l < 0 && minutes == 0) {
                minutes = -1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return minutes;
    }

    /**
     * 返回时间A到时间B的分钟数
     * @param fullTimeStringA   hh:mm:ss
     * @param fullTimeStringB   hh:mm:ss
     * @return 分钟差
     */
    public static int minutesBetween(String fullTimeStringA, String fullTimeStringB) {
        // Returns 0 if either string fails to parse.
        int minutes = 0;
        try {
            GregorianCalendar currentGD = new GregorianCalendar();
            GregorianCalendar tempGDA = new GregorianCalendar();
            GregorianCalendar tempGDB = new GregorianCalendar();
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tempGDA.setTime(sdfTime.parse(fullTimeStringA));
            //替换成指定的年月日
            tempGDA.set(Calendar.YEAR, currentGD.get(Calendar.YEAR));
            tempGDA.set(Calendar.MONTH, currentGD.get(Calendar.MONTH));
            tempGDA.set(Calendar.DATE, currentGD.get(Calendar.DATE));
            //将秒毫秒的差别去掉
            tempGDA.set(Calendar.SECOND, 0);
            tempGDA.set(Calendar.MILLISECOND, 0);

            //替换成指定的年月日
            tempGDB.setTime(sdfTime.parse(fullTimeStringB));
            tempGDB.set(Calendar.YEAR, currentGD.get(Calendar.YEAR));
            tempGDB.set(Calendar.MONTH, currentGD.get(Calendar.MONTH));
            tempGDB.set(Calendar.DATE, currentGD.get(Calendar.DATE));
            //将秒毫秒的差别去掉
            tempGDB.set(Calendar.SECOND, 0);
            tempGDB.set(Calendar.MILLISECOND, 0);
            //算分钟差
            long l = ((tempGDB.getTime().getTime() - tempGDA.getTime().getTime()));

            l *= 0.001;
            minutes = (int) (l / 60);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return minutes;
    }

    /**
     * 返回第itemPosition行所代表时间段的总分钟数
     *
     * @param itemPosition
     * @return 分钟数
     */
    private int getSegmentMinutes(int itemPosition) {
        int totalMinutes;
        // Each row spans the time from the previous point up to its own label: the first row from
        // midnight, the bottom row to 23:59:59.
        if (itemPosition == 0) {//00:00:00到班上头
            totalMinutes = minutesBetween("00:00:00", dutyList.get(0).getOnduty_time());
        } else if (itemPosition == itemViews.size() - 1) {//班下尾到23:59:59
            totalMinutes = minutesBetween(dutyList.get(dutyList.size() - 1).getOffduty_time(), "23:59:59");
        } else {
            if (itemPosition % 2 == 0) {//班下尾到下一个班上头
                // Even middle row 2i spans the gap from shift i-1's off-duty time to shift i's
                // on-duty time.
                totalMinutes = minutesBetween(dutyList.get(itemPosition / 2 - 1).getOffduty_time(), dutyList.get(itemPosition / 2).getOnduty_time());
            } else {//班中间线段
                // Odd row 2i+1 spans shift i from on-duty to off-duty.
                totalMinutes = minutesBetween(dutyList.get(itemPosition / 2).getOnduty_time(), dutyList.get(itemPosition / 2).getOffduty_time());
            }
        }
        return totalMinutes;
    }

    /**
     * 返回第index行的高度数值
     * @param index
     * @return 高度
     */
    private int getItemHeight(int index) {
        // Mirrors the heights used in buildTimeline, so offsets computed here match the laid-out
        // rows without waiting for measurement.
        if (index == itemViews.size() - 1 || index == 0) {
            return CommonUtils.dpToPx(endRowHeight);
        } else {
            return itemHeight;
        }
    }

    /**
     * 返回当前的打卡状态
     * @return 处于上班打卡状态时返回on  其他为off
     */
    public String getCheckinState() {
        // "on" covers the states chosen when the current shift has no check-in yet; all other
        // states, including the empty value before any positioning, give "off".
        if (checkinState.equals(stateCheckInOk) || checkinState.equals(stateCheckInAfterOnDuty) ||
                checkinState.equals(stateCheckInAfterOffDuty)) {
            return "on";
        } else {
            return "off";
        }
    }


    /**
     * Finds the record shown in a slot row. For an on-duty slot it returns the first on-duty
     * record in list order whose shift maps to the slot; for an off-duty slot it scans backward
     * and returns the last off-duty record.
     */
    private CheckinItemContent findCheckinForSlot(int slotPosition) {
        if (slotPosition % 2 == 0) {// first 规则上班最早
            for (CheckinItemContent item : checkinList) {
                if (item.getType().equals("1")) {
                    DutyContent dutyData = CheckinSettingContent.getDutyRange(item.getTime());
                    // The shift's index times two is its on-duty row; a shift not found in the
                    // list gives -2 and matches no slot.
                    int index = dutyList.indexOf(dutyData) * 2;
                    if (index == slotPosition)
                        return item;
                }
            }
        } else {                 // last 规则下班最晚
            for (int i = checkinList.size() - 1; i >= 0; i--) {
                CheckinItemContent item = checkinList.get(i);
                if (item.getType().equals("2")) {
                    DutyContent dutyData = CheckinSettingContent.getDutyRange(item.getTime());
                    // Plus one gives the shift's off-duty row; an unknown shift gives -1 and
                    // matches no slot.
                    int index = dutyList.indexOf(dutyData) * 2 + 1;
                    if (index == slotPosition)
                        return item;
                }
            }
        }
        // Null tells bindCheckinItems to render the slot as empty.
        return null;
    }
}
