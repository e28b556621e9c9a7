package com.smart.service;

import android.os.AsyncTask;
import android.os.Message;
import com.tornero.ai.GroupsBaseActivity;
import com.solmevia.utility.CryptoUtils;
import com.smart.activity.AiActivity;
import com.smart.activity.ChatActivity;
import com.smart.activity.PrivateChatActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SendReceiptContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserProfile;
import com.smart.tcp.TcpClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 全局共用数据 Chat数据合并管理(公共数据管理功能类)
 */
public class ChatDataManager {
	
    /* 存取用 KEY */
    private static final String globalTimestampKey = "globaltimestamp";
    
    private static final String CHECKIN_STATUS_KEY = "checkinStatus1";  // 考勤

    private static final String CUSTOMER_KEY = "customer";

    private static final String AI_APP_CONFIG_KEY = "aiappconfig";
    
    private static final String SALE_STEPS_KEY = "saleSteps"; //销售步骤
    
    // 项目
    private static String projectsKey = "projects";
    
    // socket 连接状态
    public static String socketConnectState = "SOCKET_CONNECT_NONE";
    
    public static int maxRetryCount = 3;
    
    /**
     * socket manager
     */
    private TcpClient socketClient;

    /**
     *  回调定义
     */
    public interface ResultCallback {

        void onResult(boolean result);
    }

    /**
     * 群组消息List（键：群组ID）
     */
	private HashMap<String, ArrayList<GroupChatContent>> groupChatMap = new HashMap<String, ArrayList<GroupChatContent>>();
	
	// 系统通知
	private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();
		
	// 最新聊天数据
	private ArrayList<GroupChatContent> pendingMessages = new ArrayList<GroupChatContent>();
	
	private HashMap<String, String> valueCache = new HashMap<String, String>();
	
	private HashMap<String, String> attributeMap = new HashMap<String, String>();

    private ArrayList<ProjectListContent.ProjectItemContent> archivedProjects = new ArrayList<ProjectListContent.ProjectItemContent>(); // 项目列表
    
    private String currentUserId = "";
    
    private String accessToken = "";
	
	/**
	 * 作业详情
	 */
	protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;
	
	private SettingApplicationListContent.SettingApplicationListItemContent settingApplication = null;
	
	/**
	 * 客户公司列表
	 */
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	
	/**
	 * 线程保存文件
	 */
	public class SaveFileThread extends Thread {
		
		ArrayList<SaveItem> files;
		
		SaveFileThread( ArrayList<SaveItem> files ){
			this.files = files;
		}

		@Override
		public void run() {
			System.out.println("SaveFileThread "+files.size());
			int count = 0;
			for( SaveItem file : files ){
				// saveEnabled is read for each item, so clearing it mid-run stops the remaining
				// writes but not the loop.
				if( saveEnabled ){
			        writeObjectFile(file.getKey2(), file.getValue2()); 
				}				
				// Unlike SaveFileTask, this counter also counts items skipped while saveEnabled is
				// false, so 5 skipped items still cause a 200 ms sleep.
				count ++; 
				if( count%5 == 0 ){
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
	
	/**
	 * 线程保存文件
	 */
	public class SaveFileTask extends AsyncTask {
		
		ArrayList<SaveItem> files;
		
		@Override
		protected Object doInBackground(Object... params) {
			int count = 0;
			for( SaveItem file : files ){
				if( saveEnabled ){
					// The list is compared by identity, not content. Only the historyChatList
					// instance itself is skipped, and only while it is empty, so an empty history
					// never overwrites what was written before. Skipped items do not count toward
					// the pause below.
					if( file.getValue2() == historyChatList && historyChatList.isEmpty() ){
						// 不进行保存
					} else {
						writeObjectFile(file.getKey2(), file.getValue2());
						
						// After every fifth actual write the task sleeps 200 ms. For example, 12
						// writes pause after the 5th and 10th, adding 400 ms.
						count ++; 
						if( count%5 == 0 ){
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
		
		SaveFileTask( ArrayList<SaveItem> files ){
			this.files = files;
		}
	}
	
	/**
	 * The value is held by reference, so the object is written as it is when the save runs, not as
	 * it was when queued.
	 */
	public class SaveItem {
		
		private String key;
		
		private Object value;
		
		SaveItem( String key, Object value ){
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
	
	/**
	 * 后台读取已保存的客户列表
	 */
	public class LoadCustomersTask extends AsyncTask {
		
		private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();
		
		@Override
		protected Object doInBackground(Object... params) {
			String key = getCustomerFileKey();
			Object cached = readObjectFile(key);
			if( cached != null ){
				customers = (ArrayList) cached;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread. If no file was cached, customerList becomes an empty list and
			// the task reference is cleared.
			customerList = customers;
			customerLoadTask = null;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 获得群组聊天未读历史
	 * @param groupID
	 * @return
	 */
	public ArrayList<GroupChatContent> getGroupMessages( String groupID ){
		// Returns a new list, so callers can change it without touching the stored history. The
		// message objects themselves are shared.
		ArrayList<GroupChatContent> msgs = new ArrayList<GroupChatContent>();
		ArrayList<GroupChatContent> chats = groupChatMap.get(groupID);
		if( chats != null ){
			msgs.addAll(chats);
		}
		return msgs;
	}
	
	/**
	 * 获得聊天历史
	 * @return
	 */
	public ArrayList<GroupChatContent> getMessages(){
		// Loads from storage only when the list is empty, and returns the live list, not a copy.
		if( pendingMessages == null || pendingMessages.isEmpty() ){
			loadPendingChats();
		}
		
		return pendingMessages;
	}
	
	/**
	 * 添加群组聊天(前面插入)
	 * @param groupID
	 * @param chats
	 */
	public void prependGroupMessages( String groupID, ArrayList<GroupChatContent> chats ){
		if( chats == null || chats.isEmpty() ){
			return;
		}
		
		ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);
		if( msgs == null ){
			msgs = new ArrayList<GroupChatContent>();
			groupChatMap.put(groupID, msgs);
		}
		for( GroupChatContent chat : chats ){
			// Each chat is inserted at index 0 in turn, so the batch ends up reversed. Prepending
			// [a, b, c] to [x] gives [c, b, a, x].
			msgs.add(0, chat);
		}
	}
	
	/**
	 * 添加群组聊天(后面插入)
	 * @param groupID
	 * @param chats
	 */
	public void appendGroupMessages( String groupID, ArrayList<GroupChatContent> chats ){
		if( chats == null || chats.isEmpty() ){
			return;
		}
		
		ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);
		if( msgs == null ){
			msgs = new ArrayList<GroupChatContent>();
			groupChatMap.put(groupID, msgs);
		}
		for( GroupChatContent chat : chats ){
			msgs.add(chat);
		}
	}
	
	/**
	 * 添加 最新聊天消息
	 * @param msg 消息数据
	 */
    public void addMessage(GroupChatContent msg) {
    	if( pendingMessages == null ){
    		pendingMessages = new ArrayList<GroupChatContent>();
    	}
    	pendingMessages.add(msg);
    	// Every message, typing notices included, goes into the list, but only non-typing ones
    	// trigger a save. msg must have params with a non-null msg_type.
    	if( !msg.getParams().getMsg_type().equals("typing") ){
			// 正在输入的通知不保存
    		scheduleRecentSave();
    	}
    }
	
	/**
	 * 保存接收到的聊天信息
	 * @param rid 群组ID
	 * @param msg 消息
	 */
	private void handleReceivedMessage(String rid, GroupChatContent msg) {
		// Messages with an empty room id, or for the user's own "p2p_" or "ssl_" room, are
		// dropped. rid must not be null.
		if( msg == null || rid.equals("") || 
				rid.equals("p2p_"+currentUserId) ||
				rid.equals("ssl_"+currentUserId) ){
			return;
		}
		
		boolean isSave = false;
		
		// 获取群组聊天
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		
		// 判断是不是已知的群
		GroupInfoContent.GroupInfo group = findGroupInfo(rid);
		// Only rooms known to findGroupInfo are stored. Messages for other rooms are dropped
		// without saving.
		if( group != null ){
			// 未曾接收过信息就新建一个
			if( msgs == null ){
				msgs = new ArrayList<GroupChatContent>();
				groupChatMap.put(rid, msgs);
			}
			if( isSpecialMsgData(msg) ){
				// vote 数据：按 source_mid 找到对应的消息进行统计
				String data = msg.getParams().getMsg_data();
				updateVoteCount(rid, msg.getMid(), data);
				if( msgs != null ){
					for( GroupChatContent msg2 : msgs ){
						GroupChatContent data2 = null;
						if( msg2.getParams() != null && msg2.getParams().getSource_msg() != null ){
							data2 = msg2.getParams().getSource_msg();
						} else {
							data2 = msg2;
						}
						// mid 相同时，统计赞同、中立、反对个数
						if( data2.getMid().equals(msg.getParams().getSource_mid()) ){							
							if( data.equals(AppConstants.VOTE_UP) ){	
								// Counts are kept as strings. A null or non-numeric count reads as
								// 0, so the first vote stores "1".
								String c = "" + (CommonUtils.toInt(data2.getVote_count(), 0) + 1);
								data2.setVote_count(c);
							} else if( data.equals(AppConstants.VOTE_MIDDLE) ){
								String c = "" + (CommonUtils.toInt(data2.getVote_middle_count(), 0) + 1);
								data2.setVote_middle_count(c);
							} else if( data.equals(AppConstants.VOTE_DOWN) ){
								String c = "" + (CommonUtils.toInt(data2.getVote_down_count(), 0) + 1);
								data2.setVote_down_count(c);
							}
							// Any matching message marks the group for saving, even when data is
							// none of the three vote values.
							isSave = true;
						}
					}
				}				
			} else {
				// 添加聊天
				msgs.add(msg);
				isSave = true;
			}
		} 

		if( isSave ){
			scheduleChatSave(rid);
		}
    
	}
	
	/**
	 * 更新群组 vote
	 * 
	 * @param rid   群ID
	 * @param mid
	 * @param data
	 */
	public void updateVoteCount(String rid, String mid, String data) {
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		boolean isSave = false;
		if( msgs != null ){
			for( GroupChatContent msg2 : msgs ){
				GroupChatContent data2 = null;
				if( msg2.getParams() != null && msg2.getParams().getSource_msg() != null ){
					data2 = msg2.getParams().getSource_msg();
				} else {
					data2 = msg2;
				}
				// mid 相同时，统计赞同、中立、反对个数
				if( data2.getMid().equals(mid) ){							
					if( data.equals(AppConstants.VOTE_UP) ){	
						String c = "" + (CommonUtils.toInt(data2.getVote_count(), 0) + 1);
						data2.setVote_count(c);
					} else if( data.equals(AppConstants.VOTE_MIDDLE) ){
						String c = "" + (CommonUtils.toInt(data2.getVote_middle_count(), 0) + 1);
						data2.setVote_middle_count(c);
					} else if( data.equals(AppConstants.VOTE_DOWN) ){
						String c = "" + (CommonUtils.toInt(data2.getVote_down_count(), 0) + 1);
						data2.setVote_down_count(c);
					}
					isSave = true;
				}
			}
		}		
		if( isSave ){
			scheduleChatSave(rid);
		}
	}
	
	/**
	 * 删除 最新聊天消息
	 * @param msg 消息
	 */
	public void removeMessage(GroupChatContent msg) {
		if( msg != null && pendingMessages != null ){
			pendingMessages.remove(msg);
			// Saves even when msg was not in the list.
			scheduleRecentSave();
		}
	}
	

	/**
	 * 删除群组 最新聊天消息
	 * @param msg 消息数据
	 */
	public void removeGroupMessage(String groupID, GroupChatContent msg) {
		if( msg != null ){
			ArrayList<GroupChatContent> msgs = groupChatMap.get(groupID);	 
			if( msgs != null ){
				msgs.remove(msg);
				
				// 保存群信息
				scheduleChatSave(groupID);
			}
			
		}
	}
	
	/**
	 *  更新消息MID
	 *  
	 * @param rid 群组ID
	 * @param msg 消息
	 */
	public void updateMessageMid(String rid, GroupChatContent msg) {
		ArrayList<GroupChatContent> msgs = groupChatMap.get(rid);
		if( msgs != null ){
			String type = msg.getParams().getMsg_type();									
			// Searches newest first and updates only the first match. Text messages match on
			// identical content, and only an entry whose mid is still empty. Other types match on
			// file_url whatever their mid.
			for( int i = msgs.size()-1; i >=0; i-- ){
				GroupChatContent msg1 = msgs.get(i);
				if( type.equals("text") ){
					if( msg1.getContent().equals(msg.getContent()) ){	
						if( msg1.getMid().equals("") ){
							msg1.setMid(msg.getMid());
							break;
						}
					}
				} else {
					if( msg1.getParams().getFile_url().equals(msg.getParams().getFile_url()) ){
						msg1.setMid(msg.getMid());
						break;
					}
				}
					
			}	
				
		} else {
			// With no list for the room yet, the message itself becomes its first entry.
			msgs = new ArrayList<GroupChatContent>();
			msgs.add(msg);
			groupChatMap.put(rid, msgs);
		}
	}
	
	/**
	 * 转发 文件到群组
	 * @param groupID
	 * @param user
	 * @param file
	 */
	public void shareFile(String groupID, String user, GroupFileListContent.GroupFileContent file) {
		GroupChatContent msg = new GroupChatContent();
		msg.setRid(groupID);
		msg.setFrom(currentUserId);
		msg.setContent(user+"转发了文件:"+file.getTitle());
		msg.setTarget("*");
		msg.setType("share_file");
		msg.setMid("-1");
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("files");		
		params.setFile_url(file.getFile_url());
		params.setFile_id(file.getId());
		params.setTitle(file.getTitle());
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		saveMessage(groupID, msg);
		sendRoomChatMessage(msg, false);
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
    }
	
	/**
	 * 转发 文件 到 P2P
	 * @param rid
	 * @param user
	 * @param file
	 */
	public void shareFileToP2P(String rid, String user, GroupFileListContent.GroupFileContent file) {
		String targetUser = rid.replaceFirst("p2p_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(user+"转发了文件:"+file.getTitle());
		msg.setTarget(targetUser);
		msg.setType("share_file");
		msg.setFrom(currentUserId);
		msg.setIsSendByP2P("true");
		msg.setMid("-1");
		msg.setRid(rid);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("files");		
		params.setFile_url(file.getFile_url());
		params.setFile_id(file.getId());
		params.setTitle(file.getTitle());
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		saveMessage(rid, msg);
		sendP2pMessage(msg, false);
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
    }
	
	/**
	 * 发送文本消息 (发送)
	 */
	public void sendTextMessage(String id, String content){
		GroupChatContent msg = new GroupChatContent();
		msg.setRid(id);
		msg.setFrom(currentUserId);
		msg.setContent(content);
		msg.setTarget("*");
		msg.setType("chat");
		msg.setMid("-1");	
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		sendRoomChatMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	}
	
	/**
	 * 发送AI消息
	 * @param content
	 * @param isUserMessage
	 * @param targetUser
	 */
	public void sendAiMessage(String content, boolean isUserMessage, String targetUser){
		
		GroupChatContent msg = new GroupChatContent();
		
		msg.setFrom(currentUserId);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		// A user message with no target goes to the manager type, and a local placeholder from
		// "custom" is appended after it. Without isUserMessage the target is "botai".
		if( targetUser.equals("") && isUserMessage ){
			params.setMsg_type("chatAiForManagerPower");
		}
		msg.setParams(params);
		
		msg.setContent(content);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		if( isUserMessage ){
			msg.setForHelp("true");
			msg.setTarget(targetUser);
			msg.setType("chatAi");	//與人工客服對話
		} else {
			msg.setTarget("botai");
			msg.setType("chatbot");	//与Ai对话
		}
		
		sendChatMessage(msg, false);
		// The message is sent before it is added, so its time, token and device id are already
		// stamped when it enters the list.
		addMessage(msg);
		
		if( targetUser.equals("") && isUserMessage ){	
			GroupChatContent msg2 = new GroupChatContent(); 		
			msg2.setFrom("custom");
			msg2.setContent("正在为您转接人工服务，请稍候...");
			msg2.setParams(new GroupChatContent.Params());
			this.addMessage(msg2);
		}
		
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof AiActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
		
		
	}

	/**
	 * 发送 AI 测试消息
	 */
	public void sendAiTest(){
		
		GroupChatContent msg = new GroupChatContent();
		msg.setFrom(currentUserId);
		
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("chatAiForTest");
		msg.setParams(params);
		
		msg.setContent("test");
		
		// 头像与昵称不能为空
		UserProfile currentUser = UserSession.getCurrentUser();
		// With no current user nothing is sent. The test message is never added to local history.
		if( currentUser != null ){
			msg.setAvatar(currentUser.getAvatar());
			msg.setNickname(currentUser.getNickname());
			
			msg.setForHelp("true");
			msg.setType("chatAi");
			sendChatMessage(msg, false);
		}
		
	}
	
	/**
	 * 发送 P2P 消息 (发送)
	 */
	public void sendP2PMessage(String id, String content){
		// Only the first "p2p_" is removed: "p2p_42" becomes target "42", while rid stays
		// "p2p_42".
		String target = id.replaceFirst("p2p_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(content);
		msg.setTarget(target);
		msg.setType("chat");
		msg.setFrom(currentUserId);
		msg.setIsSendByP2P("true");
		msg.setMid("-1");
		msg.setRid(id);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		
		sendP2pMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	
	}
	
	/**
	 * 发送 1：N消息 (发送)
	 */
	public void sendSslMessage(String id, String content){
		// The same applies to "ssl_": "ssl_42" gives target "42", while rid keeps the prefix.
		String target = id.replaceFirst("ssl_", "");
		GroupChatContent msg = new GroupChatContent();
		msg.setContent(content);
		msg.setTarget(target);
		msg.setType("chat4ssl");
		msg.setFrom(currentUserId);
		msg.setSsl("true");
		msg.setMid("-1");
		msg.setRid(id);
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("text");
		msg.setParams(params);
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		
		saveMessage(id, msg);
		
		sendSslChatMessage(msg, false);

		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof PrivateChatActivity ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	
	}
	
	
	/**
	 * 发送失败消息 放入队列
	 * 
	 * @param msg
	 */
	public void queueFailedMessage(GroupChatContent msg){
		Message platformMsg = socketHandler.obtainMessage();
		platformMsg.what = TcpClient.MSG_SEND_FAIL;
		// 设置发送失败
		msg.setMid("-2");
		platformMsg.obj = msg;
		
		socketHandler.sendMessage(platformMsg);
	}
	
	// 准备发送消息
	private void prepareChatMessage(GroupChatContent msg) {
		// The time is set before the token is built because the token includes it. A resend runs
		// this again and gets a fresh time and token. With from "u1", target "u2" and time "1000",
		// the hashed input is "u1&u2&1000&" plus the fixed suffix.
		msg.setTime(Long.toString(System.currentTimeMillis()));
		String checkTokenIn = msg.getFrom() + "&" + msg.getTarget() + "&" + msg.getTime() 
				+ "&" + "CHECKTOKEN_SALT_PLACEHOLDER";
		msg.setChecktoken(CryptoUtils.hash(checkTokenIn));

		// 设置设备ID
		if (msg.getParams() == null) {
			msg.setParams(new GroupChatContent.Params());
		}
		msg.getParams().setCustom_device_id(CommonUtils.getDeviceId());
	}
	
	// 准备发送消息
	private void prepareRoomMessage(GroupChatContent msg) {
		msg.setTime(Long.toString(System.currentTimeMillis()));
		// Room messages hash the room id instead of the target. From "u1", rid "g7" and time
		// "1000" hash "u1&g7&1000&" plus the same suffix.
		String checkTokenIn = msg.getFrom() + "&" + msg.getRid() + "&" + msg.getTime() 
				+ "&" + "CHECKTOKEN_SALT_PLACEHOLDER";
		msg.setChecktoken(CryptoUtils.hash(checkTokenIn));
	
		// 设置设备ID
		if (msg.getParams() == null) {
			msg.setParams(new GroupChatContent.Params());
		}
		msg.getParams().setCustom_device_id(CommonUtils.getDeviceId());
	}

	/**
	 * 发送聊天
	 */
	public void sendChatMessage(final GroupChatContent msg, final boolean wait4Login) {
		// Params must already be set here, because company_id is written before prepareChatMessage
		// would create them. The same holds for the P2P and SSL senders.
		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				// The listener sends once the sync reports true and then removes itself. A false
				// result leaves it registered.
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendBotChat(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				// With no connection and no waiting, the message is not retried here. It is marked
				// failed and handed to the socket handler.
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendBotChat(msg);
		}
	}
	
	/**
	 * P2P 发送聊天
	 */
	public void sendP2pMessage(final GroupChatContent msg, final boolean wait4Login) {
		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChatP2P(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendChatP2P(msg);
		}
	}
	
	/**
	 * SSL 发送聊天
	 */
	public void sendSslChatMessage(final GroupChatContent msg, final boolean wait4Login) {

		msg.getParams().setCompany_id(accessToken);
		
		prepareChatMessage(msg);
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChatP2PSsl(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {
			socketClient.sendChatP2PSsl(msg);
		}
	}
		
	/**
	 * 发送房间聊天(发送)
	 */
	public void sendRoomChatMessage(final GroupChatContent msg, final boolean wait4Login) {
		
		// Here prepareRoomMessage runs first, so a message without params gets them before
		// company_id is written.
		prepareRoomMessage(msg);
		
		msg.getParams().setCompany_id(accessToken);
		
		if ( socketClient == null || !socketClient.isConnected(!wait4Login)) {
			if ( wait4Login ) {
				setSyncListener(new ResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						if ( result ) {
							socketClient.sendChat(msg);
							setSyncListener(null);
						}
					}
				});
				startGlobalNotify(true);
			} else {
				queueFailedMessage(msg);
			}
		} else {			
			socketClient.sendChat(msg);
		}
		
	}
	
	/**
	 * 重发消息(重发)
	 * @param msg
	 * @param wait4Login
	 */
	public void resendRoomMessage(final GroupChatContent msg, final boolean wait4Login) {
		sendRoomChatMessage(msg, wait4Login);
	}
	
	/**
	 * 发送已读回执
	 * @param flag
	 * @param flagID
	 * @param nickname
	 * @param isGroup
	 */
	public void sendReceipt(final String flag, final String flagID, final String nickname, boolean isGroup) {
		// Without a socket client the receipt is dropped, not queued. Group receipts carry the
		// room id; otherwise flag is the other user's id.
		if( socketClient != null ){
			final SendReceiptContent data = new SendReceiptContent();
			data.setFrom(flagID);
			data.setNickname(nickname);
			data.setCompany_id(accessToken);
			if( isGroup ){
				data.setRid(flag);
			}else{
				data.setP2p_another_uid(flag);
			}
		
			socketClient.sendReadReceipt(data);
		}
		
	}
	
	/**
	 * 当前用户已读取消息请求 
	 */
	public void sendReadReceipt() {
		if( socketClient != null ){
			final SendReceiptContent data = new SendReceiptContent();
			data.setUser_id(currentUserId);
			socketClient.sendGlobalReceipt(data);
		}
	}
	
	/**
	 * 发送 P2P 消息 (发送)
	 * @param msg
	 * @param wait4Login
	 */
	public void sendP2pChat(final GroupChatContent msg, final boolean wait4Login) {	
		
		// Only the first "p2p_" is stripped, and a target without it is left unchanged.
		msg.setTarget(msg.getTarget().replaceFirst("p2p_", ""));
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		// 发送
		sendP2pMessage(msg, wait4Login);
		
	}
	
	/**
	 * 发送 P2P SSL 消息 (发送)
	 * @param msg
	 * @param wait4Login
	 */
	public void sendSslChat(final GroupChatContent msg, final boolean wait4Login) {	
		
		msg.setTarget(msg.getTarget().replaceFirst("ssl_", ""));
		
		UserProfile currentUser = UserSession.getCurrentUser();
		msg.setAvatar(currentUser.getAvatar());
		msg.setNickname(currentUser.getNickname());
		// 发送
		sendSslChatMessage(msg, wait4Login);
		
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyChatUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getRid(), msg);
		
		if( GroupsBaseActivity.topActivity != null && GroupsBaseActivity.topActivity instanceof ChatActivity ){
				GroupsBaseActivity.topActivity.onCustomEvent(msg);
		} 
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyChatOrPrivate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getTarget(), msg);
		
		// Unlike notifyChatUpdate, the message was saved under its target, not its rid, and
		// PrivateChatActivity also receives it.
		if( GroupsBaseActivity.topActivity != null && 
				(GroupsBaseActivity.topActivity instanceof ChatActivity || GroupsBaseActivity.topActivity instanceof PrivateChatActivity) ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
			
		} 
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyGroupUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getRid(), msg);
		// Delivered to whatever activity is on top, not only chat screens.
		if( GroupsBaseActivity.topActivity != null ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}
	}
	
	/**
	 * 显示新消息
	 * @param msg
	 */
	public void notifyTargetUpdate(GroupChatContent msg) {
		//保存聊天
		saveMessage(msg.getTarget(), msg);
		if( GroupsBaseActivity.topActivity != null ){
			GroupsBaseActivity.topActivity.onCustomEvent(msg);
		}			
		
	}

}
