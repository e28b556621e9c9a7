/*
 * Fetches advertisement data for the signed-in user and, if the server reports the ad as not yet
 * received and includes ad info, shows it in a SpecialEventDialog over
 * GroupsBaseActivity.topActivity. fetchAdvertisement throttles requests through the static
 * lastFetchTime, and buildContent sends the request after a fixed three-second wait.
 */
package com.smart.request;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.AdvertisementContent;
import com.smart.content.BaseContent;
import com.smart.custom.SpecialEventDialog;
import com.smart.net.ServerApi;

public class AdvertisementTask extends BaseRequest {

    /**
     * Zero means no fetch has started in this process yet.
     */
    private static long lastFetchTime = 0;

    public static void fetchAdvertisement() {
        if(UserSession.getCurrentUser() == null)
            return;
        if(UserSession.getCompanyId().equals(""))
            return;

        long currentTime = System.currentTimeMillis();

        // The window is 2 * 60 * 1000 = 120000 ms: with a last fetch at 1,000,000, a call at
        // 1,100,000 is skipped and one at 1,120,000 runs. The time is recorded before the request,
        // so a failed request still starts the window.
        if(lastFetchTime == 0 || currentTime - lastFetchTime >= 2 * 60 * 1000) {
            lastFetchTime = System.currentTimeMillis();

            AdvertisementTask request = new AdvertisementTask();
            request.setListener(new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(BaseContent content) {
                    if(CommonUtils.checkResponseSuccess(content, null, false)) {
                        AdvertisementContent adContent = (AdvertisementContent)content;
                        // is_received must be exactly the string "false"; any other value
                        // suppresses the dialog.
                        if(content != null && adContent.getData() != null && adContent.getData().getIs_received().equals("false")
                                && adContent.getData().getAd_info() != null) {
                            SpecialEventDialog.showDialog(GroupsBaseActivity.topActivity, adContent.getData().getAd_info());
                        }
                    }
                }
            });
            request.execute2();
        }
    }

    @Override
    protected BaseContent buildContent() {
        try {
            // An interrupted sleep is only logged, and the request is still sent.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ServerApi.getAdFormInfo("", "");
    }
}
