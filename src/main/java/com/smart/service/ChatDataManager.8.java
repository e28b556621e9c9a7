package com.smart.service;

import android.os.AsyncTask;
import com.tornero.ai.AppExitHelper;
import com.tornero.ai.IKanApplication;
import com.smart.base.ActivityLauncher;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CrmModuleContent;
import com.smart.content.CustomerBirthdayContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobListContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserProfile;
import com.smart.tcp.TcpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ChatDataManager  {
	
	private static final String offlineCreateTaskKey = "offlinecreatetask";
	private static final String offlineCompleteTaskKey = "offlinecompletetask";
	private static final String groupDirKey = "groupDir";
	private static final String analyseDirKey = "analyseDir";
	private static final String organizationKey = "organization";
	private static final String CHECKIN_STATUS_KEY = "checkinStatus1";
	private static final String CUSTOMER_BIRTHDAY_KEY = "customerBirthday";
	private static final String SEARCH_APP_RECORD_KEY = "searchAppRecord";
	private static final String SELECT_PROJECT_RECORD_KEY = "selectProjectRecord";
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
	private static final int DEFAULT_PAGE_SIZE = 30;
	private static final int DEFAULT_LIST_LIMIT = 20;

	private static String projectsKey = "projects";

	public interface ResultCallback{
		void onResult(boolean success);
	}

	public interface AppConfigCallback{
		void onConfigLoaded(ApplicationConfigContent applicationConfigContent);
	}

	/** A key and the object to be written to the file under that key. */
	public class SaveItem {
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

	public class SaveFileTask extends AsyncTask<Void, Void, Void> {
		ArrayList<SaveItem> items;

		SaveFileTask(ArrayList<SaveItem> items) {
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int savedCount = 0;
			for (SaveItem item : items) {
				// fileSaveEnabled is read for every item, so turning it off stops the rest of a
				// batch that is already running.
				if (fileSaveEnabled) {
					// an empty chat history list is not written
					if (item.getValue() == historyChatList && historyChatList.isEmpty()) {
						continue;
					}
					saveObjectToFile(item.getKey(), item.getValue());
					savedCount++;
					// pause briefly after every fifth file
					if (savedCount % 5 == 0) {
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

	public class LoadCustomersTask extends AsyncTask {
		private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<>();

		@Override
		protected Object doInBackground(Object[] params) {
			String fileName = getCustomerFileName();
			Object data = readObjectFromFile(fileName);
			if (data != null) {
				customers = (ArrayList) data;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// This runs on the main thread. If the file read gave null, customerList becomes an
			// empty list, not null. customerLoadTask is cleared once the load has finished.
			customerList = customers;
			customerLoadTask = null;
			super.onPostExecute(result);
		}
	}

	private TcpClient socketClient;
	
	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<>();

	private ArrayList<GroupChatContent> pendingMessages = new ArrayList<>();

	private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();

	private HashMap<String, String> valueCache = new HashMap<>();
	private HashMap<String, String> attributeMap = new HashMap<>();

	private HashMap<String, Set<String>> groupMemberIds = new HashMap<>();
	private HashMap<String, Set<String>> adminSets = new HashMap<>();
	private HashMap<String, Set<String>> customerTagIds = new HashMap<>();
	private HashMap<String, Set<String>> departmentRoles = new HashMap<>();

	private HashMap<String, String> settingsMap = new HashMap<>();

	private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<>();
	private ArrayList<ProjectListContent.ProjectItemContent> archivedProjects = new ArrayList<>();

	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private ArrayList<JobListContent.JobItemContent> completedJobs = null;

	private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<>();

	private CheckinListContent.CheckinItemContent checkinItem = null;
	
	private String currentUserId = "";
	private String accessToken = "";

	private SyncTask activityCallback = null;

	private GroupInfoContent.GroupInfo groupInfo = null;
	
	private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<>();
	
	private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<GroupInfoContent.GroupInfo>();

	private CustomerBirthdayContent birthdayContent = null;
	private String currentSearchKey = "";
	private int pendingCount = 0;

	private ArrayList<GroupChatContent.BotAction> botActions = null;

	public static String socketConnectState = "SOCKET_CONNECT_NONE";
	public static int maxRetryCount = 3;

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
				// ext_config is created on first use, so can_invite and disable_trans can be
				// stored when the company has no config yet.
				if(profile.getCom_info().getExt_config() == null) profile.getCom_info().setExt_config(new OrganizationInfoContent.CompanyConfig());
				profile.getCom_info().getExt_config().setCan_invite(msgParams.getValue());
			} else if(msgParams.getField().equals("disable_trans")){
				if(profile.getCom_info().getExt_config() == null) profile.getCom_info().setExt_config(new OrganizationInfoContent.CompanyConfig());
				profile.getCom_info().getExt_config().setDisable_trans(msgParams.getValue());
			}

			// The profile is saved after any field change, including fields this method does not
			// recognise.
			UserSession.refreshSavedUser(IKanApplication.appContext);
		}
	}

	private void handleCompanyMemberRemoved(GroupChatContent msgContent){
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String anotherUserId = msgParams.getAnother_user_id();
			// This is taken before removeGroupUser2 runs, so it reflects the user's place in CRM
			// before the removal.
			boolean isDeletedUserInCrm = isUserInCrm(anotherUserId);

			removeGroupUser2(anotherUserId);

			UserProfile profile = UserSession.getCurrentUser();
			if (anotherUserId.equals(currentUserId) && profile != null) {
				// The company id is read before the login company is cleared, because
				// clearUserFiles needs it afterwards.
				String companyId = profile.getCom_info().getId();
				profile.setLoginCom_info(null);
				UserSession.refreshSavedUser(IKanApplication.appContext);

				ChatDataManager.getInstance().clearUserFiles(companyId);

				// Outside groups mode the user is sent to pick another organization. In groups
				// mode the app exits.
				if(!CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
					ActivityLauncher.openSwitchOrganization(IKanApplication.appContext, null, true, false);
				} else {
					AppExitHelper.exitApp();
				}
			} else {
				// Direct chats use the "p2p_" and "ssl_" prefixes on the user id. Both are
				// removed, together with the user's root-group entry and any favourite that points
				// to the user.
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

	private void handlePayedTimeUpdate(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();
		UserProfile profile = UserSession.getCurrentUser();

		if(msgParams != null && profile != null && profile.getCom_info() != null) {
			// A "crm" module updates the CRM module, creating it if it is missing. Any other
			// module value updates the company's own payment time and level.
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

	private void handleGroupMembersAdded(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();

			if(msgParams.getGroup_users() != null) {
				for (GroupInfoContent.GroupUser groupUser : msgParams.getGroup_users()) {
					// If the current user is added with role 0, the socket is dropped and the
					// projects and app config are reloaded. The group data is updated for every
					// user in the message either way.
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

	public void leaveGroupsNotIn(ArrayList<String> togroups){
		// A null or empty target list returns at once, so it never means "leave every group".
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

				// Only groups the user belongs to but that are not in togroups are left. For each
				// one, its chat and its projects are removed.
				if(!contain){
					removeGroupChat(group.getGroup_id());
					removeProjectsByGroup(group.getGroup_id());
				}
			}
		}
	}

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

	private void handleDeleteGroupMember(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();

			if(getCurrentGroupInfo().getDepartment(group_id) != null && msgParams.getAnother_user_id() != null) {
				// A removal from the no-department group means the member left the company, so it
				// goes through the full company-member removal.
				if(group_id.equals(getCurrentGroupInfo().getNoDepartment().getGroup_id())){
					handleCompanyMemberRemoved(msgContent);
				}else{
					boolean isDeletedUserInCrm = isUserInCrm(msgParams.getAnother_user_id());
					moveUserOutOfDepartment(msgParams.getAnother_user_id(), group_id);
	
					if(msgParams.getAnother_user_id().equals(currentUserId)){
						// The socket is dropped only if the current user still belongs to the
						// no-department group after leaving this department.
						if(getCurrentGroupInfo().getNoDepartment().getUser(currentUserId) != null){
							disconnectSocket();
						}

						removeGroupChat(group_id);
						removeProjectsByGroup(group_id);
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

	private void handleDeleteGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			// This local groupInfo hides the field of the same name inside this method.
			GroupInfoContent.GroupInfo groupInfo = findGroupInfo(group_id);
			if(groupInfo != null && groupInfo.isUserInGroup(currentUserId)){
				loadAppConfig(null).execute2();
			}

			// This is computed before deleteGroup, while the group tree still holds the group
			// being deleted.
			boolean isDeletedUserInCrm = isCurrentOrChildGroup(group_id);

			deleteGroup(group_id, true);

			if(isDeletedUserInCrm){
				refreshCustomerData();
			}
		}
	}

	private void handleDeleteTempGroupMembers(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			GroupInfoContent.GroupInfo tempGroup = findGroupById(group_id);
			if (tempGroup != null && msgParams.getUser_ids() != null) {
				for (String userId : msgParams.getUser_ids()) {
					// If the current user is among the removed ids, the whole temp group is
					// dropped and the loop stops. Ids that came earlier in the list were already
					// removed from tempGroup, and later ones are not processed.
					if (userId.equals(currentUserId)) {
						deleteGroup(group_id, false);

						removeContactFav(group_id, "");
						return;
					}

					tempGroup.removeGroupUser(userId);
				}

				// A temp group left with one member or fewer is deleted along with its favourite.
				// Otherwise the changed group list is stored.
				if (tempGroup.getGroup_users().size() <= 1) {
					deleteGroup(group_id, false);
					removeContactFav(group_id, "");
				} else {
					setGroupList(groupInfoList);
				}
			}
		}
	}

	private void handleCancelManagers(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null) {
			String group_id = msgParams.getGroup_id();
			GroupInfoContent.GroupInfo tempGroup = getCurrentGroupInfo().getDepartment(group_id);
			if (tempGroup != null && msgParams.getUser_ids() != null) {
				for (String userId : msgParams.getUser_ids()) {
					GroupInfoContent.GroupUser user = tempGroup.getUser(userId);
					// Role 0 is the role these users get when their manager status is cancelled.
					if (user != null) user.setUser_role(0);
				}
			}
		}
	}

	private void handleDeleteCompany(GroupChatContent msgContent) {
		UserProfile profile = UserSession.getCurrentUser();
		if(profile != null) {
			String companyId = profile.getCom_info().getId();
			profile.setLoginCom_info(null);
			UserSession.refreshSavedUser(IKanApplication.appContext);

			ChatDataManager.getInstance().clearUserFiles(companyId);

			if(!CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
				ActivityLauncher.openSwitchOrganization(IKanApplication.appContext, null, true, false);
			} else{
				AppExitHelper.exitApp();
			}
		}
	}

	private void handleTransUserGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getTo_group_ids() != null) {
			boolean isDeletedUserInCrm = isUserInCrm(msgParams.getAnother_user_id());

			// For the current user, groups outside the target list are left first, then the socket
			// reconnects and projects and config reload. After that the user is added to the
			// target groups.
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

	private void handleCustomerMessage(GroupChatContent msgContent) {
        String msgType = msgContent.getParams().getMsg_type();
        if(msgType.equals("customer_follow") || msgType.equals("customer_owner") || msgType.equals("customer_update")){
            CustomerListContent.CustomerItemContent customerItemContent = msgContent.getParams().getCustomer();
            if(customerItemContent != null){
                // A customer is kept or updated when the current user is its manager or follower.
                // A customer with no owners is also kept when the user is a CRM admin. Any other
                // customer is removed from the local list.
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

	private void handleCreateGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getGroup_info() != null) {
			if(msgParams.getGroup_info().getUser(currentUserId) != null) {
				disconnectSocket();
				createProjectTask().execute2();
				loadAppConfig(null).execute2();
			}

			GroupInfoContent.GroupInfo rootGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
			// The parent department named by the new group is expected to be present in the root
			// group. The result of getDepartment is used without a check.
			rootGroup.getDepartment(msgParams.getGroup_info().getParent_id()).addSubDep(msgParams.getGroup_info());
			ChatDataManager.getInstance().setRootGroup(rootGroup);
		}
	}

	private void handleCreateTempGroup(GroupChatContent msgContent) {
		GroupChatContent.Params msgParams = msgContent.getParams();

		if(msgParams != null && msgParams.getGroup_info() != null) {
			// The three temp-group message types share this path. The socket is dropped only when
			// the current user is a member of the group in the message.
			if(msgParams.getGroup_info().getUser(currentUserId) != null) {
				disconnectSocket();
			}

			updateTempGroup(msgParams.getGroup_info());
		}
	}
	
	private void handleSystemMessage(String toUserId, GroupChatContent msgContent) {
		if(isSystemMessage(msgContent)
				&& msgContent != null && msgContent.getParams() != null){
			GroupChatContent.Params msgParams = msgContent.getParams();
			String msgType = msgContent.getParams().getMsg_type();

			// update_payed_time is handled before the own-device check, so a payment change is
			// applied even when it echoes back to the device that made it. Moving this branch
			// below that check would change that.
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
				ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
				if(msgParams.getProject_data() != null) {
					projects.add(msgParams.getProject_data());
				}

				// The list is saved even when the message carries no project data.
				saveProjectList(projects);
			} else if("edit_project".equals(msgType)){
				ArrayList<ProjectListContent.ProjectItemContent> projects = getProjectList();
				ProjectListContent.ProjectItemContent projectItemContent = findProjectById(msgParams.getProject_id());

				// An is_archive value of "1" takes the project out of the active list. Any other
				// value adds the project data from the message back in.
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

				saveProjectList(projects);
			} else if("del_project".equals(msgType)){
				// A deleted project is removed from both the project list and the pending
				// projects.
				removeProjectById(msgParams.getProject_id());
				removePendingProject(msgParams.getProject_id());
			} else if("atd_conf".equals(msgType)){
				handleAtdConfig(msgContent);
			}
		}
	}

	public boolean isSystemMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("system")){
			return true;
		}

		return false;
	}

	public boolean isCurrentCompanyMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null) {
			boolean ret = true;
			// The result is true when company_id is exactly "offical_contact". Otherwise
			// company_id and from_company_id must each be empty or equal accessToken. For example,
			// company_id "" with from_company_id equal to accessToken gives true, and company_id
			// equal to accessToken with any other non-empty from_company_id gives false.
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

	public boolean isChatbotMessage(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getType().equals("chatbot")
				&& !msgContent.getParams().getMsg_type().equals("typing")){
			return true;
		}

		return false;
	}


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


	public boolean isSslMessageRead(GroupChatContent msgContent) {
		if(msgContent != null && msgContent.getParams() != null
				&& msgContent.getParams().getMsg_type().equals("msg_read4ssl")){
			return true;
		}

		return false;
	}

}
