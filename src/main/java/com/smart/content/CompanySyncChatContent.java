/*
 * Carries one conversation entry with its id, unread count, latest message time, open to-do count,
 * the other user of a one-to-one chat, its messages and its vote counts. Counts and times are kept
 * as strings. The lists and p2puser stay null until set.
 */
package com.smart.content;

import java.util.ArrayList;

/**
 * 聊天列表
 *
 */
public class CompanySyncChatContent extends BaseContent {
	private String group_id = "";
	// 群会话未读消息数
	private String msg_count = "";
	// 最新会话时间
	private String last_msg_time = "";
	// 群代办事项未完成的个数
	private String not_completed_count = "";
	// P2P聊天的对方用户
	private GroupInfoContent.GroupUser p2puser = null;
	// 聊天内容
	private ArrayList<GroupChatContent> msg_list = null;
	// 会话投票数据
	private ArrayList<VoteItem> vote_list = null;

	public String getGroup_id() {
		// A non-empty group_id takes precedence. Otherwise a one-to-one chat gets an id built from
		// the other user: user id 42 gives p2p_42. With neither, the result is empty.
		// p2puser.getUser_id() is called without a null check, so it must not return null here.
		if (group_id != null && !group_id.equals("")) {
			return group_id;
		}
		else{
			if (p2puser != null && !p2puser.getUser_id().equals("")) {
				return "p2p_" + p2puser.getUser_id();
			}
		}
		return "";
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getMsg_count() {
		return msg_count;
	}

	public void setMsg_count(String msg_count) {
		this.msg_count = msg_count;
	}

	public String getLast_msg_time() {
		return last_msg_time;
	}

	public void setLast_msg_time(String last_msg_time) {
		this.last_msg_time = last_msg_time;
	}
	
	public String getNot_completed_count() {
		return not_completed_count;
	}

	public void setNot_completed_count(String not_completed_count) {
		this.not_completed_count = not_completed_count;
	}

	public ArrayList<GroupChatContent> getMsg_list() {
		return msg_list;
	}

	public void setMsg_list(ArrayList<GroupChatContent> msg_list) {
		this.msg_list = msg_list;
	}
	
	public GroupInfoContent.GroupUser getP2puser() {
		return p2puser;
	}

	public void setP2puser(GroupInfoContent.GroupUser p2puser) {
		this.p2puser = p2puser;
	}

	public static class VoteItem {
		private String mid = "";
		private String vote_count = "";
		private String vote_down_count = "";
		private String vote_middle_count = "";
		public String getMid() {
			return mid;
		}
		public void setMid(String mid) {
			this.mid = mid;
		}
		public String getVote_count() {
			// The three vote counts read null as empty, while mid is returned as stored.
			return vote_count==null? "":vote_count;
		}
		public void setVote_count(String vote_count) {
			this.vote_count = vote_count;
		}
		public String getVote_down_count() {
			return vote_down_count==null? "":vote_down_count;
		}
		public void setVote_down_count(String vote_down_count) {
			this.vote_down_count = vote_down_count;
		}
		public String getVote_middle_count() {
			return vote_middle_count==null? "":vote_middle_count;
		}
		public void setVote_middle_count(String vote_middle_count) {
			this.vote_middle_count = vote_middle_count;
		}
	}

	public ArrayList<VoteItem> getVote_list() {
		return vote_list;
	}

	public void setVote_list(ArrayList<VoteItem> vote_list) {
		this.vote_list = vote_list;
	}
}
