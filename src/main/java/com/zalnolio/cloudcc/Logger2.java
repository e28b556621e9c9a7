package com.zalnolio.cloudcc;

import android.util.Log;

/**
 * <p>
 * 日志输出，所有模块共用一个实例
 * </p>
 */
public class Logger2 {
    private static final String TAG = "CloudCC";

    private static Logger2 instance;

    private Logger2() {
    }

    public synchronized static Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }
        return instance;
    }

    public void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public void logError(String msg) {
        Log.e(TAG, msg);
    }

    public void logVerbose(String msg) {
        Log.v(TAG, msg);
    }
}
