/*
 * Wraps a card-scanning client library for an activity. It can launch camera capture, hand an
 * image file to the scanner app, or run recognition itself on a background executor and report the
 * recognized fields through ScanCallback. Both scanner entry points create the client and its
 * options on first use. When canScan reports the scanner missing or unsupported, they show a
 * download prompt instead. Image inputs are first checked for the two-byte JPEG start marker.
 */
package com.smart.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.cardscan.client.CardScanApi;
import com.cardscan.client.ScanOptions;
import com.cardscan.recognition.CardRecognizer;
import com.tornero.ai.GroupsBaseActivity;
import com.solmevia.utility.UmengEvents;
import com.smart.request.BaseRequest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class CardScanHelper {

	private GroupsBaseActivity activity;
	/**
	 * Created lazily by startCameraScan or scanImageFile; canScan dereferences it, so those
	 * methods must run before canScan is called directly.
	 */
	private CardScanApi cardScanner;
	private ScanOptions scanConfig = null;

	/**
	 * 名片识别回调
	 */
	public interface ScanCallback {

		/**
		 * 识别失败回调
		 */
		public void onScanFailed();

		/**
		 * 识别成功回调
		 * 
		 * @param imagePath
		 *            名片识别所使用的图片路径
		 * @param contactList
		 *            识别的名片信息
		 */
		public void onScanSuccess(String imagePath,
				List<CardRecognizer.CardField> contactList);
	}

	/**
	 * Read by ScanTask when it finishes, not captured at start, so each scanImageAsync call
	 * replaces the callback that a still-running task will report to.
	 */
	private ScanCallback callback;

	public CardScanHelper(GroupsBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * True only when the scanner app is installed and also reports API support for this context.
	 */
	public boolean canScan() {
		return cardScanner.isInstalled(activity)
				&& cardScanner.isApiSupported((Context) activity);
	}

	/**
	 * 识别名片
	 * 
	 * @param filePath
	 *            所识别名片的图片路径（必须为jpg格式）
	 * @param callback
	 *            名片识别时回调
	 */
	public void scanImageAsync(String filePath, ScanCallback callback) {
		// Unreadable, empty or non-JPEG paths stop here with a toast, before the callback field is
		// touched.
		if (!isJpegFile(filePath)) {
			CommonUtils.showToast("", 10);
			return;
		}
		this.callback = callback;
		// Runs on the shared request executor; the single path becomes captures[0] in
		// doInBackground.
		new ScanTask().executeOnExecutor(BaseRequest.executor,
				new String[] { filePath });
	}

	/**
	 * 启动摄像头拍照识别
	 * 
	 */
	public void startCameraScan() {
		// The first call builds the client and an options object, set up in an
		// instance-initializer block with scanning enabled; later calls reuse both.
		if (cardScanner == null) {
			cardScanner = CardScanApi
					.create("");

			scanConfig = new ScanOptions() {
				{
					setKey("");

					setEnabled(true);
				}
			};
		}

		if (canScan()) {
			cardScanner.startCapture(activity,
					57, scanConfig);
		} else {
			// The prompt offers the download link the client reports.
			showUpdateDialog(cardScanner.getDownloadUrl());
		}
	}

	/**
	 * 识别名片图片文件
	 * 
	 */
	public void scanImageFile(String path) {
		if (cardScanner == null) {
			cardScanner = CardScanApi
					.create("");

			scanConfig = new ScanOptions() {
				{
					setKey("");

					setEnabled(true);
				}
			};
		}

		if (canScan()) {
			// Here the JPEG check comes only after the scanner is known to be usable, while
			// scanImageAsync checks the file first.
			if (isJpegFile(path)) {
				cardScanner.recognizeImage(activity, path,
						57, scanConfig);
			} else {
				CommonUtils.showToast("", 10);
			}
		} else {
			showUpdateDialog(cardScanner.getDownloadUrl());
		}
	}

	/**
	 * The positive button opens url with a VIEW intent from the activity; the negative button only
	 * lets the dialog close.
	 */
	public void showUpdateDialog(final String url) {
		DialogUtils2
				.createTitledDialog(activity, "\u8bf7\u5148\u4e0b\u8f7d\u540d\u7247\u6700\u65b0\u7248\u5168\u80fd\u738b")
				.setPositiveButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
					}

				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).create().show();
	}

	private class ScanTask extends
			AsyncTask<String, Void, CardRecognizer.Result> {
		private String imageDir;

		@Override
		protected void onPreExecute() {
			activity.showProgress("");
			// Makes sure the directory under external storage exists before recognition starts on
			// the worker thread.
			imageDir = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "";
			File temp = new File(imageDir);
			if (!temp.exists() || !temp.isDirectory()) {
				temp.mkdirs();
			}
			super.onPreExecute();
		}

		@Override
		protected CardRecognizer.Result doInBackground(String... captures) {

			// Runs off the main thread with the activity as context; only the first path argument
			// is used.
			CardRecognizer.Result result = CardRecognizer
					.recognize(
							activity,
							"",
							"",
							"",
							captures[0], 7,
							true, false);
			return result;

		}

		protected void onPostExecute(CardRecognizer.Result result) {
			super.onPostExecute(result);
			activity.dismissProgress();

			// A null result, a null contact list and an empty contact list all count as failure.
			if (result == null || result.getContacts() == null
					|| result.getContacts().isEmpty()) {
				if (callback != null) {
					callback.onScanFailed();
				}
				UmengEvents.recordEvent(activity, "CARD_SCAN_FAIL");
			} else {
				String imagePath = result.getImagePath();
				if (callback != null) {
					callback.onScanSuccess(imagePath, result.getContacts());
				}
				UmengEvents.recordEvent(activity, "CARD_SCAN_SUCCESS");
			}
		}

	}

	/**
	 * 判断文件是否是jpeg格式
	 */
	private boolean isJpegFile(String imageToUploadFilePath) {
		// Starts false, so an empty path, a missing file and a read error all return false.
		boolean isJpegFile = false;
		if (TextUtils.isEmpty(imageToUploadFilePath)) {
		} else {
			byte[] bytes = new byte[2];
			try {
				DataInputStream is = new DataInputStream(
						new FileInputStream(imageToUploadFilePath));
				// If the file has fewer than two bytes, the unfilled buffer entries stay zero and
				// the check below fails.
				is.read(bytes, 0, 2);
				// Masking with 0xFF undoes Java's signed bytes; a JPEG file begins with 0xFF 0xD8.
				if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
					isJpegFile = true;
				}

				if (is != null) {
					is.close();
				}
			} catch (FileNotFoundException e) {
				System.out.println("File missing: " + imageToUploadFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isJpegFile;
	}
}
