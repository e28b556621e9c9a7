/*
 * Shows the settings screen for one group (department), chosen by the group id in the launching
 * intent. From here the user can open the group's members, tasks, projects, files, work records
 * and chat, rename the group, change its avatar or delete it. refreshViews reads the group from
 * the ChatDataManager cache, fills the header, hides the rows the user has no role for, and starts
 * LoadGroupCountTask to fetch the task and project counts. After each refresh,
 * updateItemBackgrounds restyles the rows held in visibleItems as one card. Rename, avatar upload
 * and delete each run as an AsyncTask on BaseRequest.executor, and the avatar change passes
 * through camera or picker, then cropping, via onActivityResult.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.GroupProjectAndTaskCountContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.DropDownMenu;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingGroupsActivity extends GroupsBaseActivity {
    private LinearLayout titleBarLeftBtn;
    private TextView titleBarLeftText;
    private LinearLayout titleBarRightBtn;

    private ImageView avatarBig;
    private TextView groupNameBig;

    private TextView personNumText;
    private TextView managerText;

    private RelativeLayout groupInfoView;

    private RelativeLayout memberRoot;

    private RelativeLayout chatRoot;
    private RelativeLayout taskRoot;
    private RelativeLayout fileRoot;
    private RelativeLayout recordRoot;

    private RelativeLayout projectRoot;

    private TextView memberNumText;
    private TextView projectNumText;
    private TextView taskNumText;

    /**
     * Each task field is non-null only while its task runs. The dialog handlers check it before
     * starting a new task, and onPostExecute sets it back to null, so a second tap during a
     * request starts nothing.
     */
    private RenameGroupTask renameTask = null;
    private UploadGroupPhotoTask uploadTask = null;
    private QuitGroupTask quitTask = null;

    /**
     * Set by refreshViews from the ChatDataManager cache. restoreConnection and the rename and
     * upload tasks dereference it, so a refresh must have found the group before they run.
     */
    private GroupInfo group = null;
    private String groupId;
    private String photoPath;
    /**
     * Written on the executor thread by LoadGroupCountTask and read by the task and project click
     * handlers. It stays null until the first load returns, and results with codes 46 and 47
     * update its data in place.
     */
    private GroupProjectAndTaskCountContent groupCounts = null;

    private View memberRootLine;
    private View chatRootLine;
    private View taskRootLine;
    private View fileRootLine;
    private View projectRootLine;
    private View recordRootLine;

    /**
     * Holds the rows currently shown, in the order they were first made visible.
     * updateItemBackgrounds uses each row's position here to pick its top, middle or bottom card
     * piece. Every entry must carry its separator line view as its tag.
     */
    private ArrayList<View> visibleItems = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_group);
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        initViews();
        setGroupId(groupId);

    }

    private void initViews() {
        memberRootLine = findViewById(R.id.setting_groups_member_root_line);
        chatRootLine = findViewById(R.id.setting_groups_chat_root_line);
        taskRootLine = findViewById(R.id.setting_groups_task_root_line);
        fileRootLine = findViewById(R.id.setting_group_file_root_line);
        projectRootLine = findViewById(R.id.setting_group_project_root_line);
        recordRootLine = findViewById(R.id.setting_group_record_root_line);

        groupInfoView = (RelativeLayout) findViewById(R.id.group_info_view);

        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleBarLeftText.setText("");

        avatarBig = (ImageView) findViewById(R.id.setting_avatar_big);

        groupNameBig = (TextView) findViewById(R.id.setting_group_name_big);

        memberRoot = (RelativeLayout) findViewById(R.id.setting_groups_member_root);
        // Each row is tagged with the separator line beneath it. updateItemBackgrounds casts
        // getTag() to View and calls setVisibility on it, so a row added to visibleItems without a
        // tag would throw a NullPointerException.
        memberRoot.setTag(memberRootLine);
        memberRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityNavigator.startGroupMemberManage(
                        SettingGroupsActivity.this, groupId, false);
            }
        });

        memberNumText = (TextView) findViewById(R.id.setting_groups_member_num);

        titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleBarRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 设置部门
                ActivityNavigator.startSettingGroupDetail(
                        SettingGroupsActivity.this, groupId);
            }
        });

        managerText = (TextView) findViewById(R.id.setting_group_manager);

        personNumText = (TextView) findViewById(R.id.setting_group_person_num);

        chatRoot = (RelativeLayout) findViewById(R.id.setting_groups_chat_root);
        chatRoot.setTag(chatRootLine);
        chatRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入群聊窗口
                CommonUtils.shareTextToGroup(
                        SettingGroupsActivity.this, groupId, "");

            }
        });

        taskRoot = (RelativeLayout) findViewById(R.id.setting_groups_task_root);
        taskRoot.setTag(taskRootLine);
        taskRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the counts have not loaded yet, both values stay null and string
                // concatenation writes them as "null". For example, group "g1" opens
                // "job/list/0/g1/0/0/0/null/null".
                String taskCount = null;
                String taskComplete = null;
                if (groupCounts != null && groupCounts.getData() != null) {
                    taskCount = groupCounts.getData().getTask_count();
                    taskComplete = groupCounts.getData().getComplete_count();
                }

                // 进入任务列表
                Router.getInstance().open(
                        "job/list/0/" + groupId + "/0/0/0/" + taskCount + "/"
                                + taskComplete);
            }
        });

        taskNumText = (TextView) findViewById(R.id.setting_groups_task_num);

        fileRoot = (RelativeLayout) findViewById(R.id.setting_group_file_root);
        fileRoot.setTag(fileRootLine);
        fileRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The route carries the group id, then AppConstants.TYPE_GROUP, then a trailing 0.
                Router.getInstance().open(
                        "file/list/" + groupId + "/" + AppConstants.TYPE_GROUP
                                + "/0");
            }
        });

        projectRoot = (RelativeLayout) findViewById(R.id.setting_group_project_root);
        projectRoot.setTag(projectRootLine);
        projectRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // As with the task row, null counts are passed on if the load has not finished.
                String projectCount = null;
                String archiveCount = null;
                if (groupCounts != null && groupCounts.getData() != null) {
                    projectCount = groupCounts.getData().getProject_count();
                    archiveCount = groupCounts.getData().getArchive_count();
                }

                // 进入项目列表
                ActivityNavigator.startGroupProjectList(
                        SettingGroupsActivity.this, groupId, false, false,
                        projectCount, archiveCount);
            }
        });

        projectNumText = (TextView) findViewById(R.id.setting_group_project_num);

        recordRoot = (RelativeLayout) findViewById(R.id.setting_group_record_root);
        recordRoot.setTag(recordRootLine);
        recordRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入工作记录
                Router.getInstance().open(
                        "workrecord/list/0/"
                                + groupId + "/0");
            }
        });

        // All six rows are registered in this order, so member comes first and chat last. This
        // order decides which rows get the top and bottom card pieces when updateItemBackgrounds
        // runs.
        setItemVisible(memberRoot, true);
        setItemVisible(taskRoot, true);
        setItemVisible(projectRoot, true);
        setItemVisible(fileRoot, true);
        setItemVisible(recordRoot, true);
        setItemVisible(chatRoot, true);
    }

    /**
     * Shows or hides the row and keeps visibleItems free of duplicates. A row that is hidden and
     * then shown again is appended at the end, so it moves to the bottom of the card.
     */
    private void setItemVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
            if (!visibleItems.contains(view)) {
                visibleItems.add(view);
            }
        } else {
            view.setVisibility(View.GONE);
            if (visibleItems.contains(view)) {
                visibleItems.remove(view);
            }
        }
    }

    /**
     * Restyles the visible rows as one card. A single row gets the full card background and hides
     * its separator. With two or more rows, the first gets the top piece, the last gets the bottom
     * piece with its separator hidden, and the rest get middle pieces with separators shown.
     * Example: if only member and chat remain, member becomes the top with its line shown and chat
     * the bottom with its line hidden. An empty list changes nothing.
     */
    private void updateItemBackgrounds() {
        if (visibleItems != null) {
            if (visibleItems.size() == 1) {
                visibleItems.get(0).setBackgroundResource(
                        R.drawable.listselect_common_effect_card);
                visibleItems.get(0).setPadding(0, 0, 0, 0);
                ((View) visibleItems.get(0).getTag())
                        .setVisibility(View.INVISIBLE);
            } else if (visibleItems.size() > 1){
                // All the setPadding calls below use this one value, which is zero.
                int topBottomPadding = 0;

                visibleItems.get(0).setBackgroundResource(
                        R.drawable.listselect_common_effect_card_top);
                visibleItems.get(0).setPadding(0, topBottomPadding,
                        0, topBottomPadding);
                ((View) visibleItems.get(0).getTag()).setVisibility(View.VISIBLE);

                visibleItems.get(visibleItems.size() - 1)
                        .setBackgroundResource(
                                R.drawable.listselect_common_effect_card_bottom);
                visibleItems.get(visibleItems.size() - 1).setPadding(0,
                        topBottomPadding, 0, topBottomPadding);
                ((View) visibleItems.get(visibleItems.size() - 1).getTag())
                        .setVisibility(View.INVISIBLE);

                for (int i = 1; i < visibleItems.size() - 1; i++) {
                    visibleItems.get(i).setBackgroundResource(
                            R.drawable.listselect_common_effect_card_mid);
                    visibleItems.get(i).setPadding(0, topBottomPadding,
                            0, topBottomPadding);
                    ((View) visibleItems.get(i).getTag())
                            .setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Row visibility depends on the current user's role in this group, so a user change rebuilds
     * the screen.
     */
    @Override
    public void onUserChanged(boolean user) {
        refreshViews();
    }

    public void restoreConnection() {
        ArrayList<String> items = new ArrayList<>();
        items.add("");
        items.add("任命责任人/管理成员");
        items.add("");
        items.add("");
        if (currentUser.isOrganizationManager()
                && group.getGroup_special().equals("")) {
            items.add("调整所属上级部门");
        }
        if (!group.getGroup_special().equals("no_group")) {
            items.add("新建下级部门");
        }
        
        if (currentUser.isOrganizationManager()
                && group.getGroup_special().equals("")) {
            items.add("");
        }
        final DropDownMenu menu = new DropDownMenu(SettingGroupsActivity.this,
                items, new DropDownMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        // The selected item is matched by its text. Branches are tested top to
                        // bottom, and the first branch whose text equals the item runs.
                        String name = (String) item;
                        if (name.equals("")) {
                            Router.getInstance().open("mate/create/"+groupId);
                        } else if (name.equals("任命责任人/管理成员")) {
                            ActivityNavigator.startGroupMemberManage(
                                    SettingGroupsActivity.this, groupId, true);
                        } else if (name.equals("")) {
                            showRenameDialog();
                        } else if (name.equals("")) {
                            showPhotoChooser();
                        }
                        else if (name.equals("调整所属上级部门")) {
                            ActivityNavigator.startChooseOrganization(
                                    SettingGroupsActivity.this, 1, groupId, null);
                        } else if (name.equals("新建下级部门")) {
                            ActivityNavigator.startGroupSetting(SettingGroupsActivity.this,groupId);
                        }  else if (name.equals("")) {
                            confirmQuitGroup();
                        }
                    }
                });
        menu.show(titleBarRightBtn);

    }
    
    /**
     * Asks for confirmation and then starts QuitGroupTask, which asks the server to delete this
     * group. The negative button only closes the dialog.
     */
    public void confirmQuitGroup() {
        AlertDialog.Builder build = DialogUtils2.createTitledDialog(
                SettingGroupsActivity.this, "");
        build.setPositiveButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This guard stops a second delete request while one is still running.
                if (quitTask == null) {
                    quitTask = new QuitGroupTask();
                    quitTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Re-reads the group from the ChatDataManager cache on every call, so changes stored there
     * since the last refresh appear. If the id is not found, the header is left as it is and only
     * the card backgrounds are recomputed.
     */
    private void refreshViews() {
        group = ChatDataManager.getInstance().getCurrentGroupInfo()
                .getDepartment(groupId);
        if (group != null) {

            // The title bar and the large header both show the group name. The member count
            // appears bare in the info block and in parentheses on the member row.
            titleBarLeftText.setText(group.getGroup_name());
            groupNameBig.setText(group.getGroup_name());
            personNumText.setText(group.getPerson_num() + "");
            memberNumText.setText("(" + group.getPerson_num() + ")");
            managerText.setText(buildAdminNames(group));

            ImageLoader.getInstance().displayImage(group.getGroup_pic(),
                    avatarBig, DefaultBitmaps.getGroupDefaultHead(),
                    resourceHolder);
            groupNameBig.setText(group.getGroup_name());

            // The task, project, file and record rows are hidden only when the user has neither a
            // role in this group nor a parent role, as reported by getParentUserRole with false.
            String role = group.getUserRole(currentUser.getId());
            if (group.getParentUserRole(currentUser.getId(), false) == null
                    && role == null) {
                // 权限控制

                taskRoot.setVisibility(View.GONE);
                setItemVisible(taskRoot, false);
                projectRoot.setVisibility(View.GONE);
                setItemVisible(projectRoot, false);
                fileRoot.setVisibility(View.GONE);
                setItemVisible(fileRoot, false);
                recordRoot.setVisibility(View.GONE);
                setItemVisible(recordRoot, false);
            } else {
                // 处理计数
                taskRoot.setVisibility(View.VISIBLE);
                projectRoot.setVisibility(View.VISIBLE);
                fileRoot.setVisibility(View.VISIBLE);
                recordRoot.setVisibility(View.VISIBLE);
                // The counts are requested only while groupCounts is null. After that, the values
                // cached there and the 46/47 activity results keep the labels current.
                if (groupCounts == null) {
                    new LoadGroupCountTask().executeOnExecutor(BaseRequest.executor);
                }
            }
            // 处理群聊可达性
            if (group.getGroup_users() != null
                    && !group.getGroup_users().isEmpty()) {
                chatRoot.setVisibility(View.VISIBLE);
            } else {
                setItemVisible(chatRoot, false);
                chatRoot.setVisibility(View.GONE);
            }

        }
        // Runs after all the visibility changes above, so the card pieces match the rows now in
        // visibleItems.
        updateItemBackgrounds();
    }

    /**
     * Joins the admin nicknames with commas and no spaces. For example, admins A and B give "A,B".
     * An empty admin list or a null group gives an empty string.
     */
    private String buildAdminNames(GroupInfo dto) {
        if (dto != null) {
            ArrayList<GroupUser> admins = dto.getAdminUsers();
            String names = "";
            for (int i = 0; i < admins.size(); i++) {
                GroupUser u = admins.get(i);
                names += u.getNickname();
                if (i != admins.size() - 1) {
                    names += ",";
                }
            }
            return names;
        }
        return "";
    }

    /**
     * Opens a one-field dialog. On confirm, the trimmed text is checked and then sent by
     * RenameGroupTask.
     */
    private void showRenameDialog() {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        final View v = DialogUtils2.createTextEntryView(this);
        builder.setView(v);
        final EditText editText = (EditText) v.findViewById(R.id.dialog_edit);

        builder.setPositiveButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String input = editText.getText().toString().trim();
                // A name wider than 8 by getStringDisplayWidth is rejected with a toast, and
                // nothing is sent. A standard AlertDialog button still closes the dialog, so the
                // user has to reopen it to try again.
                if (CommonUtils.getStringDisplayWidth(input) > 8) {
                    CommonUtils.showToast(
                            "部门名称过长，请不要超过8个汉字", 10);
                    return;
                }
                if (input == null || input.equals("")) {
                   
                    return;
                }
                // The keyboard is hidden before the request starts, whether or not another rename
                // is still running.
                CommonUtils.hideKeyboard(SettingGroupsActivity.this, editText);

                if (renameTask == null) {
                    renameTask = new RenameGroupTask(input);
                    renameTask.executeOnExecutor(BaseRequest.executor);
                }

            }
        });

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
        // Called after show(), so the field already belongs to a displayed window when the
        // keyboard is requested for it.
        CommonUtils.showKeyboardDelayed(this, editText);
    }

    /**
     * Offers three choices in a titled list. The tapped entry's text is compared against the
     * branches below, and the first match decides between camera and album.
     */
    public void showPhotoChooser() {
        // 编写一个简单的菜单，让用户选择来源
        ArrayList<CharSequence> menuList = new ArrayList<CharSequence>();
        menuList.add("");
        menuList.add("");
        menuList.add("");
        final CharSequence[] menu = menuList.toArray(new CharSequence[menuList
                .size()]);

        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {
                dialog.dismiss();
                // The selected index maps straight into the same array that was given to setItems,
                // so index and label always agree.
                CharSequence chooseOption = menu[selected];
                if (chooseOption.equals("")) {
                    takePhoto();
                } else if (chooseOption.equals("")) {
                    pickFromAlbum();
                }
            }
        });
        AlertDialog dialog = builder.setTitle("").create();
        dialog.show();
    }

    /**
     * Opens the app's photo selector. Results with code 11 are read in onActivityResult as a
     * "key_photos" list.
     */
    private void pickFromAlbum() {
        ActivityNavigator.startPhotoSelector(this, true);
    }

    public void takePhoto() {
        // The camera writes the full image directly into this cache file through EXTRA_OUTPUT. The
        // same path is rebuilt when the result with code 8 arrives.
        photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
        Intent getImageByCamera = new Intent(
                "android.media.action.IMAGE_CAPTURE");
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photoPath)));
        startActivityForResult(getImageByCamera, 8);

    }

    /**
     * Request codes drive the avatar flow. Code 11 (picked photo list) and code 8 (camera photo)
     * both lead to cropping with code 12, and code 12 starts the upload. Codes 46 and 47 carry
     * updated task and project counts. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11
                && resultCode == Activity.RESULT_OK) {
            // Only the first path in "key_photos" is used. Any further selections are dropped.
            List<String> photos = (List<String>) data.getExtras()
                    .getSerializable("key_photos");

            Uri uri = Uri.fromFile(new File(photos.get(0)));
            // 调用剪切功能
            ActivityNavigator.startCropAvatar(this, uri, 12);
        } else if (requestCode == 12
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The upload reads the tmpUpload.jpg cache file, not the contents of data. data
                // only has to be non-null.
                photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
                if (uploadTask == null) {
                    uploadTask = new UploadGroupPhotoTask(photoPath);
                    uploadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        } else if (requestCode == 8
                && resultCode == Activity.RESULT_OK) {
            // 拍照返回
            photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
            // The camera file is decoded scaled and then turned by its EXIF rotation. The file is
            // rewritten only when that rotation is non-zero, for example 90, so an upright photo
            // is cropped unchanged.
            Bitmap newBitmap = CommonUtils.decodeScaledBitmap1024(photoPath);
            int degree = CommonUtils.getExifRotation(photoPath);
            if (degree != 0) {
                newBitmap = CommonUtils.rotateBitmap(degree, newBitmap);
                CommonUtils.saveBitmapAsJpeg(photoPath, newBitmap);
            }
            CommonUtils.scanMediaFile(SettingGroupsActivity.this, photoPath);

            // Cropping reads the same cache file, so cropping and upload work on the rotated
            // image.
            Uri uri = Uri.fromFile(new File(photoPath));
            // 调用剪切功能
            ActivityNavigator.startCropAvatar(this, uri, 12);
        } else if (requestCode == 46
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String taskCount = data
                        .getStringExtra("INTENT_JOB_COUNT_KEY");
                String taskComplete = data
                        .getStringExtra("INTENT_JOB_COMPLETE_KEY");
                // The label shows "(count)". The counts arrive as strings, so a missing extra
                // shows "(null)". The cached counts are updated too, so the next tap on the task
                // row passes the new numbers.
                taskNumText.setText("(" + taskCount + ")");
                if (groupCounts != null && groupCounts.getData() != null) {
                    groupCounts.getData().setTask_count(taskCount);
                    groupCounts.getData().setComplete_count(taskComplete);
                }
            }
        } else if (requestCode == 47
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String projectCount = data
                        .getStringExtra("INTENT_PROJECT_COUNT_KEY");
                String projectArchive = data
                        .getStringExtra("INTENT_PROJECT_ARCHIVE_KEY");
                // Same handling for projects. The archive count is only cached, not shown.
                projectNumText.setText("(" + projectCount + ")");
                if (groupCounts != null && groupCounts.getData() != null) {
                    groupCounts.getData().setProject_count(projectCount);
                    groupCounts.getData().setArchive_count(projectArchive);
                }
            }

        }
    }

    /**
     * Renames the group on the server. On success, it updates the header and the held GroupInfo,
     * then passes the current group info to ChatDataManager.setRootGroup.
     */
    private class RenameGroupTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private BaseContent result;
        private String newName;


        public RenameGroupTask(String newName) {
            this.newName = newName;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the executor thread and only stores the response. All view changes wait for
            // onPostExecute on the main thread.
            result = ServerApi.changeGroupName(currentUser.getId(),
                    currentUser.getToken(), groupId, newName);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(result,
                    SettingGroupsActivity.this, false)) {
                // Only the large header is updated here. The title bar text keeps the old name
                // until the next refresh.
                groupNameBig.setText(newName);
                group.setGroup_name(newName);
                ChatDataManager.getInstance().setRootGroup(
                        ChatDataManager.getInstance().getCurrentGroupInfo());
            } else {
                CommonUtils.showToast("", 10);
            }
            // Cleared on success and on failure, so a new rename can be started afterwards.
            renameTask = null;
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so Back cannot dismiss it while the request
            // is running.
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(
                        SettingGroupsActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }

    /**
     * Uploads the picture file first, then sets the returned URL as the group picture.
     * changeGroupPic is called only when the upload succeeded, so result stays null if the upload
     * failed.
     */
    private class UploadGroupPhotoTask extends
            AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private BaseContent result;
        private UploadFileResultContent uploadResult;
        private String photoPath;

        public UploadGroupPhotoTask(String photoPath) {
            this.photoPath = photoPath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The third argument is a null Handler, cast so the intended overload is chosen.
            uploadResult = ServerApi.uploadFile("", photoPath, (Handler) null);

            if (CommonUtils.checkResponseSuccess(uploadResult,
                    SettingGroupsActivity.this, false)) {
                result = ServerApi.changeGroupPic(currentUser.getId(),
                        currentUser.getToken(), groupId, uploadResult
                                .getData().getUrl());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(this.result,
                    SettingGroupsActivity.this, false)) {
                // On success the held GroupInfo takes the new URL, and the local file is renamed
                // to the relative link path derived from that URL. The avatar is then reloaded
                // from group_pic.
                group.setGroup_pic(uploadResult.getData().getUrl());
                String newPath = CommonUtils.toRelativeLinkPath(uploadResult
                        .getData().getUrl());
                CommonUtils.renameFile(photoPath, newPath);
                // 重新设置单张图片组件
                ImageLoader.getInstance().displayImage(group.getGroup_pic(),
                        avatarBig, DefaultBitmaps.getGroupDefaultHead(),
                        resourceHolder);
                ChatDataManager.getInstance().setRootGroup(
                        ChatDataManager.getInstance().getCurrentGroupInfo());
            } else {
                CommonUtils.showToast(
                        "修改部门头像失败", 10);
            }
            // Cleared on both outcomes so another avatar change can start.
            uploadTask = null;
            super.onPostExecute(v);

        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(
                        SettingGroupsActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }

    /**
     * Fetches the task and project counts into the outer groupCounts field from the executor
     * thread. The labels are set on the main thread in onPostExecute.
     */
    public class LoadGroupCountTask extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            groupCounts = ServerApi.getGroupProjectAndTaskCount(
                    currentUser.getId(), currentUser.getToken(), groupId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The labels change only when the response succeeds and carries data. Otherwise they
            // keep their previous text.
            if (CommonUtils.checkResponseSuccess(groupCounts, SettingGroupsActivity.this, false)) {
                if (groupCounts.getData() != null) {
                    taskNumText.setText("("
                            + groupCounts.getData().getTask_count() + ")");
                    projectNumText.setText("("
                            + groupCounts.getData().getProject_count() + ")");
                }
            }
        }

    }
    
    /**
     * Asks the server to delete the group. On success it tears down the chat connection, removes
     * the group locally, opens the main cover screen as a new task and finishes this activity
     * after a delay.
     */
    private class QuitGroupTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private BaseContent result;

        @Override
        protected Void doInBackground(Void... params) {
            result = ServerApi.deleteGroup(currentUser.getId(), currentUser.getToken(), groupId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Cleared before anything else. On failure, only the dialog closes here, apart from
            // whatever checkResponseSuccess does, and the user can confirm again.
            quitTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (CommonUtils.checkResponseSuccess(this.result,
                    SettingGroupsActivity.this, false)) {

                ChatDataManager.getInstance().disconnectSocket();
                // The local group data is removed only after the server has confirmed the delete.
                ChatDataManager.getInstance().deleteGroup(groupId, true);
                ActivityNavigator.startSmartCoverTabNewTask(
                        SettingGroupsActivity.this);
                IKanApplication
                        .finishActivityDelayed(SettingGroupsActivity.this);

            } 
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createTitledDialog(
                        SettingGroupsActivity.this, "");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }
}
