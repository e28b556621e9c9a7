/*
 * Downloads an HTTP file into the app's cache on a background thread while an ongoing system
 * notification shows progress, then turns that notification into a tap-to-open one. start2 returns
 * early for already cached URLs. Otherwise it builds the notification and a Handler, then runs
 * download on a new thread. The worker thread reports only by sending progress, complete, failed
 * or deleted messages to that Handler. The Handler updates the notification, removes partial files
 * and calls the listener on the thread that created it. filePath is set by download and read by
 * the handler and by showCompleteNotification.
 */
package com.smart.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {
    private NotificationManager notificationManager = null;
    private Handler handler = null;
    private String fileTitle = null;
    private String fileUrl = null;
    private String filePath = null;
    private DownloadListener listener = null;
    /**
     * Bytes read per loop pass; the progress check runs once per chunk, so one chunk can cross
     * several percent steps.
     */
    int bufferSize = 2048;

    /**
     * Message codes sent from the download thread to the handler; only their equality with
     * msg.what matters.
     */
    int msgProgress = 1;
    int msgComplete = 2;
    int msgFailed = 3;
    int msgDeleted = 4;
    /**
     * Progress throttle state, raised by 10 per progress message. When the length is known, the
     * first chunk always reports;
     * after that a message goes out only once the whole percent passes lastPercent + 10. Example:
     * 21% sends and sets 20, and the next send needs 31%.
     */
    int lastPercent = 0;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Random per-download id so that concurrent downloads post separate notifications; every later
     * notify or cancel reuses it.
     */
    private int notificationId;

    public FileDownloader(String fileUrl, String fileTitle,
                          DownloadListener listener) {
        super();
        this.fileUrl = fileUrl;
        this.fileTitle = fileTitle;

        notificationManager = (NotificationManager) IKanApplication.appContext
                .getSystemService((IKanApplication.appContext).NOTIFICATION_SERVICE);

        this.listener = listener;
    }

    /**
     * 显示开始下载的通知
     */
    public void showStartNotification() {
        //实例化
        notificationBuilder = new NotificationCompat.Builder(IKanApplication.appContext);
        notificationBuilder.setContentTitle(fileTitle);
        String percent = "0%";
        notificationBuilder.setContentText(percent).setSmallIcon(R.drawable.icon_download);
        notificationBuilder.setAutoCancel(false); //点击不取消通知
        notificationBuilder.setOngoing(true); //不能滑动取消通知
        // An indeterminate bar is shown until the first progress message supplies real sizes.
        notificationBuilder.setProgress(0, 0, true);
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        notificationId = random.nextInt();

        // Handler() binds to the Looper of the calling thread, so start2 must run on a thread that
        // has one, normally the main thread; listener callbacks then arrive there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == msgProgress) {
                    // 下载进度的消息
                    notificationBuilder.setProgress(100, (int) ((long) msg.arg1 * 100 / msg.arg2), false);

                    String sizeText = "";
                    // Up to a total of 1024 bytes the text is in bytes. Above that, both sizes are
                    // divided by 1024 with truncation, so 1536 of 2048 bytes shows "1 KB/2 KB".
                    if (msg.arg2 <= 1024) {
                        sizeText = msg.arg1 + " B/" + msg.arg2 + " B";
                    } else {
                        int currSize = msg.arg1 / 1024;
                        int totalSize = msg.arg2 / 1024;
                        sizeText = currSize + " KB/" + totalSize + " KB";
                    }
                    notificationBuilder.setContentText(sizeText);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                } else if (msg.what == msgComplete) {
                    // 下载完成的消息
                    if (listener != null)
                        listener.onDownloadComplete(fileUrl);
                    notificationBuilder.setProgress(100,100,false);
                    // showCompleteNotification reuses the same builder and id, so the progress
                    // notification is replaced in place.
                    showCompleteNotification();
                } else if (msg.what == msgFailed) {
                    // 下载失败的消息
                    notificationManager.cancel(notificationId);
                    // filePath is assigned at the start of download, before any message is sent.
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (listener != null)
                        listener.onDownloadFailed(fileUrl);
                } else if (msg.what == msgDeleted) {
                    // 删除文件消息
                    notificationManager.cancel(notificationId);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (listener != null)
                        listener.onDownloadFailed(fileUrl);
                    // This branch is reached for IOExceptions during the connection or the copy;
                    // it adds a toast to the failure handling.
                    CommonUtils.showToast("文件已经删除", 10);
                }
            }
        };
        notificationManager.notify(notificationId, notificationBuilder.build()); //显示
    }

    /**
     * 显示下载完成的通知
     */
    public void showCompleteNotification() {
        notificationBuilder.setContentText("文件下载完成,点击打开");
        notificationBuilder.setAutoCancel(true); //点击把消息取消
        notificationBuilder.setOngoing(false); //可以滑动取消通知
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND); //默认提示音
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request code
        // 0.
        PendingIntent activity = PendingIntent.getActivity(IKanApplication.appContext, 0,
                FileIntentHelper.createOpenIntent(filePath),
                PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(activity);
        notificationBuilder.setTicker("文件下载完成,点击打开");
        notificationManager.notify(notificationId, notificationBuilder.build()); //显示
    }

    /**
     * 开始执行下载
     */
    public void start2() {
        // An already cached URL gets no notification, no thread and no listener call.
        if (CommonUtils.isCachedFileExists(fileUrl)) {
            return;
        }

        showStartNotification();
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions are discarded here; download reports its own failures through
                        // the handler.
                        download();
                    } catch (Exception e) {

                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void download() throws Exception {
        // Only network URLs are fetched; for any other URL the method returns without sending a
        // message.
        if (URLUtil.isNetworkUrl(fileUrl)) {
            filePath = CommonUtils.buildFallbackCachePath(fileUrl); //保存文件的位置

            HttpClient client = null;
            InputStream is = null;
            FileOutputStream fileOutputStream = null;
            try {
                client = new DefaultHttpClient();
                HttpGet get = new HttpGet(fileUrl);
                HttpResponse response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();
                // A status outside 200–299 becomes a plain Exception, which the second catch
                // reports as failed rather than deleted.
                if (status < 200 || status >= 300) {
                    throw new Exception("HTTP status " + status);
                }
                HttpEntity entity = response.getEntity();
                //获取文件大小
                long length = entity.getContentLength();
                is = entity.getContent();
                if (is != null) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        file.delete();
                    }

                    fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[bufferSize];
                    int ch = -1;
                    long count = 0;
                    //开始循环下载
                    while ((ch = is.read(buf, 0, buf.length)) != -1) {
                        fileOutputStream.write(buf, 0, ch);
                        count += ch;
                        //控制刷新频率
                        if (length > 0 && (lastPercent == 0 || (int) (count * 100 / length) - 10 > lastPercent)) {
                            lastPercent += 10;
                            //发送更新进度通知
                            Message msg = handler.obtainMessage();
                            msg.what = msgProgress;
                            // Both values are cast to int for the message; the handler divides
                            // them with long arithmetic.
                            msg.arg1 = (int) count;
                            msg.arg2 = (int) length;
                            handler.sendMessage(msg);
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    //发送完成通知
                    Message msg = handler.obtainMessage();
                    msg.what = msgComplete;
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                //删除文件通知
                Message msg2 = handler.obtainMessage();
                msg2.what = msgDeleted;
                handler.sendMessage(msg2);
                e.printStackTrace();
            } catch (Exception e) {
                //发送错误通知
                Message msg1 = handler.obtainMessage();
                msg1.what = msgFailed;
                handler.sendMessage(msg1);
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                // Shutting down the connection manager releases the connection on every exit path.
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * 下载完成、失败回调
     */
    public interface DownloadListener {
        public void onDownloadComplete(String webUrl);

        public void onDownloadFailed(String webUrl);
    }
}
