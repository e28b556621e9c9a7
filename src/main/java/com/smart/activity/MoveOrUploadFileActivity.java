/*
 * Lets the user pick a destination folder, either to move a file into it or to return the choice
 * to the calling screen. The list starts with local entries: one folder per group in the user's
 * groups, plus a private "仅我可见" folder in select mode. Folders fetched from the server are
 * appended after them. A search title bar filters that same list by name into a second list, and
 * both lists use the same adapter class. Tapping a row clears the search, then either sends a move
 * request or returns the folder id and type as the activity result.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.request.FileGroupSyncRequest;
import com.smart.request.MoveFileRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/** 
 * 选择文件夹页面
 */
public class MoveOrUploadFileActivity extends GroupsBaseActivity {

	/**
	 * Read once when the activity is created. initFolderData only adds groups when it is non-null,
	 * and getView compares folder creator ids against it.
	 */
	UserProfile  userProfile = UserSession.getCurrentUser();
	// 我的群组
	private ArrayList<GroupInfoContent.GroupInfo> groupInfos = 
			new ArrayList<GroupInfoContent.GroupInfo>();
	// 可见的文件夹列表
	private ArrayList<VisitFileGroupListContent.VisitFileGroupContent> visibleFolders = 
			new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();
	/**
	 * Holds only the local entries (groups and, in select mode, the private folder). Each load
	 * copies it into visibleFolders first, so pull-to-refresh refetches server folders without
	 * duplicating local ones.
	 */
	private ArrayList<VisitFileGroupListContent.VisitFileGroupContent> allFolders = 
			new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();
	
	// 页面控件
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private ImageView titleRightImage;
	private LinearLayout titleRightButton;
	private PullToRefreshListView folderList;
	private FolderAdapter folderAdapter;
	private RelativeLayout emptyHintView;	// 文件列表为空时提示view
	// 搜索控件
	private ArrayList<VisitFileGroupListContent.VisitFileGroupContent> searchResults = 
			new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();
	private RelativeLayout beforeSearchLayout;
	private RelativeLayout searchLayout;
	private RelativeLayout searchTitleLayout;
	private LinearLayout searchCancelButton;
	private EditText searchEditText;
	private LinearLayout searchClearButton;
	private ListView searchResultList;
	private RelativeLayout noSearchResultView;
	private FolderAdapter searchResultAdapter;
	/**
	 * Updated in onTextChanged and read in afterTextChanged, so it always holds the full current
	 * text of the search box.
	 */
	private CharSequence searchKeyword = "";
	
	/**
	 * onCreate replaces this from the intent. Only FILE_ACTION_MOVE and REQUEST_MOVE_OR_UPLOAD_FILE (select) act on a row tap;
	 * with any other value a tap just closes the search.
	 */
	private int moveMode = AppConstants.FILE_ACTION_NONE;				// 本界面的使用目的：移动，上传
	/**
	 * Passed as the first argument of MoveFileRequest. It is null when the intent carries no
	 * EXTRA_ENTRY_ID.
	 */
	private String sourceFolderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_file_layout);

		// Must be read before initFolderData runs, because that method adds the private folder
		// only in select mode.
		moveMode = getIntent().getIntExtra(AppConstants.EXTRA_ENTRY_MODE,  AppConstants.FILE_ACTION_NONE);
		sourceFolderId = getIntent().getStringExtra(AppConstants.EXTRA_ENTRY_ID);
		
		// Views have to be bound first: initFolderData and loadFolders use folderList,
		// titleRightButton, titleLeftText and the adapters.
		restoreConnection();
		initFolderData();
	}
	
	/**
	 * 初始化界面控件
	 */
	private void restoreConnection(){		
		// 顶部栏
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		
		// 列表相关控件初始化
		emptyHintView = (RelativeLayout) findViewById(R.id.empty_hint);
		// Stays hidden until the first load finishes and shows an empty result.
		emptyHintView.setVisibility(View.INVISIBLE);
		folderList = (PullToRefreshListView) findViewById(R.id.folder_list);		
		folderList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFolders();
			}
		});
		// Two separate FolderAdapter instances are used. This one is given visibleFolders, and
		// searchResultAdapter is given searchResults, so filtering never changes the main list.
		folderAdapter = new FolderAdapter();
		folderList.setAdapter(folderAdapter);
		
		// 搜索页相关控件初始化
		beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转之搜索状态标题
				beforeSearchLayout.setVisibility(View.INVISIBLE);
				searchTitleLayout.setVisibility(View.VISIBLE);
				// An empty label fills the result list with every visible folder, so entering
				// search mode shows the full list before anything is typed.
				setLabel("");
				
				CommonUtils.showKeyboardDelayed(MoveOrUploadFileActivity.this, searchEditText);
			}
		});
		
		// 搜索状态标题控件初始化
		searchTitleLayout = (RelativeLayout) findViewById(R.id.search_title);
		searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		searchCancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				resetSearch();
			}			
		});
		
		searchEditText = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;
				// Only the IME search action is consumed, and it just hides the keyboard.
				// Filtering has already happened on each text change.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					consumed = true;
					CommonUtils.hideKeyboard(MoveOrUploadFileActivity.this, searchEditText);
				}
				return consumed;
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchKeyword = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters through setLabel. The clear button shows only for text
				// that is non-blank after trimming. For "  ", setLabel("  ") still filters by two
				// spaces, but the clear button stays hidden.
				if (searchKeyword == null) {
					searchClearButton.setVisibility(View.INVISIBLE);
				} else {
					setLabel(searchKeyword.toString());
					
					if (searchKeyword.toString().trim().equals("")) {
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
				// Setting empty text fires the watcher, which calls setLabel(""), so the result
				// list goes back to all visible folders.
				searchEditText.setText("");
			}
		});
		
		searchResultList = (ListView) findViewById(R.id.search_result_list);
		noSearchResultView = (RelativeLayout) findViewById(R.id.no_search_result);
		searchResultAdapter = new FolderAdapter();
		searchResultList.setAdapter(searchResultAdapter);
	}
	
	/**
	 * 加载文件夹列表
	 */
	private void loadFolders(){
		FileGroupSyncRequest request = new FileGroupSyncRequest();
		request.setListener(new RequestCallback(){

			@Override
			public void onStart() {
				
			}

			@Override
			public void onComplete(BaseContent content) {
				// Refresh ends on every response, including failed ones.
				folderList.finishRefresh();
				
				// The list is rebuilt from the local entries before the response is checked. If
				// the request fails, the groups and private folder still appear.
				visibleFolders.clear();
				visibleFolders.addAll(allFolders);
				if(CommonUtils.checkResponseSuccess(content, MoveOrUploadFileActivity.this, false)){
					ArrayList<VisitFileGroupListContent.VisitFileGroupContent> visibleResult = 
							((VisitFileGroupListContent) content).getCanViewFolder();
					if (visibleResult != null) {
						for (VisitFileGroupListContent.VisitFileGroupContent item : visibleResult) {
							if (item != null) {
								// After this loop every server folder carries either READONLY or SERVER. The
								// icon and the returned folder type depend on that.
								if (!item.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_READONLY)) {
									item.setFolder_special(AppConstants.FOLDER_SPECIAL_SERVER);
								}
							}
						}
						// The server folders are appended after the local ones, in the order the
						// response gives them.
						visibleFolders.addAll(visibleResult);
					}
				}
				if (visibleFolders.size() == 0) {
					folderList.setVisibility(View.INVISIBLE);
					emptyHintView.setVisibility(View.VISIBLE);
				} else {
					// The adapter keeps a reference to visibleFolders itself, not a copy. On the
					// empty branch setData is not called, and the list view is hidden instead.
					folderAdapter.setData(visibleFolders);
					folderList.setVisibility(View.VISIBLE);
					emptyHintView.setVisibility(View.INVISIBLE);
				}
			}					
		});
		request.execute2();
	}	
	
	/**
	 * 重置搜索结果
	 */
	private void resetSearch() {
		// This fires the text watcher, which runs setLabel("") and refills searchResults before
		// the search views are hidden.
		searchEditText.setText("");			// 清空输入框内容，搜索条件也跟着清空
		
		// 更新界面显示状态
		beforeSearchLayout.setVisibility(View.VISIBLE);
		searchTitleLayout.setVisibility(View.GONE);
		searchResultList.setVisibility(View.GONE);
		noSearchResultView.setVisibility(View.GONE);

		// 关闭输入法
		CommonUtils.hideKeyboard(MoveOrUploadFileActivity.this, searchEditText);
	}
	
	/**
	 * 搜索列表更新操作
	 */
	private void setLabel(String label) {
		// A null or empty label copies all visible folders. Any other label keeps only the
		// non-null items whose isNameContain(label) is true. If nothing matches, the adapter keeps
		// its previous data, but the list is hidden behind the no-result view.
		if (label == null || label.equals("")) {
			searchResults.clear();
			searchResults.addAll(visibleFolders);
			searchResultAdapter.setData(searchResults);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResultView.setVisibility(View.INVISIBLE);
		} else {
			searchResults.clear();
			for (VisitFileGroupListContent.VisitFileGroupContent item : visibleFolders) {
				if (item != null && item.isNameContain(label)) {
					// 匹配成功则返回给ListView进行显示
					searchResults.add(item);
				}
			}
			if (searchResults.isEmpty()) {
				searchResultList.setVisibility(View.INVISIBLE);
				noSearchResultView.setVisibility(View.VISIBLE);
			} else {
				searchResultAdapter.setData(searchResults);
				searchResultList.setVisibility(View.VISIBLE);
				noSearchResultView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 初始化文件夹列表
	 */
	private void initFolderData(){
		// Called only from onCreate. groupInfos is not cleared here, so a second call would add
		// the groups again.
		allFolders.clear();
		if(userProfile != null){
			groupInfos.addAll(ChatDataManager.getInstance().getMyGroups());
		}
		// 加入群组
		for(GroupInfoContent.GroupInfo group :groupInfos){
			VisitFileGroupListContent.VisitFileGroupContent folder = 
					new VisitFileGroupListContent.VisitFileGroupContent();
			folder.setId(group.getGroup_id());
			folder.setFolder_name(group.getGroup_name());
			// Group folders get GROUP. That gives the no-modify icon and, in select mode, the
			// default upload mode.
			folder.setFolder_special(AppConstants.FOLDER_SPECIAL_GROUP);
			allFolders.add(folder);
		}
		// 加入个人文件夹
		if (moveMode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE) {
			VisitFileGroupListContent.VisitFileGroupContent folder = 
					new VisitFileGroupListContent.VisitFileGroupContent();
			
			folder.setId(AppConstants.PRIVATE_FOLDER_ID);
			folder.setFolder_name("仅我可见");
			folder.setFolder_special(AppConstants.FOLDER_SPECIAL_PRIVATE);
			allFolders.add(folder);
		}

		folderList.addEmptyHintView();
		
		titleRightButton.setVisibility(View.GONE);
		titleLeftText.setText("选择文件夹");
		// The local entries become visible only when this request's callback fills visibleFolders.
		// Until then the adapter has no data and getCount returns 0.
		loadFolders();
	}
	
	/**
	 * 用来显示文件夹列表
	 */
	public class FolderAdapter extends BaseAdapter{
		private ArrayList<VisitFileGroupListContent.VisitFileGroupContent> items;

		public void setData(ArrayList<VisitFileGroupListContent.VisitFileGroupContent> items){
			this.items = items;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// Returns 0 before the first setData, so the list can be attached before any data
			// exists.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. Rows are identified through the item stored in the layout
			// tag instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored in the recycled row's tag, so findViewById runs only when a
			// row is first inflated.
			FolderViewHolder holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.folder_item, null);
				holder = new FolderViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.folder_img);
				holder.nameText = (TextView)convertView.findViewById(R.id.folder_name);
				holder.arrow = (ImageView)convertView.findViewById(R.id.folder_arrow);
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.folder_layout);
				convertView.setTag(holder);
			}else{
				holder = (FolderViewHolder)convertView.getTag();
			}
			VisitFileGroupListContent.VisitFileGroupContent content = 
					(VisitFileGroupListContent.VisitFileGroupContent)getItem(position);
			if (content != null) {
				holder.nameText.setText(content.getFolder_name());
				// Icon rules: GROUP or READONLY means no-modify; PRIVATE means only me; any other folder shows
				// "mine" when its creator is the current user, otherwise the normal icon.
				if(content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_GROUP)
						|| content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_READONLY)){
					holder.icon.setImageResource(R.drawable.folder_forbid_modify);
				}else if(content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_PRIVATE)){
					holder.icon.setImageResource(R.drawable.folder_only_me_visible);
				}else{
					if(content.getCreator_id().equals(userProfile.getId())){
						holder.icon.setImageResource(R.drawable.folder_mine);
					}else{
						holder.icon.setImageResource(R.drawable.folder_normal);
					}
				}
				// The arrow is hidden on every row of this screen.
				holder.arrow.setVisibility(View.INVISIBLE);
				
				// The row is re-tagged with its current item on every bind. A recycled row
				// therefore acts on the folder it now shows, not the one it was inflated for.
				holder.layout.setTag(content);
				holder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VisitFileGroupListContent.VisitFileGroupContent content = 
								(VisitFileGroupListContent.VisitFileGroupContent) v.getTag();
						if (content != null) {
							//重置搜索结果
							resetSearch();
							
							// In move mode the tap sends a move request. In select mode the folder
							// type becomes TYPE_PERSONAL for PRIVATE, stays SERVER or READONLY for
							// those, and is UPLOAD_MODE_DEFAULT for anything else, such as GROUP.
							// Any other mode only closes the search.
							if (moveMode == AppConstants.FILE_ACTION_MOVE) {
								// 移动文件动作
								moveFileToFolder(content);
							} else if (moveMode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE) {
								// 选择文件动作
								String selectedFolderType = 
										content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_PRIVATE) ? AppConstants.TYPE_PERSONAL : 
											(content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_SERVER) ? 
											AppConstants.FOLDER_SPECIAL_SERVER : 
											(content.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_READONLY) ? 
											AppConstants.FOLDER_SPECIAL_READONLY : AppConstants.UPLOAD_MODE_DEFAULT));
								
								Intent intent = new Intent();
								// The caller reads the folder id from EXTRA_UPLOAD_SOURCE and its type
								// from EXTRA_UPLOAD_MODE.
								intent.putExtra(AppConstants.EXTRA_UPLOAD_SOURCE, content.getId());
								intent.putExtra(AppConstants.EXTRA_UPLOAD_MODE, selectedFolderType);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}							
						}						
					}					
				});
			}
			return convertView;
		}
		
		class FolderViewHolder{
			private ImageView icon;
			private TextView nameText;
			private ImageView arrow;
			private RelativeLayout layout;
		}
	}

	private void moveFileToFolder(VisitFileGroupListContent.VisitFileGroupContent toFolder) {
		// The request carries the source id from the intent, the target folder id and the target's
		// folder_special value.
		MoveFileRequest request = new MoveFileRequest(sourceFolderId, toFolder.getId(), toFolder.getFolder_special());
		request.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent content) {
				dismissProgress();
				
				// The activity finishes whether the move succeeds or fails. The caller tells the
				// two apart by RESULT_OK versus RESULT_CANCELED.
				if(CommonUtils.checkResponseSuccess(content, MoveOrUploadFileActivity.this, false)){
					// 移动成功
					CommonUtils.showToast("移动成功", 10);
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					// 移动失败
					CommonUtils.showToast("移动失败", 10);
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
		request.execute2();
	}
	
	@Override
	public void onUserChanged(boolean isLogin) {
		
	}
}
