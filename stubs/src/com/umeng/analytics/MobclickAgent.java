// Stand-in for the Umeng analytics SDK (com.umeng.analytics). No analytics service is reachable
// here, so page times and events are not recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
