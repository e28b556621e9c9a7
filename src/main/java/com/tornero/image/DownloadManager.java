/*
 * Downloads URLs over HTTP into files one at a time, resuming from a partial file when one exists.
 * It reports start, progress, finish and failure to registered callbacks through one shared
 * Handler. startDownload puts each DownloadThread in pending and starts it only when active is
 * empty. The thread posts messages that carry itself. handleMessage renames the file for document
 * tags, then calls onTaskDone, which drops the task from both lists and starts the next pending
 * one, and finally calls every listener. A task stays in pending while it runs, so pending holds
 * both queued and running downloads.
 */
package com.tornero.image;

import android.os.Handler;
import android.os.Message;

import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.VisitFileGroupListContent;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Manages file downloads with callback delivery to the main thread.
 * Downloads are queued and run one at a time.
 * 管理文件下载，在主线程回调下载状态
 */
public class DownloadManager {
	
	/**
	 * Has the same value as STATE_LOADING, so a state of 1 reads as either.
	 */
	public static final int STATE_READY    = 1;

	/** 初始状态 */
	public static final int STATE_IDLE	= 0;

	/** 正在下载 */
	public static final int STATE_LOADING	= 1;

	/** 下载成功 */
	public static final int STATE_DONE		= 2;
	
	/** 下载失败 */
    public static final int STATE_FAILED    = 3;

	/** 下载开始 */ 
	public static final int MSG_START		= 0;

	/** 下载中 */
	public static final int MSG_PROGRESS	= 1;

	/** 下载完成 */
	public static final int MSG_FINISH		= 2;
	
	/** 下载失败 */
	public static final int MSG_FAIL	    = 3;

	/** 下载状态回调 */
	public interface DownloadCallback {
		void onStart(String url, Object tag);
		/**
		 * progress is a percentage from 0 to 100 computed in handleMessage, and stays 0 while the
		 * total size is unknown.
		 */
		void onProgress(String url, int progress, Object tag);
		/**
		 * savePath is the thread's filePath at delivery time, which is the renamed document path
		 * when the rename in handleMessage succeeded.
		 */
		void onFinish(String url, String savePath, Object tag);
		void onFail(String url, Object tag);
	}

	/** 默认的文件存放目录 */
	public static String defaultDir = AppConstants.FILE_DIR;

	/** 下载状态回调集合 */
	private static Set<DownloadCallback> listeners = new HashSet<DownloadCallback>();
	
	/** 待下载的队列 */
	public static List<DownloadThread> pending = Collections.synchronizedList(new LinkedList<DownloadThread>());
	
	/** 在主线程分发下载状态的Handler */
	private static Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every message posted by DownloadThread carries the sending thread as obj, so this
			// cast holds for all four message kinds.
			DownloadThread downloadThread = (DownloadThread) msg.obj;
			if (msg.what == MSG_FINISH)
			{
				// A String tag is taken as a document id in the visit file groups; other tags skip
				// the rename and keep the file at saveDir plus fileName.
				if(downloadThread.tag instanceof String)
				{
					VisitFileGroupListContent groupListContent = ChatDataManager.getInstance().getVisitFileGroups();
					if(groupListContent!= null)
					{
						VisitFileGroupListContent.FileTypeContent fileTypeContent = groupListContent.getDocmentWithId((String)downloadThread.tag);
						if(fileTypeContent != null)
						{
							// 将下载的文件重命名为文档的本地路径，再检查文件是否存在
							String newFilePath = fileTypeContent.formatLocalFilePath(downloadThread.url);
							CommonUtils.renameFile(downloadThread.filePath, newFilePath);
							// filePath switches to the new path only when a file exists there, so
							// callbacks get the original path if the rename did not happen.
							if (new File(newFilePath).exists())
							{
								downloadThread.filePath = newFilePath;
							}
							// The modify flag is cleared and the groups written back only when the
							// document reports its files present.
							if(fileTypeContent.exsitFiles())
							{
								fileTypeContent.setIsModify("0");
								ChatDataManager.getInstance().setVisitFileGroups(groupListContent);
							}
						}
					}
				}
			}
			// onTaskDone runs once per finished or failed task, before listeners are told.
			if (msg.what == MSG_FINISH || msg.what == MSG_FAIL)
			{
				onTaskDone(downloadThread);
			}
			// Listeners are called while the HashSet is being iterated, so adding or removing a
			// listener from inside a callback changes the set mid-iteration.
			for (DownloadCallback callback : listeners) {
				if (msg.what == MSG_START)
				{
					callback.onStart(downloadThread.url, downloadThread.tag);
				}
				else if(msg.what == MSG_PROGRESS)
				{
					// Widened to long before multiplying, because 30,000,000 bytes times 100
					// exceeds int range. Example: 2,500 of 10,000 bytes gives 25, and a total of
					// -1 gives 0.
					int progress = downloadThread.total > 0 ? (int) ((long) downloadThread.downloaded * 100
							/ downloadThread.total) : 0;
					callback.onProgress(downloadThread.url, progress, downloadThread.tag);
				}
				else if(msg.what == MSG_FINISH)
				{
			        callback.onFinish(downloadThread.url, downloadThread.filePath, downloadThread.tag);
				}
				else if(msg.what == MSG_FAIL)
				{
				    callback.onFail(downloadThread.url, downloadThread.tag);
				}
			}
		};
	};

	public static void addListener(DownloadCallback callback) {
		// The set ignores duplicates, and a callback stays registered until removeListener is
		// called with an equal object.
		listeners.add(callback);
	}

	public static void removeListener(DownloadCallback callback) {
		listeners.remove(callback);
	}
	
	/**
	 * Matches on URL alone, ignoring the tag, and returns the first match. A running task stays in
	 * pending, so this finds running and queued tasks alike. A null or empty URL gives null.
	 */
	public static DownloadThread findTask(String url)
	{
		if(url==null||url.equals(""))
		{
			return null;
		}
		
		for(DownloadThread thread: pending)
		{
			if(thread.url.equals(url))
			{
				return thread;
			}
		}
		
		return null;
	}
	
	/**
	 * Counts the running task too, since it remains in pending until onTaskDone.
	 */
	public static int pendingCount()
	{
	    return pending.size();
	}

	/**
	 * 开始下载
	 */
	public static DownloadThread startDownload(String url, String saveDir, Object tag) {		
		// A null URL, or a task already in pending for this URL as judged by hasDuplicate, returns
		// null without queuing anything.
		if (url == null || hasDuplicate(url, tag)) {
			return null;
		}
		if (saveDir == null || saveDir.equals("")) {
			saveDir = defaultDir;
		}

		// filePath is saveDir followed directly by the file name, so saveDir must end with a
		// separator.
		DownloadThread newThread = new DownloadThread(url, saveDir, tag,
				mainHandler);
		pending.add(newThread);

		// At most one thread runs; later tasks wait in pending until onTaskDone starts them in
		// order.
		if (active.size() < 1)
		{
			active.add(newThread);
			newThread.start();
		}
		return newThread;
	}

	/** 取消所有的下载，可选择删除下载过的文件 */
		public static void cancelAll(boolean deleteFile) {
			// Pending is cleared first, so when a cancelled thread later posts its fail or finish
			// message, onTaskDone finds nothing to start.
			pending.clear();
			for (DownloadThread thread : active) {
				// cancel only sets the interrupt flag, which run checks between reads.
				thread.cancel(deleteFile);
			}
			active.clear();
		}

		/**
		 * 下载的异步线程
		 * 
		 * @param url
		 *            下载的url
		 * @param saveDir
		 *            保存的文件夹
		 * @param tag
		 *            打的标签
		 * @param uiHandler
		 *            UI的Handler句柄
		 */
		public static class DownloadThread extends Thread {
			/** 下载的状态 */
			public int state;
			
			/** 下载的进度 */
			public float progress;
			
			/** 下载文件的url */
			public String url;
			
			/** 保存的文件夹 */
			public String saveDir;
			
			/** 文件的名称 */
			public String fileName;
			
			/** 文件的保存路径 */
			public String filePath;
			
			/** 打的标签 */
			public Object tag;
			
			/** 要下载文件的总大小 */
			public int total;
			
			/** 下载文件的大小 */
			public int downloaded;
			
			/** 回调的Handler */
			public Handler handler;
			
			private final int bufferSize = 1024;
			
			private byte[] buffer;
			
			private boolean running = true;
			
			public DownloadThread(String url, String saveDir, Object tag, Handler handler) {
				this.handler = handler;
				buffer = new byte[bufferSize];
				this.url = url;
				this.saveDir = saveDir;
				this.state = STATE_IDLE;
				this.tag = tag;

				// The name is everything after the last slash, query string included; a URL with
				// no slash is used whole.
				this.fileName = url.substring(url.lastIndexOf("/") + 1);
				
				// Names over 140 characters are cut. With a non-empty extension under 10
				// characters, the first 130 are kept plus the extension, so a 200-character name
				// with a 4-character extension becomes 134. Otherwise the first 140 are kept.
				if(this.fileName.length() > 140)
				{
				    String extension = CommonUtils.extractFileExtension(this.fileName);
				    if(!extension.equals("") && extension.length() < 10)
				    {
				        this.fileName = this.fileName.substring(0, 130) + extension;
				    }
				    else
				    {
				        this.fileName = this.fileName.substring(0, 140);
				    }
				     
				}
				
				this.filePath = this.saveDir + this.fileName;
			}
			
			@Override
			public void run() {
				try {
					URL myURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myURL
							.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					File file = new File(this.filePath);

					downloaded = 0;
					if (file.exists()) {
						// An existing file's length becomes the resume offset and the start of the
						// Range header.
						downloaded = (int) file.length();
					}
					else {
						file.createNewFile();
					}

					if (downloaded != 0) {
						conn.setRequestProperty("Range", "bytes=" + downloaded
								+ "-");
					}

					conn.connect();
					// A server that ignores the Range header sends the whole file, which then
					// replaces the bytes on disk.
					if (downloaded != 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						downloaded = 0;
					}
					// The content length covers only the remaining bytes. Example: 4000 bytes on
					// disk plus 6000 sent gives a total of 10000. Total is -1 when the length
					// is unknown.
					int length = conn.getContentLength();
					total = length == -1 ? -1 : length + downloaded;

					notifyStart();

					InputStream inStream = null;

					// The file is opened in append mode when resuming, so resumed bytes follow the existing ones.
					FileOutputStream outStream = null;
					try {
						inStream = conn.getInputStream();
						outStream = new FileOutputStream(file, downloaded != 0);

						// Stops at end of stream, when read returns -1, or once cancel has
						// interrupted the thread.
						while (!this.isInterrupted()) {
							int numread = inStream.read(buffer);
							if (numread <= 0)
								break;
							outStream.write(buffer, 0, numread);
							// Posts one progress message for each chunk of up to 1024 bytes.
							addProgress(numread);
						}

						outStream.flush();
					} finally {
						if (outStream != null) {
							outStream.close();
						}
						if (inStream != null) {
							inStream.close();
						}
						conn.disconnect();
					}
					// A byte count short of a known total, such as 6,000 of 10,000 after an
					// interrupt, is a failure. With an unknown total, any ending counts as
					// finished.
					if (downloaded != total && total != -1) {
						notifyFail();
					}
					else {
						notifyFinish();
					}
				} catch (FileNotFoundException e)
				{
				    // HttpURLConnection raises this for a missing resource, and FileOutputStream
				    // raises it for a file it cannot open. The partial file is deleted so a retry
				    // starts from zero, while other exceptions keep the file for resuming.
				    File file = new File(this.filePath);
                    if (file.exists())
                    {
                        file.delete();
                    }
				    
				    notifyFail();

				}
				catch (Exception e) {
					e.printStackTrace();
					notifyFail();
				}
			}
			
			private void notifyStart()
			{
				// state is set on the download thread just before the message is queued.
				state = STATE_LOADING;
				
				Message message = handler.obtainMessage();
				message.what = MSG_START;
				message.obj = this;
				handler.sendMessage(message);
			}
			
			private void addProgress(int progress)
			{
				downloaded += progress;
				
				Message message = handler.obtainMessage();
				message.what = MSG_PROGRESS;
				message.obj = this;
				handler.sendMessage(message);
			}
			
			private void notifyFail()
			{
			    state = STATE_FAILED;
	            
			    Message message = handler.obtainMessage();
                message.what = MSG_FAIL;
                message.obj = this;
                handler.sendMessage(message);
			}
			
			private void notifyFinish()
			{
				state = STATE_DONE;
				
				Message message = handler.obtainMessage();
				message.what = DownloadManager.MSG_FINISH;
				message.obj = this;
				handler.sendMessage(message);
			}

            public void cancel(boolean deleteFile) {
                this.interrupt();
                if(deleteFile)
                {
                    // Deleting the file means the next download of this URL starts from zero
                    // instead of resuming.
                    File file = new File(this.filePath);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            }
		}
		
		// 当前执行的任务
		public static List<DownloadThread> active = Collections.synchronizedList(new LinkedList<DownloadThread>());
		
		/** 完成任务 */
		private static void onTaskDone(DownloadThread thread)
		{
		    // 从当前执行的任务队列中移除
			active.remove(thread);
			
			// 从等待执行的任务队列中移除
			pending.remove(thread);
			
			// 如果没有正在执行的任务，再去等待队列中查找
			if(active.size()<1)
			{
				// Picks the first pending task not already running, so tasks start in the order
				// they were queued.
				DownloadThread newThread = nextPending();
				if(newThread != null)
				{
					active.add(newThread);
					newThread.start();
				}
			}	
		}
		
		/** 下一个等待处理的对象 */
		private static DownloadThread nextPending()
		{
			DownloadThread thread = null;
			for(DownloadThread candidate:pending)
			{
				if(!active.contains(candidate))
				{
					thread = candidate;
					break;
				}
			}
			return thread;
		}
		
		/** 验证是否有重复的下载任务 */
		private static boolean hasDuplicate(String url, Object tag)
		{
		    boolean finded = false;
		    for(DownloadThread thread:pending)
		    {
		        // A same-URL task counts as a duplicate when either tag is null or the tags are
		        // equal; tags "a" and "b" for one URL are both queued.
		        if(thread.url.equals(url))
		        {
		            if(tag == null)
		            {
		                finded = true;
		                break;
		            }
		            else if(thread.tag == null)
		            {
		                finded = true;
		                break;
		            }
		            else if(tag.equals(thread.tag))
		            {
		                finded = true;
		                break;
		            }
		        }
		    }
		    
		    return finded;
		   
		}
		
}
