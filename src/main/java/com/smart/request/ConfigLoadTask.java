/*
 * Serves CRM configuration lists (sale sources, sale phases and customer statuses) to a callback.
 * loadCached first answers at once from ChatDataManager's cache. Then, if more than two minutes
 * have passed since the last refresh started, it runs this task on BaseRequest.executor to fetch
 * fresh config. The background step downloads CrmConfigContent for the current user, and
 * onPostExecute writes each non-null list back into ChatDataManager and reports the requested one
 * to the callback again. The throttle time is shared by all types, so a refresh for one type also
 * blocks refreshes for the others within the window.
 */
package com.smart.request;

import android.os.AsyncTask;

import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.CrmConfigContent;
import com.smart.content.SaleStepContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ConfigLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Type selectors. Any other value gets no cached answer and no callback from the refresh,
     * although the refresh still updates all cached lists.
     */
    public static int TYPE_SOURCE = 0;
    public static int TYPE_PHASE = 1;
    public static int TYPE_CUSTOMER_STATUS = 2;
    private CrmConfigContent config;
    private ResultCallback callback;
    private int type = -1;
    /**
     * Start time in milliseconds of the most recent refresh, shared across all types; the starting
     * value of 0 makes the first call always refresh.
     */
    private static long lastLoadTime = 0;

    public interface ResultCallback {
        public void onResult(boolean success, Object object);
    }

    /**
     * The callback can be called twice: once right away with cached data, and again later with
     * server data if a refresh runs and the response contains that list.
     */
    public static void loadCached(int type, ResultCallback callback) {
        if (type == TYPE_PHASE) {
            ArrayList<SaleStepContent.SaleStep> list = ChatDataManager.getInstance().getSaleSteps();
            if (callback != null) {
                callback.onResult(true, list);
            }
        } else if (type == TYPE_SOURCE) {

            ArrayList<String> list = ChatDataManager.getInstance().getSaleSources();
            if (callback != null) {
                callback.onResult(true, list);
            }
        } else if (type == TYPE_CUSTOMER_STATUS) {

            ArrayList<String> list = ChatDataManager.getInstance().getCustomerStatuses();
            if (callback != null) {
                callback.onResult(true, list);
            }
        }

        // refresh from the server at most once every two minutes
        if (System.currentTimeMillis() - lastLoadTime > 120 * 1000) {
            // The time is recorded before the task runs, so a failed fetch still blocks further
            // refreshes for two minutes.
            lastLoadTime = System.currentTimeMillis();
            new ConfigLoadTask(type, callback).executeOnExecutor(BaseRequest.executor);
        }
    }

    /**
     * Private, so tasks are created only through loadCached, which applies the two-minute
     * throttle.
     */
    private ConfigLoadTask(int type, ResultCallback callback) {
        this.callback = callback;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchConfig(params);
    }

    protected Void fetchConfig(Void... arg0) {
        UserProfile userProfile = UserSession.getCurrentUser();

        // With no current user, no request is made and config stays null.
        if (userProfile != null) {
            config = ServerApi.getCrmConfig(userProfile.getId(), userProfile.getToken());
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void object) {
        applyConfig(object);
    }

    protected void applyConfig(Void arg0) {
        super.onPostExecute(arg0);
        // Each list is cached only when it is present in the response. The callback hears only
        // about the list that matches the requested type, and a failed response produces no second
        // callback at all.
        if (CommonUtils.checkResponseSuccess(config, null, false)
                && config.getData() != null) {
            if (config.getData().getSource_config() != null) {
                ChatDataManager.getInstance().setSaleSources(config.getData().getSource_config());
                if (callback != null && type == TYPE_SOURCE) {
                    callback.onResult(true, config.getData().getSource_config());
                }
            }
            if (config.getData().getPhase_config() != null) {
                ChatDataManager.getInstance().setSaleSteps(config.getData().getPhase_config());

                if (callback != null && type == TYPE_PHASE) {
                    callback.onResult(true, config.getData().getPhase_config());
                }
            }

            if (config.getData().getCustomer_status_config() != null) {
                ChatDataManager.getInstance().setCustomerStatuses(config.getData().getCustomer_status_config());
                if (callback != null && type == TYPE_CUSTOMER_STATUS) {
                    callback.onResult(true, config.getData().getCustomer_status_config());
                }
            }
        }
    }
}
