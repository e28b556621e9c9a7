/*
 * Shows the current user's announcements as a paged list loaded from the server twenty at a time.
 * Pull-to-refresh loads the first page, and a tap-to-load footer loads later pages.
 * LoadAnnouncementTask fetches a page in the background, then on the UI thread either replaces
 * (page 1) or extends the shared announcements list that AnnouncementAdapter renders. The adapter
 * also handles swipe and click events: a front-view click marks an item read and opens its detail
 * route, while the delete button or a long press runs an author-or-manager check and then
 * DeleteAnnouncementTask. A successful delete dismisses the row, and onDismiss removes it from
 * announcements.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.PullToRefreshSwipeListView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.content.AnnouncementListContent;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * 公告列表
 */
public class AnnouncementListActivity extends GroupsBaseActivity{

    public static final String ACTION_ANNOUNCEMENT_LIST = "action.notify.ai.announcementlist";

    private PullToRefreshSwipeListView listView;
    private LinearLayout titleLeftBtn;//返回按钮
    private TextView titleLeftText;
    private LinearLayout titleRightBtn;//新建公告按钮
    private TextView titleRightText;

    private AnnouncementAdapter adapter;//公告列表 adapter
    /**
     * Backing data for the adapter, kept in server order; a successful page 1 replaces it, later
     * pages are appended, and onDismiss is the only place rows are removed.
     */
    private ArrayList<AnnouncementListContent.AnnouncementItemContent> announcements = new ArrayList<AnnouncementListContent.AnnouncementItemContent>();
    /**
     * Non-null while a page load is pending; loadAnnouncements checks it so overlapping load-more
     * requests are dropped.
     */
    private LoadAnnouncementTask loadTask = null;//加载公告列表Task

    /**
     * Starts at 1 and changes only after a successful load, so after a failed load-more the next
     * footer tap asks for the same page again.
     */
    private int currentPage = 1;//当前列表已加载的页面
    private LoadMoreFooter loadMoreHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_list);
        //初始化界面
        restoreConnection();
        // Puts the list into its refreshing state; page 1 is loaded by the refresh listener set up
        // in restoreConnection, and LoadAnnouncementTask ends the state with finishRefreshing.
        listView.startRefreshing();

    }

    @Override
    public void onUserChanged(boolean refreshData) {
        // Only closes rows that were left swiped open; the loaded announcements stay as they are.
        listView.closeOpenedItems();
    }

    /**
     * 初始化界面控件
     */
    private void restoreConnection(){
        //初始化列表 view
        listView = (PullToRefreshSwipeListView) findViewById(R.id.announcement_list);
        listView.setOnRefreshListener(new PullToRefreshSwipeListView.RefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh always restarts from page 1, which cancels any pending load and, on
                // success, replaces the whole list.
                loadAnnouncements(1);
            }
        });
        // The footer asks for the page after the last one loaded; LoadAnnouncementTask switches it
        // between loading, click-to-load and hidden.
        loadMoreHelper = new LoadMoreFooter(this, listView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加载对应页面的公告列表
                loadAnnouncements(currentPage + 1);
            }
        });

        //adapter
        adapter = new AnnouncementAdapter();
        listView.setAdapter(adapter);
        // The adapter doubles as the swipe listener, so row clicks, long presses and dismissals
        // all arrive in AnnouncementAdapter.
        listView.setSwipeListViewListener(adapter);//应用 Listener
        listView.setSwipeMode(3);
        listView.setSwipeActionLeft(0);
        listView.setSwipeActionRight(3);
        listView.setOffsetLeft(CommonUtils.getScreenWidthMinusDp(this, 80));
        listView.setOffsetRight(0);
        listView.setAnimationTime(0);//关闭补间动画
        listView.setCloseOnScroll(true);

        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("公告");

        //初始化新建公告按钮
        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the create screen through the app router by route name.
                Router.getInstance().open("annouce/create");
            }
        });
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建公告");
    }

    /**
     * 加载对应页面的公告列表
     * @param page 页数
     */
    private void loadAnnouncements(int page){
        // Only one page load runs at a time. A load-more request that arrives while a task is
        // pending is dropped, not queued; a refresh cancels the pending task and starts over.
        // loadTask is cleared again in onPostExecute.
        if (loadTask != null && page == 1) {
            // With cancel(false) a running request is not interrupted, but AsyncTask then skips
            // onPostExecute, so the stale page never overwrites the new refresh.
            loadTask.cancel(false);
            loadTask = null;
        }
        if (loadTask == null) {
            loadTask = new LoadAnnouncementTask(page);
            // Runs on BaseRequest.executor, the same executor DeleteAnnouncementTask uses.
            loadTask.executeOnExecutor(BaseRequest.executor);
        }
    }

    /**
     * 加载公告列表
     */
    public class LoadAnnouncementTask extends AsyncTask<Void, Void, Void>{

        private int page;
        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        AnnouncementListContent result;

        public LoadAnnouncementTask(int page) {
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //从服务器读取对应页面公告列表
            result = ServerApi.getAnnouncementList(currentUser.getId(), currentUser.getToken(), page, 20);
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 shows the pull-to-refresh indicator instead, so the footer spinner appears
            // only for load-more.
            if (page > 1) {
                loadMoreHelper.showLoading();
            }
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared first so the next refresh or load-more can start whether or not this result
            // succeeded.
            loadTask = null;
            if (page == 1) {
                listView.finishRefreshing();
            }
            // On failure the list is left untouched: a failed refresh hides the footer, and a
            // failed load-more returns it to click-to-load so the user can retry the same page.
            if (!CommonUtils.checkResponseSuccess(result, AnnouncementListActivity.this, false)) {
                if (page == 1) {
                    loadMoreHelper.hideFooter();
                } else {
                    loadMoreHelper.showClickToLoad();
                }
                return;
            }

            //加载成功，将数据更新到本地
            currentPage = page;

            // A short page means there is nothing more: page 3 returning 7 items hides the footer,
            // while exactly 20 items keeps click-to-load even if the next page turns out empty.
            if (result.getData().size() < 20) {
                loadMoreHelper.hideFooter();
            } else {
                loadMoreHelper.showClickToLoad();
            }

            // The list is cleared only here, after success, so the old list stays on screen during
            // a refresh and after a failed one.
            if (page == 1)
                announcements.clear();
            announcements.addAll(result.getData());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 公告列表 adapter
     */
    public class AnnouncementAdapter extends BaseAdapter implements SwipeListViewListener {

        @Override
        public int getCount() {
            return announcements.size();
        }

        @Override
        public Object getItem(int i) {
            return announcements.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();
            if (view == null) {

                // Rows are inflated once and then reused; the ViewHolder kept in the view's tag
                // avoids repeated findViewById calls.
                view = getLayoutInflater().inflate(R.layout.listarray_announcement, null);
                holder = new ViewHolder();
                holder.root = (RelativeLayout) view.findViewById(R.id.announcement_root);
                holder.updateIcon = (ImageView) view.findViewById(R.id.announcement_update_icon);
                holder.titleText = (TextView) view.findViewById(R.id.announcement_text);
                holder.groupText = (TextView) view.findViewById(R.id.announcement_group);
                holder.readText = (TextView) view.findViewById(R.id.announcement_read);
                holder.dateText = (TextView) view.findViewById(R.id.announcement_date);
                holder.deleteBtn = (RelativeLayout) view.findViewById(R.id.group_del_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            //获取当前 item
            final AnnouncementListContent.AnnouncementItemContent item = (AnnouncementListContent.AnnouncementItemContent) getItem(i);
            holder.titleText.setText(item.getTitle());
            // Urgent items (is_urgent "1") get a red title and all others dark grey. Both branches
            // set the colour because a reused row may still carry the previous item's colour.
            if(item.getIs_urgent().equals("1")){
                holder.titleText.setTextColor(0xffff4e4e);
            } else {
                holder.titleText.setTextColor(0xff333333);
            }

            // Both branches set the icon's visibility for the same reason: a reused row may show
            // the previous item's read state.
            if(item.getIs_read().equals("1")){
                //已读
                holder.updateIcon.setVisibility(View.INVISIBLE);
            } else {
                //未读
                holder.updateIcon.setVisibility(View.VISIBLE);
            }
            // Builds text such as "3人已读,5人未读" from the server's read and unread counts.
            holder.readText.setText(item.getRead_num()+"人已读,"+item.getUnread_num()+"人未读");
            holder.groupText.setText(formatGroupNames(item.getGroup_ids()));
            holder.dateText.setText(formatAuthorLine(item.getAuthor_user_id(),item.getIssue_time(),item.getAuthor_nickname()));
            // A new listener is set on every bind, so the captured item and position always match
            // the row now shown.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the author or an organization manager may delete. Anyone else sees an
                    // explanation dialog, the open row is closed, and no request is sent.
                    if (!item.getAuthor_user_id().equals(currentUser.getId())
                            && !currentUser.isOrganizationManager()) {
                        listView.closeOpenedItems();
                        DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, "")
                                .setMessage("这是别人发布的公告，你没有权限删除。")
                                .setPositiveButton("知道了", null).show();
                        return;
                    }
                    //执行删除
                    new DeleteAnnouncementTask(item.getAnn_id(), i).executeOnExecutor(BaseRequest.executor);

                }
            });

            return view;
        }

        /**
         * Holds the row's child views; getView stores it as the row's tag.
         */
        public class ViewHolder {
            private RelativeLayout root;
            private ImageView updateIcon;
            private TextView titleText;
            private TextView groupText;
            private TextView readText;
            private TextView dateText;
            private RelativeLayout deleteBtn;
        }

        public void removeItemView(int position){
            listView.removeViewAt(position);
        }

        /**
         * 删除公告dialog
         * @param item 公告
         * @param position 删除前公告的位置
         */
        private void showDeleteDialog(final AnnouncementListContent.AnnouncementItemContent item, final int position) {
            // Closes the swiped-open row before the dialog appears.
            listView.closeOpenedItems();

            //dialog展示内容
            ArrayList<String> itemList = new ArrayList<String>();
            itemList.add("删除");
            itemList.add("取消");
            final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);

            DialogUtils2.createTitledDialog(AnnouncementListActivity.this, "")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The choice is matched by its label text, so the labels added above
                            // and this check must stay identical.
                            if (items[which].equals("删除")) {

                                // The same author-or-manager check as the row's delete button.
                                if (!item.getAuthor_user_id().equals(currentUser.getId())
                                        && !currentUser.isOrganizationManager()) {
                                    DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, "")
                                            .setMessage("这是别人发布的公告，你没有权限删除。")
                                            .setPositiveButton("知道了", null).show();
                                    return;
                                }
                                //执行删除
                                new DeleteAnnouncementTask(item.getAnn_id(), position).executeOnExecutor(BaseRequest.executor);
                            }
                        }
                    }).setTitle("请选择").create().show();
        }

        /**
         * 部门列表转字符串
         * @param groups 部门 id 列表
         * @return 逗号分隔的部门名称
         */
        private String formatGroupNames(ArrayList<String> groups) {
            StringBuilder sb = new StringBuilder();
            if (groups != null) {
                // A single "all" entry means the announcement targets everyone and is shown as 全体;
                // a null list gives an empty string.
                if (groups.size() == 1 && groups.get(0).equals("all")) {
                    sb.append("全体");
                } else {
                    // Each id is looked up in ChatDataManager's group info. For ids [a, b] where
                    // only a is known the result is "<name of a>,已删除部门", with commas between names
                    // but none after the last.
                    for (int i=0;i<groups.size();i++) {
                        GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groups.get(i));
                        if (group != null) {
                            sb.append(group.getGroup_name());//获取有效部门名称
                        } else {
                            sb.append("已删除部门");//当前部门不存在或已删除
                        }
                        if(i!=groups.size()-1){
                            sb.append(",");
                        }
                    }
                }
            }
            return sb.toString();
        }

        /**
         * 发帖人转字符串（已删除的人员显示为离职）
         * @param userid 发布人 id
         * @param createdTime 发布时间
         * @param nickname 发布人昵称
         * @return 发布人及发布时间
         */
        private String formatAuthorLine(String userid, String createdTime,String nickname) {
            StringBuilder sb = new StringBuilder();
            // Prefers the author's current nickname from ChatDataManager. When the author is not
            // found there, the server-supplied nickname is shown with the 离职 marker.
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(userid);
            if (user != null) {
                sb.append(user.getNickname());//用户信息不为空，直接获取用户姓名
            } else {
                sb.append(nickname+"(已离职)");//用户已离职，获取用户姓名，显示为离职
            }
            sb.append("发布于");
            // createdTime is parsed by date4j's DateTime, and its year is compared with the
            // current year in the device's default time zone.
            DateTime t = new DateTime(createdTime);
            DateTime current = DateTime.now(TimeZone.getDefault());
            // Dates in the current year leave the year out (MM-DD hh:mm); older ones include it
            // (YYYY-MM-DD hh:mm).
            if (current.getYear().intValue() == t.getYear().intValue()) {
                sb.append(t.format("MM-DD hh:mm"));
            } else {
                sb.append(t.format("YYYY-MM-DD hh:mm"));
            }
            return sb.toString();
        }

        @Override
        public void onOpened(int i, boolean b) {

        }

        @Override
        public void onVisibilityChanged(int i, boolean b) {

        }

        @Override
        public boolean canSwipe(int i) {
            return true;
        }

        @Override
        public boolean canOpenToRight(int i) {
            return true;
        }

        @Override
        public int onChangeSwipeMode(int i) {
            return -1;
        }

        @Override
        public boolean onLongClick(int i) {
            // The list reports positions that include header views, so the header count is
            // subtracted before indexing announcements; the same adjusted index goes to the delete
            // dialog.
            showDeleteDialog((AnnouncementListContent.AnnouncementItemContent) getItem(i-listView.getHeaderViewsCount()),i-listView.getHeaderViewsCount());
            return true;
        }

        @Override
        public void onDismiss(int[] ints) {
            // Positions arrive in list coordinates, so each is shifted by the header count, which
            // undoes the offset DeleteAnnouncementTask adds when it calls dismiss.
            for(int i=0;i<ints.length;i++){
                int k = ints[i] - listView.getHeaderViewsCount();
                announcements.remove(k);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean canOpenToLeft(int i) {
            // Rows never open to the left, while canOpenToRight returns true for every row.
            return false;
        }

        @Override
        public void onClickFrontView(int i) {
            //标记已读
            AnnouncementListContent.AnnouncementItemContent item = (AnnouncementListContent.AnnouncementItemContent) getItem(i - listView.getHeaderViewsCount());
            // The read flag changes only on the local item, so the unread icon disappears as soon
            // as notifyDataSetChanged runs below.
            if(!item.getIs_read().equals("1")){
                item.setIs_read("1");
            }
            //打开公告
            notifyDataSetChanged();
            // Opens the detail screen through the router, keyed by the item's ann_id.
            Router.getInstance().open("annouce/detail/" + item.getAnn_id());//跳转公告详情
        }

        @Override
        public void onClosed(int i, boolean b) {

        }

        @Override
        public void onStartClose(int i, boolean b) {

        }

        @Override
        public void onStartOpen(int i, int i2, boolean b) {}

        @Override
        public void onMove(int i, float v) {}

        @Override
        public void onSwipeEnd(int i, float v, SwipeListView.SwipeDecision aLong) {

        }

        @Override
        public void onListChanged() {

        }

        @Override
        public void onChoiceStarted() {

        }

        @Override
        public void onChoiceEnded() {

        }

        @Override
        public void onFirstListItem() {

        }

        @Override
        public void onLastListItem() {

        }

        @Override
        public void onClickBackView(int i) {

        }


    }

    public class DeleteAnnouncementTask extends AsyncTask<Void,Void,Void>{

        /**
         * Set by the constructor; sent to the server, and after a successful delete also used to
         * build the local read-mark key.
         */
        private String annId = "";
        private BaseContent response;
        private ProgressDialog progressDialog = null;
        /**
         * Index into announcements without header views; the header count is added back when the
         * row is dismissed.
         */
        private int position;

        public DeleteAnnouncementTask(String annId, int position) {
            this.annId = annId;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the user's id and token, the announcement id and the id from
            // currentUser.getCom_info().
            response = ServerApi.deleteAnnInfo(currentUser.getId(), currentUser.getToken(), annId, currentUser.getCom_info().getId());
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The wait dialog is shown before the request starts and is cancelled in
            // onDeleteResult, on success and on failure alike.
            progressDialog = DialogUtils.createTitledDialog(AnnouncementListActivity.this, "请等待...");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDeleteResult(aVoid);
            super.onPostExecute(aVoid);
        }

        protected void onDeleteResult(Void result){
            progressDialog.cancel();
            if(CommonUtils.checkResponseSuccess(response, AnnouncementListActivity.this, false)){

                listView.closeOpenedItems();
                // dismiss takes a list position, so the header count is added back; onDismiss then
                // removes the item from announcements.
                listView.dismiss(position + listView.getHeaderViewsCount());
                // Drops the locally stored read mark for this announcement, keyed by the "ann_"
                // prefix plus its id.
                ChatDataManager.getInstance().removeReadMark("ann_" + annId);
                CommonUtils.showToast("删除成功", 10);
            } else {
                CommonUtils.showToast("删除失败", 10);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from page 1 when the screen started with request code 54 returns RESULT_OK.
        if (requestCode == 54 && resultCode == RESULT_OK) {
            listView.startRefreshing();
        }
    }
}
