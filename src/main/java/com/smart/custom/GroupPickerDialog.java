/*
 * Builds a list dialog for moving an item to another group. Its rows are a create entry, a
 * personal entry, the current group's child groups that have no getP2puser value in sorted order,
 * and a cancel entry. A tap resolves the row's object to a group id, ignoring the current group
 * and refusing any group that lacks one of the given users. With a null or empty targetId the id
 * only goes to the callback. Otherwise GroupChangeTask sends it to the server, after a further
 * choice when status is "1", and passes it to the callback on success.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * "修改所属群组"对话框
 *
 */
public class GroupPickerDialog extends ChoiceDialog2 {
    /**
     * Private, so instances come only from createDialog, which builds the adapter and the click
     * handling.
     */
    private GroupPickerDialog(Context context, String title,
                             ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super(context, title, adapter, listener);
    }

    public static GroupPickerDialog createDialog(final Activity activity, final String targetId, final String status,
                                                 final String groupId,
                                                 final ArrayList<GroupInfoContent.GroupUser> users,
                                                 final String task_date_start,
                                                 final GroupSelectListener
                                                 callback) {
        // The click handler maps the tapped position straight to adapter.getItem, so the order is
        // fixed: create entry at 0, personal entry at 1, then the groups, then cancel last.
        ArrayList<Object> strs = new ArrayList<Object>();
        strs.add("+新建群组");
        strs.add("个人");
        ArrayList<GroupInfoContent.GroupInfo> listOrigin = ChatDataManager.getInstance().getCurrentGroupInfo().getChildGroups();
        ArrayList<GroupInfoContent.GroupInfo> copy = new ArrayList<GroupInfoContent.GroupInfo>();
        for (GroupInfoContent.GroupInfo item : listOrigin) {
            // Child groups with a getP2puser value are left out, so only the remaining groups are
            // offered.
            if (item.getP2puser() == null) {
                copy.add(item);
            }
        }
        // Sorting uses GroupInfo's natural ordering. Sorting the copy leaves the list held by
        // ChatDataManager in its own order.
        Collections.sort(copy);
        strs.addAll(copy);
        strs.add("取消");

        final GroupAdapter adapter = new GroupAdapter(activity, strs);
        GroupPickerDialog dialog = new GroupPickerDialog(activity, "修改所属群组", adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Object tag = adapter.getItem(which);
                        // The default for rows that are not groups.
                        String chosenId = "";
                        if (tag instanceof GroupInfoContent.GroupInfo) {
                            GroupInfoContent.GroupInfo info = (GroupInfoContent.GroupInfo) tag;
                            chosenId = info.getGroup_id();
                            // Picking the group the item already belongs to does nothing. groupId
                            // must not be null, since equals is called on it.
                            if (groupId.equals(chosenId)) {
                                return;
                            }
                            // One missing member stops the change here. The notice names the
                            // group, and its button has no action of its own.
                            if (!allUsersBelongTo(users, info)) {
                                DialogUtils2.createTitledDialog(activity, "")
                                        .setMessage("有责任人不属于“" + info.getGroup_name()+"”,请返回修改")
                                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create().show();
                                return;
                            }
                            // 校验当前的责任人必须在这个群里;
                        } else if (tag instanceof String) {
                            String str = (String) tag;
                            // "取消" and "+新建群组" end here. When groupId is empty, every string row ends here.
                            // Otherwise "个人" goes on with chosenId still "".
                            if (str.equals("取消") || str.equals("+新建群组") || groupId.equals("")) {
                                return;
                            }
                        }
                        // With no target nothing is sent to the server. The callback just receives
                        // the id, for example "" for the personal entry.
                        if (targetId == null || targetId.equals("")) {
                            if (callback != null) {
                                callback.onGroupSelected(chosenId);
                            }
                        } else {
                            // status must not be null once a target is set. For "1" a second
                            // choice is asked first, and the index picked there, as a string ("0",
                            // "1", ...), replaces status in the request.
                            if (status.equals("1")) {
                                // chosenId is reassigned above, so the inner listener needs a
                                // final copy.
                                final String finalChosenId = chosenId;
                                TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new GroupChangeTask(activity, targetId, finalChosenId, which + "", callback)
                                                .executeOnExecutor(BaseRequest.executor);
                                    }
                                }).show3();
                            } else {
                                new GroupChangeTask(activity, targetId, chosenId, status, callback)
                                        .executeOnExecutor(BaseRequest.executor);
                            }
                        }
                    }
                });
        return dialog;
    }

    public interface GroupSelectListener {
        public void onGroupSelected(String groupId);
    }

    /**
     * Backs the dialog with a mixed list of plain strings and GroupInfo objects. getItem returns
     * the raw object so the click handler can branch on its type. Item ids are always 0, so
     * callers work by position.
     */
    public static class GroupAdapter extends BaseAdapter {
        private ArrayList<Object> items = null;
        private Activity activity = null;

        public GroupAdapter(Activity activity, ArrayList<Object> items) {
            this.items = items;
            this.activity = activity;
        }

        public class GroupViewHolder {
            TextView nameView;
            TextView descView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through the holder stored as the view's tag. String rows hide the
         * description and group rows show it, because a reused view may still carry the other
         * kind's visibility.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GroupViewHolder holder = null;
            if (v == null) {
                holder = new GroupViewHolder();
                v = activity.getLayoutInflater().inflate(R.layout.dialog_choose_group_listarray, null);

                holder.nameView = (TextView) v.findViewById(R.id.choose_group_name);
                holder.descView = (TextView) v.findViewById(R.id.choose_group_desc);
                v.setTag(holder);
            } else {
                holder = (GroupViewHolder) v.getTag();
            }
            Object tag = getItem(position);
            if (tag instanceof String) {
                // The create entry is drawn grey (ARGB 0xffaaaaaa) and the other strings opaque
                // black.
                if (((String) tag).equals("+新建群组")) {
                    holder.nameView.setTextColor(0xffaaaaaa);
                } else {
                    holder.nameView.setTextColor(0xff000000);
                }
                holder.descView.setVisibility(View.GONE);
                holder.nameView.setText((String) tag);
            } else if (tag instanceof GroupInfoContent.GroupInfo) {
                GroupInfoContent.GroupInfo item = (GroupInfoContent.GroupInfo) tag;
                holder.descView.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.getGroup_name());
                // Uses the creator's in-group nickname. Only an exactly empty one falls back to
                // the creator's plain nickname.
                if ("".equals(item.getCreator_group_nickname())) {
                    holder.descView.setText(item.getCreator_nickname() + "创建");
                } else {
                    holder.descView.setText(item.getCreator_group_nickname() + "创建");
                }
            }
            return v;
        }
    }

    /**
     * 校验当前的责任人必须在这个群里;
     */
    private static boolean allUsersBelongTo(ArrayList<GroupInfoContent.GroupUser> users, GroupInfoContent.GroupInfo info) {
        // A null or empty user list passes. Otherwise each user id is looked up in the group, and
        // the first miss returns false.
        if (users != null) {
            for (GroupInfoContent.GroupUser user : users) {
                if (info.getUser(user.getUser_id()) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on BaseRequest.executor. It shows a progress dialog that cannot be cancelled, sends the
     * change in the background, then closes the dialog. On success it sets the refresh flag and
     * calls back with the new group id; otherwise it shows a toast.
     */
    public static class GroupChangeTask extends AsyncTask<Void, Void, Void> {
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private BaseContent response = null;
        private GroupSelectListener callback = null;
        private String targetId = "";
        private String groupId = "";
        private String status = "";

        public GroupChangeTask(Activity activity, String targetId, String groupId, String status, GroupSelectListener
                callback) {
            this.callback = callback;
            this.targetId = targetId;
            this.groupId = groupId;
            this.status = status;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final UserProfile user = UserSession.getCurrentUser();
            // With no current user no request is made, and response stays null for the success
            // check in onPostExecute.
            if (user != null) {
                response = ServerApi.setTaskFromGroup(user.getId(), user.getToken(), targetId, groupId, status);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(activity, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void result) {
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(response, activity, false)) {
                // Sets the shared AppConstants.needRefresh flag before the callback. The path in
                // createDialog that has no target does not set it.
                AppConstants.needRefresh = true;
                if (callback != null) {
                    callback.onGroupSelected(groupId);
                }
            } else {
                CommonUtils.showToast("设置失败，请稍候重试!", 10);
            }
            super.onPostExecute(result);
        }
    }
}
