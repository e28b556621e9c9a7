package com.smart.service;

import android.os.AsyncTask;
import android.util.Log;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.TokenRequest;
import com.smart.request.ConditionalRequest;
import com.smart.request.DefaultRequest;
import com.smart.request.FormRequest;
import com.smart.request.RemoveRequest;
import com.smart.request.QueryRequest;
import com.smart.request.EmptyRequest;
import com.smart.request.ConditionalTask;
import com.smart.request.RequestCallback;
import com.smart.request.BaseRequest;
import com.smart.activity.AiActivity;
import com.smart.activity.NewChatActivity;
import com.smart.activity.SmartAppNewActivity;
import com.smart.base.AppSettings;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.FeedManager;
import com.smart.base.TaskQueue;
import com.smart.content.AiAppContent;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CommonAppListContent;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SslChatListContent;
import com.smart.content.StarAppListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.WorksInOneDayContent;

import hirondelle.date4j.DateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * \u804a\u5929\u6570\u636e\u7ba1\u7406\u7c7b \u8d1f\u8d23\u5e94\u7528\u5404\u79cd\u6570\u636e\u7684\u52a0\u8f7d\u3001\u4fdd\u5b58\u3001\u7ba1\u7406
 */
public class ChatDataManager {
    private static final String tuiguangUrlKey = "tuiguangurl";
    private static final String chatOrderKey = "chatorder";
    private static final String chatTimestampKey = "chattimestamp";
    private static final String globalTimestampKey = "globaltimestamp";
    private static final String jobCompleteEnumKey = "jobcompltetenum";
    private static final String homeTaskKey = "hometask";
    private static final String FOLLOW_TASK_KEY = "followtask";
    private static final String customFlowItemKey = "customeflowitem";
    private static final String offlineCreateTaskKey = "offlinecreatetask";
    private static final String CUSTOMER_BIRTHDAY_KEY = "customerBirthday";
    private static final String SEARCH_TEXT_RECORD_KEY = "searchTextRecord";
    private static final String SEARCH_APP_RECORD_KEY = "searchAppRecord";
    private static final String shenpiConfigKey = "shenpiConfig";
    private static final String emailCheckKey = "emailCheck";
    private static String projectsKey = "projects";
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    public static int maxRetryCount = 3;
    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
    private ArrayList<GroupChatContent> chatArray = new ArrayList<GroupChatContent>();
    private HashMap<String, String> cachedValues = new HashMap<String, String>();
    private HashMap<String, String> peopleInfo = new HashMap<String, String>();
    private HashMap<String, Set<String>> groupInfo = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> groupManagers = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> customerMap = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> organization = new HashMap<String, Set<String>>();
    private HashMap<String, String> systemParamsMap = new HashMap<String, String>();
    private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
    private ArrayList<ProjectListContent.ProjectItemContent> offlineProjectList = new ArrayList<ProjectListContent.ProjectItemContent>();
    private ArrayList<JobListContent.JobItemContent> jobList = null;
    private ArrayList<JobListContent.JobItemContent> disconnectJobList = null;
    private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
    private CheckinListContent.CheckinItemContent checkinContent = null;

    private String userId = "";
    private String userToken = "";
    private ArrayList<GroupInfoContent.GroupInfo> tempGroupList = new ArrayList<GroupInfoContent.GroupInfo>();
    protected List<JobDetailResultContent.JobDetailContent> offlineCreateTasks = null;
    private ArrayList<SettingApplicationListContent.ApproverListContent> approverList = new ArrayList<SettingApplicationListContent.ApproverListContent>();

    private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<CustomerListContent.CustomerItemContent>();
    private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> allCrmCompany = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
    private ArrayList<AiAppContent.AiAppListContent> aiAppList = new ArrayList<AiAppContent.AiAppListContent>();
    private ArrayList<String> arrangedKeys = new ArrayList<String>();

    private CustomerBirthdayContent customerBirthdayContent = null;
    private FormRequest downChatListTask = null;
    private EmptyArgsRequest loadCrmAllCompanyTask = null;
    private WorksInOneDayContent worksInOneDayContent = null;

    public class LoadCustomersTask extends AsyncTask {
        private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();

        /**
         * Runs on a worker thread and only fills the task's own list. The shared customerList is
         * replaced in onPostExecute on the main thread. With no cached file, the empty list is
         * installed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            String fileName = getCustomersKey();
            Object inputObject = readObjectFile(fileName);
            if (inputObject != null) {
                ArrayList<CustomerListContent.CustomerItemContent> list = (ArrayList<CustomerListContent.CustomerItemContent>) inputObject;
                customers = list;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            customerList = customers;
            customerLoadTask = null;
            super.onPostExecute(obj);
        }
    }

    public interface ResultCallback {
        public void onResult(boolean state);
    }

    public BaseRequest loadCommonApps() {
        RemoveRequest request = new RemoveRequest("");
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                // The queue is told first, before any result checks, so it is notified even when
                // the response is null or carries no data.
                TaskQueue.getInstance().onTaskFinished(request);
                CommonAppListContent.CommonAppDataContent listContent = (CommonAppListContent.CommonAppDataContent) content;
                if (listContent != null && listContent.getData() != null) {
                    // The common app list is stored only when non-empty, so an empty response
                    // keeps the previous list.
                    if (listContent.getData().getData() != null && !listContent.getData().getData().isEmpty()) {
                        AppSettings.setCommonAppList(listContent.getData().getData());

                        ArrayList<ApplicationConfigContent.ApplicationConfigItem> scList = new ArrayList();
                        for (ApplicationConfigContent.ApplicationConfigItem config : listContent.getData().getData()) {
                            if (config.getName().equals("同事") || config.getName().equals("统计")) {
                                scList.add(config);
                            }
                        }
                        // Favorites are replaced only when at least one of the two named apps is
                        // present; otherwise the existing favorites stay.
                        if (scList.size() > 0) {
                            ChatDataManager.getInstance().setFavoriteApps(scList);
                        }
                    }

                    // The recent route is updated whenever the response has data, even if its app
                    // list was empty.
                    ChatDataManager.getInstance().setRecentRoute(listContent.getId());
                }
            }
        });
        return request;
    }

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
                    ChatDataManager.getInstance().setBotActions(conversation.getData().getData());
                    ChatDataManager.getInstance().setRecentScheme(conversation.getId());
                    Log.e("skyline", "onPostExecute: getCommonAppSuccess!");
                    // The app groups are cleared after the new bot actions are stored, so they are
                    // rebuilt from the new actions.
                    ChatDataManager.this.clearAppGroups();
                    ChatDataManager.getInstance().setRecentRoute(conversation.getId());
                }
            }
        });
        return request;
    }

    public BaseRequest loadSslChats() {
        downChatListTask = new FormRequest();
        downChatListTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                // The field is read when the response arrives, so a later loadSslChats call
                // replaces which request is reported finished here.
                TaskQueue.getInstance().onTaskFinished(downChatListTask);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    SslChatListContent sslContent = (SslChatListContent) content;
                    if (sslContent != null) {
                        updateSslChats(sslContent.getSsl_msgs());
                        // Only the chat screen gets the custom event. Other screens learn of the
                        // change through the work-item notification below.
                        if (GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof NewChatActivity) {
                            GroupsBaseActivity.topActivity.onCustomEvent(null);
                        }
                        CommonUtils.notifyWorkItemsChanged();
                    }
                }
            }
        });
        return downChatListTask;
    }

    /**
     * 下载客户列表数据
     */
    private DefaultRequest getCustomerListTask = null;

    private BaseRequest loadCustomerList() {
        getCustomerListTask = new DefaultRequest();
        getCustomerListTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(getCustomerListTask);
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
        return getCustomerListTask;
    }

    private BaseRequest loadCrmCompanyList() {
        loadCrmAllCompanyTask = new EmptyArgsRequest();
        loadCrmAllCompanyTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                TaskQueue.getInstance().onTaskFinished(loadCrmAllCompanyTask);
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    CrmCompanyListContent crmCompanyListContent = (CrmCompanyListContent) content;
                    ChatDataManager.this.setCrmCompanies(crmCompanyListContent.getData());
                }
            }
        });
        return loadCrmAllCompanyTask;
    }

    /**
     * 刷新客户与CRM公司数据
     */
    public void refreshCustomerData() {
        // Both request builders must run before their execute calls, because they are what assign
        // getCustomerListTask and loadCrmAllCompanyTask; calling execute first would use the
        // previous request or null.
        if (CommonUtils.hasCrmModuleInitialized() && isUserInCrm(userId)) {
            loadCustomerList();
            getCustomerListTask.execute();
            loadCrmCompanyList();
            loadCrmAllCompanyTask.execute();
        } else {
            allCrmCompany.clear();
            setCrmCompanies(allCrmCompany);
            customerList.clear();
            setCustomerList(customerList);
        }
    }

    public BaseRequest loadSystemNoties() {
        EmptyRequest request = new EmptyRequest();
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                // Both maps are cleared only on success, so a failed request keeps the previous
                // notices. The broadcast below is sent in either case.
                if (CommonUtils.checkResponseSuccess(content, GroupsBaseActivity.topActivity, false)) {
                    systemNoticeMap.clear();
                    systemParamsMap.clear();
                    SystemNoticeListContent listContent = (SystemNoticeListContent) content;
                    ArrayList<SystemNoticeListContent.SystemNoticeContent> list = listContent.getData();
                    if (list != null && !list.isEmpty()) {
                        for (SystemNoticeListContent.SystemNoticeContent noticeContent : list) {
                            // The map key and the pinned key are the same prefixed id, so pinned
                            // entries can be looked up in systemNoticeMap.
                            systemNoticeMap.put(AppConstants.SYSTEM_NOTICE_KEY_PREFIX + noticeContent.getId(), noticeContent);
                            ChatDataManager.getInstance().pinKey(AppConstants.SYSTEM_NOTICE_KEY_PREFIX + noticeContent.getId());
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
     * 下载用户应用配置
     */
    public interface AppConfigCallback {
        public void onConfigLoaded(ApplicationConfigContent applicationConfigContent);
    }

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

                        // The merge keeps the order the user already has. For example, an old
                        // shortcut list [A, B, C] and a new server list [B, D, A] become [A, B,
                        // D]. A and B keep their old positions, C is dropped because the server no
                        // longer sends it, and D is appended as new. With no usable old list, the
                        // server list is stored as it is.
                        if (originSet != null && originSet.getData() != null && originSet.getData().getShortcut_list() != null && !originSet.getData().getShortcut_list().isEmpty()) {
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> newGen = new ArrayList<>();
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> extraPart = new ArrayList<>();
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> doldGen = originSet.getData().getShortcut_list();
                            // This may be null. findMatchingAppItem then takes its empty-list
                            // branch, so only old items with an empty app id and an empty app url
                            // survive.
                            ArrayList<ApplicationConfigContent.ApplicationConfigItem> inew = applicationConfigContent.getData().getShortcut_list() != null ? applicationConfigContent.getData().getShortcut_list() : null;

                            if (inew != null) {
                                // New items with no match in the old list are collected here and
                                // appended after the reordered old items.
                                for (ApplicationConfigContent.ApplicationConfigItem item : inew) {
                                    if (findMatchingAppItem(item, doldGen) == null) {
                                        extraPart.add(item);
                                    }
                                }
                            }

                            // Each kept entry is the one matchApp returns against the new list, so
                            // the old list supplies only the order.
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

                        // The common-app and app-group caches are cleared after the new config is
                        // stored, so their next reads are rebuilt from it.
                        ChatDataManager.this.clearCommonApps();
                        ChatDataManager.this.clearAppGroups();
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
     * Returns the first non-null matchApp result over items, or null if none match. For a null or
     * empty list, the target itself counts as a match only when both its app id and app url are
     * empty strings.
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
     * The development settings entry is appended after every load, and the whole content is queued
     * for saving even when null.
     */
    public void setAiAppContent(AiAppContent content) {
        if (content != null) {
            aiAppList = content.getData();
            // 追加开发设置入口
            AiAppContent.AiAppListContent devItem = new AiAppContent.AiAppListContent();
            devItem.setName("#dreamixdev*");
            devItem.setRoute_url("dev/set/0");
            aiAppList.add(devItem);
        }
        queueObjectSave(getAiAppConfigKey(), content);
    }

    /**
     * The file is read only when the in-memory list is null or empty, so a non-empty list is never
     * refreshed from disk here.
     */
    public ArrayList<AiAppContent.AiAppListContent> getAiAppList() {
        if (aiAppList == null || aiAppList.isEmpty()) {
            Object inputObject = readObjectFile(getAiAppConfigKey());
            if (inputObject != null) {
                AiAppContent content = (AiAppContent) inputObject;
                if (content != null) {
                    aiAppList = content.getData();
                }
            }
        }
        return aiAppList;
    }

    /**
     * 刷新工作记录数量
     */
    private TokenRequest countAllWorkRecordsTask = null;

    public void refreshWorkRecordCount() {
        // Nothing is requested when the work record app is not available to the user.
        if (ChatDataManager.getInstance().isAppAvailable("工作记录") == false) {
            return;
        }
        // Any refresh still in flight is cancelled, so only the newest request can write the
        // count.
        if (countAllWorkRecordsTask != null) {
            countAllWorkRecordsTask.cancel();
            countAllWorkRecordsTask = null;
        }

        AllWorkRecordCountContent cachedRec = getWorkRecordCount();
        if (cachedRec == null) {
            cachedRec = new AllWorkRecordCountContent();
        }
        // The request is keyed by the time of the cached record. The same time is written back
        // onto the response, so the saved record carries the time it was requested with, not one
        // from the server.
        final String time = cachedRec.getTime();
        countAllWorkRecordsTask = new TokenRequest(time);
        countAllWorkRecordsTask.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent content) {
                // The field is cleared before the result is checked, so a failed response also
                // frees the slot for the next refresh.
                countAllWorkRecordsTask = null;
                if (CommonUtils.checkResponseSuccess(content, null, false)) {
                    AllWorkRecordCountContent cont = (AllWorkRecordCountContent) content;
                    cont.setTime(time);
                    ChatDataManager.this.saveWorkRecordCount(cont);
                    CommonUtils.notifyWorkItemsChangedAndRefresh();
                }
            }
        });
        countAllWorkRecordsTask.execute();
    }

    /**
     * 获得文件存取键名
     */
    public String getChatTimestampKey() {
        // Every per-user key getter returns "" when there is no user directory, so no per-user
        // path is built without a signed-in user.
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
        String fileName = userIdentifier + emailCheckKey;
        return fileName;
    }

    /**
     * This path is built from user id and token rather than getUserDir, and needs both to be
     * non-empty.
     */
    private String getWorkBoardStateKey() {
        if (userId.equals("") || userToken.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + userId + "/" + userToken + "/workboradstate";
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
        String fileName = userIdentifier + shenpiConfigKey;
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

    private String getCustomerTemplatePath() {
        if (userId.equals("") || userToken.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + userId + "/" + userToken + "/customertemplate";
        return fileName;
    }

    private String getGlobalTimestampKey() {
        if (userId.equals("")) {
            return "";
        }
        String fileName = AppConstants.XML_DIR + userId + "/" + globalTimestampKey;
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
     * The stored timestamp only moves forward. Text that does not parse counts as 0, so with
     * stored "1700" a new "1650" is ignored and "1800" is written. An empty argument returns
     * before any file is read.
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
     * A record older than the stored one is dropped. The comparison is skipped when either time is
     * empty, and then the new record is always written.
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
     * This overwrites the time with the current local time on every save; the total count in the
     * same file is kept.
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
     * This shares the email-check file with saveWorkRecordData, so each keeps the other's field by
     * reading the stored object first.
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
     * A missing or unparsable total counts as 0. The file is rewritten only while the decremented
     * value stays above zero.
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
     * Passing null while the stored state is marked ignored writes a fresh ignored object instead
     * of null, so the ignore flag is kept across a reset.
     */
    public void saveWorksInOneDay(WorksInOneDayContent content) {
        WorksInOneDayContent recordCount = getWorksInOneDay();
        if (content == null && recordCount != null && recordCount.isIgnore()) {
            content = new WorksInOneDayContent();
            content.setIsIgnore(true);
        }
        worksInOneDayContent = content;
        queueObjectSave(getWorkBoardStateKey(), content);
    }

    /**
     * This writes synchronously, unlike saveWorksInOneDay, which queues the save. It also updates
     * the cached object, because getWorksInOneDay returns that same instance.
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
     * The state is read from disk lazily once and cached. It never returns null, because a missing
     * or unreadable file yields a new empty content that is also cached.
     */
    public WorksInOneDayContent getWorksInOneDay() {
        if (worksInOneDayContent == null) {
            worksInOneDayContent = (WorksInOneDayContent) readObjectFile(getWorkBoardStateKey());
        }
        if (worksInOneDayContent == null) {
            worksInOneDayContent = new WorksInOneDayContent();
        }
        return worksInOneDayContent;
    }

    /**
     * This follows the same forward-only rule as the chat timestamp, but the file lives under the
     * user id alone, so it is shared by every token of that user.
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
     * The file name is the key's hashCode in decimal. For example, the key "a" is stored as
     * cacheDir/97 under the user directory.
     */
    public void saveCacheValue(String key, String value) {
        String codeKey = String.valueOf(key.hashCode());
        String cacheDir = getCacheFileKey(codeKey);
        writeObjectFile(cacheDir, value);
    }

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
     * This is a read, change and write on the file with no locking, so concurrent calls can lose
     * an update.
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

    public void saveTuiguangUrl(String url) {
        String str = url == null ? "" : url;
        writeObjectFile(getTuiguangUrlKey(), str);
    }

    /**
     * A missing file reads as 0.
     */
    public int getJobCompleteCount() {
        Object value = readObjectFile(getJobCompleteKey());
        if (value == null) {
            return 0;
        } else {
            return (Integer) value;
        }
    }

    /**
     * A key and value pair for a deferred object save.
     */
    public class SaveItem {
        private String key;
        private Object value;

        SaveItem(String k, Object v) {
            key = k;
            value = v;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

    }

}
