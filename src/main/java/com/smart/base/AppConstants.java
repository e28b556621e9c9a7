package com.smart.base;

import android.os.Environment;

import com.smart.service.ChatDataManager;
import com.tornero.ai.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared keys, codes, folder paths and the flags that one screen raises for another.
 * Intent and argument keys hold their own name as value, as the literal keys elsewhere do.
 */
public class AppConstants {

    // ---- Folders on the storage card; createAppDirectories makes them ----
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tornero/";
    public static final String IMAGE_DIR = ROOT_DIR + "image/";
    public static final String PHOTO_DIR = ROOT_DIR + "photo/";
    public static final String IMAGE_VERSION_DIR = ROOT_DIR + "image_version/";
    public static final String XML_DIR = ROOT_DIR + "xml/";
    public static final String AUDIO_DIR = ROOT_DIR + "audio/";
    public static final String FILE_DIR = ROOT_DIR + "file/";
    public static final String CROP_BACKGROUND_PATH = IMAGE_DIR + "crop_background.jpg";

    public static void createAppDirectories() {
        String[] dirs = {IMAGE_DIR, PHOTO_DIR, IMAGE_VERSION_DIR, XML_DIR, AUDIO_DIR, FILE_DIR};
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    // ---- Intent extras ----
    public static final String EXTRA_ENTRY_MODE = "EXTRA_ENTRY_MODE";
    public static final String EXTRA_ENTRY_ID = "EXTRA_ENTRY_ID";
    public static final String EXTRA_ENTRY_NAME = "EXTRA_ENTRY_NAME";
    public static final String EXTRA_SHARED_FOLDER = "EXTRA_SHARED_FOLDER";
    public static final String EXTRA_UPLOAD_SOURCE = "EXTRA_UPLOAD_SOURCE";
    public static final String EXTRA_UPLOAD_MODE = "EXTRA_UPLOAD_MODE";
    public static final String EXTRA_COMPANY_TYPE = "EXTRA_COMPANY_TYPE";
    public static final String EXTRA_INIT_CONFIG = "EXTRA_INIT_CONFIG";
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    public static final String FOLDER_INFO_KEY = "FOLDER_INFO_KEY";
    public static final String INTENT_FOLDER_KEY = "INTENT_FOLDER_KEY";
    public static final String IS_INCOMING_CALL_KEY = "IS_INCOMING_CALL_KEY";
    public static final String CALL_IS_VIDEO_KEY = "CALL_IS_VIDEO_KEY";
    public static final String VOTE_DATA_KEY = "VOTE_DATA_KEY";
    public static final String SEARCH_KIND_COVER_TAB = "SEARCH_KIND_COVER_TAB";

    // ---- Fragment argument keys ----
    public static final String INTENT_GROUP_ID_KEY = "INTENT_GROUP_ID_KEY";
    public static final String INTENT_GROUP_INFO_KEY = "INTENT_GROUP_INFO_KEY";
    public static final String INTENT_GROUP_USERS_KEY = "INTENT_GROUP_USERS_KEY";
    public static final String INTENT_SHOW_ADMIN_BADGE_KEY = "INTENT_SHOW_ADMIN_BADGE_KEY";
    public static final String INTENT_SHOW_ROLE_ICON_KEY = "INTENT_SHOW_ROLE_ICON_KEY";
    public static final String INTENT_MY_GROUPS_MODE_KEY = "INTENT_MY_GROUPS_MODE_KEY";
    public static final String INTENT_DEPARTMENT_MODE_KEY = "INTENT_DEPARTMENT_MODE_KEY";
    public static final String KEY_CRM_MODE = "KEY_CRM_MODE";
    public static final String KEY_HIDE_FOOTER = "KEY_HIDE_FOOTER";
    public static final String KEY_MEMBER_LIST = INTENT_GROUP_USERS_KEY;
    public static final String KEY_SELECT_MODE = "KEY_SELECT_MODE";
    public static final String KEY_CHOOSE_MODE = KEY_HIDE_FOOTER;
    public static final String KEY_SELECTABLE = "KEY_SELECTABLE";
    public static final String KEY_EDITABLE = "KEY_EDITABLE";

    // ---- Request and result codes ----
    public static final int REQUEST_REFRESH_FOLDERS = 106;
    /** The folder picker's answer (folder id and type) comes back under this code. */
    public static final int REQUEST_IMAGE_PICKER = 107;
    public static final int REQUEST_CHOOSE_GROUP_PIC = 108;
    public static final int SETTING_PROJECT_RESULT = 109;
    /**
     * Request code of MoveOrUploadFileActivity (the file screens and their pages reload when a
     * move succeeded); handed to it as its mode, it picks a folder to upload into.
     */
    public static final int REQUEST_MOVE_OR_UPLOAD_FILE = 110;
    /** MoveOrUploadFileActivity's mode that moves a file into the folder tapped. */
    public static final int FILE_ACTION_MOVE = 111;
    /** MoveOrUploadFileActivity's mode when none is given: a tap only closes the search. */
    public static final int FILE_ACTION_NONE = 0;
    public static final int RESULT_CHANGED = 201;
    public static final int RESULT_REFRESH_PROJECT = 202;

    // ---- File screens ----
    public static final int ENTRY_MODE_DEFAULT = 0;
    public static final int ENTRY_MODE_SHARED = 1;
    public static final String UPLOAD_MODE_DEFAULT = "default";
    /** The server's error code when a folder to delete still holds files. */
    public static final String ERROR_DELETE_NON_EMPTY = "ERROR_FOLDER_NOT_EMPTY";
    /** The server's error code when only a folder's creator may change it. */
    public static final String NOT_CREATOR_ERROR_CODE = "ERROR_NOT_CREATOR";

    // Folder kinds (folder_special) and the file list types of the file routes.
    public static final String TYPE_P2P = "p2p";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_SHARED = "shared";
    public static final String TYPE_PROJECT = "project";
    public static final String TYPE_PERSONAL = "personal";
    public static final String TYPE_CUSTOMER = "customer";
    public static final String FOLDER_SPECIAL_GROUP = TYPE_GROUP;
    public static final String FOLDER_SPECIAL_PROJECT = TYPE_PROJECT;
    public static final String FOLDER_SPECIAL_PRIVATE = TYPE_PERSONAL;
    public static final String FOLDER_SPECIAL_TEMP = "temp";
    public static final String FOLDER_SPECIAL_SERVER = TYPE_CUSTOMER;
    public static final String FOLDER_SPECIAL_EVERYONE = "everyone";
    public static final String FOLDER_SPECIAL_CREATOR = "creator";
    public static final String FOLDER_SPECIAL_READONLY = "readonly";
    public static final String FOLDER_SPECIAL_DAILY = "daily";
    public static final String FOLDER_SPECIAL_TASK = "task";
    public static final String crmFolderSpecial = TYPE_CUSTOMER;
    public static final String FILE_SPECIAL_COMMON = "common";
    public static final String FILE_SPECIAL_PROJECT = TYPE_PROJECT;
    public static final String FILE_SPECIAL_TASK = "task";
    // Fixed ids of the folders the file screens add themselves.
    public static final String PROJECT_FOLDER_ID = "project_folder";
    public static final String PRIVATE_FOLDER_ID = "private_folder";
    public static final String SHARED_FOLDER_ID = "shared_folder";
    public static final String TEMP_GROUP_FOLDER_ID = "temp_group_folder";

    /** Office viewer pages by file extension (with its dot); the document is named by WOPISrc. */
    public static final Map<String, String> OFFICE_VIEWER_URLS = new HashMap<String, String>();
    static {
        String word = "https://office.example/wv/wordviewerframe.aspx?";
        String excel = "https://office.example/x/_layouts/xlviewerinternal.aspx?";
        String ppt = "https://office.example/p/PowerPointFrame.aspx?";
        OFFICE_VIEWER_URLS.put(".doc", word);
        OFFICE_VIEWER_URLS.put(".docx", word);
        OFFICE_VIEWER_URLS.put(".xls", excel);
        OFFICE_VIEWER_URLS.put(".xlsx", excel);
        OFFICE_VIEWER_URLS.put(".ppt", ppt);
        OFFICE_VIEWER_URLS.put(".pptx", ppt);
    }

    /** The icon of a file, chosen by the extension of its url. */
    public static int getFileIcon(String url) {
        String ext = url == null ? "" : CommonUtils.extractFileExtension(url).toLowerCase();
        if (ext.startsWith(".doc") || ext.equals(".wps")) {
            return R.drawable.btn_doc;
        } else if (ext.startsWith(".xls") || ext.equals(".csv")) {
            return R.drawable.btn_xls;
        } else if (ext.startsWith(".ppt")) {
            return R.drawable.btn_ppt;
        } else if (ext.equals(".pdf")) {
            return R.drawable.btn_pdf;
        } else if (ext.equals(".txt") || ext.equals(".log")) {
            return R.drawable.btn_txt;
        } else if (ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png") || ext.equals(".gif") || ext.equals(".bmp")) {
            return R.drawable.btn_img;
        } else if (ext.equals(".amr") || ext.equals(".mp3") || ext.equals(".wav") || ext.equals(".aac")) {
            return R.drawable.btn_voice;
        } else if (ext.startsWith(".htm")) {
            return R.drawable.btn_link;
        }
        return R.drawable.btn_unknow;
    }

    public static int getFileIconRes(String url) {
        return getFileIcon(url);
    }

    public static int getFileTypeIcon(String url) {
        return getFileIcon(url);
    }

    // ---- Stickers: a sticker message carries a url that names one of the app's faces ----
    public static final String FACE_URL_PREFIX = "face://";
    private static final int[] FACE_RES_IDS = {R.drawable.face_reliable, R.drawable.face_ok,
            R.drawable.face_thumb_up, R.drawable.face_pity, R.drawable.face_hehe, R.drawable.face_fighting,
            R.drawable.face_what, R.drawable.face_interesting, R.drawable.face_money_money,
            R.drawable.face_forget_it, R.drawable.face_have_meeting, R.drawable.face_important,
            R.drawable.face_angry, R.drawable.face_dizzy, R.drawable.face_noword, R.drawable.face_exhausted,
            R.drawable.face_sleepy, R.drawable.face_let_me};

    /** The url sent for the face drawn by resource id resId. */
    public static String getFaceUrl(int resId) {
        for (int i = 0; i < FACE_RES_IDS.length; i++) {
            if (FACE_RES_IDS[i] == resId) {
                return FACE_URL_PREFIX + i;
            }
        }
        return "";
    }

    /** The face drawn for a sticker url, or null when the url names none of the app's faces. */
    public static Integer findFaceResId(String url) {
        if (url == null || !url.startsWith(FACE_URL_PREFIX)) {
            return null;
        }
        try {
            int index = Integer.parseInt(url.substring(FACE_URL_PREFIX.length()));
            if (index >= 0 && index < FACE_RES_IDS.length) {
                return FACE_RES_IDS[index];
            }
        } catch (NumberFormatException e) {
            // not a face of the app
        }
        return null;
    }

    // ---- Tabs of the main screen ----
    public static final String TAB_TAG_TODAY = "today";
    public static final String TAB_TAG_MSG = "msg";
    public static final String TAB_TAG_APPLICATION = "application";
    public static final String TAB_TAG_TONGSHI = "tongshi";
    public static final String TAB_TAG_MINE = "mine";
    public static final int TAB_APPLICATION = 2;
    public static final int TAB_WORKMATE = 3;

    /** The icon of a built-in app by its name. */
    public static int getTabIcon(String name) {
        if (name == null) {
            return R.drawable.smart_app_bg;
        }
        switch (name) {
            case "任务": return R.drawable.smart_app_task;
            case "项目": return R.drawable.smart_app_project;
            case "日报": return R.drawable.smart_app_log;
            case "工作计划": return R.drawable.smart_app_workplan;
            case "日历": return R.drawable.smart_app_calendar;
            case "工作记录": return R.drawable.smart_app_work_record;
            case "执行力": return R.drawable.smart_app_execution;
            case "工作板": return R.drawable.smart_app_working_pad;
            case "公告": return R.drawable.smart_app_announcement;
            case "考勤": return R.drawable.smart_app_attendance;
            case "申请": return R.drawable.smart_app_shenpi;
            case "客户": return R.drawable.smart_app_customer;
            case "销售团队": return R.drawable.smart_app_sales;
            case "销售机会": return R.drawable.smart_app_opportunity;
            case "销售目标": return R.drawable.smart_app_target;
            case "文件": return R.drawable.smart_app_file;
            case "邮箱": return R.drawable.smart_app_email;
            case "分享": return R.drawable.smart_app_share;
            case "客服": return R.drawable.smart_app_headphone;
            case "教学": return R.drawable.smart_app_teach;
            default: return R.drawable.smart_app_bg;
        }
    }

    /** The app group each built-in app is shown in. */
    public static final Map<String, String> appBelongFolderMap = new HashMap<String, String>();
    static {
        String[] work = {"任务", "项目", "日报", "工作计划", "日历", "工作记录", "执行力", "工作板", "文件"};
        String[] admin = {"公告", "考勤", "申请", "邮箱"};
        String[] sales = {"客户", "销售团队", "销售机会", "销售目标", "拜访演示"};
        for (String name : work) {
            appBelongFolderMap.put(name, "工作协同");
        }
        for (String name : admin) {
            appBelongFolderMap.put(name, "办公流程");
        }
        for (String name : sales) {
            appBelongFolderMap.put(name, "销售管理");
        }
    }

    public static final String[] DEFAULT_BOT_ACTION_TITLES = {"任务", "日报", "日历", "文件"};

    // ---- Themes ----
    public static class ThemeStyle {
        public final int settingRes;
        public final int thumbRes;
        public final int plusButtonRes;
        public final int textColor;

        public ThemeStyle(int settingRes, int thumbRes, int plusButtonRes, int textColor) {
            this.settingRes = settingRes;
            this.thumbRes = thumbRes;
            this.plusButtonRes = plusButtonRes;
            this.textColor = textColor;
        }
    }

    /** The style of a theme by its shown name; an unknown name gives the spring theme. */
    public static ThemeStyle getThemeStyle(String name) {
        if (name == null) {
            name = "";
        }
        switch (name) {
            case "星空": return new ThemeStyle(R.drawable.setting_theme_xingkong, R.drawable.thumb_theme_xingkong, R.drawable.btn_plus_blue, 0xFFFFFFFF);
            case "皓白": return new ThemeStyle(R.drawable.setting_theme_haobai, R.drawable.thumb_theme_haobai, R.drawable.btn_plus_black, 0xFF333333);
            case "丰收": return new ThemeStyle(R.drawable.setting_theme_fengshou, R.drawable.thumb_theme_fengshou, R.drawable.btn_plus_orange, 0xFFFFFFFF);
            case "热情": return new ThemeStyle(R.drawable.setting_theme_reqing, R.drawable.thumb_theme_reqing, R.drawable.btn_plus_red, 0xFFFFFFFF);
            case "科技": return new ThemeStyle(R.drawable.setting_theme_keji, R.drawable.thumb_theme_keji, R.drawable.btn_plus_blue, 0xFFFFFFFF);
            case "神秘": return new ThemeStyle(R.drawable.setting_theme_shenmi, R.drawable.thumb_theme_shenmi, R.drawable.btn_plus_black, 0xFFFFFFFF);
            case "朴素": return new ThemeStyle(R.drawable.setting_theme_pusu, R.drawable.thumb_theme_pusu, R.drawable.btn_plus_black, 0xFF333333);
            case "田园": return new ThemeStyle(R.drawable.setting_theme_tianyuan, R.drawable.thumb_theme_tianyuan, R.drawable.btn_plus_green, 0xFF333333);
            default: return new ThemeStyle(R.drawable.setting_theme, R.drawable.thumb_theme_bg, R.drawable.btn_plus_spring, 0xFFFFFFFF);
        }
    }

    // ---- Modules, feeds and labels ----
    public static final String MODULE_KEY_TASK = "task";
    /** Module of the system tasks' feed. */
    public static final String MODULE_SYSTEM_TASK = "systemtask";
    /**
     * Prefix of a system task's key, type or identify id; the rest is the notice's id, which also
     * names its page.
     */
    public static final String SYSTEM_TASK_PREFIX = "systemtask_";
    public static final String STATUS_COMPLETED = "5-complete";
    public static final String CUSTOM_PAGE_URL = "https://web.acme.example/mobile/custom";

    /**
     * Prefix of the read marks of a module. Task marks are bare ids; announcement marks ("an") are
     * "ann_id"; the other modules' marks are "module_id".
     */
    public static String getModulePrefix(String module) {
        if (module == null || module.equals("") || module.equals(MODULE_KEY_TASK)) {
            return "";
        }
        if (module.equals("an")) {
            return "ann_";
        }
        return module + "_";
    }

    public static String getPriorityLabel(String level) {
        if (level == null) {
            return "";
        }
        if (level.equals("3-very_important")) {
            return "非常重要";
        } else if (level.equals("2-important")) {
            return "重要";
        }
        return "普通";
    }

    /**
     * The shown name of a customer status: a number is the position of the status in the
     * company's list of customer statuses; any other value is the name itself.
     */
    public static String getLabelValue(String status) {
        if (status == null) {
            return "";
        }
        ArrayList<String> statuses = ChatDataManager.getInstance().getCustomerStatuses();
        try {
            int index = Integer.parseInt(status);
            if (statuses != null && index >= 0 && index < statuses.size()) {
                return statuses.get(index);
            }
        } catch (NumberFormatException e) {
            // a status name
        }
        return status;
    }

    // A vote on a chat message; also the msg_data of the message that reports it.
    public static final String VOTE_UP = "up";
    public static final String VOTE_MIDDLE = "middle";
    public static final String VOTE_DOWN = "down";

    // ---- State one screen leaves for another ----
    /** When each chat last checked its members, by chat id. */
    public static final Map<String, Long> chatCheckTimes = new HashMap<String, Long>();
    public static int chatTabIndex = 0;
    public static int tabSubIndex = 0;
    /** The tab SmartAppNewActivity opens on next; it reads and resets it. */
    public static int ti = 0;
    public static String lastGroupId = "";
    public static String lastProjectId = "";
    public static String lastCustomerId = "";
    public static boolean syncing = false;
    public static boolean syncCompleted = false;
    public static boolean forceRefresh = false;
    public static boolean needRefresh = false;
    public static boolean needRefreshJob = false;
    public static boolean needReloadConfig = false;
    public static boolean profileUpdated = false;
    /** Raised whenever a task changes; the task list reloads on its next resume. */
    public static boolean jobsNeedReload = false;
}
