package com.smart.service;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.request.BaseRequest;
import com.smart.request.EmptyArgsRequest;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.SettingApplicationListContent.ApproverListContent;
import com.smart.content.SslChatListContent.P2PUserContent;
import com.smart.content.SslChatListContent.SslItemContent;
import com.smart.content.SystemNoticeListContent.SystemNoticeContent;
import com.smart.tcp.TcpClient;
import com.smart.widget.WidgetBaseProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps per-user chat history, job lists and offline tasks in memory and persists them as files
 * under the user's directory. Only the two offline-task getters are synchronized; everything else
 * is read and changed without locking.
 */
public class ChatDataManager {
    private static final String tuiguangUrlKey = "tuiguangurl";
    private static final String chatOrderKey = "chatorder";
    private static final String chatTimestampKey = "chattimestamp";

    /**
     * Static, so every instance shares one connection state. retryConnect sets it to the failure
     * value once retries run out.
     */
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    private TcpClient socketClient;
    private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap();

    /**
     * Static and only decremented here, so the retry budget is shared across instances and this
     * class never restores it.
     */
    public static int maxRetryCount = 3;
    
    ResultCallback connectListener;
    
    private HashMap<String, SystemNoticeContent> systemNoticeMap = new HashMap();
    private HashMap<String, String> settingsMap = new HashMap();
    private ArrayList<ProjectItemContent> archivedProjects = new ArrayList();
    private static final String CACHE_DIR = "cacheDir";
    private static final String organizationKey = "organization";
    private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList();
    private String currentUserId = "";
    private String accessToken = "";
    private SyncTask activityCallback = null;
    private GroupInfo groupInfo = null;
    private HashMap<String, GroupUser> groupUserMap = new HashMap();
    private ArrayList<GroupInfo> groupInfoList = new ArrayList();
    private ArrayList<ContactFavContent> contactFavs = new ArrayList();
    protected List<JobDetailContent> jobDetails = null;
    protected List<JobDetailContent> jobDetails2 = null;
    private CompanyNewMsgContent companyNewMsg = null;
    private static final String VISIT_FILE_NAME_KEY = "visitfilename";
    private ArrayList<ApproverListContent> approverList = new ArrayList();
    private static final String TEMP_GROUP_KEY = "tempgroup";
    private static final String FAV_CONTACT_KEY = "favcontact";
    private static final String CUSTOMER_STATUS_KEY = "customerStatus";
    private static final String SHENPI_CONFIG_KEY = "shenpiConfig";
    private static final String SHENPI_PROJECT_CONFIG_KEY = "shenpiProjectConfig";
    private CustomerBirthdayContent birthdayContent = null;
    private EmptyArgsRequest dataStore = null;
    private static final String documentKey = "document";
    /**
     * While false, SaveFileTask and SaveFileThread write nothing. stopTcpClient turns it off
     * first.
     */
    private boolean saveEnabled = false;

    private static final int DEFAULT_PAGE_SIZE = 30;
    private static final int DEFAULT_LIST_LIMIT = 20;

    /**
     * Flushes the save batch about 1500 ms after the first item is queued. The list is copied and
     * then cleared, so items queued during a write start a new batch instead of joining the one
     * being written.
     */
    private Handler saveHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            ArrayList<SaveItem> tmps = new ArrayList();
            tmps.addAll(ChatDataManager.this.pendingFiles);
            ChatDataManager.this.pendingFiles.clear();
            SaveFileTask saveFileTask = new SaveFileTask(tmps);
            saveFileTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
            super.handleMessage(msg);
        }
    };
    /**
     * Pending file writes. A message to saveHandler is scheduled only when this list goes from
     * empty to non-empty.
     */
    private ArrayList<SaveItem> pendingFiles = new ArrayList();

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Writes one batch of SaveItems off the main thread on the shared request executor.
     */
    public class SaveFileTask extends AsyncTask<Void, Void, Object> {

        ArrayList<SaveItem> items;

        SaveFileTask(ArrayList<SaveItem> items) {
            this.items = items;
        }

        @Override // android.os.AsyncTask
        protected Object doInBackground(Void... params) {
            return saveFiles(params);
        }

        /**
         * Pauses 200 ms after every fifth file actually written. Skipped items do not count toward
         * the five.
         */
        protected Void saveFiles(Void... voidArr) {
            int i = 0;
            Iterator<SaveItem> it = this.items.iterator();
            while (true) {
                int i2 = i;
                if (!it.hasNext()) {
                    return null;
                }
                SaveItem item = it.next();
                if (ChatDataManager.this.saveEnabled) {
                    // The history list is compared by identity. If that exact list is queued but
                    // empty at write time, its file is left untouched, so an existing history is
                    // not overwritten with nothing.
                    if (item.getValue2() != ChatDataManager.this.historyChatList || !ChatDataManager.this.historyChatList.isEmpty()) {
                        ChatDataManager.this.writeObjectFile(item.getKey2(), item.getValue2());
                        i2++;
                        if (i2 % 5 == 0) {
                            try {
                                System.out.println("SaveFileThread sleep");
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                i = i2;
            }
        }
    }

    /**
     * Thread variant of SaveFileTask. Here every item counts toward the 200 ms pause after each
     * fifth, written or not, and the history list gets no special case.
     */
    public class SaveFileThread extends Thread {
        ArrayList<SaveItem> items;

        SaveFileThread(ArrayList<SaveItem> items) {
            this.items = items;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            int i = 0;
            System.out.println("SaveFileThread " + this.items.size());
            Iterator<SaveItem> it = this.items.iterator();
            while (true) {
                int i2 = i;
                if (it.hasNext()) {
                    SaveItem item = it.next();
                    if (ChatDataManager.this.saveEnabled) {
                        ChatDataManager.this.writeObjectFile(item.getKey2(), item.getValue2());
                    }
                    i = i2 + 1;
                    if (i % 5 != 0) {
                        continue;
                    } else {
                        try {
                            System.out.println("SaveFileThread sleep");
                            sleep(200);
                        } catch (InterruptedException e) {
                            System.out.println("SaveFileThread InterruptedException");
                            e.printStackTrace();
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The key is the file path given to writeObjectFile, and the value is the object serialized
     * into it.
     */
    public class SaveItem {
        private String key;
        private Object value;

        SaveItem(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey2() {
            return this.key;
        }

        public Object getValue2() {
            return this.value;
        }
    }

    /**
     * Reads the customer cache in the background and publishes it on the main thread. A missing or
     * unreadable file leaves an empty list, never null.
     */
    public class LoadCustomersTask extends AsyncTask<Object, Object, Object> {
        private ArrayList<CustomerItemContent> customers = new ArrayList();

        @Override // android.os.AsyncTask
        protected Object doInBackground(Object[] datas) {
            ArrayList<CustomerItemContent> customers;
            String customerKey = ChatDataManager.this.getCustomerKey();
            Object obj = ChatDataManager.this.readObjectFile(customerKey);
            if (!(obj == null || (customers = (ArrayList) obj) == null)) {
                this.customers = customers;
            }
            return null;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Object o) {
            // Assigned in onPostExecute so the field only changes on the main thread. Clearing
            // customerLoadTask marks the load as finished.
            ChatDataManager.this.customerList = this.customers;
            ChatDataManager.this.customerLoadTask = null;
            super.onPostExecute(o);
        }
    }

    /**
     * Keeps the job in up to two lists: the active list if the job is active for the user, and the
     * followed list if the current user follows it. An entry with the same id is replaced, and the
     * job moves to the end. A null job is ignored.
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
                            // Stored jobs must have non-null ids. Only the first match is removed.
                            if (job.getId().equals(jobItem.getId())) {
                                jobTmp = job;
                                exist = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (exist && jobList2 != null && jobTmp != null) {
                        jobList2.remove(jobTmp);
                    }
                    jobList = jobList2;
                } else {
                    jobList = new ArrayList();
                }
                jobList.add(jobItem);
                saveJobItems(jobList);
            }
            if (CommonUtils.isFollowedByCurrentUser(jobItem)) {
                JobItemContent jobTmp2 = null;
                ArrayList<JobItemContent> jobList3 = getSortedJobList();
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
                saveUserJobItems(jobList3);
            }
        }
    }

    /**
     * Ids starting with "offline" are looked up only in the offline-created tasks. Other ids are
     * removed from both job lists, and each changed list is saved. Returns the followed-list entry
     * if there is one, otherwise the active-list entry, otherwise null. jobId must not be null.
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
                saveJobItems(jobList);
            }
        }
        ArrayList<JobItemContent> jobList2 = getSortedJobList();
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
                saveUserJobItems(jobList2);
                return jobTobeRemoved2;
            }
        }
        return jobTobeRemoved3;
    }

    /**
     * If the id is in both lists, the followed-list entry wins because that list is checked last.
     * Returns null if neither list has it.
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
        ArrayList<JobItemContent> jobList2 = getSortedJobList();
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
     * Updates the chat history row for a new message. Empty ids, the user's own "p2p_" and "ssl_"
     * ids, and message types outside the listed kinds are ignored. A disband notice, or a notice
     * removing the current user, adds nothing, so the chat does not reappear.
     */
    private void insertGroupMessage(String groupId, GroupChatContent newChat) {
        HistoryChatListContentEx historyTmp = null;
        boolean isExist = false;
        boolean bMoved = false;
        if (!groupId.equals("") && !groupId.equals("p2p_" + this.currentUserId) && !groupId.equals("ssl_" + this.currentUserId) && (isChatMessage(newChat) || isChat4sslMessage(newChat) || isFileMessage(newChat) || isCommentMessage(newChat) || isSystemMessage(newChat) || isTaskNotice(newChat))) {
            if (isSystemMessage(newChat)) {
                String msg_type = newChat.getParams().getMsg_type();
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
                    }
                    // The unread count grows only for messages from someone else. Task notices
                    // sent by the current user also do not count.
                    if (!newChat.getFrom().equals(this.currentUserId) && (!isTaskNotice(newChat) || !newChat.getParams().getMsg_from_user().equals(this.currentUserId))) {
                        historyTmp2.setNew_message_count(historyTmp2.getNew_message_count() + 1);
                    }
                    // Pinned chats (non-empty set_top) keep their position. They are saved only
                    // when the message is not from the current user.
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
                        // Removing while iterating works here only because the loop breaks right
                        // after, so the iterator is not used again.
                        this.historyChatList.remove(historyTmp2);
                        historyTmp = historyTmp2;
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                historyTmp = new HistoryChatListContentEx();
                // A chat with no known group info gets no history row.
                GroupInfo groupInfo = findGroupInfo(groupId);
                if (groupInfo != null) {
                    if (groupId.startsWith("ssl_")) {
                        SslItemContent sslChat = new SslItemContent();
                        sslChat.setLast_msg_time(newChat.getMid());
                        sslChat.setMsg_count(0);
                        sslChat.setSsl("true");
                        sslChat.setP2puser(new P2PUserContent());
                        // The peer user id is the group id without its "ssl_" prefix; for example,
                        // "ssl_42" gives "42".
                        sslChat.getP2puser().setUser_id(groupId.replaceFirst("ssl_", ""));
                        historyTmp.setSsl_chat(sslChat);
                        historyTmp.setLast_ssl_chat(newChat);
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
     * With top true, the chat goes to index 0, ahead of pinned chats. With top false, it goes
     * right after the leading pinned chats. An unknown groupId changes nothing and saves nothing.
     */
    public void moveChatToTop(String groupId, boolean top) {
        boolean bMoved = false;
        Iterator<HistoryChatListContentEx> it = this.historyChatList.iterator();
        while (true) {
            if (it.hasNext()) {
                HistoryChatListContentEx chat = it.next();
                if (chat.getGroupId().equals(groupId)) {
                    // Removing during iteration works for the same reason as in
                    // insertGroupMessage: the method returns before the iterator advances.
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
     * Adds an empty history row at index 0 when the group has none. The position ignores pinned
     * chats.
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
     * Notifies and saves only if there was an unread count, so repeated calls cost no writes. Rows
     * without group info are never matched.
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
     * Unlike clearNewMessageCount, this always notifies and saves, even when the count is
     * unchanged.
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
     * Places a chat by its mid within the list already held for its group, then saves and updates
     * history. Nothing happens unless putGroupChats has stored a non-empty list for that id.
     */
    public void addGroupChat(GroupChatContent groupChat) {
        String mid = groupChat.getMid();
        // The key is "ssl_" + target for ssl chats, "p2p_" + target for peer chats, and rid
        // otherwise. These prefixes must match the ones insertGroupMessage checks.
        String groupId = groupChat.getSsl().equals("true") ? "ssl_" + groupChat.getTarget() : groupChat.getIsSendByP2P().equals("true") ? "p2p_" + groupChat.getTarget() : groupChat.getRid();
        ArrayList<GroupChatContent> groupChatList = this.groupChatMap.get(groupId);
        if (groupChatList != null && !groupChatList.isEmpty()) {
            int chatCount = groupChatList.size();
            updateChatTimestamp(mid);
            // Compared by identity. If the same object is already last, the order holds and only a
            // save is scheduled; this path does not update the history row.
            if (groupChatList.get(chatCount - 1) == groupChat) {
                scheduleChatSave(groupId);
                return;
            }
            groupChatList.remove(groupChat);
            // chatCount is the size before the removal, so this is the last index only if
            // groupChat was in the list. For example, with 5 entries including groupChat, 4 remain
            // after the removal and the scan starts at index 3.
            int i = chatCount - 2;
            while (true) {
                // If no earlier entry has a smaller mid, the method returns here without re-adding
                // the chat, saving or touching the history.
                if (i < 0) {
                    return;
                }
                String otherMid = groupChatList.get(i).getMid();
                // Entries with mid "-1" or "-2" are skipped, and unparsable mids count as 0. For
                // example, with mids 100, 105, 110 and a new mid 107, the scan stops at 105 and
                // the chat goes in at index 2.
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
     * call sets the failure state and calls the listener with true instead of retrying.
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
            this.connectListener.onResult(true);
        }
    }

    /**
     * Creates the client once. Later calls reuse it until stopTcpClient clears it.
     */
    public void createTcpClient() {
        if (this.socketClient == null) {
            this.socketClient = new TcpClient(this.socketHandler);
        }
    }

    /**
     * Saving is disabled before the disconnect, so queued batches write nothing for the session
     * being closed. The disconnect runs on its own thread, off the calling thread, and the handler
     * message is sent only after the client is cleared.
     */
    public void stopTcpClient() {
        this.saveEnabled = false;
        if (this.socketClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatDataManager.this.socketClient.disconnect();
                    ChatDataManager.this.socketClient = null;
                    ChatDataManager.this.socketHandler.sendEmptyMessage(TcpClient.MSG_DISPATCH_ALT);
                }
            }).start();
        }
    }

    /**
     * Returns null when the file is missing or when reading or deserializing fails, so callers
     * cannot tell an absent file from a bad one.
     */
    private Object readObjectFile(String filePath) {
        Object result = null;
        File f = new File(filePath);
        try {
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(fis);
                result = ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null values and empty ArrayLists are written at once on the calling thread, bypassing the
     * batch and the saveEnabled check. Other values join the pending batch. An item counts as a
     * duplicate only if the same key and the same object instance are already queued, so a new
     * object for the same key is queued again and the later write wins.
     */
    private void queueObjectSave(String key, Object value) {
        if (value == null) {
            writeObjectFile(key, value);
        } else if (value != null && value instanceof ArrayList && ((ArrayList) value).isEmpty()) {
            writeObjectFile(key, value);
        } else {
            SaveItem item = new SaveItem(key, value);
            if (this.pendingFiles.isEmpty()) {
                this.pendingFiles.add(item);
                this.saveHandler.sendEmptyMessageDelayed(0, 1500);
                return;
            }
            boolean isExist = false;
            Iterator<SaveItem> it = this.pendingFiles.iterator();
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
                this.pendingFiles.add(item);
            }
        }
    }

    /**
     * Overwrites the whole file. The descriptor is synced after the flush so the data reaches
     * storage before close. Returns false on any failure, possibly leaving the file partly
     * written.
     */
    private boolean writeObjectFile(String filePath, Object value) {
        boolean result = true;
        try {
            File f = new File(filePath);
            f.createNewFile();
            FileOutputStream out = new FileOutputStream(f);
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
        }
        return result;
    }

    /**
     * User directories are created only when both the access token and the user id are set,
     * matching getUserDir.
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
     * Loaded once and cached. The cached list is created before the read, so a missing, unreadable
     * or unparsable file, or an empty path while logged out, leaves an empty list that is kept and
     * never reread.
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

    public void setOfflineCompleteTasks(List<JobDetailContent> listValue) {
        String writeJson;
        List<JobDetailContent> tmpJobDetails = getOfflineCompleteTasks();
        // Passing the cached list itself skips the clear, which would otherwise empty it before
        // copying from it. A null list clears all tasks.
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
                    // NonEmptyValueFilter drops empty values from the JSON.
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
            // The widget refresh is sent even if the write failed, but not when there is no user
            // directory.
            WidgetBaseProvider.sendRefreshBroadcast();
        }
    }

    /**
     * Same caching rules as getOfflineCompleteTasks, for tasks created offline.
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

    public void setOfflineCreateTasks(List<JobDetailContent> listValue) {
        String writeJson;
        List<JobDetailContent> tmpJobDetails = getOfflineCreateTasks();
        // Same self-copy guard as in setOfflineCompleteTasks.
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
     * Returns an empty string when either the id or the token is empty, and every path getter then
     * returns empty too; callers use that to skip file access. For example, user "u1" with token
     * "t9" gives XML_DIR + "u1/t9/".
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

    /**
     * Unlike the other getters, this returns a file path ending in "histroy", with no trailing
     * slash.
     */
    public String getChatBotSendDir() {
        String userDir = getUserDir();
        if (userDir.equals("")) {
            return "";
        }
        return userDir + "chatBotSendDir/histroy";
    }

    /**
     * Stores the list itself, and addGroupChat reorders it in place.
     */
    public void putGroupChats(String rid, ArrayList<GroupChatContent> groupChats) {
        this.groupChatMap.put(rid, groupChats);
    }


}
