/*
 * Runs one server call off the main thread and reports it through a RequestCallback. A subclass
 * supplies buildContent, and execute2 starts a new AsyncTask on the shared pool. onPreExecute sets
 * loading and calls onStart, the background step stores buildContent's result in content, and
 * onPostExecute clears loading and passes content to onComplete. Both callbacks run on the main
 * thread.
 */
package com.smart.request;

import android.os.AsyncTask;

import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.UserProfile;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseRequest {

	/**
	 * FileUploader submits its uploads to this same pool, so at most seven requests and uploads
	 * run at the same time.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(7);
	private RequestCallback listener = null;
	private ExecuteTask task = null;
	private BaseContent content = null;
	protected UserProfile profile = UserSession.getCurrentUser();
	private boolean loading = false;
	
	public void execute2() 
	{
		// Each call replaces task, so cancel and waitFor act only on the latest run.
		task = new ExecuteTask();
		task.executeOnExecutor(executor);
	}

	public class ExecuteTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loading = true;
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}

		protected void deliverResult(Void v) {
			loading = false;
			super.onPostExecute(v);
			if (listener != null) {
				listener.onComplete(content);
			}
		}

		protected Void runInBackground(Void... args) 
		{
			content = buildContent();
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runInBackground(params);
		}
	}

	protected abstract BaseContent buildContent();
	
	public RequestCallback getListener() {
		return listener;
	}

	public void setListener(RequestCallback listener) {
		this.listener = listener;
	}

	public void cancel() {
		loading = false;
		// A cancelled AsyncTask skips onPostExecute, so onComplete is not called.
		if (task != null) {
			task.cancel(true);
		}
	}
	
	public boolean isLoading()
	{
		return loading;
	}
	
	public void waitFor(long len)
	{
		// Blocks the caller for up to len milliseconds; a timeout, an interruption or a failure is
		// only printed.
		ExecuteTask t = task;
		if (t == null) {
			return;
		}
		try {
			t.get(len, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException | TimeoutException | CancellationException e) {
			e.printStackTrace();
		}
	}

}
