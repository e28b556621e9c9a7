/*
 * Hosts five tab activities in a TabHost and drives a shared bottom bar that serves as the input
 * for the AI tab. A tap opens a text field, a long press starts voice recognition, and a think
 * view shows while speech is turned into text. Bar changes go through uiHandler messages and the
 * string field state, which setState assigns last, so touch, click and recognizer callbacks always
 * read the state that was current before a change. Entered or spoken text first passes through
 * tryOpenApp, which may open an app route, a web search or an internal search, and is otherwise
 * handed to the current AiActivity. A second handler polls ChatDataManager's socket state every
 * second while the activity is resumed, rewriting the bar label and moving state to fail or hide.
 */
package com.smart.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.org.firezenk.audiowaves.Visualizer;
import com.smart.activity.fragment.ChatDialogFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.GuideOverlay;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.AiAppContent;
import com.smart.content.UserProfile;
import com.smart.custom.BotIconView;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.PresentationDialog;
import com.smart.custom.VoiceRecognizerHelper;
import com.smart.request.LogoutRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * 此activity用来显示各个tabactivity的容器
 */
public class SmartCoverTabActivity extends TabActivity {

    /**
     * Assigned in onCreate. The text watcher and the keyboard helpers dereference it, so they need
     * onCreate to have run first.
     */
    public static SmartCoverTabActivity instance = null;

    /**
     * Captured only when the today tab is selected at start or through its button.
     * onActivityResult forwards results to it only while it is non-null.
     */
    private AiActivity aiActivity = null;
    /**
     * Tab index from the INTENT_CHOSE_TAB_KEY extra, or 0 when the extra is absent. It serves both
     * as the TabHost index and as the selectTab style case; the two match because addTabs adds the
     * tabs in the same order as selectTab's cases.
     */
    private int initialTabRequested = 0;

    public interface StateListener {
        void onShown();

        void onHidden();
    }

    // 选中今天页
    private boolean todayTabActive = false;
    // 选中应用页
    private boolean applicationTabActive = false;

    /**
     * Index 1 is the message tab. In onCreate, this value also decides whether the search extras
     * are forwarded to the chat intent.
     */
    private static final int TAB_TODAY = 0;
    private static final int TAB_SEARCH = 1;

    private KeyboardLayout keyboardLayout;
    private InputMethodManager inputMethodManager;

    private RelativeLayout bottomRoot;
    private BotIconView thinkIcon;
    private RelativeLayout thinkingRoot;
    private EditText inputEdit;
    private ImageView inputIcon;
    private RelativeLayout inputRoot;
    private RelativeLayout voiceRoot;
    private RelativeLayout sendRoot;

    private TextView inputText;
    private TextView fingerTipText;
    /**
     * True from the first move in voice state until the finger lifts. That first move resets
     * touchStartY, so the cancel distance is measured from where the drag began.
     */
    private boolean dragging;

    private boolean recording;

    // bottom states
    private final String STATE_HIDE = "hide";
    /**
     * Compared with equals against state. setState treats any target other than hide, text or
     * think as voice. Fail is only ever assigned directly by the connection callbacks, never
     * passed to setState.
     */
    private final String STATE_TEXT = "text";
    private final String STATE_VOICE = "voice";
    private final String STATE_THINK = "think";
    private final String STATE_FAIL = "fail";

    // current state
    private String state = STATE_HIDE;

    /**
     * Set when the finger slides far enough up during voice input, or when recognition fails in
     * think state. While set, it keeps the next tap from opening the text field; it is cleared by
     * MSG_RESET_NET or at the end of MSG_SHOW_TEXT.
     */
    private boolean cancelSend = false;
    private Visualizer visualizer;
    private RelativeLayout voiceTopRoot;

    /**
     * Y position in view pixels where the current voice drag started.
     */
    private int touchStartY;

    // voice input
    private VoiceRecognizerHelper voiceInput;

    private TextView thinkText;
    private LinearLayout inputBtn;

    /**
     * Message codes for uiHandler. The delayed sends and the removeMessages calls on these codes
     * are what tell a tap, a long press and a double tap apart.
     */
    private static final int MSG_SHOW_VOICE = 0;
    private static final int MSG_THINK_DONE = 1;
    // 隐藏输入框
    private static final int MSG_HIDE_INPUT = 2;
    private static final int MSG_SEND_TEXT = 3;
    private static final int MSG_RESET_NET = 4;
    private static final int MSG_SHOW_TEXT = 5;

    /**
     * Static so that hideTabRoot, showTabRoot and getTabRootHeight work without an instance. It is
     * only assigned in initViews, so all three need onCreate to have run first.
     */
    private static LinearLayout tabRootLayout;

    private ChatDialogFragment dialogFragment;

    private ImageView companyNewMessageTip;

    private ImageView applicationTip;

    /**
     * Starts empty, so the first poll with any non-empty connection state counts as a change and
     * updates the label.
     */
    private String lastNetState = "";

    /**
     * Time of the previous bottom-bar click, used to detect a second click within 200 ms.
     */
    private long lastClickTime = 0;

    /**
     * Runs on the main thread and applies bottom-bar transitions requested by the touch, click and
     * recognizer callbacks.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_VOICE) {
                // Reached 400 ms after a press in hide state, unless the finger lifts first and
                // removes the message. Only a long press therefore opens voice input.
                setState(STATE_VOICE);
            } else if (msg.what == MSG_THINK_DONE) {
                // stop show text, and continue
                uiHandler.removeMessages(MSG_SHOW_TEXT);

                // speech to text
                if (voiceInput != null && voiceInput.isListening()) {
                    // Only acts while the recognizer is still listening. Once it stops, the final
                    // result arrives through onFinalResult, which posts MSG_SEND_TEXT.
                    voiceInput.stopListening();
                    setState(STATE_THINK);
                }

            } else if (msg.what == MSG_HIDE_INPUT) {
                setState(STATE_HIDE);
            } else if (msg.what == MSG_SEND_TEXT) {

                // Recognized text from onFinalResult. Empty text is dropped, and text that
                // tryOpenApp routes elsewhere is not sent to the chat.
                String text = (String) msg.obj;
                if (!"".equals(text) && !tryOpenApp(text)) {
                    if (isAiActivityShowing()) {
                        ((AiActivity) getCurrentActivity()).sendUserMessage(text);
                    }
                }
                // The bar returns to hide after every send attempt, whether or not the text was
                // used.
                uiHandler.sendEmptyMessage(MSG_HIDE_INPUT);

            } else if (msg.what == MSG_RESET_NET) {
                // Clears the cancel flag 500 ms after a cancelled voice release, in case no
                // show-text message has cleared it already.
                cancelSend = false;
            } else if (msg.what == MSG_SHOW_TEXT) {

                // A click in hide state opens the text input, but only while no cancel flag is
                // set. For example, after a cancelled drag or a recognition error, a click
                // arriving while the flag is still set is ignored.
                if (state.equals(STATE_HIDE) && !cancelSend) {
                    // stop show voice
                    uiHandler.removeMessages(MSG_SHOW_VOICE);
                    // Also drops any voice switch that is still pending, so one press cannot lead
                    // to both states.
                    setState(STATE_TEXT);
                } else if (state.equals(STATE_FAIL)) {
                    // State is fail both after a connection failure and while connecting. A tap in
                    // either case forces a reconnect and an immediate status poll.
                    ChatDataManager.getInstance().retryConnect(false);
                    startNetCheck(true);
                }
                // Cleared on every show-text message, so a cancel or a recognition error blocks at
                // most one tap.
                cancelSend = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 尝试打开app（病流转到对应的page）
     *
     * @return if opened
     */
    private boolean tryOpenApp(String text) {
        // Tries exact, case-sensitive matches in order: app names and aliases first, then the
        // Baidu, Google and internal search prefixes. The first hit opens its target and returns
        // true.
        ArrayList<AiAppContent.AiAppListContent> apps = ChatDataManager.getInstance().getAiAppList();
        // A missing or empty app list returns false at once, so the search prefixes below are not
        // checked either.
        if (apps == null || apps.isEmpty()) {
            return false;
        }

        for (AiAppContent.AiAppListContent app : apps) {
            // An app's name is compared before its aliases. Text equal to an alias of the third
            // app, and to no earlier name or alias, opens the third app's route.
            if (app.getName().equals(text)) {
                Router.getInstance().open(app.getRoute_url());
                return true;
            } else {
                if (!app.getAliases().isEmpty()) {
                    for (String alias : app.getAliases()) {
                        if (alias.equals(text)) {
                            Router.getInstance().open(app.getRoute_url());
                            return true;
                        }
                    }
                }
            }
        }

        // When CommonUtils reports a Baidu prefix, the text with that prefix replaced is opened in
        // a web app titled for that engine. The top activity is used as the starting context.
        if (CommonUtils.matchesBaiduPrefix(text)) {
            String searchText = CommonUtils.replaceBaiduPrefix(text);
            ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity, searchText, "百度一下");
            return true;
        }

        if (CommonUtils.matchesGooglePrefix(text)) {
            String searchText = CommonUtils.replaceGooglePrefix(text);
            ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity, searchText, "谷歌");
            return true;
        }

        // The internal search prefix is checked after both web engines, so text matching several
        // prefixes goes to whichever is checked first.
        if (CommonUtils.matchesInternalSearchPrefix(text)) {
            String searchText = CommonUtils.removeSearchPrefix(text);
            ActivityNavigator.startSearch(GroupsBaseActivity.topActivity, searchText, "");
            return true;
        }

        return false;
    }

    /**
     * Polls ChatDataManager.socketConnectState once a second. It ignores msg.what, so the
     * immediate message with code 200 from startNetCheck runs the same check as the periodic
     * ticks.
     */
    private Handler netHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatDataManager.getInstance();
            String state = ChatDataManager.socketConnectState;

            // Only a change of state rewrites the label. For example, the sequence fail, fail, ok
            // updates on the first and third ticks only. Both branches reschedule, so the loop
            // runs until onPause removes all messages.
            if (!lastNetState.equals(state)) {
                System.out.println("mCheckNetHandler  " + state);

                lastNetState = state;

                // The two failure codes and the none code all show the reconnect label. A state
                // string outside these five values leaves both the label and state unchanged.
                if (state.equals("SOCKET_CONNECT_FIAL") || state.equals("SOCKET_CONNECT_NONE_FAIL") || state.equals("SOCKET_CONNECT_NONE")) {
                    showConnectFail();
                } else if (state.equals("SOCKET_CONNECT_START")) {
                    showConnecting();
                } else if (state.equals("SOCKET_CONNECT_OK")) {
                    showConnected();
                }

                // Rescheduled with code 0, which is the code startNetCheck removes before it
                // starts a new cycle.
                netHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                netHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };


    private TabHost tabHost;

    private Intent aiIntent;
    private Intent chatIntent;
    private Intent appIntent;
    private Intent appStoreIntent;
    private Intent moreIntent;

    // today button
    private RelativeLayout todayBtn;
    private RelativeLayout msgBtn;
    private RelativeLayout applicationBtn;
    private RelativeLayout tongshiBtn;
    private RelativeLayout mineBtn;

    private ImageView todayImg;
    private ImageView msgIcon;
    private ImageView applicationImg;
    private ImageView tongshiIcon;
    private ImageView mineIcon;

    private TextView todayDate;
    private TextView todayText;
    private TextView msgText;
    private TextView applicationText;
    private TextView tongshiText;
    private TextView mineText;

    private RelativeLayout newMessageTip;


    private TextView msgNum;

    /**
     * Height of the bottom tab bar as last laid out; this is 0 before the first layout pass.
     */
    public static int getTabRootHeight() {
        return tabRootLayout.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartcover_today_base);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        instance = this;

        initialTabRequested = getIntent().getIntExtra("INTENT_CHOSE_TAB_KEY", 0);

        aiIntent = new Intent(this, AiActivity.class);

        chatIntent = new Intent();
        chatIntent.setClass(this, NewChatActivity.class);

        // When the activity opens on the message tab, the search kind and key from the launching
        // intent are passed on to the chat activity. Absent extras are passed as null.
        if (initialTabRequested == TAB_SEARCH) {

            String searchKind = getIntent().getStringExtra("INTENT_SEARCH_KIND");
            String searchKey = getIntent().getStringExtra("INTENT_SEARCH_KEY");

            chatIntent.putExtra("INTENT_SEARCH_KEY", searchKey);
            chatIntent.putExtra("INTENT_SEARCH_KIND", searchKind);

        }

        // add default flag
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These flags reuse an existing chat activity at the top of the stack instead of creating
        // a new one on each launch.
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // force disable button
        chatIntent.putExtra("INTENT_GROUP_LIST_NEED_NEW_BUTTON", false);

        // The application and tongshi tabs both launch SmartAppNewActivity, each through its own
        // intent.
        appIntent = new Intent(this, SmartAppNewActivity.class);

        appStoreIntent = new Intent(this, SmartAppNewActivity.class);
        moreIntent = new Intent(this, HomeMoreActivity.class);

        // The views must exist before addTabs runs, and before the button listeners and
        // selectInitialTab use them.
        initViews();

        addTabs();

        // today btn;
        todayBtn = (RelativeLayout) findViewById(R.id.smart_cover_today_btn);
        todayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button first restyles the bar through selectTab, then switches the TabHost
                // by tag. The indices 2, 3 and 4 used below match the order in addTabs.
                selectTab(TAB_TODAY);
                getTabHost().setCurrentTabByTag(AppConstants.TAB_TAG_TODAY);
                // Right after the switch to today, the current activity is the AI tab, so it can
                // be kept for result forwarding.
                if (aiActivity == null) {
                    aiActivity = (AiActivity) getCurrentActivity();
                }
            }
        });

        //  消息btn
        msgBtn = (RelativeLayout) findViewById(R.id.msg_btn);
        msgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_SEARCH);
                getTabHost().setCurrentTabByTag(AppConstants.TAB_TAG_MSG);
            }
        });

        applicationBtn = (RelativeLayout) findViewById(R.id.smart_cover_application_btn);
        applicationBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                getTabHost().setCurrentTabByTag(AppConstants.TAB_TAG_APPLICATION);
            }
        });

        //  通识学习btn
        tongshiBtn = (RelativeLayout) findViewById(R.id.tongshi_btn);
        tongshiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
                getTabHost().setCurrentTabByTag(AppConstants.TAB_TAG_TONGSHI);
            }
        });
        //  我btn
        mineBtn = (RelativeLayout) findViewById(R.id.mine_btn);
        mineBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
                getTabHost().setCurrentTabByTag(AppConstants.TAB_TAG_MINE);
            }
        });

        newMessageTip = (RelativeLayout) findViewById(R.id.add_new_message_tip);
        msgNum = (TextView) findViewById(R.id.msg_num);

        // Only for the test company: a presentation overlay is shown, and its exit action opens
        // the logout dialog.
        if (UserSession.isTestCompany()) {
            PresentationDialog.show(true);
            PresentationDialog.setPresentationListener(new PresentationDialog.PresentationListener() {
                @Override
                public void onExitClicked() {
                    showLogoutDialog();
                }

                @Override
                public void onBuildClicked() {
                    // 如果当前不在新建测试单位页面
                    if (!(GroupsBaseActivity.topActivity instanceof RegisterFromTestAccountActivity)) {
                        ActivityNavigator.startRegisterFromTestAccount(GroupsBaseActivity.topActivity);
                    }
                }
            });
        }

        selectInitialTab();
    }

    private void showLogoutDialog() {
        // Nothing happens when there is no current user. Otherwise the overlay is removed, a
        // logout is sent with the user's id, token and company, the session is cleared and saved,
        // and the app returns to login. The cancel button only closes the dialog.
        DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, "确定退出演示系统?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserProfile user = UserSession.getCurrentUser();
                        if (user != null) {
                            PresentationDialog.remove();
                            new LogoutRequest(user.getId(), user.getToken(), UserSession.getCompanyId()).execute2();
                            // 退出登陆
                            UserSession.setCurrentUser(null, false);
                            UserSession.refreshSavedUser(GroupsBaseActivity.topActivity);
                            // 返回登陆页面
                            ActivityNavigator.startInitForLogout(GroupsBaseActivity.topActivity);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Looks up the tab bar and bottom-bar views, and wires the touch, click, editor, text and
     * keyboard listeners that feed uiHandler and setState.
     */
    private void initViews() {
        todayImg = (ImageView) findViewById(R.id.smart_cover_today_img);
        msgIcon = (ImageView) findViewById(R.id.msg_icon);
        applicationImg = (ImageView) findViewById(R.id.smart_cover_application_img);
        tongshiIcon = (ImageView) findViewById(R.id.smart_cover_tongshi_icon);
        mineIcon = (ImageView) findViewById(R.id.smart_cover_mine_icon);

        todayText = (TextView) findViewById(R.id.smart_cover_today_text);
        todayDate = (TextView) findViewById(R.id.smart_cover_today_date);

        msgText = (TextView) findViewById(R.id.msg_text);
        applicationText = (TextView) findViewById(R.id.smart_cover_application_text);
        tongshiText = (TextView) findViewById(R.id.tongshi_text);
        mineText = (TextView) findViewById(R.id.mine_text);

        tabRootLayout = (LinearLayout) findViewById(R.id.tab_root);

        companyNewMessageTip = (ImageView) findViewById(R.id.company_new_message_tip);

        applicationTip = (ImageView) findViewById(R.id.smart_cover_application_tip);

        bottomRoot = (RelativeLayout) findViewById(R.id.bottom_root);

        // Returns false for ordinary events so the click listener below still receives taps. When
        // the AI tab is not showing, it consumes every event instead.
        bottomRoot.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isAiActivityShowing()) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Voice input opens only if the finger is still down 400 ms later; the
                    // ACTION_UP branch below removes the pending message.
                    if (state.equals(STATE_HIDE)) {
                        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_VOICE, 400);
                    }

                    // Usually false on the first down, because voice state is entered only after
                    // the press. The start point is then taken from the first move.
                    if (state.equals(STATE_VOICE)) {
                        touchStartY = (int) event.getY();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (state.equals(STATE_HIDE)) {
                        uiHandler.removeMessages(MSG_SHOW_VOICE);
                    }

                    if (state.equals(STATE_VOICE)) {
                        // An upward slide cancels: recognition is cancelled and released, the bar
                        // hides, and the flag is cleared 500 ms later. Otherwise MSG_THINK_DONE
                        // stops listening so the final result can be sent.
                        if (cancelSend) {
                            cancelVoiceInput(true);
                            setState(STATE_HIDE);
                            uiHandler.sendEmptyMessageDelayed(MSG_RESET_NET, 500);
                        } else {
                            uiHandler.sendEmptyMessage(MSG_THINK_DONE);
                        }
                    }
                    dragging = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    if (state.equals(STATE_VOICE)) {

                        if (!dragging) {
                            dragging = true;
                            touchStartY = (int) event.getY();
                        }

                        // The cancel threshold is 200 px upward from the start point. Starting at
                        // y=900, reaching y=650 is 250 px and cancels, while y=750 is 150 px and
                        // keeps the send. Returning true consumes that move.
                        if (touchStartY - event.getY() > 200) {
                            cancelSend = true;
                            fingerTipText.setText("松开手指取消发送");
                            return true;
                        } else {
                            // Sliding back below the threshold re-arms the send.
                            cancelSend = false;
                            fingerTipText.setText("上滑取消");
                        }
                    }
                }

                return false;
            }
        });

        fingerTipText = (TextView) findViewById(R.id.finger_tip_text);
        inputText = (TextView) findViewById(R.id.input_text);

        inputBtn = (LinearLayout) findViewById(R.id.input_btn);
        // A tap shows the text input after 200 ms. A second tap within 200 ms removes every
        // pending show-text message, including the first tap's, and tells the AI activity to stop
        // refreshing. For example, taps at 0 and 150 ms open nothing.
        bottomRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAiActivityShowing()) {
                    uiHandler.sendEmptyMessageDelayed(MSG_SHOW_TEXT, 200);
                    // 在两次点击节点事件在这个时间内的时候就不刷新
                    if (System.currentTimeMillis() - lastClickTime < 200) {
                        ((AiActivity) getCurrentActivity()).stopRefresh();
                        uiHandler.removeMessages(MSG_SHOW_TEXT);
                    }
                    lastClickTime = System.currentTimeMillis();
                }
            }
        });

        thinkIcon = (BotIconView) findViewById(R.id.think_img);
        thinkText = (TextView) findViewById(R.id.think_text);
        thinkingRoot = (RelativeLayout) findViewById(R.id.thinking_root);

        inputRoot = (RelativeLayout) findViewById(R.id.input_root);

        voiceTopRoot = (RelativeLayout) findViewById(R.id.voice_top_root);

        inputEdit = (EditText) findViewById(R.id.input_edit);
        visualizer = (Visualizer) findViewById(R.id.visualizer);
        // Width from CommonUtils minus 0 dp. It is halved and passed to the visualizer, together
        // with 50 dp converted to pixels.
        int radius = CommonUtils.getScreenWidthMinusDp(this, 0);
        visualizer.a(radius / 2, CommonUtils.dpToPx(50.0F));
        // The keyboard offers a send action, which the editor listener below handles.
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The text is trimmed first, and empty input only shows a toast. Otherwise the
                // field is cleared and the keyboard hidden before routing. Every action returns
                // true, so the editor never applies its own handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String text = inputEdit.getText().toString().trim();

                    if (text.equals("")) {
                        CommonUtils.showToast("回复不能为空", 10);
                    } else {
                        inputEdit.setText("");
                        CommonUtils.hideKeyboard(SmartCoverTabActivity.instance, inputEdit);

                        if (!tryOpenApp(text)) {
                            if (isAiActivityShowing()) {
                                ((AiActivity) getCurrentActivity()).sendUserMessage(text);
                            }
                        }

                    }
                }
                return true;
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While typing on the AI tab, non-empty text switches the AI view to chat and
                // passes the text as its label. Clearing the field, including the clears after a
                // send, reloads history.
                if (SmartCoverTabActivity.instance.getCurrentActivity() instanceof AiActivity) {
                    if (TextUtils.isEmpty(s)) {
                        ((AiActivity) SmartCoverTabActivity.instance.getCurrentActivity()).loadHistory();
                    } else {
                        ((AiActivity) SmartCoverTabActivity.instance.getCurrentActivity()).showChatView();
                        ((AiActivity) SmartCoverTabActivity.instance.getCurrentActivity()).setLabel(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voiceRoot = (RelativeLayout) findViewById(R.id.voice_root);
        // Routes the text the same way as the keyboard send action. The difference is that the
        // field is cleared 100 ms after hiding the keyboard rather than at once.
        voiceRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEdit.getText().toString().trim();
                if (text.equals("")) {
                    CommonUtils.showToast("回复不能为空", 10);
                } else {
                    CommonUtils.hideKeyboard(SmartCoverTabActivity.instance, inputEdit);
                    inputEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputEdit.setText("");
                        }
                    }, 100);
                    if (!tryOpenApp(text)) {
                        if (isAiActivityShowing()) {
                            ((AiActivity) getCurrentActivity()).sendUserMessage(text);
                        }
                    }
                }
            }
        });

        sendRoot = (RelativeLayout) findViewById(R.id.send_root);

        // At startup, puts the bot icon in its solid thinking form and shows the think label.
        showThinkIcon();

        keyboardLayout = (KeyboardLayout) findViewById(R.id.ai_root);
        // Only code -2 from KeyboardLayout returns the bar to hide; -3 and any other code leave it
        // unchanged.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                if (state != -3) {
                    if (state == -2) {
                        setState(STATE_HIDE);
                    }
                }
            }
        });
    }

    /**
     * Passing true hides the today, tongshi and message buttons while the bar is in use. Passing
     * false shows them again, except that the today button stays hidden on the AI tab, where the
     * input button takes its place.
     */
    private void setTabButtonsVisible(boolean visible) {
        if (visible) {
            todayBtn.setVisibility(View.GONE);
            tongshiBtn.setVisibility(View.GONE);
            msgBtn.setVisibility(View.GONE);
        } else {
            todayBtn.setVisibility(View.VISIBLE);
            if (isAiActivityShowing()) {
                todayBtn.setVisibility(View.GONE);
            }
            tongshiBtn.setVisibility(View.VISIBLE);
            msgBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout.
     */
    public void setNewMessageTipVisible(boolean visible) {
        companyNewMessageTip.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Only the weekday text for offset 0 is written to the today label.
     */
    private void updateDate() {
        DateTime date = DateTime.now(TimeZone.getDefault());
        todayText.setText(CommonUtils.getWeekdayOffset(0));
    }

    /**
     * The index and the style case coincide because addTabs follows selectTab's order. The AI
     * reference is captured only when the activity starts on today.
     */
    private void selectInitialTab() {
        getTabHost().setCurrentTab(initialTabRequested);

        selectTab(initialTabRequested);
        if (initialTabRequested == TAB_TODAY) {
            aiActivity = (AiActivity) getCurrentActivity();
        }
    }

    // 显示键盘,显示出textview的cursor
    public void toggleSoftInput(View inputEdit) {
        // Forces the keyboard up for the given view, then toggles it with SHOW_FORCED as well.
        inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * A new recognizer is created on each entry to voice state. Its callbacks only post to
     * uiHandler or call setState.
     */
    private void initVoiceInput() {
        recording = false;
        voiceInput = new VoiceRecognizerHelper(this);
        voiceInput.setListener(new VoiceRecognizerHelper.VoiceListener() {

            @Override
            public void onSpeechEnd() {

                // Hides the bar one second after speech ends, whether or not a final result has
                // come in by then.
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_INPUT, 1000);
            }

            @Override
            public void onFinalResult(String text) {
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_SEND_TEXT;
                msg.obj = text;
                // The result is sent one second later while the think view is showing;
                // MSG_SEND_TEXT then hides the bar.
                uiHandler.sendMessageDelayed(msg, 1000);
                setState(STATE_THINK);
            }

            @Override
            public void onResultUpdate(boolean recording) {
            }

            @Override
            public void onRecognizeError() {
                // An error matters only in think state: the bar hides and cancelSend blocks the
                // next tap.
                if (state.equals(STATE_THINK)) {
                    cancelSend = true;
                    uiHandler.sendEmptyMessage(MSG_HIDE_INPUT);
                }
            }

            @Override
            public void onVolume(int volume) {
                visualizer.a(volume);
            }

        });

    }

    /**
     * With release true, the running recognizer is cancelled. In both cases the reference is
     * dropped, so the next voice state builds a fresh one. The recording field takes the value of
     * release.
     */
    private void cancelVoiceInput(boolean release) {
        recording = release;

        if (voiceInput != null) {
            if (release) {
                voiceInput.cancel();
            }
            voiceInput = null;
        }
    }

    /**
     * These three callbacks set state directly without changing the bar's views. Failure and
     * connecting both map to fail, so a tap in either case retries the connection.
     */
    private void showConnectFail() {
        inputText.setText("连接失败,点击重连");
        state = STATE_FAIL;
    }

    private void showConnecting() {
        state = STATE_FAIL;
        inputText.setText("连接中...");
    }

    private void showConnected() {
        state = STATE_HIDE;
        inputText.setText("点击输入/按住说话");
    }

    private void showThinkIcon() {
        thinkIcon.setSolid(true);
        thinkIcon.setBotToThink(true);
        thinkText.setVisibility(View.VISIBLE);
    }

    private void hideThinkIcon() {
        thinkIcon.setSolid(false);
        thinkIcon.setBotToThink(false);
        thinkText.setVisibility(View.GONE);
    }

    /**
     * The branch for the target decides which of the send, voice, thinking and input rows are
     * visible and whether the tab bar shows. The finger hint is reset and state is assigned last,
     * so code reached from inside still sees the old state.
     */
    private void setState(String target) {
        if (target.equals(STATE_HIDE)) {

            if (isAiActivityShowing()) {
                ((AiActivity) getCurrentActivity()).showChatView();
            }
            sendRoot.setVisibility(View.GONE);
            voiceTopRoot.setVisibility(View.GONE);
            if (isAiActivityShowing()) {
                inputBtn.setVisibility(View.VISIBLE);
                todayBtn.setVisibility(View.GONE);
            }
            thinkingRoot.setVisibility(View.GONE);
            setTabButtonsVisible(false);
            showTabRoot();

        } else if (target.equals(STATE_TEXT)) {

            // 输入硬键盘显示输入框
            toggleSoftInput(inputEdit);
            // On the AI tab, entering text mode reloads history. The send row swaps in 10 ms
            // later, after the edit field has been made visible.
            CommonUtils.showKeyboardDelayed(instance, inputEdit);

            if (isAiActivityShowing()) {
                ((AiActivity) getCurrentActivity()).loadHistory();
            }

            inputEdit.setVisibility(View.VISIBLE);

            inputEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRoot.setVisibility(View.VISIBLE);
                    voiceTopRoot.setVisibility(View.GONE);
                    inputBtn.setVisibility(View.GONE);
                    thinkingRoot.setVisibility(View.GONE);
                }
            }, 10);
            setTabButtonsVisible(true);
            showTabRoot();
        } else if (target.equals(STATE_THINK)) {
            setTabButtonsVisible(true);
            sendRoot.setVisibility(View.GONE);
            voiceTopRoot.setVisibility(View.GONE);
            inputBtn.setVisibility(View.GONE);
            thinkingRoot.setVisibility(View.VISIBLE);
            // Think is the only state that hides the tab bar.
            hideTabRoot();
        } else {

            // The voice branch also takes any unlisted target. It creates a new recognizer through
            // initVoiceInput.
            setTabButtonsVisible(true);

            sendRoot.setVisibility(View.GONE);
            voiceTopRoot.setVisibility(View.VISIBLE);
            inputBtn.setVisibility(View.GONE);
            thinkingRoot.setVisibility(View.GONE);
            initVoiceInput();
            showTabRoot();
        }

        fingerTipText.setText("上滑取消");
        state = target;

    }

    /**
     * The order here defines indices 0 to 4 as used by selectTab, selectInitialTab and openTab.
     * Indicator titles are empty because the visible tab buttons are separate views.
     */
    private void addTabs() {
        tabHost = getTabHost();
        tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_TODAY, "", aiIntent));
        tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_MSG, "", chatIntent));
        tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_APPLICATION, "", appIntent));
        tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_TONGSHI, "", appStoreIntent));
        tabHost.addTab(createTabSpec(AppConstants.TAB_TAG_MINE, "", moreIntent));
    }

    private TabSpec createTabSpec(String tag, String title, Intent intent) {
        TabSpec tab = tabHost.newTabSpec(tag).setIndicator(title).setContent(intent);

        return tab;
    }

    @Override
    protected void onResume() {
        // Refreshes the badges and the date on every resume, then starts an immediate connection
        // poll that onPause stops again.
        super.onResume();

        refreshUi();

        startNetCheck(true);
        CommonUtils.updateTabBadgeCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        netHandler.removeCallbacksAndMessages(null);
    }

    /*
     * 启动或重新启动定时socket连接状态更新
     */
    private void startNetCheck(boolean immediate) {
        // Removes a scheduled tick with code 0 before queueing a new one. The immediate path sends
        // code 200, which the handler treats the same way.
        System.out.println("startCheckNet");
        netHandler.removeMessages(0);
        if (immediate) {
            netHandler.sendEmptyMessage(200);
        } else {
            netHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    // 更新在今天activity的ui界面数据
    private void refreshUi() {
        updateMsgCount();
        updateDate();
        updateNewMessageTip();
        updateApplicationTip();
    }

    // 更新新消息tip
    private void updateNewMessageTip() {

        // The badge shows whenever ChatDataManager counts at least one pinned key.
        if (ChatDataManager.getInstance().countPinnedKeys() > 0) {

            setNewMessageTipVisible(true);
        } else {

            setNewMessageTipVisible(false);
        }

    }

    // 更新应用
    private void updateApplicationTip() {

        if (AppSettings.isCustomTipShown(UserSession.getCurrentUser())) {
            applicationTip.setVisibility(View.INVISIBLE);
        } else {
            applicationTip.setVisibility(View.INVISIBLE);
        }

    }

    // 更新msg未读消息数字
    public void updateMsgCount() {

        // Nothing is updated while the message tab is showing.
        if (getCurrentActivity() instanceof NewChatActivity) {
            return;
        }
        int count = ChatDataManager.getInstance().getTotalNewMessageCount();
        if (count > 0) {

            newMessageTip.setVisibility(View.VISIBLE);
            // Counts above 99 show as 99: a count of 150 displays "99", and 42 displays "42".
            if (count > 99) {
                msgNum.setText("99");
            } else {
                msgNum.setText(count + "");
            }
            msgNum.setVisibility(View.VISIBLE);
            msgIcon.setImageResource(R.drawable.smart_chat_new_btn_p);
        } else {

            newMessageTip.setVisibility(View.INVISIBLE);

            msgIcon.setImageResource(R.drawable.smart_chat_btn_n);

            msgNum.setVisibility(View.GONE);
        }

    }


    /**
     * Styles the bar for tabs 0 to 4. All styles are reset first, the guide overlays for today and
     * application are reset once those tabs have been used, and then the chosen tab is
     * highlighted.
     */
    private void selectTab(int tab) {
        resetTabStyles();
        if (todayTabActive) {
            GuideOverlay.resetToday();
        }
        if (applicationTabActive) {
            GuideOverlay.resetApplication();
        }
        switch (tab) {
            case TAB_TODAY:
                todayTabActive = true;

                // Today shows the input button in place of the today button.
                setInputVisible(true);

                updateMsgCount();

                break;
            case TAB_SEARCH:
                // The message tab hides its unread number while it is open.
                msgIcon.setImageResource(R.drawable.smart_chat_btn_p);
                msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));

                msgNum.setVisibility(View.GONE);

                setInputVisible(false);
                break;
            case 2:
                applicationTabActive = true;

                applicationImg.setImageResource(R.drawable.ic_apply_press);
                applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
                break;
            case 3:
                tongshiIcon.setImageResource(R.drawable.ic_apply_press);
                tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
                setInputVisible(false);
                updateMsgCount();
                break;
            case 4:
                mineIcon.setImageResource(R.drawable.smart_me_btn_p);
                mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_p));
                break;
            default:
                break;
        }
    }

    // show bottom input root in today activity
    private void setInputVisible(boolean visible) {
        // Passing true swaps the today button for the input button. Passing false makes the input
        // button INVISIBLE, so it keeps its place in the layout.
        if (visible) {

            todayBtn.setVisibility(View.GONE);
            inputBtn.setVisibility(View.VISIBLE);
        } else {
            todayBtn.setVisibility(View.VISIBLE);
            inputBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Most bar actions only apply while this is true; getCurrentActivity returns the activity of
     * the selected tab.
     */
    private boolean isAiActivityShowing() {
        return getCurrentActivity() instanceof AiActivity;
    }

    private void resetTabStyles() {
        msgIcon.setImageResource(R.drawable.smart_chat_btn_n);
        applicationImg.setImageResource(R.drawable.ic_apply_nol);
        tongshiIcon.setImageResource(R.drawable.ic_apply_nol);
        mineIcon.setImageResource(R.drawable.smart_me_btn_n);

        todayDate.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        todayText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));

        msgText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        applicationText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        tongshiText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
        mineText.setTextColor(getResources().getColor(R.color.tab_tab_text_color_n));
    }


    /**
     * A positive count replaces the today image with the number; zero or a negative count shows
     * the image.
     */
    public void setTodayDateCount(int count) {
        if (count > 0) {
            todayDate.setVisibility(View.VISIBLE);
            todayImg.setVisibility(View.GONE);
            todayDate.setText("" + count);
        } else {
            todayDate.setVisibility(View.GONE);
            todayImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * chatDialog浮层
     */
    public void showDialogFragment() {
        // The tab bar is hidden while the fragment fills dialog_root, and hideDialogFragment shows
        // it again. Each call adds a new fragment and overwrites the stored reference.
        SmartCoverTabActivity.hideTabRoot();

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialogFragment = new ChatDialogFragment();
        dialogFragment.setActivity(this);
        transaction.add(R.id.dialog_root, dialogFragment);
        transaction.commit();
    }

    public void hideDialogFragment() {
        // Does nothing when no fragment is currently shown.
        if (dialogFragment != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(dialogFragment);
            transaction.commit();
            dialogFragment = null;
            showTabRoot();
        }
    }

    public static void hideTabRoot() {
        tabRootLayout.setVisibility(View.GONE);
    }

    public static void showTabRoot() {
        tabRootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at the tab container and are passed on to the AI activity when one has
        // been captured.
        if (aiActivity != null) {
            aiActivity.onActivityResult(requestCode, resultCode, data);
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed and exits the app.
            AppExitHelper.exitApp();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Every activity started from here slides in from the right; finish slides in the opposite
     * direction.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Delegates to CommonUtils.hideKeyboard for the input field.
     */
    public void showKeyboard() {
        CommonUtils.hideKeyboard(SmartCoverTabActivity.instance, inputEdit);
    }

    public void showVoiceState() {
        // A zero delay still defers the voice switch to a later pass of the main looper.
        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_VOICE, 0);
    }

    /**
     * The cursor moves to the end of the new text; on the AI tab, the text watcher also updates
     * the chat view.
     */
    public void setInputText(String content) {
        inputEdit.setText(content);
        inputEdit.setSelection(content.length());
    }

    /**
     * Only the message and tongshi tags map to their own style index. Any other tag is styled as
     * index 0, while the TabHost still switches by tag. The sub-index is stored in
     * AppConstants.tabSubIndex before the switch.
     */
    public void openTab(String tag, int index) {
        int tabIndex = 0;
        if (AppConstants.TAB_TAG_MSG.equals(tag)) {
            tabIndex = 1;
        } else if (AppConstants.TAB_TAG_TONGSHI.equals(tag)) {
            tabIndex = 3;
        }
        AppConstants.tabSubIndex = index;
        selectTab(tabIndex);
        getTabHost().setCurrentTabByTag(tag);
    }

    public static final String ACTION_CHATLIST_NOTIFY = "action.notify.ai.smartcovertab.chatlist";


}
