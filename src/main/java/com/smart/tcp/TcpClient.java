/*
 * Connects a chat client in two stages and then carries chat traffic over the resulting socket.
 * First, a short connection to the gate server asks which connector host and port to use. Then
 * enterConnector opens a second connection to that address, sends user, company and device fields,
 * and on success subscribes to server pushes. login must run first, because enterConnector and
 * reEnter return early while either id is null, and enterConnector relies on the host and port
 * taken from the gate reply. Each send method turns its data into JSON under a fixed route and
 * posts the outcome to the shared Handler as a msg.what code.
 */
package com.smart.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.solmevia.utility.CryptoUtils;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.content.GroupChatContent;
import com.smart.net.ServerConfig;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the chat gate and connector servers.
 * Results and server pushed events are posted to the given Handler.
 */
public class TcpClient {
	private static final String TAG=TcpClient.class.getSimpleName();
	private static final String ENTER_ROUTE="connector.entryHandler.enter";
	private static final String SEND_ACTION="chat.chatHandler.send";
	private static final String SEND_P2P_ACTION="chat.chatHandler.sendByP2P";
	private static final String SEND_P2P_SSL_ACTION="chat.chatHandler.sendByP2P4Ssl";
	private static final String SEND_BOT_ACTION="chat.chatHandler.sendToBot";
	private static final String SEND_AI_ACTION="chat.chatHandler.sendAiChat";
	private static final String SEND_READ_RECEIPT_ACTION="chat.chatHandler.sendReadReceipt";
	private static final String SEND_GLOBAL_RECEIPT_ACTION="chat.chatHandler.sendGlobalNoticeReceipt";
	private static final String QUERY_ENTRY_ROUTE="gate.gateHandler.queryEntry";
	private static final String ON_CHAT_ROUTE="onChat";
	/**
	 * Only the enter reply compares its code as a string. The send callbacks compare the integer
	 * 200 instead.
	 */
	private static final String CODE_OK="200";
	public static final String CHAT_AI_ROUTE="chatAi";
	private static final String GATE_HOST = "msggate.example";
	/**
	 * This flag is public and static, so setting it switches the gate address for every TcpClient,
	 * including ones already built.
	 */
	public static boolean useTestServer = false;
	private static final int GATE_PORT = 3014;
	
	
	/**
	 * These codes go into msg.what for the Handler. Receipt failures also put MSG_CONNECT_FAIL
	 * into arg1.
	 */
	public static int MSG_QUERY_OK = 1;
	public static int MSG_QUERY_FAIL = 2;
	public static int MSG_CONNECT_OK = 3;
	public static int MSG_CONNECT_FAIL = 4;
	public static int MSG_DISPATCH=5;
	public static int MSG_DISPATCH_ALT=5;
	public static int MSG_SEND_OK=6;
	public static int MSG_SEND_FAIL=7;
	public static int MSG_READ_RECEIPT_OK=8;
	public static int MSG_READ_RECEIPT_FAIL=9;
	public static int MSG_UNUSED=10;
	public static int MSG_SEND_ERROR=11;
	public static int MSG_GLOBAL_RECEIPT=12;
	public static int MSG_GLOBAL_RECEIPT_OK=13;
	public static int MSG_AI_OK=14;
	public static int MSG_AI_FAIL=15;
		

	/**
	 * queryGateEntry and enterConnector each replace this field. The send methods, reEnter and
	 * disconnect act on whichever connection it holds at the time.
	 */
	private TcpConnection connection;
	private Handler handler = null;

	/**
	 * Set only from the gate reply. Until then host is null and port is -1, and enterConnector
	 * would use these values as they are.
	 */
	private String host = null;
	private int port = -1;
	private String userId;
	private String companyId;

	public static String getGateHost() {
		// The test server address is used only while useTestServer is set. The flag is static, so
		// it affects every client.
		// A set app.gate.host setting (see ServerConfig) takes the place of either address.
		if(useTestServer)  {
			return ServerConfig.get(ServerConfig.GATE_HOST, "203.0.113.10");
		} else {
			return ServerConfig.get(ServerConfig.GATE_HOST, GATE_HOST);
		}
	}
	
	/**
	 * constructor
	 * @param handler: handler to receive messages
	 */
	public TcpClient(Handler handler) {

		// Every result path calls methods on this handler, so it must be non-null.
		this.handler = handler;
	}

	/********* 1. Entrance of TcpClient *********/
	/**
	 * login tcp server
	 * @param userId
	 * @param companyId
	 */
    public void login(String userId, String companyId) {
    	// The ids are stored before the query. enterConnector and reEnter read them later and
    	// silently do nothing while either is null.
    	this.userId = userId;
    	this.companyId = companyId;    
        // step 1: query gate server for the entry connector ip address
		queryGateEntry();
		// step 2: the query result is posted to the handler as MSG_QUERY_OK / MSG_QUERY_FAIL
		// step 3: callback handler will register server pushed event listeners
	}
    
	/**
	 * step 1: query gate server for the entry connector ip address
	 */
	public void queryGateEntry() {
		// The port comes from ServerConfig, with GATE_PORT as the default when no setting is
		// present.
		connection = new TcpConnection(getGateHost(), ServerConfig.getInt(ServerConfig.GATE_PORT, GATE_PORT), handler, true);
		connection.connect();
		try {
			JSONObject query = new JSONObject();
			query.put("user_id", userId);
			Object[] params = new Object[] {QUERY_ENTRY_ROUTE, query,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							// The gate connection is closed before the reply is parsed, so it is
							// released on both success and failure. The field still refers to it
							// until enterConnector replaces it.
							connection.disconnect();
							try {
								// A missing host or port key throws JSONException. The catch below
								// turns that into MSG_QUERY_FAIL.
								host = json.getString("host");
								port = json.getInt("port");
								if(host == null) 
									throw new Exception("Query mConnectServer null ");
								handler.sendEmptyMessage(MSG_QUERY_OK);
								Log.i(TAG, "TCP_QUERY_OK " + json.toString());
							} catch (Exception e) {

								handler.sendEmptyMessage(MSG_QUERY_FAIL);
								Log.i(TAG, "TCP_QUERY_FAIL " + json.toString());
								e.printStackTrace();
							}

						}
					} };
			connection.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * step 2: login to the connector server
	 */
	public void enterConnector() {
		if(userId == null || companyId == null)
			return;
		
		try {			
			// Uses the host and port stored by the gate reply. If no query has succeeded, these
			// are still null and -1.
			connection = new TcpConnection(host, port, handler, false);
			connection.connect();
						
			JSONObject enter = new JSONObject();
			enter.put("user_id", userId);
			enter.put("company_id", companyId);
			enter.put("device", CommonUtils.getDeviceModel());
			enter.put("os", "android");	
			enter.put("version",  CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));	

			Object[] params = new Object[] {ENTER_ROUTE, enter,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							try {
								// A reply without a code key throws JSONException, which the catch
								// also reports as MSG_CONNECT_FAIL.
								if (json.getString("code").equals(CODE_OK)) {
									handler.sendEmptyMessage(MSG_CONNECT_OK);
									Log.i(TAG, "TCP_CONNECT_OK "+json.toString());
									// Push listeners are attached only after a successful enter,
									// and only to this connector connection.
									registerListeners();
								} else {
									handler.sendEmptyMessage(MSG_CONNECT_FAIL);
									Log.i(TAG, "TCP_CONNECT_FAIL "+json.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(MSG_CONNECT_FAIL);
								Log.i(TAG, "TCP_CONNECT_FAIL " + json.toString());
							}
						}
					} };
			connection.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * re-enter the connector server on the current connection
	 */
	public void reEnter() {
		// Unlike enterConnector, this neither creates nor connects a connection. It sends on the
		// current field, so a connected connection must already exist.
		if(userId == null || companyId == null)
			return;
		
		try {
			Log.i(TAG, "reConnectEnter ");
			JSONObject reEnter = new JSONObject();
			reEnter.put("user_id", userId);
			reEnter.put("company_id", companyId);
			reEnter.put("needNewEnter", "true");
			reEnter.put("device", CommonUtils.getDeviceModel());
			reEnter.put("os", "android");
			reEnter.put("version",  CommonUtils.getMinSupportedVersionCode(IKanApplication.appContext));	

			// The check token is a hash of userId, this millisecond timestamp and a fixed suffix,
			// joined by "&". The same time string goes in the time field so the two can be
			// compared.
			String time =  Long.toString(System.currentTimeMillis());			
			reEnter.put("time", time);
			reEnter.put("checktoken", CryptoUtils.hash(userId + "&" + time + "&YOUR_CHECKTOKEN_SALT"));
			
			Object[] params = new Object[] { ENTER_ROUTE, reEnter,
					new JsonCallback() {
						// The reply is ignored, so no message reaches the Handler for a re-enter.
						@Override
						public void onJsonReceived(JSONObject json) {
						}
					} };
			connection.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * step 3: register listeners to events which are pushed from server
	 */
	public void registerListeners() {
		// onChat and chatAi pushes both arrive as MSG_DISPATCH with the event JSON as obj. The
		// Handler cannot tell the two routes apart by msg.what.
		connection.on(ON_CHAT_ROUTE, new DataEventListener() {
			@Override
			public void onDataEvent(DataEvent event) {
				// Message the data to UI Thread by Handler
				Message msg = handler.obtainMessage();
				msg.what = MSG_DISPATCH;			
				msg.obj = event.getMessage();				
				// The message is posted before logging, so a failure while logging cannot stop
				// delivery.
				handler.sendMessage(msg);				
				try {
					if(msg.obj != null) {
						Log.i(TAG, "TCP_DISPATCH_MSG " + msg.obj.toString());
					}
					else {
						Log.i(TAG, "TCP_DISPATCH_MSG null null null!!!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		connection.on(CHAT_AI_ROUTE, new DataEventListener() {
			@Override
			public void onDataEvent(DataEvent event) {
				// Message the data to UI Thread by Handler
				Message msg = handler.obtainMessage();
				msg.what = MSG_DISPATCH;			
				msg.obj = event.getMessage();				
				handler.sendMessage(msg);				
				try {
					if(msg.obj != null) {
						Log.i(TAG, "TCP_DISPATCH_MSG " + msg.obj.toString());
					}
					else {
						Log.i(TAG, "TCP_DISPATCH_MSG null null null!!!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		connection.on("onKick", new DataEventListener() {
			@Override
			public void onDataEvent(DataEvent event) {
				JSONObject jsonObject = event.getMessage();
				String device = "";
				String dateStr = "";
				try {
					// If body or device is missing, the JSONException leaves device empty. dateStr
					// also stays empty, because the time is formatted only after device is read.
					device = jsonObject.getJSONObject("body").getString("device");
					GregorianCalendar calendar = new GregorianCalendar();
					SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
					// The stored time is the phone's local time when the kick arrives, formatted
					// like "03-15 14:05". No server time is used.
					dateStr = format.format(calendar.getTime());
					Log.i(TAG, "TCP_DISPATCH_MSG" +  " device="+device + " date="+dateStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// store the relogin info only when no groups activity is on top or the app is in groups mode
				if((GroupsBaseActivity.topActivity != null) && (!CommonUtils.isInGroupsMode(IKanApplication.appContext)))	{
				}	else {
					AppSettings.putConfigString("RELOGIN_NEED_KEY", "1");
					AppSettings.putConfigString("RELOGIN_LASTTIME_KEY", dateStr);
					AppSettings.putConfigString("RELOGIN_DEVICE_KEY", device);
				}
			}
		});
	}

	/**
	 * disconnect
	 */
	public void disconnect() {
		// Closes only the connection the field currently holds. A gate connection that was
		// replaced earlier is not touched here.
		if (connection != null) {
			connection.disconnect();
		}
	}

	
	/**
	 *  send a chat request to server
	 *  @param data: object to be converted into json
	 */
	
	public void sendChat(final Object data) {
		// data is cast to GroupChatContent both here and in the reply, so any other type throws
		// ClassCastException.
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			((GroupChatContent)data).setMid("-2");
			msg.what = MSG_SEND_FAIL;
			msg.obj = (GroupChatContent)data;
			handler.sendMessage(msg);
			return;
		}	
		try {		
			// fastjson serializes the object using NonEmptyValueFilter, and the text is then
			// parsed again into an org.json object for the request.
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { SEND_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							try {								
								Message msg = handler.obtainMessage();
								GroupChatContent dataObj = (GroupChatContent)data;
								// A code of 200 stores the server's mid. Any other code marks the
								// mid "-2" and posts MSG_SEND_ERROR, which differs from the
								// MSG_SEND_FAIL posted when offline.
								if(json.getInt("code") == 200) {
									msg.what = MSG_SEND_OK;
									dataObj.setMid(json.getString("mid"));
									msg.obj = dataObj;
								}		
								else {
									msg.what = MSG_SEND_ERROR;
									dataObj.setMid("-2");
									msg.obj = dataObj;
								}
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 *  send a p2p chat request to server
	 *  @param data: object to be converted into json
	 */
	
	public void sendChatP2P(final Object data) {
		GroupChatContent dataObj = (GroupChatContent)data;
		
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			dataObj.setMid("-2");
			msg.what = MSG_SEND_FAIL;
			msg.obj = dataObj;
			handler.sendMessage(msg);
			return;
		}	
		
		try {		
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { SEND_P2P_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							try {								
								Message msg = handler.obtainMessage();
								GroupChatContent dataObj = (GroupChatContent)data;
								int code = json.getInt("code");
								if(code == 200) {
									msg.what = MSG_SEND_OK;
									dataObj.setMid(json.getString("mid"));
									msg.obj = dataObj;
								}		
								else {
									dataObj.setMid("-2");
									msg.what = MSG_SEND_ERROR;
									msg.obj = dataObj;
									// A 204 reply is also forwarded as a push before the error is
									// posted. For example, a reply {"code":204} becomes obj
									// {"body":"{\"code\":204}"}, where body holds the reply as a
									// string, not a nested object.
									if(code == 204) {
										JSONObject dataJson = new JSONObject();
										dataJson.put("body", json.toString());
										Message dispatchMsg = handler.obtainMessage();
										dispatchMsg.what = MSG_DISPATCH;
										dispatchMsg.obj = dataJson;
										handler.sendMessage(dispatchMsg);
									}
								}
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 *  send a bot chat request to server
	 *  @param data: object to be converted into json
	 */
	
	public void sendBotChat(final Object data) {
		final GroupChatContent dataObj = (GroupChatContent)data;
		
		// isChatAi picks the route, and isAiTest picks which result codes are used. Both are read
		// before the connection check, so a null type, params or msg_type throws before anything
		// is posted.
		final boolean isChatAi = dataObj.getType().equals("chatAi");
		final boolean isAiTest = dataObj.getParams().getMsg_type().equals("chatAiForTest");
		
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			dataObj.setMid("-2");
			msg.what = MSG_SEND_FAIL;
			msg.obj = dataObj;
			handler.sendMessage(msg);
			return;
		}	
		
		try {		
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { 
				isChatAi ? SEND_AI_ACTION :	SEND_BOT_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							try {								
								Message msg = handler.obtainMessage();
								GroupChatContent dataObj = (GroupChatContent)data;
								int code = json.getInt("code");
								if(code == 200) {
									// For example, type "chatAi" with msg_type "chatAiForTest" and
									// code 200 goes out on the sendAiChat route and comes back as
									// MSG_AI_OK with the server's mid.
									msg.what = (isAiTest) ? MSG_AI_OK : MSG_SEND_OK;
									dataObj.setMid(json.getString("mid"));
									msg.obj = dataObj;
								}		
								else {
									dataObj.setMid("-2");
									msg.what = (isAiTest) ? MSG_AI_FAIL : MSG_SEND_ERROR;
									msg.obj = dataObj;
									if(code == 204) {
										JSONObject dataJson = new JSONObject();
										dataJson.put("body", json.toString());
										Message dispatchMsg = handler.obtainMessage();
										dispatchMsg.what = MSG_DISPATCH;
										dispatchMsg.obj = dataJson;
										handler.sendMessage(dispatchMsg);
									}
								}
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendChatP2PSsl(final Object data) {
		GroupChatContent dataObj = (GroupChatContent)data;
		// The ssl flag is set before the connection check, so the object returned in MSG_SEND_FAIL
		// also carries "true".
		dataObj.setSsl("true");
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			dataObj.setMid("-2");
			msg.what = MSG_SEND_FAIL;
			msg.obj = dataObj;
			handler.sendMessage(msg);
			return;
		}	
		
		try {		
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { SEND_P2P_SSL_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {
							try {								
								Message msg = handler.obtainMessage();
								GroupChatContent dataObj = (GroupChatContent)data;
								int code = json.getInt("code");
								if(code == 200) {
									msg.what = MSG_SEND_OK;
									dataObj.setMid(json.getString("mid"));
									msg.obj = dataObj;
								}		
								else {
									dataObj.setMid("-2");
									msg.what = MSG_SEND_ERROR;
									msg.obj = dataObj;
									if(code == 204) {
										JSONObject dataJson = new JSONObject();
										dataJson.put("body", json.toString());
										Message dispatchMsg = handler.obtainMessage();
										dispatchMsg.what = MSG_DISPATCH;
										dispatchMsg.obj = dataJson;
										handler.sendMessage(dispatchMsg);
									}
								}
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendReadReceipt(final Object data) {
	
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			msg.what = MSG_READ_RECEIPT_FAIL;
			// arg1 tells the Handler the receipt failed because there was no connection. obj is
			// the caller's data, unchanged.
			msg.arg1 = MSG_CONNECT_FAIL;
			msg.obj = data;
			handler.sendMessage(msg);
			return;
		}	
		
		try {	
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { SEND_READ_RECEIPT_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {							
							// Any reply counts as success. Its code is not read.
							Message msg = handler.obtainMessage();	
							msg.what = TcpClient.MSG_READ_RECEIPT_OK;
							msg.obj = data;
							handler.sendMessage(msg);
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGlobalReceipt(final Object data) {
		Log.i(TAG, "sendGlobalReceipt begin");
		if(!isConnected(true)) {
			Message msg = handler.obtainMessage();	
			// Offline, this posts MSG_GLOBAL_RECEIPT with arg1 MSG_CONNECT_FAIL, while a reply
			// posts MSG_GLOBAL_RECEIPT_OK.
			msg.what = MSG_GLOBAL_RECEIPT;
			msg.arg1 = MSG_CONNECT_FAIL;
			msg.obj = data;
			handler.sendMessage(msg);
			return;
		}	
		try {	
			JSONObject json = new JSONObject(JSON.toJSONString(data, new CommonUtils.NonEmptyValueFilter()));
			Object[] params = new Object[] { SEND_GLOBAL_RECEIPT_ACTION, json,
					new JsonCallback() {
						@Override
						public void onJsonReceived(JSONObject json) {							
							Message msg = handler.obtainMessage();	
							msg.what = TcpClient.MSG_GLOBAL_RECEIPT_OK;
							msg.obj = data;
							handler.sendMessage(msg);
							Log.i(TAG, "sendGlobalReceipt success");
						}
					} };
			connection.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the connection; when it is down while the socket state is still
	 * SOCKET_CONNECT_OK, a reconnect is requested if needRetryConnect is set.
	 * @param needRetryConnect whether to request a reconnect
	 * @return true if the connection is up
	 */
	public boolean isConnected(boolean needRetryConnect) {
		boolean isConnected = true;
		String currentState = ChatDataManager.socketConnectState;
		if (connection == null || connection.isConnected() == false) {
			isConnected = false;
			// A retry is requested only when the shared state still reads SOCKET_CONNECT_OK while
			// this connection is down. The method still returns false, so the caller's current
			// send is reported as failed.
			if (currentState.equals("SOCKET_CONNECT_OK") && needRetryConnect) {
				Log.i(TAG, "tcp is diconnect and retry connect");
				ChatDataManager.getInstance().retryConnect(true);		
			}
		}
		return isConnected;
	}
}
