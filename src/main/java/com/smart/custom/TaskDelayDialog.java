/*
 * Lets the user postpone one job by a preset amount and saves the shifted times. Each of the
 * twelve buttons carries a tag: either a count of minutes, a one-month marker or a no-end marker.
 * A click dismisses the dialog and derives new start, end and duration strings from the job's
 * current ones. It then sends them through ProfileSaveTask on BaseRequest.executor; a repeating
 * job first passes through a TaskEditChoiceDialog, and the index chosen there goes along with the
 * save. When the save returns, the job item is updated in place, stored through ChatDataManager
 * and reported to the listener, while tapping the root layout opens the full time-setting screen
 * instead.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.ProfileSaveTask;
import com.smart.base.UserSession;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskDelayDialog extends Dialog {
    /**
     * Tags that are not minute counts; the click handler checks for these before it parses the tag
     * as an integer.
     */
    private static final String MONTH_TAG = "MONTH";
    private static final String NO_END_TAG = "NO_END";

    private Activity activity = null;
    private Window window = null;
    /**
     * buttons[i] holds layout button i+1 and, through bindButton, carries delayValues[i] as its
     * tag.
     */
    private LinearLayout[] buttons = new LinearLayout[12];
    private LinearLayout rootLayout = null;
    /**
     * Delays in minutes, matched by index to the twelve buttons: for example, 1440 is one day and
     * 10080 is seven days. The last two entries are the month and no-end markers.
     */
    private String[] delayValues = { "15", "30", "45", "60", "120", "240", "1440", "2880", "4320", "10080", MONTH_TAG, NO_END_TAG };


    /**
     * Read once at construction and used only to work out ownership when the root layout is
     * tapped.
     */
    private UserProfile userProfile = null;
    private JobListContent.JobItemContent jobItem = null;
    private OnDelaySetListener listener = null;


    /**
     * The job, listener and current user are stored before setupDialog, because the click handlers
     * bound there read these fields.
     */
    public TaskDelayDialog(Activity activity, JobListContent.JobItemContent jobItemContent, OnDelaySetListener l) {
        super(activity, R.style.dialog);
        jobItem = jobItemContent;
        listener = l;
        userProfile = UserSession.getCurrentUser();
        setupDialog(activity);
    }




    /**
     * setContentView must run before bindButtons, or findViewById finds nothing. The window is
     * then centred and set to 90% of the reported screen width, so a width of 1080 gives 972.
     */
    private void setupDialog(Activity activity) {
        this.activity = activity;
        setContentView(R.layout.dialog_task_delay);

        window = getWindow();
        WindowManager.LayoutParams lay = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        float proportion = (float)0.9;
        int screenWidth = CommonUtils.getScreenWidthMinusDp(activity, 0);
        lay.width = (int) (screenWidth * proportion);;
        window.setAttributes(lay);


        bindButtons();

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }





    /**
     * Each lookup is paired with the same index in bindButton, so the tag order follows
     * delayValues.
     */
    private void bindButtons() {
        buttons[0] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
        bindButton(buttons[0], 0);

        buttons[1] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
        bindButton(buttons[1], 1);

        buttons[2] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
        bindButton(buttons[2], 2);

        buttons[3] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
        bindButton(buttons[3], 3);

        buttons[4] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
        bindButton(buttons[4], 4);

        buttons[5] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
        bindButton(buttons[5], 5);

        buttons[6] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
        bindButton(buttons[6], 6);

        buttons[7] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
        bindButton(buttons[7], 7);

        buttons[8] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
        bindButton(buttons[8], 8);

        buttons[9] = (LinearLayout) findViewById(R.id.set_job_time_btn10);
        bindButton(buttons[9], 9);

        buttons[10] = (LinearLayout) findViewById(R.id.set_job_time_btn11);
        bindButton(buttons[10], 10);

        buttons[11] = (LinearLayout) findViewById(R.id.set_job_time_btn12);
        bindButton(buttons[11], 11);

        rootLayout = (LinearLayout) findViewById(R.id.set_job_time_root);
        // Tapping the background closes the quick menu and opens the full time-setting screen,
        // passing whether the current user is found among the job's owners.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                boolean isOwner = (jobItem.findOwner(userProfile.getId()) != null);

                ActivityNavigator.startSettingJobTime(activity, jobItem.getId(), jobItem.getEnd_date_normal(),
                        jobItem.getStart_date(), null, jobItem.getNotice_set(), jobItem.getIs_cycle(), true, isOwner, false);
            }
        });
    }




    /**
     * The tag is set after the listener is attached, which works because the handler reads
     * view.getTag() only when the button is clicked.
     */
    private void bindButton(LinearLayout button, final int index) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                String delayValue = (String) view.getTag();
                String startDateTime = jobItem.getStart_date();
                String endDateTime = jobItem.getEnd_date_normal();
                String duration = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                GregorianCalendar date = null;

                // No-end clears both times: empty strings are sent with no duration.
                if (delayValue.equals(NO_END_TAG)) {
                    startDateTime = "";
                    endDateTime = "";
                    duration = null;
                } else if (startDateTime.equals("") && endDateTime.equals("")) {
                    // 没有设置起止日期
                    date = new GregorianCalendar();
                    // The month marker adds one calendar month, so 31 January becomes the last day
                    // of February; any other tag is added as minutes.
                    if (delayValue.equals(MONTH_TAG)) {
                        date.add(GregorianCalendar.MONTH, 1);
                    } else {
                        date.add(GregorianCalendar.MINUTE, CommonUtils.parseIntOrDefault(delayValue, 0));
                    }
                    // With no times set, the new end is now plus the delay, so 10:00 with tag 120
                    // gives 12:00. Start is sent as null.
                    endDateTime = sdf.format(date.getTime());
                    startDateTime = null;
                } else if (!startDateTime.equals("") && endDateTime.equals("")) {
                    // 设置有开始日期但没有结束日期
                    date = new GregorianCalendar();
                    // A job that has not started is pushed from its own start; once it has
                    // started, the delay counts from now. If the start fails to parse, date stays
                    // at now.
                    if (!jobItem.isJobStart()) {
                        try {
                            date.setTime(sdf.parse(startDateTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    if (delayValue.equals(MONTH_TAG)) {
                        date.add(GregorianCalendar.MONTH, 1);
                    } else {
                        date.add(GregorianCalendar.MINUTE, CommonUtils.parseIntOrDefault(delayValue, 0));
                    }
                    // Only the start is sent; end goes as null.
                    startDateTime = sdf.format(date.getTime());
                    endDateTime = null;
                } else if (startDateTime.equals("") && !endDateTime.equals("")) {
                    // 设置有结束日期但是没有开始日期
                    date = new GregorianCalendar();
                    // The end is pushed from its stored value unless the job is past its end, in
                    // which case the delay counts from now.
                    if (!jobItem.isJobExired()) {
                        try {
                            date.setTime(sdf.parse(endDateTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (delayValue.equals(MONTH_TAG)) {
                        date.add(GregorianCalendar.MONTH, 1);
                    } else {
                        date.add(GregorianCalendar.MINUTE, CommonUtils.parseIntOrDefault(delayValue, 0));
                    }
                    endDateTime = sdf.format(date.getTime());
                    startDateTime = null;
                } else if (!startDateTime.equals("") && !endDateTime.equals("")) {//开始时间，结束时间都有
                    // The span between start and end is kept. Start 09:00 and end 11:00 give 120
                    // minutes; with tag 30 and the job not started, the new times are 09:30 and
                    // 11:30.
                    try {
                        final Date start = sdf.parse(startDateTime);
                        Date end = sdf.parse(endDateTime);
                        long timeStamp = end.getTime() - start.getTime();
                        int minutes = (int) (timeStamp/1000/60);
                        duration = minutes + "";
                        // For a started job, date stays at now, so the new start is now plus the
                        // delay and the end follows by the same span.
                        date = new GregorianCalendar();
                        GregorianCalendar endDate = new GregorianCalendar();
                        if (!jobItem.isJobStart()) {
                            try {
                                date.setTime(sdf.parse(startDateTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if (delayValue.equals(MONTH_TAG)) {
                            date.add(GregorianCalendar.MONTH, 1);
                        } else {
                            date.add(GregorianCalendar.MINUTE, CommonUtils.parseIntOrDefault(delayValue, 0));
                        }

                        // endDate copies the shifted start before the span is added, so the two
                        // calendars move independently.
                        endDate.setTime(date.getTime());

                        endDate.add(GregorianCalendar.MINUTE, minutes);

                        startDateTime = sdf.format(date.getTime());
                        endDateTime = sdf.format(endDate.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                //循环任务
                if (jobItem.getIs_cycle().equals("1")) {
                    // The values are copied into finals so the anonymous listener below can
                    // capture them.
                    final String start = startDateTime;
                    final String end = endDateTime;
                    final String durationCopy = duration;
                    // For a repeating job the save waits for the choice dialog. The clicked index,
                    // as a string, becomes the save's choice argument, whereas a one-off job sends
                    // an empty string.
                    TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ProfileSaveTask(activity, jobItem.getId(), start, end, durationCopy,
                                    null, which + "", new ProfileSaveTask.OnSaveListener() {
                                @Override
                                public void onSaveResult(boolean success, String message, String startDate, String endDate, ArrayList<String> noticeSet) {
                                    // Only fields the save returns as non-null are overwritten.
                                    // The item is then stored through ChatDataManager before the
                                    // listener hears whether the save succeeded.
                                    if (startDate != null) {
                                        jobItem.setStart_date(startDate);
                                    }
                                    if (endDate != null) {
                                        jobItem.setEnd_date_normal(endDate);
                                    }
                                    if (noticeSet != null) {
                                        jobItem.setNotice_set(noticeSet);
                                    }
                                    ChatDataManager.getInstance().addOrUpdateJob(jobItem);
                                    if (listener != null) {
                                        listener.onDelaySet(success);
                                    }
                                }
                            }).executeOnExecutor(BaseRequest.executor, new Void[0]);

                        }
                    }).show3();
                } else {
                    // A one-off job is saved at once with the computed values.
                    new ProfileSaveTask(activity, jobItem.getId(), startDateTime, endDateTime, duration,
                            null, "", new ProfileSaveTask.OnSaveListener() {
                        @Override
                        public void onSaveResult(boolean success, String message, String startDate, String endDate, ArrayList<String> noticeSet) {
                            // Same update order as the repeating branch: patch the item, store it,
                            // then notify.
                            if (startDate != null) {
                                jobItem.setStart_date(startDate);
                            }
                            if (endDate != null) {
                                jobItem.setEnd_date_normal(endDate);
                            }
                            if (noticeSet != null) {
                                jobItem.setNotice_set(noticeSet);
                            }
                            ChatDataManager.getInstance().addOrUpdateJob(jobItem);
                            if (listener != null) {
                                listener.onDelaySet(success);
                            }
                        }
                    }).executeOnExecutor(BaseRequest.executor, new Void[0]);
                }
            }
        });

        // The tag must match the label on the button at the same index in the layout.
        button.setTag(delayValues[index]);
    }



    /**
     * Called after each save with its success flag. A dismissal without a choice, or a tap on the
     * root layout, does not call it.
     */
    public interface OnDelaySetListener {
        public void onDelaySet(boolean complete);

    }





}
