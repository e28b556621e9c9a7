/*
 * Worker thread that runs queued jobs in arrival order. A busy flag spins other callers while the
 * queue is read or handed over. When idle it offers itself to its ImageLoader every 100 ms, and
 * stopAfterDrain ends the loop once the queue is empty.
 */
package com.tornero.image;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JobWorker extends Thread {

	public static final int STATE_RUNNING = 1;
	public static final int STATE_IDLE = 2;

	/**
	 * Jobs run in insertion order; pollJob takes the head.
	 */
	private List<Job> queue = Collections.synchronizedList(new LinkedList<Job>());
	private Object lock = new Object();
	private volatile boolean looping = true;
	/**
	 * Plain flag polled every 1 ms by waitWhileBusy; markBusy and markIdle bracket each queue
	 * read.
	 */
	private boolean busy = false;
	private int state = 0;
	private ImageLoader idleListener = null;

	
	public JobWorker(int priority, ImageLoader listener) {
		state = STATE_IDLE;
		this.idleListener = listener;
	}
	
	/**
	 * Waits out any busy section before appending.
	 */
	public void enqueue(Job task) {
		waitWhileBusy();
		queue.add(task);
	}
	
	public int getQueueSize(){
		markBusy();
		int size = queue.size();
		markIdle();
		return size;
	}

	/**
	 * Moves this worker's head job to another worker; an empty queue hands over null, which runJob
	 * skips.
	 */
	public void transferJobTo(JobWorker worker) {
		markBusy();
		worker.enqueue(pollJob());
		markIdle();
	}

	/**
	 * Clears looping; with jobs still queued it blocks in join until the run loop drains them and
	 * exits, then pauses 10 ms.
	 */
	public void stopAfterDrain() {
		if (queue.isEmpty()) {
			looping = false;
		} else {
			looping = false;
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void waitWhileBusy() {
		while (true) {
			if (busy) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
	}

	private void markBusy() {
		waitWhileBusy();
		busy = true;
	}

	private void markIdle() {
		busy = false;
	}

	public int getWorkerState() {
		return state;
	}

	/**
	 * Returns null on an empty queue, which run treats as the idle case.
	 */
	private Job pollJob() {
		Job job = null;
		if (queue.isEmpty()) {
			job = null;
		} else {
			job = queue.get(0);
			queue.remove(job);
		}
		return job;
	}

	private void runJob(Job job) {
		if (job != null) {
			job.prepare();
			job.execute();
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (lock) {
				state = STATE_IDLE;
				markBusy();
				Job job = pollJob();
				markIdle();
				if (job == null) {
					// idle state: offer this worker to the loader, then poll again
					try {
						idleListener.transferTask(JobWorker.this);
						Thread.sleep(100);
						if (looping) {
							continue;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					state = STATE_RUNNING;
					runJob(job);
				}
			}
			// Reached after a job ran, after the idle sleep was interrupted, or after an idle pass
			// once looping is cleared; the worker ends only when the queue is empty.
			if (!looping && queue.isEmpty()) {
				break;
			}
		}
	}

}
