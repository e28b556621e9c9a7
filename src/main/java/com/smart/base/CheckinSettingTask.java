/*
 * Submits a check-in rule to the server off the UI thread and reports the outcome to a listener.
 * onPreExecute shows submit progress on the activity. doInBackground serializes the rule to JSON
 * and stores the server reply in result. onPostExecute then dismisses the progress and hands the
 * reply's data to the callback on success, or null on failure.
 */
package com.smart.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.content.BaseContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.CheckinSettingExContent;
import com.smart.content.SelectCheckRuleListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

public class CheckinSettingTask extends AsyncTask<Void, Void, Void> {
    private GroupsBaseActivity activity;
    /**
     * Written on the background thread and read later in handleResult; it stays null if no user
     * was logged in.
     */
    private BaseContent result;
    private OnResultListener callback;
    private SelectCheckRuleListContent.SelectCheckRuleContent ruleContent;
    
    public CheckinSettingTask(GroupsBaseActivity activity, SelectCheckRuleListContent.SelectCheckRuleContent content, OnResultListener onResultListener){
    	this.activity = activity;
    	ruleContent = content;
    	callback = onResultListener;
    }
    
    public interface OnResultListener {
    	void onResult(boolean success, CheckinSettingContent content);
    }
    
    @Override
    protected Void doInBackground(Void... params) {
    	requestSetting();
		return null;
    }
    
    protected Void requestSetting(Void... v) {
    	UserProfile user = UserSession.getCurrentUser();
    	// Without a logged-in user no request is sent and result is left null.
    	if(user ==null ){ 
    	    return null;
    	}
    	result = ServerApi.submitAttendanceConfig(user.getId(), user.getToken(), JSON.toJSONString(ruleContent, new CommonUtils.NonEmptyValueFilter()));
		return null;
    }
    
    @Override
    protected void onPostExecute(Void e) {
    	handleResult(e);
    }
    
    protected void handleResult(Void r) {
		super.onPostExecute(r);
		activity.dismissProgress();
		// The cast assumes that a reply from submitAttendanceConfig that passes the success check
		// is a CheckinSettingExContent.
		if(CommonUtils.checkResponseSuccess(result, activity, false)){
			if(callback!=null)
				callback.onResult(true, ((CheckinSettingExContent)result).getData());
		}else {
		    if(callback!=null)
		    	callback.onResult(false, null);
		}
    }
    
    @Override
    protected void onPreExecute() {
    	activity.showSubmitProgress();
        super.onPreExecute();
    }
}
