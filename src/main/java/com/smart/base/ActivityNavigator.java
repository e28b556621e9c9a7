/*
 * Builds and fires the explicit intents that open the app's screens, so callers name a destination
 * and its arguments instead of assembling intents themselves. Each method is static: it aims a new
 * Intent at an activity class, stores its arguments as extras under string keys, and then calls
 * startActivity, or startActivityForResult with a fixed request code when the caller wants a
 * result back in onActivityResult. Many screens have several overloads that differ only in which
 * extras they add. A few methods first read or set state on the ChatDataManager singleton, or
 * branch on their input to pick the target or to skip the launch. Launch flags such as CLEAR_TOP,
 * SINGLE_TOP and NEW_TASK decide whether an existing screen is reused or a new task is begun.
 */
package com.smart.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tornero.ai.InitActivity;
import com.tornero.ai.R;
import com.melletix.k9.mailstore.MessageReference;
import com.melletix.k9.search.LocalSearch;
import com.photoselector.ui.PhotoSelectorActivity;
import com.smart.activity.AboutActivity;
import com.smart.activity.AddConfigAppActivity;
import com.smart.activity.AddContactOrMemberActivity;
import com.smart.activity.AdvanceTaskListviewActivity;
import com.smart.activity.AiActivity;
import com.smart.activity.AiDocActivity;
import com.smart.activity.AliPayWebActivity;
import com.smart.activity.AnnouncementDetailActivity;
import com.smart.activity.AnnouncementListActivity;
import com.smart.activity.ApplicationChooseItemActivity;
import com.smart.activity.ApplicationChooseRelatedActivity;
import com.smart.activity.ApplicationDetailActivity;
import com.smart.activity.ApplicationTemplateActivity;
import com.smart.activity.AppraiseActivity;
import com.smart.activity.AppraiseEditActivity;
import com.smart.activity.ArchiveProjectActivity;
import com.smart.activity.BaseFunctionIntroActivity;
import com.smart.activity.CardCameraActivity;
import com.smart.activity.ChatActivity;
import com.smart.activity.CheckInActivity;
import com.smart.activity.CheckInWithPhotoActivity;
import com.smart.activity.CheckWifiActivity;
import com.smart.activity.ChooseOrganizationActivity;
import com.smart.activity.ChoosePaymentActivity;
import com.smart.activity.ChooseProjectActivity;
import com.smart.activity.ChooseProjectTabActivity;
import com.smart.activity.ChooseTaskItemsActivity;
import com.smart.activity.ChooseWifiActivity;
import com.smart.activity.CompanyCheckInActivity;
import com.smart.activity.CompanyFunctionFinishActivity;
import com.smart.activity.CompanyFunctionOptionActivity;
import com.smart.activity.CompleteContactActivity;
import com.smart.activity.CompleteTaskActivity;
import com.smart.activity.CopyProjectActivity;
import com.smart.activity.CreateAnnouncementActivity;
import com.smart.activity.CreateApplicationActivity;
import com.smart.activity.CreateCustomFlowActivity;
import com.smart.activity.CreateCustomPurchaseFlowActivity;
import com.smart.activity.CreateDepartmentActivity;
import com.smart.activity.CreateExcelActivity;
import com.smart.activity.CreateFolderActivity;
import com.smart.activity.CreateProjectActivity;
import com.smart.activity.CreateSubTaskActvity;
import com.smart.activity.CreateTaskActvityNew;
import com.smart.activity.CreateWorkplanActivity;
import com.smart.activity.CrmFunctionIntroActivity;
import com.smart.activity.CustomAppHintActivity;
import com.smart.activity.CustomFlowArrayDetailActivity;
import com.smart.activity.CustomFlowArrayEditActivity;
import com.smart.activity.CustomFlowDetailActivity;
import com.smart.activity.CustomFlowEditActivity;
import com.smart.activity.CustomFlowListActivity;
import com.smart.activity.CustomFlowProgressListActivity;
import com.smart.activity.CustomerServiceActivity;
import com.smart.activity.DepartmentListActivity;
import com.smart.activity.EmailUnverifyActivity;
import com.smart.activity.ExcelDetailActivity;
import com.smart.activity.ExcelFilterActivity;
import com.smart.activity.ExcelTableActivity;
import com.smart.activity.FirstChangePasswordActivity;
import com.smart.activity.FlowListActivity;
import com.smart.activity.FlowListSettingActivity;
import com.smart.activity.GroupAppraiseActivity;
import com.smart.activity.GroupFilePicListActivity;
import com.smart.activity.GroupListActivity;
import com.smart.activity.GroupLogDetailActivity;
import com.smart.activity.GroupMemberManageActivity;
import com.smart.activity.GroupOneUserAppraiseActivity;
import com.smart.activity.GroupProjectListActivity;
import com.smart.activity.GroupTaskListActivity;
import com.smart.activity.GuideDetailActivity;
import com.smart.activity.GuideListActivity;
import com.smart.activity.HistoryFeedActivity;
import com.smart.activity.HomeMoreActivity;
import com.smart.activity.InviteContactActivity;
import com.smart.activity.InviteLinkActivity;
import com.smart.activity.JobAddOwerOrWatcherActivity;
import com.smart.activity.JobDetaiActivity;
import com.smart.activity.JobEditActivity;
import com.smart.activity.JobSetRepeatActivity;
import com.smart.activity.LockAppActivity;
import com.smart.activity.LoginActivity;
import com.smart.activity.LoginTestAccountActivity;
import com.smart.activity.ManageJoinOrganizationActivity;
import com.smart.activity.MemberListActivity;
import com.smart.activity.MoveOrUploadFileActivity;
import com.smart.activity.MyCalendarActivity;
import com.smart.activity.NewFucntionActivity;
import com.smart.activity.NotificationSoundSettingActivity;
import com.smart.activity.OrganizationActivity;
import com.smart.activity.OrganizationManageActivity;
import com.smart.activity.PaymentActivity;
import com.smart.activity.PaymentBankActivity;
import com.smart.activity.PlanActionEditActivity;
import com.smart.activity.PlanDetailActivity;
import com.smart.activity.PlanTreeActivity;
import com.smart.activity.PrivateChatActivity;
import com.smart.activity.ProjectDetailActivity;
import com.smart.activity.ProjectEditActivity;
import com.smart.activity.QuickRegisterActivity;
import com.smart.activity.RegisterActivity;
import com.smart.activity.RegisterCompanyActivity;
import com.smart.activity.RegisterEmailActivity;
import com.smart.activity.RegisterFromTestAccountActivity;
import com.smart.activity.RegisterHeadNameActivity;
import com.smart.activity.RegisterPhoneActivity;
import com.smart.activity.RegisterWelcome;
import com.smart.activity.SearchActivity;
import com.smart.activity.SearchMapActivity;
import com.smart.activity.SearchOrganizationActivity;
import com.smart.activity.SearchProjectActivity;
import com.smart.activity.SearchRegisterUserActivity;
import com.smart.activity.SearchUserActivity;
import com.smart.activity.SelectCheckRuleActivity;
import com.smart.activity.SelectGroupUserActivity;
import com.smart.activity.SelectTransferActivity;
import com.smart.activity.SettingActivity;
import com.smart.activity.SettingAgentInfoActivity;
import com.smart.activity.SettingAgentSearchActivity;
import com.smart.activity.SettingApplicationActivity;
import com.smart.activity.SettingCheckInActivity;
import com.smart.activity.SettingCheckinWorkdayActivity;
import com.smart.activity.SettingGroupDetailActivity;
import com.smart.activity.SettingGroupsActivity;
import com.smart.activity.SettingJobTimeNewActivity;
import com.smart.activity.SettingLockAppActivity;
import com.smart.activity.SettingLockAppDetailActivity;
import com.smart.activity.SettingMessageActivity;
import com.smart.activity.SettingProjectActivity;
import com.smart.activity.SettingRemindActivity;
import com.smart.activity.SettingSaftyPrivacyActivity;
import com.smart.activity.SettingTempGroupActivity;
import com.smart.activity.SettingThemeActivity;
import com.smart.activity.SettingUserDetailActivity;
import com.smart.activity.SettingUserHabitActivity;
import com.smart.activity.SmartCoverButtonSettingActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.SoundSettingActivity;
import com.smart.activity.SwitchOrganizationActivity;
import com.smart.activity.TaskActivity;
import com.smart.activity.TuiGuangActivity;
import com.smart.activity.TuiGuangProtocolActivity;
import com.smart.activity.TuiGuangQueryActivity;
import com.smart.activity.TuiGuangShareActivity;
import com.smart.activity.UserAMapActivity;
import com.smart.activity.UserCompanyAppraiseActivity;
import com.smart.activity.UserExecutionActivity;
import com.smart.activity.UserFileActivity;
import com.smart.activity.UserGuideActivity;
import com.smart.activity.UserInfoActivity;
import com.smart.activity.UserLogDetailActivity;
import com.smart.activity.VerifyPhoneActivity;
import com.smart.activity.VisitDemonstrationActivity;
import com.smart.activity.VoteActivity;
import com.smart.activity.WebAppActivity;
import com.smart.activity.WorkHandProjectActivity;
import com.smart.activity.WorkHandTaskActivity;
import com.smart.activity.WorkLogActivity;
import com.smart.activity.WorkPlanListActivity;
import com.smart.activity.WorkTimeCountBoardActivity;
import com.smart.activity.crm.CrmAddCustomerOwnerOrWatcherActivity;
import com.smart.activity.crm.CrmChoosePhaseActivity;
import com.smart.activity.crm.CrmChooseSourceActivity;
import com.smart.activity.crm.CrmCompanyDetailActivity;
import com.smart.activity.crm.CrmCompanyInfoActivity;
import com.smart.activity.crm.CrmCreateCompanyActivity;
import com.smart.activity.crm.CrmCreateCustomerActivity;
import com.smart.activity.crm.CrmCreateSaleTargetActivity;
import com.smart.activity.crm.CrmCreateSalesOpportunityActivity;
import com.smart.activity.crm.CrmCreateWorkRecordActivity;
import com.smart.activity.crm.CrmCustomerDetailActivity;
import com.smart.activity.crm.CrmCustomerInfoActivity;
import com.smart.activity.crm.CrmCustomerListActivity;
import com.smart.activity.crm.CrmCustomerStatusSettingActivity;
import com.smart.activity.crm.CrmImportContactCustomerActivity;
import com.smart.activity.crm.CrmOrganizationActivity;
import com.smart.activity.crm.CrmSaleSourceSettingActivity;
import com.smart.activity.crm.CrmSaleStepSettingActivity;
import com.smart.activity.crm.CrmSaleTargetDetailActivity;
import com.smart.activity.crm.CrmSaleTargetListActivity;
import com.smart.activity.crm.CrmSalesOpportunityAllListActivity;
import com.smart.activity.crm.CrmSalesOpportunityDetailActivity;
import com.smart.activity.crm.CrmSalesOpportunityListActivity;
import com.smart.activity.crm.CrmSearchCompanyActivity;
import com.smart.activity.crm.CrmSelectCityActivity;
import com.smart.activity.crm.CrmSettingActivity;
import com.smart.activity.crm.CrmUserCustomerListActivity;
import com.smart.activity.crm.CrmWorkRecordDetailActivity;
import com.smart.activity.crm.CrmWorkRecordListActivity;
import com.smart.activity.mail.EmailDetaiActivity;
import com.smart.activity.mail.MailAdvancedSetupActivity;
import com.smart.activity.mail.MailChooseProviderActivity;
import com.smart.activity.mail.MailComposeActivity;
import com.smart.activity.mail.MailListActivity;
import com.smart.activity.mail.MailSettingActivity;
import com.smart.activity.mail.MailSettingSignatureActivity;
import com.smart.activity.mail.MailSetupAccountActivity;
import com.smart.activity.voiceConference.CreateVoiceConferenceActivity;
import com.smart.activity.voiceConference.MultiVideoconference;
import com.smart.activity.voiceConference.VideoActivity;
import com.smart.content.AgentInfoContent;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ApplicationContent;
import com.smart.content.ChatOperateContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CityListContent;
import com.smart.content.CompanyInitConfigContent;
import com.smart.content.CrmCompanyDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FilterListContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.MemberInfoContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SaleTargetContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.SelectCheckRuleListContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.TuishibenIDContent;
import com.smart.content.UserAnalysisContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorkPlanContent;
import com.smart.custom.cropimage.CropImage;
import com.smart.filechooser.FileChooser;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;

/**
 * Has no fields or instance state. Every entry point is a static method that takes the calling
 * Activity, or a Context in two cases. That argument supplies the package for the explicit intent
 * and, when a request code is used, receives the result. Many request codes are shared by several
 * launchers, so a caller that opens more than one screen with the same code cannot tell their
 * results apart by the code alone.
 */
public class ActivityNavigator {
    
    /**
     * Plain launch with no extras and no flags, so LoginActivity is pushed on top of the caller's
     * task and no result comes back to the caller.
     */
    public static void startLogin(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Opens the voice conference creator for a result. When that screen finishes, the caller's
     * onActivityResult receives request code 86, which no other launcher in this class uses.
     */
    public static void startCreateVoiceConference(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateVoiceConferenceActivity.class);
        activity.startActivityForResult(intent, 86);
    }

    /**
     * Convenience overload that forwards to the three-argument version with request code 11. A
     * caller that must tell this picker's result apart from another launch with code 11 should use
     * that overload and pass its own code.
     */
    public static void startPhotoSelector(Activity activity, boolean isradio) {
        startPhotoSelector(activity, isradio, 11);
    }
    
    /**
     * The picker limit stored under key_max depends only on isradio: true gives 1 and false gives
     * 10. For example, startPhotoSelector(activity, false) stores key_max=10 and request code 11.
     * The request code is passed through unchanged.
     */
    public static void startPhotoSelector(Activity activity, boolean isradio, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, PhotoSelectorActivity.class);
        intent.putExtra("key_max", isradio ? 1 : 10);
        // NO_ANIMATION suppresses the window transition for this one launch only; the flag does
        // not carry over to later launches from the picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, requestCode);
    }

    
    /**
     * Opens the table for one app id with no filter. The four-argument overload adds the filter
     * field and value under their own keys.
     */
    public static void startExcelTable(Activity activity, String appId) {
        Intent intent = new Intent();
        intent.setClass(activity, ExcelTableActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        activity.startActivity(intent);
    }
    
    /**
     * Same target and app id key as the shorter overload, plus a field name and a value. Both
     * filter extras are put even when null, so the table screen finds the keys present with null
     * values rather than absent.
     */
    public static void startExcelTable(Activity activity, String appId, String filterField, String filterValue) {
        Intent intent = new Intent();
        intent.setClass(activity, ExcelTableActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_FILTER_FIELD", filterField);
        intent.putExtra("INTENT_EXCEL_FILTER_VALUE", filterValue);
        activity.startActivity(intent);
    }

    /**
     * Passes the app id under INTENT_EXCEL_APP_ID, the same key the table and detail launchers
     * use, so a shared reader of that key works for all of them. No result is requested.
     */
    public static void startCustomFlowList(Activity activity, String appId) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowListActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        activity.startActivity(intent);
    }
    
    /**
     * Opens one record for a result with request code 84. The custom flow detail, custom flow edit
     * and progress list launchers share that code, so onActivityResult sees 84 from any of them.
     */
    public static void startExcelDetail(Activity activity, String appId, String excelId) {
        Intent intent = new Intent();
        intent.setClass(activity, ExcelDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * Same as startExcelDetail except for the boolean INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY set to
     * true. Most FromFeed launchers in this class add that marker. The request code stays 84.
     */
    public static void startExcelDetailFromFeed(Activity activity, String appId, String excelId) {
        Intent intent = new Intent();
        intent.setClass(activity, ExcelDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * Flow counterpart of startExcelDetail: same two id keys and the same request code 84, with
     * CustomFlowDetailActivity as the target.
     */
    public static void startCustomFlowDetail(Activity activity, String appId, String excelId) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * The last argument is named appId but is stored under INTENT_EXCEL_ACTION, not
     * INTENT_EXCEL_APP_ID, so the edit screen receives it under the action key. The module content
     * goes through whichever putExtra overload its type matches. Request code 84.
     */
    public static void startCustomFlowEdit(Activity activity, ExcelAppModuleContent excelAppModuleContent, String appId) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", excelAppModuleContent);
        intent.putExtra("INTENT_EXCEL_ACTION", appId);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * Feed variant of startCustomFlowDetail. It adds the feed marker set to true and keeps request
     * code 84.
     */
    public static void startCustomFlowDetailFromFeed(Activity activity, String appId, String excelId) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ID", excelId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * Opens the record creator with request code 83, which startCreateCustomFlow and
     * startCreateCustomPurchaseFlow also use. from_notice is stored as INTENT_CREATE_FROM_NOTICE,
     * a key that only this launcher sets.
     */
    public static void startCreateExcel(Activity activity, String appId, ExcelAppModuleContent appContent, boolean from_notice) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateExcelActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_CREATE_FROM_NOTICE", from_notice);
        activity.startActivityForResult(intent, 83);
    }
    
    /**
     * item must not be null, because deepCopy is called on it while the intent is built and a null
     * item throws NullPointerException before anything launches. The intent carries the object
     * deepCopy returns. The filter list goes under INTENT_EXCEL_SEARCH_MAP_KEY, the same key under
     * which startSearchMapForExcel stores a boolean. Request code 95.
     */
    public static void startExcelFilter(Activity activity, ApplicationConfigContent.ApplicationConfigItem item, FilterListContent filterListContend) {
        Intent intent = new Intent();
        intent.setClass(activity, ExcelFilterActivity.class);
        intent.putExtra("INTENT_EXCEL_FILTER_KEY", item.deepCopy());
        intent.putExtra("INTENT_EXCEL_SEARCH_MAP_KEY", filterListContend);
        activity.startActivityForResult(intent, 95);
    }

    /**
     * Same app id, content extras and request code 83 as startCreateExcel, without the notice
     * flag, aimed at the custom flow creator.
     */
    public static void startCreateCustomFlow(Activity activity, String appId, ExcelAppModuleContent appContent) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateCustomFlowActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        activity.startActivityForResult(intent, 83);
    }
    
    /**
     * Purchase variant of startCreateCustomFlow. Only the target class differs; the keys and
     * request code 83 are the same.
     */
    public static void startCreateCustomPurchaseFlow(Activity activity, String appId, ExcelAppModuleContent appContent) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateCustomPurchaseFlowActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        activity.startActivityForResult(intent, 83);
    }
    
    /**
     * Opens one approver entry of a flow for viewing, with request code 87. The key mapping is
     * crossed relative to the parameter names: title goes under INTENT_EXCEL_ITEM_KEY and type
     * under INTENT_EXCEL_TITLE_KEY. The WithType and WithExtra overloads keep that same mapping.
     */
    public static void startCustomFlowArrayDetail(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        activity.startActivityForResult(intent, 87);
    }
    
    /**
     * Same six extras as startCustomFlowArrayDetail, plus isFlag under INTENT_EXCEL_TYPE__KEY.
     * That key is spelled with a double underscore, and any lookup must use it exactly as written.
     * Request code 87.
     */
    public static void startCustomFlowArrayDetailWithType(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type,  boolean isFlag) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        intent.putExtra("INTENT_EXCEL_TYPE__KEY", isFlag);
        activity.startActivityForResult(intent, 87);
    }
    
    /**
     * Like the WithType overload, but the boolean goes under INTENT_EXCEL_TYPE_EXTRA_KEY, so the
     * two flags are separate extras that a screen can read independently. Request code stays 87.
     */
    public static void startCustomFlowArrayDetailWithExtra(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type,  boolean isExtra) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayDetailActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        intent.putExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", isExtra);
        activity.startActivityForResult(intent, 87);
    }
    
    
    /**
     * Edit counterpart of startCustomFlowArrayDetail, with the same crossed title and type mapping
     * and request code 87. The app id and content are put in the other order, which has no effect
     * on the resulting extras.
     */
    public static void startCustomFlowArrayEdit(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        activity.startActivityForResult(intent, 87);
    }
    
    /**
     * Edit screen with isFlag under the double-underscore type key. Request code 87, the same as
     * the detail variants.
     */
    public static void startCustomFlowArrayEditWithType(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type,  boolean isFlag) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        intent.putExtra("INTENT_EXCEL_TYPE__KEY", isFlag);
        activity.startActivityForResult(intent, 87);
    }
    
    /**
     * Uses request code 96, while the other array detail and edit launchers use 87. Its result
     * therefore reaches onActivityResult under a different code from theirs, even though the
     * extras match the WithType pattern apart from the key used for the boolean.
     */
    public static void startCustomFlowArrayEditWithExtra(Activity activity, String appId, ExcelAppModuleContent appContent, ExcelAppModuleContent.ExcelAppApproverItem appItem,  int index, String title, String type,  boolean isExtra) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowArrayEditActivity.class);
        intent.putExtra("INTENT_EXCEL_APP_ID", appId);
        intent.putExtra("INTENT_EXCEL_APP_CONTENT", appContent);
        intent.putExtra("INTENT_EXCEL_ITEM_CONTENT", appItem);
        intent.putExtra("INTENT_EXCEL_ITEM_INDEX", index);
        intent.putExtra("INTENT_EXCEL_ITEM_KEY", title);
        intent.putExtra("INTENT_EXCEL_TITLE_KEY", type);
        intent.putExtra("INTENT_EXCEL_TYPE_EXTRA_KEY", isExtra);
        activity.startActivityForResult(intent, 96);
    }


    /**
     * Plain launch of the message settings screen with no extras and no result.
     */
    public static void startSettingMessage(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingMessageActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Sends the account name, a position and the whole list of message references. The list goes
     * through putParcelableArrayListExtra, which requires MessageReference to be Parcelable.
     * Request code 80, which startPlanActionEdit also uses.
     */
    public static void startEmailDetail(Activity activity, String emailName, int index, ArrayList<MessageReference> messageRef) {
        Intent intent = new Intent();
        intent.setClass(activity, EmailDetaiActivity.class);
        intent.putExtra("INTENT_EMAIL_NAME_KEY", emailName);
        intent.putExtra("INTENT_EMAIL_INDEX_KEY", index);
        intent.putParcelableArrayListExtra("INTENT_EMAIL_LIST_KEY", messageRef);
        activity.startActivityForResult(intent, 80);
    }
    
    /**
     * Template picker with request code 55. Both startCreateApplication overloads use the same
     * code, so their results arrive indistinguishable by code.
     */
    public static void startApplicationTemplate(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ApplicationTemplateActivity.class);
        activity.startActivityForResult(intent, 55);
    }
    
    /**
     * Passes the job id, its cycle type and its cycle end as strings, all put even when null.
     * Request code 75.
     */
    public static void startJobSetRepeat(Activity activity, String jobId, String cycleType, String cycleEnd) {
        Intent intent = new Intent();
        intent.setClass(activity, JobSetRepeatActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CYCLE_TYPE_KEY", cycleType);
        intent.putExtra("INTENT_JOB_CYCLE_END_KEY", cycleEnd);
        activity.startActivityForResult(intent, 75);
    }

    /**
     * The Wi-Fi name is put before the class is set. The order does not matter, because both calls
     * only fill in the same Intent before it is sent.
     */
    public static void startCheckWifi(Activity activity, String wifiName) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_WIFI_NAME_KEY", wifiName);
        intent.setClass(activity, CheckWifiActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Wi-Fi chooser for a result with request code 76. The plan tree and both plan detail
     * launchers use the same code.
     */
    public static void startChooseWifi(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseWifiActivity.class);
        activity.startActivityForResult(intent, 76);
    }
    
    /**
     * Returns without launching when valueContent is null, its type is null or its type is empty,
     * so the caller gets neither a screen nor a result nor an error. Types "7", "8" and "16" go to
     * the item chooser with a title; any other type goes to the related chooser. Both branches
     * carry valueContent and use request code 79.
     */
    public static void startApplicationChoose(Activity activity, ShenpiCustomValueContent valueContent, String title) {
        // The null checks come before getType().equals, so a missing content or type returns early
        // and never reaches equals.
        if (valueContent == null || valueContent.getType() == null || valueContent.getType().equals("")) return;
        Intent intent = new Intent();
        if (valueContent.getType().equals("7") || valueContent.getType().equals("8") || valueContent.getType().equals("16")) {
            intent.setClass(activity, ApplicationChooseItemActivity.class);
            intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);
        }else{
            // Only this overload hands the related chooser the caller's ComponentName. The
            // four-argument overload sets nothing under INTENT_GROUP_ACTIVITY_KEY.
            intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
            intent.setClass(activity, ApplicationChooseRelatedActivity.class);
        }
        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
        activity.startActivityForResult(intent, 79);
    }
    
    /**
     * Same early return and the same three-way type routing as the three-argument overload, plus
     * optionRefContent under INTENT_APPLICATION_CHOOSE_URL_KEY in both branches. Request code 79.
     */
    public static void startApplicationChoose(Activity activity, ShenpiCustomValueContent valueContent, ShenpiCustomItemContent.OptionRefContent optionRefContent, String title) {
        if (valueContent == null || valueContent.getType() == null || valueContent.getType().equals("")) return;
        Intent intent = new Intent();
        if (valueContent.getType().equals("7") || valueContent.getType().equals("8") || valueContent.getType().equals("16")) {
            intent.setClass(activity, ApplicationChooseItemActivity.class);
            intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);
        }else{
            intent.setClass(activity, ApplicationChooseRelatedActivity.class);
        }
        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_URL_KEY", optionRefContent);
        activity.startActivityForResult(intent, 79);
    }
    
    /**
     * Always targets the item chooser, whatever the type. The type is checked only for being
     * present and non-empty. For example, type "3" launches the item chooser here, while the
     * routing overloads would send it to the related chooser. The reference content goes under its
     * own key. Request code 79.
     */
    public static void startApplicationChooseItem(Activity activity, ShenpiCustomValueContent valueContent, ShenpiCustomItemContent.OptionRefContent optionRefContent, String title, ExcelAppModuleContent.AppItemReferenceContent referenceContent) {
        if (valueContent == null || valueContent.getType() == null || valueContent.getType().equals("")) return;
        Intent intent = new Intent();
        intent.setClass(activity, ApplicationChooseItemActivity.class);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY", title);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_URL_KEY", optionRefContent);
        intent.putExtra("INTENT_APPLICATION_CHOOSE_REFERENCE_KEY", referenceContent);
        activity.startActivityForResult(intent, 79);
    }
    
    /**
     * Does nothing when the list is null or empty, so no screen opens for an empty member set.
     * Otherwise it launches with the title and the ids, with no result.
     */
    public static void startMemberList(Activity activity,  ArrayList<String> memberList, String title) {
        if (memberList == null || memberList.isEmpty()) return;
        Intent intent = new Intent();
        intent.putExtra("INTENT_MEMBER_LIST_TITLE_KEY", title);
        intent.putStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY", memberList);
        intent.setClass(activity, MemberListActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Only memberList and list are null-checked. selectList may be null and is then stored as a
     * null string list. An empty memberList passes the guard, which the single-group overload
     * relies on.
     */
    public static void startMemberList(Activity activity,  ArrayList<String> memberList, ArrayList<String> list, ArrayList<String> selectList, String title) {
        if (memberList == null || list == null) return;
        Intent intent = new Intent();
        intent.putExtra("INTENT_MEMBER_LIST_TITLE_KEY", title);
        intent.putStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY", memberList);
        intent.putStringArrayListExtra("INTENT_MEMBER_SELECT_DATA_KEY", selectList);
        intent.putStringArrayListExtra("INTENT_GROUP_LIST_KEY", list);
        intent.setClass(activity, MemberListActivity.class);
        activity.startActivity(intent);
    }

    // The members of one group (e.g. a department just created)
    public static void startMemberList(Activity activity, String groupId) {
        // Wraps the one id in a list and passes an empty member list, a null selection and an
        // empty title. For example, groupId "12" sends groups ["12"] and members []. The empty
        // list is not null, so the four-list overload's guard lets it through.
        ArrayList<String> groups = new ArrayList<String>();
        groups.add(groupId);
        startMemberList(activity, new ArrayList<String>(), groups, null, "");
    }
    
    /**
     * The int user id is stored under INTENT_PROJECT_INDEX_KEY, a key that other launchers here
     * use for tab and list indexes, so the target reads it as an int under that name.
     */
    public static void startCrmSaleTargetList(Activity activity, int user_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSaleTargetListActivity.class);
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", user_id);
        activity.startActivity(intent);
    }

    /**
     * Feed variant of startCrmSaleTargetDetail. It adds the feed marker and keeps request code 73.
     */
    public static void startCrmSaleTargetDetailFromFeed(Activity activity, String targetId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", targetId);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.setClass(activity, CrmSaleTargetDetailActivity.class);
        activity.startActivityForResult(intent, 73);
    }
    
    /**
     * Request code 73 is shared with both startCrmCreateSaleTarget overloads, so opening a detail
     * and creating a target return under the same code.
     */
    public static void startCrmSaleTargetDetail(Activity activity, String targetId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_SALE_TARGET_ID_KEY", targetId);
        intent.setClass(activity, CrmSaleTargetDetailActivity.class);
        activity.startActivityForResult(intent, 73);
    }

    /**
     * Opens the creator with no prefilled data and request code 73. The overload taking a
     * SaleTargetContent passes an existing target instead.
     */
    public static void startCrmCreateSaleTarget(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCreateSaleTargetActivity.class);
        activity.startActivityForResult(intent, 73);
    }
    
    /**
     *  创建 指标传值model
     * @param activity
     * @param saleTargetContent
     */
    public static void startCrmCreateSaleTarget(Activity activity, SaleTargetContent saleTargetContent) {
        // Same target and request code 73 as the no-argument overload, with the target content
        // attached under INTENT_CRM_SALE_TARGET_CONTENT_KEY.
        Intent intent = new Intent();
        intent.setClass(activity, CrmCreateSaleTargetActivity.class);
        intent.putExtra("INTENT_CRM_SALE_TARGET_CONTENT_KEY", saleTargetContent);
        activity.startActivityForResult(intent, 73);
    }

    /**
     * is_owner is passed as a boolean under INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY. Request code
     * 67.
     */
    public static void startCrmSearchCompany(Activity activity, boolean is_owner) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSearchCompanyActivity.class);
        intent.putExtra("INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY", is_owner);
        activity.startActivityForResult(intent, 67);
    }
    
    /**
     * startCrmCreateCompany sends the same company object under the same key and also uses request
     * code 66. The two launches differ only in their target screen.
     */
    public static void startCrmCompanyInfo(Activity activity, CrmCompanyDetailContent companyContent) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", companyContent);
        intent.setClass(activity, CrmCompanyInfoActivity.class);
        activity.startActivityForResult(intent, 66);
    }
    
    /**
     * Opens a company by id only, with no result requested.
     */
    public static void startCrmCompanyDetail(Activity activity, String companyId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_ID_KEY", companyId);
        intent.setClass(activity, CrmCompanyDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Plain launches with no extras and no result, here and in the three settings launchers below.
     */
    public static void startCrmSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSettingActivity.class);
        activity.startActivity(intent);
    }

    public static void startCrmSaleSourceSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSaleSourceSettingActivity.class);
        activity.startActivity(intent);
    }

    public static void startCrmSaleStepSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSaleStepSettingActivity.class);
        activity.startActivity(intent);
    }

    public static void startCrmCustomerStatusSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCustomerStatusSettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The city list is an ArrayList, so putExtra resolves to its Serializable overload. The list
     * and its elements must therefore be serializable when the intent is delivered. The type is
     * stored as an int. Request code 65.
     */
    public static void startCrmSelectCity(Activity activity, int type, ArrayList<CityListContent.CityItemContent> cityList) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_SELECT_CITY_TYPE_KEY", type);
        intent.putExtra("INTENT_SELECT_CITY_CONTENT_KEY", cityList);
        intent.setClass(activity, CrmSelectCityActivity.class);
        activity.startActivityForResult(intent, 65);
    }
    
    /**
     * Reuses the company content key and request code 66 of startCrmCompanyInfo, with the creator
     * as the target.
     */
    public static void startCrmCreateCompany(Activity activity, CrmCompanyDetailContent companyContent) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", companyContent);
        intent.setClass(activity, CrmCreateCompanyActivity.class);
        activity.startActivityForResult(intent, 66);
    }
    
    /**
     * Minimal web launch with a url and a title. Request code 74 is shared by all four startWebApp
     * overloads, by the content overload of startCrmCreateCustomer and by
     * startCrmImportContactCustomer.
     */
    public static void startWebApp(Activity activity, String url, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        activity.startActivityForResult(intent, 74);
    }
    
    /**
     * chat is stored under INTENT_WEB_IS_LIST_KEY, while the five-argument overload stores its
     * boolean under INTENT_WEB_CHAT_KEY, so the two flags never share a key. The type and app id
     * strings are put even when null.
     */
    public static void startWebApp(Activity activity, String url, String title, String type, String appId, boolean chat) {
        Intent intent = new Intent();
        intent.setClass(activity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_APPID_KEY", appId);
        intent.putExtra("INTENT_WEB_IS_LIST_KEY", chat);
        activity.startActivityForResult(intent, 74);
    }

    /**
     * Adds only the type string to the url and title. Neither web boolean is set, so both are
     * absent and a getBooleanExtra read returns its default.
     */
    public static void startWebApp(Activity activity, String url, String title, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        activity.startActivityForResult(intent, 74);
    }
    
    /**
     * from_flie goes under INTENT_WEB_CHAT_KEY; no other overload sets that key. Request code 74.
     */
    public static void startWebApp(Activity activity, String url, String title, String type, boolean from_flie) {
        Intent intent = new Intent();
        intent.setClass(activity, WebAppActivity.class);
        intent.putExtra("INTENT_WEB_URL_KEY", url);
        intent.putExtra("INTENT_WEB_TITLE_KEY", title);
        intent.putExtra("INTENT_WEB_TYPE_KEY", type);
        intent.putExtra("INTENT_WEB_CHAT_KEY", from_flie);
        activity.startActivityForResult(intent, 74);
    }

    /**
     * Plain launch with no extras and no result; the next method is the same.
     */
    public static void startRegisterFromTestAccount(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterFromTestAccountActivity.class);
        activity.startActivity(intent);
    }
    
    public static void startLoginTestAccount(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, LoginTestAccountActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The module string is passed under INTENT_FEED_MODULE_KEY, even when null. No result is
     * requested.
     */
    public static void startHistoryFeed(Activity activity, String module) {
        Intent intent = new Intent();
        intent.setClass(activity, HistoryFeedActivity.class);
        intent.putExtra("INTENT_FEED_MODULE_KEY", module);
        activity.startActivity(intent);
    }

    /**
     * Camera screen for a result with request code 62, which no other launcher here uses.
     */
    public static void startCardCamera(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CardCameraActivity.class);
        activity.startActivityForResult(intent, 62);
    }

    public static void startCrmFunctionIntro(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmFunctionIntroActivity.class);
        activity.startActivity(intent);
    }

    public static void startBaseFunctionIntro(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BaseFunctionIntroActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Request code 63 is shared with the feed variant that follows, so a caller gets the same code
     * from either.
     */
    public static void startCrmWorkRecordDetail(Activity activity, String record_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmWorkRecordDetailActivity.class);
        intent.putExtra("INTENT_RECORD_ID_KEY", record_id);
        activity.startActivityForResult(intent, 63);
    }
    
    /**
     * Same as startCrmWorkRecordDetail, plus the feed marker set to true.
     */
    public static void startCrmWorkRecordDetailFromFeed(Activity activity, String record_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmWorkRecordDetailActivity.class);
        intent.putExtra("INTENT_RECORD_ID_KEY", record_id);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivityForResult(intent, 63);
    }

    /**
     * ouid is an int under INTENT_RECORD_LIST_TYPE_KEY and id is a string under
     * INTENT_RECORD_LIST_ID_KEY. No result is requested.
     */
    public static void startCrmWorkRecordList(Activity activity, int ouid, String id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmWorkRecordListActivity.class);
        intent.putExtra("INTENT_RECORD_LIST_TYPE_KEY", ouid);
        intent.putExtra("INTENT_RECORD_LIST_ID_KEY", id);
        activity.startActivity(intent);
    }

    /**
     * Latitude and longitude stay strings here. startUserMap parses them to doubles before putting
     * them under the same two location keys. Because Bundle's typed getters return the default
     * when the stored type differs, a reader of those keys must expect the type its own launcher
     * used.
     */
    public static void startCrmCreateWorkRecord(Activity activity, String group_id, String customer_id, String name, String lat, String lng) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCreateWorkRecordActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.putExtra("INTENT_LOCATION_LAT_KEY", lat);
        intent.putExtra("INTENT_LOCATION_LONG_KEY", lng);
        intent.putExtra("INTENT_LOCATION_NAME_KEY", name);
        activity.startActivity(intent);
    }

    /**
     * Request code 61. The four-argument overload adds a list of customers already chosen.
     */
    public static void startCrmUserCustomerList(Activity activity, String another_user_id, int operate_type) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmUserCustomerListActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", another_user_id);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operate_type);
        activity.startActivityForResult(intent, 61);
    }
    
    /**
     * Same as the three-argument overload plus the chosen customers, which travel as a
     * Serializable ArrayList. Request code 61.
     */
    public static void startCrmUserCustomerList(Activity activity, String another_user_id, int operate_type, ArrayList<CustomerListContent.CustomerItemContent> choice_list) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmUserCustomerListActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", another_user_id);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operate_type);
        intent.putExtra("INTENT_CUSTOMER_HASCHOCIE_TYPE_KEY ", choice_list);
        activity.startActivityForResult(intent, 61);
    }

    /**
     * Plain launch with no extras and no result.
     */
    public static void startCrmOrganization(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmOrganizationActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Owner or watcher picker for a customer, with request code 36. All startChooseOrganization
     * and startSelectGroupUser overloads, startSelectTransfer and every other owner picker except
     * the ForUsers variant use 36 as well. Here owner_list goes under INTENT_GROUP_USER_LIST_KEY.
     */
    public static void startCrmAddCustomerOwnerOrWatcher(Activity activity, int choose_type, String customer_id, ArrayList<String> owner_list) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", owner_list);
        activity.startActivityForResult(intent, 36);
    }
    
    /**
     * Adds a job id under INTENT_JOB_ID_KEY and the cycle string under INTENT_JOB_CYCLE_ENABLE_KEY
     * to the customer variant. Request code 36.
     */
    public static void startCrmAddCustomerOwnerOrWatcher(Activity activity, String cycle_id, String cycle_owner, int choose_type, String customer_id, ArrayList<String> owner_list) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", owner_list);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycle_owner);
        intent.putExtra("INTENT_JOB_ID_KEY", cycle_id);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * In this overload owner_list goes under INTENT_JOB_OWNERS_KEY and all_list under
     * INTENT_GROUP_USER_LIST_KEY. The customer overloads put owner_list under the second key, so
     * the same list name lands under different keys depending on the overload.
     */
    public static void startCrmAddCustomerOwnerOrWatcher(Activity activity, int choose_type, ArrayList<String> owner_list, ArrayList<String> all_list) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owner_list);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", all_list);
        activity.startActivityForResult(intent, 36);
    }

    // The same picker, limited to the given users (an empty list: all members)
    public static void startCrmAddCustomerOwnerOrWatcherWithOwners(Activity activity, int choose_type, ArrayList<GroupInfoContent.GroupUser> owners, ArrayList<String> all_list) {
        // owners must not be null, because the for-each loop dereferences it. Each GroupUser
        // contributes only its user id: for example, users with ids "5" and "9" become ["5", "9"],
        // which is handed to the four-argument overload with request code 36.
        ArrayList<String> owner_list = new ArrayList<String>();
        for (GroupInfoContent.GroupUser owner : owners) {
            owner_list.add(owner.getUser_id());
        }
        startCrmAddCustomerOwnerOrWatcher(activity, choose_type, owner_list, all_list);
    }
    
    /**
     * Adds choose_count under INTENT_GROUP_USER_COUNT_KEY and attaches the caller's ComponentName
     * under INTENT_GROUP_ACTIVITY_KEY. Request code 36.
     */
    public static void startCrmAddCustomerOwnerOrWatcher(Activity activity, int choose_type, ArrayList<String> owner_list, ArrayList<String> all_list, int choose_count) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owner_list);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", all_list);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", choose_count);
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Same extras as the five-argument overload, but with request code 97 instead of 36. Its
     * result arrives under its own code, separate from the other pickers.
     */
    public static void startCrmAddCustomerOwnerOrWatcherForUsers(Activity activity, int choose_type, ArrayList<String> owner_list, ArrayList<String> all_list, int choose_count) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owner_list);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", all_list);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", choose_count);
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
        activity.startActivityForResult(intent, 97);
    }

    /**
     * Combines the owner and all-user lists of the four-argument overload with the job cycle and
     * job id extras. Request code 36.
     */
    public static void startCrmAddCustomerOwnerOrWatcher(Activity activity, String cycle_id, String cycle_owner, int choose_type, ArrayList<String> owner_list, ArrayList<String> all_list) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmAddCustomerOwnerOrWatcherActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owner_list);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", all_list);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycle_owner);
        intent.putExtra("INTENT_JOB_ID_KEY", cycle_id);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * 转交  transfer_key
     * @param activity
     * @param choose_type
     * @param owner_list
     * @param all_list
     * @param choose_count
     */
    public static void startSelectTransfer(Activity activity, int choose_type, ArrayList<String> owner_list, ArrayList<String> all_list, int choose_count, String transfer_key, String transfer_value) {
        // Transfer picker that reuses the picker keys and count, plus the two transfer strings
        // under INTENT_GROUP_USER_NAME and INTENT_GROUP_ARRARY_NAME. Request code 36, like the
        // owner pickers.
        Intent intent = new Intent();
        intent.setClass(activity, SelectTransferActivity.class);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owner_list);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_type);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", all_list);
        intent.putExtra("INTENT_GROUP_USER_COUNT_KEY", choose_count);
        intent.putExtra("INTENT_GROUP_USER_NAME", transfer_key);
        intent.putExtra("INTENT_GROUP_ARRARY_NAME", transfer_value);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Passes both the id and the customer object, so the info screen has the content at hand along
     * with the id. No result is requested.
     */
    public static void startCrmCustomerInfo(Activity activity, String customer_id, CustomerListContent.CustomerItemContent customerItemContent) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCustomerInfoActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.putExtra("INTENT_CUSTOMER_CONTENT_KEY", customerItemContent);
        activity.startActivity(intent);
    }
    
    /**
     * Opens a customer by id only, with no result. The feed variant below differs only by the feed
     * marker.
     */
    public static void startCrmCustomerDetail(Activity activity, String customer_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCustomerDetailActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        activity.startActivity(intent);
    }

    public static void startCrmCustomerDetailFromFeed(Activity activity, String customer_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCustomerDetailActivity.class);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivity(intent);
    }


    /**
     * operate_type is a String here, but an int under the same INTENT_CUSTOMER_OPERATE_TYPE_KEY in
     * startCrmUserCustomerList and startCrmImportContactCustomer. getIntExtra and getStringExtra
     * fall back to their default when the stored type differs, so each target must read the type
     * its launcher used.
     */
    public static void startCrmCustomerList(Activity activity, String operate_type) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmCustomerListActivity.class);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operate_type);
        activity.startActivity(intent);
    }

    /**
     * Opening the creator by id requests no result, while the content overload requests one with
     * request code 74.
     */
    public static void startCrmCreateCustomer(Activity activity, String customer_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.setClass(activity, CrmCreateCustomerActivity.class);
        activity.startActivity(intent);
    }

    public static void startCrmCreateCustomer(Activity activity, CustomerListContent.CustomerItemContent customerItemContent) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CUSTOMER_CONTENT_KEY", customerItemContent);
        intent.setClass(activity, CrmCreateCustomerActivity.class);
        activity.startActivityForResult(intent, 74);
    }
    
    /**
     * The operate type is stored as an int. Request code 74 is shared with the web launchers.
     */
    public static void startCrmImportContactCustomer(Activity activity, int operate_type) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmImportContactCustomerActivity.class);
        intent.putExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", operate_type);
        activity.startActivityForResult(intent, 74);
    }
    
    /**
     * The target id string and the int state go under the sales opportunity keys. No result is
     * requested.
     */
    public static void startCrmSalesOpportunityList(Activity activity, String targetId, int state) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSalesOpportunityListActivity.class);
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId);
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", state);
        activity.startActivity(intent);
    }


    /**
     * The user id again goes under INTENT_PROJECT_INDEX_KEY, as in startCrmSaleTargetList,
     * together with the target id.
     */
    public static void startCrmSalesOpportunityAllList(Activity activity, String targetId, int user_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY", targetId);
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", user_id);
        intent.setClass(activity, CrmSalesOpportunityAllListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Creating from a customer id uses request code 71. The content overload and the detail screen
     * use 72, so a creation from an id returns under a different code from an edit.
     */
    public static void startCrmCreateSalesOpportunity(Activity activity, String customer_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customer_id);
        intent.setClass(activity, CrmCreateSalesOpportunityActivity.class);
        activity.startActivityForResult(intent, 71);
    }

    /**
     * Passes an existing opportunity under its content key. Request code 72, shared with
     * startCrmSalesOpportunityDetail.
     */
    public static void startCrmCreateSalesOpportunity(Activity activity, SalesOpportunityDetailContent.SalesOpportunityContent salesOpportunityContent) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", salesOpportunityContent);
        intent.setClass(activity, CrmCreateSalesOpportunityActivity.class);
        activity.startActivityForResult(intent, 72);
    }

    public static void startCrmSalesOpportunityDetail(Activity activity, String opportunity_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSalesOpportunityDetailActivity.class);
        intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", opportunity_id);
        activity.startActivityForResult(intent, 72);
    }
    
    /**
     * Unlike the plain detail launcher, this calls startActivity, so no request code is used and
     * no result returns. startCrmCustomerDetailFromFeed does the same.
     */
    public static void startCrmSalesOpportunityDetailFromFeed(Activity activity, String opportunity_id) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmSalesOpportunityDetailActivity.class);
        intent.putExtra("INTENT_SALES_OPPORTUNITY_ID_KEY", opportunity_id);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivity(intent);
    }

    /**
     * Source chooser with request code 68.
     */
    public static void startCrmChooseSource(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmChooseSourceActivity.class);
        activity.startActivityForResult(intent, 68);
    }

    /**
     * only_unknown is stored under INTENT_PHASE_NEED_MISS_KEY. Request code 69.
     */
    public static void startCrmChoosePhase(Activity activity, boolean only_unknown) {
        Intent intent = new Intent();
        intent.setClass(activity, CrmChoosePhaseActivity.class);
        intent.putExtra("INTENT_PHASE_NEED_MISS_KEY", only_unknown);
        activity.startActivityForResult(intent, 69);
    }

    /**
     * Uses the fixed chooser type 17 under INTENT_CHOOSE_ORGANIZATION_KEY, with request code 36.
     * The other overloads store 12, 0, 25 or the caller's type under the same key.
     */
    public static void startChooseOrganization(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 17);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * The tab goes under INTENT_PROJECT_INDEX_KEY. Request code 94.
     */
    public static void startChooseProjectTab(Activity activity, int tab) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseProjectTabActivity.class);
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", tab);
        activity.startActivityForResult(intent, 94);
    }

    
    /**
     * Feed variant of the application detail. Both detail launchers use request code 56.
     */
    public static void startApplicationDetailFromFeed(Activity activity, String id) {
        Intent intent = new Intent();
        intent.setClass(activity, ApplicationDetailActivity.class);
        intent.putExtra("INTENT_APPLICATION_ID_KEY", id);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivityForResult(intent, 56);
    }
    
    public static void startApplicationDetail(Activity activity, String id) {
        Intent intent = new Intent();
        intent.setClass(activity, ApplicationDetailActivity.class);
        intent.putExtra("INTENT_APPLICATION_ID_KEY", id);
        activity.startActivityForResult(intent, 56);
    }
    
    /**
     * Only the type is passed. The five-argument overload adds a template id, a template name and
     * a data wrapper. Both use request code 55.
     */
    public static void startCreateApplication(Activity activity, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        activity.startActivityForResult(intent, 55);
    }
    
    public static void startCreateApplication(Activity activity, String type, String id, String name, ApplicationContent.ApplicationWrapper wrapper) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        intent.putExtra("INTENT_APPLICATION_TEMPLATE_ID_KEY", id);
        intent.putExtra("INTENT_APPLICATION_TEMPLATE_NAME_KEY", name);
        intent.putExtra("INTENT_APPLICATION_DATA_KEY", wrapper);
        activity.startActivityForResult(intent, 55);
    }
    
    /**
     * Request code 54, which no other launcher here uses.
     */
    public static void startCreateAnnouncement(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateAnnouncementActivity.class);
        activity.startActivityForResult(intent, 54);
    }
    
    /**
     * Request code 53 is shared with the three search map launchers, so their results come back
     * under the same code.
     */
    public static void startAnnouncementList(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AnnouncementListActivity.class);
        activity.startActivityForResult(intent, 53);
    }

    /**
     * The appId argument is put under INTENT_ANNOUNCEMENT_KEY. No result is requested.
     */
    public static void startAnnouncementDetail(Activity activity, String appId) {
        Intent intent = new Intent();
        intent.setClass(activity, AnnouncementDetailActivity.class);
        intent.putExtra("INTENT_ANNOUNCEMENT_KEY", appId);
        activity.startActivity(intent);
    }

    /**
     * The three map launchers share request code 53 and differ only in their booleans. This one
     * sets none, the record variant sets INTENT_SEARCH_MAP_KEY to true plus from_feed, and the
     * excel variant sets INTENT_EXCEL_SEARCH_MAP_KEY to true plus flag.
     */
    public static void startSearchMap(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchMapActivity.class);
        activity.startActivityForResult(intent, 53);
    }
    
    public static void startSearchMapForRecord(Activity activity, boolean from_feed) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchMapActivity.class);
        intent.putExtra("INTENT_SEARCH_MAP_KEY", true);
        intent.putExtra("INTENT_CREATE_RECORD_KEY", from_feed);
        activity.startActivityForResult(intent, 53);
    }

    public static void startSearchMapForExcel(Activity activity, boolean flag) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchMapActivity.class);
        intent.putExtra("INTENT_EXCEL_ALLOW_SEARCH_MAP_KEY", flag);
        intent.putExtra("INTENT_EXCEL_SEARCH_MAP_KEY", true);
        activity.startActivityForResult(intent, 53);
    }
    
    /**
     * Looks the user up by id in the ChatDataManager singleton and sends it cast to Parcelable.
     * The cast selects the Parcelable overload of putExtra. The check-in item is optional.
     */
    public static void startUserMap(Activity activity, String userId, String latitude, String longitude, CheckinListContent.CheckinItemContent itemContent) {
        GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(userId);
        // The coordinates arrive as strings and are parsed to doubles with 0D given as the
        // default, so the map screen receives double extras under the location keys. For example,
        // "31.2" becomes 31.2.
        double lat = CommonUtils.parseDoubleOrDefault(latitude, 0D);
        double lng = CommonUtils.parseDoubleOrDefault(longitude, 0D);
        Intent intent = new Intent();
        intent.setClass(activity, UserAMapActivity.class);
        intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable)groupUser);
        intent.putExtra("INTENT_LOCATION_LAT_KEY", lat);
        intent.putExtra("INTENT_LOCATION_LONG_KEY", lng);
        // The check-in item is added only when present, so otherwise the key is absent rather than
        // holding null.
        if (itemContent != null) {
            intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", itemContent);
        }
        activity.startActivity(intent);
    }

    /**
     * from_more is stored as a boolean under INTENT_KAO_QING_LIST_KEY.
     */
    public static void startCompanyCheckIn(Activity activity, boolean from_more) {
        Intent intent = new Intent();
        intent.setClass(activity, CompanyCheckInActivity.class);
        intent.putExtra("INTENT_KAO_QING_LIST_KEY", from_more);
        activity.startActivity(intent);
    }
    
    /**
     * Only the photo path is always put. Both check-in items are added only when non-null, so a
     * screen checking for those keys finds them missing otherwise. Request code 77.
     */
    public static void startCheckInWithPhoto(Activity activity, String filePath, CheckinListContent.CheckinItemContent checkinItem, CheckinListContent.CheckinItemContent submitItem) {
        Intent intent = new Intent();
        intent.setClass(activity, CheckInWithPhotoActivity.class);
        intent.putExtra("INTENT_CHECK_IN_PHOTO_PATH_KEY", filePath);
        if (checkinItem != null) {
            intent.putExtra("INTENT_CHECK_IN_ITEM_KEY", checkinItem);
        }
        if (submitItem != null) {
            intent.putExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY", submitItem);
        }
        activity.startActivityForResult(intent, 77);
    }

    /**
     * Two boolean extras, under the tab key and the dialog key. The int overload below stores a
     * tab index under INTENT_PROJECT_INDEX_KEY instead. Neither requests a result.
     */
    public static void startFlowList(Activity activity, boolean switchTab, boolean mine_tab) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_APPLICATION_TAB_KEY", switchTab);
        intent.putExtra("INTENT_APPLICATION_SHOW_DIALOG", mine_tab);
        intent.setClass(activity, FlowListActivity.class);
        activity.startActivity(intent);
    }

    public static void startFlowList(Activity activity, int tab_index) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", tab_index);
        intent.setClass(activity, FlowListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Plain launch of the main tab screen with no flags. backToSmartCoverTab and
     * startSmartCoverTabNewTask add flags to reuse or re-root it.
     */
    public static void startSmartCoverTab(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SmartCoverTabActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The Parcelable cast selects that overload of putExtra for the check-in settings. Request
     * code 52.
     */
    public static void startSettingCheckinWorkday(Activity activity, CheckinSettingContent checkinSetting) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingCheckinWorkdayActivity.class);
        intent.putExtra("INTENT_COMPANY_CHECKIN_TIME_KEY", (Parcelable)checkinSetting);
        activity.startActivityForResult(intent, 52);
    }

    /**
     * Both content objects are cast to Parcelable to pick that putExtra overload, and the int
     * position goes alongside them. Request code 78.
     */
    public static void startSettingCheckIn(Activity activity, CheckinSettingContent checkinSetting, SelectCheckRuleListContent.SelectCheckRuleContent ruleContent, int position) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingCheckInActivity.class);
        intent.putExtra("INTENT_CHECK_DETAIL_INFO_KEY", (Parcelable)checkinSetting);
        intent.putExtra("INTENT_CHECK_DETAIL_CONTENT_KEY", (Parcelable)ruleContent);
        intent.putExtra("INTENT_CHECK_DETAIL_POSITION_KEY", position);
        activity.startActivityForResult(intent, 78);
    }

    /**
     * Rule chooser with request code 93.
     */
    public static void startSelectCheckRule(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SelectCheckRuleActivity.class);
        activity.startActivityForResult(intent, 93);
    }

    public static void startSettingRemind(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingRemindActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The index goes under INTENT_PROJECT_INDEX_KEY. No result is requested.
     */
    public static void startWorkLog(Activity activity, int index) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", index);
        intent.setClass(activity, WorkLogActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Group user picker with request code 36. outside goes under INTENT_MEETING_CREATE_KEY; it and
     * choose_list are attached only when non-null, so the picker sees absent keys rather than
     * nulls.
     */
    public static void startSelectGroupUser(Activity activity, int type, String group_id, ArrayList<GroupInfoContent.GroupUser> choose_list, ArrayList<String> outside) {
        Intent intent = new Intent();
        intent.setClass(activity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        if (outside != null) {
            intent.putExtra("INTENT_MEETING_CREATE_KEY", outside);
        }
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", choose_list);
        }
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Same as the five-argument overload without the outside list.
     */
    public static void startSelectGroupUser(Activity activity, int type, String group_id, ArrayList<GroupInfoContent.GroupUser> choose_list) {
        Intent intent = new Intent();
        intent.setClass(activity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", choose_list);
        }
        activity.startActivityForResult(intent, 36);
    }
    
    /**
     * Adds the caller's ComponentName under INTENT_GROUP_ACTIVITY_KEY to the four-argument
     * version. Request code 36.
     */
    public static void startSelectGroupUserWithCaller(Activity activity, int type, String group_id, ArrayList<GroupInfoContent.GroupUser> choose_list) {
        Intent intent = new Intent();
        intent.setClass(activity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_GROUP_ACTIVITY_KEY", activity.getComponentName());
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", choose_list);
        }
        activity.startActivityForResult(intent, 36);
    }

    public static void startSelectGroupUser(Activity activity, int type, String group_id, String job_id, String job_cycle, String job_visible, String msg_id, String job_msg, 
            String msg_file_url, String msg_file_length, String msg_file_id, String project_group, String project_name, String project_id, ArrayList<GroupInfoContent.GroupUser> owner_list) {
        // Carries the full job and message context into the picker: the int type, twelve strings
        // and the owner list, each put even when null. startChooseOrganization and
        // startSearchProject have the same long parameter list. Request code 36.
        Intent intent = new Intent();
        intent.setClass(activity, SelectGroupUserActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_JOB_ID_KEY", job_id);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", job_cycle);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", job_visible);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", owner_list);
        intent.putExtra("INTENT_MSG_ID_KEY", msg_id);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", job_msg);
        intent.putExtra("INTENT_MSG_FILE_URL_KEY", msg_file_url);
        intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", msg_file_length);
        intent.putExtra("INTENT_MSG_FILE_ID_KEY", msg_file_id);
        intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", project_group);
        intent.putExtra("INTENT_JOB_EDIT_PROJECT_KEY", project_name);
        intent.putExtra("INTENT_PROJECT_ID_KEY", project_id);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * When job is not null, the intent carries the object returned by job.deepCopy(), and
     * setFeeds(null) is called on that returned object rather than on job. A null job sends a null
     * extra. jobDetailContent is put as given. Request code 49.
     */
    public static void startCreateSubTask(Activity activity, JobDetailResultContent.JobDetailContent job, JobDetailResultContent.JobDetailContent jobDetailContent) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateSubTaskActvity.class);
        JobDetailResultContent.JobDetailContent data = null;
        if (job != null) {
            data = job.deepCopy();
            data.setFeeds(null);
        }
        intent.putExtra("INTENT_JOB_JSON_KEY", data);
        intent.putExtra("INTENT_JOB_SUB_JSON_KEY", jobDetailContent);
        activity.startActivityForResult(intent, 49);
    }

    /**
     * Request code 19 is shared with startJobEdit and startGroupMemberAddJob. The visible string
     * and the two user lists go under their own job keys.
     */
    public static void startJobAddOwnerOrWatcher(Activity activity, String groupId, String visible, ArrayList<GroupInfoContent.GroupUser> owners, ArrayList<GroupInfoContent.GroupUser> watchers) {
        Intent intent = new Intent();
        intent.setClass(activity, JobAddOwerOrWatcherActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", visible);
        intent.putExtra("INTENT_JOB_OWNERS_KEY", owners);
        intent.putExtra("INTENT_JOB_FOLLOWERS_KEY", watchers);
        activity.startActivityForResult(intent, 19);
    }

    /**
     * Adds CLEAR_TOP and NEW_TASK. If ProjectDetailActivity already runs in the target task, the
     * activities above it are finished before it gets this intent. Request code 34.
     */
    public static void startProjectDetailNewTask(Activity activity, String group_id) {
        Intent intent = new Intent();
        intent.setClass(activity, ProjectDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_PROJECT_ID_KEY", group_id);
        activity.startActivityForResult(intent, 34);
    }
    
    /**
     * Request code 34 is shared with the feed and new-task variants, the content overload of
     * startCreateProject, startProjectEdit and startSettingProject.
     */
    public static void startProjectDetail(Activity activity, String group_id) {
        Intent intent = new Intent();
        intent.setClass(activity, ProjectDetailActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", group_id);
        activity.startActivityForResult(intent, 34);
    }
    
    /**
     * Adds the feed marker to startProjectDetail. Request code 34.
     */
    public static void startProjectDetailFromFeed(Activity activity, String group_id) {
        Intent intent = new Intent();
        intent.setClass(activity, ProjectDetailActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", group_id);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        activity.startActivityForResult(intent, 34);
    }
    
    /**
     * The int index goes under INTENT_PROJECT_INDEX_KEY and the group id under its own key. No
     * result is requested.
     */
    public static void startGroupFilePicList(Activity activity, String group_id, int index) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupFilePicListActivity.class);
        intent.putExtra("INTENT_PROJECT_INDEX_KEY", index);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        activity.startActivity(intent);

    }
    // 进入共享的图片列表，用于选择图片
    public static void startGroupFilePicList(Activity activity, VisitFileGroupListContent.VisitFileGroupContent visitFileGroupContent) {
        // Puts the folder into a separate Bundle under AppConstants.INTENT_FOLDER_KEY. putExtras
        // merges that Bundle into the intent's extras, with the same effect as a direct putExtra
        // under that key. The request code comes from AppConstants.REQUEST_CHOOSE_GROUP_PIC.
        Intent intent = new Intent();
        intent.setClass(activity, GroupFilePicListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AppConstants.INTENT_FOLDER_KEY, visitFileGroupContent);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, AppConstants.REQUEST_CHOOSE_GROUP_PIC);
    }

    /**
     * Counts are passed as strings, not ints. All three overloads use request code 46.
     */
    public static void startGroupTaskList(Activity activity, String targetId, String jobCount, String completeCount) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", targetId);
        intent.putExtra("INTENT_JOB_COUNT_KEY", jobCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        activity.startActivityForResult(intent, 46);
    }

    /**
     * Adds the plan id under INTENT_WORK_PLAN_ID, the key the plan launchers also use.
     */
    public static void startGroupTaskList(Activity activity, String targetId, String targetPlanId, String jobCount, String completeCount) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", targetId);
        intent.putExtra("INTENT_WORK_PLAN_ID", targetPlanId);
        intent.putExtra("INTENT_JOB_COUNT_KEY", jobCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        activity.startActivityForResult(intent, 46);
    }

    /**
     * Adds the group id and the user_tab boolean under INTENT_JOB_TAB_KEY.
     */
    public static void startGroupTaskList(Activity activity, String group_id, String targetId, String jobCount, String completeCount, boolean user_tab) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupTaskListActivity.class);
        intent.putExtra("INTENT_JOB_TARGET_KEY", targetId);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_JOB_COUNT_KEY", jobCount);
        intent.putExtra("INTENT_JOB_COMPLETE_KEY", completeCount);
        intent.putExtra("INTENT_JOB_TAB_KEY", user_tab);
        activity.startActivityForResult(intent, 46);
    }

    /**
     * Request code 92 is shared with the other overload and with startWorkHandProject and
     * startWorkHandTask. The item list travels as a Serializable ArrayList.
     */
    public static void startAddConfigApp(Activity activity, ArrayList<ApplicationConfigContent.ApplicationConfigItem> liste, String projectId, boolean selectModule, boolean updateRoot, int type) {
        Intent intent = new Intent();
        intent.setClass(activity, AddConfigAppActivity.class);
        intent.putExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY", liste);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", selectModule);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISROOTUPDATE_KEY", updateRoot);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", type);
        activity.startActivityForResult(intent, 92);
    }

    /**
     * Also passes the already selected items under INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY,
     * whose double underscore must be matched exactly. Request code 92.
     */
    public static void startAddConfigApp(Activity activity, ArrayList<ApplicationConfigContent.ApplicationConfigItem> liste, ArrayList<ApplicationConfigContent.ApplicationConfigItem> hasSelectList, String projectId, boolean updateRoot, int type) {
        Intent intent = new Intent();
        intent.setClass(activity, AddConfigAppActivity.class);
        intent.putExtra("INTENT_JOB_CONFIG_APP_ITEM_KEY", liste);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP__HAS_SELECT_ITEM_KEY", hasSelectList);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_PROJECTID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_TYPE_KEY", type);
        intent.putExtra("INTENT_PROJECT_CONFIG_APP_ISSELECT_KEY", updateRoot);
        activity.startActivityForResult(intent, 92);
    }

    /**
     * Project item id under INTENT_PROJECT_ITEM_ID. Request code 92.
     */
    public static void startWorkHandProject(Activity activity, String projectItemId) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkHandProjectActivity.class);
        intent.putExtra("INTENT_PROJECT_ITEM_ID", projectItemId);
        activity.startActivityForResult(intent, 92);
    }

    /**
     * Job item id under INTENT_JOB_ITEM_ID. Request code 92.
     */
    public static void startWorkHandTask(Activity activity, String jobItemId) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkHandTaskActivity.class);
        intent.putExtra("INTENT_JOB_ITEM_ID", jobItemId);
        activity.startActivityForResult(intent, 92);
    }

    /**
     * The two booleans and the status and scope strings each go under their own project key.
     * Request code 47.
     */
    public static void startGroupProjectList(Activity activity, String groupId,  boolean base, boolean fromBase, String status, String scope) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupProjectListActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", base);
        intent.putExtra("INTENT_PROJECT_FAV_KEY", fromBase);
        intent.putExtra("INTENT_PROJECT_COUNT_KEY", status);
        intent.putExtra("INTENT_PROJECT_ARCHIVE_KEY", scope);
        activity.startActivityForResult(intent, 47);
    }
    
    /**
     * Plain launch with no extras and no result, like the two launchers below.
     */
    public static void startHomeMore(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, HomeMoreActivity.class);
        activity.startActivity(intent);
    }

    public static void startMyCalendar(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MyCalendarActivity.class);
        activity.startActivity(intent);
    }
    
    public static void startManageJoinOrganization(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ManageJoinOrganizationActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Search screen for a result with request code 45.
     */
    public static void startSearchOrganization(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchOrganizationActivity.class);
        activity.startActivityForResult(intent, 45);
    }

    /**
     * jump is stored as a boolean under INTENT_GUIDE_GO_DEFAULT_KEY. No result is requested.
     */
    public static void startGuideList(Activity activity, boolean jump) {
        Intent intent = new Intent();
        intent.setClass(activity, GuideListActivity.class);
        intent.putExtra("INTENT_GUIDE_GO_DEFAULT_KEY", jump);
        activity.startActivity(intent);
    }

    /**
     * The assets flag travels next to the directory string. Request code 44, shared with
     * startChooseProject.
     */
    public static void startGuideDetail(Activity activity, String dir, boolean assets) {
        Intent intent = new Intent();
        intent.setClass(activity, GuideDetailActivity.class);
        intent.putExtra("INTENT_GUIDE_DIR_KEY", dir);
        intent.putExtra("INTENT_GUIDE_ASSET_KEY", assets);
        activity.startActivityForResult(intent, 44);
    }

    /**
     * groupUsers goes through putParcelableArrayListExtra, which requires GroupUser to be
     * Parcelable. visible is stored under INTENT_PROJECT_TRANS_GROUP_KEY. Request code 44.
     */
    public static void startChooseProject(Activity activity, String jobId, String groupId, String projectId, String cycleEnable, boolean visible, ArrayList<GroupInfoContent.GroupUser> groupUsers) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseProjectActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", visible);
        intent.putParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY", groupUsers);
        activity.startActivityForResult(intent, 44);
    }

    /**
     * Passes project and group ids with no result.
     */
    public static void startCopyProject(Activity activity, String projectId, String groupId) {
        Intent intent = new Intent();
        intent.setClass(activity, CopyProjectActivity.class);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        activity.startActivity(intent);
    }

    public static void startQuickRegister(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, QuickRegisterActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Group id only, with no result.
     */
    public static void startSearchRegisterUser(Activity activity, String groupId) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchRegisterUserActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        activity.startActivity(intent);
    }
    
    /**
     * The date4j DateTime and the follower id list both go through the Serializable overload of
     * putExtra. Request code 40.
     */
    public static void startAppraiseEdit(Activity activity, DateTime dateTime, String content, ArrayList<String> followerUids) {
        Intent intent = new Intent();
        intent.setClass(activity, AppraiseEditActivity.class);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        intent.putExtra("INTENT_COMMENT_CONTENT_KEY", content);
        intent.putExtra("INTENT_FOLLWER_UIDS_KEY", followerUids);
        activity.startActivityForResult(intent, 40);
    }

    /**
     * Request code 41 is shared with the feed variant below.
     */
    public static void startGroupLogDetail(Activity activity, String groupId, DateTime dateTime) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupLogDetailActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        activity.startActivityForResult(intent, 41);
    }
    
    public static void startGroupLogDetailFromFeed(Activity activity, String groupId, DateTime dateTime) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupLogDetailActivity.class);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        activity.startActivityForResult(intent, 41);
    }

    /**
     * The order argument is stored under INTENT_ANOTHER_USER_ID_KEY. Request code 43, shared with
     * the feed variant.
     */
    public static void startUserLogDetail(Activity activity, String order, DateTime dateTime) {
        Intent intent = new Intent();
        intent.setClass(activity, UserLogDetailActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", order);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        activity.startActivityForResult(intent, 43);
    }
    
    public static void startUserLogDetailFromFeed(Activity activity, String order, DateTime dateTime) {
        Intent intent = new Intent();
        intent.setClass(activity, UserLogDetailActivity.class);
        intent.putExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", true);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", order);
        intent.putExtra("INTENT_DATETIME_KEY", dateTime);
        activity.startActivityForResult(intent, 43);
    }
    
    /**
     * Plain launch with no extras and no result.
     */
    public static void startUserExecution(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, UserExecutionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The user and the detail are attached only when non-null. The user is cast to Parcelable to
     * select that overload. chang_name is always put. Request code 39.
     */
    public static void startSettingUserDetail(Activity activity, GroupInfoContent.GroupUser user, MemberInfoContent.MemberDetailInfo userDetail, boolean chang_name) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingUserDetailActivity.class);
        if (user != null) {
            intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable)user);
        }
        if (userDetail != null) {
            intent.putExtra("INTENT_USER_DETAIL_INFO_KEY", userDetail);
        }
        intent.putExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", chang_name);
        activity.startActivityForResult(intent, 39);
    }

    /**
     * Takes a Context rather than an Activity. NEW_TASK is added because Android requires it to
     * start an activity from outside an Activity context. The organization list goes through
     * putParcelableArrayListExtra.
     */
    public static void startSwitchOrganization(Context context, ArrayList<OrganizationInfoContent> organizationList, boolean choose_nickname, boolean left_menu) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", choose_nickname);
        intent.putExtra("INTENT_NEW_USER_KEY", left_menu);
        intent.putParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", organizationList);
        intent.setClass(context, SwitchOrganizationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP: if CheckInActivity is already in the task, the screens above it
     * are finished and the existing instance receives the new type through onNewIntent. Request
     * code 42.
     */
    public static void startCheckIn(Activity activity, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, CheckInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_CHECKIN_TYPE_KEY", type);
        activity.startActivityForResult(intent, 42);
    }
    
    /**
     * The four TuiGuang launchers below start their screens without a result. Only the protocol
     * screen takes extras.
     */
    public static void startTuiGuang(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, TuiGuangActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The agree flag and the url are passed as given.
     */
    public static void startTuiGuangProtocol(Activity activity, String url, boolean login_unagreed) {
        Intent intent = new Intent();
        intent.setClass(activity, TuiGuangProtocolActivity.class);
        intent.putExtra("INTENT_TUIGUANG_SHOW_AGREE_KEY", login_unagreed);
        intent.putExtra("INTENT_TUIGUANG_URL_KEY", url);
        activity.startActivity(intent);
    }
    
    public static void startTuiGuangShare(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, TuiGuangShareActivity.class);
        activity.startActivity(intent);
    }
    
    public static void startTuiGuangQuery(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, TuiGuangQueryActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The parent group id travels with the request. Request code 37.
     */
    public static void startCreateDepartment(Activity activity,String group_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.setClass(activity, CreateDepartmentActivity.class);
        activity.startActivityForResult(intent, 37);
    }

    public static void startOrganizationManage(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, OrganizationManageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The boolean goes under INTENT_ORGATION_MARGIN_BUTTON_KEY. The CRM variant below sets the
     * same flag plus two CRM markers set to true.
     */
    public static void startOrganization(Activity activity, boolean is_select_organization) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", is_select_organization);
        intent.setClass(activity, OrganizationActivity.class);
        activity.startActivity(intent);
    }

    public static void startOrganizationForCrm(Activity activity, boolean is_select_organization) {
        Intent intent = new Intent();
        intent.setClass(activity, OrganizationActivity.class);
        intent.putExtra("INTENT_IS_CRM_ORGATION", true);
        intent.putExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", is_select_organization);
        intent.putExtra("INTENT_IS_CRM_ORGATION_ACTIVITY", true);
        activity.startActivity(intent);
    }

    public static void startSettingLockApp(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingLockAppActivity.class);
        activity.startActivity(intent);
    }

    public static void startSettingLockAppDetail(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingLockAppDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Adds BROUGHT_TO_FRONT to the lock screen launch. No extras are set.
     */
    public static void startLockApp(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, LockAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void startArchiveProject(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ArchiveProjectActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Creating a project from a group uses request code 33. Creating from existing project content
     * uses 34.
     */
    public static void startCreateProject(Activity activity, String groupId, boolean has_folder) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_TRANS_GROUP_KEY", has_folder);
        intent.setClass(activity, CreateProjectActivity.class);
        activity.startActivityForResult(intent, 33);
    }
    
    /**
     * The content is cast to Parcelable to select that putExtra overload. Request code 34.
     */
    public static void startCreateProject(Activity activity, ProjectListContent.ProjectItemContent itemContent) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_DETAIL_KEY", (Parcelable)itemContent);
        intent.setClass(activity, CreateProjectActivity.class);
        activity.startActivityForResult(intent, 34);
    }
    
    /**
     * The title string is stored under INTENT_PROJECT_DESC_KEY. Request code 34.
     */
    public static void startProjectEdit(Activity activity, String projectId, String title) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_PROJECT_DESC_KEY", title);
        intent.setClass(activity, ProjectEditActivity.class);
        activity.startActivityForResult(intent, 34);
    }
    
    public static void startSettingProject(Activity activity, String projectId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.setClass(activity, SettingProjectActivity.class);
        activity.startActivityForResult(intent, 34);
    }
    
    /**
     * File chooser with request code 31.
     */
    public static void startFileChooser(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FileChooser.class);
        activity.startActivityForResult(intent, 31);
    }

    public static void startPaymentBank(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, PaymentBankActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The from string is stored under INTENT_PAYMENT_MODULE_KEY.
     */
    public static void startPayment(Activity activity, String from) {
        Intent intent = new Intent();
        intent.setClass(activity, PaymentActivity.class);
        intent.putExtra("INTENT_PAYMENT_MODULE_KEY", from);
        activity.startActivity(intent);
    }

    /**
     * Fixed chooser type 12. The group list is attached only when non-null and then travels as a
     * Serializable ArrayList. Request code 36.
     */
    public static void startChooseOrganization(Activity activity, ArrayList<GroupInfoContent.GroupInfo> group_list) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 12);
        if (group_list != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", group_list);
        }
        activity.startActivityForResult(intent, 36);
    }
    
    /**
     * Both puts target INTENT_CHOOSE_ORGANIZATION_KEY. The later put replaces the earlier one, so
     * the stored value is the type argument. The group list is optional.
     */
    public static void startChooseOrganization(Activity activity, ArrayList<GroupInfoContent.GroupInfo> group_list, int type) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 12);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        if (group_list != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", group_list);
        }
        activity.startActivityForResult(intent, 36);
    }

    /**
     * choose_list is an ArrayList, so putExtra uses its Serializable overload even though the
     * elements are Parcelable. It is added only when non-null. Request code 36.
     */
    public static void startChooseOrganization(Activity activity, int type, String group_id, ArrayList<? extends Parcelable> choose_list) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", choose_list);
        }
        activity.startActivityForResult(intent, 36);
    }

    /**
     * @param referenceContent  逻辑过滤
     */
    public static void startChooseOrganization(Activity activity, int type, String group_id, ArrayList<? extends Parcelable> choose_list, ExcelAppModuleContent.ApproverReferenceContent referenceContent) {
        // Like the four-argument overload, plus the approver reference under INTENT_FLOW_LOGIC_KEY
        // when it is non-null.
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_USER_LIST_KEY", choose_list);
        }
        if (referenceContent != null) {
            intent.putExtra("INTENT_FLOW_LOGIC_KEY", referenceContent);
        }
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Without a group id, choose_list is put under INTENT_GROUP_LIST_KEY, not the
     * INTENT_GROUP_USER_LIST_KEY used by the overloads that take a group id.
     */
    public static void startChooseOrganization(Activity activity, int type, ArrayList<? extends Parcelable> choose_list) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        if (choose_list != null) {
            intent.putExtra("INTENT_GROUP_LIST_KEY", choose_list);
        }
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Chooser type 0 with the shared file cast to Parcelable under INTENT_SHARE_FILE_KEY. Request
     * code 36.
     */
    public static void startChooseOrganization(Activity activity, GroupFileListContent.GroupFileContent groupFileContent) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
        intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable)groupFileContent);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * Chooser type 25 with the text under INTENT_SHARE_TEXT_KEY, the same key startChat uses for
     * shared text.
     */
    public static void startChooseOrganization(Activity activity, String text) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 25);
        intent.putExtra("INTENT_SHARE_TEXT_KEY", text);
        activity.startActivityForResult(intent, 36);
    }

    public static void startChooseOrganization(Activity activity, int type, String group_id, String job_id, String job_cycle, String job_visible, String msg_id, String job_msg,
            String msg_file_url, String msg_file_length, String msg_file_id, String project_group, String project_name, String project_id, ArrayList<GroupInfoContent.GroupUser> owner_list) {
        // Same keys and values as the long startSelectGroupUser overload, aimed at the
        // organization chooser. Request code 36.
        Intent intent = new Intent();
        intent.setClass(activity, ChooseOrganizationActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", type);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_JOB_ID_KEY", job_id);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", job_cycle);
        intent.putExtra("INTENT_JOB_VISIBLE_KEY", job_visible);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", owner_list);
        intent.putExtra("INTENT_MSG_ID_KEY", msg_id);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", job_msg);
        intent.putExtra("INTENT_MSG_FILE_URL_KEY", msg_file_url);
        intent.putExtra("INTENT_MSG_FILE_LENGTH_KEY", msg_file_length);
        intent.putExtra("INTENT_MSG_FILE_ID_KEY", msg_file_id);
        intent.putExtra("INTENT_JOB_EDIT_GROUP_KEY", project_group);
        intent.putExtra("INTENT_JOB_EDIT_PROJECT_KEY", project_name);
        intent.putExtra("INTENT_PROJECT_ID_KEY", project_id);
        activity.startActivityForResult(intent, 36);
    }

    /**
     * orgId is stored under INTENT_OLD_PASSWORD_KEY next to the organization list.
     */
    public static void startFirstChangePassword(Activity activity, String orgId, ArrayList<OrganizationInfoContent> organizationList) {
        Intent intent = new Intent();
        intent.setClass(activity, FirstChangePasswordActivity.class);
        intent.putParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY", organizationList);
        intent.putExtra("INTENT_OLD_PASSWORD_KEY", orgId);
        activity.startActivity(intent);
    }

    /**
     * Chooses its target from the search kind. The cover-tab kind reopens SmartCoverTabActivity on
     * tab 1 with CLEAR_TOP and NEW_TASK; any other kind, including null, opens SearchActivity with
     * no flags.
     */
    public static void startSearch(Activity activity, String search, String type) {
        Intent intent = new Intent();
        // type is null-checked first, so a null kind goes to SearchActivity instead of throwing on
        // equals.
        if(type != null && type.equals(AppConstants.SEARCH_KIND_COVER_TAB)){
            intent.setClass(activity, SmartCoverTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
        }else{
            intent.setClass(activity, SearchActivity.class);
        }
        // Both extras are set after the branch, so either target receives the query and the kind.
        intent.putExtra("INTENT_SEARCH_KEY", search);
        intent.putExtra("INTENT_SEARCH_KIND", type);
        activity.startActivity(intent);
    }

    /**
     * The code is stored under INTENT_GROUP_ID_KEY along with the link. Request code 28, shared
     * with startInviteContact.
     */
    public static void startInviteLink(Activity activity, String code, String url) {
        Intent intent = new Intent();
        intent.setClass(activity, InviteLinkActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", code);
        intent.putExtra("INTENT_INVITE_URL_KEY", url);
        activity.startActivityForResult(intent, 28);
    }
    
    public static void startInviteContact(Activity activity, String code) {
        Intent intent = new Intent();
        intent.setClass(activity, InviteContactActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", code);
        activity.startActivityForResult(intent, 28);
    }
    
    /**
     * The mode string under INTENT_ADD_CONTACT_OR_MEMBER_KEY separates this search from
     * startRecommendUser, which opens the same SearchUserActivity.
     */
    public static void startSearchUser(Activity activity, String groupId, String uid) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchUserActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_SEARCH_KEY", uid);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY", "INTENT_SEARCH_USER");
        activity.startActivity(intent);
    }

    public static void startRecommendUser(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchUserActivity.class);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY", "INTENT_RECOMMEND_USER");
        activity.startActivity(intent);
    }

    /**
     * The user is attached, cast to Parcelable, only when non-null. The uid overload below passes
     * just the id string.
     */
    public static void startUserInfo(Activity activity, GroupInfoContent.GroupUser groupUser) {
        Intent intent = new Intent();
        intent.setClass(activity, UserInfoActivity.class);
        if (groupUser != null) {
            intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable)groupUser);
        }
        activity.startActivity(intent);
    }

    public static void startUserInfo(Activity activity, String uid) {
        Intent intent = new Intent();
        intent.setClass(activity, UserInfoActivity.class);
        intent.putExtra("INTENT_USER_ID_KEY", uid);
        activity.startActivity(intent);
    }
    
    /**
     * Plain launch with no extras and no result.
     */
    public static void startAliPayWeb(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AliPayWebActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The user id goes under INTENT_ANOTHER_USER_ID_KEY. The group variant below adds a group id.
     */
    public static void startUserCompanyAppraise(Activity activity, String user_id) {
        Intent intent = new Intent();
        intent.setClass(activity, UserCompanyAppraiseActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", user_id);
        activity.startActivity(intent);
    }

    public static void startGroupOneUserAppraise(Activity activity, String user_id, String group_id) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupOneUserAppraiseActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", user_id);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        activity.startActivity(intent);
    }

    public static void startGroupAppraise(Activity activity, String group_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.setClass(activity, GroupAppraiseActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The analysis is cast to Parcelable to pick that putExtra overload.
     */
    public static void startAppraise(Activity activity, UserAnalysisContent.UserAnalysis analysis) {
        Intent intent = new Intent();
        intent.setClass(activity, AppraiseActivity.class);
        intent.putExtra("INTENT_USER_ANALYSIS_KEY", (Parcelable)analysis);
        activity.startActivity(intent);
    }
    
    public static void startSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The boolean goes under INTENT_OLD_PASSWORD_KEY, the key startFirstChangePassword fills with
     * a string.
     */
    public static void startSetting(Activity activity, boolean modify_password) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        intent.putExtra("INTENT_OLD_PASSWORD_KEY", modify_password);
        activity.startActivity(intent);
    }
    
    public static void startUserGuide(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, UserGuideActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP: if InitActivity is already in the task, every screen above it is
     * finished and the existing instance receives the intent through onNewIntent. The Init
     * variants below use these flags and differ by a boolean extra.
     */
    public static void startInit(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same flags as startInit, plus INTENT_REGISTER_KEY set to true.
     */
    public static void startInitForRegister(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_REGISTER_KEY", true);
        activity.startActivity(intent);
    }
    
    /**
     * Same flags, plus INTENT_CREATE_COMPANY_KEY set to true.
     */
    public static void startInitForCreateCompany(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_CREATE_COMPANY_KEY", true);
        activity.startActivity(intent);
    }
    
    /**
     * Takes a Context, so NEW_TASK is added next to CLEAR_TOP and SINGLE_TOP. The logout marker is
     * set to true.
     */
    public static void startInitForLogout(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_LOGOUT_KEY", true);
        context.startActivity(intent);
    }

    /**
     * Carries the login name and nickname under the REGISTER_ keys the registration screens also
     * use.
     */
    public static void startInitForRelogin(Activity activity, String userName, String nickName) {
        Intent intent = new Intent();
        intent.setClass(activity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_RELOGIN_WITH_ACCOUNT_KEY", true);
        intent.putExtra("REGISTER_LOGINNAME_NAME", userName);
        intent.putExtra("REGISTER_PERSON_NICKNAME", nickName);
        activity.startActivity(intent);
    }
    

    /**
     * Uses no SINGLE_TOP. With CLEAR_TOP alone and a standard launch mode, an existing
     * InitActivity is finished and created anew instead of receiving the intent through
     * onNewIntent.
     */
    public static void startInitForQuit(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_QUIT_KEY", true);
        activity.startActivity(intent);
    }
    
    /**
     * A null orgName is stored as an empty string, so the hint key never holds null; for example,
     * null becomes "". share_name goes under REGISTER_PERSON_AVATAR, and the other strings are
     * stored as given.
     */
    public static void startEmailUnverify(Activity activity, String userName, String phone, String pwd, String orgName, String share_name) {
        Intent intent = new Intent();
        intent.setClass(activity, EmailUnverifyActivity.class);
        intent.putExtra("REGISTER_PERSON_NICKNAME", userName);
        intent.putExtra("REGISTER_PHONE_IDENTIFY", phone);
        intent.putExtra("REGISTER_PERSON_PASSWORD", pwd);
        intent.putExtra("REGISTER_PERSON_AVATAR", share_name);
        intent.putExtra("INTENT_INVITE_HINT_KEY", orgName == null ? "" : orgName);
        activity.startActivity(intent);
    }

    /**
     * Login name under REGISTER_LOGINNAME_NAME. The phone variant below has the same shape.
     */
    public static void startRegisterEmail(Activity activity, String loginName) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterEmailActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", loginName);
        activity.startActivity(intent);
    }
    
    public static void startRegisterPhone(Activity activity, String loginName) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterPhoneActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", loginName);
        activity.startActivity(intent);
    }
    
    /**
     * The temporary id wrapper is attached only when non-null.
     */
    public static void startRegisterHeadName(Activity activity, String userName, String pwd, TuishibenIDContent.DataWrapper tempID) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterHeadNameActivity.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", userName);
        intent.putExtra("REGISTER_PERSON_PASSWORD", pwd);
        if (tempID != null) {
            intent.putExtra("REGISTER_TUISHIBEN_ID_KEY", tempID);
        }
        activity.startActivity(intent);
    }
    
    public static void startRegisterWelcome(Activity activity, String userName, String nickName) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterWelcome.class);
        intent.putExtra("REGISTER_LOGINNAME_NAME", userName);
        intent.putExtra("REGISTER_PERSON_NICKNAME", nickName);
        activity.startActivity(intent);
    }

    /**
     * The phone goes under REGISTER_VERIFY_PHONE. Request code 13.
     */
    public static void startVerifyPhone(Activity activity, String phone) {
        Intent intent = new Intent();
        intent.setClass(activity, VerifyPhoneActivity.class);
        intent.putExtra("REGISTER_VERIFY_PHONE", phone);
        activity.startActivityForResult(intent, 13);
    }
    
    /**
     * The boolean is stored under INTENT_CHOOSE_ORGANIZATION_KEY.
     */
    public static void startCompleteContact(Activity activity, boolean mfrom_organIzaion) {
        Intent intent = new Intent();
        intent.setClass(activity, CompleteContactActivity.class);
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", mfrom_organIzaion);
        activity.startActivity(intent);
    }
   

    /**
     * Looks the group up in the ChatDataManager singleton. When the lookup returns null, nothing
     * launches, so the caller gets no screen.
     */
    public static void startGroupSetting(Activity activity, String groupId) {
        GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
        if (groupInfo != null) {
            Intent intent = new Intent();
            // A group whose is_temp value equals "1" opens the temporary-group settings. Any other
            // value, for example "0", opens the regular group settings.
            if (groupInfo.getIs_temp().equals("1")) {
                intent.setClass(activity, SettingTempGroupActivity.class);
            }else{
                intent.setClass(activity, SettingGroupsActivity.class);
            }
            intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
            activity.startActivity(intent);
        }
    }
   
    /**
     * Group id only, with no result.
     */
    public static void startSettingGroupDetail(Activity activity, String groupId) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingGroupDetailActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        activity.startActivity(intent);
    }
    
    /**
     * isOwner is stored under INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY.
     */
    public static void startGroupMemberManage(Activity activity, String groupId, boolean isOwner) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", isOwner);
        activity.startActivity(intent);
    }
    
    /**
     * Opens the member screen in select mode with the operate flag set to false. Request code 88.
     */
    public static void startGroupMemberSelect(Activity activity, ArrayList<String> memberList) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupMemberManageActivity.class);
        intent.putStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY", memberList);
        intent.putExtra("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", true);
        intent.putExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", false);
        activity.startActivityForResult(intent, 88);
    }
    
    /**
     * The operate mode string INTENT_ADD_CONTACT selects the add-contact mode of the member
     * screen.
     */
    public static void startGroupMemberAddContact(Activity activity, String groupId) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "INTENT_ADD_CONTACT");
        activity.startActivity(intent);
    }
    
    /**
     * Both the old and new group ids travel with the INTENT_MEMBER_ADD_GROUP mode string.
     */
    public static void startGroupMemberAddGroup(Activity activity, String old_groupId, String new_groupId) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", old_groupId);
        intent.putExtra("INTENT_TO_ADD_GROUP_ID_KEY", new_groupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "INTENT_MEMBER_ADD_GROUP");
        activity.startActivity(intent);
    }
    
    /**
     * Both user lists go through putParcelableArrayListExtra under the owner keys. Request code
     * 19.
     */
    public static void startGroupMemberAddJob(Activity activity, String groupId, ArrayList<GroupInfoContent.GroupUser> allowSelectowerList, ArrayList<GroupInfoContent.GroupUser> selectowerList) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupMemberManageActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_MEMBER_OPERATE_KEY", "GROUP_MEMBER_ADD_JOB");
        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", allowSelectowerList);
        intent.putParcelableArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY", selectowerList);
        activity.startActivityForResult(intent, 19);
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing tab screen in this task, finishing
     * everything above it.
     */
    public static void backToSmartCoverTab(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SmartCoverTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
    
    /**
     * CLEAR_TOP with NEW_TASK re-roots navigation on the tab screen.
     */
    public static void startSmartCoverTabNewTask(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SmartCoverTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Same flags as startSmartCoverTabNewTask, with INTENT_CHOSE_TAB_KEY set to 1.
     */
    public static void startSmartCoverSecondTab(Activity activity, boolean invite_contact) {
        Intent intent = new Intent();
        intent.setClass(activity, SmartCoverTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_CHOSE_TAB_KEY", 1);
        activity.startActivity(intent);
    }
    
    /**
     * Combines CLEAR_TOP, SINGLE_TOP and BROUGHT_TO_FRONT. Request code 24.
     */
    public static void startGroupList(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivityForResult(intent, 24);
    }
    
    /**
     * The user id is stored under INTENT_GROUP_ID_KEY. CLEAR_TOP and NEW_TASK are set.
     */
    public static void startPrivateChat(Activity activity, String userId) {
        Intent intent = new Intent();
        intent.setClass(activity, PrivateChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens a chat with an optional shared file and text, and jumps to a message id. CLEAR_TOP and
     * NEW_TASK are set, so an existing chat screen in the target task has the screens above it
     * finished.
     */
    public static void startChat(Activity activity, String groupId, String group_name, GroupFileListContent.GroupFileContent groupFileContent, String share_text, String messageId) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        if (groupFileContent != null) {
            intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable)groupFileContent);
        }
        // Empty text counts as absent: "" adds nothing, while "hi" is stored under
        // INTENT_SHARE_TEXT_KEY.
        if (share_text != null && !share_text.equals("")) {
            intent.putExtra("INTENT_SHARE_TEXT_KEY", share_text);
        }
        // The message id is always stored, even when null, unlike the two share extras.
        intent.putExtra("INTENT_MESSAGEID", messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * Same as the six-argument overload without the message id.
     */
    public static void startChat(Activity activity, String groupId, String group_name, GroupFileListContent.GroupFileContent groupFileContent, String share_text) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        if (groupFileContent != null) {
            intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable)groupFileContent);
        }
        if (share_text != null && !share_text.equals("")) {
            intent.putExtra("INTENT_SHARE_TEXT_KEY", share_text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Adds data under INTENT_CHAT_CONTENT_KEY, with the same conditional share extras and flags as
     * startChat.
     */
    public static void startChatWithContent(Activity activity, String groupId, String group_name, GroupFileListContent.GroupFileContent groupFileContent, String share_text, String data) {

        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        intent.putExtra("INTENT_CHAT_CONTENT_KEY", data);

        if (groupFileContent != null) {
            intent.putExtra("INTENT_SHARE_FILE_KEY", (Parcelable)groupFileContent);
        }
        if (share_text != null && !share_text.equals("")) {
            intent.putExtra("INTENT_SHARE_TEXT_KEY", share_text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    // The user id, with the "p2p_" prefix, serves as the chat group id
    public static void startUserChat(Activity activity, String uid, String nickName, String groupId, GroupFileListContent.GroupFileContent shareFile, String share_text) {
        // For example, uid "42" and nickname "Ann" open startChat with group id "p2p_42" and group
        // name "Ann". A null uid becomes "p2p_null" through string concatenation.
        startChat(activity, "p2p_" + uid, nickName, shareFile, share_text);
    }
    
    /**
     * The group id is the uid turned into a string by concatenation, with no prefix, unlike
     * startUserChat. INTENT_JOB_FLAG_KEY is set to true, with CLEAR_TOP and NEW_TASK.
     */
    public static void startUserJobChat(Activity activity, String uid, String nickName, String avatar) {
        String groupId = ""+uid;
        GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
        user.setUser_id(uid);
        user.setNickname(nickName);
        user.setAvatar(avatar);
        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", nickName);
        intent.putExtra("INTENT_JOB_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Sets INTENT_JOB_FLAG_KEY to true. The project variant below sets INTENT_PROJECT_FLAG_KEY
     * instead.
     */
    public static void startJobChat(Activity activity, String groupId, String group_name) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        intent.putExtra("INTENT_JOB_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    public static void startProjectChat(Activity activity, String groupId, String group_name) {
        Intent intent = new Intent();
        intent.setClass(activity, ChatActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_GROUP_NAME_KEY", group_name);
        intent.putExtra("INTENT_PROJECT_FLAG_KEY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Mode string INTENT_MEMBER_ADD_ORGANIZATION, plus the two booleans.
     */
    public static void startAddMemberToOrganization(Activity activity, boolean show_choose_organization, boolean only_from_organization) {
        Intent intent = new Intent();
        intent.setClass(activity, AddContactOrMemberActivity.class);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY", "INTENT_MEMBER_ADD_ORGANIZATION");
        intent.putExtra("INTENT_CHOOSE_ORGANIZATION_KEY", show_choose_organization);
        intent.putExtra("INTENT_CREATE_ORGANIZATION_BIND_HINT_KEY", only_from_organization);
        activity.startActivity(intent);
    }

    /**
     * Mode string INTENT_MEMBER_ADD_GROUP, plus the group id.
     */
    public static void startAddMemberToGroup(Activity activity, String group_id) {
        Intent intent = new Intent();

        intent.setClass(activity, AddContactOrMemberActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_ADD_CONTACT_OR_MEMBER_KEY", "INTENT_MEMBER_ADD_GROUP");
        activity.startActivity(intent);
    }
    
    /**
     * Asks CropImage for a square 1:1 crop scaled to 150 by 150 and saved as a JPEG. The request
     * code is passed through from the caller.
     */
    public static void startCropAvatar(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);

        // The output is a file Uri for tmpUpload.jpg under the cache path. startCropImage writes
        // to the same file, so a later crop replaces an earlier one's output.
        intent.putExtra("output", Uri.fromFile(new File(CommonUtils.buildCacheDataPath("tmpUpload.jpg"))));
        intent.putExtra("outputFormat", "JPEG");
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Same as startCropAvatar except that the output size is 400 by 400.
     */
    public static void startCropImage(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);

        intent.putExtra("output", Uri.fromFile(new File(CommonUtils.buildCacheDataPath("tmpUpload.jpg"))));
        intent.putExtra("outputFormat", "JPEG");
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Plain launches of about, hint and sound screens with no extras and no result, here and
     * below.
     */
    public static void startAbout(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AboutActivity.class);
        activity.startActivity(intent);
    }
    
    public static void startCustomAppHint(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomAppHintActivity.class);
        activity.startActivity(intent);
    }

    public static void startSoundSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SoundSettingActivity.class);
        activity.startActivity(intent);
    }

    public static void startNotificationSoundSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, NotificationSoundSettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Passes the job fields, the three flags and the remind list to the time screen. The remind
     * list goes through putStringArrayListExtra. Request code 18 is shared with the three-argument
     * overload.
     */
    public static void startSettingJobTime(Activity activity, String jobId, String customer_id, String groupId, String projectId, ArrayList<String> remindList, String cycleEnable, boolean editvalue, boolean hasOwner, boolean unfinish) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingJobTimeNewActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_END_TIME_KEY", customer_id);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", groupId);
        intent.putExtra("INTENT_JOB_LAST_TIME_KEY", projectId);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_JOB_EDIT_KEY", editvalue);
        intent.putExtra("INTENT_JOB_OWNER_KEY", hasOwner);
        intent.putStringArrayListExtra("INTENT_JOB_REMIND_KEY", remindList);
        intent.putExtra("INTENT_JOB_UNFINISH_KEY", unfinish);
        activity.startActivityForResult(intent, 18);
    }
    
    /**
     * Job id plus needSetNet under INTENT_JOB_NET_KEY. Request code 18.
     */
    public static void startSettingJobTime(Activity activity, String job_id, boolean needSetNet) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingJobTimeNewActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", job_id);
        intent.putExtra("INTENT_JOB_NET_KEY", needSetNet);
        activity.startActivityForResult(intent, 18);
    }

    /**
     * Sends the index and the job id list together. Request code 21.
     */
    public static void startJobDetail(Activity activity, String groupId, int index, ArrayList<String> jobList) {
        Intent intent = new Intent();
        intent.setClass(activity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", index);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobList);
        activity.startActivityForResult(intent, 21);
    }

    /**
     * Wraps one id as a single-item list at index 0. For example, "77" becomes ["77"] with index
     * 0, so the detail screen gets the same extras as a list launch.
     */
    public static void startJobDetail(Activity activity, String jobId) {
        Intent intent = new Intent();
        intent.setClass(activity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", 0);
        ArrayList<String> jobList = new ArrayList<String>();
        jobList.add(jobId);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobList);
        activity.startActivityForResult(intent, 21);
    }
    
    /**
     * Same extras as the list overloads, but with request code 50 instead of 21.
     */
    public static void startJobDetail(Activity activity, int index, ArrayList<String> jobList) {
        Intent intent = new Intent();
        intent.setClass(activity, JobDetaiActivity.class);
        intent.putExtra("INTENT_JOB_INDEX_KEY", index);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobList);
        activity.startActivityForResult(intent, 50);
    }
    
    /**
     * groupId goes under INTENT_GROUP_NAME_KEY. The feed marker here is INTENT_JOB_TO_FEED_KEY,
     * not the work-record key used by the other feed launchers.
     */
    public static void startJobDetailFromFeed(Activity activity, String groupId, int index, ArrayList<String> jobList) {
        Intent intent = new Intent();
        intent.setClass(activity, JobDetaiActivity.class);
        intent.putExtra("INTENT_GROUP_NAME_KEY", groupId);
        intent.putExtra("INTENT_JOB_INDEX_KEY", index);
        intent.putExtra("INTENT_JOB_TO_FEED_KEY", true);
        intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", jobList);
        activity.startActivityForResult(intent, 21);
    }
    
    /**
     * The url and length lists are attached only when non-null. The rich content and updateRoot
     * are always put. Request code 19.
     */
    public static void startJobEdit(Activity activity, String jobId, String jobContent, String cycleEnable, ArrayList<String> urlList, ArrayList<String> lengthList, String groupId, String anotherId, String content_rich, boolean updateRoot) {
        Intent intent = new Intent();
        intent.setClass(activity, JobEditActivity.class);
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", cycleEnable);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", anotherId);
        intent.putExtra("INTENT_CONTENT_RICH_KEY", content_rich);
        intent.putExtra("INTENT_JOB_UPDATE_ROOT_KEY", updateRoot);
        if (urlList != null) {
            intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", urlList);
        }
        if (lengthList != null) {
            intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", lengthList);
        }
        activity.startActivityForResult(intent, 19);
    }
    
    /**
     * cycletype is stored under INTENT_GROUP_ID_KEY. No result is requested.
     */
    public static void startCompleteTask(Activity activity, String cycletype) {
        Intent intent = new Intent();
        intent.setClass(activity, CompleteTaskActivity.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", cycletype);
        activity.startActivity(intent);
    }

    /**
     * The job is turned into a JSON string with fastjson, using CommonUtils.NonEmptyValueFilter
     * and an empty feature array, and is sent as text, not as an object. to_team goes under
     * INTENT_JOB_IS_COPY_KEY. Request code 22 is shared by every create-task launcher.
     */
    public static void startCreateTask(Activity activity, JobDetailResultContent.JobDetailContent jobDetailContent, boolean to_team, boolean from_full_home) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_JOB_COPY_KEY", JSON.toJSONString(jobDetailContent, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]));
        intent.putExtra("INTENT_FROM_HOME_KEY", from_full_home);
        intent.putExtra("INTENT_JOB_IS_COPY_KEY", to_team);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Same JSON copy as the four-argument overload, without the team flag.
     */
    public static void startCreateTask(Activity activity, JobDetailResultContent.JobDetailContent jobDetailContent, boolean from_full_home) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_JOB_COPY_KEY", JSON.toJSONString(jobDetailContent, new CommonUtils.NonEmptyValueFilter(), new SerializerFeature[0]));
        intent.putExtra("INTENT_FROM_HOME_KEY", from_full_home);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Starts a new task with group, project and customer ids. Null ids are stored as nulls.
     */
    public static void startCreateTask(Activity activity, String groupId, String project_id, String customId, boolean full_home) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", project_id);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customId);
        intent.putExtra("INTENT_FROM_HOME_KEY", full_home);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Adds the user id and task text, and sets INTENT_FROM_ROUTER_KEY to true.
     */
    public static void startCreateTaskFromRouter(Activity activity, String uid, String groupId, String project_id, String customId, String task_content, boolean full_home) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", project_id);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customId);
        intent.putExtra("INTENT_USER_ID_KEY", uid);
        intent.putExtra("INTENT_TASK_CONTENT_KEY", task_content);
        intent.putExtra("INTENT_FROM_HOME_KEY", full_home);
        intent.putExtra("INTENT_FROM_ROUTER_KEY", true);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Only the two time strings and the home flag are set.
     */
    public static void startCreateTask(Activity activity, String startTime, String endTime, boolean fromHome) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);

        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);

        activity.startActivityForResult(intent, 22);
    }

    /**
     * The third string is stored under INTENT_WORK_PLAN_ID; no home flag is set.
     */
    public static void startCreateTaskForPlan(Activity activity, String startTime, String endTime, String fromHome) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);

        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_WORK_PLAN_ID", fromHome);

        activity.startActivityForResult(intent, 22);
    }

    /**
     * Times plus group, project and customer ids.
     */
    public static void startCreateTask(Activity activity, String groupId, String projectId, String customId, String startTime, String endTime, boolean fromHome) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);

        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customId);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Adds the task text to the previous overload.
     */
    public static void startCreateTask(Activity activity, String groupId, String projectId, String customId, String startTime, String endTime, String task_content, boolean fromHome) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);

        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customId);
        intent.putExtra("INTENT_TASK_CONTENT_KEY", task_content);
        activity.startActivityForResult(intent, 22);
    }

    /**
     * Adds the user id and the router marker set to true.
     */
    public static void startCreateTask(Activity activity, String uId, String groupId, String projectId, String customId, String startTime, String endTime, String task_content, boolean fromHome) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateTaskActvityNew.class);

        intent.putExtra("INTENT_JOB_END_TIME_KEY", endTime);
        intent.putExtra("INTENT_JOB_START_TIME_KEY", startTime);
        intent.putExtra("INTENT_FROM_HOME_KEY", fromHome);
        intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        intent.putExtra("INTENT_CUSTOMER_ID_KEY", customId);
        intent.putExtra("INTENT_USER_ID_KEY", uId);
        intent.putExtra("INTENT_TASK_CONTENT_KEY", task_content);
        intent.putExtra("INTENT_FROM_ROUTER_KEY", true);
        activity.startActivityForResult(intent, 22);
    }


    public static void startUserFile(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, UserFileActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The mode, folder id and folder name go under AppConstants keys. The request code is
     * AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE.
     */
    public static void startMoveOrUploadFile(Activity activity, int intentkey, String folderId, String folderName) {
        Intent intent = new Intent();
        intent.setClass(activity, MoveOrUploadFileActivity.class);
        intent.putExtra(AppConstants.EXTRA_ENTRY_MODE, intentkey);
        intent.putExtra(AppConstants.EXTRA_ENTRY_ID, folderId);
        intent.putExtra(AppConstants.EXTRA_ENTRY_NAME, folderName);
        activity.startActivityForResult(intent, AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE);
    }


    /**
     * The mode goes straight into the intent, while the shared folder goes through a Bundle merged
     * by putExtras. No result is requested.
     */
    public static void startUserFile(Activity activity, int intentkey, VisitFileGroupListContent.VisitFileGroupContent visitFileGroupContent) {
        Intent intent = new Intent();
        intent.setClass(activity, UserFileActivity.class);
        intent.putExtra(AppConstants.EXTRA_ENTRY_MODE, intentkey);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AppConstants.EXTRA_SHARED_FOLDER, visitFileGroupContent);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Mode only. Its result returns under AppConstants.REQUEST_IMAGE_PICKER, not the
     * move-or-upload code of the four-argument overload.
     */
    public static void startMoveOrUploadFile(Activity activity, int intentkey) {
        Intent intent = new Intent();
        intent.setClass(activity, MoveOrUploadFileActivity.class);
        intent.putExtra(AppConstants.EXTRA_ENTRY_MODE, intentkey);
        activity.startActivityForResult(intent, AppConstants.REQUEST_IMAGE_PICKER);
    }
    
    public static void startNewFunction(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, NewFucntionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The order, level, days, amount and subject strings go under the payment keys. Request code
     * 38.
     */
    public static void startChoosePayment(Activity activity, String orderId, String level, String tiqian_day, String amount, String desc) {
        Intent intent = new Intent();
        intent.setClass(activity, ChoosePaymentActivity.class);
        intent.putExtra("INTENT_PAYMENT_ORDER_KEY", orderId);
        intent.putExtra("INTENT_PAYMENT_LEVEL_KEY", level);
        intent.putExtra("INTENT_PAYMENT_DAYNUM_KEY", tiqian_day);
        intent.putExtra("INTENT_PAYMENT_PRICE_KEY", amount);
        intent.putExtra("INTENT_PAYMENT_SUBJECT_KEY", desc);
        activity.startActivityForResult(intent, 38);
    }

    /**
     * The int type goes under INTENT_TYPE_KEY.
     */
    public static void startTask(Activity activity, int type) {
        Intent intent = new Intent();
        intent.setClass(activity, TaskActivity.class);
        intent.putExtra("INTENT_TYPE_KEY", type);
        activity.startActivity(intent);
    }
    
    /**
     * groupType is stored under INTENT_INDEX_POSITION_KEY.
     */
    public static void startWorkTimeCountBoard(Activity activity, int groupType) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkTimeCountBoardActivity.class);
        intent.putExtra("INTENT_INDEX_POSITION_KEY", groupType);
        activity.startActivity(intent);
    }

    // Crops the image at the given path to the screen size minus the status bar
    public static void startCropBackground(Activity activity, String path) {
        // The height is the screen height from CommonUtils minus the status bar. For example, 1080
        // wide, 1920 high and a 72-pixel bar give a target of 1080 by 1848.
        int width = CommonUtils.getScreenWidthMinusDp(activity, 0);
        int height = CommonUtils.getScreenHeightMinusDp(activity, 0) - CommonUtils.getStatusBarHeight(activity);
        Intent intent = new Intent(activity, CropImage.class);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        // Aspect and output both use the same width and height, so the crop keeps the screen's
        // proportion at its size.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("highlightFull", true);
        // Writes to the fixed AppConstants.CROP_BACKGROUND_PATH, so each new background crop
        // replaces the last one. Request code 26.
        intent.putExtra("output", Uri.fromFile(new File(AppConstants.CROP_BACKGROUND_PATH)));
        intent.putExtra("outputFormat", "JPEG");
        activity.startActivityForResult(intent, 26);
    }
    
    public static void startCustomerService(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomerServiceActivity.class);
        activity.startActivity(intent);
    }

    public static void startSettingAgentSearch(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingAgentSearchActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The agent info travels under INTENT_AGENT_INFO_KEY. Request code 27.
     */
    public static void startSettingAgentInfo(Activity activity, AgentInfoContent.AgentInfo agentInfo) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingAgentInfoActivity.class);
        intent.putExtra("INTENT_AGENT_INFO_KEY", agentInfo);
        activity.startActivityForResult(intent, 27);
    }
    
    public static void startFlowListSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FlowListSettingActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The type string is passed under INTENT_APPLICATION_TYPE_KEY.
     */
    public static void startSettingApplication(Activity activity, String type) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingApplicationActivity.class);
        intent.putExtra("INTENT_APPLICATION_TYPE_KEY", type);
        activity.startActivity(intent);
    }

    /**
     * The two booleans go under INTENT_REGISTER_TYPE and INTENT_REGISTER_WITH_THIRD.
     */
    public static void startRegister(Activity activity, boolean initdefaultPhone, boolean isVisitor) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterActivity.class);
        intent.putExtra("INTENT_REGISTER_TYPE", initdefaultPhone);
        intent.putExtra("INTENT_REGISTER_WITH_THIRD", isVisitor);
        activity.startActivity(intent);
    }
   
    /**
     * Every mail launcher except the two list overloads uses request code 81, so mail results
     * share one code.
     */
    public static void startMailChooseProvider(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MailChooseProviderActivity.class);
        activity.startActivityForResult(intent, 81);
    }
    
    public static void startMailSetupAccount(Activity activity, String provider) {
        Intent intent = new Intent();
        intent.setClass(activity, MailSetupAccountActivity.class);
        intent.putExtra("INTENT_MAIL_PROVIDER_KEY", provider);
        activity.startActivityForResult(intent, 81);
    }
    
    /**
     * The provider, account name, password and create flag all travel as extras.
     */
    public static void startMailAdvancedSetup(Activity activity, String provider, String userName, String password, boolean isCreateNew) {
        Intent intent = new Intent();
        intent.setClass(activity, MailAdvancedSetupActivity.class);
        intent.putExtra("INTENT_MAIL_PROVIDER_KEY", provider);
        intent.putExtra("INTENT_MAIL_ACCOUNT_NAME_KEY", userName);
        intent.putExtra("INTENT_MAIL_ACCOUNT_PASSWORD_KEY", password);
        intent.putExtra("INTENT_MAIL_IS_CREATE_KEY", isCreateNew);
        activity.startActivityForResult(intent, 81);
    }
    
    /**
     * CLEAR_TOP with NEW_TASK, plus the search bean and a manual-refresh flag.
     */
    public static void startMailList(Activity activity, LocalSearch searchBean, boolean isManual) {
        Intent intent = new Intent();
        intent.setClass(activity, MailListActivity.class);
        intent.putExtra("INTENT_MAIL_SEARCH_CONTENT_KEY", searchBean);
        intent.putExtra("INTENT_MAIL_REFRESH_KEY", isManual);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Sets the customer marker to true and the name alongside the search bean.
     */
    public static void startMailList(Activity activity, LocalSearch searchBean, String name) {
        Intent intent = new Intent();
        intent.setClass(activity, MailListActivity.class);
        intent.putExtra("INTENT_MAIL_SEARCH_CONTENT_KEY", searchBean);
        intent.putExtra("INTENT_MAIL_USER_CUSTOMER_KEY", true);
        intent.putExtra("INTENT_MAIL_USER_CUSTOMER_NAME_KEY", name);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    public static void startMailCompose(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MailComposeActivity.class);
        activity.startActivityForResult(intent, 81);
    }
    
    /**
     * The address list goes through putStringArrayListExtra.
     */
    public static void startMailCompose(Activity activity, ArrayList<String> addressList, String subject, String body) {
        Intent intent = new Intent();
        intent.setClass(activity, MailComposeActivity.class);
        intent.putStringArrayListExtra("INTENT_MAIL_TO_ADDRESS", addressList);
        intent.putExtra("INTENT_MAIL_SUBJECT", subject);
        intent.putExtra("INTENT_MAIL_CONTENT", body);
        activity.startActivityForResult(intent, 81);
    }
    
    public static void startMailSettingSignature(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MailSettingSignatureActivity.class);
        activity.startActivityForResult(intent, 81);
    }
    
    /**
     * createType is stored under INTENT_WORK_PLAN_TITLE next to the edit keys.
     */
    public static void startMailSettingSignature(Activity activity, String intent_key, String intent_value, String createType) {
        Intent intent = new Intent();
        intent.setClass(activity, MailSettingSignatureActivity.class);
        intent.putExtra("INTENT_EDIT_CONTENT", intent_value);
        intent.putExtra("INTENT_EDIT_TYPE_KEY", intent_key);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", createType);
        activity.startActivityForResult(intent, 81);
    }
    
    public static void startMailSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MailSettingActivity.class);
        activity.startActivityForResult(intent, 81);
    }
    
    public static void startSmartCoverButtonSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SmartCoverButtonSettingActivity.class);
        activity.startActivity(intent);
    }
   
    public static void startSettingTheme(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingThemeActivity.class);
        activity.startActivity(intent);
    }

    public static void startSettingUserHabit(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingUserHabitActivity.class);
        activity.startActivity(intent);
    }

    public static void startSettingSafetyPrivacy(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingSaftyPrivacyActivity.class);
        activity.startActivity(intent);
    }

    public static void startVisitDemonstration(Activity activity, String demoId) {
        // Sets the shared selected index on the ChatDataManager singleton to 0 before building the
        // intent, so that state is in place when the demo screen starts.
        ChatDataManager.getInstance().setSelectedIndex(0);
        Intent intent = new Intent();
        intent.setClass(activity, VisitDemonstrationActivity.class);
        intent.putExtra("INTENT_FOLDER_ID_KEY", demoId);
        activity.startActivity(intent);
    }

    /**
     * Launches only when intentConfig is non-null; otherwise nothing happens. create_company is
     * stored under AppConstants.EXTRA_FILE_PATH.
     */
    public static void startCompanyFunctionOption(Activity activity, String orgid, String create_company, ApplicationConfigContent.InitConfigContent intentConfig, CompanyInitConfigContent.CompanyTypeContent intentType) {
        Intent intent = new Intent();
        if (intentConfig != null) {
            intent.setClass(activity, CompanyFunctionOptionActivity.class);
            intent.putExtra(AppConstants.EXTRA_INIT_CONFIG, intentConfig);
            intent.putExtra(AppConstants.EXTRA_COMPANY_TYPE, intentType);
           
            intent.putExtra(AppConstants.EXTRA_GROUP_ID, orgid);
            intent.putExtra(AppConstants.EXTRA_FILE_PATH, create_company);
            activity.startActivity(intent);
        }
    }
    
    public static void startRegisterCompany(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, RegisterCompanyActivity.class);
        activity.startActivity(intent);
    }
    
    public static void startCompanyFunctionFinish(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CompanyFunctionFinishActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Job id only, with no result.
     */
    public static void startAdvanceTaskList(Activity activity, String jobId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
        intent.setClass(activity, AdvanceTaskListviewActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The id list travels as a Serializable ArrayList under INTENT_GROUP_LIST_KEY.
     */
    public static void startDepartmentList(Activity activity, ArrayList<String> group_id) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_GROUP_LIST_KEY", group_id);
        intent.setClass(activity, DepartmentListActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The content goes under the key spelled INTNT_PROGRESS_DATA, which must be matched exactly.
     * Request code 84.
     */
    public static void startCustomFlowProgressList(Activity activity, ExcelAppModuleContent appModuleContent) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomFlowProgressListActivity.class);
        intent.putExtra("INTNT_PROGRESS_DATA", appModuleContent);
        activity.startActivityForResult(intent, 84);
    }
    
    /**
     * The folder goes through a Bundle under AppConstants.FOLDER_INFO_KEY. The request code is
     * AppConstants.REQUEST_REFRESH_FOLDERS.
     */
    public static void startCreateFolder(Activity activity, VisitFileGroupListContent.VisitFileGroupContent visitFileGroupContent) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(AppConstants.FOLDER_INFO_KEY, visitFileGroupContent);
        intent.putExtras(bundle);
        intent.setClass(activity, CreateFolderActivity.class);
        activity.startActivityForResult(intent, AppConstants.REQUEST_REFRESH_FOLDERS);
    }


    /**
     * isVideo is stored under AppConstants.IS_INCOMING_CALL_KEY next to the call and user ids.
     */
    public static void startVideoCall(Activity activity, String call_id, String another_user_id, boolean isVideo) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_USER_ID_KEY", another_user_id);
        intent.putExtra("INTENT_CALL_ID_KEY", call_id);
        intent.putExtra(AppConstants.IS_INCOMING_CALL_KEY, isVideo);
        intent.setClass(activity, VideoActivity.class);
        activity.startActivity(intent);
    }

    /**
     * isVideo goes under AppConstants.CALL_IS_VIDEO_KEY with the call and conference ids.
     */
    public static void startMultiVideoConference(Activity activity, String call_id, String conf_id, boolean isVideo) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CALL_ID_KEY", call_id);
        intent.putExtra("INTENT_CONF_ID_KEY", conf_id);
        intent.putExtra(AppConstants.CALL_IS_VIDEO_KEY, isVideo);
        intent.setClass(activity, MultiVideoconference.class);
        activity.startActivity(intent);
    }


    public static void startSearchProject(Activity activity, int type, String group_id, String job_id, String job_cycle, String job_visible, String msg_id, String job_msg,
            String msg_file_url, String msg_file_length, String msg_file_id, String project_group, String project_name, String project_id, ArrayList<GroupInfoContent.GroupUser> owner_list, String currentUserId) {
        // Stores the current user id under INTENT_ANOTHER_USER_ID_KEY together with the job,
        // group, project, cycle and owner extras. Request code 89.
        Intent intent = new Intent();
        intent.setClass(activity, SearchProjectActivity.class);
        intent.putExtra("INTENT_ANOTHER_USER_ID_KEY", currentUserId);
        intent.putExtra("INTENT_JOB_ID_KEY", job_id);
        intent.putExtra("INTENT_GROUP_ID_KEY", group_id);
        intent.putExtra("INTENT_PROJECT_ID_KEY", project_id);
        intent.putExtra("INTENT_JOB_CYCLE_ENABLE_KEY", job_cycle);
        intent.putExtra("INTENT_GROUP_USER_LIST_KEY", owner_list);
        activity.startActivityForResult(intent, 89);
    }

    /**
     * overridePendingTransition comes right after startActivity, so the up and down animations
     * replace the default transition for this launch.
     */
    public static void startVote(Activity activity,  ChatOperateContent.ChatOperateDataWrapper dataWrapper) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.VOTE_DATA_KEY, dataWrapper);
        intent.setClass(activity, VoteActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.translate_up_300, R.anim.translate_down_300);
    }
    
    /**
     * No extras and request code 100. The overloads below use 79 and 99.
     */
    public static void startCreateWorkPlan(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateWorkplanActivity.class);
        activity.startActivityForResult(intent, 100);
    }
    
    /**
     * The parent id and title are passed. Request code 79, shared with the application choosers.
     */
    public static void startCreateWorkPlan(Activity activity, String parentid, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateWorkplanActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_PARENT_ID", parentid);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
        activity.startActivityForResult(intent, 79);
    }

    /**
     * The existing plan content and title are passed. Request code 99.
     */
    public static void startCreateWorkPlan(Activity activity, WorkPlanContent workPlanContent, String title) {
        Intent intent = new Intent();
        intent.setClass(activity, CreateWorkplanActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_DATA", workPlanContent);
        intent.putExtra("INTENT_WORK_PLAN_TITLE", title);
        activity.startActivityForResult(intent, 99);
    }
    
    /**
     * INTENT_WORK_PLAN_ID is set to an empty string. Request code 98.
     */
    public static void startChooseTaskItems(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseTaskItemsActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", "");
        activity.startActivityForResult(intent, 98);
    }
    
    public static void startWorkPlanList(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkPlanListActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * The plan id goes under INTENT_WORK_PLAN_ID. Request code 76 is shared with both plan detail
     * launchers and startChooseWifi.
     */
    public static void startPlanTree(Activity activity, String plan_id) {
        Intent intent = new Intent();
        intent.setClass(activity, PlanTreeActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", plan_id);
        activity.startActivityForResult(intent, 76);
    }
    
    public static void startPlanDetail(Activity activity, String plan_id) {
        Intent intent = new Intent();
        intent.setClass(activity, PlanDetailActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", plan_id);
        activity.startActivityForResult(intent, 76);
    }
    
    /**
     * The feed marker here is INTENT_WORK_PLAN_Feed, not the work-record feed key.
     */
    public static void startPlanDetailFromFeed(Activity activity, String plan_id) {
        Intent intent = new Intent();
        intent.setClass(activity, PlanDetailActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ID", plan_id);
        intent.putExtra("INTENT_WORK_PLAN_Feed", true);
        activity.startActivityForResult(intent, 76);
    }
    
    /**
     * The action and its position travel together. Request code 80, shared with startEmailDetail.
     */
    public static void startPlanActionEdit(Activity activity, WorkPlanContent.PlanAction planAction, int action_position) {
        Intent intent = new Intent();
        intent.setClass(activity, PlanActionEditActivity.class);
        intent.putExtra("INTENT_WORK_PLAN_ACTION", planAction);
        intent.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", action_position);
        activity.startActivityForResult(intent, 80);
    }
  
    /**
     * Calls overridePendingTransition with the magnify fade pair, then starts AiActivity with no
     * extras.
     */
    public static void startAi(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AiActivity.class);
        activity.overridePendingTransition(R.anim.magnify_fade_in,R.anim.magnify_fade_out);
        activity.startActivity(intent);
    }
    
    public static void startAiDoc(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AiDocActivity.class);
        activity.startActivity(intent);
    }
}
