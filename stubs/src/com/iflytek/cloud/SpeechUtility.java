// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
// Holds the app's engine settings ("appid=..."); there is no engine to start.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
