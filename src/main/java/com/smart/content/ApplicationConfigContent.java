package com.smart.content;

import java.util.ArrayList;

public class ApplicationConfigContent extends BaseContent {
	private ApplicationConfigList data = null;

	public ApplicationConfigList getData() {
		return data;
	}

	public void setData(ApplicationConfigList data) {
		this.data = data;
	}

	public static class ApplicationConfigItem {
		private String name = "";
		private ArrayList<ApplicationConfigItem> folder_apps = new ArrayList<ApplicationConfigItem>();
		private String folder_id = "";
		private String app_id = "";
		private String tableAppModule = "";
		private String iflowAppModule = "";
		private String tableAppCommentType = "";
		private String iflowAppCommentType = "";
		private String iFlowType = "";
		private String icon_url = "";
		private String smartCoverIconUrl = "";
		private String iflowAppNoticeType = "";
		private boolean folder = false;
		private int appUnReadCount = 0;
		private String type = "";
		private String addNewIconUrl = "";
		private String app_url = "";
		private String module = "";
		private String appJumpUrl = "";
		private String tableAppUpdateType = "";
		private String tableAppNewType = "";
		private String tableAppDeleteType = "";
		private String tableAppCreateType = "";
		private String iflowAppUpdateType = "";
		private String iflowAppNewType = "";
		private String iflowAppNeedHandleType = "";
		private String iflowAppHandledType = "";
		private String iflowAppDeleteType = "";
		private String hybridCommentType = "";
		private String hybridUpdateType = "";
		private String hyBridAppNewType = "";
		private String hybridNeedHandleType = "";
		private String hyBridHandledType = "";
		private String hyBridCreateType = "";
		private ExcelAppModuleContent excel_app = null;
		private boolean dataManager = false;
		private String disable_add = "";
		private boolean cantEdit = false;
		private boolean showEidtBtn = false;
		private String tableAppNoticeType = "";
		private String show_id = "";
		private String has_fields = "";
		private boolean canSaveDataToLocal = false;
		private boolean showAddBtn = false;
		private boolean hideCreator = false;
		private InitConfigContent config_init = null;
		private boolean dataOperator = false;
		private boolean allMemberDataOperator = false;
		private boolean userCanCreateCustomFlow = false;
		private String iflowItemUpdateModule = "";
		private String tableItemUpdateModule = "";
		private String iflow2AppModule = "";
		private String tableAppModulePrefix = "";
		private String iflowAppModulePrefix = "";
		private String appRouter = "";
		private String catalog = "";
		private String is_common = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ArrayList<ApplicationConfigItem> getFolder_apps() {
			return folder_apps;
		}

		public void setFolder_apps(ArrayList<ApplicationConfigItem> folder_apps) {
			this.folder_apps = folder_apps;
		}

		public String getFolder_id() {
			return folder_id;
		}

		public void setFolder_id(String folder_id) {
			this.folder_id = folder_id;
		}

		public String getApp_id() {
			return app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

		public String getTableAppModule() {
			return tableAppModule;
		}

		public void setTableAppModule(String tableAppModule) {
			this.tableAppModule = tableAppModule;
		}

		public String getIflowAppModule() {
			return iflowAppModule;
		}

		public void setIflowAppModule(String iflowAppModule) {
			this.iflowAppModule = iflowAppModule;
		}

		public String getTableAppCommentType() {
			return tableAppCommentType;
		}

		public void setTableAppCommentType(String tableAppCommentType) {
			this.tableAppCommentType = tableAppCommentType;
		}

		public String getIflowAppCommentType() {
			return iflowAppCommentType;
		}

		public void setIflowAppCommentType(String iflowAppCommentType) {
			this.iflowAppCommentType = iflowAppCommentType;
		}

		public String getIFlowType() {
			return iFlowType;
		}

		public void setIFlowType(String iFlowType) {
			this.iFlowType = iFlowType;
		}

		public String getIcon_url() {
			return icon_url;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
		}

		public String getSmartCoverIconUrl() {
			return smartCoverIconUrl;
		}

		public void setSmartCoverIconUrl(String smartCoverIconUrl) {
			this.smartCoverIconUrl = smartCoverIconUrl;
		}

		public String getIflowAppNoticeType() {
			return iflowAppNoticeType;
		}

		public void setIflowAppNoticeType(String iflowAppNoticeType) {
			this.iflowAppNoticeType = iflowAppNoticeType;
		}

		public boolean getFolder() {
			return folder;
		}

		public void setFolder(boolean folder) {
			this.folder = folder;
		}

		public int getAppUnReadCount() {
			return appUnReadCount;
		}

		public void setAppUnReadCount(int appUnReadCount) {
			this.appUnReadCount = appUnReadCount;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getAddNewIconUrl() {
			return addNewIconUrl;
		}

		public void setAddNewIconUrl(String addNewIconUrl) {
			this.addNewIconUrl = addNewIconUrl;
		}

		public String getApp_url() {
			return app_url;
		}

		public void setApp_url(String app_url) {
			this.app_url = app_url;
		}

		public String getModule() {
			return module;
		}

		public void setModule(String module) {
			this.module = module;
		}

		public String getAppJumpUrl() {
			return appJumpUrl;
		}

		public void setAppJumpUrl(String appJumpUrl) {
			this.appJumpUrl = appJumpUrl;
		}

		public String getTableAppUpdateType() {
			return tableAppUpdateType;
		}

		public void setTableAppUpdateType(String tableAppUpdateType) {
			this.tableAppUpdateType = tableAppUpdateType;
		}

		public String getTableAppNewType() {
			return tableAppNewType;
		}

		public void setTableAppNewType(String tableAppNewType) {
			this.tableAppNewType = tableAppNewType;
		}

		public String getTableAppDeleteType() {
			return tableAppDeleteType;
		}

		public void setTableAppDeleteType(String tableAppDeleteType) {
			this.tableAppDeleteType = tableAppDeleteType;
		}

		public String getTableAppCreateType() {
			return tableAppCreateType;
		}

		public void setTableAppCreateType(String tableAppCreateType) {
			this.tableAppCreateType = tableAppCreateType;
		}

		public String getIflowAppUpdateType() {
			return iflowAppUpdateType;
		}

		public void setIflowAppUpdateType(String iflowAppUpdateType) {
			this.iflowAppUpdateType = iflowAppUpdateType;
		}

		public String getIflowAppNewType() {
			return iflowAppNewType;
		}

		public void setIflowAppNewType(String iflowAppNewType) {
			this.iflowAppNewType = iflowAppNewType;
		}

		public String getIflowAppNeedHandleType() {
			return iflowAppNeedHandleType;
		}

		public void setIflowAppNeedHandleType(String iflowAppNeedHandleType) {
			this.iflowAppNeedHandleType = iflowAppNeedHandleType;
		}

		public String getIflowAppHandledType() {
			return iflowAppHandledType;
		}

		public void setIflowAppHandledType(String iflowAppHandledType) {
			this.iflowAppHandledType = iflowAppHandledType;
		}

		public String getIflowAppDeleteType() {
			return iflowAppDeleteType;
		}

		public void setIflowAppDeleteType(String iflowAppDeleteType) {
			this.iflowAppDeleteType = iflowAppDeleteType;
		}

		public String getHybridCommentType() {
			return hybridCommentType;
		}

		public void setHybridCommentType(String hybridCommentType) {
			this.hybridCommentType = hybridCommentType;
		}

		public String getHybridUpdateType() {
			return hybridUpdateType;
		}

		public void setHybridUpdateType(String hybridUpdateType) {
			this.hybridUpdateType = hybridUpdateType;
		}

		public String getHyBridAppNewType() {
			return hyBridAppNewType;
		}

		public void setHyBridAppNewType(String hyBridAppNewType) {
			this.hyBridAppNewType = hyBridAppNewType;
		}

		public String getHybridNeedHandleType() {
			return hybridNeedHandleType;
		}

		public void setHybridNeedHandleType(String hybridNeedHandleType) {
			this.hybridNeedHandleType = hybridNeedHandleType;
		}

		public String getHyBridHandledType() {
			return hyBridHandledType;
		}

		public void setHyBridHandledType(String hyBridHandledType) {
			this.hyBridHandledType = hyBridHandledType;
		}

		public String getHyBridCreateType() {
			return hyBridCreateType;
		}

		public void setHyBridCreateType(String hyBridCreateType) {
			this.hyBridCreateType = hyBridCreateType;
		}

		public ExcelAppModuleContent getExcel_app() {
			return excel_app;
		}

		public void setExcel_app(ExcelAppModuleContent excel_app) {
			this.excel_app = excel_app;
		}

		public boolean getDataManager() {
			return dataManager;
		}

		public void setDataManager(boolean dataManager) {
			this.dataManager = dataManager;
		}

		public String getDisable_add() {
			return disable_add;
		}

		public void setDisable_add(String disable_add) {
			this.disable_add = disable_add;
		}

		public boolean getCantEdit() {
			return cantEdit;
		}

		public void setCantEdit(boolean cantEdit) {
			this.cantEdit = cantEdit;
		}

		public boolean getShowEidtBtn() {
			return showEidtBtn;
		}

		public void setShowEidtBtn(boolean showEidtBtn) {
			this.showEidtBtn = showEidtBtn;
		}

		public String getTableAppNoticeType() {
			return tableAppNoticeType;
		}

		public void setTableAppNoticeType(String tableAppNoticeType) {
			this.tableAppNoticeType = tableAppNoticeType;
		}

		public String getShow_id() {
			return show_id;
		}

		public void setShow_id(String show_id) {
			this.show_id = show_id;
		}

		public String getHas_fields() {
			return has_fields;
		}

		public void setHas_fields(String has_fields) {
			this.has_fields = has_fields;
		}

		public boolean getCanSaveDataToLocal() {
			return canSaveDataToLocal;
		}

		public void setCanSaveDataToLocal(boolean canSaveDataToLocal) {
			this.canSaveDataToLocal = canSaveDataToLocal;
		}

		public boolean getShowAddBtn() {
			return showAddBtn;
		}

		public void setShowAddBtn(boolean showAddBtn) {
			this.showAddBtn = showAddBtn;
		}

		public boolean getHideCreator() {
			return hideCreator;
		}

		public void setHideCreator(boolean hideCreator) {
			this.hideCreator = hideCreator;
		}

		public InitConfigContent getConfig_init() {
			return config_init;
		}

		public void setConfig_init(InitConfigContent config_init) {
			this.config_init = config_init;
		}

		public boolean getDataOperator() {
			return dataOperator;
		}

		public void setDataOperator(boolean dataOperator) {
			this.dataOperator = dataOperator;
		}

		public boolean getAllMemberDataOperator() {
			return allMemberDataOperator;
		}

		public void setAllMemberDataOperator(boolean allMemberDataOperator) {
			this.allMemberDataOperator = allMemberDataOperator;
		}

		public boolean getUserCanCreateCustomFlow() {
			return userCanCreateCustomFlow;
		}

		public void setUserCanCreateCustomFlow(boolean userCanCreateCustomFlow) {
			this.userCanCreateCustomFlow = userCanCreateCustomFlow;
		}

		public String getIflowItemUpdateModule() {
			return iflowItemUpdateModule;
		}

		public void setIflowItemUpdateModule(String iflowItemUpdateModule) {
			this.iflowItemUpdateModule = iflowItemUpdateModule;
		}

		public String getTableItemUpdateModule() {
			return tableItemUpdateModule;
		}

		public void setTableItemUpdateModule(String tableItemUpdateModule) {
			this.tableItemUpdateModule = tableItemUpdateModule;
		}

		public String getIflow2AppModule() {
			return iflow2AppModule;
		}

		public void setIflow2AppModule(String iflow2AppModule) {
			this.iflow2AppModule = iflow2AppModule;
		}

		public String getTableAppModulePrefix() {
			return tableAppModulePrefix;
		}

		public void setTableAppModulePrefix(String tableAppModulePrefix) {
			this.tableAppModulePrefix = tableAppModulePrefix;
		}

		public String getIflowAppModulePrefix() {
			return iflowAppModulePrefix;
		}

		public void setIflowAppModulePrefix(String iflowAppModulePrefix) {
			this.iflowAppModulePrefix = iflowAppModulePrefix;
		}

		public String getAppRouter() {
			return appRouter;
		}

		public void setAppRouter(String appRouter) {
			this.appRouter = appRouter;
		}

		public String getCatalog() {
			return catalog;
		}

		public void setCatalog(String catalog) {
			this.catalog = catalog;
		}

		public String getIs_common() {
			return is_common;
		}

		public void setIs_common(String is_common) {
			this.is_common = is_common;
		}
	}

	public static class ApplicationConfigList {
		private ArrayList<ApplicationConfigItem> shortcut_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> table_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow2_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> web_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<String> app_groups = new ArrayList<String>();

		public ArrayList<ApplicationConfigItem> getShortcut_list() {
			return shortcut_list;
		}

		public void setShortcut_list(ArrayList<ApplicationConfigItem> shortcut_list) {
			this.shortcut_list = shortcut_list;
		}

		public ArrayList<ApplicationConfigItem> getTable_app_list() {
			return table_app_list;
		}

		public void setTable_app_list(ArrayList<ApplicationConfigItem> table_app_list) {
			this.table_app_list = table_app_list;
		}

		public ArrayList<ApplicationConfigItem> getIflow_list() {
			return iflow_list;
		}

		public void setIflow_list(ArrayList<ApplicationConfigItem> iflow_list) {
			this.iflow_list = iflow_list;
		}

		public ArrayList<ApplicationConfigItem> getIflow2_list() {
			return iflow2_list;
		}

		public void setIflow2_list(ArrayList<ApplicationConfigItem> iflow2_list) {
			this.iflow2_list = iflow2_list;
		}

		public ArrayList<ApplicationConfigItem> getWeb_app_list() {
			return web_app_list;
		}

		public void setWeb_app_list(ArrayList<ApplicationConfigItem> web_app_list) {
			this.web_app_list = web_app_list;
		}

		public ArrayList<String> getApp_groups() {
			return app_groups;
		}

		public void setApp_groups(ArrayList<String> app_groups) {
			this.app_groups = app_groups;
		}
	}

	public static class InitConfigContent {
		private String level = "";
		private ArrayList<String> team = new ArrayList<String>();
		private String be_changed = "";
		private String name = "";

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public ArrayList<String> getTeam() {
			return team;
		}

		public void setTeam(ArrayList<String> team) {
			this.team = team;
		}

		public String getBe_changed() {
			return be_changed;
		}

		public void setBe_changed(String be_changed) {
			this.be_changed = be_changed;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class JobDoneFeedContent {
		private ArrayList<ShenpiCustomItemContent> excel_content_list = new ArrayList<ShenpiCustomItemContent>();

		public ArrayList<ShenpiCustomItemContent> getExcel_content_list() {
			return excel_content_list;
		}

		public void setExcel_content_list(ArrayList<ShenpiCustomItemContent> excel_content_list) {
			this.excel_content_list = excel_content_list;
		}
	}
}
