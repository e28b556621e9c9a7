package com.smart.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.ChatActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DebouncedTouchListener;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmojiParser;
import com.smart.base.ImageCache;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UploadTask;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.VoiceRecordListener;
import com.smart.content.ChatCheckContent;
import com.smart.content.ChatEmojiContent;
import com.smart.content.ChatListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ReadedUserListContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.custom.ChatOperateDialog;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.IndicateTabView;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.KeyboardPanel;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreHeader;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GroupChatFragment extends Fragment implements VoiceRecordListener {
    /**
     * Tab titles for the sticker panel; initFaceTabs adds the same two literals in this order, so
     * tab index 0 maps to the emoji page that inserts into the input and index 1 to the sticker
     * page that sends images at once.
     */
    private static final String EMOJI_TAB_TITLE = "Tmoji";
    private static final String BLUE_COLLAR_TAB_TITLE = "小蓝领";
    /**
     * Keyboard states as reported by KeyboardLayout; the listener in initViews compares against
     * the same literals, -3 for shown and -2 for hidden.
     */
    private static final int KEYBOARD_HIDDEN = -2;
    private static final int KEYBOARD_SHOWN = -3;
    /**
     * The send-percent value that resetPlayingStates and onPlayError store; fillCommonViews treats
     * it like any value other than -2, so the voice bubble shows its idle icon and can be tapped
     * again.
     */
    private static final int SEND_PAUSED = -4;
    /**
     * Row kinds returned by ChatListAdapter.getItemViewType as plain literals and dispatched by
     * getView; ME rows are the current user's own non-reply messages, OTHER rows are everyone
     * else's messages and all replies.
     */
    private static final int VIEW_TYPE_ME_TEXT = 0;
    private static final int VIEW_TYPE_OTHER_TEXT = 1;
    private static final int VIEW_TYPE_ME_VOICE = 2;
    private static final int VIEW_TYPE_OTHER_VOICE = 3;
    private static final int VIEW_TYPE_ME_IMAGE = 4;
    private static final int VIEW_TYPE_OTHER_IMAGE = 5;
    private static final int VIEW_TYPE_STAT = 6;
    private static final int VIEW_TYPE_TASK = 7;
    private static final int VIEW_TYPE_RESERVED_8 = 8;
    private static final int VIEW_TYPE_OTHER_FILE = 9;
    private static final int VIEW_TYPE_ME_FILE = 10;
    private static final int VIEW_TYPE_DIRTY = 11;
    private static final int VIEW_TYPE_PAYMENT = 12;
    private static final int VIEW_TYPE_RESERVED_13 = 13;
    /**
     * Padding in pixels around image and text bubbles, converted from 10 dp once when the class
     * loads.
     */
    private static final int BUBBLE_PADDING = CommonUtils.dpToPx(10.0F);
    /**
     * Eighteen sticker drawables in display order; onCreateView wraps each id in a
     * ChatEmojiContent to fill defaultEmojiList, the list bound to the second sticker page.
     */
    private static final Integer[] FACE_RESOURCE_IDS = {R.drawable.face_reliable, R.drawable.face_ok,
            R.drawable.face_thumb_up, R.drawable.face_pity, R.drawable.face_hehe, R.drawable.face_fighting,
            R.drawable.face_what, R.drawable.face_interesting, R.drawable.face_money_money,
            R.drawable.face_forget_it, R.drawable.face_have_meeting, R.drawable.face_important,
            R.drawable.face_angry, R.drawable.face_dizzy, R.drawable.face_noword, R.drawable.face_exhausted,
            R.drawable.face_sleepy, R.drawable.face_let_me};
    private ListView chatListView;
    /**
     * Message list for chatId as handed out by ChatDataManager.getGroupMessages; the adapter reads
     * this field directly, so it is null and the list shows no rows until loadChatList runs.
     */
    private ArrayList<GroupChatContent> chatMessages;
    private ChatListAdapter chatAdapter;
    private VoiceRecordHelper voiceController;
    private KeyboardLayout keyboardLayout;
    private RelativeLayout bottomCover;
    private LinearLayout voiceBottomRoot;
    private LinearLayout textBottomRoot;
    private RelativeLayout textModeButton;
    private RelativeLayout voiceModeButton;
    private RelativeLayout voiceButton;
    private TextView voiceStateText;
    private LinearLayout showFaceButton;
    private EditText inputEditText;
    private RelativeLayout picButton;
    private RelativeLayout sendButton;
    /**
     * Pull-to-load header at the top of the list; ChatHistoryTask and reloadChat decide whether it
     * stays ready for another page or is hidden.
     */
    public LoadMoreHeader loadMoreHelper;
    /**
     * Non-null only while an emoji load runs, which keeps loadEmojis from starting a second one.
     */
    private EmojiLoadTask emojiLoadTask;
    private View rootView;
    private KeyboardPanel faceKeyboardController;
    private ViewPager facePager;
    private TabFragmentAdapter facePagerAdapter;
    private RelativeLayout faceBottomRoot;
    private RelativeLayout chatBottomRoot;
    private ImageView[] indicatorViews;
    private ImagePreviewDialog imageViewer;
    private ImageView deleteButton;
    private IndicateTabView indicateTab;
    private ImageView tmojiButton;
    /**
     * True until the first reloadChat finishes; while true, loadChatList turns leftover pending
     * messages into failed ones, looks for targetMid and forces a scroll, and reloadChat also
     * starts checkChatUpdate.
     */
    boolean firstLoad = true;
    private ChatActivity chatActivity = null;
    private LayoutInflater inflater = null;
    /**
     * Position of this chat page in the host activity; onResume compares it with
     * chatActivity.getSelectedIndex to choose between a full refresh and a plain list reload.
     */
    private int activityIndex = 0;
    /**
     * Passed to every ImageLoader.displayImage call in the adapter and finalized in onDestroyView.
     */
    private ImageCache imageOptions = new ImageCache();
    private UserProfile userProfile = null;
    /**
     * Upper bounds for image bubbles, set in initViews: the width is whatever
     * getScreenWidthMinusDp returns for 120 dp and the height is four thirds of it, so 720 px
     * gives 960 px.
     */
    private int avatarMaxWidth = 0;
    private int avatarMaxHeight = 0;
    /**
     * Lower bounds for image bubbles, 50 dp each; images smaller than both are scaled up to this
     * width.
     */
    private int minImageWidth = CommonUtils.dpToPx(50.0F);
    private int minImageHeight = CommonUtils.dpToPx(50.0F);
    /**
     * Set while the finger is dragged more than 200 px above the voice button, so the release
     * cancels the recording instead of sending it.
     */
    private boolean voiceCanceled = false;
    private String chatId = "";
    /**
     * Stays true unless setChatArgs sees a chat id starting with p2p_; it picks the check type
     * sent to the server and the wording of the all-read footer.
     */
    private boolean isGroupChat = true;
    /**
     * Mid of a message to bring into view; only the first loadChatList looks for it.
     */
    private String targetMid = "";
    private String draftText = "";
    /**
     * List position to jump to after the first load, or -1 for none; loadChatList resets it to -1
     * after use.
     */
    private int scrollToIndex = -1;
    /**
     * Page classes for the sticker pager: the same EmojiFragment class twice, one per tab.
     */
    private ArrayList<Object> facePageFragments = new ArrayList<>();
    /**
     * Last keyboard height in pixels seen by the global layout listener; only measurements larger
     * than 200 dp that differ from it replace it.
     */
    private int keyboardHeight = 0;
    /**
     * Content passed in by setChatArgs to be sent once; sendPendingContent clears whichever of the
     * two it sends.
     */
    private GroupFileListContent.GroupFileContent pendingFile = null;
    private String pendingText = "";
    /**
     * Queue of picture uploads; a task is started when it is the only entry, and each finishing
     * task starts the next entry whose sending flag is false, so uploads run one after another.
     */
    private ArrayList<ImageUploadTask> uploadTasks = new ArrayList<>();
    /**
     * Runs on a later turn of the message loop, after the mode switch has updated the views: it
     * focuses the input, asks for the keyboard and, if the sticker panel is open, switches the
     * panel back to text input.
     */
    private Handler focusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            GroupChatFragment.this.inputEditText.requestFocus();
            CommonUtils.showKeyboardDelayed(GroupChatFragment.this.chatActivity, GroupChatFragment.this.inputEditText);
            if (GroupChatFragment.this.faceKeyboardController.isFaceShowing()) {
                GroupChatFragment.this.faceKeyboardController.switchInput(false);
            }

            super.handleMessage(message);
        }
    };
    /**
     * Users who have read the chat, replaced by each successful ReadStateTask; buildReadedText and
     * the footer tap read it.
     */
    private ArrayList<GroupInfoContent.GroupUser> readedUsers = new ArrayList<>();
    private TextView readedTextView = null;
    private RelativeLayout readedRoot = null;
    /**
     * Whether the footer lists every name; toggled by tapping the footer and reset to false
     * whenever the footer is hidden.
     */
    private boolean readedExpanded = false;
    /**
     * Non-null while a read-state request is in flight; readStateHandler starts a new one only
     * when this is null, and stopReadStateQuery cancels and clears it.
     */
    private ReadStateTask readStateTask = null;
    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Assigned in checkChatUpdate and not cleared anywhere in this class, so each fragment
     * instance starts at most one ChatCheckTask.
     */
    private ChatCheckTask chatHistoryTask = null;
    /**
     * Each message starts a ReadStateTask unless one is running; the task queues the next message
     * 5 s later when it finishes, which keeps a polling loop alive until stopReadStateQuery
     * removes it.
     */
    private Handler readStateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (GroupChatFragment.this.readStateTask == null) {
                GroupChatFragment.this.readStateTask = GroupChatFragment.this.new ReadStateTask();
                GroupChatFragment.this.readStateTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }

        }
    };
    /**
     * Set on a voice bubble that is playing, so a tap stops playback.
     */
    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GroupChatFragment.this.voiceController.cancelPlayback();
        }
    };
    /**
     * Set on an idle voice bubble; fillCommonViews stores the message as the bubble's tag, which
     * supplies the file url to download if needed and play.
     */
    private View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GroupChatContent data = (GroupChatContent) view.getTag();
            GroupChatFragment.this.voiceController.downloadAndPlay(data.getParams().getFile_url(), data);
        }
    };
    /**
     * Emoji set for the first sticker page, null until EmojiLoadTask delivers it; initFacePager
     * builds nothing while it is null.
     */
    private List<ChatEmojiContent> emojiList = null;
    private List<ChatEmojiContent> defaultEmojiList = new ArrayList<>();
    private String lastNetState = "";
    /**
     * Polls ChatDataManager.socketConnectState every 1000 ms and updates the input bar only when the
     * state string changes. lastNetState starts as "", so the first poll always applies the
     * current state. Both branches reschedule, and polling goes on until stopCheckNet removes the
     * pending message.
     */
    private Handler netCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            ChatDataManager.getInstance();
            String state = ChatDataManager.socketConnectState;
            if (GroupChatFragment.this.lastNetState.equals(state)) {
                GroupChatFragment.this.netCheckHandler.sendEmptyMessageDelayed(0, 1000L);
            } else {
                System.out.println("mCheckNetHandler  " + state);
                GroupChatFragment.this.lastNetState = state;
                // The three failure states show the tap-to-reconnect cover, START shows the
                // connecting hint and OK restores the input; any other state is remembered in
                // lastNetState but changes nothing on screen.
                if (!state.equals("SOCKET_CONNECT_FIAL") && !state.equals("SOCKET_CONNECT_NONE_FAIL") && !state.equals("SOCKET_CONNECT_NONE")) {
                    if (state.equals("SOCKET_CONNECT_START")) {
                        GroupChatFragment.this.showConnecting();
                    } else if (state.equals("SOCKET_CONNECT_OK")) {
                        GroupChatFragment.this.showConnected();
                    }
                } else {
                    GroupChatFragment.this.showConnectFailed();
                }

                GroupChatFragment.this.netCheckHandler.sendEmptyMessageDelayed(0, 1000L);
            }

        }
    };

    /**
     * Must be called before the fragment's view is created: onCreateView and onResume use
     * chatActivity and rootView without null checks.
     */
    public void setChatArgs(
            ChatActivity activity,
            String chatId,
            View rootView,
            int activityIndex,
            GroupFileListContent.GroupFileContent pendingFile,
            String pendingText,
            String targetMid,
            String draftText) {
        this.chatActivity = activity;
        this.activityIndex = activityIndex;
        this.chatId = chatId;
        this.pendingFile = pendingFile;
        this.pendingText = pendingText;
        this.rootView = rootView;
        this.targetMid = targetMid;
        this.draftText = draftText;
        // Only ever switches to one-to-one; a chat id without the prefix keeps the default true.
        if (this.chatId.startsWith("p2p_")) {
            this.isGroupChat = false;
        }
    }

    /**
     * When this page is the one the activity marked as selected, the mark is cleared and the page
     * gets a full refresh with receipts and polling; otherwise only the list is reloaded from the
     * store.
     */
    @Override
    public void onResume() {
        super.onResume();
        // voiceController is created in onCreateView, so that must already have run.
        voiceController.loadUserProfile();
        userProfile = UserSession.getCurrentUser();
        if (chatActivity.getSelectedIndex() == activityIndex) {
            chatActivity.resetSelectedIndex();
            refreshChatPage();
        } else
            loadChatList(false);
    }

    /**
     * Removes any queued poll and cancels a running request; clearing readStateTask also makes a
     * late onReadStateLoaded skip its reschedule.
     */
    public void stopReadStateQuery() {
        System.out.println("stopGetReadState");
        readStateHandler.removeMessages(0);
        if (readStateTask != null) {
            readStateTask.cancel(true);
            readStateTask = null;
        }

    }

    /**
     * Sends a receipt for this chat when a user is known: the group path passes chatId with true,
     * the one-to-one path passes the peer id with false.
     */
    private void notifyChatEntered() {
        if (userProfile != null) {
            if (chatActivity.restoreConnection()) {
                ChatDataManager.getInstance().sendReceipt(chatId, userProfile.getId(), userProfile.getNickname(), true);
            } else {
                ChatDataManager.getInstance().sendReceipt(chatActivity.getPeerId(), userProfile.getId(), userProfile.getNickname(), false);
            }
        }

    }

    /**
     * Stops voice playback, hides the sticker panel and halts both polling loops, so nothing keeps
     * updating this page while it is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        voiceController.cancelPlayback();
        faceKeyboardController.hideFace();
        stopReadStateQuery();
        resetPlayingStates();
        stopCheckNet();
    }

    /**
     * Resets message state that only makes sense while the page is visible: no message stays
     * marked as playing, and a voice download still shown as loading (-2) moves to -4 so its
     * bubble returns to the idle icon next time.
     */
    private void resetPlayingStates() {
        if (chatMessages == null) {
            return;
        }
        for (GroupChatContent message : chatMessages) {
            if (message != null) {
                message.setPlaying(false);
                if (message.getSendPercent() == -2) {
                    message.setSendPercent(-4);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The adapter and the voice helper survive view recreation because they are only built when
     * null; the layout, the views and the image viewer are rebuilt on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Rebuilds the default stickers on each call of onCreateView.
        this.defaultEmojiList.clear();
        for (Integer faceId : FACE_RESOURCE_IDS) {
            ChatEmojiContent emoji = new ChatEmojiContent();
            emoji.setId(faceId);
            this.defaultEmojiList.add(emoji);
        }

        if (this.chatAdapter == null) {
            this.chatAdapter = new ChatListAdapter();
        }

        if (this.voiceController == null) {
            this.voiceController = new VoiceRecordHelper(this.chatActivity);
            this.voiceController.setListener(this);
            // Binds the recorder to the activity-level root view passed to setChatArgs, not to the
            // layout inflated below.
            this.voiceController.bindViews(savedInstanceState, this.rootView);
        }

        View groupChatView = this.inflater.inflate(R.layout.page_groups_chat_chat, container, false);
        this.initViews(groupChatView);
        this.imageViewer = new ImagePreviewDialog(this.chatActivity);
        return groupChatView;
    }

    /**
     * Handles a pushed message, which counts only when its rid or p2p chat id equals chatId. The
     * read footer is hidden because the read state is now stale, and outside groups mode the page
     * sends a receipt, plans a read-state query 5 s out and reloads without forcing a scroll.
     */
    public void onCustomEvent(Object event) {
        if (event instanceof GroupChatContent) {
            GroupChatContent chatMessage = (GroupChatContent) event;
            if (chatMessage != null && (chatId.equals(chatMessage.getRid()) || chatId.equals(chatMessage.getP2pChatID()))) {
                updateReadedFooter(false);
                if (!CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
                    notifyChatEntered();
                    scheduleReadStateQuery(false);
                    loadChatList(false);
                }
            }
        }

    }

    /**
     * Only event type 1 is handled; it reloads the list without forcing a scroll.
     */
    public void onRefreshEvent(int eventType) {
        if (eventType == 1) {
            this.loadChatList(false);
        }

    }

    /**
     * Redraws a single visible row in place: findKeyByValue looks up the holder that getView
     * registered with put for this message, and null means the row is off screen or was never
     * registered. Only text, picture and voice messages are redrawn.
     */
    public void refreshChatItem(GroupChatContent chatContent) {
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) this.chatAdapter.findKeyByValue((Object) chatContent);
        if (holder != null) {
            if (chatContent.getParams().getMsg_type().equals("text")) {
                this.chatAdapter.fillTextViews(holder, chatContent);
            } else if (chatContent.getParams().getMsg_type().equals("pic")) {
                this.chatAdapter.fillImageViews(holder, chatContent, null);
            } else if (chatContent.getParams().getMsg_type().equals("voice")) {
                this.chatAdapter.fillCommonViews(holder, chatContent);
            }
        }

    }

    /**
     * Releases the shared image option object that the adapter passes to every image load.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.imageOptions.finalize();
    }

    /**
     * Re-reads the message list from ChatDataManager, refreshes the adapter and scrolls; with
     * forceScroll false the scroll only happens when the user is already near the bottom.
     */
    private void loadChatList(boolean forceScroll) {
        chatMessages = ChatDataManager.getInstance().getGroupMessages(chatId);
        // First load only. Messages left in the pending state ("-1") by an earlier session are
        // turned into failed ("-2"), which shows the red bubble and the resend menu.
        if (firstLoad && chatMessages != null) {
            int i = 0;
            while (i < chatMessages.size()) {
                GroupChatContent chatContent = chatMessages.get(i);
                if (chatContent.getMid().equals("-1")) {
                    chatContent.setMid("-2");
                }
                // Example: a targetMid matching the message at index 5 sets scrollToIndex to 5,
                // and the setSelection below runs after scrollToBottom, so the target wins over
                // the forced scroll to the end.
                if (targetMid != null && !targetMid.equals("") && chatContent.getMid().equals(targetMid)) {
                    scrollToIndex = i;
                }
                i++;
            }
            // The first load always jumps to the end, whatever the caller asked.
            forceScroll = true;
        }

        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        scrollToBottom(forceScroll);
        if (scrollToIndex != -1) {
            chatListView.setSelection(scrollToIndex);
            scrollToIndex = -1;
        }

    }

    /**
     * Reloads the list, then on the first call leaves the header ready for older pages and asks
     * the server for missed messages; later calls hide the header. Each call also plans
     * sendPendingContent 2 s later, which sends nothing once the pending fields are cleared.
     */
    private void reloadChat(boolean forceScroll) {
        loadChatList(forceScroll);
        if (firstLoad) {
            loadMoreHelper.stopLoading(false);
            checkChatUpdate();
        } else {
            loadMoreHelper.hideHeader();
        }

        firstLoad = false;
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                GroupChatFragment.this.sendPendingContent();
            }
        }, 2000L);
    }

    /**
     * Asks the server for messages missing from the local copy, at most once every 300000 ms (5
     * minutes) per chat id; the times live in the static AppConstants.chatCheckTimes, so the limit
     * holds across fragment instances. Example: a check made at time T blocks further checks until
     * T plus 300000 ms.
     */
    public void checkChatUpdate() {
        if ((AppConstants.chatCheckTimes.get(chatId) == null
                || System.currentTimeMillis() - AppConstants.chatCheckTimes.get(chatId).longValue() > 300000L)
                && chatHistoryTask == null) {
            String type = isGroupChat ? "group" : "p2p";
            // The server id is the chat id without its first p2p_ prefix; group ids pass through
            // unchanged.
            String id = chatId.replaceFirst("p2p_", "");
            chatHistoryTask = new ChatCheckTask(type, id);
            chatHistoryTask.execute();
        }
    }

    /**
     * Sends what setChatArgs handed over, file first: a picture is posted as an image message
     * pointing at its existing url, any other file is shared by reference. When both a file and
     * text are pending, the text waits for a later call.
     */
    private void sendPendingContent() {
        if (pendingFile != null) {
            if (chatActivity.restoreConnection()) {
                if (pendingFile.getType().equals("pic")) {
                    sendImageMessage(pendingFile.getFile_url(), pendingFile.getId(), pendingFile.getWidth(), pendingFile.getHeight());
                } else {
                    ChatDataManager.getInstance().shareFile(chatId, userProfile.getNickname(), pendingFile);
                }
            } else if (pendingFile.getType().equals("pic")) {
                sendImageMessage(pendingFile.getFile_url(), pendingFile.getId(), pendingFile.getWidth(), pendingFile.getHeight());
            } else {
                ChatDataManager.getInstance().shareFileToP2P(chatId, userProfile.getNickname(), pendingFile);
            }
            pendingFile = null;
        } else if (pendingText != null && !pendingText.equals("")) {
            if (chatActivity.restoreConnection()) {
                ChatDataManager.getInstance().sendTextMessage(chatId, pendingText);
            } else {
                ChatDataManager.getInstance().sendP2PMessage(chatId, this.pendingText);
            }
            pendingText = null;
        }
    }

    /**
     * Full refresh used when the page becomes the selected one: reload with a forced scroll, send
     * a receipt, query read state in 1 s and check the connection at once.
     */
    public void refreshChatPage() {
        userProfile = UserSession.getCurrentUser();
        reloadChat(true);
        notifyChatEntered();
        scheduleReadStateQuery(true);
        startCheckNet(true);
    }

    private void initViews(View view) {
        avatarMaxWidth = CommonUtils.getScreenWidthMinusDp((Context) chatActivity, 120);
        avatarMaxHeight = avatarMaxWidth * 4 / 3;
        chatListView = (ListView) view.findViewById(R.id.page_groups_chat_chat_list);
        // Pulling the header loads one page of older messages on the shared request executor.
        loadMoreHelper = new LoadMoreHeader(chatActivity, chatListView, new LoadMoreHeader.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                GroupChatFragment.this.new ChatHistoryTask().executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        });

        // The footer is added before setAdapter, which ListView on older platform versions
        // requires for header and footer views.
        addReadedFooter(chatListView);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(chatAdapter);
        keyboardLayout = (KeyboardLayout) view.findViewById(R.id.page_groups_chat_root);
        // Keyboard shown (-3): scroll to the end after 150 ms, giving the list time to shrink
        // first, and reset the sticker button icon. Keyboard hidden (-2): tell the panel and
        // switch it back to text input.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                if (state == -3) {
                    GroupChatFragment.this.faceKeyboardController.setKeyboardShowing(true);
                    GroupChatFragment.this.keyboardLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GroupChatFragment.this.scrollToBottom(true);
                        }
                    }, 150L);
                    GroupChatFragment.this.tmojiButton.setImageResource(R.drawable.chat_tmoji_btn);
                } else if (state == -2) {
                    GroupChatFragment.this.faceKeyboardController.setKeyboardShowing(false);
                    GroupChatFragment.this.faceKeyboardController.switchInput(true);
                }

            }
        });
        // Measures the keyboard from the visible frame: covered height = screen height - status
        // bar - visible height. Example: 1920 - 60 - 1100 = 760 px; at density 3 the 200 dp
        // threshold is 600 px, so 760 px is stored and passed to the panel. Small insets such as a
        // navigation bar stay under the threshold and are ignored.
        keyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                keyboardLayout.getWindowVisibleDisplayFrame(visibleFrame);
                int coveredHeight = CommonUtils.getScreenHeightMinusDp((Context) chatActivity, 0) - CommonUtils.getStatusBarHeight(chatActivity)
                        - (visibleFrame.bottom - visibleFrame.top);
                if (coveredHeight > CommonUtils.dpToPx(200.0F) && coveredHeight != keyboardHeight) {
                    keyboardHeight = coveredHeight;
                    // Persisted as a string setting; only values that passed the check above are
                    // written.
                    AppSettings.putConfigString("KEY_BOARD_HEIGHT_KEY", "" + keyboardHeight);
                    faceKeyboardController.setKeyboardHeight(keyboardHeight);
                }

            }
        });
        chatBottomRoot = (RelativeLayout) view.findViewById(R.id.groups_chat_bottom_root);
        faceBottomRoot = (RelativeLayout) view.findViewById(R.id.bottom_face_root);
        initBottomBar(view);
        LinearLayout keyboardBlank = (LinearLayout) view.findViewById(R.id.groups_chat_keyboard_blank);
        tmojiButton = (ImageView) view.findViewById(R.id.ImageView05);
        // Built after initBottomBar because it needs inputEditText, and before the listeners below
        // that call it.
        faceKeyboardController = new KeyboardPanel(chatActivity, chatListView, chatBottomRoot, faceBottomRoot, keyboardBlank, chatActivity, inputEditText, tmojiButton);
        // Touching the message list hides the keyboard and sticker panel; returning false lets the
        // list still scroll and handle clicks.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                CommonUtils.hideKeyboard(chatActivity, inputEditText);
                if (faceKeyboardController.isFaceShowing()) {
                    faceKeyboardController.hideFace();
                }

                return false;
            }
        });
        // Runs once on the first draw, when the bottom bar has a size, and removes itself before
        // initializing the panel.
        chatBottomRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                chatBottomRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                faceKeyboardController.init();
                return true;
            }
        });
        deleteButton = (ImageView) view.findViewById(R.id.chat_delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                deleteInputChar();
            }
        });
        // The tabs are set up first; the pager is built later, when the emoji load finishes.
        initFaceTabs(view);
        loadEmojis(view);
    }

    /**
     * Rebuilds the two tab titles; tab changes are mapped to pager pages by the title's index in
     * tabTitles.
     */
    private void initFaceTabs(View view) {
        tabTitles.clear();
        tabTitles.add("Tmoji");
        tabTitles.add("小蓝领");
        indicateTab = (IndicateTabView) view.findViewById(R.id.face_indicate_tab);
        indicateTab.setIndicateSliderIsMarginTop(true);
        indicateTab.setIndicateTextSize(13);
        indicateTab.addTabs(tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String title) {
                switchFacePage(tabTitles.indexOf(title));
                indicateTab.setTitleColorIndex(tabTitles.indexOf(title));
            }
        });
        indicateTab.setBackgroudColor(0);
        indicateTab.setTitleColorIndex(0);
    }

    /**
     * Moves the pager only when the tab is not already current, which stops the pager and tab
     * callbacks from driving each other in a loop.
     */
    public void switchFacePage(int page) {
        if (page != indicateTab.getCurSelectTab()) {
            facePager.setCurrentItem(page, true);
        }

    }

    /**
     * Backspace for the input: a trailing bracketed token goes as a whole. Example: text ab[x]
     * with the caret at 5 ends in ], the last [ is at 2, so characters 2 to 5 are deleted, leaving
     * ab. Without a trailing ], one character before the caret is deleted; at caret 0 nothing
     * happens.
     */
    private void deleteInputChar() {
        int selectionStart = inputEditText.getSelectionStart();
        String text = inputEditText.getText().toString();
        if (selectionStart > 0) {
            // This check only matches when the caret is at the end of the text and the last
            // character is "]". The delete then runs from the last "[" up to the caret, or
            // removes one character when there is no "[".
            if ("]".equals(text.substring(selectionStart - 1))) {
                int openIndex = text.lastIndexOf("[");
                inputEditText.getText().delete(openIndex >= 0 ? openIndex : selectionStart - 1, selectionStart);
            } else {
                inputEditText.getText().delete(selectionStart - 1, selectionStart);
            }
        }

    }

    /**
     * Builds the two-page sticker pager once emojiList is loaded. Page 0 gets the loaded emoji set
     * and appends the tapped emoji to the input; page 1 gets defaultEmojiList and sends the tapped
     * sticker right away as an image message.
     */
    private void initFacePager(View view) {
        facePager = (ViewPager) view.findViewById(R.id.face_page);
        if (emojiList != null) {
            facePageFragments.add(EmojiFragment.class);
            facePageFragments.add(EmojiFragment.class);
            facePagerAdapter = new TabFragmentAdapter(chatActivity.getSupportFragmentManager(), facePager);
            facePagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
                @Override
                public void onPageSelected(int page) {
                    onFacePageSelected(page);
                    indicateTab.selectTab(tabTitles.get(page));
                    indicateTab.setTitleColorIndex(page);
                }

                @Override
                public void bindFragment(BaseFragment fragment, int page) {
                    if (page == 0) {
                        fragment.bindData(chatActivity, emojiList, page, facePagerAdapter);
                        ((EmojiFragment) fragment).setListener(new EmojiFragment.OnEmojiSelectedListener() {
                            @Override
                            public void onEmojiSelected(ChatEmojiContent emoji) {
                                // The span is built from the emoji's id and character and
                                // appended; the caret then moves to the end so further typing
                                // follows it.
                                SpannableString span = EmojiParser.getInstance().buildImageSpan(chatActivity, emoji.getId(), emoji.getCharacter());
                                inputEditText.append(span);
                                inputEditText.setSelection(inputEditText.getText().toString().length());
                            }
                        });
                    } else if (page == 1) {
                        fragment.bindData(chatActivity, defaultEmojiList, page, facePagerAdapter);
                        ((EmojiFragment) fragment).setListener(new EmojiFragment.OnEmojiSelectedListener() {
                            @Override
                            public void onEmojiSelected(ChatEmojiContent emoji) {
                                // Sends at once, using a url AppConstants builds from the resource
                                // id together with the sticker's own width and height.
                                sendFaceImage(AppConstants.getFaceUrl(emoji.getId()), emoji.getWidth(), emoji.getHeight());
                            }
                        });
                    }

                }

                @Override
                public BaseFragment createFragment(int page) {
                    return null;
                }

            });
            facePagerAdapter.setItems(facePageFragments);
            facePager.setAdapter(facePagerAdapter);
            facePagerAdapter.selectTab(0);
        }

    }

    /**
     * The send and picture buttons swap on whether the input has text; the sticker button is
     * visible either way.
     */
    private void updateInputButtons() {
        if (inputEditText.getText().toString().length() > 0) {
            sendButton.setVisibility(View.VISIBLE);
            picButton.setVisibility(View.GONE);
            showFaceButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
            picButton.setVisibility(View.VISIBLE);
            showFaceButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Switches the bottom bar between voice and text input. Voice mode hides the keyboard and the
     * text row; text mode shows the send button only when there is text and then refocuses the
     * input, otherwise it restores the hint.
     */
    private void switchInputMode(boolean voiceMode) {
        if (faceKeyboardController != null) {
            faceKeyboardController.hideFace();
            faceKeyboardController.setChatInputMode(voiceMode);
        }

        if (voiceMode) {
            voiceBottomRoot.setVisibility(View.VISIBLE);
            textBottomRoot.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            picButton.setVisibility(View.VISIBLE);
            showFaceButton.setVisibility(View.GONE);
            CommonUtils.hideKeyboard(chatActivity, inputEditText);
        } else {
            showFaceButton.setVisibility(View.VISIBLE);
            voiceBottomRoot.setVisibility(View.GONE);
            textBottomRoot.setVisibility(View.VISIBLE);
            if (!inputEditText.getText().toString().equals("")) {
                sendButton.setVisibility(View.VISIBLE);
                picButton.setVisibility(View.INVISIBLE);
                postFocusInput();
            } else {
                inputEditText.setHint("请输入...");
                inputEditText.setHintTextColor(-4737097);
                sendButton.setVisibility(View.INVISIBLE);
                picButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Focus goes through focusHandler so it runs after the current call completes.
     */
    private void postFocusInput() {
        focusHandler.sendEmptyMessage(0);
    }

    public void initBottomBar(View view) {
        bottomCover = (RelativeLayout) view.findViewById(R.id.bottom_cover);
        voiceBottomRoot = (LinearLayout) view.findViewById(R.id.groups_chat_bottom_voice_root);
        textBottomRoot = (LinearLayout) view.findViewById(R.id.groups_chat_bottom_text_root);
        textModeButton = (RelativeLayout) view.findViewById(R.id.groups_chat_text_mode_btn);
        textModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                switchInputMode(false);
            }
        });
        voiceModeButton = (RelativeLayout) view.findViewById(R.id.groups_chat_voice_mode_btn);
        voiceModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                switchInputMode(true);
            }
        });
        voiceButton = (RelativeLayout) view.findViewById(R.id.groups_chat_voice_btn);
        // Hold-to-talk: a press starts recording, a release sends it, and a release while in
        // cancel mode or a system cancel discards it. The button text and background follow the
        // pressed state.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // Returning true for the down event is what lets this listener receive the later
                // move and up events of the same gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    voiceController.startRecording(0);
                    voiceStateText.setText("松开发送");
                    voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_p);
                    voiceCanceled = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (voiceCanceled || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        voiceController.cancelRecording();
                    } else {
                        voiceController.finishRecording();
                    }

                    voiceStateText.setText("按住说话");
                    voiceButton.setBackgroundResource(R.drawable.chat_speak_bg_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // dragging far enough above the button switches to cancel mode
                    if (event.getY() < -200.0F && !voiceCanceled) {
                        // getY is relative to the button's top, so -200 means 200 px above it.
                        // Example: moving to y = -250 enters cancel mode once; moving back to y =
                        // -150 leaves it; the flag keeps each hint from repeating on every move
                        // event.
                        voiceCanceled = true;
                        voiceController.showReleaseToCancel();
                    } else if (event.getY() >= -200.0F && voiceCanceled) {
                        voiceCanceled = false;
                        voiceController.showSlideToCancel();
                    }

                    System.out.println("mVoiceComment X=" + event.getX() + "  Y=" + event.getY());
                }

                // ACTION_CANCEL (3), a gesture the system takes over, cancels the recording and
                // resets the button.
                return true;
            }
        });
        voiceStateText = (TextView) view.findViewById(R.id.groups_chat_voice_state);
        inputEditText = (EditText) view.findViewById(R.id.groups_chat_edittext);
        // Restores the draft text handed in by setChatArgs.
        inputEditText.setText(draftText);
        // Editor action 0 is the unspecified action, which is also reported for the hardware Enter
        // key; the trimmed text goes out by the same group or one-to-one path as the send button.
        // Returning true consumes every action, sent or not.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == 0) {
                    String text = inputEditText.getText().toString().trim();
                    if (text != null && !text.equals("")) {
                        inputEditText.setText("");
                        if (chatActivity.restoreConnection()) {
                            ChatDataManager.getInstance().sendTextMessage(chatId, text);
                        } else {
                            ChatDataManager.getInstance().sendP2PMessage(chatId, text);
                        }
                    }
                }

                return true;
            }
        });
        // Each edit re-evaluates which buttons show.
        inputEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText;

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                previousText = text;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateInputButtons();
            }
        });
        // A tap on the input while the sticker panel shows switches back to the keyboard. It returns false so the
        // EditText still handles focus and caret placement.
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                if (faceKeyboardController.isFaceShowing()) {
                    faceKeyboardController.switchInput(false);
                }

                return false;
            }
        });
        picButton = (RelativeLayout) view.findViewById(R.id.groups_chat_pic_btn);
        picButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                chatActivity.showAttachmentDialog(true);
            }
        });
        sendButton = (RelativeLayout) view.findViewById(R.id.groups_chat_send_btn);
        // Sends the trimmed input; whitespace-only text is ignored and the field is cleared before
        // sending.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                String text = inputEditText.getText().toString().trim();
                if (text != null && !text.equals("")) {
                    inputEditText.setText("");
                    if (chatActivity.restoreConnection()) {
                        ChatDataManager.getInstance().sendTextMessage(chatId, text);
                    } else {
                        ChatDataManager.getInstance().sendP2PMessage(chatId, text);
                    }
                }

            }
        });
        showFaceButton = (LinearLayout) view.findViewById(R.id.show_face_button);
        showFaceButton.setOnTouchListener(new DebouncedTouchListener() {
            @Override
            public void onTap() {
                faceKeyboardController.toggleFace();
            }
        });
        // Starts in text mode, then sets the buttons for any restored draft.
        switchInputMode(false);
        updateInputButtons();
    }

    /**
     * Adds the read-state footer collapsed to zero height; tapping it toggles between the short
     * and the full name list, but only once at least one reader is known.
     */
    private void addReadedFooter(ListView listView) {
        View footer = inflater.inflate(R.layout.group_chat_readed_view, null);
        readedTextView = (TextView) footer.findViewById(R.id.chat_readed_text);
        readedRoot = (RelativeLayout) footer.findViewById(R.id.chat_readed_root);
        readedRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (readedUsers.size() >= 1) {
                    readedExpanded = !readedExpanded;
                    readedTextView.setText(buildReadedText(readedExpanded));
                    scrollToBottom(true);
                }
            }
        });
        listView.addFooterView(footer);
        updateReadedFooter(false);
    }

    /**
     * Show: sets the text and natural height only when the text changed, so the 5 s poll does not
     * relayout or scroll for the same result, and the scroll happens only if the user is near the
     * bottom. Hide: keeps the row in the list at zero height and collapses the name list.
     */
    private void updateReadedFooter(boolean show) {
        if (show) {
            String readedText = buildReadedText(readedExpanded);
            if (!readedTextView.getText().equals(readedText)) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) readedRoot.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                readedTextView.setText(readedText);
                readedRoot.setLayoutParams(layoutParams);
                scrollToBottom(false);
            }
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) readedRoot.getLayoutParams();
            layoutParams.height = 0;
            readedTextView.setText("");
            readedExpanded = false;
            readedRoot.setLayoutParams(layoutParams);
        }

    }

    /**
     * Scrolls to the end of the list; positions count from the list start including added header
     * and footer views, and size + 1 aims past the last message. Unforced, it only scrolls when
     * the last message is visible and the last child overhangs the list bottom by less than 100
     * dp, so a user reading older messages is not pulled down.
     */
    public void scrollToBottom(boolean force) {
        if (chatMessages != null) {
            Log.v("ChatTest", "getLastVisiblePosition" + chatListView.getLastVisiblePosition());
            Log.v("ChatTest", "mChatList.size()" + chatMessages.size());
            if (force) {
                chatListView.setSelection(chatMessages.size() + 1);
            } else if (chatListView.getLastVisiblePosition() >= chatMessages.size() - 1) {
                View lastChild = chatListView.getChildAt(chatListView.getLastVisiblePosition() - chatListView.getFirstVisiblePosition());
                if (lastChild != null) {
                    int measuredHeight = lastChild.getMeasuredHeight();
                    // Example at density 3: list height 1500, last child top 1400 and height 150
                    // give an overhang of 50 px, under the 300 px limit, so the list scrolls.
                    if (lastChild.getTop() + measuredHeight - chatListView.getHeight() < CommonUtils.dpToPx(100.0F)) {
                        chatListView.setSelection(chatMessages.size() + 1);
                    }
                }
            }
        }

    }

    /**
     * Builds the read-state line from group membership and readedUsers; the member count includes
     * the current user, hence the minus one in the comparisons. Returns an empty string when the
     * group info is unknown.
     */
    private String buildReadedText(boolean expanded) {
        GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(chatId);
        StringBuilder builder = new StringBuilder();
        if (groupInfo != null) {
            if (readedUsers.size() == 0) {
                builder.append("没有人已读");
            } else if (groupInfo.getGroup_users().size() - 1 <= readedUsers.size()) {
                if (isGroupChat) {
                    builder.append("全部成员已读");
                } else {
                    builder.append(readedUsers.get(0).getNickname() + "已读");
                }
            } else if (!expanded) {
                // Collapsed form: at most the first four names, comma-separated. Example: 10
                // members and 6 readers list four names, add 等, then 6人已读,3人未读 since 10 - 6 - 1 =
                // 3.
                int size = readedUsers.size();
                for (int index = 0; index < size; index++) {
                    GroupInfoContent.GroupUser user = readedUsers.get(index);
                    if (index > 3) {
                        break;
                    }

                    builder.append(user.getNickname());
                    if (index != 3 && index < size - 1) {
                        builder.append(",");
                    }
                }

                int unreadCount = groupInfo.getGroup_users().size() - readedUsers.size() - 1;
                if (readedUsers.size() > 4) {
                    builder.append("等");
                }

                builder.append(readedUsers.size() + "人已读," + unreadCount + "人未读");
            } else {
                // Expanded form: every reader's name, then on a new line every other member who is
                // neither the current user nor in readedUsers, followed by the unread marker.
                for (int index = 0; index < readedUsers.size(); index++) {
                    builder.append(readedUsers.get(index).getNickname());
                    if (index != readedUsers.size() - 1) {
                        builder.append(",");
                    }
                }

                builder.append("已读\n");
                // Acts as a flag: 1 until the first unread name is written, so commas go only
                // between names.
                int isFirst = 1;

                for (int index = 0; index < groupInfo.getGroup_users().size(); index++) {
                    GroupInfoContent.GroupUser user = groupInfo.getGroup_users().get(index);
                    if (!user.getUser_id().equals(userProfile.getId()) && !hasReadUser(user.getUser_id())) {
                        if (isFirst != 0) {
                            builder.append(user.getNickname());
                            isFirst = 0;
                        } else {
                            builder.append("," + user.getNickname());
                        }
                    }
                }

                builder.append("未读");
            }
        }

        return builder.toString();
    }

    /**
     * Linear search of readedUsers by user id; the expanded footer text calls it once per group
     * member.
     */
    boolean hasReadUser(String userId) {
        boolean found = false;

        for (int index = 0; index < readedUsers.size(); index++) {
            if (readedUsers.get(index).getUser_id().equals(userId)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Removing first keeps at most one poll queued: 1 s for a prompt first read, 5 s between later
     * polls.
     */
    private void scheduleReadStateQuery(boolean soon) {
        readStateHandler.removeMessages(0);
        if (soon) {
            readStateHandler.sendEmptyMessageDelayed(0, 1000L);
        } else {
            readStateHandler.sendEmptyMessageDelayed(0, 5000L);
        }

    }

    /**
     * Opens the vote and reply dialog for a message. Votes update the stored count and reload the
     * list; a sent reply becomes a comment message whose params carry source.clone(), so the
     * adapter draws the source with the reply line under it. The group path keys the dialog by
     * chatId, the one-to-one path by a target id.
     */
    public void showCommentDialog(GroupChatContent data) {
        if (chatActivity.restoreConnection()) {
            new ChatOperateDialog(chatActivity, data, chatId, "from_group_id", new ChatOperateDialog.ChatOperateListener() {
                @Override
                public void onVoted(GroupChatContent content, String vote) {
                    ChatDataManager.getInstance().updateVoteCount(chatId, content.getMid(), vote);
                    GroupChatFragment.this.loadChatList(false);
                }

                @Override
                public void onReplySent(String text, String mid, GroupChatContent source) {
                    GroupChatContent reply = new GroupChatContent();
                    reply.setContent(text);
                    reply.setNickname(userProfile.getNickname());
                    reply.setFrom(userProfile.getId());
                    reply.setAvatar(userProfile.getAvatar());
                    reply.setRid(chatActivity.getGroupId());
                    reply.setType("comment");
                    reply.setMid(mid);
                    GroupChatContent.Params params = new GroupChatContent.Params();
                    params.setSource_msg((GroupChatContent) source.clone());
                    params.setMsg_type("task_comment");
                    reply.setParams(params);
                    ChatDataManager.getInstance().notifyChatUpdate(reply);
                }
            }).show();
        } else {
            String targetId = chatActivity.getPeerId();
            // One fixed peer id gets special handling: when it is the peer and getBelongGroups
            // returns no groups for it, no dialog opens; when it is the current user's id and the
            // peer has no groups, the dialog gets an empty target id.
            if (chatActivity.getPeerId().equals("52396ae0f5b787a72000000c")) {
                if (ChatDataManager.getInstance().getCurrentGroupInfo().getBelongGroups("52396ae0f5b787a72000000c").size() == 0) {
                    return;
                }
            } else if (userProfile.getId().equals("52396ae0f5b787a72000000c")
                    && ChatDataManager.getInstance().getCurrentGroupInfo().getBelongGroups(chatActivity.getPeerId()).size() == 0) {
                targetId = "";
            }

            new ChatOperateDialog(chatActivity, data, targetId, "another_user_id", new ChatOperateDialog.ChatOperateListener() {
                @Override
                public void onVoted(GroupChatContent content, String vote) {
                    ChatDataManager.getInstance().updateVoteCount(chatId, content.getMid(), vote);
                    GroupChatFragment.this.loadChatList(false);
                }

                @Override
                public void onReplySent(String text, String mid, GroupChatContent source) {
                    GroupChatContent reply = new GroupChatContent();
                    reply.setContent(text);
                    reply.setNickname(userProfile.getNickname());
                    reply.setAvatar(userProfile.getAvatar());
                    reply.setTarget(chatActivity.getGroupId());
                    reply.setFrom(userProfile.getId());
                    reply.setType("comment");
                    reply.setRid(chatId);
                    reply.setMid(mid);
                    reply.setIsSendByP2P("true");
                    GroupChatContent.Params params = new GroupChatContent.Params();
                    params.setSource_msg((GroupChatContent) source.clone());
                    params.setMsg_type("task_comment");
                    reply.setParams(params);
                    // One-to-one replies carry the p2p flag, the group id as target and chatId as
                    // rid, and go through notifyChatOrPrivate instead of notifyChatUpdate.
                    ChatDataManager.getInstance().notifyChatOrPrivate(reply);
                }
            }).show();
        }

    }

    @Override
    public void onRecordStart(Object tag) {
    }

    @Override
    public void onRecordEnd(Object tag) {
    }

    /**
     * Called by the recorder when a clip is ready: builds a pending voice message (mid -1) from
     * the local file url and duration, marks it read so the sender's own bubble shows the played
     * icon, saves it so it appears at once, and returns it; the recorder hands this object back as
     * the tag of the upload and playback callbacks.
     */
    @Override
    public Object createRecordTag(String fileUrl, int duration, int fileSize) {
        GroupChatContent content = new GroupChatContent();
        if (chatActivity.restoreConnection()) {
            content.setRid(chatId);
            // Group messages target every member through *; one-to-one messages target the chat id
            // and are flagged as p2p.
            content.setTarget("*");
        } else {
            content.setTarget(chatId);
            content.setIsSendByP2P("true");
            content.setRid(chatId);
        }

        content.setFrom(userProfile.getId());
        content.setReaded(true);
        content.setType("chat");
        content.setMid("-1");
        GroupChatContent.Params params = new GroupChatContent.Params();
        params.setMsg_type("voice");
        params.setFile_url(fileUrl);
        params.setLength(String.valueOf(duration));
        content.setParams(params);
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
        } else {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
        }

        scrollToBottom(true);
        return content;
    }

    /**
     * A retried clip that had failed goes back from -2 to pending and its row is redrawn.
     */
    @Override
    public void onUploadStart(Object tag) {
        GroupChatContent content = (GroupChatContent) tag;
        if (content.getMid().equals("-2")) {
            content.setMid("-1");
            ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) content);
            if (holder != null) {
                chatAdapter.fillCommonViews(holder, content);
            }
        }

    }

    /**
     * After the upload, moves the recorded file to the path buildDownloadPath derives from the
     * returned url, puts the url into the message and sends it by the group or one-to-one path.
     */
    @Override
    public void onUploadResult(Object tag, UploadFileResultContent result, String localPath) {
        GroupChatContent content = (GroupChatContent) tag;
        CommonUtils.renameFile(localPath, CommonUtils.buildDownloadPath(result.getData().getUrl()));
        content.getParams().setFile_url(result.getData().getUrl());
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().sendRoomChatMessage(content, false);
        } else {
            ChatDataManager.getInstance().sendP2pMessage(content, false);
        }

    }

    /**
     * Marks the clip failed; fillCommonViews then draws the red bubble whose tap opens the resend
     * menu.
     */
    @Override
    public void onUploadFailed(Object tag) {
        GroupChatContent content = (GroupChatContent) tag;
        content.setMid("-2");
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) content);
        if (holder != null) {
            chatAdapter.fillCommonViews(holder, content);
        }

    }

    /**
     * -2 makes fillCommonViews show the loading spinner while the clip downloads;
     * resetPlayingStates turns it into -4 on pause.
     */
    @Override
    public void onDownloadRequired(Object tag) {
        GroupChatContent content = (GroupChatContent) tag;
        content.setSendPercent(-2);
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) content);
        if (holder != null) {
            chatAdapter.fillCommonViews(holder, content);
        }

    }

    /**
     * -4 falls into the idle branch of fillCommonViews, so the bubble can be tapped to try again.
     */
    @Override
    public void onPlayError(Object tag) {
        GroupChatContent content = (GroupChatContent) tag;
        content.setSendPercent(-4);
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) content);
        if (holder != null) {
            chatAdapter.fillCommonViews(holder, content);
        }

    }

    /**
     * Mutes other audio, marks the clip read and playing (-3), and redraws so the bubble animates
     * and a tap stops it.
     */
    @Override
    public void onPlayStart(Object tag) {
        CommonUtils.setMusicMuted(chatActivity, true);
        CommonUtils.isInGroupsMode(chatActivity);
        GroupChatContent content = (GroupChatContent) tag;
        content.setPlaying(true);
        content.setReaded(true);
        content.setSendPercent(-3);
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) content);
        if (holder != null) {
            chatAdapter.fillCommonViews(holder, content);
        }

    }

    @Override
    public void onPlayProgress(Object tag, int progress) {
    }

    /**
     * Offers resend or delete, and only for failed messages (mid -2). Resend dispatches on
     * msg_type to the picture, voice or text path; other types are ignored. Delete removes the
     * message from the store under the activity's group id and reloads.
     */
    public void showResendMenu(final GroupChatContent content) {
        if (content.getMid().equals("-2")) {
            ArrayList list = new ArrayList<>();
            list.add("重新发送");
            list.add("删除");
            final CharSequence[] items = (CharSequence[]) list.toArray(new CharSequence[list.size()]);
            DialogUtils2.createTitledDialog(chatActivity, "").setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CharSequence item = items[which];
                    if (item.equals("重新发送")) {
                        if (content.getParams().getMsg_type().equals("pic")) {
                            GroupChatFragment.this.resendPicture(content);
                        } else if (content.getParams().getMsg_type().equals("voice")) {
                            GroupChatFragment.this.resendVoice(content);
                        } else if (content.getParams().getMsg_type().equals("text")) {
                            GroupChatFragment.this.resendText(content);
                        }
                    } else if (item.equals("删除")) {
                        ChatDataManager.getInstance().removeGroupMessage(chatActivity.getGroupId(), content);
                        GroupChatFragment.this.loadChatList(false);
                    }

                }
            }).setTitle("请选择").create().show();
        }

    }

    /**
     * Unmutes other audio and redraws the bubble with its idle icon, which stops the animation.
     */
    @Override
    public void onPlayStop(Object tag) {
        CommonUtils.setMusicMuted(chatActivity, false);
        GroupChatContent content = (GroupChatContent) tag;
        content.setPlaying(false);
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) this.chatAdapter.findKeyByValue((Object) content);
        if (holder != null) {
            chatAdapter.fillCommonViews(holder, content);
        }

    }

    /**
     * Retries a failed picture. With no file_url the upload never completed, so it is queued again
     * unless a task for this same message is already queued, and it starts only if the queue was
     * empty. With a url only the message send is repeated.
     */
    public void resendPicture(GroupChatContent content) {
        content.setMid("-1");
        refreshChatItem(content);
        if (content.getParams().getFile_url().equals("")) {
            Iterator<ImageUploadTask> iterator = uploadTasks.iterator();
            // The do-while walks the queue; meeting a task whose content is this message ends the
            // method without adding a duplicate.
            do {
                if (!iterator.hasNext()) {
                    ImageUploadTask task = new ImageUploadTask(content);
                    uploadTasks.add(task);
                    if (uploadTasks.size() == 1) {
                        task.executeOnExecutor(BaseRequest.executor, new Void[0]);
                    }
                    return;
                }
            } while (iterator.next().content != content);
            return;
        }

        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().sendRoomChatMessage(content, true);
        } else {
            ChatDataManager.getInstance().sendP2pMessage(content, true);
        }

    }

    /**
     * A file_url that is not an http url is still the local recording, so the clip is uploaded
     * again; otherwise only the send is repeated.
     */
    public void resendVoice(GroupChatContent content) {
        content.setMid("-1");
        refreshChatItem(content);
        if (!CommonUtils.isHttpUrl(content.getParams().getFile_url())) {
            voiceController.uploadRecord(content, content.getParams().getFile_url());
        } else if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().sendRoomChatMessage(content, true);
        } else {
            ChatDataManager.getInstance().sendP2pMessage(content, true);
        }

    }

    /**
     * Marks the text pending, redraws it and resends it with the group or one-to-one resend call.
     */
    public void resendText(GroupChatContent content) {
        content.setMid("-1");
        refreshChatItem(content);
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().resendRoomMessage(content, true);
        } else {
            ChatDataManager.getInstance().sendP2pChat(content, true);
        }
    }

    /**
     * Request 14 sends one image prepared from the activity's temporary path; 16 sends every photo
     * path in the key_photos list; 31 sends a chosen file, as a picture when it is an image,
     * otherwise uploaded through UploadTask on Honeycomb or later and through FileUploadTask
     * before that.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            String imagePath = CommonUtils.createTempUploadImage(chatActivity.getTempImagePath());
            if (imagePath != null && !imagePath.equals("")) {
                sendPicture(imagePath);
            }
        } else if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            // The extra is a serialized list; the raw cast takes its elements as path strings.
            for (String photoPath : (List<String>) (List) data.getExtras().getSerializable("key_photos")) {
                sendPicture(photoPath);
            }
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                if (CommonUtils.isImageFile(filePath)) {
                    sendPicture(filePath);
                } else if (DialogUtils2.isHoneycombOrLater()) {
                    new UploadTask(chatActivity, chatId, filePath, fileName, "files").startUpload();
                } else {
                    new FileUploadTask(filePath, fileName, "files").executeOnExecutor(BaseRequest.executor, new Void[0]);
                }
            }
        }

    }

    /**
     * Sends a local image: builds a pending pic message with the local path as fake_file_path and
     * the size read from the file, saves it so it shows at once, then queues its upload. Example:
     * a 3000x4000 photo stores width 3000 and height 4000, which the adapter scales into the
     * bubble bounds.
     */
    public void sendPicture(String imagePath) {
        GroupChatContent content = new GroupChatContent();
        if (chatActivity.restoreConnection()) {
            content.setRid(chatId);
            content.setTarget("*");
        } else {
            content.setTarget(chatId);
            content.setIsSendByP2P("true");
            content.setRid(chatId);
        }

        content.setFrom(userProfile.getId());
        content.setType("chat");
        content.setMid("-1");
        int[] imageSize = CommonUtils.getImageSizeFromFile(imagePath);
        GroupChatContent.Params params = new GroupChatContent.Params();
        params.setMsg_type("pic");
        params.setFake_file_path(imagePath);
        params.setWidth(String.valueOf(imageSize[0]));
        params.setHeight(String.valueOf(imageSize[1]));
        content.setParams(params);
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
        } else {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
        }

        ImageUploadTask task = new ImageUploadTask(content);
        uploadTasks.add(task);
        // Starts only when no other upload is queued; otherwise the running task starts this one
        // when it finishes.
        if (uploadTasks.size() == 1) {
            task.executeOnExecutor(BaseRequest.executor, new Void[0]);
        }

    }

    /**
     * Posts an image already on the server, with its url and file id known, so no upload runs;
     * sendPercent 100 keeps the progress overlay hidden and the message is saved and sent at once.
     */
    public void sendImageMessage(String fileUrl, String fileId, String width, String height) {
        GroupChatContent content = new GroupChatContent();
        if (chatActivity.restoreConnection()) {
            content.setRid(chatId);
            content.setTarget("*");
        } else {
            content.setTarget(chatId);
            content.setIsSendByP2P("true");
            content.setRid(chatId);
        }

        content.setFrom(userProfile.getId());
        content.setType("chat");
        content.setMid("-1");
        GroupChatContent.Params params = new GroupChatContent.Params();
        params.setMsg_type("pic");
        params.setWidth(width);
        params.setHeight(height);
        params.setFile_url(fileUrl);
        params.setFile_id(fileId);
        content.setSendPercent(100);
        content.setParams(params);
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
            ChatDataManager.getInstance().sendRoomChatMessage(content, false);
        } else {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
            ChatDataManager.getInstance().sendP2pMessage(content, false);
        }

    }

    /**
     * Restarts connection polling; with immediately true the first poll runs at once instead of
     * after 1000 ms.
     */
    private void startCheckNet(boolean immediately) {
        System.out.println("startCheckNet");
        netCheckHandler.removeMessages(0);
        if (immediately) {
            // handleMessage ignores the what value, so this message runs one poll right away;
            // every later poll is queued as what 0, the value stopCheckNet removes.
            netCheckHandler.sendEmptyMessage(200);
        } else {
            netCheckHandler.sendEmptyMessageDelayed(0, 1000L);
        }

    }

    private void stopCheckNet() {
        System.out.println("stopCheckNet");
        netCheckHandler.removeMessages(0);
    }

    /**
     * Connection failed: clears the input, shows a red reconnect hint and lays the cover over the
     * bar; tapping it retries the connection and polls at once so the bar follows the new state.
     */
    private void showConnectFailed() {
        inputEditText.setText("");
        inputEditText.setHint("连接失败,点击重连");
        inputEditText.clearFocus();
        inputEditText.setHintTextColor(-306896);
        bottomCover.setVisibility(View.VISIBLE);
        bottomCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ChatDataManager.getInstance().retryConnect(false);
                startCheckNet(true);
            }
        });
    }

    /**
     * Connecting: clears the input and shows the cover with an empty click listener, so taps on
     * the bar do nothing until the state changes.
     */
    private void showConnecting() {
        this.inputEditText.setText("");
        this.inputEditText.setHint("连接中...");
        this.inputEditText.clearFocus();
        this.inputEditText.setHintTextColor(-4737097);
        this.bottomCover.setVisibility(View.VISIBLE);
        this.bottomCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
            }
        });
    }

    /**
     * Removes the cover and restores the normal hint; text cleared by the other two states is not
     * restored.
     */
    private void showConnected() {
        this.inputEditText.setHint("请输入...");
        this.inputEditText.setHintTextColor(-4737097);
        this.bottomCover.setVisibility(View.GONE);
    }

    /**
     * Sends a sticker from the second page: a pic message with face_type 1 and the remote url,
     * saved and sent immediately without an upload. Unlike the other sends it uses
     * chatActivity.getGroupId for rid and target.
     */
    private void sendFaceImage(String fileUrl, String width, String height) {
        GroupChatContent content = new GroupChatContent();
        if (chatActivity.restoreConnection()) {
            content.setRid(chatActivity.getGroupId());
            content.setTarget("*");
        } else {
            content.setTarget(chatActivity.getGroupId());
            content.setIsSendByP2P("true");
            content.setRid(chatActivity.getGroupId());
        }

        content.setFrom(userProfile.getId());
        content.setType("chat");
        content.setMid("-1");
        GroupChatContent.Params params = new GroupChatContent.Params();
        params.setMsg_type("pic");
        params.setWidth(width);
        params.setHeight(height);
        params.setFace_type("1");
        params.setFile_url(fileUrl);
        content.setParams(params);
        if (chatActivity.restoreConnection()) {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
            ChatDataManager.getInstance().sendRoomChatMessage(content, false);
        } else {
            ChatDataManager.getInstance().saveMessage(content.getRid(), content);
            ChatDataManager.getInstance().sendP2pMessage(content, false);
        }

        scrollToBottom(true);
    }

    public void onFacePageSelected(int page) {
    }

    /**
     * Consumes the back key only to close an open sticker panel; false lets the activity handle
     * it.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        boolean handled;
        if (faceKeyboardController.isFaceShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            faceKeyboardController.hideFace();
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Starts one background emoji load; the pager is built when it finishes.
     */
    private void loadEmojis(View view) {
        if (emojiLoadTask == null) {
            emojiLoadTask = new EmojiLoadTask(view);
            emojiLoadTask.execute();
        }
    }

    /**
     * Loads the emoji set off the main thread and hands it over on the main thread; a null result
     * leaves the first sticker page unbuilt.
     */
    private class EmojiLoadTask extends AsyncTask {
        private List<ChatEmojiContent> emojis;
        private View view;

        public EmojiLoadTask(View view) {
            this.view = view;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            emojis = EmojiParser.getInstance().loadEmojis(chatActivity);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            emojiLoadTask = null;
            if (emojis != null) {
                emojiList = emojis;
                GroupChatFragment.this.initFacePager(view);
            }
        }
    }

    /**
     * Uploads a non-image file in two steps under a non-cancelable progress dialog: the file goes
     * to the server, then its url, size and name are submitted to the group (true, chatId) or the
     * peer (false, peer id). The final toast depends only on the submit result, which stays null
     * when the upload step fails.
     */
    public class FileUploadTask extends AsyncTask {
        private UploadFileContent submitResult;
        private UploadFileResultContent uploadResult;
        private ProgressDialog progressDialog;
        private String filePath;
        private String fileName;
        private String fileType;

        /**
         * The raw AsyncTask methods forward to typed helpers.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return this.uploadFile((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onFileUploaded((Void) result);
        }

        FileUploadTask(String filePath, String fileName, String fileType) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = DialogUtils.createTitledDialog(chatActivity, "提交中...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        protected void onFileUploaded(Void result) {
            super.onPostExecute(result);
            this.progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(submitResult, chatActivity, false)) {
                CommonUtils.showToast("上传成功", 10);
            } else {
                CommonUtils.showToast("上传失败", 10);
            }

        }

        protected Void uploadFile(Void... params) {
            this.uploadResult = ServerApi.uploadFile(this.fileType, this.filePath, (Handler) null);
            if (CommonUtils.checkResponseSuccess(this.uploadResult, chatActivity, false)) {
                if (chatActivity.restoreConnection()) {
                    this.submitResult = ServerApi.submitUploadedFile(userProfile.getId(), userProfile.getToken(),
                            this.uploadResult.getData().getUrl(), this.uploadResult.getData().getWidth(), this.uploadResult.getData().getHeight(),
                            this.uploadResult.getData().getSize(), true, chatId, false, this.fileType, this.fileName);
                } else {
                    this.submitResult = ServerApi.submitUploadedFile(userProfile.getId(), userProfile.getToken(),
                            this.uploadResult.getData().getUrl(), this.uploadResult.getData().getWidth(), this.uploadResult.getData().getHeight(),
                            this.uploadResult.getData().getSize(), false, chatActivity.getPeerId(), false, this.fileType, this.fileName);
                }
            }

            return null;
        }
    }

    /**
     * Uploads one queued picture and sends its message. The upload reports progress through
     * progressHandler, which runs on the main thread and redraws the row; -9527 is the failure
     * code sent after an unsuccessful upload.
     */
    public class ImageUploadTask extends AsyncTask {
        private UploadFileResultContent uploadResult = null;
        /**
         * True from onPreExecute until the task finishes; the queue scan skips tasks marked true.
         */
        private boolean sending = false;
        private Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) chatAdapter.findKeyByValue((Object) ImageUploadTask.this.content);
                if (message.what >= 0) {
                    ImageUploadTask.this.content.setSendPercent(message.what);
                } else if (message.what == -9527) {
                    // upload failed: mark the message as unsent
                    ImageUploadTask.this.content.setSendPercent(0);
                    ImageUploadTask.this.content.setMid("-2");
                }

                if (holder != null) {
                    chatAdapter.fillImageViews(holder, ImageUploadTask.this.content, null);
                }

            }
        };
        private GroupChatContent content;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.uploadImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onImageUploaded((Void) result);
        }

        ImageUploadTask(GroupChatContent content) {
            this.content = content;
        }

        protected Void uploadImage(Void... params) {
            // The message type pic doubles as the upload type, and the local fake_file_path is the
            // file sent.
            this.uploadResult = ServerApi.uploadFile(this.content.getParams().getMsg_type(), this.content.getParams().getFake_file_path(), this.progressHandler);
            return null;
        }

        @Override
        protected void onPreExecute() {
            this.sending = true;
            // A 0 percent message comes first, so the row redraws without the progress overlay
            // before the upload reports.
            this.progressHandler.sendEmptyMessage(0);
            super.onPreExecute();
        }

        /**
         * On success renames the local file to the path derived from the url, copies url, size and
         * dimensions from the server, reports 100 and sends; on failure reports -9527, which marks
         * the message failed. Either way the task leaves the queue and starts the next idle one.
         */
        protected void onImageUploaded(Void result) {
            super.onPostExecute(result);
            if (CommonUtils.checkResponseSuccess(uploadResult, chatActivity, false)) {
                CommonUtils.renameFile(content.getParams().getFake_file_path(), CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl()));
                content.getParams().setFile_url(uploadResult.getData().getUrl());
                content.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
                content.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
                content.getParams().setSize(uploadResult.getData().getSize());
                progressHandler.sendEmptyMessage(100);
                if (chatActivity.restoreConnection()) {
                    ChatDataManager.getInstance().sendRoomChatMessage(content, false);
                } else {
                    ChatDataManager.getInstance().sendP2pMessage(content, false);
                }
            } else {
                progressHandler.sendEmptyMessage(-9527);
            }

            uploadTasks.remove(this);
            // start the next queued upload that is not running yet
            if (!uploadTasks.isEmpty()) {
                Iterator<ImageUploadTask> iterator = uploadTasks.iterator();
                while (iterator.hasNext()) {
                    ImageUploadTask next = iterator.next();
                    if (!next.sending) {
                        next.executeOnExecutor(BaseRequest.executor, new Void[0]);
                        break;
                    }
                }
            }

            this.sending = false;
        }
    }

    /**
     * Adapter over chatMessages. Own-message rows and file rows register their holder with put so
     * findKeyByValue can find the row for a message, which the upload and playback callbacks use
     * to redraw a single row.
     */
    public class ChatListAdapter extends KeyedBaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return chatMessages == null ? 0 : chatMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return chatMessages == null ? null : chatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0L;
        }

        /**
         * Dispatches on getItemViewType; an unknown type returns null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = this.getItemViewType(position);
            if (viewType == 0) {
                return this.getMyTextView(position, convertView);
            } else if (viewType == 1) {
                return this.getOtherTextView(position, convertView);
            } else if (viewType == 4) {
                return this.getMyImgView(position, convertView);
            } else if (viewType == 5) {
                return this.getOtherImgView(position, convertView);
            } else if (viewType == 2) {
                return this.getMyVoiceView(position, convertView);
            } else if (viewType == 3) {
                return this.getOtherVoiceView(position, convertView);
            } else if (viewType == 6) {
                return this.getStatView(position, convertView);
            } else if (viewType == 7) {
                return this.getTaskView(position, convertView);
            } else if (viewType == 9) {
                return this.getOtherFileView(position, convertView);
            } else if (viewType == 10) {
                return this.getMyFileView(position, convertView);
            } else if (viewType == 12) {
                return this.getPaymentView(position, convertView);
            } else {
                return viewType == 11 ? this.getDirtyView(position, convertView) : null;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        /**
         * System message shown as a single line of text.
         */
        public View getStatView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_me_text_invite_stat, null);
                holder.statText = (TextView) convertView.findViewById(R.id.chat_stat_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this.getItem(position);
            if (item != null) {
                holder.statText.setText(item.getContent());
            }

            return convertView;
        }

        /**
         * Placeholder row for content that has no matching layout.
         */
        public View getDirtyView(int position, View convertView) {
            return convertView == null ? inflater.inflate(R.layout.chat_dirty_listarray, null) : convertView;
        }

        /**
         * Task notice row. For vote notices the actor is the text before 对任务 and the vote wording
         * follows; example: content X对任务... gives actor X, and when 对任务 is at index 0 or missing
         * the actor is empty. Tapping opens the task's details.
         */
        public View getTaskView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_task_listarray, null);
                holder.taskIcon = (ImageView) convertView.findViewById(R.id.task_icon);
                holder.taskDetail = (TextView) convertView.findViewById(R.id.task_detail);
                holder.time = (TextView) convertView.findViewById(R.id.chat_time);
                holder.taskRoot = (RelativeLayout) convertView.findViewById(R.id.task_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent task = (GroupChatContent) this.getItem(position);
            if (task != null) {
                String action = "";
                if (task.getParams() != null && task.getParams().getMsg_type().equals("task_vote_up")) {
                    action = "点了赞  ";
                } else if (task.getParams() != null && task.getParams().getMsg_type().equals("task_vote_down")) {
                    action = "踩了一下  ";
                } else if (task.getParams() != null && task.getParams().getMsg_type().equals("task_vote_middle")) {
                    action = "表示疑问  ";
                }

                if (!action.equals("")) {
                    int index = task.getContent().indexOf("对任务");
                    String actor = index > 0 ? task.getContent().substring(0, index) : "";
                    holder.taskDetail.setText(task.getParams().getTask_title());
                    holder.time.setText(actor + action + CommonUtils.formatSendStatus(task.getMid()));
                } else {
                    holder.taskDetail.setText(task.getContent());
                    holder.time.setText(CommonUtils.formatSendStatus(task.getMid()));
                }

                holder.taskIcon.setImageResource(this.getStatusIconRes(task));
                holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> taskIds = new ArrayList<>();
                        taskIds.add(task.getTask_id());
                        ActivityNavigator.startJobDetail(chatActivity, chatActivity.getGroupName(), 0, taskIds);
                    }
                });
            }

            return convertView;
        }

        /**
         * Payment notices: group_pay_notice opens an external web page in the browser; other
         * notices open the payment screen for the group.
         */
        public View getPaymentView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_payment_info_listarray, null);
                holder.paymentText = (TextView) convertView.findViewById(R.id.payment_info_text);
                holder.paymentUnderline = (TextView) convertView.findViewById(R.id.payment_info_underline);
                holder.taskRoot = (RelativeLayout) convertView.findViewById(R.id.task_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this.getItem(position);
            if (item != null) {
                holder.paymentText.setText(item.getContent());
                if (item.getParams().getMsg_type().equals("group_pay_notice")) {
                    holder.paymentUnderline.setText(Html.fromHtml("<u>了解更多关于专业版信息</u>"));
                    holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse("https://www.app.example/group_intro.php"));
                            startActivity(intent);
                        }
                    });
                } else {
                    holder.paymentUnderline.setText(Html.fromHtml("<u>现在续费</u>"));
                    holder.taskRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityNavigator.startPayment(chatActivity, chatActivity.getGroupId());
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Builds one reminder row with its bullet hidden and adds it to the given group.
         */
        public void addRemindItem(ViewGroup viewGroup, String item) {
            View itemView = inflater.inflate(R.layout.chat_task_remind_item, null);
            ImageView point = (ImageView) itemView.findViewById(R.id.task_remind_point);
            TextView content = (TextView) itemView.findViewById(R.id.task_remind_content);
            RelativeLayout itemRoot = (RelativeLayout) itemView.findViewById(R.id.task_remind_item_root);
            content.setText(item);
            content.setTextColor(-6776680);
            point.setVisibility(View.GONE);
            itemRoot.setBackgroundColor(Color.WHITE);
            viewGroup.addView(itemView);
        }

        /**
         * time must be epoch milliseconds as a decimal string, or Long.valueOf throws
         * NumberFormatException; it is shown as month, two-digit day, hour and minute.
         */
        public void addRemindTime(ViewGroup viewGroup, String time) {
            View timeView = inflater.inflate(R.layout.chat_task_remind_time, null);
            ((TextView) timeView.findViewById(R.id.task_remind_time))
                    .setText(new SimpleDateFormat("M月dd日 HH:mm").format(new Date(Long.valueOf(time).longValue())));
            viewGroup.addView(timeView);
        }

        /**
         * Someone else's text. Tapping the row or bubble opens the comment dialog and
         * long-pressing copies the text. The name is the group nickname when set, else the account
         * nickname; a sender not in the group gets the stored nickname with the 已离职 suffix. This
         * view does not register its holder with put.
         */
        public View getOtherTextView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_other_text_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.content = (TextView) convertView.findViewById(R.id.chat_content);
                holder.replyRoot = (LinearLayout) convertView.findViewById(R.id.chat_reply_root);
                holder.replyContent = (TextView) convertView.findViewById(R.id.chat_reply_content);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent message = this.getContentAt(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            holder.chatRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            // Emoji expressions in the text are rendered as images.
            SpannableString text = EmojiParser.getInstance().parseExpressions(chatActivity, message.getContent());
            holder.content.setText(text);
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard((Context) chatActivity, message.getContent(), "已复制到粘贴板");
                    return true;
                }
            });
            holder.chatRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard((Context) chatActivity, message.getContent(), "已复制到粘贴板");
                    return true;
                }
            });
            CommonUtils.bindLinkifyClick(holder.content, holder.chatRoot);
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                // Tapping another member's avatar opens their profile; tapping the user's own
                // avatar does nothing.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!user.getUser_id().equals(userProfile.getId())) {
                            ActivityNavigator.startUserInfo(chatActivity, user);
                        }

                    }
                });
            } else if (!message.getNickname().equals("") && message.getNickname() != null) {
                holder.nickname.setText(message.getNickname() + "(已离职)");
            } else {
                holder.nickname.setText("");
            }

            this.fillReplyInfo(holder, position);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Someone else's file. The prefix says uploaded or forwarded, and the clickable span opens
         * the activity's file menu with the file's url, title and id.
         */
        public View getOtherFileView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_other_file_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.chatMenu = (LinearLayout) convertView.findViewById(R.id.chat_menu);
                holder.content = (TextView) convertView.findViewById(R.id.chat_content);
                holder.replyRoot = (LinearLayout) convertView.findViewById(R.id.chat_reply_root);
                holder.replyContent = (TextView) convertView.findViewById(R.id.chat_reply_content);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent message = this.getContentAt(position);
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            String prefix = "上传了文件:";
            if (message.getType().equals("share_file")) {
                prefix = "转发了文件:";
            }

            int prefixLength = prefix.length();
            String text = prefix + message.getParams().getTitle();
            int textLength = text.length();
            SpannableString span = new SpannableString(text);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    chatActivity.showFileMenu(message.getParams().getFile_url(), message.getParams().getTitle(), message.getParams().getFile_id());
                }
            }, prefixLength - 1, textLength, 33);
            holder.content.setText(span);
            // LinkMovementMethod is what delivers taps to a ClickableSpan.
            holder.content.setMovementMethod(LinkMovementMethod.getInstance());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!user.getUser_id().equals(userProfile.getId())) {
                            ActivityNavigator.startUserInfo(chatActivity, user);
                        }

                    }
                });
            }

            CommonUtils.parseIntOrDefault(message.getVote_count(), 0);
            this.fillReplyInfo(holder, position);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Own file: the same span as getOtherFileView, no nickname or reply line, and the avatar
         * tap does nothing.
         */
        public View getMyFileView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_me_file_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.chatMenu = (LinearLayout) convertView.findViewById(R.id.chat_menu);
                holder.content = (TextView) convertView.findViewById(R.id.chat_content);
                holder.replyRoot = (LinearLayout) convertView.findViewById(R.id.chat_reply_root);
                holder.replyContent = (TextView) convertView.findViewById(R.id.chat_reply_content);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent message = this.getContentAt(position);
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            String prefix = "上传了文件:";
            if (message.getType().equals("share_file")) {
                prefix = "转发了文件:";
            }

            int prefixLength = prefix.length();
            String text = prefix + message.getParams().getTitle();
            int textLength = text.length();
            SpannableString span = new SpannableString(text);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    chatActivity.showFileMenu(message.getParams().getFile_url(), message.getParams().getTitle(), message.getParams().getFile_id());
                }
            }, prefixLength - 1, textLength, 33);
            holder.content.setText(span);
            holder.content.setMovementMethod(LinkMovementMethod.getInstance());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                holder.avatar.setOnClickListener(new CommonUtils.NoOpClickListener());
            }

            CommonUtils.parseIntOrDefault(message.getVote_count(), 0);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Own text: registers the holder so refreshChatItem can redraw it, then fills the text and
         * vote counts.
         */
        public View getMyTextView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_me_text_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.content = (TextView) convertView.findViewById(R.id.chat_content);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent message = this.getContentAt(position);
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            this.fillTextViews(holder, message);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Someone else's voice clip; chatMenu comes from bindViewHolderViews, and fillCommonViews
         * sets icons, bubble and tap handling from the play state.
         */
        public View getOtherVoiceView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_other_voice_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.chat_voice_icon);
                holder.voicePlayingIcon = (ImageView) convertView.findViewById(R.id.chat_voice_playing_icon);
                holder.sendRoot = (LinearLayout) convertView.findViewById(R.id.chat_send_root);
                holder.voiceLoading = (ProgressBar) convertView.findViewById(R.id.chat_voice_loading);
                holder.replyRoot = (LinearLayout) convertView.findViewById(R.id.chat_reply_root);
                holder.replyContent = (TextView) convertView.findViewById(R.id.chat_reply_content);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent message = this.getContentAt(position);
            holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!user.getUser_id().equals(userProfile.getId())) {
                            ActivityNavigator.startUserInfo(chatActivity, user);
                        }

                    }
                });
            }

            this.fillCommonViews(holder, message);
            this.fillReplyInfo(holder, position);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Own voice clip; the bubble reflects pending, failed and playing states through
         * fillCommonViews.
         */
        public View getMyVoiceView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_me_voice_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.voiceIcon = (ImageView) convertView.findViewById(R.id.chat_voice_icon);
                holder.voicePlayingIcon = (ImageView) convertView.findViewById(R.id.chat_voice_playing_icon);
                holder.sendRoot = (LinearLayout) convertView.findViewById(R.id.chat_send_root);
                holder.voiceLoading = (ProgressBar) convertView.findViewById(R.id.chat_voice_loading);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent message = this.getContentAt(position);
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (chatActivity.restoreConnection()) {
                    holder.avatar.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            }

            this.fillCommonViews(holder, message);
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Someone else's image or sticker. The image is scaled into the bubble bounds, drawn from
         * a bundled resource when the sticker url maps to one, and tapping a normal image opens
         * the preview over all chat images.
         */
        public View getOtherImgView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_other_img_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.imgRoot = (RelativeLayout) convertView.findViewById(R.id.chat_img_root);
                holder.chatImg = (GifImageView) convertView.findViewById(R.id.chat_img);
                holder.replyRoot = (LinearLayout) convertView.findViewById(R.id.chat_reply_root);
                holder.replyContent = (TextView) convertView.findViewById(R.id.chat_reply_content);
                holder.imageIcon = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.sendRoot = (LinearLayout) convertView.findViewById(R.id.chat_send_root);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent message = this.getContentAt(position);
            // Clears the image a recycled row may still show.
            holder.chatImg.setImageResource(0);
            holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            final GroupChatContent item = (GroupChatContent) this.getItem(position);
            if (message.getParams().getFace_type().equals("")) {
                holder.chatImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previewImage(item, imageViewer);
                    }
                });
            } else {
                holder.chatImg.setOnClickListener(new CommonUtils.NoOpClickListener());
            }

            // fit the image into the bubble bounds keeping its aspect ratio
            int width = (int) CommonUtils.parseFloatOrDefault(message.getParams().getWidth(), 0.0F);
            int height = (int) CommonUtils.parseFloatOrDefault(message.getParams().getHeight(), 0.0F);
            float ratio = (float) width / height;
            // Example with bounds 720x960 and minimum 150 px: 2000x1000 (ratio 2) exceeds both,
            // and 0.75 is not above 2, so it becomes 720x360; 1000x500 exceeds only the width and
            // becomes 720x360; 400x2000 exceeds only the height and becomes 192x960; 30x20 is
            // below both minimums and becomes 150x100, or 60x40 for a face_type 1 sticker, which
            // is just doubled.
            if (width > avatarMaxWidth && height > avatarMaxHeight) {
                if ((float) avatarMaxWidth / avatarMaxHeight > ratio) {
                    height = avatarMaxHeight;
                    width = (int) (height * ratio);
                } else {
                    width = avatarMaxWidth;
                    height = (int) (width / ratio);
                }
            } else if (width <= avatarMaxWidth && height <= avatarMaxHeight) {
                if (width < minImageWidth && height < minImageHeight) {
                    if (message.getParams().getFace_type() != null && message.getParams().getFace_type().equals("1")) {
                        width *= 2;
                        height = (int) (width / ratio);
                    } else {
                        width = minImageWidth;
                        height = (int) (width / ratio);
                    }
                }
            } else if (width > avatarMaxWidth) {
                width = avatarMaxWidth;
                height = (int) (width / ratio);
                if (height < minImageHeight) {
                    height = minImageHeight;
                }
            } else {
                height = avatarMaxHeight;
                width = (int) (height * ratio);
                if (width < minImageWidth) {
                    width = minImageWidth;
                }
            }

            holder.chatImg.setImageDrawable(null);
            // A transparent placeholder replaces the old picture before loading, so a recycled row
            // does not keep showing another message's image.
            holder.chatImg.setImageResource(R.drawable.transparent);
            // A sticker url that AppConstants maps to a bundled drawable is drawn from the
            // resource; everything else loads from the url.
            if (message.getParams().getFace_type().length() > 0 && AppConstants.findFaceResId(message.getParams().getFile_url()) != null) {
                holder.chatImg.setImageResource(AppConstants.findFaceResId(message.getParams().getFile_url()));
            } else {
                ImageLoader.getInstance().displayImage(message.getParams().getFile_url(), holder.chatImg, DefaultBitmaps.getImageOptions(), imageOptions);
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imgRoot.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            holder.imgRoot.setLayoutParams(layoutParams);
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!user.getUser_id().equals(userProfile.getId())) {
                            ActivityNavigator.startUserInfo(chatActivity, user);
                        }

                    }
                });
            } else if (!message.getNickname().equals("") && message.getNickname() != null) {
                holder.nickname.setText(message.getNickname() + "(已离职)");
            } else {
                holder.nickname.setText("");
            }

            this.fillReplyInfo(holder, position);
            // Stickers drop the bubble chrome: no name, menu, icon, time or background.
            if (message.getParams().getFace_type().length() > 0) {
                holder.nickname.setVisibility(View.GONE);
                holder.chatMenu.setVisibility(View.GONE);
                holder.imageIcon.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.sendRoot.setBackgroundResource(0);
                holder.imgRoot.setBackgroundResource(0);
            } else {
                holder.nickname.setVisibility(View.VISIBLE);
                holder.chatMenu.setVisibility(View.VISIBLE);
                holder.imageIcon.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
                holder.sendRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, 0, BUBBLE_PADDING);
                holder.imgRoot.setBackgroundColor(-8355711);
            }

            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Each vote count shows only when it is neither empty nor 0.
         */
        private void fillVoteCounts(GroupChatContent message, ViewHolder holder) {
            if (!message.getVote_count().equals("") && !message.getVote_count().equals("0")) {
                holder.voteLikeRoot.setVisibility(View.VISIBLE);
                holder.voteLikeCount.setText(message.getVote_count());
            } else {
                holder.voteLikeRoot.setVisibility(View.GONE);
            }

            if (!message.getVote_down_count().equals("") && !message.getVote_down_count().equals("0")) {
                holder.voteDislikeRoot.setVisibility(View.VISIBLE);
                holder.voteDislikeCount.setText(message.getVote_down_count());
            } else {
                holder.voteDislikeRoot.setVisibility(View.GONE);
            }

            if (!message.getVote_middle_count().equals("") && !message.getVote_middle_count().equals("0")) {
                holder.voteMiddleRoot.setVisibility(View.VISIBLE);
                holder.voteMiddleCount.setText(message.getVote_middle_count());
            } else {
                holder.voteMiddleRoot.setVisibility(View.GONE);
            }

        }

        /**
         * Opens the image viewer on every normal image in the chat, with replies resolved to their
         * source, so swiping moves through the conversation. Example: picture A, a reply to A and
         * picture B give [A, B]; selecting the reply, matched by its own mid, opens at index 0.
         */
        private void previewImage(GroupChatContent selected, ImagePreviewDialog viewer) {
            ArrayList<ImagePreviewDialog.ImageItem> images = new ArrayList<>();
            int selectedIndex = 0;
            for (Iterator iterator = chatMessages.iterator(); iterator.hasNext();) {
                GroupChatContent message = (GroupChatContent) iterator.next();
                GroupChatContent source = this.resolveContent(message);
                if (source.getParams().getMsg_type().equals("pic") && source.getParams().getFace_type().equals("")) {
                    // consecutive entries with the same url are shown once
                    if (images.size() != 0 && source.getParams().getFile_url().equals(images.get(images.size() - 1).url)) {
                        if (selected.getMid().equals(message.getMid())) {
                            selectedIndex = images.size() - 1;
                        }
                    } else {
                        images.add(new ImagePreviewDialog.ImageItem(source.getParams().getFile_url(), source.getParams().getSize()));
                        if (selected.getMid().equals(message.getMid())) {
                            selectedIndex = images.size() - 1;
                        }
                    }
                }
            }

            viewer.showImages(images, selectedIndex, selected);
        }

        /**
         * Own image: registers the holder so the upload progress handler can redraw it, then fills
         * it with the list item as the preview anchor.
         */
        public View getMyImgView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.chat_me_img_listarray, null);
                this.bindViewHolderViews(holder, convertView);
                holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
                holder.chatRoot = (LinearLayout) convertView.findViewById(R.id.chat_root);
                holder.imgRoot = (RelativeLayout) convertView.findViewById(R.id.chat_img_root);
                holder.chatImg = (GifImageView) convertView.findViewById(R.id.chat_img);
                holder.sendLayer = (ImageView) convertView.findViewById(R.id.chat_send_layer);
                holder.sendRate = (TextView) convertView.findViewById(R.id.chat_send_rate);
                holder.sendRoot = (LinearLayout) convertView.findViewById(R.id.chat_send_root);
                holder.imageIcon = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.voteLikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_like_root);
                holder.voteLikeCount = (TextView) convertView.findViewById(R.id.vote_like_count);
                holder.voteDislikeRoot = (LinearLayout) convertView.findViewById(R.id.vote_dislike_root);
                holder.voteDislikeCount = (TextView) convertView.findViewById(R.id.vote_dislike_count);
                holder.voteMiddleRoot = (LinearLayout) convertView.findViewById(R.id.vote_middle_root);
                holder.voteMiddleCount = (TextView) convertView.findViewById(R.id.vote_middle_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent message = this.getContentAt(position);
            put((Object) holder, (Object) (GroupChatContent) this.getItem(position));
            this.fillImageViews(holder, message, (GroupChatContent) this.getItem(position));
            this.fillVoteCounts(message, holder);
            return convertView;
        }

        /**
         * Draws an own image. item is null when called from refreshChatItem or the upload handler,
         * and the preview then starts from message. Sizing follows the same rules as
         * getOtherImgView, without the sticker doubling.
         */
        public void fillImageViews(ViewHolder holder, final GroupChatContent message, final GroupChatContent item) {
            holder.chatImg.setImageResource(0);
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            int width = (int) CommonUtils.parseFloatOrDefault(message.getParams().getWidth(), 0.0F);
            int height = (int) CommonUtils.parseFloatOrDefault(message.getParams().getHeight(), 0.0F);
            float ratio = (float) width / height;
            if (width > avatarMaxWidth && height > avatarMaxHeight) {
                if ((float) avatarMaxWidth / avatarMaxHeight > ratio) {
                    height = avatarMaxHeight;
                    width = (int) (height * ratio);
                } else {
                    width = avatarMaxWidth;
                    height = (int) (width / ratio);
                }
            } else if (width <= avatarMaxWidth && height <= avatarMaxHeight) {
                if (width < minImageWidth && height < minImageHeight) {
                    width = minImageWidth;
                    height = (int) (width / ratio);
                }
            } else if (width > avatarMaxWidth) {
                width = avatarMaxWidth;
                height = (int) (width / ratio);
                if (height < minImageHeight) {
                    height = minImageHeight;
                }
            } else {
                height = avatarMaxHeight;
                width = (int) (height * ratio);
                if (width < minImageWidth) {
                    width = minImageWidth;
                }
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imgRoot.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            holder.imgRoot.setLayoutParams(layoutParams);
            holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
            holder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
            holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            holder.chatImg.setImageDrawable(null);
            holder.chatImg.setImageResource(R.drawable.transparent);
            // Pending or failed own image: a layer covers the part not yet uploaded. Example:
            // height 360 at 40 percent gives a layer 360 * 60 / 100 = 216 px tall with the text
            // 40%. Values of 0 or 100 hide the layer.
            if (message.isFake()) {
                holder.chatMenu.setOnClickListener(new CommonUtils.NoOpClickListener());
                if (message.getSendPercent() > 0 && message.getSendPercent() < 100) {
                    if (message.getParams().getFace_type().length() > 0) {
                        holder.sendLayer.setVisibility(View.GONE);
                        holder.sendRate.setVisibility(View.GONE);
                    } else {
                        holder.sendRate.setVisibility(View.VISIBLE);
                        holder.sendLayer.setVisibility(View.VISIBLE);
                    }

                    holder.sendRate.setText(message.getSendPercent() + "%");
                    RelativeLayout.LayoutParams layerParams = (RelativeLayout.LayoutParams) holder.sendLayer.getLayoutParams();
                    layerParams.height = height * (100 - message.getSendPercent()) / 100;
                    holder.sendLayer.setLayoutParams(layerParams);
                } else {
                    holder.sendRate.setVisibility(View.INVISIBLE);
                    holder.sendLayer.setVisibility(View.INVISIBLE);
                }

                // Failed: red bubble, and a tap on the bubble opens the resend menu, except for
                // stickers.
                if (message.getMid().equals("-2")) {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    holder.chatRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                    if (message.getParams().getFace_type().equals("")) {
                        holder.sendRoot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showResendMenu(message);
                            }
                        });
                    } else {
                        holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                    }
                } else {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                    holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                }

                if (!message.getParams().getFace_type().equals("") && AppConstants.findFaceResId(message.getParams().getFile_url()) != null) {
                    holder.chatImg.setImageResource(AppConstants.findFaceResId(message.getParams().getFile_url()));
                } else if (!message.getParams().getFile_url().equals("")) {
                    ImageLoader.getInstance().displayImage(message.getParams().getFile_url(), holder.chatImg, DefaultBitmaps.getImageOptions(), imageOptions);
                } else {
                    // No url yet, so the local file being uploaded is shown.
                    ImageLoader.getInstance().displayImage(message.getParams().getFake_file_path(), holder.chatImg, DefaultBitmaps.getImageOptions(), imageOptions);
                }

                // A tap on a pending image also goes to showResendMenu, which acts only once the
                // message has failed.
                if (message.getParams().getFace_type().equals("")) {
                    holder.chatImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showResendMenu(message);
                        }
                    });
                } else {
                    holder.chatImg.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            } else {
                // Delivered image: the menu opens the comment dialog and a tap previews the image.
                holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentDialog(message);
                    }
                });
                holder.sendRate.setVisibility(View.INVISIBLE);
                holder.sendLayer.setVisibility(View.INVISIBLE);
                if (!message.getParams().getFace_type().equals("") && AppConstants.findFaceResId(message.getParams().getFile_url()) != null) {
                    holder.chatImg.setImageResource(AppConstants.findFaceResId(message.getParams().getFile_url()));
                } else {
                    ImageLoader.getInstance().displayImage(message.getParams().getFile_url(), holder.chatImg, DefaultBitmaps.getImageOptions(), imageOptions);
                }

                if (message.getParams().getFace_type().equals("")) {
                    holder.chatImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item == null) {
                                previewImage(message, imageViewer);
                            } else {
                                previewImage(item, imageViewer);
                            }

                        }
                    });
                } else {
                    holder.chatImg.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            }

            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (chatActivity.restoreConnection()) {
                    holder.avatar.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            }

            CommonUtils.parseIntOrDefault(message.getVote_count(), 0);
            // Stickers hide all chrome, including any progress layer.
            if (message.getParams().getFace_type().length() > 0) {
                holder.chatMenu.setVisibility(View.GONE);
                holder.sendLayer.setVisibility(View.GONE);
                holder.sendRate.setVisibility(View.GONE);
                holder.imageIcon.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.sendRoot.setBackgroundResource(0);
                holder.imgRoot.setBackgroundResource(0);
            } else {
                holder.chatMenu.setVisibility(View.VISIBLE);
                holder.imageIcon.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.imgRoot.setBackgroundColor(-8355711);
            }

        }

        /**
         * Content to draw for a position: for a reply, its source message.
         */
        public GroupChatContent getContentAt(int position) {
            return this.resolveContent((GroupChatContent) this.getItem(position));
        }

        // a reply shows the message it refers to
        public GroupChatContent resolveContent(GroupChatContent message) {
            return message.getParams() != null && message.getParams().getSource_msg() != null
                    ? message.getParams().getSource_msg() : message;
        }

        /**
         * Voice bubble state. The message is stored as chatRoot's tag for fileClickListener.
         * Pending clips show a spinner, failed ones a red bubble that opens the resend menu;
         * delivered ones show the animation while playing, a spinner while downloading (-2), or
         * the idle icon that plays on tap.
         */
        public void fillCommonViews(ViewHolder holder, final GroupChatContent message) {
            holder.chatRoot.setTag(message);
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            if (message.isReaded()) {
                holder.voiceIcon.setImageResource(R.drawable.chat_voice_not_play_icon);
            } else {
                holder.voiceIcon.setImageResource(R.drawable.chat_voice_playing_icon);
            }

            if (message.isFake()) {
                holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                if (message.getMid().equals("-2")) {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    holder.sendRoot.setPadding(0, 0, 0, 0);
                    holder.chatRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showResendMenu(message);
                        }
                    });
                    holder.voiceLoading.setVisibility(View.INVISIBLE);
                    holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.sendRoot.setPadding(0, 0, 0, 0);
                    holder.chatRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                    holder.voiceLoading.setVisibility(View.VISIBLE);
                    holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
                    holder.voiceIcon.setVisibility(View.INVISIBLE);
                    holder.chatRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            } else {
                holder.chatMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentDialog(message);
                    }
                });
                // The bubble side follows the sender: right for the current user, left for others.
                if (message.getFrom().equals(userProfile.getId())) {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                } else {
                    holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
                }

                holder.sendRoot.setPadding(0, 0, 0, 0);
                if (message.isPlaying()) {
                    holder.voiceIcon.setVisibility(View.INVISIBLE);
                    holder.voiceLoading.setVisibility(View.INVISIBLE);
                    holder.voicePlayingIcon.setVisibility(View.VISIBLE);
                    AnimationDrawable animation = (AnimationDrawable) holder.voicePlayingIcon.getDrawable();
                    if (!animation.isRunning()) {
                        animation.start();
                    }

                    holder.chatRoot.setOnClickListener(voiceClickListener);
                } else if (message.getSendPercent() == -2) {
                    holder.voiceIcon.setVisibility(View.INVISIBLE);
                    holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
                    holder.voiceLoading.setVisibility(View.VISIBLE);
                    holder.chatRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                } else {
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                    holder.voicePlayingIcon.setVisibility(View.INVISIBLE);
                    holder.voiceLoading.setVisibility(View.INVISIBLE);
                    AnimationDrawable animation = (AnimationDrawable) holder.voicePlayingIcon.getDrawable();
                    if (animation.isRunning()) {
                        animation.stop();
                    }

                    holder.chatRoot.setOnClickListener(fileClickListener);
                }
            }

        }

        /**
         * Own text bubble: emoji expressions are rendered, long-press copies and links are
         * clickable. Pending shows the normal bubble with taps ignored, failed shows the red
         * bubble that opens the resend menu, and delivered opens the comment dialog on tap.
         */
        public void fillTextViews(ViewHolder holder, final GroupChatContent message) {
            holder.time.setText(CommonUtils.formatSendStatus(message.getMid()));
            SpannableString text = EmojiParser.getInstance().parseExpressions(chatActivity, message.getContent());
            holder.content.setText(text);
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard((Context) chatActivity, message.getContent(), "已复制到粘贴板");
                    return true;
                }
            });
            holder.chatRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard((Context) chatActivity, message.getContent(), "已复制到粘贴板");
                    return true;
                }
            });
            CommonUtils.bindLinkifyClick(holder.content, holder.chatRoot);
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(message.getFrom());
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageOptions);
                if (chatActivity.restoreConnection()) {
                    holder.avatar.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            }

            if (message.isFake()) {
                if (message.getMid().equals("-2")) {
                    holder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    holder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                    holder.chatRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showResendMenu(message);
                        }
                    });
                } else {
                    holder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                    holder.chatRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            } else {
                holder.chatRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                holder.chatRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                holder.chatRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentDialog(message);
                    }
                });
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog(message);
                }
            });
        }

        /**
         * Resets the bubble to the left style for recycled rows, then shows a reply line when the
         * list item has a source message: the replier's nickname, the reply text and its status.
         */
        public void fillReplyInfo(ViewHolder holder, int position) {
            GroupChatContent item = (GroupChatContent) this.getItem(position);
            if (holder.sendRoot != null) {
                holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
                holder.sendRoot.setPadding(0, 0, 0, 0);
            }

            if (item.getParams() != null && item.getParams().getSource_msg() != null) {
                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getFrom());
                holder.replyRoot.setVisibility(View.VISIBLE);
                if (user != null) {
                    holder.replyContent.setText(this.buildReplySpannable(user.getNickname(), item));
                } else {
                    holder.replyContent.setText(this.buildReplySpannable("", item));
                }
            } else {
                holder.replyRoot.setVisibility(View.GONE);
            }

        }

        /**
         * Example: nickname X and content ok give X:ok followed by two spaces and the formatted
         * status; the name part is 14 dp and dark, the status 12 dp and gray. With an empty
         * nickname the content is left out and only the status shows.
         */
        private Spannable buildReplySpannable(String nickname, GroupChatContent message) {
            if (!nickname.equals("")) {
                nickname = nickname + ":" + message.getContent();
            }

            int length = nickname.length();
            String text = nickname + "  " + CommonUtils.formatSendStatus(message.getMid());
            Spannable spannable = new SpannableString(text);
            spannable.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(14.0F)), 0, length, 33);
            spannable.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(12.0F)), length, text.length(), 33);
            spannable.setSpan(new ForegroundColorSpan(-13421773), 0, length, 33);
            spannable.setSpan(new ForegroundColorSpan(-6710887), length, text.length(), 33);
            return spannable;
        }

        /**
         * Finds the avatar, time and menu views present in every bubble layout.
         */
        public void bindViewHolderViews(ViewHolder holder, View view) {
            holder.avatar = (ImageView) view.findViewById(R.id.chat_avatar);
            holder.time = (TextView) view.findViewById(R.id.chat_time);
            holder.chatMenu = (LinearLayout) view.findViewById(R.id.chat_menu);
        }

        /**
         * Maps a task notice's msg_type, and for level and status its value, to an icon; anything
         * unmatched, including missing params, gets the transparent drawable.
         */
        public int getStatusIconRes(GroupChatContent message) {
            int iconRes = R.drawable.transparent;
            if (message.getParams() != null) {
                if (message.getParams().getMsg_type().equals("tomato_clock_success")) {
                    iconRes = R.drawable.tomato_70_70;
                } else if (message.getParams().getMsg_type().equals("add_owner")) {
                    iconRes = R.drawable.icon_task_claim;
                } else if (message.getParams().getMsg_type().equals("end_date")) {
                    iconRes = R.drawable.icon_task_end_date;
                } else if (message.getParams().getMsg_type().equals("create")) {
                    iconRes = R.drawable.icon_task_create;
                } else if (message.getParams().getMsg_type().equals("del_owner")) {
                    iconRes = R.drawable.icon_task_delete;
                } else if (message.getParams().getMsg_type().equals("task_comment")) {
                    iconRes = R.drawable.icon_task_comment;
                } else if (message.getParams().getMsg_type().equals("level")) {
                    if (message.getParams().getValue().equals("1-normal")) {
                        iconRes = R.drawable.icon_task_gray_flag;
                    } else if (message.getParams().getValue().equals("2-important")) {
                        iconRes = R.drawable.icon_task_green_flag;
                    } else if (message.getParams().getValue().equals("3-very_important")) {
                        iconRes = R.drawable.icon_task_red_flag;
                    }
                } else if (message.getParams().getMsg_type().equals("owner_statu")) {
                    if (message.getParams().getValue().equals("5-complete")) {
                        iconRes = R.drawable.icon_task_complete;
                    } else if (message.getParams().getValue().equals("6-not_complete")) {
                        iconRes = R.drawable.icon_task_not_complete;
                    }
                } else if (message.getParams().getMsg_type().equals("task_vote_up")) {
                    iconRes = R.drawable.chat_task_like_ico;
                } else if (message.getParams().getMsg_type().equals("task_vote_middle")) {
                    iconRes = R.drawable.chat_task_question_ico;
                } else if (message.getParams().getMsg_type().equals("task_vote_down")) {
                    iconRes = R.drawable.chat_task_dislike_ico;
                }
            }

            return iconRes;
        }

        /**
         * Order matters. System messages are payment (12) or status (6) rows; task notices are 7;
         * a reply whose source has an empty mid is 11; non-picture uploads and shared files are 10
         * when the current user sent them and the item is not a reply, else 9; the user's own
         * non-reply text, pic and voice are 0, 4, 2; all others map them to 1, 5, 3; unknown types
         * are 11. Example: a reply to the user's own text has content != item and becomes 1.
         */
        @Override
        public int getItemViewType(int position) {
            GroupChatContent content = this.getContentAt(position);
            GroupChatContent item = (GroupChatContent) this.getItem(position);
            int viewType;
            if (content.getType().equals("system")) {
                if (content.getParams() != null) {
                    String msgType = content.getParams().getMsg_type();
                    if (msgType.equals("group_pay_notice") || msgType.equals("group_pay_will_exipre")) {
                        return 12;
                    }
                }
                viewType = 6;
            } else if (content.getType().equals("task_notice")) {
                viewType = 7;
            } else if (content != null && content != item && content.getMid().equals("")) {
                viewType = 11;
            } else if (content.getType().equals("upload_file") && !content.getParams().getMsg_type().equals("pic")
                    || content.getType().equals("share_file")) {
                viewType = content.getFrom().equals(userProfile.getId()) && item == content ? 10 : 9;
            } else if (content.getFrom().equals(userProfile.getId()) && item == content) {
                if (content.getParams().getMsg_type().equals("text")) {
                    viewType = 0;
                } else if (content.getParams().getMsg_type().equals("pic")) {
                    viewType = 4;
                } else if (content.getParams().getMsg_type().equals("voice")) {
                    viewType = 2;
                } else {
                    viewType = 11;
                }
            } else if (content.getParams().getMsg_type().equals("text")) {
                viewType = 1;
            } else if (content.getParams().getMsg_type().equals("pic")) {
                viewType = 5;
            } else if (content.getParams().getMsg_type().equals("voice")) {
                viewType = 3;
            } else {
                viewType = 11;
            }

            return viewType;
        }

        /**
         * ListView requires every type from getItemViewType to lie between 0 and this count minus
         * one; the types returned run from 0 to 12.
         */
        @Override
        public int getViewTypeCount() {
            return 13;
        }

        /**
         * Union of the views used by every row layout; each layout fills only its own subset and
         * leaves the rest null.
         */
        public class ViewHolder {
            LinearLayout voteLikeRoot;
            TextView voteLikeCount;
            LinearLayout voteDislikeRoot;
            TextView voteDislikeCount;
            LinearLayout voteMiddleRoot;
            TextView voteMiddleCount;
            RelativeLayout root;
            ImageView avatar;
            TextView nickname;
            TextView time;
            ImageView imageIcon;
            LinearLayout chatRoot;
            LinearLayout chatMenu;
            RelativeLayout imgRoot;
            GifImageView chatImg;
            ImageView sendLayer;
            TextView sendRate;
            LinearLayout sendRoot;
            TextView content;
            ImageView voiceIcon;
            ImageView voicePlayingIcon;
            ProgressBar voiceLoading;
            TextView statText;
            ImageView iconImage;
            ImageView taskIcon;
            TextView taskDetail;
            RelativeLayout taskRoot;
            LinearLayout itemLayout;
            LinearLayout replyRoot;
            TextView replyContent;
            ImageView markImage;
            TextView paymentText;
            TextView paymentUnderline;
        }
    }

    /**
     * Loads one page of older messages, using the oldest local mid as the cursor, and prepends
     * them while keeping the reading position.
     */
    public class ChatHistoryTask extends AsyncTask {
        private ChatListContent result;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.loadHistory((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onHistoryLoaded((Void) result);
        }

        protected Void loadHistory(Void... params) {
            String firstMid = "";
            if (chatMessages != null && chatMessages.size() > 0) {
                firstMid = chatMessages.get(0).getMid();
            }

            if (chatActivity.restoreConnection()) {
                result = ServerApi.loadGroupHistory(chatId, firstMid, userProfile.getId(), userProfile.getToken());
            } else {
                result = ServerApi.loadP2pHistory(userProfile.getId(), chatActivity.getPeerId(), firstMid, userProfile.getToken());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onHistoryLoaded(Void unused) {
            super.onPostExecute(unused);
            if (CommonUtils.checkResponseSuccess(result, chatActivity, false)) {
                if (result.getData() != null && result.getData().size() != 0) {
                    // a full page means more history may be available
                    if (result.getData().size() == 30) {
                        loadMoreHelper.stopLoading(false);
                    } else {
                        loadMoreHelper.hideHeader();
                    }

                    // Group messages are given chatId as rid before they are stored and shown.
                    if (chatActivity.restoreConnection()) {
                        for (GroupChatContent content : result.getData()) {
                            content.setRid(chatId);
                        }
                    }

                    ChatDataManager.getInstance().prependGroupMessages(chatId, result.getData());
                    ChatDataManager.getInstance().saveGroupChatMessages(chatId);
                    // Keeps the view still: the first child's top offset is taken before the
                    // reload, and setSelectionFromTop puts the entry that was first, now shifted
                    // down by the page size, back at that offset. Example: 30 new messages and top
                    // -12 put position 30 at -12 px.
                    int top = chatListView.getChildAt(0).getTop();
                    loadChatList(false);
                    chatListView.setSelectionFromTop(result.getData().size(), top);
                } else {
                    loadMoreHelper.hideHeader();
                }
            } else {
                // A failed request calls stopLoading with true; an empty page hides the header
                // instead.
                loadMoreHelper.stopLoading(true);
            }

        }
    }

    /**
     * Fetches who has read the chat and redraws the footer, then queues the next poll 5 s later,
     * which keeps the loop in readStateHandler going.
     */
    public class ReadStateTask extends AsyncTask {
        private ReadedUserListContent result;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.loadReadState((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onReadStateLoaded((Void) result);
        }

        protected Void loadReadState(Void... params) {
            System.out.println("GetReadStateTask");
            if (userProfile != null) {
                if (chatActivity.restoreConnection()) {
                    result = ServerApi.getReadedUsers(chatId, userProfile.getId(), true);
                } else {
                    result = ServerApi.getReadedUsers(chatActivity.getPeerId(), userProfile.getId(), false);
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onReadStateLoaded(Void unused) {
            super.onPostExecute(unused);
            // A null field means stopReadStateQuery ran since this task started, so the result is
            // dropped and no further poll is queued.
            if (readStateTask != null) {
                readStateTask = null;
                // Empty chats get no footer. For groups, readers no longer in the group are
                // dropped; a one-to-one chat keeps all readers. The next poll is queued whether or
                // not the request succeeded.
                if (CommonUtils.checkResponseSuccess(result, chatActivity, false) && chatMessages != null && chatMessages.size() != 0) {
                    readedUsers.clear();
                    if (result.getData() != null) {
                        if (chatActivity.restoreConnection()) {
                            for (GroupInfoContent.GroupUser user : result.getData()) {
                                if (ChatDataManager.getInstance().getGroupUser(user.getUser_id()) != null) {
                                    readedUsers.add(user);
                                }
                            }
                        } else {
                            readedUsers.addAll(result.getData());
                        }
                    }
                    updateReadedFooter(true);
                }

                GroupChatFragment.this.scheduleReadStateQuery(false);
            }

        }
    }

    /**
     * Sends the server the mids the fragment already holds and appends the messages that come
     * back.
     */
    private class ChatCheckTask extends AsyncTask {
        private ChatCheckContent result;
        private StringBuilder mids = new StringBuilder();
        private String chatType;
        private String targetId;

        public ChatCheckTask(String chatType, String targetId) {
            this.chatType = chatType;
            this.targetId = targetId;
            ArrayList<GroupChatContent> list = ChatDataManager.getInstance().getGroupMessages(GroupChatFragment.this.chatId);
            // collect the mids of the latest messages not sent to oneself
            if (list != null && list.size() > 30) {
                int i;
                // With more than 30 messages, i runs from the last index down to last - 30
                // inclusive, so 31 messages; example: 50 messages cover indices 49 to 19. Mids are
                // concatenated with no separator, newest first, and messages whose sender equals
                // their target are skipped.
                int last = i = list.size() - 1;
                for (; i >= last - 30; i--) {
                    if (!list.get(i).getFrom().equals(list.get(i).getTarget())) {
                        mids.append(list.get(i).getMid());
                    }
                }
            } else if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (!list.get(i).getFrom().equals(list.get(i).getTarget())) {
                        mids.append(list.get(i).getMid());
                    }
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.e("chatcheck", chatType);
            Log.e("chatcheck", targetId);
            Log.e("chatcheck", mids.toString());
            result = ServerApi.checkChat(chatType, targetId, mids.toString());
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The time is recorded before the request, so a failed check still waits out the 5
            // minute limit.
            AppConstants.chatCheckTimes.put(GroupChatFragment.this.chatId, System.currentTimeMillis());
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object object) {
            // Returned chats are appended in the reverse of the response order, saved, and the
            // list is reloaded with a forced scroll to the end.
            if (CommonUtils.checkResponseSuccess(result, chatActivity, false) && result.getData().getGroupChats() != null
                    && !result.getData().getGroupChats().isEmpty()) {
                int size = result.getData().getGroupChats().size();
                ArrayList list = new ArrayList<>();
                for (int i = size - 1; i >= 0; i--) {
                    list.add(result.getData().getGroupChats().get(i));
                }

                ChatDataManager.getInstance().appendGroupMessages(GroupChatFragment.this.chatId, list);
                ChatDataManager.getInstance().saveGroupChatMessages(GroupChatFragment.this.chatId);
                loadChatList(true);
            }
        }
    }
}
