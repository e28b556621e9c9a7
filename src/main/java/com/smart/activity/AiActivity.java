/*
 * Drives an assistant chat screen with three stacked lists: a pull-to-refresh chat list, a match
 * list that filters apps by typed text, and a history list of earlier inputs. Every refresh goes
 * through suspendConnection, which has renderMessages clear chatItems and rebuild it from
 * buildWelcomeMessages plus the messages cached in ChatDataManager, inserting action buttons and
 * label rows after the messages they belong to. ChatAdapter picks a layout for each entry from its
 * Java class and its type, from and msg_type fields. serviceTarget switches between bot mode
 * (empty) and human-agent mode, and timeoutHandler ends agent mode after a minute without traffic.
 * AsyncTask subclasses send feedback, check-in queries, agent greetings, intent reports and
 * mark-all-read requests, and most of them trigger a re-render when they finish.
 */
package com.smart.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.AsyncSubmitTask;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.FeedManager;
import com.smart.base.FeedManager.FeedItem;
import com.smart.base.LocationBase.LocationContent;
import com.smart.base.Router;
import com.smart.base.ShakeDetector;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.content.AiAppContent.AiAppListContent;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.BaseContent;
import com.smart.content.BooleanHolder;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinListContent.CheckinItemContent;
import com.smart.content.GatherContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupChatContent.BotAction;
import com.smart.content.GroupChatContent.BotActionUrlItem;
import com.smart.content.GroupChatContent.Params;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.LabelContent;
import com.smart.content.UserContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.Adjuster.SuperTextView;
import com.smart.custom.CheckinDialog;
import com.smart.custom.CheckinDialog.CheckinCallback;
import com.smart.custom.CircleAvatar;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.ImagePreviewDialog.ImageItem;
import com.smart.custom.treeview.CustomApplicationFormView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.StarAppSyncRequest;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Several methods cast getParent() to SmartCoverTabActivity to reach the keyboard, voice state and
 * input field, so this activity has to be hosted as a child of that tab activity.
 */
public class AiActivity extends GroupsBaseActivity {
    private PullToRefreshListView chatList;
    private ListView matchList;
    private ListView historyList;
    private ChatAdapter chatAdapter;
    private MatchAdapter matchAdapter;
    private HistoryAdapter historyAdapter;
    /**
     * Backs ChatAdapter and mixes GroupChatContent, BotAction, LabelContent and BooleanHolder
     * entries. getItemViewType chooses a layout with instanceof checks, so a new entry class also
     * needs a branch there. renderMessages clears and refills the list on every refresh, so
     * nothing added elsewhere survives the next render.
     */
    private ArrayList<Object> chatItems = new ArrayList<Object>();
    // Track image items for gallery viewer
    private ArrayList<GroupChatContent> picItems = new ArrayList<GroupChatContent>();
    /**
     * ListView uses these ids as indexes into its recycling pools, so each must stay between 0 and
     * viewTypeCount - 1.
     */
    private final int sendTextViewType = 0;
    private final int avatarTextViewType = 1;
    private final int feedViewType = 2;
    private final int waitingViewType = 3;
    private final int wantViewType = 4;
    private final int labelViewType = 5;
    private final int imageViewType = 6;
    private final int chatAiViewType = 7;
    private final int handleViewType = 8;
    private final int taskViewType = 9;
    private final int feedNewViewType = 10;
    private final int textViewType = 11;
    /**
     * Must be at least the highest view type id plus one. With ids 0 to 11 that is 12, and a
     * smaller value would break ListView's view recycling.
     */
    private int viewTypeCount = 12;
    /**
     * Maps each ChatViewHolder to the message it last showed. bindHolderContent writes it, and
     * buildSendView is its only caller.
     */
    public HashMap<Object, Object> holderContents = new HashMap<Object, Object>();
    /**
     * setLabel fills this list with the apps that match the typed text, and MatchAdapter shows it.
     */
    public ArrayList<AiAppListContent> matchItems = new ArrayList<AiAppListContent>();
    private RelativeLayout rootLayout;
    /**
     * loadHistory copies the stored assistant input history into this list. HistoryAdapter shows
     * it, and a tap on a row puts that text back into the parent's input field.
     */
    private ArrayList<String> historyItems = new ArrayList<String>();
    /**
     * Holds messages not sent by "botai", keyed by mid. It is cleared and refilled on each render,
     * and the action buttons of any message get their query from the entry with the same mid.
     */
    private HashMap<String, GroupChatContent> userMessagesByMid = new HashMap<String, GroupChatContent>();
    /**
     * Holds "botai" messages keyed by mid. When an action button is tapped, bindFeedItem uses the
     * action's mid to find the answer whose intent list is reported by GatherTask.
     */
    private HashMap<String, GroupChatContent> botMessagesByMid = new HashMap<String, GroupChatContent>();
    private RelativeLayout historyRoot;
    private TextView clearHistoryView;
    /**
     * Type of the rating row built by helpfulLabel. buildLabelView wires its two options to
     * FeedbackTask.
     */
    private final String helpfulType = "helpful";
    /**
     * A String entry equal to this value is mapped to waitingViewType by getItemViewType.
     */
    private final String thinkingType = "thinking";
    private CustomApplicationFormView jobFeedbackTree;
    /**
     * These public type strings are stored in BotAction.type and LabelContent.type.
     * getItemViewType, buildLabelView and bindFeedItem compare against them with equals, so the
     * spelling has to match exactly.
     */
    public static final String appType = "app";
    public static final String handleType = "handle";
    public static final String feedType = "feed";
    public static final String taskType = "task";
    public static final String manpowerType = "manpower";
    /**
     * Holds the starred actions keyed by Android route. loadBotActions rebuilds it from
     * ChatDataManager, and the star icons in MatchAdapter and bindFeedItem check whether a route
     * is present.
     */
    private HashMap<String, BotAction> botActionMap;
    /**
     * These are pseudo sender ids for locally built welcome messages. getItemViewType maps both to
     * textViewType, and buildTextView styles the header row larger and bold and makes it open the
     * settings page.
     */
    private static final String headerFrom = "HEADER";
    private static final String customFrom = "CUSTOM";
    /**
     * buildLabelView compares the tapped text against this value to send the agent request. The
     * option is added only while customerOnline is true.
     */
    private static final String helpLabel = "人工帮助";
    /**
     * Sizes are converted from dp to pixels once, when the class loads, and the layout code in the
     * adapters reuses them.
     */
    private static int largeMargin = CommonUtils.dpToPx(12.0F);
    private static int mediumMargin = CommonUtils.dpToPx(10.0F);
    private static int smallPadding = CommonUtils.dpToPx(6.0F);
    private static int spacingLarge = CommonUtils.dpToPx(16.0F);
    private static int tinyMargin = CommonUtils.dpToPx(3.0F);
    private static int smallMargin = CommonUtils.dpToPx(9.0F);
    private static int labelLeftMargin = CommonUtils.dpToPx(10.0F);
    private static int labelPaddingH = CommonUtils.dpToPx(12.0F);
    private static int labelHeight = CommonUtils.dpToPx(30.0F);
    /**
     * Lower bounds that bindImage applies when it scales an image down or enlarges a tiny one.
     */
    private static int minImageWidth = CommonUtils.dpToPx(50.0F);
    private static int minImageHeight = CommonUtils.dpToPx(50.0F);
    /**
     * The check-in dialog's onPhotoTaken callback sets both locations. buildCheckinItem reads them
     * when the photo result comes back in onActivityResult.
     */
    private LocationContent checkinLocation = null;
    private LocationContent checkinLocationInfo = null;
    /**
     * A user-scoped setting stores the date string saved when the check-in dialog last showed.
     * showCheckinIfNeeded compares it with today's date, so the dialog appears at most once a day.
     */
    private static String checkinDialogFlagKey = "is_today_show_check_dialog";
    private CheckinDialog checkinDialog;
    /**
     * Photo path taken from the check-in dialog callback. On request code 8 it is turned into a
     * temporary upload image.
     */
    private String pendingFilePath;
    private CheckinItemContent checkinItem;
    /**
     * Time in milliseconds of the last config reload. onUserChanged reloads again once more than
     * five minutes have passed.
     */
    private long lastRefreshTime = 0;
    /**
     * Set in initViews from the screen width. bindImage uses both values as the largest image box.
     */
    private int maxImageWidth = 0;
    private int maxImageHeight = 0;
    private ImagePreviewDialog photoViewer;
    /**
     * An empty string means bot mode. Otherwise it holds the agent's id, which sendUserMessage
     * targets, which renderMessages checks to hide the search and rating rows, and which
     * onCustomEvent uses to filter incoming "chatAi" messages.
     */
    private String serviceTarget = "";
    /**
     * onCustomEvent updates this from messages with msg_type "chatAiForTest". It decides whether
     * helpLabel is offered on the next render.
     */
    private boolean customerOnline = false;
    /**
     * Upper bound for bubble text width: 90% of the width returned for topActivity with 0 dp
     * subtracted. It is computed once, when the field is initialised.
     */
    private int maxTextWidth = (int) (CommonUtils.getScreenWidthMinusDp(topActivity, 0) * 0.9);
    /**
     * Registered in onUserChanged and unregistered in onPause. A shake asks the parent tab to show
     * its voice state.
     */
    private ShakeDetector shakeDetector;
    private SensorManager sensorManager;
    /**
     * Non-null while an agent greeting is being fetched. While it is set, onCustomEvent starts no
     * second greeting for repeated mode-switch messages.
     */
    private CustomerGreetTask customerTask;
    /**
     * buildLabelView's click handler compares these texts with equals, so they work both as
     * display labels and as keys.
     */
    private String baiduLabel = "百度一下";
    private String internalSearchLabel = "内部搜索";
    private String manpowerRequestMessage = "你好，我需要人工服务！";
    /**
     * Every message this handler receives ends agent mode: it clears serviceTarget and, if an
     * agent was set, posts a local notice. what 1 carries the waiting view in obj and hides it,
     * while what 0 carries no view. Callers remove both codes and queue a new one-minute message
     * after each agent exchange, so agent mode lasts as long as traffic keeps coming.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                RelativeLayout root = (RelativeLayout) msg.obj;
                root.setVisibility(View.GONE);
            }
            // The check runs before the reset, so the notice is posted only when agent mode was
            // actually active. addLocalMessage then re-renders through onCustomEvent.
            if (!serviceTarget.equals("")) {
                addLocalMessage("客服顾问已经退出，由我继续为您服务。", "custom");
            }
            serviceTarget = "";
            super.handleMessage(msg);
        }
    };

    /**
     * Each call schedules a bot status check, reloads starred actions, re-renders without
     * scrolling, may reload the config, clears notifications and starts the shake sensor.
     */
    @Override
    public void onUserChanged(boolean bBind) {

        // The delay is posted on timeoutHandler, so removeCallbacksAndMessages in onDestroy
        // cancels it if the activity is destroyed within the 4 s.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSync();
            }
        }, 4000);
        loadBotActions();
        suspendConnection(false);
        long nowTime = System.currentTimeMillis();
        // A reload happens when the flag is set or more than 300000 ms have passed. For example, a
        // call 4 minutes after the last reload skips it, while one 6 minutes after reloads and
        // resets lastRefreshTime.
        if (AppConstants.needReloadConfig || nowTime - lastRefreshTime > 5 * 60 * 1000) {
            // refresh local application config
            AppConstants.needReloadConfig = false;
            lastRefreshTime = nowTime;
            ChatDataManager.getInstance().createJobListTask().execute2();
            ChatDataManager.getInstance().loadAppConfig(null).execute2();
        }
        NotificationHelper.getInstance().clearAll();
        // Paired with unregisterListener in onPause, so the accelerometer is only listened to
        // between this call and the next pause.
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {

        super.onPause();
        sensorManager.unregisterListener(shakeDetector);
    }

    /**
     * The activity builds its views and the image dialog first and creates the shake detector and
     * sensor manager after them. Both must exist before onUserChanged registers the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ChatDataManager.getInstance().clearRecentMessages();
        setContentView(R.layout.activity_ai);
        initViews();
        // A single preview dialog is reused for every image tap; showImageViewer passes it the
        // full picture list each time.
        photoViewer = new ImagePreviewDialog(topActivity);
        // create shake listener
        shakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                SmartCoverTabActivity tabActivity = (SmartCoverTabActivity) getParent();
                tabActivity.showVoiceState();
            }
        });
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    private void initViews() {
        // The image box is the screen width minus 120 dp, with a height of 4/3 of that width. For
        // example, a width of 600 px gives a height of 800 px.
        maxImageWidth = CommonUtils.getScreenWidthMinusDp(topActivity, 120);
        maxImageHeight = maxImageWidth * 4 / 3;
        rootLayout = (RelativeLayout) findViewById(R.id.ai_root);
        chatList = (PullToRefreshListView) findViewById(R.id.chat_list);
        // Pulling down clears the recent messages and re-renders. renderMessages ends with
        // finishRefresh, which stops the refresh indicator.
        chatList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ChatDataManager.getInstance().clearRecentMessages();
                suspendConnection(false);
            }
        });
        matchList = (ListView) findViewById(R.id.match_list);
        historyList = (ListView) findViewById(R.id.histroy_list);
        historyRoot = (RelativeLayout) findViewById(R.id.histroy_root);
        clearHistoryView = (TextView) findViewById(R.id.clear_histroy);
        // After the history is cleared, loadHistory finds it empty and switches back to the chat
        // list.
        clearHistoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatDataManager.getInstance().clearAiChatHistory();
                loadHistory();
                CommonUtils.showShortToast("清空成功");
            }
        });

        chatAdapter = new ChatAdapter();
        // The footer is added before setAdapter, because older Android versions only accept footer
        // views added before an adapter is set.
        addFooter(chatList);
        chatList.setAdapter(chatAdapter);
        matchAdapter = new MatchAdapter();
        matchList.setAdapter(matchAdapter);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        // Touching the chat list brings up the parent's keyboard. Returning false leaves the touch
        // to the list, so scrolling and taps still work.
        chatList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                restoreConnection();

                return false;
            }
        });
    }

    /**
     * Despite its name, this only asks the parent tab activity to show the keyboard. Taps on chat
     * rows call it so the input field is ready afterwards.
     */
    public void restoreConnection() {
        SmartCoverTabActivity tabActivity = (SmartCoverTabActivity) getParent();
        tabActivity.showKeyboard();
    }

    private void addFooter(ListView view) {
        view.addFooterView(getLayoutInflater().inflate(R.layout.ai_footview_item, null));
    }


    /**
     * The common refresh path: it rebuilds chatItems from ChatDataManager's messages, notifies the
     * adapter and scrolls to the last chat entry only when isNewMessage is true. Lifecycle
     * methods, server events, broadcasts and task callbacks all refresh the screen through it.
     */
    private void suspendConnection(boolean isNewMessage) {
        // load cached chat messages
        renderMessages(ChatDataManager.getInstance().getMessages());
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        scrollChatToBottom(isNewMessage);
    }

    /**
     * Selecting chatItems.size() - 1 targets the last chat entry; the footer after it is not
     * selected.
     */
    private void scrollChatToBottom(boolean isNewMessage) {
        if (isNewMessage) {
            chatList.setSelection(chatItems.size() - 1);
        }
    }

    /**
     * Jumps to the last matching app after setLabel refilled the list.
     */
    private void scrollMatchToBottom(boolean isNewMessage) {
        if (isNewMessage) {
            matchList.setSelection(matchItems.size() - 1);
        }
    }

    /**
     * Whether the message time lies within the last minute.
     */
    private boolean isRecent(String msgDateTimeValue) {
        // The time is read as epoch milliseconds. A value that cannot be parsed becomes 0, which
        // counts as long ago, so the message is never treated as recent.
        long startTicks = CommonUtils.parseLongOrDefault(msgDateTimeValue, 0L);
        return (System.currentTimeMillis() - startTicks) < 60 * 1000;
    }

    /**
     * Always adds the greeting header first. If there are no handle feeds, other feeds or today's
     * tasks, it adds a done notice and app links. Otherwise it adds labelled sections for handle
     * feeds, today's tasks and other feeds, each followed by its label row.
     */
    private void buildWelcomeMessages() {
        GroupChatContent headMsg = new GroupChatContent();
        headMsg.setFrom(headerFrom);
        headMsg.setContent("你好，" + UserSession.getCurrentUser().getNickname());
        headMsg.setParams(new Params());
        chatItems.add(headMsg);

        // compose a custom welcome message
        FeedManager.refreshItems();
        // FeedManager.refreshItems runs first, so both feed lists and the badge count use fresh
        // counts.
        final ArrayList<FeedItem> handleItems = getHandleFeeds();
        final ArrayList<FeedItem> feedItems = getOtherFeeds();
        final ArrayList<JobItemContent> taskItems = getTodayTasks();

        // The tab badge is refreshed each time the welcome block is rebuilt, so it follows every
        // re-render.
        CommonUtils.updateTabBadgeCount();

        // add later items label
        int jobLaterCount = getLaterTaskCount();

        // This branch is taken only when all three lists are empty; otherwise each non-empty list
        // gets its own section below.
        if (handleItems.isEmpty() && feedItems.isEmpty() && taskItems.isEmpty()) {
            // all items are handled.

            GroupChatContent empty = new GroupChatContent();
            empty.setFrom(customFrom);
            empty.setContent("你已经处理今天所有的工作，放松一下吧!");
            empty.setParams(new Params());
            chatItems.add(empty);

            // new task
            final BotAction task = new BotAction();
            // An action of type appType falls through to feedViewType in getItemViewType.
            // bindFeedItem then shows a star and opens the Android route on tap.
            task.setTitle("新建任务");
            task.setType(appType);
            BotActionUrlItem taskUrl = new BotActionUrlItem();
            taskUrl.setAndroid("job/create");
            taskUrl.setIos("job/create");
            taskUrl.setWeb("job/create");
            task.setUrl(taskUrl);
            chatItems.add(task);

            // add later tasks link
            if (jobLaterCount > 0) {
                // This link is added only when jobLaterCount is above zero, so it never leads to
                // an empty list.
                final BotAction tasksLater = new BotAction();
                tasksLater.setTitle("以后的任务");
                tasksLater.setType(appType);
                BotActionUrlItem taskUrlLater = new BotActionUrlItem();
                taskUrlLater.setAndroid("job/list/1");
                taskUrlLater.setIos("job/list/1");
                taskUrlLater.setWeb("job/list/1");
                tasksLater.setUrl(taskUrlLater);
                chatItems.add(tasksLater);
            }

            // past tasks
            final BotAction tasksDone = new BotAction();
            tasksDone.setTitle("回顾已完成的任务");
            tasksDone.setType(appType);
            BotActionUrlItem taskUrlDone = new BotActionUrlItem();
            taskUrlDone.setAndroid("job/list/2");
            taskUrlDone.setIos("job/list/2");
            taskUrlDone.setWeb("job/list/2");
            tasksDone.setUrl(taskUrlDone);
            chatItems.add(tasksDone);

            // history feed
            final BotAction history = new BotAction();
            history.setTitle("查看历史动态");
            history.setType(appType);
            BotActionUrlItem historyUrl = new BotActionUrlItem();
            historyUrl.setAndroid("history/list");
            historyUrl.setIos("history/list");
            historyUrl.setWeb("history/list");
            history.setUrl(historyUrl);
            chatItems.add(history);
        }

        else {
            // handle feeds
            if (!handleItems.isEmpty()) {
                // countHandleItems adds up the counts of all handle feeds rather than counting
                // entries. For example, two feeds with counts 2 and 3 give 5.
                GroupChatContent handleLabel = new GroupChatContent();
                handleLabel.setFrom(customFrom);
                handleLabel.setContent("有" + countHandleItems() + "个事情正等待你处理");
                handleLabel.setParams(new Params());
                chatItems.add(handleLabel);

                // add horizontal list
                final BotAction handleList = new BotAction();
                // A single BotAction carries every handle feed. buildHandleView lays them out side
                // by side in one row.
                handleList.setType(handleType);
                handleList.setHandle(handleItems);
                chatItems.add(handleList);

            }

            // tasks today
            if (!taskItems.isEmpty()) {
                GroupChatContent taskLabel = new GroupChatContent();
                taskLabel.setFrom(customFrom);
                taskLabel.setContent("你今天有" + taskItems.size() + "个待办任务");
                taskLabel.setParams(new Params());
                chatItems.add(taskLabel);
                // Only the first task is flagged bFirst, so buildTaskView gives it the larger top
                // margin that separates it from the label above.
                for (int n = 0; n < taskItems.size(); ++n) {
                    final BotAction taskItem = new BotAction();
                    taskItem.setTask(taskItems.get(n));
                    taskItem.setType(taskType);
                    if (n == 0) {
                        taskItem.setbFirst(true);
                    }
                    else {
                        taskItem.setbFirst(false);
                    }
                    chatItems.add(taskItem);
                }
                LabelContent taskLabels = new LabelContent();
                taskLabels.setType(taskType);
                // The anonymous ArrayList subclass captures jobLaterCount, so that variable must
                // stay effectively final. buildLabelView matches the second entry with startsWith
                // because the count is appended to it.
                taskLabels.setLabel_list(new ArrayList<String>() {{
                    add("新建");
                    if (jobLaterCount > 0) {
                        add("以后的任务" + "(" + jobLaterCount + ")");
                    }
                }});
                chatItems.add(taskLabels);
            }

            // add feed items
            if (!feedItems.isEmpty()) {
                GroupChatContent tip = new GroupChatContent();
                tip.setContent("以下动态需要你关注");
                tip.setFrom(customFrom);
                tip.setParams(new Params());
                chatItems.add(tip);

                // idx marks the first feed of the section for the larger top margin in
                // buildFeedNewView.
                int idx = 0;
                // add feed items
                for (FeedItem feedItem : feedItems) {
                    final BotAction feed = new BotAction();

                    // append item count
                    String count = "";
                    // Counts above 99 are clipped for the title, so 150 becomes "(99)".
                    // buildFeedNewView shows the FeedItem's own title and unclipped count rather
                    // than this title.
                    if (feedItem.getCount() > 99) {
                        count = "99";
                    }
                    else {
                        count = feedItem.getCount() + "";
                    }
                    feed.setTitle(feedItem.getTitle() + "(" + count + ")");
                    feed.setType(feedType);
                    feed.setFeed(feedItem);
                    chatItems.add(feed);
                    if (idx == 0) {
                        feed.setbFirst(true);
                    }
                    else {
                        feed.setbFirst(false);
                    }
                    idx++;
                }

                // add feed labels
                final LabelContent feedLabels = new LabelContent();
                feedLabels.setType(feedType);
                // buildLabelView handles these texts: the first with equals, the second with
                // startsWith.
                feedLabels.setLabel_list(new ArrayList<String>() {{
                    add("历史动态");
                    add("全部标记为已读");
                }});
                chatItems.add(feedLabels);
            }
        }
    }

    /**
     * Delegates to the list's addEmptyHintView; nothing else in this class calls it.
     */
    public void stopRefresh() {
        chatList.addEmptyHintView();

    }

    /**
     * Scans from the end and returns the mid of the newest "botai" message, or "" for a null or
     * empty list or when no bot message exists. renderMessages uses it so the search and rating
     * rows appear only under the latest answer.
     */
    public String findLastBotMid(ArrayList<GroupChatContent> messages) {

        if (messages == null || messages.size() == 0) {
            return "";
        }

        for (int n = messages.size() - 1; n >= 0; --n) {

            GroupChatContent message = messages.get(n);
            if (message.getFrom().equals("botai")) {
                return message.getMid();
            }
        }

        return "";
    }

    /** The rating under the bot's answer: 有用 first, its opposite second. */
    private LabelContent helpfulLabel(GroupChatContent answer, String question) {
        // The answer itself is stored so buildLabelView can read its feedback flags and
        // FeedbackTask can submit its origin, content and params. The order of the two options
        // matters because FeedbackTask works with their index tags.
        LabelContent rating = new LabelContent();
        rating.setChat(answer);
        rating.setMsg(question);
        rating.setType(helpfulType);
        rating.setLabel_list(new ArrayList<String>() {{
            add("有用");
            add("没用");
        }});
        return rating;
    }

    /**
     * Returns the text of the newest message whose sender is the current user, or "". That text
     * becomes the query for the search labels under the latest answer.
     */
    public String findLastUserContent(ArrayList<GroupChatContent> messages) {
        if (messages == null || messages.size() == 0) {
            return "";
        }

        for (int n = messages.size() - 1; n >= 0; --n) {
            GroupChatContent message = messages.get(n);
            if (message.getFrom().equals(UserSession.getUserId())) {
                return message.getContent();
            }
        }

        return "";
    }

    /**
     * add received messages.
     */
    private void renderMessages(ArrayList<GroupChatContent> messages) {
        // Both lists are rebuilt from scratch, so picItems stays in message order for the gallery
        // in showImageViewer.
        chatItems.clear();

        // image list
        picItems.clear();

        // add static messages
        buildWelcomeMessages();

        // Both values are computed once over the whole message list before the loop, so every
        // message is compared with the same newest bot mid and question.
        final String lastMid = findLastBotMid(messages);
        final String lastMsg = findLastUserContent(messages);

        // add received message items
        if (messages != null && !messages.isEmpty()) {
            // split messages into user side and server side map
            userMessagesByMid.clear();
            // Every message must have a non-null from here: the split loop calls getFrom before
            // the null check in the next loop.
            for (int n = 0; n < messages.size(); ++n) {
                GroupChatContent item = messages.get(n);
                if (!item.getFrom().equals("botai")) {
                    userMessagesByMid.put(item.getMid(), item);
                } else {
                    botMessagesByMid.put(item.getMid(), item);
                }
            }

            for (int index = 0; index < messages.size(); ++index) {
                GroupChatContent item = messages.get(index);

                if (item == null) {
                    continue;
                }

                // handle special unknown response
                if (item.getParams().getMsg_type().equals("unknown")) {
                    // inject example query
                    ArrayList<BotAction> items = new ArrayList<BotAction>();
                    // A message with msg_type "unknown" gets a single example link to
                    // "aiguide/detail" set on its own params. bindFeedItem skips intent reporting
                    // for exactly that route.
                    BotAction example = new BotAction();
                    example.setTitle("查看示例");
                    BotActionUrlItem url = new BotActionUrlItem();
                    url.setAndroid("aiguide/detail");
                    url.setIos("aiguide/detail");
                    url.setWeb("aiguide/detail");
                    example.setUrl(url);
                    items.add(example);
                    item.getParams().setItems(items);
                }

                // Picture messages are collected in display order, which showImageViewer uses to
                // build the gallery list and find the start index.
                if (item.getParams().getMsg_type().equals("pic")) {
                    picItems.add(item);
                }

                // A message from the current user that is both last and under a minute old gets a
                // BooleanHolder after it, which shows the waiting row. For example, a message sent
                // 30 s ago shows the row, while one sent 2 minutes ago is rendered with its
                // actions like any other message.
                if (currentUser != null &&
                        item.getFrom().equals(currentUser.getId())) {

                    if (index == messages.size() - 1 && isRecent(item.getTime())) {
                        // last messages
                        chatItems.add(item);

                        BooleanHolder holder = new BooleanHolder();
                        // Only "chatAi" type messages set the flag. In buildHelpfulView the flag
                        // starts the one-minute timeout that hides the waiting row and ends agent
                        // mode.
                        if (item.getType().equals("chatAi")) {
                            holder.setFlag(true);
                        }
                        chatItems.add(holder);
                    } else {
                        // append all messages
                        chatItems.add(item);
                        if (item.getParams() != null) {

                            ArrayList<BotAction> actionItems = item.getParams().getItems();
                            if (actionItems != null && !actionItems.isEmpty()) {
                                ArrayList<BotAction> groups = actionItems;
                                // add userContent
                                for (int n = 0; n < groups.size(); ++n) {
                                    // Each action button gets the question from the user message
                                    // with the same mid, plus the mid itself. bindFeedItem needs
                                    // both to report the chosen intent through GatherTask.
                                    BotAction action = groups.get(n);
                                    GroupChatContent user = userMessagesByMid.get(item.getMid());
                                    if (user != null) {
                                        action.setQuery(user.getContent());
                                    }
                                    action.setMid(item.getMid());
                                    chatItems.add(action);
                                }
                            }

                            // add label
                            if (item.getMid().equals(lastMid) &&
                                    item.getFrom().equals("botai") &&
                                    serviceTarget.equals("")) {
                                // This row is added only under the newest bot answer and only in
                                // bot mode. It carries the last user text as the search query and
                                // is followed by the rating row.
                                final LabelContent help = new LabelContent();
                                help.setChat(item);
                                help.setMsg(lastMsg);
                                help.setType(manpowerType);
                                // The agent option depends on customerOnline at render time, so a
                                // change to that flag shows up only on the next render.
                                help.setLabel_list(new ArrayList<String>() {{
                                    add(baiduLabel);
                                    add(internalSearchLabel);
                                    if (customerOnline) {
                                        add(helpLabel);
                                    }
                                }});
                                chatItems.add(help);
                                chatItems.add(helpfulLabel(item, lastMsg));
                            }
                        }
                    }

                } else {
                    // Messages from anyone other than the current user take this path, including
                    // bot, agent and local messages. They are always added as-is, followed by
                    // their action buttons and, for the newest bot answer, the two label rows.
                    chatItems.add(item);
                    // add button list
                    if (item.getParams() != null) {
                        ArrayList<BotAction> actionItems = item.getParams().getItems();
                        if (actionItems != null && !actionItems.isEmpty()) {

                            ArrayList<BotAction> groups = actionItems;
                            // add userContent
                            for (int n = 0; n < groups.size(); ++n) {
                                BotAction action = groups.get(n);
                                GroupChatContent user = userMessagesByMid.get(item.getMid());
                                if (user != null) {
                                    action.setQuery(user.getContent());
                                }
                                action.setMid(item.getMid());
                                chatItems.add(action);
                            }
                        }

                        // add label
                        if (item.getMid().equals(lastMid) &&
                                item.getFrom().equals("botai") &&
                                serviceTarget.equals("")) {
                            final LabelContent help = new LabelContent();
                            help.setChat(item);
                            help.setMsg(lastMsg);
                            help.setType(manpowerType);
                            help.setLabel_list(new ArrayList<String>() {{
                                add(baiduLabel);
                                add(internalSearchLabel);
                                if (customerOnline) {
                                    add(helpLabel);
                                }
                            }});
                            chatItems.add(help);
                            chatItems.add(helpfulLabel(item, lastMsg));
                        }
                    }
                }
            }
        }

        // disable refresh icon
        chatList.finishRefresh();
    }

    /**
     * handle all actions from server
     */
    @Override
    public boolean onCustomEvent(Object obj) {
        // Handles every server or local chat event. The order of the checks matters: a single
        // attached action opens at once, a typed "quit" or a "quit" message leaves agent mode, a
        // mode-switch message enters it, and "chatAi" messages from anyone but the agent are
        // dropped. The final chain decides whether to re-render and scroll.
        if (obj instanceof GroupChatContent) {
            GroupChatContent chatContent = (GroupChatContent) obj;
            if (chatContent != null) {
                // open the only attached action directly
                if (chatContent.getParams().getItems() != null &&
                        chatContent.getParams().getItems().size() == 1) {
                    // Only the case of exactly one attached action opens a route. Messages with
                    // several actions just render them as buttons.
                    BotAction action = chatContent.getParams().getItems().get(0);
                    Router.getInstance().open(action.getUrl().getAndroid());
                }

                // handle quit request
                if (chatContent.getContent().toLowerCase().equals("quit") &&
                        !serviceTarget.equals("")) {
                    // In agent mode, typing "quit" in any letter case rewrites that same message
                    // into a local notice with msg_type "quit". The next check then clears
                    // serviceTarget.
                    chatContent.setContent("客服顾问已经退出，由我继续为您服务。");
                    chatContent.setFrom("custom");
                    chatContent.getParams().setMsg_type("quit");
                    ChatDataManager.getInstance().addMessage(chatContent);
                }

                // quit from manpower mode
                if (chatContent.getParams().getMsg_type().equals("quit")) {
                    serviceTarget = "";
                }

                // switch connection target
                else if (chatContent.getParams().getMsg_type().equals("chatAiForManagerPower")) {
                    // Agent mode starts with the message's target and a one-minute timer. Removing
                    // both message codes first leaves only one pending timeout.
                    serviceTarget = chatContent.getTarget();
                    timeoutHandler.removeMessages(0);
                    timeoutHandler.removeMessages(1);
                    timeoutHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
                    // A greeting is fetched only when a target exists and no greeting task is
                    // already running.
                    if (!serviceTarget.equals("") && customerTask == null) {
                        customerTask = new CustomerGreetTask(serviceTarget);
                        customerTask.execute();
                    }
                }

                // handle response from other user
                else if (chatContent.getRoute().equals("chatAi")) {

                    // In bot mode serviceTarget is "", so any "chatAi" message with a non-empty
                    // sender is dropped. Returning false skips the base handler and the re-render.
                    if (!chatContent.getFrom().equals(serviceTarget)) {
                        // ignore messages from other sides.
                        return false;
                    }
                    serviceTarget = chatContent.getFrom();
                    timeoutHandler.removeMessages(0);
                    timeoutHandler.removeMessages(1);
                    timeoutHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
                    // Only messages that ChatDataManager accepts as chat-ai messages are stored;
                    // the timer is refreshed either way.
                    if (ChatDataManager.getInstance().isChatAiMessage(chatContent)) {
                        ChatDataManager.getInstance().addMessage(chatContent);
                    }
                }

                // update chat help status
                if (chatContent.getParams().getMsg_type().equals("chatAiForTest")) {
                    // A status reply only updates customerOnline and does not re-render. This
                    // if-chain is separate from the one above, so quit and mode-switch messages
                    // still reach the re-render branches.
                    customerOnline = chatContent.isAi_customer_online();
                }

                else if (chatContent.getType().equals("task_notice")) {
                    // quote message scrolling
                    suspendConnection(false);
                }
                else {
                    // includes regular message scrolling
                    suspendConnection(true);
                }
            }
        }
        // The base class handles every event except dropped "chatAi" messages from non-agents.
        return super.onCustomEvent(obj);
    }

    private void bindHolderContent(ChatAdapter.ChatViewHolder holder, GroupChatContent item) {
        holderContents.put(holder, item);
    }

    /**
     * Rebuilt as a new map on each call. Actions are keyed by Android route, so a later action
     * with the same route replaces an earlier one. Every stored action needs a non-null url.
     */
    private void loadBotActions() {
        botActionMap = new HashMap<String, BotAction>();
        ArrayList<BotAction> actions = new ArrayList<BotAction>();
        actions.addAll(ChatDataManager.getInstance().getBotActionList());
        if (actions != null && !actions.isEmpty()) {
            for (BotAction action : actions) {
                botActionMap.put(action.getUrl().getAndroid(), action);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.magnify_fade_out);
    }

    /**
     * Back exits the whole app through AppExitHelper instead of finishing this tab, and returning
     * true stops the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppExitHelper.exitApp();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Matches apps whose name, or failing that any alias, contains target, ignoring names and
     * aliases that start with "#". A name that matches but starts with "#" still gets the alias
     * check. For example, target "ab" matches name "xaby". A target starting with "#" clears the
     * matches but leaves the visible list unchanged, and a null target throws.
     */
    public void setLabel(String target) {
        // filter aiApp
        matchItems.clear();
        ArrayList<AiAppListContent> items = ChatDataManager.getInstance().getAiAppList();
        if (items != null &&
                !items.isEmpty() &&
                !target.startsWith("#")) {
            for (AiAppListContent item : items) {
                if (item.getName().contains(target) && !item.getName().startsWith("#")) {
                    matchItems.add(item);
                } else if (!item.getAliases().isEmpty()) {
                    for (String alias : item.getAliases()) {
                        if (alias.contains(target) && !alias.startsWith("#")) {
                            matchItems.add(item);
                            // The loop stops at the first matching alias, so an app is added at
                            // most once.
                            break;
                        }
                    }
                }
            }

            // An empty target makes contains match every name, so the chat list is shown
            // explicitly in that case even though matchItems is full.
            if (TextUtils.isEmpty(target) || matchItems.isEmpty()) {
                chatList.setVisibility(View.VISIBLE);
                matchList.setVisibility(View.GONE);
            } else {
                matchList.setVisibility(View.VISIBLE);
                chatList.setVisibility(View.GONE);
            }
            matchAdapter.notifyDataSetChanged();
            scrollMatchToBottom(true);
        }
    }

    private class MatchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return matchItems.size();
        }

        @Override
        public Object getItem(int position) {
            return matchItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MatchViewHolder holder;
            if (convertView == null) {
                holder = new MatchViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_match, null);
                holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.item_root);
                holder.favStar = (ImageView) convertView.findViewById(R.id.fav_star);
                holder.contentView = (SuperTextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (MatchViewHolder) convertView.getTag();
            }

            final AiAppListContent item = (AiAppListContent) getItem(position);
            final String route = item.getRoute_url();

            // The star is reset to empty before the starred check, because a recycled row may
            // still show a filled star.
            holder.favStar.setImageResource(R.drawable.btn_star_blue_nx);
            holder.favStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the star toggles it: the route is removed or a BotAction is added
                    // with the same route for all three platforms. The map is then reloaded, the
                    // starred apps are synced to the server and the rows are redrawn.
                    if (botActionMap.get(route) != null) {
                        // remove it.
                        ChatDataManager.getInstance().removeBotAction(route);
                        loadBotActions();
                        StarAppSyncRequest request = new StarAppSyncRequest();
                        request.execute2();
                        notifyDataSetChanged();
                    } else {
                        // add
                        BotAction action = new BotAction();
                        action.setTitle(item.getName());
                        BotActionUrlItem url = new BotActionUrlItem();
                        url.setAndroid(route);
                        url.setIos(route);
                        url.setWeb(route);
                        action.setUrl(url);
                        ChatDataManager.getInstance().addBotAction(action);
                        loadBotActions();
                        StarAppSyncRequest request = new StarAppSyncRequest();
                        request.execute2();
                        notifyDataSetChanged();
                    }
                }
            });

            if (botActionMap.get(route) != null) {
                holder.favStar.setImageResource(R.drawable.btn_star_blue_p);
            }
            holder.contentView.setText(item.getName());
            holder.itemRoot.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After the route opens, the chat list comes back 200 ms later and the
                    // keyboard is requested.
                    Router.getInstance().open(route);
                    matchList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatList.setVisibility(View.VISIBLE);
                            matchList.setVisibility(View.GONE);
                        }
                    }, 200);
                    restoreConnection();
                }
            });

            return convertView;
        }

        private class MatchViewHolder {
            RelativeLayout itemRoot;
            ImageView favStar;
            SuperTextView contentView;
        }
    }

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 for a null list; the list is created with the field, so this normally just
            // gives its size.
            return historyItems == null ? 0 : historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            if (convertView == null) {
                holder = new HistoryViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_histroy, null);
                holder.historyText = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.historyText.getLayoutParams();
            // Only the last row gets a bottom margin of spacingLarge. Rows are recycled, so every
            // other row has it set back to zero.
            if (position == getCount() - 1) {
                params.setMargins(mediumMargin, 0, mediumMargin, spacingLarge);
            } else {
                params.setMargins(mediumMargin, 0, mediumMargin, 0);
            }

            final String text = (String) getItem(position);
            holder.historyText.setText(text);
            holder.historyText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    SmartCoverTabActivity tabActivity = (SmartCoverTabActivity) getParent();
                    tabActivity.setInputText(text);
                }
            });
            return convertView;
        }

        private class HistoryViewHolder {
            TextView historyText;
        }
    }

    public void loadHistory() {
        // content.getData() must not be null, because addAll would throw.
        AiChatHistroyContent content = ChatDataManager.getInstance().getAiChatHistory();
        historyItems.clear();
        historyItems.addAll(content.getData());
        // The history overlay is shown only when entries exist. Otherwise showChatView hides it
        // and shows the chat list.
        if (historyItems.size() > 0) {
            historyAdapter.notifyDataSetChanged();
            historyRoot.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.VISIBLE);
            chatList.setVisibility(View.GONE);
            matchList.setVisibility(View.GONE);
        } else {
            showChatView();
        }
    }

    public void showChatView() {
        historyRoot.setVisibility(View.GONE);
        chatList.setVisibility(View.VISIBLE);
        matchList.setVisibility(View.GONE);
    }

    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatItems == null ? 0 : chatItems.size();
        }

        @Override
        public Object getItem(int position) {
            return chatItems.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The order of the checks decides the layout. BooleanHolder and the thinking string get
         * the waiting row, labels get the label row, BotActions are split by type, and chat
         * messages are split by type, msg_type and sender. A String other than thinkingType
         * reaches the final return.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof String) {
                if (item.equals(thinkingType)) {
                    return waitingViewType;
                }
            } else if (item instanceof BooleanHolder) {
                return waitingViewType;
            } else if (item instanceof LabelContent) {
                LabelContent label = (LabelContent) item;
                return labelViewType;
            } else if (item instanceof BotAction) {
                // handle maps to handleViewType, task to taskViewType and feed to feedNewViewType.
                // Every other type, including appType, maps to feedViewType, which bindFeedItem
                // renders.
                return ((BotAction) item).getType().equals(handleType) ? handleViewType : ((BotAction) item).getType().equals(taskType) ? taskViewType : ((BotAction) item).getType().equals(feedType) ? feedNewViewType : feedViewType;
            } else if (item instanceof GroupChatContent) {
                GroupChatContent chat = (GroupChatContent) item;

                // A "chatAi" message with an empty target becomes an empty row. This check runs
                // before the picture check, so it wins even for a picture.
                if (chat.getType().equals("chatAi") && chat.getTarget().equals("")) {
                    return chatAiViewType;
                }

                if (chat.getParams().getMsg_type().equals("pic")) {
                    return imageViewType;
                }

                // Bot, local, agent and sendToAiCustomer messages get the avatar bubble. The
                // header and custom pseudo senders get plain text, and everything else counts as
                // sent by the user.
                if (chat.getFrom().equals("botai")
                        || chat.getFrom().equals("custom")
                        || chat.getFrom().equals("customer")
                        || chat.getParams().getMsg_type().equals("sendToAiCustomer")) {
                    return avatarTextViewType;
                } else if (chat.getFrom().equals(headerFrom)) {
                    // build login title
                    return textViewType;
                } else if (chat.getFrom().equals(customFrom)) {
                    // build login title
                    return textViewType;
                } else {
                    return sendTextViewType;
                }

            }

            return sendTextViewType;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getView dispatches on the same id getItemViewType returned, so each builder receives
            // a convertView it created itself.
            int viewType = getItemViewType(position);
            if (viewType == sendTextViewType) {
                return buildSendView(position, convertView);
            } else if (viewType == avatarTextViewType) {
                return buildAvatarTextView(position, convertView);
            } else if (viewType == textViewType) {
                return buildTextView(position, convertView);
            } else if (viewType == feedViewType) {
                return buildFeedView(position, convertView);
            } else if (viewType == waitingViewType) {
                return buildHelpfulView(position, convertView);
            } else if (viewType == wantViewType) {
                return buildWantView(position, convertView);
            } else if (viewType == labelViewType) {
                return buildLabelView(position, convertView);
            } else if (viewType == imageViewType) {
                return buildImageView(position, convertView);
            } else if (viewType == chatAiViewType) {
                return buildEmptyView(position, convertView);
            } else if (viewType == handleViewType) {
                return buildHandleView(position, convertView);
            } else if (viewType == taskViewType) {
                return buildTaskView(position, convertView);
            } else if (viewType == feedNewViewType) {
                return buildFeedNewView(position, convertView);
            }
            return null;
        }

        private View buildSendView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_send_item, null);
                holder.meText = (TextView) convertView.findViewById(R.id.me_text);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            GroupChatContent chatContent = (GroupChatContent) getItem(position);
            // Records which message this recycled holder now shows, in holderContents.
            bindHolderContent(holder, (GroupChatContent) getItem(position));
            holder.meText.setText(chatContent.getContent());
            // send message text
            return convertView;
        }

        /**
         * The layout holds no bound fields; the row exists only to occupy the position of a hidden
         * "chatAi" message.
         */
        private View buildEmptyView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_empty_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            return convertView;
        }

        private View buildFeedNewView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_feed_new_item, null);
                holder.feedRoot = (LinearLayout) convertView.findViewById(R.id.feed_root);
                holder.feedContent = (TextView) convertView.findViewById(R.id.feed_content);
                holder.feedCount = (TextView) convertView.findViewById(R.id.feed_count);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            BotAction action = (BotAction) getItem(position);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.feedRoot.getLayoutParams();
            // The first row of a section gets largeMargin (12 dp). The others get spacingLarge -
            // mediumMargin, which is 16 - 10 = 6 dp.
            if (action.isbFirst()) {
                params.topMargin = largeMargin;
            } else {
                params.topMargin = spacingLarge - mediumMargin;
            }

            // The row shows the FeedItem's own count and title, not the BotAction's title, and a
            // tap opens the feed.
            final FeedItem feed = action.getFeed();
            holder.feedCount.setText(feed.getCount() + "");
            holder.feedContent.setText(feed.getTitle());
            holder.feedRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFeed(feed);
                }
            });
            return convertView;
        }

        private View buildHandleView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_handle_item, null);
                holder.handleRoot = (LinearLayout) convertView.findViewById(R.id.handle_root);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            BotAction action = (BotAction) getItem(position);
            // Old children are removed because a recycled row may still hold another set. One
            // child is inflated per handle feed on every bind.
            holder.handleRoot.removeAllViews();
            int count = action.getHandle().size();
            for (int i = 0; i < count; ++i) {
                final FeedItem feed = action.getHandle().get(i);
                View child = getLayoutInflater().inflate(R.layout.children_handle_item, null);
                TextView handleCount = (TextView) child.findViewById(R.id.handle_count);
                handleCount.setText(feed.getCount() + "");
                TextView handleName = (TextView) child.findViewById(R.id.handle_name);
                handleName.setText(feed.getTitle());
                RelativeLayout root = (RelativeLayout) child.findViewById(R.id.handle_root);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();
                // For example, with three items the left and right margins are 12/3, 9/3 and 9/12
                // dp. With a single item only the first branch applies, giving 12/3.
                if (i == 0) {
                    params.leftMargin = largeMargin;
                    params.rightMargin = tinyMargin;
                } else if (i == count - 1) {
                    params.leftMargin = smallMargin;
                    params.rightMargin = largeMargin;
                } else {
                    params.leftMargin = smallMargin;
                    params.rightMargin = tinyMargin;
                }
                root.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFeed(feed);
                    }
                });

                holder.handleRoot.addView(child);
            }
            return convertView;
        }

        /**
         * One holder class serves every view type, and each builder fills only the fields its
         * layout has. Separate recycling pools per view type keep a holder from reaching a builder
         * that expects other fields.
         */
        private class ChatViewHolder {
            TextView meText;
            TextView sendText;
            TextView wantText;
            TextView timeText;
            TextView contentText;
            RelativeLayout contentRoot;
            RelativeLayout favRoot;
            RelativeLayout waitingRoot;
            ImageView favIcon;
            ImageView chatImage;
            LinearLayout extraLayout;
            LinearLayout spareLayout;
            LinearLayout labelRoot;
            RelativeLayout chatImageRoot;
            CircleAvatar avatar;
            LinearLayout handleRoot;
            LinearLayout taskTopRoot;
            RelativeLayout taskRoot;
            RelativeLayout finishRoot;
            RelativeLayout otherRoot;
            TextView taskTime;
            TextView taskContent;
            LinearLayout feedRoot;
            TextView feedContent;
            TextView feedCount;
        }

        private View buildTaskView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_task_item, null);
                holder.taskRoot = (RelativeLayout) convertView.findViewById(R.id.task_root);
                holder.taskTopRoot = (LinearLayout) convertView.findViewById(R.id.task_top_root);
                holder.taskTime = (TextView) convertView.findViewById(R.id.task_time);
                holder.taskContent = (TextView) convertView.findViewById(R.id.task_content);
                holder.finishRoot = (RelativeLayout) convertView.findViewById(R.id.finish_root);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            BotAction action = (BotAction) getItem(position);
            final JobItemContent task = action.getTask();
            // Both dates come from the task and may be empty. The branches below choose a display
            // from whichever are present.
            String startDate = action.getTask().getStart_date();
            String endDate = action.getTask().getEnd_date_normal();
            holder.taskContent.setText(task.getContent());

            // Same section spacing as buildFeedNewView: 12 dp for the first task, 6 dp for the
            // rest.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.taskTopRoot.getLayoutParams();
            if (action.isbFirst()) {
                params.topMargin = largeMargin;
            } else {
                params.topMargin = spacingLarge - mediumMargin;
            }

            // An expired task shows a fixed label. Otherwise both times are shown on two lines, or
            // only the start time. With only an end date, the time is shown when the task starts
            // and ends on the same day and the month and day otherwise. With neither date the
            // field is empty.
            if (task.isJobExired()) {
                holder.taskTime.setText("过期");
            } else {
                // format display time
                String taskTime = "";
                if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
                    taskTime = CommonUtils.toTimeOnly(startDate) + "\n" +
                            CommonUtils.toTimeOnly(endDate);
                } else if (!TextUtils.isEmpty(startDate)) {
                    taskTime = CommonUtils.toTimeOnly(startDate);
                } else if (!TextUtils.isEmpty(endDate)) {
                    // end date same day case
                    if (task.isStartEndSameday()) {
                        taskTime = CommonUtils.toTimeOnly(endDate);
                    } else {
                        taskTime = CommonUtils.toMonthDay(endDate);
                    }
                }
                holder.taskTime.setText(taskTime);
            }

            // set background according to priority
            if (task.isJobExired()) {
                // An expired task always gets the expired background, whatever its level. After
                // that, both important levels share one background, and anything else gets the
                // normal one with dark text.
                holder.taskTime.setBackgroundResource(R.drawable.ai_task_time_expire_bg);
                holder.taskTime.setTextColor(Color.WHITE);
            } else if (task.getLevel().equals("3-very_important") || task.getLevel().equals("2-important")) {
                holder.taskTime.setBackgroundResource(R.drawable.ai_task_time_important_bg);
                holder.taskTime.setTextColor(Color.WHITE);
            } else {
                holder.taskTime.setBackgroundResource(R.drawable.ai_task_time_normal_bg);
                holder.taskTime.setTextColor(0xff333333);
            }

            // The row opens the job detail, the finish area completes the job (with the feedback
            // form if the job needs one), and the time field opens the job time setting.
            holder.taskRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openJobDetail(task.getId());
                }
            });

            holder.finishRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onJobClick(task);
                }
            });

            holder.taskTime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startSettingJobTime(topActivity,
                            task.getId(),
                            true);
                }
            });
            return convertView;
        }

        private View buildTextView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_text_item, null);
                holder.sendText = (TextView) convertView.findViewById(R.id.send_text);
                holder.otherRoot = (RelativeLayout) convertView.findViewById(R.id.other_root);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) getItem(position);
            // Both branches set the listener, text size and typeface, because a recycled view can
            // move between the header and custom rows.
            if (item.getFrom().equals(headerFrom)) {
                // header opens the settings page
                holder.sendText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("set/detail");
                    }
                });

                holder.sendText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0F);
                holder.sendText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.sendText.setOnClickListener(new CommonUtils.NoOpClickListener());
                holder.sendText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
                holder.sendText.setTypeface(Typeface.DEFAULT);
            }
            holder.sendText.setText(item.getContent());
            return convertView;
        }

        private View buildAvatarTextView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_text_item_ex, null);
                holder.sendText = (TextView) convertView.findViewById(R.id.send_text);
                holder.otherRoot = (RelativeLayout) convertView.findViewById(R.id.other_root);
                holder.avatar = (CircleAvatar) convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) getItem(position);
            holder.sendText.setText(item.getContent());
            // "botai" and "custom" messages show the app icon. The agent's "customer" messages and
            // sendToAiCustomer messages show the manpower avatar.
            if (item.getFrom().equals("botai") ||
                    item.getFrom().equals("custom")) {
                holder.avatar.setImageBitmap(resourceHolder.getResourceBitmap(topActivity, R.drawable.icon));
            } else {
                holder.avatar.setImageBitmap(resourceHolder.getResourceBitmap(topActivity, R.drawable.manpower));
            }
            holder.avatar.setBorder(0xffeeeeee, 1);
            return convertView;
        }

        private View buildLabelView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_label_item, null);
                holder.labelRoot = (LinearLayout) convertView.findViewById(R.id.label_root);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            final LabelContent label = (LabelContent) getItem(position);

            // Children are rebuilt on every bind, so the row always matches the label list of its
            // LabelContent.
            holder.labelRoot.removeAllViews();

            // Collects the two rating views of this row only, so FeedbackTask can colour and
            // disable them after a successful submit.
            final ArrayList<TextView> helpfulViews = new ArrayList<TextView>();

            for (int j = 0; j < label.getLabel_list().size(); j++) {
                View child = getLayoutInflater().inflate(R.layout.listarray_ai_label_child_item, null);
                final TextView labelView = (TextView) child.findViewById(R.id.text_view);
                final String labelText = label.getLabel_list().get(j);
                labelView.setText(labelText);
                // The tag holds the option index as "0" or "1". FeedbackTask compares it with the
                // flag, which is "1" for 有用 (index 0) and "0" for the other option (index 1), so
                // the tapped view is the one whose tag differs from the flag.
                labelView.setTag(j + "");

                labelView.setPadding(labelPaddingH, smallPadding, labelPaddingH, smallPadding);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
                labelView.setGravity(Gravity.CENTER);

                if (label.getType().equals(manpowerType)) {
                    labelView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The three manpower options: send the agent request with the current
                            // serviceTarget, open the local search with the stored question, or
                            // open a web search page with the question appended to its address.
                            if (labelText.equals(helpLabel)) {
                                // send message to the service target
                                sendMessageWithTarget(manpowerRequestMessage);
                            } else if (labelText.equals(internalSearchLabel)) {
                                // jump to local search page.
                                ActivityNavigator.startSearch(topActivity, label.getMsg(), "");
                            } else if (labelText.equals(baiduLabel)) {
                                // jump to baidu search web page
                                String url = "https://www.baidu.com/s?wd=" + label.getMsg();
                                ActivityNavigator.startWebApp(topActivity, url, "百度一下");
                            }
                        }
                    });
                } else if (label.getType().equals(helpfulType)) {
                    // An earlier choice is coloured: index 0 when marked helpful, index 1 when
                    // marked unhelpful. Both options are disabled once either flag is set, so an
                    // answer can be rated only once.
                    if (label.getChat().isFeedback_helpful() && j == 0) {
                        labelView.setTextColor(0xff4385f5);
                    } else if (label.getChat().isFeedback_unhelpful() && j == 1) {
                        labelView.setTextColor(0xff4385f5);

                    }
                    if (label.getChat().isFeedback_helpful() || label.getChat().isFeedback_unhelpful()) {
                        labelView.setEnabled(false);
                    } else {
                        labelView.setEnabled(true);
                    }
                    helpfulViews.add(labelView);
                    labelView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedbackTask task = new FeedbackTask(label.getChat(),
                                    labelView.getText().toString().equals("有用") ? "1" : "0",
                                    helpfulViews);
                            task.execute();
                        }
                    });
                } else if (label.getType().equals(feedType)) {
                    labelView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Feed label actions match the texts set in buildWelcomeMessages;
                            // mark-all-read runs MarkAllReadTask, which re-renders on success.
                            if (labelView.getText().toString().equals("历史动态")) {
                                Router.getInstance().open("history/list");
                            } else if (labelView.getText().toString().startsWith("全部标记为已读")) {
                                // mark all feeds as read.
                                new MarkAllReadTask().execute(new Void[0]);
                            }
                        }
                    });
                } else if (label.getType().equals(taskType)) {
                    labelView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "新建" is matched exactly, while the later-tasks label is matched by
                            // prefix because its count is appended.
                            if (labelView.getText().toString().equals("新建")) {
                                // create a new task
                                Router.getInstance().open("job/create");
                            } else if (labelView.getText().toString().startsWith("以后的任务")) {
                                // open later task list
                                Router.getInstance().open("job/list/1");
                            }
                        }
                    });
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, labelHeight);
                params.gravity = Gravity.CENTER_VERTICAL;
                params.leftMargin = labelLeftMargin;
                // The final height is largeMargin + spacingLarge, which is 28 dp, replacing the
                // labelHeight passed to the constructor.
                params.height = largeMargin + spacingLarge;
                holder.labelRoot.addView(child, params);
            }

            return convertView;
        }

        private View buildImageView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_item_img, null);
                holder.chatImage = (ImageView) convertView.findViewById(R.id.chat_img);
                holder.chatImageRoot = (RelativeLayout) convertView.findViewById(R.id.chat_img_root);
                holder.avatar = (CircleAvatar) convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            // Picture rows always show the manpower avatar, whoever sent the picture.
            holder.avatar.setImageBitmap(resourceHolder.getResourceBitmap(topActivity, R.drawable.manpower));
            holder.avatar.setBorder(0xffeeeeee, 1);
            bindImage(holder, (GroupChatContent) getItem(position));
            return convertView;
        }

        private void bindImage(ChatViewHolder holder, final GroupChatContent item) {
            // Scales the picture into a box of maxImageWidth by maxImageHeight while keeping its
            // ratio. For example, with a 600×800 box a 1200×900 image becomes 600×450, and a
            // 300×1600 image becomes 150×800, raised to minImageWidth if that is larger. A tiny
            // image gets minImageWidth as its width and a height from its ratio: 30×15 with a
            // minimum of 150 becomes 150×75.
            int width = (int) CommonUtils.parseFloatOrDefault(item.getParams().getWidth(), 0.0F);
            int height = (int) CommonUtils.parseFloatOrDefault(item.getParams().getHeight(), 0.0F);
            // When the height parses as 0, ratio is infinite, or NaN when the width is also 0. The
            // int casts below then give Integer.MAX_VALUE or 0.
            float ratio = (float) width / height;

            if (width > maxImageWidth && height > maxImageHeight) {
                // Comparing ratios decides which side limits the image. If the box is relatively
                // wider than the image, the height is fixed and the width follows; otherwise the
                // width is fixed.
                if ((float) maxImageWidth / maxImageHeight > ratio) {
                    height = maxImageHeight;
                    width = (int) (height * ratio);
                } else {
                    width = maxImageWidth;
                    height = (int) (width / ratio);
                }
            } else if (width > maxImageWidth) {
                width = maxImageWidth;
                height = (int) (width / ratio);
                if (height < minImageHeight) {
                    height = minImageHeight;
                }
            } else if (height > maxImageHeight) {
                height = maxImageHeight;
                width = (int) (height * ratio);
                if (width < minImageWidth) {
                    width = minImageWidth;
                }
            } else if (width < minImageWidth && height < minImageHeight) {
                width = minImageWidth;
                height = (int) (width / ratio);
            }

            // The size is applied to the image container rather than to the ImageView, so a
            // transparent placeholder holds the space until the image loads.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.chatImageRoot.getLayoutParams();
            params.width = width;
            params.height = height;
            holder.chatImageRoot.setLayoutParams(params);

            ImageLoader.getInstance().displayImage(item.getParams().getFile_url(),
                    holder.chatImage,
                    DefaultBitmaps.getTransparent(),
                    resourceHolder);

            holder.chatImageRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageViewer(item, photoViewer);
                }
            });
        }

        /**
         * Show image viewer over all chat images, starting at the given one.
         */
        private void showImageViewer(GroupChatContent item, ImagePreviewDialog photoViewer) {
            // Builds the gallery from picItems and skips a picture whose URL equals the entry just
            // before it. The start index points to the tapped message's entry even when that
            // message was skipped. For example, with pictures A(m1), A(m2), B(m3), tapping m2
            // gives [A, B] and index 0.
            ArrayList<ImageItem> webImages = new ArrayList<ImageItem>();
            int imageIndex = 0;

            for (GroupChatContent img : picItems) {

                if (webImages.size() == 0 ||
                        !img.getParams().getFile_url().equals(
                                webImages.get(webImages.size() - 1).url)) {

                    webImages.add(new ImageItem(img.getParams().getFile_url(),
                            img.getParams().getSize()));
                } else {
                    if (item.getMid().equals(img.getMid())) {
                        imageIndex = webImages.size() - 1;
                    }
                    continue;
                }

                if (item.getMid().equals(img.getMid())) {
                    imageIndex = webImages.size() - 1;
                }
            }

            // The tapped message is passed along with the list and index.
            photoViewer.showImages(webImages, imageIndex, item);
        }

        private View buildWantView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_want_item, null);
                holder.wantText = (TextView) convertView.findViewById(R.id.want_text);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            GroupChatContent chatContent = (GroupChatContent) getItem(position);
            // chat content
            holder.wantText.setText(chatContent.getContent());
            // The empty listener makes the text clickable, so it consumes taps on itself.
            holder.wantText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

        private View buildFeedView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_feed_item, null);
                holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
                holder.contentText = (TextView) convertView.findViewById(R.id.content);
                holder.feedCount = (TextView) convertView.findViewById(R.id.feed_count);
                holder.contentRoot = (RelativeLayout) convertView.findViewById(R.id.content_root);
                holder.favRoot = (RelativeLayout) convertView.findViewById(R.id.fav_root);
                holder.favIcon = (ImageView) convertView.findViewById(R.id.fav_icon);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            BotAction item = (BotAction) getItem(position);
            bindFeedItem(item, holder);
            return convertView;
        }

        /**
         * The icon, count visibility, background, time and width are reset on every bind, because
         * recycled rows may come from another action type. The count text itself is never set
         * here; only its visibility follows getCount().
         */
        private void bindFeedItem(final BotAction item, final ChatViewHolder holder) {
            holder.contentText.setText(item.getTitle());

            if (item.getType().equals(appType)) {
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.getCount())) {
                holder.feedCount.setVisibility(View.VISIBLE);
            } else {
                holder.feedCount.setVisibility(View.GONE);
            }

            holder.contentRoot.setBackgroundResource(R.drawable.ai_text_bg);
            holder.timeText.setVisibility(View.GONE);
            holder.contentText.setMaxWidth(maxTextWidth);

            // handle feed fav icon
            if (item.getType().equals(appType)) {
                // A filled star removes the route on tap and an empty star adds this action.
                // Either way the map is reloaded, synced and the rows redrawn, so the icon flips
                // at once.
                if (botActionMap.get(item.getUrl().getAndroid()) != null) {
                    holder.favIcon.setImageResource(R.drawable.btn_star_blue_p);
                    holder.favRoot.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatDataManager.getInstance().removeBotAction(item.getUrl().getAndroid());
                            loadBotActions();
                            StarAppSyncRequest request = new StarAppSyncRequest();
                            request.execute2();
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.favRoot.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatDataManager.getInstance().addBotAction(item);
                            loadBotActions();
                            StarAppSyncRequest request = new StarAppSyncRequest();
                            request.execute2();
                            notifyDataSetChanged();
                        }
                    });
                    holder.favIcon.setImageResource(R.drawable.btn_star_blue_nx);
                }
                // assign the same color
                holder.contentText.setTextColor(Color.WHITE);
            } else if (item.getType().equals(feedType)) {
                // Feed actions get a gray background and blue text. App actions keep the default
                // background with white text.
                holder.contentRoot.setBackgroundResource(R.drawable.ai_text_gray_bg_empty);
                holder.contentText.setTextColor(0xff4385f5);
            }

            holder.contentRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A non-empty route opens directly. If the action's mid leads to a bot answer
                    // whose first intent is not the example guide link, the query, the chosen
                    // route and all offered intents are reported. Without a route, feed or handle
                    // actions open their feed and task actions open the job.
                    if (!TextUtils.isEmpty(item.getUrl().getAndroid())) {
                        // open application directly.
                        Router.getInstance().open(item.getUrl().getAndroid());

                        // handle ai gather result data
                        GroupChatContent callbackContent = botMessagesByMid.get(item.getMid());
                        if (callbackContent != null) {
                            ArrayList<BotAction> intents = callbackContent.getParams().getItems();
                            if (intents != null &&
                                    !intents.isEmpty()) {
                                if (intents.get(0).getUrl() == null || !"aiguide/detail".equals(intents.get(0).getUrl().getAndroid())) {
                                    GatherTask gather = new GatherTask(item.getQuery(),
                                            item.getUrl().getAndroid(),
                                            intents);
                                    gather.execute();
                                }
                            }
                        }
                    } else if (item.getType().equals(feedType) || item.getType().equals(handleType)) {
                        // open the feed directly
                        openFeed(item.getFeed());
                    } else if (item.getType().equals(taskType)) {
                        // open job detail
                        openJobDetail(item.getTask().getId());
                    }

                    restoreConnection();
                }
            });

        }

        /**
         * Draws the waiting row after the newest user message. With the flag set, it cancels
         * pending timeouts and queues a what-1 message carrying the row, so after a minute the
         * handler hides it and ends agent mode. Every rebind of this row restarts that minute.
         */
        private View buildHelpfulView(int position, View convertView) {
            ChatViewHolder holder;
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_ai_helpful_item, null);
                holder.waitingRoot = (RelativeLayout) convertView.findViewById(R.id.waiting_root);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            BooleanHolder waitFlag = (BooleanHolder) getItem(position);
            // Without the flag the row is shown the same way, but no timeout is queued.
            if (waitFlag.getFlag()) {
                timeoutHandler.removeMessages(1);
                timeoutHandler.removeMessages(0);
                holder.waitingRoot.setVisibility(View.VISIBLE);
                Message msg = timeoutHandler.obtainMessage();
                msg.obj = holder.waitingRoot;
                msg.what = 1;
                timeoutHandler.sendMessageDelayed(msg, 1 * 60 * 1000);
            } else {
                holder.waitingRoot.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    public void onJobClick(final JobItemContent item) {
        // Jobs that need feedback open a form first, and completeJob runs only on its submit.
        // Other jobs complete at once with empty extras.
        if (item.isJobDoneFeedback()) {
            // show feedback forms
            showJobFeedback(item);
        } else {
            // complete job without feedback
            completeJob(item, "");
        }
    }

    /**
     * show job done feedback application
     */
    public void showJobFeedback(final JobItemContent item) {
        // At most one form exists at a time: a second tap is ignored until a non-animated hide
        // resets the field and re-renders.
        if (jobFeedbackTree == null) {
            jobFeedbackTree = new CustomApplicationFormView(topActivity,
                    rootLayout,
                    item.getJobDoneTemplateId(),
                    item,
                    new CustomApplicationFormView.FormListener() {
                        @Override
                        public void onHide(boolean animated) {

                            if (!animated) {
                                jobFeedbackTree = null;
                                suspendConnection(false);
                            }
                        }

                        @Override
                        public void onShow(boolean animated) {

                        }

                        @Override
                        public void onSubmit(String formData, Object item) {
                            // The form hands back the job it was opened for, and completeJob
                            // receives the entered form data as extras.
                            JobItemContent refItem = (JobItemContent) item;
                            completeJob(refItem, formData);
                        }
                    }
            );
            jobFeedbackTree.show(true);
        }
    }

    /**
     * Marks the current user's owner entry "5-complete" at once and re-renders. Offline, or for
     * ids starting with "offline", the task is completed locally and the callback reports success
     * immediately. Online, an AsyncSubmitTask sends the change, and on failure the entry goes back
     * to "3-accept" with a toast. Nothing happens when the user is not an owner. currentUser must
     * be non-null.
     */
    public void completeJob(final JobItemContent item, final String extras) {
        GroupInfoContent.GroupUser tempUser = item.findOwner(currentUser.getId());

        AsyncSubmitTask.SubmitCallback workSubmitCallback = new AsyncSubmitTask.SubmitCallback() {
            @Override
            public void onResult(GroupInfoContent.GroupUser requestUser, boolean isUpdateStatus) {

                if (isUpdateStatus) {
                    // reload local task list
                    markJobComplete(item);
                    suspendConnection(false);
                } else {
                    // failed upload
                    tempUser.setStatu("3-accept");
                    CommonUtils.showToast("任务完成失败，请重新提交", 10);


                    suspendConnection(false);
                }
            }

            @Override
            public void onStart() {
            }
        };


        // Read before branching, but used only online, where it must be non-null: its record id is
        // sent only when its task id equals this job's id.
        WorksInOneDayContent workContent = ChatDataManager.getInstance().getWorksInOneDay();

        if (tempUser != null) {
            tempUser.setStatu("5-complete");

            if (!CommonUtils.isNetworkConnected(topActivity) ||
                    item.getId().startsWith("offline")) {
                TaskSyncTask.completeTask(topActivity,
                        item.getId(),
                        "",
                        extras);

                workSubmitCallback.onResult(tempUser, true);

            } else {
                String taskRecordId = null;
                if (item.getId().equals(workContent.getTask_id())) {
                    taskRecordId = workContent.getId();
                }

                AsyncSubmitTask submit = new AsyncSubmitTask(null,
                        "5-complete",
                        tempUser,
                        "",
                        item.getId(),
                        extras,
                        taskRecordId,
                        workSubmitCallback);
                // Runs on the shared BaseRequest executor rather than AsyncTask's default serial
                // one.
                submit.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }

            // mark local task status as complete
            suspendConnection(false);
        }
    }

    /**
     * Sets only the local status of the current user's owner entry; the callback re-renders after
     * it.
     */
    public void markJobComplete(JobItemContent item) {
        GroupInfoContent.GroupUser tempUser = item.findOwner(currentUser.getId());
        if (tempUser != null) {
            tempUser.setStatu("5-complete");
        }
    }

    /**
     * Chooses a screen from the feed type. Exact type strings are checked before the isTableApp,
     * isIflow, hybrid and system predicates, so the order of the branches decides which one wins.
     * "消息" feeds open nothing. Several app branches open only when AppSettings finds a matching
     * config.
     */
    private void openFeed(FeedItem item) {
        if (item.getType().equals("公告")) {
            // Several announcements open the list. A single one opens its detail using the first
            // cached key with prefix "an", and nothing opens when no such key exists.
            if (item.getCount() > 1) {
                Router.getInstance().open("annouce/list");
            } else {
                String itemId = getFeedItemId(item);
                if (!itemId.equals("")) {
                    String tinyId = CommonUtils.extractIdFromKey(itemId);
                    Router.getInstance().open("annouce/detail/" + tinyId);
                }
            }
        } else if (item.getType().equals("申请")) {
            ActivityNavigator.startHistoryFeed(topActivity, "flow");
        } else if (item.getType().equals("TYPE_FEED_APPLICATION_HANDLE")) {
            Router.getInstance().open("shenpi/list/1");
        } else if (item.getType().equals("消息")) {
            // messages need no action here
        } else if (item.getType().equals("TYPE_FEED_TASK")) {
            ActivityNavigator.startHistoryFeed(topActivity, "task");
        } else if (item.getType().equals("TYPE_FEED_CHECKIN")) {
            Router.getInstance().open("kaoqin/list/1");
        } else if (item.getType().equals("TYPE_FEED_CUSTOMER")) {
            ActivityNavigator.startHistoryFeed(topActivity, "customer");
        } else if (item.getType().equals("TYPE_FEED_WORK_RECORD")) {
            ActivityNavigator.startHistoryFeed(topActivity, "workrecord");
        } else if (item.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
            ActivityNavigator.startHistoryFeed(topActivity, "workhandover");
        } else if (item.getType().equals("工作计划")) {
            ActivityNavigator.startHistoryFeed(topActivity, "workplan");
        } else if (item.getType().equals("TYPE_FEED_PAY_EXPIRE")) {
            ActivityNavigator.startHistoryFeed(topActivity, "tuishiben");
        } else if (item.getType().equals("TYPE_FEED_JOIN")) {
            ActivityNavigator.startManageJoinOrganization(topActivity);
        } else if (item.getType().equals("TYPE_FEED_BIRTHDAY")) {
            // open customer birthday list
            Router.getInstance().open("customer/alllist/1");

            // mark birthday feed as read
            ChatDataManager.getInstance().saveBirthdayIgnoreDate(CommonUtils.getCurrentDateTime());

            // Zeroing the count and notifying shows the cleared count at once, without a full
            // re-render.
            item.setCount(0);
            chatAdapter.notifyDataSetChanged();
        } else if (item.getType().equals("工作记录")) {
            // open workboard list
            Router.getInstance().open("workrecord/list/0/0/0");
        } else if (item.getType().equals("TYPE_FEED_DAILY_LOG")) {
            ActivityNavigator.startHistoryFeed(topActivity, "dailylog");
        } else if (item.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
            ActivityNavigator.startHistoryFeed(topActivity, "salechance");
        } else if (item.getType().equals("TYPE_FEED_SALE_TARGET")) {
            ActivityNavigator.startHistoryFeed(topActivity, "salestarget");
        } else if (item.getType().equals("项目")) {
            ActivityNavigator.startHistoryFeed(topActivity, "project");
        } else if (item.getType().equals("邮箱")) {
            Preferences preferences = Preferences.getPreferences(topActivity);
            // Opens the inbox of the default mail account; without preferences or a default
            // account the tap does nothing.
            if (preferences != null && preferences.getDefaultAccount() != null) {
                Account account = preferences.getDefaultAccount();
                LocalSearch localSearch = new LocalSearch(account.getInboxFolderName());
                localSearch.addAllowedFolder(account.getInboxFolderName());
                localSearch.addAccountUuid(account.getUuid());

                // open email list
                ActivityNavigator.startMailList(topActivity, localSearch, false);
            }
        } else if (item.isTableApp()) {
            ApplicationConfigItem appItem = AppSettings.getTableAppByShowId(item.getTableShowId());
            if (appItem != null) {
                ActivityNavigator.startHistoryFeed(topActivity, item.getType());
            }
        } else if (item.isTableUpdate()) {
            // open custom application list directly
            ApplicationConfigItem appItem = AppSettings.getTableAppByShowId(item.getTableShowId());
            if (appItem != null) {
                Router.getInstance().open("table/list/" + appItem.getApp_id());
            }
        } else if (item.isIflow2App()) {
            ApplicationConfigItem appItem = AppSettings.getIflow2AppByShowId(item.getIflow2ShowId());
            if (appItem != null) {
                ActivityNavigator.startHistoryFeed(topActivity, item.getType());
            }
        } else if (item.isIflowApp()) {
            ApplicationConfigItem appItem = AppSettings.getIflowAppByShowId(item.getIflowShowId());
            if (appItem != null) {
                ActivityNavigator.startHistoryFeed(topActivity, item.getType());
            }
        } else if (item.isIflowUpdate()) {
            ApplicationConfigItem appItem = AppSettings.getIflow2AppByShowId(item.getIflow2ShowId());
            if (appItem != null) {
                // The web address is built from the app id, the user id and the session token.
                String url = "https://web.app.example/mobile/createApp/list/" + appItem.getApp_id() +
                        "/" + UserSession.getUserId() +
                        "/" + UserSession.getJwt();
                ActivityNavigator.startWebApp(topActivity, url, appItem.getName(), "7", appItem.getApp_id(), true);
            }
        } else if (item.isIflow2Update()) {
            // open custom application list directly
            ApplicationConfigItem appItem = AppSettings.getIflowAppByShowId(item.getIflowShowId());
            if (appItem != null) {
                ActivityNavigator.startCustomFlowList(topActivity, appItem.getApp_id());
            }
        } else if (item.getType().equals("TYPE_FEED_FILE")) {
            // store the latest file modification stamp
            VisitFileGroupListContent fileGroups = ChatDataManager.getInstance().getVisitFileGroups();
            // The visit stamp is moved to the latest file date before opening. The list opens only
            // when a CRM folder is known.
            if (fileGroups != null) {
                fileGroups.setLast_modified_stamp(fileGroups.getLatelyFileModifyDate(false));
                ChatDataManager.getInstance().setVisitFileGroups(fileGroups);
            }
            if (ChatDataManager.getInstance().getCrmFolder() != null) {
                Router.getInstance().open("csp/list");
            }
        } else if (item.isHybridItem()) {
            // open hybrid list page
            String module = item.getItemKey();
            ApplicationConfigItem config = AppSettings.getHybridAppByModule(module);
            if (config != null) {
                String url = "https://web.app.example/mobile/hybrid/" + module + "/list";
                ActivityNavigator.startWebApp(topActivity, url, config.getName(), "hybrid", false);
            }
        } else if (item.isHybridApp()) {
            // open history hybrid feed directly
            String module = item.getType();
            ApplicationConfigItem config = AppSettings.getHybridAppByModule(module);
            if (config != null) {
                ActivityNavigator.startHistoryFeed(topActivity, item.getType());
            }
        } else if (item.isSystemPrefixed()) {
            // extract module name
            final String moduleUrl = "https://www.vendor.example/systemtask/" + item.getType().replace(AppConstants.SYSTEM_TASK_PREFIX, "");

            // The module path is the feed type with AppConstants.SYSTEM_TASK_PREFIX removed.
            ActivityNavigator.startWebApp(topActivity, moduleUrl, "工作日志");
        } else if (item.isTaskSystem()) {
            ActivityNavigator.startHistoryFeed(topActivity, AppConstants.MODULE_SYSTEM_TASK);
        }
    }

    /**
     * Returns the first cached key whose prefix belongs to the feed type, or "" when there is none
     * or the type is not listed. openFeed uses it only for single announcements.
     */
    private String getFeedItemId(FeedItem item) {
        ArrayList<String> ids = null;
        if (item.getType().equals("TYPE_FEED_TASK")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("task");
        } else if (item.getType().equals("TYPE_FEED_CUSTOMER")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("customer");
        } else if (item.getType().equals("TYPE_FEED_WORK_RECORD")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("workrecord");
        } else if (item.getType().equals("TYPE_FEED_WORK_HANDOVER")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("workhandover");
        } else if (item.getType().equals("TYPE_FEED_DAILY_LOG")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("dailylog");
        } else if (item.getType().equals("公告")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("an");
        } else if (item.getType().equals("TYPE_FEED_SALE_OPPORTUNITY_COMMENT")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("salechance");
        } else if (item.getType().equals("TYPE_FEED_SALE_TARGET")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("salestarget");
        } else if (item.getType().equals("项目")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("project");
        } else if (item.getType().equals("工作计划")) {
            ids = ChatDataManager.getInstance().findKeysWithPrefix("workplan");
        }
        return (ids != null && ids.size() > 0) ? ids.get(0) : "";
    }

    /**
     * Flagged feeds form the handle section. getOtherFeeds takes the rest except
     * "TYPE_FEED_WORK_BORAD". Each call iterates FeedManager.getVisibleItems() afresh.
     */
    private ArrayList<FeedItem> getHandleFeeds() {
        ArrayList<FeedItem> handleItems = new ArrayList<FeedItem>();
        for (FeedItem item : FeedManager.getVisibleItems()) {
            if (item.isFlag()) {
                handleItems.add(item);
            }
        }
        return handleItems;
    }

    private ArrayList<FeedItem> getOtherFeeds() {
        ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
        for (FeedItem item : FeedManager.getVisibleItems()) {
            if (!item.isFlag() && !item.getType().equals("TYPE_FEED_WORK_BORAD")) {
                feedItems.add(item);
            }
        }
        return feedItems;
    }

    /**
     * The same list feeds the welcome task section and replaceTaskId.
     */
    private ArrayList<JobItemContent> getTodayTasks() {
        return ChatDataManager.getInstance().getOpenJobs();
    }

    /**
     * The later-tasks count is the size of ChatDataManager.getDoneJobs().
     */
    private int getLaterTaskCount() {
        return ChatDataManager.getInstance().getDoneJobs().size();
    }

    /**
     * Sums feed counts rather than entries, and rebuilds the handle list to do so.
     */
    private int countHandleItems() {
        int sum = 0;
        ArrayList<FeedItem> handleItems = getHandleFeeds();
        for (FeedItem item : handleItems) {
            sum += item.getCount();
        }
        return sum;
    }

    public void openJobDetail(String jobId) {
        ActivityNavigator.startJobDetail(topActivity, jobId);
    }

    /**
     * The base class handles the broadcast first. Codes 5, 6, 9 and 11 re-render without
     * scrolling. Code 0 with a map swaps an offline task id for its server id.
     */
    @Override
    public void onBroadcastEvent(int action, Object info) {

        super.onBroadcastEvent(action, info);

        if (action == 9 ||
                action == 11) {
            suspendConnection(false);
        } else if (action == 0 && info instanceof HashMap) {
            // replace the offline task id by the online one
            HashMap<String, String> extra = (HashMap<String, String>) info;
            // The map needs both keys; a missing one gives null, which replaceTaskId then compares
            // or stores.
            String offlineTaskId = extra.get("offlineTaskId");
            String onlineTaskId = extra.get("onlineTaskId");

            replaceTaskId(offlineTaskId, onlineTaskId);
        } else if (action == 6) {
            suspendConnection(false);
        } else if (action == 5) {
            suspendConnection(false);
        }
    }

    /**
     * Renames only the first task whose id equals offlineTaskId, then stops.
     */
    public void replaceTaskId(String offlineTaskId, String onlineTaskId) {
        if (getTodayTasks() != null) {
            for (JobItemContent item : getTodayTasks()) {
                if (item.getId().equals(offlineTaskId)) {
                    item.setId(onlineTaskId);
                    return;
                }
            }
        }
    }

    /**
     * Code 8 is the camera result for the check-in dialog. Code 77 returns the submitted check-in
     * item and reopens a dialog showing it. For code 8, checkinDialog must be set, which
     * CheckinCheckTask does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                // open checkin submit page
                String tempFilePath = CommonUtils.createTempUploadImage(pendingFilePath);
                // Only a non-empty temporary image closes the dialog and opens the photo submit
                // screen. checkinItem is rebuilt from the current user, device and stored
                // location.
                if (tempFilePath != null && !tempFilePath.equals("")) {
                    checkinDialog.dismiss();
                    buildCheckinItem();
                    ActivityNavigator.startCheckInWithPhoto(topActivity,
                            tempFilePath, null, checkinItem);
                }
            }
        } else if (requestCode == 77) {
            if (resultCode == RESULT_OK) {
                CheckinItemContent item = (CheckinItemContent) data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
                // The new dialog is not stored in the field, so a later code 8 result needs a
                // fresh dialog from CheckinCheckTask.
                checkinDialog = null;
                new CheckinDialog(topActivity, new CheckinCallback() {
                    @Override
                    public void onPhotoTaken(String filePath, CheckinItemContent item, LocationContent location, LocationContent locationInfo) {

                    }

                    @Override
                    public void onCheckinFinished(boolean isSubmit) {

                        if (isSubmit) {
                            suspendConnection(false);
                        }
                    }
                }, item).show();
            }
        }
    }

    /**
     * Builds a temporary check-in feed, lets it compute its own count, and allows the dialog only
     * when it is not hidden and that count is above zero.
     */
    private boolean canShowCheckin() {
        FeedItem checkinFeed = new FeedItem();
        checkinFeed.setHidden(false);
        checkinFeed.setType("TYPE_FEED_CHECKIN");
        checkinFeed.setCount(checkinFeed.computeValue());
        return !checkinFeed.isHidden() && checkinFeed.getCount() > 0;
    }

    private boolean isCheckinTime() {
        DateTime current = DateTime.now(TimeZone.getDefault());
        // date4j pattern tokens are used, not SimpleDateFormat ones: "hh" is the 24-hour hour
        // here.
        String timeZoneTime = current.format("hh:mm:ss");
        return ChatDataManager.getInstance().isAfterOffDuty(timeZoneTime);
    }

    /**
     * Replaces whatever item the dialog callback stored. is_force is "0" with a location and "1"
     * without. Coordinates and address are read from checkinLocationInfo whenever checkinLocation
     * is set.
     */
    private void buildCheckinItem() {
        checkinItem = new CheckinItemContent();
        checkinItem.setType("1");//打卡
        checkinItem.setUpload_type("on");//提交到线上.
        checkinItem.setUser_id(currentUser.getId());
        checkinItem.setCompany_id(currentUser.getCom_info().getId());
        checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
        checkinItem.setDevice_name(CommonUtils.getDeviceModel());
        checkinItem.setDevice_no(CommonUtils.getDeviceId2());
        if (checkinLocation != null) {
            checkinItem.setIs_force("0");
        } else {
            checkinItem.setIs_force("1");
        }

        if (checkinLocation != null) {
            checkinItem.setLng("" + checkinLocationInfo.getLongitude());
            checkinItem.setLat("" + checkinLocationInfo.getLatitude());
            checkinItem.setLocation(checkinLocationInfo.getAddress());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCheckinIfNeeded();
    }

    /**
     * Runs on every resume. It starts a query only when the attendance app is available, the
     * stored flag is not today's date, and no query is already running.
     */
    private void showCheckinIfNeeded() {
        DateTime current = DateTime.now(TimeZone.getDefault());
        // date4j tokens; the same string is later stored as the flag, so the two formats must
        // match.
        String showDate = current.format("YYYY-MM-DD");
        if (ChatDataManager.getInstance().isAppAvailable("考勤") &&
                (AppSettings.getUserScopedString(checkinDialogFlagKey).equals("") ||
                        !AppSettings.getUserScopedString(checkinDialogFlagKey).equals(showDate))) {

            if (checkinTask == null) {
                checkinTask = new CheckinCheckTask(showDate);
                checkinTask.execute();
            }
        }
    }

    private CheckinCheckTask checkinTask = null;

    /**
     * The constructor value stored as userId is the date string from showCheckinIfNeeded. It is
     * sent to ServerApi.getCheckinList and, once the dialog shows, saved under
     * checkinDialogFlagKey.
     */
    private class CheckinCheckTask extends AsyncTask {
        private String userId;
        private CheckinListContent checkinData;

        public CheckinCheckTask(String userId) {
            this.userId = userId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // load checkin data
            checkinData = ServerApi.getCheckinList(this.userId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The field is cleared first, so a failed query lets the next resume try again; no
            // flag is saved in that case.
            checkinTask = null;
            if (!CommonUtils.checkResponseSuccess(checkinData, topActivity, false)) {
                return;
            }
            // The dialog opens only when attendance is available, the server returned no check-in
            // records, isAfterOffDuty accepts the current time and the check-in feed has a count.
            if (ChatDataManager.getInstance().isAppAvailable("考勤") &&
                    (checkinData.getData() == null || checkinData.getData().isEmpty()) && isCheckinTime() && canShowCheckin()) {
                checkinDialog = new CheckinDialog(topActivity, new CheckinCallback() {
                    @Override
                    public void onPhotoTaken(String filePath, CheckinItemContent item, LocationContent location, LocationContent locationInfo) {
                        pendingFilePath = filePath;
                        checkinItem = item;
                        checkinLocation = location;
                        checkinLocationInfo = locationInfo;
                    }

                    @Override
                    public void onCheckinFinished(boolean isSubmit) {

                        if (isSubmit) {
                            // mark checkin as read
                            suspendConnection(false);
                        }
                    }
                }, null);

                // The flag is written only when show() did not throw, so a failed show leaves the
                // dialog eligible on the next resume.
                try {
                    checkinDialog.show();
                    AppSettings.putUserScopedString(checkinDialogFlagKey, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In this class customerOnline changes only through "chatAiForTest" messages handled in
     * onCustomEvent.
     */
    private void requestSync() {
        ChatDataManager.getInstance().sendAiTest();
    }

    /**
     * Bot mode sends the text with no target and also appends it to the assistant input history.
     */
    public void sendMessage(String text) {
        ChatDataManager.getInstance().sendAiMessage(text, false, "");

        ChatDataManager.getInstance().addAiChatMessage(text);
    }

    /**
     * Messages sent this way are not added to the input history.
     */
    private void sendMessageWithTarget(String text) {
        ChatDataManager.getInstance().sendAiMessage(text, true, serviceTarget);
    }

    /**
     * Each message sent in agent mode restarts the one-minute timeout; bot mode goes through
     * sendMessage. A status check follows in both modes.
     */
    public void sendUserMessage(String text) {
        if (serviceTarget.equals("")) {
            sendMessage(text);
        } else {
            // extend 1 minutes if new message sent
            timeoutHandler.removeMessages(0);
            timeoutHandler.removeMessages(1);
            timeoutHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);

            sendMessageWithTarget(text);
        }
        requestSync();
    }


    @Override
    protected void onDestroy() {
        // Removes every pending message and runnable, including the delayed status check and
        // queued timeouts that hold a row view, so none of them run after destruction.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends a helpful or unhelpful rating for one answer with the answer's origin, content and
     * params as JSON. A progress dialog shows while it runs. On success it colours the chosen
     * option, sets the answer's feedback flag, disables both options and saves the messages.
     */
    private class FeedbackTask extends AsyncTask {

        GroupChatContent chat;
        String helpfulFlag;
        BaseContent result = null;
        ArrayList<TextView> optionViews;

        public FeedbackTask(GroupChatContent chat, String helpfulFlag, ArrayList<TextView> views) {
            this.chat = chat;
            this.helpfulFlag = helpfulFlag;
            this.optionViews = views;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            if (chat != null) {
                result = ServerApi.submitAiFeedback(chat.getOrigin(),
                        chat.getContent(),
                        JSON.toJSONString(chat.getParams()),
                        helpfulFlag);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            topActivity.showSubmitProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            topActivity.dismissProgress();
            // this.result is checked because the parameter named result is always the null
            // returned by doInBackground.
            if (CommonUtils.checkResponseSuccess(this.result, topActivity, false)) {
                // store the feedback and lock the options
                for (TextView view : optionViews) {
                    // The chosen option is the view whose tag index differs from the flag, as
                    // buildLabelView set it up. The flag written to the answer follows
                    // helpfulFlag, so later renders colour and disable the same option.
                    if (!view.getTag().toString().equals(helpfulFlag)) {
                        view.setTextColor(0xff4385f5);
                        if (this.helpfulFlag.equals("1")) {
                            chat.setFeedback_helpful(true);
                        } else {
                            chat.setFeedback_unhelpful(true);
                        }
                    }
                    view.setEnabled(false);
                }

                // The recent messages are saved after the flag is set on the answer, so later
                // renders still show the rating.
                ChatDataManager.getInstance().saveRecentMessages();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * add a local message to the chat
     */
    private void addLocalMessage(String text, String from) {
        // The message gets an empty Params, because the render and event code reads getParams()
        // without a null check.
        GroupChatContent localMessage = new GroupChatContent();
        localMessage.setFrom(from);
        localMessage.setContent(text);
        localMessage.setParams(new Params());
        ChatDataManager.getInstance().addMessage(localMessage);
        // Goes through onCustomEvent, so local notices take the same re-render and scroll path as
        // server messages.
        onCustomEvent(localMessage);
    }

    /**
     * Fetches the agent's profile and posts a greeting with the agent's nickname as a "customer"
     * message. No greeting appears when the response or its data is null.
     */
    private class CustomerGreetTask extends AsyncTask {

        private String customerId;
        private UserContent customer;

        public CustomerGreetTask(String customerId) {
            this.customerId = customerId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            customer = ServerApi.getUserInfo(customerId);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (customer != null && customer.getData() != null) {
                String text = "我是您的客户顾问" +
                        customer.getData().getNickname() +
                        ",请问有什么可以帮助您?";
                addLocalMessage(text, "customer");
            }
            // Cleared in every case, so a later mode switch can fetch a greeting again.
            customerTask = null;
        }
    }

    private class GatherTask extends AsyncTask {

        String query;
        String intent;
        ArrayList<BotAction> intents;

        public GatherTask(String query, String intent, ArrayList<BotAction> intents) {
            this.query = query;
            this.intent = intent;
            this.intents = intents;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // report the chosen intent for the query
            GatherContent gather = new GatherContent();
            gather.setQuery(query);
            gather.setIntent(intent);
            gather.setIntents(intents);
            // The server result is returned but there is no onPostExecute, so the report runs
            // fire-and-forget.
            return ServerApi.gatherAiIntent(JSON.toJSONString(gather));
        }
    }


    /**
     * Marks all feeds read on the server. On success it resets the local unread state (read marks,
     * work record count "0" with a timestamp, birthday ignore date, new message count) and
     * re-renders. On failure local state stays unchanged.
     */
    public class MarkAllReadTask extends AsyncTask<Void, Object, Void> {

        private BaseContent result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            topActivity.showSubmitProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            topActivity.dismissProgress();

            if (CommonUtils.checkResponseSuccess(this.result, null, false)) {
                CommonUtils.showToast("已全部标记为已读", 10);

                // clean all local unread marks.
                ChatDataManager.getInstance().clearReadMarks();

                // clean work record count
                AllWorkRecordCountContent allWorkRecordCount = new AllWorkRecordCountContent();
                allWorkRecordCount.setData("0");
                Date now = new Date();
                // Uses SimpleDateFormat tokens, unlike the date4j patterns used elsewhere in this
                // class.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String nowString = format.format(now);
                allWorkRecordCount.setTime(nowString);
                ChatDataManager.getInstance().saveWorkRecordCount(allWorkRecordCount);

                // clean birthday data
                ChatDataManager.getInstance().saveBirthdayIgnoreDate(CommonUtils.getCurrentDateTime());

                // clean application display count
                ChatDataManager.getInstance().setNewMessageCount(0);

                // show clean unread.
                suspendConnection(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fixed arguments ask the server to mark every feed type read.
            result = ServerApi.markAllFeedsRead("", "", "0", "all", "");
            return null;
        }
    }

}
