/*
 * Holds one record of a form-based approval app: record metadata plus user_list, an ordered list
 * of blocks, each with approvers, content items, allowed actions and per-user results. Most
 * methods walk user_list in order, matching blocks by excel_key and content items by key. curr_pos
 * names the block the flow is at, which ties together the current-block lookups, the editability
 * checks and the handling checks. Several checks read the logged-in user from UserSession, so
 * their answers depend on session state. Getters marked @JSONField(serialize=false) are skipped
 * when fastjson serializes the object, so derived values are not written back out.
 */
package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.service.ChatDataManager;

import java.io.Serializable;
import java.util.ArrayList;

public class ExcelAppModuleContent extends BaseContent implements Serializable,Comparable<ExcelAppModuleContent>
{
	private static final long serialVersionUID = 6597308857061217785L;
	private String created = "";
	private String user_id = "";
	private String id = ""; //数据ID
	private String app_id = ""; //应用ID
	/**
	 * Order matters: findCurNextBlock returns the entry after the current block, and the
	 * editability checks inspect the entry before the target.
	 */
	private ArrayList<ExcelAppApproverItem> user_list = null; //参与用户
	private String describe = "";
	private String authority_type = "";
	private String show_id = "";
	/**
	 * getStatus maps null or empty to "0", and isUserNeedHandleCurBlock treats only "0" as a
	 * record still open for handling.
	 */
	private String status = ""; //0 未结束,1结束2驳回，
	/**
	 * Holds the excel_key of the block the flow is at; it is compared against
	 * ExcelAppApproverItem.getExcel_key in findCurBlock and the editability checks.
	 */
	private String curr_pos = "";
	private String nickname = "";
	private String avatar = "";
	private String title = ""; //任务标题
	private ArrayList<String> confirm_uids = null; //确认了的uid列表
	private String iflow_blocks = "";
	/**
	 * Only the exact string "true" counts as set; compareTo uses it to put flagged records first.
	 */
	private String need2sign = ""; //是否需要急件
	private ArrayList<CustomerCommentsItemContent> comments = null;
	
	
	
	/**
	 * Read as a flag only when equal to "true" (see isReadConfirm); any other value, including
	 * null, means false.
	 */
	private String readConfirm; //是否需要确认
	private ArrayList<String> follower_uids;
	
	private ReadInfo read_info;
	
	/**
	 * Sorts flagged records ahead of unflagged ones, then newer ahead of older. The flag is
	 * need2sign equal to "true", except when this record's app type is FLOW_APP_TYPE_SHOUWEN; then
	 * for both records the flag becomes "readConfirm is not true". When both flags match, the
	 * larger value from CommonUtils.minutesSinceMidnightPlus(created, 0) comes first. For example,
	 * if that gives 570 for this record and 480 for the other, the result is -1 and this record
	 * sorts first. If only the other record is flagged, the result is 1 and this record sorts
	 * after it.
	 */
	@Override
    public int compareTo(ExcelAppModuleContent other) {
		int ret = 1;
		
		boolean activityThisHasSign = false;
		boolean activitySmthNeedSign = false;
		
		activitySmthNeedSign = other.getNeed2sign().equals("true");
		activityThisHasSign = getNeed2sign().equals("true");
		
		if(getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")){
			if(!other.isReadConfirm()){
				activitySmthNeedSign = true;
			}else{
				activitySmthNeedSign = false;
			}
			
			if(!isReadConfirm()){
				activityThisHasSign = true;
			}else{
				activityThisHasSign = false;
			}
			
		}
		
		if((activitySmthNeedSign&&activityThisHasSign)||(!activitySmthNeedSign&&!activityThisHasSign)){
			int myIndex = CommonUtils.minutesSinceMidnightPlus(getCreated(),0);
			int targetIndex =  CommonUtils.minutesSinceMidnightPlus(other.getCreated(),0);
			
			if(targetIndex < myIndex)
    		{
	    			ret = -1;
    		}else if(targetIndex > myIndex){
	    			ret = 1;
    		}else {
    				ret = 0;
    		}
		}else if(activitySmthNeedSign&&!activityThisHasSign){
			ret = 1;
		}else {
			ret = -1;
		}
		return ret;
    }

	public ArrayList<String> getFollower_uids() {
		return follower_uids;
	}

	public void setFollower_uids(ArrayList<String> follower_uids) {
		this.follower_uids = follower_uids;
	}

	public ReadInfo getRead_info() {
		return read_info;
	}

	public void setRead_info(ReadInfo read_info) {
		this.read_info = read_info;
	}

	public static class ReadInfo implements Serializable{
		private static final long serialVersionUID = 5558281448059239482L;
		
		private ArrayList<String> done_uids;
		
		private ArrayList<String> signing_uids;

		public ArrayList<String> getSigning_uids() {
			return signing_uids;
		}

		public void setSigning_uids(ArrayList<String> signing_uids) {
			this.signing_uids = signing_uids;
		}

		public ArrayList<String> getDone_uids() {
			return done_uids;
		}

		public void setDone_uids(ArrayList<String> done_uids) {
			this.done_uids = done_uids;
		}
	}
	
	
	/**
	 * Maps null to "" so the equals("true") calls in compareTo cannot see null.
	 */
	public String getNeed2sign() {
		return need2sign==null?"":need2sign;
	}

	public void setNeed2sign(String need2sign) {
		this.need2sign = need2sign;
	}

	public String getIflow_blocks() {
		return iflow_blocks==null?"":iflow_blocks;
	}

	public void setIflow_blocks(String iflow_blocks) {
		this.iflow_blocks = iflow_blocks;
	}

	public String getReadConfirm() {
			return readConfirm==null?"":readConfirm;
	}

	public void setReadConfirm(String readConfirm) {
		this.readConfirm = readConfirm;
	}

	/**
	 * Matches only the exact string "true"; null and every other value give false.
	 */
	public boolean isReadConfirm(){
		if(readConfirm!=null&&readConfirm.equals("true")){
			return true;
		}else {
			return false;
		}
	}
	
	public ArrayList<String> getConfirm_uids() {
		return confirm_uids;
	}

	public void setConfirm_uids(ArrayList<String> confirm_uids) {
		this.confirm_uids = confirm_uids;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCurr_pos() {
		return curr_pos==null?"":curr_pos;
	}

	public void setCurr_pos(String curr_pos) {
		this.curr_pos = curr_pos;
	}

	public String getShow_id() {
		return show_id;
	}

	public void setShow_id(String show_id) {
		this.show_id = show_id;
	}

	/**
	 * Null and "" both read as "0", so a record whose status was never set counts as not finished.
	 */
	public String getStatus() {
		if(status ==null)
		{
			return "0";
		}else if(status.equals("")){
			return "0";
		}else {
			return status;
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public ArrayList<ExcelAppApproverItem> getUser_list() {
		return user_list;
	}

	public ArrayList<CustomerCommentsItemContent> getComments() {
		return comments;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments) {
		this.comments = comments;
	}

	public void setUser_list(ArrayList<ExcelAppApproverItem> user_list) {
		this.user_list = user_list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getAuthority_type() {
		return authority_type;
	}

	public void setAuthority_type(String authority_type) {
		this.authority_type = authority_type;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	
	
	/**
	 * The type is looked up from the app id through ApplicationConfigItem, so it follows the app
	 * configuration rather than any field stored on this record.
	 */
	@JSONField(serialize=false)
	public String getiFlowType(){
		return ApplicationConfigContent.ApplicationConfigItem.getiFlowType(getApp_id());
	}
	
	
	/**
	 * Builds a dotted path to the stored field for key, for sorting. A block whose excel_key
	 * equals key gives "user_list.<block>.excel_user_id" and ends the whole search. A content item
	 * whose key matches gives a path ending in ".value.values" for types "7", "8" and "16",
	 * ".value.files" for "4", and ".value.value" otherwise. For example, key "k1" of type "4" in
	 * block "b2" gives "user_list.b2.excel_content_list.k1.value.files". An item match only ends
	 * that block's inner loop, so a match in a later block replaces it. A null or empty key
	 * returns "" at once, and no match also gives "".
	 */
	@JSONField(serialize=false)
	public String getSortFiled(String key)
	{
		if(key==null||key.equals(""))
		{
			return "";
		}else {
			String ret = "";
			for (ExcelAppApproverItem item : getUser_list()) {
				if(item!=null)
				{
						if(item.getExcel_key().equals(key))
						{
							ret = "user_list."+item.getExcel_key()+".excel_user_id";
							break;
						}
						
						if(item.getExcel_content_list()!=null)
						{
							for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
								if(subItem.getKey().equals(key))
								{	
									if(subItem.getValue().getType().equals("7")||subItem.getValue().getType().equals("8")||subItem.getValue().getType().equals("16"))
									{
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value.values";
									}else if(subItem.getValue().getType().equals("4"))
									{
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value.files";
									}else {
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value.value";
									}

									break;
								}
							}
						}
				}
			}
		
			return ret;
		}
	}
	
	/**
	 * Same search and precedence as getSortFiled, but every content-item match ends at ".value"
	 * whatever its type. For example, key "k1" in block "b2" gives
	 * "user_list.b2.excel_content_list.k1.value".
	 */
	@JSONField(serialize=false)
	public String getSortFiledNotEndValue(String key)
	{
		if(key==null||key.equals(""))
		{
			return "";
		}else {
			String ret = "";
			for (ExcelAppApproverItem item : getUser_list()) {
				if(item!=null)
				{
						if(item.getExcel_key().equals(key))
						{
							ret = "user_list."+item.getExcel_key()+".excel_user_id";
							break;
						}
						
						if(item.getExcel_content_list()!=null)
						{
							for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
								if(subItem.getKey().equals(key))
								{	
									if(subItem.getValue().getType().equals("7")||subItem.getValue().getType().equals("8")||subItem.getValue().getType().equals("16"))
									{
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value";
									}else if(subItem.getValue().getType().equals("4"))
									{
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value";
									}else {
										ret = "user_list."+item.getExcel_key()+".excel_content_list."+subItem.getKey()+".value";
									}

									break;
								}
							}
						}
				}
			}
		
			return ret;
		}
	}
	
	/**
	 * Decides whether targetItem may be edited while a record is being updated. Leading blocks
	 * (user type "1"), approver types "1" and "5", and a missing session user all give false.
	 * Otherwise the target must not be the first block, and the block just before it must be the
	 * current block. The session user must be in that block's excel_user_ids, and the target's
	 * approver type must be "3" or "4". indexOf locates targetItem by equals, so it must be an
	 * element of user_list.
	 */
	public boolean checkCustomeFlowUpdateApproverEditable(ExcelAppApproverItem targetItem)
	{
		
		if(targetItem.getExcel_user_type().equals("1"))
		{
			return false;
		}
		
		if(targetItem.getApprover_type().equals("1"))
		{
			return false;
		}
		
		if(targetItem.getApprover_type().equals("5"))
		{
			return false;
		}
		
		final UserProfile user = UserSession.getCurrentUser();
		if(user == null)
		{
			return false;
		}else {
			
			int selectBlockInx = user_list.indexOf(targetItem);
			if(selectBlockInx > 0)
			{
				ExcelAppApproverItem preBlock = user_list.get(selectBlockInx-1);
				final boolean ret = preBlock.getExcel_key().equals(getCurr_pos())&&preBlock.getExcel_user_ids().contains(user.getId())&&(targetItem.getApprover_type().equals("3")||targetItem.getApprover_type().equals("4"));
				return ret;
			}else {
				return false;
			}
		}
	}
	
	
	/**
	 * During creation, only approver type "2" is editable; every other type, including "", gives
	 * false.
	 */
	public boolean checkCustomeFlowCreateApproverEditable(ExcelAppApproverItem targetItem)
	{
		if(targetItem.getApprover_type().equals("2"))
		{
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Applies the same initial exclusions as checkCustomeFlowUpdateApproverEditable. An empty id
	 * means the record is being created, and only approver type "2" is editable then. For a saved
	 * record, a leading approver (checkIsOperater) may edit type "2" blocks. Any user may edit a
	 * type "3" or "4" block at index 2 or later, provided they are the preceding block's
	 * excel_user_id or are listed in its excel_user_ids. Index 0 or 1, or a target not found in
	 * user_list (index -1), gives false.
	 */
	public boolean CheckApproverEditable(ExcelAppApproverItem targetItem)
	{
		
		if(targetItem.getExcel_user_type().equals("1"))
		{
			return false;
		}
		
		if(targetItem.getApprover_type().equals("1"))
		{
			return false;
		}
		
		if(targetItem.getApprover_type().equals("5"))
		{
			return false;
		}
		
		final UserProfile user = UserSession.getCurrentUser();
		if(user == null)
		{
			return false;
		}else {
			final String curUserId = user.getId();
			if(getId().equals(""))
			{
				if(targetItem.getApprover_type().equals("2"))
				{
					return true;
				}else {
					return false;
				}
			}else {
				if(checkIsOperater(curUserId))
				{
					if(targetItem.getApprover_type().equals("2"))
					{
						return true;
					}
				}
				
				boolean ret = false;
				int selectBlockInx = user_list.indexOf(targetItem);
				if(selectBlockInx > 1)
				{
					ExcelAppApproverItem prePreBlock = user_list.get(selectBlockInx-1);
					ret = (targetItem.getApprover_type().equals("3")||targetItem.getApprover_type().equals("4"))&&(prePreBlock.getExcel_user_id().equals(curUserId)||prePreBlock.getExcel_user_ids().contains(curUserId));
				}
				
				return ret;
			}
			
			
		}
		
	}
	
	/**
	 * 查找牵头审批人
	 */
	public ExcelAppApproverItem findOperaterItem()
	{
		// Returns the first block whose user type is "1"; a null user_list or no such block gives
		// null.
		if(user_list!=null)
		{
				for (ExcelAppApproverItem item : user_list) {
					if(item.getExcel_user_type().equals("1"))
					{
						return item;
					}
				}
				
				return null;
		}else {
			return null;
		}
	}
	
	/**
	 * 检验用户抄送对象是否是参与人
	 * @param targetUid
	 */
	public boolean checkContainUser(String targetUid)
	{
		// Iterates user_list directly, so the list must be set before calling. A uid matches a
		// block through either its single id or its id list (see isCurApprover).
		boolean ishave = false;
		
		for(ExcelAppApproverItem item :user_list)
		{
			if(item.isCurApprover(targetUid))
			{
				ishave = true;
				break;
			}
		}
		
		return ishave;
		
	}
	/**
	 * 根据当前的块id查找当前块
	 */
	public ExcelAppApproverItem findCurBlock()
	{
		return findBlockById(curr_pos);
	}
	
	/**
	 * Returns the block right after the one named by curr_pos. It gives null when curr_pos matches
	 * no block or when the current block is the last one.
	 */
	public ExcelAppApproverItem findCurNextBlock()
	{
		
		final ExcelAppApproverItem curBlock = findCurBlock();
		if(curBlock != null)
		{
			int indx = user_list.indexOf(curBlock);
			if(indx + 1 < user_list.size() )
			{
				return user_list.get(indx + 1);
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
	
	/**
	 * Returns the first non-null block whose excel_key equals blockId. Null entries are skipped,
	 * and a null list or no match gives null.
	 */
	public ExcelAppApproverItem findBlockById(String blockId)
	{
		if(user_list!=null)
		{
			for(ExcelAppApproverItem item : user_list)
			{
				if(item == null)
				{
					continue;
				}
				
				if(item.getExcel_key().equals(blockId))
				{
					return item;
				}
			}
			return null;
		}else {
			
			return null;
		}
	}
	
	/**
	 * 查看是否是子表
	 * @param blockNtsId
	 */
	public boolean checkIsShowTable(String blockNtsId)
	{
		// True only when a block with this key exists and its show_type contains "phone" (see
		// checkIsShowUserTable).
		if(user_list!=null)
		{
			for(ExcelAppApproverItem item : user_list)
			{
				if(item == null)
				{
					continue;
				}
				
				if(item.getExcel_key().equals(blockNtsId)&&item.checkIsShowUserTable())
				{
					return true;
				}
			}
			return false;
		}else {
			
			return false;
		}
	}
	
	/**
	 * 查看用户是不是审核人
	 * @param uid
	 */
	public boolean checkIsApprover(String uid)
	{
		// Compares only each block's single excel_user_id, not its id list, and requires user type
		// "2".
		if(user_list!=null)
		{
			for(ExcelAppApproverItem item : user_list)
			{
				if(item == null)
				{
					continue;
				}
				
				if(item.getExcel_user_id().equals(uid)&&item.getExcel_user_type().equals("2"))
				{
					return true;
				}
			}
			return false;
		}else {
			
			return false;
		}
	}
	
	/**
	 * 获取第一个正规审核人(部门主管)
	 */
	public ExcelAppApproverItem getFirstStableApprover()
	{
		// Returns the first block with user type "2" and approver type "1", skipping null entries;
		// otherwise null.
		if(user_list!=null)
		{
			for(ExcelAppApproverItem item : user_list)
			{
				if(item == null)
				{
					continue;
				}
				
				if(item.getExcel_user_type().equals("2")&&item.getApprover_type().equals("1"))
				{
					return item;
				}
			}
			return null;
		}else {
			
			return null;
		}
	}
	
	
	/**
	 * 查看用户是不是牵头审批人
	 * @param uid
	 */
	public boolean checkIsOperater(String uid)
	{
		// Like checkIsApprover, but requires user type "1", and like it checks only the single
		// excel_user_id.
		if(user_list!=null)
		{
			for(ExcelAppApproverItem item : user_list)
			{
				if(item == null)
				{
					continue;
				}
				
				if(item.getExcel_user_id().equals(uid)&&item.getExcel_user_type().equals("1"))
				{
					return true;
				}
			}
			return false;
		}else {
			
			return false;
		}
	}
	
	/**
	 * 查看用户是不是创建者
	 * @param uid
	 */
	public boolean checkIsCreator(String uid)
	{
		// uid is the receiver of equals, so it must not be null; a null user_id simply gives
		// false.
		if(uid.equals(user_id))
		{
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Resolves mark_key to a content item and reports through isAllowOperator[0] whether the
	 * session user is that block's single excel_user_id. The flag is reset to false first, so a
	 * call that finds nothing leaves it false. A block-key match returns at once with a new item
	 * built by buildApproverItem(false). An item-key match is remembered, and if a later block
	 * also matches, the later item and its flag replace it. A null isAllowOperator is accepted and
	 * simply left untouched.
	 */
	@JSONField(serialize=false)
	public ShenpiCustomItemContent getValueInExcelData(String mark_key,boolean[] isAllowOperator)
	{
		final UserProfile user = UserSession.getCurrentUser();
		if(isAllowOperator!=null)
		{
			isAllowOperator[0] = false;
		}
		ShenpiCustomItemContent ret = null;
		if(user_list!=null)
		{
			for (ExcelAppApproverItem item : getUser_list()) {
				if(item!=null)
				{
					if(item.getExcel_key().equals(mark_key))
					{
						ret = item.buildApproverItem(false);
						
						if(user != null)
						{
							if((isAllowOperator!=null)&&item.getExcel_user_id().equals(user.getId()))
							{
								isAllowOperator[0] = true;
							}
						}
						
						return ret;
					}
					
					if(item.getExcel_content_list()!=null)
					{
						for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
							if(subItem.getKey().equals(mark_key))
							{
								ret = subItem;
								
								if(user != null)
								{
									if((isAllowOperator!=null)&&item.getExcel_user_id().equals(user.getId()))
									{
										isAllowOperator[0] = true;
									}
								}
								
								// keeps searching the remaining blocks
								break;
							}
						}
						
					}
					
				}
			}
			
			return ret;
		}else {
			
			return ret;
		}
	}
	
	/**
	 * 根据数组子项查询所在块
	 * @param subItemId
	 */
	public ExcelAppApproverItem findBlockBySubItemId(String subItemId)
	{
		// Finds the block that owns subItemId, looking at top-level content items and, for items
		// whose value type is "26", at the items of that value's table template. The first match
		// in list order wins; a null list or no match gives null.
		if(user_list!=null)
		{
			for (ExcelAppApproverItem item : getUser_list()) {
					if(item.getExcel_content_list()!=null)
					{
						for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
							if(subItem.getKey().equals(subItemId))
							{
								return item;
							}
							
							if((subItem.getValue()!=null)&&subItem.getValue().getType().equals("26")
									&&subItem.getValue().getTable_tpl()!=null&&subItem.getValue().getTable_tpl().getExcel_content_list()!=null)
							{
								for (ShenpiCustomItemContent compositeSubItem : subItem.getValue().getTable_tpl().getExcel_content_list()) 
								{
									if(compositeSubItem.getKey().equals(subItemId))
									{
										return item;
									}	
								}
							}
						}
					}
			}
			
			return null;
		}else {
			
			return null;
		}
	}
	
	/**
	 * 根据数组子项id查询子项
	 * @param subItemId
	 */
	public ShenpiCustomItemContent findSubBlockBySubItemId(String subItemId)
	{
		// Looks only at top-level content items, not nested table-template items, and skips null
		// blocks and null items.
		if(user_list!=null)
		{
			for (ExcelAppApproverItem item : getUser_list()) {
					if(item!=null&&item.getExcel_content_list()!=null)
					{
						for (ShenpiCustomItemContent subItem : item.getExcel_content_list()) {
							if(subItem!=null&&subItem.getKey().equals(subItemId))
							{
								return subItem;
							}
						}
					}
			}
			
			return null;
		}else {
			
			return null;
		}
	}
	
	/**
	 * 根据数组子项查询互斥列表
	 * @param subItemId
	 */
	public ArrayList<String> findMuxtexBySubItemId(String subItemId)
	{
		// Finds the owning block first, then returns the first of its mutex groups whose list
		// contains subItemId. The returned list is the group's own list, not a copy, so changing
		// it changes the block. It gives null when there is no block, no groups or no containing
		// group.
		final ExcelAppApproverItem block = findBlockBySubItemId(subItemId);
		if(block != null&&block.getMutex_or() != null)
		{
			
			for(MutextContent mut_tex : block.getMutex_or() )
			{
				if(mut_tex.getList()!=null&&mut_tex.getList().contains(subItemId))
				{
					return mut_tex.getList();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 检查用户是否需要处理当前块，如果不存在数据id，则认为是创建第一步
	 * @param uid
	 */
	public boolean isUserNeedHandleCurBlock(String uid)
	{
		// A record with an empty id is treated as the creation step, so any uid must handle it.
		// Otherwise the record status must be "0" and the uid must belong to the current block.
		// That block must also have status "0", and the uid's own result entry must be absent or
		// have status "0". isUserInCurBlock returning true for a saved record means the block was
		// found, so curBlock is not null when it is used below.
		if(!getId().equals(""))
		{
			if(!getStatus().equals("0"))
			{
				return false;
			}
			
			final ExcelAppApproverItem curBlock = findBlockById(getCurr_pos());
			if(isUserInCurBlock(uid))
			{
				if(curBlock.getStatus().equals("0"))
				{
					AprInfoContent apinfo = curBlock.getArpUserInfo(uid);
					if(apinfo!=null)
					{
						if(apinfo.getStatus().equals("0"))
						{
							return true;
						}else {
							return false;
						}
					}else {
						return true;
					}
				}else {
					return false;
				}
			}else {
				return false;
			}
			
			
		}else {
			return true;
		}
	}
	
	
	
	/**
	 * 是否是当前块的审批人
	 * @param uid
	 */
	public boolean isUserInCurBlock(String uid)
	{
		// Checks only the current block's excel_user_ids list, not its single excel_user_id. An
		// empty record id gives true.
		if(!getId().equals(""))
		{
			final ExcelAppApproverItem curBlock = findBlockById(getCurr_pos());
			if(curBlock!=null&&(curBlock.getExcel_user_ids().contains(uid)))
			{
				return true;
			}else {
				return false;
			}
			
		}else {
			return true;
		}
	}
	
	
	/**
	 * One step of the flow. It holds who acts (a single excel_user_id and/or an excel_user_ids
	 * list), the content items to fill, the allowed action codes, and each participant's results
	 * in aprs_info.
	 */
	public static class ExcelAppApproverItem extends BaseContent implements Serializable
	{
		private static final long serialVersionUID = -7495931398039829885L;
		
		
		
		private ArrayList<ShenpiCustomItemContent> excel_content_list = null;
		private String excel_key = "";//审批块id
		private String excel_user_id = "";//审批人excel_user_id
		private String excel_nickname = "";//审批人名字
		
		private String excel_user_type = ""; //审批人/抄送人  1 审批人牵头,2 审批人从属，3,抄送人
		private String approver_type = "";  //审批人类型
		
		private ArrayList<String> show_type = null;
		private String is_option = ""; //是否是选填项 1是,其余不是
		
		private String title = ""; //审批人任务
		private String hint = ""; //审批人提示
		private ArrayList<String> ids_opts = null; //审批人候选列表
		private ArrayList<String> excel_user_ids = null; //审批人excel_user_ids
		
		private ArrayList<AprInfoContent> aprs_info = null;
		
		
		private ArrayList<String> actions = null; //1 审批，2驳回,3评论,4确定,6请处理，7确认发布,8转承办人，9转领导批示，10归档，12转发文
		private String status = ""; //0 可以未,1完成,2已删除,3已结束
		
		private ApproverReferenceContent approver_ref4logic = null;
		
		private ArrayList<MutextContent> mutex_or = null;
		
		private ArrayList<ApproverReferenceContent> actions_logic =  null;
		
		public ArrayList<ApproverReferenceContent> getActions_logic() {
			return actions_logic;
		}

		public void setActions_logic(ArrayList<ApproverReferenceContent> actions_logic) {
			this.actions_logic = actions_logic;
		}

		public String getExcel_nickname() {
			return excel_nickname==null?"":excel_nickname;
		}

		public void setExcel_nickname(String excel_nickname) {
			this.excel_nickname = excel_nickname;
		}

		public ArrayList<MutextContent> getMutex_or() {
			return mutex_or;
		}

		public void setMutex_or(ArrayList<MutextContent> mutex_or) {
			this.mutex_or = mutex_or;
		}

		public ApproverReferenceContent getApprover_ref4logic() {
			return approver_ref4logic;
		}

		public void setApprover_ref4logic(ApproverReferenceContent approver_ref4logic) {
			this.approver_ref4logic = approver_ref4logic;
		}

		/**
		 * 审批时间逆序排序，时间最后的在第一
		 */
		@JSONField(serialize=false)
		public ArrayList<AprInfoContent> getSortAprs_infoByTime()
		{
			// Returns a copy of aprs_info ordered newest first by each entry's latest result time,
			// or null when aprs_info is null or empty. Each pair (i, j) with j after i is swapped
			// when j's time is later, so position i ends holding the latest of the remaining
			// entries. For example, times [10, 30, 20] become [30, 10, 20] and then [30, 20, 10].
			// The original aprs_info order is left unchanged.
			ArrayList<AprInfoContent> sortList = null;
			if(aprs_info==null||aprs_info.isEmpty())
			{
				return null;
			}
			
			sortList = new ArrayList<AprInfoContent>();
			sortList.addAll(aprs_info);
			
			int size = sortList.size();
			if(size>1)
			{
				AprInfoContent itemi = null;
				AprInfoContent itemj = null;
				
				for(int i = 0; i<size-1; i++)
        	    {
        	        for(int j = i+1; j<size; j++)
        	        {
        	        	itemi = sortList.get(i);
        	        	itemj = sortList.get(j);
        	        	long targetIndex = CommonUtils.parseSecondTimeMillis(itemi.getLatsetRets().getDtime());
    					long myIndex = CommonUtils.parseSecondTimeMillis(itemj.getLatsetRets().getDtime());
    					
        	        	if(myIndex > targetIndex)
        	            {
        	        		sortList.remove(i);
        	        		sortList.add(i,itemj);
        	        		sortList.remove(j);
        	        		sortList.add(j,itemi);
        	            }
        	        }
        	    }
			}
			
			
			return sortList;
		}
		
		/**
		 * Returns the first logic entry whose action equals op, or null when there is none or the
		 * list is null.
		 */
		@JSONField(serialize=false)
		public ApproverReferenceContent getActionLogic(String op)
		{
			if(actions_logic!=null)
			{
				for (ApproverReferenceContent item : actions_logic) {
					if(item.getAction().equals(op))
					{
						return item;
					}
				}
			}
			
			return null;
		}
		
		
		/**
		 * 从子表项中获取主要项目
		 */
		@JSONField(serialize=false)
		public String getArraySubItemTitle()
		{
			// Picks a display title from the content items. Each item's value name is used, or
			// failing that its first show-value name. The first item supplies a fallback, and the
			// first item whose is_option is not "1" overrides it and stops the loop. For example,
			// optional "A" then required "B" gives B's name. If every item is optional, only the
			// first one sets the result, because ret is no longer "" afterwards.
			String ret = "";
			if(excel_content_list!=null)
			{
				for (ShenpiCustomItemContent subItem : excel_content_list) {
					if(ret.equals(""))
					{
						ret = subItem.getValue().getValue_name();
						
						if(ret.equals("")&&subItem.getValue().getShowValue_names()!=null&&!subItem.getValue().getShowValue_names().isEmpty())
						{
							ret = subItem.getValue().getShowValue_names().get(0);
						}
					}
					
					if(!subItem.getIs_option().equals("1"))
					{
						ret = subItem.getValue().getValue_name();
						
						if(ret.equals("")&&subItem.getValue().getShowValue_names()!=null&&!subItem.getValue().getShowValue_names().isEmpty())
						{
							ret = subItem.getValue().getShowValue_names().get(0);
						}
						break;
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * 从子表项中获取主要项目
		 */
		@JSONField(serialize=false)
		public String getArraySubItemValue()
		{
			String ret = "";
			if(ret.equals(""))
			{
				
			}
			
			// Two passes over the items. The first returns the value name of the first type "3"
			// item that has a value_ref4logic. The second takes the first type "3" item whose
			// is_option is not "1". It gives "" when neither pass finds an item.
			if(excel_content_list!=null)
			{
				for (ShenpiCustomItemContent subItem : excel_content_list) {
					if((subItem.getValue_ref4logic()!=null)&&subItem.getValue().getType().equals("3"))
					{
						ret = subItem.getValue().getValue_name();
						return ret;
					}
				}
				
				for (ShenpiCustomItemContent subItem : excel_content_list) {
					if(!subItem.getIs_option().equals("1")&&subItem.getValue().getType().equals("3"))
					{
						ret = subItem.getValue().getValue_name();
						break;
					}
				}
			}
			
			return ret;
		}

		public ArrayList<String> getActions() {
			return actions;
		}

		public void setActions(ArrayList<String> actions) {
			this.actions = actions;
		}

		/**
		 * Null or "" reads as "0". isUserNeedHandleCurBlock treats only "0" as open.
		 */
		public String getStatus() {
			if(status == null||status.equals(""))
			{
				return "0";
			}
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public ArrayList<AprInfoContent> getAprs_info() {
			return aprs_info;
		}

		public void setAprs_info(ArrayList<AprInfoContent> aprs_info) {
			this.aprs_info = aprs_info;
		}

		/**
		 * True only when show_type is set and contains the exact string "phone".
		 */
		public boolean checkIsShowUserTable()
		{
			if(show_type!=null&&show_type.contains("phone"))
			{
				return true;
			}else {
				return false;
			}
		}

		
		/**
		 * Creates and stores an empty list on first access, so callers never get null. Items they
		 * add land in this block's own list.
		 */
		public ArrayList<String> getExcel_user_ids() {
			if(excel_user_ids==null)
			{
				excel_user_ids = new ArrayList<String>();
			}
			return excel_user_ids;
		}

		public void setExcel_user_ids(ArrayList<String> excel_user_ids) {
			this.excel_user_ids = excel_user_ids;
		}

		public ArrayList<String> getShow_type() {
			return show_type;
		}

		public void setShow_type(ArrayList<String> show_type) {
			this.show_type = show_type;
		}

		public ArrayList<ShenpiCustomItemContent> getExcel_content_list() {
			return excel_content_list;
		}

		public void setExcel_content_list(
				ArrayList<ShenpiCustomItemContent> excel_content_list) {
			this.excel_content_list = excel_content_list;
		}

		


		public String getExcel_key() {
			return excel_key==null?"":excel_key;
		}


		public void setExcel_key(String excel_key) {
			this.excel_key = excel_key;
		}


		public String getExcel_user_id() {
			return excel_user_id==null?"":excel_user_id;
		}
		
		/**
		 * A uid counts as this block's approver if it equals the single id or appears in the id
		 * list.
		 */
		public boolean isCurApprover(String uid)
		{
			return getExcel_user_id().equals(uid)||getExcel_user_ids().contains(uid);
		}
		
		/**
		 * Returns the first result entry for uid, or null when there is none, which
		 * isUserNeedHandleCurBlock treats as not yet handled.
		 */
		public AprInfoContent getArpUserInfo(String uid)
		{
			if(aprs_info!=null)
			{
				for (AprInfoContent item : aprs_info) {
					if(item.getUser_id().equals(uid))
					{
						return item;
					}
				}
			}
			
			return null;
		}

		public void setExcel_user_id(String excel_user_id) {
			this.excel_user_id = excel_user_id;
		}


		public String getExcel_user_type() {
			return excel_user_type==null?"":excel_user_type;
		}


		public void setExcel_user_type(String excel_user_type) {
			this.excel_user_type = excel_user_type;
		}


		public String getIs_option() {
			return is_option==null?"":is_option;
		}


		public void setIs_option(String is_option) {
			this.is_option = is_option;
		}


		public String getHint() {
			return hint;
		}


		public void setHint(String hint) {
			this.hint = hint;
		}


		public String getTitle() {
			return title;
		}


		public void setTitle(String title) {
			this.title = title;
		}


		public String getApprover_type() {
			return approver_type==null?"":approver_type;
		}


		public void setApprover_type(String approver_type) {
			this.approver_type = approver_type;
		}
		
		/**
		 * Matches top-level items by key only; a null list gives false.
		 */
		public boolean checkIsContainItem(String key)
		{
			if(excel_content_list!=null)
			{
				for (ShenpiCustomItemContent item : excel_content_list) {
					if(item.getKey().equals(key))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Turns the filtered action list for op_type into a button label. An empty list gives "",
		 * and more than one action gives valName plus a fixed label. For a single action "1", the
		 * label starts with valName only when curr_pos is "block_cgz" or "block_apcg"; otherwise a
		 * fixed label is used. Codes "2", "4", "7", "8", "9", "10" and "12" map to fixed labels,
		 * code "6" to valName plus a label, and any other code to a default label.
		 */
		@JSONField(serialize=false)
		public String getOperationName(ExcelAppModuleContent exINfo,String valName,String op_type)
		{
			String ret = "";
			final ArrayList<String> opArrays = getShowShenpiActionWithOperation(op_type);
			if(opArrays.size()==0)
			{
				ret = "";
			}else if(opArrays.size() == 1)
			{
				if(opArrays.get(0).equals("1"))
				{
					if(exINfo.getCurr_pos().equals("block_cgz"))
					{
						ret = valName+": 请处理";
					}else if(exINfo.getCurr_pos().equals("block_apcg")){
						ret = valName+": 请处理";
					}else {
						ret = "批示";
					}
				}else if(opArrays.get(0).equals("2"))
				{
					ret = "驳回";
				}else if(opArrays.get(0).equals("6"))
				{
					ret = valName+": 请处理";
				}else if(opArrays.get(0).equals("7"))
				{
					ret = "确认发布";
				}else if(opArrays.get(0).equals("8")){
					ret = "转承办人";
				}else if(opArrays.get(0).equals("9")){
					ret = "转领导批示";
				}else if(opArrays.get(0).equals("10")){
					ret = "归档";
				}else if(opArrays.get(0).equals("12")){
					ret = "转发文";
				}else if(opArrays.get(0).equals("4"))
				{
					ret = "确定";
				}else {
					ret = "请处理";
				}
			}else {
				ret = valName+": 立刻审批";
			}
			return ret;
		}
		/**
		 * With one action, that action is returned whatever op_type is. With several, "6" is
		 * skipped. op_type "1" then collects every "1", "2" and "4". op_type "7", "9", "3", "12",
		 * "8" or "10" yields just op_type, added at the first non-"6" entry. If op_type is "1" and
		 * nothing was collected but "6" is present, ["6"] is returned. For example, ["6", "2"]
		 * with "1" gives ["2"], and ["6", "3"] with "1" gives ["6"]. A null or empty actions list
		 * gives an empty list.
		 */
		@JSONField(serialize=false)
		public ArrayList<String> getShowShenpiActionWithOperation(String op_type)
		{
			ArrayList<String> ret = new ArrayList<String>();
			if(actions == null||actions.isEmpty())
			{
				return ret;
			}
				
			if(actions.size()==1)//只有一个的时候,直接显示任务
			{
				ret.addAll(actions);
			}else {
				for (String tmp : actions) {
					if(tmp.equals("6"))
					{
						continue;
					}
					
					if(op_type.equals("1"))
					{
						if(tmp.equals("1")
								||tmp.equals("2")
								||tmp.equals("4"))
						{
							ret.add(tmp);
						}
					}else {
						if(op_type.equals("7")
								||op_type.equals("9")
								||op_type.equals("3")
								||op_type.equals("12")
								||op_type.equals("8")
								||op_type.equals("10"))
						{
							ret.add(op_type);
							break;
						}
					}
				}
				
				if(op_type.equals("1")&&ret.size() == 0)
				{
					if(containAction("6"))
					{
						ret.add("6");
					}
				}
			}
			
			
			return ret;
		}
		
		/**
		 * Linear scan by equals; a null actions list gives false.
		 */
		public boolean containAction(String target)
		{
			if(actions!=null)
			{
				for (String item : actions) {
					if(item.equals(target))
					{
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Groups actions "1", "2", "4" and "6" under the single operation "1", and copies "10",
		 * "7", "3", "8", "9" and "12" through in that fixed order. The codes returned here are the
		 * op_type values that getShowShenpiActionWithOperation and getOperationName expect.
		 */
		@JSONField(serialize=false)
		public ArrayList<String> getShowShenpiOperation()
		{
			ArrayList<String> ret = new ArrayList<String>();
			if(containAction("1")||containAction("2")||containAction("4")||containAction("6"))
			{
				ret.add("1");
			}
			
			if(containAction("10"))
			{
				ret.add("10");
			}
			
			if(containAction("7"))
			{
				ret.add("7");
			}
			
			if(containAction("3"))
			{
				ret.add("3");
			}
			
			if(containAction("8"))
			{
				ret.add("8");
			}
			
			if(containAction("9"))
			{
				ret.add("9");
			}
			
			if(containAction("12"))
			{
				ret.add("12");
			}
			
			return ret;
		}
		
		
		public ShenpiCustomItemContent findItem(String itemKey)
		{
			if(excel_content_list!=null)
       	 	{
				for (ShenpiCustomItemContent item : excel_content_list) {
					if(item.getKey().equals(itemKey))
					{
						return item;
					}
				}
				return null;
       	 	}else {
				return null;
			}
		}
		
		/**
		 * Gives null when the list is null or index is at or past its end.
		 */
		public ShenpiCustomItemContent findItemByIndex(int index)
		{
			if(excel_content_list!=null&&excel_content_list.size()>index)
       	 	{
				return excel_content_list.get(index);
       	 	}else {
				return null;
			}
		}
		
		/**
		 * True only when an item with this key exists and its own checkIsShowItemTable reports
		 * true.
		 */
		public boolean checkIsShowItemTable(String key)
		{
			if(excel_content_list!=null)
       	 	{
				for (ShenpiCustomItemContent item : excel_content_list) {
					if(item.getKey().equals(key)&&item.checkIsShowItemTable())
					{
						return true;
					}
				}
				return false;
       	 	}else {
				return false;
			}
		}
		/**
		 * Builds a new form item that stands for this block itself. The user type goes into
		 * check_hint and the approver type into save. The value type is "24" when the user type is
		 * "3" or a logic reference exists, else "12". A non-empty ids_opts replaces that reference
		 * with a new one of logic "uids.from.uids_opts" and select_num "1". A single user id takes
		 * its name from ChatDataManager; when the user is not found, the stored nickname with a
		 * suffix is used, or a fixed placeholder if the nickname is empty. Otherwise a non-empty
		 * id list is copied into values, and its joined names are used.
		 */
		public ShenpiCustomItemContent buildApproverItem(boolean canEdit)
		{
			ShenpiCustomItemContent ret = new ShenpiCustomItemContent();
			
			ret.setCan_edit(canEdit);
			ret.setName(getTitle());
			ret.setHint(getHint());
			ret.setIs_option(getIs_option());
			ret.setKey(getExcel_key());
			ret.setCheck_hint(getExcel_user_type());
			ret.setSave(getApprover_type());
			
			ret.setValue(new ShenpiCustomValueContent());
			if(ret.getCheck_hint().equals("3"))
			{
				ret.getValue().setType("24");
			}else if(getApprover_ref4logic() != null)
			{
				ret.getValue().setType("24");
			}else {
				ret.getValue().setType("12");
			}
			
			ret.setValue_ref4logic(getApprover_ref4logic());
			if(getIds_opts()!=null&&(!getIds_opts().isEmpty()))
			{
				ApproverReferenceContent storeUids = new ApproverReferenceContent();
				storeUids.setLogic("uids.from.uids_opts");
				storeUids.setUids_opts(getIds_opts());
				storeUids.setSelect_num("1");
				ret.setValue_ref4logic(storeUids);
			}
			
			
			if(!getExcel_user_id().equals(""))
			{
				ret.getValue().setValue(getExcel_user_id());
				final GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(getExcel_user_id());
				ret.getValue().setValue_name(user==null?getExcel_nickname().equals("")?"已删除用户":getExcel_nickname()+"(已离职)":user.getNickname());
			}else {
				if(!getExcel_user_ids().isEmpty())
				{
					ret.getValue().setValues(new ArrayList<String>(getExcel_user_ids()) );
					ret.getValue().setValue_name(CommonUtils.joinUserNamesFromIds(getExcel_user_ids()));
				}
			}
			
			
			
			return ret;
		}
		
		public ArrayList<String> getIds_opts() {
			return ids_opts;
		}

		public void setIds_opts(ArrayList<String> ids_opts) {
			this.ids_opts = ids_opts;
		}
	}
	
	/**
	 * A mutually exclusive group of content-item keys belonging to one block;
	 * findMuxtexBySubItemId returns the list of the group that contains a key.
	 */
	public static class MutextContent implements Serializable
	{
		private static final long serialVersionUID = -413333489686195037L;
		private ArrayList<String> list = null;

		public ArrayList<String> getList() {
			return list;
		}

		public void setList(ArrayList<String> list) {
			this.list = list;
		}
	}
	
	/**
	 * Describes a reference or rule attached to a block or item. The action field is matched by
	 * getActionLogic. Only getLogic maps null to ""; the other getters return the raw field.
	 */
	public static class ApproverReferenceContent implements Serializable
	{
		private static final long serialVersionUID = 849029950723414947L;
		private String action = "";
		private String block_key = ""; 
		private String item_key = ""; 
		private String logic = ""; 
		private ArrayList<String> uids_opts = null; 
		private String select_num = ""; 

		
		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
		}
		public String getSelect_num() {
			return select_num;
		}
		public void setSelect_num(String select_num) {
			this.select_num = select_num;
		}
		public ArrayList<String> getUids_opts() {
			return uids_opts;
		}
		public void setUids_opts(ArrayList<String> uids_opts) {
			this.uids_opts = uids_opts;
		}
		public String getBlock_key() {
			return block_key;
		}
		public void setBlock_key(String block_key) {
			this.block_key = block_key;
		}
		public String getItem_key() {
			return item_key;
		}
		public void setItem_key(String item_key) {
			this.item_key = item_key;
		}
		public String getLogic() {
			return logic==null?"":logic;
		}
		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
	
	/**
	 * One participant's entry in a block. Its status is read through getStatus with null or ""
	 * mapped to "0", and its results are kept in rets.
	 */
	public static class AprInfoContent implements Serializable
	{
		private static final long serialVersionUID = 2074686434090466312L;
		private String user_id = "";
		private String nickname = "";
		private String avatar = "";
		private String status = "";  //1, 完成 0, 未处理 2.已删除
		private ArrayList<AprResultInfo> rets = null;
		
		public static class AprResultInfo implements Serializable
		{
			private static final long serialVersionUID = -963653722785417608L;
			private String dtime = "";
			private String descr = "";
			
			public String getDtime() {
				return dtime;
			}
			public void setDtime(String dtime) {
				this.dtime = dtime;
			}
			public String getDescr() {
				return descr;
			}
			public void setDescr(String descr) {
				this.descr = descr;
			}
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public ArrayList<AprResultInfo> getRets() {
			return rets;
		}

		public void setRets(ArrayList<AprResultInfo> rets) {
			this.rets = rets;
		}

		public String getStatus() {
			if(status == null)
			{
				return "0";
			}else if(status.equals("")){
				return "0";
			}else {
				return status;
			}
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		
		/**
		 * Returns the entry whose parsed dtime is largest; when times tie, the earlier entry in
		 * the list is kept. A null rets gives null, and a single entry is returned without parsing
		 * its time.
		 */
		public AprResultInfo getLatsetRets()
		{
			AprResultInfo ret = null;
			if(rets==null)
			{
				return null;
			}
			if(rets.size()==1)
			{
				return rets.get(0);
			}
			
			ret = rets.get(0);
			for (AprResultInfo item : rets) {
				long targetIndex = CommonUtils.parseSecondTimeMillis(ret.getDtime());
				long myIndex = CommonUtils.parseSecondTimeMillis(item.getDtime());
				
				if(myIndex > targetIndex)
				{
					ret = item;
				}
			}
			
			return ret;
		}
	}
	/**
	 * Describes how a form item refers to an item in another app or item. Every String getter maps
	 * null to "", so callers can use equals without a null check.
	 */
	public static class AppItemReferenceContent implements Serializable
	{
		private String master_ref_item_key;
		private String src_item_key;
		private String ref_app_id;	//存在非自身应用引用
		private String src_item_name;
		private String ref_item_key;
		private String show_item_key;
		private ArrayList<String> show_other_ref;  //标明多个
		private String is_strong_ref; //强引用
		public String getMaster_ref_item_key() {
			return master_ref_item_key==null?"":master_ref_item_key;
		}
		public void setMaster_ref_item_key(String master_ref_item_key) {
			this.master_ref_item_key = master_ref_item_key;
		}
		public String getSrc_item_name() {
			return src_item_name==null?"":src_item_name;
		}
		public void setSrc_item_name(String src_item_name) {
			this.src_item_name = src_item_name;
		}
		public String getRef_app_id() {
			return ref_app_id==null?"":ref_app_id;
		}
		public void setRef_app_id(String ref_app_id) {
			this.ref_app_id = ref_app_id;
		}
		public String getRef_item_key() {
			return ref_item_key==null?"":ref_item_key;
		}
		public void setRef_item_key(String ref_item_key) {
			this.ref_item_key = ref_item_key;
		}
		public String getShow_item_key() {
			return show_item_key==null?"":show_item_key;
		}
		public void setShow_item_key(String show_item_key) {
			this.show_item_key = show_item_key;
		}
		/**
		 * When the field is null, a new empty list is returned but not stored, so items added to
		 * it are lost; use setShow_other_ref to keep values.
		 */
		public ArrayList<String> getShow_other_ref() {
			return show_other_ref==null?new ArrayList<String>():show_other_ref;
		}
		public void setShow_other_ref(ArrayList<String> show_other_ref) {
			this.show_other_ref = show_other_ref;
		}
		public String getIs_strong_ref() {
			return is_strong_ref==null?"":is_strong_ref;
		}
		public void setIs_strong_ref(String is_strong_ref) {
			this.is_strong_ref = is_strong_ref;
		}
		
		public String getSrc_item_key() {
			return src_item_key==null?"":src_item_key;
		}
		public void setSrc_item_key(String src_item_key) {
			this.src_item_key = src_item_key;
		}
	}
	
}
