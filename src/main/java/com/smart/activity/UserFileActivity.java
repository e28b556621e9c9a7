/*
 * Shows the current user's file folders, searches them, and handles folder menus, deletion and a
 * serial file-upload queue. onCreate reads the entry mode, binds views and listeners in
 * restoreConnection, and then builds local folder lists in loadFolders. A pull-to-refresh request
 * merges those local lists with folders returned by the server. Search filters a wider list in
 * which each project appears as its own folder. Uploads picked in other activities come back
 * through onActivityResult and run one at a time through UploadTask.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.custom.DropDownMenu;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.PlainRequest;
import com.smart.request.RequestCallback;
import com.smart.request.ValueTask;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.ProjectListContent.CreatedTimeComparator;
import com.smart.content.ProjectListContent.ProjectCompartor;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserFileActivity extends GroupsBaseActivity {

    private LinearLayout titleLeftButton;
    private TextView titleLeftText;
    private LinearLayout titleRightButton;
    private ImageView titleRightImage;
    private RelativeLayout emptyHintView;
    private PullToRefreshListView folderListView;
    private FolderAdapter folderAdapter;

    /**
     * Groups copied from ChatDataManager in default mode; each one becomes a group folder in
     * serverFolders.
     */
    private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
    /**
     * Everything search can match: the top-level folders with the project placeholder swapped for
     * the individual project folders, plus the folders from the server.
     */
    private ArrayList<VisitFileGroupContent> allFolders = new ArrayList<VisitFileGroupContent>();
    /**
     * Top-level rows of the main list. The adapter holds this same list object, so changes here
     * appear after setFolders or a notify.
     */
    private ArrayList<VisitFileGroupContent> displayFolders = new ArrayList<VisitFileGroupContent>();
    /**
     * Locally built folders (groups, then the fixed temp, project and private folders).
     * refreshFolders re-copies them into both display lists on each refresh.
     */
    private ArrayList<VisitFileGroupContent> serverFolders = new ArrayList<VisitFileGroupContent>();
    /**
     * One folder per project, in sortProjects order. It is shown directly in shared mode and
     * replaces the project placeholder inside allFolders.
     */
    private ArrayList<VisitFileGroupContent> projectFolders = new ArrayList<VisitFileGroupContent>();
    private ArrayList<VisitFileGroupContent> searchResults = new ArrayList<VisitFileGroupContent>();

    private PlainRequest folderLoader;
    private int entryMode = AppConstants.ENTRY_MODE_DEFAULT;
    private String entryId;
    private String entryName;
    /**
     * The project placeholder passed in when this screen is reopened in shared mode from
     * openFolder; it is read only in that mode.
     */
    private VisitFileGroupContent sharedFolder;

    // 搜索
    private RelativeLayout beforeSearchLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout searchTitleBar;

    private LinearLayout searchCancelButton;
    private EditText searchEdit;
    private LinearLayout searchClearButton;
    /**
     * Holds the latest text from the search box's watcher; afterTextChanged reads it to filter and
     * toggle the clear button.
     */
    private CharSequence searchQuery = "";
    private View searchFooterRoot;
    private ListView searchResultList;
    private RelativeLayout noSearchResultView;
    private FolderAdapter searchAdapter;

    // Task
    private String uploadSource;
    /**
     * Both are set from the REQUEST_IMAGE_PICKER result and later read by each UploadTask's
     * background work, so they apply to uploads picked after that result.
     */
    private String uploadMode;
    /**
     * FIFO upload queue. Only the head task runs; each finished task removes itself and starts the
     * next one.
     */
    public ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();

    /**
     * Captured once, when the activity object is created. Later changes to the session user are
     * not seen here.
     */
    UserProfile currentUser3 = UserSession.getCurrentUser();

    @Override
    public void onUserChanged(boolean isValidUser) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_file_layout);

        // When no mode extra is given, the default mode is used and the full folder list is built.
        entryMode = getIntent().getIntExtra(AppConstants.EXTRA_ENTRY_MODE,
                AppConstants.ENTRY_MODE_DEFAULT);
        entryId = getIntent().getStringExtra(AppConstants.EXTRA_ENTRY_ID);
        entryName = getIntent().getStringExtra(AppConstants.EXTRA_ENTRY_NAME);

        Bundle bundle = getIntent().getExtras();
        // The shared folder is read only in shared mode. In default mode sharedFolder stays null.
        if (entryMode == AppConstants.ENTRY_MODE_SHARED && bundle != null) {
            sharedFolder = (VisitFileGroupContent) bundle
                    .getParcelable(AppConstants.EXTRA_SHARED_FOLDER);
        }

        // Views must be bound first, because loadFolders touches titleRightButton, folderListView
        // and folderAdapter.
        restoreConnection();
        loadFolders();
    }

    /**
     * Binds the title bar, the refreshable folder list and the search UI, and wires their
     * listeners; it is called once from onCreate.
     */
    private void restoreConnection() {
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText(R.string.file);

        titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        emptyHintView = (RelativeLayout) findViewById(R.id.empty_hint);
        emptyHintView.setVisibility(View.INVISIBLE);

        // list
        folderListView = (PullToRefreshListView) findViewById(R.id.folder_list);
        folderListView
                .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshFolders();
                    }
                });

        folderAdapter = new FolderAdapter();
        folderListView.setAdapter(folderAdapter);

        // search
        beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        // The listener reads searchTitleBar and searchEdit only when tapped; by then both are
        // assigned below. setLabel("") fills the result list with every top-level folder before
        // any text is typed.
        searchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                beforeSearchLayout.setVisibility(View.INVISIBLE);
                searchTitleBar.setVisibility(View.VISIBLE);
                setLabel("");
                CommonUtils.showKeyboardDelayed(UserFileActivity.this, searchEdit);
            }
        });

        searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
        searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitSearch();
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search action hands the query to the app-wide search screen;
                // other editor actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ActivityNavigator.startSearch(UserFileActivity.this,
                            searchEdit.getText().toString(), "文件");
                    exitSearch();

                    result = true;
                }

                return result;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                searchQuery = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            // Filters on every edit, using the untrimmed text. A query of only spaces still
            // filters names for spaces while the clear button stays hidden.
            @Override
            public void afterTextChanged(Editable s) {
                if (searchQuery == null) {
                    searchClearButton.setVisibility(View.INVISIBLE);
                } else {
                    setLabel(searchQuery.toString());
                    if (searchQuery.toString().trim().equals("")) {
                        searchClearButton.setVisibility(View.INVISIBLE);
                    } else {
                        searchClearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher again, which resets the results to all
                // top-level folders.
                searchEdit.setText("");
            }
        });

        searchResultList = (ListView) findViewById(R.id.search_result_list);
        addSearchFooter(searchResultList);

        noSearchResultView = (RelativeLayout) findViewById(R.id.no_search_result);

        searchAdapter = new FolderAdapter();
        searchResultList.setAdapter(searchAdapter);
    }

    /**
     * Adds a footer to the list that sends the current query to the app-wide search. The footer
     * starts collapsed, so it appears only once a non-empty query exists.
     */
    public void addSearchFooter(ListView listView) {
        View footer = getLayoutInflater().inflate(
                R.layout.search_result_foot, null);
        searchFooterRoot = footer.findViewById(R.id.search_result_foot_root);
        TextView search_result_foot_name = (TextView) footer
                .findViewById(R.id.search_result_foot_name);
        search_result_foot_name.setText("在全部文件中搜索");
        listView.addFooterView(footer);
        searchFooterRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityNavigator.startSearch(UserFileActivity.this,
                        searchEdit.getText().toString(), "文件");
                exitSearch();
            }
        });

        suspendConnection(false);
    }

    /**
     * Shows the search footer at 50dp when enable is true, or collapses it to zero height. It does
     * nothing before addSearchFooter has run. The layout params are cast to
     * RelativeLayout.LayoutParams, so the footer root must sit inside a RelativeLayout.
     */
    public void suspendConnection(boolean enable) {
        if (searchFooterRoot != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchFooterRoot
                    .getLayoutParams();
            params.height = enable ? CommonUtils.dpToPx(50.0f) : 0;
            searchFooterRoot.setLayoutParams(params);
        }
    }

    /**
     * Runs on pull-to-refresh. The local lists are rebuilt on every completion, whether or not the
     * server call succeeds, so local folders still show when the request fails.
     */
    private void refreshFolders() {
        folderLoader = new PlainRequest();
        folderLoader.setListener(new RequestCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(BaseContent result) {
                folderListView.finishRefresh();

                displayFolders.clear();
                allFolders.clear();

                displayFolders.addAll(serverFolders);
                allFolders.addAll(serverFolders);

                // Only the first project placeholder is removed. The break right after remove ends
                // the for-each before the iterator advances, so no concurrent-modification error
                // occurs.
                for (VisitFileGroupContent IterFolder : allFolders) {
                    if (IterFolder.getId().equals(AppConstants.PROJECT_FOLDER_ID)) {
                        allFolders.remove(IterFolder);
                        break;
                    }
                }

                // Example: 2 groups give 5 server folders (2 groups, temp, project, private). With
                // 3 projects and 4 server folders, displayFolders ends at 5 + 4 = 9 and allFolders
                // at 5 - 1 + 3 + 4 = 11.
                allFolders.addAll(projectFolders);

                if (CommonUtils.checkResponseSuccess(result, UserFileActivity.this, false)) {
                    // The cast is done only after the response check passes.
                    VisitFileGroupListContent data = (VisitFileGroupListContent) result;
                    ArrayList<VisitFileGroupContent> canViewFolder = data
                            .getCanViewFolder();
                    if (canViewFolder != null) {
                        for (VisitFileGroupContent folder : canViewFolder) {
                            // Every folder returned by the server is tagged as a server folder.
                            // showFolderMenu and the icon choice in getView depend on this tag.
                            if (folder != null)
                                folder.setFolder_special(AppConstants.FOLDER_SPECIAL_SERVER);
                        }

                        displayFolders.addAll(canViewFolder);
                        allFolders.addAll(canViewFolder);
                    }
                }

                // The empty hint replaces the list only when no top-level folder exists at all.
                if (displayFolders.size() == 0) {
                    folderListView.setVisibility(View.INVISIBLE);
                    emptyHintView.setVisibility(View.VISIBLE);
                } else {
                    folderAdapter.setFolders(displayFolders);
                    folderListView.setVisibility(View.VISIBLE);
                    emptyHintView.setVisibility(View.INVISIBLE);
                }
            }
        });

        folderLoader.execute2();
    }

    /**
     * Clearing the text first makes the watcher show the result list again through setLabel("").
     * The visibility changes below must come after it so that list ends up hidden.
     */
    private void exitSearch() {
        searchEdit.setText("");
        beforeSearchLayout.setVisibility(View.VISIBLE);
        searchTitleBar.setVisibility(View.GONE);
        searchResultList.setVisibility(View.GONE);
        noSearchResultView.setVisibility(View.GONE);
        CommonUtils.hideKeyboard(UserFileActivity.this, searchEdit);
    }

    /**
     * An empty query lists every top-level folder and collapses the footer. Any other query lists
     * the members of allFolders whose names match through isNameContain, in list order, and shows
     * the footer.
     */
    private void setLabel(String str) {
        if (str == null || str.equals("")) {
            searchResults.clear();
            searchResults.addAll(displayFolders);
            searchAdapter.setFolders(searchResults);
            searchResultList.setVisibility(View.VISIBLE);
            noSearchResultView.setVisibility(View.INVISIBLE);
            suspendConnection(false);
            return;
        }

        suspendConnection(true);

        searchResults.clear();
        // Searches allFolders rather than displayFolders, so individual projects can be found even
        // though the top level shows only the project placeholder.
        for (VisitFileGroupContent IterFolder : allFolders) {
            if (IterFolder != null) {
                if (IterFolder.isNameContain(str)) {
                    searchResults.add(IterFolder);
                }
            }
        }

        searchAdapter.setFolders(searchResults);
        searchResultList.setVisibility(View.VISIBLE);
        noSearchResultView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds local folders only. In default mode nothing is shown until a refresh completes,
     * because serverFolders reaches the adapter only through refreshFolders.
     */
    private void loadFolders() {
        // Projects are loaded first so that shared mode can show them at once and refreshFolders
        // can splice them into allFolders.
        loadProjectFolders();

        if (entryMode == AppConstants.ENTRY_MODE_DEFAULT) {
            // 群组
            groupInfos.addAll(ChatDataManager.getInstance().getMyGroups());
            // The three fixed folders are added only when the user has at least one group. With no
            // groups, serverFolders stays empty and only server results can fill the list.
            if (groupInfos != null && !groupInfos.isEmpty()) {
                for (GroupInfo groupInfo : groupInfos) {
                    VisitFileGroupContent folder = new VisitFileGroupListContent.VisitFileGroupContent();
                    folder.setId(groupInfo.getGroup_id());
                    folder.setFolder_name(groupInfo.getGroup_name());
                    folder.setFolder_special(AppConstants.FOLDER_SPECIAL_GROUP);
                    folder.setCan_view("1");
                    serverFolders.add(folder);
                }

                VisitFileGroupContent tempFolder = new VisitFileGroupContent();
                tempFolder.setId(AppConstants.TEMP_GROUP_FOLDER_ID);
                tempFolder.setFolder_name("临时讨论组");
                tempFolder.setFolder_special(AppConstants.FOLDER_SPECIAL_TEMP);
                tempFolder.setCan_view("1");
                serverFolders.add(tempFolder);

                VisitFileGroupContent projectFolder = new VisitFileGroupContent();
                projectFolder.setId(AppConstants.PROJECT_FOLDER_ID);
                projectFolder.setFolder_name("项目文件");
                projectFolder.setFolder_special(AppConstants.FOLDER_SPECIAL_PROJECT);
                projectFolder.setCan_view("1");
                serverFolders.add(projectFolder);

                VisitFileGroupContent privateFolder = new VisitFileGroupContent();
                privateFolder.setId(AppConstants.PRIVATE_FOLDER_ID);
                privateFolder.setFolder_name("仅我可见");
                privateFolder.setFolder_special(AppConstants.FOLDER_SPECIAL_PRIVATE);
                privateFolder.setCan_view("1");
                serverFolders.add(privateFolder);
            }

            folderListView.addEmptyHintView();
        } else if (entryMode == AppConstants.ENTRY_MODE_SHARED) {
            titleRightButton.setVisibility(View.GONE);
            if (sharedFolder != null) {
                titleLeftText.setText(sharedFolder.getFolder_name());
                folderListView.setEnableRefresh(false);

                displayFolders.addAll(projectFolders);
                folderAdapter.setFolders(displayFolders);

                allFolders.addAll(projectFolders);
            }
        }
    }

    /**
     * Turns each non-null project from ChatDataManager into a project folder, keeping the
     * favourites-first order from sortProjects. A null project list leaves projectFolders empty.
     */
    private void loadProjectFolders() {
        ArrayList<ProjectItemContent> projectList = ChatDataManager
                .getInstance().getProjectList();
        if (projectList != null) {
            ArrayList<ProjectItemContent> sortedProjectList = sortProjects(projectList);
            for (ProjectItemContent project : sortedProjectList) {
                if (project != null) {
                    VisitFileGroupContent folder = new VisitFileGroupContent();
                    folder.setId(project.getId());
                    folder.setFolder_name(project.getTitle());
                    folder.setFolder_special(AppConstants.FOLDER_SPECIAL_PROJECT);
                    folder.setCan_view("1");
                    projectFolders.add(folder);
                }
            }
        }
    }

    /**
     * Favourites (is_fav equal to "1") are sorted with ProjectCompartor(true), and the rest with
     * CreatedTimeComparator. The two groups are then joined with favourites first. Example: [A
     * fav, B, C fav] becomes [A, C in comparator order] followed by [B].
     */
    private ArrayList<ProjectItemContent> sortProjects(
            ArrayList<ProjectItemContent> list) {
        // 收藏的项目在前，其余项目在后
        ArrayList<ProjectItemContent> result = new ArrayList<ProjectItemContent>();
        ArrayList<ProjectItemContent> fav = new ArrayList<ProjectItemContent>();
        ArrayList<ProjectItemContent> not_mainstream = new ArrayList<ProjectItemContent>();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getIs_fav().equals("1")) {
                    fav.add(list.get(i));
                } else {
                    not_mainstream.add(list.get(i));
                }
            }
        }

        Collections.sort(fav, new ProjectCompartor(true));
        Collections.sort(not_mainstream, new CreatedTimeComparator());

        result.addAll(fav);
        result.addAll(not_mainstream);
        return result;
    }

    /**
     * Long-press menu. Edit and delete appear only for server folders whose creator id equals the
     * captured user's id; every other folder gets just open and cancel.
     */
    private void showFolderMenu(final VisitFileGroupContent folder) {
        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add("打开");
        if (folder.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_SERVER)
                && currentUser3 != null
                && folder.getCreator_id().equals(currentUser3.getId())) {
            menuList.add("编辑");
            menuList.add("删除");
        }

        menuList.add("取消");

        final CharSequence[] items = menuList
                .toArray(new CharSequence[menuList.size()]);
        DialogUtils2
                .createTitledDialog(UserFileActivity.this, "")
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int itemWhich) {
                        dialog.dismiss();
                        // Actions are chosen by comparing the tapped label text, so the labels
                        // here must match the ones added above. Cancel matches no branch and only
                        // closes the dialog.
                        CharSequence item = items[itemWhich];
                        if (item.equals("打开")) {
                            // Router path format is file/list/<id>/<folder_special>/0/<name>, the
                            // same one openFolder uses.
                            Router.getInstance().open(
                                    "file/list/" + folder.getId() + "/"
                                            + folder.getFolder_special() + "/" + 0 + "/"
                                            + folder.getFolder_name());
                        } else if (item.equals("编辑")) {
                            ActivityNavigator.startCreateFolder(UserFileActivity.this,
                                    folder);
                        } else if (item.equals("删除")) {
                            confirmDelete(folder);
                        }
                    }
                })
                .setTitle("请选择").create().show();
    }

    /**
     * Asks for confirmation before deleteFolder. The negative button only closes the dialog.
     */
    private void confirmDelete(final VisitFileGroupContent folder) {
        DialogUtils2
                .createTitledDialog(UserFileActivity.this, "确定删除该文件夹?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        deleteFolder(folder.getId());
                    };
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .create().show();
    }

    /**
     * Deletes the folder on the server through ValueTask, which receives the folder id. A progress
     * dialog covers the request from onStart until onComplete.
     */
    private void deleteFolder(final String id) {
        ValueTask task = new ValueTask(id);
        task.setListener(new RequestCallback() {

            @Override
            public void onStart() {
                showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent result) {
                dismissProgress();
                if (CommonUtils.checkResponseSuccess(result, UserFileActivity.this, false)) {
                    CommonUtils.showToast("删除成功", 10);
                    // On success only the first entry with this id is removed from each display
                    // list. The break right after remove keeps the for-each from advancing over
                    // the changed list.
                    for (VisitFileGroupContent IterFolder : displayFolders) {
                        if (IterFolder != null && IterFolder.getId().equals(id)) {
                            displayFolders.remove(IterFolder);
                            break;
                        }
                    }
                    for (VisitFileGroupContent IterFolder : allFolders) {
                        if (IterFolder != null && IterFolder.getId().equals(id)) {
                            allFolders.remove(IterFolder);
                            break;
                        }
                    }

                    folderAdapter.setFolders(displayFolders);
                } else if (result != null && result.getErrorcode().equals(AppConstants.ERROR_DELETE_NON_EMPTY)) {
                    CommonUtils.showToast("只能删除空文件夹", 10);
                } else if (result != null && result.getErrorcode().equals(AppConstants.NOT_CREATOR_ERROR_CODE)) {
                    CommonUtils.showToast("只能由创建者删除", 10);
                } else {
                    CommonUtils.showToast("删除失败", 10);
                }
            }
        });

        task.execute2();
    }

    /**
     * Adapter used for both the main list and the search results. It keeps a reference to the
     * caller's list, not a copy.
     */
    public class FolderAdapter extends BaseAdapter {
        private ArrayList<VisitFileGroupContent> folders;

        public FolderAdapter() {
        }

        public void setFolders(ArrayList<VisitFileGroupContent> folders) {
            this.folders = folders;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before setFolders is first called the list is null, and the adapter reports zero
            // rows.
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled; the holder stored as the view tag avoids repeated
            // findViewById calls.
            FolderAdapter.FolderViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.folder_item, null);
                holder = new FolderAdapter.FolderViewHolder();
                holder.folderIcon = (ImageView) convertView
                        .findViewById(R.id.folder_img);
                holder.folderNameText = (TextView) convertView
                        .findViewById(R.id.folder_name);
                holder.folderArrow = (ImageView) convertView
                        .findViewById(R.id.folder_arrow);
                holder.folderLayout = (RelativeLayout) convertView
                        .findViewById(R.id.folder_layout);
                convertView.setTag(holder);
            } else {
                holder = (FolderAdapter.FolderViewHolder) convertView.getTag();
            }

            VisitFileGroupContent folder = (VisitFileGroupContent) getItem(position);
            if (folder != null) {
                holder.folderNameText.setText(folder.getFolder_name());

                // The icon is chosen in this order: group, temp and project folders first, then
                // private folders, then folders created by the captured user, and then all others.
                if (folder.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_GROUP)
                        || folder.getFolder_special().equals(
                                AppConstants.FOLDER_SPECIAL_TEMP)
                        || folder.getFolder_special().equals(
                                AppConstants.FOLDER_SPECIAL_PROJECT)) {
                    holder.folderIcon
                            .setImageResource(R.drawable.folder_forbid_modify);
                } else if (folder.getFolder_special().equals(
                        AppConstants.FOLDER_SPECIAL_PRIVATE)) {
                    holder.folderIcon
                            .setImageResource(R.drawable.folder_only_me_visible);
                } else if (folder.getCreator_id().equals(
                        currentUser3.getId())) {
                    holder.folderIcon.setImageResource(R.drawable.folder_mine);
                } else {
                    holder.folderIcon.setImageResource(R.drawable.folder_normal);
                }

                holder.folderArrow.setVisibility(View.VISIBLE);
                // The row's folder is stored as the tag, so the listeners read the folder
                // currently bound to a recycled row rather than the one captured when it was
                // built.
                holder.folderLayout.setTag(folder);
                holder.folderLayout
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                VisitFileGroupContent folder = (VisitFileGroupContent) v
                                        .getTag();
                                if (folder != null) {
                                    // Search is closed first, so returning from the opened folder
                                    // shows the normal list.
                                    exitSearch();
                                    openFolder(folder);
                                }
                            }
                        });

                holder.folderLayout
                        .setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                VisitFileGroupContent folder = (VisitFileGroupContent) v
                                        .getTag();
                                showFolderMenu(folder);
                                return true;
                            }
                        });
            }

            return convertView;
        }

        /**
         * The project placeholder (project tag plus PROJECT_FOLDER_ID) reopens this activity in
         * shared mode with that folder, which then lists the individual projects. Every other
         * folder opens through the router.
         */
        private void openFolder(final VisitFileGroupContent folder) {
            if (folder.getFolder_special() != null
                    && folder.getFolder_special().equals(
                            AppConstants.FOLDER_SPECIAL_PROJECT)
                    && folder.getId().equals(AppConstants.PROJECT_FOLDER_ID)) {
                ActivityNavigator.startUserFile(UserFileActivity.this,
                        AppConstants.ENTRY_MODE_SHARED, folder);
            } else {
                Router.getInstance().open(
                        "file/list/" + folder.getId() + "/"
                                + folder.getFolder_special() + "/" + 0 + "/"
                                + folder.getFolder_name());
            }
        }

        class FolderViewHolder {
            private ImageView folderIcon;
            private TextView folderNameText;
            private ImageView folderArrow;
            private RelativeLayout folderLayout;
        }
    }

    /**
     * Drop-down from the title bar's right button. Upload opens the move-or-upload screen for a
     * result, and create opens the folder editor with no folder.
     */
    private void showAddMenu() {
        ArrayList<String> items = new ArrayList<String>();
        items.add("上传文件");
        items.add("新建文件夹");

        DropDownMenu menu = new DropDownMenu(this, items,
                new DropDownMenu.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(Object item) {
                        String selectedItem = ((String) item);
                        if (selectedItem.equals("上传文件")) {
                            ActivityNavigator.startMoveOrUploadFile(
                                    UserFileActivity.this,
                                    AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE);
                        } else if (selectedItem.equals("新建文件夹")) {
                            ActivityNavigator.startCreateFolder(
                                    UserFileActivity.this,
                                    (VisitFileGroupContent) null);
                        }
                    }
                });

        menu.show(titleRightButton);
    }

    /**
     * Uploads one file and then registers it. The constructor stores the values used later;
     * onPostExecute reports the outcome and starts the next queued task.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void> {
        private UploadFileResultContent uploadResponse;
        private UploadFileContent uploadResult;
        private ProgressDialog progressDialog;
        private String filePath,fileName;
        private String fileType;
        private boolean fromAlbum;

        UploadTask(String filePath,String fileName, String fileType, boolean fromAlbum) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fromAlbum = fromAlbum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSubmitProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Success is judged on uploadResult, the registration response, which stays null when
            // the upload fails or uploadMode is null.
            dismissProgress();

            if (CommonUtils.checkResponseSuccess(uploadResult, UserFileActivity.this, false)) {
                CommonUtils.showToast("上传成功", 10);
            } else {
                CommonUtils.showToast("上传失败", 10);
            }

            // Removing this task makes the next waiting one the head of the queue, so tasks run
            // strictly in the order they were queued.
            uploadTasks.remove(this);
            if (!uploadTasks.isEmpty()) {
                UploadTask task = uploadTasks.get(0);
                task.executeOnExecutor(BaseRequest.executor, new Void[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. No Handler is passed, so this call gets no progress
            // callbacks.
            uploadResponse = ServerApi.uploadFile(fileType, filePath, (Handler) null);
            if (CommonUtils.checkResponseSuccess(uploadResponse, UserFileActivity.this, false) && uploadMode != null) {
                // UPLOAD_MODE_DEFAULT registers the file with addToGroupOrP2P. Any other mode uses
                // the field variant and passes uploadMode and uploadSource.
                if (uploadMode.equals(AppConstants.UPLOAD_MODE_DEFAULT)) {
                    uploadResult = ServerApi.addToGroupOrP2P(currentUser.getId(),
                            currentUser.getToken(), uploadResponse.getData()
                                    .getUrl(), uploadResponse.getData()
                                    .getWidth(), uploadResponse.getData()
                                    .getHeight(), uploadResponse.getData()
                                    .getSize(), false, "", false,fileType,fileName);
                } else {
                    uploadResult = ServerApi.addToGroupOrP2PWithField(
                            currentUser.getId(), currentUser.getToken(),
                            uploadResponse.getData().getUrl(), uploadResponse
                                    .getData().getWidth(), uploadResponse
                                    .getData().getHeight(), uploadResponse
                                    .getData().getSize(), uploadMode,
                            uploadSource, false,fileType,fileName);
                }
            }

            return null;
        }
    }

    /**
     * Queues an upload and starts it only if the queue was empty before. Example: picking three
     * photos starts the first at once, and each of the other two starts when the one before it
     * finishes.
     */
    public void startUpload(String filePath,String fileName, String fileType, boolean fromAlbum) {
        UploadTask task = new UploadTask(filePath, fileName,fileType, fromAlbum);
        uploadTasks.add(task);
        if (uploadTasks.size() == 1) {
            task.executeOnExecutor(BaseRequest.executor, new Void[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.REQUEST_REFRESH_FOLDERS
                && resultCode == Activity.RESULT_OK) {
            // A result from REQUEST_REFRESH_FOLDERS is passed on to the list's addEmptyHintView,
            // the same call loadFolders makes in default mode.
            folderListView.addEmptyHintView();
        } else if (requestCode == AppConstants.REQUEST_IMAGE_PICKER
                && resultCode == Activity.RESULT_OK) {
            // The mode and source are stored before the image picker dialog opens, so the uploads
            // that follow from it use them.
            uploadSource = data
                    .getStringExtra(AppConstants.EXTRA_UPLOAD_SOURCE);
            uploadMode = data.getStringExtra(AppConstants.EXTRA_UPLOAD_MODE);
            CommonUtils.showImagePickerDialog(UserFileActivity.this, true,
                    true, true);
        } else if (requestCode == 15
                && resultCode == RESULT_OK) {
            String photoFilePath = CommonUtils.createTempUploadImage(CommonUtils.cameraImagePath);

            if (photoFilePath != null && !photoFilePath.equals("")) {
                startUpload(photoFilePath,"", "pic", false);
            }
        } else if (requestCode == 17
                && resultCode == RESULT_OK) {
            // A result for request code 17 carries a list of paths under "key_photos"; each one is
            // queued as a separate "pic" upload.
            Bundle bundle = data.getExtras();
            @SuppressWarnings("unchecked")
            List<String> photos = (List<String>) bundle.getSerializable("key_photos");
            for (String photo : photos) {
                startUpload(photo,"", "pic", true);
            }
        } else if (requestCode == 31
                && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");// 路径
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                if (CommonUtils.isImageFile(filePath)) {
                    startUpload(filePath,"", "pic", true);
                } else {
                    startUpload(filePath,fileName, "files", true);
                }
            }
        }
    }

}
