/*
 * Uploads the device's changed contacts and caches the registered users the server returns. The
 * constructor reads the changed contacts from ContactLoader and builds the JSON body at once, so
 * the data is fixed when the task is created. buildContent later waits three seconds and posts
 * that body. The completion callback tells TaskQueue the task finished, compares the returned
 * users with the stored list, flags a change, saves the list and records the uploaded contacts as
 * the loader's version cache.
 */
package com.smart.base;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.solmevia.utility.StringValidator;
import com.smart.content.BaseContent;
import com.smart.content.ContactUploadContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserListContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadContactsTask extends BaseRequest {
	private UserListContent userList=null;
	private String userId ="";
	private String uploadJson="";
	private Context context;
	/**
	 * The same list that was serialized for upload is the one passed to saveVersionCache after a
	 * successful reply.
	 */
	private ArrayList<ContactLoader.Contact> contacts;
	private ContactLoader contactsHelper;
	@Override
	protected BaseContent buildContent() {
		try {
			// An interrupt only prints the stack trace; the upload still goes ahead.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return ServerApi.uploadContacts(userId,uploadJson);
	}
	
	public UploadContactsTask(String uId,Context context) {
		this.userId = uId;
		this.context = context;
		
		contactsHelper = new ContactLoader(this.context);
	    	buildContactUploadList();
	
	    	
		setListener(new RequestCallback() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(BaseContent result) {
	    	TaskQueue.getInstance().onTaskFinished(UploadContactsTask.this);
	    	
				userList = (UserListContent)result;
				
				 if(CommonUtils.checkResponseSuccess(userList, null, false)) {
					 ArrayList<GroupInfoContent.GroupUser> oldUserList = ChatDataManager.getInstance().getRegisterContacts();
					 // The change flag is "1" in the first user's name_hint. hasUserListChanged
					 // treats a saved list whose first entry carries it as changed, so the flag is
					 // carried forward on every later non-empty reply.
					 if(hasUserListChanged(oldUserList,userList.getData())) {
						 //内容不同 标记为已变化
						 userList.getData().get(0).setName_hint("1");
					 }
						ChatDataManager.getInstance().saveRegisterContacts(userList.getData());
					if(contactsHelper != null){
						contactsHelper.saveVersionCache(contacts);
					}
				}
			}
		});
	}
	
	//上传组装数据
	private void buildContactUploadList() {
		ArrayList<ContactUploadContent> uploadContentList = new ArrayList<ContactUploadContent>();
		contacts =  contactsHelper.getChangedContacts();
		if(contacts != null) {
			for (ContactLoader.Contact contact : contacts) {
				// Each valid email and each phone that passes matchesPattern becomes its own entry
				// with the contact's name. A contact with two valid emails and one matching phone
				// yields three entries.
				if(contact.getEmails() != null && !contact.getEmails().isEmpty()) {
					for (String email : contact.getEmails()) {
						if(StringValidator.isEmail(email)) {
							ContactUploadContent content = new ContactUploadContent();
							content.setName(contact.getName());
							content.setEmail(email);
							uploadContentList.add(content);
						}
					}
				}
				if(contact.getPhones() != null && !contact.getPhones().isEmpty()) {
					for (String phone : contact.getPhones()) {
						//去匹配正则
						if(StringValidator.matchesPattern(phone)) {
							ContactUploadContent content = new ContactUploadContent();
							content.setName(contact.getName());
							content.setPhone(phone);
							uploadContentList.add(content);
						}
					}
				}
			}
		}
		
		uploadJson = JSON.toJSONString(uploadContentList, new CommonUtils.NonEmptyValueFilter());
		System.out.println("getUpateContactList  " + uploadJson);
	}
	
	/**
	 * Checks run in order. A null or empty new list is never a change. A null old list, or one
	 * already flagged, is a change. After that a size difference is a change, and so is any new
	 * user_id missing from the old ids. Equal lists with the same ids in another order count as
	 * unchanged.
	 */
	private boolean hasUserListChanged(ArrayList<GroupInfoContent.GroupUser> oldUserList,ArrayList<GroupInfoContent.GroupUser> newUserList) {
		if(newUserList == null || newUserList.isEmpty()) {
			return false;
		}
		//以前没有
		if(oldUserList == null) {
			return true;	
		}
		
		if(oldUserList != null && !oldUserList.isEmpty() && oldUserList.get(0).getName_hint().equals("1")) {
			return true;
		}
		//数量不同
		if(oldUserList.size() != newUserList.size()) {
			return true;
		}
		HashMap<String,String> oldIdList = new HashMap<String,String>();
		for (GroupInfoContent.GroupUser groupUser : oldUserList) {
			oldIdList.put(groupUser.getUser_id(), "");
		}
		for (GroupInfoContent.GroupUser groupUser : newUserList) {
			if(!oldIdList.containsKey(groupUser.getUser_id())) {
				return true;
			}
		}
		
		return false;
	}
}
