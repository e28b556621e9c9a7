/*
 * Lets the user pick a task's end time, either from twelve preset options or from a date-time
 * picker. It reports the result as a "yyyy-MM-dd HH:mm" string, or as an empty string for no end.
 * The constructor parses the incoming start and end strings into calendars before building the
 * views, because view setup displays the current end straight away. Each preset's target time is
 * worked out once, when the dialog is built, and stored as the button's tag; a click checks it
 * against the start, updates the shown time and passes the formatted end to OnEndSetListener.
 * SubmitTask is a separate AsyncTask that sends a start and an end to the server and reports the
 * outcome to the same listener.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.DialogUtils2;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.UserProfile;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.net.ServerApi;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Serves as the shared click handler for preset buttons whose tag is a calendar; option 3, and
 * option 2 after 18:00, get their own handlers instead.
 */
public class TaskEndDialog extends Dialog implements View.OnClickListener {
    private Activity activity = null;
    private Window window = null;
    /**
     * buttons[i] is bound as option i+1.
     */
    private LinearLayout[] buttons = new LinearLayout[12];
    private LinearLayout rootLayout = null;
    private TextView timeText = null;
    /**
     * Used only by SubmitTask to name the task on the server.
     */
    private String contentId = "";
    private String startDateStr = "";
    private String endDateStr = "";
    /**
     * "1" marks a repeating task, which cannot be set to no end.
     */
    private String cycleFlag = "";



    /**
     * The current end choice, where null means no end. It is rewritten by showEndTime, a preset
     * click or the picker, and finishWithResult formats it.
     */
    private GregorianCalendar endCalendar = null;
    /**
     * Null when there is no start; in that case every end passes isNotBeforeStart.
     */
    private GregorianCalendar startCalendar = null;



    private OnEndSetListener listener = null;
    /**
     * Labels for option 2 and options 4 to 9, each of which gets its weekday appended when the
     * dialog is built.
     */
    private TextView[] dayLabels = new TextView[7];


    /**
     * A blank, null or unparseable string leaves the matching calendar null; in the unparseable
     * case only the stack trace is printed. Parsing has to happen before setupDialog, because
     * bindViews ends by showing endCalendar.
     */
    public TaskEndDialog(Activity activity, String contentId, String startDateStr, String endDateStr, String cycleFlag, OnEndSetListener l) {
        super(activity, R.style.dialog);
        this.contentId = contentId;
        this.startDateStr = startDateStr;
        this.endDateStr = endDateStr;
        this.cycleFlag = cycleFlag;
        listener = l;

        if (endDateStr != null && !endDateStr.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date;
            try {
                date = sdf.parse(this.endDateStr);
                endCalendar = new GregorianCalendar();
                endCalendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            endCalendar = null;
        }

        if (startDateStr != null && !startDateStr.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date;
            try {
                date = sdf.parse(this.startDateStr);
                startCalendar = new GregorianCalendar();
                startCalendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            startCalendar = null;
        }

        setupDialog(activity);
    }




    /**
     * Same window setup as the delay dialog: the content view comes first, then the window is
     * centred at 90% of the reported screen width.
     */
    private void setupDialog(Activity activity) {
        this.activity = activity;
        setContentView(R.layout.dialog_set_job_end);

        window = getWindow();
        WindowManager.LayoutParams lay = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        float proportion = (float)0.9;
        int screenWidth = CommonUtils.getScreenWidthMinusDp(activity, 0);
        lay.width = (int) (screenWidth * proportion);;
        window.setAttributes(lay);

        bindViews();

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }





    /**
     * The day labels are looked up before the buttons because bindOption appends weekday names to
     * them, and timeText is found before showEndTime uses it.
     */
    private void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.set_job_time_root);
        // Tapping the background opens the free date-time picker.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDateTime();
            }
        });

        dayLabels[0] = (TextView) findViewById(R.id.today_text);
        dayLabels[1] = (TextView) findViewById(R.id.tomorrow_morning_text);
        dayLabels[2] = (TextView) findViewById(R.id.tomorrow_afternoon_text);
        dayLabels[3] = (TextView) findViewById(R.id.tomorrow_evening_text);
        dayLabels[4] = (TextView) findViewById(R.id.dayafter_morning_text);
        dayLabels[5] = (TextView) findViewById(R.id.dayafter_afternoon_text);
        dayLabels[6] = (TextView) findViewById(R.id.dayafter_evening_text);


        // The option number is the button index plus one, matching the numbered list above
        // bindOption.
        buttons[0] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
        bindOption(buttons[0], 1);

        buttons[1] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
        bindOption(buttons[1], 2);

        buttons[2] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
        bindOption(buttons[2], 3);

        buttons[3] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
        bindOption(buttons[3], 4);

        buttons[4] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
        bindOption(buttons[4], 5);

        buttons[5] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
        bindOption(buttons[5], 6);

        buttons[6] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
        bindOption(buttons[6], 7);

        buttons[7] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
        bindOption(buttons[7], 8);

        buttons[8] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
        bindOption(buttons[8], 9);


        buttons[9] = (LinearLayout) findViewById(R.id.set_job_time_btn10);
        bindOption(buttons[9], 10);

        buttons[10] = (LinearLayout) findViewById(R.id.set_job_time_btn11);
        bindOption(buttons[10], 11);

        buttons[11] = (LinearLayout) findViewById(R.id.set_job_time_btn12);
        bindOption(buttons[11], 12);

        timeText = (TextView) findViewById(R.id.set_job_time_text);

        showEndTime(endCalendar);
    }




    /**
     * 绑定每一个选项
     * @param button
     * @param option
     * 1.距离现在两个小时
     * 2.今天结束（以18点作为今天结束的默认时间。18点可能已经过去了，选择这一选项的时候无效）
     * 3.到期时间设为无限（循环任务不可选）
     * 4.明天上午
     * 5.明天下午
     * 6.明天夜晚
     * 7.后天上午
     * 8.后天下午
     * 9.后天夜晚
     * 10-12.周一、二选本周五，周三到周五选下周一，其余选下周五；时间分别为12点、18点、22点
     */
    private void bindOption(LinearLayout button, final int option) {
        // Option 3 clears the end and finishes at once, unless the task repeats, in which case a
        // toast refuses it. It returns before any tag is set, so this button's tag stays empty.
        if (option == 3) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cycleFlag != null && cycleFlag.equals("1")) {
                        CommonUtils.showToast("循环任务不能设置为无期限", 10);
                        return;
                    }
                    endCalendar = null;
                    showEndTime(endCalendar);
                    finishWithResult();
                }
            });
            return;

        } else {
            // Every other button starts on the shared onClick, which reads the calendar stored as
            // the tag at the end of this method.
            button.setOnClickListener(this);
        }
        // Each preset counts from the moment the dialog is built, so a dialog left open keeps the
        // times that were worked out then.
        GregorianCalendar date = new GregorianCalendar();
        String weekDay = "";
        switch (option){
            case 1:
                // Two hours from now, with the current minutes kept: 14:37 gives 16:37.
                date.add(GregorianCalendar.HOUR_OF_DAY, 2);
                break;
            case 2:
                // Before 18:00 the target is today at 18:00. At or after 18:00 the shared handler
                // is replaced by a toast, so the tag set below is never read.
                date.set(GregorianCalendar.MINUTE, 0);
                if(date.get(GregorianCalendar.HOUR_OF_DAY) < 18){
                    date.set(GregorianCalendar.HOUR_OF_DAY, 18);
                } else {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.showToast("不能设置为过去的时间", 10);
                        }
                    });
                }
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[0]);
                break;
            case 4 :
                // Minutes are zeroed, then adding a day rolls the month and year as needed, so 31
                // January becomes 1 February before the hour is set.
                date.set(GregorianCalendar.MINUTE, 0);
                date.add(GregorianCalendar.DAY_OF_MONTH, 1);
                date.set(GregorianCalendar.HOUR_OF_DAY, 12);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[1]);
                break;
            case 5 :
                date.set(GregorianCalendar.MINUTE, 0);
                date.add(GregorianCalendar.DAY_OF_MONTH, 1);
                date.set(GregorianCalendar.HOUR_OF_DAY, 18);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[2]);
                break;
            case 6 :
                date.set(GregorianCalendar.MINUTE, 0);
                date.add(GregorianCalendar.DAY_OF_MONTH, 1);
                date.set(GregorianCalendar.HOUR_OF_DAY, 22);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[3]);
                break;
            case 7 :
                date.set(GregorianCalendar.MINUTE, 0);
                // Options 7 to 9 do the same as 4 to 6 but two days ahead.
                date.add(GregorianCalendar.DAY_OF_MONTH, 2);
                date.set(GregorianCalendar.HOUR_OF_DAY, 12);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[4]);
                break;
            case 8 :
                date.set(GregorianCalendar.MINUTE, 0);
                date.add(GregorianCalendar.DAY_OF_MONTH, 2);
                date.set(GregorianCalendar.HOUR_OF_DAY, 18);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[5]);
                break;
            case 9 :
                date.set(GregorianCalendar.MINUTE, 0);
                date.add(GregorianCalendar.DAY_OF_MONTH, 2);
                date.set(GregorianCalendar.HOUR_OF_DAY, 22);
                appendWeekday(date.get(GregorianCalendar.DAY_OF_WEEK), dayLabels[6]);
                break;
            case 10 :
               case 11 :
               case 12 :
                   // Options 10 to 12 fix only the hour and zeroed minutes here; the day is moved
                   // below while keeping them.
                   date.set(GregorianCalendar.MINUTE, 0);
                   TextView textView = null;
                   if(option == 10){
                       date.set(GregorianCalendar.HOUR_OF_DAY, 12);
                       weekDay = weekDay + "上午";
                       textView =(TextView) button.findViewById(R.id.set_job_time_text10);
                   } else if(option == 11) {
                       date.set(GregorianCalendar.HOUR_OF_DAY, 18);
                       weekDay = weekDay + "中午";
                       textView =(TextView) button.findViewById(R.id.set_job_time_text11);
                   } else if(option == 12) {
                       date.set(GregorianCalendar.HOUR_OF_DAY, 22);
                       weekDay = weekDay + "下午";
                       textView =(TextView) button.findViewById(R.id.set_job_time_text12);
                   }

                   int currentWeekOfDay = date.get(GregorianCalendar.DAY_OF_WEEK);
                   //如果是周一、二那么日期变为本周五
                   if (currentWeekOfDay == GregorianCalendar.MONDAY || currentWeekOfDay == GregorianCalendar.TUESDAY) {
                        date.set(Calendar.DAY_OF_WEEK, GregorianCalendar.FRIDAY);
                        weekDay = "星期五";
                   //如果是周三到周五那么日期变为下周一
                   } else if (currentWeekOfDay >= GregorianCalendar.WEDNESDAY && currentWeekOfDay <= GregorianCalendar.FRIDAY) {
                        // Adding one week and then setting Monday lands on the next Monday:
                        // Wednesday the 10th becomes Wednesday the 17th, then Monday the 15th.
                        date.add(GregorianCalendar.DAY_OF_WEEK_IN_MONTH,1);
                        date.set(Calendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);
                        weekDay = "下星期一";
                   //如果是周六或者周日那么设置为下周五
                   } else {
                       // Step forward a day at a time to the coming Friday, six days ahead from
                       // Saturday and five from Sunday.
                       do {
                           date.add(GregorianCalendar.DAY_OF_MONTH, 1);
                       } while (date.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.FRIDAY);
                       weekDay = "下星期五";
                   }
                Log.v("week", currentWeekOfDay + "");
                   // The label shows which day was picked, not the date itself.
                   textView.setText(weekDay);
                break;
        }
        // Options 1, 2 and 4 to 12 store their calendar here for onClick to read.
        button.setTag(date);
    }



    /**
     * Maps Calendar's DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to a Chinese weekday and
     * appends it after a space; any other value leaves the text as it is. Each call appends again,
     * so it runs once per label, at build time.
     */
    private void appendWeekday(int weekday, TextView textView){
        String temp = (String) textView.getText();
        switch (weekday){
            case 1 :
                textView.setText(temp + " 星期天");
                break;
            case 2 :
                textView.setText(temp + " 星期一");
                break;
            case 3 :
                textView.setText(temp + " 星期二");
                break;
            case 4 :
                textView.setText(temp + " 星期三");
                break;
            case 5 :
                textView.setText(temp + " 星期四");
                break;
            case 6 :
                textView.setText(temp + " 星期五");
                break;
            case 7 :
                textView.setText(temp + " 星期六");
                break;
        }
    }




    /**
     * Also assigns endCalendar, so whatever is shown becomes the current choice. The hour stays in
     * 24-hour form after a period word: 18:05 on 4 March shows as 3月4日, the weekday, 下午 and 18:05,
     * and hour 12 exactly shows 中午.
     */
    private void showEndTime(GregorianCalendar calendar) {
        endCalendar = calendar;
        if (calendar == null) {
            timeText.setText("无期限");
        } else {
            StringBuilder sb = new StringBuilder();
            int month = 1 + calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            sb.append(month + "月");
            sb.append(day + "日");
            sb.append(" ");
            sb.append(CommonUtils.getChineseWeekday(calendar.get(Calendar.DAY_OF_WEEK)));
            sb.append(" ");
            if (hour == 12) {
                sb.append("中午");
            } else {
                if (hour < 12) {
                    sb.append("上午");
                } else {
                    sb.append("下午");
                }
            }
            sb.append(" ").append(hour + ":" + new DecimalFormat("00").format(minute));
            timeText.setText(sb.toString());
        }
    }



    /**
     * Requires strictly later, so an end equal to the start fails. Calendar.compareTo returns 1, 0
     * or -1, which is why 1 is checked.
     */
    private boolean isNotBeforeStart(GregorianCalendar theDate) {
        if (startCalendar == null) {
            return true;
        }


        if (theDate.compareTo(startCalendar) == 1) {
            return true;
        }

        return false;
    }

    /**
     * Dismisses the dialog and reports success with the current end formatted, or with an empty
     * string when endCalendar is null. Nothing is sent to the server from here.
     */
    private void finishWithResult() {
        dismiss();
        if (endCalendar != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            endDateStr = sdf.format(endCalendar.getTime());
        } else {
            endDateStr = "";
        }
        if (listener != null) {
            listener.onEndTimeSet(true, endDateStr);
        }


    }


    @Override
    public void onClick(View v) {
        // The tag is the calendar built in bindOption; a null tag is ignored without feedback.
        GregorianCalendar theDate = (GregorianCalendar) v.getTag();
        if (theDate != null) {
            // A preset earlier than or equal to the start leaves the dialog open with a toast.
            if (isNotBeforeStart(theDate)) {
                endCalendar = theDate;
                showEndTime(endCalendar);
                finishWithResult();
            } else {
                CommonUtils.showToast("不能早于开始时间", 10);
            }
        }
    }



    /**
     * Seeds the picker with the current end, or with one hour from now when there is none. The
     * month is made 1-based and then reduced again, because initDateTime receives the zero-based
     * value.
     */
    private void pickDateTime() {
        int year;
        int month;
        int day;
        int hour;
        int minute;
        if (endCalendar == null) {
            GregorianCalendar date = new GregorianCalendar();
            date.add(GregorianCalendar.HOUR_OF_DAY, 1);
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH) + 1;
            day = date.get(Calendar.DAY_OF_MONTH);
            hour = date.get(Calendar.HOUR_OF_DAY);
            minute = date.get(Calendar.MINUTE);
        } else {
            year = endCalendar.get(Calendar.YEAR);
            month = endCalendar.get(Calendar.MONTH) + 1;
            day = endCalendar.get(Calendar.DAY_OF_MONTH);
            hour = endCalendar.get(Calendar.HOUR_OF_DAY);
            minute = endCalendar.get(Calendar.MINUTE);
        }

        final DateTimePicker selector = new DateTimePicker(activity);
        selector.initDateTime(year, month - 1, day, hour, minute);
        final AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "选择时间")
                .setView(selector.getView()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker's month is treated as 1-based, so 1 is subtracted for the
                        // calendar constructor.
                        int year = selector.getYear();
                        int month = selector.getMonth();
                        int day = selector.getDay();
                        int hour = selector.getHour();
                        int minute = selector.getSecond();
                        GregorianCalendar now = new GregorianCalendar();
                        GregorianCalendar theDate = new GregorianCalendar(year, month - 1, day, hour, minute);
                        // The picked time has zero seconds, so choosing the current minute counts
                        // as earlier than now and is rejected. Rejections leave this dialog open.
                        if (theDate.compareTo(now) == -1) {
                            CommonUtils.showToast("不能设置为过去的时间", 10);
                        } else if (!isNotBeforeStart(theDate)) {
                            CommonUtils.showToast("不能早于开始时间", 10);
                        } else {
                            endCalendar = theDate;
                            finishWithResult();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).show();
        // The title follows every change and is also set once after show, because this listener is
        // attached only once the dialog is already showing.
        selector.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(selector.getDateTimeText());
            }
        });
        dialog.setTitle(selector.getDateTimeText());
    }


    /**
     * Sends one start and end pair for contentId, showing a progress dialog that cannot be
     * cancelled while the request runs.
     */
    public class SubmitTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;
        /**
         * The server response, which stays null when no user is signed in. onPostExecute's
         * parameter shares its name, so it is read as this.result.
         */
        private BaseContent result = null;
        private String startDate = "";
        private String endDate = "";

        public SubmitTask(String startDate, String endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return submitRequest(params);
        }

        /**
         * Runs on the background thread and only fills the result field; the returned Void is
         * always null.
         */
        protected Void submitRequest(Void... params) {
            UserProfile user = UserSession.getCurrentUser();
            if (user != null) {
                result = ServerApi.setTaskEndDate(user.getId(), user.getToken(), contentId, startDate, endDate);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts, so the progress dialog is visible
            // for its whole duration.
            progressDialog = DialogUtils.createTitledDialog(activity, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            onSubmitResult(result);
        }

        /**
         * Closes the progress dialog first, then reports endDate on success, or a toast with false
         * and null on failure.
         */
        protected void onSubmitResult(Void result) {
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(this.result, activity, false)) {
                if (listener != null) {
                    listener.onEndTimeSet(true, endDate);
                }
            } else {
                CommonUtils.showToast("操作失败", 10);
                if (listener != null) {
                    listener.onEndTimeSet(false, null);
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * complete is false only after a failed SubmitTask, when dateTime is null; an empty dateTime
     * means no end.
     */
    public interface OnEndSetListener {
        public void onEndTimeSet(boolean complete, String dateTime);
    }


}
