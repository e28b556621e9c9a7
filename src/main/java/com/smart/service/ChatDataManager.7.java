package com.smart.service;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.request.DefaultRequest;
import com.smart.activity.AiActivity;
import com.smart.activity.ExcelTableActivity;
import com.smart.activity.SwitchOrganizationActivity;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AiChatHistroyContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.ContactFavContent;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.JobListContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.net.HttpClientUtil;
import com.smart.net.ServerApi;
import com.smart.tcp.TcpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ChatDataManager {
	private static final String tuiguangUrlKey = "tuiguangurl";
	private static final String chatOrderKey = "chatorder" ;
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
	private static final String OFFLINE_DIR = "offlineDir";

	private static final String organizationKey = "organization";
	private static final String VISIT_FILE_NAME_KEY = "visitfilename";
	private static final String TEMP_GROUP_KEY = "tempgroup";
	private static final String FAV_CONTACT_KEY = "favcontact";
	private static final String CHECKIN_STATUS_KEY = "checkinStatus1";
	private static final String REGISTER_CONTACT_KEY = "registercontact";
	private static final String CUSTOMER_BIRTHDAY_KEY = "customerBirthday";
	private static final String SEARCH_TEXT_RECORD_KEY = "searchTextRecord";
	private static String projectsKey = "projects";
	
	public static String socketConnectState = "SOCKET_CONNECT_NONE";
	public static int maxRetryCount=3;
	
	private TcpClient socketClient;

	private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();

	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();

	private ArrayList<GroupChatContent> pendingMessages = new ArrayList<GroupChatContent>();
	private AiChatHistroyContent aiChatHistory = new AiChatHistroyContent();

	private HashMap<String, String> valueCache = new HashMap<String, String>();

	private HashMap<String, String> attributeMap = new HashMap<String, String>();

	private HashMap<String, Set<String>> groupMemberIds = new HashMap<String, Set<String>>();

	private HashMap<String, Set<String>> adminSets = new HashMap<String, Set<String>>();

	private HashMap <String, Set<String>> customerTagIds = new HashMap <String, Set<String>>();

	private HashMap <String, Set<String>> departmentRoles = new HashMap <String, Set<String>>();

	private HashMap<String, String> settingsMap = new HashMap<String, String>();

	private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
	
	private ArrayList<ProjectListContent.ProjectItemContent> archivedProjects = new ArrayList<ProjectListContent.ProjectItemContent>();
	
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	
	private ArrayList<JobListContent.JobItemContent> completedJobs = null;
	
	private ArrayList<HistoryChatListContentEx> historyChatList = new ArrayList<HistoryChatListContentEx>();
	
	private CheckinListContent.CheckinItemContent checkinItem = null;
	
	private String currentUserId = "";
	private String accessToken = "";

	private GroupInfoContent.GroupInfo groupInfo = null;

	private HashMap<String, GroupInfoContent.GroupUser> groupUserMap = new HashMap<String, GroupInfoContent.GroupUser>();
	
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	
	private ArrayList<ContactFavContent> contactFavs = new ArrayList<ContactFavContent>();

	private DefaultRequest currentSession = null;
	private String currentSearchKey = "";

	public interface ResultCallback {
		void onResult(boolean result);
	}

	public class SaveFileThread extends Thread {
		ArrayList<SaveItem> files;

		SaveFileThread(ArrayList<SaveItem> files) {
			this.files = files;
		}

		@Override
		public void run() {
			System.out.println("SaveFileThread "+files.size());
			int i=0;
			for (SaveItem saveItem : files) {
				// saveEnabled is checked per item, so turning it off mid-run skips the remaining
				// writes.
				if(saveEnabled) {
					ChatDataManager.this.writeObjectFile(saveItem.getKey2(), saveItem.getValue2());
				}
				i++;
				// Pauses 200 ms after every fifth item to spread the disk writes. This counter
				// also counts items skipped while saving is disabled, unlike SaveFileTask, which
				// counts only real writes.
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

	public class SaveFileTask extends AsyncTask<Void, Void, Void> {
		ArrayList<SaveItem> files;

		SaveFileTask(ArrayList<SaveItem> files) {
			this.files = files;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int i=0;
			for (SaveItem saveItem : files) {
				if(saveEnabled) {
					// The history list is compared by identity, so only this manager's own list is
					// skipped, and only while it is empty. This keeps an empty in-memory list from
					// overwriting a stored history.
					if (saveItem.getValue2() == historyChatList && historyChatList.isEmpty()) {
						// 不保存
					} else {

						ChatDataManager.this.writeObjectFile(saveItem.getKey2(), saveItem.getValue2());

						i++;
						if (i % 5 == 0) {
							try {
								System.out.println("SaveFileThread sleep");
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * 加载客户的异步线程
	 */
	public class LoadCustomersTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();

		@Override
		protected Void doInBackground(Void... params) {
			String customerKey = getCustomerKey();
			Object co = ChatDataManager.this.readObjectFile(customerKey);
			if (co != null) {
				// If no file is stored, customers stays an empty list rather than null.
				customers = (ArrayList<CustomerListContent.CustomerItemContent>) co;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is assigned on the UI thread in onPostExecute. Clearing customerLoadTask
			// lets a new load be started.
			customerList = customers;
			customerLoadTask = null;
			super.onPostExecute(result);
		}
	}

	/**
	 * Task, project, special, job and checkin messages are always saved. A task_notice is saved
	 * only for votes, or for a 5-complete owner status when trans is enabled. Any other message is
	 * saved only if it is a chat message.
	 */
	private boolean shouldSave(GroupChatContent content) {
		boolean shouldSave = true;
		if (isTaskMessage(content)  || isProjectMessage(content) || isSpecialMsgData(content) || isJobMessage(content) || isCheckinMessage(content)) {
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
		try
		{
			String body="";
			// When there is no "body" field, or it is JSON null, the whole object is parsed as the
			// message.
			if(jsonMsg.isNull("body"))
				body=jsonMsg.toString();
			else
				body = jsonMsg.getString("body");
			if (body!=null) {
				body = HttpClientUtil.stripIdField(body);
				GroupChatContent content = (GroupChatContent) ServerApi.parseContent(body,GroupChatContent.class);		
				// Duplicates are detected only against the message handled just before, so the
				// same mid arriving twice in a row is dropped, but not if another message comes
				// between. The key is stored before any handling, so a message that throws below
				// is still treated as seen if it is redelivered straight away.
				if (currentSearchKey.equals(content.getMid())) {
					// same message received twice
					return;
				} else {
					currentSearchKey = content.getMid();
				}
				if (isGlobalMessage(content)) {
					// Global messages update the global timestamp and send a read receipt. Only
					// SwitchOrganizationActivity is told about them.
					NotificationHelper.getInstance().showOrganizationNotice(content);
					updateGlobalTimestamp(content.getMid());
					sendReadReceipt();	
					if(GroupsBaseActivity.topActivity!=null ){
						if(GroupsBaseActivity.topActivity instanceof SwitchOrganizationActivity){
							GroupsBaseActivity.topActivity.onCustomEvent(content);
						}
					}			
				} else if (isValidMessage(content)) {
					if (isNotReadFeedsMessage(content)) {
						getProjectById(content.getParams().getNotread_feeds());
					} else if (isAppConfigMessage(content)) {
						loadAppConfig((AppConfigCallback) null).execute2();
						loadCommonApps().execute2();
					} else if (isVisitFileMessage(content)) {
						updateVisitFileGroup(content);
					} else if (isWorkStatusMessage(content)) {
						// stop_all clears the day's work for everyone. stop_work and start_work
						// apply only when the message names the current user.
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
								WorksInOneDayContent worksInOneDay = new WorksInOneDayContent();
								worksInOneDay.setContent(content.getParams().getContent());
								worksInOneDay.setStart_time(content.getParams().getStart_time());
								worksInOneDay.setTimer(content.getParams().getTimer());
								worksInOneDay.setTask_id(content.getParams().getTask_id());
								worksInOneDay.setId(content.getParams().getId());
								// The start time is adjusted using the server time carried in the
								// message.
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
					} else if (isTableAppMessage(content)) {
						String module = content.getParams().getModule().replace(ApplicationConfigContent.ApplicationConfigItem.getTableAppModulePrefix(), "");
						// An empty module, left after the prefix is stripped, means the message is
						// ignored.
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
						if (isSmartAppMessage(content)) {
							String module = CommonUtils.stripNoticeAndIflow(content.getType());
							if (!TextUtils.isEmpty(module)) {
								if (CommonUtils.matchesRegex("iflow\\d*?_need2handle", content.getParams().getMsg_type()) || CommonUtils.matchesRegex("iflow\\d*?_need2sign", content.getParams().getMsg_type())) {
									// A need-to-handle or need-to-sign flow returns here, so it is
									// never saved and no notice is dispatched for it below. The
									// handled case falls through to the rest of the handling.
									addIflowAppFlag(module, CommonUtils.stripIflowId(content.getParams().getIdentify_id()));
									NotificationHelper.getInstance().showSmartAppNotification(content);
									return;
								} else if (CommonUtils.matchesRegex("iflow\\d*?_handled", content.getParams().getMsg_type())) {
									removeIflowAppFlag(module, CommonUtils.stripIflowId(content.getParams().getIdentify_id()));
								}
							}
						}
						// This is a separate check, not an else branch, so a message can pass both
						// the smart-app and the hybrid steps before reaching the chain below.
						if (isHybridMessage(content)) {
							if (CommonUtils.matchesRegex("hybrid(.)*_need2handle", content.getParams().getMsg_type())) {
								addGroupModule(CommonUtils.stripUnderscoreSuffix(content.getParams().getIdentify_id()), content.getParams().getItem_id());
								NotificationHelper.getInstance().showHybridListNotification(content);
								// Returns early like the iflow case; only the handled message goes
								// on to further processing.
								return;
							} else if (CommonUtils.matchesRegex("hybrid(.)*_handled", content.getParams().getMsg_type())) {
								removeGroupModule(CommonUtils.stripUnderscoreSuffix(content.getParams().getIdentify_id()), content.getParams().getItem_id());
							}
						}
						if (isSystemTaskMessage(content)) {
							SystemNoticeListContent.SystemNoticeContent newTaskContent = new SystemNoticeListContent.SystemNoticeContent();
							newTaskContent.setId(content.getParams().getIdentify_id());
							newTaskContent.setTitle(content.getContent());
							// Notices are keyed by identify_id, so a repeated task replaces the
							// earlier entry.
							systemNoticeMap.put(newTaskContent.getId(), newTaskContent);

							pinKey(content.getParams().getIdentify_id());
							NotificationHelper.getInstance().showSystemTaskNotification(content);							
						} else if (isSystemTaskDoneMessage(content)) {
							unpinKey(content.getParams().getIdentify_id());
						} else if (isIflowItemMessage(content)) {
							String module = content.getParams().getModule().replace(ApplicationConfigContent.ApplicationConfigItem.getIflowAppModulePrefix(), "");
							if (!TextUtils.isEmpty(module)) {
								if (content.getParams().getMsg_type().equals("iflowitem_need2sign") || content.getParams().getMsg_type().equals("iflowitem_need2handle")) {
									addIflowAppId(module, content.getParams().getItem_id());
									NotificationHelper.getInstance().showCustomFlowNotification(content);
								} else if (content.getParams().getMsg_type().equals("iflowitem_signed")) {
									removeIflowAppId(module, content.getParams().getItem_id());
								}
							}
						} else if (isContactRemovedMessage(content)) {
							removeContactKey(CommonUtils.extractIdFromKey(content.getParams().getIdentify_id()));
							removeReadMark(content.getParams().getIdentify_id());
						} else if (isAnnouncementMessage(content)) {
							Log.v("TAG","Announce:"+body);
							ChatDataManager.getInstance().markRead(content.getParams().getIdentify_id());
							NotificationHelper.getInstance().showAnnouncementNotification(content);
						} else if (isAnnouncementDeletedMessage(content)) {
							Log.v("TAG","Delete:"+body);
							ChatDataManager.getInstance().removeReadMark(content.getParams().getIdentify_id());
						} else if (isApplyFlowMessage(content) && (content.getParams().getMsg_type().equals("need_handle_flow") || content.getParams().getMsg_type().equals("forward_flow"))) {
							addContactKey(CommonUtils.extractIdFromKey(content.getParams().getIdentify_id()));
							NotificationHelper.getInstance().showApplyRequestNotification(content);	
						} else if (isSslReadMessage(content)) {
							//	no notice 
							markSslRead(content);
						} else if (!isRoomMessage(content)) {
							if(content.getParams().getMsg_type().equals("chatAiForManagerPower") && GroupsBaseActivity.topActivity!=null && GroupsBaseActivity.topActivity instanceof AiActivity) {
								GroupsBaseActivity.topActivity.onCustomEvent(content);
							} else if (content.getFrom().equals(currentUserId) && content.getParams() != null && content.getParams().getCustom_device_id().equals(CommonUtils.getDeviceId2()) && (!content.getType().equals("upload_file"))) {
								//	own message sent from this device: no notice 
							} else {
								if(isCustomerMessage(content)){
									handleCustomerMessage(content);
								}
								String key;
								// Messages from "system" are keyed by rid even when sent P2P. For
								// a P2P message the key names the other party: the target when the
								// current user sent it, otherwise the sender. For example, a
								// non-ssl message from "u7" to the current user is keyed "p2p_u7",
								// and the ssl_ prefix keeps encrypted chats with the same user
								// apart.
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
									// this entry.
									if (!groupUserMap.containsKey(content.getFrom())) {
										GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
										groupUser.setUser_id(content.getFrom());
										groupUser.setAvatar(content.getAvatar());
										groupUser.setNickname(content.getNickname());
										groupUserMap.put(content.getFrom(), groupUser);
									}
								} else {
									key = content.getRid();
								}
								if (isAiChatMessage(content) || isAiCommandMessage(content)) {
									// AI messages addressed to another user are dropped entirely.
									// AI commands are never stored, and AI messages never go
									// through saveMessage.
									if (content.getTarget().equals(UserSession.getUserId())) {
										if (isAiChatMessage(content)) {
											addMessage(content);
										}
									} else {
										return;
									}
									if(GroupsBaseActivity.topActivity!=null ) {
										// When AiActivity is on top, it takes the message and no
										// system notice is shown.
										if(GroupsBaseActivity.topActivity instanceof AiActivity){
											GroupsBaseActivity.topActivity.onCustomEvent(content);
											return;
										}
									}
								}else if(shouldSave(content)){
									saveMessage(key,content);
								}	
								// True when the top activity handled the message itself; in that
								// case no system notice is shown.
								boolean xind = false;
								if(GroupsBaseActivity.topActivity!=null){
									xind = GroupsBaseActivity.topActivity.onCustomEvent(content);		
								}

								if (!xind && (isTaskMessage(content) || isProjectMessage(content) || isScheduleMessage(content) || isCheckinMessage(content) || isJobMessage(content)
										|| isVisitMessage(content) || isCustomerMessage(content) || isCrmCompanyMessage(content) || isContactMessage(content) || isFollowTaskMessage(content)
										|| isHomeTaskMessage(content) || isGroupNoticeMessage(content) || isGroupMemberMessage(content) || isGroupInfoMessage(content) || isGroupFileMessage(content)
										|| isTempGroupMessage(content) || isShenpiMessage(content) || isApplyFlowMessage(content) || isFlowResultMessage(content) || isCompanyNewMessage(content)
										|| isRegisterContactMessage(content))) {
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
	
	private void updateVisitFileGroup(GroupChatContent content) {
		VisitFileGroupListContent fileList = ChatDataManager.getInstance().getVisitFileGroups();
		// Changes are applied only to a cached file list; with no cache, the message is ignored.
		if (fileList != null) {
			// These default to "" when the folder or file info is absent, so lookups by these ids
			// use "".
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
					// The incoming folder info replaces the old entry but keeps its documents and
					// subfolders. findGroup is expected to be a direct child of parentGroup, since
					// its index there is replaced.
					VisitFileGroupListContent.VisitFileGroupContent visitFileGroupContent = content.getParams().getFolder_info();
					visitFileGroupContent.setDocuments(findGroup.getDocuments());
					visitFileGroupContent.setFolder_subs(findGroup.getFolder_subs());
					parentGroup.getFolder_subs().set(parentGroup.getFolder_subs().indexOf(findGroup), visitFileGroupContent);
					fileList.setLast_modified_stamp(content.getParams().getFolder_info().getFile_modified());
					setVisitFileGroups(fileList);
				}
			} else if (content.getParams().getMsg_type().equals("folder_del")) {
				VisitFileGroupListContent.VisitFileGroupContent parentGroup = fileList.getFolderWithId(parent_id);
				if (parentGroup != null) {
					String delete_id = content.getParams().getFolder_info().getId();
					// Scans from the end and removes only the first match found, then stops.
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
					// A newly created file is always marked as modified.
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
							// The previous modified flag is carried over and set to "1" only if
							// the file content differs.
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
					// Iterates backwards so removing an entry does not shift entries not yet
					// visited. Every matching entry is removed, and the list is saved after each
					// removal.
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

	public void saveMessage(String key,GroupChatContent msg){
		// The message is inserted before the system and received handlers run. The chat timestamp
		// advances only for non-special messages.
		insertGroupMessage(key,msg);
		handleSystemMessage(key,msg);
		handleReceivedMessage(key,msg);
		if (!isSpecialMsgData(msg)) {
			updateChatTimestamp(msg.getMid());
		}
		CommonUtils.notifyWorkItemsChanged();
	}

	private void updateGroupInfo(GroupChatContent data) {
		GroupChatContent.Params params = data.getParams();
		if (params != null) {
			String key = params.getGroup_id();

			GroupInfoContent.GroupInfo groupInfo = findGroupInfo(key);

			if (params.getField().equals("group_name")) {
				if (groupInfo != null) {
					groupInfo.setGroup_name(params.getValue());
					// Temporary groups are persisted through the group list, and other groups
					// through the root group tree held in this.groupInfo.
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
				// A parent_id change moves the department under the new parent instead of editing
				// a field.
				moveDepartment(key, params.getValue());
			}
		}
	}

}
