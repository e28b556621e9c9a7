/*
 * Asks the server for a new download id for one group file on a background executor, with a
 * non-cancelable progress dialog shown meanwhile. On a successful response the new id is written
 * into the same file object, so anything holding that object sees the new link, and a toast
 * confirms it.
 */
package com.smart.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.smart.content.GroupFileListContent;
import com.smart.content.RefreshFileIdResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class FileLinkRefresher {

	private GroupFileListContent.GroupFileContent file = null;

	private Context context;

	public FileLinkRefresher(Context context,GroupFileListContent.GroupFileContent contentFile) {
		this.file = contentFile;
		this.context = context;
	}

	public void refresh() {

		// A null file means refresh() does nothing at all: no dialog and no request.
		if (file != null) {
			new RefreshTask().executeOnExecutor(BaseRequest.executor);

		}
	}

	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		private RefreshFileIdResultContent refreshResult = null;
		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile u = UserSession.getCurrentUser();
			// With no signed-in user no request is made, and refreshResult stays null for
			// onPostExecute.
			if (u != null) {
				refreshResult = ServerApi.renewDownloadId(u.getId(), u.getToken(), file.getId());
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(context, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.cancel();
			if (CommonUtils.checkResponseSuccess(refreshResult, null, false)){
				file.setDownload_id(refreshResult.getData());
				CommonUtils.showToast("重置文件下载链接成功", 10);
			}

		}

	}

}
