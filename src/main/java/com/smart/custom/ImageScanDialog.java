/*
 * Shows a full-screen dialog that downloads an image from a network URL into a local file, shows
 * the percent done, and then displays the decoded bitmap. showImage starts a background task, and
 * the worker thread posts progress, done and failure messages to a handler bound to the thread
 * that built the dialog. That handler updates the percent text, loads the file, or shows a toast
 * and closes. The volatile cancelled flag, set by dismiss, stops the copy loop and makes the
 * handler ignore late messages. dismiss also deletes the downloaded file and tells the listener
 * when an image was shown.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.request.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageScanDialog extends Dialog {

	public interface ImageLoadedListener {
		void onImageLoaded();
	}

	private Context context = null;
	/**
	 * Applied to the image view about 100 ms after the dialog is shown.
	 */
	private int backgroundColor = 0;
	private boolean imageLoaded = false;
	private ImageView imageView = null;
	private Window window = null;
	private int lastReportedPercent = 0;
	private String url = "";
	private String localPath = "";
	private ImageLoadedListener listener;
	int bufferSize = 1024;
	private TextView progressText;
	/**
	 * Message codes that the download thread sends to handler.
	 */
	int MSG_PROGRESS = 1;
	int MSG_DONE = 2;
	int MSG_DOWNLOAD_FAILED = 3;
	int MSG_FILE_MISSING = 4;
	/**
	 * Written on the main thread by dismiss and read by the download thread, hence volatile.
	 */
	volatile boolean cancelled = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!cancelled) {
				if (msg.what == MSG_PROGRESS) {
					progressText.setVisibility(View.VISIBLE);
					if (msg.arg2 > 0) {
						// arg1 holds the bytes so far and arg2 the total; the long cast keeps
						// count*100 from overflowing an int. Example: 512000 of 2048000 bytes
						// shows 25%, and a total that is not positive leaves the text unchanged.
						progressText.setText((int) ((long) msg.arg1 * 100 / msg.arg2) + "%");
					}
				} else if (msg.what == MSG_DONE) {
					progressText.setVisibility(View.INVISIBLE);
					// MSG_DONE is sent only after the file is closed, so the file is complete when
					// this decodes it on the main thread.
					loadBitmap();
				} else if (msg.what == MSG_DOWNLOAD_FAILED) {
					CommonUtils.showToast("图片下载失败", 10);
					dismiss();
				} else if (msg.what == MSG_FILE_MISSING) {
					CommonUtils.showToast("图片已经删除", 10);
					dismiss();
				}
			}
		}
	};

	public ImageScanDialog(Context context, ImageLoadedListener listener) {
		super(context, R.style.scanImageDialog);
		this.context = context;
		setContentView(R.layout.dialog_private_chat_scan_image);
		imageView = (ImageView) getWindow().findViewById(
				R.id.groups_scan_imageview);
		progressText = (TextView) getWindow().findViewById(R.id.download_ratio);
		this.listener = listener;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// The image view fills the screen width and the screen height minus the status bar; the
		// context must be an Activity for this cast.
		layoutParams.width = CommonUtils.getScreenWidthMinusDp(this.context, 0);
		layoutParams.height = CommonUtils.getScreenHeightMinusDp(this.context,
				0) - CommonUtils.getStatusBarHeight((Activity) context);
		imageView.setLayoutParams(layoutParams);

		window = getWindow();
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void showImage(String url) {
		// The window layout is set before show so the dialog opens full screen.
		applyWindowLayout();
		setCanceledOnTouchOutside(true);
		show();
		// url is set before the task starts, and the task reads it on a background thread.
		this.url = url;
		imageView.postDelayed(new Runnable() {
			public void run() {
				imageView.setBackgroundColor(backgroundColor);
			}
		}, 100);
		// Runs on the executor held by BaseRequest instead of AsyncTask's default.
		new DownloadTask().executeOnExecutor(BaseRequest.executor);
	}

	private void applyWindowLayout() {
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = CommonUtils.getScreenWidthMinusDp(context, 0);
		params.height = CommonUtils.getScreenHeightMinusDp(context, 0);
		window.setAttributes(params);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private void downloadImage() throws Exception {
		// A URL that is not a network URL writes no file and sends no message, and the task
		// reports success, so the dialog stays open without an image.
		if (URLUtil.isNetworkUrl(url)) {
			// localPath is set here so that dismiss can delete this file later.
			localPath =  CommonUtils.buildFallbackCachePath(url);
			HttpClient client = new DefaultHttpClient();
			InputStream input = null;
			FileOutputStream fos = null;
			try {
				HttpGet getRequest = new HttpGet(url);
				HttpEntity entity = client.execute(getRequest).getEntity();
				long length = entity.getContentLength();
				input = entity.getContent();
				if (input != null) {
					File file = new File(localPath);
					// Any earlier file at this path is replaced.
					if(file.exists())
						file.delete();
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[bufferSize];
					int ch = 0;
					long count = 0;
					while ((ch = input.read(buffer)) != -1) {
						// Stops copying once the dialog is dismissed; the finally block still
						// closes the streams and the client, and no done message is sent.
						if (cancelled)
							return;
						fos.write(buffer, 0, ch);
						count += ch;
						// report progress in steps of roughly ten percent
						if (lastReportedPercent == 0
								|| (int) (count * 100 / length) - 10 > lastReportedPercent) {
							// Reached on the first chunk, while the step is still 0, or once the
							// percent is more than 10 above the last step; the step then grows by
							// 10. Example: with the step at 10, reaching 21% reports and moves the
							// step to 20.
							lastReportedPercent += 10;
							Message msg = handler.obtainMessage();
							msg.what = MSG_PROGRESS;
							msg.arg1 = (int) count;
							msg.arg2 = (int) length;
							handler.sendMessage(msg);
						}
					}
					fos.flush();
					if (fos != null) {
						fos.close();
					}
					Message msg = handler.obtainMessage();
					msg.what = MSG_DONE;
					handler.sendMessage(msg);
				}

			} catch (java.io.IOException e) {
				// Both catch blocks send the failure message, which shows a toast and dismisses;
				// the method then returns normally, so the task does not dismiss a second time.
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOAD_FAILED;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			} catch (Exception e) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOAD_FAILED;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			} finally {
				CommonUtils.closeQuietly(fos);
				// Shuts down the client's connections on every path, including the early return
				// after cancellation.
				client.getConnectionManager().shutdown();
				CommonUtils.closeQuietly(input);
			}
		}
	}

	private void loadBitmap() {
		try {
			Bitmap bitmap = ImageCache
					.loadBitmap(localPath);
			// A null bitmap leaves imageLoaded false, so dismiss will not notify the listener.
			if (null != bitmap) {
				imageLoaded = true;
				imageView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		cancelled = true;
		// The listener hears only about images that were actually displayed.
		if (imageLoaded && listener != null) {
			listener.onImageLoaded();
		}
		// Removes the downloaded file on every close, including a close that stops a download
		// partway.
		CommonUtils.deleteFileIfNotDirectory(localPath);
		super.dismiss();

	}

	public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				downloadImage();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only exceptions that escape downloadImage arrive here as false; its own failures
			// already dismiss through the handler.
			if (!result) {
				dismiss();
			}
		}
	}

}
