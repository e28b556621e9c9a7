package com.smart.service;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.FormRequest;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AnalyseSummaryContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserAnalysisContent.UserAnalysis;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.widget.WidgetBaseProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatDataManager {

    private com.smart.tcp.TcpClient socketClient;

    private static final String offlineCreateTaskKey = "offlinecreatetask";
    private static final String offlineCompleteTaskKey = "offlinecompletetask";
    private static final String groupDirKey = "groupDir";
    private static final String analyseDirKey = "analyseDir";
    private static final String chatDirKey = "chatDir";
    private static final String chatBotDirKey = "chatBotDir";
    private static final String chatBotSendDirKey = "chatBotSendDir";
    private static final String cacheDirKey = "cacheDir";
    private static final String offlineDirKey = "offlineDir";
    private static final String shenpiConfigKey = "shenpiConfig";
    private static final String shenpiProjectConfigKey = "shenpiProjectConfig";

    public static String socketState = "SOCKET_CONNECT_NONE";
    public static int socketRetryTimes = 3;

    private HashMap<String, ArrayList<GroupChatContent>> chatMessageMap = new HashMap<>();
    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<>();
    private HashMap<String, Set<String>> idSetMap = new HashMap<>();
    private HashMap<String, Set<String>> extraIdSetMap = new HashMap<>();
    private HashMap<String, Set<String>> otherIdSetMap = new HashMap<>();
    private HashMap<String, String> keyValueMap = new HashMap<>();
    private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<>();
    private ArrayList<ProjectListContent.ProjectItemContent> tempProjects = new ArrayList<>();
    private ArrayList<JobListContent.JobItemContent> jobItems = null;
    private CheckinListContent.CheckinItemContent checkinItem = null;

    private String currentUserId = "";

    private GroupInfo groupInfo = null;
    private HashMap<String, GroupUser> groupUserMap = new HashMap<>();
    private ArrayList<GroupInfo> groupInfoList = new ArrayList<>();

    protected List<JobDetailContent> jobDetails2 = null;

    private ArrayList<String> idList = new ArrayList<>();

    private CustomerBirthdayContent birthdayContent = null;

    private EmptyArgsRequest dataStore = null;

    private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appConfigGroups = null;

    private LoadCustomersTask customerLoadTask;

    private FormRequest downloadTask = null;

    private VisitFileGroupListContent visitFileGroups = null;

    private WorksInOneDayContent worksInOneDay = null;

    private String stateText = "";
    private int stateCode = 0;
    private String primaryText = "";
    private String secondaryText = "";

    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appConfigCache = null;

    private boolean saveEnabled = false;
    private ArrayList<GroupChatContent.BotAction> botActions = null;

    // delivers a delayed key once; repeated messages with the same code are dropped
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            String key = (String) msg.obj;
            removeMessages(msg.what);
            ChatDataManager.this.handleDelayedMessage(key);
        }
    };

    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            ChatDataManager.this.handleRefreshTimer();
        }
    };

    public interface ResultListener {
        void onResult(boolean success);
    }

    public class SaveFileThread extends Thread {
        ArrayList<SaveFileItem> items;

        SaveFileThread(ArrayList<SaveFileItem> items){
            this.items = items;
        }

        @Override
        public void run(){
            System.out.println("SaveFileThread " + items.size());
            int count = 0;
            for(SaveFileItem item : items){
                // saveEnabled is read for each item, so switching it off mid-run stops the
                // remaining writes.
                if(ChatDataManager.this.saveEnabled){
                    ChatDataManager.this.writeObjectFile(item.getKey(), item.getValue());
                }
                count++;
                // pause every few files to keep the disk load low
                if(count % 5 == 0){
                    try{
                        System.out.println("SaveFileThread sleep");
                        sleep(200L);
                    }catch(InterruptedException e){
                        System.out.println("SaveFileThread InterruptedException");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Keeps a reference to the value, so the state of the object when it is written is what gets
     * stored, not its state when it was queued.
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

    public class SaveFileTask extends AsyncTask {
        ArrayList<SaveFileItem> items;

        @Override
        protected Object doInBackground(Object[] params){
            return saveFiles((Void[]) params);
        }

        SaveFileTask(ArrayList<SaveFileItem> items){
            this.items = items;
        }

        protected Void saveFiles(Void... params){
            int count = 0;
            for(SaveFileItem item : items){
                if(ChatDataManager.this.saveEnabled){
                    // An empty cachedDataList is skipped, so it never overwrites what is already
                    // stored under that key.
                    if(item.getValue() == ChatDataManager.this.cachedDataList && ChatDataManager.this.cachedDataList.isEmpty()){
                        continue;
                    }
                    ChatDataManager.this.writeObjectFile(item.getKey(), item.getValue());
                    count++;
                    // Only written items count towards the pause here. SaveFileThread counts every
                    // item, saved or not.
                    if(count % 5 == 0){
                        try{
                            System.out.println("SaveFileThread sleep");
                            Thread.sleep(200L);
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    public class LoadCustomersTask extends AsyncTask {
        private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params){
            // Runs on a background thread; the result reaches customerItems only in onPostExecute
            // on the main thread.
            String storeKey = ChatDataManager.this.getCustomerListKey();
            Object ret = ChatDataManager.this.readObjectFile(storeKey);
            if(ret != null){
                customers = (ArrayList<CustomerListContent.CustomerItemContent>) ret;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result){
            // If nothing was stored, customers is still the empty list, so customerItems becomes
            // empty rather than null. Clearing customerLoadTask marks the load as finished.
            ChatDataManager.this.customerItems = customers;
            ChatDataManager.this.customerLoadTask = null;
            super.onPostExecute(result);
        }
    }

    /**
     * Keeps projects visible to the current user that are not archived ("1"); getIs_archive must
     * not return null.
     */
    public ArrayList<ProjectListContent.ProjectItemContent> getVisibleProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> visibleProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjects();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(project.isVisibleCrossProject(currentUserId) && !project.getIs_archive().equals("1")){
                    visibleProjects.add(project);
                }
            }
        }
        return visibleProjects;
    }

    /**
     * A favourite project is one whose fav flag is "1"; archived ones are left out here but kept
     * by getFavProjects.
     */
    public ArrayList<ProjectListContent.ProjectItemContent> getFavActiveProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> favProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjects();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(project.getIs_fav().equals("1") && !project.getIs_archive().equals("1")){
                    favProjects.add(project);
                }
            }
        }
        return favProjects;
    }

    public void removeProjectsOfGroup(String groupId){
        // Works on a copy so the list held by getProjects is left alone unless something is
        // removed; saveProjects then copies the result back.
        ArrayList<ProjectListContent.ProjectItemContent> projects = new ArrayList<>();
        if(getProjects() != null){
            projects.addAll(getProjects());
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

    public void removeProject(String projectId){
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjects();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(projectId.equals(project.getId())){
                    projects.remove(project);
                    saveProjects(projects);
                    // The break right after remove keeps the for-each loop from advancing over a
                    // list that has just changed.
                    break;
                }
            }
        }
    }

    // looks in the saved projects first, then in the temporary ones
    public ProjectListContent.ProjectItemContent findProjectById(String projectId){
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjects();
        if(projects != null){
            for(ProjectListContent.ProjectItemContent project : projects){
                if(projectId.equals(project.getId())){
                    return project;
                }
            }
        }
        for(ProjectListContent.ProjectItemContent project : tempProjects){
            if(projectId.equals(project.getId())){
                return project;
            }
        }
        return null;
    }

    public void addTempProject(ProjectListContent.ProjectItemContent project){
        // Keeps at most one temporary project per id; re-adding one moves it to the end.
        removeTempProject(project.getId());
        tempProjects.add(project);
    }

    public void clearTempProjects(){
        tempProjects.clear();
    }

    public void removeTempProject(String projectId){
        for(ProjectListContent.ProjectItemContent project : tempProjects){
            if(projectId.equals(project.getId())){
                tempProjects.remove(project);
                break;
            }
        }
    }

    public ArrayList<ProjectListContent.ProjectItemContent> getFavProjects(){
        ArrayList<ProjectListContent.ProjectItemContent> favProjects = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> projects = getProjects();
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
        ArrayList<JobListContent.JobItemContent> homeTasks = getHomeTasks();
        // The identity check matters: if the caller passes the list returned by getHomeTasks,
        // clearing it first would leave nothing to copy back.
        if(tasks != homeTasks){
            homeTasks.clear();
            if(tasks != null){
                homeTasks.addAll(tasks);
            }
        }
        queueObjectSave(getHomeTaskKey(), homeTasks);
        WidgetBaseProvider.refreshWidgets();
    }

    public void savePendingTasks(ArrayList<JobListContent.JobItemContent> tasks){
        ArrayList<JobListContent.JobItemContent> pendingTasks = getPendingTasks();
        if(tasks != pendingTasks){
            pendingTasks.clear();
            if(tasks != null){
                pendingTasks.addAll(tasks);
            }
        }
        String storeKey = getPendingTaskKey();
        // An empty list is written directly instead of through queueObjectSave, so the cleared
        // state is on disk as soon as this returns.
        if(pendingTasks.isEmpty()){
            writeObjectFile(storeKey, pendingTasks);
        }else{
            queueObjectSave(storeKey, pendingTasks);
        }
        WidgetBaseProvider.refreshWidgets();
    }

    public void saveShenpiCustomItems(String id, ArrayList<ShenpiCustomItemContent> items){
        queueObjectSave(getShenpiConfigKey() + id, items);
    }

    /**
     * The key is the shenpi config key followed directly by the id. Returns null when nothing is
     * stored under it.
     */
    public ArrayList<ShenpiCustomItemContent> getShenpiCustomItems(String id){
        Object ret = readObjectFile(getShenpiConfigKey() + id);
        return ret != null ? (ArrayList<ShenpiCustomItemContent>) ret : null;
    }

    // inserts the task sorted by end date, then by creation time
    public void addLocalHomeTask(JobListContent.JobItemContent task){
        boolean inserted = false;
        Log.i("AlarmService", "addLocalHomeTask " + task.getContent() + " " + task.getId());
        ArrayList<JobListContent.JobItemContent> homeTasks = getHomeTasks();
        for(int i = 0; i < homeTasks.size(); i++){
            JobListContent.JobItemContent item = homeTasks.get(i);
            int itemEnd = CommonUtils.parseDateValue(item.getEnd_date_normal());
            int taskEnd = CommonUtils.parseDateValue(task.getEnd_date_normal());
            if(taskEnd < itemEnd){
                homeTasks.add(i, task);
                inserted = true;
                break;
            }
            if(taskEnd == itemEnd){
                int itemCreated = CommonUtils.parseTimeValue(item.getCreated());
                if(CommonUtils.parseTimeValue(task.getCreated()) <= itemCreated){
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

    /**
     * Same identity rule as saveHomeTasks: passing projectList itself skips the clear, and only
     * the save is queued.
     */
    public void saveProjects(ArrayList<ProjectListContent.ProjectItemContent> projects){
        if(projects != projectList){
            projectList.clear();
            if(projects != null){
                projectList.addAll(projects);
            }
        }
        queueObjectSave(getProjectKey(), projectList);
    }

    public void saveCheckinItem(CheckinListContent.CheckinItemContent item){
        if(item != checkinItem){
            checkinItem = item;
        }
        queueObjectSave(getCheckinKey(), checkinItem);
    }

    public void disconnectSocket(){
        if(socketClient != null){
            socketClient.reEnter();
        }
    }

    public void reconnectSocket(){
        if(socketClient != null){
            socketClient.disconnect();
        }
        // Waits one second after the disconnect before querying the gate entry. socketClient is
        // read again inside the runnable, so the client present at that time is the one used.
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
     * Returns false when there is no client; no client is created here.
     */
    public boolean connectSocket(){
        if(socketClient == null){
            return false;
        }
        return socketClient.isConnected(true);
    }

    /**
     * Returns "" when there is no user dir. The file part is appended with no separator of its
     * own, so the user dir must already end with one. Example: "/data/u/" and user id 7 give
     * "/data/u/analyseDir/user_analyse_7".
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

    public void saveUserAnalyse(String id,AnalyseSummaryContent analyse){
        if(analyse != null) {
            String path = getAnalysePath(id,false);
            // The refresh time is stamped just before writing, so the stored copy carries its save
            // time. A null analyse is ignored.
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
     * Never returns null. It is loaded from disk once, and group users are rebuilt only when that
     * load succeeds. Otherwise an empty GroupInfo carrying the company name is kept in memory
     * without being saved.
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

    /**
     * Order follows the HashMap and is not stable between calls.
     */
    public ArrayList<GroupUser> getGroupUsers(){
        ArrayList<GroupUser> groupUsers = new ArrayList<>();
        for(Map.Entry<String,GroupUser> item : groupUserMap.entrySet()){
            groupUsers.add(item.getValue());
        }
        return groupUsers;
    }

    /**
     * A user found in several groups appears once, taken from the last group that lists them.
     * Order follows the HashMap and is not stable.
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
     * Returns null when no user is signed in. A group counts as the user's own when the user has a
     * role in it directly or through a parent group.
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

    /**
     * Returns null for a null user id and skips null entries in the group list.
     */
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
     * Returns the first group with a matching id, or null.
     */
    public GroupInfo findGroupById(String groupId){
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

    /**
     * Group ids that match no known group are skipped rather than treated as a mismatch.
     */
    public boolean isUserInGroups(String user_id,ArrayList<String> groupIds){
        for(String groupId : groupIds){
            GroupInfo info = findGroupById(groupId);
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
        HashMap<String,GroupUser> group_users1 = new HashMap<>();
        HashMap<String,GroupUser> group_users2 = new HashMap<>();
        ArrayList<GroupUser> commonUsers = new ArrayList<>();
        // A single group returns its own user list object unfiltered, so except_user_id is not
        // removed there. Null or empty infoList, or a single group with no user list, returns
        // null.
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

    /**
     * Needs a signed-in user; getMyGroups checks for one before calling this.
     */
    private boolean hasParentRole(GroupInfo groupInfo){
        return groupInfo.getParentUserRole(UserSession.getCurrentUser().getId(),false) != null;
    }

    /**
     * The current group is first, followed by its child groups; the list is empty when no group is
     * loaded.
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
     * Users in several groups count once, and entries with an empty user id are not counted.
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


    public ArrayList<GroupInfo> getCachedGroups(){

        // An empty in-memory list counts as not loaded, so every call reads from disk again until
        // something is stored. The list handed back is the field itself and is shared by all
        // callers.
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

        // Same lazy load as getCachedGroups: an empty list causes another disk read, and callers
        // share the returned list.
        if(!favContactList.isEmpty()){
            return favContactList;
        }else{
            String storeKey = getFavContactKey();
            Object ret = readObjectFile(storeKey);
            if(ret != null){
                favContactList = (ArrayList<ContactFavContent>)ret;
            }
        }
        return favContactList;
    }

    /**
     * Passing favContactList itself skips the clear, so the list is not emptied before it is
     * copied.
     */
    public void saveContactFavs(ArrayList<ContactFavContent> items){
        if(items != favContactList){
            favContactList.clear();
            if(items != null){
                favContactList.addAll(items);
            }
        }
        queueObjectSave(getFavContactKey(),favContactList);
    }

    /**
     * An empty groupId or another_uid turns that match off. Only the first matching entry is
     * removed; since items is favContactList itself, saveContactFavs keeps it and only queues the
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
     * No duplicate check: adding the same pair twice stores two entries.
     */
    public void addContactFav(String groupId,String another_uid){

        ContactFavContent favContact = new ContactFavContent(groupId,another_uid);

        ArrayList<ContactFavContent> items = getContactFavs();
        items.add(favContact);
        saveContactFavs(items);
    }

    /**
     * An empty string turns off matching on that field; with both empty, the result is always
     * false.
     */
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

}
