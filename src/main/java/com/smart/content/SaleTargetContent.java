/*
 * Models one sales target with its creator, date range, target and actual sums, owners, owning
 * departments, followers and comments. Most of its string getters turn null into an empty string.
 * getPercent derives the completion percentage from the two sums. isOwner decides ownership from
 * the explicit owner list, or, when that list is empty, from department roles looked up through
 * ChatDataManager.
 */
package com.smart.content;

import com.smart.base.CommonUtils;
import com.smart.service.ChatDataManager;

import java.io.Serializable;
import java.util.ArrayList;

public class SaleTargetContent extends BaseContent implements Serializable,
		Cloneable {
	private static final long serialVersionUID = 2399077404529800983L;

	private String id = "";
	private String creator_uid = "";
	private String title = "";
	private String descr = "";
	private String date_start = "";
	private String date_end = "";
	private String creator_nickname = "";
	private String date_accomplish = "";// 实际完成时间
	private String sum_target = "";
	private String sum_real = "";
	/**
	 * 目标负责人
	 */
	private ArrayList<String> owner_uids = null;
	/**
	 * 目标所属部门ID
	 */
	private ArrayList<String> group_ids = null;
	private ArrayList<String> follower_uids = null;
	private String comments_count = "";
	private String created = "";

	private ArrayList<CustomerCommentsItemContent> comments = null;

	public String getCreator_nickname() {
		return creator_nickname;
	}

	public void setCreator_nickname(String creator_nickname) {
		this.creator_nickname = creator_nickname;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreator_uid() {
		return creator_uid == null ? "" : creator_uid;
	}

	public void setCreator_uid(String creator_uid) {
		this.creator_uid = creator_uid;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescr() {
		return descr == null ? "" : descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDate_start() {
		return date_start == null ? "" : date_start;
	}

	public void setDate_start(String date_start) {
		this.date_start = date_start;
	}

	public String getDate_end() {
		return date_end == null ? "" : date_end;
	}

	public void setDate_end(String date_end) {
		this.date_end = date_end;
	}

	public String getDate_accomplish() {
		return date_accomplish == null ? "" : date_accomplish;
	}

	public void setDate_accomplish(String date_accomplish) {
		this.date_accomplish = date_accomplish;
	}

	public String getSum_target() {
		return sum_target == null ? "" : sum_target;
	}

	public void setSum_target(String sum_target) {
		this.sum_target = sum_target;
	}

	public String getSum_real() {
		return sum_real == null ? "" : sum_real;
	}

	/**
	 * Returns real divided by target as a whole percentage, truncated toward zero; a non-numeric
	 * sum parses as 0. Real 45 and target 60 give 4500/60 = 75, so "75"; real 1 and target 3 give
	 * 33.33, so "33". A zero target returns "100" before any division. The result can exceed 100
	 * when the real sum passes the target.
	 */
	public String getPercent() {
		double verReal = CommonUtils.parseDoubleOrDefault(getSum_real(), 0);
		double verTarget = CommonUtils.parseDoubleOrDefault(getSum_target(), 0);
		if (verTarget == 0){
			return "100"; //当目标为0时，完成率为100%
		}
		return "" + (int)((verReal * 100) / verTarget);
	}

	public void setSum_real(String sum_real) {
		this.sum_real = sum_real;
	}

	public ArrayList<String> getOwner_uids() {
		return owner_uids;
	}

	public void setOwner_uids(ArrayList<String> owner_uids) {
		this.owner_uids = owner_uids;
	}

	public ArrayList<String> getGroup_ids() {
		return group_ids;
	}

	public void setGroup_ids(ArrayList<String> group_ids) {
		this.group_ids = group_ids;
	}

	public ArrayList<String> getFollower_uids() {
		return follower_uids;
	}

	public void setFollower_uids(ArrayList<String> follower_uids) {
		this.follower_uids = follower_uids;
	}

	public String getComments_count() {
		return comments_count == null ? "" : comments_count;
	}

	public void setComments_count(String comments_count) {
		this.comments_count = comments_count;
	}

	public String getCreated() {
		return created == null ? "" : created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public ArrayList<CustomerCommentsItemContent> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
		this.comments = comments;
	}

	/**
	 * Linear scan; a null follower list, or no match, returns false.
	 */
	public boolean isFollower(String userId) {
		if (follower_uids != null) {
			for (String string : follower_uids) {
				if (string.equals(userId)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}

	}

	/**
	 * 用户是否是负责人
	 */
	public boolean isOwner(String userId) {
		// An explicit owner list, when non-empty, decides on its own, and group_ids is consulted
		// only when owner_uids is null or empty. In that case the user counts as an owner if any
		// department found through findGroupInfo gives them role "2"; departments that are not
		// found are skipped.
		boolean isOwner = false;
		if (owner_uids != null && !owner_uids.isEmpty()) {
			for (String string : owner_uids) {
				if (string.equals(userId)) {
					isOwner = true;
					break;
				}
			}
		} else if (group_ids != null && !group_ids.isEmpty()) {
			for (String ownerGroupId : group_ids) {
				GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(ownerGroupId);
				if (groupInfo != null) {
					String myRole = groupInfo.getUserRole(userId);
					if (myRole.equals("2")) {
						isOwner = true;
						break;
					}
				}
			}
		}
		return isOwner;
	}

	/**
	 * The copy comes from super.clone(). If that throws CloneNotSupportedException the message is
	 * printed and null is returned, so callers should check the result.
	 */
	@Override
	public Object clone() {
		SaleTargetContent o = null;
		try {
			o = (SaleTargetContent) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return o;
	}

}
