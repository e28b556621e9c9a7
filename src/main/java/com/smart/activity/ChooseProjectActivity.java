/*
 * Lets the user choose the project a task belongs to and returns or applies that choice. The list
 * comes from ChatDataManager's cached projects when the user belongs to the group, or otherwise
 * from a ProjectListLoader request. buildListItems turns the list into rows: favourites first,
 * then the other projects, then an optional "no project" row and a create row. Picking a project
 * returns its id through setLabel when jobId is empty; otherwise ProjectChangeTask moves the task,
 * and recurring tasks first ask through TaskEditChoiceDialog. Cross-department mode hides the "no
 * project" row, checks task owners against the target project, and creates projects through the
 * router.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ProjectListLoader;
import com.smart.base.Router;
import com.smart.content.GroupInfoContent;
import com.smart.content.ProjectListContent.ProjectCompartor;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.custom.LoadingView;
import com.smart.custom.ProjectPickerDialog.ProjectAdapter;
import com.smart.custom.ProjectPickerDialog.ProjectChangeTask;
import com.smart.custom.ProjectPickerDialog.ProjectCreateTask;
import com.smart.custom.ProjectPickerDialog.ProjectSelectListener;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

public class ChooseProjectActivity extends GroupsBaseActivity implements ProjectSelectListener {

    private LinearLayout backLayout;
    private TextView titleText;
    private ListView projectListView;
    private ProjectAdapter adapter;
    private String groupId; // 群组ID
    private String jobId; // 工作ID(在任务编辑添加项目用到)
    private String jobCycleEnable; // 工作编辑是否循环(在任务编辑添加项目用到)
    private String projectId; // 任务原项目ID(在任务编辑添加项目用到)
    private LoadingView loadingView;

    /**
     * Non-null only while a load is running; loadProjects uses it to avoid starting a second
     * request, and onResult clears it.
     */
    private ProjectListLoader loader = null;
    /**
     * Stays null until the first successful load or created project; several branches treat null
     * as "nothing shown yet".
     */
    private ArrayList<ProjectItemContent> projectItems = null;

    /*************** 程序方的数据 ********************/
    private boolean isTransGroup = false; // 是否由跨部门任务进入

    /**
     * Filled only in cross-department mode; checkOwnersInGroup compares it against the chosen
     * project's owners.
     */
    private ArrayList<GroupInfoContent.GroupUser> groupUsers = null; // 任务责任人列表(在跨部门任务添加项目用到)


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_project);

        // jobId, jobCycleEnable and projectId are later compared with equals without null checks,
        // so callers must supply them.
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
        projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
        isTransGroup = getIntent().getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY", false);

        // 从跨部门任务进入
        if (isTransGroup) {
            groupUsers = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
        }

        /**************************  初始化控件 ************************/
        restoreConnection();

        setResult(RESULT_CANCELED); // 默认退出本窗口时为取消
    }

    /**
     * Builds the adapter's mixed list of ProjectItemContent rows (projects) and String rows
     * (actions). For example, with items A(fav), B, C(fav) and isTransGroup false, the result is A
     * and C in ProjectCompartor(true) order, then B, then a placeholder item with only its title
     * set, then the create row. A null list yields only the last two rows.
     */
    private ArrayList<Object> buildListItems(ArrayList<ProjectItemContent> items) {

        ArrayList<Object> ret = new ArrayList<Object>();

        ArrayList<ProjectItemContent> favItems = new ArrayList<ProjectItemContent>();

        ArrayList<ProjectItemContent> otherItems = new ArrayList<ProjectItemContent>();

        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                // getIs_fav must be non-null; any value other than "1" places the project among
                // the others, which keep their incoming order.
                if (items.get(i).getIs_fav().equals("1")) {
                    favItems.add(items.get(i));
                } else {
                    otherItems.add(items.get(i));
                }
            }
        }
        // 加入收藏的项目
        Collections.sort(favItems, new ProjectCompartor(true));
        ret.addAll(favItems);

        // 加入其它的项目
        ret.addAll(otherItems);

        // 后面加入项目
        // 不属于任何项目
        // 跨部门任务不显示[不属于任何项目]
        if (!isTransGroup) {
            ProjectItemContent notItem = new ProjectItemContent();
            notItem.setTitle("不属于任何项目");
            ret.add(notItem);
        }
        // The click handler recognises this row by its exact text, so the two strings must stay
        // identical.
        ret.add("+新建项目");

        return ret;
    }

    private void restoreConnection() {

        /*********** 标题栏  **********/
        backLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backLayout.setOnClickListener(new View.OnClickListener() { // 标题栏  - 返回

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("选择所属项目");

        /*********** 项目列表  **********/
        projectListView = (ListView) findViewById(R.id.project_list);

        loadingView = (LoadingView) findViewById(R.id.wait_loading);

        adapter = new ProjectAdapter(ChooseProjectActivity.this);
        projectListView.setAdapter(adapter);
        projectListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's runtime type decides the branch: a String is an action and a
                // ProjectItemContent is a project, as produced by buildListItems.
                Object item = adapter.getItem(position);
                if (item instanceof String) { // 操作项目

                    String action = (String) item;

                    if (action.equals("取消")) {
                        return;
                    }

                    if (action.equals("+新建项目")) {
                        // Creating a project requires professional access; when the check fails,
                        // the click ends here.
                        if (!CommonUtils.checkProfessionalAccess(ChooseProjectActivity.this, null)) {
                            return;
                        }

                        if (isTransGroup) { // 创建跨部门项目
                            // Cross-department projects are created through this router route
                            // instead of the name dialog.
                            Router.getInstance().open("project/create/0/1");
                        } else {  // 创建普通项目
                            showCreateProjectDialog(ChooseProjectActivity.this, jobId, jobCycleEnable, groupId, ChooseProjectActivity.this);
                        }
                    }
                } else if (item instanceof ProjectItemContent) { // 设置项目

                    final ProjectItemContent project = (ProjectItemContent) item;

                    // Choosing the task's current project just closes the screen, leaving
                    // RESULT_CANCELED in place.
                    if (ChooseProjectActivity.this.projectId.equals(project.getId())) {
                        // 当前已经在这个项目下,不做任何事,关闭本窗口即可
                        finish();
                    } else {
                        // 未在这个项目之下,判断是否满足条件,然后加入项目
                        if (!checkOwnersInGroup(project.getId())) {
                            return;
                        }

                        // An empty jobId means there is no saved task to move, so only the chosen
                        // id is handed back. For a recurring task (jobCycleEnable "1"), the choice
                        // dialog runs first; otherwise the task is moved straight away.
                        if (ChooseProjectActivity.this.jobId.equals("")) {
                            ChooseProjectActivity.this.setLabel(project.getId());
                        } else if (ChooseProjectActivity.this.jobCycleEnable.equals("1")) {
                            TaskEditChoiceDialog.create2(ChooseProjectActivity.this, false, false, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's button index is sent as a string in place of
                                    // jobCycleEnable.
                                    new ProjectChangeTask(ChooseProjectActivity.this, jobId, project.getId(), "" + which, ChooseProjectActivity.this)
                                            .executeOnExecutor(BaseRequest.executor);
                                }
                            }).show3();
                        } else {
                            // 进入逻辑转移任务,将任务转移到选择项目下
                            new ProjectChangeTask(ChooseProjectActivity.this, jobId, project.getId(), jobCycleEnable, ChooseProjectActivity.this)
                                    .executeOnExecutor(BaseRequest.executor);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false, after showing an explanatory dialog, only when editing an existing task in
     * cross-department mode, the target project is cached, is_crossdep is "true", and
     * checkAllInOwners rejects groupUsers. In every other case, including a project missing from
     * ChatDataManager, the selection proceeds.
     */
    private boolean checkOwnersInGroup(String id) {
        if (isTransGroup && !jobId.equals("")) {
            ProjectItemContent project = ChatDataManager.getInstance().findProjectById(id);
            if (project != null && project.getIs_crossdep().equals("true")) {
                if (!project.checkAllInOwners(groupUsers)) {
                    String msg = "有责任人不属于“" + project.getTitle() + "”,请返回修改";
                    DialogUtils2.createTitledDialog(this, "").setMessage(msg)
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Starts at most one ProjectListLoader at a time. The spinner replaces the list only on the
     * first load. A failed load closes the screen after a delay only if nothing has been loaded
     * yet; a later failure keeps the list already shown.
     */
    private void loadProjects() {
        if (loader == null) {
            loader = new ProjectListLoader(groupId, 1, false, false, false, false, new ProjectListLoader.Listener() {
                @Override
                public void onStart() {
                    if (projectItems == null) {
                        loadingView.setVisibility(View.VISIBLE);
                        projectListView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onResult(boolean isOk, ArrayList<ProjectItemContent> projects) {
                    loader = null;
                    if (isOk) {
                        loadingView.setVisibility(View.INVISIBLE);
                        projectListView.setVisibility(View.VISIBLE);

                        projectItems = projects;
                        adapter.setItems2(buildListItems(projectItems));
                        // Successful results are also stored in ChatDataManager, so later lookups
                        // such as findProjectById in checkOwnersInGroup can find them.
                        ChatDataManager.getInstance().updateProjects(projectItems);
                    } else {
                        if (projectItems == null) {
                            IKanApplication.finishActivityDelayed(ChooseProjectActivity.this);
                        }
                    }
                }
            });
            loader.execute2();
        }
    }

    /**
     * Group members get their list from ChatDataManager with no request: all visible projects in
     * cross-department mode, otherwise the group's projects. Non-members fall back to the network
     * loader only until a first success, because projectItems stays non-null afterwards.
     */
    @Override
    public void onUserChanged(boolean isSessionChanged) {

        if (CommonUtils.isUserInGroup(groupId)) {
            if (isTransGroup) {
                adapter.setItems2(buildListItems(ChatDataManager.getInstance().getVisibleProjects()));
            } else {
                // 更新项目列表
                adapter.setItems2(buildListItems(ChatDataManager.getInstance().getGroupProjects(groupId)));
            }
        } else {
            if (projectItems == null) {
                // 加载项目数据
                loadProjects();
            }
        }
    }

    /**
     * Static, with all inputs passed as parameters, so it depends on no state of this activity.
     * After validating the name, it creates the project through ProjectCreateTask, which reports
     * to the given listener.
     */
    public static void showCreateProjectDialog(final Activity activity, final String jobId, final String jobCycleEnable, final String groupId, final ProjectSelectListener listener) {
        View view = DialogUtils2.createTextEntryView(activity);
        final EditText input = (EditText) view.findViewById(R.id.dialog_edit);
        input.setHint("请输入项目名称");
        DialogUtils2.createTitledDialog(activity, "新建项目").setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = input.getText().toString().trim();
                        // The name is trimmed first, so a name of only spaces is rejected as
                        // empty.
                        if (name.equals("")) {
                            CommonUtils.showToast("项目名称不能为空", 10);
                        } else if (CommonUtils.getStringDisplayWidth(name) > 20) {
                            CommonUtils.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
                        } else {
                            // 隐藏键盘
                            dialog.dismiss();
                            // 操作
                            if (jobCycleEnable.equals("1")) {
                                TaskEditChoiceDialog.create2(activity, false, false, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new ProjectCreateTask(activity, jobId, "" + which, name, groupId, listener)
                                                .executeOnExecutor(BaseRequest.executor);
                                    }
                                }).show3();
                            } else {
                                new ProjectCreateTask(activity, jobId, jobCycleEnable, name, groupId, listener)
                                        .executeOnExecutor(BaseRequest.executor);
                            }
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Returns the chosen id under the same key used to receive the original project id, then
     * finishes with a delay instead of at once. A null id is possible when the placeholder row is
     * chosen.
     */
    @Override
    public void setLabel(String id) {
        // 设置当前项目的值到任务编辑窗口
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", id);
        setResult(RESULT_OK, intent);
        IKanApplication.finishActivityDelayed(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 33 carries the result of project creation. The new project is merged
        // locally only for non-members, because members' lists are rebuilt from ChatDataManager in
        // onUserChanged.
        switch (requestCode) {
            case 33: // 新建项目
                if (resultCode == RESULT_OK && !CommonUtils.isUserInGroup(groupId)) {
                    // 新建项目成功
                    ProjectItemContent project = data.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
                    if (projectItems == null) {
                        projectItems = new ArrayList<ProjectItemContent>();
                    }
                    projectItems.add(project);
                    adapter.setItems2(buildListItems(projectItems));

                    // 更新本地数据库缓存的项目
                    ArrayList<ProjectItemContent> temp = new ArrayList<ProjectItemContent>();
                    temp.add(project);
                    // Only the new project goes to the cache, so the entries already stored there
                    // are left as they are.
                    ChatDataManager.getInstance().updateProjects(temp);
                }
                break;
            default:
                break;
        }
    }
}
