/*
 * Reports a document visit. The background step calls ServerApi.updateDocumentVisit with the key
 * given to the constructor and keeps the returned string in result; the pre-execute and
 * post-execute steps only call the AsyncTask defaults.
 */
package com.smart.request;

import android.os.AsyncTask;

import com.smart.net.ServerApi;

public class FetchTask extends AsyncTask<Void, Void, Void> {

	private  String key = "";
	private String result = "";
	
	@Override
	protected Void doInBackground(Void... params) {
		return fetchData(params);
	}
	
	public FetchTask(String resultkey)
	{
		this.key = resultkey;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		 publishResult(result);
	}

	protected void publishResult(Void v)
	{
		super.onPostExecute(v);
	}

	protected Void fetchData(Void... args) 
	{
		result = ServerApi.updateDocumentVisit(key);
		return null;
	}
	
}
