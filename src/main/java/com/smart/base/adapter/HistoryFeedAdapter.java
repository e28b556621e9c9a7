/*
 * Shows a list of notification feed items and, on a tap, opens the screen or web page that matches
 * the item's type, module and message type. The list is held in feedItems and rebuilt into
 * sections after each change. An empty category groups the items into sections by day offset; any
 * other category puts them all in one untitled section. getFeedView binds each row and attaches a
 * click handler that first runs handleNotice and then tells the optional OnFeedItemClickListener.
 */
package com.smart.base.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.Router;
import com.smart.base.AppSettings;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.SectionedListAdapter;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.HistoryFeedListContent;
import com.smart.custom.SpecialEventDialog;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryFeedAdapter extends SectionedListAdapter {
    /**
     * Used as the Context for inflating rows and as the start point for every navigation call in
     * handleNotice.
     */
    private GroupsBaseActivity activity;
    /**
     * An empty string selects the day-grouped mode, both in rebuildSections and in how header and
     * row views are styled.
     */
    private String category;

    /**
     * The adapter's own copy of the items; callers' lists are copied into it and never kept.
     */
    private ArrayList<HistoryFeedListContent.HistoryFeedItem> feedItems = new ArrayList<HistoryFeedListContent.HistoryFeedItem>();

    public HistoryFeedAdapter(GroupsBaseActivity activity, String category) {
        this.activity = activity;
        this.category = category;
    }

    /**
     * Replaces all items, so the sections built from the old list are dropped before rebuilding.
     */
    public void setItems(ArrayList<HistoryFeedListContent.HistoryFeedItem> items) {
        feedItems.clear();
        clearSections();

        if (items != null) {
            feedItems.addAll(items);
        }
        rebuildSections();
    }

    /**
     * Keeps the current items and adds the new ones at the end. The sections are still rebuilt
     * from scratch, so in day-grouped mode the combined list is sorted again.
     */
    public void appendItems(ArrayList<HistoryFeedListContent.HistoryFeedItem> items) {
        clearSections();

        if (items != null) {
            feedItems.addAll(items);
        }
        rebuildSections();
    }

    public int getItemCount() {
        return feedItems.size();
    }

    /**
     * Only the in-memory items change; the refresh makes every row take the read style in
     * getFeedView.
     */
    public void markAllRead() {
        for (HistoryFeedListContent.HistoryFeedItem i : feedItems) {
            i.setIs_read("1");
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        feedItems.clear();
        clearSections();
        notifyDataSetChanged();
    }

    /**
     * Must run after every change to feedItems, since the sections hold their own lists built here
     * rather than reading feedItems.
     */
    private void rebuildSections() {
        if (category.equals("")) {
            // A sentinel that no real day offset is expected to equal, so the first item always
            // opens a section and sectionItems is set before it is used.
            int lastCreated = Integer.MIN_VALUE;
            ArrayList<Object> sectionItems = null;
            // Sorts in place by the items' own ordering, so feedItems and getLastCreated follow
            // the sorted order in this mode.
            java.util.Collections.sort(feedItems);

            // group consecutive items that share the same day offset into one section
            for (HistoryFeedListContent.HistoryFeedItem item : feedItems) {
                int r = CommonUtils.daysSinceDate(item.getCreated_normal());
                if (r != lastCreated) {
                    // The section gets this same list object, and later items of the same day are
                    // added to it. For example, offsets 0, 0, -1, -3, -3 give three sections
                    // holding 2, 1 and 2 items.
                    sectionItems = new ArrayList<Object>();
                    sectionItems.add(item);
                    String title = getSectionTitle(r);
                    addSection(title, sectionItems, null);
                    lastCreated = r;
                } else {
                    sectionItems.add(item);
                }
            }
        } else {
            // Copies the list, so later changes to feedItems do not reach this section until it is
            // rebuilt.
            addSection("", new ArrayList<Object>(feedItems), null);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the created value of the last stored item, or an empty string when there are none.
     */
    public String getLastCreated() {
        return !feedItems.isEmpty() ? feedItems.get(feedItems.size() - 1).getCreated() : "";
    }

    /**
     * Offsets 0 and -1 get fixed labels; every other offset is formatted by
     * CommonUtils.formatDateOffset.
     */
    public String getSectionTitle(int r) {
        if (r == 0)
            return "今天 ";
        else if (r == -1)
            return "昨天 ";
        else
            return CommonUtils.formatDateOffset(r);
    }


    private static final int VIEW_TYPE_FEED = 1;
    private static final int VIEW_TYPE_HEADER = 2;

    @Override
    public int resolveItemViewType(Object item) {
        // Every child row uses the same feed layout, so only one row type is ever reported.
        return VIEW_TYPE_FEED;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getHeaderView(int section, View convertView) {
        // Titles are shown only in day-grouped mode; in single-section mode a plain layout with no
        // title text is inflated instead.
        Section s = (Section) getItem(section);
        View v = null;
        TextView t = null;
        if (!category.equals("")) {
            v = activity.getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
        } else {
            v = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);
            t = (TextView) v.findViewById(R.id.section_text);
            t.setText(s.getTitle());
        }

        return v;
    }

    @Override
    public View getChildView(int position, View convertView) {
        return getFeedView(position, convertView);
    }

    public class FeedViewHolder {
        TextView text;
        ImageView updateIcon, stateIcon, finishIcon;
        TextView time;
        RelativeLayout root, iconRoot;
    }

    public interface OnFeedItemClickListener {
        void onItemClick(HistoryFeedListContent.HistoryFeedItem item);
    }

    private OnFeedItemClickListener listener;

    /**
     * Reuses a recycled row through the holder stored in its tag, otherwise inflates the layout
     * and caches its child views. Every visible property is set again on each bind, so a recycled
     * row never keeps another item's state.
     */
    public View getFeedView(int position, View convertView) {
        FeedViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.homepage_new_header_flipper, null);
            holder = new FeedViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.flipper_text);
            holder.updateIcon = (ImageView) convertView.findViewById(R.id.flipper_update_icon);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.flipper_state_icon);
            holder.time = (TextView) convertView.findViewById(R.id.flipper_time);
            holder.finishIcon = (ImageView) convertView.findViewById(R.id.flipper_finish_icon);
            holder.iconRoot = (RelativeLayout) convertView.findViewById(R.id.flipper_icon_root);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.flipper_root);
            convertView.setTag(holder);
        } else {
            holder = (FeedViewHolder) convertView.getTag();
        }
        // These icons are never shown by this adapter; hiding them here also clears whatever the
        // recycled view had.
        holder.stateIcon.setVisibility(View.GONE);
        holder.finishIcon.setVisibility(View.GONE);

        final HistoryFeedListContent.HistoryFeedItem feedItem = (HistoryFeedListContent.HistoryFeedItem) getItem(position);
        // A new listener is attached on each bind, so the click always acts on the item now in
        // this row, not on the one it first showed.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNotice(feedItem);
                if (listener != null) {
                    listener.onItemClick(feedItem);
                }
            }
        });
        holder.text.setText(feedItem.getContent());
        holder.time.setText(feedItem.getCreated());

        // An is_read of "0" means unread: the marker shows and the text is black. Any other value
        // shows the read style.
        if (feedItem.getIs_read().equals("0")) {
            holder.updateIcon.setVisibility(View.VISIBLE);
            holder.text.setTextColor(0xFF000000);
        } else {
            holder.updateIcon.setVisibility(View.INVISIBLE);
            holder.text.setTextColor(0xFF999999);
        }

        // Applied after the read-state colour, so in day-grouped mode it always wins and every row
        // has the same text colour, read or not.
        if (category.equals("")) {
            holder.iconRoot.setVisibility(View.INVISIBLE);
            holder.text.setTextColor(0xFF333333);
        }

        return convertView;
    }

    /**
     * Matches on the item's type first, then on its module, and the first branch that matches
     * wins. For most types the identify_id carries a type prefix that is removed to get the record
     * id, and isCommentType picks between a from-feed detail screen and a Router path.
     */
    private void handleNotice(HistoryFeedListContent.HistoryFeedItem item) {
        if (item.getType().equals("task_notice")) {
            ArrayList<String> ids = new ArrayList<String>();
            // Only share-style message types open the plain job detail; all others use the
            // from-feed version.
            ids.add(item.getParams().getIdentify_id());
            if (isShareMessageType(item.getParams().getMsg_type()))
                ActivityNavigator.startJobDetail(activity, "", 0, ids);
            else ActivityNavigator.startJobDetailFromFeed(activity, "", 0, ids);
        } else if (item.getType().equals("ai_notice")) {
            ActivityNavigator.startManageJoinOrganization(activity);
        } else if (item.getType().equals("ann_notice")) {
            // For example, "ann_17" becomes "17". replaceFirst treats the prefix as a regex, which
            // works here because the prefix has only letters and an underscore.
            String id = item.getParams().getIdentify_id().replaceFirst("ann_", "");
            Router.getInstance().open("annouce/detail/" + id);
        } else if (item.getType().equals("flow_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("flow_", "");

            // Comment messages go to the from-feed detail screen; all others open the detail path
            // through the Router.
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startApplicationDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("shenpi/detail/" + id);
            }
        } else if (item.getType().equals("workrecord_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("workrecord_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startCrmWorkRecordDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("workrecord/detail/" + id);
            }
        } else if (item.getType().equals("workhandover_notice")) {
            String idString = item.getParams().getIdentify_id().replaceFirst("workhandover_", "");
            // After the prefix is removed, the rest is split on underscores and only the second
            // part is used. For example, "a_b" gives "b". isCommentType's "workhandover_task"
            // decides between task and project.
            String[] ids = idString.split("_");

            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startWorkHandTask(activity, ids[1]);
            } else {
                ActivityNavigator.startWorkHandProject(activity, ids[1]);
            }
        } else if (item.getType().equals("tuishiben_notice")) {
            String idString = item.getParams().getIdentify_id().replaceFirst("tuishiben_", "");
            // The first part picks the payment screen: "oa" passes an empty string, "crm" passes
            // "crm", and any other value does nothing.
            String[] ids = idString.split("_");

            if ("oa".equals(ids[0])) {
                ActivityNavigator.startPayment(activity, "");
            } else if ("crm".equals(ids[0])) {
                ActivityNavigator.startPayment(activity, "crm");
            }
        } else if (item.getType().equals("salechance_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("salechance_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startCrmSalesOpportunityDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("opportunity/detail/" + id);
            }
        } else if (item.getType().equals("salestarget_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("salestarget_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startCrmSaleTargetDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("salegoal/detail/" + id);
            }
        } else if (item.getType().equals("customer_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("customer_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startCrmCustomerDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("customer/detail/" + id);
            }
        } else if (item.getType().equals("project_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("project_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startProjectDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("project/detail/" + id);
            }
        } else if (item.getType().equals("workplan_notice")) {
            String id = item.getParams().getIdentify_id().replaceFirst("workplan_", "");
            if (isCommentType(item.getParams().getMsg_type())) {
                ActivityNavigator.startPlanDetailFromFeed(activity, id);
            } else {
                Router.getInstance().open("workplan/detail/" + id);
            }
        } else if (item.getType().equals("dailylog_notice")) {
            // identify_id: <prefix>_<user|group>_<id>_<date>
            String idString = item.getParams().getIdentify_id();
            // Here the identify_id is split whole, without removing a prefix.
            String[] ids = idString.split("_");
            // Any other part count, for example an id that itself contains an underscore, does
            // nothing.
            if (ids.length == 4) {
                DateTime dt = new DateTime(ids[3]);
                if (ids[1].equals("user")) {
                    if (isCommentType(item.getParams().getMsg_type())) {
                        ActivityNavigator.startUserLogDetailFromFeed(activity, ids[2], dt);
                    } else {
                        // The date part is parsed by date4j and written back in date4j's
                        // YYYY-MM-DD format for the Router path.
                        Router.getInstance().open("log/detail/" + ids[2] + "/0/" + dt.format("YYYY-MM-DD"));
                    }
                } else if (ids[1].equals("group")) {
                    if (isCommentType(item.getParams().getMsg_type())) {
                        ActivityNavigator.startGroupLogDetailFromFeed(activity, ids[2], dt);
                    } else {
                        ActivityNavigator.startGroupLogDetail(activity, ids[2], dt);
                    }

                }
            }
        } else if (item.getType().equals("ai_notice")) {
            ActivityNavigator.startManageJoinOrganization(activity);
        } else if (item.getType().equals("advertise_notice")) {
            if (item.getParams() != null && item.getParams().getAd_info() != null)
                SpecialEventDialog.showDialog(activity, item.getParams().getAd_info());
        } else if (item.getType().startsWith("tableapp")) {
            // The entry id and the table app id both come from the same identify_id. Nothing
            // happens if the app config has not been loaded.
            String entryId = CommonUtils.extractIdFromKey(item.getParams().getIdentify_id());
            String tableAppId = CommonUtils.getTableAppId(item.getParams().getIdentify_id());

            ApplicationConfigContent config = ChatDataManager.getInstance().getApplicationConfig();
            if (config != null) {
                ApplicationConfigContent.ApplicationConfigItem appItem = config.getTableAppById(tableAppId);
                if (appItem == null) {
                    // When the app is not in the config, a message type ending in "_notice2post"
                    // still opens the create screen using the params' app_id; otherwise a toast is
                    // shown.
                    if (item.getParams() != null && item.getParams().getMsg_type().endsWith("_notice2post"))
                        ActivityNavigator.startCreateExcel((Activity) activity, item.getParams().getApp_id(), (ExcelAppModuleContent) null, true);
                    else
                        CommonUtils.showToast("应用已被移除", 10);
                } else {
                    // The message type is compared with the type strings set for this app. "pic"
                    // and "voice" count as comments. The checks run in order, so the first match
                    // wins, and a type that matches none does nothing.
                    if (item.getParams().getMsg_type().equals(appItem.getTableAppCommentType()) ||
                            item.getParams().getMsg_type().equals("pic") ||
                            item.getParams().getMsg_type().equals("voice")) {
                        ActivityNavigator.startExcelDetailFromFeed(activity, tableAppId, entryId);
                    } else if (item.getParams().getMsg_type().equals(appItem.getTableAppUpdateType()) ||
                            item.getParams().getMsg_type().equals(appItem.getTableAppNewType())) {
                        Router.getInstance().open("table/detail/" + tableAppId + "/" + entryId);
                    } else if (item.getParams().getMsg_type().equals(appItem.getTableAppDeleteType())) {
                        Router.getInstance().open("table/list/" + tableAppId);
                    } else if (item.getParams().getMsg_type().equals(appItem.getTableAppCreateType())) {
                        ActivityNavigator.startCreateExcel((Activity) activity, tableAppId, (ExcelAppModuleContent) null, true);
                    }
                }
            }
        } else if (item.getType().startsWith("iflow")) {
            // The primary app-id lookup is tried first; if it gives null or empty, the alternate
            // lookup is tried and marks the item as "iflow2". An empty flowType means neither
            // lookup found an id, which shows the removed-app toast.
            String flowType = "";
            String entryId = CommonUtils.extractIdFromKey(item.getParams().getIdentify_id());
            String iflowAppId = CommonUtils.getIflowAppId(item.getParams().getIdentify_id());
            if (iflowAppId == null || iflowAppId.equals("")) {
                iflowAppId = CommonUtils.getIflowAppIdAlt(item.getParams().getIdentify_id());
                if (iflowAppId != null && !iflowAppId.equals("")) flowType = "iflow2";
            } else flowType = "iflow";

            ApplicationConfigContent config = ChatDataManager.getInstance().getApplicationConfig();
            if (config != null) {
                if (!flowType.equals("")) {
                    ApplicationConfigContent.ApplicationConfigItem appItem = null;
                    // The two flow kinds are looked up in separate tables of the config.
                    if (flowType.equals("iflow")) appItem = config.getIflowAppById(iflowAppId);
                    else appItem = config.getIflow2AppById(iflowAppId);

                    if (appItem == null) {
                        CommonUtils.showToast("应用已被移除", 10);
                    } else {
                        if (item.getParams().getMsg_type().equals(appItem.getIflowAppCommentType()) ||
                                item.getParams().getMsg_type().equals("pic") ||
                                item.getParams().getMsg_type().equals("voice")) {
                            if (flowType.equals("iflow")) {
                                ActivityNavigator.startCustomFlowDetailFromFeed(activity, iflowAppId, entryId);
                            } else {
                                // "iflow2" items open a web page whose path holds the entry id,
                                // the current user id and the session JWT. The comment branch
                                // passes true as the last argument, and the other branches pass
                                // false.
                                String url = "https://web.vendor.example/mobile/createApp/detailsList/" + entryId + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
                                ActivityNavigator.startWebApp(activity, url, "", "7", true);
                            }
                        } else if (item.getParams().getMsg_type().equals(appItem.getIflowAppUpdateType()) ||
                                item.getParams().getMsg_type().equals(appItem.getIflowAppNewType())) {
                            if (flowType.equals("iflow")) {
                                ActivityNavigator.startCustomFlowDetail(activity, iflowAppId, entryId);
                            } else {
                                String url = "https://web.vendor.example/mobile/createApp/detailsList/" + entryId + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
                                ActivityNavigator.startWebApp(activity, url, "", "7", false);
                            }
                        } else if (item.getParams().getMsg_type().equals(appItem.getIflowAppNeedHandleType()) ||
                                item.getParams().getMsg_type().equals(appItem.getIflowAppHandledType())) {
                            // Need-handle and handled messages open the same detail screen as
                            // update and new messages.
                            if (flowType.equals("iflow")) {
                                ActivityNavigator.startCustomFlowDetail(activity, iflowAppId, entryId);
                            } else {
                                String url = "https://web.vendor.example/mobile/createApp/detailsList/" + entryId + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
                                ActivityNavigator.startWebApp(activity, url, "", "7", false);
                            }
                        } else if (item.getParams().getMsg_type().equals(appItem.getIflowAppDeleteType())) {
                            // A delete message opens the app's list, because the entry may no
                            // longer exist.
                            if (flowType.equals("iflow")) {
                                ActivityNavigator.startCustomFlowList(activity, iflowAppId);
                            } else {
                                String url = "https://web.vendor.example/mobile/createApp/list/" + UserSession.getUserId() + "/" + UserSession.getJwt();
                                ActivityNavigator.startWebApp(activity, url, "", "7", false);
                            }
                        }
                    }
                } else CommonUtils.showToast("应用已被移除", 10);
            }
        } else if (item.getModule().startsWith("hybrid")) {
            // Reached only when no type prefix above matched; a "hybrid" module is resolved
            // through the app settings instead of the config.
            ApplicationConfigContent.ApplicationConfigItem appItem = AppSettings.getHybridAppByModule(item.getModule());
            if (appItem == null) {
                CommonUtils.showToast("应用已被移除", 10);
            } else {
                if (item.getParams().getMsg_type().equals(appItem.getHybridCommentType()) ||
                        item.getParams().getMsg_type().equals("pic") ||
                        item.getParams().getMsg_type().equals("voice")) {
                    String url = "https://web.vendor.example/mobile/hybrid/" + item.getModule() + "/detail/" + item.getParams().getItem_id();
                    ActivityNavigator.startWebApp(activity, url, appItem.getName(), "hybrid", true);
                } else if (item.getParams().getMsg_type().equals(appItem.getHybridUpdateType()) ||
                        item.getParams().getMsg_type().equals(appItem.getHyBridAppNewType()) ||
                        item.getParams().getMsg_type().equals(appItem.getHybridNeedHandleType()) ||
                        item.getParams().getMsg_type().equals(appItem.getHyBridHandledType()) ||
                        item.getParams().getMsg_type().equals(appItem.getHyBridCreateType())) {
                    String url = "https://web.vendor.example/mobile/hybrid/" + item.getModule() + "/detail/" + item.getParams().getItem_id();
                    ActivityNavigator.startWebApp(activity, url, appItem.getName(), "hybrid", false);
                } else {
                    // Any message type that matches none of the app's configured types falls back
                    // to the module's list page.
                    String url = "https://web.vendor.example/mobile/hybrid/" + item.getModule() + "/list";
                    ActivityNavigator.startWebApp(activity, url, appItem.getName(), "hybrid", false);
                }
            }
        } else if (item.getModule().equals(AppConstants.MODULE_SYSTEM_TASK)) {
            // replace removes every literal occurrence of the prefix, not just the first.
            String url = "https://www.vendor-home.example/systemtask/" + item.getParams().getIdentify_id().replace(AppConstants.SYSTEM_TASK_PREFIX, "");
            ActivityNavigator.startWebApp(activity, url, "工作日志");
        } else {
            // Shown for any item that no branch above handled.
            CommonUtils.showToast("请升级到最新版本", 10);
        }
    }

    /**
     * Null or any value other than the four listed types gives false.
     */
    private boolean isShareMessageType(String msgType) {
        if (msgType != null) {
            if (msgType.equals("content")) {
                return true;
            } else if (msgType.equals("files")) {
                return true;
            } else if (msgType.equals("add_owner")) {
                return true;
            } else if (msgType.equals("add_follower")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Null gives false. The list includes "workhandover_task", which the workhandover branch uses
     * to choose the task screen.
     */
    private boolean isCommentType(String msgType) {
        if (msgType != null) {
            if (msgType.equals("workrecord_comment")) {
                return true;
            } else if (msgType.equals("dailylog_comment")) {
                return true;
            } else if (msgType.equals("customer_comment")) {
                return true;
            } else if (msgType.equals("salestarget_comment")) {
                return true;
            } else if (msgType.equals("salechance_comment")) {
                return true;
            } else if (msgType.equals("project_comment")) {
                return true;
            } else if (msgType.equals("workplan_comment")) {
                return true;
            } else if (msgType.equals("flow_comment")) {
                return true;
            } else if (msgType.equals("workhandover_task")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The listener runs after handleNotice's navigation has started; null disables it.
     */
    public void setOnFeedItemClickListener(OnFeedItemClickListener clickListener) {
        listener = clickListener;
    }


}
