/*
 * Models a chat group or organization department as a tree of GroupInfo nodes, each holding a
 * member list of GroupUser entries and child departments in group_subs, wrapped for transport by
 * GroupInfoContent. Display fields such as nickname and avatar are resolved through
 * ChatDataManager's global user map, so the data registered there by addGroupUser changes what
 * getters return. Department lookups mostly start from ChatDataManager's current group rather than
 * from the instance they are called on. Role queries walk the tree recursively and pass a found
 * flag back through the bIsFindDep field. Both the group and user types sort by the first
 * character of their name, converted with PinyinUtil.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.smart.base.CommonUtils;
import com.smart.base.PinyinUtil;
import com.smart.service.ChatDataManager;
import com.segment.util.CharUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Envelope around one GroupInfo; parceling writes only that nested object.
 */
public class GroupInfoContent extends BaseContent implements Parcelable, Cloneable{

	public GroupInfoContent() {
	};
	
	/**
	 * Stays null until setData is called, so getData can return null.
	 */
	private GroupInfo data= null;
	
	public void setData(GroupInfo data) {
		this.data = data;
	}
	
	public GroupInfo getData() {
		return data;
	}
	
	/**
	 * Vote record holding two strings, a mid and its vote_count, both defaulting to empty.
	 */
	public static class VoteList implements Serializable {
		private static final long serialVersionUID = -4463666243053045950L;
		
		private String mid="";
		private String vote_count="";
		public String getMid() {
			return mid;
		}
		public void setMid(String mid) {
			this.mid = mid;
		}
		public String getVote_count() {
			return vote_count;
		}
		public void setVote_count(String vote_count) {
			this.vote_count = vote_count;
		}
	}
	
	/**
	 * Member of a group, parcelable and serializable; ordering by compareTo depends on
	 * getNickname, which consults ChatDataManager's user map.
	 */
	public static class GroupUser implements Parcelable, Serializable, Cloneable, Comparable<GroupUser>{

		private static final long serialVersionUID = -351378824600386121L;
		
		private String user_id="";
		private String nickname="";						//用户昵称
		private String nickname_en="";
		private String group_nickname = "";            // 群内昵称
	    private String group_nickname_en = "";
		private String avatar="";						//用户头像
		private int user_role=0;							//用户类型，0为普通成员
		private int registered=0;
		private String group_id="";
		private String created = "";
		private String statu =""; 
		private String duration="";
		private String progress="";
		private String complete_templet_id="";
		private String who_add="";
		private boolean isDisable=false;
		private boolean isSelected = false;
	    private String group_hint="";
		private String name_hint="";
		private String phone="";
		private String email="";
		/**
		 * Starts as an empty list so the parcel creator can read the string list straight into
		 * getNotice_set().
		 */
		private ArrayList<String> notice_set = new ArrayList<String>();
		private long tomato_time=0;
		private String tuishiben_id="";
		private String phoneno="";
		private boolean isExpend = false;
		/**
		 * Defaults to "0", and the getter also maps null to "0".
		 */
		private String approverHintStatus = "0";
		
		public boolean isExpend() {
			return isExpend;
		}

		public void setExpend(boolean isExpend) {
			this.isExpend = isExpend;
		}
		
		public String getComplete_templet_id(){return complete_templet_id==null?"":complete_templet_id; }
		public void setComplete_templet_id(String complete_templet_id){this.complete_templet_id = complete_templet_id; }

		public String getApproverHintStatus() {
			return approverHintStatus==null?"0":approverHintStatus;
		}

		public void setApproverHintStatus(String approverHintStatus) {
			this.approverHintStatus = approverHintStatus;
		}

		/**
		 * Shallow clone with one exception: notice_set is copied so the clone can add or remove
		 * notices without touching the original's list.
		 */
		@Override
		public Object clone() {
			try {
				GroupUser user	= (GroupUser)super.clone();
				if(this.notice_set!=null)
				{
					user.notice_set = (ArrayList<String>)this.notice_set.clone();
				}
				return user;
			} catch (CloneNotSupportedException e) {
				// Cannot normally happen because the class implements Cloneable, so it is turned
				// into an unchecked error.
				throw new InternalError(e.toString());
			}
		}
		
		public String getUser_id() {
			return user_id==null?"":user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		 //优先取最新的群中用户昵称
		public String getNickname() {
			// The global entry wins only if its raw nickname is non-empty; otherwise this
			// instance's own nickname, or the removed-user placeholder when that is also empty, is
			// returned, so the result is never empty.
			GroupUser nuser=ChatDataManager.getInstance().getGroupUser(user_id);
			if(nuser!=null&&nuser.nickname!=null&&!nuser.nickname.equals(""))
				return nuser.getRealNickname();
			else
				return nickname!= null && !nickname.equals("")? nickname:"被移除用户";
		}
		public String getRealNickname(){
			// Ignores the global map; same placeholder rule as getNickname's fallback.
			return nickname!= null && !nickname.equals("")? nickname:"被移除用户";
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public String getNickname_en() {
			return nickname_en==null?"":nickname_en;
		}
		public void setNickname_en(String nickname_en) {
			this.nickname_en = nickname_en;
		}
		 //优先取最新头像
		public String getAvatar() {
			// Unlike getNickname, any global entry wins even if its avatar is empty, in which case
			// "" is returned.
			GroupUser nuser=ChatDataManager.getInstance().getGroupUser(user_id);
			if(nuser!=null)
				return nuser.getRealAvatar();
			else
				return getRealAvatar();
		}
		public String getRealAvatar() {
			// Null gives "", any other value is passed through CommonUtils.getThumbnailUrl.
			return avatar==null?"":CommonUtils.getThumbnailUrl(avatar);
		}
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public String getGroup_id() {
			return group_id==null?"":group_id;
		}
		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}
		public String getCreated() {
			return created==null?"":created;
		}
		public void setCreated(String created) {
			this.created = created;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Field order here must match CREATOR.createFromParcel exactly; who_add, isDisable,
		 * isSelected, tuishiben_id, phoneno and isExpend are not written and come back as
		 * defaults.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(user_id);
			dest.writeString(nickname);
			dest.writeString(nickname_en);
			dest.writeString(group_nickname);
			dest.writeString(group_nickname_en);
			dest.writeString(avatar);
			dest.writeInt(user_role);
			dest.writeInt(registered);
			dest.writeString(group_id);
			dest.writeString(created);
			dest.writeString(statu);
			dest.writeString(group_hint);
			dest.writeString(name_hint);
			dest.writeString(phone);
			dest.writeString(email);
			dest.writeStringList(notice_set);
			dest.writeLong(tomato_time);
			dest.writeString(duration);
			dest.writeString(progress);
			dest.writeString(complete_templet_id);
			dest.writeString(approverHintStatus);
		}
		
		
		public GroupUser(){}
		
		/**
		 * Reads the fields back in the same order writeToParcel wrote them, using setters so nulls
		 * are stored as read.
		 */
		public static final Parcelable.Creator<GroupUser> CREATOR = new Parcelable.Creator<GroupUser>(){
			public GroupUser createFromParcel(Parcel in) {
				GroupUser user = new GroupUser();
				user.setUser_id(in.readString());
				user.setNickname(in.readString());
				user.setNickname_en(in.readString());
				user.setGroup_nickname(in.readString());
				user.setGroup_nickname_en(in.readString());
				user.setAvatar(in.readString());
				user.setUser_role(in.readInt());
				user.setRegistered(in.readInt());
				user.setGroup_id(in.readString());
				user.setCreated(in.readString());
				user.setStatu(in.readString());
				user.setGroup_hint(in.readString());
				user.setName_hint(in.readString());
				user.setPhone(in.readString());
				user.setEmail(in.readString());
				// Fills the list created by the field initializer rather than replacing it.
				in.readStringList(user.getNotice_set());
				user.setTomato_time(in.readLong());
				user.setDuration(in.readString());
				user.setProgress(in.readString());
				user.setComplete_templet_id(in.readString());
				user.setApproverHintStatus(in.readString());
				return user;
			}
			public GroupUser[] newArray(int size) {
				return new GroupUser[size];
			}
		};

		public int getUser_role() {
			return user_role;
		}

		public void setUser_role(int user_role) {
			this.user_role = user_role;
		}

		public int getRegistered() {
			return registered;
		}

		public void setRegistered(int registered) {
			this.registered = registered;
		}

		public void setGroup_nickname(String group_nickname) {
			this.group_nickname = group_nickname;
		}

		public String getGroup_nickname() {
			return group_nickname==null?"":group_nickname;
		}
		
		public void setGroup_nickname_en(String group_nickname_en) {
			this.group_nickname_en = group_nickname_en;
		}

		public String getGroup_nickname_en() {
			return group_nickname_en==null?"":group_nickname_en;
		}

		public String getStatu() {
			return statu==null?"":statu;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

		public String getPhoneno() {
			return phoneno==null?"":phoneno;
		}

		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}

		/**
		 * Compares the first character of each display nickname after PinyinUtil conversion and
		 * uppercasing; numbers sort first, then anything that is neither digit nor letter or
		 * Hanzi, then letters and Hanzi by string order.
		 */
		@Override
		public int compareTo(GroupUser another) {
			int ret=0;
			// getNickname never returns an empty string, so substring(0, 1) always has a character
			// to take.
			String c1 = PinyinUtil.toPinyin(this.getNickname().substring(0, 1)).toUpperCase();
			String c2 = PinyinUtil.toPinyin(another.getNickname().substring(0, 1)).toUpperCase();
			// Two numeric keys compare by value, e.g. "3" against "7" gives -1.
			if (CommonUtils.isNumeric(c1) && CommonUtils.isNumeric(c2)){
				int i1= CommonUtils.parseIntOrDefault(c1, 0);
				int i2= CommonUtils.parseIntOrDefault(c2, 0);
				if(i1<i2)
					ret= -1;
				else if (i1== i2)
					ret= 0;
				else
					ret= 1;
			}
			else if (CommonUtils.isNumeric(c1)){
				ret= -1 ;  //数字排在前面
			}
			else if (CommonUtils.isNumeric(c2)){
				ret= 1 ;  //数字排在前面
			}
			else if( CharUtil.isLetterOrHanzi(c1.charAt(0)) || CharUtil.isLetterOrHanzi(c2.charAt(0))){   //英文或汉字排在数字后面
					if (!CharUtil.isLetterOrHanzi(c1.charAt(0)))  
						ret= -1 ;     		//不是英文或汉字排在前面
					else if (!CharUtil.isLetterOrHanzi(c2.charAt(0)))  
						ret= 1 ;     		//不是英文或汉字排在前面
					else
						ret=c1.compareTo(c2);
				}
			// Two keys that are neither numeric nor letters or Hanzi stay 0, so their relative
			// order is left to the sort.
			return ret;
		}

		public boolean isDisable() {
			return isDisable;
		}

		public void setDisable(boolean isDisable) {
			this.isDisable = isDisable;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public String getEmail() {
			return email==null?"":email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPhone() {
			return phone==null?"":phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getName_hint() {
			return name_hint==null?"":name_hint;
		}

		public void setName_hint(String name_hint) {
			this.name_hint = name_hint;
		}

		public String getGroup_hint() {
			return group_hint==null?"":group_hint;
		}

		public void setGroup_hint(String group_hint) {
			this.group_hint = group_hint;
		}

		public void setWho_add(String who_add) {
		   this.who_add = who_add;
		}
		
		public String getWho_add(){
			return who_add==null?"":who_add;		
		}

		public void setNotice_set(ArrayList<String> notice_set) {
		   this.notice_set = notice_set;
		}
		
		public ArrayList<String> getNotice_set(){
			return notice_set;
		}

		public long getTomato_time() {
			return tomato_time;
		}

		public void setTomato_time(long tomato_time) {
			this.tomato_time = tomato_time;
		}

		public String getTuishiben_id() {
			return tuishiben_id==null?"":tuishiben_id;
		}

		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}
	    
	    public String getDuration() {
			// Null or empty becomes "0".
			return duration!=null&&!duration.equals("")?duration:"0";
		}

		public void setDuration(String duration) {
			this.duration = duration;
		}
        
		//已完成时进度为100
		public String getProgress() {
			// A "5-complete" status forces "100" whatever progress holds; otherwise null or empty
			// progress becomes "0".
			return getStatu().equals("5-complete")?"100":
				progress!=null&&!progress.equals("")?progress:"0";
		}
	
		public void setProgress(String progress) {
			this.progress = progress;
		}
	}

	/**
	 * Group or department node; group_subs forms the department tree and p2puser, when set, turns
	 * it into a one-to-one chat whose name, picture and id come from that user.
	 */
	public static class GroupInfo extends BaseContent implements Parcelable, Serializable, Cloneable, Comparable<GroupInfo>{
		
		private static final long serialVersionUID = -4697787007069606671L;
		private String group_name="";
		private String creator="";
		private String creator_nickname = "";
		private String creator_group_nickname = "";
		private String group_pic="";
		private String created="";
		private String group_id="";
		private String creator_date = "";
		private String completed_count ="";
		/**
		 * Null until set or until getGroup_users creates it on demand.
		 */
		private ArrayList<GroupUser> group_users= null;
		private ArrayList<GroupChatContent> msg_list= null;
		private ArrayList<VoteList> vote_list=null;
		private GroupUser p2puser= null;
		private String last_msg_time = "";
		private String msg_count;
	    private String set_top = "";		
	    private String group_payed_time ="";				//群付费到期时间
	    private ArrayList<GroupInfo> group_subs=null;
	    private ArrayList<String> to_group_ids=null;
	    private String another_uid="";	
		private String group_special="";					//群特别标记：no_group=无部门群
		private String person_num="";						//群人数
		private String parent_id="";						//所属父群(部门)ID
		private String groups_version="";					//群集合版本号
		private String is_temp="";						    //是否为临时群
		/**
		 * Set by _getParentUserRole when the recursion reaches this group; reset at the start of
		 * each getParentUserRole call so an earlier search's result does not leak in.
		 */
		private boolean bIsFindDep = false;
		
		public String getParent_id() {
			return parent_id==null?"":parent_id;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public String getGroup_name() {
			// For a p2p chat the name is the other user's resolved nickname, never the stored
			// group_name.
			return p2puser==null?
				(group_name==null?"":group_name)
				:p2puser.getNickname();
		}

		public void setGroup_name(String group_name) {
			this.group_name = group_name;
		}

		public GroupInfo(){}
		
		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}

		public String getCreator_nickname() {
			return creator_nickname;
		}

		public void setCreator_nickname(String creator_nickname) {
			this.creator_nickname = creator_nickname;
		}

		public String getCreator_group_nickname() {
			return creator_group_nickname;
		}

		public void setCreator_group_nickname(String creator_group_nickname) {
			this.creator_group_nickname = creator_group_nickname;
		}

		public String getGroup_pic() {
			// For a p2p chat the picture comes from the user's getAvatar, which may consult the
			// global map.
			return p2puser==null?group_pic:p2puser.getAvatar();
		}

		public void setGroup_pic(String group_pic) {
			this.group_pic = group_pic;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getPerson_num() {
			// Derived from the member list size, e.g. 12 members gives "12", and "0" when the list
			// is null.
			String strnum="0";
			if(group_users!=null)
				strnum=""+group_users.size();
			return strnum;
		}

		public void setPerson_num(String person_num) {
			this.person_num = person_num;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(group_name);
			dest.writeString(group_id);
			dest.writeString(group_special);
			dest.writeTypedList(group_users);
		}
		
		public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>(){

			public GroupInfo createFromParcel(Parcel in) {
					GroupInfo info = new GroupInfo();
					info.setGroup_name(in.readString());
					info.setGroup_id(in.readString());
					info.setGroup_special(in.readString());
					// getGroup_users creates the list on the fresh object, so readTypedList has a
					// list to append into.
					in.readTypedList(info.getGroup_users(), GroupUser.CREATOR);
					return info;
			}
			
			public GroupInfo[] newArray(int size) {
				return new GroupInfo[size];
			}

		};

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getGroup_id() {
			// A p2p chat with a user whose id is "42" reports "p2p_42" regardless of the stored
			// group_id.
			return p2puser==null? 
				(group_id==null?"":group_id)
				:"p2p_"+p2puser.getUser_id();
		}

		public ArrayList<GroupUser> getGroup_users() {
			// Creates and keeps an empty list on first access, so callers always receive a list
			// they can add to.
			if (group_users==null)
				group_users= new ArrayList<GroupUser>();
			return group_users;
		}

		public void setGroup_users(ArrayList<GroupUser> group_users) {
			this.group_users = group_users;
		}

		public String getCreator_date() {
			return creator_date;
		}

		public void setCreator_date(String creator_date) {
			this.creator_date = creator_date;
		}

		public void setMsg_list(ArrayList<GroupChatContent> msg_list) {
			this.msg_list = msg_list;
		}
		
		public ArrayList<GroupChatContent> getMsg_list() {
			return msg_list;
		}

		public void setLast_msg_time(String last_msg_time) {
			this.last_msg_time = last_msg_time;
		}

		public String getLast_msg_time() {
			return last_msg_time;
		}

		public String getMsg_count() {
			return msg_count;
		}

		public void setMsg_count(String msg_count) {
			this.msg_count = msg_count;
		}
		@JSONField(serialize = false)
		public ArrayList<GroupUser> getAdminUsers()
		{
			// Collects members whose role is not 0, i.e. anyone other than an ordinary member;
			// always returns a new list, empty when there are no members.
			ArrayList<GroupUser> listManager= new ArrayList<GroupUser>();;
			if (group_users != null){
				for (GroupUser user : group_users) {
					if (user.getUser_role() != 0)
						listManager.add(user); 
				}
			}
			return listManager;
		}
		
		@JSONField(serialize = false)
		public ArrayList<GroupUser> getCurrentOrUpAdminUsers()
		{
			ArrayList<GroupUser> currentOrUpAdminUsers= new ArrayList<GroupUser>();
			// Walks up through parent_id, resolved in ChatDataManager's current group tree, until
			// a level with non-ordinary members is found or no parent can be resolved, in which
			// case the empty list stays.
			currentOrUpAdminUsers= getAdminUsers();		//获取当前管理员
			if (currentOrUpAdminUsers.isEmpty()){ 		//查看是否有上层管理员
				GroupInfo father=getDepartment(getParent_id());
				if(father!=null)
					currentOrUpAdminUsers=father.getCurrentOrUpAdminUsers();
			}
			return currentOrUpAdminUsers;
		}
		
		/**
		 * Linear search of direct members only; returns the first match or null, and never looks
		 * into sub-departments.
		 */
		public GroupUser getUser(String id){
			if(group_users!=null)
			{
				for(GroupUser user : group_users){
					if(user.getUser_id().equals(id))
						return user;					
				}
			}
			return null;
		}
		
 		//判断该用户是否在本群中
		 public boolean isUserInGroup(String myuid){
		      if(group_users!=null){
		   		for(GroupUser user : group_users){
					if(user.getUser_id().equals(myuid))
					{
						return true;					
					}
				}
			}
		    return false;
		 }

		 public void setP2puser(GroupUser p2puser) {
			this.p2puser = p2puser;
		 }

		 public GroupUser getP2puser() {
			return p2puser;
		 }

		 public String getCompleted_count() {
			return completed_count==null?"0":completed_count;
		 }

		 public void setCompleted_count(String completed_count) {
			this.completed_count = completed_count;
		 }
		 
		 //按名字排序
		 @Override
		 public int compareTo(GroupInfo another) {
			// Same first-character ordering as GroupUser.compareTo, applied to getGroup_name,
			// which may be a p2p user's nickname.
			int ret=0;
			String n1 = this.getGroup_name();
			String n2 = another.getGroup_name();
			// An empty name sorts before any non-empty one, and two empty names are equal; this
			// also keeps substring(0, 1) below from running on an empty string.
			if (n1.equals("") || n2.equals(""))
				return n1.equals("") ? (n2.equals("") ? 0 : -1) : 1;
			String c1 = PinyinUtil.toPinyin(n1.substring(0, 1)).toUpperCase();
			String c2 = PinyinUtil.toPinyin(n2.substring(0, 1)).toUpperCase();
			if (CommonUtils.isNumeric(c1) && CommonUtils.isNumeric(c2)){
				int i1= CommonUtils.parseIntOrDefault(c1, 0);
				int i2= CommonUtils.parseIntOrDefault(c2, 0);
				if(i1<i2)
					ret= -1;
				else if (i1== i2)
					ret= 0;
				else
					ret= 1;
			}
			else if (CommonUtils.isNumeric(c1)){
				ret= -1 ;  //数字排在前面
			}
			else if (CommonUtils.isNumeric(c2)){
				ret= 1 ;  //数字排在前面
			}
			else if( CharUtil.isLetterOrHanzi(c1.charAt(0)) || CharUtil.isLetterOrHanzi(c2.charAt(0))){   //英文或汉字排在数字后面
					if (!CharUtil.isLetterOrHanzi(c1.charAt(0)))  
						ret= -1 ;     		//不是英文或汉字排在前面
					else if (!CharUtil.isLetterOrHanzi(c2.charAt(0)))  
						ret= 1 ;     		//不是英文或汉字排在前面
					else
						ret=c1.compareTo(c2);
				}
			return ret;
		 }
		 
		//置顶标记
		 public void setSet_top(String set_top) {
			this.set_top = set_top;
		}

		public String getSet_top() {
			return set_top==null?"":set_top;
		}

		public void setVote_list(ArrayList<VoteList> vote_list) {
			this.vote_list = vote_list;
		}

		public ArrayList<VoteList> getVote_list() {
			return vote_list;
		}

		//获取群付费到期时间
		public String getGroup_payed_time() {
			return group_payed_time==null?"":group_payed_time;
		}

		//设置群付费到期时间
		public void setGroup_payed_time(String group_payed_time) {
			this.group_payed_time = group_payed_time;
		}
		
		//判断群是否过期，过期返回false
		public boolean checkProfessionalValid()
		{
			// A p2p chat is always valid; otherwise the paid-until time must be non-empty and
			// CommonUtils.daysFromToday must give zero or more for it.
			return getP2puser() != null 
					|| !getGroup_payed_time().equals("") &&
					        CommonUtils.daysFromToday(getGroup_payed_time())>=0;
		}

		public ArrayList<GroupInfo> getGroup_subs() {
			return group_subs;
		}

		public void setGroup_subs(ArrayList<GroupInfo> group_subs) {
			this.group_subs = group_subs;
		}
		
		public String getGroup_special() {
			return group_special==null?"":group_special;
		}

		public void setGroup_special(String group_special) {
			this.group_special = group_special;
		}

		//获取自己所在的部门，父部门如果也属于，则优先获取父部门
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getTopGroups(String myuid){
			// Returns the highest departments on each branch that list the user directly; once a
			// node matches, its subtree is not searched, e.g. a user in A and A's child B yields
			// only A.
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			if(isUserInGroup(myuid)){
				groups.add(this);
			}else{
				if(getGroup_subs()!=null){
					for (GroupInfo dep : getGroup_subs()) {
						groups.addAll(dep.getTopGroups(myuid));
					}
				}
			}
			return groups;
		}
		
		//获取所有下级部门(不包括自己)
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getChildGroups(){
			// Pre-order list of every descendant department, excluding this node itself.
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			if(getGroup_subs()!=null){
				for (GroupInfo dep : getGroup_subs()) {
					groups.addAll(_getChildGroups(dep));
				}
			}
			return groups;
		}
		/**
		 * Adds dep first, then each subtree in list order, so parents always precede their
		 * children.
		 */
		private ArrayList<GroupInfo> _getChildGroups(GroupInfo dep){
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			groups.add(dep);
			if(dep.getGroup_subs()!=null){
				for (GroupInfo sub : dep.getGroup_subs()) {
					groups.addAll(_getChildGroups(sub));
				}
			}
			return groups;
		}
		
		//从当前总群开始获取该用户所属的所有部门
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getBelongGroups(String myuid){
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			// Searches from ChatDataManager's current group, not from this instance; a null
			// current group gives an empty list.
			GroupInfo curGroup=ChatDataManager.getInstance().getCurrentGroupInfo();
			if(curGroup!=null)
				_getBelongGroups(curGroup,myuid,groups);
			return groups;
		}
		private void _getBelongGroups(GroupInfo dep, String myuid, ArrayList<GroupInfo> groups){
			// Membership is tested on direct members only; every matching node in the tree is
			// added, in pre-order.
			if(dep.getUserRole(myuid)!=null)
				groups.add(dep);
			if(dep.getGroup_subs()!=null){
				for (GroupInfo sub : dep.getGroup_subs()) {
					_getBelongGroups(sub,myuid,groups);
				}
			}
		}
		
		//获取该用户所属的部门及其所有下级部门
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getBelongAndDownGroups(String myuid){
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			// Starts at this node with the flag off; the flag turns on at the first department
			// that lists the user and then stays on for that whole subtree.
			_getBelongAndDownGroups(this,myuid,groups,false);
			return groups;
		}
		
		private void _getBelongAndDownGroups(GroupInfo dep, String myuid, ArrayList<GroupInfo> groups, boolean isBelongGroup){
			// Once an ancestor matched, descendants are added even if the user is not among their
			// members.
			if(isBelongGroup)	//如果属于或已经加入下级,那么所有下层都属于.
			{
				groups.add(dep);
			}
			else if(dep.getUserRole(myuid)!=null) //说明属于，下级都属于
			{
				groups.add(dep);
				isBelongGroup = true;
			}
			if(dep.getGroup_subs()!=null){
				for (GroupInfo sub : dep.getGroup_subs()) {
					_getBelongAndDownGroups(sub,myuid,groups,isBelongGroup);
				}
			}
		}
		//获取该用户管理的部门
		@JSONField(serialize = false)
		public ArrayList<GroupInfo> getManagerGroups(String myuid){
			ArrayList<GroupInfo> manages = new ArrayList<GroupInfo>();
			for(GroupInfo group : getBelongGroups(myuid))
			{
				String role= group.getUserRole(myuid);
				// getBelongGroups only returns groups where the user's role is non-null, so role
				// cannot be null here; "2" is the value treated as manager.
				if(role.equals("2"))
					manages.add(group);
			}
			return manages;
		}
		@JSONField(serialize = false)
		public GroupInfo getDepartment(String departId){
			//departId为空则返回null
			return departId != null && !departId.equals("")? _getDepartment(ChatDataManager.getInstance().getCurrentGroupInfo(),departId):null;
		}
		//检查所有的选中ID是否都在组织中
		public boolean checkAllInGroup(ArrayList<GroupUser> selectIds)
		{
			// A null or empty selection counts as all present; any selected id missing from the
			// direct members returns false at once.
			if(selectIds!=null)
			{
				for(GroupUser sel : selectIds)
				{
					GroupUser user = getUser(sel.getUser_id());
					if(user==null)
						return false;
				}
			}
			return true;
		}
		@JSONField(serialize = false)
		public GroupInfo getNoDepartment()
		{
			// Looks only at the current group's direct children for the "no_group" marker and
			// returns the first one found.
			GroupInfo curGroup=ChatDataManager.getInstance().getCurrentGroupInfo();
			if(curGroup==null || curGroup.getGroup_subs()==null) return null;
			for(GroupInfo sub: curGroup.getGroup_subs())
			{
				if(sub.getGroup_special().equals("no_group")) return sub;
			}
			return null;
		}
		
		/**
		 * Depth-first, returning the first node whose getGroup_id equals departId, so a p2p node
		 * matches on its "p2p_" id.
		 */
		private GroupInfo _getDepartment(GroupInfo group, String departId){
			GroupInfo dep = null;
			if(!group.getGroup_id().equals(departId))
			{
				if(group.getGroup_subs()!=null)
				{
					for (GroupInfo sub : group.getGroup_subs()) 
					{
						dep = _getDepartment(sub,departId);
						if(dep!=null)
							break;
					}
				}
			}
			else
				dep = group;
			return dep;
		}
		
		public void delDepartment(String departId)
		{
			// Removal needs both the department and its parent to resolve in the current tree; a
			// top-level department without a resolvable parent is left in place.
			GroupInfo dep = getDepartment(departId);
			if (dep!=null)
			{
				GroupInfo parentGroup = getDepartment(dep.getParent_id());
				if(parentGroup!=null && parentGroup.getGroup_subs()!=null)
				{
					for(int i=0;i<parentGroup.getGroup_subs().size();i++)
					{
						GroupInfo subGroup = parentGroup.getGroup_subs().get(i);
						if(subGroup.getGroup_id().equals(departId))
						{
							// Removes only the first child with that id and stops, so the index
							// loop never continues past a removal.
							parentGroup.getGroup_subs().remove(i);
							break;
						}
					}
				}
			}
		}
		
		//返回角色0-2，null为非该部门成员
		@JSONField(serialize = false)
		public String getUserRole(String uid){
			GroupUser user = getUser(uid);
			// Returns the role as text, e.g. 2 becomes "2", or null when the user is not a direct
			// member.
			return user==null?null:""+user.getUser_role();
		}
		
		public boolean isCurGroupManagerOrUpGroupMem(String uid)
		{
			String upRole = getUserRole(uid);
			String downRole = getParentUserRole(uid, false);
			// True when the user is a manager ("2") here, or when getParentUserRole without the
			// local lookup finds any role on the path above this group.
			return (downRole!=null||(upRole!=null&&upRole.equals("2")));
		}
		//递归查找当前群所在部门是否存在非直接父群,并判断该用户是否为顶头上司
		//如果属于直接父群及其他群，如果是管理员也返回管理员
		@JSONField(serialize = false)
		public String getParentUserRole(String uid, boolean bUseLocalDB)
		{
			// Must be cleared before the recursion, which sets it on finding this group.
			bIsFindDep = false;
			String role = null;
			GroupInfo curGroup=ChatDataManager.getInstance().getCurrentGroupInfo();
			if(curGroup==null)
			{
				return role;
			}
			// When this group is itself the current top group there is no parent above it; a role
			// is read only when bUseLocalDB is set.
			if(curGroup.getGroup_id().equals(getGroup_id())) //upgroup与自身group相同
			{
				if(bUseLocalDB)
					role = curGroup.getUserRole(uid);
			}
			else
			{
				role = curGroup.getUserRole(uid);
				// A manager role at the top level is final; otherwise the subtrees are searched
				// for the path down to this group.
				if(role==null || !role.equals("2"))
				{
					if(curGroup.getGroup_subs()!=null)
					{
						for(int i=0;i<curGroup.getGroup_subs().size();i++)
						{
							String subRole = _getParentUserRole(curGroup.getGroup_subs().get(i),uid, bUseLocalDB);
							if(bIsFindDep)
							{
								// The first subtree containing this group ends the loop; a null
								// role from it keeps the top-level role already held.
								if(subRole==null)
									break;
								else
								{
									role = subRole;
									break;
								}
							}
						}
					}
				}
			}
			return role;
		}
		//从指定的群中查找
		@JSONField(serialize = false)
		public String getParentUserRole(String uid, String cgid, boolean bUseLocalDB)
		{
			String role = null;
			bIsFindDep = false;
			// Same search as the two-argument overload, but rooted at the group ChatDataManager
			// returns for cgid.
			GroupInfo curGroup = ChatDataManager.getInstance().getCrmGroup(cgid);
			if(curGroup==null)
			{
				return role;
			}
			if(curGroup.getGroup_id().equals(getGroup_id())) //upgroup与自身group相同
			{
				if(bUseLocalDB)
					role = curGroup.getUserRole(uid);
			}
			else
			{
				role = curGroup.getUserRole(uid);
				if(role==null || !role.equals("2"))
				{
					if(curGroup.getGroup_subs()!=null)
					{
						for(int i=0;i<curGroup.getGroup_subs().size();i++)
						{
							String subRole = _getParentUserRole(curGroup.getGroup_subs().get(i),uid, bUseLocalDB);
							if(bIsFindDep)
							{
								if(subRole==null)
									break;
								else
								{
									role = subRole;
									break;
								}
							}
						}
					}
				}
			}
			return role;
		}
		
		private String _getParentUserRole(GroupInfo dep, String uid, boolean bUseLocalDB)
		{
			String role = null;
			// Reaching this group marks the path as found; its own role is included only when
			// bUseLocalDB is set, otherwise the search starts from null.
			if(dep.getGroup_id().equals(getGroup_id()))
			{
				bIsFindDep = true;
				if(bUseLocalDB)
					role = dep.getUserRole(uid);
			}
			else
			{
				if(dep.getGroup_subs()!=null)
				{
					for(int i=0;i<dep.getGroup_subs().size();i++)
					{
						String subRole = _getParentUserRole(dep.getGroup_subs().get(i),uid, bUseLocalDB);
						if(bIsFindDep)
						{
							// A manager role found lower on the path is passed up unchanged.
							if(subRole!=null && subRole.equals("2"))
							{
								role = subRole;
							}
							else
							{
								// Otherwise this level's role replaces the lower one, falling back
								// to it when the user is not here; e.g. "0" in the direct parent
								// and "1" in the grandparent yields "1".
								role = dep.getUserRole(uid);	//属于直接父群，如果是管理员也返回管理员
								if(role==null)
									role = subRole;
							}
							break;
						}
					}
				}
			}
			return role;
		}
		
		public void addSubDep(GroupInfo subdep)
		{
			if(subdep!=null)
			{
				if(group_subs==null)
					group_subs = new ArrayList<GroupInfo>();
				// Keeps a trailing "no_group" department last: subs [X, NoGroup] plus Y becomes
				// [X, Y, NoGroup].
				if(group_subs!=null && !group_subs.isEmpty() && group_subs.get(group_subs.size()-1).getGroup_special().equals("no_group"))
					group_subs.add(group_subs.size()-1, subdep);		//如果最后一个为"未分组"的，则将非默认部门放在"未分组"部门前面
				else
					group_subs.add(subdep);
			}
		}
		
		@JSONField(serialize = false)
		public GroupInfo getSubDepById(String did)
		{
			// Only direct children are checked, unlike getDepartment, which searches the whole
			// tree.
			if(group_subs!=null && !group_subs.isEmpty())
			{
				for(GroupInfo sub : group_subs)
				{
					if(sub.getGroup_id().equals(did))
						return sub;
				}
			}
			return null;
		}
		//将成员添加到本部门，并同时更新到全局成员中
		public void addGroupUser(GroupUser user) {
			if(user!=null)
			{
				if(group_users==null)
					group_users = new ArrayList<GroupUser>();
				// Removing any entry with the same id first prevents duplicates and moves the user
				// to the end of the list.
				removeGroupUser(user.getUser_id());		//先删除再添加
				group_users.add(user);
				// Also registers the user globally, which changes what getNickname and getAvatar
				// return for every GroupUser with this id.
				ChatDataManager.getInstance().putGroupUser(user); 
			}
		}
		
		public void removeGroupUser(String uid)
		{
			if(group_users==null)return;
			// Removes at most one entry, the first whose id matches; an unknown id leaves the list
			// unchanged.
			for(int i=0;i<group_users.size();i++)
			{
				GroupUser cur = group_users.get(i);
				if(cur.getUser_id().equals(uid))
				{
					group_users.remove(i);
					break;
				}
			}
		}

		public String getGroups_version() {
			return groups_version==null?"":groups_version;
		}

		public void setGroups_version(String groups_version) {
			this.groups_version = groups_version;
		}

		public String getIs_temp() {
			return is_temp==null?"":is_temp;
		}

		public void setIs_temp(String is_temp) {
			this.is_temp = is_temp;
		}
		
		public void setTo_group_ids(ArrayList<String> to_group_ids) {
			   this.to_group_ids = to_group_ids;
			}
		public ArrayList<String> getTo_group_ids(){
			return to_group_ids;
		}
		
		public void setAnother_uid(String another_uid) {
				this.another_uid = another_uid;
			}
		public String getAnother_uid(){
				return another_uid;
		}	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the nested GroupInfo through its own writeToParcel, which carries only its name,
		// id, special marker and members.
		dest.writeParcelable(data, 0);
	}
}
