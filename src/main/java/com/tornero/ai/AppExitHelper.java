/*
 * Static exit paths that share one teardown order. logout stops the chat TCP client, clears
 * AppSettings.loadedFlag, sends the user back to the init screen, cancels toasts and resets the
 * startup flags. clearSession does the same steps but leaves the TCP client running. exitApp
 * clears the flag, stops the client and then kills its own process.
 */
package com.tornero.ai;

import android.app.Activity;

import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.StartupController;
import com.smart.custom.SuperToast;
import com.smart.service.ChatDataManager;

public class AppExitHelper {

    public static void logout(Activity activity) {
        ChatDataManager.getInstance().stopTcpClient();
        AppSettings.loadedFlag = false;
        ActivityNavigator.startInitForQuit(activity);
        SuperToast.cancelAll();
        StartupController.resetFlags();
    }

    public static void exitApp() {
        AppSettings.loadedFlag = false;
        ChatDataManager.getInstance().stopTcpClient();
        // Killing the process ends it without running activity callbacks, so the flag and the
        // client are dealt with first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void clearSession(Activity activity) {
        AppSettings.loadedFlag = false;
        ActivityNavigator.startInitForQuit(activity);
        SuperToast.cancelAll();
        StartupController.resetFlags();
    }
}
