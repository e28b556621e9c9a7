/*
 * Downloads files over HTTP on background threads, one at a time, queueing extra requests. Each
 * fetch writes to a temp file in the given directory, then renames it onto the target or unzips it
 * there. Progress, success and failure are posted to listeners through one static handler. Static
 * lists track running and waiting tasks by url.
 */
package com.tornero.image;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Downloader {

	/**
	 * Shared progress record; the same object travels to listeners in each progress message, so
	 * they read its values at delivery time.
	 */
	public static class DownloadTask {
		public String url;
		public long downloaded;
		public long totalLength;
		public File target;
		public File directory;
		public boolean unzip;
		public boolean active;
	}

	public static interface DownloadListener {
		public void onProgress(DownloadTask task);

		public void onComplete(String url);

		public void onFail(String url);
	}

	/**
	 * Read chunk size; progress is reported at most once per chunk.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final int MAX_ACTIVE = 1;
	private static int activeFetches = 0;
	private static ArrayList<DownloadTask> runningTasks = new ArrayList<Downloader.DownloadTask>();
	private static ArrayList<DownloadTask> waitingTasks = new ArrayList<Downloader.DownloadTask>();
	private static Set<DownloadListener> listeners = new HashSet<Downloader.DownloadListener>();
	/**
	 * Created when the class initialises, so listeners run on that thread's looper. what 0 is
	 * progress with a task, 1 is failure and 2 is success, both with the url.
	 */
	private static Handler callbackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				notifyProgress((DownloadTask) msg.obj);
			} else if (msg.what == 1) { // failed
				for (Iterator iterator = listeners.iterator(); iterator
						.hasNext();) {
					DownloadListener listener = (DownloadListener) iterator
							.next();
					listener.onFail((String) msg.obj);
				}
			} else if (msg.what == 2) { // success
				for (Iterator iterator = listeners.iterator(); iterator
						.hasNext();) {
					DownloadListener listener = (DownloadListener) iterator
							.next();
					listener.onComplete((String) msg.obj);
				}
			}
		}
	};

	public static void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	private static synchronized void fetchEnded() {
		activeFetches--;
	}

	public static synchronized void download(final String url, final File target,
			final File directory, final boolean unzip) {
		// activeFetches counts fetch threads from the moment they start, so downloads that are
		// still connecting are included.
		if (activeFetches >= MAX_ACTIVE) { // save queue
			// The queued task is also posted as progress, so listeners see it waiting with
			// totalLength 0.
			enqueueTask(url, target, directory, 0, true, unzip);
		} else {
			activeFetches++;
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						fetchFile(url, target, directory, unzip);
					} finally {
						fetchEnded();
					}
				}
			};
			thread.start();
		}
	}

	public static void fetchFile(String url, File target, File directory,
			boolean unzip) {
		InputStream in = null;
		OutputStream out = null;
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile(
					("download" + System.currentTimeMillis()), ".tmp",
					directory);

			URL webUrl = new URL(url);
			HttpURLConnection uc = (HttpURLConnection) webUrl.openConnection();
			// -1 when the server sends no length, which then becomes the task's totalLength.
			int contentLength = uc.getContentLength();

			in = uc.getInputStream();
			out = new BufferedOutputStream(new FileOutputStream(tmpFile));

			// Registered as running only after the connection and temp file are open; earlier
			// failures leave no running entry.
			enqueueTask(url, target, directory, contentLength, false, unzip);

			copyStream(url, in, out);

			if (unzip) {
				ZipExtractor zipExtractor = new ZipExtractor(
						tmpFile.getAbsolutePath(), target.getAbsolutePath());
				zipExtractor.extract();
				tmpFile.delete();
				tmpFile = null;
			} else {
				// On success the finally block's delete finds nothing left at the temp path.
				if (!tmpFile.renameTo(target)) {
					throw new IOException("Could not move download to " + target);
				}
			}

			Message msg = callbackHandler.obtainMessage();
			msg.what = 2;
			msg.obj = url;
			callbackHandler.sendMessage(msg);

		} catch (Exception e) {
			// send failed
			e.printStackTrace();

			Message msg = callbackHandler.obtainMessage();
			msg.what = 1;
			msg.obj = url;
			callbackHandler.sendMessage(msg);
		} finally {
			// Removes the task and starts the next waiting one before this thread's fetchEnded
			// runs, so activeFetches briefly counts both threads.
			removeTask(url);
			startNextWaiting();

			if (tmpFile != null) { // delete tmp file
				try {
					tmpFile.delete();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Takes the oldest waiting task (first in, first out) and runs it on a new thread with the
	 * same counting as download.
	 */
	private static synchronized void startNextWaiting() {
		if (waitingTasks.size() > 0) {
			final DownloadTask task = waitingTasks.remove(0);

			activeFetches++;
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						fetchFile(task.url, task.target, task.directory, task.unzip);
					} finally {
						fetchEnded();
					}
				}
			};
			thread.start();
		}
	}

	private static synchronized void enqueueTask(String url, File target, File directory,
			long totalLength, boolean waiting, boolean unzip) {
		if (url == null || url.equals("")) {
			return;
		}
		DownloadTask task = new DownloadTask();
		task.url = url;
		task.downloaded = 0;
		task.totalLength = totalLength;
		task.target = target;
		task.directory = directory;
		task.active = true;
		task.unzip = unzip;

		if (waiting) {
			waitingTasks.add(task);

			Message msg = callbackHandler.obtainMessage();
			msg.obj = task;
			msg.what = 0;
			callbackHandler.sendMessage(msg);

		} else {
			runningTasks.add(task);
		}
	}

	/**
	 * Searches running tasks before waiting ones and returns the first url match, or null for null
	 * or empty urls.
	 */
	public static synchronized DownloadTask findTask(String url) {
		if (url == null || url.equals(""))
			return null;
		for (Iterator iterator = runningTasks.iterator(); iterator.hasNext();) {
			DownloadTask task = (DownloadTask) iterator.next();
			if (task.url.equals(url)) {
				task.active = false;
				return task;
			}
		}

		for (Iterator iterator = waitingTasks.iterator(); iterator.hasNext();) {
			DownloadTask task = (DownloadTask) iterator.next();
			if (task.url.equals(url)) {
				task.active = true;
				return task;
			}
		}

		return null;
	}

	/**
	 * Only the first match is removed, and the waiting list is searched only when no running
	 * task matches. The return or break right after remove keeps the iterator from being used on
	 * a modified list.
	 */
	private static synchronized void removeTask(String url) {
		for (Iterator iterator = runningTasks.iterator(); iterator.hasNext();) {
			DownloadTask task = (DownloadTask) iterator.next();
			if (task.url.equals(url)) {
				runningTasks.remove(task);
				return;
			}
		}

		for (Iterator iterator = waitingTasks.iterator(); iterator.hasNext();) {
			DownloadTask task = (DownloadTask) iterator.next();
			if (task.url.equals(url)) {
				waitingTasks.remove(task);
				break;
			}
		}
	}

	public static void copyStream(String url, InputStream src, OutputStream dst)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		copyStreamReporting(url, src, dst, buffer, BUFFER_SIZE);
	}

	/**
	 * After each chunk the task's downloaded count grows by the bytes read, e.g. reads of 1024,
	 * 1024 and 300 give 2348, with one progress message per chunk.
	 */
	public static void copyStreamReporting(String url, InputStream src,
			OutputStream dst, byte[] buffer, int bufferSize) throws IOException {
		try {
			int s;
			while (((s = src.read(buffer, 0, bufferSize)) != -1)) {
				dst.write(buffer, 0, s);
				DownloadTask task = findTask(url);
				if (task != null) {
					task.downloaded += s;

					Message msg = callbackHandler.obtainMessage();
					msg.obj = task;
					msg.what = 0;
					callbackHandler.sendMessage(msg);
				}
			}
			dst.flush();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Runs on the handler thread, calling each registered listener in the set's iteration order.
	 */
	private static void notifyProgress(DownloadTask task) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			DownloadListener listener = (DownloadListener) iterator.next();
			listener.onProgress(task);
		}
	}
}
