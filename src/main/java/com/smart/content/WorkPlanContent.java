/*
 * Represents a work plan that can nest sub-plans through plan_subs, forming a tree that
 * getChildGroups flattens. Getters treat null fields in two ways. parent_ids, follower_uids,
 * member_uids, owner_uids and time are created and stored on first read. comments, plan_subs,
 * group_ids and file_ids instead return a new empty list without storing it, so additions to it
 * are lost. The count getters default to "0", while files, actions, parent_id and created can come
 * back null.
 */
package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 工作计划 对象封装类
 */
public class WorkPlanContent extends BaseContent implements Serializable {
    String id = "";

    String user_id = "";

    String nickname = "";

    String plan_name = "";

    String desc = "";

    /**
     * Has no default, unlike the neighbouring strings, so getParent_id can return null.
     */
    String parent_id;

    String status = "";

    String created;

    String status_str = "";

    String summary = "";

    /**
     * Counts are kept as strings; their getters replace null with "0".
     */
    String task_count;

    String task_complete_count;

    ArrayList<FileItemContent> files;

    /**
     * Null until set; getComments substitutes an empty list that is not stored.
     */
    private ArrayList<CustomerCommentsItemContent> comments = null;

    /**
     * Created by getTime on first read, so getTime always returns an object.
     */
    PlanTime time;

    ArrayList<String> follower_uids;

    ArrayList<String> group_ids;

    ArrayList<String> member_uids;

    ArrayList<String> owner_uids;

    ArrayList<String> parent_ids;

    ArrayList<String> file_ids;

    ArrayList<PlanAction> actions;

    /**
     * Child plans, each of which can have its own plan_subs; getChildGroups walks the whole tree.
     */
    ArrayList<WorkPlanContent> plan_subs;

    /**
     * Creates and stores the list on first read, so additions to the returned list are seen by
     * later reads.
     */
    public ArrayList<String> getParent_ids() {
        if (parent_ids == null) {
            parent_ids = new ArrayList<String>();
        }
        return parent_ids;
    }

    public void setParent_ids(ArrayList<String> parent_ids) {
        this.parent_ids = parent_ids;
    }

    public ArrayList<CustomerCommentsItemContent> getComments() {
        return comments == null ? new ArrayList<CustomerCommentsItemContent>() : comments;
    }

    public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
        this.comments = comments;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Example: a plan decoded without task_count reports "0" here rather than null.
     */
    public String getTask_count() {
        return task_count == null ? "0" : task_count;
    }

    public void setTask_count(String task_count) {
        this.task_count = task_count;
    }

    public String getTask_complete_count() {
        return task_complete_count == null ? "0" : task_complete_count;
    }

    public void setTask_complete_count(String task_complete_count) {
        this.task_complete_count = task_complete_count;
    }

    public ArrayList<FileItemContent> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileItemContent> files) {
        this.files = files;
    }

    public ArrayList<WorkPlanContent> getPlan_subs() {
        // Returns a new empty list when plan_subs is null, which lets the loops in getChildGroups
        // iterate without a null check on the result.
        return plan_subs == null ? new ArrayList<WorkPlanContent>() : plan_subs;
    }

    public void setPlan_subs(ArrayList<WorkPlanContent> plan_subs) {
        this.plan_subs = plan_subs;
    }

    public String getStatus_str() {
        return status_str;
    }

    public void setStatus_str(String status_str) {
        this.status_str = status_str;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Stores the new PlanTime, so dates set on the returned object stay with this plan.
     */
    public PlanTime getTime() {
        if (time == null) {
            time = new PlanTime();
        }

        return time;
    }

    public void setTime(PlanTime time) {
        this.time = time;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<String> getFollower_uids() {
        if (follower_uids == null) {
            follower_uids = new ArrayList<String>();
        }
        return follower_uids;
    }

    public void setFollower_uids(ArrayList<String> follower_uids) {
        this.follower_uids = follower_uids;
    }

    public ArrayList<String> getGroup_ids() {
        // Unlike getMember_uids, this does not keep the empty list: changes to it are lost while
        // group_ids is null.
        return group_ids == null ? new ArrayList<String>() : group_ids;
    }

    public void setGroup_ids(ArrayList<String> group_ids) {
        this.group_ids = group_ids;
    }

    public ArrayList<String> getMember_uids() {
        if (member_uids == null) {
            member_uids = new ArrayList<String>();
        }
        return member_uids;
    }

    public void setMember_uids(ArrayList<String> member_uids) {
        this.member_uids = member_uids;
    }

    public ArrayList<String> getOwner_uids() {
        if (owner_uids == null) {
            owner_uids = new ArrayList<String>();
        }
        return owner_uids;
    }

    public void setOwner_uids(ArrayList<String> owner_uids) {
        this.owner_uids = owner_uids;
    }

    public ArrayList<String> getFile_ids() {
        return file_ids == null ? new ArrayList<String>() : file_ids;
    }

    public void setFile_ids(ArrayList<String> file_ids) {
        this.file_ids = file_ids;
    }

    /**
     * Returns the field as is, which may be null.
     */
    public ArrayList<PlanAction> getActions() {
        return actions;
    }

    public void setActions(ArrayList<PlanAction> actions) {
        this.actions = actions;
    }

    /**
     * Static nested time range. The dates default to empty, and type falls back to "week" when
     * null.
     */
    public static class PlanTime implements Serializable {
        String date_end = "";

        String date_start = "";

        String type;

        public String getDate_end() {
            return date_end;
        }

        public void setDate_end(String date_end) {
            this.date_end = date_end;
        }

        public String getDate_start() {
            return date_start;
        }

        public void setDate_start(String date_start) {
            this.date_start = date_start;
        }

        public String getType() {
            // Only a null type reads as "week"; an empty string is returned unchanged.
            return type == null ? "week" : type;
        }

        public void setType(String type) {
            this.type = type;
        }

        String show;

        public String getShow() {
            return show;
        }

        public void setShow(String show) {
            this.show = show;
        }
    }

    /**
     * One plan action: status defaults to "0" and remark to empty, while time and content start
     * null.
     */
    public static class PlanAction implements Serializable {
        String status = "0";

        String time;

        String content;

        String remark = "";

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    /**
     * Flattens every descendant plan in pre-order, leaving out this plan itself. Example: plan A
     * with sub-plans B (which has sub-plan C) and D yields [B, C, D]. The annotation keeps this
     * getter out of fastjson output.
     */
    @JSONField(serialize = false)
    public ArrayList<WorkPlanContent> getChildGroups() {
        ArrayList<WorkPlanContent> list = new ArrayList<WorkPlanContent>();
        if (this.getPlan_subs() != null) {
            for (WorkPlanContent item : this.getPlan_subs()) {
                list.addAll(this._getChildGroups(item));
            }
        }

        return list;
    }

    @JSONField(serialize = false)
    private ArrayList<WorkPlanContent> _getChildGroups(WorkPlanContent group) {
        ArrayList<WorkPlanContent> list = new ArrayList<WorkPlanContent>();
        // Adding the node before its children puts every parent ahead of its descendants in the
        // result.
        list.add(group);
        if (group.getPlan_subs() != null) {
            for (WorkPlanContent item : group.getPlan_subs()) {
                list.addAll(this._getChildGroups(item));
            }
        }

        return list;
    }

}
