/*
 * Holds a list of tasks with total and completed counts, and for each task its dates, owners,
 * followers, files and per-owner reminder settings, plus the rules that derive status, edit rights
 * and ordering from them. Nearly every time check reads the start_date and end_date_normal strings
 * through CommonUtils or date4j against the current clock, so results change as time passes.
 * getSortTime and getSortValue produce the sort keys, and the comparators and compareTo combine
 * these keys with expiry. Reminder offsets are read from the session user's owner entry, so
 * anything using them depends on UserSession. Tasks move between components as Parcelable, with a
 * fixed field order, and as Serializable.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent.JobDetailContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JobListContent extends BaseContent implements Serializable {

	private static final long serialVersionUID = -2959370524107041361L;
	
	/**
	 * Stays null until setData is called, and getData and sortItemByCreateTime then return null.
	 */
	private ArrayList<JobItemContent> data = null;
	
	private String total_count = "";
	private String complete_count = "";
	
	public void setData(ArrayList<JobItemContent> data) {
		this.data = data;
	}
	
	public ArrayList<JobItemContent> getData() {
		return data;
	}
	
	/**
	 * A null or empty count reads as "0", so this getter never returns null or an empty string;
	 * getComplete_count does the same.
	 */
	public String getTotal_count() {
		return total_count==null||total_count.equals("")?"0":total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	public String getComplete_count() {
		return complete_count==null||complete_count.equals("")?"0":complete_count;
	}

	public void setComplete_count(String complete_count) {
		this.complete_count = complete_count;
	}
	
	/**
	 * Orders by compareTo, that is by getSortValue(false), and not by the created field. An
	 * exchange sort swaps whenever item i ranks below item j, so the list ends in descending sort
	 * value. It reorders the list held in data in place and returns that same list; the new list
	 * built on the first line is replaced at once. Example: values 5, 9, 3 become 9, 5, 3 after
	 * one swap of the first pair.
	 */
	public ArrayList<JobItemContent> sortItemByCreateTime(){
		ArrayList<JobItemContent> sortData = new ArrayList<JobItemContent>();
		JobItemContent  perItem = null;
		
		sortData = getData();
		// Null, empty and single-item lists come back unchanged.
		if(sortData == null || sortData.size() <= 1)
			return sortData;
		
		for(int i=0;i<sortData.size()-1;i++){			
			for(int j=i+1;j<sortData.size();j++){				
				int comp = sortData.get(i).compareTo(sortData.get(j));
				// compareTo only returns -1, 0 or 1, so this test catches every case where item i
				// ranks lower; ties stay where they are.
				if(comp == -1){
					perItem = sortData.get(i);
					sortData.set(i, sortData.get(j));
					sortData.set(j, perItem);
				}
			}
		}
		return sortData;
	}

	/**
	 * Puts expired tasks before pending ones. Pending tasks ascend by getSortValue(false), the
	 * reminder-aware sort time, and expired ones ascend by the
	 * CommonUtils.minutesSinceMidnightPlus value of their end date. As a raw Comparator it casts
	 * both arguments, so any element that is not a JobItemContent throws ClassCastException.
	 */
	public static class RemindSortComparator implements Comparator 
	{    
	    @Override
	    public int compare(Object o, Object o1) 
	    {
	        return compareRemindSort((JobItemContent)o, (JobItemContent)o1);
	    }
	    
	    public int compareRemindSort(JobItemContent obj, JobItemContent obj1)
	    {
	    	int comp = -1;
	    	boolean checkObjExpire = obj.isJobExired();
	    	boolean checkObjExpire1 = obj1.isJobExired();
	    	
	    	if(checkObjExpire && !checkObjExpire1)
	    		comp = -1;
	    	else if(!checkObjExpire && checkObjExpire1)
	    		comp = 1;
	    	else if(!checkObjExpire && !checkObjExpire1){
	    		int obj1Sort;
	    		int obj2Sort;
	    		obj1Sort = obj.getSortValue(false);
	    		obj2Sort = obj1.getSortValue(false);
	    		// Pending tasks with no usable time get Integer.MAX_VALUE and so sort after every
	    		// dated pending task.
	    		if(obj1Sort == obj2Sort)
	    			comp = 0;
	    		else
	    			comp = obj1Sort <= obj2Sort ? -1 : 1;
	    		return comp;
	    	}else if(checkObjExpire && checkObjExpire1){
	    		int obj1Sort;
	    		int obj2Sort;			
	    		// Expired tasks always return their end date from getSortTime, so here they are
	    		// ranked straight from end_date_normal.
	    		obj1Sort = CommonUtils.minutesSinceMidnightPlus(obj.getEnd_date_normal(),0);
	    		obj2Sort = CommonUtils.minutesSinceMidnightPlus(obj1.getEnd_date_normal(),0);
	    		comp = obj1Sort == obj2Sort ? 0 : obj1Sort <= obj2Sort ? -1 : 1;	    		
	    		return comp;
	    	}
	    	
	    	return comp;	    	
	    }
	}
	
	/**
	 * Ascends by the minutes left until end_date_normal as CommonUtils.minutesUntil gives them,
	 * with no grouping by expiry. Tasks without an end date get Integer.MAX_VALUE and go last, so
	 * values -30, 120 and a dateless task sort as -30, 120, dateless.
	 */
	public static class EndDateSortComparator implements Comparator 
	{    
	    @Override
	    public int compare(Object o, Object o1) 
	    {
	        return compareEndDate((JobItemContent)o, (JobItemContent)o1);
	    }
	    
	    public int compareEndDate(JobItemContent obj, JobItemContent obj1)
	    {
	    	int comp = -1;
	    	int obj1Sort;
    		int obj2Sort;
    		obj1Sort = obj.getSortValue(true);
    		obj2Sort = obj1.getSortValue(true);
    		if(obj1Sort == obj2Sort)
    			comp = 0;
    		else
    			comp = obj1Sort <= obj2Sort ? -1 : 1;
    		return comp;
	    	
	    }
	}
	
	/**
	 * Ranks by the CommonUtils.minutesSinceMidnightPlus value of the created string, larger values
	 * first: for values 100 and 40 the 100 task comes first, because compare returns -1 when the
	 * first value is greater.
	 */
	public static class CreatedTimeComparator implements Comparator 
	{    
	    @Override
	    public int compare(Object o, Object o1) 
	    {
	        return compareCreatedTime((JobItemContent)o, (JobItemContent)o1);
	    }
	    
	    public int compareCreatedTime(JobItemContent obj, JobItemContent obj1)
	    {
	    	int comp = -1;
	    	
		    int obj1Sort;
		    int obj2Sort;
		    obj1Sort = CommonUtils.minutesSinceMidnightPlus(obj.getCreated(),0);
		    obj2Sort = CommonUtils.minutesSinceMidnightPlus(obj1.getCreated(),0);
		    if(obj1Sort == obj2Sort)
		    	comp = 0;
		    else
		    	comp = obj1Sort > obj2Sort ? -1 : 1;
		    return comp;
          	    
	    }
	}
	
	/**
	 * Uses the same grouping as RemindSortComparator, expired first and each group ascending.
	 * Pending tasks are keyed by getSortValueNoRemind, which ignores the user's notice offsets and
	 * so ranks by start date, or by end date when there is no start.
	 */
	public static class NoRemindSortComparator implements Comparator 
	{    
	    @Override
	    public int compare(Object o, Object o1) 
	    {
	        return compareNoRemindSort((JobItemContent)o, (JobItemContent)o1);
	    }
	    
	    public int compareNoRemindSort(JobItemContent obj, JobItemContent obj1)
	    {
	    	int comp = 1;
	    	boolean checkObjExpire = obj.isJobExired();
	    	boolean checkObjExpire1 = obj1.isJobExired();
	    	
	    	if(checkObjExpire && !checkObjExpire1)
	    		comp = -1;
	    	else if(!checkObjExpire && checkObjExpire1)
	    		comp = 1;
	    	else if(!checkObjExpire && !checkObjExpire1){
	    		int obj1Sort;
	    		int obj2Sort;
	    		obj1Sort = obj.getSortValueNoRemind();
	    		obj2Sort = obj1.getSortValueNoRemind();
	    		if(obj1Sort == obj2Sort)
	    			comp = 0;
	    		else
	    			comp = obj1Sort <= obj2Sort ? -1 : 1;
	    		return comp;
	    	}else if(checkObjExpire && checkObjExpire1){
	    		int obj1Sort;
	    		int obj2Sort;			
	    		obj1Sort = CommonUtils.minutesSinceMidnightPlus(obj.getEnd_date_normal(),0);
	    		obj2Sort = CommonUtils.minutesSinceMidnightPlus(obj1.getEnd_date_normal(),0);
	    		comp = obj1Sort == obj2Sort ? 0 : obj1Sort <= obj2Sort ? -1 : 1;	    		
	    		return comp;
	    	}
	    	
	    	return comp;  	    	
	    }
	}

	/**
	 * One task; the state of each assignee, including status, reminder offsets and completion
	 * template, lives in its GroupUser entry in owners rather than on the task itself.
	 */
	public static class JobItemContent implements Parcelable,Serializable,Comparable<JobItemContent>{
		
		private static final long serialVersionUID = -8996201917572341647L;

		private String id = "";
		private String avatar = "";
		private String content = "";
		private String created = "";
		private String start_date = "";
		private String end_date_normal = "";
		private String end_date = "";
		private String level = "";
		private String modified = "";
		private String nickname = "";
		private String statu = "";
		private String user_id = "";
		private String from_group_id = "";
		private String is_read = "";
		private String is_cycle = ""; //当前任务是否是周期性工作
		private String visible = "group_all";
		private ArrayList<String> resource = new ArrayList<String>();
		private ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		private String complete_date = "";
		private ArrayList<String> followers = new ArrayList<String>();
		private ArrayList<String> subtasks_order = new ArrayList<String>();
		private ArrayList<GroupFileContent> files = null;
		private ArrayList<JobDetailContent> subtasks = null;	//一级子任务
		private String project_id = "";
		private String workplan_id = "";
		private String project_title = "";
		
		private String can_view = "";
		
		public String getWorkplan_id() {
			return workplan_id;
		}

		public void setWorkplan_id(String workplan_id) {
			this.workplan_id = workplan_id;
		}

		public String getCan_view() {
			return can_view == null ? "":can_view;
		}

		public void setCan_view(String can_view) {
			this.can_view = can_view;
		}

		public String getEnd_date() {
			return end_date;
		}

		public void setEnd_date(String end_date) {
			this.end_date = end_date;
		}

		/**
		 * Grants edit rights in this order: no session user gives false, and the creator may
		 * always edit. A task in a project that ChatDataManager knows and marks crossdep "true"
		 * may be edited only by that project's owners. Otherwise any nonzero role in the task's
		 * group allows it. Example: a group member with role 0 who did not create a non-project
		 * task gets false.
		 */
		public boolean checkEditRight() {
			//有权修改的
			//1 创建者
			//2 群主
			//3 群管理员
			UserProfile mineUser = UserSession.getCurrentUser();
			if(mineUser == null)
				return false;
			
			if(mineUser.getId().equals(this.user_id))
				return true;			
			
			// Stays 0 when the group is unknown or the user is not in it, and a 0 role denies edit
			// rights below.
			int userRole = 0;
			//如果是跨部门项目里的任务，只有项目负责人有修改权限
			if(!getProject_id().equals("")){
				ProjectItemContent item = ChatDataManager.getInstance().findProjectById(project_id);
				// A project that is not cached, or is not cross-department, falls through to the
				// group role check.
				if(item != null && item.getIs_crossdep().equals("true")){
					if(item.isOwner(mineUser.getId()))
						return true;
					else
						return false;
				}
			}			
			GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(this.getFrom_group_id());				
			if(groupInfo != null){				
				GroupUser ownerUser = groupInfo.getUser(mineUser.getId());
				if(ownerUser != null)
					userRole = ownerUser.getUser_role();
			}
					
			if(userRole != 0 || mineUser.getId().equals(this.getUser_id()))
				return true;				
			else
				return false;
		}
		
		/**
		 * True when the session user created the task, judged by user_id; it reads the session
		 * user without a null check, so it needs a signed-in user.
		 */
		public boolean checkIsOwner(){
			UserProfile mineUser = UserSession.getCurrentUser();
			if(mineUser.getId().equals(getUser_id()))
				return true;
			else
				return false;
		}
		
		/**
		 * True only when there is at least one owner and every owner's status is "5-complete";
		 * null or empty owners give false.
		 */
		public boolean isJobComplete(){   		
			if(owners == null || owners.isEmpty())
				return false;   		
			for(GroupUser owner : owners){
				if(!owner.getStatu().equals("5-complete"))
					return false;
			}
			return true;
		}
		
		/**
		 * Looks for an owner other than the session user whose who_add is the session user's id;
		 * the session user's own entry is skipped, so it never counts.
		 */
		public boolean isMyAddOwnerJob(){
			//判断是否是我添加的二级任务
			
			UserProfile mineUser = UserSession.getCurrentUser();
			if(owners == null || mineUser == null)
				return false;
			
			for(GroupUser owner : owners){
				if(owner.getUser_id().equals(mineUser.getId()))
					continue;
				if(owner.getWho_add().equals(mineUser.getId()))
					return true;
			}
			
			return false;   		
			
		}
		
		public boolean isJobDoneFeedback(){   		
			//是否有添加任务的完成反馈
			String feedbackId = getJobDoneTemplateId();	
			if(feedbackId == null)
				return false;
			else
				return true;
					   				
		}
		
		/**
		 * Returns the completion template id from the session user's owner entry, but only when
		 * the id is non-empty and ChatDataManager resolves it through getJobDoneFeed. Otherwise it
		 * returns null, as it also does with no session user or null owners.
		 */
		public String getJobDoneTemplateId(){
			
			UserProfile mineUser = UserSession.getCurrentUser();
			if(owners == null || mineUser == null)
				return null;
			
			for(GroupUser owner : owners){
				if(!owner.getUser_id().equals(mineUser.getId())) 
					continue;
				else{
					if(!owner.getComplete_templet_id().equals("")){										
						if(ChatDataManager.getInstance().getJobDoneFeed(owner.getComplete_templet_id()) != null)
							return owner.getComplete_templet_id();
					}
				}
					
			}
			
			return null;
					   				
		}
		
		/**
		 * Walks the session user's notice offsets and returns the first one where the base date,
		 * start_date if set else end_date_normal, checked with minus that offset, gives days 0 and
		 * minutes of 0 or more. The result is a string that getSortTime parses back as minutes for
		 * getRemindTime. It returns "" when nothing matches, when the user has no owner entry, or
		 * when the task has neither date.
		 */
		public String getTodayVaildRemindTime(){  
			
			if(getNotice_set() == null)
				return "";
			
			if(getEnd_date_normal().equals("") && getStart_date().equals(""))
				return "";
			
			// Going from the end means later entries in the list win over earlier ones.
			for(int i = getNotice_set().size()-1; i >= 0; i--){
				int beforeDay = CommonUtils.parseIntOrDefault(getNotice_set().get(i), -1);
				
				// Entries that do not parse, and entries of -1 or 0, are skipped.
				if(beforeDay == -1 || beforeDay == 0)  
					continue;
				
				//先判断是否是从开始时间还是结束时间
				String compareDate = "";
				if(!getStart_date().equals(""))
					compareDate = getStart_date();
				else
					compareDate = getEnd_date_normal();
				
				int days = CommonUtils.daysUntilDeadline(compareDate, -beforeDay);
				int minutes = CommonUtils.minutesSinceMidnightPlus(compareDate, -beforeDay);
				if(days == 0 && minutes >= 0)
					return getNotice_set().get(i);
			}
			
			return "";
		}
		
		/**
		 * True only when both CommonUtils results for the end date with offset 0 are 0; a task
		 * with no end date is never at its end time.
		 */
		public boolean isJobAtEndtime(){  
			if(getEnd_date_normal().equals(""))
				return false;
			
			int days = CommonUtils.daysUntilDeadline(this.getEnd_date_normal(), 0);
			int minutes = CommonUtils.minutesSinceMidnightPlus(this.getEnd_date_normal(), 0);			
			if(days == 0 && minutes == 0)
				return true;
			else
				return false;
		}
		
		/**
		 * Subtracts beforeMinutes from the base time, start_date if set else end_date_normal,
		 * parsed as yyyy-MM-dd HH:mm, and formats the result the same way. So 08:15 with 30
		 * becomes 07:45, and 00:10 with 30 rolls back to 23:40 on the previous day. An empty or
		 * unparseable base gives "", and a negative value moves the time later.
		 */
		public String getRemindTime(int beforeMinutes){
			String beforeTime = "";
			
			//先计算预期的提醒时间
			String compareTime = "";
			if(!getStart_date().equals(""))
				compareTime = getStart_date();
			else
				compareTime = getEnd_date_normal();
			
			String temp = "yyyy-MM-dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(temp);
			try {
				Date date = sdf.parse(compareTime);
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(date);
				gc.add(Calendar.MINUTE, -beforeMinutes);
				beforeTime = sdf.format(gc.getTime());
			} catch (ParseException e1) {
				e1.printStackTrace();
				return "";
			}	
		
			return beforeTime;
		}
						
		/**
		 * True once minutesUntil for start_date is zero or less, that is at or after the start; no
		 * start date means false.
		 */
		public boolean isJobStart(){
			if(!getStart_date().equals("")){
				if(CommonUtils.minutesUntil(this.getStart_date()) <= 0)
					return true;
				else
					return false;
			}else
				return false;				
		}

		/**
		 * Compares calendar days with date4j in the device's default time zone; only a start on
		 * today's date gives true, and any parse or arithmetic exception is printed and gives
		 * false.
		 */
		public boolean isJobStartToday(){
			DateTime today = DateTime.today(TimeZone.getDefault());
			try{				
				if(!getStart_date().equals("")){
					DateTime startDate = new DateTime(getStart_date());
					int days = today.numDaysFrom(startDate);
					if(days == 0)
						return true;
					else
						return false;
	            }else
	            	return false;
            }catch(Exception e){
	            e.printStackTrace();
	            return false;
            }	    	
		}
		
		/**
		 * Applies the same day test as isJobStartToday to end_date_normal.
		 */
		public boolean isJobEndToday(){
			DateTime today = DateTime.today(TimeZone.getDefault());
			try{				
				if(!getEnd_date_normal().equals("")){
					DateTime endDate = new DateTime(getEnd_date_normal());
					int days = today.numDaysFrom(endDate);
					if(days == 0)
						return true;
					else
						return false;
	            }else
	            	return false;
            }catch(Exception e){
	            e.printStackTrace();
	            return false;
            }	    	
		}
		
		/**
		 * 判断任务的最后时间是否到了
		 */
		public boolean isJobExired(){
			// A task is expired only once minutesUntil is negative, so it is not yet expired at
			// the exact end minute; no end date means never expired.
			if(getEnd_date_normal().equals(""))
				return false;
			if(CommonUtils.minutesUntil(this.getEnd_date_normal()) < 0)
				return true;
			else
				return false;
		}
		
		/**
		 * Both dates must be set; date4j decides whether they fall on the same day, and any
		 * exception gives false.
		 */
		public boolean isStartEndSameday(){
			if(getStart_date().equals("") || getEnd_date_normal().equals(""))
				return false;
			
			try{				
				DateTime start = new DateTime(getStart_date());
				DateTime end = new DateTime(getEnd_date_normal());
				if(start.isSameDayAs(end))
					return true;
				else
					return false;
            }catch(Exception e){
	            e.printStackTrace();
	            return false;
            }
		}
				
		/**
		 * Gives Integer.MAX_VALUE when there is no usable time, so dateless tasks rank last in
		 * ascending order. With isTaskSort it uses the minutes until the end date. Otherwise it
		 * uses the CommonUtils.minutesSinceMidnightPlus value of getSortTime(true), which takes
		 * today's reminder into account.
		 */
		private int getSortValue(boolean isTaskSort){
			int sortValue = Integer.MAX_VALUE;
			
			if(isTaskSort){
				if(!getEnd_date_normal().equals(""))
					sortValue = CommonUtils.minutesUntil(getEnd_date_normal());
			}else{
				String sortTime = "";
				sortTime = getSortTime(true);
				if(!sortTime.equals(""))
					sortValue = CommonUtils.minutesSinceMidnightPlus(sortTime,0);
			}
							
			return sortValue;				
		}
		
		
		/**
		 * Works like the non-task branch of getSortValue, but is built from getSortTime(false), so
		 * notice offsets play no part.
		 */
		private int getSortValueNoRemind(){
			int sortValue = Integer.MAX_VALUE;
					
			String sortTime = "";
			sortTime = getSortTime(false);
			if(!sortTime.equals(""))
				sortValue = CommonUtils.minutesSinceMidnightPlus(sortTime,0);
				
			return sortValue;			
		}		
		
		/**
		 * Picks the time a task is ordered by. An expired task uses its end date. Otherwise: with
		 * a valid reminder today and a start date, the start minus the reminder minutes; with only
		 * a start date, the start date; with a reminder but no start, getRemindTime falls back to
		 * the end date minus the minutes; else the end date, which may be empty. Example: start
		 * 09:00 with a matching reminder of 30 gives 08:30.
		 */
		public String getSortTime(boolean useRemind){
			String sortTime = "";
			String beforeTime = "";
			String startDate = getStart_date();
			String endTimeDate = getEnd_date_normal();    	
			String sortDate = "";
			
			/**
			 * 是否已经到了任务的截止时间
			 */
			if(isJobExired())
				return getEnd_date_normal();
			else{
				// With useRemind false, beforeTime stays empty, so only the start or end date can
				// be chosen.
				if(useRemind)
					beforeTime = getTodayVaildRemindTime();
				if(!beforeTime.equals("") && !startDate.equals("")){
					int minutes = CommonUtils.parseIntOrDefault(beforeTime, 0);						
					sortDate = getRemindTime(minutes);
				}else if(!startDate.equals(""))
					sortDate = startDate;
				else if(!beforeTime.equals("")){
					int minutes = CommonUtils.parseIntOrDefault(beforeTime, 0);						
					sortDate = getRemindTime(minutes);
				}
				else
					sortDate = endTimeDate;
						
				sortTime = sortDate;
				
				return sortTime;
			}
				
		}
		
		
		public void setId(String id) {
		    this.id = id;
		}
		
		public String getId() {
		    return id;
		}
		
		public void setAvatar(String avatar) {
		    this.avatar = avatar;
		}
		
		public String getAvatar() {
		    return avatar;
		}
		
		public void setContent(String content) {
		    this.content = content;
		}
		
		public String getContent() {
		    return content;
		}
		
		public void setCreated(String created) {
		    this.created = created;
		}
		
		public String getCreated() {
		    return created;
		}
		
		public void setLevel(String level) {
		    this.level = level;
		}
		
		public String getLevel() {
		    return level;
		}
		
		public void setModified(String modified) {
		    this.modified = modified;
		}
		
		public String getModified() {
		    return modified;
		}
		
		public void setNickname(String nickname) {
		    this.nickname = nickname;
		}
		
		public String getNickname() {
		    return nickname;
		}
		
		public void setStatu(String statu) {
		    this.statu = statu;
		}
		
		/**
		 * The derived status overrides the stored one, and expiry is checked first, so an expired
		 * task whose owners all finished still reads "1-expire"; writeToParcel sends the raw statu
		 * field, not this value.
		 */
		public String getStatu() {
			if(isJobExired())
				return "1-expire";
			if(isJobComplete())
				return "3-complete";
			
			   
		    return statu;
		}
		
		public void setUser_id(String user_id) {
		    this.user_id = user_id;
		}
		
		public String getUser_id() {
		    return user_id;
		}
		
		public void setResource(ArrayList<String> resource) {
		    this.resource = resource;
		}
		
		public ArrayList<String> getResource() {
		    return resource;
		}
		
		public void setOwners(ArrayList<GroupUser> owners) {
		    this.owners = owners;
		}
		
		public ArrayList<GroupUser> getOwners() {
		    return owners;
		}

		public void setFrom_group_id(String from_group_id) {
		    this.from_group_id = from_group_id;
		}
		
		public String getFrom_group_id() {
			return from_group_id==null?"":from_group_id;
		}
		
		/**
		 * Returns the first owner entry whose user_id equals userId, or null when owners is null
		 * or nothing matches.
		 */
		public GroupUser findOwner(String userId){
			
			if(owners != null){
				for(GroupUser user : owners){
					if(user.getUser_id().equals(userId)){
						return user;
					}
				}
			}
			
			return null;
		}

		/**
		 * Counts a user who is not an owner as finished, as well as an owner whose status is
		 * "5-complete".
		 */
		public boolean isUserFinish(String userId){
			GroupUser user = findOwner(userId);
			if(user == null || user.getStatu().equals("5-complete"))
				return true;
			else
				return false;
		}
		
		public boolean isCreator(String userId){
			if(user_id.equals(userId))
				return true;
			else
				return false;
		}
		
		public void setIs_read(String is_read) {
		    this.is_read = is_read;
		}
		
		public String getIs_read() {
		    return is_read;
		}

		public String getEnd_date_normal() {
			return end_date_normal == null ? "":end_date_normal;
		}

		public void setEnd_date_normal(String end_date_normal) {
			this.end_date_normal = end_date_normal;
		}
		
		public static final Parcelable.Creator<JobItemContent> CREATOR = new Parcelable.Creator<JobItemContent>() {

	        public JobItemContent createFromParcel(Parcel in) {
	            return parseFromParcel(in);
	        }

	        public JobItemContent[] newArray(int size) {
	            return new JobItemContent[size];
	        }
	    };

	    /**
	     * Reads the fields in exactly the order writeToParcel writes them; changing one side
	     * without the other shifts every later value. Fields that are not written, such as
	     * end_date, visible, project_id and can_view, come back with their defaults.
	     */
	    private static JobItemContent parseFromParcel(Parcel source) {
	    	JobItemContent sub = new JobItemContent();
	    	sub.setId(source.readString());
	    	sub.setAvatar(source.readString());
	    	sub.setContent(source.readString());
	    	sub.setCreated(source.readString());
	    	sub.setStart_date(source.readString());
	    	sub.setEnd_date_normal(source.readString());
	    	sub.setLevel(source.readString());
	    	sub.setModified(source.readString());
	    	sub.setNickname(source.readString());
	    	sub.setStatu(source.readString());
	    	sub.setUser_id(source.readString());
	    	sub.setFrom_group_id(source.readString());
	    	sub.setIs_read(source.readString());
	    	sub.setIs_cycle(source.readString());
	    	// These lists start empty on a new item, so the reads fill them in place.
	    	source.readStringList(sub.getResource());
	    	source.readTypedList(sub.getOwners(), GroupUser.CREATOR);
	    	sub.setComplete_date(source.readString());
	    	source.readStringList(sub.getFollowers());
	    	source.readStringList(sub.getSubtasks_order());
	    	// files starts out null; readTypedList needs a list to fill
	    	if(sub.getFiles() == null)
	    		sub.setFiles(new ArrayList<GroupFileContent>());
	    	source.readTypedList(sub.getFiles(), GroupFileContent.CREATOR);
	    	return sub;
	    }

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    /**
	     * Writes the raw fields, not the null-safe or derived getter values, so a null string or
	     * the stored statu travels as it is.
	     */
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	dest.writeString(id);
	    	dest.writeString(avatar);
	    	dest.writeString(content);
	    	dest.writeString(created);
	    	dest.writeString(start_date);
	    	dest.writeString(end_date_normal);
	    	dest.writeString(level);
	    	dest.writeString(modified);
	    	dest.writeString(nickname);
	    	dest.writeString(statu);
	    	dest.writeString(user_id);
	    	dest.writeString(from_group_id);
	    	dest.writeString(is_read);
	    	dest.writeString(is_cycle);
	    	dest.writeStringList(resource);
	    	dest.writeTypedList(owners);
	    	dest.writeString(complete_date);
	    	dest.writeStringList(followers);
	    	dest.writeStringList(subtasks_order);
	    	dest.writeTypedList(files);
	    }

		public void setIs_cycle(String is_cycle) {
			this.is_cycle = is_cycle;
		}

		public String getIs_cycle() {
			return is_cycle == null? "":is_cycle;
		}

		public String getComplete_date() {
			return complete_date == null? "":complete_date;
		}

		public void setComplete_date(String complete_date) {
			this.complete_date = complete_date;
		}
		
		/**
		 * Notice offsets are stored on the session user's owner entry, not on the task; with no
		 * session user or no such entry the call does nothing.
		 */
		public void setNotice_set(ArrayList<String> noticeSet){
			UserProfile mineUser = UserSession.getCurrentUser();
			  
			if(mineUser == null)
				return;
					
			GroupUser owner = findOwner(mineUser.getId());
				
			if(owner != null)
				owner.setNotice_set(noticeSet);
		}
		
		/**
		 * Returns null when there is no session user or that user is not among the owners, and
		 * getTodayVaildRemindTime treats that as no reminder.
		 */
		public ArrayList<String> getNotice_set(){
			UserProfile mineUser = UserSession.getCurrentUser();
			
			if(mineUser == null)
				return null; 
			
			GroupUser owner = findOwner(mineUser.getId());
			
			if(owner != null)
				return owner.getNotice_set();
			else
				return null;
		}

		/**
		 * Ascends by getSortValue(false) and returns only -1, 0 or 1, which sortItemByCreateTime
		 * relies on when it tests for -1. Expiry and reminders are checked against the clock on
		 * each call, so the same pair can compare differently as time passes.
		 */
		@Override
		public int compareTo(JobItemContent two) {
			int oneSort;
			int twoSort;
			oneSort = getSortValue(false);
			twoSort = two.getSortValue(false);
			if(oneSort == twoSort)
				return 0;
			else
				return oneSort > twoSort ? 1 : -1;
		}

		public String getVisible() {
			return visible;
		}

		public void setVisible(String visible) {
			this.visible = visible;
		}

		public String getStart_date() {
			return start_date == null ? "" : start_date;
		}

		public void setStart_date(String start_date) {
			this.start_date = start_date;
		}

		public ArrayList<String> getFollowers() {
			return followers;
		}

		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}

		public ArrayList<String> getSubtasks_order() {
			return subtasks_order;
		}

		public void setSubtasks_order(ArrayList<String> subtasks_order) {
			this.subtasks_order = subtasks_order;
		}

		public ArrayList<GroupFileContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<GroupFileContent> files) {
			this.files = files;
		}

		public ArrayList<JobDetailContent> getSubtasks() {
			return subtasks;
		}

		public void setSubtasks(ArrayList<JobDetailContent> subtasks) {
			this.subtasks = subtasks;
		}

		public String getProject_id() {
			return project_id == null?"":project_id;
		}

		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}

		public String getProject_title() {
			return project_title;
		}

		public void setProject_title(String project_title) {
			this.project_title = project_title;
		}
		

    }	
}
