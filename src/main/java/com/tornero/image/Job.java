/*
 * Unit of work a JobWorker runs: prepare first, then execute, on the worker thread.
 */
package com.tornero.image;

public interface Job {

	public void prepare();

	public void execute();
}
