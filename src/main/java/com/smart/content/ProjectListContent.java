/*
 * Holds the main list of projects and a separate list of favourited projects, and defines the
 * project item model with its display, permission and status logic. Each ProjectItemContent keeps
 * server fields mostly as strings, and its getters turn null or empty values into defaults that
 * the permission and status methods then compare against. Permission checks combine the current
 * user from UserSession with department roles looked up through ChatDataManager. Items pass
 * between Android components through the Parcelable CREATOR, which must read fields in the same
 * order writeToParcel writes them, and deepClone copies an item through Java serialization. Two
 * comparators sort items in descending order of CommonUtils.secondsUntil, one on the favourite
 * time and one on the creation time.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

public class ProjectListContent extends BaseContent implements Serializable {

	private static final long serialVersionUID = 2640353110889766758L;

	/**
	 * Main project list; null until setData is called, so callers must check before iterating.
	 */
	private ArrayList<ProjectItemContent> data = null;
	/**
	 * Favourited projects, kept apart from data; also null by default.
	 */
	private ArrayList<ProjectItemContent> favs = null;

	public ArrayList<ProjectItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<ProjectItemContent> data) {
		this.data = data;
	}

	public void setFavs(ArrayList<ProjectItemContent> favs) {
		this.favs = favs;
	}

	public ArrayList<ProjectItemContent> getFavs() {
		return favs;
	}

	/**
	 * One project as received from the server. It is Parcelable so it can be passed between
	 * Android components, and Serializable so deepClone can copy it with object streams.
	 */
	public static class ProjectItemContent implements Parcelable, Serializable {

		/**
		 * 项目数据内容
		 */
		private static final long serialVersionUID = -8393172334650863853L;
		private String id = "";
		private String content = "";
		private String from_group_id = "";
		private String from_group_name = "";
		private String is_archive = "";
		private String title = "";
		private String is_fav = "";
		private String user_id = "";
		private String nickname = "";
		private String created = "";
		private String total_count = "";
		private String complete_count = "";
		private String fav_created = "";
		private String date_start = "";
		private String date_end = "";
		private String total_time = "";
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps = null;// 项目的应用列表
		private String progress = "";// 当前项目进度，字符串表示
		private String is_crossdep = "";// 是否是跨部门项目，字符串形式
										// "false","true"
		private ArrayList<ShenpiCustomItemContent> ext_info = new ArrayList<ShenpiCustomItemContent>();
		/**
		 * These three uid lists start as empty lists rather than null; readFromParcel fills them
		 * in place through their getters, so a fresh instance must keep them non-null.
		 */
		private ArrayList<String> member_uids = new ArrayList<String>();// 项目执行人列表
		private ArrayList<String> owner_uids = new ArrayList<String>();// 项目负责人列表
		private ArrayList<String> follower_uids = new ArrayList<String>();// 订阅成员列表

		private ArrayList<CustomerCommentsItemContent> comments = null; // 项目详情评论列表
		/**
		 * Unlike the other strings this starts as null; getFile_count returns "" in that case.
		 */
		private String file_count;

		public ArrayList<ShenpiCustomItemContent> getExt_info() {
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info) {
			this.ext_info = ext_info;
		}

		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getTable_apps() {
			return table_apps;
		}

		public void setTable_apps(ArrayList<ApplicationConfigContent.ApplicationConfigItem> table_apps) {
			this.table_apps = table_apps;
		}

		public String getFile_count() {
			return file_count == null ? "" : file_count;
		}

		public void setFile_count(String file_count) {
			this.file_count = file_count;
		}

		/**
		 * Builds a short owner label from at most the first three owner ids. Each id is looked up
		 * in ChatDataManager, and the deleted-user label is used when the lookup returns null. A
		 * comma follows each listed name except the last one shown, "等" marks more than three
		 * owners, and "负责" is appended at the end. For owners [a,b,c,d] with nicknames A,B,C this
		 * gives "A,B,C等负责"; for [a,b] it gives "A,B负责"; with no owners the result is empty.
		 */
		public String getOwnerString() {
			String ownerString = "";
			if (owner_uids != null && owner_uids.size() != 0) {
				for (int i = 0; i < owner_uids.size() && i < 3; i++) {
					GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(owner_uids.get(i));
					if (groupUser != null) {
						ownerString += groupUser.getNickname();
					} else {
						ownerString += "已删除用户";
					}
					// Index 2 is the last slot shown, so no comma follows it even when more owners
					// exist.
					if (i != owner_uids.size() - 1 && i != 2) {
						ownerString += ",";
					}
				}

				if (owner_uids.size() > 3) {
					ownerString += "等";
				}

				ownerString += "负责";
			}
			return ownerString;
		}

		/**
		 * Uses the same name-building as getOwnerString, but starts with the "负责人:" prefix and
		 * adds no trailing suffix, so with no owners it returns just the prefix.
		 */
		public String getProjectOwnerString() {
			String ownerString = "负责人:";
			if (owner_uids != null && owner_uids.size() != 0) {
				for (int i = 0; i < owner_uids.size() && i < 3; i++) {
					GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(owner_uids.get(i));
					if (groupUser != null) {
						ownerString += groupUser.getNickname();
					} else {
						ownerString += "已删除用户";
					}
					if (i != owner_uids.size() - 1 && i != 2) {
						ownerString += ",";
					}
				}

				if (owner_uids.size() > 3) {
					ownerString += "等";
				}
			}
			return ownerString;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getContent() {
			return content == null ? "" : content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getFrom_group_id() {
			return from_group_id == null ? "" : from_group_id;
		}

		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}

		public String getFrom_group_name() {
			return from_group_name;
		}

		public void setFrom_group_name(String from_group_name) {
			this.from_group_name = from_group_name;
		}

		public String getIs_archive() {
			return is_archive == null ? "" : is_archive;
		}

		public void setIs_archive(String is_archive) {
			this.is_archive = is_archive;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		/**
		 * Null or empty becomes "0" so that getDoingCount and getProjectStatusText can parse it as
		 * a number.
		 */
		public String getTotal_count() {
			return (total_count == null || total_count.equals("")) ? "0" : total_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}

		public String getComplete_count() {
			return (complete_count == null || complete_count.equals("")) ? "0" : complete_count;
		}

		/**
		 * Returns total minus completed as text, clamped at zero; a count that fails to parse
		 * falls back to 0 through parseIntOrDefault. For total "5" and complete "7" the difference
		 * is -2, so the result is "0"; for "8" and "3" it is "5".
		 */
		public String getDoingCount() {
			String result = "";
			int toatCount = CommonUtils.parseIntOrDefault(getTotal_count(), 0);
			int completeCount = CommonUtils.parseIntOrDefault(getComplete_count(), 0);
			int doingCount = toatCount - completeCount;
			if (doingCount < 0) {
				result = "0";
			} else {
				result = "" + doingCount;
			}

			return result;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public void setIs_fav(String is_fav) {
			this.is_fav = is_fav;
		}

		public String getIs_fav() {
			return is_fav == null ? "" : is_fav;
		}

		public String getFav_created() {
			return fav_created == null ? "" : fav_created;
		}

		public void setFav_created(String fav_created) {
			this.fav_created = fav_created;
		}

		/**
		 * Sort key for ProjectCompartor: 0 when there is no favourite time, otherwise
		 * CommonUtils.secondsUntil of that time. The method is private but still reachable from
		 * the sibling nested comparator, because both sit inside the same top-level class.
		 */
		private int getSortValue(boolean isFav) {
			return getFav_created().equals("") ? 0 : (CommonUtils.secondsUntil(getFav_created()));
		}

		public String getCreated() {
			return created;
		}

		/**
		 * For a department project (not cross-department and with a source group), the creator may
		 * delete it. Anyone else needs the current group's department for that id to exist, and
		 * must have either a non-null parent role or their own role "2" in it. Cross-department
		 * and private projects allow only the creator. With no logged-in user the result is false
		 * in every branch.
		 */
		public boolean checkDeleteRight() {
			boolean isEnableDelete = false;
			UserProfile me = UserSession.getCurrentUser();
			if (!getIs_crossdep().equals("true") && !getFrom_group_id().equals("")) {
				if (me == null) {
					return false;
				} else if (!getUser_id().equals(me.getId())) {
					GroupInfoContent.GroupInfo theGroup = ChatDataManager.getInstance().getCurrentGroupInfo()
							.getDepartment(getFrom_group_id());
					if (theGroup != null) {
						String parentType = theGroup.getParentUserRole(me.getId(), false);
						String type = theGroup.getUserRole(me.getId());
						if (parentType == null && (type == null || !type.equals("2"))) {
							isEnableDelete = false;
						} else {
							isEnableDelete = true;
						}
					} else {
						isEnableDelete = false;
					}
				} else {
					isEnableDelete = true;
				}
			} else {
				if (me == null || !getUser_id().equals(me.getId())) {
					isEnableDelete = false;
				} else {
					isEnableDelete = true;
				}
			}

			return isEnableDelete;
		}

		/**
		 * For edit rights, cross-department projects allow the creator or any owner. Department
		 * projects follow the same creator-or-role rule as checkDeleteRight, and also allow owners
		 * once the department is found. Projects with no group that are not cross-department
		 * return true, even when no user is logged in.
		 */
		public boolean checkEditRight() {
			boolean isEnableDelete = false;
			UserProfile me = UserSession.getCurrentUser();
			if (getIs_crossdep().equals("true")) {// 是跨部门项目
				if (me != null && (getUser_id().equals(me.getId()) || isOwner(me.getId()))) {
					isEnableDelete = true;
				} else {
					isEnableDelete = false;
				}
			} else if (!getFrom_group_id().equals("")) {
				if (me == null) {
					return false;
				} else if (!getUser_id().equals(me.getId())) {
					GroupInfoContent.GroupInfo theGroup = ChatDataManager.getInstance().getCurrentGroupInfo()
							.getDepartment(getFrom_group_id());
					if (theGroup != null) {
						String parentType = theGroup.getParentUserRole(me.getId(), false);
						String type = theGroup.getUserRole(me.getId());
						if (parentType == null && (type == null || !type.equals("2"))) {
							isEnableDelete = false;
						} else {
							isEnableDelete = true;
						}
						// Being an owner grants editing even without a department role, but only
						// when the department lookup succeeded; if theGroup is null, an owner who
						// is not the creator is refused.
						if (isOwner(me.getId())) {
							isEnableDelete = true;
						}
					} else {
						isEnableDelete = false;
					}
				} else {
					isEnableDelete = true;
				}
			} else {
				isEnableDelete = true;
			}

			return isEnableDelete;
		}

		/**
		 * Linear scan with equals; a null owner list, or an id that is not in it, gives false.
		 * isFollower and isMember below repeat the same check on their own lists.
		 */
		public boolean isOwner(String ownerId) {
			if (owner_uids != null) {
				for (String string : owner_uids) {
					if (string.equals(ownerId)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}

		}

		public boolean isFollower(String ownerId) {
			if (follower_uids != null) {
				for (String string : follower_uids) {
					if (string.equals(ownerId)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}

		}

		public boolean isMember(String ownerId) {
			if (member_uids != null) {
				for (String string : member_uids) {
					if (string.equals(ownerId)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}

		}

		/**
		 * 检查用户是否有权限看见跨部门项目
		 */
		public boolean isVisibleCrossProject(String uid) {
			// Only cross-department projects can be visible here; for any other project, or for an
			// empty uid, the result stays false. The creator, or any member, owner or follower,
			// can see it.
			boolean isVisible = false;
			if (!uid.equals("") && getIs_crossdep().equals("true")) {
				if (uid.equals(getUser_id())) {
					isVisible = true;
				} else if (isMember(uid) || isOwner(uid) || isFollower(uid)) {
					isVisible = true;
				} else {
					isVisible = false;
				}
			}
			return isVisible;
		}

		/**
		 * Returns a new list of owners followed by the members not already in it, so changing the
		 * result does not touch the item's own lists. Owners [a] and members [a,b] give [a,b].
		 * Duplicates within owner_uids itself are kept, since only members are checked against the
		 * running list.
		 */
		public ArrayList<String> getJobOwners() {
			ArrayList<String> owners = new ArrayList<String>();
			if (owner_uids != null) {
				owners.addAll(owner_uids);
			}

			if (member_uids != null) {
				for (String memberId : member_uids) {
					if (!owners.contains(memberId)) {
						owners.add(memberId);
					}
				}
			}
			return owners;
		}

		/**
		 * 检查所选用户是否都在执行人或者负责人中
		 */
		public boolean checkAllInOwners(ArrayList<GroupInfoContent.GroupUser> selectedObjects) {
			// A null or empty selection counts as all included and returns true; the first
			// selected user missing from getJobOwners ends the scan with false.
			ArrayList<String> jobOwnerString = getJobOwners();
			if (selectedObjects != null) {
				for (GroupInfoContent.GroupUser groupUser : selectedObjects) {
					if (!jobOwnerString.contains(groupUser.getUser_id())) {
						return false;
					}
				}
			}
			return true;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order here is the wire format, and CREATOR.readFromParcel reads the same
		 * sequence, so adding or moving a field means changing both together.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(content);
			dest.writeString(from_group_id);
			dest.writeString(from_group_name);
			dest.writeString(is_archive);
			dest.writeString(title);
			dest.writeString(is_fav);
			dest.writeString(user_id);
			dest.writeString(nickname);
			dest.writeString(created);
			dest.writeString(total_count);
			dest.writeString(complete_count);
			dest.writeString(fav_created);
			dest.writeString(date_start);
			dest.writeString(date_end);
			dest.writeString(total_time);
			dest.writeString(progress);
			dest.writeString(is_crossdep);
			dest.writeStringList(member_uids);
			dest.writeStringList(owner_uids);
			dest.writeStringList(follower_uids);
			// ext_info is written as an object array and read back through readArrayList, which
			// needs the ShenpiCustomItemContent class loader to rebuild the elements.
			dest.writeArray(ext_info.toArray());
		}

		/**
		 * Android looks up this static field by name to rebuild items from a Parcel, so it must
		 * stay public, static and named CREATOR.
		 */
		public static final Creator<ProjectItemContent> CREATOR = new Parcelable.Creator<ProjectItemContent>() {

			@Override
			public ProjectItemContent createFromParcel(Parcel source) {
				return readFromParcel(source);
			}

			@Override
			public ProjectItemContent[] newArray(int size) {
				return createArray(size);
			}

			public ProjectItemContent readFromParcel(Parcel in) {
				ProjectItemContent taskInfoContent = new ProjectItemContent();
				taskInfoContent.setId(in.readString());
				taskInfoContent.setContent(in.readString());
				taskInfoContent.setFrom_group_id(in.readString());
				taskInfoContent.setFrom_group_name(in.readString());
				taskInfoContent.setIs_archive(in.readString());
				taskInfoContent.setTitle(in.readString());
				taskInfoContent.setIs_fav(in.readString());
				taskInfoContent.setUser_id(in.readString());
				taskInfoContent.setNickname(in.readString());
				taskInfoContent.setCreated(in.readString());
				taskInfoContent.setTotal_count(in.readString());
				taskInfoContent.setComplete_count(in.readString());
				taskInfoContent.setFav_created(in.readString());
				taskInfoContent.setDate_start(in.readString());
				taskInfoContent.setDate_end(in.readString());
				taskInfoContent.setTotal_time(in.readString());
				taskInfoContent.setProgress(in.readString());
				taskInfoContent.setIs_crossdep(in.readString());
				// These read into the empty lists a fresh item already owns rather than replacing
				// them, so their order must match the three writeStringList calls.
				in.readStringList(taskInfoContent.getMember_uids());
				in.readStringList(taskInfoContent.getOwner_uids());
				in.readStringList(taskInfoContent.getFollower_uids());
				taskInfoContent.setExt_info(in.readArrayList(ShenpiCustomItemContent.class.getClassLoader()));
				return taskInfoContent;
			}

			public ProjectItemContent[] createArray(int size) {
				return new ProjectItemContent[size];
			}

		};

		/**
		 * Picks a status label. It returns archived when is_archive is "1". Otherwise it returns
		 * not started when today is before date_start. When today is past date_end it returns
		 * completed if the total is nonzero and equals the completed count, and delayed if not.
		 * Every other case is in progress. date4j's numDaysFrom counts days from the receiver to
		 * today, so an end date three days ago gives 3 and takes the past-end branch, while a
		 * start date two days ahead gives -2. A date string that fails to parse throws inside the
		 * try and leaves the in-progress default.
		 */
		public String getProjectStatusText() {
			String statusText = "";
			if (getIs_archive().equals("1")) {
				statusText = "已归档";
			} else {
				DateTime today = DateTime.now(TimeZone.getDefault());
				statusText = "进行中";
				try {
					DateTime startTime = null;
					if (!getDate_start().equals("")) {
						startTime = new DateTime(getDate_start());
					}

					DateTime endTime = null;
					if (!getDate_end().equals("")) {
						endTime = new DateTime(getDate_end());
					}

					// Start is checked before end, so a project whose start lies ahead is reported
					// as not started even if its end date has already passed.
					if (startTime != null && startTime.numDaysFrom(today) < 0) {
						statusText = "未开始";
					} else if (endTime != null && endTime.numDaysFrom(today) > 0) {
						int totalCountInt = CommonUtils.parseIntOrDefault(getTotal_count(), 0);
						int completeCountInt = CommonUtils.parseIntOrDefault(getComplete_count(), 0);

						// A total of 0 never counts as finished, so a past-due project with no
						// tasks shows as delayed.
						if (totalCountInt != 0 && totalCountInt == completeCountInt) {
							statusText = "已完成";
						} else {
							statusText = "延期";
						}
					} else {
						statusText = "进行中";
					}
				} catch (Exception e) {
				}
			}

			return statusText;
		}

		public String getTotal_time() {
			return (total_time == null || total_time.equals("")) ? "0" : total_time;
		}

		public void setTotal_time(String total_time) {
			this.total_time = total_time;
		}

		public String getProgress() {
			return (progress == null || progress.equals("")) ? "0" : progress;
		}

		public void setProgress(String progress) {
			this.progress = progress;
		}

		public String getDate_start() {
			return (date_start == null) ? "" : date_start;
		}

		public void setDate_start(String date_start) {
			this.date_start = date_start;
		}

		public String getDate_end() {
			return (date_end == null || date_end.equals("")) ? "" : date_end;
		}

		public void setDate_end(String date_end) {
			this.date_end = date_end;
		}

		public String getIs_crossdep() {
			return is_crossdep == null ? "" : is_crossdep;
		}

		public void setIs_crossdep(String is_crossdep) {
			this.is_crossdep = is_crossdep;
		}

		public ArrayList<String> getMember_uids() {
			return member_uids;
		}

		public void setMember_uids(ArrayList<String> member_uids) {
			this.member_uids = member_uids;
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

		public ArrayList<CustomerCommentsItemContent> getComments() {
			return comments;
		}

		public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
			this.comments = comments;
		}

		/**
		 * Copies the item by writing it to an in-memory object stream and reading it back, so
		 * nested lists become fresh copies rather than shared references. Every reachable field
		 * value must be serializable. Any failure is printed and null is returned, so callers need
		 * a null check and a cast.
		 */
		public Object deepClone() {
			// 将对象写到流里
			Object copyObj = null;
			try {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ObjectOutputStream oo = new ObjectOutputStream(bo);
				oo.writeObject(this);
				ByteArrayInputStream bi = new ByteArrayInputStream(bo
						.toByteArray());
				ObjectInputStream oi = new ObjectInputStream(bi);
				copyObj = oi.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return copyObj;
		}

		/**
		 * True for a project with no source group that is not cross-department. checkEditRight
		 * always allows this case, and checkDeleteRight limits it to the creator.
		 */
		public boolean checkIsPrivateProject() {
			return getFrom_group_id().equals("") && !getIs_crossdep().equals("true");
		}

	}

	/**
	 * Orders items by descending getSortValue: the larger value comes first, equal values compare
	 * as 0, and items without a favourite time sort as 0. An item with value 300 is placed ahead
	 * of one with 100.
	 */
	public static class ProjectCompartor implements Comparator<ProjectItemContent> {

		private boolean mSortFav = false;

		public ProjectCompartor(boolean isSortFav) {
			mSortFav = isSortFav;
		}

		@Override
		public int compare(ProjectItemContent lhs, ProjectItemContent rhs) {
			int lVal = lhs.getSortValue(mSortFav);
			int rVal = rhs.getSortValue(mSortFav);
			return lVal == rVal ? 0 : (lVal > rVal ? -1 : 1);
		}

	}

	/**
	 * Raw Comparator that casts both arguments to ProjectItemContent, so it only works on lists of
	 * projects; any other type throws ClassCastException. compareCreated orders by descending
	 * CommonUtils.secondsUntil of the creation time, with larger values first and ties as 0.
	 */
	public static class CreatedTimeComparator implements Comparator {
	     public int compare(Object arg0, Object arg1) { 
	    	 ProjectItemContent item0=(ProjectItemContent)arg0;
	    	 ProjectItemContent item1=(ProjectItemContent)arg1;
	    	 return compareCreated(item0, item1);
	     }
	     
	     public int compareCreated(ProjectItemContent item0,ProjectItemContent item1){  
	    	 int flag = 0;
	    	 
	    	 int val0 = CommonUtils.secondsUntil(item0.getCreated());
	    	 int val1 = CommonUtils.secondsUntil(item1.getCreated());
	    	 
	    	 flag = val0 ==  val1 ? 0 : (val0 > val1 ? -1 : 1); 
	    	 return  flag;
	     }
	 }
}
