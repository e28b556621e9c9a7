package com.zalnolio.cloudcc;

/**
 * Static form of Logger2, used by the server and peer messengers.
 */
public class Logger {

    public static void debug(String msg) {
        Logger2.getInstance().logDebug(msg);
    }

    public static void error(String msg) {
        Logger2.getInstance().logError(msg);
    }

    public static void info(String msg) {
        Logger2.getInstance().logVerbose(msg);
    }
}
