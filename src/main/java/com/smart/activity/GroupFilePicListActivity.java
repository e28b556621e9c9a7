/*
 * Shows a group's or folder's files and pictures as two pager tabs and uploads new ones from the
 * camera, the photo album or a file chooser. The upload button opens a chooser dialog, and each
 * result is queued as an UploadTask. The queue runs one task at a time: the task uploads the file,
 * registers it with the folder, group or one-to-one chat, renames or copies the local file to its
 * cache path, and inserts the new entry into the matching tab's fragment. The hasChanged flag
 * records any successful change, and it is reported as RESULT_CHANGED when the user leaves by the
 * title-bar button or the back key.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupFileListFragment;
import com.smart.activity.fragment.GroupFileListFragment2;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupFileListContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.custom.IndicateTabView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupFilePicListActivity extends GroupsBaseActivity {
    private static final String TAB_FILE_LABEL = "文件";
    private static final String TAB_PIC_LABEL = "图片";

    private String groupId;
    /**
     * Tab position to open first, read from the intent with a default of 0 (the file tab) and
     * passed to the adapter in initPager.
     */
    private int projectIndex;
    /**
     * When present, this folder takes precedence over groupId both for binding the fragments and
     * for choosing how an upload is registered.
     */
    private VisitFileGroupListContent.VisitFileGroupContent folder;

    private IndicateTabView tabView;
    private ViewPager pager;
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    private TabFragmentAdapter pagerAdapter;

    private LinearLayout leftButton;
    private TextView leftText;
    private LinearLayout rightButton;
    private TextView rightText;

    /**
     * Target path handed to the camera app and read back when the request 15 result arrives; it is
     * kept in the saved instance state so it survives the activity being recreated while the
     * camera is open.
     */
    private String cameraImagePath = "";

    /**
     * Set after any successful upload or move result, and turned into RESULT_CHANGED on exit so
     * the caller knows to refresh.
     */
    public boolean hasChanged = false;

    /**
     * One queued upload: doInBackground uploads the file and registers it on the server, and
     * onPostExecute (on the UI thread) updates the local cache and the visible list, then starts
     * the next queued task.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void> {
        private UploadFileContent uploadRequest;
        private UploadFileResultContent uploadResult;

        private String filePath;
        private String title;
        private String type;
        /**
         * False only for the camera capture (see onActivityResult), so only that file is moved to
         * the cache path; album picks and chosen files are copied, leaving the user's originals in
         * place.
         */
        private boolean append;
        private ProgressDialog progressDialog;

        UploadTask(String filePath, String title, String type, boolean append) {
            this.filePath = filePath;
            this.title = title;
            this.type = type;
            this.append = append;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.createTitledDialog(
                    GroupFilePicListActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is not cancelable, so it stays up until this point, after both server
            // calls have finished.
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(uploadRequest,
                    GroupFilePicListActivity.this, false)) {
                CommonUtils.showToast("上传成功", 10);
                hasChanged = true;

                // Pictures are cached under the relative link path of the returned URL, and any
                // other type under the fallback cache path, so later views can find the local copy
                // by URL.
                if (type.equals("pic")) {
                    if (append) {
                        CommonUtils.copyFile(filePath, CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl()));
                    } else {
                        CommonUtils.renameFile(filePath, CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl()));
                    }
                } else {
                    if (append) {
                        CommonUtils.copyFile(filePath, CommonUtils.buildFallbackCachePath(uploadResult.getData().getUrl()));
                    } else {
                        CommonUtils.renameFile(filePath, CommonUtils.buildFallbackCachePath(uploadResult.getData().getUrl()));
                    }
                }

                // Builds the list entry locally from the current user and the two server responses
                // instead of reloading the list: the URL comes from the upload result and the id
                // from the registration response.
                GroupFileListContent.GroupFileContent newItem = new GroupFileListContent.GroupFileContent();
                newItem.setUser_id(currentUser.getId());
                newItem.setAvatar(currentUser.getAvatar());
                newItem.setNickname(currentUser.getNickname());
                newItem.setFile_url(uploadResult.getData().getUrl());
                newItem.setType(type);
                newItem.setTitle(title);
                newItem.setId(uploadRequest.getData().getId());

                updateFragment(newItem, type);

            } else {
                CommonUtils.showToast("上传失败", 10);

            }

            // Start the next queued upload, if any
            uploadTasks.remove(this);
            // The finished task was the head of the list, so the new head is the next task in
            // order; each AsyncTask can run only once, and this is the only place a queued task
            // other than the first is started.
            if (!uploadTasks.isEmpty()) {
                uploadTasks.get(0).executeOnExecutor(BaseRequest.executor);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // First step: send the file itself. The registration below runs only when this
            // succeeds, and it uses the URL, width, height and size returned here.
            uploadResult = ServerApi.uploadFile(type, filePath, (Handler) null);
            if (CommonUtils.checkResponseSuccess(uploadResult,
                    GroupFilePicListActivity.this, false)) {
                // Three registration targets: a daily folder, any other folder (tagged with a
                // file-special value), or, with no folder, the group or one-to-one chat named by
                // groupId.
                if (folder != null) {

                    if (folder.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_DAILY)) {
                        uploadRequest = ServerApi.addToGroupOrP2P(
                                currentUser.getId(),
                                currentUser.getToken(), uploadResult.getData()
                                        .getUrl(), uploadResult.getData()
                                        .getWidth(), uploadResult.getData()
                                        .getHeight(), uploadResult.getData()
                                        .getSize(), false, "", false, type, title);
                    } else {
                        // Maps the folder kind to a file kind: a project folder gives the project
                        // value, a task folder gives the task value, and any other folder keeps
                        // the common value.
                        String special = AppConstants.FILE_SPECIAL_COMMON;

                        if (folder.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_PROJECT)) {
                            special = AppConstants.FILE_SPECIAL_PROJECT;
                        } else if (folder.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_TASK)) {
                            special = AppConstants.FILE_SPECIAL_TASK;
                        }

                        uploadRequest = ServerApi.addToGroupOrP2PWithField(
                                currentUser.getId(),
                                currentUser.getToken(), uploadResult.getData()
                                        .getUrl(), uploadResult.getData()
                                        .getWidth(), uploadResult.getData()
                                        .getHeight(), uploadResult.getData()
                                        .getSize(), special, folder.getId(), false, type, title);
                    }
                } else {
                    // With no folder, the prefix on groupId decides the call: for example "p2p_42"
                    // is sent with the flag false and the id "42", while an id without the prefix
                    // is sent whole with the flag true.
                    if (isGroup()) {
                        uploadRequest = ServerApi.addToGroupOrP2P(
                                currentUser.getId(), currentUser.getToken(),
                                uploadResult.getData().getUrl(), uploadResult
                                        .getData().getWidth(), uploadResult
                                        .getData().getHeight(), uploadResult
                                        .getData().getSize(), true, groupId, false, type, title);
                    } else {
                        uploadRequest = ServerApi.addToGroupOrP2P(currentUser
                                        .getId(), currentUser.getToken(), uploadResult
                                        .getData().getUrl(), uploadResult.getData()
                                        .getWidth(), uploadResult.getData().getHeight(),
                                uploadResult.getData().getSize(), false, getPlainGroupId(), false, type, title);

                    }
                }

            }

            return null;
        }
    }

    /**
     * Upload queue shared by enqueueUpload and onPostExecute, both on the UI thread; element 0 is
     * the task that is running.
     */
    public ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();

    public void enqueueUpload(String filePath, String title, String type, boolean append) {
        UploadTask newTask = new UploadTask(filePath, title, type, append);
        uploadTasks.add(newTask);
        // Starts the task only when the queue was empty; otherwise the running task's
        // onPostExecute starts it later, so uploads run strictly one after another in the order
        // they were added.
        if (uploadTasks.size() == 1)
            newTask.executeOnExecutor(BaseRequest.executor);
    }

    public void openCamera() {
        // The millisecond timestamp gives each capture its own file name in the image directory.
        cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent imageCaptureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(cameraImagePath)));
        // Request code 15 is matched in onActivityResult to queue the captured picture.
        startActivityForResult(imageCaptureIntent, 15);
    }

    public void openAlbum() {
        ActivityNavigator.startPhotoSelector(this, false, 17);
    }

    /**
     * Hands a freshly uploaded item to the fragment of the tab that matches its type, looked up by
     * tab label so it follows the order set in initViews; if that page is not a fragment of the
     * expected class, nothing happens.
     */
    private void updateFragment(GroupFileListContent.GroupFileContent newItem, String type) {
        if (type == "files") {
            BaseFragment fragment = pagerAdapter.getFragment(tabTitles
                    .indexOf(TAB_FILE_LABEL));
            if (fragment instanceof GroupFileListFragment) {
                GroupFileListFragment.class.cast(fragment)
                        .addFile(newItem, type);
            }
        } else if (type == "pic") {
            BaseFragment fragment = pagerAdapter.getFragment(tabTitles
                    .indexOf(TAB_PIC_LABEL));
            if (fragment instanceof GroupFileListFragment2) {
                GroupFileListFragment2.class.cast(fragment)
                        .addFileToTop(newItem, type);

            }
        }
    }

    public void restoreConnection() {
        final List<CharSequence> items = new ArrayList<CharSequence>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        // The array is kept so the click handler can map the clicked index back to its label;
        // picking the last item (cancel) only dismisses the dialog.
        final CharSequence[] temp = items.toArray(new CharSequence[items.size()]);
        DialogUtils2.createTitledDialog(GroupFilePicListActivity.this, "")
                .setItems(temp,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                CharSequence nowSelect = temp[which];
                                if (nowSelect.equals("相机")) {
                                    openCamera();
                                } else if (nowSelect.equals("从相册选择")) {
                                    openAlbum();
                                } else if (nowSelect.equals("附件")) {
                                    ActivityNavigator
                                            .startFileChooser(GroupFilePicListActivity.this);
                                }
                            }
                        }
                ).setTitle("请选择").create().show();
    }

    /**
     * Ids carrying the "p2p_" prefix denote one-to-one chats; all others are treated as groups.
     */
    private boolean isGroup() {
        return !groupId.startsWith("p2p_");
    }

    /**
     * Removes only the first "p2p_", giving the bare id used for the one-to-one registration call.
     */
    private String getPlainGroupId() {
        return groupId.replaceFirst("p2p_", "");
    }

    @Override
    public void onUserChanged(boolean needReconnect) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera result: the capture is converted by createTempUploadImage, and it is queued only
        // if a non-empty path comes back, with append false so the temporary file is moved, not
        // copied.
        if (requestCode == 15
                && resultCode == Activity.RESULT_OK) {

            String path = CommonUtils.createTempUploadImage(cameraImagePath);
            if (path != null && !path.equals("")) {
                enqueueUpload(path, "", "pic", false);
            }

        } else if (requestCode == 17
                && resultCode == Activity.RESULT_OK) {
            // Album result: each selected path from the "key_photos" list is queued as a picture
            // in list order, copying rather than moving each file.
            Bundle bundle = data.getExtras();
            List<String> iteams = (List<String>) bundle.getSerializable("key_photos");
            for (String item : iteams) {
                enqueueUpload(item, "", "pic", true);
            }

        } else if (requestCode == 31
                && resultCode == Activity.RESULT_OK) {
            String filePath = data
                    .getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data
                    .getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            // Chosen-file result: image files go to the picture tab with an empty title, and other
            // files go to the file tab titled with their chosen name.
            if (filePath != null && !filePath.equals("")) {
                if (CommonUtils.isImageFile(filePath)) {
                    enqueueUpload(filePath, "", "pic", true);
                } else {
                    enqueueUpload(filePath, fileName, "files", true);
                }
            }
        } else if (requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE
                && resultCode == Activity.RESULT_OK) {
            // A move or upload done on another screen counts as a change, and the result is passed
            // on to the visible fragment so it can update itself.
            hasChanged = true;
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target so a request 15 result that arrives after the activity is
        // recreated still finds the captured image.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath", "");
        }

        setContentView(R.layout.activity_group_file_pic_list);

        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        projectIndex = getIntent().getIntExtra("INTENT_PROJECT_INDEX_KEY", 0);
        Bundle myBundle = getIntent().getExtras();

        // The folder is optional, and without it the screen works on groupId alone.
        if (myBundle != null) {
            folder = (VisitFileGroupListContent.VisitFileGroupContent) myBundle
                    .getParcelable(AppConstants.INTENT_FOLDER_KEY);
        }

        initViews();
        initPager();
    }

    private void initViews() {
        LinearLayout bottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (bottomDivider != null) {
            bottomDivider.setVisibility(View.INVISIBLE);
        }

        // Tab order must match the fragment class order in initPager, since tab indexes and pager
        // positions are used interchangeably.
        tabTitles.add(TAB_FILE_LABEL);
        tabTitles.add(TAB_PIC_LABEL);

        tabView = (IndicateTabView) findViewById(R.id.file_indicate_tab);
        tabView.addTabs(tabTitles);
        tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String title) {
                // Tab clicks drive the pager, and pager swipes drive the tab view through
                // onPageSelected, keeping both in step.
                selectTab(tabTitles.indexOf(title));
            }
        });

        pager = (ViewPager) findViewById(R.id.file_page);

        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same exit reporting as the back key in onKeyDown.
                if (hasChanged) {
                    setResult(AppConstants.RESULT_CHANGED);
                }
                finish();
            }
        });
        leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftText.setText(TAB_FILE_LABEL);

        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The upload chooser opens only when checkProfessionalAccess returns true.
                if (CommonUtils.checkProfessionalAccess(
                        (Activity) GroupFilePicListActivity.this, (String) null)) {
                    // 上传
                    restoreConnection();
                }

            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("上传");

        // A folder replaces the title text with its name, and a read-only folder hides the upload
        // button entirely.
        if (folder != null) {
            leftText.setText(folder.getFolder_name());
            if (folder.getFolder_special().equals(
                    AppConstants.FOLDER_SPECIAL_READONLY)) {
                rightButton.setVisibility(View.GONE);
            }
        }
    }

    public void selectTab(int position) {
        // Skips the pager move when the position already equals the tab view's current selection.
        if (position != tabView.getCurSelectTab()) {
            pager.setCurrentItem(position, true);
        }
    }

    public void initPager() {
        // Page 0 is the file list and page 1 the picture list, matching the tab titles.
        fragmentClasses.add(GroupFileListFragment.class);
        fragmentClasses.add(GroupFileListFragment2.class);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public BaseFragment createFragment(int postition) {
                return null;
            }

            @Override
            public void bindFragment(BaseFragment fragment, int postition) {
                // Each page is bound to the folder when one was given, or else to groupId,
                // together with its position and the adapter.
                if (folder != null) {
                    fragment.bindData(GroupFilePicListActivity.this, folder, postition, pagerAdapter);
                } else {
                    fragment.bindData(GroupFilePicListActivity.this, groupId, postition, pagerAdapter);
                }
            }

            @Override
            public void onPageSelected(int position) {
                tabView.selectTab(tabTitles.get(position));
            }
        });
        pagerAdapter.setItems(fragmentClasses);

        pager.setAdapter(pagerAdapter);
        // Opens the tab requested by the caller, the file tab when none was given.
        pagerAdapter.selectTab(projectIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before the default back handling finishes the activity, so the caller
        // receives RESULT_CHANGED.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasChanged) {
            setResult(AppConstants.RESULT_CHANGED);
        }
        return super.onKeyDown(keyCode, event);
    }
}
