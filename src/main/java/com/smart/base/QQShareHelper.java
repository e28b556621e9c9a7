/*
 * Shares content to QQ through the Tencent SDK. Each method fills a Bundle of share parameters and
 * calls shareToQQ on a new thread, with a listener whose callbacks all do nothing, so results are
 * not reported back. Images are first written as JPEG to a cache path and shared by local file
 * path; a remote image is downloaded and decoded on its own thread before taking that route. Web
 * links carry a target URL, title, summary and an optional preview image.
 */
package com.smart.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.solmevia.utility.BitmapResizer;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QQShareHelper {

	 /** 操作动作 */
    public static final String KEY_ACTION      = "action";
    public static final String VALUE_INVITE    = "invite";
    public static final String KEY_RET         = "ret";
    public static final String KEY_MSG         = "msg";
    public static final String KEY_RESULT      = "result";
	
	/**
	 * Read only by the constructor, so a change affects helpers created afterwards.
	 */
	public static String appId = "YOUR_QQ_APP_ID";
	
	public Activity activity = null;
	private Tencent tencent;
	
	private QQUiListener uiListener = new QQUiListener();

	public static class ShareMsgKeys{
		public static final String TITLE_KEY = "showmsg_title";
		public static final String MESSAGE_KEY = "showmsg_message";
		public static final String THUMB_KEY = "showmsg_thumb_data";
	}
	

	
	public QQShareHelper(Activity activity) {
		this.activity = activity;
		// One SDK instance per helper, bound to the same activity that every share call passes.
		tencent = Tencent.createInstance(appId, activity);
	}
	
	
	
	public void shareImageUrl(final String url) {
		
		// Network access runs on its own thread. An exception from building the URL, opening the
		// stream or sharing is only logged, and nothing more happens. If decoding returns null,
		// shareBitmap still runs with that null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					URL myFileUrl = new URL(url);
					in = myFileUrl.openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					shareBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed whether decoding and sharing finished or threw.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		}).start();
		
	}

	public void shareLocalImage(final String localUrl) {
		final Bundle params = new Bundle();
		params.putString("imageLocalUrl", localUrl);
		params.putString("appName", "Orbitnote");
		params.putInt("req_type", 5);

		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();
	}

	/**
	 * A null bitmap skips the file write, and shareLocalImage then receives an empty path.
	 */
	public void shareBitmap(Bitmap bitmap) {

		String filePath = "";
		if (bitmap != null) {
			filePath = CommonUtils.buildCacheDataPath("shareQQPic");

			CommonUtils.saveBitmapAsJpeg(filePath, bitmap);
		}
		
		shareLocalImage(filePath);
	}

	public void shareWebLink(String previewImageUrl, String summary, String title,String url) {
		final Bundle params = new Bundle();

		params.putString("targetUrl",  url);
		params.putString("title",  title);

		// The imageUrl key is set only for a non-empty value, so shareWebLinkWithBitmap with a
		// null bitmap sends a link without a preview.
		if (previewImageUrl != null && !previewImageUrl.equals("")) {
			params.putString("imageUrl",previewImageUrl);
		}

		params.putString("summary", summary);
		params.putString("appName", "Orbitnote");
		params.putInt("req_type", 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();
	}

	public void shareSummary(String summary) {
		final Bundle params = new Bundle();

		params.putString("summary", summary);
		params.putInt("req_type", 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();
	}
	
	public void shareWebLinkWithBitmap(Bitmap bitmap,String summary, String title,String url) { 
		String filePath = "";
		if (bitmap != null) {
			// The resized copy is saved, not the original bitmap. It goes to the same cache name
			// that shareBitmap uses, and its local path is passed on as the preview image.
			Bitmap b = BitmapResizer.resize(bitmap);
			filePath = CommonUtils.buildCacheDataPath("shareQQPic");
			CommonUtils.saveBitmapAsJpeg(filePath, b);
		}
		
		shareWebLink(filePath,summary,title,url);
	}


	
	
	
	
	/**
	 * All three callbacks are empty, so cancel, success and error look the same to callers.
	 */
	private class QQUiListener implements IUiListener{

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(JSONObject response) {
		}

		@Override
		public void onError(UiError error) {
		}
		
	}
	
	
	private class QQRequestCallback implements  IRequestListener{

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			
		}

		@Override
		public void onIOException(IOException e, Object state) {
			
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			
		}

		@Override
		public void onComplete(JSONObject response, Object state) {
			
		}
		
	}
	
	
}
