package com.smart.base;

import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.service.ChatDataManager;
import com.tornero.ai.IKanApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * The items of the home feed: what is new or waits for the user, one item per kind, each with a
 * count worked out from what the chat store holds (unread marks, flows and app items waiting to
 * be handled, system notices, the running work, check-in time, customers' birthdays). An item
 * shows while its count is above 0 and the user has not put it away; the running work comes
 * first.
 */
public class FeedManager {

	// The kinds of feeds that belong to one of the app's own modules, with the module of their
	// unread marks (task marks have no module).
	private static final String[][] MODULE_FEEDS = {
			{"TYPE_FEED_TASK", "task", "任务动态"},
			{"公告", "ann", "公告"},
			{"TYPE_FEED_CUSTOMER", "customer", "客户动态"},
			{"TYPE_FEED_WORK_RECORD", "workrecord", "工作记录动态"},
			{"TYPE_FEED_WORK_HANDOVER", "workhandover", "工作交接动态"},
			{"TYPE_FEED_DAILY_LOG", "dailylog", "日报动态"},
			{"TYPE_FEED_SALE_OPPORTUNITY_COMMENT", "salechance", "销售机会动态"},
			{"TYPE_FEED_SALE_TARGET", "salestarget", "销售目标动态"},
			{"项目", "project", "项目动态"},
			{"工作计划", "workplan", "工作计划动态"},
			{"申请", "flow", "[申请审批]动态"},
			{"TYPE_FEED_PAY_EXPIRE", "tuishiben", "系统动态"},
			{"TYPE_FEED_JOIN", "ai", "申请加入公司"},
	};

	private static final String TYPE_WORK_BOARD = "TYPE_FEED_WORK_BORAD";

	private static ArrayList<FeedItem> items = null;
	private static boolean stale = true;

	/** Works the items out again from the chat store. */
	public static synchronized void refreshItems() {
		ArrayList<FeedItem> result = new ArrayList<FeedItem>();
		result.add(FeedItem.fixed(TYPE_WORK_BOARD, "工作板", false));
		result.add(FeedItem.fixed("消息", "消息", false));
		for (String[] feed : MODULE_FEEDS) {
			result.add(FeedItem.fixed(feed[0], feed[2], false));
		}
		result.add(FeedItem.fixed("TYPE_FEED_APPLICATION_HANDLE", "[申请审批]待处理", true));
		result.add(FeedItem.fixed("TYPE_FEED_CHECKIN", "考勤打卡", true));
		result.add(FeedItem.fixed("TYPE_FEED_BIRTHDAY", "客户生日提醒", false));
		result.add(FeedItem.fixed("TYPE_FEED_FILE", "新文件", false));

		ChatDataManager data = ChatDataManager.getInstance();
		addAppItems(result, data.getDepartmentUsers(), FeedItem.KIND_TABLE_UPDATE,
				ApplicationConfigItem.getTableAppModulePrefix());
		addAppItems(result, data.getDepartmentLeaders(), FeedItem.KIND_IFLOW2_UPDATE,
				ApplicationConfigItem.getIflowAppModulePrefix());
		addAppItems(result, data.getDepartmentTags(), FeedItem.KIND_IFLOW_UPDATE,
				ApplicationConfigItem.getIflowAppModulePrefix());
		for (Map.Entry<String, Set<String>> entry : data.getDepartmentRoles().entrySet()) {
			FeedItem item = new FeedItem(FeedItem.KIND_HYBRID_ITEM, entry.getKey(), true);
			item.itemKey = entry.getKey();
			result.add(item);
		}
		for (String key : data.getKeyCache().keySet()) {
			FeedItem item = new FeedItem(FeedItem.KIND_SYSTEM_NOTICE, key, true);
			item.title = data.getSystemNoticeTitle(key);
			result.add(item);
		}
		addAppDynamics(result, data.getValueMap());

		for (FeedItem item : result) {
			item.setCount(item.computeValue());
		}
		items = result;
		stale = false;
	}

	private static void addAppItems(ArrayList<FeedItem> result, HashMap<String, Set<String>> ids, int kind,
			String prefix) {
		for (Map.Entry<String, Set<String>> entry : ids.entrySet()) {
			FeedItem item = new FeedItem(kind, entry.getKey(), true);
			item.showId = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : entry.getKey();
			result.add(item);
		}
	}

	/** One item for each app module of which something is unread ("module_id" marks). */
	private static void addAppDynamics(ArrayList<FeedItem> result, HashMap<String, String> marks) {
		HashMap<String, FeedItem> modules = new HashMap<String, FeedItem>();
		String tablePrefix = ApplicationConfigItem.getTableAppModulePrefix();
		String iflowPrefix = ApplicationConfigItem.getIflowAppModulePrefix();
		for (String key : marks.keySet()) {
			int split = key.lastIndexOf('_');
			if (split <= 0) {
				continue;
			}
			String module = key.substring(0, split);
			if (modules.containsKey(module) || isOwnModule(module)) {
				continue;
			}
			FeedItem item = null;
			if (module.startsWith(tablePrefix)) {
				item = new FeedItem(FeedItem.KIND_TABLE_APP, module, false);
				item.showId = module.substring(tablePrefix.length());
			} else if (module.startsWith(iflowPrefix)) {
				item = new FeedItem(FeedItem.KIND_IFLOW_APP, module, false);
				item.showId = module.substring(iflowPrefix.length());
			} else if (module.equals(AppConstants.MODULE_SYSTEM_TASK)) {
				item = new FeedItem(FeedItem.KIND_TASK_SYSTEM, module, false);
			} else if (AppSettings.getHybridAppByModule(module) != null) {
				item = new FeedItem(FeedItem.KIND_HYBRID_APP, module, false);
			}
			if (item != null) {
				modules.put(module, item);
				result.add(item);
			}
		}
	}

	private static boolean isOwnModule(String module) {
		for (String[] feed : MODULE_FEEDS) {
			if (feed[1].equals(module)) {
				return true;
			}
		}
		return false;
	}

	/** The items change; the next look at them works them out again. */
	public static synchronized void notifySmartCover() {
		stale = true;
	}

	private static synchronized ArrayList<FeedItem> current() {
		if (items == null || stale) {
			refreshItems();
		}
		return items;
	}

	/** The items shown: counted and not put away, the running work first. */
	public static synchronized ArrayList<FeedItem> getVisibleItems() {
		ArrayList<FeedItem> visible = new ArrayList<FeedItem>();
		for (FeedItem item : current()) {
			if (!item.isHidden() && item.getCount() > 0) {
				if (item.getType().equals(TYPE_WORK_BOARD)) {
					visible.add(0, item);
				} else {
					visible.add(item);
				}
			}
		}
		return visible;
	}

	public static synchronized int countVisible() {
		return getVisibleItems().size();
	}

	/** The shown item at the position, or null past the end. */
	public static synchronized FeedItem getVisibleItem(int position) {
		ArrayList<FeedItem> visible = getVisibleItems();
		return position >= 0 && position < visible.size() ? visible.get(position) : null;
	}

	/** The count of the item of the given type (0 when there is none). */
	public static synchronized int getUnreadCount(String type) {
		for (FeedItem item : current()) {
			if (item.getType().equals(type)) {
				return item.getCount();
			}
		}
		return 0;
	}

	/** How many flows have news (the "申请" item's count). */
	public static int getPendingFlowCount() {
		return getUnreadCount("申请");
	}

	public static synchronized FeedItem findWorkBoardItem() {
		for (FeedItem item : current()) {
			if (item.getType().equals(TYPE_WORK_BOARD)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * One item of the feed. Its type names it: one of the fixed feed types, or the module of the
	 * app it belongs to; its kind tells which app feeds it is.
	 */
	public static class FeedItem {

		static final int KIND_FIXED = 0;
		static final int KIND_TABLE_APP = 1;
		static final int KIND_TABLE_UPDATE = 2;
		static final int KIND_IFLOW_APP = 3;
		static final int KIND_IFLOW_UPDATE = 4;
		static final int KIND_IFLOW2_APP = 5;
		static final int KIND_IFLOW2_UPDATE = 6;
		static final int KIND_HYBRID_APP = 7;
		static final int KIND_HYBRID_ITEM = 8;
		static final int KIND_SYSTEM_NOTICE = 9;
		static final int KIND_TASK_SYSTEM = 10;

		private int kind = KIND_FIXED;
		private String type = "";
		private String title = "";
		private String showId = "";
		private String itemKey = "";
		private int count = 0;
		private boolean hidden = false;
		private boolean flag = false;

		public FeedItem() {
		}

		FeedItem(int kind, String type, boolean flag) {
			this.kind = kind;
			this.type = type;
			this.flag = flag;
		}

		static FeedItem fixed(String type, String title, boolean flag) {
			FeedItem item = new FeedItem(KIND_FIXED, type, flag);
			item.title = title;
			return item;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		/** The name shown: the feed's own, or the app's name with what it holds. */
		public String getTitle() {
			ApplicationConfigItem app = null;
			String suffix = " 动态";
			switch (kind) {
				case KIND_TABLE_UPDATE:
					suffix = " 待处理";
				case KIND_TABLE_APP:
					app = AppSettings.getTableAppByShowId(showId);
					break;
				case KIND_IFLOW_UPDATE:
				case KIND_IFLOW2_UPDATE:
					suffix = " 待处理";
				case KIND_IFLOW_APP:
				case KIND_IFLOW2_APP:
					app = kind == KIND_IFLOW_APP || kind == KIND_IFLOW2_UPDATE
							? AppSettings.getIflowAppByShowId(showId) : AppSettings.getIflow2AppByShowId(showId);
					break;
				case KIND_HYBRID_ITEM:
					suffix = " 待处理";
					app = AppSettings.getHybridAppByModule(itemKey);
					break;
				case KIND_HYBRID_APP:
					app = AppSettings.getHybridAppByModule(type);
					break;
				case KIND_TASK_SYSTEM:
					return "[系统任务] 动态";
				default:
					return title;
			}
			return app != null ? "[" + app.getName() + "]" + suffix : title;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

		/** Whether the item waits for the user to handle something. */
		public boolean isFlag() {
			return flag;
		}

		/** The module of a hybrid app's items waiting to be handled. */
		public String getItemKey() {
			return itemKey;
		}

		public String getTableShowId() {
			return showId;
		}

		public String getIflowShowId() {
			return showId;
		}

		public String getIflow2ShowId() {
			return showId;
		}

		public boolean isTableApp() {
			return kind == KIND_TABLE_APP;
		}

		public boolean isTableUpdate() {
			return kind == KIND_TABLE_UPDATE;
		}

		public boolean isIflowApp() {
			return kind == KIND_IFLOW_APP;
		}

		public boolean isIflowUpdate() {
			return kind == KIND_IFLOW_UPDATE;
		}

		public boolean isIflow2App() {
			return kind == KIND_IFLOW2_APP;
		}

		public boolean isIflow2Update() {
			return kind == KIND_IFLOW2_UPDATE;
		}

		public boolean isHybridApp() {
			return kind == KIND_HYBRID_APP;
		}

		public boolean isHybridItem() {
			return kind == KIND_HYBRID_ITEM;
		}

		public boolean isSystemPrefixed() {
			return kind == KIND_SYSTEM_NOTICE;
		}

		public boolean isTaskSystem() {
			return kind == KIND_TASK_SYSTEM;
		}

		/**
		 * Works out the item's count from the chat store. The check-in item counts 1 while a
		 * check-in is due and the prompt was not put away in this half of the day; putting the
		 * item away hides it.
		 */
		public int computeValue() {
			ChatDataManager data = ChatDataManager.getInstance();
			switch (kind) {
				case KIND_TABLE_UPDATE:
					return sizeOf(data.getDepartmentUsers().get(type));
				case KIND_IFLOW2_UPDATE:
					return sizeOf(data.getDepartmentLeaders().get(type));
				case KIND_IFLOW_UPDATE:
					return sizeOf(data.getDepartmentTags().get(type));
				case KIND_HYBRID_ITEM:
					return sizeOf(data.getDepartmentRoles().get(itemKey));
				case KIND_SYSTEM_NOTICE:
					return data.getKeyCache().containsKey(type) ? 1 : 0;
				case KIND_FIXED:
					break;
				default:
					return data.findKeysWithPrefix(type).size();
			}
			for (String[] feed : MODULE_FEEDS) {
				if (feed[0].equals(type)) {
					return data.findKeysWithPrefix(feed[1]).size();
				}
			}
			if (type.equals("消息")) {
				return data.getTotalNewMessageCount();
			} else if (type.equals("TYPE_FEED_APPLICATION_HANDLE")) {
				return data.countContactKeys();
			} else if (type.equals("TYPE_FEED_BIRTHDAY")) {
				return data.getBirthdayCount();
			} else if (type.equals(TYPE_WORK_BOARD)) {
				WorksInOneDayContent work = data.getWorksInOneDay();
				return work != null && work.getTask_id() != null && !work.getTask_id().equals("")
						&& !data.isWorksIgnored() ? 1 : 0;
			} else if (type.equals("TYPE_FEED_FILE")) {
				VisitFileGroupListContent files = data.getVisitFileGroups();
				if (files == null) {
					return 0;
				}
				long latest = CommonUtils.parseLongOrDefault(files.getLatelyFileModifyDate(false), 0L);
				long seen = CommonUtils.parseLongOrDefault(files.getLast_modified_stamp(), 0L);
				return latest > seen ? 1 : 0;
			} else if (type.equals("TYPE_FEED_CHECKIN")) {
				return checkinDue() ? 1 : 0;
			}
			return 0;
		}

		private boolean checkinDue() {
			DateTime now = DateTime.now(TimeZone.getDefault());
			String time = now.format("hh:mm:ss");
			ChatDataManager data = ChatDataManager.getInstance();
			if (!data.isAfterOffDuty(time) && !data.isOffDutyCheckedIn(time)) {
				return false;
			}
			if (IKanApplication.appContext != null && UserSession.getCurrentUser() != null
					&& UserSession.getCurrentUser().getCom_info() != null) {
				String ignored = AppSettings.getConfigString("CHECK_IN_IGNORED_TIME_KEY"
						+ UserSession.getCurrentUser().getCom_info().getId());
				if (ignored != null && !ignored.equals("")) {
					DateTime ignoredAt = new DateTime(ignored);
					if (ignoredAt.isSameDayAs(now) && (ignoredAt.getHour() < 12) == (now.getHour() < 12)) {
						hidden = true;
					}
				}
			}
			return true;
		}

		private static int sizeOf(Set<String> ids) {
			return ids == null ? 0 : ids.size();
		}
	}
}
