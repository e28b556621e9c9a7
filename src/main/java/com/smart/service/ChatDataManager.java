package com.smart.service;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.smart.request.CountRequest;
import com.smart.request.DefaultRequest;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.FileGroupMergeRequest;
import com.smart.request.FormRequest;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.request.TokenRequest;
import com.smart.activity.AiActivity;
import com.smart.activity.ChatActivity;
import com.smart.activity.PrivateChatActivity;
import com.smart.base.SimpleContentLoader;
import com.smart.base.GlobalNotifyLoader;
import com.smart.base.GroupListLoader;
import com.smart.base.ComInfoLoader;
import com.smart.base.ProjectListLoader;
import com.smart.base.QueryLoader;
import com.smart.base.CommonUtils;
import com.smart.base.TaskSyncTask;
import com.smart.base.TaskQueue;
import com.smart.base.UserSession;
import com.smart.content.AiAppContent;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.MemberInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.RefreshFileIdResultContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.tcp.TcpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Singleton that holds the in-memory caches, the socket client and the queue of objects waiting to
 * be written to files.
 */
public class ChatDataManager {
    public interface ResultCallback {
        void onResult(boolean success);
    }



    public interface AppConfigCallback {
        void onConfigLoaded(ApplicationConfigContent data);
    }

    /**
     * Key and value pair waiting to be written to a file under that key.
     */
    public class SaveItem {
        private String key;
        private Object value;

        SaveItem(String k, Object v) {
            key = k;
            value = v;
        }

        public String getKey2() {
            return key;
        }

        public Object getValue2() {
            return value;
        }


    }

    /**
     * Writes the given items on its own thread and pauses every fifth item so the writes are
     * spread out.
     */
    public class SaveFileThread extends Thread {

        ArrayList<SaveItem> files;
        SaveFileThread(ArrayList<SaveItem> files) {
            this.files = files;
        }
        @Override
        public void run() {
            System.out.println("SaveFileThread " + files.size());
            int i = 0;
            for(SaveItem item : files) {
                i ++;
                // saveEnabled is read for each item, so turning it off mid-run stops the items
                // that remain.
                if(saveEnabled) {
                    writeObjectFile(item.getKey2(), item.getValue2());
                }
                // Unlike SaveFileTask, this counter also counts items skipped while saveEnabled is
                // false, so the 200 ms pause still comes after every fifth item. For 12 items it
                // pauses after the 5th and 10th, 400 ms in all.
                if(i % 5 == 0) {
                    try {
                        System.out.println("SaveFileThread sleep");
                        sleep(200);
                    } catch (InterruptedException e) {
                        System.out.println("SaveFileThread InterruptedException");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Background writer used by saveHandler. It skips every item while saving is disabled and
     * never overwrites the stored chat history with an empty list.
     */
    public class SaveFileTask extends  AsyncTask<Void, Void, Void> {
        ArrayList<SaveItem> files;
        SaveFileTask(ArrayList<SaveItem> files) {
            this.files = files;
        }
        @Override
        protected Void doInBackground(Void ... params) {
            int i = 0;
            for(SaveItem item : files) {
                if(saveEnabled) {
                    // an empty chat history is not written over the saved one
                    if(item.getValue2() == historyChatList) {
                        if(historyChatList.isEmpty() == true) {
                            continue;
                        }
                    }
                    writeObjectFile(item.getKey2(), item.getValue2());
                    i ++;
                    // Only items actually written count toward the pause. For 12 written items it
                    // sleeps after the 5th and 10th, adding 400 ms to the batch.
                    if(i % 5 == 0) {
                        try {
                            System.out.println("SaveFileThread sleep");
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads the cached customer list in the background and installs it on the main thread when
     * done.
     */
    public class LoadCustomersTask extends AsyncTask {

        private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the cached customer list off the main thread.
            String key = getCustomerKey();
            Object data = readObjectFile(key);
            if (data != null) {
                customers = (ArrayList<CustomerListContent.CustomerItemContent>) data;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the background read. If no cache file exists,
            // customers is still the empty list, so customerList becomes empty rather than null.
            customerList = customers;
            // Marks that no customer load is running any more.
            customerLoadTask = null;
            super.onPostExecute(o);
        }
    }

    private static final String tuiguangUrlKey = "tuiguangurl";
    private static final String chatOrderKey = "chatorder";
    private static final String chatTimestampKey = "chattimestamp";
    private static final String globalTimestampKey = "globaltimestamp";
    private static final String jobCompleteEnumKey = "jobcompltetenum";
    private static final String homeTaskKey = "hometask";
    private static final String FOLLOW_TASK_KEY = "followtask";
    private static final String customFlowItemKey = "customeflowitem";
    private static final String offlineCreateTaskKey = "offlinecreatetask";
    private static final String offlineCompleteTaskKey = "offlinecompletetask";
    private static final String groupDirKey = "groupDir";
    private static final String analyseDirKey = "analyseDir";
    private static final String CHAT_DIR = "chatDir";
    private static final String CHAT_BOT_DIR = "chatBotDir";
    private static final String CHAT_BOT_SEND_DIR = "chatBotSendDir";
    private static final String CACHE_DIR = "cacheDir";
    private static final String OFFLINE_DIR = "offlineDir";  // 离线缓存
    private static final String organizationKey = "organization";
    private static final String VISIT_FILE_NAME_KEY = "visitfilename"; // 报备文件名
    private static final String TEMP_GROUP_KEY = "tempgroup"; // 临时讨论组
    private static final String FAV_CONTACT_KEY = "favcontact"; // 通信录收藏
    private static final String CHECKIN_STATUS_KEY = "checkinStatus1"; // 考勤状态
    private static final String REGISTER_CONTACT_KEY = "registercontact";
    private static final String CUSTOMER_KEY = "customer"; // 客户缓存
    private static final String AI_APP_CONFIG_KEY = "aiappconfig"; // AI应用配置列表
    private static final String CUSTOMER_BIRTHDAY_KEY = "customerBirthday"; // 联系人生日缓存
    private static final String SALE_STEPS_KEY = "saleSteps";
    private static final String SEARCH_TEXT_RECORD_KEY = "searchTextRecord"; // 搜索历史
    private static final String SEARCH_APP_RECORD_KEY = "searchAppRecord"; // 搜索历史
    private static final String SELECT_PROJECT_RECORD_KEY = "selectProjectRecord"; // 最近选择的项目
    private static final String SALE_SOURCE_KEY = "saleSource";
    private static final String CUSTOMER_STATUS_KEY = "customerStatus";
    private static final String recordTimestampKey = "recordtimestamp";
    private static final String crmAllCompanyKey = "crmAllCompany";
    private static final String SHENPI_CONFIG_KEY = "shenpiConfig";
    private static final String SHENPI_PROJECT_CONFIG_KEY = "shenpiProjectConfig";
    private static final String customerTemplateKey = "customertemplate";
    private static final String workBoardStateKey = "workboradstate";
    
    private static final String EMAIL_CHECK_KEY = "emailCheck";

    private static final String documentKey = "document";


    private static ChatDataManager sInstance = null;


    private static String projectsKey = "projects";

    private static final int DEFAULT_PAGE_SIZE = 30;
    private static final int DEFAULT_LIST_LIMIT = 20;


    /**
     * Static, so the connection state is shared across the whole process.
     */
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    /**
     * Retries left before a failure is reported to connectListener.
     */
    public static int maxRetryCount = 3;
    ResultCallback connectListener;
    private TcpClient socketClient;
    private LoadCustomersTask customerLoadTask;
    private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();
    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
    private ArrayList<GroupChatContent> pendingMessages = new ArrayList<GroupChatContent>();

    private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();

    private HashMap<String, String> valueCache = new HashMap<String, String>();
    private HashMap<String, String> attributeMap = new HashMap<String, String>();
    private HashMap<String, Set<String>> groupMemberIds = new HashMap<>();
    private HashMap<String, Set<String>> adminSets = new HashMap<>();
    private HashMap<String, Set<String>> customerTagIds = new HashMap<>();
    private HashMap<String, Set<String>> departmentRoles = new HashMap<>();
    private HashMap<String, String> settingsMap = new HashMap<String, String>();



    private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
    private ArrayList<ProjectListContent.ProjectItemContent> archivedProjects = new ArrayList<ProjectListContent.ProjectItemContent>();
    private ArrayList<JobListContent.JobItemContent> jobList = null;
    private ArrayList<JobListContent.JobItemContent> completedJobs = null;
    private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
    private CheckinListContent.CheckinItemContent checkinItem = null;
    private String currentUserId = "";
    private String accessToken = "";
    private SyncTask activityCallback = null;
    private GroupInfoContent.GroupInfo groupInfo = null;
    private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
    private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<>();

    private ArrayList<ContactFavContent> contactFavs = new ArrayList<ContactFavContent>();
    protected List<JobDetailResultContent.JobDetailContent> jobDetails = null;
    protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;

    private CompanyNewMsgContent companyNewMsg = null;

    private ArrayList<SettingApplicationListContent.ApproverListContent> approverList = new ArrayList<>();
    private SettingApplicationListContent.SettingApplicationListItemContent settingApplication = null;

    private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<>();
    private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<>();
    private ArrayList<AiAppContent.AiAppListContent> aiApps = new ArrayList<>();
    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<>();
    private ArrayList<String> checkedIds = new ArrayList<>();
    private ArrayList<String> cacheKeyList = new ArrayList<>();

    private CustomerBirthdayContent birthdayContent = null;

    private DefaultRequest currentSession = null;
    private EmptyArgsRequest dataStore = null;
    private TokenRequest allWorkRecordTask = null;
    private ApplicationConfigContent applicationConfig = null;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appConfigGroups = null;
    private FormRequest downloadTask = null;
    private VisitFileGroupListContent visitFileGroupList = null;
    private WorksInOneDayContent worksInOneDay = null;
    private String currentSearchKey = "";
    private int pendingCount = 0;
    private String cacheFileName = "";
    private String cacheDirPath = "";
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigCache = null;

    private ArrayList<GroupChatContent.BotAction> botActions = null;

    private boolean saveEnabled = false;

    private Handler delayedKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String key = (String) msg.obj;
            // Drops every other queued message with the same what, so a burst of posts runs
            // handleDelayedKey once, with this message's key; the keys of the dropped messages are
            // never handled.
            removeMessages(msg.what);
            handleDelayedKey(key);
        }
    };

    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            runScheduledRefresh();
        }
    };

    // Receives the socket client's connection and chat events
    private Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Socket events that arrive after the client is gone are ignored.
            if (socketClient == null) {
                return;
            }
            if (msg.what == TcpClient.MSG_CONNECTED) {
                socketClient.authenticate();
            } else if (msg.what == TcpClient.MSG_CONNECT_FAILED) {
                // One retry budget covers both connect and login failures. Starting from 3, three
                // failures retry and the fourth reports false. Because the field is static, the
                // count carries over between connections until a login succeeds.
                if (maxRetryCount > 0) {
                    maxRetryCount--;
                    socketClient.reconnect();
                } else {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(false);
                    }
                }
            } else if (msg.what == TcpClient.MSG_LOGIN_OK) {
                socketConnectState = "SOCKET_CONNECT_OK";
                // A successful login restores the full budget of three retries.
                maxRetryCount = 3;
                if (connectListener != null) {
                    connectListener.onResult(true);
                }
            } else if (msg.what == TcpClient.MSG_LOGIN_FAILED) {
                // A login failure retries authentication on the existing connection rather than
                // reconnecting.
                if (maxRetryCount > 0) {
                    maxRetryCount--;
                    socketClient.authenticate();
                } else {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(false);
                    }
                }
            } else if (msg.what == TcpClient.MSG_SYNC) {
                syncAfterConnect(true);
            } else if (msg.what == TcpClient.MSG_JSON) {
                handleSocketJson((JSONObject) msg.obj);
            } else if (msg.what == TcpClient.MSG_CHAT) {
                GroupChatContent chat = (GroupChatContent) msg.obj;
                receiveChatMessage(chat);
                // The message is stored before the screen sees it. It goes to the top activity
                // only when that is a group or private chat screen.
                if (GroupsBaseActivity.topActivity != null && (GroupsBaseActivity.topActivity instanceof ChatActivity
                        || GroupsBaseActivity.topActivity instanceof PrivateChatActivity)) {
                    GroupsBaseActivity.topActivity.onChatMessage(chat);
                }
            } else if (msg.what == TcpClient.MSG_AI_ONLINE || msg.what == TcpClient.MSG_AI_OFFLINE) {
                GroupChatContent chat = (GroupChatContent) msg.obj;
                // The online flag comes from the message kind, so it is set before the chat
                // reaches the AI screen.
                chat.setAi_customer_online(msg.what == TcpClient.MSG_AI_ONLINE);
                if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof AiActivity) {
                    GroupsBaseActivity.topActivity.onChatMessage(chat);
                }
            } else if (msg.what == TcpClient.MSG_CLOSED || msg.what == TcpClient.MSG_CHAT_UPDATE) {
                GroupChatContent chat = (GroupChatContent) msg.obj;
                if (GroupsBaseActivity.topActivity != null && (GroupsBaseActivity.topActivity instanceof ChatActivity
                        || GroupsBaseActivity.topActivity instanceof PrivateChatActivity)) {
                    GroupsBaseActivity.topActivity.onChatMessage(chat);
                }
                // Only a close changes the connection state; a chat update is forwarded and
                // nothing else.
                if (msg.what == TcpClient.MSG_CLOSED) {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(true);
                    }
                }
            }
        }
    };

    // Writes the queued save items in a background task
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The pending items are copied and cleared on the handler's thread. Items queued
            // afterwards go into the next batch, and the background task never walks a list that
            // is still being appended to.
            ArrayList<SaveItem> items = new ArrayList<>();
            items.addAll(pendingSaveItems);
            pendingSaveItems.clear();
            new SaveFileTask(items).executeOnExecutor(BaseRequest.TASK_EXECUTOR, new Void[0]);
            super.handleMessage(msg);
        }
    };

    /**
     * Save queue drained by saveHandler. Items sit here until that handler runs.
     */
    private ArrayList<SaveItem> pendingSaveItems = new ArrayList<>();


    /**
     * Backed by pendingCount, which reset() sets back to 0.
     */
    public int getSelectedIndex() {
        return pendingCount;
    }

    public void setSelectedIndex(int index) {
        pendingCount = index;
    }

    private ChatDataManager() {
        super();
    }

    /**
     * Created on the first call and shared afterwards. There is no locking around the creation.
     */
    public static ChatDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatDataManager();
        }
        return sInstance;
    }

    public BaseRequest createJobListTask() {
        GroupListLoader loader = new GroupListLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                // The queue is told the task finished before the response is checked, so it moves
                // on even when the request fails.
                TaskQueue.getInstance().onTaskFinished(loader);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    JobListContent result = (JobListContent) content;
                    // Nothing is saved and no broadcast is sent when the response carries no data.
                    if (result.getData() != null) {
                        ChatDataManager.this.saveJobItems(result.getData());
                        if(GroupsBaseActivity.topActivity != null) {
                            GroupsBaseActivity.topActivity.onBroadcastEvent(5, null);
                        }
                    }
                }
            }

            @Override
            public void onStart() {
            }
        });
        return loader;
    }

    public BaseRequest createJobListRefreshTask() {
        SimpleContentLoader loader = new SimpleContentLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loader);
                JobListContent result = (JobListContent) content;
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    ChatDataManager.this.saveUserJobItems(result.getData());
                    if(GroupsBaseActivity.topActivity != null) {
                        GroupsBaseActivity.topActivity.onBroadcastEvent(5, null);
                    }
                }
            }

            @Override
            public void onStart() {
            }
        });
        return loader;
    }

    private BaseRequest createMemberInfoTask() {
        ComInfoLoader loader = new ComInfoLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loader);
                MemberInfoContent result = (MemberInfoContent) content;
                if (CommonUtils.checkResponseSuccess(result, null, false) && result.getData()!=null) {
                    UserProfile user = UserSession.getCurrentUser();
                    // Profile fields are applied only when the session user is the user this
                    // manager was started for.
                    if(user != null && user.getId().equals(currentUserId)) {
                        if(!result.getData().getAvatar().equals(user.getAvatar())) {
                            user.setAvatar(result.getData().getAvatar());
                        }
                        if(!result.getData().getNickname().equals(user.getNickname())) {
                            user.setNickname(result.getData().getNickname());
                        }
                        if(!result.getData().getTomato_today().equals(user.getTomato_today())) {
                            user.setTomato_today(result.getData().getTomato_today());
                        }
                        if(!result.getData().getTomato_total().equals(user.getTomato_total())) {
                            user.setTomato_total(result.getData().getTomato_total());
                        }

                        user.setTuishiben_id(result.getData().getTuishiben_id());

                        user.setQq_valid(result.getData().getQq_valid());
                        user.setQq_nickname(result.getData().getQq_nickname());

                        user.setTencent_weibo_valid(result.getData().getTencent_weibo_valid());
                        user.setTencent_nickname(result.getData().getTencent_nickname());

                        user.setSina_weibo_valid(result.getData().getSina_weibo_valid());
                        user.setSina_nickname(result.getData().getSina_nickname());

                        user.setWeixin_nickname(result.getData().getWeixin_nickname());
                        user.setWeixin_valid(result.getData().getWeixin_valid());

                        user.setBaidu_valid(result.getData().getBaidu_valid());
                        user.setBaidu_nickname(result.getData().getBaidu_nickname());

                        user.setGoogle_valid(result.getData().getGoogle_valid());
                        user.setGoogle_nickname(result.getData().getGoogle_nickname());

                        user.setPhones(result.getData().getPhones());
                        user.setEmails_check(result.getData().getEmails_check());
                        user.setNotice_today_todo(result.getData().getNotice_today_todo());
                        user.setNotice_watch_analysis(result.getData().getNotice_watch_analysis());
                        user.setNotice_write_status(result.getData().getNotice_write_status());

                        // Missing attendance info clears the stored check-in item instead of
                        // leaving the old one in place.
                        if(result.getData().getAtd_info()!=null){
                            // 考勤
                            ChatDataManager.getInstance().saveCheckinItem(result.getData().getAtd_info());
                        }
                        else{
                            ChatDataManager.getInstance().saveCheckinItem((CheckinListContent.CheckinItemContent)null);
                        }

                        // Persists the updated session user once all fields are set.
                        UserSession.refreshSavedUser(IKanApplication.appContext);
                    }
                }
            }

            @Override
            public void onStart() {
            }
        });
        return loader;
    }

    private BaseRequest createRefreshFileIdTask() {
        QueryLoader loader = new QueryLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                RefreshFileIdResultContent result = (RefreshFileIdResultContent) content;
                TaskQueue.getInstance().onTaskFinished(loader);
                if (CommonUtils.checkResponseSuccess(result, null, false)) {
                    // Data that cannot be parsed becomes file id 0.
                    int fileId = CommonUtils.parseInt(result.getData(), 0);
                    ChatDataManager.getInstance().setRefreshFileId(fileId);
                }
            }

            @Override
            public void onStart() {
            }
        });
        return loader;
    }

    public BaseRequest createProjectTask() {
        ProjectListLoader loader = new ProjectListLoader(null, false);
        loader.setListener(new ProjectListLoader.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, ArrayList<ProjectListContent.ProjectItemContent> items) {
                TaskQueue.getInstance().onTaskFinished(loader);
                if (success) {
                    saveProjectList(items);
                }
            }
        });
        return loader;
    }

    public BaseRequest createWorkBoardTask() {
        CountRequest task = new CountRequest();
        task.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(task);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    WorkBoardMyNowContent result = (WorkBoardMyNowContent) content;
                    if (result != null) {
                        // The start time is derived from the server clock in the response before
                        // the board state is stored.
                        result.getData().refreshStartTime(result.getServer_time());
                        setWorkBoardNow(result.getData());
                    }
                }
            }

            @Override
            public void onStart() {
            }
        });
        return task;
    }

    private void startSyncTasks() {
        socketClient = new TcpClient(socketHandler);
        socketClient.login(currentUserId, accessToken);

        // The REST refresh starts 1000 ms after the socket login has been sent, and runs on the
        // socket handler's thread.
        socketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears anything left in the queue, so starting again does not queue a second
                // copy of each task.
                TaskQueue.getInstance().cancelAll();
                TaskQueue.getInstance().enqueue(createJobListTask());
                TaskQueue.getInstance().enqueue(createMemberInfoTask());
                TaskQueue.getInstance().enqueue(createWorkBoardTask());
                TaskQueue.getInstance().enqueue(loadAppConfig((AppConfigCallback) null));
                TaskQueue.getInstance().enqueue(loadSystemNotices());
                TaskQueue.getInstance().enqueue(loadAiApps());
                TaskQueue.getInstance().enqueue(loadCommonApps());
                TaskQueue.getInstance().enqueue(loadStarApps());
                TaskQueue.getInstance().enqueue(createRefreshFileIdTask());
                TaskQueue.getInstance().enqueue(loadSslChats());
                TaskQueue.getInstance().enqueue(createJobListRefreshTask());
                TaskQueue.getInstance().enqueue(createProjectTask());
                TaskQueue.getInstance().enqueue(loadCustomerList());
                TaskQueue.getInstance().enqueue(loadCrmCompanyList());
                TaskQueue.getInstance().enqueue(new GlobalNotifyLoader(true));
                TaskQueue.getInstance().enqueue(createCheckinTask());
                // Nothing runs until this call, so every task is queued before the first one
                // starts.
                TaskQueue.getInstance().startNextTasks();
                TaskSyncTask.startSync(true);
            }
        }, 1000);
    }

    public void setVisitFileGroups(VisitFileGroupListContent content) {
        // A non-null list is queued for the batched save. A null list is replaced by an empty one
        // and written at once, on the caller's thread.
        if (content != null) {
            visitFileGroupList = content;
            queueObjectSave(getVisitFileGroupKey(), visitFileGroupList);
        } else {
            visitFileGroupList = new VisitFileGroupListContent();
            writeObjectFile(getVisitFileGroupKey(), visitFileGroupList);
        }
    }

    public VisitFileGroupListContent getVisitFileGroups() {
        // The in-memory copy wins. After reset(), the next call reads the file again and returns
        // null if no file exists.
        if (visitFileGroupList != null) {
            return visitFileGroupList;
        }
        visitFileGroupList = (VisitFileGroupListContent) readObjectFile(getVisitFileGroupKey());
        return visitFileGroupList;
    }

    public VisitFileGroupListContent.VisitFileGroupContent getVisitFolder(String type) {
        VisitFileGroupListContent list = getVisitFileGroups();
        // Returns null when no folder list is cached or stored.
        if (list != null) {
            return list.getFolderWithId(type);
        }
        return null;
    }

    public VisitFileGroupListContent.VisitFileGroupContent getCrmFolder() {
        VisitFileGroupListContent list = getVisitFileGroups();
        if (list != null) {
            return list.getCrmFolder();
        }
        return null;
    }


    public void setCompanyNewMsg(CompanyNewMsgContent result) {
        companyNewMsg = result;
    }

    public int getCompanyIdCount() {
        // Returns 0 when there is no message data or no id list.
        if (companyNewMsg != null && companyNewMsg.getData() != null
                && companyNewMsg.getData().getCompany_ids() != null) {
            return companyNewMsg.getData().getCompany_ids().size();
        }
        return 0;
    }

    public boolean hasCompanyId(String id) {
        if (companyNewMsg != null && companyNewMsg.getData() != null
                && companyNewMsg.getData().getCompany_ids() != null) {
            for (String item : companyNewMsg.getData().getCompany_ids()) {
                if (item.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeCompanyId(String id) {
        if (companyNewMsg != null && companyNewMsg.getData() != null
                && companyNewMsg.getData().getCompany_ids() != null) {
            // Only the first equal id is removed. The break right after the removal stops the loop
            // from continuing over a list it has just changed.
            for (String item : companyNewMsg.getData().getCompany_ids()) {
                if (item.equals(id)) {
                    companyNewMsg.getData().getCompany_ids().remove(item);
                    break;
                }
            }
        }
    }


    /**
     * Clears only the visit folders and the counter. All other caches and the socket keep their
     * state.
     */
    public void reset() {
        visitFileGroupList = null;
        pendingCount = 0;
    }


    public BaseRequest createCheckinTask() {
        FileGroupMergeRequest request = new FileGroupMergeRequest();
        return request;
    }
}
