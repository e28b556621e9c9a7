package com.smart.service;
import android.os.AsyncTask;
import android.text.TextUtils;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.activity.fragment.AppGridFragment;
import com.smart.base.ActivityLauncher;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.CrmCompanyListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobDetailResultContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.SettingApplicationListContent.ApplicationApproverListContent;
import com.smart.content.SettingApplicationListContent.ApproverListContent;
import com.smart.content.SettingApplicationListContent.SettingApplicationListItemContent;
import com.smart.content.SystemNoticeListContent;
import com.smart.content.UserProfile;
import com.smart.request.EmptyArgsRequest;
import com.smart.request.TokenRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChatDataManager {
    private static final String SHENPI_PROJECT_CONFIG_KEY = "shenpiProjectConfig";

    private static final String customerTemplateKey = "customertemplate";
    private static final String workBoardStateKey = "workboradstate";

    private static final String EMAIL_CHECK_KEY = "emailCheck";

    private static final int DEFAULT_LIMIT = 30;

    public class SaveItem {
        private String key;
        private Object value;

        SaveItem(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKey2() {
            return key;
        }

        public Object getValue2() {
            return value;
        }
    }

    public static String socketConnectState = "SOCKET_CONNECT_NONE";

    public static int maxRetryCount = 3;

    private HashMap<String, SystemNoticeListContent.SystemNoticeContent> systemNoticeMap = new HashMap<String, SystemNoticeListContent.SystemNoticeContent>();

    private HashMap<String, Set<String>> groupMemberIds = new HashMap<String, Set<String>>();

    private HashMap<String, Set<String>> adminSets = new HashMap<String, Set<String>>();

    private HashMap<String, Set<String>> customerTagIds = new HashMap<String, Set<String>>();

    private HashMap<String, Set<String>> departmentRoles = new HashMap<String, Set<String>>();

    private HashMap<String, String> settingsMap = new HashMap<String, String>();

    // 项目列表
    private ArrayList<ProjectListContent.ProjectItemContent> projectList = new ArrayList<ProjectListContent.ProjectItemContent>();
    private SyncTask activityCallback = null;

    private ArrayList<GroupInfoContent.GroupInfo> groupInfoList = new ArrayList<GroupInfoContent.GroupInfo>();

    protected List<JobDetailResultContent.JobDetailContent> jobDetails2 = null;

    /***
     * 审批数据
     */

    private static final String SHENPI_CONFIG_KEY = "shenpiConfig";
    private ArrayList<ApproverListContent> approverList = new ArrayList<>();

    private SettingApplicationListItemContent settingApplication = null;

    private static final String CUSTOMER_STATUS_KEY = "customerStatus";

    private ArrayList<CustomerListContent.CustomerItemContent> customerList = new ArrayList<CustomerListContent.CustomerItemContent>();

    private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmCompanies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();


    /**
     * Reads the customer file off the main thread and swaps customerList in only in onPostExecute.
     * With no file the list becomes empty. Clearing customerLoadTask lets a later load start.
     */
    public class LoadCustomersTask extends AsyncTask {
        private ArrayList<CustomerListContent.CustomerItemContent> tempList = new ArrayList<CustomerListContent.CustomerItemContent>();

        @Override
        protected Object doInBackground(Object... params) {
            String key = getCustomerKey();
            Object value = readObjectFile(key);
            if (value != null) {
                tempList = (ArrayList<CustomerListContent.CustomerItemContent>) value;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            customerList = tempList;
            customerLoadTask = null;
            super.onPostExecute(o);
        }
    }

    private static final String recordTimestampKey = "recordtimestamp";

    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();

    private ArrayList<String> checkedIds = new ArrayList<>();


    private ArrayList<String> cacheKeyList = new ArrayList<>();

    private EmptyArgsRequest dataStore = null;
    private TokenRequest allWorkRecordTask = null;


    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Only the type "crm" finds a group; any other type returns null.
     */
    public GroupInfo getCrmGroup(String groupType) {
        GroupInfo groupInfo = null;
        if (groupType.equals("crm")) {
            String groupId = UserSession.getCrmGroupId();
            groupInfo = findGroupInfo(groupId);
        }
        return groupInfo;
    }

    /**
     * The main group comes first, followed by its child groups; the list is empty when there is no
     * CRM group.
     */
    public ArrayList<GroupInfo> getAllCrmGroups() {
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        GroupInfo mainGroup = getCrmGroup("crm");
        if (mainGroup != null) {
            groupInfos = mainGroup.getChildGroups();
            groupInfos.add(0, mainGroup);
        }
        return groupInfos;
    }

    public ArrayList<GroupInfoContent.GroupUser> getCrmGroupUsers() {
        HashMap<String, GroupInfoContent.GroupUser> userMap = new HashMap<String, GroupInfoContent.GroupUser>();
        ArrayList<GroupInfoContent.GroupUser> gusrs = new ArrayList<GroupInfoContent.GroupUser>();
        GroupInfo groupInfo = getCrmGroup("crm");
        // Users are collected into a map, so each key appears once; the returned order follows the
        // HashMap and is not fixed.
        collectUsersInto(groupInfo, userMap);
        for (GroupUser user : userMap.values()) {
            gusrs.add(user);
        }
        return gusrs;
    }

    public ArrayList<CustomerListContent.CustomerItemContent> getCustomersOfUser(String userId) {
        ArrayList<CustomerListContent.CustomerItemContent> items = new ArrayList<CustomerListContent.CustomerItemContent>();
        for (CustomerListContent.CustomerItemContent it : customerList) {
            if (it.isCustomerManager(userId) || it.isCustomerFollower(userId)) {
                items.add(it);
            }
        }
        return items;
    }

    public ArrayList<CustomerListContent.CustomerItemContent> getCustomersManagedBy(String userId) {
        ArrayList<CustomerListContent.CustomerItemContent> items = new ArrayList<CustomerListContent.CustomerItemContent>();
        for (CustomerListContent.CustomerItemContent it : customerList) {
            if (it.isCustomerManager(userId)) {
                items.add(it);
            }
        }
        return items;
    }

    public boolean isUserInCrm(String userId) {
        ArrayList<GroupInfo> allCrmGroups = getAllCrmGroups();
        for (GroupInfo crmGroup : allCrmGroups) {
            if (crmGroup.getUser(userId) != null)
                return true;
        }
        return false;
    }

    public boolean isCrmAdmin(String userId) {
        GroupInfo g = getCrmGroup("crm");
        if (g != null) {
            String role = g.getUserRole(userId);
            // Only the role string "2" counts as a CRM admin.
            if (role != null && role.equals("2"))
                return true;
        }
        return false;
    }

    /**
     * Only the CRM group itself and its direct children are checked, not deeper descendants. An
     * empty id, or no CRM group id in the session, gives false.
     */
    public boolean isCurrentOrChildGroup(String groupId) {
        if (groupId.equals("")) return false;

        String crmgroupId = UserSession.getCrmGroupId();

        if (crmgroupId.equals("")) return false;

        if (groupId.equals(crmgroupId))
            return true;

        GroupInfoContent.GroupInfo groupInfo = findGroupInfo(crmgroupId);
        if (groupInfo != null) {
            List<GroupInfoContent.GroupInfo> childs = groupInfo.getChildGroups();
            for (GroupInfoContent.GroupInfo g : childs) {
                if (g.getGroup_id().equals(groupId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public ArrayList<ApproverListContent> getApprovers() {
        return this.approverList;
    }

    /**
     * Builds the result from a new list holding the current approvers. An entry of the same type
     * gets the given list, or is removed when that list is empty. A new type is appended only when
     * its list is not empty. Only the first entry of a matching type is handled.
     */
    public ApplicationApproverListContent mergeApprover(ApproverListContent approvers) {
        ApplicationApproverListContent data = new ApplicationApproverListContent();
        ArrayList<ApproverListContent> newApprovers = new ArrayList<ApproverListContent>();
        newApprovers.addAll(this.approverList);

        for (int j = 0; j < newApprovers.size(); j++) {
            if (newApprovers.get(j).getType().equals(approvers.getType())) {
                if (approvers.getList().isEmpty())
                    newApprovers.remove(j);
                else {
                    newApprovers.get(j).getList().clear();
                    newApprovers.get(j).getList().addAll(approvers.getList());
                }
                data.setData(newApprovers);
                return data;
            }
        }
        if (!approvers.getList().isEmpty())
            newApprovers.add(approvers);
        data.setData(newApprovers);
        return data;
    }

    public void setApprovers(ArrayList<ApproverListContent> approvers) {
        this.approverList.clear();
        this.approverList.addAll(approvers);
    }

    /**
     * Compares each entry's type with the argument; returns null when none matches.
     */
    public ArrayList<SettingApplicationListContent.ApproverItemContent> getApproverItems(String user_id) {
        ArrayList<SettingApplicationListContent.ApproverItemContent> items = null;
        for (int i = 0; i < approverList.size(); i++) {
            if (approverList.get(i).getType().equals(user_id)) {
                items = approverList.get(i).getList();
                break;
            }
        }

        return items;
    }

    /**
     * Same rules as mergeApprover, but applied to approverList directly.
     */
    public void updateApprover(ApproverListContent approvers) {
        for (int j = 0; j < approverList.size(); j++) {
            if (approverList.get(j).getType().equals(approvers.getType())) {
                if (approvers.getList().isEmpty())
                    approverList.remove(j);
                else {
                    approverList.get(j).getList().clear();
                    approverList.get(j).getList().addAll(approvers.getList());
                }
                return;
            }
        }
        if (!approvers.getList().isEmpty())
            approverList.add(approvers);
    }

    public String getApplicationId() {
        return settingApplication != null ? settingApplication.getId() : "";
    }

    /**
     * An empty id keeps the current setting, so getApplicationId still returns the earlier id, or
     * "" if none was set.
     */
    public void setApplicationId(String approval_file_id) {
        if (!approval_file_id.equals("")) {
            settingApplication = new SettingApplicationListItemContent();
            settingApplication.setId(approval_file_id);
        }
    }

    public CustomerListContent.CustomerItemContent findCustomerByPhone(String phone) {
        if (phone == null || phone.equals(""))
            return null;
        for (CustomerListContent.CustomerItemContent item : customerList) {
            ArrayList<String> phones = item.getPhones();
            if (phones != null && !phones.isEmpty()) {
                for (String number : phones) {
                    number = number.replace(" ", "");
                    number = number.replace("-", "");
                    // Only stored numbers have spaces and hyphens stripped, not the query. A query
                    // longer than 6 characters also matches as a substring, so "1234567" finds
                    // "138-1234-5678" (stripped "13812345678"). The first customer in list order
                    // wins.
                    if (number.equals(phone) || (phone.length() > 6 && number.contains(phone)))
                        return item;
                }
            }
        }
        return null;
    }

    private static final String crmAllCompanyKey = "crmAllCompany";

    private static final String documentKey = "document";


    private static final String SEARCH_TEXT_KEY = "searchTextRecord";

    /**
     * The key is the user directory with the name appended directly; it is empty when there is no
     * user directory.
     */
    private String getSearchTextKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SEARCH_TEXT_KEY;
    }

    public void saveSearchText(List<String> items) {
        writeObjectFile(getSearchTextKey(), items);
    }

    public void clearSearchText() {
        String key = getSearchTextKey();
        deleteCacheFile(key);
    }

    /**
     * Only an existing regular file is deleted; an empty key or a directory path is left alone,
     * and the delete result is ignored.
     */
    private void deleteCacheFile(String key) {
        File cachefile = new File(key);
        if (cachefile.isFile() && cachefile.exists()) {
            cachefile.delete();
        }
    }

    /**
     * Never returns null; a missing or empty file gives a new empty list.
     */
    public ArrayList<String> getSearchTextHistory() {
        Object value = readObjectFile(getSearchTextKey());
        ArrayList<String> items = (ArrayList<String>) value;
        if ((items == null) || (items.isEmpty())) {
            items = new ArrayList<String>();
        }
        return items;
    }

    private static final String SEARCH_APP_KEY = "searchAppRecord";

    private String getSearchAppKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SEARCH_APP_KEY;
    }

    public void saveSearchApps(List<ApplicationConfigContent.ApplicationConfigItem> items) {
        writeObjectFile(getSearchAppKey(), items);
    }

    public void clearSearchApps() {
        String key = getSearchAppKey();
        deleteCacheFile(key);
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getSearchApps() {
        Object obj = readObjectFile(getSearchAppKey());
        ArrayList<ApplicationConfigContent.ApplicationConfigItem> items = (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) obj;
        if (items == null) {
            items = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
        }

        List<ApplicationConfigContent.ApplicationConfigItem> asList =
                new ArrayList<ApplicationConfigContent.ApplicationConfigItem>(Arrays.asList(new ApplicationConfigContent.ApplicationConfigItem[items.size()]));
        // Collections.copy needs a destination at least as long as the source, so the list is
        // first filled with items.size() nulls; the copy then overwrites each slot.
        Collections.copy(asList, items);

        // Walk backwards so removing an entry doesn't shift the next unchecked index; null entries
        // are kept.
        for (int j = asList.size() - 1; j > -1; j--) {
            if (asList.get(j) != null && isHiddenApp(asList.get(j))) {
                asList.remove(j);
            }
        }
        // The cast holds because asList was built as a java.util.ArrayList above.
        return (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) asList;
    }

    /**
     * Non-folder items with one of these four names are hidden from search history.
     */
    private boolean isHiddenApp(ApplicationConfigContent.ApplicationConfigItem item) {

        // Types 3, 1 and 6 are never hidden
        if (item.getType().equals("3") || item.getType().equals("1") || item.getType().equals("6"))
            return false;

        if (!item.isFolder() && item.getName() != null) {
            if (item.getName().equals("消息") ||
                    item.getName().equals("同事") ||
                    item.getName().equals("搜索") ||
                    item.getName().equals("设置"))
                return true;
        }
        return false;
    }


    public void addSearchRecord(Object object, int type) {
        String cacheKey = getSelectProjectKey();
        Object obj = readObjectFile(cacheKey);
        ArrayList<Object> items = (ArrayList<Object>) obj;
        if (items == null) {
            items = new ArrayList<Object>();
        }
        // Keep only indexes 0 to 19 before adding, so a saved list can hold at most 21 entries
        // after the new one goes in front.
        for (int j = items.size() - 1; j > 19; j--) {
            items.remove(j);
        }

        if (object != null) {
            //  移除重复记录
            for (int j = items.size() - 1; j > -1; j--) {
                {
                    if (type == 1 && items.get(j) instanceof ProjectListContent.ProjectItemContent) {
                        if (((ProjectListContent.ProjectItemContent) object).getId().equals(((ProjectListContent.ProjectItemContent) items.get(j)).getId())) {
                            items.remove(j);
                        }
                    } else if (type == 2 && items.get(j) instanceof GroupInfoContent.GroupInfo) {
                        if (((GroupInfoContent.GroupInfo) object).getGroup_id().equals(((GroupInfoContent.GroupInfo) items.get(j)).getGroup_id())) {
                            items.remove(j);
                        }
                    } else if (type == 3 && items.get(j) instanceof CustomerListContent.CustomerItemContent) {
                        if (((CustomerListContent.CustomerItemContent) object).getId().equals(((CustomerListContent.CustomerItemContent) items.get(j)).getId())) {
                            items.remove(j);
                        }
                    }
                }
            }

            // Newest record goes first. With a null object nothing is added or saved, and the
            // trimming above is not saved either.
            items.add(0, object);
            queueObjectSave(cacheKey, (Object) items);
        }
    }

    public ArrayList<Object> getFilteredProjectRecords() {
        String cacheKey = getSelectProjectKey();

        Object obj = readObjectFile(cacheKey);
        ArrayList<Object> items = (ArrayList<Object>) obj;
        if (items == null) {
            items = new ArrayList<Object>();
        }
        UserProfile user = UserSession.getCurrentUser();
        // Projects are allowed unless the company's ext config sets the disable flag to exactly
        // "1".
        boolean allowProjects = user.getCom_info() != null &&
                user.getCom_info().getExt_config() != null &&
                user.getCom_info().getExt_config().getDisable_create_private_job().equals("1") ? false : true;

        boolean allowCrm = ChatDataManager.getInstance().isUserInCrm(user.getId());


        // Walk backwards so removals don't skip entries. Drops customers when the user is not in
        // any CRM group, projects when private jobs are disabled ("1"), and groups the user
        // neither belongs to nor manages from above. The filtered list is queued for saving.
        for (int j = items.size() - 1; j > -1; j--) {
            if (!allowCrm && items.get(j) instanceof CustomerListContent.CustomerItemContent) {
                items.remove(j);
            } else if (!allowProjects && items.get(j) instanceof ProjectListContent.ProjectItemContent) {
                items.remove(j);
            } else if (items.get(j) instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo g = (GroupInfoContent.GroupInfo) items.get(j);
                if (!g.isUserInGroup(user.getId()) && !g.isCurGroupManagerOrUpGroupMem(user.getId())) {
                    items.remove(j);
                }
            }
        }
        queueObjectSave(cacheKey, (Object) items);

        return items;
    }

    public void clearSearchProjects() {
        String cacheKey = getSelectProjectKey();
        deleteCacheFile(cacheKey);
    }

    private static final String SELECT_PROJECT_KEY = "selectProjectRecord";

    private String getSelectProjectKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SELECT_PROJECT_KEY;
    }

    public void openApplication(GroupsBaseActivity act, ApplicationConfigContent.ApplicationConfigItem item) {
        if (act == null || item == null || item.isFolder())
            return;

        // getSearchApps already leaves out hidden apps, so those are dropped from the saved list
        // here as well.
        ArrayList<ApplicationConfigItem> apps = getSearchApps();
        boolean insert = true;
        // Entries are matched by name; an existing entry is removed here and appended again below,
        // so the latest app is always last.
        for (Iterator<ApplicationConfigItem> it = apps.iterator(); it.hasNext(); ) {
            ApplicationConfigItem configItem = it.next();
            if (configItem.getName().equals(item.getName())) {
                it.remove();
                insert = false;
            }
        }
        // Drop the oldest entry only when adding a new name to a list already longer than 7, which
        // keeps new inserts to at most 8 entries.
        if (insert && apps.size() > 7) {
            apps.remove(0);
        }
        apps.add(item);
        // The old file is deleted before the whole list is written again.
        ChatDataManager.getInstance().clearSearchApps();
        ChatDataManager.getInstance().saveSearchApps(apps);

        // Type 3 opens through the router, type 1 as a web app, type 6 as a custom flow list, type
        // 7 as a web app with the user id and token in the path; other types open by name.
        if (item.getType().equals("3")) {
            String targetScheme = "table/list/" + item.getApp_id();
            Router.getInstance().open(targetScheme);
        } else if (item.getType().equals("1")) {
            if (!TextUtils.isEmpty(item.getModule())) {
                ActivityLauncher.openWebAppWithType(act, "https://app.example/mobile/hybrid/" + item.getApp_url(),
                        item.getName(), "hybrid");
            } else {
                ActivityLauncher.openWebApp(act, item.getAppJumpUrl(), item.getName());
            }
        } else if (item.getType().equals("6")) {
            ActivityLauncher.openCustomFlowList(act, item.getApp_id());
        } else if (item.getType().equals("7")) {
            ActivityLauncher.openWebAppWithAppId(act, CommonUtils.getWebBaseUrl() + "/createApp/list/" + item.getApp_id() +
                            "/" + UserSession.getUserId() + "/" + UserSession.getJwt(),
                    item.getName(), "7", item.getApp_id(), true);
        } else {
            AppGridFragment.openAppByName(act, item.getName());
        }

    }

    static final String SALE_STEPS_KEY = "saleSteps";

    private String getSaleStepsKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SALE_STEPS_KEY;
    }

    public void setSaleSteps(ArrayList<SaleStepContent.SaleStep> items) {
        // Identity check: if the caller passes back the list getSaleSteps returned, clearing it
        // first would empty the source before addAll and lose every step.
        if (items != saleSteps) {
            saleSteps.clear();
            if (items != null) {
                saleSteps.addAll(items);
            }
        }

        queueObjectSave(getSaleStepsKey(), (Object) saleSteps);
    }

    public ArrayList<SaleStepContent.SaleStep> getSaleSteps() {
        // Loads lazily. A saved file, even an empty list, replaces the field; the defaults below
        // are used only when no file exists and are kept in memory until setSaleSteps saves them.
        if (saleSteps.isEmpty()) {
            Object obj = readObjectFile(getSaleStepsKey());
            if (obj != null) {
                saleSteps = (ArrayList<SaleStepContent.SaleStep>) obj;
            } else {
                saleSteps.add(new SaleStepContent.SaleStep("发现机会", "0"));
                saleSteps.add(new SaleStepContent.SaleStep("机会确认", "10"));
                saleSteps.add(new SaleStepContent.SaleStep("关系建立", "20"));
                saleSteps.add(new SaleStepContent.SaleStep("需求分析", "30"));
                saleSteps.add(new SaleStepContent.SaleStep("提出方案", "40"));
                saleSteps.add(new SaleStepContent.SaleStep("决策支持", "60"));
                saleSteps.add(new SaleStepContent.SaleStep("初步协议", "75"));
                saleSteps.add(new SaleStepContent.SaleStep("最终协议", "90"));
                saleSteps.add(new SaleStepContent.SaleStep("签订合同", "100"));
            }
        }

        return saleSteps;
    }

    private static final String SALE_SOURCE_KEY = "saleSource";

    private String getSaleSourceKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + SALE_SOURCE_KEY;
    }

    public void setSaleSources(ArrayList<String> items) {
        // Same identity check as setSaleSteps, so passing back the list from getSaleSources
        // doesn't wipe it.
        if (items != checkedIds) {
            checkedIds.clear();
            if (items != null) {
                checkedIds.addAll(items);
            }
        }

        queueObjectSave(getSaleSourceKey(), (Object) checkedIds);
    }

    public ArrayList<String> getSaleSources() {
        // Saved list replaces the field; the defaults are used only when no file exists and are
        // not saved until setSaleSources is called.
        if (checkedIds.isEmpty()) {
            Object obj = readObjectFile(getSaleSourceKey());
            if (obj != null) {
                checkedIds = (ArrayList<String>) obj;
            } else {
                checkedIds.add("线下活动");
                checkedIds.add("展会现场");
                checkedIds.add("官方网站");
                checkedIds.add("电话营销");
                checkedIds.add("朋友介绍");
                checkedIds.add("自主开发");
                checkedIds.add("其他");
            }
        }

        return checkedIds;
    }

    private String getCustomerStatusKey() {
        String key = getUserDir();
        if (key.equals(""))
            return "";
        return key + CUSTOMER_STATUS_KEY;
    }

    public void setCustomerStatuses(ArrayList<String> items) {
        // Same identity check as setSaleSteps, so passing back the list from getCustomerStatuses
        // doesn't wipe it.
        if (items != cacheKeyList) {
            cacheKeyList.clear();
            if (items != null) {
                cacheKeyList.addAll(items);
            }
        }

        queueObjectSave(getCustomerStatusKey(), (Object) cacheKeyList);
    }

    public ArrayList<String> getCustomerStatuses() {
        // Saved list replaces the field; the defaults are used only when no file exists and are
        // not saved until setCustomerStatuses is called.
        if (cacheKeyList.isEmpty()) {
            Object obj = readObjectFile(getCustomerStatusKey());
            if (obj != null) {
                cacheKeyList = (ArrayList<String>) obj;
            } else {
                cacheKeyList.add("尚未联系");
                cacheKeyList.add("初步沟通");
                cacheKeyList.add("见面拜访");
                cacheKeyList.add("确定意向");
                cacheKeyList.add("询价报价");
                cacheKeyList.add("需求分析");
                cacheKeyList.add("签约成交");
                cacheKeyList.add("售后服务");
                cacheKeyList.add("流失客户");
                cacheKeyList.add("不确定");
            }
        }

        return cacheKeyList;
    }

    public ArrayList<CrmCompanyListContent.CrmCompanyItemContent> getCrmCompaniesWithCustomers() {
        ArrayList<CrmCompanyListContent.CrmCompanyItemContent> resultList = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
        // Called for its effect of filling customerList, which the matching below reads.
        getCustomerList();

        if (crmCompanies.isEmpty()) {
            Object obj = readObjectFile(getCrmCompanyKey());
            if (obj != null) {
                crmCompanies = (ArrayList<CrmCompanyListContent.CrmCompanyItemContent>) obj;
            }

            if (crmCompanies == null) {
                crmCompanies = new ArrayList<>();
            }
        }

        // A company is added once per matching customer, and the HashSet then removes the repeats,
        // so the result order is not kept. With no customers loaded the result is empty.
        if (!customerList.isEmpty()) {
            for (CrmCompanyListContent.CrmCompanyItemContent comp : crmCompanies) {
                for (CustomerListContent.CustomerItemContent item : customerList) {
                    if (item.getCustomer_com_id().equals(comp.getId())) {
                        resultList.add(comp);
                    }
                }
            }
            HashSet<CrmCompanyListContent.CrmCompanyItemContent> set = new HashSet<>(resultList);
            resultList.clear();
            resultList.addAll(set);
        }
        return resultList;
    }

    public ArrayList<CrmCompanyListContent.CrmCompanyItemContent> getCrmCompanies() {
        if (!crmCompanies.isEmpty()) {
            return crmCompanies;
        }
        Object obj = readObjectFile(getCrmCompanyKey());
        if (obj != null) {
            crmCompanies = (ArrayList<CrmCompanyListContent.CrmCompanyItemContent>) obj;
        }

        if (crmCompanies == null) {
            crmCompanies = new ArrayList<>();
        }
        return crmCompanies;
    }

    public void setCrmCompanies(ArrayList<CrmCompanyListContent.CrmCompanyItemContent> cs) {
        // Same identity check; addCrmCompany depends on it because it passes back the very list
        // getCrmCompanies returned.
        if (cs != crmCompanies) {
            crmCompanies.clear();
            if (cs != null) {
                crmCompanies.addAll(cs);
            }
        }
        queueObjectSave(getCrmCompanyKey(), (Object) crmCompanies);
    }

    public CrmCompanyListContent.CrmCompanyItemContent findCrmCompanyByTitle(String title) {
        if ((title == null) || (title.equals("")))
            return null;

        // Returns the first company whose title matches exactly; null or empty input gives null.
        for (CrmCompanyListContent.CrmCompanyItemContent it : getCrmCompanies()) {
            if (it.getTitle().equals(title))
                return it;
        }
        return null;
    }

    public CrmCompanyListContent.CrmCompanyItemContent findCrmCompanyById(String _id) {
        if ((_id == null) || (_id.equals("")))
            return null;

        for (CrmCompanyListContent.CrmCompanyItemContent it : getCrmCompanies()) {
            if (it.getId().equals(_id)) {
                return it;
            }
        }
        return null;
    }

    /**
     * The new company is appended without checking for an existing id or title, then the whole
     * list is queued for saving.
     */
    public void addCrmCompany(String id, String title, String alias) {
        CrmCompanyListContent.CrmCompanyItemContent cc = new CrmCompanyListContent.CrmCompanyItemContent();
        cc.setTitle(title);
        cc.setAlias(alias);
        cc.setId(id);
        ArrayList<CrmCompanyListContent.CrmCompanyItemContent> crmAllCompanies = getCrmCompanies();
        crmAllCompanies.add(cc);
        setCrmCompanies(crmAllCompanies);
    }

}
