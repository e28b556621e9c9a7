/*
 * Static helpers shared across the app: parsing and formatting dates and times in fixed
 * SimpleDateFormat and date4j patterns, building relative-time and reminder labels, copying files
 * and streams, decoding and scaling bitmaps, building cache paths, checking licenses with renewal
 * dialogs, and testing job state. Many helpers catch their own exceptions and return '', 0, false
 * or null instead of throwing, so a caller often cannot tell a failure from a real empty result.
 * Shared state lives outside this class: the current user in UserSession, the application context
 * in IKanApplication.appContext, the foreground activity in GroupsBaseActivity.topActivity, and
 * cached groups, users and jobs in ChatDataManager. Helpers that read these need them set first.
 * The only mutable state held here is cameraImagePath, written when the camera capture intent is
 * launched.
 */
package com.smart.base;

import android.annotation.SuppressLint;
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.InitActivity;
import com.tornero.ai.R;
import com.solmevia.utility.BitmapResizer;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.BaseContent;
import com.smart.content.CheckinSettingContent.AddressContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.JobLastTimeDialog;
import com.smart.custom.OperateDialog;
import com.smart.custom.SuperToast;
import com.smart.custom.SupportToast;
import com.smart.custom.calendar.CalendarDateUtils;
import com.smart.net.HttpClientUtil;
import com.smart.request.BaseRequest;
import com.smart.request.ProgressCommentRequest;
import com.smart.request.RequestCallback;
import com.smart.service.AlarmService;
import com.smart.service.ChatDataManager;
import com.smart.widget.WidgetBaseProvider;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMeetingManager;

import hirondelle.date4j.DateTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import pl.droidsonroids.gif.GifDrawable;

public class CommonUtils {
    /**
     * Radius in meters that calculateDistanceMeters multiplies the central angle (in radians) by
     * to get a ground distance.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Matches http, ftp or https URLs. bindLinkifyClick passes an empty scheme prefix with it, so
     * the matched text becomes the link target unchanged.
     */
    private static Pattern URL_PATTERN = Pattern.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
    /**
     * Dot-separated labels of letters, digits and inner hyphens (at most 63 characters each),
     * ending in a 2 to 6 letter top-level label. It is anchored with ^ and $ and compiled without
     * MULTILINE, so Linkify only matches it when the whole text is such a host name.
     */
    private static Pattern DOMAIN_PATTERN = Pattern.compile("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");
    /**
     * Indexed 0 to 11; getCurrentMonthName subtracts one from the 1-based month to index it.
     */
    private static final String[] MONTH_NAMES = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    /**
     * Index 0 is Sunday, so Calendar.DAY_OF_WEEK minus one (SUNDAY is 1, SATURDAY is 7) selects
     * the right character. getChineseWeekday and getZhouWeekday add their own prefixes.
     */
    public static String[] CHINESE_WEEKDAYS = { "日", "一", "二", "三", "四", "五", "六" };
    /**
     * Output file of the most recent camera capture, set by openCameraCapture. It is kept in this
     * static field because showImagePickerDialog drops that method's return value. Empty until the
     * first capture.
     */
    public static String cameraImagePath = "";

    public static void bindLinkifyClick(final TextView textView, final View fallbackView) {
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        Linkify.addLinks(textView, URL_PATTERN, "");
        Linkify.addLinks(textView, DOMAIN_PATTERN, "http://");
        if (fallbackView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When both selection ends are -1 the text holds no selection, which is taken
                    // to mean no link was hit, so the tap counts as a click on fallbackView.
                    if (textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
                        fallbackView.performClick();
                    }
                }
            });
        }
    }

    /**
     * Copies the current layout params, keeps the left and right margins, sets the new top margin,
     * and re-wraps the result as RelativeLayout.LayoutParams. The view must therefore sit in a
     * RelativeLayout, because its parent reads the params as that type.
     */
    public static void setTopMargin(View view, int topMarginPx) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        params.setMargins(params.leftMargin, topMarginPx, params.rightMargin, topMarginPx + params.height);
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
        view.setLayoutParams(newParams);
    }

    /**
     * Collects dates from CalendarDateUtils.getDatesSince, starting at the day the current user's
     * company was created. Returns an empty list when there is no user or company info, or when
     * reading the created value throws, since every exception is caught here.
     */
    public static ArrayList<DateTime> getCompanyHolidays() {
        ArrayList<DateTime> holidays = new ArrayList<DateTime>();
        try {
            UserProfile user = UserSession.getCurrentUser();
            if (user != null && user.getCom_info() != null) {
                // date4j parses the created text. forDateOnly keeps only year, month and day, so
                // the range start carries no time of day.
                DateTime createdDate = new DateTime(user.getCom_info().getCreated());
                ArrayList<DateTime> dates = CalendarDateUtils.getDatesSince(DateTime.forDateOnly(createdDate.getYear(), createdDate.getMonth(), createdDate.getDay()));
                holidays.addAll(dates);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return holidays;
    }

    /**
     * Current time as 'yyyy-MM-dd HH:mm'.
     */
    public static String getCurrentMinuteString() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Fields 14 and 13 are Calendar.MILLISECOND and Calendar.SECOND. Zeroing them does not
        // change the output, because the pattern shows no seconds.
        calendar.set(14, 0);
        calendar.set(13, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(calendar.getTime());
    }

    /**
     * Joins both ids onto a fixed base path with '/' and no URL encoding, so an id that contains
     * '/' or '?' changes the path's structure.
     */
    public static String buildWxtDetailUrl(String shareId, String shareKey) {
        return "http://web.acme.example/mobile/wxt_detail/" + shareId + "/" + shareKey;
    }

    @SuppressLint(value = { "NewApi" })
    public static void copyToClipboard(Context context, String text, String toastText) {
        // Below API 11 only the android.text ClipboardManager exists; from Honeycomb on, the
        // android.content one is used. Both are fetched with the "clipboard" service name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService("clipboard");
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService("clipboard");
            clipboard.setText(text);
        }
        // A null toastText shows a default confirmation. An empty one shows nothing. Any other
        // text is shown as given.
        if (toastText == null) {
            showToast("复制成功", 10);
        } else if (!toastText.equals("")) {
            showToast(toastText, 10);
        }
    }

    /**
     * Takes the URL with its suffix removed by ImagePreviewDialog.stripSuffix when that result is
     * non-empty, otherwise the URL itself. Appends '!thumbnail' only for URLs on the image host
     * matched below. A null or empty result becomes ''.
     */
    public static String getThumbnailUrl(String fileUrl) {
        String thumbnailUrl = "";
        if (!ImagePreviewDialog.stripSuffix(fileUrl).equals("")) {
            thumbnailUrl = ImagePreviewDialog.stripSuffix(fileUrl);
        } else {
            thumbnailUrl = fileUrl;
        }
        if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
            if (thumbnailUrl.contains("upaiyun.com")) {
                thumbnailUrl = thumbnailUrl + "!thumbnail";
            }
        } else {
            thumbnailUrl = "";
        }
        return thumbnailUrl;
    }

    /**
     * Same steps as getThumbnailUrl, but appends '!normal' to get the full-size variant from the
     * same image host.
     */
    public static String getNormalImageUrl(String fileUrl) {
        String normalUrl = "";
        if (!ImagePreviewDialog.stripSuffix(fileUrl).equals("")) {
            normalUrl = ImagePreviewDialog.stripSuffix(fileUrl);
        } else {
            normalUrl = fileUrl;
        }
        if (normalUrl == null || normalUrl.equals("")) {
            normalUrl = "";
        } else {
            if (normalUrl.contains("upaiyun.com")) {
                normalUrl = normalUrl + "!normal";
            }
        }
        return normalUrl;
    }

    /**
     * True only for null or ''; a string of spaces counts as non-empty here.
     */
    public static boolean isEmptyString(String value) {
        if (value == null) {
            return true;
        } else if (value.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * mkdir creates only the last path element. If a parent folder is missing, nothing is created
     * and the failed result is not reported.
     */
    public static void makeDirectoryIfAbsent(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Parses and re-formats with the same pattern, which zero-pads the fields. SimpleDateFormat is
     * lenient, so single-digit fields such as a 'H:m' time of '9:7' come back as '09:07', and
     * out-of-range values roll into the next unit. Unparseable text gives ''.
     */
    public static String normalizeMinuteTime(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Epoch milliseconds in the default time zone. parse reads from the start of the string and
     * ignores anything after the minutes, so a value with seconds is accepted and its seconds are
     * dropped. Unparseable text gives 0, which callers cannot tell apart from the epoch itself.
     */
    public static long parseMinuteTimeMillis(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        long millis = 0L;
        try {
            date = format.parse(dateTime);
            millis = date.getTime();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Seconds-precision version of parseMinuteTimeMillis. A value that stops at minutes fails to
     * parse and gives 0.
     */
    public static long parseSecondTimeMillis(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        long millis = 0L;
        try {
            date = format.parse(dateTime);
            millis = date.getTime();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Drops the seconds by truncating, not rounding: a time of '08:30:59' becomes '08:30'.
     * Unparseable text gives ''.
     */
    public static String toMinuteFormat(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Keeps month, day, hours and minutes; the year and seconds are dropped.
     */
    public static String toShortDateTime(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("MM-dd HH:mm");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Same output as toShortDateTime, but for input that has no seconds.
     */
    public static String toShortDateTimeFromMinute(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("MM-dd HH:mm");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * A space in the input selects the date-time pattern, otherwise the date-only one. Either way
     * only 'yyyy-MM-dd' is returned. Text after the minutes, such as seconds, is ignored by parse.
     * A null argument throws, because contains is called before the try.
     */
    public static String toDateOnly(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = (dateTime.contains(" ") ? new SimpleDateFormat("yyyy-MM-dd HH:mm") : new SimpleDateFormat("yyyy-MM-dd"));
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("yyyy-MM-dd");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Date on the first line and 'HH:mm' on the second, separated by a single '\n'.
     */
    public static String toDateAndTimeLines(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("yyyy-MM-dd");
            normalizedDateTime = "";
            normalizedDateTime += format.format(date);
            format = new SimpleDateFormat("HH:mm");
            normalizedDateTime = normalizedDateTime + "\n" + format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Returns only 'HH:mm' from a 'yyyy-MM-dd HH:mm' value; the date part must still be present
     * for the parse to succeed.
     */
    public static String toTimeOnly(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("HH:mm");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Returns 'MM-dd' from a date-time value.
     */
    public static String toMonthDay(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("MM-dd");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Returns 'MM-dd' from a date-only value. A date-time input also parses, because the time
     * after the date is ignored.
     */
    public static String toMonthDayFromDate(String dateTime) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = format.parse(dateTime);
            format = new SimpleDateFormat("MM-dd");
            normalizedDateTime = format.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * The Long is unboxed, so a null argument throws a NullPointerException.
     */
    public static String formatMillisToMinute(Long dateTimeMs) {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(Long.valueOf(dateTimeMs));
        normalizedDateTime = format.format(date);
        return normalizedDateTime;
    }

    /**
     * Whole minutes from now to the target, negative once the target has passed. Both steps
     * truncate toward zero: a target 90.9 s ahead gives 90 s and then 1 minute, and one 90.9 s
     * past gives -1. Unparseable text gives 0, the same as 'due now'.
     */
    public static int minutesUntil(String targetDateTime) {
        int minutes = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date targetDate = format.parse(targetDateTime);
            Date currentDate = new Date(System.currentTimeMillis());
            long diff = (long) (0.001 * (targetDate.getTime() - currentDate.getTime()));
            minutes = (int) (diff / 60L);
        }
        catch (ParseException e) {
        }
        return minutes;
    }

    /**
     * Picks the largest unit that fits and truncates: 59 gives 59 minutes, 150 gives 2 hours, and
     * 1500 gives 25 hours, then 1 day. Negative values stay in the minute branch unchanged.
     */
    public static String formatDuration(int minutes) {
        String timeLeft = "";
        if (minutes < 60) {
            timeLeft = minutes + "分钟";
        } else if (minutes >= 60) {
            int hours = minutes / 60;
            if (hours < 24) {
                timeLeft = hours + "小时";
            } else if (hours >= 24) {
                int days = hours / 24;
                timeLeft = days + "天";
            }
        }
        return timeLeft;
    }

    /**
     * Like formatDuration, but hours keep one optional decimal rounded by DecimalFormat: 90 gives
     * '1.5', 120 gives '2', 100 (1.667) gives '1.7'. Days are still truncated, so 1500 gives 1.
     */
    public static String formatDurationDecimal(int minutes) {
        String timeLeft = "";
        if (minutes < 60) {
            timeLeft = minutes + "分钟";
        } else if (minutes >= 60) {
            float hours = (float) minutes / 60;
            if (hours < 24) {
                timeLeft = new DecimalFormat("0.#").format(hours) + "小时";
            } else if (hours >= 24) {
                int days = (int) (hours / 24);
                timeLeft = days + "天";
            }
        }
        return timeLeft;
    }

    /**
     * Whole seconds to the target, truncated toward zero and negative once it has passed.
     * Unparseable text gives 0.
     */
    public static int secondsUntil(String targetDateTime) {
        int seconds = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date targetDate = format.parse(targetDateTime);
            Date currentDate = new Date(System.currentTimeMillis());
            long diff = (long) (0.001 * (targetDate.getTime() - currentDate.getTime()));
            seconds = (int) diff;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Minutes from the start of the current minute (seconds and milliseconds zeroed) to the
     * target, plus extraMinutes. Example: now 10:15:40, target 10:45 and extraMinutes 5 give 30 +
     * 5 = 35. Unparseable text gives 0.
     */
    public static int minutesSinceMidnightPlus(String targetDateTime, int extraMinutes) {
        int minutes = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date targetDate = format.parse(targetDateTime);
            Calendar calendar = new GregorianCalendar();
            calendar.set(14, 0);
            calendar.set(13, 0);
            long diff = (long) (0.001 * (targetDate.getTime() - calendar.getTimeInMillis()));
            minutes = (int) (diff / 60L) + extraMinutes;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return minutes;
    }

    public static boolean isTodayHoliday() {
        boolean flag = false;
        // 'YYYY-MM-DD' uses date4j format tokens, not SimpleDateFormat letters. It yields the
        // zero-padded date, and each AlarmService.holidays entry must match that text exactly.
        String today = DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD");
        for (int i = 0; i < AlarmService.holidays.length; ++i) {
            if (today.equals(AlarmService.holidays[i])) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * A missing user counts as valid. Only a logged-in user whose professional check fails gives
     * false.
     */
    public static boolean isProfessionalValid() {
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && !user.checkProfessionalValid()) {
            return false;
        }
        return true;
    }

    /**
     * Matches the file name's ending against a fixed list of office, PDF and archive extensions.
     */
    public static boolean isDocumentFile(String fileName) {
        if (fileName.toLowerCase().endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx") || fileName.endsWith(".pdf") || fileName.endsWith(".zip") || fileName.endsWith(".rar") || fileName.endsWith(".7z")) {
            return true;
        }
        return false;
    }

    /**
     * Denied only when a user exists and both the professional and the CRM check fail; no user
     * means access. On denial with a non-null activity, organization managers get a renew dialog
     * that opens payment, and other users get a dialog whose second button lists managers to
     * contact. The method returns at once and does not wait for the dialog.
     */
    public static boolean checkProfessionalOrCrmAccess(final Activity activity, String tip) {
        boolean access = true;
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && !user.checkProfessionalValid() && !user.checkCrmValid()) {
            access = false;
        }
        if (!access && activity != null) {
            // An empty or null tip is replaced by a default renewal message.
            if (tip == null || tip.equals("")) {
                tip = "续费即可继续使用此功能";
            }
            if (user != null && user.isOrganizationManager()) {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("现在续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityNavigator.startPayment(activity, "");
                    }
                });
                builder.setNegativeButton("暂不续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("联系管理员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrmDisableOverlay.showManagerList(activity);
                    }
                });
                builder.create().show();
            }
        }
        return access;
    }

    /**
     * Same flow as checkProfessionalOrCrmAccess, but only the professional check decides, and the
     * default message names the professional edition.
     */
    public static boolean checkProfessionalAccess(final Activity activity, String tip) {
        boolean access = true;
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && !user.checkProfessionalValid()) {
            access = false;
        }
        if (!access && activity != null) {
            if (tip == null || tip.equals("")) {
                tip = "续费专业版即可继续使用此功能";
            }
            if (user != null && user.isOrganizationManager()) {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("现在续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityNavigator.startPayment(activity, "");
                    }
                });
                builder.setNegativeButton("暂不续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("联系管理员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrmDisableOverlay.showManagerList(activity);
                    }
                });
                builder.create().show();
            }
        }
        return access;
    }

    /**
     * Same flow, gated on the CRM check alone. The renew button passes "crm" to the payment screen
     * instead of "".
     */
    public static boolean checkCrmAccess(final Activity activity, String tip) {
        boolean access = true;
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && !user.checkCrmValid()) {
            access = false;
        }
        if (!access && activity != null) {
            if (tip == null || tip.equals("")) {
                tip = "当前CRM模块到期或未开通，开通或续费以保证正常使用。";
            }
            if (user != null && user.isOrganizationManager()) {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("现在续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityNavigator.startPayment(activity, "crm");
                    }
                });
                builder.setNegativeButton("暂不续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
                builder.setMessage(tip);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("联系管理员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrmDisableOverlay.showManagerList(activity);
                    }
                });
                builder.create().show();
            }
        }
        return access;
    }

    /**
     * A missing user counts as valid; only a logged-in user whose CRM check fails gives false.
     */
    public static boolean isCrmValid() {
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && !user.checkCrmValid()) {
            return false;
        }
        return true;
    }

    /**
     * True only when the company info and its CRM module record both exist and the module's init
     * date is non-empty.
     */
    public static boolean hasCrmModuleInitialized() {
        UserProfile user = UserSession.getCurrentUser();
        if (user != null && user.getCom_info() != null && user.getCom_info().getModule_crm() != null && !user.getCom_info().getModule_crm().getInit_date().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Maps the number of users across all groups to a tier: up to 20 gives 0, 21–50 gives 1,
     * 51–100 gives 2, 101–200 gives 3, 201–500 gives 4, 501–1000 gives 5, and above 1000 gives 6.
     * For example, 64 users give tier 2.
     */
    public static int getUserCountTier() {
        int tier = 0;
        int userCount = ChatDataManager.getInstance().countAllGroupUsers();
        if (userCount <= 10 || userCount > 20) {
            if (userCount > 20 && userCount <= 50) {
                tier = 1;
            } else if (userCount > 50 && userCount <= 100) {
                tier = 2;
            }
        }
        if (userCount > 100 && userCount <= 200) {
            tier = 3;
        }
        if (userCount > 200 && userCount <= 500) {
            tier = 4;
        }
        if (userCount > 500 && userCount <= 1000) {
            tier = 5;
        } else if (userCount > 1000) {
            tier = 6;
        }
        return tier;
    }

    /**
     * today.numDaysFrom(d) is d minus today in calendar days, so past dates are negative
     * (yesterday gives -1) and future ones positive. formatTodayYesterday relies on that sign. A
     * parse failure gives 0, the same as today.
     */
    public static int daysSinceDate(String date) {
        int distance = 0;
        try {
            distance = DateTime.today(TimeZone.getDefault()).numDaysFrom(new DateTime(date));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * The result is date2 minus date1 in days, because the date4j receiver is date1 and the
     * argument is date2. It is positive when date2 is later.
     */
    public static int daysBetween(String date1, String date2) {
        int distance = 0;
        try {
            DateTime dateTime1 = new DateTime(date2);
            DateTime dateTime2 = new DateTime(date1);
            distance = dateTime2.numDaysFrom(dateTime1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Same computation as daysSinceDate: 0 means today, positive means the date lies ahead, and
     * unparseable input also gives 0.
     */
    public static int daysFromToday(String date) {
        int distance = 0;
        try {
            distance = DateTime.today(TimeZone.getDefault()).numDaysFrom(new DateTime(date));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Shifts the deadline later by deadline_remind_last minutes and compares the result with
     * today. If it lies ahead of today, the result is the calendar-day difference. Otherwise the
     * seconds are divided by 86400 and truncated toward zero, so anything less than a full day
     * back gives 0 and 30 hours back gives -1. A parse failure gives 0.
     */
    public static int daysUntilDeadline(String deadline, int deadline_remind_last) {
        int distance = 0;
        try {
            DateTime referenceDate = DateTime.today(TimeZone.getDefault());
            SimpleDateFormat format = (deadline.contains(" ") ? new SimpleDateFormat("yyyy-MM-dd HH:mm") : new SimpleDateFormat("yyyy-MM-dd"));
            Date deadlineDate = format.parse(deadline);
            long deadlineDateMs = deadlineDate.getTime() + deadline_remind_last * 60 * 1000;
            DateTime deadlineDateTime = CalendarDateUtils.toDateTime(new Date(deadlineDateMs));
            long seconds = referenceDate.numSecondsFrom(deadlineDateTime);
            if (seconds > 0L) {
                distance = referenceDate.numDaysFrom(deadlineDateTime);
            } else {
                distance = (int) (seconds / 86400L);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return distance;
    }

    public static int getCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        int currentMonth = 0;
        // Calendar.MONTH is 0-based (January is 0), hence the +1.
        currentMonth = 1 + calendar.get(Calendar.MONTH);
        return currentMonth;
    }

    public static int getCurrentDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        int currentDay = 0;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        return currentDay;
    }

    public static int getCurrentYear() {
        int currentYear = 0;
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        return currentYear;
    }

    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        return currentHour;
    }

    /**
     * Year, month and day followed by their Chinese unit characters, without zero padding.
     */
    public static String getTodayChineseDate() {
        return getCurrentYear() + "年" + getCurrentMonth() + "月" + getCurrentDayOfMonth() + "日";
    }

    /**
     * Relies on getCurrentMonth returning 1 to 12, so index 0 is January.
     */
    public static String getCurrentMonthName() {
        String monthName = MONTH_NAMES[getCurrentMonth() - 1];
        return monthName;
    }

    /**
     * Uses a millisecond timestamp as the name under DCIM/Groups. It only builds the path string;
     * the folder is not created here.
     */
    public static String buildPhotoFilePath() {
        String photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Groups/" + System.currentTimeMillis() + ".jpg";
        return photoPath;
    }

    /**
     * Broadcasts a media-scanner scan request for the file so it appears in the gallery and the
     * media tables.
     */
    public static void scanMediaFile(Context context, String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * Current wall-clock time as 'HH:mm'.
     */
    public static String getCurrentTime() {
        String time = "";
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = new Date(System.currentTimeMillis());
        time = format.format(date);
        return time;
    }

    /**
     * Current date and time as 'yyyy-MM-dd HH:mm'.
     */
    public static String getCurrentDateTime() {
        String dateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(System.currentTimeMillis());
        dateTime = format.format(date);
        return dateTime;
    }

    /**
     * Current wall-clock time as 'HH:mm:ss'.
     */
    public static String getCurrentTimeWithSeconds() {
        String normalizedDateTime = "";
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        normalizedDateTime = format.format(date);
        return normalizedDateTime;
    }

    /**
     * Replaces what follows the last '/' (char 47) with fileName, e.g. '/a/b.jpg' with 'c.jpg'
     * gives '/a/c.jpg'. A null or empty fileName returns path unchanged. A null or empty path with
     * a real fileName returns null.
     */
    public static String replaceFileName(String path, String fileName) {
        String newPath = path;
        if (fileName != null && !fileName.equals("")) {
            if (path == null || path.equals("")) {
                return null;
            }
            int index = 0;
            for (int i = path.length() - 1; i >= 0; --i) {
                if (path.charAt(i) == 47) {
                    index = i;
                    break;
                }
            }
            ++index;
            newPath = path.substring(0, index) + fileName;
        }
        return newPath;
    }

    /**
     * Does nothing when newPath is empty or the source does not exist. The boolean from renameTo
     * is not checked, and File.renameTo cannot move a file across file systems.
     */
    public static void renameFile(String oldPath, String newPath) {
        if (newPath != null && !newPath.equals("")) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                oldFile.renameTo(new File(newPath));
            }
        }
    }

    /**
     * Returns silently when the destination is empty or the source is not an existing, readable
     * regular file. Parent folders are created and an existing destination is deleted first, so
     * the copy starts from an empty file.
     */
    public static void copyFile(String sourcePath, String destPath) {
        if (destPath == null || destPath.equals("")) {
            return;
        }
        File source = new File(sourcePath);
        File dest = new File(destPath);
        if (!source.exists() || !source.isFile() || !source.canRead()) {
            return;
        }
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        if (dest.exists()) {
            dest.delete();
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int copied = 0;
            while ((copied = input.read(buffer)) > 0) {
                output.write(buffer, 0, copied);
            }
            // The streams are closed here on success and again by closeQuietly in finally; a
            // second close of a file stream has no effect.
            input.close();
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Closes a possibly-null resource, logging and swallowing any IOException. The finally blocks
     * of the copy, download, decode and save helpers here use it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts '.large' before every '.jpg' in the URL; null gives ''.
     */
    public static String getUnderscoreCropUrl(String imageUrl) {
        String cropImageUrl = "";
        if (imageUrl != null) {
            cropImageUrl = imageUrl.replace(".jpg", ".large.jpg");
        }
        return cropImageUrl;
    }

    /**
     * Inserts '.raw' before every '.jpg' in the URL; null gives ''.
     */
    public static String getRawImageUrl(String imageUrl) {
        String cropImageUrl = "";
        if (imageUrl != null) {
            cropImageUrl = imageUrl.replace(".jpg", ".raw.jpg");
        }
        return cropImageUrl;
    }

    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds positive values
     * to the nearest integer: 50 px at density 3.0 gives 16.67 + 0.5, so 17. Returns 0 for 0 px or
     * while IKanApplication.appContext is unset.
     */
    public static int pxToDp(int px) {
        int dpValue = 0;
        if (px != 0 && IKanApplication.appContext != null) {
            Resources resources = IKanApplication.appContext.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            dpValue = (int) (px / metrics.density + 0.5f);
        }
        return dpValue;
    }

    /**
     * Multiplies by the density and rounds the same way: 7 dp at density 1.5 gives 10.5 + 0.5, so
     * 11. Returns 0 for 0 dp or while the application context is unset.
     */
    public static int dpToPx(float dpValue) {
        int pxValue = 0;
        if (dpValue != 0.0f && IKanApplication.appContext != null) {
            Resources resources = IKanApplication.appContext.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            pxValue = (int) (metrics.density * dpValue + 0.5f);
        }
        return pxValue;
    }

    /**
     * Screen width in pixels minus a dp margin. If reading the display metrics throws, a width of
     * 640 px is assumed.
     */
    public static int getScreenWidthMinusDp(Context context, int marginDp) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        }
        catch (Exception e) {
            e.printStackTrace();
            metrics.widthPixels = 640;
        }
        return metrics.widthPixels - dpToPx(marginDp);
    }

    /**
     * Screen height in pixels minus a dp margin, falling back to 960 px when the display metrics
     * cannot be read.
     */
    public static int getScreenHeightMinusDp(Context context, int marginDp) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        }
        catch (Exception e) {
            e.printStackTrace();
            metrics.heightPixels = 960;
        }
        return metrics.heightPixels - dpToPx(marginDp);
    }

    /**
     * Takes 38.2% of the usable height (screen height minus the margin and the status bar), then
     * subtracts 50 dp. Example: 1920 px screen, margin 0, status bar 72 px, density 3: 0.382 ×
     * 1848 = 705.9, truncated to 705, minus 150 gives 555.
     */
    public static int getPanelHeight(Activity context, int marginDp) {
        int targetImageHeight = (int) (0.382 * (getScreenHeightMinusDp(context, marginDp) - getStatusBarHeight(context)));
        targetImageHeight -= dpToPx(50.0f);
        return targetImageHeight;
    }

    /**
     * Turns a URL into a flat file name. It removes three fixed host prefixes, then deletes every
     * ':', '/' and '?' (the character class lists '/' twice), and cuts the result to 180
     * characters. A null URL gives ''.
     */
    public static String stripKnownUrlPrefixes(String imageUrl) {
        if (imageUrl == null) {
            return "";
        }
        String fileName = imageUrl.replace("http://files.acme.example/", "").replace("http://media.acme.example/", "").replace("http://storage.acme.example/", "").replaceAll("[://?]", "");
        if (fileName.length() > 180) {
            fileName = fileName.substring(0, 180);
        }
        return fileName;
    }

    /**
     * Same sanitizing as stripKnownUrlPrefixes but without the 180-character cut;
     * buildFallbackCachePath shortens the name itself.
     */
    public static String stripKnownUrlPrefixesOrEmpty(String imageUrl) {
        if (imageUrl == null) {
            return "";
        }
        String fileName = imageUrl.replace("http://files.acme.example/", "").replace("http://media.acme.example/", "").replace("http://storage.acme.example/", "").replaceAll("[://?]", "");
        return fileName;
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header, so no pixel memory is
     * allocated. When the file cannot be decoded, both sizes are -1.
     */
    public static int[] getImageSizeFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return new int[] { width, height };
    }

    /**
     * Header-only size read for a drawable resource; {width, height} in decoded pixels after
     * density scaling.
     */
    public static int[] getImageSizeFromResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return new int[] { width, height };
    }

    /**
     * Formats today as 'MM月dd日' and appends the weekday from getChineseWeekday, whose index
     * matches Calendar.DAY_OF_WEEK.
     */
    public static String getTodayWithWeekday() {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String datetime = new SimpleDateFormat("MM月dd日").format(calendar.getTime());
        return datetime + " " + CommonUtils.getChineseWeekday(dayOfWeek);
    }

    /**
     * Truncates to the whole hour, then adds two hours: 14:35 gives 16:00. Calendar.add rolls the
     * date forward when the result passes midnight.
     */
    public static String getTwoHoursLater() {
        String twoHoursLater = "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        twoHoursLater = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
        return twoHoursLater;
    }

    /**
     * Same as getTwoHoursLater with a one-hour step: 14:35 gives 15:00.
     */
    public static String getOneHourLater() {
        String oneHourLater = "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        oneHourLater = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
        return oneHourLater;
    }

    /**
     * Today shifted by dayOffset days, with the weekday appended. The year is shown only when the
     * shifted date falls in a different year from today, e.g. an offset that crosses New Year's
     * Eve.
     */
    public static String formatDateWithWeekday(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        int baseYear = calendar.get(Calendar.YEAR);
        calendar.add(Calendar.DATE, dayOffset);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        SimpleDateFormat format = null;
        int currentYear = calendar.get(Calendar.YEAR);
        if (baseYear == currentYear) {
            format = new SimpleDateFormat("MM月dd日");
        } else {
            format = new SimpleDateFormat("yyyy年MM月dd日");
        }
        String datetime = format.format(calendar.getTime());
        return datetime + " " + CommonUtils.getChineseWeekday(dayOfWeek);
    }

    /**
     * Same date text as formatDateWithWeekday, without the weekday.
     */
    public static String formatDateOffset(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        int baseYear = calendar.get(Calendar.YEAR);
        calendar.add(Calendar.DATE, dayOffset);
        SimpleDateFormat format = null;
        int currentYear = calendar.get(Calendar.YEAR);
        if (baseYear == currentYear) {
            format = new SimpleDateFormat("MM月dd日");
        } else {
            format = new SimpleDateFormat("yyyy年MM月dd日");
        }
        String datetime = format.format(calendar.getTime());
        return datetime;
    }

    /**
     * value must be a Calendar.DAY_OF_WEEK (1 to 7); 1 selects Sunday's character. Values outside
     * that range throw ArrayIndexOutOfBoundsException.
     */
    public static String getChineseWeekday(int value) {
        String weekday = "星期" + CommonUtils.CHINESE_WEEKDAYS[value - 1];
        return weekday;
    }

    /**
     * Same lookup as getChineseWeekday, with the shorter '周' prefix.
     */
    public static String getZhouWeekday(int value) {
        String weekday = "周" + CommonUtils.CHINESE_WEEKDAYS[value - 1];
        return weekday;
    }

    /**
     * Weekday name of the day dayOffset days from today; a negative offset looks back.
     */
    public static String getWeekdayOffset(int dayOffset) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, dayOffset);
        return CommonUtils.getChineseWeekday(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public static String getShortWeekdayOffset(int dayOffset) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, dayOffset);
        return CommonUtils.getZhouWeekday(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Image cache path for a URL: the sanitized name from stripKnownUrlPrefixes, placed and
     * suffixed by buildCacheDataPath.
     */
    public static String toRelativeLinkPath(String imageUrl) {
        String path = stripKnownUrlPrefixes(imageUrl);
        if (path.length() > 180) {
            String suffix = extractFileExtension(path);
            if (suffix.equals("") || suffix.length() >= 10) {
                path = path.substring(0, 180);
            } else {
                path = path.substring(0, 170) + suffix;
            }
        }
        String xmlCacheFilePath = buildCacheDataPath(path);
        return xmlCacheFilePath;
    }

    /**
     * Names longer than 180 characters are shortened, keeping the extension when it is short. If
     * extractFileExtension returns a non-empty extension under 10 characters, the name becomes the
     * first 170 characters plus that extension; otherwise it is cut to 180. Example: a
     * 200-character name ending in '.pdf' becomes its first 170 characters + '.pdf'. The path goes
     * under FILE_DIR without '.dat'.
     */
    public static String buildFallbackCachePath(String imageUrl) {
        String path = stripKnownUrlPrefixesOrEmpty(imageUrl);
        if (path.length() > 180) {
            String suffix = extractFileExtension(path);
            if (suffix.equals("") || suffix.length() >= 10) {
                path = path.substring(0, 180);
            } else {
                path = path.substring(0, 170) + suffix;
            }
        }
        String xmlCacheFilePath = AppConstants.FILE_DIR + path;
        return xmlCacheFilePath;
    }

    /**
     * The regex only checks that a '.' follows at least one character. The extension itself is cut
     * from the last '.', dot included: 'a.b.pdf' gives '.pdf'. A name whose only dot is its first
     * character, such as '.bashrc', gives ''.
     */
    public static String extractFileExtension(String path) {
        String extension = "";
        Pattern pattern = Pattern.compile(".+?\\.(.+)");
        Matcher matcher = pattern.matcher(path);
        boolean result = matcher.find();
        if (result) {
            extension = path.substring(path.lastIndexOf(46), path.length());
            System.out.print(extension);
        }
        return extension;
    }

    /**
     * Checks the same FILE_DIR path that buildFallbackCachePath builds for the key.
     */
    public static boolean isCachedFileExists(String key) {
        String xmlCacheFilePath = buildFallbackCachePath(key);
        File xmlCacheFile = new File(xmlCacheFilePath);
        return xmlCacheFile.exists();
    }

    /**
     * Type 2 is RingtoneManager.TYPE_NOTIFICATION, and the default notification URI always counts
     * as present. Any other URI is resolved through the media DATA column and checked on disk. A
     * URI that cannot be resolved yields '', which does not exist, so the result is false.
     */
    public static boolean isUriFileExists(String uri) {
        boolean isFileExists = true;
        if (!uri.equals(RingtoneManager.getDefaultUri(2).toString())) {
            Uri userRingtoneUri = Uri.parse(uri);
            String ringtonePath = getDataPathFromUri(userRingtoneUri, IKanApplication.appContext);
            File ringtoneFile = new File(ringtonePath);
            if (!ringtoneFile.exists()) {
                isFileExists = false;
            }
        }
        return isFileExists;
    }

    /**
     * Names that ImageCache.isTimestamped accepts go to IMAGE_VERSION_DIR, all others to
     * IMAGE_DIR. Both get the '.dat' suffix.
     */
    public static String buildCacheDataPath(String path) {
        String xmlCacheFilePath = AppConstants.IMAGE_DIR + path + ".dat";
        if (ImageCache.isTimestamped(path)) {
            xmlCacheFilePath = AppConstants.IMAGE_VERSION_DIR + path + ".dat";
        }
        return xmlCacheFilePath;
    }

    /**
     * Streams the response body into file with a 5 s connect timeout and no read timeout, sending
     * a fixed Referer header. Returns true only after the copy loop finishes and both streams
     * close. On any failure it returns false, and the file may already have been created.
     */
    public static boolean downloadToFile(String url, File file) {
        boolean success = false;
        InputStream network = null;
        FileOutputStream fos = null;
        try {
            URL local = new URL(url);
            URLConnection connection = local.openConnection();
            connection.setConnectTimeout(5000);
            connection.addRequestProperty("Referer", "http://www.baidu.com");
            connection.connect();
            network = connection.getInputStream();
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int size = 0;
            while ((size = network.read(buf)) > 0) {
                fos.write(buf, 0, size);
            }
            network.close();
            fos.close();
            success = true;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeQuietly(network);
            closeQuietly(fos);
        }
        return success;
    }

    /**
     * Case-insensitive check of the scheme prefix only; null is false.
     */
    public static boolean isHttpUrl(String url) {
        if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive '.amr' ending; null is false. getJobDisplayText and getJobDetailDisplayText
     * use it to label voice resources.
     */
    public static boolean isAmrFile(String fileUrl) {
        if (fileUrl != null && fileUrl.toLowerCase().endsWith(".amr")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the file is missing, cannot be decoded, or the decode runs out of memory.
     * OutOfMemoryError is caught, logged and followed by a GC request.
     */
    public static Bitmap decodeBitmapFile(File file) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(is);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            Log.d("appdev", "OutOfMemoryError");
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            closeQuietly(is);
        }
        return bitmap;
    }

    /**
     * Returns null for a missing file or when the GIF library cannot read it.
     */
    public static GifDrawable loadGifDrawable(File file) {
        GifDrawable gifFromFile = null;
        if (file.exists()) {
            try {
                gifFromFile = new GifDrawable(file);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gifFromFile;
    }

    /**
     * Only a BitmapDrawable is unwrapped, and its own bitmap is returned rather than a drawn copy.
     * Any other drawable type gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        return bitmap;
    }

    /**
     * Resolves a picked image URI to a file path; null or an unknown scheme gives '', and so does
     * any exception.
     */
    public static String getFilePathFromUri(Activity context, Uri uri) {
        String filePath = "";
        if (uri == null) {
            return filePath;
        }
        try {
            if (uri.getScheme().equals("content")) {
                // Media documents-provider URIs end in an encoded 'image:ID'. After decoding, the
                // part after ':' (e.g. '123' from 'image%3A123') is looked up by _id in the
                // external images table.
                if (uri.toString().startsWith("content://com.android.providers.media.documents/document/")) {
                    String path = uri.toString().replace("content://com.android.providers.media.documents/document/", "");
                    path = URLDecoder.decode(path);
                    path = path.split(":")[1];
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor actualimagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_id=?", new String[] { path }, null);
                    int actual_image_column_index = actualimagecursor.getColumnIndex(proj[0]);
                    if (actualimagecursor.moveToFirst()) {
                        filePath = actualimagecursor.getString(actual_image_column_index);
                    } else {
                        filePath = "";
                    }
                    actualimagecursor.close();
                } else {
                    String[] proj = { MediaStore.Images.Media.DATA };
                    // managedQuery hands the cursor's lifecycle to the activity, which is why it
                    // is not closed here, unlike the cursor above.
                    Cursor cursor = context.managedQuery(uri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    filePath = cursor.getString(column_index);
                }
            } else if (uri.getScheme().equals("file")) {
                filePath = uri.getPath();
            } else {
                filePath = "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Shorthand for showToast with duration 10.
     */
    public static void showShortToast(String msg) {
        showToast(msg, 10);
    }

    /**
     * Ignored until the application context exists, and for null or empty messages, so callers can
     * pass '' to mean no toast.
     */
    public static void showToast(String msg, int duration) {
        if (IKanApplication.appContext == null) {
            return;
        }
        if (msg == null || msg.equals("")) {
            return;
        }
        Toast.makeText(IKanApplication.appContext, msg, duration).show();
    }

    /**
     * Formats the given Date as 'yyyy-MM-dd HH:mm'.
     */
    public static String formatDateMinute(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * Sends the launcher's install-shortcut broadcast. The wrapped intent opens InitActivity as a
     * MAIN/LAUNCHER entry, with the app's name and icon. The 'duplicate' extra set to false asks
     * launchers that read it not to add a second icon.
     */
    public static void createDesktopShortcut(Activity context) {
        Intent appIntent = new Intent();
        appIntent.setClass(context, InitActivity.class);
        appIntent.setAction("android.intent.action.MAIN");
        appIntent.addCategory("android.intent.category.LAUNCHER");
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", context.getString(R.string.app_name));
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", appIntent);
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * A response succeeds unless it is null or none of the markers holds: result "TRUE", result
     * "OK" or save "OK". On failure some error codes trigger side effects. Codes 60000 and 300003
     * show dialogs only when showErrorDialog is set and a context exists. 60004 logs the user out.
     * The two company errors reset the organization. ERROR_NO_AUTHORITY closes the activity, and
     * ERROR_BE_DELETED only shows a toast. Every failure path returns false.
     */
    public static boolean checkResponseSuccess(BaseContent response, final Activity context, boolean showErrorDialog) {
        boolean success = true;
        // && binds tighter than ||, so this reads: response is null, or result is neither "TRUE"
        // nor "OK" and save is not "OK".
        if (response == null || !response.getResult().equals("TRUE") && !response.getResult().equals("OK") && !response.getSave().equals("OK")) {
            success = false;
            if (response != null && showErrorDialog && context != null) {
                // Error 60000 gets a non-cancelable dialog whose only button closes the activity
                // after a delay, so the screen cannot stay open behind it.
                if (response.getErrorcode().equals("60000")) {
                    AlertDialog.Builder builder = DialogUtils2.createTitledDialog(context, "");
                    builder.setMessage("该联系方式已经注册,不能绑定");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IKanApplication.finishActivityDelayed(context);
                        }
                    });
                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                } else if (response.getErrorcode().equals("300003")) {
                    AlertDialog.Builder builder = DialogUtils2.createTitledDialog(context, "");
                    builder.setMessage("含有该关键词的结果过多,请重新输入关键词");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setCancelable(true);
                    builder.create();
                    builder.show();
                }
            }
            // 60004 clears and persists the empty user before starting the init screen, so that
            // screen starts logged out. With no current user nothing happens here and the call
            // falls through to return false.
            if (response != null && response.getErrorcode().equals("60004")) {
                UserProfile user = UserSession.getCurrentUser();
                if (user != null) {
                    showToast("请重新登录", 10);
                    UserSession.setCurrentUser(null, false);
                    UserSession.refreshSavedUser(IKanApplication.appContext);
                    if (context != null) {
                        ActivityNavigator.startInitForLogout(context);
                        IKanApplication.finishActivityDelayed(context);
                    } else {
                        ActivityNavigator.startInitForLogout(IKanApplication.appContext);
                    }
                    return false;
                }
            } else if (response != null && (response.getErrorcode().equals("NOT_COMPANY_USER") || response.getErrorcode().equals("COMPANY_INFO_ERROR"))) {
                // The company id is read before setLoginCom_info(null) clears it, because
                // clearUserFiles needs it to drop that company's cached files. This branch reads
                // the current user's company info without a null check.
                UserProfile user = UserSession.getCurrentUser();
                String loginFailedCompanyId = user.getCom_info().getId();
                user.setLoginCom_info(null);
                UserSession.refreshSavedUser(IKanApplication.appContext);
                ChatDataManager.getInstance().clearUserFiles(loginFailedCompanyId);
                ActivityNavigator.startSwitchOrganization(IKanApplication.appContext, null, true, false);
                return false;
            } else if (response != null && response.getErrorcode().equals("ERROR_NO_AUTHORITY")) {
                // Shows the toast, finishes the current activity when there is one, and returns
                // false straight away.
                showToast("无权限操作", 10);
                if (context != null) {
                    context.finish();
                }
                return false;
            } else if (response != null && response.getErrorcode().equals("ERROR_BE_DELETED")) {
                showToast("已删除", 10);
            }
            return false;
        }
        return success;
    }

    /**
     * Names up to three users, joined by ',' and followed by '负责'. With more than three, the first
     * three names are followed by the total: 5 users give 'A,B,C等5人负责', and 2 users give 'A,B负责'.
     * A null or empty list gives ''.
     */
    public static String formatResponsibleUsers(String userIds, ArrayList<GroupUser> users) {
        StringBuilder sb = new StringBuilder();
        if (users != null && !users.isEmpty()) {
            for (int i = 0; i < users.size(); ++i) {
                sb.append(users.get(i).getNickname());
                if (i == 2 && users.size() > 3) {
                    sb.append("等" + users.size() + "人负责");
                    break;
                }
                if (i < users.size() - 1) {
                    sb.append(",");
                } else {
                    sb.append("负责");
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Hides the soft keyboard through the window of the given view; a null view does nothing.
     */
    public static void hideKeyboard(Activity context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view at once but asks for the keyboard 200 ms later. It posts message 0 to
     * IKanApplication.inputMethodHandler, carrying an ActivityView that holds both the activity
     * and the view.
     */
    public static void showKeyboardDelayed(Activity context, View view) {
        if (view != null) {
            view.requestFocus();
            IKanApplication.ActivityView activityView = new IKanApplication.ActivityView();
            activityView.setActivity(context);
            activityView.setView(view);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = activityView;
            IKanApplication.inputMethodHandler.sendMessageDelayed(msg, 200L);
        }
    }

    /**
     * Creates or truncates filePath and writes the bitmap as JPEG at quality 100. Returns true
     * once compress has run, whatever compress itself returned. A null bitmap gives false and
     * writes nothing.
     */
    public static boolean saveBitmapAsJpeg(String filePath, Bitmap bitmap) {
        boolean success = false;
        if (bitmap != null) {
            FileOutputStream fileOutputStream = null;
            try {
                File original = new File(filePath);
                original.createNewFile();
                fileOutputStream = new FileOutputStream(original);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                closeQuietly(fileOutputStream);
            }
        }
        return success;
    }

    /**
     * Device id from TelephonyManager, falling back to the Wi-Fi MAC address when the phone
     * reports none.
     */
    public static String getDeviceId2() {
        TelephonyManager tm = (TelephonyManager)IKanApplication.appContext.getSystemService("phone");
        String deviceId = tm.getDeviceId();
        if (deviceId == null || deviceId.equals("")) {
            deviceId = getWifiMacAddress();
        }
        return deviceId;
    }

    /**
     * Manufacturer brand and model joined by a space, as reported by Build.
     */
    public static String getDeviceModel() {
        String deviceModel = Build.BRAND + " " + Build.MODEL;
        return deviceModel;
    }

    /**
     * MAC address of the current Wi-Fi connection as reported by WifiManager.
     */
    public static String getWifiMacAddress() {
        WifiManager wifi = (WifiManager)IKanApplication.appContext.getSystemService("wifi");
        WifiInfo info = wifi.getConnectionInfo();
        String macAddress = info.getMacAddress();
        return macAddress;
    }

    /**
     * Type 1 is ConnectivityManager.TYPE_WIFI. There is no active network when the info is null or
     * unavailable, and that gives false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)IKanApplication.appContext.getSystemService("connectivity");
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return activeNetInfo.getType() == 1;
        }
        return false;
    }

    /**
     * Flag 16384 is PackageManager.GET_CONFIGURATIONS; only versionName is read. Failures give ''.
     */
    public static String getAppVersionName() {
        String version = "";
        try {
            PackageManager manager = IKanApplication.appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(IKanApplication.appContext.getPackageName(), 16384);
            version = info.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Decodes with the platform default charset and appends '\n' after every line, the last one
     * included. The input stream is closed in finally whether reading succeeds or not.
     */
    public static String readStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder strBuilder = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strBuilder.toString();
    }

    /**
     * Calls reset before copying, so the stream must support mark/reset (a ByteArrayInputStream,
     * or a BufferedInputStream that was marked). Otherwise the IOException from reset makes it
     * return false. Returns true only after both streams are closed.
     */
    public static boolean writeStreamToFile(InputStream inputStream, File saveFile) {
        boolean success = false;
        try {
            OutputStream outputStream = new FileOutputStream(saveFile);
            inputStream.reset();
            byte[] buffer = new byte[8192];
            int count = 0;
            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.close();
            inputStream.close();
            success = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Reads XML_DIR/<cacheKey>.dat, passes the text through HttpClientUtil.stripIdField, and
     * parses it with fastjson into clazz. Returns null when the file is absent or reading or
     * parsing throws.
     */
    public static Object readCachedObject(String cacheKey, Class<?> clazz) {
        Object resultObject = null;
        String xmlCacheFilePath = buildCacheFilePath(cacheKey);
        File xmlCacheFile = new File(xmlCacheFilePath);
        if (xmlCacheFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(xmlCacheFile);
                String jsonStr = readStreamToString(inputStream);
                if (jsonStr != null) {
                    jsonStr = HttpClientUtil.stripIdField(jsonStr);
                    resultObject = JSON.parseObject(jsonStr, clazz);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultObject;
    }

    /**
     * Builds the path as XML_DIR + key + '.dat' with no sanitizing; readCachedObject uses this
     * form.
     */
    public static String buildCacheFilePath(String path) {
        String xmlCacheFilePath = AppConstants.XML_DIR + path + ".dat";
        return xmlCacheFilePath;
    }

    /**
     * Sanitizes and shortens the key with stripKnownUrlPrefixes first. writeCacheFile uses this
     * form while readCachedObject uses buildCacheFilePath directly, so a reader must pass the
     * already-sanitized name to find what was written.
     */
    public static String buildCacheFilePathSanitized(String path) {
        String xmlCacheFilePath = buildCacheFilePath(stripKnownUrlPrefixes(path));
        return xmlCacheFilePath;
    }

    /**
     * Overwrites the cache file with content encoded in the platform default charset; failures are
     * only logged.
     */
    public static void writeCacheFile(String path, String content) {
        try {
            String xmlCacheFilePath = buildCacheFilePathSanitized(path);
            FileOutputStream fileOutputStream = new FileOutputStream(xmlCacheFilePath);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the smaller of the rounded height and width ratios, so the decoded image stays at least
     * about the requested size on both sides. Example: 4000×3000 for 640×640 gives round(6.25) = 6
     * and round(4.69) = 5, so 5. BitmapFactory rounds a sample size down to a power of two, so 4
     * is used.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Starts like calculateSampleSize, then raises the sample size until the decoded pixel count
     * is at most twice the requested area. Example: 4000×1000 for 1000×1000 starts at min(1, 4) =
     * 1; 4,000,000 pixels exceed the 2,000,000 cap, so it becomes 2, and 4,000,000 / 4 = 1,000,000
     * fits.
     */
    public static int calculateSampleSizeByArea(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            float totalPixels = width * height;
            float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                ++inSampleSize;
            }
        }
        return inSampleSize;
    }

    /**
     * Two-pass decode: the bounds first, then the pixels at the computed sample size, aiming at
     * about 640 px. When the image was downsampled, the smaller bitmap is written back over path
     * as a quality-100 JPEG, so the full-size original is replaced. On OutOfMemoryError it decodes
     * at 1/8 scale and overwrites path in the same way.
     */
    public static Bitmap decodeScaledBitmap640(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateSampleSize(options, 640, 640);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (options.inSampleSize > 1) {
                saveBitmapAsJpeg(path, bitmap);
            }
        }
        catch (OutOfMemoryError e) {
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(path, options1);
            saveBitmapAsJpeg(path, bitmap);
        }
        return bitmap;
    }

    /**
     * Same two-pass decode aiming at about 1024 px, but the source file is never rewritten. On
     * OutOfMemoryError it retries at 1/8 scale.
     */
    public static Bitmap decodeScaledBitmap1024(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        catch (OutOfMemoryError e) {
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(path, options1);
        }
        return bitmap;
    }

    /**
     * Scales down so the longer side fits max, keeping the aspect ratio. Example: 3000 wide by
     * 2000 high with max 1000 uses ratio min(0.5, 0.333) and gives about 1000×666. When a new
     * bitmap is made the input is recycled, so callers must use only the returned bitmap. Images
     * already within max are returned unchanged.
     */
    public static Bitmap scaleBitmapToMax(Bitmap b, int max) {
        Bitmap result = null;
        int h = b.getHeight();
        int w = b.getWidth();
        if (h > max || w > max) {
            float ratio = Math.min(max / (float) h, max / (float) w);
            result = BitmapResizer.resizeBitmap(b, (int) (ratio * w), (int) (ratio * h));
        }
        if (result != null) {
            b.recycle();
            b = result;
        }

        return b;
    }

    /**
     * Decodes srcPath at about 1024 px and writes it to desPath. maxSizeInKb is passed to compress
     * as the JPEG quality (0 to 100). The decoded bitmap is returned still in memory.
     */
    public static Bitmap compressImageToFile(String srcPath, String desPath, int maxSizeInKb) {
        File compressedFile = new File(desPath);
        try {
            compressedFile.createNewFile();
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(compressedFile);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        bitmap = decodeScaledBitmap1024(srcPath);
        bitmap.compress(Bitmap.CompressFormat.JPEG, maxSizeInKb, out);
        try {
            out.flush();
        }
        catch (IOException e3) {
            e3.printStackTrace();
        }
        try {
            out.close();
        }
        catch (IOException e4) {
            e4.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads MediaStore's DATA column for the URI. Any failure (no provider, no row, no column)
     * gives ''. The cursor is closed on the happy path and again in finally, and closing it twice
     * has no effect.
     */
    public static String getDataPathFromUri(Uri contentUri, Context context) {
        String imagePath = "";
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            imagePath = "";
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imagePath;
    }

    /**
     * Tries an int first, then a float truncated toward zero: '3.9' gives 3 and '-2.5' gives -2.
     * defaultValue is returned only for null input, because the float fallback itself defaults to
     * 0, so 'abc' gives 0.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            }
            catch (Exception e) {
                defaultValue = (int) parseFloatOrDefault(value, 0.0f);
            }
        }
        return defaultValue;
    }

    /**
     * Float.parseFloat trims whitespace and also accepts forms such as '1e3' or 'NaN'. Null or
     * unparseable text returns defaultValue.
     */
    public static float parseFloatOrDefault(String value, float defaultValue) {
        if (value != null) {
            try {
                defaultValue = Float.parseFloat(value);
            }
            catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Null and unparseable text both throw inside parseLong and return defaultValue.
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        try {
            defaultValue = Long.parseLong(value);
        }
        catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * '-1' means the message is sending and '-2' that it failed. Otherwise the value is a send
     * time in epoch milliseconds. A send within the last minute or earlier today gets a relative
     * label such as '3小时前'. Earlier this year gives 'MM-DD hh:mm', and older sends include the
     * year. '0' or non-numeric text gives ''.
     */
    public static String formatSendStatus(String sendStatus) {
        String statusText = "";
        if (sendStatus.equals("-1") || sendStatus.equals("-1")) {
            return "发送中...";
        }
        if (sendStatus.equals("-2")) {
            return "发送失败,点击重试";
        }

        long sendMillis = parseLongOrDefault(sendStatus, 0L);
        if (sendMillis != 0L) {
            DateTime currentDateTime = DateTime.now(TimeZone.getDefault());
            DateTime sendDateTime = DateTime.forInstant(sendMillis, TimeZone.getDefault());
            long currentMillis = System.currentTimeMillis();
            long diffDate = currentMillis - sendMillis;
            long diffMinute = diffDate / 1000L / 60L;
            if ((int) diffMinute == 0 || currentDateTime.isSameDayAs(sendDateTime)) {
                statusText = formatRelativeTime(diffDate, true);
            } else if (currentDateTime.getYear().intValue() == sendDateTime.getYear().intValue()) {
                // In date4j patterns 'hh' is the 24-hour hour, and 'MM' and 'DD' are month and
                // day, unlike SimpleDateFormat's letters.
                statusText = sendDateTime.format("MM-DD hh:mm");
            } else {
                statusText = sendDateTime.format("YYYY-MM-DD hh:mm");
            }
        }

        return statusText;
    }

    /**
     * A non-positive value or one under a minute gives '刚刚'. Otherwise the largest unit wins and
     * is truncated: minutes under 60, hours under 24, days under 30, then months counted as 30-day
     * blocks. Each is followed by the before or after suffix. Examples: 2.5 h gives 2 hours, 45
     * days gives 1 month.
     */
    public static String formatRelativeTime(long diffDate, boolean isBefore) {
        String timeText = "";
        String timeSuffix = "";
        if (isBefore) {
            timeSuffix = "前";
        } else {
            timeSuffix = "后";
        }
        if (diffDate <= 0L) {
            timeText = "刚刚";
        } else {
            int diffMinute = (int) (diffDate / 1000L / 60L);
            if (diffMinute == 0) {
                timeText = "刚刚";
            } else if (diffMinute < 60) {
                timeText = diffMinute + "分钟" + timeSuffix;
            } else if (diffMinute >= 60) {
                int diffHour = diffMinute / 60;
                if (diffHour < 24) {
                    timeText = diffHour + "小时" + timeSuffix;
                } else if (diffHour >= 24) {
                    int diffDay = diffHour / 24;
                    if (diffDay < 30) {
                        timeText = diffDay + "天" + timeSuffix;
                    } else if (diffDay >= 30) {
                        int diffMonth = diffDay / 30;
                        timeText = diffMonth + "个月" + timeSuffix;
                    }
                }
            }
        }
        return timeText;
    }

    /**
     * Null or unparseable text is logged and returns defaultValue.
     */
    public static double parseDoubleOrDefault(String lat, double defaultValue) {
        try {
            defaultValue = Double.parseDouble(lat);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Enables DOM storage, an 8 MiB application cache in the app cache folder, file access,
     * JavaScript, a wide viewport and zoom controls, and turns on cookie acceptance. Plugin state
     * is set last inside a try, so a platform that lacks that API (NoClassDefFoundError) cannot
     * stop the rest of the setup.
     */
    public static void configureSystemWebView(android.webkit.WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8388608L);
        String appCachePath = IKanApplication.appContext.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setBlockNetworkImage(false);
        CookieManager.getInstance().setAcceptCookie(true);
        try {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same settings, applied to the Tencent X5 WebView through its own WebSettings type.
     */
    public static void configureWebView(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8388608L);
        String appCachePath = IKanApplication.appContext.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setBlockNetworkImage(false);
        CookieManager.getInstance().setAcceptCookie(true);
        try {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties sPath recursively but keeps sPath itself. Returns false only when sPath is not an
     * existing folder, and true otherwise whatever the single deletions returned.
     */
    public static boolean deleteDirectoryContents(String sPath) {
        boolean flag = false;
        File dirFile = new File(sPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        String[] files = dirFile.list();
        if (files == null || files.length == 0) {
            return true;
        }

        for (int i = 0; i < files.length; ++i) {
            File file = null;
            if (sPath.endsWith(File.separator)) {
                file = new File(sPath + files[i]);
            } else {
                file = new File(sPath + File.separator + files[i]);
            }
            // Files are deleted directly. A subfolder is emptied first by recursion, because
            // File.delete only removes empty folders, and then removed by the delete that follows.
            if (file.isFile()) {
                file.delete();
            }
            if (file.isDirectory()) {
                deleteDirectoryContents(sPath + "/" + files[i]);
            }
            file.delete();
        }
        return flag;
    }

    /**
     * True for any path that is not a folder, including one that does not exist. The result of
     * delete is not checked.
     */
    public static boolean deleteFileIfNotDirectory(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        if (!file.isDirectory()) {
            flag = true;
            if (file.exists()) {
                file.delete();
            }
        }
        return flag;
    }

    /**
     * EXIF orientation 6, 3 and 8 are the plain 90°, 180° and 270° rotations. Mirrored codes, a
     * missing tag and unreadable files all give 0.
     */
    public static int getExifRotation(String imageFilePath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imageFilePath);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt("Orientation", 1);
            switch (orientation) {
                default:
                    break;
                case 6:
                    degree = 90;
                    break;
                case 3:
                    degree = 180;
                    break;
                case 8:
                    degree = 270;
            }
        }
        return degree;
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering. The input bitmap is neither
     * recycled nor changed.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * Informational dialog with a single button that only closes it.
     */
    public static void showFeatureComingSoon(Activity context) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(context, "Acme提示");
        builder.setMessage("该功能还在添加中,敬请期待...");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The positive button runs listener; showAlert passes a listener that does nothing.
     */
    public static void showAlertWithListener(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(context, "Acme提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定", listener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        builder.show();
    }

    public static void showAlert(Context context, String message) {
        showAlertWithListener(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Spins the view counter-clockwise about its center forever, one turn per second at constant
     * speed.
     */
    public static void startCounterRotation(View view) {
        RotateAnimation ra = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        ra.setDuration(1000);
        ra.setRepeatCount(-1);
        ra.setInterpolator(new LinearInterpolator());
        ra.setRepeatMode(Animation.RESTART);
        view.startAnimation(ra);
    }

    /**
     * Spins the view clockwise about its center forever, one turn every two seconds.
     */
    public static void startClockwiseRotation(View view) {
        RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        ra.setDuration(2000);
        ra.setRepeatCount(-1);
        ra.setInterpolator(new LinearInterpolator());
        ra.setRepeatMode(Animation.RESTART);
        view.startAnimation(ra);
    }

    /**
     * Sums each character's advance at fontSizeDp converted to pixels, rounding each one up. The
     * total can therefore be up to one pixel per character wider than the unrounded width. Null or
     * empty text gives 0.
     */
    public static int measureTextWidth(String text, int fontSizeDp) {
        int iRet = 0;
        if (text != null && text.length() > 0) {
            Paint paint = new Paint();
            paint.setTextSize(dpToPx(fontSizeDp));
            int len = text.length();
            float[] widths = new float[len];
            paint.getTextWidths(text, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    // ASCII letters and digits count as half a character, everything else as one.
    public static int getStringDisplayWidth(String text) {
        int displayWidth = 0;
        float textLengthCounter = 0f;
        if (text != null) {
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9') {
                    textLengthCounter += 0.5f;
                } else {
                    ++textLengthCounter;
                }
            }
            // Half units round up at the end: 'ab中' counts 0.5 + 0.5 + 1 = 2, and 'abc' counts
            // 1.5, which rounds up to 2.
            displayWidth = (int) Math.ceil(textLengthCounter);
        }
        return displayWidth;
    }

    /**
     * versionCode of the installed package; 0 when the lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * A fixed value, independent of the installed package.
     */
    public static int getMinSupportedVersionCode(Context context) {
        return 60030;
    }

    /**
     * A fixed version string, not read from the package.
     */
    public static String getAppVersion() {
        return "6.0.3";
    }

    /**
     * Looks in AUDIO_DIR for the URL's last path segment and returns null when it has not been
     * downloaded.
     */
    public static File findCachedFile(String sourceUrl) {
        String filename = getFileNameFromUrl(sourceUrl);
        String localFilePath = buildDownloadPath(filename);
        File resultFile = new File(localFilePath);
        if (!resultFile.exists()) {
            resultFile = null;
        }
        return resultFile;
    }

    /**
     * Downloads on a miss, so the call can block on the network and has to run off the main
     * thread.
     */
    public static File getOrDownloadFile(String sourceUrl) {
        String filename = getFileNameFromUrl(sourceUrl);
        String localFilePath = buildDownloadPath(filename);
        File resultFile = new File(localFilePath);
        if (!resultFile.exists()) {
            resultFile = downloadFileToCache(sourceUrl);
        }
        return resultFile;
    }

    /**
     * Stores the body under AUDIO_DIR with the URL's last segment as its name. The connect timeout
     * is 5 s. Returns null on a malformed URL or an I/O error.
     */
    public static File downloadFileToCache(String sourceUrl) {
        String filename = getFileNameFromUrl(sourceUrl);
        String localFilePath = buildDownloadPath(filename);
        File resultFile = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            byte[] buf = new byte[2048];
            URL url = new URL(sourceUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            inputStream = connection.getInputStream();
            resultFile = new File(localFilePath);
            resultFile.createNewFile();
            fileOutputStream = new FileOutputStream(resultFile);
            int size = 0;
            while ((size = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, size);
            }
            inputStream.close();
            fileOutputStream.close();
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
            resultFile = null;
        }
        catch (IOException e2) {
            e2.printStackTrace();
            resultFile = null;
        }
        finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }
        return resultFile;
    }

    /**
     * Last '/' segment, query string included: a URL ending in 'v.amr?x=1' gives 'v.amr?x=1'. A
     * trailing '/' gives the segment before it, because split drops trailing empty parts.
     */
    public static String getFileNameFromUrl(String sourceUrl) {
        String[] urlSegs = sourceUrl.split("/");
        return urlSegs[urlSegs.length - 1];
    }

    public static String buildDownloadPath(String filename) {
        String localFilePath = AppConstants.AUDIO_DIR + filename;
        return localFilePath;
    }

    /**
     * Each entry is minutes before the due time. 0 gives the due-time reminder. Other values get a
     * unit (minutes under 60, hours under a day, days under a week, exactly 10080 as one week),
     * and '提前' is added once before the first non-zero entry. Entries are joined by ','. Example:
     * ['0','30','1440'] gives '到期提醒,提前30分钟,1天'. A null or empty list gives '不提醒'.
     */
    public static String formatReminderText(ArrayList<String> reminders) {
        if (reminders != null && !reminders.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < reminders.size(); ++i) {
                String minuteStr = reminders.get(i);
                int minutes = parseIntOrDefault(minuteStr, 0);
                if (minutes == 0) {
                    sb.append("到期提醒");
                } else {
                    if (!sb.toString().contains("提前")) {
                        sb.append("提前");
                    }
                    if (minutes < 60) {
                        sb.append(minutes + "分钟");
                    } else if (minutes < 1440) {
                        int hours = minutes / 60;
                        sb.append(hours + "小时");
                    } else if (minutes < 10080) {
                        int days = minutes / 60 / 24;
                        sb.append(days + "天");
                    } else if (minutes == 10080) {
                        sb.append("1周");
                    }
                }
                if (i < reminders.size() - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }
        return "不提醒";
    }

    /**
     * The same minute buckets as formatReminderText, used for a single value. 0 keeps the default
     * text.
     */
    public static String formatDueReminder(String minuteStr) {
        int minutes = parseIntOrDefault(minuteStr, 0);
        String timeText = "已到期";
        if (minutes == 0) {
            timeText = "已到期";
        } else if (minutes < 60) {
            timeText = minutes + "分钟后到期";
        } else if (minutes < 1440) {
            int hours = minutes / 60;
            timeText = hours + "小时后到期";
        } else if (minutes < 10080) {
            int days = minutes / 60 / 24;
            timeText = days + "天后到期";
        } else if (minutes == 10080) {
            timeText = "1周后到期";
        }
        return timeText;
    }

    /**
     * Same buckets as formatDueReminder, worded for a start time instead of a due time.
     */
    public static String formatStartReminder(String minuteStr) {
        int minutes = parseIntOrDefault(minuteStr, 0);
        String timeText = "已开始";
        if (minutes == 0) {
            timeText = "已开始";
        } else if (minutes < 60) {
            timeText = minutes + "分钟后开始";
        } else if (minutes < 1440) {
            int hours = minutes / 60;
            timeText = hours + "小时后开始";
        } else if (minutes < 10080) {
            int days = minutes / 60 / 24;
            timeText = days + "天后开始";
        } else if (minutes == 10080) {
            timeText = "1周后开始";
        }
        return timeText;
    }

    /**
     * Connected only when an active network exists and reports isConnected; any exception gives
     * false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Clears the dialog's private mShowing flag so a button click does not close it.
    public static void markDialogHidden(DialogInterface dialog) {
        if (dialog != null) {
            try {
                // For an AlertDialog, getSuperclass is Dialog, which declares mShowing. If the
                // field is not found on that class, the exception is only logged.
                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Restores the mShowing flag and dismisses the dialog.
    public static void dismissDialogForcibly(DialogInterface dialog) {
        if (dialog != null) {
            try {
                // mShowing is set back to true before dismiss, because Dialog.dismiss does nothing
                // while the flag reads false.
                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, true);
                dialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the static GroupsBaseActivity.connected flag; context is not consulted.
     */
    public static boolean isInGroupsMode(Context context) {
        return GroupsBaseActivity.connected;
    }

    /**
     * Hour buckets from the deprecated Date.getHours in the default time zone: 0–7 '凌晨', 8–11
     * '上午', 12 '中午', 13–17 '下午', 18–23 '晚上'. Unparseable input gives ''.
     */
    public static String getDayPeriod(String date) {
        String datePeriod = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date parsedDate = sdf.parse(date);
            int hours = parsedDate.getHours();
            if (hours >= 0 && hours < 8) {
                datePeriod += "凌晨";
            } else if (hours >= 8 && hours < 12) {
                datePeriod += "上午";
            } else if (hours == 12) {
                datePeriod += "中午";
            }
            if (hours > 12 && hours < 18) {
                datePeriod += "下午";
            }
            if (hours >= 18) {
                datePeriod += "晚上";
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return datePeriod;
    }

    /**
     * Builds the due label for a job. With no due date it gives '无期限'. Three or more days ahead
     * gives month and day (plus the year when it differs from now) and the time. One or two days
     * ahead gives '明天' or '后天' with the day period and the time. On the due day or after, the
     * label shows how long ago it passed, '已到期' at the exact minute, or just HH:mm when still
     * ahead. Example: due today at 18:30 while it is 15:00 gives '18:30'.
     */
    public static String formatJobDueDate(JobItemContent job) {
        String dueDate = job.getEnd_date_normal();
        String date = "";
        if (dueDate.equals("")) {
            date = "无期限";
        } else {
            date = "";
            try {
                DecimalFormat df = new DecimalFormat("00");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date d = sdf.parse(dueDate);
                Date ndate = new Date(System.currentTimeMillis());
                int min = minutesUntil(dueDate);
                int dayDistance = daysFromToday(dueDate);
                if (dayDistance > 0) {
                    if (dayDistance > 2) {
                        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and
                        // +1 below.
                        if (ndate.getYear() == d.getYear()) {
                            date = date + (d.getMonth() + 1) + "月" + d.getDate() + "日";
                        } else {
                            date = date + (d.getYear() + 1900) + "年" + (d.getMonth() + 1) + "月" + d.getDate() + "日";
                        }
                    } else {
                        if (dayDistance == 2) {
                            date = date + "后天" + getDayPeriod(dueDate);
                        }
                        else if (dayDistance == 1) {
                            date = date + "明天" + getDayPeriod(dueDate);
                        }
                    }
                    date = date + " " + df.format(d.getHours()) + ":" + df.format(d.getMinutes());
                } else if (min < 0) {
                    if (min > -60) {
                        date = date + "已过期" + Math.abs(min) + "分钟";
                    } else if (min > -1440) {
                        date = date + "已过期" + Math.abs(min) / 60 + "小时";
                    } else {
                        date = date + "已过期" + Math.abs(min) / 60 / 24 + "天";
                    }
                    job.setStatu("1-expire");
                } else if (min == 0) {
                    date = "已到期";
                    job.setStatu("1-expire");
                } else {
                    date = date + df.format(d.getHours()) + ":" + df.format(d.getMinutes());
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Copies the detail fields that a list item needs into a new JobItemContent. end_date becomes
     * end_date_normal, and the subtasks become their ids in order as subtasks_order.
     */
    public static JobItemContent convertToJobItem(JobDetailContent job) {
        JobItemContent jobClone = new JobItemContent();
        jobClone.setId(job.getId());
        jobClone.setAvatar(job.getAvatar());
        jobClone.setContent(job.getContent());
        jobClone.setCreated(job.getCreated());
        jobClone.setEnd_date_normal(job.getEnd_date());
        jobClone.setStart_date(job.getStart_date());
        jobClone.setLevel(job.getLevel());
        jobClone.setModified(job.getModified());
        jobClone.setNickname(job.getNickname());
        jobClone.setStatu(job.getStatu());
        jobClone.setUser_id(job.getUser_id());
        jobClone.setFrom_group_id(job.getFrom_group_id());
        jobClone.setIs_cycle(job.getIs_cycle());
        jobClone.setVisible(job.getVisible());
        jobClone.setResource(job.getResource());
        jobClone.setFiles(job.getFiles());
        jobClone.setOwners(job.getOwners());
        if (job.getSubtasks() != null && !job.getSubtasks().isEmpty()) {
            ArrayList<String> subortIds = new ArrayList<String>();
            for (JobDetailContent subtask : job.getSubtasks()) {
                subortIds.add(subtask.getId());
            }
            jobClone.setSubtasks_order(subortIds);
        }
        return jobClone;
    }

    /**
     * When the content is empty a placeholder stands in: an '.amr' first resource gives '[语音]',
     * any other resource '[图片]'. Without resources it uses the first file's title, and otherwise
     * stays ''.
     */
    public static String getJobDisplayText(JobItemContent job) {
        String text = job.getContent();
        if (job.getContent().equals("")) {
            if (job.getResource() != null && !job.getResource().isEmpty()) {
                String firstRes = job.getResource().get(0);
                if (isAmrFile(firstRes)) {
                    text = "[语音]";
                } else {
                    text = "[图片]";
                }
            } else {
                if (job.getFiles() != null && !job.getFiles().isEmpty()) {
                    text = job.getFiles().get(0).getTitle();
                }
            }
        }
        return text;
    }

    /**
     * Same as getJobDisplayText, except that with no resources it always shows '[文件]' instead of a
     * file title.
     */
    public static String getJobDetailDisplayText(JobDetailContent job) {
        String text = job.getContent();
        if (job.getContent().equals("")) {
            if (job.getResource() != null && !job.getResource().isEmpty()) {
                String firstRes = job.getResource().get(0);
                if (isAmrFile(firstRes)) {
                    text = "[语音]";
                } else {
                    text = "[图片]";
                }
            } else {
                text = "[文件]";
            }
        } else {
            text = job.getContent();
        }
        return text;
    }

    /**
     * Null becomes ''; a string that does not end in '@' is returned unchanged.
     */
    public static String removeTrailingAt(String s) {
        if (s != null) {
            if (s.endsWith("@")) {
                s = s.replace("@", "");
            }
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Compares the root (baseActivity) of the most recent task with InitActivity. On newer
     * Android, getRunningTasks only reports the caller's own tasks.
     */
    public static boolean isInitActivityTop(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService("activity");
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos.size() > 0) {
            String topClass = runningTaskInfos.get(0).baseActivity.getClassName();
            if (topClass.equals(InitActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once the window is laid out, the top of its visible frame is the status bar height. Before
     * layout it reads 0, which is what triggers the fallback below. A null activity gives 0.
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        Rect visibleFrame = new Rect();
        if (activity != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            statusBarHeight = visibleFrame.top;
            if (statusBarHeight == 0) {
                // Falls back to the framework's internal status_bar_height dimension.
                int statusBarHeight2 = 0;
                try {
                    Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                    Object dimens = dimenClass.newInstance();
                    int dimenId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimens).toString());
                    statusBarHeight2 = activity.getResources().getDimensionPixelSize(dimenId);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                statusBarHeight = statusBarHeight2;
            }
        }
        return statusBarHeight;
    }

    /**
     * Only integers within int range count: '1.5', '', null and values above 2147483647 are false,
     * since parseInt throws NumberFormatException for each.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * '2-important' and '3-very_important' get icons; '1-normal', empty, null and any other value
     * get the transparent drawable.
     */
    public static int getPriorityIconRes(String priority) {
        int resTag = R.drawable.transparent;
        if (priority != null && !priority.equals("") && !priority.equals("1-normal")) {
            if (priority.equals("2-important")) {
                resTag = R.drawable.icon_task_priority_important;
            } else if (priority.equals("3-very_important")) {
                resTag = R.drawable.icon_task_priority_very_important;
            }
        }
        return resTag;
    }

    /**
     * Uses a timestamped name under IMAGE_DIR; null when path is empty or the image cannot be
     * decoded.
     */
    public static String createTempUploadImage(String path) {
        return saveImageWithRotation(path, "temp_upload" + System.currentTimeMillis());
    }

    /**
     * Decodes at about 1024 px, applies the EXIF rotation, and writes the result to
     * IMAGE_DIR/<newFileName>.jpg. Bitmap.compress writes no EXIF, so the rotation has to be baked
     * into the pixels for the saved image to stand upright.
     */
    public static String saveImageWithRotation(String sourcePath, String newFileName) {
        String desPath = null;
        if (sourcePath != null && !sourcePath.equals("")) {
            Bitmap bitmap = decodeScaledBitmap1024(sourcePath);
            int angle = getExifRotation(sourcePath);
            if (angle != 0) {
                bitmap = rotateBitmap(angle, bitmap);
            }
            if (bitmap != null) {
                desPath = AppConstants.IMAGE_DIR + newFileName + ".jpg";
                saveBitmapAsJpeg(desPath, bitmap);
            }
        }
        return desPath;
    }

    /**
     * Unlike copyFile, this throws IOException to the caller. It copies through 5 KiB buffers and
     * flushes before closing.
     */
    public static void copyFileBuffered(File src, File dst) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] buf = new byte[5 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Uses a timestamped name under IMAGE_DIR; see saveMediaWithName.
     */
    public static String createTempUploadMedia(String path) {
        return saveMediaWithName(path, "temp_upload" + System.currentTimeMillis());
    }

    /**
     * GIFs are copied byte for byte, which keeps them animated. Anything else is decoded at about
     * 1024 px and re-encoded as JPEG, without the EXIF rotation that saveImageWithRotation
     * applies. Empty input gives null.
     */
    public static String saveMediaWithName(String sourcePath, String newFileName) {
        String desPath = null;
        if (sourcePath != null && !sourcePath.equals("")) {
            if (isGifFile(sourcePath)) {
                desPath = AppConstants.IMAGE_DIR + newFileName + ".gif";
                try {
                    File sourceFile = new File(sourcePath);
                    File desFile = new File(desPath);
                    desFile.createNewFile();
                    copyFileBuffered(sourceFile, desFile);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Bitmap bitmap = decodeScaledBitmap1024(sourcePath);
                if (bitmap != null) {
                    desPath = AppConstants.IMAGE_DIR + newFileName + ".jpg";
                    saveBitmapAsJpeg(desPath, bitmap);
                }
            }
        }
        return desPath;
    }

    /**
     * Parses the first three characters of the release string: '4.4.2' gives 4.4, '8.1.0' gives
     * 8.1, '10' gives 10. Versions of 4.0 and above return 3; older ones return 5.
     */
    public static int getAndroidVersionFlag() {
        Float androidVersion = Float.valueOf(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
        if (androidVersion.floatValue() >= 4.0f) {
            return 3;
        }
        return 5;
    }

    /**
     * Binary units with up to two decimals: 500 gives '500B', 1536 gives '1.5K', 1048576 gives
     * '1M'.
     */
    public static String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.##");
        String fileSizeString = "";
        if (fileSize < 1024L) {
            fileSizeString = df.format((double)fileSize) + "B";
        } else if (fileSize < 1048576L) {
            fileSizeString = df.format(fileSize / 1024.0) + "K";
        } else if (fileSize < 1073741824L) {
            fileSizeString = df.format(fileSize / 1048576.0) + "M";
        } else {
            fileSizeString = df.format(fileSize / 1.073741824E9) + "G";
        }
        return fileSizeString;
    }

    /**
     * Case-insensitive check for bmp, jpg, jpeg or png endings; null is false.
     */
    public static boolean isImageFile(String fileName) {
        return fileName != null && (fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".png"));
    }

    public static void shareFileToGroup(Activity context, String sourceGroupId, GroupFileContent file) {
        GroupChatHelper.forwardFileToGroup(context, sourceGroupId, file);
    }

    public static void shareTextToGroup(Activity context, String sourceGroupId, String text) {
        GroupChatHelper.forwardTextToGroup(context, sourceGroupId, text);
    }

    public static void assignUsers(Activity context, ArrayList<GroupUser> users) {
        GroupChatHelper.openChat(context, users);
    }

    public static void unassignUsers(Activity context, ArrayList<GroupUser> users) {
        GroupChatHelper.openPeerChat(context, users);
    }

    public static void notifyUsersAboutGroup(GroupsBaseActivity context, String groupId, ArrayList<GroupUser> users) {
        GroupChatHelper.createGroup(context, groupId, users);
    }

    /**
     * Tapping the toast hides it and opens the job's detail screen on the top activity, unless
     * groups mode is on or no activity is on top.
     */
    public static void showUndoToast(final String jobId) {
        final SuperToast toast = SupportToast.create(IKanApplication.appContext, 2000, 0);
        toast.setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.hide();
                if (!isInGroupsMode(IKanApplication.appContext) && GroupsBaseActivity.topActivity != null) {
                    ArrayList<String> jobIds = new ArrayList<String>();
                    jobIds.add(jobId);
                    ActivityNavigator.startJobDetail(GroupsBaseActivity.topActivity, "", 0, jobIds);
                }
            }
        });
        toast.show4();
    }

    /**
     * Three actions share one toast. Tapping it opens the job. Cancel submits '6-not_complete' for
     * member to undo the completion. Edit opens a duration picker and posts the chosen minutes.
     * member is read right away for its duration, so it must not be null.
     */
    public static void showCompletionToast(final JobItemContent job, final GroupUser member) {
        if (job == null) {
            return;
        }
        final SuperToast toast = SupportToast.create(IKanApplication.appContext, 2000, 1);
        toast.setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.hide();
                if (!isInGroupsMode(IKanApplication.appContext) && GroupsBaseActivity.topActivity != null) {
                    ArrayList<String> jobIds = new ArrayList<String>();
                    jobIds.add(job.getId());
                    ActivityNavigator.startJobDetail(GroupsBaseActivity.topActivity, "", 0, jobIds);
                }
            }
        });
        int totalTime = parseIntOrDefault(member.getDuration(), 0);
        // The duration is in minutes. 60 or more shows hours with one decimal (90 gives '1.5', 60
        // gives '1.0'); under 60 shows the minutes.
        if (totalTime / 60 > 0) {
            toast.setText("太棒了,本任务用时" + new DecimalFormat("#.0").format((float) totalTime / 60) + "小时");
        } else {
            toast.setText("太棒了,本任务用时" + totalTime % 60 + "分钟");
        }
        toast.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    toast.hide();
                    AsyncSubmitTask task = new AsyncSubmitTask(null, "6-not_complete", member, "", job.getId(), "", new AsyncSubmitTask.SubmitCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(GroupUser submittedUser, boolean success) {
                            if (success) {
                                CommonUtils.showToast("撤销成功!", 10);
                                ChatDataManager.getInstance().addOrUpdateJob(job);
                                if (GroupsBaseActivity.topActivity != null) {
                                    GroupsBaseActivity.topActivity.onBroadcastEvent(6, job.getId());
                                }
                            }
                        }
                    });
                    // Runs on the shared BaseRequest.executor, not AsyncTask's default serial
                    // executor.
                    task.executeOnExecutor(BaseRequest.executor, new Void[0]);
                }
            }
        });
        toast.setEditClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null && GroupsBaseActivity.topActivity != null) {
                    JobLastTimeDialog dialog = new JobLastTimeDialog(GroupsBaseActivity.topActivity, parseIntOrDefault(member.getDuration(), 0), new JobLastTimeDialog.OnDurationSelectedListener() {
                        @Override
                        public void onSelected(final int minute) {
                            ProgressCommentRequest request = new ProgressCommentRequest(job.getId(), "", "" + minute, member.getUser_id());
                            request.setListener(new RequestCallback() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(BaseContent model) {
                                    GroupsBaseActivity context = GroupsBaseActivity.topActivity;
                                    if (checkResponseSuccess(model, context, false)) {
                                        // Updates member's duration in the job's own owner list,
                                        // so the job saved to ChatDataManager matches what was
                                        // sent.
                                        for (GroupUser ownerUser : job.getOwners()) {
                                            if (ownerUser.getUser_id().equals(member.getUser_id())) {
                                                ownerUser.setDuration("" + minute);
                                                break;
                                            }
                                        }
                                        ChatDataManager.getInstance().addOrUpdateJob(job);
                                    } else {
                                        CommonUtils.showToast("操作失败", 10);
                                    }
                                }
                            });
                            request.execute2();
                        }
                    });
                    dialog.show();
                }
            }
        });
        toast.show4();
    }

    /**
     * Shows the job's display text with the member's progress. A null job or member shows nothing.
     */
    public static void showProgressToast(final JobItemContent job, GroupUser member) {
        if (job == null || member == null) {
            return;
        }
        final SuperToast toast = SupportToast.create(IKanApplication.appContext, 2000, 2);
        toast.setMainClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.hide();
                if (!isInGroupsMode(IKanApplication.appContext) && GroupsBaseActivity.topActivity != null) {
                    ArrayList<String> jobIds = new ArrayList<String>();
                    jobIds.add(job.getId());
                    ActivityNavigator.startJobDetail(GroupsBaseActivity.topActivity, "", 0, jobIds);
                }
            }
        });
        String jobName = getJobDisplayText(job);
        toast.updateProgress(jobName, member.getProgress());
        toast.show4();
    }

    /**
     * Renders the view through its drawing cache on backgroundColor, copies the cache bitmap (the
     * view may reuse or destroy the cache), then restores the view's cache flags. Returns null
     * when no cache could be built, for example for a view too large for the cache, or on an
     * exception.
     */
    public static Bitmap captureViewBitmap(View displayView, int backgroundColor) {
        Bitmap targetImage = null;
        try {
            displayView.clearFocus();
            displayView.setPressed(false);

            boolean willNotCache = displayView.willNotCacheDrawing();
            displayView.setWillNotCacheDrawing(false);

            int color = displayView.getDrawingCacheBackgroundColor();
            displayView.setDrawingCacheBackgroundColor(backgroundColor);
            // A cache built with a non-zero background is dropped first, so that buildDrawingCache
            // redraws with the new color.
            if (color != 0) {
                displayView.destroyDrawingCache();
            }
            displayView.buildDrawingCache();
            Bitmap cacheBitmap = displayView.getDrawingCache();
            if (cacheBitmap != null) {
                Bitmap bitmapClone = Bitmap.createBitmap(cacheBitmap);
                displayView.destroyDrawingCache();
                displayView.setWillNotCacheDrawing(willNotCache);
                displayView.setDrawingCacheBackgroundColor(color);
                targetImage = bitmapClone;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return targetImage;
    }

    /**
     * False while a submit for this job is running. Otherwise true only when the current user is
     * an owner whose status is not '5-complete'. It needs a logged-in user.
     */
    public static boolean isJobActiveForUser(JobItemContent job) {
        if (AsyncSubmitTask.isSubmitting(job.getId())) {
            return false;
        }
        UserProfile userProfile = UserSession.getCurrentUser();
        GroupUser myGroupUser = job.findOwner(userProfile.getId());
        if (myGroupUser != null && !myGroupUser.getStatu().equals("5-complete")) {
            return true;
        }
        return false;
    }

    /**
     * True when the current user's id is in the job's follower list.
     */
    public static boolean isFollowedByCurrentUser(JobItemContent job) {
        UserProfile userProfile = UserSession.getCurrentUser();
        GroupUser myGroupUser = job.findOwner(userProfile.getId());
        boolean followedByCurrentUser = false;
        for (String viewerId : job.getFollowers()) {
            if (viewerId.equals(userProfile.getId())) {
                followedByCurrentUser = true;
                break;
            }
        }
        return followedByCurrentUser;
    }

    /**
     * Due only when no submit is running and the job has a start or due date, and then if any of
     * these holds: expired, due today, a reminder time today (alarm groups only), already started,
     * or starting today. The checks run in that order and the first hit returns true.
     */
    public static boolean isJobReminderDue(JobItemContent job, boolean isAlarmGroup) {
        if (AsyncSubmitTask.isSubmitting(job.getId())) {
            return false;
        }

        String dueDate = job.getEnd_date_normal();
        String startDate = job.getStart_date();

        if (dueDate.equals("") && startDate.equals("")) {
            return false;
        }
        if (job.isJobExired()) {
            return true;
        }
        if (!dueDate.equals("")) {
            int daysBetween = daysFromToday(dueDate);
            if (daysBetween == 0) {
                return true;
            }
        }

        if (isAlarmGroup && !job.getTodayVaildRemindTime().equals("")) {
            return true;
        }

        if (job.isJobStart()) {
            return true;
        }
        if (!startDate.equals("")) {
            int daysBetween = daysFromToday(startDate);
            if (daysBetween == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negation of isJobReminderDue with the alarm-group check enabled.
     */
    public static boolean isJobNotDue(JobItemContent job) {
        return !isJobReminderDue(job, true);
    }

    /**
     * Considered only while allOwnersCompleted is false, which includes jobs with no owners. The
     * creator can complete when not an owner or already complete. Another user needs the same
     * owner condition, a non-null owner list and isMyAddOwnerJob.
     */
    public static boolean canCompleteJob(JobItemContent job) {
        boolean canComplete = false;
        UserProfile userProfile = UserSession.getCurrentUser();
        boolean completedByAllOwners = allOwnersCompleted(job);
        if (!completedByAllOwners) {
            if (job.getUser_id().equals(userProfile.getId())) {
                GroupUser myGroupUser = job.findOwner(userProfile.getId());
                canComplete = myGroupUser == null || myGroupUser.getStatu().equals("5-complete") ? true : false;
            } else if (job.getOwners() != null) {
                GroupUser myGroupUser = job.findOwner(userProfile.getId());
                if (myGroupUser == null || myGroupUser.getStatu().equals("5-complete")) {
                    if (job.isMyAddOwnerJob()) {
                        canComplete = true;
                    }
                }
            }
        }
        return canComplete;
    }

    /**
     * False for a null or empty owner list, so a job without owners never counts as all completed.
     */
    private static boolean allOwnersCompleted(JobItemContent job) {
        if (job.getOwners() != null && !job.getOwners().isEmpty()) {
            ArrayList<GroupUser> owners = job.getOwners();
            for (GroupUser owner : owners) {
                if (!owner.getStatu().equals("5-complete")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An empty groupId counts as membership. Otherwise the group must be in the local cache and
     * list the current user.
     */
    public static boolean isUserInGroup(String groupId) {
        boolean isUserInGroup = true;
        if (!groupId.equals("")) {
            GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
            if (groupInfo == null) {
                isUserInGroup = false;
            } else if (groupInfo.getUser(UserSession.getCurrentUser().getId()) == null) {
                isUserInGroup = false;
            }
        }
        return isUserInGroup;
    }

    /**
     * count characters drawn from the 62 letters and digits with java.util.Random; a count of 0
     * gives ''.
     */
    public static String randomAlphanumeric(int count) {
        String str = "";
        String range = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int range_length = range.length();
        Random random = new Random();
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < count; i++) {
            int number = random.nextInt(range_length);
            buf.append(range.charAt(number));
        }

        str = buf.toString();
        return str;
    }

    /**
     * Draws the count, capped at 99, centered over the badge background in a 30 dp square
     * ARGB_4444 bitmap. Returns null on OutOfMemoryError.
     */
    public static Drawable createCountBadgeDrawable(Activity context, int count) {
        BitmapDrawable drawable = null;
        try {
            if (count > 99) {
                count = 99;
            }
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_subtask_count_bg);
            int width = CommonUtils.dpToPx(30);
            int height = CommonUtils.dpToPx(30);
            float ratio = bitmap.getWidth() / bitmap.getHeight();
            Bitmap otherBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(otherBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xff333333);
            paint.setTextSize(CommonUtils.dpToPx(20));
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int dstHeight = (int) (width / ratio);
            Rect dst = new Rect(0, (height - dstHeight) / 2, width, dstHeight);
            canvas.drawBitmap(bitmap, src, dst, paint);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Centers the full top-to-bottom text box vertically: with height 90, top -21 and
            // bottom 5 the box is 26 high, so the baseline is 90 - 32 - 5 = 53.
            float baseline = height - (height - (fm.bottom - fm.top)) / 2.0f - fm.bottom;
            canvas.drawText(count + "", width / 2, baseline, paint);
            drawable = new BitmapDrawable(otherBitmap);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Offsets 0 and 1 get a '今天' or '明天' prefix before the dated label; other offsets get only the
     * date and weekday.
     */
    public static String getRelativeDayLabel(int dayOffset) {
        String dayLabel;
        if (dayOffset == 0) {
            dayLabel = "今天 " + formatDateWithWeekday(0);
        } else if (dayOffset == 1) {
            dayLabel = "明天 " + formatDateWithWeekday(1);
        } else {
            dayLabel = formatDateWithWeekday(dayOffset);
        }
        return dayLabel;
    }

    /**
     * Appends ' @' when the job has resources or files, and replaces the '@' (one past the title's
     * end, after the space) with a 12 dp file icon. Example: 'abc' becomes 'abc @' with the icon
     * over index 4.
     */
    public static SpannableString buildJobTextWithFileIcon(final JobItemContent job, Activity context, int maxWidth) {
        String jobItemText = getJobDisplayText(job);
        String jobTitle = jobItemText;
        int spanIndex = jobTitle.length();
        boolean hasFile = false;
        if ((job.getResource() != null && !job.getResource().isEmpty()) || (job.getFiles() != null && !job.getFiles().isEmpty())) {
            jobTitle += " @";
            hasFile = true;
        }
        final SpannableString spannableString = new SpannableString(jobTitle);
        if (hasFile) {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_newtask_file_white);
            Drawable drawable = new BitmapDrawable(bitmap);
            if (drawable != null) {
                drawable.setBounds(0, 0, CommonUtils.dpToPx(12), CommonUtils.dpToPx(12));
                int currentPosition = spanIndex;
                spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), currentPosition + 1, currentPosition + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ++spanIndex;
            }
        }
        return spannableString;
    }

    /**
     * Adds up to two ' @' placeholders, the first for the subtask-count badge and the second for
     * the file icon. Each span covers the '@' after its space. spanIndex moves by 2 after the
     * badge, so the file icon lands on the second '@'. Example: 'ab' with both becomes 'ab @ @',
     * with the badge at 3 and the icon at 5.
     */
    public static SpannableString buildJobTextWithIcons(final JobItemContent job, Activity context) {
        String text = getJobDisplayText(job);
        String jobTitle = text;
        int spanIndex = jobTitle.length();
        boolean hasSubtasks = false;
        if (job.getSubtasks_order() != null && !job.getSubtasks_order().isEmpty()) {
            jobTitle += " @";
            hasSubtasks = true;
        }
        boolean hasFile = false;
        if ((job.getResource() != null && !job.getResource().isEmpty()) || (job.getFiles() != null && !job.getFiles().isEmpty())) {
            jobTitle += " @";
            hasFile = true;
        }
        final SpannableString spannableString = new SpannableString(jobTitle);
        if (hasSubtasks) {
            Drawable drawable = createCountBadgeDrawable(context, job.getSubtasks_order().size());
            if (drawable != null) {
                drawable.setBounds(0, 0, CommonUtils.dpToPx(14), CommonUtils.dpToPx(14));
                spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), spanIndex + 1, spanIndex + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanIndex += 2;
            }
        }
        if (hasFile) {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_task_file);
            Drawable drawable = new BitmapDrawable(bitmap);
            if (drawable != null) {
                drawable.setBounds(0, 0, CommonUtils.dpToPx(12), CommonUtils.dpToPx(12));
                int currentPosition = spanIndex;
                spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), currentPosition + 1, currentPosition + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ++spanIndex;
            }
        }
        return spannableString;
    }

    /**
     * Degrees to radians; private helper for calculateDistanceMeters.
     */
    private static double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    // Great-circle distance in whole meters.
    public static double calculateDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double degreeDistance = radLat1 - radLat2;
        double degreeLng = toRadians(lng1) - toRadians(lng2);
        // Haversine form: 2·asin(√(sin²(Δφ/2) + cos φ1·cos φ2·sin²(Δλ/2))) is the central angle in
        // radians, which stays accurate for short distances. Example: 0.001° of latitude gives
        // 6378137 × 0.00001745 ≈ 111.3 m.
        double distanceMeters = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(degreeDistance / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(degreeLng / 2), 2)));
        distanceMeters = distanceMeters * EARTH_RADIUS;
        // Math.round gives a long, and dividing by 10000L is integer division, so the fraction is
        // dropped: 111.32 becomes 111.
        distanceMeters = Math.round(distanceMeters * 10000d) / 10000L;
        return distanceMeters;
    }

    /**
     * Builds the reading digit by digit from the right. wei is the digit's place minus one and
     * picks its unit from cn, with 万 at wei 3 and 亿 at wei 7. Non-zero digits get their unit; 万
     * and 亿 are added even after a zero. Trailing zeros are then dropped, runs of zeros collapse,
     * a zero before a unit is removed, and 10 to 19 lose the leading 一. Examples: 15 gives '十五',
     * 20 gives '二十', 105 gives '一百零五'.
     */
    public static String toChineseNumeral(int num) {
        String[] cn = { "十", "百", "千", "万", "十", "百", "千", "亿" };
        String[] num_cn = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
        String s = String.valueOf(num);
        String result = "";
        int wei = -1;
        while (s.length() > 0) {
            int n = Integer.parseInt(s.substring(s.length() - 1, s.length()));
            String r = num_cn[n];
            if (n != 0 && wei != -1 || wei % 8 == 3 || wei % 8 == 7) {
                r = r + cn[wei % 8];
            }
            result = r + result;
            s = s.substring(0, s.length() - 1);
            wei++;
        }
        while (result.endsWith(num_cn[0])) {
            result = result.substring(0, result.lastIndexOf(num_cn[0]));
        }
        while (result.indexOf(num_cn[0] + num_cn[0]) != -1) {
            result = result.replaceAll(num_cn[0] + num_cn[0], num_cn[0]);
        }
        for (int i = 1; i < cn.length; i++) {
            result = result.replaceAll(num_cn[0] + cn[i], cn[i]);
        }
        if (num >= 10 && num <= 19) {
            result = result.replaceFirst("一", "");
        }
        return result;
    }

    /**
     * Groups thousands with commas and pads to num decimal places, then strips a trailing '.00' or
     * '.0'. Examples: ('1234.5', 2) gives '1,234.50', and ('1234', 2) gives '1,234'. Null or blank
     * text gives ''.
     */
    public static String formatDecimal(String str, int num) {
        String result = "";
        if (str == null) {
            return result;
        }
        if ("".equals(str.trim())) {
            return result;
        }

        double doubleValue = Double.parseDouble(str);

        String pattern = "##,###,###,###,##0.";

        for (int i = 0; i < num; i++) {
            pattern += "0";
        }

        DecimalFormat df = new DecimalFormat(pattern);
        try {
            double v = Double.parseDouble(String.valueOf(doubleValue));
            result = df.format(v);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (result.endsWith(".00")) {
            result = result.substring(0, result.length() - 3);
        } else if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Null or non-numeric text parses to 0 and so is false; 'NaN' is false too.
     */
    public static boolean isPositiveNumber(String str) {
        Double d = parseDoubleOrDefault(str, 0);
        if (d > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows 'MM-DD hh:mm' (24-hour date4j tokens) for dates in the current year, and the full form
     * with the year otherwise. Input date4j cannot read or format gives ''.
     */
    public static String formatDateForDisplay(String dateString) {
        String normalizedDateTime = "";
        try {
            DateTime currentDate = DateTime.now(TimeZone.getDefault());
            DateTime targetDate = new DateTime(dateString);
            if (currentDate.getYear().intValue() == targetDate.getYear().intValue()) {
                normalizedDateTime = targetDate.format("MM-DD hh:mm");
            } else {
                normalizedDateTime = targetDate.format("YYYY-MM-DD hh:mm");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return normalizedDateTime;
    }

    /**
     * Maps approval type codes '1' to '6' to their display names; any other code gives ''.
     */
    public static String getLeaveTypeName(String type) {
        String typeName = "";
        if (type.equals("1")) {
            typeName = "请假";
        } else if (type.equals("4")) {
            typeName = "外勤";
        } else if (type.equals("6")) {
            typeName = "采购";
        } else if (type.equals("5")) {
            typeName = "报销";
        } else if (type.equals("3")) {
            typeName = "出差";
        } else if (type.equals("2")) {
            typeName = "加班";
        }
        return typeName;
    }

    /**
     * Refreshes the smart cover, asks home-screen widgets to refresh, and sends event 10 to the
     * foreground activity when there is one.
     */
    public static void notifyWorkItemsChanged() {
        FeedManager.notifySmartCover();
        WidgetBaseProvider.sendRefreshBroadcast();
        if (GroupsBaseActivity.topActivity != null) {
            GroupsBaseActivity.topActivity.onBroadcastEvent(10, null);
        }
    }

    /**
     * Same refreshes, but sends event 11 and then recounts the tab badge.
     */
    public static void notifyWorkItemsChangedAndRefresh() {
        FeedManager.notifySmartCover();
        WidgetBaseProvider.sendRefreshBroadcast();
        if (GroupsBaseActivity.topActivity != null) {
            GroupsBaseActivity.topActivity.onBroadcastEvent(11, null);
        }
        updateTabBadgeCount();
    }

    /**
     * Runs only when the foreground activity is hosted inside SmartCoverTabActivity. The badge is
     * the sum of the counts of visible feed items other than the work-board type, plus the number
     * of open jobs. Example: feeds with 3 and 2 plus 4 open jobs give 9.
     */
    public static void updateTabBadgeCount() {
        if (GroupsBaseActivity.topActivity != null) {
            Activity parent = GroupsBaseActivity.topActivity.getParent();
            if (parent != null && parent instanceof SmartCoverTabActivity) {
                FeedManager.refreshItems();
                ArrayList<FeedManager.FeedItem> activeItems = FeedManager.getVisibleItems();
                int unreadCount = 0;
                SmartCoverTabActivity coverTabParent = (SmartCoverTabActivity)parent;
                for (FeedManager.FeedItem item : activeItems) {
                    if (!item.getType().equals("TYPE_FEED_WORK_BORAD")) {
                        unreadCount += item.getCount();
                    }
                }
                ArrayList<JobItemContent> jobs = ChatDataManager.getInstance().getOpenJobs();
                unreadCount += jobs.size();
                coverTabParent.setTodayDateCount(unreadCount);
            }
        }
    }

    /**
     * Treats the date as a yearly date: its year becomes the current one, and if that day has
     * already passed this year it moves to next year. So a month-day that was two days ago gives
     * about 363 in a 365-day year. The same day gives 0; unparseable text gives Integer.MAX_VALUE.
     */
    public static int daysUntilDueDate(String date) {
        int distance = Integer.MAX_VALUE;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date targetDate = format.parse(date);
            // Milliseconds are cut off and hours, minutes and seconds zeroed, so that both dates
            // sit at midnight and equals matches on the same day.
            Date currentDate = new Date(System.currentTimeMillis() / 1000L * 1000L);
            currentDate.setHours(0);
            currentDate.setMinutes(0);
            currentDate.setSeconds(0);
            targetDate.setYear(currentDate.getYear());
            targetDate.setHours(0);
            targetDate.setMinutes(0);
            targetDate.setSeconds(0);
            boolean beforeToday = false;
            try {
                beforeToday = targetDate.before(currentDate);
            }
            catch (Exception e) {
                beforeToday = false;
            }
            if (beforeToday) {
                targetDate.setYear(currentDate.getYear() + 1);
            }
            if (targetDate.equals(currentDate)) {
                distance = 0;
            } else {
                long diff = (long) (0.001 * (targetDate.getTime() - currentDate.getTime()));
                distance = (int) (diff / 86400L);
            }
        }
        catch (ParseException e) {
        }
        return distance;
    }

    /**
     * daysSinceDate is negative for past dates, so -1 means yesterday. Today and yesterday get a
     * prefix plus HH:mm, which needs input in 'yyyy-MM-dd HH:mm'. Other days use
     * formatDateForDisplay.
     */
    public static String formatTodayYesterday(String dateString) {
        String timeStr = "";
        int datDistance = daysSinceDate(dateString);
        if (datDistance == 0) {
            timeStr = "今天 " + toTimeOnly(dateString);
        } else if (datDistance == -1) {
            timeStr = "昨天 " + toTimeOnly(dateString);
        } else {
            timeStr = formatDateForDisplay(dateString);
        }
        Log.v("datDistance = ", datDistance + "");
        return timeStr;
    }

    /**
     * Joins names with '、', skips empty ids, shows unknown ids as '已删除用户', and removes the
     * trailing separator.
     */
    public static String joinUserNamesFromIds(ArrayList<String> userIds) {
        StringBuilder sb = new StringBuilder();
        if (userIds != null && !userIds.isEmpty()) {
            for (String userId : userIds) {
                if (!userId.equals("")) {
                    GroupUser user = ChatDataManager.getInstance().getGroupUser(userId);
                    if (user != null) {
                        sb.append(user.getNickname() + "、");
                    } else {
                        sb.append("已删除用户" + "、");
                    }
                }
            }
            if (sb.length() > 0) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }
        }
        return sb.toString();
    }

    /**
     * Joins nicknames with ','; a null or empty list gives ''.
     */
    public static String joinUserNames(ArrayList<GroupUser> users) {
        StringBuilder sb = new StringBuilder();
        if (users != null && !users.isEmpty()) {
            for (GroupUser user : users) {
                sb.append(user.getNickname() + ",");
            }
            if (sb.length() > 0) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }
        }
        return sb.toString();
    }

    /**
     * Joins group names with ','; a null or empty list gives ''.
     */
    public static String joinGroupNames(ArrayList<GroupInfo> groups) {
        StringBuilder sb = new StringBuilder();
        if (groups != null && !groups.isEmpty()) {
            for (GroupInfo group : groups) {
                sb.append(group.getGroup_name() + ",");
            }
            if (sb.length() > 0) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }
        }
        return sb.toString();
    }

    /**
     * The output follows the order of the cached group list, not of groupIds. An id listed twice
     * in groupIds adds its name twice.
     */
    public static String joinGroupNamesByIds(ArrayList<String> groupIds) {
        StringBuilder sb = new StringBuilder();
        ArrayList<GroupInfo> groups = ChatDataManager.getInstance().getAllGroups();
        if (groups != null && !groups.isEmpty()) {
            for (GroupInfo group : groups) {
                if (groupIds != null && !groupIds.isEmpty()) {
                    for (String groupId : groupIds) {
                        if (group.getGroup_id().equals(groupId)) {
                            sb.append(group.getGroup_name() + "、");
                        }
                    }
                }
            }
            if (sb.length() > 1) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }
        }
        return sb.toString();
    }

    /**
     * Keys are '_'-separated. Two parts give the second, three or four parts give the third, and
     * any other count returns the key unchanged. Examples: 'a_b' gives 'b', 'a_b_c_d' gives 'c'. A
     * null key is caught and gives ''.
     */
    public static String extractIdFromKey(String keyStr) {
        String resultStr = keyStr;
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 2) {
                resultStr = subs[1];
            } else if (subs.length == 4) {
                resultStr = subs[2];
            } else if (subs.length == 3) {
                resultStr = subs[2];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            resultStr = "";
        }
        return resultStr;
    }

    /**
     * Only two-part keys are resolved. 'tableapp' is removed from the first part, and the rest is
     * looked up as a table app's show id. Otherwise ''.
     */
    public static String getTableAppId(String keyStr) {
        String resultStr = "";
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 2) {
                String keyString = subs[0];
                keyString = keyString.replace("tableapp", "");
                ApplicationConfigItem table = AppSettings.getTableAppByShowId(keyString);
                if (table != null) {
                    resultStr = table.getApp_id();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Same shape as getTableAppId, with 'iflow' removed and the iflow app list searched.
     */
    public static String getIflowAppId(String keyStr) {
        String resultStr = "";
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 2) {
                String keyString = subs[0];
                keyString = keyString.replace("iflow", "");
                ApplicationConfigItem iflow = AppSettings.getIflowAppByShowId(keyString);
                if (iflow != null) {
                    resultStr = iflow.getApp_id();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Same as getIflowAppId but searched in the second iflow list.
     */
    public static String getIflowAppIdAlt(String keyStr) {
        String resultStr = "";
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 2) {
                String keyString = subs[0];
                keyString = keyString.replace("iflow", "");
                ApplicationConfigItem iflow = AppSettings.getIflow2AppByShowId(keyString);
                if (iflow != null) {
                    resultStr = iflow.getApp_id();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Removes '_notice' and 'iflow' anywhere in the key, ignoring case, then looks the rest up as
     * an iflow show id.
     */
    public static String getAppIdFromNotice(String keyStr) {
        String resultStr = "";
        try {
            String keyString = stripNoticeAndIflow(keyStr);
            ApplicationConfigItem notice = AppSettings.getIflowAppByShowId(keyString);
            if (notice != null) {
                resultStr = notice.getApp_id();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * A four-part key's fourth part as a date4j DateTime; any other key gives the current time.
     */
    public static DateTime parseKeyDateTime(String keyStr) {
        DateTime resultDateTime = DateTime.now(TimeZone.getDefault());
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 4) {
                resultDateTime = new DateTime(subs[3]);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultDateTime;
    }

    /**
     * Second part of a four-part key, otherwise ''.
     */
    public static String extractKeySegment(String keyStr) {
        String resultStr = "";
        try {
            String[] subs = keyStr.split("_");
            if (subs.length == 4) {
                resultStr = subs[1];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Uses available() on a fresh FileInputStream, which for a local file is its byte count but is
     * an int, so sizes past Integer.MAX_VALUE cannot be shown. A missing file gives 0.
     */
    public static Long getFileSize(String filePath) {
        File f = new File(filePath);
        long s = 0L;
        FileInputStream fis = null;
        try {
            if (f.exists()) {
                fis = new FileInputStream(f);
                s = fis.available();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            closeQuietly(fis);
        }
        return s;
    }

    /**
     * Checks the '.gif' ending, ignoring case, after ImagePreviewDialog.stripSuffix removes any
     * suffix.
     */
    public static boolean isGifFile(String fileUrl) {
        return fileUrl != null && ImagePreviewDialog.stripSuffix(fileUrl).toLowerCase().endsWith(".gif");
    }

    /**
     * Smallest distance in whole meters from (lat, lng) to any configured company address. 0 when
     * none are configured, the same as standing on one. Unparseable coordinates count as 0.0.
     */
    public static int getMinDistanceToAddress(String lat, String lng) {
        int minDistance = 0;
        UserProfile user = UserSession.getCurrentUser();
        if (user.getCom_info() != null && user.getCom_info().getAtd_config() != null && user.getCom_info().getAtd_config().getCompany_address_list() != null && !user.getCom_info().getAtd_config().getCompany_address_list().isEmpty()) {
            minDistance = Integer.MAX_VALUE;
            for (AddressContent address : user.getCom_info().getAtd_config().getCompany_address_list()) {
                double companyAddressLat = parseDoubleOrDefault(address.getLatitude(), 0.0);
                double companyAddressLng = parseDoubleOrDefault(address.getLongitude(), 0.0);
                double addressLat = parseDoubleOrDefault(lat, 0.0);
                double addressLng = parseDoubleOrDefault(lng, 0.0);
                double distance = CommonUtils.calculateDistanceMeters(companyAddressLat, companyAddressLng, addressLat, addressLng);
                if (distance < minDistance) {
                    minDistance = (int) distance;
                }
            }
        } else {
            minDistance = 0;
        }
        return minDistance;
    }

    /**
     * Rejects names wider than 20 units by getStringDisplayWidth (20 CJK characters or 40 ASCII
     * letters and digits), and names with a '<' before a later '>'. Each rejection shows a toast;
     * null or empty returns false without one.
     */
    public static boolean isValidCompanyName(String companyName) {
        boolean success = false;
        if (companyName != null && !companyName.equals("")) {
            Log.v("getStringNumWidth(companyName)", getStringDisplayWidth(companyName) + "");
            if (getStringDisplayWidth(companyName) > 20) {
                CommonUtils.showToast("名称过长,请不要超过20个汉字或40个英文字符", 10);
            } else {
                int start = companyName.indexOf("<");
                int end = companyName.lastIndexOf(">");
                if (start != -1 && end != -1 && end > start) {
                    CommonUtils.showToast("名称中请不要包含<>", 10);
                } else {
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Breadth-first walk from the current group through its sub-groups. Returns the first,
     * shallowest group whose members include the user, or '' when none does.
     */
    public static String findGroupIdContainingUser(String userId) {
        ArrayList<GroupInfo> processQueue = new ArrayList<GroupInfo>();
        GroupInfo rootGroupInfo = ChatDataManager.getInstance().getCurrentGroupInfo();
        if (rootGroupInfo != null) {
            processQueue.add(rootGroupInfo);
        }
        while (processQueue.size() > 0) {
            GroupInfo groupInfo = processQueue.remove(0);
            if (groupInfo.isUserInGroup(userId)) {
                return groupInfo.getGroup_id();
            }

            if (groupInfo.getGroup_subs() != null) {
                for (GroupInfo subGroupInfo : groupInfo.getGroup_subs()) {
                    processQueue.add(subGroupInfo);
                }
            }
        }
        return "";
    }

    /**
     * Colors each non-overlapping occurrence from left to right: 'aaaa' with 'aa' colors 0–2 and
     * 2–4.
     */
    public static void highlightText(final String text, String pattern, int color, TextView textView) {
        List<Integer> searchIndices = new ArrayList<Integer>();
        int searchStartIndex = 0;
        int patternLength = pattern.length();
        String temp = text;
        while (true) {
            int index = temp.indexOf(pattern);
            if (index != -1) {
                index = searchStartIndex + index;
                searchIndices.add(Integer.valueOf(index));
                searchStartIndex = index + patternLength;
                // temp is cut again from the original text, so each indexOf result is an offset
                // from searchStartIndex.
                temp = text.substring(searchStartIndex);
                if (index != -1) {
                    continue;
                }
            }
            break;
        }
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        for (Integer searchIndex : searchIndices) {
            style.setSpan(new ForegroundColorSpan(color), searchIndex, searchIndex + patternLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(style);
    }

    /**
     * count characters drawn from the 36 lowercase letters and digits with java.util.Random.
     */
    public static String randomLowerAlphanumeric(int count) {
        String str = "";
        String range = "abcdefghijklmnopqrstuvwxyz0123456789";
        int range_length = range.length();
        Random random = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < count; i++) {
            int number = random.nextInt(range_length);
            buf.append(range.charAt(number));
        }
        str = buf.toString();
        return str;
    }

    /**
     * Returns the parts from the fourth '.'-separated segment onward, joined again with '.':
     * 'a.b.c.d.e' gives 'd.e'. Fewer than four segments give ''.
     */
    public static String getFileExtensionSuffix(String filename) {
        String extensionSuffix = "";
        int startIndex = 4;
        String[] subExtensions = filename.split("\\.");
        if (subExtensions.length >= 4) {
            extensionSuffix = subExtensions[3];
            while (startIndex < subExtensions.length) {
                extensionSuffix += "." + subExtensions[startIndex];
                ++startIndex;
            }
        }
        return extensionSuffix;
    }

    /**
     * For each item whose key appears in url, puts its value in place of the key. An empty value
     * falls back to the ratio at the same index as the shown option (options and options_ratio run
     * in parallel), and then to '0'. Example: options ['A','B'], ratios ['1','2'], shown 'B' gives
     * '2'. The contains test reads the original url, while the replacements build up in resultUrl.
     */
    public static String replaceApprovalKeys(String url, ArrayList<ShenpiCustomItemContent> items) {
        String resultUrl = url;
        for (ShenpiCustomItemContent item : items) {
            if (url.contains(item.getKey())) {
                String value = item.getValue().getValue();
                if (value.equals("")) {
                    if (item.getValue().getOptions_ratio() != null) {
                        int spIndex = item.getValue().getOptions().indexOf(item.getShowValue());
                        if (spIndex >= 0 && spIndex < item.getValue().getOptions_ratio().size()) {
                            value = item.getValue().getOptions_ratio().get(spIndex);
                        }
                    }
                    if (value == null || value.equals("")) {
                        value = "0";
                    }
                }
                resultUrl = resultUrl.replace(item.getKey(), value);
            }
        }
        return resultUrl;
    }

    public static void noOpActivityHook(Activity activity) {
    }

    /**
     * Muting requests transient audio focus on the music stream, which asks other players to
     * pause; unmuting gives the focus up. With a null listener, no focus-change callbacks arrive
     * here. Returns whether the request or release was granted; a null context gives false.
     */
    public static boolean setMusicMuted(Context context, boolean muted) {
        boolean result = false;
        if (context == null) {
            Log.d("ANDROID_LAB", "context is null.");
            return result;
        }

        AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (muted) {
            int ret = aMgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        } else {
            int ret = aMgr.abandonAudioFocus(null);
            if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = false;
            } else {
                result = true;
            }
        }
        Log.d("ANDROID_LAB", "pauseMusic bMute=" + muted + " result=" + result);
        return result;
    }

    /**
     * Builds the list from the flags plus a final cancel entry. The click handler compares labels,
     * so the strings here and in the handler must stay identical.
     */
    public static void showImagePickerDialog(final Activity activity, boolean showCamera, boolean showAlbum, boolean showAttachemnt) {
        ArrayList<String> listItems = new ArrayList<String>();
        if (showCamera) {
            listItems.add("相机");
        }
        if (showAlbum) {
            listItems.add("从相册选择");
        }
        if (showAttachemnt) {
            listItems.add("附件");
        }
        listItems.add("取消");
        final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder8 = DialogUtils2.createTitledDialog(activity, "");
        DialogInterface.OnClickListener listener8 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                CharSequence selectedItem = items[item];
                if (selectedItem.equals("相机")) {
                    openCameraCapture(activity);
                } else if (selectedItem.equals("从相册选择")) {
                    openAlbumPicker(activity);
                } else if (selectedItem.equals("附件")) {
                    ActivityNavigator.startFileChooser(activity);
                }
            }
        };
        builder8.setItems(items, listener8).setTitle("请选择").create().show();
    }

    private static void openAlbumPicker(Activity activity) {
        ActivityNavigator.startPhotoSelector(activity, false, 17);
    }

    /**
     * The output is a timestamp name with no extension under IMAGE_DIR, kept in cameraImagePath.
     * 'output' is MediaStore.EXTRA_OUTPUT, and the result returns with request code 15.
     */
    private static String openCameraCapture(Activity activity) {
        cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra("output", Uri.fromFile(new File(cameraImagePath)));
        activity.startActivityForResult(cameraIntent, 15);
        return cameraImagePath;
    }

    /**
     * Fills the ECSDK builder: name, password, auto-close from allowMembersLeave, auto-join on,
     * tone mode NONE, auto-delete from autoDelete, and square set to 6.
     */
    public static ECMeetingManager.ECCreateMeetingParams buildMeetingParams(String subject, String password, boolean allowMembersLeave, boolean autoDelete, String[] invitees) {
        ECMeetingManager.ECCreateMeetingParams.Builder builder = new ECMeetingManager.ECCreateMeetingParams.Builder();
        builder.setMeetingName(subject).setMeetingPwd(password).setIsAutoClose(allowMembersLeave).setIsAutoJoin(true).setVoiceMod(ECMeetingManager.ECCreateMeetingParams.ToneMode.NONE).setIsAutoDelete(autoDelete).setSquare(6);
        return builder.create();
    }

    public static void inviteMembersToMeeting(String meetingId, String[] invitees, boolean notifyAll) {
        ECDevice.getECMeetingManager().inviteMembersJoinToMeeting(meetingId, invitees, notifyAll, new ECMeetingManager.OnInviteMembersJoinToMeetingListener() {
            @Override
            public void onInviteMembersJoinToMeeting(ECError error, String s) {
                // Only errorCode 200 shows the confirmation toast; any other outcome is silent.
                if (error.errorCode == 200) {
                    CommonUtils.showToast("已经成功发出邀请！", 10);
                }
            }
        });
    }

    /**
     * Adds FLAG_TRANSLUCENT_STATUS on KitKat and later, so the content draws under the status bar;
     * earlier versions are left as they are.
     */
    public static void setTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Removes the same flag on KitKat and later.
     */
    public static void clearTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Drops alpha with the 0xFFFFFF mask and prints six uppercase hex digits: 0xFF336699 gives
     * '#336699'.
     */
    public static String formatColorHex(int c) {
        return String.format("#%06X", 16777215 & c);
    }

    /**
     * Scales nestedScrollView horizontally from its left edge between 1 and fromHeight, while
     * moving contentView up by tabBarHeight (fromBottom) or back to 0; both take 250 ms. On start
     * the tab bar is hidden or shown, and contentView's height becomes the screen minus the status
     * bar, plus or minus the tab bar height. With resetOnEnd, scale and position snap back
     * instantly and the tab-visible height is restored.
     */
    public static void animateTabSwitch(final int tabBarHeight, final View contentView, final View nestedScrollView, final float fromHeight, final boolean fromBottom, final boolean resetOnEnd, final GroupsBaseActivity context, final SmartCoverTabActivity.StateListener listener) {
        float from = fromBottom ? 1 : fromHeight;
        float to = fromBottom ? fromHeight : 1;

        com.nineoldandroids.animation.AnimatorSet scaleAnimSet = new com.nineoldandroids.animation.AnimatorSet();

        scaleAnimSet.playTogether(
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "scaleX", new float[]{from, to}),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotX", new float[]{0.0f}),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotY", new float[]{0.5f}));
        scaleAnimSet.setDuration(250L);
        scaleAnimSet.start();

        // -1 moves the content up by one tab bar height; 0 puts it back in its resting place.
        int factor = fromBottom ? -1 : 0;
        com.nineoldandroids.view.ViewPropertyAnimator.animate(contentView).setDuration(250L).translationY(tabBarHeight * factor).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                listener.onShown();

                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                if (fromBottom) {
                    SmartCoverTabActivity.hideTabRoot();
                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context) + SmartCoverTabActivity.getTabRootHeight();
                } else {
                    SmartCoverTabActivity.showTabRoot();
                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context) - SmartCoverTabActivity.getTabRootHeight();
                }
                contentView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                listener.onHidden();

                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                if (resetOnEnd) {
                    com.nineoldandroids.animation.AnimatorSet scaleAnimSet = new com.nineoldandroids.animation.AnimatorSet();
                    scaleAnimSet.playTogether(
                            com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "scaleX", new float[]{0.0f, 1.0f}),
                            com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotX", new float[]{0.0f}));
                    scaleAnimSet.setDuration(0L);
                    scaleAnimSet.start();
                    com.nineoldandroids.view.ViewPropertyAnimator.animate(contentView).setDuration(0L).translationY(0.0f).setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null);

                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context) - SmartCoverTabActivity.getTabRootHeight();
                    contentView.setLayoutParams(lp);
                }
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }
        });
    }

    /**
     * Same animation as animateTabSwitch. The differences: when not fromBottom, and after a reset,
     * the height does not subtract the tab bar height.
     */
    public static void animateTabSwitchSimple(final int tabBarHeight, final View contentView, final View nestedScrollView, final float fromHeight, final boolean fromBottom, final boolean resetOnEnd, final GroupsBaseActivity context, final SmartCoverTabActivity.StateListener listener) {
        float from = fromBottom ? 1 : fromHeight;
        float to = fromBottom ? fromHeight : 1;

        com.nineoldandroids.animation.AnimatorSet scaleAnimSet = new com.nineoldandroids.animation.AnimatorSet();

        scaleAnimSet.playTogether(
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "scaleX", new float[]{from, to}),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotX", new float[]{0.0f}),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotY", new float[]{0.5f}));
        scaleAnimSet.setDuration(250L);
        scaleAnimSet.start();

        int factor = fromBottom ? -1 : 0;
        com.nineoldandroids.view.ViewPropertyAnimator.animate(contentView).setDuration(250L).translationY(tabBarHeight * factor).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                listener.onShown();

                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                if (fromBottom) {
                    SmartCoverTabActivity.hideTabRoot();
                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context) + SmartCoverTabActivity.getTabRootHeight();
                } else {
                    SmartCoverTabActivity.showTabRoot();
                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context);
                }
                contentView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                listener.onHidden();

                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                if (resetOnEnd) {
                    com.nineoldandroids.animation.AnimatorSet scaleAnimSet = new com.nineoldandroids.animation.AnimatorSet();
                    scaleAnimSet.playTogether(
                            com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "scaleX", new float[]{0.0f, 1.0f}),
                            com.nineoldandroids.animation.ObjectAnimator.ofFloat(nestedScrollView, "pivotX", new float[]{0.0f}));
                    scaleAnimSet.setDuration(0L);
                    scaleAnimSet.start();
                    com.nineoldandroids.view.ViewPropertyAnimator.animate(contentView).setDuration(0L).translationY(0.0f).setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null);

                    lp.height = CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(context);
                    contentView.setLayoutParams(lp);
                }
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }
        });
    }

    /**
     * Only <div>, </div>, <br>, <br/> and &nbsp; are replaced. Other tags, and spellings such as
     * '<br />', stay in the text.
     */
    public static String htmlToInlineText(String html) {
        String text = "";
        if (html != null) {
            text = html.replace("<div>", " ").replace("</div>", "").replace("<br>", " ").replace("<br/>", " ").replace("&nbsp;", " ");
        }
        return text;
    }

    /**
     * Each CR and each LF becomes its own <br>, so a CR LF pair gives two. Spaces become &nbsp;,
     * so runs of spaces survive HTML whitespace collapsing. Null input throws.
     */
    public static String toHtmlLineBreaks(String text) {
        return text.replace("\n", "<br>").replace("\r", "<br>").replace(" ", "&nbsp;");
    }

    /**
     * Same replacements as htmlToInlineText, except that <div> and the <br> forms become '\n'
     * instead of a space.
     */
    public static String htmlToPlainText(String html) {
        String text = "";
        if (html != null) {
            text = html.replace("<div>", "\n").replace("</div>", "").replace("<br>", "\n").replace("<br/>", "\n").replace("&nbsp;", " ");
        }
        return text;
    }

    /**
     * CR is turned into LF first, so a CR LF pair leaves an empty line, which the blank test
     * skips. The first line holding any non-whitespace is returned untrimmed.
     */
    public static String getFirstNonBlankLine(String multiLineText) {
        String normalizedText = multiLineText.replace("\r", "\n");
        String[] lines = normalizedText.split("\n");
        for (String line : lines) {
            if (line != null && line.trim().length() > 0) {
                return line;
            }
        }
        return "";
    }

    /**
     * Drops everything up to and including the first non-blank line and joins the rest with <br/>:
     * 'Title\nA\nB' gives 'A<br/>B'. Blank lines after that first line stay as empty entries. With
     * getFirstNonBlankLine this splits text into a title and an HTML body.
     */
    public static String joinLinesWithBreaks(String multiLineText) {
        String normalizedText = multiLineText.replace("\r", "\n");
        String[] lines = normalizedText.split("\n");
        String resultText = "";
        boolean foundLine = false;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (foundLine) {
                resultText += line;
                if (i != lines.length - 1) {
                    resultText += "<br/>";
                }
            } else if (line != null && line.trim().length() > 0) {
                foundLine = true;
            }
        }
        return resultText;
    }

    /**
     * split drops trailing empty strings, so trailing newlines vanish: 'a\nb\n\n' gives 'a<br/>b'.
     */
    public static String joinLinesWithBr(String multiLineText) {
        String normalizedText = multiLineText.replace("\r", "\n");
        String[] lines = normalizedText.split("\n");
        String resultText = "";
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            resultText += line;
            if (i != lines.length - 1) {
                resultText += "<br/>";
            }
        }
        return resultText;
    }

    /**
     * Turns every &nbsp; entity back into a plain space.
     */
    public static String unescapeNbsp(String htmlStr) {
        return htmlStr.replace("&nbsp;", " ");
    }

    /**
     * Turns every plain space into &nbsp;; the reverse of unescapeNbsp.
     */
    public static String escapeSpaces(String text) {
        return text.replace(" ", "&nbsp;");
    }

    /**
     * Whether a call may be placed at once (ACTION_CALL). On Android 6 and later, CALL_PHONE is
     * granted at run time: without it, this asks for it and returns false.
     */
    public static boolean checkCallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Asks with request code 0. The answer arrives in the activity's permission result
        // callback, and this method does not place the call itself.
        activity.requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 0);
        return false;
    }

    public static void showMemberLimitDialog(final Activity activity) {
        // Two buttons: one dials the support line once checkCallPermission allows it, the other
        // has an empty handler.
        OperateDialog.getInstance(activity)
                .setOptionText("组织成员人数已达授权许可的上限，若要继续添加成员，请联系Acme客服。")
                .setPositiveButton("拨打客服电话", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_CALL dials immediately and needs the CALL_PHONE permission;
                        // without it the permission is asked for, and a later tap dials.
                        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:400-555-0100"));
                        if (checkCallPermission(activity))
                            activity.startActivity(intent);
                    }
                }).setCancelButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).show();
    }

    /**
     * Valid when there is no user or company info. With a paid time set, the number after the
     * first '-' in payed_level is the licensed user count. The result is valid when the current
     * total reaches that count or no count is set; without a paid time it stays false. Example: a
     * level ending in '-50' with 64 users is true, with 30 users false.
     */
    public static boolean isPaidLevelSatisfied() {
        boolean valid = false;
        UserProfile user = UserSession.getCurrentUser();
        int userCount = ChatDataManager.getInstance().countAllGroupUsers();

        if (user == null || user.getCom_info() == null) {
            valid = true;
        } else if (!TextUtils.isEmpty(user.getCom_info().getPayed_time())) {
            String payedLevel = user.getCom_info().getPayed_level();
            int payedUserCount = 0;
            int index = payedLevel.indexOf("-");
            if (index > 0 && index < payedLevel.length() - 1) {
                payedUserCount = Integer.valueOf(payedLevel.substring(index + 1));
            }
            valid = userCount >= payedUserCount || payedUserCount <= 0;
        }
        return valid;
    }

    /**
     * Whole-string match, ignoring case; the pattern is compiled on each call.
     */
    public static boolean matchesRegex(String regex, String text) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(text).matches();
    }

    /**
     * True for text that starts with '百度' followed by ':', a full-width '：' or '*'.
     */
    public static boolean matchesBaiduPrefix(String text) {
        String regex = "^百度(:|：|\\*)(.*)";
        return Pattern.compile(regex).matcher(text).matches();
    }

    public static boolean matchesGooglePrefix(String text) {
        String regex = "^谷歌(:|：|\\\\*)(.*)";
        return matchesRegex(regex, text);
    }

    public static boolean matchesInternalSearchPrefix(String text) {
        String regex = "^(内部搜索|搜索)(:|：|\\\\*)(.*)";
        return matchesRegex(regex, text);
    }

    /**
     * Puts the search URL prefix in place of the leading keyword; the rest of the text follows
     * without URL encoding.
     */
    public static String replaceBaiduPrefix(String text) {
        return text.replaceAll("^百度(:|：|\\\\*)", "https://www.baidu.com/s?wd=");
    }

    /**
     * Puts the search URL prefix in place of the leading keyword; the rest of the text follows
     * without URL encoding.
     */
    public static String replaceGooglePrefix(String text) {
        return text.replaceAll("^谷歌(:|：|\\\\*)", "https://www.google.com/search?q=");
    }

    /**
     * Removes a leading search keyword and its separator, leaving the query text.
     */
    public static String removeSearchPrefix(String text) {
        return text.replaceAll("^(内部搜索|搜索)(:|：|\\\\*)", "");
    }

    /**
     * Removes every '_notice' and then every 'iflow', ignoring case, wherever they occur.
     */
    public static String stripNoticeAndIflow(String keyString) {
        keyString = Pattern.compile("_notice", Pattern.CASE_INSENSITIVE).matcher(keyString).replaceAll("");
        keyString = Pattern.compile("iflow", Pattern.CASE_INSENSITIVE).matcher(keyString).replaceAll("");
        return keyString;
    }

    /**
     * Removes 'iflow', any digits after it and the following '_': 'iflow12_abc' gives 'abc'.
     */
    public static String stripIflowId(String keyString) {
        return Pattern.compile("iflow\\d*?_", Pattern.CASE_INSENSITIVE).matcher(keyString).replaceAll("");
    }

    /**
     * Cuts from the first '_' to the end: 'a_b_c' gives 'a'.
     */
    public static String stripUnderscoreSuffix(String keyString) {
        return Pattern.compile("_(.)*", Pattern.CASE_INSENSITIVE).matcher(keyString).replaceAll("");
    }

    /**
     * Everything after the third '.', so 'sum.table.items.amount' gives 'amount'; '' when there
     * are fewer than three dots.
     */
    public static String getSuffixAfterThirdDot(String text) {
        int index = -1;
        for (int i = 0; i < 3; i++) {
            // Each search starts one past the last dot found, so the loop stops on the third dot
            // or returns '' as soon as a dot is missing.
            index = text.indexOf('.', index + 1);
            if (index < 0) {
                return "";
            }
        }
        return text.substring(index + 1);
    }

    /**
     * Removes every 'Ⅱ' character from the payload.
     */
    public static String removeRomanNumeralII(String payload) {
        return Pattern.compile("Ⅱ", Pattern.CASE_INSENSITIVE).matcher(payload).replaceAll("");
    }

    /**
     * Case-insensitive search for 'detailsList' anywhere in the text.
     */
    public static boolean containsDetailsList(String html) {
        return Pattern.compile("detailsList", Pattern.CASE_INSENSITIVE).matcher(html).find();
    }

    /**
     * densityDpi from the context's resources, e.g. 480 on a density 3.0 screen.
     */
    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Inflates the whole gzip payload and decodes it with the platform default charset. Null or
     * empty input gives null. A corrupt or cut-off stream is logged, and whatever was inflated
     * before the error is returned.
     */
    public static String decompressGzipToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        GZIPInputStream gzipInputStream;
        try {
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            byte[] buffer = new byte[256];
            int count = 0;
            while ((count = gzipInputStream.read(buffer)) >= 0) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Maps a module's display name to its relative web path; unknown names give ''.
     */
    public static String mapModuleNameToPath(String userModuleName) {
        String remotePath = "";
        if (userModuleName.equals("文件")) {
            remotePath = "file/alllist";
        } else if (userModuleName.equals("邮箱")) {
            remotePath = "email/alllist";
        } else if (userModuleName.equals("任务")) {
            remotePath = "job/list";
        } else if (userModuleName.equals("项目")) {
            remotePath = "project/alllist";
        } else if (userModuleName.equals("日报")) {
            remotePath = "log/list";
        } else if (userModuleName.equals("工作计划")) {
            remotePath = "workplan/list";
        } else if (userModuleName.equals("日历")) {
            remotePath = "calendar/detail";
        } else if (userModuleName.equals("工作记录")) {
            remotePath = "workrecord/list";
        } else if (userModuleName.equals("执行力")) {
            remotePath = "analysis/list";
        } else if (userModuleName.equals("工作板")) {
            remotePath = "workboard/info";
        } else if (userModuleName.equals("公告")) {
            remotePath = "annouce/list";
        } else if (userModuleName.equals("考勤")) {
            remotePath = "kaoqin/list/1";
        } else if (userModuleName.equals("申请")) {
            remotePath = "shenpi/list";
        } else if (userModuleName.equals("客户")) {
            remotePath = "customer/list";
        } else if (userModuleName.equals("销售团队")) {
            remotePath = "salesteam/list";
        } else if (userModuleName.equals("销售机会")) {
            remotePath = "opportunity/alllist";
        } else if (userModuleName.equals("销售目标")) {
            remotePath = "salegoal/list";
        }
        return remotePath;
    }

    /**
     * A configured flow dev host replaces the default base and is reached over plain http.
     */
    public static String getWebBaseUrl() {
        String flowDevUrl = AppSettings.getFlowDevUrl();
        String baseUrl = "";
        if (flowDevUrl.equals("")) {
            baseUrl = "https://web.acme.example/mobile";
        } else {
            baseUrl = "http://" + flowDevUrl + "/mobile";
        }
        return baseUrl;
    }

    /**
     * Creates the X5 CookieSyncManager instance for the application, then removes all cookies from
     * the platform CookieManager.
     */
    public static void clearWebCookies() {
        CookieSyncManager.createInstance(IKanApplication.application);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * fastjson PropertyFilter that keeps a property only when it is non-null, not an empty String
     * and not an empty List. Values of other types pass whenever they are non-null.
     */
    public static class NonEmptyValueFilter implements PropertyFilter {
        @Override
        public boolean apply(Object obj, String name, Object value) {
            if (value != null) {
                if (value instanceof String) {
                    if (!((String)value).equals("")) {
                        return true;
                    }
                } else if (!(value instanceof List) || !((List) value).isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Listener whose onClick does nothing, for places that need a non-null click handler.
     */
    public static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }
}
