/*
 * Holds one process-wide store of a signed-in account's data. It covers chat messages per chat
 * key, the ordered chat list, jobs, projects, customers, CRM companies, the organization tree and
 * app settings, each cached in memory and serialized to files under XML_DIR/<user>/<token>/.
 * switchAccount sets the user id and token, which decide every file path; a new token reloads
 * chats from disk and startGlobalNotify runs SyncInfoTask. A successful sync turns saving on,
 * merges the server state into memory and starts the socket and the queued follow-up requests.
 * Socket events arrive on socketHandler, and each pushed message goes through dispatchMessage,
 * which routes it by type to counters, notifications, tree edits or saveMessage. Most writes are
 * batched by queueObjectSave and flushed 1.5 s later in a background task, only while saveEnabled
 * is true.
 */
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
import android.util.Log;
import com.smart.request.ConditionalRequest;
import com.smart.request.RemoveRequest;
import com.smart.request.QueryRequest;
import com.smart.request.EmptyRequest;
import com.smart.request.ConditionalTask;
import com.smart.activity.NewChatActivity;
import com.smart.activity.SmartAppNewActivity;
import com.smart.base.AppSettings;
import com.smart.base.AppConstants;
import com.smart.base.FeedManager;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.CommonAppListContent;
import com.smart.content.SslChatListContent;
import com.smart.content.StarAppListContent;
import hirondelle.date4j.DateTime;
import java.util.TimeZone;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.TableFeedItemContent;
import com.smart.request.GuestRequest;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Collections;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.SettingApplicationListContent.ApproverListContent;
import com.smart.content.SslChatListContent.P2PUserContent;
import com.smart.content.SslChatListContent.SslItemContent;
import com.smart.content.SystemNoticeListContent.SystemNoticeContent;
import com.smart.widget.WidgetBaseProvider;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import com.solmevia.utility.CryptoUtils;
import com.smart.content.GroupFileListContent;
import com.smart.content.SendReceiptContent;
import android.text.TextUtils;
import com.smart.activity.ExcelTableActivity;
import com.smart.activity.SwitchOrganizationActivity;
import com.smart.net.HttpClientUtil;
import com.smart.net.ServerApi;
import com.tornero.ai.AppExitHelper;
import com.smart.base.ActivityNavigator;
import com.smart.content.CrmModuleContent;
import com.smart.content.OrganizationInfoContent;
import com.tornero.image.Downloader;
import com.smart.base.ImageCache;
import com.smart.content.CheckinSettingContent;
import com.smart.content.AnalyseSummaryContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UserAnalysisContent.UserAnalysis;
import com.smart.content.ShenpiConfigItemContent;
import com.smart.activity.fragment.AppGridFragment;
import com.smart.base.Router;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.SettingApplicationListContent.ApplicationApproverListContent;
import com.smart.content.SettingApplicationListContent.SettingApplicationListItemContent;
import java.util.Arrays;
import com.smart.content.CompanySyncContent;
import com.smart.request.ReloadRequest;
import java.util.Collection;

public class ChatDataManager {
    /**
     * Reports the outcome of a socket connection. Only one listener is held, set through
     * setSyncListener. socketHandler calls it with true on MSG_CONNECT_OK, and with false when
     * retries run out or a send fails for want of a connection; retryConnect also calls it with
     * false. The send methods install a one-shot listener that sends a waiting message after the
     * next successful connect.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }



    /**
     * Passed to loadAppConfig. It is called only when the response succeeds and carries data,
     * after the merged config has been stored and the app lists reloaded, so the callback sees the
     * same object that getApplicationConfig now returns.
     */
    public interface AppConfigCallback {
        void onConfigLoaded(ApplicationConfigContent data);
    }

    /**
     * Pairs a file path with the object to serialize there. Instances sit in pendingSaveItems
     * until saveHandler copies them into a SaveFileTask, so the key is the full path that
     * writeObjectFile receives.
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
     * Writes a list of save items on its own thread, pausing 200 ms after every fifth item. The
     * counter counts items, not writes, so items skipped while saveEnabled is false still advance
     * it; with 12 items the pauses follow items 5 and 10.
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
                if(saveEnabled) {
                    writeObjectFile(item.getKey2(), item.getValue2());
                }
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
     * Background writer that saveHandler starts on BaseRequest.executor. Each item is written only
     * while saveEnabled is true, and after every fifth actual write the task sleeps 200 ms, so
     * skipped items do not count toward the pause. A write that fails is only logged by
     * writeObjectFile.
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
     * Loads the saved customer list off the main thread for getBirthdayCustomerIds. doInBackground
     * only reads the file; onPostExecute installs the result as customerList on the main thread
     * and clears customerLoadTask so a later call may start another load. A missing file leaves
     * customers as its initial empty list, so customerList becomes empty rather than null.
     */
    public class LoadCustomersTask extends AsyncTask {

        private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {
            String key = getCustomersKey();
            Object data = readObjectFile(key);
            if (data != null) {
                customers = (ArrayList<CustomerListContent.CustomerItemContent>) data;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            customerList = customers;
            customerLoadTask = null;
            super.onPostExecute(o);
        }
    }

    /**
     * File names for the per-account caches. Most are appended to getUserDir(), so a file lives
     * under XML_DIR/<user>/<token>/ and changes with the token; getGlobalTimestampKey and
     * getContactChangeUrl use only the user id. Several getters below write the same text as a
     * literal (for example getCustomersKey appends "customer"), so a path is defined both here and
     * in its getter.
     */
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


    /**
     * Created lazily by getInstance on first call, without synchronization.
     */
    private static ChatDataManager sInstance = null;


    /**
     * File name of the saved project list under the user directory; getProjectDir joins it to
     * getUserDir().
     */
    private static String projectsKey = "projects";

    private static final int DEFAULT_PAGE_SIZE = 30;
    private static final int DEFAULT_LIST_LIMIT = 20;


    /**
     * Global connection label written by socketHandler, retryConnect and SyncInfoTask. The values
     * used are SOCKET_CONNECT_NONE, SOCKET_CONNECT_START, SOCKET_CONNECT_OK and
     * SOCKET_CONNECT_FIAL, spelled exactly so; any reader must compare against these exact
     * strings.
     */
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    /**
     * Retries left for the gate query, the connector login and retryConnect. It is static and
     * shared by all three paths, so failures in one path use up retries of the others. Each retry
     * decrements it, and MSG_CONNECT_OK restores it to 3.
     */
    public static int maxRetryCount = 3;
    /**
     * The single listener slot; setSyncListener replaces it, so a send waiting for login
     * overwrites any listener installed earlier.
     */
    ResultCallback connectListener;
    /**
     * The current TCP client. connect and startSyncTasks replace it, and stopTcpClient sets it to
     * null. While it is null socketHandler drops every event and the send methods treat the user
     * as offline.
     */
    private TcpClient socketClient;
    /**
     * Non-null while a LoadCustomersTask runs, which keeps getBirthdayCustomerIds from starting a
     * second load; the task clears it in onPostExecute.
     */
    private LoadCustomersTask customerLoadTask;
    /**
     * Messages of each chat, keyed by group id, or by p2p_ or ssl_ followed by the other user's
     * id. Lists are kept oldest first; saveGroupChatMessages writes the last 30 of each to
     * chatDir/<key>, and loadChatCache rebuilds the map from those files.
     */
    private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();
    /**
     * System tasks for getSystemNoticeTitle. loadSystemNoties keys them by SYSTEM_TASK_PREFIX plus
     * the id, while a pushed new task is stored under its bare identify_id, so a lookup must use
     * the key form that the source stored.
     */
    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
    /**
     * The bot chat transcript, saved as chatBotDir/recentchat holding at most the last 20 entries.
     * clearRecentMessages sets it to null; addMessage and getMessages recreate or reload it.
     */
    private ArrayList<GroupChatContent> pendingMessages = new ArrayList<GroupChatContent>();

    /**
     * Texts the user sent to the bot, at most 20, deduplicated, saved to chatBotSendDir/histroy.
     */
    private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();

    /**
     * Used as a set of unread-feed keys; every value is the empty string. updateReadMarks replaces
     * it from the sync and the update_feeds_count push, markRead and removeReadMark edit single
     * keys, and each change refreshes the work-item badges. getValueMap returns the live map.
     */
    private HashMap<String, String> valueCache = new HashMap<String, String>();
    /**
     * Used as a set of flow ids waiting on the user (values are empty). It is filled from the sync
     * flow_list and from need_handle_flow and forward_flow pushes, and emptied entry by entry when
     * a handle_flow push arrives.
     */
    private HashMap<String, String> attributeMap = new HashMap<String, String>();
    /**
     * Table app module key, with the table prefix, to the item ids that need signing.
     * updateTableAppIds fills it from the sync, and the tableitem pushes add and remove single
     * ids. getDepartmentUsers returns this map.
     */
    private HashMap<String, Set<String>> groupMemberIds = new HashMap<>();
    /**
     * iflow app module key, with the iflow prefix, to item ids needing sign or handling, from the
     * sync iflow_list and iflowitem pushes. getDepartmentLeaders returns this map.
     */
    private HashMap<String, Set<String>> adminSets = new HashMap<>();
    /**
     * iflow module key, with the iflow prefix, to identify ids needing handling, from the sync
     * iflow2_list and iflow notice pushes. getDepartmentTags returns this map.
     */
    private HashMap<String, Set<String>> customerTagIds = new HashMap<>();
    /**
     * Hybrid module key to the item ids needing handling, built from the sync hybrid_need_handles
     * strings and from hybrid pushes. getDepartmentRoles returns this map.
     */
    private HashMap<String, Set<String>> departmentRoles = new HashMap<>();
    /**
     * Used as a set of pinned system-task keys; countPinnedKeys returns its size. loadSystemNoties
     * rebuilds it whenever its request succeeds.
     */
    private HashMap<String, String> settingsMap = new HashMap<String, String>();



    /**
     * Cached projects. getProjectList rereads the file only while this list is empty, so a list
     * emptied on purpose is reloaded from disk on the next read.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
    /**
     * Projects held in memory only, such as archived ones or ones the user cannot see in the main
     * list. findProjectById searches them after projectList; they are never written to disk.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> archivedProjects = new ArrayList<ProjectListContent.ProjectItemContent>();
    /**
     * Home jobs from the hometask file. null means not loaded yet; getJobList loads it on first
     * use and clearAll sets it back to null for the next account.
     */
    private ArrayList<JobListContent.JobItemContent> jobList = null;
    /**
     * Followed jobs from the followtask file, loaded by getCompletedJobs on first use and saved
     * through savePendingTasks.
     */
    private ArrayList<JobListContent.JobItemContent> completedJobs = null;
    /**
     * The ordered chat list: pinned chats (non-empty set_top) first, then by latest activity. It
     * is saved as the chatorder file, and its entries carry the unread counts that
     * getTotalNewMessageCount adds up.
     */
    private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
    private CheckinListContent.CheckinItemContent checkinItem = null;
    /**
     * Empty until switchAccount. While this or accessToken is empty, getUserDir returns "" and
     * every per-account path is empty, so reads find nothing and writes fail quietly.
     */
    private String currentUserId = "";
    /**
     * Treated as the company id: it is sent as company_id with every chat, compared with incoming
     * company ids in isCurrentCompanyMessage, and used as the second segment of the user
     * directory.
     */
    private String accessToken = "";
    /**
     * The running SyncInfoTask, or null. startGlobalNotify starts a sync only while this is null
     * and onPostExecute clears it, so at most one sync runs; clearAll cancels it.
     */
    private SyncInfoTask activityCallback = null;
    /**
     * Root of the organization tree. getCurrentGroupInfo loads it from the organization file or
     * creates an empty root, and setRootGroup replaces it and queues a save.
     */
    private GroupInfoContent.GroupInfo groupInfo = null;
    /**
     * Every known user by id. resetGroupUsers rebuilds it from the tree, and it also gains
     * first-time senders of p2p messages and, for one fixed account, sync chat partners.
     */
    private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
    /**
     * Temporary discussion groups, saved as the tempgroup file; findGroupById searches only this
     * list.
     */
    private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<>();

    private ArrayList<ContactFavContent> contactFavs = new ArrayList<ContactFavContent>();
    /**
     * Offline-created tasks, read from a JSON file on first use into a synchronized list; null
     * until then.
     */
    protected List<JobDetailResultContent.JobDetailContent> jobDetails = null;
    /**
     * Offline-completed tasks, loaded and saved the same way as jobDetails but from their own JSON
     * file.
     */
    protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;

    private CompanyNewMsgContent companyNewMsg = null;

    private ArrayList<SettingApplicationListContent.ApproverListContent> approverList = new ArrayList<>();
    private SettingApplicationListContent.SettingApplicationListItemContent settingApplication = null;

    private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<>();
    private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<>();
    private ArrayList<AiAppContent.AiAppListContent> aiApps = new ArrayList<>();
    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<>();
    /**
     * Sale source names, saved as the saleSource file; getSaleSources fills built-in defaults when
     * the list is empty and nothing is saved.
     */
    private ArrayList<String> checkedIds = new ArrayList<>();
    /**
     * Customer status names, saved as the customerStatus file; getCustomerStatuses fills built-in
     * defaults when nothing is saved.
     */
    private ArrayList<String> cacheKeyList = new ArrayList<>();

    private CustomerBirthdayContent birthdayContent = null;

    /**
     * The last customer list request. loadCustomerList assigns it before returning,
     * refreshCustomerData executes whatever it holds, and clearAll cancels it.
     */
    private DefaultRequest currentSession = null;
    /**
     * The last CRM company request, assigned by loadCrmCompanyList and used the same way as
     * currentSession.
     */
    private EmptyArgsRequest dataStore = null;
    /**
     * The work record count request in flight, cancelled and replaced by each
     * refreshWorkRecordCount call.
     */
    private TokenRequest allWorkRecordTask = null;
    private ApplicationConfigContent applicationConfig = null;
    /**
     * Always-used apps read from settings; getAlwaysAppList reloads it whenever it is empty.
     */
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    /**
     * Apps grouped by section name, read from settings; the 常用 entry is edited in memory by
     * updateAlwaysApps and updateAlwaysAppsOrigal.
     */
    private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appConfigGroups = null;
    /**
     * The last secure-chat list request, assigned by loadSslChats and cancelled by clearAll.
     */
    private FormRequest downloadTask = null;
    private VisitFileGroupListContent visitFileGroupList = null;
    private WorksInOneDayContent worksInOneDay = null;
    /**
     * Mid of the last dispatched message. A push with the same mid is dropped as a duplicate, but
     * only the immediately previous mid is kept, so the sequence A, B, A processes the second A
     * again.
     */
    private String currentSearchKey = "";
    /**
     * Exposed through getSelectedIndex and setSelectedIndex and set back to 0 by reset().
     */
    private int pendingCount = 0;
    /**
     * The common include list, loaded from settings on first getCommonInclude and replaced by
     * setCommonInclude.
     */
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigCache = null;

    private ArrayList<GroupChatContent.BotAction> botActions = null;

    /**
     * False until a sync succeeds. While it is false SaveFileTask writes nothing, but direct
     * writeObjectFile calls and the immediate writes of queueObjectSave still reach disk. clearAll
     * and stopTcpClient set it back to false.
     */
    private boolean saveEnabled = false;

    /**
     * Debounces chat saves. scheduleChatSave posts a message whose what is the group id's
     * hashCode, so the first message of a burst removes the later ones for the same chat when it
     * runs.
     */
    private Handler delayedKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String key = (String) msg.obj;
            // Drops every other queued message with the same what, so a burst of posts runs
            // saveGroupChatMessages once, with this message's key; the keys of the dropped messages are
            // never handled.
            removeMessages(msg.what);
            saveGroupChatMessages(key);
        }
    };

    /**
     * Runs saveRecentMessages for every message that scheduleRecentSave posts. Unlike
     * delayedKeyHandler it drops no queued duplicates; repeated saves of the same list are merged
     * later by queueObjectSave.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            saveRecentMessages();
        }
    };

    // Receives the socket client's connection and chat events
    private Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Events that arrive after stopTcpClient set the client to null, including the
            // MSG_DISPATCH_ALT it posts, are dropped here.
            if (socketClient == null) {
                return;
            }
            // A gate query found a connector, so the client logs in to it next.
            if (msg.what == TcpClient.MSG_QUERY_OK) {
                socketClient.enterConnector();
            } else if (msg.what == TcpClient.MSG_QUERY_FAIL) {
                // Each retry of a failed gate query spends one shared retry. With 3 left, three
                // more queries are tried, and the fourth failure sets the failed state and reports
                // false.
                if (maxRetryCount > 0) {
                    maxRetryCount--;
                    socketClient.queryGateEntry();
                } else {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(false);
                    }
                }
            } else if (msg.what == TcpClient.MSG_CONNECT_OK) {
                // A successful login restores the shared budget to 3 for the next drop.
                socketConnectState = "SOCKET_CONNECT_OK";
                maxRetryCount = 3;
                if (connectListener != null) {
                    connectListener.onResult(true);
                }
            } else if (msg.what == TcpClient.MSG_CONNECT_FAIL) {
                // A login failure retries entering the connector the gate query found, rather
                // than querying the gate again.
                if (maxRetryCount > 0) {
                    maxRetryCount--;
                    socketClient.enterConnector();
                } else {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(false);
                    }
                }
            } else if (msg.what == TcpClient.MSG_GLOBAL_RECEIPT_OK) {
                // The server acknowledged the global read receipt. startGlobalNotify(true) then
                // disconnects and starts a new sync, which off Wi-Fi is skipped when the last one
                // started less than 30 minutes ago.
                startGlobalNotify(true);
            } else if (msg.what == TcpClient.MSG_DISPATCH) {
                // A pushed message as JSON, parsed and routed by dispatchMessage.
                ChatDataManager.this.dispatchMessage((JSONObject) msg.obj);
            } else if (msg.what == TcpClient.MSG_SEND_OK) {
                // A confirmed send: addGroupChat reorders the message by its new mid and schedules
                // a save, and an open group or private chat screen is told so it can redraw.
                GroupChatContent chat = (GroupChatContent) msg.obj;
                addGroupChat(chat);
                if (GroupsBaseActivity.topActivity != null && (GroupsBaseActivity.topActivity instanceof ChatActivity
                        || GroupsBaseActivity.topActivity instanceof PrivateChatActivity)) {
                    GroupsBaseActivity.topActivity.onCustomEvent(chat);
                }
            } else if (msg.what == TcpClient.MSG_AI_OK || msg.what == TcpClient.MSG_AI_FAIL) {
                // The AI reply says whether a human agent is online; only the AI screen receives
                // it.
                GroupChatContent chat = (GroupChatContent) msg.obj;
                chat.setAi_customer_online(msg.what == TcpClient.MSG_AI_OK);
                if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof AiActivity) {
                    GroupsBaseActivity.topActivity.onCustomEvent(chat);
                }
            } else if (msg.what == TcpClient.MSG_SEND_FAIL || msg.what == TcpClient.MSG_SEND_ERROR) {
                GroupChatContent chat = (GroupChatContent) msg.obj;
                if (GroupsBaseActivity.topActivity != null && (GroupsBaseActivity.topActivity instanceof ChatActivity
                        || GroupsBaseActivity.topActivity instanceof PrivateChatActivity)) {
                    GroupsBaseActivity.topActivity.onCustomEvent(chat);
                }
                // Only a send that failed for want of a connection changes the connection state; a
                // refused send is forwarded and nothing else.
                if (msg.what == TcpClient.MSG_SEND_FAIL) {
                    socketConnectState = "SOCKET_CONNECT_FIAL";
                    if (connectListener != null) {
                        connectListener.onResult(false);
                    }
                }
            }
        }
    };

    // Writes the queued save items in a background task
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each queued ArrayList is copied here, on the handler thread, so the background
            // writer serializes a snapshot taken now rather than a list that keeps changing. Other
            // values are passed by reference.
            ArrayList<SaveItem> items = new ArrayList<>();
            for (SaveItem pending : pendingSaveItems) {
                Object value = pending.getValue2();
                items.add(new SaveItem(pending.getKey2(), value instanceof ArrayList ? new ArrayList((ArrayList) value) : value));
            }
            // Emptying the queue lets the next queueObjectSave post a new delayed message, since
            // it posts only when the queue is empty.
            pendingSaveItems.clear();
            new SaveFileTask(items).executeOnExecutor(BaseRequest.executor, new Void[0]);
            super.handleMessage(msg);
        }
    };

    /**
     * Writes waiting for saveHandler. The first item added to an empty queue posts the 1.5 s
     * flush, and later items ride along with it.
     */
    private ArrayList<SaveItem> pendingSaveItems = new ArrayList<>();


    public int getSelectedIndex() {
        return pendingCount;
    }

    public void setSelectedIndex(int index) {
        pendingCount = index;
    }

    private ChatDataManager() {
        super();
    }

    public static ChatDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatDataManager();
        }
        return sInstance;
    }

    /**
     * Builds, but does not start, the home job list request. The listener reports completion to
     * TaskQueue before looking at the result, so the queue moves on even after a failure. On
     * success with data it replaces the stored home jobs and sends broadcast event 5 to the top
     * screen.
     */
    public BaseRequest createJobListTask() {
        GroupListLoader loader = new GroupListLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loader);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    JobListContent result = (JobListContent) content;
                    if (result.getData() != null) {
                        ChatDataManager.this.saveHomeTasks(result.getData());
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

    /**
     * Builds the followed-job request. On success the data replaces the followed list through
     * savePendingTasks; null data copies nothing, so the list becomes empty and is written at
     * once. Broadcast event 5 follows, as for the home jobs.
     */
    public BaseRequest createJobListRefreshTask() {
        SimpleContentLoader loader = new SimpleContentLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loader);
                JobListContent result = (JobListContent) content;
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    ChatDataManager.this.savePendingTasks(result.getData());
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

    /**
     * Refreshes the signed-in user's profile. Nothing is applied unless the profile's id equals
     * currentUserId. Avatar, nickname and the two tomato counts are set only when they differ;
     * linked accounts, phones, email check and the notice switches are copied as they are; the
     * attendance item is stored, and the profile is saved.
     */
    private BaseRequest createMemberInfoTask() {
        ComInfoLoader loader = new ComInfoLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loader);
                MemberInfoContent result = (MemberInfoContent) content;
                if (CommonUtils.checkResponseSuccess(result, null, false) && result.getData()!=null) {
                    UserProfile user = UserSession.getCurrentUser();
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

                        if(result.getData().getAtd_info()!=null){
                            // 考勤
                            ChatDataManager.getInstance().saveCheckinItem(result.getData().getAtd_info());
                        }
                        else{
                            // A response without atd_info stores null, which queueObjectSave
                            // writes at once, so getLastCheckin returns null afterwards.
                            ChatDataManager.getInstance().saveCheckinItem((CheckinListContent.CheckinItemContent)null);
                        }

                        // The changed profile is persisted through UserSession so the next start
                        // sees it.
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

    /**
     * Fetches a count and stores it as the completed job count file.
     */
    private BaseRequest createRefreshFileIdTask() {
        QueryLoader loader = new QueryLoader();
        loader.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                RefreshFileIdResultContent result = (RefreshFileIdResultContent) content;
                TaskQueue.getInstance().onTaskFinished(loader);
                if (CommonUtils.checkResponseSuccess(result, null, false)) {
                    // The data is the completed job count; text that cannot be parsed counts as 0.
                    int fileId = CommonUtils.parseIntOrDefault(result.getData(), 0);
                    ChatDataManager.getInstance().saveJobCompleteCount(fileId);
                }
            }

            @Override
            public void onStart() {
            }
        });
        return loader;
    }

    /**
     * Loads the project list with ProjectListLoader(null, false) and, on success, copies the items
     * into projectList and queues the save.
     */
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
                    saveProjects(items);
                }
            }
        });
        return loader;
    }

    /**
     * Fetches the current work-board entry. refreshStartTime adjusts its start time with the
     * server time before saveWorksInOneDay stores it; null data leaves the saved state unchanged.
     */
    public BaseRequest createWorkBoardTask() {
        CountRequest task = new CountRequest();
        task.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(task);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    WorkBoardMyNowContent result = (WorkBoardMyNowContent) content;
                    if (result.getData() != null) {
                        result.getData().refreshStartTime(result.getServer_time());
                        saveWorksInOneDay(result.getData());
                    }
                }
            }

            @Override
            public void onStart() {
            }
        });
        return task;
    }

    /**
     * Runs after a successful sync. It opens a new TCP client and logs in at once, then one second
     * later clears the task queue, queues the follow-up requests in a fixed order and starts them.
     * Each request's listener reports to TaskQueue when it completes so the next one can run.
     */
    private void startSyncTasks() {
        socketClient = new TcpClient(socketHandler);
        socketClient.login(currentUserId, accessToken);

        socketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancelAll first drops anything left from an earlier sync, so repeated syncs do
                // not pile up duplicate requests.
                TaskQueue.getInstance().cancelAll();
                TaskQueue.getInstance().enqueue(createJobListTask());
                TaskQueue.getInstance().enqueue(createMemberInfoTask());
                TaskQueue.getInstance().enqueue(createWorkBoardTask());
                TaskQueue.getInstance().enqueue(loadAppConfig((AppConfigCallback) null));
                TaskQueue.getInstance().enqueue(loadSystemNoties());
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
                // startNextTasks begins running the queue; TaskSyncTask.startSync(true) is started
                // separately from it.
                TaskQueue.getInstance().startNextTasks();
                TaskSyncTask.startSync(true);
            }
        }, 1000);
    }

    /**
     * A non-null tree replaces the cache and its save is queued. null installs an empty tree and
     * writes it at once, bypassing saveEnabled, which is how clearChatCache wipes the saved file.
     */
    public void setVisitFileGroups(VisitFileGroupListContent content) {
        if (content != null) {
            visitFileGroupList = content;
            queueObjectSave(getVisitFileGroupKey(), visitFileGroupList);
        } else {
            visitFileGroupList = new VisitFileGroupListContent();
            writeObjectFile(getVisitFileGroupKey(), visitFileGroupList);
        }
    }

    /**
     * Returns the cache or reads the file. The result may be null when no file exists, and a null
     * result is read again on the next call.
     */
    public VisitFileGroupListContent getVisitFileGroups() {
        if (visitFileGroupList != null) {
            return visitFileGroupList;
        }
        visitFileGroupList = (VisitFileGroupListContent) readObjectFile(getVisitFileGroupKey());
        return visitFileGroupList;
    }

    public VisitFileGroupListContent.VisitFileGroupContent getVisitFolder(String type) {
        VisitFileGroupListContent list = getVisitFileGroups();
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

    /**
     * Counts the company ids of the last company news; 0 when there is no news or no id list.
     */
    public int getCompanyIdCount() {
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

    /**
     * Removes the first equal id. The loop breaks right after the removal, so the list is not
     * iterated again after the change.
     */
    public void removeCompanyId(String id) {
        if (companyNewMsg != null && companyNewMsg.getData() != null
                && companyNewMsg.getData().getCompany_ids() != null) {
            for (String item : companyNewMsg.getData().getCompany_ids()) {
                if (item.equals(id)) {
                    companyNewMsg.getData().getCompany_ids().remove(item);
                    break;
                }
            }
        }
    }


    /**
     * Drops the cached visit-file tree so the next getVisitFileGroups rereads the file, and sets
     * the selected index back to 0. clearAll calls it at its end.
     */
    public void reset() {
        visitFileGroupList = null;
        pendingCount = 0;
    }


    /**
     * Returns a FileGroupMergeRequest with no listener attached; startSyncTasks queues it last.
     */
    public BaseRequest createCheckinTask() {
        FileGroupMergeRequest request = new FileGroupMergeRequest();
        return request;
    }

    /**
     * Requests the common app list. A non-empty list is saved as the new always-used apps, and its
     * entries named 同事 or 统计 become the common include list. The response id is then stored as the
     * recent router even when the list is empty. Null content skips all of this.
     */
    public BaseRequest loadCommonApps() {
        RemoveRequest request = new RemoveRequest("");
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(request);
                CommonAppListContent.CommonAppDataContent listContent = (CommonAppListContent.CommonAppDataContent) content;
                if (listContent != null && listContent.getData() != null) {
                    if (listContent.getData().getData() != null && !listContent.getData().getData().isEmpty()) {
                        AppSettings.saveNewAlwaysAppList(listContent.getData().getData());

                        ArrayList<ApplicationConfigContent.ApplicationConfigItem> scList = new ArrayList();
                        for (ApplicationConfigContent.ApplicationConfigItem config : listContent.getData().getData()) {
                            // Matched by display name only, so an app with any other name is left
                            // out of the include list.
                            if (config.getName().equals("同事") || config.getName().equals("统计")) {
                                scList.add(config);
                            }
                        }
                        if (scList.size() > 0) {
                            ChatDataManager.getInstance().setCommonInclude(scList);
                        }
                    }

                    ChatDataManager.getInstance().setRecentRouter(listContent.getId());
                }
            }
        });
        return request;
    }

    /**
     * Requests the starred apps. A response with data replaces the bot action list, stores the
     * response id both as recent scheme and recent router, and reloads the grouped app map from
     * settings.
     */
    public BaseRequest loadStarApps() {
        QueryRequest request = new QueryRequest("");
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(request);
                StarAppListContent.StartAppDataContent conversation = (StarAppListContent.StartAppDataContent) content;
                if (conversation != null && conversation.getData() != null && conversation.getData().getData() != null) {
                    ChatDataManager.getInstance().setBotActionList(conversation.getData().getData());
                    ChatDataManager.getInstance().setRecentScheme(conversation.getId());
                    Log.e("skyline", "onPostExecute: getCommonAppSuccess!");
                    ChatDataManager.this.cleanAppGroupItems();
                    ChatDataManager.getInstance().setRecentRouter(conversation.getId());
                }
            }
        });
        return request;
    }

    /**
     * Builds the secure-chat list request and keeps it in downloadTask so clearAll can cancel it.
     * On success the list is merged into the chat list by updateSslChats, the chat list screen is
     * told, and the work-item badges refresh.
     */
    public BaseRequest loadSslChats() {
        downloadTask = new FormRequest();
        downloadTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(downloadTask);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    SslChatListContent sslContent = (SslChatListContent) content;
                    if (sslContent != null) {
                        updateSslChats(sslContent.getSsl_msgs());
                        if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof NewChatActivity) {
                            GroupsBaseActivity.topActivity.onCustomEvent(null);
                        }
                        CommonUtils.notifyWorkItemsChanged();
                    }
                }
            }
        });
        return downloadTask;
    }

    /**
     * Assigns currentSession before returning it, which refreshCustomerData depends on. On success
     * the response replaces the customer list, broadcast event 12 goes to the top screen and the
     * badges refresh.
     */
    private BaseRequest loadCustomerList() {
        currentSession = new DefaultRequest();
        currentSession.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(currentSession);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    CustomerListContent getCustomerListContent = (CustomerListContent) content;
                    ChatDataManager.this.setCustomerList(getCustomerListContent.getData());
                    if (GroupsBaseActivity.topActivity != null) {
                        GroupsBaseActivity.topActivity.onBroadcastEvent(12, null);
                    }
                    CommonUtils.notifyWorkItemsChangedAndRefresh();
                }
            }
        });
        return currentSession;
    }

    /**
     * Assigns dataStore before returning it, which refreshCustomerData depends on. On success the
     * response replaces the CRM company list and its save is queued.
     */
    private BaseRequest loadCrmCompanyList() {
        dataStore = new EmptyArgsRequest();
        dataStore.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(dataStore);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    CrmCompanyListContent crmCompanyListContent = (CrmCompanyListContent) content;
                    ChatDataManager.this.setCrmCompanies(crmCompanyListContent.getData());
                }
            }
        });
        return dataStore;
    }

    /**
     * 刷新客户与CRM公司数据
     */
    public void refreshCustomerData() {
        // Both request builders must run before their execute calls, because they are what assign
        // currentSession and dataStore; calling execute first would use the
        // previous request or null.
        if (CommonUtils.hasCrmModuleInitialized() && isUserInCrm(currentUserId)) {
            loadCustomerList();
            currentSession.execute2();
            loadCrmCompanyList();
            dataStore.execute2();
        } else {
            // Without CRM access both cached lists are emptied; because they are then empty,
            // queueObjectSave writes them to disk at once.
            crmCompanies.clear();
            setCrmCompanies(crmCompanies);
            customerList.clear();
            setCustomerList(customerList);
        }
    }

    /**
     * Requests the system task list. On success both systemNoticeMap and the pinned-key set are
     * rebuilt: each task is keyed by SYSTEM_TASK_PREFIX plus its id and pinned, so countPinnedKeys
     * equals the number of tasks. The AI screen receives broadcast event 9 whether or not the
     * request succeeded.
     */
    public BaseRequest loadSystemNoties() {
        EmptyRequest request = new EmptyRequest();
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                if (CommonUtils.checkResponseSuccess(content, GroupsBaseActivity.topActivity, false)) {
                    systemNoticeMap.clear();
                    // Clearing the pinned set also drops keys pinned by new_system_notice pushes
                    // before this reload.
                    settingsMap.clear();
                    SystemNoticeListContent listContent = (SystemNoticeListContent) content;
                    ArrayList<SystemNoticeListContent.SystemNoticeContent> list = listContent.getData();
                    if (list != null && !list.isEmpty()) {
                        for (SystemNoticeListContent.SystemNoticeContent noticeContent : list) {
                            systemNoticeMap.put(AppConstants.SYSTEM_TASK_PREFIX + noticeContent.getId(), noticeContent);
                            ChatDataManager.getInstance().pinKey(AppConstants.SYSTEM_TASK_PREFIX + noticeContent.getId());
                        }
                    }
                }
                if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof AiActivity) {
                    GroupsBaseActivity.topActivity.onBroadcastEvent(9, null);
                }
            }
        });
        return request;
    }

    /**
     * Requests the app configuration. When a config with shortcuts is already stored, the new
     * shortcut list is rebuilt to keep the user's order: old shortcuts still present come first,
     * in the old order but as the response's items, followed by the new ones. The config is then
     * stored, the always-list and group map reloaded from settings, and the smart cover notified.
     * SmartAppNewActivity receives event 20, and the callback, if given, gets the config.
     */
    public BaseRequest loadAppConfig(final AppConfigCallback callback) {
        ConditionalRequest request = new ConditionalRequest();
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                ApplicationConfigContent applicationConfigContent = (ApplicationConfigContent) content;
                TaskQueue.getInstance().onTaskFinished(request);
                if (CommonUtils.checkResponseSuccess(applicationConfigContent, null, false)) {
                    if (applicationConfigContent.getData() != null) {
                        ApplicationConfigContent originSet = ChatDataManager.getInstance().getApplicationConfig();

                        if (originSet != null && originSet.getData() != null && originSet.getData().getShortcut_list() != null && !originSet.getData().getShortcut_list().isEmpty()) {
                            // Example, with matchApp pairing items of the same app: old A, B, C
                            // and new C, D, A give newGen A, C, then the extra D, so the result is
                            // A, C, D. B is dropped because the response no longer has it.
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> newGen = new ArrayList<>();
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> extraPart = new ArrayList<>();
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> doldGen = originSet.getData().getShortcut_list();
                            // inew may be null. In that case findMatchingAppItem keeps an old item
                            // only when both its app id and url are empty, so such items survive
                            // even a response without shortcuts.
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> inew = applicationConfigContent.getData().getShortcut_list() != null ? applicationConfigContent.getData().getShortcut_list() : null;

                            if (inew != null) {
                                for (ApplicationConfigContent.ApplicationConfigItem item : inew) {
                                    if (findMatchingAppItem(item, doldGen) == null) {
                                        extraPart.add(item);
                                    }
                                }
                            }

                            for (ApplicationConfigContent.ApplicationConfigItem item : doldGen) {
                                ApplicationConfigContent.ApplicationConfigItem match = findMatchingAppItem(item, inew);
                                if (match != null) {
                                    newGen.add(match);
                                }
                            }

                            newGen.addAll(extraPart);

                            applicationConfigContent.getData().setShortcut_list(newGen);
                            ChatDataManager.this.setApplicationConfig(applicationConfigContent);
                        } else {
                            ChatDataManager.this.setApplicationConfig(applicationConfigContent);
                        }

                        ChatDataManager.this.cleanAlwaysAppList();
                        ChatDataManager.this.cleanAppGroupItems();
                        FeedManager.notifySmartCover();

                        if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof SmartAppNewActivity) {
                            GroupsBaseActivity.topActivity.onBroadcastEvent(20, null);
                        }

                        if (callback != null) {
                            callback.onConfigLoaded(applicationConfigContent);
                        }
                    }
                }
            }
        });
        return request;
    }

    /**
     * Returns the first non-null result of AppSettings.matchApp(targetItem, item) over items, or
     * null. With a null or empty list it returns targetItem itself when both its app id and url
     * are empty, and null otherwise.
     */
    public ApplicationConfigContent.ApplicationConfigItem findMatchingAppItem(ApplicationConfigContent.ApplicationConfigItem targetItem, ArrayList<ApplicationConfigContent.ApplicationConfigItem> items) {
        ApplicationConfigContent.ApplicationConfigItem responseItem = null;
        if (items != null && !items.isEmpty()) {
            for (ApplicationConfigContent.ApplicationConfigItem item : items) {
                responseItem = AppSettings.matchApp(targetItem, item);
                if (responseItem != null) {
                    break;
                }
            }
        } else {
            if (targetItem.getApp_id().equals("") && targetItem.getApp_url().equals("")) {
                responseItem = targetItem;
            }
        }
        return responseItem;
    }

    /**
     * Requests the AI app list. The listener reports to TaskQueue first, then a successful
     * response replaces the AI apps through setAiAppContent.
     */
    public ConditionalTask loadAiApps() {
        ConditionalTask request = new ConditionalTask();
        request.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                AiAppContent aiAppContent = (AiAppContent) content;
                TaskQueue.getInstance().onTaskFinished(request);
                if (CommonUtils.checkResponseSuccess(aiAppContent, null, false)) {
                    ChatDataManager.this.setAiAppContent(aiAppContent);
                }
            }

            @Override
            public void onStart() {

            }
        });
        return request;
    }

    /**
     * Installs the AI app list and appends a fixed developer-settings entry routed to dev/set/0 to
     * the list returned by content.getData(), then queues the content for saving. A null content
     * is written at once as a serialized null, which replaces the saved file.
     */
    public void setAiAppContent(AiAppContent content) {
        if (content != null) {
            aiApps = content.getData();
            // 追加开发设置入口
            AiAppContent.AiAppListContent devItem = new AiAppContent.AiAppListContent();
            devItem.setName("#dreamixdev*");
            devItem.setRoute_url("dev/set/0");
            aiApps.add(devItem);
        }
        queueObjectSave(getAiAppConfigKey(), content);
    }

    /**
     * Falls back to the saved file only while the in-memory list is null or empty. It may still
     * return null when the saved content has no data.
     */
    public ArrayList<AiAppContent.AiAppListContent> getAiAppList() {
        if (aiApps == null || aiApps.isEmpty()) {
            Object inputObject = readObjectFile(getAiAppConfigKey());
            if (inputObject != null) {
                AiAppContent content = (AiAppContent) inputObject;
                if (content != null) {
                    aiApps = content.getData();
                }
            }
        }
        return aiApps;
    }

    /**
     * Does nothing when the 工作记录 app is marked deleted in the config. Otherwise it cancels any
     * request still running and asks for counts using the time stored with the last saved count.
     * On success the result is stamped with that same time, saved through saveWorkRecordCount, and
     * the badges refresh.
     */
    public void refreshWorkRecordCount() {
        if (ChatDataManager.getInstance().isAppAvailable("工作记录") == false) {
            return;
        }
        if (allWorkRecordTask != null) {
            allWorkRecordTask.cancel();
            allWorkRecordTask = null;
        }

        AllWorkRecordCountContent cachedRec = getWorkRecordCount();
        if (cachedRec == null) {
            cachedRec = new AllWorkRecordCountContent();
        }
        final String time = cachedRec.getTime();
        allWorkRecordTask = new TokenRequest(time);
        allWorkRecordTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                allWorkRecordTask = null;
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    AllWorkRecordCountContent cont = (AllWorkRecordCountContent) content;
                    cont.setTime(time);
                    ChatDataManager.this.saveWorkRecordCount(cont);
                    CommonUtils.notifyWorkItemsChangedAndRefresh();
                }
            }
        });
        allWorkRecordTask.execute2();
    }

    /**
     * 获得文件存取键名
     */
    public String getChatTimestampKey() {
        // Every per-account key getter follows this pattern: it returns "" while no user directory
        // exists. readObjectFile("") then finds no file and returns null, and writeObjectFile("")
        // fails and returns false.
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + chatTimestampKey;
        return fileName;
    }

    private String getRecordTimestampKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "recordtimestamp";
        return fileName;
    }

    private String getEmailCheckKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + EMAIL_CHECK_KEY;
        return fileName;
    }

    /**
     * Builds the same path getUserDir would give, spelled out from the two ids.
     */
    private String getWorkBoardStateKey() {
        if (currentUserId.equals("") || accessToken.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + currentUserId + "/" + accessToken + "/workboradstate";
        return fileName;
    }

    private String getCrmAllCompanyKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "crmAllCompany";
        return fileName;
    }

    private String getShenpiConfigKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + SHENPI_CONFIG_KEY;
        return fileName;
    }

    private String getShenpiProjectConfigKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "shenpiProjectConfig";
        return fileName;
    }

    /**
     * Builds the same path getUserDir would give, spelled out from the two ids.
     */
    private String getCustomerTemplatePath() {
        if (currentUserId.equals("") || accessToken.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + currentUserId + "/" + accessToken + "/customertemplate";
        return fileName;
    }

    /**
     * Depends only on the user id, so the global timestamp is shared by every token (company) of
     * the same user.
     */
    private String getGlobalTimestampKey() {
        if (currentUserId.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + currentUserId + "/" + globalTimestampKey;
        return fileName;
    }

    private String getTuiguangUrlKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + tuiguangUrlKey;
        return fileName;
    }

    /**
     * Files under cacheDir/ named by the caller; saveCacheValue passes the key's hashCode as the
     * name.
     */
    private String getCacheFileKey(String fileName) {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileDir = userIdentifier + "cacheDir/" + fileName;
        return fileDir;
    }

    public String getCacheDirKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileDir = userIdentifier + "cacheDir/";
        return fileDir;
    }

    private String getJobCompleteKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + jobCompleteEnumKey;
        return fileName;
    }

    public String getOrganizationKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "organization";
        return fileName;
    }

    private String getHomeTaskKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + homeTaskKey;
        return fileName;
    }

    private String getFollowTaskKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + FOLLOW_TASK_KEY;
        return fileName;
    }

    private String getCustomerFlowItemKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + customFlowItemKey;
        return fileName;
    }

    private String getTempGroupKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "tempgroup";
        return fileName;
    }

    private String getVisitFileGroupKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + VISIT_FILE_NAME_KEY;
        return fileName;
    }

    private String getFavContactKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "favcontact";
        return fileName;
    }

    private String getCheckinStatusKey() {

        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "checkinStatus1";
        return fileName;
    }

    private String getCustomersKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "customer";
        return fileName;
    }

    private String getAiAppConfigKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + "aiappconfig";
        return fileName;
    }

    private String getCustomerBirthdayKey() {
        String userIdentifier = getUserDir();
        if (userIdentifier.equals("")) {
            return "";
        }
        String fileName = userIdentifier + CUSTOMER_BIRTHDAY_KEY;
        return fileName;
    }

    /**
     * Only moves the saved chat timestamp forward: the new value is written when it parses to a
     * larger number than the stored one. Example: stored 1700 and new 1650 leaves 1700. Text that
     * does not parse counts as 0, so it never replaces a real value. Callers pass message mids or
     * last message times.
     */
    private void updateChatTimestamp(String newTimestamp) {
        if (newTimestamp.equals("")) {
            return;
        }
        String chatTime = getChatTimestamp();
        long newTime = CommonUtils.parseLongOrDefault(newTimestamp, 0L);
        long oldTime = CommonUtils.parseLongOrDefault(chatTime, 0L);
        if (newTime > oldTime) {
            writeObjectFile(getChatTimestampKey(), newTimestamp);
        }
    }

    /**
     * Refuses to store a count older than the saved one: when both times are non-empty and the new
     * time is earlier, nothing is written. Equal or later times overwrite, and so does any write
     * when either time is empty.
     */
    public void saveWorkRecordCount(AllWorkRecordCountContent recordCount) {
        if (recordCount == null) {
            return;
        }
        AllWorkRecordCountContent oldRecord = getWorkRecordCount();
        if (oldRecord != null && !(oldRecord.getTime().equals("")) && !(recordCount.getTime().equals(""))) {
            DateTime newDate = new DateTime(recordCount.getTime());
            DateTime oldDate = new DateTime(oldRecord.getTime());

            if (newDate.lt(oldDate)) {
                return;
            }
        }
        writeObjectFile(getRecordTimestampKey(), recordCount);
    }

    /**
     * Stores data as text in the emailCheck file, stamped with the current local time in the
     * format YYYY-MM-DD hh:mm:ss. Other fields of an existing record are kept.
     */
    public void saveWorkRecordData(int data) {
        AllWorkRecordCountContent emailContent = getTotalCountContent();
        if (emailContent == null) {
            emailContent = new AllWorkRecordCountContent();
        }
        emailContent.setData("" + data);

        DateTime mTodayDateTime = DateTime.now(TimeZone.getDefault());
        String shortToday = mTodayDateTime.format("YYYY-MM-DD hh:mm:ss");
        emailContent.setTime(shortToday);
        writeObjectFile(getEmailCheckKey(), emailContent);
    }

    public void clearEmailCheck() {
        String chackKey = getEmailCheckKey();
        CommonUtils.deleteFileIfNotDirectory(chackKey);
    }

    /**
     * Keeps the other fields of the stored record and writes only the new total, at once.
     */
    public void saveTotalCount(int data) {
        AllWorkRecordCountContent emailContent = getTotalCountContent();
        if (emailContent == null) {
            emailContent = new AllWorkRecordCountContent();
        }
        emailContent.setTotal_count("" + data);
        writeObjectFile(getEmailCheckKey(), emailContent);
    }

    /**
     * Writes the decremented total only while it stays above 0. Example: 3 becomes 2, but 1 stays
     * 1 because 0 is never written. A missing record is left missing.
     */
    public void decrementTotalCount() {
        AllWorkRecordCountContent emailContent = getTotalCountContent();
        if (emailContent != null) {
            int data = CommonUtils.parseIntOrDefault(emailContent.getTotal_count(), 0);
            data--;
            if (data > 0) {
                emailContent.setTotal_count("" + data);
                writeObjectFile(getEmailCheckKey(), emailContent);
            }
        }
    }

    /**
     * A null content means the work stopped. If the current state was marked ignored, a fresh
     * ignored state replaces it so the flag survives the stop; otherwise null is stored, and
     * queueObjectSave writes a null at once.
     */
    public void saveWorksInOneDay(WorksInOneDayContent content) {
        WorksInOneDayContent recordCount = getWorksInOneDay();
        if (content == null && recordCount != null && recordCount.isIgnore()) {
            content = new WorksInOneDayContent();
            content.setIsIgnore(true);
        }
        worksInOneDay = content;
        queueObjectSave(getWorkBoardStateKey(), content);
    }

    /**
     * Marks the current state ignored and writes it at once, outside the save queue and regardless
     * of saveEnabled.
     */
    public void ignoreWorksInOneDay() {
        WorksInOneDayContent content = getWorksInOneDay();
        if (content == null) {
            content = new WorksInOneDayContent();
        }
        content.setIsIgnore(true);
        writeObjectFile(getWorkBoardStateKey(), content);
    }

    public boolean isWorksIgnored() {
        WorksInOneDayContent content = getWorksInOneDay();
        return content == null ? false : content.isIgnore();
    }

    /**
     * Never returns null: it falls back to the file, then to an empty state. The empty fallback
     * stays cached, so the file is not read again until worksInOneDay is set to null, as clearAll
     * does.
     */
    public WorksInOneDayContent getWorksInOneDay() {
        if (worksInOneDay == null) {
            worksInOneDay = (WorksInOneDayContent) readObjectFile(getWorkBoardStateKey());
        }
        if (worksInOneDay == null) {
            worksInOneDay = new WorksInOneDayContent();
        }
        return worksInOneDay;
    }

    /**
     * Same forward-only rule as updateChatTimestamp, for global messages; the key depends only on
     * the user id.
     */
    private void updateGlobalTimestamp(String newTimestamp) {
        if (newTimestamp.equals("")) {
            return;
        }
        String chatTime = getGlobalTimestamp();
        long newTime = CommonUtils.parseLongOrDefault(newTimestamp, 0L);
        long oldTime = CommonUtils.parseLongOrDefault(chatTime, 0L);
        if (newTime > oldTime) {
            writeObjectFile(getGlobalTimestampKey(), newTimestamp);
        }
    }

    /**
     * Names the file by key.hashCode(), so keys with equal hash codes share a file. Example: the
     * key "a" is stored as cacheDir/97. The write is immediate.
     */
    public void saveCacheValue(String key, String value) {
        String codeKey = String.valueOf(key.hashCode());
        String cacheDir = getCacheFileKey(codeKey);
        writeObjectFile(cacheDir, value);
    }

    /**
     * Reads the file named by the key's hashCode; null when nothing is stored.
     */
    public String getCacheValue(String key) {
        String codeKey = String.valueOf(key.hashCode());
        String cacheDir = getCacheFileKey(codeKey);
        Object str = readObjectFile(cacheDir);
        if (str == null) {
            return null;
        } else {
            return (String) str;
        }
    }

    public void saveJobCompleteCount(int count) {
        String fileName = getJobCompleteKey();
        writeObjectFile(fileName, Integer.valueOf(count));
    }

    /**
     * Reads the stored count (0 when missing), adds one and writes it at once.
     * decrementJobComplete does the same in the other direction and can go below 0.
     */
    public void incrementJobComplete() {
        String fileName = getJobCompleteKey();
        int count = getJobCompleteCount();
        count++;
        writeObjectFile(fileName, Integer.valueOf(count));
    }

    public void decrementJobComplete() {
        String fileName = getJobCompleteKey();
        int count = getJobCompleteCount();
        count--;
        writeObjectFile(fileName, Integer.valueOf(count));
    }

    /**
     * "" when nothing is stored; SyncInfoTask sends this value to fetch chats newer than it.
     */
    public String getChatTimestamp() {
        Object value = readObjectFile(getChatTimestampKey());
        if (value == null) {
            return "";
        } else {
            return (String) value;
        }
    }

    public AllWorkRecordCountContent getWorkRecordCount() {
        Object value = readObjectFile(getRecordTimestampKey());
        return value == null ? null : (AllWorkRecordCountContent) value;
    }

    public AllWorkRecordCountContent getTotalCountContent() {
        Object value = readObjectFile(getEmailCheckKey());
        return value == null ? null : (AllWorkRecordCountContent) value;
    }

    /**
     * Parses the stored total; missing or unparsable text gives 0.
     */
    public int getTotalCount() {
        AllWorkRecordCountContent emailContent = getTotalCountContent();
        if (emailContent == null) {
            return 0;
        }
        return CommonUtils.parseIntOrDefault(emailContent.getTotal_count(), 0);
    }

    public String getGlobalTimestamp() {
        Object value = readObjectFile(getGlobalTimestampKey());
        if (value == null) {
            return "";
        } else {
            return (String) value;
        }
    }

    public String getTuiguangUrl() {
        Object value = readObjectFile(getTuiguangUrlKey());
        if (value == null) {
            return "";
        } else {
            return (String) value;
        }
    }

    /**
     * A null url is stored as "", so getTuiguangUrl returns "" in both cases.
     */
    public void saveTuiguangUrl(String url) {
        String str = url == null ? "" : url;
        writeObjectFile(getTuiguangUrlKey(), str);
    }

    public int getJobCompleteCount() {
        Object value = readObjectFile(getJobCompleteKey());
        if (value == null) {
            return 0;
        } else {
            return (Integer) value;
        }
    }

    /**
     * Sets the current user and, when the token changed or is null, the token too. A new token
     * changes the user directory, so directories are created right away. An empty token means
     * logout: the socket is closed, memory cleared, and a new connection opened if a user id
     * remains. A new non-empty token resets the session and starts a sync. An unchanged token
     * changes only the user id and reloads nothing, while any non-empty user id triggers a
     * GuestRequest.
     */
    public void switchAccount(String userId, String token, boolean isFg)
    {
        if (userId == null) userId = "";
        currentUserId = userId;
        // A null token enters this branch even when accessToken is already empty, so a null token
        // always counts as a change.
        if (token == null || !token.equals(accessToken))
        {
            if (token == null) token = "";
            accessToken = token;
            createUserDirs();
            
             // token为空表示退出登录
            if (token.equals(""))
            {
                if(socketClient != null)
                {
                    socketClient.disconnect();
                }
                
                clearAll();
                // 有userId时重新建立TCP连接
                if(!currentUserId.equals(""))
                {
                    // connect logs in with the empty token; startGlobalNotify takes the same path
                    // when the token is empty.
                    connect();
                }
            }
            else
            {
                // Records that no relogin is needed, then recreates the app directories before
                // loading.
                AppSettings.putConfigString("RELOGIN_NEED_KEY", "0");
                AppConstants.createAppDirectories();
                resetSession();
                startGlobalNotify(isFg);
            }
        }

        // do not load when userid is empty
        if (!currentUserId.equals(""))
        {
            new GuestRequest().execute2();
        }
    }

    //TCP连接
    public void connect()
    {
        // Replaces socketClient; callers such as switchAccount and startGlobalNotify disconnect
        // the old client before calling this.
        socketClient = new TcpClient(socketHandler);
        socketClient.login(currentUserId, accessToken);
        
        // A GlobalNotifyLoader starts right away, alongside the socket login.
        GlobalNotifyLoader loader = new GlobalNotifyLoader(true);
        loader.execute2();
    }
    
    
    //通讯录变更文件路径
    public String getContactChangeUrl()
    {
        // Keyed by user id only, not by token.
        return currentUserId.equals("") ? "" : AppConstants.XML_DIR + currentUserId + "/contact_change";
    }

    //查询初始化
    private void resetSession()
    {
        // Clears memory, then loads the chat list, the per-chat message files and the bot
        // transcript from the new account's directory. Nothing loads without a user id.
        clearAll();
        if (!currentUserId.equals(""))
        {
            loadChatHistory();
            loadChatCache();
            loadPendingChats();
        }
    }

    //清除所有数据
    public void clearAll()
    {
        // Saving is turned off and the pending flush message and queue are dropped first, so
        // queued writes of the old session are discarded rather than run later.
        saveEnabled = false;
        saveHandler.removeMessages(0);
        pendingSaveItems.clear();
        
        if (groupChatMap != null)
        {
            groupChatMap.clear();
        }
        if (pendingMessages != null)
        {
            pendingMessages.clear();
        }
        if (aiApps != null)
        {
            aiApps.clear();
        }
        if (historyChatList != null)
        {
            historyChatList.clear();
        }

        if (valueCache != null)
        {
            valueCache.clear();
        }
        if(attributeMap != null)
        {
            attributeMap.clear();
        }
        if (groupMemberIds != null)
        {
            groupMemberIds.clear();
        }
        if (adminSets != null)
        {
            adminSets.clear();
        }
        if (customerTagIds != null)
        {
            customerTagIds.clear();
        }
        if (departmentRoles != null)
        {
            departmentRoles.clear();
        }
        if (settingsMap != null)
        {
            settingsMap.clear();
        }

        if (groupUserMap != null)
        {
            groupUserMap.clear();
        }
        if (projectList != null)
        {
            projectList.clear();
        }
        if (archivedProjects != null)
        {
            archivedProjects.clear();
        }
        // Set to null rather than cleared, so getJobList and getCompletedJobs reload from the next
        // account's files on first use.
        jobList = null;
        completedJobs = null;
        if (groupInfoList != null)
        {
            groupInfoList.clear();
        }

        if (contactFavs != null)
        {
            contactFavs.clear();
        }
        groupInfo = null;
        jobDetails = null;
        jobDetails2 = null;
        checkinItem = null;
        if (customerList != null)
        {
            customerList.clear();
        }
        birthdayContent = null;
        if (approverList != null)
        {
            approverList.clear();
        }
        if (checkedIds != null)
        {
            checkedIds.clear();
        }
        if (saleSteps != null)
        {
            saleSteps.clear();
        }
        if(crmCompanies != null)
        {
            crmCompanies.clear();
        }
        if (cacheKeyList != null)
        {
            cacheKeyList.clear();
        }
        if (appConfigItems != null)
        {
            appConfigItems.clear();
        }
        // The app group map, the common include list and the bot actions are set to null so their
        // getters reload them from settings.
        if (appConfigGroups != null)
        {
            appConfigGroups = null;
        }
        if (appConfigCache != null)
        {
            appConfigCache = null;
        }
        if (botActions != null)
        {
            botActions = null;
        }

        // The work-board state and the app config also reload lazily on next use.
        worksInOneDay = null;
        applicationConfig = null;

        // Requests and the sync task in flight are cancelled and their references dropped. A
        // cancelled AsyncTask does not run onPostExecute, so no stale sync result is applied to
        // the new state.
        if (currentSession != null)
        {
            currentSession.cancel();
            currentSession = null;
        }
        if (dataStore != null)
        {
            dataStore.cancel();
            dataStore = null;
        }

        if (activityCallback != null)
        {
            activityCallback.cancel(true);
            activityCallback = null;
        }
        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }
        // reset also drops the cached visit-file tree and zeroes the selected index.
        ChatDataManager.getInstance().reset();
    }

    /**
     * Reads the files in chatBotDir into pendingMessages. saveRecentMessages writes only
     * recentchat there; each file read replaces the list, and a failed read leaves it null.
     */
    private void loadPendingChats()
    {
        if (pendingMessages != null)
        {
            pendingMessages.clear();
        }

        String chatBotDirPath = getChatBotDir();
        File chatBotDir = new File(chatBotDirPath);
        if (chatBotDir.isDirectory())
        {
            File[] botFiles = chatBotDir.listFiles();
            if (botFiles != null)
            {
                for (int i = 0; i < botFiles.length; i++)
                {
                    ArrayList<GroupChatContent> chatmsg = (ArrayList<GroupChatContent>)readObjectFile(botFiles[i].getPath());
                    pendingMessages = chatmsg;
                }
            }
        }
    }

    /**
     * Rebuilds groupChatMap from chatDir, using each file name as the chat key. Empty or
     * unreadable files are skipped, so those chats have no cached list.
     */
    private void loadChatCache()
    {
        groupChatMap.clear();
        String chatDirPath = getChatDir();
        File chatDir = new File(chatDirPath);
        if (chatDir.isDirectory())
        {
            File[] chatFiles = chatDir.listFiles();
            if (chatFiles != null)
            {
                for (int i = 0; i < chatFiles.length; i++)
                {
                    String key = chatFiles[i].getName();
                    ArrayList<GroupChatContent> chatmsg = (ArrayList<GroupChatContent>)readObjectFile(chatFiles[i].getPath());
                    if (chatmsg != null && !chatmsg.isEmpty())
                    {
                        groupChatMap.put(key, chatmsg);
                    }
                }
            }
        }
    }

    /**
     * Turns a chat key into a group. p2p_ and ssl_ keys give a new wrapper around the known user,
     * or null when that user is unknown. Other ids are looked up among the temporary groups first,
     * then in the organization tree. A null or empty id gives null.
     */
    public GroupInfoContent.GroupInfo findGroupInfo(String group_id)
    {
        GroupInfoContent.GroupInfo gi = null;
        if (group_id != null && !group_id.equals(""))
        {
            // 没有群的是p2p聊天
            if (group_id.startsWith("p2p_") || group_id.startsWith("ssl_"))
            {
                // Example: "ssl_u1" becomes "u1"; only the first occurrence of each prefix is
                // removed.
                String uid = group_id.replaceFirst("p2p_", "").replaceFirst("ssl_", "");
                GroupInfoContent.GroupUser u = getGroupUser(uid);
                if (u != null)
                {
                    gi = new GroupInfoContent.GroupInfo();
                    gi.setP2puser(u);
                }
            }
            else
            {
                gi = findGroupById(group_id);
                if (gi == null)
                {
                    gi = getCurrentGroupInfo().getDepartment(group_id);
                }
            }
        }

        return gi;
    }
    
    /**
     * Returns 3 when any of the user's top groups has sub-groups, else 2 when the user is an admin
     * of one of them, else 1. A group with sub-groups ends the loop and overrides an admin match
     * found earlier.
     */
    public int getUserGroupRole()
    {
        int result = 1;
        boolean isTL = false;
        ArrayList<GroupInfoContent.GroupInfo> topList = getTopGroupList();
        if (topList != null)
        {
            for(GroupInfoContent.GroupInfo gi : topList)
            {
                if(gi.getGroup_subs() != null && gi.getGroup_subs().size() > 0)
                {
                    isTL = true;
                    break;
                }
                
                if (gi.getAdminUsers() != null)
                {
                    for(GroupInfoContent.GroupUser user : gi.getAdminUsers())
                    {
                        if (user != null && user.getUser_id().equals(currentUserId))
                        {
                            result = 2;
                        }
                    }
                }
            }
        }
        
        return isTL ? 3 : result;
    }

    /**
     * Uses the session's user id from UserSession, not currentUserId; empty when no tree or no
     * session id exists.
     */
    public ArrayList<GroupInfoContent.GroupInfo> getTopGroupList()
    {
        ArrayList<GroupInfoContent.GroupInfo> result = new ArrayList<GroupInfoContent.GroupInfo>();
        GroupInfoContent.GroupInfo gi = getCurrentGroupInfo();
        String currentId = UserSession.getUserId();
        if (gi != null && !currentId.equals(""))
        {
            result.addAll(gi.getTopGroups(currentId));
        }
        return result;
    }

    /**
     * Walks up from the group through findParentGroup until none is found. The result starts with
     * the group itself and ends at the highest ancestor reached.
     */
    public ArrayList<GroupInfoContent.GroupInfo> getGroupChain(String group_id)
    {
        ArrayList<GroupInfoContent.GroupInfo> result = new ArrayList<GroupInfoContent.GroupInfo>();
        if (group_id != null && !group_id.equals(""))
        {
            GroupInfoContent.GroupInfo gi = findGroupInfo(group_id);
            while (gi != null)
            {
                result.add(gi);
                gi = findParentGroup(gi.getGroup_id());
            }
        }

        return result;
    }

    /**
     * Checks the root, then each group from getChildGroups, and returns the first one whose
     * getSubDepById finds the id. The root itself has no parent, and an id that is not in the tree
     * gives null.
     */
    public GroupInfoContent.GroupInfo findParentGroup(String group_id)
    {
        GroupInfoContent.GroupInfo pgi = null;
        if (group_id != null && !group_id.equals(""))
        {
            GroupInfoContent.GroupInfo topgi = getCurrentGroupInfo();
            if (!topgi.getGroup_id().equals(group_id))
            {
                ArrayList<GroupInfoContent.GroupInfo> topList = topgi.getChildGroups();
                // The root is inserted at the front of the list so it is checked first.
                topList.add(0, topgi);
                for (GroupInfoContent.GroupInfo gi : topList)
                {
                    GroupInfoContent.GroupInfo sgi = gi.getSubDepById(group_id);
                    if (sgi != null)
                    {
                        pgi = gi;
                        break;
                    }
                }
            }
        }

        return pgi;
    }

    public String getGroupDirPath()
    {
        String baseDir = getUserDir();
        String groupDir = "";
        if(!baseDir.equals(""))
        {
            groupDir = baseDir + groupDirKey + "/";
        }
        return groupDir;
    }

    /**
     * Finds the largest last_msg_time in the sync and moves the chat timestamp forward to it.
     * Example: times 5, 12 and 9 save 12. Unparsable times count as 0, and a maximum of 0 writes
     * nothing.
     */
    private void saveLastMsgTime(ArrayList<CompanySyncChatContent> chatlist)
    {
        long maxTime = 0;
        for (CompanySyncChatContent sc : chatlist)
        {
            long currentTime = CommonUtils.parseLongOrDefault(sc.getLast_msg_time(), 0);
            maxTime = currentTime > maxTime ? currentTime : maxTime;
        }

        if (maxTime != 0)
        {
            updateChatTimestamp("" + maxTime);
        }
    }

    /**
     * Sets rid on every message of the non-p2p chats to the chat's group id, so later steps that
     * read getRid find the chat.
     */
    private void assignGroupIds(ArrayList<CompanySyncChatContent> chatlist)
    {
        if (chatlist != null)
        {
            for (CompanySyncChatContent sc : chatlist)
            {
                if(sc.getP2puser() == null) //p2p的跳过
                {
                    //获取每一条聊天里面的MessageList
                    List<GroupChatContent> msgs = sc.getMsg_list();
                    if (msgs != null)
                    {
                        for (GroupChatContent m : msgs)
                        {
                            m.setRid(sc.getGroup_id());
                        }
                    }
                }
            }
        }
    }

    /**
     * A null list keeps the current set; a non-null list replaces it, skipping null and empty ids.
     * The badges refresh in both cases.
     */
    private void updateContactKeys(ArrayList<String> keys)
    {
        if (keys != null)
        {
            attributeMap.clear();
            for (String k : keys)
            {
                if (k != null && !k.equals(""))
                {
                    attributeMap.put(k, "");
                }
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Each entry is split into a module key (stripUnderscoreSuffix) and an id (extractIdFromKey),
     * and the id is added to that key's set. A null list keeps the current map.
     */
    private void updateGroupModules(ArrayList<String> module_groups)
    {
        if (module_groups != null)
        {
            departmentRoles.clear();

            for (String group : module_groups)
            {
                if (group != null && !group.equals(""))
                {
                    String key = CommonUtils.stripUnderscoreSuffix(group);
                    String value = CommonUtils.extractIdFromKey(group);

                    Set<String> m = departmentRoles.get(key);
                    if (m == null)
                    {
                        m =  new HashSet<String>();
                        departmentRoles.put(key, m);
                    }

                    m.add(value);
                }
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Replaces the table map with one set per module. Modules with no ids get no entry, so
     * countTableAppIds returns 0 for them; a null list keeps the current map.
     */
    private void updateTableAppIds(ArrayList<TableFeedItemContent> list)
    {
        if (list != null)
        {
            groupMemberIds.clear();

            for (TableFeedItemContent item : list)
            {
                if (item.getIds() == null || item.getIds().isEmpty())
                {
                    continue;
                }

                Set<String> ids = new HashSet<String>();
                ids.addAll(item.getIds());
                groupMemberIds.put(item.getModule(), ids);
            }
        }
        
        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Callers pass the module without the table prefix, which is added back here; dispatchMessage
     * strips it from the push first.
     */
    public void addTableAppId(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix() + module;
        Set<String> mids = null;
        if (groupMemberIds.containsKey(sid))
        {
            mids = groupMemberIds.get(sid);
        }
        else
        {
            mids =  new HashSet<String>();
            groupMemberIds.put(sid, mids);
        }

        mids.add(id);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public int countTableAppIds(String module)
    {
        Set<String> mids = null;
        String sid = ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix() + module;
        if (groupMemberIds.containsKey(sid))
        {
            mids = groupMemberIds.get(sid);
            if (mids != null)
            {
                return mids.size();
            }
        }
        return 0;
    }

    /**
     * Removing the last id drops the module's entry, so the map holds no empty sets.
     */
    public void removeTableAppId(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix() + module;
        Set<String> mids = null;
        if (groupMemberIds.containsKey(sid))
        {
            mids = groupMemberIds.get(sid);
            mids.remove(id);
            if (mids.isEmpty())
            {
                groupMemberIds.remove(sid);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public boolean hasTableAppId(String module, String id)
    {
        boolean result = false;
        String sid = ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix() + module;
        if (groupMemberIds.containsKey(sid))
        {
            result = groupMemberIds.get(sid).contains(id);
        }

        return result;
    }

    /**
     * Same rebuild as updateTableAppIds, for iflow items.
     */
    private void updateIflowAppIds(ArrayList<TableFeedItemContent> list)
    {
        if (list != null)
        {
            adminSets.clear();

            for (TableFeedItemContent item : list)
            {
                if (item.getIds() == null || item.getIds().isEmpty())
                {
                    continue;
                }

                Set<String> mids = new HashSet<String>();
                mids.addAll(item.getIds());
                adminSets.put(item.getModule(), mids);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Same rebuild as updateTableAppIds, for iflow identify ids.
     */
    private void updateIflowAppFlags(ArrayList<TableFeedItemContent> list)
    {
        if (list != null)
        {
            customerTagIds.clear();

            for (TableFeedItemContent item : list)
            {
                if (item.getIds() == null || item.getIds().isEmpty())
                {
                    continue;
                }

                Set<String> mids = new HashSet<String>();
                mids.addAll(item.getIds());
                customerTagIds.put(item.getModule(), mids);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public void addIflowAppId(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        Set<String> mids = null;
        if (adminSets.containsKey(sid))
        {
            mids = adminSets.get(sid);
        }
        else
        {
            mids =  new HashSet<String>();
            adminSets.put(sid, mids);
        }

        mids.add(id);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public void addIflowAppFlag(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        Set<String> mids = null;
        if (customerTagIds.containsKey(sid))
        {
            mids = customerTagIds.get(sid);
        }
        else
        {
            mids =  new HashSet<String>();
            customerTagIds.put(sid, mids);
        }

        mids.add(id);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Unlike the table and iflow helpers, the group key is used as given, with no prefix added.
     */
    public void addGroupModule(String group, String module)
    {
        Set<String> mids = null;
        if (departmentRoles.containsKey(group))
        {
            mids = departmentRoles.get(group);
        }
        else
        {
            mids =  new HashSet<String>();
            departmentRoles.put(group, mids);
        }

        mids.add(module);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Pins a key and refreshes the badges; pinning an existing key changes nothing in the set.
     */
    public void pinKey(String key)
    {
        settingsMap.put(key, "");

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public void unpinKey(String key)
    {
        settingsMap.remove(key);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Counts the iflow item ids of a module, using the same prefixed key as addIflowAppId.
     */
    public int countIflowAppIds(String module)
    {
        Set<String> mids = null;
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        if (adminSets.containsKey(sid))
        {
            mids = adminSets.get(sid);
            if (mids != null)
            {
                return mids.size();
            }
        }
        return 0;
    }

    public int countIflowAppFlags(String module)
    {
        Set<String> mids = null;
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        if (customerTagIds.containsKey(sid))
        {
            mids = customerTagIds.get(sid);
            if (mids != null)
            {
                return mids.size();
            }
        }
        return 0;
    }

    public int countGroupModules(String group)
    {
        Set<String> m = null;
        if (departmentRoles.containsKey(group))
        {
            m = departmentRoles.get(group);
            if (m != null)
            {
                return m.size();
            }
        }
        return 0;
    }

    public int countPinnedKeys()
    {
        return settingsMap.size();
    }

    public void removeIflowAppId(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        Set<String> mids = null;
        if (adminSets.containsKey(sid))
        {
            mids = adminSets.get(sid);
            mids.remove(id);
            if (mids.isEmpty())
            {
                adminSets.remove(sid);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public void removeIflowAppFlag(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        Set<String> mids = null;
        if (customerTagIds.containsKey(sid))
        {
            mids = customerTagIds.get(sid);
            mids.remove(id);
            if (mids.isEmpty())
            {
                customerTagIds.remove(sid);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Removing the last module of a group drops the group's entry.
     */
    public void removeGroupModule(String group, String module)
    {
        if (departmentRoles.containsKey(group))
        {
            Set<String> ms = departmentRoles.get(group);
            ms.remove(module);
            if (ms.isEmpty())
            {
                departmentRoles.remove(group);
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public boolean hasIflowAppId(String module, String id)
    {
        boolean result = false;
        String sid = ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix() + module;
        if (adminSets.containsKey(sid))
        {
            result = adminSets.get(sid).contains(id);
        }

        return result;
    }

    public void removeContactKey(String key)
    {
        attributeMap.remove(key);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public int countContactKeys()
    {
        return attributeMap.size();
    }

    public void addContactKey(String key)
    {
        if(key != null && !key.equals(""))
        {
            attributeMap.put(key, "");

            CommonUtils.notifyWorkItemsChangedAndRefresh();
        }
    }

    public HashMap<String, String> getContactKeys()
    {
        return attributeMap;
    }

    private void updateReadMarks(ArrayList<String> keys)
    {
        if (keys != null)
        {
            valueCache.clear();
            for (String k : keys)
            {
                if (k != null && !k.equals(""))
                {
                    valueCache.put(k, "");
                }
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * Ignores null and empty keys.
     */
    public void markRead(String key)
    {
        if(key != null && !key.equals(""))
        {
            // 写入内存
            valueCache.put(key, "");
            // 通知数字发生变化
            CommonUtils.notifyWorkItemsChangedAndRefresh();
        }
    }

    /**
     * Marks each listed message id as read in the secure chat with the sender, matching the first
     * cached message with that mid. An open private chat then receives event 14 with the chat key.
     * Nothing happens when that chat has no cached messages.
     */
    private void markSslRead(GroupChatContent message)
    {
        if (message.getParams() != null && message.getParams().getMsg_ids() != null)
        {
            ArrayList<GroupChatContent> chatlist = groupChatMap.get("ssl_" + message.getFrom());
            if (chatlist != null && !chatlist.isEmpty())
            {
                for (String mid : message.getParams().getMsg_ids())
                {
                    for (GroupChatContent gc : chatlist)
                    {
                        if (gc.getMid().equals(mid))
                        {
                            gc.setSslRead(true);
                            break;
                        }
                    }
                }

                if (GroupsBaseActivity.topActivity != null && (GroupsBaseActivity.topActivity instanceof PrivateChatActivity))
                {
                    GroupsBaseActivity.topActivity.onBroadcastEvent(14, "ssl_" + message.getFrom());
                }
            }
        }
    }

    public void removeReadMark(String key)
    {
        valueCache.remove(key);

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    public void clearReadMarks()
    {
        valueCache.clear();

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }

    /**
     * With a module prefix, removes the marks that start with it. When getModulePrefix gives no
     * prefix, it removes the marks containing no underscore instead.
     */
    public void clearReadMarksByPrefix(String prefix)
    {
        String sPrefix = AppConstants.getModulePrefix(prefix);
        Iterator<Map.Entry<String, String>> i = valueCache.entrySet().iterator();
        while (i.hasNext())
        {
            String key = i.next().getKey();
            if (!sPrefix.equals(""))
            {
                if (key.startsWith(sPrefix))
                {
                    i.remove();
                    continue;
                }
            }
            else
            {
                if (!key.contains("_"))
                {
                    i.remove();
                    continue;
                }
            }
        }

        CommonUtils.notifyWorkItemsChangedAndRefresh();
    }
	/**
	 * Selects keys with the same rule as clearReadMarksByPrefix but returns them instead of
	 * removing them.
	 */
	public ArrayList<String> findKeysWithPrefix(String module) {
	    ArrayList<String> results = new ArrayList<>();
	    String prefix = AppConstants.getModulePrefix(module);
	    for (Map.Entry<String, String> entry : valueCache.entrySet()) {
	        String key = entry.getKey();
	        if (prefix.equals("")) {
	            if (!key.contains("_")) {
	                results.add(key);
	            }
	        } else {
	            if (key.startsWith(prefix)) {
	                results.add(key);
	            }
	        }
	    }
	    return results;
	}

	public int getValueCount() {
		return valueCache.size();
	}
	/**
	 * These getters return the live maps, so a caller's edits change the stored state without
	 * refreshing the badges.
	 */
	public HashMap<String, Set<String>> getDepartmentUsers() {
		return groupMemberIds;
	}
	public HashMap<String, Set<String>> getDepartmentLeaders() {
		return adminSets;
	}
	public HashMap<String, Set<String>> getDepartmentTags() {
		return customerTagIds;
	}
	public HashMap<String, Set<String>> getDepartmentRoles() {
		return departmentRoles;
	}
	public HashMap<String, String> getValueMap() {
		return valueCache;
	}
	
	public HashMap<String, String> getKeyCache() {
	    return settingsMap;
	}
	
	/**
	 * Merges the sync's messages into groupChatMap. A chat seen for the first time gets an empty
	 * list and is saved even without messages. Fewer than 30 messages are appended to the cached
	 * ones; 30 or more replace the cached list. Vote totals are then applied, and changed chats
	 * get a delayed save.
	 */
	private void syncCompanyChats(ArrayList<CompanySyncChatContent> list) {
		for (CompanySyncChatContent chatSync : list) {
			ArrayList<GroupChatContent> chats = groupChatMap.get(chatSync.getGroup_id());
			boolean needSave = false;
			if (chats == null) {
				chats = new ArrayList<GroupChatContent>();
				groupChatMap.put(chatSync.getGroup_id(), chats);
				needSave = true;
			}
			if (chatSync.getMsg_list() != null && !chatSync.getMsg_list().isEmpty()) {
				// Messages are added in reverse order of the sync list. Example: [m3, m2, m1] is
				// appended as m1, m2, m3 after the cached ones.
				if (chatSync.getMsg_list().size() < 30) {
					for (int i = chatSync.getMsg_list().size() - 1; i >= 0; i--) {
						chats.add(chatSync.getMsg_list().get(i));
					}
					needSave = true;
				} else {
					chats.clear();
					for (int i = chatSync.getMsg_list().size() - 1; i >= 0; i--) {
						chats.add(chatSync.getMsg_list().get(i));
					}
					needSave = true;
				}
			}

			// A vote item replaces the counts of the message with that mid, or of a forwarded
			// message's source; an empty count leaves the old value.
			if (chatSync.getVote_list() != null && !chatSync.getVote_list().isEmpty()) {
				for (CompanySyncChatContent.VoteItem voteItem : chatSync.getVote_list()) {
					for (GroupChatContent chatItem : chats) {
						if (chatItem.getParams() != null && chatItem.getParams().getSource_msg() != null) {
							if (voteItem.getMid().equals(chatItem.getParams().getSource_msg().getMid())) {
								if (!voteItem.getVote_count().equals("")) {
									chatItem.getParams().getSource_msg().setVote_count(voteItem.getVote_count());
								}
								if (!voteItem.getVote_down_count().equals("")) {
									chatItem.getParams().getSource_msg().setVote_down_count(voteItem.getVote_down_count());
								}
								if (!voteItem.getVote_middle_count().equals("")) {
									chatItem.getParams().getSource_msg().setVote_middle_count(voteItem.getVote_middle_count());
								}
							}
							// A forwarded message in the list always marks the group for saving.
							needSave = true;
						} else if (voteItem.getMid().equals(chatItem.getMid())) {
							needSave = true;
							if (!voteItem.getVote_count().equals("")) {
								chatItem.setVote_count(voteItem.getVote_count());
							}
							if (!voteItem.getVote_down_count().equals("")) {
								chatItem.setVote_down_count(voteItem.getVote_down_count());
							}
							if (!voteItem.getVote_middle_count().equals("")) {
								chatItem.setVote_middle_count(voteItem.getVote_middle_count());
							}
						}
					}
				}
			}

			if (needSave) {
				scheduleChatSave(chatSync.getGroup_id());
			}
		}
	}

	/**
	 * Adds to latestList every cached message whose mid it lacks, sorts it in GroupChatContent's
	 * natural order and installs it as the cached list. The list passed in is changed and kept, so
	 * later changes by the caller show in the cache. Nothing is saved here.
	 */
	public void mergeGroupChat(String key, ArrayList<GroupChatContent> latestList) {
		ArrayList<GroupChatContent> existing = groupChatMap.get(key);
		if (existing != null && !existing.isEmpty()) {
			for (GroupChatContent chat : existing) {
				boolean found = false;
				for (GroupChatContent fetched : latestList) {
					if (chat.getMid().equals(fetched.getMid())) {
						found = true;
						break;
					}
				}
				if (!found) {
					latestList.add(chat);
				}
			}
		} else {
			groupChatMap.put(key, latestList);
		}
		Collections.sort(latestList);
		groupChatMap.put(key, latestList);
	}

	/**
	 * Queues the chat's file write, keeping at most the last 30 messages. Up to 30 the live list
	 * is queued and saveHandler copies it later; above that a new list is built. Example: 45
	 * messages save indices 15 to 44.
	 */
	public void saveGroupChatMessages(String groupId) {
		ArrayList<GroupChatContent> chats = groupChatMap.get(groupId);
		if (chats == null) {
			return;
		}
		String filePath = getChatDir() + groupId;
		int size = chats.size();
		if (size <= 30) {
			queueObjectSave(filePath, chats);
		} else {
			ArrayList<GroupChatContent> recent = new ArrayList<GroupChatContent>();
			for (int i = size - 30; i < size; i++) {
				recent.add(chats.get(i));
			}
			queueObjectSave(filePath, recent);
		}
	}

	// Saves are delayed and collapsed per group; secure chats are not stored.
	public void scheduleChatSave(String groupId) {
		if (groupId.startsWith("ssl_")) {
			return;
		}
		// The hashCode is the message what, so a burst of posts for one chat saves once, 1.5 s
		// after the first post. The save reads the list when it runs, so messages added meanwhile
		// are included.
		int msgWhat = groupId.hashCode();
		Message msg = delayedKeyHandler.obtainMessage();
		msg.obj = groupId;
		msg.what = msgWhat;
		delayedKeyHandler.sendMessageDelayed(msg, 1500L);
	}

	public void scheduleRecentSave() {
		Message msg = refreshHandler.obtainMessage();
		refreshHandler.sendMessageDelayed(msg, 1500L);
	}

	/**
	 * Same rule as saveGroupChatMessages for the bot transcript, capped at the last 20. Without a
	 * user directory the path is empty and the later write fails quietly.
	 */
	public void saveRecentMessages() {
		if (pendingMessages == null) {
			return;
		}
		String filePath = getChatBotDir().equals("") ? "" : getChatBotDir() + "recentchat";
		int size = pendingMessages.size();
		if (size <= 20) {
			queueObjectSave(filePath, pendingMessages);
		} else {
			ArrayList<GroupChatContent> recent = new ArrayList<GroupChatContent>();
			for (int i = size - 20; i < size; i++) {
				recent.add(pendingMessages.get(i));
			}
			queueObjectSave(filePath, recent);
		}
	}

	/**
	 * Sets the transcript to null (addMessage and getMessages recreate it) and at once writes a
	 * serialized null over recentchat.
	 */
	public void clearRecentMessages() {
		pendingMessages = null;
		String filePath = getChatBotDir().equals("") ? "" : getChatBotDir() + "recentchat";
		queueObjectSave(filePath, null);
	}

	/**
	 * Reads the file only when the in-memory history is empty; a missing file keeps the empty
	 * history.
	 */
	public AiChatHistroyContent getAiChatHistory() {
		if (aiChatHistory != null && !aiChatHistory.getData().isEmpty()) {
			return aiChatHistory;
		}
		String filePath = getChatBotSendDir();
		Object obj = readObjectFile(filePath);
		if (obj != null) {
			aiChatHistory = (AiChatHistroyContent) obj;
		}
		return aiChatHistory;
	}

	/**
	 * Skips a text already stored and keeps the last 20 by dropping the oldest; the 21st distinct
	 * text removes entry 0. It works on the in-memory history, which has not been loaded from disk
	 * unless getAiChatHistory ran first.
	 */
	public void addAiChatMessage(String message) {
		String filePath = getChatBotSendDir();
		if (!aiChatHistory.getData().contains(message)) {
			aiChatHistory.getData().add(message);
			if (aiChatHistory.getData().size() > 20) {
				aiChatHistory.getData().remove(0);
			}
			queueObjectSave(filePath, aiChatHistory);
		}
	}

	public void clearAiChatHistory() {
		String filePath = getChatBotSendDir();
		aiChatHistory.getData().clear();
		queueObjectSave(filePath, null);
	}

	/**
	 * For the group and every descendant, parent before children: drops its chat and chat-list
	 * entry, applies updateGroupInfo, and removes its favourites and projects.
	 */
	private void removeGroupTree(GroupInfoContent.GroupInfo current) {
		removeGroupChat(current.getGroup_id());
		updateGroupInfo(current);
		removeContactFav(current.getGroup_id(), "");
		removeProjectsOfGroup(current.getGroup_id());
		if (current.getGroup_subs() != null) {
			for (GroupInfoContent.GroupInfo child : current.getGroup_subs()) {
				removeGroupTree(child);
			}
		}
	}

	/**
	 * Removes the chat from the chat list and its cached messages, then refreshes an open chat
	 * list screen. The chat's file in chatDir is not deleted here. An empty id does nothing.
	 */
	public void removeGroupChat(String groupId) {
		if (groupId.equals("")) {
			return;
		}
		removeChatHistory(groupId);
		if (groupChatMap.containsKey(groupId)) {
			groupChatMap.remove(groupId);
		}
		if (GroupsBaseActivity.topActivity != null
				&& GroupsBaseActivity.topActivity instanceof NewChatActivity) {
			GroupsBaseActivity.topActivity.onCustomEvent(null);
		}
	}

	public void removeGroupChatCache(String groupId) {
		if (groupChatMap.containsKey(groupId)) {
			groupChatMap.remove(groupId);
		}
	}

	/**
	 * Temporary groups (is_temp "1") are dropped from the temp list. For a department, each member
	 * is moved out, which puts members left in no department into the no-department group. If the
	 * current user lands there, the memory-only projects are cleared. The tree is then saved.
	 */
	public void updateGroupInfo(GroupInfoContent.GroupInfo group) {
		if (group == null) {
			return;
		}
		if (group.getIs_temp().equals("1")) {
			removeGroupById(group.getGroup_id());
		} else {
			if (group.getGroup_users() != null) {
				// Iterates a copy because moveUserOutOfDepartment removes users from this group's
				// own list.
				ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
				members.addAll(group.getGroup_users());
				for (GroupInfoContent.GroupUser user : members) {
					moveUserOutOfDepartment(user.getUser_id(), group.getGroup_id());
					if (user.getUser_id().equals(currentUserId)
							&& getCurrentGroupInfo().getNoDepartment().getUser(currentUserId) != null) {
						clearTempProjects();
					}
				}
			}
			setRootGroup(getCurrentGroupInfo());
		}
	}

	/**
	 * Temporary groups, and any group when notifyUpdate is false, only lose their chat and go
	 * through updateGroupInfo. Otherwise the department is removed from the tree, the tree is
	 * saved, and the whole subtree is cleaned by removeGroupTree. Unknown ids do nothing.
	 */
	public void deleteGroup(String groupId, boolean notifyUpdate) {
		GroupInfoContent.GroupInfo group = findGroupInfo(groupId);
		if (group != null) {
			if (group.getIs_temp().equals("1") || !notifyUpdate) {
				removeGroupChat(groupId);
				updateGroupInfo(group);
			} else {
				getCurrentGroupInfo().delDepartment(group.getGroup_id());
				setRootGroup(getCurrentGroupInfo());
				removeGroupTree(group);
			}
		}
	}

	/**
	 * Queues the live chat list; saveHandler copies it when the flush runs.
	 */
	public void saveChatHistory() {
		String filePath = getChatOrderKey();
		queueObjectSave(filePath, historyChatList);
	}

	public String getChatOrderKey() {
		String userDir = getUserDir();
		if (userDir.equals("")) {
			return "";
		}
		return userDir + "chatorder";
	}

	/**
	 * Copies into the existing historyChatList instead of replacing it, so references held
	 * elsewhere stay valid.
	 */
	private void loadChatHistory() {
		String filePath = getChatOrderKey();
		Object obj = readObjectFile(filePath);
		historyChatList.clear();
		if (obj == null) {
			return;
		}
		ArrayList<HistoryChatListContentEx> items = (ArrayList<HistoryChatListContentEx>) obj;
		if (items == null || items.size() == 0) {
			return;
		}
		for (HistoryChatListContentEx item : items) {
			historyChatList.add(item);
		}
	}

	/**
	 * Skips entries without group info, so a chat whose group is unknown locally is never
	 * returned.
	 */
	public HistoryChatListContentEx findChatHistory(String groupId) {
		HistoryChatListContentEx result = null;
		for (HistoryChatListContentEx chat : historyChatList) {
			if (chat.getGroup_info() == null) {
				continue;
			}
			if (chat.getGroupId().equals(groupId)) {
				result = chat;
				break;
			}
		}
		return result;
	}

	/**
	 * Removes only the first entry with this id, then saves and refreshes the badges. The loop
	 * breaks right after the removal, so the iterator is not used on the changed list.
	 */
	public void removeChatHistory(String groupId) {
		for (HistoryChatListContentEx item : historyChatList) {
			if (item.getGroupId().equals(groupId)) {
				historyChatList.remove(item);
				saveChatHistory();
				CommonUtils.notifyWorkItemsChanged();
				break;
			}
		}
	}

	/**
	 * Drops entries whose group info is null. When any were dropped, it saves the trimmed list and
	 * refreshes the badges, then returns the live list.
	 */
	public ArrayList<HistoryChatListContentEx> getValidChatHistory() {
		ArrayList<HistoryChatListContentEx> validList = new ArrayList<HistoryChatListContentEx>();
		if (historyChatList != null) {
			for (HistoryChatListContentEx item : historyChatList) {
				if (item.getGroup_info() != null) {
					validList.add(item);
				}
			}
			if (validList.size() != historyChatList.size()) {
				historyChatList.clear();
				historyChatList.addAll(validList);
				saveChatHistory();
				CommonUtils.notifyWorkItemsChanged();
			}
		}
		return historyChatList;
	}

	/**
	 * Replaces any existing secure-chat entry for the same user with a new entry at the end of the
	 * list.
	 */
	private void addSslChat(SslChatListContent.SslItemContent chatItem) {
		for (HistoryChatListContentEx chat : historyChatList) {
			if (chat.getSsl_chat() == null) {
				continue;
			}
			if (chat.getGroupId().equals("ssl_" + chatItem.getP2puser().getUser_id())) {
				historyChatList.remove(chat);
				break;
			}
		}
		HistoryChatListContentEx chatList = new HistoryChatListContentEx();
		chatList.setSsl_chat(chatItem);
		chatList.setGroupId("ssl_" + chatItem.getP2puser().getUser_id());
		historyChatList.add(chatList);
	}

	/**
	 * Rebuilds the chat list from the sync, in the sync's order. Each synced chat of a known group
	 * gets a new entry whose last chat is the newest of the old one and the synced messages. Its
	 * unread count adds the synced messages others sent. Unknown-locally chats without messages
	 * are skipped. Existing secure-chat entries whose user is still known are kept after them, and
	 * all other old entries are dropped.
	 */
	private void mergeCompanyChats(ArrayList<CompanySyncChatContent> list) {
		ArrayList<HistoryChatListContentEx> rebuilt = new ArrayList<HistoryChatListContentEx>();
		int msgCount = 0;
		for (CompanySyncChatContent chatSync : list) {
			GroupInfoContent.GroupInfo group = findGroupInfo(chatSync.getGroup_id());
			if (group == null) {
				continue;
			}
			HistoryChatListContentEx existing = findChatHistory(chatSync.getGroup_id());
			if (existing == null && (chatSync.getMsg_list() == null || chatSync.getMsg_list().isEmpty())) {
				continue;
			}
			HistoryChatListContentEx newChat = new HistoryChatListContentEx();
			newChat.setGroupId(chatSync.getGroup_id());
			newChat.setLast_chat(existing != null ? existing.getLast_chat() : null);
			List<GroupChatContent> syncMsgs = chatSync.getMsg_list() != null ? chatSync.getMsg_list() : new ArrayList<GroupChatContent>();
			for (GroupChatContent sync : syncMsgs) {
				// Times are compared as numbers, and an unparsable time counts as 0, so it never
				// replaces a parsed one.
				if (newChat.getLast_chat() == null || CommonUtils.parseLongOrDefault(sync.getTime(), 0L)
						> CommonUtils.parseLongOrDefault(newChat.getLast_chat().getTime(), 0L)) {
					newChat.setLast_chat(sync);
				}
			}
			if (existing != null) {
				msgCount = 0;
				// Example: an existing count of 2 and three synced messages, one of them from the
				// user, give 4.
				for (GroupChatContent sync : syncMsgs) {
					// A task notice counts only when its msg_from_user is someone else; any other
					// message counts when its sender is someone else.
					if (!sync.getFrom().equals(currentUserId)
							&& (!isTaskNotice(sync) || !sync.getParams().getMsg_from_user().equals(currentUserId))) {
						msgCount++;
					}
				}
				newChat.setNew_message_count(existing.getNew_message_count() + msgCount);
			} else {
				msgCount = 0;
				for (GroupChatContent sync : syncMsgs) {
					if (!sync.getFrom().equals(currentUserId)
							&& (!isTaskNotice(sync) || !sync.getParams().getMsg_from_user().equals(currentUserId))) {
						msgCount++;
					}
				}
				newChat.setNew_message_count(msgCount);
			}
			rebuilt.add(newChat);
		}
		for (HistoryChatListContentEx existing : historyChatList) {
			if (existing.getSsl_chat() != null) {
				if (findGroupInfo(existing.getGroupId()) != null) {
					rebuilt.add(existing);
				}
			}
		}
		historyChatList.clear();
		historyChatList.addAll(rebuilt);
		saveChatHistory();
	}

	/**
	 * Moves each known secure chat to the front, updating its entry or creating one. Items are
	 * processed in order, so the last item of the list ends up first. Chats whose user is unknown
	 * are skipped, and the list is saved once at the end.
	 */
	private void updateSslChats(ArrayList<SslChatListContent.SslItemContent> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		for (SslChatListContent.SslItemContent chatItem : list) {
			GroupInfoContent.GroupInfo group = findGroupInfo("ssl_" + chatItem.getP2puser().getUser_id());
			if (group == null) {
				continue;
			}
			boolean found = false;
			for (HistoryChatListContentEx existing : historyChatList) {
				if (existing.getSsl_chat() == null) {
					continue;
				}
				if (existing.getGroupId().equals("ssl_" + chatItem.getP2puser().getUser_id())) {
					existing.setSsl_chat(chatItem);
					historyChatList.remove(existing);
					historyChatList.add(0, existing);
					found = true;
					break;
				}
			}
			if (!found) {
				HistoryChatListContentEx newChat = new HistoryChatListContentEx();
				newChat.setSsl_chat(chatItem);
				newChat.setGroupId("ssl_" + chatItem.getP2puser().getUser_id());
				historyChatList.add(0, newChat);
			}
		}
		saveChatHistory();
	}

	/**
	 * Loads the hometask file into a new list on first call and then returns that same live list.
	 * synchronized covers only this lazy load, not later edits by callers.
	 */
	public synchronized ArrayList<JobListContent.JobItemContent> getJobList() {
		if (jobList != null) {
			return jobList;
		}
		jobList = new ArrayList<JobListContent.JobItemContent>();
		Object obj = readObjectFile(getHomeTaskKey());
		if (obj != null) {
			ArrayList<JobListContent.JobItemContent> items = (ArrayList<JobListContent.JobItemContent>) obj;
			if (items != null) {
				jobList.addAll(items);
			}
		}
		return jobList;
	}

	/**
	 * Sorts the live list with RemindSortComparator on every call, so callers holding the list see
	 * its order change.
	 */
	public synchronized ArrayList<JobListContent.JobItemContent> getCompletedJobs() {
		if (completedJobs == null) {
			completedJobs = new ArrayList<JobListContent.JobItemContent>();
			Object obj = readObjectFile(getFollowTaskKey());
			if (obj != null) {
				ArrayList<JobListContent.JobItemContent> items = (ArrayList<JobListContent.JobItemContent>) obj;
				if (items != null) {
					completedJobs.addAll(items);
				}
			}
		}
		Collections.sort(completedJobs, new JobListContent.RemindSortComparator());
		return completedJobs;
	}

	// Local job details come first, followed by the stored job list.
	public ArrayList<JobListContent.JobItemContent> getOpenJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobDetailResultContent.JobDetailContent> details = new ArrayList<JobDetailResultContent.JobDetailContent>();
		List<JobDetailResultContent.JobDetailContent> localDetails = getOfflineCreateTasks();
		if (localDetails != null) {
			details.addAll(localDetails);
		}
		if (!details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.convertToJobItem(detail);
				// Both filters come from CommonUtils: the job must be active for the user and its
				// reminder due (the true argument). The final sort discards the insertion order.
				if (CommonUtils.isJobActiveForUser(job) && CommonUtils.isJobReminderDue(job, true)) {
					result.add(0, job);
				}
			}
		}
		jobs.addAll(getJobList());
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isJobActiveForUser(job) && CommonUtils.isJobReminderDue(job, true)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.RemindSortComparator());
		return result;
	}

	/**
	 * Same as getOpenJobs, but keeps the jobs isJobNotDue accepts.
	 */
	public ArrayList<JobListContent.JobItemContent> getDoneJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = getJobList();
		List<JobDetailResultContent.JobDetailContent> details = getOfflineCreateTasks();
		if (details != null && !details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.convertToJobItem(detail);
				if (CommonUtils.isJobActiveForUser(job) && CommonUtils.isJobNotDue(job)) {
					result.add(0, job);
				}
			}
		}
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isJobActiveForUser(job) && CommonUtils.isJobNotDue(job)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.RemindSortComparator());
		return result;
	}

	/**
	 * Draws from the home list and the offline tasks, not from the followed list, and keeps the
	 * jobs the current user follows.
	 */
	public ArrayList<JobListContent.JobItemContent> getFollowedJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = getJobList();
		List<JobDetailResultContent.JobDetailContent> details = getOfflineCreateTasks();
		if (details != null && !details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.convertToJobItem(detail);
				if (CommonUtils.isFollowedByCurrentUser(job)) {
					result.add(0, job);
				}
			}
		}
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isFollowedByCurrentUser(job)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.RemindSortComparator());
		return result;
	}

	// Jobs in the stored job list to which the current user added other owners.
	public ArrayList<JobListContent.JobItemContent> getProcessingJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		for (JobListContent.JobItemContent job : getJobList()) {
			if (job.isMyAddOwnerJob()) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.RemindSortComparator());
		return result;
	}

    /**
     * Puts the job into each list it qualifies for: the home list when it is active for the user,
     * the followed list when the user follows it. An existing entry with the same id is removed
     * and the new one appended, then the list is saved. A job that no longer qualifies stays in a
     * list it was already in.
     */
    public void addOrUpdateJob(JobItemContent jobItem) {
        ArrayList<JobItemContent> jobList;
        boolean exist;
        if (jobItem != null) {
            if (CommonUtils.isJobActiveForUser(jobItem)) {
                JobItemContent jobTmp = null;
                ArrayList<JobItemContent> jobList2 = getJobList();
                if (jobList2 != null) {
                    exist = false;
                    Iterator<JobItemContent> it = jobList2.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            JobItemContent job = it.next();
                            if (job.getId().equals(jobItem.getId())) {
                                jobTmp = job;
                                exist = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // getJobList never returns null, so the else branch below is never taken for
                    // the home list.
                    if (exist && jobList2 != null && jobTmp != null) {
                        jobList2.remove(jobTmp);
                    }
                    jobList = jobList2;
                } else {
                    jobList = new ArrayList();
                }
                jobList.add(jobItem);
                saveHomeTasks(jobList);
            }
            if (CommonUtils.isFollowedByCurrentUser(jobItem)) {
                JobItemContent jobTmp2 = null;
                ArrayList<JobItemContent> jobList3 = getCompletedJobs();
                if (jobList3 != null) {
                    exist = false;
                    Iterator<JobItemContent> it2 = jobList3.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            JobItemContent job2 = it2.next();
                            if (job2.getId().equals(jobItem.getId())) {
                                jobTmp2 = job2;
                                exist = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (exist && jobList3 != null && jobTmp2 != null) {
                        jobList3.remove(jobTmp2);
                    }
                } else {
                    jobList3 = new ArrayList();
                }
                jobList3.add(jobItem);
                savePendingTasks(jobList3);
            }
        }
    }

    /**
     * Ids starting with offline are looked up only among the offline-created tasks, and the
     * removed detail is returned. Other ids are removed from both the home and the followed lists.
     * The followed entry is returned when found, else the home entry, else null.
     */
    public Object removeJobItem(String jobId) {
        JobDetailResultContent.JobDetailContent jobTobeRemoved;
        JobItemContent jobTobeRemoved2;
        boolean exist;
        if (jobId.startsWith("offline")) {
            List<JobDetailResultContent.JobDetailContent> offlineTasks = getOfflineCreateTasks();
            if (offlineTasks != null) {
                Iterator<JobDetailResultContent.JobDetailContent> it = offlineTasks.iterator();
                while (true) {
                    if (it.hasNext()) {
                        JobDetailResultContent.JobDetailContent task = it.next();
                        if (task.getId().equals(jobId)) {
                            jobTobeRemoved = task;
                            break;
                        }
                    } else {
                        jobTobeRemoved = null;
                        break;
                    }
                }
            } else {
                jobTobeRemoved = null;
            }
            if (jobTobeRemoved != null) {
                offlineTasks.remove(jobTobeRemoved);
                setOfflineCreateTasks(offlineTasks);
            }
            return jobTobeRemoved;
        }
        JobItemContent jobTobeRemoved3 = null;
        ArrayList<JobItemContent> jobList = getJobList();
        if (jobList != null) {
            exist = false;
            Iterator<JobItemContent> it2 = jobList.iterator();
            while (true) {
                if (it2.hasNext()) {
                    JobItemContent job = it2.next();
                    if (job.getId().equals(jobId)) {
                        jobTobeRemoved3 = job;
                        exist = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (exist && jobList != null && jobTobeRemoved3 != null) {
                jobList.remove(jobTobeRemoved3);
                saveHomeTasks(jobList);
            }
        }
        ArrayList<JobItemContent> jobList2 = getCompletedJobs();
        if (jobList2 != null) {
            Iterator<JobItemContent> it3 = jobList2.iterator();
            while (true) {
                if (it3.hasNext()) {
                    JobItemContent job2 = it3.next();
                    if (job2.getId().equals(jobId)) {
                        jobTobeRemoved2 = job2;
                        break;
                    }
                } else {
                    jobTobeRemoved2 = null;
                    break;
                }
            }
            if (jobTobeRemoved2 != null) {
                jobList2.remove(jobTobeRemoved2);
                savePendingTasks(jobList2);
                return jobTobeRemoved2;
            }
        }
        return jobTobeRemoved3;
    }

    /**
     * Checks the home list, then the followed list; a match in the followed list wins.
     */
    public JobItemContent findJobById(String jobId) {
        boolean exist = false;
        JobItemContent job = null;
        JobItemContent job2 = null;
        ArrayList<JobItemContent> jobList = getJobList();
        if (jobList != null) {
            Iterator<JobItemContent> it = jobList.iterator();
            while (true) {
                if (it.hasNext()) {
                    JobItemContent job3 = it.next();
                    if (job3.getId().equals(jobId)) {
                        job2 = job3;
                        exist = true;
                        break;
                    }
                } else {
                    job2 = null;
                    exist = false;
                    break;
                }
            }
            if (exist && jobList != null && job2 != null) {
                job = job2;
            }
        }
        ArrayList<JobItemContent> jobList2 = getCompletedJobs();
        if (jobList2 != null) {
            Iterator<JobItemContent> it2 = jobList2.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                JobItemContent job4 = it2.next();
                if (job4.getId().equals(jobId)) {
                    job = job4;
                    break;
                }
            }
        }
        return job;
    }

    /**
     * Updates the chat list for a displayable message. Messages for the user's own p2p or ssl key,
     * and system messages that disband the group or remove the user, are ignored. An existing
     * entry takes the message as last chat and one more unread when someone else sent it. A new
     * entry is made only when findGroupInfo knows the chat.
     */
    private void insertGroupMessage(String groupId, GroupChatContent newChat) {
        HistoryChatListContentEx historyTmp = null;
        boolean isExist = false;
        boolean bMoved = false;
        if (!groupId.equals("") && !groupId.equals("p2p_" + this.currentUserId) && !groupId.equals("ssl_" + this.currentUserId) && (isChatMessage(newChat) || isChat4sslMessage(newChat) || isFileMessage(newChat) || isCommentMessage(newChat) || isSystemMessage(newChat) || isTaskNotice(newChat))) {
            if (isSystemMessage(newChat)) {
                String msg_type = newChat.getParams().getMsg_type();
                // Either of these system messages means the chat is going away, so no entry is
                // created or moved for it.
                if ("disband_group".equals(msg_type) || ("del_group_user".equals(msg_type) && newChat.getParams().getMsg_data().equals(this.currentUserId))) {
                    return;
                }
            }
            Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                HistoryChatListContentEx historyTmp2 = it.next();
                if (historyTmp2.getGroup_info() != null && historyTmp2.getGroupId().equals(groupId)) {
                    if (groupId.startsWith("ssl_")) {
                        historyTmp2.setLast_ssl_chat(newChat);
                    } else {
                        historyTmp2.setLast_chat(newChat);
                    }
                    if (!newChat.getFrom().equals(this.currentUserId) && (!isTaskNotice(newChat) || !newChat.getParams().getMsg_from_user().equals(this.currentUserId))) {
                        historyTmp2.setNew_message_count(historyTmp2.getNew_message_count() + 1);
                    }
                    // A non-empty set_top means pinned. A pinned entry keeps its place, and so
                    // does the entry already at index 0; both are saved only for messages from
                    // others, while any other entry is taken out and reinserted below.
                    if (!historyTmp2.getGroup_info().getSet_top().equals("")) {
                        if (!newChat.getFrom().equals(this.currentUserId)) {
                            saveChatHistory();
                        }
                        return;
                    }
                    if (this.historyChatList.indexOf(historyTmp2) == 0) {
                        if (!newChat.getFrom().equals(this.currentUserId)) {
                            saveChatHistory();
                            return;
                        }
                        return;
                    } else {
                        this.historyChatList.remove(historyTmp2);
                        historyTmp = historyTmp2;
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                historyTmp = new HistoryChatListContentEx();
                GroupInfo groupInfo = findGroupInfo(groupId);
                if (groupInfo != null) {
                    if (groupId.startsWith("ssl_")) {
                        SslItemContent sslChat = new SslItemContent();
                        // A new secure-chat entry takes the message mid as its last message time
                        // and starts with a message count of 0.
                        sslChat.setLast_msg_time(newChat.getMid());
                        sslChat.setMsg_count(0);
                        sslChat.setSsl("true");
                        sslChat.setP2puser(new P2PUserContent());
                        sslChat.getP2puser().setUser_id(groupId.replaceFirst("ssl_", ""));
                        historyTmp.setSsl_chat(sslChat);
                        historyTmp.setLast_ssl_chat(newChat);
                    } else {
                        historyTmp.setLast_chat(newChat);
                    }
                    historyTmp.setGroupId(groupId);
                    if (!newChat.getFrom().equals(this.currentUserId) && (!isTaskNotice(newChat) || !newChat.getParams().getMsg_from_user().equals(this.currentUserId))) {
                        historyTmp.setNew_message_count(historyTmp.getNew_message_count() + 1);
                    }
                } else {
                    return;
                }
            }
            // insert before the first chat that is not pinned to the top
            int k = 0;
            while (true) {
                if (k >= this.historyChatList.size()) {
                    break;
                } else if (this.historyChatList.get(k).getGroup_info().getSet_top().equals("")) {
                    this.historyChatList.add(k, historyTmp);
                    bMoved = true;
                    break;
                } else {
                    k++;
                }
            }
            if (!bMoved) {
                this.historyChatList.add(this.historyChatList.size(), historyTmp);
            }
            saveChatHistory();
        }
    }

    /**
     * top true puts the chat at index 0; false puts it just after the pinned block, as a new
     * message would. Unknown ids do nothing. The method returns right after changing the list, so
     * the iterator is not advanced again.
     */
    public void moveChatToTop(String groupId, boolean top) {
        boolean bMoved = false;
        Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
        while (true) {
            if (it.hasNext()) {
                HistoryChatListContentEx chat = it.next();
                if (chat.getGroupId().equals(groupId)) {
                    this.historyChatList.remove(chat);
                    if (!top) {
                        int i = 0;
                        while (true) {
                            if (i >= this.historyChatList.size()) {
                                break;
                            } else if (this.historyChatList.get(i).getGroup_info().getSet_top().equals("")) {
                                this.historyChatList.add(i, chat);
                                bMoved = true;
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (!bMoved) {
                            this.historyChatList.add(this.historyChatList.size(), chat);
                        }
                    } else {
                        this.historyChatList.add(0, chat);
                    }
                    saveChatHistory();
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Adds an empty entry at the top for a group not yet in the chat list, and saves the list.
     */
    private void ensureChatEntry(GroupInfo groupInfo) {
        boolean isExist = false;
        Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
        while (true) {
            if (it.hasNext()) {
                if (it.next().getGroupId().equals(groupInfo.getGroup_id())) {
                    isExist = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (!isExist) {
            HistoryChatListContentEx chat = new HistoryChatListContentEx();
            chat.setGroupId(groupInfo.getGroup_id());
            chat.setNew_message_count(0);
            this.historyChatList.add(0, chat);
            saveChatHistory();
        }
    }

    /**
     * Saves and notifies only when the chat had unread messages; entries without group info are
     * not matched.
     */
    public void clearNewMessageCount(String chatId) {
        Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
        while (true) {
            if (it.hasNext()) {
                HistoryChatListContentEx chat = it.next();
                if (chat.getGroup_info() != null && chat.getGroupId().equals(chatId)) {
                    if (chat.getNew_message_count() > 0) {
                        chat.setNew_message_count(0);
                        CommonUtils.notifyWorkItemsChanged();
                        saveChatHistory();
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Sets the count of the first matching entry with group info, then notifies and saves.
     */
    public void setNewMessageCount(String chatId, int count) {
        Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
        while (true) {
            if (it.hasNext()) {
                HistoryChatListContentEx chat = it.next();
                if (chat.getGroup_info() != null && chat.getGroupId().equals(chatId)) {
                    chat.setNew_message_count(count);
                    CommonUtils.notifyWorkItemsChanged();
                    saveChatHistory();
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Sets the new message count of every chat in the history, whose sum is the count the app
     * shows, for example 0 when everything is marked read.
     */
    public void setNewMessageCount(int count) {
        for (HistoryChatListContentEx chat : this.historyChatList) {
            chat.setNew_message_count(count);
        }
        CommonUtils.notifyWorkItemsChanged();
        saveChatHistory();
    }

    /**
     * Places a confirmed message in its chat by mid. The key is ssl_ plus the target for secure
     * sends, p2p_ plus the target for p2p sends, else the rid. Nothing happens unless the chat
     * already has cached messages. A message already in last place is only saved; otherwise it is
     * removed and reinserted after the nearest earlier entry with a smaller numeric mid, skipping
     * entries still marked -1 (unsent) or -2 (failed).
     */
    public void addGroupChat(GroupChatContent groupChat) {
        String mid = groupChat.getMid();
        String groupId = groupChat.getSsl().equals("true") ? "ssl_" + groupChat.getTarget() : groupChat.getIsSendByP2P().equals("true") ? "p2p_" + groupChat.getTarget() : groupChat.getRid();
        ArrayList<GroupChatContent> groupChatList = this.groupChatMap.get(groupId);
        if (groupChatList != null && !groupChatList.isEmpty()) {
            int chatCount = groupChatList.size();
            // The mid also serves as the new chat timestamp, forward only.
            updateChatTimestamp(mid);
            if (groupChatList.get(chatCount - 1) == groupChat) {
                scheduleChatSave(groupId);
                return;
            }
            groupChatList.remove(groupChat);
            // Example: the list [10, X, 30], where X now has mid 25, drops X to [10, 30]; 30 is
            // not smaller than 25, 10 is, so X goes back at index 1.
            int i = chatCount - 2;
            while (true) {
                // If no earlier entry has a smaller mid, the chat goes in at the front.
                if (i < 0) {
                    groupChatList.add(0, groupChat);
                    break;
                }
                String otherMid = groupChatList.get(i).getMid();
                if (!otherMid.equals("-1") && !otherMid.equals("-2")) {
                    long lOtherMid = CommonUtils.parseLongOrDefault(otherMid, 0L);
                    long lMid = CommonUtils.parseLongOrDefault(mid, 0L);
                    if (lOtherMid < lMid) {
                        groupChatList.add(i + 1, groupChat);
                        break;
                    }
                }
                i--;
            }
            scheduleChatSave(groupId);
            insertGroupMessage(groupId, groupChat);
        }
    }

    /**
     * A retry is used up only when startGlobalNotify reports true. Once the count is zero, the
     * call sets the failure state and calls the listener with false instead of retrying.
     */
    public void retryConnect(boolean retry) {
        if (maxRetryCount > 0) {
            if (startGlobalNotify(retry)) {
                maxRetryCount--;
                return;
            }
            return;
        }
        socketConnectState = "SOCKET_CONNECT_FIAL";
        if (this.connectListener != null) {
            this.connectListener.onResult(false);
        }
    }

    /**
     * Creates a client only when none exists; it is not logged in here.
     */
    public void createTcpClient() {
        if (this.socketClient == null) {
            this.socketClient = new TcpClient(this.socketHandler);
        }
    }

    /**
     * Stops saving and detaches the client at once, then disconnects on a new thread so the caller
     * is not blocked. The MSG_DISPATCH_ALT posted afterwards finds socketClient null, so
     * socketHandler drops it.
     */
    public void stopTcpClient() {
        this.saveEnabled = false;
        if (this.socketClient != null) {
            final TcpClient client = this.socketClient;
            this.socketClient = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    client.disconnect();
                    ChatDataManager.this.socketHandler.sendEmptyMessage(TcpClient.MSG_DISPATCH_ALT);
                }
            }).start();
        }
    }

    /**
     * Deserializes one object with Java serialization. It returns null when the path is empty, the
     * file is missing or reading fails; the exception is only printed. The finally block closes
     * the file stream again, which also covers a failure before the first close.
     */
    private Object readObjectFile(String filePath) {
        Object result = null;
        File f = new File(filePath);
        FileInputStream fis = null;
        try {
            if (f.exists()) {
                fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(fis);
                result = ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * A null value or empty ArrayList is written at once, whatever saveEnabled says, so clearing
     * data reaches disk immediately. Other values are queued, and the first item of an empty queue
     * posts the 1.5 s flush. An item is skipped only when the queue holds the same key with the
     * very same object. A different object for the same key is queued as well, and both are
     * written in queue order, the later one last.
     */
    private void queueObjectSave(String key, Object value) {
        if (value == null) {
            writeObjectFile(key, value);
        } else if (value != null && value instanceof ArrayList && ((ArrayList) value).isEmpty()) {
            writeObjectFile(key, value);
        } else {
            SaveItem item = new SaveItem(key, value);
            if (this.pendingSaveItems.isEmpty()) {
                this.pendingSaveItems.add(item);
                this.saveHandler.sendEmptyMessageDelayed(0, 1500);
                return;
            }
            boolean isExist = false;
            Iterator<SaveItem> it = this.pendingSaveItems.iterator();
            while (true) {
                if (it.hasNext()) {
                    SaveItem tmp = it.next();
                    if (tmp.getKey2().equals(key) && tmp.getValue2() == value) {
                        isExist = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!isExist) {
                this.pendingSaveItems.add(item);
            }
        }
    }

    /**
     * Serializes the value over the file and calls fd.sync() so the bytes reach storage before
     * returning. It returns false on any failure, including an empty path or a missing parent
     * directory; createUserDirs makes those directories.
     */
    private boolean writeObjectFile(String filePath, Object value) {
        boolean result = true;
        FileOutputStream out = null;
        try {
            File f = new File(filePath);
            f.createNewFile();
            out = new FileOutputStream(f);
            FileDescriptor fd = out.getFD();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(value);
            oos.flush();
            fd.sync();
            oos.close();
            out.close();
        } catch (Exception e) {
            result = false;
            System.out.println("doSaveToFile Exception" + e.toString());
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Makes XML_DIR/<user>/<token>/ and its subdirectories; only the app directories are made
     * until both ids are set. SyncInfoTask calls it again before each sync.
     */
    private void createUserDirs() {
        AppConstants.createAppDirectories();
        if (!this.accessToken.equals("") && !this.currentUserId.equals("")) {
            CommonUtils.makeDirectoryIfAbsent(AppConstants.XML_DIR + this.currentUserId);
            String userDir = getUserDir();
            CommonUtils.makeDirectoryIfAbsent(userDir);
            CommonUtils.makeDirectoryIfAbsent(userDir + "groupDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "chatDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "chatBotDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "chatBotSendDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "analyseDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "cacheDir");
            CommonUtils.makeDirectoryIfAbsent(userDir + "offlineDir");
        }
    }

    /**
     * Loads the offline completed tasks from their JSON file once into a synchronized list and
     * returns that same list afterwards. A missing or unreadable file leaves the list empty, and
     * the exception is printed.
     */
    public synchronized List<JobDetailContent> getOfflineCompleteTasks() {
        List<JobDetailContent> jobs;
        if (this.jobDetails2 != null) {
            return this.jobDetails2;
        }
        this.jobDetails2 = Collections.synchronizedList(new ArrayList());
        String filepath = getOfflineCompleteTaskPath();
        if (!filepath.equals("")) {
            try {
                FileInputStream f = new FileInputStream(new File(filepath));
                String response = CommonUtils.readStreamToString(f);
                if (!(response == null || (jobs = JSONArray.parseArray(response, JobDetailContent.class)) == null)) {
                    this.jobDetails2.addAll(jobs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.jobDetails2;
    }

    /**
     * Copies listValue into the cached list unless it is that list, which would otherwise be
     * cleared before the copy. The whole list is written as JSON, with empty values left out by
     * NonEmptyValueFilter, and the widgets are asked to refresh. Nothing is written without a user
     * directory.
     */
    public void setOfflineCompleteTasks(List<JobDetailContent> listValue) {
        String writeJson;
        List<JobDetailContent> tmpJobDetails = getOfflineCompleteTasks();
        if (tmpJobDetails != listValue) {
            tmpJobDetails.clear();
            if (listValue != null) {
                tmpJobDetails.addAll(listValue);
            }
        }
        String filepath = getOfflineCompleteTaskPath();
        if (!filepath.equals("")) {
            try {
                if (tmpJobDetails != null) {
                    writeJson = JSONArray.toJSONString(tmpJobDetails, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]);
                } else {
                    writeJson = "";
                }
                OutputStream out = new FileOutputStream(filepath);
                out.write(writeJson.getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            WidgetBaseProvider.sendRefreshBroadcast();
        }
    }

    /**
     * Same lazy JSON load as getOfflineCompleteTasks, for offline-created tasks.
     */
    public synchronized List<JobDetailContent> getOfflineCreateTasks() {
        List<JobDetailContent> jobs;
        if (this.jobDetails != null) {
            return this.jobDetails;
        }
        this.jobDetails = Collections.synchronizedList(new ArrayList());
        String filepath = getOfflineCreateTaskPath();
        if (!filepath.equals("")) {
            try {
                FileInputStream f = new FileInputStream(new File(filepath));
                String response = CommonUtils.readStreamToString(f);
                if (!(response == null || (jobs = JSONArray.parseArray(response, JobDetailContent.class)) == null)) {
                    this.jobDetails.addAll(jobs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.jobDetails;
    }

    /**
     * Same copy-in and JSON write as setOfflineCompleteTasks, for offline-created tasks.
     */
    public void setOfflineCreateTasks(List<JobDetailContent> listValue) {
        String writeJson;
        List<JobDetailContent> tmpJobDetails = getOfflineCreateTasks();
        if (tmpJobDetails != listValue) {
            tmpJobDetails.clear();
            if (listValue != null) {
                tmpJobDetails.addAll(listValue);
            }
        }
        String filepath = getOfflineCreateTaskPath();
        if (!filepath.equals("")) {
            try {
                if (tmpJobDetails != null) {
                    writeJson = JSONArray.toJSONString(tmpJobDetails, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]);
                } else {
                    writeJson = "";
                }
                OutputStream out = new FileOutputStream(filepath);
                out.write(writeJson.getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            WidgetBaseProvider.sendRefreshBroadcast();
        }
    }

    public String getOfflineCreateTaskPath() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        return userDir + "offlineDir" + "/offlinecreatetask";
    }

    public String getOfflineCompleteTaskPath() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        return userDir + "offlineDir" + "/offlinecompletetask";
    }

    /**
     * Root of every per-account file: XML_DIR, the user id and the token, each followed by a
     * slash. Example: user u1 with token c9 gives XML_DIR + "u1/c9/". Empty while either id is
     * empty, which makes each derived path empty too.
     */
    public String getUserDir() {
        return (this.currentUserId.equals("") || this.accessToken.equals("")) ? "" : AppConstants.XML_DIR + this.currentUserId + "/" + this.accessToken + "/";
    }

    public String getChatDir() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        return userDir + "chatDir/";
    }

    public String getChatBotDir() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        return userDir + "chatBotDir/";
    }

    public String getChatBotSendDir() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        // The bot send history file; the file name is spelled histroy.
        return userDir + "chatBotSendDir/histroy";
    }

    /**
     * Installs the list as given, replacing any cached messages; nothing is saved.
     */
    public void putGroupChats(String rid, ArrayList<GroupChatContent> groupChats) {
        this.groupChatMap.put(rid, groupChats);
    }
	
	/**
	 * 获得群组聊天未读历史
	 * @param groupID
	 * @return
	 */
	public ArrayList<GroupChatContent> getGroupMessages( String groupID ){
		// Returns a copy, so changes to the result do not reach the cache.
		ArrayList<GroupChatContent> msgs = new ArrayList<GroupChatContent>();
		ArrayList<GroupChatContent> chats = groupChatMap.get(groupID);
		if( chats != null ){
			msgs.addAll(chats);
		}
		return msgs;
	}
	
	/**
	 * 获得聊天历史
	 * @return
	 */
	public ArrayList<GroupChatContent> getMessages(){
		// Reloads from disk when the transcript is null or empty; it can still return null when
		// the read fails.
		if( pendingMessages == null || pendingMessages.isEmpty() ){
			loadPendingChats();
		}
		
		return pendingMessages;
	}
	
	/**
	 * 添加群组聊天(前面插入)
	 * @param groupID
	 * @param chats
	 */
	public void prependGroupMessages( String groupID, ArrayList<GroupChatContent> chats ){
		// Each message is inserted at index 0 in turn, so the batch ends up reversed at the front:
		// [a, b] before [x] gives [b, a, x]. Nothing is saved.
		if( chats == null || chats.isEmpty() ){
			return;
		}
		
		ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);
		if( msgs == null ){
			msgs = new ArrayList<GroupChatContent>();
			groupChatMap.put(groupID, msgs);
		}
		for( GroupChatContent chat : chats ){
			msgs.add(0, chat);
		}
	}
	
	/**
	 * 添加群组聊天(后面插入)
	 * @param groupID
	 * @param chats
	 */
	public void appendGroupMessages( String groupID, ArrayList<GroupChatContent> chats ){
		// Appended in the given order; nothing is saved.
		if( chats == null || chats.isEmpty() ){
			return;
		}
		
		ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);
		if( msgs == null ){
			msgs = new ArrayList<GroupChatContent>();
			groupChatMap.put(groupID, msgs);
		}
		for( GroupChatContent chat : chats ){
			msgs.add(chat);
		}
	}
	
	/**
	 * 添加 最新聊天消息
	 * @param msg 消息数据
	 */
    public void addMessage(GroupChatContent msg) {
    	// Appends to the bot transcript; typing notices are kept in memory but do not trigger a
    	// save.
    	if( pendingMessages == null ){
    		pendingMessages = new ArrayList<GroupChatContent>();
    	}
    	pendingMessages.add(msg);
    	if( !msg.getParams().getMsg_type().equals("typing") ){
			// 正在输入的通知不保存
    		scheduleRecentSave();
    	}
    }
	
	/**
	 * 保存接收到的聊天信息
	 * @param rid 群组ID
	 * @param msg 消息
	 */
	private void handleReceivedMessage(String rid, GroupChatContent msg) {
		// Appends a message to its chat's cached list or applies it as a vote. Only chats
		// findGroupInfo knows are touched. A vote first goes through updateVoteCount with the vote
		// message's own mid, and the loop below then counts it on the message, or forwarded
		// source, whose mid equals source_mid.
		if( msg == null || rid.equals("") || 
				rid.equals("p2p_"+currentUserId) ||
				rid.equals("ssl_"+currentUserId) ){
			return;
		}
		
		boolean isSave = false;
		
		// 获取群组聊天
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		
		// 判断是不是已知的群
		GroupInfoContent.GroupInfo group = findGroupInfo(rid);
		if( group != null ){
			// 未曾接收过信息就新建一个
			if( msgs == null ){
				msgs = new ArrayList<GroupChatContent>();
				groupChatMap.put(rid, msgs);
			}
			if( isSpecialMsgData(msg) ){
				// vote 数据：按 source_mid 找到对应的消息进行统计
				String data = msg.getParams().getMsg_data();
				updateVoteCount(rid, msg.getMid(), data);
				if( msgs != null ){
					for( GroupChatContent msg2 : msgs ){
						GroupChatContent data2 = null;
						if( msg2.getParams() != null && msg2.getParams().getSource_msg() != null ){
							data2 = msg2.getParams().getSource_msg();
						} else {
							data2 = msg2;
						}
						// mid 相同时，统计赞同、中立、反对个数
						if( data2.getMid().equals(msg.getParams().getSource_mid()) ){							
							if( data.equals(AppConstants.VOTE_UP) ){	
								// Counts are stored as text. Example: "4" becomes "5"; text that
								// does not parse counts as 0.
								String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_count(), 0) + 1);
								data2.setVote_count(c);
							} else if( data.equals(AppConstants.VOTE_MIDDLE) ){
								String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_middle_count(), 0) + 1);
								data2.setVote_middle_count(c);
							} else if( data.equals(AppConstants.VOTE_DOWN) ){
								String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_down_count(), 0) + 1);
								data2.setVote_down_count(c);
							}
							isSave = true;
						}
					}
				}				
			} else {
				// 添加聊天
				msgs.add(msg);
				isSave = true;
			}
		} 

		if( isSave ){
			scheduleChatSave(rid);
		}
    
	}
	
	/**
	 * 更新群组 vote
	 * 
	 * @param rid   群ID
	 * @param mid
	 * @param data
	 */
	public void updateVoteCount(String rid, String mid, String data) {
		// Adds one vote of the given kind to every message, or forwarded source, whose mid equals
		// mid. A match schedules a save even when data is none of the three vote values and no
		// count changed.
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		boolean isSave = false;
		if( msgs != null ){
			for( GroupChatContent msg2 : msgs ){
				GroupChatContent data2 = null;
				if( msg2.getParams() != null && msg2.getParams().getSource_msg() != null ){
					data2 = msg2.getParams().getSource_msg();
				} else {
					data2 = msg2;
				}
				// mid 相同时，统计赞同、中立、反对个数
				if( data2.getMid().equals(mid) ){							
					if( data.equals(AppConstants.VOTE_UP) ){	
						String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_count(), 0) + 1);
						data2.setVote_count(c);
					} else if( data.equals(AppConstants.VOTE_MIDDLE) ){
						String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_middle_count(), 0) + 1);
						data2.setVote_middle_count(c);
					} else if( data.equals(AppConstants.VOTE_DOWN) ){
						String c = "" + (CommonUtils.parseIntOrDefault(data2.getVote_down_count(), 0) + 1);
						data2.setVote_down_count(c);
					}
					isSave = true;
				}
			}
		}		
		if( isSave ){
			scheduleChatSave(rid);
		}
	}
	
	/**
	 * 删除 最新聊天消息
	 * @param msg 消息
	 */
	public void removeMessage(GroupChatContent msg) {
		// Removes by equality and schedules a transcript save.
		if( msg != null && pendingMessages != null ){
			pendingMessages.remove(msg);
			scheduleRecentSave();
		}
	}
	

	/**
	 * 删除群组 最新聊天消息
	 * @param msg 消息数据
	 */
	public void removeGroupMessage(String groupID, GroupChatContent msg) {
		// Removes by equality and schedules the chat's save; nothing happens when the chat has no
		// cached list.
		if( msg != null ){
			ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);	 
			if( msgs != null ){
				msgs.remove(msg);
				
				// 保存群信息
				scheduleChatSave(groupID);
			}
			
		}
	}
	
	/**
	 *  更新消息MID
	 *  
	 * @param rid 群组ID
	 * @param msg 消息
	 */
	public void updateMessageMid(String rid, GroupChatContent msg) {
		// Gives the server mid to the local copy of a sent message, searching from the newest. A
		// text matches the newest entry with the same content and an empty mid; other types match
		// the newest entry with the same file url, whatever its mid. A chat without a list gets a
		// new one holding msg.
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		if( msgs != null ){
			String type = msg.getParams().getMsg_type();									
			for( int i = msgs.size()-1; i >=0; i-- ){
				GroupChatContent msg1 = msgs.get(i);
				if( type.equals("text") ){
					if( msg1.getContent().equals(msg.getContent()) ){	
						if( msg1.getMid().equals("") ){
							msg1.setMid(msg.getMid());
							break;
						}
					}
				} else {
					if( msg1.getParams().getFile_url().equals(msg.getParams().getFile_url()) ){
						msg1.setMid(msg.getMid());
						break;
					}
				}
					
			}	
				
		} else {
			msgs = new ArrayList<GroupChatContent>();
			msgs.add(msg);
			groupChatMap.put(rid, msgs);
		}
	}
	
	/**
	 * 转发 文件到群组
	 * @param groupID
	 * @param user
	 * @param file
	 */
	public void shareFile(String groupID, String user, GroupFileListContent.GroupFileContent file) {
		// Builds a share_file message with mid -1 for a group, saves it locally, then sends it to
		// the room; an open group chat screen shows it. A signed-in user is required for the
		// avatar and nickname.
		GroupChatContent msg = new GroupChatContent();
		msg.setRid(groupID);
		msg.setFrom(currentUserId);
		msg.setContent(user+"转发了文件:"+file.getTitle());
		msg.setTarget("*");
		msg.setType("share_file");
		msg.setMid("-1");
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("files");		
		params.setFile_url(file.getFile_url());
		params.setFile_id(file.getId());
		params.setTitle(file.getTitle());
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		saveMessage(groupID, msg);
		sendRoomChatMessage(msg, false);
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
    }
	
	/**
	 * 转发 文件 到 P2P
	 * @param rid
	 * @param user
	 * @param file
	 */
	public void shareFileToP2P(String rid, String user, GroupFileListContent.GroupFileContent file) {
		// P2P variant of shareFile: the target is rid without its p2p_ prefix, and the message is
		// flagged as sent by p2p.
		String targetUser = rid.replaceFirst("p2p_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(user+"转发了文件:"+file.getTitle());
		msg.setTarget(targetUser);
		msg.setType("share_file");
		msg.setFrom(currentUserId);
		msg.setIsSendByP2P("true");
		msg.setMid("-1");
		msg.setRid(rid);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("files");		
		params.setFile_url(file.getFile_url());
		params.setFile_id(file.getId());
		params.setTitle(file.getTitle());
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		saveMessage(rid, msg);
		sendP2pMessage(msg, false);
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
    }
	
	/**
	 * 发送文本消息 (发送)
	 */
	public void sendTextMessage(String id, String content){
		// Saves the local copy with mid -1 first, then sends. A failed send comes back through
		// socketHandler as MSG_SEND_FAIL with mid -2.
		GroupChatContent msg = new GroupChatContent();
		msg.setRid(id);
		msg.setFrom(currentUserId);
		msg.setContent(content);
		msg.setTarget("*");
		msg.setType("chat");
		msg.setMid("-1");	
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		sendRoomChatMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	}
	
	/**
	 * 发送AI消息
	 * @param content
	 * @param isUserMessage
	 * @param targetUser
	 */
	public void sendAiMessage(String content, boolean isUserMessage, String targetUser){
		
		// Sends either to the bot (target botai, type chatbot) or, when isUserMessage, to a human
		// agent (type chatAi, flagged for help). An empty targetUser with isUserMessage asks for
		// an agent: msg_type becomes chatAiForManagerPower and a local placeholder from custom is
		// added to the transcript. The AI screen is told about the sent message.
		GroupChatContent msg = new GroupChatContent();
		
		msg.setFrom(currentUserId);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		if( targetUser.equals("") && isUserMessage ){
			params.setMsg_type("chatAiForManagerPower");
		}
		msg.setParams(params);
		
		msg.setContent(content);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		if( isUserMessage ){
			msg.setForHelp("true");
			msg.setTarget(targetUser);
			msg.setType("chatAi");	//與人工客服對話
		} else {
			msg.setTarget("botai");
			msg.setType("chatbot");	//与Ai对话
		}
		
		sendChatMessage(msg, false);
		addMessage(msg);
		
		if( targetUser.equals("") && isUserMessage ){	
			GroupChatContent msg2 = new GroupChatContent(); 		
			msg2.setFrom("custom");
			msg2.setContent("正在为您转接人工服务，请稍候...");
			msg2.setParams(new GroupChatContent.Params());
			this.addMessage(msg2);
		}
		
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof AiActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
		
		
	}

	/**
	 * 发送 AI 测试消息
	 */
	public void sendAiTest(){
		
		// Sends a chatAi test message only when a user is signed in; it is not added to the
		// transcript.
		GroupChatContent msg = new GroupChatContent();
		msg.setFrom(currentUserId);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("chatAiForTest");
		msg.setParams(params);
		
		msg.setContent("test");
		
		// 头像与昵称不能为空
		UserProfile currentUser = UserSession.getCurrentUser();
		if( currentUser != null ){
			msg.setAvatar(currentUser.getAvatar());
			msg.setNickname(currentUser.getNickname());
			
			msg.setForHelp("true");
			msg.setType("chatAi");
			sendChatMessage(msg, false);
		}
		
	}
	
	/**
	 * 发送 P2P 消息 (发送)
	 */
	public void sendP2PMessage(String id, String content){
		// The target is id without its p2p_ prefix; the local copy is saved under the full id
		// before sending.
		String target = id.replaceFirst("p2p_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(content);
		msg.setTarget(target);
		msg.setType("chat");
		msg.setFrom(currentUserId);
		msg.setIsSendByP2P("true");
		msg.setMid("-1");
		msg.setRid(id);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		
		sendP2pMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	
	}
	
	/**
	 * 发送 1：N消息 (发送)
	 */
	public void sendSslMessage(String id, String content){
		// Secure variant: type chat4ssl, ssl flag true, target without its ssl_ prefix, and the
		// private chat screen is told.
		String target = id.replaceFirst("ssl_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(content);
		msg.setTarget(target);
		msg.setType("chat4ssl");
		msg.setFrom(currentUserId);
		msg.setSsl("true");
		msg.setMid("-1");
		msg.setRid(id);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		
		sendSslChatMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof PrivateChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	
	}
	
	
	/**
	 * 发送失败消息 放入队列
	 * 
	 * @param msg
	 */
	public void queueFailedMessage(GroupChatContent msg){
		// Marks the message failed (mid -2) and posts MSG_SEND_FAIL to socketHandler. The handler
		// shows it on the open chat screen, sets the failed state and reports false to the
		// listener.
		Message platformMsg = socketHandler.obtainMessage();
		platformMsg.what = TcpClient.MSG_SEND_FAIL;
		// 设置发送失败
		msg.setMid("-2");
		platformMsg.obj = msg;
		
		socketHandler.sendMessage(platformMsg);
	}
	
	// 准备发送消息
	private void prepareChatMessage(GroupChatContent msg) {
		// Stamps the current time in milliseconds, then a checktoken hashed from sender, target,
		// that time and a fixed trailing string, and records this device's id in params. The time
		// must be set first because it is part of the hashed text.
		msg.setTime(Long.toString(System.currentTimeMillis()));
		String checkTokenIn = msg.getFrom() + "&" + msg.getTarget() + "&" + msg.getTime() 
				+ "&" + "CHECKTOKEN_SALT_PLACEHOLDER";
		msg.setChecktoken(CryptoUtils.hash(checkTokenIn));

		// 设置设备ID
		if (msg.getParams() == null) {
			msg.setParams(new GroupChatContent.Params());
		}
		msg.getParams().setCustom_device_id(CommonUtils.getDeviceId2());
	}
	
	// 准备发送消息
	private void prepareRoomMessage(GroupChatContent msg) {
		// Same as prepareChatMessage, but the rid replaces the target in the hashed text.
		msg.setTime(Long.toString(System.currentTimeMillis()));
		String checkTokenIn = msg.getFrom() + "&" + msg.getRid() + "&" + msg.getTime() 
				+ "&" + "CHECKTOKEN_SALT_PLACEHOLDER";
		msg.setChecktoken(CryptoUtils.hash(checkTokenIn));
	
		// 设置设备ID
		if (msg.getParams() == null) {
			msg.setParams(new GroupChatContent.Params());
		}
		msg.getParams().setCustom_device_id(CommonUtils.getDeviceId2());
	}

	/**
	 * 发送聊天
	 */
	public void sendChatMessage(final GroupChatContent msg, final boolean wait4Login) {
		// Sets company_id to accessToken before preparing, so params must already exist here. When
		// the client is missing or not connected: with wait4Login, a one-shot listener sends the
		// message after the next successful connect and startGlobalNotify(true) reconnects;
		// without it, the message is marked failed.
		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendBotChat(msg);
							// The listener removes itself only after a success; a false result
							// leaves it installed for the next attempt.
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendBotChat(msg);
		}
	}
	
	/**
	 * P2P 发送聊天
	 */
	public void sendP2pMessage(final GroupChatContent msg, final boolean wait4Login) {
		// Same flow as sendChatMessage, sending through sendChatP2P.
		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChatP2P(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendChatP2P(msg);
		}
	}
	
	/**
	 * SSL 发送聊天
	 */
	public void sendSslChatMessage(final GroupChatContent msg, final boolean wait4Login) {

		// Same flow as sendChatMessage, sending through sendChatP2PSsl.
		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChatP2PSsl(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendChatP2PSsl(msg);
		}
	}
		
	/**
	 * 发送房间聊天(发送)
	 */
	public void sendRoomChatMessage(final GroupChatContent msg, final boolean wait4Login) {
		
		// Prepares before setting company_id, so params missing on the message are created before
		// they are used here.
		prepareRoomMessage(msg);
		
		msg.getParams().setCompany_id(accessToken);
		
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChat(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {			
			socketClient.sendChat(msg);
		}
		
	}
	
	/**
	 * 重发消息(重发)
	 * @param msg
	 * @param wait4Login
	 */
	public void resendRoomMessage(final GroupChatContent msg, final boolean wait4Login) {
		// Sends again through sendRoomChatMessage, which stamps a new time and checktoken.
		sendRoomChatMessage(msg, wait4Login);
	}
	
	/**
	 * 发送已读回执
	 * @param flag
	 * @param flagID
	 * @param nickname
	 * @param isGroup
	 */
	public void sendReceipt(final String flag, final String flagID, final String nickname, boolean isGroup) {
		// Sends a read receipt for a group (rid) or for a p2p chat (the other user's id). It needs
		// only a client, not a live connection.
		if( socketClient != null ){
			final SendReceiptContent data = new SendReceiptContent();
			data.setFrom(flagID);
			data.setNickname(nickname);
			data.setCompany_id(accessToken);
			if( isGroup ){
				data.setRid(flag);
			}else{
				data.setP2p_another_uid(flag);
			}
		
			socketClient.sendReadReceipt(data);
		}
		
	}
	
	/**
	 * 当前用户已读取消息请求 
	 */
	public void sendReadReceipt() {
		// Sends the global receipt; the server's answer arrives as MSG_GLOBAL_RECEIPT_OK.
		if( socketClient != null ){
			final SendReceiptContent data = new SendReceiptContent();
			data.setUser_id(currentUserId);
			socketClient.sendGlobalReceipt(data);
		}
	}
	
	/**
	 * 发送 P2P 消息 (发送)
	 * @param msg
	 * @param wait4Login
	 */
	public void sendP2pChat(final GroupChatContent msg, final boolean wait4Login) {	
		
		// Strips the p2p_ prefix from the target and fills in the signed-in user's avatar and
		// nickname before sending.
		msg.setTarget(msg.getTarget().replaceFirst("p2p_", ""));
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		// 发送
		sendP2pMessage(msg, wait4Login);
		
	}
	
	/**
	 * 发送 P2P SSL 消息 (发送)
	 * @param msg
	 * @param wait4Login
	 */
	public void sendSslChat(final GroupChatContent msg, final boolean wait4Login) {	
		
		// Strips the ssl_ prefix from the target and fills in the signed-in user's avatar and
		// nickname before sending.
		msg.setTarget(msg.getTarget().replaceFirst("ssl_", ""));
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		// 发送
		sendSslChatMessage(msg, wait4Login);
		
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyChatUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getRid(), msg);
		
		// Saved under the rid; only an open group chat screen is told.
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
				GroupsBaseActivity.topActivity.onCustomEvent(msg);
		} 
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyChatOrPrivate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getTarget(), msg);
		
		// Saved under the target key; a group or private chat screen is told.
		if( GroupsBaseActivity.topActivity != null && 
				(GroupsBaseActivity.topActivity instanceof ChatActivity || GroupsBaseActivity.topActivity instanceof PrivateChatActivity) ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
			
		} 
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyGroupUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getRid(), msg);
		// Saved under the rid; the top screen is told whatever its type.
		if( GroupsBaseActivity.topActivity != null ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyTargetUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getTarget(), msg);
		// Saved under the target key; the top screen is told whatever its type.
		if( GroupsBaseActivity.topActivity != null ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}			
		
	}

	/**
	 * Ssl chat, file, special, comment and system messages are always saved. A task_notice is saved
	 * only for votes, or for a 5-complete owner status when trans is enabled. Any other message is
	 * saved only if it is a chat message.
	 */
	private boolean shouldSave(GroupChatContent content) {
		boolean shouldSave = true;
		if (isChat4sslMessage(content)  || isFileMessage(content) || isSpecialMsgData(content) || isCommentMessage(content) || isSystemMessage(content)) {
		} else if (content.getType().equals("task_notice")) {				
			if (UserSession.isTransEnabled() && content.getParams().getMsg_type().equals("owner_statu") && content.getParams().getValue().equals("5-complete")) {
			} else if (content.getParams().getMsg_type().equals("task_vote_middle") || content.getParams().getMsg_type().equals("task_vote_up") || content.getParams().getMsg_type().equals("task_vote_down")) {
			} else {
				shouldSave = false;
			}
		} else if (!isChatMessage(content)) {
			shouldSave = false;
		}
		return shouldSave;
	}

	private void reserved(GroupChatContent content) {
	}


	// message dispatch
	public void dispatchMessage(JSONObject jsonMsg)
	{
		// Entry point for every pushed message. The body is parsed, and a repeat of the previous
		// mid is dropped. Global messages are handled first; messages of other companies are
		// ignored. The rest update counters, app lists, the file tree, the work board, table,
		// iflow and hybrid items, system tasks, announcements, flows and read receipts by type.
		// Everything else is treated as chat: saved under its chat key when shouldSave allows,
		// offered to the top screen, and notified when no screen took it. Exceptions are printed
		// and swallowed.
		try
		{
			String body="";
			// JSONObject.isNull is also true for a missing key, so a message without a body uses
			// the whole JSON object.
			if(jsonMsg.isNull("body"))
				body=jsonMsg.toString();
			else
				body = jsonMsg.getString("body");
			if (body!=null) {
				body = HttpClientUtil.stripIdField(body);
				GroupChatContent content = ServerApi.parseContent(body,GroupChatContent.class);		
				if (currentSearchKey.equals(content.getMid())) {
					// same message received twice
					return;
				} else {
					currentSearchKey = content.getMid();
				}
				// Global messages bypass the company filter below.
				if (isGlobalMessage(content)) {
					NotificationHelper.getInstance().showOrganizationNotice(content);
					updateGlobalTimestamp(content.getMid());
					sendReadReceipt();	
					if(GroupsBaseActivity.topActivity!=null ){
						if(GroupsBaseActivity.topActivity instanceof SwitchOrganizationActivity){
							GroupsBaseActivity.topActivity.onCustomEvent(content);
						}
					}			
				} else if (isCurrentCompanyMessage(content)) {
					// isCurrentCompanyMessage has accepted the message: its company ids are empty
					// or equal accessToken, or it is an official-contact message.
					if (isFeedsCountUpdate(content)) {
						updateReadMarks(content.getParams().getNotread_feeds());
					} else if (isAppListUpdate(content)) {
						// An app list change reloads the config and the common apps at once,
						// outside TaskQueue.
						loadAppConfig((AppConfigCallback) null).execute2();
						loadCommonApps().execute2();
					} else if (isFileNotice(content)) {
						updateVisitFileGroup(content);
					} else if (isWorkingNotice(content)) {
						// stop_all clears the work board for everyone; stop_work and start_work
						// apply only when the push names the current user.
						if (content.getParams().getMsg_type().equals("stop_all")) {
							saveWorksInOneDay(null);
							CommonUtils.notifyWorkItemsChangedAndRefresh();
							if(GroupsBaseActivity.topActivity!=null ){
								GroupsBaseActivity.topActivity.onBroadcastEvent(19, null);
							}
						} else if (content.getParams().getUser_id().equals(currentUserId)) {
							if (content.getParams().getMsg_type().equals("stop_work")) {
								saveWorksInOneDay(null);
								CommonUtils.notifyWorkItemsChangedAndRefresh();
								if(GroupsBaseActivity.topActivity!=null ){
									GroupsBaseActivity.topActivity.onBroadcastEvent(19, null);
								}
							} else if (content.getParams().getMsg_type().equals("start_work")) {
								// start_work builds the board state from the push, adjusts the
								// start time with the server time, saves it and broadcasts event
								// 19 with it.
								WorksInOneDayContent worksInOneDay = new WorksInOneDayContent();
								worksInOneDay.setContent(content.getParams().getContent());
								worksInOneDay.setStart_time(content.getParams().getStart_time());
								worksInOneDay.setTimer(content.getParams().getTimer());
								worksInOneDay.setTask_id(content.getParams().getTask_id());
								worksInOneDay.setId(content.getParams().getId());
								worksInOneDay.refreshStartTime(content.getParams().getServer_time());
								worksInOneDay.setLat(content.getParams().getLat());
								worksInOneDay.setLng(content.getParams().getLng());
								worksInOneDay.setFrom(content.getParams().getFrom());
								worksInOneDay.setLocation(content.getParams().getLocation());
								saveWorksInOneDay(worksInOneDay);
								CommonUtils.notifyWorkItemsChangedAndRefresh();
								if(GroupsBaseActivity.topActivity!=null ){
									GroupsBaseActivity.topActivity.onBroadcastEvent(19, worksInOneDay);
								}
							}
						}
					} else if (isTableItemSignNotice(content)) {
						// The module arrives with the table prefix, which is stripped here and
						// added back by addTableAppId and removeTableAppId.
						String module = content.getParams().getModule().replace(ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix(), "");
						if (!TextUtils.isEmpty(module)) {
							if (content.getParams().getMsg_type().equals("tableitem_need2sign")) {
								addTableAppId(module, content.getParams().getItem_id());
								NotificationHelper.getInstance().showExcelTableNotification(content);
								if(GroupsBaseActivity.topActivity!=null){
									if(GroupsBaseActivity.topActivity instanceof ExcelTableActivity){
										GroupsBaseActivity.topActivity.onBroadcastEvent(21, null);
									}
								}
							} else if (content.getParams().getMsg_type().equals("tableitem_signed")) {
								removeTableAppId(module, content.getParams().getItem_id());
								if(GroupsBaseActivity.topActivity!=null) {
									if(GroupsBaseActivity.topActivity instanceof ExcelTableActivity){
										GroupsBaseActivity.topActivity.onBroadcastEvent(21, null);
									}
								}
							}
						}
					} else {
						// A push needing iflow action records the flag, notifies and returns, so
						// it is neither saved as chat nor checked by the branches below. A handled
						// push only removes the flag and continues.
						if (isIflowNotice2(content)) {
							String module = CommonUtils.stripNoticeAndIflow(content.getType());
							if (!TextUtils.isEmpty(module)) {
								if (CommonUtils.matchesRegex("iflow\\d*?_need2handle", content.getParams().getMsg_type()) || CommonUtils.matchesRegex("iflow\\d*?_need2sign", content.getParams().getMsg_type())) {
									addIflowAppFlag(module, CommonUtils.stripIflowId(content.getParams().getIdentify_id()));
									NotificationHelper.getInstance().showSmartAppNotification(content);
									return;
								} else if (CommonUtils.matchesRegex("iflow\\d*?_handled", content.getParams().getMsg_type())) {
									removeIflowAppFlag(module, CommonUtils.stripIflowId(content.getParams().getIdentify_id()));
								}
							}
						}
						// Same pattern for hybrid items: a need2handle push records the item and
						// returns, a handled push removes it and continues.
						if (isHybridNotice2(content)) {
							if (CommonUtils.matchesRegex("hybrid(.)*_need2handle", content.getParams().getMsg_type())) {
								addGroupModule(CommonUtils.stripUnderscoreSuffix(content.getParams().getIdentify_id()), content.getParams().getItem_id());
								NotificationHelper.getInstance().showHybridListNotification(content);
								return;
							} else if (CommonUtils.matchesRegex("hybrid(.)*_handled", content.getParams().getMsg_type())) {
								removeGroupModule(CommonUtils.stripUnderscoreSuffix(content.getParams().getIdentify_id()), content.getParams().getItem_id());
							}
						}
						// The chain below takes one branch. A new system task is stored under its
						// bare identify_id, without SYSTEM_TASK_PREFIX, and pinned. An online
						// video chat message matches no branch and is dropped.
						if (isNewSystemNotice(content)) {
							SystemNoticeListContent.SystemNoticeContent newTaskContent = new SystemNoticeListContent.SystemNoticeContent();
							newTaskContent.setId(content.getParams().getIdentify_id());
							newTaskContent.setTitle(content.getContent());
							systemNoticeMap.put(newTaskContent.getId(), newTaskContent);

							pinKey(content.getParams().getIdentify_id());
							NotificationHelper.getInstance().showSystemTaskNotification(content);							
						} else if (isCompleteSystemNotice(content)) {
							unpinKey(content.getParams().getIdentify_id());
						} else if (isIflowItemSignNotice(content)) {
							String module = content.getParams().getModule().replace(ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix(), "");
							if (!TextUtils.isEmpty(module)) {
								if (content.getParams().getMsg_type().equals("iflowitem_need2sign") || content.getParams().getMsg_type().equals("iflowitem_need2handle")) {
									addIflowAppId(module, content.getParams().getItem_id());
									NotificationHelper.getInstance().showCustomFlowNotification(content);
								} else if (content.getParams().getMsg_type().equals("iflowitem_signed")) {
									removeIflowAppId(module, content.getParams().getItem_id());
								}
							}
						} else if (isHandleFlowMessage(content)) {
							// handle_flow removes the flow from the waiting set and its read mark.
							removeContactKey(CommonUtils.extractIdFromKey(content.getParams().getIdentify_id()));
							removeReadMark(content.getParams().getIdentify_id());
						} else if (isAnnNotice(content)) {
							Log.v("TAG","Announce:"+body);
							ChatDataManager.getInstance().markRead(content.getParams().getIdentify_id());
							NotificationHelper.getInstance().showAnnouncementNotification(content);
						} else if (isDeleteAnnNotice(content)) {
							Log.v("TAG","Delete:"+body);
							ChatDataManager.getInstance().removeReadMark(content.getParams().getIdentify_id());
						} else if (isFlowNotice(content) && (content.getParams().getMsg_type().equals("need_handle_flow") || content.getParams().getMsg_type().equals("forward_flow"))) {
							addContactKey(CommonUtils.extractIdFromKey(content.getParams().getIdentify_id()));
							NotificationHelper.getInstance().showApplyRequestNotification(content);	
						} else if (isSslMessageRead(content)) {
							//	no notice 
							markSslRead(content);
						} else if (!isOnlineVideoMessage(content)) {
							// Bot requests for an agent go only to an open AI screen. The user's
							// own messages from this device are skipped, since they were saved
							// when sent; upload_file messages are excluded from that skip.
							if(content.getParams().getMsg_type().equals("chatAiForManagerPower") && GroupsBaseActivity.topActivity!=null && GroupsBaseActivity.topActivity instanceof AiActivity) {
								GroupsBaseActivity.topActivity.onCustomEvent(content);
							} else if (content.getFrom().equals(currentUserId) && content.getParams() != null && content.getParams().getCustom_device_id().equals(CommonUtils.getDeviceId2()) && (!content.getType().equals("upload_file"))) {
								//	own message sent from this device: no notice 
							} else {
								if(isCustomerNotice(content)){
									handleCustomerMessage(content);
								}
								String key;
								// For p2p and secure messages the chat key is the other party with
								// a p2p_ or ssl_ prefix: the target for the user's messages sent
								// from another device, else the sender. Example: user u2 writing
								// to this user gives p2p_u2.
								if (content.getIsSendByP2P().equals("true") && (!content.getFrom().equals("system"))) {
									if (content.getFrom().equals(currentUserId)) {
										if (content.getSsl().equals("true")) {
											key = "ssl_" + content.getTarget();
										} else {
											key = "p2p_" + content.getTarget();
										}
									} else {
										if (content.getSsl().equals("true")) {
											key = "ssl_" + content.getFrom();
										} else {
											key = "p2p_" + content.getFrom();
										}
									}
									// The sender's profile is only filled in the first time. Later
									// changes to the avatar or nickname in messages do not update
									// this entry. A sender seen for the first time is also added
									// to the user's contacts on the server.
									if (!groupUserMap.containsKey(content.getFrom())) {
										GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
										groupUser.setUser_id(content.getFrom());
										groupUser.setAvatar(content.getAvatar());
										groupUser.setNickname(content.getNickname());
										groupUserMap.put(content.getFrom(), groupUser);
										new UserInfoUpdateTask(groupUser).executeOnExecutor(BaseRequest.executor);
									}
								} else {
									key = content.getRid();
								}
								// AI traffic counts only when the user is the target. chatbot
								// replies join the transcript, chatAi replies only go to the AI
								// screen, and an open AI screen ends the handling.
								if (isChatAiMessage(content) || isChatbotMessage(content)) {
									if (content.getTarget().equals(UserSession.getUserId())) {
										if (isChatbotMessage(content)) {
											addMessage(content);
										}
									} else {
										return;
									}
									if(GroupsBaseActivity.topActivity!=null ) {
										if(GroupsBaseActivity.topActivity instanceof AiActivity){
											GroupsBaseActivity.topActivity.onCustomEvent(content);
											return;
										}
									}
								}else if(shouldSave(content)){
									saveMessage(key,content);
								}	
								// onCustomEvent returns whether the top screen took the message;
								// only an untaken message of these types raises a notification.
								boolean xind = false;
								if(GroupsBaseActivity.topActivity!=null){
									xind = GroupsBaseActivity.topActivity.onCustomEvent(content);		
								}

								if (!xind && (isChat4sslMessage(content) || isFileMessage(content) || isWorkplanNotice(content) || isSystemMessage(content) || isCommentMessage(content)
										|| isWorkRecordNotice(content) || isCustomerNotice(content) || isSaleChanceNotice(content) || isChatMessage(content) || isTaskNotice(content)
										|| isWorkHandoverNotice(content) || isNewFeedOrComment(content) || isSaleTargetNotice(content) || isDailyLogNotice(content) || isTuishibenNotice(content)
										|| isAiNotice(content) || isIflowNotice(content) || isFlowNotice(content) || isHybridNotice(content) || isTableAppNotice(content)
										|| isIflowAppNotice(content))) {
									NotificationHelper.getInstance().dispatchNotice(content);
								}
							}
						}
					}
				}
				
			}
		}catch (Exception e1)
		{
			e1.printStackTrace();
		}	
		
	}
	
	/**
	 * Applies a file_notice to the cached visit-file tree: folder create, modify and delete, and
	 * file create, modify and delete. Each change sets the tree's last-modified stamp from the
	 * pushed item and queues a save. Pushes whose parent or folder is not in the tree are ignored.
	 */
	private void updateVisitFileGroup(GroupChatContent content) {
		VisitFileGroupListContent fileList = ChatDataManager.getInstance().getVisitFileGroups();
		if (fileList != null) {
			String parent_id = "";
			if (content.getParams().getFolder_info() != null) {
				parent_id = content.getParams().getFolder_info().getParent_id();
			}
			String folder_id = "";
			if (content.getParams().getFile_info() != null) {
				folder_id = content.getParams().getFile_info().getFolder_id();
			}
			if (content.getParams().getMsg_type().equals("folder_create")) {
				VisitFileGroupListContent.VisitFileGroupContent parentGroup = fileList.getFolderWithId(parent_id);
				if (parentGroup != null) {
					parentGroup.getFolder_subs().add(content.getParams().getFolder_info());
					fileList.setLast_modified_stamp(content.getParams().getFolder_info().getFile_modified());
					setVisitFileGroups(fileList);
				}
			} else if (content.getParams().getMsg_type().equals("folder_modify")) {
				VisitFileGroupListContent.VisitFileGroupContent findGroup = fileList.getFolderWithId(content.getParams().getFolder_info().getId());
				VisitFileGroupListContent.VisitFileGroupContent parentGroup = fileList.getFolderWithId(parent_id);
				if (parentGroup != null && findGroup != null) {
					VisitFileGroupListContent.VisitFileGroupContent visitFileGroupContent = content.getParams().getFolder_info();
					visitFileGroupContent.setDocuments(findGroup.getDocuments());
					visitFileGroupContent.setFolder_subs(findGroup.getFolder_subs());
					// The modified folder keeps its documents and sub-folders and replaces the old
					// one at the same index in its parent.
					parentGroup.getFolder_subs().set(parentGroup.getFolder_subs().indexOf(findGroup), visitFileGroupContent);
					fileList.setLast_modified_stamp(content.getParams().getFolder_info().getFile_modified());
					setVisitFileGroups(fileList);
				}
			} else if (content.getParams().getMsg_type().equals("folder_del")) {
				VisitFileGroupListContent.VisitFileGroupContent parentGroup = fileList.getFolderWithId(parent_id);
				if (parentGroup != null) {
					String delete_id = content.getParams().getFolder_info().getId();
					for (int i = parentGroup.getFolder_subs().size()-1;i>-1;i--) {
						if (parentGroup.getFolder_subs().get(i).getId()!=null && parentGroup.getFolder_subs().get(i).getId().equals(delete_id)) {
							parentGroup.getFolder_subs().remove(i);
							fileList.setLast_modified_stamp(content.getParams().getFolder_info().getFile_modified());
							setVisitFileGroups(fileList);
							break;
						}
					}
				}
			} else if (content.getParams().getMsg_type().equals("file_create") ) {
				VisitFileGroupListContent.VisitFileGroupContent findGroup = fileList.getFolderWithId(folder_id);
				if (findGroup != null) {
					// A new file is marked modified ("1") before it is added.
					content.getParams().getFile_info().setIsModify("1");
					findGroup.getDocuments().add(content.getParams().getFile_info());
					fileList.setLast_modified_stamp(content.getParams().getFile_info().getModified_stamp());
					setVisitFileGroups(fileList);
				}
			} else if (content.getParams().getMsg_type().equals("file_modify")) {
				VisitFileGroupListContent.VisitFileGroupContent findGroup = fileList.getFolderWithId(folder_id);
				if (findGroup == null || findGroup.getDocuments() == null) {
				}
				else {
					for (int i=0; i< findGroup.getDocuments().size();i++) {
						VisitFileGroupListContent.FileTypeContent fileItem = findGroup.getDocuments().get(i);
						if (fileItem.getId().equals(content.getParams().getFile_info().getId())) {
							// The new file info inherits the old isModify flag, and is marked "1"
							// when isSameDocumentFile reports a different document.
							content.getParams().getFile_info().setIsModify(fileItem.getIsModify());

							if (fileItem.isSameDocumentFile(content.getParams().getFile_info())) {

							} else {
								content.getParams().getFile_info().setIsModify("1");
							}

							findGroup.getDocuments().set(i, content.getParams().getFile_info());
							fileList.setLast_modified_stamp(content.getParams().getFile_info().getModified_stamp());
							setVisitFileGroups(fileList);
							break;
						}
					}
				}
			} else if (content.getParams().getMsg_type().equals("file_del")) {
				VisitFileGroupListContent.VisitFileGroupContent findGroup = fileList.getFolderWithId(folder_id);
				if (findGroup == null || findGroup.getDocuments() == null) {
				}
				else {
					// Scans from the end so indices stay valid, removes every document with that
					// id, and saves after each removal.
					for (int i=findGroup.getDocuments().size()-1; i>-1; i--) {
						VisitFileGroupListContent.FileTypeContent fileItem = findGroup.getDocuments().get(i);
						if (fileItem.getId().equals(content.getParams().getFile_info().getId())) {
							findGroup.getDocuments().remove(i);
							fileList.setLast_modified_stamp(content.getParams().getFile_info().getModified_stamp());
							setVisitFileGroups(fileList);
						}
					}
				}
			}
		}
	}

	/**
	 * Central store step for a message under a chat key: updates the chat list entry, applies
	 * system-message effects, appends to the cached messages or applies a vote, and refreshes the
	 * badges. Except for votes the mid also advances the chat timestamp, which an unsent mid of -1
	 * never does.
	 */
	public void saveMessage(String key,GroupChatContent msg){
		insertGroupMessage(key,msg);
		handleSystemMessage(key,msg);
		handleReceivedMessage(key,msg);
		if (!isSpecialMsgData(msg)) {
			updateChatTimestamp(msg.getMid());
		}
		CommonUtils.notifyWorkItemsChanged();
	}

	/**
	 * Applies change_group_info. A new name or picture saves the temp group list or the tree,
	 * depending on is_temp; parent_id moves the department.
	 */
	private void updateGroupInfo(GroupChatContent data) {
		GroupChatContent.Params params = data.getParams();
		if (params != null) {
			String key = params.getGroup_id();

			GroupInfoContent.GroupInfo groupInfo = findGroupInfo(key);

			if (params.getField().equals("group_name")) {
				if (groupInfo != null) {
					groupInfo.setGroup_name(params.getValue());
					if (groupInfo.getIs_temp().equals("1")) {
						setGroupList(groupInfoList);
					} else {
						setRootGroup(this.groupInfo);
					}
				}
			} else if (params.getField().equals("group_pic")) {
				if (groupInfo != null) {
					groupInfo.setGroup_pic(params.getValue());
					if (groupInfo.getIs_temp().equals("1")) {
						setGroupList(groupInfoList);
					} else {
						setRootGroup(this.groupInfo);
					}
				}
			} else if (params.getField().equals("parent_id")) {
				moveDepartment(key, params.getValue());
			}
		}
	}

	/**
	 * Copies the changed company field onto the signed-in profile and saves the profile. A
	 * module_crm change also reloads or clears the CRM lists, and can_invite and disable_trans
	 * create the config holder when it is missing.
	 */
	private void handleCompanyChange(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();
		UserProfile profile = UserSession.getCurrentUser();

		if(msgParams != null && profile != null && profile.getCom_info() != null) {
			if(msgParams.getField().equals("company_name")) {
				profile.getCom_info().setCompany_name(msgParams.getValue());
			} else if(msgParams.getField().equals("company_alias")) {
				profile.getCom_info().setCompany_alias(msgParams.getValue());
			} else if(msgParams.getField().equals("company_logo")) {
				profile.getCom_info().setCompany_logo(msgParams.getValue());
			} else if(msgParams.getField().equals("module_crm")){
				profile.getCom_info().setModule_crm(msgParams.getModule_crm());
				refreshCustomerData();
			} else if(msgParams.getField().equals("can_invite")){
				if(profile.getCom_info().getExt_config() == null) profile.getCom_info().setExt_config(new OrganizationInfoContent.CompanyConfig());
				profile.getCom_info().getExt_config().setCan_invite(msgParams.getValue());
			} else if(msgParams.getField().equals("disable_trans")){
				if(profile.getCom_info().getExt_config() == null) profile.getCom_info().setExt_config(new OrganizationInfoContent.CompanyConfig());
				profile.getCom_info().getExt_config().setDisable_trans(msgParams.getValue());
			}

			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}

	/**
	 * When the removed member is the user, the company is taken off the profile, its files are
	 * deleted, and the app opens company switching, or exits in groups mode. Otherwise that
	 * person's chats, tree memberships, favourites and manager role are removed, the tree is
	 * saved, and the CRM lists reload when they were in CRM.
	 */
	private void handleCompanyMemberRemoved(GroupChatContent msgContent){
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String anotherUserId = msgParams.getAnother_user_id();
			// Checked before the removal, because afterwards the person is no longer in the CRM
			// tree.
			boolean isDeletedUserInCrm = isUserInCrm(anotherUserId);

			removeGroupUser2(anotherUserId);

			UserProfile profile = UserSession.getCurrentUser();
			if (anotherUserId.equals(currentUserId) && profile != null) {
				String companyId = profile.getCom_info().getId();
				profile.setLoginCom_info(null);
				UserSession.refreshSavedUser(IKanApplication.appContext);

				// Deletes XML_DIR/<currentUserId>/<company id>/, which is the user directory when
				// the company id equals accessToken.
				ChatDataManager.getInstance().clearUserFiles(companyId);

				if(!CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
					ActivityNavigator.startSwitchOrganization(IKanApplication.appContext, null, true, false);
				} else {
					AppExitHelper.exitApp();
				}
			} else {
				removeGroupChat("p2p_" + anotherUserId);
				removeGroupChat("ssl_" + anotherUserId);
				removeUserFromRootGroup(anotherUserId);
				removeContactFav("", anotherUserId);

				setRootGroup(getCurrentGroupInfo());

				if(profile != null){
					profile.deleteOrganizationManager(anotherUserId);
					UserSession.refreshSavedUser(IKanApplication.appContext);
				}

				if(isDeletedUserInCrm){
					refreshCustomerData();
				}
			}
		}
	}

	/**
	 * A crm module update sets the CRM payment fields, creating the module holder if needed; any
	 * other module updates the company's payment fields.
	 */
	private void handlePayedTimeUpdate(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();
		UserProfile profile = UserSession.getCurrentUser();

		if(msgParams != null && profile != null && profile.getCom_info() != null) {
			if(msgParams.getModule().equals("crm")){
				if(profile.getCom_info().getModule_crm() == null){
					profile.getCom_info().setModule_crm(new CrmModuleContent());
				}

				profile.getCom_info().getModule_crm().setPayed_time(msgParams.getPayed_time());
				profile.getCom_info().getModule_crm().setPayed_level(msgParams.getPayed_level());
			} else {
				profile.getCom_info().setPayed_time(msgParams.getPayed_time());
				profile.getCom_info().setPayed_level(msgParams.getPayed_level());
			}

			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}

	/**
	 * set adds each listed user as manager, cancel removes each, and update replaces the set
	 * through updateOrganizationManager.
	 */
	private void handleManagerChange(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();
		UserProfile profile = UserSession.getCurrentUser();

		if(msgParams != null && profile != null && profile.getCom_info() != null) {
			if(msgParams.getField().equals("set")) {
				for(String userId : msgParams.getUser_ids()){
					profile.addOrganizationManager(userId);
				}
			} else if(msgParams.getField().equals("cancel")) {
				for(String userId : msgParams.getUser_ids()){
					profile.deleteOrganizationManager(userId);
				}
			} else if(msgParams.getField().equals("update")) {
				profile.updateOrganizationManager(msgParams.getUser_ids());
			}

			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}

	/**
	 * Applies a nickname or avatar change for another user across the user map, the tree and, for
	 * the user, the profile.
	 */
	private void handleUserInfoChange(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			if(msgParams.getField().equals("nickname")) {
				setUserNickname(msgParams.getAnother_user_id(), msgParams.getValue());
			} else if(msgParams.getField().equals("avatar")) {
				setUserAvatar(msgParams.getAnother_user_id(), msgParams.getValue());
			}
		}
	}

	/**
	 * Adds each listed user to the department. When the user joins as a plain member (role 0) the
	 * socket re-enters the connector and the projects and config reload. The tree is saved once at
	 * the end.
	 */
	private void handleGroupMembersAdded(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();

			if(msgParams.getGroup_users() != null) {
				for (GroupInfoContent.GroupUser groupUser : msgParams.getGroup_users()) {
					if (groupUser.getUser_id().equals(currentUserId) && groupUser.getUser_role() == 0) {
						disconnectSocket();
						createProjectTask().execute2();
						loadAppConfig(null).execute2();
					}

					moveUserToDepartment(groupUser, group_id);
				}

				setRootGroup(groupInfo);
			}
		}
	}

	/**
	 * For each group the user belongs to that is not in togroups, drops its chat and its projects.
	 * A null or empty list does nothing.
	 */
	public void leaveGroupsNotIn(ArrayList<String> togroups){
		if(togroups == null || togroups.isEmpty()) return;

		ArrayList<GroupInfoContent.GroupInfo> groups = getCurrentGroupInfo().getBelongGroups(currentUserId);
		if(groups != null && !groups.isEmpty()){
			for(GroupInfoContent.GroupInfo group : groups){
				boolean contain = false;
				for(String id : togroups){
					if(group.getGroup_id().equals(id)){
						contain = true;
						break;
					}
				}

				if(!contain){
					removeGroupChat(group.getGroup_id());
					removeProjectsOfGroup(group.getGroup_id());
				}
			}
		}
	}

	/**
	 * Same as handleGroupMembersAdded, but each user carries its own group id.
	 */
	private void handleGroupMembersCreated(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getGroup_users() != null) {
			for (GroupInfoContent.GroupUser groupUser : msgParams.getGroup_users()) {
                if (groupUser.getUser_id().equals(currentUserId) && groupUser.getUser_role() == 0) {
                    disconnectSocket();
                    createProjectTask().execute2();
					loadAppConfig(null).execute2();
                }

				moveUserToDepartment(groupUser, groupUser.getGroup_id());
			}

			setRootGroup(groupInfo);
		}
	}

	/**
	 * A removal from the no-department group means the person left the company. Otherwise they
	 * leave the department; when it is the user, its chat and projects go and the config reloads.
	 * The CRM check happens before the move.
	 */
	private void handleDeleteGroupMember(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();

			if(getCurrentGroupInfo().getDepartment(group_id) != null && msgParams.getAnother_user_id() != null) {
				if(group_id.equals(getCurrentGroupInfo().getNoDepartment().getGroup_id())){
					handleCompanyMemberRemoved(msgContent);
				}else{
					boolean isDeletedUserInCrm = isUserInCrm(msgParams.getAnother_user_id());
					moveUserOutOfDepartment(msgParams.getAnother_user_id(), group_id);
	
					if(msgParams.getAnother_user_id().equals(currentUserId)){
						if(getCurrentGroupInfo().getNoDepartment().getUser(currentUserId) != null){
							disconnectSocket();
						}

						removeGroupChat(group_id);
						removeProjectsOfGroup(group_id);
						loadAppConfig(null).execute2();
					}
	
					if(isDeletedUserInCrm){
						refreshCustomerData();
					}
	
					setRootGroup(groupInfo);
				}
			}
		}
	}

	/**
	 * Reloads the config when the user was in the group, records whether the group is the CRM
	 * group or one of its children before deleting it, deletes it with full cleanup, then
	 * refreshes the CRM data if needed.
	 */
	private void handleDeleteGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			GroupInfoContent.GroupInfo groupInfo = findGroupInfo(group_id);
			if(groupInfo != null && groupInfo.isUserInGroup(currentUserId)){
				loadAppConfig(null).execute2();
			}

			boolean isDeletedUserInCrm = isCurrentOrChildGroup(group_id);

			deleteGroup(group_id, true);

			if(isDeletedUserInCrm){
				refreshCustomerData();
			}
		}
	}

	/**
	 * If the user is among those removed, the temp group and its favourite are deleted and
	 * handling stops. Otherwise the users are removed, and a group left with at most one member is
	 * deleted too; else the temp list is saved.
	 */
	private void handleDeleteTempGroupMembers(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			GroupInfoContent.GroupInfo tempGroup = findGroupById(group_id);
			if (tempGroup != null && msgParams.getUser_ids() != null) {
				for (String userId : msgParams.getUser_ids()) {
					if (userId.equals(currentUserId)) {
						deleteGroup(group_id, false);

						removeContactFav(group_id, "");
						return;
					}

					tempGroup.removeGroupUser(userId);
				}

				if (tempGroup.getGroup_users().size() <= 1) {
					deleteGroup(group_id, false);
					removeContactFav(group_id, "");
				} else {
					setGroupList(groupInfoList);
				}
			}
		}
	}

	/**
	 * Sets role 0 in memory only; the tree is not saved here.
	 */
	private void handleCancelManagers(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			GroupInfoContent.GroupInfo tempGroup = getCurrentGroupInfo().getDepartment(group_id);
			if (tempGroup != null && msgParams.getUser_ids() != null) {
				for (String userId : msgParams.getUser_ids()) {
					GroupInfoContent.GroupUser user = tempGroup.getUser(userId);
					if (user != null) user.setUser_role(0);
				}
			}
		}
	}

	/**
	 * Same exit path as the user's own removal from the company: the company is taken off the
	 * profile, its files deleted, then switch or exit.
	 */
	private void handleDeleteCompany(GroupChatContent msgContent) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile != null) {
			String companyId = profile.getCom_info().getId();
			profile.setLoginCom_info(null);
			UserSession.refreshSavedUser(IKanApplication.appContext);

			ChatDataManager.getInstance().clearUserFiles(companyId);

			if(!CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
				ActivityNavigator.startSwitchOrganization(IKanApplication.appContext, null, true, false);
			} else{
				AppExitHelper.exitApp();
			}
		}
	}

	/**
	 * For a person moved between departments: when it is the user, chats of the groups left behind
	 * are dropped, the socket reconnects and projects and config reload. The person is then taken
	 * out of the tree and added to each target group with role 0.
	 */
	private void handleTransUserGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getTo_group_ids() != null) {
			boolean isDeletedUserInCrm = isUserInCrm(msgParams.getAnother_user_id());

			if(msgParams.getAnother_user_id().equals(currentUserId)){
				leaveGroupsNotIn(msgParams.getTo_group_ids());
				reconnectSocket();
				createProjectTask().execute2();
				loadAppConfig(null).execute2();
			}

			addUserToGroups(msgParams.getAnother_user_id(), msgParams.getTo_group_ids());

			if(isDeletedUserInCrm){
				refreshCustomerData();
			}
		}
	}

	private void handleAtdConfig(GroupChatContent msgContent) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile != null) {
			profile.getCom_info().setAtd_config(msgContent.getParams().getAtd_conf());
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}

	/**
	 * Keeps a pushed customer when the user manages or follows it, or when it has no owners and
	 * the user is a CRM admin; otherwise the customer is removed locally.
	 */
	private void handleCustomerMessage(GroupChatContent msgContent) {
        String msgType = msgContent.getParams().getMsg_type();
        if(msgType.equals("customer_follow") || msgType.equals("customer_owner") || msgType.equals("customer_update")){
            CustomerListContent.CustomerItemContent customerItemContent = msgContent.getParams().getCustomer();
            if(customerItemContent != null){
                if(customerItemContent.isCustomerManager(currentUserId) || customerItemContent.isCustomerFollower(currentUserId)){
                    updateCustomer(customerItemContent);
				} else {
                	if((customerItemContent.getOwner_uids() == null || customerItemContent.getOwner_uids().isEmpty()) && isCrmAdmin(currentUserId)) {
						updateCustomer(customerItemContent);
					} else {
						removeCustomer(customerItemContent.getId());
					}
				}
            }
        }
    }

	/**
	 * Adds the new department under its parent and saves the tree; the parent department must
	 * already be in the tree. A member user re-enters the socket and reloads projects and config.
	 */
	private void handleCreateGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getGroup_info() != null) {
			if(msgParams.getGroup_info().getUser(currentUserId) != null) {
				disconnectSocket();
				createProjectTask().execute2();
				loadAppConfig(null).execute2();
			}

			GroupInfoContent.GroupInfo rootGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
			rootGroup.getDepartment(msgParams.getGroup_info().getParent_id()).addSubDep(msgParams.getGroup_info());
			ChatDataManager.getInstance().setRootGroup(rootGroup);
		}
	}

	/**
	 * Create, add and replace all upsert the pushed temp group into the temp list.
	 */
	private void handleCreateTempGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getGroup_info() != null) {
			if(msgParams.getGroup_info().getUser(currentUserId) != null) {
				disconnectSocket();
			}

			updateGroup(msgParams.getGroup_info());
		}
	}
	
	/**
	 * Dispatches system messages by msg_type. Payment updates are applied even when the user sent
	 * them from this device; every other type stops at the check below.
	 */
	private void handleSystemMessage(String toUserId, GroupChatContent msgContent) {
		if(isSystemMessage(msgContent)
				&& msgContent != null && msgContent.getParams() != null){
			GroupChatContent.Params msgParams = msgContent.getParams();
			String msgType = msgContent.getParams().getMsg_type();

			if("update_payed_time".equals(msgType)){
				handlePayedTimeUpdate(msgContent);
				return;
			}

			// messages sent by this user from this device were already applied locally
			if(msgParams.getMsg_from_user().equals(currentUserId) && msgParams.getCustom_device_id().equals(CommonUtils.getDeviceId2())){
				return;
			}

			if("create_group".equals(msgType)){
				handleCreateGroup(msgContent);
			} else if("change_group_info".equals(msgType)){
				updateGroupInfo(msgContent);
			} else if("add_group_members".equals(msgType)){
				handleGroupMembersAdded(msgContent);
			} else if("cancel_group_managers".equals(msgType)) {
				handleCancelManagers(msgContent);
			} else if("create_group_members".equals(msgType)){
				handleGroupMembersCreated(msgContent);
			} else if("del_group_member".equals(msgType)){
				handleDeleteGroupMember(msgContent);
			} else if("trans_user_group".equals(msgType)) {
				handleTransUserGroup(msgContent);
			} else if("del_group".equals(msgType)){
				handleDeleteGroup(msgContent);
			} else if("create_temp_group".equals(msgType)
					|| "add_temp_group_members".equals(msgType)
					|| "replace_temp_group_members".equals(msgType)){
				handleCreateTempGroup(msgContent);
			} else if("del_temp_group_members".equals(msgType)){
				handleDeleteTempGroupMembers(msgContent);
			} else if("change_user_info".equals(msgType)) {
				handleUserInfoChange(msgContent);
			} else if("change_company_info".equals(msgType)) {
				handleCompanyChange(msgContent);
			} else if("set_or_cancel_company_manager".equals(msgType)){
				handleManagerChange(msgContent);
			} else if("del_company_member".equals(msgType)){
				handleCompanyMemberRemoved(msgContent);
			} else if("del_company".equals(msgType)){
				handleDeleteCompany(msgContent);
			} else if("create_project".equals(msgType)){
				// create_project appends the pushed project to the live list and saves it.
				ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
				if(msgParams.getProject_data() != null) {
					projects.add(msgParams.getProject_data());
				}

				saveProjects(projects);
			} else if("edit_project".equals(msgType)){
				ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
				ProjectListContent.ProjectItemContent projectItemContent = findProjectById(msgParams.getProject_id());

				// is_archive "1" removes the project from the saved list; any other value appends
				// the pushed data.
				if(msgParams.getField().equals("is_archive")) {
					if(msgParams.getValue().equals("1")){
						if(projectItemContent != null) {
							projects.remove(projectItemContent);
						}
					} else {
						if(msgParams.getProject_data() != null) {
							projects.add(msgParams.getProject_data());
						}
					}
				} else if(msgParams.getField().equals("content")){
					if(projectItemContent != null) projectItemContent.setContent(msgParams.getValue());
				} else if(msgParams.getField().equals("title")){
					if(projectItemContent != null) projectItemContent.setTitle(msgParams.getValue());
				}

				saveProjects(projects);
			} else if("del_project".equals(msgType)){
				// del_project removes the project from both the saved and the memory-only lists.
				removeProject(msgParams.getProject_id());
				removeTempProject(msgParams.getProject_id());
			} else if("atd_conf".equals(msgType)){
				handleAtdConfig(msgContent);
			}
		}
	}

	/**
	 * This and the type predicates below all return false for null content or null params.
	 */
	public boolean isSystemMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("system")){
			return true;
		}

		return false;
	}

	/**
	 * Accepts an official-contact message (company_id "offical_contact", as written here), or one
	 * whose company_id and from_company_id are each empty or equal to accessToken. Example:
	 * company_id equal to accessToken with another from_company_id is rejected.
	 */
	public boolean isCurrentCompanyMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null) {
			boolean ret = true;
			if (msgContent.getParams().getCompany_id().equals("") || !msgContent.getParams().getCompany_id().equals("offical_contact")) {
				if (msgContent.getParams().getCompany_id().equals("") || msgContent.getParams().getCompany_id().equals(accessToken)) {
					if (msgContent.getParams().getFrom_company_id().equals("") || msgContent.getParams().getFrom_company_id().equals(accessToken)) {
						ret = true;
					} else {
						ret = false;
					}
				} else {
					ret = false;
				}
			} else {
				ret = true;
			}

			return ret;
		} else{
			return false;
		}
	}

	public boolean isFeedsCountUpdate(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getParams().getMsg_type().equals("update_feeds_count")){
			return true;
		}

		return false;
	}

	/**
	 * Typing notices are excluded, so they never join the transcript through dispatchMessage.
	 */
	public boolean isChatbotMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("chatbot")
				&& !msgContent.getParams().getMsg_type().equals("typing")){
			return true;
		}

		return false;
	}


	/**
	 * Decided by the route, not by the type.
	 */
	public boolean isChatAiMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getRoute().equals("chatAi")){
			return true;
		}

		return false;
	}

	public boolean isFileNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("file_notice")){
			return true;
		}

		return false;
	}


	public boolean isWorkingNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("working_notice")){
			return true;
		}

		return false;
	}

	public boolean isAppListUpdate(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("apps_notice")
				&& msgContent.getParams().getMsg_type().equals("applist_update")){
			return true;
		}

		return false;
	}


	public boolean isTableItemSignNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("apps_notice")
				&& (msgContent.getParams().getMsg_type().equals("tableitem_need2sign")
					|| msgContent.getParams().getMsg_type().equals("tableitem_signed"))){
			return true;
		}

		return false;
	}
	
	public boolean isIflowItemSignNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("apps_notice")
				&& (msgContent.getParams().getMsg_type().equals("iflowitem_need2sign")
					|| msgContent.getParams().getMsg_type().equals("iflowitem_signed"))){
			return true;
		}

		return false;
	}
	
	/**
	 * Type matches the pattern iflow\d*?_notice and a smartapp id is present; isIflowNotice is the
	 * same test without the smartapp check.
	 */
	public boolean isIflowNotice2(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& CommonUtils.matchesRegex("iflow\\d*?_notice", msgContent.getType())
				&& !msgContent.getParams().getSmartapp_id().equals("")){
			return true;
		}

		return false;
	}

	public boolean isNewSystemNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("new_system_notice")){
			return true;
		}

		return false;
	}

	public boolean isCompleteSystemNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("complete_system_notice")){
			return true;
		}

		return false;
	}

	public boolean isNewFeedOrComment(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& (msgContent.getType().equals("new_feed") || msgContent.getType().equals("new_comment"))){
			return true;
		}

		return false;
	}

	public boolean isHybridNotice2(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& CommonUtils.matchesRegex("hybrid(.)*_notice", msgContent.getType())) {
			return true;
		}

		return false;
	}

	public boolean isWorkplanNotice(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("workplan_notice")){
			return true;
		}

		return false;
	}


	/**
	 * Secure-chat read receipts, detected by msg_type alone.
	 */
	public boolean isSslMessageRead(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getParams().getMsg_type().equals("msg_read4ssl")){
			return true;
		}

		return false;
	}

	public boolean isHandleFlowMessage(GroupChatContent groupChatContent){
		if(groupChatContent != null && groupChatContent.getParams() != null){
			String msg_type = groupChatContent.getParams().getMsg_type();
			if(msg_type.equals("handle_flow")){
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isGlobalMessage(GroupChatContent groupChatContent){
		return groupChatContent != null && groupChatContent.getParams() != null && groupChatContent.getType().equals("global");
	}
	
	/**
	 * Both type and msg_type must be ann_notice; isDeleteAnnNotice pairs ann_notice with
	 * delete_ann.
	 */
	public boolean isAnnNotice(GroupChatContent chatContent){
		boolean isTrue = false;
		
		if(chatContent != null && chatContent.getParams() != null){
			String type = chatContent.getType();
			String msg_type = chatContent.getParams().getMsg_type();
			
			isTrue = type.equals("ann_notice") && msg_type.equals("ann_notice");
		}
		
		return isTrue;
	}
	
	public boolean isProjectNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("project_notice");
		
		return isTrue;
	}
	
	/**
	 * Matched by the table module prefix at the start of the type.
	 */
	public boolean isTableAppNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().startsWith(ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix());
		
		return isTrue;
	}
	
	public boolean isIflowAppNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().startsWith(ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix());
		
		return isTrue;
	}
	
	public boolean isIflowNotice(GroupChatContent chatContent){
		return chatContent != null && chatContent.getParams() != null && 
			CommonUtils.matchesRegex("iflow\\d*?_notice", chatContent.getType()); 
	}
	
	public boolean isHybridNotice(GroupChatContent groupChatContent){
		return groupChatContent != null && groupChatContent.getParams() != null && CommonUtils.matchesRegex("hybrid(.)*_notice", groupChatContent.getType());
	}
	
	public boolean isDeleteAnnNotice(GroupChatContent chatContent){
		boolean isTrue = false;
		
		if(chatContent != null && chatContent.getParams() != null){
			String type = chatContent.getType();
			String msg_type = chatContent.getParams().getMsg_type();
			
			isTrue = type.equals("ann_notice") && msg_type.equals("delete_ann");
		}
		
		return isTrue;
	}
	
	public boolean isFlowNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("flow_notice");
		
		return isTrue;
	}
	
	public boolean isWorkHandoverNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("workhandover_notice");
		
		return isTrue;
	}
	
	public boolean isTuishibenNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("tuishiben_notice");
		
		return isTrue;
	}
	
	public boolean isCustomerNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("customer_notice");
		
		return isTrue;
	}
	
	public boolean isDailyLogNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("dailylog_notice");
		
		return isTrue;
	}
	
	public boolean isWorkRecordNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("workrecord_notice");
		
		return isTrue;
	}
	
	public boolean isSaleChanceNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("salechance_notice");
		
		return isTrue;
	}
	
	public boolean isSaleTargetNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("salestarget_notice");
		
		return isTrue;
	}
	
	public boolean isChatMessage(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("chat");
		
		return isTrue;
	}
	
	/**
	 * Only chat messages with msg_type onlineVideo.
	 */
	public boolean isOnlineVideoMessage(GroupChatContent chatContent){
		return isChatMessage(chatContent) && chatContent.getParams() != null && chatContent.getParams().getMsg_type().equals("onlineVideo");
	}
	
	public boolean isChat4sslMessage(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("chat4ssl");
		
		return isTrue;
	}
	
	/**
	 * Uploaded and shared files both count.
	 */
	public boolean isFileMessage(GroupChatContent chatContent){
		boolean isTrue = false;
		
		if(chatContent != null && chatContent.getParams() != null){
			String type = chatContent.getType();
			isTrue = type.equals("upload_file") || type.equals("share_file");
		}
		
		return isTrue;
	}
	
	public boolean isTaskNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("task_notice");
		
		return isTrue;
	}
	
	public boolean isCommentMessage(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("comment");
		
		return isTrue;
	}
	
	private boolean isAiNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("ai_notice");
		
		return isTrue;
	}
	
	/**
	 * Matches msg_data only against the three vote values.
	 */
	public boolean isSpecialMsgData(GroupChatContent chatContent){
		boolean isTrue = false;
		
		if(chatContent != null && chatContent.getParams() != null){
			String msg_data = chatContent.getParams().getMsg_data();
			isTrue = msg_data.equals(AppConstants.VOTE_UP) || msg_data.equals(AppConstants.VOTE_MIDDLE) || msg_data.equals(AppConstants.VOTE_DOWN);
		}
		
		return isTrue;
	}

	/**
	 * Sums the unread counts of every chat list entry, including entries without group info.
	 */
	public int getTotalNewMessageCount(){
		int countNewMessage = 0;
		
		for(HistoryChatListContentEx content : historyChatList){
			countNewMessage += content.getNew_message_count();
		}
		
		return countNewMessage;
	}
	
	public ArrayList<String> getGroupIdsWithNewMessages(){
		ArrayList<String> listGroupIds = new ArrayList<String>();
		
		for(HistoryChatListContentEx content : historyChatList){
			if(content.getNew_message_count() > 0){
				listGroupIds.add(content.getGroupId());
			}
		}
		
		return listGroupIds;
	}
	
	/**
	 * Prefers the user as listed in the group, which may carry group-specific fields, and falls
	 * back to the global user map.
	 */
	public GroupUser getGroupUser(String groupId, String userId){
		GroupInfo groupInfo = findGroupInfo(groupId);
		GroupUser groupUser = null;
		
		if(groupInfo != null){
			groupUser = groupInfo.getUser(userId);
		}
		
		if(groupUser == null){
			groupUser = getGroupUser(userId);
		}
		
		return groupUser;
	}

	public void setSyncListener(ResultCallback listener){
		this.connectListener = listener;
	}
	
	/**
	 * Disconnects, then starts a sync. With an empty token it only reconnects. Off Wi-Fi with
	 * isTimeCheck, a sync within 30 minutes of the last is skipped. Returns true only when a new
	 * SyncInfoTask was started; a sync already running gives false. Example: last sync 10 minutes
	 * ago on mobile data returns false; after 40 minutes the time is saved and a sync starts.
	 */
	public boolean startGlobalNotify(boolean isTimeCheck){
		boolean isSync = false;
		
		if(socketClient != null)
			socketClient.disconnect();
		
		if(currentUserId != null && !currentUserId.equals("") && accessToken != null){
			if(accessToken.equals("")){
				connect();
			}
			else{
				if(isTimeCheck && !CommonUtils.isWifiConnected()){
					final long time = System.currentTimeMillis();
					
					String sync_time_str = AppSettings.getUserScopedString("lastSyncKey");
					
					long last_sync_time = CommonUtils.parseLongOrDefault(sync_time_str, 0);
					
					if(last_sync_time != 0){
						final long interval = 30 * 60 * 1000; // 30 mins
			
						if(time - last_sync_time < interval){
							Log.d("grassxiao", "GlobalNotifyCenter init check Time Success");
							return isSync;
						}
					}
					
					// The time is saved before the sync runs, so a failed sync still opens a new
					// 30-minute window.
					AppSettings.putUserScopedString("lastSyncKey", time + "");
				}
				
				if(activityCallback == null){
					activityCallback = new SyncInfoTask();
					activityCallback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					isSync = true;
				}
			}
		}
		
		return isSync;
	}
	
	/**
	 * Recursively reorders each group's users so those with a non-zero role come before plain
	 * members; order within each part is kept.
	 */
	private void sortGroupUsers(GroupInfo groupInfo){
		if(groupInfo != null){
			ArrayList<GroupUser> leaderTmp = new ArrayList<GroupUser>();
			ArrayList<GroupUser> userTmp = new ArrayList<GroupUser>();
			ArrayList<GroupUser> listTmp = new ArrayList<GroupUser>();
			
			for(GroupUser groupUser : groupInfo.getGroup_users()){
				if(groupUser != null){
					if(groupUser.getUser_role() != 0){
						leaderTmp.add(groupUser);
					}
					else{
						userTmp.add(groupUser);
					}
				}
			}
			
			listTmp.addAll(leaderTmp);
			listTmp.addAll(userTmp);
			
			groupInfo.setGroup_users(listTmp);
			
			if(groupInfo.getChildGroups() != null){
				for(GroupInfo childGroup : groupInfo.getChildGroups()){
					sortGroupUsers(childGroup);
				}
			}
		}
	}
	
	/**
	 * Downloads the company's splash image into XML_DIR when a url is set and it is not already
	 * cached.
	 */
	private void downloadDeviceSplash(OrganizationInfoContent content){
		if(content != null && content.getExt_config() != null){
			final String deviceSplash = content.getExt_config().getDeviceSplash();

			if(!deviceSplash.equals("") && !ImageCache.fileExists(deviceSplash)){
				File localXmlPath = new File(AppConstants.XML_DIR);
				
				String localFileName = CommonUtils.toRelativeLinkPath(deviceSplash);

				Downloader.download(deviceSplash, new File(localFileName), localXmlPath, false);
			}
		}
	}

	/**
	 * Replaces each temp group member with a clone of the global user record, so temp groups show
	 * current names and avatars. Members unknown globally stay as sent, and the groups are saved
	 * as the temp list.
	 */
	private void refreshGroupUsers(ArrayList<GroupInfo> listGroups){
		if(listGroups != null){
			for(GroupInfo groupInfo : listGroups){
				if(groupInfo.getGroup_users() != null){
					for(int i = 0; i < groupInfo.getGroup_users().size(); i++){
						GroupUser groupUser = getGroupUser(groupInfo.getGroup_users().get(i).getUser_id());
						if(groupUser != null){
							groupInfo.getGroup_users().set(i, (GroupUser)groupUser.clone());
						}
					}
				}
			}
			
			setGroupList(listGroups);
		}
	}
	
	/**
	 * In groups mode only: collects chat, file and comment messages from others and all task
	 * notices, stamped with their group id, and hands them to NotificationHelper in one batch.
	 */
	private void dispatchSyncChats(ArrayList<CompanySyncChatContent> listSyncChat){
		if(CommonUtils.isInGroupsMode(IKanApplication.appContext)){
			ArrayList<GroupChatContent> listGroupMsg = new ArrayList<GroupChatContent>();
			ArrayList<GroupChatContent> listTaskNotice = new ArrayList<GroupChatContent>();
			
			for(CompanySyncChatContent syncChatContent : listSyncChat){
				if(syncChatContent.getMsg_list() != null && !syncChatContent.getMsg_list().isEmpty()){
					for(GroupChatContent groupChatContent : syncChatContent.getMsg_list()){
						if(isChatMessage(groupChatContent)
								|| isFileMessage(groupChatContent)
								|| isCommentMessage(groupChatContent)){
							if(!groupChatContent.getFrom().equals(currentUserId)){
								listGroupMsg.add(groupChatContent);
							}
						}
						else if(isTaskNotice(groupChatContent)){
							if(syncChatContent.getP2puser() == null){
								groupChatContent.setRid(syncChatContent.getGroup_id());
							}
							
							listTaskNotice.add(groupChatContent);
						}
					}
				}
			}
			
			NotificationHelper.getInstance().handleBatch(listGroupMsg, listTaskNotice);
		}
	}
	
	public String getProjectDir(){
		String projectDir = getUserDir();
		
		if(projectDir.equals("")){
			return "";
		}
		else{
			return projectDir + ChatDataManager.projectsKey;
		}
	}
	
	public String getDocumentDir() {
		String documentDir = getUserDir();
		
		if (documentDir.equals("")) {
			return "";
		} else {
			return documentDir + "document";
		}
	}
	
	/**
	 * Reads the file whenever the cache is empty; the list read replaces the field, and
	 * saveProjects keeps writing into it.
	 */
	public ArrayList<ProjectListContent.ProjectItemContent> getProjectList(){
		if(!projectList.isEmpty()){
			return projectList;
		}
		else{
			Object obj = readObjectFile(getProjectDir());
			
			if(obj != null){
				projectList = (ArrayList<ProjectListContent.ProjectItemContent>)obj;
			}
			
			return projectList;
		}	
	}

	public ProjectListContent.ProjectItemContent getProjectById(String rid){
		ArrayList<ProjectListContent.ProjectItemContent> list = getProjectList();
		if(list != null && !list.isEmpty()){
			for(ProjectListContent.ProjectItemContent projectItem : list){
				if(projectItem.getId().equals(rid)){
					return projectItem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the saved check-in only when it is from today; an older one gives null but stays
	 * cached. When the time fails to parse the item is returned anyway.
	 */
	public CheckinListContent.CheckinItemContent getLastCheckin(){
		if(checkinItem == null){
			Object obj = readObjectFile(getCheckinStatusKey());
			
			if(obj != null){
				checkinItem = (CheckinListContent.CheckinItemContent)obj;
			}
		}
		
		if(checkinItem != null && !checkinItem.getTime().equals("")){
			try{
				DateTime startTime = new DateTime(checkinItem.getTime());
				DateTime today = DateTime.today(TimeZone.getDefault());
				
				if(!startTime.isSameDayAs(today)){
					return null;
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return checkinItem;
		}
		
		return null;
	}
	
	/**
	 * True when the day's last duty range has an off-duty time and dateTime is not after it, and
	 * either there is no check-in today or the range containing dateTime exists and the last
	 * check-in lies outside it.
	 */
	public boolean isAfterOffDuty(String dateTime){
		CheckinListContent.CheckinItemContent cur_last_checkin_item = ChatDataManager.getInstance().getLastCheckin();
		
		CheckinSettingContent.DutyContent duty = CheckinSettingContent.getDutyRange(dateTime);
		
		DateTime current = new DateTime(dateTime);
		
		CheckinSettingContent.DutyContent last_duty = CheckinSettingContent.getLastDutyRange();
		
		if(last_duty != null 
				&& !last_duty.getOffduty_time().equals("") 
				&& current.lteq(new DateTime(last_duty.getOffduty_time())) 
				&& (cur_last_checkin_item == null 
					|| cur_last_checkin_item.getTime().equals("") 
					|| (duty != null && !CheckinSettingContent.isInDutyRange(cur_last_checkin_item.getTime(), duty)))){
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when the range for dateTime has an off-duty time, dateTime is at or after it, and
	 * today's last check-in has type "1" and lies within that range.
	 */
	public boolean isOffDutyCheckedIn(String dateTime){
		CheckinListContent.CheckinItemContent cur_last_checkin_item = ChatDataManager.getInstance().getLastCheckin();
		
		CheckinSettingContent.DutyContent duty = CheckinSettingContent.getDutyRange(dateTime);
		
		if(duty != null && !duty.getOffduty_time().equals("")){
			DateTime current = new DateTime(dateTime);
			DateTime offDutyTime = new DateTime(duty.getOffduty_time());
			
			if(cur_last_checkin_item != null 
					&& !cur_last_checkin_item.getTime().equals("") 
					&& cur_last_checkin_item.getType().equals("1")
					&& current.gteq(offDutyTime) 
					&& CheckinSettingContent.isInDutyRange(cur_last_checkin_item.getTime(), duty)){
				return true;
			}
		}
		
		return false;
	}
	
	//生日提醒
	public boolean checkBirthdayAlarm(){
		// Only for CRM users. Compares the customers with birthdays in the next week with the
		// saved list: a changed set is saved with the ignore date cleared and returns true. An
		// unchanged non-empty set returns true unless it was ignored today. Customers not loaded
		// yet give an empty list, which returns false and starts a background load.
		boolean isExistsCustomer = isUserInCrm(currentUserId);
		
		if(isExistsCustomer){
			ArrayList<String> new_list = getBirthdayCustomerIds();
			
			final CustomerBirthdayContent birthdayContent = getCustomerBirthday();
			
			Log.i("AlarmService", "new_list " + new_list.toString());
			
			if(new_list.isEmpty()){
				return false;
			}
			
			boolean hasBirthdayChanged = true;
			
			if(birthdayContent != null && birthdayContent.getBirthday_list() != null){
				Log.i("AlarmService", "old_list " + birthdayContent.toString());
				
				// Equal size and every new id present means unchanged; order does not matter.
				if(birthdayContent.getBirthday_list().size() == new_list.size()){
					hasBirthdayChanged = false;
					
					for(String str : new_list){
						if(!birthdayContent.getBirthday_list().contains(str)){
							hasBirthdayChanged = true;
							break;
						}
					}
				}
			}
			
			if(hasBirthdayChanged){
				saveCustomerBirthday(new_list, "");
				return true;
			}
			else{
				if(birthdayContent == null || birthdayContent.getBirthday_list() == null || birthdayContent.getBirthday_list().isEmpty()){
					return false;
				}
				else{
					String ignoreDate = birthdayContent.getIgnore_date();
					
					if(!ignoreDate.equals("") && CommonUtils.daysSinceDate(ignoreDate) == 0){
						return false;
					}
					else{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public ArrayList<String> getBirthdayCustomerIds(){
		//获取最近一周内生日的客户id，客户列表未加载时先异步加载
		ArrayList<String> nameList = new ArrayList<String>();
		
		if(customerList.isEmpty()){
			if(customerLoadTask == null){
				customerLoadTask = new LoadCustomersTask();
				customerLoadTask.execute();
			}
		}
		else{
			ArrayList<CustomerListContent.CustomerItemContent> customers = getCustomerList();

			for(CustomerListContent.CustomerItemContent content : customers){
				if(!content.getBirthday().equals("")){
					// Fewer than 7 days until the birthday counts, and 0 means today.
					if(CommonUtils.daysUntilDueDate(content.getBirthday()) < 7){
						nameList.add(content.getId());
					}
				}
			}
		}
		
		return nameList;
	}
	
	/**
	 * Builds text from the saved birthday ids. Names with a birthday today are joined by commas
	 * and followed by 今天生日; then comes the single upcoming name with 即将生日, or the count with
	 * 位客户即将生日. Example: A today and B, C soon give "A今天生日,2位客户即将生日". Customers missing from the
	 * loaded list are left out.
	 */
	public String getBirthdayNoticeText() {
		ArrayList<String> birthdayIds = getBirthdayList();
		
		ArrayList<CustomerListContent.CustomerItemContent> nameToday = new ArrayList<CustomerListContent.CustomerItemContent>();
		ArrayList<CustomerListContent.CustomerItemContent> nameNext = new ArrayList<CustomerListContent.CustomerItemContent>();
		
		for(String id : birthdayIds) {
			CustomerListContent.CustomerItemContent customer = getCustomerItem(id);
			
			if(customer != null && !customer.getBirthday().equals("")) {
				int daysLeft = CommonUtils.daysUntilDueDate(customer.getBirthday());
				
				if(daysLeft < 7) {
					if(daysLeft == 0) {
						nameToday.add(customer);
					}
					else {
						nameNext.add(customer);
					}
				}
			}
		}
		
		if(nameToday.isEmpty() && nameNext.isEmpty()) {
			return "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			
			if(!nameToday.isEmpty()) {
				for(CustomerListContent.CustomerItemContent content : nameToday) {
					sb.append(content.getName());
					sb.append(",");
				}
				
				sb.replace(sb.length() - 1, sb.length(), "");
				sb.append("今天生日");
			}
			
			if(!nameNext.isEmpty()) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				
				if(nameNext.size() == 1) {
					sb.append(nameNext.get(0).getName() + "即将生日");
				}
				else {
					sb.append(nameNext.size() + "位客户即将生日");
				}
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Applies the same filter as getBirthdayNoticeText and returns how many customers it keeps.
	 */
	public int getBirthdayCount() {
		ArrayList<String> birthdayIds = getBirthdayList();
		
		ArrayList<CustomerListContent.CustomerItemContent> nameToday = new ArrayList<CustomerListContent.CustomerItemContent>();
		ArrayList<CustomerListContent.CustomerItemContent> nameNext = new ArrayList<CustomerListContent.CustomerItemContent>();
		
		for(String id : birthdayIds) {
			CustomerListContent.CustomerItemContent customer = getCustomerItem(id);
			
			if(customer != null && !customer.getBirthday().equals("")) {
				int daysLeft = CommonUtils.daysUntilDueDate(customer.getBirthday());
				
				if(daysLeft < 7) {
					if(daysLeft == 0) {
						nameToday.add(customer);
					}
					else {
						nameNext.add(customer);
					}
				}
			}
		}
		
		return nameToday.size() + nameNext.size();
	}
	
	/**
	 * Merges pushed projects into the saved list. An unknown project is added when visible across
	 * departments or from one of the user's groups, unless archived; otherwise it is held in
	 * memory only. A known project is replaced, or moved to the memory-only list when now
	 * archived. The list is saved once.
	 */
	public void updateProjects(ArrayList<ProjectListContent.ProjectItemContent> result){
		ArrayList<ProjectListContent.ProjectItemContent> tempProjectList = getProjectList();

		if(result != null){
			for(ProjectItemContent project : result){
				ProjectItemContent tmpContent = findProjectById(project.getId());

				if(tmpContent == null){
					if(project.isVisibleCrossProject(currentUserId) && !project.getIs_archive().equals("1")){
						tempProjectList.add(project);
					}
					else if(CommonUtils.isUserInGroup(project.getFrom_group_id()) && !project.getIs_archive().equals("1")){
						tempProjectList.add(project);
					}
					else{
						addTempProject(project);
					}
				}
				else{
					tempProjectList.remove(tmpContent);
					
					if(project.getIs_archive().equals("1")){
						addTempProject(project);
					}
					else{
						tempProjectList.add(project);
					}
				}
			}
			
			saveProjects(tempProjectList);
		}
	}
	
	/**
	 * Projects of the group that are neither cross-department nor archived.
	 */
	public ArrayList<ProjectListContent.ProjectItemContent> getGroupProjects(String group_id){
		ArrayList<ProjectListContent.ProjectItemContent> projectListTemp = new ArrayList<ProjectListContent.ProjectItemContent>();

		ArrayList<ProjectListContent.ProjectItemContent> projectList = getProjectList();
		if(projectList != null){
			for(ProjectListContent.ProjectItemContent itemContent : projectList){
				if(group_id.equals(itemContent.getFrom_group_id()) && !itemContent.getIs_crossdep().equals("true") && !itemContent.getIs_archive().equals("1")){
					projectListTemp.add(itemContent);
				}
			}
		}
		
		return projectListTemp;
	}

    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * Holds a path and a value with the same pairing as SaveItem.
     */
    public class SaveFileItem {
        private String key;
        private Object value;

        SaveFileItem(String key, Object value){
            this.key = key;
            this.value = value;
        }

        public String getKey(){
            return key;
        }

        public Object getValue(){
            return value;
        }
    }

    /**
     * Projects visible to the user across departments and not archived.
     */
    public ArrayList<ProjectListContent.ProjectItemContent> getVisibleProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> visibleProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(project.isVisibleCrossProject(currentUserId) && !project.getIs_archive().equals("1")){
                    visibleProjects.add(project);
                }
            }
        }
        return visibleProjects;
    }

    public ArrayList<ProjectListContent.ProjectItemContent> getFavActiveProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> favProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(project.getIs_fav().equals("1") && !project.getIs_archive().equals("1")){
                    favProjects.add(project);
                }
            }
        }
        return favProjects;
    }

    /**
     * Works on a copy and saves only when something was removed; saveProjects then copies the
     * result back into projectList.
     */
    public void removeProjectsOfGroup(String groupId){
        ArrayList<ProjectListContent.ProjectItemContent> projects = new ArrayList<>();
        if(getProjectList() != null){
            projects.addAll(getProjectList());
        }
        if(!projects.isEmpty()){
            Iterator<ProjectListContent.ProjectItemContent> iterator = projects.iterator();
            boolean removed = false;
            while(iterator.hasNext()){
                if(groupId.equals(iterator.next().getFrom_group_id())){
                    iterator.remove();
                    removed = true;
                }
            }
            if(removed){
                saveProjects(projects);
            }
        }
    }

    /**
     * Removes the first project with the id and stops at once, so the loop does not continue over
     * the changed list.
     */
    public void removeProject(String projectId){
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(projectId.equals(project.getId())){
                    projects.remove(project);
                    saveProjects(projects);
                    break;
                }
            }
        }
    }

    // looks in the saved projects first, then in the temporary ones
    public ProjectListContent.ProjectItemContent findProjectById(String projectId){
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(projectId.equals(project.getId())){
                    return project;
                }
            }
        }
        for(ProjectListContent.ProjectItemContent project : archivedProjects){
            if(projectId.equals(project.getId())){
                return project;
            }
        }
        return null;
    }

    /**
     * Replaces any held project with the same id, so the memory-only list holds one entry per id.
     */
    public void addTempProject(ProjectListContent.ProjectItemContent project){
        removeTempProject(project.getId());
        archivedProjects.add(project);
    }

    public void clearTempProjects(){
        archivedProjects.clear();
    }

    public void removeTempProject(String projectId){
        for(ProjectListContent.ProjectItemContent project : archivedProjects){
            if(projectId.equals(project.getId())){
                archivedProjects.remove(project);
                break;
            }
        }
    }

    public ArrayList<ProjectListContent.ProjectItemContent> getFavProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> favProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(project.getIs_fav().equals("1")){
                    favProjects.add(project);
                }
            }
        }
        return favProjects;
    }

    public void saveHomeTasks(ArrayList<JobListContent.JobItemContent> tasks){
        ArrayList<JobListContent.JobItemContent> homeTasks = getJobList();
        // The identity check matters: if the caller passes the list returned by getJobList,
        // clearing it first would leave nothing to copy back.
        if(tasks != homeTasks){
            homeTasks.clear();
            if(tasks != null){
                homeTasks.addAll(tasks);
            }
        }
        // The live list is queued and the widgets refresh at once, although the file is written up
        // to 1.5 s later.
        queueObjectSave(getHomeTaskKey(), homeTasks);
        WidgetBaseProvider.refreshWidgets();
    }

    /**
     * Same copy-in rule as saveHomeTasks; an empty list is written at once, a non-empty one
     * queued.
     */
    public void savePendingTasks(ArrayList<JobListContent.JobItemContent> tasks){
        ArrayList<JobListContent.JobItemContent> pendingTasks = getCompletedJobs();
        if(tasks != pendingTasks){
            pendingTasks.clear();
            if(tasks != null){
                pendingTasks.addAll(tasks);
            }
        }
        String storeKey = getFollowTaskKey();
        if(pendingTasks.isEmpty()){
            writeObjectFile(storeKey, pendingTasks);
        }else{
            queueObjectSave(storeKey, pendingTasks);
        }
        WidgetBaseProvider.refreshWidgets();
    }

    /**
     * One file per id: the shenpi config key with the id appended.
     */
    public void saveShenpiCustomItems(String id, ArrayList<ShenpiCustomItemContent> items){
        queueObjectSave(getShenpiConfigKey() + id, items);
    }

    public ArrayList<ShenpiCustomItemContent> getShenpiCustomItems(String id){
        Object ret = readObjectFile(getShenpiConfigKey() + id);
        return ret != null ? (ArrayList<ShenpiCustomItemContent>) ret : null;
    }

    // inserts the task sorted by end date, then by creation time
    public void addLocalHomeTask(JobListContent.JobItemContent task){
        boolean inserted = false;
        Log.i("AlarmService", "addLocalHomeTask " + task.getContent() + " " + task.getId());
        ArrayList<JobListContent.JobItemContent> homeTasks = getJobList();
        for(int i = 0; i < homeTasks.size(); i++){
            JobListContent.JobItemContent item = homeTasks.get(i);
            // Ordered by days to the end date. Example: tasks ending in 1 and 3 days take a new
            // task ending in 2 days between them. On equal days it goes before the first task
            // whose minutesUntil of creation is not smaller than its own.
            int itemEnd = CommonUtils.daysFromToday(item.getEnd_date_normal());
            int taskEnd = CommonUtils.daysFromToday(task.getEnd_date_normal());
            if(taskEnd < itemEnd){
                homeTasks.add(i, task);
                inserted = true;
                break;
            }
            if(taskEnd == itemEnd){
                int itemCreated = CommonUtils.minutesUntil(item.getCreated());
                if(CommonUtils.minutesUntil(task.getCreated()) <= itemCreated){
                    homeTasks.add(i, task);
                    inserted = true;
                    break;
                }
            }
        }
        if(!inserted){
            homeTasks.add(task);
        }
        saveHomeTasks(homeTasks);
    }

    public void saveProjects(ArrayList<ProjectListContent.ProjectItemContent> projects){
        if(projects != projectList){
            projectList.clear();
            if(projects != null){
                projectList.addAll(projects);
            }
        }
        queueObjectSave(getProjectDir(), projectList);
    }

    /**
     * A null item is written at once as null, which clears the saved check-in.
     */
    public void saveCheckinItem(CheckinListContent.CheckinItemContent item){
        if(item != checkinItem){
            checkinItem = item;
        }
        queueObjectSave(getCheckinStatusKey(), checkinItem);
    }

    /**
     * Calls reEnter on the client; nothing happens without one.
     */
    public void disconnectSocket(){
        if(socketClient != null){
            socketClient.reEnter();
        }
    }

    /**
     * Disconnects now and queries the gate entry one second later, if a client still exists then.
     */
    public void reconnectSocket(){
        if(socketClient != null){
            socketClient.disconnect();
        }
        socketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(socketClient != null){
                    socketClient.queryGateEntry();
                }
            }
        },1000);
    }

    /**
     * Only reports isConnected(true); it does not connect.
     */
    public boolean connectSocket(){
        if(socketClient == null){
            return false;
        }
        return socketClient.isConnected(true);
    }

    /**
     * analyseDir/group_analyse_<id> or analyseDir/user_analyse_<id> under the user directory.
     */
    public String getAnalysePath(String id,boolean isGroup){
        String dir = getUserDir();
        if(dir.equals("")){
            return "";
        }
        String file = "";
        if(isGroup){
            file = analyseDirKey + "/" +"group_analyse_"+id;
        }else{
            file = analyseDirKey + "/" +"user_analyse_"+id;
        }
        return dir + file;
    }

    public String getMyAnalysePath(){
        String dir = getUserDir();
        if(dir.equals("")){
            return "";
        }
        String file = analyseDirKey + "/"+"my_analyse";
        return dir + file;
    }

    /**
     * Stamps the refresh time before writing the file at once.
     */
    public void saveUserAnalyse(String id,AnalyseSummaryContent analyse){
        if(analyse != null) {
            String path = getAnalysePath(id,false);
            analyse.setRefresh_time(System.currentTimeMillis());
            writeObjectFile(path, analyse);
        }
    }

    public void saveGroupAnalyse(String id,AnalyseSummaryContent analyse){
        if(analyse != null) {
            String path = getAnalysePath(id,true);
            analyse.setRefresh_time(System.currentTimeMillis());
            writeObjectFile(path, analyse);
        }
    }

    public AnalyseSummaryContent getGroupAnalyse(String id){
        String path = getAnalysePath(id,true);
        Object object = readObjectFile(path);
        if(object == null){
            return null;
        }
        return (AnalyseSummaryContent) object;
    }

    public AnalyseSummaryContent getUserAnalyse(String id){
        String path = getAnalysePath(id,false);
        Object object = readObjectFile(path);
        if(object == null){
            return null;
        }
        return (AnalyseSummaryContent) object;
    }

    public UserAnalysis getMyAnalysis(){
        String path = getMyAnalysePath();
        Object object = readObjectFile(path);
        if(object == null){
            return null;
        }
        return (UserAnalysis) object;
    }

    public void saveMyAnalysis(UserAnalysis analysis){
        if(analysis != null) {
            String path = getMyAnalysePath();
            analysis.setRefresh_time(System.currentTimeMillis());
            writeObjectFile(path, analysis);
        }
    }

    /**
     * Never returns null: it loads the tree from the organization file and rebuilds the user map,
     * or creates an empty root named after the company. The empty root is cached but not saved.
     */
    public GroupInfo getCurrentGroupInfo(){
        if(groupInfo == null){
            Object ret = readObjectFile(getOrganizationKey());
            if(ret != null){
                groupInfo = (GroupInfo) ret;
                resetGroupUsers();
            }
        }
        if(groupInfo == null){
            groupInfo = new GroupInfo();
            UserProfile current = UserSession.getCurrentUser();
            if( current != null && current.getCom_info() != null ){
                groupInfo.setGroup_name(current.getCom_info().getCompany_name());
            }
        }
        return groupInfo;
    }

    public ArrayList<GroupUser> getGroupUsers(){
        ArrayList<GroupUser> groupUsers = new ArrayList<>();
        for(Map.Entry<String,GroupUser> item : groupUserMap.entrySet()){
            groupUsers.add(item.getValue());
        }
        return groupUsers;
    }

    /**
     * Users of every group the signed-in user belongs to or sits above, one per id, with the last
     * group listed winning. A signed-in user is required, since getMyGroups returns null
     * otherwise.
     */
    public ArrayList<GroupUser> getAllGroupUsers(boolean includeMyself){

        ArrayList<GroupInfo> groupList = getInstance().getMyGroups();
        ArrayList<GroupUser> allUsers = new ArrayList<>();
        HashMap<String,GroupUser> groupUserMap2 = new HashMap<>();
        for(GroupInfo group : groupList){
            if(group != null && !group.getGroup_users().isEmpty()){
                for(GroupUser user : group.getGroup_users()){
                    if(includeMyself){
                        groupUserMap2.put(user.getUser_id(),user);
                    }else{
                        if(!user.getUser_id().equals(UserSession.getUserId())){
                            groupUserMap2.put(user.getUser_id(),user);
                        }
                    }
                }
            }
        }
        for(Map.Entry<String,GroupUser> item : groupUserMap2.entrySet()){
            allUsers.add(item.getValue());
        }
        return allUsers;
    }

    /**
     * Groups where the user has a role, or where hasParentRole finds one above; null when no user
     * is signed in.
     */
    public ArrayList<GroupInfo> getMyGroups(){
        UserProfile current = UserSession.getCurrentUser();
        if(current != null){
            ArrayList<GroupInfo> allGroups = getInstance().getAllGroups();
            ArrayList<GroupInfo> myGroups = new ArrayList<>();
            for(GroupInfo groupInfo : allGroups){
                if(groupInfo.getUserRole(current.getId()) != null){
                    myGroups.add(groupInfo);
                }else if(hasParentRole(groupInfo)){
                    myGroups.add(groupInfo);
                }
            }
            return myGroups;
        }else{
            return null;
        }
    }

    public ArrayList<GroupInfo> getGroupsOfUser(String user_id){
        if(user_id != null){
            ArrayList<GroupInfo> allGroups = getInstance().getAllGroups();
            ArrayList<GroupInfo> userGroups = new ArrayList<>();
            for(GroupInfo groupInfo : allGroups){
                if(groupInfo == null){
                    continue;
                }
                if(groupInfo.getUser(user_id) != null){
                    userGroups.add(groupInfo);
                }
            }
            return userGroups;
        }else{
            return null;
        }
    }

    /**
     * Returns the first group with a matching id among the company's groups and departments
     * (getAllGroups), or null; findGroupById searches only the cached chat groups.
     */
    public GroupInfo getGroupById(String groupId){
        if(groupId != null){
            ArrayList<GroupInfo> groups = getInstance().getAllGroups();
            for(GroupInfo groupInfo : groups){
                if(groupInfo == null){
                    continue;
                }
                if(groupInfo.getGroup_id().equals(groupId)){
                    return groupInfo;
                }
            }
        }
        return null;
    }

    public boolean isUserInGroups(String user_id,ArrayList<String> groupIds){
        for(String groupId : groupIds){
            GroupInfo info = getGroupById(groupId);
            if(info == null){
                continue;
            }
            if(!info.getGroup_users().isEmpty()){
                for(GroupUser user : info.getGroup_users()){
                    if(user == null){
                        continue;
                    }
                    if(user.getUser_id().equals(user_id)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // users that belong to every group of the list, without the excepted user
    public ArrayList<GroupUser> getCommonGroupUsers(ArrayList<GroupInfo> infoList,String except_user_id){
        // With one group its user list is returned whole, without applying except_user_id; null or
        // empty input gives null.
        HashMap<String,GroupUser> group_users1 = new HashMap<>();
        HashMap<String,GroupUser> group_users2 = new HashMap<>();
        ArrayList<GroupUser> commonUsers = new ArrayList<>();
        if(infoList != null && !infoList.isEmpty() && infoList.size() == 1){
            if(infoList.get(0).getGroup_users() != null){
                return infoList.get(0).getGroup_users();
            }
        }else if(infoList != null && !infoList.isEmpty()){
            for(GroupUser user : infoList.get(0).getGroup_users()){
                if(user != null && !user.getUser_id().equals("")){
                    group_users1.put(user.getUser_id(),user);
                }
            }
            // Example: groups {a,b,c}, {b,c}, {c,d} keep b and c after the second group and only c
            // after the third.
            for(int i = 1;i<infoList.size();i++){
                for(GroupUser user : infoList.get(i).getGroup_users()){
                    if(user != null && !user.getUser_id().equals("")){
                        if(group_users1.containsKey(user.getUser_id())){
                            group_users2.put(user.getUser_id(),user);
                        }
                    }
                }
                if(i == infoList.size()-1){
                    for(Map.Entry<String,GroupUser> item : group_users2.entrySet()){
                        if(!except_user_id.equals(item.getKey())){
                            commonUsers.add(item.getValue());
                        }
                    }
                }else{
                    group_users1.clear();
                    group_users1.putAll(group_users2);
                    group_users2.clear();
                }
            }
            return commonUsers;
        }
        return null;
    }

    private boolean hasParentRole(GroupInfo groupInfo){
        return groupInfo.getParentUserRole(UserSession.getCurrentUser().getId(),false) != null;
    }

    /**
     * The root followed by getChildGroups(). It does not load the tree, so the result is empty
     * until getCurrentGroupInfo has run.
     */
    public ArrayList<GroupInfo> getAllGroups(){
        ArrayList<GroupInfo> groupList = new ArrayList<>();
        if(groupInfo != null){
            groupList = groupInfo.getChildGroups();
            groupList.add(0,groupInfo);
        }
        return groupList;
    }

    /**
     * Counts distinct non-empty user ids over the root and all child groups.
     */
    public int countUniqueGroupUsers(){
        ArrayList<GroupInfo> allGroups = getAllGroups();
        HashMap<String,GroupUser> users = new HashMap<>();
        ArrayList<GroupUser> uniqueUsers = new ArrayList<>();
        for(GroupInfo groupInfo : allGroups){
            ArrayList<GroupUser> groupUsers = groupInfo.getGroup_users();
            if(groupUsers == null || groupUsers.isEmpty()){
                continue;
            }
            for(GroupUser groupUser : groupUsers){
                if(groupUser != null && !groupUser.getUser_id().equals("")){
                    users.put(groupUser.getUser_id(),groupUser);
                }
            }
        }
        for(Map.Entry<String,GroupUser> item : users.entrySet()){
            uniqueUsers.add(item.getValue());
        }
        return uniqueUsers.size();
    }


    /**
     * Reads the tempgroup file whenever the list is empty.
     */
    public ArrayList<GroupInfo> getCachedGroups(){

        if(!groupInfoList.isEmpty()){
            return groupInfoList;
        }else{
            String storeKey = getTempGroupKey();
            Object ret = readObjectFile(storeKey);
            if(ret != null){
                groupInfoList = (ArrayList<GroupInfo>)ret;
            }
        }
        return groupInfoList;
    }

    public ArrayList<ContactFavContent> getContactFavs() {

        if(!contactFavs.isEmpty()){
            return contactFavs;
        }else{
            String storeKey = getFavContactKey();
            Object ret = readObjectFile(storeKey);
            if(ret != null){
                contactFavs = (ArrayList<ContactFavContent>)ret;
            }
        }
        return contactFavs;
    }

    /**
     * Passing contactFavs itself skips the clear, so the list is not emptied before it is
     * copied.
     */
    public void saveContactFavs(ArrayList<ContactFavContent> items){
        if(items != contactFavs){
            contactFavs.clear();
            if(items != null){
                contactFavs.addAll(items);
            }
        }
        queueObjectSave(getFavContactKey(),contactFavs);
    }

    /**
     * An empty groupId or another_uid turns that match off. Only the first matching entry is
     * removed; since items is contactFavs itself, saveContactFavs keeps it and only queues the
     * save.
     */
    public void removeContactFav(String groupId,String another_uid){

        ArrayList<ContactFavContent> items = getContactFavs();
        if(items != null){
            for(ContactFavContent item :items){
                if(!groupId.equals("") && item.getGroup_id().equals(groupId)){
                    items.remove(item);
                    saveContactFavs(items);
                    break;
                }else if(!another_uid.equals("") && item.getAnother_uid().equals(another_uid)){
                    items.remove(item);
                    saveContactFavs(items);
                    break;
                }
            }
        }
    }

    /**
     * Appends without checking for an existing favourite, so the same pair can be stored twice.
     */
    public void addContactFav(String groupId,String another_uid){

        ContactFavContent favContact = new ContactFavContent(groupId,another_uid);

        ArrayList<ContactFavContent> items = getContactFavs();
        items.add(favContact);
        saveContactFavs(items);
    }

    public boolean isContactFav(String groupId,String another_uid){
        ArrayList<ContactFavContent> items = getContactFavs();
        if(items != null) {
            for (ContactFavContent item : items) {
                if (!groupId.equals("") && item.getGroup_id().equals(groupId)) {
                    return true;
                } else if (!another_uid.equals("") && item.getAnother_uid().equals(another_uid)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Searches only the temporary groups, loading them on demand.
	 */
	public GroupInfo findGroupById(String id)
	{
		ArrayList<GroupInfo> list = getCachedGroups();
		if (list != null)
		{
			for (GroupInfo group : list)
			{
				if (group.getGroup_id().equals(id))
				{
					return group;
				}
			}
		}	
		
		return null;
	}
	
	/**
	 * Copies the list into groupInfoList unless it is that list, then queues the save.
	 */
	public void setGroupList(ArrayList<GroupInfo> list)
	{
		if (list != groupInfoList) {
			groupInfoList.clear();
			if (list != null) {
				groupInfoList.addAll(list);
			}
		}

		queueObjectSave(getTempGroupKey(), groupInfoList);
	}
	
	public void removeGroupById(String id)
	{
		ArrayList<GroupInfo> list = getCachedGroups();
		if (list != null)
		{
			for (GroupInfo group : list)
			{
				if (group.getGroup_id().equals(id))
				{
					list.remove(group);
					setGroupList(list);
					break;
				}
			}
		}
	}
	
	/**
	 * Removes the old entry with that id and appends the new one, so an updated group moves to the
	 * end.
	 */
	public void updateGroup(GroupInfo newGroup)
	{
		ArrayList<GroupInfo> list = getCachedGroups();

		if (list != null) {
			for (GroupInfo group : list) {
				if (group.getGroup_id().equals(newGroup.getGroup_id())) {
					list.remove(group);
					break;
				}
			}

			list.add(newGroup);
			setGroupList(list);
		}
	}
	
	/**
	 * Replaces the root and queues its save; the user map is not rebuilt here.
	 */
	public void setRootGroup(GroupInfo root)
	{
		groupInfo = root;
		queueObjectSave(getOrganizationKey(), groupInfo);
	}

	/**
	 * Rebuilds the user map: first a fixed built-in user, then every user in the tree, depth
	 * first. A later occurrence of the same id replaces the earlier one.
	 */
	public void resetGroupUsers()
	{
		groupUserMap.clear();
		
		GroupUser user = new GroupUser();
		user.setAvatar("https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg");
		user.setNickname("客服小梦");
		user.setUser_id("52396ae0f5b787a72000000c");
		groupUserMap.put(user.getUser_id(), user);		
		
		if (groupInfo != null)
			collectGroupUsers(groupInfo);
	}
	
	/**
	 * Acts only when the signed-in user has that same fixed built-in id. It adds the p2p partners
	 * of synced chats that are not yet known.
	 */
	public void addChatUsers(ArrayList<CompanySyncChatContent> chatList)
	{
		if (!currentUserId.equals("52396ae0f5b787a72000000c")) return;
		
		if (chatList != null){
			for (CompanySyncChatContent chat : chatList){
				if (chat.getP2puser() != null && !groupUserMap.containsKey(chat.getP2puser().getUser_id())){
					groupUserMap.put(chat.getP2puser().getUser_id(), chat.getP2puser());
				}
			}
		}		
	}
	
	private void collectGroupUsers(GroupInfo group)
	{
		if (group.getGroup_users() != null)
			for (GroupUser user : group.getGroup_users())
				groupUserMap.put(user.getUser_id(), user);
		
		if (group.getGroup_subs() != null)
			for (GroupInfo subGroup : group.getGroup_subs())
				collectGroupUsers(subGroup);
	}

	/**
	 * Clones of every user in the tree, one per id, each with a group_hint naming every group
	 * where that user appears.
	 */
	public ArrayList<GroupUser> getAllGroupUsers()
	{
		HashMap<String, GroupUser> userMap = new HashMap<String, GroupUser>();
		ArrayList<GroupUser> resultList = new ArrayList<GroupUser>();

		GroupInfo selectedOrg = getCurrentGroupInfo();

		collectUsersInto(selectedOrg, userMap);

		for (GroupUser user : userMap.values())
		{
			resultList.add(user);
		}

		return resultList;
	}
	
	public ArrayList<GroupUser> getGroupUsers(GroupInfo group)
	{
		HashMap<String, GroupUser> userMap = new HashMap<String, GroupUser>();
		ArrayList<GroupUser> resultList = new ArrayList<GroupUser>();
		
		collectUsersInto(group, userMap);

		for (GroupUser user : userMap.values())
		{
			resultList.add(user);
		}

		return resultList;
	}

	public int countAllGroupUsers()
	{
		ArrayList<GroupUser> userList = getAllGroupUsers();
		return (userList != null) ? userList.size() : 0;
	}

	public int countGroupUsers(String groupId)
	{
		GroupInfoContent.GroupInfo group = findGroupInfo(groupId);
		if (group != null) {
			ArrayList<GroupUser> userList = getGroupUsers(group);
			return (userList != null) ? userList.size() : 0;
		}
		else {
			return 0;
		}
	}
	
	// merges users of a group tree; a user in several groups gets all group names as hint
	private void collectUsersInto(GroupInfo group, HashMap<String, GroupUser> userMap)
	{
		if (group != null && group.getGroup_users() != null) {
			for (GroupUser user : group.getGroup_users()) {
				if (userMap.containsKey(user.getUser_id())) {					
					GroupUser existingUser = userMap.get(user.getUser_id());
					// Example: a user found in Sales and then Support gets the hint
					// "Sales,Support".
					existingUser.setGroup_hint(existingUser.getGroup_hint() + "," + group.getGroup_name());
				}
				else {
					GroupUser u = (GroupUser) user.clone();
					u.setGroup_hint(group.getGroup_name());
					userMap.put(u.getUser_id(), u);					
				}
			}
		}

		if (group != null && group.getGroup_subs() != null)
			for (GroupInfo subGroup : group.getGroup_subs())
				collectUsersInto(subGroup, userMap);
	}

	public GroupUser getGroupUser(String id)
	{
		return groupUserMap.get(id);
	}
	
	public void putGroupUser(GroupUser user)
	{
		groupUserMap.put(user.getUser_id(), user);
	}

	public void removeGroupUser2(String userId)
	{
		groupUserMap.remove(userId);
	}

	public ArrayList<GroupUser> searchGroupUsersByNickname(String nick)
	{
		ArrayList<GroupUser> list = new ArrayList<GroupUser>();
		for (GroupUser u : groupUserMap.values())
		{
			if (u.getNickname().toLowerCase().contains(nick.toLowerCase()))
				list.add(u);
		}

		return list;
	}

	/**
	 * Always returns an empty list.
	 */
	public ArrayList<GroupInfo> searchGroupsNone(String groupKwd) {
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		return list;
	}


	/**
	 * Searches the temp groups already in memory, case-insensitively, without reading the file.
	 */
	public ArrayList<GroupInfo> searchGroupsByName(String groupName)
	{
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();

		for (GroupInfo group : groupInfoList)
		{
			if (group.getGroup_name().toLowerCase().contains(groupName.toLowerCase()))
				list.add(group);
		}

		return list;
	}
	
	/**
	 * Renames the first matching user in each group of the subtree.
	 */
	private void renameUserInGroup(GroupInfo group, String userId, String newName)
	{
		if (group != null && group.getGroup_users() != null)
		{
			for (GroupUser user : group.getGroup_users())
			{
				if (user.getUser_id().equals(userId))
				{
					user.setNickname(newName);
					break;
				}
			}
			
			if (group.getGroup_subs() != null)
				for (GroupInfo subGroup : group.getGroup_subs())
					renameUserInGroup(subGroup, userId, newName);
		}
	}

	public void saveRegisterContacts(ArrayList<GroupUser> contacts)
	{
		writeObjectFile(getRegisterContactKey(), contacts);
	}

	/**
	 * These three writes bypass the queue and saveEnabled and happen at once.
	 */
	public void saveShenpiConfigItems(ArrayList<ShenpiConfigItemContent> shenpiConfigItems) {
		writeObjectFile(getShenpiConfigKey(), shenpiConfigItems);
	}

	public void saveShenpiCustomItems(ArrayList<ShenpiCustomItemContent> shenpiCustomItems) {
		writeObjectFile(getShenpiProjectConfigKey(), shenpiCustomItems);
	}

	public void saveShenpiCustomSteps(ArrayList<ShenpiCustomItemContent> shenpiCustomItems) {
		writeObjectFile(getCustomerTemplatePath(), shenpiCustomItems);
	}

	/**
	 * Appends without removing duplicates, then writes at once.
	 */
	public void addRegisterContacts(ArrayList<GroupUser> contacts)
	{
		ArrayList<GroupUser> oldContacts = getRegisterContacts();
		if (oldContacts == null) {
			oldContacts = new ArrayList<GroupUser>();
		}
		oldContacts.addAll(contacts);
		writeObjectFile(getRegisterContactKey(), oldContacts);
	}
	
	public ArrayList<GroupUser> getRegisterContacts()
	{
		Object obj = readObjectFile(this.getRegisterContactKey());
		return (obj != null) ? ((ArrayList<GroupUser>)obj) : null;
	}

	public boolean hasPendingRegisterContacts() {
		ArrayList<GroupUser> contacts = getRegisterContacts();
		if (contacts == null || contacts.isEmpty()) return false;

		//检查第一个人名，是否设置了提示标志
		GroupUser fuser = contacts.get(0);
		if (!fuser.getName_hint().equals("1")) return false;

		// pending while any contact is not yet a known group user
		for (GroupUser user : contacts) {
			if (getGroupUser(user.getUser_id()) == null) {
				return true;
			}
		}
		return false;
	}

	public void clearRegisterContactHint() {
		ArrayList<GroupUser> contacts = getRegisterContacts();
		if (contacts == null || contacts.isEmpty()) return;

		//检查第一个人名，是否设置了提示标志
		GroupUser fuser = contacts.get(0);
		if (!fuser.getName_hint().equals("1")) return;

		fuser.setName_hint("");
		writeObjectFile(getRegisterContactKey(), contacts);
	}

	public String getRegisterContactKey()
	{
		String userDir = getUserDir();
		return (userDir.equals("")) ? "" : userDir + "registercontact";
	}
	
	/**
	 * Updates the name in the user map and in every group of the tree, saves the tree, and updates
	 * and saves the profile when it is the signed-in user.
	 */
	public void setUserNickname(String userId, String nick)
	{
		GroupUser user = getGroupUser(userId);
		if (user != null)
		{
			user.setNickname(nick);
		}
		
		GroupInfo myOrg = getCurrentGroupInfo();

		renameUserInGroup(myOrg, userId, nick);
		
		setRootGroup(getCurrentGroupInfo());
		
		UserProfile me = UserSession.getCurrentUser();
		if (me != null && me.getId().equals(userId))
		{
			me.setNickname(nick);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	private void setGroupUserAvatar(GroupInfo group, String userId, String avatar)
	{
		if (group != null && group.getGroup_users() != null)
		{
			for (GroupUser user : group.getGroup_users())
			{
				if (user.getUser_id().equals(userId))
				{
					user.setAvatar(avatar);
					break;
				}
			}
			
			if (group.getGroup_subs() != null)
				for (GroupInfo subGroup : group.getGroup_subs())
					setGroupUserAvatar(subGroup, userId, avatar);
		}
	}
	
	/**
	 * Same path as setUserNickname, for the avatar.
	 */
	public void setUserAvatar(String userId, String avatar)
	{
		GroupUser user = getGroupUser(userId);
		if (user != null)
		{
			user.setAvatar(avatar);
		}
		
		GroupInfo myOrg = getCurrentGroupInfo();
		setGroupUserAvatar(myOrg, userId, avatar);
		
		setRootGroup(getCurrentGroupInfo());

		UserProfile me = UserSession.getCurrentUser();
		if (me != null && me.getId().equals(userId))
		{
			me.setAvatar(avatar);
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}
	
	/**
	 * Removes the first matching entry in each group and stops at once, so the loop does not
	 * continue over the changed list.
	 */
	private void removeUserFromGroups(GroupInfo group, String userId)
	{
		if (group != null && group.getGroup_users() != null)
		{
			for (GroupUser user : group.getGroup_users())
			{
				if (user.getUser_id().equals(userId))
				{
					group.getGroup_users().remove(user);
					break;
				}
			}
			
			if (group.getGroup_subs() != null)
				for (GroupInfo subGroup : group.getGroup_subs())
					removeUserFromGroups(subGroup, userId);
		}			
	}
	
	public void removeUserFromRootGroup(String userId)
	{
		GroupInfo myOrg = getCurrentGroupInfo();
		if (myOrg != null) 
			removeUserFromGroups(myOrg, userId);			
	}
	
	public void moveUserOutOfDepartment(String userId, String groupId)
	{
		ChatDataManager chatManager = ChatDataManager.getInstance();
		GroupInfoContent.GroupInfo group = chatManager.getCurrentGroupInfo().getDepartment(groupId);
		if (group != null)
		{
			group.removeGroupUser(userId);
		}
		
		// a user left in no department goes to the "no department" group
		group = getCurrentGroupInfo();
		if (group != null && !group.getNoDepartment().getGroup_id().equals(groupId))
		{
			ArrayList<GroupInfoContent.GroupInfo> list = group.getBelongGroups(userId);
			
			// A user left in no group joins the no-department group as a clone with role 0; the
			// user must be in groupUserMap.
			if (list.size() == 0)
			{
				GroupUser user = (GroupUser)getGroupUser(userId).clone();
				user.setUser_role(0);
				group.getNoDepartment().addGroupUser(user);
			}
		}
		
		setRootGroup(getCurrentGroupInfo());
	}
	
	/**
	 * Joining the no_group department means leaving all others: the user is taken out of the whole
	 * tree first, and when it is the current user, chats and projects of other groups are dropped.
	 * Joining a real department takes the user out of no-department. Nothing is saved here.
	 */
	public void moveUserToDepartment(GroupInfoContent.GroupUser user, String groupId)
	{
		ChatDataManager chatManager = ChatDataManager.getInstance();
		GroupInfoContent.GroupInfo group = chatManager.getCurrentGroupInfo().getDepartment(groupId);
		if (group != null)
		{
			if (group.getGroup_special().equals("no_group"))
			{
				if (user.getUser_id().equals(currentUserId))
				{
					ArrayList<String> groupIds = new ArrayList<String>();
					groupIds.add(group.getGroup_id());
					leaveGroupsNotIn(groupIds);
				}
				removeUserFromRootGroup(user.getUser_id());
				group.addGroupUser(user);
			}
			else
			{				
				group.addGroupUser(user);
				chatManager.getCurrentGroupInfo().getNoDepartment().removeGroupUser(user.getUser_id());
			}
		}
	}
	
	/**
	 * Each target group gets its own clone with role 0. The user must be in groupUserMap, and
	 * every id must resolve through findGroupInfo.
	 */
	public void addUserToGroups(String userId, ArrayList<String> groupIds)
	{
		ChatDataManager chatManager = ChatDataManager.getInstance();

		chatManager.removeUserFromRootGroup(userId);

		GroupUser user = chatManager.getGroupUser(userId);
		GroupInfoContent.GroupInfo group;
		GroupUser dupUser;
		
		for (String groupId : groupIds)
		{
			group = findGroupInfo(groupId);
			dupUser = (GroupUser)user.clone();
			dupUser.setUser_role(0);
			chatManager.moveUserToDepartment(dupUser, group.getGroup_id());				
		}
		
		setRootGroup(getCurrentGroupInfo());		
	}
	
	/**
	 * Detaches the department and re-attaches it under the new parent. When the parent is not in
	 * the tree the department stays detached, and the tree is saved either way.
	 */
	public void moveDepartment(String groupId, String newParentId)
	{
		GroupInfo group = getCurrentGroupInfo().getDepartment(groupId);
		if (group != null) 
		{
			getCurrentGroupInfo().delDepartment(groupId);
			group.setParent_id(newParentId);
			GroupInfo parent = getCurrentGroupInfo().getDepartment(newParentId);
			if (parent != null)
			{
				parent.addSubDep(group);
			}
			
			setRootGroup(groupInfo);
		}
	}
	
	/**
	 * Deletes XML_DIR/<currentUserId>/<userId>/ and all its contents; callers pass a company id.
	 */
	public void clearUserFiles(String userId)
	{
		String path = AppConstants.XML_DIR + currentUserId + "/" + userId + "/";
		deleteFilesRecursive(path, true);
	}
	
	/**
	 * Depth first: children are deleted before their folder, and a folder is removed only when it
	 * is empty afterwards.
	 */
	private void deleteFilesRecursive(String path, boolean removeFolder)
	{
		String relativePath = null; 
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] fileArr = file.listFiles();
				for (int i = 0; i < fileArr.length; i++) {
					relativePath = fileArr[i].getAbsolutePath();
					deleteFilesRecursive(relativePath, true);
				}
			}
			
			// folders are removed only once they are empty
			if (removeFolder)
			{
				if (!file.isDirectory()) {
					file.delete();
				} else if (file.listFiles().length == 0) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Clears cached messages, the chat list and the tree in memory, and overwrites the saved
	 * visit-file tree with an empty one.
	 */
	public void clearChatCache()
	{
		groupChatMap.clear();
		historyChatList.clear();
		groupInfo = null;
		setVisitFileGroups(null);
	}


	/**
	 * Copies into customerList unless it is that list, then queues the save; an empty list is
	 * written at once.
	 */
	public void setCustomerList(ArrayList<CustomerListContent.CustomerItemContent> list)
	{
		if (list != customerList) {
			customerList.clear();
			if (list != null) {
				customerList.addAll(list);
			}
		}

		queueObjectSave(getCustomersKey(), customerList);
	}


	/**
	 * Replaces the birthday list and ignore date together, so saving a new list also resets the
	 * ignore date to the given value.
	 */
	public void saveCustomerBirthday(ArrayList<String> birthList, String ignoreDate)
	{
		if (birthdayContent == null) {
			birthdayContent = new CustomerBirthdayContent();
		}

		birthdayContent.setBirthday_list(birthList);
		birthdayContent.setIgnore_date(ignoreDate);

		queueObjectSave(getCustomerBirthdayKey(), birthdayContent);
	}

	public void saveBirthdayIgnoreDate(String ignoreDate)
	{
		if (birthdayContent == null) {
			birthdayContent = new CustomerBirthdayContent();
		}

		birthdayContent.setIgnore_date(ignoreDate);
		queueObjectSave(getCustomerBirthdayKey(), birthdayContent);
	}

	public void saveCustomerList()
	{
		queueObjectSave(getCustomersKey(), customerList);
	}

	/**
	 * Reads the file whenever the list is empty.
	 */
	public ArrayList<CustomerListContent.CustomerItemContent> getCustomerList()
	{
		if (customerList.isEmpty()) {
			Object obj = readObjectFile(this.getCustomersKey());
			if (obj != null) {
				customerList = (ArrayList<CustomerListContent.CustomerItemContent>)obj;
			}
		}
		return  customerList;
	}

	public ArrayList<ShenpiCustomItemContent> getShenpiCustomSteps() {
		Object obj = readObjectFile(getCustomerTemplatePath());
		return (obj != null) ? ((ArrayList<ShenpiCustomItemContent>)obj) : null;
	}

	public ArrayList<ShenpiConfigItemContent> getShenpiConfigItems() {
		Object obj = readObjectFile(getShenpiConfigKey());
		return (obj != null) ? ((ArrayList<ShenpiConfigItemContent>)obj) : null;
	}

	public ArrayList<ShenpiCustomItemContent> getShenpiCustomItems() {
		Object obj = readObjectFile(getShenpiProjectConfigKey());
		return (obj != null) ? ((ArrayList<ShenpiCustomItemContent>)obj) : null;
	}

	/**
	 * Skips entries with an empty id, so an empty id never matches.
	 */
	public ShenpiConfigItemContent getShenpiConfigItem(String shenpi_config_id) {
		ShenpiConfigItemContent rtn = null;
		ArrayList<ShenpiConfigItemContent> list = getShenpiConfigItems();
		if (list != null) {
			for (ShenpiConfigItemContent item : list) {
				if (item.getId().equals("")) continue;

				if (item.getId().equals(shenpi_config_id)) {
					rtn = item;
					break;
				}
			}
		}

		return rtn;
	}

	public CustomerBirthdayContent getCustomerBirthday() {
		if (birthdayContent == null) {
			Object obj = readObjectFile(getCustomerBirthdayKey());
			if (obj != null) {
				birthdayContent = (CustomerBirthdayContent) obj;
			}
		}

		return  birthdayContent;
	}

	/**
	 * Returns the saved list itself when present, not a copy.
	 */
	public ArrayList<String> getBirthdayList() {
		ArrayList<String> bdayList = new ArrayList<String>();

		CustomerBirthdayContent bday = getCustomerBirthday();
		if (bday != null) {
			if (bday.getBirthday_list() != null) {
				bdayList = bday.getBirthday_list();
			}
		}

		return bdayList;
	}

	/**
	 * Searches only the in-memory list, without loading the file.
	 */
	public CustomerListContent.CustomerItemContent getCustomerItem(String customerId)
	{
		if (customerId == null || customerId.equals("")) return null;

		for (CustomerListContent.CustomerItemContent item : customerList) {
			if (item.getId().equals(customerId)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Replaces by id with the new item appended at the end, then queues the save.
	 */
	public void updateCustomer(CustomerListContent.CustomerItemContent item)
	{
		//先从本地列表中，找一下此商机
		for (CustomerListContent.CustomerItemContent custItem : customerList) {
			if (custItem.getId().equals(item.getId()))
			{
				customerList.remove(custItem);
				break;
			}
		}

		customerList.add(item);
		setCustomerList(customerList);
	}

	public void addCustomers(ArrayList<CustomerListContent.CustomerItemContent> listAdded)
	{
		customerList.addAll(listAdded);
		setCustomerList(customerList);
	}

	public void removeCustomer(String customerId)
	{
		//先从列表中删除此商机
		for (CustomerListContent.CustomerItemContent custItem : customerList) {
			if (custItem.getId().equals(customerId))
			{
				customerList.remove(custItem);
				setCustomerList(customerList);
				break;
			}
		}
	}

    /**
     * Only the type crm is recognized; other types give null.
     */
    public GroupInfo getCrmGroup(String groupType) {
        GroupInfo groupInfo = null;
        if (groupType.equals("crm")) {
            String groupId = UserSession.getCrmGroupId();
            groupInfo = findGroupInfo(groupId);
        }
        return groupInfo;
    }

    /**
     * The CRM group followed by its child groups; empty when no CRM group is found.
     */
    public ArrayList<GroupInfo> getAllCrmGroups() {
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        GroupInfo mainGroup = getCrmGroup("crm");
        if (mainGroup != null) {
            groupInfos = mainGroup.getChildGroups();
            groupInfos.add(0, mainGroup);
        }
        return groupInfos;
    }

    public ArrayList<GroupInfoContent.GroupUser> getCrmGroupUsers() {
        HashMap<String, GroupInfoContent.GroupUser> userMap = new HashMap<String, GroupInfoContent.GroupUser>();
        ArrayList<GroupInfoContent.GroupUser> gusrs = new ArrayList<GroupInfoContent.GroupUser>();
        GroupInfo groupInfo = getCrmGroup("crm");
        collectUsersInto(groupInfo, userMap);
        for (GroupUser user : userMap.values()) {
            gusrs.add(user);
        }
        return gusrs;
    }

    public ArrayList<CustomerListContent.CustomerItemContent> getCustomersOfUser(String userId) {
        ArrayList<CustomerListContent.CustomerItemContent> items = new ArrayList<CustomerListContent.CustomerItemContent>();
        for (CustomerListContent.CustomerItemContent it : customerList) {
            if (it.isCustomerManager(userId) || it.isCustomerFollower(userId)) {
                items.add(it);
            }
        }
        return items;
    }

    public ArrayList<CustomerListContent.CustomerItemContent> getCustomersManagedBy(String userId) {
        ArrayList<CustomerListContent.CustomerItemContent> items = new ArrayList<CustomerListContent.CustomerItemContent>();
        for (CustomerListContent.CustomerItemContent it : customerList) {
            if (it.isCustomerManager(userId)) {
                items.add(it);
            }
        }
        return items;
    }

    /**
     * True when the user is in the CRM group or any of its child groups; false when no CRM group
     * is set.
     */
    public boolean isUserInCrm(String userId) {
        ArrayList<GroupInfo> allCrmGroups = getAllCrmGroups();
        for (GroupInfo crmGroup : allCrmGroups) {
            if (crmGroup.getUser(userId) != null)
                return true;
        }
        return false;
    }

    /**
     * Role "2" in the CRM group means admin.
     */
    public boolean isCrmAdmin(String userId) {
        GroupInfo g = getCrmGroup("crm");
        if (g != null) {
            String role = g.getUserRole(userId);
            if (role != null && role.equals("2"))
                return true;
        }
        return false;
    }

    /**
     * True when the id is the CRM group or one of its child groups; false for an empty id or when
     * no CRM group id is set.
     */
    public boolean isCurrentOrChildGroup(String groupId) {
        if (groupId.equals("")) return false;

        String crmgroupId = UserSession.getCrmGroupId();

        if (crmgroupId.equals("")) return false;

        if (groupId.equals(crmgroupId))
            return true;

        GroupInfoContent.GroupInfo groupInfo = findGroupInfo(crmgroupId);
        if (groupInfo != null) {
            List<GroupInfoContent.GroupInfo> childs = groupInfo.getChildGroups();
            for (GroupInfoContent.GroupInfo g : childs) {
                if (g.getGroup_id().equals(groupId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public ArrayList<ApproverListContent> getApprovers() {
        return this.approverList;
    }

    /**
     * Builds a result from a copy of approverList: the entry of the same type gets the new
     * approvers, or is removed when the new list is empty, and an unknown type is appended when
     * non-empty. The copy shares the entries, so replacing a matching entry's inner list changes
     * approverList too.
     */
    public ApplicationApproverListContent mergeApprover(ApproverListContent approvers) {
        ApplicationApproverListContent data = new ApplicationApproverListContent();
        ArrayList<ApproverListContent> newApprovers = new ArrayList<ApproverListContent>();
        newApprovers.addAll(this.approverList);

        for (int j = 0; j < newApprovers.size(); j++) {
            if (newApprovers.get(j).getType().equals(approvers.getType())) {
                if (approvers.getList().isEmpty())
                    newApprovers.remove(j);
                else {
                    newApprovers.get(j).getList().clear();
                    newApprovers.get(j).getList().addAll(approvers.getList());
                }
                data.setData(newApprovers);
                return data;
            }
        }
        if (!approvers.getList().isEmpty())
            newApprovers.add(approvers);
        data.setData(newApprovers);
        return data;
    }

    public void setApprovers(ArrayList<ApproverListContent> approvers) {
        this.approverList.clear();
        this.approverList.addAll(approvers);
    }

    /**
     * Returns the live approver list of the entry whose type equals user_id, or null.
     */
    public ArrayList<SettingApplicationListContent.ApproverItemContent> getApproverItems(String user_id) {
        ArrayList<SettingApplicationListContent.ApproverItemContent> items = null;
        for (int i = 0; i < approverList.size(); i++) {
            if (approverList.get(i).getType().equals(user_id)) {
                items = approverList.get(i).getList();
                break;
            }
        }

        return items;
    }

    /**
     * Same rule as mergeApprover, applied directly to approverList.
     */
    public void updateApprover(ApproverListContent approvers) {
        for (int j = 0; j < approverList.size(); j++) {
            if (approverList.get(j).getType().equals(approvers.getType())) {
                if (approvers.getList().isEmpty())
                    approverList.remove(j);
                else {
                    approverList.get(j).getList().clear();
                    approverList.get(j).getList().addAll(approvers.getList());
                }
                return;
            }
        }
        if (!approvers.getList().isEmpty())
            approverList.add(approvers);
    }

    public String getApplicationId() {
        return settingApplication != null ? settingApplication.getId() : "";
    }

    /**
     * An empty id keeps the previous application.
     */
    public void setApplicationId(String approval_file_id) {
        if (!approval_file_id.equals("")) {
            settingApplication = new SettingApplicationListItemContent();
            settingApplication.setId(approval_file_id);
        }
    }

    /**
     * Ignores spaces and hyphens in stored numbers and matches exactly, or by substring when the
     * query is longer than 6 characters. Example: query 12345678 matches a stored 86-12345678-9.
     */
    public CustomerListContent.CustomerItemContent findCustomerByPhone(String phone) {
        if (phone == null || phone.equals(""))
            return null;
        for (CustomerListContent.CustomerItemContent item : customerList) {
            ArrayList<String> phones = item.getPhones();
            if (phones != null && !phones.isEmpty()) {
                for (String number : phones) {
                    number = number.replace(" ", "");
                    number = number.replace("-", "");
                    if (number.equals(phone) || (phone.length() > 6 && number.contains(phone)))
                        return item;
                }
            }
        }
        return null;
    }

    private String getSearchTextKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SEARCH_TEXT_RECORD_KEY;
    }

    public void saveSearchText(List<String> items) {
        writeObjectFile(getSearchTextKey(), items);
    }

    public void clearSearchText() {
        String key = getSearchTextKey();
        deleteCacheFile(key);
    }

    private void deleteCacheFile(String key) {
        File cachefile = new File(key);
        if (cachefile.isFile() && cachefile.exists()) {
            cachefile.delete();
        }
    }

    /**
     * Returns a new empty list when nothing is saved.
     */
    public ArrayList<String> getSearchTextHistory() {
        Object value = readObjectFile(getSearchTextKey());
        ArrayList<String> items = (ArrayList<String>) value;
        if ((items == null) || (items.isEmpty())) {
            items = new ArrayList<String>();
        }
        return items;
    }

    private String getSearchAppKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SEARCH_APP_RECORD_KEY;
    }

    public void saveSearchApps(List<ApplicationConfigContent.ApplicationConfigItem> items) {
        writeObjectFile(getSearchAppKey(), items);
    }

    public void clearSearchApps() {
        String key = getSearchAppKey();
        deleteCacheFile(key);
    }

    /**
     * Returns a copy of the saved apps without the hidden ones, scanning from the end so removals
     * keep indices valid.
     */
    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getSearchApps() {
        Object obj = readObjectFile(getSearchAppKey());
        ArrayList<ApplicationConfigContent.ApplicationConfigItem> items = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) obj;
        if (items == null) {
            items = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
        }

        List<ApplicationConfigContent.ApplicationConfigItem> asList =
                new ArrayList<ApplicationConfigContent.ApplicationConfigItem>(Arrays.asList(new ApplicationConfigContent.ApplicationConfigItem[items.size()]));
        Collections.copy(asList, items);

        for (int j = asList.size() - 1; j > -1; j--) {
            if (asList.get(j) != null && isHiddenApp(asList.get(j))) {
                asList.remove(j);
            }
        }
        return (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) asList;
    }

    private boolean isHiddenApp(ApplicationConfigContent.ApplicationConfigItem item) {

        // Types 3, 1 and 6 are never hidden
        if (item.getType().equals("3") || item.getType().equals("1") || item.getType().equals("6"))
            return false;

        if (!item.isFolder() && item.getName() != null) {
            if (item.getName().equals("消息") ||
                    item.getName().equals("同事") ||
                    item.getName().equals("搜索") ||
                    item.getName().equals("设置"))
                return true;
        }
        return false;
    }


    /**
     * Keeps at most 20 older records, removes earlier records of the same project (type 1), group
     * (type 2) or customer (type 3), and puts the new one first, so the saved list holds up to 21.
     * A null object changes nothing.
     */
    public void addSearchRecord(Object object, int type) {
        String cacheKey = getSelectProjectKey();
        Object obj = readObjectFile(cacheKey);
        ArrayList<Object> items = (ArrayList<Object>) obj;
        if (items == null) {
            items = new ArrayList<Object>();
        }
        for (int j = items.size() - 1; j > 19; j--) {
            items.remove(j);
        }

        if (object != null) {
            //  移除重复记录
            for (int j = items.size() - 1; j > -1; j--) {
                {
                    if (type == 1 && items.get(j) instanceof ProjectListContent.ProjectItemContent) {
                        if (((ProjectListContent.ProjectItemContent) object).getId().equals(((ProjectListContent.ProjectItemContent) items.get(j)).getId())) {
                            items.remove(j);
                        }
                    } else if (type == 2 && items.get(j) instanceof GroupInfoContent.GroupInfo) {
                        if (((GroupInfoContent.GroupInfo) object).getGroup_id().equals(((GroupInfoContent.GroupInfo) items.get(j)).getGroup_id())) {
                            items.remove(j);
                        }
                    } else if (type == 3 && items.get(j) instanceof CustomerListContent.CustomerItemContent) {
                        if (((CustomerListContent.CustomerItemContent) object).getId().equals(((CustomerListContent.CustomerItemContent) items.get(j)).getId())) {
                            items.remove(j);
                        }
                    }
                }
            }

            items.add(0, object);
            queueObjectSave(cacheKey, (Object) items);
        }
    }

    /**
     * Drops customers when the user is not in CRM, projects when private jobs are disabled, and
     * groups the user is neither in nor managing above; the trimmed list is saved back. A
     * signed-in user is required.
     */
    public ArrayList<Object> getFilteredProjectRecords() {
        String cacheKey = getSelectProjectKey();

        Object obj = readObjectFile(cacheKey);
        ArrayList<Object> items = (ArrayList<Object>) obj;
        if (items == null) {
            items = new ArrayList<Object>();
        }
        UserProfile user = UserSession.getCurrentUser();
        boolean allowProjects = user.getCom_info() != null &&
                user.getCom_info().getExt_config() != null &&
                user.getCom_info().getExt_config().getDisable_create_private_job().equals("1") ? false : true;

        boolean allowCrm = ChatDataManager.getInstance().isUserInCrm(user.getId());


        for (int j = items.size() - 1; j > -1; j--) {
            if (!allowCrm && items.get(j) instanceof CustomerListContent.CustomerItemContent) {
                items.remove(j);
            } else if (!allowProjects && items.get(j) instanceof ProjectListContent.ProjectItemContent) {
                items.remove(j);
            } else if (items.get(j) instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo g = (GroupInfoContent.GroupInfo) items.get(j);
                if (!g.isUserInGroup(user.getId()) && !g.isCurGroupManagerOrUpGroupMem(user.getId())) {
                    items.remove(j);
                }
            }
        }
        queueObjectSave(cacheKey, (Object) items);

        return items;
    }

    public void clearSearchProjects() {
        String cacheKey = getSelectProjectKey();
        deleteCacheFile(cacheKey);
    }

    private String getSelectProjectKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SELECT_PROJECT_RECORD_KEY;
    }

    /**
     * Records the app in the recent list, moving an entry with the same name to the end, or
     * dropping the oldest when 8 or more are stored. It then opens the app by type: 3 the table
     * list through the router, 1 a web or hybrid app, 6 the custom flow list, 7 the created app
     * page, anything else by name.
     */
    public void openApplication(GroupsBaseActivity act, ApplicationConfigContent.ApplicationConfigItem item) {
        if (act == null || item == null || item.isFolder())
            return;

        ArrayList<ApplicationConfigItem> apps = getSearchApps();
        boolean insert = true;
        for (Iterator<ApplicationConfigItem> it = apps.iterator(); it.hasNext(); ) {
            ApplicationConfigItem configItem = it.next();
            if (configItem.getName().equals(item.getName())) {
                it.remove();
                insert = false;
            }
        }
        if (insert && apps.size() > 7) {
            apps.remove(0);
        }
        apps.add(item);
        ChatDataManager.getInstance().clearSearchApps();
        ChatDataManager.getInstance().saveSearchApps(apps);

        if (item.getType().equals("3")) {
            String targetScheme = "table/list/" + item.getApp_id();
            Router.getInstance().open(targetScheme);
        } else if (item.getType().equals("1")) {
            if (!TextUtils.isEmpty(item.getModule())) {
                ActivityNavigator.startWebApp(act, "https://app.example/mobile/hybrid/" + item.getApp_url(),
                        item.getName(), "hybrid");
            } else {
                ActivityNavigator.startWebApp(act, item.getAppJumpUrl(), item.getName());
            }
        } else if (item.getType().equals("6")) {
            ActivityNavigator.startCustomFlowList(act, item.getApp_id());
        } else if (item.getType().equals("7")) {
            ActivityNavigator.startWebApp(act, CommonUtils.getWebBaseUrl() + "/createApp/list/" + item.getApp_id() +
                            "/" + UserSession.getUserId() + "/" + UserSession.getJwt(),
                    item.getName(), "7", item.getApp_id(), true);
        } else {
            AppGridFragment.openAppByName(act, item.getName());
        }

    }

    private String getSaleStepsKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SALE_STEPS_KEY;
    }

    public void setSaleSteps(ArrayList<SaleStepContent.SaleStep> items) {
        if (items != saleSteps) {
            saleSteps.clear();
            if (items != null) {
                saleSteps.addAll(items);
            }
        }

        queueObjectSave(getSaleStepsKey(), (Object) saleSteps);
    }

    /**
     * An empty list is filled with nine default stages with percentages from 0 to 100; the
     * defaults are not saved until setSaleSteps.
     */
    public ArrayList<SaleStepContent.SaleStep> getSaleSteps() {
        if (saleSteps.isEmpty()) {
            Object obj = readObjectFile(getSaleStepsKey());
            if (obj != null) {
                saleSteps = (ArrayList<SaleStepContent.SaleStep>) obj;
            } else {
                saleSteps.add(new SaleStepContent.SaleStep("发现机会", "0"));
                saleSteps.add(new SaleStepContent.SaleStep("机会确认", "10"));
                saleSteps.add(new SaleStepContent.SaleStep("关系建立", "20"));
                saleSteps.add(new SaleStepContent.SaleStep("需求分析", "30"));
                saleSteps.add(new SaleStepContent.SaleStep("提出方案", "40"));
                saleSteps.add(new SaleStepContent.SaleStep("决策支持", "60"));
                saleSteps.add(new SaleStepContent.SaleStep("初步协议", "75"));
                saleSteps.add(new SaleStepContent.SaleStep("最终协议", "90"));
                saleSteps.add(new SaleStepContent.SaleStep("签订合同", "100"));
            }
        }

        return saleSteps;
    }

    private String getSaleSourceKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SALE_SOURCE_KEY;
    }

    public void setSaleSources(ArrayList<String> items) {
        if (items != checkedIds) {
            checkedIds.clear();
            if (items != null) {
                checkedIds.addAll(items);
            }
        }

        queueObjectSave(getSaleSourceKey(), (Object) checkedIds);
    }

    /**
     * Fills built-in defaults when nothing is saved; they are not saved until setSaleSources.
     */
    public ArrayList<String> getSaleSources() {
        if (checkedIds.isEmpty()) {
            Object obj = readObjectFile(getSaleSourceKey());
            if (obj != null) {
                checkedIds = (ArrayList<String>) obj;
            } else {
                checkedIds.add("线下活动");
                checkedIds.add("展会现场");
                checkedIds.add("官方网站");
                checkedIds.add("电话营销");
                checkedIds.add("朋友介绍");
                checkedIds.add("自主开发");
                checkedIds.add("其他");
            }
        }

        return checkedIds;
    }

    private String getCustomerStatusKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + CUSTOMER_STATUS_KEY;
    }

    public void setCustomerStatuses(ArrayList<String> items) {
        if (items != cacheKeyList) {
            cacheKeyList.clear();
            if (items != null) {
                cacheKeyList.addAll(items);
            }
        }

        queueObjectSave(getCustomerStatusKey(), (Object) cacheKeyList);
    }

    /**
     * Fills built-in defaults when nothing is saved; they are not saved until setCustomerStatuses.
     */
    public ArrayList<String> getCustomerStatuses() {
        if (cacheKeyList.isEmpty()) {
            Object obj = readObjectFile(getCustomerStatusKey());
            if (obj != null) {
                cacheKeyList = (ArrayList<String>) obj;
            } else {
                cacheKeyList.add("尚未联系");
                cacheKeyList.add("初步沟通");
                cacheKeyList.add("见面拜访");
                cacheKeyList.add("确定意向");
                cacheKeyList.add("询价报价");
                cacheKeyList.add("需求分析");
                cacheKeyList.add("签约成交");
                cacheKeyList.add("售后服务");
                cacheKeyList.add("流失客户");
                cacheKeyList.add("不确定");
            }
        }

        return cacheKeyList;
    }

    /**
     * Companies with at least one loaded customer, deduplicated through a HashSet, so the result
     * order does not follow the list.
     */
    public ArrayList<CrmCompanyListContent.CrmCompanyItemContent> getCrmCompaniesWithCustomers() {
        ArrayList<CrmCompanyListContent.CrmCompanyItemContent> resultList = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
        getCustomerList();

        if (crmCompanies.isEmpty()) {
            Object obj = readObjectFile(getCrmAllCompanyKey());
            if (obj != null) {
                crmCompanies = (ArrayList<CrmCompanyListContent.CrmCompanyItemContent>) obj;
            }

            if (crmCompanies == null) {
                crmCompanies = new ArrayList<>();
            }
        }

        if (!customerList.isEmpty()) {
            for (CrmCompanyListContent.CrmCompanyItemContent comp : crmCompanies) {
                for (CustomerListContent.CustomerItemContent item : customerList) {
                    if (item.getCustomer_com_id().equals(comp.getId())) {
                        resultList.add(comp);
                    }
                }
            }
            HashSet<CrmCompanyListContent.CrmCompanyItemContent> set = new HashSet<>(resultList);
            resultList.clear();
            resultList.addAll(set);
        }
        return resultList;
    }

    /**
     * Reads the file whenever the list is empty and never returns null.
     */
    public ArrayList<CrmCompanyListContent.CrmCompanyItemContent> getCrmCompanies() {
        if (!crmCompanies.isEmpty()) {
            return crmCompanies;
        }
        Object obj = readObjectFile(getCrmAllCompanyKey());
        if (obj != null) {
            crmCompanies = (ArrayList<CrmCompanyListContent.CrmCompanyItemContent>) obj;
        }

        if (crmCompanies == null) {
            crmCompanies = new ArrayList<>();
        }
        return crmCompanies;
    }

    public void setCrmCompanies(ArrayList<CrmCompanyListContent.CrmCompanyItemContent> cs) {
        if (cs != crmCompanies) {
            crmCompanies.clear();
            if (cs != null) {
                crmCompanies.addAll(cs);
            }
        }
        queueObjectSave(getCrmAllCompanyKey(), (Object) crmCompanies);
    }

    public CrmCompanyListContent.CrmCompanyItemContent findCrmCompanyByTitle(String title) {
        if ((title == null) || (title.equals("")))
            return null;

        for (CrmCompanyListContent.CrmCompanyItemContent it : getCrmCompanies()) {
            if (it.getTitle().equals(title))
                return it;
        }
        return null;
    }

    /**
     * null for a null or empty id.
     */
    public CrmCompanyListContent.CrmCompanyItemContent findCrmCompanyById(String _id) {
        if ((_id == null) || (_id.equals("")))
            return null;

        for (CrmCompanyListContent.CrmCompanyItemContent it : getCrmCompanies()) {
            if (it.getId().equals(_id)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Appends without checking for an existing id.
     */
    public void addCrmCompany(String id, String title, String alias) {
        CrmCompanyListContent.CrmCompanyItemContent cc = new CrmCompanyListContent.CrmCompanyItemContent();
        cc.setTitle(title);
        cc.setAlias(alias);
        cc.setId(id);
        ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmAllCompanies = getCrmCompanies();
        crmAllCompanies.add(cc);
        setCrmCompanies(crmAllCompanies);
    }
	/**
	 * Cache of the recent router and scheme ids; while one is empty its getter reads it from
	 * settings.
	 */
	private String lastRouter = "";
	private String lastScheme = "";

	// Replaces the company with the same id in place, or appends it
	public void upsertCrmCompany(String companyId, String title, String name) {
		CrmCompanyListContent.CrmCompanyItemContent company = new CrmCompanyListContent.CrmCompanyItemContent();
		company.setTitle(title);
		company.setAlias(name);
		company.setId(companyId);
		ArrayList<CrmCompanyListContent.CrmCompanyItemContent> ally = getCrmCompanies();
		int p = -1;
		for (CrmCompanyListContent.CrmCompanyItemContent item : ally) {
			if (item.getId().equals(companyId)) {
				p = ally.indexOf(item);
				ally.remove(item);
				break;
			}
		}
		if (p >= 0) {
			ally.add(p, company);
		} else {
			ally.add(company);
		}
		setCrmCompanies(ally);
	}

	/**
	 * True while a SyncInfoTask is running.
	 */
	public boolean isSyncing() {
		return activityCallback != null;
	}
	
	/**
	 * Clears the saved session user, starts the logout flow when a screen is open, and sends a
	 * ReloadRequest with the old id and token.
	 */
	public void logout() {
		UserProfile profile = UserSession.getCurrentUser();
		String userId = "";
		String token = "";
		if (profile != null) {
			userId = profile.getId();
			token = profile.getToken();
		}
        UserSession.setCurrentUser(null, false);
        UserSession.refreshSavedUser(IKanApplication.appContext);
        
        if (GroupsBaseActivity.topActivity != null) {
        	ActivityNavigator.startInitForLogout(GroupsBaseActivity.topActivity);
        }
        new ReloadRequest(userId, token).execute2();
	}
	
	/**
	 * Users with an email whose nickname or email contains the text, then customers with an email
	 * whose name or any email contains it. Matching is case-insensitive, with one entry per id.
	 */
	public ArrayList<Object> searchUsers(String searchValue) {
		ArrayList<Object> contacts = new ArrayList<>();

		Collection<GroupInfoContent.GroupUser> users = groupUserMap.values();
		HashMap<String, Object> map = new HashMap<>();
		for (GroupInfoContent.GroupUser user : users) {
			if (user.getEmail().equals("")) {
				continue;
			}
			if (user.getNickname().toLowerCase().contains(searchValue.toLowerCase())) {
				map.put(user.getUser_id(), user);
			} else if (user.getEmail().toLowerCase().contains(searchValue.toLowerCase())) {
				map.put(user.getUser_id(), user);
			}
		}
		for (Object obj : map.values()) {
			contacts.add(obj);
		}
		map.clear();
		for (CustomerListContent.CustomerItemContent customer : customerList) {
			if (customer.getEmails().isEmpty()) {
				continue;
			}
			if (customer.getName().toLowerCase().contains(searchValue.toLowerCase())) {
				map.put(customer.getId(), customer);
			} else {
				for (String email : customer.getEmails()) {
					if (email.toLowerCase().contains(searchValue.toLowerCase())) {
						map.put(customer.getId(), customer);
						break;
					}
				}
			}
		}
		for (Object obj : map.values()) {
			contacts.add(obj);
		}
		return contacts;
	}

	/**
	 * Case-insensitive exact match: users first, then customers.
	 */
	public Object findUserOrCustomerByEmail(String email) {
		if (email == null) {
			return null;
		}
		Collection<GroupInfoContent.GroupUser> users = groupUserMap.values();
		for (GroupInfoContent.GroupUser user : users) {
			if (user.getEmail().equals("")) {
				continue;
			}
			if (user.getEmail().toLowerCase().equals(email.toLowerCase())) {
				return user;
			}
		}
		for (CustomerListContent.CustomerItemContent customer : customerList) {
			if (customer.getEmails().isEmpty()) {
				continue;
			}
			for (String customerEmail : customer.getEmails()) {
				if (customerEmail.toLowerCase().equals(email.toLowerCase())) {
					return customer;
				}
			}
		}
		return null;
	}
	
	public GroupInfoContent.GroupUser findGroupUserByEmail(String email) {
		if (email == null) {
			return null;
		}
		Collection<GroupInfoContent.GroupUser> users = groupUserMap.values();
		for (GroupInfoContent.GroupUser user : users) {
			if (user.getEmail().equals("")) {
				continue;
			}
			if (user.getEmail().toLowerCase().equals(email.toLowerCase())) {
				return user;
			}
		}
		return null;
	}
	
	public CustomerListContent.CustomerItemContent findCustomerByEmail(String email) {
		if (email == null) {
			return null;
		}
		for (CustomerListContent.CustomerItemContent customer : customerList) {
			if (customer.getEmails().isEmpty()) {
				continue;
			}
			for (String customerEmail : customer.getEmails()) {
				if (customerEmail.toLowerCase().equals(email.toLowerCase())) {
					return customer;
				}
			}
		}
		return null;
	}

	/**
	 * Collects emails of users and customers whose name contains the keyword; the same email can
	 * appear twice.
	 */
	public ArrayList<String> findEmailsByKeyword(String keyword) {
		ArrayList<String> userEmails = new ArrayList<>();
		if (keyword == null || keyword.equals("")) {
			return userEmails;
		}
		Collection<GroupInfoContent.GroupUser> users = groupUserMap.values();
		for (GroupInfoContent.GroupUser user : users) {
			if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
				if (!user.getEmail().equals("")) {
					userEmails.add(user.getEmail());
				}
			}
		}
		for (CustomerListContent.CustomerItemContent customer : customerList) {
			if (customer.getName().toLowerCase().contains(keyword.toLowerCase())) {
				if (!customer.getEmails().isEmpty()) {
					for (String customerEmail : customer.getEmails()) {
						userEmails.add(customerEmail);
					}
				}
			}
		}
		return userEmails;
	}
	
	public ApplicationConfigContent.JobDoneFeedContent getJobDoneFeed(String id) {
		ApplicationConfigContent config = getApplicationConfig();
		return config != null ? config.getJobDoneFeedContentById(id) : null;
	}

	public ApplicationConfigContent getApplicationConfig() {
		if (applicationConfig == null) {
			applicationConfig = AppSettings.getApplicationConfig();
		}
		return applicationConfig;
	}

	/**
	 * An app counts as available unless the config lists it as deleted; with no config every app
	 * is available.
	 */
	public boolean isAppAvailable(String appId) {
		ApplicationConfigContent cfg = getApplicationConfig();
		return cfg == null || cfg.getDeleteApp(appId) == null;
	}

	public void setApplicationConfig(ApplicationConfigContent pApplicationConfig) {
		applicationConfig = pApplicationConfig;
		AppSettings.saveApplicationConfig(applicationConfig);
	}

	/**
	 * Reloads from settings whenever the list is empty.
	 */
	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getAlwaysAppList() {
		if (appConfigItems == null) {
			appConfigItems = new ArrayList<>();
		}
		if (appConfigItems.isEmpty()) {
			appConfigItems = AppSettings.getAppOrderList();
		}
		return appConfigItems;
	}

	public LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> getAppGroupItems() {
		if (appConfigGroups == null || appConfigGroups.isEmpty()) {
			appConfigGroups = AppSettings.getAppGroupMap();
		}
		return appConfigGroups;
	}

	/**
	 * Clears the list and reloads it from settings.
	 */
	public void cleanAlwaysAppList() {
		if (appConfigItems != null) {
			appConfigItems.clear();
		}
		getAlwaysAppList();
	}

	public void cleanAppGroupItems() {
		if (appConfigGroups != null) {
			appConfigGroups.clear();
		}
		getAppGroupItems();
	}

	/**
	 * Puts the list under 常用 in the group map only when that map is loaded, and always saves it to
	 * settings.
	 */
	public void updateAlwaysApps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> alwas) {
		if (alwas != null) {
			if (appConfigGroups != null) {
				appConfigGroups.put("常用", alwas);
			}
			AppSettings.saveNewAlwaysAppList(alwas);
		}
	}

	/**
	 * appConfigGroups must already be loaded, for example through getAppGroupItems(). Every entry
	 * whose router equals path is removed, in memory only, and nothing is saved.
	 */
	public void updateAlwaysAppsOrigal(String path) {
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> list = appConfigGroups.get("常用");
		if (list != null && !list.isEmpty()) {
			Iterator<ApplicationConfigContent.ApplicationConfigItem> it = list.iterator();
			while (it.hasNext()) {
				ApplicationConfigContent.ApplicationConfigItem item = it.next();
				if (item.getAppRouter().equals(path)) {
					it.remove();
				}
			}
		}
	}

	public void setAlwaysAppList(ArrayList<ApplicationConfigContent.ApplicationConfigItem> dataList) {
		appConfigItems = dataList;
		AppSettings.saveAppOrder(appConfigItems);
	}

	/**
	 * Looks for the built-in 工作板 app (no excel app, empty url) at the top level or inside a
	 * folder.
	 */
	public boolean hasWorkbench() {
		boolean har = false;
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> dataList = getAlwaysAppList();
		if (dataList == null) {
			dataList = new ArrayList<>();
		}
		label: for (ApplicationConfigContent.ApplicationConfigItem item : dataList) {
			if (item.isFolder()) {
				for (ApplicationConfigContent.ApplicationConfigItem sub : item.getFolder_apps()) {
					if (sub.getExcel_app() == null && sub.getApp_url().equals("")
							&& sub.getName().equals("工作板")) {
						har = true;
						break label;
					}
				}
			} else {
				if (item.getExcel_app() == null && item.getApp_url().equals("")
						&& item.getName().equals("工作板")) {
					har = true;
					break;
				}
			}
		}
		return har;
	}

	public int getAiAppTotal() {
		int total = 0;
		total = total + getTotalNewMessageCount();
		return total;
	}

	public void setRecentRouter(String router) {
		lastRouter = router;
		AppSettings.setNewAlwaysAppId(router);
	}

	public String getRecentRouter() {
		if (lastRouter.equals("")) {
			lastRouter = AppSettings.getNewAlwaysAppId();
			return lastRouter;
		} else {
			return lastRouter;
		}
	}

	public void setRecentScheme(String scheme) {
		lastScheme = scheme;
		AppSettings.setStarId(lastScheme);
	}

	public String getRecentScheme() {
		if (lastScheme.equals("")) {
			lastScheme = AppSettings.getStarId();
			return lastScheme;
		} else {
			return lastScheme;
		}
	}

	public void setCommonInclude(ArrayList<ApplicationConfigContent.ApplicationConfigItem> list) {
		appConfigCache = list;
		AppSettings.saveNewAlwaysWebApps(appConfigCache);
	}

	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getCommonInclude() {
		if (appConfigCache == null) {
			appConfigCache = AppSettings.getNewAlwaysWebApps();
			return appConfigCache;
		} else {
			return appConfigCache;
		}
	}
	
	public void setBotActionList(ArrayList<GroupChatContent.BotAction> list) {
		botActions = list;
		AppSettings.saveStartApps(botActions);
	}
	
	/**
	 * Adds at the front and saves.
	 */
	public void addBotAction(GroupChatContent.BotAction action) {
		if (botActions == null) {
			botActions = new ArrayList<>();
		}
		botActions.add(0, action);
		AppSettings.saveStartApps(botActions);
	}
	
	/**
	 * Removes every action with this android path and saves the list even when nothing matched.
	 */
	public void removeBotAction(String path) {
		if (botActions != null && !botActions.isEmpty()) {
			Iterator<GroupChatContent.BotAction> it = botActions.iterator();
			while (it.hasNext()) {
				GroupChatContent.BotAction action = it.next();
				if (action.getUrl().getAndroid().equals(path)) {
					it.remove();
				}
			}
		}
		AppSettings.saveStartApps(botActions);
	}
	
	public boolean hasBotAction(String path) {
		if (botActions != null && !botActions.isEmpty()) {
			Iterator<GroupChatContent.BotAction> it = botActions.iterator();
			while (it.hasNext()) {
				GroupChatContent.BotAction action = it.next();
				if (action.getUrl().getAndroid().equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When nothing is saved and settings ask for defaults, builds one action per default title,
	 * using the same mapped path for android, ios and web. The defaults are not saved here.
	 */
	public ArrayList<GroupChatContent.BotAction> getBotActionList() {
		if (botActions == null || botActions.isEmpty()) {
			botActions = AppSettings.getStartApps();
		}

		if (botActions == null) {
			botActions = new ArrayList<>();
		}

		boolean has = AppSettings.needDefaultStartApps();
		if (botActions.isEmpty()) {
			if (has) {
				String text = "";
				String key = "";
				for (int i = 0; i < AppConstants.DEFAULT_BOT_ACTION_TITLES.length; i++) {
					text = AppConstants.DEFAULT_BOT_ACTION_TITLES[i];
					key = text;
					GroupChatContent.BotAction action = new GroupChatContent.BotAction();
					action.setTitle(text);
					GroupChatContent.BotActionUrlItem url = new GroupChatContent.BotActionUrlItem();
					url.setAndroid(CommonUtils.mapModuleNameToPath(key));
					url.setIos(CommonUtils.mapModuleNameToPath(key));
					url.setWeb(CommonUtils.mapModuleNameToPath(key));
					action.setUrl(url);
					botActions.add(action);
				}
			}
		}
		return botActions;
	}

	/**
	 * Falls back to a generic pending-system-task label when the key is unknown.
	 */
	public String getSystemNoticeTitle(String groupId) {
		SystemNoticeListContent.SystemNoticeContent c = systemNoticeMap.get(groupId);
		return c != null ? c.getTitle() : "[系统任务]待处理";
	}

	/**
	 * Adds a newly seen p2p sender as a contact of the signed-in user on the server, off the main
	 * thread.
	 */
	public class UserInfoUpdateTask extends AsyncTask<Void, Void, Void> {

		private GroupInfoContent.GroupUser profile;

		UserInfoUpdateTask(GroupInfoContent.GroupUser p) {
			super();
			this.profile = p;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			UserProfile myself = UserSession.getCurrentUser();
			if (myself != null) {
				ServerApi.addP2PUserAsContact(myself.getId(), myself.getToken(), profile.getUser_id(), profile.getNickname());
			}
			return null;
		}

	}

	/**
	 * Runs the company sync. onPreExecute makes the directories and sets the state to START,
	 * doInBackground fetches changes since the saved groups version and chat timestamp, and
	 * onPostExecute applies the result on the main thread. A failure calls retryConnect(false).
	 */
	public class SyncInfoTask extends AsyncTask<Void, Void, Void> {

		private CompanySyncContent syncResult;
		/**
		 * Holds the groups version that was sent, compared with the returned version to skip an
		 * unchanged tree.
		 */
		private String groupId = "";

		@Override
		protected Void doInBackground(Void... voids) {
			UserProfile profile = UserSession.getCurrentUser();
			GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().getCurrentGroupInfo();
			if (group != null) {
				groupId = group.getGroups_version();
			}
			if (profile != null) {
				syncResult = ServerApi.getCompanySyncInfo(profile.getId(), profile.getToken(), profile.getCom_info().getId(), groupId, getChatTimestamp());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			createUserDirs();

			socketConnectState = "SOCKET_CONNECT_START";
			Log.i("TcpClient", "GetSyncInfoTask START");
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so isSyncing turns false and startGlobalNotify may start another
			// sync.
			activityCallback = null;
			super.onPostExecute(result);

			UserProfile profile = UserSession.getCurrentUser();
			if (CommonUtils.checkResponseSuccess(syncResult, null, true)) {

				Log.i("TcpClient", "GetSyncInfoTask SUCCESS");

				if (profile != null) {
					// Saving is enabled only now, so SaveFileTask skipped any write flushed before
					// a successful sync.
					saveEnabled = true;

					GroupInfoContent.GroupInfo rootGroup = syncResult.getGroups_tree();
					if (rootGroup != null) {
						// The tree is replaced only when the server version differs; the user map
						// is rebuilt either way.
						if (!syncResult.getGroups_version().equals(groupId)) {
							rootGroup.setGroups_version(syncResult.getGroups_version());
							sortGroupUsers(rootGroup);
							setRootGroup(rootGroup);
						}
						resetGroupUsers();
					}
					ArrayList<GroupInfoContent.GroupInfo> users = syncResult.getGroups_temp();
					refreshGroupUsers(users);

					profile.setCom_info(syncResult.getCompany_info());

					downloadDeviceSplash(syncResult.getCompany_info());

					UserSession.refreshSavedUser(IKanApplication.appContext);

					updateReadMarks(syncResult.getTasks_update());
					
					updateContactKeys(syncResult.getFlow_list());
					
					updateGroupModules(syncResult.getHybrid_need_handles());
					
					updateTableAppIds(syncResult.getTableitem_list());
					
					updateIflowAppIds(syncResult.getIflow_list());
					
					updateIflowAppFlags(syncResult.getIflow2_list());

					// The chat steps run in order: record chat users, advance the chat timestamp,
					// stamp group ids, merge messages, notify, then rebuild the chat list.
					ArrayList<CompanySyncChatContent> msgs = syncResult.getMsgs();
					addChatUsers(msgs);
					saveLastMsgTime(msgs);
					assignGroupIds(msgs);

					syncCompanyChats(msgs);
					dispatchSyncChats(msgs);
					mergeCompanyChats(msgs);

					if (GroupsBaseActivity.topActivity != null) {
						GroupsBaseActivity.topActivity.onCustomEvent(null);
					}

					CommonUtils.notifyWorkItemsChanged();
					
					// The socket login and follow-up requests start only after a successful sync.
					startSyncTasks();
				}

			} else {
				Log.i("TcpClient", "GetSyncInfoTask FAIL");
				retryConnect(false);
			}
		}

	}
}
