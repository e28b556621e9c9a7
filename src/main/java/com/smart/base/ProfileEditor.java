/*
 * Changes one field of the signed-in user's profile on the server from a background task, with a
 * non-cancelable progress dialog shown meanwhile. For the avatar field, value is a local image
 * path: the image is uploaded first and the returned URL is sent in its place, while other fields
 * send value as given. On success, an avatar or nickname change is also written to ChatDataManager
 * keyed by extra, and the listener receives the field with its final value. On failure, a toast is
 * shown and the failure callback fires.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.smart.content.BaseContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

/**
 * 
 * 编辑个人资料
 *
 */
public class ProfileEditor {
	/**
	 * Server field names; field is matched against these with equals.
	 */
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_TITLE = "title";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHONE = "phoneno";
	public static final String KEY_QQ = "QQ";
	public static final String KEY_WEIXIN = "weixin";

	private Activity activity;
	private OnFieldUpdateListener listener = null;
	/** 需要修改的域名,对应到服务器上的字段名称 */
	private String field;
	/** 需要更改的字段值 */
	private String value;
	/** 扩展字段 */
	private String extra;

	/**
	 * field must be non-null, because both the worker and main threads call field.equals.
	 */
	public ProfileEditor(Activity activity, String field, String value, String extra,
			OnFieldUpdateListener listener) {
		this.activity = activity;
		this.field = field;
		this.value = value;
		this.extra = extra;
		this.listener = listener;
	}

	public void startUpdate() {
		UpdateTask task = new UpdateTask();
		// Runs on the shared request executor instead of AsyncTask's default one.
		task.executeOnExecutor(com.smart.request.BaseRequest.executor);
	}

	public class UpdateTask extends AsyncTask<Void, Void, Void> {

		private BaseContent response;
		private ProgressDialog progressDialog;
		/**
		 * Set only for avatar updates and read again in onUpdateResult to rename the local file
		 * and report the URL.
		 */
		private UploadFileResultContent uploadResult;

		@Override
		protected Void doInBackground(Void... params) {
			return uploadAndUpdate(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onUpdateResult(result);
		}

		/**
		 * With no signed-in user, or a failed avatar upload, no change request is sent and
		 * response stays unset.
		 */
		protected Void uploadAndUpdate(Void... params) {

			UserProfile user = UserSession.getCurrentUser();
			if (user != null) {
				if (field.equals(KEY_AVATAR)) {
					// 上传图片
					uploadResult = ServerApi.uploadFile("",
							value, (Handler) null);

					if (CommonUtils
							.checkResponseSuccess(
									uploadResult, null, false)
							&& uploadResult.getData() != null) {
						response = ServerApi.changeUserInfo(user.getId(),
								user.getToken(), user.getCom_info().getId(), field,
								uploadResult.getData().getUrl(), extra);
					}
				} else {
					response = ServerApi.changeUserInfo(user.getId(),
							user.getToken(), user.getCom_info().getId(), field, value, extra);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(activity, "");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected void onUpdateResult(Void result) {
			// Calls the base onPostExecute, because the overriding onPostExecute only forwards
			// here.
			super.onPostExecute(result);
			progressDialog.cancel();

			if (CommonUtils.checkResponseSuccess(response, activity,
					false)) {
				if (field.equals(KEY_AVATAR)) {
					// Moves the uploaded local image to the path derived from its new URL, then
					// replaces value with that URL so the listener receives the remote address
					// rather than the local path.
					String destFilePath = CommonUtils.toRelativeLinkPath(uploadResult
							.getData().getUrl());
					CommonUtils.renameFile(value, destFilePath);
					ChatDataManager.getInstance().setUserAvatar(extra,
							uploadResult.getData().getUrl());
					value = uploadResult.getData().getUrl();
				}else if(field.equals(KEY_NICKNAME)){
					ChatDataManager.getInstance().setUserNickname(extra, value);
				}
				
				if (listener != null) {
					listener.onFieldUpdated(field, value);
				}
			} else {
				CommonUtils.showToast("", 10);
				if (listener != null) {
					listener.onFieldUpdateFailed(field, value);
				}
			}
		}
	}

	// =========================== Setters and getters ================================

	public void setListener(OnFieldUpdateListener listener) {
		this.listener = listener;
	}

	public OnFieldUpdateListener getListener() {
		return listener;
	}

	// =========================== Interface section ================================

	/**
	 * 更新数据的回调
	 * 
	 *
	 */
	public interface OnFieldUpdateListener {

		/**
		 * 更新成功回调
		 * 
		 * @param field
		 *            需要更新的数据字段
		 * @param value
		 *            需要更新的值
		 */
		public void onFieldUpdated(String field, String value);

		/**
		 * 更新失败回调
		 * 
		 * @param field
		 *            需要更新的数据字段
		 * @param value
		 *            需要更新的值
		 */
		public void onFieldUpdateFailed(String field, String value);
	}
}
