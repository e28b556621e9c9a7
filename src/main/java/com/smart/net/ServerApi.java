package com.smart.net;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.AddConfigContent;
import com.smart.content.AddMemberContent;
import com.smart.content.AddMemberResultContent;
import com.smart.content.AdvertisementContent;
import com.smart.content.AgentInfoContent;
import com.smart.content.AiAppContent;
import com.smart.content.AllWorkRecordCountContent;
import com.smart.content.AnalyseDetailContent;
import com.smart.content.AnalyseGroupUserContent;
import com.smart.content.AnalyseTopList;
import com.smart.content.AnnouncementDetailContent;
import com.smart.content.AnnouncementListContent;
import com.smart.content.ApplicaitonPdfContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationContent;
import com.smart.content.ApplicationDataContent;
import com.smart.content.ApproveJoinContent;
import com.smart.content.BaseContent;
import com.smart.content.ChangeCrmGroupResultContent;
import com.smart.content.ChatCheckContent;
import com.smart.content.ChatCommentResult;
import com.smart.content.ChatListContent;
import com.smart.content.ChatOperateContent;
import com.smart.content.CheckinContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingExContent;
import com.smart.content.CommonAppListContent;
import com.smart.content.CompanyCheckinListContent;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.CompanySyncContent;
import com.smart.content.CreateCrmCompanyResultContent;
import com.smart.content.CreateGroupContent;
import com.smart.content.CreateProjectContent;
import com.smart.content.CreateTaskResult;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CrmConfigContent;
import com.smart.content.CrmCustomerCompanyDetailContent;
import com.smart.content.CustomFlowListContent;
import com.smart.content.CustomFlowUserListContent;
import com.smart.content.CustomOptionsListContent;
import com.smart.content.CustomerDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.DepartmentWorkBoardContent;
import com.smart.content.ExcelAppModuleListContent;
import com.smart.content.ExcelDetailContent;
import com.smart.content.FileDetailContent;
import com.smart.content.FileSearchContent;
import com.smart.content.FilterDataContent;
import com.smart.content.FlowListContent;
import com.smart.content.GloblNotifyListContent;
import com.smart.content.GoogleAccessTokenContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupProjectAndTaskCountContent;
import com.smart.content.GroupUserLogScoreListContent;
import com.smart.content.GuideListContent;
import com.smart.content.HistoryFeedListContent;
import com.smart.content.IndexCheckListContent;
import com.smart.content.InitTableAppResultContent;
import com.smart.content.InviteUrlContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.JobSearchContent;
import com.smart.content.LastestVersionContent;
import com.smart.content.ManageJoinOrganizationList;
import com.smart.content.MemberInfoContent;
import com.smart.content.OrganizationDetailContent;
import com.smart.content.P2PTaskCountList;
import com.smart.content.PayLevelInfoAndMemoContent;
import com.smart.content.PayOrderContent;
import com.smart.content.ProjectFavOrUnFavContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ReadedUserListContent;
import com.smart.content.RecommendPicsContent;
import com.smart.content.RefreshFileIdResultContent;
import com.smart.content.RegisterUserInfo;
import com.smart.content.RegisterUserPullContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SaleTargetDetailContent;
import com.smart.content.SaleTargetListContent;
import com.smart.content.SalesOpportunityAllListContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.SalesOpportunityListContent;
import com.smart.content.SeachUserContent;
import com.smart.content.SearchOrganizationContent;
import com.smart.content.SelectCheckRuleListContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SettingApplicationListIdContent;
import com.smart.content.ShenpiConfigListContent;
import com.smart.content.SortOptionContent;
import com.smart.content.SslChatListContent;
import com.smart.content.StarAppListContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.TaskOwnersTimeContent;
import com.smart.content.TuiGuangContent;
import com.smart.content.TuiGuangInfoContent;
import com.smart.content.TuishibenIDContent;
import com.smart.content.UpdateCustomerResultContent;
import com.smart.content.UpdateStausResultContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UploadServerFileContent;
import com.smart.content.UserAnalysisContent;
import com.smart.content.UserCompayListContent;
import com.smart.content.UserContent;
import com.smart.content.UserLogDetailContent;
import com.smart.content.UserLoginContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.VoucherInfoContent;
import com.smart.content.WechatAccessTokenContent;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorkHandOverContent;
import com.smart.content.WorkPlanDataContent;
import com.smart.content.WorkPlanListContent;
import com.smart.content.WorkRecordDetailContent;
import com.smart.content.WorkRecordListContent;
import com.smart.content.WorkingCountContent;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of its back end. Each member sends one request through HttpClientUtil to
 * services/rest/&lt;module&gt;/&lt;member&gt; under getEncryptGroupsUrl() and parses the answer with
 * fastjson into the content class its callers read. Reads go as a GET with a query string,
 * changes as a UTF-8 form POST; parameters are sent under snake_case names, booleans as
 * "true"/"false", lists and objects as JSON. A user_id or token passed empty is taken from the
 * session, so request wrappers may pass "". The base URL is the app.server.base setting (see
 * ServerConfig). Two paths differ from the pattern: getTaskDetail reads
 * task/newGetTaskByTaskId/jsongzip (a gzipped answer, kept by URL as TaskSyncTask expects), and
 * uploadFile sends multipart to file/uploadFile.
 */
public class ServerApi {

	/** Base URL used when no setting names one: the replacement server on this machine. */
	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080/";
	private static final String REST = "services/rest/";

	/** Set when a request finds the host unreachable; cleared by GroupsBaseActivity on reconnect. */
	public static boolean enabled = false;

	/** The base URL that relative request paths are put under; ends with "/". */
	public static String getEncryptGroupsUrl() {
		String base = ServerConfig.get(ServerConfig.SERVER_BASE, DEFAULT_BASE_URL);
		return base.endsWith("/") ? base : base + "/";
	}

	public static String getUserId() {
		return UserSession.getUserId();
	}

	public static String getToken() {
		return UserSession.getToken();
	}

	/**
	 * Parses JSON into cls with fastjson. Gives null for empty or unreadable content.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseContent(String content, Class<T> cls) {
		if (content == null || content.trim().length() == 0)
			return null;
		try {
			return JSON.parseObject(content, cls);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		return JSON.toJSONString(value);
	}

	/** Key-value pairs to form pairs; an empty user_id or token comes from the session. */
	private static List<NameValuePair> toPairs(Object[] params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			String key = (String) params[i];
			String value = text(params[i + 1]);
			if (value.length() == 0 && key.equals("user_id"))
				value = getUserId();
			else if (value.length() == 0 && key.equals("token"))
				value = getToken();
			list.add(new BasicNameValuePair(key, value));
		}
		return list;
	}

	private static String buildUrl(String path, Object[] params) {
		StringBuilder url = new StringBuilder(REST).append(path);
		String sep = "?";
		try {
			for (NameValuePair pair : toPairs(params)) {
				url.append(sep).append(pair.getName()).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				sep = "&";
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		return url.toString();
	}

	private static <T> T get(String path, Class<T> cls, Object... params) {
		return parseContent(HttpClientUtil.httpGet(buildUrl(path, params)), cls);
	}

	/** A GET whose answer is kept by URL: isCache reads the kept answer instead of the server. */
	private static <T> T cached(boolean isCache, String path, Class<T> cls, Object... params) {
		return parseContent(HttpClientUtil.fetchContentOrCache(buildUrl(path, params), isCache), cls);
	}

	private static <T> T post(String path, Class<T> cls, Object... params) {
		return parseContent(postForText(path, params), cls);
	}

	private static <T> T postWith(List<NameValuePair> extra, String path, Class<T> cls, Object... params) {
		List<NameValuePair> list = toPairs(params);
		if (extra != null)
			list.addAll(extra);
		return parseContent(HttpClientUtil.postEncodedForm(REST + path, list), cls);
	}

	private static String postForText(String path, Object... params) {
		return HttpClientUtil.postEncodedForm(REST + path, toPairs(params));
	}

	private static String textField(String json, String key) {
		JSONObject object = parseContent(json, JSONObject.class);
		return object == null ? null : object.getString(key);
	}

	/**
	 * Uploads the file as multipart to services/rest/file/uploadFile (an absolute URL, which
	 * HttpClientUtil's upload needs); progress 0..100 goes to progressHandler when given.
	 */
	public static UploadFileResultContent uploadFile(String type, String filePath, Handler progressHandler) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("user_id", getUserId());
		params.put("token", getToken());
		String answer = HttpClientUtil.uploadFileWithProgress(getEncryptGroupsUrl() + REST + "file/uploadFile",
				filePath, null, params, progressHandler, true);
		return parseContent(answer, UploadFileResultContent.class);
	}

	// services/rest/users/...

	public static RegisterUserInfo newLogin(String account, String password) {
		return post("users/newLogin", RegisterUserInfo.class, "account", account, "password", password);
	}

	public static RegisterUserInfo register(String loginName, String nickname, String password, String avatarUrl, String avatarPath) {
		return post("users/register", RegisterUserInfo.class, "login_name", loginName, "nickname", nickname, "password", password, "avatar_url", avatarUrl, "avatar_path", avatarPath);
	}

	public static RegisterUserInfo regByTuishibenId(String tuishibenId, String checkToken, String password, String nickname, String avatarUrl, String avatarPath) {
		return post("users/regByTuishibenId", RegisterUserInfo.class, "tuishiben_id", tuishibenId, "check_token", checkToken, "password", password, "nickname", nickname, "avatar_url", avatarUrl, "avatar_path", avatarPath);
	}

	public static TuishibenIDContent getLatestTuishibenId() {
		return get("users/getLatestTuishibenId", TuishibenIDContent.class);
	}

	public static RegisterUserInfo getDemoAccount(String phone, String userCount, String verify, boolean contactMeChecked) {
		return post("users/getDemoAccount", RegisterUserInfo.class, "phone", phone, "user_count", userCount, "verify", verify, "contact_me_checked", contactMeChecked);
	}

	public static RegisterUserPullContent checkVerifyKeyOrPull(String account) {
		return get("users/checkVerifyKeyOrPull", RegisterUserPullContent.class, "account", account);
	}

	public static BaseContent getPhoneVerifyKey(String phone) {
		return post("users/getPhoneVerifyKey", BaseContent.class, "phone", phone);
	}

	public static BaseContent getVoiceVerify(String phone) {
		return post("users/getVoiceVerify", BaseContent.class, "phone", phone);
	}

	public static BaseContent checkVerifyKey(String phoneNumber, String code) {
		return post("users/checkVerifyKey", BaseContent.class, "phone_number", phoneNumber, "code", code);
	}

	public static BaseContent resendVerifyEmail(String checkEmail) {
		return post("users/resendVerifyEmail", BaseContent.class, "check_email", checkEmail);
	}

	public static BaseContent resetPwd(String account) {
		return post("users/resetPwd", BaseContent.class, "account", account);
	}

	public static UserLoginContent editPassword(String userId, String token, String oldPassword, String newPassword) {
		return post("users/editPassword", UserLoginContent.class, "user_id", userId, "token", token, "old_password", oldPassword, "new_password", newPassword);
	}

	public static BaseContent logout(String userId, String token) {
		return post("users/logout", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent cleanSuccessFeedback(String userId, String token) {
		return post("users/cleanSuccessFeedback", BaseContent.class, "user_id", userId, "token", token);
	}

	public static UserContent getUserInfo(String memberId) {
		return get("users/getUserInfo", UserContent.class, "member_id", memberId);
	}

	public static UserLoginContent getUserInfo(String userId, String token) {
		return get("users/getUserInfo", UserLoginContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent changeUserInfo(String userId, String token, String companyId, String field, String url, String extra) {
		return post("users/changeUserInfo", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "field", field, "url", url, "extra", extra);
	}

	public static BaseContent submitCommonNoticeSetting(String userId, String token, String todayTodo, String writeStatus, String watchAnalysis) {
		return post("users/submitCommonNoticeSetting", BaseContent.class, "user_id", userId, "token", token, "today_todo", todayTodo, "write_status", writeStatus, "watch_analysis", watchAnalysis);
	}

	public static BaseContent bindContact(String userId, String token, String contact, String contactType) {
		return post("users/bindContact", BaseContent.class, "user_id", userId, "token", token, "contact", contact, "contact_type", contactType);
	}

	public static BaseContent deleteContact(String userId, String token, String contact, String contactType) {
		return post("users/deleteContact", BaseContent.class, "user_id", userId, "token", token, "contact", contact, "contact_type", contactType);
	}

	public static BaseContent unbindAccount(String userId, String token, String type, String email, String phone) {
		return post("users/unbindAccount", BaseContent.class, "user_id", userId, "token", token, "type", type, "email", email, "phone", phone);
	}

	public static UserLoginContent getUserInfoByThirdAccount(String accountType, String uid, String accessToken) {
		return post("users/getUserInfoByThirdAccount", UserLoginContent.class, "account_type", accountType, "uid", uid, "access_token", accessToken);
	}

	public static UserLoginContent updateOpenToken(String userId, String token, String accountType, String uid, String accessToken) {
		return post("users/updateOpenToken", UserLoginContent.class, "user_id", userId, "token", token, "account_type", accountType, "uid", uid, "access_token", accessToken);
	}

	public static GoogleAccessTokenContent getGoogleAccessToken(String code) {
		return post("users/getGoogleAccessToken", GoogleAccessTokenContent.class, "code", code);
	}

	public static GoogleAccessTokenContent getWeiboAccessToken(String code) {
		return post("users/getWeiboAccessToken", GoogleAccessTokenContent.class, "code", code);
	}

	public static WechatAccessTokenContent getWechatAccessToken(String code) {
		return post("users/getWechatAccessToken", WechatAccessTokenContent.class, "code", code);
	}

	public static String getOpenId(String accessToken) {
		return textField(postForText("users/getOpenId", "access_token", accessToken), "openid");
	}

	public static BaseContent uploadContacts(String userId, String uploadJson) {
		return post("users/uploadContacts", BaseContent.class, "user_id", userId, "upload_json", uploadJson);
	}

	// services/rest/company/...

	public static OrganizationDetailContent createCompany(String userId, String token, String orgName) {
		return createCompany(userId, token, orgName, "", "");
	}

	/** With the new company's set-up (config_init JSON) and the uploaded logo's URL. */
	public static OrganizationDetailContent createCompany(String userId, String token, String orgName, String configInit, String logoUrl) {
		return post("company/createCompany", OrganizationDetailContent.class, "user_id", userId, "token", token, "org_name", orgName, "config_init", configInit, "company_logo", logoUrl);
	}

	public static UserCompayListContent getUserCompanies(String userId, String token) {
		return get("company/getUserCompanies", UserCompayListContent.class, "user_id", userId, "token", token);
	}

	public static SearchOrganizationContent searchCompanies(String userId, String token, String keyword, int page) {
		return get("company/searchCompanies", SearchOrganizationContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static BaseContent userApply(String userId, String token, String organizationId, String reason) {
		return post("company/userApply", BaseContent.class, "user_id", userId, "token", token, "organization_id", organizationId, "reason", reason);
	}

	public static BaseContent cancelApply(String userId, String token, String organizationId) {
		return post("company/cancelApply", BaseContent.class, "user_id", userId, "token", token, "organization_id", organizationId);
	}

	public static ManageJoinOrganizationList getJoinApplyList(String userId, String token) {
		return get("company/getJoinApplyList", ManageJoinOrganizationList.class, "user_id", userId, "token", token);
	}

	public static ApproveJoinContent approveJoinApply(String applyId, String userId, String token, String approve) {
		return post("company/approveJoinApply", ApproveJoinContent.class, "apply_id", applyId, "user_id", userId, "token", token, "approve", approve);
	}

	public static BaseContent changeCompanyName(String userId, String token, String companyId, String newName) {
		return post("company/changeCompanyName", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "new_name", newName);
	}

	public static BaseContent changeCompanyLogo(String userId, String token, String companyId, String url) {
		return post("company/changeCompanyLogo", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "url", url);
	}

	public static BaseContent changeCompanyCanInvite(String userId, String token, String companyId, String canInvite) {
		return post("company/changeCompanyCanInvite", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "can_invite", canInvite);
	}

	public static BaseContent changeCompanyDisableTrans(String userId, String token, String companyId, String disableTransValue) {
		return post("company/changeCompanyDisableTrans", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "disable_trans_value", disableTransValue);
	}

	public static BaseContent setOrganizationManagers(String action, String userId, String token, String companyId, String userIds) {
		return post("company/setOrganizationManagers", BaseContent.class, "action", action, "user_id", userId, "token", token, "company_id", companyId, "user_ids", userIds);
	}

	public static BaseContent setOrCancelCompanyManager(String action, String userId, String token, String companyId, String managerId) {
		return post("company/setOrCancelCompanyManager", BaseContent.class, "action", action, "user_id", userId, "token", token, "company_id", companyId, "manager_id", managerId);
	}

	public static BaseContent delCompanyMember(String userId, String token, String companyId, String memberId, String operatorId) {
		return post("company/delCompanyMember", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "member_id", memberId, "operator_id", operatorId);
	}

	public static MemberInfoContent getCompanyUserInfo(String userId, String token, String companyId, String memberId) {
		return get("company/getCompanyUserInfo", MemberInfoContent.class, "user_id", userId, "token", token, "company_id", companyId, "member_id", memberId);
	}

	public static MemberInfoContent getMemberInfo(String userId, String token, String companyId, String memberId) {
		return get("company/getMemberInfo", MemberInfoContent.class, "user_id", userId, "token", token, "company_id", companyId, "member_id", memberId);
	}

	public static InviteUrlContent getInviteUrl(String userId, String token, String groupId, boolean isGroup) {
		return post("company/getInviteUrl", InviteUrlContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_group", isGroup);
	}

	public static CompanyNewMsgContent getCompanyNewMsgHint(String userId, String token) {
		return get("company/getCompanyNewMsgHint", CompanyNewMsgContent.class, "user_id", userId, "token", token);
	}

	public static CompanySyncContent getCompanySyncInfo(String userId, String token, String companyId, String groupId, String time) {
		return post("company/getCompanySyncInfo", CompanySyncContent.class, "user_id", userId, "token", token, "company_id", companyId, "group_id", groupId, "time", time);
	}

	public static AnnouncementListContent getAnnouncementList(String userId, String token, int page, int pageSize) {
		return get("company/getAnnouncementList", AnnouncementListContent.class, "user_id", userId, "token", token, "page", page, "page_size", pageSize);
	}

	public static AnnouncementDetailContent getAnnDetail(String userId, String token, String companyId, String announcementId) {
		return get("company/getAnnDetail", AnnouncementDetailContent.class, "user_id", userId, "token", token, "company_id", companyId, "announcement_id", announcementId);
	}

	public static AnnouncementDetailContent getAnnouncementDetail(String userId, String token, String companyId, String announcementId) {
		return get("company/getAnnouncementDetail", AnnouncementDetailContent.class, "user_id", userId, "token", token, "company_id", companyId, "announcement_id", announcementId);
	}

	public static BaseContent submitAnnouncement(String userId, String token, String userIds, String content, String title, String isPublic, String files) {
		return post("company/submitAnnouncement", BaseContent.class, "user_id", userId, "token", token, "user_ids", userIds, "content", content, "title", title, "is_public", isPublic, "files", files);
	}

	public static BaseContent deleteAnnInfo(String userId, String token, String announcementId, String companyId) {
		return post("company/deleteAnnInfo", BaseContent.class, "user_id", userId, "token", token, "announcement_id", announcementId, "company_id", companyId);
	}

	public static BaseContent remindAnnRead(String userId, String token, String companyId, String announcementId) {
		return post("company/remindAnnRead", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "announcement_id", announcementId);
	}

	// services/rest/group/...

	public static CreateGroupContent createGroup(String userId, String token, String parentId, String name) {
		return post("group/createGroup", CreateGroupContent.class, "user_id", userId, "token", token, "parent_id", parentId, "name", name);
	}

	public static BaseContent deleteGroup(String userId, String token, String groupId) {
		return post("group/deleteGroup", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	public static BaseContent changeGroupName(String userId, String token, String groupId, String newName) {
		return post("group/changeGroupName", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "new_name", newName);
	}

	public static BaseContent changeGroupPic(String userId, String token, String groupId, String url) {
		return post("group/changeGroupPic", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "url", url);
	}

	public static BaseContent setParentGroup(String userId, String token, String groupId, String parentId) {
		return post("group/setParentGroup", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "parent_id", parentId);
	}

	public static BaseContent setUserGroups(String userId, String token, String companyId, String groupId, String groupIds) {
		return post("group/setUserGroups", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "group_id", groupId, "group_ids", groupIds);
	}

	public static BaseContent addGroupMembers(String userId, String token, String groupId, String userIds, boolean notify) {
		return post("group/addGroupMembers", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "user_ids", userIds, "notify", notify);
	}

	public static BaseContent addGroupMembersWithNewUser(String userId, String token, String groupId, String userIds, boolean notify) {
		return post("group/addGroupMembersWithNewUser", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "user_ids", userIds, "notify", notify);
	}

	public static AddMemberResultContent createGroupMembers(String userId, String token, String membersJson, String groupId) {
		return post("group/createGroupMembers", AddMemberResultContent.class, "user_id", userId, "token", token, "members_json", membersJson, "group_id", groupId);
	}

	public static BaseContent delGroupMember(String userId, String token, String groupId, String memberId) {
		return post("group/delGroupMember", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_id", memberId);
	}

	public static BaseContent deleteGroupMember(String userId, String token, String groupId, String memberId) {
		return post("group/deleteGroupMember", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_id", memberId);
	}

	public static BaseContent setGroupAdmin(String userId, String token, String groupId, String memberId) {
		return post("group/setGroupAdmin", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_id", memberId);
	}

	public static BaseContent removeGroupAdmin(String userId, String token, String groupId, String memberId) {
		return post("group/removeGroupAdmin", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_id", memberId);
	}

	// services/rest/chat/...

	public static ChatListContent loadGroupHistory(String chatId, String firstMid, String userId, String token) {
		return post("chat/loadGroupHistory", ChatListContent.class, "chat_id", chatId, "first_mid", firstMid, "user_id", userId, "token", token);
	}

	public static ChatListContent loadP2pHistory(String userId, String peerId, String firstMid, String token) {
		return post("chat/loadP2pHistory", ChatListContent.class, "user_id", userId, "peer_id", peerId, "first_mid", firstMid, "token", token);
	}

	public static ChatCheckContent checkChat(String chatType, String targetId, String mids) {
		return post("chat/checkChat", ChatCheckContent.class, "chat_type", chatType, "target_id", targetId, "mids", mids);
	}

	public static ReadedUserListContent getReadedUsers(String chatId, String userId, boolean isGroup) {
		return post("chat/getReadedUsers", ReadedUserListContent.class, "chat_id", chatId, "user_id", userId, "is_group", isGroup);
	}

	public static BaseContent markMessagesRead(String userId, String token, String mids) {
		return post("chat/markMessagesRead", BaseContent.class, "user_id", userId, "token", token, "mids", mids);
	}

	public static ChatListContent getByCode(String userId, String token, String chatId) {
		return post("chat/getByCode", ChatListContent.class, "user_id", userId, "token", token, "chat_id", chatId);
	}

	public static SslChatListContent getFormList(String userId, String token) {
		return get("chat/getFormList", SslChatListContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent delChatListItem(String userId, String token, String groupId, boolean isP2p) {
		return post("chat/delChatListItem", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_p2p", isP2p);
	}

	public static CreateGroupContent createTempGroup(String userId, String token, String companyId, String nicknames, String userIds) {
		return post("chat/createTempGroup", CreateGroupContent.class, "user_id", userId, "token", token, "company_id", companyId, "nicknames", nicknames, "user_ids", userIds);
	}

	public static CreateGroupContent replaceTempGroupMembers(String userId, String token, String groupId, String userIds) {
		return post("chat/replaceTempGroupMembers", CreateGroupContent.class, "user_id", userId, "token", token, "group_id", groupId, "user_ids", userIds);
	}

	public static BaseContent delTempGroupMembers(String userId, String token, String groupId, String memberIds) {
		return post("chat/delTempGroupMembers", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "member_ids", memberIds);
	}

	public static ChatOperateContent getChatOperate(String userId, String token, String groupId, String mid, boolean isFromGroup) {
		return get("chat/getChatOperate", ChatOperateContent.class, "user_id", userId, "token", token, "group_id", groupId, "mid", mid, "is_from_group", isFromGroup);
	}

	public static BaseContent vote(String userId, String token, String groupId, String mid, boolean isFromGroup, String voteType) {
		return post("chat/vote", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "mid", mid, "is_from_group", isFromGroup, "vote_type", voteType);
	}

	public static ChatCommentResult sendChatComment(String userId, String token, String content, String fileUrl, String mid, String groupId, String peerId) {
		return post("chat/sendChatComment", ChatCommentResult.class, "user_id", userId, "token", token, "content", content, "file_url", fileUrl, "mid", mid, "group_id", groupId, "peer_id", peerId);
	}

	public static BaseContent addP2PUserAsContact(String userId, String token, String contactId, String nickname) {
		return post("chat/addP2PUserAsContact", BaseContent.class, "user_id", userId, "token", token, "contact_id", contactId, "nickname", nickname);
	}

	// services/rest/task/...

	public static CreateTaskResult createTask(String userId, String token, String objectId, String content, String contentRich, String resource, String resourceLength, String fileIds, String sourceType, String fromGroupId, String customerId, String ownerUserIds, String followerUserIds, String endDate, String startDate, String scheduleDuration, String level, String projectId, String visible, List<String> noticeSet, String cycleType, String cycleEnd, String subtasks, String workplanId) {
		return post("task/createTask", CreateTaskResult.class, "user_id", userId, "token", token, "object_id", objectId, "content", content, "content_rich", contentRich, "resource", resource, "resource_length", resourceLength, "file_ids", fileIds, "source_type", sourceType, "from_group_id", fromGroupId, "customer_id", customerId, "owner_user_ids", ownerUserIds, "follower_user_ids", followerUserIds, "end_date", endDate, "start_date", startDate, "schedule_duration", scheduleDuration, "level", level, "project_id", projectId, "visible", visible, "notice_set", noticeSet, "cycle_type", cycleType, "cycle_end", cycleEnd, "subtasks", subtasks, "workplan_id", workplanId);
	}

	public static CreateTaskResult createSubtask(String userId, String token, String objectId, String content, String contentRich, String resource, String resourceLength, String fileIds, String fromGroupId, String ownerUserIds, String followerUserIds, String endDate, String startDate, String scheduleDuration, String level, List<String> noticeSet, String parentId, String visible) {
		return post("task/createSubtask", CreateTaskResult.class, "user_id", userId, "token", token, "object_id", objectId, "content", content, "content_rich", contentRich, "resource", resource, "resource_length", resourceLength, "file_ids", fileIds, "from_group_id", fromGroupId, "owner_user_ids", ownerUserIds, "follower_user_ids", followerUserIds, "end_date", endDate, "start_date", startDate, "schedule_duration", scheduleDuration, "level", level, "notice_set", noticeSet, "parent_id", parentId, "visible", visible);
	}

	public static CreateTaskResult createTaskRecord(String userId, String token, String taskId, String name, String description, String fileUrls, String fileLengths, String attachments, String fromType, String groupId, String sourceId, String receiverIds, String memberIds, String channelId, String deviceId, String extra, String taskTitle, String remark, String shareScope, List<String> userIds, String startTime, String endTime, String jobDetails, String workplanId) {
		return post("task/createTaskRecord", CreateTaskResult.class, "user_id", userId, "token", token, "task_id", taskId, "name", name, "description", description, "file_urls", fileUrls, "file_lengths", fileLengths, "attachments", attachments, "from_type", fromType, "group_id", groupId, "source_id", sourceId, "receiver_ids", receiverIds, "member_ids", memberIds, "channel_id", channelId, "device_id", deviceId, "extra", extra, "task_title", taskTitle, "remark", remark, "share_scope", shareScope, "user_ids", userIds, "start_time", startTime, "end_time", endTime, "job_details", jobDetails, "workplan_id", workplanId);
	}

	public static JobDetailResultContent getTaskDetail(String userId, String token, String taskId, boolean isCache) {
		return cached(isCache, "task/newGetTaskByTaskId/jsongzip", JobDetailResultContent.class, "user_id", userId, "token", token, "task_id", taskId);
	}

	public static CreateTaskResult setTaskContent(String userId, String token, String taskId, String content, String status, String resource, String resourceLength) {
		return post("task/setTaskContent", CreateTaskResult.class, "user_id", userId, "token", token, "task_id", taskId, "content", content, "status", status, "resource", resource, "resource_length", resourceLength);
	}

	public static BaseContent setTaskContentRich(String userId, String token, String taskId, String contentRich, String status) {
		return post("task/setTaskContentRich", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "content_rich", contentRich, "status", status);
	}

	public static BaseContent deleteTask(String userId, String token, String taskId, String choice) {
		return post("task/deleteTask", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "choice", choice);
	}

	public static JobListContent getHomeTasks(String userId, String token, int pageSize, int page, boolean completed, boolean uncompleted, boolean isCache) {
		return cached(isCache, "task/getHomeTasks", JobListContent.class, "user_id", userId, "token", token, "page_size", pageSize, "page", page, "completed", completed, "uncompleted", uncompleted);
	}

	public static JobListContent getGroupTasks(String userId, String token, String groupKey, int page, int pageSize, boolean isGroup, boolean completed, boolean uncompleted, boolean isCache) {
		return cached(isCache, "task/getGroupTasks", JobListContent.class, "user_id", userId, "token", token, "group_key", groupKey, "page", page, "page_size", pageSize, "is_group", isGroup, "completed", completed, "uncompleted", uncompleted);
	}

	public static JobListContent getProjectTasks(String userId, String token, String projectId, int page, int pageSize, boolean completed, boolean uncompleted, boolean isCache) {
		return cached(isCache, "task/getProjectTasks", JobListContent.class, "user_id", userId, "token", token, "project_id", projectId, "page", page, "page_size", pageSize, "completed", completed, "uncompleted", uncompleted);
	}

	public static JobListContent listCustomerTasks(String userId, String token, String customerId, String status, int page, int pageSize) {
		return get("task/listCustomerTasks", JobListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "status", status, "page", page, "page_size", pageSize);
	}

	public static JobListContent getUserCompletedTasksByDate(String userId, String token, String date) {
		return get("task/getUserCompletedTasksByDate", JobListContent.class, "user_id", userId, "token", token, "date", date);
	}

	public static JobListContent getTaskForWorkPlan(String workplanId, String status, String page, String pageSize) {
		return get("task/getTaskForWorkPlan", JobListContent.class, "workplan_id", workplanId, "status", status, "page", page, "page_size", pageSize);
	}

	public static JobListContent getTaskForWorkPlan(String workplanId, String status, String page, String pageSize, boolean isCache) {
		return cached(isCache, "task/getTaskForWorkPlan", JobListContent.class, "workplan_id", workplanId, "status", status, "page", page, "page_size", pageSize);
	}

	public static JobSearchContent searchTasks(String userId, String token, String keyword, int pageNumber) {
		return get("task/searchTasks", JobSearchContent.class, "user_id", userId, "token", token, "keyword", keyword, "page_number", pageNumber);
	}

	public static BaseContent addTaskOwners(String userId, String token, String taskId, String userIds, String notify) {
		return post("task/addTaskOwners", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "user_ids", userIds, "notify", notify);
	}

	public static BaseContent updateTaskOwners(String userId, String token, String taskId, String userIds, String notify) {
		return post("task/updateTaskOwners", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "user_ids", userIds, "notify", notify);
	}

	public static BaseContent addTaskFollowers(String userId, String token, String taskId, String userIds, String notify) {
		return post("task/addTaskFollowers", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "user_ids", userIds, "notify", notify);
	}

	public static BaseContent setJobOwners(String userId, String token, String taskId, String userIds, String type) {
		return post("task/setJobOwners", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "user_ids", userIds, "type", type);
	}

	public static BaseContent setJobFollowers(String userId, String token, String taskId, String userIds, String type) {
		return post("task/setJobFollowers", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "user_ids", userIds, "type", type);
	}

	public static BaseContent setJobGroup(String userId, String token, String taskId, String groupId, String type) {
		return post("task/setJobGroup", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "group_id", groupId, "type", type);
	}

	public static BaseContent setJobVisible(String userId, String token, String taskId, String visible, String type) {
		return post("task/setJobVisible", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "visible", visible, "type", type);
	}

	public static BaseContent setTaskFromGroup(String userId, String token, String taskId, String groupId, String status) {
		return post("task/setTaskFromGroup", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "group_id", groupId, "status", status);
	}

	public static BaseContent setTaskProject(String userId, String token, String taskId, String projectId, String type) {
		return post("task/setTaskProject", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "project_id", projectId, "type", type);
	}

	public static BaseContent deleteTaskOwner(String userId, String token, String taskId, String ownerId, String choice) {
		return post("task/deleteTaskOwner", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "choice", choice);
	}

	public static BaseContent joinTaskOwner(String userId, String token, String taskId, String ownerId, String methods) {
		return post("task/joinTaskOwner", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "methods", methods);
	}

	public static BaseContent changeOwnerStatus(String userId, String token, String taskId, String ownerId, String extraInfo, String status, String reason, String remark) {
		return post("task/changeOwnerStatus", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "extra_info", extraInfo, "status", status, "reason", reason, "remark", remark);
	}

	public static WorkBoardMyNowContent changeOwnerProgressOrDuration(String userId, String token, String taskId, String ownerId, String progress, String duration, String remark) {
		return post("task/changeOwnerProgressOrDuration", WorkBoardMyNowContent.class, "user_id", userId, "token", token, "task_id", taskId, "owner_id", ownerId, "progress", progress, "duration", duration, "remark", remark);
	}

	public static BaseContent setTaskEndDate(String userId, String token, String taskId, String startDate, String endDate) {
		return post("task/setTaskEndDate", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "start_date", startDate, "end_date", endDate);
	}

	public static BaseContent updateEndDate(String userId, String token, String taskId, String endDate, String methods) {
		return post("task/updateEndDate", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "end_date", endDate, "methods", methods);
	}

	public static BaseContent changeTaskDates(String userId, String token, String taskId, String startDate, String endDate, String scheduleDuration, String noticeSet, String choice) {
		return post("task/changeTaskDates", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "start_date", startDate, "end_date", endDate, "schedule_duration", scheduleDuration, "notice_set", noticeSet, "choice", choice);
	}

	public static BaseContent changeTaskCycleDate(String userId, String token, String taskId, String cycleType, String cycleEnd) {
		return post("task/changeTaskCycleDate", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "cycle_type", cycleType, "cycle_end", cycleEnd);
	}

	public static BaseContent updateCycle(String userId, String token, String taskId, String cycleType) {
		return post("task/updateCycle", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "cycle_type", cycleType);
	}

	public static BaseContent updateLevel(String userId, String token, String taskId, String level, String methods) {
		return post("task/updateLevel", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "level", level, "methods", methods);
	}

	public static BaseContent updateVisible(String userId, String token, String taskId, String visible, String methods) {
		return post("task/updateVisible", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "visible", visible, "methods", methods);
	}

	public static BaseContent setTaskFollow(String userId, String token, String taskId, boolean follow, String methods) {
		return post("task/setTaskFollow", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "follow", follow, "methods", methods);
	}

	public static BaseContent modifyTaskResource(String userId, String token, boolean add, String taskId, String resource, String resourceLength, String methods) {
		return post("task/modifyTaskResource", BaseContent.class, "user_id", userId, "token", token, "add", add, "task_id", taskId, "resource", resource, "resource_length", resourceLength, "methods", methods);
	}

	public static BaseContent modifyTaskFile(String userId, String token, boolean add, String taskId, String fileId, String methods) {
		return post("task/modifyTaskFile", BaseContent.class, "user_id", userId, "token", token, "add", add, "task_id", taskId, "file_id", fileId, "methods", methods);
	}

	public static BaseContent addSubtask(String userId, String token, String taskId, String content, String methods) {
		return post("task/addSubtask", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "content", content, "methods", methods);
	}

	public static BaseContent updateSubtask(String userId, String token, String subtaskId, String field, String value, String methods) {
		return post("task/updateSubtask", BaseContent.class, "user_id", userId, "token", token, "subtask_id", subtaskId, "field", field, "value", value, "methods", methods);
	}

	public static BaseContent deleteSubtask(String userId, String token, String subtaskId, String methods) {
		return post("task/deleteSubtask", BaseContent.class, "user_id", userId, "token", token, "subtask_id", subtaskId, "methods", methods);
	}

	public static BaseContent resortSubtasks(String userId, String token, String taskId, String subtaskIds) {
		return post("task/resortSubtasks", BaseContent.class, "user_id", userId, "token", token, "task_id", taskId, "subtask_ids", subtaskIds);
	}

	public static BaseContent addTaskComment(String userId, String token, String content, String taskId, String type, String width, String height, String length, String fileUrl, List<String> atUserIds) {
		return post("task/addTaskComment", BaseContent.class, "user_id", userId, "token", token, "content", content, "task_id", taskId, "type", type, "width", width, "height", height, "length", length, "file_url", fileUrl, "at_user_ids", atUserIds);
	}

	public static TaskOwnersTimeContent getTaskOwnerTimes(String userId, String token, String taskId) {
		return get("task/getTaskOwnerTimes", TaskOwnersTimeContent.class, "user_id", userId, "token", token, "task_id", taskId);
	}

	public static WorkHandOverContent getWorkHandOverList(String itemId, String itemType) {
		return get("task/getWorkHandOverList", WorkHandOverContent.class, "item_id", itemId, "item_type", itemType);
	}

	public static AddMemberContent shareTaskToWeixin(String userId, String token, String shareId, String assigneeLabel, String channel) {
		return post("task/shareTaskToWeixin", AddMemberContent.class, "user_id", userId, "token", token, "share_id", shareId, "assignee_label", assigneeLabel, "channel", channel);
	}

	public static ChatOperateContent voteTask(String taskId, String voteType, String memberId) {
		return post("task/voteTask", ChatOperateContent.class, "task_id", taskId, "vote_type", voteType, "member_id", memberId);
	}

	public static GroupProjectAndTaskCountContent getGroupCount(String userId, String token, String targetId) {
		return get("task/getGroupCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "target_id", targetId);
	}

	public static GroupProjectAndTaskCountContent getP2pTaskCount(String userId, String token, String peerId) {
		return get("task/getP2pTaskCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "peer_id", peerId);
	}

	public static P2PTaskCountList getP2PTaskCount(String userId, String token, String userIds) {
		return get("task/getP2PTaskCount", P2PTaskCountList.class, "user_id", userId, "token", token, "user_ids", userIds);
	}

	public static GroupProjectAndTaskCountContent getTaskCountByP2PUid(String userId, String token, String peerId) {
		return get("task/getTaskCountByP2PUid", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "peer_id", peerId);
	}

	public static GroupProjectAndTaskCountContent getGroupProjectAndTaskCount(String userId, String token, String groupId) {
		return get("task/getGroupProjectAndTaskCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	public static GroupProjectAndTaskCountContent getWorkPlanTaskCount(String workPlanId) {
		return get("task/getWorkPlanTaskCount", GroupProjectAndTaskCountContent.class, "work_plan_id", workPlanId);
	}

	// services/rest/project/...

	public static CreateProjectContent createProject(String projectId, String userId, String token, String groupId, String title, String content, String dateStart, String dateEnd, String ownerUids, String memberUids, String followerUids, String customItems) {
		return post("project/createProject", CreateProjectContent.class, "project_id", projectId, "user_id", userId, "token", token, "group_id", groupId, "title", title, "content", content, "date_start", dateStart, "date_end", dateEnd, "owner_uids", ownerUids, "member_uids", memberUids, "follower_uids", followerUids, "custom_items", customItems);
	}

	public static CreateProjectContent copyProject(String userId, String token, String groupId, String title, String content, String projectId, boolean copyEndDate, boolean copyOwners, boolean copyTasks, boolean copyState, String dateStart, String dateEnd, String ownerUids, String memberUids, String followerUids) {
		return post("project/copyProject", CreateProjectContent.class, "user_id", userId, "token", token, "group_id", groupId, "title", title, "content", content, "project_id", projectId, "copy_end_date", copyEndDate, "copy_owners", copyOwners, "copy_tasks", copyTasks, "copy_state", copyState, "date_start", dateStart, "date_end", dateEnd, "owner_uids", ownerUids, "member_uids", memberUids, "follower_uids", followerUids);
	}

	public static BaseContent deleteProject(String userId, String token, String projectId) {
		return post("project/deleteProject", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId);
	}

	public static BaseContent archiveProject(String userId, String token, String projectId, boolean archived) {
		return post("project/archiveProject", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "archived", archived);
	}

	public static BaseContent changeProjectContent(String userId, String token, String projectId, String description) {
		return post("project/changeProjectContent", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "description", description);
	}

	public static BaseContent updateProjectFollowers(String userId, String token, String projectId, String followerUids) {
		return post("project/updateProjectFollowers", BaseContent.class, "user_id", userId, "token", token, "project_id", projectId, "follower_uids", followerUids);
	}

	public static ProjectFavOrUnFavContent favOrUnFavProject(String userId, String token, String projectId, boolean favorite) {
		return post("project/favOrUnFavProject", ProjectFavOrUnFavContent.class, "user_id", userId, "token", token, "project_id", projectId, "favorite", favorite);
	}

	public static CreateProjectContent setAssigner(String userId, String token, String projectId, boolean withCounts) {
		return get("project/setAssigner", CreateProjectContent.class, "user_id", userId, "token", token, "project_id", projectId, "with_counts", withCounts);
	}

	public static ProjectListContent searchProjects(String userId, String token, String keyword, String page) {
		return get("project/searchProjects", ProjectListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static ProjectListContent getArchivedProjectListPaged(String userId, String token, int page, String keyword, int pageSize, boolean isCache) {
		return cached(isCache, "project/getArchivedProjectListPaged", ProjectListContent.class, "user_id", userId, "token", token, "page", page, "keyword", keyword, "page_size", pageSize);
	}

	public static SettingApplicationListContent.CustomerTemplateListContent getProjectTemplateList() {
		return get("project/getProjectTemplateList", SettingApplicationListContent.CustomerTemplateListContent.class);
	}

	public static GroupProjectAndTaskCountContent getAllProjectCount(String userId, String token) {
		return get("project/getAllProjectCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token);
	}

	public static GroupProjectAndTaskCountContent getCrossGroupProjectCount(String userId, String token) {
		return get("project/getCrossGroupProjectCount", GroupProjectAndTaskCountContent.class, "user_id", userId, "token", token);
	}

	public static GroupProjectAndTaskCountContent getFavoriteProjectCount() {
		return get("project/getFavoriteProjectCount", GroupProjectAndTaskCountContent.class);
	}

	public static BaseContent createProjectComment(String userId, String token, String companyId, String projectId, String fileUrl, String content, List<String> atUserIds) {
		return post("project/createProjectComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "project_id", projectId, "file_url", fileUrl, "content", content, "at_user_ids", atUserIds);
	}

	public static BaseContent addTableApp(String projectId, String itemId, int type) {
		return post("project/addTableApp", BaseContent.class, "project_id", projectId, "item_id", itemId, "type", type);
	}

	public static BaseContent deleteTableApp(String projectId, String itemId, int type) {
		return post("project/deleteTableApp", BaseContent.class, "project_id", projectId, "item_id", itemId, "type", type);
	}

	// services/rest/workplan/...

	public static WorkPlanDataContent upsertWorkPlan(String plan, String planId) {
		return post("workplan/upsertWorkPlan", WorkPlanDataContent.class, "plan", plan, "plan_id", planId);
	}

	public static WorkPlanListContent getWorkPlanList(String page, String filter) {
		return get("workplan/getWorkPlanList", WorkPlanListContent.class, "page", page, "filter", filter);
	}

	public static WorkPlanDataContent getWorkPlanDetail(String planId, String withTree) {
		return get("workplan/getWorkPlanDetail", WorkPlanDataContent.class, "plan_id", planId, "with_tree", withTree);
	}

	public static WorkPlanDataContent changeWorkPlanField(String planId, String field, String value) {
		return post("workplan/changeWorkPlanField", WorkPlanDataContent.class, "plan_id", planId, "field", field, "value", value);
	}

	public static BaseContent deleteWorkPlanItem(String planId) {
		return post("workplan/deleteWorkPlanItem", BaseContent.class, "plan_id", planId);
	}

	public static BaseContent addOrRemoveTasksToWorkPlan(String planId, String action, String taskIds) {
		return post("workplan/addOrRemoveTasksToWorkPlan", BaseContent.class, "plan_id", planId, "action", action, "task_ids", taskIds);
	}

	public static BaseContent createWorkPlanComment(String planId, String content, String fileUrl, String extra) {
		return post("workplan/createWorkPlanComment", BaseContent.class, "plan_id", planId, "content", content, "file_url", fileUrl, "extra", extra);
	}

	// services/rest/log/...

	public static BaseContent addPersonalDailyContent(String userId, String token, String content, String date, List<String> followerUids) {
		return post("log/addPersonalDailyContent", BaseContent.class, "user_id", userId, "token", token, "content", content, "date", date, "follower_uids", followerUids);
	}

	public static GroupUserLogScoreListContent listPersonalDailyLogs(String userId, String token, String dayPart) {
		return get("log/listPersonalDailyLogs", GroupUserLogScoreListContent.class, "user_id", userId, "token", token, "day_part", dayPart);
	}

	public static GroupUserLogScoreListContent listPersonalDailyLogs4Leave(String dayPart) {
		return get("log/listPersonalDailyLogs4Leave", GroupUserLogScoreListContent.class, "day_part", dayPart);
	}

	public static GroupUserLogScoreListContent listDeptDailyLogs(String userId, String token, String dateParam) {
		return get("log/listDeptDailyLogs", GroupUserLogScoreListContent.class, "user_id", userId, "token", token, "date_param", dateParam);
	}

	public static UserLogDetailContent saveRecord(String userId, String token, String memberId, String groupId, String date) {
		return get("log/saveRecord", UserLogDetailContent.class, "user_id", userId, "token", token, "member_id", memberId, "group_id", groupId, "date", date);
	}

	public static BaseContent addDailyLogComment(String userId, String token, String memberId, String groupId, String date, String fileUrl, String content) {
		return post("log/addDailyLogComment", BaseContent.class, "user_id", userId, "token", token, "member_id", memberId, "group_id", groupId, "date", date, "file_url", fileUrl, "content", content);
	}

	public static BaseContent addDailyLogEvaluation(String userId, String token, String memberId, String groupId, String date, String evaluate) {
		return post("log/addDailyLogEvaluation", BaseContent.class, "user_id", userId, "token", token, "member_id", memberId, "group_id", groupId, "date", date, "evaluate", evaluate);
	}

	// services/rest/analysis/...

	public static UserAnalysisContent getUserAnalysisResult(String userId, String token) {
		return get("analysis/getUserAnalysisResult", UserAnalysisContent.class, "user_id", userId, "token", token);
	}

	public static AnalyseDetailContent getGroupAnalysis(String userId, String token, String groupId, String period, String dateKey, int days, int type) {
		return get("analysis/getGroupAnalysis", AnalyseDetailContent.class, "user_id", userId, "token", token, "group_id", groupId, "period", period, "date_key", dateKey, "days", days, "type", type);
	}

	public static AnalyseDetailContent getGroupUserAnalysis(String userId, String token, String groupId, String period, String dateKey, String ownerId, int days, int type) {
		return get("analysis/getGroupUserAnalysis", AnalyseDetailContent.class, "user_id", userId, "token", token, "group_id", groupId, "period", period, "date_key", dateKey, "owner_id", ownerId, "days", days, "type", type);
	}

	public static AnalyseGroupUserContent getGroupUserAnalysisSort(String userId, String token, String groupId, String sortField, String period) {
		return get("analysis/getGroupUserAnalysisSort", AnalyseGroupUserContent.class, "user_id", userId, "token", token, "group_id", groupId, "sort_field", sortField, "period", period);
	}

	public static AnalyseTopList getGroupTopList(String userId, String token, String groupId) {
		return get("analysis/getGroupTopList", AnalyseTopList.class, "user_id", userId, "token", token, "group_id", groupId);
	}

	// services/rest/flow/...

	public static BaseContent submitFlowInfo(String userId, String token, String title, String buildDescribeJson, String deptId, String flowId, String nextUserId, String remark, String typeId) {
		return post("flow/submitFlowInfo", BaseContent.class, "user_id", userId, "token", token, "title", title, "build_describe_json", buildDescribeJson, "dept_id", deptId, "flow_id", flowId, "next_user_id", nextUserId, "remark", remark, "type_id", typeId);
	}

	public static ApplicationContent getFlowDetail(String userId, String token, String applicationId) {
		return get("flow/getFlowDetail", ApplicationContent.class, "user_id", userId, "token", token, "application_id", applicationId);
	}

	public static FlowListContent getOwnFlows(String userId, String token, String listType, int page) {
		return get("flow/getOwnFlows", FlowListContent.class, "user_id", userId, "token", token, "list_type", listType, "page", page);
	}

	public static BaseContent handleFlow(String userId, String token, String applicationId, String action, String extra, String comment, String aprId) {
		return post("flow/handleFlow", BaseContent.class, "user_id", userId, "token", token, "application_id", applicationId, "action", action, "extra", extra, "comment", comment, "apr_id", aprId);
	}

	public static BaseContent requestDetailById(String userId, String token, String flowId) {
		return post("flow/requestDetailById", BaseContent.class, "user_id", userId, "token", token, "flow_id", flowId);
	}

	public static BaseContent changeFlowFollowers(String flowId, String followerUids) {
		return post("flow/changeFlowFollowers", BaseContent.class, "flow_id", flowId, "follower_uids", followerUids);
	}

	public static ApplicaitonPdfContent generateFlowPdf(String userId, String token, String flowId) {
		return post("flow/generateFlowPdf", ApplicaitonPdfContent.class, "user_id", userId, "token", token, "flow_id", flowId);
	}

	public static BaseContent addFlowComment(String flowId, String fileUrl, String content) {
		return post("flow/addFlowComment", BaseContent.class, "flow_id", flowId, "file_url", fileUrl, "content", content);
	}

	public static ApplicationDataContent getFlowTypeById(String id) {
		return get("flow/getFlowTypeById", ApplicationDataContent.class, "id", id);
	}

	public static ShenpiConfigListContent getDefaultData(String userId, String token) {
		return get("flow/getDefaultData", ShenpiConfigListContent.class, "user_id", userId, "token", token);
	}

	public static SettingApplicationListContent getApproverTemplate(String userId, String token, String companyId, String appType, String keyword) {
		return get("flow/getApproverTemplate", SettingApplicationListContent.class, "user_id", userId, "token", token, "company_id", companyId, "app_type", appType, "keyword", keyword);
	}

	public static SettingApplicationListIdContent saveApproverSetting(String userId, String token, String companyId, String approver, String appType, String applicationId) {
		return post("flow/saveApproverSetting", SettingApplicationListIdContent.class, "user_id", userId, "token", token, "company_id", companyId, "approver", approver, "app_type", appType, "application_id", applicationId);
	}

	public static BaseContent submitShenpiCustom(String userId, String token, String content, String approverIds, String copyIds, String title, String items) {
		return post("flow/submitShenpiCustom", BaseContent.class, "user_id", userId, "token", token, "content", content, "approver_ids", approverIds, "copy_ids", copyIds, "title", title, "items", items);
	}

	public static CustomFlowUserListContent saveApprovers(String appId, String approvers) {
		return post("flow/saveApprovers", CustomFlowUserListContent.class, "app_id", appId, "approvers", approvers);
	}

	public static BaseContent storeFlowData(String appId, String approvers) {
		return post("flow/storeFlowData", BaseContent.class, "app_id", appId, "approvers", approvers);
	}

	// services/rest/table/...

	public static ExcelAppModuleListContent getTableAppDatas(String userId, String token, String appId, String page, String sortField, boolean sortDescending, String filterField, String filterValue, String filter) {
		return get("table/getTableAppDatas", ExcelAppModuleListContent.class, "user_id", userId, "token", token, "app_id", appId, "page", page, "sort_field", sortField, "sort_descending", sortDescending, "filter_field", filterField, "filter_value", filterValue, "filter", filter);
	}

	public static ExcelAppModuleListContent searchTableApps(String appId, String keyword, String filter, String page) {
		return get("table/searchTableApps", ExcelAppModuleListContent.class, "app_id", appId, "keyword", keyword, "filter", filter, "page", page);
	}

	public static ExcelDetailContent getByKeyword(String userId, String token, String itemId) {
		return get("table/getByKeyword", ExcelDetailContent.class, "user_id", userId, "token", token, "item_id", itemId);
	}

	public static ExcelDetailContent getDetailByRefId(String itemId) {
		return get("table/getDetailByRefId", ExcelDetailContent.class, "item_id", itemId);
	}

	public static ExcelDetailContent confirmRead(String itemId) {
		return post("table/confirmRead", ExcelDetailContent.class, "item_id", itemId);
	}

	public static ExcelDetailContent saveDocument(String itemId, String currPos, String action, String message, String zhuban, String leader) {
		return post("table/saveDocument", ExcelDetailContent.class, "item_id", itemId, "curr_pos", currPos, "action", action, "message", message, "zhuban", zhuban, "leader", leader);
	}

	public static ExcelDetailContent updateFieldsAndGotoNextBlock(String userId, String token, String itemId, String values, String reason) {
		return post("table/updateFieldsAndGotoNextBlock", ExcelDetailContent.class, "user_id", userId, "token", token, "item_id", itemId, "values", values, "reason", reason);
	}

	public static ExcelDetailContent updateFlowField(String userId, String token, String itemId, String values) {
		return post("table/updateFlowField", ExcelDetailContent.class, "user_id", userId, "token", token, "item_id", itemId, "values", values);
	}

	public static ExcelDetailContent updateTableAppField(String userId, String token, String itemId, String values, String followerUids) {
		return post("table/updateTableAppField", ExcelDetailContent.class, "user_id", userId, "token", token, "item_id", itemId, "values", values, "follower_uids", followerUids);
	}

	public static BaseContent storeTableAppData(String userId, String token, String appId, String userList, String followerUids) {
		return post("table/storeTableAppData", BaseContent.class, "user_id", userId, "token", token, "app_id", appId, "user_list", userList, "follower_uids", followerUids);
	}

	public static BaseContent deleteTableAppItem(String userId, String token, String itemId) {
		return post("table/deleteTableAppItem", BaseContent.class, "user_id", userId, "token", token, "item_id", itemId);
	}

	public static InitTableAppResultContent updateTableAppOperators(String appId, String groupIds, String reporters, String approver) {
		return post("table/updateTableAppOperators", InitTableAppResultContent.class, "app_id", appId, "group_ids", groupIds, "reporters", reporters, "approver", approver);
	}

	public static BaseContent createTableAppComment(String userId, String token, String itemId, String fileUrl, String content) {
		return post("table/createTableAppComment", BaseContent.class, "user_id", userId, "token", token, "item_id", itemId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent createItemComment(String itemId, String content, String fileUrl) {
		return post("table/createItemComment", BaseContent.class, "item_id", itemId, "content", content, "file_url", fileUrl);
	}

	public static BaseContent createHybridComment(String itemId, String content, String fileUrl, String module) {
		return post("table/createHybridComment", BaseContent.class, "item_id", itemId, "content", content, "file_url", fileUrl, "module", module);
	}

	public static CustomFlowListContent searchObjectList(String appId, String listType, int page, int pageSize) {
		return get("table/searchObjectList", CustomFlowListContent.class, "app_id", appId, "list_type", listType, "page", page, "page_size", pageSize);
	}

	public static CustomOptionsListContent searchKeywordList(String keyword, int page, int pageSize) {
		return get("table/searchKeywordList", CustomOptionsListContent.class, "keyword", keyword, "page", page, "page_size", pageSize);
	}

	public static CustomOptionsListContent getAppRefDataList(String refAppId, String showKey, String otherRefs, int page, int pageSize) {
		return get("table/getAppRefDataList", CustomOptionsListContent.class, "ref_app_id", refAppId, "show_key", showKey, "other_refs", otherRefs, "page", page, "page_size", pageSize);
	}

	// services/rest/app/...

	public static ApplicationConfigContent getApplicationConfig(String userId, String token) {
		return get("app/getApplicationConfig", ApplicationConfigContent.class, "user_id", userId, "token", token);
	}

	public static AddConfigContent getSimpleAllTableApps() {
		return get("app/getSimpleAllTableApps", AddConfigContent.class);
	}

	public static CommonAppListContent.CommonAppDataContent getCommonAppConfig(String id) {
		return get("app/getCommonAppConfig", CommonAppListContent.CommonAppDataContent.class, "id", id);
	}

	public static StarAppListContent.StartAppDataContent getStarAppConfig(String id) {
		return get("app/getStarAppConfig", StarAppListContent.StartAppDataContent.class, "id", id);
	}

	public static BaseContent uploadConfig(String config, String recentScheme, String configType, String isCompany) {
		return post("app/uploadConfig", BaseContent.class, "config", config, "recent_scheme", recentScheme, "config_type", configType, "is_company", isCompany);
	}

	public static FilterDataContent getCustomAppConfig(String appId) {
		return get("app/getCustomAppConfig", FilterDataContent.class, "app_id", appId);
	}

	public static BaseContent storeDataByJson(String config, String id, String configType, String isCompany) {
		return post("app/storeDataByJson", BaseContent.class, "config", config, "id", id, "config_type", configType, "is_company", isCompany);
	}

	// services/rest/crm/...

	public static CustomerDetailContent getCustomerDetail(String userId, String token, String customerId) {
		return get("crm/getCustomerDetail", CustomerDetailContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static CustomerListContent listOwnCustomers(String userId, String token) {
		return get("crm/listOwnCustomers", CustomerListContent.class, "user_id", userId, "token", token);
	}

	public static CustomerListContent batchCreateCustomers(String userId, String token, String objJson) {
		return post("crm/batchCreateCustomers", CustomerListContent.class, "user_id", userId, "token", token, "obj_json", objJson);
	}

	public static UpdateCustomerResultContent updateCustomer(String userId, String token, String customerId, List<NameValuePair> params) {
		return postWith(params, "crm/updateCustomer", UpdateCustomerResultContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static BaseContent cancelCustomerFollow(String userId, String token, String customerId) {
		return post("crm/cancelCustomerFollow", BaseContent.class, "user_id", userId, "token", token, "customer_id", customerId);
	}

	public static SettingApplicationListContent.CustomerTemplateListContent getCustomerTemplates() {
		return get("crm/getCustomerTemplates", SettingApplicationListContent.CustomerTemplateListContent.class);
	}

	public static SettingApplicationListContent.CustomerTemplateListContent getMetaList() {
		return get("crm/getMetaList", SettingApplicationListContent.CustomerTemplateListContent.class);
	}

	public static BaseContent addCustomerComment(String userId, String token, String companyId, String customerId, String content, String fileUrl) {
		return post("crm/addCustomerComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "customer_id", customerId, "content", content, "file_url", fileUrl);
	}

	public static CrmCompanyListContent getAllCrmCompanies(String userId, String token) {
		return get("crm/getAllCrmCompanies", CrmCompanyListContent.class, "user_id", userId, "token", token);
	}

	public static CrmCustomerCompanyDetailContent getCrmCustomerCompanyDetail(String userId, String token, String customerComId) {
		return get("crm/getCrmCustomerCompanyDetail", CrmCustomerCompanyDetailContent.class, "user_id", userId, "token", token, "customer_com_id", customerComId);
	}

	public static CreateCrmCompanyResultContent createOrUpdateCrmCompany(String userId, String token, String customerComId, String company) {
		return post("crm/createOrUpdateCrmCompany", CreateCrmCompanyResultContent.class, "user_id", userId, "token", token, "customer_com_id", customerComId, "company", company);
	}

	public static BaseContent upsertSaleChance(String userId, String token, String action, String isMiss, String name, String customerId, String customerComId, String estimatedDealDate, String estimatedDealSum, String realDealSum, String realDealDate, String desc, String fileIds, String saleSource, String salePhaseKey, String salePhaseValue, String saleChanceId) {
		return post("crm/upsertSaleChance", BaseContent.class, "user_id", userId, "token", token, "action", action, "is_miss", isMiss, "name", name, "customer_id", customerId, "customer_com_id", customerComId, "estimated_deal_date", estimatedDealDate, "estimated_deal_sum", estimatedDealSum, "real_deal_sum", realDealSum, "real_deal_date", realDealDate, "desc", desc, "file_ids", fileIds, "sale_source", saleSource, "sale_phase_key", salePhaseKey, "sale_phase_value", salePhaseValue, "sale_chance_id", saleChanceId);
	}

	public static BaseContent updateSaleChancePartial(String userId, String token, String action, String isMiss, String realDealSum, String realDealDate, String salePhaseKey, String salePhaseValue, String saleChanceId) {
		return post("crm/updateSaleChancePartial", BaseContent.class, "user_id", userId, "token", token, "action", action, "is_miss", isMiss, "real_deal_sum", realDealSum, "real_deal_date", realDealDate, "sale_phase_key", salePhaseKey, "sale_phase_value", salePhaseValue, "sale_chance_id", saleChanceId);
	}

	public static BaseContent updateSaleChanceFileIds(String userId, String token, String action, String fileIds, String saleChanceId) {
		return post("crm/updateSaleChanceFileIds", BaseContent.class, "user_id", userId, "token", token, "action", action, "file_ids", fileIds, "sale_chance_id", saleChanceId);
	}

	public static SalesOpportunityDetailContent getSalesOpportunityDetail(String userId, String token, String opportunityId) {
		return get("crm/getSalesOpportunityDetail", SalesOpportunityDetailContent.class, "user_id", userId, "token", token, "opportunity_id", opportunityId);
	}

	public static SalesOpportunityListContent getSalesOpportunityList(String userId, String token, String page) {
		return get("crm/getSalesOpportunityList", SalesOpportunityListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static SalesOpportunityAllListContent getSalesOpportunityAllList(String userId, String token, String pageSize, String page, SortOptionContent config) {
		return get("crm/getSalesOpportunityAllList", SalesOpportunityAllListContent.class, "user_id", userId, "token", token, "page_size", pageSize, "page", page, "config", config);
	}

	public static SalesOpportunityListContent getSalesOpportunitiesByCustomerId(String userId, String token, String customerId, String page) {
		return get("crm/getSalesOpportunitiesByCustomerId", SalesOpportunityListContent.class, "user_id", userId, "token", token, "customer_id", customerId, "page", page);
	}

	public static SalesOpportunityListContent getSalesOpportunitiesByTargetId(String userId, String token, String targetId, String page) {
		return get("crm/getSalesOpportunitiesByTargetId", SalesOpportunityListContent.class, "user_id", userId, "token", token, "target_id", targetId, "page", page);
	}

	public static SalesOpportunityListContent getCustomerComSalesOpportunities(String userId, String token, String customerComId, String page) {
		return get("crm/getCustomerComSalesOpportunities", SalesOpportunityListContent.class, "user_id", userId, "token", token, "customer_com_id", customerComId, "page", page);
	}

	public static SalesOpportunityListContent searchSalesOpportunities(String userId, String token, String keyword, String page) {
		return get("crm/searchSalesOpportunities", SalesOpportunityListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static BaseContent createSaleChanceComment(String userId, String token, String companyId, String saleChanceId, String fileUrl, String content) {
		return post("crm/createSaleChanceComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "sale_chance_id", saleChanceId, "file_url", fileUrl, "content", content);
	}

	public static SaleTargetDetailContent saveSaleTarget(String userId, String token, String target, String targetId) {
		return post("crm/saveSaleTarget", SaleTargetDetailContent.class, "user_id", userId, "token", token, "target", target, "target_id", targetId);
	}

	public static SaleTargetDetailContent searchByName(String userId, String token, String targetId) {
		return get("crm/searchByName", SaleTargetDetailContent.class, "user_id", userId, "token", token, "target_id", targetId);
	}

	public static SaleTargetListContent searchByKeywordAndId(String userId, String token, String keyword, int page) {
		return get("crm/searchByKeywordAndId", SaleTargetListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static SaleTargetListContent getSaleTargetList(String userId, String token, String page) {
		return get("crm/getSaleTargetList", SaleTargetListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static SaleTargetListContent searchSaleTargets(String userId, String token, String keyword, String page) {
		return get("crm/searchSaleTargets", SaleTargetListContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static BaseContent requestById(String userId, String token, String targetId) {
		return post("crm/requestById", BaseContent.class, "user_id", userId, "token", token, "target_id", targetId);
	}

	public static BaseContent createSalesTargetComment(String userId, String token, String companyId, String targetId, String fileUrl, String content) {
		return post("crm/createSalesTargetComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "target_id", targetId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent submitMultiFields(String userId, String token, String groupId, String customerId, String content, String fileIds, String locName, String lng, String lat) {
		return post("crm/submitMultiFields", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "customer_id", customerId, "content", content, "file_ids", fileIds, "loc_name", locName, "lng", lng, "lat", lat);
	}

	public static WorkRecordDetailContent getByCategory(String userId, String token, String recordId) {
		return get("crm/getByCategory", WorkRecordDetailContent.class, "user_id", userId, "token", token, "record_id", recordId);
	}

	public static WorkRecordListContent searchByKeywordInCategory(String userId, String token, String listId, String keyword) {
		return get("crm/searchByKeywordInCategory", WorkRecordListContent.class, "user_id", userId, "token", token, "list_id", listId, "keyword", keyword);
	}

	public static WorkRecordListContent filterByKeywordInCategory(String userId, String token, String listId, String keyword) {
		return get("crm/filterByKeywordInCategory", WorkRecordListContent.class, "user_id", userId, "token", token, "list_id", listId, "keyword", keyword);
	}

	public static WorkRecordListContent queryByKeywordInCategory(String userId, String token, String listId, String keyword) {
		return get("crm/queryByKeywordInCategory", WorkRecordListContent.class, "user_id", userId, "token", token, "list_id", listId, "keyword", keyword);
	}

	public static WorkRecordListContent listByCategory(String userId, String token, String keyword) {
		return get("crm/listByCategory", WorkRecordListContent.class, "user_id", userId, "token", token, "keyword", keyword);
	}

	public static BaseContent deleteWorkRecord(String userId, String token, String recordId) {
		return post("crm/deleteWorkRecord", BaseContent.class, "user_id", userId, "token", token, "record_id", recordId);
	}

	public static BaseContent addWorkRecordComment(String userId, String token, String companyId, String recordId, String fileUrl, String content) {
		return post("crm/addWorkRecordComment", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "record_id", recordId, "file_url", fileUrl, "content", content);
	}

	public static BaseContent addWorkRecordEvaluation(String userId, String token, String recordId, int evaluate) {
		return post("crm/addWorkRecordEvaluation", BaseContent.class, "user_id", userId, "token", token, "record_id", recordId, "evaluate", evaluate);
	}

	public static AllWorkRecordCountContent getAllCanViewWorkRecordsCount(String userId, String token, String time) {
		return get("crm/getAllCanViewWorkRecordsCount", AllWorkRecordCountContent.class, "user_id", userId, "token", token, "time", time);
	}

	public static CrmConfigContent getCrmConfig(String userId, String token) {
		return get("crm/getCrmConfig", CrmConfigContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent createCrmConfig(String userId, String token, List<String> sourceNames) {
		return post("crm/createCrmConfig", BaseContent.class, "user_id", userId, "token", token, "source_names", sourceNames);
	}

	public static BaseContent updateCustomerStatusConfig(String userId, String token, List<String> statuses) {
		return post("crm/updateCustomerStatusConfig", BaseContent.class, "user_id", userId, "token", token, "statuses", statuses);
	}

	public static BaseContent updateSalePhaseConfig(String userId, String token, ArrayList<SaleStepContent.SaleStep> steps) {
		return post("crm/updateSalePhaseConfig", BaseContent.class, "user_id", userId, "token", token, "steps", steps);
	}

	public static ChangeCrmGroupResultContent requestWithFlag(String userId, String token, String groupId, boolean force) {
		return post("crm/requestWithFlag", ChangeCrmGroupResultContent.class, "user_id", userId, "token", token, "group_id", groupId, "force", force);
	}

	// services/rest/checkin/...

	public static UpdateStausResultContent submitUserStatu(String userId, String token, String type, String label, String location, String status, String remark, String extra) {
		// The task reminder's 完成任务 calls it with a task's id, its owner and the owner's new status: the owner's status change.
		if (status != null && !status.isEmpty()) {
			return post("task/changeOwnerStatus", UpdateStausResultContent.class, "user_id", userId, "token", token, "task_id", type, "owner_id", label, "status", status, "remark", remark);
		}
		return post("checkin/submitUserStatu", UpdateStausResultContent.class, "user_id", userId, "token", token, "type", type, "label", label, "location", location, "status", status, "remark", remark, "extra", extra);
	}

	public static CheckinListContent getTodayDutyInfo(String date) {
		return get("checkin/getTodayDutyInfo", CheckinListContent.class, "date", date);
	}

	public static CheckinListContent getCheckinList(String date) {
		return get("checkin/getCheckinList", CheckinListContent.class, "date", date);
	}

	public static CompanyCheckinListContent getDutyInfoListByUids(String userId, String token, String date, List<String> userIds) {
		return get("checkin/getDutyInfoListByUids", CompanyCheckinListContent.class, "user_id", userId, "token", token, "date", date, "user_ids", userIds);
	}

	public static CompanyCheckinListContent getDutyInfoList4Leave(String date) {
		return get("checkin/getDutyInfoList4Leave", CompanyCheckinListContent.class, "date", date);
	}

	public static IndexCheckListContent getDutyTodayRank() {
		return get("checkin/getDutyTodayRank", IndexCheckListContent.class);
	}

	public static SelectCheckRuleListContent getCompanyAtdRules() {
		return get("checkin/getCompanyAtdRules", SelectCheckRuleListContent.class);
	}

	public static CheckinSettingExContent submitAttendanceConfig(String userId, String token, String objJson) {
		return post("checkin/submitAttendanceConfig", CheckinSettingExContent.class, "user_id", userId, "token", token, "obj_json", objJson);
	}

	// services/rest/work/...

	public static WorkBoardMyNowContent submitLocation(String taskId, String content, int timer, String address, double lat, double lng) {
		return post("work/submitLocation", WorkBoardMyNowContent.class, "task_id", taskId, "content", content, "timer", timer, "address", address, "lat", lat, "lng", lng);
	}

	public static WorkBoardMyNowContent checkOutWork(String recordId) {
		return post("work/checkOutWork", WorkBoardMyNowContent.class, "record_id", recordId);
	}

	public static WorkBoardMyNowContent getCount() {
		return get("work/getCount", WorkBoardMyNowContent.class);
	}

	public static DepartmentWorkBoardContent getTeamWorking() {
		return get("work/getTeamWorking", DepartmentWorkBoardContent.class);
	}

	public static DepartmentWorkBoardContent getWorkBoard() {
		return get("work/getWorkBoard", DepartmentWorkBoardContent.class);
	}

	public static WorkingCountContent getTeamWorkingCount() {
		return get("work/getTeamWorkingCount", WorkingCountContent.class);
	}

	// services/rest/file/...

	public static UploadFileContent addToGroupOrP2P(String userId, String token, String fileUrl, String width, String height, String size, boolean isGroup, String groupId, boolean forTask, String type, String title) {
		return post("file/addToGroupOrP2P", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "is_group", isGroup, "group_id", groupId, "for_task", forTask, "type", type, "title", title);
	}

	public static UploadFileContent addToGroupOrP2PWithField(String userId, String token, String fileUrl, String width, String height, String size, String folderSpecial, String folderId, boolean forTask, String type, String title) {
		return post("file/addToGroupOrP2PWithField", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "folder_special", folderSpecial, "folder_id", folderId, "for_task", forTask, "type", type, "title", title);
	}

	public static UploadFileContent addFile(String userId, String token, String fileUrl, String width, String height, String size, boolean isGroup, String groupId, boolean forTask, String type, String title) {
		return post("file/addFile", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "is_group", isGroup, "group_id", groupId, "for_task", forTask, "type", type, "title", title);
	}

	public static UploadFileContent addFileRecord(String userId, String token, String fileUrl, String width, String height, String size, boolean isGroup, String groupId, boolean forTask, String type, String title) {
		return post("file/addFileRecord", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "is_group", isGroup, "group_id", groupId, "for_task", forTask, "type", type, "title", title);
	}

	public static UploadFileContent submitUploadedFile(String userId, String token, String fileUrl, String width, String height, String size, boolean isGroup, String groupId, boolean forTask, String type, String title) {
		return post("file/submitUploadedFile", UploadFileContent.class, "user_id", userId, "token", token, "file_url", fileUrl, "width", width, "height", height, "size", size, "is_group", isGroup, "group_id", groupId, "for_task", forTask, "type", type, "title", title);
	}

	public static UploadServerFileContent batchCreateFiles(String userId, String token, String objJson) {
		return post("file/batchCreateFiles", UploadServerFileContent.class, "user_id", userId, "token", token, "obj_json", objJson);
	}

	public static GroupFileListContent getFileItems(String userId, String token, int page, boolean isPic) {
		return get("file/getFileItems", GroupFileListContent.class, "user_id", userId, "token", token, "page", page, "is_pic", isPic);
	}

	public static GroupFileListContent getGroupFiles(String userId, String token, String groupId, boolean isGroup, int page) {
		return get("file/getGroupFiles", GroupFileListContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_group", isGroup, "page", page);
	}

	public static GroupFileListContent getGroupFilesByFrom(String userId, String token, String folderId, String folderSpecial, int page) {
		return get("file/getGroupFilesByFrom", GroupFileListContent.class, "user_id", userId, "token", token, "folder_id", folderId, "folder_special", folderSpecial, "page", page);
	}

	public static GroupFileListContent getGroupImageFiles(String userId, String token, String groupId, boolean isGroup, int page) {
		return get("file/getGroupImageFiles", GroupFileListContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_group", isGroup, "page", page);
	}

	public static GroupFileListContent getGroupImageFilesByFrom(String userId, String token, String visitGroupId, String folderSpecial, int pageNumber) {
		return get("file/getGroupImageFilesByFrom", GroupFileListContent.class, "user_id", userId, "token", token, "visit_group_id", visitGroupId, "folder_special", folderSpecial, "page_number", pageNumber);
	}

	public static FileSearchContent searchFiles(String userId, String token, String keyword, int page) {
		return get("file/searchFiles", FileSearchContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static BaseContent deleteFiles(String userId, String token, String visitFileGroupId, String folderSpecial, String fileId) {
		return post("file/deleteFiles", BaseContent.class, "user_id", userId, "token", token, "visit_file_group_id", visitFileGroupId, "folder_special", folderSpecial, "file_id", fileId);
	}

	public static BaseContent deleteFilesFromSource(String userId, String token, String groupId, boolean isGroup, String fileId) {
		return post("file/deleteFilesFromSource", BaseContent.class, "user_id", userId, "token", token, "group_id", groupId, "is_group", isGroup, "file_id", fileId);
	}

	public static RefreshFileIdResultContent renewDownloadId(String userId, String token, String fileId) {
		return post("file/renewDownloadId", RefreshFileIdResultContent.class, "user_id", userId, "token", token, "file_id", fileId);
	}

	public static FileDetailContent getTextByRefId(String fileId) {
		return get("file/getTextByRefId", FileDetailContent.class, "file_id", fileId);
	}

	public static VisitFileGroupListContent getVisitFileGroupList() {
		return get("file/getVisitFileGroupList", VisitFileGroupListContent.class);
	}

	public static VisitFileGroupListContent getVisitFileGroupsSince(String lastModifiedStamp, int withDocuments) {
		return get("file/getVisitFileGroupsSince", VisitFileGroupListContent.class, "last_modified_stamp", lastModifiedStamp, "with_documents", withDocuments);
	}

	public static BaseContent createFileFolder(String companyId, String name, String parentId, String groupIds, String viewerIds, String folderSpecial) {
		return post("file/createFileFolder", BaseContent.class, "company_id", companyId, "name", name, "parent_id", parentId, "group_ids", groupIds, "viewer_ids", viewerIds, "folder_special", folderSpecial);
	}

	public static BaseContent updateFileFolderInfo(String folderId, String name, String groupIds, String viewerIds) {
		return post("file/updateFileFolderInfo", BaseContent.class, "folder_id", folderId, "name", name, "group_ids", groupIds, "viewer_ids", viewerIds);
	}

	public static BaseContent requestByValue(String folderId) {
		return post("file/requestByValue", BaseContent.class, "folder_id", folderId);
	}

	public static String updateDocumentVisit(String key) {
		return postForText("file/updateDocumentVisit", "key", key);
	}

	// services/rest/pay/...

	public static PayLevelInfoAndMemoContent getPayLevelInfoAndMemo(String userId, String token, String paymentModule) {
		return get("pay/getPayLevelInfoAndMemo", PayLevelInfoAndMemoContent.class, "user_id", userId, "token", token, "payment_module", paymentModule);
	}

	public static PayOrderContent createPay(String userId, String token, String level, String days, String price, String paymentModule) {
		return post("pay/createPay", PayOrderContent.class, "user_id", userId, "token", token, "level", level, "days", days, "price", price, "payment_module", paymentModule);
	}

	public static VoucherInfoContent getCouponInfo(String userId, String token, String couponCode, String couponType) {
		return get("pay/getCouponInfo", VoucherInfoContent.class, "user_id", userId, "token", token, "coupon_code", couponCode, "coupon_type", couponType);
	}

	public static BaseContent useCoupon(String userId, String token, String couponCode, String couponType) {
		return post("pay/useCoupon", BaseContent.class, "user_id", userId, "token", token, "coupon_code", couponCode, "coupon_type", couponType);
	}

	public static AgentInfoContent getAgentInfo(String userId, String token, String companyId, String agentCode) {
		return get("pay/getAgentInfo", AgentInfoContent.class, "user_id", userId, "token", token, "company_id", companyId, "agent_code", agentCode);
	}

	public static BaseContent bindAgentCode(String userId, String token, String companyId, String code) {
		return post("pay/bindAgentCode", BaseContent.class, "user_id", userId, "token", token, "company_id", companyId, "code", code);
	}

	public static TuiGuangInfoContent getPromoInfo(String userId, String token) {
		return get("pay/getPromoInfo", TuiGuangInfoContent.class, "user_id", userId, "token", token);
	}

	public static TuiGuangContent getPromoUrl(String userId, String token) {
		return get("pay/getPromoUrl", TuiGuangContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent applyTransPromoFee(String userId, String token, String type, String account) {
		return post("pay/applyTransPromoFee", BaseContent.class, "user_id", userId, "token", token, "type", type, "account", account);
	}

	public static BaseContent shareWeixinSuccess(String userId, String token) {
		return post("pay/shareWeixinSuccess", BaseContent.class, "user_id", userId, "token", token);
	}

	// services/rest/ai/...

	public static BaseContent gatherAiIntent(String gather) {
		return post("ai/gatherAiIntent", BaseContent.class, "gather", gather);
	}

	public static BaseContent submitAiFeedback(String origin, String content, String paramsJson, String helpfulFlag) {
		return post("ai/submitAiFeedback", BaseContent.class, "origin", origin, "content", content, "params_json", paramsJson, "helpful_flag", helpfulFlag);
	}

	public static AiAppContent getAiAppMapList() {
		return get("ai/getAiAppMapList", AiAppContent.class);
	}

	// services/rest/sys/...

	public static LastestVersionContent getLatestVersion(int currentVersionCode) {
		return get("sys/getLatestVersion", LastestVersionContent.class, "current_version_code", currentVersionCode);
	}

	public static AdvertisementContent getAdFormInfo(String userId, String token) {
		return get("sys/getAdFormInfo", AdvertisementContent.class, "user_id", userId, "token", token);
	}

	public static GuideListContent getDemoList() {
		return get("sys/getDemoList", GuideListContent.class);
	}

	public static RecommendPicsContent getRecommendPics() {
		return get("sys/getRecommendPics", RecommendPicsContent.class);
	}

	public static SystemNoticeListContent getSystemNoticeList() {
		return get("sys/getSystemNoticeList", SystemNoticeListContent.class);
	}

	public static BaseContent getGuestList(String userId, String token) {
		return post("sys/getGuestList", BaseContent.class, "user_id", userId, "token", token);
	}

	public static BaseContent fetchListData() {
		return get("sys/fetchListData", BaseContent.class);
	}

	// services/rest/feed/...

	public static HistoryFeedListContent getContactList(String userId, String token, int page) {
		return get("feed/getContactList", HistoryFeedListContent.class, "user_id", userId, "token", token, "page", page);
	}

	public static HistoryFeedListContent searchContactList(String userId, String token, String module, int page) {
		return get("feed/searchContactList", HistoryFeedListContent.class, "user_id", userId, "token", token, "module", module, "page", page);
	}

	public static BaseContent saveRecordByKeyword(String userId, String token, String module) {
		return post("feed/saveRecordByKeyword", BaseContent.class, "user_id", userId, "token", token, "module", module);
	}

	public static BaseContent saveTitledRecord(String userId, String token, String identifyId, String feedId, String module) {
		return post("feed/saveTitledRecord", BaseContent.class, "user_id", userId, "token", token, "identify_id", identifyId, "feed_id", feedId, "module", module);
	}

	public static BaseContent markAllFeedsRead(String userId, String token, String page, String module, String keyword) {
		return post("feed/markAllFeedsRead", BaseContent.class, "user_id", userId, "token", token, "page", page, "module", module, "keyword", keyword);
	}

	public static BaseContent readHomeFeeds2(String userId, String token, String cacheKey, String identifyId, String module) {
		return post("feed/readHomeFeeds2", BaseContent.class, "user_id", userId, "token", token, "cache_key", cacheKey, "identify_id", identifyId, "module", module);
	}

	// Members that the loaders and requests written since call (not in the first list)

	public static SeachUserContent searchRegisteredUsers(String userId, String token, String keyword, int page) {
		return get("users/searchRegisteredUsers", SeachUserContent.class, "user_id", userId, "token", token, "keyword", keyword, "page", page);
	}

	public static JobListContent getAdvanceTasks(String userId, String token, String taskId) {
		return get("task/getAdvanceTasks", JobListContent.class, "user_id", userId, "token", token, "task_id", taskId);
	}

	public static RefreshFileIdResultContent getCompletedTaskCount(String userId, String token) {
		return get("task/getCompletedTaskCount", RefreshFileIdResultContent.class, "user_id", userId, "token", token);
	}

	public static ProjectListContent getProjectList(String userId, String token, String groupId, int page, int pageSize, boolean archived, boolean all, boolean cross, boolean favorite) {
		return get("project/getProjectList", ProjectListContent.class, "user_id", userId, "token", token, "group_id", groupId, "page", page, "page_size", pageSize, "archived", archived, "all", all, "cross", cross, "favorite", favorite);
	}

	public static CheckinContent submitCheckin(String userId, String token, String checkin) {
		return post("checkin/submitCheckin", CheckinContent.class, "user_id", userId, "token", token, "checkin", checkin);
	}

	public static BaseContent moveFile(String userId, String token, String fileId, String folderId, String folderSpecial) {
		return post("file/moveFile", BaseContent.class, "user_id", userId, "token", token, "file_id", fileId, "folder_id", folderId, "folder_special", folderSpecial);
	}

	public static GloblNotifyListContent getGlobalNotices(String userId, String token, String time) {
		return get("feed/getGlobalNotices", GloblNotifyListContent.class, "user_id", userId, "token", token, "time", time);
	}
}
