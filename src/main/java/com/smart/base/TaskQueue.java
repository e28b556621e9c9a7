/*
 * Runs BaseRequest objects at most two at a time. enqueue only queues a request, and
 * startNextTasks starts as many of the oldest pending requests as there are free slots.
 * onTaskFinished has to be called for each finished request: it frees the slot and starts the next
 * pending one. cancelAll drops pending requests and cancels running ones.
 */
package com.smart.base;

import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class TaskQueue {
	
	private static TaskQueue instance = null;
	private ArrayList<BaseRequest> pendingTasks = new ArrayList<BaseRequest>();
	private ArrayList<BaseRequest> runningTasks = new ArrayList<BaseRequest>();
	private static final int MAX_CONCURRENT = 2;
	
	public static TaskQueue getInstance() {
		if(instance == null)
			instance = new TaskQueue();
		return instance;
	}
	
	public void cancelAll() {
		pendingTasks.clear();
		for(BaseRequest request : runningTasks) {
			request.cancel();
		}
		runningTasks.clear();
	}
	
	public void enqueue(BaseRequest request) {
		if(request != null)
			pendingTasks.add(request);
	}
	
	public void startNextTasks() {
		// Example: one running and three pending gives one free slot, so only the oldest pending
		// request starts.
		int free = Math.max(MAX_CONCURRENT - runningTasks.size(), 0);
		int num = pendingTasks.size() <= free ? pendingTasks.size() : free;
		ArrayList<BaseRequest> started = new ArrayList<BaseRequest>(pendingTasks.subList(0, num));
		runningTasks.addAll(started);
		pendingTasks.removeAll(started);
		for(BaseRequest request : started) {
			System.out.println("startExcuteTask " + request.getClass());
			request.execute2();
		}
	}
	
	public void onTaskFinished(BaseRequest request) {
		if(request != null) {
			runningTasks.remove(request);
			if(runningTasks.size() < MAX_CONCURRENT) {
				System.out.println("removeExcuteTask " + request.getClass());
				//补充一个新的
				if(!pendingTasks.isEmpty()) {
					BaseRequest first = pendingTasks.remove(0);
					runningTasks.add(first);
					first.execute2();
					System.out.println("remove and startExcuteTask " + first.getClass());
				}
			}
		}
	}
}
