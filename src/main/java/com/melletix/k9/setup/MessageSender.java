/*
 * Turns a composed email into a draft task and opens the task-creation screen instead of sending
 * mail. send checks permission and then routes on the recipients. A To address equal to the user's
 * own email picks the self-copy route; otherwise the first To address is looked up as a customer
 * or a group member. Each route builds a JobDetailContent with the subject as content and the
 * normalized body as rich content. It fills owners with GroupUser objects and followers with user
 * ids taken from the address lists, may link a customer, and passes the task to
 * ActivityNavigator.startCreateTask.
 */
package com.melletix.k9.setup;

import android.app.Activity;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class MessageSender {

    Activity activity;

    //当前帐户
    Account account;

    //记录当前用户
    UserProfile currentUser;

    String subject;
    String contentRich;

    Address[] toAddresses;
    Address[] ccAddresses;
    Address[] bccAddresses;


    public MessageSender(Activity activity, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String subject, String contentRich) {
        this.activity = activity;

        this.subject = subject;
        // The body is normalized once here, so every route receives the shortened newline runs.
        this.contentRich = normalizeNewlines(contentRich);

        this.toAddresses = toAddresses;
        this.ccAddresses = ccAddresses;
        this.bccAddresses = bccAddresses;

        // Captured once in the constructor, so later calls to send use this user even if the
        // session changes.
        this.currentUser = UserSession.getCurrentUser(); //记录当前用户
        // The default account is read once; its email is one of the two addresses that mark a
        // self-copy.
        this.account = Preferences.getPreferences(activity).getDefaultAccount();
    }

    public String normalizeNewlines(String content) {
        String contentStr = content;
        // Null passes through unchanged. Each pass replaces non-overlapping triples, so runs
        // shrink until they are shorter than three: five newlines become three and then one, while
        // four become two and stay. "\r\n" line endings form neither triple and are left
        // untouched.
        if (content != null) {
            contentStr = content.replace("\n\n\n", "\n");
            while (contentStr.contains("\n\n\n")) {
                contentStr = contentStr.replace("\n\n\n", "\n");
            }
            contentStr = contentStr.replace("\r\r\r", "\r");
            while (contentStr.contains("\r\r\r")) {
                contentStr = contentStr.replace("\r\r\r", "\r");
            }
        }
        return contentStr;
    }

    /**
     * 发送消息
     */
    public void send() {

        //操作权限判断
        boolean bSuccess = CommonUtils.checkProfessionalAccess(activity, "");

        // Without access, the method returns and no task screen opens.
        if(!bSuccess){
            return;
        }

        GroupInfoContent.GroupUser currentGroupUser = ChatDataManager.getInstance().getGroupUser(this.currentUser.getId());

        boolean bCopySelf = false;
        // The comparison is exact String.equals, so a difference in letter case prevents a match.
        // An empty To list leaves bCopySelf false.
        for (int i = 0; i < toAddresses.length; i++) {
            //发给自己的收件箱
            if (toAddresses[i].getAddress().equals(this.account.getEmail()) || toAddresses[i].getAddress().equals(currentGroupUser.getEmail())) {
                bCopySelf = true;
                break;
            }
        }

        CustomerListContent.CustomerItemContent customerItemContent = null ;
        GroupInfoContent.GroupUser targetGroupUser = null;

        // Only the first To address decides the route. The lookup is skipped entirely for
        // self-copies, so those always go to sendToAddresses.
        if(!bCopySelf && toAddresses.length > 0){
            Object emailObject = ChatDataManager.getInstance().findUserOrCustomerByEmail(this.toAddresses[0].getAddress());
            if(emailObject != null){
                if(emailObject instanceof GroupInfoContent.GroupUser){
                    targetGroupUser = (GroupInfoContent.GroupUser)emailObject;
                }
                else if(emailObject instanceof CustomerListContent.CustomerItemContent){
                    customerItemContent = (CustomerListContent.CustomerItemContent) emailObject;
                }
            }
        }

        // A customer wins over a group member. With neither, and no self-copy, the email becomes a
        // plain task owned by the current user.
        if(customerItemContent != null) {//候选地址到客户，作为客户的联系人
            sendToCustomer(customerItemContent, this.toAddresses, this.ccAddresses, this.bccAddresses, this.subject, this.contentRich);
        }
        else if(targetGroupUser != null) {//候选地址到成员，作为成员的工作交流任务
            sendToGroupUser(targetGroupUser, this.toAddresses, this.ccAddresses, this.bccAddresses, this.subject, this.contentRich);
        }
        else if(bCopySelf){//复制给自己的，记录抄送 密送 客户
            sendToAddresses( this.toAddresses, this.ccAddresses, this.bccAddresses, this.subject, this.contentRich);
        }
        else{
            //作为一个普通的文档编辑画面
            sendPlain(this.subject, this.contentRich);
        }
    }


    /**
     * 发送给客户的工作交流信息
     */
    private void sendToCustomer(CustomerListContent.CustomerItemContent customerItemContent, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String subject, String content){

        // Followers come only from Cc addresses that resolve to group users; the To and Bcc lists
        // do not affect this task.
        JobDetailResultContent.JobDetailContent task = new JobDetailResultContent.JobDetailContent();
        task.setFollowers(new ArrayList<>());
        task.setOwners(new ArrayList<>());
        task.setContent(subject);
        task.setContent_rich(content);
        //客户任务
        task.setCustomer_id(customerItemContent.getId());

        //到客户管理成员的邮件，作为负责人
        if(customerItemContent.isCustomerManager(this.currentUser.getId())) {
            // Managers of the customer own the task, and anyone else only follows it.
            task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
        }else{//相关人员，作为相关人员
            task.getFollowers().remove(currentUser.getId());
            task.getFollowers().add(currentUser.getId());
        }

        //抄送人员，记录到相关人员
        if(ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().findGroupUserByEmail(ccAddresses[i].getAddress());
                if(groupUser != null) {
                    task.getFollowers().remove(groupUser.getUser_id());
                    task.getFollowers().add(groupUser.getUser_id());
                }
            }
        }

        ActivityNavigator.startCreateTask(this.activity, task, false);
    }

        /**
         * 发给组员的工作交流信息
         */
    private void sendToGroupUser(GroupInfoContent.GroupUser targetGroupUser, Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String subject, String content){
        // Followers come from Cc and To addresses that resolve to group users; Bcc counts only
        // when searching for a customer.
        JobDetailResultContent.JobDetailContent task = new JobDetailResultContent.JobDetailContent();
        task.setFollowers(new ArrayList<>());
        task.setOwners(new ArrayList<>());
        task.setContent(subject);
        task.setContent_rich(content);

        //抄送人员，记录到相关人员
        if(ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().findGroupUserByEmail(ccAddresses[i].getAddress());
                if(groupUser != null) {
                    task.getFollowers().remove(groupUser.getUser_id());
                    task.getFollowers().add(groupUser.getUser_id());
                }
            }
        }

        //收件人员，记录到相关人员
        if(toAddresses != null) {
            for (int i = 0; i < toAddresses.length; i++) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().findGroupUserByEmail(toAddresses[i].getAddress());
                if (groupUser != null) {
                    task.getFollowers().remove(groupUser.getUser_id());
                    task.getFollowers().add(groupUser.getUser_id());
                }
            }
        }


        // When Cc and Bcc share a single customer, the task is linked to it and ownership follows
        // the manager rule. With no customer, or two different ones, the current user owns an
        // unlinked task.
        CustomerListContent.CustomerItemContent customerItemContent = findCustomer(ccAddresses, bccAddresses);
        if(customerItemContent != null) {
            //关联到客户  客户人员
            task.setCustomer_id(customerItemContent.getId());

            //客户管理人员
            if(customerItemContent.isCustomerManager(this.currentUser.getId())) {
                task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
            }else{//加入到相关人员
                task.getFollowers().remove(currentUser.getId());
                task.getFollowers().add(currentUser.getId());
            }

        }else{//没有关联客户 作为负责人
            task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
        }

        ActivityNavigator.startCreateTask(this.activity, task, false);

    }


    /**
     * 发送给用户的邮件
     */
    private void sendToAddresses(Address[] toAddresses, Address[] ccAddresses, Address[] bccAddresses, String subject, String content){
        // Self-copy route: followers come from Cc and Bcc, not To; the customer and owner rules
        // match sendToGroupUser.
        JobDetailResultContent.JobDetailContent task = new JobDetailResultContent.JobDetailContent();
        task.setFollowers(new ArrayList<>());
        task.setOwners(new ArrayList<>());
        task.setContent(subject);
        task.setContent_rich(content);

        //抄送人员，记录到相关人员
        if(ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().findGroupUserByEmail(ccAddresses[i].getAddress());
                if(groupUser != null) {
                    task.getFollowers().remove(groupUser.getUser_id());
                    task.getFollowers().add(groupUser.getUser_id());
                }
            }
        }

       //密送人员，记录到相关人员
        if(bccAddresses != null) {
            for (int i = 0; i < bccAddresses.length; i++) {
                GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().findGroupUserByEmail(bccAddresses[i].getAddress());
                if (groupUser != null) {
                    task.getFollowers().remove(groupUser.getUser_id());
                    task.getFollowers().add(groupUser.getUser_id());
                }
            }
        }


        CustomerListContent.CustomerItemContent customerItemContent = findCustomer(ccAddresses, bccAddresses);

        if(customerItemContent != null) {
            //关联到客户  客户人员
            task.setCustomer_id(customerItemContent.getId());

            //客户管理人员
            if(customerItemContent.isCustomerManager(this.currentUser.getId())) {
                task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
            }else{//加入到相关人员
                task.getFollowers().remove(currentUser.getId());
                task.getFollowers().add(currentUser.getId());
            }

        }else{//没有关联客户 作为负责人
            task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
        }

        ActivityNavigator.startCreateTask(this.activity, task, false);
    }


    /**
     * 普通邮件，到不明确联系人的邮件，当前人员作为负责人
     */
    private void sendPlain(String subject, String content){
        // Only the current user is set, as owner, with no followers and no customer.
        JobDetailResultContent.JobDetailContent task = new JobDetailResultContent.JobDetailContent();
        task.setFollowers(new ArrayList<>());
        task.setOwners(new ArrayList<>());
        task.setContent(subject);
        task.setContent_rich(content);

        //没有关联客户 作为负责人
        task.getOwners().add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));

        ActivityNavigator.startCreateTask(this.activity, task, false);
    }

    /**
     * 查找客户，抄送人员，密送人员，有一个人是客户人员，那么认为是客户联系邮件；
     * 出现不同的客户时返回null
     */
    private CustomerListContent.CustomerItemContent findCustomer(Address[] ccAddresses, Address[] bccAddresses) {
        // Returns the one customer that every matching Cc and Bcc address resolves to, or null
        // when none match or two differ. Example: Cc resolving to A and Bcc to A gives A, while Cc
        // A and Bcc B returns null on reaching B. Customers are compared with ==, so
        // ChatDataManager must return the same object for the same customer. Callers cannot tell
        // "none" from "conflict", and both lead to the current user owning the task.
        CustomerListContent.CustomerItemContent customerItemContent = null;
        if (ccAddresses != null) {
            for (int i = 0; i < ccAddresses.length; i++) {
                CustomerListContent.CustomerItemContent customerTemp = ChatDataManager.getInstance().findCustomerByEmail(ccAddresses[i].getAddress());
                if (customerTemp != null) {
                    if(customerItemContent == null || customerItemContent == customerTemp){
                        customerItemContent = customerTemp;
                    }
                    else{
                        return null;
                    }
                }
            }
        }

        if (bccAddresses != null) {
            for (int i = 0; i < bccAddresses.length; i++) {
                CustomerListContent.CustomerItemContent customerTemp =
                        ChatDataManager.getInstance().findCustomerByEmail(bccAddresses[i].getAddress());
                if (customerTemp != null) {
                    if(customerItemContent == null || customerItemContent == customerTemp){
                        customerItemContent = customerTemp;
                    }
                    else{
                        return null;
                    }
                }
            }
        }
        return customerItemContent;
    }
}
