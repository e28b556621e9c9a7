/*
 * Holds the signed-in user's profile as a mutable bean: ids, nicknames, third-party account
 * bindings, notice settings and the current organization. Most string getters map a null field
 * back to an empty string, while others, including every binding token and secret getter, return
 * the raw field. The current organization in com_info drives the permission checks: manager and
 * attendance-admin lookups, invite rights, and paid-module validity through day counts from
 * CommonUtils. Switching organization through setLoginCom_info also restores or clears
 * UserSession, whereas setCom_info only swaps the reference. hasUserRight instead asks
 * ChatDataManager for the current group tree and checks role values there.
 */
package com.smart.content;

import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class UserProfile extends BaseContent{

    /**
     * Fields start as empty strings, but every setter accepts null, which is why the getters that
     * must not return null guard against it.
     */
    private String id = "", tuishiben_id = "", nickname = "", nickname_en = "", token = "", last_login_date = "";
    /**
     * Stays 0 until a setter changes it; nothing in this class reads it apart from its getter.
     */
    private int registered = 0;
    private String created = "", avatar = "";
    /**
     * Both lists start empty but can be replaced with null by their setters; the getters hand out
     * the live list, so callers that add or remove entries change this profile.
     */
    private ArrayList<EmailCheck> emails_check = new ArrayList<>();
    private ArrayList<String> phones = new ArrayList<>();
    private String is_new_user = "";
    private String tomato_today = "", tomato_total = "";
    private String account = "", tuiguang_link ="";
    /**
     * A null value means no current organization; canInviteOutMember, checkProfessionalValid and
     * checkCrmValid then answer true, while the manager lookups answer false.
     */
    private OrganizationInfoContent com_info = null;
    /**
     * Kept apart from com_info; nothing in this class links the two or reads this list.
     */
    private ArrayList<OrganizationInfoContent> company = null;

    //通知设置
    private String notice_today_todo = "", notice_write_status = "", notice_watch_analysis = "";

    private String is_test_company = "";

    /**
     * Each binding group below keeps nickname, uid, token, secret and a validity flag as plain
     * strings; only the nickname, uid and validity getters guard against null.
     */
    private String sina_nickname = "";
    private String sina_uid = "";
    private String sina_weibo_token = "", sina_weibo_secret = "";
    private String sina_weibo_valid = "";

    private String tencent_weibo_token = "";
    private String tencent_nickname = "";
    private String tencent_uid = "";
    private String tencent_weibo_secret = "";
    private String tencent_weibo_valid = "";

    private String qq_token = "";
    private String qq_nickname = "";
    private String qq_uid = "";
    private String qq_secret = "";
    private String qq_valid = "";

    //Baidu
    private String baidu_token = "";
    private String baidu_nickname = "";
    private String baidu_uid = "";
    private String baidu_secret = "";
    private String baidu_valid = "";

    //Google
    private String google_token = "";
    private String google_nickname = "";
    private String google_uid = "";
    private String google_secret = "";
    private String google_valid = "";

    /**
     * This group adds a unionid field, and its uid getter, unlike the other groups, returns the
     * raw field.
     */
    private String weixin_uid = "";
    private String weixin_nickname = "";
    private String weixin_valid = "";
    private String weixin_token = "";
    private String weixin_secret = "";
    private String weixin_unionid ="";

    /**
     * Invites are allowed when there is no organization or no extended config; otherwise they are
     * blocked only when can_invite is "0" and the user is not a manager. Example: can_invite "0"
     * with this id in the managers list gives true, "0" without it gives false, and "1" gives
     * true.
     */
    public boolean canInviteOutMember() {
        if (com_info == null || com_info.getExt_config() == null)
            return true;
        // The manager check runs only when can_invite is "0", because the left operand
        // short-circuits.
        return !com_info.getExt_config().getCan_invite().equals("0") || isOrganizationManager();
    }

    public String getSina_nickname() {
        return sina_nickname == null ? "" : sina_nickname;
    }

    public void setSina_nickname(String sina_nickname) {
        this.sina_nickname = sina_nickname;
    }

    public String getSina_uid() {
        return sina_uid == null ? "" : sina_uid;
    }

    public void setSina_uid(String sina_uid) {
        this.sina_uid = sina_uid;
    }

    public String getTencent_weibo_token() {
        return tencent_weibo_token;
    }

    public void setTencent_weibo_token(String tencent_weibo_token) {
        this.tencent_weibo_token = tencent_weibo_token;
    }

    public String getTencent_nickname() {
        return tencent_nickname == null ? "" : tencent_nickname;
    }

    public void setTencent_nickname(String tencent_nickname) {
        this.tencent_nickname = tencent_nickname;
    }

    public String getTencent_uid() {
        return tencent_uid == null ? "" : tencent_uid;
    }

    public String getTencent_weibo_secret() {
        return tencent_weibo_secret;
    }

    public void setTencent_weibo_secret(String tencent_weibo_secret) {
        this.tencent_weibo_secret = tencent_weibo_secret;
    }

    public void setTencent_uid(String tencent_uid) {
        this.tencent_uid = tencent_uid;
    }

    public String getQq_token() {
        return qq_token;
    }

    public void setQq_token(String qq_token) {
        this.qq_token = qq_token;
    }

    public String getQq_nickname() {
        return qq_nickname == null ? "" : qq_nickname;
    }

    public void setQq_nickname(String qq_nickname) {
        this.qq_nickname = qq_nickname;
    }

    public String getQq_uid() {
        return qq_uid == null ? "" : qq_uid;
    }

    public void setQq_uid(String qq_uid) {
        this.qq_uid = qq_uid;
    }

    public String getQq_secret() {
        return qq_secret;
    }

    public void setQq_secret(String qq_secret) {
        this.qq_secret = qq_secret;
    }

    public String getSina_weibo_token() {
        return sina_weibo_token;
    }

    public void setSina_weibo_token(String sina_weibo_token) {
        this.sina_weibo_token = sina_weibo_token;
    }

    public String getSina_weibo_secret() {
        return sina_weibo_secret;
    }

    public void setSina_weibo_secret(String sina_weibo_secret) {
        this.sina_weibo_secret = sina_weibo_secret;
    }

    public String getWeixin_token() {
        return weixin_token;
    }

    public void setWeixin_token(String weixin_token) {
        this.weixin_token = weixin_token;
    }

    public String getWeixin_secret() {
        return weixin_secret;
    }

    public void setWeixin_secret(String weixin_secret) {
        this.weixin_secret = weixin_secret;
    }

    public String getWeixin_unionid() {
        return weixin_unionid;
    }

    public void setWeixin_unionid(String weixin_unionid) {
        this.weixin_unionid = weixin_unionid;
    }

    public String getWeixin_uid() {
        return weixin_uid;
    }

    public void setWeixin_uid(String weixin_uid) {
        this.weixin_uid = weixin_uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname_en() {
        return nickname_en;
    }

    public void setNickname_en(String nickname_en) {
        this.nickname_en = nickname_en;
    }

    /**
     * Null-safe, so callers can compare the token with equals without a null check.
     */
    public String getToken() {
        return token == null?"":token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLast_login_date() {
        return last_login_date;
    }

    public void setLast_login_date(String last_login_date) {
        this.last_login_date = last_login_date;
    }

    public int getRegistered() {
        return registered;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Null-safe id; hasUserRight uses this getter, while isOrganizationManager() reads the field
     * directly.
     */
    public String getId() {
        return id == null?"":id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIs_new_user() {
        return is_new_user == null?"":is_new_user;
    }

    public void setIs_new_user(String is_new_user) {
        this.is_new_user = is_new_user;
    }

    /**
     * Returns the stored list itself, or null if a caller set null.
     */
    public ArrayList<String> getPhones() {
        return phones;
    }

    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public ArrayList<EmailCheck> getEmails_check() {
        return emails_check;
    }

    public void setEmails_check(ArrayList<EmailCheck> emails_check) {
        this.emails_check = emails_check;
    }

    public String getTomato_today() {
        return tomato_today == null ? "" : tomato_today;
    }

    public void setTomato_today(String tomato_today) {
        this.tomato_today = tomato_today;
    }

    public String getTomato_total() {
        return tomato_total == null ? "" : tomato_total;
    }

    public void setTomato_total(String tomato_total) {
        this.tomato_total = tomato_total;
    }

    /**
     * Compares references, so passing the organization object already held does nothing, even if
     * its contents changed. The field is assigned before UserSession is called; a new non-null
     * organization restores the last task ids, and null clears the session.
     */
    public void setLoginCom_info(OrganizationInfoContent com_info) {
        if (this.com_info != com_info) {
            this.com_info = com_info;
            if (com_info != null)
                UserSession.restoreLastTaskIds();
            else
                UserSession.clearSession();
        }
    }

    /**
     * Replaces the organization without touching UserSession, unlike setLoginCom_info.
     */
    public void setCom_info(OrganizationInfoContent com_info){
        this.com_info = com_info;
    }

    public OrganizationInfoContent getCom_info() {
        return com_info;
    }

    /**
     * Does nothing when there is no organization or manager list, and skips a uid already present,
     * so the list never gains duplicates through this method.
     */
    public void addOrganizationManager(String uid) {
        if (com_info != null && com_info.getManagers() != null && !isOrganizationManager(uid))
            com_info.getManagers().add(uid);
    }

    /**
     * Each link in the chain is null-checked before isCheckInManager runs, because that helper
     * dereferences it without checks.
     */
    public void addCheckInManager(String uid) {
        if (com_info != null && com_info.getAtd_config() != null
                && com_info.getAtd_config().getAtd_admin_uids() != null && !isCheckInManager(uid))
            com_info.getAtd_config().getAtd_admin_uids().add(uid);
    }

    /**
     * Precondition: com_info, its attendance config and the admin uid list must all be non-null.
     */
    private boolean isCheckInManager(String uid) {
        return com_info.getAtd_config().getAtd_admin_uids().contains(uid);
    }

    /**
     * Removes only the first matching entry and stops; the loop may index directly because it
     * breaks right after the removal.
     */
    public void deleteOrganizationManager(String uid) {
        if (com_info != null) {
            ArrayList<String> managers = com_info.getManagers();
            for (int i = 0; i < managers.size(); ++i) {
                if (managers.get(i).equals(uid)){
                    managers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears and refills the existing list in place rather than swapping it, so any other holder
     * of that list sees the new contents; a null argument just empties it.
     */
    public void updateOrganizationManager(ArrayList<String> uids) {
        if (com_info != null) {
            ArrayList<String> managers = com_info.getManagers();
            managers.clear();
            if (uids != null)
                managers.addAll(uids);
        }
    }

    /**
     * With no organization the check passes; otherwise it passes when CommonUtils.daysFromToday
     * returns zero or more for the paid time.
     */
    public boolean checkProfessionalValid() {
        if (com_info == null)
            return true;
        return CommonUtils.daysFromToday(com_info.getPayed_time()) >= 0;
    }

    /**
     * Passes when there is no organization or no CRM module record; otherwise the same day-count
     * rule is applied to the module's own paid time.
     */
    public boolean checkCrmValid() {
        if (com_info == null || com_info.getModule_crm() == null)
            return true;
        return CommonUtils.daysFromToday(com_info.getModule_crm().getPayed_time()) >= 0;
    }

    /**
     * Linear search of the managers list for this profile's id; a null id or a missing list gives
     * false.
     */
    public boolean isOrganizationManager() {
        if (com_info != null && com_info.getManagers() != null) {
            ArrayList<String> allManagers = com_info.getManagers();
            for (String uid: allManagers) {
                if (uid.equals(id))
                    return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other checks, this takes the uid to test instead of using this profile's id.
     */
    public boolean isCheckInManageUser(String uid) {
        if (com_info == null)
            return false;

        // For this one organization id, any uid is treated as an attendance manager, before the
        // attendance config is even looked at.
        if (com_info.getId().equals("57620263e58a3a907f8b4599"))
            return true;
        // A missing config or admin list means nobody beyond that special case qualifies.
        if (com_info.getAtd_config() == null || com_info.getAtd_config().getAtd_admin_uids() == null)
            return false;
        for (String adminUid : com_info.getAtd_config().getAtd_admin_uids()) {
            if (adminUid.equals(uid))
                return true;
        }

        return false;
    }

    public boolean isOrganizationManager(String uid) {
        if (com_info != null && com_info.getManagers() != null) {
            ArrayList<String> allManagers = com_info.getManagers();
            for (String item: allManagers) {
                if (item.equals(uid))
                    return true;
            }
        }
        return false;
    }

    /**
     * Finds the groups under teamId that the current group tree reports, then grants access at the
     * first one that allows it; no current group or no matching groups gives false. A direct role
     * grants read access whatever its value, but write access only for role "2". Example: groups A
     * with role "1" and B with role "2" under needWrite give false at A and true at B.
     */
    public boolean hasUserRight(String teamId, boolean needWrite) {
        boolean hasRight = false;
        GroupInfoContent.GroupInfo currentGroup = ChatDataManager.getInstance().getCurrentGroupInfo();
        if (currentGroup == null)
            return false;

        ArrayList<GroupInfoContent.GroupInfo> belongGroups = currentGroup.getBelongGroups(teamId);
        if (belongGroups == null || belongGroups.isEmpty())
            return false;
        for (GroupInfoContent.GroupInfo group : belongGroups) {
            String userRole = group.getUserRole(getId());
            // A non-null role means the user is a direct member of this group.
            if (userRole != null) {
                if (needWrite)
                    hasRight = userRole.equals("2");
                else
                    hasRight = true;
            }
            else {
                // Without a direct role, any role inherited from a parent grants access, even when
                // write access was asked for.
                if (group.getParentUserRole(getId(), false) != null)
                    hasRight = true;
            }
            // Breaking here keeps a later group from resetting a granted right back to false.
            if (hasRight)  {
                break;
            }
        }
        return hasRight;
    }

    /**
     * Stored as given, including null.
     */
    public void setCompany(ArrayList<OrganizationInfoContent> company) {
        this.company = company;
    }

    public ArrayList<OrganizationInfoContent> getCompany() {
        return company;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public void setTuiguang_link(String tuiguang_link) {
        this.tuiguang_link = tuiguang_link;
    }

    public String getTuiguang_link() {
        // Null-safe, unlike the account getter above it.
        return tuiguang_link == null ? "":tuiguang_link;
    }

    public String getSina_weibo_valid() {
        return this.sina_weibo_valid == null ? "" : this.sina_weibo_valid;
    }

    public void setSina_weibo_valid(String sina_weibo_valid) {
        this.sina_weibo_valid = sina_weibo_valid;
    }

    public String getTencent_weibo_valid() {
        return this.tencent_weibo_valid == null ? "" : this.tencent_weibo_valid;
    }

    public void setTencent_weibo_valid(String tencent_weibo_valid) {
        this.tencent_weibo_valid = tencent_weibo_valid;
    }

    public String getQq_valid() {
        return this.qq_valid == null ? "" : this.qq_valid;
    }

    public void setQq_valid(String qq_valid) {
        this.qq_valid = qq_valid;
    }

    public String getBaidu_token() {
        return baidu_token;
    }

    /**
     * Null-safe, unlike the raw binding token getters around it.
     */
    public String getTuishiben_id() {
        return tuishiben_id == null?"":tuishiben_id;
    }
    public void setBaidu_token(String baidu_token) {
        this.baidu_token = baidu_token;
    }

    public void setTuishiben_id(String tuishiben_id) {
        this.tuishiben_id = tuishiben_id;
    }

    public String getBaidu_nickname() {
        return baidu_nickname == null ? "" : baidu_nickname;
    }

    public void setBaidu_nickname(String baidu_nickname) {
        this.baidu_nickname = baidu_nickname;
    }

    public String getBaidu_uid() {
        return baidu_uid == null? "" : baidu_uid;
    }

    public void setBaidu_uid(String baidu_uid) {
        this.baidu_uid = baidu_uid;
    }

    public String getBaidu_secret() {
        return baidu_secret;
    }

    public void setBaidu_secret(String baidu_secret) {
        this.baidu_secret = baidu_secret;
    }

    public String getBaidu_valid() {
        return baidu_valid == null ? "" : baidu_valid;
    }

    public void setBaidu_valid(String baidu_valid) {
        this.baidu_valid = baidu_valid;
    }

    public String getGoogle_token() {
        return this.google_token;
    }

    public void setGoogle_token(String google_token) {
        this.google_token = google_token;
    }

    public String getGoogle_nickname() {
        return this.google_nickname == null ? "" : this.google_nickname;
    }

    public void setGoogle_nickname(String google_nickname) {
        this.google_nickname = google_nickname;
    }

    public String getGoogle_uid() {
        return this.google_uid == null ? "" : this.google_uid;
    }

    public void setGoogle_uid(String google_uid) {
        this.google_uid = google_uid;
    }

    public String getGoogle_secret() {
        return this.google_secret;
    }

    public void setGoogle_secret(String google_secret) {
        this.google_secret = google_secret;
    }

    public String getGoogle_valid() {
        return this.google_valid == null ? "" : this.google_valid;
    }

    public void setGoogle_valid(String google_valid) {
        this.google_valid = google_valid;
    }

    /**
     * The three notice settings are plain strings; their getters all return empty instead of null.
     */
    public String getNotice_today_todo() {
        return notice_today_todo == null ? "" : notice_today_todo;
    }

    public void setNotice_today_todo(String notice_today_todo) {
        this.notice_today_todo = notice_today_todo;
    }

    public String getNotice_write_status() {
        return notice_write_status == null ? "" : notice_write_status;
    }

    public void setNotice_write_status(String notice_write_status) {
        this.notice_write_status = notice_write_status;
    }

    public String getNotice_watch_analysis() {
        return notice_watch_analysis == null ? "" : notice_watch_analysis;
    }

    public void setNotice_watch_analysis(String notice_watch_analysis) {
        this.notice_watch_analysis = notice_watch_analysis;
    }

    public String getWeixin_nickname() {
        return this.weixin_nickname == null ? "" : this.weixin_nickname;
    }

    public void setWeixin_nickname(String weixin_nickname) {
        this.weixin_nickname = weixin_nickname;
    }

    public String getWeixin_valid() {
        return this.weixin_valid == null ? "" : this.weixin_valid;
    }

    public void setWeixin_valid(String weixin_valid) {
        this.weixin_valid = weixin_valid;
    }

    /**
     * Kept as a string flag, with empty returned instead of null.
     */
    public String getIs_test_company() {
        return this.is_test_company == null ? "" : this.is_test_company;
    }

    public void setIs_test_company(String is_test_company) {
        this.is_test_company = is_test_company;
    }

    /**
     * Pairs one email address with its checked flag; both getters return empty strings instead of
     * null.
     */
    public static class EmailCheck {
        private String email = "";
        private String checked = "";

        public String getEmail() {
            return email == null? "" : email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getChecked() {
            return checked == null? "" : checked;
        }

        public void setChecked(String checked) {
            this.checked = checked;
        }
    }
}
