/*
 * Submits a group of profile entries for the signed-in user in one background request, with a
 * non-cancelable progress dialog shown meanwhile. The tag list is joined into one string before
 * being sent through ServerApi.changeTaskDates. On a successful response, the listener, if set, is
 * told true and AppConstants.profileUpdated is raised. Otherwise it is told false and a toast
 * appears. In both cases the listener gets back the same name, value, category and tag list the
 * task was built with.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.smart.content.BaseContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import java.util.ArrayList;

/**
 * 
 * 保存个人信息的task
 *
 */
public class ProfileSaveTask extends
		AsyncTask<Void, Void, Void> {

	private Activity activity;
	private String name = null;
	private String category = null;
	private String value = null;
	private String content = "";
	private String remark = null;
	private ArrayList<String> tags = null;
	private BaseContent response;
	private ProgressDialog progressDialog = null;

	private OnSaveListener listener = null;

	public ProfileSaveTask(Activity activity, String name, String value,
			String category, String content, ArrayList<String> tags,
			String remark, OnSaveListener listener) {
		this.activity = activity;
		this.name = name;
		this.category = category;
		this.value = value;
		this.content = content;
		this.tags = tags;
		this.remark = remark;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return submitProfile(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onSubmitResult(result);
	}

	protected Void submitProfile(Void... params) {

		// With no signed-in user, no request is made and response stays null.
		UserProfile user = UserSession.getCurrentUser();
		if (user != null) {
			response = ServerApi.changeTaskDates(user.getId(),
					user.getToken(), name, value ,category, content, joinTags(),remark);
		}
		return null;
	}

	/**
	 * 获取标签list的字符串
	 */
	private String joinTags() {
		// Joins with '|' and no trailing separator, e.g. [a, b, c] gives a|b|c; an empty list
		// gives an empty string and a null list gives null.
		StringBuilder builder = null;
		if (tags != null) {
			builder = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				builder.append(tags.get(i));
				if (i != tags.size() - 1) {
					builder.append("|");
				}
			}
		}
		return builder != null ? builder.toString() : null;
	}

	/**
	 * Cancels the dialog created in onPreExecute, so the task must be started through execute for
	 * that dialog to exist.
	 */
	protected void onSubmitResult(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();

		if (CommonUtils.checkResponseSuccess(response,
				activity, false)) {
			if (listener != null) {
				listener.onSaveResult(true, name, value, category, tags);
			}
			
			// Set only on success and never cleared in this class.
			AppConstants.profileUpdated = true;
		} else {
			if (listener != null) {
				listener.onSaveResult(false, name, value, category, tags);
			}
			CommonUtils.showToast("",
					10);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = DialogUtils.createTitledDialog(
				activity, "");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * 
	 * 通知保存结果
	 *
	 */
	public interface OnSaveListener {
		public void onSaveResult(boolean success, String name, String value,
				String category, ArrayList<String> tags);
	}

}
