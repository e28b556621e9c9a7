package com.smart.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.smart.base.AppSettings;
import com.smart.service.ChatDataManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server's answer to ServerApi.getApplicationConfig.
 */
public class ApplicationConfigContent extends BaseContent {
	private ApplicationConfigList data = null;

	public ApplicationConfigList getData() {
		return data;
	}

	public void setData(ApplicationConfigList data) {
		this.data = data;
	}

	private static ApplicationConfigItem findIn(ArrayList<ApplicationConfigItem> apps, String key, boolean byShowId) {
		if (apps == null || key == null)
			return null;
		for (ApplicationConfigItem app : apps) {
			if (key.equals(byShowId ? app.getShow_id() : app.getApp_id()))
				return app;
		}
		return null;
	}

	public ApplicationConfigItem getTableAppById(String appId) {
		return data == null ? null : findIn(data.getTable_app_list(), appId, false);
	}

	public ApplicationConfigItem getIflowAppById(String appId) {
		return data == null ? null : findIn(data.getIflow_list(), appId, false);
	}

	public ApplicationConfigItem getIflow2AppById(String appId) {
		return data == null ? null : findIn(data.getIflow2_list(), appId, false);
	}

	public ApplicationConfigItem getTableAppByShowId(String showId) {
		return data == null ? null : findIn(data.getTable_app_list(), showId, true);
	}

	public ApplicationConfigItem getIflowAppByShowId(String showId) {
		return data == null ? null : findIn(data.getIflow_list(), showId, true);
	}

	public ApplicationConfigItem getIflow2AppByShowId(String showId) {
		return data == null ? null : findIn(data.getIflow2_list(), showId, true);
	}

	/** The deleted app with this id, or null while it is available. */
	public ApplicationConfigItem getDeleteApp(String appId) {
		return data == null ? null : findIn(data.getDelete_app_list(), appId, false);
	}

	public ApplicationConfigItem getHybridAppByModule(String module) {
		if (data == null || data.getWeb_app_list() == null || module == null)
			return null;
		for (ApplicationConfigItem app : data.getWeb_app_list()) {
			if (module.equals(app.getModule()))
				return app;
		}
		return null;
	}

	public JobDoneFeedContent getJobDoneFeedContentById(String id) {
		if (data == null || data.getJob_done_feed_list() == null || id == null)
			return null;
		for (JobDoneFeedContent feed : data.getJob_done_feed_list()) {
			if (id.equals(feed.getId()))
				return feed;
		}
		return null;
	}

	/** Removes the table app with this id; true when there was one. */
	public boolean removeTableAppById(String appId) {
		ApplicationConfigItem app = getTableAppById(appId);
		return app != null && data.getTable_app_list().remove(app);
	}

	/** Adds the table app, in place of one with the same id. */
	public void addTableApp(ApplicationConfigItem app) {
		if (data == null)
			data = new ApplicationConfigList();
		if (data.getTable_app_list() == null)
			data.setTable_app_list(new ArrayList<ApplicationConfigItem>());
		removeTableAppById(app.getApp_id());
		data.getTable_app_list().add(app);
	}

	public static class ApplicationConfigItem implements Serializable {
		private String name = "";
		private ArrayList<ApplicationConfigItem> folder_apps = null;
		private String folder_id = "";
		private String app_id = "";
		private String icon_url = "";
		private int appUnReadCount = 0;
		private String type = "";
		private String app_url = "";
		private String module = "";
		private ExcelAppModuleContent excel_app = null;
		private String disable_add = "";
		private boolean cantEdit = false;
		private boolean showEidtBtn = false;
		private String show_id = "";
		private ArrayList<String> has_fields = new ArrayList<String>();
		private boolean canSaveDataToLocal = false;
		private boolean showAddBtn = false;
		private boolean hideCreator = false;
		private InitConfigContent config_init = null;
		private boolean allMemberDataOperator = false;
		private String catalog = "";
		private String is_common = "";
		private String flow_type = "";
		private ArrayList<String> data_managers = new ArrayList<String>();
		private ArrayList<String> data_operators = new ArrayList<String>();
		private ArrayList<String> creator_uids = new ArrayList<String>();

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

		public String getIcon_url() {
			return icon_url;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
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

		public ExcelAppModuleContent getExcel_app() {
			return excel_app;
		}

		public void setExcel_app(ExcelAppModuleContent excel_app) {
			this.excel_app = excel_app;
		}

		public String getDisable_add() {
			return disable_add;
		}

		public void setDisable_add(String disable_add) {
			this.disable_add = disable_add;
		}

		public boolean isCantEdit() {
			return cantEdit;
		}

		public void setCantEdit(boolean cantEdit) {
			this.cantEdit = cantEdit;
		}

		public boolean isShowEidtBtn() {
			return showEidtBtn;
		}

		public void setShowEidtBtn(boolean showEidtBtn) {
			this.showEidtBtn = showEidtBtn;
		}

		public String getShow_id() {
			return show_id;
		}

		public void setShow_id(String show_id) {
			this.show_id = show_id;
		}

		public ArrayList<String> getHas_fields() {
			return has_fields;
		}

		public void setHas_fields(ArrayList<String> has_fields) {
			this.has_fields = has_fields;
		}

		public boolean isCanSaveDataToLocal() {
			return canSaveDataToLocal;
		}

		public void setCanSaveDataToLocal(boolean canSaveDataToLocal) {
			this.canSaveDataToLocal = canSaveDataToLocal;
		}

		public boolean isShowAddBtn() {
			return showAddBtn;
		}

		public void setShowAddBtn(boolean showAddBtn) {
			this.showAddBtn = showAddBtn;
		}

		public boolean isHideCreator() {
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

		public boolean isAllMemberDataOperator() {
			return allMemberDataOperator;
		}

		public void setAllMemberDataOperator(boolean allMemberDataOperator) {
			this.allMemberDataOperator = allMemberDataOperator;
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

		public String getFlow_type() {
			return flow_type;
		}

		public void setFlow_type(String flow_type) {
			this.flow_type = flow_type;
		}

		public ArrayList<String> getData_managers() {
			return data_managers;
		}

		public void setData_managers(ArrayList<String> data_managers) {
			this.data_managers = data_managers;
		}

		public ArrayList<String> getData_operators() {
			return data_operators;
		}

		public void setData_operators(ArrayList<String> data_operators) {
			this.data_operators = data_operators;
		}

		public ArrayList<String> getCreator_uids() {
			return creator_uids;
		}

		public void setCreator_uids(ArrayList<String> creator_uids) {
			this.creator_uids = creator_uids;
		}

		public ApplicationConfigItem() {
		}

		/** An item that only shows a name, such as a fixed entry of a menu. */
		public ApplicationConfigItem(String name) {
			this.name = name;
		}

		/** Whether the user manages all data of this app. */
		public boolean isDataManager(String userId) {
			return data_managers != null && data_managers.contains(userId);
		}

		/** Whether the user may enter data into this app. */
		public boolean isDataOperator(String userId) {
			return data_operators != null && data_operators.contains(userId);
		}

		/** Anyone may start this flow unless creator_uids names who may. */
		public boolean isUserCanCreateCustomFlow(String userId) {
			return creator_uids == null || creator_uids.isEmpty() || creator_uids.contains(userId);
		}

		/** A copy made by a JSON round trip (a block met twice, as its first approver too, is written out each time). */
		public ApplicationConfigItem deepCopy() {
			return JSON.parseObject(JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect), ApplicationConfigItem.class);
		}

		/** Flow type of the iflow app with this id, e.g. "FLOW_APP_TYPE_FAWEN"; "" when unknown. */
		public static String getiFlowType(String appId) {
			ApplicationConfigItem app = AppSettings.getIflowAppById(appId);
			return app == null ? "" : app.getFlow_type();
		}

		@JSONField(serialize=false)
		public String getiFlowType() {
			return flow_type;
		}

		/** The list type to open item's table with: its own type, else defaultType. */
		public String getItemTypeString(ApplicationConfigItem item, String defaultType) {
			return item.getType().equals("") ? defaultType : item.getType();
		}

		/** Every user named as approver in the blocks of this table app. */
		public ArrayList<GroupInfoContent.GroupUser> buildAllApproverList() {
			ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
			if (excel_app == null || excel_app.getUser_list() == null)
				return users;
			for (ExcelAppModuleContent.ExcelAppApproverItem block : excel_app.getUser_list()) {
				if (block.getExcel_user_ids() == null)
					continue;
				for (String id : block.getExcel_user_ids()) {
					GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
					if (user != null && !users.contains(user))
						users.add(user);
				}
			}
			return users;
		}

		// Module and message-type names: a table app's are "tableapp<app_id>", an iflow app's
		// "iflow<app_id>" ("iflow2<app_id>" for the newer kind), a hybrid app's "hybrid<module>", each
		// followed by "_<action>" for its message types, as the server's pushes carry them.
		public static String getTableAppModulePrefix() {
			return "tableapp";
		}

		public static String getIflowAppModulePrefix() {
			return "iflow";
		}

		@JSONField(serialize=false)
		public String getTableAppModule() {
			return getTableAppModulePrefix() + app_id;
		}

		@JSONField(serialize=false)
		public String getIflowAppModule() {
			return getIflowAppModulePrefix() + app_id;
		}

		@JSONField(serialize=false)
		public String getIflow2AppModule() {
			return "iflow2" + app_id;
		}

		private String hybridModule() {
			return "hybrid" + module;
		}

		@JSONField(serialize=false)
		public String getTableAppNoticeType() {
			return getTableAppModule() + "_notice";
		}

		@JSONField(serialize=false)
		public String getTableAppCommentType() {
			return getTableAppModule() + "_comment";
		}

		@JSONField(serialize=false)
		public String getTableAppUpdateType() {
			return getTableAppModule() + "_update";
		}

		@JSONField(serialize=false)
		public String getTableAppNewType() {
			return getTableAppModule() + "_new";
		}

		@JSONField(serialize=false)
		public String getTableAppDeleteType() {
			return getTableAppModule() + "_delete";
		}

		@JSONField(serialize=false)
		public String getTableAppCreateType() {
			return getTableAppModule() + "_create";
		}

		@JSONField(serialize=false)
		public String getTableItemUpdateModule() {
			return getTableAppModule() + "_item_update";
		}

		@JSONField(serialize=false)
		public String getIflowAppNoticeType() {
			return getIflowAppModule() + "_notice";
		}

		@JSONField(serialize=false)
		public String getIflowAppCommentType() {
			return getIflowAppModule() + "_comment";
		}

		@JSONField(serialize=false)
		public String getIflowAppUpdateType() {
			return getIflowAppModule() + "_update";
		}

		@JSONField(serialize=false)
		public String getIflowAppNewType() {
			return getIflowAppModule() + "_new";
		}

		@JSONField(serialize=false)
		public String getIflowAppNeedHandleType() {
			return getIflowAppModule() + "_need_handle";
		}

		@JSONField(serialize=false)
		public String getIflowAppHandledType() {
			return getIflowAppModule() + "_handled";
		}

		@JSONField(serialize=false)
		public String getIflowAppDeleteType() {
			return getIflowAppModule() + "_delete";
		}

		@JSONField(serialize=false)
		public String getIflowItemUpdateModule() {
			return getIflowAppModule() + "_item_update";
		}

		@JSONField(serialize=false)
		public String getHybridCommentType() {
			return hybridModule() + "_comment";
		}

		@JSONField(serialize=false)
		public String getHybridUpdateType() {
			return hybridModule() + "_update";
		}

		@JSONField(serialize=false)
		public String getHyBridAppNewType() {
			return hybridModule() + "_new";
		}

		@JSONField(serialize=false)
		public String getHybridNeedHandleType() {
			return hybridModule() + "_need_handle";
		}

		@JSONField(serialize=false)
		public String getHyBridHandledType() {
			return hybridModule() + "_handled";
		}

		@JSONField(serialize=false)
		public String getHyBridCreateType() {
			return hybridModule() + "_create";
		}

		/** The route that opens this app: its module for a hybrid app, else its app id. */
		@JSONField(serialize=false)
		public String getAppRouter() {
			return module.equals("") ? app_id : module;
		}

		@JSONField(serialize=false)
		public String getAppJumpUrl() {
			return app_url;
		}

		@JSONField(serialize=false)
		public String getSmartCoverIconUrl() {
			return icon_url;
		}

		@JSONField(serialize=false)
		public String getAddNewIconUrl() {
			return icon_url;
		}

		/** A folder groups other apps in folder_apps. */
		@JSONField(serialize=false)
		public boolean isFolder() {
			return type.equals("folder") || (folder_apps != null && !folder_apps.isEmpty());
		}
	}

	public static class ApplicationConfigList implements Serializable {
		private ArrayList<ApplicationConfigItem> shortcut_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> table_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> iflow2_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<ApplicationConfigItem> web_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<String> app_groups = new ArrayList<String>(Arrays.asList("工作协同", "销售管理", "办公流程", "自建应用"));
		private ArrayList<ApplicationConfigItem> delete_app_list = new ArrayList<ApplicationConfigItem>();
		private ArrayList<JobDoneFeedContent> job_done_feed_list = new ArrayList<JobDoneFeedContent>();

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

		public ArrayList<ApplicationConfigItem> getDelete_app_list() {
			return delete_app_list;
		}

		public void setDelete_app_list(ArrayList<ApplicationConfigItem> delete_app_list) {
			this.delete_app_list = delete_app_list;
		}

		public ArrayList<JobDoneFeedContent> getJob_done_feed_list() {
			return job_done_feed_list;
		}

		public void setJob_done_feed_list(ArrayList<JobDoneFeedContent> job_done_feed_list) {
			this.job_done_feed_list = job_done_feed_list;
		}
	}

	public static class InitConfigContent implements Serializable {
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

	public static class JobDoneFeedContent implements Serializable {
		private String id = "";
		private ArrayList<ShenpiCustomItemContent> excel_content_list = new ArrayList<ShenpiCustomItemContent>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public ArrayList<ShenpiCustomItemContent> getExcel_content_list() {
			return excel_content_list;
		}

		public void setExcel_content_list(ArrayList<ShenpiCustomItemContent> excel_content_list) {
			this.excel_content_list = excel_content_list;
		}
	}
}
