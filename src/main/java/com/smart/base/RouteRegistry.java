/*
 * Registers in-app route patterns against screen classes and turns a matched route into a concrete
 * screen launch. registerRoutes gives Router the application context, maps each pattern to an
 * activity class, and fills a map from a route's first path word to a display title, which
 * getTitles exposes. dispatchRoute receives the matched RouteParams and url and picks a branch by
 * the matched class. It normalises raw path parameters through emptyIfZero, toInt and isEnabled,
 * then starts the screen through ActivityNavigator on GroupsBaseActivity.topActivity.
 * syncShenpiConfig separately fetches a config list and stores it through ChatDataManager.
 */
package com.smart.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.search.LocalSearch;
import com.smart.activity.AboutActivity;
import com.smart.activity.AddContactOrMemberActivity;
import com.smart.activity.AiDocActivity;
import com.smart.activity.AnnouncementDetailActivity;
import com.smart.activity.AnnouncementListActivity;
import com.smart.activity.ApplicationDetailActivity;
import com.smart.activity.ApplicationTemplateActivity;
import com.smart.activity.CardCameraActivity;
import com.smart.activity.ChatActivity;
import com.smart.activity.ChooseProjectTabActivity;
import com.smart.activity.CompanyCheckInActivity;
import com.smart.activity.CompleteContactActivity;
import com.smart.activity.CreateAnnouncementActivity;
import com.smart.activity.CreateDepartmentActivity;
import com.smart.activity.CreateExcelActivity;
import com.smart.activity.CreateProjectActivity;
import com.smart.activity.CreateTaskActvityNew;
import com.smart.activity.CreateWorkplanActivity;
import com.smart.activity.CustomerServiceActivity;
import com.smart.activity.ExcelDetailActivity;
import com.smart.activity.ExcelTableActivity;
import com.smart.activity.FlowListActivity;
import com.smart.activity.GroupFilePicListActivity;
import com.smart.activity.GroupMemberManageActivity;
import com.smart.activity.GroupProjectListActivity;
import com.smart.activity.GroupTaskListActivity;
import com.smart.activity.GuideListActivity;
import com.smart.activity.HistoryFeedActivity;
import com.smart.activity.HomeMoreActivity;
import com.smart.activity.InviteLinkActivity;
import com.smart.activity.JobDetaiActivity;
import com.smart.activity.MyCalendarActivity;
import com.smart.activity.OrganizationActivity;
import com.smart.activity.PlanDetailActivity;
import com.smart.activity.ProjectDetailActivity;
import com.smart.activity.SearchMapActivity;
import com.smart.activity.SettingActivity;
import com.smart.activity.SettingGroupsActivity;
import com.smart.activity.SettingSaftyPrivacyActivity;
import com.smart.activity.SettingUserDetailActivity;
import com.smart.activity.SettingUserHabitActivity;
import com.smart.activity.SmartCoverActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.TaskActivity;
import com.smart.activity.UserExecutionActivity;
import com.smart.activity.UserFileActivity;
import com.smart.activity.UserInfoActivity;
import com.smart.activity.UserLogDetailActivity;
import com.smart.activity.VisitDemonstrationActivity;
import com.smart.activity.VoteActivity;
import com.smart.activity.WebAppActivity;
import com.smart.activity.WorkLogActivity;
import com.smart.activity.WorkPlanListActivity;
import com.smart.activity.WorkTimeCountBoardActivity;
import com.smart.activity.crm.CrmCompanyDetailActivity;
import com.smart.activity.crm.CrmCreateCompanyActivity;
import com.smart.activity.crm.CrmCreateCustomerActivity;
import com.smart.activity.crm.CrmCreateSaleTargetActivity;
import com.smart.activity.crm.CrmCreateSalesOpportunityActivity;
import com.smart.activity.crm.CrmCreateWorkRecordActivity;
import com.smart.activity.crm.CrmCustomerDetailActivity;
import com.smart.activity.crm.CrmCustomerListActivity;
import com.smart.activity.crm.CrmImportContactCustomerActivity;
import com.smart.activity.crm.CrmSaleTargetDetailActivity;
import com.smart.activity.crm.CrmSaleTargetListActivity;
import com.smart.activity.crm.CrmSalesOpportunityAllListActivity;
import com.smart.activity.crm.CrmSalesOpportunityDetailActivity;
import com.smart.activity.crm.CrmSalesOpportunityListActivity;
import com.smart.activity.crm.CrmUserCustomerListActivity;
import com.smart.activity.crm.CrmWorkRecordDetailActivity;
import com.smart.activity.crm.CrmWorkRecordListActivity;
import com.smart.activity.mail.MailListActivity;
import com.smart.content.ApplicationContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiConfigListContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.request.BareRequest;
import com.smart.request.RequestCallback;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Lazily created single instance whose only state is the titles map; the route patterns themselves
 * are registered on Router's instance, not kept here.
 */
public class RouteRegistry {

	/**
	 * Stays null until the first getInstance call; that call creates the instance and every later
	 * call reuses it.
	 */
	private static RouteRegistry instance = null;
	/**
	 * Keys are the first word of a route such as "project" or "job", and values are the labels
	 * shown for that section. The map stays empty until registerRoutes runs. Two keys can share
	 * one label, as "task" and "job" do.
	 */
	private HashMap<String, String> titles = new HashMap<String, String>();

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private RouteRegistry() {

	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static RouteRegistry getInstance() {
		if (instance == null) {
			instance = new RouteRegistry();
		}
		return instance;
	}

	/**
	 * Each pattern is made of literal words and ":name" placeholders, and the placeholder names
	 * are the keys dispatchRoute later reads from r.params. Several patterns share one class, for
	 * example the three iflow routes and WebAppActivity, so dispatchRoute inspects the url prefix
	 * to tell them apart. Running this twice calls map again for every pattern and puts the same
	 * title values back into titles.
	 */
	public void registerRoutes(Context appContext) {
		// The context is handed to Router before any pattern is mapped.
		Router.getInstance().setContext(appContext);

		Router.getInstance().map("project/create/:group_id/:is_transgroup", CreateProjectActivity.class);
		Router.getInstance().map("project/detail/:project_id", ProjectDetailActivity.class);
		Router.getInstance().map("project/alllist/:index", ChooseProjectTabActivity.class);
		Router.getInstance().map("project/list/:group_id/:is_fav/:index/:is_cross", GroupProjectListActivity.class);
		titles.put("project", "项目");

		Router.getInstance().map("workrecord/create/:group_id/:customer_id", CrmCreateWorkRecordActivity.class);
		Router.getInstance().map("workrecord/detail/:record_id", CrmWorkRecordDetailActivity.class);
		Router.getInstance().map("workrecord/list/:customer_id/:group_id/:user_id", CrmWorkRecordListActivity.class);
		titles.put("workrecord", "工作记录");

		// "shenpi" and "apply" are aliases that reach the same template and list screens. The
		// "app/..." routes reuse the table screens, and dispatchRoute branches on the "app/" url
		// prefix and a numeric type for them.
		Router.getInstance().map("shenpi/create/:template_id", ApplicationTemplateActivity.class);
		Router.getInstance().map("apply/create/:template_id", ApplicationTemplateActivity.class);
		Router.getInstance().map("shenpi/detail/:shenpi_id", ApplicationDetailActivity.class);
		Router.getInstance().map("shenpi/list/:index", FlowListActivity.class);
		Router.getInstance().map("apply/list/:id", FlowListActivity.class);
		Router.getInstance().map("app/list/:type/:app_id", ExcelTableActivity.class);
		Router.getInstance().map("app/create/:type/:app_id", CreateExcelActivity.class);
		titles.put("shenpi", "申请");
		titles.put("apply", "申请");

		Router.getInstance().map("customer/create/:customer_id", CrmCreateCustomerActivity.class);
		Router.getInstance().map("customer/detail/:customer_id", CrmCustomerDetailActivity.class);
		Router.getInstance().map("customer/alllist/:type", CrmCustomerListActivity.class);
		Router.getInstance().map("customer/list/:user_id/:type", CrmUserCustomerListActivity.class);
		titles.put("customer", "客户");

		Router.getInstance().map("opportunity/create/:customer_id", CrmCreateSalesOpportunityActivity.class);
		Router.getInstance().map("opportunity/detail/:id", CrmSalesOpportunityDetailActivity.class);
		Router.getInstance().map("opportunity/list/:customer_id/:salegoal_id", CrmSalesOpportunityListActivity.class);
		Router.getInstance().map("opportunity/alllist/:index/", CrmSalesOpportunityAllListActivity.class);
		titles.put("opportunity", "销售机会");

		Router.getInstance().map("salegoal/create/:index", CrmCreateSaleTargetActivity.class);
		Router.getInstance().map("salegoal/detail/:target_id", CrmSaleTargetDetailActivity.class);
		Router.getInstance().map("salegoal/list/:index", CrmSaleTargetListActivity.class);
		titles.put("salegoal", "销售目标");

		Router.getInstance().map("table/detail/:app_id/:item_id", ExcelDetailActivity.class);
		Router.getInstance().map("table/create/:app_id", CreateExcelActivity.class);
		Router.getInstance().map("table/list/:app_id", ExcelTableActivity.class);
		titles.put("table", "自建应用");

		// The task's initial text travels as a path segment, so it is limited to what fits in one
		// segment of the route.
		Router.getInstance().map("job/create/:user_id/:group_id/:project_id/:content", CreateTaskActvityNew.class);
		Router.getInstance().map("job/detail/:id", JobDetaiActivity.class);
		// Seven placeholders feed the GroupTaskList branch. That branch checks customer, group,
		// project and user ids in that order and, when all are absent, falls back to the task tabs
		// chosen by index.
		Router.getInstance().map("job/list/:index/:group_id/:customer_id/:project_id/:user_id/:task_count/:complete_count", GroupTaskListActivity.class);
		titles.put("task", "任务");
		titles.put("job", "任务");

		Router.getInstance().map("annouce/create", CreateAnnouncementActivity.class);
		Router.getInstance().map("annouce/list", AnnouncementListActivity.class);
		Router.getInstance().map("annouce/detail/:announcement_id", AnnouncementDetailActivity.class);
		titles.put("annouce", "公告");

		Router.getInstance().map("workplan/create", CreateWorkplanActivity.class);
		Router.getInstance().map("workplan/list", WorkPlanListActivity.class);
		Router.getInstance().map("workplan/detail/:workplan_id", PlanDetailActivity.class);
		titles.put("workplan", "工作计划");

		Router.getInstance().map("log/detail/:user_id/:group_id/:date", UserLogDetailActivity.class);
		Router.getInstance().map("log/list/:index", WorkLogActivity.class);
		titles.put("log", "日报");

		Router.getInstance().map("kaoqin/list/:is_create", CompanyCheckInActivity.class);
		Router.getInstance().map("kaoqin/create", CompanyCheckInActivity.class);
		titles.put("kaoqin", "考勤");

		// These two customer routes add no title of their own, because the "customer" key above
		// already covers them.
		Router.getInstance().map("customer/sweep/:add", CardCameraActivity.class);
		Router.getInstance().map("customer/add", CrmImportContactCustomerActivity.class);

		Router.getInstance().map("noviceguide/list", GuideListActivity.class);
		titles.put("noviceguide", "应用");

		Router.getInstance().map("customservice/list", CustomerServiceActivity.class);
		titles.put("customservice", "Orbitly客服");

		Router.getInstance().map("calendar/detail", MyCalendarActivity.class);
		titles.put("calendar", "日历");

		Router.getInstance().map("analysis/list", UserExecutionActivity.class);
		titles.put("analysis", "执行力");

		Router.getInstance().map("salesteam/list/:is_crm", OrganizationActivity.class);
		titles.put("salesteam", "销售团队");

		Router.getInstance().map("workboard/info", WorkTimeCountBoardActivity.class);
		titles.put("workboard", "工作板");

		Router.getInstance().map("csp/list/:id", VisitDemonstrationActivity.class);
		titles.put("csp", "工作板");

		Router.getInstance().map("crmcompany/detail/:crm_company_id", CrmCompanyDetailActivity.class);
		Router.getInstance().map("crmcompany/create", CrmCreateCompanyActivity.class);
		titles.put("crmcompany", "crm公司");

		// All three iflow routes open a web page. dispatchRoute builds the page address from the
		// app id, the session user id and the token, not from the ":url" placeholder.
		Router.getInstance().map("iflow/create/:app_id", WebAppActivity.class);
		Router.getInstance().map("iflow/list/:app_id/:name", WebAppActivity.class);
		Router.getInstance().map("iflow/detail/:app_id/:url", WebAppActivity.class);
		titles.put("iflow", "自建流程");

		Router.getInstance().map("group/create/:group_id", CreateDepartmentActivity.class);
		Router.getInstance().map("group/detail/:group_id", SettingGroupsActivity.class);
		Router.getInstance().map("group/member/:group_id", GroupMemberManageActivity.class);
		titles.put("group", "部门");

		Router.getInstance().map("history/list", HistoryFeedActivity.class);
		titles.put("history", "历史动态");

		Router.getInstance().map("mate/create/:group_id", AddContactOrMemberActivity.class);
		Router.getInstance().map("mate/detail/:user_id", UserInfoActivity.class);
		titles.put("mate", "同事");

		Router.getInstance().map("msg/create/:is_secret/:user_id/:group_id/:content", ChatActivity.class);
		titles.put("msg", "消息");

		Router.getInstance().map("set/detail", HomeMoreActivity.class);
		Router.getInstance().map("set/password/:is_change", SettingActivity.class);
		Router.getInstance().map("set/info/:user_id", SettingUserDetailActivity.class);
		Router.getInstance().map("set/bind_account", CompleteContactActivity.class);
		Router.getInstance().map("set/habit", SettingUserHabitActivity.class);
		Router.getInstance().map("set/safe", SettingSaftyPrivacyActivity.class);
		Router.getInstance().map("set/about", AboutActivity.class);
		titles.put("set", "设置");

		Router.getInstance().map("file/list/:target_id/:type/:index/:file_name", GroupFilePicListActivity.class);
		Router.getInstance().map("file/alllist", UserFileActivity.class);
		titles.put("file", "文件");

		Router.getInstance().map("email/list/:user_id", MailListActivity.class);
		Router.getInstance().map("email/alllist/:index", MailListActivity.class);
		titles.put("email", "邮箱");

		Router.getInstance().map("workrecord/sign_in/:is_creatework", SearchMapActivity.class);
		titles.put("call", "电话");

		// Despite the class, this route opens no VoteActivity screen. The VoteActivity branch in
		// dispatchRoute collects phone numbers for the nickname and shows a list to dial from.
		Router.getInstance().map("call/user/:nickname/:user_id", VoteActivity.class);
		titles.put("aiguide", "示例");


		Router.getInstance().map("aiguide/detail", AiDocActivity.class);
		// The dispatch branch for InviteLinkActivity shows a URL entry dialog in place of the
		// activity.
		Router.getInstance().map("dev/set/:url", InviteLinkActivity.class);

		// These three routes share SmartCoverTabActivity. dispatchRoute switches a tab in an
		// already open parent instead of starting a new one.
		Router.getInstance().map("workmate/list/:index", SmartCoverTabActivity.class);
		Router.getInstance().map("organization/list/:index", SmartCoverTabActivity.class);
		Router.getInstance().map("application/list/:index", SmartCoverTabActivity.class);

		titles.put("workmate", "同事");
		titles.put("organization", "组织架构");
		titles.put("application", "应用");
	}

	/**
	 * Picks a launch by comparing the matched activity class with ==. A class with no branch here
	 * is started plainly; a null top activity opens nothing. Parameters equal to "0" count as absent, via
	 * emptyIfZero, toInt and isEnabled.
	 */
	public void dispatchRoute(Router.RouteParams r, String url) {
		if (GroupsBaseActivity.topActivity == null) 
			return;

		// Each branch compares class identity with ==, and each class appears in only one branch.
		// The order of branches therefore matters only for the final cls != null fallback, which
		// must stay last.
		Class cls = r.options.getActivityClass();
		if (cls == CreateProjectActivity.class) {
			// Returns without opening anything when the access check returns false. The other
			// guarded branches below use the same early return.
			if (!com.smart.base.CommonUtils.checkProfessionalAccess((Activity) GroupsBaseActivity.topActivity, (String) null))
				return;

			String group_id = r.params.get("group_id");
			String is_transgroup = r.params.get("is_transgroup");
			group_id = emptyIfZero(group_id);
			// Any value other than null or "0" counts as true, so "1", "yes" and even "false" all
			// enable the cross-group flag.
			boolean is_transgroup_bool = isEnabled(is_transgroup);

			ActivityNavigator.startCreateProject(GroupsBaseActivity.topActivity, group_id, is_transgroup_bool);
		} else if (cls == ProjectDetailActivity.class) {
			String project_id = r.params.get("project_id");
			project_id = emptyIfZero(project_id);

			ActivityNavigator.startProjectDetail(GroupsBaseActivity.topActivity, project_id);
		} else if (cls == CrmCreateWorkRecordActivity.class) {
			if (!com.smart.base.CommonUtils.checkProfessionalOrCrmAccess(GroupsBaseActivity.topActivity, ""))
				return;

			String group_id = r.params.get("group_id");
			String customer_id = r.params.get("customer_id");

			group_id = emptyIfZero(group_id);
			customer_id = emptyIfZero(customer_id);

			ActivityNavigator.startCrmCreateWorkRecord(GroupsBaseActivity.topActivity, group_id, customer_id, "", "", "");
		} else if (cls == CrmWorkRecordDetailActivity.class) {
			String record_id = r.params.get("record_id");
			record_id = emptyIfZero(record_id);

			ActivityNavigator.startCrmWorkRecordDetail(GroupsBaseActivity.topActivity, record_id);
		} else if (cls == CrmWorkRecordListActivity.class) {
			String customer_id = r.params.get("customer_id");
			String group_id = r.params.get("group_id");
			String user_id = r.params.get("user_id");

			customer_id = emptyIfZero(customer_id);
			group_id = emptyIfZero(group_id);
			user_id = emptyIfZero(user_id);

			// The last non-empty id wins, so user beats group, which beats customer, and 3 means
			// none was given. Example: customer_id "5", group_id "0", user_id "9". The customer
			// check sets 0, the group check is skipped because "0" became "", and the user check
			// sets 1, so firstNonEmpty then picks "9".
			int source = 3;
			if (!customer_id.equals(""))
				source = 0;
			if (!group_id.equals(""))
				source = 2;
			if (!user_id.equals(""))
				source = 1;

			// The id is taken in user, group, customer order, matching the source. Every argument is non-null here
			// because emptyIfZero never returns null.
			String id = firstNonEmpty(user_id, group_id, customer_id);

			ActivityNavigator.startCrmWorkRecordList(GroupsBaseActivity.topActivity, source, id);
		} else if (cls == ApplicationTemplateActivity.class) {
			if (! com.smart.base.CommonUtils.checkProfessionalAccess(GroupsBaseActivity.topActivity, ""))
				return;

			String template_id = r.params.get("template_id");
			template_id = emptyIfZero(template_id);

			// A template id opens the create form for that template directly. Without one, the
			// template picker opens so the user can choose a template first.
			if (!template_id.equals("")) {
				ActivityNavigator.startCreateApplication((Activity) GroupsBaseActivity.topActivity, (String) null,
						template_id, (String) null, (ApplicationContent.ApplicationWrapper) null);
			} else {
				ActivityNavigator.startApplicationTemplate(GroupsBaseActivity.topActivity);
			}
		} else if (cls == ApplicationDetailActivity.class) {
			String shenpi_id = r.params.get("shenpi_id");
			shenpi_id = emptyIfZero(shenpi_id);

			ActivityNavigator.startApplicationDetail(GroupsBaseActivity.topActivity, shenpi_id);
		} else if (cls == SmartCoverTabActivity.class) {
			// Acts only when the top activity is hosted inside a SmartCoverTabActivity parent.
			// Otherwise this branch does nothing and no new screen starts.
			SmartCoverTabActivity parentActivity = null;
			if (GroupsBaseActivity.topActivity != null) {
				Activity parent = GroupsBaseActivity.topActivity.getParent();
				if (parent instanceof SmartCoverTabActivity) {
					parentActivity = (SmartCoverTabActivity)parent;
				}
			}
			if (parentActivity != null) {
				// Compares the whole url with equals, so a tab opens only when url is exactly one
				// of these three strings. Any other value leaves the current tab in place.
				if (url.equals("workmate/list")) {
					parentActivity.openTab(com.smart.base.AppConstants.TAB_TAG_TONGSHI, 1);
				} else if (url.equals("organization/list")) {
					parentActivity.openTab(com.smart.base.AppConstants.TAB_TAG_TONGSHI, 2);
				} else if (url.equals("application/list")) {
					parentActivity.openTab(com.smart.base.AppConstants.TAB_TAG_APPLICATION, 1);
				}
			}
		} else if (cls == CrmCustomerDetailActivity.class) {
			String customer_id = r.params.get("customer_id");
			customer_id = emptyIfZero(customer_id);

			ActivityNavigator.startCrmCustomerDetail(GroupsBaseActivity.topActivity, customer_id);
		} else if (cls == CrmCustomerListActivity.class) {
			String type = r.params.get("type");

			// An absent or "0" type becomes "全部", and "1" becomes "最近生日". Any other value is
			// passed through unchanged as the filter label.
			type = emptyIfZero(type);
			if (type.equals(""))
				type = "全部";
			if (type.equals("1"))
				type = "最近生日";

			ActivityNavigator.startCrmCustomerList(GroupsBaseActivity.topActivity, type);
		} else if (cls == CrmCreateSalesOpportunityActivity.class) {
			if (! com.smart.base.CommonUtils.checkCrmAccess(GroupsBaseActivity.topActivity, ""))
				return;

			String customer_id = r.params.get("customer_id");
			customer_id = emptyIfZero(customer_id);

			ActivityNavigator.startCrmCreateSalesOpportunity(GroupsBaseActivity.topActivity, customer_id);
		} else if (cls == CrmCreateSaleTargetActivity.class) {
			if (! com.smart.base.CommonUtils.checkCrmAccess(GroupsBaseActivity.topActivity, ""))
				return;

			ActivityNavigator.startCrmCreateSaleTarget(GroupsBaseActivity.topActivity);
		} else if (cls == CrmSalesOpportunityDetailActivity.class) {
			String id = r.params.get("id");
			id = emptyIfZero(id);

			ActivityNavigator.startCrmSalesOpportunityDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == CrmSalesOpportunityListActivity.class) {
			String customer_id = r.params.get("customer_id");
			String salegoal_id = r.params.get("salegoal_id");

			customer_id = emptyIfZero(customer_id);
			salegoal_id = emptyIfZero(salegoal_id);

			// A customer id wins and opens the list in mode 1. Otherwise a sale goal id opens it
			// in mode 2. When both are absent, nothing is started.
			if (!customer_id.equals("")) {
				ActivityNavigator.startCrmSalesOpportunityList(GroupsBaseActivity.topActivity, customer_id, 1);
			} else if (!salegoal_id.equals("")) {
				ActivityNavigator.startCrmSalesOpportunityList(GroupsBaseActivity.topActivity, salegoal_id, 2);
			}
		} else if (cls == CrmSaleTargetDetailActivity.class) {
			String id = r.params.get("target_id");
			id = emptyIfZero(id);

			ActivityNavigator.startCrmSaleTargetDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == ExcelDetailActivity.class) {
			String app_id = r.params.get("app_id");
			String item_id = r.params.get("item_id");

			app_id = emptyIfZero(app_id);
			item_id = emptyIfZero(item_id);

			ActivityNavigator.startExcelDetail(GroupsBaseActivity.topActivity, app_id, item_id);
		} else if (cls == CreateExcelActivity.class) {
			// "app/create" routes choose the screen by numeric type. Type 3 opens the table create
			// form, 6 opens the application create or template flow, and 7 opens a web page. Any
			// other type opens nothing. Non-"app/" routes such as "table/create" always open the
			// table create form.
			if (url.startsWith("app/create")) {
				String type = r.params.get("type");
				int type_int = toInt(type);
				if (type_int == 3) {
					String app_id = r.params.get("app_id");
					app_id = emptyIfZero(app_id);
					ActivityNavigator.startCreateExcel((Activity) GroupsBaseActivity.topActivity, app_id,
							(ExcelAppModuleContent) null, false);
				} else if (type_int == 6) {
					String app_id = r.params.get("app_id");
					app_id = emptyIfZero(app_id);
					if (!app_id.equals("")) {
						ActivityNavigator.startCreateApplication((Activity) GroupsBaseActivity.topActivity, (String) null,
								app_id, (String) null, (ApplicationContent.ApplicationWrapper) null);
					} else {
						ActivityNavigator.startApplicationTemplate(GroupsBaseActivity.topActivity);
					}
				} else if (type_int == 7) {
					String app_id = r.params.get("app_id");
					app_id = emptyIfZero(app_id);

					// The address is the web base URL followed by "/createApp/list/", the app id,
					// the user id and the token, joined by "/". Example: app id "42", user "7" and
					// token "t" give base + "/createApp/list/42/7/t".
					ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity,
							com.smart.base.CommonUtils.getWebBaseUrl() + "/createApp/list/" + app_id + "/"
									+ com.smart.base.UserSession.getUserId() + "/"
									+ com.smart.base.UserSession.getToken(), "", "7", app_id, false);
				}
			} else {
				String app_id = r.params.get("app_id");
				app_id = emptyIfZero(app_id);

				ActivityNavigator.startCreateExcel((Activity) GroupsBaseActivity.topActivity, app_id,
						(ExcelAppModuleContent) null, false);
			}
		} else if (cls == ExcelTableActivity.class) {
			// Mirrors the create branch for list routes: type 3 opens a table list, 6 the flow
			// list, and 7 the web list. "table/list" routes skip the type check and always open
			// the table list.
			if (url.startsWith("app/list")) {
				String type = r.params.get("type");
				int type_int = toInt(type);
				if (type_int == 3) {
					String app_id = r.params.get("app_id");
					app_id = emptyIfZero(app_id);
					ActivityNavigator.startExcelTable(GroupsBaseActivity.topActivity, app_id);
				} else if (type_int == 6) {
					String index = r.params.get("index");
					int index_int = toInt(index);
					// Limits the flow list tab to 0 or 1, so "5" becomes 1.
					if (index_int > 1)
						index_int = 1;
					ActivityNavigator.startFlowList(GroupsBaseActivity.topActivity, index_int);
				} else if (type_int == 7) {
					String app_id = r.params.get("app_id");
					String name = r.params.get("name");
					app_id = emptyIfZero(app_id);
					name = emptyIfZero(name);

					ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity,
							com.smart.base.CommonUtils.getWebBaseUrl() + "/createApp/list/" + app_id + "/"
							+ com.smart.base.UserSession.getUserId() + "/"
							+ com.smart.base.UserSession.getToken(), name, "7", app_id, false);
				}
			} else {
				String app_id = r.params.get("app_id");
				app_id = emptyIfZero(app_id);
				ActivityNavigator.startExcelTable(GroupsBaseActivity.topActivity, app_id);
			}
		} else if (cls == JobDetaiActivity.class) {
			String id = r.params.get("id");
			id = emptyIfZero(id);
			ActivityNavigator.startJobDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == GroupTaskListActivity.class) {
			// Both counts end as "0" when absent or "0", so the list screen always receives a
			// numeric string.
			String task_count = emptyIfZero(r.params.get("task_count"));
			if (task_count.equals("")) {
				task_count = "0";
			}
			String complete_count = emptyIfZero(r.params.get("complete_count"));
			if (complete_count.equals("")) {
				complete_count = "0";
			}
			String index = r.params.get("index");
			boolean isRunTask = isEnabled(index);

			String group_id = r.params.get("group_id");
			String customer_id = r.params.get("customer_id");
			String project_id = r.params.get("project_id");
			String p2p_id = r.params.get("user_id");

			group_id = emptyIfZero(group_id);
			customer_id = emptyIfZero(customer_id);
			project_id = emptyIfZero(project_id);
			p2p_id = emptyIfZero(p2p_id);

			// Precedence runs customer, then group, then project, then user. In the project and
			// user branches group_id is always "", because a non-empty group would have been taken
			// by the earlier branch.
			if (!customer_id.equals("")) {
				ActivityNavigator.startGroupTaskList(GroupsBaseActivity.topActivity, "customer_" + customer_id,
						task_count, complete_count);
			} else if (!group_id.equals("")) {
				ActivityNavigator.startGroupTaskList(GroupsBaseActivity.topActivity, group_id, task_count, complete_count);
			} else if (!project_id.equals("")) {
				ActivityNavigator.startGroupTaskList(GroupsBaseActivity.topActivity, group_id, "project_" + project_id,
						task_count, complete_count, isRunTask);
			} else if (!p2p_id.equals("")) {
				ActivityNavigator.startGroupTaskList(GroupsBaseActivity.topActivity, group_id, "p2p_" + p2p_id,
						task_count, complete_count, isRunTask);
			} else {
				// Route index 0 to 3 becomes task tab 1 to 4, capped at 4. Example: "2" gives 3,
				// and "9" gives 10 and is then capped to 4.
				int index_int = toInt(index) + 1;
				if (index_int > 4)
					index_int = 4;

				ActivityNavigator.startTask(GroupsBaseActivity.topActivity, index_int);
			}
		} else if (cls == AnnouncementDetailActivity.class) {
			String id = r.params.get("announcement_id");
			id = emptyIfZero(id);
			ActivityNavigator.startAnnouncementDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == PlanDetailActivity.class) {
			String id = r.params.get("workplan_id");
			id = emptyIfZero(id);
			ActivityNavigator.startPlanDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == VisitDemonstrationActivity.class) {
			String id = r.params.get("id");
			id = emptyIfZero(id);
			ActivityNavigator.startVisitDemonstration(VisitDemonstrationActivity.topActivity, id);
		} else if (cls == CrmCreateCustomerActivity.class) {
			if (!com.smart.base.CommonUtils.checkProfessionalAccess(GroupsBaseActivity.topActivity, ""))
				return;

			String id = r.params.get("customer_id");
			id = emptyIfZero(id);
			ActivityNavigator.startCrmCreateCustomer(GroupsBaseActivity.topActivity, id);
		} else if (cls == UserLogDetailActivity.class) {
			String user_id = r.params.get("user_id");
			String group_id = r.params.get("group_id");

			user_id = emptyIfZero(user_id);
			group_id = emptyIfZero(group_id);

			// Only the first non-empty of user and group is passed, so a user id hides any group
			// id.
			String id = firstNonEmpty(user_id, group_id);

			String date = r.params.get("date");
			DateTime date_obj = null;
			// If constructing the DateTime throws, today's date in the device's default time zone
			// is used, so the detail screen always receives a date.
			try {
				date_obj = new DateTime(date);
			} catch (Exception e) {
				date_obj = DateTime.today(TimeZone.getDefault());
			}

			ActivityNavigator.startUserLogDetail(GroupsBaseActivity.topActivity, id, date_obj);
		} else if (cls == OrganizationActivity.class) {
			String is_crm = r.params.get("is_crm");
			if (isEnabled(is_crm)) {
				ActivityNavigator.startOrganization(GroupsBaseActivity.topActivity, true);
			} else {
				ActivityNavigator.startOrganization(GroupsBaseActivity.topActivity, false);
			}
		} else if (cls == CompanyCheckInActivity.class) {
			String is_create = r.params.get("is_create");
			boolean isCreate = isEnabled(is_create);
			ActivityNavigator.startCompanyCheckIn(GroupsBaseActivity.topActivity,isCreate);
		} else if (cls == CrmCompanyDetailActivity.class) {
			String id = r.params.get("crm_company_id");
			id = emptyIfZero(id);
			ActivityNavigator.startCrmCompanyDetail(GroupsBaseActivity.topActivity, id);
		} else if (cls == CreateTaskActvityNew.class) {
			if (!com.smart.base.CommonUtils.checkProfessionalAccess((Activity) GroupsBaseActivity.topActivity, (String) null))
				return;

			String group_id = r.params.get("group_id");
			String user_id = r.params.get("user_id");
			String project_id = r.params.get("project_id");
			String content = r.params.get("content");

			group_id = emptyIfZero(group_id);
			user_id = emptyIfZero(user_id);
			project_id = emptyIfZero(project_id);
			content = emptyIfZero(content);

			// With neither a group nor a project in the route, the form is seeded from
			// SmartCoverActivity's current group, project and customer. Its start and end times
			// are set one and two hours ahead. Otherwise the router variant is used with the
			// route's ids and false as its last argument.
			if (group_id.equals("") && project_id.equals("")) {
				ActivityNavigator.startCreateTask(GroupsBaseActivity.topActivity, user_id,
						SmartCoverActivity.currentGroupId, SmartCoverActivity.currentProjectId,
						SmartCoverActivity.currentCustomerId,
						com.smart.base.CommonUtils.getOneHourLater(), com.smart.base.CommonUtils.getTwoHoursLater(),
						content, true);
			} else {
				ActivityNavigator.startCreateTaskFromRouter(GroupsBaseActivity.topActivity, user_id, group_id, project_id, "",
						content, false);
			}
		} else if (cls == WebAppActivity.class) {
			// Chooses the page by url prefix. "iflow/detail" matches none of the calls below and
			// starts nothing.
			if (url.startsWith("iflow/create")) {
				String app_id = r.params.get("app_id");
				app_id = emptyIfZero(app_id);

				ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity,
						com.smart.base.CommonUtils.getWebBaseUrl() + "/createApp/list/" + app_id + "/"
								+ com.smart.base.UserSession.getUserId() + "/"
								+ com.smart.base.UserSession.getToken(), "", "7", app_id, false);
			} else if (url.startsWith("iflow/list")) {
				String app_id = r.params.get("app_id");
				String name = r.params.get("name");
				
				app_id = emptyIfZero(app_id);
				name = emptyIfZero(name);

				ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity,
						com.smart.base.CommonUtils.getWebBaseUrl() + "/createApp/list/" + app_id + "/"
						+ com.smart.base.UserSession.getUserId() + "/"
						+ com.smart.base.UserSession.getToken(), name, "7", app_id, false);
			} else if (url.startsWith("iflow/detail")) {

			}
		} else if (cls == CreateDepartmentActivity.class) {
			String group_id = r.params.get("group_id");
			group_id = emptyIfZero(group_id);
			ActivityNavigator.startCreateDepartment(GroupsBaseActivity.topActivity, group_id);
		} else if (cls == TaskActivity.class) {
			String index = r.params.get("index");
			// Index 0 to 3 maps to tab 1 to 4, with anything above capped at 4, as in the task
			// list fallback.
			int index_int = toInt(index) + 1;
			if (index_int > 4)
				index_int = 4;

			ActivityNavigator.startTask(GroupsBaseActivity.topActivity, index_int);
		} else if (cls == ChooseProjectTabActivity.class) {
			String index = r.params.get("index");
			int index_int = toInt(index);
			if (index_int > 1) {
				index_int = 1;
			}
			ActivityNavigator.startChooseProjectTab(GroupsBaseActivity.topActivity, index_int);
		} else if (cls == CrmSaleTargetListActivity.class) {
			String index = r.params.get("index");
			int index_int = toInt(index);
			// Caps the tab at 2, so "7" gives 2 while 0, 1 and 2 pass through unchanged.
			if (index_int > 2)
				index_int = 2;

			ActivityNavigator.startCrmSaleTargetList(GroupsBaseActivity.topActivity, index_int);
		} else if (cls == CrmSalesOpportunityAllListActivity.class) {
			String id = r.params.get("target_id");
			id = emptyIfZero(id);
			String index = r.params.get("index");
			int index_int = toInt(index);
			if (index_int > 2)
				index_int = 2;

			ActivityNavigator.startCrmSalesOpportunityAllList(GroupsBaseActivity.topActivity, id, index_int);
		} else if (cls == FlowListActivity.class) {
			String index = r.params.get("index");
			int index_int = toInt(index);
			// Values above 2 fall back to 1, not to 2. Example: "5" gives 1, while "2" stays 2.
			if (index_int > 2)
				index_int = 1;

			ActivityNavigator.startFlowList(GroupsBaseActivity.topActivity, index_int);
		} else if (cls == WorkLogActivity.class) {
			String index = r.params.get("index");
			int index_int = toInt(index);
			if (index_int > 1)
				index_int = 1;

			ActivityNavigator.startWorkLog(GroupsBaseActivity.topActivity, index_int);
		} else if (cls == GroupFilePicListActivity.class) {
			String target_id = r.params.get("target_id");
			String type = r.params.get("type");
			String file_name =  r.params.get("file_name");
			String index =  r.params.get("index");

			target_id = emptyIfZero(target_id);
			type = emptyIfZero(type);
			file_name = emptyIfZero(file_name);

			int index_int = toInt(index);
			if (index_int > 1)
				index_int = 1;

			// The folder kind decides what is opened. A p2p folder is opened by prefixed id and
			// tab index. The group, shared, project, personal and customer kinds each get a folder
			// descriptor marked viewable. Any other type opens nothing.
			if (type.equals(com.smart.base.AppConstants.TYPE_P2P)) {
				String p2p_id = "p2p_" + target_id;
				ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, p2p_id, index_int);
			} else if (type.equals(com.smart.base.AppConstants.TYPE_GROUP)) {
				VisitFileGroupListContent.VisitFileGroupContent item_content
				= new VisitFileGroupListContent.VisitFileGroupContent();;
				// The group must be known locally. When findGroupInfo returns null, nothing is
				// opened.
				GroupInfoContent.GroupInfo ginfo = com.smart.service.ChatDataManager.getInstance().findGroupInfo(target_id);
				if (ginfo != null) {
					item_content.setId(ginfo.getGroup_id());
					item_content.setFolder_name(ginfo.getGroup_name());
					item_content.setFolder_special(com.smart.base.AppConstants.TYPE_GROUP);
					item_content.setCan_view("1");
					ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, item_content);
				}
			} else if (type.equals(com.smart.base.AppConstants.TYPE_SHARED)) {
				VisitFileGroupListContent.VisitFileGroupContent item_content
				= new VisitFileGroupListContent.VisitFileGroupContent();;
				// Shared and personal folders use fixed ids from AppConstants, so only the name
				// comes from the route and target_id is ignored.
				item_content.setId(com.smart.base.AppConstants.SHARED_FOLDER_ID);
				item_content.setFolder_name(file_name);
				item_content.setFolder_special(com.smart.base.AppConstants.TYPE_SHARED);
				item_content.setCan_view("1");
				ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, item_content);
			} else if (type.equals(com.smart.base.AppConstants.TYPE_PROJECT)) {
				VisitFileGroupListContent.VisitFileGroupContent item_content
				= new VisitFileGroupListContent.VisitFileGroupContent();;
				item_content.setId(target_id);
				item_content.setFolder_name(file_name);
				item_content.setFolder_special(com.smart.base.AppConstants.TYPE_PROJECT);
				item_content.setCan_view("1");
				ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, item_content);
			} else if (type.equals(com.smart.base.AppConstants.TYPE_PERSONAL)) {
				VisitFileGroupListContent.VisitFileGroupContent item_content
				= new VisitFileGroupListContent.VisitFileGroupContent();;
				item_content.setId(com.smart.base.AppConstants.PRIVATE_FOLDER_ID);
				item_content.setFolder_name(file_name);
				item_content.setFolder_special(com.smart.base.AppConstants.TYPE_PERSONAL);
				item_content.setCan_view("1");
				ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, item_content);
			} else if (type.equals(com.smart.base.AppConstants.TYPE_CUSTOMER)) {
				VisitFileGroupListContent.VisitFileGroupContent item_content
				= new VisitFileGroupListContent.VisitFileGroupContent();;
				item_content.setId(target_id);
				item_content.setFolder_name(file_name);
				item_content.setFolder_special(com.smart.base.AppConstants.TYPE_CUSTOMER);
				item_content.setCan_view("1");
				ActivityNavigator.startGroupFilePicList(GroupsBaseActivity.topActivity, item_content);
			}
		} else if (cls == AddContactOrMemberActivity.class) {
			String id = r.params.get("group_id");
			id = emptyIfZero(id);
			ActivityNavigator.startAddMemberToGroup(GroupsBaseActivity.topActivity, id);
		} else if (cls == UserInfoActivity.class) {
			String id = r.params.get("user_id");
			id = emptyIfZero(id);
			ActivityNavigator.startUserInfo(GroupsBaseActivity.topActivity, id);
		} else if (cls == SettingGroupsActivity.class) {
			String group_id = r.params.get("group_id");
			group_id = emptyIfZero(group_id);
			ActivityNavigator.startGroupSetting(GroupsBaseActivity.topActivity, group_id);
		} else if (cls == GroupMemberManageActivity.class) {
			String group_id = r.params.get("group_id");
			group_id = emptyIfZero(group_id);
			
			ActivityNavigator.startGroupMemberManage(GroupsBaseActivity.topActivity, group_id, false);
		} else if (cls == ChatActivity.class) {
			String is_secret = r.params.get("is_secret");
			String group_id = r.params.get("group_id");
			String user_id = r.params.get("user_id");
			String content = r.params.get("content");
			group_id = emptyIfZero(group_id);
			user_id = emptyIfZero(user_id);
			content = emptyIfZero(content);
			
			// A secret chat goes straight to the given user. Without a user, it opens the group
			// user picker with request code 19, preselecting the current user when that user is
			// found.
			if (isEnabled(is_secret)) {
				if (user_id.equals("")) {
					ArrayList<GroupInfoContent.GroupUser> checked_user_list = new ArrayList <GroupInfoContent.GroupUser> ();
					GroupInfoContent.GroupUser guser = com.smart.service.ChatDataManager.getInstance().getGroupUser(GroupsBaseActivity.currentUser.getId());
	
					if (guser != null) {
						checked_user_list.add(guser);
					}
					ActivityNavigator.startSelectGroupUser(GroupsBaseActivity.topActivity, 19, "",
							checked_user_list);
				} else {
					ActivityNavigator.startPrivateChat(GroupsBaseActivity.topActivity, user_id);
				}
			} else {	
				// A group id takes priority over a user id. Either one is opened only if
				// ChatDataManager finds it, and the route's content is passed as the prefilled
				// message.
				if (!TextUtils.isEmpty(group_id)) {
					GroupInfoContent.GroupInfo ginfo = com.smart.service.ChatDataManager.getInstance().findGroupInfo(group_id);
					if (ginfo != null) {
						ActivityNavigator.startChatWithContent((Activity) GroupsBaseActivity.topActivity, ginfo.getGroup_id(),
								ginfo.getGroup_name(), (GroupFileListContent.GroupFileContent) null, "", content);
					}
				} else if (!TextUtils.isEmpty(user_id)) {
					GroupInfoContent.GroupUser guser = com.smart.service.ChatDataManager.getInstance().getGroupUser(user_id);
					if (guser != null) {
						ActivityNavigator.startChatWithContent((Activity) GroupsBaseActivity.topActivity, "p2p_" + guser.getUser_id(),
								guser.getNickname(), (GroupFileListContent.GroupFileContent) null, "", content);
					}
				} else {
					// With neither a group nor a user, the same picker used for secret chats is
					// shown.
					ArrayList<GroupInfoContent.GroupUser> checked_user_list = new ArrayList <GroupInfoContent.GroupUser> ();
					GroupInfoContent.GroupUser guser = com.smart.service.ChatDataManager.getInstance().getGroupUser(GroupsBaseActivity.currentUser.getId());
					if (guser != null) {
						checked_user_list.add(guser);
					}
					
					ActivityNavigator.startSelectGroupUser(GroupsBaseActivity.topActivity, 19, "", checked_user_list);
				}
			}
		} else if (cls == SettingActivity.class) {
			// Always opens settings with true, whatever value is_change holds in the route.
			ActivityNavigator.startSetting(GroupsBaseActivity.topActivity, true);
		} else if (cls == SettingUserDetailActivity.class) {
			String user_id = r.params.get("user_id");
			user_id = emptyIfZero(user_id);
			
			boolean is_self = false;

			// With no user id, the current user's details are shown and is_self is set. The
			// looked-up user may still be null and is passed on as it is.
			if (user_id.equals("")) {
				user_id = GroupsBaseActivity.currentUser.getId();
				is_self = true;
			}
			
			GroupInfoContent.GroupUser g_user = com.smart.service.ChatDataManager.getInstance().getGroupUser(user_id);
			
			ActivityNavigator.startSettingUserDetail(GroupsBaseActivity.topActivity, g_user, null, is_self);
		} else if (cls == CrmUserCustomerListActivity.class) {
			String user_id = r.params.get("user_id");
			user_id = emptyIfZero(user_id);
			
			String type = r.params.get("type");
			int type_int = toInt(type);
			
			// Type 0, which covers an absent value or "0", becomes 1, so the list never opens with
			// type 0.
			if (type_int == 0)
				type_int = 1;

			ActivityNavigator.startCrmUserCustomerList(GroupsBaseActivity.topActivity, user_id, type_int);
		} else if (cls == SearchMapActivity.class) {
			// Always passes true, whatever value is_creatework holds in the route.
			ActivityNavigator.startSearchMapForRecord(GroupsBaseActivity.topActivity, true);
		} else if (cls == InviteLinkActivity.class) {
			AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(
					GroupsBaseActivity.topActivity, "非开发人员请勿填写");
			View layout = DialogUtils2.createTextEntryView(GroupsBaseActivity.topActivity);
			dialog.setView(layout);
			final EditText input = (EditText) layout.findViewById(R.id.dialog_edit);
			dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String invite_url = input.getText().toString().trim();

					// Positive and negative buttons on AlertDialog dismiss the dialog after their
					// listener runs. Empty input therefore shows the toast and closes without
					// saving anything.
					if ("".equals(invite_url)) {
						com.smart.base.CommonUtils.showToast("请输入Url",
								10);
					} else {
						com.smart.base.AppSettings.setFlowDevUrl(invite_url);
						com.smart.base.CommonUtils.hideKeyboard(GroupsBaseActivity.topActivity, input);
					}
				}
			});
			dialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					com.smart.base.CommonUtils
							.hideKeyboard(GroupsBaseActivity.topActivity, input);
				}
			});
			dialog.show();
		} else if (cls == MailListActivity.class) {
			if (url.startsWith("email/list")) {
				String user_id = r.params.get("user_id");
				// The user id is looked up raw, without emptyIfZero, and nothing happens when no
				// such user is found. A found user gets a new message addressed with their
				// nickname and email.
				GroupInfoContent.GroupUser g_user = com.smart.service.ChatDataManager.getInstance().getGroupUser(user_id);
				if (g_user != null) {
					EmailSender d = new EmailSender(GroupsBaseActivity.topActivity, g_user.getNickname(),
							g_user.getEmail());
					d.send();
				}
			} else {
				String index = r.params.get("index");
				int index_int = toInt(index);
				if (index_int > 2) {}

				openInbox(GroupsBaseActivity.topActivity);
			}
		} else if (cls == GroupProjectListActivity.class) {
			String group_id = r.params.get("group_id");
			group_id = emptyIfZero(group_id);

			String is_fav = r.params.get("is_fav");
			boolean is_fav_bool = isEnabled(is_fav);

			String is_cross = r.params.get("is_cross");
			boolean is_cross_bool = isEnabled(is_cross);

			String index = r.params.get("index");
			int index_int = toInt(index);

			// Passes the group id and the cross and favourite flags, followed by two empty
			// strings.
			ActivityNavigator.startGroupProjectList(GroupsBaseActivity.topActivity, group_id, is_cross_bool,
					is_fav_bool, "", "");
		} else if (cls == CardCameraActivity.class) {
			ActivityNavigator.startCardCamera(GroupsBaseActivity.topActivity);
		} else if (cls == CreateAnnouncementActivity.class) {
			ActivityNavigator.startCreateAnnouncement(GroupsBaseActivity.topActivity);
		} else if (cls == VoteActivity.class) {
			String id = r.params.get("user_id");
			id = emptyIfZero(id);

			String nickname = r.params.get("nickname");
			nickname = emptyIfZero(nickname);

			// The two lists stay parallel: each phone number and its label are appended together,
			// so a position in the dialog matches the same position in contacts_list.
			final ArrayList<String> contacts_list = new ArrayList<String>();
			final ArrayList<String> contacts_list_name = new ArrayList<String>();
			ArrayList<GroupInfoContent.GroupUser> guser_list = com.smart.service.ChatDataManager.getInstance().getAllGroupUsers(false);

			for (GroupInfoContent.GroupUser item : guser_list) {
				// Only colleagues whose nickname equals the route's nickname and who have a phone
				// number are included. The label uses the first of the user's groups, so each such
				// user must belong to at least one group.
				if (item.getNickname().equals(nickname)
						&& !item.getPhoneno().equals("")) {
					ArrayList<GroupInfoContent.GroupInfo> ret_list = com.smart.service.ChatDataManager.getInstance()
							.getGroupsOfUser(item.getUser_id());
					String tmpname = item.getNickname() + "("
							+ item.getPhoneno()
							+ ")@"
							+ ret_list.get(0).getGroup_name();
					contacts_list.add(item.getPhoneno());
					contacts_list_name.add(tmpname);
				}
			}

			ArrayList<CustomerListContent.CustomerItemContent> array = com.smart.service.ChatDataManager.getInstance()
					.getCustomersOfUser(UserSession.getUserId());

			// Customers owned by the current user add one entry per phone number, labelled with
			// the customer suffix.
			for (CustomerListContent.CustomerItemContent item : array) {
				if (item.getName().equals(nickname)
						&& item.getPhones() != null && !item.getPhones().isEmpty()) {
					for (String phone : item.getPhones()) {
						String tmpname = item.getName() + "(" + phone + ")@客户";
						contacts_list.add(phone);
						contacts_list_name.add(tmpname);
					}
				}
			}

			ContactsHelper contacts_helper = new ContactsHelper(GroupsBaseActivity.topActivity);
			List<ContactsHelper.ContactInfo> contacts = contacts_helper.getAllContacts();
			// Device contacts are matched by exact name and also add one entry per phone number.
			if (contacts != null && !contacts.isEmpty()) {
				for (ContactsHelper.ContactInfo contact : contacts) {
					if (contact.getName().equals(nickname)
							&& contact.getPhones() != null && !contact.getPhones().isEmpty()) {
						for (String phone : contact.getPhones()) {
							String tmpname = nickname + "(" + phone + ")@电话簿";
							contacts_list.add(phone);
							contacts_list_name.add(tmpname);
						}
					}
				}
			}

			final CharSequence items[] = contacts_list_name
					.toArray(new CharSequence[contacts_list_name.size()]);

			AlertDialog.Builder abuilder = DialogUtils2.createTitledDialog(
					GroupsBaseActivity.topActivity, "打电话给" + nickname);

			// An empty match list still shows the dialog, just with no items.
			abuilder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CharSequence item_title = items[which];
					// The chosen position indexes contacts_list to build a "tel:" URI. ACTION_CALL
					// starts only if the call permission check passes; otherwise the dialog closes
					// and no call is made.
					Intent intentCall = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + contacts_list.get(which)));
					if (CommonUtils.checkCallPermission(GroupsBaseActivity.topActivity))
						GroupsBaseActivity.topActivity
								.startActivity(intentCall);
				}
			});
			abuilder.show();
		} else if (cls != null) {
			// Any other mapped screen opens as it is, with the route's params as string extras.
			Intent intent = new Intent(GroupsBaseActivity.topActivity, cls);
			for (String key : r.params.keySet()) {
				intent.putExtra(key, r.params.get(key));
			}
			GroupsBaseActivity.topActivity.startActivity(intent);
		}
	}

	/**
	 * Opens the inbox of the account returned by mail_manager.getDefaultAccount(). When mail_manager or that
	 * account is null, mail account setup is launched instead.
	 */
	private static void openInbox(GroupsBaseActivity activity) {
		com.melletix.k9.Preferences mail_manager = com.melletix.k9.Preferences.getPreferences(activity);
		// getDefaultAccount is called once to test for null and again to use the account, so both
		// calls are expected to return the same account.
		if (mail_manager != null && mail_manager.getDefaultAccount() != null) {
			Account account = mail_manager.getDefaultAccount();
			// The search is limited to the account's inbox folder and that account's uuid, so the
			// mail list shows only that inbox.
			LocalSearch tmpSearch = new LocalSearch(account.getInboxFolderName());
			tmpSearch.addAllowedFolder(account.getInboxFolderName());
			tmpSearch.addAccountUuid(account.getUuid());

			ActivityNavigator.startMailList(activity, tmpSearch, false);
		} else {
			ActivityNavigator.startMailChooseProvider(activity);
		}		
	}

	/**
	 * Treats null and the exact string "0" as absent and returns "" for both. Every other string
	 * is returned unchanged, so "00" or " 0" count as real ids. Because of this, callers can use
	 * equals("") checks without a null check.
	 */
	private static String emptyIfZero(String in) {
		if (in == null || in.equals("0"))
			return "";
		return in;
	}

	/**
	 * null and "0" give 0. Every other string goes to CommonUtils.parseIntOrDefault with 0 as its second
	 * argument.
	 */
	private static int toInt(String str) {
		// Example: null gives 0, "0" gives 0, and "3" gives 3 through parseIntOrDefault. Callers
		// then clamp the result to their own tab range.
		if (str == null || str.equals("0")) {
			return 0;
		} else {
			return com.smart.base.CommonUtils.parseIntOrDefault(str, 0);
		}
	}

	/**
	 * True for any string that is neither null nor exactly "0". Example: "1" and "true" give true,
	 * while null and "0" give false.
	 */
	private static boolean isEnabled(String str) {
		return !(str == null || str.equals("0"));
	}

	/**
	 * Returns the first argument that is not "", or "" when all are empty or the array itself is
	 * null. Elements must be non-null, since each is checked with value.equals. Example: ("",
	 * "12", "7") gives "12".
	 */
	private static String firstNonEmpty(String... values) {
		if (values == null)
			return "";
		for (String value : values) {
			if (!value.equals("")) {
				return value;
			}
		}
		return "";
	}

	/**
	 * Returns the map itself, not a copy, so callers see and share any changes made to it.
	 */
	public HashMap<String, String> getTitles() {
		return titles;
	}

	/**
	 * Fetches the approval config through a BareRequest and, on a successful response, saves its
	 * items through ChatDataManager. Both callbacks call methods on
	 * GroupsBaseActivity.topActivity, so a top activity must exist when they fire.
	 */
	public void syncShenpiConfig() {
		RequestCallback my_callback = new RequestCallback() {

			@Override
			public void onStart() {
				// The progress indicator is dismissed when the request starts as well as when it
				// completes.
				GroupsBaseActivity.topActivity.dismissProgress();
			}

			@Override
			public void onComplete(BaseContent base) {
				GroupsBaseActivity.topActivity.dismissProgress();

				// The result is stored only when checkResponseSuccess accepts it. The response
				// must then be a ShenpiConfigListContent for the cast to succeed.
				if (com.smart.base.CommonUtils.checkResponseSuccess(base, null, false)) {
					ShenpiConfigListContent content = (ShenpiConfigListContent) base;
					com.smart.service.ChatDataManager.getInstance().saveShenpiConfigItems(content.getData());
				}
			}
		};
		BareRequest request = new BareRequest();
		// The listener is attached before execute2, so the request can report back through onStart
		// and onComplete.
		request.setListener(my_callback);
		request.execute2();
	}

}
