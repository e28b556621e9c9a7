package com.smart.content;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.service.ChatDataManager;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getTaskDetail.
 */
public class JobDetailResultContent extends BaseContent {
	private JobDetailContent data = null;

	public JobDetailContent getData() {
		return data;
	}

	public void setData(JobDetailContent data) {
		this.data = data;
	}

	public static class JobDetailContent implements Serializable {
		private String customer_id = "";
		private String from_group_id = "";
		private String project_id = "";
		private String content = "";
		private ArrayList<String> resource = new ArrayList<String>();
		private ArrayList<String> resource_length = new ArrayList<String>();
		private String start_date = "";
		private String end_date = "";
		private ArrayList<GroupChatContent> feeds = new ArrayList<GroupChatContent>();
		private ArrayList<GroupInfoContent.GroupUser> owners = new ArrayList<GroupInfoContent.GroupUser>();
		private ArrayList<String> followers = new ArrayList<String>();
		private ArrayList<GroupFileListContent.GroupFileContent> files = new ArrayList<GroupFileListContent.GroupFileContent>();
		private String visible = "";
		private String content_rich = "";
		private String id = "";
		private JobDetailContent parent_task = null;
		private String level = "";
		private ArrayList<String> notice_set = new ArrayList<String>();
		private String schedule_duration = "";
		private ArrayList<TaskOwnersTimeContent.TaskOwnerTime> task_owner_times = new ArrayList<TaskOwnersTimeContent.TaskOwnerTime>();
		private String end_minutes = "";
		private String modified = "";
		private ArrayList<JobDetailContent> subtasks = new ArrayList<JobDetailContent>();
		private String cycle_type = "";
		private String cycle_end = "";
		private String is_cycle = "";
		private String from_group_name = "";
		private ProjectListContent.ProjectItemContent project = null;
		private String avatar = "";
		private String created = "";
		private String workplan_id = "";
		private String p2p_another_uid = "";
		private String nickname = "";
		private String project_title = "";
		private String statu = "";
		private String user_id = "";
		private String complete_desc = "";
		private String complete_templet_info = "";
		private String parent_id = "";
		private ArrayList<JobListContent.JobItemContent> prev_tasks_info = new ArrayList<JobListContent.JobItemContent>();

		public String getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(String customer_id) {
			this.customer_id = customer_id;
		}

		public String getFrom_group_id() {
			return from_group_id;
		}

		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}

		public String getProject_id() {
			return project_id;
		}

		public void setProject_id(String project_id) {
			this.project_id = project_id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public ArrayList<String> getResource() {
			return resource;
		}

		public void setResource(ArrayList<String> resource) {
			this.resource = resource;
		}

		public ArrayList<String> getResource_length() {
			return resource_length;
		}

		public void setResource_length(ArrayList<String> resource_length) {
			this.resource_length = resource_length;
		}

		public String getStart_date() {
			return start_date;
		}

		public void setStart_date(String start_date) {
			this.start_date = start_date;
		}

		public String getEnd_date() {
			return end_date;
		}

		public void setEnd_date(String end_date) {
			this.end_date = end_date;
		}

		public ArrayList<GroupChatContent> getFeeds() {
			return feeds;
		}

		public void setFeeds(ArrayList<GroupChatContent> feeds) {
			this.feeds = feeds;
		}

		public ArrayList<GroupInfoContent.GroupUser> getOwners() {
			return owners;
		}

		public void setOwners(ArrayList<GroupInfoContent.GroupUser> owners) {
			this.owners = owners;
		}

		public ArrayList<String> getFollowers() {
			return followers;
		}

		public void setFollowers(ArrayList<String> followers) {
			this.followers = followers;
		}

		public ArrayList<GroupFileListContent.GroupFileContent> getFiles() {
			return files;
		}

		public void setFiles(ArrayList<GroupFileListContent.GroupFileContent> files) {
			this.files = files;
		}

		public String getVisible() {
			return visible;
		}

		public void setVisible(String visible) {
			this.visible = visible;
		}

		public String getContent_rich() {
			return content_rich;
		}

		public void setContent_rich(String content_rich) {
			this.content_rich = content_rich;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public JobDetailContent getParent_task() {
			return parent_task;
		}

		public void setParent_task(JobDetailContent parent_task) {
			this.parent_task = parent_task;
		}

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public ArrayList<String> getNotice_set() {
			return notice_set;
		}

		public void setNotice_set(ArrayList<String> notice_set) {
			this.notice_set = notice_set;
		}

		public String getSchedule_duration() {
			return schedule_duration;
		}

		public void setSchedule_duration(String schedule_duration) {
			this.schedule_duration = schedule_duration;
		}

		public ArrayList<TaskOwnersTimeContent.TaskOwnerTime> getTask_owner_times() {
			return task_owner_times;
		}

		public void setTask_owner_times(ArrayList<TaskOwnersTimeContent.TaskOwnerTime> task_owner_times) {
			this.task_owner_times = task_owner_times;
		}

		public String getEnd_minutes() {
			return end_minutes;
		}

		public void setEnd_minutes(String end_minutes) {
			this.end_minutes = end_minutes;
		}

		public String getModified() {
			return modified;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public ArrayList<JobDetailContent> getSubtasks() {
			return subtasks;
		}

		public void setSubtasks(ArrayList<JobDetailContent> subtasks) {
			this.subtasks = subtasks;
		}

		public String getCycle_type() {
			return cycle_type;
		}

		public void setCycle_type(String cycle_type) {
			this.cycle_type = cycle_type;
		}

		public String getCycle_end() {
			return cycle_end;
		}

		public void setCycle_end(String cycle_end) {
			this.cycle_end = cycle_end;
		}

		public String getIs_cycle() {
			return is_cycle;
		}

		public void setIs_cycle(String is_cycle) {
			this.is_cycle = is_cycle;
		}

		public String getFrom_group_name() {
			return from_group_name;
		}

		public void setFrom_group_name(String from_group_name) {
			this.from_group_name = from_group_name;
		}

		public ProjectListContent.ProjectItemContent getProject() {
			return project;
		}

		public void setProject(ProjectListContent.ProjectItemContent project) {
			this.project = project;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getWorkplan_id() {
			return workplan_id;
		}

		public void setWorkplan_id(String workplan_id) {
			this.workplan_id = workplan_id;
		}

		public String getP2p_another_uid() {
			return p2p_another_uid;
		}

		public void setP2p_another_uid(String p2p_another_uid) {
			this.p2p_another_uid = p2p_another_uid;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getProject_title() {
			return project_title;
		}

		public void setProject_title(String project_title) {
			this.project_title = project_title;
		}

		public String getStatu() {
			return statu;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getComplete_desc() {
			return complete_desc;
		}

		public void setComplete_desc(String complete_desc) {
			this.complete_desc = complete_desc;
		}

		public String getComplete_templet_info() {
			return complete_templet_info;
		}

		public void setComplete_templet_info(String complete_templet_info) {
			this.complete_templet_info = complete_templet_info;
		}

		public String getParent_id() {
			return parent_id;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public ArrayList<JobListContent.JobItemContent> getPrev_tasks_info() {
			return prev_tasks_info;
		}

		public void setPrev_tasks_info(ArrayList<JobListContent.JobItemContent> prev_tasks_info) {
			this.prev_tasks_info = prev_tasks_info;
		}

		/** A copy made by a JSON round trip. */
		public JobDetailContent deepCopy() {
			return JSON.parseObject(JSON.toJSONString(this), JobDetailContent.class);
		}

		public GroupInfoContent.GroupUser findOwner(String userId) {
			if (owners != null) {
				for (GroupInfoContent.GroupUser user : owners) {
					if (user.getUser_id().equals(userId))
						return user;
				}
			}
			return null;
		}

		/** Complete when it has owners and every one is "5-complete". */
		public boolean isJobComplete() {
			if (owners == null || owners.isEmpty())
				return false;
			for (GroupInfoContent.GroupUser owner : owners) {
				if (!owner.getStatu().equals("5-complete"))
					return false;
			}
			return true;
		}

		/** The current user's completion feedback template id when the config knows it, else null. */
		public String getJobDoneTemplateId() {
			UserProfile mine = UserSession.getCurrentUser();
			GroupInfoContent.GroupUser owner = mine == null ? null : findOwner(mine.getId());
			if (owner == null || owner.getComplete_templet_id().equals(""))
				return null;
			return ChatDataManager.getInstance().getJobDoneFeed(owner.getComplete_templet_id()) != null ? owner.getComplete_templet_id() : null;
		}

		public boolean isJobDoneFeedback() {
			return getJobDoneTemplateId() != null;
		}

		public boolean isJobStart() {
			return !start_date.equals("") && CommonUtils.minutesUntil(start_date) <= 0;
		}

		public boolean isJobExired() {
			return !end_date.equals("") && CommonUtils.minutesUntil(end_date) < 0;
		}

		/** A task of a project that spans departments. */
		public boolean isCrossProject() {
			return project != null && project.getIs_crossdep().equals("true");
		}

		/** True while a task it waits for is not complete. */
		public boolean isHaveUnfinishAdvanceTask() {
			if (prev_tasks_info == null)
				return false;
			for (JobListContent.JobItemContent prev : prev_tasks_info) {
				if (!prev.isJobComplete())
					return true;
			}
			return false;
		}

		/** The owners' average progress in percent. */
		public int getJobProgress() {
			if (owners == null || owners.isEmpty())
				return 0;
			int sum = 0;
			for (GroupInfoContent.GroupUser owner : owners)
				sum += CommonUtils.parseIntOrDefault(owner.getProgress(), 0);
			return sum / owners.size();
		}

		/** The owners' minutes, added up, in hours as an owner's row shows his: one decimal rounded down, none when whole. */
		public String getJobDuration() {
			double sum = 0;
			if (owners != null) {
				for (GroupInfoContent.GroupUser owner : owners)
					sum += CommonUtils.parseDoubleOrDefault(owner.getDuration(), 0.0);
			}
			String hours = java.math.BigDecimal.valueOf(sum).divide(java.math.BigDecimal.valueOf(60), 1, java.math.BigDecimal.ROUND_DOWN).toPlainString();
			return hours.endsWith(".0") ? hours.substring(0, hours.length() - 2) : hours;
		}
	}

	public static class SubJobContent implements Serializable {
		private String statu = "";
		private String content = "";
		private String id = "";

		public String getStatu() {
			return statu;
		}

		public void setStatu(String statu) {
			this.statu = statu;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
