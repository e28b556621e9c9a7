/*
 * Holds one member's profile: the outer object carries a single MemberDetailInfo in data, which
 * stays null until setData is called. MemberDetailInfo gathers contact and identity strings,
 * bound-account nicknames and flags, notice settings, a current status, an attendance item and
 * lists of emails and phones. It can cross a Parcel, but only a fixed set of twelve strings is
 * written and read back. UserCheckinStatusContent is a separate Serializable holder for a check-in
 * time, a status and a list of uids. The contact and identity getters turn null into an empty
 * string, while the bound-account and notice getters return the field as stored.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class MemberInfoContent extends BaseContent {
	/**
	 * Implements Serializable with a fixed serialVersionUID, so changing its fields changes which
	 * previously serialized copies can still be read into it.
	 */
	public static class UserCheckinStatusContent implements Serializable {
		private static final long serialVersionUID = 5137897427454902741L;
		private String datetime;
		private String status;
		/**
		 * Starts as an empty list rather than null, so getBirthday_uids returns a usable list
		 * unless setBirthday_uids was given null; the getter hands out the live list, so adding to
		 * it changes this object.
		 */
		private ArrayList<String> birthday_uids = new ArrayList<String>();

		public UserCheckinStatusContent() {
			datetime = "";
			status = "";
		}

		/**
		 * Returns an empty string when datetime is null, which only happens after
		 * setDatetime(null) because the constructor starts it at an empty string.
		 */
		public String getDatetime() {
			return datetime != null ? datetime : "";
		}

		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}

		public String getStatus() {
			return status != null ? status : "";
		}

		public void setStatus(String status) {
			this.status = status;
		}
		
		public ArrayList<String> getBirthday_uids() {
			return birthday_uids;
		}

		public void setBirthday_uids(ArrayList<String> birthday_uids) {
			this.birthday_uids = birthday_uids;
		}
	}

	/**
	 * Parcelable so it can be passed between Android components; the Parcel form carries only the
	 * twelve strings written in writeToParcel, and every other field comes back at its constructor
	 * default.
	 */
	public static class MemberDetailInfo implements Parcelable {
		private String id;

		public String getId() {
			return id != null ? id : "";
		}

		public void setId(String id) {
			this.id = id;
		}

		private String company_role;
		private String user_id;
		private String nickname;
		private String avatar;
		private String tuishiben_id;
		private String title;
		private String phoneno;
		private String weixin;
		private String qq;
		private String email;
		private String tomato_today;
		private String tomato_total;
		/**
		 * Not set by the constructor, so it is null until setNow_statu is called, and getNow_statu
		 * returns it without a null guard.
		 */
		private UserStatuListContent.UserStatus now_statu;
		private String go_to_work;
		
		/**
		 * Account-binding flags and nicknames start as empty strings, but their getters return the
		 * raw field, so a null passed to a setter reaches callers as null.
		 */
		private String sina_weibo_valid;
		private String sina_nickname;
		private String tencent_weibo_valid;
		private String tencent_nickname;
		private String qq_valid;
		private String qq_nickname;
		private String weixin_valid;
		private String weixin_nickname;
		private String baidu_nickname;
		private String baidu_valid;
		private String google_nickname;
		private String google_valid;
		
		/**
		 * Notice settings follow the same rule: empty by default, returned as stored.
		 */
		private String notice_today_todo;
		private String notice_write_status;
		private String notice_watch_analysis;
		
		/**
		 * Both lists start empty and their getters return the live list; the setters replace the
		 * reference, null included.
		 */
		private ArrayList<UserProfile.EmailCheck> emails_check = new ArrayList<UserProfile.EmailCheck>();
		private ArrayList<String> phones = new ArrayList<String>();
		
		/**
		 * Stays null until setAtd_info is called, so callers must check it before use.
		 */
		private CheckinListContent.CheckinItemContent atd_info = null;
		
		public CheckinListContent.CheckinItemContent getAtd_info() {
			return atd_info;
		}

		public void setAtd_info(CheckinListContent.CheckinItemContent atd_info) {
			this.atd_info = atd_info;
		}

		/**
		 * Sets every String field to an empty string, so both guarded and unguarded getters return
		 * "" on a fresh object; now_statu and atd_info stay null and the two lists keep their
		 * empty initial values.
		 */
		public MemberDetailInfo() {
			id = "";
			company_role = "";
			user_id = "";
			nickname = "";
			avatar = "";
			title = "";
			phoneno = "";
			weixin = "";
			qq = "";
			email = "";
			tomato_today = "";
			tomato_total = "";
			tuishiben_id = "";
			go_to_work = "";
			weixin_nickname = "";
			weixin_valid = "";
			sina_nickname = "";
			sina_weibo_valid = "";
			tencent_nickname = "";
			tencent_weibo_valid = "";
			qq_nickname = "";
			qq_valid = "";
			
			baidu_nickname = "";
			baidu_valid = "";
			google_nickname = "";
			google_valid = "";
			
			notice_today_todo = "";
			notice_write_status = "";
			notice_watch_analysis = "";
		}

		/**
		 * Android looks up this static CREATOR field to rebuild instances; createFromParcel and
		 * newArray hand off to the two helper methods below.
		 */
		public static final Parcelable.Creator<MemberDetailInfo> CREATOR = new Parcelable.Creator<MemberDetailInfo>() {
			public MemberDetailInfo createFromParcel(Parcel parcel) {
				return parseMemberInfo(parcel);
			}

			public MemberDetailInfo[] newArray(int size) {
				return newMemberInfoArray(size);
			}

			// Reads strings in exactly the order writeToParcel writes them: company_role, user_id,
			// nickname, avatar, title, phoneno, weixin, qq, email, tomato_today, tomato_total,
			// tuishiben_id. Adding or reordering a field on one side without the other shifts
			// every later value into the wrong setter. id is not in the stream, so a rebuilt
			// object keeps the constructor's empty id.
			public MemberDetailInfo parseMemberInfo(Parcel parcel) {
				MemberDetailInfo info = new MemberDetailInfo();
				info.setCompany_role(parcel.readString());
				info.setUser_id(parcel.readString());
				info.setNickname(parcel.readString());
				info.setAvatar(parcel.readString());
				info.setTitle(parcel.readString());
				info.setPhoneno(parcel.readString());
				info.setWeixin(parcel.readString());
				info.setQq(parcel.readString());
				info.setEmail(parcel.readString());
				info.setTomato_today(parcel.readString());
				info.setTomato_total(parcel.readString());
				info.setTuishiben_id(parcel.readString());
				return info;
			}

			public MemberDetailInfo[] newMemberInfoArray(int size) {
				return new MemberDetailInfo[size];
			}

		};

		@Override
		public int describeContents() {
			// Returns 0 because only strings are written, with no file descriptors among them.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in parseMemberInfo; a null field is
			// written as null and read back as null, which the guarded getters then show as an
			// empty string.
			dest.writeString(company_role);
			dest.writeString(user_id);
			dest.writeString(nickname);
			dest.writeString(avatar);
			dest.writeString(title);
			dest.writeString(phoneno);
			dest.writeString(weixin);
			dest.writeString(qq);
			dest.writeString(email);
			dest.writeString(tomato_today);
			dest.writeString(tomato_total);
			dest.writeString(tuishiben_id);
		}

		public String getCompany_role() {
			return company_role != null ? company_role : "";
		}

		public void setCompany_role(String company_role) {
			this.company_role = company_role;
		}

		public String getUser_id() {
			return user_id != null ? user_id : "";
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname != null ? nickname : "";
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getAvatar() {
			return avatar != null ? avatar : "";
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getTitle() {
			return title != null ? title : "";
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getPhoneno() {
			return phoneno != null ? phoneno : "";
		}

		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}

		public String getWeixin() {
			return weixin != null ? weixin : "";
		}

		public void setWeixin(String weixin) {
			this.weixin = weixin;
		}

		public String getQq() {
			return qq != null ? qq : "";
		}

		public void setQq(String qq) {
			this.qq = qq;
		}

		public String getEmail() {
			return email != null ? email : "";
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getTomato_today() {
			return tomato_today != null ? tomato_today : "";
		}

		public void setTomato_today(String tomato_today) {
			this.tomato_today = tomato_today;
		}

		public String getTomato_total() {
			return tomato_total != null ? tomato_total : "";
		}

		public void setTomato_total(String tomato_total) {
			this.tomato_total = tomato_total;
		}

		public UserStatuListContent.UserStatus getNow_statu() {
			return now_statu;
		}

		public void setNow_statu(UserStatuListContent.UserStatus now_statu) {
			this.now_statu = now_statu;
		}

		/**
		 * Unlike the contact getters above, this getter and the other account-binding getters
		 * return the field without a null guard.
		 */
		public String getSina_weibo_valid() {
			return this.sina_weibo_valid;
		}

		public void setSina_weibo_valid(String sina_weibo_valid) {
			this.sina_weibo_valid = sina_weibo_valid;
		}

		public String getTencent_weibo_valid() {
			return this.tencent_weibo_valid;
		}

		public void setTencent_weibo_valid(String tencent_weibo_valid) {
			this.tencent_weibo_valid = tencent_weibo_valid;
		}

		public String getQq_valid() {
			return this.qq_valid;
		}

		public void setQq_valid(String qq_valid) {
			this.qq_valid = qq_valid;
		}

		public String getWeixin_nickname() {
			return this.weixin_nickname;
		}

		public void setWeixin_nickname(String weixin_nickname) {
			this.weixin_nickname = weixin_nickname;
		}

		public String getWeixin_valid() {
			return this.weixin_valid;
		}

		public void setWeixin_valid(String weixin_valid) {
			this.weixin_valid = weixin_valid;
		}

		public String getTuishiben_id() {
			return tuishiben_id != null ? tuishiben_id : "";
		}

		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}

		public String getSina_nickname() {
			return sina_nickname;
		}

		public void setSina_nickname(String sina_nickname) {
			this.sina_nickname = sina_nickname;
		}

		public String getTencent_nickname() {
			return tencent_nickname;
		}

		public void setTencent_nickname(String tencent_nickname) {
			this.tencent_nickname = tencent_nickname;
		}

		public String getQq_nickname() {
			return qq_nickname;
		}

		public void setQq_nickname(String qq_nickname) {
			this.qq_nickname = qq_nickname;
		}

		public String getBaidu_nickname() {
			return baidu_nickname;
		}

		public void setBaidu_nickname(String baidu_nickname) {
			this.baidu_nickname = baidu_nickname;
		}

		public String getBaidu_valid() {
			return baidu_valid;
		}

		public void setBaidu_valid(String baidu_valid) {
			this.baidu_valid = baidu_valid;
		}

		public String getGoogle_nickname() {
			return google_nickname;
		}

		public void setGoogle_nickname(String google_nickname) {
			this.google_nickname = google_nickname;
		}

		public String getGoogle_valid() {
			return google_valid;
		}

		public void setGoogle_valid(String google_valid) {
			this.google_valid = google_valid;
		}

		public ArrayList<UserProfile.EmailCheck> getEmails_check() {
			return emails_check;
		}

		public void setEmails_check(ArrayList<UserProfile.EmailCheck> emails_check) {
			this.emails_check = emails_check;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public String getGo_to_work() {
			return go_to_work != null ? go_to_work : "";
		}

		public void setGo_to_work(String go_to_work) {
			this.go_to_work = go_to_work;
		}

		public String getNotice_today_todo() {
			return notice_today_todo;
		}

		public void setNotice_today_todo(String notice_today_todo) {
			this.notice_today_todo = notice_today_todo;
		}

		public String getNotice_write_status() {
			return notice_write_status;
		}

		public void setNotice_write_status(String notice_write_status) {
			this.notice_write_status = notice_write_status;
		}

		public String getNotice_watch_analysis() {
			return notice_watch_analysis;
		}

		public void setNotice_watch_analysis(String notice_watch_analysis) {
			this.notice_watch_analysis = notice_watch_analysis;
		}
		
		
	}
	/**
	 * Null until setData is called; getData returns it unchanged, so callers must check for null.
	 */
	private MemberDetailInfo data;

	public MemberInfoContent() {
		data = null;
	}

	public void setData(MemberDetailInfo data) {
		this.data = data;
	}

	public MemberDetailInfo getData() {
		return data;
	}
}
