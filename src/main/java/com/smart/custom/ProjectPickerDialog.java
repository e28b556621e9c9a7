/*
 * Builds a list dialog for changing an item's project. Its rows are a create entry, the group's
 * favourite projects sorted by ProjectCompartor, the other projects in stored order, a placeholder
 * project titled "无项目", and cancel. Picking a project returns its id through the callback when
 * parentId is empty, or sends it to the server in ProjectChangeTask. The create entry either opens
 * a type chooser that routes to a creation screen, or asks for a name and runs ProjectCreateTask,
 * which creates the project, stores it locally and assigns it when parentId is set. createPicker
 * keeps its activity in a static field that showCreateTypeDialog reads, so createPicker must run
 * first.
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.CreateProjectContent;
import com.smart.content.ProjectListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * "修改所属项目"对话框
 *
 */
public class ProjectPickerDialog extends ChoiceDialog2 {
    /**
     * Shared by every instance and overwritten on each createPicker call. showCreateTypeDialog has
     * no activity parameter and shows its dialog from this one.
     */
    private static Activity activity = null;

    public ProjectPickerDialog(Context context, String title,
                               ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super(context, title, adapter, listener);
    }

    public static ProjectPickerDialog createPicker(final Activity activity, final String parentId, final String type,
                                                   final String groupId,
                                                   final String projectId,
                                                   final ProjectSelectListener callback) {
        ProjectPickerDialog.activity = activity;
        // The click handler maps positions straight to these items, so the order is fixed: create
        // entry, favourites, non-favourites, placeholder, cancel.
        final ArrayList<Object> strs = new ArrayList<Object>();
        strs.add("+新建项目");
        ArrayList<ProjectListContent.ProjectItemContent> list = ChatDataManager.getInstance().getGroupProjects(
                groupId);
        ArrayList<ProjectListContent.ProjectItemContent> fav = new ArrayList<ProjectListContent.ProjectItemContent>();
        ArrayList<ProjectListContent.ProjectItemContent> nofav = new ArrayList<ProjectListContent.ProjectItemContent>();
        // A null list leaves only the fixed rows. getIs_fav must not be null for any project, and
        // only an exact "1" counts as a favourite.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getIs_fav().equals("1")) {
                    fav.add(list.get(i));
                } else {
                    nofav.add(list.get(i));
                }
            }
        }
        // Only favourites are sorted; the rest keep the order the data manager returned.
        Collections.sort(fav, new ProjectListContent.ProjectCompartor(true));
        strs.addAll(fav);
        strs.addAll(nofav);
        // The placeholder has only a title set, so picking it sends or reports whatever id a new
        // ProjectItemContent holds by default.
        ProjectListContent.ProjectItemContent np = new ProjectListContent.ProjectItemContent();
        np.setTitle("无项目");
        strs.add(np);
        strs.add("取消");

        final ProjectAdapter adapter = new ProjectAdapter(activity, strs);
        ProjectPickerDialog dialog = new ProjectPickerDialog(activity, "修改所属项目",
                adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Object tag = adapter.getItem(which);
                if (tag instanceof String) {
                    String str = (String) tag;
                    if (str.equals("取消")) {
                        return;
                    }
                    // 下面是新建项目;
                    if (str.equals("+新建项目")) {
                        // Creation goes ahead only if CommonUtils.checkProfessionalAccess passes.
                        // Without a parentId the user chooses a project type and is routed to a
                        // creation page. With one, a name is asked and the new project is then
                        // assigned to parentId.
                        if (CommonUtils.checkProfessionalAccess(activity, null)) {
                            if (parentId.equals("")) {
                                showCreateTypeDialog();
                            } else {
                                showCreateProjectDialog(activity, parentId, type, groupId, callback);
                            }
                        }
                    }
                } else if (tag instanceof ProjectListContent.ProjectItemContent) {
                    ProjectListContent.ProjectItemContent item = (ProjectListContent.ProjectItemContent) tag;
                    // Picking the current project does nothing. projectId must not be null.
                    if (projectId.equals(item.getId())) {
                        return;
                    }
                    // With an empty parentId nothing is sent; the callback gets the id and applies
                    // it itself.
                    if (parentId.equals("")) {
                        if (callback != null) {
                            callback.setLabel(item.getId());
                        }
                    } else {
                        // For type "1" a further choice comes first, and the chosen index as a
                        // string ("0", "1", ...) is sent in place of type.
                        if (type.equals("1")) {
                            final ProjectListContent.ProjectItemContent finalItem = item;
                            TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProjectChangeTask(activity, parentId, finalItem.getId(), which + "",
                                            callback)
                                            .executeOnExecutor(BaseRequest.executor);
                                }
                            }).show3();
                        } else {
                            new ProjectChangeTask(activity, parentId, item.getId(), type, callback)
                                    .executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * Shows the type list from the static activity field. Each choice closes the list; the two
     * project types open router paths ending in 0 and 1, and cancel does nothing more. Choices are
     * matched by label, so the labels here and in the checks below must stay identical.
     */
    public static void showCreateTypeDialog() {
        final ArrayList<Object> strs = new ArrayList<>();
        strs.add("跨部门项目");
        strs.add("部门内项目");
        strs.add("取消");

        // setItems needs a CharSequence array. The list holds only Strings, so the conversion
        // succeeds.
        final CharSequence[] items = strs.toArray(new CharSequence[strs.size()]);
        DialogUtils2.createTitledDialog(ProjectPickerDialog.activity, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        CharSequence select = items[item];
                        if (select.equals("部门内项目")) {
                            Router.getInstance().open("project/create/0/0");
                        } else if (select.equals("跨部门项目")) {
                            Router.getInstance().open("project/create/0/1");
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    /**
     * Asks for a project name in a text entry dialog and then creates the project under groupId.
     */
    public static void showCreateProjectDialog(final Activity activity, final String parentId, final String type, final
    String groupId,
                                               final ProjectSelectListener callback) {
        View v = DialogUtils2.createTextEntryView(activity);
        final EditText edit = (EditText) v.findViewById(R.id.dialog_edit);
        edit.setHint("请输入项目名称");

        DialogUtils2.createTitledDialog(activity, "新建项目").setView(v)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is trimmed first, so a name made only of spaces counts as
                        // empty.
                        final String nv = edit.getText().toString().trim();
                        if (nv.equals("")) {
                            CommonUtils.showToast("项目名称不能为空", 10);
                            return;
                        } else if (CommonUtils.getStringDisplayWidth(nv) > 20) {
                            CommonUtils.showToast("项目名称过长,请" + "不要" + "" +
                                    "超过20个汉字或40个" +
                                    "英文字符", 10);
                            return;
                        }
                        dialog.dismiss();
                        // For type "1" the index chosen in TaskEditChoiceDialog becomes the status
                        // sent with the assignment, as in the picker.
                        if (type.equals("1")) {
                            TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProjectCreateTask(activity, parentId, which + "", nv, groupId, callback)
                                            .executeOnExecutor(BaseRequest.executor);
                                }
                            }).show3();
                        } else {
                            new ProjectCreateTask(activity, parentId, type, nv, groupId, callback)
                                    .executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }

    public interface ProjectSelectListener {
        public void setLabel(String projectId);
    }

    /**
     * Holds the mixed string and ProjectItemContent rows. The one-argument constructor leaves
     * items null, and getCount reports 0 until setItems2 supplies a list and notifies the view.
     */
    public static class ProjectAdapter extends BaseAdapter {
        private ArrayList<Object> items = null;
        private Activity activity = null;

        public ProjectAdapter(Activity activity, ArrayList<Object> items) {
            this.items = items;
            this.activity = activity;
        }

        public ProjectAdapter(Activity activity) {
            this.activity = activity;
        }

        public void setItems2(ArrayList<Object> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        public class ProjectViewHolder {
            TextView nameView;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ProjectViewHolder holder = null;
            if (v == null) {
                holder = new ProjectViewHolder();
                v = activity.getLayoutInflater().inflate(R.layout.dialog_choose_project_listarray, null);
                holder.nameView = (TextView) v.findViewById(R.id.choose_project_name);
                v.setTag(holder);
            } else {
                holder = (ProjectViewHolder) v.getTag();
            }
            Object tag = getItem(position);
            if (tag instanceof String) {
                if (((String) tag).equals("+新建项目")) {
                    // The create entry is drawn grey; other strings are drawn black.
                    holder.nameView.setTextColor(0xffaaaaaa);
                } else {
                    holder.nameView.setTextColor(0xff000000);
                }
                holder.nameView.setText((String) tag);
            } else if (tag instanceof ProjectListContent.ProjectItemContent) {
                ProjectListContent.ProjectItemContent item = (ProjectListContent.ProjectItemContent) tag;
                holder.nameView.setText(item.getTitle());
                // Project rows set black explicitly, so a reused view that last showed the grey
                // create entry is reset.
                holder.nameView.setTextColor(0xff000000);

            }
            return v;
        }

    }

    /**
     * Creates a project in the given group, then, when parentId is set, assigns it to parentId
     * with type as the status. Success is judged on the create response when parentId is empty and
     * on the assignment response otherwise.
     */
    public static class ProjectCreateTask extends AsyncTask<Void, Void, Void> {
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String groupId = "";
        private String projectName = "";
        private CreateProjectContent createResult = null;
        private BaseContent groupResult = null;
        private ProjectSelectListener callback = null;
        private String projectId = "";
        private String parentId = "";
        private String type = "";

        public ProjectCreateTask(Activity activity, String parentId, String type, String projectName, String
                groupId, ProjectSelectListener callback) {
            this.projectName = projectName;
            this.groupId = groupId;
            this.callback = callback;
            this.parentId = parentId;
            this.type = type;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile user = UserSession.getCurrentUser();
            // Apart from user id, token, group id and name, every argument is an empty string.
            createResult = ServerApi.createProject("", user.getId(), user.getToken(), groupId, projectName, "", "", "",
                    "", "", "", "");
            if (CommonUtils.checkResponseSuccess(createResult, null, false)) {
                if (createResult.getData() != null) {
                    // The new project is appended to the list from ChatDataManager and saved back,
                    // so the stored project list includes it.
                    ArrayList<ProjectListContent.ProjectItemContent> list = ChatDataManager.getInstance().getProjectList();
                    list.add(createResult.getData());
                    ChatDataManager.getInstance().saveProjects(list);
                    projectId = createResult.getData().getId();
                    // Assignment runs only after a successful create that returned data. Otherwise
                    // groupResult stays null and projectId stays "".
                    if (!parentId.equals("")) {
                        groupResult = ServerApi.setTaskProject(user.getId(), user.getToken(), parentId, projectId,
                                type);
                    }
                }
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
            // With parentId set, a failed create leaves groupResult null, and that null is the
            // value checked here.
            if (CommonUtils.checkResponseSuccess(parentId.equals("") ? createResult : groupResult, activity, false)) {
                if (callback != null) {
                    callback.setLabel(projectId);
                }
            } else {
                CommonUtils.showToast("设置失败，请稍候重试！", 10);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Assigns targetId to projectId with the given status, then calls setLabel with the project id
     * on success or shows a toast. Unlike GroupChangeTask it sets no refresh flag.
     */
    public static class ProjectChangeTask extends AsyncTask<Void, Void, Void> {
        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private BaseContent response = null;
        private ProjectSelectListener callback = null;
        private String targetId = "";
        private String projectId = "";
        private String status = "";

        public ProjectChangeTask(Activity activity, String targetId, String projectId, String status,
                                 ProjectSelectListener callback) {
            this.callback = callback;
            this.targetId = targetId;
            this.projectId = projectId;
            this.status = status;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final UserProfile user = UserSession.getCurrentUser();
            // With no current user no request is made, and response stays null for the success
            // check.
            if (user != null) {
                response = ServerApi.setTaskProject(user.getId(), user.getToken(), targetId, projectId, status);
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
                if (callback != null) {
                    callback.setLabel(projectId);
                }
            } else {
                CommonUtils.showToast("设置失败，请稍候重试！", 10);
            }
            super.onPostExecute(result);
        }
    }
}
