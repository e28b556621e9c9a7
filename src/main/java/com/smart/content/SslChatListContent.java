/*
 * Models a list of chat sessions as a BaseContent subclass. Each SslItemContent carries its ssl
 * key, a message count, the time of the last message as a string, and the peer user of a
 * one-to-one chat. The nested classes are Serializable, while the list itself stays null until
 * set.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SslChatListContent extends BaseContent{
	private ArrayList<SslItemContent> ssl_msgs = null;

	public ArrayList<SslItemContent> getSsl_msgs() {
		return ssl_msgs;
	}

	public void setSsl_msgs(ArrayList<SslItemContent> ssl_msgs) {
		this.ssl_msgs = ssl_msgs;
	}
	
	public static class P2PUserContent implements Serializable{
		private static final long serialVersionUID = -2714790546427690154L;
		private String user_id = "";

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
	}
	
	public static class SslItemContent implements Serializable{
		private static final long serialVersionUID = -7175424691199407944L;
		private String ssl = "";
		private int msg_count = 0;
		private String last_msg_time = "";
		private P2PUserContent p2puser = null;
		public String getSsl() {
			return ssl;
		}
		public void setSsl(String ssl) {
			this.ssl = ssl;
		}
		public String getLast_msg_time() {
			return last_msg_time;
		}
		public void setLast_msg_time(String last_msg_time) {
			this.last_msg_time = last_msg_time;
		}
		
		public int getMsg_count() {
			return msg_count;
		}
		public void setMsg_count(int msg_count) {
			this.msg_count = msg_count;
		}
		
		public P2PUserContent getP2puser() {
			// A null peer yields a fresh, empty P2PUserContent that is not stored, so callers
			// never get null, but changes made to that object are lost.
			return p2puser == null ? new P2PUserContent() : p2puser;
		}
		public void setP2puser(P2PUserContent p2puser) {
			this.p2puser = p2puser;
		}
	}
}
