package com.smart.service;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.request.EmptyArgsRequest;
import com.smart.activity.NewChatActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SslChatListContent;
import com.smart.content.SystemNoticeListContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatDataManager {

	private static final String KEY_HOME_TASK = "hometask";
	private static final String KEY_FOLLOW_TASK = "followtask";
	private static final String KEY_CUSTOM_FLOW_ITEM = "customeflowitem";
	private static final String KEY_OFFLINE_CREATE_TASK = "offlinecreatetask";
	private static final String KEY_VISIT_FILE_NAME = "visitfilename";
	private static final String KEY_TEMP_GROUP = "tempgroup";
	private static final String KEY_FAV_CONTACT = "favcontact";
	private static final String KEY_CHECKIN_STATUS = "checkinStatus1";
	private static final String KEY_REGISTER_CONTACT = "registercontact";
	private static final String KEY_CUSTOMER = "customer";
	private static final String KEY_AI_APP_CONFIG = "aiappconfig";
	private static final String KEY_CUSTOMER_BIRTHDAY = "customerBirthday";
	private static final String KEY_SALE_STEPS = "saleSteps";
	private static final String KEY_SEARCH_TEXT_RECORD = "searchTextRecord";
	private static final String KEY_SEARCH_APP_RECORD = "searchAppRecord";
	private static final String KEY_SELECT_PROJECT_RECORD = "selectProjectRecord";
	private static final String KEY_SALE_SOURCE = "saleSource";
	private static final String KEY_CUSTOMER_STATUS = "customerStatus";
	private static final String KEY_RECORD_TIMESTAMP = "recordtimestamp";
	private static final String KEY_CRM_ALL_COMPANY = "crmAllCompany";
	private static final String KEY_SHENPI_CONFIG = "shenpiConfig";
	private static final String KEY_SHENPI_PROJECT_CONFIG = "shenpiProjectConfig";
	private static final String KEY_CUSTOMER_TEMPLATE = "customertemplate";
	private static final String KEY_WORKBOARD_STATE = "workboradstate";
	private static final String KEY_EMAIL_CHECK = "emailCheck";

	
	public static String socketConnectState = "SOCKET_CONNECT_NONE";

	private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();

	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();

	private ArrayList<GroupChatContent> pendingMessages = new ArrayList<GroupChatContent>();

	private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();

	private HashMap<String, String> valueCache = new HashMap<String, String>();
	private HashMap<String, Set<String>> groupMemberIds = new HashMap<String, Set<String>>();
	private HashMap<String, Set<String>> adminSets = new HashMap<String, Set<String>>();
	private HashMap<String, Set<String>> customerTagIds = new HashMap<String, Set<String>>();
	private HashMap<String, Set<String>> departmentRoles = new HashMap<String, Set<String>>();
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	private ArrayList<ProjectListContent.ProjectItemContent>  projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ArrayList<ProjectListContent.ProjectItemContent>  archivedProjects = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private ArrayList<JobListContent.JobItemContent> completedJobs = null;
	
	private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
	private CheckinListContent.CheckinItemContent checkinItem = null;

	private String currentUserId = "";

	private String accessToken = "";
	public interface ResultCallback {
	    void onResult(boolean success);
	}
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
	private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
	private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<GroupInfoContent.GroupInfo>();

	private ArrayList<ContactFavContent> contactFavs = new ArrayList<ContactFavContent>();

	private CompanyNewMsgContent companyNewMsg = null;

	private ArrayList<SettingApplicationListContent.ApproverListContent> approverList = new ArrayList<SettingApplicationListContent.ApproverListContent>();

	private EmptyArgsRequest dataStore = null;

	private String currentSearchKey = "";
	
	private  ArrayList<GroupChatContent.BotAction> botActions = null;

	public int getValueCount() {
		return valueCache.size();
	}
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

	private Handler fileSaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String key = (String) msg.obj;
			this.removeMessages(msg.what);
			saveGroupChatMessages(key);
		}
	};

	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			saveRecentMessages();
		}
	};
	
	public class LoadCustomersTask extends AsyncTask {
	    private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();
	    @Override
	    protected Object doInBackground(Object[] params) {
	        String key = getCustomerKey();
	        Object obj = readObjectFile(key);
	        if (obj != null) {
	            customers = (ArrayList<CustomerListContent.CustomerItemContent>) obj;
	        }
	        return null;
	    }
	    @Override
	    protected void onPostExecute(Object result) {
	        customerList = customers;
	        customerLoadTask = null;
	        super.onPostExecute(result);
	    }
	}
	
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
		int msgWhat = groupId.hashCode();
		Message msg = fileSaveHandler.obtainMessage();
		msg.obj = groupId;
		msg.what = msgWhat;
		fileSaveHandler.sendMessageDelayed(msg, 1500L);
	}

	public void scheduleRecentSave() {
		Message msg = refreshHandler.obtainMessage();
		refreshHandler.sendMessageDelayed(msg, 1500L);
	}

	public void saveRecentMessages() {
		if (pendingMessages == null) {
			return;
		}
		String filePath = getChatBotDir() + "";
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

	public void clearRecentMessages() {
		pendingMessages = null;
		String filePath = getChatBotDir() + "";
		queueObjectSave(filePath, null);
	}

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

	public class SaveItem {

		private String key;
		private Object value;

		SaveItem(String key, Object value) {
			this.key = key;
			this.value = value;
		}

		public String getKey2() {
			return key;
		}

		public Object getValue2() {
			return value;
		}
	}

	// Writes the queued items, pausing briefly after every five.
	public class SaveFileThread extends Thread {
		ArrayList<SaveItem> files;

		SaveFileThread(ArrayList<SaveItem> files2) {
			this.files = files2;
		}
		@Override
		public void run() {
			System.out.println("SaveFileThread " + files.size());
			int i = 0;
			for (SaveItem item : files) {
				if (saveEnabled) {
					writeObjectFile(item.getKey2(), item.getValue2());
				}
				i++;
				if (i % 5 == 0) {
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

	private void removeGroupTree(GroupInfoContent.GroupInfo current) {
		removeGroupChat(current.getGroup_id());
		updateGroupInfo(current);
		removeContactFav(current.getGroup_id(), "");
		removeProjectsByGroup(current.getGroup_id());
		if (current.getGroup_subs() != null) {
			for (GroupInfoContent.GroupInfo child : current.getGroup_subs()) {
				removeGroupTree(child);
			}
		}
	}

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

	public void updateGroupInfo(GroupInfoContent.GroupInfo group) {
		if (group == null) {
			return;
		}
		if (group.getIs_temp().equals("1")) {
			removeGroupById(group.getGroup_id());
		} else {
			if (group.getGroup_users() != null) {
				ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
				members.addAll(group.getGroup_users());
				for (GroupInfoContent.GroupUser user : members) {
					moveUserOutOfDepartment(user.getUser_id(), group.getGroup_id());
					if (user.getUser_id().equals(currentUserId)
							&& getCurrentGroupInfo().getNoDepartment().getUser(currentUserId) != null) {
						clearPendingProjects();
					}
				}
			}
			setRootGroup(getCurrentGroupInfo());
		}
	}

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
			if (existing != null) {
				msgCount = 0;
				for (GroupChatContent sync : chatSync.getMsg_list()) {
					if (!sync.getFrom().equals(currentUserId)
							&& (!isTaskNotice(sync) || !sync.getParams().getMsg_from_user().equals(currentUserId))) {
						msgCount++;
					}
				}
				newChat.setNew_message_count(existing.getNew_message_count() + msgCount);
			} else {
				msgCount = 0;
				for (GroupChatContent sync : chatSync.getMsg_list()) {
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

	public synchronized ArrayList<JobListContent.JobItemContent> getJobList() {
		if (jobList != null) {
			return jobList;
		}
		jobList = new ArrayList<JobListContent.JobItemContent>();
		Object obj = readObjectFile(getJobListKey());
		if (obj != null) {
			ArrayList<JobListContent.JobItemContent> items = (ArrayList<JobListContent.JobItemContent>) obj;
			if (items != null) {
				jobList.addAll(items);
			}
		}
		return jobList;
	}

	public synchronized ArrayList<JobListContent.JobItemContent> getCompletedJobs() {
		if (completedJobs == null) {
			completedJobs = new ArrayList<JobListContent.JobItemContent>();
			Object obj = readObjectFile(getCompletedJobListKey());
			if (obj != null) {
				ArrayList<JobListContent.JobItemContent> items = (ArrayList<JobListContent.JobItemContent>) obj;
				if (items != null) {
					completedJobs.addAll(items);
				}
			}
		}
		Collections.sort(completedJobs, new JobListContent.JobComparator());
		return completedJobs;
	}

	// Local job details come first, followed by the stored job list.
	public ArrayList<JobListContent.JobItemContent> getOpenJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobDetailResultContent.JobDetailContent> details = new ArrayList<JobDetailResultContent.JobDetailContent>();
		List<JobDetailResultContent.JobDetailContent> localDetails = getJobDetailList();
		if (localDetails != null) {
			details.addAll(localDetails);
		}
		if (!details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.toJobItem(detail);
				if (CommonUtils.isJobValid(job) && CommonUtils.isJobOpen(job, true)) {
					result.add(0, job);
				}
			}
		}
		jobs.addAll(getJobList());
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isJobValid(job) && CommonUtils.isJobOpen(job, true)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.JobComparator());
		return result;
	}

	public ArrayList<JobListContent.JobItemContent> getDoneJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = getJobList();
		List<JobDetailResultContent.JobDetailContent> details = getJobDetailList();
		if (details != null && !details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.toJobItem(detail);
				if (CommonUtils.isJobValid(job) && CommonUtils.isJobDone(job)) {
					result.add(0, job);
				}
			}
		}
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isJobValid(job) && CommonUtils.isJobDone(job)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.JobComparator());
		return result;
	}

	public ArrayList<JobListContent.JobItemContent> getFollowedJobs() {
		ArrayList<JobListContent.JobItemContent> result = new ArrayList<JobListContent.JobItemContent>();
		ArrayList<JobListContent.JobItemContent> jobs = getJobList();
		List<JobDetailResultContent.JobDetailContent> details = getJobDetailList();
		if (details != null && !details.isEmpty()) {
			for (JobDetailResultContent.JobDetailContent detail : details) {
				JobListContent.JobItemContent job = CommonUtils.toJobItem(detail);
				if (CommonUtils.isJobFollowed(job)) {
					result.add(0, job);
				}
			}
		}
		for (JobListContent.JobItemContent job : jobs) {
			if (CommonUtils.isJobFollowed(job)) {
				result.add(job);
			}
		}
		Collections.sort(result, new JobListContent.JobComparator());
		return result;
	}
}
