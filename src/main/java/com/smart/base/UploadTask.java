/*
 * Uploads a local file in the background, then posts the resulting URL into a group or one-to-one
 * conversation, with a progress notification throughout. startUpload prepares the notification and
 * a Handler whose message code is the percent, then starts UploadWorker on BaseRequest.executor.
 * The worker shares the handler, the user and both response fields with the outer object. When the
 * worker ends, the notification is cancelled and a toast reports the outcome.
 */
package com.smart.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.tornero.ai.R;
import com.smart.content.UploadFileContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.Random;

public class UploadTask {
    private Activity activity = null;
    private String conversationId = null;
    private String fileName = null;
    private String title = null;
    private String localPath = null;
    private int notificationId;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private Handler progressHandler;

    private UserProfile userProfile = null;

    // 异步数据
    private UploadFileResultContent fileUploadResult;
    private UploadFileContent uploadResultContent;


    public UploadTask(Activity activity, String conversationId, String fileName, String title, String localPath) {
        super();
        this.activity = activity;
        this.conversationId = conversationId;
        this.fileName = fileName;
        this.title = title;
        this.localPath = localPath;
    }

    public void startUpload() {
        Random random = new Random(System.currentTimeMillis());
        notificationId = random.nextInt();
        notificationId = Math.abs(notificationId);

        // Read once here and then used on the worker thread for the id and token.
        userProfile = UserSession.getCurrentUser();
        notificationManager = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);

        //实例化
        notificationBuilder = new NotificationCompat.Builder(activity);
        notificationBuilder.setContentTitle(title);
        String percent = "0%";
        notificationBuilder.setContentText(percent).setSmallIcon(R.drawable.icon_upload);
        notificationBuilder.setAutoCancel(false); //点击不取消通知
        notificationBuilder.setOngoing(true); //不能滑动取消通知
        notificationBuilder.setProgress(0, 0, true);

        // Handler() binds to the calling thread's Looper, so startUpload must run on a thread that
        // has one, such as the main thread.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what carries the percent. A value of 100 is shown as 99%, so the bar stays
                // short of full while the request that adds the file to the conversation still
                // runs.
                if (msg.what == 100) {
                    notificationBuilder.setProgress(100,99,false);
                    notificationBuilder.setContentText("上传中..." + "99%");
                } else {
                    notificationBuilder.setProgress(100,msg.what,false);
                    notificationBuilder.setContentText("上传中..." + msg.what + "%");
                }
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        };
        new UploadWorker().executeOnExecutor(BaseRequest.executor);
    }


    private boolean isGroupChat() {
        boolean groupChat = true;
        // Ids starting with "p2p_" are one-to-one chats; every other id is treated as a group.
        if (conversationId.startsWith("p2p_")) { //p2p
            groupChat = false;
        }
        return groupChat;
    }

    public String getPeerId() {
        // Removes the first "p2p_", so "p2p_42" gives "42".
        return conversationId.replaceFirst("p2p_",  "");
    }

    public class UploadWorker extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Message 0 makes the handler post the notification for the first time, at 0%.
            progressHandler.sendEmptyMessage(0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            fileUploadResult = ServerApi.uploadFile(localPath, fileName, progressHandler);
            boolean success = CommonUtils.checkResponseSuccess(fileUploadResult, activity, false);
            // The conversation request runs only after a successful file upload; finishUpload
            // judges the outcome from uploadResultContent alone.
            if (success) {
                if (isGroupChat()) {
                    // Group chats pass true with the full conversation id; one-to-one chats pass
                    // false with the peer id.
                    uploadResultContent = ServerApi.addToGroupOrP2P(userProfile.getId(),
                            userProfile.getToken(), fileUploadResult.getData().getUrl(),
                            fileUploadResult.getData().getWidth(), fileUploadResult.getData().getHeight(),
                            fileUploadResult.getData().getSize(), true, conversationId, false,localPath, title);
                } else {
                    uploadResultContent = ServerApi.addToGroupOrP2P(userProfile.getId(),
                            userProfile.getToken(), fileUploadResult.getData().getUrl(),
                            fileUploadResult.getData().getWidth(), fileUploadResult.getData().getHeight(),
                            fileUploadResult.getData().getSize(), false, getPeerId(), false, localPath, title);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishUpload(aVoid);
        }

        protected void finishUpload(Void result) {
            super.onPostExecute(result);
            // The notification is removed on both outcomes, and only the toast tells success from
            // failure.
            notificationManager.cancel(notificationId);
            boolean success = CommonUtils.checkResponseSuccess(uploadResultContent, activity, false);
            if (success) {
                CommonUtils.showToast("上传成功", 10);
            } else {
                CommonUtils.showToast("上传失败", 10);
            }
        }
    }
}
