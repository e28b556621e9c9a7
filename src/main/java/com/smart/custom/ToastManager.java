package com.smart.custom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Shows queued SuperToasts one at a time: each is added to its window for its duration, then
 * removed, and the next one follows. A paused toast leaves the screen but keeps its place.
 */
public class ToastManager extends Handler {

	private static final int MSG_SHOW_NEXT = 1;
	private static final int MSG_REMOVE = 2;

	private static ToastManager instance;

	private final LinkedList<SuperToast> queue = new LinkedList<SuperToast>();

	private final HashSet<SuperToast> paused = new HashSet<SuperToast>();

	private ToastManager() {
		super(Looper.getMainLooper());
	}

	/** Creates the manager; the service calls it once at start. */
	public static synchronized void init() {
		if (instance == null) {
			instance = new ToastManager();
		}
	}

	public static synchronized ToastManager getInstance() {
		init();
		return instance;
	}

	public void enqueue(SuperToast toast) {
		queue.add(toast);
		sendEmptyMessage(MSG_SHOW_NEXT);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_SHOW_NEXT) {
			showNext();
		} else if (msg.what == MSG_REMOVE) {
			hideToast((SuperToast) msg.obj, false);
		}
	}

	private void showNext() {
		if (queue.isEmpty()) {
			return;
		}
		SuperToast toast = queue.peek();
		if (!paused.contains(toast) && !toast.isShowing() && toast.getView().getParent() == null) {
			toast.getWindowManager().addView(toast.getView(), toast.getLayoutParams());
			sendMessageDelayed(obtainMessage(MSG_REMOVE, toast), toast.getDuration());
		}
	}

	/** Takes the toast off the screen and out of the queue, then shows the next one. */
	public void hideToast(SuperToast toast, boolean animate) {
		removeMessages(MSG_REMOVE, toast);
		detach(toast);
		paused.remove(toast);
		queue.remove(toast);
		sendEmptyMessage(MSG_SHOW_NEXT);
	}

	/** Takes the toast off the screen; it stays first in the queue until resumed. */
	public void pauseToast(SuperToast toast) {
		paused.add(toast);
		removeMessages(MSG_REMOVE, toast);
		detach(toast);
	}

	public void resumeToast(SuperToast toast) {
		paused.remove(toast);
		if (!queue.contains(toast)) {
			queue.addFirst(toast);
		}
		sendEmptyMessage(MSG_SHOW_NEXT);
	}

	public void clearAll() {
		removeMessages(MSG_SHOW_NEXT);
		removeMessages(MSG_REMOVE);
		for (SuperToast toast : queue) {
			detach(toast);
		}
		queue.clear();
		paused.clear();
	}

	private void detach(SuperToast toast) {
		if (toast.getView() != null && toast.getView().getParent() != null) {
			toast.getWindowManager().removeView(toast.getView());
		}
	}
}
