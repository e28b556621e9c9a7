package com.smart.service;

import android.os.AsyncTask;
import android.util.Log;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.smart.base.ActivityLauncher;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AiAppContent;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.CompanySyncContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CrmCompanyListContent;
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
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.ReloadRequest;
import com.smart.tcp.TcpClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ChatDataManager {

	private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<>();
	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<>();
	private ArrayList<GroupChatContent> commandList = new ArrayList<>();
	private AiChatHistroyContent chatsHistory = new AiChatHistroyContent();
	private HashMap<String, Set<String>> aiChatMap = new HashMap<>();
	private HashMap<String, String> employeeWorkNum = new HashMap<>();
	private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<>();
	private ArrayList<ProjectListContent.ProjectItemContent> folderProList = new ArrayList<>();
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private ArrayList<JobListContent.JobItemContent> jobList2 = null;
	private ArrayList<HistoryChatListContentEx> chatList = new ArrayList<>();
	private CheckinListContent.CheckinItemContent checkKitchenListContent = null;
	private String userId = "";
	private String token = "";
	private SyncInfoTask getSyncInfoTask = null;
	private GroupInfoContent.GroupInfo rootGroup = null;
	private HashMap<String, GroupInfoContent.GroupUser> userMap = new HashMap<>();
	private ArrayList<GroupInfoContent.GroupInfo> srcGroup = new ArrayList<>();
	private ArrayList<ContactFavContent> userFavs = new ArrayList<>();
	protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;
	private CompanyNewMsgContent newMsg = null;
	private ArrayList<SettingApplicationListContent.ApproverListContent> approverLists = new ArrayList<>();
	private SettingApplicationListContent.SettingApplicationListItemContent settingApplication = null;
	private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<>();
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanyList = new ArrayList<>();
	private ArrayList<AiAppContent.AiAppListContent> aiApps = new ArrayList<AiAppContent.AiAppListContent>();//ai应用
	private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<>();
	private ArrayList<String> selectedProjectIds = new ArrayList<String>();
	private EmptyArgsRequest stepsJobQuest = null;
	private ApplicationConfigContent applicationConfigList = null;
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> appOrderItems = new ArrayList<>();
	private LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> appGroupItems = null;
	private String lastRouter = "";
	private String lastScheme = "";
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem>appCachedItems = null;
	private ArrayList<GroupChatContent.BotAction> botActionList = null;
	private boolean threadEnabled = false;
	private LoadCustomersTask loadCustomersTask;

	// Replaces the company with the same id in place, or appends it
	public void upsertCrmCompany(String companyId, String title, String name) {
		CrmCompanyListContent.CrmCompanyItemContent company = new CrmCompanyListContent.CrmCompanyItemContent();
		company.setTitle(title);
		company.setAlias(name);
		company.setId(companyId);
		ArrayList<CrmCompanyListContent.CrmCompanyItemContent> ally = getCrmCompanies();
		int p = -1;
		// The loop breaks right after the remove. Going on iterating a list changed inside a
		// for-each would throw ConcurrentModificationException.
		for (CrmCompanyListContent.CrmCompanyItemContent item : ally) {
			if (item.getId().equals(companyId)) {
				// indexOf finds the first element equal to item, so the new entry keeps the old
				// one's position.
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

	private static final String CHAT_ORDER_KEY = "chatorder";
	private static final String CHAT_TIMESTAMP_KEY = "chattimestamp";
	private static final String GLOBAL_TIMESTAMP_KEY = "globaltimestamp";
	private static final String JOB_COMPLETE_KEY = "jobcompltetenum";
	private static final String HOME_TASK_KEY = "hometask";
	private static final String CUSTOM_FLOW_KEY = "customeflowitem";
	private static final String OFFLINE_CREATE_KEY = "offlinecreatetask";
	private static final String OFFLINE_COMPLETE_KEY = "offlinecompletetask";
	private static final String TUIGUANG_URL = "tuiguangurl";
	private static final int MY_LIMIT = 20;
	
	public static String SOCKET_CONNECT_STATE = "SOCKET_CONNECT_NONE";
	
	public static int MAX_RETRY = 3;

	private TcpClient socketClient;

	public boolean isSyncing() {
		return getSyncInfoTask != null;
	}
	
	public void logout() {
		// userId and token are read before the session is cleared, because ReloadRequest needs
		// them after the current user has become null.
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
        	ActivityLauncher.openInitLogout(GroupsBaseActivity.topActivity);
        }
        new ReloadRequest(userId, token).execute2();
	}
	
	/**
	 * searchValue must not be null. An empty value matches every user with an email and every
	 * customer with at least one email.
	 */
	public ArrayList<Object> searchUsers(String searchValue) {
		ArrayList<Object> contacts = new ArrayList<>();

		Collection<GroupInfoContent.GroupUser> users = userMap.values();
		// Keyed by id, so a user matched by both name and email is listed once. The map is reused
		// for customers after clear(). Users come before customers, but order inside each group
		// follows the HashMap.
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
	 * The match ignores case, and group users win over customers that share the same email.
	 */
	public Object findUserOrCustomerByEmail(String email) {
		if (email == null) {
			return null;
		}
		Collection<GroupInfoContent.GroupUser> users = userMap.values();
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
		Collection<GroupInfoContent.GroupUser> users = userMap.values();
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
	 * The result can hold duplicates when an email belongs to several matches. Null or empty
	 * keyword gives an empty list.
	 */
	public ArrayList<String> findEmailsByKeyword(String keyword) {
		ArrayList<String> userEmails = new ArrayList<>();
		if (keyword == null || keyword.equals("")) {
			return userEmails;
		}
		Collection<GroupInfoContent.GroupUser> users = userMap.values();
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
		if (applicationConfigList == null) {
			applicationConfigList = AppSettings.getApplicationConfig();
		}
		return applicationConfigList;
	}

	/**
	 * With no config loaded, every app counts as available.
	 */
	public boolean isAppAvailable(String appId) {
		ApplicationConfigContent cfg = getApplicationConfig();
		return cfg == null || cfg.getDeleteApp(appId) == null;
	}

	public void setApplicationConfig(ApplicationConfigContent pApplicationConfig) {
		applicationConfigList = pApplicationConfig;
		AppSettings.saveApplicationConfig(applicationConfigList);
	}

	/**
	 * An empty cached list counts as not loaded, so every call reloads from AppSettings while the
	 * stored list is empty.
	 */
	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getAlwaysAppList() {
		if (appOrderItems == null) {
			appOrderItems = new ArrayList<>();
		}
		if (appOrderItems.isEmpty()) {
			appOrderItems = AppSettings.getAppOrderList();
		}
		return appOrderItems;
	}

	/**
	 * As with the order list, an empty map is reloaded from AppSettings on each call.
	 */
	public LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> getAppGroupItems() {
		if (appGroupItems == null || appGroupItems.isEmpty()) {
			appGroupItems = AppSettings.getAppGroupMap();
		}
		return appGroupItems;
	}

	/**
	 * Clearing and then calling the getter forces a reload from AppSettings.
	 */
	public void cleanAlwaysAppList() {
		if (appOrderItems != null) {
			appOrderItems.clear();
		}
		getAlwaysAppList();
	}

	public void cleanAppGroupItems() {
		if (appGroupItems != null) {
			appGroupItems.clear();
		}
		getAppGroupItems();
	}

	/**
	 * The in-memory group map is updated only if it was already loaded. The list is saved to
	 * AppSettings either way.
	 */
	public void updateAlwaysApps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> alwas) {
		if (alwas != null) {
			if (appGroupItems != null) {
				appGroupItems.put("常用", alwas);
			}
			AppSettings.saveNewAlwaysAppList(alwas);
		}
	}

	/**
	 * appGroupItems must already be loaded, for example through getAppGroupItems(). Every entry
	 * whose router equals path is removed, in memory only, and nothing is saved.
	 */
	public void updateAlwaysAppsOrigal(String path) {
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> list = appGroupItems.get("常用");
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
		appOrderItems = dataList;
		AppSettings.saveAppOrder(appOrderItems);
	}

	public boolean hasWorkbench() {
		boolean har = false;
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> dataList = getAlwaysAppList();
		if (dataList == null) {
			dataList = new ArrayList<>();
		}
		// The label lets a match inside a folder exit both loops at once.
		label: for (ApplicationConfigContent.ApplicationConfigItem item : dataList) {
			if (item.isFolder()) {
				for (ApplicationConfigContent.ApplicationConfigItem sub : item.getFolder_apps()) {
					// A workbench entry has no excel app, an empty app url and the name "工作板". All
					// three must hold.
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
		// An empty string means not loaded yet, so while the stored id is also empty it is read
		// again on every call.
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
		appCachedItems = list;
		AppSettings.saveNewAlwaysWebApps(appCachedItems);
	}

	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getCommonInclude() {
		// Only null triggers a load here. An empty cached list is returned as is.
		if (appCachedItems == null) {
			appCachedItems = AppSettings.getNewAlwaysWebApps();
			return appCachedItems;
		} else {
			return appCachedItems;
		}
	}
	
	public void setBotActionList(ArrayList<GroupChatContent.BotAction> list) {
		botActionList = list;
		AppSettings.saveStartApps(botActionList);
	}
	
	public void addBotAction(GroupChatContent.BotAction action) {
		if (botActionList == null) {
			botActionList = new ArrayList<>();
		}
		// Newest actions go first.
		botActionList.add(0, action);
		AppSettings.saveStartApps(botActionList);
	}
	
	public void removeBotAction(String path) {
		if (botActionList != null && !botActionList.isEmpty()) {
			Iterator<GroupChatContent.BotAction> it = botActionList.iterator();
			while (it.hasNext()) {
				GroupChatContent.BotAction action = it.next();
				// Matches on the Android url only. All actions whose Android url equals path are
				// removed.
				if (action.getUrl().getAndroid().equals(path)) {
					it.remove();
				}
			}
		}
		// Saved even when nothing matched or the list is null.
		AppSettings.saveStartApps(botActionList);
	}
	
	public boolean hasBotAction(String path) {
		if (botActionList != null && !botActionList.isEmpty()) {
			Iterator<GroupChatContent.BotAction> it = botActionList.iterator();
			while (it.hasNext()) {
				GroupChatContent.BotAction action = it.next();
				if (action.getUrl().getAndroid().equals(path)) {
					return true;
				}
			}
		}
		return false;
	}

	public ArrayList<GroupChatContent.BotAction> getBotActionList() {
		// Null or empty reloads from AppSettings. A null result is replaced by an empty list, so
		// this never returns null.
		if (botActionList == null || botActionList.isEmpty()) {
			botActionList = AppSettings.getStartApps();
		}

		if (botActionList == null) {
			botActionList = new ArrayList<>();
		}

		boolean has = AppSettings.needDefaultStartApps();
		// Defaults are built only when the list is still empty and AppSettings asks for them. They
		// are not saved here.
		if (botActionList.isEmpty()) {
			if (has) {
				String text = "";
				String key = "";
				for (int i = 0; i < AppConstants.DEFAULT_BOT_ACTION_TITLES.length; i++) {
					text = AppConstants.DEFAULT_BOT_ACTION_TITLES[i];
					key = text;
					GroupChatContent.BotAction action = new GroupChatContent.BotAction();
					action.setTitle(text);
					GroupChatContent.BotActionUrlItem url = new GroupChatContent.BotActionUrlItem();
					// Each default title is mapped to one path that serves Android, iOS and web
					// alike.
					url.setAndroid(CommonUtils.mapModuleNameToPath(key));
					url.setIos(CommonUtils.mapModuleNameToPath(key));
					url.setWeb(CommonUtils.mapModuleNameToPath(key));
					action.setUrl(url);
					botActionList.add(action);
				}
			}
		}
		return botActionList;
	}

	public String getSystemNoticeTitle(String groupId) {
		SystemNoticeListContent.SystemNoticeContent c = systemNoticeMap.get(groupId);
		// Groups without a stored notice get this fixed fallback title.
		return c != null ? c.getTitle() : "[系统任务]待处理";
	}

	public class UserInfoUpdateTask extends AsyncTask<Void, Void, Void> {

		private GroupInfoContent.GroupUser profile;

		UserInfoUpdateTask(GroupInfoContent.GroupUser p) {
			super();
			this.profile = p;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			UserProfile myself = UserSession.getCurrentUser();
			// With no logged-in user the task does nothing.
			if (myself != null) {
				ServerApi.addP2PUserAsContact(myself.getId(), myself.getToken(), profile.getUser_id(), profile.getNickname());
			}
			return null;
		}

	}

	public interface ResultCallback {
		void onResult(boolean success);
	}

	public class SyncInfoTask extends AsyncTask<Void, Void, Void> {

		private CompanySyncContent syncResult;
		private String groupId = "";

		@Override
		protected Void doInBackground(Void... voids) {
			UserProfile profile = UserSession.getCurrentUser();
			GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().getRootGroup();
			// With no root group the version sent stays "", so the server's version never equals
			// it and the tree is stored on success.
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

			// onPreExecute runs on the calling thread before doInBackground, so the user
			// directories exist before any later file writes.
			createUserDirs();

			SOCKET_CONNECT_STATE = "SOCKET_CONNECT_START";
			Log.i("TcpClient", "GetSyncInfoTask START");
		}

		@Override
		protected void onPostExecute(Void result) {
			getSyncInfoTask = null;
			super.onPostExecute(result);

			UserProfile profile = UserSession.getCurrentUser();
			if (CommonUtils.checkResponseSuccess(syncResult, null, true)) {

				Log.i("TcpClient", "GetSyncInfoTask SUCCESS");

				if (profile != null) {
					// Until this is set by a successful sync with a logged-in user, SaveFileThread
					// and SaveFileTask skip every write.
					threadEnabled = true;

					GroupInfoContent.GroupInfo rootGroup = syncResult.getGroups_tree();
					if (rootGroup != null) {
						// groupId holds the groups version sent with the request. The tree is
						// replaced only when the server answers with a different version. Users
						// are reset either way.
						if (!syncResult.getGroups_version().equals(groupId)) {
							rootGroup.setGroups_version(syncResult.getGroups_version());
							sortGroupUsers(rootGroup);
							setRootGroup(rootGroup);
						}
						resetGroupUsers();
					}
					ArrayList<GroupInfoContent.GroupUser> users = syncResult.getGroups_temp();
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

					// These steps run in this order on the same message list. Keep the order when
					// adding steps, since later steps may read what earlier ones stored.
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
					
					startSyncTasks();
				}

			} else {
				Log.i("TcpClient", "GetSyncInfoTask FAIL");
				// Any response that fails checkResponseSuccess, including a null result when no
				// user was logged in, takes this retry path.
				retryConnect(false);
			}
		}

	}

	public class SaveFileThread extends Thread {

		ArrayList<SaveItem> files;

		SaveFileThread(ArrayList<SaveItem> files) {
			this.files = files;
		}

		@Override
		public void run() {

			System.out.println("SaveFileThread " + files.size());
			int idx = 0;
			// idx counts every item, written or skipped, so the thread pauses 200 ms after every
			// fifth item. For example, 12 items give 2 pauses, 400 ms in all.
			for (SaveItem item : files) {
				if (threadEnabled) {
					writeObjectFile(item.getKey2(), item.getValue2());
				}
				idx++;
				if (idx % 5 == 0) {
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

	public class SaveFileTask extends AsyncTask<Void, Void, Void> {

		ArrayList<SaveItem> files;

		SaveFileTask(ArrayList<SaveItem> files) {
			this.files = files;
		}

		@Override
		protected Void doInBackground(Void... args0) {
			int idx = 0;
			for (SaveItem item : files) {
				if (!threadEnabled) {
					continue;
				}
				// An empty chat list is not written
				if (item.getValue2() == chatList && chatList.isEmpty()) {
					continue;
				}
				writeObjectFile(item.getKey2(), item.getValue2());
				// Unlike SaveFileThread, only written items count toward the pause every fifth
				// write. Skipped items add no delay.
				idx++;
				if (idx % 5 == 0) {
					try {
						System.out.println("SaveFileThread sleep");
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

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

	public class LoadCustomersTask extends AsyncTask<Object, Void, Object> {

		private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();

		@Override
		protected Object doInBackground(Object... args0) {
			String fileName = getCustomerKey();
			Object value = readObjectFile(fileName);
			if (value != null) {
				// The stored object is cast without a check. A file holding another type fails
				// when its elements are read.
				customers = (ArrayList<CustomerListContent.CustomerItemContent>) value;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			customerList = customers;
			loadCustomersTask = null;
			super.onPostExecute(result);
		}

	}

	public interface AppConfigCallback {
		void onConfigLoaded(ApplicationConfigContent config);
	}

}
