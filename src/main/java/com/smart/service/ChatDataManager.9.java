package com.smart.service;
import android.os.AsyncTask;
import android.util.Log;
import com.tornero.ai.IKanApplication;
import com.tornero.image.Downloader;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.content.AiAppContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.request.DefaultRequest;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.TokenRequest;
import com.smart.tcp.TcpClient;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ChatDataManager {
	private static final String TUIGUANG_URL_KEY = "tuiguangurl";
	private static final String CHAT_ORDER_KEY = "chatorder";
	private static final String CHAT_TIMESTAMP_KEY = "chattimestamp";
	private static final String GLOBAL_TIMESTAMP_KEY = "globaltimestamp";
	private static final String JOB_COMPLETE_NUM_KEY = "jobcompltetenum";
	private static final String HOME_TASK_KEY = "hometask";
	private static final String FOLLOW_TASK_KEY = "followtask";
	private static final String CUSTOM_FLOW_ITEM_KEY = "customeflowitem";
	private static final String OFFLINE_CREATE_TASK_KEY = "offlinecreatetask";
	private static final String OFFLINE_COMPLETE_TASK_KEY = "offlinecompletetask";
	private static final String GROUP_DIR_KEY = "groupDir";
	private static final String ANALYSE_DIR_KEY = "analyseDir";
	private static final String CHAT_DIR_KEY = "chatDir";
	private static final String CHAT_BOT_DIR_KEY = "chatBotDir";
	private static final String CHAT_BOT_SEND_DIR_KEY = "chatBotSendDir";
	private static final String CACHE_DIR_KEY = "cacheDir";
	private static final String OFFLINE_DIR_KEY = "offlineDir";
	private static final String ORGANIZATION_KEY = "organization";
	private static final String VISIT_FILE_NAME_KEY = "visitfilename";
	private static final String TEMP_GROUP_KEY = "tempgroup";
	private static final String FAV_CONTACT_KEY = "favcontact";
	private static final String CHECKIN_STATUS_KEY = "checkinStatus1";
	private static final String SELECT_PROJECT_RECORD_KEY = "selectProjectRecord";
	private static final String SHENPI_CONFIG_KEY = "shenpiConfig";
	private static final String SHENPI_PROJECT_CONFIG_KEY = "shenpiProjectConfig";
	private static String projectsKey = "projects";
	public static String socketState = "SOCKET_CONNECT_NONE";
	public static int defaultCount = 3;
	private LoadCustomersTask customerLoadTask;
	ResultCallback connectListener;
	private TcpClient socketClient;
	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
	private HashMap<String, Set<String>> idSetMap = new HashMap<String, Set<String>>();
	private HashMap<String, String> cachedValues = new HashMap<String, String>();
	private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
	private CheckinListContent.CheckinItemContent checkinItem = null;
	private String currentUserId = "";
	private String accessToken = "";
	private SyncInfoTask activityCallback = null;
	private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<GroupInfoContent.GroupInfo>();
	private ArrayList<ContactFavContent> favContacts = new ArrayList<ContactFavContent>();
	protected List<JobDetailResultContent.JobDetailContent> jobDetailList = null;
	private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<CustomerListContent.CustomerItemContent>();
	private ArrayList<AiAppContent.AiAppListContent> aiAppList = new ArrayList<AiAppContent.AiAppListContent>();
	private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();
	private ArrayList<String> idList = new ArrayList<String>();
	private ArrayList<String> extraIdList = new ArrayList<String>();
	private CustomerBirthdayContent customerBirthday = null;
	private TokenRequest tokenRequest = null;
	private DefaultRequest defaultRequest = null;
	private EmptyArgsRequest emptyArgsRequest = null;
	private ApplicationConfigContent applicationConfig = null;
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> applicationConfigItems = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

	/**
	 * Like the other checks below, a null message or null params gives false.
	 */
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
	
	public boolean isTableAppNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().startsWith(ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix());
		
		return isTrue;
	}
	
	public boolean isIflowAppNotice(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().startsWith(ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix());
		
		return isTrue;
	}
	
	/**
	 * The pattern allows digits between "iflow" and "_notice".
	 */
	public boolean isIflowNotice(GroupChatContent chatContent){
		return chatContent != null && chatContent.getParams() != null && 
			CommonUtils.matchesRegex("iflow\\d*?_notice", chatContent.getType()); 
	}
	
	public boolean isHybridNotice(GroupChatContent groupChatContent){
		// Any characters may stand between "hybrid" and "_notice".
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
	 * Requires a chat-type message whose msg_type is "onlineVideo".
	 */
	public boolean isOnlineVideoMessage(GroupChatContent chatContent){
		return isChatMessage(chatContent) && chatContent.getParams() != null && chatContent.getParams().getMsg_type().equals("onlineVideo");
	}
	
	public boolean isChat4sslMessage(GroupChatContent chatContent){
		boolean isTrue = chatContent != null && chatContent.getParams() != null && chatContent.getType().equals("chat4ssl");
		
		return isTrue;
	}
	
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
	 * Matches msg_data only against the three AppConstants values.
	 */
	public boolean isSpecialMsgData(GroupChatContent chatContent){
		boolean isTrue = false;
		
		if(chatContent != null && chatContent.getParams() != null){
			String msg_data = chatContent.getParams().getMsg_data();
			isTrue = msg_data.equals(AppConstants.MSG_DATA_A) || msg_data.equals(AppConstants.MSG_DATA_B) || msg_data.equals(AppConstants.MSG_DATA_C);
		}
		
		return isTrue;
	}

	public int getTotalNewMessageCount(){
		int countNewMessage = 0;
		
		for(HistoryChatListContentEx content : historyChatList){
			countNewMessage += content.getNew_message_count();
		}
		
		return countNewMessage;
	}
	
	/**
	 * Only groups with a positive new-message count are listed, in history order.
	 */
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
	 * Falls back to the lookup by user id alone when the group is unknown or the user is not a
	 * member.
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
	 * Any open socket is disconnected first, even when nothing else happens afterwards. An empty
	 * token calls connect() instead of syncing, and a null token or empty user id does nothing
	 * more. Returns true only when a new SyncInfoTask was started.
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
				// The throttle applies only when asked for and off Wi-Fi. A call 20 minutes after
				// the stored sync time returns false, and one 31 minutes after goes on and records
				// the new time.
				if(isTimeCheck && !CommonUtils.isWifiConnected()){
					final long time = System.currentTimeMillis();
					
					String sync_time_str = AppSettings.getUserScopedString("lastSyncKey");
					
					// A missing or unparseable stored time gives 0, which disables the throttle
					// for this call.
					long last_sync_time = CommonUtils.parseLongOrDefault(sync_time_str, 0);
					
					if(last_sync_time != 0){
						final long interval = 30 * 60 * 1000; // 30 mins
			
						if(time - last_sync_time < interval){
							Log.d("grassxiao", "GlobalNotifyCenter init check Time Success");
							return isSync;
						}
					}
					
					// The time is stored before checking for a running task, so a call that finds
					// a task already running still resets the 30-minute window.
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
	 * Members with a non-zero role move to the front, and the original order is kept within each
	 * part. Roles [0,2,0,1] become [2,1,0,0]. Null members are dropped, and child groups are
	 * sorted recursively. getGroup_users() must not be null here.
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
	 * Downloads only when the splash URL is non-empty and not already cached. The file goes to the
	 * local cache path built from the URL.
	 */
	private void downloadDeviceSplash(OrganizationInfoContent content){
		if(content != null && content.getExt_config() != null){
			final String deviceSplash = content.getExt_config().getDeviceSplash();

			if(!deviceSplash.equals("") && !ImageCache.fileExists(deviceSplash)){
				File localXmlPath = new File(AppConstants.XML_DIR);
				
				String localFileName = CommonUtils.buildLocalCachePath(deviceSplash);

				Downloader.download(deviceSplash, new File(localFileName), localXmlPath, false);
			}
		}
	}

	/**
	 * Each member is replaced by a clone of the matching user looked up by id, so groups do not
	 * share user objects. Members with no match stay as they were. The loop uses an index because
	 * it replaces entries in place.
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
	 * Does nothing unless the app is in groups mode. Chat, file and comment messages from the
	 * current user are left out, and task notices are kept whatever their sender. All other types
	 * are dropped. The handler is called once, even when both lists are empty.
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
							// A null p2puser gives the notice the group id as its rid.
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
	
	/**
	 * An empty user dir gives "" rather than a bare relative name.
	 */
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
	 * The returned list is the cached instance, so changes made by callers such as updateProjects
	 * change the cache. An empty cache rereads the file on every call.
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
	 * The check-in is loaded once and cached. It is returned only when its time falls on today in
	 * the default time zone. If its time cannot be parsed, it is returned anyway. An empty time
	 * gives null.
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
	 * True only when the last duty range has an off-duty time, dateTime is not after it, and the
	 * last check-in is missing, has no time, or lies outside the duty range for dateTime. When
	 * that range is null and a timed check-in exists, the result is false.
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
	 * True only when dateTime is at or after the off-duty time of its range and the last check-in
	 * has type "1" and lies within that range.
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
				
				// Same size and every new id present counts as unchanged. Old [a,b] and new [b,a]
				// match, while old [a] and new [a,b] differ.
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
		
		// While the customer list is empty, this call only starts a background load and returns an
		// empty list. A load already in progress is not started twice.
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
					// A count below 7 includes a birthday today (0) and one 6 days away, but not
					// one 7 days away.
					if(CommonUtils.daysUntilDueDate(content.getBirthday()) < 7){
						nameList.add(content.getId());
					}
				}
			}
		}
		
		return nameList;
	}
	
	/**
	 * Uses the saved birthday ids, not a fresh scan, and checks the 7-day window again for each
	 * one. With A and B today and three upcoming, the text is "A,B今天生日,3位客户即将生日". Returns "" when
	 * none qualify.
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
				
				// Drops the comma left after the last name of today's list.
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
	 * Applies the same filter as getBirthdayNoticeText, so the count matches the names that text
	 * would mention.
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
	 * A new project is kept only if it is not archived and is either visible across projects or
	 * from a group the user is in. Otherwise it goes to the pending projects. A known project is
	 * removed and then re-added at the end, or moved to pending if now archived. A null result
	 * saves nothing.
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
						addPendingProject(project);
					}
				}
				else{
					tempProjectList.remove(tmpContent);
					
					if(project.getIs_archive().equals("1")){
						addPendingProject(project);
					}
					else{
						tempProjectList.add(project);
					}
				}
			}
			
			saveProjectList(tempProjectList);
		}
	}
	
	/**
	 * Leaves out projects whose is_crossdep is "true" and archived ones. group_id must not be
	 * null.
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
	
	/**
	 * The key is the target passed to writeObjectFile, and the value is the object written there.
	 */
	public class SaveItem{
		private String key;
		private Object value;
		
		SaveItem(String key, Object value){
			this.key = key;
			this.value = value;
		}
		
		public String getKey2(){
			return key;
		}
		
		public Object getValue2(){
			return value;
		}
	}
	
	public interface ResultCallback{
		public void onResult(boolean success);
	}
	
	public class SaveFileTask extends AsyncTask<Void, Void, Void> {
		ArrayList<SaveItem> files;
		
		SaveFileTask(ArrayList<SaveItem> files){
			this.files = files;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int count = 0;
			
			for(SaveItem saveItem : files){
				// saveEnabled is read again before every item, so clearing it partway through
				// stops the remaining writes.
				if(saveEnabled){
					// The check is by reference, so only the manager's own history list is
					// skipped, and only while it is empty. An empty in-memory history never
					// overwrites the stored file.
					if(saveItem.getValue2() == historyChatList && historyChatList.isEmpty()){
						continue;
					}
					
					writeObjectFile(saveItem.getKey2(), saveItem.getValue2());
					count++;
					
					//每写入5个文件暂停一下
					if(count % 5 == 0){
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
	}//end async save file task
	
	//加载客户列表
	public class LoadCustomersTask extends AsyncTask<Object, Void, Object> {
		private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();
		
		@Override
		protected Object doInBackground(Object... params) {
			String customerDir = getCustomerKey();
			Object obj = readObjectFile(customerDir);
			
			if(obj != null){
				customers = (ArrayList<CustomerListContent.CustomerItemContent>)obj;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// This runs on the main thread, so the list swap happens there. Clearing the task lets
			// a later call load again, for example when no stored file existed and the list stayed
			// empty.
			customerList = customers;
			customerLoadTask = null;
			super.onPostExecute(result);
		}
	}//end LoadCustomersTask
}
