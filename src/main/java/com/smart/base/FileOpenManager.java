/*
 * Opens a file given by URL or path, using a cached copy, the local path or a background download.
 * It tracks running downloads so that the same URL is not fetched twice at once. Office files can
 * instead be previewed through a web viewer chosen by file extension.
 */
package com.smart.base;

import android.content.Intent;
import android.net.Uri;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;

import java.util.HashMap;

public class FileOpenManager {
    public static FileOpenManager sharedInstance = null;
	/**
	 * Keyed by download URL. Each value is the downloader, which is added after it starts and
	 * removed by its listener on completion or failure.
	 */
	public HashMap<String, Object> downloadingTasks = new HashMap<String, Object>();

    /**
     * 获取单例
     * @return
     */
    public static FileOpenManager getInstance() {
        // Creates the instance on the first call and returns that same instance afterwards.
        if (sharedInstance == null) {
            sharedInstance = new FileOpenManager();
        }
        return sharedInstance;
    }

    /**
     * 判断文件是否为本地文件
     * 
     * @param path 传入的见路径
     * @return
     */
    public boolean isLocalFile(String path) {
    	return CommonUtils.isCachedFileExists(path);
    }
    
	/**
	 * 预览office文件
	 * 
	 * @param url web路径
	 * @param fileId fileKey
	 */
	public void previewOfficeFile(final String url, final String fileId) {

		if (GroupsBaseActivity.topActivity != null) {
			String webUrl = url;
			if (!webUrl.startsWith("https://")) {
				webUrl = webUrl.replace("http://", "https://");
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String fileExt = CommonUtils.extractFileExtension(webUrl);
			String baseUrl = AppConstants.OFFICE_VIEWER_URLS.get(fileExt);
			// An extension with no viewer entry gets a toast. The viewer link is built from
			// fileId, not from the URL.
			if (baseUrl != null) {
				String targetUrl = baseUrl
						+ "WOPISrc=http://officebackend.example/wopi/files/"
						+ fileId;
				intent.setData(Uri.parse(targetUrl));
				GroupsBaseActivity.topActivity.startActivity(intent);
			} else {
				CommonUtils.showToast("暂不支持该文件格式预览", 10);
			}
		}
	}

    /**
     * 根据url路径打开指定文件
     * @param url
     * @param fileName
     */
    public void openFile(String url, String fileName) {
        if (downloadingTasks.containsKey(url)) {
            CommonUtils.showToast("文件下载中,请稍候", 10);
            return;
        }

        // A cached copy is checked before the network test, so a URL downloaded earlier opens from
        // its cache path.
        if (isLocalFile(url)) { //本地缓存文件
            Intent intent = FileIntentHelper.createOpenIntent(CommonUtils.buildFallbackCachePath(url));
            if (intent != null) {
                IKanApplication.appContext.startActivity(intent);
            } else {
                CommonUtils.showToast("未知文件，无法打开", 10);
            }
        } else if (!CommonUtils.isHttpUrl(url)) { //不是网络地址
            Intent intent = FileIntentHelper.createOpenIntent(url);
            if (intent != null) {
                IKanApplication.appContext.startActivity(intent);
            } else {
                CommonUtils.showToast("未知文件，无法打开", 10);
            }
        } else {  //异步下载
        	//低版本使用旧式通知下载文件
			if (DialogUtils2.isHoneycombOrLater()) {
				FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
					@Override
					public void onDownloadComplete(String webUrl) {
						downloadingTasks.remove(webUrl);
					}

					@Override
					public void onDownloadFailed(String webUrl) {
						downloadingTasks.remove(webUrl);
					}
				};
				FileDownloader downloader = new FileDownloader(url, fileName,
						listener);
				downloader.start2();
				// The listener runs from a Handler message on this thread, so when openFile runs
				// on the main thread, the removal comes after this put.
				downloadingTasks.put(url, downloader);
			} else {
				// 使用旧式Notification显示下载进度
				LegacyFileDownloader.LegacyDownloadListener legacyDownloadListener = new LegacyFileDownloader.LegacyDownloadListener() {
					@Override
					public void onDownloadComplete(String webUrl) {
						downloadingTasks.remove(webUrl);
					}

					@Override
					public void onDownloadFailed(String webUrl) {
						downloadingTasks.remove(webUrl);
					}

				};
				LegacyFileDownloader downloader = new LegacyFileDownloader(url,
						fileName, legacyDownloadListener);
				downloader.start3();
				downloadingTasks.put(url, downloader);
			}
        }
    }

}
