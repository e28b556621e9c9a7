/*
 * Builds three default configuration documents as JSON strings. Each method assembles a tree of
 * content objects in code, filling lists in a fixed order, and then serializes the whole tree with
 * fastjson using CommonUtils.NonEmptyValueFilter. The methods are static and share no state, so
 * they can be called in any order, and each builds its tree from scratch. The type codes such as
 * "1-normal" and "3-hr" given to company items in the first method reappear in the code lists of
 * the app-order document.
 */
package com.smart.base;

import com.alibaba.fastjson.JSON;
import com.smart.content.AppOrderConfigContent;
import com.smart.content.AppOrderConfigContent.AppOrderAndTypeContent;
import com.smart.content.AppOrderConfigContent.AppOrderConfigItem;
import com.smart.content.AppOrderConfigContent.AppOrderTypeContent;
import com.smart.content.CompanyInitConfigContent;
import com.smart.content.CompanyInitConfigContent.CompanyLevelContent;
import com.smart.content.CompanyInitConfigContent.CompanyTypeContent;
import com.smart.content.CompanyInitConfigContent.CompanyTypeItemContent;
import com.smart.content.InitTableAppConfig;
import com.smart.content.InitTableAppConfig.InitTableAppConfigItem;
import com.smart.content.InitTableAppConfig.InitTableAppWrapper;

import java.util.ArrayList;

/**
 * 生成默认的Json配置文件
 */
public class InitConfigJsonBuilder
{
	/**
	 * 构造初始化公司类型Json的数据
	 */
	public static String buildCompanyInitConfigJson()
	{
		// The whole tree hangs off this object: four size tiers go into its data list, each tier
		// holds one CompanyTypeContent, and that holds the selectable items. Nothing is serialized
		// until the return at the end.
		CompanyInitConfigContent content = new CompanyInitConfigContent();
		// The list is installed before any getData().add call below, since those calls need it
		// set.
		content.setData(new ArrayList<CompanyLevelContent>());

		CompanyLevelContent level1 = new CompanyLevelContent();
		level1.setName("10人及以下");// 公司人数等级名称
		level1.setLevel("1-10");
		// Tiers are appended in ascending size order, and that add order is the order of the data
		// array in the JSON.
		content.getData().add(level1);

		CompanyTypeContent level1_content = new CompanyTypeContent();
		// The tier content is attached before it is filled. The tier keeps the reference, so every
		// later setter and add on level1_content still shows up in the output.
		level1.setLevel_content(level1_content);

		level1_content.setName("功能配置");
		// The first three tiers set "0" here and the fourth sets "1".
		level1_content.setMutiple_select("0");
		level1_content.setItems(new ArrayList<CompanyTypeItemContent>());

		// Each item is added to the list first and filled afterwards, which works for the same
		// reason: the list holds the object, not a snapshot. Codes for this tier start with "1-",
		// the second and third tiers use "2-", and the fourth uses "3-".
		CompanyTypeItemContent level1_item1 = new CompanyTypeItemContent();
		level1_content.getItems().add(level1_item1);
		level1_item1.setType("1-normal");
		// The content list holds the bullet lines that follow the hint. Each getContent().add
		// appends one line, so the add order is the line order.
		level1_item1.setContent(new ArrayList<String>());
		level1_item1.setName("多人协作");
		level1_item1.setHint("使用Teamora作为日常办公辅助工具，主要使用的功能包括");
		level1_item1.getContent().add("申请审批，考勤，公告等行政管理工具。");
		level1_item1.getContent().add("任务管理，支持任务安排，跟踪任务完成情况。");
		level1_item1.getContent().add("多种视图的项目管理。");
		level1_item1.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");

		CompanyTypeItemContent level1_item2 = new CompanyTypeItemContent();
		level1_content.getItems().add(level1_item2);
		level1_item2.setType("1-it");
		level1_item2.setContent(new ArrayList<String>());
		level1_item2.setName("敏捷IT研发");
		level1_item2.setHint("使用Teamora作为团队协作工具来管理多人协作的项目和任务，包含");
		level1_item2.getContent().add("分阶段的项目管理视图。");
		level1_item2.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");
		level1_item2.getContent().add("灵活配置的Bug跟踪功能。");
		level1_item2.getContent().add("实时了解同事工作状态的工作板。");
		level1_item2.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

		CompanyTypeItemContent level1_item3 = new CompanyTypeItemContent();
		level1_content.getItems().add(level1_item3);
		level1_item3.setType("1-sales");
		level1_item3.setContent(new ArrayList<String>());
		level1_item3.setName("小型销售团队");
		level1_item3.setHint("使用Teamora来管理销售团队，同时提供日常办公的需求功能，包含");
		level1_item3.getContent().add("客户关系管理，批量导入客户，客户进度跟踪。");
		level1_item3.getContent().add("销售机会管理，实时跟进销售状态；销售团队和销售目标管理。");
		level1_item3.getContent().add("比微信更强大的消息系统。");
		level1_item3.getContent().add("申请审批，公告等日常管理工具。");

		CompanyTypeItemContent level1_item4 = new CompanyTypeItemContent();
		level1_content.getItems().add(level1_item4);
		level1_item4.setType("1-other");
		level1_item4.setContent(new ArrayList<String>());
		level1_item4.setName("其他");
		level1_item4.setHint("使用Teamora作为日常办公辅助工具，主要使用的功能包括");
		level1_item4.getContent().add("任务管理，支持任务安排，跟踪任务完成情况。");
		level1_item4.getContent().add("多种视图的项目管理。");
		level1_item4.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");

		// The second tier repeats the first tier's structure with five items instead of four, all
		// typed with the "2-" prefix.
		CompanyLevelContent level2 = new CompanyLevelContent();
		level2.setName("11-50人");// 公司人数等级名称
		level2.setLevel("11-50");
		content.getData().add(level2);

		CompanyTypeContent level2_content = new CompanyTypeContent();
		level2.setLevel_content(level2_content);

		level2_content.setName("功能配置");
		level2_content.setMutiple_select("0");
		level2_content.setItems(new ArrayList<CompanyTypeItemContent>());

		CompanyTypeItemContent level2_item1 = new CompanyTypeItemContent();
		level2_content.getItems().add(level2_item1);
		level2_item1.setType("2-nosales");
		level2_item1.setContent(new ArrayList<String>());
		level2_item1.setName("无销售团队的中型企业");
		level2_item1.setHint("使用Teamora替代传统OA来管理员工日常办公和流程，包含");
		level2_item1.getContent().add("基于WIFI和GPS的电子考勤系统。");
		level2_item1.getContent().add("支持多人协作的项目和任务管理。");
		level2_item1.getContent().add("可跟踪状态的电子公告。");
		level2_item1.getContent().add("比微信更强大，更适合办公环境的消息系统。");
		level2_item1.getContent().add("整合企业邮件。");
		level2_item1.getContent().add("强大的自建应用功能，可以实现员工考核，员工满意度调查和各种文档管理等功能。");

		CompanyTypeItemContent level2_item2 = new CompanyTypeItemContent();
		level2_content.getItems().add(level2_item2);
		level2_item2.setType("2-sales");
		level2_item2.setContent(new ArrayList<String>());
		level2_item2.setName("有销售团队的中型企业");
		level2_item2.setHint("使用Teamora来管理销售团队，同时提供日常办公的需求功能，包含");
		level2_item2.getContent().add("销售机会管理，实时跟进销售状态；销售团队和销售目标管理。");
		level2_item2.getContent().add("比微信更强大的消息系统。支持多人会话，聊天消息一键转任务等适用于办公环境的聊天体验。");
		level2_item2.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

		CompanyTypeItemContent level2_item3 = new CompanyTypeItemContent();
		level2_content.getItems().add(level2_item3);
		level2_item3.setType("2-com");
		level2_item3.setContent(new ArrayList<String>());
		level2_item3.setName("互联网研发型企业");
		level2_item3.setHint("适用于互联网研发型企业的办公和流程管理，包含");
		level2_item3.getContent().add("分阶段的项目管理视图，支持拖拽，灵活安排任务，支持跨部门。");
		level2_item3.getContent().add("不限空间的共享云文件存储。支持跨平台，多终端查看。");
		level2_item3.getContent().add("灵活配置的Bug跟踪功能。");
		level2_item3.getContent().add("实时了解同事工作状态的工作板。");
		level2_item3.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");
		level2_item3.getContent().add("比微信更强大，更适合办公环境的消息系统。");

		CompanyTypeItemContent level2_item4 = new CompanyTypeItemContent();
		level2_content.getItems().add(level2_item4);
		level2_item4.setType("2-build");
		level2_item4.setContent(new ArrayList<String>());
		level2_item4.setName("建筑、工程行业");
		level2_item4.setHint("适用于建筑或其他工程项目管理类企业的企业办公和流程管理，包含");
		level2_item4.getContent().add("支持项目进度视图（甘特图）的项目管理，随时安排和了解项目进度和前后置任务关联关系。");
		level2_item4.getContent().add("基于自建应用的材料每日消耗上报与统计分析功能。");
		level2_item4.getContent().add("基于GPS的工人出勤和工时管理。");
		level2_item4.getContent().add("比微信更强大的消息系统。支持多人会话，聊天消息一键转任务等适用于办公环境的聊天体验。");
		level2_item4.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

		CompanyTypeItemContent level2_item5 = new CompanyTypeItemContent();
		level2_content.getItems().add(level2_item5);
		level2_item5.setType("2-o2o");
		level2_item5.setContent(new ArrayList<String>());
		level2_item5.setName("O2O 线下服务公司");
		level2_item5.setHint("适用于O2O行业或传统行业使用Teamora管理外勤人员，包含");
		level2_item5.getContent().add("外勤人员数据上报功能。");
		level2_item5.getContent().add("智能整合工作记录的日报。");
		level2_item5.getContent().add("客户关系管理，批量导入客户，客户进度跟踪，客户生日提醒等功能。");
		level2_item5.getContent().add("销售机会管理。");
		level2_item5.getContent().add("比微信更强大，更适用于远程协作的消息系统。");
		level2_item5.getContent().add("支持自定义字段和流程的申请审批，公告等日常管理工具。");

		CompanyLevelContent level3 = new CompanyLevelContent();
		level3.setName("51-200人");// 公司人数等级名称
		level3.setLevel("51-200");
		content.getData().add(level3);

		CompanyTypeContent level3_content = new CompanyTypeContent();
		level3.setLevel_content(level3_content);

		level3_content.setName("功能配置");
		level3_content.setMutiple_select("0");
		// The third tier defines no items of its own and reuses the five second-tier items. With
		// fastjson's default reference detection, adding the same instances again would make the
		// second occurrence serialize as a $ref pointer rather than a full object, so each one is
		// added as a deepCopy() result.
		level3_content.setItems(new ArrayList<CompanyTypeItemContent>());

		// 与11-50人等级使用相同的选项（深拷贝）
		level3_content.getItems().add(level2_item1.deepCopy());
		level3_content.getItems().add(level2_item2.deepCopy());
		level3_content.getItems().add(level2_item3.deepCopy());
		level3_content.getItems().add(level2_item4.deepCopy());
		level3_content.getItems().add(level2_item5.deepCopy());

		// The fourth tier differs from the others: its section is named "功能选择", multiple selection
		// is "1", and its items carry only a type, name and hint.
		CompanyLevelContent level4 = new CompanyLevelContent();
		level4.setName("200人以上");
		level4.setLevel("201_1000");
		content.getData().add(level4);

		CompanyTypeContent level4_content = new CompanyTypeContent();
		level4.setLevel_content(level4_content);

		level4_content.setName("功能选择");
		level4_content.setMutiple_select("1");
		level4_content.setItems(new ArrayList<CompanyTypeItemContent>());

		CompanyTypeItemContent level4_item1 = new CompanyTypeItemContent();
		level4_content.getItems().add(level4_item1);
		// No setContent call is made for any fourth-tier item, so their content stays at whatever
		// CompanyTypeItemContent starts with.
		level4_item1.setType("3-sales");
		level4_item1.setName("销售和市场部门");
		level4_item1.setHint("使用Teamora内置的客户关系管理系统来管理客户，销售机会，销售目标。");

		CompanyTypeItemContent level4_item2 = new CompanyTypeItemContent();
		level4_content.getItems().add(level4_item2);
		level4_item2.setType("3-build");
		level4_item2.setName("工程部门（建筑类）");
		level4_item2.setHint("除了Teamora内置的项目进度图，同时提供工人工时管理和项目材料消耗管理。");

		CompanyTypeItemContent level4_item3 = new CompanyTypeItemContent();
		level4_content.getItems().add(level4_item3);
		level4_item3.setType("3-outsales");
		level4_item3.setName("外勤部门");
		level4_item3.setHint("使用Teamora管理外勤人员，提供外勤人员签到，数据上报功能。");

		CompanyTypeItemContent level4_item4 = new CompanyTypeItemContent();
		level4_content.getItems().add(level4_item4);
		level4_item4.setType("3-it");
		level4_item4.setName("IT 研发部门");
		level4_item4.setHint("除了Teamora内置的分阶段的项目进度图，同时提供实时了解员工工作状态的工作板和Bug跟踪。");

		CompanyTypeItemContent level4_item5 = new CompanyTypeItemContent();
		level4_content.getItems().add(level4_item5);
		level4_item5.setType("3-hr");
		level4_item5.setName("人力资源");
		level4_item5.setHint("提供员工考核、员工满意度调查和培训资料管理。");

		// The same serializer call and filter are used by all three builders, so the three
		// documents are written under the same value rules.
		return JSON.toJSONString(content, new CommonUtils.NonEmptyValueFilter());
	}

	/**
	 * 构造表格应用的初始化数据
	 */
	public static String buildTableAppConfigJson()
	{
		// Each wrapper below names one table app, and its config_list holds the roles to be set up
		// for it. Five wrappers are added in the order they appear, which fixes their order in the
		// data array.
		InitTableAppConfig initConfig = new InitTableAppConfig();
		ArrayList<InitTableAppWrapper> data = new ArrayList<InitTableAppConfig.InitTableAppWrapper>();
		initConfig.setData(data);

		InitTableAppWrapper item1 = new InitTableAppWrapper();
		data.add(item1);
		item1.setName("工人签到");
		// As in the company builder, the list is set before getConfig_list().add is used on it.
		item1.setConfig_list(new ArrayList<InitTableAppConfig.InitTableAppConfigItem>());
		
		InitTableAppConfigItem item11 = new InitTableAppConfigItem();
		item1.getConfig_list().add(item11);
		item11.setHint("请设置您的工程部（包含工人部门），工人可以使用签到和签退功能");
		item11.setName("工程团队");
		// In every wrapper the first config item has type "1". A second item, where present, has
		// "2" (worker sign-in, training materials) or "3" (consumables, bug tracking).
		item11.setType("1");
		
		InitTableAppConfigItem item12 = new InitTableAppConfigItem();
		item1.getConfig_list().add(item12);
		item12.setHint("请设置工人工时管理员，工时管理员可以查看工人的出勤情况和签到记录");
		item12.setName("工时管理员");
		item12.setType("2");

		InitTableAppWrapper item2 = new InitTableAppWrapper();
		data.add(item2);
		item2.setName("耗材管理");
		item2.setConfig_list(new ArrayList<InitTableAppConfigItem>());
		
		InitTableAppConfigItem item21 = new InitTableAppConfigItem();
		item2.getConfig_list().add(item21);
		item21.setHint("请设置耗材管理的发布对象，发布对象成员可以使用“耗材管理”来管理材料的消耗");
		item21.setName("发布对象");
		item21.setType("1");
		
		InitTableAppConfigItem item22 = new InitTableAppConfigItem();
		item2.getConfig_list().add(item22);
		item22.setHint("请设置耗材审阅人，耗材审阅人可以查看和审批所有的材料消耗记录");
		item22.setName("耗材审阅人");
		item22.setType("3");

		// The work-board wrapper is the only one with a single config item.
		InitTableAppWrapper item3 = new InitTableAppWrapper();
		data.add(item3);
		item3.setName("工作板");
		item3.setConfig_list(new ArrayList<InitTableAppConfigItem>());
		
		InitTableAppConfigItem item31 = new InitTableAppConfigItem();
		item3.getConfig_list().add(item31);
		item31.setHint("设置工作板的发布对象，通常为研发部门");
		item31.setName("发布对象");
		item31.setType("1");

		InitTableAppWrapper item4 = new InitTableAppWrapper();
		data.add(item4);
		item4.setName("Bug跟踪");
		item4.setConfig_list(new ArrayList<InitTableAppConfigItem>());

		InitTableAppConfigItem item41 = new InitTableAppConfigItem();
		item4.getConfig_list().add(item41);
		item41.setHint("设置Bug跟踪的发布对象，所有发布对象的成员都可以提交Bug");
		item41.setName("发布对象");
		item41.setType("1");

		InitTableAppConfigItem item42 = new InitTableAppConfigItem();
		item4.getConfig_list().add(item42);
		// Unlike every other item, this hint is the same text as the name.
		item42.setHint("Bug处理人");
		item42.setName("Bug处理人");
		item42.setType("3");

		InitTableAppWrapper item5 = new InitTableAppWrapper();
		data.add(item5);
		item5.setName("培训资料");
		item5.setConfig_list(new ArrayList<InitTableAppConfigItem>());

		InitTableAppConfigItem item51 = new InitTableAppConfigItem();
		item5.getConfig_list().add(item51);
		item51.setHint("请设置人力资源部门，可以使用培训资料，员工考核，员工满意度调查等应用");
		item51.setName("人力资源部");
		item51.setType("1");

		InitTableAppConfigItem item52 = new InitTableAppConfigItem();
		item5.getConfig_list().add(item52);
		item52.setHint("请设置员工考核、员工满意度调查的查看权限");
		item52.setName("员工考核管理员");
		item52.setType("2");

		return JSON.toJSONString(initConfig, new CommonUtils.NonEmptyValueFilter());
	}

	/**
	 * 初始化公司业务APP的排序组件
	 */
	public static String buildAppOrderConfigJson()
	{
		// The result is one data object holding two code lists and a type_list, and only type_list
		// carries app entries.
		AppOrderConfigContent content = new AppOrderConfigContent();
		AppOrderAndTypeContent data = new AppOrderAndTypeContent();
		content.setData(data);
		
		// Holds ten codes with prefix "1-" or "2-", ordered by the text after the dash: build,
		// com, it, normal, nosales, o2o, other, other, sales, sales.
		ArrayList<String> companyTypeList = new ArrayList<String>();
		companyTypeList.add("2-build");
		companyTypeList.add("2-com");
		companyTypeList.add("1-it");
		companyTypeList.add("1-normal");
		companyTypeList.add("2-nosales");
		companyTypeList.add("2-o2o");
		companyTypeList.add("1-other");
		companyTypeList.add("2-other");
		companyTypeList.add("1-sales");
		companyTypeList.add("2-sales");
		
		// The five "3-" codes match the fourth-tier item types in buildCompanyInitConfigJson, in
		// the same by-suffix order: build, hr, it, outsales, sales.
		ArrayList<String> functionTypeList = new ArrayList<String>();
		functionTypeList.add("3-build");
		functionTypeList.add("3-hr");
		functionTypeList.add("3-it");
		functionTypeList.add("3-outsales");
		functionTypeList.add("3-sales");
		
		data.setCompany_type_list(companyTypeList);
		data.setFunction_type_list(functionTypeList);
		
		// type_list is attached to data before any entry is added, so entries added later still
		// appear in the output.
		ArrayList<AppOrderTypeContent>  typeContentList = new ArrayList<>();
		data.setType_list(typeContentList);
		
		// Only one type entry is built here, for "1-normal". Its data_list order is the order of
		// the adds below.
		AppOrderTypeContent type_1 = new AppOrderTypeContent();
		typeContentList.add(type_1);
		type_1.setType("1-normal");
		type_1.setData_list(new ArrayList<>());
		// The second constructor argument is false for each plain app entry and true only for the
		// 帮助 group below, which is the one entry given child apps.
		type_1.getData_list().add(new AppOrderConfigItem("任务", false));
		type_1.getData_list().add(new AppOrderConfigItem("项目", false));
		type_1.getData_list().add(new AppOrderConfigItem("文件", false));
		type_1.getData_list().add(new AppOrderConfigItem("消息", false));
		type_1.getData_list().add(new AppOrderConfigItem("同事", false));
		type_1.getData_list().add(new AppOrderConfigItem("搜索", false));
		type_1.getData_list().add(new AppOrderConfigItem("考勤", false));
		type_1.getData_list().add(new AppOrderConfigItem("日历", false));
		type_1.getData_list().add(new AppOrderConfigItem("公告", false));
		type_1.getData_list().add(new AppOrderConfigItem("申请", false));
		type_1.getData_list().add(new AppOrderConfigItem("设置", false));
		
		AppOrderConfigItem help_1 = new AppOrderConfigItem("帮助", true);
		// getApp_list() is used without any setter call, so this depends on the AppOrderConfigItem
		// constructor supplying the list. The two children keep their add order.
		help_1.getApp_list().add(new AppOrderConfigItem("新手教程", false));
		help_1.getApp_list().add(new AppOrderConfigItem("Dreamix客服", false));
		// The group is added after the eleven plain entries, so it is the twelfth and last element
		// of data_list.
		type_1.getData_list().add(help_1);

		return JSON.toJSONString(content, new CommonUtils.NonEmptyValueFilter());
	}

}
