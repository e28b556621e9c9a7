/*
 * FIFO of zipped log files awaiting upload, filled by LogFile.finishAndZip and drained oldest
 * first by poll.
 */
package com.zalnolio.cloudcc.command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogUploadQueue {
	private static LogUploadQueue instance = null;

	private List<LogFile> pending;

	private LogUploadQueue() {
		pending = Collections.synchronizedList(new LinkedList<LogFile>());
	}

	public static LogUploadQueue getInstance() {
		if (instance == null) {
			instance = new LogUploadQueue();
		}
		return instance;
	}

	public void enqueue(LogFile logFile) {
		if (logFile != null) {
			pending.add(logFile);
		}
	}

	public LogFile poll() {
		return pending.isEmpty() ? null : pending.remove(0);
	}

	public void flushAll() {
		// Iterating a synchronized list requires holding its lock; every pending file has its raw
		// and zip copies deleted before the queue is emptied.
		synchronized (pending) {
		if (!pending.isEmpty()) {
			for (LogFile pendingFile : pending) {
				if (pendingFile != null) {
					pendingFile.closeAndDelete();
				}
			}
		}
		pending.clear();
		}
	}
}
