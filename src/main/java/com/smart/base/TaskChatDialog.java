/*
 * Shows a slide-up comment panel for one business record and sends new text, picture and voice
 * comments for it. The record is held as a plain Object, and a family of instanceof helpers turns
 * it into an id, a cache key, a module name and a live comment list. loadMessages turns those
 * comments into GroupChatContent rows for MessageAdapter. Each message's mid string carries its
 * send state: "-1" while pending, "-2" after a failure (which enables the resend menu), and a
 * millisecond time once the send succeeds. Task records send through the queued SendTask; the
 * other record types upload files with FileUploader and post through CommentTask. Recording and
 * playback events come back from VoiceRecordHelper through the VoiceRecordListener callbacks.
 */
package com.smart.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.UmengEvents;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationContent;
import com.smart.content.BaseContent;
import com.smart.content.CommonCommentListContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.content.FlowCommentListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SaleTargetContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserLogDetailContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkPlanContent;
import com.smart.content.WorkRecordListContent;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.ProgressTaskDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FileUploader;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements VoiceRecordListener so the VoiceRecordHelper built in initialize can report
 * recording, upload and playback events; each callback receives the GroupChatContent that
 * createRecordTag or resendMessage handed over as its identity object.
 */
public class TaskChatDialog implements VoiceRecordListener {
    /**
     * Inflated once in initialize and reused for the dialog's whole life. show2 and hide attach it
     * to and detach it from container, and both use getParent() == null as the only test for
     * whether the panel is currently showing.
     */
    private View chatView;
    private Activity activity;
    /**
     * Mirror of the record's comment list. addMessage and CommentTask.onPostFinished set it to the
     * list returned by getCommentList, and buildCommentList hands it to the caller, so it stays
     * null until one of those has run.
     */
    private ArrayList<CustomerCommentsItemContent> comments;
    // ------View------
    private RelativeLayout taskInitRoot;
    /**
     * Parent the panel is added to as a full-size child. Its height is also the off-screen
     * distance that show2 and hide animate taskInitRoot across.
     */
    private ViewGroup container;
    /**
     * The record being discussed. Its runtime type selects the branch in every helper below, and
     * updateContent can swap it for another record later.
     */
    private Object content;
    private GroupChatContent lastMessage;
    /**
     * Captured once in the constructor. createMessage stamps it as the sender of local messages,
     * while getItemViewType and bindVoice read UserSession again each time.
     */
    private UserProfile currentUser;
    // 监听器
    private PanelListener listener;
    /**
     * Root layout that reports soft keyboard state. initViews uses it to scroll the list when the
     * keyboard changes the layout.
     */
    private KeyboardLayout keyboardLayout;
    /**
     * Passed as the listener to every ImageLoader.displayImage call in the adapter. finalize
     * forwards to its own finalize.
     */
    private ImageCache displayListener = new ImageCache();
    private ListView chatList = null;

    /**
     * Java runs field initializers before the constructor body, even those declared further down
     * the class, so messages, the handlers and the minimum image sizes already exist when
     * initialize runs.
     */
    public TaskChatDialog(Activity activity, ViewGroup container,
                          Object content, PanelListener listener) {
        super();
        this.activity = activity;
        this.container = container;
        this.content = content;
        this.listener = listener;
        // A null profile here only fails later, when createMessage calls getId on it.
        this.currentUser = UserSession.getCurrentUser();
        // Must run last: initialize inflates views and wires listeners that read activity, content
        // and listener, which are assigned just above.
        this.initialize(activity);
    }

    /**
     * Set while the finger has slid far enough above the record button during a press. On release
     * it chooses between cancelRecording and finishRecording.
     */
    private boolean voiceCancelled = false;

    /**
     * Caption on the hold-to-talk button. The touch listener changes its text on press and on
     * release.
     */
    private TextView voiceStateText;

    /**
     * Bubble size limits in pixels for picture messages. Both maximums stay 0 until initViews
     * computes them from the screen width, so image rows cannot be sized correctly before that.
     */
    private int maxImageWidth = 0;
    private int maxImageHeight = 0;
    /**
     * Smallest bubble the picture-sizing code falls back to, in pixels. It is computed once from
     * 100 dp and 50 dp when the object is created.
     */
    private int minImageWidth = CommonUtils.dpToPx(100);
    private int minImageHeight = CommonUtils.dpToPx(50);
    /**
     * Taken from the activity in initialize. Most row builders inflate with it, though some call
     * activity.getLayoutInflater() directly.
     */
    private LayoutInflater inflater = null;
    private EditText editText;
    private RelativeLayout voiceModeBtn;
    private RelativeLayout textModeBtn;
    private LinearLayout voiceRoot;
    private LinearLayout textRoot;
    private RelativeLayout picBtn;
    private RelativeLayout sendBtn;
    private RelativeLayout voiceBtn;
    /**
     * Backing list of MessageAdapter; getCount and getItem read it directly. loadMessages rebuilds
     * it from the record, addMessage appends to it, and the delete action of the resend menu
     * removes from it.
     */
    private ArrayList<GroupChatContent> messages = new ArrayList<GroupChatContent>();
    // 点击@添加或者删除的用户
    private ArrayList<GroupInfoContent.GroupUser> groupUsers = new ArrayList<GroupInfoContent.GroupUser>();
    /**
     * Target file for the camera. takePhoto sets it before launching the capture, and
     * onActivityResult reads it back for request code 14, so the two calls must pair up.
     */
    private String photoPath = "";

    // 任务发送队列
    public ArrayList<SendTask> sendTasks = new ArrayList<SendTask>();
    // 图片上传队列
    private ArrayList<FileUploader> uploadQueue = new ArrayList<FileUploader>();

    /**
     * No-argument Handler bound to the looper of the constructing thread. Sending it an empty
     * message defers focusing and showing the keyboard until the current work on that thread has
     * finished.
     */
    private Handler keyboardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Focus is requested before showing the keyboard so the input method attaches to this
            // EditText.
            editText.requestFocus();
            CommonUtils.showKeyboardDelayed(activity, editText);
            super.handleMessage(msg);
        }
    };

    /**
     * Hidden while the panel is sliding and shown once it is in place. show2 and hide toggle it
     * around their animations.
     */
    private TextView cancelText;

    /**
     * Same deferral as keyboardHandler, but it only moves focus and does not raise the keyboard.
     */
    private Handler focusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            editText.requestFocus();
            super.handleMessage(msg);
        }
    };
    /**
     * Installed on a voice row while its item is playing, so tapping the bubble again stops
     * playback.
     */
    private View.OnClickListener voicePlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            voiceHelper.cancelPlayback();
        }
    };
    /**
     * Installed on voice rows that are idle. bindVoice tags holder.root with its item, so the
     * view's tag is the message whose file_url is downloaded and played.
     */
    private View.OnClickListener filePlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GroupChatContent item = (GroupChatContent) view.getTag();
            voiceHelper.downloadAndPlay(item.getParams().getFile_url(), item);
        }

    };
    /**
     * Created in initialize with this object as its listener. It records, uploads and plays voice
     * files and reports back through the VoiceRecordListener methods further down.
     */
    private VoiceRecordHelper voiceHelper;
    /**
     * Created in initViews. Callbacks that arrive before that would hit a null adapter; only
     * refreshAdapter checks for it.
     */
    private TaskChatDialog.MessageAdapter adapter;

    /**
     * Picks the record id used for every server call and cache key. Daily logs prefer the user id
     * and fall back to the group id: a log with user id "" and group id "g7" yields "g7", and one
     * with both empty yields "".
     */
    private String getContentId() {
        if (this.content instanceof JobDetailResultContent.JobDetailContent) {
            return ((JobDetailResultContent.JobDetailContent) this.content)
                    .getId();
        } else if (this.content instanceof CustomerListContent.CustomerItemContent) {
            return ((CustomerListContent.CustomerItemContent) this.content)
                    .getId();
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            return ((WorkRecordListContent.WorkRecordItemContent) this.content)
                    .getId();
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            if (!((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getUser_id().equals("")) {
                return ((UserLogDetailContent.UserLogDetailWrapper) this.content)
                        .getUser_id();
            } else if (!((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getGroup_id().equals("")) {
                return ((UserLogDetailContent.UserLogDetailWrapper) this.content)
                        .getGroup_id();
            } else {
                return "";
            }
        } else if (this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
            return ((SalesOpportunityDetailContent.SalesOpportunityContent) this.content)
                    .getId();
        } else if (this.content instanceof SaleTargetContent) {
            return ((SaleTargetContent) this.content).getId();
        } else if (this.content instanceof ProjectListContent.ProjectItemContent) {
            return ((ProjectListContent.ProjectItemContent) this.content)
                    .getId();
        } else if (this.content instanceof ExcelAppModuleContent) {
            return ((ExcelAppModuleContent) this
                    .content).getId();
        } else if (this.content instanceof ApplicationContent.ApplicationWrapper) {
            // Flow applications are identified by their flow id rather than a record id.
            return ((ApplicationContent.ApplicationWrapper) this.content)
                    .getFlow_id();
        } else if (this.content instanceof CommonCommentListContent) {
            return ((CommonCommentListContent) this.content)
                    .getId();
        } else if (this.content instanceof FlowCommentListContent) {
            return ((FlowCommentListContent) this.content)
                    .getFlow_id();
        } else if (this.content instanceof WorkPlanContent) {
            return ((WorkPlanContent) this.content)
                    .getId();
        } else {
            return "";
        }
    }

    /**
     * True only for the three record types that can come from a group, and only when their group
     * id is non-empty. showMessageMenu uses it to decide whether to pass getGroupId to
     * ProgressTaskDialog.
     */
    private boolean hasGroup() {
        if (this.content instanceof JobDetailResultContent.JobDetailContent) {
            if (!((JobDetailResultContent.JobDetailContent) this.content)
                    .getFrom_group_id().equals("")) {
                return true;
            } else {
                return false;
            }
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            if (!((WorkRecordListContent.WorkRecordItemContent) this.content)
                    .getGroup_id().equals("")) {
                return true;
            } else {
                return false;
            }
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            if (!((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getGroup_id().equals("")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Covers the same three types as hasGroup, in the same order. For any other type it returns
     * "", which matches hasGroup returning false.
     */
    private String getGroupId() {
        return this.content instanceof JobDetailResultContent.JobDetailContent ? ((JobDetailResultContent.JobDetailContent) this.content)
                .getFrom_group_id()
                : this.content instanceof WorkRecordListContent.WorkRecordItemContent ? ((WorkRecordListContent.WorkRecordItemContent) this.content).getGroup_id()
                : this.content instanceof UserLogDetailContent.UserLogDetailWrapper ? ((UserLogDetailContent.UserLogDetailWrapper) this.content)
                .getGroup_id()
                : "";
    }

    /**
     * Only task records carry a project id. Every other type yields "", which showMessageMenu
     * passes on unchanged.
     */
    private String getProjectId() {
        return this.content instanceof JobDetailResultContent.JobDetailContent ? ((JobDetailResultContent.JobDetailContent) this.content)
                .getProject_id()
                : "";
    }

    /**
     * Builds the key that RefreshTask sends to readHomeFeeds2 and then clears with removeReadMark.
     * A task with id 42 gives "task_42", and a customer with the same id gives "customer_42", so
     * the prefix keeps keys of different types apart.
     */
    private String getCacheKey() {
        if (this.content instanceof JobDetailResultContent.JobDetailContent) {

            return "task_" + this.getContentId();
        } else if (this.content instanceof CustomerListContent.CustomerItemContent) {
            return "customer_" + this.getContentId();
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            return "workrecord_" + this.getContentId();
        } else if (this.content instanceof SaleTargetContent) {
            return "saletarget_comment_" + this.getContentId();
        } else if (this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
            return "salechance_comment_" + this.getContentId();
        } else if (this.content instanceof ApplicationContent.ApplicationWrapper) {
            return "flow_" + this.getContentId();
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            // Parses the log's date string with date4j so it can be reformatted as a plain
            // year-month-day suffix.
            DateTime contentTime = new DateTime(((UserLogDetailContent.UserLogDetailWrapper) this.content).getDate());
            // 用户日报缓存key
            if (!((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getUser_id().equals("")) {
                // User daily logs use the shape "dailylog_user_" + id + "+" + day, while group
                // logs below join with "_". Keep each shape as it is, since the same key is used
                // to clear the read mark.
                return "dailylog_user_" + this.getContentId() + "+"
                        + contentTime.format("YYYY-MM-DD");
            }
            // 群组日报缓存key
            else if (!((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getGroup_id().equals("")) {
                return "dailylog_group_" + this.getContentId() + "_"
                        + contentTime.format("YYYY-MM-DD");
            } else {
                return "";
            }
        } else if (this.content instanceof ProjectListContent.ProjectItemContent) {
            return "project_" + this.getContentId();
        } else if (this.content instanceof ExcelAppModuleContent) {
            // Table-style apps are looked up first, and iflow apps only when no table app matches
            // the app id. If neither matches, the key is "" and the read-mark refresh uses an
            // empty key.
            ExcelAppModuleContent item = (ExcelAppModuleContent) this.content;
            ApplicationConfigContent.ApplicationConfigItem config = AppSettings
                    .getTableAppById(item.getApp_id());
            if (config != null) {
                return config.getTableAppModule() + "_"
                        + this.getContentId();
            } else {
                ApplicationConfigContent.ApplicationConfigItem config2 = AppSettings
                        .getIflowAppById(item.getApp_id());
                if (config2 != null) {
                    return config2.getIflowAppModule()
                            + "_" + this.getContentId();
                }
                return "";
            }
        } else if (this.content instanceof CommonCommentListContent ) {
            return ((CommonCommentListContent) this.content).getModule()+ "_" + this.getContentId();
        } else if (this.content instanceof FlowCommentListContent) {
            // The flow-comment list is keyed with an "iflow2_" prefix, while getModuleName reports
            // a different module spelling for the same type.
            return "iflow2_" + this.getContentId();
        } else if (this.content instanceof WorkPlanContent) {
            return "workplan_" + this.getContentId();
        } else {
            return "";
        }
    }

    /**
     * Module name sent with readHomeFeeds2 and with hybrid comment posts. It follows the same type
     * order as getCacheKey, including the CommonCommentListContent-before-FlowCommentListContent
     * rule.
     */
    private String getModuleName() {

        if (this.content instanceof JobDetailResultContent.JobDetailContent) {

            return "task";
        } else if (this.content instanceof CustomerListContent.CustomerItemContent) {
            return "customer";
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            return "workrecord";
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            return "dailylog";
        } else if (this.content instanceof SaleTargetContent) {
            return "salestarget";
        } else if (this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
            return "salechance";
        } else if (this.content instanceof ProjectListContent.ProjectItemContent) {
            return "project";
        } else if (this.content instanceof ApplicationContent.ApplicationWrapper) {
            return "flow";
        } else if (this.content instanceof CommonCommentListContent) {
            return ((CommonCommentListContent)this.content).getModule();
        } else if (this.content instanceof FlowCommentListContent) {
            return "iflowⅡ";
        } else if (this.content instanceof WorkPlanContent) {
            return "workplan";
        } else if (this.content instanceof ExcelAppModuleContent) {
            ExcelAppModuleContent item = (ExcelAppModuleContent) this.content;
            ApplicationConfigContent.ApplicationConfigItem config = AppSettings
                    .getTableAppById(item.getApp_id());
            if (config != null) {
                return config.getTableAppModule();
            } else {
                ApplicationConfigContent.ApplicationConfigItem config2 = AppSettings
                        .getIflowAppById(item.getApp_id());
                if (config2 != null) {
                    return config2.getIflowAppModule();
                }
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Chooses how addMessage files a message that arrives from the server. Task records and any
     * type not listed fall through to GroupChatContent and are stored as they are.
     * CommonCommentListContent, being a subclass, matches the FlowCommentListContent test.
     */
    private Class getCommentClass() {
        return this.content instanceof CustomerListContent.CustomerItemContent ? CustomerCommentsItemContent.class
                : this.content instanceof WorkRecordListContent.WorkRecordItemContent ? CustomerCommentsItemContent.class
                : this.content instanceof UserLogDetailContent.UserLogDetailWrapper ? CustomerCommentsItemContent.class
                : this.content instanceof SaleTargetContent ? CustomerCommentsItemContent.class
                : this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent ? CustomerCommentsItemContent.class
                : this.content instanceof ProjectListContent.ProjectItemContent ? CustomerCommentsItemContent.class
                : this.content instanceof ExcelAppModuleContent ? CustomerCommentsItemContent.class
                : this.content instanceof ApplicationContent.ApplicationWrapper ? CustomerCommentsItemContent.class
                : this.content instanceof FlowCommentListContent ? FlowCommentListContent.class
                : this.content instanceof WorkPlanContent ? WorkPlanContent.class
                : GroupChatContent.class;
    }

    /**
     * Returns the record's own comment list, first creating and storing an empty one when it is
     * null. The caller therefore gets the live list, and items it appends land in the record. Task
     * records return their GroupChatContent feeds, the others CustomerCommentsItemContent lists,
     * and any unmatched type returns null.
     */
    private ArrayList<?> getCommentList() {
        if (this.content instanceof JobDetailResultContent.JobDetailContent) {
            if (((JobDetailResultContent.JobDetailContent) this.content)
                    .getFeeds() == null) {
                ((JobDetailResultContent.JobDetailContent) this.content)
                        .setFeeds(new ArrayList<GroupChatContent>());
            }
            return ((JobDetailResultContent.JobDetailContent) this.content)
                    .getFeeds();
        } else if (this.content instanceof CustomerListContent.CustomerItemContent) {
            if (((CustomerListContent.CustomerItemContent) this.content)
                    .getComments() == null) {
                ((CustomerListContent.CustomerItemContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((CustomerListContent.CustomerItemContent) this.content)
                    .getComments();
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            if (((WorkRecordListContent.WorkRecordItemContent) this.content)
                    .getComments() == null) {
                ((WorkRecordListContent.WorkRecordItemContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((WorkRecordListContent.WorkRecordItemContent) this.content)
                    .getComments();
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            if (((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getComments() == null) {
                ((UserLogDetailContent.UserLogDetailWrapper) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((UserLogDetailContent.UserLogDetailWrapper) this.content)
                    .getComments();
        } else if (this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
            if (((SalesOpportunityDetailContent.SalesOpportunityContent) this.content)
                    .getComments() == null) {
                ((SalesOpportunityDetailContent.SalesOpportunityContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((SalesOpportunityDetailContent.SalesOpportunityContent) this.content)
                    .getComments();
        } else if (this.content instanceof SaleTargetContent) {
            if (((SaleTargetContent) this.content).getComments() == null) {
                ((SaleTargetContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((SaleTargetContent) this.content).getComments();
        } else if (this.content instanceof ProjectListContent.ProjectItemContent) {
            if (((ProjectListContent.ProjectItemContent) this.content)
                    .getComments() == null) {
                ((ProjectListContent.ProjectItemContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((ProjectListContent.ProjectItemContent) this.content)
                    .getComments();
        } else if (this.content instanceof ExcelAppModuleContent) {
            if (((ExcelAppModuleContent) this.content)
                    .getComments() == null) {
                ((ExcelAppModuleContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((ExcelAppModuleContent) this.content)
                    .getComments();
        } else if (this.content instanceof ApplicationContent.ApplicationWrapper) {
            if (((ApplicationContent.ApplicationWrapper) this.content)
                    .getComments() == null) {
                ((ApplicationContent.ApplicationWrapper) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((ApplicationContent.ApplicationWrapper) this.content)
                    .getComments();
        } else if (this.content instanceof FlowCommentListContent) {
            if (((FlowCommentListContent) this.content).getComments() == null) {
                ((FlowCommentListContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((FlowCommentListContent) this.content).getComments();
        } else if (this.content instanceof WorkPlanContent) {
            if (((WorkPlanContent) this.content).getComments() == null) {
                ((WorkPlanContent) this.content)
                        .setComments(new ArrayList<CustomerCommentsItemContent>());
            }
            return ((WorkPlanContent) this.content).getComments();
        } else {
            return null;
        }
    }

    /**
     * loadMessages has to fill messages before initViews builds the adapter and its list, so the
     * first layout already shows the comments.
     */
    private void initialize(Activity activity) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.chatView = this.inflater.inflate(R.layout.dialog_task_chat, null);
        // Tapping the dimmed strip above the panel closes it. Returning true for every event keeps
        // touches on the panel from reaching the views underneath.
        this.chatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release within 70 dp of the top edge hides the panel. A press that
                    // starts there and slides away still hides it if the finger is lifted in that
                    // strip.
                    if (event.getY() < CommonUtils.dpToPx(70)) {
                        TaskChatDialog.this.hide(true);
                    }
                }
                return true;
            }
        });
        // The helper needs the inflated chatView, so it is created after inflation; bindViews then
        // finds its record controls inside that view.
        this.voiceHelper = new VoiceRecordHelper(this.activity);
        this.voiceHelper.setListener(this);
        this.voiceHelper.bindViews((Bundle) null, this.chatView);

        // 加载聊天消息
        this.loadMessages();
        // 初始化界面
        this.initViews(this.chatView);
    }

    /**
     * Rebuilds the display list from the record every time. Task feeds are already
     * GroupChatContent and are copied directly; every other type's CustomerCommentsItemContent is
     * converted one by one through toChatMessage. A record of an unlisted type, or one with no
     * comments, leaves the list empty.
     */
    public void loadMessages() {
        this.messages.clear();
        // One loop index shared by all the branches below. Each loop re-reads getComments() on
        // every pass instead of caching the list.
        int cc;
        if (this.content instanceof JobDetailResultContent.JobDetailContent) {
            if (((JobDetailResultContent.JobDetailContent) this.content)
                    .getFeeds() != null) {
                this.messages
                        .addAll(((JobDetailResultContent.JobDetailContent) this.content)
                                .getFeeds());
            }
        } else if (this.content instanceof CustomerListContent.CustomerItemContent) {
            CustomerListContent.CustomerItemContent item = (CustomerListContent.CustomerItemContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
            WorkRecordListContent.WorkRecordItemContent item = (WorkRecordListContent.WorkRecordItemContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
            UserLogDetailContent.UserLogDetailWrapper item = (UserLogDetailContent.UserLogDetailWrapper) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
            SalesOpportunityDetailContent.SalesOpportunityContent item = (SalesOpportunityDetailContent.SalesOpportunityContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof SaleTargetContent) {
            SaleTargetContent item = (SaleTargetContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof ProjectListContent.ProjectItemContent) {
            ProjectListContent.ProjectItemContent item = (ProjectListContent.ProjectItemContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof ExcelAppModuleContent) {
            ExcelAppModuleContent item = (ExcelAppModuleContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof ApplicationContent.ApplicationWrapper) {
            ApplicationContent.ApplicationWrapper item = (ApplicationContent.ApplicationWrapper) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof FlowCommentListContent) {
            FlowCommentListContent item = (FlowCommentListContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        } else if (this.content instanceof WorkPlanContent) {
            WorkPlanContent item = (WorkPlanContent) this.content;
            if (item.getComments() != null) {
                for (cc = 0; cc < item.getComments().size(); ++cc) {
                    CustomerCommentsItemContent chatItem = item.getComments()
                            .get(cc);
                    GroupChatContent chatMsg = this.toChatMessage(chatItem);
                    this.messages.add(chatMsg);
                }
            }
        }
    }

    /**
     * Converts a stored comment into a chat row. Picture and voice files set msg_type from the
     * file's showType; anything else becomes "task_comment" text. A null input returns a message
     * with no params, which getItemViewType classifies as the dirty view type.
     */
    private GroupChatContent toChatMessage(CustomerCommentsItemContent chatItem) {
        GroupChatContent result = new GroupChatContent();
        if (chatItem != null) {
            GroupChatContent.Params params = new GroupChatContent.Params();
            if (chatItem.getFile() != null) {
                // showType decides the row layout: "pic" copies the size and URL for bubble
                // sizing, "voice" copies the URL and duration, and any other file type is shown as
                // plain text.
                if (chatItem.getFile().getShowType().equals("pic")) {
                    params.setMsg_type("pic");
                    params.setWidth(chatItem.getFile().getWidth());
                    params.setHeight(chatItem.getFile().getHeight());
                    params.setFile_url(chatItem.getFile().getFile_url());
                } else if (chatItem.getFile().getShowType().equals("voice")) {
                    params.setMsg_type("voice");
                    params.setFile_url(chatItem.getFile().getFile_url());
                    params.setLength(chatItem.getFile().getLength());
                    // Voice comments loaded from the record count as already heard, so bindVoice
                    // gives them the not-played icon instead of the unread one.
                    result.setReaded(true);
                } else {
                    params.setMsg_type("task_comment");
                }
            } else {
                params.setMsg_type("task_comment");
            }
            // from is compared with the current user's id to choose between the own-side and
            // other-side layouts.
            result.setFrom(chatItem.getUser_id());
            result.setContent(chatItem.getContent());
            result.setCreated(chatItem.getCreated());
            result.setModified(chatItem.getModified());
            // The mid is derived from the creation time, read in the device's default time zone,
            // and stored as a millisecond string. showPreview matches on it, and formatSendStatus
            // turns it into the status label.
            DateTime contentTime2 = new DateTime(
                    chatItem.getCreated());
            result.setMid("" + contentTime2.getMilliseconds(TimeZone.getDefault()));
            result.setType(chatItem.getType());
            result.setParams(params);
        }
        return result;
    }

    /**
     * Swaps the record, rebuilds messages from it and jumps straight to the bottom. Pending local
     * messages in the old list are dropped by the rebuild.
     */
    public void updateContent(Object item) {
        this.content = item;
        this.loadMessages();
        this.refreshAdapter(true);
    }

    // 显示话题面板

    public void show2(boolean animation) {
        // Does nothing when the panel is already attached, so repeated calls do not add chatView
        // twice.
        if (this.chatView.getParent() == null) {
            // The label stays hidden while the panel slides in and is made visible once it is in
            // place.
            this.cancelText.setVisibility(View.INVISIBLE);
            this.container.addView(this.chatView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The panel is brought to the front so it draws above the container's other children.
            this.container.bringChildToFront(this.chatView);
            // Dims the page behind the panel with a black of alpha 0xCC; hide clears it back to
            // fully transparent.
            this.chatView.setBackgroundColor(0xCC000000);
            // 滚动到底部
            this.scrollToBottom(true);
            // The list is scrolled before the slide so it lands on the newest message, rather than
            // jumping after it becomes visible.
            if (animation) {
                // Moves the panel down by the container's full height first, so the animation
                // below slides it up from off screen to its resting offset of 0.
                com.nineoldandroids.view.ViewHelper.setTranslationY(this.taskInitRoot,
                        this.container.getHeight());
                // Slides the panel up over 300 ms. When it finishes, the cancel label appears and
                // listeners receive onPanelShown(false).
                com.nineoldandroids.view.ViewPropertyAnimator.animate(this.taskInitRoot).setDuration(300L).translationY(0.0F).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        TaskChatDialog.this.cancelText
                                .setVisibility(View.VISIBLE);
                        if (TaskChatDialog.this.listener != null) {
                            TaskChatDialog.this.listener.onPanelShown(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }
                });
                // Listeners are called twice on an animated open: onPanelShown(true) as the slide
                // starts, then onPanelShown(false) when it ends.
                if (this.listener != null) {
                    this.listener.onPanelShown(true);
                }
            } else {
                // Without animation the panel is already in place, so the label shows at once and
                // listeners get the single onPanelShown(false).
                this.cancelText.setVisibility(View.VISIBLE);
                if (this.listener != null) {
                    this.listener.onPanelShown(false);
                }
            }
        }
    }

    // 隐藏话题面板

    public void hide(boolean animation) {
        // Does nothing when the panel is already detached. Otherwise it undims, hides the keyboard
        // and removes the panel, then starts the read-mark refresh.
        if (this.chatView.getParent() != null) {
            this.cancelText.setVisibility(View.INVISIBLE);
            // 移除颜色
            this.chatView.setBackgroundColor(0x00000000);
            CommonUtils.hideKeyboard(this.activity, this.editText);
            if (animation) {
                // Slides the panel down by the container's height over 300 ms. chatView is only
                // removed when the animation ends, so getParent() stays non-null until then.
                com.nineoldandroids.view.ViewPropertyAnimator.animate(this.taskInitRoot).setDuration(300L).translationY(this.container.getHeight()).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        TaskChatDialog.this.container
                                .removeView(TaskChatDialog.this.chatView);
                        if (TaskChatDialog.this.listener != null) {
                            TaskChatDialog.this.listener.onPanelHidden(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }
                });
                // Same two-step signal as show2: onPanelHidden(true) as the slide starts, then
                // onPanelHidden(false) from onAnimationEnd after removal.
                if (this.listener != null) {
                    this.listener.onPanelHidden(true);
                }
            } else {
                // Without animation the view is removed at once and listeners get a single
                // onPanelHidden(false).
                this.container.removeView(this.chatView);
                if (this.listener != null) {
                    this.listener.onPanelHidden(false);
                }
            }
            // Each close reports the record as read to the server on the shared request executor.
            // RefreshTask clears the local read mark only if that call succeeds.
            new RefreshTask().executeOnExecutor(BaseRequest.executor, new Void[0]);
        }
    }

    /**
     * Finds the panel's views, sizes the picture limits, builds the adapter and input row, and
     * hooks keyboard changes to scrolling.
     */
    private void initViews(View view) {
        this.cancelText = (TextView) view
                .findViewById(R.id.dialog_task_cancel_text);
        this.taskInitRoot = (RelativeLayout) view
                .findViewById(R.id.task_init_root);
        // Picture bubbles may span the screen width minus 120 dp, at a 3:4 width-to-height ratio:
        // a 600 px limit gives a height limit of 600 * 4 / 3 = 800 px.
        this.maxImageWidth = CommonUtils
                .getScreenWidthMinusDp(this.activity, 120);
        this.maxImageHeight = this.maxImageWidth * 4 / 3;
        // 消息列表
        this.chatList = (ListView) view
                .findViewById(R.id.dialog_task_chat_list);
        // The empty footer sits at list position messages.size(), which is why scrollToBottom
        // selects past the last message.
        View footView = this.activity.getLayoutInflater().inflate(
                R.layout.foot_empty, null);
        chatList.addFooterView(footView);

        // The adapter doubles as the item click listener, and its onItemClick does nothing; taps
        // are handled by listeners set on each row's views.
        this.adapter = this.new MessageAdapter();
        this.chatList.setAdapter(this.adapter);
        this.chatList.setOnItemClickListener(this.adapter);
        this.keyboardLayout = (KeyboardLayout) view
                .findViewById(R.id.dialog_task_chat_root);
        this.keyboardLayout
                .setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
                    @Override
                    public void onKeyboardStateChanged(int state) {
                        // When the layout reports state -3, the list is scrolled to the end 50 ms
                        // later so the newest message stays in view after the layout changes.
                        if (state == -3) {
                            TaskChatDialog.this.keyboardLayout
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            TaskChatDialog.this
                                                    .scrollToBottom(true);
                                        }
                                    }, 50);
                        }
                    }
                });
        this.bindInputViews(view);
    }

    /**
     * With immediate true, jumps to the end unconditionally. Otherwise it only follows new
     * messages when the user is already at the bottom, so reading older messages is not
     * interrupted.
     */
    public void scrollToBottom(boolean immediate) {
        if (this.content != null && this.messages != null) {
            ArrayList<GroupChatContent> items = this.messages;
            if (immediate) {
                // Selects position size + 1, one past the footer's index, to land at the very end
                // of the list.
                this.chatList.setSelection(items.size() + 1);
            } else if (this.chatList.getLastVisiblePosition() > items.size() - 1) {
                View lastChild = this.chatList.getChildAt(this.chatList
                        .getLastVisiblePosition()
                        - this.chatList.getFirstVisiblePosition());
                if (lastChild != null) {
                    int itemHeight = lastChild.getMeasuredHeight();
                    // Scrolls only if the last visible row's bottom edge lies less than 100 dp
                    // below the list's bottom. For example, a row with top 900 and height 300 in a
                    // 1100 px list is 100 px past the bottom and scrolls when 100 dp is more than
                    // 100 px.
                    if (lastChild.getTop() + itemHeight - this.chatList.getHeight() < CommonUtils
                            .dpToPx(100)) {
                        this.chatList.setSelection(items.size() + 1);
                    }
                }
            }
        }
    }

    /**
     * Wires the text and voice input controls. It ends in text mode with the send and picture
     * buttons matching the current text.
     */
    public void bindInputViews(View view) {
        this.voiceRoot = (LinearLayout) view
                .findViewById(R.id.groups_chat_bottom_voice_root);
        this.textRoot = (LinearLayout) view
                .findViewById(R.id.groups_chat_bottom_text_root);
        // 输入类型转换
        this.textModeBtn = (RelativeLayout) view
                .findViewById(R.id.groups_chat_text_mode_btn);
        // Both mode buttons go through switchInputMode, which keeps the visibility of the roots,
        // the buttons and the keyboard consistent.
        this.textModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TaskChatDialog.this.switchInputMode(false);
            }
        });
        this.voiceModeBtn = (RelativeLayout) view
                .findViewById(R.id.groups_chat_voice_mode_btn);
        this.voiceModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TaskChatDialog.this.switchInputMode(true);
            }
        });
        // 语音输入
        this.voiceBtn = (RelativeLayout) view
                .findViewById(R.id.groups_chat_voice_btn);
        // Hold-to-talk. A press starts recording, sliding well above the button arms cancellation,
        // and lifting either cancels or finishes depending on where the finger ended.
        this.voiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // voiceCancelled is reset on every press, so a cancel left over from an earlier
                // gesture does not carry over.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TaskChatDialog.this.voiceHelper.startRecording(0);
                    TaskChatDialog.this.voiceStateText.setText("松开发送");
                    TaskChatDialog.this.voiceBtn
                            .setBackgroundResource(R.drawable.chat_speak_bg_p);
                    TaskChatDialog.this.voiceCancelled = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (TaskChatDialog.this.voiceCancelled) {
                        TaskChatDialog.this.voiceHelper.cancelRecording();
                    } else {
                        TaskChatDialog.this.voiceHelper.finishRecording();
                    }
                    TaskChatDialog.this.voiceStateText.setText("按住说话");
                    TaskChatDialog.this.voiceBtn
                            .setBackgroundResource(R.drawable.chat_speak_bg_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Y is relative to the button, so -200 means 200 px above its top edge. The
                    // flag only changes when the finger crosses that line, and each crossing calls
                    // the matching prompt method once.
                    if (event.getY() < -200 && !TaskChatDialog.this.voiceCancelled) {
                        TaskChatDialog.this.voiceCancelled = true;
                        TaskChatDialog.this.voiceHelper.showReleaseToCancel();
                    } else if (event.getY() >= -200
                            && TaskChatDialog.this.voiceCancelled) {
                        TaskChatDialog.this.voiceCancelled = false;
                        TaskChatDialog.this.voiceHelper.showSlideToCancel();
                    }
                    System.out.println("mVoiceComment X=" + event.getX() + "  Y="
                            + event.getY());
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener
                // for the rest of the gesture.
                return true;
            }
        });
        this.voiceStateText = (TextView) view
                .findViewById(R.id.groups_chat_voice_state);
        // 文字输入
        this.editText = (EditText) view
                .findViewById(R.id.groups_chat_edittext);
        this.editText.setHintTextColor(0xFFB7B7B7);
        this.editText.setHint("请输入...");
        // The keyboard's enter key, reported as IME_NULL, sends the trimmed text and clears the
        // field. Empty or all-blank text is ignored, and the method returns true either way so the
        // key is always consumed.
        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    String data = TaskChatDialog.this.editText.getText()
                            .toString().trim();
                    // trim() never returns null, so the null check has no effect here; only the
                    // empty test decides.
                    if (data != null && !data.equals("")) {
                        TaskChatDialog.this.editText.setText("");
                        TaskChatDialog.this.sendMessage(data);
                    }
                }
                return true;
            }
        });
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Fires only when the inserted run is exactly one "@". Typing "@" qualifies;
                // pasting "a@b" does not. The picker opens 100 ms later so the edit is applied
                // first.
                if (count != 0
                        && s.subSequence(start, start + count).toString()
                        .equals("@")) {
                    TaskChatDialog.this.editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMentionPicker();
                        }
                    }, 100);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit so the send button and the picture button swap as the
                // field changes between empty and non-empty.
                TaskChatDialog.this.updateButtons();
            }
        });
        // 图片选择
        this.picBtn = (RelativeLayout) view
                .findViewById(R.id.groups_chat_pic_btn);
        // The picture button opens the camera-or-album chooser, which ends in onActivityResult
        // with request code 14 or 16.
        this.picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TaskChatDialog.this.showAttachPicker();
            }
        });
        // 文字发送
        this.sendBtn = (RelativeLayout) view
                .findViewById(R.id.groups_chat_send_btn);
        // The field is cleared before sending, so the send code works with its own copy of the
        // text.
        this.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = TaskChatDialog.this.editText.getText().toString();
                if (data != null && !data.equals("")) {
                    TaskChatDialog.this.editText.setText("");
                    TaskChatDialog.this.sendMessage(data);
                }
            }
        });
        // 默认是文字输入模式
        this.switchInputMode(false);
        // 更新提交按钮
        this.updateButtons();
    }

    /**
     * Builds the candidate list for an @-mention and opens member selection. Only task and project
     * records have a picker; other types do nothing. Ids are not deduplicated, so a creator who is
     * also an owner appears twice.
     */
    private void openMentionPicker() {
        if (TaskChatDialog.this.content instanceof JobDetailResultContent.JobDetailContent) {
            JobDetailResultContent.JobDetailContent job = (JobDetailResultContent.JobDetailContent) TaskChatDialog.this.content;
            ArrayList<String> allUserIds = new ArrayList<String>();
            allUserIds.add(job.getUser_id());
            if (job.getOwners() != null) {
                for (GroupInfoContent.GroupUser user : job.getOwners()) {
                    allUserIds.add(user.getUser_id());
                }
            }
            if (job.getFollowers() != null) {
                allUserIds.addAll(job.getFollowers());
            }
            // The keyboard is hidden before leaving for the picker; onActivityResult shows it
            // again after a user is chosen.
            CommonUtils.hideKeyboard(TaskChatDialog.this.activity,
                    TaskChatDialog.this.editText);
            ActivityNavigator.startGroupMemberSelect(TaskChatDialog.this.activity,
                    allUserIds);
        } else if (TaskChatDialog.this.content instanceof ProjectListContent.ProjectItemContent) {
            ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) TaskChatDialog.this.content;
            ArrayList<String> allUserIds = new ArrayList<String>();
            allUserIds.add(project.getUser_id());
            // Cross-department projects list their owners, members and followers explicitly. The
            // others take the members of the group they came from, when ChatDataManager has that
            // group.
            if (project.getIs_crossdep().equals("true")) {
                if (project.getOwner_uids() != null) {
                    allUserIds.addAll(project.getOwner_uids());
                }
                if (project.getMember_uids() != null) {
                    allUserIds.addAll(project.getMember_uids());
                }
                if (project.getFollower_uids() != null) {
                    allUserIds.addAll(project.getFollower_uids());
                }
            } else {
                if (!project.getFrom_group_id().equals("")) {
                    GroupInfoContent.GroupInfo info = ChatDataManager
                            .getInstance().findGroupInfo(
                                    project.getFrom_group_id());
                    if (info != null) {
                        for (GroupInfoContent.GroupUser user : info
                                .getGroup_users()) {
                            allUserIds.add(user.getUser_id());
                        }
                    }
                }
            }
            CommonUtils.hideKeyboard(TaskChatDialog.this.activity,
                    TaskChatDialog.this.editText);
            ActivityNavigator.startGroupMemberSelect(TaskChatDialog.this.activity,
                    allUserIds);
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(String content) {
        // Task records send through SendTask with no message yet; its onPreExecute creates and
        // shows the row. This path starts the task directly and does not add it to sendTasks.
        // Other records go through sendTextComment.
        if (TaskChatDialog.this.content instanceof JobDetailResultContent.JobDetailContent) {
            new SendTask(content, "", 0, null)
                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
        } else {
            this.sendTextComment(content);
        }
    }

    /**
     * Request code 16 pairs with the album branch of onActivityResult, which reads the chosen
     * paths from the "key_photos" extra.
     */
    public void openAlbum() {
        // 图片选择器
        ActivityNavigator.startPhotoSelector(this.activity, false,
                16);
    }

    /**
     * Names the output file with the current millisecond time and asks the camera to write there.
     * The same path comes back through photoPath when request code 14 returns.
     */
    public void takePhoto() {
        // 拍照获取图片
        this.photoPath = AppConstants.IMAGE_DIR
                + System.currentTimeMillis();
        Intent takePhotoIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(this.photoPath)));
        this.activity.startActivityForResult(takePhotoIntent,
                14);
    }

    /**
     * A chooser whose entries lead to the camera, the album or nothing.
     */
    public void showAttachPicker() {
        ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
        menuItems.add("相机");
        menuItems.add("从相册选择");
        menuItems.add("取消");
        final CharSequence[] items = menuItems
                .toArray(new CharSequence[menuItems.size()]);
        DialogUtils2.createTitledDialog(
                this.activity, "").setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        dialog.dismiss();
                        // The tapped index is mapped back to its label string, and the label picks
                        // the action, so the strings here must match the comparisons below
                        // exactly.
                        CharSequence key = items[index];
                        if (key.equals("相机")) {
                            TaskChatDialog.this.takePhoto();
                        } else if (key.equals("从相册选择")) {
                            TaskChatDialog.this.openAlbum();
                        } else if (key.equals("附件")) {
                            if (CommonUtils
                                    .checkProfessionalAccess(
                                            TaskChatDialog.this.activity,
                                            "")) {
                                ActivityNavigator
                                        .startFileChooser(TaskChatDialog.this.activity);
                            }
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    /**
     * Exactly one of send and picture is visible: typing any character, including spaces, replaces
     * the picture button with send.
     */
    private void updateButtons() {
        if (this.editText.getText().toString().length() > 0) {
            this.sendBtn.setVisibility(View.VISIBLE);
            this.picBtn.setVisibility(View.INVISIBLE);
        } else {
            this.sendBtn.setVisibility(View.INVISIBLE);
            this.picBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Voice mode hides the text row and keyboard and shows the picture button. Text mode restores
     * the row, and either raises the keyboard when a draft exists or only takes focus when the
     * field is empty.
     */
    private void switchInputMode(boolean showVoice) {
        if (showVoice) {
            this.voiceRoot.setVisibility(View.VISIBLE);
            this.textRoot.setVisibility(View.GONE);
            this.sendBtn.setVisibility(View.GONE);
            this.picBtn.setVisibility(View.VISIBLE);
            CommonUtils.hideKeyboard(this.activity, this.editText);
        } else {
            this.voiceRoot.setVisibility(View.GONE);
            this.textRoot.setVisibility(View.VISIBLE);
            if (!this.editText.getText().toString().equals("")) {
                this.sendBtn.setVisibility(View.VISIBLE);
                this.picBtn.setVisibility(View.GONE);
                TaskChatDialog.this.showKeyboardLater();
            } else {
                this.sendBtn.setVisibility(View.GONE);
                this.picBtn.setVisibility(View.VISIBLE);
                // With an empty field, focus is moved without opening the keyboard.
                this.focusHandler.sendEmptyMessage(0);
            }
        }
    }

    private void showKeyboardLater() {
        this.keyboardHandler.sendEmptyMessage(0);
    }

    /**
     * Runs when the dialog object is garbage collected and forwards to the image listener so it
     * can release its own resources.
     */
    @Override
    public void finalize() {
        this.displayListener.finalize();
    }

    /**
     * Renders messages in one of eight row kinds chosen by getItemViewType. Because
     * KeyedBaseAdapter keeps holders keyed by item, the rows can be rebound in place through
     * findKeyByValue without redrawing the whole list.
     */
    public class MessageAdapter extends KeyedBaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return TaskChatDialog.this.messages.size();
        }

        @Override
        public Object getItem(int position) {
            return TaskChatDialog.this.messages.get(position);
        }

        /**
         * All ids are 0, so the list cannot tell rows apart by id and relies only on position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Dispatches on the row kind. getViewTypeCount makes ListView recycle only same-kind
         * views, so each builder can cast convertView's tag to its own holder layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemType = this.getItemViewType(position);
            if (itemType == VIEW_TYPE_ME_TEXT) {
                return this.buildMyTextView(position, convertView);
            } else if (itemType == VIEW_TYPE_OTHER_TEXT) {
                return this.buildOtherTextView(position, convertView);
            } else if (itemType == VIEW_TYPE_ME_IMAGE) {
                return this.buildMyImageView(position, convertView);
            } else if (itemType == VIEW_TYPE_OTHER_IMAGE) {
                return this.buildOtherImageView(position, convertView);
            } else if (itemType == VIEW_TYPE_ME_VOICE) {
                return this.buildMyVoiceView(position, convertView);
            } else if (itemType == VIEW_TYPE_OTHER_VOICE) {
                return this.buildOtherVoiceView(position, convertView);
            } else if (itemType == VIEW_TYPE_STAT) {
                return this.buildStatView(position, convertView);
            } else {
                return this.buildEmptyView(position, convertView);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
        }

        /**
         * System-style rows: the content, an optional "(descr)" suffix, a space, then the send
         * status. For content "Done" and descr "x" the first span covers "Done(x) " at 12 dp in
         * dark grey, and the status after it is 10 dp light grey.
         */
        public View buildStatView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.inflater.inflate(
                        R.layout.chat_me_text_invite_stat, null);
                holder.statText = (TextView) convertView
                        .findViewById(R.id.chat_stat_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this.getItem(position);
            // The color is reset on every bind because a recycled view may still carry an older
            // color.
            holder.statText.setTextColor(0xFF333333);
            if (item != null) {
                String text = item.getContent();
                if (item.getParams().getDescr() != null
                        && !item.getParams().getDescr().equals("")) {
                    text += "(" + item.getParams().getDescr() + ")";
                }
                text += " ";
                // The split point between the two spans is taken after the trailing space, so the
                // space belongs to the larger, darker span.
                int dateTextLen = text.length();
                text += CommonUtils.formatSendStatus(item.getMid());
                Spannable sp = new SpannableString(text);
                sp.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(12)), 0,
                        dateTextLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(
                        new AbsoluteSizeSpan(CommonUtils.dpToPx(10)),
                        dateTextLen, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(0xFF333333), 0, dateTextLen,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(0xFFB0B0B0), dateTextLen,
                        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.statText.setText(sp);
            }
            return convertView;
        }

        /**
         * Placeholder row for messages with no params, so a malformed entry still takes up a list
         * slot without crashing the list.
         */
        public View buildEmptyView(int position, View convertView) {
            if (convertView == null) {
                convertView = TaskChatDialog.this.activity.getLayoutInflater()
                        .inflate(R.layout.chat_dirty_listarray, null);
            }
            return convertView;
        }

        /**
         * Other people's text rows. This builder does not register the holder with put, so
         * findKeyByValue cannot find these rows for in-place rebinding.
         */
        public View buildOtherTextView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.activity.getLayoutInflater()
                        .inflate(R.layout.task_detail_chat_other_text_listarray,
                                null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.contentText = (TextView) convertView
                        .findViewById(R.id.chat_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            // Listeners are set again on every bind because recycled views would otherwise keep
            // the listeners bound to an earlier message.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    TaskChatDialog.this.showMessageMenu(item);
                }
            });

            holder.time.setText(CommonUtils.formatSendStatus(item.getMid()));
            holder.contentText.setText(item.getContent());
            // A long press copies the text and returns true, so the ordinary click listener does
            // not fire as well.
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard(
                            TaskChatDialog.this.activity, item.getContent(),
                            "已复制到粘贴板");
                    return true;
                }
            });
            // Makes links in the text clickable while still letting taps elsewhere reach
            // holder.root.
            CommonUtils.bindLinkifyClick(holder.contentText, holder.root);

            // 这里要适配一下群成员的信息
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            // Sender details come from ChatDataManager's group users. The group nickname is used
            // when non-empty, otherwise the account nickname, and tapping the avatar opens that
            // user's profile.
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActivityNavigator.startUserInfo(
                                TaskChatDialog.this.activity, user);
                    }
                });
            }
            return convertView;
        }

        /**
         * Own text rows. The holder is registered with put, so refreshItem and resends can later
         * rebind this row through bindText.
         */
        public View buildMyTextView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.inflater.inflate(
                        R.layout.task_detail_chat_me_text_listarray, null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.contentText = (TextView) convertView
                        .findViewById(R.id.chat_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            // Maps the holder to the item it now shows. A recycled holder is re-keyed here, which
            // is why lookups always return the row currently displaying that item.
            this.put(holder, (GroupChatContent) this.getItem(position));
            this.bindText(holder, item);

            return convertView;
        }

        /**
         * Other people's voice rows. These are registered too, so playback callbacks can update
         * their icons in place.
         */
        public View buildOtherVoiceView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.inflater.inflate(
                        R.layout.task_detail_chat_other_voice_listarray, null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.voiceIcon = (ImageView) convertView
                        .findViewById(R.id.chat_voice_icon);
                holder.voicePlaying = (ImageView) convertView
                        .findViewById(R.id.chat_voice_playing_icon);
                holder.sendRoot = (LinearLayout) convertView
                        .findViewById(R.id.chat_send_root);
                holder.voiceLoading = (ProgressBar) convertView
                        .findViewById(R.id.chat_voice_loading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            // The menu button opens the task-progress dialog for this message.
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    TaskChatDialog.this.showMessageMenu(item);
                }
            });
            this.put(holder, (GroupChatContent) this.getItem(position));

            // 这里要适配一下群成员的信息
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);

                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActivityNavigator.startUserInfo(
                                TaskChatDialog.this.activity, user);
                    }
                });
            }
            // bindVoice runs last because it decides the icons, the bubble background and the
            // click action from the message's current state.
            this.bindVoice(holder, item);

            return convertView;
        }

        /**
         * Own voice rows share layout ids and binding with other people's voice rows, but show no
         * nickname and install no avatar click.
         */
        public View buildMyVoiceView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.inflater.inflate(
                        R.layout.task_detail_chat_me_voice_listarray, null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.voiceIcon = (ImageView) convertView
                        .findViewById(R.id.chat_voice_icon);
                holder.voicePlaying = (ImageView) convertView
                        .findViewById(R.id.chat_voice_playing_icon);
                holder.sendRoot = (LinearLayout) convertView
                        .findViewById(R.id.chat_send_root);
                holder.voiceLoading = (ProgressBar) convertView
                        .findViewById(R.id.chat_voice_loading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            this.put(holder, (GroupChatContent) this.getItem(position));
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);
            }
            this.bindVoice(holder, item);
            return convertView;
        }

        /**
         * Sizes and fills an own picture bubble and shows its upload progress. Upload and resend
         * callbacks call it again through findKeyByValue to refresh progress and failure state in
         * place.
         */
        public void bindImage(ViewHolder holder,
                                        final GroupChatContent item) {
            holder.time.setText(CommonUtils.formatSendStatus(item.getMid()));
            // Width and height come from the message as strings, and anything that fails to parse
            // counts as 0.
            int width = (int) CommonUtils.parseFloatOrDefault(
                    item.getParams().getWidth(), 0);
            int height = (int) CommonUtils.parseFloatOrDefault(
                    item.getParams().getHeight(), 0);
            float ratio = (float) width / (float) height;
            // Both sides exceed the limits. The image is fitted inside the max box on whichever
            // side is tighter. With a 600x800 box, a 1200x2000 image has ratio 0.6, which is below
            // 0.75, so its height is capped at 800 and its width becomes 480.
            if (width > TaskChatDialog.this.maxImageWidth
                    && height > TaskChatDialog.this.maxImageHeight) {
                // 原图大于最大尺寸
                if ((float) TaskChatDialog.this.maxImageWidth
                        / TaskChatDialog.this.maxImageHeight > ratio) {
                    // 原图较瘦，用高度做基准
                    height = TaskChatDialog.this.maxImageHeight;
                    // The tall-image case: height is capped and width follows the ratio.
                    width = (int) ((float) height * ratio);
                } else {
                    // 原图较胖，用宽度做基准
                    width = TaskChatDialog.this.maxImageWidth;
                    // The wide-image case: with the same box, 2000x1000 has ratio 2.0, which is
                    // not below 0.75, so width is capped at 600 and height becomes 300.
                    height = (int) ((float) width / ratio);
                }
            } else if (width <= TaskChatDialog.this.maxImageWidth
                    && height <= TaskChatDialog.this.maxImageHeight) {
                // 原图小于最大尺寸
                if (width < TaskChatDialog.this.minImageWidth
                        && height < TaskChatDialog.this.minImageHeight) {
                    // 原图宽，高都小于最小尺寸
                    width = TaskChatDialog.this.minImageWidth;
                    // Only images smaller than the minimum on both sides are enlarged. Width goes
                    // to the minimum and height follows the ratio, so with a 200 px minimum width
                    // a 40x20 image becomes 200x100.
                    height = (int) ((float) width / ratio);
                }
            } else {
                // 原图宽度，或高度有一个大于最大尺寸
                if (width > TaskChatDialog.this.maxImageWidth) {
                    // 宽度大于最大宽度
                    width = TaskChatDialog.this.maxImageWidth;
                    // Only the width is too large: it is capped and height follows the ratio, then
                    // raised to the minimum height if it fell below. With a 600 px limit and a 100
                    // px minimum, 1200x100 becomes 600x100 rather than 600x50.
                    height = (int) ((float) width / ratio);
                    if (height < TaskChatDialog.this.minImageHeight) {
                        height = TaskChatDialog.this.minImageHeight;
                    }
                } else {
                    // 高度大于最大高度
                    height = TaskChatDialog.this.maxImageHeight;
                    // Only the height is too large: it is capped and width follows the ratio, then
                    // raised to the minimum width if needed.
                    width = (int) ((float) height * ratio);
                    if (width < TaskChatDialog.this.minImageWidth) {
                        width = TaskChatDialog.this.minImageWidth;
                    }
                }
            }
            // The computed size is applied to the image container, not to the ImageView, so the
            // bubble keeps this size even before the bitmap loads.
            LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) holder.imgRoot
                    .getLayoutParams();
            rootParams.width = width;
            rootParams.height = height;
            holder.imgRoot.setLayoutParams(rootParams);
            // The normal background, padding and no-op click are set first; the pending branch
            // below overrides them when the message has failed.
            holder.sendRoot
                    .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
            holder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING,
                    BUBBLE_PADDING);
            holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
            // Local messages that are not yet confirmed. Their menu does nothing, and they show
            // progress or the failed state instead.
            if (item.isFake()) {
                holder.menu
                        .setOnClickListener(new CommonUtils.NoOpClickListener());
                // The overlay and percentage appear only strictly between 0 and 100, so they
                // disappear both before the upload starts and once it completes.
                if (item.getSendPercent() > 0 && item.getSendPercent() < 100) {
                    holder.sendRate.setVisibility(View.VISIBLE);
                    holder.sendLayer.setVisibility(View.VISIBLE);
                    holder.sendRate.setText(item.getSendPercent() + "%");
                    RelativeLayout.LayoutParams sendLayerParams = (RelativeLayout.LayoutParams) holder.sendLayer
                            .getLayoutParams();
                    // The dark overlay covers the part not yet uploaded. At 30% of a 400 px bubble
                    // it is 400 * 70 / 100 = 280 px tall.
                    sendLayerParams.height = height * (100 - item.getSendPercent())
                            / 100;
                    holder.sendLayer.setLayoutParams(sendLayerParams);
                } else {
                    holder.sendRate.setVisibility(View.INVISIBLE);
                    holder.sendLayer.setVisibility(View.INVISIBLE);
                }
                // A mid of "-2" marks a failed send. The bubble switches to the error background,
                // and tapping it opens the resend menu.
                if (item.getMid().equals("-2")) {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    holder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING,
                            BUBBLE_PADDING);
                    holder.sendRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TaskChatDialog.this.showResendMenu(item);
                        }
                    });
                } else {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.sendRoot.setPadding(0, BUBBLE_PADDING, BUBBLE_PADDING,
                            BUBBLE_PADDING);
                    holder.sendRoot
                            .setOnClickListener(new CommonUtils.NoOpClickListener());
                }
                // Once an upload has produced file_url, the remote copy is shown. Before that the
                // local file at fake_file_path is loaded.
                if (!item.getParams().getFile_url().equals("")) {
                    ImageLoader
                            .getInstance()
                            .displayImage(item.getParams().getFile_url(),
                                    holder.img,
                                    DefaultBitmaps.getTransparent(),
                                    TaskChatDialog.this.displayListener);
                } else {
                    ImageLoader.getInstance().displayImageNetwork(
                            item.getParams().getFake_file_path(), holder.img,
                            DefaultBitmaps.getTransparent(),
                            TaskChatDialog.this.displayListener);
                }
                // While pending, tapping the picture opens the resend menu, which only shows for
                // failed messages.
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TaskChatDialog.this.showResendMenu(item);
                    }
                });
            } else {
                // Confirmed pictures get the normal menu, no progress overlay, and tap-to-preview.
                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TaskChatDialog.this.showMessageMenu(item);
                    }
                });
                holder.sendRate.setVisibility(View.INVISIBLE);
                holder.sendLayer.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(
                        item.getParams().getFile_url(), holder.img,
                        DefaultBitmaps.getTransparent(),
                        TaskChatDialog.this.displayListener);
                // A new preview dialog is created on every bind and captured by this row's click
                // listener.
                final ImagePreviewDialog dialog = new ImagePreviewDialog(
                        TaskChatDialog.this.activity);
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        MessageAdapter.this.showPreview(item, dialog);
                    }
                });
            }

            // 这里要适配一下群成员的信息
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);
            }
        }

        /**
         * Other people's picture rows. The sizing follows the same rules as bindImage but without
         * progress or failure handling, and the holder is not registered with put.
         */
        public View buildOtherImageView(int position,
                                        View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.inflater.inflate(
                        R.layout.task_detail_chat_other_img_listarray, null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.imgRoot = (RelativeLayout) convertView
                        .findViewById(R.id.chat_img_root);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.chat_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    TaskChatDialog.this.showMessageMenu(item);
                }
            });
            holder.time.setText(CommonUtils.formatSendStatus(item.getMid()));
            final ImagePreviewDialog dialog = new ImagePreviewDialog(
                    TaskChatDialog.this.activity);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MessageAdapter.this.showPreview(item, dialog);
                }
            });

            // Same bubble sizing as in bindImage; see the worked cases there.
            int width = (int) CommonUtils.parseFloatOrDefault(
                    item.getParams().getWidth(), 0);
            int height = (int) CommonUtils.parseFloatOrDefault(
                    item.getParams().getHeight(), 0);
            float ratio = (float) width / (float) height;
            if (width > TaskChatDialog.this.maxImageWidth
                    && height > TaskChatDialog.this.maxImageHeight) {
                // 原图大于最大尺寸
                if ((float) TaskChatDialog.this.maxImageWidth
                        / TaskChatDialog.this.maxImageHeight > ratio) {
                    // 原图较瘦，用高度做基准
                    height = TaskChatDialog.this.maxImageHeight;
                    width =  (int) ((float) height * ratio);
                } else {
                    // 原图较胖，用宽度做基准
                    width = TaskChatDialog.this.maxImageWidth;
                    height =  (int) ((float) width / ratio);
                }
            } else if (width <= TaskChatDialog.this.maxImageWidth
                    && height <= TaskChatDialog.this.maxImageHeight) {
                // 原图小于最大尺寸
                if (width < TaskChatDialog.this.minImageWidth
                        && height < TaskChatDialog.this.minImageHeight) {
                    // 原图宽，高都小于最小尺寸
                    width = TaskChatDialog.this.minImageWidth;
                    height = (int) ((float) width / ratio);
                }
            } else {
                // 原图宽度，或高度有一个大于最大尺寸
                if (width > TaskChatDialog.this.maxImageWidth) {
                    // 宽度大于最大宽度
                    width = TaskChatDialog.this.maxImageWidth;
                    height = (int) ((float) width / ratio);
                    if (height < TaskChatDialog.this.minImageHeight) {
                        height = TaskChatDialog.this.minImageHeight;
                    }
                } else {
                    // 高度大于最大高度
                    height = TaskChatDialog.this.maxImageHeight;
                    width = (int) ((float) height * ratio);
                    if (width < TaskChatDialog.this.minImageWidth) {
                        width = TaskChatDialog.this.minImageWidth;
                    }
                }
            }

            // Other people's pictures always have a remote file_url, so no local path fallback is
            // needed.
            ImageLoader.getInstance().displayImage(
                    item.getParams().getFile_url(), holder.img,
                    DefaultBitmaps.getTransparent(),
                    TaskChatDialog.this.displayListener);
            // Only the container is resized, matching what bindImage does for own pictures.
            LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) holder.imgRoot
                    .getLayoutParams();
            rootParams.width = width;
            rootParams.height = height;
            holder.imgRoot.setLayoutParams(rootParams);

            // 这里要适配一下群成员的信息
            final GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);
                if (!user.getGroup_nickname().equals("")) {
                    holder.nickname.setText(user.getGroup_nickname());
                } else {
                    holder.nickname.setText(user.getNickname());
                }

                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActivityNavigator.startUserInfo(
                                TaskChatDialog.this.activity, user);
                    }
                });
            }

            return convertView;
        }

        /**
         * Own picture rows are the only layout that binds sendLayer, sendRate and sendRoot
         * together. bindImage relies on all three, so its holders must come from this builder.
         */
        public View buildMyImageView(int position, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = TaskChatDialog.this.activity.getLayoutInflater()
                        .inflate(R.layout.task_detail_chat_me_img_listarray,
                                null);
                this.bindCommonViews(holder, convertView);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.chat_nickname);
                holder.root = (LinearLayout) convertView
                        .findViewById(R.id.chat_root);
                holder.imgRoot = (RelativeLayout) convertView
                        .findViewById(R.id.chat_img_root);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.chat_img);
                holder.sendLayer = (ImageView) convertView
                        .findViewById(R.id.chat_send_layer);
                holder.sendRate = (TextView) convertView
                        .findViewById(R.id.chat_send_rate);
                holder.sendRoot = (LinearLayout) convertView
                        .findViewById(R.id.chat_send_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            // Registering the holder lets upload progress handlers find this row with
            // findKeyByValue and rebind it.
            this.put(holder, (GroupChatContent) this.getItem(position));
            this.bindImage(holder, item);
            return convertView;
        }

        /**
         * Collects every picture URL in list order and works out where the tapped message falls,
         * then opens the preview at that index. A URL equal to the one just added is skipped, so
         * for URLs a, a, b with the second a tapped, the list is [a, b] and the index is 0.
         */
        private void showPreview(
                final GroupChatContent item, ImagePreviewDialog dialog) {
            ArrayList<String> allUrl = new ArrayList<String>();
            int selectedIndex = 0;
            for (GroupChatContent msg : TaskChatDialog.this.messages) {
                if (msg.getParams().getMsg_type().equals("pic")) {
                    // 去重
                    if (allUrl.size() != 0
                            && msg.getParams().getFile_url()
                            .equals(allUrl.get(allUrl.size() - 1))) {
                        // For a skipped duplicate, the index points at the earlier copy already in
                        // the list.
                        if (item.getMid().equals(msg.getMid())) {
                            selectedIndex = allUrl.size() - 1;
                        }
                    } else {
                        allUrl.add(msg.getParams().getFile_url());
                        if (item.getMid().equals(msg.getMid())) {
                            selectedIndex = allUrl.size() - 1;
                        }
                    }
                }
            }
            dialog.showUrls(allUrl, selectedIndex);
        }

        /**
         * Sets a voice row's icons, background and click action from the message's state: pending,
         * failed, playing, downloading or idle. Playback callbacks call it again to update the row
         * in place.
         */
        public void bindVoice(ViewHolder holder, final GroupChatContent item) {
            // filePlayClick reads the message back from this tag.
            holder.root.setTag(item);
            holder.time.setText(CommonUtils.formatSendStatus(item.getMid()));
            // Unread voice messages use the playing icon as their static marker; read ones use the
            // not-played icon.
            if (item.isReaded()) {
                holder.voiceIcon
                        .setImageResource(R.drawable.chat_voice_not_play_icon);
            } else {
                holder.voiceIcon
                        .setImageResource(R.drawable.chat_voice_playing_icon);
            }

            if (item.isFake()) {
                holder.menu.setOnClickListener(new CommonUtils.NoOpClickListener());
                // A failed voice send shows the error bubble and the plain icon, and a tap opens
                // the resend menu.
                if (item.getMid().equals("-2")) {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    holder.sendRoot.setPadding(0, 0, 0, 0);
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            TaskChatDialog.this.showResendMenu(item);
                        }
                    });
                    holder.voiceLoading.setVisibility(View.INVISIBLE);
                    holder.voicePlaying.setVisibility(View.INVISIBLE);
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.sendRoot.setPadding(0, 0, 0, 0);
                    holder.root
                            .setOnClickListener(new CommonUtils.NoOpClickListener());
                    // A voice message still sending shows the spinner, and a tap does nothing. The
                    // later background call overrides the bubble set just above.
                    holder.voiceLoading.setVisibility(View.VISIBLE);
                    holder.voicePlaying.setVisibility(View.INVISIBLE);
                    holder.voiceIcon.setVisibility(View.INVISIBLE);
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_item_normal_bg);
                    holder.root
                            .setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            } else {
                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TaskChatDialog.this.showMessageMenu(item);
                    }
                });
                // Confirmed voice messages take the right-hand bubble when the current user sent
                // them, and the left-hand bubble otherwise.
                if (item.getFrom().equals(
                        UserSession.getCurrentUser().getId())) {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                } else {
                    holder.sendRoot
                            .setBackgroundResource(R.drawable.chat_bubble_left_bg_n);
                }
                holder.sendRoot.setPadding(0, 0, 0, 0);
                // A playing message shows the animated icon and starts it only if it is not
                // already running, so rebinding during playback does not restart the animation.
                // Tapping stops playback.
                if (item.isPlaying()) {
                    holder.voiceIcon.setVisibility(View.INVISIBLE);
                    holder.voiceLoading.setVisibility(View.INVISIBLE);
                    holder.voicePlaying.setVisibility(View.VISIBLE);
                    // The playing icon's drawable must be an AnimationDrawable, otherwise this
                    // cast fails.
                    AnimationDrawable drawable = (AnimationDrawable) holder.voicePlaying
                            .getDrawable();
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                    // 点击事件
                    holder.root
                            .setOnClickListener(TaskChatDialog.this.voicePlayClick);
                } else {
                    // A send percent of -2 (SEND_PERCENT_LOADING) is set by onDownloadRequired
                    // while the file downloads. The row shows the spinner and ignores taps until
                    // playback starts.
                    if (item.getSendPercent() == -2) {
                        holder.voiceIcon.setVisibility(View.INVISIBLE);
                        holder.voicePlaying.setVisibility(View.INVISIBLE);
                        holder.voiceLoading.setVisibility(View.VISIBLE);
                        // 点击事件
                        holder.root
                                .setOnClickListener(new CommonUtils.NoOpClickListener());
                    } else {
                        // Idle state: the plain icon, any leftover animation stopped, and a tap
                        // downloads and plays the file.
                        holder.voiceIcon.setVisibility(View.VISIBLE);
                        holder.voicePlaying.setVisibility(View.INVISIBLE);
                        holder.voiceLoading.setVisibility(View.INVISIBLE);
                        AnimationDrawable drawable = (AnimationDrawable) holder.voicePlaying
                                .getDrawable();
                        if (drawable.isRunning()) {
                            drawable.stop();
                        }
                        // 点击事件
                        holder.root
                                .setOnClickListener(TaskChatDialog.this.filePlayClick);
                    }
                }
            }
        }

        /**
         * Binds an own text row. The long-press copy and avatar binding match buildOtherTextView;
         * the bubble style and click action depend on pending or failed state.
         */
        public void bindText(ViewHolder holder, final GroupChatContent item) {
            holder.time.setText(CommonUtils.formatSendStatus(item.getMid()));
            holder.contentText.setText(item.getContent());
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CommonUtils.copyToClipboard(
                            TaskChatDialog.this.activity, item.getContent(),
                            "已复制到粘贴板");
                    return true;
                }
            });
            CommonUtils.bindLinkifyClick(holder.contentText, holder.root);

            // 这里要适配一下群成员的信息
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance()
                    .getGroupUser(item.getFrom());
            if (user != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(user.getAvatar(), holder.avatar,
                                DefaultBitmaps.getTransparent(),
                                TaskChatDialog.this.displayListener);
                holder.avatar.setOnClickListener(new CommonUtils
                        .NoOpClickListener());
            }

            // A pending text with mid "-2" gets the error bubble and a tap to resend. Any other
            // pending text gets the normal bubble and ignores taps until it is confirmed.
            if (item.isFake()) {
                if (item.getMid().equals("-2")) {
                    holder.root
                            .setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
                    // Padding is reset after each background change because setBackgroundResource
                    // can replace the padding with the drawable's own.
                    holder.root.setPadding(BUBBLE_PADDING, BUBBLE_PADDING,
                            BUBBLE_PADDING, BUBBLE_PADDING);
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            TaskChatDialog.this.showResendMenu(item);
                        }
                    });
                } else {
                    holder.root
                            .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                    holder.root.setPadding(BUBBLE_PADDING, BUBBLE_PADDING,
                            BUBBLE_PADDING, BUBBLE_PADDING);
                    holder.root
                            .setOnClickListener(new CommonUtils.NoOpClickListener());
                }
            } else {
                // Confirmed own texts open the task-progress menu on tap.
                holder.root
                        .setBackgroundResource(R.drawable.chat_bubble_right_bg_n);
                holder.root.setPadding(BUBBLE_PADDING, BUBBLE_PADDING,
                        BUBBLE_PADDING, BUBBLE_PADDING);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        TaskChatDialog.this.showMessageMenu(item);
                    }
                });
            }
        }

        /**
         * Finds the views that every layout except the stat and empty ones shares. It must run
         * before the builders read holder.avatar, holder.time or holder.menu.
         */
        public void bindCommonViews(ViewHolder holder, View convertView) {
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.chat_avatar);
            holder.time = (TextView) convertView.findViewById(R.id.chat_time);
            holder.menu = (LinearLayout) convertView
                    .findViewById(R.id.chat_menu);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.BaseAdapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            // Classifies a row by msg_type and sender. "voice", "pic" and "task_comment" split
            // into own and other kinds by comparing from with the current user id. Any other type
            // is a system row, and a missing item or missing params gives the dirty kind.
            GroupChatContent item = (GroupChatContent) this
                    .getItem(position);
            // With no current user, every voice, picture and text message is treated as someone
            // else's.
            UserProfile user = UserSession.getCurrentUser();
            if (item != null && item.getParams() != null) {
                if (item.getParams().getMsg_type().equals("voice")) {
                    if (user != null && item.getFrom().equals(user.getId())) {
                        // 我的语音消息
                        return VIEW_TYPE_ME_VOICE;
                    } else {
                        // 别人的语音消息
                        return VIEW_TYPE_OTHER_VOICE;
                    }
                } else if (item.getParams().getMsg_type().equals("pic")) {
                    if (user != null && item.getFrom().equals(user.getId())) {
                        // 我的图片消息
                        return VIEW_TYPE_ME_IMAGE;
                    } else {
                        // 别人的图片消息
                        return VIEW_TYPE_OTHER_IMAGE;
                    }
                } else if (item.getParams().getMsg_type().equals("task_comment")) {
                    // 文本消息
                    if (user != null && item.getFrom().equals(user.getId())) {
                        // 我的文本消息
                        return VIEW_TYPE_ME_TEXT;
                    } else {
                        // 别人的文本消息
                        return VIEW_TYPE_OTHER_TEXT;
                    }
                } else {
                    // 系统提示
                    return VIEW_TYPE_STAT;
                }
            } else {
                // 默认为脏字段
                return VIEW_TYPE_DIRTY;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.BaseAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            // View types run from 0 to VIEW_TYPE_DIRTY, so the count is the largest value plus
            // one, 8. A new type must stay below this count or ListView recycling breaks.
            return VIEW_TYPE_DIRTY + 1;
        }

        /**
         * One holder class for all layouts. Each builder fills only the fields its layout has, and
         * the rest stay null.
         */
        public class ViewHolder {
            // 通用
            ImageView avatar, img, sendLayer, voiceIcon, voicePlaying,
                    unusedIcon;
            TextView nickname, time, contentText, sendRate, statText;
            LinearLayout root, sendRoot, menu;
            ProgressBar voiceLoading;
            RelativeLayout imgRoot;
        }
    }

    /**
     * Send-percent values below zero used as state markers. bindVoice tests for LOADING as -2, and
     * the progress handlers write non-negative percentages.
     */
    private static final int SEND_PERCENT_LOADING = -2;
    private static final int SEND_PERCENT_PLAYING = -3;
    private static final int SEND_PERCENT_ERROR = -4;

    /**
     * Row kinds returned by getItemViewType. They must stay distinct and inside 0..VIEW_TYPE_DIRTY
     * because getViewTypeCount is derived from the largest one.
     */
    private static final int VIEW_TYPE_OTHER_VOICE = 6;
    private static final int VIEW_TYPE_ME_VOICE = 3;
    private static final int VIEW_TYPE_OTHER_IMAGE = 5;
    private static final int VIEW_TYPE_ME_IMAGE = 2;
    private static final int VIEW_TYPE_OTHER_TEXT = 4;
    private static final int VIEW_TYPE_ME_TEXT = 1;
    private static final int VIEW_TYPE_STAT = 0;
    private static final int VIEW_TYPE_DIRTY = 7;

    /**
     * Message kinds accepted by createMessage, SendTask and CommentTask. Several callers pass the
     * literal 0, 1 or 2 instead of these names, so the values must not change.
     */
    private static final int MSG_TYPE_TEXT = 0;
    private static final int MSG_TYPE_PIC = 1;
    private static final int MSG_TYPE_VOICE = 2;

    /**
     * Computed once when the class loads and shared by every bubble that adds padding.
     */
    private static final int BUBBLE_PADDING = CommonUtils.dpToPx(10f);

    /**
     * Recording start and end need no handling, since createRecordTag already puts the voice
     * message in the list.
     */
    @Override
    public void onRecordStart(Object identity) {
        // 不理
    }

    @Override
    public void onRecordEnd(Object identity) {
        // 不理
    }

    /**
     * Builds a local message shown before the server confirms it. mid "-1" marks it pending, the
     * sender is the current user, and created is a fixed display label rather than a time. For
     * text the first argument is the body, for voice it is the file path, and for pictures it is
     * the local path whose size is read from the file.
     */
    public GroupChatContent createMessage(String path, String length,
                                          int type) {
        GroupChatContent result = new GroupChatContent();
        result.setFrom(this.currentUser.getId());
        result.setMid("-1");
        result.setTask_id(this.getContentId());
        GroupChatContent.Params params = new GroupChatContent.Params();
        if (type == MSG_TYPE_VOICE) {
            params.setMsg_type("voice");
            result.setReaded(true);
            params.setFile_url(path);
            params.setLength(length);
        } else if (type == MSG_TYPE_PIC) {
            // getImageSizeFromFile returns width then height, which become the params that
            // bindImage uses to size the bubble.
            int[] size = CommonUtils.getImageSizeFromFile(path);
            params.setMsg_type("pic");
            params.setFake_file_path(path);
            params.setWidth(String.valueOf(size[0]));
            params.setHeight(String.valueOf(size[1]));
        } else {
            params.setMsg_type("task_comment");
            result.setContent(path);
        }
        result.setCreated("刚刚");
        result.setParams(params);
        return result;
    }

    /**
     * Converts a chat message back into the stored comment form. Pictures get type "1" with a file
     * carrying URL and size, voice gets type "2" with URL and duration, and text gets an empty
     * type. created is the current local time, not the message's own time.
     */
    public static CustomerCommentsItemContent toComment(GroupChatContent item) {
        CustomerCommentsItemContent result = new CustomerCommentsItemContent();
        if (item != null) {
            result.setUser_id(item.getFrom());
            result.setContent(item.getContent());
            DateTime contentTime = DateTime.now(TimeZone.getDefault());
            result.setCreated(contentTime.format("YYYY-MM-DD hh:mm:ss"));
            result.setModified(item.getModified());
            // item.getParams() is assumed non-null here, which holds for messages built by
            // createMessage or toChatMessage with a non-null input.
            if (item.getParams().getMsg_type().equals("pic")) {
                result.setType("1");
                FileItemContent file = new FileItemContent();
                file.setFile_url(item.getParams().getFile_url());
                file.setWidth(item.getParams().getWidth());
                file.setHeight(item.getParams().getHeight());
                file.setType("1");
                result.setFile(file);
            } else if (item.getParams().getMsg_type().equals("voice")) {
                result.setType("2");
                FileItemContent file = new FileItemContent();
                file.setFile_url(item.getParams().getFile_url());
                file.setLength(item.getParams().getLength());
                file.setType("2");
                result.setFile(file);
            } else {
                result.setType("");
            }
        }
        return result;
    }

    /**
     * Packs the current comment list for the caller. Hybrid lists keep their module, and every
     * other record is wrapped as a flow list under its content id. comments stays null until a
     * send or a server message has filled it.
     */
    public FlowCommentListContent buildCommentList() {
        if (this.content instanceof CommonCommentListContent) {
            CommonCommentListContent list = new CommonCommentListContent();
            list.setId(this.getContentId());
            list.setModule(this.getModuleName());
            list.setComments(this.comments);
            return list;
        } else {
            FlowCommentListContent list = new FlowCommentListContent();
            list.setFlow_id(this.getContentId());
            list.setComments(this.comments);
            return list;
        }
    }

    /**
     * Queues a task-record file send. The visible row is created here, so SendTask receives it and
     * skips creating one in onPreExecute. The row gets an empty length while the task keeps the
     * real length for the server call.
     */
    public void bindFile(String path, String length, int type,
                         GroupChatContent item) {
        GroupChatContent chat = this.createMessage(path, "", type);
        this.addMessage(chat, false);
        SendTask task = new SendTask(path, length, type, chat);
        this.sendTasks.add(task);
        // Only the first queued task is started here; the others wait for onSendFinished to start
        // them one at a time.
        if (this.sendTasks.size() == 1) {
            // 自执行队列任务
            task.executeOnExecutor(BaseRequest.executor, new Void[0]);
        }
    }

    /**
     * Finds every picked user whose "@" + nickname + " " appears in the outgoing text. Keying by
     * user id collapses duplicates, so picking the same person twice yields one id, in HashMap key
     * order.
     */
    private ArrayList<String> getMentionedUserIds(String content) {
        HashMap<String, GroupInfoContent.GroupUser> allUsers = new HashMap<String, GroupInfoContent.GroupUser>();
        for (GroupInfoContent.GroupUser user : TaskChatDialog.this.groupUsers) {
            if (content
                    .contains("@" + user.getNickname() + " ")) {
                allUsers.put(user.getUser_id(), user);
            }
        }
        ArrayList<String> allUserIds = new ArrayList<String>(allUsers.keySet());
        return allUserIds;
    }

    /**
     * Handles results for the camera (14), the album (16) and a picked user (88), and returns true
     * when it consumed the result. Task records queue picture sends through bindFile; the other
     * records upload through sendPicturePath.
     */
    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        if (requestCode == 14
                && resultCode == Activity.RESULT_OK) {
            if (this.content instanceof JobDetailResultContent.JobDetailContent) {
                // The captured photo goes through createTempUploadImage first, and an empty or
                // null result means nothing is sent.
                String path = CommonUtils.createTempUploadImage(this.photoPath);
                if (path != null && !path.equals("")) {
                    this.bindFile(path, "", 1,
                            null);
                }
            } else {
                String path = CommonUtils.createTempUploadImage(this.photoPath);
                if (path != null && !path.equals("")) {
                    this.sendPicturePath(path);
                }
            }
            return true;
        } else if (requestCode == 16
                && resultCode == Activity.RESULT_OK) {
            // The album returns its picks as a serializable list under "key_photos". Each path
            // starts its own send, in list order.
            @SuppressWarnings("unchecked")
            List<String> urls = (List<String>) result.getExtras().getSerializable(
                    "key_photos");
            if (this.content instanceof JobDetailResultContent.JobDetailContent) {
                Iterator<String> iter = urls.iterator();
                while (iter.hasNext()) {
                    String path = iter.next();
                    this.bindFile(path, "", 1,
                            null);
                }
            } else {
                Iterator<String> iter = urls.iterator();
                while (iter.hasNext()) {
                    String path = iter.next();
                    this.sendPicturePath(path);
                }
            }
            return true;
        } else if (requestCode == 88
                && resultCode == Activity.RESULT_OK) {
            // The picked member's nickname plus a trailing space is appended after the "@" the
            // user typed. Text ending "hi @" becomes "hi @team ", which is the exact form
            // getMentionedUserIds searches for.
            GroupInfoContent.GroupUser info = result.getExtras().getParcelable(
                    "INTENT_USER_INFO_KEY");
            if (info != null) {
                String inputText = this.editText.getText().toString()
                        + info.getNickname() + " ";
                this.editText.setText(inputText);
                this.groupUsers.add(info);
                CommonUtils.showKeyboardDelayed(this.activity, this.editText);
                // The cursor is moved to the end after setText, since setText places it at the
                // start.
                this.editText.setSelection(inputText.length());
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the text at once as a pending row, then posts it. The CommentTask result decides
     * whether the row is confirmed or marked failed.
     */
    private void sendTextComment(final String content) {
        GroupChatContent message = TaskChatDialog.this.createMessage(content, "",
                0);
        TaskChatDialog.this.addMessage(message, false);
        new CommentTask(content, "", 0, message,
                null).executeOnExecutor(BaseRequest.executor, new Void[0]);
    }

    /**
     * Shows the picture at once from its local path, then uploads it through the serial upload
     * queue. When the upload succeeds, a CommentTask posts the returned file id.
     */
    private void sendPicturePath(final String path) {
        final FileItemContent file = new FileItemContent();
        file.setType("1");
        file.setFile_path(path);
        final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
        files.add(file);
        final GroupChatContent message = TaskChatDialog.this.createMessage(
                path, "", 1);
        TaskChatDialog.this.addMessage(message, false);
        FileUploader fileUploader = new FileUploader(files,
                new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                    }

                    @Override
                    public void onUploadSuccess(
                            ArrayList<FileItemContent> files) {
                        // The file id returned by the upload becomes the CommentTask's "url"
                        // argument, which is why picture posts pass it where text posts pass the
                        // body.
                        String fileId = "";
                        GroupChatContent.Params params = message
                                .getParams();
                        if (!files.isEmpty()) {
                            // 绑定结果和本地消息
                            FileItemContent result = files.get(0);
                            params.setFile_url(result.getFile_url());
                            fileId = result.getFile_id();
                        }

                        // 绑定结果和本地消息
                        message.getParams().setFile_url(params.getFile_url());
                        // 发起请求
                        if (!files.isEmpty()) {
                            new CommentTask(fileId, "", 1,
                                    message, files.get(0))
                                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
                        }
                        // Removes the head of the queue, which is assumed to be this uploader,
                        // then starts the next one. The same step runs on failure, so one failed
                        // picture does not stall the pictures queued behind it.
                        TaskChatDialog.this.uploadQueue.remove(0);
                        if (!TaskChatDialog.this.uploadQueue.isEmpty()) {
                            TaskChatDialog.this.uploadQueue.get(0).start();
                        }
                    }

                    @Override
                    public void onUploadFailed() {
                        // Marks the row failed so bindImage shows the error bubble and the resend
                        // menu.
                        message.setMid("-2");
                        TaskChatDialog.this.adapter.notifyDataSetChanged();
                        TaskChatDialog.this.uploadQueue.remove(0);
                        if (!TaskChatDialog.this.uploadQueue.isEmpty()) {
                            TaskChatDialog.this.uploadQueue.get(0).start();
                        }
                    }
                });
        // Starts only when this is the only entry; otherwise it waits for the uploaders ahead of
        // it to finish.
        this.uploadQueue.add(fileUploader);
        if (this.uploadQueue.size() == 1) {
            fileUploader.start();
        }
    }

    /**
     * Uploads a failed picture again, outside the serial queue. It reuses the local path and any
     * URL already stored, then posts the new file id as sendPicturePath does.
     */
    private void resendPicture(final GroupChatContent item) {
        final FileItemContent file = new FileItemContent();
        file.setType("1");
        if (item.getParams() != null) {
            file.setFile_path(item.getParams().getFake_file_path());
            file.setFile_url(item.getParams().getFile_url());
        }
        final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
        files.add(file);
        FileUploader fileUploader = new FileUploader(files,
                new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                    }

                    @Override
                    public void onUploadSuccess(
                            ArrayList<FileItemContent> files) {
                        String fileId = "";
                        GroupChatContent.Params params = item
                                .getParams();
                        if (!files.isEmpty()) {
                            // 绑定结果和本地消息
                            FileItemContent result = files.get(0);
                            params.setFile_url(result.getFile_url());
                            fileId = result.getFile_id();
                        }

                        // 绑定结果和本地消息
                        item.getParams().setFile_url(params.getFile_url());
                        // 发起请求
                        if (!files.isEmpty()) {
                            new CommentTask(fileId, "", 1,
                                    item, files.get(0))
                                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
                        }
                    }

                    @Override
                    public void onUploadFailed() {
                        item.setMid("-2");
                        TaskChatDialog.this.adapter.notifyDataSetChanged();
                    }
                });
        fileUploader.start();
    }

    /**
     * Uploads a recorded voice file and posts it as a comment. The row appears only when the
     * upload reports that it started, and on success the file id is posted as a type-2 comment.
     */
    private void sendVoice(final String path, final String duration) {
        final FileItemContent file = new FileItemContent();
        file.setType("2");
        file.setFile_url(path);
        file.setLength(duration);
        final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
        files.add(file);
        final GroupChatContent message = TaskChatDialog.this.createMessage(
                path, "", 2);
        FileUploader fileUploader = new FileUploader(files,
                new FileUploader.UploadListener() {
                    // Adding the row from onUploadStart means nothing shows if the uploader never
                    // starts.
                    @Override
                    public void onUploadStart() {
                        // 显示到列表
                        TaskChatDialog.this.addMessage(message, false);
                    }

                    @Override
                    public void onUploadSuccess(
                            ArrayList<FileItemContent> files) {
                        String fileId = "";
                        GroupChatContent.Params params = new GroupChatContent.Params();
                        if (!files.isEmpty()) {
                            // 绑定结果和本地消息
                            FileItemContent result = files.get(0);
                            params.setFile_url(result.getFile_url());
                            fileId = result.getFile_id();
                        }

                        // 绑定结果和本地消息
                        message.getParams().setFile_url(params.getFile_url());
                        // 发起请求
                        if (!files.isEmpty()) {
                            new CommentTask(fileId, "", 2,
                                    message, files.get(0))
                                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
                        }
                    }

                    @Override
                    public void onUploadFailed() {
                        message.setMid("-2");
                        TaskChatDialog.this.adapter.notifyDataSetChanged();
                    }
                });
        fileUploader.start();
    }

    /**
     * Uploads the voice file stored on a failed message again and posts the new file id; a failure
     * marks the row "-2" once more.
     */
    private void resendVoice(final GroupChatContent item) {
        final FileItemContent file = new FileItemContent();
        file.setType("2");
        file.setFile_url(item.getParams().getFile_url());
        file.setLength(item.getParams().getLength());
        final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
        files.add(file);
        FileUploader fileUploader = new FileUploader(files,
                new FileUploader.UploadListener() {
                    @Override
                    public void onUploadStart() {
                    }

                    @Override
                    public void onUploadSuccess(
                            ArrayList<FileItemContent> files) {
                        String fileId = "";
                        // A fresh Params object is used only to carry the uploaded URL, which is
                        // then copied onto the message's own params.
                        GroupChatContent.Params params = new GroupChatContent.Params();
                        if (!files.isEmpty()) {
                            // 绑定结果和本地消息
                            FileItemContent result = files.get(0);
                            params.setFile_url(result.getFile_url());
                            fileId = result.getFile_id();
                        }

                        // 绑定结果和本地消息
                        item.getParams().setFile_url(params.getFile_url());
                        // 发起请求
                        if (!files.isEmpty()) {
                            new CommentTask(fileId, "", 2,
                                    item, files.get(0))
                                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
                        }
                    }

                    @Override
                    public void onUploadFailed() {
                        item.setMid("-2");
                        TaskChatDialog.this.adapter.notifyDataSetChanged();
                    }
                });
        fileUploader.start();
    }

    /**
     * Called when a recording is ready: creates the voice row, with the duration as text, shows it
     * right away, and returns it as the identity that later upload and playback callbacks cast
     * back to GroupChatContent.
     */
    @Override
    public Object createRecordTag(String path, int length, int type) {
        GroupChatContent message = TaskChatDialog.this.createMessage(path,
                length + "", MSG_TYPE_VOICE);
        TaskChatDialog.this.addMessage(message, false);
        return message;
    }

    /**
     * When an upload restarts for a message marked failed, the message goes back to pending and
     * its row is rebound. Messages that are not in the failed state are left alone.
     */
    @Override
    public void onUploadStart(Object identity) {
        GroupChatContent message = (GroupChatContent) identity;
        if (message.getMid().equals("-2")) {
            message.setMid("-1");
            TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                    .findKeyByValue(message);
            if (holder != null) {
                TaskChatDialog.this.adapter.bindVoice(holder, message);
            }
        }
    }

    /**
     * After a voice upload, the local file is renamed to the path used for downloads of the
     * returned URL, so later playback can find it locally. The URL is stored on the message, and
     * resendMessage then posts the comment.
     */
    @Override
    public void onUploadResult(Object identity, UploadFileResultContent result,
                               String path) {
        GroupChatContent message = (GroupChatContent) identity;
        // 文件改名
        CommonUtils.renameFile(path,
                CommonUtils.buildDownloadPath(result.getData().getUrl()));
        message.getParams().setFile_url(result.getData().getUrl());
        TaskChatDialog.this.resendMessage(message);
    }

    /**
     * Marks the voice message failed and, if its row is on screen, shows the error bubble with
     * tap-to-resend.
     */
    @Override
    public void onUploadFailed(Object identity) {
        GroupChatContent message = (GroupChatContent) identity;
        message.setMid("-2");
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(message);
        if (holder != null) {
            TaskChatDialog.this.adapter.bindVoice(holder, message);
        }
    }

    /**
     * Flags the message as downloading (-2) so bindVoice shows the spinner and ignores taps until
     * playback begins.
     */
    @Override
    public void onDownloadRequired(Object identity) {
        GroupChatContent message = (GroupChatContent) identity;
        message.setSendPercent(TaskChatDialog.SEND_PERCENT_LOADING);
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(message);
        if (holder != null) {
            TaskChatDialog.this.adapter.bindVoice(holder, message);
        }
    }

    /**
     * Sets the error marker (-4). bindVoice then falls into its idle branch, so the row becomes
     * playable again.
     */
    @Override
    public void onPlayError(Object identity) {
        GroupChatContent message = (GroupChatContent) identity;
        message.setSendPercent(TaskChatDialog.SEND_PERCENT_ERROR);
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(message);
        if (holder != null) {
            TaskChatDialog.this.adapter.bindVoice(holder, message);
        }
    }

    /**
     * Mutes other music while a clip plays, marks the message read and playing, and rebinds it so
     * the animated icon shows. onPlayStop unmutes.
     */
    @Override
    public void onPlayStart(Object identity) {
        CommonUtils.setMusicMuted(TaskChatDialog.this.activity, true);
        CommonUtils.noOpActivityHook(TaskChatDialog.this.activity);
        GroupChatContent item = (GroupChatContent) identity;
        item.setPlaying(true);
        item.setReaded(true);
        item.setSendPercent(TaskChatDialog.SEND_PERCENT_PLAYING);
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(item);
        if (holder != null) {
            TaskChatDialog.this.adapter.bindVoice(holder, item);
        }
    }

    @Override
    public void onPlayProgress(Object identity, int percent) {

    }

    /**
     * Clears the playing flag so the rebind stops the animation and restores tap-to-play.
     */
    @Override
    public void onPlayStop(Object identity) {
        CommonUtils.setMusicMuted(TaskChatDialog.this.activity, false);
        GroupChatContent item = (GroupChatContent) identity;
        item.setPlaying(false);
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(item);
        if (holder != null) {
            TaskChatDialog.this.adapter.bindVoice(holder, item);
        }
    }

    /**
     * Accepts a message pushed from outside only when the id extracted from its identify_id equals
     * this record's id. Accepted messages are added as server messages, which also appends them to
     * the record's comment list.
     */
    public boolean matchesIdentity(Object data) {
        if (data instanceof GroupChatContent) {
            GroupChatContent message = (GroupChatContent) data;
            if (message != null) {
                if (this.content != null
                        && this.getContentId().equals(
                        CommonUtils.extractIdFromKey(message
                                .getParams().getIdentify_id()))) {
                    // 更新数据
                    return TaskChatDialog.this.addMessage(message, true);
                }
            }
        }
        return false;
    }

    /**
     * Comment message type configured for a table app. It is "" for other records or unknown apps;
     * addMessage compares incoming types against it.
     */
    private String getExcelCommentType() {
        if (this.content instanceof ExcelAppModuleContent) {
            ApplicationConfigContent.ApplicationConfigItem appItem = AppSettings
                    .getTableAppById(((ExcelAppModuleContent) this.content)
                            .getApp_id());
            if (appItem != null) {
                return appItem.getTableAppCommentType();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The iflow-app counterpart of getExcelCommentType, read from the iflow config instead.
     */
    private String getIflowCommentType() {
        if (this.content instanceof ExcelAppModuleContent) {
            ApplicationConfigContent.ApplicationConfigItem appItem = AppSettings
                    .getIflowAppById(((ExcelAppModuleContent) this.content)
                            .getApp_id());
            if (appItem != null) {
                return appItem.getIflowAppCommentType();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Appends a message to the display list and normalizes it for display. A non-empty msg_data
     * becomes the content, and any known comment type is renamed "task_comment" so getItemViewType
     * shows it as a text row. Always returns true.
     */
    private boolean addMessage(GroupChatContent message,
                               boolean fromServer) {
        // The message is added before the checks below, so its params must be non-null, or
        // getMsg_data throws after the list has already grown.
        this.messages.add(message);
        // 绑定数据内容
        if (!message.getParams().getMsg_data().equals("")) {
            message.setContent(message.getParams().getMsg_data());
        }
        // 设置类型为任务评论
        if (message.getParams().getMsg_type().equals("customer_comment")
                || message.getParams().getMsg_type()
                .equals("workrecord_comment")
                || message.getParams().getMsg_type()
                .equals("dailylog_comment")
                || message.getParams().getMsg_type()
                .equals("salechance_comment")
                || message.getParams().getMsg_type()
                .equals("salestarget_comment")
                || message.getParams().getMsg_type()
                .equals("dailylog_comment")
                || message.getParams().getMsg_type()
                .equals("project_comment")
                || message.getParams().getMsg_type()
                .equals("flow_comment")
                || CommonUtils.matchesRegex("hybrid(.)*_comment", message.getParams().getMsg_type())
                || CommonUtils.matchesRegex("iflow\\d*?_comment", message.getParams().getMsg_type())
                || message.getParams().getMsg_type()
                .equals(this.getExcelCommentType())
                || message.getParams().getMsg_type()
                .equals("workplan_comment")
                || message.getParams().getMsg_type()
                .equals(this.getIflowCommentType())) {
            // Renaming here changes the message object itself, so later rebinds through
            // refreshItem also treat it as text.
            message.getParams().setMsg_type("task_comment");
        }

        // 同时添加到评论列表中
        if (fromServer) {
            // Classes are compared by name; the stored class decides whether the message is
            // converted with toComment or stored as it is.
            if (this.getCommentClass().getName()
                    .equals(CustomerCommentsItemContent.class.getName())) {
                CustomerCommentsItemContent comment = TaskChatDialog.toComment(message);
                ArrayList<CustomerCommentsItemContent> destList = (ArrayList<CustomerCommentsItemContent>) this
                        .getCommentList();
                destList.add(comment);
            } else if (this.getCommentClass().getName()
                    .equals(GroupChatContent.class.getName())) {
                ArrayList<GroupChatContent> destList = (ArrayList<GroupChatContent>) this
                        .getCommentList();
                destList.add(message);
            } else if (this.getCommentClass().getName()
                    .equals(FlowCommentListContent.class.getName())) {
                CustomerCommentsItemContent comment = TaskChatDialog.toComment(message);
                ArrayList<CustomerCommentsItemContent> destList = (ArrayList<CustomerCommentsItemContent>) this
                        .getCommentList();
                destList.add(comment);
                // For these list types the comments field is also pointed at the record's live
                // list, so buildCommentList returns the updated comments.
                this.comments = destList;
            } else if (this.getCommentClass().getName()
                    .equals(CommonCommentListContent.class.getName())) {
                CustomerCommentsItemContent comment = TaskChatDialog.toComment(message);
                ArrayList<CustomerCommentsItemContent> destList = (ArrayList<CustomerCommentsItemContent>) this
                        .getCommentList();
                destList.add(comment);
                this.comments = destList;
            } else if (this.getCommentClass().getName()
                    .equals(WorkPlanContent.class.getName())) {
                CustomerCommentsItemContent comment = TaskChatDialog.toComment(message);
                ArrayList<CustomerCommentsItemContent> destList = (ArrayList<CustomerCommentsItemContent>) this
                        .getCommentList();
                destList.add(comment);
                this.comments = destList;
            }
        }

        // Refreshes without forcing a scroll, so a new message only follows to the bottom when the
        // user is already there.
        this.refreshAdapter(false);
        return true;
    }

    /**
     * Redraws the list, then scrolls: always when immediately is true, otherwise only if the user
     * is near the bottom.
     */
    private void refreshAdapter(boolean immediately) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        this.scrollToBottom(immediately);
    }

    /**
     * Retries a voice message. While file_url is not an HTTP URL, the file is uploaded first
     * through voiceHelper, whose onUploadResult stores the remote URL and calls back here. The
     * second pass posts the comment: through SendTask for task records, through resendVoice for
     * the others.
     */
    public void resendMessage(final GroupChatContent item) {
        // 改变消息时间
        item.setMid("-1");
        TaskChatDialog.this.refreshItem(item);
        if (!CommonUtils.isHttpUrl(item.getParams().getFile_url())) {
            // 上传语音文件
            TaskChatDialog.this.voiceHelper.uploadRecord(item, item.getParams()
                    .getFile_url());
        } else {
            if (TaskChatDialog.this.content instanceof JobDetailResultContent.JobDetailContent) {
                TaskChatDialog.SendTask task = new TaskChatDialog.SendTask(
                        item.getParams().getFile_url(), item.getParams()
                        .getLength(), 2, item);
                task.executeOnExecutor(BaseRequest.executor, new Void[0]);
            } else {
                TaskChatDialog.this.resendVoice(item);
            }
        }
    }

    /**
     * Retries a text message with its existing body, through SendTask for task records and
     * CommentTask for the others. Either way the same row is reused instead of a new one being
     * added.
     */
    public void resendText(final GroupChatContent item) {
        // 改变消息时间
        item.setMid("-1");
        TaskChatDialog.this.refreshItem(item);
        if (TaskChatDialog.this.content instanceof JobDetailResultContent.JobDetailContent) {
            new TaskChatDialog.SendTask(item.getContent(), "", 0,
                    item).executeOnExecutor(BaseRequest.executor, new Void[0]);
        } else {
            new CommentTask(item.getContent(), "",
                    MSG_TYPE_TEXT, item, null)
                    .executeOnExecutor(BaseRequest.executor, new Void[0]);
        }
    }

    /**
     * Retries a picture from its remote URL, falling back to the local path when no upload has
     * finished yet. A task record whose message is already queued is not queued a second time.
     */
    public void retryPicture(final GroupChatContent item) {
        // 改变消息时间
        item.setMid("-1");
        TaskChatDialog.this.refreshItem(item);
        String url = item.getParams().getFile_url();
        if (url == null || url.equals("")) {
            url = item.getParams().getFake_file_path();
        }
        if (TaskChatDialog.this.content instanceof JobDetailResultContent.JobDetailContent) {
            // 如果已经在队列里，就不管了
            Iterator<TaskChatDialog.SendTask> it = TaskChatDialog.this.sendTasks.iterator();
            while (it.hasNext()) {
                TaskChatDialog.SendTask task = it.next();
                if (task.chat == item) {
                    return;
                }
            }
            TaskChatDialog.SendTask task = new TaskChatDialog.SendTask(url,
                    "", 1, item);
            TaskChatDialog.this.sendTasks.add(task);
            if (TaskChatDialog.this.sendTasks.size() == 1) {
                // 自执行队列任务
                task.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        } else {
            TaskChatDialog.this.resendPicture(item);
        }
    }

    /**
     * Rebinds a single visible row by message type without redrawing the whole list. If the row
     * has scrolled away or was never registered with put, nothing happens here.
     */
    public void refreshItem(final GroupChatContent item) {
        TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                .findKeyByValue(item);
        if (holder != null) {
            if (item.getParams().getMsg_type().equals("task_comment")) {
                TaskChatDialog.this.adapter.bindText(holder, item);
            } else if (item.getParams().getMsg_type().equals("pic")) {
                TaskChatDialog.this.adapter.bindImage(holder, item);
            } else if (item.getParams().getMsg_type().equals("voice")) {
                TaskChatDialog.this.adapter.bindVoice(holder, item);
            }
        }
    }

    /**
     * Offers resend and delete, but only for failed messages. Resend routes by type: pictures to
     * retryPicture, voice to resendMessage, text to resendText.
     */
    public void showResendMenu(final GroupChatContent item) {
        if (item.getMid().equals("-2")) {
            ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
            menuItems.add("重新发送");
            menuItems.add("删除");
            final CharSequence[] items = menuItems
                    .toArray(new CharSequence[menuItems.size()]);
            DialogUtils2.createTitledDialog(
                    TaskChatDialog.this.activity, "").setItems(items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            dialog.dismiss();
                            CharSequence key = items[index];
                            if (key.equals("重新发送")) {
                                if (item.getParams().getMsg_type()
                                        .equals("pic")) {
                                    retryPicture(item);
                                } else if (item.getParams().getMsg_type()
                                        .equals("voice")) {
                                    resendMessage(item);
                                } else if (item.getParams().getMsg_type()
                                        .equals("task_comment")) {
                                    resendText(item);
                                }
                            } else if (key.equals("删除")) {
                                // Delete only removes the row from the display list; the record's
                                // comment list is not touched.
                                messages.remove(item);
                                refreshAdapter(false);
                            }
                        }
                    }).setTitle("请选择").create().show();
        }
    }

    /**
     * Opens the task-progress dialog for a message, passing the group id and the "from_group_id"
     * marker only when the record came from a group.
     */
    private void showMessageMenu(GroupChatContent item) {
        String projectId = this.getProjectId();
        if (this.hasGroup()) {
            ProgressTaskDialog dialog = new ProgressTaskDialog(
                    this.activity, item, this.getGroupId(), projectId, "from_group_id");
            dialog.show();
        } else {
            ProgressTaskDialog dialog = new ProgressTaskDialog(
                    this.activity, item, "", projectId, "");
            dialog.show();
        }
    }

    // 发送任务
    public class SendTask extends AsyncTask {
        /**
         * Uploads and posts one task comment. The progress handler is created with the task, on
         * the thread that constructs it, and relays upload percentages to the picture row.
         */
        private TaskChatDialog.SendTask.ProgressHandler progressHandler = new TaskChatDialog.SendTask.ProgressHandler();
        private BaseContent result = null;
        private UploadFileResultContent uploadResult = null;
        /**
         * Holds the text body for type 0, or the local path or remote URL for pictures and voice.
         */
        private String url = "";
        private String length;
        private int type;
        private GroupChatContent chat;
        /**
         * Set in onPreExecute so the queue runner in onSendFinished can tell waiting tasks from
         * ones already started.
         */
        private boolean started = false;

        SendTask(String url, String length, int type,
                 GroupChatContent chat) {
            super();
            this.url = url;
            this.length = length;
            this.type = type;
            this.chat = chat;
        }

        /**
         * Runs on the executor thread. Pictures with a local path are uploaded first, with
         * progress reported through progressHandler; on success the message takes the remote URL
         * and size before the comment is posted. Remote pictures and voice post directly, and text
         * posts its mentions.
         */
        protected Void sendInBackground(Void... params) {
            UserProfile profile = UserSession.getCurrentUser();
            if (profile != null) {
                if (this.type == 1) {
                    // 图片未上传
                    if (!CommonUtils.isHttpUrl(this.url)) {
                        // uploadFile reports percentages through the handler, which updates the
                        // row while the upload is running.
                        this.uploadResult = ServerApi.uploadFile("pic",
                                this.url, this.progressHandler);
                        if (CommonUtils.checkResponseSuccess(
                                this.uploadResult, TaskChatDialog.this.activity,
                                false)) {
                            // 文件改名
                            CommonUtils.renameFile(this.chat.getParams()
                                            .getFake_file_path(),
                                    CommonUtils.toRelativeLinkPath(this.uploadResult
                                            .getData().getUrl()));
                            // The server's URL, width and height replace the local values, so the
                            // row and the stored comment reflect the uploaded file.
                            this.chat.getParams().setFile_url(
                                    this.uploadResult.getData().getUrl());
                            this.chat.getParams().setHeight(
                                    this.uploadResult.getData().getHeight()
                                            + "");
                            this.chat.getParams().setWidth(
                                    this.uploadResult.getData().getWidth() + "");
                            // If the upload fails, this post is skipped and result stays null for
                            // onSendFinished to check.
                            this.result = ServerApi.addTaskComment(
                                    profile.getId(),
                                    profile.getToken(),
                                    "",
                                    TaskChatDialog.this.getContentId(),
                                    "pic",
                                    this.chat.getParams().getWidth(),
                                    this.chat.getParams().getHeight(),
                                    "",
                                    this.uploadResult.getData().getUrl(),
                                    null);
                        }
                    } else {
                        this.result = ServerApi.addTaskComment(profile.getId(),
                                profile.getToken(), "",
                                TaskChatDialog.this.getContentId(),
                                "pic",
                                this.chat.getParams().getWidth(),
                                this.chat.getParams().getHeight(),
                                "", this.url, null);
                    }
                } else if (this.type == 2) {
                    this.result = ServerApi.addTaskComment(profile.getId(),
                            profile.getToken(), "",
                            TaskChatDialog.this.getContentId(), "voice",
                            "", "", this.length,
                            this.url, null);
                } else {
                    // Mentions are matched against the text body, which this task keeps in url.
                    ArrayList<String> atUserIds = getMentionedUserIds(this.url);
                    this.result = ServerApi.addTaskComment(profile.getId(),
                            profile.getToken(), this.url,
                            TaskChatDialog.this.getContentId(), "task_comment",
                            "", "", "", "", atUserIds);
                }
            }
            return null;
        }

        /**
         * The raw AsyncTask hands its varargs array through unchanged. The cast to Void[] works
         * because every caller passes new Void[0]; an Object[] would fail the cast.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return this.sendInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onSendFinished((Void) result);
        }

        /**
         * Runs on the calling thread before the background work. A task started without a message
         * creates and shows its row here, which the background step then relies on.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.started = true;
            if (this.chat == null) {
                this.chat = TaskChatDialog.this.createMessage(
                        this.url, "", this.type);
                TaskChatDialog.this.addMessage(this.chat, false);
            }
        }

        /**
         * Runs on the main thread. On success the message gets the current time as mid and joins
         * the task's feed list; on failure it is marked "-2". Either way the task leaves the queue
         * and the first waiting task is started.
         */
        protected void onSendFinished(Void result) {
            if (CommonUtils.checkResponseSuccess(this.result,
                    TaskChatDialog.this.activity, false)) {
                this.chat.setMid("" + System.currentTimeMillis());
                ((ArrayList) TaskChatDialog.this.getCommentList()).add(this.chat);
                TaskChatDialog.this.adapter.notifyDataSetChanged();
            } else {
                this.chat.setMid("-2");
                TaskChatDialog.this.adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
            // The task removes itself before looking for the next one, so the search below only
            // sees tasks that are still waiting or running.
            TaskChatDialog.this.sendTasks.remove(this);
            if (!TaskChatDialog.this.sendTasks.isEmpty()) {
                Iterator<TaskChatDialog.SendTask> it = TaskChatDialog.this.sendTasks
                        .iterator();
                while (it.hasNext()) {
                    TaskChatDialog.SendTask task = it.next();
                    if (!task.started) {
                        // 自执行队列任务
                        task.executeOnExecutor(BaseRequest.executor, new Void[0]);
                        break;
                    }
                }
            }
        }

        /**
         * Receives upload progress on the handler's thread. A non-negative what is a percentage,
         * and -9527 resets the percentage and marks the message failed. The row is rebound through
         * bindImage when it is on screen.
         */
        public class ProgressHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                        .findKeyByValue(SendTask.this.chat);
                // The holder is looked up before the message changes, but bindImage reads the
                // updated values, so the row shows the new percentage.
                if (msg.what >= 0) {
                    SendTask.this.chat.setSendPercent(msg.what);
                } else if (msg.what == -9527) {
                    // 更新UI
                    SendTask.this.chat.setSendPercent(0);
                    SendTask.this.chat.setMid("-2");
                }
                if (holder != null) {
                    TaskChatDialog.this.adapter.bindImage(holder, SendTask.this.chat);

                }
            }
        }
    }

    /**
     * Posts one comment for a non-task record through the endpoint that matches its type. A
     * non-null file from an upload is attached to the stored comment on success.
     */
    public class CommentTask extends AsyncTask {
        private TaskChatDialog.CommentTask.ProgressHandler progressHandler = new TaskChatDialog.CommentTask.ProgressHandler();
        private BaseContent result = null;
        private UploadFileResultContent uploadResult = null;
        private String url = "";
        private String length;
        private int type;
        private FileItemContent file;
        private GroupChatContent chat;

        CommentTask(String url, String length, int type,
                    GroupChatContent chat, FileItemContent file) {
            super();
            this.url = url;
            this.length = length;
            this.type = type;
            this.chat = chat;
            this.file = file;
        }

        /**
         * The type selects which string argument carries url. For customers, text goes in the
         * fifth argument and the file id in the sixth; work records, daily logs, sale chances,
         * sale targets, projects, table apps and flows put file ids first and text second; the
         * item-comment, hybrid and work-plan calls put text first.
         */
        protected Void postInBackground(Void... params) {
            UserProfile profile = UserSession.getCurrentUser();
            if (profile != null) {
                // Only the customer, work record, daily log, sale chance and sale target branches
                // record an analytics event before posting.
                if (TaskChatDialog.this.content instanceof CustomerListContent.CustomerItemContent) {
                    UmengEvents.recordEvent(TaskChatDialog.this.activity,
                            "SEND_CUSTOMER_COMMENT");
                    if (this.type == 1) {
                        this.result = ServerApi.addCustomerComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url);
                    } else if (this.type == 2) {
                        this.result = ServerApi.addCustomerComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url);
                    } else {
                        this.result = ServerApi.addCustomerComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    }
                } else if (TaskChatDialog.this.content instanceof WorkRecordListContent.WorkRecordItemContent) {
                    UmengEvents.recordEvent(TaskChatDialog.this.activity,
                            "SEND_WORK_RECORD_COMMENT");
                    if (this.type == 1) {
                        this.result = ServerApi.addWorkRecordComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else if (this.type == 2) {
                        this.result = ServerApi.addWorkRecordComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else {
                        this.result = ServerApi.addWorkRecordComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url);
                    }
                } else if (TaskChatDialog.this.content instanceof UserLogDetailContent.UserLogDetailWrapper) {
                    UmengEvents.recordEvent(TaskChatDialog.this.activity,
                            "SEND_DAILY_LOG_COMMENT");
                    // Daily log comments are addressed by user, group and date together rather
                    // than by one content id.
                    String userId = ((UserLogDetailContent.UserLogDetailWrapper) TaskChatDialog.this.content)
                            .getUser_id();
                    String groupId = ((UserLogDetailContent.UserLogDetailWrapper) TaskChatDialog.this.content)
                            .getGroup_id();
                    String date = ((UserLogDetailContent.UserLogDetailWrapper) TaskChatDialog.this.content)
                            .getDate();
                    if (this.type == 1) {
                        this.result = ServerApi.addDailyLogComment(
                                profile.getId(), profile.getToken(), userId,
                                groupId, date, this.url, "");
                    } else if (this.type == 2) {
                        this.result = ServerApi.addDailyLogComment(
                                profile.getId(), profile.getToken(), userId,
                                groupId, date, this.url, "");
                    } else {
                        this.result = ServerApi.addDailyLogComment(
                                profile.getId(), profile.getToken(), userId,
                                groupId, date, "", this.url);
                    }
                } else if (TaskChatDialog.this.content instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
                    UmengEvents.recordEvent(TaskChatDialog.this.activity,
                            "SEND_SALE_CHANCE_COMMENT");
                    if (this.type == 1) {
                        this.result = ServerApi.createSaleChanceComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else if (this.type == 2) {
                        this.result = ServerApi.createSaleChanceComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else {
                        this.result = ServerApi.createSaleChanceComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url);
                    }
                } else if (TaskChatDialog.this.content instanceof SaleTargetContent) {
                    UmengEvents.recordEvent(TaskChatDialog.this.activity,
                            "SEND_SALE_TARGET_COMMENT");
                    if (this.type == 1) {
                        this.result = ServerApi.createSalesTargetComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else if (this.type == 2) {
                        this.result = ServerApi.createSalesTargetComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else {
                        this.result = ServerApi.createSalesTargetComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url);
                    }
                } else if (TaskChatDialog.this.content instanceof ProjectListContent.ProjectItemContent) {
                    if (this.type == 1) {
                        this.result = ServerApi.createProjectComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "",
                                (ArrayList) null);
                    } else if (this.type == 2) {
                        this.result = ServerApi.createProjectComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), this.url, "",
                                (ArrayList) null);
                    } else {
                        // Of the record types handled here, only project text comments carry
                        // @-mentions.
                        ArrayList<String> atUserIds = getMentionedUserIds(this.url);
                        this.result = ServerApi.createProjectComment(
                                profile.getId(),
                                profile.getToken(),
                                profile.getCom_info().getId(),
                                TaskChatDialog.this.getContentId(), "", this.url,
                                atUserIds);
                    }
                } else if (TaskChatDialog.this.content instanceof ExcelAppModuleContent) {
                    // An app id can match both config tables. The table-app call runs first and
                    // the item-comment call second, so when both match, result holds the second
                    // call's response.
                    ExcelAppModuleContent item = (ExcelAppModuleContent) TaskChatDialog.this.content;
                    ApplicationConfigContent.ApplicationConfigItem config = AppSettings
                            .getTableAppById(item.getApp_id());
                    if (config != null) {
                        if (this.type == 1) {
                            this.result = ServerApi.createTableAppComment(
                                    profile.getId(), profile.getToken(),
                                    TaskChatDialog.this.getContentId(), this.url, "");
                        } else if (this.type == 2) {
                            this.result = ServerApi.createTableAppComment(
                                    profile.getId(), profile.getToken(),
                                    TaskChatDialog.this.getContentId(), this.url, "");
                        } else {
                            this.result = ServerApi.createTableAppComment(
                                    profile.getId(), profile.getToken(),
                                    TaskChatDialog.this.getContentId(), "", this.url);
                        }
                    }

                    ApplicationConfigContent.ApplicationConfigItem config2 = AppSettings
                            .getIflowAppById(item.getApp_id());
                    if (config2 != null) {
                        if (this.type == 1) {
                            this.result = ServerApi.createItemComment(
                                    TaskChatDialog.this.getContentId(), "", this.url);
                        } else if (this.type == 2) {
                            this.result = ServerApi.createItemComment(
                                    TaskChatDialog.this.getContentId(), "", this.url);
                        } else {
                            this.result = ServerApi.createItemComment(
                                    TaskChatDialog.this.getContentId(), this.url, "");
                        }
                    }
                } else if (TaskChatDialog.this.content instanceof ApplicationContent.ApplicationWrapper) {
                    if (this.type == 1) {
                        this.result = ServerApi.addFlowComment(
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else if (this.type == 2) {
                        this.result = ServerApi.addFlowComment(
                                TaskChatDialog.this.getContentId(), this.url, "");
                    } else {
                        this.result = ServerApi.addFlowComment(
                                TaskChatDialog.this.getContentId(), "", this.url);
                    }
                } else if (TaskChatDialog.this.content instanceof CommonCommentListContent) {
                    // Hybrid comments also send the module name, so the server can route them to
                    // the right list.
                    if (this.type == 1) {
                        this.result = ServerApi.createHybridComment(
                                TaskChatDialog.this.getContentId(), "", this.url,getModuleName());
                    } else if (this.type == 2) {
                        this.result = ServerApi.createHybridComment(
                                TaskChatDialog.this.getContentId(), "", this.url,getModuleName());
                    } else {
                        this.result = ServerApi.createHybridComment(
                                TaskChatDialog.this.getContentId(), this.url, "",getModuleName());
                    }
                } else if (TaskChatDialog.this.content instanceof FlowCommentListContent) {
                    if (this.type == 1) {
                        this.result = ServerApi.createItemComment(
                                TaskChatDialog.this.getContentId(), "", this.url);
                    } else if (this.type == 2) {
                        this.result = ServerApi.createItemComment(
                                TaskChatDialog.this.getContentId(), "", this.url);
                    } else {
                        this.result = ServerApi.createItemComment(
                                TaskChatDialog.this.getContentId(), this.url, "");
                    }
                } else if (TaskChatDialog.this.content instanceof WorkPlanContent) {
                    if (this.type == 1) {
                        this.result = ServerApi.createWorkPlanComment(TaskChatDialog.this.getContentId(), "", this.url,"");
                    } else if (this.type == 2) {
                        this.result = ServerApi.createWorkPlanComment(TaskChatDialog.this.getContentId(), "", this.url,"");
                    } else {
                        this.result = ServerApi.createWorkPlanComment(TaskChatDialog.this.getContentId(), this.url, "","");
                    }
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.postInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onPostFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * On success with a message present, the record's live comment list becomes comments, the
         * converted message is appended with any uploaded file, and the mid becomes the current
         * time. Otherwise the row is marked "-2" for resend.
         */
        protected void onPostFinished(Void result) {
            if (CommonUtils.checkResponseSuccess(this.result,
                    TaskChatDialog.this.activity, false)
                    && chat != null) {
                // 成功
                TaskChatDialog.this.comments = (ArrayList<CustomerCommentsItemContent>) TaskChatDialog.this
                        .getCommentList();
                // toComment stamps the current time as the creation time; the uploaded file
                // replaces the file it built from the message params, when one was passed in.
                CustomerCommentsItemContent comment = TaskChatDialog.toComment(chat);
                if (this.file != null) {
                    comment.setFile(this.file);
                }
                TaskChatDialog.this.comments.add(comment);
                // A real timestamp replaces "-1", and formatSendStatus shows a time instead of the
                // pending state.
                this.chat.setMid("" + System.currentTimeMillis());
                TaskChatDialog.this.adapter.notifyDataSetChanged();
            } else {
                this.chat.setMid("-2");
                TaskChatDialog.this.adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }

        /**
         * Same progress contract as in SendTask. No CommentTask call in this code hands this
         * handler to an upload.
         */
        public class ProgressHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                TaskChatDialog.MessageAdapter.ViewHolder holder = (TaskChatDialog.MessageAdapter.ViewHolder) TaskChatDialog.this.adapter
                        .findKeyByValue(CommentTask.this.chat);
                if (msg.what >= 0) {
                    CommentTask.this.chat.setSendPercent(msg.what);
                } else if (msg.what == -9527) {
                    // 更新UI
                    CommentTask.this.chat.setSendPercent(0);
                    CommentTask.this.chat.setMid("-2");
                }
                if (holder != null) {
                    TaskChatDialog.this.adapter.bindImage(holder, CommentTask.this.chat);

                }
            }
        }
    }

    /**
     * Reports the record as read when the panel closes and clears the local read mark on success.
     * It runs on the shared executor, and a record without a profile or content sends nothing.
     */
    public class RefreshTask extends AsyncTask {
        private BaseContent result = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.refreshInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onRefreshDone((Void) result);
        }

        /**
         * The cache key and module come from the same helpers, so they describe the record that is
         * current when the background step runs.
         */
        protected Void refreshInBackground(Void... params) {
            UserProfile profile = UserSession.getCurrentUser();
            if (profile != null && TaskChatDialog.this.content != null) {
                this.result = ServerApi.readHomeFeeds2(
                        profile.getId(),
                        profile.getToken(),
                        TaskChatDialog.this.getCacheKey(),
                        "",
                        TaskChatDialog.this.getModuleName());
            }
            return null;
        }

        /**
         * checkResponseSuccess gets a null activity here; removeReadMark runs only for a
         * successful response.
         */
        protected void onRefreshDone(Void result) {
            super.onPostExecute(result);
            if (CommonUtils.checkResponseSuccess(this.result, null, false)) {
                ChatDataManager.getInstance().removeReadMark(
                        TaskChatDialog.this.getCacheKey());
            }
        }
    }

    /**
     * Callbacks for panel visibility. The boolean is true when an animation is just starting and
     * false once the panel has reached its final state.
     */
    public interface PanelListener {
        public void onPanelShown( boolean animation);

        public void onPanelHidden( boolean animation);
    }
}
