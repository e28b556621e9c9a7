/*
 * Fetches an analysis summary from the server in the background and hands it to a caller-supplied
 * callback on the UI thread. onPreExecute signals the start, doInBackground picks the group or
 * one-to-one request by whether ownerId is empty, and onPostExecute routes the stored response
 * through showResult. When type is 1 and the request succeeds, the summary is also saved to
 * ChatDataManager before the callback sees it.
 */
package com.smart.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.smart.content.AnalyseDetailContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

/**
 *获取摘要
 * 
 */
public class AnalyseDetailTask extends AsyncTask<Void, Void, Void> {
    private Activity activity = null;
    private String fileId = "";
    private String fileName = "";
    private String fileKey = "";
    private String ownerId = "";
    private int type;
    private ProgressDialog progressDialog = null;

    // 回调接口
    private AnalyseDetailCallback callback = null;
    private AnalyseDetailContent detailResult;

    private UserProfile currentUser = null;

    public AnalyseDetailTask(Activity activity, String fileId, String fileName,
                             String fileKey, String ownerId, int type, AnalyseDetailCallback callback) {
        super();
        this.activity = activity;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileKey = fileKey;
        this.ownerId = ownerId;
        this.type = type;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The user is kept in a field because showResult needs its id again on the UI thread to
        // decide whether the summary is the current user's own.
        currentUser = UserSession.getCurrentUser();
        // ownerId must be non-null; an empty string selects the group request, and any other value
        // asks for that owner's analysis.
        if (ownerId.equals("")) { //群摘要，群文件摘要
            detailResult = ServerApi.getGroupAnalysis(currentUser.getId(),
                    currentUser.getToken(), fileId, fileName, fileKey, 30, type);
        } else { //1对1摘要
            detailResult = ServerApi.getGroupUserAnalysis(currentUser.getId(),
                    currentUser.getToken(), fileId, fileName, fileKey,
                    ownerId, 30, type);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    /**
     * 显示拉取的结果
     * @param result
     */
    protected void showResult(Void result) {
        boolean success;
        // When the check fails or the response has no data, the callback still fires, with null.
        success = CommonUtils.checkResponseSuccess(detailResult, activity, false);

        if (success && detailResult.getData() != null) {
        	//type为1时进行本地缓存保存
            if (type == 1) {
                if (ownerId.equals("")) {// 群摘要
                    ChatDataManager.getInstance().saveGroupAnalyse(fileId, detailResult.getData().getSummary());
                } else if (currentUser.getId().equals(ownerId)) { // 我的摘要
                    ChatDataManager.getInstance().saveUserAnalyse(fileId, detailResult.getData().getSummary());
                }
            }

            if (callback != null) {
                callback.onResult(detailResult.getData());
            }
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
        super.onPostExecute(result);
    }

    /**
     * 回调接口
     * 
     */
    public interface AnalyseDetailCallback {
        public void onStart();

        public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result);
    }
}
