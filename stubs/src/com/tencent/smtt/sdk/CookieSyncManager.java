// Stand-in for the X5 web view SDK (com.tencent.smtt), which is not served: starts the platform's
// cookie syncing.
package com.tencent.smtt.sdk;

import android.content.Context;

public class CookieSyncManager {

    private CookieSyncManager() {
    }

    @SuppressWarnings("deprecation")
    public static synchronized CookieSyncManager createInstance(Context context) {
        android.webkit.CookieSyncManager.createInstance(context);
        return new CookieSyncManager();
    }
}
