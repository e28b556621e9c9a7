/*
 * Shows a two-tab screen of a group's files and pictures, and uploads new ones picked from the
 * camera, the album or a file chooser. The indicator tabs and the ViewPager are kept in step by
 * position, because tabTitles and fragmentClasses are filled in the same order. An upload starts
 * from the title bar's right text and goes through a choice dialog and an outside activity. It
 * comes back in onActivityResult, which turns each chosen path into an UploadTask. Tasks run one
 * at a time from uploadQueue. Each finished task copies or renames its local file to a path
 * derived from the returned URL, then inserts the new entry into the matching tab's fragment.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.FilePageFileFragment;
import com.smart.activity.fragment.FilePagePictureFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupFileListContent;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.IndicateTabView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserFileNewActivity extends GroupsBaseActivity {
	public static final String TAG = "UserFileNewActivity";
	public static final int REQUEST_CODE_FIRST = 1;
	public static final int REQUEST_CODE_SECOND = 2;
	/**
	 * Tab titles. A title's position in tabTitles is also its page index in the pager, so
	 * tabTitles.indexOf(TYPE_PIC) gives the picture page, 1.
	 */
	public static final String TYPE_FILE = "文件";
	public static final String TYPE_PIC = "图片";
	
	private TextView titleRightText;
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;
	private ViewPager viewPager;
	private IndicateTabView tabIndicator;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Set by takePhoto before the camera starts and read back when request code 15 returns, since
	 * the path is not taken from the result intent.
	 */
	private String cameraImagePath = "";
	/**
	 * The head of the list is the running upload; tasks behind it wait until the head removes
	 * itself in onPostExecute.
	 */
	public ArrayList<UploadTask> uploadQueue = new ArrayList<UploadTask>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_file_new);
		initViews();
	}
	
	private void initViews(){
		LinearLayout bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if(bottomDivider!=null){
			bottomDivider.setVisibility(LinearLayout.INVISIBLE);
		}
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText(R.string.file);
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText(R.string.upload);
		titleRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The choice dialog opens only when checkProfessionalAccess returns true.
				if(CommonUtils.checkProfessionalAccess(UserFileNewActivity.this,null)){
					showChooseDialog();// 上传选择
				}
			}
		});
		tabIndicator = (IndicateTabView) findViewById(R.id.file_page_indicate_tab);
		tabTitles.add(TYPE_FILE);
		tabTitles.add(TYPE_PIC);
		tabIndicator.addTabs(tabTitles);
		tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String tabString) {
				// Maps the tab title back to its index, which matches the pager page because both
				// lists were filled in the same order.
				selectTab(tabTitles.indexOf(tabString));
			}
		});
		
		viewPager = (ViewPager) findViewById(R.id.file_page);
		restoreConnection();
	}
	
	public void selectTab(int tabIndex) {
		// Skips setCurrentItem when the indicator already reports this index as selected.
		if (tabIndex != tabIndicator.getCurSelectTab()) {
			viewPager.setCurrentItem(tabIndex, true);
		}
	}
	
	public void restoreConnection() {
		// Order must match tabTitles: page 0 is the file list and page 1 the picture list, as
		// onPageSelected and the upload code look pages up by title index.
		fragmentClasses.add(FilePageFileFragment.class);
		fragmentClasses.add(FilePagePictureFragment.class);
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(),viewPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
			@Override
			public BaseFragment createFragment(int index) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment f, int index) {
				f.bindData(UserFileNewActivity.this, null, index, pagerAdapter);
			}

			@Override
			public void onPageSelected(int index) {
				tabIndicator.selectTab(tabTitles.get(index));
			}
		});
		pagerAdapter.setItems(fragmentClasses);
		viewPager.setAdapter(pagerAdapter);
		// The first page, the file list, is shown on entry.
		pagerAdapter.selectTab(0);
	}
	
	public int getCurrentTab() {
		return tabIndicator.getCurSelectTab();
	}
	
	public String getCurrentTabString() {
		return tabIndicator.getCurSelectTabString();
	}
	
	@Override
	public void onUserChanged(boolean result) {}
	
	public void showChooseDialog() {
		ArrayList<String> menuNameList = new ArrayList<String>();
		menuNameList.add("相机");
		menuNameList.add("从相册选择");
		menuNameList.add("附件");
		menuNameList.add("取消");
		final CharSequence[] items = menuNameList.toArray(new CharSequence[menuNameList.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(UserFileNewActivity.this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selItem = items[item];
				// Items are matched by their text. The fourth entry matches no branch, so choosing
				// it only dismisses the dialog.
				if (selItem.equals("相机")) {
					takePhoto();
				} else if (selItem.equals("从相册选择")) {
					chooseFromAlbum();
				} else if (selItem.equals("附件")) {
					ActivityNavigator.startFileChooser(UserFileNewActivity.this);
				}
			}
		});
		builder.setTitle("请选择");
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void takePhoto() {
		// The current time in milliseconds names the file, so each shot gets a new path under
		// IMAGE_DIR.
		cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File uriFile = new File(cameraImagePath);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uriFile));
		// Request code 15 is the one onActivityResult matches to handle the captured photo.
		startActivityForResult(i, 15);
	}
	
	public void chooseFromAlbum() {
		// 17 is the request code onActivityResult uses to read the list of selected photos.
		ActivityNavigator.startPhotoSelector(UserFileNewActivity.this,false,17);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 15 && resultCode == RESULT_OK) {
			// The capture is first turned into a temporary upload image, and a null or empty path
			// from that step queues nothing. fromAlbum is false, so this temp file is renamed
			// after upload rather than copied.
			String tempImagePath = CommonUtils.createTempUploadImage(cameraImagePath);
			if (tempImagePath != null && ! tempImagePath.equals("")) {
				addUploadTask(tempImagePath, "", "pic", false);
			}
		} else if (requestCode == 17 && resultCode == RESULT_OK) {
			@SuppressWarnings("rawtypes")
			List photoSelected = (List) data.getExtras().getSerializable("key_photos");
			for (String path : (List<String>) photoSelected) {
				addUploadTask(path, "", "pic", true);
			}
		} else if(requestCode == 31 && resultCode == RESULT_OK){
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String realName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// A missing or empty path ends handling with no upload.
			if(fileName==null||fileName.equals("")){
				return;
			}
			// Image files chosen as attachments still go up as pic with no title, so they land in
			// the picture tab. Other files use type files and keep their display name as the
			// title.
			if(CommonUtils.isImageFile(fileName)){
				addUploadTask(fileName,"","pic",true);
			}else{
				addUploadTask(fileName,realName,"files",true);
			}
		} else if (requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE && resultCode == RESULT_OK) {
			// Passed on to the fragment now shown in the pager, which handles this request.
			pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Uploads run one after another; a new task starts at once only when the queue was empty
	public void addUploadTask(String path, String title, String type, boolean fromAlbum) {
		// For example, adding A makes the size 1 and A runs. Adding B makes it 2 and B waits. When
		// A finishes it removes itself, leaving B at index 0, which is then started.
		UploadTask uploadTask = new UploadTask(path, title, type, fromAlbum);
		uploadQueue.add(uploadTask);
		if (uploadQueue.size() == 1) {
			uploadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Each instance uploads one file and then registers it with the server, showing a
	 * non-cancellable progress dialog while it runs. An AsyncTask runs only once, so addUploadTask
	 * builds a new one for each file.
	 */
	public class UploadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private String filePath;
		private String title;
		private String type;			//	pic: 图片; files:文件
		/**
		 * When true the local file is copied after a successful upload; when false it is renamed.
		 */
		private boolean fromAlbum;
		private UploadFileContent uploadContent;
		private UploadFileResultContent uploadResult;

		UploadTask(String path, String title, String type, boolean fromAlbum) {
			this.filePath = path;
			this.title = title;
			this.type = type;
			this.fromAlbum = fromAlbum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(UserFileNewActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on BaseRequest.executor. The second request uses the URL, size and dimensions
			// returned by the first. If the first check fails, addToGroupOrP2P is never called and
			// uploadContent stays null.
			uploadResult = ServerApi.uploadFile(type,filePath, null);
			if (CommonUtils.checkResponseSuccess(uploadResult, UserFileNewActivity.this, false)) {
				uploadContent = ServerApi.addToGroupOrP2P(currentUser.getId(), currentUser.getToken(), uploadResult.getData().getUrl(), uploadResult.getData().getWidth(), uploadResult.getData().getHeight(), uploadResult.getData().getSize(), false, "", false,type,title);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is closed before any result handling, on success and on failure alike.
			progressDialog.cancel();
			//	上传成功
			if (CommonUtils.checkResponseSuccess(uploadContent, UserFileNewActivity.this, false)) {
				CommonUtils.showToast("上传成功", 10);
				// The local file is placed at a path derived from the returned URL:
				// toRelativeLinkPath for pictures, buildFallbackCachePath for other files.
				if(type.equals("pic")){
					if (fromAlbum) {
						CommonUtils.copyFile(filePath, CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl()));
					} else {
						CommonUtils.renameFile(filePath, CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl()));
					}
				}else{
					if (fromAlbum) {
						CommonUtils.copyFile(filePath, CommonUtils.buildFallbackCachePath(uploadResult.getData().getUrl()));
					} else {
						CommonUtils.renameFile(filePath, CommonUtils.buildFallbackCachePath(uploadResult.getData().getUrl()));
					}
				}
				// Builds the list entry from the current user, the returned URL and the new id
				// from the second response, so the tab can show it without reloading.
				GroupFileListContent.GroupFileContent content = new GroupFileListContent.GroupFileContent();
				content.setUser_id(currentUser.getId());
				content.setAvatar(currentUser.getAvatar());
				content.setNickname(currentUser.getNickname());
				content.setFile_url(uploadResult.getData().getUrl());
				content.setType(type);
				content.setTitle(title);
				content.setId(uploadContent.getData().getId());
				if(type.equals("pic")){
					// When getFragment gives null for that page, the entry is simply not added.
					FilePagePictureFragment fragment = (FilePagePictureFragment) pagerAdapter.getFragment(tabTitles.indexOf(TYPE_PIC));
					if(fragment != null){
						boolean skipAdd = false;
						// While the file tab is selected and the picture fragment holds no
						// pictures, the new picture is not inserted; in every other case it is
						// added.
						if(tabIndicator.getCurSelectTab()==tabTitles.indexOf(TYPE_FILE)){
							if (!fragment.hasPictures() && type.equals("pic")) {
								skipAdd = true;
							}
						}
						if (!skipAdd) {
							fragment.addPicture(content);
						}
					}
				}else{
					FilePageFileFragment fragment = (FilePageFileFragment) pagerAdapter.getFragment(tabTitles.indexOf(TYPE_FILE));
					if(fragment != null){
						fragment.addFile(content);
					}
				}
			} else {
				CommonUtils.showToast("上传失败", 10);
			}
			// Runs on success and on failure, so one failed upload does not stall the tasks queued
			// behind it.
			uploadQueue.remove(this);
			if (!uploadQueue.isEmpty()) {
				uploadQueue.get(0).executeOnExecutor(BaseRequest.executor);
			}
		}
	}
}
