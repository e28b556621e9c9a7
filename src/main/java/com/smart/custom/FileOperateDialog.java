/*
 * Shows a centered action sheet for one shared file or picture and carries out the chosen action.
 * The constructor stores the file, the optional folder group and the deletion listener and takes
 * the current user from the session. setupViews then decides whether delete and move are allowed,
 * inflates the picture or the file layout by file type, and wires each button. Every button
 * dismisses the sheet first. Delete starts a DeleteFileTask on the shared request executor, which
 * calls the server in the background and on success tells OnFileDeletedListener which layout the
 * delete came from.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.FileOpenManager;
import com.smart.base.ImageDownloader;
import com.smart.base.UserSession;
import com.smart.base.ActivityNavigator;
import com.smart.content.BaseContent;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.List;

public class FileOperateDialog extends Dialog {

	private Activity activity;
	private GroupFileListContent.GroupFileContent file;
	/**
	 * Folder group being browsed. It is null with the three-argument constructor, and that
	 * switches both the permission check and the delete request to the file's source group or
	 * peer.
	 */
	private VisitFileGroupListContent.VisitFileGroupContent visitFileGroup;
	private OnFileDeletedListener listener;
	private UserProfile user;

	private RelativeLayout downloadOrOpenButton;
	private RelativeLayout showWebButton;
	private RelativeLayout transmitButton;
	private RelativeLayout deleteButton;
	private RelativeLayout moveFolderButton;
	private RelativeLayout picTransmitButton;
	private RelativeLayout picSaveGalleryButton;
	private RelativeLayout picDeleteButton;
	private RelativeLayout picMoveFolderButton;
	private RelativeLayout cancelButton;
	private TextView  downloadOrOpenText;
	
	Window window = null;
	
	/**
	 * Use when the file is shown inside a folder group; that group then decides who may delete or
	 * move the file and which server call deletes it.
	 */
	public FileOperateDialog(Activity activity, GroupFileListContent.GroupFileContent file,
							 VisitFileGroupListContent.VisitFileGroupContent group, OnFileDeletedListener listener) {
		super(activity, R.style.dialog);
		
		this.activity = activity;
		this.file = file;
		this.visitFileGroup = group;
		this.listener = listener;
		this.user = UserSession.getCurrentUser();
		setupViews();
	}
	
	/**
	 * Use for files outside a folder group; permission then rests on being the uploader or on the
	 * role in the file's source group.
	 */
	public FileOperateDialog(Activity activity, GroupFileListContent.GroupFileContent file, OnFileDeletedListener listener) {
		super(activity, R.style.dialog);
		
		this.activity = activity;
		this.file = file;
		this.listener = listener;
		this.user = UserSession.getCurrentUser();
		setupViews();
	}

	/**
	 * 是否可以管理文件
	 */
	private boolean canManageFile() {
		// Goes by the folder's special mode. Everyone-mode grants any user. Group-mode needs a
		// group-user record with a nonzero role. Creator-mode needs the user to be the folder's
		// creator. Any other mode, or no group at all, gives false.
		if (visitFileGroup != null) {
			if (visitFileGroup.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_EVERYONE)) {
				return true;
			} else if (visitFileGroup.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_GROUP)) {
				GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(visitFileGroup.getId(), user.getId());
				if (groupUser != null && groupUser.getUser_role() != 0) {
					return true;
				}
			} else if (visitFileGroup.getFolder_special().equals(AppConstants.FOLDER_SPECIAL_CREATOR)) {
				if (visitFileGroup.getCreator_id().equals(user.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Must run after the fields are set, because both the permission check and the layout choice
	 * read file, visitFileGroup and user.
	 */
	private void setupViews() {

		// 能否删除文件, true用户是文件上传者或者操作者是文件夹的创建者或者拥有者或者是群主, false无法删除
		boolean enableDelete = user != null ? user.getId().equals(file.getUser_id()) : false;
		
		// Inside a folder group the uploader check can be widened. A project entry with the same
		// id grants access if its owner list contains the user or its creator is the user; failing
		// that, canManageFile decides.
		if (visitFileGroup != null) {
			List<ProjectListContent.ProjectItemContent> list = ChatDataManager.getInstance().getProjectList();
			for (ProjectListContent.ProjectItemContent proItem : list) {
				if (visitFileGroup.getId().equals(proItem.getId())) {
					// 创建项目的 || 项目拥有者
					if (proItem.getOwner_uids().contains(user.getId()) || proItem.getUser_id().equals(user.getId())) {
						enableDelete = true;
						// Stops at the first project that grants access. A project with the same
						// id that does not grant it lets the loop go on over the rest.
						break;
					}
				}
			}
			if (!enableDelete) {
				enableDelete = canManageFile();
			}
		}
		// Outside a folder group, a file shared from a group (nonempty from_group_id) can still be
		// deleted by a group user with a nonzero role. An empty id leaves only the uploader check.
		if (visitFileGroup == null && !enableDelete
				&& !file.getFrom_group_id().equals("")) {
			GroupInfoContent.GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(file.getFrom_group_id(), user.getId());
			if (groupUser != null && groupUser.getUser_role() != 0) {
				enableDelete = true;
			}
		}
		
		// Pictures get a layout with forward, save to gallery, move and delete. Every other type
		// gets the file layout with open or download, forward, web preview, move and delete.
		if (file.getType().equals("pic")) {
			setContentView(R.layout.dialog_operate_pic);
			
			picTransmitButton = (RelativeLayout) this.findViewById(R.id.pic_transmit_btn);
			picTransmitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					TransmitDialog transmitDialog = new TransmitDialog(activity, file);
					transmitDialog.show();
				}
			});

			picSaveGalleryButton = (RelativeLayout) this.findViewById(R.id.pic_save_gallery_btn);
			picSaveGalleryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// The downloader is built with the picture URL and is not kept.
					new ImageDownloader(activity, file.getFile_url());
				}
			});
			
			picMoveFolderButton = (RelativeLayout) this.findViewById(R.id.pic_move_folder_btn);
			picMoveFolderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					ActivityNavigator.startMoveOrUploadFile(activity, AppConstants.FILE_ACTION_MOVE, file.getId(), "");
				}
			});
			
			picDeleteButton = (RelativeLayout) this.findViewById(R.id.pic_delete_btn);
			picDeleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// false marks the delete as coming from the picture layout; the listener
					// receives it as fromFileList.
					DeleteFileTask getGroupTask = new DeleteFileTask(file, false);
					getGroupTask.executeOnExecutor(BaseRequest.executor);
				}
			});
			
			cancelButton = (RelativeLayout) this.findViewById(R.id.cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// Without permission, delete and move are hidden rather than disabled, so the sheet
			// shows only the remaining actions.
			if (enableDelete == false) {
				picDeleteButton.setVisibility(View.GONE);
				picMoveFolderButton.setVisibility(View.GONE);
			}
		} else {
			setContentView(R.layout.dialog_operate_file);
			
			downloadOrOpenButton = (RelativeLayout) this.findViewById(R.id.file_download_or_open_btn);
			downloadOrOpenButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					FileOpenManager.getInstance().openFile(file.getFile_url(), file.getTitle());
				}
			});
			
			transmitButton = (RelativeLayout) this.findViewById(R.id.file_transmit_btn);
			transmitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					TransmitDialog transmitDialog = new TransmitDialog(activity, file);
					transmitDialog.show();
				}
			});
			
			deleteButton = (RelativeLayout) this.findViewById(R.id.file_delete_btn);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// true tells the listener the delete came from the file layout.
					DeleteFileTask getGroupTask = new DeleteFileTask(file, true);
					getGroupTask.executeOnExecutor(BaseRequest.executor);
				}
			});
			
			cancelButton = (RelativeLayout) this.findViewById(R.id.cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			showWebButton = (RelativeLayout) this.findViewById(R.id.file_show_web_btn);
			showWebButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					FileOpenManager.getInstance().previewOfficeFile(file.getFile_url(), file.getId());
				}
			});
			
			moveFolderButton = (RelativeLayout) this.findViewById(R.id.file_move_folder_btn);
			moveFolderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					ActivityNavigator.startMoveOrUploadFile(activity, AppConstants.FILE_ACTION_MOVE, file.getId(), "");
				}
			});
			
			downloadOrOpenText = (TextView)this.findViewById(R.id.file_download_or_open_text);
			
			if (enableDelete == false) {
				deleteButton.setVisibility(View.GONE);
				moveFolderButton.setVisibility(View.GONE);
			}
			// The label depends on whether FileOpenManager sees the URL as local. The click always
			// calls openFile with the same URL and title either way.
			if (FileOpenManager.getInstance().isLocalFile(file.getFile_url())) {
				downloadOrOpenText.setText("\u6253\u5f00");
			} else {
				downloadOrOpenText.setText("\u4e0b\u8f7d");
			}
			
			// Web preview is offered only for URLs that CommonUtils classifies as documents.
			if (CommonUtils.isDocumentFile(file.getFile_url())) {
				showWebButton.setVisibility(View.VISIBLE);
			} else {
				showWebButton.setVisibility(View.GONE);
			}
		}

		// Sizing runs after setContentView, so it applies to the inflated layout. Width is 90% of
		// the screen width, e.g. 1080 px gives 972 px.
		window = this.getWindow();   
		// 获得窗口属性   
		WindowManager.LayoutParams lp = window.getAttributes();    
		// 设置窗口的对齐属性   
		window.setGravity(Gravity.CENTER);  
		// 获得屏幕分辨率宽度   
		int screenWidth = CommonUtils.getScreenWidthMinusDp(activity, 0);
		// 设置窗口宽度为屏幕分辨率的90%   
		lp.width = (int)(screenWidth * 0.9F);  
		// 重新设置窗口属性   
		window.setAttributes(lp);  
		
		// The back key and a tap outside both close the sheet without any action.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	public interface OnFileDeletedListener {
		
		public void onDeleted(boolean fromFileList, GroupFileListContent.GroupFileContent file);
	}
	
    /**
     * Sends the delete request off the main thread. It reads visitFileGroup, user, activity and
     * listener from the enclosing dialog, which is already dismissed when the task starts.
     */
    public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
        
    	private GroupFileListContent.GroupFileContent file;
    	private boolean isFileList;
    	private BaseContent result;
    	private ProgressDialog progressDialog;
    	
    	DeleteFileTask(GroupFileListContent.GroupFileContent file, boolean isFileList) {
    		this.file = file;
    		this.isFileList = isFileList;
        }

        @Override
        protected Void doInBackground(Void... param) {
        	// Picks the endpoint in the same order as the permission check: the folder group
        	// first, then the source group id with true, otherwise the peer user id with false.
        	if (visitFileGroup != null) {
        		result = ServerApi.deleteFiles(user.getId(), 
        				user.getToken(), visitFileGroup.getId(), 
        				visitFileGroup.getFolder_special(), file.getId());
        	} else if (!file.getFrom_group_id().equals("")) {
        		result = ServerApi.deleteFilesFromSource(user.getId(), user.getToken(), 
        				file.getFrom_group_id(), true, file.getId());
        	} else  {
        		result = ServerApi.deleteFilesFromSource(user.getId(), user.getToken(), 
        				file.getP2p_another_uid(), false, file.getId());
        	}
            // The response is kept in result rather than returned, so that onPostExecute can check
            // it.
            return null;
        }
        
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Progress is shown on the activity because this sheet was dismissed before the task
        	// began. Making it non-cancelable keeps it open for the whole request.
        	progressDialog = DialogUtils.createTitledDialog(activity, "\u63d0\u4ea4\u4e2d...");
        	progressDialog.setCancelable(false);
			progressDialog.show();
    	}

        protected void onPostExecute(Void v) {
        	super.onPostExecute(v);
        	progressDialog.cancel();
        	// On success a toast is shown and then the listener, if set, gets the layout flag and
        	// the file; on failure only a toast is shown.
        	if (CommonUtils.checkResponseSuccess(result, activity, false)) {
        		CommonUtils.showToast("\u5220\u9664\u6210\u529f", 10);
        		if (listener != null) {
        			listener.onDeleted(isFileList, file);
        		}
        	} else {
        		CommonUtils.showToast("\u5220\u9664\u5931\u8d25", 10);
        	}
        }
    }
}
