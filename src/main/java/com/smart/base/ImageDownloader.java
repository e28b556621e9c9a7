/*
 * Saves one image into the photo directory and reports the result with short toasts. The
 * constructor computes the target path and starts a background thread at once. That thread copies
 * from the local cache when the original or the cached file exists, and otherwise downloads the
 * URL over HTTP GET. Outcomes are posted as message codes to a Handler created with this object,
 * which on success triggers a media scan and shows a toast.
 */
package com.smart.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.smart.custom.ImagePreviewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader 
{
	private String url;
	private String filePath;
	private File file = null;
	private Context context;
	
	/**
	 * Chunk size in bytes for copying the HTTP body to the file.
	 */
	int bufferSize = 2048;
	
	/**
	 * Message codes shared by the worker thread and the handler.
	 */
	int msgStarted = 1;
	int msgSuccess = 2;
	int msgNetError = 3;
	int msgIoError= 4;
	int msgExists = 5;
	
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so this object
	 * must be created on a thread that has one, such as the main thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == msgSuccess) {
				CommonUtils.scanMediaFile(context, filePath);
				CommonUtils.showToast("图片下载成功", 10);
			} else if(msg.what == msgExists){
				CommonUtils.showToast("图片已存在", 10);
			} else if(msg.what == msgNetError || msg.what == msgIoError){
				CommonUtils.showToast("图片下载失败", 10);
			}
		}
	};
	
	public ImageDownloader(Context context, String url)
	{
		this.url = url;
		this.context = context;
		// Starts work immediately, so constructing the object is enough to trigger the save.
		start4();
	}

	public void start4() 
	{
		// For an original-cached URL the suffix is stripped before building the path; otherwise a
		// trailing "!normal" marker is removed from the file name.
		if (ImagePreviewDialog.isOriginalCached(url)) {
			String actualUrl = ImagePreviewDialog.stripSuffix(url);
			filePath = AppConstants.PHOTO_DIR + CommonUtils.stripKnownUrlPrefixesOrEmpty(actualUrl);
		} else {
			filePath = AppConstants.PHOTO_DIR + CommonUtils.stripKnownUrlPrefixesOrEmpty(url);
			if(filePath.endsWith("!normal")) filePath = filePath.replace("!normal", "");
		}
		file = new File(filePath);

		try {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// 本地已有缓存则直接复制，否则下载
						if (ImagePreviewDialog.isOriginalCached(url)) {
							String actualUrl = ImagePreviewDialog.stripSuffix(url);
							CommonUtils.copyFile(CommonUtils.toRelativeLinkPath(actualUrl), filePath);
							handler.sendEmptyMessage(msgSuccess);
						} else if (ImageCache.fileExists(url)){
							CommonUtils.copyFile(CommonUtils.toRelativeLinkPath(url), filePath);
							handler.sendEmptyMessage(msgSuccess);
						}else{
							// A non-network URL makes download do nothing, so no message is sent
							// and no toast appears.
							download();
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(msgIoError);
					}
				};
			};
			
			new Thread(runnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void download() throws Exception{
		if (URLUtil.isNetworkUrl(url)) {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 is turned into an IOException and reported as an IO
				// failure, not a network failure.
				if (statusCode != HttpStatus.SC_OK) {
					throw new IOException("HTTP status " + statusCode);
				}
				InputStream is = response.getEntity().getContent();
				// A null body stream sends no message at all.
				if (is != null) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						byte[] buffer = new byte[bufferSize];
						int len = -1;
						while ((len = is.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} finally {
							is.close();
						}
					}
					Message msg = handler.obtainMessage();
					msg.what = msgSuccess;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = handler.obtainMessage();
				msg.what = msgIoError;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (Exception e) {
				Message msg = handler.obtainMessage();
				msg.what = msgNetError;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
}
