/*
 * Checks a server for a newer build of the app, asks the user whether to upgrade, downloads the
 * package on a worker thread and hands it to the system installer once its package name and
 * signing certificates match the installed app. The caller runs isUpdateAvailable or
 * fetchLatestVersion first so that latestVersion is filled. Then showUpdatePrompt picks the forced
 * or the optional dialog from the server's force flag. Upgrading calls startDownload together with
 * a progress dialog. The worker thread reports progress and failure to the caller's Handler as
 * messages, and the shared cancelled flag and progressDialog field decide whether the finished
 * file is installed.
 */
package com.solmevia.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.LastestVersionContent;
import com.smart.net.ServerApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AutoUpdater {
	/** Log标记*/
	private static final String LOG_TAG = "AutoUpdate";
	
	/**
	 * Fixed package address used by both upgrade buttons and by openBrowser; the server's version
	 * record is not used to pick it.
	 */
	private static String DOWNLOAD_URL = "http://app.sampleapp.example/tornero.apk";
	public Activity activity = null;
	/**
	 * Filled by loadCurrentVersion from the installed package; if that lookup fails it stays 0, so
	 * any positive server version code counts as newer.
	 */
	public int    currentVersionCode = 0;
	public String currentVersionName = "";
	private String lastDownloadUrl = "";
	/**
	 * Absolute path of the file the last download wrote to; deleteTempFile removes it.
	 */
	private String downloadedFilePath = "";
	/**
	 * Views inside whichever progress dialog was shown last; updateProgress writes to them.
	 */
	private ProgressBar progressBar = null;
	private TextView progressText   = null;
	private Handler handler = null;
	/**
	 * Set by both progress dialogs. downloadApk installs only if this is still non-null when the
	 * transfer ends, so cancelling the optional dialog, which nulls it, also prevents
	 * installation.
	 */
	private AlertDialog progressDialog = null;
	/**
	 * Server version record stored by fetchLatestVersion; null until that runs.
	 */
	private LastestVersionContent latestVersion = null;
	private Boolean showProgressText = true;
	/**
	 * Raised by either progress dialog's cancel button and polled by the download loop after each
	 * chunk; startDownload clears it.
	 */
	private boolean cancelled = false;
	 /**
	  * Read size per loop pass in downloadApk, so at most 1024 bytes are written between progress
	  * messages.
	  */
	 int bufferSize = 1024;
	/**
	 * Reads the installed version at once so that isUpdateAvailable has something to compare
	 * against; showProgressText controls whether updateProgress also writes the KB counter.
	 */
	public AutoUpdater(Activity activity, Handler handler, boolean showProgressText) 
	{
		this.activity = activity;
		this.handler  = handler;
		this.showProgressText = showProgressText;
		
		loadCurrentVersion();
	}
	
	// 是否有新版本
	public boolean isUpdateAvailable() {
		// Stays false when offline, when the fetch is not judged successful, or when the server
		// code is not an integer. For example, server "12" against installed 11 gives true, and
		// "11" gives false. The fetch also fills latestVersion for the dialogs.
		boolean isAvailable = false;
		
		if(CommonUtils.isNetworkConnected(activity)) {
			if (fetchLatestVersion()) {
				try {
					int newVersionCode = Integer.parseInt(latestVersion.getVersion_code());
					isAvailable = (newVersionCode > currentVersionCode) ? true : false;
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isAvailable;
	}
	
	// 提示是否需要更新
	public void showUpdatePrompt() {		
		// Does nothing until a fetch has filled latestVersion. A force flag of exactly "1" selects
		// the dialog with no way to keep the current build; any other value selects the optional
		// one.
		if (latestVersion != null) {
			if (latestVersion.getForce_update().equals("1")) {
				showForceUpdateDialog();
			} else {
				showOptionalUpdateDialog();
			}
		}
	}
	
	/**
	 * Tells the user they already have the newest build, titled with the server's version string;
	 * the OK button only closes the dialog, and any exception is swallowed.
	 */
	public void showLatestVersionNotice() {
		try {
			if(latestVersion != null) {
				AlertDialog.Builder dlg = DialogUtils2.createTitledDialog(activity, "Tornero" + latestVersion.getVersion());
				dlg.setMessage("您正在使用最新版的Dreamix");
				dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
                dlg.show();
			}
		} catch(Exception e) {}
	}
	
	public void showForceUpdateDialog() {
		try {
			if(latestVersion != null) {
				// The server notice is rendered as HTML with clickable links, 10 dp padding and 3
				// dp extra line spacing.
				TextView textView = new TextView(activity);
				textView.setLineSpacing(CommonUtils.dpToPx(3.0f), 1.0f);
				int padding = CommonUtils.dpToPx(10.0f);
				textView.setPadding(padding, padding, padding, padding);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(Html.fromHtml(latestVersion.getNotice()));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				
				if(DialogUtils2.isHoneycombOrLater()) {
					textView.setTextColor(Color.BLACK);
				}
				
				AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(activity, "Tornero" + latestVersion.getVersion())
					.setView(textView)
					.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The forced dialog leaves only two ways out: quitting the app here,
							// or upgrading.
							CommonUtils.dismissDialogForcibly(dialog);
							AppExitHelper.exitApp();
						}
					})
					.setNeutralButton("立即升级", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showForceProgressDialog, called next on this same thread, sets
							// progressDialog, which downloadApk requires at the end before it
							// installs.
							startDownload(DOWNLOAD_URL);
							showForceProgressDialog();
							CommonUtils.dismissDialogForcibly(dialog);
						}
					});
				AlertDialog dlg = dialog.show();
				// Applied after show so that the back key cannot close the forced dialog.
				dlg.setCancelable(false);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Uses the same notice view as the forced dialog, but the negative button only closes it. If
	 * latestVersion is null, the resulting exception is swallowed and nothing is shown.
	 */
	public void showOptionalUpdateDialog(){
		try {
			TextView textView = new TextView(activity);
			textView.setLineSpacing(CommonUtils.dpToPx(3.0f), 1.0f);
			int padding = CommonUtils.dpToPx(10.0f);
			textView.setPadding(padding, padding, padding, padding);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			
			AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(activity, "Tornero" + latestVersion.getVersion());
			textView.setText(Html.fromHtml(latestVersion.getNotice()));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			
			if(DialogUtils2.isHoneycombOrLater()) {
				textView.setTextColor(Color.BLACK);
			}
			
			dialog.setView(textView);
			dialog.setNeutralButton("立即升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload(DOWNLOAD_URL);
					// Same pairing as in the forced dialog: the progress dialog must exist when
					// the download ends, or the file is not installed.
					showProgressDialog();
					CommonUtils.dismissDialogForcibly(dialog);
				}
			});
			
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonUtils.dismissDialogForcibly(dialog);
				}
			});

			dialog.show();
		} catch(Exception e) {}
	}
	
	/**
	 * Cancel raises the flag and drops progressDialog. The download thread therefore stops after
	 * its current chunk, and if it is already past the loop it skips installation.
	 */
	public void showProgressDialog() {
		String title = activity.getResources().getString(R.string.updating_hint);
		View contentView = LayoutInflater.from(activity).inflate(R.layout.auto_update_progress_dialog, null);
		progressBar = (ProgressBar)contentView.findViewById(R.id.auto_update_progress_bar);
		progressText= (TextView)contentView.findViewById(R.id.auto_update_progress_text);
		
		if(DialogUtils2.isHoneycombOrLater()) {
			progressText.setTextColor(Color.BLACK);
		}
		
		progressDialog = DialogUtils2.createTitledDialog(activity, title)
			.setView(contentView)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelled = true;
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			})
			.create();
		// Not cancelable, so only the button can close it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * Clearing the field also tells a running downloadApk not to install when it finishes.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Unlike showProgressDialog, cancelling here quits the whole app after raising the flag, and
	 * progressDialog is left set.
	 */
	public void showForceProgressDialog() {
		String title = activity.getResources().getString(R.string.updating_hint);
		View contentView = LayoutInflater.from(activity).inflate(R.layout.auto_update_progress_dialog, null);
		progressBar = (ProgressBar)contentView.findViewById(R.id.auto_update_progress_bar);
		progressText= (TextView)contentView.findViewById(R.id.auto_update_progress_text);
		
		if(DialogUtils2.isHoneycombOrLater()) {
			progressText.setTextColor(Color.BLACK);
		}
		
		progressDialog = DialogUtils2.createTitledDialog(activity, title)
			.setView(contentView)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelled = true;
					AppExitHelper.exitApp();
				}
			})
			.create();
		progressDialog.setCancelable(false);	
		progressDialog.show();
	}	
	
	// 更新下载进度
	public void updateProgress(int downloadedSize, int totalSize) {
		// Values are the KB counts from downloadApk's what=2 messages. A total of 0, which is what
		// an unknown content length of -1 becomes after /1024, leaves the views untouched.
		// Example: 512 of 2048 gives 512*100/2048 = 25 percent.
		if (totalSize != 0) {
			progressBar.setProgress(downloadedSize * 100 / totalSize);
			if (showProgressText) {
				progressText.setText(downloadedSize + "KB/" + totalSize + "KB");
			}
		}
	}
	
	// 加载当前版本信息
	public void loadCurrentVersion() {
		try {
			// If the lookup fails, the fields keep their initial 0 and empty string.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			currentVersionCode = packageInfo.versionCode;
			currentVersionName = packageInfo.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void startDownload(final String url) {
		try {
			// Reset before the thread starts so that a cancel from an earlier download does not
			// stop this one at its first chunk.
			cancelled = false;
			lastDownloadUrl = url;
			
			Runnable downloadTask = new Runnable() {
				@Override
				public void run() {
					try {
						// Each call runs on a new thread; exceptions that downloadApk does not
						// catch itself only reach the log.
						downloadApk(url);
					}catch(Exception ex) {
						Log.e(LOG_TAG, ex.getMessage(),ex);
					}
				}
				
			};
			new Thread(downloadTask).start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void downloadApk(String url) throws Exception{
		Log.i(LOG_TAG,"getDataSource()");

		// A URL that is not http or https is only logged, and no failure message reaches the
		// handler.
		if (!URLUtil.isNetworkUrl(url)) {
			Log.i(LOG_TAG,"getDataSource() It's a wrong URL!");
		} else {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			FileOutputStream writer = null;
			try{
				//发出HTTP request
				HttpResponse response = httpClient.execute(get);
				//取得HTTP response
				HttpEntity entity = response.getEntity();
				// This is -1 when the server sends no length, which becomes a total of 0 KB in the
				// progress messages.
				long length = entity.getContentLength(); 
				InputStream is = entity.getContent();

				if(is != null) {
					// The name is built from the running app's version name, so repeated downloads
					// by the same build reuse one file, and an old copy is deleted first.
					String filePath = AppConstants.XML_DIR + "sampleapp_" + CommonUtils.getAppVersionName() + ".apk";
					File file = new File(filePath);
					if(file.exists()){
						file.delete();
					}
					
					// Recorded before writing so that deleteTempFile can remove even a partly
					// written file.
					downloadedFilePath = file.getAbsolutePath();
					writer = new FileOutputStream(file);
					byte[] buffer = new byte[bufferSize];
					int offset = 0;
					long downloadedSize = 0;
					while((offset = is.read(buffer,0,buffer.length)) != -1) {
						writer.write(buffer,0,offset);
						downloadedSize += offset;
						
						// 发送消息，更新下载进度
						Message msg = handler.obtainMessage();
						// what=2 is the progress message. arg1 holds the bytes written so far in
						// KB and arg2 the total length in KB, both truncated by integer division,
						// so 1500 bytes gives 1.
						msg.what = 2;
						msg.arg1 = (int)(downloadedSize / 1024);
						msg.arg2 = (int)(length / 1024);
						handler.sendMessage(msg);
						
						// 用户取消下载时直接结束，不安装
						if(cancelled){
							writer.close();
							return;
						}
					}
					
					writer.flush();
					if(writer != null){
						writer.close();
					}
					
					Log.i(LOG_TAG,"getDataSource() Download  ok...");

					// Installation depends on the progress dialog still being referenced. If it
					// was cancelled, dismissed or never shown, the file stays on disk and is not
					// installed.
					AlertDialog dialog = progressDialog;
					if (dialog != null) {
						dialog.cancel();
						dialog.dismiss();
						progressDialog = null;
						if (!cancelled) {
							// A package whose name or signing certificates differ from the running
							// app is deleted and reported with what=3, the same code used for
							// network and file errors.
							if (matchesInstalledSignature(file)) {
								installApk(file);
							} else {
								file.delete();
								Message msg = handler.obtainMessage();
								msg.what = 3;
								handler.sendMessage(msg);
							}
						}
					}
				}
			}catch(ClientProtocolException e){
				// what=3 tells the handler that the update failed.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				handler.sendMessage(msg);
				
				e.printStackTrace();
				
			}catch(IOException e){
				Message msg = handler.obtainMessage();
				msg.what = 3;
				handler.sendMessage(msg);
				
				e.printStackTrace();
			}finally{
				if(writer != null){
					try {
						writer.close();
					} catch(IOException e) {}
				}
				// Runs on every exit from the try block, including cancellation and errors.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	// 检查安装包与当前应用的包名和签名是否一致
	private boolean matchesInstalledSignature(File file) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Fails when the archive cannot be parsed or when either side has no signatures.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Comparing as sets makes certificate order irrelevant; both packages must carry
			// exactly the same certificates.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// 安装
	private void installApk(File file) {
		// Sets the execute bit through a shell command before launching the installer; if the
		// command cannot be started, the error is only printed.
		String cmd = "chmod +x " + file.getPath();
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Intent installIntent = new Intent();
		// NEW_TASK lets the installer activity start in its own task.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setAction(Intent.ACTION_VIEW);				
		// The .apk name built in downloadApk resolves to the package-archive type.
		String type = getMimeType(file);
		installIntent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(installIntent);

		if(showProgressText){
		}

	}
	
	/**
	 * Does nothing if no file exists at the recorded path.
	 */
	public void deleteTempFile() {
		Log.i(LOG_TAG,"The TempFile(" + downloadedFilePath + ") was deleted.");

		File file = new File(downloadedFilePath);
		if(file.exists()){
			file.delete();
		}
	}
	
	private String getMimeType(File file) {
		String mimeType = "";
		String fName = file.getName();
		//获取后缀名前的分隔符"."在fName中的位置。
		int dotIndex = fName.lastIndexOf(".");
		//获取文件的后缀名 
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase(); 
		//在MIME和文件类型的匹配表中找到对应的MIME类型。 
		if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")|| end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
			mimeType = "audio"; 
		}else if(end.equals("3gp")||end.equals("mp4")){ 
			mimeType = "video"; 
		}else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")){ 
			mimeType = "image"; 
		}else if(end.equals("apk")){ 
			mimeType = "application/vnd.android.package-archive"; 
		}else{ 
			mimeType = "*"; 
		} 
		if(end.equals("apk")){ 
		}else{ 
			mimeType += "/*"; 
		} 

		return mimeType; 
	}
	
	/**
	 * Stores whatever ServerApi returns before the check, so latestVersion is replaced even when
	 * the check reports failure.
	 */
	public boolean fetchLatestVersion() {
		latestVersion = ServerApi.getLatestVersion(currentVersionCode);
		return CommonUtils.checkResponseSuccess(latestVersion, activity, false);
	}
	
	/**
	 * Alternative to the in-app download: sends the package address to the stock browser activity,
	 * named by explicit class, with request code 102. A null activity does nothing.
	 */
	public static void openBrowser(Activity activity) {
		if(activity != null) {
	        Intent intent = new Intent();        
	        intent.setAction("android.intent.action.VIEW");    
	        Uri content_url = Uri.parse(DOWNLOAD_URL);
	        intent.setData(content_url);
	        intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
	        activity.startActivityForResult(intent, 102);
		}
	}
}
