package com.smart.service;

import android.os.AsyncTask;
import android.text.TextUtils;
import com.tornero.ai.IKanApplication;
import com.smart.request.EmptyArgsRequest;
import com.smart.base.AppConstants;
import com.smart.base.UserSession;
import com.smart.tcp.TcpClient;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.CompanySyncChatContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ShenpiConfigItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

// Cache of chat, group, user, customer and approval data, kept in memory and saved to files.
public class ChatDataManager {

	private static final String organizationKey = "organization";
	private static final String visitFileNameKey = "visitfilename";
	private static final String tempGroupKey = "tempgroup";
	private static final String favContactKey = "favcontact";
	private static final String checkinStatusKey = "checkinStatus1";
	private static final String registerContactKey = "registercontact";
	private static final String customerKey = "customer";
	private static final String aiAppConfigKey = "aiappconfig";
	private static final String customerBirthdayKey = "customerBirthday";
	private static final String saleStepsKey = "saleSteps";
	private static final String searchTextRecordKey = "searchTextRecord";
	private static final String searchAppRecordKey = "searchAppRecord";
	private static final String selectProjectRecordKey = "selectProjectRecord";
	private static final String saleSourceKey = "saleSource";
	private static final String customerStatusKey = "customerStatus";
	private static String projectsKey = "projects";
	public static String socketConnectState = "SOCKET_CONNECT_NONE";
	public static int socketRetryCount = 3;

	private TcpClient tcpClient;
	private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();
	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
	private ArrayList<GroupChatContent> groupChatList = new ArrayList<GroupChatContent>();
	private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();
	private HashMap<String, String> keyValueMap = new HashMap<String, String>();
	private HashMap<String, String> extraValueMap = new HashMap<String, String>();
	private HashMap<String, Set<String>> idSetMap = new HashMap<String, Set<String>>();
	private HashMap<String, String> valueCacheMap = new HashMap<String, String>();
	private ArrayList<ProjectListContent.ProjectItemContent> allProjectList = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
	private String currentUserId = "";
	private GroupInfo groupInfo = null;

	private HashMap<String, GroupUser> groupUserMap = new HashMap<String, GroupUser>();
	private ArrayList<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
	protected List<JobDetailResultContent.JobDetailContent> jobDetailList = null;

	private EmptyArgsRequest emptyArgsRequest = null;
	private ArrayList<GroupChatContent.BotAction> botActions = null;

	public class SaveFileThread extends Thread
	{
		ArrayList<SaveItem> items;

		SaveFileThread(ArrayList<SaveItem> items) {
			this.items = items;
		}

		@Override
		public void run() {
			System.out.println("SaveFileThread " + items.size());
			int count = 0;
			for (SaveItem item : items) {
				// saveEnabled is read for each item, so turning it off mid-run stops the remaining
				// writes.
				if (saveEnabled) {
					writeObjectFile(item.getKey(), item.getValue());
				}
				// Unlike SaveFileTask, this counts every item, written or not. With 12 items it
				// sleeps 200 ms after items 5 and 10.
				count++;
				// pause after every five items
				if (count % 5 == 0) {
					try {
						System.out.println("SaveFileThread sleep");
						sleep(200L);
					} catch (InterruptedException e) {
						// An interrupt only skips the pause; the remaining items are still
						// written.
						System.out.println("SaveFileThread InterruptedException");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A key and value pair handed to the save loops; the key is passed to writeObjectFile.
	 */
	public class SaveItem
	{
		private String key;
		private Object value;

		SaveItem(String key, Object value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}
	}

	public class SaveFileTask extends AsyncTask<Void, Void, Void>
	{
		ArrayList<SaveItem> items;

		SaveFileTask(ArrayList<SaveItem> items) {
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int count = 0;
			for (SaveItem item : items) {
				if (saveEnabled) {
					// an empty chat history is not written
					if (item.getValue() == historyChatList && historyChatList.isEmpty()) {
						continue;
					}
					writeObjectFile(item.getKey(), item.getValue());
					count++;
					// Here count grows only for written items, so the pause comes after every
					// fifth write. With saveEnabled false nothing is written and there is no
					// pause.
					if (count % 5 == 0) {
						try {
							System.out.println("SaveFileThread sleep");
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}
	}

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
	
	public void setGroupList(ArrayList<GroupInfo> list)
	{
		// Callers such as updateGroup may pass groupInfoList itself. Clearing it before addAll
		// would then empty it, so in that case only the save is queued. A null list clears the
		// cache.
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
					// The break right after remove is required. Continuing the for-each after a
					// removal would throw ConcurrentModificationException.
					list.remove(group);
					setGroupList(list);
					break;
				}
			}
		}
	}
	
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

			// The replaced group goes to the end of the list. A group with an unknown id is simply
			// added.
			list.add(newGroup);
			setGroupList(list);
		}
	}
	
	public void setRootGroup(GroupInfo root)
	{
		groupInfo = root;
		queueObjectSave(getOrganizationKey(), groupInfo);
	}

	public void resetGroupUsers()
	{
		groupUserMap.clear();
		
		GroupUser user = new GroupUser();
		// The fixed user is put in before the tree users. A tree user with the same id replaces
		// it.
		user.setAvatar("https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg");
		user.setNickname("客服小梦");
		user.setUser_id("52396ae0f5b787a72000000c");
		groupUserMap.put(user.getUser_id(), user);		
		
		if (groupInfo != null)
			collectGroupUsers(groupInfo);
	}
	
	public void addChatUsers(ArrayList<CompanySyncChatContent> chatList)
	{
		// This only acts when the current user is that fixed id. Users already in the map are not
		// overwritten.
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

	public ArrayList<GroupUser> getAllGroupUsers()
	{
		HashMap<String, GroupUser> userMap = new HashMap<String, GroupUser>();
		ArrayList<GroupUser> resultList = new ArrayList<GroupUser>();

		GroupInfo selectedOrg = getCurrentGroupInfo();

		collectUsersInto(selectedOrg, userMap);

		// The result follows HashMap order, not the tree order.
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
					// The first sighting stores a clone, so this append changes only the copy in
					// userMap. For a user in groups A and then B, the hint becomes "A,B". A
					// parent's name comes before its subgroups' names.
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
			// Both sides are lower-cased for a substring match, so an empty nick matches every
			// user.
			if (u.getNickname().toLowerCase().contains(nick.toLowerCase()))
				list.add(u);
		}

		return list;
	}

	public ArrayList<GroupInfo> searchGroupsNone(String groupKwd) {
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		return list;
	}


	public ArrayList<GroupInfo> searchGroupsByName(String groupName)
	{
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();

		for (GroupInfo group : groupInfoList)
		{
			// Only the flat groupInfoList is searched, not the subgroups of the organization tree.
			if (group.getGroup_name().toLowerCase().contains(groupName.toLowerCase()))
				list.add(group);
		}

		return list;
	}
	
	private void renameUserInGroup(GroupInfo group, String userId, String newName)
	{
		if (group != null && group.getGroup_users() != null)
		{
			for (GroupUser user : group.getGroup_users())
			{
				// Only the first matching entry in each group is renamed, then its subgroups are
				// searched.
				if (user.getUser_id().equals(userId))
				{
					user.setNickname(newName);
					break;
				}
			}
			
			// Subgroups are visited only when this group has a user list; a group with null users
			// stops the descent.
			if (group.getGroup_subs() != null)
				for (GroupInfo subGroup : group.getGroup_subs())
					renameUserInGroup(subGroup, userId, newName);
		}
	}

	public void saveRegisterContacts(ArrayList<GroupUser> contacts)
	{
		// This writes directly on the calling thread instead of queueing like queueObjectSave.
		writeObjectFile(getRegisterContactKey(), contacts);
	}

	public void saveShenpiConfigItems(ArrayList<ShenpiConfigItemContent> shenpiConfigItems) {
		writeObjectFile(getShenpiConfigKey(), shenpiConfigItems);
	}

	public void saveShenpiCustomItems(ArrayList<ShenpiCustomItemContent> shenpiCustomItems) {
		writeObjectFile(getShenpiProjectConfigKey(), shenpiCustomItems);
	}

	public void saveShenpiCustomSteps(ArrayList<ShenpiCustomItemContent> shenpiCustomItems) {
		writeObjectFile(getCustomerTemplateKey(), shenpiCustomItems);
	}

	public void addRegisterContacts(ArrayList<GroupUser> contacts)
	{
		ArrayList<GroupUser> oldContacts = getRegisterContacts();
		if (oldContacts == null) {
			oldContacts = new ArrayList<GroupUser>();
		}
		// Contacts are appended without a duplicate check.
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
		// The hint flag on the first contact stands for the whole list; without "1" nothing counts
		// as pending.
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

		// Clearing the flag and rewriting the file makes hasPendingRegisterContacts return false
		// from then on.
		fuser.setName_hint("");
		writeObjectFile(getRegisterContactKey(), contacts);
	}

	public String getRegisterContactKey()
	{
		String userDir = getUserDir();
		return (userDir.equals("")) ? "" : userDir + "registercontact";
	}
	
	public void setUserNickname(String userId, String nick)
	{
		GroupUser user = getGroupUser(userId);
		if (user != null)
		{
			user.setNickname(nick);
		}
		
		GroupInfo myOrg = getCurrentGroupInfo();

		renameUserInGroup(myOrg, userId, nick);
		
		// Re-assigning the current tree queues its save under the organization key after the
		// rename.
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
		// getCurrentGroupInfo must be non-null here, since it is dereferenced before any check.
		GroupInfoContent.GroupInfo group = chatManager.getCurrentGroupInfo().getDepartment(groupId);
		if (group != null)
		{
			group.removeGroupUser(userId);
		}
		
		// a user left in no department goes to the "no department" group
		group = getCurrentGroupInfo();
		// Removing from the no-department group itself never re-adds the user there. From any
		// other department, a user who then belongs to no group is added to it as a clone with
		// role 0.
		if (group != null && !group.getNoDepartment().getGroup_id().equals(groupId))
		{
			ArrayList<GroupInfoContent.GroupInfo> list = group.getBelongGroups(userId);
			
			if (list.size() == 0)
			{
				// getGroupUser must return a user here, or this throws.
				GroupUser user = (GroupUser)getGroupUser(userId).clone();
				user.setUser_role(0);
				group.getNoDepartment().addGroupUser(user);
			}
		}
		
		setRootGroup(getCurrentGroupInfo());
	}
	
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
					// When the current user moves there, every group except this one is left.
					leaveGroupsNotIn(groupIds);
				}
				// The user is removed from the whole tree first, so after the add they belong only
				// to the no-department group.
				removeUserFromRootGroup(user.getUser_id());
				group.addGroupUser(user);
			}
			else
			{				
				group.addGroupUser(user);
				// Joining a real department takes the user out of the no-department group.
				chatManager.getCurrentGroupInfo().getNoDepartment().removeGroupUser(user.getUser_id());
			}
		}
	}
	
	public void addUserToGroups(String userId, ArrayList<String> groupIds)
	{
		ChatDataManager chatManager = ChatDataManager.getInstance();

		// The user is removed from every group first, so groupIds is the complete new membership.
		// The user must already be in groupUserMap, and every id must resolve to a group.
		chatManager.removeUserFromRootGroup(userId);

		GroupUser user = chatManager.getGroupUser(userId);
		GroupInfoContent.GroupInfo group;
		GroupUser dupUser;
		
		for (String groupId : groupIds)
		{
			group = getGroupInfo(groupId);
			// Each department gets its own clone with role 0, so the groups do not share one
			// GroupUser.
			dupUser = (GroupUser)user.clone();
			dupUser.setUser_role(0);
			chatManager.moveUserToDepartment(dupUser, group.getGroup_id());				
		}
		
		// moveUserToDepartment does not save, so the single save here covers all the moves.
		setRootGroup(getCurrentGroupInfo());		
	}
	
	public void moveDepartment(String groupId, String newParentId)
	{
		GroupInfo group = getCurrentGroupInfo().getDepartment(groupId);
		if (group != null) 
		{
			// The department is detached before reparenting. If newParentId names no department,
			// it is dropped from the tree and the tree is saved without it.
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
	
	public void clearUserFiles(String userId)
	{
		// Files live under XML_DIR/<currentUserId>/<userId>/, and that whole folder is removed.
		String path = AppConstants.XML_DIR + currentUserId + "/" + userId + "/";
		deleteFilesRecursive(path, true);
	}
	
	/**
	 * Children are deleted before their folder, because a folder is removed only once listFiles is
	 * empty. A folder holding a file that failed to delete stays.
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

	public void clearChatCache()
	{
		groupChatMap.clear();
		historyChatList.clear();
		groupInfo = null;
		// Only chat data and the root group are dropped; users and customers stay in memory.
		setVisitFileGroups(null);
	}

	private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<CustomerListContent.CustomerItemContent>();
	private CustomerBirthdayContent birthdayContent = null;

	public class LoadCustomersTask extends AsyncTask
	{
		private ArrayList<CustomerListContent.CustomerItemContent> tempList = new ArrayList<CustomerListContent.CustomerItemContent>();

		@Override
		protected Object doInBackground(Object[] objects) {
			String key  = getCustomerKey();
			Object obj = readObjectFile(key);
			if (obj != null) {
				tempList = (ArrayList<CustomerListContent.CustomerItemContent>) obj;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			// onPostExecute runs on the main thread, so customerList is swapped there rather than
			// in the background. If no file was read, it becomes an empty list, replacing whatever
			// was set meanwhile.
			customerList = tempList;
			customerLoadTask = null;

			super.onPostExecute(o);
		}
	};


	public void setCustomerList(ArrayList<CustomerListContent.CustomerItemContent> list)
	{
		// Same rule as setGroupList: updateCustomer, addCustomers and removeCustomer pass
		// customerList itself, which is kept and only re-saved.
		if (list != customerList) {
			customerList.clear();
			if (list != null) {
				customerList.addAll(list);
			}
		}

		queueObjectSave(getCustomerKey(), customerList);
	}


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
		queueObjectSave(getCustomerKey(), customerList);
	}

	public ArrayList<CustomerListContent.CustomerItemContent> getCustomerList()
	{
		// The file is read only while the list is empty, so an empty saved list is re-read on
		// every call.
		if (customerList.isEmpty()) {
			Object obj = readObjectFile(this.getCustomerKey());
			if (obj != null) {
				customerList = (ArrayList<CustomerListContent.CustomerItemContent>)obj;
			}
		}
		return  customerList;
	}

	public ArrayList<ShenpiCustomItemContent> getShenpiCustomSteps() {
		Object obj = readObjectFile(getCustomerTemplateKey());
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

	public ShenpiConfigItemContent getShenpiConfigItem(String shenpi_config_id) {
		ShenpiConfigItemContent rtn = null;
		ArrayList<ShenpiConfigItemContent> list = getShenpiConfigItems();
		if (list != null) {
			for (ShenpiConfigItemContent item : list) {
				// Config items with an empty id are never returned.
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

	public CustomerListContent.CustomerItemContent getCustomerItem(String customerId)
	{
		if (customerId == null || customerId.equals("")) return null;

		// This searches the in-memory list only and does not load from file.
		for (CustomerListContent.CustomerItemContent item : customerList) {
			if (item.getId().equals(customerId)) {
				return item;
			}
		}

		return null;
	}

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

		// The updated customer is appended, so it moves to the end. An id not yet present is
		// simply added.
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

}
