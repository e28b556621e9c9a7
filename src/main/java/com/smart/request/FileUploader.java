/*
 * Uploads a list of file items, registers them with the server and then reports back through
 * UploadListener. start runs an UploadTask on BaseRequest's shared pool. In the background, each
 * item with an empty url is uploaded one at a time and gets its url, size and dimensions, and its
 * local file is moved or copied according to its type. All items still lacking a file id are then
 * registered in one batch call, and the returned ids are matched back by url. The listener's
 * callbacks run on the main thread.
 */
package com.smart.request;

import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.smart.base.CommonUtils;
import com.smart.base.CommonUtils.NonEmptyValueFilter;
import com.smart.base.UserSession;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UploadServerFileContent;
import com.smart.content.UploadServerFileContent.UploadServerFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class FileUploader {
	private UserProfile profile;
	private ArrayList<FileItemContent> files = null;

	public interface UploadListener {
		void onUploadStart();

		void onUploadSuccess(ArrayList<FileItemContent> files);

		void onUploadFailed();
	}

	private UploadListener listener = null;
	/**
	 * Passed to ServerApi.uploadFile for each upload, so it must be set with setHandler before
	 * start for it to be used.
	 */
	private Handler handler;

	public FileUploader(ArrayList<FileItemContent> files,
			UploadListener listener) {
		this.files = files;
		this.listener = listener;
		profile = UserSession.getCurrentUser();
	}

	public void start() {
		new UploadTask().executeOnExecutor(BaseRequest.executor);
	}

	/**
	 * For each server result, the first item whose url equals the result's url takes that result's
	 * file id; items with no match keep an empty id.
	 */
	private void applyServerFileIds(
			ArrayList<UploadServerFileResultContent> files) {
		for (UploadServerFileResultContent resultConetnt : files) {
			for (FileItemContent file : this.files) {
				if (resultConetnt.getFile_url().equals(file.getFile_url())) {
					file.setFile_id(resultConetnt.getFile_id());
					break;
				}
			}
		}
	}

	/**
	 * Types "1" and "2" rename the local file to a path built from the server url, and type "3"
	 * copies it to a fallback cache path. Any other type leaves the file where it is.
	 */
	private void saveByType(String pathType, String localPath, String recordID) {
		if (pathType.equals("1")) {
			CommonUtils.renameFile(localPath,
					CommonUtils.toRelativeLinkPath(recordID));
		} else if (pathType.equals("2")) {
			CommonUtils.renameFile(localPath,
					CommonUtils.buildDownloadPath(recordID));
		} else if (pathType.equals("3")) {
			CommonUtils.copyFile(localPath,
					CommonUtils.buildFallbackCachePath(recordID));
		}
	}

	public class UploadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			listener.onUploadStart();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onUploadResult(result);
		}

		protected void onUploadResult(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				listener.onUploadSuccess(files);
			} else {
				listener.onUploadFailed();
			}

		}

		/**
		 * A failed or incomplete server reply ends the run with false at once, and items already
		 * updated stay updated. For example, with three pending items where the second reply is
		 * not "TRUE", the first item keeps its url. A later start then uploads only the second and
		 * third items, because the first item's url is no longer empty.
		 */
		protected Boolean uploadAll(Void... params) {
			// upload files that have no url yet
			for (FileItemContent item : files) {
				if (item.getFile_url().equals("")) {
					UploadFileResultContent resultContent = ServerApi
							.uploadFile(item.getShowType(), item.getFile_path(),
									handler);
					if (resultContent == null)
						return false;
					if (!resultContent.getResult().equals("TRUE"))
						return false;
					if (resultContent.getData() == null)
						return false;

					item.setFile_url(resultContent.getData().getUrl());
					item.setHeight("" + resultContent.getData().getHeight());
					item.setWidth("" + resultContent.getData().getWidth());
					item.setSize(resultContent.getData().getSize());

					saveByType(item.getType(), item.getFile_path(), resultContent
							.getData().getUrl());

				}
			}

			// register files that have no server id yet
			ArrayList<FileItemContent> needFetchFiles = new ArrayList<FileItemContent>();
			for (FileItemContent item : files) {
				if (item.getFile_id().equals("")) {
					needFetchFiles.add(item);
				}
			}

			if (!needFetchFiles.isEmpty()) {
				UploadServerFileContent resultServerContent = ServerApi
						.batchCreateFiles(profile.getId(), profile.getToken(),
								JSON.toJSONString(needFetchFiles,
										new NonEmptyValueFilter()));
				if (resultServerContent == null)
					return false;
				if (!resultServerContent.getResult().equals("TRUE"))
					return false;
				if (resultServerContent.getData() == null)
					return false;

				applyServerFileIds(resultServerContent.getData());
			}

			return true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return uploadAll(params);
		}

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
