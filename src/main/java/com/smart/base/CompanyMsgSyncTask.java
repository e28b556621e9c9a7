/*
 * Asks the server for the company's new-message hint and applies it on the UI thread. The response
 * is stored in ChatDataManager, and then either the session is logged out or the top activity is
 * told to refresh.
 */
package com.smart.base;

import android.os.AsyncTask;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.content.CompanyNewMsgContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

/**
 * 获取公司新消息提示
 */
public class CompanyMsgSyncTask extends AsyncTask<Void, Void, Void> {
    // 异步数据
    private CompanyNewMsgContent companyMsgResult;

    /**
     * 显示拉取的结果
     * @param result
     */
    protected void handleResult(Void result) {
        super.onPostExecute(result);

        // A null activity is passed here. companyMsgResult is left unset when no user was logged
        // in during the fetch.
        boolean success = CommonUtils.checkResponseSuccess(companyMsgResult, null, false);
        if (success && companyMsgResult.getData() != null) {
            ChatDataManager.getInstance().setCompanyNewMsg(companyMsgResult);
            System.out.println("clean_device  "+companyMsgResult.getData().isClean_device());
            // When the server sets clean_device, logout runs instead of the broadcast. Otherwise
            // event 4 goes to the activity on top, if there is one.
            if (companyMsgResult.getData() != null && companyMsgResult.getData().isClean_device()) { //踢下线
                ChatDataManager.getInstance().logout();
            } else {
                if (GroupsBaseActivity.topActivity != null) {
                    GroupsBaseActivity.topActivity.onBroadcastEvent(4,null);
                }
            }
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchCompanyMsg(params);
    }

    @Override
    protected void onPostExecute(Void o) {
        handleResult(o);
    }

    // 获取公司提示
    protected Void fetchCompanyMsg(Void... params) {
        UserProfile userProfile = UserSession.getCurrentUser();
        if (userProfile != null) {
            companyMsgResult = ServerApi.getCompanyNewMsgHint(userProfile.getId(), userProfile.getToken());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



}
