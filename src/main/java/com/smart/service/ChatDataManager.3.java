package com.smart.service;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.activity.PrivateChatActivity;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.GlobalNotifyLoader;
import com.smart.base.UserSession;
import com.smart.content.AiAppContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.TableFeedItemContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.request.BaseRequest;
import com.smart.request.DefaultRequest;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.FormRequest;
import com.smart.request.GuestRequest;
import com.smart.tcp.TcpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 单例类, 管理聊天消息(群聊及私聊)等数据
public class ChatDataManager
{
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    public static int maxRetryCount = 3;
    private TcpClient socketClient;

    private static final String offlineCompleteTaskKey = "offlinecompletetask";
    private static final String groupDirKey = "groupDir";
    private static final String analyseDirKey = "analyseDir";
    private static final String organizationKey = "organization";

    private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();    // 所有(包括群聊和私聊)的聊天信息
    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
    private ArrayList<GroupChatContent> pendingMessages = new ArrayList();
    private HashMap<String, String> valueCache = new HashMap<String, String>();
    private HashMap<String, String> attributeMap = new HashMap<String, String>();
    private HashMap<String, Set<String>> groupMemberIds = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> adminSets = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> customerTagIds = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> departmentRoles = new HashMap<String, Set<String>>();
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

    private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<String, GroupInfoContent.GroupUser>();   //本地联系人
    private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<GroupInfoContent.GroupInfo>(); //本地组织
    private ArrayList<ContactFavContent> contactFavs = new ArrayList<ContactFavContent>();
    
    protected List<JobDetailResultContent.JobDetailContent> jobDetails = null;
    protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;
    
    private ArrayList<SettingApplicationListContent.ApproverListContent> approverList = new  ArrayList<SettingApplicationListContent.ApproverListContent>();
    private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<CustomerListContent.CustomerItemContent>();
    private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
    private ArrayList<AiAppContent.AiAppListContent> aiApps = new ArrayList<AiAppContent.AiAppListContent>();
    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();
    private ArrayList<String> checkedIds = new ArrayList<String>();
    private ArrayList<String> cacheKeyList = new ArrayList<String>();
    private CustomerBirthdayContent birthdayContent = null;
    private DefaultRequest currentSession = null;
    private EmptyArgsRequest dataStore = null;
    private ApplicationConfigContent applicationConfig = null;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appConfigGroups = null;
    private FormRequest downloadTask = null;
    private WorksInOneDayContent worksInOneDay = null;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigCache = null;
    private ArrayList<GroupChatContent.BotAction> botActions = null;

    private boolean saveEnabled = false;

    /**
     * Switches the active account. A null userId or token is treated as "". Per-user state is
     * rebuilt only when the token differs from the current one. Calling again with the same token
     * keeps the loaded data, but it still fires GuestRequest when a userId is set.
     */
    public void switchAccount(String userId, String token, boolean isFg)
    {
        if (userId == null) userId = "";
        currentUserId = userId;
        // A null token always enters this branch and is normalized to "". A repeated logout still
        // disconnects and clears.
        if (token == null || !token.equals(accessToken))
        {
            if (token == null) token = "";
            accessToken = token;
            // The user directories are created before the loads in resetSession, which read files
            // from them.
            createUserDirs();
            
             // token为空表示退出登录
            if (token.equals(""))
            {
                if(socketClient != null)
                {
                    socketClient.disconnect();
                }
                
                // On logout, the socket is disconnected before the data is cleared. The TCP login
                // is re-established only if a userId is still set, and then it uses the empty
                // token.
                clearAll();
                // 有userId时重新建立TCP连接
                if(!currentUserId.equals(""))
                {
                    connect();
                }
            }
            else
            {
                AppSettings.putConfigString("RELOGIN_NEED_KEY", "0");
                AppConstants.createAppDirectories();
                // resetSession clears all state first, then reloads from this user's files.
                resetSession();
                startGlobalNotify(isFg);
            }
        }

        // do not load when userid is empty
        if (!currentUserId.equals(""))
        {
            // This runs on every call with a non-empty userId, whether or not the token changed.
            new GuestRequest().execute2();
        }
    }

    //TCP连接
    public void connect()
    {
        // Each call builds a new TcpClient and logs in with the current userId and token. Set both
        // before calling.
        socketClient = new TcpClient(socketHandler);
        socketClient.login(currentUserId, accessToken);
        
        GlobalNotifyLoader loader = new GlobalNotifyLoader(true);
        loader.execute2();
    }
    
    
    //通讯录变更文件路径
    public String getContactChangeUrl()
    {
        // Returns "" when no user is set, so callers must handle an empty path.
        return currentUserId.equals("") ? "" : AppConstants.XML_DIR + currentUserId + "/contact_change";
    }

    //查询初始化
    private void resetSession()
    {
        // The order matters: clear first, then load the history list, the chat cache and the
        // pending bot messages. Nothing is loaded for an empty userId.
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
        // Saving is switched off and any queued flush (what 0) is dropped before the data is
        // cleared. Otherwise a pending write could run after the clear, or after the account
        // switch.
        saveEnabled = false;
        saveHandler.removeMessages(0);
        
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
        if (appConfigGroups != null)
        {
            // appConfigGroups, appConfigCache and botActions are set to null, not emptied. Readers
            // must handle null after a clear.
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

        worksInOneDay = null;
        applicationConfig = null;

        // In-flight requests and tasks are cancelled and their references dropped, so the next
        // session starts without them.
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
        ChatDataManager.getInstance().reset();
    }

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
                    // The file name becomes the map key, the same chat id used elsewhere, e.g.
                    // "ssl_" + sender. Files that read back null or empty are left out of the map.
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

    public GroupInfoContent.GroupInfo findGroupInfo(String group_id)
    {
        GroupInfoContent.GroupInfo gi = null;
        if (group_id != null && !group_id.equals(""))
        {
            // 没有群的是p2p聊天
            if (group_id.startsWith("p2p_") || group_id.startsWith("ssl_"))
            {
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
                // If the id is not a known group, it is looked up as a department of the current
                // organization.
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
     * Returns 1 by default, 2 if the current user is an admin of any top group, and 3 if any top
     * group has sub-groups. 3 always wins. The loop stops at the first top group with sub-groups.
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

    public ArrayList<GroupInfoContent.GroupInfo> getTopGroupList()
    {
        ArrayList<GroupInfoContent.GroupInfo> result = new ArrayList<GroupInfoContent.GroupInfo>();
        GroupInfoContent.GroupInfo gi = getCurrentGroupInfo();
        // This uses UserSession's id, not currentUserId. An empty id gives an empty list.
        String currentId = UserSession.getUserId();
        if (gi != null && !currentId.equals(""))
        {
            result.addAll(gi.getTopGroups(currentId));
        }
        return result;
    }

    /**
     * Builds the chain from the group itself up to the top: index 0 is the given group, and each
     * next entry is its parent. The chain ends when findParentGroup returns null, which it does
     * for the top group.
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
     * Only the top group and its child groups are searched for a direct sub-department with this
     * id. The top group itself has no parent and returns null.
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
                // The top group is put first, so it is checked before its children.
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
     * Keeps the largest last_msg_time. Unparseable values count as 0. For "1700", "1800" and "x",
     * the value stored is "1800". When every value is 0, the stored timestamp is left unchanged.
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

    private void assignGroupIds(ArrayList<CompanySyncChatContent> chatlist)
    {
        if (chatlist != null)
        {
            for (CompanySyncChatContent sc : chatlist)
            {
                // Only group chats get their messages' rid set to the group id. Entries with a p2p
                // user are skipped.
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
     * A null list keeps the current keys, while an empty list clears them. In both cases listeners
     * are notified. Null and empty keys are dropped. The map is used as a set, and every value is
     * "".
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

    private void updateGroupModules(ArrayList<String> module_groups)
    {
        if (module_groups != null)
        {
            // The roles are replaced entirely. Each non-empty entry is split with CommonUtils into
            // a map key and a value collected into that key's set.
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
     * Modules with null or empty id lists are left out. Entries are keyed by item.getModule() as
     * given, while add/count/remove/has prepend getTableAppModulePrefix() to the module they
     * receive.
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
     * Creates the set for the prefixed module on first use. Adding an id twice keeps one copy.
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

    public void removeTableAppId(String module, String id)
    {
        String sid = ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix() + module;
        Set<String> mids = null;
        if (groupMemberIds.containsKey(sid))
        {
            mids = groupMemberIds.get(sid);
            // A set left empty is removed, so count returns 0 and has returns false for that
            // module.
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
     * Same replace rules as updateTableAppIds, stored in adminSets. The add/count/has/remove
     * methods use getIflowAppModulePrefix().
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
     * Same replace rules, stored in customerTagIds under the iflow prefix.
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
     * The group is used as the key with no prefix, unlike the table and iflow sets.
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
     * The map works as a set: the value is always "" and only the key matters.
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

    /**
     * Null or empty keys are ignored, and no notification is sent for them.
     */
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

    /**
     * Same rules as updateContactKeys: null keeps the existing marks, empty clears them, and blank
     * keys are skipped.
     */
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
     * This only updates memory. Blank keys are ignored without a notification.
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
     * For each acknowledged id, only the first message with that mid in the "ssl_" + sender list
     * is marked read. The open chat is told to refresh only when the top activity is a
     * PrivateChatActivity, and only if the list exists and is non-empty.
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
     * When the prefix maps to a non-empty module prefix, keys starting with it are removed.
     * Otherwise every key without "_" is removed, e.g. "abc" is removed and "abc_1" is kept.
     */
    public void clearReadMarksByPrefix(String prefix)
    {
        String sPrefix = AppConstants.getModulePrefix(prefix);
        // Removal goes through the iterator because removing from the map while iterating its
        // entry set would throw.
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

    // 对象的list 循环写文件
    private Handler saveHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The queue is copied, then cleared, so items added while this batch is written go
            // into the next flush. The worker gets its own list and never shares pendingFiles.
            ArrayList<SaveItem> copy = new ArrayList<SaveItem>();
            copy.addAll(pendingFiles);
            pendingFiles.clear();
            SaveFileTask sftk = new SaveFileTask(copy);
            sftk.executeOnExecutor(BaseRequest.executor);
            super.handleMessage(msg);
        }
    };

    public class SaveFileThread extends Thread
    {
        ArrayList<SaveItem> files;

        SaveFileThread(ArrayList<SaveItem> l)
        {
            files = l;
        }

        @Override
        public void run()
        {
        	// Unlike SaveFileTask, this counts every item, written or not. It pauses 200 ms after
        	// each 5th item even when saving is disabled.
        	System.out.println( "SaveFileThread "+files.size() );
            int count = 0;
            for (SaveItem i : files)
            {
                if (saveEnabled)
                {
                    writeObjectFile(i.getKey2(), i.getValue2());
                }

                ++count;
                if (count % 5 == 0)
                {
                    try
                    {
                    	System.out.println( "SaveFileThread sleep" );
                        sleep(200L);
                    }
                    catch (InterruptedException e)
                    {
                    	System.out.println( "SaveFileThread InterruptedException" );
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class SaveFileTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<SaveItem> files;

        SaveFileTask(ArrayList<SaveItem> l)
        {
            files = l;  //要写入的数据
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            int count = 0;
            for (SaveItem i : files)
            {
                // saveEnabled is checked per item, so clearAll turning it off stops the remaining
                // writes of a batch already running. Only written items are counted. After every
                // 5th write the task pauses 200 ms, so a batch of 12 writes pauses twice.
                if (saveEnabled)
                {
                    // Reference comparison: an empty in-memory history list is never written, so
                    // clearing the list in memory does not overwrite the history file already on
                    // disk.
                    if (i.getValue2() == ChatDataManager.this.historyChatList && ChatDataManager.this.historyChatList.isEmpty())
                    {
                        continue;
                    }
                    writeObjectFile(i.getKey2(), i.getValue2());
                    ++count;
                    if (count % 5 == 0)
                    {
                        try
                        {
                            System.out.println( "SaveFileThread sleep" );
                            Thread.sleep(200L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

}
