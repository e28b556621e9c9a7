/*
 * Downloads an HTTP file to the cache on a worker thread and shows progress in a classic
 * Notification that uses a custom RemoteViews layout; FileOpenManager uses it below Honeycomb.
 * start3 skips already cached files, then posts the start notification, creates a Handler and runs
 * download on a new thread. That thread reports only by messages to the Handler. The Handler
 * updates the bar, deletes partial files and calls the listener, and on success it replaces the
 * progress notification with a new tap-to-open one.
 */
package com.smart.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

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

public class LegacyFileDownloader {
	private NotificationManager notificationManager = null;
	private Handler handler = null;
	private String fileTitle = null;
	private String fileUrl = null;
	private String filePath = null;
	private LegacyDownloadListener listener = null;
	int bufferSize = 2048;

	int msgProgress = 1;
	int msgComplete = 2;
	int msgFailed = 3;
	int msgDeleted = 4;
	/**
	 * Progress throttle raised by 10 per send. For a 100,000-byte file read in 2048-byte chunks,
	 * the first message goes out at 2,048 bytes, the next at 21%, then above 31%, 41% and so on.
	 */
	int lastPercent = 0;
	/**
	 * Kept as a field because the handler edits this notification's content view on each progress
	 * message.
	 */
	private Notification notification = null;
	private int notificationId;

	public LegacyFileDownloader(String fileUrl, String fileTitle,
								LegacyDownloadListener listener) {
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
		notification = new Notification(R.drawable.icon_transparent,
				"开始下载文件", System.currentTimeMillis());
		notification.icon = R.drawable.icon_transparent;
		notification.flags = Notification.FLAG_NO_CLEAR;

		RemoteViews remoteViews = new RemoteViews(IKanApplication.appContext.getPackageName(), R.layout.notification_with_progress);
		notification.contentView = remoteViews;
		notification.contentView.setProgressBar(R.id.file_progress_bar, 100, 0,
				false);
		notification.contentView.setTextViewText(R.id.file_name, fileTitle);

		Intent intent = new Intent();
		intent.setClassName(IKanApplication.appContext, "");
		PendingIntent pi = PendingIntent.getActivity(
				IKanApplication.appContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pi;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		notificationId = random.nextInt();

		// Handler() binds to the calling thread's Looper, so start3 must run on a thread that has
		// one; listener calls arrive on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == msgProgress) {
					// 下载进度的消息
					notification.contentView.setProgressBar(
							R.id.file_progress_bar, 100, (int) ((long) msg.arg1 * 100
									/ msg.arg2), false);

					String sizeText = "";
					if (msg.arg2 <= 1024) {
						sizeText = msg.arg1 + " B/" + msg.arg2 + " B";
					} else {
						int currSize = msg.arg1 / 1024;
						int totalSize = msg.arg2 / 1024;
						sizeText = currSize + " KB/" + totalSize + " KB";
					}
					notification.contentView.setTextViewText(R.id.file_size,
							sizeText);
					notificationManager.notify(notificationId, notification);
				} else if (msg.what == msgComplete) {
					// 下载完成的消息
					if (listener != null)
						listener.onDownloadComplete(fileUrl);

					// The progress notification is removed, and showCompleteNotification posts a
					// separate one under a fresh random id.
					notificationManager.cancel(notificationId);
					showCompleteNotification();
				} else if (msg.what == msgFailed) {
					// 下载失败的消息
					notificationManager.cancel(notificationId);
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
					CommonUtils.showToast("文件已经删除", 10);
				}
			}
		};
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * 显示下载完成的通知
	 */
	public void showCompleteNotification() {
		notification = new Notification(R.drawable.icon_transparent, "文件下载完成",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		PendingIntent pi = PendingIntent.getActivity(
				IKanApplication.appContext, 0,
				FileIntentHelper.createOpenIntent(filePath),
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The title text, the file name and the open intent fill the standard notification layout.
		notification.setLatestEventInfo(IKanApplication.appContext,
                "文件下载完成,点击打开", fileTitle, pi);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		notificationId = random.nextInt();
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * 开始执行下载，兼容低版本的下载工具
	 */
		public void start3() {
			// An already cached URL gets no notification and no listener call.
			if (CommonUtils.isCachedFileExists(fileUrl)) {
				return;
			}
			//开始下载时,显示下载通知
			showStartNotification();
			try {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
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
		if (URLUtil.isNetworkUrl(fileUrl)) {
			filePath = CommonUtils.buildFallbackCachePath(fileUrl); // 保存文件的位置

			HttpClient client = new DefaultHttpClient();
			InputStream is = null;
			FileOutputStream fileOutputStream = null;
			try {
				HttpGet get = new HttpGet(fileUrl);
				HttpResponse response = client.execute(get);
				// Integer division keeps the hundreds digit, so any 2xx status passes while 304
				// gives 3 and fails.
				if (response.getStatusLine().getStatusCode() / 100 != 2) {
					throw new Exception("HTTP status "
							+ response.getStatusLine().getStatusCode());
				}
				HttpEntity entity = response.getEntity();
				// 获取文件大小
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
					// 开始循环下载
					while ((ch = is.read(buf, 0, buf.length)) != -1) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						// 控制刷新频率
						if (lastPercent == 0 || (int) (count * 100 / length) - 10 > lastPercent) {
							lastPercent += 10;
							// 发送更新进度通知
							Message msg = handler.obtainMessage();
							msg.what = msgProgress;
							msg.arg1 = (int) count;
							msg.arg2 = (int) length;
							handler.sendMessage(msg);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}

					// 发送完成通知
					Message msg = handler.obtainMessage();
					msg.what = msgComplete;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				// 删除文件通知
				Message msg2 = handler.obtainMessage();
				msg2.what = msgDeleted;
				handler.sendMessage(msg2);
				e.printStackTrace();
			} catch (Exception e) {
				// 发送错误通知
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
				// The client is created before the try, so it is shut down on every path.
				client.getConnectionManager().shutdown();
			}
		} else {
			// download runs on the worker thread, so a non-network URL is reported through the
			// handler, which cancels the start notification and calls the listener on the
			// handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					notificationManager.cancel(notificationId);
					if (listener != null)
						listener.onDownloadFailed(fileUrl);
				}
			});
		}
	}

	/**
	 * 下载完成、失败回调
	 */
	public interface LegacyDownloadListener {
		public void onDownloadComplete(String webUrl);

		public void onDownloadFailed(String webUrl);
	}
}
