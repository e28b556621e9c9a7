/*
 * Holds a list of CRM customers, and defines each customer record and the ways to sort it. A
 * customer item keeps contact details, owner and follower ids, attachments, counters and
 * timestamps, mostly as strings whose getters turn null into "". Some methods reach other parts of
 * the app: getShowCompanyname looks up the linked company through ChatDataManager, and
 * equalsPhoneUser matches against a ContactsHelper phone-book contact. CustomerCompartor sorts by
 * recent status change, recent contact or nearest birthday; any other mode string sorts by a
 * first-character key.
 */
package com.smart.content;

import android.text.TextUtils;

import com.segment.util.CharUtil;
import com.smart.base.CommonUtils;
import com.smart.base.ContactsHelper;
import com.smart.base.PinyinUtil;
import com.smart.service.ChatDataManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class CustomerListContent extends BaseContent {

	/**
	 * Stays null until setData is called, and getData returns the stored list itself.
	 */
	private ArrayList<CustomerItemContent> data = null;

	public ArrayList<CustomerItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<CustomerItemContent> data) {
		this.data = data;
	}

	public static class CustomerItemContent extends BaseContent implements
			Serializable, Cloneable {
		private static final long serialVersionUID = 7330487610444230872L;
		// id
		private String id = "";
		// 姓名
		private String name = "";
		// 生日
		private String birthday = "";
		// 阶段
		private String status_str = "";
		// 公司名称
		private String company_name = "";
		// 客户公司id
		private String customer_com_id = "";

		// 职位
		private String position = "";

		// 电话
		private ArrayList<String> phones = null;
		// 邮箱
		private ArrayList<String> emails = null;
		// 负责人id
		private ArrayList<String> owner_uids = null;
		// 关注人ids
		private ArrayList<String> follower_uids = null;

		/**
		 * Kept separate from the files list below; each has its own getter and setter, and neither
		 * updates the other.
		 */
		private ArrayList<String> file_ids = null;
		// 附件列表
		private ArrayList<FileItemContent> files = null;

		private String group_id = "";
		private String remark = "";
		private String created = "";
		private String avatar = "";
		private String source_type = "";

		private String avatar_file_id = "";

		private String status_change_time = "";// 阶段更改时间
		private String latest_wr_time = "";// 最近一次联系时间

		/**
		 * The counts are kept as strings. getWorkrecord_count, getTask_count and
		 * getSale_chance_count map null to "", while getComplete_count returns the raw value.
		 */
		private String workrecord_count = "";

		private String task_count = "";
		private String complete_count = "";
		private String sale_chance_count = "";//销售机会的数量

		/**
		 * Stored as a string, not a boolean, and its getter returns it unchanged, including null.
		 */
		private String is_top_leaders_visible = "";
		
		
		
		public String getIs_top_leaders_visible() {
			return is_top_leaders_visible;
		}

		public void setIs_top_leaders_visible(String is_top_leaders_visible) {
			this.is_top_leaders_visible = is_top_leaders_visible;
		}
		//table_apps 
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = null;
		//扩展信息
		private ArrayList<ShenpiCustomItemContent> ext_info = null;

		private ArrayList<CustomerCommentsItemContent> comments = null;

		/**
		 * This field is public, and the comparator's default mode reads it first; when it is
		 * empty, the comparator builds the key from the name instead.
		 */
		public String pinyin = ""; 

		public String getPinyin() {
	        return pinyin;
	    }

	    public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		
		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() {
			return table_apps;
		}

		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) {
			this.table_apps = table_apps;
		}

		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}

		public String getWorkrecord_count() {
			return workrecord_count == null ? "" : workrecord_count;
		}

		public void setWorkrecord_count(String workrecord_count) {
			this.workrecord_count = workrecord_count;
		}

		public String getComplete_count() {
			return complete_count;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public String getTask_count() {
			return task_count == null ? "" : task_count;
		}

		public void setTask_count(String task_count) {
			this.task_count = task_count;
		}

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(
				ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		/**
		 * The id and name getters map null to "", so callers such as the comparator can call
		 * String methods on the result without a null check.
		 */
		public String getId() {
			return id == null ? "" : id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name == null ? "" : name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getBirthday() {
			return birthday == null ? "" : birthday;
		}

		public void setBirthday(String birthday) {
			this.birthday = birthday;
		}

		/**
		 * Creates and stores an empty list on the first call, so this getter never returns null,
		 * and items a caller adds to the result stay in the record. The other list getters return
		 * null until they are set.
		 */
		public ArrayList<String> getEmails() {
			if (emails == null) {
				emails = new ArrayList<String>();
			}
			return emails;
		}

		public void setEmails(ArrayList<String> emails) {
			this.emails = emails;
		}

		/**
		 * Scans owner_uids for an exact match with id. A null list or a null id gives false.
		 */
		public boolean isCustomerManager(String id) {
			if (owner_uids != null) {
				Iterator it = owner_uids.iterator();
				while (it.hasNext()) {
					String uid = (String) it.next();
					if (uid.equals(id)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Unlike most getters here, this one returns group_id as stored, including null.
		 */
		public String getGroup_id() {
			return group_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public String getRemark() {
			return remark == null ? "" : remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getCreated() {
			return created == null ? "" : created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		/**
		 * Does the same check as isCustomerManager, but against follower_uids.
		 */
		public boolean isCustomerFollower(String id) {
			if (follower_uids != null) {
				Iterator it = follower_uids.iterator();
				while (it.hasNext()) {
					String uid = (String) it.next();
					if (uid.equals(id)) {
						return true;
					}
				}
			}
			return false;
		}

		public String getAvatar() {
			return avatar == null ? "" : avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		/**
		 * Returns the upper-cased pinyin of the name's first character, worked out again on each
		 * call, and ignores the stored pinyin field.
		 */
		public String getFirst_char() {
			String vl = PinyinUtil.toPinyin(getName().substring(0, 1))
					.toUpperCase();
			return vl;
		}

		public String getPosition() {
			return position == null ? "" : position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public ArrayList<String> getOwner_uids() {
			return owner_uids;
		}

		public void setOwner_uids(ArrayList<String> owner_uids) {
			this.owner_uids = owner_uids;
		}

		public ArrayList<String> getFollower_uids() {
			return follower_uids;
		}

		public void setFollower_uids(ArrayList<String> follower_uids) {
			this.follower_uids = follower_uids;
		}

		public ArrayList<String> getFile_ids() {
			return file_ids;
		}

		public void setFile_ids(ArrayList<String> file_ids) {
			this.file_ids = file_ids;
		}

		public String getSource_type() {
			return source_type == null ? "" : source_type;
		}

		public void setSource_type(String source_type) {
			this.source_type = source_type;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		/**
		 * Returns true only when the names match exactly and at least one of the contact's phones
		 * is among this customer's phones. Putting the phones in a HashSet makes each lookup take
		 * constant expected time.
		 */
		public boolean equalsPhoneUser(ContactsHelper.ContactInfo info) {
			if (getName().equals(info.getName())) {
				HashSet<String> all_call_phones = new HashSet<String>();
				all_call_phones.addAll(getPhones());
				Iterator itp = info.getPhones().iterator();
				while (itp.hasNext()) {
					String phone = (String) itp.next();
					if (all_call_phones.contains(phone)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Copies the record through super.clone(). If that call throws CloneNotSupportedException,
		 * the exception is printed and null is returned, so callers must check the result.
		 */
		@Override
		public Object clone() {
			CustomerItemContent o = null;
			try {
				o = (CustomerItemContent) super.clone();
			} catch (CloneNotSupportedException e) {
				System.out.println(e.toString());
			}
			return o;
		}

		public ArrayList<FileItemContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		/**
		 * When a company id is linked, returns the title of the company that ChatDataManager finds
		 * for it, and falls back to company_name when none is found. When there is no id, returns
		 * company_name directly.
		 */
		public String getShowCompanyname() {
			if (!getCustomer_com_id().equals("")) {

				CrmCompanyListContent.CrmCompanyItemContent ace = ChatDataManager.getInstance()
						.findCrmCompanyById(getCustomer_com_id());
				if (ace != null) {
					return ace.getTitle();
				} else {
					return getCompany_name();
				}
			} else {
				return getCompany_name();
			}
		}

		public void setCompany_name(String company_name) {
			this.company_name = company_name;
		}

		/**
		 * Returned as stored, with no mapping of null to "".
		 */
		public String getAvatar_file_id() {
			return avatar_file_id;
		}

		public void setAvatar_file_id(String avatar_file_id) {
			this.avatar_file_id = avatar_file_id;
		}

		public String getStatus_change_time() {
			return status_change_time == null ? "" : status_change_time;
		}

		public void setStatus_change_time(String status_change_time) {
			this.status_change_time = status_change_time;
		}

		public String getLatest_wr_time() {
			return latest_wr_time == null ? "" : latest_wr_time;
		}

		public void setLatest_wr_time(String latest_wr_time) {
			this.latest_wr_time = latest_wr_time;
		}

		/**
		 * Mapped to "" so that getShowCompanyname can test for an empty id without a null check.
		 */
		public String getCustomer_com_id() {
			return customer_com_id == null ? "" : customer_com_id;
		}

		public void setCustomer_com_id(String customer_com_id) {
			this.customer_com_id = customer_com_id;
		}

		public String getSale_chance_count() {
			return sale_chance_count == null ? "" : sale_chance_count;
		}

		public void setSale_chance_count(String sale_chance_count) {
			this.sale_chance_count = sale_chance_count;
		}

		public String getCompany_name() {
			return company_name == null ? "" : company_name;
		}

		public String getStatus_str() {
			return status_str == null ? "" : status_str;
		}

		public void setStatus_str(String status_str) {
			this.status_str = status_str;
		}

		/**
		 * Orders customers by the mode string passed to the constructor. Any string other than the
		 * three mode names selects the first-character ordering.
		 */
		public static class CustomerCompartor implements
				Comparator<CustomerItemContent> {
			private String mType = "";

			public CustomerCompartor(String vl) {
				this.mType = vl;
			}

			@Override
			public int compare(CustomerItemContent o1, CustomerItemContent o2) {
				String first_char1 = "";
				String first_char2 = "";
				// Larger minutesUntil values sort first, because v1 <= v2 returns 1; for example,
				// v1 = 5 and v2 = 20 returns 1, which puts o2 first. An item with no status change
				// time gets Integer.MIN_VALUE, so it sorts after an item that has one. When both
				// lack it, their created times decide.
				if (mType.equals("最近推进")) {
					int v1 = 0;
					int v2 = 0;
					if (o1.getStatus_change_time().equals("")
							&& o2.getStatus_change_time().equals("")) {
						v1 = CommonUtils.minutesUntil(o1.getCreated());
						v2 = CommonUtils.minutesUntil(o2.getCreated());
					} else if (o1.getStatus_change_time().equals("")) {
						v1 = Integer.MIN_VALUE;
						v2 = CommonUtils.minutesUntil(o2.getStatus_change_time());
					} else if (o2.getStatus_change_time().equals("")) {
						v1 = CommonUtils.minutesUntil(o1.getStatus_change_time());
						v2 = Integer.MIN_VALUE;
					} else {
						v1 = CommonUtils.minutesUntil(o1.getStatus_change_time());
						v2 = CommonUtils.minutesUntil(o2.getStatus_change_time());
					}
					if (v1 == v2)
						return 0;
					return v1 <= v2 ? 1 : -1;
				} else if (mType.equals("最近联系")) {
					int v1 = 0;
					int v2 = 0;
					if (o1.getLatest_wr_time().equals("")
							&& o2.getLatest_wr_time().equals("")) {
						v1 = CommonUtils.minutesUntil(o1.getCreated());
						v2 = CommonUtils.minutesUntil(o2.getCreated());
					} else if (o1.getLatest_wr_time().equals("")) {
						v1 = Integer.MIN_VALUE;
						v2 = CommonUtils.minutesUntil(o2.getLatest_wr_time());
					} else if (o2.getLatest_wr_time().equals("")) {
						v1 = CommonUtils.minutesUntil(o1.getLatest_wr_time());
						v2 = Integer.MIN_VALUE;
					} else {
						v1 = CommonUtils.minutesUntil(o1.getLatest_wr_time());
						v2 = CommonUtils.minutesUntil(o2.getLatest_wr_time());
					}
					if (v1 == v2)
						return 0;
					return v1 <= v2 ? 1 : -1;
				} else if(mType.equals("最近生日")){
					int daysUntilDueO1 = -CommonUtils
							.daysUntilDueDate(o1.getBirthday());
					int daysUntilDueO2 = -CommonUtils
							.daysUntilDueDate(o2.getBirthday());
					if (daysUntilDueO1 == daysUntilDueO2)
						return 0;
					return daysUntilDueO1 <= daysUntilDueO2 ? 1 : -1;
				}else {
					// Uses the stored pinyin as the key, and builds one from the name's first
					// character only when the stored pinyin is empty.
					first_char1 = o1.getPinyin();
					if(TextUtils.isEmpty(first_char1)){
						first_char1 = PinyinUtil.toPinyin(
								o1.getName().substring(0, 1)).toUpperCase();
					}
					
					first_char2 = o2.getPinyin();
					if(TextUtils.isEmpty(first_char2)){
						first_char2 = PinyinUtil.toPinyin(
								o2.getName().substring(0, 1)).toUpperCase();
					}
					
				}

				// Based on the rules of CrmCompanyItemContent.compare. Numeric keys go last and compare by
				// value, e.g. 2 before 10. Keys starting with a Chinese character go first and
				// compare as strings. All other keys compare as strings, ignoring case.
				if (CommonUtils.isNumeric(first_char1)
						&& CommonUtils.isNumeric(first_char2)) {
					// Only the default mode reaches this point, because each named mode returns
					// above. Parsing passes 0 as the fallback value.
					int wzno1 = CommonUtils.parseIntOrDefault(first_char1, 0);
					int wzno2 = CommonUtils.parseIntOrDefault(first_char2, 0);
					if (wzno1 == wzno2) {
						return 0;
					} else if (wzno1 > wzno2) {
						return 1;
					} else {
						return -1;
					}
				} else if (CommonUtils.isNumeric(first_char1)) {
					return 1;
				} else if (CommonUtils.isNumeric(first_char2)) {
					return -1;
				} else {
					// 如果有一个是中文，则取中文比较
					if (CharUtil.isChineseChar(first_char1.charAt(0))
							|| CharUtil.isChineseChar(first_char2.charAt(0))) {
						// Two keys that both start with a Chinese character compare
						// case-sensitively with compareTo, unlike the ignore-case comparison used
						// for the other keys.
						if (!CharUtil.isChineseChar(first_char1.charAt(0))) {
							return 1;
						} else if (!CharUtil.isChineseChar(first_char2.charAt(0))) {
							return -1;
						} else {
							return first_char1.compareTo(first_char2);
						}
					} else {
						return first_char1.compareToIgnoreCase(first_char2);
					}
				}
			}

		}
	}
}
